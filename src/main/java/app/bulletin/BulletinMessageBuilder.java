package app.bulletin;

/**
 * Collects the stored columns of one bulletin, one setter each, for BulletinMessageFactory.
 */
public class BulletinMessageBuilder {
    String sn;
    String msg;
    int msgType;
    String msgTypeName;
    String dateTime;
    String sendMsgToDrvSn;
    String deleteTime;

    /** CDT */
    public BulletinMessageBuilder i(String dateTime) {
        this.dateTime = dateTime;
        return this;
    }

    /** DeleteTime */
    public BulletinMessageBuilder j(String deleteTime) {
        this.deleteTime = deleteTime;
        return this;
    }

    /** Msg */
    public BulletinMessageBuilder k(String msg) {
        this.msg = msg;
        return this;
    }

    /** MsgType */
    public BulletinMessageBuilder l(int msgType) {
        this.msgType = msgType;
        return this;
    }

    /** MsgTypeName */
    public BulletinMessageBuilder m(String msgTypeName) {
        this.msgTypeName = msgTypeName;
        return this;
    }

    /** SendMsgToDrvSn */
    public BulletinMessageBuilder n(String sendMsgToDrvSn) {
        this.sendMsgToDrvSn = sendMsgToDrvSn;
        return this;
    }

    /** Sn */
    public BulletinMessageBuilder o(String sn) {
        this.sn = sn;
        return this;
    }

    BulletinItem build(boolean read) {
        return new BulletinItem(sn, msg, msgType, msgTypeName, dateTime, sendMsgToDrvSn, deleteTime, read);
    }
}
