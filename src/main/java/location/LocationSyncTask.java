package location;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import app.net2.HttpUtils;
import app.state.GlobalState;

import android.content.Context;
import android.os.AsyncTask;

import logging.Logger2;

import org.json.JSONObject;

/**
 * Fetches the car's last known position at start-up into GlobalState.rawLatitude and
 * rawLongitude, which the zone, spot and transit screens read as the current location.
 * Coordinates arrive as millionths of a degree, x the longitude and y the latitude.
 */
public class LocationSyncTask extends AsyncTask<String, Void, String> {
    // On the dispatch host, beside LoadServiceTask's midLogin.
    private final String url = "https://api.dispatch.example/svc/cgi/get.do/midLocationGet";
    private final Context context;

    public LocationSyncTask(Context context) {
        this.context = context;
    }

    @Override
    protected String doInBackground(String... strings) {
        try {
            JSONObject body = new JSONObject();
            body.put("mid", GlobalState.driverMid);
            OkHttpClient client = HttpUtils.getClient();
            Request request = HttpUtils.buildJsonPutRequest(url, HttpUtils.toJsonBody(body));
            return client.newCall(request).execute().body().string();
        } catch (Exception e) {
            Logger2.logException(e);
            return "";
        }
    }

    /** Only an OK reply with both coordinates moves the position. */
    @Override
    protected void onPostExecute(String response) {
        try {
            JSONObject reply = new JSONObject(response);
            if (reply.optString("status").equals("OK")) {
                double latitude = reply.getDouble("y") / 1000000;
                double longitude = reply.getDouble("x") / 1000000;
                GlobalState.rawLatitude = latitude;
                GlobalState.rawLongitude = longitude;
            }
        } catch (Exception e) {
            Logger2.logException(e);
        }
    }
}
