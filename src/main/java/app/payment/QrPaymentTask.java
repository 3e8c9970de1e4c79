package app.payment;

import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import logging.Logger2;
import app.net2.HttpUtils;
import app.net2.PrefsHelper;
import app.pay.model.GeneratorItem;
import app.pay.model.ItemBase;
import app.pay.model.ItemCache;
import app.pay.model.PaperItem;
import app.pay.model.QrSigningItem;
import app.pay.model.RecommendItem;
import app.pay.model.SigningItem;
import app.pay.model.ThirdPayItem;
import app.pay.model.WebItem;
import app.state.GlobalState;

import android.content.Context;
import android.os.AsyncTask;

import com.zalsalix.onedrv.onedrive.Exception.ApiErrorException;
import com.zalsalix.onedrv.onedrive.LoadServiceActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests the payment item list and caches it in preferences when the server marks it new.
 * Otherwise it rebuilds shared state from the cached copy. The callback always runs, on the main
 * thread.
 */
public class QrPaymentTask extends AsyncTask<String, Void, String> {
    final String TAG = QrPaymentTask.class.getSimpleName();
    String apiUrl;
    Context context;
    private LoadServiceActivity.TaskFinishedCallback callback;
    String requestLog;
    String response;
    private final String typeQr = "QR";
    private final String typePaper = "PAPER";
    private final String typeWeb = "WEB";
    private final String typeRecommend = "RECOMMEND";
    private final String typeSign = "SIGN";
    private final String typeQrSign = "QR_SIGN";
    private final String typeThirdPay = "THIRD_PAY";
    private boolean testMode = false;

    public QrPaymentTask(Context context, LoadServiceActivity.TaskFinishedCallback callback) {
        this.apiUrl = "https://oneapi.taxi-service.example/oneWeb/cgi/get.do/oneDrvJsonGetWithOsType";
        this.response = "";
        this.context = context;
        this.callback = callback;
        // Test mode needs both the QrTest flag and carpool. It blanks the version and sends appId
        // "test".
        this.testMode = PrefsHelper.readBoolean(context, PrefsHelper.testPrefs, "QrTest", false) && GlobalState.isCarpool();
    }

    private JSONObject buildRequestBody(Context context) throws JSONException {
        String prefs = PrefsHelper.readString(context, PrefsHelper.generatorQrListPrefs, "version", "");
        JSONObject jSONObject = new JSONObject();
        jSONObject.put("version", prefs);
        if (this.testMode) {
            jSONObject.put("version", "");
        }
        jSONObject.put("open_target", "");
        jSONObject.put("appId", "YOUR_APP_ID");
        if (this.testMode) {
            jSONObject.put("appId", "test");
        }
        jSONObject.put("os_type", "android");
        jSONObject.put("virtualOpenTarget", GlobalState.virtualOpenTarget);
        jSONObject.put("virtualAppId", GlobalState.virtualAppId);
        // Hard-coded. ThirdPayTask sends the same value as appVer.
        jSONObject.put("app_version", "1.11.52");
        jSONObject.put("name", "QrJson");
        return jSONObject;
    }

    private String formatRequestLog(String url, JSONObject body) {
        return "METHOD:POST\nurl:" + url + "\nbody:" + body.toString();
    }

    /**
     * Keys are prefix plus array index. Null entries are skipped without renumbering: [obj, null,
     * obj] with "Offset" gives Offset0 and Offset2.
     */
    private void parseOffsets(HashMap cache, JSONArray offsets, String prefix) throws JSONException {
        if (offsets != null) {
            for (int i = 0; i < offsets.length(); i++) {
                JSONObject offset = offsets.optJSONObject(i);
                if (offset != null) {
                    ItemCache.Section sec = new ItemCache.Section(offset);
                    cache.put(prefix + i, sec);
                }
            }
        }
    }

    private void parseEntry(HashMap cache, JSONObject root, String key) throws JSONException {
        // Throws if the key is missing, which stops parsing of the rest.
        JSONObject obj = root.getJSONObject(key);
        cache.put(key, new ItemCache.Section(obj));
    }

    private ItemBase parseItem(JSONObject item) throws JSONException {
        // A missing or unknown Type returns null, which the caller skips.
        String type = item.optString("Type", "");

        switch (type) {
            case "THIRD_PAY":
                return new ThirdPayItem(item);
            case "RECOMMEND":
                return new RecommendItem(item);
            case "QR":
                return new GeneratorItem(item);
            case "WEB":
                return new WebItem(item);
            case "SIGN":
                return new SigningItem(item);
            case "PAPER":
                return new PaperItem(item);
            case "QR_SIGN":
                return new QrSigningItem(item);
            default:
                return null;
        }
    }

