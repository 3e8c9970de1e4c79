package com.zalsalix.onedrv.onedrive.services;

import android.app.Service;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.util.Log;

import app.bid.AutoBidTask;
import app.bid.BidRequestTask;
import app.bid.BidTask;
import app.bid.PlanCheckTask;
import app.bid.UpgradeCheckTask;

import booking.DphSender;

import bus.AppEventBus;

import com.google.android.gms.maps.model.LatLng;
import com.zalsalix.onedrv.onedrive.chatting.utils.ChatManager;

import commands.Ba1CsCommandHandler;
import commands.BStatusCommandHandler;
import commands.HsrMarqueeHandler;
import commands.HsrRefreshHandler;
import commands.NavCommandHandler;
import commands.SpotMarqueeHandler;
import commands.SpotRefreshHandler;
import commands.ZCommandOneHandler;
import commands.ZCommandZeroHandler;

import app.net2.FixFareTask;
import app.net2.PrefsHelper;
import app.net2.TripState;

import events.AppEvent;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import logging.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

import app.state.BookingMessages;
import app.state.GlobalState;
import app.state.SettingsStore;

/**
 * Android service that routes incoming JSON messages by info.svcid and data.cmd and keeps dispatch
 * state in GlobalState. The listener fields may be null and are checked before use.
 */
public class DphTaskManager extends Service {
    /**
     * volatile, so a change made on one thread is seen by the others.
     */
    public static volatile boolean running;
    public static int CODE_RETRY = 110004;
    private DataListener messageListener;
    private DataCallback dataListener;
    private DataCallback backupDataListener;
    private MapListener mapListener;
    private DispatchListener dispatchListener;
    private CallbackListener callbackListener;
    SharedPreferences prefs;
    MediaPlayer beepPlayer;
    private final ArrayList pendingList;
    FixFareTask.FixFareListener cachedCallback;
    FixFareTask.FixFareListener lastAckArgs;
    private final String[] actionNames;
    private AppEventBus eventBus;

    public interface DispatchListener {
        void onDispatchData(JSONObject data);

        void onDispatchReset();

        void onDispatchMessage(String title, String message);

        void onArrived();

        void onDispatchCancelled();

        void onDispatchStarted();

        void onWaitStarted();

        void onStatusChanged();

        void onCarOn();
    }

    public interface MapListener {
        void onBidTimeout();

        void onMapReset();

        void onMapRefresh();

        void onMapCleared();

        void onMapUpdated();

        void onLocationUpdate(LatLng position, double distance, String label);

        void onMapClick();
    }

    /**
     * Modes 8 and 0 map to "1", and modes 9 and 1 map to "0". Any other mode is sent as its own
     * number, so 3 gives "3".
     */
    public static String getDeviceModeFlag() {
        if (GlobalState.deviceMode == 8) {
            return "1";
        }
        if (GlobalState.deviceMode == 9) {
            return "0";
        }
        if (GlobalState.deviceMode == 1) {
            return "0";
        }
        if (GlobalState.deviceMode == 0) {
            return "1";
        }
        return String.valueOf(GlobalState.deviceMode);
    }

    // Drops pending popups of a lower level than the incoming one
    private void removeLowerPopups(String type) {
        // Bx2 is the lowest level and clears nothing. BP clears both Bx and Bx2, and Bx clears
        // only Bx2. Other types scan without removing anything but still write the log line.
        if (!type.equals("Bx2")) {
            // Walking from the end means removing the current entry never shifts an entry that has
            // not been visited yet.
            for (int index = pendingList.size() - 1; index >= 0; index--) {
                // Stops if the list has shrunk below the current index during the loop.
                if (index >= pendingList.size()) {
                    return;
                }
                JSONObject popup = (JSONObject) pendingList.get(index);
                String popupType = popup.optString("type");
                if (type.equals("BP") && (popupType.equals("Bx") || popupType.equals("Bx2"))) {
                    BookingMessages.dismiss(this, popup);
                    closeWorkPopup(popup.optString("workid"));
                    Log.d("POPUP_INFO", "remove workId:" + popup.optString("workid"));
                    pendingList.remove(popup);
                } else if (type.equals("Bx") && popupType.equals("Bx2")) {
                    BookingMessages.dismiss(this, popup);
                    closeWorkPopup(popup.optString("workid"));
                    Log.d("POPUP_INFO", "remove workId:" + popup.optString("workid"));
                    pendingList.remove(popup);
                }
            }
            writeLog("remove low level pop.");
        }
    }

