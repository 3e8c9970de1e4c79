package com.zalsalix.onedrv.onedrive.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import com.zalsalix.onedrv.onedrive.MainApplication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import testsupport.LocalBackend;

/** The services the loading screen starts run in the foreground under the application's keep-alive notification. */
@RunWith(RobolectricTestRunner.class)
public class KeepAliveNotificationTest {
    /** The task manager's start-up requests go to this machine. */
    @Rule
    public final LocalBackend backend = new LocalBackend();

    @Test
    public void theStartedServicesPostTheKeepAliveNotification() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        app.setupNotifications();
        ServiceController<DphTaskManager> manager = Robolectric.buildService(DphTaskManager.class).create().startCommand(0, 1);
        ServiceController<TaxiMeterBleService> meter = Robolectric.buildService(TaxiMeterBleService.class).create().startCommand(0, 1);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertSame(app.getNotification(), shadowOf(notifications).getNotification(MainApplication.KEEP_ALIVE_ID));
        assertEquals(MainApplication.KEEP_ALIVE_ID, shadowOf(manager.get()).getLastForegroundNotificationId());
        assertEquals(MainApplication.KEEP_ALIVE_ID, shadowOf(meter.get()).getLastForegroundNotificationId());
        meter.destroy();
        manager.destroy();
    }
}
