/*
 * The constructor builds the request body once from GlobalState.driverMid and the requested
 * setting. doInBackground PUTs it and keeps only whether the status was OK. onPostExecute uses
 * that flag to pick the stored value and posts the status event on both success and failure.
 */
package app.notdisturb;

import org.greenrobot.eventbus.EventBus;
import app.analytics.CommandFactory;
import app.net2.HttpUtils;
import app.state.GlobalState;

import android.content.Context;


import okhttp3.Request;
import okhttp3.RequestBody;

import logging.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.BaseApiTask;

/**
 * Sends the do-not-disturb setting to the server, then records the outcome in GlobalState.notDisturbFlag
 * and posts a status event.
 */
public class NotDisturbTask extends BaseApiTask {
    private boolean enabled;
    private boolean succeeded = false;
    private JSONObject requestBody;

    public NotDisturbTask(Context context, boolean enabled) {
        super(context);
        this.enabled = enabled;
        this.requestBody = buildRequest(enabled);
    }

    private JSONObject buildRequest(boolean enabled) {
        JSONObject body = new JSONObject();
        try {
            body.put("mid", GlobalState.driverMid);
            body.put("function", "not_disturb");
            // The wire value is inverted: enabled sends "0" and disabled sends "1".
            body.put("val", enabled ? "0" : "1");
        } catch (JSONException e) {
            Logger2.logJsonError("https://api.dispatch.example/oneWeb/cgi/get.do/midFunctionSet", body.toString(), e);
        }
        return body;
    }

    @Override
    protected void doInBackground() {
        try {
            RequestBody requestBodyPut = HttpUtils.toJsonBody(requestBody);
            Request request = HttpUtils.buildJsonPutRequest("https://api.dispatch.example/oneWeb/cgi/get.do/midFunctionSet", requestBodyPut);
            String jsonStr = HttpUtils.getClient().newCall(request).execute().body().string();
            JSONObject json = new JSONObject(jsonStr);
            String status = json.optString("status");
            // optString returns an empty string for a missing status, so a response without one
            // counts as failure instead of throwing.
            succeeded = status.equals("OK");
        } catch (Exception e) {
            // Any exception leaves succeeded false, so onPostExecute takes the failure branch.
            Logger2.logRequestError("https://api.dispatch.example/oneWeb/cgi/get.do/midFunctionSet", e);
        }
    }

    @Override
    protected void onPostExecute() {
        super.onPostExecute();
        if (succeeded) {
            // Worked values: with enabled true, success stores 0, matching the "0" sent, and
            // failure stores 1; with enabled false, success stores 1 and failure stores 0.
            GlobalState.notDisturbFlag = (!enabled) ? 1 : 0;
        } else {
            GlobalState.notDisturbFlag = (enabled) ? 1 : 0;
        }
        EventBus.getDefault().post(CommandFactory.buildSts());
    }
}
