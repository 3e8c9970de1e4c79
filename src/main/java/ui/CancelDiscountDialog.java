/*
 * Builds a two-option confirmation dialog in code on top of the ButtonPanelBinding layout.
 * onCreateView inflates the binding. onViewCreated then sizes the window, fills in the texts,
 * hides the action button and title, turns contentLayout into a horizontal row with dividers, and
 * adds two generated option buttons. createOptionButton reads contentLayout's orientation, so
 * setupDividers has to run before any button is created, and onViewCreated keeps that order.
 */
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
import android.util.TypedValue;
import android.view.Gravity;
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

    /**
     * Must run after onCreateView, because it reads binding.
     */
    private TextView createOptionButton() {
        LinearLayout.LayoutParams layoutParams;
        // Width 0 with weight 1 splits the row equally between buttons. Vertically each button is
        // MATCH_PARENT wide and WRAP_CONTENT tall.
        if (this.binding.contentLayout.getOrientation() == LinearLayout.HORIZONTAL) {
            layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        } else {
            layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        TextView textView = new TextView(getContext());
        textView.setLayoutParams(layoutParams);
        textView.setGravity(Gravity.CENTER);
        // An alpha of 00 makes the background fully transparent, so the row's dividers and the
        // dialog background show through.
        textView.setBackgroundColor(Color.parseColor("#00000000"));
        // Text size is in sp, so it also scales with the user's font-size setting.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24.0f);
        // Padding is converted from dp to whole pixels by truncation. For example, density 1.5
        // gives 30 px and density 2.0 gives 40 px, top and bottom.
        int verticalPadding = (int) (DisplayDensity.getDensity() * 20.0f);
        textView.setPadding(0, verticalPadding, 0, verticalPadding);
        return textView;
    }

    private void onKeepClicked(View view) {
        dismiss();
    }

    private void onConfirmClicked(View view) {
        // Without a listener, the confirm tap does nothing and the dialog stays open.
        if (this.cancelListener != null) {
            this.cancelListener.onAction();
        }
    }

    protected static void setupWindow(Dialog dialog) {
        Window window = dialog.getWindow();
        // A transparent window background, so only the layout's own background shows.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams attributes = window.getAttributes();
        // horizontalMargin is a fraction of the container width, so a full-width window is inset
        // by 0.2 of the screen width.
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
        attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
        attributes.horizontalMargin = 0.2f;
        window.setAttributes(attributes);
    }

    /**
     * Mode 0 gives a horizontal row and mode 1 a vertical column, with dividers only between
     * children.
     */
    private static void setupDividers(LinearLayout linearLayout, int mode) {
        if (mode == 0) {
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            linearLayout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
            GradientDrawable gradientDrawable = new GradientDrawable();
            // Only the width matters for a divider in a horizontal row, because LinearLayout
            // stretches it to the row's height. For example, scaleFactor 2.5 truncates to a 2 px
            // line.
            gradientDrawable.setSize((int) (GlobalState.scaleFactor * 1.0f), -1);
            gradientDrawable.setColor(Color.parseColor("#F3F3F3"));
            linearLayout.setDividerDrawable(gradientDrawable);
        } else if (mode == 1) {
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setColor(Color.parseColor("#F3F3F3"));
            gradientDrawable.setSize(-1, (int) (GlobalState.scaleFactor * 1.0f));
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // attachToRoot is false because the fragment framework adds the returned root to the
        // container itself.
        this.binding = ButtonPanelBinding.inflate(layoutInflater, viewGroup, false);
        return this.binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        setupWindow(getDialog());
        this.binding.detailText.setText("解除折抵");
        this.binding.subtitleText.setText("確定要解除折抵嗎? 請注意強迫乘客解除折抵會被投訴。解除後，如要再折抵，需重新選擇。");
        // INVISIBLE, unlike GONE, keeps these views' space in the layout.
        this.binding.actionButton.setVisibility(View.INVISIBLE);
        this.binding.titleText.setVisibility(View.INVISIBLE);
        // Must come before the createOptionButton calls below, which size each button from this
        // orientation.
        setupDividers(this.binding.contentLayout, 0);
        TextView keepButton = createOptionButton();
        keepButton.setText("不解除了");
        keepButton.setOnClickListener(this::onKeepClicked);
        keepButton.setTextColor(ResourceUtils.getColor(getContext(), R.color.popup_primary_button_bg));
        TextView confirmButton = createOptionButton();
        confirmButton.setText("確認解除折抵");
        confirmButton.setTextColor(ResourceUtils.getColor(getContext(), R.color.popup_primary_button_bg));
        confirmButton.setOnClickListener(this::onConfirmClicked);
        // Children are added in this order, so "keep" sits left of "confirm" in the row.
        this.binding.contentLayout.addView(keepButton);
        this.binding.contentLayout.addView(confirmButton);
    }

    /**
     * The listener lives only in this field and is not saved, so an instance the system recreates
     * starts with none until this is called again.
     */
    public void setCancelListener(DialogHelper.OnActionListener onActionListener) {
        this.cancelListener = onActionListener;
    }
}
