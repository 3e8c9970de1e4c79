/*
 * Tells the driver how a passenger pays with a paper voucher, showing the price to write on it and
 * the voucher instructions as HTML. Both the price and the instructions depend on whether the
 * current fare info from GlobalState is a fixed fare, which is checked when the view is built. The
 * header button returns to the paper voucher screen with the same arguments. The primary button
 * opens the stored voucher images in a gallery.
 */
package com.zalsalix.onedrv.onedrive.ui.fragments.navPaymentFragment;

import app.binding.ButtonRowBinding2;

import app.state.GlobalState;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.fragment.NavHostFragment;

import com.zalsalix.onedrv.onedrive.R;

import app.dialog.PhotoDialog;

import app.order.OrderInfo;

public class DphPaymentPaperVoucherHelpFragment extends PaymentBaseFragment {

    private Bundle args;
    private ButtonRowBinding2 binding;
    private int voucherAmount = 0;
    private boolean hasCalcAmount = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        args = getArguments();
        // Arguments must be present; without a "voucherAmt" key the meter price is shown as -1.
        voucherAmount = args.getInt("voucherAmt", -1);
        hasCalcAmount = (args.getInt("calcAmt", -1) != -1);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = ButtonRowBinding2.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        binding.includedBar.titleText.setText(("乘客改用紙本簽單"));
        binding.includedBar.actionButton.setOnClickListener(this::onHelpBackClick);

        OrderInfo orderInfo = GlobalState.notifyManager.getFareInfo();
        // A missing current order is handled like an order without a fixed fare. Both show the
        // meter price (voucherAmount) with the meter HTML. A fixed-fare order instead shows its
        // fare with the fixed-fare HTML.
        if (orderInfo == null || !orderInfo.isFixFare) {
            binding.hintText.setText("跳錶價: " + voucherAmount);
            binding.hintText.setVisibility(View.VISIBLE);
            binding.subtitleText.setText(Html.fromHtml(GlobalState.voucherInfo.getMeterVoucherHtml()));
            binding.subtitleText.setVisibility(View.VISIBLE);
        } else {
            binding.hintText.setText("原價: " + orderInfo.fare);
            binding.hintText.setVisibility(View.VISIBLE);
            binding.subtitleText.setText(Html.fromHtml(GlobalState.voucherInfo.getFixVoucherHtml()));
            binding.subtitleText.setVisibility(View.VISIBLE);
        }
        // This line only ever makes the title visible while boarding; otherwise the title keeps
        // its visibility from the layout.
        if (GlobalState.isBoarding()) {
            binding.titleText.setVisibility(View.VISIBLE);
        }
        binding.primaryButton.setOnClickListener(this::onShowVouchersClick);
        binding.secondaryButton.setVisibility(View.GONE);
    }

    private void onHelpBackClick(View v) {
        // Goes back by navigating the action to the paper voucher screen. It forwards the original
        // arguments so that screen can read the same amounts again.
        NavHostFragment.findNavController(this)
                .navigate(R.id.action_nav_dph_payment_paper_voucher_help_to_nav_dph_payment_paper_voucher, args);
    }

    private void onShowVouchersClick(View v) {
        // With no stored voucher images the click does nothing, so an empty gallery is never
        // opened.
        if (GlobalState.voucherInfo.getVouchers().size() != 0) {
            var imageViewer = PhotoDialog.showImageGallery(getActivity(), GlobalState.voucherInfo.getVouchers());
            imageViewer.show();
        }
    }
}
