/*
 * Hosts the wallet web page in a WebView and decides where the header charge button leads. Each
 * resume reloads the page and starts a chain of requests. DriverLevelTask runs first; for a
 * transacting driver only, CreditRefillCheckTask follows, and its result enables the charge button
 * and sets allowCreditRefill. That flag then picks RechargeFragment or TransferAccountFragment. On
 * airport trips the title opens an option dialog, the chosen id loads another DriverIdentity
 * through DriverIdentityTask, and WalletInfoCallback swaps walletData, resets the charge button
 * and reruns the chain.
 */
package wallet;

import app.binding.WalletBinding;

import app.net2.PrefsHelper;
import app.net2.ResourceUtils;
import app.net2.WebViewHelper;

import app.state.GlobalState;

import app.wallet.DriverIdentityTask;
import member.OptionDialogBuilder;

import app.driver.DriverIdentity;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;

import reserve.BaseJsonFragment;

import app.dialog.MessageDialogs;

public class WalletFragment extends BaseJsonFragment {

    private MainActivity activity;
    private WalletBinding binding;

    /**
     * This identity is appended to the wallet URL and passed as mvpn to the charge pages. It
     * starts as a default DriverIdentity and is replaced only by WalletInfoCallback.
     */
    private DriverIdentity walletData = new DriverIdentity();
    private boolean allowCreditRefill = false;

    /**
     * The template URL from preferences is kept unchanged, so each load can substitute the
     * placeholders afresh.
     */
    private String walletUrl = "";
    private String teamRole =  "";

    /**
     * Holds the fragment explicitly because a static nested class has no outer instance.
     */
    static class WalletInfoCallback implements AsyncTaskCallback {

        final WalletFragment fragment;

        WalletInfoCallback(WalletFragment fragment) {
            this.fragment = fragment;
        }

        /**
         * After an identity switch, the header shows the new mvpn and the level check runs again.
         * The team role is kept only when the loaded member id equals GlobalState.driverMid. The
         * page then reloads.
         */
        void onWalletInfoLoaded(DriverIdentity driverId) {
            this.fragment.walletData = driverId;
            this.fragment.binding.header.backButton.setText(this.fragment.walletData.getMvpn());
            this.fragment.allowCreditRefill = false;
            this.fragment.binding.header.chargeButton.setEnabled(false);
            this.fragment.binding.header.chargeButton.setAlpha(0.2f);
            this.fragment.fetchDriverLevel();

            this.fragment.teamRole = GlobalState.driverMid.equals(driverId.getMid()) ? GlobalState.contactName : "";

            this.fragment.loadWalletPage(this.fragment.walletUrl);
        }

        @Override
        public void onSuccess(Object data) {
            this.onWalletInfoLoaded((DriverIdentity) data);
        }

        @Override
        public void onFail(String errorMessage) {
            // A failed lookup leaves the current identity, page and button state untouched and
            // only shows the error.
            MessageDialogs.showMessage(this.fragment.activity, "提示", errorMessage).show();
        }
    }

    private void onBackClicked(View v) {
        this.activity.goBack();
    }

    private void onChargeClicked(View v) {
        // Both branches pass the mvpn of the identity currently shown, not GlobalState's, so after
        // a switch the charge pages work on the selected account.
        if (this.allowCreditRefill) {
            final Bundle args = new Bundle();
            args.putString("mvpn", this.walletData.getMvpn());

            final RechargeFragment fragment = new RechargeFragment();
            fragment.setArguments(args);
            this.activity.showFragment(fragment);
        }
        else {
            final TransferAccountFragment fragment = new TransferAccountFragment();

            final Bundle args = new Bundle();
            args.putString("mvpn", this.walletData.getMvpn());

            fragment.setArguments(args);
            this.activity.showFragment(fragment);
        }
    }

    private void fetchWalletDetails(String opId) {
        new DriverIdentityTask(this.activity, opId, new WalletInfoCallback(this)).execute();
    }

    private void showPaymentOptions(View v) {
        final OptionDialogBuilder builder = new OptionDialogBuilder(this.activity);
        builder.setCancelable(false);

        builder.setOnSelectListener((id) -> {
            // The selected id is treated as a String operation id and triggers the identity
            // lookup.
            fetchWalletDetails((String) id);
        });

        builder.build().show();
    }

