package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

import app.net2.PrefsHelper;
import app.state.GlobalState;

import com.zalsalix.onedrv.onedrive.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The auto-bid dialog: off or one distance from the stored list; the choice is stored and the dialog closes. */
@RunWith(RobolectricTestRunner.class)
public class AutoBidSettingDialogTest {
    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    private RadioGroup show(AutoBidSettingDialog dialog) {
        dialog.getDialog().show();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog.getDialog().findViewById(R.id.switch_radio_group);
    }

    @Test
    public void offersTheStoredDistancesAndATapTurnsAutoBidOnWithOne() {
        PrefsHelper.writeString(activity, PrefsHelper.dphVarsPrefs, "autoMaxDistanceList", "[2,3.5]");
        PrefsHelper.writeFloat(activity, PrefsHelper.dphVarsPrefs, "autoMaxDistance", 3.5f);
        GlobalState.lastStatus = 1;
        AutoBidSettingDialog dialog = new AutoBidSettingDialog(activity);
        RadioGroup group = show(dialog);

        assertEquals(3, group.getChildCount());
        RadioButton far = (RadioButton) group.getChildAt(2);
        assertEquals("3.5公里", far.getText().toString());
        assertEquals(far.getId(), group.getCheckedRadioButtonId());

        group.getChildAt(1).performClick();
        assertEquals(1, PrefsHelper.readInt(activity, PrefsHelper.dphVarsPrefs, "auto_answer_bid_on", -1));
        assertEquals(2.0f, PrefsHelper.readFloat(activity, PrefsHelper.dphVarsPrefs, "autoMaxDistance", 0), 0);
        assertFalse(dialog.getDialog().isShowing());
    }

    @Test
    public void offIsCheckedWhenOffAndTheSwitchStoresTheInverseFilter() {
        GlobalState.lastStatus = 0;
        AutoBidSettingDialog dialog = new AutoBidSettingDialog(activity);
        RadioGroup group = show(dialog);
        assertEquals(R.id.radio_button, group.getCheckedRadioButtonId());
        assertEquals(6, group.getChildCount());

        CompoundButton filter = dialog.getDialog().findViewById(R.id.switch_view);
        assertTrue(filter.isChecked());
        filter.setChecked(false);
        assertTrue(PrefsHelper.readBoolean(activity, PrefsHelper.dphVarsPrefs, "enableFilterDiscount", false));

        GlobalState.lastStatus = 1;
        group.getChildAt(0).performClick();
        assertEquals(0, GlobalState.lastStatus);
        assertEquals(0, PrefsHelper.readInt(activity, PrefsHelper.dphVarsPrefs, "auto_answer_bid_on", -1));
        assertFalse(dialog.getDialog().isShowing());
    }
}
