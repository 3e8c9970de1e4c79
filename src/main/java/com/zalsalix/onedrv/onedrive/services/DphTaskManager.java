package com.zalsalix.onedrv.onedrive.services;

import ui.AbConfirmDialog;

import app.log.LogWriter;
import app.log.MessageWriter;
import app.log.PostLogWriter;

import app.order.OrderInfo;

import app.trip.OffsetInfo;
import app.trip.Stop;
import app.trip.StopList;
import app.trip.TripRoute;

import app.state.BookWidgetFetcher;
import app.state.BookingMessages;
import app.state.DphWidgetFetcher;
import app.state.GlobalState;
import app.state.ListType;

import app.menuconfig.DriverProfile;
import app.bid.AudioUploadTask;
import android.app.Service;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.bus.MessageBus;

import com.google.android.gms.maps.model.LatLng;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;
import com.zalsalix.onedrv.onedrive.chatting.utils.ChatManager;

import reserve.MapFragment;

import app.res.DistanceSettingsFragment;
import app.event.EventMessage;
import app.analytics.CommandFactory;
import app.bid.ShowMessageCommand;
import app.dph.DphTask;
import app.base.ResultFactory;
import app.logging.Logger2;
import app.signing.FragmentFactory;
import app.delivery.DeliveryResult;
import app.bid3.BidTask;
import app.dispatch.PremiumBidTask;
import driver.register.PakJoinList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.Executors;
import org.json.JSONException;
import org.json.JSONObject;

import app.net2.FixFareTask;
import app.net2.TripPointTask;
import app.net2.RouteTask;
import app.net2.AudioRecorder;
import app.net2.RideRules;
import app.net2.PrefsHelper;
import app.net2.JsonMessages;
import app.net2.GeoDistance;
import app.net2.TripState;
import app.fare.EbillExecTask;

import app.coroutines.JobHandle;
import app.coroutines.PairingViewModel;
import app.coroutines.ScopeHandle;

/**
 * DphTaskManager 排程
 */
public class DphTaskManager extends Service {

    /**
     * Returns the running service itself, so bound callers in the same process call it directly.
     */
    public class LocalBinder extends Binder {
        public DphTaskManager getService() {
            return DphTaskManager.this;
        }
    }

    public interface DispatchListener {
        void onAssign(JSONObject data);

        void onClose();

        void onDispatchMessage(String message, String id);

        void onStart();

        void onArrived();

        void onCleared();

        void onDispatchPause();

        void onDispatchFinish();

        void onCarOn();
    }

    public interface MapListener {
        void onDone();

        void onMapClick();

        void onCancel();

        void onHideMap();

        void onBidTimeout();

        void onLocationUpdate(LatLng latLng, double d, String text);

        void onMapRefresh();
    }

    public interface ActionCallback {
        void onAction();
    }

    public interface DphListener {
        void onNotify(String topic, String displayMsg, String jsonData);

        boolean canHandle(String topic);

        boolean isBusy();

        void onAlert(String title, String text);

        void hideOverlay();

        void onDismiss();
    }

    public interface DphUiCallback {
        void showMessage(String message);

        void clearStatus();

        void clearUi();

        void onCommand(String topic, JSONObject data);

        void showMessage2(String message);

        void showNotice(String message);

        void showFragment(Fragment fragment);

        int getCount();

        void onAlertAction(String action);

        void clearDialogs();

        void resetUi();

        void showResult(DeliveryResult result);

        void onHeader(String topic);

        void onShowRecord(String state, String claim, String message);

        void onNotify(String displayMsg, String s1, String s2, String s3, String s4);

        void setBusy(boolean busy, String message);

        void showPrompt(String message, String detail);

        void clearPopup();

        void onShowPair(String displayMsg, String image);

        void showOrder(BidTask bidTask);

        void onNotify(String title, String displayMsg, int type);

        void showStatus(String topic);

        void showDialogFragment(DialogFragment dialogFragment, String tag);

        void dismissAll();

        void dismissAll2();

        void onEvent(PakJoinList.PakJoinInfo pakJoinInfo);

        void clearScreen();

        void showJson(JSONObject data);

        void onShowNote(String displayMsg, String image);
    }

