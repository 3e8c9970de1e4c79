/*
 * Drives the screen shown while a login waits for review. On each start it shows the waiting state
 * and, if an order number is set, sends a verify request with the stored UUID. A background
 * countdown thread sends it again once 30 seconds of resumed time pass without a reset. Results
 * arrive through verifyCallback or as a wait_inspect page event and switch the screen between
 * waiting, open failed and login ok. Each of these states sets the step indicator, buttons and
 * click targets, then loads its title and message with a LoginStateTask. A loading dialog is shown
 * before each request or task and dismissed when it answers.
 */
package com.zalsalix.onedrv.onedrive.ui.Login;

import K6.WaitVerifyBinding;

import Q6.AppState;

import Y6.StepIndicator;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.zalsalix.onedrv.onedrive.LoadPermissionActivity;
import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.MainApplication;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.RecommendActivity;
import com.zalsalix.onedrv.onedrive.StartPage;
import com.zalsalix.onedrv.onedrive.WebViewActivity;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask;

import d6.DialogFactory;

import j5.DataEvent;

import java.util.regex.Pattern;

import k5.LoginEvent;

import m6.LoadingDialogs;

import o5.PrefsHelper;
import o5.VerifyRequest;
import o5.VerifyResult;
import o5.ColorResolver;
import o5.LoginStateTask;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class WaitVerifyActivity extends androidx.appcompat.app.AppCompatActivity {

    private static final String logTag = "WaitVerifyActivity";

    /**
     * Seconds left before the next automatic verify request. It is static, so every instance and
     * the countdown thread share it, and it is guarded by the class lock in resetCountdown and the
     * countdown loop.
     */
    private static int countdown = 30;
    /**
     * True only between onResume and onPause; the countdown thread reads it so that time spent
     * paused does not count toward the next request.
     */
    private static volatile boolean resumed = false;

    /**
     * Synchronized on the class, the same lock the countdown loop takes, so a reset cannot
     * interleave with a decrement-and-check. Each callback branch and each new request calls it,
     * restarting the full 30 seconds.
     */
    private static synchronized void resetCountdown() {
        countdown = 30;
    }

    private WaitVerifyBinding binding;
    private Activity activity;
    private Dialog loadingDialog;
    private Dialog helpDialog;
    /**
     * Started in onCreate and stopped by interrupt in onDestroy or when approval arrives.
     */
    private Thread countdownThread;
    private StepIndicator stepIndicator;
    /**
     * Read from the UPLOAD_IS_CHANGE_LICENSE extra in onCreate; it picks the text key and the
     * button target in showLoginOk.
     */
    private boolean isLicenseChange = false;

    /**
     * Current screen state; its ordinal is sent to RecommendActivity as LOGIN_STATE.
     */
    private VerifyRequest.VerifyState state = VerifyRequest.VerifyState.WAIT_VERIFY;

    View.OnClickListener recommendClickListener = view -> onRecommendClick(view);

    View.OnClickListener helpClickListener = view -> onHelpClick(view);

    /**
     * Receives VerifyRequest results. Every branch posts the dialog dismissal to the UI thread and
     * resets the countdown, so the next automatic request comes 30 resumed seconds after the last
     * answer.
     */
    VerifyRequest.VerifyCallback verifyCallback = new VerifyRequest.VerifyCallback() {
        @Override
        public void onApproved() {
            // 通过审核
            runOnUiThread(() -> hideLoadingOnApproved());

            resetCountdown();
            AppState.isVerified = true;
            // Stops the polling thread; once it ends, no further automatic requests are sent.
            countdownThread.interrupt();
            showLoginOk("openOk");
        }

        @Override
        public void onPending() {
            // 等待审核
            runOnUiThread(() -> hideLoadingOnPending());

            resetCountdown();
            showWaitVerify("waitVerify");
        }

        @Override
        public void onFailure() {
            runOnUiThread(() -> hideLoadingOnFailure());

            resetCountdown();
            showWaitVerify("waitVerify");
        }

        @Override
        public void onResponse(JSONObject jSONObject) {
            runOnUiThread(() -> hideLoadingOnResponse());

            resetCountdown();
        }

        @Override
        public void onVerifyStatus(String str) {
            runOnUiThread(() -> hideLoadingOnStatus());

            resetCountdown();
            // str must not be null. openOk is handled like onApproved, openFail shows the failed
            // screen, and any other value falls back to the waiting screen.
            if (str.equals("openOk")) {
                AppState.isVerified = true;
                countdownThread.interrupt();
                showLoginOk("openOk");

            } else if (str.equals("openFail")) {
                showOpenFailed(str);

            } else {
                showWaitVerify("waitVerify");
            }
        }
    };

    /**
     * Ticks once a second. Example: starting from 30 with the screen resumed, the value reaches 0
     * after 30 ticks and a request is posted to the UI thread; while paused the value holds. It
     * fires only on the tick that lands exactly on 0, so each later request depends on a reset
     * from a callback or from onStart.
     */
    Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            try {
                while (true) {
                    Thread.sleep(1000);

                    boolean fire;
                    synchronized (WaitVerifyActivity.class) {
                        if (resumed) {
                            countdown -= 1;
                        }
                        fire = countdown == 0;
                    }

                    if (fire) {
                        runOnUiThread(() -> onCountdownEnd());
                    }
                }

            } catch (InterruptedException e) {
                // An interrupt from onDestroy or from approval ends the loop and the thread.
                e.printStackTrace();
            }
        }

        private void onCountdownEnd() {
            startVerifyRequest();
        }
    };

    private void onRecommendClick(View view) {
        Intent intent = new Intent(this, RecommendActivity.class);
        intent.putExtra("LOGIN_STATE", state.ordinal());
        activity.startActivity(intent);
        finish();
    }

    private void onHelpClick(View view){
        // A non-empty helpUrl preference opens that page in WebViewActivity. Otherwise the dialog
        // is shown, which exists only if helpMsg resolved to a non-empty string in onCreate.
        String url = PrefsHelper.getString(this, PrefsHelper.PREFS_NAME, "helpUrl", "");
        if (url.length() != 0) {
            Intent intent = new Intent(WaitVerifyActivity.this, WebViewActivity.class);
            intent.putExtra("url", url);
            startActivity(intent);

        } else if (helpDialog != null) {
            helpDialog.show();
        }
    }

    private void onUpdateDataClick(View view) {
        Intent intent = new Intent(this, RecommendActivity.class);
        activity.startActivity(intent);
        finish();
    }

    private void onFinishClick(View view) {
        closeFlow();
    }

    private void onContinueClick(View view) {
        startNextActivity();
    }

    private void onExitAppClick(View view) {
        // finishAndRemoveTask closes the task, then System.exit ends the whole process, the
        // countdown thread included.
        finishAndRemoveTask();
        System.exit(0);
    }

    private void startVerifyRequest() {
        // The UUID comes from the DPH_VARS preferences and is an empty string when unset.
        SharedPreferences prefs = getSharedPreferences("DPH_VARS", 0);
        String uuid = prefs.getString("UUID", "");

        // The dialog is shown before the request so that each verifyCallback branch has one to
        // dismiss.
        showLoading();
        VerifyRequest.startVerify(this, uuid, verifyCallback);
    }

    private void closeFlow() {
        // Starts the application's socket service before closing; the license-change path uses
        // this instead of startNextActivity.
        MainApplication mainApplication = (MainApplication) getApplication();
        mainApplication.startSocketService();

        finish();
    }

    private void showOpenFailed(String webViewErrorTip) {
        state = VerifyRequest.VerifyState.OPEN_FAILED;
        ColorResolver.resolve(this, R.string.errorTip);

        // Matches e-mail addresses so that Linkify turns them into mailto: links in the message.
        Pattern pattern = Pattern.compile("([a-zA-Z0-9._-]+@[a-zA-Z0-9._-]+\\.[a-zA-Z0-9_-]+)");
        Linkify.addLinks(this.binding.messageText, pattern, "mailto:");

        this.stepIndicator.setStep(4);
        this.binding.primaryButton.setVisibility(View.VISIBLE);
        this.binding.primaryButton.setText("更新資料");

        this.binding.primaryButton.setOnClickListener(this::onUpdateDataClick);
        this.binding.secondaryButton.setVisibility(View.GONE);

        showLoading();
        new LoginStateTask(this, "login_state", webViewErrorTip, new AbsAsyncTask.AbsTaskCallback() {
            @Override
            public void onResult(Object data) {
                onSuccess((VerifyResult) data);
            }

            public void onSuccess(VerifyResult data) {
                hideLoading();

                binding.titleText.setText(data.getTitle());
                binding.messageText.setText(data.getMessage());
                // setText replaces the text, so links are added again for the new message.
                Linkify.addLinks(binding.messageText, pattern, "mailto:");
            }

            @Override
            public void onFail(String data) {
                hideLoading();
                binding.titleText.setText(R.string.errorTitle);

                String s = ColorResolver.resolve(WaitVerifyActivity.this, R.string.errorTip);
                // Any login failure message held in AppState is appended after the error tip.
                if (AppState.loginFailedMessage.length() != 0) {
                    s += AppState.loginFailedMessage;
                }
                binding.messageText.setText(s);
                Linkify.addLinks(binding.messageText, pattern, "mailto:");
            }
        }).execute();
    }

    private void showLoginOk(String str) {
        state = VerifyRequest.VerifyState.LOGIN_OK;

        // On a license change the button runs closeFlow and the text is loaded with the
        // editSuccess key. Otherwise the button runs startNextActivity and the key is the str
        // passed in.
        if (isLicenseChange) {
            binding.primaryButton.setOnClickListener(this::onFinishClick);

            new LoginStateTask(this, "login_state", "editSuccess", new AbsAsyncTask.AbsTaskCallback() {
                @Override
                public void onResult(Object data) {
                    onSuccess((VerifyResult) data);
                }

                public void onSuccess(VerifyResult data) {
                    hideLoading();

                    binding.titleText.setText(data.getTitle());
                    binding.messageText.setText(data.getMessage());
                }

                @Override
                public void onFail(String data) {
                    hideLoading();

                    binding.titleText.setText("資料送出成功");
                    binding.messageText.setText("您的資料已送出，審查通過後APP上的資料才會更新，請耐心等待。\n\n等待期間您仍可繼續接單，請點擊下方按鈕繼續。");
                }
            }).execute();
        } else {
            binding.primaryButton.setOnClickListener(this::onContinueClick);

            new LoginStateTask(this, "login_state", str, new AbsAsyncTask.AbsTaskCallback() {
                @Override
                public void onResult(Object data) {
                    onSuccess((VerifyResult) data);
                }

                public void onSuccess(VerifyResult data) {
                    hideLoading();

                    binding.titleText.setText(data.getTitle());
                    binding.messageText.setText(data.getMessage());
                }

                @Override
                public void onFail(String data) {
                    hideLoading();

                    binding.titleText.setText(R.string.openTitle);
                    binding.messageText.setText(R.string.openMsg);
                }
            }).execute();
        }

        // Both branches share the step 5 layout, with a single primary button.
        stepIndicator.setStep(5);
        binding.primaryButton.setVisibility(View.VISIBLE);
        binding.primaryButton.setText("下一步");

        binding.secondaryButton.setVisibility(View.GONE);

        showLoading();
    }

    /**
     * Sets the waiting layout, where the primary button exits the app and the secondary one opens
     * RecommendActivity. It then loads the text for the json key and falls back to the built-in
     * waiting texts on failure.
     */
    private void showWaitVerify(String json) {
        state = VerifyRequest.VerifyState.WAIT_VERIFY;

        binding.titleText.setText(R.string.waitVerifyTitle);
        binding.messageText.setText(R.string.waitVerifyMsg);

        stepIndicator.setStep(4);

        binding.primaryButton.setVisibility(View.VISIBLE);
        binding.primaryButton.setText("離開APP");

        binding.primaryButton.setOnClickListener(this::onExitAppClick);

        binding.secondaryButton.setVisibility(View.VISIBLE);
        binding.secondaryButton.setText("更新資料");

        binding.secondaryButton.setOnClickListener(recommendClickListener);

        showLoading();
        new LoginStateTask(this, "login_state", json, new AbsAsyncTask.AbsTaskCallback() {
            @Override
            public void onResult(Object data) {
                onSuccess((VerifyResult) data);
            }

            public void onSuccess(VerifyResult data) {
                hideLoading();

                binding.titleText.setText(data.getTitle());
                binding.messageText.setText(data.getMessage());
            }

            @Override
            public void onFail(String data) {
                hideLoading();

                binding.titleText.setText(R.string.waitVerifyTitle);
                binding.messageText.setText(R.string.waitVerifyMsg);
            }
        }).execute();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        activity = this;
        binding = WaitVerifyBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        binding.header.headerTitle.setText(2131886111);
        binding.header.headerAction.setVisibility(View.VISIBLE);
        binding.header.headerAction.setOnClickListener(helpClickListener);
        binding.header.headerBack.setVisibility(View.GONE);

        loadingDialog = LoadingDialogs.create(activity);

        String str2 = ColorResolver.resolve(this, R.string.helpMsg);
        if (str2.length() != 0) {
            helpDialog = DialogFactory.createMessageDialog(
                    this,
                    getString(R.string.helpTitle),
                    str2
            );
        }

        countdownThread = new Thread(countdownTask);
        countdownThread.start();

        stepIndicator = new StepIndicator(this, 5);
        stepIndicator.setStep(4);

        LinearLayout flowIndicator = findViewById(R.id.action_bar_actionbar);
        flowIndicator.addView(stepIndicator.getView());

        // On creation state stays WAIT_VERIFY or OPEN_FAILED; any other value is reset to
        // WAIT_VERIFY.
        if (state != VerifyRequest.VerifyState.WAIT_VERIFY
                && state != VerifyRequest.VerifyState.OPEN_FAILED) {
            state = VerifyRequest.VerifyState.WAIT_VERIFY;
        }

        isLicenseChange = getIntent().getBooleanExtra("UPLOAD_IS_CHANGE_LICENSE", false);
        e9.c_2.c().m(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the countdown thread so that it stops posting requests for a destroyed activity.
        countdownThread.interrupt();
        e9.c_2.c().o(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onBackPressed() {
        // 停用返回鍵
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Each start shows the waiting screen first, so a return to this screen clears the
        // previous state before the new result arrives.
        showWaitVerify("waitVerify");

        // Without an order number the flow restarts from StartPage and no request is sent.
        if (AppState.orderNo == null || AppState.orderNo.equals("")) {
            startActivity(new Intent(this, StartPage.class));
            finish();
            return;
        }

        // The reset gives the countdown a full 30 seconds after this request.
        resetCountdown();
        startVerifyRequest();
    }

    private void startNextActivity() {
        Intent intent;

        // A LoginEvent is handed to e9.c_2.c() before this screen is left.
        Object event = LoginEvent.create();
        e9.c_2.c().i(event);

        // LoadPermissionActivity opens when the application's task or notification is null, or
        // when C.a_2.a returns nonzero for fine location. MainActivity opens directly only when
        // all of these checks pass.
        if (((MainApplication) getApplicationContext()).getTask() == null || ((MainApplication) getApplicationContext()).getNotification() == null) {
            Log.d(logTag, "Start to load service");
            intent = new Intent(this, LoadPermissionActivity.class);

        } else if (C.a_2.a(this, "android.permission.ACCESS_FINE_LOCATION") != 0) {
            Log.d(logTag, "Start to load service");
            intent = new Intent(this, LoadPermissionActivity.class);

        } else {
            Log.d(logTag, "Service is started");
            Log.d(logTag, "Start MainActivity Directly");
            intent = new Intent(this, MainActivity.class);
            intent.setFlags(131072);
        }

        startActivity(intent);
        finish();
    }

    /**
     * Runs on the main thread per ThreadMode.MAIN. The payload must carry a data object; a page of
     * wait_inspect triggers an immediate request with a fresh countdown, and other pages are
     * ignored.
     */
    @e9.i_2(threadMode = ThreadMode.MAIN)
    public void onTaskEvent(DataEvent event) {
        JSONObject data = event.payload.optJSONObject("data");
        String page = data.optString("page");

        if (page.equals("wait_inspect")) {
            resetCountdown();
            startVerifyRequest();
        }
    }

    /** *** LoadingDialog *** **/
    void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    void showLoading() {
        WaitVerifyActivity activity = WaitVerifyActivity.this;
        // No dialog is shown once the activity is finishing, for example after a button has
        // started the next screen and called finish.
        if (!activity.isFinishing()) {
            loadingDialog.show();
        }
    }

    /**
     * Each of these wrappers only dismisses the loading dialog; there is one for each
     * verifyCallback branch.
     */
    private void hideLoadingOnPending() {
        hideLoading();
    }

    private void hideLoadingOnFailure() {
        hideLoading();
    }

    private void hideLoadingOnResponse() {
        hideLoading();
    }

    private void hideLoadingOnApproved() {
        hideLoading();
    }

    private void hideLoadingOnStatus() {
        hideLoading();
    }
}
