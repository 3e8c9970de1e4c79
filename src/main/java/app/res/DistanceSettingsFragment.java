/*
 * Lets the user choose upper limits for two stored distance settings, under the keys
 * cityMaxDistance and suburbMaxDistance, and shows their current values as labels. Tapping either
 * panel parses a JSON array of candidate distances kept in preferences and builds a radio-button
 * dialog from it. Confirming writes the chosen value back to the same preference store and
 * refreshes the labels. The header bar offers back navigation and a help page. `onAttach` sets the
 * activity and `onCreateView` sets the binding before `onViewCreated` uses both, and destroying
 * the fragment starts a `RangeSetTask`.
 */
package app.res;

import app.binding.TextListBinding;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zalsalix.onedrv.onedrive.MainActivity;

import com.zalsalix.onedrv.onedrive.R;
import reserve.WebPageFragment;

import app.dialog.ButtonDialog;
import app.dialog.ConfirmDialog;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;

import app.net2.PrefsHelper;
import app.net2.ResourceUtils;

import app.task3.RangeSetTask;

public class DistanceSettingsFragment extends Fragment {

    /**
     * Fallback values used when a limit has never been stored, both for preselecting a dialog
     * choice and for the labels; being public static, any class can read or change them.
     */
    public static float cityDistanceDefault = 4;
    public static float suburbDistanceDefault = 6;
    public static float warningDistanceDefault = 5;
    private TextListBinding binding;
    private MainActivity activity;

    /**
     * -1 marks no limit and is shown as fixed text; any other value gets one decimal and a unit
     * suffix, so 6 becomes "6.0" and 4.25 becomes "4.3".
     */
    private String formatDistance(final double distance) {
        if (distance == -1) {
            return "不限制";
        } else {
            return String.format(Locale.TAIWAN, "%.1f公里", distance);
        }
    }

