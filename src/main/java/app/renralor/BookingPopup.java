package app.renralor;

import app.state.GlobalState;
import app.state.MListEntry;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsalix.onedrv.onedrive.R;
import org.greenrobot.eventbus.EventBus;

import com.google.android.material.button.MaterialButton;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;
import com.zalsalix.onedrv.onedrive.ui.DphPopupActivity;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

import java.time.format.DateTimeFormatter;

import app.event.EventMessage;

import org.json.JSONException;
import org.json.JSONObject;

import app.net2.JsonMessages;
import app.net2.ResourceUtils;

/**
 * Popup for a booked trip showing pickup and drop-off messages, an optional fare text and two
 * keys: 1 to accept and 6 to give up.
 */
public class BookingPopup extends DphPopup implements BookingCallback {
    private final String bookId;
    private final String workId2;
    private final String onCarMessage;
    private final String offCarMessage;
    private final String showTime;
    private final String bookTime;
    private final String fareText;
    private final String primaryButtonText;
    private final String actionUrl;
    private final Long bidExpireTimestamp;
    private final boolean withinBookingWindow;

    public BookingPopup(DphPopupActivity dphActivity, DphTaskManager dphTaskManager, JSONObject jSONObject) {
        super(dphActivity, dphTaskManager, jSONObject);
        this.title = jSONObject.optString("title");
        this.workId2 = jSONObject.optString("workid");
        this.bookId = jSONObject.optString("bookid");
        // optLong gives 0 when the key is absent, and the value is then boxed into the Long field.
        this.bidExpireTimestamp = jSONObject.optLong("bidPullExpireTimestamps");
        this.gpsX = jSONObject.optDouble("gpsx", 0.0d);
        this.gpsY = jSONObject.optDouble("gpsy", 0.0d);
        this.serviceId = jSONObject.optString("svcid", "book");
        this.onCarMessage = jSONObject.optString("onCarMsg");
        this.offCarMessage = jSONObject.optString("offCarMsg");
        this.showTime = jSONObject.optString("showTime");
        this.bookTime = jSONObject.optString("bookTime");
        this.fareText = jSONObject.optString("fareText");
        this.primaryButtonText = jSONObject.optString("key1Text");
        // Defaults to "放棄" when the config has no "giveUpKey".
        this.giveUpLabel = jSONObject.optString("giveUpKey", "放棄");
        this.popupType = jSONObject.optString("type");
        this.actionUrl = jSONObject.optString("actionUrl");
        this.timeoutSeconds = jSONObject.optInt("timeout", -1);
        this.expirationTime = jSONObject.optLong("expiration_time");
        this.hasDirectionApi = false;
        this.tripInfo = "";
        this.duration = -1;
        this.hasTitle = false;
        this.hasGps = false;

        // 預訂時間判斷
        LocalDateTime deadline = LocalDateTime.of(LocalDate.now(), LocalTime.now()).plusMinutes(30L);
        // bookTime is read with the pattern "yyyy-MM-dd HH:mm:ss".
        LocalDateTime bookDateTime = LocalDateTime.parse(bookTime, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        // Computed once at construction, so it does not change while the popup stays open.
        this.withinBookingWindow = bookDateTime.isBefore(deadline);
    }

    private void onKey1Click(View view) {
        dismiss(1);
    }

    private void onKey2Click(View view) {
        dismiss(6);
    }

    private String getButtonText(int action) {
        // Matches the codes sent by onKey1Click and onKey2Click. Any other code sends an empty
        // keyText.
        if (action == 1) {
            return this.primaryButtonText;
        } else if (action == 6) {
            return this.giveUpLabel;
        }
        return "";
    }

    private void buildMessage() {
        SpannableStringBuilder spannable = new SpannableStringBuilder();
        // A one-character placeholder that the image span below draws over.
        spannable.append(" ");
        ImageSpan icon = new ImageSpan((Context) this.activity, R.drawable.booking_time_icon);
        spannable.setSpan(icon, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        int pos1 = spannable.length();
        spannable.append(this.showTime);
        spannable.setSpan(
                new ForegroundColorSpan(ResourceUtils.getColor(this.activity, R.color.popup_book_time_text)),
                pos1, pos1 + this.showTime.length(), 33);

        spannable.append("\n\n");

        int pos2 = spannable.length();
        // The pickup message and its blank line are always added, even when empty, while the
        // drop-off block is skipped when empty.
        spannable.append(this.onCarMessage);
        spannable.setSpan(
                new ForegroundColorSpan(ResourceUtils.getColor(this.activity, R.color.popup_highlight_text)),
                pos2, pos2 + this.onCarMessage.length(), 33);

        spannable.append("\n\n");

        if (!this.offCarMessage.isEmpty()) {
            int pos3 = spannable.length();
            spannable.append(this.offCarMessage);
            spannable.setSpan(
                    new ForegroundColorSpan(ResourceUtils.getColor(this.activity, R.color.popup_highlight_text)),
                    pos3, pos3 + this.offCarMessage.length(), 33);
            spannable.append("\n\n");
        }

        // Without a root view the built text is discarded.
        if (this.rootView != null) {
            TextView msgView = this.rootView.findViewById(R.id.popup_message);
            msgView.setText(spannable);
            msgView.setMovementMethod(new ScrollingMovementMethod());
        }
    }

    @Override
    public boolean isDirectionApi() {
        // True whenever the booking time is not before the cutoff computed in the constructor.
        return this.hasDirectionApi || !this.withinBookingWindow;
    }

    @Override
    public void createView(Context context) {
    }

    @Override
    public void submitBooking() {
        MListEntry entry = new MListEntry(this.bookId, this.workId2, this.bidExpireTimestamp);
        GlobalState.listManager.enqueueMList(entry);
    }

    @Override
    public void bindPopup() {
        reportBidScreen();

        MaterialButton primaryBtn = (MaterialButton) this.rootView.findViewById(R.id.popup_primary_button);
        if (primaryBtn != null) {
            primaryBtn.setIcon(null);
            primaryBtn.setBackgroundTintList(
                    ColorStateList.valueOf(ResourceUtils.getColor(this.activity, R.color.popup_primary_button_bg)));
            primaryBtn.setText(this.primaryButtonText);
            // Unit 1 is dip, so the text size follows display density.
            primaryBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30.0f);
            primaryBtn.setTextColor(ResourceUtils.getColor(this.activity, R.color.popup_button_text));
            primaryBtn.setOnClickListener(view -> onKey1Click(view));
        }

        MaterialButton secondaryBtn = (MaterialButton) this.rootView.findViewById(R.id.popup_secondary_button);
        if (secondaryBtn != null) {
            secondaryBtn.setIcon(null);
            secondaryBtn.setBackgroundTintList(
                    ColorStateList.valueOf(ResourceUtils.getColor(this.activity, R.color.popup_secondary_button_bg)));
            secondaryBtn.setText(this.giveUpLabel);
            secondaryBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30.0f);
            secondaryBtn.setTextColor(ResourceUtils.getColor(this.activity, R.color.popup_button_text));
            secondaryBtn.setOnClickListener(view -> onKey2Click(view));
        }

        this.rootView.findViewById(R.id.popup_fare_text).setBackgroundColor(ResourceUtils.getColor(this.activity, R.color.popup_info_bg));
        this.rootView.findViewById(R.id.popup_fare_extra).setBackgroundColor(ResourceUtils.getColor(this.activity, R.color.popup_info_bg));
        this.rootView.findViewById(R.id.popup_trip_row).setBackgroundColor(ResourceUtils.getColor(this.activity, R.color.popup_info_bg));
        this.rootView.findViewById(R.id.popup_info_row).setBackgroundColor(ResourceUtils.getColor(this.activity, R.color.popup_info_bg));

        this.rootView.findViewById(R.id.popup_last_command).setVisibility(View.INVISIBLE);
        this.rootView.findViewById(R.id.popup_trip_row).setVisibility(View.VISIBLE);
        this.rootView.findViewById(R.id.popup_key_panel).setVisibility(View.GONE);

        LinearLayout secondButtonGroup = this.rootView.findViewById(R.id.popup_key_row2);
        if (secondButtonGroup != null) {
            secondButtonGroup.setVisibility(View.GONE);
        }

        this.rootView.findViewById(R.id.popup_info_row).setVisibility(View.VISIBLE);
        buildMessage();
        this.countdownView = this.rootView.findViewById(R.id.popup_countdown);
        this.secondaryCountdownView = this.rootView.findViewById(R.id.item8);
        startCountdown();

        if (this.hintView != null) {
            this.hintLayout.setVisibility(View.GONE);
        }

        // With no fare text the view keeps the visibility it was given by the layout.
        if (!this.fareText.isEmpty()) {
            TextView fareView = this.rootView.findViewById(R.id.popup_fare_text);
            fareView.setText(this.fareText);
            fareView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean handleCustomKey(String keyCode) {
        // Only these five codes are claimed, and any other code returns false.
        return keyCode.equals("BP") || keyCode.equals("M1") ?
                true : (keyCode.equals("Bx") || keyCode.equals("Bx2") || keyCode.equals("Mx")) ?
                true : false;
    }

    @Override
    public void performAction(int action) {
        stopCountdown();
        onReady();
        // The activity is closed before the command is posted, and the command is still sent
        // afterwards.
        closeActivity();
        EventBus instance = EventBus.getDefault();
        JSONObject data = new JSONObject();

        try {
            data.put("cmd", "PP");
            data.put("argStr", String.valueOf(action));
            data.put("type", this.popupType);
            data.put("keyText", getButtonText(action));
            data.put("actionUrl", this.actionUrl);
            data.put("workId", this.workId2);
            instance.post(new EventMessage(JsonMessages.wrapDphData(data)));
        } catch (JSONException ignored) {
        }
    }
}
