/*
 * Sends the driver's identity from GlobalState to a phone lookup endpoint and turns the reply into
 * a PhoneInfo with two SMS values and a summary of two phone number endings. The body is built
 * inside doInBackground, so GlobalState is read when the task runs. onPostExecute hands the
 * listener a PhoneInfo only for status OK, a bare Object on a parse error, and nothing for any
 * other status.
 */
package com.zalsalix.onedrv.onedrive.Utils.AsyncTask;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import app.state.GlobalState;

import android.os.AsyncTask;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneInfoTask extends AsyncTask {


    String url = "https://openApi.example/openApi/cgi/get.do/oneDrvGetMvpnPhone";
    String responseBody = "";
    String requestLog;
    PhoneListener listener;

    public PhoneInfoTask(PhoneListener listener){
        this.listener = listener;
    }


    @Override
    protected Object doInBackground(Object[] objects) {

        // A new client is built per run with the HttpUtils.BACKEND interceptor added.
        OkHttpClient client = new OkHttpClient().newBuilder().addInterceptor(app.net2.HttpUtils.BACKEND).build();
        JSONObject body = new JSONObject();

        try {

            body.put("mid", GlobalState.driverMid);
            body.put("fleet", GlobalState.fleetId);
            body.put("carno", GlobalState.carNo);
            body.put("drv_role", GlobalState.driverRole);
            body.put("appId", "YOUR_APP_ID");
            body.put("open_target", "");
            body.put("os_type", "android");
            body.put("mvpn", GlobalState.driverMvpn);
            body.put("virtualOpenTarget", GlobalState.virtualOpenTarget);
            body.put("virtualAppId", GlobalState.virtualAppId);

            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), body.toString());
            Request request = new Request.Builder().url(url).post(requestBody).addHeader("Content-Type", "application/json").build();
            Response response = client.newCall(request).execute();

            // Set only after the call returns; an IOException leaves it null.
            requestLog = url +"\nbody:"+ requestBody.toString();

            responseBody = response.body().string();
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }

        return responseBody;
    }

    @Override
    protected void onPostExecute(Object object) {
        String result = (String)object;

        try {
            JSONObject json = new JSONObject(result);
            // optString with a "" default means a missing status is treated like any non-OK
            // status.
            String status = json.optString("status", "");
            if(status.equals("OK")){
                String smsOnedrv = json.getString("sms_one");
                String smsMainPhone = json.getString("sms_phone");
                // For main_phone_last4 "1234" and onedrv_phone_last4 "5678" the summary is
                // "電話1末四碼:1234\n電話2末四碼:5678".
                String summary = "電話1末四碼:"+json.getString("main_phone_last4") + "\n" +
                        "電話2末四碼:"+json.getString("onedrv_phone_last4");

                PhoneInfo phoneInfo = new PhoneInfo(smsOnedrv, smsMainPhone, summary);
                listener.onResult(phoneInfo);
            }


        } catch (JSONException e) {
            e.printStackTrace();
            // Also reached when the body is "" after a network failure, so listeners must check
            // for PhoneInfo before casting.
            listener.onResult(new Object());
        }

        super.onPostExecute(result);
    }

    /**
     * An inner, non-static class whose constructor is package-private, so instances hold a
     * reference to the task that made them.
     */
    public class PhoneInfo{
        public String smsOne;
        public String smsPhone;
        public String summary;

        PhoneInfo(String smsOne, String smsPhone, String summary){
            this.smsOne = smsOne;
            this.smsPhone = smsPhone;
            this.summary = summary;
        }
    }
}
