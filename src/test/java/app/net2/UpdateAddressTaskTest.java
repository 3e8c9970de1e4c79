package app.net2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.state.GlobalState;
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

/** A changed address: the stops (and a fixed fare when given) go out; fixFare and route data may be absent. */
@RunWith(RobolectricTestRunner.class)
public class UpdateAddressTaskTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();

    @Before
    public void trip() {
        GlobalState.notifyManager = new TripState();
        GlobalState.notifyManager.setTripId("W1");
    }

    private Object[] run(JSONObject fixFare) throws Exception {
        AtomicReference<Object[]> out = new AtomicReference<>();
        UpdateAddressTask.UpdateResultCallback cb = (s, o, a, shape) -> out.set(new Object[]{s, o, a, shape});
        (fixFare == null ? new UpdateAddressTask("W1", EstimateFareTaskTest.stops(), cb)
                : new UpdateAddressTask("W1", EstimateFareTaskTest.stops(), fixFare, cb))
                .executeOnExecutor(java.util.concurrent.Executors.newSingleThreadExecutor(), new String[0]);
        assertTrue(MainLoop.until(() -> out.get() != null));
        return out.get();
    }

    @Test
    public void sendsTheFixedFareAndReadsTheFourParts() throws Exception {
        backend.reply("{" + EstimateFareTaskTest.POINTS + ",\"fixFare\":{\"fare\":450}," + EstimateFareTaskTest.SHAPE + "}");
        Object[] r = run(new JSONObject().put("fare", 450));

        JSONObject sent = new JSONObject(backend.body());
        assertEquals(450, sent.getJSONObject("fixFare").getInt("fare"));
        assertEquals("/ccapp/cgi/get.do/updWidExtraPointsFixfare", backend.path());
        assertEquals(2, ((StopList) r[0]).getStops().size());
        assertEquals(450, GlobalState.notifyManager.getFare());
        assertEquals(2, ((ArrayList) r[3]).size());
    }

    @Test
    public void withoutFixFareOrRouteTheStopsStillCome() throws Exception {
        backend.reply("{" + EstimateFareTaskTest.POINTS + "}");
        Object[] r = run(null);

        assertFalse(new JSONObject(backend.body()).has("fixFare"));
        assertEquals(0, ((StopList) r[0]).state);
        assertTrue(((ArrayList) r[3]).isEmpty());
    }

    @Test
    public void anUnreachableServerGivesMinusTwo() throws Exception {
        backend.stop();
        assertEquals(-2, ((StopList) run(null)[0]).state);
    }
}
