package com.zalsalix.onedrv.onedrive.services;

import ui.PaymentRequestTask;

import zone.lookup.ZoneHelpTask;
import zone.lookup.ZoneItem;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.fragment.app.Fragment;

import app.state.GlobalState;
import app.state.SettingsStore;
import app.bid3.BidFlow;
import driver.register.PakJoinInfo;
import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;
import com.zalsalix.onedrv.onedrive.ui.DphPopupActivity;
import app.delivery.DeliveryResult;
import app.fare.EbillExecTask;
import app.net2.AudioRecorder;
import app.net2.DateFormats;
import app.net2.FixFareTask;
import app.net2.JsonMessages;
import app.net2.PrefsHelper;
import app.net2.TripPointTask;
import app.net2.TripState;
import logging.Logger2;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;
import org.json.JSONException;
import org.json.JSONObject;
import jobs.Job;
import jobs.PairingViewModel;

/**
 * Service that turns dispatch JSON into prompts, payment dialogs, notifications and sounds. It
 * keeps one timeout timer per work id.
 */
public class DphTaskManager extends Service {
    /**
     * Volatile so that a popup state written on one thread is seen by the others that check it.
     */
    public static volatile int popupState;

    private final String tag = DphTaskManager.class.getSimpleName();
    public static int CODE_ABORT = 110001;

    SharedPreferences prefs;
    Handler mainHandler;
    private DphListener commandListener;
    private CallbackListener callbackListener;
    private DataListener messageListener;
    private AlertListener alertListener;
    private DataCallback dataListener;
    private DataCallback backupDataListener;
    private FlagListener alarmListener;
    boolean alertPlaying;
    boolean audioActive;
    private DphUiCallback uiCallback;
    private DoneListener bidCallback;
    private Handler timeoutHandler;
    AudioRecorder audioHelper;
    private final IBinder binder;
    private final HashMap timers;
    private final ArrayList pendingList;
    Job coroutineScope = PairingViewModel.create(null);

    private Handler uiHandler;
    MediaPlayer alertPlayer2;
    MediaPlayer alertPlayer3;
    MediaPlayer beepPlayer;

    /**
     * Every call through this callback is guarded by a null check, because no UI may be attached.
     */
    public interface DphUiCallback {
        void onShowNote(String first, String second);
        void onNotifyDetails(String first, String second, String third, String fourth, String fifth);
        void onAlertAction(String action);
        void dismissAll();
        void dismissAll2();
        void clearPopup();
        void clearDialogs();
        void onCommand(String command, JSONObject data);
        void showPrompt(String title, String text);
        void onEvent(PakJoinInfo info);
        void showMessage(String message);
        void showMessage2(String message);
        void showDialogFragment(androidx.fragment.app.n_2 fragment, String tag);
        void clearScreen();
        void showFragment(Fragment fragment);
        void resetUi();
        void showStatus(String text);
        void clearStatus();
        void setBusy(boolean busy, String reason);
        void showJson(JSONObject json);
        void showResult(DeliveryResult result);
        void onNotify(String title, String text, int level);
        void showNotice(String text);
        void onShowRecord(String a, String b, String c);
        void onShowPair(String name, String password);
        void clearUi();
        void onHeader(String header);
        int getPendingCount();
        void showOrder(BidFlow.BidTask task);
    }

    private void startCollect(boolean alertFlag) {
        String routeArg = "";
        String nometerArg = "";

        // "autofix" is passed only when a route manager exists and holds points. "nometer" is
        // passed only when newOrderFlag is "Y".
        if (!(GlobalState.routeManager == null || GlobalState.routeManager.points.isEmpty())) {
            routeArg = "autofix";
        }
        if (GlobalState.newOrderFlag.equals("Y"))
            nometerArg = "nometer";

        showInfoMessage("按『收款鍵』，如超過5秒中心沒回應請重按");
        showStartupStatus("啟動收款功能中");
        new PaymentRequestTask().
                withParams(GlobalState.mapTile, routeArg, nometerArg).
                onResult(r -> onAbConfirm(r), s -> waitAndAct(alertFlag, s));
    }

