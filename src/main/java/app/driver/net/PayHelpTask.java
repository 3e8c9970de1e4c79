/*
 * Loads voucher information into GlobalState.voucherInfo through the BaseApiTask lifecycle,
 * fetching it only while that field is still null. The request URL is built once in the
 * constructor from GlobalState's role and fleet values. onPostExecute notifies the listener only
 * when voucherInfo is set, whether it was loaded now or by an earlier run; failures are printed
 * and the listener is not called.
 */
package app.driver.net;

import okhttp3.OkHttpClient;
import okhttp3.Response;

import app.log.VoucherInfo;

import app.state.GlobalState;

import android.content.Context;
import android.net.Uri;

import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.BaseApiTask;

import org.json.JSONObject;

import app.net2.HttpUtils;

public class PayHelpTask extends BaseApiTask {
    private static final String TAG = "a";

    private final String serviceUrl = "https://service.example/api/driver/v1/DrvPayHelp";
    private AsyncTaskCallback listener;
    private String requestUrl;

    public PayHelpTask(Context context, AsyncTaskCallback listener) {
        super(context);
        this.listener = listener;
        // Builds and stores requestUrl now, so later changes to driverRole or fleetId do not reach
        // this task.
        buildRequestUrl();
    }

    private String buildRequestUrl() {
        Uri.Builder uriBuilder = Uri.parse(serviceUrl).buildUpon();
        uriBuilder.appendQueryParameter("version", "");
        uriBuilder.appendQueryParameter("drv_role", GlobalState.driverRole);
        uriBuilder.appendQueryParameter("app_id", "YOUR_APP_ID");
        uriBuilder.appendQueryParameter("fleet_id", GlobalState.fleetId);
        requestUrl = uriBuilder.build().toString();
        return requestUrl;
    }

    @Override
    protected void doInBackground(){
        if (GlobalState.voucherInfo == null) {
            try {
                OkHttpClient httpClient = HttpUtils.getClient();
                Response response = httpClient.newCall(HttpUtils.buildPlainRequest(requestUrl, TAG)).execute();

                String raw =  response.body().string();
                JSONObject json = new JSONObject(raw);
                response.close();
                // Assigned only after parsing and VoucherInfo construction succeed, so a failure
                // leaves the field null and a later task fetches again.
                GlobalState.voucherInfo = new VoucherInfo(json);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute() {
        super.onPostExecute();
        if (listener != null) {
            if (GlobalState.voucherInfo != null)
                listener.onSuccess(null);
        }
    }
}
