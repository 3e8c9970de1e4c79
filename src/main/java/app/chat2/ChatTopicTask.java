/*
 * Asks the server for the MQTT chat topics of one work id. The JSON body is built once in the
 * constructor from GlobalState and sent as a PUT in doInBackground. A reply whose status is "OK"
 * becomes a TopicInfo. onPostExecute then calls either onSuccess with that TopicInfo or onFail
 * with the error text.
 */
package app.chat2;

import okhttp3.Response;

import app.state.GlobalState;

import android.content.Context;

import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.BaseApiTask;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;

import org.json.JSONException;
import org.json.JSONObject;

import app.net2.HttpUtils;
import app.net2.ResourceUtils;

public class ChatTopicTask extends BaseApiTask {
    private final String workId;
    private final JSONObject requestBody;
    private final AsyncTaskCallback listener;
    /**
     * Starts as "", so onFail receives "" when the reply lacks status "OK" but no exception was
     * thrown.
     */
    private String errorMessage = "";
    private TopicInfo topic;
    private boolean success = false;

    public ChatTopicTask(Context context,
                         String workId,
                         AsyncTaskCallback listener) {
        super(context);
        this.workId = workId;
        // Called after super(context) because buildRequestBody reads the inherited context for the
        // os_type string.
        this.requestBody = buildRequestBody(workId);
        this.listener = listener;
    }
    private JSONObject buildRequestBody(String workId) {
        JSONObject requestBody = new JSONObject();
        try {
            // Prefers the MQTT client id and falls back to "mid." + driverMid, the same form
            // ChatHistoryTask uses.
            String clientId = GlobalState.getMqttInfo().get_client_id() == null ? "mid." + GlobalState.driverMid : GlobalState.getMqttInfo().get_client_id();
            requestBody.put("mid", GlobalState.driverMid);
            requestBody.put("work_id", workId);
            requestBody.put("client_id", clientId);;
            requestBody.put("username", GlobalState.accountName);
            requestBody.put("os_type", ResourceUtils.getString(context, R.string.os_id));
            requestBody.put("appId", "YOUR_APP_ID");
        } catch (JSONException e) {
            //do nothing
        }

        return requestBody;
    }
    @Override
    protected void doInBackground() {
        try {
            Response getTopicResponse = HttpUtils.getClient()
                    .newCall(HttpUtils.buildJsonPutRequest("https://topics.dispatch-app.example/ccapp/cgi/get.do/widMqttChatTopicGet", HttpUtils.toJsonBody(this.requestBody)))
                    .execute();
            JSONObject jsResult = new JSONObject(getTopicResponse.body().string());
            // optString gives "" for a missing status, so a reply without one counts as failure
            // even though no exception occurs.
            if (jsResult.optString("status").equals("OK")) {
                topic = new TopicInfo(this.workId, jsResult);
                success = true;
            }
        } catch (Exception e) {
            errorMessage = parserException(e);
        }
    }

    @Override
    protected void onPostExecute() {
        super.onPostExecute();
        // success is set only after the TopicInfo is built. With a null listener, neither callback
        // runs.
        if (listener != null && success) {
            listener.onSuccess(topic);
        } else if (listener != null){
            listener.onFail(this.errorMessage);
        }
    }
}