    private void handlePaymentRequest(JSONObject data) {
        try {
            JSONObject result = new JSONObject();
            String workId;

            // The timer and pending data of the previous work id must be cleared before lastTopic
            // is overwritten. Otherwise that work id can no longer be found to cancel.
            cancelTimer(GlobalState.lastTopic);
            clearPendingData();

            GlobalState.retryAttempt = 1;

            if (uiCallback != null)
                uiCallback.resetUi();

            // A missing "data", "workid", "msg1", "msg2", "ctype" or "timeout" throws. The
            // exception is caught below, so no dialog opens for that request.
            workId = data.getJSONObject("data").getString("workid");
            GlobalState.lastTopic = workId;

            sendGgsCmd("ABbtnpop/" + workId + "/0");

            JSONObject dataObj = data.getJSONObject("data");
            String line1 = dataObj.getString("msg1");
            String line2 = dataObj.getString("msg2");
            String payType = dataObj.getString("ctype");
            String payMode = dataObj.optString("paymode", "");
            // When "digits" is absent it falls back to 9999.
            int digits = dataObj.optInt("digits", 9999);
            int timeout = dataObj.getInt("timeout");
            String showMode = dataObj.optString("showmode", "");
            String qrCodeId = dataObj.optString("qrcodeid", "");
            String payCat = dataObj.optString("paycat", "");
            String authMode = dataObj.optString("authmode");
            String dFlag = dataObj.optString("dflag");
            String cal = dataObj.optString("cal");
            String amt = dataObj.optString("amt");
            String add = dataObj.optString("add");

            result.put("msg1", line1);
            result.put("msg2", line2);
            result.put("workId", GlobalState.lastTopic);
            result.put("ctype", payType);
            result.put("digits", digits);
            result.put("timeout", timeout);
            result.put("payMode", payMode);
            result.put("dFlag", dFlag);
            result.put("cal", cal);
            result.put("amt", amt);
            result.put("add", add);
            result.put("paycat", payCat);
            // The self work id is the driver name, an underscore, then the compact current time.
            result.put("selfWid", GlobalState.driverName + "_" + DateFormats.formatCompactNow());
            result.put("authMode", authMode);

            // The cash dialog is used only when ctype is "dphpay" and paycat is "cash". Otherwise
            // the QR dialog is used only in offline mode with showmode "qrcode", and everything
            // else gets the payment dialog.
            if (!payType.equals("dphpay") || !payCat.equals("cash")) {
                if (GlobalState.isOfflineMode && showMode.equals("qrcode"))
                    result.put("dialog", "qrCode");
                else
                    result.put("dialog", "payment");
            } else {
                result.put("dialog", "cash");
            }

            result.put("showMode", showMode);
            result.put("qrCodeId", qrCodeId);

            cancelTimer("ABbtn");

            if (uiCallback != null)
                uiCallback.resetUi();
            processTask(result);
        } catch (JSONException e) {
            Logger2.report(e);
        }
    }

    private void logEvent(String event) {
    }

    private void handleSystemMessage(JSONObject data) {
        postToMain(data);
    }

