package app.fare;

import android.content.Context;

import app.net2.HttpUtils;
import app.state.GlobalState;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.BaseApiTask;

import okhttp3.Response;
import org.json.JSONObject;

/**
 * Reports the amount the taxi meter shows for the current work (the meter's fare key). The reply
 * is only logged: nothing waits on it.
 */
public class MeterAmountUploadTask extends BaseApiTask {
    // A JSON PUT on the oneWeb cgi, beside midMeterFareChk.
    private static final String URL = "https://oneapi.fleet.example/oneWeb/cgi/get.do/midMeterAmountUpd";

    private final int amount;

    public MeterAmountUploadTask(Context context, int amount) {
        super(context);
        this.amount = amount;
    }

    @Override
    protected void doInBackground() {
        try {
            JSONObject body = new JSONObject().put("mid", GlobalState.driverMid).put("wid", GlobalState.activeWorkId)
                    .put("amount", amount);
            try (Response response = HttpUtils.getClient()
                    .newCall(HttpUtils.buildJsonPutRequest(URL, HttpUtils.toJsonBody(body))).execute()) {
                getResponseBodyJson(response);
            }
        } catch (Exception e) {
            parserException("Meter amount upload failed.", e);
        }
    }
}
