/*
 * Fetches a driving route between the task's origin and destination from the Google Directions web
 * API and turns the JSON reply into a RouteInfo. doInBackground runs requestRoute off the main
 * thread. onPostExecute hands the raw text to parseResponse, which fills the inherited points,
 * bounds, distance and duration fields and then calls the listener. Only the first route and its
 * first leg are used, and the polylines of that leg's steps are decoded in order onto the shared
 * points list.
 */
package route;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import app.net.HttpGetRequest;
import app.net2.PrefsHelper;
import logging.Logger2;

public class GoogleRouteTask extends RouteTask {

    public GoogleRouteTask(Context context, AsyncTaskCallback callback) {
        super(context, callback);
    }

    // Decodes a Google encoded polyline into a list of points
    private List decodePolyline(String encodedPoints) {
        List poly = new ArrayList();
        int index = 0, len = encodedPoints.length();
        int lat = 0, lng = 0;

        while (index < len) {
            int b, shift = 0, result = 0;
            // Reads one value. Each character minus 63 carries 5 bits, lowest chunk first, and a
            // chunk of 0x20 or more means another chunk follows. The string must hold whole
            // latitude/longitude pairs, or charAt runs past the end.
            do {
                b = encodedPoints.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            // The low bit is the sign, so an odd result becomes ~(result >> 1). For a lone 'B' (3)
            // that gives ~1 = -2, and for 'C' (4) it gives +2.
            int dlat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            // Values are deltas from the previous point, so lat and lng carry across loop
            // iterations.
            lat += dlat;

            shift = 0;
            result = 0;
            do {
                b = encodedPoints.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            int dlng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lng += dlng;

            // Running totals are in units of 1e-5 degrees, so a latitude total of 2504000 becomes
            // 25.04.
            LatLng p = new LatLng((((double) lat / 1E5)), (((double) lng / 1E5)));
            poly.add(p);
        }
        return poly;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return requestRoute((Void[])objects);
    }

    protected String requestRoute(Void... par){
        // The key comes from preferences and is an empty string when none is stored.
        String myAPIKey = PrefsHelper.readString(context, PrefsHelper.dphVarsPrefs, "google_api", "");
        try {
            HttpGetRequest call = new HttpGetRequest("https://maps.googleapis.com/maps/api/directions/json");
            call.addParam("origin", originLat + "," + originLng);
            call.addParam("destination", destLat + "," + destLng);
            call.addParam("language", "zh_tw");
            call.addParam("sensor", "false");
            call.addParam("mode", "driving");
            call.addParam("key", myAPIKey);
            // On IOException the method returns an empty string, which parseResponse cannot parse
            // as JSON, so the failure reaches the listener through its catch block.
            return call.execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    protected  void parseResponse(String result) {
        super.onPostExecute(result);
        try {
            JSONObject json = new JSONObject(result);
            JSONArray array = null;
            // Any status other than OK is reported as a failure without reading further.
            if ("OK".equals(json.getString("status"))) {
                //取得回應內容的 JSONArray
                if (json.has("routes")) {
                    array = json.getJSONArray("routes");
                    // 返回多条路线，选择第一条路线
                    if (array.length() > 0) {
                        JSONObject routes = array.getJSONObject(0);
                        // optJSONObject gives null when bounds is absent, so the next line throws
                        // and the catch reports onFail.
                        JSONObject bounds = routes.optJSONObject("bounds");
                        JSONObject northeast = bounds.getJSONObject("northeast");
                        JSONObject southwest = bounds.getJSONObject("southwest");
                        // These corners go to RouteInfo as they are. If the routes array is empty
                        // they stay null, and the six-argument RouteInfo constructor throws, which
                        // also ends in onFail.
                        northEast = new LatLng(northeast.getDouble("lat"), northeast.getDouble("lng"));
                        southWest = new LatLng(southwest.getDouble("lat"), southwest.getDouble("lng"));
                        JSONArray legs = routes.getJSONArray("legs");
                        // 选择其中一条路线 目前取第一條路線
                        if (legs.length() > 0) {
                            JSONObject step = legs.getJSONObject(0);
                            JSONObject distanceJson = step.getJSONObject("distance");
                            // The leg's value fields are meters and seconds, so 12345 and 900 give
                            // the text 12.3 km and about 15 minutes.
                            distance = distanceJson.getInt("value");
                            JSONObject durationJson = step.getJSONObject("duration");
                            duration = durationJson.getInt("value");
                            // 取得總距離描述
                            distanceText = String.format(Locale.TRADITIONAL_CHINESE,
                                    "距離：%.1f 公里 　約%.0f 分鐘",
                                    (float)distance / 1000.0f,
                                    (float)duration / 60.0f
                            );

                            // 取得總共拆成多少段。
                            JSONArray legStepSteps = step.getJSONArray("steps");
                            for (int idx=0; idx<legStepSteps.length(); idx++ ) {
                                // 等於該段 index 的 json
                                JSONObject legStep = legStepSteps.getJSONObject(idx);

                                JSONObject polyLine = legStep.getJSONObject("polyline");

                                // 取出 points 資料。
                                String legStepPoints = polyLine.getString("points");

                                // Steps are appended in order, so the points form one continuous
                                // path for the leg.
                                points.addAll(decodePolyline(legStepPoints));
                            }
                        }
                    }
                    // Reached after a full parse. This provider leaves wayName empty.
                    routeInfo = new RouteInfo(points, duration, distance, northEast, southWest, "");
                    this.listener.onSuccess(routeInfo);
                }
            }else{
                this.listener.onFail("請球失敗。");
                return;
            }
        } catch (Exception e) {
            Logger2.logException(e);
            this.listener.onFail(e.getMessage());
        }
    }

    @Override
    protected void onPostExecute(Object o) {
        // The background result is a String here, because requestRoute returns one on every path.
        parseResponse((String) o);
    }
}
