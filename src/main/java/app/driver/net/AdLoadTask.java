/*
 * Fetches the driver's ad, message-ad and help item lists and puts them into three shared
 * GlobalState lists (pendingOrders, pendingAcks, cachedTrips). doInBackground runs requestAds on a
 * worker thread, which builds the query from GlobalState fields and a cached version, and
 * onPostExecute hands the body to handleResponse on the main thread. When the reply's ver_status
 * is "new", the three arrays are parsed and saved in the "TOP_AD" preferences with the version and
 * driverMid; otherwise the arrays saved last time are reloaded. The callback's onTaskDone runs
 * from a finally block, so it fires even when parsing fails.
 */
package app.driver.net;

import okhttp3.OkHttpClient;
import okhttp3.Response;

import app.state.GlobalState;

import app.net2.HttpUtils;
import app.net2.PrefsHelper;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;

import com.zalsalix.onedrv.onedrive.LoadServiceActivity;
import com.zalsalix.onedrv.onedrive.Utils.LoginAd.LoginAdItem;

import java.util.ArrayList;

import logging.Logger2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdLoadTask extends AsyncTask {
    final String TAG = AdLoadTask.class.getSimpleName();
    private final String url = "https://service.example/api/driver/v1/DrvAd";
    Context context;
    LoadServiceActivity.TaskFinishedCallback callback;
    String errorTag, errorDetail;

    public AdLoadTask(Context context, LoadServiceActivity.TaskFinishedCallback callback) {
        this.context = context;
        this.callback = callback;
        context.getSharedPreferences("TOP_AD", Context.MODE_PRIVATE);
    }


    /**
     * Reads the version and mid that handleResponse saved under "TOP_AD"; returnedMid holds the
     * stored version string. Each GlobalState value is added as an encoded query parameter, and
     * version may be empty, which gives "version=" in the URL.
     */
    private String buildUrl(){
        String version = "";
        String returnedMid = PrefsHelper.readString(context,"TOP_AD","version","");
        String mid = PrefsHelper.readString(context,"TOP_AD","mid","");

        // The stored version is sent only when the cache was written for the current driverMid. For
        // example, stored mid "A" with driverMid "B" removes the stored version and sends an empty
        // one.
        if(mid.equals("") || !mid.equals(GlobalState.driverMid)){
            PrefsHelper.removePref(context,"TOP_AD","version");
        }else{
            version = returnedMid;
        }
        return Uri.parse(url).buildUpon()
                .appendQueryParameter("fleet_id", GlobalState.fleetId)
                .appendQueryParameter("os_type", "android")
                .appendQueryParameter("app_id", "YOUR_APP_ID")
                .appendQueryParameter("virtual_app_id", GlobalState.virtualAppId)
                .appendQueryParameter("mid", GlobalState.driverMid)
                .appendQueryParameter("drv_role", GlobalState.driverRole)
                .appendQueryParameter("drv_set", GlobalState.billingCode)
                .appendQueryParameter("taxi_licence", GlobalState.configJson.optString("taxi_licence"))
                .appendQueryParameter("version", version)
                .build().toString();
    }

    /**
     * Wraps each element, in array order, as a LoginAdItem; an empty array gives an empty list,
     * and an element that is not an object makes getJSONObject throw JSONException before anything
     * is returned.
     */
    public static ArrayList parseAds(JSONArray ads) throws JSONException {
        ArrayList adList = new ArrayList();
        for (int i = 0; i < ads.length(); i++) {
            adList.add(new LoginAdItem(ads.getJSONObject(i)));
        }
        return adList;
    }

    private void logError(String errorTag, String errorDetail, Exception exception){
        Logger2.log(errorTag);
        Logger2.log(errorDetail);
        Logger2.logException(exception);
    }


    /**
     * Runs the GET synchronously, so it must stay off the main thread. Any exception, including a
     * failed call or body read, yields "", which later fails to parse as a JSONObject and takes
     * the catch path in handleResponse.
     */
    protected String requestAds(String... params) {
        Logger2.log(TAG + " LoadService API Started");
        OkHttpClient httpClient = HttpUtils.createDefaultClient();
        try {
            String requestUrl = buildUrl();
            Response response = httpClient.newCall(HttpUtils.buildGetRequest(requestUrl)).execute();
            String responseStr = response.body().string();
            return responseStr;
        }catch(Exception e){
            e.printStackTrace();
            return "";
        }
    }

    protected void handleResponse(String response) {
        super.onPostExecute(response);
        try {
            // Cleared before parsing, so a failed parse leaves these lists empty rather than
            // holding the previous run's items.
            GlobalState.pendingOrders.clear();
            GlobalState.pendingAcks.clear();
            GlobalState.cachedTrips.clear();
            JSONObject jObj = new JSONObject(response);
            // optString defaults to "valid", so a missing ver_status reloads the cache; only the
            // exact value "new" refreshes it.
            if("new".equals(jObj.optString("ver_status" , "valid"))) {
                // A missing array throws JSONException here, before anything is added or saved, so
                // the lists stay empty and the cache is untouched.
                JSONArray ad = jObj.getJSONArray("ad");
                JSONArray msgAd = jObj.getJSONArray("msgAd");
                JSONArray help = jObj.getJSONArray("help");
                GlobalState.pendingOrders.addAll(parseAds(ad));
                GlobalState.pendingAcks.addAll(parseAds(msgAd));
                GlobalState.cachedTrips.addAll(parseAds(help));
                // Read after the lists are filled: if version is missing, the lists hold the new
                // items but nothing is written to preferences.
                String returnedVersion = jObj.getString("version");

                SharedPreferences sp = context.getSharedPreferences("TOP_AD", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = sp.edit();
                edit.putString("ad", ad.toString());
                edit.putString("msgAd", msgAd.toString());
                edit.putString("help", help.toString());
                edit.putString("version", returnedVersion);
                // Saved together with version so the next buildUrl can tell whether the cached
                // version belongs to the current driverMid.
                edit.putString("mid", GlobalState.driverMid);
                edit.apply();

            } else {
                SharedPreferences sp = context.getSharedPreferences("TOP_AD", Context.MODE_PRIVATE);
                // The "[]" defaults mean a device with no saved data gets three empty lists rather
                // than an error.
                JSONArray ad = new JSONArray(sp.getString("ad", "[]"));
                JSONArray msgAd = new JSONArray(sp.getString("msgAd", "[]"));
                JSONArray help = new JSONArray(sp.getString("help", "[]"));
                GlobalState.pendingOrders.addAll(parseAds(ad));
                GlobalState.pendingAcks.addAll(parseAds(msgAd));
                GlobalState.cachedTrips.addAll(parseAds(help));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            logError(errorTag, errorDetail, e);
        } finally {
            Logger2.log(TAG + " LoadService API end");
            this.callback.onTaskDone();
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The String returned here reaches onPostExecute as an Object and is cast back there.
        return requestAds();
    }

    @Override
    protected void onPostExecute(Object result) {
        handleResponse((String) result);
    }
}
