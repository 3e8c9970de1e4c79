package com.zalsalix.onedrv.onedrive.services;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.MainApplication;
import com.zalsalix.onedrv.onedrive.chatting.utils.ChatManager;
import com.zalsalix.onedrv.onedrive.ui.DphPopupActivity;
import java.util.HashMap;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import chat.store.ChatDatabase;
import app.analytics.CommandFactory;
import app.analytics.MeterCommands;
import delivery.DeliveryEvent;
import app.bid.DriverStatusReport;
import app.bid.PlanCheckTask;
import events.EventHub;
import app.fare.MeterAmountUploadTask;
import logging.Logger2;
import app.bid3.BidTask;
import app.bid3.WakeBid;
import payment.CashPaymentTask;
import driver.register.PakJoinInfo;
import app.state.BookingMessages;
import app.state.GlobalState;
import app.log.LocalStore;
import app.support.ActivityLifecycleTracker;
import app.task2.KeyPromptTask;
import tasks.MeterListTask;
import app.task2.MeterOfferTask;
import app.task2.MeterPromptTask;
import tasks.WidEndTask;
import app.net2.AudioRecorder;
import app.net2.DateFormats;
import app.net2.JsonMessages;

public class DphTaskManager extends Service {

    public static int notificationId = 110000;
    public interface ReadyCallback {
        void onReady();
    }

    public interface DphUiCallback {
        void dismissAll();

        void setBusy(boolean z, String str);

        void showNotice(String str);

        void showFragment(Fragment fragment);

        void showResult(DeliveryEvent.Item item);

        void clearDialogs();

        void resetUi();

        void showAlert(String title, String msg);

        void showConnAlert(String msg);

        void showRiderAlert(String title, String msg);

        void onButtonAction(String key);

        void onOrder(BidTask order);

        void onPair(PakJoinInfo pairInfo);

        void onStatusShow(String status);

        void onStatusClear();

        void onUiReset();

        void onUiClear();

        void onNotify(String msg);

        void onMessage(String msgType, String route, String level);

        void onCommand(String cmd, JSONObject data);

        void clearScreen();

        void showJson(JSONObject data);

        void showStatus(String statusText);

        int getState();

        void showDetail(String first, String second, String third, String fourth, String fifth);

        void showTimedMessage(String title, String msg, int seconds);

        void showDialog(androidx.fragment.app.n_2 manager, String tag);

        void refreshUi();

        void showPrompt(String title, String msg);
    }

    public static int CODE_RETRY = 110004;

    private final String tag = DphTaskManager.class.getSimpleName();
    private final IBinder binder;

    private Handler eventHandler;
    private Handler mainHandler;
    private Handler timeoutHandler;

    private EventHub eventBus;
    private final HashMap timers;

    private ErrorCallback infoListener;
    private ReadyCallback authListener;
    private AuxListener auxListener;
    private AlertListener alertListener;
    private DataListener messageListener;
    private DoneListener bidCallback;
    private RefreshCallback alertCallback;
    private FlagListener alarmListener;
    private ExitCallback exitCallback;
    private DphListener commandListener;
    private DispatchListener dispatchListener;
    private DphUiCallback uiCallback;
    private MapListener mapListener;

    private ActionCallback actionListener;

    AudioRecorder audioHelper;

