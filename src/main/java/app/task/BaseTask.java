package app.task;

import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

import org.json.JSONObject;

/**
 * Base of the handlers that DphTaskManager builds for one server command: each keeps the service
 * that runs it, the command's JSON and its "data" object (params), and does its work in run, startFetch, dispatch or onLocationUpdate (or in a method of its own).
 */
public class BaseTask {
    protected final DphTaskManager manager;
    protected final JSONObject json;
    protected final JSONObject params;

    public BaseTask(DphTaskManager manager, JSONObject json) {
        this.manager = manager;
        this.json = json;
        this.params = json == null ? null : json.optJSONObject("data");
    }

    public void run() {
    }

    public void startFetch() {
    }

    public void dispatch() {
    }

    public void onLocationUpdate() {
    }
}
