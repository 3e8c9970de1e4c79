package app.net2;

import M8.B_2;
import M8.C_2;
import M8.D_2;
import M8.x_2;
import M8.z_2;

import com.zalsalix.onedrv.onedrive.Exception.ApiException;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * HTTP 相關共用方法
 */
public abstract class HttpUtils {

    /**
     * volatile is required for the double-checked locking in getClient, so no thread sees a partly
     * built client.
     */
    private static volatile z_2 client;

    /**
     * 以預設設定建立 HTTP Client，不包含認證與 Logging。
     *
     * @return HTTP Client
     */
    public static z_2 createDefaultClient() {
        // Each factory builds a new client with a LoggingInterceptor set to NONE. Only getClient
        // hands out a shared instance.
        return new z_2().D()
                .a(new LoggingInterceptor().setLevel(LoggingInterceptor.LogLevel.NONE))
                .b();
    }

    /**
     * 以預設設定以及指定的連線逾時毫秒數建立 HTTP Client，不包含認證與 Logging。
     *
     * @param delay 連線逾時毫秒數
     * @return HTTP Client
     */
    public static z_2 createClient(long delay) {
        return new z_2().D()
                .c(delay, TimeUnit.MILLISECONDS)
                .a(new LoggingInterceptor().setLevel(LoggingInterceptor.LogLevel.NONE))
                .b();
    }

    /**
     * 以預設設定以及指定的網路逾時毫秒數建立 HTTP Client，不包含認證與 Logging。
     *
     * @param cd 連線逾時毫秒數
     * @param rd 讀取逾時毫秒數
     * @param wd 寫入逾時毫秒數
     * @param al 總呼叫逾時毫秒數
     * @return HTTP Client
     */
    public static z_2 createClientWithTimeouts(long cd, long rd, long wd, long al) {
        return new z_2().D()
                .c(cd, TimeUnit.MILLISECONDS)
                .d(rd, TimeUnit.MILLISECONDS)
                .I(wd, TimeUnit.MILLISECONDS)
                .J(al, TimeUnit.MILLISECONDS)
                .a(new LoggingInterceptor().setLevel(LoggingInterceptor.LogLevel.NONE))
                .b();
    }

    /**
     * 建立 JSON Request
     *
     * @param url               欲存取的 URL。
     * @param requestBodyToSend 要傳送給後端主機的 request body。
     * @return 建立好的 OkHttp Request
     */
    public static B_2 buildJsonRequest(String url, C_2 requestBodyToSend) {
        return new B_2.a_2().o(url)
                .c(requestBodyToSend)
                .a("Content-Type", "application/json")
                .b();
    }

    /**
     * 建立簡易 GET Request
     *
     * @param url 欲存取的 URL。
     * @return 建立好的 OkHttp Request
     */
    public static B_2 buildGetRequest(String url) {
        return new B_2.a_2().o(url)
                .d().b();
    }

    /**
     * 建立簡易 Plain GET Request
     *
     * @param url 欲存取的 URL。
     * @return 建立好的 OkHttp Request
     */
    public static B_2 buildPlainRequest(String url, String tag) {
        return new B_2.a_2().o(url).m(tag)
                .d().b();
    }

    /**
     * 建立簡易的 POST JSON Request
     *
     * @param url               欲存取的 URL。
     * @param requestBodyToSend 要傳送給後端主機的 request body。
     * @return 建立好的 OkHttp Request
     */
    public static B_2 buildJsonPostRequest(String url, C_2 requestBodyToSend) {
        return new B_2.a_2().o(url).h(requestBodyToSend).a("Content-Type", "application/json").b();
    }

    public static B_2 buildMultipartRequest(String url, C_2 multiPartBody) {
        return new B_2.a_2().o(url).i(multiPartBody).a("Content-Type", "multipart/form-data").b();
    }

    /**
     * 建立簡易的 PUT JSON Request
     *
     * @param url               欲存取的 URL。
     * @param requestBodyToSend 要傳送給後端主機的 request body。
     * @return 建立好的 OkHttp Request
     */
    public static B_2 buildJsonPutRequest(String url, C_2 requestBodyToSend) {
        return new B_2.a_2().o(url).i(requestBodyToSend).a("Content-Type", "application/json").b();
    }

    public static B_2 buildJsonRequestWithTag(String url, C_2 requestBodyToSend, String tag) {
        return new B_2.a_2().o(url).i(requestBodyToSend).m(tag).a("Content-Type", "application/json").b();
    }

    public static B_2 buildFormRequest(String url, C_2 requestBodyToSend) {
        return new B_2.a_2().o(url).i(requestBodyToSend).a("ContentType", "application/x-www-form-urlencoded").b();
    }

    public static B_2 buildJsonPatchRequest(String url, C_2 requestBodyToSend) {
        return new B_2.a_2().o(url).j(requestBodyToSend).a("Content-Type", "application/json").b();
    }

    /**
     * 將 JSONObject 轉為 JSON request body
     *
     * @return request body
     */
    public static C_2 toJsonBody(final JSONObject req) {
        x_2 mediaType = x_2.f("application/json");
        return C_2.e(req.toString(), mediaType);
    }

    /**
     * 將字串轉為 form-urlencoded request body
     *
     * @return request body
     */
    public static C_2 toFormBody(final String req) {
        x_2 mediaType = x_2.f("application/x-www-form-urlencoded");
        return C_2.e(req, mediaType);
    }

    /**
     * 執行同步呼叫，IOException 時拋出 NetworkError。
     */
    public static D_2 executeSync(z_2 client, B_2 request, boolean recoverable) {
        try {
            // Any IOException, declared or not, becomes a NetworkError carrying recoverable. Every
            // other throwable is rethrown as it is.
            return client.F(request).e();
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
    public static z_2 getClient() {
        // The outer check avoids locking once the client exists. The inner check stops two threads
        // that both saw null from each building one.
        if (client == null) {
            synchronized (HttpUtils.class) {
                if (client == null) {
                    // The 5000 ms value goes through the same setter createClient uses for its
                    // delay.
                    client = new z_2().D()
                            .a(new LoggingInterceptor().setLevel(LoggingInterceptor.LogLevel.NONE))
                            .c(5000L, TimeUnit.MILLISECONDS)
                            .b();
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
