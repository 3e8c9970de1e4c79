/*
 * Drives a multi-step payment screen: the amount is entered, optionally confirmed, then turned
 * into a QR code, and the screen ends on a success, failure, timeout or not-found result. The
 * integer `step` holds the current screen, and every change goes through renderCurrentStep, which
 * clears the shared container and buttons before one show method rebuilds them. Network tasks
 * (QrCodeTask, PaymentTask, QrStatusTask, PayGatewayTask) report back through the callback fields,
 * which set `step` and re-render. The task manager's alert listener delivers the final transaction
 * code. The listener is registered in onStart and cleared in onStop, so results arrive only while
 * the fragment is started.
 */
package app.signing;

import app.state.GlobalState;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.AsyncResultCallback;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.PayGatewayTask;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

import reserve.BaseFragment;

import app.dialog.MessageDialogs;
import app.dialog.PreviewDialog;
import app.dialog.TripInfoDialogs;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.net2.ViewBackgrounds;

import app.payment.PaymentNoticeDialogs;
import app.payment.PaymentTask;
import app.payment.QrCodeTask;
import app.payment.QrResult;
import app.payment.QrStatusTask;

import app.pay.model.ItemBase;
import app.pay.model.GeneratorItem;

import com.journeyapps.barcodescanner.BarcodeEncoder;
import logging.Logger2;

/**
 * 付款流程 Fragment：輸入金額、確認金額、顯示 QR 碼與交易結果
 */
public class PaymentFragment extends BaseFragment implements DphTaskManager.AlertListener {
    private final String tag = PaymentFragment.class.getSimpleName();
    private MainActivity activity;
    private DphTaskManager taskManager;
    /**
     * Optional extra map from the arguments, passed unchanged to the QR and payment tasks; it
     * stays null when the "data" argument is missing or not a HashMap.
     */
    private HashMap data;
    private View rootView;
    // payment info
    private GeneratorItem paymentInfo;
    private String orderId;
    /**
     * Prefill for the amount field; the empty string means no prefill, and the confirm button then
     * starts disabled.
     */
    private String initialAmount;
    private int amountInt;
    private String discountMessage = "";
    /**
     * Chooses where exitPayment goes: true pops to root, false goes back home. The completion
     * callback forces it to true before leaving.
     */
    private boolean closeToRoot ;
    /**
     * Current screen, using the state constants below; renderCurrentStep switches on the same
     * numeric values.
     */
    private int step;
    /**
     * Amount as a decimal string. Step 2 and step 3 parse it with Integer.valueOf, so it must hold
     * digits only by then. The direct-QR path sets it to "0".
     */
    private String amount;
    /**
     * Payload encoded into the QR image by showQrPayment; filled by createCallback or
     * queryCallback before step 3 is rendered.
     */
    private String qrContent;
    /**
     * Text from the last alert or result, shown on the success and failure screens; it is set
     * before the UI thread renders that screen.
     */
    private String transactionMessage = "";
    // Main view references
    private TextView titleView;  // tv_bar_title
    private LinearLayout contentContainer;  // ll_root
    private TextView confirmButton;  // tv_confirm
    private TextView switchButton;  // tv_chg_opt
    private TextView confirmHint;  // tv_mb_confirm
    private TextView extraButton;  // tv_ex_btn
    private TextView primaryButton;  // left_bar_title_tv
    private TextView secondaryButton;  // right_button_tv

    // Inflated sub-view references
    private View receiptLayout;
    private TextView totalLabel;  // tv_total_fee
    private TextView totalValue;  // tv_total_num
    private View amountLayout;
    private TextView amountLabel;  // tv_title
    private TextView amountValue;  // tv_value
    private EditText amountInput;  // et_input
    private TextView errorText;  // tv_err
    private View qrLayout;
    private TextView qrAmountText;  // tv
    private ImageView qrImage;  // img_pay
    private SegmentedGroup segmentGroup;  // toggle
    private RadioButton radioFull;  // 全額
    private RadioButton radioPartial;  // 部份
    private View resultLayout;
    private TextView resultTitle;  // tv_ex_btn_ex
    private TextView resultMessage;  // tvv_txt_ex


