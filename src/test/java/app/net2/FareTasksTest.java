package app.net2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.order.OrderInfo;
import app.state.GlobalState;
import app.trip.AdditionService;
import app.trip.Stop;
import app.trip.StopList;
import app.trip.TripState;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.LocalBackend;
import testsupport.MainLoop;

/** The trip's fare and stop tasks: each request as the app sends it, and each part of the reply kept for the current trip. */
@RunWith(RobolectricTestRunner.class)
public class FareTasksTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();

    @Before
    public void trip() {
        GlobalState.notifyManager = new TripState();
        GlobalState.notifyManager.setTripId("W1");
        GlobalState.driverMid = "M1";
        GlobalState.useFilteredLocation = false;
        GlobalState.rawLongitude = 121.5;
        GlobalState.rawLatitude = 25.0;
    }

    // EstimateFareTask: The fare estimate: the stop list goes out, stops, fixed fare, extra service and shape come back and are kept.
    static final String POINTS = "\"points\":[{\"addr\":\"A\",\"gpsx\":\"121.5\",\"gpsy\":\"25.0\",\"visible\":\"1\"},"
            + "{\"addr\":\"B\",\"gpsx\":\"121.6\",\"gpsy\":\"25.1\",\"visible\":\"1\"}]";
    static final String SHAPE = "\"route_api_response\":{\"response\":{\"route\":[{\"shape\":[\"25.03,121.56\",\"25.04,121.57\"]}]}}";

    static ArrayList stops() {
        Stop stop = new Stop();
        stop.address = "台北車站";
        stop.gpsX = "121.5";
        stop.gpsY = "25.0";
        ArrayList list = new ArrayList();
        list.add(stop);
        return list;
    }

    private Object[] estimate() throws Exception {
        AtomicReference<Object[]> out = new AtomicReference<>();
        new EstimateFareTask("W1", stops(), (s, o, a, shape) -> out.set(new Object[]{s, o, a, shape})).executeOnExecutor(Executors.newSingleThreadExecutor(), new String[0]);
        assertTrue(MainLoop.until(() -> out.get() != null));
        return out.get();
    }

    @Test
    public void postsTheStopsAndHandsOnAndKeepsAllFourParts() throws Exception {
        backend.reply("{" + POINTS + ",\"fixFare\":{\"fare\":300},\"dph_svc\":{\"svc_fee\":20}," + SHAPE + "}");
        Object[] r = estimate();

        JSONObject sent = new JSONObject(backend.body());
        assertEquals("W1", sent.getString("work_id"));
        assertEquals("M1", sent.getString("mid"));
        assertEquals("台北車站", sent.getJSONArray("points").getJSONObject(0).getString("addr"));
        assertEquals("/ccapp/cgi/get.do/midSetWidPointsFixfareByMeter", backend.path());
        StopList stops = (StopList) r[0];
        assertEquals(2, stops.getStops().size());
        assertEquals(300, GlobalState.notifyManager.getFare());
        assertSame(stops, GlobalState.notifyManager.getRoute());
        assertEquals(20, ((AdditionService) r[2]).getSvcFee());
        assertEquals(2, ((ArrayList) r[3]).size());
    }

    @Test
    public void aReplyWithoutFixFareStoresNothingAndGivesMinusTwo() throws Exception {
        backend.reply("{" + POINTS + "," + SHAPE + "}");
        assertEquals(-2, ((StopList) estimate()[0]).state);
        assertNull(GlobalState.notifyManager.getRoute());
    }

    @Test
    public void anUnreachableServerGivesMinusOne() throws Exception {
        backend.stop();
        assertEquals(-1, ((StopList) estimate()[0]).state);
    }

    // UpdateAddressTask: A changed address: the stops (and a fixed fare when given) go out; fixFare and route data may be absent.
    private Object[] update(JSONObject fixFare) throws Exception {
        AtomicReference<Object[]> out = new AtomicReference<>();
        UpdateAddressTask.UpdateResultCallback cb = (s, o, a, shape) -> out.set(new Object[]{s, o, a, shape});
        (fixFare == null ? new UpdateAddressTask("W1", stops(), cb)
                : new UpdateAddressTask("W1", stops(), fixFare, cb))
                .executeOnExecutor(Executors.newSingleThreadExecutor(), new String[0]);
        assertTrue(MainLoop.until(() -> out.get() != null));
        return out.get();
    }

    @Test
    public void sendsTheFixedFareAndReadsTheFourParts() throws Exception {
        backend.reply("{" + POINTS + ",\"fixFare\":{\"fare\":450}," + SHAPE + "}");
        Object[] r = update(new JSONObject().put("fare", 450));

        JSONObject sent = new JSONObject(backend.body());
        assertEquals(450, sent.getJSONObject("fixFare").getInt("fare"));
        assertEquals("/ccapp/cgi/get.do/updWidExtraPointsFixfare", backend.path());
        assertEquals(2, ((StopList) r[0]).getStops().size());
        assertEquals(450, GlobalState.notifyManager.getFare());
        assertEquals(2, ((ArrayList) r[3]).size());
    }

    @Test
    public void withoutFixFareOrRouteTheStopsStillCome() throws Exception {
        backend.reply("{" + POINTS + "}");
        Object[] r = update(null);

        assertFalse(new JSONObject(backend.body()).has("fixFare"));
        assertEquals(0, ((StopList) r[0]).state);
        assertTrue(((ArrayList) r[3]).isEmpty());
    }

    @Test
    public void anUnreachableServerGivesMinusTwo() throws Exception {
        backend.stop();
        assertEquals(-2, ((StopList) update(null)[0]).state);
    }

    // TripPointTask: A point command: work id, command, seq and position go out as the json query; the stops come back and are kept.
    private StopList point() throws Exception {
        AtomicReference<StopList> out = new AtomicReference<>();
        new TripPointTask("W1", "start", "1", out::set).start();
        assertTrue(MainLoop.until(() -> out.get() != null));
        return out.get();
    }

    @Test
    public void sendsTheCommandWithThePositionAndKeepsTheStops() throws Exception {
        backend.reply("{\"status\":\"OK\"," + POINTS + "}");
        StopList stops = point();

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
        backend.reply("{" + POINTS + "}");
        assertEquals(-2, point().state);
        assertNull(GlobalState.notifyManager.getRoute());

        backend.stop();
        assertEquals(-1, point().state);
    }

    // FixFareTask: One work id's trip data: fetched by GET, every part kept in the notify manager before the listener hears.
    private Object[] fixFare() throws Exception {
        AtomicReference<Object[]> out = new AtomicReference<>();
        new FixFareTask("W1", (p, f, s) -> out.set(new Object[]{p, f, s})).start();
        assertTrue(MainLoop.until(() -> out.get() != null));
        return out.get();
    }

    @Test
    public void fetchesTheWorkAndKeepsEveryPart() throws Exception {
        backend.reply("{" + POINTS + ",\"fixFare\":{\"fare\":280,\"fareid\":\"F7\"},"
                + "\"isApp\":\"1\",\"fixFare_udt\":\"0\",\"fixfare_request\":{\"k\":\"v\"}}");
        Object[] r = fixFare();

        assertEquals("W1", new JSONObject(backend.query().substring("json=".length())).getString("work_id"));
        assertEquals(2, ((StopList) r[0]).getStops().size());
        OrderInfo fare = (OrderInfo) r[1];
        assertTrue(fare.isApp);
        assertTrue(fare.hasUpdate);
        assertEquals(280, GlobalState.notifyManager.getFare());
        assertEquals("F7", GlobalState.lastNotice);
        assertEquals("v", GlobalState.notifyManager.getExtra().getString("k"));
    }

    @Test
    public void aReplyWithoutIsAppGivesMinusTwoAndAFailureMinusOne() throws Exception {
        backend.reply("{" + POINTS + ",\"fixFare\":{\"fare\":280},\"fixFare_udt\":\"\"}");
        assertEquals(-2, ((StopList) fixFare()[0]).state);
        assertNull(GlobalState.notifyManager.getRoute());

        backend.stop();
        assertEquals(-1, ((StopList) fixFare()[0]).state);
    }

    @Test
    public void aReplyWithoutFixFareGivesMinusTwo() throws Exception {
        backend.reply("{" + POINTS + ",\"isApp\":\"1\",\"fixFare_udt\":\"0\"}");
        assertEquals(-2, ((StopList) fixFare()[0]).state);
        assertNull(GlobalState.notifyManager.getRoute());
    }
}
