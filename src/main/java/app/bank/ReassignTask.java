/*
 * Submits a driver's bank account details to the server and reports whether the server accepted
 * them. The constructor stores the bank code, branch, account number and account name. request(),
 * run from doInBackground, merges these with driver, shift and fleet fields from GlobalState into
 * a JSON POST and keeps the raw reply. handleResult then runs on the main thread via onPostExecute
 * and calls onSuccess only for status OK.
 */
package app.bank;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import app.net2.HttpUtils;
import app.state.GlobalState;

import android.os.AsyncTask;

import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.AsyncResultCallback;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class ReassignTask extends AsyncTask {

    AsyncResultCallback callback;
    String bankCode;
    String bankBranch;
    String bankAccount;
    String accountName;

    String response = "";
    String url = "https://api.fleet.example/oneWeb/cgi/get.do/bankAccountSet";
    String requestJson;

    public ReassignTask(String bankCode, String bankBranch, String bankAccount, String accountName, AsyncResultCallback callback) {
        this.bankCode = bankCode;
        this.bankBranch = bankBranch;
        this.bankAccount = bankAccount;
        this.accountName = accountName;
        this.callback = callback;
    }

    private String buildBody(String bankCode, String bankBranch, String bankAccount, String accountName) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("bank_code", bankCode);
        json.put("bank_branch", bankBranch);
        json.put("bank_account", bankAccount);
        json.put("account_name", accountName);
        // applicant comes from GlobalState.accountName, while account_name is the value passed to
        // the constructor, so the two can differ.
        json.put("applicant", GlobalState.accountName);
        json.put("mid", GlobalState.driverMid);
        // pin10 carries the current GlobalState.shiftId.
        json.put("pin10", GlobalState.shiftId);
        json.put("appId", "YOUR_APP_ID");
        json.put("open_target", "");
        json.put("drv_role", GlobalState.driverRole);
        json.put("virtualOpenTarget", GlobalState.virtualOpenTarget);
        json.put("virtualAppId", GlobalState.virtualAppId);
        json.put("fleetid", GlobalState.fleetId);
        return json.toString();
    }

    protected String request(String... strings) {

        OkHttpClient client = new OkHttpClient().newBuilder().addInterceptor(HttpUtils.BACKEND)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .build();
        try {
            requestJson = buildBody(bankCode, bankBranch, bankAccount, accountName);
            RequestBody body = RequestBody.create(MediaType.parse("application/json"), requestJson);
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .addHeader("Content-Type", "application/json")
                    .build();

            this.response = client.newCall(request).execute().body().string();
        } catch (JSONException |IOException e) {
            e.printStackTrace();
        }
        return this.response;
    }

    protected void handleResult(String s) {
        super.onPostExecute(s);
        try {
            JSONObject json = new JSONObject(s);
            // Unlike the list tasks, the default here is "". A reply without a status therefore
            // goes to onFailure with an empty status string.
            String status = json.optString("status", "");
            if (status.equals("OK")) {
                callback.onSuccess(status);
            } else {
                // onFailure receives the status text, the JSON body only (without the URL), the
                // raw reply and a generic exception.
                callback.onFailure(status, requestJson, response, new Exception("SET ACCOUNT FAILED"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A reply that is not JSON, including the "" left by a failed call, reports status ERR
            // along with the parse exception.
            callback.onFailure("ERR", requestJson, response, e);
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return request();
    }

    @Override
    protected void onPostExecute(Object o) {
        handleResult((String) o);
    }
}
