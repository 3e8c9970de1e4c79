/*
 * Asks the score service by GET for the driver's dispatch message, with fleet id, car number and
 * app id as query parameters. Two fields of an OK reply are copied into GlobalState. The reply
 * text passes from doInBackground to onPostExecute, which does all the parsing, and no callback is
 * involved.
 */
package com.zalsalix.onedrv.onedrive.Utils.AsyncTask;

import okhttp3.Request;
import okhttp3.OkHttpClient;

import app.state.GlobalState;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 調度信息通知任務
 */
public class DispatchMessageTask extends AsyncTask<String, Void, String> {

    private final String endpoint = "https://subapi.fleet-backend.example/drv_score/cgi/get.do/getDrvDispatchMessage";
    String response;
    String requestUrl;

    @Override
    protected String doInBackground(String... params) {
        // Empty when an IOException occurs, so parsing fails below and the fallback in the catch
        // applies.
        this.response = "";
        try {
            // Builds its own client, with the BACKEND interceptor added and OkHttp's default
            // settings for everything else.
            OkHttpClient httpClient = new OkHttpClient().newBuilder().addInterceptor(app.net2.HttpUtils.BACKEND).build();
            Uri.Builder builder = Uri.parse(endpoint).buildUpon();
            builder.appendQueryParameter("fleetid", GlobalState.fleetId);
            builder.appendQueryParameter("carno", GlobalState.carNo);
            builder.appendQueryParameter("appid","178driver");
            requestUrl = builder.build().toString();
            Request getRequest = new Request.Builder()
                    .url(requestUrl)
                    .get()
                    .build();
            this.response = httpClient.newCall(getRequest).execute().body().string();

        } catch (IOException e) {
            e.printStackTrace();
        }
        return response;
    }


    @Override
    protected void onPostExecute(String response) {
        super.onPostExecute(response);
        try {
            JSONObject jsonObject = new JSONObject(response);
            String status = jsonObject.getString("status");
            if (status.equals("OK")) {

                // dispatch defaults to true when absent. body is copied as it is, and is empty
                // when absent.
                GlobalState.isFirstLaunch = jsonObject.optBoolean("dispatch",true);
                GlobalState.deviceUuid = jsonObject.optString("body");

            }

        } catch (JSONException e) {
            e.printStackTrace();
            // When the reply cannot be read, isFirstLaunch is forced true only if deviceUuid has
            // not been set yet. Otherwise the earlier values are kept.
            if (GlobalState.deviceUuid.length() == 0) {
                GlobalState.isFirstLaunch = true;
            }
        }
    }
}