    public interface ExitCallback {
        void onExit();
    }

    public interface ErrorCallback {
        void onErrorMessage(String errorMsg);
    }

    public interface AuxListener {
        void onError2(String message);

        void onDone();

        void onData(JSONObject data);
    }

    public interface ReadyCallback {
        void onReady();
    }

    public interface DoneListener {
        void onDone();
    }

    public interface DataListener {
        void onMessage(String str, JSONObject data);
    }

    public interface AlertListener {
        void onAlert(String state, String msg, boolean isoffset);
    }

    public interface DataCallback {
        void onAccept(JSONObject msg);

        void onFailure(JSONObject rawResponse);
    }

    public interface FlagListener {
        void onStateChanged(boolean isEnabled);
    }

    public interface RefreshCallback {
        void onReturn();
    }

    public interface CallbackListener {
        boolean isAvailable(String topic);

        boolean isOnline();

        void onInit(String topic, String displayMsg);

        void flushRemote();

        void onMessage(String topic, String processedData, String displayMsg);

        String getPayMode();
    }

    /**
     * volatile so that writes from background fetch threads are seen by other threads.
     */
    public static volatile boolean running;
    public static volatile int popupState;
    /**
     * Notification codes follow on from notificationId. CODE_ABORT is cancelled when a fetch ends
     * with no list shown.
     */
    public static int notificationId = 110000;
    public static int CODE_ABORT = 110001;
    public static int CODE_CLEAR_POP = 110002;
    public static int CODE_ERROR = 110003;
    public static int CODE_RETRY = 110004;
    public static int CODE_CANCEL = 110005;
    private ErrorCallback infoListener;
    private AuxListener auxListener;
    private ReadyCallback authListener;
    private DoneListener bidCallback;
    private DataListener messageListener;
    private AlertListener alertListener;
    private DataCallback dataListener;
    private DataCallback backupDataListener;
    private FlagListener alarmListener;
    private RefreshCallback alertCallback;
    private CallbackListener callbackListener;
    private MessageBus eventBus;
    private JSONObject pendingData;
    private Handler handler;
    private Handler timeoutHandler;
    private Handler mainHandler;
    SharedPreferences prefs;
    MediaPlayer alertPlayer2;
    MediaPlayer alertPlayer3;
    MediaPlayer alertPlayer;
    MediaPlayer beepPlayer;
    AudioRecorder audioHelper;
    boolean alertPlaying;
    boolean audioActive;
    Handler uiHandler;
    private LogWriter dataStore;
    private PostLogWriter socketHelper;
    private MessageWriter messageWriter;
    private DispatchListener dispatchListener;
    private MapListener mapListener;
    private ActionCallback actionListener;
    private DphListener dphListener;
    private DphUiCallback uiCallback;
    private ExitCallback exitCallback;
    private final String tag = DphTaskManager.class.getSimpleName();
    JobHandle coroutineScope = PairingViewModel.create(null);
    private ScopeHandle disposable = null;
    /**
     * Filled once in the constructor. Lookups match exact, case-sensitive strings, so "Bx" and
     * "Bx2" are separate entries.
     */
    private final HashSet ackCommands = new HashSet<>();
    private final IBinder binder;
    private final HashMap timers;
    private final ArrayList pendingList;
    FixFareTask.FixFareListener lastAckArgs;
    private final String[] actionNames;
    TripPointTask.PointListener bindingListener;
    FixFareTask.FixFareListener cachedCallback;

