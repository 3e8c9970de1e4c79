package alert;

import android.app.Activity;

import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;

import app.net2.SmsSender;

/**
 * onSuccess must receive a String; failures are ignored.
 */
class ResultCallback implements AsyncTaskCallback {
    final Activity activity;
    final String str;

    ResultCallback(Activity activity, String str) {
        this.activity = activity;
        this.str = str;
    }

    @Override
    public void onSuccess(Object obj) {
        showOnUiThread((String) obj);
    }

    @Override
    public void onFail(String str2) {
    }

    public void showOnUiThread(final String num) {
        // Posted to the UI thread, so the SMS intent is always started from it.
        this.activity.runOnUiThread(()-> SmsSender.sendSmsIntent(activity, num, str, 4100));
    }
}
