package app.net2;

import com.zalsalix.onedrv.onedrive.Exception.ApiException;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * HTTP 相關共用方法
 */
public abstract class HttpUtils {

    /**
     * volatile is required for the double-checked locking in getClient, so no thread sees a partly
     * built client.
     */
    private static volatile OkHttpClient client;

    /**
     * The URL a request goes to: with the system property "app.backend" set (such as
     * "http://127.0.0.1:8080"), scheme, host and port are replaced by its own and path and query
     * kept (characters a URI may not hold, such as the braces of a JSON query, escaped). Unset, the
     * code's own URL stands.
     */
    public static String toBackend(String url) {
        String backend = System.getProperty("app.backend");
        HttpUrl target = backend == null ? null : HttpUrl.parse(backend);
        HttpUrl parsed = HttpUrl.parse(url);
        if (target == null || parsed == null) {
            return url;
        }
        return parsed.newBuilder().scheme(target.scheme()).host(target.host()).port(target.port()).build().uri().toString();
    }

    /** Points each request of a client at toBackend's URL. */
    public static final Interceptor BACKEND = chain -> {
        Request request = chain.request();
        return chain.proceed(request.newBuilder().url(toBackend(request.url().toString())).build());
    };

    /**
     * 以預設設定建立 HTTP Client，不包含認證與 Logging。
     *
     * @return HTTP Client
     */
    public static OkHttpClient createDefaultClient() {
        // Each factory builds a new client with a LoggingInterceptor set to NONE. Only getClient
        // hands out a shared instance.
        return new OkHttpClient().newBuilder()
                .addInterceptor(BACKEND)
                .addInterceptor(new LoggingInterceptor().setLevel(LoggingInterceptor.LogLevel.NONE))
                .build();
    }