    private void onHurryArrived(JSONObject JSONObject) {
        GlobalState.dispatchMode = 2;
        GlobalState.fareType = 0;
        cancelPendingTasks();
        // Seconds, because lastSyncTime is compared against this value.
        long currentTime = System.currentTimeMillis() / 1000L;
        // The signed seconds between lastSyncTime and now are added to batteryLevel according to
        // seat count. One seat adds them only while lastSyncTime is still ahead. Two seats add
        // them only once it has passed. Any other count always adds them. With batteryLevel 30 and
        // lastSyncTime 10 s ahead, one seat gives 40 and two seats give 30. With lastSyncTime 50 s
        // past and two seats, the result is -20.
        if (GlobalState.seatCount == 1) {
            if (GlobalState.lastSyncTime > currentTime) {
                GlobalState.retryIndex = GlobalState.batteryLevel + (int) (GlobalState.lastSyncTime - currentTime);
            } else {
                GlobalState.retryIndex = GlobalState.batteryLevel;
            }
        } else if (GlobalState.seatCount == 2) {
            if (GlobalState.lastSyncTime > currentTime) {
                GlobalState.retryIndex = GlobalState.batteryLevel;
            } else {
                GlobalState.retryIndex = GlobalState.batteryLevel + (int) (GlobalState.lastSyncTime - currentTime);
            }
        } else {
            GlobalState.retryIndex = (int) (GlobalState.lastSyncTime - currentTime) + GlobalState.batteryLevel;
        }

        // The floor of 1 keeps the hurry wait positive. The -20 above becomes 1, as does any added
        // difference after startDispatch has reset lastSyncTime to 0.
        if (GlobalState.retryIndex < 1) {
            GlobalState.retryIndex = 1;
        }

        playBeepTwenty();
        scheduleWait(GlobalState.retryIndex, "waitHurry");
        SettingsStore.putInt2(prefs, "hurry_delay", GlobalState.retryIndex);
        sendStatusCmd("STS", "");
        if (dispatchListener != null) {
            dispatchListener.onArrived();
        }

        ChatManager.getInstance()
                .publishTextMsg(GlobalState.mapTile, false, "\u7cfb\u7d71: \u53f8\u6a5f\u5df2\u5230\u4e0a\u8eca\u9ede\uff0c\u8acb\u901f\u4e0a\u8eca");
    }

    private void handleLinkState(JSONObject JSONObject, String string) {
        try {
            if (string.equals("LINK")) {
                startWaitLink();
            } else if (string.equals("T") && JSONObject.getJSONObject("data").getString("argStr").equals("waitLink")) {
                playBeep300();
                startWaitLink();
            }
        } catch (JSONException JSONException) {
            Logger2.logException(JSONException);
        }
    }

    /**
     * actionNames must hold at least seven entries; an index outside 0..6 gives an empty label.
     */
    private String getStatusLabel(int index) {
        return index >= 0 && index <= 6 ? actionNames[index] : "";
    }

    private void onWaitAbort(JSONObject JSONObject) {
        cancelPendingTasks();
        GlobalState.dispatchMode = 3;
        GlobalState.fareType = 0;
        GlobalState.chatUnread = 0;
        // The key stores chatUnread, which is 0 here.
        SettingsStore.putInt2(prefs, "sts_show_hurry", GlobalState.chatUnread);
        // The length of the abort wait comes from queueSize.
        scheduleWait(GlobalState.queueSize, "waitAbort");
        sendStatusCmd("STS", "");
    }

    private void handleBa1Event(JSONObject JSONObject, String string) {
        try {
            if (string.equals("BA1")) {
                handleRestartState(JSONObject);
            } else if (string.equals("T") && JSONObject.getJSONObject("data").getString("argStr").equals("waitBA1")) {
                resetState();
            } else if (string.equals("B0")) {
                sendGgsCmd("AB0");
                resetState();
            } else if (string.equals("BS")) {
                sendGgsCmd("ABS");
                resetState();
            }
        } catch (JSONException JSONException) {
            Logger2.logException(JSONException);
        }
    }

