/*
 * The form POST runs in doInBackground, and its raw reply is both kept in the response field and
 * returned. onPostExecute parses it and writes four strings to phoneDataPrefs only when all four
 * keys are present. It then logs the end and calls onTaskDone, whether parsing succeeded or not.
 */
package com.zalsalix.onedrv.onedrive.Utils.AsyncTask;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import app.net2.HttpUtils;
import app.net2.PrefsHelper;

import app.state.GlobalState;

import android.content.Context;
import android.os.AsyncTask;

import com.zalsalix.onedrv.onedrive.LoadServiceActivity;

import logging.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts Group=<fleetId> as a form body and caches the title, content, phone list and agent list
 * in phoneDataPrefs.
 */
public class PhoneServiceTask extends AsyncTask<String, Void, String> {

    private static final String TAG = "l";
    private final String url = "https://support.cab-portal.example/CustSerPhon";

    Context context;
    String debugInfo;
    String response;
    LoadServiceActivity.TaskFinishedCallback callback;

    public PhoneServiceTask(Context context, LoadServiceActivity.TaskFinishedCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    private void logError(String message, String body, Exception e) {
        Logger2.log(message);
        Logger2.log(body);
        Logger2.logException(e);
    }

    @Override
    protected String doInBackground(String... strings) {

        Logger2.log(TAG + " LoadService API Started");

        // This local shadows the field and stays empty on failure; the field is copied from it
        // after the try.
        String response = "";
        OkHttpClient client = HttpUtils.createDefaultClient();
        try {

            // fleetId is concatenated as-is, without form encoding.
            String groupStr = "Group=" + GlobalState.fleetId;
            RequestBody body = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), groupStr);
            Request phoneRequest = new Request.Builder()
                    .url(url)
                    .post(body)
                    .addHeader("Content-Type", "application/x-www-form-urlencoded")
                    .build();
            Response httpResponse = client.newCall(phoneRequest).execute();
            // Set only after execute returns, so if the request itself throws, logError still gets
            // the unset debugInfo.
            debugInfo = url + "\n" + "body:" + groupStr;
            response = httpResponse.body().string();
        } catch (Exception e) {
            // An empty body string is logged, because no reply text is available at this point.
            logError(this.debugInfo, "", e);
        }

        this.response = response;
        return response;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        try {

            // Parsing an empty result throws, so a failed request writes nothing.
            JSONObject json = new JSONObject(result);
            // All four reads happen before any write, so one missing key leaves every cached value
            // as it was.
            String dispatchTitle = json.getString("title");
            String dispatchContent = json.getString("content");
            // The arrays are cached as their JSON text, so readers have to parse them again.
            String phoneAry = json.getJSONArray("phone").toString();
            String agentAry = json.getJSONArray("agent").toString();

            PrefsHelper.writeString(context, PrefsHelper.phoneDataPrefs, "title", dispatchTitle);
            PrefsHelper.writeString(context, PrefsHelper.phoneDataPrefs, "content", dispatchContent);
            PrefsHelper.writeString(context, PrefsHelper.phoneDataPrefs, "phoneList", phoneAry);
            PrefsHelper.writeString(context, PrefsHelper.phoneDataPrefs, "agentList", agentAry);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Logger2.log(TAG + " LoadService API end");

        // Reached after the catch, so the callback fires even on a malformed or empty reply.
        callback.onTaskDone();

    }
}
