package app.renralor;

import app.state.GlobalState;
import app.task3.WorkStatusTask;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.Button;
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
    private int duration2 = -1;
    private String secondaryMessage;
    private int selectedOption = -1;
    private String buttonText = "";
    private boolean fixedMode = false;

    private LinearLayout singlePriceLayout;
    private LinearLayout twoButtonLayout;
    private LinearLayout oneButtonLayout;
    private View primaryButton;
    private View secondaryButton;

    public FareOptionPopup(DphPopupActivity dphActivity2, DphTaskManager dphTaskManager, JSONObject jSONObject) {
        super(dphActivity2, dphTaskManager, jSONObject);
        fSetInitLevel();
        // optString yields "" when "msg2" is absent, so secondaryMessage is never null and
        // updateMessageText can test its length.
        this.secondaryMessage = jSONObject.optString("msg2");
    }

    /**
     * Turns a label like "12分" into seconds (12 * 60 = 720). An empty label gives -1, meaning
     * unknown. A non-empty label without "分" or with non-digits before it throws.
     */
    private int fIntStart(String str) {
        if (str.equals("")) {
            return -1;
        }
        return Integer.valueOf(str.substring(0, str.indexOf("分"))).intValue() * 60;
    }

    private void fSetInitLevel() {
        new WorkStatusTask(activity, GlobalState.mapTile, new AsyncTaskCallback() {
            // Segments are separated by '&'; every second segment is struck through
            public void showResult(String str) {
                // An empty result leaves the view hidden and unchanged.
                if (str.length() == 0) {
                    return;
                }
                TextView textView = (TextView) rootView.findViewById(R.id.popup_fare_text);
                // For "A&B&C", A and C are plain and B is struck through. String.split drops
                // trailing empty segments.
                String[] split = str.split("&");
                SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
                int i = 0;
                while (true) {
                    boolean z = true;
                    if (i >= split.length) {
                        break;
                    }
                    int length = spannableStringBuilder.length();
                    spannableStringBuilder.append(split[i]);
                    if (i % 2 != 1) {
                        z = false;
                    }
                    if (z) {
                        // The span starts at the length captured before the append, so it covers
                        // only this segment.
                        spannableStringBuilder.setSpan(new StrikethroughSpan(), length, spannableStringBuilder.length(), 33);
                    }
                    i++;
                }
                textView.setText(spannableStringBuilder);
                textView.setVisibility(0);
                textView.setBackgroundColor(Color.parseColor("#000000"));
            }

            @Override
            public void onSuccess(Object obj) {
                showResult((String) obj);
            }

            @Override
            public void onFail(String str) {
            }
        }).execute();
    }

    // Linear interpolation between two thresholds; -1 if either is unknown
    private int interpolate(int i, int i2, double d) {
        if (i == -1 || i2 == -1) {
            return -1;
        }
        // d is the fraction of the way from i to i2, and the cast truncates toward zero. For
        // example, 600 and 900 with d = 0.5 gives 750.
        return i + ((int) (d * (i2 - i)));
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

    private void onOptionClick(int i, View view) {
        dismiss(i);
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
        String str = "▲" + this.message;
        String str2 = "\n▼" + this.secondaryMessage;
        // With no secondary message the view keeps whatever text it already has. Only the "\n▼"
        // part is coloured; "▲" + message keeps the default colour.
        if (this.secondaryMessage.length() != 0) {
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
            spannableStringBuilder.append(str);
            spannableStringBuilder.append(str2);
            spannableStringBuilder.setSpan(new ForegroundColorSpan(ResourceUtils.getColor(activity, R.color.popup_subline_text)), str.length(), str.length() + str2.length(), 18);
            this.messageView.setText(spannableStringBuilder);
        }
    }

    public void setDuration(int i) {
        this.duration2 = i;
    }

    public void setFixedMode(boolean z) {
        this.fixedMode = z;
    }

    /**
     * Needs setupViews to have run first, because singlePriceLayout is assigned there. Visibility
     * values: 0 is VISIBLE, 4 is INVISIBLE, 8 is GONE.
     */
    public void bindOptions() {
        int i = 0;
        this.rowKey1 = new AnswerPanel(this.activity, (LinearLayout) this.rootView.findViewById(R.id.first_button), this.firstKeyLabel, 0);
        this.rowKey2 = new AnswerPanel(this.activity, (LinearLayout) this.rootView.findViewById(R.id.second_button), this.secondKeyLabel, 0);
        this.rowKey3 = new AnswerPanel(this.activity, (LinearLayout) this.rootView.findViewById(R.id.third_button), this.thirdKeyLabel, 0);
        this.rowKey4 = new AnswerPanel(this.activity, (LinearLayout) this.rootView.findViewById(R.id.fourth_button), this.fourthKeyLabel, 0);
        this.rootView.findViewById(R.id.popup_countdown).setVisibility(0);
        if (this.rootView.findViewById(R.id.popup_key_row1) != null) {
            this.rootView.findViewById(R.id.popup_key_row1).setVisibility(0);
        }
        this.rowKey1.setClickListener(view -> onOption1Click(view));
        this.rowKey2.setClickListener(view -> onOption2Click(view));
        this.rowKey3.setClickListener(view -> onOption3Click(view));
        this.rowKey4.setClickListener(view -> onOption4Click(view));
        this.singlePriceLayout.setVisibility(8);
        this.twoButtonLayout.setVisibility(0);
        this.rootView.findViewById(R.id.item8).setVisibility(8);
        LinearLayout linearLayout = (LinearLayout) this.rootView.findViewById(R.id.popup_key_row2);
        this.oneButtonLayout = linearLayout;
        if (linearLayout != null) {
            // The one-button group is visible unless the feature flag is on.
            if (FeatureFlagChecker.isEnabled(FeatureFlag.USE_123_ONE_BUTTON_POPUP)) {
                i = 8;
            }
            linearLayout.setVisibility(i);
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

    public boolean fCheckBidOverTime(int i) {
        // A bid time only counts as over when it is above the fourth label's seconds scaled by
        // zoomFactor. An empty fourth label makes the limit -1 * zoomFactor.
        return i > ((int) (((double) fIntStart(this.fourthKeyLabel)) * GlobalState.zoomFactor));
    }

    @Override
    public synchronized void performAction(int i) {
        // The countdown is stopped first so it cannot act while the message is being sent.
        stopCountdown();
        onReady();
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("cmd", "PP");
            jSONObject.put("argStr", String.valueOf(i));
            jSONObject.put("type", "B1");
            jSONObject.put("distance", this.distance);
            jSONObject.put("duration", this.duration2);
            // Always sent as a manual bid, with distance and duration still -1 if their setters
            // were never called.
            jSONObject.put("auto_bid", 0);
            EventBus.getDefault().post(new app.event.EventMessage(JsonMessages.wrapDphData(jSONObject)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        closeActivity();
    }

    public void setupViews() {
        reportBidScreen();
        this.keysLayout.setBackgroundColor(Color.parseColor("#000000"));
        this.singlePriceLayout = (LinearLayout) this.rootView.findViewById(R.id.popup_trip_row);
        this.twoButtonLayout = (LinearLayout) this.rootView.findViewById(R.id.popup_key_panel);
        LinearLayout linearLayout = (LinearLayout) this.rootView.findViewById(R.id.popup_key_row1);
        this.oneButtonLayout = linearLayout;
        this.singlePriceLayout.setVisibility(4);
        this.twoButtonLayout.setVisibility(8);
        if (linearLayout != null) {
            linearLayout.setVisibility(8);
        }
        this.primaryButton = this.rootView.findViewById(R.id.popup_primary_button);
        this.secondaryButton = this.rootView.findViewById(R.id.popup_secondary_button);
        LinearLayout linearLayout2 = (LinearLayout) this.rootView.findViewById(R.id.popup_key_row2);
        if (linearLayout2 != null) {
            linearLayout2.setVisibility(8);
        }
        // Until a fare is chosen, the primary button has no listener and the single-price row
        // stays INVISIBLE, keeping its space.
        if (this.selectedOption != -1) {
            this.primaryButton.setOnClickListener(v -> onPrimaryClick(v));
            this.singlePriceLayout.setVisibility(0);
        }
        View view = this.secondaryButton;
        if (view != null) {
            view.setOnClickListener(v -> onSecondaryClick(v));
        }
        // Fixed mode overrides the single-price choice and always shows the two-button row.
        if (this.fixedMode) {
            this.singlePriceLayout.setVisibility(8);
            this.twoButtonLayout.setVisibility(0);
        }
        this.countdownView = (TextView) this.rootView.findViewById(R.id.popup_countdown);
        this.rootView.findViewById(R.id.popup_countdown).setVisibility(8);
        Button button = (Button) this.rootView.findViewById(R.id.popup_give_up_button);
        this.giveUpButton = button;
        // INVISIBLE rather than GONE, so an empty give-up label keeps the layout spacing.
        button.setVisibility(this.giveUpLabel.isEmpty() ^ true ? 0 : 4);
        this.giveUpButton.setOnClickListener(v -> onThirdClick(v));
        this.messageView.setText(this.message);
        if (hasValidGps(this.gpsX, this.gpsY)) {
            this.messageView.setLines(5);
        } else {
            this.distanceView.setVisibility(8);
        }
        this.messageView.setMovementMethod(new ScrollingMovementMethod());
        if (this.hintView != null) {
            this.hintLayout.setVisibility(0);
            if (!this.hasGps) {
                this.hintLayout.setVisibility(8);
            }
        }
        this.titleView.setVisibility(0);
        if (!this.hasTitle) {
            this.titleView.setVisibility(8);
        } else {
            this.titleView.setText(this.title);
            // For example, maxRetries = 2 gives a 18sp title.
            this.titleView.setTextSize(((float) (GlobalState.maxRetries + 16)) * 1.0f);
        }
        if (GlobalState.lastCommand.length() == 0) {
            ((TextView) this.rootView.findViewById(R.id.popup_last_command)).setVisibility(8);
        } else {
            this.rootView.findViewById(R.id.popup_info_row).setVisibility(0);
            ((TextView) this.rootView.findViewById(R.id.popup_last_command)).setText(GlobalState.lastCommand);
        }
        startCountdown();
        // This replaces the plain message set above whenever a secondary message exists.
        updateMessageText();
    }

    public void updateFare(int i, double d) {
        int seconds = i;
        int fIntStart = fIntStart(this.firstKeyLabel);
        int fIntStart2 = fIntStart(this.secondKeyLabel);
        int fIntStart3 = fIntStart(this.thirdKeyLabel);
        int fIntStart4 = fIntStart(this.fourthKeyLabel);
        // Each threshold sits a fraction d between two adjacent key times. It is -1 when either
        // label is empty.
        int threshold1 = interpolate(fIntStart, fIntStart2, d);
        int threshold2 = interpolate(fIntStart2, fIntStart3, d);
        int threshold3 = interpolate(fIntStart3, fIntStart4, d);
        int option = 2;
        String str = this.secondKeyLabel;
        // With seconds unknown and the flag on, option 2 is picked without comparing thresholds.
        if (seconds == -1 && FeatureFlagChecker.isEnabled(FeatureFlag.USE_123_ONE_BUTTON_POPUP)) {
            str = this.secondKeyLabel;
        } else if (threshold3 != -1 && seconds > threshold3) {
            str = this.fourthKeyLabel;
            option = 4;
        } else if (threshold2 == -1 || seconds <= threshold2) {
            threshold1 = (threshold1 == -1 || seconds <= threshold1) ? 2 : 2;
            str = this.secondKeyLabel;
            option = threshold1;
        } else {
            str = this.thirdKeyLabel;
            option = 3;
        }
        String str2 = str;
        this.buttonText = "接單 (" + str2 + ")";
        this.selectedOption = option;
        View view = this.primaryButton;
        if (view != null) {
            // Copied into an effectively final local so the lambda can capture it.
            int clickedOption = option;
            view.setOnClickListener(view1 -> onOptionClick(clickedOption, view1));
        }
        // Picking a fare always switches to the single-price row and hides the two-button and
        // one-button groups.
        this.singlePriceLayout.setVisibility(0);
        this.twoButtonLayout.setVisibility(8);
        LinearLayout linearLayout = (LinearLayout) this.rootView.findViewById(R.id.popup_key_row2);
        this.oneButtonLayout = linearLayout;
        if (linearLayout != null) {
            linearLayout.setVisibility(8);
        }
        this.rootView.findViewById(R.id.popup_info_row).setVisibility(0);
        if (GlobalState.lastCommand.length() == 0) {
            ((TextView) this.rootView.findViewById(R.id.popup_last_command)).setVisibility(8);
        } else {
            this.rootView.findViewById(R.id.popup_info_row).setVisibility(0);
            ((TextView) this.rootView.findViewById(R.id.popup_last_command)).setText(GlobalState.lastCommand);
        }
        updateMessageText();
    }

    public void setDistance(int i) {
        this.distance = i;
    }
}