    private void onOffCarIgnored(JSONObject JSONObject) {
        GlobalState.dispatchMode = 5;
        GlobalState.fareType = 0;
        // The flag and its millisecond timestamp are written to prefs as well as held in
        // GlobalState.
        GlobalState.isPendingRefresh = true;
        GlobalState.lastRefreshTime = System.currentTimeMillis();
        PrefsHelper.writeBoolean(this, PrefsHelper.dphVarsPrefs, "ignoreOffCarAddress", GlobalState.isPendingRefresh);
        PrefsHelper.writeLong(this, PrefsHelper.dphVarsPrefs, "ignoreOffCarAddressTimestamp", GlobalState.lastRefreshTime);
        cancelPendingTasks();
        sendStatusCmd("METER", "8");
        // Ay// is sent only when startDispatch stored a set boarding flag.
        if (GlobalState.boardingFlag == 1) {
            sendGgsCmd("Ay//");
        }

        playBeepTwenty();
        sendStatusCmd("STS", "");
        GlobalState.isPaused = false;
        // This stores the value of isPaused, which is false at this point.
        SettingsStore.putBoolean2(prefs, "FAST_GPS_ON", GlobalState.isPaused);
        eventBus.post(new AppEvent("RESTART_HEARTBEAT", 1));
        if (dispatchListener != null) {
            dispatchListener.onCarOn();
        }

        if (mapListener != null) {
            mapListener.onMapClick();
        }

        if (mapListener != null) {
            mapListener.onBidTimeout();
        }
    }

    private void dispatchBCommand(JSONObject JSONObject, String string) throws JSONException {
        if (string.equals("B1")) {
            handleB1(JSONObject);
        } else if (string.equals("B2")) {
            handleBidRequest(JSONObject);
        } else if (string.equals("BP")) {
            (new AutoBidTask(this, JSONObject)).processData();
        } else if (string.equals("Bx")) {
            (new BidTask(this, JSONObject)).processBid();
        } else if (string.equals("Bx2")) {
            (new BidRequestTask(this, JSONObject)).processBid();
        } else if (string.equals("BBid")) {
            handleBbid(JSONObject);
        } else if (string.equals("BAward")) {
            handleAward(JSONObject);
        } else if (string.equals("ONCAR")) {
            pressEndShiftButton();
            showWarningMessage("\u8f09\u5ba2\u9664\u73ed");
        } else if (string.equals("BAr")) {
            handleZoneResult(JSONObject);
        } else if (string.equals("BAp")) {
            cancelSchedule();
        } else if (string.equals("BA0")) {
            enterRestState(JSONObject);
        } else if (string.equals("T")) {
            // The default keeps a missing argStr from throwing, but a missing data object still
            // throws to the caller.
            String string2 = JSONObject.getJSONObject("data").optString("argStr", "");
            // A waitB1 timeout resets and returns before the STS command below is sent.
            if (string2.equals("waitB1")) {
                resetState();
                return;
            }
            if (string2.equals("waitBA0")) {
                showWarningMessage("通訊不佳，請移位再按[休息鍵]");
            } else if (string2.equals("waitBAr")) {
                showWarningMessage("通訊不佳，請移位再按[報班鍵]或『入快站』");
            } else if (string2.equals("waitBAp")) {
                showWarningMessage("通訊不佳，請移位再按[消班鍵]");
            }

            // Any other timeout, including an unrecognised argStr, clears the fare type and
            // resends STS.
            GlobalState.fareType = 0;
            sendStatusCmd("STS", "");
        } else if (string.equals("B0")) {
            sendGgsCmd("AB0");
            resetState();
        } else if (string.equals("BS")) {
            sendGgsCmd("ABS");
            // BS resets only when no extraInfo is held, whereas B0 always resets.
            if (GlobalState.extraInfo == null) {
                resetState();
            }
        } else if (string.equals("Bb")) {
            onBidTaken(JSONObject);
        } else if (string.equals("Bd")) {
            handleCancelWork(JSONObject);
        }
    }

