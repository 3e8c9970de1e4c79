package alert;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsalix.onedrv.onedrive.R;

import app.dialog.DialogHelper;

import java.util.ArrayList;

/**
 * 幫助對話框工具類
 */
public abstract class HelpDialogs extends DialogHelper {

    /**
     * 創建幫助對話框
     * 
     * @param activity Activity context
     * @param title 標題
     * @param text 內容文字
     * @return Dialog 對話框
     */
    public static Dialog createHelpDialog(final Activity activity, String title, String text) {
        // Unlike the other dialogs here, this one can be cancelled with back or by tapping
        // outside.
        Dialog dialog = createDialog(activity);
        TextView titleTextView = dialog.findViewById(R.id.tvTitle);
        TextView textTextView = dialog.findViewById(R.id.tvText);
        LinearLayout llButtons = dialog.findViewById(R.id.llButtons);
        
        DialogHelper.setTitleText(titleTextView, title);
        DialogHelper.setContentText(textTextView, text);

        // Long help text is capped at 15 visible lines.
        int maxLines = 15;
        textTextView.setMaxLines(maxLines);

        DialogHelper.setLayoutOrientation(llButtons, LinearLayout.VERTICAL);
        ArrayList<TextView> button = new ArrayList<>();
        // Exactly one text view is created; button.get(0) below relies on this count.
        int size = 1;
        DialogHelper.addTextViews(activity, button, size, llButtons.getOrientation());

        // Uses the layout's actual orientation, set to vertical just above, so the dividers match
        // the button direction.
        DialogHelper.addViewsWithDividers(activity, llButtons, button, llButtons.getOrientation());

        llButtons.setGravity(Gravity.CENTER);

        bindCloseView(dialog, button.get(0));
        // Cancellation stays allowed, so the close view is not the only way out.
        dialog.setCancelable(true);
        return dialog;
    }

    /**
     * 綁定關閉按鈕
     */
    private static void bindCloseView(final Dialog dialog, TextView closeView) {
        closeView.setText("關閉");
        closeView.setTextColor(Color.parseColor(DialogHelper.blueColor));
        // Size is given in sp, so it follows the user's font-scale setting.
        closeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }
}
