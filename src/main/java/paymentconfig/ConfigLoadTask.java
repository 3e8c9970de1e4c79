package paymentconfig;

import okhttp3.OkHttpClient;

import app.state.GlobalState;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.zalsalix.onedrv.onedrive.LoadServiceActivity;

import logging.Logger2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.net2.HttpUtils;
import app.net2.PrefsHelper;

/**
 * Downloads the cash-pay config in the background and writes its parts to the cashPayInfoPrefs
 * preferences, then calls the callback.
 */
public class ConfigLoadTask extends AsyncTask {
    private static final String LOG_TAG = "c";
    LoadServiceActivity.TaskFinishedCallback callback;
    Context context;
    /**
     * Stays empty if the request fails, and parsing an empty string then throws, so nothing is
     * saved.
     */
    String result = "";
    String url = "https://api.example/oneWeb/cgi/get.do/oneDrvJsonGet";

    public ConfigLoadTask(Context context, LoadServiceActivity.TaskFinishedCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    private void saveVer2QrInfo(JSONObject ver2QrInfo) throws JSONException {
        // All three keys are required and read before writing, so a missing key leaves all three
        // stored values unchanged.
        String message = ver2QrInfo.getString("message");
        String qrTitle = ver2QrInfo.getString("qr_title");
        String amountText = ver2QrInfo.getString("amount_label");
        PrefsHelper.writeString(this.context, PrefsHelper.cashPayInfoPrefs, "ver2_qrMessage", message);
        PrefsHelper.writeString(this.context, PrefsHelper.cashPayInfoPrefs, "ver2_qrTitle", qrTitle);
        PrefsHelper.writeString(this.context, PrefsHelper.cashPayInfoPrefs, "ver2_amountText", amountText);
    }

    private void saveQrList(JSONArray qrList) {
        PrefsHelper.writeString(this.context, PrefsHelper.cashPayInfoPrefs, "ver2_qrList", qrList.toString());
    }

    /**
     * The version-2 banners go under ver2_pay_list, so they do not overwrite the pay_list saved
     * earlier.
     */
    private void handleVer2Patch(JSONObject config) throws JSONException {
        JSONObject ver2Patch = config.getJSONObject("ver2_patch");
        JSONArray ver2BannerList = ver2Patch.getJSONArray("buttons");
        JSONArray qrList = ver2Patch.getJSONArray("qr_list");
        saveBannerList(ver2BannerList, "ver2_pay_list");
        saveQrList(qrList);
        saveVer2QrInfo(ver2Patch);
    }

    // Groups the fail/notification/success messages by pay mode
    private void saveBalance(JSONObject config) throws JSONException {
        JSONObject balance = config.getJSONObject("balance");
        JSONArray fail = balance.getJSONArray("fail");
        JSONArray noti = balance.getJSONArray("notification");
        JSONArray success = balance.getJSONArray("success");
        JSONObject balanceStatus = new JSONObject();
        for (int i = 0; i < fail.length(); i++) {
            JSONObject failObj = fail.getJSONObject(i);
            String payMode = failObj.getString("pay_mode");
            String message = failObj.getString("message");
            // Each pay mode maps to an object holding up to three messages, for example
            // {"cash":{"fail":...,"success":...}}. A pay mode repeated within one array keeps its
            // last message.
            if (!balanceStatus.has(payMode)) {
                balanceStatus.put(payMode, new JSONObject());
            }
            balanceStatus.getJSONObject(payMode).put("fail", message);
        }
        for (int i = 0; i < noti.length(); i++) {
            JSONObject notificationObj = noti.getJSONObject(i);
            String payMode = notificationObj.getString("pay_mode");
            String message = notificationObj.getString("message");
            if (!balanceStatus.has(payMode)) {
                balanceStatus.put(payMode, new JSONObject());
            }
            balanceStatus.getJSONObject(payMode).put("notification", message);
        }
        for (int i = 0; i < success.length(); i++) {
            JSONObject successObj = success.getJSONObject(i);
            String payMode = successObj.getString("pay_mode");
            String message = successObj.getString("message");
            if (!balanceStatus.has(payMode)) {
                balanceStatus.put(payMode, new JSONObject());
            }
            balanceStatus.getJSONObject(payMode).put("success", message);
        }
        PrefsHelper.writeString(this.context, PrefsHelper.cashPayInfoPrefs, "balance", balanceStatus.toString());
    }

    private void saveBannerList(JSONArray bannerList, String prefsKey) {
        JSONArray processedBannerList = new JSONArray();
        for (int i = 0; i < bannerList.length(); i++) {
            // A malformed banner is logged and skipped, and the rest are still saved.
            try {
                JSONObject bannerItem = bannerList.getJSONObject(i);
                String type = bannerItem.getString("type");
                String content = bannerItem.getString("content");
                String enableMode = bannerItem.getString("enable_mode");
                String action = bannerItem.getString("action");
                // Server positions start at 1 and are stored starting at 0. Example: 1 becomes 0.
                int position = bannerItem.getInt("position") - 1;
                processedBannerList.put(new BannerItem(content, type, action, position, enableMode).toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        PrefsHelper.writeString(this.context, PrefsHelper.cashPayInfoPrefs, prefsKey, processedBannerList.toString());
    }

    private void saveEnterConfig(JSONObject config) throws JSONException {
        String qrUrl = config.getString("qr_url");
        String payStateUrl = config.getString("pay_state_url");
        String payLogUrl = config.getString("pay_log_url");
        // All reads come before any write, so one missing required key writes nothing from this
        // method.
        String name = config.getString("name");
        String enterTitle = config.getString("Title_enter");
        String enterDesc = config.getString("Desc_enter");
        String enterWarning = config.getString("Enter_alert");
        String alertTitle = config.getString("title_alert");
        String alertDesc = config.getString("Desc_alert");
        String showTitle = config.getString("Title_show");
        String showDesc = config.getString("Desc_show");
        // Only the title and the Enter maximum are optional. The maximum defaults to 9999, and
        // every other key is required.
        String diversifiedTitle = config.optString("pay_get_title", "多元收現金");
        int enterMax = config.optInt("Enter", 9999);
        int enterMin = config.getInt("min");
        PrefsHelper.writeString(this.context, PrefsHelper.cashPayInfoPrefs, "qrUrl", qrUrl);
        PrefsHelper.writeString(this.context, PrefsHelper.cashPayInfoPrefs, "payStateUrl", payStateUrl);
        PrefsHelper.writeString(this.context, PrefsHelper.cashPayInfoPrefs, "payLogUrl", payLogUrl);
        PrefsHelper.writeString(this.context, PrefsHelper.cashPayInfoPrefs, "name", name);
        PrefsHelper.writeString(this.context, PrefsHelper.cashPayInfoPrefs, "enterTitle", enterTitle);
        PrefsHelper.writeString(this.context, PrefsHelper.cashPayInfoPrefs, "enterDesc", enterDesc);
        PrefsHelper.writeString(this.context, PrefsHelper.cashPayInfoPrefs, "enterWarning", enterWarning);
        PrefsHelper.writeString(this.context, PrefsHelper.cashPayInfoPrefs, "alertTitle", alertTitle);
        PrefsHelper.writeString(this.context, PrefsHelper.cashPayInfoPrefs, "alertDesc", alertDesc);
        PrefsHelper.writeString(this.context, PrefsHelper.cashPayInfoPrefs, "showTitle", showTitle);
        PrefsHelper.writeString(this.context, PrefsHelper.cashPayInfoPrefs, "showDesc", showDesc);
        PrefsHelper.writeInt(this.context, PrefsHelper.cashPayInfoPrefs, "inputMax", enterMax);
        PrefsHelper.writeInt(this.context, PrefsHelper.cashPayInfoPrefs, "inputMin", enterMin);
        PrefsHelper.writeString(this.context, PrefsHelper.cashPayInfoPrefs, "diversifiedTitle", diversifiedTitle);
    }

    private void saveDiversifiedPayList(JSONArray diversifiedPayList) throws JSONException {
        JSONArray processedList = new JSONArray();
        for (int i = 0; i < diversifiedPayList.length(); i++) {
            // Unlike saveBannerList, one bad item throws out of the method, so nothing is written
            // for this list.
            JSONObject bannerItem = diversifiedPayList.getJSONObject(i);
            String content = bannerItem.getString("title");
            String btTextColor = bannerItem.getString("button_text_color");
            String btBgColor = bannerItem.getString("button_color");
            String btText = bannerItem.getString("button_text");
            String action = bannerItem.getString("action");
            String type = bannerItem.getString("type");
            processedList.put(new DiversifiedPayItem(content, btTextColor, btBgColor, btText, action, type).toString());
        }
        PrefsHelper.writeString(this.context, PrefsHelper.cashPayInfoPrefs, "DiversifiedPayList", processedList.toString());
    }

    private void savePayMethodList(JSONObject config) throws JSONException {
        JSONArray payMethodArray = config.getJSONArray("pay_method_list");
        // Stored as the raw array text, with no per-item processing.
        PrefsHelper.writeString(this.context, PrefsHelper.cashPayInfoPrefs, "payMethodList", payMethodArray.toString());
    }

    protected String fetchConfig(String... urls) {
        Logger2.log(LOG_TAG + " LoadService API Started");
        OkHttpClient client = HttpUtils.createDefaultClient();
        try {
            Uri.Builder uriBuilder = Uri.parse(this.url).buildUpon();
            uriBuilder.appendQueryParameter("name", "cash_pay_json");
            uriBuilder.appendQueryParameter("appId", "YOUR_APP_ID");
            uriBuilder.appendQueryParameter("os_type", "android");
            uriBuilder.appendQueryParameter("drv_role", GlobalState.driverRole);
            uriBuilder.appendQueryParameter("version", "");
            uriBuilder.appendQueryParameter("virtualAppId", GlobalState.virtualAppId);
            this.url = uriBuilder.build().toString();
            // execute() blocks, so this must run off the main thread, as doInBackground does. Any
            // failure, including a missing body, is caught and leaves result unchanged.
            this.result = client.newCall(HttpUtils.buildGetRequest(this.url)).execute().body().string();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this.result;
    }

    protected void handleResult(String response) {
        super.onPostExecute(response);
        try {
            // All steps share one try and run in this order. A missing or mistyped key stops every
            // later save, while earlier saves stay written.
            JSONObject config = new JSONObject(response);
            JSONArray bannerList = config.getJSONArray("pay_list");
            JSONArray diversifiedPayList = config.getJSONArray("pay_get_list");
            saveBannerList(bannerList, "pay_list");
            saveDiversifiedPayList(diversifiedPayList);
            saveEnterConfig(config);
            handleVer2Patch(config);
            saveBalance(config);
            savePayMethodList(config);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logger2.log(LOG_TAG + " LoadService API end");
        // Runs whether or not parsing succeeded.
        this.callback.onTaskDone();
    }

    @Override
    protected Object doInBackground(Object[] objArr) {
        return fetchConfig();
    }

    @Override
    protected void onPostExecute(Object response) {
        // Runs on the main thread with the response body, or with the empty string if the request
        // failed.
        handleResult((String) response);
    }
}
