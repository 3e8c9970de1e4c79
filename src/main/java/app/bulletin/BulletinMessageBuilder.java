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
    public BulletinMessageBuilder setDateTime(String dateTime) {
        this.dateTime = dateTime;
        return this;
    }

    public BulletinMessageBuilder setDeleteTime(String deleteTime) {
        this.deleteTime = deleteTime;
        return this;
    }

    public BulletinMessageBuilder setMsg(String msg) {
        this.msg = msg;
        return this;
    }

    public BulletinMessageBuilder setMsgType(int msgType) {
        this.msgType = msgType;
        return this;
    }

    public BulletinMessageBuilder setMsgTypeName(String msgTypeName) {
        this.msgTypeName = msgTypeName;
        return this;
    }

    public BulletinMessageBuilder setSendMsgToDrvSn(String sendMsgToDrvSn) {
        this.sendMsgToDrvSn = sendMsgToDrvSn;
        return this;
    }

    public BulletinMessageBuilder setSn(String sn) {
        this.sn = sn;
        return this;
    }

    BulletinItem build(boolean read) {
        return new BulletinItem(sn, msg, msgType, msgTypeName, dateTime, sendMsgToDrvSn, deleteTime, read);
    }
}
