/*
 * Holds a help screen while a payment authorization is pending, then routes to a success or
 * failure destination. The deadline comes from the arguments in onAttach. Each onResume either
 * acts on a result already recorded in resultStatus or arms a main-thread timer for the time left,
 * and onPause clears that timer. onPayResult writes the outcome into the shared argument bundle,
 * stops the wait dialog's pending work and posts onAuthFinished. The cancel button opens a wait
 * dialog whose callback takes the failure route.
 */
package com.zalsalix.onedrv.onedrive.ui.fragments.navPaymentFragment;

import app.binding.ScrollDialogBinding;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import com.zalsalix.onedrv.onedrive.MainApplication;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

public class DphPaymentAuthHelpFragment extends PaymentBaseFragment {
    //fields
    private ScrollDialogBinding binding;
    private Context context;
    private DphTaskManager taskManager;
    private Bundle args;
    /**
     * An absolute deadline in epoch milliseconds, not a duration.
     */
    private long authTimeout = 0L;
    private Handler handler;
    private DphPaymentWaitAuthDialog waitDialog;
    /**
     * Starts empty so the equals checks in onResume work before any result arrives; onPayResult
     * sets it to bh0Command.
     */
    private String resultStatus = "";

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        MainApplication mainApplication = (MainApplication) context.getApplicationContext();
        taskManager = mainApplication.getTaskManager();
        args = requireArguments();
        // Without the key, the deadline is two minutes from attach time; 120 * 1000L keeps the
        // product a long.
        authTimeout = args.getLong("authTimeoutTimestamps", System.currentTimeMillis() + 120 * 1000L);
        handler = new Handler(Looper.getMainLooper());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = ScrollDialogBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        binding.actions.titleText.setText("交易幫助");
        binding.cancelButton.setOnClickListener(this::showWaitDialog);
        binding.confirmButton.setOnClickListener(this::onHelpClick);
    }

    private void navigateToResult(NavController controller) {
        controller.navigate(R.id.action_dphPaymentNfcWaitAuth_to_dphPayNfcFail, args);
    }

    private void navigateToResultPage() {
        NavController navController = NavHostFragment.findNavController(this);
        navigateToResult(navController);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("NAVIGATION@@", "onResume: " + DphPaymentAuthHelpFragment.class.getName());
        NavController navController = NavHostFragment.findNavController(this);
        // A result recorded while the fragment was not resumed is acted on here instead of
        // restarting the timer.
        if (resultStatus.equals(timeoutCommand)) {
            navigateToResult(navController);
        } else if (resultStatus.equals(bh0Command)) {
            navController.navigate(R.id.action_dphPaymentNfcWaitAuth_to_dphPayNfcSuccess, args);
        } else {
            // navigate away once the authorization deadline passes
            long currentTime = System.currentTimeMillis();
            // Remaining time: a deadline at t+120000 ms resumed at t+30000 ms gives 90000. Once
            // the deadline has passed the value is negative and the Handler runs the navigation at
            // once.
            long delay = authTimeout - currentTime;
            // Clearing first keeps repeated resumes from stacking more than one timer.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(() -> navigateToResult(navController), delay);
        }
    }

    @Override
    public void onPause() {
        // Stops the timer while paused; onResume re-arms it with whatever time is left.
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    //event handlers
    private void showWaitDialog(View view) {
        // Built once and reused, so repeated clicks share one dialog and its callback.
        if (waitDialog == null) {
            waitDialog = new DphPaymentWaitAuthDialog(this::navigateToResultPage);
            waitDialog.setArguments(args);
        }
        waitDialog.show(getParentFragmentManager(), DphPaymentWaitAuthDialog.class.getSimpleName());
    }

    private void onHelpClick(View view) {
        NavHostFragment.findNavController(this).navigate(R.id.action_dphPayNfcFail_to_navFirst, args);
    }

    @Override
    protected void onPayResult(boolean status, String resultMsg) {
        resultStatus = bh0Command;
        args.putBoolean("payResult", status);
        args.putString("payResultMsg", resultMsg);
        if (waitDialog != null) waitDialog.cancelPendingTasks();

        if (isAdded()) {
            // Posting to the main looper runs navigation on the UI thread whichever thread
            // delivers the result. When the fragment is not added, the recorded resultStatus lets
            // onResume navigate instead.
            new Handler(Looper.getMainLooper()).post(this::onAuthFinished);
        }
    }

    private void onAuthFinished() {
        handler.removeCallbacksAndMessages(null);
        NavHostFragment.findNavController(this).navigate(R.id.action_dphPaymentNfcWaitAuth_to_dphPayNfcSuccess, args);
        if (waitDialog != null) waitDialog.dismiss();
    }
}
