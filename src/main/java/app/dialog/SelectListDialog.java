/*
 * Shows a list of choices built from a JSON object. "title" becomes the heading, each object in
 * "listOptions" contributes its "Item" string as a tappable option, and "maxSelection" and
 * "minSelection" both default to 1. A tap flips the matching flag in selected and repaints that
 * option's view. The confirm button stays disabled and faded until at least one option is
 * selected. Confirm and cancel dismiss the dialog and then call their listener if one is set, and
 * getSelectedText turns the flags into a comma-separated string.
 */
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

import org.json.JSONArray;
import org.json.JSONObject;

import app.net2.ViewBackgrounds;

public class SelectListDialog extends DialogHelper {
    Context context;
    JSONObject json;
    LinearLayout optionsContainer;
    /**
     * These lists are kept parallel by index: optionNames holds the Item strings and optionViews
     * holds the TextView made for each, in the same order.
     */
    ArrayList optionNames = new ArrayList();
    ArrayList optionViews = new ArrayList();
    /**
     * One flag per listOptions entry. It stays null when the JSON has no listOptions array, and in
     * that case no option views exist to index it.
     */
    boolean[] selected = null;

    Dialog dialog;
    TextView confirmButton = null;
    TextView cancelButton = null;
    OnActionListener confirmListener = null;
    OnActionListener cancelListener = null;
    String title = "";

    /**
     * When both are 1 the dialog acts as a single choice; otherwise maxSelection caps how many
     * options can be on at once.
     */
    int maxSelection = 1;
    int minSelection = 1;

    private int countSelected() {
        int count = 0;
        for (int i = 0; i < selected.length; i++) {
            if (selected[i]) count++;
        }
        return count;
    }

    private void onConfirmClick(View v) {
        dialog.dismiss();
        if (confirmListener != null) confirmListener.onAction();
    }

    private void onCancelClick(View v) {
        dialog.dismiss();
        if (cancelListener != null) cancelListener.onAction();
    }

    /**
     * Single mode clears every option and selects the tapped one, so tapping the selected option
     * keeps it selected. Otherwise a tap on a selected option deselects it, and a tap on an
     * unselected one selects it only while fewer than maxSelection are on: with a max of 2 and two
     * already selected, tapping a third changes nothing. Confirm is then enabled whenever the
     * count is not zero.
     */
    private void onOptionClick(int idx, View v) {
        int num = countSelected();

        if (maxSelection == 1 && minSelection == 1) {
            clearSelection();
            selected[idx] = true;
            ViewBackgrounds.setStrokedBackgroundDp(v, "#007AFF", 1, "#007AFF", 15);
            ((TextView) v).setTextColor(Color.parseColor("#FFFFFF"));
            setConfirmEnabled(true);
        } else {
            if (!selected[idx] && maxSelection > num) {
                ViewBackgrounds.setStrokedBackgroundDp(v, "#007AFF", 1, "#007AFF", 15);
                ((TextView) v).setTextColor(Color.parseColor("#FFFFFF"));
                selected[idx] = true;
            } else if (selected[idx]) {
                ViewBackgrounds.setStrokedBackgroundDp(v, "#FFFFFF", 1, "#007AFF", 15);
                ((TextView) v).setTextColor(Color.parseColor("#007AFF"));
                selected[idx] = false;
            }
        }
        setConfirmEnabled(countSelected() != 0);
    }

    public SelectListDialog(Context context, JSONObject json) {
        this.context = context;
        this.json = json;

        parseOptions(json);
        buildDialog();
    }

    private void parseOptions(JSONObject json) {
        title = json.optString("title");
        JSONArray listOptions = json.optJSONArray("listOptions");
        if (listOptions != null) {
            for (int i = 0; i < listOptions.length(); i++) {
                // An entry that is not an object or has no Item string is skipped silently.
                // selected is still sized to the full array, so its extra trailing flags outnumber
                // the names and stay false.
                try {
                    optionNames.add(listOptions.optJSONObject(i).getString("Item"));
                } catch (Exception e) {
                }
            }
            selected = new boolean[listOptions.length()];
        }
        maxSelection = json.optInt("maxSelection", 1);
        minSelection = json.optInt("minSelection", 1);
    }

