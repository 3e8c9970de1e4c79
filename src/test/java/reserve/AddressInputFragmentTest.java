package reserve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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

/** The drop-off address list: the pick-up from the last order's braces, an empty drop-off row that opens the editor and back returns, confirm held back until filled. */
@RunWith(RobolectricTestRunner.class)
public class AddressInputFragmentTest {
    @Rule
    public final ScreenFixture fixture = new ScreenFixture();

    private static String row(ViewGroup stops, int i) {
        return ((TextView) stops.getChildAt(i).findViewById(R.id.address_input_item_text)).getText().toString();
    }

    @After
    public void reset() {
        GlobalState.activeWorkId = "";
    }

    @Test
    public void aSuggestedPlaceFillsTheDropOffAndConfirmSendsTheTripsNewStops() throws Exception {
        GlobalState.lastPayload = "新單 {台北車站} 請接";
        GlobalState.activeWorkId = "W1";
        fixture.backend().answer("/api/place/v4.0/search", new JSONObject().put("Results", new JSONArray().put(new JSONObject()
                .put("Display", new JSONObject().put("Major", "台北101").put("Minor", "信義路五段7號"))
                .put("PlaceInfo", new JSONObject().put("PlaceId", "P1").put("Property", "poi").put("DetailNext", fixture.backend().url("/detail/P1"))))).toString());
        fixture.backend().answer("/detail/P1", "{\"AddressComponent\":{\"City\":\"台北市\"},\"Location\":{\"Lat\":25.0339,\"Lng\":121.5645},"
                + "\"Address\":\"台北市信義路五段7號\",\"Full\":\"台北101\"}");
        AtomicReference<String> updated = fixture.backend().answer("/ccapp/cgi/get.do/updWidExtraPointsFixfare",
                "{\"points\":[{\"addr\":\"台北車站\",\"gpsx\":\"121.517\",\"gpsy\":\"25.0478\",\"visible\":\"1\"}]}");
        AddressInputFragment screen = AddressInputFragment.newInstance(true);
        fixture.main(screen);
        View view = screen.requireView();

        ((TextView) view.findViewById(R.id.addressEdit)).setText("101");
        ViewGroup suggestions = view.findViewById(R.id.suggestionList);
        assertTrue(MainLoop.until(() -> suggestions.getChildCount() == 1));
        suggestions.getChildAt(0).performClick();
        assertTrue(MainLoop.until(() -> view.findViewById(R.id.stopsContainer) != null
                && "台北101".equals(row(view.findViewById(R.id.stopsContainer), 1))));

        view.findViewById(R.id.confirmView).performClick();
        assertTrue(MainLoop.until(() -> updated.get() != null));
        JSONArray points = new JSONObject(updated.get().substring(updated.get().indexOf(' ') + 1)).getJSONArray("points");
        assertEquals("台北車站 台北市信義路五段7號 25.0339", points.getJSONObject(0).getString("addr") + " "
                + points.getJSONObject(1).getString("addr") + " " + points.getJSONObject(1).getString("gpsy"));
    }

    @Test
    public void thePickUpComesFromTheOrderAndTheEmptyDropOffOpensTheEditor() throws Exception {
        GlobalState.lastPayload = "新單 {台北車站} 請接";
        AddressInputFragment screen = new AddressInputFragment();
        Bundle args = new Bundle();
        args.putBoolean("inputView", false);
        screen.setArguments(args);
        fixture.main(screen);
        View view = screen.requireView();
        ViewGroup stops = view.findViewById(R.id.stopsContainer);

        assertEquals(2, stops.getChildCount());
        assertEquals("台北車站", row(stops, 0));
        assertEquals("點擊新增下車地", row(stops, 1));
        assertEquals("新增", ((TextView) stops.getChildAt(1).findViewById(R.id.btn_delete_stop_word)).getText().toString());
        assertFalse(view.findViewById(R.id.confirmView).isEnabled());

        stops.getChildAt(1).findViewById(R.id.address_input_item_text).performClick();
        assertEquals("編輯導航地址與背娃", ((TextView) view.findViewById(R.id.editTitle)).getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.btn_back).getVisibility());
        assertEquals("返回", ((TextView) view.findViewById(R.id.btn_back)).getText().toString());

        view.findViewById(R.id.btn_back).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(view.findViewById(R.id.editTitle));
        assertEquals(stops, view.findViewById(R.id.stopsContainer));
    }
}
