package tasks;

import app.state.GlobalState;
import chat2.Room;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;

import java.util.HashMap;
import java.util.Map;

public class CheckKeyTask extends ResultTask {
    private final Room room;

    public CheckKeyTask(Room activity, ResultTask.ResultListener listener) {
        super(listener);
        this.room = activity;
    }

    @Override
    public Boolean run() {
        Map<String, String> params = new HashMap<>(2);
        // The API key is read from the current MQTT info each time run is called.
        params.put("apiKey", GlobalState.getMqttInfo().get_apiKey());
        params.put("topic", room.getTopic());
        return FetchFriendsTask.post("deletefriend", params) != null;
    }
}
