/*
 * Lets the driver enter a top-up amount and choose how to pay. The amount field controls two
 * buttons through a TextWatcher: both start disabled and are enabled only while the field holds
 * text, after leading zeros are removed. The same payment URL, built from the typed amount and
 * GlobalState.driverMid, is either opened in a web fragment or handed to QrCodeFragment for
 * scanning. The transfer button instead forwards this fragment's own arguments to
 * TransferAccountFragment.
 */
package wallet;

import app.binding.RechargeBinding;

import app.net2.ViewBackgrounds;

import app.state.GlobalState;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalsalix.onedrv.onedrive.MainActivity;

import reserve.BaseJsonFragment;
import reserve.MemberWebFragment;

public class RechargeFragment extends BaseJsonFragment {

    private MainActivity activity;
    private RechargeBinding binding;

    private void onBackClicked(View v) {
        this.activity.goBack();
    }

    private void onPayFeeClicked(View v) {
        // The amount is taken from the field as typed; the watcher has already removed leading
        // zeros, and the button cannot be pressed while the field is empty.
        final String url = "https://pay.example/PayFee?xa=54214&xb=2&xc=54214&xd=" + binding.amountInput.getText() + "&apid=YOUR_APP_ID&ver_e-wallet=20220411&payer=" + GlobalState.driverMid + "&payer_type=driver-mid";
        final MemberWebFragment fragment = MemberWebFragment.newInstance(url, false);
        this.activity.showFragment(fragment);
    }

    private void onPayCardClicked(View v) {
        final String url = "https://pay.example/PayFee?xa=54214&xb=2&xc=54214&xd=" + binding.amountInput.getText() + "&apid=YOUR_APP_ID&ver_e-wallet=20220411&payer=" + GlobalState.driverMid + "&payer_type=driver-mid";
        // The amount is also parsed to an int so the QR screen can display it; the enabled state
        // guarantees a non-empty string here.
        final QrCodeFragment fragment = QrCodeFragment.newInstance(url, Integer.parseInt(binding.amountInput.getText().toString()));
        this.activity.showFragment(fragment);
    }

    private void onTransferClicked(View v) {
        final TransferAccountFragment fragment = new TransferAccountFragment();
        // Passing the same Bundle forwards the mvpn key that WalletFragment set, so the transfer
        // page shows the same account.
        fragment.setArguments(this.getArguments());
        this.activity.showFragment(fragment);
    }

    private void applyEnabledState(View target, boolean enabled) {
        target.setEnabled(enabled);
        // Disabled buttons are dimmed to 20% opacity as a visual cue.
        target.setAlpha(enabled ? 1.0f : 0.2f);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.activity = (MainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (this.binding == null) {
            this.binding = RechargeBinding.inflate(inflater, container, false);

            this.binding.header.titleView.setText("錢包充值");
            this.binding.header.backButton.setOnClickListener((v) -> this.onBackClicked(v));

            this.binding.accountText.setText("充值帳號: " + GlobalState.driverMvpn);

            ViewBackgrounds.applyStyledTextColors(this.activity, this.binding.amountInput, "#F2F2F2", "#000000", 17, 30, "");
            this.binding.amountInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26.0f);

            this.binding.feeButton.setOnClickListener((v) -> this.onPayFeeClicked(v));
            this.binding.cardButton.setOnClickListener((v) -> this.onPayCardClicked(v));
            this.binding.transferButton.setOnClickListener((v) -> this.onTransferClicked(v));

            // Both pay buttons start disabled because the amount field starts empty.
            this.applyEnabledState(this.binding.feeButton, false);
            this.applyEnabledState(this.binding.cardButton, false);

            this.binding.amountInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // Ignore.
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Ignore.
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Strip leading zeros from the entered amount.
                    while (s.length() != 0 && s.charAt(0) == '0') {
                        // Deleting inside afterTextChanged makes the watcher run again; the loop
                        // still finishes because each pass removes one leading zero. For example,
                        // typing "007" leaves "7", while a lone "0" is removed entirely and keeps
                        // both buttons disabled.
                        s.delete(0, 1);
                    }

                    applyEnabledState(binding.feeButton, s.length() != 0);
                    applyEnabledState(binding.cardButton, s.length() != 0);
                }
            });
        }
        return this.binding.getRoot();
    }
}
