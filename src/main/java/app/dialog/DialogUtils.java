package app.dialog;

import android.app.Dialog;

public abstract class DialogUtils {

    /** Makes the dialog stay open on touches outside it; returns it for show(). */
    public static <T extends Dialog> T setup(T dialog) {
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
