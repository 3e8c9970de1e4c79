package com.zalsalix.onedrv.onedrive.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.MainApplication;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.net2.PrefsHelper;
import app.state.GlobalState;
import testsupport.LocalBackend;

/** A dispatch popup: opened by MainActivity with the popup info, it closes once that info is gone. */
@RunWith(RobolectricTestRunner.class)
public class DphPopupActivityTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();

    /** A plain priced popup that expires in ten minutes. */
    private static final String POPUP = "{\"type\":\"B2\",\"workid\":\"w1\",\"msg\":\"{北門} 上車\",\"expiration_time\":"
            + (System.currentTimeMillis() / 1000 + 600) + "}";

    private ActivityController<DphPopupActivity> controller;

    /** The popup is marked active until destroyed, and later tests' orders are dropped while it is. */
    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    private DphPopupActivity open(JSONObject info) {
        Application app = RuntimeEnvironment.getApplication();
        DphTaskManager manager = Robolectric.buildService(DphTaskManager.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, DphTaskManager.class),
                new ComponentName(app, DphTaskManager.class), manager.onBind(new Intent()));
        ((MainApplication) app).bindTaskManager(null);
        shadowOf(Looper.getMainLooper()).idle();
        GlobalState.extraInfo = info;
        Intent intent = new Intent(app, DphPopupActivity.class).putExtra("data", new String[]{POPUP});
        // The stored orientation is the one the host's screen already has (none requested), so
        // the popup is built at once instead of after an orientation change.
        PrefsHelper.writeInt(app, PrefsHelper.dphVarsPrefs, "orientateScreen", -1);
        controller = Robolectric.buildActivity(DphPopupActivity.class, intent).setup();
        return controller.get();
    }

    @Test
    public void showsThePopupWhileItsInfoStands() throws Exception {
        DphPopupActivity popup = open(new JSONObject(POPUP));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(DphPopupActivity.isActive);
        assertFalse(popup.isFinishing());
        assertTrue(popup.isBusy());
    }

    @Test
    public void closesBackToTheMainScreenWhenItsInfoIsGone() {
        MainActivity.resultReturned = true;
        DphPopupActivity popup = open(null);
        assertTrue(popup.isFinishing());
        Intent next = shadowOf(popup).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
