package com.zalsalix.onedrv.onedrive.Utils.AsyncTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** UrlFetchTask posts its params as a multipart form and hands the reply, or "" on any failure, to the listener. */
@RunWith(RobolectricTestRunner.class)
public class UrlFetchTaskTest {
    private HttpServer server;
    private final AtomicReference<String> received = new AtomicReference<>();

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sms", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            received.set(body.toString(StandardCharsets.ISO_8859_1));
            byte[] reply = "{\"status\":\"OK\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.createContext("/broken", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Object run(UrlFetchTask task, AtomicReference<Object> result) throws InterruptedException {
        task.execute();
        for (int i = 0; i < 200 && result.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result.get();
    }

    @Test
    public void postsParamsAsMultipartAndReportsReply() throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        UrlFetchTask task = new UrlFetchTask(result::set);
        task.setUrl(url("/sms"));
        task.putParam("param", "{\"carno5\":\"\"}");

        assertEquals("{\"status\":\"OK\"}", run(task, result));
        String body = received.get();
        assertTrue(body.contains("Content-Disposition: form-data; name=\"param\""));
        assertTrue(body.contains("{\"carno5\":\"\"}"));
    }

    @Test
    public void reportsEmptyTextWithoutUrlOrOnServerError() throws Exception {
        AtomicReference<Object> noUrl = new AtomicReference<>();
        assertEquals("", run(new UrlFetchTask(noUrl::set), noUrl));

        AtomicReference<Object> failed = new AtomicReference<>();
        UrlFetchTask task = new UrlFetchTask(failed::set);
        task.setUrl(url("/broken"));
        assertEquals("", run(task, failed));
    }
}