    private void onReset(JSONObject JSONObject) {
        GlobalState.fareType = 0;
        GlobalState.dispatchMode = 0;
        cancelPendingTasks();
        playBeepTwenty();
        resetState();
        if (mapListener != null) {
            mapListener.onMapClick();
        }
    }

    private void handleWaitBcEvent(JSONObject JSONObject, String string) {
        try {
            if (string.equals("Bc")) {
                onBidAccepted(JSONObject);
            } else if (string.equals("Bb")) {
                onBidTaken(JSONObject);
            } else if (string.equals("Bd")) {
                handleCancelWork(JSONObject);
            } else if (string.equals("ONCAR")) {
                // Boarding is refused while the customer's confirmation is pending.
                showWarningMessage("等待叫車客戶確認中，不可載客");
            } else if (string.equals("T") && JSONObject.getJSONObject("data").getString("argStr").equals("waitBc")) {
                showWarningMessage("=>通訊逾時，取消_不必前往");
                resetState();
            } else if (string.equals("B0")) {
                // While waiting for Bc, B0 sends AB0X, and neither B0 nor BS resets the state,
                // unlike the other waiting states.
                sendGgsCmd("AB0X");
            } else if (string.equals("BS")) {
                sendGgsCmd("ABS");
            } else if (string.equals("B1")) {
                handleB1(JSONObject);
            } else if (string.equals("B2")) {
                handleBidRequest(JSONObject);
            }
        } catch (JSONException JSONException) {
            Logger2.logException(JSONException);
        }
    }

    private void onStateUpdate(JSONObject JSONObject) {
        // If data or state is missing, i stays 0 and the message is handled like a non-1 state,
        // clearing both verify and dispatch state.
        int i = 0;
        try {
            JSONObject dataField = JSONObject.getJSONObject("data");
            i = dataField.getInt("state");
        } catch (JSONException JSONException) {
            Logger2.logException(JSONException);
        }

        if(i == 0x1) {
            // State 1 sets verifyStatus only while an order stage is busy; otherwise it is handled
            // like any other state.
            if(GlobalState.isOrderStageBusy()) {
                GlobalState.verifyStatus = 1;
            } else {
                GlobalState.verifyStatus = 0;
                GlobalState.dispatchState = 0;
            }
        } else {
            GlobalState.verifyStatus = 0;
            GlobalState.dispatchState = 0;
        }

        sendStatusCmd("STS", "");
    }

    private void handleLinkEvent(JSONObject JSONObject, String string) {
        try {
            if (string.equals("LINK")) {
                // In this state, LINK and a waitLink timeout both end in a reset.
                resetState();
            } else if (string.equals("T") && JSONObject.getJSONObject("data").getString("argStr").equals("waitLink")) {
                resetState();
            } else if (string.equals("B0")) {
                sendGgsCmd("AB0");
                resetState();
            } else if (string.equals("BS")) {
                sendGgsCmd("ABS");
                resetState();
            }
        } catch (JSONException JSONException) {
            Logger2.logException(JSONException);
        }
    }

    private void routeCommand2(JSONObject JSONObject) throws JSONException {
        String commandTy = JSONObject.getJSONObject("data").getString("cmd");
        String string = JSONObject.getJSONObject("data").optString("sub_cmd", null);
        if (commandTy.equals("Z")) {
            if (string.equals("0")) {
                new ZCommandZeroHandler(this, JSONObject);
            } else if (string.equals("1")) {
                new ZCommandOneHandler(this, JSONObject);
            }
        } else if (commandTy.equals("PP")) {
            String string2 = JSONObject.getJSONObject("info").getString("svcid");
            // argStr is read as an int here, and the reply goes to the channel named by
            // info.svcid.
            DphSender.sendToChannel(this, JSONObject.getJSONObject("data").getInt("argStr"), string2);
        } else {
            if (commandTy.equals("nav")) {
                new NavCommandHandler(this, JSONObject);
                return;
            }

            if (commandTy.equals("BA1CS")) {
                new Ba1CsCommandHandler(this, JSONObject);
                return;
            }

            if (commandTy.equals("Bstatus")) {
                new BStatusCommandHandler(this, JSONObject, messageListener);
                return;
            }

            if (commandTy.equals("hsr_refresh")) {
                new HsrRefreshHandler(this, JSONObject, dataListener);
                return;
            }

            if (commandTy.equals("hsr_marquee")) {
                new HsrMarqueeHandler(this, JSONObject, dataListener);
                return;
            }

            if (commandTy.equals("spot_refresh")) {
                new SpotRefreshHandler(this, JSONObject, backupDataListener);
                return;
            }

            // A cmd that matches none of the branches above is dropped without logging.
            if (commandTy.equals("spot_marquee")) {
                new SpotMarqueeHandler(this, JSONObject, backupDataListener);
            }
        }
    }

