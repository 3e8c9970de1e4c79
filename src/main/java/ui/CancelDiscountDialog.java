package ui;

import app.state.GlobalState;

import app.net2.DisplayDensity;
import app.net2.ResourceUtils;

import app.binding.ButtonPanelBinding;

import app.dialog.DialogHelper;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.zalsalix.onedrv.onedrive.R;

/**
 * Confirmation dialog with two buttons. Keep only calls dismiss(). Confirm calls the listener and does
 * not dismiss the dialog itself.
 */
public class CancelDiscountDialog extends DialogFragment {
    private ButtonPanelBinding binding;
    private DialogHelper.OnActionListener cancelListener = null;

    private TextView createOptionButton() {
        LinearLayout.LayoutParams layoutParams;
        // Orientation 0 is horizontal. Width 0 with weight 1 splits the row equally between
        // buttons. Vertically each button is MATCH_PARENT wide and WRAP_CONTENT tall.
        if (this.binding.contentLayout.getOrientation() == 0) {
            layoutParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
        } else {
            layoutParams = new LinearLayout.LayoutParams(-1, -2);
        }
        TextView textView = new TextView(getContext());
        textView.setLayoutParams(layoutParams);
        // 17 is Gravity.CENTER, and text size unit 2 is sp.
        textView.setGravity(17);
        textView.setBackgroundColor(Color.parseColor("#00000000"));
        textView.setTextSize(2, 24.0f);
        // Vertical padding is 20 times the density, truncated. For example, density 2.75 gives 55
        // px above and below.
        int density = (int) (DisplayDensity.getDensity() * 20.0f);
        textView.setPadding(0, density, 0, density);
        return textView;
    }

    private void onKeepClicked(View view) {
        dismiss();
    }

    /**
     * The dialog does not dismiss itself here, so the listener must close it if needed.
     */
    private void onConfirmClicked(View view) {
        DialogHelper.OnActionListener onActionListener = this.cancelListener;
        if (onActionListener != null) {
            onActionListener.onAction();
        }
    }

    protected static void setupWindow(Dialog dialog) {
        Window window = dialog.getWindow();
        // A color of 0 is fully transparent, so only the layout's own background shows.
        window.setBackgroundDrawable(new ColorDrawable(0));
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.width = -1;
        attributes.height = -2;
        // A fraction of the screen width, not pixels.
        attributes.horizontalMargin = 0.2f;
        window.setAttributes(attributes);
    }

    /**
     * Mode 0 gives a horizontal row and mode 1 a vertical column. Divider mode 2 draws dividers
     * only between children.
     */
    private static void setupDividers(LinearLayout linearLayout, int i) {
        if (i == 0) {
            linearLayout.setOrientation(0);
            linearLayout.setShowDividers(2);
            GradientDrawable gradientDrawable = new GradientDrawable();
            // The divider is zoomScale pixels wide, truncated. A zoomScale below 1 gives a width
            // of 0.
            gradientDrawable.setSize((int) (GlobalState.scaleFactor * 1.0f), -1);
            gradientDrawable.setColor(Color.parseColor("#F3F3F3"));
            linearLayout.setDividerDrawable(gradientDrawable);
        } else if (i == 1) {
            linearLayout.setOrientation(1);
            linearLayout.setShowDividers(2);
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setColor(Color.parseColor("#F3F3F3"));
            gradientDrawable.setSize(-1, (int) (GlobalState.scaleFactor * 1.0f));
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        this.binding = ButtonPanelBinding.inflate(layoutInflater, viewGroup, false);
        return this.binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        setupWindow(getDialog());
        this.binding.detailText.setText("解除折抵");
        this.binding.subtitleText.setText("確定要解除折抵嗎? 請注意強迫乘客解除折抵會被投訴。解除後，如要再折抵，需重新選擇。");
        // Visibility 4 is INVISIBLE, so these views keep their space in the layout, unlike GONE.
        this.binding.actionButton.setVisibility(4);
        this.binding.titleText.setVisibility(4);
        // Must run before createOptionButton, which reads this orientation to choose the buttons'
        // layout params.
        setupDividers(this.binding.contentLayout, 0);
        TextView keepButton = createOptionButton();
        keepButton.setText("不解除了");
        keepButton.setOnClickListener(this::onKeepClicked);
        keepButton.setTextColor(ResourceUtils.getColor(getContext(), R.color.popup_primary_button_bg));
        TextView confirmButton = createOptionButton();
        confirmButton.setText("確認解除折抵");
        confirmButton.setTextColor(ResourceUtils.getColor(getContext(), R.color.popup_primary_button_bg));
        confirmButton.setOnClickListener(this::onConfirmClicked);
        // Add order sets position: keep goes left of confirm.
        this.binding.contentLayout.addView(keepButton);
        this.binding.contentLayout.addView(confirmButton);
    }

    public void setCancelListener(DialogHelper.OnActionListener onActionListener) {
        this.cancelListener = onActionListener;
    }
}
