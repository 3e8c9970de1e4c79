/*
 * Posts a JSON body built from GlobalState values to an announcement endpoint on a background
 * thread, then tells the listener the call has finished. doInBackground and onPostExecute only
 * hand off to runInBackground and deliverResult. onTaskDone takes no argument, so the response
 * text stays in the result field and is not passed on.
 */
package com.zalsalix.onedrv.onedrive.Utils.AsyncTask;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import android.content.Context;
import android.os.AsyncTask;

import com.zalsalix.onedrv.onedrive.LoadServiceActivity.TaskFinishedCallback;

import org.json.JSONException;
import org.json.JSONObject;

import logging.Logger2;
import app.net2.HttpUtils;
import app.state.GlobalState;

public class AnnouncementTask extends AsyncTask<String, Void, String> {

    private static final String TAG = "a";

    Context context;
    TaskFinishedCallback listener;

    String url;
    String result;

    public AnnouncementTask(Context context, TaskFinishedCallback listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Fixed os type, app id and version fields are sent along with driver, role and virtual app
     * values. Those values are read from GlobalState when the task runs, not when it is built. The
     * nested car_func object carries the points text and a fixed widpay flag.
     */
    private JSONObject buildRequestJson() throws JSONException {
        JSONObject postBody = new JSONObject();
        postBody.put("os_type", "android");
        postBody.put("mid", GlobalState.driverMid);
        postBody.put("appId", "YOUR_APP_ID");
        postBody.put("open_target", "");
        postBody.put("virtualAppId", GlobalState.virtualAppId);
        postBody.put("virtualOpenTarget", GlobalState.virtualOpenTarget);
        postBody.put("drv_role", GlobalState.driverRole);
        postBody.put("version", "1.11.52");

        JSONObject carFunc = new JSONObject();
        carFunc.put("chat_fun", GlobalState.pointsText);
        carFunc.put("widpay", "1");
        postBody.put("car_func", carFunc);
        return postBody;
    }

    /**
     * Any exception is caught and printed, which leaves result as the empty string, so callers get
     * "" on failure. url is extended only after execute returns, and the extended value is never
     * used for a request.
     */
    protected String runInBackground(String... strings) {
        Logger2.logMessage(TAG + " LoadService API Started");
        url = "https://oneapi.service.example/oneWeb/cgi/get.do/oneDrvAnnounce";
        result = "";

        OkHttpClient client = HttpUtils.createDefaultClient();
        try {
            JSONObject postBody = buildRequestJson();
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), postBody.toString());
            Request request = HttpUtils.buildJsonPutRequest(url, requestBody);
            Response response = client.newCall(request).execute();
            url += ("\nbody:" + requestBody.toString());
            result = response.body().string();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Runs on the UI thread. The listener is notified whether or not the call succeeded.
     */
    protected void deliverResult(String result) {
        super.onPostExecute(result);
        Logger2.logMessage(TAG + " LoadService API end");
        listener.onTaskDone();
    }

    @Override
    protected String doInBackground(String... strings) {
        return runInBackground(strings);
    }

    @Override
    protected void onPostExecute(String result) {
        deliverResult(result);
    }
}
