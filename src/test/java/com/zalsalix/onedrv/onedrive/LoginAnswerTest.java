package com.zalsalix.onedrv.onedrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.menuconfig.ServiceConfig;
import app.state.GlobalState;
import testsupport.LocalBackend;

/** What the launcher keeps of a login answer: the screens after it read these, not the answer. */
@RunWith(RobolectricTestRunner.class)
public class LoginAnswerTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();

    @Test
    public void theDriverTheStateMessageAndTheSwitchesAreKept() throws Exception {
        backend.reply("{\"status\":\"OK\",\"state\":\"waitVerify\",\"msg\":\"請洽客服\","
                + "\"data\":{\"mid\":\"m7\",\"gprsno\":\"g7\",\"carNo\":\"ABC-123\",\"book\":\"yes\"}}");
        StartPage page = Robolectric.buildActivity(StartPage.class).setup().get();
        Intent next = null;
        long deadline = System.currentTimeMillis() + 10000;
        while (next == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(page).getNextStartedActivity();
        }

        assertNotNull(next);
        assertEquals("m7", GlobalState.driverMid);
        assertEquals("g7", GlobalState.gprsNo);
        assertEquals("ABC-123", GlobalState.carNo);
        assertEquals("請洽客服", GlobalState.loginFailedMessage);
        assertEquals(ServiceConfig.FunctionState.FUNCTION_ENABLED, GlobalState.getServiceConfig().getBook());
        assertEquals(ServiceConfig.FunctionState.FUNCTION_GONE, GlobalState.getServiceConfig().getPostBtn());
    }
}
