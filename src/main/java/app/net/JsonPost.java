package app.net;

import java.io.IOException;

import app.net2.HttpUtils;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Posts a JSON text and returns the reply body ("" when the reply has none). */
public final class JsonPost {
    private JsonPost() {
    }

    public static String post(String url, String json) throws IOException {
        RequestBody body = RequestBody.create(json, MediaType.parse("application/json"));
        try (Response response = HttpUtils.getClient().newCall(HttpUtils.buildJsonPostRequest(url, body)).execute()) {
            return response.body() == null ? "" : response.body().string();
        }
    }
}
