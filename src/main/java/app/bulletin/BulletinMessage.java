package app.bulletin;

import org.json.JSONObject;

/**
 * A bulletin as the server sends it in "msg_list", kept as its JSON object. The short accessors are
 * the ones BulletinMessageDao.saveBulletin reads into the columns of the same names.
 */
public class BulletinMessage {
    private final JSONObject json;

    public BulletinMessage(JSONObject json) {
        this.json = json;
    }

    /** CDT */
    public String a() {
        return json.optString("cdt");
    }

    /** DeleteTime */
    public String b() {
        return json.optString("delete_time");
    }

    /** Msg */
    public String c() {
        return json.optString("msg");
    }

    /** MsgType */
    public int d() {
        return json.optInt("msg_type");
    }

    /** MsgTypeName */
    public String f() {
        return json.optString("msg_type_name");
    }

    /** SendMsgToDrvSn */
    public String g() {
        return json.optString("send_msg_to_drv_sn");
    }

    /** Sn */
    public String h() {
        return json.optString("sn");
    }

    /** ResponseData: an object, an array or text, as sent; "" when absent. */
    public Object p() {
        return json.opt("response_data") == null ? "" : json.opt("response_data");
    }

    /** ResponseType */
    public int q() {
        return json.optInt("response_type");
    }
}
