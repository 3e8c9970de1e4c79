package app.dph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.binding.ButtonPanelBinding;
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
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.MainLoop;
import testsupport.ScreenFixture;

/** The Z-list alarm: a "Zlist" command while ready fetches the alarm, whose dialog counts down and asks for its page. */
@RunWith(RobolectricTestRunner.class)
public class TopicSyncHelperTest {
    @Rule
    public final ScreenFixture fixture = new ScreenFixture();

    private final List<JSONObject> posted = new CopyOnWriteArrayList<>();
    private MainActivity main;

    @Before
    public void listen() {
        EventBus.getDefault().register(this);
    }

    @After
    public void stopListening() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onPosted(EventMessage message) {
        JSONObject data = message.payload.optJSONObject("data");
        if (data != null && data.optString("cmd").equals("JUMP_TAB")) posted.add(data);
    }

    private TextView alarm() throws Exception {
        fixture.backend().reply("{\"status\":\"OK\",\"func\":\"2\",\"task_sn\":7,\"alarm_msg\":\"請確認車況\","
                + "\"key_txt\":\"前往\",\"countdown\":30,\"page\":\"tutorialVideo\",\"para\":{\"id\":\"v2\"}}");
        main = fixture.main(new Fragment());
        GlobalState.dutyStatus = 0;
        EventBus.getDefault().post(new EventMessage(new JSONObject().put("info", new JSONObject().put("svcid", "dph"))
                .put("data", new JSONObject().put("cmd", "Zlist").put("func", "2"))));
        assertTrue(MainLoop.until(() -> main.getSupportFragmentManager().findFragmentByTag("zList") != null));
        assertEquals("2", new JSONObject(fixture.backend().body()).getString("func"));
        ButtonPanelBinding dialog = ButtonPanelBinding.bind(((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("zList")).requireView());
        assertEquals("請確認車況", dialog.subtitleText.getText().toString());
        return (TextView) dialog.contentLayout.getChildAt(0);
    }

    @Test
    public void theButtonCountsDownAndAsksForTheAlarmsPage() throws Exception {
        TextView button = alarm();
        assertEquals("前往(30)", button.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("前往(20)", button.getText().toString());

        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("zList"));
        JSONObject jump = posted.get(posted.size() - 1);
        assertEquals("tutorialVideo", jump.getString("page"));
        assertEquals("v2", jump.getJSONObject("param").getString("id"));
    }

    @Test
    public void theAlarmClosesWhenItsCountdownRunsOut() throws Exception {
        alarm();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("zList"));
        for (JSONObject jump : posted) {
            assertNotEquals("tutorialVideo", jump.getString("page"));
        }
    }
}
