package reserve;

import org.json.JSONObject;

/**
 * One row of a reservation list reply ("list" of ListParser): the work, its station (stId, the key
 * of Service2.getStations()) and the texts OrderAdapter shows. svcId is the list's own.
 */
public class ReserveItem {
    private final JSONObject item;
    private final String svcId;

    // The item keys are guessed (the code names none); format names the list layout and no caller reads it.
    public ReserveItem(JSONObject item, String format, String svcId) {
        this.item = item;
        this.svcId = svcId;
    }

    public String getSvcId() {
        return svcId;
    }

    public String getStationIndex() {
        return item.optString("stId");
    }

    public String getWorkId() {
        return item.optString("wid");
    }

    public String getStatus() {
        return item.optString("status");
    }

    public String getStatusCode() {
        return item.optString("statusCode");
    }

    public String getHeadline() {
        return item.optString("headline");
    }

    public String getDescription() {
        return item.optString("description");
    }

    public String getRemark() {
        return item.optString("remark");
    }

    public String getAddress() {
        return item.optString("address");
    }

    public String getPickupTime() {
        return item.optString("pickupTime");
    }

    public String getNote() {
        return item.optString("note");
    }
}
