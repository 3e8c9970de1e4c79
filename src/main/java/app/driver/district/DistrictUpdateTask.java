/*
 * Background request that saves the user's district choices. The JSON body, built once at
 * construction from the given districts, holds the driver and fleet ids and each district's serial
 * number with its checked state. The body is sent as a PATCH, and the callback receives true or an
 * error message.
 */
package app.driver.district;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import app.net2.HttpUtils;
import app.state.GlobalState;

import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.BaseApiTask;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DistrictUpdateTask extends BaseApiTask {

    private final String url = "https://driverapi.company.example/api/v1/driverbookingdistrict";
    private AsyncTaskCallback callback;
    private String error = "";
    private boolean success = false;
    private ArrayList districts;
    private JSONObject body;

    public DistrictUpdateTask(Context context, ArrayList districts, AsyncTaskCallback checkChangeListener) {
        super(context);
        this.callback = checkChangeListener;
        this.districts = districts;
        // The body is built in the constructor, so later toggles or GlobalState changes are not
        // sent.
        this.body = buildBody();
    }

    /**
     * Each entry sends the checked flag as Enable. If a put throws, the stack trace is printed and
     * the partly filled object is still returned.
     */
    private JSONObject buildBody() {

        JSONObject result = new JSONObject();
        try {
            result.put("Mid", GlobalState.driverMid);
            result.put("Mvpn", GlobalState.driverMvpn);
            result.put("Fleet", GlobalState.fleetId);

            JSONArray array = new JSONArray();
            for (int i = 0; i < districts.size(); i++) {
                JSONObject obj = new JSONObject();
                District tmp = (District) districts.get(i);
                obj.put("DistrictSn", tmp.getDistrictSn());
                obj.put("Enable", tmp.isChecked());
                array.put(obj);
            }
            result.put("SetDriverBookingDistrictModelList", array);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    protected void doInBackground() {

        OkHttpClient client = HttpUtils.createClient(5000L);
        // Uses the same endpoint as the list request, but as a PATCH with a JSON media type.
        Request request = HttpUtils.buildJsonPatchRequest(this.url, RequestBody.create(
                MediaType.parse("application/json"),
                this.body.toString()
        ));

        try {
            Response response = client.newCall(request).execute();
            // Only status 200 counts as success, and its body is not read.
            if (response.code() == 200) {
                // 200 成功
                success = true;
                response.close();
            } else if (response.code() == 500) {
                // Status 500 gets a fixed message saying the change cannot be made now and asking
                // the user to contact customer service.
                error = "目前無法修改，請聯繫客服";
                response.close();
            } else {
                // Any other status must return JSON with a Message field, or the exception path
                // sets the error.
                JSONObject json = new JSONObject(response.body().string());
                error = json.getString("Message");
            }
        } catch (Exception e) {
            error = parserException(e);
        }
    }

    @Override
    protected void onPostExecute() {
        super.onPostExecute();
        // On success the callback receives only true, not the updated districts.
        if (callback != null) {
            if (success) {
                callback.onSuccess(true);
            } else {
                callback.onFail(error);
            }
        }
    }

}
