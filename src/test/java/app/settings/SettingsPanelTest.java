package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import app.net2.PrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The settings tab stores night mode and the screen orientation where MainActivity reads them on start. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPanelTest {

    @Test
    public void switchesStoreNightModeAndOrientation() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        PrefsHelper.writeInt(activity, PrefsHelper.dphVarsPrefs, "orientateScreen", 2);
        LinearLayout root = (LinearLayout) new SettingsPanel(activity).rootView;
        SwitchCompat night = (SwitchCompat) root.getChildAt(0);
        RadioGroup orientation = (RadioGroup) root.getChildAt(1);
        assertEquals(2, orientation.getChildAt(2).getTag());
        assertTrue(((android.widget.RadioButton) orientation.getChildAt(2)).isChecked());

        night.setChecked(true);
        orientation.check(orientation.getChildAt(1).getId());

        assertTrue(PrefsHelper.readBoolean(activity, PrefsHelper.dphVarsPrefs, "nightMode", false));
        assertEquals(1, PrefsHelper.readInt(activity, PrefsHelper.dphVarsPrefs, "orientateScreen", 0));
    }
}
