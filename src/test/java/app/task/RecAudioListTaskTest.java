package app.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import app.event.EventMessage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import testsupport.LocalBackend;

/** The recorded-audio job: one upload command on the EventBus per entry the server lists. */
@RunWith(RobolectricTestRunner.class)
public class RecAudioListTaskTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();

    public final List<EventMessage> posted = new CopyOnWriteArrayList<>();

    @Subscribe
    public void onEvent(EventMessage message) {
        posted.add(message);
    }

    @Before
    public void start() throws Exception {
        EventBus.getDefault().register(this);
    }

    @After
    public void stop() {
        EventBus.getDefault().unregister(this);
    }

    private void runUntil(int events) throws Exception {
        new RecAudioListTask("M7", "U1").execute();
        long end = System.currentTimeMillis() + 5000;
        while (posted.size() < events && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void postsOneUploadCommandPerRecordedEntry() throws Exception {
        backend.reply("{\"data\":[{\"sdt\":\"s1\",\"edt\":\"e1\",\"work_id\":\"W1\"},{\"sdt\":\"s2\",\"edt\":\"e2\",\"work_id\":\"W2\"}]}");
        runUntil(2);

        assertTrue(backend.query().contains("mid=M7") && backend.query().contains("uuid=U1"));
        assertEquals(2, posted.size());
        JSONObject first = posted.get(0).payload;
        assertEquals("dph", first.getJSONObject("info").getString("svcid"));
        assertEquals("upRecAud", first.getJSONObject("data").getString("cmd"));
        assertEquals("W1", first.getJSONObject("data").getString("work_id"));
        assertEquals("e2", posted.get(1).payload.getJSONObject("data").getString("edt"));
    }

    @Test
    public void entryMissingAFieldStopsTheRest() throws Exception {
        backend.reply("{\"data\":[{\"sdt\":\"s1\",\"edt\":\"e1\",\"work_id\":\"W1\"},{\"sdt\":\"s2\"},{\"sdt\":\"s3\",\"edt\":\"e3\",\"work_id\":\"W3\"}]}");
        runUntil(1);
        Thread.sleep(200);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, posted.size());
    }
}
