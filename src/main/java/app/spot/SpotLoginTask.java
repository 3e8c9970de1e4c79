package app.spot;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import app.net2.HttpUtils;
import app.state.GlobalState;

import android.content.Context;

import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.BaseApiTask;

import org.json.JSONObject;

/**
 * Logs the driver in to the spot service and delivers its site list as a SpotList, or the
 * server's message.
 */
public class SpotLoginTask extends BaseApiTask {
    private static final String URL = "https://spot.fleet-service.example/spotApi/cgi/get.do/midSpotLogin";
    private final AsyncTaskCallback listener;
    private SpotList result;
    private String errorMessage = "";

    public SpotLoginTask(Context context, AsyncTaskCallback listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void doInBackground() {
        try {
            JSONObject body = new JSONObject();
            body.put("mid", GlobalState.driverMid);
            body.put("mvpn", GlobalState.driverMvpn);
            OkHttpClient client = HttpUtils.getClient();
            Request request = HttpUtils.buildJsonPutRequest(URL, HttpUtils.toJsonBody(body));
            Response response = client.newCall(request).execute();
            JSONObject reply = getResponseBodyJson(response);
            if (reply == null) {
                errorMessage = "回傳格式不符預期，請聯繫客服";
            } else if (reply.optString("status", "ERR").equals("OK")) {
                result = new SpotList(reply);
            } else {
                errorMessage = reply.optString("msg", "目前無法取得資料，請聯繫客服");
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
