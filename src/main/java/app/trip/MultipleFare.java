/*
 * Holds the fare multiple and driver message for one service type; a missing fare_multiple reads
 * as 1.0.
 */
package app.trip;

import app.state.GlobalState;

import org.json.JSONObject;

public class MultipleFare {
    private String serviceType;
    private double fareMultiple;
    private String drvShowMsg;

    public MultipleFare(final String serviceType, final JSONObject jObj) {
        super();
        this.serviceType = serviceType;
        this.drvShowMsg = jObj.optString("drv_show_msg");
        this.fareMultiple = jObj.optDouble("fare_multiple", 1.0);
    }

    /**
     * Example: when serviceType equals GlobalState.activeWorkId, a multiple of 1.5 returns the
     * message, while 1.0 or a missing key returns "".
     */
    public final String getMultipleMsg() {
        if (!this.serviceType.equals(GlobalState.activeWorkId)) {
            return "";
        }
        if (this.fareMultiple > 1.0) {
            return this.drvShowMsg;
        }
        return "";
    }
}
