package com.zalsalix.onedrv.onedrive.services;

import app.state.BookingMessages;
import app.state.GlobalState;
import app.state.SettingsStore;
import app.res.DistanceSettingsFragment;
import bid.BidTask;
import app.support.ActivityLifecycleTracker;
import app.analytics.CommandFactory;
import app.net2.AudioRecorder;
import app.net2.DateFormats;
import app.net2.NotificationBuilder;
import common.Prefs;
import app.net2.RideRules;
import app.net2.TripPointTask;
import app.advertising.DownloadQueue;
import app.dph.MqttTopicFetcher;
import event.AppEvent;
import event.EventMessage;
import route.OsmRouteTask;
import route.RouteInfo;
import route.RouteTask;
import notice.Notice;
import dialog.ChoiceDialog;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.fragment.app.Fragment;

import b9.c_2;

import com.google.android.gms.maps.model.LatLng;
import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask;
import com.zalsalix.onedrv.onedrive.ui.DphPopupActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import t8.u0_2;
import t8.w0_2;

/**
 * Service that handles dispatch orders: popups, notifications, sounds and driver key commands.
 */
public class DphTaskManager extends Service {
    /**
     * These are used as notification ids, so each constant stands for one notification slot.
     */
    public static int CODE_ABORT = 110001;
    public static int CODE_ERROR = 110003;
    public static int CODE_RETRY = 110004;
    u0_2 coroutineScope = w0_2.a(null);
    /**
     * Holds 0 when no popup push is pending and 1 while one is being pushed, as processPopup uses
     * it.
     */
    public static volatile int popupState;
    private FlagListener alarmListener;
    private DoneListener bidCallback;
    private DphUiCallback uiCallback;
    private DispatchListener dispatchListener;
    private final String tag = DphTaskManager.class.getSimpleName();

    private c_2 eventBus;
    private JSONObject pendingData;
    private final ArrayList pendingList;
    private final HashSet ackCommands = new HashSet<>();

    private FetchResult infoListener;

    private CallbackListener callbackListener;
    TripPointTask.PointListener bindingListener;
    private DataListener messageListener;
    private MapListener mapListener;
    Handler uiHandler;
    private Handler handler;
    MediaPlayer alertPlayer;
    MediaPlayer alertPlayer2;
    MediaPlayer alertPlayer3;
    private DphListener commandListener;
    SharedPreferences prefs;
    AudioRecorder audioHelper;
    boolean audioActive;
    MediaPlayer beepPlayer;
    private AuxListener auxListener;
    private DataCallback dataListener;
    private ExitCallback exitCallback;

    public interface DispatchListener {
        void onAssign(JSONObject p0);

        void onListUpdated();

        void onMessage(String p0, String p1);

        void onOrderCleared();

        void onReset();

        void onAccepted();

        void onExpired();

        void onQueueEmpty();

        void onRefresh();
    }

    public interface DphUiCallback {
        void showAlert(String p0);

        void closeDialogs();

        void refreshStatus();

        void onCommand(String p0, JSONObject p1);

        void showLog(String p0);

        void showMessage(String p0);

        void showFragment(Fragment p0);

        int getCurrentPage();

        void showStatus(String p0);

        void onLogout();

        void dismissLoading();

        void showNotice(Notice p0);

        void showError(String p0);

        void showDialog(String p0, String p1, String p2);

        void showDetailDialog(String p0, String p1, String p2, String p3, String p4);

        void setLoading(boolean p0, String p1);

        void showConfirm(String p0, String p1);

        void updateMenu();

        void openPage(String p0, String p1);

        void showOrder(BidTask p0);

        void showTimedMessage(String p0, String p1, int p2);

        void playVoice(String p0);

        void showDialogFragment(androidx.fragment.app.n_2 p0, String p1);

        void clearPopup();

        void refreshList();

        void showChoice(ChoiceDialog.Option p0);

        void showSettings();

        void updateInfo(JSONObject p0);

        void showTitledMessage(String p0, String p1);
    }

    public void sendPayBillFix(String str) {
        // Sent only when the flag is exactly "Y".
        if (GlobalState.payBillFixFlag.equals("Y")) {
            sendGgsCmd("APAYBILLFIX/" + str);
        }
    }

