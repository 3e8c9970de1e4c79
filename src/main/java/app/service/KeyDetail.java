/*
 * Holds the fields of one key detail read from a JSON object, three of them from its nested "post"
 * object, and returns them through getters; Station builds one for each element of its
 * "stKeysDetail" array.
 */
package app.service;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class KeyDetail implements Serializable {
    private String cfmText= new String();
    private String colorId= new String();
    private JSONObject menu= null;
    private String name= new String();
    private String stGroup= new String();
    private String sktCmd= new String();
    private String update= new String();
    private String view= new String();

    /**
     * Reads keys in the order written and swallows JSONException, so a missing or mistyped key
     * stops parsing there: fields set before it keep their new values and the rest stay empty
     * strings. "menu" is read with optJSONObject, so its absence leaves menu null instead of
     * failing.
     */
    public void parseFrom(JSONObject json) {
        try {
            this.update = json.getJSONObject("post").getString("update");
            this.stGroup = json.getJSONObject("post").getString("stGroup");
            this.view = json.getJSONObject("post").getString("view");
            this.colorId = json.getString("colorId");
            this.cfmText = json.getString("cfmtext");
            this.sktCmd = json.getString("sktCmd");
            this.name = json.getString("name");
            this.menu = json.optJSONObject("menu");
        } catch (JSONException jsonException) {}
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
