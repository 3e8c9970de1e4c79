/*
 * Parses a license response into a memo string and a list of LicenseDetail entries, one per
 * element of the detail array, in array order. A missing key or malformed entry throws
 * JSONException out of the constructor, so no partly built object is returned.
 */
package app.contract;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LicenseInfo {
    private String memo;
    private ArrayList details = new ArrayList();

    public LicenseInfo(JSONObject json) throws JSONException {
        this.memo = json.getString("page_memo_20240829");
        JSONArray array = json.getJSONArray("detail");
        for (int i = 0; i < array.length(); i++) {
            JSONObject detailObject = array.getJSONObject(i);
            LicenseDetail detail = new LicenseDetail(detailObject);
            details.add(detail);
        }
    }

    public ArrayList getDetails() {
        return details;
    }

    public String getMemo() {
        return memo;
    }
}
