/*
 * Builds ReserveItem objects from a JSON object's "list" array, giving each entry the top-level
 * "format" and "svcId" strings, which are empty when absent.
 */
package app.log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import reserve.ReserveItem;

public abstract class ListParser {
    public static ArrayList parseList(JSONObject json){
        ArrayList list = new ArrayList();
        try {
            String format = json.optString("format", "");
            String svcId = json.optString("svcId", "");
            // A missing "list" or a non-object entry throws; the catch below returns whatever
            // items were built before that point, possibly none.
            JSONArray items = json.getJSONArray("list");
            JSONObject item;
            for(int i = 0; i < items.length(); i++) {
                item = items.getJSONObject(i);
                list.add(new ReserveItem(item, format, svcId));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }
}
