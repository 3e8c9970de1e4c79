/*
 * Fetches busy-area data in the background and turns it into scored map sites. The request body is
 * built once, when the task is created, from GlobalState location and driver fields.
 * doInBackground sends it, parses the weights and then busy_data using those weights.
 * onPostExecute reports either a HeatMapResult or the error text. Each site's score is a weighted
 * sum of weekly and current success and fail counts. The sum is scaled, optionally log-compressed,
 * and mapped to a heat-level index. cancel only drops the callback, so the request still runs but
 * nothing is reported.
 */
package app.heatmap;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import app.net2.HttpUtils;
import app.net2.PrefsHelper;
import app.state.GlobalState;

import android.content.Context;

import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.BaseApiTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HeatMapTask extends BaseApiTask {
    private ArrayList busyList;
    private AsyncTaskCallback callback;
    private String errorMessage;
    private HeatWeights weights;
    /**
     * A field initializer, so location and role are captured at construction rather than at
     * execution; a JSONException keeps the keys put so far.
     */
    private final JSONObject params = buildRequestParams();
    private boolean succeeded = false;

    public HeatMapTask(Context context, AsyncTaskCallback asyncTaskCallback) {
        super(context);
        this.errorMessage = "";
        this.callback = asyncTaskCallback;
    }

    private JSONObject buildRequestParams() {
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("mid", GlobalState.driverMid);
            requestJson.put("gpsx", GlobalState.getCurrentLongitude());
            requestJson.put("gpsy", GlobalState.getCurrentLatitude());
            requestJson.put("radius", "5000");
            requestJson.put("os_type", "android");
            requestJson.put("appId", "178driver");
            requestJson.put("open_target", "");
            requestJson.put("drv_role", GlobalState.driverRole);
            requestJson.put("virtualOpenTarget", GlobalState.virtualOpenTarget);
            requestJson.put("virtualAppId", GlobalState.virtualAppId);
            requestJson.put("appVer", "1.11.52");
            requestJson.put("appCode", 1115213);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return requestJson;
    }

    // Index of the first level whose threshold exceeds the value, else the last level.
    private int findHeatLevel(double heat, ArrayList levels) {
        // An empty list and a negative value both give 0. With thresholds 1, 3 and 5, a heat of 2
        // gives 1, and a heat of 7 passes all of them and gives 2.
        int size = levels.size();
        if (size == 0) {
            return 0;
        }
        if (heat < 0.0d) {
            return 0;
        }
        for (int i = 0; i < size; i++) {
            if (heat < ((HeatLevel) levels.get(i)).getHeat()) {
                return i;
            }
        }
        return size - 1;
    }

    private ArrayList parseBusyData(JSONObject response, HeatWeights heatWeights) throws JSONException {
        ArrayList sites = new ArrayList();
        // A missing busy_data array throws out of this method and fails the whole task.
        JSONArray busyData = response.getJSONArray("busy_data");
        for (int i = 0; i < busyData.length(); i++) {
            // Errors are caught per item, so a malformed entry is skipped and the others still
            // become sites.
            try {
                JSONObject item = busyData.getJSONObject(i);
                int weekFail = item.getJSONObject("week").getInt("fail_num");
                int weekSuccess = item.getJSONObject("week").getInt("success_num");
                int nowFail = item.getJSONObject("now").getInt("fail_num");
                int nowSuccess = item.getJSONObject("now").getInt("success_num");
                double gpsX = item.getDouble("gpsx");
                double gpsY = item.getDouble("gpsy");
                // Half the mean of the two deltas: deltax 100 and deltay 60 give 40.
                double deltaX = ((double) heatWeights.getDeltaX() + heatWeights.getDeltaY()) / 4.0d;
                double factor = (nowSuccess * heatWeights.getNowSuccessWeight()) + (nowFail * heatWeights.getNowFailWeight()) + (weekSuccess * heatWeights.getWeekSuccessWeight()) + (weekFail * heatWeights.getWeekFailWeight());
                double scaledFactor = factor * heatWeights.getFactor();
                // Clamped to at least 1 so the logarithms below are never negative.
                if (scaledFactor <= 1.0d) {
                    scaledFactor = 1.0d;
                }
                // Any math value other than log2 or log10 keeps the score linear; a scaled factor
                // of 8 becomes 3 under log2.
                if ("log2".equals(heatWeights.getMath())) {
                    scaledFactor = Math.log(scaledFactor);
                    scaledFactor /= Math.log(2.0d);
                } else if ("log10".equals(heatWeights.getMath())) {
                    scaledFactor = Math.log(scaledFactor);
                    scaledFactor /= Math.log(10.0d);
                }
                sites.add(new HeatSite(gpsX, gpsY, deltaX, findHeatLevel(scaledFactor, heatWeights.getHeatLevels())));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return sites;
    }

    private HeatWeights parseWeights(JSONObject response) {
        // Returned when any weight key is missing. A factor of 0 turns every score into 0, which
        // clamps to 1. The empty level list then gives every site level 0.
        HeatWeights heatWeights = new HeatWeights();
        try {
            return new HeatWeights(response);
        } catch (JSONException e) {
            e.printStackTrace();
            return heatWeights;
        }
    }

    public void cancel() {
        this.callback = null;
    }

    @Override
    protected void doInBackground() {
        // The test preference forces the second endpoint even in carpool mode.
        boolean testHeatApi = PrefsHelper.readBoolean(this.context, PrefsHelper.testPrefs, "testHeatApi", false);
        String url = GlobalState.isCarpool() && !testHeatApi ? "https://busy.taxi-api.example/bzy/cgi/get.do/GetBlkBzyMap" : "https://blockbusy.taxi-api.example/blkBzy/cgi/get.do/heatBlkGet";
        OkHttpClient httpClient = HttpUtils.createClient(10000L);
        Request request = HttpUtils.buildJsonPutRequest(url, HttpUtils.toJsonBody(this.params));
        try {
            // Any failure here, including a missing body or invalid JSON, is caught below and
            // leaves succeeded false.
            String responseBody = httpClient.newCall(request).execute().body().string();
            JSONObject response = new JSONObject(responseBody);
            this.weights = parseWeights(response);
            this.busyList = parseBusyData(response, this.weights);
            // Set only after both parses finish, so onPostExecute reports a result only when
            // busyList and weights are both filled.
            this.succeeded = true;
        } catch (Exception e) {
            this.errorMessage = parserException(e);
        }
    }

    @Override
    protected void onPostExecute() {
        super.onPostExecute();
        // Null after cancel, in which case neither success nor failure is reported.
        if (this.callback != null) {
            if (this.succeeded) {
                this.callback.onSuccess(new HeatMapResult(this.busyList, this.weights));
            } else {
                this.callback.onFail(this.errorMessage);
            }
        }
    }
}
