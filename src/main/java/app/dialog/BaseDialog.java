package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

/**
 * Shared window and button set-up of the warning dialogs (DeviceClosedDialog, ForceCloseDialog).
 */
public abstract class BaseDialog {

    /** A transparent window background, so only the layout's own background shows. */
    protected void configureWindow(Dialog dialog) {
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /** Full width, height following the content. */
    protected void setDialogWindowStyle(Dialog dialog) {
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
    }

    protected void applyDefaults(Dialog dialog) {
        configureWindow(dialog);
        setDialogWindowStyle(dialog);
    }

    /** Shows the button with its label in the given colour. */
    protected void styleButton(Activity activity, Button button, String text, int color) {
        button.setText(text);
        button.setTextColor(color);
        button.setVisibility(View.VISIBLE);
    }

    protected void blockBackKey(Dialog dialog) {
        dialog.setOnKeyListener((DialogInterface d, int keyCode, KeyEvent event) -> keyCode == KeyEvent.KEYCODE_BACK);
    }

    protected void bindDismissButton(Dialog dialog, Button button) {
        button.setOnClickListener(v -> dialog.dismiss());
    }
}
