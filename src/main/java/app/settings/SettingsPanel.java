package app.settings;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;

import app.net2.PrefsHelper;

/**
 * The settings tab's local settings: night mode ("nightMode") and screen orientation
 * ("orientateScreen": 0 portrait, 1 landscape, 2 reverse landscape), which MainActivity,
 * DphPopupActivity and IntroducerActivity read from DPH_VARS when they are created.
 */
public class SettingsPanel {
    public final View rootView;

    public SettingsPanel(Activity activity) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        SwitchCompat nightSwitch = new SwitchCompat(activity);
        nightSwitch.setText("夜間模式");
        nightSwitch.setChecked(PrefsHelper.readBoolean(activity, PrefsHelper.dphVarsPrefs, "nightMode", false));
        nightSwitch.setOnCheckedChangeListener((btn, checked) -> {
            PrefsHelper.writeBoolean(activity, PrefsHelper.dphVarsPrefs, "nightMode", checked);
            AppCompatDelegate.setDefaultNightMode(checked ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
        });
        layout.addView(nightSwitch);
        RadioGroup orientationGroup = new RadioGroup(activity);
        String[] labels = {"直向", "橫向", "反向橫向"};
        int saved = PrefsHelper.readInt(activity, PrefsHelper.dphVarsPrefs, "orientateScreen", 0);
        for (int i = 0; i < labels.length; i++) {
            RadioButton button = new RadioButton(activity);
            button.setId(View.generateViewId());
            button.setText(labels[i]);
            button.setTag(i);
            orientationGroup.addView(button);
            if (i == saved) orientationGroup.check(button.getId());
        }
        // The activity is recreated so that its onCreate requests the newly saved orientation.
        orientationGroup.setOnCheckedChangeListener((group, id) -> {
            PrefsHelper.writeInt(activity, PrefsHelper.dphVarsPrefs, "orientateScreen", (Integer) group.findViewById(id).getTag());
            activity.recreate();
        });
        layout.addView(orientationGroup);
        rootView = layout;
    }
}
