/*
 * Sends the driver's urban and rural search radii, read from preferences, to the range-set
 * endpoint as a JSON PUT. The constructor reads both radii and several GlobalState values into a
 * body once. doInBackground sends that body and discards the reply.
 */
package app.task3;

import app.state.GlobalState;

import app.res.DistanceSettingsFragment;

import android.content.Context;

import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.BaseApiTask;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import app.net2.HttpUtils;
import app.net2.PrefsHelper;
import app.net2.ResourceUtils;

/**
 * 叫車搜尋範圍設定 API 非同步任務。
 *
 * <p>將市區與郊區最大距離（urban_radius、rural_radius）送至 midWidRangeSet。</p>
 */
public class RangeSetTask extends BaseApiTask {

    private final String rangeSetUrl = "https://dispatch-service.example/dphApi/cgi/get.do/midWidRangeSet";

    private final JSONObject payload;

    /**
     * @param context 應用程式 context
     */
    public RangeSetTask(Context context) {
        super(context);
        // The body is built at construction, so preference changes made after this point are not
        // sent.
        this.payload = buildPayload(context);
    }

    /** 建構 midWidRangeSet 請求內容。 */
    private JSONObject buildPayload(Context context) {
        JSONObject json = new JSONObject();
        try {
            // Each preference falls back to its default from DistanceSettingsFragment when unset,
            // and formatRadius multiplies the value by 1000 for the body.
            float urbanRadius = PrefsHelper.readFloat(context, PrefsHelper.dphVarsPrefs, "cityMaxDistance", DistanceSettingsFragment.cityDistanceDefault);
            float ruralRadius = PrefsHelper.readFloat(context, PrefsHelper.dphVarsPrefs, "suburbMaxDistance", DistanceSettingsFragment.suburbDistanceDefault);

            json.put("mid", GlobalState.driverMid);
            json.put("open_target", "");
            json.put("appId", "YOUR_APP_ID");
            json.put("virtualOpenTarget", GlobalState.virtualOpenTarget);
            json.put("virtualAppId", GlobalState.virtualAppId);
            json.put("os_type", ResourceUtils.getString(context, R.string.os_type));
            json.put("drv_role", GlobalState.driverRole);
            json.put("appVer", "1.11.52");
            json.put("appCode", 1115213);
            json.put("urban_radius",formatRadius(urbanRadius));
            json.put("rural_radius", formatRadius(ruralRadius));

        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        return json;
    }

    /** 將半徑轉為公尺字串（-1 表示無限制）。 */
    private String formatRadius(float value) {
        // Only exactly -1 maps to "inf"; any other value is scaled. For example, 2.5 becomes
        // "2500.0", since String.valueOf on a float keeps the decimal part.
        return value == -1f ? "inf" : String.valueOf(value * 1000f);
    }

    // 呼叫 API 設定搜尋範圍
    @Override
    protected void doInBackground() {
        try {
            OkHttpClient client = HttpUtils.getClient();
            RequestBody body = HttpUtils.toJsonBody(payload);
            Request request = HttpUtils.buildJsonPutRequest(rangeSetUrl, body);
            // The response is closed without its body being read, so the server's answer has no
            // effect; any failure is only printed.
            client.newCall(request).execute().close();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
