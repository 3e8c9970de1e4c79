/*
 * Fetches predictions for one day and hour as a BaseApiTask. The constructor splits the Date into
 * "yyyy-MM-dd" and "HH:00" strings and builds the JSON body, including GlobalState's driverMid and
 * fleetId. doInBackground sends the body using a client from HttpUtils.createClient and a request
 * from HttpUtils.buildJsonPutRequest. A status of OK is parsed into PredictData, and onPostExecute
 * then reports either that data or the error message to the callback.
 */
package app.galneno;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import app.net2.HttpUtils;
import app.state.GlobalState;

import android.content.Context;

import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.BaseApiTask;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PredictTask extends BaseApiTask {
    private static String URL = "https://api.example/prCallCar/cgi/get.do/getPrCallCarMap";
    private String errorMessage;
    private PredictData data;
    private boolean success = false;
    private String requestDate;
    private String requestHour;
    private JSONObject requestJson;
    private AsyncTaskCallback listener;

    public PredictTask(Context context, Date date, AsyncTaskCallback asyncTaskCallback) {
        super(context);
        // The day and hour strings are passed on to PredictData as well, so its time string
        // matches the Date PredictPanel asked for.
        DateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat hourFormat = new SimpleDateFormat("HH:00");
        requestDate = dayFormat.format(date);
        requestHour = hourFormat.format(date);
        requestJson = buildRequestJson(requestDate, requestHour);
        listener = asyncTaskCallback;
    }

    private JSONObject buildRequestJson(String day, String hour) {
        JSONObject json = new JSONObject();
        try {
            json.put("mid", GlobalState.driverMid);
            json.put("fleetid", GlobalState.fleetId);
            json.put("pr_day", day);
            json.put("pr_time", hour);
            json.put("os_type", "android");
            json.put("version_dt", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    protected void doInBackground() {
        OkHttpClient httpClient = HttpUtils.createClient(5000L);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), requestJson.toString());
        Request request = HttpUtils.buildJsonPutRequest(URL, requestBody);
        try {
            Response httpResponse = httpClient.newCall(request).execute();
            JSONObject json = new JSONObject(httpResponse.body().string());
            String status = json.getString("status");
            // A status other than OK or ERR leaves success false and errorMessage null, so onFail
            // receives null.
            if (status.equals("OK")) {
                data = new PredictData(json, requestDate, requestHour);
                success = true;
            } else if (status.equals("ERR")) {
                errorMessage = json.getString("msg");
            }
        } catch (Exception e) {
            errorMessage = parserException(e);
        }
    }

    @Override
    protected void onPostExecute() {
        super.onPostExecute();
        // Without a callback the result is simply dropped.
        if (listener != null) {
            if (success) {
                listener.onSuccess(data);
            } else {
                listener.onFail(errorMessage);
            }
        }
    }
}
