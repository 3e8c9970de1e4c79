/*
 * Posts a trip's stops, together with driver and app identity values from GlobalState, as one JSON
 * body to a fixed fare endpoint, then turns the single reply into a StopList, an OrderInfo, an
 * AdditionService and a list of LatLng route points. The body is built in the constructor, the
 * blocking HTTP call runs in doInBackground, and handleResponse runs from onPostExecute on the
 * main thread. After a successful parse of stops, fare and service, those three are stored in
 * GlobalState.notifyManager under workId before the route shape is parsed, and then all four go to
 * ResultCallback. A network or JSON failure still calls back, with a StopList built from false and
 * -1 or -2 plus empty placeholders.
 */
package app.net2;


import okhttp3.RequestBody;
import okhttp3.OkHttpClient;
import app.state.GlobalState;
import app.trip.AdditionService;
import app.trip.Stop;
import app.trip.StopList;
import app.analytics.CommandFactory;

import app.order.OrderInfo;

import org.greenrobot.eventbus.EventBus;

import logging.Logger2;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EstimateFareTask extends AsyncTask {

    /**
     * Set only when requestNetwork catches an IOException, and read by handleResponse only in the
     * "network_error" branch.
     */
    Exception error;
    String workId;
    /**
     * Used both as the log tag and as the tag HttpUtils attaches to the request.
     */
    public final String tag = EstimateFareTask.class.getSimpleName();
    ResultCallback callback;

    JSONObject baseRequest;
    String requestUrl;

    /**
     * Building the body here means the GlobalState values it copies are those current at
     * construction, not when the task later executes.
     */
    public EstimateFareTask(String workId, ArrayList points, ResultCallback callback) throws JSONException {
        String url = "https://api.fare-service.example/ccapp/cgi/get.do/midSetWidPointsFixfareByMeter";
        Uri.Builder builder = Uri.parse(url)
                .buildUpon();
        baseRequest = buildRequest(workId, points);
        this.callback = callback;
        requestUrl = builder.toString();
        this.workId = workId;
    }

    /**
     * Each element must be a Stop, since it is cast before toJson; the array keeps the order of
     * points.
     */
    private JSONArray buildPoints(ArrayList points) throws JSONException {
        JSONArray originalArray = new JSONArray();
        for (int i = 0; i < points.size(); i++) {
            Stop stop = (Stop) points.get(i);
            ((JSONArray) originalArray).put(stop.toJson());
        }
        return originalArray;
    }


    /**
     * "open_target" is always an empty string and "nometer" takes GlobalState.newOrderFlag; the
     * other GlobalState fields are copied as they are at this moment.
     */
    private JSONObject buildRequest(String workId, ArrayList points) throws JSONException {
        JSONObject metaParam = new JSONObject();
        metaParam.put("work_id", workId);
        metaParam.put("mid", GlobalState.driverMid);
        metaParam.put("open_target", "");
        metaParam.put("appId", "sample-app");
        metaParam.put("os_type", "android");
        metaParam.put("virtualOpenTarget", GlobalState.virtualOpenTarget);
        metaParam.put("virtualAppId", GlobalState.virtualAppId);
        metaParam.put("points", buildPoints(points));
        metaParam.put("drv_role", GlobalState.driverRole);
        metaParam.put("drv", "1");
        metaParam.put("nometer", GlobalState.newOrderFlag);

        return metaParam;
    }


    /**
     * Splits "lat,lng" on commas, so "25.0,121.5" gives LatLng(25.0, 121.5); parts after the
     * second are ignored.
     */
    private LatLng parseLatLng(String text) {
        String[] points = text.split(",");
        return new LatLng(Double.valueOf(points[0]), Double.valueOf(points[1]));
    }


    /**
     * dph_svc is optional: when it is missing or not an object, an empty AdditionService is
     * returned instead of failing.
     */
    private AdditionService parseDphService(String response) throws JSONException {
        JSONObject responseObj = new JSONObject(response);
        JSONObject dphSvcObj = responseObj.optJSONObject("dph_svc");
        if (dphSvcObj == null) {
            return new AdditionService();
        }
        return new AdditionService(workId, dphSvcObj);
    }




    /**
     * Each parse method reparses the whole response string; a missing "points" array throws
     * JSONException, which handleResponse turns into the -2 placeholders.
     */
    private StopList parsePoints(String response) throws JSONException {
        JSONObject responseObj = new JSONObject(response);
        JSONArray array = responseObj.getJSONArray("points");
        return new StopList(array, workId);
    }


    /**
     * fixFare is required here; routeMode is carried over from GlobalState.orderInfo rather than
     * read from the reply, and hasUpdate is set on every result.
     */
    private OrderInfo parseFixFare(String response) throws JSONException {
        JSONObject responseObj = new JSONObject(response);
        JSONObject fixFareObj = responseObj.getJSONObject("fixFare");
        OrderInfo orderInfo = new OrderInfo(fixFareObj);
        orderInfo.prepare();
        orderInfo.routeMode = GlobalState.orderInfo.routeMode;
        orderInfo.hasUpdate = true;
        // The bcx_msg is adopted and posted only while no message is held and the response
        // carries one; an absent bcx_msg posts nothing, so the next response tries again.
        if ((GlobalState.lastMessage == null || GlobalState.lastMessage.length() == 0) && responseObj.optString("bcx_msg").length() != 0) {
            GlobalState.lastMessage = responseObj.optString("bcx_msg");
            EventBus bus = EventBus.getDefault();
            bus.post(CommandFactory.buildSts());
            bus.post(CommandFactory.buildAddMsg("※" + GlobalState.lastMessage, "dph"));
        }

        return orderInfo;
    }

    /**
     * Only the first entry of response.route is read, and each shape string becomes one LatLng in
     * the same order; a missing route_api_response level throws JSONException.
     */
    private ArrayList parseShape(String response) throws JSONException {
        ArrayList latLngList = new ArrayList();
        JSONObject responseObj = new JSONObject(response);
        JSONObject routeObj = responseObj.getJSONObject("route_api_response");
        JSONObject routeResponseObj = routeObj.getJSONObject("response");
        JSONArray routeArray = routeResponseObj.getJSONArray("route");
        JSONObject route = routeArray.getJSONObject(0);
        JSONArray shapeArray = route.getJSONArray("shape");
        for (int i = 0; i < shapeArray.length(); i++) {
            String shapeStr = shapeArray.getString(i);
            LatLng latLng = parseLatLng(shapeStr);
            latLngList.add(latLng);
        }
        return latLngList;
    }

    /**
     * The strings argument is not used, since URL and body come from fields. execute() blocks, so
     * this must stay off the main thread; an IOException is turned into the "network_error" string
     * that handleResponse checks.
     */
    protected String requestNetwork(String... strings) {
        String response;
        try {
            OkHttpClient client = HttpUtils.getClient();
            RequestBody body = HttpUtils.toJsonBody(baseRequest);
            response = client.newCall(HttpUtils.buildJsonRequestWithTag(requestUrl, body, tag))
                    .execute().body().string();
        } catch (IOException e) {
            error = e;
            response = "network_error";
        }
        return response;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return requestNetwork((String[]) params);
    }

    protected void handleResponse(String response) {
        Log.d(tag, "request:" + requestUrl);
        Log.d(tag, "response:" + response);
        super.onPostExecute(response);
        if (response.equals("network_error")) {
            error.printStackTrace();
            Logger2.log(requestUrl);
            Logger2.log("Status Code:" + "-1");
            Logger2.logError(error);
            callback.onResult(new StopList(false, -1), new OrderInfo(), new AdditionService(), new ArrayList());
        }
        else {
            // parseFixFare may already post EventBus messages, and the notifyManager setters run
            // before parseShape, so a shape failure leaves those effects in place while the
            // callback gets the -2 placeholders.
            try {
                StopList stopList = parsePoints(response);
                OrderInfo orderInfo = parseFixFare(response);
                AdditionService additionService = parseDphService(response);
                GlobalState.notifyManager.setRoute(workId, stopList);
                GlobalState.notifyManager.setFare(workId, orderInfo);
                GlobalState.notifyManager.setAddition(workId, additionService);
                ArrayList mapPoints = parseShape(response);
                callback.onResult(stopList, orderInfo, additionService, mapPoints);
            } catch (JSONException e) {
                e.printStackTrace();
                Logger2.log("Estimate Fare API");
                Logger2.log("Status Code:" + "-2");
                Logger2.log("Request:" + requestUrl);
                Logger2.log("Response:" + response);
                Logger2.logError(e);
                callback.onResult(new StopList(false, -2), new OrderInfo(), new AdditionService(), new ArrayList());
            }
        }
    }

    @Override
    protected void onPostExecute(Object response) {
        handleResponse((String) response);
    }

    /**
     * Receives either the parsed results or placeholders whose StopList was built with -1 for a
     * network failure or -2 for a parse failure.
     */
    public interface ResultCallback {
        void onResult(StopList stopList, OrderInfo orderInfo, AdditionService additionService, ArrayList shape);
    }
}
