package settings;

import okhttp3.Request;

import app.net2.HttpUtils;
import app.net2.UrlPage;

import app.state.GlobalState;

import android.content.Context;
import android.os.AsyncTask;

import com.zalsalix.onedrv.onedrive.LoadServiceActivity;

import logging.Logger2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the web tabs of the settings screen (name, url, post data) into GlobalState.settingWebList,
 * which SettingsTabsFragment shows after its own tabs.
 */
public class SettingsLoadTask extends AsyncTask<String, Void, String> {

    final String tag = SettingsLoadTask.class.getSimpleName();
    // Its reply's "list" holds each tab's name, url and data.
    final String settingWebUrl = "https://api.fleet-backend.example/oneWeb/cgi/get.do/drvGetSettingWebList";

    LoadServiceActivity.TaskFinishedCallback callback;
    Context context;

    public SettingsLoadTask(Context context, LoadServiceActivity.TaskFinishedCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected String doInBackground(String... params) {
        Logger2.log(tag + " LoadService API Started");
        try {
            JSONObject json = new JSONObject();
            json.put("mid", GlobalState.driverMid);
            json.put("os_type", "android");
            json.put("appVer", "1.11.52");
            Request request = HttpUtils.buildJsonPutRequest(settingWebUrl, HttpUtils.toJsonBody(json));
            return HttpUtils.createClient(15 * 1000).newCall(request).execute().body().string();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /** Only an OK reply replaces the list; anything else keeps the tabs already loaded. */
    @Override
    protected void onPostExecute(String response) {
        try {
            JSONObject respJson = new JSONObject(response);
            if (respJson.getString("status").equals("OK")) {
                JSONArray list = respJson.getJSONArray("list");
                GlobalState.settingWebList.clear();
                for (int i = 0; i < list.length(); i++) {
                    JSONObject page = list.getJSONObject(i);
                    GlobalState.settingWebList.add(new UrlPage(page.optString("name"),
                            page.optString("url"), page.optString("data")));
                }
            }
        } catch (JSONException e) {
            Logger2.logException(e);
        } finally {
            Logger2.log(tag + " LoadService API end");
            callback.onTaskDone();
        }
    }
}
