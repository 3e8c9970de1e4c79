package app.driver.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import app.state.GlobalState;

import com.zalsalix.onedrv.onedrive.Utils.LoginAd.LoginAdItem;

import java.util.concurrent.Executors;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.LocalBackend;

/** The ad lists: from the server when it has a new version, else from the TOP_AD copy, and onTaskDone in every case. */
@RunWith(RobolectricTestRunner.class)
public class AdLoadTaskTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();

    private static final String ITEM = "{\"name\":\"n\",\"iconUrl\":\"%s\"}";
    private Context context;
    private SharedPreferences topAd;

    @Before
    public void clear() {
        context = RuntimeEnvironment.getApplication();
        topAd = context.getSharedPreferences("TOP_AD", Context.MODE_PRIVATE);
        GlobalState.driverMid = "M1";
        GlobalState.pendingOrders.clear();
        GlobalState.pendingAcks.clear();
        GlobalState.cachedTrips.clear();
    }

    private void load() throws InterruptedException {
        boolean[] done = {false};
        new AdLoadTask(context, () -> done[0] = true).executeOnExecutor(Executors.newSingleThreadExecutor(), new String[0]);
        long end = System.currentTimeMillis() + 1500;
        while (!done[0] && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("onTaskDone was not called", done[0]);
    }

    private static String name(Object item) {
        return ((LoginAdItem) item).getIconUrl();
    }

    @Test
    public void newVersionFillsTheListsAndIsKeptForThisDriver() throws Exception {
        backend.reply("{\"ver_status\":\"new\",\"version\":\"v2\",\"ad\":[" + String.format(ITEM, "ad1")
                + "],\"msgAd\":[" + String.format(ITEM, "msg1") + "],\"help\":[" + String.format(ITEM, "help1") + "]}");
        load();

        assertTrue(backend.rawQuery().contains("&mid=M1&"));
        assertEquals("ad1", name(GlobalState.pendingOrders.get(0)));
        assertEquals("msg1", name(GlobalState.pendingAcks.get(0)));
        assertEquals("help1", name(GlobalState.cachedTrips.get(0)));
        assertEquals("v2", topAd.getString("version", ""));
        assertEquals("M1", topAd.getString("mid", ""));
    }

    @Test
    public void validVersionReadsTheKeptCopyAndSendsItsVersion() throws Exception {
        topAd.edit().putString("version", "v2").putString("mid", "M1")
                .putString("ad", "[" + String.format(ITEM, "kept") + "]").commit();
        backend.reply("{\"ver_status\":\"valid\"}");
        load();

        assertTrue(backend.rawQuery().contains("version=v2"));
        assertEquals("kept", name(GlobalState.pendingOrders.get(0)));
        assertTrue(GlobalState.cachedTrips.isEmpty());
    }

    @Test
    public void anotherDriversVersionIsDroppedAndABadReplyStillFinishes() throws Exception {
        topAd.edit().putString("version", "v2").putString("mid", "OTHER").commit();
        GlobalState.pendingOrders.add("stale");
        backend.reply("not json");
        load();

        assertTrue(backend.rawQuery().endsWith("version="));
        assertEquals("", topAd.getString("version", ""));
        assertTrue(GlobalState.pendingOrders.isEmpty());
    }
}
