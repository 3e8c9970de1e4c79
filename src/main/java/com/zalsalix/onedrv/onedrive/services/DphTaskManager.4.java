package com.zalsalix.onedrv.onedrive.services;

import alert.AlertInfo;
import b9.c_2;
import app.bid.AutoBidTask;
import app.bid.BidRequestTask;
import bid.BidTask;
import card.CardData;
import chat.store.ChatDatabase;
import app.analytics.CommandFactory;
import dph.BidDialogTask;
import app.dph.TabBadgeAction;
import event.AppEvent;
import log.Logger2;
import app.log.MessageWriter;
import order.OrderItem;
import reserve.MapFragment;
import route.RoutePoint;
import route.RouteRecord;
import app.site.SiteLookupTask;
import app.state.GlobalState;
import app.state.ListType;
import app.state.SettingsStore;
import app.trip.PayInfo;
import app.net2.GeoDistance;
import app.net2.JsonMessages;
import app.net2.NotInCarCheckTask;
import app.net2.PrefsHelper;

import android.app.Service;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.AddressTask;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.DispatchMessageTask;
import com.zalsalix.onedrv.onedrive.chatting.utils.ChatManager;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import org.json.JSONException;
import org.json.JSONObject;

import t8.u0_2;
import t8.w0_2;

/**
 * Android Service that routes incoming dispatch commands to handlers that depend on the current
 * ride state, and keeps GlobalState and the dphVars preferences in step with them.
 */
public class DphTaskManager extends Service {
    private final String tag = DphTaskManager.class.getSimpleName();

    SharedPreferences prefs;
    private Handler timeoutHandler;
    private Handler uiHandler;

    private DoneListener bidCallback;

    private RefreshCallback alertCallback;

    private DispatchListener dispatchListener;

    private AuxListener auxListener;

    private MapListener mapListener;

    private DphListener commandListener;

    private DphUiCallback uiCallback;

    private MessageWriter locationHelper;

    private c_2 eventBus;

    MediaPlayer alertPlayer;
    private final ArrayList pendingList;


    public static int CODE_RETRY = 110004;
    public static int CODE_CANCEL = 110005;
    private final String[] actionNames;

    u0_2 coroutineScope = w0_2.a(null);
    private t8.K_2 disposable = null;

    public interface DispatchListener {
        void onDispatchData(JSONObject data);

        void onClose();

        void onMessage(String title, String message);

        void onOpen();

        void onStart();

        void onStop();

        void onRefresh();

        void onPause();

        void onResume();
    }

    public interface MapListener {
        void onBidTimeout();

        void onMapRefresh();

        void onHideMap();

        void onCancel();

        void onDone();

        void onLocationUpdate(LatLng position, double distance, String label);

        void onMapClick();
    }

    public interface DphUiCallback {
        void showAlertText(String text);

        void refreshScreen();

        void closeAllDialogs();

        void onCommandReceived(String command, JSONObject data);

        void showBanner(String text);

        void showHint(String text);

        void showFragment(Fragment fragment);

        int getCurrentPage();

        void setStatusText(String text);

        void hideLoading();

        void showLoading();

        void showAlertInfo(AlertInfo info);

        void setTitleText(String title);

        void onShowRecord(String title, String message, String button);

        void showDetail(String title, String line1, String line2, String line3, String line4);

        void setOnlineState(boolean online, String text);

        void showConfirm(String title, String message);

        void clearUi();

        void showPrompt(String title, String message);

        void showCard(CardData card);

        void showCountdown(String title, String message, int seconds);

        void showToast(String text);

        void showDialogFragment(androidx.fragment.app.n_2 dialog, String dialogTag);

        void resetUi();

        void clearStatus();

        void showOrder(OrderItem.Detail order);

        void updateBadge();

        void onDataReceived(JSONObject data);

        void onShowNote(String key, String value);
    }

    public interface AuxListener {
        void onNotify();
    }

