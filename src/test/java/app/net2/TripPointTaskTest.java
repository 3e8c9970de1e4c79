package app.net2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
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

/** A point command: work id, command, seq and position go out as the json query; the stops come back and are kept. */
@RunWith(RobolectricTestRunner.class)
public class TripPointTaskTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();

    @Before
    public void trip() {
        GlobalState.notifyManager = new TripState();
        GlobalState.notifyManager.setTripId("W1");
        GlobalState.useFilteredLocation = false;
        GlobalState.rawLongitude = 121.5;
        GlobalState.rawLatitude = 25.0;
    }

    private StopList run() throws Exception {
        AtomicReference<StopList> out = new AtomicReference<>();
        new TripPointTask("W1", "start", "1", out::set).start();
        assertTrue(MainLoop.until(() -> out.get() != null));
        return out.get();
    }

    @Test
    public void sendsTheCommandWithThePositionAndKeepsTheStops() throws Exception {
        backend.reply("{\"status\":\"OK\"," + EstimateFareTaskTest.POINTS + "}");
        StopList stops = run();

        JSONObject sent = new JSONObject(backend.query().substring("json=".length()));
        assertEquals("W1", sent.getString("work_id"));
        assertEquals("start", sent.getString("cmd"));
        assertEquals("1", sent.getString("seq"));
        assertEquals(121.5, sent.getDouble("gpsX"), 1e-9);
        assertEquals(25.0, sent.getDouble("gpsY"), 1e-9);
        assertEquals(2, stops.getStops().size());
        assertSame(stops, GlobalState.notifyManager.getRoute());
    }

    @Test
    public void aReplyWithoutStatusGivesMinusTwoAndAFailureMinusOne() throws Exception {
        backend.reply("{" + EstimateFareTaskTest.POINTS + "}");
        assertEquals(-2, run().state);
        assertNull(GlobalState.notifyManager.getRoute());

        backend.stop();
        assertEquals(-1, run().state);
    }
}
