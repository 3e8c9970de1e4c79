/*
 * Holds one geocoded address built from a JSON object, tagged with the id and name of the source
 * it came from. Every text field starts as an empty string, except naviType, which starts as
 * "address". The constructor keeps a field's default when its key is absent, because optString
 * falls back to the current value. The coordinates are kept in a transient LatLng, so Java
 * serialization does not write them. Both getDisplayName and toString fall back to joining the
 * address parts, but they try the full and short forms in opposite orders.
 */
package address;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Address implements Serializable {
    private String postalCode    = "";
    private String city          = "";
    private String cityArea      = "";
    private String street        = "";
    private String streetNumber  = "";

    private transient LatLng location = null;

    private String address       = "";
    private String extra         = "";
    private String fullAddress   = "";
    private boolean valid        = true;
    private String name          = "";
    private String naviType      = "address";

    /** 來源 sourceId 與 sourceName */
    private String sourceId = "";
    private String sourceName = "";

    /**
     * Throws JSONException if the "AddressComponent" or "Location" object is missing, or if Lat or
     * Lng is missing or not a number. Any other missing key leaves that field's default in place.
     */
    public Address(JSONObject json, String sourceId, String sourceName) throws JSONException {
        JSONObject jAddressComponent = json.getJSONObject("AddressComponent");
        JSONObject jLocation = json.getJSONObject("Location");

        postalCode   = jAddressComponent.optString("PostalCode", postalCode);
        city         = jAddressComponent.optString("City", city);
        cityArea     = jAddressComponent.optString("CityArea", cityArea);
        street       = jAddressComponent.optString("Street", street);
        streetNumber = jAddressComponent.optString("StreetNumber", streetNumber);

        location = new LatLng(
                jLocation.getDouble("Lat"),
                jLocation.getDouble("Lng")
        );

        address = json.optString("Address", address);
        fullAddress = json.optString("Full", fullAddress);
        name = json.optString("Name", name);
        naviType = json.optString("Navi", naviType);

        this.sourceId = sourceId;
        this.sourceName = sourceName;
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    /**
     * Tries the full address, then the short address, then joins city, area, street and number
     * with no separators. For example, with empty Full and Address, city "A", area "B", street "C"
     * and number "1", the result is "ABC1".
     */
    public String getDisplayName() {
        if (fullAddress.length() !=0)
            return fullAddress;
        if(address.length() !=0)
            return address;
        else
            return String.format("%s%s%s%s", city, cityArea, street, streetNumber);
    }


    public double getLatitude() {
        return location.latitude;
    }

    public double getLongitude() {
        return location.longitude;
    }

    public String getNaviType() {
        return naviType;
    }

    public String getSourceId() {
        // The constructor stores its arguments as given, so a null source id is turned into an
        // empty string here.
        return sourceId == null ? "" : sourceId;
    }

    public String getSourceName() {
        return sourceName == null ? "" : sourceName;
    }

    @Override
    public String toString() {
        // Prefers the short address over the full one, which is the reverse of getDisplayName's
        // order.
        if(address.length()!=0)
            return address;
        if(fullAddress.length()!=0)
            return fullAddress;
        return String.format("%s%s%s%s", city, cityArea, street, streetNumber);
    }
}
