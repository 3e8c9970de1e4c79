package com.zalsalix.onedrv.onedrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.StartUpTasksTest;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;
import com.zalsalix.onedrv.onedrive.services.TaxiMeterBleService;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import testsupport.LocalBackend;
import testsupport.MainLoop;

/** The loading screen: with the permissions given, it starts the services and the start-up tasks, then opens the main screen. */
@RunWith(RobolectricTestRunner.class)
public class LoadServiceActivityTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();

    private ServiceController<DphTaskManager> manager;

    /** The permissions given and the services the screen binds at hand. */
    private void servicesAndZones() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.RECORD_AUDIO);
        manager = Robolectric.buildService(DphTaskManager.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, DphTaskManager.class),
                new ComponentName(app, DphTaskManager.class), manager.get().onBind(new Intent()));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, TaxiMeterBleService.class),
                new ComponentName(app, TaxiMeterBleService.class),
                Robolectric.buildService(TaxiMeterBleService.class).create().get().onBind(new Intent()));
        // The zone lists answer, as the zone tasks only report done with zones in hand or cached.
        backend.on("/zoneApi/cgi/get.do/midZoneGet", exchange -> {
            byte[] out = StartUpTasksTest.ZONES.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
    }

    @Test
    public void opensTheMainScreenWithItsExtrasOnceServicesTasksAndNetworkAreReady() {
        servicesAndZones();
        Application app = RuntimeEnvironment.getApplication();
        Intent start = new Intent(app, LoadServiceActivity.class).putExtra("wid", "W1");
        LoadServiceActivity loading = Robolectric.buildActivity(LoadServiceActivity.class, start).setup().get();
        Intent[] next = new Intent[1];
        assertTrue(MainLoop.until(() -> (next[0] = shadowOf(loading).getNextStartedActivity()) != null
                && MainActivity.class.getName().equals(next[0].getComponent().getClassName())));
        assertEquals("W1", next[0].getStringExtra("wid"));
        assertTrue(loading.isFinishing());
        manager.destroy();
    }

    @Test
    public void offlineAtFirstItChecksTheNetworkAgainAndOpensTheMainScreenOnceOnline() throws Exception {
        servicesAndZones();
        AtomicBoolean offline = new AtomicBoolean(true);
        AtomicInteger dropped = new AtomicInteger();
        backend.on("/ccMqtt/cgi.py36/get.do/midGetMqttInfo", exchange -> {
            if (offline.get()) {
                dropped.incrementAndGet();
                exchange.close(); // no answer, and no connection left
                return;
            }
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        LoadServiceActivity loading = Robolectric.buildActivity(LoadServiceActivity.class).setup().get();
        assertTrue(MainLoop.until(() -> dropped.get() > 0));
        Thread.sleep(1000);
        offline.set(false);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(MainLoop.until(() -> shadowOf(loading).getNextStartedActivity() != null));
        manager.destroy();
    }
}
