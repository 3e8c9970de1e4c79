/*
 * Holds one license line parsed from JSON; the constructor requires item, itemdesc and valdesc and
 * throws JSONException if any is missing.
 */
package app.contract;

import org.json.JSONException;
import org.json.JSONObject;

public class LicenseDetail {
    private String item;
    private String itemDesc;
    private String valDesc;

    public LicenseDetail(JSONObject json) throws JSONException {
        this.item = json.getString("item");
        this.itemDesc = json.getString("itemdesc");
        this.valDesc = json.getString("valdesc");
    }

    public String getItemDesc() {
        return itemDesc;
    }

    public String getValDesc() {
        return valDesc;
    }
}
