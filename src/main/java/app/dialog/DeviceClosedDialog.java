/*
 * Builds a non-cancelable shutdown warning on the dialog_warning layout, with window setup and
 * button styling inherited from BaseDialog. createDialog sets the title and a message that names
 * the customer app from resources, and hides three of the layout's buttons. It then binds two
 * actions. The close-app button swaps this dialog for a ForceCloseDialog carrying willCloseText;
 * the other bound button sets GlobalState.isSilent and finishes the activity. The caller shows the
 * returned dialog.
 */
package app.dialog;

import app.state.GlobalState;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalsalix.onedrv.onedrive.R;

public class DeviceClosedDialog extends BaseDialog {
    /**
     * Of the four buttons in the layout, only closeAppButtonWarning is not passed here; the three
     * that are passed are set to GONE. The text sizes follow GlobalState.textSizeOffset.
     */
    static void setWarningText(TextView titleTextWarning,
                               TextView messageTextWarning,
                               String message,
                               Button closeTaxiButtonWarning,
                               Button notCloseTaxiButtonWarning,
                               Button okButtonWarning) {
        final String text = "關機確認";
        titleTextWarning.setText(text);
        // setTextSize(float) uses sp units. Both sizes are offset by textSizeOffset; for example, 0
        // gives 16 sp for the title and 12 sp for the message.
        titleTextWarning.setTextSize(GlobalState.textSizeOffset + 16);

        messageTextWarning.setText(message);
        messageTextWarning.setTextSize(GlobalState.textSizeOffset + 12);

        closeTaxiButtonWarning.setVisibility(View.GONE);
        notCloseTaxiButtonWarning.setVisibility(View.GONE);
        okButtonWarning.setVisibility(View.GONE);
    }

    public Dialog createDialog(Activity activity, String willCloseText) {
        Dialog dialog = new Dialog(activity);

        int dialogLayoutResId = R.layout.dialog_warning;
        dialog.setContentView(dialogLayoutResId);

        configureWindow(dialog);

        TextView titleTextWarning = dialog.findViewById(R.id.warning_title);
        TextView messageTextWarning = dialog.findViewById(R.id.warning_message);
        Button closeTaxiButtonWarning = dialog.findViewById(R.id.closeTaxiButtonWarning);
        Button notCloseTaxiButtonWarning = dialog.findViewById(R.id.notCloseTaxiButtonWarning);
        Button closeAppButtonWarning = dialog.findViewById(R.id.closeAppButtonWarning);
        Button okButtonWarning = dialog.findViewById(R.id.okButtonWarning);

        // The app name comes from the app_name_customer string resource and is wrapped in double
        // quotes at the end of the message.
        String message = "即將將"+ "程式關閉，若要使用此裝置接派遣，請重新開啟" + "\"" + activity.getResources().getString(R.string.app_name_customer) + "\"";
        setWarningText(
                titleTextWarning,
                messageTextWarning,
                message,
                closeTaxiButtonWarning,
                notCloseTaxiButtonWarning,
                okButtonWarning
        );

        setDialogWindowStyle(dialog);

        // willCloseText is not displayed by this dialog; it is only handed to the ForceCloseDialog
        // that the restart button opens.
        bindRestartButton(activity, willCloseText, dialog, closeAppButtonWarning);
        bindOkButton(activity, dialog, closeTaxiButtonWarning, "我知道了");

        // With setCancelable(false), back presses and outside taps do not close the dialog, which
        // leaves the bound buttons to close it.
        dialog.setCancelable(false);
        return dialog;
    }

    void bindRestartButton(Activity activity, String willCloseText, Dialog dialog, Button closeAppButtonWarning) {
        closeAppButtonWarning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This dialog is dismissed first, so only the force-close dialog remains on
                // screen.
                dialog.dismiss();

                Dialog forceDialog = new ForceCloseDialog().createForceDialog(activity, willCloseText);
                forceDialog.show();
            }
        });
    }

    void bindOkButton(Activity activity, Dialog dialog, Button okButton, String okText) {
        // The label and the color_1F7AFF resource color are applied through styleButton, and then
        // the click handler is attached.
        styleButton(activity, okButton, okText, activity.getResources().getColor(R.color.color_1F7AFF));

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag lives in global state, so it stays true after the activity finishes;
                // nothing here resets it.
                boolean isSilent = true;
                GlobalState.isSilent = isSilent;
                dialog.dismiss();
                activity.finish();
            }
        });
    }
}
