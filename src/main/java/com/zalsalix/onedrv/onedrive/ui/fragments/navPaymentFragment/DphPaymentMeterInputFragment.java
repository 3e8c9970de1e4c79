/*
 * Lets the driver confirm or adjust a fare before collecting it, then routes to the next payment
 * screen. onCreate copies the fragment arguments into fields, and onViewCreated builds one of four
 * layouts picked by dialogType and inputJson's ctype. Each time the fragment is in its normal
 * state, onResume asks the server for the remaining balance after offsets, and applyCalcResult
 * redraws the amount and buttons from that answer. The navState string carries a pending
 * navigation across pause and resume, so a pay result or auth timeout that arrives while the
 * fragment is not resumed is acted on by the next onResume. The shared arguments Bundle is written
 * by the click handlers and passed forward as navigation arguments.
 */
package com.zalsalix.onedrv.onedrive.ui.fragments.navPaymentFragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import app.analytics.CommandFactory;
import app.analytics.ExtraCommand;
import app.binding.ComplexFormBinding;
import app.dialog.PhotoDialog;
import app.driver.net.PayHelpTask;
import app.fare.OffsetRegisterBalanceTask;
import app.fare.PayOffsetUpdateTask;
import app.fare.RegisterBalance;
import app.net2.PrefsHelper;
import app.net2.StringUtils;
import app.pay.model.GeneratorItem;
import app.pay.model.ItemBase;
import app.pay.model.PaperItem;
import app.state.GlobalState;
import app.trip.OffsetInfo;
import app.trip.PayInfo;

import ui.CancelDiscountDialog;
import ui.LoadingDialog;

import com.zalsalix.onedrv.onedrive.MainApplication;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.DebugLogTask;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.RequestTask;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import logging.Logger2;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Payment amount screen. It is registered on EventBus only while resumed, and it reads and writes
 * GlobalState throughout.
 */
public class DphPaymentMeterInputFragment extends PaymentBaseFragment {

    /**
     * Taken from getArguments in onCreate. Handlers add keys such as amount, offsetAmt, transTime
     * and payResult before navigating with it, so later screens receive everything written here.
     */
    private Bundle arguments = null;

    // payment 畫面所需要的變數
    private int calcCash;
    /**
     * Number of 5-unit reductions applied to calcCash by the minus and plus buttons, limited to
     * 0..stepCount. stepCount is calcCash divided by 5, rounded up, so 123 gives 25 steps and the
     * lowest amount 123 - 125 = -2 is shown as 0.
     */
    private int discountCount;
    private int stepCount;

    /**
     * The original computed fare, or -1 when the key is absent. Unlike calcCash it is not changed
     * after readArguments, so the debug logs, sendGpsReport and the onFail fallback all use this
     * first value.
     */
    private int calcCashAmount = -1;
    private JSONObject inputJson;
    /**
     * Meter amount from the arguments, -1 when absent. It is passed unchanged to the cash and GPS
     * reports and to the voucher page.
     */
    private int originMeterCash = -1;
    private String discountMsg = "";
    /**
     * Defaults to true when the key is missing, because readArguments passes true as the fallback.
     * It decides where the back button goes.
     */
    private boolean passByCalc = false;

    /**
     * "payment", "cash", "editCash" and "qrCode" each select a setup method in onViewCreated. Any
     * other value leaves only the amount UI.
     */
    private String dialogType = "";
    /**
     * Read from inputJson's authMode. Only "autonomy" and "third-party" produce a non-empty alert
     * or auth message; every other value gives an empty one.
     */
    private String authMode = "";

    /**
     * "" is the idle state, "H0" means payment was submitted, "BH0" means a pay result is waiting,
     * "BH4" means an auth message arrived, and "BH4_TIMEOUT" means auth timed out. onResume has no
     * case for "BH4", so a resume in that state changes nothing.
     */
    private String navState = "";

    /**
     * Shared manager fetched from MainApplication in onAttach. It sends the cash and GPS reports
     * and the paid-state requests.
     */
    private DphTaskManager taskManager;

    /**
     * Created by onSubmitPayment. The "H0" branch of onResume builds a new one only when this
     * field is still null.
     */
    private DialogFragment waitingDialog;

    /**
     * Set by onMessage. onPayResult cancels its pending tasks once a final result arrives.
     */
    private DphPaymentWaitAuthDialog waitAuthDialog;

    /**
     * Stored in onAttach and used for the async tasks and preference reads.
     */
    private Context context;

    /**
     * Created in onCreate, before onResume can call fetchCalcResult. It is dismissed by the
     * balance callbacks, by applyCalcResult and by onPause.
     */
    private DialogFragment loadingDialog;
    private ComplexFormBinding binding;

    // 是否已套用後台回傳的折抵
    private boolean paperOffsetApplied = false;

