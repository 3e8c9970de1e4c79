/*
 * Sends a new value for one contract field to the dispatch API and reports only whether the update
 * was accepted. The request body is built once in the constructor from GlobalState, the contract
 * id and val. doInBackground sends it as a PUT and sets success on an "OK" status or keeps the
 * server's msg. onPostExecute then calls onSuccess(true) or onFail.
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

public class ContractSetTask extends BaseApiTask {
    private final String apiUrl = "https://api.dispatch.example/oneApi/cgi/get.do/redirdbgw";
    private String contract;
    private String val;
    private JSONObject requestBody;
    private boolean success;
    private String errorMessage;
    private AsyncTaskCallback listener;

    public ContractSetTask(Context context, String contract, String val, AsyncTaskCallback listener) {
        super(context);
        this.success = false;
        this.errorMessage = "";
        this.listener = listener;
        this.contract = contract;
        this.val = val;
        // Placed after contract and val are set, since buildRequest copies both into the request's
        // data object.
        this.requestBody = buildRequest();
    }

    private JSONObject buildRequest() {
        JSONObject body = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            body.put("sqlid", "sp_redir_team_set_contract");
            data.put("pin12", GlobalState.nickname);
            data.put("mid", GlobalState.driverMid);
            data.put("opentarget", "");
            data.put("virtual_opentarget", GlobalState.virtualOpenTarget);
            data.put("contract", this.contract);
            data.put("val", this.val);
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
                // No payload is parsed from the response; the status alone decides success.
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
                this.listener.onSuccess(true);
            } else {
                // An empty message, such as an empty msg from the server, is replaced by a fixed
                // default text so the callback does not receive an empty string.
                this.listener.onFail(this.errorMessage.length() == 0 ? "更新失敗" : this.errorMessage);
            }
        }
    }
}
