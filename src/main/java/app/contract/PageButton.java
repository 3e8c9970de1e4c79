/*
 * Holds one page button's value and label from JSON; the package-private constructor lets only
 * app.contract code build it, and it throws if either key is missing.
 */
package app.contract;

import org.json.JSONException;
import org.json.JSONObject;

public class PageButton {
    private String val;
    private String itemDesc;

    PageButton(JSONObject json) throws JSONException {
        this.val = json.getString("val");
        this.itemDesc = json.getString("itemdesc");
    }

    public String getItemDesc() {
        return itemDesc;
    }

    public String getVal() {
        return val;
    }
}
