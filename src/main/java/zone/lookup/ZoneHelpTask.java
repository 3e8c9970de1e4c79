package zone.lookup;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import app.state.GlobalState;

import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;

import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the current route id and raw coordinates, then rebuilds GlobalState.logQueue from the
 * reply. The callback is called from parseResponse inside doInBackground, so it runs on the worker
 * thread, not the UI thread.
 */
public class ZoneHelpTask extends AsyncTask<String, Void, String> {

    ResultTask.ResultListener callback;
    String response;
    String requestLog;

    public ZoneHelpTask(ResultTask.ResultListener callback) {
        this.callback = callback;
    }

    private JSONObject buildParams() throws JSONException {
        JSONObject json = new JSONObject();

        // Longitude goes under "x" and latitude under "y"; the reply uses the same x/y pairing
        // when it is parsed below.
        json.put("mid", GlobalState.driverMid);
        json.put("x", GlobalState.rawLongitude);
        json.put("y", GlobalState.rawLatitude);

        return json;
    }

    private String formatLog(String url, String body) {
        return "url: " + url + "\n" + "body: " + body;
    }

    @Override
    protected String doInBackground(String... strings) {
        OkHttpClient client = new OkHttpClient().newBuilder().addInterceptor(app.net2.HttpUtils.BACKEND).connectTimeout(5000L, TimeUnit.MILLISECONDS).build();

        try {
            MediaType contentType = MediaType.parse("application/json");
            JSONObject params = buildParams();
            RequestBody requestBody = RequestBody.create(contentType, params.toString());

            final String ZONE_HELP_URL = "https://api.service.example/zoneApi/cgi/get.do/midZoneHelpGet";
            requestLog = formatLog(ZONE_HELP_URL, params.toString());
            Request request = new Request.Builder()
                    .url(ZONE_HELP_URL)
                    .post(requestBody)
                    .addHeader("Content-Type", "application/json")
                    .build();
            response = client.newCall(request).execute().body().string();
            parseResponse(response);
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) callback.onFail(e.toString());
        }

        // Always returns an empty string, and onPostExecute does nothing with it.
        return "";
    }

    public void parseResponse(String response) throws JSONException {
        JSONObject json = new JSONObject(response);


        // Only status "OK" touches the queue. optString gives "" for a missing status, so any
        // other reply leaves the old queue and skips the callback.
        if (json.optString("status").equals("OK")) {
            // The queue is cleared before parsing. If an item fails to parse, the queue stays
            // partly filled and the callback is not called.
            GlobalState.logQueue.clear();

            JSONArray list = json.getJSONArray("list");

            for (int i = 0; i< list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                // Each list element is an object keyed by zone id, and each key maps to that
                // zone's fields.
                Iterator<String> keys = item.keys();


                while(keys.hasNext()) {
                    String key = keys.next();
                    JSONObject zone = item.getJSONObject(key);

                    String zoneName = zone.getString("zonename");
                    // Coordinates arrive as millionths of a degree, so "25033964" becomes
                    // 25.033964.
                    double latitude = Double.parseDouble(zone.getString("y")) /1000000;
                    double longitude = Double.parseDouble(zone.getString("x")) /1000000;
                    LatLng position = new LatLng(latitude, longitude);
                    int distance = zone.getInt("distance");
                    ZoneItem zoneItem = new ZoneItem(key, zoneName, distance, position);
                    GlobalState.logQueue.add(zoneItem);
                }
            }

            if (callback != null) {
                // The callback gets the shared GlobalState.logQueue itself, so later calls clear
                // and refill the same list it holds.
                callback.onSuccess(GlobalState.logQueue);
            }

        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
    }
}
