package paymentconfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One diversified pay entry. Its toString is the stored form: ConfigLoadTask saves it as text in
 * preferences.
 */
public class DiversifiedPayItem {
    public String action;
    public String buttonBgColor;
    public String buttonText;
    public String buttonTextColor;
    public String content;
    public String type;

    DiversifiedPayItem(String content2, String buttonTextColor2, String buttonBgColor2, String buttonText2, String action2, String type2) {
        this.content = content2;
        this.buttonTextColor = buttonTextColor2;
        this.buttonBgColor = buttonBgColor2;
        this.buttonText = buttonText2;
        this.action = action2;
        this.type = type2;
    }

    @Override
    public String toString() {
        // Keys are short names such as btTextColor rather than the server's button_text_color, so
        // readers of the stored list must use these. A null field is left out, because
        // JSONObject.put drops null values.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("content", this.content);
            jsonObject.put("btTextColor", this.buttonTextColor);
            jsonObject.put("btBgColor", this.buttonBgColor);
            jsonObject.put("btText", this.buttonText);
            jsonObject.put("action", this.action);
            jsonObject.put("type", this.type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
}
