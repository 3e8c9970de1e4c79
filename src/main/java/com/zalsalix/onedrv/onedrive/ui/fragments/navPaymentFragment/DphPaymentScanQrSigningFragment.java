/*
 * Runs a multi-page payment screen inside one fragment. The driver scans a passenger QR code, and
 * the code is looked up on the back end, with an optional PIN round. The driver then picks a
 * company signing, a fixed-price route and a duty task, or types an amount. A transaction is
 * started and polled until it settles. Every handler sets pageState and calls postRender, which
 * switches to the UI thread so renderPage can put the matching pre-inflated view into
 * contentContainer. States 3 and 10 instead show progressDialog over whatever is already there.
 * The chosen signing, route, task and amount live in fields that all pages share.
 */
package com.zalsalix.onedrv.onedrive.ui.fragments.navPaymentFragment;

import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import app.binding.CornerButtonPanelBinding;
import app.binding.ScannerSwitchBinding;
import app.binding.ScrollDetailBinding;

import app.state.GlobalState;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.zalsalix.onedrv.onedrive.CornerEditText;
import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;
import com.zalsalix.onedrv.onedrive.Utils.ClickableRecyclerView;
import com.zalsalix.onedrv.onedrive.Utils.Signing.DelMvpnBindPhoneTask;
import com.zalsalix.onedrv.onedrive.Utils.Signing.GetPhoneTask;
import com.zalsalix.onedrv.onedrive.Utils.Signing.GetSigningByQrCode;
import com.zalsalix.onedrv.onedrive.Utils.Signing.GetSigningNego;
import com.zalsalix.onedrv.onedrive.Utils.Signing.GetTransResult;
import com.zalsalix.onedrv.onedrive.Utils.Signing.SigningBean;
import com.zalsalix.onedrv.onedrive.Utils.Signing.SigningNegoBean;
import com.zalsalix.onedrv.onedrive.Utils.Signing.StartTrans;
import com.zalsalix.onedrv.onedrive.Utils.Signing.StartTransEntertain;
import com.zalsalix.onedrv.onedrive.Utils.Signing.UpdateSigningTask;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

import reserve.BaseMainFragment;

import app.dialog.MessageDialogs;
import app.dialog.ConfirmDialog;
import app.dialog.DialogHelper;

import java.util.ArrayList;

import logging.Logger2;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import loading.DialogFactory;

import app.net2.BaseListAdapter;
import app.net2.KeyboardUtils;
import app.net2.ViewBackgrounds;
import app.net2.ResourceUtils;

import app.pay.model.QrSigningItem;

/**
 * Views, adapters and the wait dialog are created once in onViewCreated and reused on every
 * render. Page switches only detach and reattach them, so text, radio choices and list items
 * persist between visits to a page.
 */
public class DphPaymentScanQrSigningFragment extends BaseMainFragment {
    private final String TAG = DphPaymentScanQrSigningFragment.class.getSimpleName();

    private MainActivity mainActivity;
    private Dialog loadingDialog;
    private Dialog progressDialog;

    /**
     * Upper bound that amountWatcher enforces. For example, typing 10000 exceeds 9999, so the
     * confirm button is disabled and errorLabel is shown.
     */
    private int maxAmount = 9999;
    // Current page: 0 amount input, 2 signing details, 3 signing confirm wait, 4 company list,
    // 5 nego route list, 6 task list, 8 QR scanner, 9 camera permission, 10 amount-only confirm wait
    private int pageState = 8;
    /**
     * Copied from GlobalState.activeWorkId in onAttach and sent with both StartTrans and
     * StartTransEntertain.
     */
    private String workId;
    /**
     * Filled by a successful QR lookup and shown in the amount-only wait dialog of state 10.
     */
    private String merchantId = "";
    /**
     * Set to the same value as merchantId on a successful lookup and passed to UpdateSigningTask
     * and GetSigningNego.
     */
    private String userId;
    /**
     * Returned by whichever start call succeeded last and read by each pollRunnable run. A later
     * start overwrites it, so polling always follows the newest transaction.
     */
    private String transactionId;
    /**
     * Resolved from GlobalState.connectionManager by the qrId argument in onViewCreated. It
     * supplies the scanner status text, the amount page titles and the optional payment detail
     * row.
     */
    private QrSigningItem qrInfo;
    /**
     * HTML note from the QR lookup, rendered into noteView on the signing page.
     */
    private String noteHtml = "";
    /**
     * null means no company signing is chosen. In that case confirmClickListener starts an
     * amount-only transaction. showCompanyPage, showTaskPage and showConfirmPage read it without a
     * null check, so they expect a selection to exist.
     */
    private SigningBean selectedSigning;
    private SigningNegoBean selectedNego;
    /**
     * Mode returned by the QR lookup. Value 7 skips the company pages and goes straight to the
     * amount page. It also decides where the back button and a failed payment lead.
     */
    private int mode = 0;
    /**
     * Fixed-price routes that GetSigningNego loaded for the current signing. They are handed to
     * negoAdapter each time state 5 renders.
     */
    private ArrayList negoList2;
    /**
     * Company signings from the last QR lookup. showRegularSigningPage scans it to auto-select a
     * usable entry, and showCompanyPage lists it.
     */
    private ArrayList signingList;
    /**
     * Route serial number preset by the QR lookup; -1 means none. When it is set, only the
     * matching route may be used. A signing with no routes, or with no matching route, sends the
     * driver back to the scanner.
     */
    private int selectedNegoSn = -1;
    /**
     * Taken from the voucherAmt argument, and -1 when that argument is absent. It chooses where
     * the back button navigates, and when it is not -1 payClickListener uses it directly as the
     * amount.
     */
    private int voucherAmount = -1;
    /**
     * Amount sent to StartTrans and StartTransEntertain. It is set from the edit text or from
     * voucherAmount, and any positive value is prefilled back into the amount page on the next
     * render.
     */
    private int inputAmount;
    /**
     * When true, a poll result of 0 no longer schedules another poll, and error codes are not
     * shown. Each successful transaction start resets it to false.
     */
    private boolean paused = false;

    /**
     * Both launchers are registered in onCreate because the Activity Result API requires
     * registration before the fragment is started.
     */
    private ActivityResultLauncher<String> permissionLauncher;
    private ActivityResultLauncher<Intent> settingsLauncher;

    private TextView actionButton;
    private TextView hintView;
    private TextView titleView;
    private TextView headerLabel;
    private CornerButtonPanelBinding permissionBinding;
    private ScannerSwitchBinding scannerBinding;
    private ScrollDetailBinding confirmBinding;
    private View helpView;
    private View amountView;
    private View signingView;
    private View companyListView;
    private View negoListView;
    private View taskListView;
    private TextView confirmButton;
    private EditText amountEdit;
    private TextView amountLabel;
    private TextView amountHintLabel;
    private TextView errorLabel;
    private TextView amountTitle;
    private TextView amountNote;
    private TextView noteView;
    private TextView signingTitle;
    private TextView companyNameView;
    private TextView regularLabel;
    private RadioGroup paymentTypeGroup;
    private RadioButton regularRadio;
    private RadioButton negoRadio;
    private TextView negoRouteView;
    private TextView taskLabel;
    private TextView taskNameView;
    /**
     * Obtained from MainActivity in onAttach. It receives meter status commands before a
     * transaction and reports payment alerts to onPaymentResult while the fragment is started.
     */
    private DphTaskManager taskManager;
    private ClickableRecyclerView companyList;
    private ClickableRecyclerView negoList;
    private ClickableRecyclerView taskList;
    private FrameLayout contentContainer;
    private CompanyAdapter companyAdapter;
    private NegoAdapter negoAdapter;
    private TaskAdapter taskAdapter;
    /**
     * When non-null, its callbacks are detached in onDestroyView.
     */
    private GetPhoneTask phoneTask;
    /**
     * Duty task sent with UpdateSigningTask and StartTrans. onSigningSelected preselects the first
     * task of a signing, or sets it to null when the signing has none.
     */
    private SigningBean.SigningTask selectedTask;

    // ── Init views ────────────────────────────────────────────────────────────

    private void initPermissionView() {
        // Inflated without a parent so that renderPage can attach the root to contentContainer in
        // state 9. Its button opens the system app-details screen, where camera permission can be
        // granted by hand.
        permissionBinding = CornerButtonPanelBinding.inflate(LayoutInflater.from(mainActivity), null, false);
        permissionBinding.actionButton.setOnClickListener(v -> openAppSettings(v));
    }

