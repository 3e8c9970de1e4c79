package app.api;

import android.os.Handler;
import android.os.Looper;

import app.net2.HttpUtils;
import app.useragent.ResultCallback;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Sends the driver's feature toggles ({dphtype: {on: [...], off: [...]}}) and hands the server's
 * message, or the failure text, to onResult on the main thread.
 */
public class SettingsSaveTask extends Thread {
    private static final String URL = "https://api.example/api/v1.1/drvskill/setdrvdphfeatures";
    private final String dphType;
    private final String mid;
    private final JSONObject settings;
    private final ResultCallback onResult;

    public SettingsSaveTask(String dphType, String mid, JSONObject settings, ResultCallback onResult) {
        this.dphType = dphType;
        this.mid = mid;
        this.settings = settings;
        this.onResult = onResult;
    }

    @Override
    public void run() {
        String message;
        try {
            JSONObject body = new JSONObject();
            body.put("mid", mid);
            body.put("dphtype", dphType);
            body.put("features", settings);
            Request request = HttpUtils.buildJsonPutRequest(URL, HttpUtils.toJsonBody(body));
            try (Response response = HttpUtils.createClient(5000L).newCall(request).execute()) {
                message = new JSONObject(response.body().string()).optString("msg");
            }
        } catch (IOException e) {
            message = "請檢查網路";
        } catch (Exception e) {
            message = "未預期錯誤";
        }
        String shown = message;
        new Handler(Looper.getMainLooper()).post(() -> onResult.onResult(shown));
    }
}
