package com.zalsalix.onedrv.onedrive.services;

import app.state.BookingMessages;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.os.Handler;

import androidx.fragment.app.Fragment;

import b9.c_2;

import com.google.android.gms.maps.model.LatLng;
import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.MainApplication;
import com.zalsalix.onedrv.onedrive.chatting.utils.ChatManager;
import com.zalsalix.onedrv.onedrive.ui.DphPopupActivity;

import app.res.DistanceSettingsFragment;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import org.json.JSONException;
import org.json.JSONObject;

import app.net2.FixFareTask;
import app.net2.TripPointTask;
import app.net2.PrefsHelper;
import app.net2.RideRules;
import app.net2.JsonMessages;
import app.net2.DateFormats;
import app.net2.StringUtils;
import order.BidTask;
import app.bid.DriverStatusReport;
import app.dph.MqttTopicFetcher;
import dph.GpsUpdateTask;
import app.dph.UncfmCountTask;
import app.dph.MlistTask;
import app.dph.PageRouter;
import app.dph.TabBadgeAction;
import app.dph.DphRestoreTask;
import app.state.GlobalState;
import app.state.SettingsStore;
import app.log.LogWriter;
import chat.store.ChatDatabase;
import driver.register.PakJoinInfo;
import event.AppEvent;
import event.EventMessage;
import logging.Logger2;
import route.RouteInfo;
import track.RoutePoint;
import track.RouteRecord;
import panel.ResultPanel;

public class DphTaskManager extends Service {
    /**
     * Volatile because it is read outside the service's own thread.
     */
    public static volatile boolean running;
    public static int notificationId = 110000;

    SharedPreferences prefs;


    private t8.K_2 disposable = null;


    private DphUiCallback uiCallback;

    private MapListener mapListener;

    private DphListener commandListener;

    private DoneListener bidCallback;

    private AlertListener alertListener;

    private PopupListener popupListener;

    Handler uiHandler;

    MediaPlayer beepPlayer, alertPlayer2, alertPlayer3;
    boolean audioActive, alertPlaying;

    private LogWriter dataStore;

    private c_2 eventBus;

    private Handler mainHandler;

    private final String[] actionNames;

    /**
     * Maps a wid to the CountDownTimer that fires when that offer expires.
     */
    private final HashMap timers;

    private final ArrayList pendingList;

    private JSONObject pendingData;

    FixFareTask.FixFareListener lastAckArgs;

