/*
 * Fetches the driver's license information from the dispatch API and passes a LicenseInfo or an
 * error message to a callback. doInBackground PUTs the prebuilt body, builds LicenseInfo from the
 * whole response on an "OK" status and otherwise keeps the server's msg. onPostExecute then calls
 * onSuccess or onFail if a listener is set.
 */
package app.contract;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import app.state.GlobalState;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.net2.HttpUtils;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.BaseApiTask;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;

public class LicenseTask extends BaseApiTask {
    private final String apiUrl = "https://api.dispatch.example/oneApi/cgi/get.do/redirdbgw";
    private LicenseInfo license;
    private JSONObject requestBody;
    private boolean success;
    private String errorMessage;
    private AsyncTaskCallback listener;

    public LicenseTask(Context context, AsyncTaskCallback listener) {
        super(context);
        this.success = false;
        this.errorMessage = "";
        // Built once at construction, so the request carries the GlobalState values of that
        // moment.
        this.requestBody = buildRequest();
        this.listener = listener;
    }

    private JSONObject buildRequest() {
        JSONObject body = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            body.put("sqlid", "sp_redir_team_get_license");
            data.put("pin12", GlobalState.nickname);
            data.put("mid", GlobalState.driverMid);
            data.put("opentarget", "");
            data.put("virtual_opentarget", GlobalState.virtualOpenTarget);
            body.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return body;
    }

    @Override
    protected void doInBackground() {
        OkHttpClient client = HttpUtils.createClient(5000L);
        RequestBody requestBodyPut = RequestBody.create(MediaType.parse("application/json"), requestBody.toString());
        Request request = HttpUtils.buildJsonPutRequest("https://api.dispatch.example/oneApi/cgi/get.do/redirdbgw", requestBodyPut);
        try {
            String jsonStr = client.newCall(request).execute().body().string();
            JSONObject json = new JSONObject(jsonStr);
            String status = json.getString("status");
            if (status.equals("OK")) {
                // Status and license fields share one response object, so LicenseInfo reads its
                // keys from it directly; if they are missing, the JSONException goes to the catch
                // and success stays false.
                this.license = new LicenseInfo(json);
                this.success = true;
            } else {
                this.errorMessage = json.getString("msg");
            }
        } catch (Exception e) {
            this.errorMessage = parserException(e);
        }
    }

    @Override
    protected void onPostExecute() {
        super.onPostExecute();
        if (this.listener != null) {
            if (this.success) {
                this.listener.onSuccess(this.license);
            } else {
                this.listener.onFail(this.errorMessage);
            }
        }
    }
}
