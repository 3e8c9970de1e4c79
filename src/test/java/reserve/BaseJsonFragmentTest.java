package reserve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import app.net2.PrefsHelper;
import app.state.GlobalState;

import com.zalsalix.onedrv.onedrive.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import testsupport.LocalBackend;
import testsupport.MainLoop;
import testsupport.MainScreen;

/**
 * BaseJsonFragment, through the home map (DphMapFragment) and ConfirmDismissFragment: on resume each hands its
 * report to MainActivity's help button, which sends the map's page id to the help URL, and none for a screen without one.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseJsonFragmentTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();
    @Rule
    public final MainScreen screens = new MainScreen();

    @After
    public void reset() {
        GlobalState.resetState();
    }

    @Test
    public void theHomeMapsReportGoesWithTheHelpRequestAndAScreenWithoutOneClearsIt() throws Exception {
        PrefsHelper.writeString(org.robolectric.RuntimeEnvironment.getApplication(), PrefsHelper.dphVarsPrefs, "helpWebUrl", backend.url("/help"));
        MainActivity main = screens.open();
        View help = ReflectionHelpers.getField(main, "helpButton");
        assertTrue(help.performClick());
        assertTrue(MainLoop.until(() -> "/help".equals(backend.path())));
        assertEquals("dphMap", new JSONObject(backend.body()).getJSONObject("data").getString("pageId"));

        MainScreen.show(main, new ConfirmDismissFragment());
        assertFalse(help.hasOnClickListeners());
    }
}
