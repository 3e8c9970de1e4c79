/*
 * Builds the two-level JSON envelope for outgoing event messages: root holds the info and data
 * objects themselves, so setServiceId, setCmd and later puts into data or info show up in
 * getRoot() without rebuilding it.
 */
package app.analytics;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonMessage {
    public JSONObject root;
    public JSONObject data;
    public JSONObject info;

    public JsonMessage() {
        root = new JSONObject();
        data = new JSONObject();
        info = new JSONObject();
        try {
            root.put("info", this.info);
            root.put("data", this.data);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    public JSONObject getRoot() {
        return this.root;
    }

    // Message setter
    public void setCmd(String value) throws JSONException {
        this.data.put("cmd", value);
    }

    public void setServiceId(String value) throws JSONException {
        this.info.put("svcid", value);
    }
}