    public DphTaskManager() {
        ackCommands.add("B1");
        ackCommands.add("B2");
        ackCommands.add("BP");
        ackCommands.add("Bx");
        ackCommands.add("Bx2");
        ackCommands.add("BBid");
        ackCommands.add("BAward");
        ackCommands.add("Bc");
        ackCommands.add("Bb");
        ackCommands.add("BA0");
        ackCommands.add("BA1");
        ackCommands.add("BA2");
        ackCommands.add("BA3");
        ackCommands.add("BA5");
        ackCommands.add("BA6");
        ackCommands.add("BA8");
        ackCommands.add("A5");
        ackCommands.add("A6");
        ackCommands.add("T");
        ackCommands.add("BAr");
        ackCommands.add("BAp");
        ackCommands.add("LINK");
        ackCommands.add("B0");
        ackCommands.add("BS");
        ackCommands.add("PWRCUT");
        ackCommands.add("MKST");
        binder = new LocalBinder();
        timers = new HashMap<>();
        pendingList = new ArrayList<>();
        // Listener for fixed-fare replies. A reply is dropped unless its status is 0 and its
        // workId equals the current GlobalState.mapTile, so a late answer for an earlier trip
        // cannot overwrite the current trip. Stops are replaced only when they contain the current
        // tile. Afterwards it posts the route request, refreshes, then sends STS.
        lastAckArgs = new FixFareTask.FixFareListener() {
            @Override
            public void onFareReady(TripRoute route, OrderInfo order, StopList stops) {
                if (route.status != 0 || !route.workId.equals(GlobalState.mapTile)) {
                    return;
                }
                GlobalState.tripRoute = route;
                GlobalState.tripOrder = order;
                if (stops.contains(GlobalState.mapTile)) {
                    GlobalState.tripStops = stops;
                }
                DphTaskManager.accessMessageBus(DphTaskManager.this).post(new EventMessage(JsonMessages.buildRequest("req_trip_route", GlobalState.lastNotice)));
                if (DphTaskManager.accessRefreshCallback(DphTaskManager.this) != null) {
                    DphTaskManager.accessRefreshCallback(DphTaskManager.this).onReturn();
                }
                DphTaskManager.this.sendStatusCmd("STS", "");
            }
        };
        // Index order matters: entries 0 to 6 are read by position.
        actionNames = new String[7];
        actionNames[0] = "confirm";
        actionNames[1] = "go";
        actionNames[2] = "arrive";
        actionNames[3] = "hurry";
        actionNames[4] = "hurry2";
        actionNames[5] = "oncar";
        actionNames[6] = "offcar";
        bindingListener = route -> onTripPointUpdated(route);
        // Same filter as lastAckArgs, but it sends STS and notifies the user before refreshing.
        // When a dispatch listener is set, onDispatchFinish ends the work and clearUi is never
        // called. clearUi runs only when no dispatch listener is set.
        cachedCallback = new FixFareTask.FixFareListener() {
            @Override
            public void onFareReady(TripRoute route, OrderInfo order, StopList stops) {
                if (route.status == 0 && route.workId.equals(GlobalState.mapTile)) {
                    GlobalState.tripRoute = route;
                    GlobalState.tripOrder = order;
                    if (stops.contains(GlobalState.mapTile)) {
                        GlobalState.tripStops = stops;
                    }
                    DphTaskManager.this.sendStatusCmd("STS", "");
                    DphTaskManager.this.notifyUser("\u4e2d\u9014\u9ede\u66f4\u65b0");
                    if (DphTaskManager.accessRefreshCallback(DphTaskManager.this) != null) {
                        DphTaskManager.accessRefreshCallback(DphTaskManager.this).onReturn();
                    }
                    DphTaskManager.accessMessageBus(DphTaskManager.this).post(new EventMessage(JsonMessages.buildRequest("req_trip_route", GlobalState.lastNotice)));
                    if (DphTaskManager.accessDispatchListener(DphTaskManager.this) != null) {
                        DphTaskManager.accessDispatchListener(DphTaskManager.this).onDispatchFinish();
                        return;
                    }
                    if (DphTaskManager.accessUiCallback(DphTaskManager.this) != null) {
                        DphTaskManager.accessUiCallback(DphTaskManager.this).clearUi();
                    }
                }
            }
        };
    }

    static void accessScheduleFetch(DphTaskManager manager, long delay, int count) {
        manager.scheduleFetch(delay, count);
    }

    /**
     * Runs the booking fetch on the calling thread. The result is handed to handleMessage through
     * the main handler. On failure the abort notification is cancelled only while no list is
     * shown.
     */
    private void fetchBookOrders() {
        GlobalState.setFetching(true);
        try {
            postToMain(new BookWidgetFetcher().fetch().json);
            GlobalState.setFetching(false);
            GlobalState.listState.finishBookFetch();
        } catch (Exception e) {
            if (GlobalState.listState.getType().equals(ListType.LIST_NONE)) {
                cancelNotification(CODE_ABORT);
            }
            GlobalState.listState.finishBookFetch();
            GlobalState.setFetching(false);
            postToMain(CommandFactory.buildListRequest(false, false).json);
        }
    }

