/*
 * Uses the same flow as other one-shot GET tasks. start runs doInBackground, which calls
 * fetchResponse, and onPostExecute passes the reply to deliverResult, which logs it and calls the
 * listener. The request sends one query parameter, "json", that holds the serialized result of
 * buildParams. On an IOException the stack trace is printed and the error is logged with the URL
 * and a "Status Code:-1" marker. The listener then receives null instead of a reply.
 */
package carpool;

import app.state.GlobalState;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.zalsalix.onedrv.onedrive.MainApplication;

import com.zalsalix.onedrv.onedrive.R;
import java.io.IOException;
import java.util.ArrayList;

import logging.Logger2;

import app.net.HttpGetRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests recommended friends for the current GlobalState.driverMid and hands the raw reply to the
 * listener.
 */
public class RecommendFriendTask extends AsyncTask {
    private final String logTag = "[ARF]";
    String url;
    RecommendFriendListener listener;

    /**
     * The parameters are built here, so driverMid is captured at construction, not when the task
     * runs. A JSON error aborts construction.
     */
    public RecommendFriendTask(RecommendFriendListener recommendFriendListener) throws JSONException {
        Uri.Builder builder = Uri.parse("https://mqtt.dispatch.example/ccMqtt/cgi.py36/get.do/midGetRecommendFriend").buildUpon();
        // appendQueryParameter URL-encodes the JSON text, so braces, quotes and colons reach the
        // server as the value of the single "json" parameter.
        builder.appendQueryParameter("json", buildParams().toString());
        this.url = builder.toString();
        this.listener = recommendFriendListener;
    }

    private JSONObject buildParams() throws JSONException {
        // appId is read from the app_id_param string resource through the application instance, so
        // MainApplication must already exist when the task is constructed.
        String appId = MainApplication.Companion.getInstance().getString(R.string.app_id_param);
        JSONObject json = new JSONObject();
        json.put("os_type", "android");
        json.put("appId", appId);
        // org.json drops a key whose value is null, so if driverMid is still null, the request
        // carries no "mid" at all.
        json.put("mid", GlobalState.driverMid);
        Log.d(this.logTag, "json=" + json);
        return json;
    }

    protected String fetchResponse(String... params) {
        String result = "";
        HttpGetRequest httpGetRequest = new HttpGetRequest(this.url);
        try {
            result = httpGetRequest.execute();
        } catch (IOException e) {
            e.printStackTrace();
            ArrayList<String> extra = new ArrayList<>();
            extra.add(this.url);
            extra.add("Status Code:-1");
            Logger2.logError(e, extra);
            // A failure yields null, unlike the empty string the method starts with, so the
            // listener can tell a transport error from an empty reply.
            result = null;
        }
        return result;
    }

    public void start() {
        execute(new String[0]);
    }

    protected void deliverResult(String response) {
        Log.d(this.logTag, "url=" + this.url);
        Log.d(this.logTag, "response:" + response);
        super.onPostExecute(response);
        this.listener.onResult(response);
    }

    @Override
    protected Object doInBackground(Object... params) {
        return fetchResponse((String[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverResult((String) result);
    }

    public interface RecommendFriendListener {
        void onResult(String response);
    }
}