    /**
     * 以預設設定以及指定的連線逾時毫秒數建立 HTTP Client，不包含認證與 Logging。
     *
     * @param connectTimeoutMs 連線逾時毫秒數
     * @return HTTP Client
     */
    public static OkHttpClient createClient(long connectTimeoutMs) {
        return new OkHttpClient().newBuilder()
                .addInterceptor(BACKEND)
                .connectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS)
                .addInterceptor(new LoggingInterceptor().setLevel(LoggingInterceptor.LogLevel.NONE))
                .build();
    }

    /**
     * 以預設設定以及指定的網路逾時毫秒數建立 HTTP Client，不包含認證與 Logging。
     *
     * @param connectTimeoutMs 連線逾時毫秒數
     * @param readTimeoutMs 讀取逾時毫秒數
     * @param writeTimeoutMs 寫入逾時毫秒數
     * @param callTimeoutMs 總呼叫逾時毫秒數
     * @return HTTP Client
     */
    public static OkHttpClient createClientWithTimeouts(long connectTimeoutMs, long readTimeoutMs, long writeTimeoutMs, long callTimeoutMs) {
        return new OkHttpClient().newBuilder()
                .addInterceptor(BACKEND)
                .connectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeoutMs, TimeUnit.MILLISECONDS)
                .writeTimeout(writeTimeoutMs, TimeUnit.MILLISECONDS)
                .callTimeout(callTimeoutMs, TimeUnit.MILLISECONDS)
                .addInterceptor(new LoggingInterceptor().setLevel(LoggingInterceptor.LogLevel.NONE))
                .build();
    }

    /**
     * 建立 JSON Request
     *
     * @param url               欲存取的 URL。
     * @param requestBodyToSend 要傳送給後端主機的 request body。
     * @return 建立好的 OkHttp Request
     */
    public static Request buildJsonRequest(String url, RequestBody requestBodyToSend) {
        return new Request.Builder().url(url)
                .post(requestBodyToSend)
                .addHeader("Content-Type", "application/json")
                .build();
    }

    /**
     * 建立簡易 GET Request
     *
     * @param url 欲存取的 URL。
     * @return 建立好的 OkHttp Request
     */
    public static Request buildGetRequest(String url) {
        return new Request.Builder().url(url)
                .get().build();
    }

    /**
     * 建立簡易 Plain GET Request
     *
     * @param url 欲存取的 URL。
     * @return 建立好的 OkHttp Request
     */
    public static Request buildPlainRequest(String url, String tag) {
        return new Request.Builder().url(url).tag(tag)
                .get().build();
    }

    /**
     * 建立簡易的 POST JSON Request
     *
     * @param url               欲存取的 URL。
     * @param requestBodyToSend 要傳送給後端主機的 request body。
     * @return 建立好的 OkHttp Request
     */
    public static Request buildJsonPostRequest(String url, RequestBody requestBodyToSend) {
        return new Request.Builder().url(url).post(requestBodyToSend).addHeader("Content-Type", "application/json").build();
    }

    public static Request buildMultipartRequest(String url, RequestBody multiPartBody) {
        return new Request.Builder().url(url).put(multiPartBody).addHeader("Content-Type", "multipart/form-data").build();
    }

    /**
     * 建立簡易的 PUT JSON Request
     *
     * @param url               欲存取的 URL。
     * @param requestBodyToSend 要傳送給後端主機的 request body。
     * @return 建立好的 OkHttp Request
     */
    public static Request buildJsonPutRequest(String url, RequestBody requestBodyToSend) {
        return new Request.Builder().url(url).put(requestBodyToSend).addHeader("Content-Type", "application/json").build();
    }

    public static Request buildJsonRequestWithTag(String url, RequestBody requestBodyToSend, String tag) {
        return new Request.Builder().url(url).put(requestBodyToSend).tag(tag).addHeader("Content-Type", "application/json").build();
    }

    public static Request buildFormRequest(String url, RequestBody requestBodyToSend) {
        return new Request.Builder().url(url).put(requestBodyToSend).addHeader("ContentType", "application/x-www-form-urlencoded").build();
    }

    public static Request buildJsonPatchRequest(String url, RequestBody requestBodyToSend) {
        return new Request.Builder().url(url).patch(requestBodyToSend).addHeader("Content-Type", "application/json").build();
    }

    public static Request buildDeleteRequest(String url, RequestBody requestBodyToSend) {
        return new Request.Builder().url(url).delete(requestBodyToSend).addHeader("Content-Type", "application/json").build();
    }

    /**
     * 將 JSONObject 轉為 JSON request body
     *
     * @return request body
     */
    public static RequestBody toJsonBody(final JSONObject req) {
        MediaType mediaType = MediaType.get("application/json");
        return RequestBody.create(req.toString(), mediaType);
    }

    /**
     * 將字串轉為 form-urlencoded request body
     *
     * @return request body
     */
    public static RequestBody toFormBody(final String req) {
        MediaType mediaType = MediaType.get("application/x-www-form-urlencoded");
        return RequestBody.create(req, mediaType);
    }

    /**
     * 執行同步呼叫，IOException 時拋出 NetworkError。
     */
    public static Response executeSync(OkHttpClient client, Request request, boolean recoverable) {
        try {
            // Any IOException, declared or not, becomes a NetworkError carrying recoverable. Every
            // other throwable is rethrown as it is.
            return client.newCall(request).execute();
        } catch (Throwable t) {
            // The call may throw IOException without declaring it
            if (t instanceof IOException) {
                throw HttpUtils.<RuntimeException>sneakyThrow(new ApiException.NetworkError(recoverable));
            }
            throw HttpUtils.<RuntimeException>sneakyThrow(t);
        }
    }

    /**
     * HTTP Client Connection 設定
     *
     * @return HTTP Client
     */
    public static OkHttpClient getClient() {
        // The outer check avoids locking once the client exists. The inner check stops two threads
        // that both saw null from each building one.
        if (client == null) {
            synchronized (HttpUtils.class) {
                if (client == null) {
                    // The 5000 ms value goes through the same setter createClient uses for its
                    // connectTimeoutMs.
                    client = new OkHttpClient().newBuilder()
                .addInterceptor(BACKEND)
                            .addInterceptor(new LoggingInterceptor().setLevel(LoggingInterceptor.LogLevel.NONE))
                            .connectTimeout(5000L, TimeUnit.MILLISECONDS)
                            .build();
                }
            }
        }
        return client;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
