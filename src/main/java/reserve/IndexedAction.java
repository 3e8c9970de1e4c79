/*
 * Holds a fragment, a room and a member index so that, when the option is chosen, onAction passes
 * all three to the static FriendsFragment.removeFriend.
 */
package reserve;

import app.dialog.DialogHelper;

import chat2.Room;

/**
 * Dialog action that removes the member at index through FriendsFragment.
 */
public final class IndexedAction implements DialogHelper.OnActionListener {
    public final FriendsFragment chatController;
    public final Room room;
    public final int index;

    public IndexedAction(FriendsFragment chatController, Room room, int index) {
        this.chatController = chatController;
        this.room = room;
        this.index = index;
    }

    @Override
    public final void onAction() {
        FriendsFragment.removeFriend(chatController, room, index);
    }
}
