/*
 * Holds one add-on service's settings, parsed from a JSON object and tagged with the id it was
 * stored under. Every field starts empty, zero or false, so the no-arg constructor yields an
 * object whose isFor matches only "".
 */
package app.trip;

import org.json.JSONObject;

public class AdditionService {
    private String id = "";
    private String title = "";
    private String callFlag = "";
    private int svcFee = 0;
    private int svcFeeFail = 0;
    private int drvFee = 0;
    private String svcMsg = "";
    private String drvMsg = "";
    private boolean meterAdd = false;

    public AdditionService() {
    }

    public boolean isFor(final String id) {
        return this.id.equals(id);
    }

    public final String getDrvMsg() {
        return this.drvMsg;
    }

    public final int getSvcFeeFail() {
        return this.svcFeeFail;
    }

    public final String getName() {
        return this.title;
    }

    public final int getSvcFee() {
        return this.svcFee;
    }

    /**
     * Any non-empty callflag counts as enabled; a missing key reads as "" and so as false.
     */
    public final boolean hasCallFlag() {
        return this.callFlag.length() != 0;
    }

    public final boolean needsMeter() {
        return this.meterAdd;
    }

    public AdditionService(final String id, final JSONObject jObj) {
        super();
        this.id = id;
        this.title = jObj.optString("title");
        this.callFlag = jObj.optString("callflag");
        this.svcFee = jObj.optInt("svc_fee");
        this.svcFeeFail = jObj.optInt("svc_fee_fail");
        this.drvFee = jObj.optInt("drv_fee");
        this.svcMsg = jObj.optString("svc_msg");
        this.drvMsg = jObj.optString("drv_msg");
        // True only for the exact string "1"; for missing keys, optString gives "" and optInt
        // gives 0.
        this.meterAdd = jObj.optString("meter_add").equals("1");
    }
}
