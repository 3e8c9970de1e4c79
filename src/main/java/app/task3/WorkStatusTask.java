/*
 * Fetches the driver display message for one work id and reports it through an AsyncTaskCallback.
 * doInBackground sends a JSON PUT and stores either drv_show_msg or an error message in fields.
 * onPostExecute reads those fields and calls exactly one of onSuccess or onFail. The static
 * isRunning flag is shared by all instances; it is set when a request begins and cleared after the
 * callback.
 */
package app.task3;

import android.content.Context;

import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;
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
 * 依 work_id 取得司機顯示訊息的 API 非同步任務。
 *
 * <p>成功時以 drv_show_msg 回呼 onSuccess，失敗時以錯誤訊息回呼 onFail。</p>
 */

public class WorkStatusTask extends BaseApiTask {
    // API 呼叫地址
    private static String STATUS_URL = "https://status-service.example/oneWeb/cgi/get.do/dphReqByKey";
    // 是否有請求正在進行
    public static Boolean isRunning = false;

    private AsyncTaskCallback callback;
    private boolean succeeded = false;
    private String errorMessage = "";
    private String showMessage = "";
    private JSONObject payload;

    public WorkStatusTask(Context context, String midValue, AsyncTaskCallback callback) {
        super(context);
        this.payload = buildPayload(midValue);    // 建立請求內容
        this.callback = callback;
    }

    private JSONObject buildPayload(String midValue) {
        JSONObject json = new JSONObject();
        try {
            json.put("work_id", midValue);
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        return json;
    }


    // 呼叫 API 取得顯示訊息
    @Override
    protected void doInBackground() {
        // This is cleared only in onPostExecute, after the callback has run.
        isRunning = true;

        OkHttpClient client = HttpUtils.createClient(5 * 1000L);
        final MediaType requestType = MediaType.parse("application/json");
        RequestBody body = RequestBody.create(requestType, payload.toString());
        Request request = HttpUtils.buildJsonPutRequest(STATUS_URL, body);
        Response response = null;

        try {
            response = client.newCall(request).execute();
            JSONObject result = new JSONObject(response.body().string());
            if (result.getString("status").equals("OK")) {
                showMessage = result.getString("drv_show_msg");
                succeeded = true;
            } else {
                // A reply without msg falls back to the default text here. A missing status or
                // drv_show_msg throws instead and reaches the catch.
                errorMessage = result.optString("msg", "發生錯誤");
            }
        } catch (Exception exception) {
            errorMessage = parserException(exception);
        }
    }

    // 呼叫完成API後，回呼結果
    @Override
    protected void onPostExecute() {
        super.onPostExecute();
        if (succeeded) {
            // The callback is called without a null check, so the constructor needs a non-null
            // callback.
            callback.onSuccess(showMessage);
        } else {
            callback.onFail(errorMessage);
        }
        isRunning = false;
    }
}
