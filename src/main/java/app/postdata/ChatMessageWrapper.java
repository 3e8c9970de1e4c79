package app.postdata;

import java.util.LinkedHashMap;
import java.util.Map;

import model.ChatMessageData;

/**
 * The payload a post-chat message is published as, in the form chat2.ChatMessage reads back:
 * sender, time in seconds, sender name, id, and a "chat" object holding "text" or "file".
 */
public class ChatMessageWrapper {
    private String clientId;
    private final long timestamp;
    private final String appName;
    private final String messageId;
    private final Map<String, String> chat = new LinkedHashMap<>();

    public ChatMessageWrapper(ChatMessageData data) {
        long seconds;
        try {
            seconds = Long.parseLong(data.getTime());
        } catch (NumberFormatException e) {
            seconds = System.currentTimeMillis() / 1000;
        }
        this.timestamp = seconds;
        this.appName = data.getUsername();
        this.messageId = data.getMsgId();
        if (data.getFilePath() != null)
            chat.put("file", data.getFilePath());
        else if (data.getText() != null)
            chat.put("text", data.getText());
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }
}
