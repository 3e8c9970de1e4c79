package app.advertising;

import okhttp3.OkHttpClient;

import logging.Logger2;
import app.net2.HttpUtils;
import app.net2.PrefsHelper;
import app.state.GlobalState;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.zalsalix.onedrv.onedrive.LoadServiceActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the ad list and stores its version and data array in preferences. The callback runs
 * whether or not the fetch succeeded.
 */
public class AdvertisingFetchTask extends AsyncTask<String, Void, String> {
    private static final String TAG = "f";
    private Context context;
    private LoadServiceActivity.TaskFinishedCallback callback;

    public AdvertisingFetchTask(Context context, LoadServiceActivity.TaskFinishedCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    private void parseAdvertising(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            String version = jsonObject.getString("Version");
            JSONArray array = jsonObject.getJSONArray("DriverAdvertisingData");
            // Reached only when both Version and DriverAdvertisingData were read. A reply missing
            // either leaves both stored values as they were.
            PrefsHelper.writeString(context, PrefsHelper.dphVarsPrefs, "AdVideoVersion", version);
            PrefsHelper.writeString(context, PrefsHelper.dphVarsPrefs, "AdVideoData", array.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected String doInBackground(String... params) {
        Logger2.log(TAG + " LoadService API Started");
        OkHttpClient client = HttpUtils.createClient(5000L);
        try {
            String url = "https://driverapi.taxi-service.example/api/v1/driveradvertising";
            Uri.Builder builder = Uri.parse(url).buildUpon();
            builder.appendQueryParameter("FleetId", GlobalState.fleetId);
            builder.appendQueryParameter("Mid", GlobalState.driverMid);
            builder.appendQueryParameter("VirtualAppId", GlobalState.virtualAppId);
            builder.appendQueryParameter("AppId", "YOUR_APP_ID");
            builder.appendQueryParameter("DriverRole", GlobalState.driverRole);
            builder.appendQueryParameter("Version", "");
            // Any failure here, including a missing body, is caught below, and the result is ""
            // either way.
            String data = client.newCall(HttpUtils.buildGetRequest(builder.build().toString())).execute().body().string();
            parseAdvertising(data);
            return "";
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        onFinished(result);
    }

    protected void onFinished(String output) {
        Logger2.log(TAG + " LoadService API end");
        callback.onTaskDone();
    }
}
