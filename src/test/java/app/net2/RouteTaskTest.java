package app.net2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import testsupport.LocalBackend;

/** The route job: RouteTask posts mid and fareid to the backend and parses shape and maneuver segments. */
@RunWith(RobolectricTestRunner.class)
public class RouteTaskTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();

    private RouteTask.RouteResult run(String memberId, String fareId) throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        new RouteTask(memberId, fareId, new ResultTask.ResultListener() {
            @Override
            public void onSuccess(Object obj) {
                result.set(obj);
            }

            @Override
            public void onFail(String errorMessage) {
            }
        }).execute();
        long end = System.currentTimeMillis() + 10000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull("listener was not called", result.get());
        return (RouteTask.RouteResult) result.get();
    }

    @Test
    public void postsIdsAndParsesShapeAndSegments() throws Exception {
        backend.reply("{\"status\":\"OK\",\"shape\":[[\"25.03,121.56\",\"25.04,121.57\"]],"
                + "\"maneuver\":[[{\"position\":{\"latitude\":25.03,\"longitude\":121.56}},"
                + "{\"ic_flag\":\"out\",\"position\":{\"latitude\":25.035,\"longitude\":121.565}},"
                + "{\"position\":{\"latitude\":25.04,\"longitude\":121.57}}]]}");
        RouteTask.RouteResult route = run("M1", "F9");

        JSONObject sent = new JSONObject(backend.body());
        assertEquals("M1", sent.getString("mid"));
        assertEquals("F9", sent.getString("fareid"));
        ArrayList shape = route.getShapePoints();
        assertEquals(2, shape.size());
        assertEquals(121.57, ((LatLng) shape.get(1)).longitude, 1e-9);
        // The interchange exit inside the segment is dropped; the last point counts as inside.
        ArrayList segment = (ArrayList) route.getSegments().get(0);
        assertEquals(2, segment.size());
        assertFalse(((RoutePoint) segment.get(0)).inside);
        assertTrue(((RoutePoint) segment.get(1)).inside);
    }

    @Test
    public void statusOtherThanOkGivesAnEmptyRoute() throws Exception {
        backend.reply("{\"status\":\"ERR\"}");
        RouteTask.RouteResult route = run("M1", "F9");
        assertTrue(route.getShapePoints().isEmpty());
        assertTrue(route.getSegments().isEmpty());
    }

    @Test
    public void anUnreachableServerReportsAFailure() throws Exception {
        backend.stop();
        AtomicReference<String> failed = new AtomicReference<>();
        new RouteTask("M1", "F9", new ResultTask.ResultListener() {
            @Override
            public void onSuccess(Object obj) {
            }

            @Override
            public void onFail(String errorMessage) {
                failed.set(String.valueOf(errorMessage));
            }
        }).execute();
        assertTrue(testsupport.MainLoop.until(() -> failed.get() != null));
    }
}
