package com.zalsalix.onedrv.onedrive.Utils.AsyncTask;

import M8.B_2;
import M8.C_2;
import M8.D_2;
import M8.x_2;
import M8.z_2;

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
        // Reset so a failed request returns "" rather than null.
        responseBody = "";

        z_2 client = HttpUtils.getClient();

        try {
            C_2 body = C_2.d(x_2.f("application/json"), bodyJson);
            B_2 request = new B_2.a_2().o(url).i(body).a("Content-Type", "application/json").b();

            D_2 response = client.F(request).e();

            // The url field is changed after sending, so it no longer holds the bare address once
            // the task has run.
            url += "\nbody:" + body.toString();

            responseBody = response.b().m();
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

        if (callback != null) {
            // The callback receives "" when the request failed.
            callback.onResponse(result);
        }

    }
}
