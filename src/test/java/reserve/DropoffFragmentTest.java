package reserve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.net2.PrefsHelper;
import app.state.GlobalState;

import com.zalsalix.onedrv.onedrive.R;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.MainLoop;
import testsupport.ScreenFixture;

/** The drop-off screen: opened for input, the editor with the route hint from the settings; as a list, the pick-up from the order's braces and confirm held until the drop-off is filled; a searched place fills the drop-off and confirm sends its fare and the new stops. */
@RunWith(RobolectricTestRunner.class)
public class DropoffFragmentTest {
    @Rule
    public final ScreenFixture fixture = new ScreenFixture();

    private View open(boolean inputView) throws Exception {
        DropoffFragment screen = DropoffFragment.newInstance(inputView);
        fixture.main(screen);
        return screen.requireView();
    }

    @After
    public void reset() {
        GlobalState.activeWorkId = "";
        GlobalState.notifyManager.clear();
    }

    @Test
    public void inputModeOpensTheEditorAndTheListHoldsConfirmUntilTheDropOffIsFilled() throws Exception {
        GlobalState.lastPayload = "新單 {台北車站} 請接";
        PrefsHelper.writeString(fixture.manager(), PrefsHelper.dphVarsPrefs, "fixRouteMsg", "走高速較快");
        View view = open(true);
        assertEquals("編輯導航地址與背娃", ((TextView) view.findViewById(R.id.dph_choose_addr_hint)).getText().toString());
        assertEquals("走高速較快", ((TextView) view.findViewById(R.id.route_suggest_msg)).getText().toString());
        assertEquals(View.INVISIBLE, view.findViewById(R.id.route_btn_no_thanks).getVisibility());

        view = open(false);
        ViewGroup stops = view.findViewById(R.id.stop_container);
        assertEquals(2, stops.getChildCount());
        assertEquals("台北車站", ((TextView) stops.getChildAt(0).findViewById(R.id.stop_title_view)).getText().toString());
        assertEquals("點擊新增下車地", ((TextView) stops.getChildAt(1).findViewById(R.id.stop_title_view)).getText().toString());
        assertEquals("新增", ((TextView) stops.getChildAt(1).findViewById(R.id.stop_drag_handle_word)).getText().toString());
        assertEquals("確認下車地", ((TextView) view.findViewById(R.id.dph_confirm_btn)).getText().toString());
        assertFalse(view.findViewById(R.id.dph_confirm_btn).isEnabled());
        assertEquals(View.GONE, view.findViewById(R.id.route_btn_no_thanks).getVisibility());
    }

    @Test
    public void aSearchedPlaceFillsTheDropOffAndConfirmSendsItsFixedFareWithTheNewStops() throws Exception {
        GlobalState.lastPayload = "新單 {台北車站} 請接";
        GlobalState.activeWorkId = "W1";
        GlobalState.notifyManager.setTripId("W1");
        GlobalState.notifyManager.setExtra("W1", new JSONObject().put("work_id", "W1"));
        fixture.backend().answer("/api/place/v4.0/search", new JSONObject().put("Results", new JSONArray().put(new JSONObject()
                .put("Display", new JSONObject().put("Major", "台大醫院").put("Minor", "台北市中正區中山南路7號"))
                .put("PlaceInfo", new JSONObject().put("PlaceId", "P1").put("Property", "poi").put("DetailNext", fixture.backend().url("/detail/P1"))))).toString());
        fixture.backend().answer("/detail/P1", "{\"AddressComponent\":{\"City\":\"台北市\"},\"Location\":{\"Lat\":25.0406,\"Lng\":121.5189},"
                + "\"Address\":\"台北市中正區中山南路7號\",\"Full\":\"台大醫院\"}");
        AtomicReference<String> priced = fixture.backend().answer("/api/v6.0/fixfare/getfixfare", "{\"fareid\":\"F1\",\"fare\":120,\"isFixFare\":true}");
        AtomicReference<String> updated = fixture.backend().answer("/ccapp/cgi/get.do/updWidExtraPointsFixfare",
                "{\"points\":[{\"addr\":\"台北車站\",\"gpsx\":\"121.5170\",\"gpsy\":\"25.0478\"},{\"addr\":\"台大醫院\",\"gpsx\":\"121.5189\",\"gpsy\":\"25.0406\"}]}");
        View view = open(true);

        ((TextView) view.findViewById(R.id.service_search)).setText("台大");
        ViewGroup suggestions = view.findViewById(R.id.suggestion_items);
        assertTrue(MainLoop.until(() -> suggestions.getChildCount() == 1));
        suggestions.getChildAt(0).performClick();
        assertTrue(MainLoop.until(() -> view.findViewById(R.id.stop_container) != null && "台大醫院".equals(((TextView)
                ((ViewGroup) view.findViewById(R.id.stop_container)).getChildAt(1).findViewById(R.id.stop_title_view)).getText().toString())));

        view.findViewById(R.id.dph_confirm_btn).performClick();
        assertTrue(MainLoop.until(() -> updated.get() != null));
        assertEquals("25.0406", new JSONObject(priced.get().substring(priced.get().indexOf(' ') + 1)).getJSONArray("waypoints").getJSONObject(1).get("lat").toString());
        JSONObject sent = new JSONObject(updated.get().substring(updated.get().indexOf(' ') + 1));
        assertEquals("120 台北市中正區中山南路7號", sent.getJSONObject("fixFare").getInt("fare") + " " + sent.getJSONArray("points").getJSONObject(1).getString("addr"));
    }
}
