/*
 * Sends a boarding request for one work id as a JSON PUT and records the outcome in fields. The
 * constructor builds the body once from the work id and values read from GlobalState.
 * doInBackground sends it and sets succeeded or errorMessage from the reply.
 */
package app.task3;

import app.state.GlobalState;

import android.content.Context;

import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.BaseApiTask;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import app.net2.HttpUtils;

/**
 * 上車請求 API 非同步任務。
 *
 * <p>以 work_id、目前位置及 mid 送出上車請求。</p>
 */
public class OnCarRequestTask extends BaseApiTask {
    // API 呼叫地址
    static String REQUEST_URL = "https://boarding-service.example/ccapp/cgi/get.do/widMkOnCarRequest";
    private boolean succeeded = false;
    private String errorMessage ="";
    private JSONObject payload;

    public OnCarRequestTask(Context context, String midValue) {
        super(context);
        // The body is fixed at construction, so the position sent is the one GlobalState held
        // then, not the one when the request runs.
        this.payload = buildPayload(midValue);
    }

    private JSONObject buildPayload(String midValue) {
        JSONObject json = new JSONObject();
        try {
            json.put("work_id", midValue);
            json.put("user_x", GlobalState.getCurrentLongitude());
            json.put("user_y", GlobalState.getCurrentLatitude());
            json.put("mid", GlobalState.driverMid);
            json.put("appVer", "1.11.52");
            json.put("appCode", 1115213);
            json.put("appId", "YOUR_APP_ID");
            json.put("os_type", "android");
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        return json;
    }


    // 呼叫 API 送出上車請求
    @Override
    protected void doInBackground() {

        // A new client is built for each call, with 5 * 1000 = 5000 passed to
        // HttpUtils.createClient.
        OkHttpClient client = HttpUtils.createClient(5 * 1000L);
        final MediaType requestType = MediaType.parse("application/json");
        RequestBody body = RequestBody.create(requestType, payload.toString());
        Request request = HttpUtils.buildJsonPutRequest(REQUEST_URL, body);
        Response response = null;

        try {
            response = client.newCall(request).execute();
            JSONObject result = new JSONObject(response.body().string());
            // Only a status of exactly "OK" counts as success. A reply lacking status or msg, a
            // non-JSON body or a network error all throw and end in the catch, where
            // parserException turns the exception into the message.
            if (result.getString("status").equals("OK")) {
                succeeded = true;
            } else {
                errorMessage = result.getString("msg");
            }

        } catch (Exception exception) {
            errorMessage = parserException(exception);
        }
    }

    @Override
    protected void onPostExecute() {
        super.onPostExecute();
    }
}
