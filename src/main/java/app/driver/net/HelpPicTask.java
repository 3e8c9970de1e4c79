/*
 * Requests help picture items and hands them to an AsyncResultCallback. requestHelpPics runs on
 * the worker thread and records the request URL and raw reply in fields. handleResponse, reached
 * through onPostExecute on the main thread, turns the "pay_help" array into LoginAdItem objects
 * for onSuccess. An ERR or missing status, or any JSON failure, goes to onFailure with an empty
 * list plus the recorded URL and reply.
 */
package app.driver.net;

import app.net.HttpGetRequest;

import app.state.GlobalState;

import android.os.AsyncTask;

import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.AsyncResultCallback;
import com.zalsalix.onedrv.onedrive.Utils.LoginAd.LoginAdItem;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class  HelpPicTask extends AsyncTask {
    private final String url = "https://helpapi.example/oneLoginAdAndHelp/cgi/get.do/oneDrvJsonGetHelpPic";
    AsyncResultCallback callback;

    String lastRequestUrl;
    String lastResponse;

    public HelpPicTask(AsyncResultCallback callback) {
        this.callback = callback;
    }

    private ArrayList parseLoginAds(JSONArray ads)
            throws JSONException {
        ArrayList results = new ArrayList<>();
        for (int i = 0; i < ads.length(); i++) {
            results.add(new LoginAdItem(ads.getJSONObject(i)));
        }
        return results;
    }

    protected String requestHelpPics(String... params) {
        HttpGetRequest request = new HttpGetRequest(url);
        String response = "";

        request.addParam("version", "");
        request.addParam("drv_role", GlobalState.driverRole);
        request.addParam("app_id", "YOUR_APP_ID");
        request.addParam("fleet_id", GlobalState.fleetId);

        // Recorded before the call so onFailure can report the URL even when the request throws.
        lastRequestUrl = request.getFullUrl();
        try {
            response = request.execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        lastResponse = response;

        return response;
    }

    protected void handleResponse(String response) {
        super.onPostExecute(response);
        try {
            JSONObject jObj = new JSONObject(response);
            // A missing status counts as ERR, and an ERR reply ends in onError.
            if (!jObj.optString("status", "ERR").equals("ERR")) {

                // A missing pay_help array throws JSONException and takes the onFailure path in
                // the catch block.
                JSONArray pay_help = jObj.getJSONArray("pay_help");
                ArrayList adRaw = new ArrayList<>(parseLoginAds(pay_help));
                callback.onSuccess(adRaw);
            } else {
                callback.onFailure(new ArrayList<>(), lastRequestUrl, lastResponse,
                        new JSONException("status " + jObj.optString("status", "ERR")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onFailure(new ArrayList<>(), lastRequestUrl, lastResponse, e);
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return requestHelpPics();
    }

    @Override
    protected void onPostExecute(Object result) {
        handleResponse((String) result);
    }
}
