package app.chat;

/** The sender of a chat message: its id ("0" for this device's own), display name and avatar. */
public class ChatUser {
    private final String id;
    private final String name;
    private final String avatar;
    private final boolean online;

    public ChatUser(String id, String name, String avatar, boolean online) {
        this.id = id;
        this.name = name;
        this.avatar = avatar;
        this.online = online;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The avatar image URL, loaded by the message list's image loader. */
    public String getSenderName() {
        return avatar;
    }
}
