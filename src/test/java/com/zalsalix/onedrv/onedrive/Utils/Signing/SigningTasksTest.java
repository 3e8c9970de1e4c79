package com.zalsalix.onedrv.onedrive.Utils.Signing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import androidx.core.util.Pair;

import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import testsupport.LocalBackend;

/** The signing payment's server calls: the accounts of a phone, and the polled transaction result. */
@RunWith(RobolectricTestRunner.class)
public class SigningTasksTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();

    private Object success;
    private String failure;
    private boolean done;

    private final ResultTask.ResultListener listener = new ResultTask.ResultListener() {
        @Override
        public void onSuccess(Object obj) {
            success = obj;
            done = true;
        }

        @Override
        public void onFail(String errorMessage) {
            failure = errorMessage;
            done = true;
        }
    };

    private void run(ResultTask task) throws Exception {
        done = false;
        success = null;
        failure = null;
        task.start();
        long end = System.currentTimeMillis() + 5000;
        while (!done && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done);
    }

    @Test
    public void signingLookupListsThePhonesAccountsOrFailsWithTheServersMessage() throws Exception {
        backend.reply("{\"Svc\":1,\"Api_ret\":1,\"payload\":{\"pkt_json\":[{\"ppe_id\":\"P1\",\"cname\":\"Acme\",\"bill_type\":\"1\"},"
                + "{\"ppe_id\":\"P2\",\"cname\":\"Beta\",\"bill_type\":\"2\"}]}}");
        run(new GetSigning("0912345678", listener));
        assertEquals("/ebill/ppe_exec_sp.php", backend.path());
        JSONObject sent = new JSONObject(backend.body());
        assertEquals("uinfo2V4", sent.getString("exec_spid"));
        assertEquals("0912345678", sent.getString("tel"));
        ArrayList<?> accounts = (ArrayList<?>) success;
        assertEquals(2, accounts.size());
        assertEquals("Beta", ((SigningBean) accounts.get(1)).getCompanyName());

        backend.reply("{\"Svc\":1,\"Api_ret\":0,\"Msg\":\"查無籤單\"}");
        run(new GetSigning("0912345678", listener));
        assertNull(success);
        assertEquals("查無籤單", failure);
    }

    @Test
    public void aSigningPaymentStartsWithThePositionAndTheTimeOfIt() throws Exception {
        SigningBean account = new com.google.gson.Gson().fromJson("{\"ppe_id\":\"P1\",\"cname\":\"Acme\",\"bill_type\":\"1\"}", SigningBean.class);
        backend.reply("{\"status\":\"OK\",\"work_id\":\"T1\"}");
        run(new StartTrans("W1", "0912345678", 300, account, null, listener));

        assertEquals("/paycmd/cgi/get.do/mid2PayHostGwRequest", backend.path());
        JSONObject dispatch = new JSONObject(backend.body()).getJSONObject("dispatch");
        assertTrue(dispatch.getString("user_gps_dt").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("T1", success);
    }

    @Test
    public void transactionResultIsPaidOnOkStillPendingOnPollingAndAFailureOtherwise() throws Exception {
        backend.reply("{\"status\":\"POLLING\"}");
        run(new GetTransResult("W9", listener));
        assertEquals("/paycmd/cgi/get.do/midPayWidGet", backend.path());
        assertEquals("W9", new JSONObject(backend.body()).getString("work_id"));
        assertEquals(Integer.valueOf(GetTransResult.STATUS_POLLING), ((Pair<?, ?>) success).first);

        backend.reply("{\"status\":\"OK\",\"msg\":\"付款完成\"}");
        run(new GetTransResult("W9", listener));
        assertEquals(Integer.valueOf(GetTransResult.STATUS_OK), ((Pair<?, ?>) success).first);
        assertEquals("付款完成", ((Pair<?, ?>) success).second);

        backend.reply("{\"status\":\"FAIL\",\"msg\":\"交易失敗\"}");
        run(new GetTransResult("W9", listener));
        assertEquals("交易失敗", failure);
    }
}
