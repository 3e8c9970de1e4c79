/*
 * Sends the driver's login parameters from GlobalState to a remote endpoint on a background thread
 * and caches the service and site lists from the reply in shared preferences. doInBackground
 * builds the JSON body, sends it and passes the raw reply to applyResponse, which writes or clears
 * four keys under PrefsHelper.hsrDataPrefs. Every failure is caught and printed, so onPostExecute
 * runs in every case and the callback learns only that the task ended, not whether the cache
 * changed.
 */
package app.transit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import app.state.GlobalState;

import android.content.Context;
import android.os.AsyncTask;

import com.zalsalix.onedrv.onedrive.LoadServiceActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.net2.HttpUtils;
import app.net2.PrefsHelper;
import logging.Logger2;

public class LoadServiceTask extends AsyncTask<String, Void, String> {
    private static final String TAG = "f";
    String requestLog;
    String responseText;
    String loginUrl = "https://api.dispatch.example/svc/cgi/get.do/midLogin";
    Context context;
    LoadServiceActivity.TaskFinishedCallback callback;


    public LoadServiceTask(Context context, LoadServiceActivity.TaskFinishedCallback callback) {
        this.context = context;
        this.callback = callback;


    }


    /**
     * GlobalState is read when the task runs, not when it is constructed, so the body carries
     * whatever the driver fields hold at that moment.
     */
    private JSONObject buildLoginParams() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("mid", GlobalState.driverMid);
        jsonObject.put("appVer", "1.11.52");
        jsonObject.put("appCode", 1115213);
        jsonObject.put("appId", "YOUR_APP_ID");
        jsonObject.put("os_type", "android");
        jsonObject.put("open_target", "");
        jsonObject.put("drv_role", GlobalState.driverRole);
        jsonObject.put("virtualOpenTarget", GlobalState.virtualOpenTarget);
        jsonObject.put("virtualAppId", GlobalState.virtualAppId);
        jsonObject.put("pin10", GlobalState.shiftId);
        jsonObject.put("mvpn", GlobalState.driverMvpn);
        jsonObject.put("drv_params", GlobalState.configJson);
        return jsonObject;
    }

    private String describeRequest(String url, String json) {
        return "url: " + url
                + "\nbody: " + json;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... strings) {
        Logger2.log(TAG + " LoadService API Started");
        try {

            OkHttpClient httpClient = HttpUtils.getClient();
            JSONObject jsonObject = buildLoginParams();

            RequestBody postData = HttpUtils.toJsonBody(jsonObject);
            Request request = HttpUtils.buildJsonPutRequest(loginUrl, postData);
            // Recorded before the call, so the description exists even when sending or parsing
            // then fails.
            requestLog = describeRequest(loginUrl, jsonObject.toString());
            // execute() blocks, which is allowed because doInBackground runs off the main thread;
            // a network error or an unparsable reply jumps to the catch before any preference is
            // written.
            responseText = httpClient.newCall(request).execute().body().string();
            applyResponse(responseText);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The return value carries no result; onPostExecute ignores it apart from logging.
        return "";
    }

    @Override
    protected void onPostExecute(String response) {
        super.onPostExecute(response);
        Logger2.log(TAG + " LoadService API end");
        callback.onTaskDone();
    }


    /**
     * Only "OK" and "ERR" change anything. "OK" stores both lists as JSON text plus fetch_period
     * and change_etag, each 0 when absent. "ERR" removes all four keys. Any other status,
     * including a missing one read as "", leaves the cached values as they were.
     */
    public void applyResponse(final String response) throws JSONException {
        JSONObject jsonObject = new JSONObject(response);
        String status = jsonObject.optString("status");
        if (status.equals("OK")) {
            // Both arrays are fetched before any write, so a reply missing either one throws here
            // and no key is updated.
            JSONArray svcidListJSONArray = jsonObject.getJSONArray("svcid_list");
            JSONArray siteListJSONArray = jsonObject.getJSONArray("site_list");
            PrefsHelper.writeString(context, PrefsHelper.hsrDataPrefs, "svcIds", svcidListJSONArray.toString());
            PrefsHelper.writeString(context, PrefsHelper.hsrDataPrefs, "sites", siteListJSONArray.toString());
            PrefsHelper.writeInt(context, PrefsHelper.hsrDataPrefs, "fetchPeriod", jsonObject.optInt("fetch_period"));
            PrefsHelper.writeInt(context, PrefsHelper.hsrDataPrefs, "changeEtag", jsonObject.optInt("change_etag", 0));
        } else if (status.equals("ERR")) {
            PrefsHelper.removePref(context, PrefsHelper.hsrDataPrefs, "svcIds");
            PrefsHelper.removePref(context, PrefsHelper.hsrDataPrefs, "sites");
            PrefsHelper.removePref(context, PrefsHelper.hsrDataPrefs, "fetchPeriod");
            PrefsHelper.removePref(context, PrefsHelper.hsrDataPrefs, "changeEtag");
        }
    }

}
