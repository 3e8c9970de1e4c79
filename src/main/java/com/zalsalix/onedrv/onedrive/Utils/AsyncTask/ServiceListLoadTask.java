/*
 * Loads the service definitions for the driver and fills GlobalState from them. doInBackground
 * posts a stored-procedure request that carries the last update time held by SvcJsonStore. On an
 * ok status, onPostExecute saves the master and post parts back into SvcJsonStore and parses them;
 * otherwise it parses the copies already stored there. Either way it ends by posting a
 * ServiceListEvent on EventBus and notifying the optional callback.
 */
package com.zalsalix.onedrv.onedrive.Utils.AsyncTask;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.event.EventMessage;
import app.net.JsonPost;
import app.net2.JsonMessages;
import app.notify.ServiceListEvent;
import app.service.ServiceParser;
import app.state.GlobalState;
import app.state.ServiceInfo;
import app.store.SvcJsonStore;

import com.zalsalix.onedrv.onedrive.LoadServiceActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceListLoadTask extends AsyncTask<String, Integer, String> {
    private String endpointUrl = "https://getsvc-api.example/GetSvcJson/api/project/doact";
    private String dataType = "json";
    /**
     * Reused across calls to requestServiceJson, and each put replaces the previous value for its
     * key.
     */
    JSONObject params = new JSONObject();
    Context context;
    private LoadServiceActivity.TaskFinishedCallback callback;

    public ServiceListLoadTask(Context context, LoadServiceActivity.TaskFinishedCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Parses the stored post JSON the same way as a fresh reply.
     */
    private void loadCachedPostList() {
        parsePostList(SvcJsonStore.getInstance(context).getPostJson());
    }

    /**
     * Appends to routeList without clearing it. Items with flag 1 are kept only when showAllSvc
     * is "1".
     */
    private void parsePostList(String json) {
        try {
            // Expects {"listSvcId": [...]}. A missing key or bad JSON skips the whole list and the
            // POST_A1CS event.
            JSONArray svcArray = new JSONObject(json).getJSONArray("listSvcId");
            for (int i = 0; i < svcArray.length(); i++) {
                ServiceInfo item = new ServiceInfo(svcArray.getJSONObject(i));
                if (GlobalState.showAllSvc.equals("1") || item.getFlag() != 1) {
                    GlobalState.routeList.add(item);
                }
            }
            // Posted only after every kept item has been added to routeList.
            org.greenrobot.eventbus.EventBus.getDefault().post(new EventMessage(JsonMessages.buildCommand("system", "POST_A1CS", "")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void loadCachedMasterList() {
        parseMasterList(SvcJsonStore.getInstance(context).getMasterJson());
        Log.d("MASTER_JSON", "pointList.size() = " + GlobalState.pointList.size());
    }

    /**
     * Replaces pointList as a whole, unlike the post list, which is appended to.
     */
    private void parseMasterList(String json) {
        GlobalState.pointList = ServiceParser.parseServices(json);
        Log.d("MASTER_JSON", "pointList.size() = " + GlobalState.pointList.size());
    }

    /**
     * msg holds the master object as a JSON string, not as a nested object. buildPostRecord does
     * the same with type post.
     */
    private JSONObject buildMasterRecord(String lastUpdate, JSONObject master) {
        JSONObject record = new JSONObject();
        try {
            record.put("type", "master");
            record.put("msg", master.toString());
            record.put("lastUpdate", lastUpdate);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return record;
    }

    private JSONObject buildPostRecord(String lastUpdate, JSONObject post) {
        JSONObject record = new JSONObject();
        try {
            record.put("type", "post");
            record.put("msg", post.toString());
            record.put("lastUpdate", lastUpdate);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return record;
    }

    /**
     * Rebuilds postSvcIds from scratch. If an item lacks svcId, the ids read before it stay and
     * the rest are dropped.
     */
    private void updatePostSvcIds(JSONObject post) {
        try {
            GlobalState.postSvcIds.clear();
            JSONArray svcArray = post.getJSONArray("listSvcId");
            for (int i = 0; i < svcArray.length(); i++) {
                String svcId = svcArray.getJSONObject(i).getString("svcId");
                GlobalState.postSvcIds.add(svcId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the raw reply. If building or posting throws, it returns an empty string, which
     * handleResponse fails to parse and so falls back to the cache.
     */
    protected String requestServiceJson(String... strings) {
        String result = "";
        try {
            String lastUpdate = SvcJsonStore.getInstance(context).getLastUpdate();
            params.put("sp_name", "onedrv_spGetSvcJson");
            params.put("mid", GlobalState.driverMid);
            params.put("lastUpdate", lastUpdate);
            params.put("os_type", "android");
            params.put("appid", "178driver");
            params.put("version", "1.11.52");
            result = JsonPost.post(endpointUrl, params.toString());
            Log.d("TAG", result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected String doInBackground(String... strings) {
        return requestServiceJson(strings);
    }

    protected void handleResponse(String result) {
        super.onPostExecute(result);
        try {
            JSONObject json = new JSONObject(result);
            Log.d("MASTER_JSON", result);
            // Lower-case "ok" is expected here. rt_json must sit at data.table_output[0], and any
            // missing step throws into the cached path below.
            if (json.getString("status").equals("ok")) {
                JSONObject rtJson = json.getJSONObject("data").getJSONArray("table_output").getJSONObject(0)
                        .getJSONObject("rt_json");
                String lastUpdate = rtJson.getString("lastUpdate");
                JSONObject svcMaster = rtJson.getJSONObject("svcMaster");
                JSONObject svcPost = rtJson.getJSONObject("svcPost");
                // Both records are saved with the same lastUpdate before parsing, so the next
                // request sends the time that matches the stored data.
                updatePostSvcIds(svcPost);
                SvcJsonStore store = SvcJsonStore.getInstance(context);
                store.saveRecord(buildMasterRecord(lastUpdate, svcMaster));
                store.saveRecord(buildPostRecord(lastUpdate, svcPost));
                parseMasterList(svcMaster.toString());
                parsePostList(svcPost.toString());
            } else {
                // 取回失敗時使用已儲存的資料
                loadCachedMasterList();
                loadCachedPostList();
            }
        } catch (Exception e) {
            // Any exception, such as an empty or unparsable response, falls back to the stored
            // data. The event and callback below still fire.
            e.printStackTrace();
            try {
                loadCachedMasterList();
                loadCachedPostList();
            } catch (Exception cacheError) {
                cacheError.printStackTrace();
            }
        }
        org.greenrobot.eventbus.EventBus.getDefault().post(ServiceListEvent.Companion.create());
        if (callback != null) {
            callback.onTaskDone();
        }
    }

    @Override
    protected void onPostExecute(String result) {
        handleResponse(result);
    }
}
