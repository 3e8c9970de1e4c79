package reserve;

import app.dialog.DialogHelper;

import chat2.Room;

/**
 * Dialog action that calls FriendsFragment.joinRoom. The room argument is not kept, so null is
 * passed.
 */
public final class ClickAction implements DialogHelper.OnActionListener {
    public final FriendsFragment chatController;

    public ClickAction(FriendsFragment chatController, Room room) {
        this.chatController = chatController;
    }

    @Override
    public final void onAction() {
        FriendsFragment.joinRoom(chatController, null);
    }
}
