/*
 * Lets the user choose between no recommender and a recommendation that the server resolves from a
 * scanned QR code, passed-in data or a cached copy, then hands the choice to
 * UploadLicenseActivity. When the Intent carries the license state, driver info and recommended
 * info, it sends RecommendRequestTask at once. Otherwise it first loads them with LicenseInfoTask.
 * Either path then runs CheckStatusTask, which keeps the screen editable or forwards to another
 * activity. Recommendation results go through requestCallback, which caches the fields in
 * LOGIN_PREFS for readStoredRecommend to rebuild later. A conflict result asks for an ID number
 * and resends the request with that number as the PIN.
 */
package com.zalsalix.onedrv.onedrive;

import config.AppState;

import widget.StepIndicator;

import model.DriverInfo;
import model.LicenseState;
import model.RecommendedInfo;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import dialogs.DialogBuilder;
import dialogs.DialogHelper;
import dialogs.RetryAction;

import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AbsTaskCallback;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.Task;
import com.zalsalix.onedrv.onedrive.ui.Login.UploadLicenseActivity;
import com.zalsalix.onedrv.onedrive.ui.Login.WaitVerifyActivity;

import databinding.RecommendBinding;

import task.CheckStatusTask;
import task.LicenseInfoTask;
import task.RecommendRequestTask;

import java.util.Objects;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import logging.AppLog;
import loading.LoadingDialogs;
import util.ColorResolver;
import util.PrefsHelper;
import util.VerifyRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen state lives in fields that the Intent extras, the task callbacks and the submit handler
 * all read and write. Each path that opens UploadLicenseActivity puts the same six extras, so that
 * screen can send the data back here unchanged.
 */
public class RecommendActivity extends AppCompatActivity {

    private RecommendBinding binding;
    /**
     * Set from FROM_START_PAGE. When true, a non-editable status or a failed status check opens
     * WaitVerifyActivity instead of the license upload screen.
     */
    private boolean fromStartPage = false;

    private DriverInfo driverInfo;
    private RecommendedInfo recommendedInfo;
    private LicenseState licenseState;
    private Dialog loadingDialog;
    /**
     * Decoded from the LOGIN_STATE ordinal in loadLoginState.
     */
    private VerifyRequest.VerifyState loginState;
    /**
     * Replaced by the UPLOAD_LICENSE_REVIEW_MSG extra or by the loaded data, and forwarded
     * unchanged to UploadLicenseActivity.
     */
    private String reviewMsg = "";
    /**
     * Starts true and is cleared only when CheckStatusTask reports that editing is not allowed. It
     * is forwarded as UPLOAD_CAN_EDIT_RECOMMENDER.
     */
    private boolean canEditRecommender = true;
    private boolean isChangeLicense = false;
    /**
     * Both launchers are registered from onCreate, because registerForActivityResult must run
     * before the activity reaches the started state.
     */
    private ActivityResultLauncher<String> cameraPermissionLauncher;
    private ActivityResultLauncher<Intent> settingsLauncher;