    private void handleUrgentMsg(JSONObject JSONObject) {
        try {
            // All three fields are required; if any is missing, nothing is changed or persisted.
            String sName = JSONObject.getJSONObject("data").getString("sub_cmd");
            String sComModel = JSONObject.getJSONObject("data").getString("flash_comm_mode");
            String sGpsModel = JSONObject.getJSONObject("data").getString("flash_gps_mode");
            // Only sub_cmd 9 changes state, but the three preferences and STS below are written
            // for every sub_cmd.
            if (sName.equals("9")) {
                sendGgsCmd("Al/9");
                // When both flash modes are "0", the urgent message is cleared. Otherwise msg is
                // stored and shown if active is "1", or a hint is shown instead.
                if (sComModel.equals("0") && sGpsModel.equals("0")) {
                    GlobalState.cancelCount = 0;
                    GlobalState.lastErrorCode = 0;
                    GlobalState.contactPhone = "";
                } else {
                    GlobalState.contactPhone = JSONObject.getJSONObject("data").getString("msg");
                    GlobalState.cancelCount = 1;
                    if (JSONObject.getJSONObject("data").getString("active").equals("1")) {
                        GlobalState.lastErrorCode = 1;
                        showWarningMessage(GlobalState.contactPhone);
                    } else {
                        GlobalState.lastErrorCode = 0;
                        showWarningMessage("請在空車等派 時按『警訊►』鍵");
                    }
                }
            }

            SettingsStore.putString2(prefs, "sts_urgent_msg", GlobalState.contactPhone);
            SettingsStore.putInt2(prefs, "sts_urgent_msg_on", GlobalState.cancelCount);
            SettingsStore.putInt2(prefs, "sts_urgent_msg_offcar", GlobalState.lastErrorCode);
            sendStatusCmd("STS", "");
        } catch (JSONException JSONException) {
            Logger2.logException(JSONException);
        }
    }

    private void handleAward(JSONObject JSONObject) throws JSONException {
        // Award messages are ignored outside carpool mode.
        if (!GlobalState.isCarpool()) {
            return;
        }

        new UpgradeCheckTask(this, JSONObject).processStatus();
    }

    // Position as /N|S/ddmm.mmmmmm/E|W/dddmm.mmmmmm/hhmmss/ddMMyy
    private String buildGpsString() {
        double rawLatitude = GlobalState.useFilteredLocation ? GlobalState.filteredLatitude : GlobalState.rawLatitude;
        double rawLongitude =
                GlobalState.useFilteredLocation ? GlobalState.filteredLongitude : GlobalState.rawLongitude;
        // Only values above zero count as N or E, so exactly 0.0 takes S or W.
        String s1 = rawLongitude > 0.0D ? "N" : "S";
        String s2 = rawLatitude > 0.0D ? "E" : "W";
        // The int cast truncates toward zero and the fraction becomes minutes. For example, 25.5
        // gives 25 and "30.000000", which makes "2530.000000".
        int longitudeDegrees = (int) rawLongitude;
        double longitudeMinutes = (rawLongitude - longitudeDegrees) * 60.0D;
        int latitudeDegrees = (int) rawLatitude;
        double latitudeMinutes = (rawLatitude - latitudeDegrees) * 60.0D;
        String longitudeMinuteText;
        // Minutes under 10 get a leading zero so they always take two digits. For example, 121.1
        // gives "12106.000000".
        if (longitudeMinutes < 10.0D) {
            longitudeMinuteText = "0" + String.format(Locale.getDefault(), "%.6f", longitudeMinutes);
        } else {
            longitudeMinuteText = String.format(Locale.getDefault(), "%.6f", longitudeMinutes);
        }

        String latitudeMinuteText;
        if (latitudeMinutes < 10.0D) {
            latitudeMinuteText = "0" + String.format(Locale.getDefault(), "%.6f", latitudeMinutes);
        } else {
            latitudeMinuteText = String.format(Locale.getDefault(), "%.6f", latitudeMinutes);
        }

        String longitudeText = longitudeDegrees + longitudeMinuteText;
        String latitudeText = latitudeDegrees + latitudeMinuteText;
        return "/" + s1 + "/" + longitudeText + "/" + s2 + "/" + latitudeText + "/" + (new SimpleDateFormat(
                "hhmmss",
                Locale.getDefault()
        )).format(new Date()) + "/" + (new SimpleDateFormat("ddMMyy", Locale.getDefault())).format(new Date());
    }

