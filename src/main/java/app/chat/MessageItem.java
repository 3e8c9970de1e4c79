/*
 * Holds one chat message for display and exposes it through the MessageData and NamedItem
 * interfaces. toggleContent flips the content between its original value and the extra text.
 * getSenderName reads from an optional SenderName wrapper rather than from the sender object.
 */
package app.chat;

import java.util.Date;

import app.chat.model.MessageData;
import app.chat.model.NamedItem;

public class MessageItem implements MessageData, NamedItem.SenderAware, NamedItem {

    private String content;
    private String originalContent;
    private String extra;
    private String text;
    private Date date;
    private int type;
    private int status;
    private boolean flag;
    private String name;
    private SenderName listener;
    private ChatUser sender;
    private String senderName;
    private final String tag = "[MSG]";

    public MessageItem(String text, int type, ChatUser sender,
                       String content, Date date, boolean flag, String extra, int status) {
        this.text = text;
        this.content = content;
        // originalContent is fixed at construction so toggleContent can return to it; setContent
        // changes only the current content.
        this.originalContent = content;
        this.sender = sender;
        this.type = type;
        this.date = date;

        // With a null sender, both name and the senderName field stay null.
        if(sender != null) {
            this.name = sender.getName();
            this.senderName = sender.getSenderName();
        }

        this.flag = flag;
        this.extra = extra;
        this.status = status;
    }

    public static class SenderName {
        private String value;

        public SenderName(String value) {
            this.value = value;
        }

        static String getValue(SenderName nameProvider) {
            return nameProvider.value;
        }
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public String getContent() {
        return content;
    }

    @Override
    public Date getDate() {
        return date;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public boolean isFlag() {
        return flag;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getSenderName() {

        // Returns the wrapped value when one is set; the senderName field copied from the sender
        // is not read here.
        if(listener == null)
            return null;

        return SenderName.getValue(this.listener);
    }

    @Override
    public ChatUser getSender() {
        return sender;
    }

    public boolean hasExtra() {
        // Returns true when the flag is set or extra is non-empty; for example, flag false with
        // extra "" gives false.
        if (!this.flag && (this.extra == null || this.extra.isEmpty()))
            return false;
        return true;
    }

    public void setListener(SenderName listener) {
        this.listener = listener;
    }

    public void toggleContent() {
        // Content equal to the original switches to extra, and anything else switches back. If
        // extra equals the original, toggling changes nothing, and null current content throws.
        if(content.equals(originalContent)) {
            this.content = extra;
        }
        else {
            this.content = originalContent;
        }
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
