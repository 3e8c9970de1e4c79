/*
 * Holds one navigation target read from a JSON object and starts navigation to it. A raw copy of
 * that JSON can be kept in private SharedPreferences across restarts. Callers store the string
 * with saveOriginalData, rebuild the object with restore, which parses the string and hands it to
 * load, and clear both with reset. Only load sets loaded, and navigate and hasPid act only after
 * it has run.
 */
package app.net2;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 導航資訊
 */
public class NavigationData {
    private boolean loaded = false;
    private String navType;
    private double gpsX;
    private double gpsY;
    private String address;
    private boolean navigable = false;
    private String pin;
    private String pid;
    private String extData;
    private String postWid = "";
    /**
     * Name of the preferences file shared by the three static helpers.
     */
    private static String prefsName = "TIA";

    private boolean isGpsOrAddress() {
        return "gps".equals(navType) || "addr".equals(navType);
    }

    public static void clearSaved(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.remove("originalData");
        prefsEditor.apply();
    }

    public static String loadOriginalData(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // With nothing saved the result is "{}", so restore then loads an empty object.
        return prefs.getString("originalData", "{}");
    }

    public static void saveOriginalData(Context context, String data) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString("originalData", data);
        // apply writes to disk in the background, so the value may not be on disk yet when this
        // returns.
        prefsEditor.apply();
    }

    public void reset(Context context) {
        originalData = new JSONObject();
        navType = "";
        gpsX = 0;
        gpsY = 0;
        address = "";
        navigable = false;
        pin = "";
        pid = "";
        extData = "";
        loaded = false;
        clearSaved(context);
    }

    public String getExtData() { return extData; }
    public String getPid() { return pid; }
    public String getPin() { return pin; }
    public String getPostWid() { return postWid; }

    private JSONObject originalData;

    public void restore(Context context) {
        try {
            String jsonContent = loadOriginalData(context);
            // Malformed saved text throws JSONException here and leaves every field as it was.
            JSONObject jsonObj = new JSONObject(jsonContent);
            load(jsonObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void load(JSONObject jsonObj) {
        originalData = jsonObj;
        navType = jsonObj.optString("nav");
        // Missing keys give "" from optString and NaN from optDouble, so loading "{}" sets loaded
        // true, navType "", navigable false and both coordinates NaN.
        gpsX = jsonObj.optDouble("gpsx");;
        gpsY = jsonObj.optDouble("gpsy");;
        address = jsonObj.optString("addr");
        postWid = jsonObj.optString("postwid");
        // Must come after navType is assigned, since it reads that field.
        navigable = isGpsOrAddress();
        pin = jsonObj.optString("pin");
        pid = jsonObj.optString("pid");
        extData = jsonObj.optString("extData");
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isNavigable() {
        return navigable;
    }

    public void navigate(Context context) {
        if (!loaded) {
            return;
        }

        // Any navType other than addr or gps does nothing.
        if (navType.equals("addr")) {
            NavigationHelper.navigateToAddress(context, address);
        } else if (navType.equals("gps")) {
            // LatLng takes latitude first, so gpsy is used as latitude and gpsx as longitude.
            NavigationHelper.navigateToLatLng(context, new LatLng(gpsY, gpsX));
        }
    }


    public boolean hasPid() {
        return loaded && pid.length() != 0;
    }
}
