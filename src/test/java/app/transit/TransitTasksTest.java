package app.transit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.net2.PrefsHelper;
import app.state.GlobalState;

import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.AsyncResultCallback;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.LocalBackend;
import testsupport.MainLoop;

/**
 * The transit start-up login (LoadServiceTask: service ids, sites and periods kept in hsrData) and the
 * site status request (SiteMvpnTask).
 */
@RunWith(RobolectricTestRunner.class)
public class TransitTasksTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();
    private final Context context = RuntimeEnvironment.getApplication();

    private void load() {
        boolean[] done = new boolean[1];
        new LoadServiceTask(context, () -> done[0] = true).execute();
        assertTrue(MainLoop.until(() -> done[0]));
    }

    private String hsr(String key) {
        return PrefsHelper.readString(context, PrefsHelper.hsrDataPrefs, key, null);
    }

    @Test
    public void loadServiceKeepsTheListsAndPeriodsOfAnOkReply() throws Exception {
        GlobalState.driverMid = "M2";
        backend.reply("{\"status\":\"OK\",\"svcid_list\":[\"s1\"],\"site_list\":[\"THSR\"],\"fetch_period\":30,\"change_etag\":1}");

        load();

        assertEquals("[\"s1\"]", hsr("svcIds"));
        assertEquals("[\"THSR\"]", hsr("sites"));
        assertEquals(30, PrefsHelper.readInt(context, PrefsHelper.hsrDataPrefs, "fetchPeriod", -1));
        assertEquals(1, PrefsHelper.readInt(context, PrefsHelper.hsrDataPrefs, "changeEtag", -1));
        assertEquals("PUT", backend.method());
        assertTrue(backend.path().endsWith("/midLogin"));
        assertEquals("M2", new JSONObject(backend.body()).getString("mid"));
    }

    @Test
    public void loadServiceClearsOnErrKeepsOnNoStatusOrAMissingList() throws Exception {
        PrefsHelper.writeString(context, PrefsHelper.hsrDataPrefs, "sites", "old");
        backend.reply("{\"status\":\"OK\",\"svcid_list\":[]}");
        load();
        assertEquals("old", hsr("sites"));

        backend.reply("{}");
        load();
        assertEquals("old", hsr("sites"));

        backend.reply("{\"status\":\"ERR\"}");
        load();
        assertEquals(null, hsr("sites"));
    }

    private Object[] site(String version, String siteId) {
        Object[] out = new Object[2];
        boolean[] done = new boolean[1];
        new SiteMvpnTask(version, siteId, new AsyncResultCallback<SiteStatus>() {
            @Override
            public void onSuccess(SiteStatus result) {
                out[0] = result;
                done[0] = true;
            }

            @Override
            public void onFailure(SiteStatus result, String request, String response, Exception e) {
                out[1] = e;
                done[0] = true;
            }
        }).execute();
        assertTrue(MainLoop.until(() -> done[0]));
        return out;
    }

    @Test
    public void siteMvpnSendsTheSiteAndParsesAnOkReply() throws Exception {
        backend.reply("{\"status\":\"OK\",\"site\":\"THSR\",\"state\":\"queue\",\"version\":\"9\"}");

        SiteStatus status = (SiteStatus) site("8", "THSR")[0];

        assertEquals("queue", status.getState());
        assertEquals("9", status.getVersion());
        JSONObject sent = new JSONObject(backend.body());
        assertEquals("8", sent.getString("version"));
        assertEquals("THSR", sent.getString("site"));
        assertTrue(backend.path().endsWith("/siteMvpnListGet"));
    }

    @Test
    public void siteMvpnLeavesOutAnEmptySiteAndFailsWithoutOk() throws Exception {
        backend.reply("{\"status\":\"ERR\"}");

        Object[] out = site("8", "");

        assertEquals("Parser Error", ((Exception) out[1]).getMessage());
        assertFalse(new JSONObject(backend.body()).has("site"));
    }
}
