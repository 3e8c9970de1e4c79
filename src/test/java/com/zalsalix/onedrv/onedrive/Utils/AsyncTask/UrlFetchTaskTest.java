package com.zalsalix.onedrv.onedrive.Utils.AsyncTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.LocalBackend;

/** UrlFetchTask posts its params as a multipart form and hands the reply, or "" on any failure, to the listener. */
@RunWith(RobolectricTestRunner.class)
public class UrlFetchTaskTest {
    @Rule
    public final LocalBackend backend = LocalBackend.withoutBackendProperty().reply("{\"status\":\"OK\"}");

    @Before
    public void routeBroken() {
        backend.on("/broken", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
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
        task.setUrl(backend.url("/sms"));
        task.putParam("param", "{\"carno5\":\"\"}");

        assertEquals("{\"status\":\"OK\"}", run(task, result));
        String body = backend.body(StandardCharsets.ISO_8859_1);
        assertTrue(body.contains("Content-Disposition: form-data; name=\"param\""));
        assertTrue(body.contains("{\"carno5\":\"\"}"));
    }

    @Test
    public void reportsEmptyTextWithoutUrlOrOnServerError() throws Exception {
        AtomicReference<Object> noUrl = new AtomicReference<>();
        assertEquals("", run(new UrlFetchTask(noUrl::set), noUrl));

        AtomicReference<Object> failed = new AtomicReference<>();
        UrlFetchTask task = new UrlFetchTask(failed::set);
        task.setUrl(backend.url("/broken"));
        assertEquals("", run(task, failed));
    }
}
