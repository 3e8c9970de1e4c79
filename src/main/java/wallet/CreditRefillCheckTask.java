/*
 * Asks the wallet service whether the current driver may refill credit and hands the answer to a
 * callback. The constructor builds the JSON body once from a fresh DriverIdentity. doInBackground
 * posts that body and parses the reply, and onPostExecute then reports the result. The flag starts
 * false and only a 200 reply can change it, so any failure reaches the caller as false through
 * onSuccess rather than through onFail.
 */
package wallet;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import app.driver.DriverIdentity;

import android.content.Context;

import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.BaseApiTask;

import org.json.JSONException;
import org.json.JSONObject;

import app.net2.HttpUtils;

public class CreditRefillCheckTask extends BaseApiTask {

    private JSONObject requestBody;
    private Boolean allowCreditRefill = false;
    private AsyncTaskCallback callback;

    private boolean done = false;

    public CreditRefillCheckTask(Context context, AsyncTaskCallback callback) {
        super(context);

        this.requestBody = this.buildRequestBody(new DriverIdentity());
        this.callback = callback;
    }

    /**
     * JSON errors are only logged, so a failed put leaves that key out and the request is still
     * sent with whatever was added.
     */
    private JSONObject buildRequestBody(DriverIdentity driverId) {
        final JSONObject body = new JSONObject();

        try {
            body.put("DrvPin12", driverId.getPin12());
            body.put("DrvMid", driverId.getMid());
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return body;
    }

    @Override
    protected void doInBackground() {
        final OkHttpClient client = HttpUtils.createClient(20000L);

        String url = "https://wallet-api.example/api/v1.1/appview/allow-credit-refill";
        final Request request = HttpUtils.buildJsonPostRequest(url,
                RequestBody.create(MediaType.parse("application/json"), this.requestBody.toString()));
        // try-with-resources closes the response on every path, including status and parse
        // failures.
        try (final Response response = client.newCall(request).execute()) {
            if (response.code() == 200) {
                String respBody = response.body().string();

                JSONObject json = new JSONObject(respBody);
                // A missing or non-boolean AllowCreditRefill field counts as false.
                this.allowCreditRefill = json.optBoolean("AllowCreditRefill", false);
                this.done = true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPostExecute() {
        super.onPostExecute();

        if (this.callback != null) {
            this.callback.onSuccess(this.allowCreditRefill);
        }
    }
}
