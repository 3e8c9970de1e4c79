/*
 * Shows a non-cancelable loading dialog with a transparent background while a payment waits for
 * authorization, and ends the wait at a wall-clock deadline. onAttach reads the message and the
 * deadline from the arguments. Each time the dialog resumes, onResume queues two callbacks on a
 * main-thread Handler: one reveals the close button once 90 seconds remain, and the other calls
 * onAuthTimeout at the deadline. onPause drops both callbacks. Tapping the button hands the same
 * deadline to the timeout page and closes the dialog.
 */
package com.zalsalix.onedrv.onedrive.ui.fragments.navPaymentFragment;

import app.binding.LoadingDialogBinding;

import app.state.GlobalState;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.navigation.fragment.NavHostFragment;

import com.zalsalix.onedrv.onedrive.R;

import indicator.LoadingIndicator;

public class DphPaymentWaitAuthDialog extends DialogFragment {
    private Context context;
    /**
     * Absolute deadline in epoch milliseconds, since it is compared against
     * System.currentTimeMillis(); it is not a duration.
     */
    private long authTimeoutMillis;
    private String authMsg ="";
    /**
     * Stays null when the no-argument constructor is used, for example when the framework
     * recreates the fragment, so the timeout then only dismisses the dialog.
     */
    private AuthListener listener;
    private Bundle args;
    private LoadingDialogBinding binding;
    private Handler handler;

    public DphPaymentWaitAuthDialog(){
    }

    public DphPaymentWaitAuthDialog(AuthListener listener){
        this.listener=listener;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        args = getArguments();
        if(args != null){
            authMsg = args.getString("authMsg");
        }
        // If the key is missing, the deadline falls back to two minutes after attach time.
        authTimeoutMillis = args.getLong("authTimeoutTimestamps", System.currentTimeMillis() + 120_000);
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = LoadingDialogBinding.inflate(inflater, container, false);
        requireDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        requireDialog().setCancelable(false);
        return binding.getRoot();
    }


    private void showCloseButton() {
        binding.actionButton.setVisibility(View.VISIBLE);
    }

    /**
     * Runs at the deadline on the main thread. The listener is told first; dismiss is skipped
     * unless the fragment is resumed.
     */
    void onAuthTimeout() {

        if (listener!= null){
            listener.onAuthFinished();
        }
        if (isResumed()) {
            dismiss();
        }
    }

    private void goToTimeoutPage(View v) {
        // Writes the deadline back into the shared arguments, so the timeout page receives the
        // same absolute time rather than a new one.
        args.putLong("authTimeoutTimestamps", authTimeoutMillis);

        // Uses the parent fragment's navigation controller, so this dialog must be hosted as a
        // child of a fragment inside a NavHost.
        NavHostFragment.findNavController(getParentFragment()).navigate(R.id.action_dphAuthWaitingDialog_to_paymentTimeoutFragment, args);
        // Stops the pending close-button and timeout callbacks so they cannot fire after
        // navigating away, and closes the dialog over the new page.
        cancelPendingTasks();
        dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();

        long now = System.currentTimeMillis();
        // Example: with a deadline 120000 ms ahead, delay is 120000, so the button appears after
        // 30000 ms and the timeout fires after 120000 ms. With 60000 ms left, the button shows at
        // once.
        long delay = authTimeoutMillis - now;
        if (delay >  90_000) {
             handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(this::showCloseButton, delay - 90_000);
        } else {
            binding.actionButton.setVisibility(View.VISIBLE);
        }

        // A deadline already passed gives a delay at or below zero, which Handler treats as zero,
        // so the timeout runs on the next loop pass.
        handler.postDelayed(this::onAuthTimeout, delay);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Without this, callbacks queued in onResume would still fire while paused, and onResume
        // would queue a second pair on return.
        cancelPendingTasks();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        binding.loadingIndicator.setIndicator(new LoadingIndicator());
        binding.titleView.setText("交易處理中");

        // The authorization message is shown only when the order is not flagged as new.
        if(!GlobalState.isNewOrderFlag()){
        binding.messageView.setText(authMsg);
        binding.messageView.setVisibility(View.VISIBLE);}

        binding.actionButton.setOnClickListener(this::goToTimeoutPage);
    }

    public void cancelPendingTasks() {
        if (handler != null) {
            // A null token removes every callback and message posted to this Handler instance;
            // other handlers on the main looper are unaffected.
            handler.removeCallbacksAndMessages(null);
        }
    }
    /**
     * Callback used by the host to learn that the authorization wait reached its deadline.
     */
    interface AuthListener {
        public void onAuthFinished();
    }
}
