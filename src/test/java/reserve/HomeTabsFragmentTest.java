package reserve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;

import app.state.GlobalState;
import app.state.ServiceInfo;

import com.roughike.bottombar.BottomBar;
import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.LocalBackend;
import testsupport.MainScreen;

/**
 * The bottom bar's post tab: the trip home for a GET route, kept when shown again from a stale route index; the
 * friends page, filling the tab, for a POST route.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTabsFragmentTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();
    @Rule
    public final MainScreen screens = new MainScreen();

    @After
    public void reset() {
        GlobalState.resetState();
    }

    private static ServiceInfo route(String svcId) throws Exception {
        return new ServiceInfo(new JSONObject().put("svcId", svcId).put("svcName", svcId).put("listKey", new JSONArray())
                .put("workrest", new JSONArray()));
    }

    private static Fragment content(HomeTabsFragment tabs) {
        MainScreen.shown((MainActivity) tabs.requireActivity(), HomeTabsFragment.class);
        return tabs.getChildFragmentManager().findFragmentById(R.id.tabContent);
    }

    @Test
    public void aGetRouteShowsTheTripHomeAStaleRouteIndexFallsBackToTheFirstRouteAndAPostRouteTheFriends() throws Exception {
        GlobalState.routeList.clear();
        GlobalState.routeList.add(route("taxi"));
        GlobalState.sessionIndex = 0;
        MainActivity main = screens.open();
        ((BottomBar) main.findViewById(R.id.bottomBar)).selectTabWithId(R.id.tab_post);
        HomeTabsFragment tabs = MainScreen.shown(main, HomeTabsFragment.class);
        Fragment trips = content(tabs);
        assertTrue(String.valueOf(trips), trips instanceof TripHomeFragment);

        GlobalState.sessionIndex = 5;
        tabs.showCurrentTab();
        assertSame(trips, content(tabs));
        assertEquals(0, GlobalState.sessionIndex);

        // a POST route: the friends page, filling the tab
        GlobalState.routeList.add(route("POST"));
        GlobalState.sessionIndex = 1;
        tabs.showCurrentTab();
        Fragment friends = content(tabs);
        assertTrue(String.valueOf(friends), friends instanceof FriendsFragment);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tabs.requireView().getHeight() > 0);
        assertEquals(tabs.requireView().getHeight(), friends.requireView().getHeight());
    }
}