    /**
     * Handles commands while the passenger is expected on board. The first matching command wins,
     * and unknown commands are ignored.
     */
    private void handleCarCommand(JSONObject data, String command) throws JSONException {
        if (command.equals("ONCAR")) {
            showWarningMessage("請按任務►上車鍵，確認叫車乘客上車");
            return;
        }
        if (command.equals("Bd")) {
            handleCancelWork(data);
            return;
        }
        if (command.equals("Bd2")) {
            handleWorkFinished(data);
            return;
        }
        if (command.equals("BA3")) {
            onWaitAbort(data);
            return;
        }
        if (command.equals("BA5")) {
            onOffCarIgnored(data);
            return;
        }
        if (command.equals("BA8")) {
            onReset(data);
            return;
        }
        if (command.equals("BP")) {
            new AutoBidTask(this, data).processData();
            return;
        }
        if (command.equals("Bx")) {
            new BidTask(this, data).processBid();
            return;
        }
        if (command.equals("Bx2")) {
            new BidRequestTask(this, data).processBid();
            return;
        }
        boolean data2 = command.equals("T");
        if (data2) {
            // Stays "" when "data.argStr" cannot be read, so no branch matches but STS is still
            // sent.
            String hourMinute = "";
            try {
                hourMinute = data.getJSONObject("data").getString("argStr");

            } catch (JSONException e) {
                Logger2.d(e);
            }
            if (hourMinute.equals("waitAbort")) {
                // Both flags are set to 1 and persisted, so hurry and abort stay allowed after a
                // restart.
                GlobalState.chatUnread = 1;
                GlobalState.cancelReason = 1;
                SettingsStore.putInt2(prefs, "sts_show_hurry", GlobalState.chatUnread);
                SettingsStore.putInt2(prefs, "sts_show_abort", GlobalState.cancelReason);
                notifyRiderMessage("可以按催客鍵");
                notifyRiderMessage("可以按放棄鍵");
            } else if (hourMinute.equals("waitBA5")) {
                showWarningMessage("通訊不佳，請移位再按『上車鍵』");
                GlobalState.fareType = 0;
            } else if (hourMinute.equals("waitBA3")) {
                showWarningMessage("通訊不佳，請移位再按『催客鍵』");
                GlobalState.fareType = 0;
            } else if (hourMinute.equals("waitBA8")) {
                showWarningMessage("通訊不佳，請移位再按『放棄鍵』");
                GlobalState.fareType = 0;
            }
            sendStatusCmd("STS", "");
            return;
        }
        if (command.equals("B0")) {
            sendGgsCmd("AB0X");
            return;
        }
        if (command.equals("BS")) {
            sendGgsCmd("ABS");
            return;
        }
        if (command.equals("B1")) {
            handleB1(data);
        } else if (command.equals("B2")) {
            handleBidRequest(data);
        } else if (command.equals("MKST")) {
            handleWorkLock(data);
        }
    }

    private void sendArrivalChatMessage(JSONObject msg) {
        // The chat message goes out once per work id. The last id sent is stored in prefs, and
        // nothing is sent outside duty mode one.
        String lastSentWid = PrefsHelper.readString(this, PrefsHelper.dphVarsPrefs, "sendGoChatWid", "");
        if (!GlobalState.mapTile.equals(lastSentWid) && GlobalState.isDutyModeOne()){
            ChatManager.getInstance().publishTextMsg(GlobalState.mapTile, false, "系統: 司機已前往接您，請往上車點候車");
            PrefsHelper.writeString(this, PrefsHelper.dphVarsPrefs, "sendGoChatWid", GlobalState.mapTile);
        }
    }

    private void showBidDialog(JSONObject data) throws JSONException {
        // The bid dialog is built only at route step 1. Creating the task is enough to start it.
        if (GlobalState.routeStep == 1) {
            new BidDialogTask( this, data);
        }
    }

