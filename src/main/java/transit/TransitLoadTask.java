package transit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import app.state.GlobalState;

import android.content.Context;
import android.os.AsyncTask;

import com.zalsalix.onedrv.onedrive.LoadServiceActivity;

import org.json.JSONException;
import org.json.JSONObject;

import app.net2.HttpUtils;
import app.net2.PrefsHelper;
import logging.Logger2;

/**
 * Loads the transit (high-speed-rail) zone shapes at start-up and keeps them in hsrData under
 * "hsr_zone", where HsrFragment draws them by zone fleet id. The callback is called either way.
 */
public class TransitLoadTask extends AsyncTask<String, Void, String> {
    private static final String TAG = "t";
    // On the dispatch host, beside LoadServiceTask's midLogin.
    String zoneUrl = "https://api.dispatch.example/svc/cgi/get.do/midHsrZoneGet";
    Context context;
    LoadServiceActivity.TaskFinishedCallback callback;

    public TransitLoadTask(Context context, LoadServiceActivity.TaskFinishedCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected String doInBackground(String... strings) {
        Logger2.log(TAG + " LoadService API Started");
        try {
            OkHttpClient httpClient = HttpUtils.getClient();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("mid", GlobalState.driverMid);
            RequestBody postData = HttpUtils.toJsonBody(jsonObject);
            Request request = HttpUtils.buildJsonPutRequest(zoneUrl, postData);
            applyResponse(httpClient.newCall(request).execute().body().string());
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

    /** An OK reply's "hsr_zone" object replaces the stored one; any other reply keeps it. */
    public void applyResponse(final String response) throws JSONException {
        JSONObject jsonObject = new JSONObject(response);
        if (jsonObject.optString("status").equals("OK")) {
            PrefsHelper.writeString(context, PrefsHelper.hsrDataPrefs, "hsr_zone", jsonObject.getJSONObject("hsr_zone").toString());
        }
    }
}
