/*
 * Represents a wake-stage bid whose location, id, address and several shared fields come from
 * top-level JSON keys instead of the nested "data" object. toPayload combines the task, the
 * driver's answer, any bound route figures and current GlobalState values into the request body.
 */
package app.bid3;

import app.state.GlobalState;

import com.google.android.gms.maps.model.LatLng;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class WakeBid extends BidTask {
    private final double lat;
    private final double lng;
    private final String wid;
    private final String addr;

    /**
     * shortText, dflag2 and bar are read again here from top-level keys, replacing what BidTask
     * took from "data". A missing "y" or "x" leaves lat or lng as NaN.
     */
    public WakeBid(JSONObject data) {
        super(data);
        cmd = "lwid_wake";
        lat = data.optDouble("y");
        lng = data.optDouble("x");
        wid = data.optString("wid");
        shortText = data.optString("short");
        dflag2 = data.optString("dflag2");
        bar = data.optInt("bar", 0);
        // As the last assignment, this sets cmd to the "stage" value, or to an empty string when
        // that key is absent, replacing "lwid_wake".
        cmd = data.optString("stage");
        addr = data.optString("addr");
    }

    /**
     * getTitle, getDescription and getAddrExtra all return null for this type.
     */
    @Override
    public CharSequence getTitle(Context context) {
        return null;
    }

    @Override
    public CharSequence getDescription(Context context) {
        return null;
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public String getAddr() {
        return addr;
    }

    @Override
    public String getAddrExtra() {
        return null;
    }

    @Override
    public LatLng getLatLng() {
        return new LatLng(lat, lng);
    }

    @Override
    public String getWid() {
        return wid;
    }

    /**
     * appDistance and appDuration stay -1, and way stays empty, unless a route was bound first.
     * meter is "1" only while GlobalState reports the idle order stage. A JSONException, such as
     * one from a non-finite number, stops the filling and returns whatever was put so far.
     */
    @Override
    public JSONObject toPayload() {
        JSONObject payload = new JSONObject();

        try {
            payload.put("mid", GlobalState.driverMid);
            payload.put("meter", GlobalState.isOrderStageIdle() ? "1" : "0");
            payload.put("wid", wid);
            payload.put("key_mins", "-1");
            payload.put("bid", answer);
            payload.put("reread", reread ? "1" : "");
            payload.put("app_distance", appDistance);
            payload.put("app_duration", appDuration);
            payload.put("gpsy", GlobalState.getCurrentLatitude());
            payload.put("gpsx", GlobalState.getCurrentLongitude());

            payload.put("ext_dat", getExtData());
            payload.put("mvpn", GlobalState.driverMvpn);
            payload.put("carno", GlobalState.carNo);
            payload.put("autobid", isAutobid() ? "1" : "0");
            payload.put("reread", reread ? "1" : "");
            payload.put("single", "0");
            payload.put("way", way);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return payload;
    }
}