    private void handleOnCarTime(JSONObject JSONObject) {
        Date onCarDate;
        double gpsY;
        double gpsX;
        long onCarMillis;
        // This local is a TripState and hides the SettingsStore class inside this method, so every
        // SettingsStore call here goes to the trip object, not to the preferences helper.
        TripState SettingsStore;
        // Leaving this block by break means there is no usable boarding time: the stored trip is
        // cleared and METER 9 is sent. Every other path returns inside the block.
        noOnCarTime:
        {
            try {
                JSONObject data = JSONObject.getJSONObject("data");
                String onCarTime = data.optString("oncar_time");
                // The time is parsed in the device's default time zone and then compared in
                // milliseconds with the stored "hailTimestamps" value, which is 0 when absent.
                DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                long savedTimestamp = PrefsHelper.readLong(this, PrefsHelper.dphVarsPrefs, "hailTimestamps", 0L);

                try {
                    onCarDate = format.parse(onCarTime);
                } catch (Exception parseError) {
                    parseError.printStackTrace();
                    onCarDate = null;
                }

                SettingsStore = GlobalState.getSettingsStore();
                // An empty or unparsable oncar_time clears the trip.
                if (onCarTime.length() == 0 || onCarDate == null) {
                    break noOnCarTime;
                }

                // Same boarding time as the stored one: restore the saved trip
                if (onCarDate.getTime() == savedTimestamp) {
                    // Failures while restoring are only printed; the method still returns, so the
                    // saved trip is not cleared.
                    try {
                        SettingsStore.load(this);
                        sendStatusCmd("METER", "8");
                        fetchWithRetry(SettingsStore.getHailTimestamp(), 0);
                    } catch (Exception restoreError) {
                        restoreError.printStackTrace();
                    }

                    return;
                }

                SettingsStore.clear(this);
                // optDouble gives NaN for a missing coordinate, and that value reaches setHail
                // unchecked.
                gpsY = data.optDouble("oncar_gpsy");
                gpsX = data.optDouble("oncar_gpsx");
                onCarMillis = onCarDate.getTime();
            } catch (Exception readError) {
                readError.printStackTrace();
                return;
            }

            try {
                SettingsStore.setHail(this, gpsY, gpsX, onCarMillis);
                sendStatusCmd("METER", "8");
                fetchWithRetry(onCarDate.getTime(), 0);
                return;
            } catch (Exception hailError) {
                hailError.printStackTrace();
                return;
            }
        }

        try {
            SettingsStore.clear(this);
            sendStatusCmd("METER", "9");
        } catch (Exception clearError) {
            clearError.printStackTrace();
        }
    }

