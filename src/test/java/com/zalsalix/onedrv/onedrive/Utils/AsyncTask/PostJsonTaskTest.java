package com.zalsalix.onedrv.onedrive.Utils.AsyncTask;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.LocalBackend;

/**
 * PostJsonTask POSTs its JSON and hands the reply text (or "" on failure) to
 * the callback; RequestTask GETs a URL and returns the body. Both reach this machine through the
 * app.backend setting.
 */
@RunWith(RobolectricTestRunner.class)
public class PostJsonTaskTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();

    @Before
    public void echoPath() {
        backend.on("/", exchange -> {
            byte[] reply = ("{\"status\":\"OK\",\"path\":\"" + exchange.getRequestURI().getPath() + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
    }

    private String seen() {
        return backend.method() + " " + backend.uri() + " " + backend.header("Content-Type") + " " + backend.body();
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
        assertEquals("POST /driver/report application/json; charset=utf-8 {\"mid\":\"X000TEST000\"}", seen());
    }

    @Test
    public void unreachableServerGivesEmptyText() throws Exception {
        backend.stop();
        AtomicReference<Object> result = new AtomicReference<>();
        new PostJsonTask("https://api.service.example/driver/report", new JSONObject(), result::set).execute();
        assertEquals("", await(result));
    }

    @Test
    public void requestTaskReturnsBody() throws Exception {
        String body = new RequestTask("https://api.service.example/help/list?id=7").execute().get(5, TimeUnit.SECONDS);
        assertEquals("{\"status\":\"OK\",\"path\":\"/help/list\"}", body);
        assertEquals("GET /help/list?id=7 null ", seen());
    }
}
