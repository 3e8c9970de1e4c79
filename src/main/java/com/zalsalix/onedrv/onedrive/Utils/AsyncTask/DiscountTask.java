/*
 * Keeps a local discount table in SharedPreferences in step with the server by version. The
 * constructor reads the stored version and the request sends it along with app and driver fields.
 * The reply's ver_status decides what happens: only "new" makes the table get cleared, rebuilt
 * from dflag_data_no and data, and stamped with the new version. All parsing and writing runs in
 * doInBackground. onPostExecute only reports completion.
 */
package com.zalsalix.onedrv.onedrive.Utils.AsyncTask;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import app.net2.HttpUtils;
import app.net2.PrefsHelper;

import app.state.GlobalState;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Pair;

import com.zalsalix.onedrv.onedrive.LoadServiceActivity;

import logging.Logger2;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscountTask extends AsyncTask<String, Void, String> {

    private static final String TAG = "i";

    LoadServiceActivity.TaskFinishedCallback callback;
    Context context;
    String discountUrl = "https://api.fleet-backend.example/oneWeb/cgi/get.do/discountTblGet";
    String debugInfo;
    /**
     * Read once at construction from discountTablePrefs, and empty when nothing is stored. It
     * tells the server which table the device already has.
     */
    String version;

    public DiscountTask(Context context, LoadServiceActivity.TaskFinishedCallback callback) {
        this.context = context;
        this.callback = callback;
        this.version =  PrefsHelper.readString(context, PrefsHelper.discountTablePrefs, "version", "");
    }

    private JSONObject buildRequestJson() throws JSONException {

        JSONObject json = new JSONObject();

        json.put("mid", GlobalState.driverMid);
        json.put("version", version);
        json.put("appVer", "1.11.52");
        json.put("appCode", 1115213);
        json.put("appId", "178driver");
        json.put("os_type", "android");
        json.put("open_target", "");

        json.put("drv_role", GlobalState.driverRole);
        json.put("virtualOpenTarget", GlobalState.virtualOpenTarget);
        json.put("virtualAppId", GlobalState.virtualAppId);

        return json;
    }


    /**
     * Turns each key of dflag_data_no into a (name, index) pair, in the JSONObject's key order.
     * getInt throws when a value is not numeric, which aborts the whole update.
     */
    private ArrayList<Pair<String, Integer>> parseDflags(JSONObject dFlagJson) throws JSONException {

        if (dFlagJson == null)
            throw new JSONException("DFlag Data is null.");

        ArrayList<Pair<String, Integer>> dflagList = new ArrayList<>();
        Iterator<String> keyIt = dFlagJson.keys();
        while(keyIt.hasNext()) {
            String key = keyIt.next();
            Integer val = dFlagJson.getInt(key);
            dflagList.add(new Pair<String, Integer>(key, val));
        }

        return dflagList;
    }

    /**
     * optString gives an empty string when version is absent, so the next request then sends an
     * empty version.
     */
    private void saveVersion(Context context, JSONObject jsonResp) {

        SharedPreferences discountPrefs = context.getSharedPreferences(PrefsHelper.discountTablePrefs, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = discountPrefs.edit();
        String versionStr = jsonResp.optString("version");
        editor.putString("version", versionStr);
        editor.commit();
    }


    /**
     * Writes one int for each pair of dflag and data key, under the name dflag_key, taking the
     * value at the dflag's index in that key's array. Example: dflags A=0 and B=2 with data
     * {"x":[10,20,30]} store A_x=10 and B_x=30. An index past the array end stores 0 through
     * optInt.
     */
    private void saveDiscounts(Context context, ArrayList<Pair<String, Integer>> dFlags, JSONObject jsonData) {

        SharedPreferences discountPrefs = context.getSharedPreferences(PrefsHelper.discountTablePrefs, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = discountPrefs.edit();

        Iterator<String> keys = jsonData.keys();
        while(keys.hasNext()) {

            String key = keys.next();
            JSONArray jsonArray = jsonData.optJSONArray(key);
            for (int i = 0; i < dFlags.size(); i++) {
                String prefsKey = dFlags.get(i).first + "_" + key;
                int prefsVal = jsonArray.optInt(dFlags.get(i).second);
                editor.putInt(prefsKey, prefsVal);
            }
        }

        // A single commit covers every entry written in the loops above.
        editor.commit();
    }

    private void handleDiscountResponse(Context context, Response resp) throws JSONException, java.io.IOException {

        JSONObject jsonResp = new JSONObject(resp.body().string());
        // A missing ver_status counts as valid, which leaves the stored table untouched.
        String verStatus = jsonResp.optString("ver_status", "valid");
        if (verStatus.equals("new")) {

            SharedPreferences discountPrefs = context.getSharedPreferences(PrefsHelper.discountTablePrefs, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = discountPrefs.edit();
            // Clearing comes first and also wipes the stored version. If a later step throws, the
            // prefs stay empty and the next constructor reads an empty version.
            editor.clear().commit();

            JSONObject dflagDataJson = jsonResp.getJSONObject("dflag_data_no");
            ArrayList<Pair<String, Integer>> dflags = parseDflags(dflagDataJson);

            // data maps each table key to an array that the dflag indexes point into.
            JSONObject jsonData = jsonResp.getJSONObject("data");

            // save discounts prices
            saveDiscounts(context, dflags, jsonData);

            //save prefs version
            saveVersion(context, jsonResp);
        }
    }

    @Override
    protected String doInBackground(String... strings) {
        Logger2.log(TAG + " LoadService API Started");
        
        OkHttpClient client = HttpUtils.createDefaultClient();
        try {
            RequestBody body = RequestBody.create(MediaType.parse("application/json"), buildRequestJson().toString());
            Request discountRequest = HttpUtils.buildJsonPutRequest(discountUrl, body);
            Response resp = client.newCall(discountRequest).execute();
            handleDiscountResponse(context, resp);
            debugInfo = discountUrl + "\n" + "body:" + body.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Always returns an empty string; the results live in the prefs, not in the task's result.
        return "";
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // A null callback is allowed here and just skips the end log.
        if (callback != null) {
            Logger2.log(TAG + " LoadService API end");
            callback.onTaskDone();
        }
    }
}
