/*
 * Sends one PUT request with the shared client from HttpUtils.getClient. The JSON carries the
 * active work id and driver mid, with app_not_in_car set to "1" inside upd_data. doInBackground
 * records in succeeded whether the reply's status was OK, and onPostExecute reads that flag to
 * decide whether to notify the listener.
 */
package app.net2;

import okhttp3.Response;
import okhttp3.RequestBody;
import okhttp3.Request;
import okhttp3.MediaType;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.BaseApiTask;

import app.state.GlobalState;


import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class NotInCarCheckTask extends BaseApiTask {

    private AsyncTaskCallback listener;
    private boolean succeeded = false;
    private JSONObject params;

    private static final String tag = "j0";

    public NotInCarCheckTask(Context context, AsyncTaskCallback listener) {
        super(context);
        this.listener = listener;
        // Built once here, so GlobalState's work id and mid are read when the task is created, not
        // when it runs.
        this.params = buildParams();
    }

    private JSONObject buildParams() {
        JSONObject jsonObject = new JSONObject();
        JSONObject params = new JSONObject();
        try {
            params.put("app_not_in_car", "1");
            jsonObject.put("work_id", GlobalState.activeWorkId);
            jsonObject.put("os_type", ResourceUtils.getString(context, R.string.os_tag));
            jsonObject.put("upd_data", params);
            jsonObject.put("mid", GlobalState.driverMid);
            jsonObject.put("appId", "YOUR_APP_ID");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    @Override
    protected void doInBackground() {
        try {
            Request request = HttpUtils.buildJsonRequestWithTag(
                    "https://api.example/ccapp/cgi/get.do/widPayAppNotInCar",
                    RequestBody.create(MediaType.get("application/json"), params.toString()),
                    tag);
            Response response = HttpUtils.getClient().newCall(request).execute();
            JSONObject jsonObject = new JSONObject(response.body().string());
            // A reply without a status counts as ERR. Any exception, such as a network failure or
            // a body that is not JSON, leaves succeeded false.
            String status = jsonObject.optString("status", "ERR");
            if (status.equals("OK")) {
                succeeded = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPostExecute() {
        super.onPostExecute();
        // A failure produces no callback at all, and success passes null.
        if (listener != null && succeeded) {
            listener.onSuccess(null);
        }
    }
}
