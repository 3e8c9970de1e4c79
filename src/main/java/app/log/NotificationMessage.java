/*
 * Holds one notification's message, type, status, title, link, JSON extras and button label, as a
 * plain mutable object. Fields start as empty strings, 0 or an empty JSONObject, which the
 * no-argument constructor leaves in place.
 */
package app.log;

import org.json.JSONObject;

public class NotificationMessage {
    private String message = "";
    private int msgType = 0;
    private int status = 0;
    private String title = "";
    private String url = "";
    private JSONObject extras = new JSONObject();
    private String buttonText = "";

    public NotificationMessage(String message, int msgType) {
        this.message = message;
        this.msgType = msgType;
    }

    public NotificationMessage() {

    }

    /**
     * Any argument may be null and is stored as given; only getButtonText replaces a null or empty
     * value.
     */
    public NotificationMessage(String message, int msgType, int status, String title, String url, JSONObject extras, String buttonText) {
        this.message = message;
        this.msgType = msgType;
        this.status = status;
        this.title = title;
        this.url = url;
        this.extras = extras;
        this.buttonText = buttonText;
    }

    public String getButtonText() {
        if (buttonText == null || buttonText.isEmpty()) {
            // A fixed default label stands in for a missing or empty button text, so callers
            // always get a non-empty string.
            return "點擊前往";
        }
        return buttonText;
    }

    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;
    }

    public String getMessage() {
        return message;
    }

    public int getMsgType() {
        return msgType;
    }

    public int getStatus() {
        return status;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public JSONObject getExtras() {
        return extras;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setExtras(JSONObject extras) {
        this.extras = extras;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
