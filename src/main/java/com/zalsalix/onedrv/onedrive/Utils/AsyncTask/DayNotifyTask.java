/*
 * Fetches the daily notification message for the driver with a JSON PUT and stores its msg in
 * GlobalState.lastTopicName. doInBackground sends driver, car and fleet fields from GlobalState
 * with a client built from 15*1000, and keeps the raw reply in responseBody. onPostExecute parses
 * that field, logs the end and calls the TaskFinishedCallback whether or not parsing succeeds.
 */
package com.zalsalix.onedrv.onedrive.Utils.AsyncTask;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import app.net2.HttpUtils;

import app.state.GlobalState;

import android.content.Context;
import android.os.AsyncTask;

import com.zalsalix.onedrv.onedrive.LoadServiceActivity;

import logging.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 每日通知任務
 */
public class DayNotifyTask extends AsyncTask<String, Void, String> {

    final String tag = DayNotifyTask.class.getSimpleName();
    final String dayNotifyUrl = "https://api.fleet-backend.example/oneWeb/cgi/get.do/drvGetDayNotifyMsg";
    /**
     * Holds the URL and request body for the error log. It is filled only after the call returns,
     * so a network failure leaves it empty.
     */
    String debugInfo = "";
    /**
     * Stays empty when the request throws. Parsing then fails, and the failure is written out
     * through logError.
     */
    String responseBody = "";

    LoadServiceActivity.TaskFinishedCallback callback;
    Context context;

    public DayNotifyTask(Context context, LoadServiceActivity.TaskFinishedCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    private JSONObject buildRequestJson() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("appId", "178driver");
        json.put("mid", GlobalState.driverMid);
        json.put("os_type", "android");
        json.put("appVer", "1.11.52");
        json.put("open_target", "");
        json.put("fleet",  GlobalState.fleetId);
        json.put("carno", GlobalState.carNo);
        json.put("mvpn", GlobalState.driverMvpn);
        json.put("drv_role", GlobalState.driverRole);
        json.put("pin12", GlobalState.nickname);
        json.put("virtualOpenTarget", GlobalState.virtualOpenTarget);
        json.put("virtualAppId", GlobalState.virtualAppId);

        return json;
    }

    /**
     * Logs the request details, then the raw reply, then the exception, in that order.
     */
    private void logError(String message, String body, Exception e) {
        Logger2.log(message);
        Logger2.log(body);
        Logger2.logException(e);
    }

    @Override
    protected String doInBackground(String... params) {
        Logger2.log(tag + " LoadService API Started");
        OkHttpClient client = HttpUtils.createClient(15*1000);
        try {
            String requestJson = buildRequestJson().toString();
            RequestBody body = RequestBody.create(MediaType.parse("application/json"), requestJson);
            Request dayNotifyRequest = HttpUtils.buildJsonPutRequest(dayNotifyUrl, body);
            Response resp = client.newCall(dayNotifyRequest).execute();
            debugInfo = dayNotifyUrl + "\n" + "body:" + requestJson;
            responseBody = resp.body().string();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return responseBody;
    }

    @Override
    protected void onPostExecute(String responseJson) {
        // Reads the field rather than the parameter. Both hold the same string, since
        // doInBackground returns responseBody.
        super.onPostExecute(responseBody);
        try {
            JSONObject respJson = new JSONObject(responseBody);
            // Only an OK status updates lastTopicName; any other status keeps the previous value.
            if (respJson.getString("status").equals("OK")) {

                String topic = respJson.getString("msg");
                GlobalState.lastTopicName = topic;
            }
        } catch (JSONException e) {
            logError(this.debugInfo, responseBody, e);
        } finally {
            Logger2.log(tag + " LoadService API end");
            // Sits in the finally block, so the caller is told the task finished even when the
            // reply is empty or malformed.
            callback.onTaskDone();
        }
    }
}
