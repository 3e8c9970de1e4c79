package tasks;

import app.state.GlobalState;
import chat2.Category;
import chat2.Room;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LoadNearbyTask extends ResultTask {
    private final Room room;

    public LoadNearbyTask(Room activity, ResultTask.ResultListener listener) {
        super(listener);
        this.room = activity;
    }

    @Override
    public ArrayList run() {
        Map<String, String> params = new HashMap<>(2);
        params.put("apiKey", GlobalState.getMqttInfo().get_apiKey());
        params.put("topic", room.getTopic());
        return new Gson().fromJson(FetchFriendsTask.post("queryroommsg", params).getAsJsonArray("msgList"),
                new TypeToken<ArrayList<Category>>() {}.getType());
    }
}
