package app.shiftinsert;

import okhttp3.Request;

import app.net2.HttpUtils;
import app.state.GlobalState;

import android.content.Context;

import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.BaseApiTask;

import org.json.JSONObject;

/**
 * Spends one shift insert card to move the driver one shift forward; on failure the server's
 * message is handed on.
 */
public class CancelShiftTask extends BaseApiTask {
    private static final String URL = "https://api.service.example/zoneApi/cgi/get.do/midShiftInsert";
    private final AsyncTaskCallback<Void> listener;
    private boolean succeeded;
    private String errorMessage = "";

    public CancelShiftTask(Context context, AsyncTaskCallback<Void> listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void doInBackground() {
        try {
            JSONObject body = new JSONObject();
            body.put("mid", GlobalState.driverMid);
            Request request = HttpUtils.buildJsonPutRequest(URL, HttpUtils.toJsonBody(body));
            JSONObject reply = getResponseBodyJson(HttpUtils.getClient().newCall(request).execute());
            succeeded = reply != null && reply.optString("status", "ERR").equals("OK");
            if (!succeeded) {
                errorMessage = reply == null ? "回傳格式不符預期，請聯繫客服" : reply.optString("msg");
            }
        } catch (Exception e) {
            errorMessage = parserException(e);
        }
    }

    @Override
    protected void onPostExecute() {
        if (succeeded) {
            listener.onSuccess(null);
        } else {
            listener.onFail(errorMessage);
        }
    }
}
