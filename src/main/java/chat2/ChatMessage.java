/*
 * Models one chat message and converts it to and from JSON. Sender fields sit at the top level,
 * and the body sits in a "chat" object keyed by kind: text (type 0), file (1), encodeB64 (2) or
 * scrolling (3). The factories stamp new messages with the current account, MQTT client id and
 * time. The package-level static accessors let ChatMessageAdapter read and set fields that have no
 * public setters. Incoming JSON with a top-level "type" is read as a system message rather than a
 * chat body.
 */
package chat2;

import app.state.GlobalState;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.SerializedName;

public class ChatMessage implements Serializable {
    /**
     * Kind of body: 0 text, 1 file, 2 encodeB64, 3 scrolling; -1 marks a chat object holding none
     * of these.
     */
    private int type;
    @SerializedName("clientId")
    private String clientId;
    @SerializedName("timestamp")
    private long timestamp;
    @SerializedName("remark")
    private String remark;
    private String content;
    private String messageId;
    @SerializedName("appName")
    private String appName;

    /**
     * Runs for the factories and also when Gson builds a message, so fields absent from incoming
     * JSON keep these local values.
     */
    private ChatMessage() {
        appName = GlobalState.accountName;
        clientId = GlobalState.getMqttInfo().get_client_id();
        // Epoch seconds; the chat list multiplies by 1000 before formatting.
        timestamp = System.currentTimeMillis() / 1000;
    }

    static String getContent(ChatMessage message) {
        return message.content;
    }

    static String getMessageId(ChatMessage message) {
        return message.messageId;
    }

    static int getType(ChatMessage message) {
        return message.type;
    }

    static void setClientId(ChatMessage message, String value) {
        message.clientId = value;
    }

    static void setContent(ChatMessage message, String value) {
        message.content = value;
    }

    static void setMessageId(ChatMessage message, String value) {
        message.messageId = value;
    }

    static void setType(ChatMessage message, int value) {
        message.type = value;
    }

    static void setTimestamp(ChatMessage message, long value) {
        message.timestamp = value;
    }

    static void setAppName(ChatMessage message, String value) {
        message.appName = value;
    }

    public static ChatMessage createFileMessage(String encodeFile) {
        ChatMessage message = new ChatMessage();
        // The id is the creation time in milliseconds as text, so two messages made in the same
        // millisecond share it.
        message.messageId = String.valueOf(System.currentTimeMillis());
        message.remark = "";
        message.type = 1; // 檔案
        message.content = encodeFile;
        return message;
    }

    public static ChatMessage createTextMessage(String text) {
        ChatMessage message = new ChatMessage();
        message.messageId = String.valueOf(System.currentTimeMillis());
        message.remark = "";
        message.type = 0; // 一般訊息
        message.content = text;
        return message;
    }

    public String getClientId() {
        return clientId;
    }

    public String getContent() {
        return content;
    }

    public String getRemark() {
        return remark;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getType() {
        return type;
    }

    public String getAppName() {
        return appName;
    }

    public static class ChatMessageAdapter implements JsonSerializer, JsonDeserializer {

        @Override
        public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
            return buildJson((ChatMessage) src, typeOfSrc, context);
        }

        @Override
        public ChatMessage deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            // Plain Gson mapping fills the fields first, without the top-level "type", which may be
            // a non-numeric string. The raw object below then sets type and content.
            JsonObject jo = json.getAsJsonObject();
            JsonObject plain = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : jo.entrySet()) {
                if (!"type".equals(entry.getKey()))
                    plain.add(entry.getKey(), entry.getValue());
            }
            ChatMessage message = new Gson().fromJson(plain, ChatMessage.class);
            // A top-level type marks a system message: sender and time are replaced by a fixed
            // system name, "system" and now, and content comes from body. For example
            // {"type":"1","body":"X"} gives a scrolling message (type 3) with content X and no
            // message id; any other type value gives plain text.
            if (jo.has("type")) {
                setAppName(message, "系統員");
                setClientId(message, "system");
                setTimestamp(message, System.currentTimeMillis() / 1000);
                setContent(message, jo.get("body").getAsString());
                if ("1".equals(jo.get("type").getAsString()))
                    setType(message, 3);
                else
                    setType(message, 0 /*text*/);
            } else {
                // Without type, the kind comes from the first of text, encodeB64, file and
                // scrolling found in chat, in that order. {"chat":{"file":"F"}} gives type 1 with
                // content F, and only scrolling also restores the message id.
                JsonObject chat = jo.getAsJsonObject("chat");
                if (chat.has("text")) {
                    setType(message, 0 /*text*/);
                    setContent(message, chat.get("text").getAsString());
                } else if (chat.has("encodeB64")) {
                    setType(message, 2);
                    setContent(message, chat.get("encodeB64").getAsString());
                } else if (chat.has("file")) {
                    setType(message, 1 /*檔案訊息*/);
                    setContent(message, chat.get("file").getAsString());
                } else if (chat.has("scrolling")) {
                    setType(message, 3);
                    JsonObject scrolling = chat.getAsJsonObject("scrolling");
                    setMessageId(message, scrolling.get("id").getAsString());
                    setContent(message, scrolling.get("text").getAsString());
                } else {
                    setType(message, -1);
                }
            }
            return message;
        }

        public JsonElement buildJson(ChatMessage message, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject root = new JsonObject();
            for (Field field : ChatMessage.class.getDeclaredFields()) {
                SerializedName annotation = field.getAnnotation(SerializedName.class);
                if (annotation != null) {
                    // Needed because the fields are private.
                    field.setAccessible(true);
                    try {
                        root.add(annotation.value(), context.serialize(field.get(message)));
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }

            JsonObject chat = new JsonObject();
            switch (getType(message)) {
                case 1:
                    chat.addProperty("file", getContent(message));
                    break;
                case 2:
                    chat.addProperty("encodeB64", getContent(message));
                    break;
                case 3:
                    JsonObject scrolling = new JsonObject();
                    scrolling.addProperty("text", getContent(message));
                    scrolling.addProperty("id", getMessageId(message));
                    chat.add("scrolling", scrolling);
                    break;
                case 0:
                    chat.addProperty("text", getContent(message));
                    break;
            }
            root.add("chat", chat);
            return root;
        }
    }
}
