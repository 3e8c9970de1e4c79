package zone.lookup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.net2.PrefsHelper;
import app.state.GlobalState;

import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.LocalBackend;
import testsupport.MainLoop;

/**
 * The zone help login (LoginTask: VIP flag, expiry and message kept in dphVarsPrefs) and the reading
 * of the suggested zones (ZoneHelpTask.parseResponse rebuilding GlobalState.logQueue).
 */
@RunWith(RobolectricTestRunner.class)
public class ZoneLookupTasksTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();
    private final Context context = RuntimeEnvironment.getApplication();

    private void login() {
        boolean[] done = new boolean[1];
        new LoginTask(context, () -> done[0] = true).execute();
        assertTrue(MainLoop.until(() -> done[0]));
    }

    private String dph(String key) {
        return PrefsHelper.readString(context, PrefsHelper.dphVarsPrefs, key, null);
    }

    @Test
    public void loginKeepsTheVipFlagExpiryAndMessage() throws Exception {
        GlobalState.driverMid = "M3";
        backend.reply("{\"status\":\"OK\",\"vip_flag\":\"1\",\"expire_dt\":\"2027-01-01 00:00:00\",\"msg\":\"歡迎\"}");

        login();

        assertEquals("1", dph("bigDataVipFlag"));
        assertEquals("2027-01-01 00:00:00", dph("bigDataExpireDt"));
        assertEquals("歡迎", dph("bigDataMsg"));
        assertTrue(backend.path().endsWith("/midZoneHelpLogin"));
        assertEquals("M3", new JSONObject(backend.body()).getString("mid"));
    }

    @Test
    public void aFailedLoginStoresOnlyTheMessage() throws Exception {
        PrefsHelper.writeString(context, PrefsHelper.dphVarsPrefs, "bigDataVipFlag", "1");
        backend.reply("{\"status\":\"ERR\",\"msg\":\"未開通\"}");

        login();

        assertEquals("1", dph("bigDataVipFlag"));
        assertEquals("未開通", dph("bigDataMsg"));
    }

    @Test
    public void zoneHelpRebuildsTheQueueFromMillionthsOfADegree() throws Exception {
        GlobalState.logQueue.add("stale");
        Object[] got = new Object[1];
        ZoneHelpTask task = new ZoneHelpTask(new ResultTask.ResultListener() {
            @Override
            public void onSuccess(Object result) {
                got[0] = result;
            }

            @Override
            public void onFail(String message) {
            }
        });

        GlobalState.driverMid = "M3";
        backend.reply("{\"status\":\"OK\",\"list\":[{\"Z1\":{\"zonename\":\"台北車站\",\"x\":\"121517000\",\"y\":\"25047000\",\"distance\":300}}]}");
        task.doInBackground();
        assertTrue(backend.path().endsWith("/midZoneHelpGet"));
        assertEquals("M3", new JSONObject(backend.body()).getString("mid"));

        assertSame(GlobalState.logQueue, got[0]);
        ArrayList queue = GlobalState.logQueue;
        assertEquals(1, queue.size());
        ZoneItem item = (ZoneItem) queue.get(0);
        assertEquals("台北車站", item.getZoneName());
        assertEquals(25.047, item.getPosition().latitude, 1e-9);
        assertEquals(121.517, item.getPosition().longitude, 1e-9);

        got[0] = null;
        task.parseResponse("{\"status\":\"ERR\",\"list\":[]}");
        assertEquals(null, got[0]);
        assertEquals(1, GlobalState.logQueue.size());

        // a reply that isn't the zones' JSON is told to the caller as a failure
        String[] failed = new String[1];
        ZoneHelpTask failing = new ZoneHelpTask(new ResultTask.ResultListener() {
            @Override
            public void onSuccess(Object result) {
            }

            @Override
            public void onFail(String message) {
                failed[0] = message;
            }
        });
        backend.reply("<html>502 Bad Gateway</html>");
        failing.doInBackground();
        assertTrue(failed[0] != null);
    }
}
