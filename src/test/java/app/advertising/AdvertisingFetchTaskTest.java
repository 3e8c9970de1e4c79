package app.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.net2.PrefsHelper;
import app.state.GlobalState;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.LocalBackend;
import testsupport.MainLoop;

/** The ad list fetch: version and data array are kept only when both came; the callback runs either way. */
@RunWith(RobolectricTestRunner.class)
public class AdvertisingFetchTaskTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();
    private final Context context = RuntimeEnvironment.getApplication();

    private void fetch() {
        boolean[] done = new boolean[1];
        new AdvertisingFetchTask(context, () -> done[0] = true).execute();
        assertTrue(MainLoop.until(() -> done[0]));
    }

    private String stored(String key) {
        return PrefsHelper.readString(context, PrefsHelper.dphVarsPrefs, key, null);
    }

    @Test
    public void storesTheVersionAndTheAdsOfTheFleet() throws Exception {
        GlobalState.fleetId = "F01";
        backend.reply("{\"Version\":\"7\",\"DriverAdvertisingData\":[{\"Url\":\"a.mp4\"}]}");

        fetch();

        assertEquals("7", stored("AdVideoVersion"));
        assertEquals("[{\"Url\":\"a.mp4\"}]", stored("AdVideoData"));
        assertEquals("/api/v1/driveradvertising", backend.path());
        assertTrue(backend.query().contains("FleetId=F01"));
    }

    @Test
    public void aReplyWithoutTheListKeepsBothValues() throws Exception {
        PrefsHelper.writeString(context, PrefsHelper.dphVarsPrefs, "AdVideoVersion", "6");
        backend.reply("{\"Version\":\"7\"}");

        fetch();

        assertEquals("6", stored("AdVideoVersion"));
        assertEquals(null, stored("AdVideoData"));
    }
}