    /**
     * Shared by every RecommendRequestTask, including the resends from the ID-number dialogs.
     * Those dialogs pass this same callback back in, so a second conflict opens another dialog.
     */
    private final AbsTaskCallback requestCallback = new AbsTaskCallback() {
        // Three outcomes. Success shows the content and caches the recommendation, a conflict asks
        // for an ID number, and anything else shows the result message.
        public void handleResult(RecommendRequestTask.Result result) {
            hideLoadingDialog();
            if (result.isSuccess()) {
                // Checking this radio button runs onRecommendTypeChanged before recommendedInfo is
                // assigned, so submit may be disabled for a moment. The explicit enable further
                // down puts it back.
                binding.typeGroup.check(binding.recommendRadio.getId());
                binding.resultText.setText(result.getContent());
                recommendedInfo = result.getRecommendedInfo();

                // Each field is cached under LOGIN_PREFS. readStoredRecommend rebuilds a
                // RecommendedInfo from these keys only when both pin10 and recommender are
                // non-empty.
                PrefsHelper.putString(RecommendActivity.this, PrefsHelper.LOGIN_PREFS, "pin10",
                        result.getRecommendedInfo().getPin10());
                PrefsHelper.putString(RecommendActivity.this, PrefsHelper.LOGIN_PREFS, "recommender",
                        result.getRecommendedInfo().getRecommender());
                PrefsHelper.putString(RecommendActivity.this, PrefsHelper.LOGIN_PREFS, "pkgcode",
                        result.getRecommendedInfo().getPkgCode());
                PrefsHelper.putString(RecommendActivity.this, PrefsHelper.LOGIN_PREFS, "pkggroup",
                        result.getRecommendedInfo().getPkgGroup());
                PrefsHelper.putString(RecommendActivity.this, PrefsHelper.LOGIN_PREFS, "msg",
                        result.getRecommendedInfo().getMsg());
                // Records when the cache was last written. onSubmitClick also writes it when the
                // user clears the recommendation.
                PrefsHelper.putLong(RecommendActivity.this, PrefsHelper.LOGIN_PREFS, "timestamps",
                        System.currentTimeMillis());

                binding.submitButton.setEnabled(true);
                binding.submitButton.setAlpha(1f);
                // Hiding the type group and the scan button locks the choice once a recommendation
                // has been accepted. Only submit is left.
                binding.typeGroup.setVisibility(View.GONE);
                binding.scanButton.setVisibility(View.GONE);
            } else if (result.isConflict()) {
                // Conflict info comes first: with an object, the ID dialog resends that object;
                // otherwise a non-empty conflict message is resent as a code. If neither is
                // present, no dialog appears and the loading dialog has already been hidden.
                if (result.getConflictInfo() != null) {
                    createConfirmDialog(result.getConflictInfo(), requestCallback).show();
                } else if (result.getConflictMessage() != null && !result.getConflictMessage().isEmpty()) {
                    createStringDialog(result.getConflictMessage(), requestCallback).show();
                }
            } else {
                DialogHelper.showInfo(RecommendActivity.this, "提示",
                        result.getMessage()).show();
            }
        }

        @Override
        public void onSuccess(Object o) {
            // The cast requires RecommendRequestTask to deliver its own Result type to onSuccess.
            handleResult((RecommendRequestTask.Result) o);
        }

        @Override
        public void onFail(String error) {
            // The error text from the task is shown as is, and the screen stays in its current
            // state.
            hideLoadingDialog();
            DialogHelper.showInfo(RecommendActivity.this, "提示", error).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters. The binding must exist before any view is touched, and the radio listener
        // is bound before readIntentExtras, because that method checks radio buttons and starts
        // tasks whose results need the UI to react.
        super.onCreate(savedInstanceState);
        binding = RecommendBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        setupBannerView();
        loadLoginState();
        readFromStartExtra();
        readChangeLicenseExtra();
        bindRadioListener();
        initLaunchers();
        hideOptionLabel();
        bindSubmitListener();
        readIntentExtras();
    }

    /**
     * Without a call to super, the system back press has no effect. The screen is left only
     * through submit or the status-driven navigation.
     */
    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen.
    }

    /**
     * Reads a boolean extra indicating whether this session is a change-license flow.
     */
    private void readChangeLicenseExtra() {
        Intent intent = getIntent();
        // readIntentExtras reads the same key with the same default again, so both reads give the
        // same value.
        isChangeLicense = intent.getBooleanExtra("UPLOAD_IS_CHANGE_LICENSE", false);
    }

    /**
     * Reads the login state passed in the Intent.
     */
    private void loadLoginState() {
        Intent intent = getIntent();
        // The sender must pass VerifyState.ordinal(), so the enum's declaration order must be the
        // same on both sides. With no extra, the state is WAIT_UPLOAD.
        int stateOrdinal = intent.getIntExtra("LOGIN_STATE", VerifyRequest.VerifyState.WAIT_UPLOAD.ordinal());
        loginState = VerifyRequest.VerifyState.values()[stateOrdinal];
    }

    /**
     * Reads a boolean extra indicating whether we came here from the start page.
     */
    private void readFromStartExtra() {
        Intent intent = getIntent();
        fromStartPage = intent.getBooleanExtra("FROM_START_PAGE", false);
    }

    /**
     * Binds listener for recommend type radio buttons.
     */
    private void bindRadioListener() {
        // The listener also fires when code calls typeGroup.check, not only on taps, so
        // programmatic selections update the scan and submit buttons too.
        binding.typeGroup.setOnCheckedChangeListener((group, checkedId) -> onRecommendTypeChanged(group, checkedId));
    }

    /**
     * Initializes permission and settings launchers and binds scan button.
     */
    private void initLaunchers() {
        // A granted permission opens the scanner at once. A denial offers a way to the app's
        // settings page.
        cameraPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> onCameraPermissionResult((Boolean) isGranted));

