/*
 * Fetches the gaiPai message for the fleet and car by GET. When the status is OK, it caches the
 * whole reply text and its bookReassignEnabled flag in dphVarsPrefs. The fetch and the prefs write
 * both happen in doInBackground. onPostExecute only logs and signals the TaskFinishedCallback,
 * which it does after both network and parse failures too.
 */
package com.zalsalix.onedrv.onedrive.Utils.AsyncTask;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.OkHttpClient;

import app.net2.HttpUtils;
import app.net2.PrefsHelper;

import app.state.GlobalState;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.zalsalix.onedrv.onedrive.LoadServiceActivity;

import logging.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

public class GaiPaiTask extends AsyncTask<String, Void, String> {

    private static final String TAG = "k";
    Context context;
    LoadServiceActivity.TaskFinishedCallback callback;
    String response;
    String requestUrl;

    public GaiPaiTask(Context context, LoadServiceActivity.TaskFinishedCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected String doInBackground(String... params) {
        Logger2.log(TAG + " LoadService API Started");
        OkHttpClient client = HttpUtils.createDefaultClient();
        try {
            String endpoint = "https://subapi.fleet-backend.example/drv_gaipai/cgi/get.do/getGaiPaiMessage";
            Uri.Builder builder = Uri.parse(endpoint).buildUpon();
            builder.appendQueryParameter("fleetid", GlobalState.fleetId);
            builder.appendQueryParameter("carno", GlobalState.carNo);
            requestUrl = builder.build().toString();
            Request gaiPaiRequest = new Request.Builder()
                    .url(requestUrl)
                    .get()
                    .build();

            Response httpResponse = client.newCall(gaiPaiRequest).execute();
            response = httpResponse.body().string();
            // Runs on the background thread, and a JSONException from it is caught below in the
            // same way as a network error.
            saveGaiPai(response);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Always empty, because readers use the prefs and not this result.
        return "";
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        Logger2.log(TAG + " LoadService API end");
        callback.onTaskDone();
    }


    /**
     * Stores the raw body rather than a parsed part, so readers must parse the JSON again. A
     * non-OK reply leaves both stored values as they were.
     */
    public void saveGaiPai(String body) throws JSONException {

        JSONObject jsonResp = new JSONObject(body);
        String statusStr = jsonResp.optString("status");
        if (statusStr.equals("OK")) {
            PrefsHelper.writeString(context, PrefsHelper.dphVarsPrefs, "gaiPai", body);
            // bookReassignEnabled defaults to false when the reply lacks it.
            PrefsHelper.writeBoolean(context, PrefsHelper.dphVarsPrefs, "bookReassignEnabled", jsonResp.optBoolean("bookReassignEnabled", false));
        }
    }
}
