package app.spot;

import okhttp3.OkHttpClient;
import okhttp3.Request;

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
 * Loads the spot sites and their zone shapes at start-up into spotData: "sites" (the site list,
 * whose chat topics MqttManager subscribes) and "spot_zone" (shapes by fleet, then fleet and
 * site, which ZoneStatusFragment draws). The callback is called either way.
 */
public class SpotZoneLoadTask extends AsyncTask<String, Void, String> {
    private static final String TAG = "s";
    // On the spot host, beside SpotLoginTask's midSpotLogin.
    private final String url = "https://spot.fleet-service.example/spotApi/cgi/get.do/midSpotZoneGet";
    private final Context context;
    private final LoadServiceActivity.TaskFinishedCallback callback;

    public SpotZoneLoadTask(Context context, LoadServiceActivity.TaskFinishedCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected String doInBackground(String... strings) {
        Logger2.log(TAG + " LoadService API Started");
        try {
            JSONObject body = new JSONObject();
            body.put("mid", GlobalState.driverMid);
            body.put("mvpn", GlobalState.driverMvpn);
            OkHttpClient client = HttpUtils.getClient();
            Request request = HttpUtils.buildJsonPutRequest(url, HttpUtils.toJsonBody(body));
            applyResponse(client.newCall(request).execute().body().string());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    protected void onPostExecute(String response) {
        super.onPostExecute(response);
        Logger2.log(TAG + " LoadService API end");
        callback.onTaskDone();
    }

    /** An OK reply's lists replace the stored ones; both are read before either is written. */
    public void applyResponse(String response) throws JSONException {
        JSONObject reply = new JSONObject(response);
        if (reply.optString("status").equals("OK")) {
            String sites = reply.getJSONArray("site_list").toString();
            String zones = reply.getJSONObject("spot_zone").toString();
            PrefsHelper.writeString(context, PrefsHelper.spotDataPrefs, "sites", sites);
            PrefsHelper.writeString(context, PrefsHelper.spotDataPrefs, "spot_zone", zones);
        }
    }
}
