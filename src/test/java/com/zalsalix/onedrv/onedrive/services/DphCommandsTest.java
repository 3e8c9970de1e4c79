package com.zalsalix.onedrv.onedrive.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import app.event.BaseUpCommand;
import app.event.EventMessage;
import app.state.GlobalState;

import event.AppEvent;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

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

/** Trip, route and booking commands as DphTaskManager routes them (svcid "dph", by cmd and duty status). */
@RunWith(RobolectricTestRunner.class)
public class DphCommandsTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();

    private final List<BaseUpCommand> sent = new CopyOnWriteArrayList<>();
    private final List<AppEvent> events = new CopyOnWriteArrayList<>();
    private DphTaskManager manager;

    @Subscribe
    public void onUp(BaseUpCommand command) {
        sent.add(command);
    }

    @Subscribe
    public void onApp(AppEvent event) {
        events.add(event);
    }

    @Before
    public void start() throws Exception {
        EventBus.getDefault().register(this);
        manager = Robolectric.setupService(DphTaskManager.class);
        drain();
        sent.clear();
    }

    /** The task manager and its "TimerThread" looper are ended by the backend rule (LocalBackend). */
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
        EventBus.getDefault().post(new EventMessage(new JSONObject()
                .put("info", new JSONObject().put("svcid", "dph")).put("data", data)));
        drain();
    }

    private JSONObject sentJson(String cmd) throws Exception {
        for (BaseUpCommand command : sent) {
            if (command.method.equals("sBaseUpCmdJson") && new JSONObject(command.data).optString("cmd").equals(cmd)) {
                return new JSONObject(command.data);
            }
        }
        return null;
    }

    @Test
    public void tripRouteIsAppliedOnlyForTheCurrentFare() throws Exception {
        AtomicInteger answered = new AtomicInteger();
        AtomicReference<String> asked = new AtomicReference<>();
        backend.on("/oneWeb/cgi/get.do/estFareNavInfoGet", exchange -> {
            byte[] out = "{\"status\":\"OK\",\"shape\":[[\"25.03,121.56\",\"25.04,121.57\"]],\"maneuver\":[]}"
                    .getBytes(StandardCharsets.UTF_8);
            asked.set(backend.body());
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
            answered.incrementAndGet();
        });
        GlobalState.chatMessages.clear();
        GlobalState.lastNotice = "F2";
        route(new JSONObject().put("cmd", "req_trip_route").put("argStr", "F1"));
        long end = System.currentTimeMillis() + 1500;
        while (answered.get() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        drain();
        assertTrue(answered.get() > 0);
        assertTrue(GlobalState.chatMessages.isEmpty());

        GlobalState.lastNotice = "F1";
        route(new JSONObject().put("cmd", "req_trip_route").put("argStr", "F1"));
        end = System.currentTimeMillis() + 1500;
        while (GlobalState.chatMessages.isEmpty() && System.currentTimeMillis() < end) {
            drain();
        }
        assertEquals(2, GlobalState.chatMessages.size());
        assertEquals("F1", new JSONObject(asked.get()).getString("fareid"));
    }

    @Test
    public void etaIsAcknowledgedAlwaysButAppliedOnlyToTheCurrentTrip() throws Exception {
        GlobalState.mapTile = "W3";
        GlobalState.lastSyncTime = 0;
        route(new JSONObject().put("cmd", "eta_dur").put("wid", "W4").put("secs", 90));
        assertEquals("W3", sentJson("Aeta_dur").getString("cur_wid"));
        assertEquals(0, GlobalState.lastSyncTime);

        route(new JSONObject().put("cmd", "eta_dur").put("wid", "W3").put("secs", 90));
        assertEquals(System.currentTimeMillis() / 1000 + 90, GlobalState.lastSyncTime, 2);
        assertEquals("W3", RuntimeEnvironment.getApplication().getSharedPreferences("DPH_VARS", 0)
                .getString("bid_eta_dur_work_id", ""));
    }

    @Test
    public void pushedWorkClosesItsOpenOfferOnlyWhileOnDuty() throws Exception {
        JSONObject offer = new JSONObject().put("workid", "W5").put("type", "M2");
        GlobalState.extraInfo = offer;
        GlobalState.dutyStatus = -1;
        route(new JSONObject().put("cmd", "Bd2").put("workid", "W5").put("msg", "已派他車"));
        assertEquals(offer, GlobalState.extraInfo);

        GlobalState.dutyStatus = 0;
        route(new JSONObject().put("cmd", "Bd2").put("workid", "W6").put("msg", "已派他車"));
        assertEquals(offer, GlobalState.extraInfo);
        route(new JSONObject().put("cmd", "Bd2").put("workid", "W5").put("msg", "已派他車"));
        assertEquals(null, GlobalState.extraInfo);
    }

    @Test
    public void bookListIsReportedWithTheDutyStatus() throws Exception {
        GlobalState.dutyStatus = 0;
        route(new JSONObject().put("cmd", "Zlist").put("func", "1"));

        JSONObject report = sentJson("AZlist");
        assertEquals(0, report.getInt("st"));
    }

    @Test
    public void scheduleCancelClearsTheShiftState() throws Exception {
        GlobalState.verifyStatus = 1;
        GlobalState.dispatchState = 1;
        route(new JSONObject().put("cmd", "Br").put("msg", "車多"));

        assertEquals(0, GlobalState.verifyStatus);
        assertEquals(0, GlobalState.dispatchState);
    }

    @Test
    public void a1csStateStartsTheTripOfItsWorkId() throws Exception {
        GlobalState.mapTile = "";
        route(new JSONObject().put("cmd", "BA1CS").put("dphState", 1).put("setzone", 0).put("zoneid", "Z1")
                .put("workid", "W3").put("paydone", "N").put("paybtn", "").put("lati", "25.0")
                .put("long", "121.5").put("precise", "1"));

        assertEquals(1, GlobalState.dutyStatus);
        assertEquals(1, GlobalState.dispatchMode);
        assertEquals("W3", GlobalState.mapTile);
    }

    @Test
    public void stateRestoredQueuesNoEmptyPopup() throws Exception {
        GlobalState.routeStep = 1;
        GlobalState.extraInfo = null;
        EventBus.getDefault().post(new EventMessage(new JSONObject().put("info", new JSONObject().put("svcid", "system"))
                .put("data", new JSONObject().put("cmd", "POST_A1CS").put("argStr", ""))));
        drain();

        assertNull(GlobalState.extraInfo);
        GlobalState.routeStep = 0;
    }

    @Test
    public void hurryTimeoutInBookingModeIsKeptInPrefs() throws Exception {
        GlobalState.dutyStatus = 1;
        GlobalState.dispatchMode = 2;
        GlobalState.chatUnread = 0;
        route(new JSONObject().put("cmd", "T").put("argStr", "waitHurry"));

        assertEquals(1, GlobalState.chatUnread);
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(1, context.getSharedPreferences("DPH_VARS", 0).getInt("sts_show_hurry", 0));
    }

    @Test
    public void powerCutTakesTheCarOffAndClosesTheSocket() throws Exception {
        GlobalState.dutyStatus = 0;
        GlobalState.powerOn = true;
        route(new JSONObject().put("cmd", "PWRCUT").put("msg", "斷電"));

        assertEquals(-6, GlobalState.dutyStatus);
        assertFalse(GlobalState.powerOn);
        assertEquals("斷電", GlobalState.powerCutMessage);
        boolean toggled = false;
        for (AppEvent event : events) {
            toggled |= "TOGGLE_SOCKET".equals(event.type);
        }
        assertTrue(toggled);
        // Nothing in the app lifts a power cut (the state reset keeps it): later tests' main screens need it off.
        GlobalState.powerCut = false;
    }

    @Test
    public void removingTheAppsTaskEndsTheSession() {
        GlobalState.routeId = "m1";
        GlobalState.orderList.add("W1");
        manager.onTaskRemoved(new Intent());

        assertNull(GlobalState.routeId);
        assertTrue(GlobalState.orderList.isEmpty());
        assertNull(((com.zalsalix.onedrv.onedrive.MainApplication) RuntimeEnvironment.getApplication()).getTaskManager());
    }
}
