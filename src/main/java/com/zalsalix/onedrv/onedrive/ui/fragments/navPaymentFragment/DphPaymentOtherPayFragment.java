/*
 * Shows a QR code that the passenger can scan to pay another way, and lets the driver go on to the
 * paper voucher screen or the discount list. onCreate reads the fare amounts from the fragment
 * arguments. onViewCreated then asks the "commonqr" payment item to build the payment string
 * asynchronously. An AsyncTaskCallback receives the result: on success it draws the string as a QR
 * image, and on failure it shows an error dialog. The header action button then routes onward,
 * forwarding the same arguments.
 */
package com.zalsalix.onedrv.onedrive.ui.fragments.navPaymentFragment;

import app.binding.ScrollImageBinding;

import app.state.GlobalState;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.fragment.NavHostFragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;

import com.journeyapps.barcodescanner.BarcodeEncoder;

import app.dialog.MessageDialogs;
import app.dialog.PreviewDialog;

import java.util.HashMap;

import app.pay.model.GeneratorItem;

public class DphPaymentOtherPayFragment extends PaymentBaseFragment {
    private ScrollImageBinding binding;
    private Bundle args;
    private int calcAmount = 0;
    private int voucherAmount = 0;
    private boolean hasCalcAmount = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is used without a null check, so this fragment must be opened with an
        // arguments Bundle; a missing "calcAmt" or "voucherAmt" key leaves that amount at -1.
        args = getArguments();
        calcAmount = args.getInt("calcAmt", -1);
        voucherAmount = args.getInt("voucherAmt", -1);
        // Records whether "calcAmt" was passed at all; onOtherPayClick uses this flag to choose
        // between the paper voucher and discount list routes.
        hasCalcAmount = (args.getInt("calcAmt", -1) != -1);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = ScrollImageBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        binding.header.titleText.setText("乘客改用其他支付");
        binding.header.actionButton.setVisibility(View.INVISIBLE);
        GeneratorItem paymentInfo = (GeneratorItem) GlobalState.connectionManager.getItem("commonqr");
        HashMap<String, String> vars = new HashMap<>();
        // The request variables carry the voucher amount as "old" and the active work id as
        // "dphwid"; without a "voucherAmt" argument, "old" is sent as "-1".
        vars.put("old", String.valueOf(voucherAmount));
        vars.put("dphwid", GlobalState.activeWorkId);
        // The payment string is produced asynchronously, so the lines after this call run at once,
        // before onSuccess or onFail.
        paymentInfo.executePay(getContext(), calcAmount, vars, new AsyncTaskCallback() {
            @Override
            public void onSuccess(Object data) {
                showQr((String) data);
            }

            public void showQr(String data) {
                try {
                    // The success payload must be the text to encode. It becomes a fixed 600x600
                    // pixel QR bitmap, and tapping the image opens the same bitmap enlarged in a
                    // PreviewDialog.
                    Bitmap bitmap = new BarcodeEncoder().encodeBitmap(data, BarcodeFormat.QR_CODE, 600, 600);
                    binding.bodyImg.setImageBitmap(bitmap);
                    binding.bodyImg.setOnClickListener(v -> this.showPreview(bitmap, v));
                } catch (WriterException e) {
                    e.printStackTrace();
                }
            }

            private void showPreview(Bitmap bitmap, View v) {
                var dialog = new PreviewDialog(getContext());
                dialog.setImage(bitmap);
                dialog.show();
            }

            @Override
            public void onFail(@Nullable String msg) {
                // A failure can arrive after the fragment has left its activity; the isAdded()
                // check keeps getContext() from being used for the dialog at that point.
                if (DphPaymentOtherPayFragment.this.isAdded()) {
                    MessageDialogs.showMessage(getContext(), "錯誤", msg).show();
                }
            }
        });
        binding.tip.setVisibility(View.GONE);
        // Every "%%enter%%" in the item's description becomes calcAmount, so "Pay %%enter%%" with
        // a calcAmt of 250 reads "Pay 250". Without a calcAmt argument it reads "Pay -1".
        binding.text.setText(paymentInfo.descShow.replaceAll("%%enter%%", String.valueOf(calcAmount)));
        binding.header.actionButton.setVisibility(View.VISIBLE);
        binding.header.actionButton.setOnClickListener(this::onOtherPayClick);
    }

    /**
     * For a fixed-fare trip this always goes to the paper voucher screen. Otherwise it goes
     * there only when "calcAmt" was passed, and to the discount list when it was not. The original
     * args are forwarded unchanged.
     */
    private void onOtherPayClick(View view) {
        var navFragment = NavHostFragment.findNavController(this);
        if (GlobalState.notifyManager.isFixFare()) {
            navFragment.navigate(R.id.action_nav_dph_payment_other_pay_to_nav_dph_payment_paper_voucher, args);
        } else {
            if (hasCalcAmount) {
                navFragment.navigate(R.id.action_nav_dph_payment_other_pay_to_nav_dph_payment_paper_voucher, args);
            } else {
                navFragment.navigate(R.id.action_nav_dph_payment_other_pay_to_nav_dph_payment_discount_list, args);
            }
        }
    }
}
