/*
 * Wraps the alternate dialog layout from DialogHelper with the same add-a-button flow as
 * ButtonDialog. The title and message start hidden, and each addButton call rebuilds the whole
 * button row. The row becomes a column once a third button is added in default mode. Unlike
 * ButtonDialog, it takes the message color from a resource, skips a null button listener, and
 * exposes text-size overrides, the close button and show(). setTitle and setMessage reset the text
 * size, so any size override must be called after them.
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
import app.net2.ResourceUtils;

public class ConfirmDialog extends DialogHelper {
    private final Dialog dialog;
    private final TextView titleView;
    private final TextView messageView;
    private final LinearLayout buttonLayout;
    private Mode mode = Mode.MODE_DEFAULT;
    private final ArrayList<View> buttons = new ArrayList<>();
    private final LinearLayout contentLayout;
    /**
     * Kept to resolve the message color from resources.
     */
    private final Context context;
    private TextView closeButton;

    /**
     * Finds views by id in the created dialog. A missing id leaves a null, and the next call on
     * that view throws.
     */
    public ConfirmDialog(Context context) {
        this.context = context;

        dialog = DialogHelper.createAlternateDialog(context);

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
     * A null listener is skipped, so a button added with null does nothing when tapped.
     */
    private void onButtonClick(OnButtonClickListener listener, View v) {
        if (listener != null)
            listener.onClick(dialog, v);
    }

    private void onCloseClick(View v) {
        dialog.dismiss();;
    }

    public void setCancelable(boolean b) {
        dialog.setCancelable(b);
        enableBackKeyDismissIf(dialog, b);
    }

    public enum Mode {
        MODE_DEFAULT,
        MODE_VERTICAL,
        MODE_HORIZONTAL
    }

    /**
     * Also resets the size to 16sp, which undoes an earlier setMessageTextSize call.
     */
    public void setMessage(String s) {
        messageView.setText(s);
        messageView.setTextColor(ResourceUtils.getColor(context, R.color.silver_gray));
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        messageView.setVisibility(View.VISIBLE);
    }

    /**
     * unit takes a TypedValue COMPLEX_UNIT_* constant, as the setters in this class use.
     */
    public void setMessageTextSize(int unit, float size){
        messageView.setTextSize(unit,size);
    }

    public void addContent(View contentView) {
        contentLayout.addView(contentView);
        contentLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Resets the size to 24sp. Unlike setMessage, it leaves the text color as the layout sets it.
     */
    public void setTitle(String s) {
        titleView.setText(s);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        titleView.setVisibility(View.VISIBLE);
    }

    public void setTitleTextSize(int unit, float size){
        titleView.setTextSize(unit,size);
    }

    public void show(){
        this.getDialog().show();
    }

    public void setLogoVisible(boolean b) {
        dialog.findViewById(R.id.logo).setVisibility(b ? View.VISIBLE : View.GONE);
    }

    /**
     * Example in default mode: after three calls, all buttons sit full width in a column. Each
     * call also forces 24sp text and vertical padding of 20 times the DisplayDensity factor on
     * every button.
     */
    public void addButton(View v, OnButtonClickListener listener) {
        v.setOnClickListener(v1 -> onButtonClick(listener, v1));
        buttons.add(v);

        // Evaluates as (more than two && DEFAULT) || VERTICAL.
        int orientation = (buttons.size() > 2 && mode.equals(Mode.MODE_DEFAULT) || mode.equals(Mode.MODE_VERTICAL)) ?
                LinearLayout.VERTICAL : LinearLayout.HORIZONTAL;
        buttonLayout.setOrientation(orientation);

        LinearLayout.LayoutParams layoutParams = (orientation == LinearLayout.VERTICAL) ?
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT) :
                new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        // Clearing first lets every button be added back in list order with the new params. A view
        // passed in must not already have another parent, or addView throws IllegalStateException.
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

    public TextView getCloseButton(){
       return closeButton;
    }
    public Dialog getDialog() {
        return dialog;
    }

    public TextView getActionButton() {
        return dialog.findViewById(R.id.action_button);
    }


    public void setCloseButtonVisible(boolean b) {
        dialog.findViewById(R.id.action_close).setVisibility(b ? View.VISIBLE : View.GONE);
    }

    /**
     * Changes the orientation and params of existing buttons without adding them again. Called
     * before any addButton, it only stores the mode, which addButton then applies.
     */
    public void setMode(Mode mode) {
        this.mode = mode;

        int orientation = (buttons.size() > 2 && mode.equals(Mode.MODE_DEFAULT) || mode.equals(Mode.MODE_VERTICAL)) ?
                LinearLayout.VERTICAL : LinearLayout.HORIZONTAL;
        buttonLayout.setOrientation(orientation);

        for (int i = 0; i < buttons.size(); i++) {
            View v = buttons.get(i);
            if (orientation == LinearLayout.VERTICAL) {
                v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            } else {
                v.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
        }
    }
    /**
     * Gets the wrapped dialog so a handler can dismiss it.
     */
    public interface OnButtonClickListener {
        void onClick(Dialog dialog, View v);
    }

}
