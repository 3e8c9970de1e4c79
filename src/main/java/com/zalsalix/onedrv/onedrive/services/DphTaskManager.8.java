package com.zalsalix.onedrv.onedrive.services;

import app.state.BookingMessages;
import app.state.GlobalState;
import app.state.MListEntry;
import app.state.SettingsStore;
import app.log.LogWriter;
import app.support.ActivityLifecycleTracker;
import app.bid.ShowMessageCommand;
import app.dph.TabBadgeAction;
import app.net2.DateFormats;
import app.net2.JsonMessages;
import app.net2.StringUtils;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.CountDownTimer;
import android.util.Log;

import app.events.EventHub;
import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.ui.DphPopupActivity;
import java.util.ArrayList;
import java.util.HashMap;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Android service that routes incoming dispatch orders to popups, sounds, the pending popup queue
 * and notifications. It also turns the driver's button presses into command strings, each followed
 * by an STS status request.
 */
public class DphTaskManager extends Service {

    /**
     * Every order notification from processTask is posted under this one id.
     * cancelNotification(notificationId) clears whichever one is current.
     */
    public static int notificationId = 110000;
    private DoneListener bidCallback;
    private DataListener messageListener;
    private DataCallback dataListener;
    private DataCallback backupDataListener;
    private ExitCallback exitCallback;
    private CallbackListener callbackListener;
    private EventHub eventBus;
    private JSONObject pendingData;
    SharedPreferences prefs;
    private LogWriter dataStore;
    private ActionCallback actionListener;
    private DphListener commandListener;
    private DphUiCallback uiCallback;
    private RefreshCallback alertCallback;
    /**
     * Countdown timers keyed by workid. startCountdown adds them and cancelTimer is called with
     * the same workid once an order has been requested directly.
     */
    private final HashMap timers;
    /**
     * Orders waiting for a popup. Index 0 is the front: add(0, data) jumps the queue and add(data)
     * waits behind earlier orders.
     */
    private final ArrayList pendingList;

