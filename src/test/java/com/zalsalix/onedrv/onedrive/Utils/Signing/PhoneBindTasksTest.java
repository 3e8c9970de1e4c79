package com.zalsalix.onedrv.onedrive.Utils.Signing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import app.state.GlobalState;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.LocalBackend;

/**
 * The signing page's phone binding: GetPhoneTask asks for the phone of a work id, and
 * DelMvpnBindPhoneTask removes the driver's binding; each reports the server's status.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneBindTasksTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();

    private final Context context = RuntimeEnvironment.getApplication();
    private final Object[] result = new Object[1];

    @After
    public void reset() {
        GlobalState.resetState();
    }

    private Object await() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (result[0] == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Object r = result[0];
        result[0] = null;
        return r;
    }

    private GetPhoneTask.GetPhoneBean phone(String workId) throws InterruptedException {
        new GetPhoneTask(context, workId, r -> result[0] = r).execute();
        return (GetPhoneTask.GetPhoneBean) await();
    }

    @Test
    public void thePhoneOfAWorkIdComesBackWithThatWorkId() throws Exception {
        GlobalState.driverMvpn = "D88";
        backend.reply("{\"status\":\"OK\",\"phone\":\"0912345678\",\"wid_phone\":\"0987\"}");

        GetPhoneTask.GetPhoneBean bean = phone("W5");

        assertEquals("OK", bean.status);
        assertEquals("0912345678", bean.phone);
        assertEquals("0987", bean.widPhone);
        assertEquals("W5", bean.wid);
        JSONObject sent = new JSONObject(backend.body());
        assertEquals("W5", sent.getString("work_id"));
        assertEquals("D88", sent.getString("mvpn"));
        assertEquals("/paycmd/cgi/get.do/mvpnGetPhpone", backend.path());
    }

    @Test
    public void pollingPassesThroughWithoutPhoneAndAnUnreadableReplyStaysErrE() throws Exception {
        backend.reply("{\"status\":\"POLLING\",\"phone\":\"0912\"}");
        GetPhoneTask.GetPhoneBean bean = phone("W5");
        assertEquals("POLLING", bean.status);
        assertEquals("", bean.phone);

        backend.reply("");
        assertEquals(GetPhoneTask.STATUS_EXECUTE_ERR, phone("W5").status);
    }

    @Test
    public void unbindingSendsTheDriverAndReportsOkTheMessageOrErrL() throws Exception {
        GlobalState.driverMvpn = "D88";
        backend.reply("{\"status\":\"OK\"}");
        new DelMvpnBindPhoneTask(context, r -> result[0] = r).execute();
        assertEquals("OK", await());
        assertEquals("D88", new JSONObject(backend.body()).getString("mvpn"));

        backend.reply("{\"status\":\"ERR\",\"msg\":\"未綁定\"}");
        new DelMvpnBindPhoneTask(context, r -> result[0] = r).execute();
        assertEquals("未綁定", await());

        backend.reply("<html>");
        new DelMvpnBindPhoneTask(context, r -> result[0] = r).execute();
        assertEquals("ERR_L", await());
    }
}
