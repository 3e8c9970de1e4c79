package app.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The upload-status job: the recorder's report goes to the server as query parameters, renamed. */
@RunWith(RobolectricTestRunner.class)
public class RecAudioStatusTaskTest {
    private HttpServer server;
    private volatile String query;

    @Before
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            query = exchange.getRequestURI().getRawQuery();
            byte[] out = "{\"status\":\"OK\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        System.setProperty("app.backend", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stop() {
        System.clearProperty("app.backend");
        server.stop(0);
    }

    private void runAndWait(JSONObject request, boolean expectCall) throws Exception {
        RecAudioStatusTask task = new RecAudioStatusTask(request);
        task.execute();
        long end = System.currentTimeMillis() + (expectCall ? 5000 : 500);
        while (query == null && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static JSONObject request() throws Exception {
        return new JSONObject().put("mid", "M1").put("uuid", "U1").put("workid", "W5").put("status", "2")
                .put("host", "h").put("pwd_path", "/p").put("cmd2", "up").put("phone", "0912").put("msg", "ok");
    }

    @Test
    public void reportsStatusWithWorkIdAndCommandRenamed() throws Exception {
        runAndWait(request(), true);
        Uri sent = Uri.parse("http://x/?" + query);
        assertEquals("W5", sent.getQueryParameter("work_id"));
        assertEquals("up", sent.getQueryParameter("cmd"));
        assertEquals("2", sent.getQueryParameter("status"));
        assertTrue(sent.getQueryParameterNames().contains("pwd_path"));
    }

    @Test
    public void incompleteRequestSendsNothing() throws Exception {
        JSONObject partial = request();
        partial.remove("msg");
        runAndWait(partial, false);
        assertNull(query);
    }
}
