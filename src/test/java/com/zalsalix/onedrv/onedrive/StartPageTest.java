package com.zalsalix.onedrv.onedrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zalsalix.onedrv.onedrive.ui.register.RecommendActivity;
import com.zalsalix.onedrv.onedrive.ui.register.WaitVerifyActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import testsupport.LocalBackend;
import testsupport.MainScreen;

/** The launcher: it opens with its views, logs the device in and goes on by the login answer. */
@RunWith(RobolectricTestRunner.class)
public class StartPageTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();

    /** Waits for the login thread's answer to reach the screen: the next screen, or the retry button. */
    private Intent awaitLogin(StartPage page) throws InterruptedException {
        View retry = page.findViewById(R.id.start_retry);
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(page).getNextStartedActivity();
            if (next != null) return next;
            if (retry.getVisibility() == View.VISIBLE) return null;
        }
        return null;
    }

    @Test
    public void opensWithItsViewsAndGoesOnWhenTheLoginIsOk() throws Exception {
        backend.reply("{\"status\":\"OK\"}");
        StartPage page = Robolectric.buildActivity(StartPage.class).setup().get();
        assertEquals(View.VISIBLE, page.findViewById(R.id.start_status).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.start_retry).getVisibility());

        Intent next = awaitLogin(page);

        assertNotNull(next);
        assertEquals(LoadPermissionActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(backend.body().contains("\"uuid\""));
        assertTrue(page.isFinishing());
    }

    @Test
    public void aStateToVerifyOpensTheWaitingScreen() throws Exception {
        backend.reply("{\"status\":\"OK\",\"state\":\"waitVerify\"}");
        StartPage page = Robolectric.buildActivity(StartPage.class).setup().get();

        Intent next = awaitLogin(page);

        assertNotNull(next);
        assertEquals(WaitVerifyActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aPushWaitingForTheLicenceReachesTheRegistrationScreenAsItsEvent() throws Exception {
        backend.reply("{\"status\":\"OK\",\"state\":\"waitUpload\"}");
        Intent push = new Intent(RuntimeEnvironment.getApplication(), StartPage.class)
                .putExtra("page", "upgradeResult").putExtra("param", "{\"code\":\"R1\"}");
        StartPage page = Robolectric.buildActivity(StartPage.class, push).setup().get();

        Intent next = awaitLogin(page);

        assertEquals(RecommendActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("upgradeResult", next.getBundleExtra("event").getString("page"));
        assertEquals("{\"code\":\"R1\"}", next.getBundleExtra("event").getString("param"));
    }

    @Test
    public void aFailedLoginStaysWithRetryAndTheSameDeviceIdIsSentAgain() throws Exception {
        backend.status(500).reply("down");
        StartPage page = Robolectric.buildActivity(StartPage.class).setup().get();

        assertNull(awaitLogin(page));
        assertEquals("登入失敗，請確認網路連線", ((TextView) page.findViewById(R.id.start_status)).getText().toString());
        String firstBody = backend.body();

        page.findViewById(R.id.start_retry).performClick();
        assertEquals(View.GONE, page.findViewById(R.id.start_retry).getVisibility());
        assertNull(awaitLogin(page));
        assertEquals(firstBody, backend.body());
        assertEquals(RuntimeEnvironment.getApplication().getClass(), MainApplication.class);
    }

    @Test
    public void thePermissionStepsAskForNotificationsThenExactAlarmsThenOpenTheLoadingScreen() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.RECORD_AUDIO);
        LoadPermissionActivity steps = Robolectric.buildActivity(LoadPermissionActivity.class).setup().get();

        MainScreen.tap(ShadowDialog.getLatestDialog(), "了解");
        ShadowActivity.PermissionsRequest asked = shadowOf(steps).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        steps.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        ShadowActivity.IntentForResult settings = shadowOf(steps).getNextStartedActivityForResult();
        assertEquals("android.settings.REQUEST_SCHEDULE_EXACT_ALARM", settings.intent.getAction());
        shadowOf(steps).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(LoadServiceActivity.class.getName(), shadowOf(steps).getNextStartedActivity().getComponent().getClassName());
    }
}
