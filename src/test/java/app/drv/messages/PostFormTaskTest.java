package app.drv.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** PostFormTask posts its params as a form and reports success, or the server's err_msg. */
@RunWith(RobolectricTestRunner.class)
public class PostFormTaskTest {
    private HttpServer server;
    private final AtomicReference<String> receivedBody = new AtomicReference<>();
    private volatile int status = 200;
    private volatile String reply = "{}";

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/form", exchange -> {
            receivedBody.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String[] post(HashMap<String, String> params) throws InterruptedException {
        String[] result = new String[2];
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/form";
        new PostFormTask(url, params, new ResultTask.ResultListener<String>() {
            @Override
            public void onSuccess(String obj) {
                result[0] = "ok";
            }

            @Override
            public void onFail(String errorMessage) {
                result[0] = "fail";
                result[1] = errorMessage;
            }
        }).execute();
        long deadline = System.currentTimeMillis() + 10000;
        while (result[0] == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result;
    }

    @Test
    public void postsEveryParamAndReportsSuccess() throws Exception {
        HashMap<String, String> params = new HashMap<>();
        params.put("mid", "B001");
        params.put("sn", "42");

        String[] result = post(params);

        assertEquals("ok", result[0]);
        assertTrue(receivedBody.get().contains("mid=B001"));
        assertTrue(receivedBody.get().contains("sn=42"));
    }

    @Test
    public void reportsTheServersErrorTextOrTheFormatError() throws Exception {
        status = 400;
        reply = "{\"err_msg\":\"訊息不存在\"}";
        assertEquals("訊息不存在", post(new HashMap<>())[1]);

        reply = "not json";
        assertEquals("格式錯誤", post(new HashMap<>())[1]);
    }
}