    private void handleSubCommand(JSONObject data) {
        try {
            JSONObject result2;
            Object subCmd;
            Object response;
            Object timeout;
            Object message;
            Object workId;
            Object baby;
            Object route;
            boolean isFlag;

            subCmd = data.getJSONObject("data").getString("sub_cmd");
            message = data.getJSONObject("data").getString("msg");
            workId = data.getJSONObject("data").getString("workid");

            playWarningBeep(message.toString());

            // A sub_cmd of "0" or "E" is answered at once with result "1". "1" or "F" opens a
            // timed prompt. Any other value is dropped without a reply.
            if (!subCmd.equals("0") && !subCmd.equals("E")) {
                if (subCmd.equals("1") || subCmd.equals("F")) {
                    timeout = data.getJSONObject("data").getString("timeout");
                    baby = data.getJSONObject("data").getString("baby");
                    route = data.getJSONObject("data").has("route") ? data.getJSONObject("data").getString("route") : "";
                    // Only the exact string "0" counts as no time to answer. The server then gets
                    // result "-6" and no prompt or timer is created.
                    if (timeout.equals("0")) {
                        response = "Y/" + subCmd + "/" + workId + "/-6";
                        sendPathCmd(response.toString(), route.toString());
                        return;
                    } else {
                        result2 = new JSONObject();
                        int timeoutSecs = data.getJSONObject("data").getInt("timeout");
                        // Expiration is stored in epoch seconds, not milliseconds: a clock of
                        // 1000000 s plus a 30 s timeout stores 1000030.
                        result2.put("expiration_time", (System.currentTimeMillis() / 1000) + (long) timeoutSecs);
                        result2.put("msg", data.getJSONObject("data").getString("msg"));
                        applyKeyActions(data.getJSONObject("data"), result2);
                        result2.put("type", "Q");
                        result2.put("workid", data.getJSONObject("data").getString("workid"));
                        result2.put("subCmd", subCmd);
                        result2.put("json", data);
                        final String finalWorkId = data.getJSONObject("data").getString("workid");
                        // Interval equals the full duration, so onTick does no useful work and
                        // only onFinish matters. With a timeout of 30 the timer fires once after
                        // 30000 ms. The timer is stored under the work id, and a repeated work id
                        // replaces the map entry.
                        timers.put(finalWorkId, new CountDownTimer((long) (timeoutSecs * 1000), (long) (timeoutSecs * 1000)) {
                            final String boundWorkId = finalWorkId;

                            @Override
                            public void onTick(long millisUntilFinished) {
                            }

                            @Override
                            public void onFinish() {
                                // When the prompt expires unanswered, a PP/7 command tagged "Q" is
                                // dispatched to this service to report the timeout.
                                JSONObject json = JsonMessages.buildTypedCommand("PP", "7", "Q");
                                dispatchObject(DphTaskManager.this, json);
                            }
                        });
                        ((CountDownTimer) timers.get(finalWorkId)).start();
                        processTask(result2);
                        isFlag = baby.equals("1");
                        playBeepFlag(isFlag);
                        return;
                    }
                } else {
                    return;
                }
            } else {
                Object route2 = data.getJSONObject("data").has("route") ? data.getJSONObject("data").getString("route") : "";
                subCmd = "Y/" + subCmd + "/" + workId + "/1";
                sendPathCmd(subCmd.toString(), route2.toString());
                return;
            }
        } catch (JSONException ex) {
            Logger2.report(ex);
        }

    }

    private void disableAutoAnswer(String reason) {
        // The current map tile is written under all four auto-answer keys.
        PrefsHelper.writeString(this, PrefsHelper.dphVarsPrefs,
                "auto_answer_wid", GlobalState.mapTile);
        PrefsHelper.writeString(this, PrefsHelper.dphVarsPrefs,
                "auto_go_answer_wid", GlobalState.mapTile);
        PrefsHelper.writeString(this, PrefsHelper.dphVarsPrefs,
                "auto_wait_answer_wid", GlobalState.mapTile);
        PrefsHelper.writeString(this, PrefsHelper.dphVarsPrefs,
                "auto_late_answer_wid", GlobalState.mapTile);
        // Auto answering stays off for 60 s: the stored time is now plus 60000 ms.
        PrefsHelper.writeLong(this, PrefsHelper.dphVarsPrefs,
                "auto_disable_timestamps", System.currentTimeMillis() + 60000L);
        if (uiCallback != null)
            uiCallback.setBusy(true, reason);
    }