    /**
     * Handles one pushed task. A task with "dialog" is only parked in pendingData. Any other task
     * is routed by "type", may be queued, and may post a notification. processPopupQueue runs in
     * both cases.
     */
    public void processTask(JSONObject data) {
        if (data.has("dialog")) {
            // A dialog task replaces any earlier one that has not yet been consumed, and gets no
            // sound or notification.
            pendingData = data;
        } else {
            String type = data.optString("type");
            String workId = data.optString("workid");
            String grabTitle;
            String msg;

            // Each case sets grabTitle and msg, which the notification block below reads. Unknown
            // types, including POST_Z, fall to default.
            switch (type) {
                case "B1": {
                    grabTitle = getResources().getString(R.string.str_t1);
                    msg = StringUtils.replaceDigits(data.optString("msg"));
                    if (!ActivityLifecycleTracker.isInForeground()) {
                        this.pendingList.add(data);
                        // singleBeepMode 1 forces a single beep. Any other mode repeats
                        // beepRepeatCount times, e.g. 3 gives three beeps.
                        playSound("beep_1234567_1", GlobalState.singleBeepMode == 1 ? 1 : GlobalState.beepRepeatCount);
                        // This break leaves only the switch, so a background B1 can still raise a
                        // notification below.
                        break;
                    }
                    // The list-dispatch popup takes the order only when location listening is off
                    // and callbackListener accepts this type. Either way the order is still queued
                    // next.
                    if (!GlobalState.isLocationListening() && GlobalState.isListDispatchPopupShowing() && this.callbackListener != null && this.callbackListener.canShow(type)) {
                        BookingMessages.sendDefaultLdph(this, data);
                        playSound("beep_5_20", GlobalState.singleBeepMode == 1 ? 1 : GlobalState.beepRepeatCount);
                    }
                    this.pendingList.add(data);
                    break;
                }

                case "BP": {
                    msg = data.optString("notifyMsg");
                    String popMsg = data.optString("msg");
                    if (!ActivityLifecycleTracker.isInForeground()) {
                        playSound("beep_1234567_1", GlobalState.singleBeepMode == 1 ? 1 : GlobalState.beepRepeatCount);
                        this.pendingList.add(data);
                    } else {
                        if (this.commandListener != null) {
                            boolean isLdph = this.commandListener.canShow(type);
                            if (isLdph && !GlobalState.isLocationListening()) {
                                BookingMessages.sendDefaultLdph(this, data);
                                this.commandListener.showTask(workId, popMsg, type);
                                removeLowerPopups(type);
                                // The count here is fixed at 1, regardless of singleBeepMode.
                                playSound("beep_5_20", 1);
                            } else if (isLdph) {
                                removeLowerPopups(type);
                                showBeepMessage("班出自動蓋單，首頁『更多』內，『增收』可改手動");
                                this.commandListener.coverPopup();
                                GlobalState.extraInfo = null;
                                Log.d("POPUP_INFO", "popupinfo = null, overlay popup");
                                playSound("beep_1234567_1", GlobalState.singleBeepMode == 1 ? 1 : GlobalState.beepRepeatCount);
                            } else {
                                BookingMessages.sendLdphRequest(this, data, "q", true, false, "");
                            }
                        } else {
                            playSound("beep_1234567_1", GlobalState.singleBeepMode == 1 ? 1 : GlobalState.beepRepeatCount);
                        }

                        // This runs after the commandListener branch. Both may call
                        // sendDefaultLdph for the same BP.
                        if (!GlobalState.isLocationListening() && GlobalState.isListDispatchPopupShowing() && this.callbackListener != null && this.callbackListener.canShow(type)) {
                            BookingMessages.sendDefaultLdph(this, data);
                            this.callbackListener.showTask(workId, msg, type);
                        }

                        // In the foreground a BP always goes to the front of the queue, ahead of
                        // orders already waiting.
                        this.pendingList.add(0, data);
                        logAction("try put BP. (" + data.optString("workid") + ")");
                    }
                    // This title overrides the string resource the other cases use, for both
                    // foreground and background BP.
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
                        playSound("beep_1234567_1", GlobalState.singleBeepMode == 1 ? 1 : GlobalState.beepRepeatCount);
                    } else {
                        boolean isLdph;
                        if (this.commandListener != null) {
                            isLdph = this.commandListener.canShow(type);
                            if (isLdph && !GlobalState.isLocationListening()) {
                                this.commandListener.showTask(workId, msg, type);
                                BookingMessages.sendLdphRequest(this, data, "q", true, false, "");
                                removeLowerPopups(type);
                                playSound("beep_5_20", GlobalState.singleBeepMode == 1 ? 1 : GlobalState.beepRepeatCount);
                            } else if (isLdph) {
                                this.commandListener.coverPopup();
                                showBeepMessage("首輪自動蓋單，首頁『更多』內，『增收』可改手動");
                                GlobalState.extraInfo = null;
                                Log.d("POPUP_INFO", "popupinfo = null, overlay popup");
                                playSound("beep_1234567_1", GlobalState.singleBeepMode == 1 ? 1 : GlobalState.beepRepeatCount);
                            } else {
                                BookingMessages.sendLdphRequest(this, data, "q", true, false, "");
                            }
                        } else {
                            playSound("beep_1234567_1", GlobalState.singleBeepMode == 1 ? 1 : GlobalState.beepRepeatCount);
                            // With no commandListener, the order cannot be shown now, so it is
                            // treated as showable and kept in the queue.
                            isLdph = true;
                        }

                        if (!GlobalState.isLocationListening() && GlobalState.isListDispatchPopupShowing() && this.callbackListener != null && this.callbackListener.canShow(type)) {
                            BookingMessages.sendDefaultLdph(this, data);
                            this.callbackListener.showTask(workId, msg, type);
                            playSound("beep_5_20", GlobalState.singleBeepMode == 1 ? 1 : GlobalState.beepRepeatCount);
                        }

                        if (!gps.isEmpty()) {
                            showMessage("★" + DateFormats.formatTimeNow() + " " + gps, 1);
                        }
                        // Orders the popup can show are queued: at the front while location
                        // listening is on, otherwise at the back. The others were already
                        // requested, so only their timer is cancelled.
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
                    logAction("try put Bx. (" + data.optString("workid") + ")");
                    grabTitle = "第一輪單";
                    break;
                }

                case "M1": {
                    grabTitle = getResources().getString(R.string.str_t1);
                    msg = data.optString("msg");
                    if (!ActivityLifecycleTracker.isInForeground()) {
                        // Background M1 orders are queued silently. This case plays no sound in
                        // either state.
                        this.pendingList.add(data);
                        break;
                    }
                    if (this.commandListener != null) {
                        boolean isLdph = this.commandListener.canShow(type);
                        if (isLdph && !GlobalState.isLocationListening()) {
                            BookingMessages.sendDefaultLdph(this, data);
                            this.commandListener.showTask(workId, msg, type);
                        } else if (isLdph) {
                            this.commandListener.coverPopup();
                            GlobalState.extraInfo = null;
                            Log.d("POPUP_INFO", "popupinfo = null, overlay popup");
                        }
                    }
                    if (!GlobalState.isLocationListening() && GlobalState.isListDispatchPopupShowing() && this.callbackListener != null && this.callbackListener.canShow(type)) {
                        BookingMessages.sendDefaultLdph(this, data);
                        this.callbackListener.showTask(workId, msg, type);
                    }
                    // M1 is put at the front even when commandListener refused it or is null.
                    this.pendingList.add(0, data);
                    break;
                }

                case "Mx": {
                    grabTitle = getResources().getString(R.string.str_t1);
                    msg = data.optString("onCarMsg");
                    String gps2 = data.optString("mdtMsg");
                    if (!ActivityLifecycleTracker.isInForeground()) {
                        this.pendingList.add(data);
                        if (!gps2.isEmpty()) {
                            showMessage("★" + DateFormats.formatTimeNow() + " " + gps2, 1);
                        }
                        playSound("beep_712_1", GlobalState.singleBeepMode == 1 ? 1 : GlobalState.beepRepeatCount);
                    } else {
                        boolean isLdph;
                        if (this.commandListener != null) {
                            isLdph = this.commandListener.canShow(type);
                            if (isLdph && !GlobalState.isLocationListening()) {
                                this.commandListener.showTask(workId, msg, type);
                                BookingMessages.sendBookRequest(this, data, true, false, "");
                                removeLowerPopups(type);
                                playSound("beep_5_20", GlobalState.singleBeepMode == 1 ? 1 : GlobalState.beepRepeatCount);
                            } else if (isLdph) {
                                this.commandListener.coverPopup();
                                showBeepMessage("首輪自動蓋單，首頁『更多』內，『增收』可改手動");
                                GlobalState.extraInfo = null;
                                Log.d("POPUP_INFO", "popupinfo = null, overlay popup");
                                playSound("beep_712_1", GlobalState.singleBeepMode == 1 ? 1 : GlobalState.beepRepeatCount);
                            } else {
                                BookingMessages.sendBookRequest(this, data, true, false, "");
                                // Only this refused-Mx path reports the book request to
                                // grabTracker. The shown Mxg path calls onWaiting instead.
                                GlobalState.grabTracker.onBookSent();
                            }
                        } else {
                            playSound("beep_712_1", GlobalState.singleBeepMode == 1 ? 1 : GlobalState.beepRepeatCount);
                            isLdph = true;
                        }

                        if (!GlobalState.isLocationListening() && GlobalState.isListDispatchPopupShowing() && this.callbackListener != null && this.callbackListener.canShow(type)) {
                            BookingMessages.sendDefaultLdph(this, data);
                            this.callbackListener.showTask(workId, msg, type);
                            playSound("beep_5_20", GlobalState.singleBeepMode == 1 ? 1 : GlobalState.beepRepeatCount);
                        }

                        if (!gps2.isEmpty()) {
                            showMessage("★" + DateFormats.formatTimeNow() + " " + gps2, 1);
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
                    logAction("try put Mx. (" + data.optString("workid") + ")");
                    break;
                }

                case "Px": {
                    grabTitle = getResources().getString(R.string.str_t1);
                    msg = StringUtils.replaceDigits(data.optString("msg"));
                    if (!ActivityLifecycleTracker.isInForeground()) {
                        this.pendingList.add(data);
                        playSound("beep_1234567_1", GlobalState.singleBeepMode == 1 ? 1 : GlobalState.beepRepeatCount);
                        break;
                    }
                    if (!GlobalState.isLocationListening() && GlobalState.isListDispatchPopupShowing() && this.callbackListener != null && this.callbackListener.canShow(type)) {
                        BookingMessages.sendDefaultLdph(this, data);
                        playSound("beep_5_20", GlobalState.singleBeepMode == 1 ? 1 : GlobalState.beepRepeatCount);
                    }
                    this.pendingList.add(data);
                    break;
                }

                case "Bx2": {
                    grabTitle = getResources().getString(R.string.str_t1);
                    msg = data.optString("msg");
                    // Bx2 does not check foreground state. The list-dispatch popup wins, and
                    // location listening is not consulted here.
                    if (GlobalState.isListDispatchPopupShowing() && this.callbackListener != null && this.callbackListener.canShow(type)) {
                        BookingMessages.sendLdphRequest(this, data, "q", true, false, "");
                        GlobalState.grabTracker.onWaiting();
                        this.callbackListener.showTask(workId, msg, type);
                        cancelTimer(data.optString("workid"));
                        playSound("beep_5_20", GlobalState.singleBeepMode == 1 ? 1 : GlobalState.beepRepeatCount);
                    } else if (this.commandListener == null) {
                        playSound("beep_1234567_1", GlobalState.singleBeepMode == 1 ? 1 : GlobalState.beepRepeatCount);
                        String gpsMsg = data.optString("notifyMsg");
                        if (!gpsMsg.isEmpty()) {
                            showMessage("★" + DateFormats.formatTimeNow() + " " + gpsMsg, 1);
                        }
                        this.pendingList.add(data);
                    } else {
                        // A commandListener is present but the list popup is not eligible, so the
                        // order is requested at once without showing a popup.
                        BookingMessages.sendLdphRequest(this, data, "q", true, false, "");
                        cancelTimer(data.optString("workid"));
                        GlobalState.grabTracker.onWaiting();
                    }
                    logAction("try put Bx2. (" + data.optString("workid") + ")");
                    break;
                }

                case "Mxg": {
                    grabTitle = getResources().getString(R.string.str_t1);
                    msg = data.optString("onCarMsg");
                    // Same precedence as Bx2, except that the fallback request is a book request.
                    if (GlobalState.isListDispatchPopupShowing() && this.callbackListener != null && this.callbackListener.canShow(type)) {
                        BookingMessages.sendLdphRequest(this, data, "q", true, false, "");
                        GlobalState.grabTracker.onWaiting();
                        this.callbackListener.showTask(workId, msg, type);
                        cancelTimer(data.optString("workid"));
                        playSound("beep_5_20", GlobalState.singleBeepMode == 1 ? 1 : GlobalState.beepRepeatCount);
                    } else if (this.commandListener == null) {
                        playSound("beep_712_1", GlobalState.singleBeepMode == 1 ? 1 : GlobalState.beepRepeatCount);
                        String gpsMsg2 = data.optString("mdtMsg");
                        if (!gpsMsg2.isEmpty()) {
                            showMessage("★" + DateFormats.formatTimeNow() + " " + gpsMsg2, 1);
                        }
                        this.pendingList.add(data);
                    } else {
                        BookingMessages.sendBookRequest(this, data, true, false, "");
                        cancelTimer(data.optString("workid"));
                        GlobalState.grabTracker.onWaiting();
                    }
                    logAction("try put Mxg. (" + data.optString("workid") + ")");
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
                        playSound("beep_712_1", GlobalState.singleBeepMode == 1 ? 1 : GlobalState.beepRepeatCount);
                    } else {
                        boolean isLdph;
                        if (this.commandListener != null) {
                            isLdph = this.commandListener.canShow(type);
                            if (isLdph && !GlobalState.isLocationListening()) {
                                this.commandListener.showTask(workId, msg, type);
                                removeLowerPopups(type);
                                playSound("beep_5_20", GlobalState.singleBeepMode == 1 ? 1 : GlobalState.beepRepeatCount);
                            } else if (isLdph) {
                                this.commandListener.coverPopup();
                                showBeepMessage("首輪自動蓋單，首頁『更多』內，『增收』可改手動");
                                GlobalState.extraInfo = null;
                                Log.d("POPUP_INFO", "popupinfo = null, overlay popup");
                                playSound("beep_712_1", GlobalState.singleBeepMode == 1 ? 1 : GlobalState.beepRepeatCount);
                            } else {
                                // optLong returns 0 when expiration_time is absent, so such an
                                // entry carries expiration 0.
                                MListEntry item = new MListEntry(data.optString("workid"), data.optString("bookid"),
                                        data.optLong("expiration_time"));
                                GlobalState.grabTracker.addEntry(item);
                            }
                        } else {
                            playSound("beep_712_1", GlobalState.singleBeepMode == 1 ? 1 : GlobalState.beepRepeatCount);
                            isLdph = true;
                        }

                        if (!GlobalState.isLocationListening() && GlobalState.isListDispatchPopupShowing() && this.callbackListener != null && this.callbackListener.canShow(type)) {
                            BookingMessages.sendDefaultLdph(this, data);
                            this.callbackListener.showTask(workId, msg, type);
                            playSound("beep_5_20", GlobalState.singleBeepMode == 1 ? 1 : GlobalState.beepRepeatCount);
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
                    logAction("try put MList. (" + data.optString("workid") + ")");
                    break;
                }

                case "BxUpgrade": {
                    grabTitle = getResources().getString(R.string.str_t1);
                    // Plays one beep and posts the upgrade prompt in every state, before any
                    // routing.
                    playSound("beep_5_20", 1);
                    String gps6 = data.optString("notifyMsg");
                    String popup = DateFormats.formatTimeNow() + " " + gps6 + "，請升級方案才能接";
                    try {
                        EventHub.getDefault().post(ShowMessageCommand.factory.create(popup, 1, "ref_upgradepkg", new JSONObject(), "classy",
                                "查看詳情"));
                    } catch (JSONException e) {
                        // the upgrade hint is optional; the order is still handled below
                    }
                    // The order is queued only when no list popup is eligible and commandListener
                    // is null. In the other branches only the timer is cancelled.
                    if (GlobalState.isListDispatchPopupShowing() && this.callbackListener != null && this.callbackListener.canShow(type)) {
                        cancelTimer(data.optString("workid"));
                    } else if (this.commandListener == null) {
                        this.pendingList.add(data);
                    } else {
                        cancelTimer(data.optString("workid"));
                    }
                    logAction("try put BxUpgrade. (" + data.optString("workid") + ")");
                    // An empty msg means no notification is posted for BxUpgrade.
                    msg = "";
                    break;
                }

                default: {
                    grabTitle = getResources().getString(R.string.str_t1);
                    msg = data.optString("msg");
                    boolean isLdph;
                    if (this.commandListener != null) {
                        isLdph = this.commandListener.canShow(type);
                        if (isLdph && !GlobalState.isLocationListening()) {
                            this.commandListener.showTask(workId, msg, type);
                            BookingMessages.sendDefaultLdph(this, data);
                            removeLowerPopups(type);
                        } else if (isLdph) {
                            this.commandListener.coverPopup();
                            GlobalState.extraInfo = null;
                            Log.d("POPUP_INFO", "popupinfo = null, overlay popup");
                        }
                    } else {
                        // As in the other cases, a missing commandListener keeps the order queued.
                        isLdph = true;
                    }
                    if (!GlobalState.isLocationListening() && GlobalState.isListDispatchPopupShowing() && this.callbackListener != null && this.callbackListener.canShow(type)) {
                        BookingMessages.sendDefaultLdph(this, data);
                        this.callbackListener.showTask(workId, msg, type);
                    }
                    // A commandListener that refuses the type drops the order here: it is not
                    // queued and its timer is left running.
                    if (isLdph) {
                        this.pendingList.add(data);
                    }
                    break;
                }
            }

            // 顯示通知 (若不在前景)
            if (!MainActivity.isActive && !DphPopupActivity.isActive) {
                // A notification is posted only while neither activity is active. POST_Z posts
                // even with an empty msg. Other types need a non-empty msg.
                if (type.equals("POST_Z")) {
                    Uri soundUri = Uri.parse("android.resource://" + this.getPackageName() + "/raw/beep_1234567_1");

                    Intent notifIntent = new Intent(this, MainActivity.class);
                    // REORDER_TO_FRONT brings an existing MainActivity forward instead of stacking
                    // a new one.
                    notifIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later
                    // targets. Request code 0 with an equal intent reuses the same PendingIntent.
                    PendingIntent pi = PendingIntent.getActivity(this, 0, notifIntent, PendingIntent.FLAG_IMMUTABLE);

                    // While the order stage is idle, the notification is posted with no custom
                    // sound.
                    this.postNotification(grabTitle, msg, "getWork", true, true, notificationId, pi, GlobalState.isOrderStageIdle() ? null : soundUri);

                } else if (!msg.isEmpty()) {
                    Intent notifIntent = new Intent(this, MainActivity.class);
                    notifIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    PendingIntent pi = PendingIntent.getActivity(this, 0, notifIntent, PendingIntent.FLAG_IMMUTABLE);
                    this.showNotification(grabTitle, msg, "getWork", notificationId, pi);
                }
            }
        }
        // Runs after every task, including dialog tasks, so anything just queued can be shown
        // right away.
        processPopupQueue();
    }

    public void pressCheckCardButton() {
        // The command carries the current dutyStatus and orderStage. The STS request that follows
        // refreshes status after the press.
        sendEncryptedCmd("Ai2///" + GlobalState.dutyStatus + "/" + GlobalState.orderStage);
        showEventMessage("按『查銀牌』");
        sendStatusCmd("STS", "");
    }

    public void startCountdown(String workId, int timeoutSeconds, final String type, final String msg) {
        // The total time and the tick interval are equal and onTick is empty, so only onFinish
        // matters. The long cast keeps large values from overflowing int, e.g. 15 s becomes 15000
        // ms.
        final CountDownTimer timer = new CountDownTimer((long) timeoutSeconds * 1000, (long) timeoutSeconds * 1000) {
            @Override
            public void onFinish() {
                // On expiry a PP command, carrying the order's type and msg, is built and sent
                // back through dispatchObject to this service.
                JSONObject timeoutTask = JsonMessages.buildServiceCommand("PP", "7", type, msg);
                DphTaskManager.dispatchObject(DphTaskManager.this, timeoutTask);
            }

            @Override
            public void onTick(long millisUntilFinished) {
            }
        };
        // A second timer for the same workid replaces the map entry. The earlier timer object is
        // not cancelled here.
        this.timers.put(workId, timer);
        ((CountDownTimer) this.timers.get(workId)).start();
    }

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
     * Sends Ap, sets fareType to 1 and schedules waitBAp with 20 before the status request.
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

    public void pressDispatchButton() {
        // Dispatch is attempted only when isOrderStageBusy() is true. Otherwise the warning below
        // is shown and nothing is sent.
        if (GlobalState.isOrderStageBusy()) {
            // While isRecording is set, dispatch is refused with a GPS warning and no command is
            // sent.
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
                // The remaining case shows deviceUuid in a prompt through uiCallback and also logs
                // it as a message.
                uiCallback.showPrompt("提示", GlobalState.deviceUuid);
                notifyUser(GlobalState.deviceUuid);
            }
        } else {
            showWarningMessage("載客，不可排班");
        }
    }

    public void notifyUser(String userId) {
        showMessage(userId, 0);
    }

    public void setMessageListener(DataListener listener) {
        this.messageListener = listener;
    }

    public void exitBackgroundMode() {
        exitBackground(true);
    }

    /**
     * priority is passed as addLog's second argument, so it is stored under "isMark". maskMode is
     * 0.
     */
    public void showMessage(String message, int priority) {
        addLog(message, priority, 0, "", "", new JSONObject(), "");
    }

    public void setStatusListener(DataCallback listener) {
        this.dataListener = listener;
    }

    public void fireWorkReady() {
        // The field is read once, so the null check and the call use the same reference even if it
        // is reassigned meanwhile.
        RefreshCallback callback = this.alertCallback;
        if (callback != null) {
            callback.onRefresh();
        }
    }

    /**
     * The Ay command and the status request are always sent. shouldNotify only controls the
     * confirmation message.
     */
    public void exitBackground(boolean shouldNotify) {
        sendGgsCmd("Ay/1/0/");
        if (shouldNotify) {
            showBeepMessage("已不背娃");
        }
        sendStatusCmd("STS", "");
    }

    /**
     * maskMode is passed as addLog's third argument, which is stored under "maskMode".
     */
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
     * Builds a "log" add record for dataStore. The parameter names do not match the keys: type is
     * stored as "isMark", priority as "maskMode" and id as "buttonText".
     */
    public void addLog(String message, int type, int priority, String workId, String listName, JSONObject extra, String id) {
        JSONObject msgTask = new JSONObject();
        try {
            msgTask.put("db", "log");
            msgTask.put("action", "add");
            msgTask.put("msg", message);
            // The timestamp is taken when the entry is built, not when dataStore handles it.
            msgTask.put("timestamp", System.currentTimeMillis());
            msgTask.put("isMark", type);
            msgTask.put("maskMode", priority);
            msgTask.put("wid", workId);
            msgTask.put("page", listName);
            msgTask.put("param", extra);
            msgTask.put("buttonText", id);
            dataStore.enqueue(msgTask);

            TabBadgeAction.TabBadgeFactory f = TabBadgeAction.factory;
            // After each entry, the first tab gets a badge update with count -1.
            postToMain(f.create(f.firstTabId(), -1).json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void resetShowPayState() {
        // The in-memory flag and its stored copy under "bid_show_pay" are reset together so they
        // stay equal.
        GlobalState.boardingFlag = 0;
        SettingsStore.putInt2(this.prefs, "bid_show_pay", GlobalState.boardingFlag);
    }

    /**
     * Same as exitBackground, except that the command ends in 1 instead of 0.
     */
    public void enterBackground(boolean shouldNotify) {
        sendGgsCmd("Ay/1/1/");
        if (shouldNotify) {
            showBeepMessage("已背娃");
        }
        sendStatusCmd("STS", "");
    }

    public void notifyRiderMessage(String msg) {
        notifyUser("♀" + msg);
        playSound("beep_5_20", 1);
    }

    /**
     * The priority argument is used as the sound name and plays once.
     */
    public void showAndBeep(String currency, String text, String priority) {
        showGetWorkNotification(currency, text);
        playSound(priority, 1);
    }

    public void resetPaidState() {
        // The in-memory value and its stored copy under "bid_paid_state" are reset together so
        // they stay equal.
        GlobalState.listVersion = 0;
        SettingsStore.putInt2(this.prefs, "bid_paid_state", GlobalState.listVersion);
    }

    /**
     * In processTask, canShow decides between showing the order, covering the current popup (which
     * clears extraInfo) or requesting the order directly.
     */
    public interface DphListener {
        boolean canShow(String type);

        boolean isShowing();

        void showNotice(String type, String msg);

        void showTask(String orderId, String msg, String type);

        void dismiss();

        void coverPopup();
    }

    /**
     * The list-dispatch popup. In processTask it is used only while isListDispatchPopupShowing()
     * is true and canShow accepts the type.
     */
    public interface CallbackListener {
        void reset();

        void onResult(String workId, String msg);

        void showTask(String workId, String msg, String type);

        boolean isShowing();

        boolean canShow(String type);

        String currentWorkId();
    }

    public interface RefreshCallback {
        void onRefresh();
    }

    public interface ActionCallback {
        void onAction();
    }

    public interface DataListener {
        void onData(String type, JSONObject data);
    }

    public interface DataCallback {
        void onUpdate(JSONObject data);

        void onReceive(JSONObject data);
    }

    public interface DoneListener {
        void onDone();
    }
}
