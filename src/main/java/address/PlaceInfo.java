/*
 * Represents one place entry, built either from a JSON object with "Display" and "PlaceInfo"
 * sub-objects or locally from a display name and a detailNext value. parseList converts a
 * JSONArray into a raw ArrayList of these entries and silently drops any entry that fails to
 * parse. toString returns the minor text.
 */
package address;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaceInfo {
    private String minor, desc, major, placeId, property, detailNext;
    private boolean complete;

    /**
     * The local form is marked complete and keeps only the display name, as minor, and detailNext.
     * Every other field is empty.
     */
    public PlaceInfo(String displayName, String detailNext) {
        this.major = "";
        this.desc = "";
        this.minor = displayName;
        this.placeId = "";
        this.property = "";
        this.detailNext = detailNext;
        this.complete = true;
    }

    /**
     * Major, Minor, PlaceId, Property and DetailNext are required, and getString throws if any is
     * missing. Desc defaults to empty and IsComplete defaults to false.
     */
    public PlaceInfo(JSONObject json) throws JSONException {
        JSONObject jsonDisplay = json.getJSONObject("Display");
        JSONObject jsonPlaceInfo = json.getJSONObject("PlaceInfo");
        this.major = jsonDisplay.getString("Major");
        this.desc = jsonDisplay.optString("Desc", "");
        this.minor = jsonDisplay.getString("Minor");
        this.placeId = jsonPlaceInfo.getString("PlaceId");
        this.property = jsonPlaceInfo.getString("Property");
        this.detailNext = jsonPlaceInfo.getString("DetailNext");
        this.complete = json.optBoolean("IsComplete", false);
    }

    /**
     * Any exception while building an element is ignored, so the list can be shorter than the
     * array, or empty.
     */
    public static ArrayList parseList(JSONArray array) {
        int count = array.length();
        ArrayList list  = new ArrayList(count + 1);
        PlaceInfo info;
        for (int i = 0; i < count; i++) {
            try {
                info = new PlaceInfo(array.getJSONObject(i));
                list.add(info);
            } catch (Exception ignore) {}
        }
        return list;
    }

    public String getMinor() {
        return minor;
    }

    public String getDesc() {
        return desc;
    }

    public String getMajor () {
        return major;
    }

    public String getDetailNext() {
        return detailNext;
    }

    public String getPlaceId() {
        return placeId;
    }

    public String getProperty() {
        return property;
    }

    @Override
    public String toString() {
        return minor;
    }
}
