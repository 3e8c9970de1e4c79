/*
 * Fetches one contract's page text and buttons from the dispatch API on a background task and
 * reports a PageMemoInfo or an error message to a callback. The constructor builds the JSON
 * request body from GlobalState and the contract id. doInBackground sends it as a PUT and records
 * the success flag, the result or a message in fields. onPostExecute reads those fields to pick
 * onSuccess or onFail, and calling cancel before it runs suppresses the callback.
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

public class ContractFetchTask extends BaseApiTask {
    private final String apiUrl = "https://api.dispatch.example/oneApi/cgi/get.do/redirdbgw";
    private PageMemoInfo contractInfo;
    private JSONObject requestBody;
    private String contract;
    private boolean success;
    private String errorMessage;
    private AsyncTaskCallback listener;

    public ContractFetchTask(Context context, String contract, AsyncTaskCallback listener) {
        super(context);
        this.success = false;
        this.errorMessage = "";
        this.contract = contract;
        this.listener = listener;
        // The body is built once, here, so GlobalState values are read at construction time and
        // later changes are not seen by this task; it must follow the contract assignment because
        // buildRequest reads this.contract.
        this.requestBody = buildRequest();
    }

    private JSONObject buildRequest() {
        JSONObject body = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            body.put("sqlid", "sp_redir_team_get_contract");
            data.put("pin12", GlobalState.nickname);
            data.put("mid", GlobalState.driverMid);
            data.put("opentarget", "");
            data.put("virtual_opentarget", GlobalState.virtualOpenTarget);
            data.put("contract", this.contract);
            body.put("data", data);
        } catch (JSONException e) {
            // On JSONException only the stack trace is printed, and the body built so far is still
            // returned and later sent.
            e.printStackTrace();
        }
        return body;
    }

    private PageMemoInfo parseContractInfo(JSONObject json) throws JSONException {
        return new PageMemoInfo(json);
    }

    public void cancel() {
        // Only clears the listener, so onPostExecute delivers nothing; doInBackground here does
        // not check it and still completes the request.
        this.listener = null;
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
            // The status must equal "OK" exactly; any other value takes the msg branch, and a
            // missing status or msg throws into the catch below.
            if (status.equals("OK")) {
                this.contractInfo = parseContractInfo(json);
                this.success = true;
            } else {
                this.errorMessage = json.getString("msg");
            }
        } catch (Exception e) {
            // Network, parse and missing-key failures all land here, leaving success false so
            // onPostExecute calls onFail.
            this.errorMessage = parserException(e);
        }
    }

    @Override
    protected void onPostExecute() {
        super.onPostExecute();
        if (this.listener != null) {
            if (this.success) {
                this.listener.onSuccess(this.contractInfo);
            } else {
                this.listener.onFail(this.errorMessage);
            }
        }
    }
}
