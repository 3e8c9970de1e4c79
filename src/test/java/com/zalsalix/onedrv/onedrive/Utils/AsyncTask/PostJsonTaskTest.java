package com.zalsalix.onedrv.onedrive.Utils.AsyncTask;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * PostJsonTask POSTs its JSON and hands the reply text (or "" on failure) to
 * the callback; RequestTask GETs a URL and returns the body. Both reach this machine through the
 * app.backend setting.
 */
@RunWith(RobolectricTestRunner.class)
public class PostJsonTaskTest {
    private HttpServer server;
    private final AtomicReference<String> seen = new AtomicReference<>();

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            exchange.getRequestBody().transferTo(body);
            seen.set(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("Content-Type") + " " + body.toString(StandardCharsets.UTF_8));
            byte[] reply = ("{\"status\":\"OK\",\"path\":\"" + exchange.getRequestURI().getPath() + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        System.setProperty("app.backend", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        System.clearProperty("app.backend");
        server.stop(0);
    }

    private Object await(AtomicReference<Object> result) throws InterruptedException {
        for (int i = 0; i < 300 && result.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result.get();
    }

    @Test
    public void postsJsonAndHandsReplyToCallback() throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        new PostJsonTask("https://api.service.example/driver/report", new JSONObject().put("mid", "X000TEST000"), result::set).execute();

        assertEquals("{\"status\":\"OK\",\"path\":\"/driver/report\"}", await(result));
        assertEquals("POST /driver/report application/json; charset=utf-8 {\"mid\":\"X000TEST000\"}", seen.get());
    }

    @Test
    public void unreachableServerGivesEmptyText() throws Exception {
        server.stop(0);
        AtomicReference<Object> result = new AtomicReference<>();
        new PostJsonTask("https://api.service.example/driver/report", new JSONObject(), result::set).execute();
        assertEquals("", await(result));
    }

    @Test
    public void requestTaskReturnsBody() throws Exception {
        String body = new RequestTask("https://api.service.example/help/list?id=7").execute().get(5, TimeUnit.SECONDS);
        assertEquals("{\"status\":\"OK\",\"path\":\"/help/list\"}", body);
        assertEquals("GET /help/list?id=7 null ", seen.get());
    }
}
