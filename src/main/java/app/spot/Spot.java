/*
 * Holds one site entry read from a JSON site list. The constructor reads it once, using defaults
 * for missing keys, and read-only getters expose it for display and map position. favorite is
 * never set in this class, so isFavorite always returns false.
 */
package app.spot;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;

public class Spot
{
    private String siteName;
    private String site;
    private int colorLevel;
    private String queId;
    private int free;
    private int maxCnt;
    private int midCnt;
    private String etagFlag;
    private double latitude;
    private double longitude;
    private boolean favorite = false;

    public Spot(JSONObject json)
    {
        // Missing numbers become 0 and missing strings become "", except site_name, which falls
        // back to a fixed label.
        siteName = json.optString("site_name", "未設定");
        site = json.optString("site");
        colorLevel = json.optInt("color_level");
        queId = json.optString("que_id");
        free = json.optInt("free");
        maxCnt = json.optInt("max_cnt");
        midCnt = json.optInt("mid_cnt");
        etagFlag = json.optString("etag_flag");
        // coordinates arrive as millionths of a degree
        latitude = json.optDouble("y", 0)/1000000;
        longitude = json.optDouble("x", 0)/1000000;
    }

    public LatLng getLatLng()
    {
        return new LatLng(latitude, longitude);
    }

    public int getColorLevel()
    {
        return colorLevel;
    }

    public int getFree()
    {
        return free;
    }

    public int getMaxCnt()
    {
        return maxCnt;
    }

    public int getMidCnt()
    {
        return midCnt;
    }

    public String getName()
    {
        return siteName;
    }

    public String getSite()
    {
        return site;
    }

    public boolean isEtagChanged()
    {
        // A missing etag_flag reads as "", which gives false.
        return etagFlag.equals("1");
    }

    public boolean isFavorite()
    {
        return favorite;
    }
}
