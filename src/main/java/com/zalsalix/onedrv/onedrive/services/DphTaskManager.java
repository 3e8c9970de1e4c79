/*
 * Turns dispatch-server commands and local events into driver-facing state, prompts, sounds and
 * notifications, and sends the driver's replies back out as BaseUpCommand events on the EventBus.
 * Incoming JSON, including this service's own STS requests, popup timeouts and delayed waits, is
 * posted to the TimerThread handler and split by routeMessage on info.svcid and data.cmd; state
 * commands are split again by GlobalState.dutyStatus and dispatchMode. Handlers share GlobalState
 * and the DPH_VARS preferences, and many state changes end with an STS request. Offered orders
 * become popup objects queued in pendingList, shown one at a time by processPopup and expired by
 * per-work-id CountDownTimers.
 */
package com.zalsalix.onedrv.onedrive.services;

import app.log.LogWriter;
import app.log.MessageWriter;
import app.log.PostLogWriter;
import app.order.OrderInfo;
import app.trip.OffsetInfo;
import app.trip.Stop;
import app.trip.StopList;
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
import androidx.core.os.HandlerCompat;
import android.os.IBinder;
import android.util.Log;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import com.google.android.gms.maps.model.LatLng;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;
import com.zalsalix.onedrv.onedrive.chatting.utils.ChatManager;
import reserve.MapFragment;
import app.res.DistanceSettingsFragment;
import app.event.EventMessage;
import app.analytics.CommandFactory;
import app.bid.ShowMessageCommand;
import app.task.RecAudioListTask;
import logging.Logger2;
import reserve.PaymentResultFragment;
import app.delivery.ReassignNotice;
import app.bid3.BidTask;
import app.bid3.SpecialOrder;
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
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.JobKt;
import ui.PaymentRequestTask;
import zone.lookup.ZoneHelpTask;
import zone.lookup.ZoneItem;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import app.state.SettingsStore;
import driver.register.PakJoinInfo;
import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.ui.DphPopupActivity;
import app.net2.DateFormats;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import booking.PopupCloseHandler;
import booking.PopupReportHandler;
import booking.CommandResultSender;
import booking.AutoPopupHandler;
import booking.BasicPopupHandler;
import booking.BookingPush;
import booking.BookingResultSender;
import booking.Bx2PopupHandler;
import booking.BxPopupHandler;
import booking.DphPressHandler;
import booking.DphSender;
import booking.KeyTextSender;
import booking.OneRenraLorHandler;
import booking.PressKeySender;
import app.bid.WorkPushTask;
import app.bid.WorkCancelTask;
import app.bid.WorkMessageTask;
import app.bid.DispatchOrderCommand;
import app.bid.WorkEtaCommand;
import app.bid.WorkPushRetryTask;
import app.bid.RecommendCommand;
import app.bid.TtsCommand;
import app.bid.BookListCommand;
import app.bid.BidStartTask;
import app.bid.AutoBidTask;
import app.bid.BidRequestTask;
import android.os.PowerManager;
import app.dph.DphStatusTask;
import app.fare.VoucherQueryTask;
import event.AppEvent;
import chat.store.ChatDatabase;
import app.dph.TabBadgeAction;
import route.RoutePoint;
import route.RouteRecord;
import app.site.SiteLookupTask;
import app.trip.PayInfo;
import app.net2.NotInCarCheckTask;
import app.net2.NavigationData;
import android.os.Message;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.AddressTask;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.DispatchMessageTask;
import app.bid.PlanCheckTask;
import app.bid.UpgradeCheckTask;
import java.util.Date;
import java.util.Locale;
import android.app.NotificationManager;
import com.zalsalix.onedrv.onedrive.MainApplication;
import app.net2.StringUtils;
import app.bid.DriverStatusReport;
import app.dph.MqttTopicFetcher;
import app.dph.WorkTracker;
import app.dph.UncfmCountTask;
import app.dph.MlistTask;
import app.dph.PageRouter;
import app.dph.DphRestoreTask;
import route.RouteInfo;
import android.content.Context;
import android.os.HandlerThread;
import org.json.JSONArray;
import app.analytics.MeterCommands;
import app.fare.MeterAmountUploadTask;
import app.bid3.WakeBid;
import payment.CashPaymentTask;
import app.store.SvcJsonStore;
import app.support.ActivityLifecycleTracker;
import app.task2.KeyPromptTask;
import tasks.MeterListTask;
import app.task2.MeterOfferTask;
import app.task2.MeterPromptTask;
import app.state.MListEntry;
import app.net2.NotificationBuilder;
import app.advertising.DownloadQueue;
import route.OsmRouteTask;
import android.app.Notification;
import android.os.Build;
import java.io.File;
import app.trip.AdditionService;
import app.event.BaseUpCommand;
import androidx.appcompat.app.AppCompatDelegate;
import app.task3.RangeSetTask;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.WarmUpTask;
import chat.MqttManager;
import app.log.BulletinMessageDao;
import java.util.Iterator;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * DphTaskManager 排程
 *
 * Service that turns dispatch JSON into prompts, payment dialogs, notifications and sounds. It
 * keeps one timeout timer per work id.
 *
 * Android service that receives server commands as JSON, routes them by command name and duty
 * status, and keeps shared driver state in GlobalState.
 *
 * Android Service that routes incoming dispatch commands to handlers that depend on the current
 * ride state, and keeps GlobalState and the dphVars preferences in step with them.
 *
 * Android service that routes incoming JSON messages by info.svcid and data.cmd and keeps dispatch
 * state in GlobalState. The listener fields may be null and are checked before use.
 *
 * Android service that routes incoming dispatch orders to popups, sounds, the pending popup queue
 * and notifications. It also turns the driver's button presses into command strings, each followed
 * by an STS status request.
 *
 * Service that handles dispatch orders: popups, notifications, sounds and driver key commands.
 *
 * Bound and started service that keeps the dispatch state in GlobalState, relays outbound
 * commands as BaseUpCommand events on the EventBus, and calls back into whichever UI listeners
 * are registered. Every listener may be null, so each callback is guarded.
 */
public class DphTaskManager extends Service {

    /**
     * Handed out by onBind. getService gives a bound client this running instance, so the client
     * can register its listeners through the set methods and call the press and request methods
     * directly instead of going through the EventBus.
     */
    public class LocalBinder extends Binder {
        public DphTaskManager getService() {
            return DphTaskManager.this;
        }
    }

    /**
     * Ride-screen callbacks, held in dispatchListener and set through setRideListener. Here
     * onAssign receives the parked payment dialog from processPopup, onArrived follows a BA2
     * arrival, onCarOn follows BA5, onClose follows RESET_HEAT_DATA, onDispatchMessage gets the
     * work id and pickup text from finishRide, and onDispatchFinish comes from notifyRideEnd and
     * from the upd_points fixed-fare reply.
     */
    public interface DispatchListener {

        void onAssign(JSONObject jobData);

        void onClose();

        void onDispatchMessage(String category, String content);

        void onStatusUpdate();

        void onArrived();

        void onCleared();

        void onDispatchPause();

        void onDispatchFinish();

        void onCarOn();
    }

    /**
     * Map-screen callbacks, held in mapListener and set through setMapListener. onMapClick,
     * usually followed by onBidTimeout, is how accept, cancel, BA1CS restore and
     * MORE_TRIP_DATA_UPDATE ask the map to refresh; onDone follows a passenger position report for
     * the active work, onCancel follows BA1, and onHideMap is used by finishRide only in carpool
     * mode.
     */
    public interface MapListener {
        void onDone();

        void onMapClick();

        void onCancel();

        void onHideMap();

        void onBidTimeout();

        void onLocationUpdate(LatLng position, double rotation, String address);

        void onMapRefresh();
    }

    public interface ActionCallback {
        void onAction();
    }

    /**
     * Callbacks of the order overlay, held in commandListener and set through setVoiceListener.
     * processTask asks canHandle(type) whether the overlay takes an order type and then uses
     * onNotify or hideOverlay; isBusy feeds this service's isBusy; onDismiss is called when the
     * active order is cancelled, finished, taken by another car, or replaced through Bcx or Bcy.
     */
    public interface DphListener {
        void onNotify(String topic, String displayMsg, String jsonData);

        boolean canHandle(String forceUpdate);

        boolean isBusy();

        void onAlert(String message, String msgType);

        void hideOverlay();

        void onDismiss();
    }

    /**
     * Main-screen callbacks, held in uiCallback and set through setUiCallback; helper tasks read
     * it back through getUiListener. It shows prompts, fragments, dialogs and orders, and
     * Restore_Book_Reassign keeps re-posting itself until this field has been set.
     */
    public interface DphUiCallback {
        void clearUi();
        void onCommand(String command, JSONObject data);

        void openUri(String uri);

        void showNotice(String message);

        void showFragment(Fragment fragment);

        void onAlertAction(String message);

        void clearDialogs();

        void resetUi();

        void showResult(ReassignNotice.Payload result);

        void onHeader(String payload);

        void onNotify(String eventId, String source, String message, String extra, String timestamp);

        void setBusy(boolean isBusy, String message);

        void showPrompt(String title, String inputMessage);

        void clearPopup();

        void onShowPair(String displayMsg, String image);
        void showOrder(BidTask task);

        void onNotify(String message, String timestamp, int lineCount);

        void showStatus(String statusText);

        void showDialogFragment(DialogFragment dialogFragment, String tag);

        void showTripChanged();

        void showPopupInfo();

        void showDetail(PakJoinInfo pairInfo);

        void clearScreen();

        void showJson(JSONObject jsonObject);

        void onShowNote(String displayMsg, String image);

        void dismissDialogFragment(String tag);

        int getCurrentTabId();

        void showOrderComplete();

        void onNotify(String title, String message, String label);
    }

    public interface ExitCallback {
        void onExit();
    }

    public interface ErrorCallback {
        void onErrorMessage(String errorMsg);
    }

    public interface AuxListener {
        void onError(String message);

        void onDone();

        void onData(JSONObject jsonObject);
    }

    public interface ReadyCallback {
        void onReady();
    }

    public interface DoneListener {
        void onDone();
    }

    public interface DataListener {
        void onMessage(String message, JSONObject jsonObject);
    }

    public interface AlertListener {
        void onAlert(String message, String code, boolean isCritical);
    }

    public interface DataCallback {
        void onAccept(JSONObject jsonObject);

        void onFailure(JSONObject rawResponse);
    }

    public interface FlagListener {
        void onStateChanged(boolean isEnabled);
    }

    public interface RefreshCallback {
        void onReturn();
    }

    /**
     * Callbacks of the list-dispatch popup, held in callbackListener and set through
     * setChatListener. canShow(type) decides whether processTask hands an order to that popup
     * through showTask, isOnline counts as busy in isBusy, and flushRemote follows showPopupInfo
     * in updatePopupState.
     */
    public interface CallbackListener {
        boolean isOnline();

        void flushRemote();

        void onResult(String workId, String msg);

        void showTask(String workId, String msg, String type);

        boolean canShow(String type);

        String currentWorkId();
    }
  /**
   * Set in onStartCommand and cleared in onDestroy. A start command that finds it already true
   * reloads the DPH_VARS settings into GlobalState, so a repeated start refreshes state from
   * preferences without the service being recreated.
   */
  public static volatile boolean running = false;
  /**
   * Popup handshake shared with other classes: 0 lets processPopup take the next pendingList
   * entry, 1 means one is being shown through GlobalState.extraInfo. It returns to 0 in
   * updatePopupState when extraInfo is null, on a PF command, and in onPushUnavailable.
   */
  public static volatile int popupState = 0;
    /**
     * Notification id for order notices; posting again with the same id replaces the earlier
     * notice, and emptying pendingList cancels it. The CODE_ values that follow are further fixed
     * ids: CODE_ABORT carries the short-lived work notices and CODE_ERROR the upgrade notice.
     */
    public static int notificationId = 110000;
    public static int CODE_ABORT = 110001;
    public static int CODE_CLEAR_POP = 110002;
    public static int CODE_ERROR = 110003;
    public static int CODE_RETRY = 110004;
    public static int CODE_CANCEL = 110005;
    /**
     * Optional listeners, each set by its own setter and read only after a null test: infoListener
     * gets BAr refusals, auxListener payment progress, messageListener Bstatus, alertListener
     * payment results, dataListener and backupDataListener the hsr and spot updates, alarmListener
     * the MQTT connection state, and alertCallback the refresh after trip data changes.
     */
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
    /**
     * Set to the default EventBus in onCreate. Outbound ggs, dph and book commands are posted on
     * it as BaseUpCommand objects, and this service subscribes to it for EventMessage and
     * AppEvent.
     */
    private EventBus eventBus;
    /**
     * A payment dialog payload parked by processTask, meaning any object with a dialog key as
     * built by handlePaymentRequest. processPopup hands it to dispatchListener.onAssign only when
     * pendingList is empty, so queued orders are shown first; clearPendingData drops it when a new
     * Bbtnpop arrives.
     */
    private JSONObject pendingData;
    private Handler handler;
    /**
     * Runs on the TimerThread looper. Its only message, what 1000, runs loadSuggestedZones, which
     * removes any still pending 1000 before doing the lookup.
     */
    private Handler timeoutHandler;
    /**
     * Handler on the TimerThread looper, created in initTimerThreads. postToMain, scheduleWait and
     * the work-notice clear all post here, so routed commands run one after another on that single
     * thread rather than at the same time.
     */
    private Handler mainHandler;
    /** The token of mainHandler's delayed tasks (waits, a work notice's clear), which cancelPendingTasks drops. */
    private final Object delayedTasks = new Object();
    /** The clear posted for the newest work notice, under the delayedTasks token. */
    private final Runnable workNoticeClear = () -> clearWorkAndShowNext();
    /**
     * The DPH_VARS preferences. SettingsStore loads them into GlobalState in onCreate and on
     * repeat starts, and handlers write the sts_ and bid_ values back into them.
     */
    SharedPreferences prefs;
    /**
     * Separate players so different sounds do not cut each other off: alertPlayer2 serves
     * playRawSound with a repeat count and is stopped by stopAlertPlayback, alertPlayer3 serves
     * the looping popup voice of playRawSoundOnce and is stopped by stopPopupVoice, and
     * alertPlayer serves the playSound beeps and is released when the next beep starts.
     */
    MediaPlayer alertPlayer2;
    MediaPlayer alertPlayer3;
    MediaPlayer alertPlayer;
    MediaPlayer beepPlayer;
    /**
     * Created on the first start_record system command and stopped through cancelPendingTask on
     * stop_record and in onDestroy.
     */
    AudioRecorder audioHelper;
    /**
     * True while the popup voice should keep looping: playIfEnabled restarts alertPlayer3 on each
     * completion until stopPopupVoice sets this false.
     */
    boolean alertPlaying;
    /**
     * Set when playRawSound starts a counted sound; stopAlertPlayback resets alertPlayer2 only
     * while this is true, and then clears it.
     */
    boolean audioActive;

    /**
     * Created lazily on mainHandler's looper by showLwidNotification, which clears it before each
     * post so only the newest notice's 15-second clear stays pending.
     */
    private Handler uiHandler;
    /**
     * Writers bound in onCreate: dataStore takes the log rows from addLog and the mask-mode update
     * in onBidAccepted, and socketHelper takes the messages built by sendMessage.
     */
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
    /**
     * Parent job of the disposable scope. onDestroy cancels the scope's coroutine context, which
     * stops the coroutines that helper tasks started in it.
     */
    CompletableJob coroutineScope = JobKt.Job(null);
    /**
     * IO-dispatcher scope built in onCreate from coroutineScope and handed to PageRouter,
     * WorkTracker, UncfmCountTask, MqttTopicFetcher, MlistTask and BookingPush. It is null until
     * onCreate has run, so those commands must not be routed earlier.
     */
    private CoroutineScope disposable = null;
    /**
     * Command names that dispatchDphCommand sends straight to handleStateCommand, so their meaning
     * depends on dutyStatus and dispatchMode. Filled once in the constructor and never changed.
     */
    private final HashSet<String> ackCommands = new HashSet<>();
    private final IBinder binder;
    /**
     * Offer timers keyed by work id, plus a few keyed by lastTopic or a fixed name such as ABbtn.
     * Entries leave the map only through cancelTimer, which also cancels the timer; a timer that
     * has already finished stays in the map until then.
     */
    private final HashMap<String, CountDownTimer> timers;
    /**
     * Popup payloads waiting to be shown, stored as JSONObjects in a raw list, so reads cast back.
     * Index 0 is shown next by showOldestPop; BP, M1 and some Bx, Mx and MList entries are
     * inserted at the front so they come before older ones.
     */
    private final ArrayList pendingList;
    /**
     * Fixed-fare listener used when a trip starts: startDispatch, onBidAccepted and
     * handleAcceptedWork all pass it to startRequest.
     */
    FixFareTask.FixFareListener lastAckArgs;
    /**
     * Reply labels indexed by dispatchMode, read only through getStatusLabel.
     */
    private final String[] actionNames;
    /**
     * Default trip-point listener for the four-argument requestTripPoints, used after an MKST A5
     * event.
     */
    TripPointTask.PointListener bindingListener;
    /**
     * Fixed-fare listener for the upd_points command; unlike lastAckArgs it also shows a notice
     * and closes the ride screen.
     */
    FixFareTask.FixFareListener cachedCallback;

    /**
     * Only fills fixed tables and listeners. The handlers, eventBus and preferences are created in
     * onCreate, so nothing that posts, sends or writes preferences can work before the service has
     * been created.
     */
    public DphTaskManager() {
        // Names added here bypass routeCommand's own cases and reach the duty-state handlers
        // directly, for example T for wait timeouts, LINK, B0 and the bid commands.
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
        // workId equals the current GlobalState.activeWorkId, so a late answer for an earlier trip
        // cannot overwrite the current trip. Stops and fare are then stored, the added service
        // only when it is for the current tile.
        // Afterwards it posts the route request, refreshes, then sends STS.
        lastAckArgs = new FixFareTask.FixFareListener() {
            @Override
            public void onFixFareResult(StopList route, OrderInfo order, AdditionService service) {
                if (route.state != 0 || !route.sourceTag.equals(GlobalState.activeWorkId)) {
                    return;
                }
                GlobalState.stopList = route;
                GlobalState.orderInfo = order;
                if (service.isFor(GlobalState.activeWorkId)) {
                    GlobalState.additionService = service;
                }
                // The route request carries lastNotice as its key. onLoadRoute keeps a result only
                // while lastNotice still equals that key, so a later request makes the result of
                // this one stale.
                DphTaskManager.this.eventBus.post(new EventMessage(JsonMessages.dphCommand("req_trip_route", GlobalState.lastNotice)));
                if (DphTaskManager.this.alertCallback != null) {
                    DphTaskManager.this.alertCallback.onReturn();
                }
                DphTaskManager.this.sendStatusCmd("STS", "");
            }
        };
        // Index is dispatchMode: 0 gives confirm, 1 go, 2 arrive, 3 hurry, 5 oncar. getStatusLabel
        // returns an empty label for values outside 0 to 6.
        actionNames = new String[7];
        actionNames[0] = "confirm";
        actionNames[1] = "go";
        actionNames[2] = "arrive";
        actionNames[3] = "hurry";
        actionNames[4] = "hurry2";
        actionNames[5] = "oncar";
        actionNames[6] = "offcar";
        bindingListener = route -> onTripPointUpdated(route);
        // Same work-id and state checks as lastAckArgs, but it sends STS first, logs a fixed
        // notice, refreshes, asks for the route, and then closes the ride screen: onDispatchFinish
        // when dispatchListener is set, otherwise uiCallback.clearUi, never both because of the
        // return.
        cachedCallback = new FixFareTask.FixFareListener() {
            @Override
            public void onFixFareResult(StopList route, OrderInfo order, AdditionService service) {
                if (route.state == 0 && route.sourceTag.equals(GlobalState.activeWorkId)) {
                    GlobalState.stopList = route;
                    GlobalState.orderInfo = order;
                    if (service.isFor(GlobalState.activeWorkId)) {
                        GlobalState.additionService = service;
                    }
                    DphTaskManager.this.sendStatusCmd("STS", "");
                    DphTaskManager.this.notifyUser("\u4e2d\u9014\u9ede\u66f4\u65b0");
                    if (DphTaskManager.this.alertCallback != null) {
                        DphTaskManager.this.alertCallback.onReturn();
                    }
                    DphTaskManager.this.eventBus.post(new EventMessage(JsonMessages.dphCommand("req_trip_route", GlobalState.lastNotice)));
                    if (DphTaskManager.this.dispatchListener != null) {
                        DphTaskManager.this.dispatchListener.onDispatchFinish();
                        return;
                    }
                    if (DphTaskManager.this.uiCallback != null) {
                        DphTaskManager.this.uiCallback.clearUi();
                    }
                }
            }
        };
    }

    /**
     * Runs the booking fetch on the calling thread. The result is handed to routeMessage through
     * the main handler. On failure the abort notification is cancelled only while no list is
     * shown.
     */
    private void fetchBookOrders() {
        // Marks a fetch as running so other pulls can see it; both paths clear the flag before
        // endBookList.
        GlobalState.setFetching(true);
        try {
            // The fetched widget payload goes through postToMain and is handled on the TimerThread
            // like a server message, after this method has already reset the fetching flag.
            postToMain(new BookWidgetFetcher().fetchBookWidget().payload);
            GlobalState.setFetching(false);
            GlobalState.listManager.endBookList();
        } catch (Exception e) {
            // Any exception, including a fetch that finds nothing, ends here. The abort notice is
            // cancelled only while no list type is active, so a list still on screen keeps its
            // notice.
            if (GlobalState.listManager.getCurrentListType().equals(ListType.LIST_NONE)) {
                cancelNotification(CODE_ABORT);
            }
            GlobalState.listManager.endBookList();
            GlobalState.setFetching(false);
            // A GET_LIST_BID_EVENT is queued even after a failure, so the list flow continues.
            postToMain(CommandFactory.buildGetListBidEvent(false, false).payload);
        }
    }

