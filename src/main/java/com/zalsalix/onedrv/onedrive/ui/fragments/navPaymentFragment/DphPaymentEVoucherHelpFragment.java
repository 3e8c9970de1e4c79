/*
 * Shows a voucher QR code for the current trip, then moves on to the order status screen. onCreate
 * pulls the amounts from the fragment arguments. onViewCreated asks the "voucherqr" generator item
 * from the global connection manager to run a payment for that amount. The string that call
 * reports back is drawn as a QR bitmap, and tapping it opens a full preview. A footer tip shows
 * either the fixed fare or the voucher amount, and the header button forwards the same argument
 * bundle to the order status destination.
 */
package com.zalsalix.onedrv.onedrive.ui.fragments.navPaymentFragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.fragment.NavHostFragment;

import app.binding.ScrollImageBinding;
import app.dialog.MessageDialogs;
import app.dialog.PreviewDialog;
import app.order.OrderInfo;
import app.pay.model.GeneratorItem;
import app.state.GlobalState;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;

import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.util.HashMap;

public class DphPaymentEVoucherHelpFragment extends PaymentBaseFragment {
    private ScrollImageBinding binding;
    private int voucherAmount = 0;
    private boolean hasCalcAmount = false;
    private Bundle arguments;

    private void onNextClick(View v) {

        NavHostFragment.findNavController(this)
                .navigate(R.id.action_dphPaymentEVoucherHelpFragment_to_nav_order_status, arguments);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        arguments = requireArguments();
        // A missing "voucherAmt" leaves -1, which then flows into both the payment call and the
        // footer text.
        voucherAmount = arguments.getInt("voucherAmt", -1);
        // True only when "calcAmt" is present with a value other than -1; an absent key also reads
        // as -1.
        hasCalcAmount = arguments.getInt("calcAmt", -1) != -1;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = ScrollImageBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        binding.header.titleText.setText("電子簽單幫助");
        binding.header.actionButton.setVisibility(View.INVISIBLE);
        // The cast expects the "voucherqr" entry to be a GeneratorItem; any other type throws
        // ClassCastException here, and a null entry fails at the executePay call below.
        GeneratorItem generator = (GeneratorItem) GlobalState.connectionManager.getItem("voucherqr");
        HashMap<String, String> array = new HashMap<>();
        // The request map carries the amount again as a string under "old", plus the active work
        // id under "dphwid".
        array.put("old", String.valueOf(voucherAmount));
        array.put("dphwid", GlobalState.activeWorkId);

        generator.executePay(requireContext(), voucherAmount, array, new AsyncTaskCallback() {
            @Override
            public void onSuccess(Object result) {
                showQrCode((String) result);
            }

            @Override
            public void onFail(String msg) {
                // requireContext throws once the fragment is detached, so a late failure is
                // dropped instead of shown.
                if (!isAdded()) return;
                MessageDialogs.showMessage(requireContext(), "錯誤", msg).show();
            }

            private void showPreview(@NonNull View v, Bitmap image) {
                PreviewDialog dialog = new PreviewDialog(requireContext());
                dialog.setImage(image);
                dialog.show();
            }

            public void showQrCode(String json) {
                try {
                    // The QR is 600 by 600 pixels; if encoding fails, the trace is printed and the
                    // image and its tap listener stay unset.
                    Bitmap image = new BarcodeEncoder().encodeBitmap(json, BarcodeFormat.QR_CODE, 600, 600);
                    binding.bodyImg.setImageBitmap(image);
                    binding.bodyImg.setOnClickListener(v -> showPreview(v, image));
                } catch (WriterException ex) {
                    ex.printStackTrace();
                }
            }
        });
        OrderInfo orderInfo = GlobalState.notifyManager.getFareInfo();
        // A fixed fare's price wins when there is one; the else branch keeps the footer's visibility
        // from the layout.
        if (GlobalState.notifyManager.isFixFare()) {
            binding.tip.setText("原價: " + orderInfo.fare);
            binding.tip.setVisibility(View.VISIBLE);
        } else {
            binding.tip.setText("跳錶價: " + voucherAmount);
        }
        binding.text.setText(generator.descShow);
        // Reveals the header button hidden at the top of this method and wires it to the order
        // status navigation.
        binding.header.actionButton.setVisibility(View.VISIBLE);
        binding.header.actionButton.setOnClickListener(this::onNextClick);
    }
}
