package app.fare;

import android.content.Context;

import app.net2.HttpUtils;
import app.state.GlobalState;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.BaseApiTask;

import okhttp3.Response;
import org.json.JSONObject;

/**
 * Asks the server for the payment of the trip that began at a boarding time, so that a restarted
 * app gets back the pay id, the trip type and the payment (BH5) and off-car points of a paid trip.
 */
public class VoucherQueryTask extends BaseApiTask {
    // A JSON PUT on the oneWeb cgi, beside midMeterFareChk; the reply carries the e-bill's BH5trans/offTime fields.
    private static final String URL = "https://oneapi.fleet.example/oneWeb/cgi/get.do/midPayVoucherGet";

    private final long onCarTime;
    private final AsyncTaskCallback callback;
    private VoucherInfo info;
    private String error = "";

    public VoucherQueryTask(Context context, long onCarTime, AsyncTaskCallback callback) {
        super(context);
        this.onCarTime = onCarTime;
        this.callback = callback;
    }

    @Override
    protected void doInBackground() {
        try {
            JSONObject body = new JSONObject().put("mid", GlobalState.driverMid).put("on_time", onCarTime);
            try (Response response = HttpUtils.getClient()
                    .newCall(HttpUtils.buildJsonPutRequest(URL, HttpUtils.toJsonBody(body))).execute()) {
                JSONObject json = getResponseBodyJson(response);
                if (json != null && json.optString("status").equals("OK")) {
                    info = new VoucherInfo(json.optJSONObject("data") == null ? new JSONObject() : json.optJSONObject("data"));
                } else {
                    error = json == null ? "" : json.optString("message");
                }
            }
        } catch (Exception e) {
            error = parserException(e);
        }
    }

    @Override
    protected void onPostExecute() {
        super.onPostExecute();
        if (info != null) {
            callback.onSuccess(info);
        } else {
            callback.onFail(error);
        }
    }

    /** The answer: each part is there only when the server gave it (times in epoch ms). */
    public static class VoucherInfo {
        private final JSONObject data;

        VoucherInfo(JSONObject data) {
            this.data = data;
        }

        public boolean hasPayId() { return !data.optString("paywid").isEmpty(); }
        public String getPayId() { return data.optString("paywid"); }
        public boolean hasTrip() { return !data.optString("trip").isEmpty(); }
        public String getTrip() { return data.optString("trip"); }
        public boolean hasTransTime() { return data.optLong("trans_time") > 0; }
        public long getTransTime() { return data.optLong("trans_time"); }
        public double getTransLat() { return data.optDouble("trans_y", 0); }
        public double getTransLon() { return data.optDouble("trans_x", 0); }
        public boolean hasOffTime() { return data.optLong("off_time") > 0; }
        public long getOffTime() { return data.optLong("off_time"); }
        public double getOffLat() { return data.optDouble("off_y", 0); }
        public double getOffLon() { return data.optDouble("off_x", 0); }
    }
}
