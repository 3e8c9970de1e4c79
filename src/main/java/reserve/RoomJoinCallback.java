package reserve;

import app.state.GlobalState;

import chat.MqttManager;
import chat2.Room;

import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;

import app.dialog.MessageDialogs;

/**
 * Handles the result of the join request started by FriendsFragment.startJoin. On success the room
 * is kept and its topic subscribed; on failure it shows an error. Both dismiss the fragment's
 * loading dialog.
 */
class RoomJoinCallback implements ResultTask.ResultListener<Boolean> {
    final FriendsFragment outer;
    private final Room room;

    RoomJoinCallback(FriendsFragment outer, Room room) {
        this.outer = outer;
        this.room = room;
    }

    @Override
    public void onSuccess(Boolean isMember) {
        GlobalState.pendingMessages.add(room);
        FriendsFragment.getAdapter(outer).applyFilter(null);
        MqttManager.getInstance().subscribeTopic("chat/" + room.getTopic() + "/" + room.getOther_client_id());
        FriendsFragment.getLoadingDialog(outer).dismiss();
    }

    @Override
    public void onFail(String errorMessage) {
        MessageDialogs.showMessage(outer.requireContext(), "錯誤提示", "後台無法取得資料").show();
        FriendsFragment.getLoadingDialog(outer).dismiss();
    }
}
