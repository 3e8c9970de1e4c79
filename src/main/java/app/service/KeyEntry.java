/*
 * Holds the fields of one key list entry, read from JSON the same way as KeyDetail but only for
 * entries with a non-empty name; Station builds one for each element of its "stKeysList" array.
 */
package app.service;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class KeyEntry implements Serializable {
    private String view = new String();
    private String stGroup = new String();
    private String update = new String();
    private String colorId = new String();
    private String cfmText = new String();
    private String sktCmd = new String();
    private String name = new String();
    private JSONObject menu = null;

    public void parseFrom(JSONObject json) {
        try {
            // An entry whose "name" is the empty string is skipped and keeps every default. A
            // missing "name" throws before any field is set, and a later missing key leaves the
            // fields read before it set and the rest empty.
            if (!json.getString("name").equals("")) {
                this.view = json.getJSONObject("post").getString("view");
                this.stGroup = json.getJSONObject("post").getString("stGroup");
                this.update = json.getJSONObject("post").getString("update");
                this.colorId = json.getString("colorId");
                this.cfmText = json.getString("cfmtext");
                this.sktCmd = json.getString("sktCmd");
                this.name = json.getString("name");
                this.menu = json.optJSONObject("menu");
            }
        } catch (JSONException jsonException) {

            return;

        }
    }

    public String getCfmText() {
        return this.cfmText;
    }

    public String getColorId() {
        return this.colorId;
    }

    public JSONObject getMenu() {
        return this.menu;
    }

    public String getName() {
        return this.name;
    }

    public String getStGroup() {
        return this.stGroup;
    }

    public String getUpdate() {
        return this.update;
    }

    public String getView() {
        return this.view;
    }
}
