package network;

import android.content.Context;

import app.net2.HttpUtils;

import okhttp3.Request;
import okhttp3.Response;

/**
 * The start-up network check: the request it sends and what is done with the answer. Nothing in
 * the app reads an answer back, so the answer is only closed once it has come.
 */
public class ResponseCollector {
    // No file names the address: the dispatch host of the login and the start-up tasks is a guess.
    private static final String CHECK_URL = "https://api.dispatch.example/";

    public Request build() {
        return HttpUtils.buildGetRequest(CHECK_URL);
    }

    public void store(Context context, Response response) {
        response.close();
    }
}
