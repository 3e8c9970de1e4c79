package app.log;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import listener.PopupListener;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The notification log: queued log commands are saved on the writer thread and told to listeners. */
@RunWith(RobolectricTestRunner.class)
public class LogWriterTest {

    private static void waitFor(List<?> list, int size) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (list.size() < size && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    @Test
    public void savesAddedLogsAndReportsMaskChanges() throws Exception {
        List<NotificationMessage> added = new CopyOnWriteArrayList<>();
        List<String> masked = new CopyOnWriteArrayList<>();
        LogWriter writer = LogWriter.getInstance(RuntimeEnvironment.getApplication());
        writer.addListener(new PopupListener() {
            @Override
            public void onLogAdded(NotificationMessage message) {
                added.add(message);
            }

            @Override
            public void onMaskModeUpdated(String wid, int maskMode) {
                masked.add(wid + "/" + maskMode);
            }
        });

        writer.enqueue(new JSONObject().put("db", "log").put("action", "add").put("msg", "新訊息").put("isMark", 1)
                .put("timestamp", System.currentTimeMillis()).put("maskMode", 0).put("wid", "W1").put("page", "home")
                .put("param", new JSONObject()));
        waitFor(added, 1);
        assertEquals("新訊息", added.get(0).getMessage());

        writer.enqueue(new JSONObject().put("db", "log").put("action", "updateMaskMode").put("wid", "W1").put("maskMode", 2));
        waitFor(masked, 1);
        assertEquals("W1/2", masked.get(0));

        ArrayList logs = writer.loadLogs();
        assertEquals("新訊息", ((NotificationMessage) logs.get(logs.size() - 1)).getMessage());
    }
}
