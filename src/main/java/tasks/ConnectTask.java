package tasks;

import app.state.GlobalState;
import chat2.Category;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;

import java.util.HashMap;
import java.util.Map;

public class ConnectTask extends ResultTask {

    private final Category message;

    /**
     * Takes a Category rather than a Room: the room's message to delete.
     */
    public ConnectTask(Category activity, ResultTask.ResultListener listener) {
        super(listener);
        this.message = activity;
    }

    @Override
    public Boolean run() {
        Map<String, String> params = new HashMap<>(2);
        params.put("apiKey", GlobalState.getMqttInfo().get_apiKey());
        params.put("title", message.getAddressLocal());
        return FetchFriendsTask.post("deleteroommsg", params) != null;
    }
}