    private void handleFlagUpdate2(JSONObject JSONObject) {
        try {
            // msg is read again below for every sub_cmd, so a message without msg throws before
            // STS is sent.
            String sName = JSONObject.getJSONObject("data").getString("sub_cmd");
            String msg;
            if (sName.equals("1")) {
                msg = JSONObject.getJSONObject("data").getString("msg");
                GlobalState.onDuty = JSONObject.getJSONObject("data").getInt("flag");
                // With flag 0 and a non-empty msg, an inviteCount of 1 or 2 is cleared; any other
                // count is kept.
                if (GlobalState.onDuty == 0 && GlobalState.inviteCount == 2 && msg.length() != 0) {
                    GlobalState.inviteCount = 0;
                } else if (GlobalState.onDuty == 0 && GlobalState.inviteCount == 1 && msg.length() != 0) {
                    GlobalState.inviteCount = 0;
                }

                SettingsStore.putInt2(prefs, "sts_baby_on", GlobalState.onDuty);
            } else if (sName.equals("2")) {
                GlobalState.shiftStatus = JSONObject.getJSONObject("data").getInt("flag");
                SettingsStore.putInt2(prefs, "sts_silver_on", GlobalState.shiftStatus);
            }

            msg = JSONObject.getJSONObject("data").getString("msg");
            if (!msg.equals("")) {
                showInfoMessage(msg);
            }

            sendStatusCmd("STS", "");
        } catch (JSONException JSONException) {
            Logger2.logException(JSONException);
        }
    }

    private void routeMessage(JSONObject JSONObject) {
        try {
            // Only svcid selects the handler. An unknown svcid falls back to routeCommand2, which
            // reads data.cmd instead.
            String s = JSONObject.getJSONObject("info").getString("svcid");

            int id;
            switch (s) {
                case "system":
                    id = 2;
                    break;
                case "dph":
                    id = 0;
                    break;
                case "book":
                    id = 1;
                    break;
                case "debug":
                    id = 3;
                    break;
                default:
                    id = -1;
                    break;
            }

            switch (id) {
                case 0:
                    this.dispatchCommand(JSONObject);
                    break;
                case 1:
                    this.dispatchCommand3(JSONObject);
                    break;
                case 2:
                    this.dispatchCommand2(JSONObject);
                    break;
                case 3:
                    this.handleEmpty(JSONObject);
                    break;
                default:
                    this.routeCommand2(JSONObject);
            }
        } catch (JSONException JSONException) {
            // The whole message is logged with the exception so the failing input can be seen.
            Logger2.logError("JSON: " + JSONObject);
            Logger2.logException(JSONException);
        }

    }
    
    private void startDispatch(String sMsgID, boolean boardingFlag, boolean listVersionFlag, String sLng, String sLat, String fStr) throws JSONException {
        GlobalState.dutyStatus = 1;
        GlobalState.dutyStatusLive.l(1);
        GlobalState.fareType = 0;
        // A new work id clears the previous payload, message and sync time, and records
        // bc_timestamp in milliseconds. Repeating the same id keeps them.
        if (GlobalState.mapTile == null || !GlobalState.mapTile.equals(sMsgID)) {
            GlobalState.mapTile = sMsgID;
            GlobalState.lastPayload = "";
            GlobalState.lastMessage = "";
            GlobalState.lastSyncTime = 0;
            PrefsHelper.writeLong(this, PrefsHelper.dphVarsPrefs, "bc_timestamp", System.currentTimeMillis());
        }

        GlobalState.boardingFlag = boardingFlag ? 1 : 0;
        // listVersion is the inverse of the flag: true stores 0 and false stores 1.
        GlobalState.listVersion = !listVersionFlag ? 1 : 0;
        GlobalState.latitudeText = sLat;
        GlobalState.longitudeText = sLng;
        // Only "1" turns sound on; any other value turns it off.
        GlobalState.soundEnabled = fStr.equals("1");
        GlobalState.notifyManager.reset();
        GlobalState.notifyManager.setCurrentWork(GlobalState.mapTile);
        broadcastEvent(GlobalState.mapTile, GlobalState.lastPayload, "Dispatch");
        startRequest(GlobalState.mapTile, lastAckArgs);
        // Settings are saved after every field above is set, so the stored copy matches the
        // dispatch just started.
        SettingsStore.saveSettings(prefs);
    }

    private void handleBbid(JSONObject JSONObject) throws JSONException {
        // Bid plan messages are ignored outside carpool mode.
        if (!GlobalState.isCarpool()) {
            return;
        }

        new PlanCheckTask(this, JSONObject).processPlanStatus();
    }
}
