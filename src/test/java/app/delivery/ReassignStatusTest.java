package app.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import app.net2.Result;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The voucher card's reassign check (the booking's state is asked for, a bad reply is a failure)
 * and the reassign dialog's cancel, folded as the dialog folds it.
 */
@RunWith(RobolectricTestRunner.class)
public class ReassignStatusTest {
    private HttpServer server;
    private volatile String reply;
    private volatile String method;
    private volatile String body;

    @Before
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            method = exchange.getRequestMethod();
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                in.transferTo(buf);
                body = buf.toString(StandardCharsets.UTF_8);
            }
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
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

    @Test
    public void stateOfTheBookingComesBack() throws Exception {
        reply = "{\"status\":\"OK\",\"state\":\"query\",\"content\":\"改派媒合中\"}";
        ReassignStatusTask.Status status = new ReassignStatusTask("W123").fetch();
        assertEquals("query", status.getState());
        assertEquals("改派媒合中", status.getContent());
        assertEquals("PUT", method);
        assertEquals("W123", new JSONObject(body).getString("wid"));
    }

    @Test
    public void unreadableReplyIsAFailure() {
        reply = "not json";
        try {
            new ReassignStatusTask("W123").fetch();
            fail("a reply that is no JSON must fail the check");
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("非預期錯誤"));
        }
    }

    private static String cancel(String wid) throws InterruptedException {
        Result<CancelReassignApiResult> result = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, cont) -> new CancelReassignRepository().cancelReassign(wid, cont));
        return result.fold(ok -> "ok:" + ok.getMessage(), error -> "fail:" + error);
    }

    @Test
    public void cancelSendsTheBookingAndHandsBackTheServersMessage() throws Exception {
        reply = "{\"status\":\"OK\",\"message\":\"已取消改派\"}";
        assertEquals("ok:已取消改派", cancel("W9"));
        assertEquals("PUT", method);
        assertEquals("W9", new JSONObject(body).getString("wid"));
    }

    @Test
    public void cancelWithoutAStatusFoldsToTheFailureText() throws Exception {
        reply = "{\"message\":\"x\"}";
        assertEquals("fail:發生非預期錯誤，請稍後再試", cancel("W9"));
    }
}
