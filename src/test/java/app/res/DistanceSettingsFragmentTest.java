package app.res;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.binding.TextListBinding;
import app.net2.PrefsHelper;
import app.state.GlobalState;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import reserve.WebPageFragment;

import testsupport.MainScreen;
import testsupport.ScreenFixture;

/**
 * The dispatch distance settings: the stored limits shown, a tap on one opens the choice from the server's list, the
 * choice stored and shown; 幫助 opens the help page.
 */
@RunWith(RobolectricTestRunner.class)
public class DistanceSettingsFragmentTest {
    @Rule
    public final ScreenFixture fixture = new ScreenFixture();

    static View withText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void aChosenCityLimitIsStoredAndShown() throws Exception {
        PrefsHelper.writeString(fixture.manager(), PrefsHelper.dphVarsPrefs, "cityMaxDistanceList", "[-1,10,\"x\",4]");
        DistanceSettingsFragment screen = new DistanceSettingsFragment();
        fixture.main(screen);
        TextListBinding views = TextListBinding.bind(screen.requireView());
        assertEquals("4.0公里", views.labelTwo.getText().toString());
        assertEquals("6.0公里", views.labelFour.getText().toString());
        assertEquals(View.GONE, views.labelOne.getVisibility());

        MainScreen.tap(screen.requireView(), "4.0公里");
        Dialog choose = ShadowDialog.getLatestDialog();
        RadioButton noLimit = (RadioButton) withText(choose.getWindow().getDecorView(), "不限制");
        RadioGroup group = (RadioGroup) noLimit.getParent();
        assertEquals(3, group.getChildCount());
        assertEquals("4.0公里", ((TextView) group.findViewById(group.getCheckedRadioButtonId())).getText().toString());

        noLimit.performClick();
        withText(choose.getWindow().getDecorView(), "確定").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(choose.isShowing());
        assertEquals(-1f, PrefsHelper.readFloat(fixture.manager(), PrefsHelper.dphVarsPrefs, "cityMaxDistance", 0), 0);
        assertEquals("不限制", views.labelTwo.getText().toString());
    }

    @Test
    public void theHelpPageIsToldTheKeyStateOfAPressedDispatchKey() throws Exception {
        GlobalState.orderStage = 9;
        fixture.manager().pressDispatchButton();
        DistanceSettingsFragment screen = new DistanceSettingsFragment();
        fixture.main(screen);

        MainScreen.tap(screen.requireView(), "幫助");
        WebPageFragment help = MainScreen.shown(fixture.main(), WebPageFragment.class);
        assertEquals(1, new JSONObject(help.requireArguments().getString("postData")).getJSONObject("state").getInt("key_state"));
        GlobalState.fareType = 0;
    }
}
