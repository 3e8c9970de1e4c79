/*
 * Requests a QR code from a server on a platform AsyncTask and hands the QR string or an error to
 * an AsyncResultCallback on the main thread. The constructor only stores its inputs and the QrTest
 * preference. The JSON body is built in doInBackground, so the GlobalState values sent are those
 * at execution time. The reply's status decides the outcome: "OK" gives the QR field and "ERR"
 * gives the server's RtMessage. Any other status gives a fixed try-again-later message, and an
 * unparsable reply gives an empty message with the parse exception.
 */
package app.payment;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import app.state.GlobalState;
import app.net2.HttpUtils;
import app.net2.PrefsHelper;

import android.content.Context;
import android.os.AsyncTask;

import com.zalsalix.onedrv.onedrive.Exception.ApiErrorException;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.AsyncResultCallback;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request inputs come from the constructor rather than from the execute arguments.
 */
public class QrCodeTask extends AsyncTask<String,Void, String> {

    /**
     * Passed as the source tag of each ApiErrorException.
     */
    final String TAG = QrCodeTask.class.getSimpleName();
    private AsyncResultCallback callback;
    private String url;
    private String orderId;
    private String amount;
    private HashMap extraParams;
    /**
     * Stays empty if the request fails. Parsing "" then throws JSONException, so the failure still
     * reaches the callback from onPostExecute.
     */
    private String result = "";
    private boolean testFlag = false;

    /**
     * Leaves extraParams null, so only the fixed keys are sent.
     */
    public QrCodeTask(Context context, String url, String amount, String orderId, AsyncResultCallback callback){
        this.callback = callback;
        this.url = url;
        this.orderId = orderId;
        this.amount = amount;

        testFlag = PrefsHelper.readBoolean(context, PrefsHelper.testPrefs, "QrTest",false);
    }

    public QrCodeTask(Context context, String url, String amount, String orderId, AsyncResultCallback callback, HashMap extraParams){
        this.callback = callback;
        this.url = url;
        this.orderId = orderId;
        this.amount = amount;
        this.extraParams = extraParams;

        testFlag = PrefsHelper.readBoolean(context, PrefsHelper.testPrefs, "QrTest",false);
    }

    /**
     * A JSONException here propagates to doInBackground, which logs it and returns the empty
     * result.
     */
    private JSONObject buildRequestJson(String id, String amount, HashMap extraParams) throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("id",id);
        payload.put("appId","YOUR_APP_ID");
        payload.put("mid", GlobalState.driverMid);
        payload.put("amount",amount);
        payload.put("gpsx", GlobalState.getCurrentLongitude());
        payload.put("gpsy",GlobalState.getCurrentLatitude());
        payload.put("OSType","android");
        payload.put("appVer","1.11.52");

        payload.put("fleet", GlobalState.fleetId);
        payload.put("carno",GlobalState.carNo);
        payload.put("mvpn", GlobalState.driverMvpn);
        payload.put("drv_role",GlobalState.driverRole);
        payload.put("pin10", GlobalState.shiftId);
        payload.put("pin12", GlobalState.nickname);
        payload.put("work_id",GlobalState.activeWorkId);
        payload.put("virtualOpenTarget",GlobalState.virtualOpenTarget);
        payload.put("virtualAppId",GlobalState.virtualAppId);
        payload.put("carid",GlobalState.carId);

        //測試QR CODE
        if( testFlag )
            payload.put("test_flag","1");


        // Written last, so a same-named key replaces a fixed one. Keys must be Strings for the
        // cast to succeed.
        if( extraParams != null){
            Iterator hmIterator = extraParams.entrySet().iterator();
            while(hmIterator.hasNext()){
                Map.Entry mapElement = (Map.Entry)hmIterator.next();
                payload.put( (String)mapElement.getKey(), mapElement.getValue() );
            }
        }

        return payload;
    }


    @Override
    protected String doInBackground(String... strings) {
        JSONObject payload;
        OkHttpClient client = HttpUtils.getClient();
        Response response = null;

        try {
            payload = buildRequestJson(orderId, amount,extraParams);
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), payload.toString());
            // Sent as a POST with an explicit JSON Content-Type header.
            Request request = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .header("Content-Type", "application/json")
                    .build();
            response = client.newCall(request).execute();
            // Any HTTP status code is accepted here; the outcome is judged only by the reply's
            // JSON.
            result = response.body().string();

        } catch (IOException |JSONException exception) {
            exception.printStackTrace();
        }


        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

            // For {"status":"ERR","RtMessage":"x"}, the callback gets "x". For {"status":"OK"}
            // with no QR field, getString throws and the catch reports an empty message.
            try {
                JSONObject jsonObject = new JSONObject(result);
                String status = jsonObject.getString("status");
                if(status.equals("OK")){
                    String QR = jsonObject.getString("QR");
                    callback.onSuccess(QR);
                }else if(status.equals("ERR")){
                    String RtMessage = jsonObject.getString("RtMessage");
                    Exception exception = new ApiErrorException(ApiErrorException.ErrorReason.API_RESPONSE_ERROR, TAG);
                    callback.onFailure(RtMessage, url, result, exception);
                }else {
                    // Covers parsed statuses other than OK and ERR, with a message asking the user
                    // to try again later.
                    Exception exception = new ApiErrorException(ApiErrorException.ErrorReason.API_RESPONSE_ERROR, TAG);
                    callback.onFailure("伺服器無回應，請稍候再試", url, result, exception);
                }

            } catch (JSONException e) {
                // Every failure passes the url and the raw body alongside the message.
                callback.onFailure("", url, result, e);
                e.printStackTrace();
            }


    }
}
