package wallet;

import M8.B_2;
import M8.C_2;
import M8.D_2;
import M8.x_2;
import M8.z_2;

import app.driver.DriverIdentity;

import android.content.Context;

import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.BaseApiTask;

import org.json.JSONException;
import org.json.JSONObject;

import app.net2.HttpUtils;

/**
 * Asks the wallet API whether credit refill is allowed, and always reports onSuccess with a
 * Boolean.
 */
public class CreditRefillCheckTask extends BaseApiTask {

    private JSONObject requestBody;
    private Boolean allowCreditRefill = false;
    private AsyncTaskCallback callback;

    private boolean done = false;

    public CreditRefillCheckTask(Context context, AsyncTaskCallback callback) {
        super(context);

        // The body is built once from a fresh DriverIdentity, not from the identity WalletFragment
        // may have switched to.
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
        final z_2 client = HttpUtils.createClient(20000L);

        String url = "https://wallet-api.example/api/v1.1/appview/allow-credit-refill";
        final B_2 request = HttpUtils.buildPostRequest(url,
                C_2.d(x_2.f("application/json"), this.requestBody.toString()));
        try {
            final D_2 response = client.F(request).e();
            // A non-200 status or a parse error leaves allowCreditRefill false.
            if (response.j() == 200) {
                String respBody = response.b().m();

                JSONObject json = new JSONObject(respBody);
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

        // onSuccess runs even when the request failed, with false. This task never calls onFail.
        if (this.callback != null) {
            this.callback.onSuccess(this.allowCreditRefill);
        }
    }
}
