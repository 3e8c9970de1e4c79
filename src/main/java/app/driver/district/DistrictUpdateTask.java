package app.driver.district;

import M8.B_2;
import M8.C_2;
import M8.D_2;
import M8.x_2;
import M8.z_2;

import app.net2.HttpUtils;
import app.state.GlobalState;

import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.BaseApiTask;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends each district's enable flag to the server with a PATCH request.
 */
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
        // The body is built once here, so later edits to the list or its districts aren't sent.
        this.body = buildBody();
    }

    private JSONObject buildBody() {

        JSONObject result = new JSONObject();
        try {
            result.put("Mid", GlobalState.routeId);
            result.put("Mvpn", GlobalState.driverName);
            result.put("Fleet", GlobalState.deviceId);

            JSONArray array = new JSONArray();
            for (int i = 0; i < districts.size(); i++) {
                JSONObject obj = new JSONObject();
                District tmp = (District) districts.get(i);
                obj.put("DistrictSn", tmp.getDistrictSn());
                // Sends the user's current choice, not the value first loaded.
                obj.put("Enable", tmp.isChecked());
                array.put(obj);
            }
            result.put("SetDriverBookingDistrictModelList", array);

        } catch (JSONException e) {
            // A JSON failure is only logged, and the partly built body is still sent.
            e.printStackTrace();
        }

        return result;
    }

    @Override
    protected void doInBackground() {

        z_2 client = HttpUtils.createClient(5000L);
        B_2 request = HttpUtils.buildJsonPatchRequest(this.url, C_2.d(
                x_2.f("application/json"),
                this.body.toString()
        ));

        try {
            D_2 response = client.F(request).e();
            // On 200 the response body is never read.
            if (response.j() == 200) {
                // 200 成功
                success = true;
            } else if (response.j() == 500) {
                error = "目前無法修改，請聯繫客服";
            } else {
                // Non-500 error bodies must be JSON with Message; otherwise the exception path
                // sets the error.
                JSONObject json = new JSONObject(response.b().m());
                error = json.getString("Message");
            }
        } catch (Exception e) {
            error = parserException(e);
        }
    }

    @Override
    protected void onPostExecute() {
        super.onPostExecute();
        if (callback != null) {
            if (success) {
                // Success carries no data beyond true.
                callback.onSuccess(true);
            } else {
                callback.onFail(error);
            }
        }
    }

}
