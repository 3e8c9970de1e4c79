/*
 * Updates RatingFragment's correction dialog and report button when a CorrectionSubmitTask
 * finishes, reaching the fragment's private fields through its static getters. On success the
 * dialog's action button becomes a green close button, a confirmation label appears, the report
 * button on the rating screen is disabled, and rateCorrectAddressSent is stored as true. On
 * failure the input and button are re-enabled, the button turns red with a resend label, and a
 * failure label appears.
 */
package feedback;

import app.net2.PrefsHelper;
import app.net2.ResourceUtils;

import android.view.View;

import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;

class SubmitCallback implements AsyncTaskCallback {

    final RatingFragment fragment;

    SubmitCallback(RatingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(Object obj) {
        // CorrectionSubmitTask calls onSuccess(null), and casting null to Void always succeeds.
        onSubmitSuccess((Void) obj);
    }

    public void onSubmitSuccess(Void result) {
        RatingFragment.getDialogBinding(fragment).actionButton.setEnabled(true);
        RatingFragment.getDialogBinding(fragment).actionButton.setAlpha(1.0f);
        RatingFragment.getDialogBinding(fragment).actionButton.setBackgroundColor(ResourceUtils.getColor(RatingFragment.getActivity(fragment), R.color.green));
        RatingFragment.getDialogBinding(fragment).actionButton.setText("關閉");
        // Replacing the listener turns the button into a close action, so a second press cannot
        // submit the same correction again.
        RatingFragment.getDialogBinding(fragment).actionButton.setOnClickListener(this::dismissDialog);
        RatingFragment.getDialogBinding(fragment).labelText.setText("已送出！感謝你");
        RatingFragment.getDialogBinding(fragment).labelText.setVisibility(View.VISIBLE);
        RatingFragment.getDialogBinding(fragment).labelText.setTextColor(ResourceUtils.getColor(RatingFragment.getActivity(fragment), R.color.dark_green));
        RatingFragment.getBinding(fragment).reportButton.setBackgroundColor(ResourceUtils.getColor(RatingFragment.getActivity(fragment), R.color.green));
        RatingFragment.getBinding(fragment).reportButton.setAlpha(0.2f);
        RatingFragment.getBinding(fragment).reportButton.setEnabled(false);
        // Stored so the sent state can be restored later; RatingFragment's rating paths remove
        // this key again.
        PrefsHelper.writeBoolean(RatingFragment.getActivity(fragment), PrefsHelper.dphVarsPrefs, "rateCorrectAddressSent", true);
    }

    private void dismissDialog(View v) {
        RatingFragment.getDialog(fragment).getDialog().dismiss();
    }

    /**
     * The listener is left as submitCorrection, so pressing the re-enabled button sends the same
     * text again; errorMessage itself is never shown.
     */
    @Override
    public void onFail(String errorMessage) {
        RatingFragment.getDialogBinding(fragment).editText.setEnabled(true);
        RatingFragment.getDialogBinding(fragment).actionButton.setEnabled(true);
        RatingFragment.getDialogBinding(fragment).actionButton.setAlpha(1.0f);
        RatingFragment.getDialogBinding(fragment).actionButton.setBackgroundColor(ResourceUtils.getColor(RatingFragment.getActivity(fragment), R.color.red));
        RatingFragment.getDialogBinding(fragment).actionButton.setText("重新發送");
        RatingFragment.getDialogBinding(fragment).labelText.setText("送出失敗");
        RatingFragment.getDialogBinding(fragment).labelText.setVisibility(View.VISIBLE);
        RatingFragment.getDialogBinding(fragment).labelText.setTextColor(ResourceUtils.getColor(RatingFragment.getActivity(fragment), R.color.darkred));
    }
}
