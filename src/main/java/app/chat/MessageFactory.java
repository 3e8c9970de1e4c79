/*
 * Converts ChatMessage records into MessageItem objects, choosing the argument layout by message
 * kind.
 */
package app.chat;

import java.util.Date;

import com.zalsalix.onedrv.onedrive.chatting.item.ChatMessage;

// 根據 ChatMessage 建立對應的 MessageItem
public abstract class MessageFactory {

    private static ChatUser createSender(boolean isMine, String userName, String sessionId) {
        // The sender id is "0" for the local user and "1" for anyone else; both callers here pass
        // an empty session id.
        return new ChatUser(isMine ? "0" : "1", userName, sessionId, true);
    }

    public static MessageItem createPlain(ChatMessage msg) {

        Date date = new Date(msg.getTime());

        // Maps msgId to text, readCount to type and reactionCount to status, with empty content
        // and extra and the flag set to true; the message body goes into the SenderName wrapper
        // instead.
        MessageItem message = new MessageItem(msg.getMsgId(), msg.getReadCount(),
                createSender(msg.isMine(), msg.getUsername(), ""), "", date, true, "",
                msg.getReactionCount());

        message.setListener(new MessageItem.SenderName(msg.getContent()));

        return message;
    }

    public static MessageItem create(ChatMessage msg) {

        // Text messages take the path that keeps content, visibility and note, and all others go
        // through createPlain.
        if(msg.isText())
            return createReply(msg);

        return createPlain(msg);
    }

    public static MessageItem createReply(ChatMessage msg) {

        Date date = new Date(msg.getTime());
        return new MessageItem(msg.getMsgId(), msg.getReadCount(),
                createSender(msg.isMine(), msg.getUsername(), ""),
                msg.getContent(), date, msg.isVisible(), msg.getNote(), msg.getReactionCount());
    }
}