    public void downloadAdVideos(JSONObject jSONObject) throws JSONException {
        String stringValue = Prefs.readString(this, Prefs.dphVarsPrefs, "AdVideoData", "");
        JSONArray jSONArray = new JSONArray(stringValue);
        DownloadQueue downloadManager = DownloadQueue.getInstance(this);
        for (int i = 0; i < jSONArray.length(); i++) {
            String string = jSONArray.getJSONObject(i).getString("MediaUrl");
            // The local file name is the text after the last '/', for example "a/b/clip.mp4" gives
            // "clip.mp4". Two URLs ending in the same name map to one file and only the first is
            // fetched.
            String substring = string.substring(string.lastIndexOf("/") + 1);
            StringBuilder sb = new StringBuilder();
            sb.append(getFilesDir().toString());
            String str = File.separator;
            sb.append(str);
            sb.append("download");
            sb.append(str);
            sb.append(substring);
            // Only files not already under filesDir/download are queued. The completion callback
            // does nothing.
            if (!new File(sb.toString()).exists()) {
                downloadManager.enqueue(string, path -> {});
            }
        }
    }

    public void onSignOffPressed() {
        sendGgsCmd("Ay/2/0/");
        showBeepMessage("按『不用牌』");
        sendStatusCmd("STS", "");
    }

    public void showDownMessageWithBeep(String str) {
        notifyUser("▼" + str);
        playSound("beep_67_50", 1);
    }

