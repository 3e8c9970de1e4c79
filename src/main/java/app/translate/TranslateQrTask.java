/*
 * Fetches a QR reply from the server and reports it through an AsyncTaskCallback. doInBackground
 * sends the prebuilt JSON body and parses the reply into a QrResponse, or records an error
 * message. onPostExecute then calls onSuccess with the QrResponse, or onFail with that message.
 */
package app.translate;

import logging.Logger2;
import app.net2.HttpUtils;
import app.state.GlobalState;

import android.content.Context;

import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.BaseApiTask;

import org.json.JSONException;
import org.json.JSONObject;

public class TranslateQrTask extends BaseApiTask {
    private final AsyncTaskCallback callback;
    private QrResponse result = null;
    private String errorMessage = "";
    private final JSONObject requestBody;

    public TranslateQrTask(Context context, AsyncTaskCallback callback) {
        super(context);
        this.callback = callback;
        // The body is built once, here, so GlobalState.driverMid is read when the task is
        // constructed, not when it runs.
        this.requestBody = buildRequestBody();
    }

    @Override
    protected void doInBackground() {
        try {
            // Any exception from the call, the body read or the parsing is caught below, and
            // result stays null.
            final String respConent = HttpUtils.getClient()
                .newCall(HttpUtils.buildJsonPutRequest("https://chat.api.example/api/v1/chat/translateQR", HttpUtils.toJsonBody(requestBody)))
                .execute()
                .body()
                .string();
            JSONObject respContentJo = new JSONObject(respConent);
            result = new QrResponse(respContentJo);
        } catch (Exception e) {
            // The text from parserException is logged and also kept for onFail.
            errorMessage = parserException(e);
            Logger2.log(errorMessage);
            Logger2.logException(e);
        }
    }

    @Override
    protected void onPostExecute() {
        // A null callback skips reporting; otherwise exactly one of onSuccess or onFail runs.
        if (callback != null && result != null) {
            callback.onSuccess(result);
        } else if (callback != null) {
            callback.onFail(errorMessage);
        }
    }

    private JSONObject buildRequestBody() {
        JSONObject body = new JSONObject();
        try {
            body.put("mid", GlobalState.driverMid);
            body.put("appCode", 1115213);
            body.put("appVer", "1.11.52");
        } catch (JSONException e) {
            Logger2.log("GetTranslateChatroomApi build request json failed.");
        }
        return body;
    }
}