    private void clearWorkAndHide() {
        cancelNotification(CODE_ABORT);
        GlobalState.dataCollector.clear();
    }

    private void handleDphCommand(JSONObject data) {
        try {
            JSONObject result2;
            Object subCmd;
            Object response;
            Object timeout;
            Object message;
            Object workId;
            Object baby;
            Object route;
            subCmd = data.getJSONObject("data").getString("sub_cmd");
            message = data.getJSONObject("data").getString("msg");
            workId = data.getJSONObject("data").getString("workid");
            // Anything whose type is not "dph" goes through handleSubCommand, which plays a
            // warning beep instead of showing a system message and tags its prompt "Q".
            if (!data.getJSONObject("data").getString("type").equals("dph")) {
                handleSubCommand(data);
                return;
            }
            showSystemMessage(message.toString(), data.getJSONObject("data").optInt("color"));

            if (!subCmd.equals("0") && !subCmd.equals("E")) {
                if (subCmd.equals("1") || subCmd.equals("F")) {
                    timeout = data.getJSONObject("data").getString("timeout");
                    baby = data.getJSONObject("data").getString("baby");
                    route = data.getJSONObject("data").has("route") ? data.getJSONObject("data").getString("route") : "";
                    if (timeout.equals("0")) {
                        response = "Y/" + subCmd + "/" + workId + "/-6";
                        sendPathCmd(response.toString(), route.toString());
                        return;
                    } else {
                        result2 = new JSONObject();
                        int timeoutSecs = data.getJSONObject("data").getInt("timeout");
                        result2.put("expiration_time", (System.currentTimeMillis() / 1000) + (long) timeoutSecs);
                        result2.put("msg", data.getJSONObject("data").getString("msg"));
                        applyKeyActions(data.getJSONObject("data"), result2);
                        result2.put("type", "Z");
                        result2.put("subCmd", subCmd);
                        result2.put("workid", data.getJSONObject("data").getString("workid"));
                        result2.put("json", data);
                        // Same single-shot timer as the sub-command path, keyed by work id. With a
                        // timeout of 45 it fires once after 45000 ms.
                        timers.put(data.getJSONObject("data").getString("workid"), new CountDownTimer((long) (timeoutSecs * 1000), (long) (timeoutSecs * 1000)) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                            }

                            @Override
                            public void onFinish() {
                                // On expiry this dispatches PP/7 tagged "Z", which tells a "dph"
                                // prompt apart from the "Q" prompts of handleSubCommand.
                                JSONObject json = JsonMessages.buildTypedCommand("PP", "7", "Z");
                                dispatchObject(DphTaskManager.this, json);
                            }
                        });
                        ((CountDownTimer) timers.get(data.getJSONObject("data").getString("workid"))).start();
                        processTask(result2);
                        playBeepFlag(baby.equals("1"));
                        return;
                    }
                } else {
                    return;
                }
            } else {
                Object route2 = data.getJSONObject("data").has("route") ? data.getJSONObject("data").getString("route") : "";
                subCmd = "Y/" + subCmd + "/" + workId + "/1";
                sendPathCmd(subCmd.toString(), route2.toString());
                return;
            }
        } catch (JSONException e) {
            Logger2.report(e);
        }
    }

    private void clearWorkAndShowNext() {
        cancelNotification(CODE_ABORT);
        GlobalState.dataCollector.clear();
    }

    private void startRequest(String xml, FixFareTask.FixFareListener listener) {
        new FixFareTask(xml, listener).start();
    }

    private void onPushUnavailable(JSONObject data) {
        // Popup state drops to 0 only when it is 1 and no extra info is held. The queue is
        // processed in every case.
        if (popupState == 1 && GlobalState.extraInfo == null) {
            popupState = 0;
            Log.d("POPUP_INFO", "popupState = no push & BgPF");
        }
        processPopupQueue();
    }

    private void notifyNewWork(JSONObject data) {
        String title = "";

        if (mainHandler == null) {
            // The handler is bound to the looper of the first calling thread and reused
            // afterwards.
            mainHandler = new Handler(Looper.myLooper());
        }

        if (data == null) {
            return;
        }

        JSONObject dataObj = data.optJSONObject("data");

        if (dataObj == null) {
            return;
        }

        String addr = dataObj.optString("addr","");
        String baby = dataObj.optString("baby","");
        String stage = dataObj.optString("stage");
        // The award stage always gets the first title. The baby stage gets the second only while
        // the order stage is idle. Every other case gets the third.
        title = stage.equals("award") ? "獎勵單" : stage.equals("baby") && GlobalState.isOrderStageIdle() ? "背娃單" : "搶單";

        // A notice is shown only when "addr" is present and not empty, so an order without an
        // address produces no notification or sound.
        if (dataObj.has("addr") && !addr.isEmpty()) {
            Intent intent = new Intent(this, MainActivity.class);
            Bundle b = new Bundle();
            b.putString("page", "LWID_NOTIFY");
            b.putString("param", "{}");
            intent.putExtras(b);

            int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;

            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, flags);
            intent.setFlags(0x00020000);
            showNotification(title, addr,"getWork",CODE_ABORT, pendingIntent);
            // The sound is chosen by the "baby" field being "award", not by the stage used for the
            // title.
            if (baby.equals("award"))
                playSound("beep_3456_160", 1);
            else
                playSound("beep_1234567_1", 1);
            // Any earlier pending clear is cancelled, so the notification clears 15 s after the
            // newest work notice, not an older one.
            mainHandler.removeCallbacksAndMessages(null);
            mainHandler.postDelayed(() -> {
                clearWorkAndShowNext();
            }, 15000L);
        }
    }

    private void checkAutoRelease(JSONObject data) {
        // Nothing is released while the order stage is busy. The filtered or raw position is
        // chosen once and shared by both distance checks.
        if (!GlobalState.isOrderStageBusy()) {
            double targetLng = GlobalState.useFilteredLocation ? GlobalState.filteredLongitude : GlobalState.rawLongitude;
            double targetLat = GlobalState.useFilteredLocation ? GlobalState.filteredLatitude : GlobalState.rawLatitude;
            if (GlobalState.inviteCount == 1 && GlobalState.onDuty == 0 && GlobalState.dutyStatus == 0) {
                enterBackground(false);
            } else if (GlobalState.inviteCount == 1 && GlobalState.onDuty == 0 && GlobalState.notifyManager.getCurrent() != null && GlobalState.notifyManager.getItems().size() >= 2) {
                checkArrivalDistance(targetLng, targetLat);
            } else if (GlobalState.inviteCount == 1 && GlobalState.onDuty == 0 && GlobalState.notifyManager.getCurrent() != null && GlobalState.notifyManager.getItems().size() < 2) {
                enterBackground(false);
            } else if (GlobalState.inviteCount == 0 && GlobalState.onDuty == 1) {
                exitBackground(false);
            } else if (GlobalState.inviteCount == 2) {
                // With two invites, the distance check needs dispatch mode 5 and more than one
                // notify item. Otherwise the baby-time check runs only when a refresh is pending.
                if (GlobalState.onDuty == 0 && GlobalState.dutyStatus == 1 && GlobalState.dispatchMode == 5) {
                    if (GlobalState.notifyManager.getCurrent() != null && GlobalState.notifyManager.getItems().size() > 1) {
                        checkArrivalDistance(targetLng, targetLat);
                    } else if (GlobalState.isPendingRefresh) {
                        checkAutoBabyTime();
                    }
                } else if (GlobalState.onDuty == 0 && GlobalState.isOrderStageIdle()) {
                    checkAutoBabyTime();
                }
            }
        }
    }

    private void showStartupStatus(String text) {
        if (uiCallback != null)
            uiCallback.onHeader(text);
    }

    private void dispatchMessage(JSONObject data) {
        try {
            String body = data.getJSONObject("data").getString("msg");
            String mode = data.getJSONObject("data").getString("type");

            // Only the types "dph" and "msg" are handled. Other types and JSON errors are dropped
            // without a report.
            if (mode.equals("dph"))
                notifyUser(body);
            else if (mode.equals("msg"))
                sendMessageToServer(body);
        } catch (JSONException ignored) {
        }
    }

    private void handleStatusSync(JSONObject data) {
        // Status sync runs only at route step 1. Duty status -2 or -5 sends LINK alone. Otherwise
        // version, device id and A1CS are sent, a 20-unit wait for the BA1CS reply is armed, and
        // STS follows.
        if (GlobalState.routeStep == 1) {
            if (GlobalState.dutyStatus == -2 || GlobalState.dutyStatus == -5) {
                sendStatusCmd("LINK", "");
            } else {
                sendGgsCmd("AV/android/178driver/1.11.52/1115213");
                sendGgsCmd("ADPID/" + GlobalState.carModel + "//" + getString(R.string.app_name));
                sendGgsCmd("A1CS");
                scheduleWait(20L, "waitBA1CS");
                sendStatusCmd("STS", "");
            }
        }
    }

    private void loadSuggestedZones() {
        String expireDt;
        String vipFlag;

        // Pending message 1000 is removed and big data is disabled even when the expiry and VIP
        // checks below fail.
        timeoutHandler.removeMessages(1000);
        GlobalState.setBigDataEnabled(false);

        expireDt = PrefsHelper.readString(this, PrefsHelper.dphVarsPrefs, "bigDataExpireDt", "");
        vipFlag = PrefsHelper.readString(this, PrefsHelper.dphVarsPrefs, "bigDataVipFlag", "");
        long nowMillis = System.currentTimeMillis();
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        long expiryMillis = 0;
        try {
            // An empty or malformed stored date makes parse throw and leaves expiry at 0. Then
            // only a VIP flag of "1" lets the lookup run.
            expiryMillis = format.parse(expireDt).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (vipFlag.equals("1") || expiryMillis > nowMillis) {
            new ZoneHelpTask(new ResultTask.ResultListener() {
                @Override
                public void onSuccess(Object data) {
                    ArrayList<ZoneItem> items;
                    StringBuilder builder;

                    items = (ArrayList<ZoneItem>) data;

                    // An empty suggestion list leaves the existing dialogs open and shows nothing.
                    if (items.size() == 0)
                        return;

                    if (uiCallback != null)
                        uiCallback.clearDialogs();

                    builder = new StringBuilder();
                    builder.append("建議班點：");

                    // Zone names are joined with the ideographic comma after the prefix, e.g.
                    // "A、B、C".
                    for (int i = 0; i < items.size(); i++) {
                        if (i != 0)
                            builder.append("、");
                        builder.append(items.get(i).getZoneName());
                    }

                    notifyUser(builder.toString());
                }

                @Override
                public void onFail(String message) {
                }
            }).executeOnExecutor(Executors.newSingleThreadExecutor(), new String[0]);
        }
    }

    private void handleRecordState(JSONObject data) {
        int statusCode;

        try {
            statusCode = data.getJSONObject("data").getInt("argStr");
            // A repeated stage returns early, so recording, trip and status commands never run
            // twice for one change.
            if (statusCode == GlobalState.orderStage) {
                return;
            }

            // The old stage is saved before it is overwritten, so both flags below compare the
            // previous and new stage.
            GlobalState.pickupStatus = GlobalState.orderStage;
            GlobalState.orderStage = statusCode;
            GlobalState.orderStageLive.l(statusCode);

            // Stages 0 and 8 count as one group. Moving from 3 to 0 takes the first branch below,
            // and moving from 8 to 3 takes the second. Moving from 0 to 8 takes neither, but the
            // status is still stored and STS sent.
            GlobalState.tripState = (statusCode == 0 || statusCode == 8) ? 1 : 0;
            GlobalState.paymentType = (GlobalState.pickupStatus == 0 || GlobalState.pickupStatus == 8) ? 1 : 0;

            if (GlobalState.paymentType == 0 && GlobalState.tripState == 1) {
                postToMain(JsonMessages.buildCommand("system", "start_record", ""));
                GlobalState.navigationHelper = null;
                GlobalState.getSettingsStore().setHail(this, GlobalState.getCurrentLatitude(),
                        GlobalState.getCurrentLongitude(), System.currentTimeMillis());

                if (GlobalState.dutyStatus == 1)
                    sendStatusCmd("ONCAR", "");

                GlobalState.lastRefreshTime = System.currentTimeMillis();
                PrefsHelper.writeLong(
                        this,
                        PrefsHelper.dphVarsPrefs,
                        "ignoreOffCarAddressTimestamp",
                        GlobalState.lastRefreshTime
                );
            } else if (GlobalState.paymentType == 1 && GlobalState.tripState == 0) {
                TripState trip;

                postToMain(JsonMessages.buildCommand("system", "stop_record", ""));
                GlobalState.pendingCancelLive.l(null);

                GlobalState.navigationHelper = null;

                trip = GlobalState.getSettingsStore();
                trip.setOffCar(this, GlobalState.getCurrentLatitude(),
                        GlobalState.getCurrentLongitude(), System.currentTimeMillis());

                // The e-bill runs only when a payment id exists without a waybill id. It must be
                // started before trip.clear wipes both.
                if (trip.hasPaymentId() && !trip.hasWaybillId()) {
                    new EbillExecTask(this, trip, null).execute();
                }

                trip.clear(this);

                if (GlobalState.dutyStatus == 1)
                    sendStatusCmd("OFFCAR", "");

                // The urgent contact message shows once per off-car, then the flag is reset so it
                // does not repeat.
                if (GlobalState.lastErrorCode == 1) {
                    showEventMessage(GlobalState.contactPhone);
                    GlobalState.lastErrorCode = 0;
                }

                // A zero timestamp is written on off-car, while on-car writes the current time
                // under the same key.
                GlobalState.lastRefreshTime = 0L;
                GlobalState.locationStore.reset(this);
                PrefsHelper.writeLong(
                        this,
                        PrefsHelper.dphVarsPrefs,
                        "ignoreOffCarAddressTimestamp",
                        GlobalState.lastRefreshTime
                );

                if (!GlobalState.isDutyOn())
                    loadSuggestedZones();
            }

            // These steps run after every real stage change, whichever branch was taken.
            notifyStatusChange(GlobalState.orderStage);
            SettingsStore.putInt2(prefs, "sts_meter_state", GlobalState.orderStage);
            SettingsStore.putInt2(prefs, "sts_urgent_msg_offcar", GlobalState.lastErrorCode);
            sendStatusCmd("STS", "");
        } catch (JSONException e) {
            Logger2.report(e);
        }
    }

    /**
     * Any parse failure, including a null value, returns the fallback instead of throwing.
     */
    private double parseDoubleOr(String value, double fallback) {
        try {
            return Double.parseDouble(value);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private void onEmptyEvent(JSONObject data) {
    }

    private JSONObject applyKeyActions(JSONObject data, JSONObject result) throws JSONException {
        Object response1;

        result.put("key1", data.optString("key1"));
        result.put("key2", data.optString("key2"));
        result.put("key3", data.optString("key3"));
        result.put("key4", data.optString("key4"));
        // Missing key labels become empty strings. The give-up label has its own default.
        result.put("giveupKey", data.optString("giveupKey", "放棄"));

        // Each key action present gets action "TAB". optJSONObject returns the object held inside
        // data, so the change also shows in the "json" copy stored with the prompt.
        response1 = data.optJSONObject("key1Action");
        if (response1 != null) {
            ((JSONObject) response1).put("action", "TAB");
            result.put("key1Action", response1);
        }
        response1 = data.optJSONObject("key2Action");
        if (response1 != null) {
            ((JSONObject) response1).put("action", "TAB");
            result.put("key2Action", response1);
        }
        response1 = data.optJSONObject("key3Action");
        if (response1 != null) {
            ((JSONObject) response1).put("action", "TAB");
            result.put("key3Action", response1);
        }
        response1 = data.optJSONObject("key4Action");
        if (response1 != null) {
            ((JSONObject) response1).put("action", "TAB");
            result.put("key4Action", response1);
        }

        return result;
    }

    private void sendWithCallback(String item, String param, String param1, TripPointTask.PointListener result) {
        sendRequest(item, param, param1, result);
    }

    private void playRawSound(String name, int times) {
        try {
            Uri uri = Uri.parse("android.resource://" + getPackageName() + "/raw/" + name);
            audioActive = true;
            // Listeners are detached before reset, so the old player's callbacks cannot restart it
            // after it is replaced.
            if (alertPlayer2 != null) {
                alertPlayer2.setOnCompletionListener(null);
                alertPlayer2.setOnPreparedListener(null);
                alertPlayer2.reset();
            }

            // A one-element array lets the anonymous listeners update the play count, because
            // captured locals must be effectively final.
            int[] count = {0};
            alertPlayer2 = MediaPlayer.create(this, uri);
            alertPlayer2.setAudioStreamType(AudioManager.STREAM_MUSIC);

            alertPlayer2.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    count[0]++;
                    player.start();
                }
            });

            // Replays the sound until it has been played the requested number of times
            alertPlayer2.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    if (count[0] < times) {
                        count[0]++;
                        player.start();
                    }
                }
            });

            alertPlayer2.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer player, int what, int extra) {
                    // Returning true marks the error as handled, so MediaPlayer does not call the
                    // completion listener after the error.
                    Log.e(getTag(DphTaskManager.this), "Error: what = " + what + ",\textra = " + extra);
                    return true;
                }
            });

            return;
        } catch (Throwable th) {
            th.printStackTrace();
            return;
        }
    }

    private void playRawSoundOnce(String name) {
        Uri uri = Uri.parse("android.resource://" + getPackageName() + "/raw/" + name);
        alertPlaying = true;
        // Resetting the old player stops its sound before a new one is created.
        if (alertPlayer3 != null)
            alertPlayer3.reset();
        alertPlayer3 = MediaPlayer.create(this, uri);
        alertPlayer3.setAudioStreamType(AudioManager.STREAM_MUSIC);
        alertPlayer3.setOnPreparedListener(player -> player.start());
        alertPlayer3.setOnCompletionListener(player -> playIfEnabled(player));
    }

    private void requestWithCallback(String item, String param, String param1, TripPointTask.PointListener result) {
        sendRequest2(item, param, param1, result);
    }

    private void startLocationTracking() {
        // The recorder is created once and reused on later starts.
        if (audioHelper == null)
            audioHelper = new AudioRecorder(this);
        audioHelper.startRecording();
    }

    private void handlePopupFallback(JSONObject dataFleetPF) {
        // A fallback always clears the popup state before the queue is processed, unlike
        // onPushUnavailable.
        popupState = 0;
        Log.d("POPUP_INFO", "popupState = no push & PF");
        Log.d("Boolean1_PF", "(" + MainActivity.isActive + "," + !DphPopupActivity.isActive + "," + popupState + "," + pendingList.size() + ")");

        logEvent("RECV PF.");
        // The last ping time is set 5000 ms in the past rather than to now.
        GlobalState.setLastPingTime(System.currentTimeMillis() - 5000L);

        processPopupQueue();
    }
}
