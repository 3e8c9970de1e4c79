/*
 * Requests a route from a JSON HTTP endpoint by POSTing the origin and destination as two
 * waypoints, then parses the reply into a RouteInfo. doInBackground builds the body and makes the
 * blocking call. onPostExecute passes the text to parseResponse, which reads shape points and a
 * travel summary from the first route's first section. Bounds are tracked while the shape is read,
 * and the outcome goes to listener.onSuccess or onFail. The request body is kept in requestLog so
 * it can be logged with the response if parsing throws.
 */
package route;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;
import com.zalsalix.onedrv.onedrive.ui.DphPopupActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import logging.Logger2;

public class HereRouteTask extends RouteTask {
    /**
     * Holds the last request body. requestRoute sets it, and it is read only when parseResponse
     * logs a failure.
     */
    String requestLog = "";
    final static String logTag = "d";

    public HereRouteTask(Context context, AsyncTaskCallback callback) {
        super(context, callback);
    }

    private JSONObject buildRequestBody() throws JSONException {
        JSONObject jParams = new JSONObject();
        jParams.put("route_api", "here");

        JSONArray waypointArray = new JSONArray();
        JSONObject origin = new JSONObject();
        JSONObject dest = new JSONObject();

        // The coordinates are the task's strings, so they go into the JSON as string values, not
        // numbers.
        origin.put("lng", originLng);
        origin.put("lat", originLat);
        origin.put("visible", true);
        dest.put("lng", destLng);
        dest.put("lat", destLat);
        dest.put("visible", true);
        // The origin must be the first waypoint and the destination the second.
        waypointArray.put(origin);
        waypointArray.put(dest);

        jParams.put("waypoints", waypointArray);
        jParams.put("app_type", "178driver");
        jParams.put("routingMode", "fast");
        // need_time is the current device time in the default locale, taken when the body is
        // built.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        jParams.put("need_time", dateFormat.format(date));
        return jParams;
    }

    @Override
    protected Object doInBackground(Object[] objects){
        return requestRoute((Void[])objects);
    }

    protected String requestRoute(Void... par){
        String url = "https://fare-api.example/api/v5.0/estfare/getdistdurshape";

        // Only the connect timeout is set, at 4 seconds. Read and write use OkHttp defaults.
        OkHttpClient client = new OkHttpClient().newBuilder().connectTimeout(4000L, TimeUnit.MILLISECONDS).build();
        MediaType JSON = MediaType.parse("application/json");
        try {
            String postBody = buildRequestBody().toString();
            requestLog = postBody;
            RequestBody body = RequestBody.create(JSON, postBody);
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .addHeader("Content-Type", "application/json")
                    .build();

            long start = System.currentTimeMillis();
            Response response = client.newCall(request).execute();
            long end = System.currentTimeMillis();
            Log.d(logTag, "Api execute time: " + (end - start) + "ms");

            // Any exception, including a failed connection or body build, falls through to return
            // an empty string. parseResponse then throws on that text and reports onFail.
            return response.body().string();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    protected void parseResponse(String result) {
        super.onPostExecute(result);
        try {
            double
                    _longitude = 0.0, _latitude = 0.0,
                    southWestLng = 0.0,
                    southWestLat = 0.0,
                    northEastLng = 0.0,
                    northEastLat = 0.0,
                    dist = 0.0, dura = 0.0;
            // new JSONObject throws on an empty or non-JSON body, and the catch below handles it.
            JSONObject json = new JSONObject(result);
            JSONObject apiResponse = json;
            //取得回應內容 route_api_response
            if (apiResponse.has("route_api_response")) {
                apiResponse = apiResponse.getJSONObject("route_api_response");
                //取得routes
                if (apiResponse.has("routes")) {
                    JSONArray array = apiResponse.getJSONArray("routes");
                    // 返回多条路线，选择第一条路线
                    if (array.length() > 0) {
                        JSONObject routes = array.getJSONObject(0);
                        if( routes.has("sections") )
                        {
                            // 取得多段式路线資訊
                            JSONArray sections = routes.getJSONArray("sections");
                            // 选择其中一条路线, 目前取第一條路線
                            if (sections.length() > 0) {
                                JSONObject section = sections.getJSONObject(0);

                                if( section.has("shape") ){
                                    JSONArray shape = section.getJSONArray("shape");
                                    String[] segPoint;
                                    for (int i = 0; i < shape.length(); i++) {
                                        // Each shape entry is a "lat,lng" string, so
                                        // "25.04,121.56" gives latitude 25.04 and longitude
                                        // 121.56.
                                        segPoint = shape.getString(i).split(",");
                                        _latitude = Double.valueOf(segPoint[0]);
                                        _longitude = Double.valueOf(segPoint[1]);
                                        points.add(new LatLng(_latitude, _longitude));
                                        // The first point seeds all four extremes, and later
                                        // points widen them. The else-if is enough, because after
                                        // seeding no value can be both above the maximum and below
                                        // the minimum.
                                        if (i == 0) {
                                            northEastLat = _latitude;
                                            southWestLat = _latitude;
                                            northEastLng = _longitude;
                                            southWestLng = _longitude;
                                        } else {
                                            if (_latitude > northEastLat) {
                                                northEastLat = _latitude;
                                            } else if (_latitude < southWestLat) {
                                                southWestLat = _latitude;
                                            }

                                            if (_longitude > northEastLng) {
                                                northEastLng = _longitude;
                                            } else if (_longitude < southWestLng) {
                                                southWestLng = _longitude;
                                            }
                                        }
                                    }
                                    northEast = new LatLng( northEastLat, northEastLng);
                                    southWest = new LatLng( southWestLat, southWestLng);
                                }

                                if(section.has("travelSummary")){
                                    //取得總距離
                                    JSONObject travelSummary = section.getJSONObject("travelSummary");
                                    // length and duration are read as strings and parsed. The int
                                    // cast then truncates them, so 1234.9 meters is stored as
                                    // 1234.
                                    dist = Double.valueOf(travelSummary.getString("length"));
                                    //取得總時間
                                    dura = Double.valueOf(travelSummary.getString("duration"));
                                    distance = (int) dist;
                                    duration = (int) dura;
                                    // 取得總距離描述
                                    distanceText = String.format("距離：%.1f 公里 　約%.0f 分鐘", dist / 1000.0, dura / 60.0);
                                }
                            }
                        }
                    }
                }
                // This RouteInfo constructor recomputes bounds from points itself. The northEast
                // and southWest fields set above stay on this task.
                routeInfo = new RouteInfo(points, duration, distance, "h");
                this.listener.onSuccess(routeInfo);
            } else {
                // The failure message comes from DphPopupActivity.lastError, not from this
                // response.
                this.listener.onFail(DphPopupActivity.lastError);
            }
        } catch (Exception e) {
            // The request body, raw response and exception are all logged before the listener is
            // told of the failure.
            e.printStackTrace();
            Logger2.log("HERE API");
            Logger2.log("Request:" + requestLog);
            Logger2.log("Response:" + result);
            Logger2.logException(e);
            this.listener.onFail(DphPopupActivity.lastError);
        }
    }

    @Override
    protected void onPostExecute(Object o) {
        parseResponse((String) o);
    }
}
