package app.bid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Looper;

import app.event.BaseUpCommand;
import app.event.EventMessage;
import app.menuconfig.ServiceConfig;
import app.state.GlobalState;

import com.zalsalix.onedrv.onedrive.StartPage;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

import java.util.ArrayList;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import testsupport.LocalBackend;

/**
 * Bid and key commands routed by the dispatch service: each answer goes up to the server with the
 * work id that the command's data carried.
 */
@RunWith(RobolectricTestRunner.class)
public class BidCommandsTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();

    private final List<BaseUpCommand> sent = new CopyOnWriteArrayList<>();
    private DphTaskManager manager;

    @Subscribe
    public void onUp(BaseUpCommand command) {
        sent.add(command);
    }

    @Before
    public void start() throws Exception {
        EventBus.getDefault().register(this);
        manager = Robolectric.setupService(DphTaskManager.class);
        drain();
        sent.clear();
    }

    @After
    public void stop() {
        EventBus.getDefault().unregister(this);
    }

    private void drain() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                Shadows.shadowOf(looper).idle();
            }
            Thread.sleep(20);
        }
    }

    private void route(JSONObject data) throws Exception {
        JSONObject message = new JSONObject().put("info", new JSONObject().put("svcid", "dph")).put("data", data);
        EventBus.getDefault().post(new EventMessage(message));
        drain();
    }

    private List<JSONObject> sentJson(String cmd) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (BaseUpCommand command : sent) {
            if (command.method.equals("sBaseUpCmdJson") && new JSONObject(command.data).optString("cmd").equals(cmd)) {
                out.add(new JSONObject(command.data));
            }
        }
        return out;
    }

    @Test
    public void cancelledWorkIsAcknowledgedWithItsWorkId() throws Exception {
        GlobalState.dutyStatus = 0;
        route(new JSONObject().put("cmd", "Bdy").put("workid", "W9").put("msg", "客戶取消").put("msg2", "A"));

        List<JSONObject> acks = sentJson("ABdy");
        assertEquals(1, acks.size());
        assertEquals("W9", acks.get(0).getString("wid"));
    }

    @Test
    public void offerWhileOffDutyIsAnsweredWithoutShowingWithTheDriversCar() throws Exception {
        ServiceConfig config = GlobalState.serviceConfig;
        StartPage.keepLoginAnswer(new JSONObject().put("data", new JSONObject().put("mid", "M1").put("carid", "C7")));
        GlobalState.serviceConfig = config;
        GlobalState.dutyStatus = -3;
        route(new JSONObject().put("cmd", "Bx2").put("data", new JSONObject().put("wid", "W7")));

        assertEquals("W7", sentJson("ABx2").get(0).getString("wid"));
        JSONObject skipped = null;
        for (BaseUpCommand command : sent) {
            JSONObject answer = new JSONObject(command.data);
            if (command.cmd.equals("ldph") && answer.getString("wid").equals("W7") && answer.getString("bid").equals("i")) skipped = answer;
        }
        assertEquals("C7", skipped.getString("carid"));
        assertNull(GlobalState.extraInfo);
    }

    /** A Bx order (BidTask) is answered ABx and queued as the Bx popup, which DphPopupActivity shows as CountdownRenraLor. */
    @Test
    public void aBxOrderIsAnsweredAndShownAsBx() throws Exception {
        GlobalState.dutyStatus = 0;
        GlobalState.extraInfo = null;
        try {
            route(new JSONObject().put("cmd", "Bx").put("data", new JSONObject().put("wid", "W8").put("msg", "{北門} 台北車站")
                    .put("gpsy", 25.0478).put("gpsx", 121.517).put("key1_txt", "3分").put("key2_txt", "6分")
                    .put("key3_txt", "9分").put("key4_txt", "15分")));
            for (int i = 0; i < 50 && GlobalState.extraInfo == null; i++) drain();

            assertEquals("W8", sentJson("ABx").get(0).getString("wid"));
            assertEquals("Bx", GlobalState.extraInfo.getString("type"));
        } finally {
            GlobalState.extraInfo = null;
        }
    }

    /** A Bx2 order the route service finds no route to is still queued as its popup, as on a failed route lookup. */
    @Test
    public void aBx2OrderWithNoRouteFoundIsStillShown() throws Exception {
        backend.reply("{\"routes\":[]}");
        GlobalState.dutyStatus = 0;
        GlobalState.extraInfo = null;
        DphTaskManager.popupState = 0;
        try {
            route(new JSONObject().put("cmd", "Bx2").put("data", new JSONObject().put("wid", "W6").put("msg", "{北門} 台北車站")
                    .put("gpsy", 25.0478).put("gpsx", 121.517).put("key1_txt", "3分").put("key2_txt", "6分")
                    .put("key3_txt", "9分").put("key4_txt", "15分")));
            for (int i = 0; i < 50 && GlobalState.extraInfo == null; i++) drain();

            assertEquals("Bx2", GlobalState.extraInfo.getString("type"));
        } finally {
            GlobalState.extraInfo = null;
        }
    }

    @Test
    public void keyPressAnswersThePromptOnce() throws Exception {
        GlobalState.extraInfo = new JSONObject().put("workid", "W5").put("type", "M2");
        JSONObject press = new JSONObject().put("cmd", "PP").put("type", "M2").put("argStr", 2);
        route(press);
        route(press);

        List<JSONObject> answers = sentJson("At");
        assertEquals(1, answers.size());
        assertEquals("W5", answers.get(0).getString("wid"));
        assertEquals("2", answers.get(0).getString("press_key"));
        assertNull(GlobalState.extraInfo);
    }
}