    private Dialog buildDistanceDialog(final Context context, final String title, final JSONArray distanceList, final String key, final float defaultValue) {
        ConfirmDialog dialog = new ConfirmDialog(context);
        dialog.setTitle(title);

        // The stored value, or the given default, decides which radio button starts checked.
        float currentSetting = PrefsHelper.readFloat(context, PrefsHelper.dphVarsPrefs, key, defaultValue);

        RadioGroup radioGroup = new RadioGroup(context);
        radioGroup.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // A mutable holder the click lambdas can write to; it starts at the stored value, so
        // confirming without tapping writes the current setting back unchanged.
        AtomicReference<Double> selectedDistance = new AtomicReference<>((double) currentSetting);
        for (int i = 0; i < distanceList.length(); i++) {
            try {
                final double distance = distanceList.getDouble(i);
                RadioButton radioButton = new RadioButton(context);
                radioButton.setLayoutParams(new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT));
                radioButton.setText(formatDistance(distance));
                radioButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                radioButton.setPadding(10, 10, 10, 10);
                radioButton.setOnClickListener(v -> selectedDistance.set(distance));
                radioGroup.addView(radioButton);
                // The float is widened to double before comparing, so whole values such as 4.0
                // match exactly, while a fraction like 0.1 differs after widening and leaves no
                // button checked.
                if (currentSetting == distance) {
                    // An id is generated just before checking, because `RadioGroup.check` selects
                    // by view id.
                    radioButton.setId(View.generateViewId());
                    radioGroup.check(radioButton.getId());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        dialog.addContent(radioGroup);
        dialog.setCancelable(true);
        dialog.setCloseButtonVisible(true);
        dialog.setLogoVisible(true);

        // The confirm button hands its dialog to `saveDistance`, which dismisses it after saving.
        dialog.addButton(ButtonDialog.createTextView(context, "確定", ResourceUtils.getColor(context, R.color.popup_primary_button_bg)), (item, v) -> saveDistance(context, key, selectedDistance, item, v));
        return dialog.getDialog();
    }

    private void saveDistance(final Context context, final String key, final AtomicReference<Double> selectedDistance, final Dialog dialog, final View v) {
        // Narrowed to float because the preference is stored as a float; the explicit double cast
        // unboxes the `Double` first.
        PrefsHelper.writeFloat(context, PrefsHelper.dphVarsPrefs, key, (float) (double) selectedDistance.get());
        // Labels are refreshed before dismissing, so the screen shows the new value as soon as the
        // dialog closes.
        refreshDistanceLabels();
        dialog.dismiss();
    }

    private void onBackClick(View v) {
        activity.goBack();
    }

    private void openHelp(View v) {
        Fragment fragment = new WebPageFragment();
        Bundle help = new Bundle();
        help.putString("title", "幫助");
        help.putString("url", "https://service.example/driver/help");
        help.putString("method", "API");
        help.putString("postData", MainActivity.buildHelpJson(activity, "autoBidSetting").toString());
        help.putBoolean("zoomControl", true);
        fragment.setArguments(help);
        activity.showFragment(fragment);
    }

    private void showCityDistanceDialog(final Context context, View v) {
        // 市區可接單距離
        try {
            // With no stored list, a default list is used whose -1 entry offers the no-limit
            // choice.
            String cityMaxDistanceListJson = PrefsHelper.readString(context, PrefsHelper.dphVarsPrefs, "cityMaxDistanceList", "[-1,10,9,8,6,5,4]");
            JSONArray cityMaxDistanceList = new JSONArray(cityMaxDistanceListJson);
            Dialog dialog = buildDistanceDialog(context, "市區距離上限", cityMaxDistanceList, "cityMaxDistance", cityDistanceDefault);
            dialog.show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showSuburbDistanceDialog(final Context context, View v) {
        // 手動接郊外距離
        try {
            String suburbMaxDistanceListJson = PrefsHelper.readString(context, PrefsHelper.dphVarsPrefs, "suburbMaxDistanceList", "[-1,10,9,8,6,5,4]");
            JSONArray suburbMaxDistanceList = new JSONArray(suburbMaxDistanceListJson);
            Dialog dialog = buildDistanceDialog(context, "手動接郊外距離上限", suburbMaxDistanceList, "suburbMaxDistance", suburbDistanceDefault);
            dialog.show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void bindClickListeners() {
        // Without a context no listeners are bound, and the panels do nothing when tapped.
        if (getContext() == null)
            return;
        final Context context = getContext();
        // The context is captured once here and reused by every later dialog opened from these
        // panels.
        binding.firstPanel.setOnClickListener(v -> showCityDistanceDialog(context, v));
        binding.secondPanel.setOnClickListener(v -> showSuburbDistanceDialog(context, v));
    }

    private void refreshDistanceLabels() {
        Context context = getContext();
        if (context == null)
            return;
        // Stored as float and widened to double for `formatDistance`.
        double cityDistance = PrefsHelper.readFloat(context, PrefsHelper.dphVarsPrefs, "cityMaxDistance", cityDistanceDefault);
        double suburbDistance = PrefsHelper.readFloat(context, PrefsHelper.dphVarsPrefs, "suburbMaxDistance", suburbDistanceDefault);
        binding.labelTwo.setText(formatDistance(cityDistance));
        binding.labelFour.setText(formatDistance(suburbDistance));
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast throws `ClassCastException` if the host activity is not a `MainActivity`.
        activity = (MainActivity) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = TextListBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs before `onDetach` clears `activity`, so the task still receives the attached
        // activity.
        new RangeSetTask(activity).execute();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
        binding = null;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        binding.includedBar.titleText.setText("手動派單距離上限");
        binding.includedBar.backButton.setOnClickListener(this::onBackClick);
        binding.includedBar.actionButton.setVisibility(View.VISIBLE);
        binding.includedBar.actionButton.setOnClickListener(this::openHelp);

        // An empty warning hides the label entirely instead of showing blank text.
        String dphMaxDistanceWarning = PrefsHelper.readString(activity, PrefsHelper.dphVarsPrefs, "dphMaxDistanceWarning", "");
        if (dphMaxDistanceWarning.length() == 0) {
            binding.labelOne.setVisibility(View.GONE);
        } else {
            binding.labelOne.setText(dphMaxDistanceWarning);
        }

        // Labels are filled before listeners are bound, so the current values show before any
        // dialog can open.
        refreshDistanceLabels();
        bindClickListeners();
    }
}