    private void initScannerView() {
        // qrInfo must already be set; onViewCreated resolves it before calling this method.
        scannerBinding = ScannerSwitchBinding.inflate(LayoutInflater.from(mainActivity), null, false);
        scannerBinding.statusText.setText(qrInfo.getPhoneMessage());
        // The decoder is limited to QR_CODE, so other barcode formats produce no result.
        ArrayList<BarcodeFormat> formatList = new ArrayList<>();
        formatList.add(BarcodeFormat.QR_CODE);
        scannerBinding.scannerView.setFormats(formatList);
    }

    private void initHelpView() {
        helpView = View.inflate(mainActivity, R.layout.help_view, null);
        TextView textView = helpView.findViewById(R.id.helpTextView);
        // The text embeds GlobalState.driverMvpn and GlobalState.startAddress as they are at
        // inflation time; later changes to those values are not reflected.
        textView.setText("請乘客撥打 02-12345678 授權電話，輸入車機隊員編號五碼\n" + GlobalState.driverMvpn + "\n或發送簡訊到" + GlobalState.startAddress + "\nSMS內容： 1*" + GlobalState.driverMvpn + "*");
    }

    private void initAmountView() {
        amountView = View.inflate(mainActivity, R.layout.amount_view, null);
        // -1 for both width and height is MATCH_PARENT, so the page fills contentContainer. The
        // same setup is repeated for every page view below.
        amountView.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        LinearLayout scrollDetailOuter = amountView.findViewById(R.id.scrollDetailOuter);
        // Converts 10 dp to pixels for the right padding. For example, a density of 2.0 gives 20
        // px, truncated by the int cast.
        scrollDetailOuter.setPadding(0, 0, (int) (mainActivity.getResources().getDisplayMetrics().density * 10.0F), 0);
        amountLabel = amountView.findViewById(R.id.amountLabel);
        amountHintLabel = amountView.findViewById(R.id.amountHintLabel);
        amountEdit = amountView.findViewById(R.id.amountEdit);
        errorLabel = amountView.findViewById(R.id.errorLabel);
        amountTitle = amountView.findViewById(R.id.amountTitle);
        amountNote = amountView.findViewById(R.id.amountNote);
    }

    private void initCompanyView() {
        // The company, route and task pages each inflate their own copy of the same list layout
        // with their own adapter. Switching between them therefore keeps each list's items and
        // listener.
        companyListView = View.inflate(mainActivity, R.layout.list_view, null);
        companyListView.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        LinearLayout outer = companyListView.findViewById(R.id.scrollDetailOuter);
        outer.setPadding(0, 0, (int) (mainActivity.getResources().getDisplayMetrics().density * 10.0F), 0);
        companyList = companyListView.findViewById(R.id.mainListView);
        companyAdapter = new CompanyAdapter(requireContext());
        companyList.setAdapter(companyAdapter);
    }

    private void initNegoView() {
        negoListView = View.inflate(mainActivity, R.layout.list_view, null);
        negoListView.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        LinearLayout outer = negoListView.findViewById(R.id.scrollDetailOuter);
        outer.setPadding(0, 0, (int) (mainActivity.getResources().getDisplayMetrics().density * 10.0F), 0);
        negoList = negoListView.findViewById(R.id.mainListView);
        negoAdapter = new NegoAdapter(requireContext());
        negoList.setAdapter(negoAdapter);
    }

    private void initTaskView() {
        taskListView = View.inflate(mainActivity, R.layout.list_view, null);
        taskListView.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        LinearLayout outer = taskListView.findViewById(R.id.scrollDetailOuter);
        outer.setPadding(0, 0, (int) (mainActivity.getResources().getDisplayMetrics().density * 10.0F), 0);
        taskList = taskListView.findViewById(R.id.mainListView);
        taskAdapter = new TaskAdapter(requireContext());
        taskList.setAdapter(taskAdapter);
    }

    private void initSigningView() {
        signingView = View.inflate(mainActivity, R.layout.scrolling_detail, null);
        signingView.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        LinearLayout outer = signingView.findViewById(R.id.scrollDetailOuter);
        outer.setPadding(0, 0, (int) (mainActivity.getResources().getDisplayMetrics().density * 10.0F), 0);

        signingTitle = signingView.findViewById(R.id.signingTitle);
        companyNameView = signingView.findViewById(R.id.companyNameView);
        regularLabel = signingView.findViewById(R.id.regularLabel);
        paymentTypeGroup = signingView.findViewById(R.id.paymentTypeGroup);
        regularRadio = signingView.findViewById(R.id.regularRadio);
        negoRadio = signingView.findViewById(R.id.negoRadio);
        negoRouteView = signingView.findViewById(R.id.negoRouteView);
        taskLabel = signingView.findViewById(R.id.taskLabel);
        taskNameView = signingView.findViewById(R.id.taskNameView);
        // onViewCreated calls initTaskView after this method, so the adapter left in taskAdapter
        // is the one initTaskView attached to taskList.
        taskAdapter = new TaskAdapter(requireContext());
        noteView = signingView.findViewById(R.id.noteView);
    }

    /**
     * Builds the single full-screen translucent dialog used by both wait states, 3 and 10. It is
     * not cancelable, so the back key does not close it. It closes only when renderPage dismisses
     * it, through the titleText handlers or another state change, or when onStop runs.
     */
    private void initConfirmDialog() {
        progressDialog = new Dialog(mainActivity, android.R.style.Theme_Translucent_NoTitleBar);
        confirmBinding = ScrollDetailBinding.inflate(LayoutInflater.from(mainActivity), null, false);
        progressDialog.setContentView(confirmBinding.getRoot());
        confirmBinding.layoutA.setVisibility(View.GONE);
        ViewBackgrounds.applyStyledText(mainActivity, confirmBinding.titleText, 3, 17, 24, "取消");
        // titleText starts hidden, and each transaction start hides it again until its 30-second
        // timer fires.
        confirmBinding.titleText.setVisibility(View.INVISIBLE);
        confirmBinding.progress.setIndicator(new indicator.LoadingIndicator());
        progressDialog.setCancelable(false);
    }

    // ── Network ───────────────────────────────────────────────────────────────

    private void deleteMvpnBind() {
        // The result is cast to String and passed to onPhoneBindResult. A result of "OK" returns
        // to the scanner; anything else offers to go back.
        new DelMvpnBindPhoneTask(this.mainActivity, result -> onPhoneBindResult((String) result)).execute();
    }

    /**
     * Looks up a scanned code. Unlike queryQrSigningWithPin, it does not show loadingDialog, but
     * every callback dismisses it. On success the merchant id becomes both merchantId and userId,
     * then onSigningListLoaded chooses the next page. onAuth means the code needs a PIN: a dialog
     * titled with the returned string collects it, and queryQrSigningWithPin retries with the same
     * qrId.
     */
    private void queryQrSigning(final String qrId) {
        GetSigningByQrCode task = new GetSigningByQrCode(mainActivity, qrId, new GetSigningByQrCode.OnTaskComplete() {
            // Runs only when the driver taps the button of the non-cancelable error dialog, so the
            // scanner restarts only after the error has been acknowledged.
            private void onFailConfirmed() {
                DphPaymentScanQrSigningFragment.this.pageState = 8;
                DphPaymentScanQrSigningFragment.this.postRender();
            }

            @Override
            public void onSuccess(String merchantId, int mode, String noteHtml, ArrayList signingList, int selectedNegoSn) {
                DphPaymentScanQrSigningFragment.this.merchantId = merchantId;
                DphPaymentScanQrSigningFragment.this.userId = merchantId;
                DphPaymentScanQrSigningFragment.this.noteHtml = noteHtml;
                DphPaymentScanQrSigningFragment.this.mode = mode;
                DphPaymentScanQrSigningFragment.this.selectedNegoSn = selectedNegoSn;
                DphPaymentScanQrSigningFragment.this.onSigningListLoaded(signingList);
            }

            @Override
            public void onAuth(String authUrl) {
                DphPaymentScanQrSigningFragment.this.loadingDialog.dismiss();
                DphPaymentScanQrSigningFragment.this.buildPinDialog(qrId, authUrl).show();
            }

            @Override
            public void onFail(String msg) {
                // The text is fixed, so the msg from the back end is not shown to the driver.
                Dialog dialog = MessageDialogs.showMessageWithButton(DphPaymentScanQrSigningFragment.this.mainActivity, "錯誤提示", "後台無法取得資料", "確定", () -> onFailConfirmed());
                dialog.setCancelable(false);
                dialog.show();
                DphPaymentScanQrSigningFragment.this.loadingDialog.dismiss();
            }
        });
        task.execute();
    }

