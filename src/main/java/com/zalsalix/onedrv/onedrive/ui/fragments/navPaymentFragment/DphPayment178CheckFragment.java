/*
 * Shows the amount to collect, a colored instruction text and two buttons for a payment
 * confirmation step. onAttach takes the task manager from the application and reads amount,
 * calcCash and originMeterCash from the navigation arguments, so the values are ready before the
 * view is bound. The header button passes the same argument bundle on to the done destination. The
 * action button sends the three values as a pay command and then pops this fragment.
 */
package com.zalsalix.onedrv.onedrive.ui.fragments.navPaymentFragment;

import app.binding.CornerActionBinding;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.fragment.NavHostFragment;

import com.zalsalix.onedrv.onedrive.MainApplication;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

import app.net2.ResourceUtils;

public class DphPayment178CheckFragment extends PaymentBaseFragment {
    //fields
    private CornerActionBinding binding;
    /**
     * Kept so the same arguments can be passed unchanged to the next destination.
     */
    private Bundle args;
    private Context context;
    private int amount;
    private  int calcCash, originMeterCash;
    private DphTaskManager taskManager;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        MainApplication mainApplication = (MainApplication) context.getApplicationContext();
        taskManager = mainApplication.getTaskManager();
        args = requireArguments();
        // Runs in onAttach, before onViewCreated reads amount; Bundle.getInt yields 0 for any key
        // that is missing.
        readArguments();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = CornerActionBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        binding.header.headerText.setText("確認金額");
        binding.header.headerButton.setOnClickListener(this::onNextClick);

        binding.textOne.setText("$" + amount);

        SpannableString spannableString = new SpannableString("司機按『確認收款』後，請提醒乘客端看到金額後，按『確認支付』，才能完成支付。");
        // base colour for the whole text, then highlight the reminder to the passenger
        spannableString.setSpan(new ForegroundColorSpan(ResourceUtils.getColor(context, R.color.orange)), 0, spannableString.length(), 0);
        // This span overrides the orange base only for characters 11 through 29 (the end index 30
        // is exclusive), so just that stretch shows in blue.
        spannableString.setSpan(new ForegroundColorSpan(ResourceUtils.getColor(context, R.color.mediumBlue)), 11, 30, 0);

        binding.textThree.setText(spannableString);
        binding.actionButton.setOnClickListener(this::onConfirmClick);
    }

    private void readArguments() {
        amount = args.getInt("amount");
        calcCash = args.getInt("calcCash");
        originMeterCash = args.getInt("originMeterCash");
    }

    //event handlers
    private void onNextClick(View view) {
        NavHostFragment.findNavController(this).navigate(R.id.action_dphPayment178Check_to_dphPayment178Done, args);
    }

    private void onConfirmClick(View view) {
        // Each int is sent as its decimal string, e.g. 250 becomes "250"; popping right after the
        // call means this screen does not wait for any reply.
        taskManager.sendPayCmd(String.valueOf(amount), String.valueOf(calcCash), String.valueOf(originMeterCash));
        popFragment();
    }
}
