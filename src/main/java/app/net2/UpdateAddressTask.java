/*
 * Sends changed trip stops, optionally with a fixFare object, as JSON to an extra-points fare
 * endpoint, and parses the reply the same way as the fare estimate into stops, fare, optional
 * service and route points. Parsing here tolerates a reply without fixFare or route_api_response,
 * giving a default OrderInfo or an empty shape. All four parts are parsed before anything is
 * stored in GlobalState.notifyManager, so a parse failure leaves it untouched and the callback
 * gets the -2 placeholders.
 */
package app.net2;

import app.state.GlobalState;
import app.trip.AdditionService;
import app.trip.Stop;
import app.trip.StopList;
import app.analytics.CommandFactory;

import app.order.OrderInfo;

import org.greenrobot.eventbus.EventBus;

import logging.Logger2;

import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateAddressTask extends AsyncTask {

    public final String tag = UpdateAddressTask.class.getSimpleName();
    private String workId;
    private UpdateResultCallback callback;
    private JSONObject baseRequest;


    /**
     * Builds the request without a fixFare key.
     */
    public UpdateAddressTask(String workId, ArrayList points, UpdateResultCallback callback) throws JSONException {
        baseRequest = buildRequest(workId, points, null);
        this.callback = callback;
        this.workId = workId;
    }

    /**
     * A non-null fixFare is sent unchanged under the fixFare key; a null one gives the same body
     * as the other constructor.
     */
    public UpdateAddressTask(String workId, ArrayList points, JSONObject fixFare, UpdateResultCallback callback) throws JSONException {
        baseRequest = buildRequest(workId, points, fixFare);
        this.callback = callback;
        this.workId = workId;
    }

    /**
     * Each element must be a Stop, as it is cast before toJson; the array keeps the order of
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
         * Unlike the estimate request, the body carries no drv_role, drv or nometer keys, only the
         * identity fields, the points and the optional fixFare.
         */
        private JSONObject buildRequest(String workId, ArrayList points, JSONObject fixFare) throws JSONException {
        JSONObject metaParam = new JSONObject();
        metaParam.put("work_id", workId);
        metaParam.put("mid", GlobalState.driverMid);
        metaParam.put("open_target", "");
        metaParam.put("appId", "sample-app");
        metaParam.put("os_type", "android");
        metaParam.put("virtualOpenTarget", GlobalState.virtualOpenTarget);
        metaParam.put("virtualAppId", GlobalState.virtualAppId);
        metaParam.put("points", buildPoints(points));
        if (fixFare != null) {
            metaParam.put("fixFare", fixFare);
        }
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
     * A missing or non-object dph_svc gives an empty AdditionService.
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
     * points is required; without it the JSONException sends handleResponse to the -2
     * placeholders.
     */
    private StopList parsePoints(String response) throws JSONException {
        JSONObject responseObj = new JSONObject(response);
        JSONArray array = responseObj.getJSONArray("points");
        return new StopList(array, workId);
    }

    /**
     * A missing fixFare gives a default OrderInfo, which still gets prepare, routeMode from
     * GlobalState.orderInfo and hasUpdate set.
     */
    private OrderInfo parseFixFare(String response) throws JSONException {
        JSONObject responseObj = new JSONObject(response);
        JSONObject fixFareObj = responseObj.optJSONObject("fixFare");
        OrderInfo orderInfo;
        if (fixFareObj == null) {
            orderInfo = new OrderInfo();
        } else {
            orderInfo = new OrderInfo(fixFareObj);
        }
        orderInfo.prepare();
        orderInfo.routeMode = GlobalState.orderInfo.routeMode;
        orderInfo.hasUpdate = true;
        // Same bcx_msg rule as the estimate task: a message is adopted and posted only while none
        // is held, so later replies do not post another.
        if ((GlobalState.lastMessage == null || GlobalState.lastMessage.length() == 0) && responseObj.optString("bcx_msg").length() != 0) {
            GlobalState.lastMessage = responseObj.optString("bcx_msg");
            EventBus bus = EventBus.getDefault();
            bus.post(CommandFactory.buildSts());
            bus.post(CommandFactory.buildAddMsg("※" + GlobalState.lastMessage, "dph"));
        }

        return orderInfo;
    }

    /**
     * route_api_response may be absent and then yields an empty list; once it is present, the
     * nested response, first route and shape entries are all required.
     */
    private ArrayList parseShape(String response) throws JSONException {
        ArrayList latLngList = new ArrayList();
        JSONObject responseObj = new JSONObject(response);
        JSONObject routeObj = responseObj.optJSONObject("route_api_response");
        if (routeObj != null) {
            JSONObject routeResponseObj = routeObj.getJSONObject("response");
            JSONArray routeArray = routeResponseObj.getJSONArray("route");
            JSONObject route = routeArray.getJSONObject(0);
            JSONArray shapeArray = route.getJSONArray("shape");
            for (int i = 0; i < shapeArray.length(); i++) {
                String shapeStr = shapeArray.getString(i);
                LatLng latLng = parseLatLng(shapeStr);
                latLngList.add(latLng);
            }
        }
        return latLngList;
    }


    /**
     * The strings argument is not used. execute() blocks, so this runs only in doInBackground; on
     * IOException the URL is logged and an empty string is returned, which fails JSON parsing in
     * handleResponse and reaches the callback as the -2 placeholders.
     */
    protected String requestNetwork(String... strings) {
        String response;
        String url = "https://api.fare-service.example/ccapp/cgi/get.do/updWidExtraPointsFixfare";
        try {
            response = HttpUtils.getClient()
                    .newCall(HttpUtils.buildJsonRequestWithTag(url, HttpUtils.toJsonBody(baseRequest), tag))
                    .execute().body().string();
        } catch (IOException e) {
            e.printStackTrace();
            Logger2.log(url);
            Logger2.log("Response: " + "Exception");
            response = "";
        }
        return response;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return requestNetwork((String[]) params);
    }

    protected void handleResponse(String response) {
        String url = "https://api.fare-service.example/ccapp/cgi/get.do/updWidExtraPointsFixfare";
        Log.d(tag, "request:" + url);
        Log.d(tag, "response:" + response);
        super.onPostExecute(response);
        if (response.equals("network_error")) {
            Logger2.log(url);
            Logger2.log("Status Code:" + "-1");
            callback.onResult(new StopList(false, -1), new OrderInfo(), new AdditionService(), new ArrayList());
        }
        else {
            try {
                StopList stopList = parsePoints(response);
                OrderInfo orderInfo = parseFixFare(response);
                AdditionService additionService = parseDphService(response);
                ArrayList mapPoints = parseShape(response);
                // Stored only after parseShape has succeeded, so the saved route, fare and service
                // always match what the callback receives.
                GlobalState.notifyManager.setRoute(workId, stopList);
                GlobalState.notifyManager.setFare(workId, orderInfo);
                GlobalState.notifyManager.setAddition(workId, additionService);
                callback.onResult(stopList, orderInfo, additionService, mapPoints);

            } catch (JSONException e) {
                e.printStackTrace();
                Logger2.log("Set Off Car Address API");
                Logger2.log("Status Code:" + "-2");
                Logger2.log("Request:" + url);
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
     * Receives parsed results, or placeholders whose StopList carries -2 when the reply could not
     * be parsed.
     */
    public interface UpdateResultCallback {
        void onResult(StopList points, OrderInfo fixFare, AdditionService dphService, ArrayList shape);
    }
}
