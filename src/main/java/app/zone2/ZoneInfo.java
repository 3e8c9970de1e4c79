/*
 * Parses one zone entry and derives its display color from the predicted call-car minutes and the
 * heat thresholds.
 */
package app.zone2;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import app.net2.RouteStop;

public class ZoneInfo {
    public String debugMsg;
    public String zoneId;
    public int predictMinutes;
    public String color;
    public RouteStop station;

    public ZoneInfo(JSONObject json, ArrayList heats) throws JSONException {
        zoneId = json.getString("zoneid");
        debugMsg = json.getString("debug_msg");
        predictMinutes = json.getInt("predict_callcar_min");
        color = colorFor(predictMinutes, heats);
    }

    /**
     * Returns the color of the first heat level whose level is at least the given minutes,
     * scanning in list order. For example, with levels 5 and 10, 7 minutes picks the second color.
     * Past every level, or with no levels, it returns a fully transparent color.
     */
    private String colorFor(int minutes, ArrayList heats) {
        for (int i = 0; i < heats.size(); i++) {
            if (minutes <= ((HeatLevel) heats.get(i)).level) {
                return ((HeatLevel) heats.get(i)).color;
            }
        }
        return "#00FFFFFF";
    }
}
