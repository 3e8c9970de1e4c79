/*
 * Sends the driver's mid in a JSON PUT and, when the reply's status is OK, takes dispatch.addr as
 * the address. The request body is fixed when the task is built. doInBackground makes the blocking
 * call and leaves its result in the address and addressFound fields. onPostExecute then reads
 * those fields to decide whether to call onSuccess.
 */
package com.zalsalix.onedrv.onedrive.Utils.AsyncTask;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import app.net2.HttpUtils;

import app.state.GlobalState;

import android.content.Context;

import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.BaseApiTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Looks up an address for GlobalState.driverMid. The callback is called only when one is found. On
 * any failure nothing is reported.
 */
public class AddressTask extends BaseApiTask {

    private AsyncTaskCallback callback;

    private JSONObject requestBody;
    private String address = "";
    /**
     * Set only after status, dispatch and addr have all been read without error.
     */
    private boolean addressFound;

    public AddressTask(Context context, AsyncTaskCallback callback) {
        super(context);
        this.callback = callback;
        // The body is built here, so driverMid is read when the task is constructed, not when it
        // runs.
        this.requestBody = buildRequestBody();
    }

    private JSONObject buildRequestBody() {
        JSONObject body = new JSONObject();
        try {
            body.put("mid", GlobalState.driverMid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return body;
    }


    @Override
    protected void doInBackground() {
        try {
            OkHttpClient httpClient = HttpUtils.getClient();
            String endpoint = "https://dispatch.fleet-backend.example/ccapp/cgi/get.do/midLastCancelWidGet";
            Request request = HttpUtils.buildJsonPutRequest(endpoint, RequestBody.create(MediaType.parse("application/json"), requestBody.toString()));
            // This is a blocking call. Any exception here or in parsing, such as a missing status,
            // dispatch or addr key, is caught below and leaves address empty and addressFound
            // false.
            String responseStr = httpClient.newCall(request).execute().body().string();
            JSONObject response = new JSONObject(responseStr);
            if (response.getString("status").equals("OK")) {
                JSONObject dispatch = response.getJSONObject("dispatch");
                address = dispatch.getString("addr");
                addressFound = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPostExecute() {
        super.onPostExecute();

        // An OK reply whose addr is an empty string is also dropped, because the length check runs
        // even when addressFound is true.
        if (callback == null || address.length() == 0 || !addressFound) {
            return;
        }
        callback.onSuccess(address);
    }
}