    private void enterRestState(JSONObject msg) {
        // The live value is set together with the field so observers see -3.
        GlobalState.dutyStatus = -3;
        GlobalState.dutyStatusLive.l(-3);
        GlobalState.fareType = 0;
        notifyRiderMessage("進入休息狀態，不受派遣");
        sendStatusCmd("STS", "");
        // Marks rest as just entered. handleA1csState keeps rest for one minute after the last
        // upload when this is set.
        GlobalState.isSyncing = true;
    }

    /**
     * Handles commands after the meter reports drop-off. The payment command is accepted and
     * deliberately does nothing.
     */
    private void handleOffCarCommand(JSONObject data, String command) throws JSONException {
        if (command.equals("OFFCAR")) {
            showWarningMessage("車錶下車");
            finishRide();
            return;
        }
        if (command.equals("Bd2")) {
            handleWorkFinished(data);
            return;
        }
        // Returns here so the payment command never reaches the later checks.
        if (command.equals("支付命令")) {
            return;
        }
        if (command.equals("B0")) {
            sendGgsCmd("AB0X");
            return;
        }
        if (command.equals("BS")) {
            sendGgsCmd("ABS");
            return;
        }
        if (command.equals("B1")) {
            handleB1(data);
            return;
        }
        if (command.equals("B2")) {
            handleBidRequest(data);
            return;
        }
        if (command.equals("BP")) {
            new AutoBidTask(this, data).processData();
            return;
        }
        if (command.equals("Bx")) {
            new BidTask(this, data).processBid();
        } else if (command.equals("Bx2")) {
            new BidRequestTask(this, data).processBid();
        }
    }

