/*
 * Non-cancelable loading dialog with a transparent window and a processing message, shown while a
 * balance payment is pending. It only displays progress and never dismisses itself, so the
 * fragment that shows it must dismiss it when the result arrives or when that fragment pauses.
 */
package com.zalsalix.onedrv.onedrive.ui.fragments.navPaymentFragment;

import app.binding.LoadingStatusBinding;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import indicator.LoadingIndicator;

public class DphPaymentBalanceWaitingDialog extends DialogFragment {
    //fields
    private LoadingStatusBinding binding;
    private Context context;
    private Bundle args;

    public DphPaymentBalanceWaitingDialog() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        // Arguments are required; showing the dialog without calling setArguments makes
        // requireArguments throw IllegalStateException here.
        args = requireArguments();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = LoadingStatusBinding.inflate(inflater, container, false);
        // The transparent background means only the layout's own views show, without the default
        // dialog frame.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Back presses and outside touches cannot close it, so only an explicit dismiss removes
        // it.
        getDialog().setCancelable(false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        binding.progress.setIndicator(new LoadingIndicator());
        binding.detailText.setText("交易處理中...");
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
