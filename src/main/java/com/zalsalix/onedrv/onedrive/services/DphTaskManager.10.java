package com.zalsalix.onedrv.onedrive.services;

import app.log.MessageWriter;
import app.log.PostLogWriter;
import app.log.LogWriter;

import order.OrderInfo;

import app.trip.StopList;
import app.trip.AdditionService;
import app.trip.Stop;

import app.state.GlobalState;
import app.state.BookingMessages;
import app.state.SettingsStore;

import events.BaseUpCommand;
import events.AppEvent;
import events.EventMessage;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;

import app.analytics.CommandFactory;
import app.bid3.BidTask;
import app.res.DistanceSettingsFragment;
import app.task3.RangeSetTask;
import delivery.DeliveryEvent;
import register.PakJoin;

import com.google.android.gms.maps.model.LatLng;
import com.zalsalix.onedrv.onedrive.MainApplication;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.chatting.utils.ChatManager;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.WarmUpTask;

import chat.MqttManager;
import chat.store.ChatDatabase;
import storage.DatabaseHelper;

import app.net2.AudioRecorder;
import app.net2.FixFareTask;
import app.net2.TripPointTask;
import app.net2.JsonMessages;
import app.net2.DateFormats;
import app.net2.GeoDistance;
import app.net2.RideRules;
import app.net2.PrefsHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import logging.Logger2;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import t8.u0_2;
import t8.w0_2;

  /**
   * Bound and started service that keeps the dispatch state in GlobalState, relays outbound
   * commands as BaseUpCommand events on the EventBus, and calls back into whichever UI listeners
   * are registered. Every listener may be null, so each callback is guarded.
   */
  public class DphTaskManager extends Service {
  /**
   * Set by onStartCommand and cleared in onDestroy. It is static and volatile so other components
   * can read it without a reference to the instance.
   */
  public static volatile boolean running = false;
  public static volatile int popupState = 0;
  public static int notificationId = 110000;
  public static int CODE_ABORT = 110001;
  public static int CODE_CLEAR_POP = 110002;
  public static int CODE_ERROR = 110003;
  public static int CODE_RETRY = 110004;
  public static int CODE_CANCEL = 110005;
  private final String tag = DphTaskManager.class.getSimpleName();
    u0_2 coroutineScope = w0_2.a(null);
   private t8.K_2 disposable = null;
  /**
   * Maps a timer name to its CountDownTimer. cancelTimer and getTimer look up by the same name.
   */
  private final HashMap timers;
  private final HashSet ackCommands = new HashSet<>();
  /**
   * Queue of pending pop JSONObjects, each keyed by "workid". The oldest entry is at index 0.
   */
  private final ArrayList pendingList;
  private PostLogWriter socketHelper;
  private MessageWriter locationHelper;
   private LogWriter dataStore;
   private JSONObject pendingData;
  private DispatchListener dispatchListener;
  private AlertListener alertListener;
  private CallbackListener callbackListener;
   private ReadyCallback authListener;
  private DataListener messageListener;
  private DoneListener bidCallback;
  private FlagListener alarmListener;
  private MapListener mapListener;
  private DataCallback dataListener;
   private AuxListener auxListener;
  private ErrorCallback infoListener;
  private ActionCallback actionListener;
  private DphUiCallback uiCallback;
  private RefreshCallback alertCallback;
  private ExitCallback exitCallback;
   private DphListener commandListener;
   SharedPreferences prefs;
   Handler uiHandler;
  MediaPlayer alertPlayer;
  MediaPlayer alertPlayer2;
   private EventBus eventBus;
   private final IBinder binder;
  private Handler delayHandler;
  private Handler timeoutHandler;
  private Handler mainHandler;
   boolean alertPlaying;
   boolean audioActive;
   AudioRecorder audioHelper;
  FixFareTask.FixFareListener lastAckArgs;
    TripPointTask.PointListener bindingListener;
    FixFareTask.FixFareListener cachedCallback;

  /**
   * Returns the service to its idle state. Pending main-handler tasks are cancelled first, so the
   * wait scheduled below is the only delayed message left.
   */
  public void resetState() {
    cancelPendingTasks();
    GlobalState.dutyStatus = -2;
    GlobalState.dutyStatusLive.l(-2);
    GlobalState.dispatchMode = 0;
    GlobalState.fareType = 0;
    SettingsStore.saveSettings(prefs);
    // routeStep is the value of the last "sts_socket_ok" event. Only when it equals 1 are the
    // greeting commands sent and the duty status raised from -2 to -1, with the shorter 15 s wait.
    // Any other value falls back to a 30 s "waitLink" wait.
    if (GlobalState.routeStep == 1) {
      sendGgsCmd("ADPID/" + GlobalState.carModel + "//" + this.getString(R.string.app_version_code));
      sendGgsCmd("Abt");
      sendGgsCmd("Abr");
      sendRecordStatus();
      GlobalState.dutyStatus = -1;
      GlobalState.dutyStatusLive.l(-1);
      GlobalState.chatUnread = 0;
      GlobalState.cancelReason = 0;
      GlobalState.retryAttempt = 0;
      GlobalState.uploadingFlag = false;
      GlobalState.mapTile = "";
      // Persists the two counters just zeroed above, so they must be reset before these writes.
      SettingsStore.putInt2(prefs, "sts_show_hurry", GlobalState.chatUnread);
      SettingsStore.putInt2(prefs, "sts_show_abort", GlobalState.cancelReason);
      resetPaidState();
      GlobalState.chatMessages.clear();
      GlobalState.lastNotice = "";
      scheduleWait(15L, "waitBA1");
    } else {
      scheduleWait(30L, "waitLink");
    }

    // The trip holders are replaced with new empty objects rather than cleared. Callers that need
    // the old stops or mapTile have to read them before calling this.
    this.sendStatusCmd("STS", "");
    GlobalState.notifyManager.reset();
    GlobalState.orderManager = new StopList();
    GlobalState.routeManager = new OrderInfo();
    GlobalState.chatManager = new AdditionService();
    GlobalState.isPendingRefresh = false;
    GlobalState.lastRefreshTime = 0L;
    GlobalState.lastOrderState = "";
    PrefsHelper.writeBoolean(this, PrefsHelper.dphVarsPrefs, "ignoreOffCarAddress", GlobalState.isPendingRefresh);
    PrefsHelper.writeLong(this, PrefsHelper.dphVarsPrefs, "ignoreOffCarAddressTimestamp", GlobalState.lastRefreshTime);
    PrefsHelper.writeString(this, PrefsHelper.dphVarsPrefs, "auto_answer_wid", "");
    PrefsHelper.writeString(this, PrefsHelper.dphVarsPrefs, "auto_go_answer_wid", "");
    PrefsHelper.writeString(this, PrefsHelper.dphVarsPrefs, "auto_wait_answer_wid", "");
    PrefsHelper.writeString(this, PrefsHelper.dphVarsPrefs, "auto_late_answer_wid", "");
  }

    public void onRideStopped(JSONObject msg) {
        if (mapListener != null) {
            mapListener.onMapClick();
            mapListener.onBidTimeout();
        }
    }

public void handleFlagUpdate(JSONObject json) throws JSONException {
      if (alarmListener != null) {
          // A missing "data" object throws JSONException. A missing argStr defaults to "0", and
          // only the exact string "1" turns the flag on.
          String argStr = json.getJSONObject("data").optString("argStr", "0");  boolean state = argStr.equals("1");
          alarmListener.onStateChanged(state);
      }
  }

  public void handleDismiss(JSONObject table) {
      if (uiCallback != null) {
          uiCallback.clearUi();
      }
  }

    public void showNotification(String str, String info, String type, boolean autoAnswer) {
        dispatchNotification(str, info, type, autoAnswer, bindingListener);
    }

public void handleAlertMessage(JSONObject json) throws JSONException {
      JSONObject data = json.getJSONObject("data");
      String title = data.getString("title");
      String message = data.getString("message");
      if (uiCallback != null) {
          uiCallback.showPrompt(title, message);
      }
  }

    /**
     * When autoAnswer is set, the request variant is used; otherwise the send variant is used.
     * Both receive the same callback.
     */
    public void dispatchNotification(String str, String popup, String type, boolean autoAnswer, TripPointTask.PointListener callback) {
        if (autoAnswer) {
            requestWithCallback(str, popup, type, callback);
        } else {
            sendWithCallback(str, popup, type, callback);
        }
    }

  public void switchToOffline() {
    cancelPendingTasks();
    // -6 marks the offline state. The socket toggle event is posted with value 0 after the
    // "A0/<compact time>/1/" command has been queued.
    GlobalState.dutyStatus = -6;
    GlobalState.dutyStatusLive.l(-6);
    sendGgsCmd("A0/" + DateFormats.formatCompactNow() + "/1/");
    eventBus.post(new AppEvent("TOGGLE_SOCKET", 0));
    this.sendStatusCmd("STS", "");
  }

    /**
     * Removes every matching entry, not just the first. The i-- re-checks the index that the next
     * element shifted into after a removal, so adjacent duplicates are not skipped.
     */
    public void removeFromList(String workId) {
        for (int i = 0; i < GlobalState.notifyList.size(); ++i) {
            if (workId.equals(GlobalState.notifyList.get(i))) {
                GlobalState.notifyList.remove(i);
                i--;
            }
        }
    }

    public void playWarningBeep(String message) {
        this.sendMessageToServer("※" + DateFormats.formatTimeNow() + " " + message);
        playSound("beep_5_20", 1);
    }

    /**
     * FIFO: takes the entry at index 0 out of the queue. When the queue is empty it only logs "No
     * Data".
     */
    public void showOldestPop() {
        JSONObject next = null;
        if (!pendingList.isEmpty()) {
            next = (JSONObject) pendingList.get(0);
            pendingList.remove(0);
        }
        logMessage("Take oldest pop to show. (" + (next == null ? "No Data" : next.optString("workid")) + ")");
    }

    public void playAlertBeep(String message) {
        sendMessageToServer("♂" + message);
        playSound("beep_1_20", 1);
    }

    public DispatchListener getRideListener() {
        return dispatchListener;
    }

    /**
     * The notification is cancelled whenever the queue ends up empty, including when it was
     * already empty before the call.
     */
    public void removeOldestNotification() {
        if (!pendingList.isEmpty()) {
            pendingList.remove(0);
        }
        if (pendingList.isEmpty()) {
            cancelNotification(notificationId);
        }
        logMessage("remove oldest notification pop.");
    }

    public void playStarBeep(String message) {
        sendMessageToServer("★" + message);
        playSound("beep_712_1", 1);
    }

    public MapListener getMapListener() {
        return mapListener;
    }

    public void clearPendingData() {
        pendingData = null;
    }

    public void sendMessage(String workId, String message) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("svcId", workId);
            obj.put("msg", message);
            obj.put("isMark", 0);
            socketHelper.enqueue(obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public CallbackListener getChatListener() {
        return callbackListener;
    }

    /**
     * An unknown name is a no-op. A found timer is cancelled and also dropped from the map, so a
     * later getTimer returns null.
     */
    public void cancelTimer(String name) {
        CountDownTimer timer = (CountDownTimer) timers.get(name);
        if (timer != null) {
            Log.d("DPH_TIMER", "remove Timer: \t" + name);
            timer.cancel();
            timers.remove(name);
        }
    }

    public DphListener getVoiceListener() {
        return commandListener;
    }

    public void removeWorkNotification(String workId) {
        removeNotificationByWorkId(workId);
        if (pendingList.isEmpty()) {
            cancelNotification(notificationId);
        }

    }

    /**
     * The debug event is posted before any check, so every click is reported. Every path that does
     * not request the bid list clears the fence flag.
     */
    public void handleNotificationClick(JSONObject table) throws JSONException {
        JSONObject args = new JSONObject();
        args.put("action", "notification_click");
        BaseUpCommand debugCommand = CommandFactory.buildDebugJson("dbg", "ggs", "DBG_LWID", args, false, true);
        EventBus.getDefault().post(debugCommand);
        // A bid-list request is only made when nothing is busy and extraInfo is null. The fence
        // flag is passed to the request unchanged.
        if (!isBusy() && GlobalState.extraInfo == null) {
            if ((GlobalState.isOffDutyIdle() || GlobalState.isDutyModeFive()) && GlobalState.isOnDuty()) {
                postToMain(CommandFactory.buildGetListBidEvent(GlobalState.isFenceActive(), false).payload);
            } else if (GlobalState.isDutyReady() && GlobalState.isOrderStageBusy()) {
                postToMain(CommandFactory.buildGetListBidEvent(GlobalState.isFenceActive(), false).payload);
            } else {
                GlobalState.setFenceActive(false);
            }
        } else {
            GlobalState.setFenceActive(false);
        }
    }

    public void uploadGgsJson(String value, String detail, boolean flag) {
        sendUpJson(value, "ggs", flag, detail);
    }

    public DoneListener getStateListener() {
        return bidCallback;
    }

    /**
     * Removes at most the first entry whose "workid" matches. The break is required: the list is
     * modified directly rather than through the iterator, so continuing to iterate an ArrayList
     * would throw ConcurrentModificationException.
     */
    public boolean removeNotificationByWorkId(String workId) {
        boolean removed = false;
        Iterator iterator = pendingList.iterator();
        while (iterator.hasNext()) {
            JSONObject next = (JSONObject) iterator.next();
            if (workId.equals(next.optString("workid"))) {
                pendingList.remove(next);
                removed = true;
                break;
            }
        }
        // Runs even when nothing was removed, so an empty queue always clears the notification.
        if (pendingList.isEmpty()) {
            cancelNotification(notificationId);
        }
        logMessage("remove notification & pop with work id. (" + workId + ")");
        return removed;
    }

    /**
     * Builds {"info":{"svcid":"dph"},"data":{"cmd":cmd,"argStr":argStr}}. The object is posted
     * even if a put failed, so a partially built message can reach postToMain.
     */
    public void sendStatusCmd(String cmd, String argStr) {
        JSONObject info = new JSONObject();
        JSONObject data = new JSONObject();
        JSONObject outer = new JSONObject();
        try {
            info.put("svcid", "dph");
            data.put("cmd", cmd);
            data.put("argStr", argStr);
            outer.put("info", info);
            outer.put("data", data);
        } catch (JSONException e) {
            Logger2.error(e);
        }
        postToMain(outer);
    }

    public void uploadGgsStr(String value, String detail, boolean flag) {
        sendUpStr(value, "ggs", flag, detail);
    }

    public void sendCmdStr(String svcId, boolean isMark, String value) {
        sendUpStr("dph", svcId, isMark, value);
    }

    public DphUiCallback getUiListener() {
        return uiCallback;
    }

    public void sendGgsCmd(String detail) {
        sendCmdStr("ggs", false, detail);
    }

    public ReadyCallback getAuthListener() {
        return authListener;
    }

    /**
     * An empty detail sends cmd alone; otherwise detail comes first. For example, cmd "X" with
     * detail "Y" sends "Y/X". A null detail throws NullPointerException.
     */
    public void sendPathCmd(String cmd, String detail) {
        if (detail.equals(""))
            sendGgsCmd(cmd);
        else
            sendGgsCmd(detail + "/" + cmd);
    }

    /**
     * Delay is given in seconds and converted to milliseconds, so 15 becomes 15000 ms. The task is
     * posted on mainHandler, so cancelPendingTasks and onDestroy drop it before it fires.
     */
    public void scheduleWait(long delaySec, final String event) {
        Log.d("AUTO_BID", "wait event:" + event);
        JSONObject outer = new JSONObject();
        JSONObject info = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            info.put("svcid", "dph");
            data.put("cmd", "T");
            data.put("argStr", event);
            outer.put("info", info);
            outer.put("data", data);
        } catch (JSONException e) {
            Logger2.error(e);
        }
        mainHandler.postDelayed(() -> handleSystemMessage(outer), delaySec * 1000);
    }

    public ActionCallback getCallbackListener() {
        return actionListener;
    }

    public void sendUpCmdJson(String svcId, String cmd, JSONObject data) {
        eventBus.post(new BaseUpCommand("sBaseUpCmdJson", svcId, cmd, data.toString(), false));
    }

    /**
     * Same path as sendGgsCmd except isMark is true.
     */
    public void sendEncryptedCmd(String detail) {
        sendCmdStr("ggs", true, detail);
    }

    /**
     * Clears every callback and message on mainHandler, including waits queued by scheduleWait.
     * delayHandler is not touched here.
     */
    public void cancelPendingTasks() {
        mainHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public IBinder onBind(Intent table) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        StringBuilder sbLog = new StringBuilder();
        sbLog.append("DphServiceManager Create. ");
        sbLog.append(toString());
        String s=  "CREATED";
        Logger2.log(sbLog.toString());
        GlobalState.isNetworkAllowed = true;
        GlobalState.dutyStatus = -5;
        GlobalState.dutyStatusLive.l(-5);
        Log.d(tag, s);
        eventBus = EventBus.getDefault();
        eventBus.register(this);
        locationHelper = MessageWriter.getInstance(this);
        dataStore = LogWriter.getInstance(this);
        socketHelper = PostLogWriter.getInstance(this);

        initEventThread();
        initTimerThreads();
        AudioRecorder.deleteOldRecordings(this);
        loadSvcIds();
        // The same preference file name is used again in onStartCommand, so both must stay
        // identical.
        s = "DPH_VARS";
        disposable = t8.L_2.a(t8.a0_2.b().B(coroutineScope));

        prefs = this.getSharedPreferences(s, 0);
        SettingsStore.loadSettings(prefs);

        if (MainApplication.Companion.getInstance().getNotification() == null) {
            this.stopSelf();
        }

        // Set after the settings load, so this value overrides whatever was loaded.
        GlobalState.unreadCount = 1;

        new WarmUpTask(this.getApplicationContext());
        new RangeSetTask(this).execute();

        eventBus.post(new EventMessage(JsonMessages.dphCommand("MJ", "")));
        eventBus.post(new EventMessage(JsonMessages.buildMsgCommand("UPDATE", GlobalState.scoreText, GlobalState.serverTag)));
        eventBus.post(new EventMessage(JsonMessages.buildCommand("system", "ASK_UPLOAD_RECORD_LIST", "")));
        DatabaseHelper.getInstance(this.getApplicationContext()).refresh();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared first so a later onStartCommand treats the next start as fresh rather than as a
        // restart.
        running = false;
        cancelPendingTasks();
        GlobalState.extraInfo = null;
        pendingList.clear();
        // Both handlers are cleared before unregistering from the EventBus, so no delayed or
        // incoming message runs against the destroyed service.
        delayHandler.removeCallbacksAndMessages(null);
        eventBus.unregister(this);
        stopForeground(true);
        Log.d(tag, "DESTROYED");
        ((MainApplication) getApplication()).cancelKeepAliveNotification();
        stopPopupVoice();
        cancelPendingTask();

        GlobalState.isSignedIn = false;
        GlobalState.isGpsAllowed = true;
        StringBuilder sb = new StringBuilder();
        sb.append("DphServiceManager Destroy. ");
        sb.append(toString());
        Logger2.log(sb.toString());
        w0_2.c(disposable.g(), null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Settings are reloaded only when the service was already running, i.e. a repeat start. On
        // a first start onCreate has just loaded them.
        if (running) {
            prefs = this.getSharedPreferences("DPH_VARS", 0);
            SettingsStore.loadSettings(prefs);
        }
        running = true;
        // If the process is killed, the system restarts the service and redelivers the last
        // intent.
        return START_REDELIVER_INTENT;
    }

    /**
     * POSTING mode runs on the poster's thread. Each case only stores a value and forwards status
     * commands through postToMain.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onStatusUpdates(AppEvent event) {
        String type = event.name;
        switch (type) {
            case "sts_gps_ok":
                GlobalState.messageCursor = event.value;
                sendStatusCmd("GPS", String.valueOf(event.value));
                sendStatusCmd("STS", "");
                break;
            case "sts_socket_ok":
                // resetState later checks this value against 1.
                GlobalState.routeStep = event.value;
                sendStatusCmd("CONN", String.valueOf(event.value));
                sendStatusCmd("STS", "");
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onTaskEvent(EventMessage event) {
        postToMain(event.payload);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Logger2.log("Task Remove DphTaskManager Service");

        MainApplication application = ((MainApplication) this.getApplication());
        application.unbindTaskManager();
        application.resetState();

        // -1 is AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM.
        AppCompatDelegate.setDefaultNightMode(-1);
        MqttManager.getInstance();
        MqttManager.destroyInstance();
        ChatManager.getInstance().finish();
        cancelNotification(CODE_ABORT);
        this.stopSelf();
    }

    public CountDownTimer getTimer(String name) {
        return (CountDownTimer) timers.get(name);
    }

    public void sendUpJson(String svcId, String cmdId, boolean isMark, String jsonInfo) {
        eventBus.post(new BaseUpCommand("sBaseUpCmdJson", svcId, cmdId, jsonInfo, isMark));
    }

    public void sendUpStr(String svcId, String cmd, boolean isMark, String detail) {
            eventBus.post(new BaseUpCommand("sBaseUpCmdStr", svcId ,cmd,detail, isMark));
    }

    public void playBeepTwenty() {
        playSound("beep_5_20", 1);
    }

    public void setResetListener(RefreshCallback listener){
        this.alertCallback = listener;
    }

    public void sendRequest2(String currState, String targetState, String phoneNum,
                             TripPointTask.PointListener pointListener) {
        try {
            new TripPointTask(currState, targetState, phoneNum, pointListener).start();
        } catch (JSONException e) {
            TripPointTask.logBuildError(e, currState, targetState, phoneNum);
        }
    }

    /**
     * Plays once when exactly one order is pending; otherwise repeats pollInterval times.
     */
    public void playSuccessBeep(boolean longVibrate) {
        String filename;
        if (longVibrate)
            filename = "beep_1234567_2";
        else
            filename = "beep_1234567_1";
        playRawSound(filename, GlobalState.pendingOrderCount == 1 ? 1 : GlobalState.pollInterval);
    }

    public void setNavListener(ExitCallback exitNavListener){
        this.exitCallback = exitNavListener;
    }

    public void playVoiceBc() {
        playRawResource("cmd_bc_voice");
    }

    public void setRideListener(DispatchListener listener) {
        dispatchListener = listener;
    }

    public void playVoiceBd() {
        playRawResource("cmd_bd_voice");
    }

    public void setMapListener(MapListener listener) {
        mapListener = listener;
    }

    public void playBeep300() {
        playSound("beep_1_300", 1);
    }

    public void notifyRideEnd() {
        if (dispatchListener != null) {
            dispatchListener.onDispatchFinish();
        }
    }

    public void playOffCarVoice() {
        playRawResource("offcar_voice");
    }

    public void setChatListener(CallbackListener listener) {
        callbackListener = listener;
    }

    /**
     * Either the chat listener being online or the voice listener being busy counts as busy.
     * Unregistered listeners count as not busy.
     */
    public boolean isBusy() {
        if (callbackListener != null && callbackListener.isOnline())
            return true;
        if (commandListener != null && commandListener.isBusy())
            return true;
        return false;
    }

    public void sendBookCmd(String cmd, boolean b, String d) {
        sendUpJson("book", cmd, b, d);
    }

    public void playOnCarVoice() {
        playRawResource("oncar_voice");
    }

    public void setAuxListener(AuxListener listener) {
        auxListener = listener;
    }

    public void notifyAuxEnd() {
        if (auxListener != null) {
            auxListener.onDone();
        }
    }

    /**
     * Same repeat rule as playSuccessBeep. The long flag selects a different file here than in
     * playSuccessBeep.
     */
    public void playBeepFlag(boolean longVibrate) {
        String filename;
        if (longVibrate)
            filename = "beep_1234567_1";
        else
            filename = "beep_5671_160";
        playSound(filename, GlobalState.pendingOrderCount == 1 ? 1 : GlobalState.pollInterval);
    }

    public void setVoiceListener(DphListener listener) {
        commandListener = listener;
    }

    /**
     * Rejects a bid that is out of range, then throttles wake-ups. A speedScale below 1 uses the
     * Manhattan distance unscaled; otherwise the straight-line metres are multiplied by
     * speedScale. For example, 1000 m at a scale of 1.2 gives 1200.
     */
    public void checkWakeDistance(JSONObject jsonObject, BidTask bid) {
        LatLng latLng = bid.getLatLng();
        double speedScale = GlobalState.getSpeedScale();
        double distance;
        if (speedScale < 1) {
            distance = GeoDistance.manhattanDistance(GlobalState.getCurrentLatitude(), GlobalState.getCurrentLongitude(), latLng.latitude, latLng.longitude);
        } else {
            distance = GeoDistance.distanceMeters(GlobalState.getCurrentLatitude(), GlobalState.getCurrentLongitude(), latLng.latitude, latLng.longitude) * speedScale;
        }
        Log.d("WAKE_BG", "distance:" + distance);
        float nearDistance = PrefsHelper.readFloat(this, PrefsHelper.dphVarsPrefs, "cityMaxDistance", DistanceSettingsFragment.cityDistanceDefault);
        float longDistance = PrefsHelper.readFloat(this, PrefsHelper.dphVarsPrefs, "suburbMaxDistance", DistanceSettingsFragment.suburbDistanceDefault);

        // Class numbers below 40 use cityMaxDistance; 40 and above use suburbMaxDistance. The
        // distance is truncated to int for the check, and a rejected bid is answered with "e" and
        // sent back.
        if (bid.getClassNo() < 40 && !RideRules.isWithinRange((int) distance, nearDistance, bid.getJamUpTo2())) {
            bid.setAnswer("e");
            BookingMessages.sendLdphFromTask(this, bid);
            return;
        }
        if (bid.getClassNo() >= 40 && !RideRules.isWithinRange((int) distance, longDistance, bid.getJamUpTo2())) {
            bid.setAnswer("e");
            BookingMessages.sendLdphFromTask(this, bid);
            return;
        }
        long lastAckTime = GlobalState.getLastHeartbeatTime();
        long timeoutMs = GlobalState.getHeartbeatTimeoutMs();
        // Once the heartbeat timeout has passed, the next in-range bid always wakes. Within the
        // timeout, a bid only wakes if it is closer than the distance stored through
        // setSmoothedSpeed and under 3000. Each wake restarts the window and stores the new
        // distance.
        if (lastAckTime + timeoutMs < System.currentTimeMillis()) {
            GlobalState.setLastHeartbeatTime(System.currentTimeMillis());
            GlobalState.setSmoothedSpeed(distance);
            handleWakeOrder(jsonObject);
        } else {
            if (distance < GlobalState.getSmoothedSpeed() && distance < 3000) {
                GlobalState.setLastHeartbeatTime(System.currentTimeMillis());
                GlobalState.setSmoothedSpeed(distance);
                handleWakeOrder(jsonObject);
            }
        }
    }

    /**
     * Cancels the timer named by lastTopic before sending. The command has the shape
     * "H1/178pay/<obf>/<time>//<orderStage>//<lastTopic>/<gps>/<paidCode>/<customerRef>", and the
     * empty segments between "//" are part of it.
     */
    public void sendPayCmd(String obf, String paidCode, String customerRef) {
        cancelTimer(GlobalState.lastTopic);
        String timestamp = DateFormats.formatCompactNow();
        String prefix = "H1/178pay/" + obf + "/" + timestamp + "//" + GlobalState.orderStage + "//" + GlobalState.lastTopic + "/";
        String location = buildGpsString();
        String suffix = "/" + paidCode + "/" + customerRef;
        sendCmdStr("ggs", false, prefix + location + suffix);
    }

    public void setAlertListener(AlertListener listener) {
        alertListener = listener;
    }

    public void finishRide() {
        cancelPendingTasks();
        // mapTile is read here and below before resetState, which can clear it to "".
        sendEncryptedCmd("A6/" + GlobalState.mapTile + "/" + DateFormats.formatCompactNow());
        sendStatusCmd("METER", "9");
        showInfoMessage("感謝乘客搭乘");
        GlobalState.notifyManager.reset();
        String address = "";
        // The first stop's display text is used only when that stop's address is non-empty.
        // Otherwise lastPayload is used if it is non-empty, else the address stays "".
        if (GlobalState.orderManager != null && !GlobalState.orderManager.stops.isEmpty() && !((Stop)GlobalState.orderManager.stops.get(0)).address.isEmpty()) {
            address = ((Stop)GlobalState.orderManager.stops.get(0)).display;
        } else if (GlobalState.lastPayload != null && GlobalState.lastPayload.isEmpty() == false) {
            address = GlobalState.lastPayload;
        }
        if (mapListener != null && GlobalState.isCarpool()) {
            mapListener.onHideMap();
        }
        if (dispatchListener != null) {
            dispatchListener.onDispatchMessage(GlobalState.mapTile, address);
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("rateWorkid", GlobalState.mapTile);
        editor.putString("rateInfo", address);
        // commit writes synchronously, so the rating work id and address are stored before
        // resetState replaces the trip data.
        editor.commit();
        if (GlobalState.pointsText.equals("1")) {
            ChatDatabase database = new ChatDatabase(this);
            database.open();
            database.finishRoom(GlobalState.mapTile, false);
            database.close();
            ChatManager.getInstance().clearExpireChatMsg();
            ChatManager.getInstance().checkChatIconState();
        }
        // Must follow the rating and chat steps, because it replaces orderManager and can clear
        // mapTile.
        resetState();
        this.playOffCarVoice();
        this.postToMain(JsonMessages.buildCommand("system", "stop_record", ""));
        if (this.mapListener != null) {
            this.mapListener.onMapClick();
        }
        this.releaseRide();
    }

    public void setInfoListener(ErrorCallback listener) {
        infoListener = listener;
    }

    public interface ExitCallback {
        void onExit();
    }

    public interface DphListener {
        void onAlert(String title, String message);

        void onDismiss();

        void onNotify(String workId, String message, String type);

        boolean canHandle(String forceUpdate);

        boolean isBusy();

        void hideOverlay();
    }

    public interface DphUiCallback {
        void clearScreen();

        void setBusy(boolean isBusy, String message);

        void showResult(DeliveryEvent entry);

        void showJson(JSONObject jsonObject);

        void onHeader(String payload);

        void clearDialogs();

        void onNotify(String title, String message, int badgeCount);

        void onAlert(String action);

        void dismissAll();

        void showStatus(String message);

        void clearStatus();

        void showOrder(BidTask task);

        void showNotice(String message);

        void showDialogFragment(androidx.fragment.app.n_2 manager, String tag);

        void showMessage(String message);

        void onShowRecord(String title, String audioUrl, String message);

        void showMessage2(String publishedAt);

        void clearPopup();

        void clearUi();

        void dismissAll2();

        void onShowPair(String proposalId, String orgId);

        void onShowNote(String state, String fileId);

        void resetUi();

        void showFragment(Fragment fragment);

        void showPrompt(String title, String message);

        void onNotify(String title, String payload, String other, String other2, String other3);

        void onEvent(PakJoin.PakJoinInfo info);

        void onCommand(String cmd, JSONObject data);

        int getCurrentMode();
    }

    public interface MapListener {
        void onCancel();

        void onHideMap();

        void onDone();

        void onMapRefresh();

        void onBidTimeout();

        void onMapClick();

        void onLocationUpdate(LatLng latLng,double fare, String cachedAddress);
    }

    public interface CallbackListener {
        void onMessage(String message, String type, String source);

        void onInit(String orgInfo, String from);

        void flushRemote();

        boolean isOnline();

        String getPayMode();

        boolean isAvailable(String svcId);
    }

    public interface DispatchListener {

        void onStart();

        void onArrived();

        void onClose();

        void onAssign(JSONObject jobData);

        void onCarOn();

        void onDispatchMessage(String workId, String address);

        void onDispatchPause();

        void onDispatchFinish();

        void onCleared();
    }

    public interface ActionCallback {
        void onAction();
    }

    public interface AuxListener {
        void onError2(String message);

        void onData(JSONObject jsonObject);

        void onDone();
    }

    public interface AlertListener {
        void onAlert(String message, String code, boolean isCritical);
    }

    public interface DoneListener {
        void onDone();
    }

    public interface DataCallback {
        void onAccept(JSONObject jsonObject);
        void onFailure(JSONObject jsonObject);
    }

    public interface RefreshCallback {
        void onReturn();
    }

    public interface DataListener {
        void onMessage(String message, JSONObject jsonObject);
    }

    public interface ErrorCallback {

        void onErrorMessage(String message);
    }

    public interface FlagListener {
        void onStateChanged(boolean state);
    }

    public interface ReadyCallback {
        void onReady();
    }

    /**
     * Returned by onBind so bound clients can reach this service instance directly.
     */
    public class LocalBinder extends Binder {

        public DphTaskManager getService() {
            return DphTaskManager.this;
        }
    }
}
