package app.api;

import android.os.Handler;
import android.os.Looper;

import app.feature.summary.FeatureGroup;
import app.net2.HttpUtils;
import app.useragent.ResultCallback;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the driver's dispatch feature toggles: one FeatureGroup per dispatch type. start() runs
 * the request on its own thread; onSuccess gets the list of groups and onError the message to
 * show, both on the main thread.
 */
public class SettingsLoadTask extends Thread {
    private static final String URL = "https://api.example/api/v1.1/drvskill/getdrvdphfeatures";
    private final String mid;
    private final String dphType;
    private final ResultCallback onSuccess;
    private final ResultCallback onError;

    public SettingsLoadTask(String mid, String dphType, ResultCallback onSuccess, ResultCallback onError) {
        this.mid = mid;
        this.dphType = dphType;
        this.onSuccess = onSuccess;
        this.onError = onError;
    }

    @Override
    public void run() {
        Handler main = new Handler(Looper.getMainLooper());
        try {
            JSONObject body = new JSONObject();
            body.put("mid", mid);
            body.put("dphtype", dphType);
            body.put("language", "zh-TW");
            Request request = HttpUtils.buildJsonPutRequest(URL, HttpUtils.toJsonBody(body));
            JSONObject json;
            try (Response response = HttpUtils.createClient(5000L).newCall(request).execute()) {
                json = new JSONObject(response.body().string());
            }
            if (!"OK".equals(json.optString("status"))) {
                String msg = json.optString("msg");
                main.post(() -> onError.onResult(msg));
                return;
            }
            JSONArray groups = json.getJSONArray("data");
            ArrayList<FeatureGroup> items = new ArrayList<>();
            for (int i = 0; i < groups.length(); i++) {
                items.add(new FeatureGroup(groups.getJSONObject(i)));
            }
            main.post(() -> onSuccess.onResult(items));
        } catch (IOException e) {
            main.post(() -> onError.onResult("請檢查網路"));
        } catch (Exception e) {
            main.post(() -> onError.onResult("未預期錯誤"));
        }
    }
}
