/*
 * Fare-entry screen where the driver types a meter amount, has it filled in by a bound Bluetooth
 * meter service, or is routed on at once from the arguments read in onCreate. The text watcher
 * keeps the field to digits and enables or disables the buttons. Confirm leads to
 * submitCalculation, which when on duty runs MeterFareCheckTask, may run FareSubmitTask, and can
 * end in DiscountCalcTask. Its result goes to routeResult, which either asks about an additional
 * service, adding one of two fees, or calls navigateToNext directly. One shared args Bundle
 * carries amounts into each navigation, and the single progressHelper dialog is shown before each
 * task and hidden in its callbacks.
 */
package com.zalsalix.onedrv.onedrive.ui.fragments.navPaymentFragment;

import app.ble.BleStatus;

import app.ble.scan.BleScanService;

import app.binding.FareInputBinding;

import app.dialog.MessageDialogs;

import app.fare.DiscountCalcTask;
import app.fare.FareSubmitTask;
import app.fare.MeterFareCheckTask;
import app.fare.MeterFareResult;

import app.net2.DateFormats;
import app.net2.KeyboardUtils;

import loading.DialogFactory;

import route.RoutePoint;
import app.track.TripState;

import app.state.GlobalState;

import app.trip.Stop;

import reserve.BleMeterFragment;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.gms.maps.model.LatLng;
import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AbsTask;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.DebugLogTask;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;
import com.zalsalix.onedrv.onedrive.services.TaxiMeterBleService;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class DphPaymentCalculatorFragment extends PaymentBaseFragment {
    private FareInputBinding binding;
    private MainActivity activity;
    private Dialog dialog;
    private TaxiMeterBleService bleService;

    private DphTaskManager taskManager;
    private Dialog progressHelper;
    private JSONObject inputJson;
    /**
     * Replaced in onCreate by the fragment's own arguments and then changed in place, so keys
     * written for one navigation are still present for the next one.
     */
    private Bundle args = new Bundle();

    /**
     * Several branches change the text, through delete or setText, and so fire this watcher again;
     * each such branch returns and leaves the final check to that new call.
     */
    private TextWatcher amountWatcher = new TextWatcher() {


        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            int amt;

            // An empty field disables the buttons but does not call updateAmountState, so tvError
            // keeps whatever visibility it had.
            if (s.toString().equals("")) {
                setActionButtonsEnabled(false);
                return;
            }

            // When maxChatCount is 0, a lone "0" is accepted before the leading-zero rule below
            // can remove it.
            if (GlobalState.maxChatCount == 0) {
                if (s.length() == 1 && s.charAt(0) == '0') {
                    setActionButtonsEnabled(true);
                    binding.etAmount.setStrokeColor(Color.parseColor("#F2F2F2"));
                    return;
                }
            }

            // Outside carpool a leading zero is deleted and the watcher runs again on the rest, so
            // "05" becomes "5". In carpool the zero is kept and "05" later parses as 5.
            if (s.charAt(0) == '0' && !GlobalState.isCarpool()) {
                s.delete(0, 1);
                return;
            }

            // Any non-digit is stripped by replacing the text and moving the cursor to the end.
            // For example "1,200" becomes "1200", and the new call from setText then validates it.
            StringBuilder digits = new StringBuilder();
            for (char c : s.toString().toCharArray()) {
                if (Character.isDigit(c)) {
                    digits.append(c);
                }
            }
            if (s.length()!=digits.length()){
                binding.etAmount.setText(digits);
                binding.etAmount.setSelection(digits.length());
                return;
            }

            if (digits.length() == 0) {
                updateAmountState(0);
                return;
            }

            amt = Integer.valueOf(digits.toString());
            updateAmountState(amt);
        }
    };

    /**
     * Gives one of three outcomes. Above 99999 the buttons are disabled, the stroke turns red and
     * the error shows. Below maxChatCount, outside carpool, the buttons are disabled without the
     * error. Otherwise the buttons are enabled. With maxChatCount 70, an entry of 50 is disabled
     * quietly and 100000 shows the error.
     */
    private void updateAmountState(int amt) {
        if (amt > 99999) {
            setActionButtonsEnabled(false);
            binding.etAmount.setStrokeColor(Color.parseColor("#FF0000"));
            binding.tvError.setVisibility(View.VISIBLE);
            return;
        }

        if (amt < GlobalState.maxChatCount && !GlobalState.isCarpool()) {
            setActionButtonsEnabled(false);
            binding.etAmount.setStrokeColor(Color.parseColor("#F2F2F2"));
            binding.tvError.setVisibility(View.GONE);
            return;
        }

        setActionButtonsEnabled(true);
        binding.etAmount.setStrokeColor(Color.parseColor("#F2F2F2"));
        binding.tvError.setVisibility(View.GONE);
    }

    /**
     * hide() is used rather than dismiss(), so the dialog created in onAttach can be shown again
     * by showProgressDialog.
     */
    private void hideProgressDialog() {

        if (progressHelper != null) {
            progressHelper.hide();
        }
    }

    /**
     * Every computed fare passes through here. A pending additional service with a call flag sends
     * it through the driver's choice in showServiceDialog first.
     */
    private void routeResult(int calcFare, int meterVal, boolean isApi, String bypassImage) {
        if (GlobalState.additionService.hasCallFlag()) {
            showServiceDialog(calcFare, meterVal, isApi, bypassImage);
        } else {
            navigateToNext(calcFare, meterVal, isApi, bypassImage);
        }
    }

    /**
     * Callers reach this only with a non-empty field, because parseInt throws on empty text.
     */
    private void requestCalculation() {
        int inputFare = Integer.parseInt(binding.etAmount.getText().toString());
        AbsTask task = new DiscountCalcTask(
                activity, inputFare, inputJson, new AsyncTaskCallback() {
            @Override
            public void onSuccess(Object response) {
                DiscountCalcTask.DiscountResult result = (DiscountCalcTask.DiscountResult) response;
                // Progress is hidden before the isResumed() check so it never stays up when the rest is
                // skipped.
                hideProgressDialog();
                if (!isResumed()) return;
                // The discounted amount becomes the final fare and the typed fare becomes the
                // original. isApi true is stored as passByCalc, and the message is stored as
                // discountMsg.
                routeResult(result.getDiscountAmount(), inputFare, true, result.getMessage());
            }

            @Override
            public void onFail(String errMsg) {
                hideProgressDialog();
                if (!isResumed()) return;
                MessageDialogs.showMessage(activity, "錯誤提示", errMsg).show();
                // After the error is shown, payment still continues, using the typed fare as both
                // the final and the original amount.
                routeResult(inputFare, inputFare, true, "");
            }
        }
        );
        // The dialog is shown before execute so that the callbacks' hide always follows a show.
        showProgressDialog();
        task.execute();
    }

    /**
     * Off duty, the meter check is skipped. On duty, a TripState is built from the first stop and
     * the audioPlayer readings, and the check decides whether the discount step runs.
     */
    private void submitCalculation() {
        if (!GlobalState.isDutyOn()) {
            requestCalculation();
            return;
        }

        int inputFare = Integer.parseInt(binding.etAmount.getText().toString());

        TripState tripState = new TripState();
        try {
            // Only the first stop is used. Its lockDt is parsed when present; otherwise the lock
            // point gets timestamp 0.
            int orderCount = GlobalState.stopList.stops.size();
            String authPath = "";
            if (orderCount > 0) {
                Stop stop = (Stop) GlobalState.stopList.stops.get(0);
                String rawTime = stop.lockDt;
                Date parsedTime = null;
                if (rawTime != null && rawTime.length() != 0) {
                    parsedTime = DateFormats.parseDateTime(stop.lockDt);
                }
                // The GlobalState text coordinates are the defaults. They are replaced by the
                // stop's lockGpsY and lockGpsX only when both are non-null. A parse failure falls
                // back to the GlobalState values, and if those fail too the outer catch handles
                // it.
                String rawLat = GlobalState.longitudeText;
                String rawLng = GlobalState.latitudeText;
                LatLng pos;
                try {
                    if (stop.lockGpsY != null && stop.lockGpsX != null) {
                        rawLat = stop.lockGpsY;
                        rawLng = stop.lockGpsX;
                    }
                    pos = new LatLng(Double.parseDouble(rawLat), Double.parseDouble(rawLng));
                } catch (Exception e) {
                    pos = new LatLng(Double.parseDouble(GlobalState.longitudeText), Double.parseDouble(GlobalState.latitudeText));
                }
                tripState.setLockPoint(new RoutePoint(pos, 0, parsedTime != null ? parsedTime.getTime() : 0));

                // The stop's city is sent as authPath. It stays empty when there are no stops.
                authPath = stop.city;

            } else {
                // With no stops, the lock point is (0,0) at time 0.
                tripState.setLockPoint(new RoutePoint(new LatLng(0, 0), 0, 0));
            }

            tripState.setDistance(GlobalState.audioPlayer.getDistance());
            tripState.setDuration(GlobalState.audioPlayer.getDuration());
            tripState.setIdleTime(GlobalState.audioPlayer.getIdleTime());
            tripState.setSpeed(GlobalState.audioPlayer.getSpeed());
            tripState.setCurrentPoint(new RoutePoint(new LatLng(GlobalState.getCurrentLatitude(), GlobalState.getCurrentLongitude()), 0, System.currentTimeMillis()));

            AbsTask task = new MeterFareCheckTask(getContext(), tripState, inputFare, authPath, new AsyncTaskCallback(){

                @Override
                public void onSuccess(Object response) {
                    MeterFareResult result = (MeterFareResult) response;
                    hideProgressDialog();
                    // Status 2 offers only the re-entry button. Status 1 offers re-entry, or a
                    // second button that submits the result's JSON. Any other status goes on to
                    // the discount calculation.
                    if (result.getStatus() == 2) {
                        MessageDialogs.showMessageWithButton(
                                getContext(),
                                "提示",
                                result.getAlertMessage(),
                                "返回重新輸入",
                                () -> {}
                                )
                                .show();
                    } else if (result.getStatus() == 1) {
                        MessageDialogs.showDialog(
                                getContext(),
                                "提示",
                                result.getAlertMessage(),
                                "返回重新輸入",
                                () -> {},
                                "我回隊部比對",
                                () -> {
                                    submitPayment(result.getJson());
                                }
                        ).show();
                    }else{
                        requestCalculation();
                    }
                }

                @Override
                public void onFail(String errMsg) {
                    hideProgressDialog();
                    if (!isResumed()) return;
                    MessageDialogs.showMessage(activity, "錯誤提示", errMsg).show();
                }
            });
            showProgressDialog();
            task.execute();
        } catch (Exception e) {
            e.printStackTrace();
            requestCalculation();
        }
    }


    /**
     * Posts the JSON returned by the meter check. On success it continues to the discount step; on
     * failure it stops with a message.
     */
    private void submitPayment(JSONObject body) {
        AbsTask task = new FareSubmitTask(
                activity, body, new AsyncTaskCallback() {
            @Override
            public void onSuccess(Object result) {
                hideProgressDialog();
                requestCalculation();
            }

            @Override
            public void onFail(String errMsg) {
                hideProgressDialog();
                if (!isResumed()) return;
                MessageDialogs.showMessage(activity, "錯誤提示", errMsg).show();
            }
        }
        );
        showProgressDialog();
        task.execute();
    }

    /**
     * Opened through the activity rather than the NavController. The view parameter is there only
     * to match the click-listener signature.
     */
    private void openDialogFragment(View view) {
        BleMeterFragment bleMeterFragment = new BleMeterFragment();
        activity.showFragment(bleMeterFragment);
    }

    /**
     * Clears the keys left by an earlier calculation so the cash screen sees only the typed
     * amount. The cash button is disabled while the field is empty, so valueOf gets digits here.
     */
    private void openCashFragment(View view) {
        String amount = binding.etAmount.getText().toString();
        args.remove("calcCash");
        args.remove("discountMsg");
        args.remove("passByCalc");
        args.putInt("originMeterCash", Integer.valueOf(amount));
        args.putInt("voucherAmt", Integer.valueOf(amount));
        NavController nav = NavHostFragment.findNavController(this);
        nav.navigate(R.id.action_to_CashDialogFragment, args);
    }

    /**
     * The QR button is not handled by setActionButtonsEnabled, so it can be pressed with an empty
     * field. In that case the amount keys are not written and any earlier values stay in args.
     */
    private void openQrFragment(View view) {
        String amount = binding.etAmount.getText().toString();
        args.remove("calcCash");
        args.remove("discountMsg");
        args.remove("passByCalc");
        args.putString("qrId", "qrSign");
        if (!amount.isEmpty()) {
            args.putInt("originMeterCash", Integer.valueOf(amount));
            args.putInt("voucherAmt", Integer.valueOf(amount));
        }
        NavController nav = NavHostFragment.findNavController(this);
        nav.navigate(R.id.action_to_QrCodeDialogFragment, args);
    }

    private void onConfirmClick(View view) {
        String raw = binding.etAmount.getText().toString();
        if (!raw.isEmpty()) {
            // The amount must end in 0 or 5, so "125" passes and "123" opens the dialog. That
            // dialog's second button still proceeds to submitCalculation. An empty field does
            // nothing.
            if (!raw.matches("[0-9]*[05]$")) {
                showInvalidAmountDialog();
                return;
            }
            submitCalculation();
        }
    }

    /**
     * Only in carpool does a long press act. It skips both the multiple-of-5 check and the on-duty
     * meter check. It always returns true, consuming the press so no click follows.
     */
    private boolean onConfirmLongClick(View view) {
        if (GlobalState.isCarpool()) {
            String raw = binding.etAmount.getText().toString();
            if (raw.length() == 0) {
                return true;

            }
            //carpool
            requestCalculation();
        }
        return true;
    }

    /**
     * Sends the "popFragment" result to the activity's fragment manager, whose listener removes
     * this screen.
     */
    private void onBackClick(View view) {
        getActivity()
                .getSupportFragmentManager()
                .setFragmentResult("popFragment", new Bundle());
    }

    /**
     * Adds getSvcFee to both amounts. For example, 200 and 210 with a fee of 50 become 250 and
     * 260.
     */
    private void applyExtraFee(int finalAmt, int origAmt, boolean origin, String bypassImage) {
        navigateToNext(finalAmt + GlobalState.additionService.getSvcFee(), origAmt + GlobalState.additionService.getSvcFee(), origin, bypassImage);
    }

    /**
     * Same as applyExtraFee but uses getSvcFeeFail.
     */
    private void applyBaseFee(int finalAmt, int origAmt, boolean origin, String bypassImage) {
        navigateToNext(finalAmt + GlobalState.additionService.getSvcFeeFail(), origAmt + GlobalState.additionService.getSvcFeeFail(), origin, bypassImage);
    }

    /**
     * The destination depends on inputJson's "dialog" value. The four listed values open the
     * payment fragment with that value as dialogType; any other value, including a missing one,
     * pops this screen.
     */
    private void navigateToNext(int finalAmt, int origAmt, boolean origin, String bypassImage) {
        NavController nav = NavHostFragment.findNavController(this);
        args.putInt("calcCash", finalAmt);
        args.putInt("originMeterCash", origAmt);
        args.putString("discountMsg", bypassImage);
        args.putBoolean("passByCalc", origin);

        // Logs the two amounts. A JSONException is ignored so logging never blocks navigation.
        JSONObject debug = new JSONObject();
        try {
            debug.put("calcCash", finalAmt);
            debug.put("originMeterCash", origAmt);
            new DebugLogTask(activity, "PaymentBundle", GlobalState.lastTopic, debug).execute();
        } catch (JSONException ignore) {
        }

        switch (inputJson.optString("dialog")) {
            case "qrCode":
            case "payment":
            case "cash":
            case "editCash":
                args.putString("dialogType", inputJson.optString("dialog"));
                nav.navigate(R.id.action_to_PaymentFragment, args);
                break;
            default:
                getActivity().getSupportFragmentManager().setFragmentResult("popFragment", new Bundle());
                break;
        }
    }

    /**
     * Only the confirm and cash buttons are toggled, with 0.2 alpha when disabled; QR stays
     * usable.
     */
    private void setActionButtonsEnabled(boolean enabled) {
        binding.btnConfirm.setAlpha(enabled ? 1.0f : 0.2f);
        binding.btnConfirm.setEnabled(enabled);

        binding.btnCash.setAlpha(enabled ? 1.0f : 0.2f);
        binding.btnCash.setEnabled(enabled);
    }


    /**
     * Both callbacks post their work to the UI thread because they change views.
     */
    private final TaxiMeterBleService.MeterListener bleListener = new TaxiMeterBleService.MeterListener() {
        @Override
        public void onStateChanged(int oldState, int newState) {
            activity.runOnUiThread(() -> onStateRefresh());
        }

        @Override
        public void onMeterData(BleStatus status) {
            requireActivity().runOnUiThread(() -> applyMeterValue(status));
        }

        private void onStateRefresh() {
            updateBleIcon();
        }

        private void applyMeterValue(BleStatus status) {
            // The meter reading overwrites the field only when meterMode is "10", the same
            // condition onCreate uses before any automatic fare.
            if (!GlobalState.meterMode.equals("10")) return;
            // setText fires amountWatcher, so a meter fare is validated the same way as typed
            // input.
            binding.etAmount.setText(String.valueOf(status.getFare()));
        }
    };
    /**
     * On connect, registers bleListener and refreshes the icon. A disconnect leaves bleService and
     * the listener as they were.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            bleService = (TaxiMeterBleService) ((BleScanService.LocalBinder) binder).getService();
            bleService.addListener(bleListener);
            updateBleIcon();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * The button is shown and wired on every call. The off icon is used when there is no service,
     * BLE is unsupported or Bluetooth is disabled.
     */
    private void updateBleIcon() {
        if (binding == null) return;
        binding.toolbar.btnBle.setVisibility(View.VISIBLE);
        binding.toolbar.btnBle.setText("藍芽車錶");
        binding.toolbar.btnBle.setOnClickListener(this::openDialogFragment);

        if (bleService==null || !bleService.isBleSupported() || !bleService.isBluetoothEnabled()) {
            binding.toolbar.btnBle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.w_ble_off_24dp, 0);
            return;
        }

        // Icon for the meter's connection state
        int iconRes = 0;
        // States -2 to 0 show the off icon, 1 searching, 10 connected and 11 active. Any other
        // state leaves iconRes at 0, which clears the end drawable.
        switch (bleService.getState()) {
            case -2:
            case -1:
            case 0:
                iconRes = R.drawable.w_ble_off_24dp;
                break;
            case 1:
                iconRes = R.drawable.w_ble_searching_24dp;
                break;
            case 10:
                iconRes = R.drawable.w_ble_connected_24dp;
                break;
            case 11:
                iconRes = R.drawable.w_ble_active_24dp;
                break;
            default:
                break;
        }
        binding.toolbar.btnBle.setCompoundDrawablesWithIntrinsicBounds(0, 0, iconRes, 0);
    }

    private void initViews() {
        binding.toolbar.tvTitle.setText("跳錶金額");
        binding.tvHint.setText("請輸入跳錶金額");

        // On the first call this setText runs before the watcher is added, so a prefilled meter
        // amount does not run the watcher's checks.
        if (GlobalState.bleStatus != null && GlobalState.bleStatus.getMeterAmount() != 0) {
            int meterAmount = GlobalState.bleStatus.getMeterAmount();
            binding.etAmount.setText(String.valueOf(meterAmount));
        } else {
            setActionButtonsEnabled(false);
        }
        binding.btnCash.setOnClickListener(this::openCashFragment);
        binding.btnQrCode.setOnClickListener(this::openQrFragment);
        binding.btnConfirm.setOnClickListener(this::onConfirmClick);
        binding.btnConfirm.setOnLongClickListener(this::onConfirmLongClick);
        binding.toolbar.btnBack.setOnClickListener(this::onBackClick);

        // binding survives view recreation, so the watcher is removed before being added to avoid
        // registering it twice.
        binding.etAmount.removeTextChangedListener(amountWatcher);
        binding.etAmount.addTextChangedListener(amountWatcher);
        binding.etAmount.requestFocus();

        // Runs after the watcher is attached, so an amount written earlier to args, for example by
        // navigateToNext or openCashFragment, goes through validation when the view is rebuilt.
        int meterBack = args.getInt("originMeterCash");
        if (meterBack != 0) {
            binding.etAmount.setText(String.valueOf(meterBack));
        }
    }

    private void showServiceDialog(int finalAmt, int origAmt, boolean origin, String bypassImage) {
        // Without needsMeter the charged fare is 0, so only the chosen fee is paid. For example, 0
        // plus a fee of 50 gives 50. The dialog cannot be cancelled, so one of the two options
        // must be picked.
        int chargedAmt = GlobalState.additionService.needsMeter() ? finalAmt : 0;

        (this.dialog = MessageDialogs.showDialog(activity,
                        GlobalState.additionService.getName().length() != 0 ? GlobalState.additionService.getName() : "額外服務",
                        GlobalState.additionService.getDrvMsg(),
                        GlobalState.additionService.needsMeter() ? "服務成功要加價" : "服務成功",
                        () -> applyExtraFee(chargedAmt, origAmt, origin, bypassImage),
                        GlobalState.additionService.needsMeter() ? "服務不成功不加價" : "服務不成功",
                        () -> applyBaseFee(chargedAmt, origAmt, origin, bypassImage)))
                .setCancelable(false);
        this.dialog.show();
    }

    /**
     * The re-entry button has no action and only closes the dialog. The second button accepts the
     * amount as it is.
     */
    private void showInvalidAmountDialog() {
        MessageDialogs.showDialog(activity,
                "輸入提示",
                "您輸入的金額，不是$5為單位，請重新輸入，或確認。",
                "重新輸入",
                null,
                "確認且下一步",
                this::submitCalculation
        ).show();
    }

    private void showProgressDialog() {
        if (progressHelper != null) {
            progressHelper.show();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be MainActivity, or the cast throws. The loading dialog is created once
        // for each attach.
        this.activity = (MainActivity) context;
        this.progressHelper = DialogFactory.createLoadingDialog(this.activity);
        this.taskManager = this.activity.getTaskManager();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From here on, keys written by the navigation methods go into the fragment's own
        // arguments Bundle.
        args = getArguments();
        try {

            // A missing "inputJson" argument becomes an empty object, so each mode read below is
            // empty.
            inputJson = new JSONObject(args.getString("inputJson", "{}"));
            String calMode = inputJson.optString("cal");

            // noResponse and fixed always route at once. Otherwise a preset fare is used when
            // activeWorkId is set. If meterMode is not "10", -1 is sent. autofix pops this screen and
            // then routes with amt, where an empty amt counts as 0.
            if (calMode.equals("noResponse")) {
                if (GlobalState.notifyManager.isFixFare()) {
                    routeResult(GlobalState.notifyManager.getFare(), 0, false, "");
                } else {
                    routeResult(0, 0, false, "");
                }
            } else if (calMode.equals("fixed")) {
                String amt = inputJson.optString("amt");
                // With "amt":"300" the fare is 300; a missing or empty amt gives 0.
                int autoAmt = amt.length() != 0 ? Integer.parseInt(amt) : 0;
                routeResult(autoAmt, 0, false, "");
            } else {
                if (GlobalState.activeWorkId != null && GlobalState.notifyManager.isFixFare()) {
                    routeResult(GlobalState.notifyManager.getFare(), 0, false, "");
                } else {
                    if (!GlobalState.meterMode.equals("10")) {
                        routeResult(-1, 0, false, "");
                        return;
                    }
                    if (calMode.equals("autofix")) {
                        String amt = inputJson.optString("amt");
                        int autoAmt = amt.length() != 0 ? Integer.parseInt(amt) : 0;
                        getActivity().getSupportFragmentManager().setFragmentResult("popFragment", new Bundle());
                        routeResult(autoAmt, 0, false, "");
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates only once and reuses the same views, and their text, when the view is
        // recreated.
        if (binding == null) binding = FareInputBinding.inflate(inflater, container, false);
        initViews();
        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (bleService != null) bleService.removeListener(bleListener);
        // Pairs with the bindService call in onViewCreated, so each view has one binding.
        requireContext().unbindService(serviceConnection);
        KeyboardUtils.hideKeyboard(activity, binding.etAmount.getWindowToken());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // taskManager was obtained in onAttach. Setting its alert listener to null drops any
        // listener before detaching.
        taskManager.setAlertListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // For a pending service with a call flag that does not need the meter, the dialog opens at
        // once with zero amounts, so no fare has to be typed.
        KeyboardUtils.showKeyboard(activity, binding.etAmount);
        if (GlobalState.additionService.hasCallFlag()) {
            if (!GlobalState.additionService.needsMeter()) {
                showServiceDialog(0, 0, false, "");
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // BIND_AUTO_CREATE starts the service if it is not running. serviceConnection then
        // supplies bleService.
        requireContext().bindService(new Intent(requireContext(), TaxiMeterBleService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

}
