package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsalix.onedrv.onedrive.R;

import java.util.ArrayList;

public abstract class TwoButtonDialog extends DialogHelper {

    /**
     * 建立一個包含標題與兩個按鈕的 Dialog（副標題隱藏）。
     */
    public static Dialog createTwoButtonDialog(Context context, String mainTitleText, String mainTitleRight, OnActionListener listener) {
        // Uses the two-tab layout; R.id.tv_title_main, tv_title_sub and ll4 must exist in it.
        Dialog dialog = createDialog(context);

        TextView mainTitle = dialog.findViewById(R.id.tv_title_main);
        TextView subTitle = dialog.findViewById(R.id.tv_title_sub);
        LinearLayout linearLayout = dialog.findViewById(R.id.ll4);
        // Orientation is set before the text views are built, because addTextViews reads it to
        // choose equal-width weighted params.
        setLayoutOrientation(linearLayout, LinearLayout.HORIZONTAL);

        ArrayList<TextView> textViewArrayList = new ArrayList<>();
        // 建立兩個文字按鈕：確定與誤按
        addTextViews(context, textViewArrayList, 2, linearLayout.getOrientation());
        addViewsWithDividers(context, linearLayout, textViewArrayList, linearLayout.getOrientation());
        // 設定內容靠中
        linearLayout.setGravity(Gravity.CENTER);

        setTitleAndHideSubtitle(mainTitle, mainTitleText, subTitle);
        // Index 0 (left) is the confirm tab and index 1 (right) is the cancel tab, matching the
        // order addViewsWithDividers adds them.
        bindConfirmButton(dialog, textViewArrayList.get(0), mainTitleRight, listener);
        bindCancelButton(dialog, textViewArrayList.get(1));

        return dialog;
    }

    /**
     * 綁定確定按鈕文字及點擊事件，點擊後關閉 Dialog 並執行傳入的動作。
     */
    private static void bindConfirmButton(Dialog dialog, TextView confirmButton, String confirmText, OnActionListener listener) {
        confirmButton.setText(confirmText);
        confirmButton.setTextColor(Color.parseColor(blueColor));
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the listener runs. A null listener makes confirm behave
                // like cancel.
                dialog.dismiss();
                if (listener != null) {
                    listener.onAction();
                }
            }
        });
    }

    /**
     * 設定主標題並隱藏副標題。
     */
    private static void setTitleAndHideSubtitle(TextView mainTitle, String title, TextView subTitle) {
        mainTitle.setText(title);
        // Black here, unlike the blue that DialogHelper.setTitleText uses.
        mainTitle.setTextColor(Color.parseColor(blackColor));
        mainTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        subTitle.setVisibility(View.GONE);
    }

    /**
     * 綁定「誤按了」按鈕：設定文字、顏色及點擊後關閉 Dialog。
     */
    private static void bindCancelButton(Dialog dialog, TextView cancelButton) {
        cancelButton.setText("誤按了");
        cancelButton.setTextColor(Color.parseColor(blueColor));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }
}