    private void loadWalletPage(String url) {
        // Masking uiMode isolates the night bits; only UI_MODE_NIGHT_YES counts as dark, so an
        // undefined night mode sends "0".
        int darkModeFlag = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        String isDarkMode = darkModeFlag == Configuration.UI_MODE_NIGHT_YES ? "1" : "0";
        url = url.replaceAll("%%darkmode%%", isDarkMode).replaceAll("%%team_role%%", this.teamRole);

        // Identity parameters are added after the placeholders are filled, so they reflect
        // walletData at call time.
        url = this.walletData.appendIdentity(url);
        Log.d("@@", url);

        this.binding.webView.loadUrl(url);
    }

    private void fetchAllowCreditRefill() {
        final CreditRefillCheckTask task = new CreditRefillCheckTask(this.activity, new AsyncTaskCallback() {

            void onCreditRefillLoaded(Boolean allowed) {
                // The button is enabled whichever value arrives, and the value only selects which
                // page onChargeClicked opens. This callback runs only after a transacting level,
                // because fetchDriverLevel is what starts it.
                binding.header.chargeButton.setAlpha(1.0f);
                binding.header.chargeButton.setEnabled(true);
                allowCreditRefill = allowed;
            }

            @Override
            public void onSuccess(Object data) {
                this.onCreditRefillLoaded((Boolean) data);
            }

            @Override
            public void onFail(String errorMessage) {
                // Ignore.
            }
        });
        task.execute();
    }

    private void fetchDriverLevel() {
        final DriverLevelTask task = new DriverLevelTask(this.activity, new AsyncTaskCallback() {

            void onDriverLevelLoaded(DriverLevel driverLevel) {
                // A non-transacting driver stops the chain here, leaving the charge button in
                // whatever state it already had.
                if (driverLevel.isTxable()) {
                    fetchAllowCreditRefill();
                }
            }

            @Override
            public void onSuccess(Object data) {
                this.onDriverLevelLoaded((DriverLevel) data);
            }

            @Override
            public void onFail(String errorMessage) {
                // Ignore.
            }
        });
        task.execute();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.activity = (MainActivity) context;

        // Read on attach, before onResume first uses it; an absent preference leaves an empty URL.
        this.walletUrl = PrefsHelper.readString(this.activity, PrefsHelper.dphVarsPrefs, "walletWebUrl", "");
        this.teamRole = GlobalState.contactName;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views and listeners are configured once; a repeat call returns the cached root with its
        // current state.
        if (this.binding == null) {
            this.binding = WalletBinding.inflate(inflater, container, false);

            this.binding.header.titleView.setText("錢包點數");
            this.binding.header.backButton.setOnClickListener((v) -> this.onBackClicked(v));
            this.binding.header.backButton.setText(GlobalState.driverMvpn);
            this.binding.header.backButton.setGravity(Gravity.CENTER);

            this.binding.header.chargeButton.setEnabled(false);
            this.binding.header.chargeButton.setAlpha(0.2f);
            this.binding.header.chargeButton.setText("充值");
            this.binding.header.chargeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
            this.binding.header.chargeButton.setTextColor(ResourceUtils.getColor(this.activity, R.color.KK));
            this.binding.header.chargeButton.setVisibility(View.VISIBLE);
            this.binding.header.chargeButton.setOnClickListener((v) -> this.onChargeClicked(v));
            WebViewHelper.setupWebView(this.activity, this.binding.webView);

            // Checked only on first creation, so the title tap is wired or not for the life of the
            // binding.
            boolean isAirportTrip = GlobalState.isAirportTrip();
            if (isAirportTrip) {
                this.binding.header.titleView.setOnClickListener((v) -> this.showPaymentOptions(v));
            }
        }
        return this.binding.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, so returning from the charge pages reloads the page and
        // repeats the level check. The charge button is not reset here, so a failed re-check keeps
        // the earlier state.
        this.loadWalletPage(this.walletUrl);
        this.fetchDriverLevel();
    }
}
