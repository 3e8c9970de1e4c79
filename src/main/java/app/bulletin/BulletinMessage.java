package app.bulletin;

import org.json.JSONObject;

/**
 * A bulletin as the server sends it in "msg_list", kept as its JSON object. BulletinMessageDao.saveBulletin
 * reads each getter into the column of the same name.
 */
public class BulletinMessage {
    private final JSONObject json;

    public BulletinMessage(JSONObject json) {
        this.json = json;
    }

    public String getCdt() {
        return json.optString("cdt");
    }

    public String getDeleteTime() {
        return json.optString("delete_time");
    }

    public String getMsg() {
        return json.optString("msg");
    }

    public int getMsgType() {
        return json.optInt("msg_type");
    }

    public String getMsgTypeName() {
        return json.optString("msg_type_name");
    }

    public String getSendMsgToDrvSn() {
        return json.optString("send_msg_to_drv_sn");
    }

    public String getSn() {
        return json.optString("sn");
    }

    /** An object, an array or text, as sent; "" when absent. */
    public Object getResponseData() {
        return json.opt("response_data") == null ? "" : json.opt("response_data");
    }

    public int getResponseType() {
        return json.optInt("response_type");
    }
}