    /**
     * The cast requires the application object to be MainApplication.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        taskManager = ((MainApplication) context.getApplicationContext()).getTaskManager();
    }

    /**
     * Arguments must be read here, because onViewCreated and onResume use inputJson, dialogType
     * and the amount fields.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before onResume, since fetchCalcResult calls isAdded and show on it without a
        // null check.
        loadingDialog = new LoadingDialog();
        arguments = getArguments();
        if (arguments == null) {
            popFragment(); // just pop, in case it is null
        } else {
            readArguments();
        }
    }

    /**
     * The binding is assigned here, and every later method reaches the views through it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = ComplexFormBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    /**
     * Unregistering pairs with the register in onResume, so refreshUi receives no events while
     * paused. Balance callbacks that arrive later return early on their isResumed check.
     */
    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
        if (loadingDialog != null && loadingDialog.isAdded()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on every resume and removed on every pause, so the registration is never made
        // twice.
        EventBus.getDefault().register(this);

        // Each branch consumes a pending navigation. After "BH0" and "BH4_TIMEOUT" navState is
        // reset to "" so the navigation is not repeated on the next resume.
        switch (navState) {
            // Payment was submitted. The waiting dialog is rebuilt with a fresh transTime only if
            // this instance holds none.
            case "H0":
                if (waitingDialog == null) {
                    arguments.putLong("transTime", System.currentTimeMillis());
                    waitingDialog = new DphPaymentWaitingDialog();
                    waitingDialog.setArguments(arguments);
                    waitingDialog.show(getParentFragmentManager(), DphPaymentWaitingDialog.class.getSimpleName());
                }
                break;
            // A pay result came in while not resumed (see onPayResult), so the finish page opens
            // now.
            case "BH0":
                NavHostFragment.findNavController(this).navigate(R.id.action_PaymentMeterInputFragment_to_PaymentFinishFragment, arguments);
                navState = "";
                break;
            // The auth dialog timed out while not resumed. This navigation uses the fragment
            // arguments, not the bundle the timeout callback received.
            case "BH4_TIMEOUT":
                NavHostFragment.findNavController(DphPaymentMeterInputFragment.this).navigate(R.id.action_PaymentMeterInputFragment_to_PaymentTimeoutFragment, arguments);
                navState = "";
                break;
            // Idle state. Online, it requests the remaining balance. Offline, it skips the offset
            // list and shows only the plain collect button.
            case "":
                if (!GlobalState.isOfflineMode) {
                    fetchCalcResult();
                } else {
                    binding.bottomButton1.setVisibility(View.GONE);
                    binding.imgList.setVisibility(View.GONE);
                    binding.bottomButton3.setVisibility(View.VISIBLE);
                    binding.status6.setVisibility(View.VISIBLE);
                    binding.bottomButton3.setText("收款");
                }
                break;
        }
    }

    /**
     * setupAmountUi runs for every dialogType before the type-specific setup. Any exception,
     * including a missing ctype or msg1, or inputJson left null by a failed parse, pops this
     * fragment.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        binding.header.backButton.setOnClickListener(this::onBackClick);
        binding.status6.setOnClickListener(this::onVoucherClick);
        // status5 and status7 start hidden. Each setup method turns on the ones it uses.
        binding.status5.setVisibility(View.GONE);
        binding.status7.setVisibility(View.GONE);
        try {
            setupAmountUi();
            if (dialogType.equals("payment")) {
                // Only ctype "dphpay" gets the dphpay layout. Other payment types fall through to
                // setupPaymentUi.
                if ("dphpay".equals(inputJson.getString("ctype"))) {
                    setupDphPayUi();
                    return;
                }
                setupPaymentUi();
                return;
            }
            if (dialogType.equals("cash") || dialogType.equals("editCash")) {
                setupCashUi();
                return;
            }
            if (dialogType.equals("qrCode")) {
                setupQrUi();
            }
        } catch (Exception e) {
            popFragment();
        }
    }

    /**
     * Stores the result in arguments and sets "BH0" first. If resumed, it posts onPayTimeout,
     * which dismisses the waiting dialog and opens the finish page. If not resumed, onResume's
     * "BH0" branch does the same navigation later.
     */
    @Override
    protected void onPayResult(boolean isPay, String payMsg) {
        super.onPayResult(isPay, payMsg);
        arguments.putBoolean("payResult", isPay);
        arguments.putString("payResultMsg", payMsg);
        navState = "BH0";
        if (waitAuthDialog != null) {
            waitAuthDialog.cancelPendingTasks();
        }
        if (isResumed()) new Handler(Looper.getMainLooper()).post(this::onPayTimeout);
    }

    /**
     * Auth is now required. It writes a deadline of now + 120 * 1000 ms (two minutes) and an
     * authMode-specific message into the bundle, then builds the auth dialog whose timeout
     * callback calls onAuthTimeout with that bundle. Showing the dialog is posted to the main
     * looper.
     */
    @Override
    protected void onMessage(String payMsg) {
        navState = "BH4";
        if (waitingDialog != null) waitingDialog.dismiss();
        Bundle bundle = getArguments();
        bundle.putLong("authTimeoutTimestamps", System.currentTimeMillis() + 120 * 1000);
        if (authMode.equals("autonomy")) {
            bundle.putString("authMsg", "信用卡、乘車金、簽單，請確認成功，才能離開。");
        } else if (authMode.equals("third-party")) {
            bundle.putString("authMsg", "第三方支付，請乘客手機進行授權，才能扣款成功。");
        } else {
            bundle.putString("authMsg", "");
        }
        waitAuthDialog = new DphPaymentWaitAuthDialog(() -> {
            onAuthTimeout(bundle);
        });
        waitAuthDialog.setArguments(bundle);
        new Handler(Looper.getMainLooper()).post(this::showWaitAuthDialog);
    }

    /**
     * Runs on the main thread for each ExtraCommand, but only while the loading dialog is not
     * resumed, offsets are enabled and the app is online. The offset layout (imgList and button1)
     * appears only when an offset value exists, skip is off, paperOffsetAmt is 0 and no server
     * offset was applied. Any one of those failing shows the pay layout (button3 and status6)
     * instead.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshUi(ExtraCommand command) {
        if (loadingDialog != null && !loadingDialog.isResumed()) {

            if (GlobalState.notifyManager.isOffsetEnabled()) {
                boolean hasNoOffset = GlobalState.notifyManager.getOffsetValue().length() == 0;
                boolean offsetSkip = arguments.getBoolean("offsetSkip", false);
                // getInt returns 0 when the key is absent, so with no paper coupon this is false.
                boolean hasServerOrPaperOffset = arguments.getInt("paperOffsetAmt") > 0;
                if (!GlobalState.isOfflineMode) {
                    binding.bottomButton3.setVisibility(!hasNoOffset && !offsetSkip && !hasServerOrPaperOffset && !paperOffsetApplied ? View.GONE : View.VISIBLE);
                    binding.imgList.setVisibility(!hasNoOffset && !offsetSkip && !hasServerOrPaperOffset && !paperOffsetApplied ? View.VISIBLE : View.GONE);
                    binding.status6.setVisibility(!hasNoOffset && !offsetSkip && !hasServerOrPaperOffset && !paperOffsetApplied ? View.GONE : View.VISIBLE);
                    binding.bottomButton1.setVisibility(!hasNoOffset && !offsetSkip && !hasServerOrPaperOffset && !paperOffsetApplied ? View.VISIBLE : View.GONE);

                    // update total cash
                    String notificationMsg = buildMsg(hasServerOrPaperOffset || paperOffsetApplied);
                    binding.status5.setText(notificationMsg);
                }
            }
        }
    }

    /**
     * Joins msg1, discountMsg and the order notice, skipping empty parts and separating the rest
     * with a blank line. For example, "A", "B" and an empty notice give "A\n\nB". The offset
     * item's descEnter is appended only when online, offsetState is false and connectionManager
     * finds the item. Item types other than GeneratorItem and PaperItem add nothing.
     */
    private String buildMsg(boolean offsetState) {
        String msg = inputJson.optString("msg1");
        if (discountMsg.length() != 0) msg += "\n\n" + discountMsg;
        if (GlobalState.orderInfo.notice.length() != 0) msg += "\n\n" + GlobalState.orderInfo.notice;
        if (!GlobalState.isOfflineMode && !offsetState && GlobalState.connectionManager.getItem(GlobalState.notifyManager.getOffsetValue()) != null) {
            ItemBase item = GlobalState.connectionManager.getItem(GlobalState.notifyManager.getOffsetValue());
            if (item instanceof GeneratorItem) {
                msg += "\n\n" + ((GeneratorItem) item).descEnter;
            } else if (item instanceof PaperItem) {
                msg += "\n\n" + ((PaperItem) item).descEnter;
            }
        }
        return msg;
    }

