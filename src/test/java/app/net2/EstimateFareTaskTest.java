package app.net2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.state.GlobalState;
import app.trip.Stop;
import app.trip.StopList;
import app.trip.TripState;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.LocalBackend;
import testsupport.MainLoop;

/** The fare estimate: the stop list goes out, stops, fixed fare, extra service and shape come back and are kept. */
@RunWith(RobolectricTestRunner.class)
public class EstimateFareTaskTest {
    static final String POINTS = "\"points\":[{\"addr\":\"A\",\"gpsx\":\"121.5\",\"gpsy\":\"25.0\",\"visible\":\"1\"},"
            + "{\"addr\":\"B\",\"gpsx\":\"121.6\",\"gpsy\":\"25.1\",\"visible\":\"1\"}]";
    static final String SHAPE = "\"route_api_response\":{\"response\":{\"route\":[{\"shape\":[\"25.03,121.56\",\"25.04,121.57\"]}]}}";

    @Rule
    public final LocalBackend backend = new LocalBackend();

    @Before
    public void trip() {
        GlobalState.notifyManager = new TripState();
        GlobalState.notifyManager.setTripId("W1");
        GlobalState.routeId = "M1";
    }

    static ArrayList stops() {
        Stop stop = new Stop();
        stop.address = "台北車站";
        stop.gpsX = "121.5";
        stop.gpsY = "25.0";
        ArrayList list = new ArrayList();
        list.add(stop);
        return list;
    }

    private Object[] run() throws Exception {
        AtomicReference<Object[]> out = new AtomicReference<>();
        new EstimateFareTask("W1", stops(), (s, o, a, shape) -> out.set(new Object[]{s, o, a, shape})).executeOnExecutor(java.util.concurrent.Executors.newSingleThreadExecutor(), new String[0]);
        assertTrue(MainLoop.until(() -> out.get() != null));
        return out.get();
    }

    @Test
    public void postsTheStopsAndHandsOnAndKeepsAllFourParts() throws Exception {
        backend.reply("{" + POINTS + ",\"fixFare\":{\"fare\":300},\"dph_svc\":{\"svc_fee\":20}," + SHAPE + "}");
        Object[] r = run();

        JSONObject sent = new JSONObject(backend.body());
        assertEquals("W1", sent.getString("work_id"));
        assertEquals("M1", sent.getString("mid"));
        assertEquals("台北車站", sent.getJSONArray("points").getJSONObject(0).getString("addr"));
        assertEquals("/ccapp/cgi/get.do/midSetWidPointsFixfareByMeter", backend.path());
        StopList stops = (StopList) r[0];
        assertEquals(2, stops.getStops().size());
        assertEquals(300, GlobalState.notifyManager.getFare());
        assertSame(stops, GlobalState.notifyManager.getRoute());
        assertEquals(20, ((app.trip.AdditionService) r[2]).getSvcFee());
        assertEquals(2, ((ArrayList) r[3]).size());
    }

    @Test
    public void aReplyWithoutFixFareStoresNothingAndGivesMinusTwo() throws Exception {
        backend.reply("{" + POINTS + "," + SHAPE + "}");
        assertEquals(-2, ((StopList) run()[0]).state);
        assertNull(GlobalState.notifyManager.getRoute());
    }

    @Test
    public void anUnreachableServerGivesMinusOne() throws Exception {
        backend.stop();
        assertEquals(-1, ((StopList) run()[0]).state);
    }
}
