package reserve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import app.state.GlobalState;
import app.state.ServiceInfo;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;

import event.AppEvent;

import java.time.Duration;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.MainLoop;
import testsupport.ScreenFixture;

/** The trip home: the chosen service's name, the work switch sends its command, "更多" asks for the status and opens the shortcuts anyway after 5 s, whose cells send their commands. */
@RunWith(RobolectricTestRunner.class)
public class TripHomeFragmentTest {
    @Rule
    public final ScreenFixture fixture = ScreenFixture.recording();

    /** The chosen service: the taxi service with its work and rest commands. */
    private static void chooseTaxi() throws Exception {
        GlobalState.routeList.clear();
        GlobalState.routeList.add(new ServiceInfo(new JSONObject().put("svcId", "taxi").put("svcName", "計程車")
                .put("listKey", new JSONArray("[{\"seq\":0,\"status_key\":\"\",\"btn\":[{\"key\":\"a\",\"name\":\"到達\",\"cmdstr\":\"ARR\"}]}]"))
                .put("workrest", new JSONArray().put(new JSONObject().put("work", 1).put("cmdstr", "W1").put("name", "上班"))
                        .put(new JSONObject().put("work", 0).put("cmdstr", "R0").put("name", "下班")))));
        GlobalState.sessionIndex = 0;
    }

    @Test
    public void theSwitchSendsTheWorkCommandAndMoreOpensTheShortcutsWithoutAReply() throws Exception {
        chooseTaxi();
        TripHomeFragment screen = new TripHomeFragment();
        MainActivity main = fixture.main(screen);
        View view = screen.requireView();
        assertEquals("計程車", ((TextView) view.findViewById(R.id.tv_current_trip_name)).getText().toString());
        View more = view.findViewById(R.id.secondary_cta_button);
        assertFalse(more.isEnabled());

        fixture.sent().clear();
        ((CompoundButton) view.findViewById(R.id.switch_track_status)).setChecked(true);
        assertTrue(more.isEnabled());
        assertEquals("taxi ggs W1", fixture.sent().get(0).svcId + " " + fixture.sent().get(0).cmd + " " + fixture.sent().get(0).data);

        more.performClick();
        assertEquals("Astatus", fixture.sent().get(fixture.sent().size() - 1).data);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ShortcutGridFragment);
        // the grid's first cell is the status's button, laid out with a height, and sends its command
        TextView cell = (TextView) ((ViewGroup) ((ViewGroup) main.findViewById(R.id.shortcut_grid)).getChildAt(0)).getChildAt(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("到達", cell.getText().toString());
        assertTrue(cell.getHeight() > 0);
        cell.performClick();
        assertEquals("ARR", fixture.sent().get(fixture.sent().size() - 1).data);
    }

    @Test
    public void anEmptyServiceListShowsTheEmptyScreen() throws Exception {
        GlobalState.routeList.clear();
        GlobalState.sessionIndex = 0;
        TripHomeFragment screen = new TripHomeFragment();
        fixture.main(screen);
        assertEquals(View.VISIBLE, screen.requireView().findViewById(R.id.ll_empty_trip_container).getVisibility());
    }

    @Test
    public void theStatusSentOnEachSocketChangeShowsOrClearsTheOfflineNotice() throws Exception {
        chooseTaxi();
        TripHomeFragment screen = new TripHomeFragment();
        fixture.main(screen);
        TextView notice = screen.requireView().findViewById(R.id.top_notice_label);

        EventBus.getDefault().post(new AppEvent("sts_socket_ok", 0));
        assertTrue(MainLoop.until(() -> notice.getVisibility() == View.VISIBLE
                && notice.getText().toString().equals("目前斷線(請檢查連線能力)。")));

        EventBus.getDefault().post(new AppEvent("sts_socket_ok", 1));
        assertTrue(MainLoop.until(() -> notice.getVisibility() == View.GONE));
        GlobalState.routeStep = 0;
    }
}
