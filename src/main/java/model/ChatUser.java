package model;

/**
 * A post-chat member as the server's userList and the stored profiles (Gson) hold it: uid, name,
 * MQTT topic, unread count and last update time (seconds, as text).
 */
public class ChatUser {
    private String uid;
    private String name;
    private String topic;
    private int unread;
    private String updateTime;

    public String getUid() {
        return uid;
    }

    /** The chat is keyed by the member's uid. */
    public String getChatId() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public String getNickname() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTopic() {
        return topic;
    }

    public String getSubscribeTopic() {
        return topic;
    }

    public int getUnread() {
        return unread;
    }

    public int getUnreadCount() {
        return unread;
    }

    public void setUnread(int unread) {
        this.unread = unread;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }
}
