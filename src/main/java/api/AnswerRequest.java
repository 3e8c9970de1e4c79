package api;

import app.net2.HttpUtils;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;
import logging.Logger2;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tells the server that this driver (mid) takes the chat of work wid that the client
 * fromClientId opened (ChatManager.sendAnswerAPI, on the chat "answer" command). The callback, when
 * given, hears the server's "status".
 */
public class AnswerRequest {
    // Sent as a JSON PUT beside widMqttChatTopicGet (ChatTopicTask).
    private static final String URL = "https://topics.dispatch-app.example/ccapp/cgi/get.do/widMqttChatAnswer";
    private final JSONObject body = new JSONObject();
    private final AsyncTaskCallback callback;

    public AnswerRequest(String wid, String fromClientId, String mid, AsyncTaskCallback callback) throws JSONException {
        body.put("work_id", wid);
        body.put("from_client_id", fromClientId);
        body.put("mid", mid);
        this.callback = callback;
    }

    public static void handleError(Exception e) {
        Logger2.log("AnswerRequest: build Json Error");
        Logger2.recordException(e);
    }

    public void execute() {
        send(URL, body, callback);
    }

    static void send(String url, JSONObject body, AsyncTaskCallback callback) {
        HttpUtils.getClient().newCall(HttpUtils.buildJsonPutRequest(url, HttpUtils.toJsonBody(body)))
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Logger2.recordException(e);
                        if (callback != null) callback.onFail(e.getMessage());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String status = "";
                        try {
                            status = new JSONObject(response.body().string()).optString("status");
                        } catch (JSONException e) {
                            Logger2.recordException(e);
                        }
                        if (callback == null) return;
                        if (status.equals("OK")) callback.onSuccess(status);
                        else callback.onFail(status);
                    }
                });
    }
}
