/*
 * Warns the driver before a QR payment by showing the total fare. When the fare exceeds the chosen
 * QR method's limit, it also shows that method's alert text with the amounts filled in. onAttach
 * reads the amounts and a JSON string from the arguments and looks up the payment item by its
 * "qrCodeId", so the item is ready before the view is built. Confirm goes on to the QR pay screen
 * and cancel returns to payment selection; both forward the same arguments.
 */
package com.zalsalix.onedrv.onedrive.ui.fragments.navPaymentFragment;

import app.binding.CornerActionBinding;

import app.state.GlobalState;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.fragment.NavHostFragment;

import com.zalsalix.onedrv.onedrive.R;

import org.json.JSONException;
import org.json.JSONObject;

import app.pay.model.GeneratorItem;

public class DphPaymentQrAlertFragment extends PaymentBaseFragment {
    private CornerActionBinding binding;

    private Context context;
    private Bundle args;
    private int amount;
    private int calcCash;
    private int originMeterCash;
    private GeneratorItem paymentInfo;
    private JSONObject inputJson;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        args = getArguments();
        loadPaymentInfo();
    }

    private void loadPaymentInfo() {
        // getInt returns 0 for any of these keys that is missing.
        amount = args.getInt("amount");
        calcCash = args.getInt("calcCash");
        originMeterCash = args.getInt("originMeterCash");
        try {
            inputJson = new JSONObject(args.getString("inputJson"));
            String paymentId = inputJson.getString("qrCodeId");
            paymentInfo = (GeneratorItem) GlobalState.connectionManager.getItem(paymentId);
        } catch (JSONException e) {
            // If inputJson cannot be parsed or has no "qrCodeId", this screen is popped, and
            // paymentInfo stays unset.
            popFragment();
        }
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = CornerActionBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        binding.header.textOne.setText(paymentInfo.titleAlert);
        binding.header.actionButton.setOnClickListener(this::onConfirmClick);
        String msg;
        // The method's alert description is added only when the fare is above its max. Otherwise
        // only the "車資總計：" label is shown above the amount.
        if (amount > paymentInfo.max) {
            msg = paymentInfo.descAlert + "\n\n" + "車資總計：";
            // The combined placeholder must be replaced before the single ones; otherwise its
            // "%%enter%%" part would already be gone. For example, amount 1200 and max 1000 fill
            // in 200, then 1000, then 1200.
            msg = msg.replaceAll("%%enter%%-%%max%%", String.valueOf((amount - paymentInfo.max >= 0) ? amount - paymentInfo.max : 0));
            msg = msg.replaceAll("%%max%%", String.valueOf(paymentInfo.max));
            msg = msg.replaceAll("%%enter%%", String.valueOf(amount));
        } else {
            msg = "車資總計：";
        }
        binding.textTwo.setText(msg);
        binding.textOne.setText("$" + amount);
        binding.actionButton.setText("取消");
        binding.actionButton.setOnClickListener(this::onCancelClick);
    }

    private void onConfirmClick(View view) {
        var navFragment = NavHostFragment.findNavController(this);
        // Navigates by destination id rather than by an action, passing the arguments on
        // unchanged.
        navFragment.navigate(R.id.nav_dph_payment_qr_pay, args);

    }

    private void onCancelClick(View view) {
        var navFragment = NavHostFragment.findNavController(this);
        navFragment.navigate(R.id.action_nav_dph_payment_qr_alert_to_nav_dph_payment_select, args);
    }
}
