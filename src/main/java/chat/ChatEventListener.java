package chat;

import com.zalsalix.onedrv.onedrive.chatting.item.ChatMessage;

/**
 * Each change kind of a chat item gets the same three arguments.
 */
public interface ChatEventListener {
    void onItemAdded(String fromUserId, boolean isSelf, ChatMessage item);
    void onItemChanged(String fromUserId, boolean isSelf, ChatMessage item);
    void onItemRemoved(String fromUserId, boolean isSelf, ChatMessage item);
}