    /**
     * Same flow as queryQrSigning but with the PIN attached, and it shows loadingDialog first. On
     * failure the back end's message is shown and the scanner page is rendered immediately rather
     * than after the dialog is acknowledged. A further onAuth reply opens a new PIN dialog.
     */
    private void queryQrSigningWithPin(final String qrId, String pinAuth) {
        this.loadingDialog.show();
        GetSigningByQrCode task = new GetSigningByQrCode(mainActivity, qrId, pinAuth, new GetSigningByQrCode.OnTaskComplete() {

            @Override
            public void onSuccess(String merchantId, int mode, String noteHtml, ArrayList signingList, int selectedNegoSn) {
                DphPaymentScanQrSigningFragment.this.merchantId = merchantId;
                DphPaymentScanQrSigningFragment.this.userId = merchantId;
                DphPaymentScanQrSigningFragment.this.noteHtml = noteHtml;
                DphPaymentScanQrSigningFragment.this.mode = mode;
                DphPaymentScanQrSigningFragment.this.selectedNegoSn = selectedNegoSn;
                DphPaymentScanQrSigningFragment.this.onSigningListLoaded(signingList);
            }

            @Override
            public void onAuth(String authUrl) {
                DphPaymentScanQrSigningFragment.this.loadingDialog.dismiss();
                DphPaymentScanQrSigningFragment.this.buildPinDialog(qrId, authUrl).show();
            }

            @Override
            public void onFail(String msg) {
                Dialog dialog = MessageDialogs.showMessage(DphPaymentScanQrSigningFragment.this.mainActivity, "錯誤提示", msg);
                dialog.show();
                DphPaymentScanQrSigningFragment.this.loadingDialog.dismiss();
                DphPaymentScanQrSigningFragment.this.pageState = 8;
                DphPaymentScanQrSigningFragment.this.postRender();
            }
        });
        task.execute();
    }

    // ── Data loaders ──────────────────────────────────────────────────────────

    private void onSigningListLoaded(ArrayList list) {
        if (this.mode == 7) {
            // Clearing selectedSigning is what later makes confirmClickListener take the
            // StartTransEntertain path instead of UpdateSigningTask.
            this.selectedSigning = null;
            updateNegoSelection(null);
            this.pageState = 0;
            this.postRender();
        } else if (list.size() == 0) {
            Dialog dialog = MessageDialogs.showMessageWithAction(mainActivity, "錯誤提示", "無簽單企業，請檢查乘客手機門號是否正確。", () -> {
                deleteMvpnBind();
            });
            dialog.setCancelable(false);
            dialog.show();
        } else {
            this.signingList = list;
            this.selectedSigning = null;
            this.pageState = 2;
            paymentTypeGroup.check(R.id.regularRadio);
            selectedNego = null;
            negoRouteView.setVisibility(View.GONE);
            postRender();
        }
        loadingDialog.dismiss();
    }

    // ── Navigation / UI helpers ───────────────────────────────────────────────

    private Dialog buildPinDialog(String qrId, String title) {
        ConfirmDialog dialog = new ConfirmDialog(mainActivity);
        dialog.setTitle(title);

        CornerEditText editText = new CornerEditText(mainActivity);
        editText.setCornerRadius(10);
        editText.setStrokeWidth(3);
        editText.setPadding(15, 15, 15, 15);
        editText.setTextColor(ResourceUtils.getColor(mainActivity, R.color.grey300));
        editText.setBackgroundColor(ResourceUtils.getColor(mainActivity, R.color.grey100));
        editText.setPadding(20, 20, 20, 20);
        editText.setHint("請在此輸入");
        editText.setHintTextColor(ResourceUtils.getColor(mainActivity, R.color.grey200));
        editText.setGravity(0x11);

        dialog.addContent(editText);
        TextView confirmButton = ConfirmDialog.createTextView(mainActivity, "確認", ResourceUtils.getColor(mainActivity, R.color.cooltown_color));
        dialog.addButton(confirmButton, (dlg, btn) -> onPinConfirmed(editText, qrId, dlg, btn));

        TextView cancelButton = ConfirmDialog.createTextView(mainActivity, "取消", ResourceUtils.getColor(mainActivity, R.color.cooltown_color));
        dialog.addButton(cancelButton, (dlg, btn) -> onPinCancelled(dlg, btn));

        return dialog.getDialog();
    }

    /**
     * Delegates to MainActivity.goBack, exactly as goBack does; it is reached from the error
     * dialog in onPhoneBindResult.
     */
    private void reloadMainActivity() {
        mainActivity.goBack();
    }

    /**
     * Back action of the permission page (state 9). Without a voucher amount (-1) it navigates to
     * signingPageFragment2, otherwise to navPaymentFragment2. In both cases this fragment's own
     * arguments are passed on unchanged.
     */
    private void navigateToVoucherPageFromBack(View v) {
        Bundle args = this.getArguments();
        NavController navController = NavHostFragment.findNavController(this);
        if (this.voucherAmount == -1) {
            navController.navigate(R.id.signingPageFragment2, args);
        } else {
            navController.navigate(R.id.navPaymentFragment2, args);
        }
    }

    private void goBack() {
        mainActivity.goBack();
    }

    /**
     * Opens this app's page in system settings. When the driver returns, onSettingsReturned checks
     * the camera permission again and picks state 8 or 9.
     */
    private void openAppSettings(View view) {
        Uri uri = Uri.parse("package:" + requireContext().getPackageName());
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", uri);
        settingsLauncher.launch(intent);
    }

    // ── Amount page UI ────────────────────────────────────────────────────────

    private void updateAmountColors() {
        // Both colours follow GlobalState.darkMode at the moment the amount page renders. They are
        // re-applied on every render of state 0, not when the mode changes.
        amountHintLabel.setTextColor(Color.parseColor(GlobalState.darkMode ? "#FFFFFF" : "#000000"));
        amountEdit.setHintTextColor(Color.parseColor(GlobalState.darkMode ? "#A4A4A4" : "#D4D4D4"));
    }

    /**
     * Back action of the scanner page, with the same routing as navigateToVoucherPageFromBack.
     */
    private void navigateToVoucherPage(View view) {
        Bundle args = this.getArguments();
        NavController navController = NavHostFragment.findNavController(this);
        if (this.voucherAmount == -1) {
            navController.navigate(R.id.signingPageFragment2, args);
        } else {
            navController.navigate(R.id.navPaymentFragment2, args);
        }
    }

    // ── Signing page selection state ──────────────────────────────────────────

    private void updateNegoSelection(SigningNegoBean nego) {
        this.selectedNego = nego;
        if (nego == null) {
            paymentTypeGroup.check(R.id.regularRadio);
            negoRouteView.setVisibility(View.GONE);
            return;
        }
        paymentTypeGroup.check(R.id.negoRadio);
        negoRouteView.setVisibility(View.VISIBLE);
        negoRouteView.setText(nego.getOnAddr() + " → " + nego.getOffAddr() + "，$" + nego.getPrice());
    }

    // ── Button click listeners ────────────────────────────────────────────────

