package reserve;

import app.dialog.DialogHelper;

import chat2.Room;

/**
 * Dialog action that removes the member at index through FriendsFragment. The room argument is not
 * kept.
 */
public final class IndexedAction implements DialogHelper.OnActionListener {
    public final FriendsFragment chatController;
    public final int index;

    public IndexedAction(FriendsFragment chatController, Room room, int index) {
        this.chatController = chatController;
        this.index = index;
    }

    @Override
    public final void onAction() {
        FriendsFragment.removeFriend(chatController, null, index);
    }
}
