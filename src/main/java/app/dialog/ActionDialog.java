/*
 * Shows a fragment-hosted dialog with an optional title, an optional message and text buttons.
 * Each button dismisses the dialog and then runs its listener. The constructors fill the item list
 * and the texts. The fragment lifecycle then inflates the panel in onCreateView, fills the texts
 * and builds the buttons in onViewCreated, and sizes the window in onResume. Two or fewer items
 * sit side by side with vertical dividers; more than two are stacked full width with horizontal
 * dividers. No method shown adds items after construction, so every button must be passed to a
 * constructor.
 */
package app.dialog;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.binding.ButtonPanelBinding;
import app.net2.DisplayDensity;

import java.util.ArrayList;

public class ActionDialog extends androidx.fragment.app.DialogFragment {

    /**
     * Chooses between side-by-side and stacked buttons. DEFAULT lets the item count decide, and
     * two or fewer items are laid out horizontally.
     */
    enum Orientation {
        ORIENTATION_DEFAULT,
        ORIENTATION_VERTICAL,
        ORIENTATION_HORIZONTAL;
    }

    /**
     * Buttons in display order. Each constructor adds one or two entries, and addButtons reads
     * them each time the view is created.
     */
    private ArrayList<Item> items;
    /**
     * Only DEFAULT is ever assigned in this class, so the layout follows the item count.
     */
    private Orientation orientation = Orientation.ORIENTATION_DEFAULT;
    private String title;
    private String message;

    private ButtonPanelBinding binding;

    /**
     * Single-button form. A null listener is allowed, and the button then only dismisses.
     */
    public ActionDialog(String title, String message, String buttonOneText, DialogHelper.OnActionListener buttonActionListener) {
        items = new ArrayList<Item>();
        this.title = title;
        this.message = message;
        items.add(new Item(buttonOneText, buttonActionListener));
    }

    public ActionDialog(String title, String message, String buttonOneText, DialogHelper.OnActionListener buttonActionListener, String buttonTwoText, DialogHelper.OnActionListener buttonTwoActionListener) {
        items = new ArrayList<Item>();
        this.title = title;
        this.message = message;
        items.add(new Item(buttonOneText, buttonActionListener));
        items.add(new Item(buttonTwoText, buttonTwoActionListener));
    }

    /**
     * Message-only form with one close button that carries no action.
     */
    public ActionDialog (String title, String message) {
        this(title, message, "關閉", null);
    }

    /**
     * The form the system uses to re-create a shown dialog, as after a rotation. The texts and
     * actions are not kept, so it shows only 關閉.
     */
    public ActionDialog() {
        this("", "");
    }

