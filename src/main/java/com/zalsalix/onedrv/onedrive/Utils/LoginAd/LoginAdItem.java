/*
 * Holds one login-ad entry built either from three strings or from a JSON object, and carries its
 * extra JSON object through Java serialization as JSON text.
 */
package com.zalsalix.onedrv.onedrive.Utils.LoginAd;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginAdItem implements Serializable {

    private String name;
    private String iconUrl;
    private String toUrl;
    private String webMode;
    private String page;
    /**
     * Transient, so default serialization skips it; writeObject and readObject carry it as a JSON
     * string instead.
     */
    private transient JSONObject para;

    public LoginAdItem(String name, String iconUrl, String toUrl) {
        this.name = name;
        this.iconUrl = iconUrl;
        this.toUrl = toUrl;
        // Entries built this way get web mode "-1" and leave page and para null, unlike the JSON
        // constructor.
        this.webMode = "-1";
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getToUrl() {
        return toUrl;
    }

    public String getPage() {
        return page;
    }

    public JSONObject getPara() {
        return para;
    }

    public String getWebMode() {
        return webMode;
    }

    /**
     * name and iconUrl are required, since getString throws JSONException if either is absent. A
     * missing toUrl or page becomes "", webMode defaults to "2", and para is never null
     * afterwards.
     */
    public LoginAdItem(JSONObject obj) throws JSONException {
        name    = obj.getString("name");
        iconUrl = obj.getString("iconUrl");
        toUrl   = obj.optString("toUrl", "");
        webMode = obj.optString("webMode", "2");
        page    = obj.optString("page", "");
        para    = obj.optJSONObject("para");
        if (para == null) {
            para = new JSONObject();
        }
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(para == null ? null : para.toString());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Reads in the same order writeObject wrote: default fields first, then the para string.
        // Text that is not valid JSON fails as InvalidObjectException.
        String paraJson = (String) in.readObject();
        try {
            para = paraJson == null ? null : new JSONObject(paraJson);
        } catch (JSONException e) {
            throw new InvalidObjectException(e.getMessage());
        }
    }

}
