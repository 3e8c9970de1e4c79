package ui;

import java.util.function.Function;

import app.net2.HttpUtils;
import app.state.GlobalState;
import okhttp3.Response;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts collecting a work's fare (the driver's 收款 key): sends the work id with its "autofix"
 * and "nometer" flags and hands the server's answer ({"status", "data"}) to the first callback, or
 * the failure text to the second. Runs on a thread of its own, and so do the callbacks.
 */
public class PaymentRequestTask {
    // A JSON PUT beside widPayAppNotInCar.
    private static final String URL = "https://api.example/ccapp/cgi/get.do/widPayAbBtn";

    private final JSONObject params = new JSONObject();

    public PaymentRequestTask withParams(String workId, String route, String noMeter) {
        try {
            params.put("work_id", workId).put("mid", GlobalState.driverMid).put("route", route).put("nometer", noMeter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public void onResult(Function<JSONObject, Object> onAnswer, Function<String, Object> onFail) {
        new Thread(() -> {
            try (Response response = HttpUtils.getClient()
                    .newCall(HttpUtils.buildJsonPutRequest(URL, HttpUtils.toJsonBody(params))).execute()) {
                onAnswer.apply(new JSONObject(response.body().string()));
            } catch (Exception e) {
                onFail.apply(String.valueOf(e.getMessage()));
            }
        }).start();
    }
}
