package reserve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.analytics.ExtraCommand;
import app.event.EventMessage;
import app.net2.PrefsHelper;
import app.order.OrderInfo;
import app.state.GlobalState;
import app.trip.BookingInfo;
import app.trip.StopList;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;

import event.AppEvent;

import feedback.RatingFragment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import testsupport.LocalBackend;
import testsupport.MainLoop;
import testsupport.MainScreen;

/** The home map: a trip's arrival, boarding and end, as the dispatch server sends them, reach the driver on it. */
@RunWith(RobolectricTestRunner.class)
public class DphMapFragmentTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();
    @Rule
    public final MainScreen screens = new MainScreen();

    /** Starts from the reset state too: in a fresh JVM the work id is still null, which the trip chat cannot look up. */
    @Before
    @After
    public void reset() {
        GlobalState.resetState();
    }

    /** The server's command, as the task manager routes it on its own thread while on duty in the given mode. */
    private static void command(int dispatchMode, String cmd, BooleanSupplier done) throws Exception {
        GlobalState.dutyStatus = 1;
        GlobalState.dispatchMode = dispatchMode;
        EventBus.getDefault().post(new EventMessage(new JSONObject().put("info", new JSONObject().put("svcid", "dph"))
                .put("data", new JSONObject().put("cmd", cmd))));
        assertTrue(cmd, MainLoop.until(done));
    }

    @Test
    public void arrivalShowsTheWarningForTenSecondsBoardingOfANewOrderAsksTheDropOffAndTheEndOpensTheRating() throws Exception {
        MainActivity main = screens.open();
        DphMapFragment map = MainScreen.shown(main, DphMapFragment.class);
        PrefsHelper.writeString(main, PrefsHelper.dphVarsPrefs, "arriveMsg", "確認乘客姓氏");
        TextView warning = map.requireView().findViewById(R.id.action_button);
        assertEquals(View.GONE, warning.getVisibility());

        command(1, "BA2", () -> warning.getVisibility() == View.VISIBLE);
        assertEquals("確認乘客姓氏", warning.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(View.GONE, warning.getVisibility());

        GlobalState.newOrderFlag = "Y";
        GlobalState.lastPayload = "新單 {台北車站} 請接";
        command(2, "BA5", () -> MainScreen.shown(main, DropoffFragment.class) != null);

        GlobalState.activeWorkId = "W9";
        command(5, "OFFCAR", () -> MainScreen.shown(main, RatingFragment.class) != null);
        RatingFragment rating = MainScreen.shown(main, RatingFragment.class);
        assertEquals("W9 新單 {台北車站} 請接", rating.requireArguments().getString("workid") + " " + rating.requireArguments().getString("info"));
    }

    @Test
    public void theEndOfARideOnTheTaskManagersThreadLeavesItRunningAndTheRatingLaidOut() throws Exception {
        // the device plays the off-car voice
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        MainActivity main = screens.open();
        MainScreen.shown(main, DphMapFragment.class);
        GlobalState.routeStep = 1;
        GlobalState.activeWorkId = "W9";
        GlobalState.dutyStatus = 1;
        GlobalState.dispatchMode = 5;
        shadowOf(Looper.getMainLooper()).idle();
        // the meter's drop-off, routed on the task manager's thread while the screen's thread is busy elsewhere
        EventBus.getDefault().post(new EventMessage(new JSONObject().put("info", new JSONObject().put("svcid", "dph"))
                .put("data", new JSONObject().put("cmd", "OFFCAR"))));
        Thread routing = ((Handler) ReflectionHelpers.getField(main.getTaskManager(), "mainHandler")).getLooper().getThread();
        long deadline = System.currentTimeMillis() + 5000;
        while (!"".equals(GlobalState.activeWorkId) && System.currentTimeMillis() < deadline) Thread.sleep(5);
        while (routing.isAlive() && routing.getState() != Thread.State.WAITING && System.currentTimeMillis() < deadline) Thread.sleep(5);
        assertTrue(routing.isAlive());
        assertTrue(MainLoop.until(() -> MainScreen.shown(main, RatingFragment.class) != null));
        View skip = MainScreen.shown(main, RatingFragment.class).requireView().findViewById(R.id.rating_submit_button);
        assertTrue(MainLoop.until(() -> skip.getWidth() > 0));
    }

    @Test
    public void onATripTheHomeMapOpensWithTheRideButtons() throws Exception {
        View view = MainScreen.shown(screens.open(), DphMapFragment.class).requireView();
        GlobalState.dutyStatus = 1;
        GlobalState.dispatchMode = 1;
        EventBus.getDefault().post(new ExtraCommand());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("乘客上車", ((TextView) view.findViewById(R.id.tv_main_choice2)).getText().toString());
    }

    /** On board, 修改 on the trip's stops opens the drop-off editor that fits its fare; a trip serving a booking has none. */
    @Test
    public void theTripRowOpensTheTripsStopsWhoseModifyOpensTheDropOffEditor() throws Exception {
        MainActivity main = screens.open();
        View view = MainScreen.shown(main, DphMapFragment.class).requireView();
        GlobalState.stopList = new StopList(new JSONArray("[{\"addr\":\"板橋車站\",\"gpsx\":\"121.46\",\"gpsy\":\"25.01\",\"visible\":\"1\"}]"), "test");
        GlobalState.notifyManager.setRoute("", GlobalState.stopList);
        OrderInfo fare = new OrderInfo();
        fare.isApp = true;
        GlobalState.notifyManager.setFare("", fare);
        GlobalState.lastPayload = "前往 {板橋車站}";
        GlobalState.dutyStatus = 1;
        GlobalState.dispatchMode = 5;
        EventBus.getDefault().post(new ExtraCommand());
        shadowOf(Looper.getMainLooper()).idle();

        MainScreen.tap(view, "行程 >");
        assertEquals("本次行程", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
        MainScreen.tap(ShadowDialog.getLatestDialog(), "修改");
        assertTrue(MainLoop.until(() -> MainScreen.shown(main, AddressInputFragment.class) != null));

        main.getSupportFragmentManager().popBackStackImmediate();
        fare.isFixFare = true;
        MainScreen.tap(view, "行程 >");
        MainScreen.tap(ShadowDialog.getLatestDialog(), "修改");
        assertTrue(MainLoop.until(() -> MainScreen.shown(main, DropoffFragment.class) != null));

        main.getSupportFragmentManager().popBackStackImmediate();
        GlobalState.notifyManager.setBooking("", new BookingInfo(new JSONObject().put("book_wid", "BK1")));
        MainScreen.tap(view, "行程 >");
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.modify_button).getVisibility());
    }

    @Test
    public void theStatusSentOnEachSocketChangeRedrawsTheLinkBanner() throws Exception {
        MainActivity main = screens.open();
        View view = MainScreen.shown(main, DphMapFragment.class).requireView();
        View banner = view.findViewById(R.id.bar_bg);
        TextView text = view.findViewById(R.id.text_bar);

        EventBus.getDefault().post(new AppEvent("sts_socket_ok", 0));
        assertTrue(MainLoop.until(() -> banner.getVisibility() == View.VISIBLE));
        assertEquals("目前斷線(請檢查連線能力)。", text.getText().toString());

        EventBus.getDefault().post(new AppEvent("sts_socket_ok", 1));
        assertTrue(MainLoop.until(() -> banner.getVisibility() == View.GONE));
    }
}
