/*
 * Requests a fixed fare by posting a JSON body built from a caller's request object plus a list of
 * stops, and reports the outcome through an AsyncTaskCallback. The constructor builds the body
 * once. doInBackground sends it and stores the parsed reply in result only on HTTP 200.
 * onPostExecute then calls onSuccess with that object, or onFail with errorMessage when result is
 * still null.
 */
package fare;

import okhttp3.Response;

import app.trip.Stop;

import app.state.GlobalState;

import android.content.Context;

import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.BaseApiTask;

import java.util.ArrayList;

import logging.Logger2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.net2.HttpUtils;

public class FixFareTask extends BaseApiTask {
    private static final String TAG = "a";
    private AsyncTaskCallback listener;
    private JSONObject requestBody;
    private JSONObject result = null;
    private String errorMessage = "";

    public FixFareTask(Context context, JSONObject request, ArrayList<Stop> stops, AsyncTaskCallback callback) {
        super(context);
        this.listener = callback;
        this.requestBody = buildRequest(request, stops);
    }

    /**
     * Reshapes each stop's JSON. gpsx and gpsy are replaced by lat (from gpsY) and lng (from
     * gpsX), postalCode becomes PostalCode, and visible is forced to true. For example, gpsX 121.5
     * and gpsY 25.0 give lng 121.5 and lat 25.0.
     */
    private JSONObject buildRequest(JSONObject request, ArrayList<Stop> stopList) {
        JSONObject body = new JSONObject();
        try {
            JSONArray waypoints = new JSONArray();
            for (int i = 0; i < stopList.size(); i++) {
                Stop address = (Stop) stopList.get(i);
                JSONObject json = address.toJson();
                json.remove("gpsx");
                json.remove("gpsy");
                json.remove("postalCode");
                json.remove("visible");
                json.put("lat", address.gpsY);
                json.put("lng", address.gpsX);
                json.put("PostalCode", address.postalCode);
                json.put("visible", true);
                waypoints.put(json);
            }
            // Copying through the string form leaves the caller's object untouched. Any same-named
            // keys in the request are overwritten by the next four puts.
            body = new JSONObject(request.toString());
            body.put("waypoints", waypoints);
            body.put("mid", GlobalState.driverMid);

            body.put("appId", "YOUR_APP_ID");
            body.put("openTarget", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return body;
    }


    @Override
    protected void doInBackground() {
        try {
            Response response = HttpUtils.getClient().newCall(HttpUtils.buildJsonRequestWithTag("https://fare.dispatch.example/api/v6" + ".0/fixfare/getfixfare", HttpUtils.toJsonBody(requestBody), TAG)).execute();
            // Any status other than 200 leaves result null, which onPostExecute reports as a
            // failure.
            if (response.code() == 200) {
                JSONObject json = new JSONObject(response.body().string());
                json.remove("route_api_response");
                json.remove("debug");
                this.result = json;
            }
            response.close();
        } catch (Exception exception) {
            Logger2.log("GetFixFare");
            Logger2.log("body:" + this.requestBody.toString());
            Logger2.logException(exception);
        }
    }

    @Override protected void onPostExecute() {
        super.onPostExecute();
        AsyncTaskCallback callback = this.listener;
        // With no callback set, the outcome is dropped.
        if (callback != null) {
            if (this.result != null) {
                callback.onSuccess(this.result);
            } else {
                callback.onFail(this.errorMessage);
            }
        }
    }
}
