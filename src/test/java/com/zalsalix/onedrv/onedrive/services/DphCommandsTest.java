package com.zalsalix.onedrv.onedrive.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import app.event.BaseUpCommand;
import app.trip.AdditionService;
import app.event.EventMessage;
import app.state.GlobalState;

import event.AppEvent;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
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

/**
 * Trip, route and booking commands as DphTaskManager routes them (svcid "dph" and "book", by cmd and duty status),
 * and the state a restarted service takes back.
 */
@RunWith(RobolectricTestRunner.class)
public class DphCommandsTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();

    private final List<BaseUpCommand> sent = new CopyOnWriteArrayList<>();
    private final List<AppEvent> events = new CopyOnWriteArrayList<>();
    private final AtomicInteger refreshes = new AtomicInteger();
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
    public void theGiveUpCommandCarriesLatitudeAsNorthThenLongitudeAsEast() throws Exception {
        GlobalState.useFilteredLocation = false;
        GlobalState.rawLatitude = 25.05;
        GlobalState.rawLongitude = 121.5;
        GlobalState.activeWorkId = "W1";
        try {
            manager.requestA81();
            drain();
            String a8 = sent.stream().map(c -> c.data).filter(d -> d.startsWith("A8/W1/")).findFirst().get();
            assertTrue(a8, a8.contains("/N/2503.000000/E/12130.000000/"));
        } finally {
            GlobalState.rawLatitude = GlobalState.rawLongitude = 0;
        }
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
        GlobalState.routeShapePoints.clear();
        GlobalState.lastNotice = "F2";
        route(new JSONObject().put("cmd", "req_trip_route").put("argStr", "F1"));
        long end = System.currentTimeMillis() + 1500;
        while (answered.get() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        drain();
        assertTrue(answered.get() > 0);
        assertTrue(GlobalState.routeShapePoints.isEmpty());

        GlobalState.lastNotice = "F1";
        route(new JSONObject().put("cmd", "req_trip_route").put("argStr", "F1"));
        end = System.currentTimeMillis() + 1500;
        while (GlobalState.routeShapePoints.isEmpty() && System.currentTimeMillis() < end) {
            drain();
        }
        assertEquals(2, GlobalState.routeShapePoints.size());
        assertEquals("F1", new JSONObject(asked.get()).getString("fareid"));
    }

    @Test
    public void updatedPointsKeepTheTripsAddedServiceUnlessTheAnswerHoldsOneForTheCurrentWork() throws Exception {
        GlobalState.activeWorkId = "W1";
        AdditionService service = new AdditionService("W1", new JSONObject().put("svc_fee", 20).put("drv_msg", "帶傘"));
        GlobalState.additionService = service;
        String points = "\"points\":[{\"addr\":\"A\",\"gpsx\":\"121.5\",\"gpsy\":\"25.0\"},"
                + "{\"addr\":\"B\",\"gpsx\":\"121.6\",\"gpsy\":\"25.1\"}],\"fixFare\":{\"fare\":280,\"fareid\":\"F7\"},\"isApp\":\"1\",\"fixFare_udt\":\"1\"";
        try {
            backend.reply("{" + points + "}");
            route(new JSONObject().put("cmd", "upd_points"));
            long end = System.currentTimeMillis() + 3000;
            while (GlobalState.stopList.state != 0 && System.currentTimeMillis() < end) {
                drain();
            }
            assertEquals("W1", GlobalState.stopList.sourceTag);
            assertSame(service, GlobalState.additionService);

            backend.reply("{" + points + ",\"dph_svc\":{\"svc_fee\":30}}");
            route(new JSONObject().put("cmd", "upd_points"));
            end = System.currentTimeMillis() + 3000;
            while (GlobalState.additionService == service && System.currentTimeMillis() < end) {
                drain();
            }
            assertEquals(30, GlobalState.additionService.getSvcFee());
        } finally {
            GlobalState.resetState();
        }
    }

    @Test
    public void etaIsAcknowledgedAlwaysButAppliedOnlyToTheCurrentTrip() throws Exception {
        GlobalState.activeWorkId = "W3";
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
        GlobalState.activeWorkId = "";
        route(new JSONObject().put("cmd", "BA1CS").put("dphState", 1).put("setzone", 0).put("zoneid", "Z1")
                .put("workid", "W3").put("paydone", "N").put("paybtn", "").put("lati", "25.0")
                .put("long", "121.5").put("precise", "1"));

        assertEquals(1, GlobalState.dutyStatus);
        assertEquals(1, GlobalState.dispatchMode);
        assertEquals("W3", GlobalState.activeWorkId);
    }

    @Subscribe
    public void onRefresh(app.analytics.ExtraCommand refresh) {
        refreshes.incrementAndGet();
    }

    /**
     * A trip's BA1CS comes with its eta_dur: the screens' refresh (STS) that BA1CS sends after it is still run, though
     * the eta cancels the earlier waits.
     */
    @Test
    public void aTripsRefreshOutlastsTheEtaThatFollowsIt() throws Exception {
        GlobalState.activeWorkId = "";
        refreshes.set(0);
        EventBus.getDefault().post(new EventMessage(new JSONObject().put("info", new JSONObject().put("svcid", "dph"))
                .put("data", new JSONObject().put("cmd", "BA1CS").put("dphState", 1).put("setzone", 0).put("zoneid", "Z1")
                        .put("workid", "W3").put("paydone", "N").put("paybtn", "").put("lati", "25.0")
                        .put("long", "121.5").put("precise", "1"))));
        route(new JSONObject().put("cmd", "eta_dur").put("wid", "W3").put("secs", 90));

        assertTrue(refreshes.get() > 0);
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
    public void aCancelledTripLooksUpSuggestedZonesTenSecondsLaterWhileBigDataIsOn() throws Exception {
        GlobalState.setBigDataEnabled(true);
        route(new JSONObject().put("cmd", "BA1CS").put("dphState", 0).put("setzone", 0).put("zoneid", "Z1")
                .put("workid", "").put("paydone", "N").put("paybtn", "").put("lati", "25.0")
                .put("long", "121.5").put("precise", "1"));
        assertTrue(GlobalState.isBigDataEnabled());

        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        drain();
        assertFalse(GlobalState.isBigDataEnabled());
        GlobalState.setBigDataEnabled(true);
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
        GlobalState.powerOn = true;
    }

    @Test
    public void anAcknowledgedPacketIsDroppedAndAStateCommandGoesByDutyStatus() throws Exception {
        GlobalState.dutyStatus = 0;
        EventBus.getDefault().post(new EventMessage(new JSONObject()
                .put("info", new JSONObject().put("svcid", "dph").put("ack", "1"))
                .put("data", new JSONObject().put("cmd", "BA0"))));
        drain();
        assertEquals(0, GlobalState.dutyStatus);

        // Syncing after the greeting, the fleet's BA1 puts the driver on duty, waiting for work.
        GlobalState.dutyStatus = -1;
        route(new JSONObject().put("cmd", "BA1").put("var_stop_flag", "").put("var_hurry_mode", 1)
                .put("var_hurry_sec", 120).put("var_abort_sec", 60));
        assertEquals(0, GlobalState.dutyStatus);

        // Rest (BA0) is taken only while waiting for work, not in a trip.
        GlobalState.dutyStatus = 1;
        GlobalState.dispatchMode = 3;
        route(new JSONObject().put("cmd", "BA0"));
        assertEquals(1, GlobalState.dutyStatus);
    }

    @Test
    public void aBookingPopupsKeyClosesItsOffer() throws Exception {
        GlobalState.dutyStatus = 0;
        GlobalState.extraInfo = new JSONObject().put("workid", "W9").put("type", "P1");
        EventBus.getDefault().post(new EventMessage(new JSONObject().put("info", new JSONObject().put("svcid", "book"))
                .put("data", new JSONObject().put("cmd", "PP").put("argStr", "6").put("type", "P1"))));
        drain();

        assertNull(GlobalState.extraInfo);
    }

    @Test
    public void aRestartedServiceTakesBackTheSavedModeEtaAndAddressFlag() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("DPH_VARS", 0).edit()
                .putString("bid_workid", "W8").putInt("sts_baby_mode", 2)
                .putBoolean("ignoreOffCarAddress", true).putLong("ignoreOffCarAddressTimestamp", 1234L)
                .putString("bid_eta_dur_work_id", "W8").putInt("bid_eta_second", 90).putLong("bid_eta_abs_time", 5678L)
                .commit();
        DphTaskManager restarted = Robolectric.setupService(DphTaskManager.class);
        try {
            assertEquals(2, GlobalState.inviteCount);
            assertTrue(GlobalState.isPendingRefresh);
            assertEquals(1234L, GlobalState.lastRefreshTime);
            assertEquals(5678L, GlobalState.lastSyncTime);
        } finally {
            LocalBackend.endTaskManager(restarted);
            GlobalState.activeWorkId = "";
            GlobalState.inviteCount = 0;
            GlobalState.isPendingRefresh = false;
            GlobalState.lastRefreshTime = 0L;
            GlobalState.unsentCount = 0;
            GlobalState.lastSyncTime = 0L;
        }
    }

    @Test
    public void removingTheAppsTaskEndsTheSession() {
        GlobalState.driverMid = "m1";
        GlobalState.orderList.add("W1");
        manager.onTaskRemoved(new Intent());

        assertNull(GlobalState.driverMid);
        assertTrue(GlobalState.orderList.isEmpty());
        assertNull(((com.zalsalix.onedrv.onedrive.MainApplication) RuntimeEnvironment.getApplication()).getTaskManager());
    }
}
