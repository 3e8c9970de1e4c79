package app.wallet;

import android.content.Context;

import app.driver.DriverIdentity;

import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AbsTask;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;

/**
 * Looks up the driver of one mvpn off the main thread and hands the identity, or the error
 * message, to the callback.
 */
public class DriverIdentityTask extends AbsTask {
    private final String mvpn;
    private final AsyncTaskCallback callback;
    private DriverIdentity identity;
    private String message;

    public DriverIdentityTask(Context context, String mvpn, AsyncTaskCallback callback) {
        super(context);
        this.mvpn = mvpn;
        this.callback = callback;
    }

    @Override
    protected void doInBackground() {
        try {
            identity = new DriverIdentityFetcher(mvpn).fetchDriverIdentity();
        } catch (Exception e) {
            message = e.getMessage();
        }
    }

    @Override
    protected void onPostExecute() {
        if (identity != null) {
            callback.onSuccess(identity);
        } else {
            callback.onFail(message);
        }
    }
}
