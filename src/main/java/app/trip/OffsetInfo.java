/*
 * Holds a trip's offset settings parsed from JSON.
 */
package app.trip;

import org.json.JSONObject;

public class OffsetInfo {
    private boolean offsetEnabled;
    private String offsetName;
    private String offset;
    /** Opens the pay help instead of the cancel-discount dialog (DphPaymentMeterInputFragment). */
    public boolean showHelp;

    public OffsetInfo(final JSONObject jInfo) {
        super();
        this.offsetEnabled = false;
        this.offsetName = "";
        this.offset = "";
        // Both flags are read before the abort check, so they keep their values even when
        // abort_flag is "1".
        this.offsetEnabled = jInfo.optString("offsetEnable", "").equals("1");
        // "showHelp" 1: the offset's help shows.
        this.showHelp = jInfo.optString("showHelp", "").equals("1");
        // With abort_flag "1", offsetName and offset stay "", so getOffset returns "".
        if (jInfo.optString("abort_flag", "").equals("1")) {
            return;
        }
        this.offsetName = jInfo.optString("offsetName");
        this.offset = jInfo.optString("offset");
    }

    public boolean isOffsetEnabled() {
        return this.offsetEnabled;
    }

    public String getOffset() {
        return this.offset;
    }
}
