/*
 * Loads the driver's feature groups through SettingsLoadTask and renders each group as an optional
 * title followed by one SwitchCompat per option. After rendering, it stores a JSON snapshot of all
 * groups in savedSettings. The toggles write straight into the loaded option objects, so items
 * always holds the edited state. Save, leave and close each rebuild the same JSON and compare it
 * with the snapshot. If nothing changed, the fragment simply goes back. If something changed, save
 * uploads through SettingsSaveTask and leave asks for confirmation first.
 */
package app.settings;

import app.api.SettingsLoadTask;
import app.api.SettingsSaveTask;

import app.binding.SettingsBinding;
import app.dialog.ButtonDialog;
import app.dialog.MessageDialogs;
import app.feature.summary.FeatureFragment;
import app.feature.summary.FeatureGroup;
import app.feature.summary.FeatureOption;
import app.net2.DisplayDensity;
import app.net2.ResourceUtils;
import app.net2.ViewBackgrounds;
import app.state.GlobalState;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;

import reserve.BaseJsonFragment;
import reserve.Dismissible;

import java.util.ArrayList;

import app.feature.FeatureFlag;
import app.feature.FeatureFlagChecker;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends BaseJsonFragment implements Dismissible {
    private MainActivity activity;
    private SettingsBinding binding;
    /**
     * This is the baseline for change detection, keyed by group type. It stays an empty object
     * until a non-empty load completes. So with nothing loaded, both sides serialize to an empty
     * object, and saving or leaving just goes back.
     */
    private JSONObject savedSettings = new JSONObject();
    /**
     * Holds the FeatureGroup objects from the last load. The listeners set in bindItems mutate
     * their options in place, so this list is both the displayed and the edited state.
     */
    private ArrayList items = new ArrayList();

    /**
     * Builds a centered 24sp label with a transparent background, used as a dialog button. Its
     * vertical padding is 20 times the display density; for example, a density of 2.0 gives 40 px
     * above and below.
     */
    private TextView createLabel(String text, String color) {
        TextView label = new TextView(activity);
        label.setGravity(Gravity.CENTER);
        label.setText(text);
        label.setTextColor(Color.parseColor(color));
        label.setBackgroundColor(Color.parseColor("#00000000"));
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24.0f);
        label.setPadding(0, (int) (DisplayDensity.getDensity() * 20.0f), 0, (int) (DisplayDensity.getDensity() * 20.0f));
        return label;
    }

    private void bindItems(ArrayList list) {
        items.clear();
        items.addAll(list);
        // With an empty list, it returns before rebuilding savedSettings. The snapshot therefore
        // keeps its earlier value and the status text shows the no-data message.
        if (list.size() == 0) {
            binding.statusText.setText("查無資料");
            return;
        }
        binding.statusText.setVisibility(View.GONE);
        // The button is hidden when the flag is enabled and shown otherwise. The same check also
        // runs in onViewCreated.
        binding.featureButton.setVisibility(FeatureFlagChecker.isEnabled(FeatureFlag.USE_DPH_FUNCTION_123_SKILL) ? View.GONE : View.VISIBLE);
        binding.featureButton.setText("查司機特徵");
        binding.featureButton.setTextColor(ResourceUtils.getColor(activity, R.color.bg2));
        ViewBackgrounds.setBackgroundWithResources(binding.featureButton, R.color.brown_btn, 4, R.color.bg2, 15);
        binding.featureButton.setOnClickListener(v -> openSpecialFeatures(v));
        binding.itemContainer.setVisibility(View.VISIBLE);
        for (int i = 0; i < list.size(); i++) {
            FeatureGroup group = (FeatureGroup) list.get(i);
            // Only groups with a non-empty description get a title view; the options of other
            // groups follow the previous content directly.
            if (group.description.length() != 0) {
                TextView title = new TextView(activity, null, 0, R.style.md_material_dialog_title);
                title.setText(group.description);
                // Padding scales with GlobalState.scaleFactor and is truncated by the int cast.
                // For example, a factor of 1.5 gives left 15, top 30, right 30 and bottom 15.
                title.setPadding((int) (GlobalState.scaleFactor * 10.0f), (int) (GlobalState.scaleFactor * 20.0f), (int) (GlobalState.scaleFactor * 20.0f), (int) (GlobalState.scaleFactor * 10.0f));
                binding.itemContainer.addView(title);
            }
            for (int j = 0; j < group.options.size(); j++) {
                FeatureOption option = (FeatureOption) group.options.get(j);
                SwitchCompat toggle = new SwitchCompat(activity);
                toggle.setChecked(option.active);
                toggle.setText(option.description);
                toggle.setEnabled(option.enabled);
                toggle.setPadding((int) (GlobalState.scaleFactor * 20.0f), (int) (GlobalState.scaleFactor * 10.0f), (int) (GlobalState.scaleFactor * 20.0f), (int) (GlobalState.scaleFactor * 10.0f));
                toggle.setTextSize(24.0f);
                toggle.setTextColor(ResourceUtils.getColor(activity, R.color.textLight));
                // The listener assigns to the shared option object rather than a copy, which is
                // how later toJson calls can differ from the snapshot.
                toggle.setOnCheckedChangeListener((btn, checked) -> option.active = checked);
                binding.itemContainer.addView(toggle);
            }
        }
        // The snapshot is taken after the views are built and from the same objects, so it matches
        // what the switches show at load time.
        savedSettings = new JSONObject();
        for (int i = 0; i < items.size(); i++) {
            FeatureGroup group = (FeatureGroup) items.get(i);
            try {
                // Groups are keyed by type, so a later group with the same type overwrites an
                // earlier one in the snapshot.
                savedSettings.put(group.type, group.toJson());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void loadSettings() {
        // The result is expected to be a list of FeatureGroup, and the error to be a message
        // string.
        new SettingsLoadTask(GlobalState.driverMid, "", result -> {
            bindItems((ArrayList) result);
        }, error -> {
            showMessage((String) error);
        }).start();
    }

    private void openSpecialFeatures(View view) {
        FeatureFragment fragment = new FeatureFragment();
        activity.showFragment(fragment);
    }

    private void showMessage(String msg) {
        binding.statusText.setText(msg);
    }

    private void onSaveClicked(View view) {
        saveSettings();
    }

    private void onLeaveClicked(View view) {
        confirmExit();
    }

    private void showErrorDialog(String msg) {
        // The message dialog is shown on the activity and the fragment is left right away. The
        // dialog therefore outlives this screen.
        MessageDialogs.showMessageWithLabel(activity, "專長設定", msg, "了解").show();
        activity.goBack();
    }

    private void onLeaveConfirmed(Dialog dialog, View v) {
        activity.goBack();
        dialog.dismiss();
    }

    private void onSaveConfirmed(Dialog dialog, View v) {
        saveSettings();
        dialog.dismiss();
    }

    /**
     * Serializes items into a fresh object in the same order used for the snapshot. Matching
     * strings mean nothing changed, so no upload happens.
     */
    private void saveSettings() {
        JSONObject current = new JSONObject();
        for (int i = 0; i < items.size(); i++) {
            FeatureGroup group = (FeatureGroup) items.get(i);
            try {
                current.put(group.type, group.toJson());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (current.toString().equals(savedSettings.toString())) {
            activity.goBack();
        } else {
            // The callback passes the server's result string to showErrorDialog, which displays it
            // and navigates back.
            new SettingsSaveTask("", GlobalState.driverMid, current, result -> {
                showErrorDialog((String) result);
            }).start();
        }
    }

    /**
     * Uses the same comparison as saveSettings. The confirmation dialog only appears when the
     * current JSON differs from the snapshot.
     */
    private void confirmExit() {
        JSONObject current = new JSONObject();
        for (int i = 0; i < items.size(); i++) {
            FeatureGroup group = (FeatureGroup) items.get(i);
            try {
                current.put(group.type, group.toJson());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (current.toString().equals(savedSettings.toString())) {
            activity.goBack();
            return;
        }
        ButtonDialog dialog = new ButtonDialog(activity);
        dialog.setTitle("提醒");
        dialog.setMessage("是否放棄不儲存");
        TextView saveBtn = createLabel("儲存", "#007AFF");
        TextView leaveBtn = createLabel("離開", "#ff0000");
        // The leave button is added before the save button, and each handler dismisses the dialog
        // itself.
        dialog.addButton(leaveBtn, (d, v) -> onLeaveConfirmed(d, v));
        dialog.addButton(saveBtn, (d, v) -> onSaveConfirmed(d, v));
        dialog.getDialog().show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is cached here because the view setup and every later callback use it.
        activity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = SettingsBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        binding.toolbar.titleText.setText("專長設定");
        binding.toolbar.saveButton.setTextColor(Color.parseColor("#007AFF"));
        binding.toolbar.saveButton.setText("儲存");
        // This resource color replaces the color set two lines above, so the label ends up with
        // the bg2 color.
        binding.toolbar.saveButton.setTextColor(getResources().getColor(R.color.bg2));
        binding.toolbar.saveButton.setOnClickListener(v -> onSaveClicked(v));
        binding.toolbar.saveButton.setVisibility(View.VISIBLE);
        binding.toolbar.saveButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
        binding.toolbar.leaveButton.setOnClickListener(v -> onLeaveClicked(v));
        binding.content.setBackgroundColor(ResourceUtils.getColor(activity, R.color.bg3));
        binding.featureButton.setVisibility(FeatureFlagChecker.isEnabled(FeatureFlag.USE_DPH_FUNCTION_123_SKILL) ? View.GONE : View.VISIBLE);
        // Loading starts only after the toolbar listeners are attached, so a result never arrives
        // on an unwired screen.
        loadSettings();
    }

    @Override
    public void close() {
        // Closing behaves like pressing save: with no changes it goes back, otherwise it uploads.
        saveSettings();
    }
}
