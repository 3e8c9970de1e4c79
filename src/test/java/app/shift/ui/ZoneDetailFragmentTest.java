package app.shift.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.MainLoop.until;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.net2.PrefsHelper;
import app.net2.RouteStop;
import app.state.GlobalState;

import com.google.android.gms.maps.model.LatLng;
import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import testsupport.ScreenFixture;

/**
 * The zone detail that the zone map's nearby list opens: a starred zone's card, notice and car queue; the empty
 * favourite slot offers the zones of the zone list, and starring one keeps it where the zone map reads it. (A
 * tall screen, so that the zone map's nearby list has room for its rows.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class ZoneDetailFragmentTest {
    @Rule
    public final ScreenFixture fixture = new ScreenFixture();

    private static String stat(String id, String name, String count) {
        return "{\"zoneid\":\"" + id + "\",\"zonename\":\"" + name + "\",\"staticdesc\":[[\"排班\",\"" + count + "\"]]}";
    }

    @Before
    public void zones() {
        GlobalState.stationList.add(new RouteStop("Z1", "市中心", "A", new ArrayList<>(), new LatLng(25.04, 121.52)));
        GlobalState.stationList.add(new RouteStop("Z2", "東區", "A", new ArrayList<>(), new LatLng(25.04, 121.56)));
        fixture.backend().answer("/zoneInformation/cgi/get.do/getZoneStatistic", stat("Z1", "市中心", "3輛"));
        fixture.backend().answer("/zoneInformation/cgi/get.do/getZoneMsg", "{\"zonemsg\":\"請依序排班\"}");
        fixture.backend().answer("/zoneInformation/cgi/get.do/getZoneQueList",
                "{\"zoneid\":\"Z1\",\"qlist\":[{\"indt\":\"07:58\",\"carno5\":\"2001\",\"card\":\"否\",\"seq\":\"1\"}]}");
    }

    @After
    public void clear() {
        GlobalState.stationList.clear();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The select icon of the shown card whose title is the zone name. */
    private static View iconOf(View screen, String zoneName) {
        return ((ViewGroup) find(screen, zoneName).getParent()).findViewById(R.id.icon_image);
    }

    private static Fragment top(MainActivity main) {
        Fragment shown = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f.isVisible()) shown = f;
        }
        return shown;
    }

    @Test
    public void aStarredZoneOfTheNearbyListOpensItsCardNoticeAndQueue() throws Exception {
        fixture.backend().answer("/zoneInformation/cgi/get.do/getNearbyZoneStatistic",
                "{\"star\":[" + stat("Z1", "市中心", "3輛") + "],\"nearby\":[]}");
        ZoneMapFragment map = new ZoneMapFragment();
        MainActivity main = fixture.main(map);
        map.requireView().findViewById(R.id.nearbyTab).performClick();
        View nearby = map.requireView().findViewById(R.id.tabContainer);
        assertTrue(until(() -> find(nearby, "最愛") != null && find(nearby, "市中心") != null));

        iconOf(nearby, "市中心").performClick();
        assertTrue(until(() -> top(main) instanceof ZoneDetailFragment
                && find(top(main).requireView(), "2001") != null && find(top(main).requireView(), "請依序排班") != null
                && find(top(main).requireView(), "排班 3輛") != null));
        View detail = top(main).requireView();
        assertEquals("市中心", ((TextView) detail.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals("移除最愛", ((TextView) detail.findViewById(R.id.toolbar_share)).getText().toString());
    }

    @Test
    public void theEmptySlotOffersTheZonesAndStarringOneKeepsItForTheZoneMap() throws Exception {
        fixture.backend().answer("/zoneInformation/cgi/get.do/getNearbyZoneStatistic",
                "{\"nearby\":[" + stat("Z1", "市中心", "3輛") + "," + stat("Z2", "東區", "1輛") + "]}");
        ZoneMapFragment map = new ZoneMapFragment();
        MainActivity main = fixture.main(map);
        map.onZoneSelected("_01");
        assertTrue(until(() -> top(main) instanceof ZoneDetailFragment && find(top(main).requireView(), "東區") != null));
        View detail = top(main).requireView();
        assertEquals("設定最愛", ((TextView) detail.findViewById(R.id.toolbar_title)).getText().toString());

        iconOf(detail, "市中心").performClick();
        assertTrue(until(() -> find(detail, "2001") != null));
        ((TextView) detail.findViewById(R.id.toolbar_share)).performClick();

        assertEquals("[\"Z1\"]", PrefsHelper.readString(main, PrefsHelper.dphVarsPrefs, "favoriteZone", ""));
        assertEquals("移除最愛", ((TextView) detail.findViewById(R.id.toolbar_share)).getText().toString());
    }
}
