/*
 * Asks the remote service for site status for a given version and optional site, then reports a
 * parsed SiteStatus or a failure to an AsyncResultCallback on the main thread. doInBackground
 * stores the request description, the raw reply and any exception in fields, and onPostExecute
 * later passes them to the callback, so these fields link the two phases. detachCallback lets the
 * owner stop delivery while a request is in flight.
 */
package app.transit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import app.state.GlobalState;

import android.os.AsyncTask;

import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.AsyncResultCallback;

import org.json.JSONException;
import org.json.JSONObject;

import app.net2.HttpUtils;

public class SiteMvpnTask extends AsyncTask<Void, Void, Boolean> {


    private SiteStatus statusResult;
    private final String siteUrl = "https://api.dispatch.example/svc/cgi/get.do/siteMvpnListGet";
    private String requestLog;
    private String responseText;
    private Exception exception;
    private AsyncResultCallback callback;
    private final String version;
    private final String site;

    public SiteMvpnTask(String version, String site, AsyncResultCallback callback) {
        this.callback = callback;
        this.version = version;
        this.site = site;
    }

    private JSONObject buildRequestBody() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("mid", GlobalState.driverMid);
        // "1" when GlobalState reports the order stage as idle, "0" otherwise.
        jsonObject.put("meter", GlobalState.isOrderStageIdle() ? "1" : "0");
        jsonObject.put("version", version);
        // A null or empty site leaves the key out of the body rather than sending an empty value.
        if (!(site == null || site.isEmpty())) {
            jsonObject.put("site", site);
        }
        return jsonObject;
    }

    private String describeRequest(String url, String json) {
        return "url: " + url
                + "\nbody: " + json;
    }

    private SiteStatus parseResponse(String responseText) throws JSONException {
        JSONObject jsonObject = new JSONObject(responseText);

        // A reply without a status counts as "ERR", so only an explicit "OK" yields a SiteStatus;
        // anything else returns null, which doInBackground turns into a failure.
        String status = jsonObject.optString("status", "ERR");
        if (status.equals("OK")) {
            return new SiteStatus(jsonObject);
        }
        return null;
    }

    @Override
    protected Boolean doInBackground(Void... values) {
        try {
            OkHttpClient httpClient = HttpUtils.getClient();
            JSONObject jsonObject = buildRequestBody();

            RequestBody postData = HttpUtils.toJsonBody(jsonObject);
            Request request = HttpUtils.buildJsonPutRequest(siteUrl, postData);
            requestLog = describeRequest(siteUrl, jsonObject.toString());
            responseText = httpClient.newCall(request).execute().body().string();
            statusResult = parseResponse(responseText);
            if (statusResult == null) {
                exception = new Exception("Parser Error");
                return false;
            }

            return true;
        } catch (Exception e) {
            exception = e;
            e.printStackTrace();
            return false;
        }
    }


    @Override
    protected void onPostExecute(Boolean succeeded) {
        super.onPostExecute(succeeded);
        // After detachCallback the result is dropped without notice, though the request itself
        // still ran.
        if (callback == null) return;
        if (succeeded) {
            callback.onSuccess(statusResult);
        } else
            callback.onFailure(new SiteStatus(new JSONObject()), requestLog, responseText, exception);
    }

    public void detachCallback() {
        callback = null;
    }
}
