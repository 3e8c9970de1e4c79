/*
 * Sends a JSON request to the midEtagChange endpoint on a background thread and reports the result
 * to an AsyncResultCallback on the main thread. The request is built from driver identity fields
 * in GlobalState. doInBackground builds the parameters, keeps a readable copy of the URL and body,
 * runs the call synchronously, and counts it as a success only when the reply's JSON status is
 * "OK". Any exception, including a malformed reply, turns into false. The saved request text, the
 * raw response and the exception then go to onFailure so the caller can show or log them.
 */
package app.spot;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import app.state.GlobalState;

import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.AsyncResultCallback;

public class EtagChangeTask2 extends AsyncTask<Void, Void, Boolean>
{
    String url = "https://spot.fleet-service.example/spotApi/cgi/get.do/midEtagChange";

    AsyncResultCallback listener;
    /** "1" applies for a new eTag; EtagChangeTask sends "0" to ask whether one is pending. */
    String flag = "1";
    String requestLog;
    String responseBody;
    Exception error;

    public EtagChangeTask2(AsyncResultCallback listener)
    {
        this.listener = listener;
    }

    /**
     * GlobalState is read when doInBackground runs, not when the task is constructed, so any state
     * changed in between is what gets sent.
     */
    private JSONObject buildParams() throws JSONException
    {
        JSONObject params = new JSONObject();
        params.put("mid", GlobalState.driverMid);
        params.put("appVer", "1.11.52");
        params.put("appCode", 1115213);
        params.put("appId", "178driver");
        params.put("os_type", "android");
        params.put("open_target", "");
        params.put("drv_role", GlobalState.driverRole);
        params.put("virtualOpenTarget", GlobalState.virtualOpenTarget);
        params.put("virtualAppId", GlobalState.virtualAppId);
        params.put("pin10", GlobalState.shiftId);
        params.put("mvpn", GlobalState.driverMvpn);
        params.put("flag", flag);
        return params;
    }

    private String describeRequest(String url, String data)
    {
        return "url: " + url + "\n" + "body: " + data;
    }

    /**
     * A reply with no status field defaults to "ERR" and counts as failure. A non-JSON body throws
     * JSONException, which doInBackground catches and returns as false.
     */
    private boolean isStatusOk(String body) throws JSONException
    {
        JSONObject root = new JSONObject(body);
        String status = root.optString("status", "ERR");
        return status.equals("OK");
    }

    @Override
    protected Boolean doInBackground(Void... voids)
    {
        OkHttpClient client = new OkHttpClient().newBuilder().addInterceptor(app.net2.HttpUtils.BACKEND).build();
        try {
            MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json");
            JSONObject params = buildParams();
            RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, params.toString());
            // Set before the call so that if execute throws, onFailure still receives what was
            // sent.
            requestLog = describeRequest(url, params.toString());
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .addHeader("Content-Type", "application/json")
                    .build();

            // Stored before the status check, so a reply that is not "OK", or fails to parse,
            // still reaches onFailure.
            String bodyStr = client.newCall(request).execute().body().string();
            responseBody = bodyStr;
            return isStatusOk(bodyStr);
        } catch (Exception e) {
            error = e;
            e.printStackTrace();
            return false;
        }
    }



    @Override
    protected void onPostExecute(Boolean succeeded)
    {
        super.onPostExecute(succeeded);
        if (listener == null) return;
        // doInBackground only ever returns true or false, so unboxing here cannot meet null.
        if (succeeded) {
            listener.onSuccess(true);
        } else {
            // Fields set after the failing step stay null. For example, if buildParams throws,
            // requestLog and responseBody are both null and only error is set.
            listener.onFailure(false, requestLog, responseBody, error);
        }
    }
}
