/*
 * Fetches the current driver's level from the wallet service and passes it to a callback. The
 * request body is built once in the constructor. doInBackground posts it and builds a DriverLevel
 * from a 200 reply, and onPostExecute calls onSuccess only when that succeeded. Every other
 * outcome, including network errors, non-200 codes and bad JSON, is swallowed, so the caller hears
 * nothing and onFail is never called here.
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

public class DriverLevelTask extends BaseApiTask {

    private JSONObject requestBody;
    private DriverLevel driverLevel = null;
    private AsyncTaskCallback callback;

    private boolean loaded = false;

    public DriverLevelTask(Context context, AsyncTaskCallback callback) {
        super(context);

        this.requestBody = this.buildRequestBody(new DriverIdentity());
        this.callback = callback;
    }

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

        String url = "https://wallet-api.example/api/v1.1/level/driver";
        final Request request = HttpUtils.buildJsonPostRequest(url,
                RequestBody.create(MediaType.parse("application/json"), this.requestBody.toString()));
        // Held outside the try so the finally block can close it whether the call, the status
        // check or the parsing fails.
        Response response = null;
        try {
            response = client.newCall(request).execute();
            if (response.code() == 200) {
                final String respBody = response.body().string();
                final JSONObject json = new JSONObject(respBody);

                // The message defaults to an empty string, but Txable is required: getBoolean
                // throws when it is missing, which leaves driverLevel null and suppresses the
                // callback.
                String levelMsg = json.optString("DrvLevelMsg", "");
                boolean isTxable = json.getBoolean("Txable");
                this.driverLevel = new DriverLevel(levelMsg, isTxable);
                this.loaded = true;
            }
        }
        catch (Exception e) {
            // Ignore.
        }
        finally {
            if (response != null) {
                response.close();
            }
        }
    }

    @Override
    protected void onPostExecute() {
        super.onPostExecute();

        if (this.callback != null && this.loaded && this.driverLevel != null) {
            this.callback.onSuccess(this.driverLevel);
        }
    }
}
