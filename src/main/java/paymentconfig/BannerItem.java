package paymentconfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One banner entry. Its toString is the stored form that ConfigLoadTask writes to preferences.
 */
public class BannerItem {
    public String action;
    public String content;
    public String enableMode;
    public int position;
    public String type;

    BannerItem(String content2, String type2, String action2, int position2, String enableMode2) {
        this.content = content2;
        this.type = type2;
        this.action = action2;
        this.position = position2;
        this.enableMode = enableMode2;
    }

    @Override
    public String toString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("content", this.content);
            jsonObject.put("type", this.type);
            jsonObject.put("action", this.action);
            // Stored as given. ConfigLoadTask passes it already converted to zero-based.
            jsonObject.put("position", this.position);
            jsonObject.put("enable_mode", this.enableMode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
}
