package tasks;

import chat2.Room;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;

import java.util.HashMap;

public class RegisterTask extends ResultTask {
    private final String account;
    private final String deviceId;
    private final String password;
    private final String token;

    /**
     * deviceName is stored as deviceId and deviceToken as token; the activity is not kept.
     */
    public RegisterTask(Room activity, String account, String password, String deviceName, String deviceToken, ResultTask.ResultListener listener) {
        super(listener);
        this.account = account;
        this.password = password;
        this.deviceId = deviceName;
        this.token = deviceToken;
    }

    @Override
    public String run() {
        new HashMap<>(6);
        throw null;
    }
}
