package app.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import testsupport.LocalBackend;

/** The upload-status job: the recorder's report goes to the server as query parameters, renamed. */
@RunWith(RobolectricTestRunner.class)
public class RecAudioStatusTaskTest {
    @Rule
    public final LocalBackend backend = new LocalBackend().reply("{\"status\":\"OK\"}");

    private void runAndWait(JSONObject request, boolean expectCall) throws Exception {
        RecAudioStatusTask task = new RecAudioStatusTask(request);
        task.execute();
        long end = System.currentTimeMillis() + (expectCall ? 5000 : 500);
        while (backend.rawQuery() == null && System.currentTimeMillis() < end) {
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
        Uri sent = Uri.parse("http://x/?" + backend.rawQuery());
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
        assertNull(backend.rawQuery());
    }
}