    private Dialog buildDialog() {
        dialog = createDialog(context);

        TextView titleTv = dialog.findViewById(R.id.tvTitle);
        TextView msgTv = dialog.findViewById(R.id.tvMessage);
        TextView subMsgTv = dialog.findViewById(R.id.tvSubMessage2);
        View picturesLayout = dialog.findViewById(R.id.photoGalleryScroll);
        LinearLayout mainLayout = dialog.findViewById(R.id.mainLayout);

        optionsContainer = dialog.findViewById(R.id.optionContainer);

        titleTv.setText(title);
        titleTv.setTextColor(Color.parseColor(blackColor));
        titleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);

        msgTv.setVisibility(View.GONE);
        subMsgTv.setVisibility(View.GONE);

        setLayoutOrientation(mainLayout, LinearLayout.HORIZONTAL);
        showOptions();
        mainLayout.setVisibility(View.VISIBLE);
        picturesLayout.setVisibility(View.VISIBLE);

        ArrayList<TextView> buttonList = new ArrayList<>();
        // The assignments inside add set confirmButton before setConfirmEnabled runs below.
        buttonList.add(confirmButton = createButton("確定", this::onConfirmClick));
        buttonList.add(cancelButton = createButton("取消", this::onCancelClick));

        for (int i = 0; i < buttonList.size(); i++) {
            // Zero width with weight 1 splits the row evenly between the two buttons.
            LinearLayout.LayoutParams buttonLP = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            buttonList.get(i).setLayoutParams(buttonLP);
            buttonList.get(i).setTextColor(Color.parseColor(blueColor));
            buttonList.get(i).setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            mainLayout.addView(buttonList.get(i));
        }
        setConfirmEnabled(false);

        enableBackKeyDismiss(dialog);

        return dialog;
    }

    private TextView createButton(String text, View.OnClickListener listener) {
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setPadding(0, 20, 30, 20);
        tv.setTextColor(Color.parseColor("#007AFF"));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
        tv.setGravity(Gravity.CENTER);
        tv.setOnClickListener(listener);
        return tv;
    }

    /**
     * Each option fills the row width with 10px margins and starts in the unselected look, a white
     * fill with blue text, which clearSelection and onOptionClick restore.
     */
    private TextView createOptionView(String text) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = 10;
        lp.bottomMargin = 10;

        TextView tv = new TextView(context);
        tv.setLayoutParams(lp);
        tv.setTextColor(Color.parseColor("#007AFF"));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        tv.setText(text);
        tv.setPadding(0, 10, 0, 10);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

        ViewBackgrounds.setStrokedBackgroundDp(tv, "#FFFFFF", 1, "#007AFF", 15);
        return tv;
    }

    private void addOptionViews() {
        for (int i = 0; i < optionNames.size(); i++) {
            String name = (String) optionNames.get(i);
            TextView tv = createOptionView(name);
            optionViews.add(tv);
            optionsContainer.addView(tv);
        }
    }

    private void showOptions() {
        optionsContainer.setVisibility(View.VISIBLE);
        addOptionViews();
        bindOptionClicks();
    }

    private void bindOptionClicks() {
        for (int i = 0; i < optionViews.size(); i++) {
            // The loop variable is copied so that each lambda captures its own index.
            int index = i;
            ((TextView) optionViews.get(i)).setOnClickListener(v -> onOptionClick(index, v));
        }
    }

    private void clearSelection() {
        for (int i = 0; i < optionNames.size(); i++) {
            ViewBackgrounds.setStrokedBackgroundDp((TextView) optionViews.get(i), "#FFFFFF", 1, "#007AFF", 15);
            ((TextView) optionViews.get(i)).setTextColor(Color.parseColor("#007AFF"));
            selected[i] = false;
        }
    }

    public Dialog getDialog() {
        return dialog;
    }

    /**
     * confirmButton exists only after buildDialog, so this must not be called before then; when
     * disabled, the button is drawn at 20% opacity.
     */
    public void setConfirmEnabled(boolean enabled) {
        confirmButton.setEnabled(enabled);
        confirmButton.setAlpha(enabled ? 1.0f : 0.2f);
    }

    public void setConfirmListener(OnActionListener listener) {
        confirmListener = listener;
    }

    /**
     * Names are joined in list order: with options A, B and C, and A and C selected, the result is
     * "A,C"; with none selected it is empty.
     */
    public String getSelectedText() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < optionNames.size(); i++) {
            if (selected[i]) {
                if (sb.length() != 0) sb.append(",");
                sb.append((String) optionNames.get(i));
            }
        }
        return sb.toString();
    }
}
