/*
 * Sends one debug log entry as a JSON POST. The constructor builds the whole body up front: an
 * info object with the driver mid from GlobalState, the factory name as wid and the log id, next
 * to the caller's data object. doInBackground later turns that body into text and posts it.
 */
package com.zalsalix.onedrv.onedrive.Utils.AsyncTask;

import android.content.Context;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import app.net2.HttpUtils;
import app.state.GlobalState;

import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.BaseApiTask;

import org.json.JSONException;
import org.json.JSONObject;

/*
	駕駛debug
 */
public class DebugLogTask extends BaseApiTask {
    /**
     * Request body, filled once by the constructor and only read after that.
     */
    private JSONObject jsonObj = new JSONObject();

    public DebugLogTask(Context context, String logId, String factoryName, JSONObject data) {
        super(context);

        // 自己組出需要的json
        JSONObject infoObject = new JSONObject();
        try {
            infoObject.put("mid", GlobalState.driverMid);
            infoObject.put("wid", factoryName);
            infoObject.put("log_id", logId);
        } catch (JSONException e) {
        }
        try {
            jsonObj.put("info", infoObject);
            // 資料
            jsonObj.put("data", data);
        } catch (JSONException e) {
        }
    }

    @Override
    protected void doInBackground() {
        try {
            OkHttpClient client = HttpUtils.createDefaultClient();
            MediaType type = MediaType.parse("application/json");
            RequestBody body = RequestBody.create(type, jsonObj.toString());
            Request request = HttpUtils.buildJsonPostRequest("https://midlogapi.example/dphLog/cgi/get.do/midDebugLog", body);
            // The response is closed without being read, so the server's answer is ignored, and
            // any network failure is only printed.
            client.newCall(request).execute().close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
