/*
 * Builds a JSON request from GlobalState when constructed, then PUTs it to the zone endpoint in
 * the background. It parses heat levels and the zone list only when the response status is OK and
 * ver_status is new. onPostExecute then reports either the zones or an error message to the
 * callback.
 */
package app.zone2;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import app.net2.HttpUtils;
import app.state.GlobalState;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZoneFetchTask extends com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.BaseApiTask {
    private final String url = "https://zoneap.example/zoneApi/cgi/get.do/midGuaranteeZoneGet";
    private JSONObject requestBody;
    private com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback listener;
    private ArrayList zones = new ArrayList();
    /**
     * This flag is set only after parseZones succeeds. onPostExecute reads it to choose between
     * onSuccess and onFail.
     */
    private boolean loaded = false;
    private String errorMessage = "";

    public ZoneFetchTask(Context context, com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback listener) {
        super(context);
        this.listener = listener;
        // The body is built here, so the GlobalState values are captured at construction time, not
        // when the task runs.
        this.requestBody = buildRequestBody();
    }

    private JSONObject buildRequestBody() {
        JSONObject body = new JSONObject();
        try {
            body.put("mid", GlobalState.driverMid);
            body.put("guarantee_id", GlobalState.channelId);
            body.put("version", "");
            body.put("appVer", "1.11.52");
            body.put("appId", "YOUR_APP_ID");
            body.put("os_type", "android");
            body.put("open_target", "");
            body.put("drv_role", GlobalState.driverRole);
            body.put("virtualOpenTarget", GlobalState.virtualOpenTarget);
            body.put("virtualAppId", GlobalState.virtualAppId);
            // fake_fleetid is sent only for carpool when mapStyle differs from fleetId. mapStyle
            // must not be null, or equals throws outside the JSONException catch.
            if (GlobalState.isCarpool() && !GlobalState.mapStyle.equals(GlobalState.fleetId)) {
                body.put("fake_fleetid", GlobalState.mapStyle);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return body;
    }

    @Override
    protected void doInBackground() {
        OkHttpClient client = HttpUtils.createClient(10000L);
        Request request = HttpUtils.buildJsonPutRequest(url, RequestBody.create(MediaType.parse("application/json"), requestBody.toString()));
        try {
            // Any exception from the call, a missing body, unparsable JSON or a missing key is
            // caught below. Its text is stored through parserException, and loaded stays false.
            String responseStr = client.newCall(request).execute().body().string();
            JSONObject responseObj = new JSONObject(responseStr);
            String status = responseObj.getString("status");
            String verStatus = responseObj.getString("ver_status");
            // Both fields must match exactly. Otherwise the server's msg becomes the error, and if
            // msg is absent, getString throws into the catch.
            if (status.equals("OK") && verStatus.equals("new")) {
                zones = parseZones(responseObj);
                loaded = true;
                return;
            }
            errorMessage = responseObj.getString("msg");
        } catch (Exception e) {
            errorMessage = parserException(e);
        }
    }

    /**
     * Heat levels are parsed first because each ZoneInfo picks its color from them, and their
     * array order decides which threshold matches. If the status check fails, an empty list is
     * returned.
     */
    private ArrayList parseZones(JSONObject json) throws JSONException {
        ArrayList zones = new ArrayList();
        ArrayList heats = new ArrayList();
        String status = json.getString("status");
        String verStatus = json.getString("ver_status");
        if (status.equals("OK") && verStatus.equals("new")) {
            JSONArray heatArray = json.getJSONArray("heat");
            for (int i = 0; i < heatArray.length(); i++) {
                JSONObject heat = heatArray.getJSONObject(i);
                heats.add(new HeatLevel(heat));
            }
            JSONArray zoneArray = json.getJSONArray("zone_list");
            for (int i = 0; i < zoneArray.length(); i++) {
                JSONObject zone = zoneArray.getJSONObject(i);
                zones.add(new ZoneInfo(zone, heats));
            }
        }
        return zones;
    }

    @Override
    protected void onPostExecute() {
        super.onPostExecute();
        // Without a listener, the result or error is discarded.
        if (listener == null) {
            return;
        }
        if (loaded) {
            listener.onSuccess(zones);
        } else {
            listener.onFail(errorMessage);
        }
    }
}
