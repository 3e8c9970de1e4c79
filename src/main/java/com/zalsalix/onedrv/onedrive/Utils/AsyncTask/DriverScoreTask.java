/*
 * Fetches a driver score for the fleet id and car number in GlobalState and hands it to a
 * PhoneListener as colored text. runInBackground posts the JSON body through an OkHttp client with
 * the backend interceptor and returns the raw body text, or "" on failure. deliverResult then runs
 * on the UI thread, parses that text, builds a two-color span string and calls onResult.
 */
package com.zalsalix.onedrv.onedrive.Utils.AsyncTask;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import app.state.GlobalState;

public class DriverScoreTask extends AsyncTask<String, Void, String> {
    PhoneListener callback;
    Context context;

    String url;
    String result;

    public DriverScoreTask(Context context, PhoneListener callback) {
        this.context = context;
        this.callback = callback;
    }

    private JSONObject buildRequestJson() throws JSONException {
        JSONObject postBody = new JSONObject();
        postBody.put("fleetid", GlobalState.fleetId);
        postBody.put("carno", GlobalState.carNo);
        return postBody;
    }

    /**
     * Only IOException and JSONException are caught, and in both cases the method returns the
     * empty string.
     */
    protected String runInBackground(String... strings) {
        url = "https://scoreapi.service.example/api/v1.0/drvscore/getdrvscore";
        result = "";
        OkHttpClient client = new OkHttpClient().newBuilder().addInterceptor(app.net2.HttpUtils.BACKEND).build();
        try {
            JSONObject postBody = buildRequestJson();
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), postBody.toString());
            Request request = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .addHeader("Content-Type", "application/json")
                    .build();
            Response response = client.newCall(request).execute();
            url += ("\nbody:" + requestBody.toString());
            result = response.body().string();
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * An empty or non-JSON result makes the JSONObject constructor throw. That exception is caught
     * and printed, so the callback is never called. Missing keys fall back to "-", which still
     * gets drawn.
     */
    protected void deliverResult(String result) {
        super.onPostExecute(result);
        try {
            JSONObject json = new JSONObject(result);
            String score = json.optString("score", "-");
            String totalNum = json.optString("total_num", "-");

            // Example: score "87" with total_num "12" gives the text "87   12份". The first two
            // characters are blue and everything after them is black.
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            ssb.append(score);
            ssb.setSpan(
                    new ForegroundColorSpan(Color.parseColor("#007AFF")),
                    0,
                    score.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );

            ssb.append("   " + totalNum + "份");
            // The black span starts at score.length(), exactly where the blue span ends. Together
            // the two spans cover the whole text without overlap.
            ssb.setSpan(
                    new ForegroundColorSpan(Color.parseColor("#000000")),
                    score.length(),
                    ssb.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            if (callback != null) {
                callback.onResult(ssb);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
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
