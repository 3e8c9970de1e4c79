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

import app.net2.JsonMessages;
import app.net2.ResourceUtils;

import org.greenrobot.eventbus.EventBus;

import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;
import com.zalsalix.onedrv.onedrive.ui.DphPopupActivity;

import app.event.EventMessage;

import app.feature.FeatureFlag;
import app.feature.FeatureFlagChecker;

import logging.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Popup with four timed options read from key1..key4 (minutes) and key1Text..key4Text (labels).
 * Dismiss codes used here are 1-4 for an option, 5 for timeout and 6 for cancel or give-up.
 */
public class TimedChoicePopup extends DphPopup implements BidActionListener {
    private final String extData;
    private final String tipMessage;
    private final int option2Minutes;
    private final int option1Minutes;
    private final int option4Minutes;
    private final String option1Text;
    private final String option3Text;
    private final String option4Text;
    private final int option3Minutes;
    private final String option2Text;
    /**
     * -1 means unknown. It is sent unchanged in bid reports and PP events.
     */
    private int appDistance = -1;
    private int appDuration = -1;
    private String directionWay = "";
    private String secondaryMessage = "";
    private boolean singleChoice = false;
    private int selectedOption = -1;

    public TimedChoicePopup(DphPopupActivity activity, DphTaskManager dphTaskManager, JSONObject data) {
        super(activity, dphTaskManager, data);

        option1Minutes = data.optInt("key1");
        option2Minutes = data.optInt("key2");
        option3Minutes = data.optInt("key3");
        option4Minutes = data.optInt("key4");
        option1Text = data.optString("key1Text");
        option2Text = data.optString("key2Text");
        option3Text = data.optString("key3Text");
        option4Text = data.optString("key4Text");
        tipMessage = data.optString("tipMsg");
        secondaryMessage = data.optString("msg2");
        // Distance, duration and way are read only when hasDirectionApi is true. Otherwise they
        // stay at -1, -1 and "".
        boolean directionApiAvailable = data.optBoolean("hasDirectionApi", false);
        if (directionApiAvailable) {
            appDistance = data.optInt("distance", -1);
            appDuration = data.optInt("duration", -1);
            directionWay = data.optString("directionWay");
        }
        extData = data.optString("ext_data", "{}");
        // countdown is in seconds and expirationTime is in epoch seconds, e.g. countdown 15 at
        // time 1000 gives 1015. If countdown is 0 or less, the value from the superclass is kept.
        int countdown = data.optInt("countdown", 0);
        if (countdown > 0) {
            expirationTime = System.currentTimeMillis() / 1000 + countdown;
        }
    }

    private void onOption2Click(View view) {
        dismiss(2);
    }

    private void onOption3Click(View view) {
        dismiss(3);
    }

    private void onOption4Click(View view) {
        dismiss(4);
    }

