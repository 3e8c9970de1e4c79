/*
 * Shows a non-cancelable loading dialog with a transparent background, a spinner and fixed
 * "processing" detail text. An optional title comes from the "alertMsg" argument. It has no timer
 * or button, so only the code that opened it can close it.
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

public class DphPaymentWaitingDialog extends DialogFragment {
    private Context context;
    private LoadingStatusBinding binding;
    private Bundle args;
    private String alertMsg = "";

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        args = getArguments();
        if(args != null){
            // Replaces the empty default only when arguments exist.
            alertMsg = args.getString("alertMsg");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = LoadingStatusBinding.inflate(inflater, container, false);
        requireDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Back presses and outside taps cannot close this dialog.
        requireDialog().setCancelable(false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        binding.progress.setIndicator(new LoadingIndicator());
        binding.detailText.setText("交易處理中...");

        // An empty message leaves the title view as the layout defines it, and only a non-empty
        // one is shown.
        if  (!alertMsg.isEmpty()){
            binding.titleText.setText(alertMsg);
            binding.titleText.setVisibility(View.VISIBLE);
        }
    }


}
