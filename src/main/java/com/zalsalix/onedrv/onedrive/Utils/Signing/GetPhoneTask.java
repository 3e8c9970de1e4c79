/*
 * Posts the driver identity fields from GlobalState together with a work id, and reports the phone
 * numbers the server returns for that work id. doInBackground returns the raw reply body, or "" on
 * failure. onPostExecute fills a GetPhoneBean on the main thread and hands it to the
 * ResultCallback. The bean's status starts as STATUS_EXECUTE_ERR, so a reply that cannot be parsed
 * reaches the callback with that status and empty fields.
 */
package com.zalsalix.onedrv.onedrive.Utils.Signing;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import app.net2.HttpUtils;
import app.useragent.ResultCallback;

import app.state.GlobalState;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;

import logging.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPhoneTask extends AsyncTask<String, Void, String> {

    private final String URL = "https://notify.payservice.example/paycmd/cgi/get.do/mvpnGetPhpone";

    public final static String STATUS_OK = "OK";
    public final static String STATUS_ERR = "ERR";
    public final static String STATUS_POLLING = "POLLING";
    public final static String STATUS_EXECUTE_ERR = "ERR_E";

    ResultCallback callbacks;
    String workId;
    String url;
    String response;
    Context context;

    public GetPhoneTask(Context context, String workId, ResultCallback callbacks) {
        this.context = context;
        this.callbacks = callbacks;
        this.workId = workId;
    }

    /**
     * All GlobalState values are read at run time, when doInBackground builds the body; work_id
     * comes from the constructor.
     */
    private JSONObject buildRequestJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("mid", GlobalState.driverMid);
        object.put("appVer", "1.11.52");
        object.put("appId", "YOUR_APP_ID");
        object.put("os_type", "android");
        object.put("open_target", "");
        object.put("drv_role", GlobalState.driverRole);
        object.put("virtualOpenTarget", GlobalState.virtualOpenTarget);
        object.put("virtualAppId", GlobalState.virtualAppId);
        object.put("mvpn", GlobalState.driverMvpn);
        object.put("work_id", workId);
        return object;
    }

    @Override
    protected String doInBackground(String... strings) {
        String responseBody;
        OkHttpClient client = new OkHttpClient().newBuilder().addInterceptor(HttpUtils.BACKEND).build();
        MediaType JSON = MediaType.parse("application/json");
        try {
            RequestBody requestBody = RequestBody.create(JSON, buildRequestJson().toString());

            Request request = new Request.Builder()
                    .url(URL)
                    .post(requestBody)
                    .addHeader("Content-Type", "application/json")
                    .build();
            Response response = client.newCall(request).execute();

            url = URL + "\n" + "body:" + requestBody.toString();
            responseBody = response.body().string();

        } catch (JSONException | IOException e) {
            reportException(url, "", e);
            // An empty body is not valid JSON, so onPostExecute leaves the bean at
            // STATUS_EXECUTE_ERR ("ERR_E").
            responseBody = "";
        }
        response = responseBody;
        return responseBody;
    }

    @Override
    protected void onPostExecute(String result) {
        GetPhoneBean bean = new GetPhoneBean();

        try {

            JSONObject json = new JSONObject(result);
            // The server's status is copied as is, so "POLLING" or any other value reaches the
            // callback unchanged; a missing status becomes "ERR".
            bean.status = json.optString("status", STATUS_ERR);
            // Phone fields are filled only for "OK", and missing ones stay "". wid is this task's
            // workId, not a value from the reply.
            if (bean.status.equals(STATUS_OK)) {
                bean.phone = json.optString("phone", "");
                bean.widPhone = json.optString("wid_phone", "");
                bean.wid = workId;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (callbacks != null) {
            callbacks.onResult(bean);
        }

    }

    public void setCallbacks(ResultCallback callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Non-static inner class, so each bean holds a reference to its GetPhoneTask. The
     * package-private constructor keeps creation inside this package.
     */
    public class GetPhoneBean {
        public String status = STATUS_EXECUTE_ERR;
        public String phone = "";
        public String widPhone = "";
        public String wid = "";

        GetPhoneBean() {}
    }

    private void reportException(String url, String json, Exception e) {
        Logger2.log(url);
        Logger2.log(json);
        Logger2.recordException(e);
    }
}
