/*
 * Takes the same data fields as MeterOfferTask but builds a "Mxg" payload and uploads no receipt
 * before acting. execute either starts a countdown and hands the payload to processTask, or
 * answers at once with bid "x", using the same idle and duty test. On expiry the timer posts a
 * "PP" event and answers "0" with reread "1". Unlike the offer task, ext_dat goes into the payload
 * as the raw string. It is parsed only inside sendAnswer.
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
import app.net2.JsonMessages;
import app.task.BaseTask;

public class MeterPromptTask extends BaseTask {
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

    public MeterPromptTask(DphTaskManager driver, JSONObject json) throws JSONException {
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
        // True only when idle_flag is 1, and false when it is absent.
        this.idleFlag = this.params.optInt("idle_flag") == 1;
        // Raw ext_dat text, defaulting to "{}".
        this.extData = this.params.optString("ext_dat", "{}");

        this.expireTime = System.currentTimeMillis() / 1000 + this.countdown;
        this.json = buildJson();
    }

    /**
     * Payload for processTask. Its keys differ from the offer task's: the give-up key is named
     * giveupKey, and ext_data holds the unparsed string.
     */
    private JSONObject buildJson() {
        JSONObject payload = new JSONObject();
        try {
            payload.put("countdown", this.countdown);
            payload.put("svcid", this.serviceId);
            payload.put("title", this.showTitle);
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
            payload.put("ext_data", this.extData);
            payload.put("giveupKey", "放棄");
            payload.put("type", "Mxg");
            payload.put("json", super.json);
            return payload;
        } catch (JSONException e) {
            Logger2.logError(e);
            return payload;
        }
    }

    private void sendAnswer(final String accept, boolean reread) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("mid", GlobalState.driverMid);
            payload.put("wid", this.workId);
            // meter is "1" when the global order stage is idle, else "0".
            payload.put("meter", GlobalState.isOrderStageIdle() ? "1" : "0");
            payload.put("bid", accept);
            payload.put("gpsy", GlobalState.getCurrentLatitude());
            payload.put("gpsx", GlobalState.getCurrentLongitude());
            payload.put("mvpn", GlobalState.driverMvpn);
            payload.put("carno", GlobalState.carNo);
            payload.put("pin12", GlobalState.nickname);
            payload.put("carid", GlobalState.carId);
            payload.put("reread", reread ? "1" : "0");
            // Parsed here. A malformed string throws into the catch below, and the answer goes out
            // with every field except ext_dat, which is put last.
            payload.put("ext_dat", new JSONObject(this.extData));
        } catch (JSONException e) {
            Logger2.log("Build Mx Json Answer Failed");
            Logger2.logError(e);
            e.printStackTrace();
        }
        // Sent even after a build error, with whatever fields were filled.
        BookingMessages.sendBookAt(this.manager, payload);
    }

    private void startCountdown(final String workId, final int countdown) {
        DphTaskManager manager = this.manager;
        final MeterPromptTask task = this;
        // The interval equals the duration, so only onFinish fires, after countdown seconds.
        CountDownTimer timer = new CountDownTimer(countdown * 1000L, countdown * 1000L) {
            public void onTick(long l) {
            }

            public void onFinish() {
                EventBus.getDefault().post(new EventMessage(JsonMessages.buildTypedCommand("PP", "7", "Mx")));
                // Expiry answers "0" with reread set to true.
                task.forwardAnswer(task, "0", true);
            }
        };
        manager.putTimer(workId, timer);
        this.manager.getTimer(workId).start();
    }

    /**
     * Same gate as the offer task: shown when the idle flag is off, or when the stage is busy and
     * duty is ready; otherwise it answers "x" at once.
     */
    public void execute() {
        if (!this.idleFlag || (!GlobalState.isOrderStageIdle() && GlobalState.isDutyReady())) {
            startCountdown(this.workId, this.countdown);
            this.manager.processTask(this.json);
            return;
        }
        sendAnswer("x", false);
    }

    /**
     * Static helper that the timer's anonymous class uses to call the private sendAnswer.
     */
    static void forwardAnswer(MeterPromptTask task, String arg1, boolean arg2) {
        task.sendAnswer(arg1, arg2);
    }
}
