/*
 * Asks a server whether newer settings exist and stores them when they do. doInBackground builds a
 * GET URL from the fleet id, the driver role and the version saved in rateSuggestPrefs.
 * onPostExecute reads the reply, saves a new version, title and text when reported, and sets
 * GlobalState.isDisconnecting. The optional callback is notified at the end in every case.
 */
package com.zalsalix.onedrv.onedrive.Utils.AsyncTask;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import app.net2.HttpUtils;
import app.net2.PrefsHelper;
import app.state.GlobalState;
import logging.Logger2;

import com.zalsalix.onedrv.onedrive.LoadServiceActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionCheckTask extends AsyncTask<String, Integer, String> {
    private static final String logTag = "n";
    /**
     * Starts as the bare endpoint and is replaced by the full URL with its query string once that
     * is built.
     */
    String endpointUrl;
    String responseBody;
    Context context;
    LoadServiceActivity.TaskFinishedCallback callback;

    public VersionCheckTask(Context context, LoadServiceActivity.TaskFinishedCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    protected String fetchUpgradeInfo(String... strings) {
        Logger2.log(logTag + " " + "LoadService API Started");
        endpointUrl = "https://oneapi.example/oneLoginAdAndHelp/cgi/get.do/oneDrvJsonGetUpgradeSroce";
        responseBody = "";

        OkHttpClient client = HttpUtils.getClient();
        try {
            Uri.Builder builder = Uri.parse(endpointUrl).buildUpon();
            builder.appendQueryParameter("fleet_id", GlobalState.fleetId);
            builder.appendQueryParameter("drv_role", GlobalState.driverRole);

            // This is the version saved by an earlier handleUpgradeResponse, and it is empty until
            // one has been saved.
            String version = PrefsHelper.readString(context, PrefsHelper.rateSuggestPrefs, "version", "");
            builder.appendQueryParameter("version", version);

            String url = builder.build().toString();
            endpointUrl = url;

            Request request = HttpUtils.buildGetRequest(url);
            Call call = client.newCall(request);

            Response response = call.execute();
            ResponseBody body = response.body();
            // Any failure leaves responseBody empty. The JSON parse in handleUpgradeResponse then
            // throws and goes straight to the callback.
            responseBody = body.string();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return responseBody;
    }

    protected void handleUpgradeResponse(String result) {
        super.onPostExecute(result);

        try {
            JSONObject respJson = new JSONObject(result);
            // A missing status reads as ERR, so only an explicit OK goes on.
            String status = respJson.optString("status", "ERR");
            if ("OK".equals(status)) {
                String verStatus = respJson.getString("ver_status");
                // new stores all three values and sets the flag; valid only sets the flag; any
                // other ver_status changes nothing. A missing rate_inc or rate_inc_title throws
                // before anything is written.
                if ("new".equals(verStatus)) {
                    String newSetting = respJson.getString("rate_inc");
                    String newTitle = respJson.getString("rate_inc_title");
                    String version = respJson.getString("version");
                    PrefsHelper.writeString(context, PrefsHelper.rateSuggestPrefs,"version", version);
                    PrefsHelper.writeString(context, PrefsHelper.rateSuggestPrefs,"title", newTitle);
                    PrefsHelper.writeString(context, PrefsHelper.rateSuggestPrefs,"text", newSetting);
                    GlobalState.isDisconnecting = true;
                } else if ("valid".equals(verStatus)) {
                    GlobalState.isDisconnecting = true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (callback != null) {
            Logger2.log(logTag + " " + "LoadService API end");
            callback.onTaskDone();
        }
    }

    @Override
    protected String doInBackground(String... strings) {
        return fetchUpgradeInfo(strings);
    }

    @Override
    protected void onPostExecute(String result) {
        handleUpgradeResponse(result);
    }
}
