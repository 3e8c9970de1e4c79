package reserve;

import org.json.JSONObject;

/**
 * One row of a reservation list reply (ListParser): the order's work id and station, read as the
 * detail reply carries them (for "taxiCourier" inside "order"), and the texts the list shows.
 */
public class ReserveItem {
    private final String svcId;
    private final String wid;
    private final String stId;
    private final String status;
    private final String statusCode;
    private final String headline;
    private final String description;
    private final String remark;
    private final String address;
    private final String pickupTime;
    private final String note;

    public ReserveItem(JSONObject item, String format, String svcId) {
        JSONObject order = "taxiCourier".equals(format) && item.has("order") ? item.optJSONObject("order") : item;
        this.svcId = svcId;
        wid = order.optString("wid");
        stId = order.optString("stId");
        // The row's own fields: status, its code, title, description, remark, address, pick-up time, note.
        status = item.optString("status");
        statusCode = item.optString("st_code");
        headline = item.optString("title");
        description = item.optString("desc");
        remark = item.optString("remark");
        address = item.optString("addr");
        pickupTime = item.optString("pick_time");
        note = item.optString("note");
    }

    public String getSvcId() {
        return svcId;
    }

    public String getWid() {
        return wid;
    }

    /** The key of the row's Station in its Service2's stations. */
    public String getStationIndex() {
        return stId;
    }

    /** "accepted" once the driver has taken the order. */
    public String getStatus() {
        return status;
    }

    /** 1 to 5 pick the row colour. */
    public String getStatusCode() {
        return statusCode;
    }

    public String getHeadline() {
        return headline;
    }

    public String getDescription() {
        return description;
    }

    public String getRemark() {
        return remark;
    }

    public String getAddress() {
        return address;
    }

    /** "yyyy-MM-dd HH:mm:ss", or "" for none. */
    public String getPickupTime() {
        return pickupTime;
    }

    public String getNote() {
        return note;
    }
}
