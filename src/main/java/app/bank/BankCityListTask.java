/*
 * Fetches a list of cities for bank selection and delivers them to a callback as BankItem objects.
 * doInBackground runs request(), which POSTs a JSON body of driver fields from GlobalState plus
 * the constructor's city value and stores the raw reply. onPostExecute then passes that string, on
 * the main thread, to handleResult. Parsing turns each data entry into a BankItem whose code is
 * the entry's city field.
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

public class BankCityListTask extends AsyncTask {

    AsyncResultCallback callback;
    String url = "https://api.fleet.example/oneWeb/cgi/get.do/bankCityListGet";
    String requestJson;
    /**
     * Stays "" if the call throws. handleResult then fails to parse it and reports onFailure with
     * the URL, the body and this empty reply.
     */
    String response = "";
    String city = "";
    public BankCityListTask(String city, AsyncResultCallback callback) {
        this.callback = callback;
        this.city = city;
    }

    private String buildBody(String city) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("mid", GlobalState.driverMid);
        json.put("appId", "YOUR_APP_ID");
        json.put("open_target", "");
        json.put("virtualOpenTarget", GlobalState.virtualOpenTarget);
        json.put("virtualAppId", GlobalState.virtualAppId);
        json.put("drv_role", GlobalState.driverRole);
        // The value given to the constructor as city is sent under the bank_code key.
        json.put("bank_code", city);
        json.put("virtualOpenTarget", GlobalState.virtualOpenTarget);
        json.put("virtualAppId", GlobalState.virtualAppId);
        return json.toString();
    }

    protected String request(String... strings) {
        OkHttpClient client = new OkHttpClient().newBuilder().addInterceptor(HttpUtils.BACKEND)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .build();
        try {
            requestJson = buildBody(city);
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
        ArrayList<BankItem> cityList = new ArrayList<>();
        try {
            JSONObject json = new JSONObject(s);
            // A missing status defaults to ERR. A non-OK status yields onSuccess with an empty
            // list rather than onFailure.
            String status = json.optString("status", "ERR");
            if (status.equals("OK")) {
                JSONArray array = json.getJSONArray("data");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    // Unlike the branch list, the item's code here comes from the entry's city
                    // field, while name remains the display label.
                    String code = object.getString("city");
                    String name = object.getString("name");
                    cityList.add(new BankItem(name, code));
                }
            }
            callback.onSuccess(cityList);
        } catch (JSONException e) {
            e.printStackTrace();
            // The first argument is always an empty list here. The second joins the endpoint URL
            // and the sent JSON with one space, so the failing request can be identified.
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
