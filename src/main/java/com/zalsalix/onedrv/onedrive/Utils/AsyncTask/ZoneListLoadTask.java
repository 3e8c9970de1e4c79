/*
 * Loads map zones and rebuilds GlobalState.stationList from them, using the same request and
 * fallback pattern as the historyList loader but caching under the ZONE_LIST preferences.
 * doInBackground posts the JSON parameters and returns the raw body or an empty string.
 * onPostExecute chooses between that body and the cached copy, parses each zone into a RouteStop
 * and notifies the optional callback.
 */
package com.zalsalix.onedrv.onedrive.Utils.AsyncTask;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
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

public class ZoneListLoadTask extends AsyncTask<String, Integer, String> {
    private final String endpointUrl = "https://zoneap.example/zoneApi/cgi/get.do/midZoneGet";
    private static final String logTag = "o";

    String response;
    String requestLog;
    Context context;
    /**
     * Optional. A null callback also switches buildParams to the carpool form when
     * GlobalState.isCarpool() holds.
     */
    LoadServiceActivity.TaskFinishedCallback callback;

    public ZoneListLoadTask(Context context, LoadServiceActivity.TaskFinishedCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * No ztype is sent here. The version comes from the ZONE_LIST cache that handleResponse writes
     * and is empty before the first write. In carpool mode with no callback, mapStyle goes in as
     * fake_fleetid and the version is cleared.
     */
    private JSONObject buildParams(Context context) throws JSONException {
        // 加參數
        SharedPreferences sp = context.getSharedPreferences("ZONE_LIST", context.MODE_PRIVATE);
        String version = sp.getString("version", "");

        JSONObject json = new JSONObject();
        json.put("mid", GlobalState.driverMid);
        json.put("guarantee_id", GlobalState.channelId);
        json.put("version", version);
        json.put("appVer", "1.11.52");
        json.put("appId", "178driver");
        json.put("os_type", "android");
        json.put("open_target", "");
        json.put("drv_role", GlobalState.driverRole);
        json.put("virtualOpenTarget", GlobalState.virtualOpenTarget);
        json.put("virtualAppId", GlobalState.virtualAppId);

        if(GlobalState.isCarpool() && callback == null){
            json.put("fake_fleetid", GlobalState.mapStyle); // fleetid
            json.put("version", "");
        }

        return json;
    }

    /**
     * Scales the numeric string down by one million, so "25050000" gives 25.05. Non-numeric text
     * throws NumberFormatException rather than JSONException.
     */
    private double parseCoordinate(String str) {
        return Double.parseDouble(str) / 1e6;
    }

    /**
     * Each xy_list element is an [x, y] pair stored as LatLng(y, x), so the second value is the
     * latitude, and xy_center is read the same way from its x and y keys. For example,
     * ["121000000", "25000000"] becomes LatLng(25.0, 121.0).
     */
    private RouteStop parseZone(String zoneKey, JSONObject entry) throws JSONException {
        String zoneName = entry.getString("zonename");
        String zoneType = entry.getString("zonetype");
        JSONArray xyJsonArray = entry.getJSONArray("xy_list");
        ArrayList<LatLng> points = new ArrayList<>();
        for (int k = 0; k < xyJsonArray.length(); ++k) {
            JSONArray pointArr = xyJsonArray.getJSONArray(k);
            double x = parseCoordinate(pointArr.getString(0));
            double y = parseCoordinate(pointArr.getString(1));
            points.add(new LatLng(y, x));
        }

        JSONObject centerPoint = entry.getJSONObject("xy_center");
        double x = parseCoordinate(centerPoint.getString("x"));
        double y = parseCoordinate(centerPoint.getString("y"));
        LatLng position = new LatLng(y, x);

        return new RouteStop(zoneKey, zoneName, zoneType, points, position);
    }

    private void logError(String url, String respond, Exception e) {
        Logger2.log(url);
        Logger2.log(respond);
        Logger2.logException(e);
    }

    /**
     * Background step. It returns the body text, or an empty string when any step throws, after
     * logging the request description and any partial body.
     */
    protected String requestZones(String... strings) {
        Logger2.log(logTag + " " + "LoadService API Started");
        OkHttpClient client = HttpUtils.getClient();

        String respond = "";
        try {
            JSONObject params = buildParams(context);

            //发送Request、取得Response
            MediaType type = MediaType.parse("application/json");
            RequestBody body= RequestBody.create(type, params.toString());
            Request request = HttpUtils.buildJsonPostRequest(endpointUrl, body);
            Call call = client.newCall(request);

            Response httpResponse = call.execute();
            requestLog = endpointUrl + "\nbody:" + params.toString(); // 記錄log
            ResponseBody responseBody = httpResponse.body();
            respond = responseBody.string();
        } catch (Exception e) {
            logError(requestLog, respond, e); // 記錄log
        }

        response = respond;
        return response;
    }


    protected void handleResponse(String result) {
        super.onPostExecute(result);

        SharedPreferences sp = context.getSharedPreferences("ZONE_LIST", context.MODE_PRIVATE);

        String rpData = "";
        boolean success = false;
        // Empty input, as produced by a failed request, goes straight to the cached data.
        if (result.length() != 0) {
            try {
                JSONObject json = new JSONObject(result);
                // status, version, ver_status and zone must all be present. If one is missing, the
                // exception leaves success false and the cache is used.
                String status = json.getString("status");
                String ver = json.getString("version");
                String verStatus = json.getString("ver_status");
                String zone = json.getString("zone");
                rpData = zone; //如果zone内没有东西，该值会是空的
                // 記錄正確結果
                if (status.equals("OK") && verStatus.equals("new") && GlobalState.mapStyle.equals(GlobalState.fleetId)) {
                    // Stored only when mapStyle equals fleetId. success stays false, so the
                    // stored data is read back below.
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("version", ver);
                    editor.putString("data", zone);
                    editor.commit();
                } else if (status.equals("OK")){
                    success = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // 若取回錯誤，則使用原始資料
        if (!success) {
            // Falls back to the cached zones. When none are cached, the method returns here
            // without touching stationList and without notifying the callback.
            rpData = sp.getString("data", "");
            if (rpData.length() == 0) {
                return;
            }
        }

        try {
            // stationList is cleared only once the text parses as an object. Each key becomes one
            // RouteStop with that key as its id. A zone that fails in parseZone is skipped, while
            // a value that is not an object ends the loop and keeps the zones added so far.
            JSONObject zones = new JSONObject(rpData);
            Iterator<String> zoneKeys = zones.keys();
            GlobalState.stationList.clear();
            while (zoneKeys.hasNext()) {
                String zoneKey = zoneKeys.next();
                JSONObject entry = zones.getJSONObject(zoneKey);
                try {
                    RouteStop zone = parseZone(zoneKey, entry);
                    GlobalState.stationList.add(zone);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reached whenever zone data was available, even if parsing it failed.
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
