package app.payment;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.OkHttpClient;

import app.net2.HttpUtils;
import app.state.GlobalState;

import android.content.Context;

import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.BaseApiTask;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a pay request for one item and amount. On status "OK" the callback gets the reply's QR
 * string; otherwise it gets onFail("").
 */
public class ThirdPayTask extends BaseApiTask {
    private final String TAG = ThirdPayTask.class.getSimpleName();
    private AsyncTaskCallback callback;
    private String url;
    private String id;
    private String amount;
    private Context context;
    private String response = "";
    private HashMap extras;

    public ThirdPayTask(Context context, String apiUrl, String amt, String itemId, AsyncTaskCallback callback, HashMap bundle) {
        super(context);
        this.callback = callback;
        this.url = apiUrl;
        this.id = itemId;
        this.amount = amt;
        this.context = context;
        this.extras = bundle;
    }

    private JSONObject buildParams(String id, String amount, HashMap bundle) throws JSONException {
        JSONObject params = new JSONObject();
        params.put("id", id);
        params.put("appId", "YOUR_APP_ID");
        params.put("mid", GlobalState.driverMid);
        params.put("amount", amount);
        // gpsx carries longitude and gpsy carries latitude.
        params.put("gpsx", GlobalState.getCurrentLongitude());
        params.put("gpsy", GlobalState.getCurrentLatitude());
        params.put("OSType", "android");
        params.put("appVer", "1.11.52");
        params.put("fleet", GlobalState.fleetId);
        params.put("carno", GlobalState.carNo);
        params.put("mvpn", GlobalState.driverMvpn);
        params.put("drv_role", GlobalState.driverRole);
        params.put("pin10", GlobalState.shiftId);
        params.put("pin12", GlobalState.nickname);
        params.put("work_id", GlobalState.activeWorkId);
        params.put("virtualOpenTarget", GlobalState.virtualOpenTarget);
        params.put("virtualAppId", GlobalState.virtualAppId);
        params.put("carid", GlobalState.carId);
        // Extra fields are copied into the request as they are
        if (bundle != null) {
            Iterator it = bundle.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                String key = (String) entry.getKey();
                Object value = entry.getValue();
                // Extras are put after the fixed fields, so an extra with the same key, e.g.
                // "amount", replaces it. org.json removes the key when the value is null.
                params.put(key, value);
            }
        }
        return params;
    }

    @Override
    protected void doInBackground() {
        try {
            OkHttpClient client = HttpUtils.getClient();
            JSONObject param = buildParams(this.id, this.amount, this.extras);
            RequestBody body = HttpUtils.toJsonBody(param);
            Request request = HttpUtils.buildJsonRequestWithTag(this.url, body, this.TAG);
            Response httpResponse = client.newCall(request).execute();
            // On failure, response stays "". The JSON parse in onPostExecute rejects it, which
            // leads to onFail.
            this.response = httpResponse.body().string();
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPostExecute() {
        super.onPostExecute();
        try {
            JSONObject json = new JSONObject(this.response);
            // A missing status or QR field also ends in onFail through the catch.
            String status = json.getString("status");
            if (status.equals("OK")) {
                String qrMessage = json.getString("QR");
                this.callback.onSuccess(qrMessage);
            } else if (status.equals("ERR")) {
                String message = json.getString("RtMessage");
                this.callback.onFail("");
            } else {
                this.callback.onFail("");
            }
        } catch (JSONException e) {
            this.callback.onFail("");
            e.printStackTrace();
        }
    }
}
