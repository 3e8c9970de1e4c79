/*
 * Wraps a plain Dialog built by DialogHelper and lets callers show a title, a message, extra
 * content and any number of their own buttons. The title and message start hidden and become
 * visible only when set. Each addButton call lays out every button again and turns the row into a
 * column once a third button arrives in default mode. setMode applies the same rule to existing
 * buttons. Button listeners receive the dialog so they can dismiss it themselves; only the close
 * button dismisses on its own.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsalix.onedrv.onedrive.R;

import java.util.ArrayList;

import app.net2.DisplayDensity;

public class ButtonDialog extends DialogHelper {
    public enum Mode {
        MODE_DEFAULT,
        MODE_VERTICAL,
        MODE_HORIZONTAL
    }

    /**
     * Receives the wrapped dialog along with the tapped view.
     */
    public interface OnButtonClickListener {
        void onClick(Dialog dialog, View v);
    }

    private Dialog dialog;
    protected TextView closeButton;
    protected TextView titleView;
    protected TextView messageView;
    private LinearLayout buttonLayout;
    private Mode mode = Mode.MODE_DEFAULT;
    /**
     * All added buttons in order; addButton rebuilds buttonLayout from this list.
     */
    private ArrayList<View> buttons = new ArrayList<>();
    protected LinearLayout contentLayout;

    /**
     * Expects the created layout to contain title, message, button_layout, content_container and
     * action_close. A missing id leaves a null from findViewById, and the next call on that view
     * throws.
     */
    public ButtonDialog(Context context) {
        dialog = DialogHelper.createDialog(context);

        // get views
        titleView = dialog.findViewById(R.id.title);
        messageView = dialog.findViewById(R.id.message);
        buttonLayout = dialog.findViewById(R.id.button_layout);
        buttonLayout.setGravity(Gravity.CENTER);
        contentLayout = dialog.findViewById(R.id.content_container);
        DialogHelper.setLayoutOrientation(buttonLayout, LinearLayout.HORIZONTAL);

        titleView.setVisibility(View.GONE);
        messageView.setVisibility(View.GONE);

        closeButton = dialog.findViewById(R.id.action_close);
        closeButton.setOnClickListener(this::onCloseClick);
    }

    public static TextView createTextView(Context context, String text, int color) {
        TextView v = new TextView(context);
        v.setGravity(Gravity.CENTER);
        v.setText(text);
        v.setTextColor(color);
        v.setBackgroundColor(Color.parseColor("#00000000"));
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        v.setPadding(0, (int)(20 * DisplayDensity.getDensity()), 0, (int)(20 * DisplayDensity.getDensity()));
        return v;
    }

    /**
     * Color.parseColor throws IllegalArgumentException for a string it cannot parse.
     */
    public static TextView createTextView(Context context, String text, String color) {
        return createTextView(context, text, Color.parseColor(color));
    }

    private void onButtonClick(OnButtonClickListener listener, View v) {
        listener.onClick(dialog, v);
    }

    private void onCloseClick(View v) {
        dialog.dismiss();;
    }

    /**
     * Only the orientation and layout params change here. The views stay in buttonLayout and keep
     * their text size and padding.
     */
    public void setMode(Mode mode) {
        this.mode = mode;

        // set view
        int orientation = (buttons.size() > 2 && mode.equals(Mode.MODE_DEFAULT) ||  mode.equals(Mode.MODE_VERTICAL)) ?
                LinearLayout.VERTICAL : LinearLayout.HORIZONTAL;
        buttonLayout.setOrientation(orientation);
        for (int i=0; i<buttons.size(); i++) {
            View v = buttons.get(i);
            if (orientation == LinearLayout.VERTICAL) {
                v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            else {
                v.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
        }
    }

    /**
     * Applies the same flag to the dialog's cancelable state and, through DialogHelper, to
     * back-key dismissal.
     */
    public void setCancelable(boolean b) {
        dialog.setCancelable(b);
        enableBackKeyDismissIf(dialog, b);
    }

    public void setMessage(String s) {
        messageView.setText(s);
        messageView.setTextColor(Color.parseColor(DialogHelper.blackColor));
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        messageView.setVisibility(View.VISIBLE);
    }

    public void addContent(View contentView) {
        contentLayout.addView(contentView);
        contentLayout.setVisibility(View.VISIBLE);
    }

    public void setTitle(String s) {
        titleView.setText(s);
        titleView.setTextColor(Color.parseColor(DialogHelper.blackColor));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        titleView.setVisibility(View.VISIBLE);
    }

    public void setLogoVisible(boolean b) {
        dialog.findViewById(R.id.logo).setVisibility(b ? View.VISIBLE : View.GONE);
    }

    /**
     * The listener is wrapped so it receives the dialog as well as the view. Example in default
     * mode: the first two calls give a row of equal-width buttons, and the third call switches to
     * a column of full-width buttons. Every child is removed and added back in list order. Each
     * one is also forced to 24sp text and vertical padding of 20 times the DisplayDensity factor,
     * which overrides what the caller set.
     */
    public void addButton(View v, OnButtonClickListener listener) {
        v.setOnClickListener(v1 -> onButtonClick(listener, v1));
        buttons.add(v);

        // Evaluates as (more than two && DEFAULT) || VERTICAL, because && binds tighter.
        // HORIZONTAL never stacks.
        int orientation = (buttons.size() > 2 && mode.equals(Mode.MODE_DEFAULT) || mode.equals(Mode.MODE_VERTICAL)) ?
                LinearLayout.VERTICAL : LinearLayout.HORIZONTAL;
        buttonLayout.setOrientation(orientation);

        // One params object is shared by every button; it holds no per-view state.
        LinearLayout.LayoutParams layoutParams = (orientation == LinearLayout.VERTICAL) ?
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT) :
                new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        buttonLayout.removeAllViews();
        for (int i=0; i<buttons.size(); i++) {
            buttonLayout.addView(buttons.get(i));
            buttons.get(i).setLayoutParams(layoutParams);
            if (buttons.get(i) instanceof TextView) {
                ((TextView) buttons.get(i)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            }
            buttons.get(i).setPadding(0, (int)(20 * DisplayDensity.getDensity()), 0, (int)(20 * DisplayDensity.getDensity()));
        }
    }

    public Dialog getDialog() {
        return dialog;
    }

    /**
     * Looked up by id on each call; this class does nothing else with that view.
     */
    public TextView getActionButton() {
        return dialog.findViewById(R.id.action_button);
    }

    public void hideMessage() {
        messageView.setVisibility(View.GONE);
    }

    public void setCloseButtonVisible(boolean b) {
        dialog.findViewById(R.id.action_close).setVisibility(b ? View.VISIBLE : View.GONE);
    }
}
