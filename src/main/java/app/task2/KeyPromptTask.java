/*
 * Turns an incoming prompt task, offering up to four keys, a give-up key and a timeout, into a
 * "Px" payload for the task manager. The constructor reads params (supplied by BaseTask), stamps
 * an expiry, tags each key action present with action TAB, and builds the payload once, so its
 * values are fixed at construction. execute runs in a fixed order: it uploads a "book" receipt
 * with command APx, starts a countdown stored in the manager under the work id, hands the payload
 * to processTask, and posts an MQTT event. When the countdown ends, it posts a typed "PP" command
 * event and sends no answer.
 */
package app.task2;

import org.greenrobot.eventbus.EventBus;

import app.state.GlobalState;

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

public class KeyPromptTask extends BaseTask {
    private final String serviceId;
    private final String workId;
    private final String key1;
    private final String key2;
    private final String key3;
    private final String key4;
    private final String giveUpKey;
    private final int timeoutSeconds;
    private final long expirationTime;
    private final String msg;
    private final JSONObject key1Action;
    private final JSONObject key2Action;
    private final JSONObject key3Action;
    private final JSONObject key4Action;
    private final JSONObject json;

    public KeyPromptTask(DphTaskManager driver, JSONObject json) throws JSONException {
        super(driver, json);
        // svcid comes from info in the raw task JSON, not from params. If it is missing, the
        // JSONException leaves the constructor.
        serviceId = super.json.getJSONObject("info").getString("svcid");
        this.workId = this.params.getString("wid");
        // optString turns an absent key into an empty string, so missing keys are still sent, as
        // "".
        this.key1 = this.params.optString("key1");
        this.key2 = this.params.optString("key2");
        this.key3 = this.params.optString("key3");
        this.key4 = this.params.optString("key4");
        // Default give-up label used when params has no giveupKey.
        this.giveUpKey = this.params.optString("giveupKey", "放棄");
        // timeout is required, and getInt throws if it is absent.
        this.timeoutSeconds = this.params.getInt("timeout");
        // Expiry in Unix seconds. For example, a clock of 1000 s and a timeout of 30 give 1030.
        this.expirationTime = System.currentTimeMillis() / 1000 + this.timeoutSeconds;
        this.msg = this.params.getString("msg");

        this.key1Action = this.params.optJSONObject("key1Action");
        if (this.key1Action != null) {
            // put changes the object held inside params in place rather than a copy.
            this.key1Action.put("action", "TAB");
        }
        this.key2Action = this.params.optJSONObject("key2Action");
        if (this.key2Action != null) {
            this.key2Action.put("action", "TAB");
        }
        this.key3Action = this.params.optJSONObject("key3Action");
        if (this.key3Action != null) {
            this.key3Action.put("action", "TAB");
        }
        this.key4Action = this.params.optJSONObject("key4Action");
        if (this.key4Action != null) {
            this.key4Action.put("action", "TAB");
        }

        this.json = buildJson();
    }

    /**
     * Builds the payload passed to processTask. Absent key actions are left out. On a JSON error
     * it logs and returns the partly filled payload.
     */
    private JSONObject buildJson() {
        JSONObject payload = new JSONObject();
        try {
            payload.put("expiration_time", this.expirationTime);
            payload.put("svcid", this.serviceId);
            payload.put("msg", this.msg);
            payload.put("mdtMsg", this.msg);
            payload.put("workid", this.workId);
            payload.put("key1", this.key1);
            payload.put("key2", this.key2);
            payload.put("key3", this.key3);
            payload.put("key4", this.key4);
            payload.put("giveUpKey", this.giveUpKey);
            if (this.key1Action != null) {
                payload.put("key1Action", this.key1Action);
            }
            if (this.key2Action != null) {
                payload.put("key2Action", this.key2Action);
            }
            if (this.key3Action != null) {
                payload.put("key3Action", this.key3Action);
            }
            if (this.key4Action != null) {
                payload.put("key4Action", this.key4Action);
            }
            payload.put("type", "Px");
            // Nests the raw task JSON under "json" for the receiver.
            payload.put("json", super.json);
            return payload;
        } catch (JSONException e) {
            Logger2.logError(e);
            return payload;
        }
    }

    /**
     * Receipt upload. bk is "0" when the app is in the foreground and "1" otherwise. st and mt
     * copy the global duty status and order stage at the moment of sending.
     */
    private void sendBookCommand() throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("cmd", "APx");
        payload.put("wid", this.workId);
        payload.put("ts", DateFormats.formatCompactNow());
        payload.put("bk", ActivityLifecycleTracker.isInForeground() ? "0" : "1");
        payload.put("st", GlobalState.dutyStatus);
        payload.put("mt", GlobalState.orderStage);
        this.manager.sendUpJson("book", "ggs", false, payload.toString());
    }

    private void startCountdown(final String workId, final int countdown) {
        DphTaskManager manager = this.manager;
        // The interval equals the whole duration, so onTick does nothing and only onFinish
        // matters. A timeout of 30 gives a single 30000 ms run.
        CountDownTimer timer = new CountDownTimer(countdown * 1000L, countdown * 1000L) {
            public void onTick(long l) {
            }

            public void onFinish() {
                EventBus.getDefault().post(new EventMessage(JsonMessages.buildTypedCommand("PP", "7", "Px")));
            }
        };
        // The timer is stored under workId and then started through the manager's lookup, so the
        // manager holds it by work id.
        manager.putTimer(workId, timer);
        this.manager.getTimer(workId).start();
    }

    /**
     * A JSONException from sendBookCommand stops execute before the timer starts or the payload is
     * processed.
     */
    public void execute() throws JSONException {
        sendBookCommand();
        startCountdown(this.workId, this.timeoutSeconds);
        this.manager.processTask(this.json);
        this.manager.postMqttEvent(this.workId, "預約單", "Book");
    }
}