    /**
     * Acknowledges the popup with AP1 and its wid before anything is shown. A missing field throws
     * JSONException and stops the rest, after the acknowledgement may already have gone out.
     */
    private void onBookPopup(JSONObject message) {
        try {
            JSONObject reply = new JSONObject();
            JSONObject data = message.getJSONObject("data");
            reply.put("cmd", "AP1");
            reply.put("wid", data.getString("wid"));
            sendJson("ggs", false, reply.toString());
            JSONObject popup = new JSONObject();
            int timeout = data.getInt("timeout");
            // expiration_time is in epoch seconds. For example, now = 1000 s and timeout = 30 give
            // 1030.
            long nowSec = System.currentTimeMillis() / 1000L;
            long timeoutSec = timeout;
            popup.put("expiration_time", nowSec + timeoutSec);
            popup.put("msg", data.getString("msg"));
            JSONObject merged = mergeJson(data, popup);
            merged.put("type", "P1");
            merged.put("workid", data.getString("wid"));
            notifyUser(data.getString("msg"));
            // Multiplied as long, so a large timeout in seconds cannot overflow int milliseconds.
            // The interval equals the duration, so only onFinish does any work.
            long timeoutMs = timeoutSec * 1000L;
            // Close the popup once the booking offer expires
            timers.put(data.getString("wid"), new CountDownTimer(timeoutMs, timeoutMs) {
                @Override
                public void onFinish() {
                    DphTaskManager.accessHandleCommand(DphTaskManager.this, JsonMessages.buildNotice("PP", "7", "P1"));
                }

                @Override
                public void onTick(long millisUntilFinished) {}
            });
            ((CountDownTimer) timers.get(data.getString("wid"))).start();
            showPopup(merged);
            // optInt gives 0 when is_cancel is missing, so the order is announced unless is_cancel
            // is exactly 1.
            if (data.optInt("is_cancel") != 1) {
                announceOrder(data.getString("wid"), "\u9810\u7d04\u55ae", "Book");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onArgStr(JSONObject data) {
        try {
            final String lastPass = data.getJSONObject("data").getString("argStr");
            playRawSoundOnce(lastPass);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    static void accessRequestFixFare(DphTaskManager manager, String workId, FixFareTask.FixFareListener listener) {
        manager.requestFixFare(workId, listener);
    }

    /**
     * Synchronous fetch with GlobalState's fetching flag held throughout. Any exception from the
     * fetch or from handling the order lands in the catch block. That block clears the flag,
     * finishes the instant fetch and posts an empty list request to the main handler.
     */
    private void pullNearbyOrders(boolean manual, boolean autoBid) {
        GlobalState.setFetching(true);
        logStatus("\u958b\u59cb\u62c9\u5373\u6642\u55ae...");
        try {
            BidTask order = new DphWidgetFetcher(manual).fetchOrder();
            // States 1 and 3 are stored unshown with list type "d" before the range check, so they
            // are kept even when out of range.
            if (order.getState() == 1 || order.getState() == 3) {
                order.setShown(false);
                order.setListType("d");
                BookingMessages.save(this, order);
            }
            int distance = (int) GeoDistance.between(GlobalState.getCurrentLatitude(), GlobalState.getCurrentLongitude(), order.getPickup().latitude, order.getPickup().longitude);
            float cityMax = PrefsHelper.readFloat(this, PrefsHelper.dphVarsPrefs, "cityMaxDistance", DistanceSettingsFragment.cityMaxDistanceDefault);
            float suburbMax = PrefsHelper.readFloat(this, PrefsHelper.dphVarsPrefs, "suburbMaxDistance", DistanceSettingsFragment.suburbMaxDistanceDefault);
            // Orders in states 1-3 must lie within the city or suburb range to be handled
            if ((order.getState() != 1 && order.getState() != 2 && order.getState() != 3 || order.getCategory() >= 40 || RideRules.isWithinRange(distance, cityMax, order.getRangeType()))
                    && (order.getState() != 1 && order.getState() != 2 && order.getState() != 3 || order.getCategory() < 40 || RideRules.isWithinRange(distance, suburbMax, order.getRangeType()))) {
                if (order.getState() == 1) {
                    if (order instanceof PremiumBidTask && GlobalState.planType.equals("outer")) {
                        try {
                            String text = order.getTitle() + "\uff0c\u8acb\u5347\u7d1a\u65b9\u6848\u624d\u80fd\u63a5";
                            MessageBus.getInstance().post(ShowMessageCommand.Companion.create(text, 1, "ref_upgradepkg", new JSONObject(), "classy",
                                    "\u67e5\u770b\u8a73\u60c5"));
                        } catch (JSONException e) {}
                    }
                } else if (order.getState() == 3) {
                    if (order instanceof PremiumBidTask && GlobalState.planType.equals("outer")) {
                        showToast(order.getTitle() + "\n\u5408\u7d04\u904e\u671f\u4e0d\u80fd\u63a5", 1);
                    }
                } else if (order.getState() == 2) {
                    handleReservedOrder(order);
                } else if (order.getBidInfo() != null) {
                    showBidOrder(order, autoBid);
                } else if (uiCallback != null) {
                    if (GlobalState.canShowOrder(System.currentTimeMillis())) {
                        GlobalState.setLastShownTime(System.currentTimeMillis());
                        uiCallback.showOrder(order);
                    } else {
                        GlobalState.listState.queueInstant();
                        order.setListType("q");
                        order.setQueued(true);
                        order.setShown(true);
                        BookingMessages.save(this, order);
                    }
                }
            }
            GlobalState.setFetching(false);
            logStatus("\u7d50\u675f\u62c9\u5373\u6642\u55ae...(\u6709\u55ae)");
        } catch (Exception e) {
            // Messages depend on the age of the last fetch. Under 12 s, the configured no-data
            // alert is shown, and only for manual pulls. From 12 s to under 17 s, a spoken notice
            // is given. At 17 s or more nothing is said. For example, 10 s gives the alert and 15
            // s gives the notice.
            long lastFetch = GlobalState.getLastFetchTime();
            if (12000L + lastFetch > System.currentTimeMillis()) {
                String alertMsg = PrefsHelper.readString(this, PrefsHelper.dphVarsPrefs, "LDPHNoDataAlertMsg", "");
                if (!alertMsg.isEmpty() && manual) {
                    if (uiCallback != null && PrefsHelper.readString(this, PrefsHelper.dphVarsPrefs, "LDPHNoDataAlertType", "").equals("alert")) {
                        uiCallback.onNotify("\u63d0\u793a", alertMsg, 3);
                    } else if (PrefsHelper.readString(this, PrefsHelper.dphVarsPrefs, "LDPHNoDataAlertType", "").equals("mdt")) {
                        showWarningMessage(alertMsg);
                    } else if (uiCallback != null && PrefsHelper.readBoolean(this, PrefsHelper.dphVarsPrefs, "lwidTest", false)) {
                        uiCallback.onNotify("\u63d0\u793a", alertMsg, 3);
                    }
                }
            } else if (lastFetch + 17000L > System.currentTimeMillis()) {
                notifyUser("\u903e\u6642\u672a\u7b54\u3002\u5efa\u8b70\u958b2\u516c\u91cc\u81ea\u52d5\u6d3e\uff0c\u55ae\u4e0d\u6f0f\u63a5\u3002");
            }
            if (GlobalState.listState.getType().equals(ListType.LIST_NONE)) {
                cancelNotification(CODE_ABORT);
            }
            logStatus("\u7d50\u675f\u62c9\u5373\u6642\u55ae...(\u7121\u55ae)");
            GlobalState.listState.finishInstantFetch();
            GlobalState.setFetching(false);
            postToMain(CommandFactory.buildListRequest(false, false).json);
        }
    }

    private void onChatAnswer(JSONObject message) throws JSONException {
        JSONObject data = message.getJSONObject("data");
        String workId = data.getString("work_id");
        String clientId = data.getString("client_id");
        ChatManager.getInstance().sendAnswerAPI(workId, clientId);
    }

    private void onDeviceCheck(JSONObject data) {
        fireWorkReady();
    }

    /**
     * Same workId and status filter as the fare listeners. Only the route is replaced.
     */
    private void onTripPointUpdated(TripRoute route) {
        if (route.status == 0 && route.workId.equals(GlobalState.mapTile)) {
            GlobalState.tripRoute = route;
            sendStatusCmd("STS", "");
            RefreshCallback callback = alertCallback;
            if (callback != null) {
                callback.onReturn();
            }
        }
    }

    /**
     * The profile is replaced first, so ATOSITE carries the new work id.
     */
    private void onSiteAssigned(JSONObject data) throws JSONException {
        GlobalState.tripPointManager = new DriverProfile(data.getJSONObject("data"));

        JSONObject mFBaseParam = new JSONObject();
        mFBaseParam.put("cmd", "ATOSITE");
        mFBaseParam.put("work_id", GlobalState.tripPointManager.getWorkId());
        sendUpJson("dph", "ggs", false, mFBaseParam.toString());
        DphUiCallback callback = uiCallback;
        if (callback != null) {
            callback.showDialogFragment(new MapFragment(), "DphToSite");
        }
    }

    /**
     * The loaded shape is applied only while argStr still equals GlobalState.lastNotice, so a
     * slower earlier request is discarded. The lists are cleared and refilled together. On failure
     * the previous shape stays. Each call creates its own single-thread executor.
     */
    private void onLoadRoute(JSONObject data) {
        try {
            final String password = data.getJSONObject("data").getString("argStr");
            new RouteTask(GlobalState.routeId, password, new ResultTask.ResultListener() {
                private void handleResult(RouteTask.RouteResult result) {
                    if (password.equals(GlobalState.lastNotice) == false) {
                        return;
                    }
                    GlobalState.shapePoints.clear();
                    GlobalState.shapePoints.addAll(result.getShapePoints());
                    GlobalState.segments.clear();
                    GlobalState.segments.addAll(result.getSegments());
                    MessageBus.getInstance().post(CommandFactory.buildMoreTripDataUpdate());
                }

                @Override
                public void onSuccess(Object data) {
                    handleResult((RouteTask.RouteResult) data);
                }

                @Override
                public void onFail(String message) {

                }
            }).executeOnExecutor(Executors.newSingleThreadExecutor(), new String[0]);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * mainHandler must be set before this is called. handleMessage runs on that handler's thread,
     * not the caller's.
     */
    private void postToMain(JSONObject data) {
        mainHandler.post(() -> handleMessage(data));
    }

    /**
     * Plays only while alertPlaying is set. Otherwise the player is left untouched.
     */
    private void playIfEnabled(MediaPlayer mediaPlayer) {
        if (alertPlaying) {
            mediaPlayer.start();
        }
    }

    private void onDevDisconnected(JSONObject data) {
    }

    //記錄STS的記錄並且在本頁面刷新
    private void onStatusReply(JSONObject data) {
        // H0A is sent before the state is checked, so it goes out for success and failure alike.
        // STS and the aux listener follow in both cases, but a JSON error skips all three.
        try {
            String accept = data.getJSONObject("data").getString("state");
            String str = data.getJSONObject("data").getString("msg");
            sendGgsCmd("H0A/" + GlobalState.mapTile);
            if (accept.equals("1")) {
                resetPaidState();
                showInfoMessage(str);
                requestAPayYes();
            } else {
                showWarningMessage(str);
            }

            sendStatusCmd("STS", "");

            if (auxListener != null)
                auxListener.onData(data);

        } catch (JSONException e) {
            Logger2.d(e);
        }
    }

    /**
     * allowed is a one-element array used as a counter shared across completion callbacks.
     * Playback restarts until the count reaches maxRepeat. For example, maxRepeat 2 starting from
     * 0 gives two extra plays.
     */
    private void onRepeatFinished(final int[] allowed, int maxRepeat, MediaPlayer mediaPlayer) {
        int count = allowed[0];
        if (count < maxRepeat) {
            count++;
            allowed[0] = count;
            mediaPlayer.start();
        }

        if (alertPlayer2 != null) {
            alertPlayer2.release();
            alertPlayer2 = null;
        }
    }

    private void onNaviRequest(JSONObject data) throws JSONException {
        new AudioUploadTask(this, data).start();
    }

    private void onSendResult(JSONObject data) {
        try {
            String toastMsg = data.getJSONObject("data").getString("msg");
            showInfoMessage(toastMsg);
            sendGgsCmd("H1A/" + GlobalState.lastTopic);
            sendStatusCmd("STS", "");
        } catch (JSONException e) {
            Logger2.d(e);
        }
    }

    private void onDispatchNotice(JSONObject data) throws JSONException {
        new DphTask(this, data);
    }

    /**
     * Returning true marks the error handled, so the player's completion listener is not called
     * for it.
     */
    private boolean onPlayerError(MediaPlayer mediaPlayer, int what, int extra) {
        Log.e(tag, "Error: what = " + what + ",\textra = " + extra);
        return true;  // true if the method handled the error, false if it didn't.
    }

    private void onOffsetUpdate(JSONObject data) {
        try {
            boolean enable = GlobalState.notifyManager.getMultiple();

            JSONObject updateData = data.getJSONObject("data").getJSONObject("upd_dat");
            // offsetEnable is "1" or an empty string. Any exception here is swallowed and STS is
            // still sent.
            updateData.put("offsetEnable", (enable ? "1" : ""));
            OffsetInfo offsetInfo = new OffsetInfo(updateData);
            GlobalState.notifyManager.putOffsetInfo(GlobalState.mapTile, offsetInfo);
        } catch (Exception e) {
        }
        sendStatusCmd("STS", "");
    }

    private void onPayFinish(JSONObject data) {
        resetShowPayState();
        notifyAuxEnd();
        // With no current tile this sends "APAY//BH3".
        sendGgsCmd("APAY/" + (GlobalState.mapTile != null ? GlobalState.mapTile : "") + "/BH3");
        sendStatusCmd("STS", "");
    }

    private void releaseSecondPlayer(MediaPlayer mediaPlayer) {
        if (alertPlayer3 != null) {
            alertPlayer3.release();
            alertPlayer3 = null;
        }
    }

    /**
     * Uses cachedCallback, so a successful reply also ends dispatch or clears the UI.
     */
    private void onRouteReturn(JSONObject data) {
        requestFixFare(GlobalState.mapTile, cachedCallback);
    }

    private void onMsgNotice(JSONObject data) {
        try {
            String msg = data.getJSONObject("data").getString("msg");
            showInfoMessage(msg);
            if (auxListener != null)
                auxListener.onError2(msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The stop list must not be empty, or get(size - 1) throws. Unparsable coordinates count as
     * 0.0.
     */
    private void checkArrivalDistance(double currentLat, double currentLng) {
        int trigger = PrefsHelper.readInt(this, PrefsHelper.dphVarsPrefs, "autoBabyDistance", 3000);
        Stop lastStop = (Stop) GlobalState.notifyManager.getStopList().get(GlobalState.notifyManager.getStopList().size() - 1);
        double lastLat = parseDoubleOr(lastStop.gpsX, 0.0);
        // Convert degree differences to approximate metres
        double lngDistance = Math.abs(currentLng - parseDoubleOr(lastStop.gpsY, 0.0)) * 110751.075273;
        double latDistance = Math.abs(currentLat - lastLat) * 101751.561277;
        if (Math.sqrt(Math.pow(lngDistance, 2.0) + Math.pow(latDistance, 2.0)) < trigger) {
            enterBackground(true);
        }
    }

    /**
     * Acts only on status "OK". Always returns null.
     */
    private Object onAbConfirm(AbConfirmDialog.Result data) {
        if (data.getStatus().equals("OK")) {
            resetAbState();
            logDebug("ABbtn");
            postToMain(ResultFactory.create("dph", data.getData()));
            eventBus.post(CommandFactory.buildDebugJson("dbg", "ggs", "API_ABbtn", data.getData(), false, true));
        }
        return null;
    }

    /**
     * The pay work id and current location are stored before any branching, for every result that
     * parses.
     */
    private void onPaymentResult(JSONObject data) {
        try {

            JSONObject jsonObject = data.getJSONObject("data");
            String msg = jsonObject.getString("msg");
            String state = jsonObject.getString("state");
            // Only the exact string "offset" counts. optString gives "" when the key is missing.
            boolean isoffset = jsonObject.optString("isoffset").equals("offset");
            String payOrder = jsonObject.optString("paywid");
            String payMode = jsonObject.optString("paymode");
            TripState ds = GlobalState.getSettingsStore();
            ds.setPayWorkId(this, payOrder);
            ds.setPayLocation(this, GlobalState.getCurrentLatitude(), GlobalState.getCurrentLongitude(), System.currentTimeMillis());


            // Reimburse and voucher payments with state 1 run the e-bill with the current tile, or
            // with "" when no tile is set. The alert listener is told only in the tile case.
            // Without a tile, dialogs are cleared instead.
            if ((payMode.equals("reimburse") || payMode.equals("voucher")) && state.equals("1")) {
                if (GlobalState.mapTile != null && GlobalState.mapTile.isEmpty() == false) {
                    ds.setWorkId(this, GlobalState.mapTile);
                    ds.setPayer(this, "person");
                    new EbillExecTask(this, payOrder, GlobalState.mapTile, System.currentTimeMillis(), GlobalState.getCurrentLatitude(), GlobalState.getCurrentLongitude(), null).execute();
                    if (alertListener != null) {
                        alertListener.onAlert(state, msg, isoffset);
                    }
                } else {
                    new EbillExecTask(this, payOrder, "", System.currentTimeMillis(), GlobalState.getCurrentLatitude(), GlobalState.getCurrentLongitude(), null).execute();
                    if (uiCallback != null) {
                        uiCallback.clearDialogs();
                    }
                }
            } else {
                // The alert listener takes precedence over the pay result fragment.
                if (alertListener != null) {
                    alertListener.onAlert(state, msg, isoffset);
                } else if (uiCallback != null) {
                    uiCallback.showFragment(FragmentFactory.newPayResult(state, msg));
                }
            }

            if (GlobalState.isDutyActive() && uiCallback != null) {
                if (state.equals("1")) {
                    uiCallback.clearScreen();
                }
            }

            if (GlobalState.isDutyModeOne() == false) {
                // Offset payments and duty mode one skip the paid-state reset and requestAPayYes.
                // The reset needs listVersion 1 and state "1".
                if (isoffset == false) {
                    if (GlobalState.listVersion == 1 && state.equals("1")) {
                        resetPaidState();
                        sendStatusCmd("STS", "");
                    }

                    if (state.equals("1")) {
                        requestAPayYes();
                    }
                }
            }

            // The user is notified for every result that parses, whatever branch was taken.
            notifyUser(msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * autoBabyTime is in seconds, default 600, so background mode starts 600000 ms after the last
     * refresh. trigger * 1000L is computed in long.
     */
    private void checkAutoBabyTime() {
        int trigger = PrefsHelper.readInt(this, PrefsHelper.dphVarsPrefs, "autoBabyTime", 600);
        if (System.currentTimeMillis() > GlobalState.lastRefreshTime + trigger * 1000L) {
            enterBackground(true);
        }
    }

    /**
     * Blocks the calling thread for 5 s, so it must not run on the main thread. An interrupt ends
     * the wait early and the chosen action still runs. Always returns null.
     */
    private Object waitAndAct(boolean doSignOff, String str) {
        logDebug("ABbtn");
        try {
            Thread.sleep(5000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (doSignOff) {
            resetAbState();
            signOff();
        } else {
            startDispatchThread(true);
        }
        return null;
    }

    /**
     * The aux listener is told the message is done after it is shown. A missing msg skips both.
     */
    private void onAlertMsg(JSONObject data) {
        try {
            showWarningMessage(data.getJSONObject("data").getString("msg"));
            if (auxListener != null)
                auxListener.onDone();
            logDebug(GlobalState.lastTopic);
        } catch (JSONException e) {
            Logger2.d(e);
        }
    }
}
