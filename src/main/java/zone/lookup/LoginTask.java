package zone.lookup;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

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
 * Sends the login request with driver state and stores the VIP flag, expiry and message in
 * dphVarsPrefs. onPostExecute then calls the callback on the UI thread, whether or not the request
 * succeeded.
 */
public class LoginTask extends AsyncTask<String, Void, String> {
    private static final String TAG = "c";
    LoadServiceActivity.TaskFinishedCallback callback;
    String response;
    String requestLog;
    Context context;

    public LoginTask(Context context, LoadServiceActivity.TaskFinishedCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    private JSONObject buildParams() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("mid", GlobalState.driverMid);
        json.put("appVer", "1.11.52");
        json.put("appCode", 1115213);
        json.put("appId", "YOUR_APP_ID");
        json.put("os_type", "android");
        // open_target is always sent as an empty string.
        json.put("open_target", "");
        json.put("drv_role", GlobalState.driverRole);
        json.put("virtualOpenTarget", GlobalState.virtualOpenTarget);
        json.put("virtualAppId", GlobalState.virtualAppId);
        json.put("pin10", GlobalState.shiftId);
        json.put("pin12", GlobalState.nickname);
        json.put("mvpn", GlobalState.driverMvpn);
        json.put("drv_params", GlobalState.configJson);

        return json;
    }

    private String formatLog(String url, String body) {
        return "url: " + url + "\n" + "body: " + body;
    }

    @Override
    protected String doInBackground(String... strings) {
        Logger2.log(TAG + " LoadService API Started");

        OkHttpClient client = HttpUtils.createDefaultClient();

        try {
            MediaType contentType = MediaType.parse("application/json");
            JSONObject params = buildParams();
            RequestBody requestBody = RequestBody.create(contentType, params.toString());

            final String LOGIN_URL = "https://api.service.example/zoneApi/cgi/get.do/midZoneHelpLogin";
            requestLog = formatLog(LOGIN_URL, params.toString());
            Request request = HttpUtils.buildJsonPutRequest(LOGIN_URL, requestBody);
            response = client.newCall(request).execute().body().string();
            parseResponse(response);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    public void parseResponse(String response) throws JSONException {
        JSONObject json = new JSONObject(response);

        if (json.optString("status").equals("OK")) {
            // Both fields default to "" when absent, so stale VIP data is overwritten with empty
            // values on an OK reply.
            String vip_flag = json.optString("vip_flag", "");
            String expire_dt = json.optString("expire_dt");
            PrefsHelper.writeString(context, PrefsHelper.dphVarsPrefs, "bigDataVipFlag", vip_flag);
            PrefsHelper.writeString(context, PrefsHelper.dphVarsPrefs, "bigDataExpireDt", expire_dt);
        }

        // msg is read whatever the status is. If it is missing, this throws after the OK fields
        // were already written, and bigDataMsg keeps its old value.
        String msgText = json.getString("msg");

        PrefsHelper.writeString(context, PrefsHelper.dphVarsPrefs, "bigDataMsg", msgText);
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        Logger2.log(TAG + " LoadService API end");
        // The callback is not null-checked. It must be supplied, because it is the only completion
        // signal and it also runs after failures.
        callback.onTaskDone();
    }
}
