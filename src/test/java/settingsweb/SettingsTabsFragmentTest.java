package settingsweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.binding.ConstraintTabPagerBinding;
import app.binding.SettingViewBinding;
import app.net2.UrlPage;
import app.state.GlobalState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The settings tabs: settings, account, then one web tab per server page; a tab can be chosen by name. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTabsFragmentTest {
    @Test
    public void showsTheFixedTabsAndOnePerPageAndSelectsByName() {
        GlobalState.accountName = GlobalState.fleetId = GlobalState.driverMvpn = GlobalState.carNo = "";
        GlobalState.nickname = GlobalState.gprsNo = GlobalState.virtualOpenTarget = GlobalState.driverRole = "";
        GlobalState.driverMid = GlobalState.shiftId = GlobalState.virtualAppId = ""; // as the login leaves them
        GlobalState.settingWebList.clear();
        GlobalState.settingWebList.add(new UrlPage("說明", "http://127.0.0.1:1/help", "mid=%%mid%%"));
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        SettingsTabsFragment tabs = new SettingsTabsFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tabs).commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        ConstraintTabPagerBinding view = ConstraintTabPagerBinding.bind(tabs.getView());
        assertEquals(3, view.tabLayout.getTabCount());
        assertEquals("設定", view.tabLayout.getTabAt(0).getText().toString());
        assertEquals("說明", view.tabLayout.getTabAt(2).getText().toString());
        Fragment first = tabs.getChildFragmentManager().findFragmentByTag("f0");
        assertTrue(first instanceof SettingViewFragment);
        assertEquals(1, SettingViewBinding.bind(first.getView()).container.getChildCount());

        tabs.selectTab("說明");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, view.viewPager.getCurrentItem());
        assertTrue(tabs.getChildFragmentManager().findFragmentByTag("f2") instanceof WebViewFragment);

        tabs.selectTab("none");
        assertEquals(2, view.viewPager.getCurrentItem());
    }
}
