package app.store;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * The service lists last loaded from the server, kept across starts: the master list, the post
 * list (its "listSvcId" entries) and the server's update stamp that the next request sends.
 */
public class SvcJsonStore {
    private static SvcJsonStore instance;
    private final SharedPreferences prefs;

    private SvcJsonStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("svc_json", Context.MODE_PRIVATE);
    }

    public static synchronized SvcJsonStore getInstance(Context context) {
        if (instance == null)
            instance = new SvcJsonStore(context);
        return instance;
    }

    public String getMasterJson() {
        return prefs.getString("master", "{}");
    }

    public String getPostJson() {
        return prefs.getString("post", "{}");
    }

    public String getLastUpdate() {
        return prefs.getString("lastUpdate", "");
    }

    /** Stores one record of the form {"type": "master"|"post", "msg": json, "lastUpdate": stamp}. */
    public void saveRecord(JSONObject record) {
        prefs.edit()
                .putString(record.optString("type"), record.optString("msg", "{}"))
                .putString("lastUpdate", record.optString("lastUpdate"))
                .apply();
    }
}
