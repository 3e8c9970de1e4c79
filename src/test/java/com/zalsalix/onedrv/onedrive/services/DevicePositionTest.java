package com.zalsalix.onedrv.onedrive.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import app.event.EventMessage;
import app.state.GlobalState;

import event.AppEvent;

import java.lang.reflect.Proxy;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import testsupport.LocalBackend;
import testsupport.MainLoop;

/** The device's GPS as the dispatch service follows it: the position, the trip's arrival check, the GPS state and the provider. */
@RunWith(RobolectricTestRunner.class)
public class DevicePositionTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();

    private final List<Integer> gpsStates = new CopyOnWriteArrayList<>();
    private DphTaskManager manager;

    @Subscribe
    public void onApp(AppEvent event) {
        if (event.type.equals("sts_gps_ok")) gpsStates.add(event.code);
    }

    @Before
    public void start() {
        EventBus.getDefault().register(this);
        manager = Robolectric.setupService(DphTaskManager.class);
        drain();
    }

    /** The task manager is ended by the backend rule (LocalBackend); the state it set is reset. */
    @After
    public void stop() {
        EventBus.getDefault().unregister(this);
        GlobalState.resetState();
    }

    private static void drain() {
        for (int i = 0; i < 5; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        }
    }

    private static LocationManager gps() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    private static void fix(double lat, double lng) {
        fix(lat, lng, false);
    }

    private static void fix(double lat, double lng, boolean mock) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setMock(mock);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(gps()).simulateLocation(fix);
        drain();
    }

    @Test
    public void aFixNearThePickUpIsThePositionAndReportsTheApproach() throws Exception {
        AtomicReference<String> approach = backend.answer("/ccapp/cgi/get.do/widDrvApproach", "{}");
        GlobalState.driverMid = "M1";
        // the server restores a trip on its way to the pick-up (lati / long), with precise arrival
        EventBus.getDefault().post(new EventMessage(new JSONObject().put("info", new JSONObject().put("svcid", "dph"))
                .put("data", new JSONObject().put("cmd", "BA1CS").put("dphState", 1).put("setzone", 0).put("zoneid", "")
                        .put("workid", "W1").put("paydone", "").put("paybtn", "").put("lati", "25.0478")
                        .put("long", "121.5170").put("precise", "1"))));
        drain();

        fix(25.0480, 121.5172);
        assertEquals(25.0480, GlobalState.getCurrentLatitude(), 0);
        assertEquals(121.5172, GlobalState.getCurrentLongitude(), 0);
        assertTrue(MainLoop.until(() -> approach.get() != null));
        JSONObject sent = new JSONObject(approach.get().substring(approach.get().indexOf(' ') + 1));
        assertEquals("W1", sent.getString("work_id"));
        assertEquals(30, sent.getInt("dist"));
        assertEquals(121.5172, sent.getDouble("x"), 0);
        assertEquals(25.0480, sent.getDouble("y"), 0);
    }

    @Test
    public void aMockFixBarsTheQueueKeyUntilARealOneComes() throws Exception {
        GlobalState.orderStage = 9;
        fix(25.0, 121.5, true);
        manager.pressDispatchButton();
        assertEquals(0, GlobalState.fareType);

        fix(25.0, 121.5);
        manager.pressDispatchButton();
        assertEquals(1, GlobalState.fareType);
    }

    @Test
    public void theGpsStateFollowsFixesAndTheProviderWhichAlsoReachesTheScreen() throws Exception {
        AtomicInteger settingsChecks = new AtomicInteger();
        manager.setUiCallback((DphTaskManager.DphUiCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{DphTaskManager.DphUiCallback.class}, (proxy, method, args) -> {
                    if (method.getName().equals("clearPopup")) settingsChecks.incrementAndGet();
                    return method.getReturnType() == int.class ? 0 : null;
                }));

        fix(25.0, 121.5);
        fix(25.1, 121.6);
        assertEquals(List.of(1), gpsStates);
        assertEquals(1, GlobalState.messageCursor);

        shadowOf(gps()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        drain();
        assertEquals(List.of(1, 0), gpsStates);
        assertEquals(1, settingsChecks.get());

        shadowOf(gps()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        drain();
        assertEquals(2, settingsChecks.get());
        fix(25.2, 121.7);
        assertEquals(List.of(1, 0, 1), gpsStates);
        assertEquals(25.2, GlobalState.rawLatitude, 0);
    }
}
