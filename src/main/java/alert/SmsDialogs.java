package alert;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalsalix.onedrv.onedrive.R;

import app.dialog.DialogUtils;

import app.net2.PhoneRotation;

/**
 * 簡訊對話框工具類
 */
public abstract class SmsDialogs {

    /**
     * 創建簡訊對話框
     * 
     * @param activity Activity context
     * @param number 電話號碼
     * @param body 簡訊內容
     * @return Dialog 對話框
     */
    public static Dialog createSmsDialog(final Activity activity, final String number,
                                         final String body) {

        // Custom SMS dialog; the back key is blocked, so it closes through the left button or by
        // submitting.
        Dialog dialog = new Dialog(activity);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_sms_phone);

        Button leftBtn = dialog.findViewById(R.id.dialog_btn_left);
        Button rightBtn = dialog.findViewById(R.id.sms_dialog_btn_right);
        EditText smsEdt = dialog.findViewById(R.id.sms_dialog_edt);

        // An empty body leaves the text view at its layout default; any non-empty text is shown
        // and made visible.
        if (!"".equals(body)) {
            TextView smsBodyTv = dialog.findViewById(R.id.sms_dialog_tv);
            smsBodyTv.setText(body);
            smsBodyTv.setVisibility(View.VISIBLE);
        }

        blockBackKey(dialog);
        bindDismiss(leftBtn, dialog);
        bindSmsSubmit(activity, rightBtn, smsEdt, dialog, number);

        return DialogUtils.setup(dialog);
    }

    /**
     * 綁定取消按鈕
     */
    private static void bindDismiss(Button cancelBtn, final Dialog dialog) {
        cancelBtn.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * 綁定簡訊提交按鈕
     */
    private static void bindSmsSubmit(
            final Activity activity,
            Button submitBtn,
            final EditText editText,
            final Dialog dialog,
            final String number
    ) {
        submitBtn.setOnClickListener(v -> {
            String sendNumber = editText.getText().toString();
            // number is a template; "@phone@" is swapped for the typed text, e.g. "a@phone@b" with
            // 1234 becomes "a1234b". Without the placeholder it is sent unchanged.
            sendNumber = number.replace("@phone@", sendNumber);
            final String smsText = sendNumber;
            // The dialog is closed before the request starts, so the result arrives after it is
            // gone.
            dialog.dismiss();

            PhoneRotation.Companion.pickNextPhone(smsText, new ResultCallback(activity, smsText));
        });
    }

    /**
     * 禁用返回鍵
     */
    private static void blockBackKey(final Dialog dialog) {
        // Returning true for every back-key event keeps the dialog from being cancelled; other
        // keys are not consumed.
        dialog.setOnKeyListener((dialog1, keyCode, event) -> (keyCode == KeyEvent.KEYCODE_BACK)); // Block back key
    }
}
