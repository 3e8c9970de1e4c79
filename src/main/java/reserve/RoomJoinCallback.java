package reserve;

import app.state.GlobalState;

import chat.MqttManager;
import chat2.Room;

import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;

import app.dialog.MessageDialogs;

/**
 * Handles the result of the join request started by FriendsFragment.startJoin. On failure it shows
 * an error and dismisses the fragment's loading dialog.
 */
class RoomJoinCallback implements ResultTask.ResultListener<Boolean> {
    final FriendsFragment outer;

    RoomJoinCallback(FriendsFragment outer, Room room) {
        this.outer = outer;
    }

    @Override
    public void onSuccess(Boolean isMember) {
        GlobalState.pendingMessages.add(null);
        FriendsFragment.getAdapter(outer).applyFilter(null);
        MqttManager.getInstance();
        throw null;
    }

    @Override
    public void onFail(String errorMessage) {
        MessageDialogs.showMessage(outer.requireContext(), "錯誤提示", "後台無法取得資料").show();
        FriendsFragment.getLoadingDialog(outer).dismiss();
    }
}
