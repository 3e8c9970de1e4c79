package com.zalsalix.onedrv.onedrive.ui.fragments.navPaymentFragment;

import app.binding.SummaryBinding;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.PayGatewayTask;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Offers the passenger-scan QR option. The icon sends a pay gateway request, and the footer opens
 * the QR start page.
 */
public class DphPaymentChangeQrFragment
        extends PaymentBaseFragment {
    private MainActivity activity;
    private DphTaskManager taskManager;
    private Bundle args;
    private Context context;
    private SummaryBinding binding;
    private static final ExecutorService GATEWAY_EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Lets QrTaskCallback reach the task manager from outside this class.
     */
    static DphTaskManager getTaskManager(DphPaymentChangeQrFragment fragment) {
        return fragment.taskManager;
    }

    @Override
    public void onAttach(Context view) {
        super.onAttach(view);
        context = view;
        // This assumes the host is MainActivity; any other host throws ClassCastException.
        activity = (MainActivity) context;
        taskManager = activity.getTaskManager();
        args = getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater view, ViewGroup viewGroup, Bundle bundle) {
        binding = SummaryBinding.inflate(view, viewGroup, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        binding.footer.titleText.setText("改用乘客掃碼支付");
        binding.footer.container.setOnClickListener(v -> openNextPage(v));
        binding.icon.setOnClickListener(v -> submitQrRequest(v));
    }

    private void submitQrRequest(View view) {
        // The order page opens first. The gateway result, success or failure, only resets the paid
        // state.
        activity.openOrderFragment();
        PayGatewayTask payGatewayTask = new PayGatewayTask(new QrTaskCallback(this));
        ExecutorService singleThreadExecutor = GATEWAY_EXECUTOR;
        payGatewayTask.executeOnExecutor(singleThreadExecutor, new String[0]);
    }

    private void openNextPage(View v) {
        NavController controller = NavHostFragment.findNavController(this);
        // A non-zero authTimeoutTimestamps selects the second start page. A missing key reads as
        // 0, and args must be non-null.
        if (args.getLong("authTimeoutTimestamps", 0) != 0) {
            controller.navigate(R.id.dphPaymentQrStartFragmentSec, args);
        } else {
            controller.navigate(R.id.dphPaymentQrStartFragment, args);
        }
    }
}
