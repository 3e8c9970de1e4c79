package com.zalsalix.onedrv.onedrive.Utils.AsyncTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.zalsalix.onedrv.onedrive.Utils.AsyncTask.StartTasks.context;
import static com.zalsalix.onedrv.onedrive.Utils.AsyncTask.StartTasks.pref;
import static com.zalsalix.onedrv.onedrive.Utils.AsyncTask.StartTasks.runToDone;

import app.net2.PrefsHelper;
import app.net2.RouteStop;
import app.state.GlobalState;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.LocalBackend;
import testsupport.MainLoop;

/** The bound phones: a PhoneInfo with both SMS numbers and the last-four summary when OK; nothing for another status. */
@RunWith(RobolectricTestRunner.class)
public class PhoneInfoTaskTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();

    @Test
    public void okGivesThePhoneInfo() throws Exception {
        GlobalState.routeId = "M1";
        backend.reply("{\"status\":\"OK\",\"sms_one\":\"a\",\"sms_phone\":\"b\",\"main_phone_last4\":\"1234\",\"onedrv_phone_last4\":\"5678\"}");
        AtomicReference<Object> out = new AtomicReference<>();
        new PhoneInfoTask(out::set).execute();
        assertTrue(MainLoop.until(() -> out.get() != null));
        PhoneInfoTask.PhoneInfo info = (PhoneInfoTask.PhoneInfo) out.get();
        assertEquals("a", info.smsOne);
        assertEquals("電話1末四碼:1234\n電話2末四碼:5678", info.summary);
        assertEquals("M1", new JSONObject(backend.body()).getString("mid"));
    }

    @Test
    public void anotherStatusGivesNothing() throws Exception {
        backend.reply("{\"status\":\"ERR\"}");
        AtomicReference<Object> out = new AtomicReference<>();
        StartTasks.runThrough(new PhoneInfoTask(out::set));
        assertEquals(null, out.get());
    }
}
