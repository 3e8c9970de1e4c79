/*
 * Fetches the branch list for one bank in one city and hands it to a callback as BankItem objects.
 * When the task runs, doInBackground calls request(), which builds a JSON body from the bank code,
 * the city and driver fields in GlobalState, POSTs it, and keeps the raw reply in the response
 * field. The string it returns reaches onPostExecute on the main thread, which passes it to
 * handleResult for parsing and the callback. requestJson and response are kept as fields so that a
 * parse failure can report both of them.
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
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BankCityBranchListTask extends AsyncTask {

    AsyncResultCallback callback;
    String url = "https://api.fleet.example/oneWeb/cgi/get.do/bankCityBranchListGet";
    String requestJson;
    /**
     * Starts empty, so when the call fails the string handed to handleResult is "". Parsing that
     * throws JSONException, which routes to onFailure.
     */
    String response = "";
    String city = "";
    String bankCode = "";

    public BankCityBranchListTask(String bankCode, String city, AsyncResultCallback callback) {
        this.callback = callback;
        this.bankCode = bankCode;
        this.city = city;
    }

    private String buildBody(String bankCode, String city) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("mid", GlobalState.driverMid);
        json.put("appId", "YOUR_APP_ID");
        json.put("open_target", "");
        json.put("drv_role", GlobalState.driverRole);
        json.put("bank_code", bankCode);
        json.put("city", city);
        json.put("virtualOpenTarget", GlobalState.virtualOpenTarget);
        json.put("virtualAppId", GlobalState.virtualAppId);
        return json.toString();
    }

    protected String request(String... strings) {
        // Builds a fresh client on every call, with the HttpUtils.BACKEND interceptor and
        // 10-second read and write timeouts. A timeout surfaces as IOException and is caught
        // below.
        OkHttpClient client = new OkHttpClient().newBuilder().addInterceptor(HttpUtils.BACKEND)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .build();
        try {
            requestJson = buildBody(bankCode, city);
            RequestBody body = RequestBody.create(MediaType.parse("application/json"), requestJson);
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .addHeader("Content-Type", "application/json")
                    .build();

            this.response = client.newCall(request).execute().body().string();
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
        return this.response;
    }

    protected void handleResult(String s) {
        super.onPostExecute(s);
        ArrayList<BankItem> branchList = new ArrayList<>();
        try {
            JSONObject json = new JSONObject(s);
            // A reply with no status counts as ERR. Any status other than OK skips the loop and
            // still calls onSuccess, with an empty list.
            String status = json.optString("status", "ERR");
            if (status.equals("OK")) {
                JSONArray array = json.getJSONArray("data");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    String name = object.getString("name");
                    // Each item pairs the branch name with its bank_branch value. A missing key in
                    // any entry throws, which discards the whole list and reports onFailure
                    // instead.
                    String code = object.getString("bank_branch");
                    branchList.add(new BankItem(name, code));
                }
            }
            callback.onSuccess(branchList);
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onFailure(new ArrayList<>(), url + " " + requestJson, response, e);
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
