package app.renralor;

import app.state.GlobalState;
import app.task3.WorkStatusTask;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsalix.onedrv.onedrive.R;
import org.greenrobot.eventbus.EventBus;

import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;
import com.zalsalix.onedrv.onedrive.ui.DphPopupActivity;

import app.feature.FeatureFlag;
import app.feature.FeatureFlagChecker;

import org.json.JSONException;
import org.json.JSONObject;

import app.net2.JsonMessages;
import app.net2.ResourceUtils;

/**
 * Bid popup offering up to four fare keys whose labels carry a minute count such as "12分". The
 * primary button sends the key picked by updateFare, and both the secondary and give-up buttons
 * send 6.
 */
public class FareOptionPopup extends DphPopup {
    private int distance = -1;
    private int bidDuration = -1;
    private String secondaryMessage;
    private int selectedOption = -1;
    private String buttonText = "";
    private boolean fixedMode = false;

    private LinearLayout singlePriceLayout;
    private LinearLayout twoButtonLayout;
    private LinearLayout oneButtonLayout;
    private View primaryButton;
    private View secondaryButton;

    public FareOptionPopup(DphPopupActivity dphActivity, DphTaskManager dphTaskManager, JSONObject payload) {
        super(dphActivity, dphTaskManager, payload);
        loadFareText();
        // optString yields "" when "msg2" is absent, so secondaryMessage is never null and
        // updateMessageText can test its length.
        this.secondaryMessage = payload.optString("msg2");
    }

    /**
     * Turns a label like "12分" into seconds (12 * 60 = 720). An empty label gives -1, meaning
     * unknown. A non-empty label without "分" or with non-digits before it throws.
     */
    private int labelSeconds(String label) {
        if (label.equals("")) {
            return -1;
        }
        return Integer.valueOf(label.substring(0, label.indexOf("分"))).intValue() * 60;
    }

