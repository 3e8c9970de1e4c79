package com.zalsalix.onedrv.onedrive.services;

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
import bid.BidTask;
import app.bid.WorkMessageTask;
import app.bid.DispatchOrderCommand;
import app.bid.WorkEtaCommand;
import app.bid.WorkPushRetryTask;
import app.bid.RecommendCommand;
import app.bid.TtsCommand;
import app.bid.BookListCommand;
import app.bid.ShowMessageCommand;
import app.bid.BidStartTask;
import app.bid.AutoBidTask;
import app.bid.BidRequestTask;
import android.app.Service;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.util.Log;

import androidx.fragment.app.Fragment;

import b9.c_2;
import com.zalsalix.onedrv.onedrive.MainActivity;

import java.util.HashMap;
import java.util.HashSet;
import org.json.JSONException;
import org.json.JSONObject;
import app.net2.TripPointTask;
import app.net2.AudioRecorder;
import app.net2.JsonMessages;
import app.net2.DateFormats;
import app.net2.TripState;

import app.dph.DphStatusTask;
import app.fare.VoucherQueryTask;
import fragments.DispatchFragment;
import meter.MeterState;
import popup.PopupInfo;
import app.state.GlobalState;
import app.state.SettingsStore;
import trip.TripInfo;
import events.AppEvent;
import logging.Logger2;

import t8.u0_2;
import t8.w0_2;

/**
 * Android service that receives server commands as JSON, routes them by command name and duty
 * status, and keeps shared driver state in GlobalState.
 */
public class DphTaskManager extends Service {
    /**
     * Volatile because it is read and written from more than one thread; updatePopupState resets
     * it to 0 when there is no popup info.
     */
    public static volatile int popupState;
    public static int notificationId = 110000;
    private final String tag = DphTaskManager.class.getSimpleName();

    private static final String sPhoneNumber = "555010";

    private MeterListener meterListener;
    private MapListener mapListener;
    private ChatListener chatListener;
    private PaymentListener paymentListener;
    private TripListener tripListener;
    private c_2 eventBus;
    MediaPlayer soundPlayer;
    MediaPlayer alertPlayer3;
    AudioRecorder audioHelper;
    boolean alertPlaying;
    private StatusListener statusListener;
    private ZoneListener zoneListener;
    private PopupListener popupListener;
    private UiCallback uiCallback;
    private OrderListener orderListener;
    private final HashSet<String> ackCommands = new HashSet<>();
    private final HashMap<String, CountDownTimer> timers;

    u0_2 coroutineScope = w0_2.a(null);
    private t8.K_2 disposable = null;
    SharedPreferences prefs;
    private CallbackListener callbackListener;
    TripPointTask.PointListener bindingListener;

    /**
     * Implemented by the UI. It may be absent, so most calls here check for null first;
     * showFragment does not and needs it set.
     */
    public interface UiCallback {
        void showToast(String message);

        void refreshView();

        void closeDialogs();

        void onCommand(String cmd, JSONObject data);

        void showMessage(String message);

        void showWarning(String message);

        void showFragment(Fragment fragment);

        int getCurrentPage();

        void showStatus(String text);

        void onServiceReady();

        void onDisconnected();

        void onPopup(PopupInfo info);

        void onPowerCut(String message);

        void showDialog(String title, String message, String action);

        void showOrder(String text1, String text2, String text3, String text4, String text5);

        void setOnlineState(boolean online, String message);

        void onShowNote(String type, String message);

        void dismissAll2();

        void showNotice(String title, String message);

        void onTripUpdate(TripInfo info);

        void showProgress(String title, String message, int progress);

        void playVoice(String name);

        void showDialogFragment(androidx.fragment.app.n_2 dialog, String dialogTag);

        void onLogout();

        void onRefresh();

        void onFareUpdate(MeterState.Snapshot snapshot);

        void showMainPage();

        void onPushData(JSONObject data);

        void showAlert(String title, String message);
    }

