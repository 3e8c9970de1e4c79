/*
 * Fetches a URL with a plain GET on the background thread and returns the response body as a
 * string. On any failure the exception is printed and logged, and the empty starting value of
 * result is returned.
 */
package com.zalsalix.onedrv.onedrive.Utils.AsyncTask;

import android.os.AsyncTask;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import app.net2.HttpUtils;
import logging.Logger2;

public class RequestTask extends AsyncTask<String, Integer, String> {
    String url;
    /**
     * Starts empty, so a failed fetch returns "".
     */
    String result = "";
    public RequestTask(String url) {
        this.url = url;
    }

    protected String fetch(String... params) {
        try {
            OkHttpClient client = HttpUtils.createDefaultClient();
            Request request = new Request.Builder().url(url)
                    .get().build();
            Call call = client.newCall(request);
            Response response = call.execute();
            ResponseBody resBody = response.body();

            result = resBody.string();
        } catch (Exception e) {
            e.printStackTrace();
            Logger2.logException(e);
        }
        return result;
    }

    @Override
    protected String doInBackground(String... strings) {
        return fetch(strings);
    }
}