    private void loadFareText() {
        new WorkStatusTask(activity, GlobalState.activeWorkId, new AsyncTaskCallback() {
            // Segments are separated by '&'; every second segment is struck through
            public void showResult(String fareText) {
                // An empty result leaves the view hidden and unchanged.
                if (fareText.length() == 0) {
                    return;
                }
                TextView textView = rootView.findViewById(R.id.popup_fare_text);
                // For "A&B&C", A and C are plain and B is struck through. String.split drops
                // trailing empty segments.
                String[] segments = fareText.split("&");
                SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
                int i = 0;
                while (true) {
                    boolean struckThrough = true;
                    if (i >= segments.length) {
                        break;
                    }
                    int length = spannableStringBuilder.length();
                    spannableStringBuilder.append(segments[i]);
                    if (i % 2 != 1) {
                        struckThrough = false;
                    }
                    if (struckThrough) {
                        // The span starts at the length captured before the append, so it covers
                        // only this segment.
                        spannableStringBuilder.setSpan(new StrikethroughSpan(), length, spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    i++;
                }
                textView.setText(spannableStringBuilder);
                textView.setVisibility(View.VISIBLE);
                textView.setBackgroundColor(Color.parseColor("#000000"));
            }

            @Override
            public void onSuccess(Object result) {
                showResult((String) result);
            }

            @Override
            public void onFail(String error) {
            }
        }).execute();
    }

    // Linear interpolation between two thresholds; -1 if either is unknown
    private int interpolate(int from, int to, double fraction) {
        if (from == -1 || to == -1) {
            return -1;
        }
        // fraction is the share of the way from the first to the second, and the cast truncates
        // toward zero. For example, 600 and 900 with fraction = 0.5 gives 750.
        return from + ((int) (fraction * (to - from)));
    }

    private void onPrimaryClick(View view) {
        dismiss(this.selectedOption);
    }

    private void onSecondaryClick(View view) {
        dismiss(6);
    }

    private void onThirdClick(View view) {
        dismiss(6);
    }

    private void onOptionClick(int option, View view) {
        dismiss(option);
    }

    private void onOption1Click(View view) {
        dismiss(1);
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

    private void updateMessageText() {
        String upperLine = "▲" + this.message;
        String lowerLine = "\n▼" + this.secondaryMessage;
        // With no secondary message the view keeps whatever text it already has. Only the "\n▼"
        // part is coloured; "▲" + message keeps the default colour.
        if (this.secondaryMessage.length() != 0) {
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
            spannableStringBuilder.append(upperLine);
            spannableStringBuilder.append(lowerLine);
            spannableStringBuilder.setSpan(new ForegroundColorSpan(ResourceUtils.getColor(activity, R.color.popup_subline_text)), upperLine.length(), upperLine.length() + lowerLine.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            this.messageView.setText(spannableStringBuilder);
        }
    }

    public void setDuration(int duration) {
        this.bidDuration = duration;
    }

    public void setFixedMode(boolean fixedMode) {
        this.fixedMode = fixedMode;
    }

    /**
     * Needs setupViews to have run first, because singlePriceLayout is assigned there.
     */
    public void bindOptions() {
        int visibility = View.VISIBLE;
        this.rowKey1 = new AnswerPanel(this.activity, this.rootView.findViewById(R.id.first_button), this.firstKeyLabel, 0);
        this.rowKey2 = new AnswerPanel(this.activity, this.rootView.findViewById(R.id.second_button), this.secondKeyLabel, 0);
        this.rowKey3 = new AnswerPanel(this.activity, this.rootView.findViewById(R.id.third_button), this.thirdKeyLabel, 0);
        this.rowKey4 = new AnswerPanel(this.activity, this.rootView.findViewById(R.id.fourth_button), this.fourthKeyLabel, 0);
        this.rootView.findViewById(R.id.popup_countdown).setVisibility(View.VISIBLE);
        if (this.rootView.findViewById(R.id.popup_key_row1) != null) {
            this.rootView.findViewById(R.id.popup_key_row1).setVisibility(View.VISIBLE);
        }
        this.rowKey1.setClickListener(view -> onOption1Click(view));
        this.rowKey2.setClickListener(view -> onOption2Click(view));
        this.rowKey3.setClickListener(view -> onOption3Click(view));
        this.rowKey4.setClickListener(view -> onOption4Click(view));
        this.singlePriceLayout.setVisibility(View.GONE);
        this.twoButtonLayout.setVisibility(View.VISIBLE);
        this.rootView.findViewById(R.id.item8).setVisibility(View.GONE);
        this.oneButtonLayout = this.rootView.findViewById(R.id.popup_key_row2);
        if (this.oneButtonLayout != null) {
            // The one-button group is visible unless the feature flag is on.
            if (FeatureFlagChecker.isEnabled(FeatureFlag.USE_123_ONE_BUTTON_POPUP)) {
                visibility = View.GONE;
            }
            this.oneButtonLayout.setVisibility(visibility);
        }
    }

    @Override
    public void createView(Context context) {
    }

    @Override
    public void bindPopup() {
        super.bindPopup();
        updateMessageText();
    }

    public boolean isFixedMode() {
        return this.fixedMode;
    }

    public boolean fCheckBidOverTime(int seconds) {
        // A bid time only counts as over when it is above the fourth label's seconds scaled by
        // timeLimitFactor. An empty fourth label makes the limit -1 * timeLimitFactor.
        return seconds > ((int) (((double) labelSeconds(this.fourthKeyLabel)) * GlobalState.timeLimitFactor));
    }

    @Override
    public synchronized void performAction(int key) {
        // The countdown is stopped first so it cannot act while the message is being sent.
        stopCountdown();
        onReady();
        try {
            JSONObject command = new JSONObject();
            command.put("cmd", "PP");
            command.put("argStr", String.valueOf(key));
            command.put("type", "B1");
            command.put("distance", this.distance);
            command.put("duration", this.bidDuration);
            // Always sent as a manual bid, with distance and duration still -1 if their setters
            // were never called.
            command.put("auto_bid", 0);
            EventBus.getDefault().post(new app.event.EventMessage(JsonMessages.wrapDphData(command)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        closeActivity();
    }

    public void setupViews() {
        reportBidScreen();
        this.keysLayout.setBackgroundColor(Color.parseColor("#000000"));
        this.singlePriceLayout = this.rootView.findViewById(R.id.popup_trip_row);
        this.twoButtonLayout = this.rootView.findViewById(R.id.popup_key_panel);
        this.oneButtonLayout = this.rootView.findViewById(R.id.popup_key_row1);
        this.singlePriceLayout.setVisibility(View.INVISIBLE);
        this.twoButtonLayout.setVisibility(View.GONE);
        if (this.oneButtonLayout != null) {
            this.oneButtonLayout.setVisibility(View.GONE);
        }
        this.primaryButton = this.rootView.findViewById(R.id.popup_primary_button);
        this.secondaryButton = this.rootView.findViewById(R.id.popup_secondary_button);
        LinearLayout keyRow2 = this.rootView.findViewById(R.id.popup_key_row2);
        if (keyRow2 != null) {
            keyRow2.setVisibility(View.GONE);
        }
        // Until a fare is chosen, the primary button has no listener and the single-price row
        // stays INVISIBLE, keeping its space.
        if (this.selectedOption != -1) {
            this.primaryButton.setOnClickListener(v -> onPrimaryClick(v));
            this.singlePriceLayout.setVisibility(View.VISIBLE);
        }
        if (this.secondaryButton != null) {
            this.secondaryButton.setOnClickListener(v -> onSecondaryClick(v));
        }
        // Fixed mode overrides the single-price choice and always shows the two-button row.
        if (this.fixedMode) {
            this.singlePriceLayout.setVisibility(View.GONE);
            this.twoButtonLayout.setVisibility(View.VISIBLE);
        }
        this.countdownView = this.rootView.findViewById(R.id.popup_countdown);
        this.rootView.findViewById(R.id.popup_countdown).setVisibility(View.GONE);
        this.giveUpButton = this.rootView.findViewById(R.id.popup_give_up_button);
        // INVISIBLE rather than GONE, so an empty give-up label keeps the layout spacing.
        this.giveUpButton.setVisibility(!this.giveUpLabel.isEmpty() ? View.VISIBLE : View.INVISIBLE);
        this.giveUpButton.setOnClickListener(v -> onThirdClick(v));
        this.messageView.setText(this.message);
        if (hasValidGps(this.gpsX, this.gpsY)) {
            this.messageView.setLines(5);
        } else {
            this.distanceView.setVisibility(View.GONE);
        }
        this.messageView.setMovementMethod(new ScrollingMovementMethod());
        if (this.hintView != null) {
            this.hintLayout.setVisibility(View.VISIBLE);
            if (!this.hasGps) {
                this.hintLayout.setVisibility(View.GONE);
            }
        }
        this.titleView.setVisibility(View.VISIBLE);
        if (!this.hasTitle) {
            this.titleView.setVisibility(View.GONE);
        } else {
            this.titleView.setText(this.title);
            // For example, textSizeOffset = 2 gives a 18sp title.
            this.titleView.setTextSize(((float) (GlobalState.textSizeOffset + 16)) * 1.0f);
        }
        if (GlobalState.lastCommand.length() == 0) {
            ((TextView) this.rootView.findViewById(R.id.popup_last_command)).setVisibility(View.GONE);
        } else {
            this.rootView.findViewById(R.id.popup_info_row).setVisibility(View.VISIBLE);
            ((TextView) this.rootView.findViewById(R.id.popup_last_command)).setText(GlobalState.lastCommand);
        }
        startCountdown();
        // This replaces the plain message set above whenever a secondary message exists.
        updateMessageText();
    }

    public void updateFare(int seconds, double fraction) {
        int key1Seconds = labelSeconds(this.firstKeyLabel);
        int key2Seconds = labelSeconds(this.secondKeyLabel);
        int key3Seconds = labelSeconds(this.thirdKeyLabel);
        int key4Seconds = labelSeconds(this.fourthKeyLabel);
        // Each threshold sits a fraction between two adjacent key times. It is -1 when either
        // label is empty.
        int threshold1 = interpolate(key1Seconds, key2Seconds, fraction);
        int threshold2 = interpolate(key2Seconds, key3Seconds, fraction);
        int threshold3 = interpolate(key3Seconds, key4Seconds, fraction);
        int option = 2;
        String label = this.secondKeyLabel;
        // With seconds unknown and the flag on, option 2 is picked without comparing thresholds.
        if (seconds == -1 && FeatureFlagChecker.isEnabled(FeatureFlag.USE_123_ONE_BUTTON_POPUP)) {
            label = this.secondKeyLabel;
        } else if (threshold3 != -1 && seconds > threshold3) {
            label = this.fourthKeyLabel;
            option = 4;
        } else if (threshold2 == -1 || seconds <= threshold2) {
            threshold1 = (threshold1 == -1 || seconds <= threshold1) ? 2 : 2;
            label = this.secondKeyLabel;
            option = threshold1;
        } else {
            label = this.thirdKeyLabel;
            option = 3;
        }
        this.buttonText = "接單 (" + label + ")";
        this.selectedOption = option;
        if (this.primaryButton != null) {
            // Copied into an effectively final local so the lambda can capture it.
            int clickedOption = option;
            this.primaryButton.setOnClickListener(v -> onOptionClick(clickedOption, v));
        }
        // Picking a fare always switches to the single-price row and hides the two-button and
        // one-button groups.
        this.singlePriceLayout.setVisibility(View.VISIBLE);
        this.twoButtonLayout.setVisibility(View.GONE);
        this.oneButtonLayout = this.rootView.findViewById(R.id.popup_key_row2);
        if (this.oneButtonLayout != null) {
            this.oneButtonLayout.setVisibility(View.GONE);
        }
        this.rootView.findViewById(R.id.popup_info_row).setVisibility(View.VISIBLE);
        if (GlobalState.lastCommand.length() == 0) {
            ((TextView) this.rootView.findViewById(R.id.popup_last_command)).setVisibility(View.GONE);
        } else {
            this.rootView.findViewById(R.id.popup_info_row).setVisibility(View.VISIBLE);
            ((TextView) this.rootView.findViewById(R.id.popup_last_command)).setText(GlobalState.lastCommand);
        }
        updateMessageText();
    }

    public void setDistance(int i) {
        this.distance = i;
    }
}