    /**
     * Listener for remote sync and session events. updatePopupState calls flushRemote only when
     * both this and uiCallback are set.
     */
    public interface CallbackListener{
        void onInit(String deviceUdid, String orderName);

        void flushRemote();
        boolean isOnline();
        boolean isAvailable(String tag);
        void onMessage(String str1,String str2,String str3);

        String getPayMode();
    }

    /**
     * Releases any player still held before creating the next one, so only one sound player exists
     * at a time. Stream type 3 is AudioManager.STREAM_MUSIC.
     */
    private void playRawSound(String name) {
        Uri uri = Uri.parse("android.resource://" + getPackageName() + "/raw/" + name);
        if (soundPlayer != null) {
            soundPlayer.reset();
            soundPlayer.release();
            soundPlayer = null;
        }
        soundPlayer = MediaPlayer.create(this, uri);
        soundPlayer.setAudioStreamType(3);
        soundPlayer.setOnPreparedListener(mp -> mp.start());
        soundPlayer.setOnCompletionListener(mp -> onSoundCompleted(mp));
    }

    /**
     * Commands flagged with info.ack "1" are dropped. Names listed in ackCommands are routed by
     * duty status; all others are routed by name alone. A missing "info" or "data" object throws
     * JSONException to the caller.
     */
    private void dispatchCommand(JSONObject cmd) throws JSONException {
        Log.d(tag, "sts_dph_state:" + GlobalState.dutyStatus);
        Log.d(tag, "sDphProcessDownCmd: " + cmd.toString());

        if(cmd.getJSONObject("info").optString("ack").equals("1"))
            return;
        String cmdName = cmd.getJSONObject("data").getString("cmd");
        if(cmdName.equals("T")){
            String flag = cmd.getJSONObject("data").getString("argStr");
            Log.d(tag, "TFlag:" + flag);
        }
        if (ackCommands.contains(cmdName))
            handleStateCommand(cmd, cmdName);
        else
            routeCommand(cmd);
    }

