package reserve;

import app.state.GlobalState;

import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;

import app.dialog.MessageDialogs;

import chat2.Room;

/**
 * Handles the result of the remove-friend check. On success it drops the captured room
 * from GlobalState.pendingMessages. Both paths dismiss the loading dialog.
 */
class FriendRemoveCallback implements ResultTask.ResultListener<Boolean> {
    private final int position;
    private final Room room;
    final FriendsFragment outer;

    FriendRemoveCallback(FriendsFragment outer, int position, Room room) {
        this.outer = outer;
        this.position = position;
        this.room = room;
    }

    @Override
    public void onSuccess(Boolean isMember) {
        GlobalState.pendingMessages.remove(room);
        FriendsFragment.getAdapter(outer).applyFilter(null);
        FriendsFragment.getLoadingDialog(outer).dismiss();
    }

    @Override
    public void onFail(String errorMessage) {
        MessageDialogs.showMessage(outer.requireContext(), "錯誤提示", "後台無法取得資料").show();
        FriendsFragment.getLoadingDialog(outer).dismiss();
    }
}
