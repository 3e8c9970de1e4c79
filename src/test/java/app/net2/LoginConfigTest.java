package app.net2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import app.state.GlobalState;

import common.LoginApi;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.LocalBackend;

/** The device login: the stored UUID goes to the dispatch host, its answer picks the callback. */
@RunWith(RobolectricTestRunner.class)
public class LoginConfigTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();

    /** Records which callback ran ("state:LABEL", "success", "alert:MSG", "failure", "error"). */
    private static class Recorder implements LoginConfig.LoginCallback {
        volatile String outcome;
        public void onState(String state) { outcome = "state:" + state; }
        public void onError() { outcome = "error"; }
        public void onFailure() { outcome = "failure"; }
        public void onSuccess() { outcome = "success"; }
        public void onNoLoginAlert(JSONObject obj) { outcome = "alert:" + obj.optString("msg"); }
    }

    private String login(String answer) throws Exception {
        backend.reply(answer);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Recorder recorder = new Recorder();
        LoginConfig.login(activity, "uuid-1", recorder);
        long deadline = System.currentTimeMillis() + 10000;
        while (recorder.outcome == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return recorder.outcome;
    }

    @Test
    public void loginSendsTheUuidAndThePushTokenAndReportsTheServersState() throws Exception {
        GlobalState.fcmToken = "fcm-1";
        assertEquals("state:waitVerify", login("{\"status\":\"OK\",\"state\":\"waitVerify\"}"));
        GlobalState.fcmToken = "";
        assertEquals("/svc/cgi/get.do/uuidLogin", backend.path());
        assertEquals("uuid-1", new JSONObject(backend.body()).getString("uuid"));
        assertEquals("fcm-1", new JSONObject(backend.body()).getString("tokenFcm"));
    }

    @Test
    public void answersPickSuccessAlertOrFailure() throws Exception {
        assertEquals("success", login("{\"status\":\"OK\",\"state\":\"OK\"}"));
        assertEquals("alert:停權", login("{\"status\":\"ERR\",\"alert\":{\"msg\":\"停權\"}}"));
        assertEquals("failure", login("{\"status\":\"ERR\",\"msg\":\"x\"}"));
        assertEquals("failure", login("not json"));
    }

    @Test
    public void loginApiReadsTheStateLabelOrTheServersMessage() throws Exception {
        LoginApi api = new LoginApi();
        Result<LoginResult> ok = api.checkLoginState(RuntimeEnvironment.getApplication(),
                new JSONObject("{\"status\":\"OK\",\"state\":\"openFail\",\"data\":{\"a\":1}}"));
        assertEquals(LoginState.OPEN_FAIL, ok.getOrNull().getLoginState());
        assertEquals(1, ok.getOrNull().getExtraJson().getInt("a"));
        Result<LoginResult> err = api.checkLoginState(RuntimeEnvironment.getApplication(),
                new JSONObject("{\"status\":\"ERR\",\"msg\":\"查無裝置\"}"));
        assertTrue(err.isFailure());
        assertEquals("查無裝置", err.errorOrNull());
    }
}