    private void handlePopup(JSONObject jsonObject) {
        processPopupQueue();
    }
    /**
     * Listeners are cleared before stop and release so no prepared or completion callback runs on
     * a released player. alertPlaying is reset even when no player exists.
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
     * Unknown command names fall through to default and are ignored. "Bd" and "Bd2" are handled
     * here by work-push tasks, while the per-mode handlers treat the same names as cancel and
     * finish.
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
                onAnswerRequest(cmd);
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
                onSendReply(cmd);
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
                onMeterUpdate(cmd);
                break;
            case "METER_TRIGGER":
                onMeterTrigger(cmd);
                break;
            default:
                break;
        }

    }



    /**
     * The notification is cancelled before parsing. argStr is read as an int for every press type,
     * so a non-numeric or missing argStr throws before the switch and nothing is dispatched, even
     * for "B1", which does not use the value.
     */
    private void handleProductRequest(JSONObject cmd) {
        try {
            DphTaskManager.this.cancelNotification(notificationId);
            String pressType = cmd.getJSONObject("data").getString("type" );
            int pressValue = cmd.getJSONObject("data").getInt("argStr" );

            switch (pressType){
                case "B1":
                    // Audio stops before the auto popup handler runs.
                    stopAudioPlayer();
                    AutoPopupHandler.handlePress(this,  cmd.getJSONObject("data"));

                    break;
                case "BP":
                    BookingResultSender.handlePress(this,  pressValue, cmd);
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
                    BookingPush.Companion.handlePress(this,  cmd, pressValue,disposable);

                    break;
                case "B2":
                    BasicPopupHandler.handlePress(this,  pressValue);
                    break;
                case "P1":
                case "Px":
                    OneRenraLorHandler.handlePress(this,  pressValue);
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
     * Stops recording only when a recorder exists.
     */
    private void cancelPendingTask() {
        if( audioHelper != null )
            audioHelper.stopRecording();
    }

    /**
     * The duty status is first set to -5 (unlinked). It moves to -4 (linking) only when the link
     * is already up; then the version, driver id and A1CS requests go out under a 20-unit
     * waitBA1CS wait. Otherwise the service waits on waitLink. Both the plain field and the live
     * value change together, and STS is sent either way.
     */
    private void initLinkState() {
        cancelPendingTasks();
        GlobalState.dutyStatus = -5;
        GlobalState.dutyStatusLive.l(-5);
        if (GlobalState.linkState == 1) {
            GlobalState.dutyStatus = -4;
            GlobalState.dutyStatusLive.l(-4);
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
     * PWRCUT sets duty status -6, which no case of the switch below matches, so a power-cut
     * command gets no further state handling.
     */
    private void handleStateCommand(JSONObject cmd, String cmdName) throws JSONException {
        if (cmdName.equals("PWRCUT")) {
            Logger2.log("RECV PWRCUT");
            GlobalState.powerOn = false;
            GlobalState.powerCut = true;
            GlobalState.dutyStatus = -6;
            GlobalState.dutyStatusLive.l(-6);
            // Tells the event bus to toggle the socket with argument 0.
            eventBus.i(new AppEvent("TOGGLE_SOCKET", 0));
            try {
                // If "msg" is missing, the exception skips the alert, and powerCutMessage keeps
                // its previous value for the warning and onPowerCut.
                GlobalState.powerCutMessage = cmd.getJSONObject("data").getString("msg");
                showAlertMessage(GlobalState.powerCutMessage);
            } catch (JSONException e) {
                Logger2.d(e);
            }
            showWarningMessage("車機已關機，請於設定畫面重新開機");
            sendStatusCmd("STS", "");
            if (uiCallback != null) {
                uiCallback.onPowerCut(GlobalState.powerCutMessage);
            }
        }
        // Route by duty status; while on duty, by dispatch mode
        switch (GlobalState.dutyStatus) {
            case -5:
                handleUnlinkedCommand(cmd, cmdName);
                break;
            case -4:
                handleLinkingCommand(cmd, cmdName);
                break;
            case -3:
                handleStandbyCommand(cmd, cmdName);
                break;
            case -2:
                handleQueueCommand(cmd, cmdName);
                break;
            case -1:
                handleIdleCommand(cmd, cmdName);
                break;
            case 0:
                handleOnDutyCommand(cmd, cmdName);
                break;
            case 1:
                // While on duty (status 1), dispatch modes 4 and any unlisted values are ignored.
                switch (GlobalState.dispatchMode) {
                    case 0:
                        handleBoardingCommand(cmd, cmdName);
                        break;
                    case 1:
                        handleMeetingCommand(cmd, cmdName);
                        break;
                    case 2:
                        handleBookingCommand(cmd, cmdName);
                        break;
                    case 3:
                        handleDispatchCommand(cmd, cmdName);
                        break;
                    case 5:
                        handleExitCommand(cmd, cmdName);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    private void acquireWakeLock() {
        // FULL_WAKE_LOCK | ACQUIRE_CAUSES_WAKEUP, held for 15 seconds
        ((PowerManager) getSystemService("power")).newWakeLock(268435482, "TAG").acquire(15000L);
    }

    private void showFragment(){
        uiCallback.showFragment(new DispatchFragment());
        sendStatusCmd("STS","");
    }


    /**
     * Booking mode handles BA3 (wait abort) but not BA2; the meeting mode handler has the reverse.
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
            new BidTask(DphTaskManager.this,cmd).processBid();

        }else if(cmdName.equals("Bx2")){
            new BidRequestTask(DphTaskManager.this,cmd).processBid();
        }else if(cmdName.equals("T")){
            // A missing argStr leaves the status empty; no branch matches, but STS is still sent.
            String argStatus = "";
            try {
                argStatus = cmd.getJSONObject("data").getString("argStr");
            } catch (JSONException e) {
                Logger2.d(e);
            }
            if(argStatus.equals("waitHurry")) {
                // The hurry flag is kept in prefs under "sts_show_hurry", not only in memory.
                GlobalState.chatUnread = 1;
                SettingsStore.putInt2(prefs, "sts_show_hurry",GlobalState.chatUnread);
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
     * If either field fails to parse, scoreText keeps its previous value and the checks below use
     * it.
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

        // When the activity is not active, is mid-rotation or has no callback, the update is
        // posted to the main thread as an UPDATE message instead of being shown here.
        if( !MainActivity.isActive || MainActivity.orientationChanged || uiCallback == null) {
            postToMain(JsonMessages.buildMsgCommand("UPDATE", GlobalState.scoreText, GlobalState.serverTag));
        }else {
            if ("2".equals(GlobalState.scoreText)) {
                // Score "2" sets test mode and goes offline before the note is shown.
                GlobalState.isTestMode=true;
                switchToOffline();
            }

            uiCallback.onShowNote(GlobalState.scoreText, GlobalState.serverTag);
        }
    }
    /**
     * Synchronized so popupState and the dismiss and flush steps are not interleaved between
     * threads.
     */
    synchronized private void updatePopupState(){
        if(GlobalState.extraInfo == null) {
            popupState = 0;
            Log.d("POPUP_INFO","popupState = no push & no popup info");
        }else{
            if(uiCallback != null) {
                uiCallback.dismissAll2();
                if(callbackListener != null) callbackListener.flushRemote();
            }
        }
    }
    private void handleB1(JSONObject cmd) throws JSONException {
        new BidStartTask(DphTaskManager.this,cmd).startBid();

    }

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
                new BidTask(DphTaskManager.this,cmd).processBid();
                break;
            case "Bx2":
                new BidRequestTask(DphTaskManager.this,cmd).processBid();
                break;
            case "T":
                // optString returns "" when argStr is absent, so no branch runs.
                String argStatus = cmd.getJSONObject("data").optString("argStr","");
                switch (argStatus) {
                    case "waitA2":
                        // Unlike the two cases below, waitA2 only warns and sends no STS.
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

    private void sendPayWidFix(){
        sendCmdStr("ggs", false, "APAYWidIsAFix/" + GlobalState.mapTile);
    }

    /**
     * Retries at once with no delay while retryCount is below 3. Starting from 0, that is at most
     * 4 attempts; the last failure is silent.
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

            public void handleVoucher(VoucherQueryTask.VoucherInfo info)
            {
                TripState s = GlobalState.getSettingsStore();

                // Nothing is stored unless the voucher carries a pay id. Each other field is
                // written only if present.
                if(info.hasPayId()) {
                    if(info.hasPayId()) s.setPaymentId(DphTaskManager.this,info.getPayId());
                    if(info.hasTrip()) s.setTripType(DphTaskManager.this,info.getTrip());
                    if(info.hasTransTime())
                        s.setBh5(DphTaskManager.this,
                        info.getTransLat(),
                        info.getTransLon(),
                        info.getTransTime());
                    if(info.hasOffTime())
                        s.setOffCar(DphTaskManager.this,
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
     * Sends the "Ap//" zone removal, sets fareType 1 and waits 20 units on waitBAp before showing
     * the GPS notice.
     */
    private void handleRemoveZone(JSONObject cmd) {
        sendEncryptedCmd("Ap//");
        GlobalState.fareType = 1;
        scheduleWait(20L, "waitBAp");
        showEventMessage("GPS資料來源有問題，自動除班");
        sendStatusCmd("STS","");
    }

    /**
     * Handles a B2 reservation offer. It rejects with "x" when a dispatch mode is already set and
     * with "-6" when the order stage is idle. Otherwise it either accepts at once (timeout 0) or
     * shows a popup that expires after timeout seconds.
     */
    private void handleBidRequest(JSONObject info) {
        try {
            JSONObject data = info.getJSONObject("data");
            final String work_id = data.getString("bid_workid");
            SettingsStore.putString2(prefs, "bid_workid", GlobalState.mapTile);

            sendGgsCmd("AB2/" + GlobalState.mapTile + "/" + DateFormats.formatCompactNow());

            if (GlobalState.dispatchMode > 0) {
                sendGgsCmd("At/" + work_id + "/x/" + DateFormats.formatCompactNow());
                showWarningMessage("已有確認單，不搶答");
                return;
            }

            if (GlobalState.isOrderStageIdle()) {
                sendGgsCmd("At/" + work_id + "/-6/" + DateFormats.formatCompactNow());
                showWarningMessage("載客不接受派車");
                // The idle rejection also resets state; the "x" rejection above does not.
                resetState();
                return;
            }

            GlobalState.mapTile = work_id;

            // Pending tasks are cancelled and mode 0 is set before the offer is parsed. A parse
            // failure after this point leaves that state in place.
            cancelPendingTasks();
            GlobalState.dispatchMode = 0;
            GlobalState.lastPayload = data.getString("bid_msg_B2");
            // Coordinates arrive as integers scaled by 1,000,000, e.g. 25033000 becomes 25.033.
            double gpsx = data.getLong("bid_gpsx") / 1000000.0;
            double gpsy = data.getLong("bid_gpsy") / 1000000.0;
            Log.d(tag, gpsx + ", " + gpsy);
            GlobalState.latitudeText = String.valueOf(gpsx);
            GlobalState.longitudeText = String.valueOf(gpsy);

            int timeout = data.getInt("timeout");
            // A timeout of 0 means direct dispatch: the offer is accepted with "1" and duty status
            // goes to 1 without any popup or timer.
            if (timeout == 0) {
                sendGgsCmd("At/" + GlobalState.mapTile + "/1/" + DateFormats.formatCompactNow());
                showStarMessage(GlobalState.lastPayload);
                showWarningMessage("直接出車");
                GlobalState.dutyStatus = 1;
                GlobalState.dutyStatusLive.l (1);
                GlobalState.dispatchMode = 0;
                GlobalState.fareType = 0;
                fireWorkReady();
                sendStatusCmd("STS","");
                return;
            }

            // datetime must hold at least 12 digits in yyyyMMddHHmm order and becomes "yyyy/MM/dd
            // HH:mm". A shorter string throws StringIndexOutOfBoundsException, which the
            // JSONException catch does not handle.
            String datetime = data.getString("datetime");
            String dateTimeText = datetime.substring(0, 4) + "/" + datetime.substring(4, 6) + "/" + datetime.substring(6, 8);
            dateTimeText += " " + datetime.substring(8, 10) + ":" + datetime.substring(10, 12);

            showStarMessage("預約時間：" + dateTimeText + "\n" + GlobalState.lastPayload);
            int expire = info.getJSONObject("data").getInt("timeout");
            // Expiry is in epoch seconds, e.g. timeout 30 gives now plus 30 seconds. The timer
            // below runs for the same 30 × 1000 = 30000 ms.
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
            // The tick interval equals the total time, so only onFinish does work.
            CountDownTimer timer = new CountDownTimer(expire * 1000L, expire * 1000L) {
                final String workId = data.getString("bid_workid");
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    // On expiry, a synthetic PP command (value "7", type "B2") is sent only if no
                    // dispatch mode has been set since.
                    if (GlobalState.dispatchMode <= 0) {
                        JSONObject ppMsg = JsonMessages.buildTypedCommand("PP", "7", "B2");
                        dispatchObject(DphTaskManager.this,ppMsg);
                    }
                }
            };
            // Timers are keyed by work id so they can be looked up for that offer later.
            timers.put(data.getString("bid_workid"), timer);

            timers.get(data.getString("bid_workid")).start();

            processTask(popInfo2);

            int buzMode = data.optInt("buz_param", 0);
            // buz_time is required. If it is missing, the exception comes after the timer has
            // started and the popup was queued, so neither is undone. The flag passed is true when
            // buz_param is absent or 0, or when buz_time is 0.
            int buzDuration = data.getInt("buz_time");
            playSuccessBeep(buzMode == 0 || buzDuration == 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
