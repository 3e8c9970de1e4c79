/*
 * Sends a correction text for a work order as a JSON PUT request on a background thread and
 * reports the outcome to a callback. The constructor builds the request body once from the driver
 * and vehicle fields in GlobalState. doInBackground sets submitted or errorMessage, and
 * onPostExecute reads them to choose onSuccess or onFail.
 */
package feedback;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;

import app.net2.HttpUtils;
import app.state.GlobalState;

import android.content.Context;

import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.BaseApiTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CorrectionSubmitTask extends BaseApiTask {

    private JSONObject requestJson;
    private AsyncTaskCallback callback;
    /**
     * Both start as a failure with an empty message, so any path that sets neither ends in
     * onFail("").
     */
    private boolean submitted = false;
    private String errorMessage = "";

    public CorrectionSubmitTask(Context context, String workId, String content, AsyncTaskCallback callback) {
        super(context);
        this.requestJson = buildRequestJson(workId, content);
        this.callback = callback;
    }

    /**
     * Each field is read from GlobalState when the task is constructed, not when it runs.
     */
    private JSONObject buildRequestJson(String workId, String content) {
        JSONObject json = new JSONObject();
        try {
            json.put("Phone", GlobalState.gprsNo);
            json.put("Name", GlobalState.accountName);
            json.put("Mail", "");
            json.put("WorkorderId", workId);
            json.put("Fleet", GlobalState.fleetId);
            json.put("Mid", GlobalState.driverMid);
            json.put("Os", "android");
            json.put("Carno", GlobalState.carNo);
            json.put("Mvpn", GlobalState.driverMvpn);
            json.put("Version", "1.11.52");
            json.put("VersionCode", 1115213);
            json.put("AppId", "YOUR_APP_ID");
            json.put("VAppid", GlobalState.virtualAppId);
            json.put("Content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    protected void doInBackground() {
        try {
            Response response = HttpUtils.getClient().newCall(HttpUtils.buildJsonPutRequest(
                    "https://faq.service.example/AddrNaviCorrection",
                    RequestBody.create(
                            MediaType.parse("application/json"),
                            requestJson.toString()
                    )
            )).execute();
            // A network error or a body that is not JSON throws here and is caught below, leaving
            // submitted false and errorMessage empty.
            JSONObject result = new JSONObject(response.body().string());
            // Only the exact status "Ok" counts; a missing status reads as "" and is treated as a
            // failure, with msg taken as the error text.
            if (result.optString("status").equals("Ok")) {
                submitted = true;
            } else {
                errorMessage = result.optString("msg", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPostExecute() {
        super.onPostExecute();
        // With a null callback the outcome is dropped silently.
        if (callback != null) {
            if (submitted) {
                callback.onSuccess(null);
            } else {
                callback.onFail(errorMessage);
            }
        }
    }
}