    /**
     * P1 booking offer. Acknowledges AP1 with the wid first, then builds the popup, logs the
     * message, starts the expiry timer and queues the popup through processTask. A missing key
     * throws and is only printed; keys read after the ack leave the ack already sent.
     */
    private void onBookPopup(JSONObject message) {
        try {
            JSONObject reply = new JSONObject();
            JSONObject data = message.getJSONObject("data");
            reply.put("cmd", "AP1");
            reply.put("wid", data.getString("wid"));
            sendCmdStr("ggs", false, reply.toString());
            JSONObject popup = new JSONObject();
            // timeout is in seconds: with timeout 30 the popup's expiration_time is the current
            // epoch second plus 30, and the timer runs 30,000 ms.
            int timeout = data.getInt("timeout");
            long nowSec = System.currentTimeMillis() / 1000L;
            long timeoutSec = timeout;
            popup.put("expiration_time", nowSec + timeoutSec);
            popup.put("msg", data.getString("msg"));
            // applyKeyActions fills popup in place and returns it, so merged and popup are the
            // same object.
            JSONObject merged = applyKeyActions(data, popup);
            merged.put("type", "P1");
            merged.put("workid", data.getString("wid"));
            notifyUser(data.getString("msg"));
            long timeoutMs = timeoutSec * 1000L;
            // Close the popup once the booking offer expires
            timers.put(data.getString("wid"), new CountDownTimer(timeoutMs, timeoutMs) {
                // The countdown interval equals the total and onTick is empty, so only onFinish
                // has an effect: it posts a PP timeout for type P1 back through postToMain.
                @Override
                public void onFinish() {
                    DphTaskManager.this.postToMain(JsonMessages.buildTypedCommand("PP", "7", "P1"));
                }

                @Override
                public void onTick(long millisUntilFinished) {}
            });
            // Started right after it is stored, so a cancelTimer with the same wid can stop it.
            timers.get(data.getString("wid")).start();
            processTask(merged);
            // The MQTT topic request is skipped for cancellations; a missing is_cancel reads as 0
            // and counts as an offer.
            if (data.optInt("is_cancel") != 1) {
                postMqttEvent(data.getString("wid"), "\u9810\u7d04\u55ae", "Book");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * PLAY_POPUP_VOICE: argStr names a raw resource, played by playRawSoundOnce, which keeps
     * looping it while alertPlaying is set. A missing argStr is only printed.
     */
    private void onArgStr(JSONObject data) {
        try {
            final String lastPass = data.getJSONObject("data").getString("argStr");
            playRawSoundOnce(lastPass);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Static bridge so the not-in-car callback can start a fixed-fare request; checkGuestNotInCar
     * passes a null listener.
     */
    static void accessRequestFixFare(DphTaskManager manager, String workId, FixFareTask.FixFareListener listener) {
        manager.startRequest(workId, listener);
    }

    /**
     * Runs on the thread started by pullInstantOrders, where manual is isFromNotify and autoBid is
     * isFromSocket. The fetched order is saved, range-checked and then shown, queued, auto-bid or
     * refused; any exception counts as no order.
     */
    private void pullNearbyOrders(boolean manual, boolean autoBid) {
        GlobalState.setFetching(true);
        logDebug("\u958b\u59cb\u62c9\u5373\u6642\u55ae...");
        try {
            BidTask order = new DphWidgetFetcher(manual).loadWidget();
            // Bars 1 and 3 are saved as unshown list-type d entries before the range test, so they
            // are recorded even when out of range.
            if (order.getBar() == 1 || order.getBar() == 3) {
                order.setShown(false);
                order.setListType("d");
                BookingMessages.save(this, order);
            }
            // Straight-line distance in whole metres from the current position to the order's
            // pickup.
            int distance = (int) GeoDistance.distanceMeters(GlobalState.getCurrentLatitude(), GlobalState.getCurrentLongitude(), order.getLatLng().latitude, order.getLatLng().longitude);
            float cityMax = PrefsHelper.readFloat(this, PrefsHelper.dphVarsPrefs, "cityMaxDistance", DistanceSettingsFragment.cityDistanceDefault);
            float suburbMax = PrefsHelper.readFloat(this, PrefsHelper.dphVarsPrefs, "suburbMaxDistance", DistanceSettingsFragment.suburbDistanceDefault);
            // Orders in states 1-3 must lie within the city or suburb range to be handled
            if ((order.getBar() != 1 && order.getBar() != 2 && order.getBar() != 3 || order.getClassNo() >= 40 || RideRules.isWithinRange(distance, cityMax, order.getJamUpTo2()))
                    && (order.getBar() != 1 && order.getBar() != 2 && order.getBar() != 3 || order.getClassNo() < 40 || RideRules.isWithinRange(distance, suburbMax, order.getJamUpTo2()))) {
                // Reached only when the range test passed: orders outside bars 1 to 3 skip it,
                // class 40 and above is checked against the suburb limit and lower classes against
                // the city limit, each together with the order's jamUpTo2.
                if (order.getBar() == 1) {
                    // Bars 1 and 3 only show a hint, and only for special orders while billingCode
                    // is outer. A bar 2 order goes to dispatchOrderToUi without further checks.
                    if (order instanceof SpecialOrder && GlobalState.billingCode.equals("outer")) {
                        try {
                            String text = order.getTitle(this) + "\uff0c\u8acb\u5347\u7d1a\u65b9\u6848\u624d\u80fd\u63a5";
                            EventBus.getDefault().post(ShowMessageCommand.factory.create(text, 1, "ref_upgradepkg", new JSONObject(), "classy",
                                    "\u67e5\u770b\u8a73\u60c5"));
                        } catch (JSONException e) {}
                    }
                } else if (order.getBar() == 3) {
                    if (order instanceof SpecialOrder && GlobalState.billingCode.equals("outer")) {
                        showMessage(order.getTitle(this) + "\n\u5408\u7d04\u904e\u671f\u4e0d\u80fd\u63a5", 1);
                    }
                } else if (order.getBar() == 2) {
                    dispatchOrderToUi(order);
                } else if (order.getBidInfo() != null) {
                    checkDistanceLimits(order, autoBid);
                } else if (uiCallback != null) {
                    // Without route data the order is shown only when the send interval has
                    // expired; otherwise it is saved as a queued list-type q entry and
                    // listManager.startDph flags the instant list.
                    if (GlobalState.isLastSendExpired(System.currentTimeMillis())) {
                        GlobalState.setLastSendTime(System.currentTimeMillis());
                        uiCallback.showOrder(order);
                    } else {
                        GlobalState.listManager.startDph();
                        order.setListType("q");
                        order.setQueued(true);
                        order.setShown(true);
                        BookingMessages.save(this, order);
                    }
                }
            }
            GlobalState.setFetching(false);
            logDebug("\u7d50\u675f\u62c9\u5373\u6642\u55ae...(\u6709\u55ae)");
        } catch (Exception e) {
            // Failure path: time since the last fetch picks the message. Within 12 s a manual pull
            // may show the configured no-data alert, as a dialog for type alert, as a warning for
            // mdt, or as a dialog under lwidTest; between 12 and 17 s a fixed advice notice is
            // logged; later, nothing. Example: lastFetch 15 s ago gives the notice.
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
            if (GlobalState.listManager.getCurrentListType().equals(ListType.LIST_NONE)) {
                cancelNotification(CODE_ABORT);
            }
            logDebug("\u7d50\u675f\u62c9\u5373\u6642\u55ae...(\u7121\u55ae)");
            // The instant list is ended and a list event queued so the list flow continues after
            // an empty pull.
            GlobalState.listManager.endDph();
            GlobalState.setFetching(false);
            postToMain(CommandFactory.buildGetListBidEvent(false, false).payload);
        }
    }

    /**
     * ring: answers the chat call for work_id and client_id. A missing key throws up to
     * routeMessage, which logs it.
     */
    private void onChatAnswer(JSONObject message) throws JSONException {
        JSONObject data = message.getJSONObject("data");
        String workId = data.getString("work_id");
        String clientId = data.getString("client_id");
        ChatManager.getInstance().sendAnswerAPI(workId, clientId);
    }

    /**
     * STOP_POPUP_VOICE: only runs the alertCallback refresh through fireWorkReady.
     */
    private void onDeviceCheck(JSONObject data) {
        fireWorkReady();
    }

    /**
     * Default trip-point listener: stores the stop list only for a success state on the active
     * work, then sends STS and refreshes.
     */
    private void onTripPointUpdated(StopList route) {
        if (route.state == 0 && route.sourceTag.equals(GlobalState.activeWorkId)) {
            GlobalState.stopList = route;
            sendStatusCmd("STS", "");
            RefreshCallback callback = alertCallback;
            if (callback != null) {
                callback.onReturn();
            }
        }
    }

    /**
     * TOSITE: stores the driver profile from data, answers ATOSITE with that profile's work id as
     * a dph/ggs JSON command, then opens the map fragment under the DphToSite tag. A missing data
     * object throws before anything is stored.
     */
    private void onSiteAssigned(JSONObject data) throws JSONException {
        GlobalState.setDriverProfile(new DriverProfile(data.getJSONObject("data")));

        JSONObject mFBaseParam = new JSONObject();
        mFBaseParam.put("cmd", "ATOSITE");
        mFBaseParam.put("work_id", GlobalState.getDriverProfile().getWorkId());
        sendUpJson("dph", "ggs", false, mFBaseParam.toString());
        DphUiCallback callback = uiCallback;
        if (callback != null) {
            callback.showDialogFragment(new MapFragment(), "DphToSite");
        }
    }

    /**
     * req_trip_route: argStr is the route key. Each call runs RouteTask on a new single-thread
     * executor, and a failed request is ignored.
     */
    private void onLoadRoute(JSONObject data) {
        try {
            final String password = data.getJSONObject("data").getString("argStr");
            new RouteTask(GlobalState.driverMid, password, new ResultTask.ResultListener() {
                private void handleResult(RouteTask.RouteResult result) {
                    // Drops the result if lastNotice has moved on since the request, so an older
                    // route never replaces a newer one.
                    if (password.equals(GlobalState.lastNotice) == false) {
                        return;
                    }
                    // Shape points and segment alerts are replaced, not merged, before the update
                    // event is posted.
                    GlobalState.routeShapePoints.clear();
                    GlobalState.routeShapePoints.addAll(result.getShapePoints());
                    GlobalState.alertMessages.clear();
                    GlobalState.alertMessages.addAll(result.getSegments());
                    EventBus.getDefault().post(CommandFactory.buildMoreTripDataUpdate());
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
     * mainHandler must be set before this is called. routeMessage runs on that handler's thread,
     * not the caller's.
     */
    private void postToMain(JSONObject data) {
        mainHandler.post(() -> routeMessage(data));
    }

    /**
     * Completion listener of the popup voice: restarts it while alertPlaying is set, so it loops
     * until stopPopupVoice clears the flag.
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
        try {
            String accept = data.getJSONObject("data").getString("state");
            String msg = data.getJSONObject("data").getString("msg");
            // BH0: the H0A acknowledgement with the active work id goes out before the state is
            // checked.
            sendGgsCmd("H0A/" + GlobalState.activeWorkId);
            // State 1 clears the paid flag, beeps the message and answers APAY Y; any other state
            // only shows msg as a warning. STS and the aux listener follow in both cases.
            if (accept.equals("1")) {
                resetPaidState();
                playAlertBeep(msg);
                requestAPayYes();
            } else {
                showWarningMessage(msg);
            }

            sendStatusCmd("STS", "");

            if (auxListener != null)
                auxListener.onData(data);

        } catch (JSONException e) {
            Logger2.logException(e);
        }
    }

    /**
     * Completion step of playSound. allowed[0] counts plays, including the first one started by
     * onPrepared. With maxRepeat 3 the sound restarts after plays 1 and 2 and stops after play 3;
     * the player is released only if alertPlayer still points at it, so a newer sound started
     * meanwhile is left alone.
     */
    private void onRepeatFinished(final int[] allowed, int maxRepeat, MediaPlayer mediaPlayer) {
        int count = allowed[0];
        if (count < maxRepeat) {
            count++;
            allowed[0] = count;
            mediaPlayer.start();
        } else if (alertPlayer == mediaPlayer) {
            alertPlayer.release();
            alertPlayer = null;
        }
    }

    /**
     * upRecAud: hands the command to AudioUploadTask, which runs on its own.
     */
    private void onNaviRequest(JSONObject data) throws JSONException {
        new AudioUploadTask(this, data).start();
    }

    /**
     * BG_PF and BH1: beeps msg, acknowledges H1A with lastTopic and sends STS; a missing msg is
     * logged and skips all three.
     */
    private void onSendResult(JSONObject data) {
        try {
            String toastMsg = data.getJSONObject("data").getString("msg");
            playAlertBeep(toastMsg);
            sendGgsCmd("H1A/" + GlobalState.lastTopic);
            sendStatusCmd("STS", "");
        } catch (JSONException e) {
            Logger2.logException(e);
        }
    }

    /**
     * ASK_UPLOAD_RECORD_LIST, which onCreate also posts: starts the recording-list upload for this
     * driver and device.
     */
    private void onDispatchNotice(JSONObject data) throws JSONException {
        new RecAudioListTask(GlobalState.driverMid, GlobalState.deviceUuid).execute();
    }

    /**
     * Error listener of playSound's player. Returning true tells MediaPlayer the error is handled,
     * so the completion listener is not called for it and the repeat count stops advancing.
     */
    private boolean onPlayerError(MediaPlayer mediaPlayer, int what, int extra) {
        Log.e(tag, "Error: what = " + what + ",\textra = " + extra);
        return true;  // true if the method handled the error, false if it didn't.
    }

    /**
     * payOffsetUpd: upd_dat gets offsetEnable "1" or "" from the notify manager's flag before
     * OffsetInfo parses it. Any failure is swallowed, and STS is sent either way.
     */
    private void onOffsetUpdate(JSONObject data) {
        try {
            boolean enable = GlobalState.notifyManager.isOffsetEnabled();

            JSONObject updateData = data.getJSONObject("data").getJSONObject("upd_dat");
            updateData.put("offsetEnable", (enable ? "1" : ""));
            OffsetInfo offsetInfo = new OffsetInfo(updateData);
            GlobalState.notifyManager.setOffsetInfo(GlobalState.activeWorkId, offsetInfo);
        } catch (Exception e) {
        }
        sendStatusCmd("STS", "");
    }

    /**
     * BH3: clears the show-pay flag, tells the aux listener the flow ended, and answers APAY with
     * the active work id and BH3; a null work id becomes an empty segment.
     */
    private void onPayFinish(JSONObject data) {
        resetShowPayState();
        notifyAuxEnd();
        sendGgsCmd("APAY/" + (GlobalState.activeWorkId != null ? GlobalState.activeWorkId : "") + "/BH3");
        sendStatusCmd("STS", "");
    }

    /**
     * Completion listener of soundPlayer in playRawSound(name). It releases and clears
     * alertPlayer3, the popup voice player; soundPlayer itself stays until the next
     * playRawSound(name) call releases it.
     */
    private void releaseSecondPlayer(MediaPlayer mediaPlayer) {
        if (alertPlayer3 != null) {
            alertPlayer3.release();
            alertPlayer3 = null;
        }
    }

    /**
     * upd_points: requests the fixed fare again for the active work with cachedCallback, which
     * stores the new stops and closes the ride screen.
     */
    private void onRouteReturn(JSONObject data) {
        startRequest(GlobalState.activeWorkId, cachedCallback);
    }

    /**
     * BH4: beeps msg and passes it to the aux listener as an error; a missing msg is only printed.
     */
    private void onMsgNotice(JSONObject data) {
        try {
            String msg = data.getJSONObject("data").getString("msg");
            playAlertBeep(msg);
            if (auxListener != null)
                auxListener.onError(msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * URGE: the passenger urges the driver. The command's "msg" is shown with a beep.
     */
    private void onUrgeEvent(JSONObject data) {
        try {
            showWarningMessage(data.getJSONObject("data").getString("msg"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Flat approximation of the distance to the last stop: each degree difference is scaled to
     * metres and the two legs are combined with Pythagoras. Differences of 0.01 on both axes give
     * about 1,107 m and 1,018 m, about 1,504 m in all, below the default autoBabyDistance of 3000,
     * so background mode is entered with a notice. Unparseable stop coordinates count as 0.0.
     */
    private void checkArrivalDistance(double currentLat, double currentLng) {
        int trigger = PrefsHelper.readInt(this, PrefsHelper.dphVarsPrefs, "autoBabyDistance", 3000);
        // The stop list must not be empty; both callers check for at least two stops first.
        Stop lastStop = (Stop) GlobalState.notifyManager.getStops().get(GlobalState.notifyManager.getStops().size() - 1);
        double lastLat = parseDoubleOr(lastStop.gpsX, 0.0);
        // Convert degree differences to approximate metres
        double lngDistance = Math.abs(currentLng - parseDoubleOr(lastStop.gpsY, 0.0)) * 110751.075273;
        double latDistance = Math.abs(currentLat - lastLat) * 101751.561277;
        if (Math.sqrt(Math.pow(lngDistance, 2.0) + Math.pow(latDistance, 2.0)) < trigger) {
            enterBackground(true);
        }
    }

    /**
     * Success callback of PaymentRequestTask: only status OK acts, refreshing the UI, routing the
     * returned data as a dph message and posting a debug record. It returns null to fit the
     * callback's return type.
     */
    private Object onAbConfirm(JSONObject data) {
        if (data.optString("status").equals("OK")) {
            notifyUiRefresh();
            logDebug("ABbtn");
            postToMain(JsonMessages.wrapData("dph", data.optJSONObject("data")));
            eventBus.post(CommandFactory.buildDebugJson("dbg", "ggs", "API_ABbtn", data.optJSONObject("data"), false, true));
        }
        return null;
    }

    /**
     * BH5 payment result: stores the payment id and the BH5 position and time in TripState first,
     * then branches on pay mode and state, and always ends by logging msg. A missing msg or state
     * throws before anything is stored.
     */
    private void onPaymentResult(JSONObject data) {
        try {

            JSONObject jsonObject = data.getJSONObject("data");
            String msg = jsonObject.getString("msg");
            String state = jsonObject.getString("state");
            boolean isoffset = jsonObject.optString("isoffset").equals("offset");
            String payOrder = jsonObject.optString("paywid");
            String payMode = jsonObject.optString("paymode");
            TripState ds = GlobalState.getSettingsStore();
            ds.setPaymentId(this, payOrder);
            ds.setBh5(this, GlobalState.getCurrentLatitude(), GlobalState.getCurrentLongitude(), System.currentTimeMillis());


            // Successful reimburse or voucher payments send an e-bill: with the active work id,
            // waybill and person trip type when a work is active, otherwise with an empty work id
            // and the dialogs cleared.
            if ((payMode.equals("reimburse") || payMode.equals("voucher")) && state.equals("1")) {
                if (GlobalState.activeWorkId != null && GlobalState.activeWorkId.isEmpty() == false) {
                    ds.setWaybillId(this, GlobalState.activeWorkId);
                    ds.setTripType(this, "person");
                    new EbillExecTask(this, payOrder, GlobalState.activeWorkId, System.currentTimeMillis(), GlobalState.getCurrentLatitude(), GlobalState.getCurrentLongitude(), null).execute();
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
                // Other results go to alertListener when one is set, otherwise to a
                // PaymentResultFragment carrying payResult and payResultMsg.
                if (alertListener != null) {
                    alertListener.onAlert(state, msg, isoffset);
                } else if (uiCallback != null) {
                    Bundle result = new Bundle();
                    result.putBoolean("payResult", state.equals("1"));
                    result.putString("payResultMsg", msg);
                    PaymentResultFragment fragment = new PaymentResultFragment();
                    fragment.setArguments(result);
                    uiCallback.showFragment(fragment);
                }
            }

            if (GlobalState.isDutyActive() && uiCallback != null) {
                if (state.equals("1")) {
                    uiCallback.clearScreen();
                }
            }

            // Outside duty mode one and for non-offset payments, a success answers APAY Y; with
            // listVersion 1 it first clears the paid flag and sends STS.
            if (GlobalState.isDutyModeOne() == false) {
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

            notifyUser(msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Enters background mode with a notice once autoBabyTime seconds, default 600, have passed
     * since lastRefreshTime; with lastRefreshTime 0 that is true at once.
     */
    private void checkAutoBabyTime() {
        int trigger = PrefsHelper.readInt(this, PrefsHelper.dphVarsPrefs, "autoBabyTime", 600);
        if (System.currentTimeMillis() > GlobalState.lastRefreshTime + trigger * 1000L) {
            enterBackground(true);
        }
    }

    /**
     * Failure callback of PaymentRequestTask; it blocks its thread for 5 s before acting. From
     * GET_FARE, startDispatchThread(false) makes a first failure retry once with the flag true,
     * and a failure of that retry refreshes the UI and signs the device off.
     */
    private Object waitAndAct(boolean doSignOff, String str) {
        logDebug("ABbtn");
        try {
            Thread.sleep(5000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (doSignOff) {
            notifyUiRefresh();
            switchToOffline();
        } else {
            startDispatchThread(true);
        }
        return null;
    }

    private void onAlertMsg(JSONObject data) {
        try {
            showWarningMessage(data.getJSONObject("data").getString("msg"));
            if (auxListener != null)
                auxListener.onDone();
            logDebug(GlobalState.lastTopic);
        } catch (JSONException e) {
            Logger2.logException(e);
        }
    }
    private DphListener commandListener;

    /**
     * Runs on the thread from startDispatchThread. routeArg is autofix when the order has route
     * points and nometer when newOrderFlag is Y; both go to PaymentRequestTask with the active
     * work id.
     */
    private void startCollect(boolean alertFlag) {
        String routeArg = "";
        String nometerArg = "";

        if (!(GlobalState.orderInfo == null || GlobalState.orderInfo.points.isEmpty())) {
            routeArg = "autofix";
        }
        if (GlobalState.newOrderFlag.equals("Y"))
            nometerArg = "nometer";

        playAlertBeep("按『收款鍵』，如超過5秒中心沒回應請重按");
        showStartupStatus("啟動收款功能中");
        new PaymentRequestTask().
                withParams(GlobalState.activeWorkId, routeArg, nometerArg).
                onResult(r -> onAbConfirm(r), s -> waitAndAct(alertFlag, s));
    }

    /**
     * Bbtnpop: builds the payment dialog payload. The previous lastTopic timer and any parked
     * payload are cleared before the new work id becomes lastTopic, so an old dialog cannot expire
     * or reappear over the new one. msg1, msg2, ctype and timeout are required; if one is missing,
     * nothing is queued, though the ABbtnpop ack may already have gone.
     */
    private void handlePaymentRequest(JSONObject data) {
        try {
            JSONObject result = new JSONObject();
            String workId;

            cancelTimer(GlobalState.lastTopic);
            clearPendingData();

            GlobalState.retryAttempt = 1;

            if (uiCallback != null)
                uiCallback.resetUi();

            workId = data.getJSONObject("data").getString("workid");
            GlobalState.lastTopic = workId;

            sendGgsCmd("ABbtnpop/" + workId + "/0");

            JSONObject dataObj = data.getJSONObject("data");
            String line1 = dataObj.getString("msg1");
            String line2 = dataObj.getString("msg2");
            String payType = dataObj.getString("ctype");
            String payMode = dataObj.optString("paymode", "");
            // digits defaults to 9999 when absent; the other optional fields default to empty
            // text.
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
            // The self work id is the driver mvpn, an underscore, then the compact current time.
            result.put("selfWid", GlobalState.driverMvpn + "_" + DateFormats.formatCompactNow());
            result.put("authMode", authMode);

            // Dialog choice: dphpay with paycat cash gives the cash dialog; anything else gives
            // qrCode when offline with showmode qrcode, and the payment dialog otherwise.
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
            // The payload carries a dialog key, so processTask parks it in pendingData instead of
            // queueing it as a popup.
            processTask(result);
        } catch (JSONException e) {
            Logger2.report(e);
        }
    }

    private void logEvent(String event) {
    }

    /**
     * Runs when a scheduleWait delay ends and re-posts the T command without the delayedTasks
     * token, so once a wait has fired, cancelPendingTasks can no longer remove it.
     */
    private void handleSystemMessage(JSONObject data) {
        postToMain(data);
    }

    /**
     * Z commands whose type is not dph. sub_cmd 0 or E answers Y/<sub>/<workid>/1 at once; 1 or F
     * with timeout "0" answers with -6 at once, otherwise shows a type Q prompt with a timer;
     * other values only show the warning. Example: sub 1, workid W9, timeout "0", route R sends
     * R/Y/1/W9/-6.
     */
    private void handleSubCommand(JSONObject data) {
        try {
            JSONObject prompt;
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

            showWarningMessage(message.toString());

            if (!subCmd.equals("0") && !subCmd.equals("E")) {
                if (subCmd.equals("1") || subCmd.equals("F")) {
                    timeout = data.getJSONObject("data").getString("timeout");
                    baby = data.getJSONObject("data").getString("baby");
                    route = data.getJSONObject("data").has("route") ? data.getJSONObject("data").getString("route") : "";
                    // timeout is compared as text, so only exactly "0" answers at once.
                    if (timeout.equals("0")) {
                        response = "Y/" + subCmd + "/" + workId + "/-6";
                        sendPathCmd(response.toString(), route.toString());
                        return;
                    } else {
                        prompt = new JSONObject();
                        int timeoutSecs = data.getJSONObject("data").getInt("timeout");
                        prompt.put("expiration_time", (System.currentTimeMillis() / 1000) + (long) timeoutSecs);
                        prompt.put("msg", data.getJSONObject("data").getString("msg"));
                        applyKeyActions(data.getJSONObject("data"), prompt);
                        prompt.put("type", "Q");
                        prompt.put("workid", data.getJSONObject("data").getString("workid"));
                        prompt.put("subCmd", subCmd);
                        prompt.put("json", data);
                        final String finalWorkId = data.getJSONObject("data").getString("workid");
                        // Countdown equals the timeout in milliseconds; onFinish posts a PP
                        // timeout for type Q.
                        timers.put(finalWorkId, new CountDownTimer((long) (timeoutSecs * 1000), (long) (timeoutSecs * 1000)) {
                            final String boundWorkId = finalWorkId;

                            @Override
                            public void onTick(long millisUntilFinished) {
                            }

                            @Override
                            public void onFinish() {
                                JSONObject json = JsonMessages.buildTypedCommand("PP", "7", "Q");
                                DphTaskManager.this.postToMain(json);
                            }
                        });
                        timers.get(finalWorkId).start();
                        processTask(prompt);
                        // baby "1" picks the other alert sound in playBeepFlag.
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

    /**
     * auto_disable_timestamps is set one minute ahead and the UI is marked busy with reason.
     * resetState later writes empty text back to the same four keys.
     */
    private void disableAutoAnswer(String reason) {
        // The active work id is written under all four auto-answer keys.
        PrefsHelper.writeString(this, PrefsHelper.dphVarsPrefs,
                "auto_answer_wid", GlobalState.activeWorkId);
        PrefsHelper.writeString(this, PrefsHelper.dphVarsPrefs,
                "auto_go_answer_wid", GlobalState.activeWorkId);
        PrefsHelper.writeString(this, PrefsHelper.dphVarsPrefs,
                "auto_wait_answer_wid", GlobalState.activeWorkId);
        PrefsHelper.writeString(this, PrefsHelper.dphVarsPrefs,
                "auto_late_answer_wid", GlobalState.activeWorkId);
        PrefsHelper.writeLong(this, PrefsHelper.dphVarsPrefs,
                "auto_disable_timestamps", System.currentTimeMillis() + 60000L);
        if (uiCallback != null)
            uiCallback.setBusy(true, reason);
    }

    /**
     * Runs 15 s after showLwidNotification: cancels the CODE_ABORT notice and clears the list
     * manager.
     */
    private void clearWorkAndHide() {
        cancelNotification(CODE_ABORT);
        GlobalState.listManager.clear();
    }

    /**
     * Z commands: sub_cmd, msg and workid are read before the type test, so a missing one throws
     * even for non-dph types. Type dph shows msg as a system message in the given color and
     * follows the same sub_cmd rules as handleSubCommand with a type Z prompt; other types go to
     * handleSubCommand.
     */
    private void handleDphCommand(JSONObject data) {
        try {
            JSONObject prompt;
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
                        prompt = new JSONObject();
                        int timeoutSecs = data.getJSONObject("data").getInt("timeout");
                        prompt.put("expiration_time", (System.currentTimeMillis() / 1000) + (long) timeoutSecs);
                        prompt.put("msg", data.getJSONObject("data").getString("msg"));
                        applyKeyActions(data.getJSONObject("data"), prompt);
                        prompt.put("type", "Z");
                        prompt.put("subCmd", subCmd);
                        prompt.put("workid", data.getJSONObject("data").getString("workid"));
                        prompt.put("json", data);
                        timers.put(data.getJSONObject("data").getString("workid"), new CountDownTimer((long) (timeoutSecs * 1000), (long) (timeoutSecs * 1000)) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                            }

                            @Override
                            public void onFinish() {
                                JSONObject json = JsonMessages.buildTypedCommand("PP", "7", "Z");
                                DphTaskManager.this.postToMain(json);
                            }
                        });
                        timers.get(data.getJSONObject("data").getString("workid")).start();
                        processTask(prompt);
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

    /**
     * Target of workNoticeClear: cancels the CODE_ABORT notice and clears the list manager.
     */
    private void clearWorkAndShowNext() {
        cancelNotification(CODE_ABORT);
        GlobalState.listManager.clear();
    }

    /**
     * The first argument is the work id; the task runs on its own and reports to listener.
     */
    private void startRequest(String xml, FixFareTask.FixFareListener listener) {
        new FixFareTask(xml, listener).start();
    }

    /**
     * Clears a handshake left at 1 with no popup shown, then tries the next popup.
     */
    private void onPushUnavailable(JSONObject data) {
        if (popupState == 1 && GlobalState.extraInfo == null) {
            popupState = 0;
            Log.d("POPUP_INFO", "popupState = no push & BgPF");
        }
        processPopup();
    }

    /**
     * Posts a short-lived work notice for a woken order. Nothing is shown without a data object
     * holding a non-empty addr. The title depends on stage (award, baby while the order stage is
     * idle, otherwise bid), the sound on baby, and the notice opens the LWID_NOTIFY page.
     */
    private void notifyNewWork(JSONObject data) {
        String title = "";

        // Creates mainHandler on the calling thread's looper if onCreate has not set it yet.
        if (mainHandler == null) {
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
        title = stage.equals("award") ? "獎勵單" : stage.equals("baby") && GlobalState.isOrderStageIdle() ? "背娃單" : "搶單";

        if (dataObj.has("addr") && !addr.isEmpty()) {
            Intent intent = new Intent(this, MainActivity.class);
            Bundle b = new Bundle();
            b.putString("page", "LWID_NOTIFY");
            b.putString("param", "{}");
            intent.putExtras(b);

            // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent;
            // FLAG_IMMUTABLE is required on newer Android versions.
            int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;

            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, flags);
            showNotification(title, addr,"getWork",CODE_ABORT, pendingIntent);
            if (baby.equals("award"))
                playSound("beep_3456_160", 1);
            else
                playSound("beep_1234567_1", 1);
            // Only the newest notice's clear stays pending: with notices at 0 s and 10 s, the
            // notice is cleared at 25 s. The token lets cancelPendingTasks drop the clear as well.
            mainHandler.removeCallbacks(workNoticeClear, delayedTasks);
            HandlerCompat.postDelayed(mainHandler, workNoticeClear, delayedTasks, 15000L);
        }
    }

    /**
     * CHECK_BABY: decides whether to enter or leave background mode; nothing happens while the
     * order stage is busy. inviteCount 1 with onDuty 0 enters at once when dutyStatus is 0 or the
     * route has fewer than two stops, and checks distance to the last stop otherwise; inviteCount
     * 0 with onDuty 1 leaves silently; inviteCount 2 with onDuty 0 checks distance or elapsed
     * time.
     */
    private void checkAutoRelease(JSONObject data) {
        if (!GlobalState.isOrderStageBusy()) {
            // The position comes from the fake-GPS fields while useFilteredLocation is set, as in
            // buildGpsString.
            double targetLng = GlobalState.useFilteredLocation ? GlobalState.filteredLongitude : GlobalState.rawLongitude;
            double targetLat = GlobalState.useFilteredLocation ? GlobalState.filteredLatitude : GlobalState.rawLatitude;
            if (GlobalState.inviteCount == 1 && GlobalState.onDuty == 0 && GlobalState.dutyStatus == 0) {
                enterBackground(false);
            } else if (GlobalState.inviteCount == 1 && GlobalState.onDuty == 0 && GlobalState.notifyManager.getRoute() != null && GlobalState.notifyManager.getStops().size() >= 2) {
                checkArrivalDistance(targetLng, targetLat);
            } else if (GlobalState.inviteCount == 1 && GlobalState.onDuty == 0 && GlobalState.notifyManager.getRoute() != null && GlobalState.notifyManager.getStops().size() < 2) {
                enterBackground(false);
            } else if (GlobalState.inviteCount == 0 && GlobalState.onDuty == 1) {
                exitBackground(false);
            } else if (GlobalState.inviteCount == 2) {
                if (GlobalState.onDuty == 0 && GlobalState.dutyStatus == 1 && GlobalState.dispatchMode == 5) {
                    if (GlobalState.notifyManager.getRoute() != null && GlobalState.notifyManager.getStops().size() > 1) {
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

    /**
     * ADD_MSG: type dph logs the text locally, type msg goes through sendMessageToServer, and
     * other types and JSON errors are ignored.
     */
    private void dispatchMessage(JSONObject data) {
        try {
            String body = data.getJSONObject("data").getString("msg");
            String mode = data.getJSONObject("data").getString("type");

            if (mode.equals("dph"))
                notifyUser(body);
            else if (mode.equals("msg"))
                sendMessageToServer(body);
        } catch (JSONException ignored) {
        }
    }

    /**
     * CONN: acts only when the socket reports routeStep 1. At dutyStatus -2 or -5 a local LINK is
     * routed, which resets the state in either handler; otherwise the AV and ADPID lines and A1CS
     * are sent again and a 20-second waitBA1CS is armed.
     */
    private void handleStatusSync(JSONObject data) {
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

    /**
     * Message 1000 handler: shows suggested zones when bigDataVipFlag is "1" or bigDataExpireDt is
     * still in the future; an empty or unparseable date counts as expired. Big data is switched
     * off first, so BA1CS schedules no further lookup until something enables it again.
     */
    private void loadSuggestedZones() {
        String expireDt;
        String vipFlag;

        timeoutHandler.removeMessages(1000);
        GlobalState.setBigDataEnabled(false);

        expireDt = PrefsHelper.readString(this, PrefsHelper.dphVarsPrefs, "bigDataExpireDt", "");
        vipFlag = PrefsHelper.readString(this, PrefsHelper.dphVarsPrefs, "bigDataVipFlag", "");
        long nowMillis = System.currentTimeMillis();
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        long expiryMillis = 0;
        try {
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

                    // An empty list shows nothing; otherwise dialogs are cleared and the zone
                    // names are joined into one notice.
                    if (items.size() == 0)
                        return;

                    if (uiCallback != null)
                        uiCallback.clearDialogs();

                    builder = new StringBuilder();
                    builder.append("建議班點：");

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

    /**
     * METER: argStr is the new order stage. Stages 0 and 8 form one side; moving into them from
     * another stage starts recording and hail data, moving out stops recording and closes the
     * trip. Example: 1 to 8 starts, 8 to 1 stops, 0 to 8 only reports the stage. An unchanged
     * stage does nothing at all.
     */
    private void handleRecordState(JSONObject data) {
        int statusCode;

        try {
            statusCode = data.getJSONObject("data").getInt("argStr");
            if (statusCode == GlobalState.orderStage) {
                return;
            }

            // pickupStatus keeps the previous stage so the two flags below compare before and
            // after.
            GlobalState.pickupStatus = GlobalState.orderStage;
            GlobalState.orderStage = statusCode;
            GlobalState.rideLiveData.postValue(statusCode);

            GlobalState.tripState = (statusCode == 0 || statusCode == 8) ? 1 : 0;
            GlobalState.paymentType = (GlobalState.pickupStatus == 0 || GlobalState.pickupStatus == 8) ? 1 : 0;

            if (GlobalState.paymentType == 0 && GlobalState.tripState == 1) {
                postToMain(JsonMessages.buildCommand("system", "start_record", ""));
                GlobalState.bleStatus = null;
                GlobalState.getSettingsStore().setHail(this, GlobalState.getCurrentLatitude(),
                        GlobalState.getCurrentLongitude(), System.currentTimeMillis());

                // ONCAR and OFFCAR are routed locally and reach the duty-state handlers; for
                // example OFFCAR ends the ride in dispatch mode 5.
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
                GlobalState.pendingCancelLive.postValue(null);

                GlobalState.bleStatus = null;

                trip = GlobalState.getSettingsStore();
                trip.setOffCar(this, GlobalState.getCurrentLatitude(),
                        GlobalState.getCurrentLongitude(), System.currentTimeMillis());

                // An e-bill is sent before clearing when a payment exists without a waybill, so
                // the clear does not lose it.
                if (trip.hasPaymentId() && !trip.hasWaybillId()) {
                    new EbillExecTask(this, trip, null).execute();
                }

                trip.clear(this);

                if (GlobalState.dutyStatus == 1)
                    sendStatusCmd("OFFCAR", "");

                // A pending urgent message is shown once at drop-off and then cleared.
                if (GlobalState.lastErrorCode == 1) {
                    showEventMessage(GlobalState.contactPhone);
                    GlobalState.lastErrorCode = 0;
                }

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

            // Both paths report the stage to the server and the alert list, persist it and send
            // STS.
            notifyStatusChange(GlobalState.orderStage);
            SettingsStore.putInt(prefs, "sts_meter_state", GlobalState.orderStage);
            SettingsStore.putInt(prefs, "sts_urgent_msg_offcar", GlobalState.lastErrorCode);
            sendStatusCmd("STS", "");
        } catch (JSONException e) {
            Logger2.report(e);
        }
    }

    /**
     * Any parse failure, including a null value, returns the fallback.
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
        JSONObject keyAction;

        result.put("key1", data.optString("key1"));
        result.put("key2", data.optString("key2"));
        result.put("key3", data.optString("key3"));
        result.put("key4", data.optString("key4"));
        // Missing key labels become empty strings. The give-up label has its own default; the
        // packet's "giveupKey" goes to the popups as "giveUpKey", as handleBookZ hands it on.
        result.put("giveUpKey", data.optString("giveupKey", "放棄"));

        // Each key action object gets action TAB and is put into result; it is the object stored
        // inside data, so data changes too.
        keyAction = data.optJSONObject("key1Action");
        if (keyAction != null) {
            keyAction.put("action", "TAB");
            result.put("key1Action", keyAction);
        }
        keyAction = data.optJSONObject("key2Action");
        if (keyAction != null) {
            keyAction.put("action", "TAB");
            result.put("key2Action", keyAction);
        }
        keyAction = data.optJSONObject("key3Action");
        if (keyAction != null) {
            keyAction.put("action", "TAB");
            result.put("key3Action", keyAction);
        }
        keyAction = data.optJSONObject("key4Action");
        if (keyAction != null) {
            keyAction.put("action", "TAB");
            result.put("key4Action", keyAction);
        }

        return result;
    }

    /**
     * Skips the request when stopList already belongs to workId, as sendRequest does.
     */
    private void sendWithCallback(String workId, String cmd, String seq, TripPointTask.PointListener listener) {
        sendRequest(workId, cmd, seq, listener);
    }

    /**
     * Plays a raw sound times times on alertPlayer2, releasing the previous one first. onPrepared
     * counts the first play and each completion restarts until the count reaches times, so times 3
     * plays three times. The player is kept afterwards so stopAlertPlayback can reset it.
     */
    private void playRawSound(String name, int times) {
        try {
            Uri uri = Uri.parse("android.resource://" + getPackageName() + "/raw/" + name);
            audioActive = true;
            if (alertPlayer2 != null) {
                alertPlayer2.setOnCompletionListener(null);
                alertPlayer2.setOnPreparedListener(null);
                alertPlayer2.reset();
                alertPlayer2.release();
            }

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
                    Log.e(tag, "Error: what = " + what + ",\textra = " + extra);
                    return true;
                }
            });

            return;
        } catch (Throwable th) {
            th.printStackTrace();
            return;
        }
    }

    /**
     * Popup voice: replaces alertPlayer3 and sets alertPlaying, so playIfEnabled loops it until
     * stopPopupVoice.
     */
    private void playRawSoundOnce(String name) {
        Uri uri = Uri.parse("android.resource://" + getPackageName() + "/raw/" + name);
        alertPlaying = true;
        if (alertPlayer3 != null) {
            alertPlayer3.reset();
            alertPlayer3.release();
        }
        alertPlayer3 = MediaPlayer.create(this, uri);
        alertPlayer3.setAudioStreamType(AudioManager.STREAM_MUSIC);
        alertPlayer3.setOnPreparedListener(player -> player.start());
        alertPlayer3.setOnCompletionListener(player -> playIfEnabled(player));
    }

    /**
     * Always fetches, even if stopList already holds the work, as sendRequest2 does.
     */
    private void requestWithCallback(String workId, String cmd, String seq, TripPointTask.PointListener listener) {
        sendRequest2(workId, cmd, seq, listener);
    }

    /**
     * start_record: the AudioRecorder is created on first use and recording starts.
     */
    private void startLocationTracking() {
        if (audioHelper == null)
            audioHelper = new AudioRecorder(this);
        audioHelper.startRecording();
    }

    /**
     * PF: forces the handshake back to 0, sets the last ping time 5 s in the past, logs the popup
     * flags and tries the next popup.
     */
    private void handlePopupFallback(JSONObject dataFleetPF) {
        popupState = 0;
        Log.d("POPUP_INFO", "popupState = no push & PF");
        Log.d("Boolean1_PF", "(" + MainActivity.isActive + "," + !DphPopupActivity.isActive + "," + popupState + "," + pendingList.size() + ")");

        logEvent("RECV PF.");
        GlobalState.setLastPingTime(System.currentTimeMillis() - 5000L);

        processPopup();
    }

    private static final String sPhoneNumber = "555010";

    MediaPlayer soundPlayer;

    /**
     * Voice clips for accept, cancel and on or off car; each call releases the previous
     * soundPlayer first.
     */
    private void playRawSound(String name) {
        Uri uri = Uri.parse("android.resource://" + getPackageName() + "/raw/" + name);
        if (soundPlayer != null) {
            soundPlayer.reset();
            soundPlayer.release();
            soundPlayer = null;
        }
        soundPlayer = MediaPlayer.create(this, uri);
        soundPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        soundPlayer.setOnPreparedListener(mp -> mp.start());
        soundPlayer.setOnCompletionListener(mp -> releaseSecondPlayer(mp));
    }

    /**
     * Local system commands, posted by this service and by helper tasks; unknown names are
     * ignored.
     */
    private void dispatchCommand(JSONObject json) throws JSONException {
        String cmd = json.getJSONObject("data").getString("cmd");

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
                new WorkTracker(this, json, disposable).onLocationUpdate();
                break;

            case "GPS_DISABLED":
                handlePopupClose(json);
                break;

            case "VIDEO_UPDATE":
                downloadAdVideos(json);
                break;
            case "GPS_ENABLED":
                handlePopupDismiss(json);
                break;
            case "GET_BOOK_UNCFM_COUNT":
                new UncfmCountTask(this, json, disposable).start();
                break;

            case "Upload_APAYWidIsAFix":
                sendPayWidFix();
                break;

            case "ADD_MSG":
                dispatchMessage(json);
                break;
            case "GetMqttTopic":
                new MqttTopicFetcher(this, json, disposable).startFetch();
                break;

            // stop_record stops the recorder.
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
                // The command carries no bid, so no bid popup is queued.
                // The start-up's post list has been kept by now: its service ids are read.
                loadSvcIds();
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
                    // Without a UI callback the command re-posts itself after 2 s on this thread's
                    // looper, repeating until the main screen registers one.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            EventBus.getDefault()
                                    .post(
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

    private void handlePopup(JSONObject jsonObject) {
        processPopup();
    }
    /**
     * Stops and releases the popup voice if it is playing and always clears alertPlaying, so a
     * pending completion cannot restart it.
     */
    private void stopPopupVoice(){
        if (alertPlaying && alertPlayer3!=null) {
            alertPlayer3.setOnPreparedListener(null);
            alertPlayer3.setOnCompletionListener(null);
            alertPlayer3.stop();
            alertPlayer3.release();
            alertPlayer3 = null;
        }
        alertPlaying = false;
    }
    /**
     * Commands flagged with info.ack "1" are dropped. Names listed in ackCommands are routed by
     * duty status; all others are routed by name alone.
     */
    private void dispatchDphCommand(JSONObject cmd) throws JSONException {
        if (cmd.getJSONObject("info").optString("ack").equals("1"))
            return;
        String cmdName = cmd.getJSONObject("data").getString("cmd");
        if (ackCommands.contains(cmdName))
            handleStateCommand(cmd, cmdName);
        else
            routeCommand(cmd);
    }

    /**
     * Commands not in ackCommands. Names without a case here fall back to handleStateCommand, so
     * commands such as ONCAR, OFFCAR and BA1 still reach the duty-state handlers.
     */
    private void routeCommand(JSONObject cmd) throws JSONException {
        String name= cmd.getJSONObject("data").getString("cmd");
        switch ( name) {
            case "eta_dur":
                new WorkEtaCommand(DphTaskManager.this, cmd).run();
                break;
            case "STOP_POPUP_VOICE":
                onDeviceCheck(cmd);
                break;
            case "BPAYBILLFIX" :
                saveFixRoute(cmd);break;
            case "CHECK_BABY":
                checkAutoRelease(cmd);break;
            case "UPDATE":
                handleUpdate(cmd);break;
            case "URGE":
                onUrgeEvent(cmd);break;
            // Bcx and Bcy share one handler; the name goes into the A<name> reply.
            case "Bcx":
            case "Bcy":
                handleAcceptedWork(cmd, name);
                break;
            case "BA0":
                enterRestState(cmd);
                break;
            case "Bbtnkill":
                onAlertMsg( cmd);
                break;

            case "Bwid_user_gps":
                checkGuestNotInCar(cmd);
                break;

            case "widSumMsg":
                handleNotifyMessage(cmd);
                break;
            case "ring":
                onChatAnswer(cmd);
                break;
            case "req_trip_route":
                onLoadRoute(cmd);
                break;
            case "BREF":
                new RecommendCommand(this, cmd).run();
                break;
            case "REMOVE_ZONE":
                handleRemoveZone( cmd);
                break;
            case "user_color":
                sendArrivalChatMessage(cmd);
                break;
            case "BG_PF":
                onSendResult(cmd);
                break;

            case "BAy":
                handleFlagUpdate2(cmd);
                break;
            case "BH3":
                onPayFinish(cmd);
                break;
            case "BAl":
                handleUrgentMsg( cmd);
                break;
            case "gZoneStop":
            case "gZoneStart":
            case "gZoneEnd":
            case "gZoneStatus":
                handleMdtUpdate(cmd);
                break;

            case "BA1CS":
                handleA1csState(cmd);
                break;


            case "CONN":
                handleStatusSync(cmd);
                break;
            case "LWID_END":
                new WorkMessageTask(DphTaskManager.this, cmd).onEnd();
                break;
            case "LWID_WAKE":
                handleAwake(cmd);
                break;
            case "Zurl":
                new ShowMessageCommand(this, cmd).run();
                break;
            case "MJ":
                onEmptyEvent(cmd);
                break;
            case "upRecAud":
                onNaviRequest(cmd);
                break;
            case "payOffsetUpd":
                onOffsetUpdate(cmd);
                break;
            case "Bbtnpop":
                handlePaymentRequest(cmd);
                break;
            case "upd_points":
                onRouteReturn(cmd);
                break;
            case "BH5":
                onPaymentResult(cmd);
                break;
            case "Bh":
                handleStatusMessage(cmd);
                break;
            case "Bd":
                new WorkPushRetryTask(DphTaskManager.this, cmd).onWorkPush();
                break;
            case "Bd2":
                new WorkPushTask(DphTaskManager.this, cmd).onWorkPush();
                break;
            case "BAbr":
                onStateUpdate(cmd);
                break;
            case "PP":
                handleProductRequest(cmd);
                break;
            case "TOSITE":
                onSiteAssigned(cmd);
                break;
            case "BH1":
                onSendResult(cmd);
                break;
            case "BH0":
                onStatusReply(cmd);
                break;
            case "POP":
                handlePopup(cmd);
                break;
            case "BH4":
                onMsgNotice(cmd);
                break;
            case "PF":
                handlePopupFallback(cmd);
                break;
            case "Zlist":
                new BookListCommand(this, cmd).run();
                break;
            case "PLAY_POPUP_VOICE":
                onArgStr(cmd);
                break;
            case "main_marquee":
                new DispatchOrderCommand(this, cmd).run();
                break;
            case "BVoice":
                new TtsCommand(this, cmd).run();
                break;
            case "Br":
                handleScheduleCancel(cmd);
                break;
            case "Z":
                handleDphCommand(cmd);
                break;
            case "Bdy":
                new WorkCancelTask(this, cmd).onWorkCancel();
                break;
            case "STS":
                new DphStatusTask(this, cmd).run();
                break;
            case "METER":
                handleRecordState(cmd);
                break;
            case "METER_TRIGGER":
                handleCarEvent(cmd);
                break;
            default:
                handleStateCommand(cmd, name);
                break;
        }

    }



    /**
     * PP: driver key presses and popup timeouts. The order notice is cancelled first, argStr is
     * the pressed value, and type picks the sender; unknown types are ignored after the cancel. A
     * missing type or argStr is only printed.
     */
    private void handleProductRequest(JSONObject cmd) {
        try {
            DphTaskManager.this.cancelNotification(notificationId);
            String pressType = cmd.getJSONObject("data").getString("type" );
            int pressValue = cmd.getJSONObject("data").getInt("argStr" );

            switch (pressType){
                // B1 also stops the counted alert sound before handling the press.
                case "B1":
                    stopAlertPlayback();
                    AutoPopupHandler.handlePress(this,  cmd.getJSONObject("data"));

                    break;
                case "BP":
                    BookingResultSender.sendBookingResult(this, pressValue);
                    break;
                case "Bx":
                    BxPopupHandler.handlePress(this,  pressValue, cmd);
                    break;
                case "Bx2":
                    Bx2PopupHandler.handlePress(this,  pressValue, cmd);
                    break;
                case "BxUpgrade":
                    PopupCloseHandler.handlePress(this,  pressValue);

                    break;
                case "M1":
                    PopupReportHandler.handlePress(this,  pressValue);

                    break;
                case "MList":
                    BookingPush.Companion.handleAction(this, cmd, pressValue, disposable);

                    break;
                case "B2":
                    BasicPopupHandler.handlePress(this,  pressValue);
                    break;
                case "P1":
                case "Px":
                    OneRenraLorHandler.handlePress(this, pressValue, cmd);
                    break;
                case "M2":
                    PressKeySender.sendPressKey(this,  pressValue);
                    break;
                case "Mx":
                case "Mxg":
                    KeyTextSender.sendKeyText(this,  cmd, pressValue);
                    break;
                case "Z":
                    DphSender.sendDph(this,  pressValue);
                    break;
                case "BOOK_Z_1":
                    DphPressHandler.handlePress(this,  pressValue);
                    break;
                case "Q":
                    CommandResultSender.sendCommandResult(this,  pressValue);
                    break;
                default:
                    break;
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

    }



    /**
     * Stops the AudioRecorder if one exists; used by stop_record and onDestroy.
     */
    private void cancelPendingTask() {
        if( audioHelper != null )
            audioHelper.stopRecording();
    }

    /**
     * Sets dutyStatus -5, or -4 at routeStep 1, where it also resends the AV and ADPID lines and
     * A1CS; either way a 20-second wait is armed.
     */
    private void initLinkState() {
        cancelPendingTasks();
        GlobalState.dutyStatus = -5;
        GlobalState.dutyStatusLive.postValue(-5);
        if (GlobalState.routeStep == 1) {
            GlobalState.dutyStatus = -4;
            GlobalState.dutyStatusLive.postValue(-4);
            scheduleWait(20L, "waitBA1CS");
            sendGgsCmd("AV/android/178driver/1.11.52/1115213");
            sendGgsCmd("ADPID/" + GlobalState.driverId + "//" + getString(2131886380));
            sendGgsCmd("A1CS");
        } else {
            scheduleWait(20L, "waitLink");
        }
        sendStatusCmd("STS", "");
    }

    /**
     * Duty-state router. PWRCUT is handled first and sets dutyStatus -6, which the switch does not
     * match, so nothing more runs for it. Each other status has its own handler, and dutyStatus 1
     * is split by dispatchMode, where mode 4 and unknown modes do nothing.
     */
    private void handleStateCommand(JSONObject cmd, String cmdName) throws JSONException {
        if (cmdName.equals("PWRCUT")) {
            Logger2.log("RECV PWRCUT");
            GlobalState.powerOn = false;
            GlobalState.powerCut = true;
            GlobalState.dutyStatus = -6;
            GlobalState.dutyStatusLive.postValue(-6);
            eventBus.post(new AppEvent("TOGGLE_SOCKET", 0));
            try {
                // If "msg" is missing, the exception skips the alert, and powerCutMessage keeps
                // its previous value for the warning and onAlertAction.
                GlobalState.powerCutMessage = cmd.getJSONObject("data").getString("msg");
                showDownMessageWithBeep(GlobalState.powerCutMessage);
            } catch (JSONException e) {
                Logger2.logException(e);
            }
            showWarningMessage("車機已關機，請於設定畫面重新開機");
            sendStatusCmd("STS", "");
            if (uiCallback != null) {
                uiCallback.onAlertAction(GlobalState.powerCutMessage);
            }
        }
        // Route by duty status; while on duty, by dispatch mode
        switch (GlobalState.dutyStatus) {
            case -5:
                handleLinkState(cmd, cmdName);
                break;
            case -4:
                dispatchStateMessage(cmd, cmdName);
                break;
            case -3:
                handlePaymentCommand(cmd, cmdName);
                break;
            case -2:
                handleLinkEvent(cmd, cmdName);
                break;
            case -1:
                handleBa1Event(cmd, cmdName);
                break;
            case 0:
                dispatchBCommand(cmd, cmdName);
                break;
            case 1:
                switch (GlobalState.dispatchMode) {
                    case 0:
                        handleWaitBcEvent(cmd, cmdName);
                        break;
                    case 1:
                        handleMeetingCommand(cmd, cmdName);
                        break;
                    case 2:
                        handleBookingCommand(cmd, cmdName);
                        break;
                    case 3:
                        handleCarCommand(cmd, cmdName);
                        break;
                    case 5:
                        handleOffCarCommand(cmd, cmdName);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * A new wake lock per notification, released by its 15-second timeout; ACQUIRE_CAUSES_WAKEUP
     * turns the screen on.
     */
    private void acquireWakeLock() {
        // FULL_WAKE_LOCK | ACQUIRE_CAUSES_WAKEUP, held for 15 seconds
        ((PowerManager) getSystemService("power")).newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK, "TAG").acquire(15000L);
    }


    /**
     * dispatchMode 2 commands; unknown names are ignored.
     */
    private void handleBookingCommand(JSONObject cmd, String cmdName) throws JSONException {
        if(cmdName.equals("ONCAR")){
            showWarningMessage("請按上車鍵，確認叫車乘客上車");
        }else if(cmdName.equals("Bd")){
            handleCancelWork(cmd);
        }else if(cmdName.equals("Bd2")){
            handleWorkFinished(cmd);
        }else if(cmdName.equals("BA3")){
            onWaitAbort(cmd);
        } else if( cmdName.equals("BA5") ){
            onOffCarIgnored(cmd);
        }else if(cmdName.equals("BP")) {
            new AutoBidTask(DphTaskManager.this,cmd).processData();
        }else if(cmdName.equals("Bx")){
            new app.bid.BidTask(DphTaskManager.this,cmd).processBid();

        }else if(cmdName.equals("Bx2")){
            new BidRequestTask(DphTaskManager.this,cmd).processBid();
        }else if(cmdName.equals("T")){
            // A missing argStr is logged and treated as empty, which only sends STS.
            String argStatus = "";
            try {
                argStatus = cmd.getJSONObject("data").getString("argStr");
            } catch (JSONException e) {
                Logger2.logException(e);
            }
            // waitHurry sets and saves chatUnread 1 so the hurry key shows; waitBA5 and waitBA3
            // warn of a failed press and reset fareType.
            if(argStatus.equals("waitHurry")) {
                GlobalState.chatUnread = 1;
                SettingsStore.putInt(prefs, "sts_show_hurry",GlobalState.chatUnread);
                notifyRiderMessage("可以按催客鍵");
            }else{
                if(argStatus.equals("waitBA5")){
                    showWarningMessage("通訊不佳，請移位再按『上車鍵』");
                    GlobalState.fareType = 0;
                }else if(argStatus.equals("waitBA3")) {
                    showWarningMessage("通訊不佳，請移位再按『催客鍵』");
                    GlobalState.fareType = 0;
                }
            }
            sendStatusCmd("STS","");
        }else if(cmdName.equals("B0")) {
            sendGgsCmd("AB0X");
        }else if(cmdName.equals("BS")) {
            sendGgsCmd("ABS");
        }
        else if(cmdName.equals("B1")) {
            handleB1(cmd);
        }
        else if(cmdName.equals("B2")) {
            handleBidRequest(cmd);
        } else if(cmdName.equals("MKST")){
            handleWorkLock(cmd);
        }
    }

    /**
     * UPDATE: msg becomes serverTag and argStr scoreText. Values 0 and 1 need nothing more.
     * Without a registered UI on an active, unrotated main screen, the command is routed again;
     * with one, value 2 first sets test mode and goes offline, then the note is shown. A JSON
     * error keeps the earlier values.
     */
    private void handleUpdate(JSONObject cmd) {
        try {
            GlobalState.serverTag = cmd.getJSONObject("data").getString("msg");
            GlobalState.scoreText = cmd.getJSONObject("data").getString("argStr");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // 如果是 "0" 或 "1"，不处理
        if (GlobalState.scoreText.equals("0") || GlobalState.scoreText.equals("1")) {
            return;
        }

        if( !MainActivity.isActive || MainActivity.orientationChanged || uiCallback == null) {
            postToMain(JsonMessages.buildMsgCommand("UPDATE", GlobalState.scoreText, GlobalState.serverTag));
        }else {
            if ("2".equals(GlobalState.scoreText)) {
                GlobalState.isTestMode=true;
                switchToOffline();
            }

            uiCallback.onShowNote(GlobalState.scoreText, GlobalState.serverTag);
        }
    }
    /**
     * Synchronized like processPopup, so the handshake is not changed halfway through a popup
     * step. With no popup info it frees the handshake; otherwise it asks the UI to show it and
     * flushes the list popup.
     */
    synchronized private void updatePopupState(){
        if(GlobalState.extraInfo == null) {
            popupState = 0;
            Log.d("POPUP_INFO","popupState = no push & no popup info");
        }else{
            if(uiCallback != null) {
                uiCallback.showPopupInfo();
                if(callbackListener != null) callbackListener.flushRemote();
            }
        }
    }
    /**
     * B1: starts the bid flow through BidStartTask.
     */
    private void handleB1(JSONObject cmd) throws JSONException {
        new BidStartTask(DphTaskManager.this,cmd).startBid();

    }

    /**
     * dispatchMode 1 commands; unknown names are ignored.
     */
    private void handleMeetingCommand(JSONObject cmd, String cmdName) throws JSONException {
        switch (cmdName){
            case "ONCAR":
                showWarningMessage("請按上車鍵，確認叫車乘客上車");
                break;
            case "Bd":
                handleCancelWork(cmd);
                break;
            case "Bd2":
                handleWorkFinished(cmd);
                break;
            case "BA5":
                onOffCarIgnored(cmd);
                break;
            case "BA2":
                onHurryArrived(cmd);
                break;
            case "BP":
                new AutoBidTask(DphTaskManager.this,cmd).processData();
                break;
            case "Bx":
                new app.bid.BidTask(DphTaskManager.this,cmd).processBid();
                break;
            case "Bx2":
                new BidRequestTask(DphTaskManager.this,cmd).processBid();
                break;
            case "T":
                // argStr is optional here and defaults to empty, which matches no case.
                String argStatus = cmd.getJSONObject("data").optString("argStr","");
                switch (argStatus) {
                    case "waitA2":
                        showWarningMessage("您已遲到，請撥"+sPhoneNumber+"給客，道歉並問客能否再等n分鐘，以免乘客搭它車離開");
                        break;
                    case "waitBA5":
                        showWarningMessage("通訊不佳，請移位再按『上車鍵』");
                        GlobalState.fareType = 0;
                        sendStatusCmd("STS","");
                        break;
                    case "waitBA2":
                        showWarningMessage("通訊不佳，請移位再按『到起點』");
                        GlobalState.fareType = 0;
                        sendStatusCmd("STS","");
                        break;
                }
                break;
            case "BS":
                sendGgsCmd("ABS");
                break;
            case "B0":
                sendGgsCmd("AB0X");
                break;
            case "B1":
                handleB1(cmd);
                break;
            case "B2":
                handleBidRequest(cmd);
                break;
            case "MKST":
                handleWorkLock(cmd);
                break;
        }
    }

    /**
     * Upload_APAYWidIsAFix: sends APAYWidIsAFix with the active work id.
     */
    private void sendPayWidFix(){
        sendCmdStr("ggs", false, "APAYWidIsAFix/" + GlobalState.activeWorkId);
    }

    /**
     * Fills TripState from the voucher record for payId, retrying on failure: retryCount 0 allows
     * at most four attempts (counts 0, 1, 2 and 3) before giving up silently.
     */
    private void fetchWithRetry(final long payId, final int retryCount) {
        VoucherQueryTask task = new VoucherQueryTask(this, payId, new com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback() {
            @Override
            public void onSuccess(Object result)
            {

                handleVoucher((VoucherQueryTask.VoucherInfo) result);
            }

            @Override
            public void onFail(String error) {
                if( retryCount < 3){
                    int nextCount = retryCount + 1;
                    fetchWithRetry(payId, nextCount);
                }
            }

            // Only fields the record holds are written; a record without a pay id changes nothing.
            public void handleVoucher(VoucherQueryTask.VoucherInfo info)
            {
                TripState tripState = GlobalState.getSettingsStore();

                if(info.hasPayId()) {
                    if(info.hasPayId()) tripState.setPaymentId(DphTaskManager.this,info.getPayId());
                    if(info.hasTrip()) tripState.setTripType(DphTaskManager.this,info.getTrip());
                    if(info.hasTransTime())
                        tripState.setBh5(DphTaskManager.this,
                        info.getTransLat(),
                        info.getTransLon(),
                        info.getTransTime());
                    if(info.hasOffTime())
                        tripState.setOffCar(DphTaskManager.this,
                        info.getOffLat(),
                        info.getOffLon(),
                        info.getOffTime()
                        );

                }
            }
        });
        task.execute();

    }
    /**
     * REMOVE_ZONE: the same request as pressEndShiftButton, Ap with fareType 1 and a 20-second
     * waitBAp, with a GPS message instead of the press notice.
     */
    private void handleRemoveZone(JSONObject cmd) {
        sendEncryptedCmd("Ap//");
        GlobalState.fareType = 1;
        scheduleWait(20L, "waitBAp");
        showEventMessage("GPS資料來源有問題，自動除班");
        sendStatusCmd("STS","");
    }

    /**
     * B2 booking offer. The AB2 ack goes out first. A driver with a confirmed order (dispatchMode
     * above 0) refuses with x, and an idle order stage refuses with -6 and resets; otherwise the
     * offer replaces activeWorkId and drops pending waits.
     */
    private void handleBidRequest(JSONObject info) {
        try {
            JSONObject data = info.getJSONObject("data");
            final String work_id = data.getString("bid_workid");
            // This stores the active work id from before the offer is taken.
            SettingsStore.putString(prefs, "bid_workid", GlobalState.activeWorkId);

            sendGgsCmd("AB2/" + GlobalState.activeWorkId + "/" + DateFormats.formatCompactNow());

            if (GlobalState.dispatchMode > 0) {
                sendGgsCmd("At/" + work_id + "/x/" + DateFormats.formatCompactNow());
                showWarningMessage("已有確認單，不搶答");
                return;
            }

            if (GlobalState.isOrderStageIdle()) {
                sendGgsCmd("At/" + work_id + "/-6/" + DateFormats.formatCompactNow());
                showWarningMessage("載客不接受派車");
                resetState();
                return;
            }

            GlobalState.activeWorkId = work_id;

            cancelPendingTasks();
            GlobalState.dispatchMode = 0;
            GlobalState.lastPayload = data.getString("bid_msg_B2");
            // Coordinates arrive as millionths of a degree: 25033000 becomes 25.033.
            double gpsx = data.getLong("bid_gpsx") / 1000000.0;
            double gpsy = data.getLong("bid_gpsy") / 1000000.0;
            Log.d(tag, gpsx + ", " + gpsy);
            GlobalState.latitudeText = String.valueOf(gpsx);
            GlobalState.longitudeText = String.valueOf(gpsy);

            int timeout = data.getInt("timeout");
            // timeout 0 means dispatch at once: answers 1, goes to dutyStatus 1 and skips the
            // prompt.
            if (timeout == 0) {
                sendGgsCmd("At/" + GlobalState.activeWorkId + "/1/" + DateFormats.formatCompactNow());
                showStarMessage(GlobalState.lastPayload);
                showWarningMessage("直接出車");
                GlobalState.dutyStatus = 1;
                GlobalState.dutyStatusLive.postValue(1);
                GlobalState.dispatchMode = 0;
                GlobalState.fareType = 0;
                fireWorkReady();
                sendStatusCmd("STS","");
                return;
            }

            String datetime = data.getString("datetime");
            // datetime is read by position: characters 0-3 year, 4-5 month, 6-7 day, 8-9 hour and
            // 10-11 minute, giving yyyy/MM/dd HH:mm. Text shorter than 12 characters throws.
            String dateTimeText = datetime.substring(0, 4) + "/" + datetime.substring(4, 6) + "/" + datetime.substring(6, 8);
            dateTimeText += " " + datetime.substring(8, 10) + ":" + datetime.substring(10, 12);

            showStarMessage("預約時間：" + dateTimeText + "\n" + GlobalState.lastPayload);
            int expire = info.getJSONObject("data").getInt("timeout");
            long expiration_time = System.currentTimeMillis() / 1000 + expire;

            JSONObject popInfo2 = new JSONObject();
            popInfo2.put("expiration_time", expiration_time);
            popInfo2.put("msg", "預約時間：" + dateTimeText + "\n" + GlobalState.lastPayload);

            popInfo2.put("key1", data.getString("key1"));
            popInfo2.put("key2", data.getString("key2"));
            popInfo2.put("key3", data.getString("key3"));
            popInfo2.put("key4", data.getString("key4"));
            popInfo2.put("gpsx", gpsx);
            popInfo2.put("gpsy", gpsy);
            popInfo2.put("type", "B2");
            popInfo2.put("workid", data.getString("bid_workid"));
            popInfo2.put("json", info);
            // The timer's PP timeout fires only while dispatchMode is still 0 or below, so an
            // offer accepted in the meantime expires quietly.
            CountDownTimer timer = new CountDownTimer(expire * 1000L, expire * 1000L) {
                final String workId = data.getString("bid_workid");
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    if (GlobalState.dispatchMode <= 0) {
                        JSONObject ppMsg = JsonMessages.buildTypedCommand("PP", "7", "B2");
                        DphTaskManager.this.postToMain(ppMsg);
                    }
                }
            };
            timers.put(data.getString("bid_workid"), timer);

            timers.get(data.getString("bid_workid")).start();

            processTask(popInfo2);

            // A zero buz_param or buz_time picks the _2 sound file; buz_time is required.
            int buzMode = data.optInt("buz_param", 0);
            int buzDuration = data.getInt("buz_time");
            playSuccessBeep(buzMode == 0 || buzDuration == 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * MessageWriter from onCreate; sendMessageToServer enqueues into it.
     */
    private MessageWriter locationHelper;

    /**
     * dispatchMode 3 commands; each match returns, unknown names are ignored.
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
            new app.bid.BidTask(this, data).processBid();
            return;
        }
        if (command.equals("Bx2")) {
            new BidRequestTask(this, data).processBid();
            return;
        }
        boolean data2 = command.equals("T");
        if (data2) {
            String hourMinute = "";
            try {
                hourMinute = data.getJSONObject("data").getString("argStr");

            } catch (JSONException e) {
                Logger2.logException(e);
            }
            // waitAbort enables both the hurry and abort keys and saves the flags; the other wait
            // names warn of a failed press and reset fareType. STS follows every T.
            if (hourMinute.equals("waitAbort")) {
                GlobalState.chatUnread = 1;
                GlobalState.cancelReason = 1;
                SettingsStore.putInt(prefs, "sts_show_hurry", GlobalState.chatUnread);
                SettingsStore.putInt(prefs, "sts_show_abort", GlobalState.cancelReason);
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

    /**
     * user_color: in duty mode one, sends the on-the-way chat line once per work id; sendGoChatWid
     * remembers the work it was last sent for.
     */
    private void sendArrivalChatMessage(JSONObject msg) {
        String lastSentWid = PrefsHelper.readString(this, PrefsHelper.dphVarsPrefs, "sendGoChatWid", "");
        if (!GlobalState.activeWorkId.equals(lastSentWid) && GlobalState.isDutyModeOne()){
            ChatManager.getInstance().publishTextMsg(GlobalState.activeWorkId, false, "系統: 司機已前往接您，請往上車點候車");
            PrefsHelper.writeString(this, PrefsHelper.dphVarsPrefs, "sendGoChatWid", GlobalState.activeWorkId);
        }
    }

    public void showBidDialog(JSONObject data) {
        // The bid dialog is queued only at route step 1.
        if (GlobalState.routeStep == 1) {
            processTask(data);
        }
    }

    /**
     * BA0: enters rest, dutyStatus -3. isSyncing lets a BA1CS with state -3 within 60 s of
     * lastUploadTime keep the rest state instead of resetting.
     */
    private void enterRestState(JSONObject msg) {
        GlobalState.dutyStatus = -3;
        GlobalState.dutyStatusLive.postValue(-3);
        GlobalState.fareType = 0;
        notifyRiderMessage("進入休息狀態，不受派遣");
        sendStatusCmd("STS", "");
        GlobalState.isSyncing = true;
    }

    /**
     * dispatchMode 5 commands. OFFCAR, which handleRecordState routes locally when the stage
     * leaves 0 and 8, ends the ride.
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
            new app.bid.BidTask(this, data).processBid();
        } else if (command.equals("Bx2")) {
            new BidRequestTask(this, data).processBid();
        }
    }

    /**
     * Bwid_user_gps, for the active work only. Stores the passenger position; in dispatch mode 5
     * with the guest not on board and more than 100 m away, it keeps a series of report times in
     * recentOrders. A gap over 15 s starts a new series; once a series spans more than 60 s the
     * not-in-car check runs, and again on each later report of that series.
     */
    private void checkGuestNotInCar(JSONObject data) {
        try {
            JSONObject dataObj = data.getJSONObject("data");
            String wid = dataObj.optString("wid", "");
            if (wid.equals(GlobalState.activeWorkId)) {
                GlobalState.targetLatitude = dataObj.getDouble("user_x");
                GlobalState.targetLongitude = dataObj.getDouble("user_y");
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
                                if (System.currentTimeMillis() - time > 15000L) {
                                    GlobalState.recentOrders.clear();
                                    GlobalState.recentOrders.add(System.currentTimeMillis());
                                } else {
                                    Log.d("NOT_ON_CAR", "TIME: " + (System.currentTimeMillis() - (Long) GlobalState.recentOrders.get(0)));
                                    GlobalState.recentOrders.add(System.currentTimeMillis());
                                    if (System.currentTimeMillis() - (Long) GlobalState.recentOrders.get(0) > 60000L) {
                                        EventBus.getDefault().post(CommandFactory.buildDebugJson("dbg", "ggs",
                                                "POST_GUEST_NOT_IN_CAR", data, false, false));
                                        new NotInCarCheckTask(this, new AsyncTaskCallback<Void>() {
                                            @Override
                                            public void onSuccess(Void item) {
                                                accessRequestFixFare(DphTaskManager.this, GlobalState.activeWorkId, null);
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
                // The map is told on each report for the active work whose position parses,
                // whatever the distance.
                if (mapListener != null) {
                    mapListener.onDone();
                }
            }
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
    }

    /**
     * BA1 at dutyStatus -1: moves to dutyStatus 0 and arms a 1200-second waitB1. The hurry and
     * abort settings come from var_hurry_mode, var_hurry_sec and var_abort_sec and are used later
     * by onHurryArrived and onWaitAbort.
     */
    private void handleRestartState(JSONObject msg) {
        cancelPendingTasks();
        GlobalState.dispatchMode = 0;
        // idleSeconds 1 makes sendRecordStatus use its short A1 form from now on.
        if (GlobalState.idleSeconds == 0) {
            GlobalState.idleSeconds = 1;
        }
        try {
            GlobalState.companyName = msg.getJSONObject("data").getString("var_stop_flag");
            GlobalState.seatCount = msg.getJSONObject("data").getInt("var_hurry_mode");
            GlobalState.batteryLevel = msg.getJSONObject("data").getInt("var_hurry_sec");
            GlobalState.queueSize = msg.getJSONObject("data").getInt("var_abort_sec");
            if (GlobalState.companyName.equals("d")) {
                showWarningMessage("您帳號有問題_不能派遣_請回隊");
            }
            GlobalState.dutyStatus = 0;
            GlobalState.dutyStatusLive.postValue(0);
            scheduleWait(1200L, "waitB1");
            sendStatusCmd("STS", "");
            playBeepTwenty();
        } catch (JSONException e) {
            Logger2.logException(e);
        }
        GlobalState.isPaused = false;
        SettingsStore.putBoolean(prefs, "FAST_GPS_ON", GlobalState.isPaused);
        eventBus.post(new AppEvent("RESTART_HEARTBEAT", 1));
        GlobalState.isConnected = true;
        // A leftover auto_function_disable flag turns auto answer off and explains why; the flag
        // is then cleared either way.
        if (PrefsHelper.readBoolean(this, PrefsHelper.dphVarsPrefs, "auto_function_disable", false)) {
            GlobalState.lastStatus = 0;
            PrefsHelper.writeInt(this, PrefsHelper.dphVarsPrefs, "auto_answer_bid_on", GlobalState.lastStatus);
            DphUiCallback printTool = uiCallback;
            if (printTool != null) {
                printTool.showPrompt("自動派關閉提醒", "前次自動派太晚按前往載客，已經自動派關閉。");
            }
        }
        PrefsHelper.writeBoolean(this, PrefsHelper.dphVarsPrefs, "auto_function_disable", false);
        MapListener listener = mapListener;
        if (listener != null) {
            listener.onMapClick();
            mapListener.onCancel();
        }
        if (!GlobalState.listManager.getCurrentListType().equals(ListType.LIST_NONE)) {
            postToMain(CommandFactory.buildGetListBidEvent(false, false).payload);
        }
        new DispatchMessageTask().executeOnExecutor(Executors.newSingleThreadExecutor(), new String[0]);
    }

    /**
     * In rest (duty status -3), B0 and BS also send A0 (the rest key) after the usual reply.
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
            new app.bid.BidTask(this, data).processBid();
        } else if (command.equals("Bx2")) {
            new BidRequestTask(this, data).processBid();
        }
    }

    /**
     * RESET_HEAT_DATA: tells the ride screen to close.
     */
    private void notifyStateChanged() {
        if (dispatchListener != null) {
            dispatchListener.onClose();
        }
    }

    /**
     * BA1CS snapshot after connecting: restores dispatchMode, work id, pay flags and position from
     * the server, then runs the common steps. If dphState cannot be read, the default mode 1 is
     * used with an empty work id.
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
            if (GlobalState.activeWorkId != null && !GlobalState.activeWorkId.isEmpty()) {
                if (!GlobalState.activeWorkId.equals(_workId)) {
                    ChatDatabase db = new ChatDatabase(this);
                    db.open();
                    db.finishRoom(GlobalState.activeWorkId, false);
                    db.close();
                }
            }

            // paydone Y marks payment done; otherwise the pay button shows when paydone is not BH3
            // and paybtn is non-empty. Example: paydone N with paybtn 0 enables the button.
            if (pd.equals("Y")) {
                payDone = true;
            } else if (!pd.equals("BH3") && !pb.equals("")) {
                enablePayBtn = true;
            } else {
                enablePayBtn = false;
            }
        } catch (JSONException e) {
            Logger2.logException(e);
        }
        Log.d(tag, " receive BA1CS state=[" + dispatchMode + "]");
        // States handled: -3, 5, -1 and 0, then 1, 2 and 3; any other value only runs the common
        // steps after this block.
        if (dispatchMode != -3) {
            if (dispatchMode != 5) {
                if (dispatchMode != -1 && dispatchMode != 0) {
                    if (dispatchMode != 1) {
                        if (dispatchMode != 2) {
                            // Mode 3 arms waitAbort with retryIndex when hurry is not pending or
                            // abort is enabled.
                            if (dispatchMode == 3) {
                                GlobalState.dispatchMode = 3;
                                startDispatch(_workId, enablePayBtn, payDone, _lati, _long, _precise);
                                if (GlobalState.chatUnread == 0 || GlobalState.cancelReason == 1) {
                                    scheduleWait(GlobalState.retryIndex, "waitAbort");
                                }
                                sendPayBillFix(_workId);
                                if (mapListener != null) {
                                    mapListener.onMapClick();
                                    mapListener.onBidTimeout();
                                }
                            }
                        } else {
                            GlobalState.dispatchMode = 2;
                            startDispatch(_workId, enablePayBtn, payDone, _lati, _long, _precise);
                            // Mode 2 arms the hurry wait only if abort is not set. retryIndex is
                            // the hurry delay plus the seconds left to the ETA deadline in
                            // lastSyncTime, shaped by bid_hurry_mode: mode 1 with delay 120 and a
                            // deadline 30 s ahead gives 150, a passed deadline 120; mode 2 gives
                            // 120 while ahead and 120 minus the lateness once passed. Results
                            // under 1 become 1.
                            if (GlobalState.cancelReason == 0) {
                                long now = System.currentTimeMillis();
                                long _seconds = now / 1000;
                                GlobalState.seatCount = PrefsHelper.readInt(this, PrefsHelper.dphVarsPrefs, "bid_hurry_mode", 0);
                                GlobalState.batteryLevel = PrefsHelper.readInt(this, PrefsHelper.dphVarsPrefs, "bid_hurry_delay", 120);
                                if (GlobalState.seatCount == 1) {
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
                                if (GlobalState.retryIndex < 1) {
                                    GlobalState.retryIndex = 1;
                                }
                                playBeepTwenty();
                                scheduleWait(GlobalState.retryIndex, "waitHurry");
                            }
                            sendPayBillFix(_workId);
                            if (mapListener != null) {
                                mapListener.onMapClick();
                                mapListener.onBidTimeout();
                            }
                        }
                    } else {
                        GlobalState.dispatchMode = 1;
                        startDispatch(_workId, enablePayBtn, payDone, _lati, _long, _precise);
                        sendPayBillFix(_workId);
                        if (mapListener != null) {
                            mapListener.onMapClick();
                            mapListener.onBidTimeout();
                        }
                        // Mode 1 restarts the track history at the current position for the
                        // restored work.
                        RouteRecord.clear();
                        RouteRecord.add(GlobalState.activeWorkId, new RoutePoint(
                                new LatLng(GlobalState.getCurrentLatitude(), GlobalState.getCurrentLongitude()),
                                0, System.currentTimeMillis()));
                    }
                } else {
                    // States -1 and 0: no active trip. The passenger-cancel prompt with the last
                    // pickup address is shown, and activeWorkId cleared, only if a UI callback
                    // exists when the address arrives.
                    handleOnCarTime(data);
                    if (!GlobalState.activeWorkId.isEmpty()) {
                        new AddressTask( this, new AsyncTaskCallback<String>() {
                            @Override
                            public void onSuccess(String item) {
                                if (DphTaskManager.this.uiCallback != null) {
                                    DphTaskManager.this.uiCallback
                                            .showPrompt("乘客取消", "工單上車地: " + item);
                                    GlobalState.activeWorkId = "";
                                    PrefsHelper.writeString(DphTaskManager.this, PrefsHelper.dphVarsPrefs, "bid_workid", GlobalState.activeWorkId);
                                }
                            }

                            @Override
                            public void onFail(String msg) {
                            }
                        }).execute();
                    }
                    resetState();
                    // Message 1000 is posted 10 s later only while big data is enabled.
                    if (GlobalState.isBigDataEnabled()) {
                        Message msg = new Message();
                        msg.what = 1000;
                        timeoutHandler.sendMessageDelayed(msg, 10000L);
                    }
                }
            } else {
                // Mode 5 starts recording and sets ignoreOffCarAddress once, keeping the earlier
                // timestamp if the flag was already set.
                GlobalState.dispatchMode = 5;
                startDispatch(_workId, enablePayBtn, payDone, _lati, _long, _precise);
                postToMain(JsonMessages.buildCommand("system", "start_record", ""));
                if (!GlobalState.isPendingRefresh) {
                    GlobalState.isPendingRefresh = true;
                    GlobalState.lastRefreshTime = System.currentTimeMillis();
                    PrefsHelper.writeBoolean(this, PrefsHelper.dphVarsPrefs, "ignoreOffCarAddress", GlobalState.isPendingRefresh);
                    PrefsHelper.writeLong(this, PrefsHelper.dphVarsPrefs, "ignoreOffCarAddressTimestamp", GlobalState.lastRefreshTime);
                }

                sendPayBillFix(_workId);
                if (mapListener != null) {
                    mapListener.onMapClick();
                    mapListener.onBidTimeout();
                }
            }
        } else {
            handleOnCarTime(data);
            // Rest is kept only if BA0 set isSyncing and lastUploadTime is under 60 s old;
            // otherwise the state is reset.
            if (GlobalState.isSyncing && System.currentTimeMillis() < (GlobalState.lastUploadTime + 60000L)) {
                GlobalState.dutyStatus = -3;
                GlobalState.dutyStatusLive.postValue(-3);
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
        // Two hours is 7,200,000 ms; a missing bc_recv_timestamps defaults to now and never
        // triggers.
        if (lastTimestamps + (2 * 60L * 60L * 1000L) < System.currentTimeMillis()) {
            if (GlobalState.lastStatus == 1) {
                GlobalState.lastStatus = 0;
                PrefsHelper.writeInt(this, PrefsHelper.dphVarsPrefs, "auto_answer_bid_on", GlobalState.lastStatus);
                if (uiCallback != null) {
                    uiCallback.onNotify("自動派提醒",
                            "太久沒接派，已關閉自動派，如需打開自動派，請到即時派頁面設定。",
                            "知道了");
                }
            }
        }
        ChatManager.getInstance().checkChatIconState();
        sendStatusCmd("STS", "");
        // POST_A1CS reloads the service ids from the saved start-up list.
        postToMain(JsonMessages.buildCommand("system", "POST_A1CS", ""));


        // When the site lookup succeeds, the map fragment opens, as for TOSITE.
        new SiteLookupTask(this, new AsyncTaskCallback<Void>() {
            @Override
            public void onSuccess(Void item) {
                if (DphTaskManager.this.uiCallback != null) {
                    DphTaskManager.this.uiCallback.showDialogFragment(new MapFragment(), "DphToSite");
                }
            }

            @Override
            public void onFail(String msg) {

            }
        }).execute();
    }
    /**
     * dutyStatus -4 waits for BA1CS; its timeout resets the state.
     */
    private void dispatchStateMessage(JSONObject data, String command) {
        try {
            if (command.equals("BA1CS")) {
                handleA1csState(data);
            } else if (command.equals("T")) {
                JSONObject dataObj = data.getJSONObject("data");
                String argStr = dataObj.getString("argStr");
                if (argStr.equals("waitBA1CS")) {
                    resetState();
                }
            }
        } catch (JSONException e) {
            Logger2.logException(e);
        }
    }

    /**
     * Enqueues msg with the current time into the MessageWriter and posts a badge update for the
     * second tab; the warning, alert-beep and event messages all go through here.
     */
    private void sendMessageToServer(String msg) {
        try {
            JSONObject m = new JSONObject();
            m.put("msg", msg);
            m.put("timestamp", System.currentTimeMillis());
            locationHelper.enqueue(m);
            TabBadgeAction.Companion ctrl = TabBadgeAction.Companion;
            postToMain(ctrl.buildBadgeSet(ctrl.getSecondTabId(), -1).payload);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps deviceMode to a flag: 8 and 0 give "1", 9 and 1 give "0", and other values their own
     * number as text, for example 5 gives "5".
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
        // BP removes queued Bx and Bx2 entries, Bx removes Bx2, and every other type removes
        // nothing. The walk goes backwards; removeWorkNotification may drop another entry with the
        // same work id, so the index is checked against the shrunken list and the method returns
        // early, without the log line.
        if (!type.equals("Bx2")) {
            for (int index = pendingList.size() - 1; index >= 0; index--) {
                if (index >= pendingList.size()) {
                    return;
                }
                JSONObject popup = (JSONObject) pendingList.get(index);
                String popupType = popup.optString("type");
                if (type.equals("BP") && (popupType.equals("Bx") || popupType.equals("Bx2"))) {
                    BookingMessages.dismiss(this, popup);
                    removeWorkNotification(popup.optString("workid"));
                    Log.d("POPUP_INFO", "remove workId:" + popup.optString("workid"));
                    pendingList.remove(popup);
                } else if (type.equals("Bx") && popupType.equals("Bx2")) {
                    BookingMessages.dismiss(this, popup);
                    removeWorkNotification(popup.optString("workid"));
                    Log.d("POPUP_INFO", "remove workId:" + popup.optString("workid"));
                    pendingList.remove(popup);
                }
            }
            logDebug("remove low level pop.");
        }
    }

    /**
     * BA2 in dispatchMode 1: moves to mode 2 and arms the hurry wait, with the same retryIndex
     * rule as BA1CS mode 2 but using the seat and delay values from BA1. The delay is saved as
     * hurry_delay, and the passenger gets a chat line.
     */
    private void onHurryArrived(JSONObject cmd) {
        GlobalState.dispatchMode = 2;
        GlobalState.fareType = 0;
        cancelPendingTasks();
        long currentTime = System.currentTimeMillis() / 1000L;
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

        if (GlobalState.retryIndex < 1) {
            GlobalState.retryIndex = 1;
        }

        playBeepTwenty();
        scheduleWait(GlobalState.retryIndex, "waitHurry");
        SettingsStore.putInt(prefs, "hurry_delay", GlobalState.retryIndex);
        sendStatusCmd("STS", "");
        if (dispatchListener != null) {
            dispatchListener.onArrived();
        }

        ChatManager.getInstance()
                .publishTextMsg(GlobalState.activeWorkId, false, "\u7cfb\u7d71: \u53f8\u6a5f\u5df2\u5230\u4e0a\u8eca\u9ede\uff0c\u8acb\u901f\u4e0a\u8eca");
    }

    /**
     * dutyStatus -5: LINK, or a waitLink timeout with a long beep, resets the state.
     */
    private void handleLinkState(JSONObject cmd, String cmdName) {
        try {
            if (cmdName.equals("LINK")) {
                resetState();
            } else if (cmdName.equals("T") && cmd.getJSONObject("data").getString("argStr").equals("waitLink")) {
                playBeep300();
                resetState();
            }
        } catch (JSONException e) {
            Logger2.logException(e);
        }
    }

    /**
     * Safe lookup for a reply label: out-of-range modes give an empty label rather than an
     * exception.
     */
    private String getStatusLabel(int index) {
        return index >= 0 && index <= 6 ? actionNames[index] : "";
    }

    /**
     * BA3: moves to mode 3, clears the hurry flag and waits queueSize seconds, the var_abort_sec
     * from BA1, for waitAbort.
     */
    private void onWaitAbort(JSONObject cmd) {
        cancelPendingTasks();
        GlobalState.dispatchMode = 3;
        GlobalState.fareType = 0;
        GlobalState.chatUnread = 0;
        SettingsStore.putInt(prefs, "sts_show_hurry", GlobalState.chatUnread);
        scheduleWait(GlobalState.queueSize, "waitAbort");
        sendStatusCmd("STS", "");
    }

    /**
     * dutyStatus -1: BA1 restarts; a waitBA1 timeout or a B0 or BS reply resets, which resends the
     * ADPID line and waits again.
     */
    private void handleBa1Event(JSONObject cmd, String cmdName) {
        try {
            if (cmdName.equals("BA1")) {
                handleRestartState(cmd);
            } else if (cmdName.equals("T") && cmd.getJSONObject("data").getString("argStr").equals("waitBA1")) {
                resetState();
            } else if (cmdName.equals("B0")) {
                sendGgsCmd("AB0");
                resetState();
            } else if (cmdName.equals("BS")) {
                sendGgsCmd("ABS");
                resetState();
            }
        } catch (JSONException e) {
            Logger2.logException(e);
        }
    }

    /**
     * BA5: switches to mode 5, marks ignoreOffCarAddress with the current time, routes a local
     * METER 8 that handleRecordState turns into stage 8, and sends Ay// when the pay button shows.
     */
    private void onOffCarIgnored(JSONObject cmd) {
        GlobalState.dispatchMode = 5;
        GlobalState.fareType = 0;
        GlobalState.isPendingRefresh = true;
        GlobalState.lastRefreshTime = System.currentTimeMillis();
        PrefsHelper.writeBoolean(this, PrefsHelper.dphVarsPrefs, "ignoreOffCarAddress", GlobalState.isPendingRefresh);
        PrefsHelper.writeLong(this, PrefsHelper.dphVarsPrefs, "ignoreOffCarAddressTimestamp", GlobalState.lastRefreshTime);
        cancelPendingTasks();
        sendStatusCmd("METER", "8");
        if (GlobalState.boardingFlag == 1) {
            sendGgsCmd("Ay//");
        }

        playBeepTwenty();
        sendStatusCmd("STS", "");
        GlobalState.isPaused = false;
        SettingsStore.putBoolean(prefs, "FAST_GPS_ON", GlobalState.isPaused);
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

    /**
     * dutyStatus 0 commands. ONCAR here runs the end-shift request itself; BS resets only while no
     * popup is showing.
     */
    private void dispatchBCommand(JSONObject cmd, String cmdName) throws JSONException {
        if (cmdName.equals("B1")) {
            handleB1(cmd);
        } else if (cmdName.equals("B2")) {
            handleBidRequest(cmd);
        } else if (cmdName.equals("BP")) {
            (new AutoBidTask(this, cmd)).processData();
        } else if (cmdName.equals("Bx")) {
            (new app.bid.BidTask(this, cmd)).processBid();
        } else if (cmdName.equals("Bx2")) {
            (new BidRequestTask(this, cmd)).processBid();
        } else if (cmdName.equals("BBid")) {
            handleBbid(cmd);
        } else if (cmdName.equals("BAward")) {
            handleAward(cmd);
        } else if (cmdName.equals("ONCAR")) {
            pressEndShiftButton();
            showWarningMessage("\u8f09\u5ba2\u9664\u73ed");
        } else if (cmdName.equals("BAr")) {
            handleQueueResponse(cmd);
        } else if (cmdName.equals("BAp")) {
            cancelSchedule();
        } else if (cmdName.equals("BA0")) {
            enterRestState(cmd);
        } else if (cmdName.equals("T")) {
            String argStr = cmd.getJSONObject("data").optString("argStr", "");
            if (argStr.equals("waitB1")) {
                resetState();
                return;
            }
            if (argStr.equals("waitBA0")) {
                showWarningMessage("通訊不佳，請移位再按[休息鍵]");
            } else if (argStr.equals("waitBAr")) {
                showWarningMessage("通訊不佳，請移位再按[報班鍵]或『入快站』");
            } else if (argStr.equals("waitBAp")) {
                showWarningMessage("通訊不佳，請移位再按[消班鍵]");
            }

            GlobalState.fareType = 0;
            sendStatusCmd("STS", "");
        } else if (cmdName.equals("B0")) {
            sendGgsCmd("AB0");
            resetState();
        } else if (cmdName.equals("BS")) {
            sendGgsCmd("ABS");
            if (GlobalState.extraInfo == null) {
                resetState();
            }
        } else if (cmdName.equals("Bb")) {
            onBidTaken(cmd);
        } else if (cmdName.equals("Bd")) {
            handleCancelWork(cmd);
        }
    }

    /**
     * BA8: back to mode 0 and a full reset.
     */
    private void onReset(JSONObject cmd) {
        GlobalState.fareType = 0;
        GlobalState.dispatchMode = 0;
        cancelPendingTasks();
        playBeepTwenty();
        resetState();
        if (mapListener != null) {
            mapListener.onMapClick();
        }
    }

    /**
     * dispatchMode 0 commands: Bc accepts, Bb reports the order taken, Bd cancels, and a waitBc
     * timeout resets.
     */
    private void handleWaitBcEvent(JSONObject cmd, String cmdName) {
        try {
            if (cmdName.equals("Bc")) {
                onBidAccepted(cmd);
            } else if (cmdName.equals("Bb")) {
                onBidTaken(cmd);
            } else if (cmdName.equals("Bd")) {
                handleCancelWork(cmd);
            } else if (cmdName.equals("ONCAR")) {
                showWarningMessage("等待叫車客戶確認中，不可載客");
            } else if (cmdName.equals("T") && cmd.getJSONObject("data").getString("argStr").equals("waitBc")) {
                showWarningMessage("=>通訊逾時，取消_不必前往");
                resetState();
            } else if (cmdName.equals("B0")) {
                sendGgsCmd("AB0X");
            } else if (cmdName.equals("BS")) {
                sendGgsCmd("ABS");
            } else if (cmdName.equals("B1")) {
                handleB1(cmd);
            } else if (cmdName.equals("B2")) {
                handleBidRequest(cmd);
            }
        } catch (JSONException e) {
            Logger2.logException(e);
        }
    }

    private void onStateUpdate(JSONObject cmd) {
        // If data or state is missing, state stays 0 and the message is handled like a non-1 state,
        // clearing both verify and dispatch state.
        int state = 0;
        try {
            JSONObject dataField = cmd.getJSONObject("data");
            state = dataField.getInt("state");
        } catch (JSONException e) {
            Logger2.logException(e);
        }

        // With state 1 the verify flag is kept only while the order stage is busy.
        if(state == 0x1) {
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

    /**
     * dutyStatus -2: LINK, a waitLink timeout or a B0 or BS reply resets the state.
     */
    private void handleLinkEvent(JSONObject cmd, String cmdName) {
        try {
            if (cmdName.equals("LINK")) {
                resetState();
            } else if (cmdName.equals("T") && cmd.getJSONObject("data").getString("argStr").equals("waitLink")) {
                resetState();
            } else if (cmdName.equals("B0")) {
                sendGgsCmd("AB0");
                resetState();
            } else if (cmdName.equals("BS")) {
                sendGgsCmd("ABS");
                resetState();
            }
        } catch (JSONException e) {
            Logger2.logException(e);
        }
    }

    /**
     * Messages whose svcid is none of system, dph, book or debug. Z with sub_cmd 0 or 1 goes to
     * handleDphCommand, PP answers on the message's own channel, nav stores navigation data, and
     * the remaining names feed the status listeners.
     */
    private void routeCommand2(JSONObject message) throws JSONException {
        String cmdName = message.getJSONObject("data").getString("cmd");
        String subCmd = message.getJSONObject("data").optString("sub_cmd", null);
        if (cmdName.equals("Z")) {
            if (subCmd.equals("0")) {
                handleDphCommand(message);
            } else if (subCmd.equals("1")) {
                handleDphCommand(message);
            }
        } else if (cmdName.equals("PP")) {
            String svcid = message.getJSONObject("info").getString("svcid");
            DphSender.sendToChannel(this, message.getJSONObject("data").getInt("argStr"), svcid);
        } else {
            if (cmdName.equals("nav")) {
                GlobalState.locationStore.load(message.getJSONObject("data"));
                NavigationData.saveOriginalData(this, message.getJSONObject("data").toString());
                return;
            }

            if (cmdName.equals("BA1CS")) {
                handleA1csState(message);
                return;
            }

            if (cmdName.equals("Bstatus")) {
                if (messageListener != null) messageListener.onMessage(message.getJSONObject("info").getString("svcid"), message.getJSONObject("data"));
                return;
            }

            if (cmdName.equals("hsr_refresh")) {
                if (dataListener != null) dataListener.onFailure(message);
                return;
            }

            if (cmdName.equals("hsr_marquee")) {
                if (dataListener != null) dataListener.onAccept(message);
                return;
            }

            if (cmdName.equals("spot_refresh")) {
                if (backupDataListener != null) backupDataListener.onFailure(message);
                return;
            }

            if (cmdName.equals("spot_marquee")) {
                if (backupDataListener != null) backupDataListener.onAccept(message);
            }
        }
    }

    /**
     * BAl: only sub_cmd 9 changes anything. It acks Al/9; with both flash modes 0 the urgent
     * message is cleared, otherwise msg is stored and shown at once when active is 1, or a hint
     * about the alert key is shown. The values are saved and STS sent for every sub_cmd.
     */
    private void handleUrgentMsg(JSONObject cmd) {
        try {
            String sName = cmd.getJSONObject("data").getString("sub_cmd");
            String sComModel = cmd.getJSONObject("data").getString("flash_comm_mode");
            String sGpsModel = cmd.getJSONObject("data").getString("flash_gps_mode");
            if (sName.equals("9")) {
                sendGgsCmd("Al/9");
                if (sComModel.equals("0") && sGpsModel.equals("0")) {
                    GlobalState.cancelCount = 0;
                    GlobalState.lastErrorCode = 0;
                    GlobalState.contactPhone = "";
                } else {
                    GlobalState.contactPhone = cmd.getJSONObject("data").getString("msg");
                    GlobalState.cancelCount = 1;
                    if (cmd.getJSONObject("data").getString("active").equals("1")) {
                        GlobalState.lastErrorCode = 1;
                        showWarningMessage(GlobalState.contactPhone);
                    } else {
                        GlobalState.lastErrorCode = 0;
                        showWarningMessage("請在空車等派 時按『警訊►』鍵");
                    }
                }
            }

            SettingsStore.putString(prefs, "sts_urgent_msg", GlobalState.contactPhone);
            SettingsStore.putInt(prefs, "sts_urgent_msg_on", GlobalState.cancelCount);
            SettingsStore.putInt(prefs, "sts_urgent_msg_offcar", GlobalState.lastErrorCode);
            sendStatusCmd("STS", "");
        } catch (JSONException e) {
            Logger2.logException(e);
        }
    }

    /**
     * BAward: only in carpool mode.
     */
    private void handleAward(JSONObject cmd) throws JSONException {
        if (!GlobalState.isCarpool()) {
            return;
        }

        new UpgradeCheckTask(this, cmd).processStatus();
    }

    // Position as /N|S/ddmm.mmmmmm/E|W/dddmm.mmmmmm/hhmmss/ddMMyy
    private String buildGpsString() {
        // Example: latitude 25.5 and longitude 121.25 give /N/2530.000000/E/12115.000000/ followed
        // by time and date; minutes under 10 get a leading zero, so latitude 25.1 gives
        // 2506.000000.
        double rawLatitude = GlobalState.useFilteredLocation ? GlobalState.filteredLatitude : GlobalState.rawLatitude;
        double rawLongitude =
                GlobalState.useFilteredLocation ? GlobalState.filteredLongitude : GlobalState.rawLongitude;
        String s1 = rawLatitude > 0.0D ? "N" : "S";
        String s2 = rawLongitude > 0.0D ? "E" : "W";
        int longitudeDegrees = (int) rawLongitude;
        double longitudeMinutes = (rawLongitude - longitudeDegrees) * 60.0D;
        int latitudeDegrees = (int) rawLatitude;
        double latitudeMinutes = (rawLatitude - latitudeDegrees) * 60.0D;
        String longitudeMinuteText;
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
        return "/" + s1 + "/" + latitudeText + "/" + s2 + "/" + longitudeText + "/" + (new SimpleDateFormat(
                "HHmmss",
                Locale.getDefault()
        )).format(new Date()) + "/" + (new SimpleDateFormat("ddMMyy", Locale.getDefault())).format(new Date());
    }

    /**
     * Restores or resets the hail data from oncar_time. A missing or unparseable time clears the
     * trip and routes METER 9. A time equal to the saved hailTimestamps reloads the saved trip,
     * routes METER 8 and refetches the voucher. A new time clears the trip, stores the new hail
     * position and time, routes METER 8 and fetches the voucher for it.
     */
    private void handleOnCarTime(JSONObject cmd) {
        Date onCarDate;
        double gpsY;
        double gpsX;
        long onCarMillis;
        TripState tripState;
        noOnCarTime:
        {
            try {
                JSONObject data = cmd.getJSONObject("data");
                String onCarTime = data.optString("oncar_time");
                DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                long savedTimestamp = PrefsHelper.readLong(this, PrefsHelper.dphVarsPrefs, "hailTimestamps", 0L);

                try {
                    onCarDate = format.parse(onCarTime);
                } catch (Exception parseError) {
                    parseError.printStackTrace();
                    onCarDate = null;
                }

                tripState = GlobalState.getSettingsStore();
                if (onCarTime.length() == 0 || onCarDate == null) {
                    break noOnCarTime;
                }

                // Same boarding time as the stored one: restore the saved trip
                if (onCarDate.getTime() == savedTimestamp) {
                    try {
                        tripState.load(this);
                        sendStatusCmd("METER", "8");
                        fetchWithRetry(tripState.getHailTimestamp(), 0);
                    } catch (Exception restoreError) {
                        restoreError.printStackTrace();
                    }

                    return;
                }

                tripState.clear(this);
                gpsY = data.optDouble("oncar_gpsy");
                gpsX = data.optDouble("oncar_gpsx");
                onCarMillis = onCarDate.getTime();
            } catch (Exception readError) {
                readError.printStackTrace();
                return;
            }

            try {
                tripState.setHail(this, gpsY, gpsX, onCarMillis);
                sendStatusCmd("METER", "8");
                fetchWithRetry(onCarDate.getTime(), 0);
                return;
            } catch (Exception hailError) {
                hailError.printStackTrace();
                return;
            }
        }

        try {
            tripState.clear(this);
            sendStatusCmd("METER", "9");
        } catch (Exception clearError) {
            clearError.printStackTrace();
        }
    }

    /**
     * BAy: sub_cmd 1 stores the onDuty flag and, when it is 0 with a non-empty msg, resets
     * inviteCount 1 or 2 to 0; sub_cmd 2 stores shiftStatus. A non-empty msg beeps. A missing key
     * is logged and skips STS.
     */
    private void handleFlagUpdate2(JSONObject cmd) {
        try {
            String sName = cmd.getJSONObject("data").getString("sub_cmd");
            String msg;
            if (sName.equals("1")) {
                msg = cmd.getJSONObject("data").getString("msg");
                GlobalState.onDuty = cmd.getJSONObject("data").getInt("flag");
                if (GlobalState.onDuty == 0 && GlobalState.inviteCount == 2 && msg.length() != 0) {
                    GlobalState.inviteCount = 0;
                } else if (GlobalState.onDuty == 0 && GlobalState.inviteCount == 1 && msg.length() != 0) {
                    GlobalState.inviteCount = 0;
                }

                SettingsStore.putInt(prefs, "sts_baby_on", GlobalState.onDuty);
            } else if (sName.equals("2")) {
                GlobalState.shiftStatus = cmd.getJSONObject("data").getInt("flag");
                SettingsStore.putInt(prefs, "sts_silver_on", GlobalState.shiftStatus);
            }

            msg = cmd.getJSONObject("data").getString("msg");
            if (!msg.equals("")) {
                playAlertBeep(msg);
            }

            sendStatusCmd("STS", "");
        } catch (JSONException e) {
            Logger2.logException(e);
        }
    }

    /**
     * Maps svcid to an index before dispatching; an unknown svcid goes to routeCommand2. A
     * JSONException from any handler is logged with the whole message.
     */
    private void routeMessage(JSONObject message) {
        try {
            String svcid = message.getJSONObject("info").getString("svcid");

            int id;
            switch (svcid) {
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
                    this.dispatchDphCommand(message);
                    break;
                case 1:
                    this.dispatchCommand3(message);
                    break;
                case 2:
                    this.dispatchCommand(message);
                    break;
                case 3:
                    this.handleEmpty(message);
                    break;
                default:
                    this.routeCommand2(message);
            }
        } catch (JSONException e) {
            Logger2.logError("JSON: " + message);
            Logger2.logException(e);
        }

    }
    
    /**
     * Shared start of a restored trip from BA1CS modes 1, 2, 3 and 5. A new work id clears the
     * payload, message and ETA deadline and stamps bc_timestamp; the same id keeps them.
     * listVersion is 1 while payment is not done. Ends with an MQTT topic request and a fixed-fare
     * request.
     */
    private void startDispatch(String sMsgID, boolean boardingFlag, boolean listVersionFlag, String sLng, String sLat, String fStr) throws JSONException {
        GlobalState.dutyStatus = 1;
        GlobalState.dutyStatusLive.postValue(1);
        GlobalState.fareType = 0;
        if (GlobalState.activeWorkId == null || !GlobalState.activeWorkId.equals(sMsgID)) {
            GlobalState.activeWorkId = sMsgID;
            GlobalState.lastPayload = "";
            GlobalState.lastMessage = "";
            GlobalState.lastSyncTime = 0;
            PrefsHelper.writeLong(this, PrefsHelper.dphVarsPrefs, "bc_timestamp", System.currentTimeMillis());
        }

        GlobalState.boardingFlag = boardingFlag ? 1 : 0;
        GlobalState.listVersion = !listVersionFlag ? 1 : 0;
        GlobalState.latitudeText = sLat;
        GlobalState.longitudeText = sLng;
        GlobalState.soundEnabled = fStr.equals("1");
        GlobalState.notifyManager.clear();
        GlobalState.notifyManager.setTripId(GlobalState.activeWorkId);
        postMqttEvent(GlobalState.activeWorkId, GlobalState.lastPayload, "Dispatch");
        startRequest(GlobalState.activeWorkId, lastAckArgs);
        SettingsStore.saveSettings(prefs);
    }

    /**
     * BBid: only in carpool mode.
     */
    private void handleBbid(JSONObject cmd) throws JSONException {
        if (!GlobalState.isCarpool()) {
            return;
        }

        new PlanCheckTask(this, cmd).processPlanStatus();
    }


    /**
     * Distance decision for an order that carries route data. Auto bid with answer 1 when auto
     * answer is on, duty ready, stage busy, no short text, discount allowed and within
     * autoMaxDistance. Otherwise, with checkAutoState, an order past its limit is refused with
     * answer e, and a hint is shown if it is within 2 km past. Example: suburb limit 10 km, 11.5
     * km gets the hint, 13 km is refused silently.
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



                if (order.getClassNo() >= 40
                        && !RideRules.isWithinRange(bidInfo.getDistance()
                        , suburbDistance, order.getJamUpTo2()) && checkAutoState) {


                    order.setAnswer("e");
                    BookingMessages.sendLdphFromTask(this, order);

                    if ((2.0F + suburbDistance) * 1000.0F >= bidInfo.getDistance()
                            && RideRules.isCacheExpired()) {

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

                    if ((2.0F + cityDistance) * 1000.0F >= bidInfo.getDistance()
                            && RideRules.isCacheExpired()) {

                        notifyUser(String.format(Locale.TRADITIONAL_CHINESE,
                                "\u25BC%s " + "單" + "%.1f" + "公里" + "超過" + "市區" + "%.1f"
                                        + "距離上限" + "調高距離可看", DateFormats.formatTimeNow(), bidInfo
                                        .getDistance() / 1000.0F, cityDistance * order.getJamUpTo2()));

                        RideRules.setLastUpdate(System.currentTimeMillis());
                    }

                } else {
                    // In range: without a screen in front the order is announced and saved as
                    // queued; with one, dispatchOrderToUi decides.
                    if (!MainActivity.isActive && !DphPopupActivity.isActive)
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

    /**
     * BPAYBILLFIX: stores the negotiated route value, message and work id; a missing key throws
     * before any of them is written.
     */
    private void saveFixRoute(JSONObject json) throws JSONException {
        JSONObject data = json.getJSONObject("data");
        String fixRoute = data.getString("nego_value");
        String fixRouteMsg = data.getString("msg");
        String fixRouteWid = data.getString("wid");
        PrefsHelper.writeString(this, PrefsHelper.dphVarsPrefs, "fixRoute", fixRoute);
        PrefsHelper.writeString(this, PrefsHelper.dphVarsPrefs, "fixRouteMsg", fixRouteMsg);
        PrefsHelper.writeString(this, PrefsHelper.dphVarsPrefs, "fixRouteWid", fixRouteWid);
    }

    /**
     * Bb: the order went to another car. Drops the popup info and active work id, stops sounds,
     * dismisses the overlay, cancels the offer timer and resets. When the app is not in front, the
     * queue head is dropped and the order notice cancelled.
     */
    private void onBidTaken(JSONObject json) {
        if (!MainApplication.Companion.getInstance().isInForeground()) {
            removeOldestNotification();
            NotificationManager nm = (NotificationManager) getSystemService(
                    NOTIFICATION_SERVICE);
            nm.cancel(notificationId);
        }

        GlobalState.extraInfo = null;
        GlobalState.activeWorkId = "";
        stopAlertPlayback();
        if (commandListener != null) {
            commandListener.onDismiss();
        }
        showWarningMessage("=>" + "已派他車，不必前往");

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

    /**
     * Bc: the customer confirmed. Stores the ETA deadline, message and work id, restarts the
     * track, answers ABc, moves to dutyStatus 1 mode 1 and arms waitA2 for the ETA. A missing
     * required key is logged and stops the rest.
     */
    private void onBidAccepted(JSONObject json) {
        try {

            stopPopupVoice();
            stopAlertPlayback();
            JSONObject orderData = json.getJSONObject("data");
            PrefsHelper.writeLong(this,
                    PrefsHelper.dphVarsPrefs,
                    "bc_recv_timestamps", System.currentTimeMillis());

            GlobalState.unsentCount = orderData.getInt("bid_eta_second");

            long nowSeconds = System.currentTimeMillis() / 1000L;
            // ETA deadline in epoch seconds: bid_eta_second 300 gives now plus 300, and waitA2
            // fires after 300 s.
            GlobalState.lastSyncTime = (long)GlobalState.unsentCount + nowSeconds;

            GlobalState.autoLogin = false;
            GlobalState.lastMessage = orderData.getString("bid_msg_Bc");
            GlobalState.activeWorkId = orderData.getString("workid");
            GlobalState.soundEnabled = orderData.optString("precise", "0").equals("1");
            GlobalState.targetLatitude = GlobalState.targetLongitude = 0.0D;

            GlobalState.notifyManager.clear();
            GlobalState.notifyManager.setTripId(GlobalState.activeWorkId);
            // Track history is reset to just the current position for the new workid; this relies
            // on activeWorkId having been assigned above.
            RouteRecord.clear();

            RouteRecord.add(GlobalState.activeWorkId,
                    new RoutePoint(new LatLng(GlobalState.getCurrentLatitude(),
                            GlobalState.getCurrentLongitude()), 0, System.currentTimeMillis()));

            SettingsStore.putString(prefs, "bid_workid", GlobalState.activeWorkId);



            GlobalState.boardingFlag = orderData.optInt("bid_show_pay", 0);
            GlobalState.listVersion = 1;
            // The reply label uses dispatchMode before it is set to 1 below, so mode 0 gives
            // confirm.
            sendGgsCmd("ABc/" + GlobalState.activeWorkId + "/" + getStatusLabel(GlobalState.dispatchMode));
            exitBackground(false);

            GlobalState.dutyStatus = 1;
            GlobalState.dutyStatusLive.postValue(1);
            GlobalState.dispatchMode = 1;
            GlobalState.fareType = 0;
            scheduleWait(GlobalState.unsentCount, "waitA2");
            sendStatusCmd("STS", "");
            if (GlobalState.lastStatus == 1) {
                playAlertBeep("請前往載客，" + GlobalState.lastOrderState + "分鐘到");
            } else {
                playAlertBeep("搶答成功，請載客");
            }

            playAlertBeep(GlobalState.lastMessage);

            // loadingState 1 also queues a log update clearing mask mode for this work.
            if (GlobalState.loadingState == 1) {

                JSONObject newjson = new JSONObject();
                try {

                    newjson.put("db", "log");
                    newjson.put("action", "updateMaskMode");
                    newjson.put("maskMode", 0);
                    newjson.put("wid", GlobalState.activeWorkId);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                this.dataStore.enqueue(newjson);
            }


            SettingsStore.saveSettings(prefs);
            startRequest(GlobalState.activeWorkId, lastAckArgs);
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

            SettingsStore.putBoolean(prefs, "FAST_GPS_ON", GlobalState.isPaused);
            PrefsHelper.writeLong(this,
                    PrefsHelper.dphVarsPrefs,
                    "bc_timestamp", System.currentTimeMillis());
            eventBus.post(new AppEvent("RESTART_HEARTBEAT", 1));
            String lockMsg = orderData.optString("lock_msg", "");
            PrefsHelper.writeString(this, PrefsHelper.dphVarsPrefs, "lockMsg", lockMsg);
            // With auto answer on, the auto-answer keys are marked without a reason; otherwise a
            // lock message marks them with it; with neither, the accept voice plays.
            if (GlobalState.lastStatus == 1) {
                disableAutoAnswer("");
            } else if (!lockMsg.isEmpty()) {
                disableAutoAnswer(lockMsg);
            } else {
                playVoiceBc();
            }
            sendPayBillFix(GlobalState.activeWorkId);
            GlobalState.listManager.clear();

            postMqttEvent(GlobalState.activeWorkId, StringUtils.extractBraceContent(GlobalState.lastPayload), "Dispatch");

            if (GlobalState.pointsText.equals("1")) {
                ChatManager.getInstance().clearExpireChatMsg();
                ChatManager.getInstance().checkChatIconState();
            }
        } catch (JSONException e) {
            Logger2.logError(e);
        }
    }





    /**
     * Maps orderStage to the A1 sort code: 0 gives 2, 1 gives 1, 9 gives 9, any other stage 8 and
     * also starts recording. idleSeconds 1 selects the short A1 form; otherwise fixed extra fields
     * are appended.
     */
    private void sendRecordStatus() {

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

        if (GlobalState.idleSeconds == 1) {
            sendEncryptedCmd("A1//" + GlobalState.sortOrder);
        } else {
            sendEncryptedCmd(
                    "A1//" + GlobalState.sortOrder
                            + "/20170316////0978123456");
        }
    }

    /**
     * Sends As/<stage> marked, then the same text to each id in alertList through uploadGgsStr.
     */
    private void notifyStatusChange(int newStatus) {
        sendEncryptedCmd("As/" + newStatus);

        for (int i2 = 0; i2 < GlobalState.alertList.size(); i2++) {
            uploadGgsStr((String) GlobalState.alertList.get(i2),
                    "As/" + newStatus, true);
        }
    }



    private void sendRequest(String workId, String cmd, String seq,
            TripPointTask.PointListener callback) {


        // Skips the request when stopList already holds this workId. A null stopList
        // always triggers one.
        if (GlobalState.stopList == null ||
                !workId.equals(GlobalState.stopList.sourceTag)) {
            try {
                new TripPointTask(workId, cmd, seq, callback).start();
            } catch (JSONException e) {
                TripPointTask.logBuildError(e, workId, cmd, seq);
            }
        }
    }

    /**
     * Bcx or Bcy, an order pushed to this car. The same work as the active one is only
     * re-acknowledged. A new work is taken only at dutyStatus -3 or 0 and when the order stage is
     * not idle or force_lock is set; otherwise it is rejected, for example ABcyReject/W2/W1 for
     * new W2 and active W1.
     */
    private void handleAcceptedWork(JSONObject json, String action2) throws JSONException {

        JSONObject data = json.getJSONObject("data");
        String workId = data.getString("workid");
        int forceLock = data.optInt("force_lock", 0);
        String lockState = data.optString("lock_state");
        if (workId.equals(GlobalState.activeWorkId)) {
            // The label comes from the current dispatchMode.
            sendGgsCmd("A" + action2 + "/" + GlobalState.activeWorkId + "/" + getStatusLabel(GlobalState.dispatchMode));
            return;

        }

        if ((GlobalState.dutyStatus == -3 || GlobalState.dutyStatus == 0)
                && (!GlobalState.isOrderStageIdle() || forceLock != 0)) {
            stopPopupVoice();
            stopAlertPlayback();

            GlobalState.lastPayload = data.getString("bid_msg_B1");

            GlobalState.lastMessage = data.optString("bid_msg_Bc", "");
            GlobalState.soundEnabled = data.optString("precise", "0").equals("1");
            GlobalState.unsentCount = data.getInt("bid_eta_second");
            GlobalState.activeWorkId = workId;
            double latitude = data.getLong("bid_gpsx") / 1000000.0D;
            double longitude = data.getLong("bid_gpsy") / 1000000.0D;
            GlobalState.latitudeText = String.valueOf(latitude);
            GlobalState.longitudeText = String.valueOf(longitude);
            GlobalState.boardingFlag = data.optInt("bid_show_pay", 0);
            GlobalState.listVersion = 1;
            GlobalState.targetLatitude = GlobalState.targetLongitude = 0.0D;

            GlobalState.notifyManager.clear();
            GlobalState.notifyManager.setTripId(GlobalState.activeWorkId);
            GlobalState.autoLogin = false;


            String lockMsg = data.optString("lock_msg");
            PrefsHelper.writeString(this, PrefsHelper.dphVarsPrefs, "lockMsg", lockMsg);
            PrefsHelper.removePref(this, PrefsHelper.dphVarsPrefs, "rateWorkid");
            PrefsHelper.removePref(this, PrefsHelper.dphVarsPrefs, "rateInfo");
            SettingsStore.putBoolean(prefs, "FAST_GPS_ON", GlobalState.isPaused);
            PrefsHelper.writeLong(this, PrefsHelper.dphVarsPrefs, "bc_timestamp", System.currentTimeMillis());
            PrefsHelper.writeLong(this, PrefsHelper.dphVarsPrefs, "bc_recv_timestamps", System.currentTimeMillis());

            eventBus.post(new AppEvent("RESTART_HEARTBEAT", 1));
            if (!lockMsg.isEmpty()) {
                disableAutoAnswer(lockMsg);
            }

            // ETA deadline in epoch seconds, as in onBidAccepted.
            long nowSeconds = System.currentTimeMillis() / 1000L;
            GlobalState.lastSyncTime = (long)GlobalState.unsentCount + nowSeconds;
            sendGgsCmd("A" + action2 + "/" + GlobalState.activeWorkId + "/" + getStatusLabel(GlobalState.dispatchMode));

            exitBackground(false);

            RouteRecord.clear();
            RouteRecord.add(GlobalState.activeWorkId,
                    new RoutePoint(
                            new LatLng(GlobalState.getCurrentLatitude(), GlobalState.getCurrentLongitude()),
                            0,
                            System.currentTimeMillis())
            );

            GlobalState.dutyStatus = 1;
            GlobalState.dutyStatusLive.postValue(1);
            GlobalState.dispatchMode = 1;
            GlobalState.fareType = 0;

            scheduleWait(GlobalState.unsentCount, "waitA2");
            sendStatusCmd("STS", "");
            if (lockMsg.isEmpty()) {
                showStarMessage(GlobalState.lastPayload);
            } else {
                showStarMessage("[" + lockMsg + "] " + GlobalState.lastPayload);
            }

            playAlertBeep("搶答成功，請載客");

            playAlertBeep(GlobalState.lastMessage);
            SettingsStore.saveSettings(prefs);
            startRequest(GlobalState.activeWorkId, lastAckArgs);

            if (uiCallback != null) {
                uiCallback.clearUi();
            }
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
            eventBus.post(new AppEvent("RESTART_HEARTBEAT", 1));
            if (!lockMsg.isEmpty()) {
                disableAutoAnswer(lockMsg);
            } else {
                playVoiceBc();
            }
            sendPayBillFix(GlobalState.activeWorkId);
            GlobalState.listManager.clear();

            postMqttEvent(GlobalState.activeWorkId, StringUtils.extractBraceContent(GlobalState.lastPayload), "Dispatch");
            if (commandListener != null) {
                commandListener.onDismiss();
            }



            if (GlobalState.pointsText.equals("1")) {
                ChatManager.getInstance().clearExpireChatMsg();
                ChatManager.getInstance().checkChatIconState();
            }
            // A success notice is posted only while the main screen is not active.
            if (!MainActivity.isActive) {
                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                        PendingIntent.FLAG_IMMUTABLE);
                showNotification("已成功接單", GlobalState.lastPayload, "getWork", notificationId, pendingIntent);
            }
            // lockState defaults to "" via optString, so equals never sees null; only "onCar"
            // triggers the A2 and A5 reports.
            if (lockState.equals("onCar")) {
                DriverStatusReport.INSTANCE.reportA2(this, GlobalState.activeWorkId, "Bcy", "");
                DriverStatusReport.INSTANCE.reportA5(this, GlobalState.activeWorkId, "Bcy", "");
            }
            sendStatusCmd("STS", "");

        } else {

            sendGgsCmd("A" + action2 + "Reject/" + workId + "/" + GlobalState.activeWorkId);
            return;
        }

    }

    /**
     * M1 book message: acks AM1 on the book service, shows short_address or, if empty, msg, and
     * queues an M1 popup with a timeout timer.
     */
    private void handleM1Message(JSONObject json) {
        try {
            JSONObject repPart = new JSONObject();
            repPart.put("cmd", "AM1");
            repPart.put("wid", json.getJSONObject("data").getString("wid"));
            sendBookCmd("ggs", false, repPart.toString());
            playSound("beep_712_1", 1);
            JSONObject data = json.getJSONObject("data");
            String mdtMessage = data.optString("short_address");
            if (mdtMessage.isEmpty()) {
                mdtMessage = data.getString("msg");
            }

            showStarMessageWithBeep(false, mdtMessage);
            JSONObject taskData = new JSONObject();
            int timeLeft = json.getJSONObject("data").getInt("timeout");
            taskData.put("expiration_time", System.currentTimeMillis() / 1000L + timeLeft);
            taskData.put("title", data.getString("svcName"));
            taskData.put("msg", data.getString("msg"));
            taskData.put("workid", data.getString("wid"));
            taskData = applyKeyActions(data, taskData);
            taskData.put("svcid", json.getJSONObject("info").getString("svcid"));
            taskData.put("type", "M1");
            taskData.put("json", json);
            long totalTime = timeLeft * 1000;
            timers.put(
                    data.getString("wid"),
                    new CountDownTimer(totalTime, totalTime) {
                        public void onFinish() {
                            DphTaskManager.this.postToMain(
                                    JsonMessages.buildTypedCommand("PP", "7", "M1"));
                        }

                        public void onTick(long millisUntilFinished) {
                        }
                    });
            timers.get(data.getString("wid")).start();
            processTask(taskData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



    /**
     * Bd: the customer cancelled. ABd and a debug line with the current work go out before the
     * work ids are compared; a different work id is only acknowledged.
     */
    private void handleCancelWork(JSONObject json) throws JSONException {
        int prevDispatchMode = GlobalState.dispatchMode;
        JSONObject data = json.getJSONObject("data");
        String targetWorkId = data.getString("workid");
        String dataStr = new StringBuilder().append("ABd").append("/").append(targetWorkId).append("/").toString();
        sendGgsCmd(dataStr);

        sendGgsCmd("DBG/curWid/" + GlobalState.activeWorkId);

        if (targetWorkId.equals(GlobalState.activeWorkId)) {
            GlobalState.dispatchMode = 0;



            stopAlertPlayback();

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

            // The cancel voice plays only for an on-duty driver who was in modes 1 to 3 before
            // this command, which is why the mode is saved at the start.
            if (GlobalState.dutyStatus == 1 &&
                    (prevDispatchMode >= 1 && prevDispatchMode <= 3)) {


                playVoiceBd();

            }


            notifyUser("▼=>客戶取消，不必前往");
            // finishRoom uses activeWorkId, which equals targetWorkId here, so this must stay before
            // resetState.
            if (GlobalState.pointsText.equals("1")) {
                ChatDatabase chatDatabase = new ChatDatabase(this);
                chatDatabase.open();
                chatDatabase.finishRoom(GlobalState.activeWorkId, false);
                chatDatabase.close();
                ChatManager.getInstance().clearExpireChatMsg();
                ChatManager.getInstance().checkChatIconState();
            }


            cancelTimer(targetWorkId);
            resetState();



            if (mapListener != null) {
                mapListener.onMapClick();
            }

        }
    }

    /**
     * Asks the UI to reset, if one is registered.
     */
    private void notifyUiRefresh() {
        if (uiCallback != null) {
            uiCallback.resetUi();
        }
    }

    /**
     * Handler on EvtThread; onDestroy quits its looper.
     */
    private Handler eventHandler;

    /**
     * M2 book message: acks AM2 on the book service, logs msg as an event, and queues an M2 popup
     * whose timer posts a PP timeout.
     */
    private void handleTimedMessage(JSONObject message) {
        try {
            JSONObject jSONOBJ             = new JSONObject();
            JSONObject msgJSON             = new JSONObject();
            JSONObject itemObj             = new JSONObject();

            itemObj = message.getJSONObject("data");
            jSONOBJ.put("cmd", "AM2");
            jSONOBJ.put("wid", itemObj.getString("wid"));

            sendBookCmd("ggs", false, jSONOBJ.toString());
            showEventMessage(itemObj.getString("msg"));

            msgJSON.put("expiration_time", (((long)System.currentTimeMillis()/1000) + itemObj.getInt("timeout")));
            msgJSON.put("title",        itemObj.getString("svcName"));
            msgJSON.put("msg",          itemObj.getString("msg"));
            msgJSON.put("workid",       itemObj.getString("wid"));
            msgJSON         = applyKeyActions(itemObj, msgJSON);
            msgJSON.put("svcid",        message.getJSONObject("info").getString("svcid"));
            msgJSON.put("type",         "M2");
            msgJSON.put("json",         message);

            // The tick interval equals the whole timeout, so only onFinish fires.
            timers.put(itemObj.getString("wid"), new CountDownTimer(itemObj.getInt("timeout") * 1000, itemObj.getInt("timeout") * 1000) {
                @Override
                public void onFinish() {
                    DphTaskManager.this.postToMain(JsonMessages.buildTypedCommand("PP", "7", "M2"));
                }

                public void onTick(long millisUntilFinished) {
                }
            });
            timers.get(itemObj.getString("wid")).start();
            processTask(msgJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Bd2: the work finished. Logs msg, acks ABd2, routes METER 9, ends the popup and sounds,
     * closes the chat room, cancels the timer and resets.
     */
    private void handleWorkFinished(JSONObject workEvent) throws JSONException {
        String msg      = workEvent.getJSONObject("data").getString("msg");
        String workId   = workEvent.getJSONObject("data").getString("workid");
        this.notifyUser(msg);
        this.sendGgsCmd("ABd2/"+workId+"/");
        GlobalState.dispatchMode = 0;
        stopAlertPlayback();
        sendStatusCmd("METER", "9");
        if(this.uiCallback != null){
            this.uiCallback.setBusy(false, "");
        }
        boolean isInFront = MainApplication.Companion.getInstance().isInForeground();
        if(!isInFront) {
            removeOldestNotification();
            NotificationManager notificationManager  = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(notificationId);
        }
        GlobalState.extraInfo = null;

        if (this.commandListener != null) {
            this.commandListener.onDismiss();
        }
        // The chat room is closed under GlobalState.activeWorkId, not under the workid from this event.
        if(GlobalState.pointsText.equals("1")) {
            ChatDatabase mChatDB = new ChatDatabase(this);
            mChatDB.open();
            mChatDB.finishRoom(GlobalState.activeWorkId, false);
            mChatDB.close();
            ChatManager.getInstance().clearExpireChatMsg();
            ChatManager.getInstance().checkChatIconState();
        }
        cancelTimer(workId);
        resetState();

        if(this.mapListener != null) {
            this.mapListener.onMapClick();
        }
    }


    /**
     * Rebuilds notifyList from the saved post JSON's listSvcId array; on a JSON error the ids read
     * so far stay.
     */
    private void loadSvcIds() {
        GlobalState.notifyList.clear();
        try {
            String          saveJsonString = SvcJsonStore.getInstance(this).getPostJson();
            final JSONObject json = new JSONObject(saveJsonString);
            final JSONArray array = json.getJSONArray("listSvcId");
            int             mCount = array.length();
            String          svcId;
            for (int i = 0; i < mCount; i++) {
                svcId = array.getJSONObject(i).getString("svcId");
                GlobalState.notifyList.add(svcId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a "BOOK_Z_1" popup with four keys. Unlike the M2 handler it throws JSONException to
     * the caller. key1 to key4, msg, book_time, workid, showmode and timeout are required, and a
     * missing one throws before the timer starts.
     */
    private void handleBookZ(JSONObject message) throws JSONException {
        JSONObject	        subJSON         = message.getJSONObject("data");
        JSONObject          msgJSON         = new JSONObject();

        msgJSON.put("expiration_time", (((long)System.currentTimeMillis()/1000) + message.getJSONObject("data").getInt("timeout")));
        msgJSON.put("msg",          subJSON.getString("msg"));
        // The booking popup (BookingPopup) shows the booking time, the pickup (msg) and drop-off
        // messages and the fare, and names its accept key key1Text.
        msgJSON.put("bookTime",     subJSON.getString("book_time"));
        msgJSON.put("showTime",     subJSON.optString("show_time"));
        msgJSON.put("onCarMsg",     subJSON.getString("msg"));
        msgJSON.put("offCarMsg",    subJSON.optString("to_msg"));
        msgJSON.put("fareText",     subJSON.optString("fare_str"));
        msgJSON.put("key1Text",     subJSON.getString("key1"));
        msgJSON.put("key2",         subJSON.getString("key2"));
        msgJSON.put("key3",         subJSON.getString("key3"));
        msgJSON.put("key4",         subJSON.getString("key4"));
        msgJSON.put("giveUpKey",    subJSON.optString("giveupKey", "放棄"));
        msgJSON.put("type",         "BOOK_Z_1");
        msgJSON.put("workid",       subJSON.getString("workid"));
        msgJSON.put("showMode",     subJSON.getString("showmode"));

        showEventMessage(subJSON.getString("msg"));
        JSONObject keyActionJSON;
        keyActionJSON = subJSON.optJSONObject("key1Action");
        if (keyActionJSON != null) {
            keyActionJSON.put("action", "TAB");
            msgJSON.put("key1Action", keyActionJSON);
        }
        keyActionJSON = subJSON.optJSONObject("key2Action");
        if (keyActionJSON != null) {
            keyActionJSON.put("action", "TAB");
            msgJSON.put("key2Action", keyActionJSON);
        }
        keyActionJSON = subJSON.optJSONObject("key3Action");
        if (keyActionJSON != null) {
            keyActionJSON.put("action", "TAB");
            msgJSON.put("key3Action", keyActionJSON);
        }
        keyActionJSON = subJSON.optJSONObject("key4Action");
        if (keyActionJSON != null) {
            keyActionJSON.put("action", "TAB");
            msgJSON.put("key4Action", keyActionJSON);
        }

        // The tick interval equals the whole timeout, so only onFinish fires.
        timers.put(message.getJSONObject("data").getString("workid"), new CountDownTimer(message.getJSONObject("data").getInt("timeout") * 1000, message.getJSONObject("data").getInt("timeout") * 1000) {
            @Override
            public void onFinish() {
                DphTaskManager.this.postToMain(JsonMessages.buildTypedCommand("PP", "7", "BOOK_Z_1"));
            }

            public void onTick(long millisUntilFinished) {
            }
        });
        timers.get(message.getJSONObject("data").getString("workid")).start();
        processTask(msgJSON);
    }



    /**
     * Bh: logs a non-empty msg and sends STS.
     */
    private void handleStatusMessage(JSONObject response) {
        String msg = "";
        try {
            msg = response.getJSONObject("data").getString("msg");
        } catch (JSONException e) {
            Logger2.log(e);
        }

        if(!msg.equals("")) {
            this.notifyUser(msg);
        }
        sendStatusCmd("STS", "");
    }


    /**
     * Starts EvtThread and binds eventHandler to its looper.
     */
    private void initEventThread() {
        HandlerThread handlerThread = new HandlerThread("EvtThread");
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        this.eventHandler = new Handler(looper);
        this.eventHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Z0 book message: acks AZ0 and shows [svcName]msg as a warning; nothing is queued.
     */
    private void handleZ0Message(JSONObject messageEvent) {

        try {
            JSONObject jSONOBJ              = new JSONObject();
            JSONObject sub                  = new JSONObject();

            jSONOBJ.put("cmd", "AZ0");
            jSONOBJ.put("wid", messageEvent.getJSONObject("data").getString("wid"));
            this.sendBookCmd("ggs", false, jSONOBJ.toString());

            sub = messageEvent.getJSONObject("data");
            this.showWarningMessage("[" + sub.getString("svcName") + "]" + sub.getString("msg"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Br: the schedule was cancelled. Logs the reason with the time if one is given, clears verify
     * and dispatch state and sends STS.
     */
    private void handleScheduleCancel(JSONObject messageEvent) {
        String msg = "";
        try {
            msg = messageEvent.getJSONObject("data").getString("msg");
        } catch (JSONException e) {
            Logger2.log(e);
        }
        if(msg.equals("")) {
            this.notifyRiderMessage("排班取消");
        } else {
            this.notifyRiderMessage(DateFormats.formatTimeNow() + " 排班取消原因：" + msg);
        }
        GlobalState.verifyStatus = 0;
        GlobalState.dispatchState = 0;
        sendStatusCmd("STS", "");
    }

    /**
     * mainHandler and timeoutHandler share TimerThread's looper, so routed commands and zone
     * lookups never run at the same time. This must run before anything posts through postToMain.
     */
    private void initTimerThreads() {
        HandlerThread handlerThread = new HandlerThread("TimerThread");
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        this.mainHandler = new Handler(looper);
        this.mainHandler.removeCallbacksAndMessages(null);

        this.timeoutHandler = new Handler(looper) {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1000) {
                    DphTaskManager.this.loadSuggestedZones();
                }
            }
        };
        this.timeoutHandler.removeCallbacksAndMessages(null);
    }



    /**
     * book svcid commands; unknown names are ignored.
     */
    private void dispatchCommand3(JSONObject itemObj) throws JSONException {
        final String action = itemObj.getJSONObject("data").getString("cmd");

        switch (action) {
            case "BWID_END":
                new WorkMessageTask(this, itemObj).onEnd();
                break;
            case "M2":
                handleTimedMessage(itemObj);
                break;
            case "Z":
                handleBookZ(itemObj);
                break;
            case "Z0":
                handleZ0Message(itemObj);
                break;
            case "Mx":
                new MeterOfferTask(this, itemObj).execute();
                break;
            case "Px":
                new KeyPromptTask(this, itemObj).execute();
                break;
            case "Mxg":
                new MeterPromptTask(this, itemObj).execute();
                break;
            case "Mlist":
                new MeterListTask(this, itemObj).run();
                break;
            case "M1":
                handleM1Message(itemObj);
                break;
            case "P1":
                onBookPopup(itemObj);
                break;
            case "PP":
                handleProductRequest(itemObj);
                break;
        }
    }



    /**
     * widSumMsg: logs msg.
     */
    private void handleNotifyMessage(JSONObject itemObj) throws JSONException {
        this.notifyUser(itemObj.getJSONObject("data").getString("msg"));
    }

    /**
     * gZone commands: a non-empty mdt is logged, a non-empty msg is kept as lastTopicPayload.
     */
    private void handleMdtUpdate(JSONObject response) throws JSONException {
        String displayTxt    = "";
        String mapDisplayTxt       = "";

        displayTxt   = response.getJSONObject("data").optString("mdt");
        if(!displayTxt.isEmpty()) {
            this.notifyUser(displayTxt);
        }

        mapDisplayTxt = response.getJSONObject("data").optString("msg", "");
        if(!mapDisplayTxt.isEmpty()) {
            GlobalState.lastTopicPayload = mapDisplayTxt;
        }
    }


    private void handleEmpty(JSONObject messageEvent) {
        // DUMMY FUNCTION
    }

    /**
     * Answers a wake event. The "Awake" check-in is always sent first, whatever the duty state,
     * and a missing wid throws before it. The branches below are tried in order and the first
     * match wins. Most of them end the instant list, and every path where duty is ready or on
     * returns after its branch.
     */
    private void handleAwake(JSONObject response) throws JSONException {
        // Logged only in carpool test mode.
        logLwidWake(response);
        BidTask newBids = null;
        JSONObject itemObj = response.getJSONObject("data");

        String wid = itemObj.getString("wid");

        JSONObject checkIn = new JSONObject();
        checkIn.put("cmd", "Awake");
        checkIn.put("wid", wid);
        checkIn.put("ts",  DateFormats.formatCompactNow() );
        // bk is 0 when the app is in front and 1 otherwise; st and mt report dutyStatus and
        // orderStage.
        checkIn.put("bk", ActivityLifecycleTracker.isInForeground() ? "0" : "1");
        checkIn.put("st", GlobalState.dutyStatus);
        checkIn.put("mt", GlobalState.orderStage);
        checkIn.put("type", itemObj.optString("stage"));

        sendUpJson("dph", "ggs", false, checkIn.toString());
        newBids = new WakeBid(itemObj);
        String plan = itemObj.optString("baby");
        String idleCall = itemObj.optString("stage");

        if(GlobalState.isDutyReady() || GlobalState.isDutyOn()) {
            // Auto answer with duty ready: bars 1 and 3 are declined with answer d after their
            // prompt; other orders go through the route-based list check.
            if(GlobalState.getLastStatus() == 1 && GlobalState.isDutyReady()) {
                if (newBids.isBarOne()) {
                    newBids.showUpgradePrompt(this);
                    newBids.setAnswer("d");
                    BookingMessages.sendLdphFromTask(this, newBids);
                    return;
                } else if (newBids.isBarThree()) {
                    newBids.showOn(this);
                    newBids.setAnswer("d");
                    BookingMessages.sendLdphFromTask(this, newBids);
                    return;
                }
                this.evaluateListOrderEta(response, newBids);
                return;
            } else if(!MainActivity.isActive && !DphPopupActivity.isActive) {
                // No screen in front: only check the distance of the offered order
                if((GlobalState.isOffDutyIdle() || GlobalState.isDutyModeFive()) && GlobalState.isOnDuty() && plan.equals("1")) {
                    checkWakeDistance(response, newBids);
                } else if ((GlobalState.isDutyReady() || GlobalState.isDutyBlocked()) && GlobalState.isOrderStageBusy()) {
                    checkWakeDistance(response, newBids);
                }
                GlobalState.listManager.endDph();
                return;
            } else if((GlobalState.isOffDutyIdle() || GlobalState.isDutyModeFive()) && GlobalState.isOnDuty() && plan.equals("1")) {
                if(itemObj.has("pop")) {
                    JSONObject popBudy  = itemObj.optJSONObject("pop");
                    JSONObject planMessage   = new JSONObject();

                    planMessage.put("info", new JSONObject());
                    planMessage.put("data", popBudy);

                    BidTask popBid      = new PlanCheckTask(this, planMessage).getPlanStatus();
                    popBid.setAnswer("x");
                    popBid.setReread(true);
                    BookingMessages.sendLdphFromTask(this, popBid);
                    return;
                }
                GlobalState.listManager.endDph();
                this.postToMain(CommandFactory.buildGetListBidEvent(false, true).payload);
                return;
            } else if(GlobalState.isDutyReady() && GlobalState.isOrderStageBusy()) {
                if(GlobalState.isListDispatchPopupShowing() || DphPopupActivity.isActive) {
                    GlobalState.listManager.endDph();
                } else {
                    if(itemObj.has("pop")) {
                        JSONObject popBudy  = itemObj.optJSONObject("pop");
                        JSONObject planMessage   = new JSONObject();
                        planMessage.put("info", new JSONObject());
                        planMessage.put("data", popBudy);
                        new PlanCheckTask(this, planMessage).processPlanStatus();
                    } else {
                        GlobalState.listManager.endDph();
                        this.postToMain(CommandFactory.buildGetListBidEvent(GlobalState.isFenceActive(), false).payload);
                    }
                }
                return;
            } else if(DphPopupActivity.isActive) {
                GlobalState.listManager.endDph();
            }
        } else if (GlobalState.isDutyBlocked() && idleCall.equals("bid")) {
            // Duty blocked with a bid stage: only shows the notice with the bid sound.
            this.showAndBeep("搶單", DateFormats.formatTimeNow() + " " + itemObj.optString("addr"), "beep_5_20");
        }
    }

    private void handleWorkLock(JSONObject response) throws JSONException{
        JSONObject rxBidData = response.getJSONObject("data");
        String subCmd = rxBidData.getString("sub_cmd");
        String workId = rxBidData.getString("work_id");

        // Events for any work other than the current activeWorkId are ignored, as are sub_cmds other
        // than A5 and A2.
        if (GlobalState.activeWorkId.equals(workId)) {
            if (subCmd.equals("A5")) {
                DriverStatusReport.INSTANCE.reportA5(this, GlobalState.activeWorkId, "MKST", "");
                // A5 also refetches trip points with start,lock even when stops are loaded.
                this.requestTripPoints(GlobalState.activeWorkId, "start,lock", "0", true);
            } else if (subCmd.equals("A2")) {
                if(GlobalState.isDutyModeOne()) {
                    DriverStatusReport.INSTANCE.reportA2(this, GlobalState.activeWorkId, "MKST", "");
                }
            }
        }
    }

    /**
     * BAp: schedule removed; clears verify and dispatch state and resets fareType.
     */
    private void cancelSchedule() {
        cancelPendingTasks();
        GlobalState.verifyStatus        = 0;
        GlobalState.dispatchState       = 0;
        this.notifyRiderMessage("已取消排班");
        GlobalState.fareType = 0;
        this.sendStatusCmd("STS", "");
        GlobalState.isConnected = true;
    }

    /**
     * Routes a message directly on the caller's thread, without postToMain.
     */
    private void handleDispatch(JSONObject messageEvent) {
        routeMessage(messageEvent);
    }

    /**
     * METER_TRIGGER from the meter: OFF_CAR, ON_CAR and GET_FARE. The first two always post a
     * meter event afterwards, 1 and 0.
     */
    private void handleCarEvent(JSONObject messageEvent) throws JSONException {
        String arg = messageEvent.getJSONObject("data").getString("argStr");


        switch (arg) {
            case "OFF_CAR":
                // On duty: mode 5 with payment done (listVersion 0) ends the ride; active duty, or
                // mode 5 unpaid, tells the driver to collect first. Off duty with listVersion 1, a
                // cash payment for the meter amount is sent when meter data exists.
                if (GlobalState.isDutyOn()){
                    if(GlobalState.isDutyModeFive() && GlobalState.listVersion == 0) {
                        this.finishRide();
                    } else if(GlobalState.isDutyActive()) {
                        if(this.uiCallback != null){
                            this.uiCallback.showPrompt("提示", "收款完成，才能按空車");
                        }
                    } else if(GlobalState.isDutyModeFive() && GlobalState.listVersion == 1) {
                        if(this.uiCallback != null){
                            this.uiCallback.showPrompt("提示", "收款完成，才能按空車");
                        }
                    }
                } else {
                    if (GlobalState.listVersion == 1) {
                        if (GlobalState.bleStatus != null) {
                            boolean isOffCar = true;
                            CashPaymentTask cashPayment = new CashPaymentTask(
                                    "", "現金", DateFormats.formatCurrentDateTime(), String.valueOf(GlobalState.bleStatus.getAmount()), isOffCar, null);
                            cashPayment.executeOnExecutor(Executors.newSingleThreadExecutor(), new String[0]);
                        }
                    }
                }
                eventBus.post(MeterCommands.buildMeter(1));
                break;
            case "ON_CAR":
                GlobalState.verifyStatus = 0;
                showWarningMessage("載客除班");
                if(!GlobalState.isDutyOn()) {
                    GlobalState.listVersion = 1;
                }
                eventBus.post(MeterCommands.buildMeter(0));
                break;
            case "GET_FARE":
                // GET_FARE on duty: uploads the meter amount, then either explains why collection
                // cannot start yet or, when no payment listener is registered, starts the collect
                // flow.
                if (GlobalState.isDutyOn()){
                    MeterAmountUploadTask fareUpload = new MeterAmountUploadTask(this, GlobalState.bleStatus.getAmount());
                    fareUpload.execute();
                    if (GlobalState.newOrderFlag.equals("Y")) {
                        if(this.uiCallback != null){
                            this.uiCallback.showPrompt("提示", "車機設定為無錶車，若有錶請回隊部進更正設定");
                        }
                    } else if(GlobalState.isDutyActive()) {
                        if(this.uiCallback != null){
                            this.uiCallback.showPrompt("提示", "出現收款鍵，才能按列表");
                        }
                    } else if (GlobalState.stopList != null && !GlobalState.stopList.lastIsEnd && GlobalState.stopList.multiple) {
                        if(this.uiCallback != null){
                            this.uiCallback.showPrompt("提示", "出現收款鍵，才能按列表");
                        }
                    } else if (GlobalState.listVersion == 0) {
                        if(this.uiCallback != null){
                            this.uiCallback.showPrompt("提示", "出現收款鍵，才能按列表");
                        }
                    } else if (GlobalState.listVersion == 1 && GlobalState.boardingFlag == 1) {
                        if(auxListener == null  && alertListener == null) {
                            startDispatchThread(false);
                        }
                    } else if (GlobalState.boardingFlag == 0) {
                        if(auxListener == null && alertListener == null) {
                            startDispatchThread(false);
                        }
                    }
                }
                break;
        }

    }

    /**
     * BAr reply. sub_cmd 13 sets dispatchState from flag and refreshes; sub_cmd 0 refuses with
     * flag as the reason; any other value is the zone with flag as the queue position, for example
     * zone A3 at position 2.
     */
    private void handleQueueResponse(JSONObject messageEvent) {
        try {
            cancelPendingTasks();
            if (messageEvent.getJSONObject("data").getString("sub_cmd").equals("13")) {
                if (messageEvent.getJSONObject("data").getInt("flag") == 1) {
                    GlobalState.dispatchState = 1;
                } else {
                    GlobalState.dispatchState = 0;
                }
                this.showPlainSystemMessage(messageEvent.getJSONObject("data").getString("msg"));
                fireWorkReady();
            } else if (messageEvent.getJSONObject("data").getString("sub_cmd").equals("0")) {
                String msg = "不能排班，" + messageEvent.getJSONObject("data").getString("flag");
                GlobalState.verifyStatus = 0;
                GlobalState.dispatchState = 0;
                this.notifyRiderMessage(msg);
                if (this.infoListener != null) {
                    this.infoListener.onErrorMessage(msg);
                }
            } else {
                // sub_cmd names the zone point, flag the position in its queue
                GlobalState.verifyStatus = 1;
                GlobalState.lastAlert = messageEvent.getJSONObject("data").getString("zoneid");
                this.notifyRiderMessage("已進班點 " + messageEvent.getJSONObject("data").getString("sub_cmd") + "第"
                        + messageEvent.getJSONObject("data").getInt("flag") + "位");
                GlobalState.isConnected = true;
            }
            GlobalState.fareType = 0;
            this.sendStatusCmd("STS", "");
        } catch (JSONException e) {
            Logger2.log(e);
        }
    }

    public void setReadyCallback(ReadyCallback listener) {
        this.authListener = listener;
    }

    /**
     * A8 with the A82 suffix, the time and the GPS string, then a 20-second waitBA8. requestA81
     * below differs only in suffix and notice.
     */
    public void requestA82() {
        cancelPendingTasks();
        sendGgsCmd("A8/"+ GlobalState.activeWorkId+"/"+ DateFormats.formatCompactNow()+buildGpsString()+"/A82");
        showEventMessage("按『確認沒載到』");
        scheduleWait(20L, "waitBA8");
        sendStatusCmd("STS", "");
    }

    public void requestA81() {
        cancelPendingTasks();
        sendGgsCmd("A8/"+ GlobalState.activeWorkId +"/" +DateFormats.formatCompactNow()+ buildGpsString() +"/A81");
        showEventMessage("按『無條件離開』");
        scheduleWait(20L, "waitBA8");
        sendStatusCmd("STS", "");
    }

    /**
     * Takes the id out of notifyList and records it as handled.
     */
    public void addWorkId(String id) {
        removeFromList(id);
        GlobalState.handledWorkIds.add(id);
    }

    /**
     * Stores a timer started elsewhere so cancelTimer can stop it.
     */
    public void putTimer(String workId, CountDownTimer timer) {
        Log.d("DPH_TIMER", "set Timer: \t\t" + workId);

        timers.put (workId, timer);
    }


    public void requestAPayYes() {
        this.sendApay(true);
    }


    public void setUiCallback(DphUiCallback callback) {
        this.uiCallback = callback;
    }

    public void sendApay(boolean isApay) {
        // A null activeWorkId is sent as an empty segment, for example "APAY//Y".
        sendGgsCmd("APAY/"+(GlobalState.activeWorkId != null ? GlobalState.activeWorkId : "") +"/"+ (isApay ? "Y" : "N"));
    }

    public void setStateCallback(FlagListener listener) {
        alarmListener = listener;
    }

    /**
     * Queues an order popup by type, then always calls processPopup; a payload with a dialog key
     * is parked in pendingData instead. Per type, the path depends on whether the app is in front,
     * whether the overlay accepts the type, whether location listening is on and whether the list
     * popup can show it. A break leaves only the switch, so the background notification below
     * still runs.
     */
    public void processTask(JSONObject data) {
        if (data.has("dialog")) {
            pendingData = data;
        } else {
            String type = data.optString("type");
            String workId = data.optString("workid");
            String grabTitle;
            String msg;

            switch (type) {
                case "B1": {
                    grabTitle = getResources().getString(R.string.str_t1);
                    msg = StringUtils.replaceDigits(data.optString("msg"));
                    if (!ActivityLifecycleTracker.isInForeground()) {
                        this.pendingList.add(data);
                        // pendingOrderCount 1 forces a single beep. Any other value repeats
                        // pollInterval times, e.g. 3 gives three beeps.
                        playSound("beep_1234567_1", GlobalState.pendingOrderCount == 1 ? 1 : GlobalState.pollInterval);
                        break;
                    }
                    // In front, B1 goes to the list popup only when that popup accepts the type;
                    // it is queued at the end either way.
                    if (!GlobalState.isLocationListening() && GlobalState.isListDispatchPopupShowing() && this.callbackListener != null && this.callbackListener.canShow(type)) {
                        BookingMessages.sendDefaultLdph(this, data);
                        playSound("beep_5_20", GlobalState.pendingOrderCount == 1 ? 1 : GlobalState.pollInterval);
                    }
                    this.pendingList.add(data);
                    break;
                }

                case "BP": {
                    msg = data.optString("notifyMsg");
                    String popMsg = data.optString("msg");
                    if (!ActivityLifecycleTracker.isInForeground()) {
                        playSound("beep_1234567_1", GlobalState.pendingOrderCount == 1 ? 1 : GlobalState.pollInterval);
                        this.pendingList.add(data);
                    } else {
                        if (this.commandListener != null) {
                            boolean isLdph = this.commandListener.canHandle(type);
                            if (isLdph && !GlobalState.isLocationListening()) {
                                BookingMessages.sendDefaultLdph(this, data);
                                this.commandListener.onNotify(workId, popMsg, type);
                                removeLowerPopups(type);
                                // The count here is fixed at 1, regardless of pendingOrderCount.
                                playSound("beep_5_20", 1);
                            } else if (isLdph) {
                                removeLowerPopups(type);
                                showBeepMessage("班出自動蓋單，首頁『更多』內，『增收』可改手動");
                                this.commandListener.hideOverlay();
                                GlobalState.extraInfo = null;
                                Log.d("POPUP_INFO", "popupinfo = null, overlay popup");
                                playSound("beep_1234567_1", GlobalState.pendingOrderCount == 1 ? 1 : GlobalState.pollInterval);
                            } else {
                                BookingMessages.sendLdphRequest(this, data, "q", true, false, "");
                            }
                        } else {
                            playSound("beep_1234567_1", GlobalState.pendingOrderCount == 1 ? 1 : GlobalState.pollInterval);
                        }

                        if (!GlobalState.isLocationListening() && GlobalState.isListDispatchPopupShowing() && this.callbackListener != null && this.callbackListener.canShow(type)) {
                            BookingMessages.sendDefaultLdph(this, data);
                            this.callbackListener.showTask(workId, msg, type);
                        }

                        // BP jumps to the front of the queue.
                        this.pendingList.add(0, data);
                        logDebug("try put BP. (" + data.optString("workid") + ")");
                    }
                    grabTitle = "班出單";
                    break;
                }

                case "Bx": {
                    msg = data.optString("msg");
                    String gps = data.optString("notifyMsg");
                    if (!ActivityLifecycleTracker.isInForeground()) {
                        this.pendingList.add(data);
                        if (!gps.isEmpty()) {
                            showMessage("★" + DateFormats.formatTimeNow() + " " + gps, 1);
                        }
                        playSound("beep_1234567_1", GlobalState.pendingOrderCount == 1 ? 1 : GlobalState.pollInterval);
                    } else {
                        boolean isLdph;
                        if (this.commandListener != null) {
                            isLdph = this.commandListener.canHandle(type);
                            if (isLdph && !GlobalState.isLocationListening()) {
                                this.commandListener.onNotify(workId, msg, type);
                                BookingMessages.sendLdphRequest(this, data, "q", true, false, "");
                                removeLowerPopups(type);
                                playSound("beep_5_20", GlobalState.pendingOrderCount == 1 ? 1 : GlobalState.pollInterval);
                            } else if (isLdph) {
                                this.commandListener.hideOverlay();
                                showBeepMessage("首輪自動蓋單，首頁『更多』內，『增收』可改手動");
                                GlobalState.extraInfo = null;
                                Log.d("POPUP_INFO", "popupinfo = null, overlay popup");
                                playSound("beep_1234567_1", GlobalState.pendingOrderCount == 1 ? 1 : GlobalState.pollInterval);
                            } else {
                                BookingMessages.sendLdphRequest(this, data, "q", true, false, "");
                            }
                        } else {
                            playSound("beep_1234567_1", GlobalState.pendingOrderCount == 1 ? 1 : GlobalState.pollInterval);
                            isLdph = true;
                        }

                        if (!GlobalState.isLocationListening() && GlobalState.isListDispatchPopupShowing() && this.callbackListener != null && this.callbackListener.canShow(type)) {
                            BookingMessages.sendDefaultLdph(this, data);
                            this.callbackListener.showTask(workId, msg, type);
                            playSound("beep_5_20", GlobalState.pendingOrderCount == 1 ? 1 : GlobalState.pollInterval);
                        }

                        if (!gps.isEmpty()) {
                            showMessage("★" + DateFormats.formatTimeNow() + " " + gps, 1);
                        }
                        // A type the overlay refuses is not queued and its timer is cancelled;
                        // while location listening it jumps the queue.
                        if (isLdph) {
                            if (GlobalState.isLocationListening()) {
                                this.pendingList.add(0, data);
                            } else {
                                this.pendingList.add(data);
                            }
                        } else {
                            cancelTimer(data.optString("workid"));
                        }
                    }
                    logDebug("try put Bx. (" + data.optString("workid") + ")");
                    grabTitle = "第一輪單";
                    break;
                }

                case "M1": {
                    grabTitle = getResources().getString(R.string.str_t1);
                    msg = data.optString("msg");
                    if (!ActivityLifecycleTracker.isInForeground()) {
                        this.pendingList.add(data);
                        break;
                    }
                    if (this.commandListener != null) {
                        boolean isLdph = this.commandListener.canHandle(type);
                        if (isLdph && !GlobalState.isLocationListening()) {
                            BookingMessages.sendDefaultLdph(this, data);
                            this.commandListener.onNotify(workId, msg, type);
                        } else if (isLdph) {
                            this.commandListener.hideOverlay();
                            GlobalState.extraInfo = null;
                            Log.d("POPUP_INFO", "popupinfo = null, overlay popup");
                        }
                    }
                    if (!GlobalState.isLocationListening() && GlobalState.isListDispatchPopupShowing() && this.callbackListener != null && this.callbackListener.canShow(type)) {
                        BookingMessages.sendDefaultLdph(this, data);
                        this.callbackListener.showTask(workId, msg, type);
                    }
                    // M1 goes to the front whenever the app is in front.
                    this.pendingList.add(0, data);
                    break;
                }

                case "Mx": {
                    grabTitle = getResources().getString(R.string.str_t1);
                    msg = data.optString("onCarMsg");
                    String mdtMsg = data.optString("mdtMsg");
                    if (!ActivityLifecycleTracker.isInForeground()) {
                        this.pendingList.add(data);
                        if (!mdtMsg.isEmpty()) {
                            showMessage("★" + DateFormats.formatTimeNow() + " " + mdtMsg, 1);
                        }
                        playSound("beep_712_1", GlobalState.pendingOrderCount == 1 ? 1 : GlobalState.pollInterval);
                    } else {
                        boolean isLdph;
                        if (this.commandListener != null) {
                            isLdph = this.commandListener.canHandle(type);
                            if (isLdph && !GlobalState.isLocationListening()) {
                                this.commandListener.onNotify(workId, msg, type);
                                BookingMessages.sendBookRequest(this, data, true, false, "");
                                removeLowerPopups(type);
                                playSound("beep_5_20", GlobalState.pendingOrderCount == 1 ? 1 : GlobalState.pollInterval);
                            } else if (isLdph) {
                                this.commandListener.hideOverlay();
                                showBeepMessage("首輪自動蓋單，首頁『更多』內，『增收』可改手動");
                                GlobalState.extraInfo = null;
                                Log.d("POPUP_INFO", "popupinfo = null, overlay popup");
                                playSound("beep_712_1", GlobalState.pendingOrderCount == 1 ? 1 : GlobalState.pollInterval);
                            } else {
                                BookingMessages.sendBookRequest(this, data, true, false, "");
                                // Only this refused-Mx path reports the book request to
                                // listManager. The shown Mxg path calls startDph instead.
                                GlobalState.listManager.startBookList();
                            }
                        } else {
                            playSound("beep_712_1", GlobalState.pendingOrderCount == 1 ? 1 : GlobalState.pollInterval);
                            isLdph = true;
                        }

                        if (!GlobalState.isLocationListening() && GlobalState.isListDispatchPopupShowing() && this.callbackListener != null && this.callbackListener.canShow(type)) {
                            BookingMessages.sendDefaultLdph(this, data);
                            this.callbackListener.showTask(workId, msg, type);
                            playSound("beep_5_20", GlobalState.pendingOrderCount == 1 ? 1 : GlobalState.pollInterval);
                        }

                        if (!mdtMsg.isEmpty()) {
                            showMessage("★" + DateFormats.formatTimeNow() + " " + mdtMsg, 1);
                        }
                        if (isLdph) {
                            if (GlobalState.isLocationListening()) {
                                this.pendingList.add(0, data);
                            } else {
                                this.pendingList.add(data);
                            }
                        } else {
                            cancelTimer(data.optString("workid"));
                        }
                    }
                    logDebug("try put Mx. (" + data.optString("workid") + ")");
                    break;
                }

                case "Px": {
                    grabTitle = getResources().getString(R.string.str_t1);
                    msg = StringUtils.replaceDigits(data.optString("msg"));
                    if (!ActivityLifecycleTracker.isInForeground()) {
                        this.pendingList.add(data);
                        playSound("beep_1234567_1", GlobalState.pendingOrderCount == 1 ? 1 : GlobalState.pollInterval);
                        break;
                    }
                    if (!GlobalState.isLocationListening() && GlobalState.isListDispatchPopupShowing() && this.callbackListener != null && this.callbackListener.canShow(type)) {
                        BookingMessages.sendDefaultLdph(this, data);
                        playSound("beep_5_20", GlobalState.pendingOrderCount == 1 ? 1 : GlobalState.pollInterval);
                    }
                    this.pendingList.add(data);
                    break;
                }

                // Bx2 and Mxg ignore the foreground state: the list popup takes them, else they
                // are queued only when no overlay is registered, else they are answered q.
                case "Bx2": {
                    grabTitle = getResources().getString(R.string.str_t1);
                    msg = data.optString("msg");
                    if (GlobalState.isListDispatchPopupShowing() && this.callbackListener != null && this.callbackListener.canShow(type)) {
                        BookingMessages.sendLdphRequest(this, data, "q", true, false, "");
                        GlobalState.listManager.startDph();
                        this.callbackListener.showTask(workId, msg, type);
                        cancelTimer(data.optString("workid"));
                        playSound("beep_5_20", GlobalState.pendingOrderCount == 1 ? 1 : GlobalState.pollInterval);
                    } else if (this.commandListener == null) {
                        playSound("beep_1234567_1", GlobalState.pendingOrderCount == 1 ? 1 : GlobalState.pollInterval);
                        String gpsMsg = data.optString("notifyMsg");
                        if (!gpsMsg.isEmpty()) {
                            showMessage("★" + DateFormats.formatTimeNow() + " " + gpsMsg, 1);
                        }
                        this.pendingList.add(data);
                    } else {
                        BookingMessages.sendLdphRequest(this, data, "q", true, false, "");
                        cancelTimer(data.optString("workid"));
                        GlobalState.listManager.startDph();
                    }
                    logDebug("try put Bx2. (" + data.optString("workid") + ")");
                    break;
                }

                case "Mxg": {
                    grabTitle = getResources().getString(R.string.str_t1);
                    msg = data.optString("onCarMsg");
                    if (GlobalState.isListDispatchPopupShowing() && this.callbackListener != null && this.callbackListener.canShow(type)) {
                        BookingMessages.sendLdphRequest(this, data, "q", true, false, "");
                        GlobalState.listManager.startDph();
                        this.callbackListener.showTask(workId, msg, type);
                        cancelTimer(data.optString("workid"));
                        playSound("beep_5_20", GlobalState.pendingOrderCount == 1 ? 1 : GlobalState.pollInterval);
                    } else if (this.commandListener == null) {
                        playSound("beep_712_1", GlobalState.pendingOrderCount == 1 ? 1 : GlobalState.pollInterval);
                        String gpsMsg2 = data.optString("mdtMsg");
                        if (!gpsMsg2.isEmpty()) {
                            showMessage("★" + DateFormats.formatTimeNow() + " " + gpsMsg2, 1);
                        }
                        this.pendingList.add(data);
                    } else {
                        BookingMessages.sendBookRequest(this, data, true, false, "");
                        cancelTimer(data.optString("workid"));
                        GlobalState.listManager.startDph();
                    }
                    logDebug("try put Mxg. (" + data.optString("workid") + ")");
                    break;
                }

                case "MList": {
                    grabTitle = getResources().getString(R.string.str_t1);
                    msg = data.optString("onCarMsg");
                    String mdt = data.optString("mdtMsg");
                    if (!ActivityLifecycleTracker.isInForeground()) {
                        this.pendingList.add(data);
                        if (!mdt.isEmpty()) {
                            showMessage("★" + DateFormats.formatTimeNow() + " " + mdt, 1);
                        }
                        playSound("beep_712_1", GlobalState.pendingOrderCount == 1 ? 1 : GlobalState.pollInterval);
                    } else {
                        boolean isLdph;
                        if (this.commandListener != null) {
                            isLdph = this.commandListener.canHandle(type);
                            if (isLdph && !GlobalState.isLocationListening()) {
                                this.commandListener.onNotify(workId, msg, type);
                                removeLowerPopups(type);
                                playSound("beep_5_20", GlobalState.pendingOrderCount == 1 ? 1 : GlobalState.pollInterval);
                            } else if (isLdph) {
                                this.commandListener.hideOverlay();
                                showBeepMessage("首輪自動蓋單，首頁『更多』內，『增收』可改手動");
                                GlobalState.extraInfo = null;
                                Log.d("POPUP_INFO", "popupinfo = null, overlay popup");
                                playSound("beep_712_1", GlobalState.pendingOrderCount == 1 ? 1 : GlobalState.pollInterval);
                            } else {
                                // A refused MList entry is kept by the list manager with its book
                                // id and expiry instead.
                                MListEntry item = new MListEntry(data.optString("bookid"), data.optString("workid"),
                                        data.optLong("expiration_time"));
                                GlobalState.listManager.enqueueMList(item);
                            }
                        } else {
                            playSound("beep_712_1", GlobalState.pendingOrderCount == 1 ? 1 : GlobalState.pollInterval);
                            isLdph = true;
                        }

                        if (!GlobalState.isLocationListening() && GlobalState.isListDispatchPopupShowing() && this.callbackListener != null && this.callbackListener.canShow(type)) {
                            BookingMessages.sendDefaultLdph(this, data);
                            this.callbackListener.showTask(workId, msg, type);
                            playSound("beep_5_20", GlobalState.pendingOrderCount == 1 ? 1 : GlobalState.pollInterval);
                        }

                        if (!mdt.isEmpty()) {
                            showMessage("★" + DateFormats.formatTimeNow() + " " + mdt, 1);
                        }
                        if (isLdph) {
                            if (GlobalState.isLocationListening()) {
                                this.pendingList.add(0, data);
                            } else {
                                this.pendingList.add(data);
                            }
                        } else {
                            cancelTimer(data.optString("workid"));
                        }
                    }
                    logDebug("try put MList. (" + data.optString("workid") + ")");
                    break;
                }

                // Upgrade-only order: shows the hint, then queues it only when no overlay is
                // registered; msg is empty, so no notification follows.
                case "BxUpgrade": {
                    grabTitle = getResources().getString(R.string.str_t1);
                    playSound("beep_5_20", 1);
                    String gps6 = data.optString("notifyMsg");
                    String popup = DateFormats.formatTimeNow() + " " + gps6 + "，請升級方案才能接";
                    try {
                        EventBus.getDefault().post(ShowMessageCommand.factory.create(popup, 1, "ref_upgradepkg", new JSONObject(), "classy",
                                "查看詳情"));
                    } catch (JSONException e) {
                        // the upgrade hint is optional; the order is still handled below
                    }
                    if (GlobalState.isListDispatchPopupShowing() && this.callbackListener != null && this.callbackListener.canShow(type)) {
                        cancelTimer(data.optString("workid"));
                    } else if (this.commandListener == null) {
                        this.pendingList.add(data);
                    } else {
                        cancelTimer(data.optString("workid"));
                    }
                    logDebug("try put BxUpgrade. (" + data.optString("workid") + ")");
                    msg = "";
                    break;
                }

                // Other types, including POST_Z: queued unless the overlay refuses them.
                default: {
                    grabTitle = getResources().getString(R.string.str_t1);
                    msg = data.optString("msg");
                    boolean isLdph;
                    if (this.commandListener != null) {
                        isLdph = this.commandListener.canHandle(type);
                        if (isLdph && !GlobalState.isLocationListening()) {
                            this.commandListener.onNotify(workId, msg, type);
                            BookingMessages.sendDefaultLdph(this, data);
                            removeLowerPopups(type);
                        } else if (isLdph) {
                            this.commandListener.hideOverlay();
                            GlobalState.extraInfo = null;
                            Log.d("POPUP_INFO", "popupinfo = null, overlay popup");
                        }
                    } else {
                        isLdph = true;
                    }
                    if (!GlobalState.isLocationListening() && GlobalState.isListDispatchPopupShowing() && this.callbackListener != null && this.callbackListener.canShow(type)) {
                        BookingMessages.sendDefaultLdph(this, data);
                        this.callbackListener.showTask(workId, msg, type);
                    }
                    if (isLdph) {
                        this.pendingList.add(data);
                    }
                    break;
                }
            }

            // 顯示通知 (若不在前景)
            if (!MainActivity.isActive && !DphPopupActivity.isActive) {
                // With no screen in front, POST_Z gets an ongoing notice with sound unless the
                // order stage is idle; others get a plain notice when msg is non-empty.
                if (type.equals("POST_Z")) {
                    Uri soundUri = Uri.parse("android.resource://" + this.getPackageName() + "/raw/beep_1234567_1");

                    Intent notifIntent = new Intent(this, MainActivity.class);
                    notifIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    PendingIntent pi = PendingIntent.getActivity(this, 0, notifIntent, PendingIntent.FLAG_IMMUTABLE);

                    this.postNotification(grabTitle, msg, "getWork", true, true, notificationId, pi, GlobalState.isOrderStageIdle() ? null : soundUri);

                } else if (!msg.isEmpty()) {
                    Intent notifIntent = new Intent(this, MainActivity.class);
                    notifIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    PendingIntent pi = PendingIntent.getActivity(this, 0, notifIntent, PendingIntent.FLAG_IMMUTABLE);
                    this.showNotification(grabTitle, msg, "getWork", notificationId, pi);
                }
            }
        }
        processPopup();
    }

    /**
     * Ai2 with dutyStatus and orderStage, marked.
     */
    public void pressCheckCardButton() {
        sendEncryptedCmd("Ai2///" + GlobalState.dutyStatus + "/" + GlobalState.orderStage);
        showEventMessage("按『查銀牌』");
        sendStatusCmd("STS", "");
    }

    /**
     * Timer for another class's popup; the cast to long keeps timeoutSeconds * 1000 from
     * overflowing int.
     */
    public void startCountdown(String workId, int timeoutSeconds, final String type, final String msg) {
        final CountDownTimer timer = new CountDownTimer((long) timeoutSeconds * 1000, (long) timeoutSeconds * 1000) {
            @Override
            public void onFinish() {
                // On expiry a PP command, carrying the order's type and msg, is built and sent
                // back through postToMain to this service.
                JSONObject timeoutTask = JsonMessages.buildServiceCommand("PP", "7", type, msg);
                DphTaskManager.this.postToMain(timeoutTask);
            }

            @Override
            public void onTick(long millisUntilFinished) {
            }
        };
        this.timers.put(workId, timer);
        this.timers.get(workId).start();
    }

    /**
     * Ai/14 with dutyStatus and orderStage, marked.
     */
    public void pressAskPhoneButton() {
        sendEncryptedCmd("Ai/14//" + GlobalState.dutyStatus + "/" + GlobalState.orderStage);
        showEventMessage("按『問電話』");
        sendStatusCmd("STS", "");
    }

    public void setOnDoneListener(DoneListener callback) {
        this.bidCallback = callback;
    }

    public void cancelNotification(int notificationId) {
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
    }

    /**
     * Ap marked, fareType 1 while waiting, and a 20-second waitBAp.
     */
    public void pressEndShiftButton() {
        sendEncryptedCmd("Ap//");
        GlobalState.fareType = 1;
        scheduleWait(20L, "waitBAp");
        showEventMessage("按『消班鍵』");
        sendStatusCmd("STS", "");
    }

    public void setRouteListener(DataCallback listener) {
        this.backupDataListener = listener;
    }

    /**
     * Dispatch press: refused while the order stage is not busy or the fix is mock; first launch
     * sends Ar and waits for BAr; otherwise the device id is shown.
     */
    public void pressDispatchButton() {
        if (GlobalState.isOrderStageBusy()) {
            // While the last fix came from a mock provider (isRecording, set by WorkTracker), dispatch
            // is refused with a GPS warning and no command is sent.
            if (GlobalState.isRecording) {
                showEventMessage("按『排班鍵』");
                showWarningMessage("GPS資料來源有問題，不可排班");
            } else if (GlobalState.isFirstLaunch) {
                sendEncryptedCmd("Ar//");
                GlobalState.fareType = 1;
                scheduleWait(20L, "waitBAr");
                showEventMessage("按『排班鍵』");
                sendStatusCmd("STS", "");
            } else {
                uiCallback.showPrompt("提示", GlobalState.deviceUuid);
                notifyUser(GlobalState.deviceUuid);
            }
        } else {
            showWarningMessage("載客，不可排班");
        }
    }

    /**
     * Logs message at priority 0 through addLog.
     */
    public void notifyUser(String message) {
        showMessage(message, 0);
    }

    public void setMessageListener(DataListener listener) {
        this.messageListener = listener;
    }

    public void exitBackgroundMode() {
        exitBackground(true);
    }

    /**
     * Plain log row with no work, page or button.
     */
    public void showMessage(String message, int priority) {
        addLog(message, priority, 0, "", "", new JSONObject(), "");
    }

    public void setStatusListener(DataCallback listener) {
        this.dataListener = listener;
    }

    /**
     * Runs the refresh callback if one is set.
     */
    public void fireWorkReady() {
        RefreshCallback callback = this.alertCallback;
        if (callback != null) {
            callback.onReturn();
        }
    }

    /**
     * Ay/1/0/ leaves background mode.
     */
    public void exitBackground(boolean shouldNotify) {
        sendGgsCmd("Ay/1/0/");
        if (shouldNotify) {
            showBeepMessage("已不背娃");
        }
        sendStatusCmd("STS", "");
    }

    public void addLogWithMask(String message, int priority, int maskMode, String workId) {
        addLog(message, priority, maskMode, workId, "", new JSONObject(), "");
    }

    public void setEventListener(ActionCallback listener) {
        this.actionListener = listener;
    }

    public void enterBackgroundMode() {
        enterBackground(true);
    }

    /**
     * Queues one log row on dataStore and badges the first tab. The second parameter is written as
     * isMark and the third as maskMode, so showMessage's priority is stored under isMark. Errors
     * are only printed.
     */
    public void addLog(String message, int type, int priority, String workId, String listName, JSONObject extra, String id) {
        JSONObject msgTask = new JSONObject();
        try {
            msgTask.put("db", "log");
            msgTask.put("action", "add");
            msgTask.put("msg", message);
            msgTask.put("timestamp", System.currentTimeMillis());
            msgTask.put("isMark", type);
            msgTask.put("maskMode", priority);
            msgTask.put("wid", workId);
            msgTask.put("page", listName);
            msgTask.put("param", extra);
            msgTask.put("buttonText", id);
            dataStore.enqueue(msgTask);

            TabBadgeAction.Companion f = TabBadgeAction.Companion;
            postToMain(f.buildBadgeSet(f.getFirstTabId(), -1).payload);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the pay button and saves it.
     */
    public void resetShowPayState() {
        GlobalState.boardingFlag = 0;
        SettingsStore.putInt(this.prefs, "bid_show_pay", GlobalState.boardingFlag);
    }

    /**
     * Ay/1/1/ enters background mode.
     */
    public void enterBackground(boolean shouldNotify) {
        sendGgsCmd("Ay/1/1/");
        if (shouldNotify) {
            showBeepMessage("已背娃");
        }
        sendStatusCmd("STS", "");
    }

    /**
     * Logged with a ♀ prefix and a beep.
     */
    public void notifyRiderMessage(String msg) {
        notifyUser("♀" + msg);
        playSound("beep_5_20", 1);
    }

    /**
     * priority is the raw sound name, such as beep_5_20 from handleAwake.
     */
    public void showAndBeep(String currency, String text, String priority) {
        showLwidNotification(currency, text);
        playSound(priority, 1);
    }

    /**
     * listVersion 0 marks payment done and is saved.
     */
    public void resetPaidState() {
        GlobalState.listVersion = 0;
        SettingsStore.putInt(this.prefs, "bid_paid_state", GlobalState.listVersion);
    }

    /**
     * Sent only while payBillFixFlag is Y.
     */
    public void sendPayBillFix(String workId) {
        if (GlobalState.payBillFixFlag.equals("Y")) {
            sendGgsCmd("APAYBILLFIX/" + workId);
        }
    }

    /**
     * VIDEO_UPDATE: queues each AdVideoData MediaUrl whose file, named after the last path
     * segment, is not already under files/download. An empty preference fails to parse and the
     * exception goes up to routeMessage.
     */
    public void downloadAdVideos(JSONObject jSONObject) throws JSONException {
        String stringValue = PrefsHelper.readString(this, PrefsHelper.dphVarsPrefs, "AdVideoData", "");
        JSONArray jSONArray = new JSONArray(stringValue);
        DownloadQueue downloadManager = DownloadQueue.getInstance(this);
        for (int i = 0; i < jSONArray.length(); i++) {
            String mediaUrl = jSONArray.getJSONObject(i).getString("MediaUrl");
            String fileName = mediaUrl.substring(mediaUrl.lastIndexOf("/") + 1);
            StringBuilder sb = new StringBuilder();
            sb.append(getFilesDir().toString());
            String str = File.separator;
            sb.append(str);
            sb.append("download");
            sb.append(str);
            sb.append(fileName);
            if (!new File(sb.toString()).exists()) {
                downloadManager.enqueue(mediaUrl, path -> {});
            }
        }
    }

    /**
     * Ay/2/0/ and a notice; onSignOnPressed sends Ay/2/1/.
     */
    public void onSignOffPressed() {
        sendGgsCmd("Ay/2/0/");
        showBeepMessage("按『不用牌』");
        sendStatusCmd("STS", "");
    }

    public void showDownMessageWithBeep(String message) {
        notifyUser("▼" + message);
        playSound("beep_67_50", 1);
    }

    /**
     * Posts the work notice under CODE_ABORT, replacing an earlier one, and restarts its 15-second
     * clear.
     */
    public void showLwidNotification(String title, String content) {
        // The handler is created lazily on mainHandler's looper.
        if (this.uiHandler == null) {
            this.uiHandler = new Handler(mainHandler.getLooper());
        }
        Intent intent = new Intent(this, MainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("page", "LWID_NOTIFY");
        bundle.putString("param", "{}");
        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        showNotification(title, content, "getWork", CODE_ABORT, pendingIntent);
        this.uiHandler.removeCallbacksAndMessages(null);
        this.uiHandler.postDelayed(() -> {
            clearWorkAndHide();
        }, 15000L);
    }

    public void logDebug(String message) {
        logDebugLine(message, 2);
    }

    public void onSignOnPressed() {
        sendGgsCmd("Ay/2/1/");
        showBeepMessage("按『要用牌』");
        sendStatusCmd("STS", "");
    }

    public void showDownMessage(String message) {
        notifyUser("▼" + message);
    }

    /**
     * Shown only in carpool mode with lwidTest.
     */
    public void logDebugLine(String message, int priority) {
        boolean lwidTest = PrefsHelper.readBoolean(this, PrefsHelper.dphVarsPrefs, "lwidTest", false);
        if (GlobalState.isCarpool() && lwidTest) {
            showMessage("[DBG]" + DateFormats.formatCurrentDateTime() + " : \r\n" + message, priority);
        }
    }

    public void sendCashReport(String amount, int meterCash, int calcCash) {
        cancelTimer(GlobalState.lastTopic);
        // Layout: H2/cash/<amount>/<time>/<activeWorkId>/<calcCash>/<meterCash>// followed by the GPS string. calcCash comes
        // before meterCash, and one field before the GPS data is left empty.
        String cashCmd = "H2/cash/" + amount + "/" + DateFormats.formatCompactNow() + "/" + GlobalState.activeWorkId + "/" + calcCash + "/" + meterCash + "/" + "/";
        sendCmdStr("ggs", false, cashCmd + buildGpsString());
    }

    public void showPressMessageWithTime(String message) {
        notifyUser("♂" + message + DateFormats.formatTimeNow());
        playSound("beep_1_20", 1);
    }

    /**
     * Logs wake details only in carpool test mode; JSON errors are ignored.
     */
    public void logLwidWake(JSONObject jSONObject) {
        if (!GlobalState.isCarpool() || !PrefsHelper.readBoolean(this, PrefsHelper.dphVarsPrefs, "lwidTest", false)) {
            return;
        }
        try {
            JSONObject data = jSONObject.getJSONObject("data");
            logDebug("ACT :LWID_WAKE\r\nCMD :" + data.getString("stage") + "\r\nMSG :" + data.optString("addr") + "\r\nWID :" + data.getString("wid"));
        } catch (JSONException jSONException) {
        }
    }

    /**
     * A new thread per call, because startCollect and its failure path block.
     */
    public void startDispatchThread(boolean z) {
        new Thread(() -> {
            startCollect(z);
        }).start();
    }

    public void showPlainSystemMessage(String message) {
        showSystemMessage(message, 0);
    }

    /**
     * Plain notice: not ongoing, not auto-cancelled, no sound.
     */
    public void showNotification(String title, String content, String channelId, int notificationId, PendingIntent pendingIntent) {
        postNotification(title, content, channelId, false, false, notificationId, pendingIntent, null);
    }

    /**
     * Test-mode log of a list order at priority 3.
     */
    public void logLdphList(BidTask bidTask) {
        if (!GlobalState.isCarpool() || !PrefsHelper.readBoolean(this, PrefsHelper.dphVarsPrefs, "lwidTest", false)) {
            return;
        }
        logDebugLine(" ACT:SHOW_LDPH_LIST\r\n CMD:" + bidTask.getCmd() + "\r\nADDR:" + bidTask.getAddr() + "\r\n WID:" + bidTask.getWid(), 3);
    }

    /**
     * Power off: dutyStatus -6, A0 with an empty last field when z is true and 1 otherwise, big
     * data enabled so a later idle BA1CS schedules the zone lookup, and the socket turned off.
     */
    public void onPowerOffPressed(boolean z) {
        cancelPendingTasks();
        GlobalState.dutyStatus = -6;
        GlobalState.dutyStatusLive.postValue(-6);
        String str;
        if (z) {
            str = "";
        } else {
            str = "1";
        }
        sendGgsCmd("A0/" + DateFormats.formatCompactNow() + "/1/" + str);
        GlobalState.setBigDataEnabled(true);
        this.eventBus.post(new AppEvent("TOGGLE_SOCKET", 0));
        showPressMessageWithTime("按『關機鍵』");
        sendStatusCmd("STS", "");
    }

    /**
     * Logged with a ※ prefix and a beep.
     */
    public void showSystemMessage(String message, int priority) {
        showMessage("※" + message, priority);
        playSound("beep_5_20", 1);
    }

    public void postNotification(String title, String content, String channelId, boolean ongoing, boolean autoCancel, int notificationId, PendingIntent pendingIntent, Uri soundUri) {
        Notification notificationWithChannel;
        // API 26 and later need a notification channel, so the builder differs by version. The
        // notificationId replaces any earlier notification with the same id, and a wake lock is taken after
        // every post.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationWithChannel = NotificationBuilder.INSTANCE.buildNotificationWithChannel(this, title, content, channelId, ongoing, autoCancel, pendingIntent, soundUri);
        } else {
            notificationWithChannel = NotificationBuilder.INSTANCE.buildNotification(this, title, content, ongoing, autoCancel, pendingIntent, soundUri);
        }
        ((NotificationManager) getSystemService("notification")).notify(notificationId, notificationWithChannel);
        acquireWakeLock();
    }

    public void pullReservations() {
        // This is the exact negation of the gate in pullInstantOrders. A refused pull keeps the
        // instant list flagged instead.
        if (GlobalState.isListDispatchPopupShowing() || GlobalState.extraInfo != null || !this.pendingList.isEmpty() || GlobalState.isGpsReady() || !ActivityLifecycleTracker.isInForeground()) {
            logDebug("拉預約單駁回...");
            GlobalState.listManager.startDph();
        } else {
            // The fetch runs on its own thread and posts results back through postToMain.
            new Thread(() -> {
                fetchBookOrders();
            }).start();
        }
    }

    /**
     * Power on: dutyStatus -5 and the socket turned on; the CONN report that follows drives the
     * log-in steps.
     */
    public void onPowerOnPressed() {
        showPressMessageWithTime("按『開機鍵』");
        GlobalState.dutyStatus = -5;
        GlobalState.dutyStatusLive.postValue(-5);
        this.eventBus.post(new AppEvent("TOGGLE_SOCKET", 1));
    }

    public void showBeepMessage(String message) {
        notifyUser("♂" + message);
        playSound("beep_1_20", 1);
    }

    /**
     * Upgrade notice under CODE_ERROR, auto-cancelled, opening ref_upgradepkg.
     */
    public void showUpgradeNotification() {
        GlobalState.setLastActiveTime(System.currentTimeMillis());
        Intent intent = new Intent(this, MainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("page", "ref_upgradepkg");
        bundle.putString("param", "{}");
        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Uri soundUri = Uri.parse("android.resource://" + getPackageName() + "/raw/" + "beep_5_20");
        postNotification("示範司機", "升級可接更多單", "getWork", false, true, CODE_ERROR, pendingIntent, soundUri);
    }

    /**
     * Like checkDistanceLimits, but the distance comes from a route request. On success the route
     * data is bound to bidTask and the order is auto-bid, refused or shown; refusals are made only
     * when jSONObject is non-null. On failure the order goes to dispatchOrderToUi.
     */
    public void evaluateOrderEta(JSONObject jSONObject, BidTask bidTask) {
        logDebug("執行ETA...");
        route.RouteTask routeTask = route.RouteTask.create(this, new AsyncTaskCallback() {
            public void onSuccess(RouteInfo message) {
                float cityDistance = PrefsHelper.readFloat(DphTaskManager.this, PrefsHelper.dphVarsPrefs, "cityMaxDistance", DistanceSettingsFragment.cityDistanceDefault);
                float suburbDistance = PrefsHelper.readFloat(DphTaskManager.this, PrefsHelper.dphVarsPrefs, "suburbMaxDistance", DistanceSettingsFragment.suburbDistanceDefault);
                float warningDistance = PrefsHelper.readFloat(DphTaskManager.this, PrefsHelper.dphVarsPrefs, "autoMaxDistance", DistanceSettingsFragment.warningDistanceDefault);
                bidTask.bindBidInfo(message);
                if (GlobalState.getLastStatus() == 1 && GlobalState.isDutyReady() && GlobalState.isOrderStageBusy() && !bidTask.hasShortText() && RideRules.isDiscountAllowed(DphTaskManager.this, bidTask.getDflag2()) && RideRules.isWithinRange(message.getDistance(), warningDistance, bidTask.getJamUpTo1())) {
                    bidTask.setAnswer("1");
                    bidTask.setAutobid(true);
                    BookingMessages.sendLdphFromTask(DphTaskManager.this, bidTask);
                    return;
                }
                if (bidTask.getClassNo() < 40 && !RideRules.isWithinRange(message.getDistance(), cityDistance, bidTask.getJamUpTo2()) && jSONObject != null) {
                    bidTask.setAnswer("e");
                    BookingMessages.sendLdphFromTask(DphTaskManager.this, bidTask);
                    // Distance is in metres and the limit in km, so the hint covers only orders
                    // just past the limit. With cityMaxDistance 5, orders up to 7000 m get the
                    // hint and farther ones are rejected silently. isCacheExpired and setLastUpdate
                    // keep the hint from repeating too often.
                    if ((2.0F + cityDistance) * 1000.0F >= message.getDistance() && RideRules.isCacheExpired()) {
                        DphTaskManager.this.notifyUser(String.format(Locale.TRADITIONAL_CHINESE, "▼%s 單%.1f公里超過市區%.1f距離上限調高距離可看", DateFormats.formatTimeNow(), Float.valueOf(message.getDistance() / 1000.0F), Double.valueOf(cityDistance * bidTask.getJamUpTo2())));
                        RideRules.setLastUpdate(System.currentTimeMillis());
                        return;
                    }
                } else {
                    if (bidTask.getClassNo() < 40 || RideRules.isWithinRange(message.getDistance(), suburbDistance, bidTask.getJamUpTo2()) || jSONObject == null) {
                        if (!MainActivity.isActive && !DphPopupActivity.isActive) {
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
                    if ((2.0F + suburbDistance) * 1000.0F >= message.getDistance() && RideRules.isCacheExpired()) {
                        DphTaskManager.this.notifyUser(String.format(Locale.TRADITIONAL_CHINESE, "▼%s 單%.1f公里超過郊外%.1f距離上限調高距離可看", DateFormats.formatTimeNow(), Float.valueOf(message.getDistance() / 1000.0F), Double.valueOf(suburbDistance * bidTask.getJamUpTo2())));
                        RideRules.setLastUpdate(System.currentTimeMillis());
                    }
                }
            }

            @Override
            public void onSuccess(Object result) {
                onSuccess((RouteInfo) result);
            }

            @Override
            public void onFail(String str) {
                DphTaskManager.this.dispatchOrderToUi(bidTask);
            }
        });
        // OSM route tasks also get the work id and bid type.
        if (routeTask instanceof OsmRouteTask) {
            OsmRouteTask osmRouteTask = (OsmRouteTask) routeTask;
            osmRouteTask.setWorkId(bidTask.getWid());
            osmRouteTask.setBidType(bidTask.getCmd());
        }
        routeTask.setOrigin(new LatLng(GlobalState.getCurrentLatitude(), GlobalState.getCurrentLongitude()));
        routeTask.setDestination(bidTask.getLatLng());
        routeTask.executeInBackground();
    }

    /**
     * A0 rest press: fareType 1 and a 20-second waitBA0.
     */
    public void onRestPressed() {
        sendGgsCmd("A0///");
        GlobalState.fareType = 1;
        scheduleWait(20L, "waitBA0");
        showPressMessageWithTime("按『休息鍵』");
        sendStatusCmd("STS", "");
    }

    public void showStarMessage(String message) {
        showStarMessageWithBeep(true, message);
    }

    /**
     * Pulls instant orders on a new thread only when no popup, pending entry or GPS-ready flag
     * blocks it and the app is in front; otherwise the instant list is flagged.
     */
    public void pullInstantOrders(JSONObject jSONObject) {
        if (!GlobalState.isListDispatchPopupShowing() && GlobalState.extraInfo == null && this.pendingList.isEmpty() && !GlobalState.isGpsReady() && ActivityLifecycleTracker.isInForeground()) {
            JSONObject data = jSONObject.optJSONObject("data");
            boolean fromSocket = false;
            final boolean isFromNotify = data != null && data.optBoolean("isFromNotify");
            if (data != null && data.optBoolean("isFromSocket")) {
                fromSocket = true;
            }
            logDebug("isFromNotify: " + (isFromNotify));
            logDebug("isFromSocket: " + fromSocket);
            final boolean isFromSocket = fromSocket;
            new Thread(() -> {
                pullNearbyOrders(isFromNotify, isFromSocket);
            }).start();
            return;
        }
        logDebug("拉即時單駁回...");
        GlobalState.listManager.startDph();
    }

    /**
     * Marked MY/sos/2 and a notice.
     */
    public void onMealOrderPressed() {
        sendEncryptedCmd("MY/sos/2");
        playAlertBeep("發訂餐");
    }

    public void showStarMessageWithBeep(boolean withBeep, String message) {
        showMessage("★" + message, 1);
        if (withBeep) {
            playSound("beep_5_20", 1);
        }
    }

    /**
     * Asks for the MQTT topic of this work.
     */
    public void postMqttEvent(String workId, String address, String svcType) {
        EventBus.getDefault().post(MqttTopicFetcher.Companion.buildTopicRequest(workId, address, svcType));
    }

    /**
     * One beep at a time: the previous alertPlayer is detached and released before the new one is
     * made, so its pending completion cannot start it again. Playback starts when prepared and
     * repeats through onRepeatFinished. Any failure is printed.
     */
    public void playSound(String soundName, final int repeatCount) {
        try {
            Uri soundUri = Uri.parse("android.resource://" + getPackageName() + "/raw/" + soundName);
            MediaPlayer mediaPlayer = this.alertPlayer;
            if (mediaPlayer != null) {
                mediaPlayer.setOnCompletionListener(null);
                this.alertPlayer.setOnPreparedListener(null);
                this.alertPlayer.reset();
                this.alertPlayer.release();
                this.alertPlayer = null;
            }
            // The one-element array is a counter the prepare and completion lambdas both change.
            // It is passed to onRepeatFinished together with the requested count repeatCount.
            final int[] playCount = {0};
            MediaPlayer player = MediaPlayer.create(this, soundUri);
            this.alertPlayer = player;
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            this.alertPlayer.setOnPreparedListener((mp) -> {
                playCount[0]++;
                mp.start();
            });
            this.alertPlayer.setOnCompletionListener((MediaPlayer mp) -> {
                onRepeatFinished(playCount, repeatCount, mp);
            });
            this.alertPlayer.setOnErrorListener((mp, what, extra) -> onPlayerError(mp, what, extra));
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Al/2: clears the urgent message and saves the empty values.
     */
    public void clearUrgentMessage() {
        GlobalState.contactPhone = "";
        GlobalState.cancelCount = 0;
        GlobalState.lastErrorCode = 0;
        sendGgsCmd("Al/2");
        showBeepMessage("按了『警訊下傳』");
        sendStatusCmd("STS", "");
        SettingsStore.putString(this.prefs, "sts_urgent_msg", GlobalState.contactPhone);
        SettingsStore.putInt(this.prefs, "sts_urgent_msg_on", GlobalState.cancelCount);
        SettingsStore.putInt(this.prefs, "sts_urgent_msg_offcar", GlobalState.lastErrorCode);
    }

    /**
     * Like showStarMessage, but logged with a mask mode and work id.
     */
    public void showStarLogMessage(boolean withBeep, String message, int priority, int maskMode, String workId) {
        addLogWithMask("★" + message, priority, maskMode, workId);
        if (withBeep) {
            playSound("beep_5_20", 1);
        }
    }

    /**
     * Resets but keeps alertPlayer2; playRawSound releases it on its next call.
     */
    public void stopAlertPlayback() {
        MediaPlayer mediaPlayer;
        if (this.audioActive && (mediaPlayer = this.alertPlayer2) != null) {
            mediaPlayer.setOnPreparedListener(null);
            this.alertPlayer2.setOnCompletionListener(null);
            this.alertPlayer2.reset();
        }
        this.audioActive = false;
    }

    /**
     * GPS_DISABLED and GPS_ENABLED (handlePopupDismiss) both clear the popup.
     */
    public void handlePopupClose(JSONObject jSONObject) {
        DphUiCallback dphUiCallback = this.uiCallback;
        if (dphUiCallback != null) {
            dphUiCallback.clearPopup();
        }
    }

    public void sendGpsReport(String amount, String calcCash, int meterCash) {
        cancelTimer(GlobalState.lastTopic);
        // Layout: H0/<amount>/<time>/<activeWorkId>/gps, then the GPS string, then start and end
        // country/area/city and route distance, then calcCash and meterCash.
        String header = "H0/" + amount + "/" + DateFormats.formatCompactNow() + "/" + GlobalState.activeWorkId + "/gps";
        String gpsText = buildGpsString();
        String routeText = "/" + GlobalState.orderInfo.startCountry + "/" + GlobalState.orderInfo.startArea + "/" + GlobalState.orderInfo.startCity
                + "/" + GlobalState.orderInfo.endCountry + "/" + GlobalState.orderInfo.endArea
                + "/" + GlobalState.orderInfo.endCity + "/" + GlobalState.orderInfo.routeDistance;
        sendCmdStr("ggs", false, header + gpsText + routeText + "/" + calcCash + "/" + meterCash);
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
        // With normal power, an open list popup blocks the queue.
        if (!GlobalState.powerCut && GlobalState.isListDispatchPopupShowing()) {
            Log.d("LIST_MANAGER", "process popup.");
            return;
        }
        // During a power cut, an open list popup blocks only an empty queue or a B1 at the head.
        if (GlobalState.powerCut && GlobalState.isListDispatchPopupShowing() && (this.pendingList.isEmpty() || ((JSONObject) this.pendingList.get(0)).optString("type").equals("B1"))) {
            return;
        }
        if (DphPopupActivity.isActive) {
            return;
        }
        if (popupState == 0) {
            if (!this.pendingList.isEmpty()) {
                // The head becomes extraInfo and is removed by showOldestPop; updatePopupState
                // then asks the UI to show it.
                popupState = 1;
                Log.d("POPUP_INFO", "popupState = TRY_PUSH & set popup info");
                GlobalState.extraInfo = (JSONObject) this.pendingList.get(0);
                showOldestPop();
                updatePopupState();
            } else {
                // Empty queue: a parked payment dialog goes to the ride screen, otherwise an order
                // list is requested when duty is ready and the stage busy, or the stage idle and
                // on duty.
                DispatchListener dispatchListener = this.dispatchListener;
                if (dispatchListener != null && this.pendingData != null) {
                    dispatchListener.onAssign(this.pendingData);
                } else if (GlobalState.isDutyReady() && GlobalState.isOrderStageBusy()) {
                    postToMain(CommandFactory.buildGetListBidEvent(false, false).payload);
                } else if (GlobalState.isOrderStageIdle() && GlobalState.isOnDuty()) {
                    postToMain(CommandFactory.buildGetListBidEvent(false, false).payload);
                }
            }
        } else if (popupState == 1) {
            // A popup is already in progress: ask the UI again.
            updatePopupState();
        }
    }

    /**
     * Work start press: clears isSyncing and resets.
     */
    public void onWorkStartPressed() {
        showPressMessageWithTime("按『上班鍵』");
        GlobalState.isSyncing = false;
        resetState();
    }

    /**
     * Route-based check for a woken auto-answer order: auto bid or refusal as in evaluateOrderEta,
     * but an in-range order, or a failed route, triggers a list fetch instead of a popup.
     */
    public void evaluateListOrderEta(JSONObject jSONObject, BidTask bidTask) {
        route.RouteTask routeTask = route.RouteTask.create(this, new AsyncTaskCallback() {
            public void onSuccess(RouteInfo message) {
                float cityDistance = PrefsHelper.readFloat(DphTaskManager.this, PrefsHelper.dphVarsPrefs, "cityMaxDistance", DistanceSettingsFragment.cityDistanceDefault);
                float suburbDistance = PrefsHelper.readFloat(DphTaskManager.this, PrefsHelper.dphVarsPrefs, "suburbMaxDistance", DistanceSettingsFragment.suburbDistanceDefault);
                float warningDistance = PrefsHelper.readFloat(DphTaskManager.this, PrefsHelper.dphVarsPrefs, "autoMaxDistance", DistanceSettingsFragment.warningDistanceDefault);
                if (GlobalState.getLastStatus() == 1 && GlobalState.isDutyReady() && GlobalState.isOrderStageBusy() && !bidTask.hasShortText() && RideRules.isDiscountAllowed(DphTaskManager.this, bidTask.getDflag2()) && RideRules.isWithinRange(message.getDistance(), warningDistance, bidTask.getJamUpTo1())) {
                    bidTask.setAnswer("1");
                    bidTask.setAutobid(true);
                    BookingMessages.sendLdphFromTask(DphTaskManager.this, bidTask);
                    return;
                }
                if (bidTask.getClassNo() < 40 && !RideRules.isWithinRange(message.getDistance(), cityDistance, bidTask.getJamUpTo2())) {
                    bidTask.setAnswer("e");
                    BookingMessages.sendLdphFromTask(DphTaskManager.this, bidTask);
                    if ((2.0F + cityDistance) * 1000.0F >= message.getDistance() && RideRules.isCacheExpired()) {
                        DphTaskManager.this.notifyUser(String.format(Locale.TRADITIONAL_CHINESE, "▼%s 單%.1f公里超過市區%.1f距離上限調高距離可看", DateFormats.formatTimeNow(), Float.valueOf(message.getDistance() / 1000.0F), Double.valueOf(cityDistance * bidTask.getJamUpTo2())));
                        RideRules.setLastUpdate(System.currentTimeMillis());
                        return;
                    }
                } else {
                    if (bidTask.getClassNo() < 40 || RideRules.isWithinRange(message.getDistance(), suburbDistance, bidTask.getJamUpTo2())) {
                        DphTaskManager.this.postToMain(CommandFactory.buildGetListBidEvent(false, true).payload);
                        return;
                    }
                    bidTask.setAnswer("e");
                    BookingMessages.sendLdphFromTask(DphTaskManager.this, bidTask);
                    if ((2.0F + suburbDistance) * 1000.0F >= message.getDistance() && RideRules.isCacheExpired()) {
                        DphTaskManager.this.notifyUser(String.format(Locale.TRADITIONAL_CHINESE, "▼%s 單%.1f公里超過郊外%.1f距離上限調高距離可看", DateFormats.formatTimeNow(), Float.valueOf(message.getDistance() / 1000.0F), Double.valueOf(suburbDistance * bidTask.getJamUpTo2())));
                        RideRules.setLastUpdate(System.currentTimeMillis());
                    }
                }
            }

            @Override
            public void onSuccess(Object result) {
                onSuccess((RouteInfo) result);
            }

            @Override
            public void onFail(String str) {
                DphTaskManager.this.postToMain(CommandFactory.buildGetListBidEvent(false, true).payload);
            }
        });
        if (routeTask instanceof OsmRouteTask) {
            OsmRouteTask osmRouteTask = (OsmRouteTask) routeTask;
            osmRouteTask.setWorkId(bidTask.getWid());
            osmRouteTask.setBidType(bidTask.getCmd());
        }
        routeTask.setOrigin(new LatLng(GlobalState.getCurrentLatitude(), GlobalState.getCurrentLongitude()));
        routeTask.setDestination(bidTask.getLatLng());
        routeTask.executeInBackground();
    }

    /**
     * Busy means the list popup is online or the overlay reports busy; then the order is saved as
     * queued and the instant list flagged. Otherwise it is shown at most once per send interval,
     * queued the same way in between, and dropped when no UI is registered.
     */
    public void dispatchOrderToUi(BidTask bidTask) {
        if (isBusy()) {
            GlobalState.listManager.startDph();
            bidTask.setAnswer("q");
            bidTask.setQueued(true);
            bidTask.setReread(true);
            BookingMessages.sendLdphFromTask(this, bidTask);
        } else if (this.uiCallback != null) {
            if (GlobalState.isLastSendExpired(System.currentTimeMillis())) {
                GlobalState.setLastSendTime(System.currentTimeMillis());
                this.uiCallback.showOrder(bidTask);
                return;
            }
            GlobalState.listManager.startDph();
            bidTask.setAnswer("q");
            bidTask.setQueued(true);
            bidTask.setReread(true);
            BookingMessages.sendLdphFromTask(this, bidTask);
        }
    }
  /**
   * Main-looper handler; only onDestroy clears it.
   */
  private Handler delayHandler = new Handler(Looper.getMainLooper());

  /**
   * Back to dutyStatus -2 and mode 0. At routeStep 1 it sends ADPID, Abt, Abr and the A1 record,
   * clears the trip flags and waits 15 s for BA1 as dutyStatus -1; a waitBA1 timeout calls this
   * again, so it repeats until BA1 comes. Without that step it waits 30 s for LINK. The four
   * auto-answer keys are emptied.
   */
  public void resetState() {
    cancelPendingTasks();
    GlobalState.dutyStatus = -2;
    GlobalState.dutyStatusLive.postValue(-2);
    GlobalState.dispatchMode = 0;
    GlobalState.fareType = 0;
    SettingsStore.saveSettings(prefs);
    if (GlobalState.routeStep == 1) {
      sendGgsCmd("ADPID/" + GlobalState.carModel + "//" + this.getString(R.string.app_version_code));
      sendGgsCmd("Abt");
      sendGgsCmd("Abr");
      sendRecordStatus();
      GlobalState.dutyStatus = -1;
      GlobalState.dutyStatusLive.postValue(-1);
      GlobalState.chatUnread = 0;
      GlobalState.cancelReason = 0;
      GlobalState.retryAttempt = 0;
      GlobalState.uploadingFlag = false;
      GlobalState.activeWorkId = "";
      SettingsStore.putInt(prefs, "sts_show_hurry", GlobalState.chatUnread);
      SettingsStore.putInt(prefs, "sts_show_abort", GlobalState.cancelReason);
      resetPaidState();
      GlobalState.routeShapePoints.clear();
      GlobalState.lastNotice = "";
      scheduleWait(15L, "waitBA1");
    } else {
      scheduleWait(30L, "waitLink");
    }

    // The trip holders are replaced with new empty objects rather than cleared. Callers that need
    // the old stops or activeWorkId have to read them before calling this.
    this.sendStatusCmd("STS", "");
    GlobalState.notifyManager.clear();
    GlobalState.stopList = new StopList();
    GlobalState.orderInfo = new OrderInfo();
    GlobalState.additionService = new AdditionService();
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

    /**
     * MORE_TRIP_DATA_UPDATE: refreshes the map.
     */
    public void onRideStopped(JSONObject msg) {
        if (mapListener != null) {
            mapListener.onMapClick();
            mapListener.onBidTimeout();
        }
    }

/**
 * MQTT_CONNECTION: argStr 1 gives true, anything else false, and a missing argStr reads as 0.
 */
public void handleFlagUpdate(JSONObject json) throws JSONException {
      if (alarmListener != null) {
          String argStr = json.getJSONObject("data").optString("argStr", "0");  boolean state = argStr.equals("1");
          alarmListener.onStateChanged(state);
      }
  }

  /**
   * POP_TO_ROOT: clears the UI.
   */
  public void handleDismiss(JSONObject table) {
      if (uiCallback != null) {
          uiCallback.clearUi();
      }
  }

    /**
     * Uses bindingListener.
     */
    public void requestTripPoints(String workId, String cmd, String seq, boolean alwaysFetch) {
        requestTripPoints(workId, cmd, seq, alwaysFetch, bindingListener);
    }

/**
 * FAKE_GPS_DIALOG: title and message are required.
 */
public void handleAlertMessage(JSONObject json) throws JSONException {
      JSONObject data = json.getJSONObject("data");
      String title = data.getString("title");
      String message = data.getString("message");
      if (uiCallback != null) {
          uiCallback.showPrompt(title, message);
      }
  }

    /**
     * When alwaysFetch is set, the request variant is used; otherwise the send variant is used.
     * Both receive the same callback.
     */
    public void requestTripPoints(String workId, String cmd, String seq, boolean alwaysFetch, TripPointTask.PointListener callback) {
        if (alwaysFetch) {
            requestWithCallback(workId, cmd, seq, callback);
        } else {
            sendWithCallback(workId, cmd, seq, callback);
        }
    }

  /**
   * Goes offline through A0 without the last field; used after failed collects and for test mode.
   */
  public void switchToOffline() {
    cancelPendingTasks();
    GlobalState.dutyStatus = -6;
    GlobalState.dutyStatusLive.postValue(-6);
    sendGgsCmd("A0/" + DateFormats.formatCompactNow() + "/1/");
    eventBus.post(new AppEvent("TOGGLE_SOCKET", 0));
    this.sendStatusCmd("STS", "");
  }

    /**
     * Removes every match; the index steps back after a removal so the next element is not
     * skipped.
     */
    public void removeFromList(String workId) {
        for (int i = 0; i < GlobalState.notifyList.size(); ++i) {
            if (workId.equals(GlobalState.notifyList.get(i))) {
                GlobalState.notifyList.remove(i);
                i--;
            }
        }
    }

    /**
     * Warning text with ※ and the time goes through sendMessageToServer, then a beep.
     */
    public void showWarningMessage(String message) {
        this.sendMessageToServer("※" + DateFormats.formatTimeNow() + " " + message);
        playSound("beep_5_20", 1);
    }

    /**
     * Removes the head, which processPopup has already put in extraInfo; it only logs.
     */
    public void showOldestPop() {
        JSONObject next = null;
        if (!pendingList.isEmpty()) {
            next = (JSONObject) pendingList.get(0);
            pendingList.remove(0);
        }
        logDebug("Take oldest pop to show. (" + (next == null ? "No Data" : next.optString("workid")) + ")");
    }

    /**
     * ♂-prefixed text through sendMessageToServer and a short beep.
     */
    public void playAlertBeep(String message) {
        sendMessageToServer("♂" + message);
        playSound("beep_1_20", 1);
    }

    public DispatchListener getRideListener() {
        return dispatchListener;
    }

    /**
     * Drops the head and cancels the order notice once the queue is empty.
     */
    public void removeOldestNotification() {
        if (!pendingList.isEmpty()) {
            pendingList.remove(0);
        }
        if (pendingList.isEmpty()) {
            cancelNotification(notificationId);
        }
        logDebug("remove oldest notification pop.");
    }

    /**
     * ★ text through sendMessageToServer with the beep_712_1 sound.
     */
    public void showEventMessage(String message) {
        sendMessageToServer("★" + message);
        playSound("beep_712_1", 1);
    }

    public MapListener getMapListener() {
        return mapListener;
    }

    public void clearPendingData() {
        pendingData = null;
    }

    /**
     * workId is written under svcId.
     */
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
     * Cancels and removes the timer; an unknown name does nothing.
     */
    public void cancelTimer(String name) {
        CountDownTimer timer = timers.get(name);
        if (timer != null) {
            Log.d("DPH_TIMER", "remove Timer: \t" + name);
            timer.cancel();
            timers.remove(name);
        }
    }

    public DphListener getVoiceListener() {
        return commandListener;
    }

    /**
     * Removes the first entry with this work id and cancels the order notice once the queue is
     * empty.
     */
    public void removeWorkNotification(String workId) {
        removeNotificationByWorkId(workId);
        if (pendingList.isEmpty()) {
            cancelNotification(notificationId);
        }

    }

    /**
     * Notification click: posts a debug record, then requests the order list when not busy, no
     * popup is shown and the duty state allows; the fence flag is cleared otherwise.
     */
    public void handleNotificationClick(JSONObject table) throws JSONException {
        JSONObject args = new JSONObject();
        args.put("action", "notification_click");
        BaseUpCommand debugCommand = CommandFactory.buildDebugJson("dbg", "ggs", "DBG_LWID", args, false, true);
        EventBus.getDefault().post(debugCommand);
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
     * Removes only the first entry with this work id. It removes through the list and breaks at
     * once, so the iterator is not used after the list changed.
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
        if (pendingList.isEmpty()) {
            cancelNotification(notificationId);
        }
        logDebug("remove notification & pop with work id. (" + workId + ")");
        return removed;
    }

    /**
     * Posts a local dph command through postToMain, so it runs after the current handler returns.
     * STS reaches DphStatusTask, METER handleRecordState, LINK and other ackCommands names the
     * duty handlers.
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

    /**
     * Outbound text command; svcId fills the BaseUpCommand's command slot, with dph as its
     * service.
     */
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

    public void sendPathCmd(String cmd, String detail) {
        if (detail.equals(""))
            sendGgsCmd(cmd);
        else
            sendGgsCmd(detail + "/" + cmd);
    }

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
        HandlerCompat.postDelayed(mainHandler, () -> handleSystemMessage(outer), delayedTasks, delaySec * 1000);
    }

    public ActionCallback getCallbackListener() {
        return actionListener;
    }

    public void sendUpCmdJson(String svcId, String cmd, JSONObject data) {
        eventBus.post(new BaseUpCommand("sBaseUpCmdJson", svcId, cmd, data.toString(), false));
    }

    public void sendEncryptedCmd(String detail) {
        sendCmdStr("ggs", true, detail);
    }

    /**
     * Drops the delayed tasks on mainHandler (the waits queued by scheduleWait, a work notice's
     * clear). The commands routed on it stay queued: a trip's BA1CS posts its STS behind the
     * eta_dur that came with it, whose cancel would otherwise drop it. delayHandler is not touched
     * here.
     */
    public void cancelPendingTasks() {
        mainHandler.removeCallbacksAndMessages(delayedTasks);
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
        GlobalState.dutyStatusLive.postValue(-5);
        Log.d(tag, s);
        eventBus = EventBus.getDefault();
        eventBus.register(this);
        locationHelper = MessageWriter.getInstance(this);
        dataStore = LogWriter.getInstance(this);
        socketHelper = PostLogWriter.getInstance(this);

        initEventThread();
        initTimerThreads();
        AudioRecorder.deleteOldRecordings(this);
        s = "DPH_VARS";
        disposable = CoroutineScopeKt.CoroutineScope(Dispatchers.getIO().plus(coroutineScope));

        prefs = this.getSharedPreferences(s, 0);
        SettingsStore.loadSettings(prefs);

        if (MainApplication.Companion.getInstance().getNotification() == null) {
            this.stopSelf();
        }

        GlobalState.mapLayerMode = 1;

        new WarmUpTask(this.getApplicationContext());
        new RangeSetTask(this).execute();

        eventBus.post(new EventMessage(JsonMessages.dphCommand("MJ", "")));
        eventBus.post(new EventMessage(JsonMessages.buildMsgCommand("UPDATE", GlobalState.scoreText, GlobalState.serverTag)));
        eventBus.post(new EventMessage(JsonMessages.buildCommand("system", "ASK_UPLOAD_RECORD_LIST", "")));
        BulletinMessageDao.getInstance(this.getApplicationContext()).deleteExpired();
        ((LocationManager) getSystemService(LOCATION_SERVICE)).requestLocationUpdates(
                LocationManager.GPS_PROVIDER, 0, 0, locationListener, Looper.getMainLooper());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        running = false;
        mainHandler.removeCallbacksAndMessages(null);
        mainHandler.getLooper().quitSafely();
        eventHandler.getLooper().quitSafely();
        GlobalState.extraInfo = null;
        pendingList.clear();
        delayHandler.removeCallbacksAndMessages(null);
        eventBus.unregister(this);
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(locationListener);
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
        JobKt.cancel(disposable.getCoroutineContext(), null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (running) {
            prefs = this.getSharedPreferences("DPH_VARS", 0);
            SettingsStore.loadSettings(prefs);
        }
        running = true;
        ((MainApplication) getApplication()).postKeepAliveNotification(this);
        return START_REDELIVER_INTENT;
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onStatusUpdates(AppEvent event) {
        String type = event.type;
        switch (type) {
            case "sts_gps_ok":
                GlobalState.messageCursor = event.code;
                sendStatusCmd("GPS", String.valueOf(event.code));
                sendStatusCmd("STS", "");
                break;
            case "sts_socket_ok":
                GlobalState.routeStep = event.code;
                sendStatusCmd("CONN", String.valueOf(event.code));
                sendStatusCmd("STS", "");
                break;
            case "SET_GPS_FAKE_LOCATION":
                // The fake GPS screen has put its position in filteredLatitude / filteredLongitude.
                GlobalState.useFilteredLocation = event.code == 1;
                break;
        }
    }

    /**
     * The device's GPS: each fix is kept as the raw position and handed on as GPS_UPDATE; the GPS
     * state ("sts_gps_ok": 1 while fixes come, 0 with the provider off) is reported when it
     * changes; the provider turning off and on sends GPS_DISABLED and GPS_ENABLED.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            GlobalState.rawLatitude = location.getLatitude();
            GlobalState.rawLongitude = location.getLongitude();
            eventBus.post(WorkTracker.Companion.buildPayload(location));
            if (GlobalState.messageCursor != 1) eventBus.post(new AppEvent("sts_gps_ok", 1));
        }

        @Override
        public void onProviderDisabled(String provider) {
            eventBus.post(new EventMessage(JsonMessages.buildCommand("system", "GPS_DISABLED", "")));
            eventBus.post(new AppEvent("sts_gps_ok", 0));
        }

        @Override
        public void onProviderEnabled(String provider) {
            eventBus.post(new EventMessage(JsonMessages.buildCommand("system", "GPS_ENABLED", "")));
        }
    };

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

        AppCompatDelegate.setDefaultNightMode(-1);
        MqttManager.getInstance();
        MqttManager.destroyInstance();
        ChatManager.getInstance().finish();
        cancelNotification(CODE_ABORT);
        this.stopSelf();
    }

    public CountDownTimer getTimer(String name) {
        return timers.get(name);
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

    public void sendRequest2(String workId, String cmd, String seq,
                             TripPointTask.PointListener pointListener) {
        try {
            new TripPointTask(workId, cmd, seq, pointListener).start();
        } catch (JSONException e) {
            TripPointTask.logBuildError(e, workId, cmd, seq);
        }
    }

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
        playRawSound("cmd_bc_voice");
    }

    public void setRideListener(DispatchListener listener) {
        dispatchListener = listener;
    }

    public void playVoiceBd() {
        playRawSound("cmd_bd_voice");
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
        playRawSound("offcar_voice");
    }

    public void setChatListener(CallbackListener listener) {
        callbackListener = listener;
    }

    public boolean isBusy() {
        if (callbackListener != null && callbackListener.isOnline())
            return true;
        if (commandListener != null && commandListener.isBusy())
            return true;
        return false;
    }

    public void sendBookCmd(String cmd, boolean isMark, String jsonInfo) {
        sendUpJson("book", cmd, isMark, jsonInfo);
    }

    public void playOnCarVoice() {
        playRawSound("oncar_voice");
    }

    public void setAuxListener(AuxListener listener) {
        auxListener = listener;
    }

    public void notifyAuxEnd() {
        if (auxListener != null) {
            auxListener.onDone();
        }
    }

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
        if (lastAckTime + timeoutMs < System.currentTimeMillis()) {
            GlobalState.setLastHeartbeatTime(System.currentTimeMillis());
            GlobalState.setSmoothedSpeed(distance);
            notifyNewWork(jsonObject);
        } else {
            if (distance < GlobalState.getSmoothedSpeed() && distance < 3000) {
                GlobalState.setLastHeartbeatTime(System.currentTimeMillis());
                GlobalState.setSmoothedSpeed(distance);
                notifyNewWork(jsonObject);
            }
        }
    }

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
        // activeWorkId is read here and below before resetState, which can clear it to "".
        sendEncryptedCmd("A6/" + GlobalState.activeWorkId + "/" + DateFormats.formatCompactNow());
        sendStatusCmd("METER", "9");
        playAlertBeep("感謝乘客搭乘");
        GlobalState.notifyManager.clear();
        String address = "";
        if (GlobalState.stopList != null && !GlobalState.stopList.stops.isEmpty() && !((Stop)GlobalState.stopList.stops.get(0)).address.isEmpty()) {
            address = ((Stop)GlobalState.stopList.stops.get(0)).display;
        } else if (GlobalState.lastPayload != null && GlobalState.lastPayload.isEmpty() == false) {
            address = GlobalState.lastPayload;
        }
        if (mapListener != null && GlobalState.isCarpool()) {
            mapListener.onHideMap();
        }
        if (dispatchListener != null) {
            dispatchListener.onDispatchMessage(GlobalState.activeWorkId, address);
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("rateWorkid", GlobalState.activeWorkId);
        editor.putString("rateInfo", address);
        editor.commit();
        if (GlobalState.pointsText.equals("1")) {
            ChatDatabase database = new ChatDatabase(this);
            database.open();
            database.finishRoom(GlobalState.activeWorkId, false);
            database.close();
            ChatManager.getInstance().clearExpireChatMsg();
            ChatManager.getInstance().checkChatIconState();
        }
        // Must follow the rating and chat steps, because it replaces stopList and can clear
        // activeWorkId.
        resetState();
        this.playOffCarVoice();
        this.postToMain(JsonMessages.buildCommand("system", "stop_record", ""));
        if (this.mapListener != null) {
            this.mapListener.onMapClick();
        }
        this.notifyRideEnd();
    }

    public void setInfoListener(ErrorCallback listener) {
        infoListener = listener;
    }
}
