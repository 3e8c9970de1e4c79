/*
 * Downloads the list of banks and reports it to a callback as BankItem name and code pairs.
 * request(), run from doInBackground, POSTs only driver and app fields from GlobalState, so the
 * body never depends on constructor input. Its reply string flows through onPostExecute on the
 * main thread into handleResult. handleResult either builds the list or reports a parse failure
 * together with the sent body and the raw reply.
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

public class BankListTask extends AsyncTask {

    AsyncResultCallback callback;
    String url = "https://api.fleet.example/oneWeb/cgi/get.do/bankListGet";
    String requestJson;
    String response = "";

    public BankListTask(AsyncResultCallback callback) {
        this.callback = callback;
    }

    private String buildBody() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("mid", GlobalState.driverMid);
        json.put("appId", "YOUR_APP_ID");
        json.put("open_target", "");
        json.put("drv_role", GlobalState.driverRole);
        json.put("virtualOpenTarget", GlobalState.virtualOpenTarget);
        json.put("virtualAppId", GlobalState.virtualAppId);
        return json.toString();
    }

    protected String request(String... strings) {
        // A new client is built on each call, carrying the HttpUtils.BACKEND interceptor with
        // 10-second read and write timeouts. A timeout raises IOException, which is caught below.
        OkHttpClient client = new OkHttpClient().newBuilder().addInterceptor(HttpUtils.BACKEND)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .build();
        try {
            requestJson = buildBody();
            RequestBody body = RequestBody.create(MediaType.parse("application/json"), requestJson);
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .addHeader("Content-Type", "application/json")
                    .build();

            // On IOException this assignment does not happen, so response keeps its earlier value,
            // which is initially "".
            this.response = client.newCall(request).execute().body().string();
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
        return this.response;
    }

    protected void handleResult(String s) {
        super.onPostExecute(s);
        ArrayList<BankItem> bankList = new ArrayList<>();
        try {
            JSONObject json = new JSONObject(s);
            String status = json.optString("status", "ERR");
            // Only an exact, case-sensitive OK fills the list. Any other status still reaches
            // onSuccess, with an empty list.
            if (status.equals("OK")) {
                JSONArray array = json.getJSONArray("data");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    String name = object.getString("name");
                    String code = object.getString("bank_code");
                    bankList.add(new BankItem(name, code));
                }
            }
            // This runs on the main thread, because handleResult is reached only through
            // onPostExecute.
            callback.onSuccess(bankList);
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
