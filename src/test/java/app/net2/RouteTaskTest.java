package app.net2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.sun.net.httpserver.HttpServer;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The route job: RouteTask posts mid and fareid to the backend and parses shape and maneuver segments. */
@RunWith(RobolectricTestRunner.class)
public class RouteTaskTest {
    private HttpServer server;
    private final AtomicReference<String> requestBody = new AtomicReference<>();
    private volatile String answer;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requestBody.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] out = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        System.setProperty("app.backend", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        System.clearProperty("app.backend");
        server.stop(0);
    }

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
        answer = "{\"status\":\"OK\",\"shape\":[[\"25.03,121.56\",\"25.04,121.57\"]],"
                + "\"maneuver\":[[{\"position\":{\"latitude\":25.03,\"longitude\":121.56}},"
                + "{\"ic_flag\":\"out\",\"position\":{\"latitude\":25.035,\"longitude\":121.565}},"
                + "{\"position\":{\"latitude\":25.04,\"longitude\":121.57}}]]}";
        RouteTask.RouteResult route = run("M1", "F9");

        JSONObject sent = new JSONObject(requestBody.get());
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
        answer = "{\"status\":\"ERR\"}";
        RouteTask.RouteResult route = run("M1", "F9");
        assertTrue(route.getShapePoints().isEmpty());
        assertTrue(route.getSegments().isEmpty());
    }
}
