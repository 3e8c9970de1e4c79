/*
 * Drives a bid popup offering up to four answers, each pairing a minutes threshold (key1–key4)
 * with a label (key1Text–key4Text) from the config. bindPopup shows the four answers as panels and
 * sets oneButtonMode. doBind, showAutoBid and bindOptionPanels switch between a single accept
 * button and the panel rows. A countdown ticks on the shared handler until expirationTime and then
 * dismisses with code 5. performAction closes the popup, posts the bid body through
 * BookingMessages and posts a PP event on the EventBus, while onBidAction only posts a bid.
 */
package app.renralor;

import app.state.BookingMessages;
import app.state.GlobalState;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;
import com.zalsalix.onedrv.onedrive.ui.DphPopupActivity;

import app.feature.FeatureFlag;
import app.feature.FeatureFlagChecker;

import logging.Logger2;

import app.event.EventMessage;

import org.json.JSONException;
import org.json.JSONObject;

import app.net2.JsonMessages;
import app.net2.ResourceUtils;

public class DphRenraLor extends DphPopup implements BidActionListener {
    /**
     * Both stay -1 until setAppDistance and setAppDuration supply values; they are sent as they
     * are in bid bodies and bid_scr reports.
     */
    private int appDistance = -1;
    private int appDuration = -1;
    private String bidText = "";
    /**
     * Raw JSON text from ext_data, "{}" when missing, parsed again for each bid.
     */
    private String extData;
    /**
     * Set by setOneButtonMode and forced true by bindPopup. It changes key_mins and single in
     * postBid, isOneBidMode in the PP event, and which rows doBind shows.
     */
    private boolean oneButtonMode = false;
    /**
     * Answer picked by showAutoBid; -1 means none yet, which keeps doBind from wiring the accept
     * button to onCustomClick.
     */
    private int pendingOption = -1;
    private String secondaryMsg = "";
    private String tipText;
    /**
     * Minutes for answers 1–4; optInt gives 0 for a missing key.
     */
    private int threshold1;
    private int threshold2;
    private int threshold3;
    private int threshold4;
    /**
     * Labels for answers 1–4, empty when missing from the config.
     */
    private String label1;
    private String label2;
    private String label3;
    private String label4;
    /**
     * Copied unchanged into each bid body as way.
     */
    private String way = "";

    public DphRenraLor(DphPopupActivity activity, DphTaskManager taskManager, JSONObject config) {
        super(activity, taskManager, config);
        this.threshold1 = config.optInt("key1");
        this.threshold2 = config.optInt("key2");
        this.threshold3 = config.optInt("key3");
        this.threshold4 = config.optInt("key4");
        this.label1 = config.optString("key1Text");
        this.label2 = config.optString("key2Text");
        this.label3 = config.optString("key3Text");
        this.label4 = config.optString("key4Text");
        this.tipText = config.optString("tipMsg");
        this.secondaryMsg = config.optString("msg2");
        this.extData = config.optString("ext_data", "{}");
    }

    /**
     * Panel clicks wired by bindOptionPanels map straight to dismiss codes 1–4.
     */
    private void onPanel1Click(View v) {
        dismiss(1);
    }

    private void onPanel2Click(View v) {
        dismiss(2);
    }

    private void onPanel3Click(View v) {
        dismiss(3);
    }

    private void onPanel4Click(View v) {
        dismiss(4);
    }

    /**
     * Dismisses with the answer chosen by showAutoBid, or -1 if none was chosen.
     */
    private void onCustomClick(View v) {
        dismiss(this.pendingOption);
    }

    /**
     * Skip, next and give-up all dismiss with code 6.
     */
    private void onSkipClick(View v) {
        dismiss(6);
    }

    private void onNextClick(View v) {
        dismiss(6);
    }

    private void onOptionClick(int option, View v) {
        dismiss(option);
    }

    /**
     * Handlers that bindPopup sets on the outer answer containers.
     */
    private void onKey1Click(View v) {
        dismiss(1);
    }

    private void onKey2Click(View v) {
        dismiss(2);
    }

    private void onKey3Click(View v) {
        dismiss(3);
    }

    private void onKey4Click(View v) {
        dismiss(4);
    }

    private void onGiveUpClick(View v) {
        dismiss(6);
    }