    private void logError(String log, String response, Exception error) {
        Logger2.log(log);
        Logger2.log(response);
        Logger2.logException(error);
    }

    protected String requestQr(String... params) {
        Logger2.log(this.TAG + " LoadService API Started");
        OkHttpClient client = HttpUtils.getClient();
        try {
            JSONObject body = buildRequestBody(this.context);
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), body.toString());
            Response response = client.newCall(HttpUtils.buildJsonPutRequest(this.apiUrl, requestBody)).execute();
            this.requestLog = formatRequestLog(this.apiUrl, body);
            // On failure, response keeps its initial "". The JSON parse in handleResponse then
            // fails and falls back to the cache.
            this.response = response.body().string();
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return this.response;
    }

    protected void handleResponse(String result) {
        super.onPostExecute(this.response);
        // A new list is cached; otherwise the last cached list is used
        String jsonStr;
        try {
            JSONObject json = new JSONObject(this.response);
            String status = json.optString("status", "ERR");
            String verStatus = json.optString("ver_status", "valid");
            // Missing fields default to "ERR" and "valid", so only an explicit OK with ver_status
            // "new" replaces the cache.
            if (status.equals("OK") && verStatus.equals("new")) {
                jsonStr = this.response;
                String version = json.optString("version");
                PrefsHelper.writeString(this.context, PrefsHelper.generatorQrListPrefs, "data", this.response);
                PrefsHelper.writeString(this.context, PrefsHelper.generatorQrListPrefs, "version", version);
            } else {
                // With nothing cached, "{}" fails the check below and the shared collections keep
                // their contents.
                jsonStr = PrefsHelper.readString(this.context, PrefsHelper.generatorQrListPrefs, "data", "{}");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            jsonStr = PrefsHelper.readString(this.context, PrefsHelper.generatorQrListPrefs, "data", "{}");
        }
        try {
            JSONObject listJson = new JSONObject(jsonStr);
            String status = listJson.optString("status", "ERR");
            String verStatus = listJson.optString("ver_status", "valid");
            // The cache is written only for replies that passed this same test, so cached data
            // passes it too.
            if (status.equals("OK") && verStatus.equals("new")) {
                HashMap dataContent = GlobalState.connectionManager.getItemsById();
                dataContent.clear();
                JSONObject DataContent = listJson.getJSONObject("DataContent");
                Iterator it = DataContent.keys();
                while (it.hasNext()) {
                    JSONArray itemsOfType = DataContent.getJSONArray((String) it.next());
                    int i = 0;
                    while (i < itemsOfType.length()) {
                        JSONObject item = itemsOfType.getJSONObject(i);
                        ItemBase parsed = parseItem(item);
                        if (parsed != null) {
                            // Items are keyed by itemId across all types, so a later duplicate id
                            // replaces the earlier item.
                            dataContent.put(parsed.itemId, parsed);
                        }
                        i++;
                    }
                }
                // Qr, Recommend, QrJsonHidden and Offset are all required. A missing one throws
                // and is logged below.
                JSONArray sections = listJson.getJSONArray("Qr");

                ArrayList qrList = GlobalState.connectionManager.getSections();
                qrList.clear();
                for (int i = 0; i < sections.length(); i++) {
                    JSONObject section = sections.getJSONObject(i);
                    qrList.add(new ItemCache.Section(section));
                }
                HashMap othersData = GlobalState.connectionManager.getExtraItems();
                othersData.clear();
                parseEntry(othersData, listJson, "Recommend");
                parseEntry(othersData, listJson, "QrJsonHidden");
                parseOffsets(othersData, listJson.getJSONArray("Offset"), "Offset");
            } else {
                String msg = listJson.optString("msg", "無錯誤訊息");
                logError(this.requestLog, this.response, new ApiErrorException(ApiErrorException.ErrorReason.API_RESPONSE_ERROR, msg));
            }
        } catch (JSONException e) {
            logError(this.requestLog, this.response, e);
        } finally {
            Logger2.log(this.TAG + " LoadService API end");
            // In finally so the callback runs on every path, including parse errors.
            this.callback.onTaskDone();
        }
    }

    @Override
    protected String doInBackground(String... params) {
        return requestQr(params);
    }

    @Override
    protected void onPostExecute(String o) {
        // handleResponse reads this.response rather than o. Both hold what doInBackground
        // returned.
        handleResponse(o);
    }
}
