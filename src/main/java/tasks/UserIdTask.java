package tasks;

import app.state.GlobalState;
import chat2.Room;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;

import java.util.HashMap;
import java.util.Map;

public class UserIdTask extends ResultTask {
    private final Room room;

    public UserIdTask(Room activity, ResultTask.ResultListener listener) {
        super(listener);
        this.room = activity;
    }

    @Override
    public Boolean run() {
        Map<String, String> params = new HashMap<>(2);
        // Example: a driverMid of "AB12" gives the userId "uab12".
        params.put("userId", "u" + GlobalState.driverMid.toLowerCase());
        params.put("topic", room.getTopic());
        return FetchFriendsTask.post("queryroomadmin", params).get("isAdmin").getAsBoolean();
    }
}
