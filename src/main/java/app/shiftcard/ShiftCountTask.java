package app.shiftcard;

import okhttp3.Request;

import app.net2.HttpUtils;
import app.state.GlobalState;

import android.content.Context;

import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.BaseApiTask;

import org.json.JSONObject;

/**
 * Asks how many shift insert cards the driver holds.
 */
public class ShiftCountTask extends BaseApiTask {
    private static final String URL = "https://api.service.example/zoneApi/cgi/get.do/midShiftCardCount";
    private final AsyncTaskCallback<ShiftCount> listener;
    private ShiftCount result;
    private String errorMessage = "";

    public ShiftCountTask(Context context, AsyncTaskCallback<ShiftCount> listener) {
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
            if (reply != null && reply.optString("status", "ERR").equals("OK")) {
                result = new ShiftCount(reply);
            } else {
                errorMessage = reply == null ? "回傳格式不符預期，請聯繫客服" : reply.optString("msg");
            }
        } catch (Exception e) {
            errorMessage = parserException(e);
        }
    }

    @Override
    protected void onPostExecute() {
        if (result != null) {
            listener.onSuccess(result);
        } else {
            listener.onFail(errorMessage);
        }
    }
}
