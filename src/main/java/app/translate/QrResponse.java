/*
 * Parses a JSON reply into fields that are only read afterwards. The constructor reads the "data"
 * object and its nested "chat" and "toClient" objects. A missing required key throws
 * JSONException, so no partly filled object is ever returned.
 */
package app.translate;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QrResponse {
    private final String qrCode;
    private final String msg;
    private final String username;
    private final int expireSec;
    private final String wid;
    private final ArrayList pubList;
    private final ArrayList subList;

    public QrResponse(JSONObject data) throws JSONException {
        JSONObject responseJo = data.getJSONObject("data");
        this.qrCode = responseJo.getString("qrCode");
        this.msg = responseJo.getString("msg");
        final JSONObject chat = responseJo.getJSONObject("chat");
        final JSONObject toClient = chat.getJSONObject("toClient");
        // optString leaves username empty when toClient has no username key, rather than throwing.
        this.username = toClient.optString("username");
        this.wid = chat.getString("wid");
        // Falls back to 86400 seconds (24 × 60 × 60, one day) when expireSec is absent or not a
        // number.
        this.expireSec = chat.optInt("expireSec", 24 * 60 * 60);

        final JSONArray pubListJa = chat.getJSONArray("pubList");
        this.pubList = parseStringArray(pubListJa);
        final JSONArray subListJa = chat.getJSONArray("subList");
        this.subList = parseStringArray(subListJa);
    }

    /**
     * Copies each element with getString, keeping the array order; an empty array gives an empty
     * list.
     */
    private ArrayList parseStringArray(JSONArray raw) throws JSONException {
        final ArrayList array = new ArrayList();
        for (int i = 0; i < raw.length(); i++) {
            array.add(raw.getString(i));
        }
        return array;
    }

    public String getUsername() {
        return username;
    }

    public int getExpireSeconds() {
        return expireSec;
    }

    public String getMessage() {
        return msg;
    }

    /**
     * Returns the list held by this object, not a copy; getSubList does the same.
     */
    public ArrayList getPubList() {
        return pubList;
    }

    public String getQrCode() {
        return qrCode;
    }

    public ArrayList getSubList() {
        return subList;
    }

    public String getWid() {
        return wid;
    }
}
