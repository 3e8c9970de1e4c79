package app.net2;

import android.app.Activity;

import app.state.GlobalState;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InterruptedIOException;

import okhttp3.Request;

/**
 * The driver's login progress as the screens track it, and the device login: the stored UUID is
 * sent and the server answers with a login state label (see {@link app.net2.LoginState}).
 */
public abstract class LoginConfig {

    /** The device login, on the dispatch host beside svc/cgi/get.do/midLogin. */
    static final String LOGIN_URL = "https://api.dispatch.example/svc/cgi/get.do/uuidLogin";

    /**
     * Sends one login request for the device and returns the server's answer. The client is
     * HttpUtils.getClient(), so the app.backend setting reaches it. It sends the app fields as the
     * other tasks do, the CA file under its prefs key and the push token as "tokenFcm".
     */
    public static JSONObject request(String uuid, String caFileName, String fcmToken) throws IOException, JSONException {
        JSONObject params = new JSONObject();
        params.put("uuid", uuid);
        params.put("appVer", "1.11.52");
        params.put("appCode", 1115213);
        params.put("appId", "YOUR_APP_ID");
        params.put("os_type", "android");
        params.put("ca_file_name", caFileName == null ? "" : caFileName);
        params.put("tokenFcm", fcmToken == null ? "" : fcmToken);
        Request request = HttpUtils.buildJsonPutRequest(LOGIN_URL, HttpUtils.toJsonBody(params));
        String body = HttpUtils.getClient().newCall(request).execute().body().string();
        return new JSONObject(body);
    }

    /**
     * Hands a login answer to the callback: status "OK" with state "OK" (or none) is a success,
     * another state is reported by its label; status "ERR" with an "alert" object asks for that
     * alert; anything else is a failure.
     */
    public static void handleAnswer(LoginCallback callback, JSONObject answer) {
        callback.onAnswer(answer);
        String status = answer.optString("status");
        if (status.equals("OK")) {
            String state = answer.optString("state", "OK");
            if (state.isEmpty() || state.equals("OK")) {
                callback.onSuccess();
            } else {
                callback.onState(state);
            }
        } else if (status.equals("ERR") && answer.optJSONObject("alert") != null) {
            callback.onNoLoginAlert(answer.optJSONObject("alert"));
        } else {
            callback.onFailure();
        }
    }

    /**
     * Logs the device in under uuid off the main thread; the callback runs on the activity's UI
     * thread: onError on a timeout, onFailure when the request fails or its answer can't be read.
     */
    public static void login(Activity activity, String uuid, LoginCallback callback) {
        String caFileName = PrefsHelper.readString(activity, PrefsHelper.dphVarsPrefs, "ca_file_name", "");
        new Thread(() -> {
            try {
                JSONObject answer = request(uuid, caFileName, GlobalState.fcmToken);
                activity.runOnUiThread(() -> handleAnswer(callback, answer));
            } catch (InterruptedIOException e) {
                activity.runOnUiThread(callback::onError);
            } catch (IOException | JSONException | RuntimeException e) {
                activity.runOnUiThread(callback::onFailure);
            }
        }).start();
    }

    /** Passed between screens by ordinal, so the order of the entries must stay. */
    public enum LoginState {
        NO_LOGIN,
        WAIT_UPLOAD,
        WAIT_VERIFY,
        OPEN_FAILED,
        LOGIN_OK
    }

    /** Outcome of a login request. */
    public interface LoginCallback {
        /** Every answer that could be read, before its outcome is reported. */
        default void onAnswer(JSONObject answer) {
        }

        /** The server answered with a login state label, e.g. "openOk". */
        void onState(String state);

        /** The request timed out. */
        void onError();

        /** The request failed or its answer could not be read. */
        void onFailure();

        void onSuccess();

        /** The server answered with an alert to show instead of logging in. */
        void onNoLoginAlert(JSONObject obj);
    }
}
