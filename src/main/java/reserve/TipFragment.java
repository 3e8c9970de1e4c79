/*
 * Collects a fare amount, either typed by the user or filled in from a Bluetooth taxi meter,
 * checks it against GlobalState limits, then submits it with PaymentTask and opens
 * PaymentResultFragment with the outcome. The host must be a MainActivity, which onAttach stores
 * before any view code uses it. The fragment binds to TaxiMeterBleService in onViewCreated and
 * unbinds in onDestroyView. While bound, bleListener pushes meter amounts into the input field and
 * refreshes the meter icon on the action button. amountWatcher and updateAmount turn each edit
 * into the confirm button's enabled state and the field's styling.
 */
package reserve;

import app.binding.FormDialogBinding;

import app.state.GlobalState;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.ble.scan.BleScanService;
import app.net2.KeyboardUtils;
import app.net2.ViewBackgrounds;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;
import com.zalsalix.onedrv.onedrive.services.TaxiMeterBleService;

import app.polling.PollingHelper;

import app.payment.PaymentTask;
import app.payment.PaymentResult;

import app.ble.BleStatus;

public class TipFragment extends Fragment {

    private FormDialogBinding binding;
    private MainActivity activity;

    /**
     * The same Bundle is reused for every result, so each outcome overwrites the payResult and
     * payResultMsg keys before it becomes PaymentResultFragment's arguments.
     */
    private Bundle resultBundle = new Bundle();

    private PollingHelper pollingHelper;
    private DphTaskManager taskManager;

    private TaxiMeterBleService bleService;

    /**
     * Both callbacks post their work to the UI thread because they touch views.
     */
    private final TaxiMeterBleService.MeterListener bleListener = new TaxiMeterBleService.MeterListener() {
        @Override
        public void onStateChanged(int state, int deviceType) {
            activity.runOnUiThread(()->{

                refreshPayButton();
            });
        }
        @Override
        public void onMeterData(final BleStatus data) {
            requireActivity().runOnUiThread(() -> {
                // The meter amount fills the input only when meterMode is "10". Setting the text
                // runs amountWatcher, so the value is validated like typed input.
                if (GlobalState.meterMode.equals("10")) {
                    binding.inputField.setText(String.valueOf(data.getAmount()));
                }});
        }
    };

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast assumes the binder is a BleScanService.LocalBinder wrapping a
            // TaxiMeterBleService; the listener added here is removed in onDestroyView.
            bleService = (TaxiMeterBleService) ((BleScanService.LocalBinder) service).getService();
            bleService.addListener(bleListener);

