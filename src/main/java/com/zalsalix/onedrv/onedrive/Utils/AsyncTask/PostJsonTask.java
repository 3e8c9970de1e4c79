/*
 * Posts a JSON body to a given URL in the background and passes the response text to a
 * JsonCallback on the main thread. The body is turned into a string in the constructor, so later
 * changes to the JSONObject are not sent. The shared HttpUtils client is used, and any IOException
 * yields "" to the callback.
 */
package com.zalsalix.onedrv.onedrive.Utils.AsyncTask;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import android.os.AsyncTask;

import java.io.IOException;

import org.json.JSONObject;

import app.net2.HttpUtils;

/**
 * 在背景送出 JSON request, 並將回應內容傳給 callback
 */


public class PostJsonTask extends AsyncTask {
    String responseBody;
    JsonCallback callback;
    String bodyJson;
    String url;

    public PostJsonTask(String url, JSONObject body, JsonCallback callback) {
        this.url = url;
        this.bodyJson = body.toString();
        this.callback = callback;
    }

    /**
     *
     * 在背景送出 request, 回傳回應內容
     */
    @Override
    protected Object doInBackground(Object[] objs) {
        // Reset each run so a failed call returns "" rather than null.
        responseBody = "";

        OkHttpClient client = HttpUtils.getClient();

        try {
            RequestBody body = RequestBody.create(MediaType.parse("application/json"), bodyJson);
            Request request = new Request.Builder().url(url).post(body).addHeader("Content-Type", "application/json").build();

            Response response = client.newCall(request).execute();

            url += "\nbody:" + body.toString();

            responseBody = response.body().string();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return responseBody;
    }

    /**
     * 執行完背景的網路動作後
     * 將回應內容傳給 callback
     */

    @Override
    protected void onPostExecute(Object object) {
        String result = (String) object;

        super.onPostExecute(result);

        // A null callback is allowed; the response is then dropped.
        if (callback != null) {
            callback.onResponse(result);
        }

    }
}
