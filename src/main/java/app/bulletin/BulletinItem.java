package app.bulletin;

import android.graphics.Color;

import java.io.Serializable;

/**
 * One bulletin as a list row and as the head of its detail: the stored columns plus the row's read
 * and checkbox state. Sn is the local key; SendMsgToDrvSn (getMid) names the sending to this
 * driver on the server.
 */
public class BulletinItem implements Serializable {
    private final String sn;
    private final String msg;
    private final int msgType;
    private final String msgTypeName;
    private final String dateTime;
    private final String sendMsgToDrvSn;
    private final String deleteDateTime;
    private boolean read;
    private transient boolean selected;

    public BulletinItem(String sn, String msg, int msgType, String msgTypeName, String dateTime,
                        String sendMsgToDrvSn, String deleteDateTime, boolean read) {
        this.sn = sn;
        this.msg = msg;
        this.msgType = msgType;
        this.msgTypeName = msgTypeName;
        this.dateTime = dateTime;
        this.sendMsgToDrvSn = sendMsgToDrvSn;
        this.deleteDateTime = deleteDateTime;
        this.read = read;
    }

    public String getSn() {
        return sn;
    }

    public String getMid() {
        return sendMsgToDrvSn;
    }

    public String getTitle() {
        return dateTime;
    }

    public String getContent() {
        return msg;
    }

    public int getStatus() {
        return msgType;
    }

    public String getStatusText() {
        return msgTypeName;
    }

    /** The type label's colour: type 1 blue, any other black. */
    public int getTagColor() {
        return msgType == 1 ? Color.parseColor("#007AFF") : Color.parseColor("#000000");
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
