package payment;

import android.os.AsyncTask;

import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.AsyncResultCallback;

import org.json.JSONObject;

import app.net2.HttpUtils;
import app.state.GlobalState;

/**
 * Records a fare the driver took in cash for the current work (GlobalState.activeWorkId): pay id,
 * pay method, pay time, amount and whether the passenger has got off. The callback, when given,
 * hears "OK" or the failure with its request and reply.
 */
public class CashPaymentTask extends AsyncTask<String, Void, String> {
    // A JSON PUT on the ccapp cgi, beside widPayOffsetUpd.
    private static final String URL = "https://ccwid.fleet.example/ccapp/cgi/get.do/widPayCash";
    private final JSONObject request = new JSONObject();
    private final AsyncResultCallback callback;

    public CashPaymentTask(String payId, String payMethod, String payTime, String amount, boolean isOffCar, AsyncResultCallback callback) {
        this.callback = callback;
        try {
            request.put("work_id", GlobalState.activeWorkId).put("mid", GlobalState.driverMid).put("payid", payId)
                    .put("pay_method", payMethod).put("pay_time", payTime).put("amount", amount).put("off_car", isOffCar ? "1" : "0");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String doInBackground(String... strings) {
        try {
            return HttpUtils.getClient().newCall(HttpUtils.buildJsonPutRequest(URL, HttpUtils.toJsonBody(request))).execute().body().string();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    protected void onPostExecute(String response) {
        if (callback == null) return;
        if ("OK".equals(parseStatus(response))) {
            callback.onSuccess("OK");
        } else {
            callback.onFailure("ERR", request.toString(), response, new Exception());
        }
    }

    private static String parseStatus(String response) {
        try {
            return new JSONObject(response).optString("status");
        } catch (Exception e) {
            return "";
        }
    }
}
