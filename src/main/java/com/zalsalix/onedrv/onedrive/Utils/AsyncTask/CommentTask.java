/*
 * Submits a driver's rating and comment for a work id as a JSON PUT and reports the outcome to an
 * AsyncResultCallback. doInBackground builds the body from the constructor arguments plus driver,
 * car and fleet fields from GlobalState, sends it, and returns the raw reply. onPostExecute parses
 * that reply and calls onSuccess when status is OK. Otherwise it calls onFailure with the server's
 * msg wrapped in ApiErrorException.
 */
package com.zalsalix.onedrv.onedrive.Utils.AsyncTask;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import app.net2.HttpUtils;

import app.state.GlobalState;

import android.os.AsyncTask;

import com.zalsalix.onedrv.onedrive.Exception.ApiErrorException;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentTask extends AsyncTask<String, String, String> {

    String orderId;
    String response;
    int rate;
    String comment;
    AsyncResultCallback callback;
    String workId;

    public CommentTask(String workId, int rate, String comment, AsyncResultCallback callback) {
        this.workId = workId;
        this.rate = rate;
        this.comment = comment;
        this.callback = callback;

    }

    /**
     * Field names follow the server's request format. rate is put in as a number, black_flag is
     * always N and open_target is always empty.
     */
    private String buildCommentJson() throws JSONException {

        JSONObject json = new JSONObject();

        json.put("mid", GlobalState.driverMid);
        json.put("carid", GlobalState.carId);
        json.put("appId", "178driver");
        json.put("appVer", "1.11.52");
        json.put("comment", this.comment);
        json.put("black_flag", "N");

        json.put("mvpn", GlobalState.driverMvpn);
        json.put("carno", GlobalState.carNo);
        json.put("work_id", this.workId);
        json.put("fleet", GlobalState.fleetId);
        json.put("pin12", GlobalState.nickname);
        json.put("drv_role", GlobalState.driverRole);
        json.put("rate", this.rate);
        json.put("os_type", "android");
        json.put("open_target", "");
        json.put("virtualOpenTarget", GlobalState.virtualOpenTarget);
        json.put("virtualAppId", GlobalState.virtualAppId);

        return json.toString();
    }

    @Override
    protected String doInBackground(String... strings) {

        // Reset first, so a failed request returns an empty string. onPostExecute cannot parse
        // that string and reports it through onFailure.
        response = "";
        try {

            String requestBody = buildCommentJson();

            String endpoint = "https://api.fleet-backend.example/oneWeb/cgi/get.do/drvCommentUser";

            // 5*1000 evaluates to 5000, the value handed to createClient.
            OkHttpClient httpClient = HttpUtils.createClient(5*1000);

            Request request = HttpUtils.buildJsonPutRequest(endpoint, RequestBody.create(MediaType.parse("application/json"), requestBody));

            response = httpClient.newCall(request).execute().body().string();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return response;
    }

    @Override
    protected void onPostExecute(String response) {
        super.onPostExecute(response);

        try {

            JSONObject json = new JSONObject(response);

            String status = json.getString("status");
            if (status.equals("OK")) {
                callback.onSuccess("新增客訴單成功");
            } else {
                // getString throws if msg is absent. That drops into the catch below, which still
                // ends in onFailure but carries the JSONException instead.
                String errMsg = json.getString("msg");
                callback.onFailure("新增客訴單失敗", orderId, this.response, new ApiErrorException(ApiErrorException.ErrorReason.API_RESPONSE_ERROR, errMsg));

            }

        } catch (JSONException e) {
            e.printStackTrace();
            // this.response holds the same raw text that was parsed, so the caller gets the exact
            // reply that could not be read.
            callback.onFailure("新增客訴單失敗",orderId, this.response, e);
        }

    }


}
