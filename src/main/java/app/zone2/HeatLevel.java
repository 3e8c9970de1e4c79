/*
 * Holds one heat threshold read from JSON: an integer level that ZoneInfo compares predicted
 * minutes against, and the color to use.
 */
package app.zone2;

import org.json.JSONException;
import org.json.JSONObject;

public class HeatLevel {
    int level;
    String color;

    public HeatLevel(JSONObject json) throws JSONException {
        this.color = json.getString("color");
        this.level = json.getInt("level");
    }
}
