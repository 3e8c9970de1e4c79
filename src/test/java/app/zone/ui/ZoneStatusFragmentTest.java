package app.zone.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.MainLoop.until;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.binding.ZoneStatusBinding;
import app.event.BaseUpCommand;
import app.event.EventMessage;
import app.state.GlobalState;

import com.zalsalix.onedrv.onedrive.R;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import testsupport.MainScreen;
import testsupport.ScreenFixture;

/**
 * A spot's zone status: the polled site, state and command shown; a command refused while the service is off,
 * and sent with the queue flag of the server's last BAr answer.
 */
@RunWith(RobolectricTestRunner.class)
public class ZoneStatusFragmentTest {
    @Rule
    public final ScreenFixture fixture = ScreenFixture.recording();

    /** The spot S9's status screen, once it shows the polled site. */
    private ZoneStatusFragment open() throws Exception {
        fixture.backend().on("/spotApi/cgi/get.do/midMvpnListGet", exchange -> {
            byte[] out = ("{\"status\":\"OK\",\"site_name\":\"南港站\",\"state\":\"to_wait1\",\"change_etag\":\"1\","
                    + "\"next_cmd\":\"in_q\",\"next_cmd_name\":\"進班\"}").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        ZoneStatusFragment screen = new ZoneStatusFragment();
        Bundle args = new Bundle();
        args.putString("svcId", "SPOT");
        args.putString("zoneId", "S9");
        args.putBoolean("hasEtag", true);
        screen.setArguments(args);
        fixture.main(screen);
        TextView title = ReflectionHelpers.getField(screen, "titleText");
        until(() -> title.getText().toString().equals("南港站"));
        return screen;
    }

    @Test
    public void showsThePolledSiteAndRefusesACommandWhileTheServiceIsOff() throws Exception {
        ZoneStatusFragment screen = open();
        ZoneStatusBinding views = ZoneStatusBinding.bind(screen.requireView());
        assertEquals(View.VISIBLE, views.etagTab.getVisibility());
        TextView title = ReflectionHelpers.getField(screen, "titleText");
        TextView action = ReflectionHelpers.getField(screen, "actionText");

        assertEquals("南港站", title.getText().toString());
        assertEquals("進班", action.getText().toString());
        assertEquals(View.VISIBLE, views.header.actionButton.getVisibility());

        GlobalState.dutyStatus = 1;
        action.performClick();
        assertEquals("請於首頁啟動服務，才可進退班",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void aCommandCarriesTheQueueFlagOfTheServersBArAnswer() throws Exception {
        TextView action = ReflectionHelpers.getField(open(), "actionText");
        GlobalState.dutyStatus = 0;
        GlobalState.fareType = 0;
        EventBus.getDefault().post(new EventMessage(new JSONObject().put("info", new JSONObject().put("svcid", "dph"))
                .put("data", new JSONObject().put("cmd", "BAr").put("sub_cmd", "13").put("flag", 1).put("msg", "可排班"))));
        assertTrue(until(() -> GlobalState.dispatchState == 1));

        action.performClick();
        JSONObject report = null;
        for (BaseUpCommand sent : fixture.sent()) {
            if (sent.svcId.equals("SPOT")) report = new JSONObject(sent.data);
        }
        assertEquals("in_q", report.getString("cmd"));
        assertEquals("1", report.getString("BAr_flag"));
        GlobalState.dispatchState = 0;
    }

    @Test
    public void theNoticeDialogShowsTheSpotsNotice() throws Exception {
        ZoneStatusFragment screen = open();
        EventBus.getDefault().post(new EventMessage(new JSONObject().put("info", new JSONObject().put("svcid", "SPOT"))
                .put("data", new JSONObject().put("cmd", "spot_marquee").put("msg", "請由東側入口進場"))));
        TextView marquee = screen.requireView().findViewById(R.id.abstract_message);
        assertTrue(until(() -> marquee.getText().toString().equals("請由東側入口進場")));

        MainScreen.tap(screen.requireView(), "班區通知");
        assertEquals("請由東側入口進場", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
    }
}
