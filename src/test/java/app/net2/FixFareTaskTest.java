package app.net2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.state.GlobalState;
import app.trip.StopList;
import app.trip.TripState;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.LocalBackend;
import testsupport.MainLoop;

/** One work id's trip data: fetched by GET, every part kept in the notify manager before the listener hears. */
@RunWith(RobolectricTestRunner.class)
public class FixFareTaskTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();

    @Before
    public void trip() {
        GlobalState.notifyManager = new TripState();
        GlobalState.notifyManager.setTripId("W1");
    }

    private Object[] run() throws Exception {
        AtomicReference<Object[]> out = new AtomicReference<>();
        new FixFareTask("W1", (p, f, s) -> out.set(new Object[]{p, f, s})).start();
        assertTrue(MainLoop.until(() -> out.get() != null));
        return out.get();
    }

    @Test
    public void fetchesTheWorkAndKeepsEveryPart() throws Exception {
        backend.reply("{" + EstimateFareTaskTest.POINTS + ",\"fixFare\":{\"fare\":280,\"fareid\":\"F7\"},"
                + "\"isApp\":\"1\",\"fixFare_udt\":\"0\",\"fixfare_request\":{\"k\":\"v\"}}");
        Object[] r = run();

        assertEquals("W1", new JSONObject(backend.query().substring("json=".length())).getString("work_id"));
        assertEquals(2, ((StopList) r[0]).getStops().size());
        app.order.OrderInfo fare = (app.order.OrderInfo) r[1];
        assertTrue(fare.isApp);
        assertTrue(fare.hasUpdate);
        assertEquals(280, GlobalState.notifyManager.getFare());
        assertEquals("F7", GlobalState.lastNotice);
        assertEquals("v", GlobalState.notifyManager.getExtra().getString("k"));
    }

    @Test
    public void aReplyWithoutIsAppGivesMinusTwoAndAFailureMinusOne() throws Exception {
        backend.reply("{" + EstimateFareTaskTest.POINTS + ",\"fixFare\":{\"fare\":280},\"fixFare_udt\":\"\"}");
        assertEquals(-2, ((StopList) run()[0]).state);
        assertNull(GlobalState.notifyManager.getRoute());

        backend.stop();
        assertEquals(-1, ((StopList) run()[0]).state);
    }
}