    /**
     * Maps numeric answers to bid codes: any number up to 4 becomes "1", 5 becomes "0" and 6
     * becomes "b", so "3" sends "1". Larger numbers, text that does not parse and "-1" itself
     * (equal to the sentinel) come back unchanged.
     */
    private String normalizeBid(String bid) {
        int key = -1;
        try {
            key = Integer.parseInt(bid);
        } catch (Exception e) {
        }
        if (key != -1) {
            if (key <= 4) {
                return "1";
            }
            if (key == 5) {
                return "0";
            }
            if (key == 6) {
                return "b";
            }
            return bid;
        }
        return bid;
    }

    /**
     * Falls back to an empty object when ext_data is not valid JSON, so ext_dat is always an
     * object.
     */
    private JSONObject parseExtData() {
        try {
            return new JSONObject(this.extData);
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }

    /**
     * Label for answers 1–4, and an empty string for any other key.
     */
    private String labelFor(int key) {
        if (key == 1) {
            return this.label1;
        }
        if (key == 2) {
            return this.label2;
        }
        if (key == 3) {
            return this.label3;
        }
        if (key == 4) {
            return this.label4;
        }
        return "";
    }

    /**
     * Moves from baseSeconds toward nextSeconds by factor, truncating toward zero: 600 and 1200
     * with factor 0.5 give 900, and with 1.5 they give 1500. A -1 at either end yields -1, which
     * showAutoBid treats as no boundary.
     */
    private int interpolate(int baseSeconds, int nextSeconds, double factor) {
        if (baseSeconds == -1 || nextSeconds == -1) {
            return -1;
        }
        return baseSeconds + (int) ((nextSeconds - baseSeconds) * factor);
    }

    /**
     * Minutes threshold of answers 1–4 as text, or an empty string for any other or unparsable
     * bid.
     */
    private String minutesFor(String bid) {
        int key = -1;
        try {
            key = Integer.parseInt(bid);
        } catch (Exception e) {
        }
        if (key == 1) {
            return String.valueOf(this.threshold1);
        }
        if (key == 2) {
            return String.valueOf(this.threshold2);
        }
        if (key == 3) {
            return String.valueOf(this.threshold3);
        }
        if (key == 4) {
            return String.valueOf(this.threshold4);
        }
        return "";
    }

    /**
     * Builds the bid body from popup fields and GlobalState and hands it to
     * BookingMessages.sendLdphAt. reread is true only through onBidAction's rebid flag;
     * performAction passes false.
     */
    private void postBid(String bid, boolean reread) {
        JSONObject body = new JSONObject();
        try {
            body.put("mid", GlobalState.driverMid);
            // meter is "1" when GlobalState reports the order stage as idle.
            body.put("meter", GlobalState.isOrderStageIdle() ? "1" : "0");
            body.put("wid", this.workId);
            // key_mins carries the chosen answer's minutes only in one-button mode, else "-1".
            body.put("key_mins", this.oneButtonMode ? minutesFor(bid) : "-1");
            body.put("bid", normalizeBid(bid));
            body.put("app_distance", this.appDistance);
            body.put("app_duration", this.appDuration);
            body.put("gpsy", GlobalState.getCurrentLatitude());
            body.put("gpsx", GlobalState.getCurrentLongitude());
            body.put("ext_dat", parseExtData());
            body.put("mvpn", GlobalState.driverMvpn);
            body.put("carno", GlobalState.carNo);
            body.put("pin12", GlobalState.nickname);
            body.put("carid", GlobalState.carId);
            body.put("autobid", "");
            body.put("reread", reread ? "1" : "0");
            // single is the inverse of oneButtonMode.
            body.put("single", this.oneButtonMode ? "0" : "1");
            body.put("way", this.way);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        BookingMessages.sendLdphAt(this.taskManager, body);
    }

    private void showBidText() {
        // The message is replaced only when msg2 is non-empty. The colour span starts right after
        // the header: message "AB" gives header "▲AB" of length 3, so the span starts at 3.
        String header = "▲" + this.message;
        String subline = "\n▼" + this.secondaryMsg;
        if (this.secondaryMsg.length() != 0) {
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            ssb.append(header);
            ssb.append(subline);
            // The span covers the whole subline, including its leading newline.
            ssb.setSpan(new ForegroundColorSpan(ResourceUtils.getColor(this.activity, R.color.popup_subline_text)), header.length(), header.length() + subline.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            this.messageView.setText(ssb);
        }
    }

    public void setWay(String way) {
        this.way = way;
    }

    public void setAppDistance(int appDistance2) {
        this.appDistance = appDistance2;
    }

    public void setAppDuration(int appDuration2) {
        this.appDuration = appDuration2;
    }

    public void setOneButtonMode(boolean active) {
        this.oneButtonMode = active;
    }

    @Override
    public void createView(Context context) {
    }

    /**
     * Tells the server through sendUpJson that the bid screen is up, with work id, app distance
     * and duration, and popup type. Without a task manager nothing is sent, and a JSON failure is
     * logged instead.
     */
    @Override
    protected void reportBidScreen() {
        if (this.taskManager != null) {
            try {
                JSONObject report = new JSONObject();
                report.put("cmd", "bid_scr");
                report.put("state", "pop_up");
                report.put("wid", getWorkId());
                report.put("app_distance", this.appDistance);
                report.put("app_duration", this.appDuration);
                report.put("type", this.popupType);
                this.taskManager.sendUpJson("dph", "ggs", false, report.toString());
            } catch (JSONException exception) {
                Logger2.log("buildBidScrException");
                Logger2.logException(exception);
            }
        }
    }

    /**
     * expirationTime is in epoch seconds. A popup already past it dismisses with code 5 and closes
     * at once. Otherwise the tick loop starts, and countdownRunning keeps a second call from
     * posting a second loop.
     */
    @Override
    public void startCountdown() {
        if (this.expirationTime - System.currentTimeMillis() / 1000L < 0L) {
            dismiss(5);
            closeActivity();
            return;
        }
        if (!this.countdownRunning) {
            this.countdownRunning = true;
            this.handler.post(this.countdownTask2);
        }
    }

    /**
     * Every 500 ms, redraws the remaining seconds, underlined, in the countdown view and in the
     * secondary view when there is one, so each whole second appears within half a second. Past
     * expiry it dismisses with 5, and once countdownRunning is cleared it stops rescheduling
     * itself.
     */
    Runnable countdownTask2 = new Runnable() {
        @Override
        public void run() {
            if (DphRenraLor.this.countdownRunning) {
                // Integer division drops the milliseconds first: expiring at 1000 s with the clock
                // at 998300 ms shows 2.
                int remaining = (int) (DphRenraLor.this.expirationTime - System.currentTimeMillis() / 1000L);
                // Zero is still shown; the dismiss comes on the first tick after the count turns
                // negative.
                if (remaining >= 0) {
                    String text = String.valueOf(remaining);
                    SpannableString content = new SpannableString(text);
                    content.setSpan(new UnderlineSpan(), 0, text.length(), 0);
                    DphRenraLor.this.countdownView.setText(content);
                    if (DphRenraLor.this.secondaryCountdownView != null) {
                        DphRenraLor.this.secondaryCountdownView.setText(content);
                    }
                    DphRenraLor.this.handler.postDelayed(DphRenraLor.this.countdownTask2, 500);
                    return;
                }
                DphRenraLor.this.dismiss(5);
            }
        }
    };

    /**
     * Sets up the single-accept layout. It reports the bid screen, hides both key rows and the
     * countdown view, and wires the skip and give-up buttons. The accept button gets onCustomClick
     * only once showAutoBid has picked an answer, and in oneButtonMode the key panel replaces the
     * trip row. It ends by starting the countdown and applying the msg2 colouring.
     */
    public void doBind() {
        reportBidScreen();
        this.keysLayout.setBackgroundColor(Color.parseColor("#000000"));
        LinearLayout panelRow1 = this.rootView.findViewById(R.id.popup_key_row1);
        if (panelRow1 != null) {
            panelRow1.setVisibility(View.GONE);
        }
        View acceptButton = this.rootView.findViewById(R.id.popup_primary_button);
        View skipButton = this.rootView.findViewById(R.id.popup_secondary_button);
        LinearLayout panelRow2 = this.rootView.findViewById(R.id.popup_key_row2);
        if (panelRow2 != null) {
            panelRow2.setVisibility(View.GONE);
        }
        if (this.pendingOption != -1) {
            acceptButton.setOnClickListener(this::onCustomClick);
            this.rootView.findViewById(R.id.popup_trip_row).setVisibility(View.VISIBLE);
        }
        if (skipButton != null) {
            skipButton.setOnClickListener(this::onSkipClick);
        }
        if (this.oneButtonMode) {
            this.rootView.findViewById(R.id.popup_trip_row).setVisibility(View.GONE);
            this.rootView.findViewById(R.id.popup_key_panel).setVisibility(View.VISIBLE);
        }
        this.countdownView = this.rootView.findViewById(R.id.popup_countdown);
        this.rootView.findViewById(R.id.popup_countdown).setVisibility(View.GONE);
        this.giveUpButton = this.rootView.findViewById(R.id.popup_give_up_button);
        // An empty give-up label hides the button but keeps its space.
        this.giveUpButton.setVisibility(this.giveUpLabel.isEmpty() ? View.INVISIBLE : View.VISIBLE);
        this.giveUpButton.setOnClickListener(this::onNextClick);
        this.messageView.setText(this.message);
        // When hasValidGps accepts the coordinates the message gets five lines; otherwise the
        // distance view is hidden.
        if (hasValidGps(this.gpsX, this.gpsY)) {
            this.messageView.setLines(5);
        } else {
            this.distanceView.setVisibility(View.GONE);
        }
        this.messageView.setMovementMethod(new ScrollingMovementMethod());
        // The hint row shows only if a hint view exists and hasGps is set.
        if (this.hintView != null) {
            this.hintLayout.setVisibility(View.VISIBLE);
            if (!this.hasGps) {
                this.hintLayout.setVisibility(View.GONE);
            }
        }
        this.titleView.setVisibility(this.hasTitle ? View.VISIBLE : View.GONE);
        if (this.hasTitle) {
            this.titleView.setText(this.title);
            // The font grows with GlobalState.textSizeOffset: 4 gives size 20.
            this.titleView.setTextSize((float) (GlobalState.textSizeOffset + 16));
        }
        ((TextView) this.rootView.findViewById(R.id.popup_last_command)).setText(GlobalState.lastCommand);
        // The tip from tipMsg shows only when it is non-empty.
        if (this.tipText.length() != 0) {
            TextView tip = this.rootView.findViewById(R.id.popup_fare_text);
            tip.setText(this.tipText);
            tip.setVisibility(View.VISIBLE);
        }
        // startCountdown may dismiss and close at once for an expired popup; showBidText still
        // runs after it.
        startCountdown();
        showBidText();
    }

    /**
     * Picks one answer from remainingSeconds by checking the interpolated boundaries between
     * consecutive thresholds from the top down; the first boundary exceeded selects the higher
     * answer, else answer 2. With thresholds of 10, 20, 30 and 40 minutes and factor 0.5, the
     * boundaries are 900, 1500 and 2100 s, so 2000 s picks answer 3 and 500 s answer 2. The accept
     * button then dismisses with that answer, and the trip row replaces the key panel.
     */
    public void showAutoBid(int remainingSeconds, double factor) {
        int option = 2;
        String label = this.label2;
        int base1 = this.threshold1 * 60;
        int base2 = this.threshold2 * 60;
        int base3 = this.threshold3 * 60;
        int base4 = this.threshold4 * 60;
        int interp1 = interpolate(base1, base2, factor);
        int interp2 = interpolate(base2, base3, factor);
        int interp3 = interpolate(base3, base4, factor);
        // With the USE_123_ONE_BUTTON_POPUP flag on, -1 seconds skips the boundary checks and
        // keeps answer 2.
        if (remainingSeconds == -1 && FeatureFlagChecker.isEnabled(FeatureFlag.USE_123_ONE_BUTTON_POPUP)) {
            option = 2;
        } else if (interp3 != -1 && remainingSeconds > interp3) {
            option = 4;
            label = this.label4;
        } else if (interp2 != -1 && remainingSeconds > interp2) {
            option = 3;
            label = this.label3;
        } else if (interp1 != -1 && remainingSeconds > interp1) {
            option = 2;
            label = this.label2;
        }
        this.bidText = "接單 (" + label + ")";
        this.pendingOption = option;
        View acceptButton = this.rootView.findViewById(R.id.popup_primary_button);
        if (acceptButton != null) {
            // option is reassigned above, so an effectively final copy is needed for the lambda to
            // capture it.
            int selectedOption = option;
            acceptButton.setOnClickListener(view -> onOptionClick(selectedOption, view));
        }
        this.rootView.findViewById(R.id.popup_trip_row).setVisibility(View.VISIBLE);
        this.rootView.findViewById(R.id.popup_key_panel).setVisibility(View.GONE);
        LinearLayout panelRow2 = this.rootView.findViewById(R.id.popup_key_row2);
        if (panelRow2 != null) {
            panelRow2.setVisibility(View.GONE);
        }
        this.rootView.findViewById(R.id.popup_info_row).setVisibility(View.VISIBLE);
        ((TextView) this.rootView.findViewById(R.id.popup_last_command)).setText(GlobalState.lastCommand);
        showBidText();
    }

    /**
     * Posts the bid only; unlike performAction, it neither stops the countdown nor closes the
     * popup.
     */
    @Override
    public void onBidAction(String bidValue, boolean rebid) {
        postBid(bidValue, rebid);
    }

    public boolean isOneButtonMode() {
        return this.oneButtonMode;
    }

    /**
     * Threshold 4 in seconds is scaled by timeLimitFactor and truncated: 20 min with a factor of 1.5
     * gives a limit of 1800 s.
     */
    public boolean isOverLimit(int seconds) {
        return seconds > ((int) (((double) (this.threshold4 * 60)) * GlobalState.timeLimitFactor));
    }

    /**
     * Shows the four labels as state-0 AnswerPanels in the key panel with the countdown visible,
     * each click dismissing with its answer number. The second key row is hidden while
     * USE_123_ONE_BUTTON_POPUP is on.
     */
    public void bindOptionPanels() {
        // Each AnswerPanel replaces whatever its button container held, so a second call rebuilds
        // the panels.
        this.rowKey1 = new AnswerPanel(this.activity, this.rootView.findViewById(R.id.first_button), this.label1, 0);
        this.rowKey2 = new AnswerPanel(this.activity, this.rootView.findViewById(R.id.second_button), this.label2, 0);
        this.rowKey3 = new AnswerPanel(this.activity, this.rootView.findViewById(R.id.third_button), this.label3, 0);
        this.rowKey4 = new AnswerPanel(this.activity, this.rootView.findViewById(R.id.fourth_button), this.label4, 0);
        this.rootView.findViewById(R.id.popup_countdown).setVisibility(View.VISIBLE);
        if (this.rootView.findViewById(R.id.popup_key_row1) != null) {
            this.rootView.findViewById(R.id.popup_key_row1).setVisibility(View.VISIBLE);
        }
        this.rowKey1.setClickListener(this::onPanel1Click);
        this.rowKey2.setClickListener(this::onPanel2Click);
        this.rowKey3.setClickListener(this::onPanel3Click);
        this.rowKey4.setClickListener(this::onPanel4Click);
        this.rootView.findViewById(R.id.popup_trip_row).setVisibility(View.GONE);
        this.rootView.findViewById(R.id.popup_key_panel).setVisibility(View.VISIBLE);
        ((TextView) this.rootView.findViewById(R.id.item8)).setVisibility(View.GONE);
        LinearLayout panel2 = this.rootView.findViewById(R.id.popup_key_row2);
        if (panel2 != null) {
            panel2.setVisibility(FeatureFlagChecker.isEnabled(FeatureFlag.USE_123_ONE_BUTTON_POPUP) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Full setup for the four-answer layout: it sets oneButtonMode, builds the panels, wires the
     * answer containers to dismiss codes 1–4 and give-up to 6, and starts the countdown. It then
     * sends a POP debug line with the work id and toFlag of each label, followed by the bid_scr
     * report, or logs an exception when there is no task manager.
     */
    @Override
    public void bindPopup() {
        this.oneButtonMode = true;
        this.rowKey1 = new AnswerPanel(this.activity, this.rootView.findViewById(R.id.first_button), this.label1, 0);
        this.rowKey2 = new AnswerPanel(this.activity, this.rootView.findViewById(R.id.second_button), this.label2, 0);
        this.rowKey3 = new AnswerPanel(this.activity, this.rootView.findViewById(R.id.third_button), this.label3, 0);
        this.rowKey4 = new AnswerPanel(this.activity, this.rootView.findViewById(R.id.fourth_button), this.label4, 0);
        this.countdownView = this.rootView.findViewById(R.id.popup_countdown);
        this.giveUpButton = this.rootView.findViewById(R.id.popup_give_up_button);
        this.giveUpButton.setVisibility(this.giveUpLabel.isEmpty() ? View.INVISIBLE : View.VISIBLE);
        // Listeners go on the outer containers here, whereas bindOptionPanels sets them on each
        // panel's inner container.
        this.rootView.findViewById(R.id.first_button).setOnClickListener(this::onKey1Click);
        this.rootView.findViewById(R.id.second_button).setOnClickListener(this::onKey2Click);
        this.rootView.findViewById(R.id.third_button).setOnClickListener(this::onKey3Click);
        this.rootView.findViewById(R.id.fourth_button).setOnClickListener(this::onKey4Click);
        this.rootView.findViewById(R.id.popup_give_up_button).setOnClickListener(this::onGiveUpClick);
        this.countdownView.setTextColor(ResourceUtils.getColor(this.activity, R.color.popup_countdown_text));
        TextView messageView = this.rootView.findViewById(R.id.popup_message);
        showBidText();
        if (this.tipText.length() != 0) {
            TextView tip = this.rootView.findViewById(R.id.popup_fare_text);
            tip.setText(this.tipText);
            tip.setVisibility(View.VISIBLE);
        }
        if (hasValidGps(this.gpsX, this.gpsY)) {
            this.messageView.setLines(5);
        } else {
            ((TextView) this.rootView.findViewById(R.id.popup_fare_extra)).setVisibility(View.GONE);
        }
        messageView.setMovementMethod(new ScrollingMovementMethod());
        if (this.hintView != null) {
            this.hintLayout.setVisibility(View.VISIBLE);
            if (!this.hasGps) {
                this.hintLayout.setVisibility(View.GONE);
            }
        }
        this.titleView.setVisibility(this.hasTitle ? View.VISIBLE : View.GONE);
        if (this.hasTitle) {
            this.titleView.setText(this.title);
            // A fixed size here, unlike doBind's size based on textSizeOffset.
            this.titleView.setTextSize(32.0f);
        }
        startCountdown();
        if (this.taskManager != null) {
            this.taskManager.sendUpStr("dbg", "ggs", false, "POP/" + this.workId + "/" + toFlag(this.label1) + "/" + toFlag(this.label2) + "/" + toFlag(this.label3) + "/" + toFlag(this.label4));
            reportBidScreen();
        } else {
            Logger2.log("Someone popup when DphTaskManager is null.");
            Logger2.logException(new Exception("Dph is null when Popup"));
        }
        ((TextView) this.rootView.findViewById(R.id.popup_last_command)).setText(GlobalState.lastCommand);
        ((TextView) this.rootView.findViewById(R.id.item8)).setVisibility(View.INVISIBLE);
    }

    /**
     * Stops the countdown and closes the popup before posting the bid for key with reread false,
     * then posts a PP event. Only keys 1–4 add isOneBidMode (the inverse of oneButtonMode) and the
     * key's label; a JSON failure leaves the event unposted.
     */
    @Override
    public void performAction(int key) {
        stopCountdown();
        onReady();
        closeActivity();
        postBid(String.valueOf(key), false);
        org.greenrobot.eventbus.EventBus bus = org.greenrobot.eventbus.EventBus.getDefault();
        JSONObject payload = new JSONObject();
        try {
            payload.put("cmd", "PP");
            payload.put("argStr", String.valueOf(key));
            payload.put("type", this.popupType);
            if (key >= 1 && key <= 4) {
                payload.put("isOneBidMode", !this.oneButtonMode);
                payload.put("keyText", labelFor(key));
            }
            bus.post(new EventMessage(JsonMessages.wrapDphData(payload)));
        } catch (JSONException e) {
        }
    }
}
