package app.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import app.binding.ConstraintTabPagerBinding;
import app.menuconfig.ServiceConfig;
import app.state.GlobalState;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import testsupport.ScreenFixture;

/**
 * The message tabs: the tabs the server's switches allow, an alert tab that only warns, and a
 * requested bulletin (read and answered) opened from the bulletin tab.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageTabsFragmentTest {
    @Rule
    public final ScreenFixture fixture = new ScreenFixture();

    @Before
    public void start() throws Exception {
        fixture.main(new Fragment());
        // set after the main screen took its own from the login answer
        GlobalState.serviceConfig = new ServiceConfig(new JSONObject().put("bulletinbtn", "reject").put("nofunc_alert", "尚未開放"));
    }

    @After
    public void stop() {
        GlobalState.serviceConfig = null;
    }

    @Test
    public void theAllowedTabsShowAndAnAlertTabOnlyWarns() throws Exception {
        MessageTabsFragment screen = new MessageTabsFragment();
        fixture.main().showFragment(screen);
        shadowOf(Looper.getMainLooper()).idle();
        ConstraintTabPagerBinding views = ConstraintTabPagerBinding.bind(screen.requireView());
        TabLayout tabs = views.tabLayout;
        assertEquals(4, tabs.getTabCount());
        assertEquals("通知", tabs.getTabAt(0).getText().toString());
        assertEquals("公告", tabs.getTabAt(1).getText().toString());
        assertEquals("通告", tabs.getTabAt(2).getText().toString());
        assertEquals("福利", tabs.getTabAt(3).getText().toString());

        tabs.getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals(0, views.viewPager.getCurrentItem());
    }
}
