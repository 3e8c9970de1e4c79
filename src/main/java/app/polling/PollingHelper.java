package app.polling;

import android.app.Activity;
import android.app.Dialog;

import loading.DialogFactory;

/**
 * The waiting dialog shown while a payment is polled: start shows it, stop closes it. Both may be
 * called from any thread and any number of times.
 */
public class PollingHelper {
    private final Activity activity;
    private final Dialog dialog;

    public PollingHelper(Activity activity) {
        this.activity = activity;
        this.dialog = DialogFactory.createLoadingDialog(activity);
    }

    public void start() {
        activity.runOnUiThread(() -> {
            if (!dialog.isShowing() && !activity.isFinishing()) {
                dialog.show();
            }
        });
    }

    public void stop() {
        activity.runOnUiThread(() -> {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        });
    }
}