            // The icon is refreshed on connect because the meter may already be in a connected
            // state.
            refreshPayButton();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    private TextWatcher amountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {

            if (s.toString().equals("")) {
                binding.confirmButton.setAlpha(0.2f);
                binding.confirmButton.setEnabled(false);
                return;
            }
            // A lone "0" is accepted only when the minimum amount is zero.
            if (GlobalState.maxChatCount == 0 && s.length() == 1 && s.charAt(0) == '0') {
                binding.confirmButton.setAlpha(1.0f);
                binding.confirmButton.setEnabled(true);
                ViewBackgrounds.applyTextAndBackground(activity, binding.inputField, "#F2F2F2", "#F2F2F2", "#000000", 17, 30);
                return;
            }
            // Outside carpool mode a leading zero is stripped. The delete edits the Editable,
            // which calls afterTextChanged again with the shorter text, so "05" becomes "5" and 5
            // is validated on that second pass. In carpool mode "05" simply parses to 5.
            if (s.charAt(0) == '0' && !GlobalState.isCarpool()) {
                s.delete(0, 1);
                return;
            }


            int chatCount;
            try {
                // Text that is not a number, or is too large for an int, becomes MAX_VALUE so that
                // updateAmount takes the over-limit branch.
                chatCount = Integer.valueOf(s.toString());
            } catch (NumberFormatException e) {
                chatCount = Integer.MAX_VALUE;
            }
            updateAmount(chatCount);
        }
    };


    /**
     * This has three outcomes: above 99999 the field is disabled with a red border and messageView
     * is shown; below the minimum outside carpool mode it is disabled without the message;
     * otherwise it is enabled.
     */
    private void updateAmount(int chatCount) {
        if (chatCount > 99999) {
            binding.confirmButton.setAlpha(0.2f);
            binding.confirmButton.setEnabled(false);
            ViewBackgrounds.applyTextAndBackground(activity, binding.inputField, "#F2F2F2", "#FF0000", "#000000", 17, 30);
            binding.messageView.setVisibility(View.VISIBLE);
            return;
        }
        // For example, with maxChatCount 70 and no carpool, an amount of 50 disables the button
        // but leaves messageView hidden.
        if (chatCount < GlobalState.maxChatCount && !GlobalState.isCarpool()) {//低於最低車資
            binding.confirmButton.setAlpha(0.2f);
            binding.confirmButton.setEnabled(false);
            ViewBackgrounds.applyTextAndBackground(activity, binding.inputField, "#F2F2F2", "#F2F2F2", "#000000", 17, 30);
            binding.messageView.setVisibility(View.GONE);
            return;
        }
        //設定為可付款
        binding.confirmButton.setAlpha(1.0f);
        binding.confirmButton.setEnabled(true);
        ViewBackgrounds.applyTextAndBackground(activity, binding.inputField, "#F2F2F2", "#F2F2F2", "#000000", 17, 30);
        binding.messageView.setVisibility(View.GONE);
    }

    private void stopPolling() {
        if (pollingHelper != null) {
            pollingHelper.stop();
        }
    }

    private void startPolling() {
        if (pollingHelper != null) {
            pollingHelper.start();
        }
    }

    private void submitPayment() {
        // The field text is parsed again here rather than reusing the value the watcher already
        // checked.
        int chatCount = Integer.parseInt(binding.inputField.getText().toString());
        new PaymentTask(getContext(), GlobalState.locationStore, chatCount, new AsyncTaskCallback() {
            @Override
            public void onSuccess(Object result) {
                onPaymentResult((PaymentResult) result);
            }

            public void onPaymentResult(PaymentResult taskResult) {
                // Only a successful result with status "WAIT" causes another submission, which
                // re-reads the field and repeats until some other status or a failure. Every other
                // result ends polling, and payResult is true only for status "OK".
                if (!taskResult.isSuccess() || !taskResult.getStatus().equals("WAIT")) {
                    stopPolling();
                    resultBundle.putBoolean("payResult", taskResult.getStatus().equals("OK"));
                    resultBundle.putString("payResultMsg", taskResult.getMessage());
                    PaymentResultFragment resultFragment = new PaymentResultFragment();
                    resultFragment.setArguments(resultBundle);
                    activity.showFragment(resultFragment);
                    return;
                }
                submitPayment();
            }

            @Override
            public void onFail(String errMsg) {
                // A failed task is reported as an unsuccessful payment with an empty message.
                stopPolling();
                resultBundle.putBoolean("payResult", false);
                resultBundle.putString("payResultMsg", "");
                PaymentResultFragment resultFragment = new PaymentResultFragment();
                resultFragment.setArguments(resultBundle);
                activity.showFragment(resultFragment);
            }
        }).execute();
    }

    private void openDetailsScreen(View view) {
        BleMeterFragment fragment = new BleMeterFragment();
        activity.showFragment(fragment);
    }

    private void onPayClicked(View view) {
        // Polling starts before the first submission and is stopped in each branch that shows the
        // result screen.
        startPolling();
        submitPayment();
    }

    private void onCancelClicked(View view) {
        activity.goBack();
    }

    /**
     * =====================================================================================
     * × UI Setup & State Management
     * =====================================================================================
     */

    private void setupViews() {
        ViewBackgrounds.applyStyledTextColors(activity, binding.inputField, "#F2F2F2", "#000000", 17, 30, "");

        ViewBackgrounds.applyStyledTextColors(activity, binding.confirmButton, "#007AFF", "#FFFFFF", 17, 30, "下一步");
        binding.panel.titleText.setText("跳錶金額");
        binding.titleView.setText("請輸入跳錶金額");

        // With no meter reading, or a zero amount, the button starts disabled until the user
        // types. Otherwise the meter amount is prefilled; the watcher is attached later, so this
        // prefill is not checked by amountWatcher.
        if (GlobalState.bleStatus == null || GlobalState.bleStatus.getAmount() == 0) {
            binding.confirmButton.setAlpha(0.2f);
            binding.confirmButton.setEnabled(false);
        } else {
            binding.inputField.setText(String.valueOf(GlobalState.bleStatus.getAmount()));
        }

        binding.confirmButton.setOnClickListener(view -> {
            onPayClicked(view);
        });

        binding.panel.backButton.setOnClickListener(view -> {
            onCancelClicked(view);
        });

        binding.inputField.addTextChangedListener(amountWatcher);
        binding.inputField.requestFocus();
    }

    private void refreshPayButton() {
        // Returns when no view binding exists yet, since service callbacks can arrive
        // independently of the view.
        if (binding == null) {
            return;
        }
        binding.panel.actionButton.setVisibility(View.VISIBLE);
        binding.panel.actionButton.setText("藍芽車錶");
        binding.panel.actionButton.setOnClickListener(this::openDetailsScreen);

        // The plain action icon is used when the service is unbound, BLE is unsupported, or
        // Bluetooth is off.
        if (bleService == null || !bleService.isBleSupported() || !bleService.isBluetoothEnabled()) {
            binding.panel.actionButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.tip_action_icon, 0);
            return;
        }
        // Icon by meter connection state
        int drawable = 0;
        // The listed states pick the off, searching, connected or active icon; any other state
        // leaves drawable at 0, which clears the end icon.
        switch (bleService.getState()) {
            case -2:
            case -1:
            case 0:
                drawable = R.drawable.w_ble_off_24dp;
                break;
            case 1:
                drawable = R.drawable.w_ble_searching_24dp;
                break;
            case 10:
                drawable = R.drawable.w_ble_connected_24dp;
                break;
            case 11:
                drawable = R.drawable.w_ble_active_24dp;
                break;
        }
        binding.panel.actionButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawable, 0);
    }

    /**
     * =====================================================================================
     * × Lifecycle
     * =====================================================================================
     */

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be a MainActivity, and the fields set here are used by the
        // later callbacks.
        activity = (MainActivity) context;
        pollingHelper = new PollingHelper(activity);
        taskManager = this.activity.getTaskManager();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // onDestroyView does not clear the binding, so it is reused when the view is recreated,
        // and setupViews runs again each time.
        if (binding == null) {
            binding = FormDialogBinding.inflate(inflater, container, false);
        }
        setupViews();
        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (bleService != null) {
            bleService.removeListener(bleListener);
        }

        // This pairs with the bindService call in onViewCreated.
        requireContext().unbindService(serviceConnection);
        KeyboardUtils.hideKeyboard(activity, binding.inputField.getWindowToken());
        // The watcher is removed so that the next setupViews on a reused binding does not attach
        // it twice.
        binding.inputField.removeTextChangedListener(amountWatcher);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the task manager's alert listener when the fragment leaves its activity.
        taskManager.setAlertListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The keyboard is shown on each resume and hidden in onDestroyView.
        KeyboardUtils.showKeyboard(activity, binding.inputField);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // BIND_AUTO_CREATE starts the service if it is not running, and the connection is
        // delivered to serviceConnection.
        requireContext().bindService(new Intent(requireContext(), TaxiMeterBleService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }
}
