/*
 * Sends requests to one fixed URL through a shared OkHttp client: get adds query parameters, post
 * sends form fields, postJson sends a JSON text body, and each path hands its Request to call. The
 * shared client applies the backend interceptor and a 15-second connect timeout to every request.
 * When timeout is non-null, a derived client with that read timeout in milliseconds replaces the
 * shared one for that call.
 */
package app.net;

import android.net.Uri;

import com.google.gson.JsonElement;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Each request runs synchronously on the calling thread and stores its status and body on this
 * object. A later call replaces the results of an earlier one. statusCode stays -1 until a
 * response arrives. A failed call throws UncheckedIOException.
 */
public class HttpRequest {

    private final String url;
    private Integer timeout = null;
    private int statusCode = -1;
    private String body = null;

    public static final MediaType FORM_TYPE = MediaType.parse("application/x-www-form-urlencoded;charset=utf-8");
    public static final MediaType JSON_TYPE = MediaType.parse("application/json");
    private static final OkHttpClient CLIENT = new OkHttpClient()
            .newBuilder()
            .addInterceptor(app.net2.HttpUtils.BACKEND)
            .connectTimeout(15000L, TimeUnit.MILLISECONDS)
            .build();

    public HttpRequest(String url) {
        this.url = url;
    }

    public HttpRequest get(Map<String, String> params) {
        // appendQueryParameter percent-encodes keys and values and keeps any query already in url,
        // so a url whose query is x=1 plus {a="b c"} gives the query x=1&a=b%20c; a null map sends
        // url unchanged.
        Uri.Builder builder = Uri.parse(this.url).buildUpon();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                builder.appendQueryParameter(param.getKey(), param.getValue());
            }
        }
        Uri uri = builder.build();

        OkHttpClient client = timeout != null
                ? CLIENT.newBuilder().readTimeout(timeout, TimeUnit.MILLISECONDS).build()
                : CLIENT;
        Request request = new Request.Builder().url(uri.toString()).build();
        return this.call(client, request);
    }

    public String getResponseBody() {
        return this.body;
    }

    public HttpRequest post(Map<String, String> params) {
        // FormBody encodes the fields as application/x-www-form-urlencoded; a null map posts an
        // empty form.
        FormBody.Builder formBuilder = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                formBuilder.add(param.getKey(), param.getValue());
            }
        }

        return this.execute(formBuilder.build());
    }

    public HttpRequest postJson(JsonElement json) {
        return this.postBody(json.toString());
    }

    private HttpRequest postBody(String body) {
        return this.execute(RequestBody.create(JSON_TYPE, body));
    }

    private HttpRequest execute(RequestBody body) {
        OkHttpClient client = timeout != null
                ? CLIENT.newBuilder().readTimeout(timeout, TimeUnit.MILLISECONDS).build()
                : CLIENT;
        Request request = new Request.Builder().url(this.url).post(body).build();
        return this.call(client, request);
    }

    private HttpRequest call(OkHttpClient client, Request request) {
        // try-with-resources closes the response after the body is read. The body is replaced only
        // when one is present, so a response without one leaves the previous call's body in place;
        // statusCode is set before reading, so it changes even when reading the body then fails.
        try (Response response = client.newCall(request).execute()) {
            this.statusCode = response.code();
            if (response.body() != null) {
                this.body = response.body().string();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

}
