package tasks;

import app.state.GlobalState;
import chat2.Room;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;

import java.util.HashMap;
import java.util.Map;

public class ReportTask extends ResultTask {
    private final Room room;
    private final String name;

    /**
     * The type argument is stored as name.
     */
    public ReportTask(Room activity, String type, ResultTask.ResultListener listener) {
        super(listener);
        this.room = activity;
        this.name = type;
    }

    @Override
    public Boolean run() {
        Map<String, String> params = new HashMap<>(4);
        params.put("apiKey", GlobalState.getMqttInfo().get_apiKey());
        params.put("topic", room.getTopic());
        params.put("name", name);
        return FetchFriendsTask.post("addblacklist", params) != null;
    }
}