    public void showLwidNotification(String str, String str2) {
        // The handler is created lazily on the looper of whichever thread calls first.
        if (this.uiHandler == null) {
            this.uiHandler = new Handler(Looper.myLooper());
        }
        Intent intent = new Intent(this, MainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("page", "LWID_NOTIFY");
        bundle.putString("param", "{}");
        intent.putExtras(bundle);
        PendingIntent activity = PendingIntent.getActivity(this, 0, intent, 201326592);
        intent.setFlags(131072);
        showNotification(str, str2, "getWork", CODE_ABORT, activity);
        // This cancels everything pending on uiHandler, so only the newest notification's
        // 15-second clear runs.
        this.uiHandler.removeCallbacksAndMessages(null);
        this.uiHandler.postDelayed(() -> {
            clearWorkAndHide();
        }, 15000L);
    }

    public void logDebug(String str) {
        logDebugLine(str, 2);
    }

    public void onSignOnPressed() {
        sendGgsCmd("Ay/2/1/");
        showBeepMessage("按『要用牌』");
        sendStatusCmd("STS", "");
    }

    public void showDownMessage(String str) {
        notifyUser("▼" + str);
    }

    public void logDebugLine(String str, int i) {
        // Debug lines appear only in carpool mode with the lwidTest preference on. Otherwise they
        // are dropped.
        boolean lwidTest = Prefs.readBoolean(this, Prefs.dphVarsPrefs, "lwidTest", false);
        if (GlobalState.isCarpool() && lwidTest) {
            showMessage("[DBG]" + DateFormats.formatFullNow() + " : \r\n" + str, i);
        }
    }

    public void sendCashReport(String str, int i, int i2) {
        cancelTimer(GlobalState.lastTopic);
        // Layout: H2/cash/<str>/<time>/<mapTile>/<i2>/<i>// followed by the GPS string. i2 comes
        // before i, and one field before the GPS data is left empty.
        String str3 = "H2/cash/" + str + "/" + DateFormats.formatCompactNow() + "/" + GlobalState.mapTile + "/" + i2 + "/" + i + "/" + "/";
        sendCmdStr("ggs", false, str3 + buildGpsString());
    }

    public void showPressMessageWithTime(String str) {
        notifyUser("♂" + str + DateFormats.formatTimeNow());
        playSound("beep_1_20", 1);
    }

    public void logLwidWake(JSONObject jSONObject) {
        if (!GlobalState.isCarpool() || !Prefs.readBoolean(this, Prefs.dphVarsPrefs, "lwidTest", false)) {
            return;
        }
        try {
            // "stage" and "wid" are required and "addr" is optional. A missing field drops the
            // whole log line without notice.
            JSONObject jSONObject2 = jSONObject.getJSONObject("data");
            logDebug("ACT :LWID_WAKE\r\nCMD :" + jSONObject2.getString("stage") + "\r\nMSG :" + jSONObject2.optString("addr") + "\r\nWID :" + jSONObject2.getString("wid"));
        } catch (JSONException jSONException) {
        }
    }

    public void startCollectAsync(boolean z) {
        // Each call starts a new thread, and nothing limits concurrent runs.
        new Thread(() -> {
            startCollect(z);
        }).start();
    }

    public void showPlainSystemMessage(String str) {
        showSystemMessage(str, 0);
    }

    public void showNotification(String str, String str2, String str3, int i, PendingIntent pendingIntent) {
        postNotification(str, str2, str3, false, false, i, pendingIntent, null);
    }

    public void logLdphList(BidTask bidTask) {
        if (!GlobalState.isCarpool() || !Prefs.readBoolean(this, Prefs.dphVarsPrefs, "lwidTest", false)) {
            return;
        }
        logDebugLine(" ACT:SHOW_LDPH_LIST\r\n CMD:" + bidTask.getCmd() + "\r\nADDR:" + bidTask.getDisplayAddress() + "\r\n WID:" + bidTask.getWid(), 3);
    }

    public void onPowerOffPressed(boolean z) {
        // Pending tasks are cancelled before the duty status changes to -6, and both the field and
        // its live value are set.
        cancelPendingTasks();
        GlobalState.dutyStatus = -6;
        GlobalState.dutyStatusLive.l(-6);
        String str;
        // Passing true leaves the last field of the A0 command empty, and false sends "1".
        if (z) {
            str = "";
        } else {
            str = "1";
        }
        sendGgsCmd("A0/" + DateFormats.formatCompactNow() + "/1/" + str);
        GlobalState.setBigDataEnabled(true);
        this.eventBus.i(new AppEvent("TOGGLE_SOCKET", 0));
        showPressMessageWithTime("按『關機鍵』");
        sendStatusCmd("STS", "");
    }

    public void showSystemMessage(String str, int i) {
        showMessage("※" + str, i);
        playSound("beep_5_20", 1);
    }

    public void postNotification(String str, String str2, String str3, boolean z, boolean z2, int i, PendingIntent pendingIntent, Uri uri) {
        Notification notificationWithChannel;
        // API 26 and later need a notification channel, so the builder differs by version. The id
        // i replaces any earlier notification with the same id, and a wake lock is taken after
        // every post.
        if (Build.VERSION.SDK_INT >= 26) {
            notificationWithChannel = NotificationBuilder.buildNotificationWithChannel(this, str, str2, str3, z, z2, pendingIntent, uri);
        } else {
            notificationWithChannel = NotificationBuilder.buildNotification(this, str, str2, z, z2, pendingIntent, uri);
        }
        ((NotificationManager) getSystemService("notification")).notify(i, notificationWithChannel);
        acquireWakeLock();
    }

    public void pullReservations() {
        // This is the exact negation of the gate in pullInstantOrders. A refused pull resumes the
        // data collector instead.
        if (GlobalState.isListDispatchPopupShowing() || GlobalState.extraInfo != null || !this.pendingList.isEmpty() || GlobalState.isGpsReady() || !ActivityLifecycleTracker.isInForeground()) {
            logDebug("拉預約單駁回...");
            GlobalState.dataCollector.resume();
        } else {
            // Every accepted call starts its own thread, and nothing here prevents overlapping
            // loads.
            new Thread(() -> {
                loadTripInfo();
            }).start();
        }
    }

    public void onPowerOnPressed() {
        showPressMessageWithTime("按『開機鍵』");
        GlobalState.dutyStatus = -5;
        GlobalState.dutyStatusLive.l(-5);
        this.eventBus.i(new AppEvent("TOGGLE_SOCKET", 1));
    }

    public void showBeepMessage(String str) {
        notifyUser("♂" + str);
        playSound("beep_1_20", 1);
    }

    public void showUpgradeNotification() {
        // The active time is recorded before notifying. Using the fixed id CODE_ERROR means a
        // repeated upgrade notice replaces the last one.
        GlobalState.setLastActiveTime(System.currentTimeMillis());
        Intent intent = new Intent(this, MainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("page", "ref_upgradepkg");
        bundle.putString("param", "{}");
        intent.putExtras(bundle);
        PendingIntent activity = PendingIntent.getActivity(this, 0, intent, 201326592);
        intent.setFlags(131072);
        Uri parse = Uri.parse("android.resource://" + getPackageName() + "/raw/" + "beep_5_20");
        postNotification("示範司機", "升級可接更多單", "getWork", false, true, CODE_ERROR, activity, parse);
    }

    public void evaluateOrderEta(JSONObject jSONObject, BidTask bidTask) {
        logDebug("執行ETA...");
        RouteTask taskCreate = RouteTask.create(this, new AbsAsyncTask.AsyncTaskCallback() {
            public void onSuccess(RouteInfo message) {
                float readFloat = Prefs.readFloat(DphTaskManager.this, Prefs.dphVarsPrefs, "cityMaxDistance", DistanceSettingsFragment.cityDistanceDefault);
                float readFloat2 = Prefs.readFloat(DphTaskManager.this, Prefs.dphVarsPrefs, "suburbMaxDistance", DistanceSettingsFragment.suburbDistanceDefault);
                float readFloat3 = Prefs.readFloat(DphTaskManager.this, Prefs.dphVarsPrefs, "autoMaxDistance", DistanceSettingsFragment.warningDistanceDefault);
                // The route result is bound before any decision, so every answer sent below
                // carries it.
                bidTask.bindBidInfo(message);
                // Auto-accept is checked first and returns at once, so none of the distance
                // rejections below apply to an order that qualifies. It needs last status 1, duty
                // ready, a busy order stage, no short text, an allowed flag, and the
                // autoMaxDistance check with jamUpTo1.
                if (GlobalState.getLastStatus() == 1 && GlobalState.isDutyReady() && GlobalState.isOrderStageBusy() && !bidTask.hasShortText() && RideRules.isFlagAllowed(DphTaskManager.this, bidTask.getDflag2()) && RideRules.isWithinRange(message.getDistance(), readFloat3, bidTask.getJamUpTo1())) {
                    bidTask.setAnswer("1");
                    bidTask.setAutobid(true);
                    BookingMessages.sendLdphFromTask(DphTaskManager.this, bidTask);
                    return;
                }
                // Classes below 40 are checked against the city limit and the rest against the
                // suburb limit. A null jSONObject skips both rejections, so such an order always
                // goes on to be shown or queued.
                if (bidTask.getClassNo() < 40 && !RideRules.isWithinRange(message.getDistance(), readFloat, bidTask.getJamUpTo2()) && jSONObject != null) {
                    bidTask.setAnswer("e");
                    BookingMessages.sendLdphFromTask(DphTaskManager.this, bidTask);
                    // Distance is in metres and the limit in km, so the hint covers only orders
                    // just past the limit. With cityMaxDistance 5, orders up to 7000 m get the
                    // hint and farther ones are rejected silently. isHintDue and setLastUpdate
                    // keep the hint from repeating too often.
                    if ((2.0F + readFloat) * 1000.0F >= message.getDistance() && RideRules.isHintDue()) {
                        // The limit printed is the setting times jamUpTo2, not the raw setting.
                        DphTaskManager.this.notifyUser(String.format(Locale.TRADITIONAL_CHINESE, "▼%s 單%.1f公里超過市區%.1f距離上限調高距離可看", DateFormats.formatTimeNow(), Float.valueOf(message.getDistance() / 1000.0F), Double.valueOf(readFloat * bidTask.getJamUpTo2())));
                        RideRules.setLastUpdate(System.currentTimeMillis());
                        return;
                    }
                } else {
                    if (bidTask.getClassNo() < 40 || RideRules.isWithinRange(message.getDistance(), readFloat2, bidTask.getJamUpTo2()) || jSONObject == null) {
                        // When neither the main screen nor the popup is visible, the order is
                        // announced with a sound and answered "q" (queued, to be reread) rather
                        // than shown.
                        if (!MainActivity.isActive && !DphPopupActivity.isShowing) {
                            if (GlobalState.getLastStatus() == 1) {
                                DphTaskManager.this.showAndBeep(bidTask.getSubtitle(), bidTask.getMdtMessage(), bidTask.getNote());
                                DphTaskManager.this.showStarMessage(bidTask.getAddr());
                            } else {
                                DphTaskManager.this.showAndBeep(bidTask.getSubtitle(), bidTask.getMdtMessage(), bidTask.getNote());
                            }
                            bidTask.setAnswer("q");
                            bidTask.setQueued(true);
                            bidTask.setReread(true);
                            BookingMessages.sendLdphFromTask(DphTaskManager.this, bidTask);
                            return;
                        }
                        DphTaskManager.this.dispatchOrderToUi(bidTask);
                        return;
                    }
                    bidTask.setAnswer("e");
                    BookingMessages.sendLdphFromTask(DphTaskManager.this, bidTask);
                    if ((2.0F + readFloat2) * 1000.0F >= message.getDistance() && RideRules.isHintDue()) {
                        DphTaskManager.this.notifyUser(String.format(Locale.TRADITIONAL_CHINESE, "▼%s 單%.1f公里超過郊外%.1f距離上限調高距離可看", DateFormats.formatTimeNow(), Float.valueOf(message.getDistance() / 1000.0F), Double.valueOf(readFloat2 * bidTask.getJamUpTo2())));
                        RideRules.setLastUpdate(System.currentTimeMillis());
                    }
                }
            }

            @Override
            public void onResult(Object result) {
                onSuccess((RouteInfo) result);
            }

            @Override
            public void onFail(String str) {
                // A failed route lookup skips every distance rule and passes the order straight to
                // the UI path.
                DphTaskManager.this.dispatchOrderToUi(bidTask);
            }
        });
        // Work id and bid type are passed only to the OSM implementation. Other route tasks get
        // just origin and destination.
        if (taskCreate instanceof OsmRouteTask) {
            OsmRouteTask osmRouteTask = (OsmRouteTask) taskCreate;
            osmRouteTask.setWorkId(bidTask.getWid());
            osmRouteTask.setBidType(bidTask.getCmd());
        }
        taskCreate.setOrigin(new LatLng(GlobalState.getCurrentLatitude(), GlobalState.getCurrentLongitude()));
        taskCreate.setDestination(bidTask.getLatLng());
        taskCreate.executeInBackground();
    }

    public void onRestPressed() {
        sendGgsCmd("A0///");
        GlobalState.fareType = 1;
        scheduleWait(20L, "waitBA0");
        showPressMessageWithTime("按『休息鍵』");
        sendStatusCmd("STS", "");
    }

    public void showStarMessage(String str) {
        showStarMessageWithBeep(true, str);
    }

    public void pullInstantOrders(JSONObject jSONObject) {
        if (!GlobalState.isListDispatchPopupShowing() && GlobalState.extraInfo == null && this.pendingList.isEmpty() && !GlobalState.isGpsReady() && ActivityLifecycleTracker.isInForeground()) {
            JSONObject optJSONObject = jSONObject.optJSONObject("data");
            boolean optBoolean = false;
            final boolean z = optJSONObject != null && optJSONObject.optBoolean("isFromNotify");
            if (optJSONObject != null && optJSONObject.optBoolean("isFromSocket")) {
                optBoolean = true;
            }
            logDebug("isFromNotify: " + (z));
            logDebug("isFromSocket: " + optBoolean);
            final boolean z2 = optBoolean;
            new Thread(() -> {
                pullNearbyOrders(z, z2);
            }).start();
            return;
        }
        logDebug("拉即時單駁回...");
        GlobalState.dataCollector.resume();
    }

    public void onMealOrderPressed() {
        sendEncryptedCmd("MY/sos/2");
        playAlertBeep("發訂餐");
    }

    public void showStarMessageWithBeep(boolean z, String str) {
        showMessage("★" + str, 1);
        if (z) {
            playSound("beep_5_20", 1);
        }
    }

    public void postMqttEvent(String str, String str2, String str3) throws JSONException {
        c_2.c().i(MqttTopicFetcher.Companion.create(str, str2, str3));
    }

    public void playSound(String str, final int i) {
        try {
            Uri parse = Uri.parse("android.resource://" + getPackageName() + "/raw/" + str);
            // The previous player has its listeners removed and is released before a new one is
            // made, so only one alertPlayer exists at a time.
            MediaPlayer mediaPlayer = this.alertPlayer;
            if (mediaPlayer != null) {
                mediaPlayer.setOnCompletionListener(null);
                this.alertPlayer.setOnPreparedListener(null);
                this.alertPlayer.reset();
                this.alertPlayer.release();
                this.alertPlayer = null;
            }
            // The one-element array is a counter the prepare and completion lambdas both change.
            // It is passed to onRepeatFinished together with the requested count i.
            final int[] iArr = {0};
            // MediaPlayer.create returns null when the resource cannot be opened. The next call
            // then throws, the catch below logs it, and alertPlayer stays null.
            MediaPlayer create = MediaPlayer.create(this, parse);
            this.alertPlayer = create;
            create.setAudioStreamType(3);
            this.alertPlayer.setOnPreparedListener((mp) -> {
                iArr[0]++;
                mp.start();
            });
            this.alertPlayer.setOnCompletionListener((MediaPlayer mp) -> {
                onRepeatFinished(iArr, i, mp);
            });
            this.alertPlayer.setOnErrorListener((mp, what, extra) -> onPlayerError(mp, what, extra));
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    public void clearUrgentMessage() {
        // The globals are cleared first, so the values stored below are the cleared ones: an empty
        // phone and two zeros.
        GlobalState.contactPhone = "";
        GlobalState.cancelCount = 0;
        GlobalState.lastErrorCode = 0;
        sendGgsCmd("Al/2");
        showBeepMessage("按了『警訊下傳』");
        sendStatusCmd("STS", "");
        SettingsStore.putString2(this.prefs, "sts_urgent_msg", GlobalState.contactPhone);
        SettingsStore.putInt2(this.prefs, "sts_urgent_msg_on", GlobalState.cancelCount);
        SettingsStore.putInt2(this.prefs, "sts_urgent_msg_offcar", GlobalState.lastErrorCode);
    }

    public void showStarLogMessage(boolean z, String str, int i, int i2, String str2) {
        addLogWithMask("★" + str, i, i2, str2);
        if (z) {
            playSound("beep_5_20", 1);
        }
    }

    public void stopAlertPlayback() {
        MediaPlayer mediaPlayer;
        // Only alertPlayer2 is reset, and only while audioActive is set. It is reset, not
        // released, so it can be used again, and the flag is cleared either way.
        if (this.audioActive && (mediaPlayer = this.alertPlayer2) != null) {
            mediaPlayer.setOnPreparedListener(null);
            this.alertPlayer2.setOnCompletionListener(null);
            this.alertPlayer2.reset();
        }
        this.audioActive = false;
    }

    public void handlePopupClose(JSONObject jSONObject) {
        DphUiCallback dphUiCallback = this.uiCallback;
        if (dphUiCallback != null) {
            dphUiCallback.clearPopup();
        }
    }

    public void sendGpsReport(String str, String str2, int i) {
        cancelTimer(GlobalState.lastTopic);
        // Layout: H0/<str>/<time>/<mapTile>/gps, then the GPS string, then start and end
        // country/area/city and route distance, then str2 and i.
        String str3 = "H0/" + str + "/" + DateFormats.formatCompactNow() + "/" + GlobalState.mapTile + "/gps";
        String str4 = buildGpsString();
        String str5 = "/" + GlobalState.routeManager.startCountry + "/" + GlobalState.routeManager.startArea + "/" + GlobalState.routeManager.startCity
                + "/" + GlobalState.routeManager.endCountry + "/" + GlobalState.routeManager.endArea
                + "/" + GlobalState.routeManager.endCity + "/" + GlobalState.routeManager.routeDistance;
        sendCmdStr("ggs", false, str3 + str4 + str5 + "/" + str2 + "/" + i);
    }

    public void handlePopupDismiss(JSONObject jSONObject) {
        DphUiCallback dphUiCallback = this.uiCallback;
        if (dphUiCallback != null) {
            dphUiCallback.clearPopup();
        }
    }

    /**
     * Shows the next queued dispatch popup, or asks for the order list when the queue is empty.
     */
    public synchronized void processPopup() {
        Log.d(this.tag, "Processing Popup");
        // The list popup being open while not busy blocks every popup from this queue.
        if (!GlobalState.isBusy() && GlobalState.isListDispatchPopupShowing()) {
            Log.d("LIST_MANAGER", "process popup.");
            return;
        }
        // While busy with the list popup open, a queued popup waits if the queue is empty or its
        // head is of type "B1". Any other head type still reaches the checks below.
        if (GlobalState.isBusy() && GlobalState.isListDispatchPopupShowing() && (this.pendingList.isEmpty() || ((JSONObject) this.pendingList.get(0)).optString("type").equals("B1"))) {
            return;
        }
        if (DphPopupActivity.isShowing) {
            return;
        }
        if (popupState == 0) {
            if (!this.pendingList.isEmpty()) {
                // popupState moves to 1 before the popup is shown, so a call that arrives
                // meanwhile takes the updatePopupState branch and cannot show the same head twice.
                // The head is read with get(0), not removed, so it stays queued until something
                // else takes it out.
                popupState = 1;
                Log.d("POPUP_INFO", "popupState = TRY_PUSH & set popup info");
                GlobalState.extraInfo = (JSONObject) this.pendingList.get(0);
                showOldestPop();
                updatePopupState();
            } else {
                // With an empty queue, a stored pendingData is handed to the listener first. A
                // list request is posted only when there is no such data, and only in the
                // busy-and-ready or idle-and-on-duty states.
                DispatchListener dispatchListener = this.dispatchListener;
                if (dispatchListener != null && this.pendingData != null) {
                    dispatchListener.onAssign(this.pendingData);
                } else if (GlobalState.isDutyReady() && GlobalState.isOrderStageBusy()) {
                    EventMessage getListBidEvent2 = CommandFactory.buildGetListBidEvent(false, false);
                    postToMain(getListBidEvent2.payload);
                } else if (GlobalState.isOrderStageIdle() && GlobalState.isOnDuty()) {
                    EventMessage getListBidEvent3 = CommandFactory.buildGetListBidEvent(false, false);
                    postToMain(getListBidEvent3.payload);
                }
            }
        } else if (popupState == 1) {
            updatePopupState();
        }
    }

    public void onWorkStartPressed() {
        showPressMessageWithTime("按『上班鍵』");
        GlobalState.syncing = false;
        resetState();
    }

    public void evaluateListOrderEta(JSONObject jSONObject, BidTask bidTask) {
        RouteTask taskCreate = RouteTask.create(this, new AbsAsyncTask.AsyncTaskCallback() {
            public void onSuccess(RouteInfo message) {
                float readFloat = Prefs.readFloat(DphTaskManager.this, Prefs.dphVarsPrefs, "cityMaxDistance", DistanceSettingsFragment.cityDistanceDefault);
                float readFloat2 = Prefs.readFloat(DphTaskManager.this, Prefs.dphVarsPrefs, "suburbMaxDistance", DistanceSettingsFragment.suburbDistanceDefault);
                float readFloat3 = Prefs.readFloat(DphTaskManager.this, Prefs.dphVarsPrefs, "autoMaxDistance", DistanceSettingsFragment.warningDistanceDefault);
                if (GlobalState.getLastStatus() == 1 && GlobalState.isDutyReady() && GlobalState.isOrderStageBusy() && !bidTask.hasShortText() && RideRules.isFlagAllowed(DphTaskManager.this, bidTask.getDflag2()) && RideRules.isWithinRange(message.getDistance(), readFloat3, bidTask.getJamUpTo1())) {
                    bidTask.setAnswer("1");
                    bidTask.setAutobid(true);
                    BookingMessages.sendLdphFromTask(DphTaskManager.this, bidTask);
                    return;
                }
                // Unlike evaluateOrderEta, there is no null check on jSONObject here, so the
                // distance rejections always apply.
                if (bidTask.getClassNo() < 40 && !RideRules.isWithinRange(message.getDistance(), readFloat, bidTask.getJamUpTo2())) {
                    bidTask.setAnswer("e");
                    BookingMessages.sendLdphFromTask(DphTaskManager.this, bidTask);
                    if ((2.0F + readFloat) * 1000.0F >= message.getDistance() && RideRules.isHintDue()) {
                        DphTaskManager.this.notifyUser(String.format(Locale.TRADITIONAL_CHINESE, "▼%s 單%.1f公里超過市區%.1f距離上限調高距離可看", DateFormats.formatTimeNow(), Float.valueOf(message.getDistance() / 1000.0F), Double.valueOf(readFloat * bidTask.getJamUpTo2())));
                        RideRules.setLastUpdate(System.currentTimeMillis());
                        return;
                    }
                } else {
                    if (bidTask.getClassNo() < 40 || RideRules.isWithinRange(message.getDistance(), readFloat2, bidTask.getJamUpTo2())) {
                        // In the list variant an order that passes the distance rules is not shown
                        // directly. A list refresh is requested instead, and the same happens when
                        // the route lookup fails.
                        EventMessage getListBidEvent2 = CommandFactory.buildGetListBidEvent(false, true);
                        DphTaskManager.dispatchObject(DphTaskManager.this, getListBidEvent2.payload);
                        return;
                    }
                    bidTask.setAnswer("e");
                    BookingMessages.sendLdphFromTask(DphTaskManager.this, bidTask);
                    if ((2.0F + readFloat2) * 1000.0F >= message.getDistance() && RideRules.isHintDue()) {
                        DphTaskManager.this.notifyUser(String.format(Locale.TRADITIONAL_CHINESE, "▼%s 單%.1f公里超過郊外%.1f距離上限調高距離可看", DateFormats.formatTimeNow(), Float.valueOf(message.getDistance() / 1000.0F), Double.valueOf(readFloat2 * bidTask.getJamUpTo2())));
                        RideRules.setLastUpdate(System.currentTimeMillis());
                    }
                }
            }

            @Override
            public void onResult(Object result) {
                onSuccess((RouteInfo) result);
            }

            @Override
            public void onFail(String str) {
                EventMessage getListBidEvent2 = CommandFactory.buildGetListBidEvent(false, true);
                DphTaskManager.dispatchObject(DphTaskManager.this, getListBidEvent2.payload);
            }
        });
        if (taskCreate instanceof OsmRouteTask) {
            OsmRouteTask osmRouteTask = (OsmRouteTask) taskCreate;
            osmRouteTask.setWorkId(bidTask.getWid());
            osmRouteTask.setBidType(bidTask.getCmd());
        }
        taskCreate.setOrigin(new LatLng(GlobalState.getCurrentLatitude(), GlobalState.getCurrentLongitude()));
        taskCreate.setDestination(bidTask.getLatLng());
        taskCreate.executeInBackground();
    }

    public void dispatchOrderToUi(BidTask bidTask) {
        if (isBusy()) {
            GlobalState.dataCollector.resume();
            bidTask.setAnswer("q");
            bidTask.setQueued(true);
            bidTask.setReread(true);
            BookingMessages.sendLdphFromTask(this, bidTask);
        } else if (this.uiCallback != null) {
            // The send time is stamped before showing, so a second order inside the same window is
            // queued with "q" instead of shown. When not busy and uiCallback is null, the order is
            // neither shown nor answered.
            if (GlobalState.isLastSendExpired(System.currentTimeMillis())) {
                GlobalState.setLastSendTime(System.currentTimeMillis());
                this.uiCallback.showOrder(bidTask);
                return;
            }
            GlobalState.dataCollector.resume();
            bidTask.setAnswer("q");
            bidTask.setQueued(true);
            bidTask.setReread(true);
            BookingMessages.sendLdphFromTask(this, bidTask);
        }
    }

}
