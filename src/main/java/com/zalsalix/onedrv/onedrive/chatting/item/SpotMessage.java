/*
 * Holds one chat message received on a spot topic and stores its content in either a text or a
 * file slot, chosen by the numeric type. Type 0 means text and type 1 means file. Any other type
 * leaves both slots empty, so getContent returns an empty string. toJson turns the message back
 * into a JSON object with a nested chat object.
 */
package com.zalsalix.onedrv.onedrive.chatting.item;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class SpotMessage implements Serializable
{
    private String topic;
    private String wid;
    private String clientId;
    private String username;
    private String msgId;
    private int type;
    private long timeStamp = 0;
    private long expireTime = 0;

    private String text = "";
    private String file = "";

    public SpotMessage(String topic, String wid, String clientId, String username, String msgId, int type, String content, long timeStamp, long expireTime)
    {
        this.topic = topic;
        this.wid = wid;
        this.clientId = clientId;
        this.username = username;
        this.msgId = msgId;
        this.type = type;
        // Content goes into text for type 0 or into file for type 1. Any other type keeps both at
        // their empty-string defaults.
        this.setContent(type, content);

        this.timeStamp = timeStamp;
        this.expireTime = expireTime;
    }

    /**
     * Math.random() is in [0,1), so the result is the decimal string of a double in [2000000,
     * 3000000). For example, a random value of 0.5 gives "2500000.0".
     */
    public static String generateRandomId() {
        return String.valueOf(Math.random() * 1000000 + 2000000);
    }

    private void setContent(int type, String content){
        if(type == 0){
            this.text = content;
        }
        else if(type == 1){
            this.file = content;
        }
    }

    public String getClientId() {
        return clientId;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public String getFile() {
        return file;
    }

    public String getContent(){
        switch (type) {
            case 0:
                return getText();
            case 1:
                return getFile();
        }
        return "";
    }

    public String getMsgId() {
        return msgId;
    }

    public int getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public String getTopic() {
        return topic;
    }

    public String getUsername() {
        return username;
    }

    public String getWid() {
        return wid;
    }

    public boolean isFile(){
        return type == 1;
    }

    public boolean isText(){
        return type == 0;
    }

    /**
     * Writes only the chat body, username, client id, message id and the time stamp, with the time
     * stamp as a string. Topic, wid, type and expire time are left out, and the chat object stays
     * empty for a type other than 0 or 1.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject msgToJson = new JSONObject();

        JSONObject chat = new JSONObject();
        if(isText()) {
            chat.put("text", text);
        }
        else if(isFile()) {
            chat.put("file", file);
        }
        msgToJson.put("chat", chat);
        msgToJson.put("username", username);
        msgToJson.put("client_id", clientId);
        msgToJson.put("msg_id", msgId);
        msgToJson.put("time_stamp", String.valueOf(timeStamp));
        return msgToJson;
    }
}
