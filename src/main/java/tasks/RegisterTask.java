package tasks;

import app.state.GlobalState;
import chat2.Room;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;

import java.util.HashMap;
import java.util.Map;

public class RegisterTask extends ResultTask {
    private final Room room;
    private final String account;
    private final String deviceId;
    private final String password;
    private final String token;

    /**
     * deviceName is stored as deviceId and deviceToken as token.
     */
    public RegisterTask(Room activity, String account, String password, String deviceName, String deviceToken, ResultTask.ResultListener listener) {
        super(listener);
        this.room = activity;
        this.account = account;
        this.password = password;
        this.deviceId = deviceName;
        this.token = deviceToken;
    }

    @Override
    public String run() {
        Map<String, String> params = new HashMap<>(6);
        params.put("apiKey", GlobalState.getMqttInfo().get_apiKey());
        params.put("topic", room.getTopic());
        params.put("title", account);
        params.put("voiceGroup", password);
        params.put("type", deviceId);
        params.put("content", token);
        return FetchFriendsTask.post("addroommsg", params).get("msg").getAsString();
    }
}
