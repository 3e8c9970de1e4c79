package model;

/**
 * One post-chat message as stored per channel (Gson) and published: its text or file path, time in
 * seconds as text, id, sender name, and whether it is this device's own and shown.
 */
public class ChatMessageData {
    private String text;
    private String filePath;
    private String time;
    private String msgId;
    private String username;
    private boolean mine;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setMine(boolean mine) {
        this.mine = mine;
    }

    public boolean isMine() {
        return mine;
    }
}