    /**
     * Self reference for use inside anonymous listeners, where `this` means the listener;
     * resetListener passes it to the notice dialog.
     */
    private PaymentFragment fragment ;
    private final int horizontalPadding = 17;
    private final int textSize = 24;


    // Logical steps
    private final int stateIdle = 0;
    /**
     * Step values 1 to 7 map one-to-one to the cases in renderCurrentStep. stateIdle (0) has no
     * case, so rendering it only resets the views.
     */
    private final int stateAmountInput = 1;
    private final int stateConfirm = 2;
    private final int stateQrPayment = 3;
    private final int stateResult = 4;
    private final int stateFailed = 5;
    private final int stateExpired = 6;
    private final int stateNotFound = 7;


        /**
         * Alert callbacks may come from a non-UI thread, so the code is stored and the re-render
         * is posted to the UI thread. Code "1" gives the success screen; any other code gives the
         * failure screen with msg.
         */
        @Override
        public void onAlert (String code, String msg, boolean disposive){
            transactionMessage = msg;
            activity.runOnUiThread(() -> onPaymentResult(code));
        }

        @Override
        public void onAttach (Context context){
            // The host is cast to MainActivity, so attaching to any other activity throws
            // ClassCastException. The field must be set here because onCreate already uses it.
            super.onAttach(context);
            activity = (MainActivity) context;
        }

        @Override
        public void onCreate (Bundle savedInstanceState){
            Log.d(tag, "PAYMENT FRAGMENT CREATED");
            super.onCreate(savedInstanceState);
            // Without arguments the method returns early, leaving step at 0 and the bottom bar
            // visible, so the screen renders nothing.
            Bundle bundle = getArguments();
            if (bundle == null) return;
            String id = bundle.getString("qrId", "");
            // A missing or non-GeneratorItem entry leaves paymentInfo null, which selects the
            // not-found screen.
            ItemBase itemBase = GlobalState.connectionManager.getItem(id);
            if (itemBase instanceof GeneratorItem) {
                paymentInfo = (GeneratorItem) itemBase;
            }
            initialAmount = bundle.getString("amount", "");
            Serializable dataObj = bundle.getSerializable("data");
            if (dataObj != null && dataObj instanceof HashMap) {
                data = (HashMap) dataObj;
            }
            amountInt = bundle.getInt("amount", 0);
            discountMessage = bundle.getString("discountMsg", "");
            closeToRoot = bundle.getBoolean("closeToRoot");
            amount = bundle.getString("amount", "");
            fragment = this;
            if (paymentInfo == null) {
                step = stateNotFound;
            } else if (paymentInfo.titleEnter.equals("")) {
                step = stateQrPayment;
                amount = "0";
                new QrCodeTask(activity, paymentInfo.apiQrGen, amount, paymentInfo.sourceId, createCallback)
                        .execute();
            } else {
                step = 1;
            }
            // Hidden here and shown again in onDestroy, so the bottom bar is missing for exactly
            // the fragment's lifetime.
            activity.hideBottomBar();
        }

