package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import app.net2.DisplayDensity;

import com.zalsalix.onedrv.onedrive.R;

/**
 * Shared base for the tabbed dialogs: the factories below pick the layout, and callers look up
 * views by their ids in it.
 */
public abstract class DialogHelper {
    protected static String blueColor = "#007AFF";
    protected static String redColor = "#FF3B30";
    protected static String blackColor = "#000000";

    public interface OnActionListener {
        void onAction();
    }

    /**
     * 建立 TextViews，並依 orientation 設定 LinearLayout 及 padding。
     */
    protected static void addTextViews(Context context, ArrayList<TextView> textViews, int tabCount, int orientation) {
        LinearLayout.LayoutParams layoutParams;
        if (orientation == LinearLayout.HORIZONTAL) {
            // Width 0 with weight 1 splits the row evenly; with two tabs each gets half the width.
            layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        } else { // VERTICAL
            layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }

        for (int i = 0; i < tabCount; i++) {
            TextView textView = new TextView(context);
            // Every tab shares this one LayoutParams instance, so changing it for one tab changes
            // them all.
            textView.setLayoutParams(layoutParams);
            textView.setGravity(Gravity.CENTER);
            textView.setBackgroundColor(Color.parseColor("#00000000"));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            // Vertical padding is 20 scaled by DisplayDensity.getDensity(); at density 2.0 that is
            // 40 px above and below.
            textView.setPadding(0, (int) (20 * DisplayDensity.getDensity()), 0, (int) (20 * DisplayDensity.getDensity()));
            textViews.add(textView);
        }
    }

    private static View createDivider(Context context, int orientation) {
        View divider = new View(context);
        LinearLayout.LayoutParams layoutParams;
        if (orientation == LinearLayout.HORIZONTAL) {
            // A one-unit-wide vertical line for side-by-side tabs; the bottom margin keeps it one
            // unit off the lower edge.
            layoutParams = new LinearLayout.LayoutParams((int) (1 * DisplayDensity.getDensity()), LinearLayout.LayoutParams.MATCH_PARENT);
            layoutParams.setMargins(0, 0, 0, (int) (1 * DisplayDensity.getDensity()));
        } else { // VERTICAL
            // A full-width line one unit high for stacked tabs, inset one unit on each side.
            layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (1 * DisplayDensity.getDensity()));
            layoutParams.setMargins((int) (1 * DisplayDensity.getDensity()), 0, (int) (1 * DisplayDensity.getDensity()), 0);
        }
        divider.setBackgroundColor(Color.parseColor("#F3F3F3"));
        divider.setLayoutParams(layoutParams);
        return divider;
    }

    // 建立並設定 Dialog 的共用設定
    protected static Dialog createDialog(Context context) {
        Dialog dialog = new Dialog(context, R.style.DialogCustomTheme);
        dialog.setContentView(R.layout.dialog_with_2tab);
        setDialogWindowStyle(dialog);
        // The layout holds the title and text views of every dialog made here: each empty one
        // takes room only once it is given text.
        LinearLayout card = dialog.findViewById(R.id.ll5);
        for (int i = 0; i < card.getChildCount(); i++) {
            View child = card.getChildAt(i);
            if (child instanceof TextView && child.getVisibility() == View.VISIBLE && ((TextView) child).length() == 0) {
                showOnceFilled((TextView) child);
            }
        }
        return dialog;
    }

    private static void showOnceFilled(TextView textView) {
        textView.setVisibility(View.GONE);
        textView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                textView.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
            }
        });
    }

    protected static Dialog createAlternateDialog(Context context) {
        Dialog dialog = new Dialog(context, R.style.DialogCustomTheme);
        dialog.setContentView(R.layout.dialog_with_3tab);
        setDialogWindowStyle(dialog);
        return dialog;
    }

    /**
     * Dividers go only between neighbours, so n views get n - 1 dividers and an empty list adds
     * nothing. Child indexes in the layout therefore differ from list indexes.
     */
    protected static void addViewsWithDividers(Context context, LinearLayout layout, ArrayList<TextView> views, int orientation) {
        int count = views.size();
        for (int i = 0; i < count; i++) {
            layout.addView(views.get(i));
            // 最後一個 view 不加分隔線
            if (i != count - 1) {
                View divider = createDivider(context, orientation);
                layout.addView(divider);
            }
        }
    }

    protected static void setTextWithColor(TextView textView, String text, String color) {
        textView.setVisibility(View.VISIBLE);
        // The color must be a form Color.parseColor accepts, such as "#RRGGBB"; otherwise
        // IllegalArgumentException is thrown.
        textView.setTextColor(android.graphics.Color.parseColor(color));
        textView.setText(text);
    }

    protected static void setRoundedBackground(Dialog dialog, String color) {
        // The content must contain R.id.ll5. The radius 30 below is raw pixels, not scaled by
        // density.
        LinearLayout bg = dialog.findViewById(R.id.ll5);
        GradientDrawable backgroundDrawable = new GradientDrawable();
        backgroundDrawable.setShape(GradientDrawable.RECTANGLE);
        backgroundDrawable.setColor(android.graphics.Color.parseColor(color));
        backgroundDrawable.setCornerRadius(30);
        bg.setBackground(backgroundDrawable);
    }

    protected static void setDialogWindowStyle(Dialog dialog) {
        Window window = dialog.getWindow();
        // With a transparent window background, only the content's own background is drawn.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
    }

    protected static void setLayoutOrientation(LinearLayout layout, int orientation) {
        layout.setOrientation(orientation);
    }

    protected static void enableBackKeyDismiss(Dialog dialog) {
        dialog.setOnKeyListener((dialogInterface, keyCode, keyEvent) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                dialog.dismiss();
            }
            // Returning false leaves the event unconsumed, so the dialog's default key handling
            // still runs after dismiss.
            return false;
        });
    }

    protected static void enableBackKeyDismissIf(Dialog dialog, boolean condition) {
        // When condition is false no listener is set, and any listener already on the dialog
        // stays.
        if (condition) {
            dialog.setOnKeyListener((dialogInterface, keyCode, keyEvent) -> {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                }
                return false;
            });
        }
    }

    protected static void setContentText(TextView textView, String text) {
        textView.setText(text);
        textView.setVisibility(View.VISIBLE);
        textView.setMaxLines(3);
        textView.setTextColor(android.graphics.Color.parseColor(blackColor));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        textView.setGravity(Gravity.CENTER);
    }

    protected static void setTitleText(TextView textView, String text) {
        textView.setText(text);
        textView.setTextColor(android.graphics.Color.parseColor(blueColor));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
    }
}
