/*
 * Sends scanned QR content, the driver mid and an optional captcha to the QR endpoint, then
 * reports the outcome through OnTaskComplete. doInBackground stores the parsed reply in fields:
 * member id, pay method, notice text, nego serial and a SigningBean list. It also sets isSuccess.
 * onPostExecute then picks onSuccess, onAuth or onFail from those fields.
 */
package com.zalsalix.onedrv.onedrive.Utils.Signing;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.OkHttpClient;

import app.state.GlobalState;

import android.content.Context;

import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.BaseApiTask;

import java.util.ArrayList;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import app.net2.HttpUtils;

import logging.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

public class GetSigningByQrCode extends BaseApiTask {

    private ArrayList<SigningBean> list = new ArrayList<>();
    private JSONObject requestJson;
    private final String url = "https://frontend.driverservice.example/api/Driver/v1/PayByQR";
    private String memId = "";
    private String errMsg = "";
    private int errCode;
    private boolean isSuccess = false;
    private String drvNotify = "";
    private int negoSn = -1;
    private int payMethod = 0;
    private OnTaskComplete listener;

    public GetSigningByQrCode(Context context, String qrJson, OnTaskComplete listener) {
        super(context);
        // The body is built at construction, so GlobalState.driverMid is read now rather than when
        // the task runs; this constructor sends captcha as "".
        requestJson = buildRequestJson(qrJson, "");
        this.listener = listener;
    }

    public GetSigningByQrCode(Context context, String qrJson, String captcha, OnTaskComplete listener) {
        super(context);
        requestJson = buildRequestJson(qrJson, captcha);
        this.listener = listener;
    }

    private JSONObject buildRequestJson(String qrJson, String captcha) {
        JSONObject object = new JSONObject();
        try {
            object.put("mid", GlobalState.driverMid);
            object.put("body", qrJson);
            object.put("captcha", captcha);
        } catch (JSONException sException) {
        }
        return object;
    }


    @Override
    protected void doInBackground() {

        try {
            OkHttpClient client = HttpUtils.getClient();
            Request request = HttpUtils.buildJsonPutRequest(url, HttpUtils.toJsonBody(requestJson));
            Response responseHolder = client.newCall(request).execute();

            Gson gson = new Gson();
            JsonObject resp = gson.fromJson(responseHolder.body().string(), JsonObject.class);
            // A reply without status, or one missing any field read below, throws into the catch
            // and leaves isSuccess false.
            if (resp.get("status").getAsString().equals("OK")) {

                drvNotify = resp.get("drvNotify").getAsString();
                memId = resp.get("member_id").getAsString();
                payMethod = resp.get("payMethod").getAsInt();
                negoSn = resp.get("negoSn").getAsInt();

                // payMethod 7 carries no e-voucher signing list
                if(payMethod != 7){
                    // eVoucher holds JSON as a string, so it is parsed a second time. If its Svc
                    // or Api_ret is not 1, the list stays empty yet the call still counts as
                    // success.
                    resp = gson.fromJson(resp.get("eVoucher").getAsString(), JsonObject.class);
                    if (resp.get("Svc").getAsInt() == 1 && resp.get("Api_ret").getAsInt() == 1) {
                        for (JsonElement e : resp.getAsJsonObject("payload").getAsJsonArray("pkt_json")) {
                            SigningBean b = gson.fromJson(e, SigningBean.class);
                            list.add(b);
                        }
                    }
                }

                // Set only after every required field was read, so an exception above never
                // reports success.
                isSuccess = true;
            }else{

                errCode = resp.get("errorCode").getAsInt();
                errMsg  = resp.get("errorMsg").getAsString();
            }
        } catch (Exception sException) {
            // errMsg is cleared but errCode keeps any value already read, so a reply with
            // errorCode -104 and no errorMsg still goes to onAuth with "".
            Logger2.logRequestError(url, sException);
            errMsg = "";
        }

    }

    @Override
    protected void onPostExecute() {
        super.onPostExecute();
        if (listener != null) {
            if (isSuccess) {
                listener.onSuccess(memId, payMethod, drvNotify, list, negoSn);
            } else {
                // Code -104 goes to onAuth. Every other failure, including an exception with
                // errCode left at 0, goes to onFail.
                if(errCode == -104){
                    listener.onAuth(errMsg);
                }else{
                    listener.onFail(errMsg);
                }
            }
        }
    }

    public void cancel() {

    }

    public interface OnTaskComplete {
        void onSuccess(String memId, int payMethod, String drvNotify, ArrayList<SigningBean> list, int negoSn);

        void onFail(String errMsg);

        void onAuth(String errMsg);
    }

}
