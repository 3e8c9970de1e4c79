/*
 * Shows a partial-deduction notice for a balance payment and waits for its outcome. onAttach
 * parses inputJson from the arguments, reads the amounts and digits, and loads the pay-mode
 * balance texts from preferences; onViewCreated then fills the notification template with them. A
 * pay click shows the waiting dialog, sets state to "H0" and sends a report through the task
 * manager. onPayResult stores the outcome in the argument bundle, sets state to "BH0" and posts
 * onWaitDone, which dismisses the dialog and opens the result screen. onPause hides the dialog,
 * and onResume re-shows it for "H0" or completes navigation for "BH0".
 */
package com.zalsalix.onedrv.onedrive.ui.fragments.navPaymentFragment;

import app.binding.ScrollTextBinding;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.fragment.NavHostFragment;

import com.zalsalix.onedrv.onedrive.MainApplication;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

import org.json.JSONException;
import org.json.JSONObject;

import app.net2.PrefsHelper;

public class DphPaymentBalanceFragment extends PaymentBaseFragment {
    //fields
    private ScrollTextBinding binding;
    private Bundle args;
    private Context context;
    private DphPaymentBalanceWaitingDialog waitDialog;
    /**
     * state is "" when idle, "H0" while a result is awaited, and "BH0" once a result has arrived
     * but the result screen has not yet been opened.
     */
    private String state, discountMsg, dialogType;
    private DphTaskManager taskManager;
    private JSONObject inputJson, balanceConfig;
    private int amount, digits, calcCash, originMeterCash;

    public DphPaymentBalanceFragment() {
        // Required empty public constructor
        state = "";
        // -1 marks these values as not yet read; readArguments uses the same -1 default when a key
        // is absent.
        calcCash = -1;
        originMeterCash = -1;
        amount = -1;
        discountMsg = "";
        dialogType = "";
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        MainApplication mainApplication = (MainApplication) context.getApplicationContext();
        taskManager = mainApplication.getTaskManager();
        args = requireArguments();
        try {
            // A missing inputJson key parses as an empty object, so getString("digits") then
            // throws and is logged here. That leaves amount set, digits at 0 and balanceConfig
            // null.
            inputJson = new JSONObject(args.getString("inputJson", "{}"));
            readArguments();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = ScrollTextBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        binding.actions.titleText.setText("部份扣款 請確認");
        binding.actions.backButton.setOnClickListener(this::onBackClick);
        // balanceConfig stays null when the preference is absent or lacks any of the three keys,
        // and the message is then empty.
        String notification = balanceConfig == null ? "" : balanceConfig.optString("notification");
        binding.messageView.setText(formatMessage(notification, amount, digits));
        binding.cancelButton.setOnClickListener(this::onPayClick);
    }

    private void loadBalanceConfig(String payMode) throws JSONException {
        // With no stored value, the empty string fails JSON parsing, so the exception reaches
        // onAttach and balanceConfig stays null.
        String balanceStr = PrefsHelper.readString(context, PrefsHelper.cashPayInfoPrefs, "balance", "");
        JSONObject tmp = new JSONObject(balanceStr);

        if (tmp.has(payMode)) {
            JSONObject config = tmp.getJSONObject(payMode);
            // A config that is missing any of the three texts is ignored as a whole.
            if (config.has("success") && config.has("notification") && config.has("fail")) {
                balanceConfig = config;
            }
        }
    }

    private void readArguments() throws JSONException {
        calcCash = args.getInt("calcCash", -1);
        originMeterCash = args.getInt("originMeterCash", -1);
        discountMsg = args.getString("discountMsg", "");
        dialogType = args.getString("dialogType", "");
        amount = args.getInt("amount");
        digits = Integer.parseInt(inputJson.getString("digits"));
        loadBalanceConfig(inputJson.optString("payMode"));
    }

    //event handlers
    private void onPayClick(View view) {
        // Written into args before the dialog receives them, so the timestamp travels with the
        // arguments to the dialog and to later destinations.
        args.putLong("transTime", System.currentTimeMillis());
        waitDialog = new DphPaymentBalanceWaitingDialog();
        waitDialog.setArguments(args);
        waitDialog.show(getParentFragmentManager(), DphPaymentBalanceWaitingDialog.class.getSimpleName());
        state = "H0";
        taskManager.sendGpsReport(String.valueOf(digits), String.valueOf(calcCash), originMeterCash);
    }

    private void onBackClick(View view) {
        NavHostFragment.findNavController(this).navigate(R.id.action_dphPaymentBalance_to_dphInputAmount, args);
    }

    @Override
    protected void onPayResult(boolean status, String resultMsg) {
        args.putBoolean("payResult", status);
        args.putString("payResultMsg", resultMsg);
        state = "BH0";
        if (isAdded()) {
            new Handler(Looper.getMainLooper()).post(this::onWaitDone);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (waitDialog != null && waitDialog.isVisible()) {
            waitDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Handles a result that came in while paused; clearing state afterwards keeps a later
        // resume from navigating a second time.
        if (state.equals("BH0")) {
            NavHostFragment.findNavController(this).navigate(R.id.action_dphPaymentBalance_to_dphPaymentBalanceResult, args);
            state = "";
        } else if (state.equals("H0")) {
            // Normally the dialog from onPayClick is reused; a new one with a fresh transTime is
            // built only when it is null.
            if (waitDialog == null) {
                args.putLong("transTime", System.currentTimeMillis());
                waitDialog = new DphPaymentBalanceWaitingDialog();
                waitDialog.setArguments(args);
            }
            waitDialog.show(getParentFragmentManager(), DphPaymentBalanceWaitingDialog.class.getSimpleName());
        }
    }

    private void onWaitDone() {
        if (waitDialog != null) waitDialog.dismiss();
        state = "";
        NavHostFragment.findNavController(this).navigate(R.id.action_dphPaymentBalance_to_dphPaymentBalanceResult, args);
    }

    private String formatMessage(String message, int amount, int digits) {
        // None of the patterns contain regex metacharacters, so they match literally, and
        // "%balance_amount%" survives the first replacement because it does not contain
        // "%amount%". With amount 300 and digits 120, "%shortage_amount%" becomes 180.
        return message.replaceAll("%amount%", String.valueOf(amount))
                .replaceAll("%balance_amount%", String.valueOf(digits))
                .replaceAll("%shortage_amount%", String.valueOf(amount - digits));
    }
}
