package api;

import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;
import logging.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server to ring the other side of the chat of work wid (shared or own room) for this
 * driver (mid), when ChatManager opens the room. Sent like AnswerRequest.
 */
public class RingRequest {
    // Sent as a JSON PUT beside widMqttChatTopicGet (ChatTopicTask).
    private static final String URL = "https://topics.dispatch-app.example/ccapp/cgi/get.do/widMqttChatRing";
    private final JSONObject body = new JSONObject();
    private final AsyncTaskCallback callback;

    public RingRequest(String wid, boolean isShare, String mid, AsyncTaskCallback callback) throws JSONException {
        body.put("work_id", wid);
        body.put("is_share", isShare);
        body.put("mid", mid);
        this.callback = callback;
    }

    public static void handleError(Exception e) {
        Logger2.log("RingRequest: build Json Error");
        Logger2.recordException(e);
    }

    public void execute() {
        AnswerRequest.send(URL, body, callback);
    }
}