        // The settings page's result is not used. onCameraResult checks the permission itself on
        // return.
        settingsLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> onCameraResult((ActivityResult) result));
        // The scan button asks for camera permission first if needed, then opens the scanner.
        binding.scanButton.setOnClickListener(v -> onScanClick((View) v));
    }

    /**
     * Hides the option label in the header.
     */
    private void hideOptionLabel() {
        // The header's option label is hidden but still takes up its layout space.
        binding.optionHeader.optionLabel.setVisibility(View.INVISIBLE);
    }

    /**
     * Binds click listener for the submit button.
     */
    private void bindSubmitListener() {
        // Submit is the normal way off this screen. It forwards the current choice and finishes
        // this activity.
        binding.submitButton.setOnClickListener(v -> onSubmitClick((View) v));
    }

    /**
     * Reads intent extras; requests the passed recommendation, or loads the data when the extras are incomplete.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        // All three serializable extras must be present to skip the network load. If any one is
        // missing, fetchInitDataWithFallback reloads everything from the server.
        licenseState = (LicenseState) intent.getSerializableExtra("UPLOAD_LICENSE_STATE");
        reviewMsg = intent.getStringExtra("UPLOAD_LICENSE_REVIEW_MSG");
        driverInfo = (DriverInfo) intent.getSerializableExtra("UPLOAD_DRIVER_INFO");
        recommendedInfo = (RecommendedInfo) intent.getSerializableExtra("UPLOAD_RECOMMENDED_INFO");
        canEditRecommender = intent.getBooleanExtra("UPLOAD_CAN_EDIT_RECOMMENDER", true);
        isChangeLicense = intent.getBooleanExtra("UPLOAD_IS_CHANGE_LICENSE", false);

        if (licenseState == null || driverInfo == null || recommendedInfo == null) {
            fetchInitDataWithFallback();
            return;
        }
        // The upgradeResult preset is parsed before any request starts, so a parse-error dialog
        // can appear alongside the loading dialog.
        RecommendedInfo newRecommend = readIntentRecommend();
        // Both the recommendation request and the status check show the same loading dialog.
        // Whichever callback finishes first hides it.
        requestRecommendation(driverInfo.getPin10(), recommendedInfo, requestCallback);
        checkRecommendStatus(newRecommend);
        // An empty recommender selects the no-recommendation radio button, which through the
        // listener dims and disables the scan button.
        if (recommendedInfo.getRecommender().isEmpty()) {
            binding.typeGroup.check(binding.noRecommendRadio.getId());
        } else {
            binding.typeGroup.check(binding.recommendRadio.getId());
        }
    }

    /**
     * Requests the recommendation for the given info, using the driver's PIN if present, else the stored one.
     *
     * @param info recommended info data.
     */
    private void applyRecommendedInfoToUi(RecommendedInfo info) {
        // The stored PIN is read first but used only when driverInfo has no PIN of its own. For
        // example, a driver with a PIN sends that PIN even if a different one is cached.
        String pin = PrefsHelper.getString(this, PrefsHelper.LOGIN_PREFS, "pin10", "");
        if (driverInfo.hasPin()) {
            requestRecommendation(driverInfo.getPin10(), info, requestCallback);
            return;
        }
        requestRecommendation(pin, info, requestCallback);
    }

    /**
     * Sends a recommendation request using scanned code and stored/driver pin.
     *
     * @param code scanned recommendation code.
     */
    private void requestWithScanCode(String code) {
        // The PIN is chosen the same way as in applyRecommendedInfoToUi. The scanned text is sent
        // as a code instead of a full RecommendedInfo.
        String pin = PrefsHelper.getString(this, PrefsHelper.LOGIN_PREFS, "pin10", "");
        if (driverInfo.hasPin()) {
            requestRecommendationByCode(driverInfo.getPin10(), code, requestCallback);
            return;
        }
        requestRecommendationByCode(pin, code, requestCallback);
    }

    /**
     * Sends a recommendation request with full recommended info object.
     *
     * @param pin  user PIN.
     * @param info recommendation info.
     * @param callback callback for task.
     */
    private void requestRecommendation(String pin, RecommendedInfo info, AbsTaskCallback callback) {
        // The loading dialog is shown before the task starts, and each branch of requestCallback
        // hides it again.
        showLoading();
        // The order number comes from the static AppState.orderNo, shared with the other tasks on
        // this screen.
        new RecommendRequestTask(this, AppState.orderNo, pin,
                info, callback).execute();
    }

    /**
     * Sends a recommendation request by recommendation code.
     *
     * @param pin  user PIN.
     * @param code recommendation code.
     * @param callback callback for task.
     */
    private void requestRecommendationByCode(String pin, String code, AbsTaskCallback callback) {
        showLoading();
        // This overload of RecommendRequestTask takes a plain code string in place of a
        // RecommendedInfo. The result is handled the same way.
        new RecommendRequestTask(this, AppState.orderNo, pin, code, callback).execute();
    }

    /**
     * Checks whether recommendation can be edited and updates UI accordingly. Optionally applies a predefined recommended info.
     *
     * @param presetInfo optional recommended info to apply immediately.
     */
    private void checkRecommendStatus(RecommendedInfo presetInfo) {
        // The callback captures presetInfo, so the decision about the upgradeResult preset waits
        // until the server says whether editing is allowed.
        AbsTaskCallback statusCallback = new AbsTaskCallback() {
            public void handleResult(Boolean canEdit) {
                hideLoadingDialog();
                // When editing is allowed, a preset from the upgradeResult extra is requested
                // right away. Without one, only the empty hint is shown.
                if (canEdit) {
                    binding.emptyHint.setVisibility(View.VISIBLE);
                    if (presetInfo == null) {
                        binding.emptyHint.setVisibility(View.VISIBLE);
                    } else {
                        applyRecommendedInfoToUi(presetInfo);
                    }
                } else {
                    // When editing is not allowed, the flag is cleared so the upload screen
                    // receives false. From the start page, WaitVerifyActivity opens without
                    // finishing this one; otherwise the current data is forwarded and this
                    // activity finishes.
                    canEditRecommender = false;
                    if (fromStartPage) {
                        Intent startIntent = new Intent(RecommendActivity.this, WaitVerifyActivity.class);
                        startActivity(startIntent);
                    } else {
                        Intent toLicenseIntent = new Intent(RecommendActivity.this, UploadLicenseActivity.class);
                        toLicenseIntent.putExtra("UPLOAD_LICENSE_STATE", licenseState);
                        toLicenseIntent.putExtra("UPLOAD_LICENSE_REVIEW_MSG", reviewMsg);
                        toLicenseIntent.putExtra("UPLOAD_DRIVER_INFO", driverInfo);
                        toLicenseIntent.putExtra("UPLOAD_RECOMMENDED_INFO", recommendedInfo);
                        toLicenseIntent.putExtra("UPLOAD_CAN_EDIT_RECOMMENDER", canEditRecommender);
                        toLicenseIntent.putExtra("UPLOAD_IS_CHANGE_LICENSE", isChangeLicense);
                        startActivity(toLicenseIntent);
                        finish();
                    }
                }
            }

            @Override
            public void onSuccess(Object o) {
                handleResult((Boolean) o);
            }

            @Override
            public void onFail(String error) {
                hideLoadingDialog();
                // A failed status check from the start page goes to WaitVerifyActivity. Otherwise
                // fetchInitData reloads the license data and forwards to the upload screen.
                if (fromStartPage) {
                    Intent startIntent = new Intent(RecommendActivity.this, WaitVerifyActivity.class);
                    startActivity(startIntent);
                } else {
                    fetchInitData();
                }
            }
        };

        // The task is built with the local callback, and the loading dialog is shown before
        // execute.
        Task checkTask = new CheckStatusTask(this, statusCallback);
        showLoading();
        checkTask.execute();
    }

    /**
     * Loads the license data and opens the license upload screen; offers a retry on failure.
     */
    private void fetchInitData() {
        // Unlike fetchInitDataWithFallback, this variant changes no UI on success. It fills the
        // fields and goes straight to UploadLicenseActivity.
        Task readTask = new LicenseInfoTask(this, AppState.orderNo,
                new AbsTaskCallback() {
                    @Override
                    public void onSuccess(Object o) {
                        handleInitData((LicenseInfoTask.InitData) o);
                    }

                    public void handleInitData(LicenseInfoTask.InitData result) {
                        hideLoadingDialog();
                        licenseState = result.getLicenseState();
                        reviewMsg = result.getReviewMsg();
                        driverInfo = result.getDriverInfo();
                        // A recommendedInfo already on the screen takes priority. The server's
                        // value is used only when the field is still null.
                        recommendedInfo = recommendedInfo == null
                                ? result.getRecommendedInfo()
                                : recommendedInfo;
                        // When neither the field nor the cache holds a recommendation, an empty
                        // RecommendedInfo is forwarded in place of null.
                        if (recommendedInfo == null && readStoredRecommend() == null) {
                            recommendedInfo = new RecommendedInfo();
                        }
                        Intent toLicenseIntent = new Intent(
                                RecommendActivity.this, UploadLicenseActivity.class);
                        toLicenseIntent.putExtra("UPLOAD_LICENSE_STATE", licenseState);
                        toLicenseIntent.putExtra("UPLOAD_LICENSE_REVIEW_MSG", reviewMsg);
                        toLicenseIntent.putExtra("UPLOAD_DRIVER_INFO", driverInfo);
                        toLicenseIntent.putExtra("UPLOAD_RECOMMENDED_INFO", recommendedInfo);
                        toLicenseIntent.putExtra("UPLOAD_CAN_EDIT_RECOMMENDER", canEditRecommender);
                        toLicenseIntent.putExtra("UPLOAD_IS_CHANGE_LICENSE", isChangeLicense);
                        startActivity(toLicenseIntent);
                        finish();
                    }

                    @Override
                    public void onFail(String error) {
                        hideLoadingDialog();
                        // The retry dialog cannot be cancelled, so the user either retries the
                        // whole load or stays on it.
                        Dialog retryDialog = DialogHelper.showRetry(
                                RecommendActivity.this, "錯誤", "無法取得開通資料", "重試",
                                () -> retry());
                        retryDialog.setCancelable(false);
                        retryDialog.show();
                    }

                    private void retry() {
                        fetchInitData();
                    }
                });
        readTask.execute();
        showLoading();
    }

    /**
     * Loads the license data, falling back to the stored recommendation when none is set.
     */
    private void fetchInitDataWithFallback() {
        Task readTask = new LicenseInfoTask(this, AppState.orderNo,
                new AbsTaskCallback() {
                    @Override
                    public void onSuccess(Object o) {
                        handleInitData((LicenseInfoTask.InitData) o);
                    }

                    // The server's recommendation counts only when its recommender is non-empty.
                    // An empty name is treated as no recommendation.
                    public void handleInitData(LicenseInfoTask.InitData result) {
                        hideLoadingDialog();
                        licenseState = result.getLicenseState();
                        reviewMsg = result.getReviewMsg();
                        driverInfo = result.getDriverInfo();
                        String recommendName = result.getRecommendedInfo().getRecommender();
                        recommendedInfo = recommendName.isEmpty()
                                ? null : result.getRecommendedInfo();
                        // Three cases. A server recommender is requested with the driver's PIN. If
                        // the server has none but the cache holds pin10 and recommender, the
                        // cached PIN is used. If neither has one, no-recommendation is selected,
                        // scanning is disabled, and an empty RecommendedInfo is stored.
                        if (recommendedInfo == null) {
                            RecommendedInfo cachedRecommend = readStoredRecommend();
                            if (cachedRecommend == null) {
                                binding.typeGroup.check(binding.noRecommendRadio.getId());
                                // These are the same dimmed, disabled settings that
                                // onRecommendTypeChanged applies. They are set here explicitly as
                                // well.
                                binding.scanButton.setAlpha(0.2f);
                                binding.scanButton.setEnabled(false);
                                recommendedInfo = new RecommendedInfo();

                            } else {
                                binding.typeGroup.check(binding.recommendRadio.getId());
                                requestRecommendation(cachedRecommend.getPin10(), cachedRecommend, requestCallback);
                            }
                        } else {
                            binding.typeGroup.check(binding.recommendRadio.getId());
                            requestRecommendation(driverInfo.getPin10(), recommendedInfo, requestCallback);
                        }
                        // The status check runs in all three cases, after any recommendation
                        // request has started.
                        RecommendedInfo newRecommend = readIntentRecommend();
                        checkRecommendStatus(newRecommend);
                    }

                    @Override
                    public void onFail(String error) {
                        hideLoadingDialog();
                        Dialog retryDialog = DialogHelper.showRetry(
                                RecommendActivity.this, "錯誤",
                                "無法取得開通資料", "重試", new RetryAction.Callback() {
                                    @Override
                                    public void onRetry() {
                                        // Before retrying, an empty or missing order number is
                                        // refilled from GPRS_PREFS "gprsno". The retry in
                                        // fetchInitData does not do this.
                                        if (AppState.orderNo == null || AppState.orderNo.isEmpty()) {
                                            AppState.orderNo = PrefsHelper.getString(
                                                    RecommendActivity.this, PrefsHelper.GPRS_PREFS,
                                                    "gprsno", "");
                                        }
                                        fetchInitDataWithFallback();
                                    }
                                });
                        retryDialog.setCancelable(false);
                        retryDialog.show();
                    }
                });
        readTask.execute();
        showLoading();
    }

    /**
     * Parses the recommendation passed in the "upgradeResult" page extra.
     *
     * @return recommended info if available, otherwise null.
     */
    private RecommendedInfo readIntentRecommend() {
        // Stays null unless the page extra equals "upgradeResult" and the param extra parses as a
        // JSON object.
        RecommendedInfo newRecommend = null;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String page = extras.getString("page");
            String param = extras.getString("param");
            if (param != null && page != null) {
                try {
                    if (page.equals("upgradeResult")) {
                        newRecommend = RecommendedInfo.fromJson(
                                new JSONObject(param));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    DialogHelper.showInfo(this, "錯誤", "推薦碼解析錯誤").show();
                }
            }
        }
        return newRecommend;
    }

    /**
     * Reads cached recommendation info from local storage.
     *
     * @return recommended info if cache exists, otherwise null.
     */
    private RecommendedInfo readStoredRecommend() {
        RecommendedInfo storedRecommend = null;
        String storedPin = PrefsHelper.getString(RecommendActivity.this, PrefsHelper.LOGIN_PREFS, "pin10", "");
        String storedRecommender = PrefsHelper.getString(RecommendActivity.this,
                PrefsHelper.LOGIN_PREFS, "recommender", "");
        String pkgCode = PrefsHelper.getString(RecommendActivity.this, PrefsHelper.LOGIN_PREFS, "pkgcode", "");
        String pkgGroup = PrefsHelper.getString(RecommendActivity.this, PrefsHelper.LOGIN_PREFS, "pkggroup", "");
        String message = PrefsHelper.getString(RecommendActivity.this, PrefsHelper.LOGIN_PREFS, "msg", "");
        // Both pin10 and recommender must be non-empty; the package fields and msg may be empty.
        // For example, a cached pin10 with an empty recommender, as left by a no-recommendation
        // submit, gives null.
        if (!storedPin.isEmpty() && !storedRecommender.isEmpty()) {
            storedRecommend = new RecommendedInfo(
                    storedPin, storedRecommender, pkgCode, pkgGroup, message);
        }
        return storedRecommend;
    }

    /**
     * Opens settings to give camera permission.
     */
    private void openAppSettings() {
        // The details page opened is this app's. On return,
        // settingsLauncher routes to onCameraResult.
        String packageName = getPackageName();
        Uri packageUri = Uri.parse("package:" + packageName);
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
        settingsLauncher.launch(intent);
    }

    /**
     * Opens the app settings again after returning from them.
     */
    private void openAppSettingsForCamera() {
        // Builds the same settings Intent as openAppSettings. It is reached from the dialog shown
        // after returning, so the settings-and-check cycle repeats until permission is granted or
        // the user picks the back button.
        String packageName = getPackageName();
        Uri packageUri = Uri.parse("package:" + packageName);
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
        settingsLauncher.launch(intent);
    }

    /**
     * Handles submit click by rebuilding recommended info from radio mode.
     *
     * @param v submit button view.
     */
    private void onSubmitClick(View v) {
        // The license state, review message and driver info are forwarded unchanged. Only the
        // recommended info depends on the selected radio button.
        Intent toLicenseIntent = new Intent(this, UploadLicenseActivity.class);
        toLicenseIntent.putExtra("UPLOAD_LICENSE_STATE", licenseState);
        toLicenseIntent.putExtra("UPLOAD_LICENSE_REVIEW_MSG", reviewMsg);
        toLicenseIntent.putExtra("UPLOAD_DRIVER_INFO", driverInfo);
        // Choosing no recommendation clears the cached recommender, package fields and msg but
        // keeps pin10. After this, readStoredRecommend returns null.
        if (binding.typeGroup.getCheckedRadioButtonId() == binding.noRecommendRadio.getId()) {
            toLicenseIntent.putExtra("UPLOAD_RECOMMENDED_INFO", new RecommendedInfo());
            PrefsHelper.putString(this, PrefsHelper.LOGIN_PREFS, "recommender", "");
            PrefsHelper.putString(this, PrefsHelper.LOGIN_PREFS, "pkgcode", "");
            PrefsHelper.putString(this, PrefsHelper.LOGIN_PREFS, "pkggroup", "");
            PrefsHelper.putString(this, PrefsHelper.LOGIN_PREFS, "msg", "");
            PrefsHelper.putLong(RecommendActivity.this, PrefsHelper.LOGIN_PREFS, "timestamps",
                    System.currentTimeMillis());
            RecommendedInfo emptyInfo = new RecommendedInfo();
            toLicenseIntent.putExtra("UPLOAD_RECOMMENDED_INFO", emptyInfo);
        } else {
            // In recommend mode, whatever recommendedInfo holds is forwarded. Submit is only
            // enabled in this mode when it has a non-empty recommender, or once a request has
            // succeeded.
            toLicenseIntent.putExtra("UPLOAD_RECOMMENDED_INFO", recommendedInfo);
        }
        toLicenseIntent.putExtra("UPLOAD_CAN_EDIT_RECOMMENDER", canEditRecommender);
        toLicenseIntent.putExtra("UPLOAD_IS_CHANGE_LICENSE", isChangeLicense);
        startActivity(toLicenseIntent);
        finish();
    }

    /**
     * Updates UI based on selected recommendation mode.
     *
     * @param group    radio group.
     * @param checkedId selected radio id.
     */
    private void onRecommendTypeChanged(RadioGroup group, int checkedId) {
        // No recommendation: scanning is disabled, the result text is hidden but keeps its space,
        // and submit is enabled because nothing more is needed.
        if (checkedId == binding.noRecommendRadio.getId()) {
            binding.scanButton.setAlpha(0.2f);
            binding.scanButton.setEnabled(false);
            binding.resultText.setVisibility(View.INVISIBLE);
            binding.submitButton.setEnabled(true);
            binding.submitButton.setAlpha(1f);
            return;
        }
        // Recommend mode: scanning is enabled, and submit waits for a recommender. For example,
        // the empty RecommendedInfo from the fallback load keeps submit disabled until a scan
        // succeeds.
        if (checkedId == binding.recommendRadio.getId()) {
            binding.scanButton.setAlpha(1f);
            binding.scanButton.setEnabled(true);
            binding.resultText.setVisibility(View.VISIBLE);
            if (recommendedInfo == null || recommendedInfo.getRecommender().isEmpty()) {
                binding.submitButton.setEnabled(false);
                binding.submitButton.setAlpha(0.2f);
            } else {
                binding.submitButton.setEnabled(true);
                binding.submitButton.setAlpha(1f);
            }
        }
    }

    /**
     * Triggered when permission result returns for camera.
     *
     * @param isGranted true when granted.
     */
    private void onCameraPermissionResult(Boolean isGranted) {
        // The Boolean from the permission contract is unboxed here.
        if (isGranted) {
            showScanner();
        } else {
            DialogHelper.showConfirm(this, "提示", "如需掃描QR碼，需要使用者給予相機權限",
                    "前往開啟", () -> openAppSettings(), "返回",
                    () -> doNothing()).show();
        }
    }

    /**
     * Handles the return from the app settings page.
     *
     * @param result activity result.
     */
    private void onCameraResult(ActivityResult result) {
        // The actual permission is checked again, because the settings page reports nothing about
        // permissions in its result.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            showScanner();
        } else {
            DialogHelper.showConfirm(
                    this, "提示", "如需掃描QR碼，需要使用者給予相機權限",
                    "前往開啟", () -> openAppSettingsForCamera(), "返回",
                    () -> ignoreCancel()).show();
        }
    }

    /**
     * Starts scanning flow if camera permission is available.
     *
     * @param v scan button.
     */
    private void onScanClick(View v) {
        // The permission request runs only when the camera permission is missing. Otherwise the
        // scanner opens directly.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA);
        } else {
            showScanner();
        }
    }

    /**
     * No-op for the back button of the dialog shown after returning from the app settings.
     */
    private static void ignoreCancel() {
        // intentionally empty
    }

    /**
     * No-op callback for camera-permission denial flow.
     */
    private static void doNothing() {
        // intentionally empty
    }

    /**
     * Opens the QR scanner dialog.
     */
    private void showScanner() {
        // The scanner is a square 0.9 times the shorter screen side. For example, 1080 by 2340
        // pixels gives (int)(1080 * 0.9) = 972 pixels on each side.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;
        double ratio = 0.9;
        int scannerSize = (int) (Math.min(screenWidth, screenHeight) * ratio);
        DialogBuilder dialogBuilder = new DialogBuilder(this);
        dialogBuilder.setMessage("請掃描推薦QR碼");
        ZXingScannerView scannerView = new ZXingScannerView(this);
        scannerView.e();
        // A decoded code goes to onScanResult, which closes the dialog and sends the text as a
        // recommendation code.
        scannerView.setResultHandler(zxResult -> onScanResult(dialogBuilder, scannerView, zxResult));
        LinearLayout.LayoutParams scannerParams = new LinearLayout.LayoutParams(scannerSize, scannerSize);
        scannerParams.gravity = Gravity.CENTER;
        scannerView.setLayoutParams(scannerParams);
        dialogBuilder.setView(scannerView);
        // The dialog cannot be cancelled, so the close button is the only way out without
        // scanning.
        dialogBuilder.setCancelable(false);
        Button closeButton = DialogBuilder.createButton(
                this, "返回", ColorResolver.resolve(this, 2131099744));
        dialogBuilder.addButton(closeButton, (dialog, view) -> closeScanner(scannerView, dialog, view));
        dialogBuilder.build().show();
    }

    /**
     * Handles close action while scanner dialog is open.
     *
     * @param scannerView scanner view.
     * @param dialog      current scanner dialog.
     * @param view        clicked button.
     */
    private static void closeScanner(ZXingScannerView scannerView, Dialog dialog, View view) {
        dialog.dismiss();
        scannerView.g();
    }

    /**
     * Callback from scanner with decoded result.
     *
     * @param dialogBuilder dialog builder.
     * @param scannerView   scanner view.
     * @param zxResult      decoded barcode result.
     */
    private void onScanResult(DialogBuilder dialogBuilder,
                              ZXingScannerView scannerView, com.google.zxing.Result zxResult) {
        // The scanned text is sent as a code together with the driver's PIN, or the stored PIN if
        // the driver has none.
        dialogBuilder.build().dismiss();
        requestWithScanCode(zxResult.getText());
        scannerView.g();
    }

    /**
     * Builds the ID number dialog that resends the request with the given recommended info.
     *
     * @param conflictInfo conflict information.
     * @param callback     callback reference.
     * @return conflict dialog.
     */
    private Dialog createConfirmDialog(RecommendedInfo conflictInfo, AbsTaskCallback callback) {
        // Asks for an ID number. Confirming resends the conflict's RecommendedInfo with that
        // number in place of the PIN.
        DialogBuilder dialogBuilder = new DialogBuilder(this);
        dialogBuilder.setMessage("請輸入身分證號，檢查可用優惠");

        CornerEditText input = new CornerEditText(this);
        int strokeWidth = 3;
        int inputPadding = 15;
        input.setCornerRadius(10);
        input.setStrokeWidth(strokeWidth);
        input.setPadding(inputPadding, inputPadding, inputPadding, inputPadding);
        input.setTextColor(ColorResolver.resolve(this, 2131099743));
        input.setBackgroundColor(ColorResolver.resolve(this, 2131099684));

        int paddingLeft = 20;
        int paddingRight = 20;
        int paddingTop = 20;
        int paddingBottom = 20;
        // This second setPadding call, with 20 on every side, replaces the earlier one with 15.
        input.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        input.setHint("請在此輸入");
        input.setHintTextColor(ColorResolver.resolve(this, 2131099685));
        input.setGravity(Gravity.CENTER);
        dialogBuilder.setView(input);
        Button confirm = DialogBuilder.createButton(this, "確認", ColorResolver.resolve(this, 2131099744));
        // Validation runs before dismissal, so invalid input keeps the dialog open with a changed
        // stroke color.
        dialogBuilder.addButton(confirm, (dialog, view) ->
                confirmIdAndRecommend(input, conflictInfo, callback, dialog, view));
        Button cancel = DialogBuilder.createButton(this, "取消", ColorResolver.resolve(this, 2131099744));
        dialogBuilder.addButton(cancel, (dialog, view) -> cancelDialog(dialog, view));
        dialogBuilder.setCancelable(false);
        return dialogBuilder.build();
    }

    /**
     * Builds the ID number dialog that resends the request with the given recommendation code.
     *
     * @param conflictMessage conflict message.
     * @param callback        callback reference.
     * @return conflict dialog.
     */
    private Dialog createStringDialog(String conflictMessage, AbsTaskCallback callback) {
        // Same dialog as createConfirmDialog, but confirming resends the conflict message as a
        // recommendation code.
        DialogBuilder dialogBuilder = new DialogBuilder(this);
        dialogBuilder.setMessage("請輸入身分證號，檢查可用優惠");

        CornerEditText input = new CornerEditText(this);
        int strokeWidth = 3;
        int inputPadding = 15;
        input.setCornerRadius(10);
        input.setStrokeWidth(strokeWidth);
        input.setPadding(inputPadding, inputPadding, inputPadding, inputPadding);
        input.setTextColor(ColorResolver.resolve(this, 2131099743));
        input.setBackgroundColor(ColorResolver.resolve(this, 2131099684));

        int paddingLeft = 20;
        int paddingRight = 20;
        int paddingTop = 20;
        int paddingBottom = 20;
        input.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        input.setHint("請在此輸入");
        input.setHintTextColor(ColorResolver.resolve(this, 2131099685));
        input.setGravity(Gravity.CENTER);
        dialogBuilder.setView(input);
        Button confirm = DialogBuilder.createButton(this, "確認", ColorResolver.resolve(this, 2131099744));
        dialogBuilder.addButton(confirm, (dialog, view) ->
                confirmIdAndRequest(input, conflictMessage, callback, dialog, view));
        Button cancel = DialogBuilder.createButton(this, "取消", ColorResolver.resolve(this, 2131099744));
        dialogBuilder.addButton(cancel, (dialog, view) -> dismissDialog(dialog, view));
        dialogBuilder.setCancelable(false);
        return dialogBuilder.build();
    }

    /**
     * Validates input id from conflict string dialog and submits request by code.
     *
     * @param input     ID input field.
     * @param code      conflict code string.
     * @param callback  response callback.
     * @param dialog    current dialog.
     * @param view      clicked button.
     */
    private void confirmIdAndRequest(CornerEditText input, String code,
                                     AbsTaskCallback callback, Dialog dialog, View view) {
        // The input must be one uppercase letter, then 1 or 2, then eight digits, ten characters
        // in all. "A123456789" passes, while "a123456789" and "A323456789" fail and leave the
        // dialog open.
        if (!input.getText().toString().matches("^[A-Z]{1}[1-2]{1}[0-9]{8}$")) {
            input.setStrokeColor(ColorResolver.resolve(this, 2131099748));
            return;
        }
        dialog.dismiss();
        try {
            // The entered ID number goes in the PIN position, and the conflict message goes in the
            // code position.
            requestRecommendationByCode(Objects.requireNonNull(input.getText()).toString(), code, callback);
        } catch (Exception exception) {
            // Any exception from building or starting the request is only logged. The dialog is
            // already dismissed, so the user sees no error.
            AppLog.logError(exception);
        }
    }

    /**
     * Validates input id from conflict object dialog and submits request by object.
     *
     * @param input      ID input field.
     * @param conflictInfo conflict info object.
     * @param callback   response callback.
     * @param dialog     current dialog.
     * @param view       clicked button.
     */
    private void confirmIdAndRecommend(CornerEditText input,
                                       RecommendedInfo conflictInfo,
                                       AbsTaskCallback callback, Dialog dialog, View view) {
        // The same ten-character check as in confirmIdAndRequest is applied before the object is
        // resent.
        if (!input.getText().toString().matches("^[A-Z]{1}[1-2]{1}[0-9]{8}$")) {
            input.setStrokeColor(ColorResolver.resolve(this, 2131099748));
            return;
        }
        dialog.dismiss();
        try {
            // The entered ID number replaces the PIN, and the conflict's RecommendedInfo is sent
            // as is.
            requestRecommendation(Objects.requireNonNull(input.getText()).toString(), conflictInfo, callback);
        } catch (Exception exception) {
            AppLog.logError(exception);
        }
    }

    /**
     * Dismisses a dialog after a negative action.
     *
     * @param dialog current dialog.
     * @param view   clicked button.
     */
    private static void cancelDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Dismisses a dialog after a negative action.
     *
     * @param dialog current dialog.
     * @param view   clicked button.
     */
    private static void dismissDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Adds the step indicator to the banner container.
     */
    private void setupBannerView() {
        // The indicator is built with 5 steps and current step 1.
        int stepCount = 5;
        int currentStep = 1;
        StepIndicator stepIndicator = new StepIndicator(this, stepCount);
        stepIndicator.setCurrentStep(currentStep);
        binding.bannerContainer.addView(stepIndicator.getView());
    }

    /**
     * Shows a loading overlay while async request is running.
     */
    private void showLoading() {
        // The loading dialog is created once and reused by every task on this screen.
        if (loadingDialog == null) {
            loadingDialog = LoadingDialogs.create(this, "載入中");
        }
        loadingDialog.show();
    }

    /**
     * Dismisses loading overlay.
     */
    private void hideLoadingDialog() {
        // Does nothing if showLoading has never run, since the dialog is created only there.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }
}
