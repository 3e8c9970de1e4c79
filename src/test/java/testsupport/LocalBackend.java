package testsupport;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.rules.ExternalResource;

/**
 * A local HTTP server on 127.0.0.1 for one test: records the last request (method, path, query,
 * body), answers the canned reply (or a path's own handler), and points "app.backend" at itself.
 */
public class LocalBackend extends ExternalResource {
    private final boolean setBackendProperty;
    private final Map<String, HttpHandler> routes = new ConcurrentHashMap<>();
    private final AtomicInteger hits = new AtomicInteger();
    private HttpServer server;
    private volatile int status = 200;
    private volatile byte[] reply = "{}".getBytes(StandardCharsets.UTF_8);
    private volatile String method;
    private volatile String path;
    private volatile String query;
    private volatile String rawQuery;
    private volatile String uri;
    private volatile byte[] body;
    private volatile Headers headers;

    /** A server that "app.backend" points at while the test runs. */
    public LocalBackend() {
        this(true);
    }

    private LocalBackend(boolean setBackendProperty) {
        this.setBackendProperty = setBackendProperty;
    }

    /** A server the test addresses by {@link #url(String)}; "app.backend" is left alone. */
    public static LocalBackend withoutBackendProperty() {
        return new LocalBackend(false);
    }

    @Override
    protected void before() throws IOException {
        endTaskManagers();
        // The bus's main-thread poster waits for the message it last sent the main looper; a test that ended before
        // that message ran dropped it with the looper's queue, and the bus would deliver nothing on the main thread again.
        // Its queue (earlier tests' events) is dropped too.
        Object poster = org.robolectric.util.ReflectionHelpers.getField(org.greenrobot.eventbus.EventBus.getDefault(), "mainThreadPoster");
        Object queue = org.robolectric.util.ReflectionHelpers.getField(poster, "queue");
        org.robolectric.util.ReflectionHelpers.setField(queue, "head", null);
        org.robolectric.util.ReflectionHelpers.setField(queue, "tail", null);
        org.robolectric.util.ReflectionHelpers.setField(poster, "handlerActive", false);
        // FileProvider keeps the roots it first read, under the data folder of the test that asked; dropped.
        org.robolectric.util.ReflectionHelpers.<Map<?, ?>>getStaticField(androidx.core.content.FileProvider.class, "sCache").clear();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            query = exchange.getRequestURI().getQuery();
            rawQuery = exchange.getRequestURI().getRawQuery();
            uri = exchange.getRequestURI().toString();
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            headers = exchange.getRequestHeaders();
            HttpHandler route = route(path);
            if (route != null) {
                route.handle(exchange);
                return;
            }
            byte[] out = reply;
            exchange.sendResponseHeaders(status, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        if (setBackendProperty) {
            System.setProperty("app.backend", url(""));
        }
    }

    @Override
    protected void after() {
        endTaskManagers();
        if (setBackendProperty) {
            System.clearProperty("app.backend");
        }
        server.stop(0);
    }

    /**
     * The task managers earlier tests started (EventBus's default bus and the loopers outlive a test in this JVM)
     * leave the bus and their "TimerThread" loopers quit, so that none of their requests reaches this test's server.
     */
    private static void endTaskManagers() {
        for (android.os.Looper looper : org.robolectric.shadows.ShadowLooper.getAllLoopers()) {
            if ("TimerThread".equals(looper.getThread().getName())) looper.quitSafely();
        }
        org.greenrobot.eventbus.EventBus bus = org.greenrobot.eventbus.EventBus.getDefault();
        try {
            java.lang.reflect.Field field = org.greenrobot.eventbus.EventBus.class.getDeclaredField("typesBySubscriber");
            field.setAccessible(true);
            for (Object subscriber : new java.util.ArrayList<>(((Map<?, ?>) field.get(bus)).keySet())) {
                if (subscriber instanceof com.zalsalix.onedrv.onedrive.services.DphTaskManager) {
                    endTaskManager((com.zalsalix.onedrv.onedrive.services.DphTaskManager) subscriber);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Ends a task manager a test leaves alive: its pending waits are dropped, it leaves the bus, and its coroutines
     * (such as the chat topic's five-times retry) are cancelled, so none of their requests reaches a later test's server.
     */
    public static void endTaskManager(com.zalsalix.onedrv.onedrive.services.DphTaskManager manager) {
        manager.cancelPendingTasks();
        if (org.greenrobot.eventbus.EventBus.getDefault().isRegistered(manager)) {
            org.greenrobot.eventbus.EventBus.getDefault().unregister(manager);
        }
        Object scope = org.robolectric.util.ReflectionHelpers.getField(manager, "disposable");
        if (scope != null) kotlinx.coroutines.CoroutineScopeKt.cancel((kotlinx.coroutines.CoroutineScope) scope, null);
    }

    /** The next replies' text (UTF-8). */
    public LocalBackend reply(String text) {
        return reply(text.getBytes(StandardCharsets.UTF_8));
    }

    /** The next replies' bytes. */
    public LocalBackend reply(byte[] bytes) {
        reply = bytes;
        return this;
    }

    /** The next replies' status code (200 until set). */
    public LocalBackend status(int code) {
        status = code;
        return this;
    }

    /**
     * Requests under this path (the longest such prefix wins, as with HttpServer contexts) go to
     * the handler, after being recorded, instead of getting the canned reply.
     */
    public LocalBackend on(String requestPath, HttpHandler handler) {
        routes.put(requestPath, handler);
        return this;
    }

    private HttpHandler route(String requestPath) {
        String best = null;
        for (String prefix : routes.keySet()) {
            if (requestPath.startsWith(prefix) && (best == null || prefix.length() > best.length())) {
                best = prefix;
            }
        }
        return best == null ? null : routes.get(best);
    }

    /** The server's URL for a path, e.g. url("/form"). */
    public String url(String requestPath) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + requestPath;
    }

    /** Stops the server before the test ends. */
    public void stop() {
        server.stop(0);
    }

    public String method() {
        return method;
    }

    public String path() {
        return path;
    }

    /** The decoded query, or null. */
    public String query() {
        return query;
    }

    public String rawQuery() {
        return rawQuery;
    }

    /** The request URI as sent: raw path and query. */
    public String uri() {
        return uri;
    }

    /** The body as UTF-8, or null before any request. */
    public String body() {
        return body(StandardCharsets.UTF_8);
    }

    public String body(Charset charset) {
        byte[] b = body;
        return b == null ? null : new String(b, charset);
    }

    /** The first value of a header of the last request, or null. */
    public String header(String name) {
        Headers h = headers;
        return h == null ? null : h.getFirst(name);
    }

    public int hits() {
        return hits.get();
    }

    /**
     * Answers requests under a path with the JSON text, keeping "uri body" of the last one there
     * (other requests the app makes meanwhile leave it alone).
     */
    public AtomicReference<String> answer(String requestPath, String json) {
        AtomicReference<String> seen = new AtomicReference<>();
        on(requestPath, exchange -> {
            seen.set(uri + " " + body());
            send(exchange, json);
        });
        return seen;
    }

    /**
     * As answer, but each answer waits (up to 5 s) until the latch opens; the flag turns true as
     * soon as a request has come.
     */
    public AtomicBoolean answerOnceOpen(String requestPath, String json, CountDownLatch open) {
        AtomicBoolean asked = new AtomicBoolean();
        on(requestPath, exchange -> {
            asked.set(true);
            try {
                open.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            send(exchange, json);
        });
        return asked;
    }

    private static void send(HttpExchange exchange, String json) throws IOException {
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }
}
