/*
 * Chat message model holding either a text or a file path, told apart by type (0 text, 1 file, -1
 * neither), plus sender, ids, a timestamp, a read count and a comma-joined reaction list. It is
 * built from JSON through fillFromJson, from explicit fields, or empty and filled by setters, and
 * toJson writes back the chat body, sender and ids with the time cut to whole seconds. Reactions
 * stay one string that is split and rejoined through ChatUtils on every read or change.
 */
package com.zalsalix.onedrv.onedrive.chatting.item;

import chat.ChatUtils;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessage implements Serializable
{
    private String filePath = "";
    private boolean visible = true;
    private String note = "";
    /**
     * Stays -1 until a text or file body is set; in that state getContent returns "" and toJson
     * writes an empty chat object.
     */
    private int type = -1;
    private String text = "";
    private long time = 0;
    private String msgId = "";
    private boolean mine = false;
    private String username = "";
    private String clientId = "";
    private int readCount = 0;
    private String reactions = "";

    public ChatMessage()
    {

    }

    private void fillFromJson(JSONObject jsonObject, boolean bMine)
    {
        JSONObject chatObject = jsonObject.optJSONObject("chat");
        if (chatObject != null)
        {
            // A chat object carrying both keys becomes text, since text is checked first; one with
            // neither key, or a missing chat object, leaves type unchanged.
            if (chatObject.has("text"))
            {
                type = 0;
                text = chatObject.optString("text");
            }
            else if (chatObject.has("file"))
            {
                type = 1;
                filePath = chatObject.optString("file");
            }
        }
        // An isMine value in the JSON wins; bMine is only the fallback when the key is absent.
        mine = jsonObject.optBoolean("isMine", bMine);
        username = jsonObject.optString("username");
        clientId = jsonObject.optString("client_id");
        msgId = jsonObject.optString("msg_id");
        // time_stamp is read in seconds and stored in milliseconds, e.g. 1700 becomes 1700000; a
        // missing value uses the current time in seconds before the same scaling.
        time = jsonObject.optLong("time_stamp", System.currentTimeMillis() / 1000) * 1000;
    }

    public void updateTimeNow()
    {
        // Milliseconds, matching the scaled values stored by fillFromJson.
        time = System.currentTimeMillis();
    }

    public void setNote(String note)
    {
        this.note = note;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    /**
     * A reaction already present is not added again, so repeating it leaves the count unchanged.
     */
    public void addReaction(String reaction)
    {
        ArrayList<String> reactions = ChatUtils.splitCommaList(this.reactions);
        if (!reactions.contains(reaction))
            reactions.add(reaction);
        this.reactions = ChatUtils.joinWithComma(reactions);
    }

    public String getClientId()
    {
        return clientId;
    }

    public String getFilePath()
    {
        return filePath;
    }

    public String getContent()
    {
        if (type == 0)
            return getText();
        else if (type == 1)
            return getFilePath();
        return "";
    }

    public String getMsgId()
    {
        return msgId;
    }

    public String getReactions()
    {
        return reactions;
    }

    public int getReactionCount()
    {
        ArrayList<String> reactions = ChatUtils.splitCommaList(this.reactions);
        return reactions.size();
    }

    public int getReadCount()
    {
        return readCount;
    }

    public int getType()
    {
        return type;
    }

    public String getText()
    {
        return text;
    }

    public long getTime()
    {
        return time;
    }

    public String getNote()
    {
        return note == null ? "" : note;
    }

    public String getUsername()
    {
        return username;
    }

    public boolean isVisible()
    {
        return visible;
    }

    public boolean hasReaction(String reaction)
    {
        if (reactions == null || reactions.isEmpty()) return false;
        ArrayList<String> reactions = ChatUtils.splitCommaList(this.reactions);
        return reactions.contains(reaction);
    }

    public boolean isFile()
    {
        return type == 1;
    }

    public boolean isMine()
    {
        return mine;
    }

    public boolean isText()
    {
        return type == 0;
    }

    public JSONObject toJson() throws JSONException
    {
        JSONObject msg = new JSONObject();
        JSONObject chat = new JSONObject();
        if (isText())
            chat.put("text", text);
        else if (isFile())
            chat.put("file", filePath);
        msg.put("chat", chat);
        msg.put("username", username);
        msg.put("client_id", clientId);
        msg.put("msg_id", msgId);
        // Written as a string of whole seconds, so 1700999 ms goes out as "1700" and the
        // sub-second part is lost; mine, read count, reactions, note and visibility are not
        // written.
        msg.put("time_stamp", String.valueOf(time / 1000));

        return msg;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    public void setClientId(String clientId)
    {
        this.clientId = clientId;
    }

    public void setFilePath(String filePath)
    {
        // Forces the type to file, so a message that held text becomes a file message whose old
        // text is kept but no longer returned by getContent.
        this.type = 1;
        this.filePath = filePath;
    }

    public void setMine(boolean mine)
    {
        this.mine = mine;
    }

    public void setReadCount(int readCount)
    {
        this.readCount = readCount;
    }

    public void generateMsgId()
    {
        // Math.random is in [0, 1), so the id is a seven-digit number from 1000000 to 1999999,
        // e.g. 0.25 gives 1250000.
        int randomNum = (int)(Math.random() * 1000000) + 1000000;
        msgId = String.valueOf(randomNum);
    }

    public ChatMessage(String message, boolean bMine)
    {
        // Malformed JSON is only logged, leaving every field at its default, type -1 included.
        try
        {
            JSONObject obj = new JSONObject(message);
            fillFromJson(obj, bMine);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    public ChatMessage(JSONObject jsonObject, boolean bMine)
    {
        fillFromJson(jsonObject, bMine);
    }

    public ChatMessage(
            int type,
            String content,
            String username,
            String client_id,
            String msg_id,
            long time_stamp
    )
    {
        // A type other than 0 or 1 keeps type at -1 and drops content; time_stamp is stored as
        // given, without the seconds-to-milliseconds scaling of fillFromJson.
        if (type == 0)
        {
            this.type = 0;
            this.text = content;
        }
        else if (type == 1)
        {
            this.type = 1;
            this.filePath = content;
        }

        this.username = username;
        this.clientId = client_id;
        this.msgId = msg_id;
        this.time = time_stamp;
    }

    public ChatMessage(
            int type,
            int read_count,
            String reactions,
            boolean mine,
            String content,
            String username,
            String client_id,
            String msg_id,
            long time_stamp
    )
    {
        if (type == 0)
        {
            this.type = 0;
            this.text = content;
        }
        else if (type == 1)
        {
            this.type = 1;
            this.filePath = content;
        }

        this.username = username;
        this.clientId = client_id;
        this.msgId = msg_id;
        this.time = time_stamp;
        this.readCount = read_count;
        // Null reactions become "" so the reaction helpers start from an empty string; the type
        // handling matches the shorter constructor.
        this.reactions = reactions == null ? "" : reactions;
        this.mine = mine;
    }
}
