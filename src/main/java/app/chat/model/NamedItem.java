package app.chat.model;

/** A chat list entry's kind, state and sender name. */
public interface NamedItem {
    int getType();

    int getStatus();

    boolean isFlag();

    String getName();

    /** An entry that carries an image, whose URL getSenderName gives. */
    interface SenderAware {
        String getSenderName();
    }
}
