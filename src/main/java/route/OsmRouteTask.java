/*
 * Fetches a route from a JSON HTTP endpoint using work and driver identifiers plus the origin and
 * destination, then turns the reply into a RouteInfo. requestRoute builds the body and blocks on
 * the call in the background. parseResponse then reads the first route's coordinates, duration and
 * distance. A null result marks a transport failure and is reported before any parsing. Callers
 * may set the work id and bid type before execution, and the optional source constructor argument
 * fills route_api.
 */
package route;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import app.state.GlobalState;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.net2.HttpUtils;
import logging.Logger2;

public class OsmRouteTask extends RouteTask {
    private String workId = "";
    private String requestLog = "";
    final static String logTag = "e";

    /**
     * Rebuilt by every requestRoute call. Its text is copied to requestLog for failure logging.
     */
    private JSONObject requestBody = new JSONObject();
    private String routeSource = "";
    private String bidType = "";

    public OsmRouteTask(Context context, AsyncTaskCallback callback) {
        super(context, callback);
    }

    public OsmRouteTask(Context context, AsyncTaskCallback callback, String source) {
        super(context, callback);
        // A non-empty source is sent as route_api. The two-argument constructor leaves it empty,
        // so the field is left out.
        this.routeSource = source;
    }

    private JSONObject buildRequestBody() {
        JSONObject postData = new JSONObject();
        // A JSONException is only printed, so the caller gets whatever fields were added before
        // it.
        try {
            postData.put("work_id", workId);
            postData.put("bid_type", bidType);
            postData.put("gpsx", originLng);
            postData.put("gpsy", originLat);
            postData.put("long", destLng);
            postData.put("lati", destLat);
            // This is the same driverMid that create() used to pick this provider.
            postData.put("mid", GlobalState.driverMid);
            if (routeSource.length() != 0) {
                postData.put("route_api", routeSource);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return postData;
    }

    /**
     * The first point seeds all four extremes. With an empty list, both corners stay at 0,0.
     */
    private void computeBounds(ArrayList<LatLng> points){
        double nLat = 0.0, nLng = 0.0, sLat = 0.0, sLng = 0.0;
        for (int i = 0; i < points.size(); i++) {
            double _lat = points.get(i).latitude;
            double _lng = points.get(i).longitude;
            if (i == 0) {
                nLat = sLat = _lat;
                nLng = sLng = _lng;
            } else {
                if (_lat > nLat) nLat = _lat;
                else if (_lat < sLat) sLat = _lat;
                if (_lng > nLng) nLng = _lng;
                else if (_lng < sLng) sLng = _lng;
            }
        }
        northEast = new LatLng(nLat, nLng);
        southWest = new LatLng(sLat, sLng);
    }

    private void parseCoordinates(JSONArray coordinates) throws JSONException {
        // Clearing first means a repeated parse replaces the path instead of appending to it.
        points.clear();
        for (int i = 0; i < coordinates.length(); i++) {
            JSONArray coordinatePair = coordinates.getJSONArray(i);
            // Pairs come longitude first, so [121.5, 25.0] becomes LatLng(25.0, 121.5).
            double longitude = coordinatePair.getDouble(0);
            double latitude = coordinatePair.getDouble(1);
            LatLng point = new LatLng(latitude, longitude);
            points.add(point);
        }
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return requestRoute((Void[])objects);
    }

    protected String requestRoute(Void... par){
        requestBody = buildRequestBody();
        requestLog = requestBody.toString();
        OkHttpClient client = HttpUtils.createClient(4000L);
        Request request = HttpUtils.buildJsonPutRequest(
                "https://route-api.example/bzyApi/cgi/get.do/midRouteGet",
                RequestBody.create(MediaType.parse("application/json"), requestBody.toString()));
        try {
            long start = System.currentTimeMillis();
            Response response = client.newCall(request).execute();
            long end = System.currentTimeMillis();
            Log.d(logTag, "Api execute time: " + (end - start) + "ms");
            String stringResponse = response.body().string();
            Log.d(logTag, "Response: " + stringResponse);
            return stringResponse;
        } catch (Exception e) {
            e.printStackTrace();
            // Returning null instead of an empty string lets parseResponse tell a failed request
            // from a bad reply.
            return null;
        }
    }

    protected void parseResponse(String result){
        super.onPostExecute(result);
        if (result == null) {
            this.listener.onFail("Route request failed");
            return;
        }
        try {
            JSONObject apiResponse = new JSONObject(result);
            // optString gives an empty string when "way" is absent, so the name is never null.
            String wayName = apiResponse.optString("way");
            JSONArray routes = apiResponse.getJSONArray("routes");
            if (routes.length() > 0) {
                JSONObject route = routes.getJSONObject(0);
                JSONObject geometry = route.getJSONObject("geometry");
                JSONArray coordinates = geometry.getJSONArray("coordinates");
                parseCoordinates(coordinates);
                computeBounds(points);

                double _duration = route.getDouble("duration");
                double _distance = route.getDouble("distance");
                // The int casts truncate, so a duration of 899.7 seconds is stored as 899. The
                // text below uses the unrounded values.
                duration = (int) _duration;
                distance = (int) _distance;
                // 取得總距離描述
                distanceText = String.format(Locale.TRADITIONAL_CHINESE,
                        "距離：%.1f 公里 　約%.0f 分鐘",
                        (float)_distance / 1000.0f,
                        (float)_duration / 60.0f
                );

                // RouteInfo works out its own bounds from points. The bounds computed above stay
                // on this task.
                routeInfo = new RouteInfo(points, duration, distance, wayName);
                // optDouble gives NaN when exec_sec is absent.
                routeInfo.setExecTime(apiResponse.optDouble("exec_sec"));
                this.listener.onSuccess(routeInfo);
            } else {
                this.listener.onFail("No route found");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Logger2.log("OSM API");
            Logger2.log("Request:" + requestLog);
            Logger2.log("Response:" + result);
            Logger2.logException(e);
            this.listener.onFail(e.getMessage());
        }


    }

    @Override
    protected void onPostExecute(Object o) {
        parseResponse((String) o);
    }

    public void setBidType(String bidType){
        this.bidType = bidType;
    }

    public void setWorkId(String workId) {
        // Null is stored as an empty string, so the request body always has a work_id value.
        this.workId =  workId == null ? "" : workId;
    }
}