    private void dispatchCommand(JSONObject json) throws JSONException {
        String cmd = json.getJSONObject("data").getString("cmd");

        // Commands not listed here are ignored without any reply.
        switch (cmd){
            case "TAB_BADGE_SET":
                new TabBadgeAction(this, json).updateTabBadge();
                break;

            case "MORE_TRIP_DATA_UPDATE":
                onRideStopped(json);
                break;
            case "JUMP_TAB":
                new PageRouter(this, json, disposable).dispatch();
                break;
            case "MQTT_CONNECTION":
                handleFlagUpdate(json);
                break;
            case "GPS_UPDATE":
                new GpsUpdateTask(this, json, disposable).onLocationUpdate();
                break;

            case "GPS_DISABLED":
                notifyUiPopupClosed(json);
                break;

            case "VIDEO_UPDATE":
                downloadAdVideos(json);
                break;
            case "GPS_ENABLED":
                handleGpsEnabled(json);
                break;
            case "GET_BOOK_UNCFM_COUNT":
                new UncfmCountTask(this, json, disposable).start();
                break;

            case "Upload_APAYWidIsAFix":
                sendPayWidFix();
                break;

            case "ADD_MSG":
                handleAddMessage(json);
                break;
            case "GetMqttTopic":
                new MqttTopicFetcher(this, json, disposable).startFetch();
                break;

            case "stop_record":
                cancelPendingTask();
                break;

            case "POP_TO_ROOT":
                handleDismiss(json);
                break;

            case "start_record":
                startLocationTracking();
                break;

            case "FAKE_GPS_DIALOG":
                handleAlertMessage(json);
                break;
            case "POST_A1CS":
                showBidDialog(json);
                break;

            case "RESET_HEAT_DATA":
                notifyStateChanged();
                break;
            case "GET_LIST_BID_EVENT":
                new MlistTask(this, json, disposable).dispatchByType();
                break;
            case "ASK_UPLOAD_RECORD_LIST":
                onDispatchNotice(json);
                break;
            case "Restore_Book_Reassign":
                if (uiCallback == null) {
                    // With no UI callback bound yet, the same command is reposted to the event bus
                    // every 2 s until one registers. Handler() binds to the calling thread's
                    // looper, so this must run on a looper thread.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            c_2.c()
                                    .i(
                                            new EventMessage(
                                                    JsonMessages.buildCommand("system", "Restore_Book_Reassign", "")));
                        }
                    }, 2000L);
                } else {
                    new DphRestoreTask(this, json, uiCallback).run();
                }
                break;
        }
    }


    /**
     * Decides per order whether to auto-bid, reject by distance or show it to the driver; every
     * path except showing it sends an answer through BookingMessages.
     */
    private void checkDistanceLimits(BidTask order, boolean checkAutoState) {

        float cityDistance = PrefsHelper.readFloat(this,
                PrefsHelper.dphVarsPrefs,
                "cityMaxDistance", DistanceSettingsFragment.cityDistanceDefault);

        float suburbDistance = PrefsHelper.readFloat(this,
                PrefsHelper.dphVarsPrefs,
                "suburbMaxDistance", DistanceSettingsFragment.suburbDistanceDefault);
        float warningDistance = PrefsHelper.readFloat(this,
                PrefsHelper.dphVarsPrefs,
                "autoMaxDistance", DistanceSettingsFragment.warningDistanceDefault);

        RouteInfo bidInfo = order.getBidInfo();

                // Auto-answer path: uses autoMaxDistance with jamUpTo1 and returns early, so the
                // distance rejections below never run for an auto-bid order.
                if (GlobalState.getLastStatus() == 1 && GlobalState.isDutyReady()
                        && GlobalState.isOrderStageBusy()
                        && !order.hasShortText()
                        && RideRules.isDiscountAllowed(this, order.getDflag2())
                        && RideRules.isWithinRange(bidInfo.getDistance()
                        , warningDistance, order.getJamUpTo1())) {

                    order.setAnswer("1");
                    order.setAutobid(true);
                    BookingMessages.sendLdphFromTask(this, order);
                    return;

                }



                // classNo 40 and above is checked against the suburb limit, below 40 against the
                // city limit, both with jamUpTo2. With checkAutoState false neither branch fires
                // and the order goes to display.
                if (order.getClassNo() >= 40
                        && !RideRules.isWithinRange(bidInfo.getDistance()
                        , suburbDistance, order.getJamUpTo2()) && checkAutoState) {


                    order.setAnswer("e");
                    BookingMessages.sendLdphFromTask(this, order);

                    // Limits are in km and getDistance() is in metres. The hint shows only when
                    // the order is at most 2 km past the limit and RideRules allows it: a 5 km
                    // limit gives hints up to 7000 m.
                    if ((2.0F + suburbDistance) * 1000.0F >= bidInfo.getDistance()
                            && RideRules.canShowHint()) {

                        notifyUser(String.format(Locale.TRADITIONAL_CHINESE,
                                "\u25BC%s " + "單" + "%.1f" + "公里" + "超過" + "郊外"
                                        + "%.1f" + "距離上限" + "調高距離可看",
                                DateFormats.formatTimeNow(), bidInfo.getDistance() / 1000.0F, suburbDistance *
                                        order.getJamUpTo2()));

                        RideRules.setLastUpdate(System.currentTimeMillis());
                    }

                } else if (order.getClassNo() < 40 &&
                        !RideRules.isWithinRange(bidInfo.getDistance(),
                                cityDistance, order.getJamUpTo2()) && checkAutoState) {

                    order.setAnswer("e");
                    BookingMessages.sendLdphFromTask(this, order);

                    // Same 2 km hint window as the suburb branch, using the city limit.
                    if ((2.0F + cityDistance) * 1000.0F >= bidInfo.getDistance()
                            && RideRules.canShowHint()) {

                        notifyUser(String.format(Locale.TRADITIONAL_CHINESE,
                                "\u25BC%s " + "單" + "%.1f" + "公里" + "超過" + "市區" + "%.1f"
                                        + "距離上限" + "調高距離可看", DateFormats.formatTimeNow(), bidInfo
                                        .getDistance() / 1000.0F, cityDistance * order.getJamUpTo2()));

                        RideRules.setLastUpdate(System.currentTimeMillis());
                    }

                } else {
                    // No visible screen to show the order on, so the service beeps itself and
                    // answers "q" with answerSent and reread set. Otherwise the UI receives the
                    // order.
                    if (!MainActivity.isActive && !DphPopupActivity.isShowing)
                    {

                        if (GlobalState.getLastStatus() == 1) {
                            showAndBeep(order.getSubtitle(), order.getMdtMessage(), order.getNote());
                            showStarMessage(order.getAddr());
                        } else {
                            showAndBeep(order.getSubtitle(), order.getMdtMessage(), order.getNote());
                        }
                        order.setAnswer("q");
                        order.setAnswerSent(true);
                        order.setReread(true);
                        BookingMessages.sendLdphFromTask(this, order);
                    } else {
                        dispatchOrderToUi(order);
                    }
                }

    }

    private void saveFixRoute(JSONObject json) throws JSONException {
        JSONObject data = json.getJSONObject("data");
        String fixRoute = data.getString("nego_value");
        String fixRouteMsg = data.getString("msg");
        String fixRouteWid = data.getString("wid");
        PrefsHelper.writeString(this, PrefsHelper.dphVarsPrefs, "fixRoute", fixRoute);
        PrefsHelper.writeString(this, PrefsHelper.dphVarsPrefs, "fixRouteMsg", fixRouteMsg);
        PrefsHelper.writeString(this, PrefsHelper.dphVarsPrefs, "fixRouteWid", fixRouteWid);
    }

    private void onBidTaken(JSONObject json) {
        // The notification is cancelled only while the app is in the background.
        if (!MainApplication.Companion.getInstance().isInForeground()) {
            removeOldestNotification();
            NotificationManager nm = (NotificationManager) getSystemService(
                    NOTIFICATION_SERVICE);
            nm.cancel(notificationId);
        }

        GlobalState.extraInfo = null;
        GlobalState.mapTile = "";
        stopAudioPlayer();
        if (commandListener != null) {
            commandListener.onDismiss();
        }
        showWarningMessage("=>" + "已派他車，不必前往");

        // A missing workid only skips cancelling the timer; the reset below still runs.
        try {
            cancelTimer(json.getJSONObject("data").getString("workid"));
        } catch (Exception e) {
            e.fillInStackTrace();
        }

        resetState();
        if (mapListener != null) {
            mapListener.onMapClick();

        }

    }

    private void onBidAccepted(JSONObject json) {
        // A JSONException from a required field (bid_eta_second, bid_msg_Bc, workid) skips the
        // rest of the handler; state already written before it stays as set.
        try {

            stopRouteRecordPlaceholder();
            stopAudioPlayer();
            JSONObject orderData = json.getJSONObject("data");
            PrefsHelper.writeLong(this,
                    PrefsHelper.dphVarsPrefs,
                    "bc_recv_timestamps", System.currentTimeMillis());

            GlobalState.unsentCount = orderData.getInt("bid_eta_second");

            // lastSyncTime is an epoch-second deadline: an ETA of 300 gives now + 300.
            long nowSeconds = System.currentTimeMillis() / 1000L;
            GlobalState.lastSyncTime = (long)GlobalState.unsentCount + nowSeconds;

            GlobalState.autoLogin = false;
            GlobalState.lastMessage = orderData.getString("bid_msg_Bc");
            GlobalState.mapTile = orderData.getString("workid");
            GlobalState.soundEnabled = orderData.optString("precise", "0").equals("1");
            GlobalState.targetLatitude = GlobalState.targetLongitude = 0.0D;

            // After this, the notify list holds only the accepted workid.
            GlobalState.notifyManager.clear();
            GlobalState.notifyManager.add(GlobalState.mapTile);
            // Track history is reset to just the current position for the new workid; this relies
            // on mapTile having been assigned above.
            RouteRecord.instance.clear();

            RouteRecord.instance.add(GlobalState.mapTile,
                    new RoutePoint(new LatLng(GlobalState.getCurrentLatitude(),
                            GlobalState.getCurrentLongitude()), 0, System.currentTimeMillis()));

            SettingsStore.putString2(prefs, "bid_workid", GlobalState.mapTile);



            GlobalState.boardingFlag = orderData.optInt("bid_show_pay", 0);
            GlobalState.listVersion = 1;
            // Sent before dispatchMode is set to 1 below, so the reported label reflects the mode
            // the driver was in when the bid was won.
            sendGgsCmd("ABc/" + GlobalState.mapTile + "/" + getStatusLabel(GlobalState.dispatchMode));
            exitBackground(false);

            GlobalState.dutyStatus = 1;
            GlobalState.dutyStatusLive.l(1);
            GlobalState.dispatchMode = 1;
            GlobalState.fareType = 0;
            scheduleWait(GlobalState.unsentCount, "waitA2");
            sendStatusCmd("STS", "");
            if (GlobalState.lastStatus == 1) {
                showInfoMessage("請前往載客，" + GlobalState.lastOrderState + "分鐘到");
            } else {
                showInfoMessage("搶答成功，請載客");
            }

            showInfoMessage(GlobalState.lastMessage);

            if (GlobalState.loadingState == 1) {

                JSONObject newjson = new JSONObject();
                try {

                    newjson.put("db", "log");
                    newjson.put("action", "updateMaskMode");
                    newjson.put("maskMode", 0);
                    newjson.put("wid", GlobalState.mapTile);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                this.dataStore.enqueue(newjson);
            }


            SettingsStore.saveSettings(prefs);
            startRequest(GlobalState.mapTile, lastAckArgs);
            GlobalState.isPaused = true;
            if (uiCallback != null) {
                uiCallback.clearUi();
            }
            if (mapListener != null) {
                mapListener.onMapClick();
                mapListener.onBidTimeout();
            }
            PrefsHelper.removePref(this,
                    PrefsHelper.dphVarsPrefs,
                    "rateWorkid");
            PrefsHelper.removePref(this, PrefsHelper.dphVarsPrefs, "rateInfo");

            SettingsStore.putBoolean2(prefs, "FAST_GPS_ON", GlobalState.isPaused);
            PrefsHelper.writeLong(this,
                    PrefsHelper.dphVarsPrefs,
                    "bc_timestamp", System.currentTimeMillis());
            eventBus.i(new AppEvent("RESTART_HEARTBEAT", 1));
            String lockMsg = orderData.optString("lock_msg", "");
            PrefsHelper.writeString(this, PrefsHelper.dphVarsPrefs, "lockMsg", lockMsg);
            // lastStatus 1 disables auto-answer with an empty message. Otherwise a lock_msg
            // disables it with that text, and only when there is none does the acceptance voice
            // play.
            if (GlobalState.lastStatus == 1) {
                disableAutoAnswer("");
            } else if (!lockMsg.isEmpty()) {
                disableAutoAnswer(lockMsg);
            } else {
                playVoiceBc();
            }
            sendBillFixLog(GlobalState.mapTile);
            GlobalState.dataCollector.flush();

            broadcastEvent(GlobalState.mapTile, StringUtils.extractBraceContent(GlobalState.lastPayload), "Dispatch");

            if (GlobalState.pointsText.equals("1")) {
                ChatManager.getInstance().clearExpireChatMsg();
                ChatManager.getInstance().checkChatIconState();
            }
        } catch (JSONException e) {
            Logger2.logError(e);
        }
    }





    private void sendRecordStatus() {

        // orderStage maps to sortOrder 0→2, 1→1, 9→9, anything else→8. Only that last case also
        // starts location recording.
        if (GlobalState.orderStage == 0) {
            GlobalState.sortOrder = 2;
        } else if (GlobalState.orderStage == 1) {
            GlobalState.sortOrder = 1;
        } else if (GlobalState.orderStage == 9) {
            GlobalState.sortOrder = 9;
        } else {
            GlobalState.sortOrder = 8;
            postToMain(
                    JsonMessages.buildCommand("system", "start_record", ""));
        }

        // idleSeconds of 1 selects the short form of the A1 command.
        if (GlobalState.idleSeconds == 1) {
            sendEncryptedCmd("A1//" + GlobalState.sortOrder);
        } else {
            sendEncryptedCmd(
                    "A1//" + GlobalState.sortOrder
                            + "/20170316////0978123456");
        }
    }

    private void notifyStatusChange(int newStatus) {
        sendEncryptedCmd("As/" + newStatus);

        // The status goes to the main channel and to every entry in alertList; an empty list means
        // only the first send happens.
        for (int i2 = 0; i2 < GlobalState.alertList.size(); i2++) {
            uploadGgsStr((String) GlobalState.alertList.get(i2),
                    "As/" + newStatus, true);
        }
    }



    private void sendRequest(String workId, String apiEndpoint, String paramKey,
            TripPointTask.PointListener callback) {


        // Skips the request when orderManager already holds this workId. A null orderManager
        // always triggers one.
        if (GlobalState.orderManager == null ||
                !workId.equals(GlobalState.orderManager.workId)) {
            try {
                new TripPointTask(workId, apiEndpoint, paramKey, callback).start();
            } catch (JSONException e) {
                // A build failure is logged and not rethrown, so the caller gets no signal.
                TripPointTask.logBuildError(e, workId, apiEndpoint, paramKey);
            }
        }
    }

    /**
     * action2 is spliced into every reply, giving "A"+action2 for acceptance and
     * "A"+action2+"Reject" for refusal.
     */
    private void handleAcceptedWork(JSONObject json, String action2) throws JSONException {

        JSONObject data = json.getJSONObject("data");
        String workId = data.getString("workid");
        int forceLock = data.optInt("force_lock", 0);
        String lockState = data.optString("lock_state");
        if (workId.equals(GlobalState.mapTile)) {
            // Duplicate delivery for the order already held: re-acknowledge with the same reply
            // and return without touching any state.
            sendGgsCmd("A" + action2 + "/" + GlobalState.mapTile + "/" + getStatusLabel(GlobalState.dispatchMode));
            return;

        }

        // Accepted only when duty status is -3 or 0 and either the order stage is not idle or
        // force_lock is nonzero; anything else falls to the Reject reply, which carries both the
        // offered and the current workid.
        if ((GlobalState.dutyStatus == -3 || GlobalState.dutyStatus == 0)
                && (!GlobalState.isOrderStageIdle() || forceLock != 0)) {
            stopRouteRecordPlaceholder();
            stopAudioPlayer();

            GlobalState.lastPayload = data.getString("bid_msg_B1");

            GlobalState.lastMessage = data.optString("bid_msg_Bc", "");
            GlobalState.soundEnabled = data.optString("precise", "0").equals("1");
            GlobalState.unsentCount = data.getInt("bid_eta_second");
            GlobalState.mapTile = workId;
            // bid_gpsx and bid_gpsy are millionths of a degree: 25033964 becomes 25.033964.
            double latitude = data.getLong("bid_gpsx") / 1000000.0D;
            double longitude = data.getLong("bid_gpsy") / 1000000.0D;
            GlobalState.latitudeText = String.valueOf(latitude);
            GlobalState.longitudeText = String.valueOf(longitude);
            GlobalState.boardingFlag = data.optInt("bid_show_pay", 0);
            GlobalState.listVersion = 1;
            GlobalState.targetLatitude = GlobalState.targetLongitude = 0.0D;

            GlobalState.notifyManager.clear();
            GlobalState.notifyManager.add(GlobalState.mapTile);
            GlobalState.autoLogin = false;


            String lockMsg = data.optString("lock_msg");
            PrefsHelper.writeString(this, PrefsHelper.dphVarsPrefs, "lockMsg", lockMsg);
            PrefsHelper.removePref(this, PrefsHelper.dphVarsPrefs, "rateWorkid");
            PrefsHelper.removePref(this, PrefsHelper.dphVarsPrefs, "rateInfo");
            SettingsStore.putBoolean2(prefs, "FAST_GPS_ON", GlobalState.isPaused);
            PrefsHelper.writeLong(this, PrefsHelper.dphVarsPrefs, "bc_timestamp", System.currentTimeMillis());
            PrefsHelper.writeLong(this, PrefsHelper.dphVarsPrefs, "bc_recv_timestamps", System.currentTimeMillis());

            eventBus.i(new AppEvent("RESTART_HEARTBEAT", 1));
            if (!lockMsg.isEmpty()) {
                disableAutoAnswer(lockMsg);
            }

            // lastSyncTime is an absolute epoch-second deadline: now plus the ETA, so an ETA of
            // 300 gives now + 300 s.
            long nowSeconds = System.currentTimeMillis() / 1000L;
            GlobalState.lastSyncTime = (long)GlobalState.unsentCount + nowSeconds;
            // getStatusLabel reads dispatchMode before it is set to 1 below, so this
            // acknowledgement carries the previous mode. Keep this call ahead of the status
            // assignments.
            sendGgsCmd("A" + action2 + "/" + GlobalState.mapTile + "/" + getStatusLabel(GlobalState.dispatchMode));

            exitBackground(false);

            RouteRecord.instance.clear();
            RouteRecord.instance.add(GlobalState.mapTile,
                    new RoutePoint(
                            new LatLng(GlobalState.getCurrentLatitude(), GlobalState.getCurrentLongitude()),
                            0,
                            System.currentTimeMillis())
            );

            GlobalState.dutyStatus = 1;
            GlobalState.dutyStatusLive.l(1);
            GlobalState.dispatchMode = 1;
            GlobalState.fareType = 0;

            scheduleWait(GlobalState.unsentCount, "waitA2");
            sendStatusCmd("STS", "");
            if (lockMsg.isEmpty()) {
                showStarMessage(GlobalState.lastPayload);
            } else {
                showStarMessage("[" + lockMsg + "] " + GlobalState.lastPayload);
            }

            showInfoMessage("搶答成功，請載客");

            showInfoMessage(GlobalState.lastMessage);
            SettingsStore.saveSettings(prefs);
            startRequest(GlobalState.mapTile, lastAckArgs);

            if (uiCallback != null) {
                uiCallback.clearUi();
            }
            // uiCallback is checked before every call because the UI may not be bound while the
            // service runs.
            if (uiCallback != null) {
                uiCallback.showNotice("zList");
            }
            if (mapListener != null) {
                mapListener.onMapClick();
                mapListener.onBidTimeout();
            }

            GlobalState.isPaused = true;
            PrefsHelper.writeBoolean(this,
                    PrefsHelper.dphVarsPrefs,
                    "FAST_GPS_ON", GlobalState.isPaused);
            eventBus.i(new AppEvent("RESTART_HEARTBEAT", 1));
            if (!lockMsg.isEmpty()) {
                disableAutoAnswer(lockMsg);
            } else {
                playVoiceBc();
            }
            sendBillFixLog(GlobalState.mapTile);
            GlobalState.dataCollector.flush();

            broadcastEvent(GlobalState.mapTile, StringUtils.extractBraceContent(GlobalState.lastPayload), "Dispatch");
            if (commandListener != null) {
                commandListener.onDismiss();
            }



            if (GlobalState.pointsText.equals("1")) {
                ChatManager.getInstance().clearExpireChatMsg();
                ChatManager.getInstance().checkChatIconState();
            }
            // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
            // REORDER_TO_FRONT brings an existing MainActivity forward instead of stacking a new
            // one.
            if (!MainActivity.isActive) {
                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                PendingIntent intent2 = PendingIntent.getActivity(this, 0, intent,
                        PendingIntent.FLAG_IMMUTABLE);
                showNotification("已成功接單", GlobalState.lastPayload, "getWork", notificationId, intent2);
            }
            // lockState defaults to "" via optString, so equals never sees null; only "onCar"
            // triggers the A2 and A3 reports.
            if (lockState.equals("onCar")) {
                DriverStatusReport.reportA2(this, GlobalState.mapTile, "Bcy", "");
                DriverStatusReport.reportA3(this, GlobalState.mapTile, "Bcy", "");
            }
            sendStatusCmd("STS", "");

        } else {

            sendGgsCmd("A" + action2 + "Reject/" + workId + "/" + GlobalState.mapTile);
            return;
        }

    }

    private void handleM1Message(JSONObject json) {
        try {
            // The AM1 acknowledgement goes out before any of the fields below are read, so it is
            // sent even if a later getString throws.
            JSONObject repPart = new JSONObject();
            repPart.put("cmd", "AM1");
            repPart.put("wid", json.getJSONObject("data").getString("wid"));
            sendBookCmd("ggs", false, repPart.toString());
            playSound("beep_712_1", 1);
            JSONObject data = json.getJSONObject("data");
            // optString yields "" for a missing key, so a missing or empty short_address falls
            // back to the required msg field.
            String mdtMessage = data.optString("short_address");
            if (mdtMessage.isEmpty()) {
                mdtMessage = data.getString("msg");
            }

            showStarMessageWithBeep(false, mdtMessage);
            JSONObject taskData = new JSONObject();
            int timeLeft = json.getJSONObject("data").getInt("timeout");
            // expiration_time is in epoch seconds, not milliseconds.
            taskData.put("expiration_time", System.currentTimeMillis() / 1000L + timeLeft);
            taskData.put("title", data.getString("svcName"));
            taskData.put("msg", data.getString("msg"));
            taskData.put("workid", data.getString("wid"));
            taskData = applyKeyActions(data, taskData);
            taskData.put("svcid", json.getJSONObject("info").getString("svcid"));
            taskData.put("type", "M1");
            taskData.put("json", json);
            // timeout is in seconds: 30 gives 30000 ms. Since the interval equals the total,
            // onTick does nothing and only onFinish matters.
            long totalTime = timeLeft * 1000;
            // Timers are keyed by wid; a second M1 with the same wid replaces the map entry.
            timers.put(
                    data.getString("wid"),
                    new CountDownTimer(totalTime, totalTime) {
                        public void onFinish() {
                            dispatchObject(
                                    DphTaskManager.this,
                                    JsonMessages.buildTypedCommand("PP", "7", "M1"));
                        }

                        public void onTick(long millisUntilFinished) {
                        }
                    });
            ((CountDownTimer) timers.get(data.getString("wid"))).start();
            processTask(taskData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



    /**
     * Handles a customer cancel; the acknowledgement and debug report go out before the workid
     * comparison.
     */
    private void handleCancelWork(JSONObject json) throws JSONException {
        int prevDispatchMode = GlobalState.dispatchMode;
        JSONObject data = json.getJSONObject("data");
        String targetWorkId = data.getString("workid");
        String dataStr = new StringBuilder().append("ABd").append("/").append(targetWorkId).append("/").toString();
        sendGgsCmd(dataStr);

        sendGgsCmd("DBG/curWid/" + GlobalState.mapTile);

        // Only the order currently held is torn down. The ABd acknowledgement above is sent for
        // any workid, including ones not held.
        if (targetWorkId.equals(GlobalState.mapTile)) {
            GlobalState.dispatchMode = 0;



            stopAudioPlayer();

            if (uiCallback != null) {
                uiCallback.setBusy(false, "");
            }

            if (!MainApplication.Companion.getInstance().isInForeground()) {
                removeOldestNotification();
                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager.cancel(notificationId);
            }



            GlobalState.extraInfo = null;


            if (commandListener != null) {
                commandListener.onDismiss();
            }

            // prevDispatchMode was captured before dispatchMode was reset to 0, so the cancel
            // voice plays only when the driver was on duty and had been in mode 1 to 3.
            if (GlobalState.dutyStatus == 1 &&
                    (prevDispatchMode >= 1 && prevDispatchMode <= 3)) {


                playVoiceBd();

            }


            notifyUser("▼=>客戶取消，不必前往");
            // finishRoom uses mapTile, which equals targetWorkId here, so this must stay before
            // resetState.
            if (GlobalState.pointsText.equals("1")) {
                ChatDatabase chatDatabase = new ChatDatabase(this);
                chatDatabase.open();
                chatDatabase.finishRoom(GlobalState.mapTile, false);
                chatDatabase.close();
                ChatManager.getInstance().clearExpireChatMsg();
                ChatManager.getInstance().checkChatIconState();
            }


            // The timer for this workid is cancelled before state is reset.
            cancelTimer(targetWorkId);
            resetState();



            if (mapListener != null) {
                mapListener.onMapClick();
            }

        }
    }

    private void notifyUiRefresh() {
        if (uiCallback != null) {
            uiCallback.resetUi();
        }
    }



    /**
     * Implemented by the UI layer; the service null-checks it before use since it may be unbound.
     */
    public interface DphUiCallback {
        void showNotice(String notice);

        void dismissAll2();

        void clearPopup();

        void onCommand(String cmd, JSONObject data);

        void showMessage(String msg);

        void showMessage2(String msg);

        void showFragment(Fragment fragment);

        int getMode();

        void showStatus(String s);

        void clearStatus();

        void clearUi();

        void onEvent(PakJoinInfo tracking);

        void onAlertAction(String message);

        void onShowRecord(String carNo, String recordText, String queryDate);

        void onNotify(String eventId, String source, String message, String extra, String timestamp);

        void setBusy(boolean busy, String status);

        void showPrompt(String title, String inputMessage);

        void dismissAll();

        void onShowPair(String tag, String value);

        void showOrder(BidTask order);

        void onNotify(String message, String timestamp, int lineCount);

        void onHeader(String mode);

        void showDialogFragment(androidx.fragment.app.n_2 dialogFragment, String TAG);

        void clearDialogs();

        void resetUi();

        void showResult(ResultPanel.State state);

        void refreshUi();

        void showJson(JSONObject json);

        void onShowNote(String tag, String noteJson);
    }

    public interface DphListener {
        void onNotify(String text, String timestamp, String color);

        boolean canHandle(String content);

        boolean isBusy();

        void onAlert(String state, String msg);

        void onDismiss();

        void hideOverlay();
    }

    public interface MapListener {
        void onBidTimeout();

        void onHideMap();

        void onCancel();

        void onDone();

        void onMapRefresh();

        void onLocationUpdate(LatLng position, double rotation, String address);

        void onMapClick();
    }
}
