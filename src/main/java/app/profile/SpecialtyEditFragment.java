/*
 * Lets the user pick one value for a single item from a radio list and save it. onAttach reads the
 * item's title, id and current value from the fragment arguments. onResume fetches the page text
 * and choices through ContractFetchTask, and renderOptions builds the radio group, preselects the
 * current value and shows a save button. Tapping a choice only records it in selectedValue; saving
 * sends itemId and selectedValue through ContractSetTask, and the success dialog navigates back.
 * The fetch is cancelled in onPause and restarted on each resume.
 */
package app.profile;

import app.binding.PanelHeaderBinding;
import app.contract.ContractFetchTask;
import app.contract.ContractSetTask;
import app.contract.PageButton;
import app.contract.PageMemoInfo;
import app.dialog.MessageDialogs;
import app.net2.ResourceUtils;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;

import reserve.BaseJsonFragment;

public class SpecialtyEditFragment extends BaseJsonFragment {

    private PanelHeaderBinding binding;
    private MainActivity activity;
    private ContractFetchTask loadTask;
    private String title;
    /**
     * Sent with both the fetch and the save; it is an empty string when the argument is absent.
     */
    private String itemId;
    /**
     * The caller-supplied value, used only to preselect the matching radio button.
     */
    private String savedValue;
    /**
     * The value saveSelection sends; it stays null until a button matching savedValue is rendered
     * or the user taps a choice.
     */
    private String selectedValue;

    private void renderOptions(PageMemoInfo page) {
        // Cleared before each render because every onResume fetches and renders again; the side
        // padding is 30 pixels.
        binding.headerRow.removeAllViews();
        binding.headerRow.setPadding(30, 0, 30, 0);

        TextView label = new TextView(activity);
        label.setText(page.getPageMemo());
        // text color resource
        label.setTextColor(ResourceUtils.getColor(activity, R.color.dph_status_text));
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);

        RadioGroup radioGroup = new RadioGroup(activity);
        radioGroup.setPadding(0, 60, 0, 0);
        int index = 0;
        // Each entry of page.getButtons() is cast to PageButton and becomes a centered 20sp
        // RadioButton, added in list order.
        while (index < page.getButtons().size()) {
            PageButton item = (PageButton) page.getButtons().get(index);
            RadioButton radioButton = new RadioButton(activity);
            radioGroup.addView(radioButton);
            radioButton.setText(item.getItemDesc());
            radioButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);
            radioButton.setPadding(0, 30, 0, 30);
            radioButton.setGravity(Gravity.CENTER);
            // A click only records the value; nothing is sent until the action button is pressed.
            radioButton.setOnClickListener(v -> {
                selectOption(item, v);
            });
            // Uses exact string equality with the caller's value: savedValue "2" checks the button
            // whose val is "2" and copies it into selectedValue; if no button matches, none is
            // checked.
            if (item.getVal().equals(savedValue)) {
                radioButton.setChecked(true);
                selectedValue = savedValue;
            }
            index++;
        }

        binding.headerRow.addView(label);
        binding.headerRow.addView(radioGroup);
        // The action button hidden in onCreateView is labelled and shown only here, so save cannot
        // be tapped before a fetch has rendered the choices.
        binding.includedPanel.actionButton.setText("儲存");
        binding.includedPanel.actionButton.setVisibility(View.VISIBLE);
        binding.includedPanel.actionButton.setOnClickListener(v -> {
            onSaveClick(v);
        });
        binding.headerRow.setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);
    }

    private void selectOption(PageButton item, View view) {
        selectedValue = item.getVal();
    }

    private void onSaveClick(View view) {
        saveSelection();
    }

    private void loadOptions() {
        // Any earlier task is cancelled before a new one starts, so loadTask refers only to the
        // newest fetch.
        if (loadTask != null) {
            cancelLoad();
        }

        loadTask = new ContractFetchTask(activity, itemId, new AsyncTaskCallback() {
            public void handleOptions(PageMemoInfo page) {
                SpecialtyEditFragment.this.renderOptions(page);
            }

            @Override
            public void onSuccess(Object result) {
                handleOptions((PageMemoInfo) result);
            }

            @Override
            public void onFail(String message) {
                // A failure shows the message with a button that leaves the screen; nothing is
                // shown when no activity is attached.
                if (SpecialtyEditFragment.this.activity != null) {
                    MessageDialogs.showMessageWithButton(SpecialtyEditFragment.this.activity, "錯誤提示", message, "確定", () -> {
                        closeScreen();
                    }).show();
                }
            }

            private void closeScreen() {
                SpecialtyEditFragment.this.activity.navigateBack();
            }
        });
        loadTask.execute();
    }

    private void cancelLoad() {
        if (loadTask != null) {
            loadTask.cancel();
        }
    }

    private void saveSelection() {
        // Sends the current selectedValue for itemId; this task is not stored, so onPause does not
        // cancel it.
        new ContractSetTask(activity, itemId, selectedValue, new AsyncTaskCallback() {
            public void onSaved(Boolean result) {
                MessageDialogs.showMessageWithButton(SpecialtyEditFragment.this.activity, "提示", "更新成功", "確定", () -> {
                    closeScreen();
                }).show();
            }

            @Override
            public void onSuccess(Object result) {
                // onSaved shows "更新成功" whatever the Boolean holds, and confirming the dialog
                // navigates back.
                onSaved((Boolean) result);
            }

            @Override
            public void onFail(String message) {
                // On failure the user stays on the screen with the current choice, so save can be
                // pressed again.
                MessageDialogs.showMessageWithButton(SpecialtyEditFragment.this.activity, "提示", message, "了解", () -> {
                }).show();
            }

            private void closeScreen() {
                SpecialtyEditFragment.this.activity.navigateBack();
            }
        }).execute(); // AsyncTaskCallback
    }

    private void navigateBack(View view) {
        activity.navigateBack();
    }

    @Override // androidx.fragment.app.Fragment
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (MainActivity) context;
        // Arguments must be set before attachment, because title is needed by onCreateView;
        // missing keys fall back to empty strings.
        Bundle args = getArguments();
        title = args.getString("title", "");
        itemId = args.getString("id", "");
        savedValue = args.getString("val", "");
    }

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = PanelHeaderBinding.inflate(inflater, container, false);
        binding.includedPanel.titleText.setText(title);
        // Hidden until renderOptions has choices to save.
        binding.includedPanel.actionButton.setVisibility(View.GONE);
        binding.includedPanel.backButton.setOnClickListener(view -> {
            navigateBack(view);
        });
        return binding.getRoot();
    }

    @Override // androidx.fragment.app.Fragment
    public void onPause() {
        super.onPause();
        // Paired with loadOptions in onResume, so leaving the screen cancels the pending fetch.
        cancelLoad();
    }

    @Override // androidx.fragment.app.Fragment
    public void onResume() {
        super.onResume();
        loadOptions();
    }
}
