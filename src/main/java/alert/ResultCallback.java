package alert;

import android.app.Activity;

import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;

import app.net2.SmsSender;

/**
 * onSuccess must receive a String; failures are ignored.
 */
class ResultCallback implements AsyncTaskCallback {
    final Activity activity;
    final String message;

    ResultCallback(Activity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void onSuccess(Object obj) {
        showOnUiThread((String) obj);
    }

    @Override
    public void onFail(String error) {
    }

    public void showOnUiThread(final String phone) {
        // Posted to the UI thread, so the SMS intent is always started from it.
        this.activity.runOnUiThread(()-> SmsSender.sendSmsIntent(activity, phone, message, 4100));
    }
}