    /**
     * Handles an "M2" command. It acknowledges the wid as "AM2", beeps, builds a popup with an
     * absolute expiry, starts a timer keyed by wid, then hands the popup to processTask. A missing
     * field is printed and skips every later step, so the acknowledgement can go out with no timer
     * or popup.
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
            playStarBeep(itemObj.getString("msg"));

            // Expiry is in epoch seconds, not milliseconds. For example, 5,000,000 ms now with a
            // timeout of 30 gives 5,000 + 30 = 5,030.
            msgJSON.put("expiration_time", (((long)System.currentTimeMillis()/1000) + itemObj.getInt("timeout")));
            msgJSON.put("title",        itemObj.getString("svcName"));
            msgJSON.put("msg",          itemObj.getString("msg"));
            msgJSON.put("workid",       itemObj.getString("wid"));
            // The puts below go onto the object applyKeyActions returns, so svcid, type and json
            // are added after its changes.
            msgJSON         = applyKeyActions(itemObj, msgJSON);
            // A message without "info" throws here, after the acknowledgement and beep, so no
            // timer is started.
            msgJSON.put("svcid",        message.getJSONObject("info").getString("svcid"));
            msgJSON.put("type",         "M2");
            msgJSON.put("json",         message);

            // The tick interval equals the whole timeout, so only onFinish fires.
            timers.put(itemObj.getString("wid"), new CountDownTimer(itemObj.getInt("timeout") * 1000, itemObj.getInt("timeout") * 1000) {
                @Override
                public void onFinish() {
                    // On expiry a "PP"/"7" command tagged "M2" goes back through postToMain.
                    DphTaskManager.this.postToMain(JsonMessages.buildTypedCommand("PP", "7", "M2"));
                }

                public void onTick(long millisUntilFinished) {
                }
            });
            ((CountDownTimer) timers.get(itemObj.getString("wid"))).start();
            // The timer is already running before processTask sees the popup.
            processTask(msgJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both fields are read before any side effect, so a malformed event throws without notifying,
     * acknowledging or resetting anything.
     */
    private void handleWorkFinished(JSONObject workEvent) throws JSONException {
        String msg      = workEvent.getJSONObject("data").getString("msg");
        String workId   = workEvent.getJSONObject("data").getString("workid");
        this.notifyUser(msg);
        // The work is acknowledged as "ABd2" before local state is cleared.
        this.sendGgsCmd("ABd2/"+workId+"/");
        GlobalState.dispatchMode = 0;
        stopAudioPlayer();
        sendStatusCmd("METER", "9");
        if(this.uiCallback != null){
            this.uiCallback.setBusy(false, "");
        }
        boolean isInFront = MainApplication.Companion.getInstance().isInForeground();
        // The notification is cancelled only when the app is in the background. In the foreground
        // it stays until something else removes it.
        if(!isInFront) {
            removeOldestNotification();
            NotificationManager notificationManager  = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(notificationId);
        }
        GlobalState.extraInfo = null;

        if (this.commandListener != null) {
            this.commandListener.onDismiss();
        }
        // The chat room is closed under GlobalState.mapTile, not under the workid from this event.
        if(GlobalState.pointsText.equals("1")) {
            ChatDatabase mChatDB = new ChatDatabase(this);
            mChatDB.open();
            mChatDB.finishRoom(GlobalState.mapTile, false);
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
     * The list is cleared before parsing. A bad entry therefore leaves only the ids read before
     * it, and an unparsable store leaves the list empty.
     */
    private void loadSvcIds() {
        GlobalState.notifyList.clear();
        try {
            String          saveJsonString = LocalStore.getInstance(this).getSvcIdJson();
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
     * the caller. key1 to key4, msg, workid, showmode and timeout are required, and a missing one
     * throws before the timer starts.
     */
    private void handleBookZ(JSONObject message) throws JSONException {
        JSONObject	        subJSON         = message.getJSONObject("data");
        JSONObject          msgJSON         = new JSONObject();

        msgJSON.put("expiration_time", (((long)System.currentTimeMillis()/1000) + message.getJSONObject("data").getInt("timeout")));
        msgJSON.put("msg",          subJSON.getString("msg"));
        msgJSON.put("key1",         subJSON.getString("key1"));
        msgJSON.put("key2",         subJSON.getString("key2"));
        msgJSON.put("key3",         subJSON.getString("key3"));
        msgJSON.put("key4",         subJSON.getString("key4"));
        // Read as "giveupKey" but written as "giveUpKey". The default text is used when the field
        // is absent.
        msgJSON.put("giveUpKey",    subJSON.optString("giveupKey", "放棄"));
        msgJSON.put("type",         "BOOK_Z_1");
        msgJSON.put("workid",       subJSON.getString("workid"));
        msgJSON.put("showMode",     subJSON.getString("showmode"));

        playStarBeep(subJSON.getString("msg"));
        JSONObject keyActionJSON;
        keyActionJSON = subJSON.optJSONObject("key1Action");
        // Each optional key action is marked "TAB" in place, which also changes the object inside
        // the incoming message.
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
                // Expiry posts the same "PP"/"7" command as M2, tagged "BOOK_Z_1".
                DphTaskManager.this.postToMain(JsonMessages.buildTypedCommand("PP", "7", "BOOK_Z_1"));
            }

            public void onTick(long millisUntilFinished) {
            }
        });
        ((CountDownTimer) timers.get(message.getJSONObject("data").getString("workid"))).start();
        processTask(msgJSON);
    }



    /**
     * A missing "msg" is logged and no notice is shown, but the status request is still sent.
     */
    private void handleStatusMessage(JSONObject response) {
        String msg = "";
        try {
            msg = response.getString("msg");
        } catch (JSONException e) {
            Logger2.log(e);
        }

        if(!msg.equals("")) {
            this.notifyUser(msg);
        }
        sendStatusCmd("STS", "");
    }


    /**
     * getLooper waits until the new thread's looper is ready, so the handler is never built on a
     * null looper.
     */
    private void initEventThread() {
        HandlerThread handlerThread = new HandlerThread("EvtThread");
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        this.eventHandler = new Handler(looper);
        this.eventHandler.removeCallbacksAndMessages(null);
    }

    /**
     * The "AZ0" acknowledgement goes out before the warning is built. A missing svcName or msg
     * still acknowledges but shows nothing.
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


    private void handleScheduleCancel(JSONObject messageEvent) {
        String msg = "";
        try {
            msg = messageEvent.getJSONObject("data").getString("msg");
        } catch (JSONException e) {
            Logger2.log(e);
        }
        // A missing or empty reason gives the short notice without a timestamp.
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
     * Both handlers share one looper. Work posted to mainHandler and timeout messages therefore
     * run one at a time on "TimerThread", not on the UI thread.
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
                // Only what == 1000 triggers the timeout. Any other message is ignored.
                if (msg.what == 1000) {
                    DphTaskManager.this.handleTimeout();
                }
            }
        };
        this.timeoutHandler.removeCallbacksAndMessages(null);
    }



    /**
     * An unknown cmd does nothing. "BWID_END" and "Mlist" run synchronously on the calling thread,
     * and the other tasks are started through execute().
     */
    private void dispatchCommand3(JSONObject itemObj) throws JSONException {
        final String action = itemObj.getJSONObject("data").getString("cmd");

        switch (action) {
            case "BWID_END":
                new WidEndTask(this, itemObj).run();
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
                handleBookingRequest(itemObj);
                break;
        }
    }



    private void handleNotifyMessage(JSONObject itemObj) throws JSONException {
        this.notifyUser(itemObj.getJSONObject("data").getString("msg"));
    }

    private void handleMdtUpdate(JSONObject response) throws JSONException {
        String displayTxt    = "";
        String mapDisplayTxt       = "";

        // optString returns "" for a missing "mdt", so nothing is shown.
        displayTxt   = response.getJSONObject("data").optString("mdt");
        if(!displayTxt.isEmpty()) {
            this.notifyUser(displayTxt);
        }

        mapDisplayTxt = response.getJSONObject("data").optString("msg", "");
        // An empty or missing msg keeps the previous lastTopicPayload.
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
     * match wins. Most of them release dataCollector, and every path where duty is ready or on
     * returns after its branch.
     */
    private void handleAwake(JSONObject response) throws JSONException {
        logWakeEvent(response);
        BidTask newBids = null;
        JSONObject itemObj = response.getJSONObject("data");

        String wid = itemObj.getString("wid");

        JSONObject checkIn = new JSONObject();
        checkIn.put("cmd", "Awake");
        checkIn.put("wid", wid);
        checkIn.put("ts",  DateFormats.formatCompactNow() );
        // "bk" is "0" in the foreground and "1" in the background.
        checkIn.put("bk", ActivityLifecycleTracker.isInForeground() ? "0" : "1");
        checkIn.put("st", GlobalState.dutyStatus);
        checkIn.put("mt", GlobalState.orderStage);
        checkIn.put("type", itemObj.optString("stage"));

        sendUpJson("dph", "ggs", false, checkIn.toString());
        newBids = new WakeBid(itemObj);
        String plan = itemObj.optString("baby");
        String idleCall = itemObj.optString("stage");

        if(GlobalState.isDutyReady() || GlobalState.isDutyOn()) {
            // For a driver ready with last status 1, a bar-one or bar-three bid is answered "d" at
            // once. Anything else is treated as an assigned order.
            if(GlobalState.getLastStatus() == 1 && GlobalState.isDutyReady()) {
                if (newBids.isBarOne()) {
                    newBids.notifyOn(this);
                    newBids.setAnswer("d");
                    BookingMessages.sendLdphFromTask(this, newBids);
                    return;
                } else if (newBids.isBarThree()) {
                    newBids.showOn(this);
                    newBids.setAnswer("d");
                    BookingMessages.sendLdphFromTask(this, newBids);
                    return;
                }
                this.handleAssignedOrder(response, newBids);
                return;
            } else if(!MainActivity.isActive && !DphPopupActivity.isActive) {
                // No screen in front: only check the distance of the offered order
                if((GlobalState.isOffDutyIdle() || GlobalState.isDutyModeFive()) && GlobalState.isOnDuty() && plan.equals("1")) {
                    checkWakeDistance(response, newBids);
                } else if ((GlobalState.isDutyReady() || GlobalState.isDutyBlocked()) && GlobalState.isOrderStageBusy()) {
                    checkWakeDistance(response, newBids);
                }
                GlobalState.dataCollector.release();
                return;
            } else if((GlobalState.isOffDutyIdle() || GlobalState.isDutyModeFive()) && GlobalState.isOnDuty() && plan.equals("1")) {
                // An embedded "pop" is answered "x" with reread set, and skips the list refresh.
                if(itemObj.has("pop")) {
                    JSONObject popBudy  = itemObj.optJSONObject("pop");
                    JSONObject input1   = new JSONObject();

                    input1.put("info", new JSONObject());
                    input1.put("data", popBudy);

                    BidTask newBids2      = new PlanCheckTask(this, input1).getPlanStatus();
                    newBids2.setAnswer("x");
                    newBids2.setReread(true);
                    BookingMessages.sendLdphFromTask(this, newBids2);
                    return;
                }
                GlobalState.dataCollector.release();
                this.postToMain(CommandFactory.buildGetListBidEvent(false, true).payload);
                return;
            } else if(GlobalState.isDutyReady() && GlobalState.isOrderStageBusy()) {
                // With a list popup or DphPopupActivity already showing, the wake is only released
                // and no new list is requested.
                if(GlobalState.isListDispatchPopupShowing() || DphPopupActivity.isActive) {
                    GlobalState.dataCollector.release();
                } else {
                    if(itemObj.has("pop")) {
                        JSONObject popBudy  = itemObj.optJSONObject("pop");
                        JSONObject input1   = new JSONObject();
                        input1.put("info", new JSONObject());
                        input1.put("data", popBudy);
                        new PlanCheckTask(this, input1).processPlanStatus();
                    } else {
                        GlobalState.dataCollector.release();
                        // This path passes the fence state, and the plan path above always passes
                        // false.
                        this.postToMain(CommandFactory.buildGetListBidEvent(GlobalState.isFenceActive(), false).payload);
                    }
                }
                return;
            } else if(DphPopupActivity.isActive) {
                GlobalState.dataCollector.release();
            }
        } else if (GlobalState.isDutyBlocked() && idleCall.equals("bid")) {
            this.showAndBeep("搶單", DateFormats.formatTimeNow() + " " + itemObj.optString("addr"), "beep_5_20");
        }
    }

    private void handleWorkLock(JSONObject response) throws JSONException{
        JSONObject rxBidData = response.getJSONObject("data");
        String subCmd = rxBidData.getString("sub_cmd");
        String workId = rxBidData.getString("work_id");

        // Events for any work other than the current mapTile are ignored, as are sub_cmds other
        // than A5 and A2.
        if (GlobalState.mapTile.equals(workId)) {
            if (subCmd.equals("A5")) {
                DriverStatusReport.reportA3(this, GlobalState.mapTile, "MKST", "");
                this.showNotification(GlobalState.mapTile, "start,lock", "0", true);
            } else if (subCmd.equals("A2")) {
                if(GlobalState.isDutyModeOne()) {
                    DriverStatusReport.reportA2(this, GlobalState.mapTile, "MKST", "");
                }
            }
        }
    }

    private void cancelSchedule() {
        cancelPendingTasks();
        GlobalState.verifyStatus        = 0;
        GlobalState.dispatchState       = 0;
        this.notifyRiderMessage("已取消排班");
        GlobalState.fareType = 0;
        this.sendStatusCmd("STS", "");
        GlobalState.isConnected = true;
    }

    private void handleDispatch(JSONObject messageEvent) {
        routeMessage(messageEvent);
    }

    private void handleCarEvent(JSONObject messageEvent) throws JSONException {
        String arg = messageEvent.getJSONObject("data").getString("argStr");


        // An unknown argStr does nothing.
        switch (arg) {
            case "OFF_CAR":
                if (GlobalState.isDutyOn()){
                    if(GlobalState.isDutyModeFive() && GlobalState.listVersion == 0) {
                        this.finishRide();
                    } else if(GlobalState.isDutyActive()) {
                        if(this.uiCallback != null){
                            this.uiCallback.showAlert("提示", "收款完成，才能按空車");
                        }
                    } else if(GlobalState.isDutyModeFive() && GlobalState.listVersion == 1) {
                        if(this.uiCallback != null){
                            this.uiCallback.showAlert("提示", "收款完成，才能按空車");
                        }
                    }
                } else {
                    if (GlobalState.listVersion == 1) {
                        if (GlobalState.navigationHelper != null) {
                            boolean isOffCar = true;
                            CashPaymentTask cashPayment = new CashPaymentTask(
                                    "", "現金", DateFormats.formatCurrentDateTime(), String.valueOf(GlobalState.navigationHelper.getAmount()), isOffCar, null);
                            cashPayment.executeOnExecutor(Executors.newSingleThreadExecutor(), new String[0]);
                        }
                    }
                }
                // Meter 1 is posted on every OFF_CAR path, including those that only show an
                // alert.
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
                if (GlobalState.isDutyOn()){
                    // The fare is uploaded before the checks below, so it is sent even when an
                    // alert is then shown.
                    MeterAmountUploadTask fareUpload = new MeterAmountUploadTask(this, GlobalState.navigationHelper.getAmount());
                    fareUpload.execute();
                    if (GlobalState.newOrderFlag.equals("Y")) {
                        if(this.uiCallback != null){
                            this.uiCallback.showAlert("提示", "車機設定為無錶車，若有錶請回隊部進更正設定");
                        }
                    } else if(GlobalState.isDutyActive()) {
                        if(this.uiCallback != null){
                            this.uiCallback.showAlert("提示", "出現收款鍵，才能按列表");
                        }
                    } else if (GlobalState.orderManager != null && !GlobalState.orderManager.completed && GlobalState.orderManager.active) {
                        if(this.uiCallback != null){
                            this.uiCallback.showAlert("提示", "出現收款鍵，才能按列表");
                        }
                    } else if (GlobalState.listVersion == 0) {
                        if(this.uiCallback != null){
                            this.uiCallback.showAlert("提示", "出現收款鍵，才能按列表");
                        }
                    } else if (GlobalState.listVersion == 1 && GlobalState.boardingFlag == 1) {
                        // The answer flag is reset only when neither an aux nor an alert listener
                        // is registered.
                        if(auxListener == null  && alertListener == null) {
                            setAnswerSentHelper(false);
                        }
                    } else if (GlobalState.boardingFlag == 0) {
                        if(auxListener == null && alertListener == null) {
                            setAnswerSentHelper(false);
                        }
                    }
                }
                break;
        }

    }

    private void handleQueueResponse(JSONObject messageEvent) {
        try {
            // Pending tasks are cancelled before any branch. fareType reset and the status request
            // run after all three branches, but a missing field skips them.
            cancelPendingTasks();
            if (messageEvent.getJSONObject("data").getString("sub_cmd").equals("13")) {
                if (messageEvent.getJSONObject("data").getInt("flag") == 1) {
                    GlobalState.dispatchState = 1;
                } else {
                    GlobalState.dispatchState = 0;
                }
                this.showQueueMessage(messageEvent.getJSONObject("data").getString("msg"));
                refreshQueueStatus();
            } else if (messageEvent.getJSONObject("data").getString("sub_cmd").equals("0")) {
                // For sub_cmd "0" the flag field is read as text, the reason, and not as a number.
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
                GlobalState.zoneId = messageEvent.getJSONObject("data").getString("zoneid");
                // For example, sub_cmd "A3" with flag 2 gives "已進班點 A3第2位".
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

    public interface DispatchListener {

        void onStart();

        void onClose();

        void onAssign(JSONObject data);

        void onArrived();

        void onCleared();

        void onDispatchMessage(String category, String content);

        void onCarOn();

        void onDispatchPause();

        void onDispatchFinish();
    }


    public interface MapListener {

        void onMapRefresh();

        void onLocationUpdate(LatLng pos, double speed, String msg);

        void onDone();

        void onCancel();

        void onHideMap();

        void onBidTimeout();

        void onMapClick();
    }

    public interface DphListener {

        void onDismiss();

        boolean isBusy();

        void onAlert(String message, String msgType);

        void onNotify(String level, String id, String message);

        void hideOverlay();

        boolean canHandle(String msgType);
    }

    public interface ErrorCallback {

        void onErrorMessage(String message);
    }



    public interface FlagListener {

        void onStateChanged(boolean isOnline);
    }

    public interface ExitCallback {

        void onExit();
    }

    public void setReadyCallback(ReadyCallback listener) {
        this.authListener = listener;
    }

    /**
     * A82 and A81 differ only in the suffix and notice, and both wait under the same "waitBA8"
     * key.
     */
    public void requestA82() {
        cancelPendingTasks();
        sendGgsCmd("A8/"+ GlobalState.mapTile+"/"+ DateFormats.formatCompactNow()+buildGpsString()+"/A82");
        showEventMessage("按『確認沒載到』");
        scheduleWait(20L, "waitBA8");
        sendStatusCmd("STS", "");
    }

    public void requestA81() {
        cancelPendingTasks();
        sendGgsCmd("A8/"+ GlobalState.mapTile +"/" +DateFormats.formatCompactNow()+ buildGpsString() +"/A81");
        showEventMessage("按『無條件離開』");
        scheduleWait(20L, "waitBA8");
        sendStatusCmd("STS", "");
    }

    public void addWorkId(String id) {
        removeFromList(id);
        GlobalState.handledWorkIds.add(id);
    }

    /**
     * An existing timer under the same workId is replaced in the map without being cancelled here.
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
        // A null mapTile is sent as an empty segment, for example "APAY//Y".
        sendGgsCmd("APAY/"+(GlobalState.mapTile != null ? GlobalState.mapTile : "") +"/"+ (isApay ? "Y" : "N"));
    }

    public void setStateCallback(FlagListener listener) {
        alarmListener = listener;
    }
}
