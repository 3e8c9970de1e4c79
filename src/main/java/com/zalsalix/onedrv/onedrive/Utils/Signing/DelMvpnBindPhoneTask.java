/*
 * Sends one JSON POST carrying GlobalState.driverMvpn, then turns the reply into a status string
 * for the ResultCallback. doInBackground makes the network call on the background thread and
 * returns the raw body, or "" on failure. onPostExecute parses that body on the main thread and
 * passes the status to the callback if one is set.
 */
package com.zalsalix.onedrv.onedrive.Utils.Signing;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import app.net2.HttpUtils;
import app.useragent.ResultCallback;

import app.state.GlobalState;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;

import logging.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the current GlobalState driver mvpn to the delete endpoint. The callback gets "OK" or an
 * error string.
 */
public class DelMvpnBindPhoneTask extends AsyncTask<String, Void, String> {

    private final String URL = "https://notify.payservice.example/paycmd/cgi/get.do/mvpn2PhponeDel";

    public final static String STATUS_OK = "OK";
    public final static String STATUS_ERR = "ERR";
    public final static String STATUS_EXECUTE_ERR = "ERR_E";

    ResultCallback callbacks;
    String url;
    String response;
    Context context;

    public DelMvpnBindPhoneTask(Context context, ResultCallback callbacks) {
        this.context = context;
        this.callbacks = callbacks;
    }

    /**
     * GlobalState.driverMvpn is read when doInBackground runs, not when the task is constructed,
     * so a change made before execute() is picked up.
     */
    private JSONObject buildRequestJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("mvpn", GlobalState.driverMvpn);
        return object;
    }

    @Override
    protected String doInBackground(String... strings) {
        String responseBody;
        OkHttpClient client = new OkHttpClient().newBuilder().addInterceptor(HttpUtils.BACKEND).build();
        MediaType JSON = MediaType.parse("application/json");
        try {
            RequestBody requestBody = RequestBody.create(JSON, buildRequestJson().toString());

            Request request = new Request.Builder()
                    .url(URL)
                    .post(requestBody)
                    .addHeader("Content-Type", "application/json")
                    .build();
            Response response = client.newCall(request).execute();

            url = URL + "\n" + "body:" + requestBody.toString();
            responseBody = response.body().string();

        } catch (JSONException | IOException e) {
            reportException(url, "", e);
            // An empty body cannot be parsed in onPostExecute, so a failed call reaches the
            // callback as STATUS_ERR + "_L", i.e. "ERR_L".
            responseBody = "";
        }
        response = responseBody;
        return responseBody;
    }

    @Override
    protected void onPostExecute(String result) {
        String status = STATUS_OK;
        try {

            JSONObject json = new JSONObject(result);
            // A reply whose status is missing or is anything but "OK" replaces the status with its
            // msg field, which is "" if msg is absent; e.g. {"status":"FAIL","msg":"x"} yields
            // "x".
            if (!json.optString("status", STATUS_ERR).equals(STATUS_OK)) {
                status = json.optString("msg");
            }

        } catch (JSONException e) {
            e.printStackTrace();
            status = STATUS_ERR + "_L";
        }

        if (callbacks != null) {
            callbacks.onResult(status);
        }

    }

    /**
     * Lets the caller replace or clear the callback before completion; with a null callback the
     * result is dropped.
     */
    public void setCallbacks(ResultCallback callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Logs the request description and JSON text, then records the exception through Logger2;
     * doInBackground passes "" as json.
     */
    private void reportException(String url, String json, Exception e) {
        Logger2.log(url);
        Logger2.log(json);
        Logger2.recordException(e);
    }
}
