/*
 * Parses one prediction response into map points for a given day and hour. The constructor reads
 * the grid deltas and version_dt, then builds the heat_level table. Each busy_data entry becomes a
 * BusyPoint whose color and ratio are looked up in that table by heat. getTimeString rebuilds the
 * requested hour as text, and PredictPanel uses that text as its cache key.
 */
package app.galneno;

import com.google.android.gms.maps.model.LatLng;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PredictData {
    /**
     * Grid spacing read from deltax and deltay, falling back to 3000 when the response omits them.
     */
    private int deltaX;
    private int deltaY;
    private ArrayList<HeatLevel> heatLevels;
    /**
     * Wall-clock time when the object was built.
     */
    private long loadedAt;
    private ArrayList<BusyPoint> points = new ArrayList<>();
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:00");
    private long timeMillis;
    private String versionDt;
    private String date;
    private String hour;

    public PredictData(JSONObject json, String day, String hourText) throws ParseException, JSONException {
        // hourText arrives as "HH:00", so "14:00" becomes "14:00:00" and fits the minute-zero
        // pattern; an unparseable value throws ParseException out of the constructor.
        Date parsed = dateFormat.parse(day + " " + hourText + ":00");
        date = day;
        hour = hourText;
        deltaX = json.optInt("deltax", 3000);
        deltaY = json.optInt("deltay", 3000);
        versionDt = json.optString("version_dt", "");
        loadedAt = System.currentTimeMillis();
        // getJSONArray throws JSONException when heat_level is absent, which aborts construction;
        // a malformed entry inside it only ends parseHeatLevels early.
        heatLevels = parseHeatLevels(json.getJSONArray("heat_level"));
        timeMillis = parsed.getTime();
        JSONArray busyData = json.optJSONArray("busy_data");
        // Each entry needs gpsy as latitude, gpsx as longitude and an int heat, or
        // getDouble/getInt throw and the whole object fails to build.
        for (int i = 0; i < busyData.length(); i++) {
            JSONObject item = busyData.getJSONObject(i);
            double lat = item.getDouble("gpsy");
            double lng = item.getDouble("gpsx");
            int heat = item.getInt("heat");
            String color = findColor(heatLevels, heat);
            LatLng latLng = new LatLng(lat, lng);
            double ratio = findRatio(heatLevels, heat);
            points.add(new BusyPoint(latLng, color, ratio));
        }
    }

    private ArrayList<HeatLevel> parseHeatLevels(JSONArray levels) {
        ArrayList<HeatLevel> arrayList = new ArrayList<>();
        try {
            for (int i = 0; i < levels.length(); i++) {
                JSONObject level = levels.getJSONObject(i);
                arrayList.add(new HeatLevel(level.getString("color"), level.getInt("heat")));
            }
        } catch (JSONException e) {
            // The first bad entry is logged and stops the loop, so the levels before it are kept
            // and the rest are dropped.
            e.printStackTrace();
        }
        return arrayList;
    }

    /**
     * The first level with an equal heat supplies the color; a heat with no matching level gets
     * the fixed fallback string.
     */
    private String findColor(ArrayList<HeatLevel> levels, int heat) {
        for (int i = 0; i < levels.size(); i++) {
            if (levels.get(i).heat == heat) {
                return levels.get(i).color;
            }
        }
        return "#00000000";
    }

    // Position of the matching level scaled into (0, 1); last match wins
    private double findRatio(ArrayList<HeatLevel> levels, int heat) {
        double ratio = 0.0d;
        for (int i = 0; i < levels.size(); i++) {
            if (levels.get(i).heat == heat) {
                // With three levels and a match at index 1, the ratio is 2 / 4 = 0.5; with no
                // match it stays 0.0.
                ratio = (i + 1) / (levels.size() + 1.0d);
            }
        }
        return ratio;
    }

    /**
     * The parsed time has minute zero, so this yields "yyyy-MM-dd HH:00:00", the same text
     * PredictPanel's hourFormat produces for its cache lookup.
     */
    public String getTimeString() {
        return dateFormat.format(new Date(timeMillis));
    }

    public int getDeltaX() {
        return deltaX;
    }

    public int getDeltaY() {
        return deltaY;
    }

    /**
     * Returns the internal list itself, so changes made by a caller show up in this object.
     */
    public ArrayList<BusyPoint> getPoints() {
        return points;
    }
}
