package loading;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.Window;

import app.binding.LoadingStatusBinding;
import indicator.LoadingIndicator;

/**
 * The loading dialog shown while a request runs: the loading indicator and 請稍後... on a
 * transparent window over the dimmed screen, which the back key and outside touches don't close.
 */
public abstract class DialogFactory {

    public static Dialog createLoadingDialog(Context context) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LoadingStatusBinding binding = LoadingStatusBinding.inflate(LayoutInflater.from(context), null, false);
        binding.progress.setIndicator(new LoadingIndicator());
        binding.detailText.setText("請稍後...");
        dialog.setContentView(binding.getRoot());
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return dialog;
    }
}
