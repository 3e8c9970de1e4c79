/*
 * Fetches app settings from a remote endpoint in the background and saves the returned version,
 * help link and service-terms link into SharedPreferences, then tells the callback. The request
 * JSON is built once in the constructor, so the GlobalState virtual target and app id are read
 * when the task is created, not when it runs. doInBackground returns the raw body string, which
 * onPostExecute parses on the main thread. A network failure leaves the body as "", which fails to
 * parse and so ends in onFailure.
 */
package com.zalsalix.onedrv.onedrive.Utils.AsyncTask;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import app.state.GlobalState;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import app.net2.HttpUtils;
import app.net2.PrefsHelper;

public class AppVersionTask extends AsyncTask{
    Context context;
    String responseBody ="";
    AsyncResultCallback callback;
    JSONObject requestJson;
    String errorMessage;

    public AppVersionTask(Context context,AsyncResultCallback callback) {
        this.callback = callback;
        this.context = context;
        // Built here rather than in doInBackground, so each task instance sends the GlobalState
        // values current at construction.
        this.requestJson = buildRequestJson();
    }

    private JSONObject  buildRequestJson(){
        JSONObject json = new JSONObject();
        try {
            json.put("version", "");
            json.put("open_target", "");
            json.put("appId", "YOUR_APP_ID");
            json.put("os_type", "android");
            json.put("name", "login_json");
            json.put("virtualOpenTarget", GlobalState.virtualOpenTarget);
            json.put("virtualAppId", GlobalState.virtualAppId);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    protected Object doInBackground(Object[] objects) {

        OkHttpClient client = HttpUtils.createDefaultClient();

        try {
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), requestJson.toString());
            // The request comes from HttpUtils.buildJsonPutRequest with the JSON body attached.
            Request request = HttpUtils.buildJsonPutRequest("https://oneapi.example/oneWeb/cgi/get.do/oneDrvJsonGet",requestBody);

            Response response = client.newCall(request).execute();
            // Stays "" if execute throws, so onPostExecute then parses an empty string.
            responseBody = response.body().string();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return responseBody;
    }

    @Override
    protected void onPostExecute(Object object) {
        String result = (String)object;

        super.onPostExecute(result);

        try {
            // An empty or non-JSON result throws JSONException here and goes to onFailure with the
            // raw body.
            JSONObject json = new JSONObject(result);

            // getString throws if any of the three keys is missing, and all three are read before
            // the editor opens, so preferences are written all together or not at all.
            String version = json.getString("version");
            String helpUrl = json.getString("HelpUrl");
            String policyUrl = json.getString("ServiceTermsUrl");

            SharedPreferences preferences = context.getSharedPreferences(PrefsHelper.loginHelpPrefs, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor=	preferences.edit();
            editor.putString("version", version);	//版本
            editor.putString("helpUrl", helpUrl);	//操作手冊

            editor.putString("privacyPolicyUrl", policyUrl);	//服務條款
            // commit writes synchronously, so code run from onSuccess already reads the new
            // values.
            editor.commit();

            if(callback !=null){
                callback.onSuccess(null);
            }
        } catch (JSONException e) {
            e.printStackTrace();

            if(callback !=null){
                callback.onFailure(null,responseBody,errorMessage,e);
            }
        }
    }

}
