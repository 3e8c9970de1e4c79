package app.renralor;

import app.state.GlobalState;
import app.state.BookingMessages;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;
import com.zalsalix.onedrv.onedrive.ui.DphPopupActivity;

import org.greenrobot.eventbus.EventBus;

import app.event.EventMessage;

import app.feature.FeatureFlag;
import app.feature.FeatureFlagChecker;

import logging.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

import app.net2.JsonMessages;
import app.net2.ResourceUtils;

public class CountdownRenraLor extends DphPopup implements BidActionListener {

    private int appDistance = -1;
    private int appDuration = -1;
    private String directionWay = "";
    private String extData;

    private String secondaryMessage = "";
    private String tipMessage;
    private boolean keyMinsEnabled = false;

    private int key1Minutes;
    private int key2Minutes;
    private int key3Minutes;
    private int key4Minutes;
    private String key1Text;
    private String key2Text;
    private String key3Text;
    private String key4Text;

    public CountdownRenraLor(DphPopupActivity activity, DphTaskManager tm, JSONObject msg) {
        super(activity, tm, msg);
        key1Minutes = msg.optInt("key1");
        key2Minutes = msg.optInt("key2");
        key3Minutes = msg.optInt("key3");
        key4Minutes = msg.optInt("key4");
        key1Text = msg.optString("key1Text");
        key2Text = msg.optString("key2Text");
        key3Text = msg.optString("key3Text");
        key4Text = msg.optString("key4Text");
        tipMessage = msg.optString("tipMsg");
        secondaryMessage = msg.optString("msg2");
        // Without the direction flag, distance and duration stay -1 and the way stays "", and
        // those values are what the bid and screen reports send.
        if (msg.optBoolean("hasDirectionApi", false)) {
            appDistance = msg.optInt("distance", -1);
            appDuration = msg.optInt("duration", -1);
            directionWay = msg.optString("directionWay");
        }
        // The "{}" default makes parseExtData yield an empty object when the message has no
        // ext_data.
        extData = msg.optString("ext_data", "{}");
        // The default deadline is 12 seconds from construction, in epoch seconds, the same unit
        // startCountdown and the ticker compare against.
        int countdownSecs = msg.optInt("countdown", 12);
        expirationTime = msg.optLong("expiration_time", (System.currentTimeMillis() / 1000) + countdownSecs);
    }

    private void onKey1Selected(View view) {
        dismiss(1);
    }

    private void onKey2Selected(View view) {
        dismiss(2);
    }

    private void onKey3Selected(View view) {
        dismiss(3);
    }

    private void onKey4Selected(View view) {
        dismiss(4);
    }

    private void onKey1Click(View view) {
        dismiss(1);
    }

    private void onKey2Click(View view) {
        dismiss(2);
    }

    private void onKey3Click(View view) {
        dismiss(3);
    }

    private void onKey4Click(View view) {
        dismiss(4);
    }

    private void onGiveUpClick(View view) {
        dismiss(6);
    }

