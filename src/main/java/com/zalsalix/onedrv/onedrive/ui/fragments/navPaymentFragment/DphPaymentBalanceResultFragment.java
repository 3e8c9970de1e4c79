/*
 * Shows the outcome of a balance payment together with a generic QR code for a price. onAttach
 * reads payResult, amount and the digits value from the arguments and inputJson, and loads the
 * pay-mode texts from preferences. onViewCreated then picks the success or fail text, fills the QR
 * description from the "commonqr" item held by GlobalState.connectionManager, and starts a QR
 * request for the matching price. On success the screen offers only a done button. On failure it
 * adds a retry button that restarts the task manager's dispatch thread while staying on this
 * screen.
 */
package com.zalsalix.onedrv.onedrive.ui.fragments.navPaymentFragment;

import app.binding.PanelWithButtonsBinding;

import app.state.GlobalState;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.zxing.BarcodeFormat;
import com.zalsalix.onedrv.onedrive.MainApplication;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.AsyncResultCallback;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

import org.json.JSONException;
import org.json.JSONObject;

import app.net2.PrefsHelper;
import app.net2.ResourceUtils;

import app.payment.QrCodeTask;

import app.pay.model.GeneratorItem;

import com.journeyapps.barcodescanner.BarcodeEncoder;

public class DphPaymentBalanceResultFragment extends PaymentBaseFragment {
    //fields
    private PanelWithButtonsBinding binding;
    private Bundle args;
    private Context context;
    private DphTaskManager taskManager;
    private boolean payResult;
    private int amount, balanceAmount;
    /**
     * Starts as an empty object, so optString returns "" when no valid config was loaded instead
     * of failing on null.
     */
    private JSONObject inputJson, balanceConfig = new JSONObject();

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        args = requireArguments();
        MainApplication mainApplication = (MainApplication) context.getApplicationContext();
        taskManager = mainApplication.getTaskManager();
        try {
            inputJson = new JSONObject(args.getString("inputJson", "{}"));
            readArguments();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = PanelWithButtonsBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        binding.includeHeader.titleText.setText("通用QR碼");
        binding.includeHeader.actionButton.setVisibility(View.GONE);

        // When this item is null, no QR text or image is set; only the status text and the buttons
        // change.
        GeneratorItem commonqr = (GeneratorItem) GlobalState.connectionManager.getItem("commonqr");

        if (payResult) {
            String successString = balanceConfig.optString("success");
            binding.subtitleText.setText(formatMessage(successString));

            //顯示QR碼
            if (commonqr != null) {
                // The combined placeholder is replaced first, because replacing "%%max%%" or
                // "%%enter%%" first would split it. With amount 300 and balanceAmount 120, the
                // combined placeholder and "%%enter%%" become 180, "%%max%%" becomes 120, and the
                // QR is requested for 180.
                String text = commonqr.descShow.replaceAll("%%enter%%-%%max%%", String.valueOf(amount - balanceAmount))
                        .replaceAll("%%max%%", String.valueOf(balanceAmount))
                        .replaceAll("%%enter%%", String.valueOf(amount - balanceAmount));
                binding.titleText.setText(text);
                loadQrCode(commonqr, amount - balanceAmount);
            }

            binding.firstButton.setText("完成");
            binding.firstButton.setBackgroundColor(ResourceUtils.getColor(context, R.color.btn_bg_noanswer));
            binding.firstButton.setTextColor(ResourceUtils.getColor(context, R.color.btn_text_noanswer));
            binding.firstButton.setOnClickListener(this::onDoneClick);
            binding.secondButton.setVisibility(View.GONE);
        } else {
            String failString = balanceConfig.optString("fail");
            binding.subtitleText.setText(formatMessage(failString));

            //顯示QR碼
            if (commonqr != null) {
                // On failure, "%%enter%%" and the QR price use the full amount (300 in the same
                // example), while the combined placeholder still shows 180.
                String text = commonqr.descShow.replaceAll("%%enter%%-%%max%%", String.valueOf(amount - balanceAmount))
                        .replaceAll("%%max%%", String.valueOf(balanceAmount))
                        .replaceAll("%%enter%%", String.valueOf(amount));
                binding.titleText.setText(text);
                loadQrCode(commonqr, amount);
            }

            binding.firstButton.setText("完成");
            binding.firstButton.setBackgroundColor(ResourceUtils.getColor(context, R.color.btn_bg_close));
            binding.firstButton.setTextColor(ResourceUtils.getColor(context, R.color.btn_text_close));
            binding.firstButton.setOnClickListener(this::onCloseClick);

            binding.secondButton.setVisibility(View.VISIBLE);
            binding.secondButton.setText("重試一次");
            binding.secondButton.setBackgroundColor(ResourceUtils.getColor(context, R.color.btn_bg_noanswer));
            binding.secondButton.setTextColor(ResourceUtils.getColor(context, R.color.btn_text_noanswer));
            binding.secondButton.setOnClickListener(this::onRetryClick);
        }
    }

    private void loadQrCode(GeneratorItem qrcode, int price) {
        // The price is sent as a decimal string together with the item's generator endpoint and
        // source id; the callback turns the returned text into the image.
        QrCodeTask qrCodeTask = new QrCodeTask(context, qrcode.apiQrGen, String.valueOf(price), qrcode.sourceId, new AsyncResultCallback<String>() {
            @Override
            public void onSuccess(String data) {
                try {
                    // The returned string is encoded as a 400 by 400 pixel QR bitmap; an encoding
                    // exception is only logged, and the image stays empty.
                    Bitmap bitmap = new BarcodeEncoder().encodeBitmap(data, BarcodeFormat.QR_CODE, 400, 400);
                    binding.image.setImageBitmap(bitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String data, String message, String code, Exception e) {
                // the QR image is simply left empty on failure
            }
        });
        qrCodeTask.execute();
    }

    private void loadBalanceConfig(String payMode) throws JSONException {
        String balanceStr = PrefsHelper.readString(context, PrefsHelper.cashPayInfoPrefs, "balance", "");
        // An absent preference gives "", which fails to parse; the exception is caught in onAttach
        // and the empty default config remains.
        JSONObject tmp = new JSONObject(balanceStr);

        if (tmp.has(payMode)) {
            JSONObject config = tmp.getJSONObject(payMode);
            if (config.has("success") && config.has("notification") && config.has("fail")) {
                balanceConfig = config;
            }
        }
    }

    private void readArguments() throws JSONException {
        payResult = args.getBoolean("payResult");
        amount = args.getInt("amount");
        // digits is used as the balance amount in both the text templates and the QR price; a
        // missing key throws before loadBalanceConfig runs.
        balanceAmount = Integer.parseInt(inputJson.getString("digits"));
        loadBalanceConfig(inputJson.optString("payMode"));
    }

    //event handlers
    private void onDoneClick(View view) {
        popFragment();
    }

    private void onCloseClick(View view) {
        popFragment();
    }

    private void onRetryClick(View view) {
        // This neither navigates nor changes the view, so the screen stays as it is.
        taskManager.startDispatchThread(false);
    }

    private String formatMessage(String message) {
        return message.replaceAll("%amount%", String.valueOf(amount))
                .replaceAll("%balance_amount%", String.valueOf(balanceAmount))
                .replaceAll("%shortage_amount%", String.valueOf(amount - balanceAmount));
    }
}
