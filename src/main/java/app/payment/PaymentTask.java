/*
 * Sends a charge request to a payment server on a background thread and reports the outcome to an
 * AsyncTaskCallback. The JSON body is built once in the constructor. It combines the order id and
 * amount with driver, vehicle and GPS values read from GlobalState at that moment, plus optional
 * extra keys that can override them. In the default mode, a reply with status "OK" yields its
 * wallet id "wid". The trip constructor sets waitForPay; the whole reply is then handed back
 * wrapped in a PaymentResult, whatever its status.
 */
package app.payment;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;

import app.state.GlobalState;
import app.net2.HttpUtils;
import app.net2.NavigationData;
import app.net2.PrefsHelper;

import android.content.Context;

import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.BaseApiTask;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentTask extends BaseApiTask {

    private AsyncTaskCallback callback;
    private String url;
    private JSONObject requestJson;
    private String response = "";
    private String walletId;
    private boolean success = false;
    /**
     * Set only by the trip constructor. It switches both doInBackground and onPostExecute to the
     * PaymentResult path.
     */
    private boolean waitForPay = false;
    /**
     * Set only in waitForPay mode, and only when the reply parsed as JSON.
     */
    private PaymentResult payResult;

    /**
     * The body is fixed here, so later GlobalState changes are not sent. The QrTest preference
     * adds test_flag "1".
     */
    public PaymentTask(Context context, String url, String amount, String orderId, AsyncTaskCallback callback, HashMap extraParams){
        super(context);
        this.callback = callback;
        this.url = url;
        boolean testFlag = PrefsHelper.readBoolean(context, PrefsHelper.testPrefs, "QrTest",false);
        this.requestJson = buildRequestJson(orderId, amount, extraParams, testFlag);
    }

    /**
     * Charges the amount through the pay id that came with the trip's navigation data, answering
     * with a PaymentResult; TipFragment sends it again while the status is "WAIT".
     */
    public PaymentTask(Context context, NavigationData trip, int amount, AsyncTaskCallback callback) {
        // The pay-id charge.
        this(context, "https://notify.payservice.example/paycmd/cgi/get.do/midPidPay", String.valueOf(amount), trip.getPid(), callback, payIdParams(trip));
        // Set after this(...), because the body built there does not depend on the mode.
        waitForPay = true;
    }

    /**
     * Sends the trip's pin and extData. As extra params they are written last.
     */
    private static HashMap payIdParams(NavigationData trip) {
        HashMap params = new HashMap();
        params.put("pin", trip.getPin());
        params.put("extData", trip.getExtData());
        return params;
    }

    /**
     * A JSONException ends building early and is swallowed, so the body keeps only the keys put
     * before it.
     */
    private JSONObject buildRequestJson(String id, String amount, HashMap extraParams, boolean testFlag) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("id", id);
            payload.put("appId", "YOUR_APP_ID");
            payload.put("mid", GlobalState.driverMid);
            payload.put("amount", amount);
            payload.put("gpsx", GlobalState.getCurrentLongitude());
            payload.put("gpsy", GlobalState.getCurrentLatitude());
            payload.put("OSType", "android");
            payload.put("appVer", "1.11.52");

            payload.put("fleet", GlobalState.fleetId);
            payload.put("carno", GlobalState.carNo);
            payload.put("mvpn", GlobalState.driverMvpn);
            payload.put("drv_role", GlobalState.driverRole);
            payload.put("pin10", GlobalState.shiftId);
            payload.put("pin12", GlobalState.nickname);
            payload.put("work_id", GlobalState.activeWorkId);
            payload.put("virtualOpenTarget", GlobalState.virtualOpenTarget);
            payload.put("virtualAppId", GlobalState.virtualAppId);
            payload.put("carid", GlobalState.carId);

            //測試QR CODE
            if (testFlag)
                payload.put("test_flag", "1");


            // Added after the fixed keys, so a same-named key replaces its value. Keys must be
            // Strings for the cast to succeed.
            if (extraParams != null) {
                Iterator hmIterator = extraParams.entrySet().iterator();
                while (hmIterator.hasNext()) {
                    Map.Entry mapElement = (Map.Entry) hmIterator.next();
                    payload.put((String) mapElement.getKey(), mapElement.getValue());
                }
            }

        }catch(JSONException jsonException){}
        return payload;
    }

    @Override
    protected void doInBackground(){

        Response response = null;

        try {
            OkHttpClient client = HttpUtils.getClient();
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), requestJson.toString());
            response = client.newCall(HttpUtils.buildJsonPutRequest(url, requestBody)).execute();
            // The body can be read only once, so it is kept as text before parsing.
            this.response = response.body().string();
            JSONObject responseJson = new JSONObject(this.response);
            if (waitForPay) {
                // Records HTTP success and the parsed reply without checking status, so a "WAIT"
                // reply also arrives as a result.
                payResult = new PaymentResult(response.isSuccessful(), responseJson);
                return;
            }

            // A missing status or wid makes getString throw, and the catch turns that into
            // failure.
            if(responseJson.getString("status").equals("OK")){
                this.walletId = responseJson.getString("wid");
                success = true;
            }

        } catch (Exception exception) {
            // Any failure leaves payResult null and success false, so onPostExecute reports the
            // fixed failure message.
            exception.printStackTrace();
        }

    }

    @Override
    protected void onPostExecute() {
        super.onPostExecute();
        if( callback != null ) {
            // payResult takes priority over success. In waitForPay mode onSuccess receives a
            // PaymentResult; otherwise it receives a wallet id String, so callers must expect
            // either type.
            if (payResult != null) {
                callback.onSuccess(payResult);
            } else if (success) {
                callback.onSuccess(walletId);
            } else {
                callback.onFail("取得QR CODE失敗");
            }
        }
    }
}
