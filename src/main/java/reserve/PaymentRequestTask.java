/*
 * Posts a JSON body to the given URL on the background step and keeps the response text. On the
 * main step it passes that text to the callback. Nothing is reported when the URL is empty, when
 * the request throws, or when there is no callback.
 */
package reserve;

import okhttp3.RequestBody;
import okhttp3.OkHttpClient;

import android.content.Context;

import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.BaseApiTask;

import org.json.JSONObject;

import app.net2.HttpUtils;

import logging.Logger2;

public class PaymentRequestTask extends BaseApiTask {

    private final static String TAG = "Y1";

    private final String url;
    private JSONObject body;

    private String result = "";
    private boolean success = false;

    private AsyncTaskCallback callback;

    public PaymentRequestTask(Context context, String url, JSONObject body, AsyncTaskCallback callback) {
        super(context);

        this.url = url;
        this.body = body;

        this.callback = callback;

    }

    @Override
    protected void doInBackground() {
        // With a null or empty URL nothing is sent, success stays false, and no callback runs.
        if(this.url == null || this.url.length() == 0) return;

        try {
            OkHttpClient client = HttpUtils.getClient();

            RequestBody requestBody = HttpUtils.toJsonBody(this.body);

            // send the request and read the response body as text
            this.result = client.newCall(HttpUtils.buildJsonRequestWithTag(this.url, requestBody, TAG)).execute().body().string();
            // Set only after the body has been read, so any exception leaves success false.
            this.success = true;

        }catch (Exception e) {
            // Failures are only logged, and onPostExecute then stays silent.
            e.printStackTrace();
            Logger2.log(e.getMessage());
        }
    }

    @Override
    protected void onPostExecute() {
        super.onPostExecute();
        // Only success is reported. Callers get no call on failure.
        if(this.callback != null && success) {
            callback.onSuccess(result);
        }
    }
}
