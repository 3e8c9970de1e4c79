/*
 * Shows a bitmap in a full-screen dialog with a transparent window background. The binding is
 * inflated once in the constructor and set as the dialog's content. Tapping the left image closes
 * the dialog, and the right image holds the picture passed to setImage.
 */
package app.dialog;

import app.binding.ImagePairBinding2;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.zalsalix.onedrv.onedrive.R;

public class PreviewDialog {
    private Context context;
    private Dialog dialog;
    private ImagePairBinding2 binding;

    public PreviewDialog(Context context) {
        this.context = context;

        LayoutInflater inflater = LayoutInflater.from(context);
        binding = ImagePairBinding2.inflate(inflater, null,false);
        setupDialog();
    }

    private void setupDialog() {
        dialog = new Dialog(context, R.style.PreviewDialogTheme);
        dialog.setContentView(binding.getRoot());
        configureWindow();
        binding.leftImage.setOnClickListener(this::onCloseClick);
    }

    private void onCloseClick(View v) {
        dialog.dismiss();
    }

    /**
     * Runs inside the constructor, after setContentView. A subclass override therefore runs before
     * that subclass's own fields are initialized.
     */
    protected void configureWindow() {
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutParams);
    }

    /**
     * Can be called before or after show; the binding and dialog already exist.
     */
    public void setImage(Bitmap bmp) {
        binding.rightImage.setImageBitmap(bmp);
    }

    public void show() {
        dialog.show();
    }

}
