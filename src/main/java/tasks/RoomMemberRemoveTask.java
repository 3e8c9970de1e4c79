package tasks;

import android.app.Dialog;

import app.dialog.MessageDialogs;
import app.net2.BaseListAdapter;
import app.state.GlobalState;
import chat2.Room;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;

import java.util.HashMap;
import java.util.Map;

/**
 * Takes the member at a list's position out of a friend's room (path deleteroommember) or out of its blacklist
 * (deleteblacklist), by the member's client id; the row leaves the list once the server has done it.
 */
public class RoomMemberRemoveTask extends ResultTask {
    private final Room room;
    private final String path;
    private final Room member;

    public RoomMemberRemoveTask(Room room, String path, final BaseListAdapter list, final int position, final Dialog loadingDialog) {
        super(new ResultTask.ResultListener<Boolean>() {
            @Override
            public void onSuccess(Boolean removed) {
                list.removeItem(position);
                loadingDialog.dismiss();
            }

            @Override
            public void onFail(String errorMessage) {
                MessageDialogs.showMessage(loadingDialog.getContext(), "錯誤提示", errorMessage).show();
                loadingDialog.dismiss();
            }
        });
        this.room = room;
        this.path = path;
        this.member = (Room) list.getItem(position);
    }

    @Override
    public Boolean run() {
        Map<String, String> params = new HashMap<>(3);
        params.put("apiKey", GlobalState.getMqttInfo().get_apiKey());
        params.put("topic", room.getTopic());
        params.put("other_client_id", member.getOther_client_id());
        return FetchFriendsTask.post(path, params) != null;
    }
}
