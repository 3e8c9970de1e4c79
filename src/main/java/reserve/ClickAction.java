package reserve;

import app.dialog.DialogHelper;

import chat2.Room;

/**
 * Dialog action that calls FriendsFragment.joinRoom with the room it was built with.
 */
public final class ClickAction implements DialogHelper.OnActionListener {
    public final FriendsFragment chatController;
    public final Room room;

    public ClickAction(FriendsFragment chatController, Room room) {
        this.chatController = chatController;
        this.room = room;
    }

    @Override
    public final void onAction() {
        FriendsFragment.joinRoom(chatController, room);
    }
}