        @Override
        public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
            Log.d(tag, "PAYMENT CREATED VIEW");
            // The view is built once and cached. When the view is recreated, the same root,
            // sub-layouts and current step are returned instead of being re-inflated.
            if (rootView == null) {
                rootView = inflater.inflate(R.layout.fragment_f_1, container, false);
                taskManager = activity.getTaskManager();

                bindMainViews();
                inflateAmountView();
                inflateReceiptView();
                inflateQrView();
                inflateResultView();
                // Must run after all binds and inflations, because every show method touches views
                // from each of them.
                renderCurrentStep();
            }
            return rootView;
        }

        @Override
        public void onDestroy () {
            super.onDestroy();
            activity.showBottomBar();
        }

        public void exitPayment () {
            // A local copy is taken because onDetach nulls the field; after detach the call does
            // nothing.
            MainActivity activityTemp = activity;
            if (activityTemp == null) return;
            if (closeToRoot) {
                activityTemp.popToRoot();
            } else {
                activityTemp.backToHome();
            }
        }

        @Override
        public void onDetach () {
            super.onDetach();
            // The aux listener is cleared here, while the alert listener is cleared in onStop;
            // detach also drops both references so late callbacks see null.
            if (taskManager != null) {
                taskManager.setAuxListener(null);
            }
            activity = null;
            taskManager = null;
        }

        @Override
        public void onPause () {
            super.onPause();
        }

        @Override
        public void onResume () {
            super.onResume();
        }

        @Override
        public void onStart () {
            super.onStart();
            // Re-read on every start because onDetach clears it. Registering the alert listener
            // here pairs with the removal in onStop.
            taskManager = activity.getTaskManager();
            taskManager.setAlertListener(this);

        }

        @Override
        public void onStop () {
            super.onStop();
            taskManager.setAlertListener(null);
        }

        // ---------- View inflation and binding ----------
        private void inflateAmountView () {
            // Each sub-layout is inflated without a parent and kept in a field, so
            // renderCurrentStep can swap them in and out of contentContainer.
            amountLayout = View.inflate(activity, R.layout.ll_mb_inter, null);
            amountLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            amountValue = amountLayout.findViewById(R.id.tv_value);
            amountLabel = amountLayout.findViewById(R.id.tv_title);
            amountInput = amountLayout.findViewById(R.id.et_input);
            errorText = amountLayout.findViewById(R.id.tv_err);
        }

        private void inflateReceiptView () {
            receiptLayout = View.inflate(activity, R.layout.ll_mb_confirm_interpayment, null);
            receiptLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            totalLabel = receiptLayout.findViewById(R.id.tv_total_fee);
            totalValue = receiptLayout.findViewById(R.id.tv_total_num);
        }

        private void inflateQrView () {
            qrLayout = View.inflate(activity, R.layout.ll_mb_interpayment, null);
            qrLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            qrAmountText = qrLayout.findViewById(R.id.tv);
            qrImage = qrLayout.findViewById(R.id.img_pay);
            segmentGroup = qrLayout.findViewById(R.id.toggle);
            radioFull = qrLayout.findViewById(R.id.button1);
            radioPartial = qrLayout.findViewById(R.id.button2);
        }

        private void inflateResultView () {
            resultLayout = View.inflate(activity, R.layout.ll_mb_interpayment_except, null);
            resultLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            resultTitle = resultLayout.findViewById(R.id.tv_ex_btn_ex);
            resultMessage = resultLayout.findViewById(R.id.tvv_txt_ex);
        }

        private void bindMainViews () {
            titleView = rootView.findViewById(R.id.tv_bar_title);
            contentContainer = rootView.findViewById(R.id.ll_root);
            confirmButton = rootView.findViewById(R.id.tv_confirm);
            switchButton = rootView.findViewById(R.id.tv_chg_opt);
            confirmHint = rootView.findViewById(R.id.tv_mb_confirm);
            extraButton = rootView.findViewById(R.id.tv_ex_btn);
            primaryButton = rootView.findViewById(R.id.left_bar_title_tv);
            secondaryButton = rootView.findViewById(R.id.right_button_tv);

        }

        // ---------- Event callbacks and UI switching ----------
        private void renderCurrentStep () {
            // Every screen starts from the baseline that resetViews sets, so a show method only
            // needs to turn on what it uses.
            resetViews();
            switch (step) {
                case 1:
                    showAmountInput();
                    break;
                case 2:
                    showPaymentConfirm();
                    break;
                case 3:
                    showQrPayment();
                    break;
                case 4:
                    showTxnSuccess();
                    break;
                case 5:
                    showTxnFailedWithMessage();
                    break;
                case 6:
                    showTxnExpired();
                    break;
                case 7:
                    showQrNotFound();
                    break;
            }
        }

        private void resetViews () {
            // Also clears the confirm listener, so a stale handler from the previous screen cannot
            // fire. Other buttons keep their listeners until a show method replaces them.
            contentContainer.removeAllViews();
            confirmHint.setVisibility(View.GONE);
            switchButton.setVisibility(View.GONE);
            confirmButton.setVisibility(View.GONE);
            extraButton.setVisibility(View.GONE);
            primaryButton.setVisibility(View.VISIBLE);
            secondaryButton.setVisibility(View.INVISIBLE);
            confirmButton.setEnabled(true);
            confirmButton.setAlpha(1.0f);
            confirmButton.setOnClickListener(null);
        }

        private void showAmountInput () {
            applyThemeColors();
            ViewBackgrounds.applyStyledTextColors(activity, amountInput, "#F2F2F2", "#000000", 17, 30, "");
            titleView.setText(paymentInfo.titleEnter);
            String desc = paymentInfo.descEnter;
            // Any discount text is appended after a blank line below the entry description.
            if (discountMessage.length() != 0) {
                desc = desc + "\n\n" + discountMessage;
            }
            amountValue.setText(desc);
            amountLabel.setTextColor(Color.parseColor(GlobalState.darkMode ? "#FFFFFF" : "#000000"));
            amountValue.setTextColor(Color.parseColor(GlobalState.darkMode ? "#FFFFFF" : "#000000"));

            contentContainer.addView(amountLayout);
            // set initial amount value if provided
            if (!"".equals(initialAmount)) {
                amountInput.setText(initialAmount);
                confirmButton.setEnabled(true);
                confirmButton.setAlpha(1.0f);
            } else {
                amountInput.setText("");
                confirmButton.setEnabled(false);
                confirmButton.setAlpha(0.2f);
            }

            // Added each time this screen is shown. nextListener removes it before step 2 so that
            // coming back does not stack a second copy.
            amountInput.addTextChangedListener(amountWatcher);
            amountInput.requestFocus();
            ViewBackgrounds.applyStyledText(activity, confirmButton, 3, 17, 24, "下一步");

            confirmButton.setVisibility(View.VISIBLE);
            confirmButton.setOnClickListener(nextListener);
            primaryButton.setOnClickListener(closeListener);

            applyInputColors();
            showTraceButton();
        }

        private void showPaymentConfirm () {
            applyThemeColors();
            titleView.setText(paymentInfo.titleAlert);
            contentContainer.addView(receiptLayout);
            String totalText = "車資總計：";
            // Non-numeric or oversized amounts throw NumberFormatException here. The amount input
            // is the source of this value.
            int amt = Integer.valueOf(amount);
            if (amt > paymentInfo.max) {
                // Inside this branch amount exceeds max, so diff is always positive; for example
                // amount 1500 and max 1000 give 500.
                int diff = Integer.valueOf(amount) - paymentInfo.max >= 0 ?
                        Integer.valueOf(amount) - paymentInfo.max : 0;
                // The combined placeholder is replaced first. With 1500 and 1000 it becomes "500";
                // if "%%max%%" ran first, the text would end up as the literal "1500-1000".
                totalText = (paymentInfo.descAlert + "\n\n車資總計：")
                        .replaceAll("%%enter%%-%%max%%", String.valueOf(diff))
                        .replaceAll("%%max%%", String.valueOf(paymentInfo.max))
                        .replaceAll("%%enter%%", String.valueOf(amount));
            }
            totalLabel.setText(totalText);
            totalValue.setText("$" + amount);
            confirmHint.setText("確認金額無誤嗎？");
            confirmHint.setVisibility(View.VISIBLE);
            ViewBackgrounds.applyStyledText(activity, confirmButton, 3, 17, 24, "確認收款");
            confirmButton.setOnClickListener(confirmListener);
            confirmButton.setVisibility(View.VISIBLE);
            primaryButton.setOnClickListener(retryListener);
            updateTextColors();

        }

        private void showQrPayment () {
            applyThemeColors();
            titleView.setText(paymentInfo.titleShow);
            contentContainer.addView(qrLayout);
            // Clamped at zero. Amount 800 with max 1000 gives diff 0, and amount 1200 gives 200.
            // The same replacement order as the confirm screen applies below.
            int diff = Integer.valueOf(amount) - paymentInfo.max >= 0 ? Integer.valueOf(amount) - paymentInfo.max : 0;
            final String fullAmountText = paymentInfo.descShow.replaceAll("%%enter%%-%%max%%", String.valueOf(diff))
                    .replaceAll("%%max%%", String.valueOf(paymentInfo.max))
                    .replaceAll("%%enter%%", String.valueOf(amount));
            String partialAmountText = paymentInfo.descShowEn.replaceAll("%%enter%%-%%max%%", String.valueOf(diff))
                    .replaceAll("%%max%%", String.valueOf(paymentInfo.max))
                    .replaceAll("%%enter%%", String.valueOf(amount));
            // The full/partial toggle appears only when a second description exists. Both options
            // change only the caption; the QR payload stays the same.
            segmentGroup.setVisibility(paymentInfo.descShowEn.length() == 0 ? View.GONE : View.VISIBLE);
            radioFull.setChecked(true);
            radioFull.setOnClickListener(v -> onFullAmountSelected(fullAmountText, v));
            radioPartial.setOnClickListener(v -> onPartialAmountSelected(partialAmountText, v));
            qrAmountText.setText(fullAmountText);
            qrAmountText.setTextColor(Color.parseColor(GlobalState.darkMode ? "#FFFFFF" : "#000000"));
            // The button text follows the same entry-title test as onCreate, telling the direct-QR
            // flow apart from the amount-input flow.
            confirmButton.setText(paymentInfo.titleEnter.equals("") ? "返回" : "已收款並返回");
            confirmButton.setVisibility(View.VISIBLE);
            confirmButton.setOnClickListener(resetListener);
            primaryButton.setOnClickListener(v -> onBackClick(v));

            try {
                // Encodes qrContent as a 200x200 QR bitmap with ZXing's BarcodeEncoder. On
                // WriterException the trace is printed and the image keeps its previous content.
                Bitmap bitmap = new BarcodeEncoder().encodeBitmap(qrContent, BarcodeFormat.QR_CODE, 200, 200);
                qrImage.setImageBitmap(bitmap);
                qrImage.setOnClickListener(v -> onQrImageClick(bitmap, v));
            } catch (WriterException e) {
                e.printStackTrace();
            }
        }

        /**
         * Reached when the "qrId" argument has no matching GeneratorItem. Retry does nothing here,
         * because onRetryClick returns while paymentInfo is null.
         */
        private void showQrNotFound () {
            applyThemeColors();
            titleView.setText("交易結果");
            contentContainer.addView(resultLayout);
            resultTitle.setText("交易失敗");
            resultMessage.setText("查無相關QR碼支付\n\n" + "改用現金或掃QR碼支付，請按改用現金或掃碼支付");
            showResultButtons();
        }

        private void showTxnExpired () {
            applyThemeColors();
            titleView.setText("交易結果");
            contentContainer.addView(resultLayout);
            resultTitle.setText("交易逾時");
            resultMessage.setText("改用現金或掃QR碼支付，請按改用現金或掃碼支付");

            showResultButtons();
        }

        private void showTxnFailedWithMessage () {
            applyThemeColors();
            titleView.setText("交易結果");
            contentContainer.addView(resultLayout);
            resultTitle.setText("交易失敗");
            // The message comes from the alert that set step 5.
            resultMessage.setText(transactionMessage + "\n\n改用現金或掃QR碼支付，請按改用現金或掃碼支付");

            showResultButtons();
        }

        private void showResultButtons () {
            // Shared by all failure screens. Retry returns to amount input, the switch button
            // cancels through the gateway and opens the order screen, and the back button
            // completes through the gateway and exits.
            ViewBackgrounds.applyStyledText(activity, confirmButton, 3, 17, 24, "重試一次");
            ViewBackgrounds.applyStyledText(activity, switchButton, GlobalState.darkMode ? 4 : 2, 17, 24, "改用掃碼支付");
            confirmButton.setOnClickListener(retryListener);
            switchButton.setOnClickListener(scanSwitchListener);
            confirmButton.setVisibility(View.VISIBLE);
            switchButton.setVisibility(View.VISIBLE);
            primaryButton.setOnClickListener(doneListener);
            applyResultColors();

        }

        private void showTxnSuccess () {
            resetViews();
            applyThemeColors();
            titleView.setText("交易結果");
            contentContainer.addView(resultLayout);
            resultTitle.setText("交易成功");
            resultMessage.setText(transactionMessage);
            ViewBackgrounds.applyStyledText(activity, confirmButton, 3, 17, 24, "完成");

            confirmButton.setOnClickListener(doneListener);
            confirmButton.setVisibility(View.VISIBLE);
            // Hidden so the only way out is the done button, which runs the completion gateway
            // call.
            primaryButton.setVisibility(View.INVISIBLE);
            applyResultColors();

        }

        // ---------- Helper visibility and styling ----------
        private void showTraceButton () {
            // The trip lookup button appears only while the global new-order flag is set.
            secondaryButton.setVisibility(View.INVISIBLE);
            if (GlobalState.isNewOrderFlag()) {
                secondaryButton.setText("查行程");
                secondaryButton.setVisibility(View.VISIBLE);
                secondaryButton.setTextColor(Color.parseColor("#007AFF"));
                secondaryButton.setOnClickListener(this::showTraceDialog);
            }
        }

        private void applyThemeColors () {
            titleView.setTextColor(Color.parseColor(GlobalState.darkMode ? "#FFFFFF" : "#000000"));
            secondaryButton.setTextColor(Color.parseColor(GlobalState.darkMode ? "#FFFFFF" : "#000000"));
            primaryButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_back, 0, 0, 0);
        }

        private void applyInputColors () {
            amountLabel.setTextColor(Color.parseColor(GlobalState.darkMode ? "#FFFFFF" : "#000000"));
            // Input text stays black in both themes, while the label and hint follow dark mode.
            amountInput.setTextColor(Color.parseColor("#000000"));
            amountInput.setHintTextColor(Color.parseColor(GlobalState.darkMode ? "#A4A4A4" : "#D4D4D4"));
        }

        private void applyResultColors () {
            resultTitle.setTextColor(Color.parseColor(GlobalState.darkMode ? "#FFFFFF" : "#000000"));
            resultMessage.setTextColor(Color.parseColor(GlobalState.darkMode ? "#FFFFFF" : "#000000"));
        }

        private void updateTextColors () {
            totalLabel.setTextColor(Color.parseColor(GlobalState.darkMode ? "#FFFFFF" : "#000000"));
            totalValue.setTextColor(Color.parseColor(GlobalState.darkMode ? "#FFFFFF" : "#000000"));
        }

        // ---------- Listeners ----------
        private void onCloseClick (View view){
            // final exit
            exitPayment();
        }

        /**
         * Returns to amount input and keeps the entered amount. It needs paymentInfo, since that
         * screen reads its titles.
         */
        private void onRetryClick (View view){
            // back to amount input
            if (paymentInfo == null) return;
            step = stateAmountInput;
            renderCurrentStep();
        }

        private TextWatcher amountWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty field disables Next without showing the error.
                if (s.toString().equals("")) {
                    confirmButton.setAlpha(0.2f);
                    confirmButton.setEnabled(false);
                } else if (Integer.valueOf(s.toString()) > Integer.valueOf(paymentInfo.enter)) {
                    confirmButton.setAlpha(0.2f);
                    confirmButton.setEnabled(false);
                    ViewBackgrounds.applyTextAndBackground(activity, amountInput, "#F2F2F2",
                            "#FF0000", "#000000", 17, 30);
                    errorText.setVisibility(View.VISIBLE);
                } else {
                    confirmButton.setAlpha(1f);
                    confirmButton.setEnabled(true);
                    ViewBackgrounds.applyTextAndBackground(activity, amountInput, "#F2F2F2",
                            "#F2F2F2", "#000000", 17, 30);
                    errorText.setVisibility(View.GONE);
                }
            }
        };

        private View.OnClickListener closeListener = (view) -> onCloseClick(view);
        private View.OnClickListener retryListener = (view) -> onRetryClick(view);

        private void onPaymentResult(String result){

            // Only the exact code "1" counts as success; any other code, including an empty one,
            // shows the failure screen.
            if (result.equals("1")) {
                step = stateResult;
            } else {
                step = stateFailed;
            }
            renderCurrentStep();
        }

        private View.OnClickListener scanSwitchListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A one-shot executor is used: shutdown lets the already submitted task finish but
                // accepts nothing more, so its thread ends after the call.
                ExecutorService executor = Executors.newSingleThreadExecutor();
                new PayGatewayTask(cancelCallback).executeOnExecutor(executor);
                executor.shutdown();
            }
        };
        private View.OnClickListener nextListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The raw field text is taken, which the watcher has already checked to be
                // non-empty and within the limit.
                amount = amountInput.getText().toString();
                // An empty confirm title skips step 2 and requests the QR code directly; the
                // button is only dimmed, not disabled, while the request runs.
                if (paymentInfo.titleAlert.length() == 0) {
                    confirmButton.setAlpha(0.2f);
                    confirmButton.setText("QR碼產生中");
                    new QrCodeTask(activity, paymentInfo.apiQrGen, amount, paymentInfo.sourceId, createCallback, data).execute();
                } else {
                    step = 2;
                    amountInput.removeTextChangedListener(amountWatcher);
                    renderCurrentStep();
                }
            }
        };
        private View.OnClickListener confirmListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                confirmButton.setAlpha(0.2f);
                confirmButton.setText("QR碼產生中");
                // "polling" runs PaymentTask, whose result starts the status-polling chain. Any
                // other execType asks for the QR payload directly through createCallback.
                if (paymentInfo.execType.equals("polling")) {
                    new PaymentTask(activity, paymentInfo.apiQrGen, amount, paymentInfo.sourceId, statusCallback, data).execute();
                } else {
                    new QrCodeTask(activity, paymentInfo.apiQrGen, amount, paymentInfo.sourceId, createCallback, data).execute();
                }
            }
        };
        private View.OnClickListener resetListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // In the direct-QR flow there is nothing to confirm, so this goes home; otherwise
                // the notice dialog receives this fragment and the task manager.
                if (paymentInfo.titleEnter.equals("")) {
                    activity.backToHome();
                } else {
                    PaymentNoticeDialogs.showNoticeDialog(activity, fragment, taskManager).show();
                }
            }
        };
        private View.OnClickListener doneListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ExecutorService executor = Executors.newSingleThreadExecutor();
                // Marks the payment complete on the gateway; completeCallback then resets the paid
                // state and exits to root.
                new PayGatewayTask(completeCallback).executeOnExecutor(executor);
                executor.shutdown();
            }
        };

        private void onBackClick (View view){
            // In the direct-QR flow there is no amount screen to return to, so this leaves to home
            // instead.
            if (paymentInfo.titleEnter.equals("")) {
                activity.backToHome();
            } else {
                step = stateAmountInput;
                renderCurrentStep();
            }
        }

        private void onFullAmountSelected (String fullAmountText, View v){
            qrAmountText.setText(fullAmountText);
        }

        private void onPartialAmountSelected (String partialAmountText, View v){
            qrAmountText.setText(partialAmountText);
        }

        private void showTraceDialog (View view){
            // Shows the trip dialog built from the route and the last payload and message in
            // global state.
            android.app.Dialog dialogs = TripInfoDialogs.show(activity, GlobalState.notifyManager.getRoute(),
                    GlobalState.lastPayload, GlobalState.lastMessage);
            dialogs.show();
        }

        private void onQrImageClick (Bitmap bitmap, View v){
            final PreviewDialog previewDialog = new PreviewDialog(activity);
            previewDialog.setImage(bitmap);
            previewDialog.show();
        }

        // polling flow: the wallet id returned by the payment task is queried for its QR status
        private AsyncTaskCallback statusCallback = new AsyncTaskCallback() {
            // The PaymentTask result is treated as a wallet id and handed to the first status
            // query.
            @Override
            public void onSuccess(Object result1) {
                handleResult((String) result1);
            }

            @Override
            public void onFail(String message) {
                // Any failure of the payment request shows the timeout screen, whatever the
                // message says.
                step = stateExpired;
                renderCurrentStep();
            }

            public void handleResult(String response) {
                startPaymentQuery(paymentInfo.pollUrl, response);
            }
        };

        private void startPaymentQuery (String pollUrl, String walletId){
            // Each query gets its own task; results come back through queryCallback.
            new QrStatusTask(activity, pollUrl, walletId, queryCallback).execute();
        }

        private AsyncTaskCallback queryCallback = new AsyncTaskCallback() {
            @Override
            public void onSuccess(Object result2) {
                handleQrResult((QrResult) result2);
            }

            @Override
            public void onFail(String message) {
                step = stateExpired;
                renderCurrentStep();
            }
            // Success renders the QR. Waiting starts the next query right away with the wallet id
            // from this result, and no pause is added here. Any other state shows an error dialog
            // and leaves the flow.
            public void handleQrResult(QrResult result) {
                if (result.isSuccess()) {
                    step = stateQrPayment;
                    qrContent = result.getQrCode();
                    renderCurrentStep();
                } else if (result.isWaiting()) {
                    startPaymentQuery(paymentInfo.pollUrl, result.getWalletId());
                } else {
                    MessageDialogs.showMessage(activity, "錯誤提示", "後台無法取得資料").show();
                    exitPayment();
                }
            }
        };
        /**
         * Shared by the onCreate and Next/Confirm requests. The success payload is the QR content
         * itself, and every failure leads to the timeout screen.
         */
        private AsyncResultCallback createCallback = new AsyncResultCallback() {
            @Override
            public void onSuccess(Object result) {
                handleSuccess((String) result);
            }

            @Override
            public void onFailure(Object result, String request, String response, Exception e) {
                handleError((String) result, request, response, e);
            }

            public void handleSuccess(String response) {
                step = stateQrPayment;
                qrContent = response;
                renderCurrentStep();
            }

            public void handleError(String message, String request, String response, Exception e) {
                step = stateExpired;
                renderCurrentStep();
            }
        };
        private AsyncResultCallback paymentListCallback = new AsyncResultCallback() {
            @Override
            public void onSuccess(Object result) {
                handleList((ArrayList) result);
            }

            @Override
            public void onFailure(Object items, String request, String response, Exception e) {
                handleError((ArrayList) items, request, response, e);
            }

            public void handleError(ArrayList items,
                                    String request, String response, Exception e) {
                MessageDialogs.showMessage(activity, "錯誤提示", "後台無法取得資料").show();
                exitPayment();
            }

            // Takes the first GeneratorItem whose sourceId equals orderId and opens amount input.
            // An error follows only if nothing matched and paymentInfo was still null.
            public void handleList(ArrayList result) {
                for (int i = 0; i < result.size(); i++) {
                    ItemBase itemBase = (ItemBase) result.get(i);
                    if (itemBase instanceof GeneratorItem) {
                        GeneratorItem generatorItem = (GeneratorItem) itemBase;
                        if (generatorItem.sourceId.equals(orderId)) {
                            paymentInfo = generatorItem;
                            step = 1;
                            renderCurrentStep();
                            break;
                        }
                    }
                }
                if (paymentInfo == null) {
                    MessageDialogs.showMessage(activity, "錯誤提示", "後台無法取得資料").show();
                    exitPayment();
                }
            }
        };
        /**
         * Success and error end the same way, resetting the paid state and popping to root; the
         * error path also logs the request, response and exception first.
         */
        private AsyncResultCallback completeCallback = new AsyncResultCallback() {

            @Override
            public void onSuccess(Object result) {
                handleSuccess((String) result);
            }

            @Override
            public void onFailure(Object result, String request, String response, Exception e) {
                handleError((String) result, request, response, e);
            }

            public void handleError(String message, String request, String response, Exception e) {
                Logger2.info(request);
                Logger2.info(response);
                Logger2.error(e);
                taskManager.resetPaidState();
                closeToRoot = true;
                exitPayment();

            }

            public void handleSuccess(String response) {
                taskManager.resetPaidState();
                closeToRoot = true;
                exitPayment();
            }
        };

        /**
         * Both outcomes reset the paid state and open the order screen, so the switch to scan
         * payment goes ahead even if the gateway call fails.
         */
        private AsyncResultCallback cancelCallback = new AsyncResultCallback() {
            @Override
            public void onSuccess(Object result) {
                handleSuccess((String) result);
            }

            @Override
            public void onFailure(Object result, String request, String response, Exception e) {
                handleError((String) result, request, response, e);
            }

            public void handleSuccess(String response) {
                taskManager.resetPaidState();
                activity.openOrderFragment();
            }

            public void handleError(String message, String request, String response, Exception e) {
                Logger2.info(request);
                Logger2.info(response);
                Logger2.error(e);
                taskManager.resetPaidState();
                activity.openOrderFragment();
            }
        };

}
