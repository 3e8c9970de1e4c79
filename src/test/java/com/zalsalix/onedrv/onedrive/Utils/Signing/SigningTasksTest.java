package com.zalsalix.onedrv.onedrive.Utils.Signing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import androidx.core.util.Pair;

import com.sun.net.httpserver.HttpServer;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The signing payment's server calls: the accounts of a phone, and the polled transaction result. */
@RunWith(RobolectricTestRunner.class)
public class SigningTasksTest {
    private HttpServer server;
    private volatile String path;
    private volatile String request;
    private volatile String answer;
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

    @Before
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            path = exchange.getRequestURI().getPath();
            request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] out = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        System.setProperty("app.backend", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stop() {
        System.clearProperty("app.backend");
        server.stop(0);
    }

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
        answer = "{\"Svc\":1,\"Api_ret\":1,\"payload\":{\"pkt_json\":[{\"ppe_id\":\"P1\",\"cname\":\"Acme\",\"bill_type\":\"1\"},"
                + "{\"ppe_id\":\"P2\",\"cname\":\"Beta\",\"bill_type\":\"2\"}]}}";
        run(new GetSigning("0912345678", listener));
        assertEquals("/ebill/ppe_exec_sp.php", path);
        JSONObject sent = new JSONObject(request);
        assertEquals("uinfo2V4", sent.getString("exec_spid"));
        assertEquals("0912345678", sent.getString("tel"));
        ArrayList<?> accounts = (ArrayList<?>) success;
        assertEquals(2, accounts.size());
        assertEquals("Beta", ((SigningBean) accounts.get(1)).getCompanyName());

        answer = "{\"Svc\":1,\"Api_ret\":0,\"Msg\":\"查無籤單\"}";
        run(new GetSigning("0912345678", listener));
        assertNull(success);
        assertEquals("查無籤單", failure);
    }

    @Test
    public void transactionResultIsPaidOnOkStillPendingOnPollingAndAFailureOtherwise() throws Exception {
        answer = "{\"status\":\"POLLING\"}";
        run(new GetTransResult("W9", listener));
        assertEquals("/paycmd/cgi/get.do/midPayWidGet", path);
        assertEquals("W9", new JSONObject(request).getString("work_id"));
        assertEquals(Integer.valueOf(GetTransResult.STATUS_POLLING), ((Pair<?, ?>) success).first);

        answer = "{\"status\":\"OK\",\"msg\":\"付款完成\"}";
        run(new GetTransResult("W9", listener));
        assertEquals(Integer.valueOf(GetTransResult.STATUS_OK), ((Pair<?, ?>) success).first);
        assertEquals("付款完成", ((Pair<?, ?>) success).second);

        answer = "{\"status\":\"FAIL\",\"msg\":\"交易失敗\"}";
        run(new GetTransResult("W9", listener));
        assertEquals("交易失敗", failure);
    }
}