    private View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            inputAmount = Integer.parseInt(amountEdit.getText().toString());
            if (selectedSigning == null) {
                // loadingDialog is not shown on this path, although both callbacks dismiss it.
                StartTransEntertain task = new StartTransEntertain(workId, merchantId, inputAmount, new ResultTask.ResultListener() {
                    @Override
                    public void onSuccess(Object data) {
                        handleResult((String) data);
                    }

                    @Override
                    public void onFail(String msg) {
                        Dialog alertDialog = MessageDialogs.showMessage(mainActivity, "錯誤提示", "無簽單可用，請檢查乘客手機門號是否正確。");
                        alertDialog.show();
                        loadingDialog.dismiss();
                    }

                    // Stores the new id, clears paused, arms the first poll 5 s out and switches
                    // to the wait state 10. The timer posted below later reveals titleText, which
                    // calls onSkipClicked.
                    public void handleResult(String transactionId) {
                        DphPaymentScanQrSigningFragment.this.transactionId = transactionId;
                        DphPaymentScanQrSigningFragment.this.paused = false;
                        DphPaymentScanQrSigningFragment.this.schedulePoll();
                        confirmBinding.titleText.setVisibility(View.INVISIBLE);
                        // The cancel button only shows up after 30 seconds
                        Handler timerHandler = new Handler();
                        Runnable timerRunnable = new Runnable() {
                            @Override
                            public void run() {
                                showProgress();
                            }
                        };
                        timerHandler.postDelayed(timerRunnable, 30000L);
                        DphPaymentScanQrSigningFragment.this.pageState = 10;
                        DphPaymentScanQrSigningFragment.this.postRender();
                        loadingDialog.dismiss();
                    }

                    private void showProgress() {
                        confirmBinding.titleText.setVisibility(View.VISIBLE);
                    }
                });
                task.start();
                return;
            }
            loadingDialog.show();
            // Whether the route option applies is read from the radio group rather than from
            // selectedNego.
            boolean checkedNego = DphPaymentScanQrSigningFragment.this.paymentTypeGroup.getCheckedRadioButtonId() == R.id.negoRadio;
            UpdateSigningTask updateSigningTask = new UpdateSigningTask(DphPaymentScanQrSigningFragment.this.userId, DphPaymentScanQrSigningFragment.this.selectedSigning, checkedNego, DphPaymentScanQrSigningFragment.this.selectedTask, new ResultTask.ResultListener() {
                @Override
                public void onSuccess(Object data) {
                    this.onUpdated((Boolean) data);
                }

                public void onUpdated(Boolean result) {
                    startTransaction();
                    loadingDialog.dismiss();
                }

                @Override
                public void onFail(String msg) {
                    // A failed signing update does not block the payment: the transaction still
                    // starts.
                    startTransaction();
                    loadingDialog.dismiss();
                }
            });
            updateSigningTask.start();
        }
    };

    /**
     * Button of the signing page. With neither a voucher amount nor a chosen route, it only
     * switches to the amount page (state 0). Otherwise inputAmount takes voucherAmount, the choice
     * is saved and startTransaction follows. For example, with voucherAmount -1 and a route
     * picked, inputAmount becomes -1, and showConfirmPage displays the route price instead.
     * postRender runs in both branches, so the signing page re-renders while the update is in
     * flight.
     */
    private View.OnClickListener payClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (voucherAmount == -1 && selectedNego == null) {
                pageState = 0;
            } else {
                inputAmount = voucherAmount;
                loadingDialog.show();
                boolean checkedNego = DphPaymentScanQrSigningFragment.this.paymentTypeGroup.getCheckedRadioButtonId() == R.id.negoRadio;
                UpdateSigningTask updateSigningTask = new UpdateSigningTask(DphPaymentScanQrSigningFragment.this.userId, DphPaymentScanQrSigningFragment.this.selectedSigning, checkedNego, DphPaymentScanQrSigningFragment.this.selectedTask, new ResultTask.ResultListener() {
                    @Override
                    public void onSuccess(Object data) {
                        this.onUpdated((Boolean) data);
                    }

                    public void onUpdated(Boolean result) {
                        startTransaction();
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onFail(String msg) {
                        startTransaction();
                        loadingDialog.dismiss();
                    }
                });
                updateSigningTask.start();
            }
            DphPaymentScanQrSigningFragment.this.postRender();
        }
    };

    // ── Amount watcher ────────────────────────────────────────────────────────

    TextWatcher amountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() == 0) {
                confirmButton.setAlpha((float) 0.2);
                confirmButton.setEnabled(false);
            } else if (GlobalState.maxRouteCount == 0 && s.length() == 1 && s.charAt(0) == '0') {
                confirmButton.setAlpha((float) 1.0);
                confirmButton.setEnabled(true);
                ViewBackgrounds.applyTextAndBackground(
                        DphPaymentScanQrSigningFragment.this.mainActivity,
                        amountEdit, "#F2F2F2", "#F2F2F2", "#000000", 17, 20);
                errorLabel.setVisibility(View.GONE);
            } else if (s.charAt(0) == '0' && !GlobalState.isCarpool()) {
                // Editing s inside afterTextChanged fires this watcher again with the shorter
                // text. For example, "05" becomes "5", which is then checked as 5.
                s.delete(0, 1);
            } else {
                // Example with maxAmount 9999 and maxRouteCount 100, outside carpool: 50 disables
                // the button without an error, 150 enables it, and 12000 disables it and shows
                // errorLabel. In carpool only the 9999 cap applies.
                int enteredAmount = Integer.valueOf(s.toString());
                if (enteredAmount > maxAmount) {
                    confirmButton.setAlpha((float) 0.2);
                    confirmButton.setEnabled(false);
                    ViewBackgrounds.applyTextAndBackground(
                            DphPaymentScanQrSigningFragment.this.mainActivity,
                            amountEdit, "#F2F2F2", "#FF0000", "#000000", 17, 20);
                    errorLabel.setVisibility(View.VISIBLE);
                } else if (enteredAmount < GlobalState.maxRouteCount && !GlobalState.isCarpool()) {
                    confirmButton.setAlpha((float) 0.2);
                    confirmButton.setEnabled(false);
                    ViewBackgrounds.applyTextAndBackground(
                            DphPaymentScanQrSigningFragment.this.mainActivity,
                            amountEdit, "#F2F2F2", "#F2F2F2", "#000000", 17, 20);
                    errorLabel.setVisibility(View.GONE);
                } else {
                    confirmButton.setAlpha((float) 1.0);
                    confirmButton.setEnabled(true);
                    ViewBackgrounds.applyTextAndBackground(
                            DphPaymentScanQrSigningFragment.this.mainActivity,
                            amountEdit, "#F2F2F2", "#F2F2F2", "#000000", 17, 20);
                    errorLabel.setVisibility(View.GONE);
                }
            }
        }
    };

    // ── Runnables ─────────────────────────────────────────────────────────────

    Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            GetTransResult task = new GetTransResult(DphPaymentScanQrSigningFragment.this.transactionId, new ResultTask.ResultListener() {
                @Override
                public void onSuccess(Object data) {
                    this.onTransResult((Pair) data);
                }

                @Override
                public void onFail(String msg) {
                    Dialog dialog = MessageDialogs.showMessage(DphPaymentScanQrSigningFragment.this.mainActivity, "錯誤提示", msg);
                    dialog.show();
                }

                public void onTransResult(Pair result) {
                    int resultCode = (Integer) result.first;
                    if (resultCode == 1) {
                        Dialog dialog = MessageDialogs.showMessageWithAction(mainActivity, "提示", (String) result.second, new DialogHelper.OnActionListener() {
                            @Override
                            public void onAction() {
                                DphPaymentScanQrSigningFragment.this.mainActivity.goBack();
                            }
                        });
                        dialog.show();
                    } else if (!DphPaymentScanQrSigningFragment.this.paused) {
                        if (resultCode == 0) {
                            DphPaymentScanQrSigningFragment.this.schedulePoll();
                        } else {
                            Dialog dialog = MessageDialogs.showMessage(mainActivity, "錯誤提示", (String) result.second);
                            dialog.show();
                        }
                    }
                }
            });
            task.start();
        }
    };

    // ── State flags ───────────────────────────────────────────────────────────

    private Handler pollHandler = new Handler();

    private int retryCount = 0;
    /**
     * Posts queued on this handler are removed in onDestroyView.
     */
    private Handler delayHandler = new Handler();
    private boolean pollingActive = false;

    // ── ClickableRecyclerView listeners ───────────────────────────────────────

    private void onNegoItemClick(View view, int position) {
        SigningNegoBean nego = (SigningNegoBean) negoAdapter.getItem(position);
        updateNegoSelection(nego);
        paymentTypeGroup.check(R.id.negoRadio);
        negoRouteView.setVisibility(View.VISIBLE);
        pageState = 2;
        postRender();
    }

    // ── RadioGroup listeners ──────────────────────────────────────────────────

    private void onRegularSelected(View v) {
        paymentTypeGroup.check(R.id.regularRadio);
        updateNegoSelection(null);
        negoRouteView.setVisibility(View.GONE);
    }

    /**
     * Bound to negoRouteView: tapping the route text reopens the route list (state 5).
     */
    private void onNegoSelected(View v) {
        pageState = 5;
        postRender();
    }

    // ── Misc click listeners ──────────────────────────────────────────────────

    private void onTaskItemClick(View view, int position) {
        SigningBean.SigningTask signingTask = (SigningBean.SigningTask) this.taskAdapter.getItem(position);
        this.updateTaskSelection(signingTask);
        this.pageState = 2;
        this.postRender();
    }

    /**
     * Returns to the scanner after the PIN dialog is cancelled. Any exception thrown while
     * rendering is logged rather than propagated to the dialog callback.
     */
    private void onPinCancelled(Dialog dialog, View v) {
        dialog.dismiss();
        try {
            pageState = 8;
            postRender();
        } catch (Exception e) {
            Logger2.logException(e);
        }
    }

    /**
     * Back action of the amount page. Mode 7 has no signing page, so it returns to the scanner;
     * other modes return to the signing page.
     */
    private void onBackClicked(View v) {
        if (mode == 7) {
            pageState = 8;
        } else {
            pageState = 2;
        }
        postRender();
    }

    /**
     * Bound to taskNameView on the signing page; it opens the task list (state 6).
     */
    private void onTaskLabelClick(View view) {
        pageState = 6;
        postRender();
    }

    // ── Scanner lifecycle ─────────────────────────────────────────────────────

    private void syncFlashState() {
        scannerBinding.scannerView.setFlash(scannerBinding.toggle.isChecked());
    }

    private void onFlashToggled(CompoundButton button, boolean isChecked) {
        scannerBinding.scannerView.setFlash(isChecked);
    }

    // ── Nav button listeners ──────────────────────────────────────────────────

    private void onSettingsReturned(ActivityResult result) {
        this.pageState = ContextCompat.checkSelfPermission(this.mainActivity, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED ? 8 : 9;
        this.postRender();
    }

    /**
     * titleText action in state 10. It pauses polling and returns to the scanner. A poll already
     * queued still runs, but apart from code 1 its result neither reschedules nor shows an error.
     */
    private void onSkipClicked(View view) {
        paused = true;
        pageState = 8;
        postRender();
    }

    private void onBackToSigningClick(View view) {
        pageState = 2;
        postRender();
    }

    private void onBackToScannerClick(View view) {
        pageState = 8;
        postRender();
    }

    /**
     * titleText action in state 3, set by showConfirmPage. It pauses polling the same way and
     * returns to the signing page instead of the scanner.
     */
    private void onPinAccepted(View v) {
        paused = true;
        pageState = 2;
        postRender();
    }

    /**
     * Dismisses the PIN dialog before starting the retry, and logs any exception thrown while the
     * retry is set up.
     */
    private void onPinConfirmed(CornerEditText pinEditText, String qrId, Dialog dialog, View v) {
        dialog.dismiss();
        try {
            queryQrSigningWithPin(qrId, pinEditText.getText().toString());
        } catch (Exception e) {
            Logger2.logException(e);
        }
    }

    /**
     * Receives alerts from taskManager between onStart and onStop. Code "1" shows a non-cancelable
     * success dialog that leaves the screen. Any other code shows the failure and returns to the
     * amount page in mode 7, or to the signing page otherwise. resultCode must not be null, since
     * equals is called on it.
     */
    private void onPaymentResult(String resultCode, String message, boolean isAlert) {
        if (resultCode.equals("1")) {
            Dialog successDialog = MessageDialogs.showMessageWithAction(mainActivity, "交易成功", message, () -> {
                goBack();
            });
            successDialog.setCancelable(false);
            successDialog.show();
        } else {
            MessageDialogs.showMessage(mainActivity, "交易失敗", message).show();
            if (mode == 7) {
                pageState = 0;
            } else {
                pageState = 2;
            }
            postRender();
        }
    }

    /**
     * "OK" means the binding was removed and scanning can restart. Any other reply offers a dialog
     * whose action goes back through reloadMainActivity.
     */
    private void onPhoneBindResult(String response) {
        if (response.equals("OK")) {
            pageState = 8;
            postRender();
        } else {
            Dialog dialog = MessageDialogs.showMessageWithAction(mainActivity, "提示", "發生錯誤，請重新嘗試", () -> {
                reloadMainActivity();
            });
            dialog.show();
        }
    }

    /**
     * Radio click for the route option. Opening the list happens here, while the actual route
     * choice is made by onNegoItemClick.
     */
    private void onNegoRadioClick(View v) {
        pageState = 5;
        postRender();
    }

    /**
     * Callback of permissionLauncher: a grant leads to the scanner (state 8), a denial to the
     * permission page (state 9).
     */
    private void onCameraPermissionResult(Boolean isGranted) {
        pageState = isGranted ? 8 : 9;
        postRender();
    }

    // ── Data model helpers ────────────────────────────────────────────────────

    private SigningNegoBean getCheckedNego() {
        return paymentTypeGroup.getCheckedRadioButtonId() == R.id.negoRadio ? selectedNego : null;
    }

    /**
     * Applies a company signing and resets the route to regular. There are three branches. A
     * signing without routes while a preset serial exists shows a not-found dialog that leads back
     * to the scanner. A signing with routes loads them asynchronously through GetSigningNego while
     * loadingDialog is shown. Any other signing disables and greys the route radio. Independently,
     * the task row is shown with the first task preselected when the signing has tasks; otherwise
     * it is hidden and the task cleared.
     */
    private void onSigningSelected(SigningBean signing) {
        this.selectedSigning = signing;
        this.companyNameView.setText(signing.getCompanyName() + " - 單號 " + signing.getId());
        updateNegoSelection(null);
        if (!signing.isNego() && selectedNegoSn != -1) {
            Dialog dialog = MessageDialogs.showMessageWithButton(mainActivity, "提示", "查無簽單", "確認", () -> {
                onNoSigningOk();
            });
            dialog.setCancelable(false);
            dialog.show();
        } else if (signing.isNego()) {
            loadingDialog.show();
            // The controls are unlocked before loading, because a previous signing with a preset
            // route may have locked them.
            regularRadio.setEnabled(true);
            negoRadio.setClickable(true);
            negoRouteView.setClickable(true);
            GetSigningNego task = new GetSigningNego(userId, signing.getId(), new ResultTask.ResultListener() {
                @Override
                public void onSuccess(Object data) {
                    this.onNegoListLoaded((ArrayList) data);
                }

                @Override
                public void onFail(String msg) {
                    loadingDialog.dismiss();
                }

                public void onNegoListLoaded(ArrayList negoList) {
                    // With a preset serial, the matching route is forced and the regular radio,
                    // route radio and route text are locked so the choice cannot change. An empty
                    // list or a missing match both lead back to the scanner. Without a preset, the
                    // route radio is enabled only when any route exists, and the list is kept for
                    // state 5.
                    if (DphPaymentScanQrSigningFragment.this.selectedNegoSn != -1) {
                        if (negoList != null && !negoList.isEmpty()) {
                            boolean found = false;
                            // The loop does not break on a match, so if two routes share the
                            // serial, the later one stays selected.
                            for (int i = 0; i < negoList.size(); i++) {
                                if (((SigningNegoBean) negoList.get(i)).getNegoSn() == DphPaymentScanQrSigningFragment.this.selectedNegoSn) {
                                    updateNegoSelection((SigningNegoBean) negoList.get(i));
                                    regularRadio.setEnabled(false);
                                    negoRadio.setClickable(false);
                                    negoRouteView.setClickable(false);
                                    paymentTypeGroup.check(negoRadio.getId());
                                    found = true;
                                }
                            }
                            if (!found) {
                                Dialog matchDialog = MessageDialogs.showMessageWithButton(mainActivity, "提示", "查無簽單", "確認", () -> {
                                    onDismissNoMatch();
                                });
                                matchDialog.setCancelable(false);
                                matchDialog.show();
                            }
                        } else {
                            Dialog negoDialog = MessageDialogs.showMessageWithButton(mainActivity, "提示", "查無簽單", "確認", () -> {
                                onDismissNoNego();
                            });
                            negoDialog.setCancelable(false);
                            negoDialog.show();
                        }
                    } else {
                        if (negoList != null && !negoList.isEmpty()) {
                            negoRadio.setEnabled(true);
                            negoRadio.setTextColor(Color.parseColor("#000000"));
                        } else {
                            negoRadio.setEnabled(false);
                            negoRadio.setTextColor(Color.parseColor(GlobalState.darkMode ? "#A4A4A4" : "#D4D4D4"));
                        }
                        // negoList2 is replaced only in this branch; with a preset serial it keeps
                        // its earlier value.
                        DphPaymentScanQrSigningFragment.this.negoList2 = negoList;
                    }
                    loadingDialog.dismiss();
                }

                private void onDismissNoMatch() {
                    DphPaymentScanQrSigningFragment.this.pageState = 8;
                    DphPaymentScanQrSigningFragment.this.postRender();
                }

                private void onDismissNoNego() {
                    DphPaymentScanQrSigningFragment.this.pageState = 8;
                    DphPaymentScanQrSigningFragment.this.postRender();
                }
            });
            task.start();
        } else {
            negoRadio.setEnabled(false);
            negoRadio.setTextColor(Color.parseColor(GlobalState.darkMode ? "#A4A4A4" : "#D4D4D4"));
        }
        if (signing.isTask() && signing.getTask() != null && !signing.getTask().isEmpty()) {
            this.taskLabel.setVisibility(View.VISIBLE);
            this.taskNameView.setVisibility(View.VISIBLE);
            // The outer check guarantees at least one task here, so the arrow drawable is always
            // set on this path.
            this.taskNameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, (int) (signing.getTask().size() > 0 ? R.drawable.right : 0), 0);
            this.updateTaskSelection(signing.getTask(0));
        } else {
            this.taskLabel.setVisibility(View.GONE);
            this.taskNameView.setVisibility(View.GONE);
            this.updateTaskSelection(null);
        }
    }

    // ── Service task ──────────────────────────────────────────────────────────

    private void updateTaskSelection(SigningBean.SigningTask signingTask) {
        this.selectedTask = signingTask;
        if (signingTask == null) {
            return;
        }
        this.taskNameView.setText(signingTask.getName());
    }

    /**
     * Back action of the task list; the current task is kept unchanged.
     */
    private void onTaskBackClick(View view) {
        this.pageState = 2;
        this.postRender();
    }

    /**
     * Replaces any pending poll with one 5000 ms out, so repeated starts do not stack polls.
     */
    private void schedulePoll() {
        pollHandler.removeCallbacks(pollRunnable);
        pollHandler.postDelayed(pollRunnable, 5000L);
    }

    /**
     * When GlobalState.isOrderStageBusy is true, sends METER status "8", a warning and METER
     * status "9" through taskManager, in that order, before starting. StartTrans receives the
     * amount, the signing, the route only when its radio is checked, and the task. Success leads
     * to the wait state 3; failure shows a fixed message and leaves the current page.
     */
    private void startTransaction() {
        loadingDialog.show();
        if (GlobalState.isOrderStageBusy()) {
            taskManager.sendStatusCmd("METER", "8");
            taskManager.showWarningMessage("載客除班");
            taskManager.sendStatusCmd("METER", "9");
        }
        StartTrans task = new StartTrans(workId, true, merchantId, inputAmount, selectedSigning, getCheckedNego(), selectedTask, new ResultTask.ResultListener() {
            private void showProgress() {
                confirmBinding.titleText.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(Object data) {
                handleResult((String) data);
            }

            public void handleResult(String transactionId) {
                DphPaymentScanQrSigningFragment.this.transactionId = transactionId;
                DphPaymentScanQrSigningFragment.this.paused = false;
                DphPaymentScanQrSigningFragment.this.schedulePoll();
                confirmBinding.titleText.setVisibility(View.INVISIBLE);
                // The cancel button only shows up after 30 seconds
                new Handler().postDelayed(() -> showProgress(), 30000L);
                DphPaymentScanQrSigningFragment.this.pageState = 3;
                DphPaymentScanQrSigningFragment.this.postRender();
                loadingDialog.dismiss();
            }

            @Override
            public void onFail(String msg) {
                MessageDialogs.showMessage(mainActivity, "錯誤提示", "無簽單可用，請檢查乘客手機門號是否正確。").show();
                loadingDialog.dismiss();
            }
        });
        task.start();
    }

    /**
     * Back action of the route list. If no route has been chosen, the regular radio is checked
     * again, because tapping the route radio had checked it when the list was opened.
     */
    private void onNegoRouteClick(View view) {
        pageState = 2;
        if (selectedNego == null) {
            paymentTypeGroup.check(regularRadio.getId());
        }
        postRender();
    }

    /**
     * Action of the not-found dialog raised in onSigningSelected: scanning restarts.
     */
    private void onNoSigningOk() {
        pageState = 8;
        postRender();
    }

    // ── Render methods ────────────────────────────────────────────────────────

    private void showRegularSigningPage() {
        titleView.setText("手機門號使用電子簽單");
        headerLabel.setVisibility(View.VISIBLE);
        ViewBackgrounds.applyBackgroundColors(mainActivity, companyNameView, "#F2F2F2", "#000000", 17);
        ViewBackgrounds.applyBackgroundColors(mainActivity, regularRadio, "#F2F2F2", "#000000", 17);
        ViewBackgrounds.applyBackgroundColors(mainActivity, negoRadio, "#F2F2F2", "#000000", 17);
        ViewBackgrounds.applyBackgroundColors(mainActivity, negoRouteView, "#F2F2F2", "#000000", 17);
        ViewBackgrounds.applyBackgroundColors(mainActivity, taskNameView, "#F2F2F2", "#000000", 17);
        contentContainer.addView(signingView);
        actionButton.setOnClickListener(v -> onBackToScannerClick(v));
        // The arrow that leads to the company list appears only when signingList has entries.
        companyNameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, (int) (signingList.size() > 0 ? R.drawable.right : 0), 0);
        companyNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pageState = 4;
                postRender();
            }
        });
        regularRadio.setOnClickListener(v -> onRegularSelected(v));
        negoRadio.setOnClickListener(v -> onNegoRadioClick(v));
        negoRouteView.setOnClickListener(v -> onNegoSelected(v));
        taskNameView.setOnClickListener(v -> onTaskLabelClick(v));
        ViewBackgrounds.applyStyledText(mainActivity, confirmButton, 3, 17, 24, "進行簽單扣款");
        confirmButton.setVisibility(View.VISIBLE);
        confirmButton.setAlpha((float) 1.0);
        confirmButton.setEnabled(true);
        confirmButton.setOnClickListener(payClickListener);
        if (selectedSigning == null) {
            boolean found = false;
            for (Object item : signingList) {
                SigningBean candidate = (SigningBean) item;
                if (!candidate.getId().isEmpty() && candidate.isRideTime()) {
                    found = true;
                    onSigningSelected(candidate);
                    break;
                }
            }
            if (!found) {
                Dialog dialog = MessageDialogs.showMessageWithAction(mainActivity, "錯誤提示", "無簽單可用，請檢查乘客手機門號是否正確。", new DialogHelper.OnActionListener() {
                    @Override
                    public void onAction() {
                        DphPaymentScanQrSigningFragment.this.pageState = 8;
                        DphPaymentScanQrSigningFragment.this.postRender();
                    }
                });
                dialog.show();
            }
        }
        // The two-argument Html.fromHtml is available only from API 24; on older releases noteView
        // keeps whatever text it had.
        if (Build.VERSION.SDK_INT >= 24) {
            noteView.setText(Html.fromHtml(noteHtml, 63));
        }
    }

    /**
     * Renders the route list from negoList2 as loaded by onSigningSelected. The bottom button is
     * hidden, and its listener is cleared so a stale handler cannot fire.
     */
    private void showNegoPage() {
        titleView.setText("請乘客選擇固定報價路線");
        headerLabel.setVisibility(View.GONE);
        contentContainer.addView(negoListView);
        negoList.setOnItemClickListener((view, pos) -> onNegoItemClick(view, pos));
        negoAdapter.setItems(negoList2);
        actionButton.setOnClickListener(v -> onNegoRouteClick(v));
        confirmButton.setVisibility(View.GONE);
        confirmButton.setOnClickListener(null);
    }

    /**
     * Lists the tasks of selectedSigning, which must be non-null when state 6 is rendered.
     */
    private void showTaskPage() {
        titleView.setText("請乘客選擇勤務");
        headerLabel.setVisibility(View.GONE);
        contentContainer.addView(taskListView);
        taskList.setOnItemClickListener((view, pos) -> onTaskItemClick(view, pos));
        taskAdapter.setItems(selectedSigning.getTask());
        actionButton.setOnClickListener(v -> onTaskBackClick(v));
        confirmButton.setVisibility(View.GONE);
        confirmButton.setOnClickListener(null);
    }

    /**
     * Renders the company list. A tapped company is taken only if it has a signing id and is
     * within ride time; otherwise its own message is shown and the page stays.
     */
    private void showCompanyPage() {
        titleView.setText("請乘客選擇公司");
        headerLabel.setVisibility(View.GONE);
        contentContainer.addView(companyListView);
        companyList.setOnItemClickListener(new ClickableRecyclerView.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // This local variable shadows the field, and only onSigningSelected writes the
                // field.
                SigningBean selectedSigning = (SigningBean) companyAdapter.getItem(position);
                if (selectedSigning.getId().isEmpty()) {
                    Dialog emptyDialog = MessageDialogs.showMessage(mainActivity, "錯誤提示", "該公司無簽單可用");
                    emptyDialog.show();
                } else if (!selectedSigning.isRideTime()) {
                    Dialog timeDialog = MessageDialogs.showMessage(mainActivity, "錯誤提示", selectedSigning.getNoRideTimeMsg());
                    timeDialog.show();
                } else {
                    onSigningSelected(selectedSigning);
                    DphPaymentScanQrSigningFragment.this.pageState = 2;
                    DphPaymentScanQrSigningFragment.this.postRender();
                }
            }
        });
        companyAdapter.setItems(signingList);
        // The check mark follows the current signing's company id, so selectedSigning must be
        // non-null here.
        companyAdapter.selectedCompanyId = selectedSigning.getCompanyId();
        actionButton.setOnClickListener(v -> onBackToSigningClick(v));
        confirmButton.setVisibility(View.GONE);
        confirmButton.setOnClickListener(null);
    }

    /**
     * Shows the state 3 wait dialog on top of the signing page left in contentContainer. The
     * displayed amount is the route price when the route radio is checked, and inputAmount
     * otherwise. For example, a route priced 500 shows 500 even if inputAmount is -1.
     */
    private void showConfirmPage() {
        titleView.setText("手機門號使用電子簽單");
        confirmBinding.textB.setText(selectedSigning.getCompanyName());
        confirmBinding.textA.setText(String.valueOf(getCheckedNego() != null ? selectedNego.getPrice() : inputAmount));
        confirmBinding.titleText.setOnClickListener(v -> onPinAccepted(v));
        // The note row stays hidden when getPaymentDetail() is empty.
        if (qrInfo.getPaymentDetail().length() != 0) {
            confirmBinding.textE.setText(qrInfo.getPaymentDetail());
            confirmBinding.textE.setVisibility(View.VISIBLE);
        }
        progressDialog.show();
    }

    /**
     * Renders state 8. The back button and title are set before the permission check, so they are
     * in place even while the request dialog is open.
     */
    private void showScannerPage() {
        titleView.setText("掃乘客QR碼");
        confirmButton.setVisibility(View.GONE);
        headerLabel.setVisibility(View.GONE);
        contentContainer.addView(scannerBinding.getRoot());
        actionButton.setOnClickListener(v -> navigateToVoucherPage(v));
        // When checkSelfPermission returns non-zero for the camera permission, the request is launched and the
        // scanner is not wired. onCameraPermissionResult then renders state 8 or 9.
        if (ContextCompat.checkSelfPermission(mainActivity, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
            permissionLauncher.launch("android.permission.CAMERA");
            return;
        }
        scannerBinding.toggle.setOnCheckedChangeListener((button, isChecked) -> onFlashToggled(button, isChecked));
        // syncFlashState runs 500 ms later, after startCamera below has been called, so a toggle
        // that is already checked turns the torch on once the camera is up.
        new Handler(Looper.getMainLooper()).postDelayed(() -> syncFlashState(), 500L);
        scannerBinding.scannerView.startCamera();
        scannerBinding.scannerView.setResultHandler(qrResultListener);
    }

    /**
     * Handles one decoded code: the torch is turned off and the camera stopped before the lookup,
     * so no further results arrive until state 8 renders again.
     */
    private ZXingScannerView.ResultHandler qrResultListener = new ZXingScannerView.ResultHandler() {
        @Override
        public void handleResult(Result result) {
            Log.d("QR_SCANNER", result.getText());
            scannerBinding.scannerView.setFlash(false);
            scannerBinding.scannerView.stopCamera();
            queryQrSigning(result.getText());
        }
    };

    /**
     * Renders state 9; its button leads to app settings through openAppSettings.
     */
    private void showPermissionPage() {
        titleView.setText("掃乘客QR碼");
        confirmButton.setVisibility(View.GONE);
        headerLabel.setVisibility(View.GONE);
        contentContainer.addView(permissionBinding.getRoot());
        actionButton.setOnClickListener(v -> navigateToVoucherPageFromBack(v));
    }

    /**
     * Fills the state 10 wait dialog with merchantId and inputAmount. Its titleText, revealed
     * after 30 s, calls onSkipClicked.
     */
    private void showConfirmDialog() {
        confirmBinding.textC.setText(merchantId);
        confirmBinding.textA.setText(String.valueOf(inputAmount));
        confirmBinding.titleText.setOnClickListener(v -> onSkipClicked(v));
        progressDialog.show();
    }

    /**
     * Renders state 0. The prefilled amount resolves in this order: inputAmount, then the route
     * price if the route radio is checked, then voucherAmount. For example, with voucherAmount
     * 300, a checked route priced 500 and inputAmount 0, the title uses remarkOne and the field
     * shows "500".
     */
    private void showAmountPage() {
        titleView.setText("手機門號使用電子簽單");
        headerLabel.setVisibility(View.GONE);
        ViewBackgrounds.applyStyledTextColors(mainActivity, amountEdit, "#F2F2F2", "#000000", 17, 20, "");
        amountLabel.setVisibility(View.INVISIBLE);
        amountHintLabel.setVisibility(View.GONE);
        amountNote.setVisibility(View.GONE);
        amountEdit.addTextChangedListener(amountWatcher);
        amountEdit.requestFocus();
        int presetAmount = voucherAmount;
        if (getCheckedNego() != null) {
            presetAmount = selectedNego.getPrice();
        }
        // remarkOne is shown whenever a positive preset amount exists, and remarkTwo otherwise.
        if (presetAmount > 0) {
            amountTitle.setText(qrInfo.remarkOne);
        } else {
            amountTitle.setText(qrInfo.remarkTwo);
        }
        if (presetAmount > 0) {
            amountEdit.setText(String.valueOf(presetAmount));
        }
        if (inputAmount > 0) {
            amountEdit.setText(String.valueOf(inputAmount));
        }
        // The initial button state is stricter than amountWatcher: a lone "0" is disabled here
        // even when GlobalState.maxRouteCount is 0.
        if (amountEdit.getText().toString().length() == 0) {
            confirmButton.setAlpha((float) 0.2);
            confirmButton.setEnabled(false);
        } else if (amountEdit.getText().toString().equals("0")) {
            confirmButton.setAlpha((float) 0.2);
            confirmButton.setEnabled(false);
        } else {
            confirmButton.setAlpha((float) 1.0);
            confirmButton.setEnabled(true);
        }
        amountEdit.setHint("輸入金額");
        contentContainer.addView(amountView);
        actionButton.setOnClickListener(v -> onBackClicked(v));
        ViewBackgrounds.applyStyledText(mainActivity, confirmButton, 3, 17, 24, "已確認金額");
        confirmButton.setVisibility(View.VISIBLE);
        confirmButton.setOnClickListener(confirmClickListener);
        updateAmountColors();
        // The keyboard is requested after the view is attached to contentContainer and amountEdit
        // has focus.
        KeyboardUtils.showKeyboard(requireActivity(), amountEdit);
    }

    // ── Inner adapter classes ─────────────────────────────────────────────────

    public class CompanyAdapter extends BaseListAdapter {
        private String selectedCompanyId;

        public CompanyAdapter(Context context) {
            super(context);
        }

        @Override
        public CompanyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new CompanyViewHolder(LayoutInflater.from(this.context).inflate(R.layout.company_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            this.bindCompanyHolder((CompanyViewHolder) holder, position);
        }

        public void bindCompanyHolder(CompanyViewHolder vh, int position) {
            SigningBean bean = (SigningBean) this.getItem(position);
            vh.companyNameView.setText(bean.getCompanyName());
            vh.companyNameView.setTextColor(Color.parseColor(GlobalState.darkMode ? "#FFFFFF" : "#000000"));
            vh.companyIdView.setText(bean.getCompanyId());
            vh.companyIdView.setTextColor(Color.parseColor(GlobalState.darkMode ? "#A4A4A4" : "#D4D4D4"));
            // equals is called on the bean's id, so a null selectedCompanyId simply marks no row.
            vh.checkIconView.setVisibility(bean.getCompanyId().equals(this.selectedCompanyId) ? View.VISIBLE : View.INVISIBLE);
        }

        class CompanyViewHolder extends RecyclerView.ViewHolder {
            private TextView companyNameView;
            private TextView companyIdView;
            private ImageView checkIconView;

            CompanyViewHolder(View itemView) {
                super(itemView);
                this.companyNameView = itemView.findViewById(R.id.companyItemName);
                this.companyIdView = itemView.findViewById(R.id.companyItemId);
                this.checkIconView = itemView.findViewById(R.id.checkIconView);
            }
        }
    }

    /**
     * Lists fixed-price routes with on and off addresses, a comma-grouped price, an id and a memo;
     * colours follow GlobalState.darkMode.
     */
    public class NegoAdapter extends BaseListAdapter {
        public NegoAdapter(Context context) {
            super(context);
        }

        /**
         * Inserts commas every three digits from the right. Inserting from the right keeps earlier
         * indices valid: for "1234567" (length 7), a comma goes at index 4, giving "1234,567",
         * then at index 1, giving "1,234,567". Input of three digits or fewer is returned
         * unchanged.
         */
        private String formatPrice(String priceStr) {
            String cleaned = priceStr.replace("\\s+", "");
            StringBuilder builder = new StringBuilder(cleaned);
            for (int i = priceStr.length() - 3; i > 0; i -= 3) {
                builder.insert(i, ",");
            }
            return builder.toString();
        }

        @Override
        public NegoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new NegoViewHolder(LayoutInflater.from(this.context).inflate(R.layout.nego_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            this.bindNegoHolder((NegoViewHolder) holder, position);
        }

        public void bindNegoHolder(NegoViewHolder vh, int position) {
            SigningNegoBean bean = (SigningNegoBean) this.getItem(position);
            vh.routeView.setText(bean.getOnAddr() + " → " + bean.getOffAddr());
            vh.routeView.setTextColor(Color.parseColor(GlobalState.darkMode ? "#FFFFFF" : "#000000"));
            vh.priceView.setText("$" + this.formatPrice(String.valueOf(bean.getPrice())));
            vh.priceView.setTextColor(Color.parseColor(GlobalState.darkMode ? "#FFFFFF" : "#000000"));
            vh.companyIdView.setText("單號：" + bean.getCompanyId());
            vh.companyIdView.setTextColor(Color.parseColor(GlobalState.darkMode ? "#A4A4A4" : "#D4D4D4"));
            vh.memoView.setText("備註：" + bean.getMemo());
            vh.memoView.setTextColor(Color.parseColor(GlobalState.darkMode ? "#A4A4A4" : "#D4D4D4"));
        }

        class NegoViewHolder extends RecyclerView.ViewHolder {
            private TextView routeView;
            private TextView priceView;
            private TextView companyIdView;
            private TextView memoView;
            private ImageView iconView;

            NegoViewHolder(View itemView) {
                super(itemView);
                this.routeView = itemView.findViewById(R.id.routeView);
                this.priceView = itemView.findViewById(R.id.priceView);
                this.companyIdView = itemView.findViewById(R.id.negoCompanyIdView);
                this.memoView = itemView.findViewById(R.id.memoView);
                this.iconView = itemView.findViewById(R.id.checkIconView);
            }
        }
    }

    /**
     * Lists the tasks of a signing by name only.
     */
    public class TaskAdapter extends BaseListAdapter {
        public TaskAdapter(Context context) {
            super(context);
        }

        @Override
        public TaskViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TaskViewHolder(LayoutInflater.from(this.context).inflate(R.layout.task_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            this.bindTaskHolder((TaskViewHolder) holder, position);
        }

        public void bindTaskHolder(TaskViewHolder vh, int position) {
            SigningBean.SigningTask task = (SigningBean.SigningTask) this.getItem(position);
            vh.nameView.setText(task.getName());
            vh.nameView.setTextColor(Color.parseColor(GlobalState.darkMode ? "#FFFFFF" : "#000000"));
        }

        class TaskViewHolder extends RecyclerView.ViewHolder {
            private TextView nameView;

            TaskViewHolder(View itemView) {
                super(itemView);
                this.nameView = itemView.findViewById(R.id.taskItemName);
            }
        }
    }

    // ── Render dispatch ───────────────────────────────────────────────────────

    private void renderPage() {
        progressDialog.dismiss();
        switch (pageState) {
            case 0:
                this.contentContainer.removeAllViews();
                this.showAmountPage();
                break;
            case 2:
                this.contentContainer.removeAllViews();
                showRegularSigningPage();
                break;
            case 3:
                this.showConfirmPage();
                break;
            case 4:
                this.contentContainer.removeAllViews();
                this.showCompanyPage();
                break;
            case 5:
                this.contentContainer.removeAllViews();
                this.showNegoPage();
                break;
            case 6:
                this.contentContainer.removeAllViews();
                this.showTaskPage();
                break;
            case 8:
                this.contentContainer.removeAllViews();
                this.showScannerPage();
                break;
            case 9:
                this.contentContainer.removeAllViews();
                this.showPermissionPage();
                break;
            case 10:
                this.showConfirmDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Can be called from any thread, including network callbacks: rendering is posted to the UI
     * thread. When getActivity returns null, because the fragment is not attached, the call does
     * nothing.
     */
    private void postRender() {
        Activity activity = this.getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> DphPaymentScanQrSigningFragment.this.renderPage());
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mainActivity = (MainActivity) context;
        this.taskManager = this.mainActivity.getTaskManager();
        this.loadingDialog = DialogFactory.createLoadingDialog(context);
        this.workId = GlobalState.activeWorkId;
        Bundle args = this.getArguments();
        if (args != null) {
            this.voucherAmount = args.getInt("voucherAmt", -1);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), result -> onCameraPermissionResult((Boolean) result));
        this.settingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onSettingsReturned((ActivityResult) result));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dph_payment_signing_fragment, container, false);
    }

    @Override
    public void onDestroyView() {
        // phoneTask's callbacks are detached and pending delayHandler and pollHandler messages
        // removed when the view goes away.
        super.onDestroyView();
        if (phoneTask != null) {
            phoneTask.setCallbacks(null);
        }
        delayHandler.removeCallbacksAndMessages(null);
        // Setting paused also stops a poll result already in flight from scheduling another poll
        // or showing an error.
        paused = true;
        pollHandler.removeCallbacksAndMessages(null);
        // scannerBinding is created in onViewCreated, so it may still be null if the view never
        // reached that point.
        if (scannerBinding != null) {
            scannerBinding.scannerView.stopCamera();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        postRender();
    }

    @Override
    public void onStart() {
        super.onStart();
        taskManager.setAlertListener((resultCode, message, isAlert) -> onPaymentResult(resultCode, message, isAlert));
    }

    @Override
    public void onStop() {
        super.onStop();
        progressDialog.dismiss();
        if (scannerBinding != null) {
            scannerBinding.scannerView.stopCamera();
        }
        taskManager.setAlertListener(null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = this.getArguments();
        String qrId = args.getString("qrId");
        // qrInfo must be resolved before initScannerView, which reads its phone message.
        this.qrInfo = (QrSigningItem) GlobalState.connectionManager.getItem(qrId);
        this.actionButton = view.findViewById(R.id.actionButton);
        this.titleView = view.findViewById(R.id.titleView);
        this.hintView = view.findViewById(R.id.hintView);
        this.confirmButton = view.findViewById(R.id.confirmButton);
        this.headerLabel = view.findViewById(R.id.headerLabel);
        this.contentContainer = view.findViewById(R.id.contentContainer);
        ViewBackgrounds.applyStyledText(mainActivity, this.confirmButton, 3, 17, 24, "下一步");
        this.initPermissionView();
        this.initScannerView();
        this.initHelpView();
        this.initAmountView();
        this.initSigningView();
        this.initCompanyView();
        this.initNegoView();
        this.initTaskView();
        this.initConfirmDialog();
        // hintView stays invisible on every page, since no render method changes it.
        this.hintView.setVisibility(View.INVISIBLE);
    }
}
