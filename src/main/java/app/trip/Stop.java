/*
 * Models one point of a trip route: its coordinates, address parts, visibility, and the times it
 * was started and locked. The JSON constructor and toJson use the same keys, so a stop can be read
 * from and written back to the server format, with toJson writing "" for null text fields.
 * StopList builds stops with the JSON constructor, passing each list position and the number of
 * the last visible stop. toLatLng turns the coordinate strings into a map point.
 */
package app.trip;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

public class Stop {
    /**
     * Position in the source array, set by the JSON constructor.
     */
    public int index;
    public String gpsX;
    public String gpsY;
    public String city;
    public String address;
    public String display;
    private String placeId = "";
    private String property = "";
    public boolean visible;
    /**
     * Number among visible stops only, counted from 0; it is -1 for a hidden stop.
     */
    public int visibleIndex;
    public String startGpsX;
    public String startGpsY;
    public String startDt;
    public String cityArea;
    public String street;
    public String number;
    public String addrMark;
    public String fullAddress;
    public String postalCode;
    public String lockGpsX;
    public String lockGpsY;
    public String lockDt;
    private String precise = "";
    /**
     * Any value other than "address" makes isAddressNavi false.
     */
    public String navi = "address";

    public Stop() {
        super();
    }

    public String getAddress() {
        return this.address;
    }

    /**
     * gpsY is latitude and gpsX is longitude. An empty string gives 0.0, a non-numeric one throws
     * NumberFormatException, and a null one, as left by the no-arg constructor, throws
     * NullPointerException.
     */
    public LatLng toLatLng() {
        double latitude = 0.0;
        double longitude = 0.0;
        if (!this.gpsY.isEmpty()) {
            latitude = Double.parseDouble(this.gpsY);
        }
        if (!this.gpsX.isEmpty()) {
            longitude = Double.parseDouble(this.gpsX);
        }
        return new LatLng(latitude, longitude);
    }

    public String getPlaceId() {
        return this.placeId;
    }

    public String getProperty() {
        return this.property;
    }

    public void setPlaceId(final String placeId) {
        this.placeId = placeId;
    }

    public void setPrecise(final String precise) {
        this.precise = precise;
    }

    public void setProperty(final String property) {
        this.property = property;
    }

    /**
     * Text fields that may be null are written as "", so their keys are always present. gpsx,
     * gpsy, addr and Precise are put as they are, and org.json drops a key whose value is null.
     */
    public final JSONObject toJson() throws JSONException {
        final JSONObject jPoint = new JSONObject();
        jPoint.put("gpsx", this.gpsX);
        jPoint.put("gpsy", this.gpsY);
        jPoint.put("addr", this.address);
        final String display = this.display;
        String adsTitle = "";
        if (display == null) {
            adsTitle = "";
        } else {
            adsTitle = display;
        }
        jPoint.put("display", (Object) adsTitle);
        final String city = this.city;
        String cty;
        if (city == null) cty = "";
        else cty = city;
        jPoint.put("City", cty);

        final String cityArea = this.cityArea;
        String cArea;
        if (cityArea == null) cArea = "";
        else cArea = cityArea;
        jPoint.put("CityArea", cArea);

        final String street = this.street;
        String odStr = "";
        if (street == null) odStr = "";
        else odStr = street;
        jPoint.put("Street", odStr);

        final String cartNo = this.number;
        String oStrNum;
        if (cartNo == null) oStrNum = "";
        else oStrNum = cartNo;
        jPoint.put("number", oStrNum);

        final String postNo = this.postalCode;
        String poStr;
        if (postNo == null) poStr = "";
        else poStr = postNo;
        jPoint.put("postalCode", poStr);

        final String addr_mark = this.addrMark;
        String addrMarkVal;
        if (addr_mark == null) addrMarkVal = "";
        else addrMarkVal = addr_mark;
        jPoint.put("addr_mark", addrMarkVal);

        final String fullAddr = this.fullAddress;
        String addrV;
        if (fullAddr == null) addrV = "";
        else addrV = fullAddr;
        jPoint.put("Full", addrV);

        jPoint.put("Precise", this.precise);
        // Written as "1" when visible and "0" when hidden, matching the parsing below.
        jPoint.put("visible", this.visible ? "1" : "0");
        final String placeId = this.placeId;
        String plId;
        if (placeId == null)  plId = "";
        else plId = placeId;
        jPoint.put("PlaceId", plId);
        final String property = this.property;
        String propVal;
        if (property == null) propVal = "";
        else propVal = property;
        jPoint.put("Property", propVal);
        // The lock and start triples are written only when their time is set, mirroring the has
        // checks in the JSON constructor so they survive a round trip.
        if (this.lockDt != null) {
            jPoint.put("lock_dt", this.lockDt);
            jPoint.put("lock_gpsX", this.lockGpsX);
            jPoint.put("lock_gpsY", this.lockGpsY);
        }
        if (this.startDt != null) {
            jPoint.put("start_dt", this.startDt);
            jPoint.put("start_gpsX", this.startGpsX);
            jPoint.put("start_gpsY", this.startGpsY);
        }
        return jPoint;
    }

