/*
 * Builds a non-cancelable forced-shutdown alert on the default alert layout. It sets the title and
 * message, hides the OK, cancel and ignore buttons and swallows the back key. The OK button is
 * then styled with the text "了解". Its click dismisses this dialog (unless the activity is
 * finishing) and opens a DeviceClosedDialog carrying the same message.
 */
package app.dialog;

import app.state.GlobalState;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalsalix.onedrv.onedrive.R;

public class ForceCloseDialog extends BaseDialog {
    // 禁用返回鍵
    @Override
    protected void blockBackKey(Dialog dialog) {
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK)
                    return (true);//Do nothing while the user clicks button Back
                return (false);//Use default action for other keys
            }
        });
    }

    public Dialog createForceDialog(final Activity activity, final String message) {
        final Dialog dialog = new Dialog(activity);
        dialog.setContentView(R.layout.dialog_alert_default);
        applyDefaults(dialog);

        final TextView titleTv = dialog.findViewById(R.id.tvAlertTitle);
        final TextView msgTv = dialog.findViewById(R.id.tvAlertMessage);
        final Button okBtn = dialog.findViewById(R.id.btnOk);
        final Button cancelBtn = dialog.findViewById(R.id.btnCancel);
        final Button ignoreBtn = dialog.findViewById(R.id.btnIgnore);
        final Button dismissBtn = dialog.findViewById(R.id.btnDismiss);

        // message must be non-null because equals is called on it; an empty string is replaced by
        // the default disconnection text.
        final String msg = message.equals("") ? "斷訊了，可能通訊不良或您用了另一支手機。\n如要用此手機，請先滑掉APP再重開應用程式。" : message;
        fillTexts(titleTv, msgTv, msg, okBtn, cancelBtn, ignoreBtn);

        blockBackKey(dialog);    //禁用返回鍵
        bindDismissButton(dialog, dismissBtn);
        // INVISIBLE hides the dismiss button but keeps its space in the layout, unlike the GONE
        // used for the other buttons.
        dismissBtn.setVisibility(View.INVISIBLE);
        bindOkButton(activity, okBtn, "了解", msg, dialog);

        dialog.setCancelable(false);
        return dialog;
    }

    void fillTexts(final TextView titleTv, final TextView msgTv, final String msg, final Button okBtn, final Button cancelBtn, final Button ignoreBtn) {
        titleTv.setText("強制關機");
        // Sizes are GlobalState.textSizeOffset plus a base in sp, so an offset of 2 gives 18 for
        // the title and 14 for the message.
        titleTv.setTextSize(GlobalState.textSizeOffset + 16);

        msgTv.setText(msg);
        msgTv.setTextSize(GlobalState.textSizeOffset + 12);

        okBtn.setVisibility(View.GONE);
        cancelBtn.setVisibility(View.GONE);
        ignoreBtn.setVisibility(View.GONE);
    }

    void bindOkButton(final Activity activity, final Button okBtn, final String okText, final String message, final Dialog dialog) {
        styleButton(activity, okBtn, okText, activity.getResources().getColor(R.color.darkgray));
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The follow-up dialog is shown even when the activity is finishing; only the
                // dismiss is skipped in that case.
                if (!activity.isFinishing()) {
                    dialog.dismiss();
                }

                new DeviceClosedDialog().createDialog(activity, message).show();
            }
        });
    }
}