    /**
     * Appends one TextView per item to contentLayout, plus a 1dp divider after every item but the
     * last, so n items give 2n-1 children. The side-by-side branch gives each button width 0 and
     * weight 1, so two buttons split the width evenly. Example with a DisplayDensity factor of
     * 2.0: each button has 40 px of padding above and below, and each divider is 2 px thick.
     */
    private void addButtons() {
        for (int i = 0; i<items.size(); i++) {
            // && binds tighter than ||, so the row layout applies when DEFAULT has at most two
            // items or when HORIZONTAL is set. The test gives the same answer for every i.
            if ((orientation.equals(Orientation.ORIENTATION_DEFAULT) && items.size() <= 2) || orientation.equals(Orientation.ORIENTATION_HORIZONTAL)) {
                Item item = items.get(i);
                LinearLayout.LayoutParams wrapParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                TextView button = new TextView(getContext());
                button.setLayoutParams(wrapParams);
                button.setGravity(Gravity.CENTER);
                button.setBackgroundColor(Color.parseColor("#00000000"));
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                button.setPadding(0, (int) (20 * DisplayDensity.getDensity()), 0, (int) (20 * DisplayDensity.getDensity()));
                button.setText(item.text);
                button.setTextColor(item.textColor);
                button.setOnClickListener(v-> onHorizontalItemClick(item, v));
                binding.contentLayout.addView(button);
                if (i != items.size()-1) {
                    // Vertical separator that is 1dp wide and full height, with a 1dp bottom
                    // margin.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)(1 * DisplayDensity.getDensity()), ViewGroup.LayoutParams.MATCH_PARENT);
                    params.setMargins(0, 0, 0, (int)(1 * DisplayDensity.getDensity()));
                    View margin = new View(getContext());
                    margin.setBackgroundColor(Color.parseColor("#F3F3F3"));
                    margin.setLayoutParams(params);
                    binding.contentLayout.addView(margin);
                }
            }
            else {
                Item item = items.get(i);
                LinearLayout.LayoutParams wrapParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                TextView button = new TextView(getContext());
                button.setLayoutParams(wrapParams);
                button.setGravity(Gravity.CENTER);
                button.setBackgroundColor(Color.parseColor("#00000000"));
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                button.setPadding(0, (int) (20 * DisplayDensity.getDensity()), 0, (int) (20 * DisplayDensity.getDensity()));
                button.setText(item.text);
                button.setTextColor(item.textColor);
                button.setOnClickListener(v -> onVerticalItemClick(item, v));
                binding.contentLayout.addView(button);
                if (i != items.size()-1) {
                    // Horizontal separator that is full width and 1dp tall, inset 1dp on both
                    // sides.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (1 * DisplayDensity.getDensity()));
                    params.setMargins((int) (1 * DisplayDensity.getDensity()), 0, (int) (1 * DisplayDensity.getDensity()), 0);
                    View margin = new View(getContext());
                    margin.setBackgroundColor(Color.parseColor("#F3F3F3"));
                    margin.setLayoutParams(params);
                    binding.contentLayout.addView(margin);
                }
            }
        }
    }

    /**
     * Dismissal is requested before the listener runs, and a null listener just closes the dialog.
     * onVerticalItemClick behaves the same way.
     */
    private void onHorizontalItemClick(Item item, View v) {
        dismiss();
        if (item.listener != null) {
            item.listener.onAction();
        }
    }

    private void onVerticalItemClick(Item item, View v) {
        dismiss();
        if (item.listener != null) {
            item.listener.onAction();
        }
    }

    /**
     * Inflates the panel only on the first call; later calls return the same root view from the
     * kept binding.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (binding == null) binding = ButtonPanelBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    /**
     * Runs on every resume, so the size is applied again each time the dialog comes back. Example:
     * a system display width of 1080 px gives a window 918 px wide, and the height wraps the
     * content. The window's default background is replaced with a transparent one, so only the
     * inflated layout draws.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Adjust the size of the DialogFragments window
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();

        // Calculate the strict width to be 85% of the screen width
        int strictWidth = (int) (displayMetrics.widthPixels * 0.85);

        // Keep the height as WRAP_CONTENT
        int strictHeight = LinearLayout.LayoutParams.WRAP_CONTENT;

        // Apply the layout size to the dialog window
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(strictWidth, strictHeight);
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }
    }

    /**
     * An empty title hides the whole containerFrame, while an empty message hides only
     * subtitleText. With no items the divider is hidden. Buttons are built last, once the binding
     * exists.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (!title.isEmpty()) {
            binding.detailText.setText(title);
        }
        else {
            binding.containerFrame.setVisibility(View.GONE);
        }
        if (!message.isEmpty()) {
            binding.subtitleText.setText(message);
        }
        else {
            binding.subtitleText.setVisibility(View.GONE);
        }
        if (items.isEmpty()) {
            binding.divider.setVisibility(View.GONE);
        }
        addButtons();
    }

    /**
     * One button's label, text color and action. The color is always the fixed blue set in the
     * constructor.
     */
    class Item {
        public String text;
        public int textColor;
        public DialogHelper.OnActionListener listener;

        Item(String text, DialogHelper.OnActionListener listener) {
            this.text = text;
            this.textColor = Color.parseColor("#007AFF");
            this.listener = listener;
        }
    }

}
