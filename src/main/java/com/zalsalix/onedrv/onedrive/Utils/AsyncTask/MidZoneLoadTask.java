/*
 * Loads map zones for the driver and rebuilds GlobalState.historyList from them. doInBackground
 * posts a JSON request built from GlobalState and the version cached in the SERVICE_LIST
 * preferences, and returns the raw body or an empty string. onPostExecute chooses between that
 * body and the copy cached under the same preferences, parses each zone into a RouteStop and
 * notifies the optional callback. The version that handleResponse caches is what buildParams sends
 * on the next run.
 */
package com.zalsalix.onedrv.onedrive.Utils.AsyncTask;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import app.net2.HttpUtils;
import app.net2.RouteStop;
import app.state.GlobalState;
import logging.Logger2;

import com.google.android.gms.maps.model.LatLng;
import com.zalsalix.onedrv.onedrive.LoadServiceActivity;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MidZoneLoadTask extends AsyncTask<String, Integer, String> {
    private final String endpointUrl = "https://zoneap.example/zoneApi/cgi/get.do/midZoneGet";
    private static final String logTag = "m";
    String response;
    String requestLog;
    Context context;
    /**
     * May be null. When it is null, no one is notified and buildParams may switch to the carpool
     * form.
     */
    LoadServiceActivity.TaskFinishedCallback callback;

    public MidZoneLoadTask(Context context, LoadServiceActivity.TaskFinishedCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * The cached version is empty until handleResponse has stored one. In carpool mode with no
     * callback, mapStyle is sent as fake_fleetid and the version is sent empty.
     */
    private JSONObject buildParams(Context context) throws JSONException {
        // 加參數
        SharedPreferences sharedPreferences = context.getSharedPreferences("SERVICE_LIST", context.MODE_PRIVATE);
        String version = sharedPreferences.getString("version", "");

        JSONObject params = new JSONObject();
        params.put("mid", GlobalState.driverMid);
        params.put("guarantee_id", GlobalState.channelId);
        params.put("version", version);
        params.put("appVer", "1.11.52");
        params.put("appId", "178driver");
        params.put("os_type", "android");
        params.put("open_target", "");
        params.put("drv_role", GlobalState.driverRole);
        params.put("virtualOpenTarget", GlobalState.virtualOpenTarget);
        params.put("virtualAppId", GlobalState.virtualAppId);
        params.put("ztype", "A1");
        if (GlobalState.isCarpool() && callback == null) {
            params.put("fake_fleetid", GlobalState.mapStyle);
            params.put("version", "");
        }

        return params;
    }

    /**
     * Coordinates arrive as decimal strings scaled by one million, so "121500000" becomes 121.5.
     * Non-numeric text throws NumberFormatException, which the JSONException handlers in
     * handleResponse do not catch.
     */
    private double parseCoordinate(String value) {
        return Double.parseDouble(value) / 1e6;
    }

    /**
     * The zone key becomes the id. xy_list holds [x, y] pairs that form the polygon, and xy_center
     * holds x and y keys. Each pair becomes LatLng(y, x), so the second value is the latitude:
     * ["121500000", "25000000"] gives LatLng(25.0, 121.5). A missing key throws JSONException.
     */
    private RouteStop parseZone(String id, JSONObject object) throws JSONException {
        String name = object.getString("zonename");
        String type = object.getString("zonetype");
        JSONArray polyArr = object.getJSONArray("xy_list");
        ArrayList<LatLng> poly = new ArrayList<>();
        for (int pi = 0; pi < polyArr.length(); ++pi) {
            JSONArray latLngArr = polyArr.getJSONArray(pi);
            double x = parseCoordinate(latLngArr.getString(0));
            double y = parseCoordinate(latLngArr.getString(1));
            poly.add(new LatLng(y, x));
        }
        JSONObject point = object.getJSONObject("xy_center");
        double x = parseCoordinate(point.getString("x"));
        double y = parseCoordinate(point.getString("y"));
        LatLng center = new LatLng(y, x);

        return new RouteStop(id, name, type, poly, center);
    }

    private void logError(String url, String respond, Exception e) {
        Logger2.log(url);
        Logger2.log(respond);
        Logger2.logException(e);
    }

    /**
     * Runs on the background thread and never returns null. If building, sending or reading fails,
     * the result stays an empty string, and the request description and whatever body was read are
     * logged.
     */
    protected String requestZones(String... strings) {
        Logger2.log(logTag + " " + "LoadService API Started");
        OkHttpClient client = HttpUtils.getClient();
        String respond = "";
        try {
            JSONObject params = buildParams(context);

            MediaType type = MediaType.parse("application/json");
            RequestBody body = RequestBody.create(type, params.toString());
            Response httpResponse = client.newCall(HttpUtils.buildJsonPostRequest(endpointUrl, body)).execute();
            requestLog = endpointUrl + "\nbody:" + params.toString();
            ResponseBody responseBody = httpResponse.body();
            respond = responseBody.string();
        } catch (Exception e) {
            logError(requestLog, respond, e);
        }

        response = respond;
        return response;
    }

    protected void handleResponse(String result) {
        super.onPostExecute(result);
        SharedPreferences sharedPref = context.getSharedPreferences("SERVICE_LIST", context.MODE_PRIVATE);

        String respond = "";
        boolean success = false;
        // An empty result, as a failed request produces, skips parsing and goes straight to the
        // cached data.
        if (result.length() != 0) {
            try {
                JSONObject json = new JSONObject(result);
                // All four keys are required. If one is missing, the exception leaves success
                // false and the cached data is used instead.
                String status = json.getString("status");
                String ver = json.getString("version");
                String verStatus = json.getString("ver_status");
                String zone = json.getString("zone");
                respond = zone;  //如果zone内没有东西，该值会是空的
                // 記錄正確結果
                if (status.equals("OK") && verStatus.equals("new") && GlobalState.mapStyle.equals(GlobalState.fleetId)) {
                    // Caching happens only when mapStyle equals fleetId. success stays false
                    // here, so the block below reads the just-committed data back.
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString("version", ver);
                    editor.putString("data", zone);
                    editor.commit();
                } else if (status.equals("OK")) {
                    success = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // 若取回錯誤，則使用原始資料
        if (!success) {
            // If nothing is stored and nothing usable was received, return early. historyList is
            // left as it was and the callback is still notified.
            respond = sharedPref.getString("data", "");
            if (respond.length() == 0) {
                if (callback != null) {
                    Logger2.log(logTag + " " + "LoadService API end");
                    callback.onTaskDone();
                }
                return;
            }
        }

        try {
            // historyList is cleared only after the text parses as a JSON object, so unparsable
            // data keeps the old list. Each key becomes one RouteStop, so {"Z1":{...},"Z2":{...}}
            // yields two. An entry that fails inside parseZone is skipped on its own, but a value
            // that is not an object ends the loop and keeps the zones added so far.
            JSONObject zones = new JSONObject(respond);
            Iterator<String> zoneKeys = zones.keys();
            GlobalState.historyList.clear();
            while (zoneKeys.hasNext()) {
                String zoneKey = zoneKeys.next();
                JSONObject entry = zones.getJSONObject(zoneKey);
                try {
                    RouteStop zone = parseZone(zoneKey, entry);
                    GlobalState.historyList.add(zone);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reached whenever data was available, even if parsing it failed.
        if (callback != null) {
            Logger2.log(logTag + " " + "LoadService API end");
            callback.onTaskDone();
        }
    }


    @Override
    protected String doInBackground(String... strings) {
        return requestZones(strings);
    }

    @Override
    protected void onPostExecute(String result) {
        handleResponse(result);
    }
}
