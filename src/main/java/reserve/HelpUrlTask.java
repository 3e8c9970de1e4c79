/*
 * Sends the given JSON parameters as a PUT request to a URL read from stored preferences under the
 * "helpWebUrl" key, then passes the response text to a callback. The constructor reads the URL
 * once and keeps the parameters and callback. doInBackground makes the blocking network call and
 * records result and success. onPostExecute reads those two fields and calls onSuccess only when
 * the call finished without an exception.
 */
package reserve;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import android.content.Context;

import app.net2.HttpUtils;
import app.net2.PrefsHelper;

import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.BaseApiTask;

import logging.Logger2;

import org.json.JSONObject;

public class HelpUrlTask extends BaseApiTask {
    private final String helpUrl;
    private String result = "";
    private boolean success = false;

    private JSONObject params;
    private AsyncTaskCallback callback;

    public HelpUrlTask(Context context, JSONObject params, AsyncTaskCallback callback) {
        super(context);
        helpUrl = PrefsHelper.readString(context, PrefsHelper.dphVarsPrefs, "helpWebUrl", "");
        this.params = params;
        this.callback = callback;
    }

    @Override
    protected void doInBackground() {
        // A missing or empty URL returns before any request is sent, so success stays false and
        // onPostExecute never calls the callback.
        if (helpUrl == null || helpUrl.isEmpty()) return;
        try {
            OkHttpClient client = HttpUtils.getClient();
            RequestBody body = HttpUtils.toJsonBody(params);
            Request request = HttpUtils.buildJsonPutRequest(helpUrl, body);
            Response response = client.newCall(request).execute();
            result = response.body().string();
            // success is set only after the body has been read in full, so an exception from the
            // call or from reading the body leaves it false.
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
            Logger2.error(e.getMessage());
        }
    }

    @Override
    protected void onPostExecute() {
        super.onPostExecute();
        if (callback != null && success) {
            callback.onSuccess(result);
        }
    }
}
