/*
 * Wraps one option from the contract list, its item, val and their descriptions, each defaulting
 * to an empty string.
 */
package app.contract;

import org.json.JSONException;
import org.json.JSONObject;

public class OptionEntry {
    private String item = "";
    private String val = "";
    private String itemDesc = "";
    private String valDesc = "";

    public OptionEntry(JSONObject json) {
        // Fields are read in order and the first missing key stops the rest: if val is absent,
        // val, itemDesc and valDesc all stay empty even though item was set.
        try {
            item = json.getString("item");
            val = json.getString("val");
            itemDesc = json.getString("itemdesc");
            valDesc = json.getString("valdesc");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getItem() {
        return item;
    }

    public String getItemDesc() {
        return itemDesc;
    }

    public String getVal() {
        return val;
    }

    public String getValDesc() {
        return valDesc;
    }
}
