package com.zalsalix.onedrv.onedrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.state.GlobalState;

import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.DayNotifyTask;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;
import com.zalsalix.onedrv.onedrive.services.TaxiMeterBleService;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import testsupport.LocalBackend;
import testsupport.MainLoop;

/** The main screen: opened over the bound task manager, it shows the tabs the login switched on. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** The start-up requests of the task manager and the tabs go to this machine. */
    @Rule
    public final LocalBackend backend = new LocalBackend();

    private final java.util.List<org.robolectric.android.controller.ActivityController<MainActivity>> opened = new java.util.ArrayList<>();

    /** Kept to be closed after the test, so that a later test's night-mode switch can't recreate it. */
    private MainActivity opened(org.robolectric.android.controller.ActivityController<MainActivity> controller) {
        opened.add(controller);
        return controller.get();
    }

    @org.junit.After
    public void closeScreens() {
        for (org.robolectric.android.controller.ActivityController<MainActivity> controller : opened) {
            controller.get().finish();
            controller.destroy();
        }
    }

    /** The services bound as the loading screen leaves them, and a login answer kept. */
    private void loggedIn(String data) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DphTaskManager manager = Robolectric.buildService(DphTaskManager.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, DphTaskManager.class),
                new ComponentName(app, DphTaskManager.class), manager.onBind(new Intent()));
        TaxiMeterBleService meter = Robolectric.buildService(TaxiMeterBleService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, TaxiMeterBleService.class),
                new ComponentName(app, TaxiMeterBleService.class), meter.onBind(new Intent()));
        ((MainApplication) app).bindTaskManager(null);
        StartPage.keepLoginAnswer(new JSONObject().put("status", "OK").put("data", new JSONObject(data)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensOnHomeAndSwitchesTabsTheLoginTurnedOn() throws Exception {
        loggedIn("{\"mid\":\"m1\",\"gprsno\":\"g1\",\"book\":\"yes\"}");
        MainActivity main = opened(Robolectric.buildActivity(MainActivity.class).setup());
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(main.isFinishing());
        assertEquals(R.id.tab_home, main.getCurrentTabId());
        assertEquals(View.GONE, main.findViewById(R.id.tab_post).getVisibility());
        // each tab's word (before any badge count) says what it opens: 預約 the bookings, 訊息 the message tabs
        TextView bookings = main.findViewById(R.id.tab_msg);
        assertTrue(bookings.getText().toString(), bookings.getText().toString().startsWith("預約"));
        bookings.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.tab_msg, main.getCurrentTabId());
        assertTrue(testsupport.MainScreen.shown(main, reserve.ReserveFragment.class).isVisible());
        TextView messages = main.findViewById(R.id.tab_order);
        assertTrue(messages.getText().toString(), messages.getText().toString().startsWith("訊息"));
        messages.performClick();
        assertTrue(testsupport.MainScreen.shown(main, app.message.MessageTabsFragment.class).isVisible());
    }

    @Test
    public void thePostTabShowsThePostChatOfTheStartUpsPostServiceWithItsMembers() throws Exception {
        loggedIn("{\"mid\":\"m1\",\"gprsno\":\"g1\",\"postbtn\":\"yes\"}");
        backend.answer("/GetSvcJson/api/project/doact", "{\"status\":\"ok\",\"data\":{\"table_output\":[{\"rt_json\":"
                + "{\"lastUpdate\":\"T1\",\"svcMaster\":{},\"svcPost\":{\"listSvcId\":[{\"svcId\":\"POST\",\"svcName\":\"發文\","
                + "\"flag\":0,\"workrest\":[],\"listKey\":[]}]}}}]}}");
        backend.answer("/ccMqtt/cgi.py36/get.do/midGetRecommendFriend", "{\"status\":\"OK\",\"userList\":[{\"uid\":\"u1\",\"name\":\"阿強\"}]}");
        new com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ServiceListLoadTask(RuntimeEnvironment.getApplication(), null).execute();
        // the chat's connection asks for the post chat's members
        app.post.PostMemberManager.getInstance().requestRecommendFriend();
        try {
            assertTrue(MainLoop.until(() -> !GlobalState.routeList.isEmpty() && app.post.PostMemberManager.getInstance().loaded));
            GlobalState.sessionIndex = 0;
            MainActivity main = opened(Robolectric.buildActivity(MainActivity.class).setup());
            main.findViewById(R.id.tab_post).performClick();
            View chat = testsupport.MainScreen.shown(main, app.chat.recommend.ChatRecommendFragment.class).requireView();
            assertEquals("發文", ((TextView) chat.findViewById(R.id.select_service_text)).getText().toString());
            chat.findViewById(R.id.no_button).performClick();
            androidx.recyclerview.widget.RecyclerView members = chat.findViewById(R.id.recyclerview);
            assertEquals(1, members.getAdapter().getItemCount());
        } finally {
            GlobalState.routeList.clear();
            org.robolectric.util.ReflectionHelpers.setStaticField(app.post.PostMemberManager.class, "instance", null);
            org.robolectric.util.ReflectionHelpers.setStaticField(app.post.PostItemList.class, "instance", null);
        }
    }

    @Test
    public void backPopsAPushedScreenAndAtTheRootLeavesTheTask() throws Exception {
        loggedIn("{\"mid\":\"m1\",\"gprsno\":\"g1\"}");
        MainActivity main = opened(Robolectric.buildActivity(MainActivity.class).setup());
        Fragment screen = new Fragment();
        main.showFragment(screen);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isAdded());

        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.isAdded());
        main.onBackPressed();
        assertFalse(main.isFinishing());
    }

    @Test
    public void aPaymentBeforeBoardingAsksAboutTheWorkAtItsPickUpPoint() throws Exception {
        loggedIn("{\"mid\":\"m1\",\"gprsno\":\"g1\"}");
        MainActivity main = opened(Robolectric.buildActivity(MainActivity.class).setup());
        GlobalState.lastPayload = "新單 {台北車站} 請接";

        main.clearScreen();

        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) ask.findViewById(R.id.message)).getText().toString().endsWith("當前工單上車地:\n台北車站"));
    }

    /**
     * The fleet's forced power-off (PWRCUT) shows 強制關機 also while the chat's link is still being made, when closing
     * the chat's client fails.
     */
    @Test
    public void aPowerCutShowsItsNoticeWhileTheChatIsStillConnecting() throws Exception {
        loggedIn("{\"mid\":\"m1\",\"gprsno\":\"g1\"}");
        opened(Robolectric.buildActivity(MainActivity.class).setup());
        // a broker that takes the connection and never answers it
        try (java.net.ServerSocket silent = new java.net.ServerSocket(0)) {
            GlobalState.setMqttInfo(com.zalsalix.onedrv.onedrive.chatting.item.MqttInfoItem.parseMqttInfo(new JSONObject()
                    .put("status", "OK").put("client_id", "drv-m1").put("password", "pw").put("host", "127.0.0.1")
                    .put("port", silent.getLocalPort()).put("mode", 0).toString()));
            chat.MqttManager.getInstance();
            Thread.sleep(500);
            org.greenrobot.eventbus.EventBus.getDefault().post(new app.event.EventMessage(new JSONObject()
                    .put("info", new JSONObject().put("svcid", "dph").put("path", "ggs"))
                    .put("data", new JSONObject().put("cmd", "PWRCUT").put("msg", "車機由車隊關閉"))));

            assertTrue(MainLoop.until(() -> ShadowDialog.getLatestDialog() != null
                    && ShadowDialog.getLatestDialog().findViewById(R.id.tvAlertTitle) != null));
            assertEquals("強制關機", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvAlertTitle)).getText().toString());
        } finally {
            GlobalState.setMqttInfo(null);
            GlobalState.powerCut = false;
            GlobalState.powerOn = true;
            chat.MqttManager.destroyInstance();
        }
    }

    @Test
    public void withoutTheTaskManagerItGoesBackToTheLauncher() {
        MainActivity main = opened(Robolectric.buildActivity(MainActivity.class).create());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(StartPage.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void theDaysNoticeFromTheStartUpIsShownOnceAsTheDailyMessage() throws Exception {
        backend.on("/oneWeb/cgi/get.do/drvGetDayNotifyMsg", exchange -> {
            byte[] out = "{\"status\":\"OK\",\"msg\":\"今日加碼\"}".getBytes(java.nio.charset.StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        boolean[] done = new boolean[1];
        new DayNotifyTask(RuntimeEnvironment.getApplication(), () -> done[0] = true).execute();
        assertTrue(MainLoop.until(() -> done[0]));
        loggedIn("{\"mid\":\"m1\",\"gprsno\":\"g1\"}");
        org.robolectric.android.controller.ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        // On a device the manifest's portrait is the requested orientation onCreate compares with the stored one (portrait);
        // Robolectric leaves it unspecified, which would skip the start-up prompts.
        MainActivity.orientationChanged = false;
        opened(controller.start().postCreate(null).resume().visible());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Dialog daily = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (((TextView) dialog.findViewById(R.id.title)).getText().toString().equals("每日訊息")) daily = dialog;
        }
        assertEquals("今日加碼", ((TextView) daily.findViewById(R.id.message)).getText().toString());
        GlobalState.lastTopicName = "";
        MainActivity.resetFlags();
    }
}
