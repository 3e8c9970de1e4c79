package reserve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import app.binding.SearchPanelBinding;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.MainLoop;
import testsupport.MainScreen;
import testsupport.ScreenFixture;

/** The add-pick-up search, opened as the order-complete dialog opens it: a typed place found, its position sent with the bill, back home after; a failing bill is tried four times. */
@RunWith(RobolectricTestRunner.class)
public class AddPickupFragmentTest {
    @Rule
    public final ScreenFixture fixture = new ScreenFixture();

    /** Opens the screen, types a place, picks the found one; the send button is then live. */
    private SearchPanelBinding pickPlace() throws Exception {
        fixture.backend().answer("/api/place/v4.0/search", "{\"Results\":[{\"Display\":{\"Major\":\"台北車站\",\"Minor\":\"北平西路3號\"},"
                + "\"PlaceInfo\":{\"PlaceId\":\"P1\",\"Property\":\"poi\",\"DetailNext\":\"https://maps.example/detail?id=P1\"}}]}");
        fixture.backend().answer("/detail", "{\"AddressComponent\":{},\"Location\":{\"Lat\":25.0478,\"Lng\":121.517},\"Address\":\"台北市中正區北平西路3號\"}");
        AddPickupFragment screen = new AddPickupFragment();
        fixture.main(screen);
        SearchPanelBinding views = SearchPanelBinding.bind(screen.requireView());
        assertEquals("補上車地", views.footer.titleText.getText().toString());

        views.searchInput.setText("台北車");
        RecyclerView list = views.list;
        assertTrue(MainLoop.until(() -> list.getChildCount() == 1));
        list.getChildAt(0).performClick();
        assertTrue(MainLoop.until(() -> views.actionButton.isEnabled()));
        assertEquals("台北車站", views.searchInput.getText().toString());
        return views;
    }

    @Test
    public void aFoundPlaceIsSentWithTheBillAndTheAppGoesHome() throws Exception {
        SearchPanelBinding views = pickPlace();
        AtomicReference<String> billed = fixture.backend().answer("/ebill/ppe_exec_sp.php", "{\"Svc\":\"1\",\"Api_ret\":\"1\"}");
        views.actionButton.performClick();

        assertTrue(MainLoop.until(() -> billed.get() != null && MainScreen.shown(fixture.main(), AddPickupFragment.class) == null));
        JSONObject sent = new JSONObject(billed.get().substring(billed.get().indexOf(' ') + 1));
        assertEquals(25.0478, sent.getDouble("hailGPS_y"), 0);
        assertEquals(121.517, sent.getDouble("hailGPS_x"), 0);
        assertEquals("台北市中正區北平西路3號", sent.getString("hailAddr"));
    }

    @Test
    public void aFailingBillIsTriedFourTimesThenTheAppGoesHome() throws Exception {
        SearchPanelBinding views = pickPlace();
        AtomicInteger tries = new AtomicInteger();
        fixture.backend().on("/ebill/ppe_exec_sp.php", exchange -> {
            tries.incrementAndGet();
            byte[] out = "{\"Svc\":\"0\",\"Status\":\"7\",\"Msg\":\"fail\"}".getBytes(java.nio.charset.StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        views.actionButton.performClick();

        assertTrue(MainLoop.until(() -> MainScreen.shown(fixture.main(), AddPickupFragment.class) == null));
        assertEquals(4, tries.get());
    }
}
