package com.zalsalix.onedrv.onedrive.ui.fragments.navPaymentFragment;

import member.MemberAdapter;
import member.MemberItem;

import app.binding.ScrollListPanelBinding;

import app.state.GlobalState;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.GridLayoutManager;

import app.driver.net.PayHelpTask;

import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;

import java.util.ArrayList;

/**
 * Lets the passenger switch to voucher payment: paper, e-voucher or QR voucher in a 3-column grid.
 * The header leads to a summary page.
 */
public class DphPaymentChangeVoucherFragment
        extends PaymentBaseFragment {
    private ScrollListPanelBinding binding;
    private Bundle args;
    private int calcCashUnused = 0;

    private int calcCash = 0;
    private boolean hasCalcCash = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        args = getArguments() != null ? getArguments() : new Bundle();
        if (args != null) {
            // Any "calcAmt" value other than -1 sets the flag. With no arguments it stays false.
            hasCalcCash = args.getInt("calcAmt", -1) != -1;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        binding = ScrollListPanelBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        binding.header.titleText.setText("乘客改籤單支付");
        MemberAdapter adapter = new MemberAdapter(buildVoucherItems());
        adapter.setOnItemSelected(this::onItemSelected);
        binding.recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        binding.recyclerView.setAdapter(adapter);
        binding.header.container.setVisibility(View.VISIBLE);
        binding.header.container.setOnClickListener(v -> onVoucherNextClick(v));

        // With calcAmt, the sign-page link is hidden, so only textThird stays active.
        if (hasCalcCash) {
            binding.hintText.setVisibility(View.GONE);
            binding.textFirst.setVisibility(View.GONE);
            binding.textSecond.setVisibility(View.GONE);
        } else {
            binding.textSecond.setOnClickListener(v -> openSignPage(v));
        }
        binding.textThird.setOnClickListener(v -> onQrSignClick(v));
    }

    private void onQrSignClick(View view) {
        NavController controller = NavHostFragment.findNavController(this);
        // qrId is written into the shared args: "sign" here, "qrSign" for the QR voucher.
        args.putString("qrId", "sign");
        controller.navigate(R.id.dphPaymentQrSignFragment, args);
    }

    private void openSignPage(View view) {
        NavController controller = NavHostFragment.findNavController(this);
        controller.navigate(R.id.dphPaymentSummaryFragmentLive, args);
    }

    private void openQrVoucher() {
        NavController controller = NavHostFragment.findNavController(this);
        args.putString("qrId", "qrSign");
        controller.navigate(R.id.dphPaymentQrVoucherFragment, args);
    }

    private void openPaperVoucher() {
        NavController controller = NavHostFragment.findNavController(this);
        // Without trip info, PayHelpTask runs first. The paper voucher page opens whether it
        // succeeds or fails.
        if (GlobalState.voucherInfo == null) {
            PayHelpTask task = new PayHelpTask(getContext(), new AsyncTaskCallback() {
                public void onSuccess(Void result) {
                    controller.navigate(R.id.paperVoucherFragment, getArgs(DphPaymentChangeVoucherFragment.this));
                }

                @Override
                public void onSuccess(Object result) {
                    // The result is only cast, never used.
                    onSuccess((Void) result);
                }

                @Override
                public void onFail(String message) {
                    controller.navigate(R.id.paperVoucherFragment, getArgs(DphPaymentChangeVoucherFragment.this));
                }
            });
            task.execute();
        } else {
            controller.navigate(R.id.paperVoucherFragment, args);
        }
    }

    private ArrayList<MemberItem> buildVoucherItems() {
        ArrayList<MemberItem> items = new ArrayList<>();
        items.add(new MemberItem(VoucherType.USE_PAPER_VOUCHER,
                "改紙本籤單", R.drawable.dph_pay_red_paper));
        items.add(new MemberItem(VoucherType.USE_E_VOUCHER,
                "用乘客APP電子籤單", R.drawable.dph_pay_sky_blue_app));
        items.add(new MemberItem(VoucherType.USE_QR_VOUCHER,
                "無叫車APP改掃乘客QR", R.drawable.dph_pay_green_qr));
        return items;
    }

    private void onItemSelected(Object itemId) {
        if (itemId.equals(VoucherType.USE_PAPER_VOUCHER)) {
            openPaperVoucher();
        } else if (itemId.equals(VoucherType.USE_E_VOUCHER)) {
            openEVoucher();
        } else if (itemId.equals(VoucherType.USE_QR_VOUCHER)) {
            openQrVoucher();
        }
    }

    private void openEVoucher() {
        NavController controller = NavHostFragment.findNavController(this);
        controller.navigate(R.id.showEVoucherFragment, args);
    }

    private void onVoucherNextClick(View view) {
        NavController controller = NavHostFragment.findNavController(this);
        // For a fixed-fare trip the second summary page always opens. Otherwise
        // hasCalcCash chooses between the second and the live summary.
        if (GlobalState.notifyManager.isFixFare()) {
            controller.navigate(R.id.dphPaymentSummaryFragmentSec, args);
        } else {
            if (hasCalcCash) {
                controller.navigate(R.id.dphPaymentSummaryFragmentSec, args);
            } else {
                controller.navigate(R.id.dphPaymentSummaryFragmentLive, args);
            }
        }
    }

    /**
     * Gives the anonymous PayHelpTask callback the same args bundle.
     */
    static Bundle getArgs(DphPaymentChangeVoucherFragment fragment) {
        return fragment.args;
    }

    public enum VoucherType {
        USE_PAPER_VOUCHER, USE_E_VOUCHER, USE_QR_VOUCHER
    }
}
