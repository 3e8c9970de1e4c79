/*
 * Background request that fetches the driver's booking districts. The GET URL carries the driver
 * and fleet ids from GlobalState. A 200 response's DistrictInformationList is parsed into District
 * objects. On the UI side, onPostExecute reports either the list or an error message to the
 * callback.
 */
package app.driver.district;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.OkHttpClient;

import app.net2.HttpUtils;
import app.state.GlobalState;

import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.BaseApiTask;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DistrictListTask extends BaseApiTask {

    /**
     * Base endpoint; buildUrl adds the query parameters.
     */
    private static String DISTRICT_URL = "https://driverapi.company.example/api/v1/driverbookingdistrict";
    private AsyncTaskCallback listener;
    private String url = "";
    private String error = "";
    private ArrayList districts = new ArrayList();
    private boolean success = false;

    public DistrictListTask(Context context, AsyncTaskCallback checkVersionListener) {
        super(context);
        this.listener = checkVersionListener;
        // The URL is built in the constructor, so the GlobalState ids are read when the task is
        // created, not when it runs.
        this.url = buildUrl(DISTRICT_URL);
    }

    private String buildUrl(String url) {
        Uri.Builder build = Uri.parse(url).buildUpon();
        build.appendQueryParameter("Mid", GlobalState.driverMid);
        build.appendQueryParameter("Mvpn", GlobalState.driverMvpn);
        build.appendQueryParameter("Fleet", GlobalState.fleetId);
        return build.toString();
    }

    /**
     * Each element needs DistrictSn, CountyName, DistrictName and Enable. A missing key or wrong
     * type throws JSONException, which doInBackground catches as a failure.
     */
    private ArrayList parseDistricts(JSONArray jsonArray) throws JSONException {
        ArrayList districts = new ArrayList();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject obj = jsonArray.getJSONObject(i);
            int sn = obj.getInt("DistrictSn");
            String county = obj.getString("CountyName");
            String district = obj.getString("DistrictName");
            boolean enable = obj.getBoolean("Enable");
            districts.add(new District(sn, county, district, enable));
        }
        return districts;
    }

    @Override
    protected void doInBackground() {

        OkHttpClient client = HttpUtils.createClient(5000L);
        Request request = HttpUtils.buildGetRequest(this.url);

        try {
            Response response = client.newCall(request).execute();
            // The results are added and success is set only after the whole array has parsed, so a
            // failed parse leaves the list empty.
            if (response.code() == 200) {
                // 200 成功
                JSONObject json = new JSONObject(response.body().string());
                JSONArray array = json.getJSONArray("DistrictInformationList");
                ArrayList result = this.parseDistricts(array);
                this.districts.addAll(result);
                this.success = true;
            } else if (response.code() == 500) {
                error = "目前無法取得資料，請聯繫客服";
                response.close();
            } else {
                // Any other status is expected to carry a JSON body with a Message field. A body
                // without it throws and is caught below.
                JSONObject json = new JSONObject(response.body().string());
                error = json.getString("Message");
            }
        } catch (Exception e) {
            // Any network or parse failure ends here, and its text comes from parserException.
            error = parserException(e);
        }
    }

    @Override
    protected void onPostExecute() {
        super.onPostExecute();
        // With no listener set, the result is dropped.
        if (listener != null && success) {
            listener.onSuccess(districts);
        } else if (listener != null) {
            listener.onFail(error);
        }
    }

}
