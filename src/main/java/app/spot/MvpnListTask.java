package app.spot;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import app.net2.HttpUtils;
import app.state.GlobalState;

import android.os.AsyncTask;

import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.AsyncResultCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The spot counterpart of SiteMvpnTask: posts mid, meter state, the last version (etag) and the
 * zone, and hands back the ZoneStatus of an OK reply.
 */
public class MvpnListTask extends AsyncTask<Void, Void, Boolean> {
    private final String url = "https://spot.fleet-service.example/spotApi/cgi/get.do/midMvpnListGet";
    private final String zoneId;
    private final String etag;
    private AsyncResultCallback callback;
    private ZoneStatus result;
    private String requestLog;
    private String responseText;
    private Exception exception;

    public MvpnListTask(String zoneId, String etag, AsyncResultCallback callback) {
        this.zoneId = zoneId;
        this.etag = etag;
        this.callback = callback;
    }

    private JSONObject buildRequestBody() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("mid", GlobalState.driverMid);
        json.put("meter", GlobalState.isOrderStageIdle() ? "1" : "0");
        json.put("version", etag);
        if (!(zoneId == null || zoneId.isEmpty())) {
            json.put("site", zoneId);
        }
        return json;
    }

    @Override
    protected Boolean doInBackground(Void... values) {
        try {
            OkHttpClient client = HttpUtils.getClient();
            JSONObject body = buildRequestBody();
            Request request = HttpUtils.buildJsonPutRequest(url, HttpUtils.toJsonBody(body));
            requestLog = "url: " + url + "\nbody: " + body;
            responseText = client.newCall(request).execute().body().string();
            JSONObject reply = new JSONObject(responseText);
            if (!reply.optString("status", "ERR").equals("OK")) {
                exception = new Exception("Parser Error");
                return false;
            }
            result = new ZoneStatus(reply);
            return true;
        } catch (Exception e) {
            exception = e;
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        if (callback == null) return;
        if (ok) {
            callback.onSuccess(result);
        } else {
            callback.onFailure(new ZoneStatus(new JSONObject()), requestLog, responseText, exception);
        }
    }

    /** A late reply after this reports to nobody. */
    public void cancelTask() {
        callback = null;
        cancel(false);
    }
}