    /**
     * Replaces the popup text only when msg2 is non-empty; otherwise the text is left as it is.
     * The span covers the second line, e.g. message "A" and msg2 "B" give a first part of length 2
     * and a second of length 3, so the colour runs from 2 to 5.
     */
    private void showMessageSpans() {
        String primaryMsg = "\u25B2" + this.message;
        String secondaryMsg = "\n\u25BC" + this.secondaryMessage;
        if (this.secondaryMessage.length() != 0) {
            int cyanColor = ResourceUtils.getColor(activity, R.color.cyan_font);
            SpannableStringBuilder spannable = new SpannableStringBuilder();
            spannable.append(primaryMsg);
            spannable.append(secondaryMsg);
            ForegroundColorSpan span = new ForegroundColorSpan(cyanColor);
            spannable.setSpan(span, primaryMsg.length(), primaryMsg.length() + secondaryMsg.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            if (rootView != null) {
                ((TextView) rootView.findViewById(R.id.tvPopupMsg)).setText(spannable);
            }
        }
    }

    /**
     * key_mins is filled only in single-choice mode, otherwise "-1". "single" is "0" when
     * singleChoice is set and "1" when it is not.
     */
    private void sendBidReport(String key, boolean rebid) {
        JSONObject bidMsg = new JSONObject();
        try {
            bidMsg.put("mid", GlobalState.driverMid);
            bidMsg.put("meter", GlobalState.isOrderStageIdle() ? "1" : "0");
            bidMsg.put("wid", workId);
            bidMsg.put("key_mins", singleChoice ? getOptionMinutes(key) : "-1");
            bidMsg.put("bid", mapBidType(key));
            bidMsg.put("app_distance", appDistance);
            bidMsg.put("app_duration", appDuration);
            bidMsg.put("gpsy", GlobalState.getCurrentLatitude());
            bidMsg.put("gpsx", GlobalState.getCurrentLongitude());
            bidMsg.put("ext_dat", parseExtData());
            bidMsg.put("mvpn", GlobalState.driverMvpn);
            bidMsg.put("carno", GlobalState.carNo);
            bidMsg.put("pin12", GlobalState.nickname);
            bidMsg.put("carid", GlobalState.carId);
            bidMsg.put("autobid", "");
            bidMsg.put("reread", rebid ? "1" : "0");
            bidMsg.put("single", singleChoice ? "0" : "1");
            bidMsg.put("way", directionWay);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Sent even if a put failed, with whatever fields were added before the exception.
        BookingMessages.sendLdphAt(taskManager, bidMsg);
    }

    /**
     * Any numeric key of 4 or less (other than -1) maps to "1". 5 maps to "q_3" when expiresSoon
     * is set, else "0". 6 maps to "b". Non-numeric keys, -1 and values of 7 or more are returned
     * unchanged, so "d" stays "d".
     */
    private String mapBidType(String key) {
        int keyCode = -1;
        try {
            keyCode = Integer.parseInt(key);
        } catch (Exception ignored) {
        }
        if (keyCode != -1) {
            if (keyCode <= 4) {
                return "1";
            }
            if (keyCode == 5 && expiresSoon) {
                return "q_3";
            }
            if (keyCode == 5) {
                return "0";
            } else if (keyCode == 6) {
                return "b";
            }
        }
        return key;
    }

    /**
     * Malformed ext_data yields an empty object, so the report is still sent.
     */
    private JSONObject parseExtData() {
        try {
            return new JSONObject(extData);
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }

    private void onKey1ClickEvent(View view) {
        dismiss(1);
    }

    private void onKey2ClickEvent(View view) {
        dismiss(2);
    }

    private void onKey3ClickEvent(View view) {
        dismiss(3);
    }

    private void onKey4ClickEvent(View view) {
        dismiss(4);
    }

    private void onCustomCancelClick(View view) {
        dismiss(6);
    }

    /**
     * A -1 on either side gives -1. Otherwise the cast truncates toward zero, e.g. 600 and 900 at
     * scale 0.5 give 750.
     */
    private int interpolateTime(int min1, int min2, double scale) {
        if (min1 == -1 || min2 == -1) {
            return -1;
        } else {
            return min1 + ((int) ((min2 - min1) * scale));
        }
    }

    @Override
    public boolean isDirectionApiDisabled() {
        return true;
    }

    public void setDirectionWay(String directionWay) {
        this.directionWay = directionWay;
    }

    public void setAppDistance(int appDistance) {
        this.appDistance = appDistance;
    }

    public void setAppDuration(int appDuration) {
        this.appDuration = appDuration;
    }

    public void setSingleChoice(boolean singleChoice) {
        this.singleChoice = singleChoice;
    }

    /**
     * Needs rootView to be non-null. The paired visibility calls leave tvSingleKey GONE and the
     * single-line container VISIBLE.
     */
    public void showAllKeys() {
        rowKey1 = new AnswerPanel(activity, rootView.findViewById(R.id.ll_key1), option1Text, 0);
        rowKey2 = new AnswerPanel(activity, rootView.findViewById(R.id.ll_key2), option2Text, 0);
        rowKey3 = new AnswerPanel(activity, rootView.findViewById(R.id.ll_key3), option3Text, 0);
        rowKey4 = new AnswerPanel(activity, rootView.findViewById(R.id.ll_key4), option4Text, 0);
        rootView.findViewById(R.id.tvCountdown1).setVisibility(View.VISIBLE);
        if (rootView.findViewById(R.id.llButtonsContainerMultiLine) != null) {
            rootView.findViewById(R.id.llButtonsContainerMultiLine).setVisibility(View.VISIBLE);
        }
        rowKey1.setClickListener(view -> onOption1Click(view));
        rowKey2.setClickListener(view -> onOption2Click(view));
        rowKey3.setClickListener(view -> onOption3Click(view));
        rowKey4.setClickListener(view -> onOption4Click(view));
        rootView.findViewById(R.id.tvSingleKey).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.llButtonsContainerSingleLine).setVisibility(View.GONE);
        rootView.findViewById(R.id.tvSingleKey).setVisibility(View.GONE);
        rootView.findViewById(R.id.llButtonsContainerSingleLine).setVisibility(View.VISIBLE);
        ((TextView) rootView.findViewById(R.id.btnBidScreen)).setVisibility(View.GONE);
        LinearLayout verticalButtons = rootView.findViewById(R.id.llButtonsContainerVertical);
        if (verticalButtons != null) {
            // The vertical buttons are hidden while the one-button flag is enabled.
            verticalButtons.setVisibility(FeatureFlagChecker.isEnabled(FeatureFlag.USE_123_ONE_BUTTON_POPUP) ? View.GONE : View.VISIBLE);
        }
        ((TextView) rootView.findViewById(R.id.tvMvpnName)).setText(GlobalState.lastCommand);
    }

    /**
     * Returns "" for any key other than 1-4, including "d" from a reread.
     */
    private String getOptionMinutes(String key) {
        int keyCode = -1;
        try {
            keyCode = Integer.parseInt(key);
        } catch (Exception ignored) {
        }
        if (keyCode == 1) {
            return String.valueOf(option1Minutes);
        }
        if (keyCode == 2) {
            return String.valueOf(option2Minutes);
        }
        if (keyCode == 3) {
            return String.valueOf(option3Minutes);
        }
        if (keyCode == 4) {
            return String.valueOf(option4Minutes);
        }
        return "";
    }

    private void onSingleKeyClick(View view) {
        dismiss(selectedOption);
    }

    private void onSingleKey2ClickEvent(View view) {
        dismiss(6);
    }

    private void onConfirmClick(View view) {
        dismiss(6);
    }

    private void onOption1Click(View view) {
        dismiss(1);
    }

    @Override
    public void createView(Context context) {
    }

    /**
     * Key "d" passes through mapBidType unchanged. The PP command carries "10" as its argument.
     */
    @Override
    public void acknowledge() {
        sendBidReport("d", true);
        EventBus.getDefault().post(new EventMessage(JsonMessages.buildTypedCommand("PP", "10", popupType)));
    }

    @Override
    public void bindPopup() {
        // Forced on, so every later report carries key_mins and "single" = "0".
        singleChoice = true;
        rowKey1 = new AnswerPanel(activity, rootView.findViewById(R.id.ll_key1), option1Text, 0);
        rowKey2 = new AnswerPanel(activity, rootView.findViewById(R.id.ll_key2), option2Text, 0);
        rowKey3 = new AnswerPanel(activity, rootView.findViewById(R.id.ll_key3), option3Text, 0);
        rowKey4 = new AnswerPanel(activity, rootView.findViewById(R.id.ll_key4), option4Text, 0);
        countdownView = rootView.findViewById(R.id.tvCountdown1);
        giveUpButton = rootView.findViewById(R.id.btnCountdown2);
        // INVISIBLE rather than GONE, so the button keeps its layout space.
        giveUpButton.setVisibility(this.giveUpLabel.isEmpty() ? View.INVISIBLE : View.VISIBLE);
        rootView.findViewById(R.id.ll_key1).setOnClickListener(view -> onKey1ClickEvent(view));
        rootView.findViewById(R.id.ll_key2).setOnClickListener(view -> onKey2ClickEvent(view));
        rootView.findViewById(R.id.ll_key3).setOnClickListener(view -> onKey3ClickEvent(view));
        rootView.findViewById(R.id.ll_key4).setOnClickListener(view -> onKey4ClickEvent(view));
        rootView.findViewById(R.id.btnCountdown2).setOnClickListener(view -> onCustomCancelClick(view));
        countdownView.setTextColor(ResourceUtils.getColor(activity, R.color.white));

        TextView tvPopupMsg = rootView.findViewById(R.id.tvPopupMsg);
        // Runs before the later setup steps and only overwrites tvPopupMsg when msg2 is present.
        showMessageSpans();

        if (tipMessage.length() != 0) {
            TextView tvNotification = rootView.findViewById(R.id.tvNotification);
            tvNotification.setText(this.tipMessage);
            tvNotification.setVisibility(View.VISIBLE);
        }

        if (hasValidGps(gpsX, gpsY)) {
            messageView.setLines(5);
        } else {
            ((TextView) rootView.findViewById(R.id.tvPopupDistance)).setVisibility(View.GONE);
        }

        tvPopupMsg.setMovementMethod(new ScrollingMovementMethod());
        if (hintView != null) {
            hintLayout.setVisibility(View.VISIBLE);
            if (!hasGps) {
                hintLayout.setVisibility(View.GONE);
            }
        }

        titleView.setVisibility(hasTitle ? View.VISIBLE : View.GONE);
        if (hasTitle) {
            titleView.setText(title);
            titleView.setTextSize(32.0F);
        }

        // May dismiss with 5 and close at once if already expired. The reporting below still runs
        // afterwards.
        startCountdown();

        if (taskManager != null) {
            // Sends a debug trace of the work id and the four option labels.
            taskManager.sendUpStr("dbg", "ggs", false, "POP/" + workId + "/" + toFlag(option1Text) + "/" + toFlag(option2Text) + "/" + toFlag(option3Text) + "/" + toFlag(option4Text));
            reportBidScreen();
        } else {
            Logger2.log("Someone popup when DphTaskManager is null.");
            Logger2.logException(new Exception("Dph is null when Popup"));
        }
        TextView mvpnLabel = ((TextView) rootView.findViewById(R.id.tvMvpnName));
        mvpnLabel.setText(GlobalState.lastCommand);

        TextView btnViewBid = rootView.findViewById(R.id.btnBidScreen);
        btnViewBid.setVisibility(View.INVISIBLE);
    }

    /**
     * The single key gets a listener only if selectOptionByTime already set selectedOption.
     */
    public void bindDetailViews() {
        reportBidScreen();
        keysLayout.setBackgroundColor(Color.parseColor("#000000"));

        LinearLayout multiRow = rootView.findViewById(R.id.llButtonsContainerMultiLine);
        if (multiRow != null) multiRow.setVisibility(View.GONE);

        View singleKeyRow = rootView.findViewById(R.id.btnSingleKey);
        View singleKey2Row = rootView.findViewById(R.id.btnSingleKey2);
        LinearLayout flButtons = rootView.findViewById(R.id.llButtonsContainerVertical);
        if (flButtons != null) flButtons.setVisibility(View.GONE);

        if (selectedOption != -1) {
            singleKeyRow.setOnClickListener(view -> onSingleKeyClick(view));
            rootView.findViewById(R.id.tvSingleKey).setVisibility(View.VISIBLE);
        }

        if (singleKey2Row != null) {
            singleKey2Row.setOnClickListener(view -> onSingleKey2ClickEvent(view));
        }

        // Single-choice mode overrides the tvSingleKey visibility set just above.
        if (singleChoice) {
            rootView.findViewById(R.id.tvSingleKey).setVisibility(View.GONE);
            rootView.findViewById(R.id.llButtonsContainerSingleLine).setVisibility(View.VISIBLE);
        }

        countdownView = rootView.findViewById(R.id.tvCountdown1);
        rootView.findViewById(R.id.tvCountdown1).setVisibility(View.GONE);
        giveUpButton = rootView.findViewById(R.id.btnCountdown2);
        giveUpButton.setVisibility(this.giveUpLabel.isEmpty() ? View.INVISIBLE : View.VISIBLE);
        giveUpButton.setOnClickListener(view -> onConfirmClick(view));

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

        titleView.setVisibility(View.VISIBLE);
        if (!hasTitle) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(title);
            // Title size is textSizeOffset plus 16.
            titleView.setTextSize(GlobalState.textSizeOffset + 16);
        }
        TextView mvpnLabel = ((TextView) rootView.findViewById(R.id.tvMvpnName));
        mvpnLabel.setText(GlobalState.lastCommand);
        if (tipMessage.length() != 0) {
            TextView tvNotification = rootView.findViewById(R.id.tvNotification);
            tvNotification.setText(this.tipMessage);
            tvNotification.setVisibility(View.VISIBLE);
        }
        // showMessageSpans runs after setText(message), so the two-line text replaces the plain
        // message when msg2 is set.
        startCountdown();
        showMessageSpans();
    }

    @Override
    protected void reportBidScreen() {
        if (taskManager != null) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("cmd", "bid_scr");
                jsonObject.put("state", "pop_up");
                jsonObject.put("wid", getWorkId());
                jsonObject.put("app_distance", appDistance);
                jsonObject.put("app_duration", appDuration);
                jsonObject.put("type", popupType);
                taskManager.sendUpJson("dph", "ggs", false, jsonObject.toString());
            } catch (JSONException e) {
                Logger2.log("buildBidScrException");
                Logger2.logException(e);
            }
        }
    }

    @Override
    public void startCountdown() {
        // Expired only once the deadline is a full second in the past. At delta 0 the ticker still
        // shows "0" once.
        if (expirationTime - System.currentTimeMillis() / 1000 < 0) {
            dismiss(5);
            closeActivity();
            return;
        }
        // The flag prevents a second ticker chain from being posted when this is called again.
        if (!this.countdownRunning) {
            this.countdownRunning = true;
            handler.post(countdownTicker);
        }
    }

    /**
     * Re-posts every 500 ms so the shown seconds change within half a second. A negative remainder
     * dismisses with 5.
     */
    Runnable countdownTicker = new Runnable() {
        @Override
        public void run() {
            if (!countdownRunning) return;
            int delta = (int) (expirationTime - System.currentTimeMillis() / 1000);
            if (delta >= 0) {
                String text = String.valueOf(delta);
                SpannableString spannableString = new SpannableString(text);
                spannableString.setSpan(new UnderlineSpan(), 0, text.length(), 0);
                countdownView.setText(spannableString);
                if (secondaryCountdownView != null) {
                    secondaryCountdownView.setText(spannableString);
                }
                handler.postDelayed(countdownTicker, 500L);
            } else {
                dismiss(5);
            }
        }
    };

    @Override
    public void onBidAction(String key, boolean rebid) {
        sendBidReport(key, rebid);
    }

    public boolean isSingleChoice() {
        return singleChoice;
    }

    /**
     * Returns true only for these four keys.
     */
    @Override
    public boolean handleCustomKey(String bidKey) {
        return bidKey.equals("BP") || bidKey.equals("M1") || bidKey.equals("Bx") || bidKey.equals("Mx");
    }

    @Override
    public void performAction(int pos) {
        // The countdown is stopped first so the ticker cannot dismiss with 5 while this choice is
        // being sent.
        stopCountdown();
        onReady();
        closeActivity();
        sendBidReport(String.valueOf(pos), false);
        EventBus eventBus = EventBus.getDefault();
        JSONObject ppJson = new JSONObject();
        try {
            ppJson.put("cmd", "PP");
            ppJson.put("argStr", String.valueOf(pos));
            ppJson.put("type", popupType);
            ppJson.put("duration", appDuration);
            ppJson.put("distance", appDistance);
            // If building the JSON fails, no PP event is posted, but the bid report has already
            // been sent.
            eventBus.post(new EventMessage(JsonMessages.wrapDphData(ppJson)));
        } catch (JSONException ignored) {
        }
    }

    /**
     * Converts option 4 to seconds, scales it and truncates. For example, 20 min with timeLimitFactor
     * 1.5 gives 1800, so 1801 is beyond.
     */
    public boolean isBeyondThreshold(int time) {
        int limit = (int) (option4Minutes * 60 * GlobalState.timeLimitFactor);
        return time > limit;
    }

    /**
     * ttl is in seconds. Each boundary lies between two neighbouring options at
     * primaryButtonRatio. The default is option 2, so option 1 is never chosen. For example, with
     * 5/10/15/20 min and ratio 0.5, the boundaries are 750 and 1050: ttl 700 gives 2, 800 gives 3
     * and 1100 gives 4.
     */
    public void selectOptionByTime(int ttl, double primaryButtonRatio) {
        int threshold1 = option1Minutes * 60;
        int threshold2 = option2Minutes * 60;
        int threshold3 = option3Minutes * 60;
        int threshold4 = option4Minutes * 60;

        interpolateTime(threshold1, threshold2, primaryButtonRatio);
        int adjusted2 = interpolateTime(threshold2, threshold3, primaryButtonRatio);
        int adjusted3 = interpolateTime(threshold3, threshold4, primaryButtonRatio);

        int selectedIndex = 2;
        // With ttl -1 and the one-button flag on, option 2 is kept.
        if (ttl != -1 || !FeatureFlagChecker.isEnabled(FeatureFlag.USE_123_ONE_BUTTON_POPUP)) {
            if (adjusted3 != -1 && ttl > adjusted3) {
                selectedIndex = 4;
            } else if (adjusted2 != -1 && ttl > adjusted2) {
                selectedIndex = 3;
            }
        }
        this.selectedOption = selectedIndex;
        View singleKeyRow = rootView.findViewById(R.id.btnSingleKey);
        if (singleKeyRow != null) {
            // selectedIndex is reassigned above, so the lambda needs this effectively final copy.
            int chosenIndex = selectedIndex;
            singleKeyRow.setOnClickListener(view -> onOptionClick(chosenIndex, view));
        }

        rootView.findViewById(R.id.tvSingleKey).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.llButtonsContainerSingleLine).setVisibility(View.GONE);
        LinearLayout flButtons = rootView.findViewById(R.id.llButtonsContainerVertical);
        if (flButtons != null) flButtons.setVisibility(View.GONE);

        TextView mvpnLabel = ((TextView) rootView.findViewById(R.id.tvMvpnName));
        mvpnLabel.setText(GlobalState.lastCommand);

        showMessageSpans();
    }

    private void onOptionClick(int option, View view) {
        dismiss(option);
    }

}
