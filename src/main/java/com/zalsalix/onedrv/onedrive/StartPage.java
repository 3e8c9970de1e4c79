package com.zalsalix.onedrv.onedrive;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalsalix.onedrv.onedrive.ui.register.RecommendActivity;
import com.zalsalix.onedrv.onedrive.ui.register.WaitVerifyActivity;

import org.json.JSONObject;

import java.util.UUID;

import app.net2.LoginConfig;
import app.net2.LoginState;
import app.net2.PrefsHelper;
import app.menuconfig.ServiceConfig;
import app.state.GlobalState;

/**
 * The launcher: logs the device in under its stored UUID (made once on first start) and opens the
 * screen its login state calls for: the permission and service loading screens when the driver
 * may work, the registration steps while a licence is to be uploaded or verified. Any other
 * answer stays here with a retry button. Launch extras (a push's page and para) are handed on.
 */
public class StartPage extends AppCompatActivity {

    private static volatile LoginState loginStatus;

    private TextView statusText;
    private Button retryButton;

    /** The state the last login check reported, kept for the next start. */
    public static void updateLoginStatus(LoginState status) {
        loginStatus = status;
    }

    /**
     * Keeps what a login answer tells about the driver: its message (shown when the licence is
     * refused) and, from "data", the ids the app sends back up and the driver's function switches.
     * "data" holds them under the names MainActivity.buildHelpJson and the bid, start-up and zone
     * requests send them back under, ServiceConfig's keys, and the dispatch socket's "host" and "port".
     */
    public static void keepLoginAnswer(JSONObject answer) {
        GlobalState.loginFailedMessage = answer.optString("msg");
        JSONObject data = answer.optJSONObject("data");
        if (data == null) return;
        GlobalState.driverMid = data.optString("mid");
        GlobalState.gprsNo = data.optString("gprsno");
        GlobalState.carNo = data.optString("carNo");
        GlobalState.driverMvpn = data.optString("mvpn");
        GlobalState.nickname = data.optString("pin12");
        GlobalState.shiftId = data.optString("pin10");
        GlobalState.billingCode = data.optString("drvSet");
        GlobalState.driverRole = data.optString("drvRole");
        GlobalState.accountName = data.optString("applicant");
        GlobalState.contactName = data.optString("teamRole");
        GlobalState.fleetId = data.optString("fleet");
        GlobalState.virtualAppId = data.optString("vAppId");
        GlobalState.virtualOpenTarget = data.optString("vOpenTarget");
        GlobalState.newOrderFlag = data.optString("noMeter");
        GlobalState.carId = data.optString("carid");
        GlobalState.pointsText = data.optString("chat_fun", "0");
        GlobalState.channelId = data.optString("guarantee_id");
        GlobalState.mapStyle = data.optString("fake_fleetid");
        GlobalState.serviceConfig = new ServiceConfig(data);
        GlobalState.serverHost = data.optString("host");
        GlobalState.serverPort = data.optString("port");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start_page);
        statusText = findViewById(R.id.start_status);
        retryButton = findViewById(R.id.start_retry);
        retryButton.setOnClickListener(v -> login());
        login();
    }

    private String deviceUuid() {
        String uuid = PrefsHelper.readString(this, PrefsHelper.dphVarsPrefs, "UUID", "");
        if (uuid == null || uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString();
            PrefsHelper.writeString(this, PrefsHelper.dphVarsPrefs, "UUID", uuid);
        }
        return uuid;
    }

    private void login() {
        retryButton.setVisibility(View.GONE);
        statusText.setText("登入中…");
        LoginConfig.login(this, deviceUuid(), loginCallback);
    }

    private void showProblem(String message) {
        if (isFinishing()) return;
        statusText.setText(message);
        retryButton.setVisibility(View.VISIBLE);
    }

    private void open(Class<?> screen, Intent intent) {
        intent.setClass(this, screen);
        Bundle extras = getIntent().getExtras();
        // The registration screen reads a push's page and param as one "event" bundle, the others flat.
        if (extras != null && screen == RecommendActivity.class) intent.putExtra("event", extras);
        else if (extras != null) intent.putExtras(extras);
        startActivity(intent);
        finish();
    }

    private void route(LoginState state) {
        switch (state) {
            case OK:
            case OPEN_OK:
                open(LoadPermissionActivity.class, new Intent());
                break;
            case WAIT_UPLOAD:
            case OPEN_OK_UPLOAD:
            case OPEN_STOP_UPLOAD:
                open(RecommendActivity.class, new Intent()
                        .putExtra("LOGIN_STATE", LoginConfig.LoginState.WAIT_UPLOAD.ordinal())
                        .putExtra("FROM_START_PAGE", true));
                break;
            case WAIT_VERIFY:
            case OPEN_FAIL:
            case OPEN_OK_VERIFY:
            case OPEN_STOP_VERIFY:
                open(WaitVerifyActivity.class, new Intent());
                break;
            default:
                showProblem("登入失敗（" + state.getLabel() + "）");
        }
    }

    private final LoginConfig.LoginCallback loginCallback = new LoginConfig.LoginCallback() {
        @Override
        public void onAnswer(JSONObject answer) {
            keepLoginAnswer(answer);
        }

        @Override
        public void onSuccess() {
            updateLoginStatus(LoginState.OK);
            route(LoginState.OK);
        }

        @Override
        public void onState(String state) {
            LoginState loginState = LoginState.Companion.fromLabel(state);
            updateLoginStatus(loginState);
            route(loginState);
        }

        @Override
        public void onError() {
            showProblem("連線逾時，請稍後再試");
        }

        @Override
        public void onFailure() {
            showProblem("登入失敗，請確認網路連線");
        }

        @Override
        public void onNoLoginAlert(JSONObject obj) {
            showProblem(obj.optString("msg", "無法登入"));
        }
    };
}