    /**
     * The record is still sent if a put throws, with whatever fields were added before the
     * exception.
     */
    private void sendBidRecord(String key, boolean isMinuteChanged) {
        JSONObject record = new JSONObject();
        try {
            record.put("mid", GlobalState.driverMid);
            String meter = GlobalState.isOrderStageIdle() ? "1" : "0";
            record.put("meter", meter);
            record.put("wid", workId);
            // Key minutes are sent only in key mode; a non-numeric or out-of-range key gives ""
            // and one-button mode gives "-1".
            record.put("key_mins", keyMinsEnabled ? keyMinutesFor(key) : "-1");
            record.put("bid", mapBidType(key));
            record.put("app_distance", appDistance);
            record.put("app_duration", appDuration);
            record.put("gpsy", GlobalState.getCurrentLatitude());
            record.put("gpsx", GlobalState.getCurrentLongitude());
            record.put("ext_dat", parseExtData());
            record.put("mvpn", GlobalState.driverMvpn);
            record.put("carno", GlobalState.carNo);
            record.put("pin12", GlobalState.nickname);
            record.put("carid", GlobalState.carId);
            record.put("autobid", "");
            record.put("reread", isMinuteChanged ? "1" : "0");
            // "single" is always the inverse of keyMinsEnabled.
            record.put("single", keyMinsEnabled ? "0" : "1");
            record.put("way", directionWay);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        BookingMessages.sendLdphAt(taskManager, record);
    }

    private void updateSecondaryText() {
        String msg1 = "\u25B2" + message;
        String msg2 = "\n\u25BC" + secondaryMessage;
        // With no secondary message the view keeps its previous text, even if the main message
        // changed.
        if (secondaryMessage.isEmpty()) {
            return;
        }
        SpannableStringBuilder spannable = new SpannableStringBuilder();
        spannable.append(msg1);
        spannable.append(msg2);
        // Only the second line is coloured, including its "\n▼" prefix; for message "AB", msg1 is
        // "▲AB" and the span starts at 3.
        spannable.setSpan(new ForegroundColorSpan(ResourceUtils.getColor(activity, R.color.colorPrimaryUnchangablePopup)), msg1.length(), msg1.length() + msg2.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        if (rootView != null) {
            TextView secTv = rootView.findViewById(R.id.tv_secondary_msg);
            secTv.setText(spannable);
        }
    }

    public void setupViews() {
        reportBidScreen();
        keysLayout.setBackgroundColor(Color.parseColor("#000000"));
        LinearLayout keyMinLayout = rootView.findViewById(R.id.minutesLayout);
        if (keyMinLayout != null) {
            keyMinLayout.setVisibility(View.GONE);
        }
        View btn1 = rootView.findViewById(R.id.btn_one_min_auto_withdraw);
        View btn2 = rootView.findViewById(R.id.btn_bid);
        LinearLayout btnExtraMins = rootView.findViewById(R.id.btnExtraMins);
        if (btnExtraMins != null) {
            btnExtraMins.setVisibility(View.GONE);
        }
        // The stage button is wired only after selectStageByTime has set currentStage.
        if (currentStage != -1) {
            btn1.setOnClickListener(this::onCurrentStageClicked);
            rootView.findViewById(R.id.row_bid).setVisibility(View.VISIBLE);
        }
        if (btn2 != null) {
            btn2.setOnClickListener(this::onAltManualClicked);
        }
        // Key mode overrides the row_bid visibility set above.
        if (keyMinsEnabled) {
            rootView.findViewById(R.id.row_bid).setVisibility(View.GONE);
            rootView.findViewById(R.id.row_key).setVisibility(View.VISIBLE);
        }
        countdownView = rootView.findViewById(R.id.tv_countdown);
        rootView.findViewById(R.id.tv_countdown).setVisibility(View.GONE);
        giveUpButton = rootView.findViewById(R.id.btn_ignore);
        giveUpButton.setVisibility(giveUpLabel.isEmpty() ? View.INVISIBLE : View.VISIBLE);
        giveUpButton.setOnClickListener(this::onConfirmClicked);
        messageView.setText(message);
        if (hasValidGps(gpsX, gpsY)) {
            messageView.setLines(5);
        } else {
            distanceView.setVisibility(View.GONE);
        }
        messageView.setMovementMethod(new ScrollingMovementMethod());
        if (hintView != null) {
            hintLayout.setVisibility(View.VISIBLE);
            if (!hasGps) {
                hintLayout.setVisibility(View.GONE);
            }
        }
        titleView.setVisibility(hasTitle ? View.VISIBLE : View.GONE);
        if (hasTitle) {
            titleView.setText(title);
            titleView.setTextSize(GlobalState.textSizeOffset + 16);
        }
        TextView lastMsg = rootView.findViewById(R.id.tv_lastMessage);
        lastMsg.setText(GlobalState.lastCommand);
        if (tipMessage.length() != 0) {
            TextView hintTv = rootView.findViewById(R.id.tv_hint);
            hintTv.setText(tipMessage);
            hintTv.setVisibility(View.VISIBLE);
        }
        // An already expired deadline dismisses and closes here, but the secondary text is still
        // updated afterwards.
        startCountdown();
        updateSecondaryText();
    }

    @Override
    protected void reportBidScreen() {
        if (taskManager != null) {
            try {
                JSONObject message = new JSONObject();
                message.put("cmd", "bid_scr");
                message.put("state", "pop_up");
                message.put("wid", this.getWorkId());
                message.put("app_distance", appDistance);
                message.put("app_duration", appDuration);
                message.put("type", popupType);
                taskManager.sendUpJson("dph", "ggs", false, message.toString());
            } catch (JSONException e) {
                Logger2.log("buildBidScrException");
                Logger2.logException(e);
            }
        }
    }

    @Override
    public void startCountdown() {
        long now = System.currentTimeMillis() / 1000;
        // A deadline in the current second (difference 0) still starts the ticker and shows "0".
        if (expirationTime - now < 0) {
            dismiss(5);
            closeActivity();
            return;
        }
        // This guard keeps a second call from posting a second ticker loop.
        if (!countdownRunning) {
            countdownRunning = true;
            handler.post(countdownTicker);
        }
    }

    Runnable countdownTicker = new Runnable() {
        @Override
        public void run() {
            // Once countdownRunning is false the ticker returns without rescheduling, which ends
            // the loop.
            if (!countdownRunning) {
                return;
            }
            long now = System.currentTimeMillis() / 1000;
            int timeLeft = (int)(expirationTime - now);
            if (timeLeft >= 0) {
                String stringTimeLeft = String.valueOf(timeLeft);
                SpannableString spannableString = new SpannableString(stringTimeLeft);
                spannableString.setSpan(new UnderlineSpan(), 0, stringTimeLeft.length(), 0);
                countdownView.setText(spannableString);
                if (secondaryCountdownView != null) {
                    secondaryCountdownView.setText(spannableString);
                }
                // The 500 ms period is half the displayed resolution, so the shown second changes
                // within half a second of the real one.
                handler.postDelayed(this, 500);
            } else {
                // Only a negative remainder expires the popup; no further tick is posted after it.
                dismiss(5);
            }
        }
    };

    @Override
    public void onBidAction(String key, boolean isMinuteChanged) {
        sendBidRecord(key, isMinuteChanged);
    }

    @Override
    public void bindPopup() {
        // Setting key mode here makes later bid records carry key minutes and "single" = "0".
        keyMinsEnabled = true;
        rowKey1 = new AnswerPanel(activity, rootView.findViewById(R.id.row_answer_key1), key1Text, 0);
        rowKey2 = new AnswerPanel(activity, rootView.findViewById(R.id.row_answer_key2), key2Text, 0);
        rowKey3 = new AnswerPanel(activity, rootView.findViewById(R.id.row_answer_key3), key3Text, 0);
        rowKey4 = new AnswerPanel(activity, rootView.findViewById(R.id.row_answer_key4), key4Text, 0);
        countdownView = rootView.findViewById(R.id.tv_countdown);
        giveUpButton = rootView.findViewById(R.id.btn_ignore);
        giveUpButton.setVisibility(giveUpLabel.isEmpty() ? View.INVISIBLE : View.VISIBLE);
        // The key rows dismiss with 1-4 and ignore dismisses with 6; mapBidType relies on these
        // numbers.
        rootView.findViewById(R.id.row_answer_key1).setOnClickListener(this::onKey1Click);
        rootView.findViewById(R.id.row_answer_key2).setOnClickListener(this::onKey2Click);
        rootView.findViewById(R.id.row_answer_key3).setOnClickListener(this::onKey3Click);
        rootView.findViewById(R.id.row_answer_key4).setOnClickListener(this::onKey4Click);
        rootView.findViewById(R.id.btn_ignore).setOnClickListener(this::onGiveUpClick);
        countdownView.setTextColor(ResourceUtils.getColor(activity, R.color.primary_text_color_white));
        TextView secondaryTV = rootView.findViewById(R.id.tv_secondary_msg);
        updateSecondaryText();

        if (!this.tipMessage.isEmpty()) {
            TextView hintTv = rootView.findViewById(R.id.tv_hint);
            hintTv.setText(tipMessage);
            hintTv.setVisibility(View.VISIBLE);
        }

        if (hasValidGps(gpsX, gpsY)) {
            messageView.setLines(5);
        } else {
            TextView distTv = rootView.findViewById(R.id.tv_dist);
            distTv.setVisibility(View.GONE);
        }
        secondaryTV.setMovementMethod(new ScrollingMovementMethod());
        if (hintView != null) {
            hintLayout.setVisibility(View.VISIBLE);
            if (!hasGps) {
                hintLayout.setVisibility(View.GONE);
            }
        }
        titleView.setVisibility(hasTitle ? View.VISIBLE : View.GONE);
        if (hasTitle) {
            titleView.setText(title);
            titleView.setTextSize(32);
        }
        startCountdown();
        if (taskManager != null) {
            taskManager.sendUpStr("dbg", "ggs", false,
                      "POP/" + workId + "/" + toFlag(key1Text)
                              + "/" + toFlag(key2Text)
                              + "/" + toFlag(key3Text)
                              + "/" + toFlag(this.key4Text));
            reportBidScreen();
        } else {
            Logger2.log("Someone popup when DphTaskManager is null.");
            Logger2.logException(new Exception("Dph is null when Popup"));
        }
        rootView.findViewById(R.id.bid_actions).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.tv_notice).setVisibility(View.INVISIBLE);
        TextView lastMsg = rootView.findViewById(R.id.tv_lastMessage);
        lastMsg.setText(GlobalState.lastCommand);
    }

    @Override
    public boolean handleCustomKey(String customKey) {
        // A null key throws here instead of returning false.
        return customKey.equals("BP") || customKey.equals("M1");

    }

    // Keys 1-4 map to "1", 5 depends on expiresSoon, 6 maps to "b"; anything else is passed through.
    private String mapBidType(String stage) {
        int index = -1;
        try {
            index = Integer.parseInt(stage);
        } catch (Exception e) {
            // ignore
        }
        // "-1" parses but is treated like non-numeric input and passed through unchanged.
        if (index != -1) {
            // Zero and negative numbers other than -1 also map to "1"; 7 and above pass through as
            // digits.
            if (index <= 4) {
                return "1";
            } else if (index == 5 && expiresSoon) {
                return "q_3";
            } else if (index == 5) {
                return "0";
            } else if (index == 6) {
                stage = "b";
            }
        }
        return stage;
    }

    /**
     * Malformed ext_data degrades to an empty object, so the record always has an ext_dat object.
     */
    private JSONObject parseExtData() {
        try {
            return new JSONObject(this.extData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    /**
     * Indexes outside 1-4 give "".
     */
    private String keyTextFor(int index) {
        switch (index) {
            case 1: return key1Text;
            case 2: return key2Text;
            case 3: return key3Text;
            case 4: return key4Text;
            default: return "";
        }
    }

    @Override
    public boolean isDirectionApiDisabled() {
        return true;
    }

    /**
     * Thresholds are key minutes converted to seconds. Stage 3 lies between key2 and key3 and
     * stage 4 between key3 and key4. With key2=5, key3=10, key4=15 and ratio 0.5, the thresholds
     * are 450 and 750. A distance of 800 gives 4, 500 gives 3, and 400 gives 2.
     */
    public void selectStageByTime(int distanceInSeconds, double calibrationRatio) {
        int stage3 = key1Minutes * 60;
        int stage4 = key2Minutes * 60;
        int stage5 = key3Minutes * 60;
        int totalScreen = key4Minutes * 60;
        interpolate(stage3, stage4, calibrationRatio);
        int minScale3 = stage4;
        int maxScale3 = stage5;
        int neededScale3 = interpolate(minScale3, maxScale3, calibrationRatio);
        int minScale4 = stage5;
        int maxScale4 = totalScreen;
        int neededScale4 = interpolate(minScale4, maxScale4, calibrationRatio);
        int stage = 2;
        // An unknown distance (-1) with the one-button flag on always stays at stage 2.
        if (distanceInSeconds != -1 || !FeatureFlagChecker.isEnabled(FeatureFlag.USE_123_ONE_BUTTON_POPUP)) {
            if (neededScale4 != -1 && distanceInSeconds > neededScale4) {
                stage = 4;
            } else if (neededScale3 != -1 && distanceInSeconds > neededScale3) {
                stage = 3;
            }
        }
        currentStage = stage;
        View btn1 = rootView.findViewById(R.id.btn_one_min_auto_withdraw);
        // The lambda needs an effectively final copy because stage is reassigned above.
        int finalStage = stage;
        if (btn1 != null) {
            btn1.setOnClickListener(view -> onStageClicked(finalStage, view));
        }
        rootView.findViewById(R.id.row_bid).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.row_key).setVisibility(View.GONE);
        LinearLayout bar = rootView.findViewById(R.id.btnExtraMins);
        if (bar != null) {
            bar.setVisibility(View.GONE);
        }
        rootView.findViewById(R.id.bid_actions).setVisibility(View.VISIBLE);
        TextView lastMsg = rootView.findViewById(R.id.tv_lastMessage);
        lastMsg.setText(GlobalState.lastCommand);
        updateSecondaryText();
    }


    @Override
    public void acknowledge() {
        // Key "d" passes through mapBidType unchanged, gets "" key minutes in key mode, and is
        // reported with reread "1".
        sendBidRecord("d", true);
        EventBus.getDefault().post(new EventMessage(JsonMessages.buildTypedCommand("PP", "10", popupType)));
    }

    // Linear interpolation between two thresholds; -1 if either is unset.
    private int interpolate(int lessExpensive, int moreExpensive, double ratio) {
        if (lessExpensive == -1 || moreExpensive == -1) {
            return -1;
        }
        return lessExpensive + (int)((moreExpensive - lessExpensive) * ratio);
    }

    @Override
    public void createView(Context context) {

    }

    /**
     * These setters overwrite the values read from the message, and later records and reports use
     * the new values.
     */
    public void setDirectionWay(String way) {
        directionWay = way;
    }

    public void setAppDistance(int appDistance) {
        this.appDistance = appDistance;
    }

    public void setAppDuration(int appDuration) {
        this.appDuration = appDuration;
    }

    private String keyMinutesFor(String key) {
        int index = -1;
        try {
            index = Integer.parseInt(key);
        } catch (Exception e) {
            // noop
        }
        if (index != -1) {
            switch (index) {
                case 1: return String.valueOf(key1Minutes);
                case 2: return String.valueOf(key2Minutes);
                case 3: return String.valueOf(key3Minutes);
                case 4: return String.valueOf(key4Minutes);
                default: return "";
            }
        } else {
            return "";
        }
    }

    private void onCurrentStageClicked(View view) {
        dismiss(currentStage);
    }

    private void onAltManualClicked(View view) {
        dismiss(6);
    }

    private void onConfirmClicked(View view) {
        dismiss(6);
    }

    private void onStageClicked(int stageBid, View view) {
        dismiss(stageBid);
    }

    /**
     * -1 means no stage has been chosen by selectStageByTime.
     */
    private int currentStage = -1;

    public boolean isKeyMinsEnabled() {
        return keyMinsEnabled;
    }

    public void setKeyMinsEnabled(boolean keyMinsEnabled) {
        this.keyMinsEnabled = keyMinsEnabled;
    }

    /**
     * This does not set keyMinsEnabled, so records reflect whatever mode was set separately.
     */
    public void setupKeyButtons() {
        rowKey1 = new AnswerPanel(activity, rootView.findViewById(R.id.row_answer_key1), key1Text, 0);
        rowKey2 = new AnswerPanel(activity, rootView.findViewById(R.id.row_answer_key2), key2Text, 0);
        rowKey3 = new AnswerPanel(activity, rootView.findViewById(R.id.row_answer_key3), key3Text, 0);
        rowKey4 = new AnswerPanel(activity, rootView.findViewById(R.id.row_answer_key4), key4Text, 0);
        rootView.findViewById(R.id.tv_countdown).setVisibility(View.VISIBLE);
        View minutesLayout = rootView.findViewById(R.id.minutesLayout);
        if (minutesLayout != null) {
            minutesLayout.setVisibility(View.VISIBLE);
        }

        rowKey1.setClickListener(this::onKey1Selected);
        rowKey2.setClickListener(this::onKey2Selected);
        rowKey3.setClickListener(this::onKey3Selected);
        rowKey4.setClickListener(this::onKey4Selected);
        // The final state is row_key visible and row_bid gone; only the last two calls on these
        // rows matter.
        rootView.findViewById(R.id.row_bid).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.row_key).setVisibility(View.GONE);
        rootView.findViewById(R.id.row_bid).setVisibility(View.GONE);
        rootView.findViewById(R.id.row_key).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.tv_notice).setVisibility(View.GONE);
        LinearLayout bar = rootView.findViewById(R.id.btnExtraMins);
        if (bar != null) {
            // The extra-minutes bar is shown only when the one-button flag is off.
            bar.setVisibility(FeatureFlagChecker.isEnabled(FeatureFlag.USE_123_ONE_BUTTON_POPUP) ? View.GONE : View.VISIBLE);
        }
        TextView lastMsg = rootView.findViewById(R.id.tv_lastMessage);
        lastMsg.setText(GlobalState.lastCommand);
    }

    /**
     * The limit is key4 minutes in seconds scaled by timeLimitFactor, then truncated. With factor 2 and
     * key4 = 15 the limit is 1800, so 1801 is over it.
     */
    public boolean isOverLimit(int time) {
        return time > (int) (key4Minutes * 60 * GlobalState.timeLimitFactor);
    }

    @Override
    public void performAction(int bidStage) {
        stopCountdown();
        onReady();
        closeActivity();
        // The record is sent after the activity is closed, with expiresSoon as the reread flag.
        sendBidRecord(String.valueOf(bidStage), expiresSoon);
        EventBus eventDispatcher = EventBus.getDefault();
        JSONObject meta = new JSONObject();
        try {
            meta.put("cmd", "PP");
            meta.put("argStr", String.valueOf(bidStage));
            meta.put("type", popupType);
            meta.put("duration", appDuration);
            meta.put("distance", appDistance);
            // Key text and mode are attached only for key stages 1-4, not for timeout (5) or
            // give-up (6).
            if (bidStage >= 1 && bidStage <= 4) {
                meta.put("isOneBidMode", !keyMinsEnabled);
                meta.put("keyText", keyTextFor(bidStage));
            }
            // The event is posted only if every put succeeded; a JSONException skips it.
            eventDispatcher.post(new EventMessage(JsonMessages.wrapDphData(meta)));
        } catch (JSONException e) {
        }
    }
}
