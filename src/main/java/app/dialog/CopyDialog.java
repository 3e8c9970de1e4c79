package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsalix.onedrv.onedrive.R;

public abstract class CopyDialog {
    public interface OnClickAction {
        void onClickAction();
    }

    /**
     * 建立一個 Dialog，包含兩個 TextView、四個按鈕，並設定各按鈕行為。
     */
    public static Dialog createActionDialog(Activity activity, String title, String context, String actionButtonLabel, OnClickAction onClickAction) {
        // Uses the default dialog theme, unlike the dialogs built through DialogHelper.
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(R.layout.dialog_with_b_copy);

        Button copyBtn1 = dialog.findViewById(R.id.btn0);
        Button copyBtn2 = dialog.findViewById(R.id.btn1);
        Button okayButton = dialog.findViewById(R.id.btn5);
        Button actionButton = dialog.findViewById(R.id.btn_11);

        TextView txtTitle = dialog.findViewById(R.id.tv1);
        TextView txtContext = dialog.findViewById(R.id.tv_99);

        setLabel(txtTitle, title);
        setLabel(txtContext, context);

        // Each copy button copies its own TextView: btn0 the title, btn1 the body.
        bindCopyButton(activity, copyBtn1, txtTitle);
        bindCopyButton(activity, copyBtn2, txtContext);
        bindActionButton(dialog, actionButton, actionButtonLabel, onClickAction);
        bindDismissButton(okayButton, dialog);

        return dialog;
    }

    /**
     * 綁定關閉按鈕，點擊後關閉 Dialog。
     */
    static void bindDismissButton(Button dismissButton, Dialog dialog) {
        dismissButton.setOnClickListener(view -> dialog.dismiss());
    }

    /**
     * 根據傳入的標籤綁定功能按鈕，若標籤為空字串則不做設定。
     * 點擊後關閉 Dialog 並執行傳入的 onClickAction。
     */
    static void bindActionButton(Dialog dialog, Button actionButton, String label, OnClickAction onClickAction) {
        // Only an exact empty string skips setup. A null label still counts as set and gets a live
        // listener. onClickAction must be non-null whenever the label is not empty.
        if (!"".equals(label)) {
            actionButton.setText(label);
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setOnClickListener(view -> {
                // The action runs only after the dialog is dismissed.
                dialog.dismiss();
                onClickAction.onClickAction();
            });
        }
    }

    /**
     * 綁定複製按鈕，點擊後複製指定 TextView 的內容到剪貼簿，並顯示 Toast。
     */
    static void bindCopyButton(Context context, Button copyButton, TextView textView) {
        copyButton.setOnClickListener(view -> {
            ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            // Copies the view's text at click time, not the string originally passed in.
            ClipData clipData = ClipData.newPlainText("text", textView.getText());
            clipboardManager.setPrimaryClip(clipData);
            Toast.makeText(context, "複製成功", Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * 設定 TextView 顯示的文字內容。
     */
    static void setLabel(TextView textView, String content) {
        textView.setText(content);
    }
}