    public final boolean isAddressNavi() {
        return this.navi.equals("address");
    }

    /**
     * Uses addr as both display and address; the other address parts stay null, and toJson writes
     * them as "".
     */
    public Stop(final String addr, final String gpsX, final String gpsY, final boolean visible) {
        super();
        this.city = "";
        this.display = addr;
        this.address = addr;
        this.gpsX = gpsX;
        this.gpsY = gpsY;
        this.visible = visible;
    }

    /**
     * addr, gpsx and gpsy are required and throw JSONException when missing; every other key is
     * optional.
     */
    public Stop(final JSONObject jPoint, final int index, final int lastVisibleIndex) throws JSONException {
        super();
        this.address = jPoint.getString("addr");
        this.gpsX = jPoint.getString("gpsx");
        this.gpsY = jPoint.getString("gpsy");
        this.placeId = jPoint.optString("PlaceId");
        this.property = jPoint.optString("Property");
        this.precise = jPoint.optString("Precise", "");
        this.display = jPoint.optString("display");
        this.city = jPoint.optString("City");
        this.cityArea = jPoint.optString("CityArea");
        this.street = jPoint.optString("Street");
        this.number = jPoint.optString("number");
        this.addrMark = jPoint.optString("addr_mark");
        this.postalCode = jPoint.optString("postalCode");
        // A missing key defaults to "0", so a stop is hidden unless the value is "1".
        this.visible = "1".equals(jPoint.optString("visible", "0"));
        this.index = index;
        String display = this.display;
        // An empty or missing display falls back to the address.
        if (display.length() == 0) {
            display = this.address;
        }
        this.display = display;
        final String navi = jPoint.optString("navi", "address");
        // The optString default only covers a missing key; an explicit "" is also turned into
        // "address".
        if (navi.equals("")) {
            this.navi = "address";
        } else {
            this.navi = navi;
        }
        // Once lock_dt is present, lock_gpsX and lock_gpsY become required and throw when missing;
        // the same holds for the start keys.
        if (jPoint.has("lock_dt")) {
            this.lockDt = jPoint.getString("lock_dt");
            this.lockGpsX = jPoint.getString("lock_gpsX");
            this.lockGpsY = jPoint.getString("lock_gpsY");
        }
        if (jPoint.has("start_dt")) {
            this.startDt = jPoint.getString("start_dt");
            this.startGpsX = jPoint.getString("start_gpsX");
            this.startGpsY = jPoint.getString("start_gpsY");
        }
        if (this.visible) {
            // Example: StopList passes -1 before any visible stop, so the first visible stop gets
            // 0 and the next visible one gets 1.
            this.visibleIndex = lastVisibleIndex + 1;
        } else {
            this.visibleIndex = -1;
        }
    }
}