    /**
     * 二維碼與目前折抵相符時，將 button3 改為現金收款選項
     */
    private void bindConfirmClick() {
        // The callers run this after applyCalcResult, so it replaces whatever listener that set on
        // button3, including onFinishCash when the remainder is 0.
        binding.bottomButton3.setOnClickListener(this::onCashOptionClick);
    }

    /**
     * Packs the page context into a JSON string under "helpInfo". If a put throws, the error is
     * logged and the returned Bundle lacks that key.
     */
    @Override
    protected Bundle buildHelpInfo() {
        JSONObject json = new JSONObject();
        Bundle helpInfo = new Bundle();
        try {
            json.put("pageId", "pay");
            json.put("ctype", inputJson.optString("ctype"));
            json.put("wid", GlobalState.lastTopic);
            json.put("payCat", inputJson.optString("paycat"));
            json.put("offset", GlobalState.notifyManager.getOffsetValue());
            json.put("pay_method", GlobalState.notifyManager.getPayMethod());
            json.put("pay_method_v2", GlobalState.notifyManager.getPayMethodV2());
            json.put("fareId", GlobalState.notifyManager.getTripId());
            helpInfo.putString("helpInfo", json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            Logger2.log(e.getMessage());
        }
        return helpInfo;
    }

    /**
     * True only when the "balance" preference parses as JSON and the entry under inputJson's
     * payMode has success, notification and fail. An empty stored string makes new JSONObject
     * throw JSONException, so the result is false.
     */
    private boolean hasBalanceRecord() {
        try {
            String paymentMethod = inputJson.optString("payMode");
            String balanceText = PrefsHelper.readString(context, PrefsHelper.cashPayInfoPrefs, "balance", "");
            JSONObject balanceJson = new JSONObject(balanceText);

            if (balanceJson.has(paymentMethod)) {
                JSONObject payMethodJson = balanceJson.getJSONObject(paymentMethod);

                // 檢查 success, notification, fail 是否存在
                if (payMethodJson.has("success") &&
                        payMethodJson.has("notification") &&
                        payMethodJson.has("fail")) {
                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * When there is no active work id and ctype is "dphpay" or "178pay", or cal is "noResponse",
     * the amount is left as read and only button3's label changes. Otherwise the loading dialog
     * covers the screen until one of the two callbacks dismisses it.
     */
    private void fetchCalcResult() {
        String ctype = inputJson.optString("ctype");
        // When activeWorkId is empty and ctype is "dphpay" or "178pay", or when cal is "noResponse", no
        // balance request is made. The page only relabels button3 and keeps the original amount.
        if (GlobalState.activeWorkId.equals("") && ctype.equals("dphpay")){
            binding.bottomButton3.setText("不改支付，直接收款");
            return;
        } else if (GlobalState.activeWorkId.equals("") && ctype.equals("178pay")) {
            binding.bottomButton3.setText("不改支付，直接收款");
            return;
        }
        if (GlobalState.activeWorkId.equals("") && inputJson.optString("cal").equals("noResponse")) {
            binding.bottomButton3.setText("不改支付，直接收款");
            return;
        }
        // The isAdded guard stops a second show when onResume runs again while the dialog is still
        // attached.
        if (!loadingDialog.isAdded())
            loadingDialog.show(getParentFragmentManager(), "loadingDialog");
        // Sends the work id together with the current amount, the original computed amount and the
        // meter amount.
        new OffsetRegisterBalanceTask(context, GlobalState.activeWorkId, calcCash, calcCashAmount, originMeterCash, new AsyncTaskCallback<RegisterBalance>() {
            @Override
            public void onSuccess(RegisterBalance result) {
                // A result that arrives after onPause is dropped. The loading dialog was already
                // dismissed there.
                if (!isResumed()) return;
                boolean tripRemaining = false;
                String msg = result.getMessage();
                int remaining = result.getRemainAmount();
                // 记录数量大于0，说明使用了后台传来的优惠券
                if (result.getAlreadyOffsetList().size() != 0) {
                    tripRemaining = true;
                    paperOffsetApplied = true; // 标记已使用后台传来的优惠券
                    msg = result.getMessage();
                }
                // 获取传递过来的使用的纸本优惠券金额
                int paperAmt = arguments.getInt("paperOffsetAmt", 0);
                // The paper coupon is subtracted from the server's remainder. For example, 300 -
                // 100 = 200. A negative result is clamped to 0 in applyCalcResult.
                if (paperAmt > 0) {
                    // 如果有，需要减去纸本优惠券金额
                    remaining = remaining - paperAmt;
                    tripRemaining = true;
                }
                // Offset info is stored only under a non-empty work id. A null PayInfo leaves the
                // stored info as it was.
                if (!GlobalState.activeWorkId.equals("")) {
                    if (result.getPayInfo() != null)
                        GlobalState.notifyManager.setOffsetInfo(GlobalState.activeWorkId, result.getPayInfo());
                }
                // 更新訊息文字 text4
                binding.status5.setText(buildMsg(tripRemaining));
                // 更新 button3 确认按钮的剩余金额
                applyCalcResult(tripRemaining, remaining, msg);
                // 二維碼與目前折抵相符時，改綁收款事件
                if (hasMatchingQrId()) {
                    // This runs after applyCalcResult, so the cash-option listener wins when the
                    // QR id matches the current offset.
                    bindConfirmClick();
                }
                // 略過折抵時，重設按鈕顯示
                if (arguments.getBoolean("offsetSkip", false)) {
                    // Runs last, so skipping the offset forces the pay layout whatever
                    // applyCalcResult chose.
                    binding.bottomButton3.setVisibility(View.VISIBLE);
                    binding.status6.setVisibility(View.VISIBLE);
                    binding.imgList.setVisibility(View.GONE);
                    binding.bottomButton1.setVisibility(View.GONE);
                }
                // Dismissed again here, although applyCalcResult also dismisses it.
                loadingDialog.dismiss();
            }

            @Override
            public void onFail(String msg) {
                // Falls back to the original calcCashAmount minus any paper coupon, with an empty
                // message. For example, 250 - 50 = 200.
                if (!isResumed()) return;
                // 获取原始计算出来的计费
                int newRemaining = calcCashAmount;
                // 获取传递过来的使用的纸本优惠券金额
                int paperAmt = arguments.getInt("paperOffsetAmt", 0);
                // 表示之前使用过纸本优惠券
                boolean usedPaperOffset = paperAmt > 0;
                boolean skipPaperOffset = arguments.getBoolean("offsetSkip", false);
                if (usedPaperOffset) {
                    newRemaining -= paperAmt;
                }
                // 更新 button3 确认按钮的剩余金额
                applyCalcResult(usedPaperOffset, newRemaining, "");
                // 更新訊息文字 text4
                binding.status5.setText(buildMsg(usedPaperOffset));
                // 二維碼與目前折抵相符時，改綁收款事件
                if (hasMatchingQrId()) {
                    bindConfirmClick();
                }
                // 略過折抵時，重設按鈕顯示
                if (skipPaperOffset) {
                    binding.bottomButton3.setVisibility(View.VISIBLE);
                    binding.status6.setVisibility(View.VISIBLE);
                    binding.imgList.setVisibility(View.GONE);
                    binding.bottomButton1.setVisibility(View.GONE);
                }
                loadingDialog.dismiss();
            }
        }).execute();
    }

    /**
     * If inputJson fails to parse, the field stays null and authMode keeps "". stepCount rounds
     * calcCash/5 up: 123 gives 25 and 120 gives 24. A missing amount of -1 gives 1, but
     * setupAmountUi hides the step buttons whenever the amount is not positive.
     */
    private void readArguments() {
        try {
            String inputJson = arguments.getString("inputJson", "{}");
            this.inputJson = new JSONObject(inputJson);
            authMode = this.inputJson.optString("authMode", authMode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        calcCashAmount = arguments.getInt("calcCash", -1);
        originMeterCash = arguments.getInt("originMeterCash", -1);
        discountMsg = arguments.getString("discountMsg", "");
        passByCalc = arguments.getBoolean("passByCalc", true);
        dialogType = arguments.getString("dialogType", "");
        calcCash = calcCashAmount;
        discountCount = 0;
        stepCount = calcCash % 5 != 0 ? calcCash / 5 + 1 : calcCash / 5;
    }

    /**
     * A missing or non-integer "digits" value returns 9999, which lets onSubmitPayment proceed for
     * any amount up to 9999.
     */
    private int getDigits() {
        try {
            return inputJson.getInt("digits");
        } catch (JSONException e) {
            e.printStackTrace();
            return 9999;
        }
    }

    /**
     * An empty field does nothing. A report is sent when a topic exists, or, with no topic, only
     * when cal is "noResponse". The amount is always stored before moving to the cash-option page.
     */
    private void onCashOptionClick(View view) {
        String amountText = binding.editText.getText().toString();
        if (amountText.length() == 0) return;
        int amt = Integer.parseInt(amountText);
        if (GlobalState.lastTopic != null && GlobalState.lastTopic.length() != 0) {
            taskManager.sendCashReport(String.valueOf(amt), originMeterCash, calcCash);
        } else {
            if (inputJson.optString("cal").equals("noResponse")) {
                taskManager.sendCashReport(String.valueOf(amt), originMeterCash, calcCash);
            }
        }
        arguments.putInt("amount", amt);
        NavHostFragment.findNavController(this).navigate(R.id.action_PaymentMeterInputFragment_to_PaymentCashOptionFragment, arguments);
    }

    /**
     * Without passByCalc, it posts a "popFragment" result on the activity's fragment manager and
     * leaves the navigation to whatever listens for that key. A detached fragment (null activity)
     * does nothing.
     */
    private void onBackClick(View view) {
        if (passByCalc) {
            NavHostFragment.findNavController(DphPaymentMeterInputFragment.this).navigate(R.id.action_PaymentMeterInputFragment_to_PaymentMeterCheckFragment, arguments);
        } else {
            if (getActivity() != null)
                getActivity().getSupportFragmentManager().setFragmentResult("popFragment", new Bundle());
        }
    }

    /**
     * For a fixed fare, the voucher amount comes from the old fare and the calc and offset amounts
     * from the current fare. Otherwise it uses the meter amount and calcCash, which may already be
     * the remainder set by applyCalcResult.
     */
    private void onVoucherClick(View view) {
        if (GlobalState.notifyManager.isFixFare()) {
            arguments.putInt("voucherAmt", GlobalState.notifyManager.getOldFare());
            arguments.putInt("calcAmt", GlobalState.notifyManager.getFare());
            arguments.putInt("offsetAmt", GlobalState.notifyManager.getFare());
        } else {
            arguments.putInt("voucherAmt", originMeterCash);
            arguments.putInt("calcAmt", calcCash);
            arguments.putInt("offsetAmt", calcCash);
        }
        NavHostFragment.findNavController(DphPaymentMeterInputFragment.this).navigate(R.id.action_PaymentMeterInputFragment_to_PaymentVoucherOptionFragment, arguments);
    }

    /**
     * Used as the completion step of onPayResult when resumed. It clears navState so onResume does
     * not navigate a second time.
     */
    private void onPayTimeout() {
        if (waitingDialog != null) waitingDialog.dismiss();
        navState = "";
        NavHostFragment.findNavController(DphPaymentMeterInputFragment.this).navigate(R.id.action_PaymentMeterInputFragment_to_PaymentFinishFragment, arguments);
    }

    /**
     * navState is set before the isResumed check, so a timeout while paused is replayed by
     * onResume. It is reset to "" only after a navigation happens here.
     */
    private void onAuthTimeout(Bundle tmpArgs) {
        navState = "BH4_TIMEOUT";
        if (isResumed()) {
            NavHostFragment.findNavController(DphPaymentMeterInputFragment.this).navigate(R.id.action_PaymentMeterInputFragment_to_PaymentTimeoutFragment, tmpArgs);
            navState = "";
        }
    }

    /**
     * Posted from onMessage, so it runs after the current main-thread work has finished.
     */
    private void showWaitAuthDialog() {
        waitAuthDialog.show(getParentFragmentManager(), DphPaymentWaitAuthDialog.class.getSimpleName());
    }

    /**
     * The amount is calcCash minus the remaining reductions. For example, calcCash 123 with the
     * count going from 2 to 1 shows 118. At count 0 the minus button is dimmed and disabled.
     */
    private void onDecreaseDiscount(View view) {
        if (discountCount == 0) {
            return;
        }
        discountCount -= 1;
        binding.status2.setEnabled(true);
        binding.status2.setAlpha(1f);
        int newCalcCash = calcCash - discountCount * 5;
        binding.editText.setText(String.valueOf(newCalcCash));

        if (discountCount == 0) {
            binding.status1.setEnabled(false);
            binding.status1.setAlpha(0.2f);
        }
    }

    /**
     * Returns true to consume the long press. discountCount is not changed, so a later step button
     * recalculates from calcCash.
     */
    private boolean onLongResetAmount(View view) {
        binding.editText.setText("1");
        return true;
    }

    /**
     * At the last step the raw result can go below zero and is shown as 0. For example, 123 - 25 *
     * 5 = -2 shows 0, and the plus button is then disabled.
     */
    private void onIncreaseDiscount(View view) {
        if (discountCount == stepCount) {
            return;
        }
        discountCount += 1;
        binding.status1.setEnabled(true);
        binding.status1.setAlpha(1f);
        int newCalcCash = calcCash - discountCount * 5;
        binding.editText.setText(String.valueOf(Math.max(newCalcCash, 0)));
        if (discountCount == stepCount) {
            binding.status2.setEnabled(false);
            binding.status2.setAlpha(0.2f);
        }
    }

    /**
     * Only on server success, it stores offset info with offsetEnable "1" and an empty offset,
     * posts a status command on EventBus and closes the dialog. onFail does nothing, so the dialog
     * stays open.
     */
    private void enableOffset(CancelDiscountDialog dialog) {
        PayOffsetUpdateTask task = new PayOffsetUpdateTask(context, new AsyncTaskCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                try {
                    JSONObject object = new JSONObject();
                    object.put("offsetEnable", "1");
                    object.put("offset", "");
                    object.put("offsetName", "");
                    OffsetInfo offsetInfo = new OffsetInfo(object);
                    GlobalState.notifyManager.setOffsetInfo(GlobalState.activeWorkId, offsetInfo);
                    EventBus.getDefault().post(CommandFactory.buildSts());
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFail(String msg) {

            }
        });
        task.execute();
    }

    /**
     * When the offset info asks for help, it loads the help data and opens the image gallery if
     * still resumed. Otherwise it shows the cancel-discount dialog, whose cancel listener calls
     * enableOffset.
     */
    private void onOffsetClick(View view) {
        if (GlobalState.notifyManager.getOffsetInfo().showHelp) {
            PayHelpTask task = new PayHelpTask(context, new AsyncTaskCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    if (isResumed()) PhotoDialog.showImageGallery(context, GlobalState.voucherInfo.getPayHelp()).show();
                }

                @Override
                public void onFail(String msg) {

                }
            });
            task.execute();
        } else {
            CancelDiscountDialog dialog = new CancelDiscountDialog();
            dialog.setCancelListener(() -> {
                enableOffset(dialog);
            });
            dialog.show(getParentFragmentManager(), CancelDiscountDialog.class.getSimpleName());
        }
    }

    // 收款=button3 from payment
    private void onReceiveClick(View view) {
        // In the non-dphpay payment layout, this stores the amount and moves on without sending
        // any report.
        String amountText = binding.editText.getText().toString();
        if (amountText.length() == 0) return;
        int amt = Integer.parseInt(amountText);
        arguments.putInt("amount", amt);
        NavHostFragment.findNavController(this).navigate(R.id.action_PaymentMeterInputFragment_to_PaymentCashNoOffsetFragment, arguments);
    }

    // 收款=button4 guest is not on car
    private void onGuestNotOnCarClick(View view) {
        // Uses the same report rule as onCashOptionClick: send when a topic exists, or, with no
        // topic, when cal is "noResponse".
        String amountText = binding.editText.getText().toString();
        if (amountText.length() == 0) return;
        int amt = Integer.parseInt(amountText);
        if (GlobalState.lastTopic != null && GlobalState.lastTopic.length() != 0) {
            taskManager.sendCashReport(String.valueOf(amt), originMeterCash, calcCash);
        } else {
            if (inputJson.optString("cal").equals("noResponse")) {
                taskManager.sendCashReport(String.valueOf(amt), originMeterCash, calcCash);
            }
        }
        arguments.putInt("amount", amt);
        NavHostFragment.findNavController(this).navigate(R.id.action_PaymentMeterInputFragment_to_PaymentCashOptionFragment, arguments);
    }

    // 收款=button2 from dphpay 收款
    private void onOffsetCashClick(View view) {
        // With no offset value the next step is the generate page. Otherwise the offset id is
        // added so the offset page knows which one to use.
        NavController navController = NavHostFragment.findNavController(this);
        String amountText = binding.editText.getText().toString();
        if (amountText.length() == 0) return;
        int amt = Integer.parseInt(amountText);
        arguments.putInt("offsetAmt", amt);

        if (GlobalState.notifyManager.getOffsetValue().length() == 0) {
            navController.navigate(R.id.action_PaymentMeterInputFragment_to_PayCashGenerateFragment, arguments);
        } else {
            arguments.putString("offsetId", GlobalState.notifyManager.getOffsetValue());
            navController.navigate(R.id.action_PaymentMeterInputFragment_to_PayOffsetFragment, arguments);
        }
    }

    /**
     * Logs the click, then proceeds when amt is within digits or no balance record exists. For
     * example, digits 300, amt 500 and a stored record lead to the failed page, while the default
     * digits of 9999 lets 500 through. Proceeding shows the waiting dialog, sets "H0" and sends
     * the GPS report.
     */
    private void onSubmitPayment(View view) {
        // 确认收款按钮点击，交易中
        String amountText = binding.editText.getText().toString();
        if (amountText.length() != 0) {
            int amt = Integer.parseInt(amountText);
            boolean hasBalance = hasBalanceRecord();
            int digits = getDigits();
            JSONObject json = new JSONObject();
            try {
                json.put("showText", binding.editText.getText().toString());
                json.put("calcAmt", calcCashAmount);
                json.put("originMeterCash", originMeterCash);
                json.put("discountCount", discountCount);
                json.put("method", "clickPaymentButton");
                new DebugLogTask(context, "PaymentInputEt", GlobalState.lastTopic, json).execute();
            } catch (JSONException e) {
                // Do nothing
            }
            arguments.putInt("amount", amt);
            if (digits >= amt || !hasBalance) {
                arguments.putLong("transTime", System.currentTimeMillis());
                if (authMode.equals("autonomy")) {
                    arguments.putString("alertMsg", "信用卡、乘車金、簽單，請確認成功，才能離開。");
                } else if (authMode.equals("third-party")) {
                    arguments.putString("alertMsg", "第三方支付，請乘客手機進行授權，才能扣款成功。");
                } else {
                    arguments.putString("alertMsg", "");
                }
                waitingDialog = new DphPaymentWaitingDialog();
                waitingDialog.setArguments(arguments);
                waitingDialog.show(getParentFragmentManager(), DphPaymentWaitingDialog.class.getSimpleName());
                // Set after the dialog is shown, so onResume's "H0" branch sees a non-null
                // waitingDialog and does not open a second one.
                navState = "H0";
                taskManager.sendGpsReport(String.valueOf(amt), String.valueOf(calcCashAmount), originMeterCash);
            } else {
                NavHostFragment.findNavController(this).navigate(R.id.action_to_PaymentFailedFragment, arguments);
            }
        }
    }

    // 收款=button2 from cash 收款
    private void onOffsetCashClickAlt(View view) {
        // Same routing as onOffsetCashClick, attached to button2 in the cash layout.
        NavController navController = NavHostFragment.findNavController(this);
        String amountText = binding.editText.getText().toString();
        if (amountText.length() == 0) return;
        int amt = Integer.parseInt(amountText);
        arguments.putInt("offsetAmt", amt);
        if (GlobalState.notifyManager.getOffsetValue().length() == 0) {
            navController.navigate(R.id.action_PaymentMeterInputFragment_to_PayCashGenerateFragment, arguments);
        } else {
            arguments.putString("offsetId", GlobalState.notifyManager.getOffsetValue());
            navController.navigate(R.id.action_PaymentMeterInputFragment_to_PayOffsetFragment, arguments);
        }
    }

    // 確認收款=action button3 from cash 收款
    private void onCashConfirm(View view) {
        // The cash-layout confirm. It uses the same report rule and the same destination as
        // onCashOptionClick.
        String amountText = binding.editText.getText().toString();
        if (amountText.length() == 0) return;
        int amt = Integer.parseInt(amountText);
        if (GlobalState.lastTopic != null && GlobalState.lastTopic.length() != 0) {
            taskManager.sendCashReport(String.valueOf(amt), originMeterCash, calcCash);
        } else {
            if (inputJson.optString("cal").equals("noResponse")) {
                taskManager.sendCashReport(String.valueOf(amt), originMeterCash, calcCash);
            }
        }
        arguments.putInt("amount", amt);
        NavHostFragment.findNavController(this).navigate(R.id.action_PaymentMeterInputFragment_to_PaymentCashOptionFragment, arguments);
    }

    // 確認收款=action button3 from QrCode-code 收款
    private void onQrConfirm(GeneratorItem item, View view) {
        // Only an item with a non-empty apiQrGen stores the amount and opens the QR transaction
        // page.
        String amountText = binding.editText.getText().toString();
        if (amountText.length() == 0) return;
        int amt = Integer.parseInt(amountText);
        // An item with an empty apiQrGen leaves the page where it is, without storing the amount.
        if (item.apiQrGen.length() != 0) {
            arguments.putInt("amount", amt);
            NavHostFragment.findNavController(this).navigate(R.id.action_PaymentMeterInputFragment_to_PaymentQrCodeTransFragment, arguments);
        }
    }

    // finish cash
    // 完成收款=action button3 from cash 已調整完畢
    private void onFinishCash(View view) {
        // The paid-state calls run for both branches. The log request is sent only when
        // inputJson's dialog field is "editCash"; this is not dialogType. A non-numeric field
        // sends an enter value of 0.
        taskManager.resetPaidState();
        taskManager.requestAPayYes();
        if (inputJson.optString("dialog").equals("editCash")) {
            String payLogUrl = PrefsHelper.readString(requireContext(), PrefsHelper.cashPayInfoPrefs, "payLogUrl", "");
            int enter = 0;
            try {
                enter = Integer.parseInt(binding.editText.getText().toString());
            } catch (Exception e) {
                // do nothing
            }
            payLogUrl = buildPayLogUrl(payLogUrl, enter);
            RequestTask task = new RequestTask(payLogUrl);
            // Each call gets its own single-thread executor. The request is fired and popToRoot
            // runs without waiting for it.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            task.executeOnExecutor(executor, new String[0]);
            executor.shutdown();
            popToRoot();
        } else {
            popFragment();
        }
    }

    /**
     * True only when qrCodeId exists, is non-empty and equals the current offset value. A missing
     * key returns false.
     */
    private boolean hasMatchingQrId() {
        try {
            String qrCodeId = inputJson.getString("qrCodeId");
            return qrCodeId.equals(GlobalState.notifyManager.getOffsetValue()) && qrCodeId.length() != 0;
        } catch (JSONException ignored) {

        }
        return false;
    }

    /**
     * Fills the placeholders of the stored template in order. Placeholders that are not listed
     * stay as they are. The replaceAll patterns contain no regex symbols, and the enter
     * replacement is only digits, so "x?e=%%enter%%" with enter 150 becomes "x?e=150".
     */
    private String buildPayLogUrl(String payLogUrl, int enter) {
        // Each value is copied literally into its placeholder, and a null value is written as
        // an empty string.
        return payLogUrl.replace("%%mvpn%%", StringUtils.orEmpty(GlobalState.driverMvpn))
                .replace("%%mid%%", StringUtils.orEmpty(GlobalState.driverMid))
                .replaceAll("%%enter%%", String.valueOf(enter))
                .replace("%%dphwid%%", StringUtils.orEmpty(GlobalState.activeWorkId))
                .replaceAll("%%open_target%%", "")
                .replace("%%drv_role%%", StringUtils.orEmpty(GlobalState.driverRole))
                .replace("%%pin10%%", StringUtils.orEmpty(GlobalState.shiftId))
                .replace("%%pin12%%", StringUtils.orEmpty(GlobalState.nickname))
                .replaceAll("%%app_id%%", "178driver")
                .replaceAll("%%os_type%%", "android")
                .replaceAll("%%virtualOpenTarget%%", "")
                .replaceAll("%%virtualAppId%%", "");
    }

    /**
     * Checks the original calcCashAmount, not calcCash, so a zero remainder still keeps the step
     * buttons. It is called again from applyCalcResult, which re-registers the listeners, logs
     * again and overwrites the field with calcCashAmount.
     */
    private void setupAmountUi() {
        if (calcCashAmount > 0) {
            // 顯示基本調整UI介面
            binding.editText.setText(String.valueOf(calcCashAmount));

            // 補償乘客 才顯示
            if ("Y".equals(GlobalState.orderInfo.compensateFlag) || GlobalState.isTypeTen()) {
                // The step buttons, the offset button1 listener and the third-party hint are set
                // up only under this condition. The field is editable only for editCash.
                binding.status4.setText("補償乘客，自行減收");
                // 補償乘客 editCash
                binding.editText.setEnabled(dialogType.equals("editCash"));
                binding.editText.setAlpha(0.8f);
                binding.status1.setVisibility(View.VISIBLE);
                binding.status2.setVisibility(View.VISIBLE);
                binding.status1.setAlpha(0.2f);
                // The minus button starts disabled, because discountCount is 0 at this point.
                binding.status1.setEnabled(false);
                // 記錄
                JSONObject json = new JSONObject();
                try {
                    json.put("showText", binding.editText.getText().toString());
                    json.put("calcAmt", calcCashAmount);
                    json.put("originMeterCash", originMeterCash);
                    json.put("discountCount", discountCount);
                    json.put("method", "setBasicUi");
                    new DebugLogTask(context, "PaymentInputEt", GlobalState.lastTopic, json).execute();
                } catch (JSONException e) {
                    // Do nothing
                }

                binding.status1.setOnClickListener(this::onDecreaseDiscount);
                // The long-press reset to 1 exists only for carpool orders.
                if (GlobalState.isCarpool()) {
                    binding.status2.setOnLongClickListener(this::onLongResetAmount);
                }
                binding.status2.setOnClickListener(this::onIncreaseDiscount);
                if (authMode.equals("third-party"))
                    binding.status.setText("第三方支付，按收款後，要等乘客授權。");

                binding.bottomButton1.setOnClickListener(this::onOffsetClick);
            }
        } else {
            // A missing or non-positive amount hides both step buttons.
            binding.status2.setVisibility(View.GONE);
            binding.status1.setVisibility(View.GONE);
        }
    }

    /**
     * dialog=payment 且非 dphpay 時的畫面
     */
    private void setupPaymentUi() throws JSONException {
        // A missing msg1 throws JSONException, and onViewCreated then pops the fragment.
        String msg = inputJson.getString("msg1");
        binding.header.titleText.setText("收款");
        binding.status5.setText(msg);
        binding.status5.setVisibility(View.VISIBLE);
        binding.status7.setText("車資");
        binding.status7.setVisibility(View.VISIBLE);
        binding.status3.setVisibility(View.GONE);
        binding.imgList.setVisibility(View.GONE);
        binding.bottomButton3.setText("收款");
        // button3
        binding.bottomButton3.setOnClickListener(this::onReceiveClick);
    }

    /**
     * dphpay 付款畫面
     */
    private void setupDphPayUi() {
        // msg is built with offsetState false, so the offset item description is included when one
        // is found.
        binding.header.titleText.setText("收款");

        String msg = buildMsg(false);
        // 是否有乘客是否有優惠券
        if (GlobalState.notifyManager.isOffsetEnabled()) {
            // With offsets enabled, a current offset value shows the offset layout (imgList and
            // button1). No value shows the pay layout (button3 and status6).
            binding.bottomButton3.setVisibility(GlobalState.notifyManager.getOffsetValue().length() != 0 ? View.GONE : View.VISIBLE);
            binding.status6.setVisibility(GlobalState.notifyManager.getOffsetValue().length() != 0 ? View.GONE : View.VISIBLE);
            binding.imgList.setVisibility(GlobalState.notifyManager.getOffsetValue().length() != 0 ? View.VISIBLE : View.GONE);
            binding.bottomButton1.setVisibility(GlobalState.notifyManager.getOffsetValue().length() != 0 ? View.VISIBLE : View.GONE);
        } else {
            binding.imgList.setVisibility(View.GONE);
            binding.bottomButton3.setVisibility(View.VISIBLE);
            binding.status6.setVisibility(View.VISIBLE);
        }

        // 來電下車 guestState == GUEST_IS_NOT_ON_CAR
        if (GlobalState.notifyManager.getGuestState() == PayInfo.GuestState.GUEST_IS_NOT_ON_CAR) {
            // button4 appears only when the guest state is GUEST_IS_NOT_ON_CAR.
            binding.bottomButton4.setVisibility(View.VISIBLE);
            binding.bottomButton4.setOnClickListener(this::onGuestNotOnCarClick);
        }

        binding.status5.setVisibility(View.VISIBLE);
        binding.status5.setText(msg);
        binding.status7.setVisibility(View.VISIBLE);
        binding.status7.setText("車資");

        // button 2,3
        binding.bottomButton2.setOnClickListener(this::onOffsetCashClick);
        binding.bottomButton3.setOnClickListener(this::onSubmitPayment);
    }

    /**
     * cash / editCash 付款畫面
     */
    private void setupCashUi() {
        // The title comes from the "enterTitle" preference and is empty when that is unset.
        String title = PrefsHelper.readString(requireContext(), PrefsHelper.cashPayInfoPrefs, "enterTitle", "");
        binding.header.titleText.setText(title); // 現金付款title
        String msg = buildMsg(false);
        binding.status5.setText(msg);
        binding.status5.setVisibility(View.VISIBLE);
        // text5
        binding.status7.setVisibility(View.VISIBLE);
        binding.status7.setText("車資");
        // 是否有乘客是否有優惠券
        if (GlobalState.notifyManager.isOffsetEnabled()) {
            binding.bottomButton3.setVisibility(GlobalState.notifyManager.getOffsetValue().length() != 0 ? View.GONE : View.VISIBLE);
            binding.status6.setVisibility(GlobalState.notifyManager.getOffsetValue().length() != 0 ? View.GONE : View.VISIBLE);
            binding.imgList.setVisibility(GlobalState.notifyManager.getOffsetValue().length() != 0 ? View.VISIBLE : View.GONE);
            binding.bottomButton1.setVisibility(GlobalState.notifyManager.getOffsetValue().length() != 0 ? View.VISIBLE : View.GONE);
        } else {
            binding.imgList.setVisibility(View.GONE);
            binding.bottomButton3.setVisibility(View.VISIBLE);
            binding.status6.setVisibility(View.VISIBLE);
        }
        // button 2,3
        binding.bottomButton2.setOnClickListener(this::onOffsetCashClickAlt);
        binding.bottomButton3.setOnClickListener(this::onCashConfirm);
    }

    /**
     * QrCode 付款畫面
     */
    private void setupQrUi() {
        // A null item or one that is not a GeneratorItem throws, and the catch pops the fragment.
        // An empty titleEnter sends the user to the QR container page instead of filling this one.
        try {
            String qrCodeId = inputJson.getString("qrCodeId");
            GeneratorItem item = (GeneratorItem) GlobalState.connectionManager.getItem(qrCodeId);
            // 無標題時跳頁
            if (item.titleEnter.length() == 0) {
                NavHostFragment.findNavController(this).navigate(R.id.action_to_PaymentQrCodeContainerFragment, arguments);
            } else {
                String msg = item.descEnter;
                if (discountMsg.length() != 0) msg += "\n\n" + discountMsg;
                binding.header.titleText.setText(item.titleEnter);
                binding.status5.setText(msg);
                binding.status5.setVisibility(View.VISIBLE);
                binding.imgList.setVisibility(View.GONE);
                // button3
                binding.bottomButton3.setOnClickListener(view -> onQrConfirm(item, view));
            }
        } catch (Exception e) {
            popFragment();
        }
    }

    /**
     * 依計算結果刷新剩餘金額與按鈕
     */
    private void applyCalcResult(boolean paperOffsetApplied, int newRemainAmount, String msg) {
        // The parameter hides the field of the same name, so this only reads the flag passed in.
        // With offsets disabled, or with an offset already applied, it switches to the pay layout.
        // A zero remainder turns button3 into the finish action.
        if (!GlobalState.notifyManager.isOffsetEnabled()) {
            binding.bottomButton3.setText("付款");
            binding.imgList.setVisibility(View.GONE);
            binding.bottomButton3.setVisibility(View.VISIBLE);
            binding.status6.setVisibility(View.VISIBLE);
            binding.bottomButton1.setVisibility(View.GONE);
        } else {
            // 已使用優惠券時也更改這個狀態
            if (paperOffsetApplied) {
                binding.bottomButton3.setText("付款");
                binding.imgList.setVisibility(View.GONE);
                binding.bottomButton3.setVisibility(View.VISIBLE);
                binding.status6.setVisibility(View.VISIBLE);
                binding.bottomButton1.setVisibility(View.GONE);
            }
        }
        // A paper coupon larger than the remainder would go negative, so it is clamped to 0 before
        // use.
        if (newRemainAmount < 0) newRemainAmount = 0;
        if (newRemainAmount == 0) {
            binding.bottomButton3.setText("完成收款");
            binding.bottomButton3.setOnClickListener(this::onFinishCash);
        }
        // The remainder becomes the new base for the step buttons. For example, 200 gives
        // stepCount 40 and 0 gives stepCount 0, which makes onIncreaseDiscount return at once.
        calcCash = newRemainAmount;
        discountCount = 0;
        stepCount = calcCash % 5 == 0 ? calcCash / 5 : calcCash / 5 + 1;
        // button1, button2
        setupAmountUi();
        binding.editText.setText(String.valueOf(newRemainAmount));
        // An empty msg leaves the label after two leading line breaks.
        binding.status7.setText(msg + "\n\n車資");
        loadingDialog.dismiss();
        // 記錄
        JSONObject json = new JSONObject();
        try {
            json.put("showText", binding.editText.getText().toString());
            json.put("calcAmt", calcCashAmount);
            json.put("originMeterCash", originMeterCash);
            json.put("discountCount", discountCount);
            json.put("method", "setRemainAmtUi");
            new DebugLogTask(context, "PaymentInputEt", GlobalState.lastTopic, json).execute();
        } catch (JSONException e) {
            // Do nothing
        }
    }
}
