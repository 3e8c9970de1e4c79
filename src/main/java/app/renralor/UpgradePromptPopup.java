package app.renralor;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.analytics.CommandFactory;
import app.net2.JsonMessages;
import app.net2.ResourceUtils;

import org.greenrobot.eventbus.EventBus;

import com.google.android.material.button.MaterialButton;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;
import com.zalsalix.onedrv.onedrive.ui.DphPopupActivity;

import app.event.EventMessage;

import logging.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Upgrade prompt: the first key opens the upgrade tab and the second dismisses with 6. No bid
 * reports are sent.
 */
public class UpgradePromptPopup extends DphPopup implements BidActionListener {
    private final String extData;
    private final String tipMessage;
    private final String bidType;
    private final String notifyMessage;
    private final String secondaryMessage;

    public UpgradePromptPopup(DphPopupActivity activity, DphTaskManager dphTaskManager, JSONObject data) {
        super(activity, dphTaskManager, data);
        this.tipMessage = data.optString("tipMsg");
        this.secondaryMessage = data.optString("msg2");
        this.extData = data.optString("ext_data", "{}");
        this.bidType = data.optString("bidType", "");
        this.notifyMessage = data.optString("notifyMsg");
    }

    /**
     * Closes through resetAndClose instead of dismiss, so no option code is passed on.
     */
    private void onKey1Click(View view) {
        EventMessage cmd = CommandFactory.buildJumpTab("ref_upgradepkg", new JSONObject());
        EventBus.getDefault().post(cmd);
        resetAndClose();
    }

    private void onKey2Click(View view) {
        dismiss(6);
    }

    /**
     * The first line is notifyMsg, not message. Without msg2, messageView keeps message.
     */
    private void showNoticeSpans() {
        String primaryNotice = "\u25B2" + this.notifyMessage;
        String secondaryNotice = "\n\u25BC" + this.secondaryMessage;
        if (!this.secondaryMessage.isEmpty()) {
            int color = ResourceUtils.getColor(activity, R.color.cyan_font);
            SpannableStringBuilder spanText = new SpannableStringBuilder();
            spanText.append(primaryNotice);
            spanText.append(secondaryNotice);
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(color);
            spanText.setSpan(colorSpan, primaryNotice.length(), primaryNotice.length() + secondaryNotice.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            if (rootView != null) {
                ((TextView) rootView.findViewById(R.id.tvPopupMsg)).setText(spanText);
            }
        }
    }

    @Override
    public boolean isDirectionApiDisabled() {
        return true;
    }

    /**
     * Always false.
     */
    @Override
    public boolean canShow() {
        return false;
    }

    @Override
    public void createView(Context context) {
    }

    @Override
    protected void reportBidScreen() {
        if (taskManager != null) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("cmd", "bid_scr");
                jsonObject.put("state", "pop_up");
                jsonObject.put("wid", getWorkId());
                // Distance and duration are always -1 here, and the type comes from bidType
                // instead of popupType.
                jsonObject.put("app_distance", -1);
                jsonObject.put("app_duration", -1);
                jsonObject.put("type", bidType);
                taskManager.sendUpJson("dph", "ggs", false, jsonObject.toString());
            } catch (JSONException e) {
                Logger2.log("buildBidScrException");
                Logger2.logException(e);
            }
        }
    }

    @Override
    public void startCountdown() {
        if (expirationTime - System.currentTimeMillis() / 1000 < 0) {
            dismiss(5);
            closeActivity();
            return;
        }

        if (!this.countdownRunning) {
            this.countdownRunning = true;
            handler.post(countdownTicker);
        }
    }

    Runnable countdownTicker = new Runnable() {
        @Override
        public void run() {
            if (!countdownRunning) return;
            int delta = (int) (expirationTime - System.currentTimeMillis() / 1000);
            if (delta >= 0) {
                String text = String.valueOf(delta);
                SpannableString spannableString = new SpannableString(text);
                spannableString.setSpan(new UnderlineSpan(), 0, text.length(), 0);
                // Only the secondary countdown view is updated.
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
        // no action required
    }

    @Override
    public void bindPopup() {
        // Runs the base binding first so the visibility changes below take effect over it.
        super.bindPopup();
        reportBidScreen();
        keysLayout.setBackgroundColor(ResourceUtils.getColor(activity, R.color.white));

        LinearLayout flMultiRowButtons = rootView.findViewById(R.id.llButtonsContainerMultiLine);
        if (flMultiRowButtons != null) flMultiRowButtons.setVisibility(View.GONE);

        LinearLayout llButtonsContainerSingleLine = rootView.findViewById(R.id.llButtonsContainerSingleLine);
        if (llButtonsContainerSingleLine != null) llButtonsContainerSingleLine.setVisibility(View.GONE);

        LinearLayout llButtonsContainerVertical = rootView.findViewById(R.id.llButtonsContainerVertical);
        if (llButtonsContainerVertical != null) llButtonsContainerVertical.setVisibility(View.GONE);

        MaterialButton key1Button = rootView.findViewById(R.id.btnSingleKey);
        key1Button.setIcon(null);
        key1Button.setBackgroundTintList(ColorStateList.valueOf(ResourceUtils.getColor(activity, R.color.pink_accent)));
        key1Button.setText("請升級方\n案才能接");
        key1Button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
        // Two lines, matching the newline in the label.
        key1Button.setMaxLines(2);

        key1Button.setOnClickListener(view -> onKey1Click(view));
        View btnSingleKey2 = rootView.findViewById(R.id.btnSingleKey2);
        if (btnSingleKey2 != null) {
            btnSingleKey2.setOnClickListener(view -> onKey2Click(view));
        }

        rootView.findViewById(R.id.tvSingleKey).setVisibility(View.VISIBLE);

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

        titleView.setVisibility(View.GONE);
        if (!this.tipMessage.isEmpty()) {
            TextView tvNotification = rootView.findViewById(R.id.tvNotification);
            tvNotification.setText(this.tipMessage);
            tvNotification.setVisibility(View.VISIBLE);
        }

        View btnViewBid = rootView.findViewById(R.id.btnBidScreen);
        btnViewBid.setVisibility(View.VISIBLE);

        // startCountdown may dismiss with 5 and close at once. The spans are applied after it
        // either way.
        startCountdown();
        showNoticeSpans();
    }

    @Override
    public boolean handleCustomKey(String bidKey) {
        // Like the timed popup, plus "Bx2".
        return bidKey.equals("BP") || bidKey.equals("M1") || bidKey.equals("Bx") || bidKey.equals("Bx2") || bidKey.equals("Mx");
    }

    @Override
    public void performAction(int pos) {
        this.stopCountdown();
        onReady();
        closeActivity();
        EventBus eventBus = EventBus.getDefault();
        JSONObject ppJson = new JSONObject();
        try {
            ppJson.put("cmd", "PP");
            ppJson.put("argStr", String.valueOf(pos));
            ppJson.put("type", popupType);
            // No bid report is sent before the PP event, and distance and duration are fixed at
            // -1.
            ppJson.put("duration", -1);
            ppJson.put("distance", -1);
            eventBus.post(new EventMessage(JsonMessages.wrapDphData(ppJson)));
        } catch (JSONException e) {
        }
    }

}
