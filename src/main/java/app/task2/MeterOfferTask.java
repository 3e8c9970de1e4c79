/*
 * Handles a meter order offer. The constructor reads the required fields of params.data, the idle
 * flag and the raw ext_dat string, then builds a "Mx" payload. execute always first uploads a
 * "book" receipt with command AMx. It then either shows the offer with a countdown or answers at
 * once with bid "x". If the countdown finishes, it posts a "PP" event and answers bid "0" with
 * reread "1". sendAnswer gathers driver, car and location values from GlobalState and sends them
 * through BookingMessages.sendBookAt.
 */
package app.task2;

import org.greenrobot.eventbus.EventBus;

import app.state.GlobalState;
import app.state.BookingMessages;

import android.os.CountDownTimer;

import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

import org.json.JSONException;
import org.json.JSONObject;

import app.event.EventMessage;
import logging.Logger2;
import app.net2.DateFormats;
import app.net2.JsonMessages;
import app.support.ActivityLifecycleTracker;
import app.task.BaseTask;

public class MeterOfferTask extends BaseTask {
    private final String serviceId;
    private final long expireTime;
    private final JSONObject json;
    private final String showTitle;
    private final String workId;
    private final String msg;
    private final String toMsg;
    private final String mdtMsg;
    private final String fareText;
    private final String showTime;
    private final String bookTime;
    private final int countdown;
    private final double gpsX;
    private final double gpsY;
    private final String key1Text;
    private final boolean idleFlag;
    private final String extData;

    public MeterOfferTask(DphTaskManager driver, JSONObject json) throws JSONException {
        super(driver, json);
        serviceId = super.json.getJSONObject("info").getString("svcid");

        // data is required. Fields read with get* throw when absent, while optString fields
        // default to "".
        JSONObject data = this.params.getJSONObject("data");
        this.showTitle = data.optString("show_title");
        this.workId = data.getString("wid");

        this.msg = data.getString("msg");
        this.toMsg = data.optString("to_msg");
        this.mdtMsg = data.getString("mdt_msg");
        this.fareText = data.getString("fare_str");
        this.showTime = data.getString("show_time");
        this.bookTime = data.getString("book_time");
        this.countdown = data.getInt("countdown");
        this.gpsY = data.getDouble("gpsy");
        this.gpsX = data.getDouble("gpsx");
        this.key1Text = data.getString("key1_txt");
        // True only when idle_flag is 1. A missing flag reads as 0, which gives false.
        this.idleFlag = this.params.optInt("idle_flag") == 1;
        // Kept as the raw string, defaulting to "{}". buildExtData parses it each time it is used.
        this.extData = this.params.optString("ext_dat", "{}");

        // Expiry in Unix seconds: now plus countdown.
        this.expireTime = System.currentTimeMillis() / 1000 + this.countdown;
        this.json = buildJson();
    }

    /**
     * Payload for processTask. msg becomes onCarMsg and to_msg becomes offCarMsg. On a JSON error
     * the partial payload is returned.
     */
    private JSONObject buildJson() {
        JSONObject payload = new JSONObject();
        try {
            payload.put("countdown", this.countdown);
            payload.put("title", this.showTitle);
            payload.put("svcid", this.serviceId);
            payload.put("onCarMsg", this.msg);
            payload.put("offCarMsg", this.toMsg);
            payload.put("mdtMsg", this.mdtMsg);
            payload.put("fareText", this.fareText);
            payload.put("showTime", this.showTime);
            payload.put("bookTime", this.bookTime);
            payload.put("workid", this.workId);
            payload.put("gpsx", this.gpsX);
            payload.put("gpsy", this.gpsY);
            payload.put("key1Text", this.key1Text);
            // Stored as a parsed object, not the raw string.
            payload.put("ext_data", buildExtData());
            payload.put("giveUpKey", "放棄");
            payload.put("type", "Mx");
            payload.put("json", super.json);
            return payload;
        } catch (JSONException e) {
            Logger2.logError(e);
            return payload;
        }
    }

    /**
     * Parses extData afresh on each call. Any failure, such as the text "abc", yields an empty
     * object, so the payload and answers are still built.
     */
    private JSONObject buildExtData() {
        try {
            return new JSONObject(this.extData);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private void sendBookCommand() throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("cmd", "AMx");
        payload.put("wid", this.workId);
        payload.put("ts", DateFormats.formatCompactNow());
        payload.put("bk", ActivityLifecycleTracker.isInForeground() ? "0" : "1");
        payload.put("st", GlobalState.dutyStatus);
        payload.put("mt", GlobalState.orderStage);
        payload.put("ext_dat", buildExtData());
        this.manager.sendUpJson("book", "ggs", false, payload.toString());
    }

    private void startCountdown(final String workId, final int countdown) {
        DphTaskManager manager = this.manager;
        final MeterOfferTask task = this;
        // The interval equals the duration, so the only event is onFinish, after countdown
        // seconds.
        CountDownTimer timer = new CountDownTimer(countdown * 1000L, countdown * 1000L) {
            public void onTick(long l) {
            }

            public void onFinish() {
                EventBus.getDefault().post(new EventMessage(JsonMessages.buildTypedCommand("PP", "7", "Mx")));
                // Expiry counts as an answer of "0" with reread set to true.
                task.forwardAnswer(task, "0", true);
            }
        };
        manager.putTimer(workId, timer);
        this.manager.getTimer(workId).start();
    }

    /**
     * Sends the driver's answer, where meter is "1" when the order stage is idle. A JSON error is
     * logged and the partly built payload is still sent.
     */
    private void sendAnswer(final String accept, boolean reread) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("mid", GlobalState.driverMid);
            payload.put("wid", this.workId);
            payload.put("meter", GlobalState.isOrderStageIdle() ? "1" : "0");
            payload.put("bid", accept);
            payload.put("gpsy", GlobalState.getCurrentLatitude());
            payload.put("gpsx", GlobalState.getCurrentLongitude());
            payload.put("mvpn", GlobalState.driverMvpn);
            payload.put("carno", GlobalState.carNo);
            payload.put("pin12", GlobalState.nickname);
            payload.put("carid", GlobalState.carId);
            payload.put("reread", reread ? "1" : "0");
            payload.put("ext_dat", buildExtData());
        } catch (JSONException e) {
            Logger2.log("Build Mx Json Answer Failed");
            Logger2.logError(e);
            e.printStackTrace();
        }
        BookingMessages.sendBookAt(this.manager, payload);
    }

    public void execute() throws JSONException {
        sendBookCommand();
        // The offer is shown when idleFlag is false, or when the stage is not idle and duty is
        // ready. Otherwise it answers "x" with no countdown or display. For example, idleFlag true
        // with an idle stage answers "x".
        if (!this.idleFlag || (!GlobalState.isOrderStageIdle() && GlobalState.isDutyReady())) {
            startCountdown(this.workId, this.countdown);
            this.manager.processTask(this.json);
            return;
        }
        sendAnswer("x", false);
    }

    /**
     * Static helper that the timer's anonymous class uses to reach the private sendAnswer.
     */
    static void forwardAnswer(MeterOfferTask task, String arg1, boolean arg2) {
        task.sendAnswer(arg1, arg2);
    }
}