    /**
     * Only a message whose "data.wid" equals the current work id updates the target position. A
     * missing "data" or coordinate is caught and printed.
     */
    private void checkGuestNotInCar(JSONObject data) {
        try {
            JSONObject jData2 = data.getJSONObject("data");
            String wid = jData2.optString("wid", "");
            if (wid.equals(GlobalState.mapTile)) {
                GlobalState.targetLatitude = jData2.getDouble("user_x");
                GlobalState.targetLongitude = jData2.getDouble("user_y");
                // Timing applies only in mode 5 while the guest state is not on car. onDone below
                // still runs for any matching work id.
                if (GlobalState.dispatchMode == 5) {
                    if (GlobalState.notifyManager.getGuestState() != PayInfo.GuestState.GUEST_IS_ON_CAR) {
                        double distance = GeoDistance.distanceMeters(GlobalState.getCurrentLatitude(),
                                GlobalState.getCurrentLongitude(), GlobalState.targetLongitude, GlobalState.targetLatitude);
                        if (distance > 100.0d) {
                            // guest far from the car: collect timestamps, a gap over 15 s starts a new series
                            if (GlobalState.recentOrders.size() == 0) {
                                GlobalState.recentOrders.add(System.currentTimeMillis());
                            } else {
                                long time = (Long) GlobalState.recentOrders.get(GlobalState.recentOrders.size() - 1);
                                // Example: updates at 0, 10 and 20 s stay in one series. If the
                                // next one comes at 40 s, the 20 s gap exceeds 15 s and the series
                                // restarts at 40 s.
                                if (System.currentTimeMillis() - time > 15000L) {
                                    GlobalState.recentOrders.clear();
                                    GlobalState.recentOrders.add(System.currentTimeMillis());
                                } else {
                                    Log.d("NOT_ON_CAR", "TIME: " + (System.currentTimeMillis() - (Long) GlobalState.recentOrders.get(0)));
                                    GlobalState.recentOrders.add(System.currentTimeMillis());
                                    // Example: updates every 10 s from 0 s reach a span of 70 s at
                                    // the eighth one, which is over 60 s. That posts the debug
                                    // event and starts the not-in-car check. The list is not
                                    // cleared here.
                                    if (System.currentTimeMillis() - (Long) GlobalState.recentOrders.get(0) > 60000L) {
                                        c_2.c().i(CommandFactory.buildDebugJson("dbg", "ggs",
                                                "POST_GUEST_NOT_IN_CAR", data, false, false));
                                        new NotInCarCheckTask(this, new AsyncTaskCallback<Void>() {
                                            @Override
                                            public void onSuccess(Void item) {
                                                runM3(DphTaskManager.this, GlobalState.mapTile, null);
                                            }

                                            @Override
                                            public void onFail(String msg) {

                                            }
                                        }).execute();
                                    }
                                }
                            }
                        }
                    }
                }
                if (mapListener != null) {
                    mapListener.onDone();
                }
            }
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
    }

    private void handleRestartState(JSONObject msg) {
        cancelPendingTasks();
        GlobalState.dispatchMode = 0;
        // An idle counter of 0 is raised to 1, and a non-zero value is left unchanged.
        if (GlobalState.idleSeconds == 0) {
            GlobalState.idleSeconds = 1;
        }
        try {
            GlobalState.companyName = msg.getJSONObject("data").getString("var_stop_flag");
            GlobalState.seatCount = msg.getJSONObject("data").getInt("var_hurry_mode");
            GlobalState.batteryLevel = msg.getJSONObject("data").getInt("var_hurry_sec");
            GlobalState.queueSize = msg.getJSONObject("data").getInt("var_abort_sec");
            // A stop flag of "d" only warns. The state below is still set to 0.
            if (GlobalState.companyName.equals("d")) {
                showWarningMessage("您帳號有問題_不能派遣_請回隊");
            }
            GlobalState.dutyStatus = 0;
            GlobalState.dutyStatusLive.l(0);
            scheduleWait(1200L, "waitB1");
            sendStatusCmd("STS", "");
            playBeepTwenty();
        } catch (JSONException e) {
            Logger2.d(e);
        }
        GlobalState.isPaused = false;
        SettingsStore.putBoolean2(prefs, "FAST_GPS_ON", GlobalState.isPaused);
        eventBus.i(new AppEvent("RESTART_HEARTBEAT", 1));
        GlobalState.isConnected = true;
        // The disable flag is read and then always cleared below, so the prompt shows once per
        // flag set.
        if (PrefsHelper.readBoolean(this, PrefsHelper.dphVarsPrefs, "auto_function_disable", false)) {
            GlobalState.lastStatus = 0;
            PrefsHelper.writeInt(this, PrefsHelper.dphVarsPrefs, "auto_answer_bid_on", GlobalState.lastStatus);
            DphUiCallback printTool = uiCallback;
            if (printTool != null) {
                printTool.showPrompt("自動派關閉提醒", "前次自動派太晚按前往載客，已經自動派關閉。");
            }
        }
        PrefsHelper.writeBoolean(this, PrefsHelper.dphVarsPrefs, "auto_function_disable", false);
        // Local copy lets the null check cover onMapClick. onCancel reads the field again.
        MapListener listener = mapListener;
        if (listener != null) {
            listener.onMapClick();
            mapListener.onCancel();
        }
        // A list request is sent only when a list is currently shown.
        if (!GlobalState.dataCollector.getListType().equals(ListType.LIST_NONE)) {
            postToMain(CommandFactory.buildListRequest(false, false).json);
        }
        // Each restart runs the task on its own new single thread executor.
        new DispatchMessageTask().executeOnExecutor(Executors.newSingleThreadExecutor(), new String[0]);
    }

    /**
     * During payment, B0 and BS also send A0 after the usual reply.
     */
    private void handlePaymentCommand(JSONObject data, String command) throws JSONException {
        if (command.equals("B0")) {
            sendGgsCmd("AB0X");
            sendGgsCmd("A0");
            return;
        }
        if (command.equals("BS")) {
            sendGgsCmd("ABS");
            sendGgsCmd("A0");
            return;
        }
        if (command.equals("BP")) {
            new AutoBidTask(this, data).processData();
            return;
        }
        if (command.equals("Bx")) {
            new BidTask(this, data).processBid();
        } else if (command.equals("Bx2")) {
            new BidRequestTask(this, data).processBid();
        }
    }

    private void notifyStateChanged() {
        if (dispatchListener != null) {
            dispatchListener.onClose();
        }
    }

    /**
     * Handles a BA1CS state report. If "data" or any of its keys fails to parse, the remaining
     * defaults are kept, so dispatchMode stays 1 and the mode 1 branch runs with empty work id and
     * coordinates.
     */
    private void handleA1csState(JSONObject data) throws JSONException {
        int dispatchMode = 1;
        String _workId = "";
        String _lati = "";
        String _long = "";
        String _precise = "";
        boolean enablePayBtn = false;
        boolean payDone = false;

        try {
            JSONObject dataJson = data.getJSONObject("data");
            dispatchMode = dataJson.getInt("dphState");
            GlobalState.verifyStatus = dataJson.getInt("setzone");
            GlobalState.lastAlert = dataJson.getString("zoneid");
            _workId = dataJson.getString("workid");
            String pd = dataJson.getString("paydone");
            String pb = dataJson.getString("paybtn");
            _lati = dataJson.getString("lati");
            _long = dataJson.getString("long");
            _precise = dataJson.getString("precise");
            enablePayBtn = pb.equals("1");

            // another work id arrived: close the chat room of the previous one
            if (GlobalState.mapTile != null && !GlobalState.mapTile.isEmpty()) {
                if (!GlobalState.mapTile.equals(_workId)) {
                    ChatDatabase db = new ChatDatabase(this);
                    db.open();
                    db.finishRoom(GlobalState.mapTile, false);
                    db.close();
                }
            }

            // A paydone of "Y" marks payment done and leaves the button as paybtn == "1".
            // Otherwise the button is enabled when paydone is not "BH3" and paybtn is non-empty,
            // and disabled otherwise.
            if (pd.equals("Y")) {
                payDone = true;
            } else if (!pd.equals("BH3") && !pb.equals("")) {
                enablePayBtn = true;
            } else {
                enablePayBtn = false;
            }
        } catch (JSONException e) {
            Logger2.d(e);
        }
        Log.d(tag, " receive BA1CS state=[" + dispatchMode + "]");
        // Branches on dphState: -3 rest, 5 passenger on board, -1 and 0 cancelled, then 1, 2 and
        // 3. Any other value skips every branch and only the shared steps after it run.
        if (dispatchMode != -3) {
            if (dispatchMode != 5) {
                if (dispatchMode != -1 && dispatchMode != 0) {
                    if (dispatchMode != 1) {
                        if (dispatchMode != 2) {
                            if (dispatchMode == 3) {
                                GlobalState.dispatchMode = 3;
                                startDispatch(_workId, enablePayBtn, payDone, _lati, _long, _precise);
                                // In mode 3 the abort wait is scheduled with the retryIndex left
                                // by an earlier mode 2 report, only while hurry has not been shown
                                // or abort is already allowed.
                                if (GlobalState.chatUnread == 0 || GlobalState.cancelReason == 1) {
                                    scheduleWait(GlobalState.retryIndex, "waitAbort");
                                }
                                sendBillFixLog(_workId);
                                if (mapListener != null) {
                                    mapListener.onMapClick();
                                    mapListener.onBidTimeout();
                                }
                            }
                        } else {
                            GlobalState.dispatchMode = 2;
                            startDispatch(_workId, enablePayBtn, payDone, _lati, _long, _precise);
                            if (GlobalState.cancelReason == 0) {
                                long now = System.currentTimeMillis();
                                long _seconds = now / 1000;
                                GlobalState.seatCount = PrefsHelper.readInt(this, PrefsHelper.dphVarsPrefs, "bid_hurry_mode", 0);
                                GlobalState.batteryLevel = PrefsHelper.readInt(this, PrefsHelper.dphVarsPrefs, "bid_hurry_delay", 120);
                                if (GlobalState.seatCount == 1) {
                                    // Hurry delay example with bid_hurry_delay 120: in mode 1, a
                                    // lastSyncTime 30 s ahead gives 150, otherwise 120; in mode 2,
                                    // one 30 s ahead gives 120 and one 50 s past gives 70; any
                                    // other mode always adds the signed gap, so 50 s past gives 70
                                    // and 30 s ahead gives 150.
                                    if (GlobalState.lastSyncTime > _seconds) {
                                        GlobalState.retryIndex = GlobalState.batteryLevel + (int) (GlobalState.lastSyncTime - _seconds);
                                    } else {
                                        GlobalState.retryIndex = GlobalState.batteryLevel;
                                    }
                                } else if (GlobalState.seatCount == 2) {
                                    if (GlobalState.lastSyncTime > _seconds) {
                                        GlobalState.retryIndex = GlobalState.batteryLevel;
                                    } else {
                                        GlobalState.retryIndex = GlobalState.batteryLevel + (int) (GlobalState.lastSyncTime - _seconds);
                                    }
                                } else {
                                    GlobalState.retryIndex = (int) (GlobalState.lastSyncTime - _seconds) + GlobalState.batteryLevel;
                                }
                                // The gap can make the delay zero or negative, so it is raised to
                                // at least 1 before waitHurry is scheduled.
                                if (GlobalState.retryIndex < 1) {
                                    GlobalState.retryIndex = 1;
                                }
                                playBeepTwenty();
                                scheduleWait(GlobalState.retryIndex, "waitHurry");
                            }
                            sendBillFixLog(_workId);
                            if (mapListener != null) {
                                mapListener.onMapClick();
                                mapListener.onBidTimeout();
                            }
                        }
                    } else {
                        GlobalState.dispatchMode = 1;
                        startDispatch(_workId, enablePayBtn, payDone, _lati, _long, _precise);
                        sendBillFixLog(_workId);
                        if (mapListener != null) {
                            mapListener.onMapClick();
                            mapListener.onBidTimeout();
                        }
                        RouteRecord rr = RouteRecord.instance;
                        // A new route is started for the current work id, with the current
                        // position as its first point at distance 0.
                        rr.reset();
                        rr.addPoint(GlobalState.mapTile, new RoutePoint(
                                new LatLng(GlobalState.getCurrentLatitude(), GlobalState.getCurrentLongitude()),
                                0, System.currentTimeMillis()));
                    }
                } else {
                    handleOnCarTime(data);
                    if (!GlobalState.mapTile.isEmpty()) {
                        // The address lookup finishes after resetState below has run. The work id
                        // is cleared only if a UI callback exists when the result arrives.
                        new AddressTask( this, new AsyncTaskCallback<String>() {
                            @Override
                            public void onSuccess(String item) {
                                if (getUiCallback(DphTaskManager.this) != null) {
                                    getUiCallback(DphTaskManager.this)
                                            .showPrompt("乘客取消", "工單上車地: " + item);
                                    GlobalState.mapTile = "";
                                    PrefsHelper.writeString(DphTaskManager.this, PrefsHelper.dphVarsPrefs, "bid_workid", GlobalState.mapTile);
                                }
                            }

                            @Override
                            public void onFail(String msg) {
                            }
                        }).execute();
                    }
                    resetState();
                    // Message 1000 is posted 10 s later only when recheck is enabled.
                    if (GlobalState.isRecheckEnabled()) {
                        Message msg = new Message();
                        msg.what = 1000;
                        timeoutHandler.sendMessageDelayed(msg, 10000L);
                    }
                }
            } else {
                GlobalState.dispatchMode = 5;
                startDispatch(_workId, enablePayBtn, payDone, _lati, _long, _precise);
                postToMain(JsonMessages.buildCommand("system", "start_record", ""));
                // The flag and timestamp are written only when not already pending, so repeated
                // mode 5 reports keep the first timestamp.
                if (!GlobalState.isPendingRefresh) {
                    GlobalState.isPendingRefresh = true;
                    GlobalState.lastRefreshTime = System.currentTimeMillis();
                    PrefsHelper.writeBoolean(this, PrefsHelper.dphVarsPrefs, "ignoreOffCarAddress", GlobalState.isPendingRefresh);
                    PrefsHelper.writeLong(this, PrefsHelper.dphVarsPrefs, "ignoreOffCarAddressTimestamp", GlobalState.lastRefreshTime);
                }

                sendBillFixLog(_workId);
                if (mapListener != null) {
                    mapListener.onMapClick();
                    mapListener.onBidTimeout();
                }
            }
        } else {
            handleOnCarTime(data);
            // Rest is kept only when enterRestState set isSyncing and lastUploadTime is less than
            // 60 s old. Otherwise the state is reset.
            if (GlobalState.isSyncing && System.currentTimeMillis() < (GlobalState.lastUploadTime + 60000L)) {
                GlobalState.dutyStatus = -3;
                GlobalState.dutyStatusLive.l(-3);
                GlobalState.fareType = 1;
                GlobalState.dispatchMode = 1;
            } else {
                resetState();
            }
            Log.d(tag, " receive BA1CS state=-3 for 休息");
        }
        // auto dispatch is switched off after two hours without a received dispatch
        long lastTimestamps = PrefsHelper.readLong(this, PrefsHelper.dphVarsPrefs,
                "bc_recv_timestamps", System.currentTimeMillis());
        // A missing bc_recv_timestamps reads as the current time, so this never fires until a
        // receive time has been stored. The limit is 2 * 60 * 60 * 1000 = 7,200,000 ms.
        if (lastTimestamps + (2 * 60L * 60L * 1000L) < System.currentTimeMillis()) {
            // Only a switched-on auto answer (lastStatus 1) is turned off and reported. A value
            // already 0 is left alone.
            if (GlobalState.lastStatus == 1) {
                GlobalState.lastStatus = 0;
                PrefsHelper.writeInt(this, PrefsHelper.dphVarsPrefs, "auto_answer_bid_on", GlobalState.lastStatus);
                if (uiCallback != null) {
                    uiCallback.onShowRecord("自動派提醒",
                            "太久沒接派，已關閉自動派，如需打開自動派，請到即時派頁面設定。",
                            "知道了");
                }
            }
        }
        ChatManager.getInstance().checkChatIconState();
        sendStatusCmd("STS", "");
        postToMain(JsonMessages.buildCommand("system", "POST_A1CS", ""));


        new SiteLookupTask(this, new AsyncTaskCallback<Void>() {
            @Override
            public void onSuccess(Void item) {
                if (getUiCallback(DphTaskManager.this) != null) {
                    getUiCallback(DphTaskManager.this).showDialogFragment(new MapFragment(), "DphToSite");
                }
            }

            @Override
            public void onFail(String msg) {

            }
        }).execute();
    }
    /**
     * Routes BA1CS and the "waitBA1CS" timeout. JSON errors are logged and the command is dropped.
     */
    private void dispatchStateMessage(JSONObject data, String command) {
        try {
            if (command.equals("BA1CS")) {
                handleA1csState(data);
            } else if (command.equals("T")) {
                JSONObject jData2 = data.getJSONObject("data");
                String str = jData2.getString("argStr");
                if (str.equals("waitBA1CS")) {
                    startWaitLink();
                }
            }
        } catch (JSONException e) {
            Logger2.d(e);
        }
    }

    /**
     * Queues the message with the current time in ms, then sets the badge of the second tab to -1.
     */
    private void sendMessageToServer(String msg) {
        try {
            JSONObject m = new JSONObject();
            m.put("msg", msg);
            m.put("timestamp", System.currentTimeMillis());
            locationHelper.enqueue(m);
            TabBadgeAction.TabBadgeFactory ctrl = TabBadgeAction.factory;
            postToMain(ctrl.buildBadgeSet(ctrl.secondTabId(), -1).json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
