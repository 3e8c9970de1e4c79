package reserve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import app.binding.DphLockTask;
import app.event.BaseUpCommand;
import app.event.EventMessage;
import app.state.GlobalState;

import com.zalsalix.onedrv.onedrive.MainActivity;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.LocalBackend;
import testsupport.MainLoop;
import testsupport.MainScreen;

/** The site dialog the server's TOSITE opens: the site's title until it expires; an expired site closes it at once. */
@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();
    @Rule
    public final MainScreen screens = new MainScreen();

    private final List<BaseUpCommand> sent = new CopyOnWriteArrayList<>();

    @Subscribe
    public void onUp(BaseUpCommand command) {
        sent.add(command);
    }

    @After
    public void reset() {
        EventBus.getDefault().unregister(this);
        GlobalState.resetState();
    }

    private MapFragment toSite(MainActivity main, long expiresInSeconds) throws Exception {
        JSONObject site = new JSONObject().put("cmd", "TOSITE").put("work_id", "W5").put("y", 25.04).put("x", 121.51).put("radius", 50)
                .put("title", "請前往台北車站").put("expiration_time", System.currentTimeMillis() / 1000 + expiresInSeconds);
        sent.clear();
        EventBus.getDefault().post(new EventMessage(new JSONObject().put("info", new JSONObject().put("svcid", "dph"))
                .put("data", site)));
        // The task manager routes it on its own thread: it reports the site (ATOSITE), then opens the dialog.
        assertTrue(MainLoop.until(() -> !sent.isEmpty()
                && (main.getSupportFragmentManager().findFragmentByTag("DphToSite") != null || GlobalState.getDriverProfile() == null)));
        return (MapFragment) main.getSupportFragmentManager().findFragmentByTag("DphToSite");
    }

    @Test
    public void showsTheSiteUntilItExpiresAndClosesAtOnceWhenExpired() throws Exception {
        MainActivity main = screens.open();
        EventBus.getDefault().register(this);
        MapFragment dialog = toSite(main, 60);
        assertTrue(sent.get(0).data, sent.get(0).data.contains("\"work_id\":\"W5\""));
        DphLockTask view = DphLockTask.bind(dialog.requireView());
        assertEquals("請前往台北車站", view.infoText.getText().toString());
        assertEquals(View.GONE, view.arriveButton.getVisibility());
        assertFalse(dialog.isCancelable());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertFalse(dialog.isAdded());

        dialog = toSite(main, -1);
        assertTrue(dialog == null || !dialog.isAdded());
        assertNull(GlobalState.getDriverProfile());
    }
}
