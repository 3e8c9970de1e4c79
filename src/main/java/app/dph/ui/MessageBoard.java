package app.dph.ui;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;

import org.greenrobot.eventbus.ThreadMode;

import com.zalsalix.onedrv.onedrive.R;

import app.analytics.ExtraCommand;
import app.binding.HomeScreenBinding;
import app.log.LogWriter;
import app.log.NotificationMessage;
import app.net2.MessageAdapter;
import app.state.GlobalState;

/**
 * state packs two nibbles. Bits 4–7 hold the banner status (STATE_*). Bits 0–3 hold the connection
 * mode written by the update methods: 0 online, 1 offline, 2 power saving.
 */
public class MessageBoard {

    private static final int STATE_NONE_STATUS = 0;
    private static final int STATE_OFFLINE_STATUS = 1;
    private static final int STATE_NEW_MESSAGE_STATUS = 2;

    private final Activity activity;
    private final LinearLayout container;
    private final ImageView icon;

    private LinearLayout statusContainer;
    private LinearLayout closeContainer;
    private TextView messageText;
    private TextView actionText;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private LinearLayoutManager layoutManager;

    private ArrayList<NotificationMessage> messages;
    private NotificationMessage currentMessage;
    private HomeScreenBinding host;

    private int state;

    public MessageBoard(Activity activity, HomeScreenBinding host) {
        this.state = STATE_NONE_STATUS;
        this.activity = activity;
        this.host = host;
        this.container = host.sectionFour;
        this.icon = host.iconSixth;
        this.usable = isUsable();
        this.powerSaving = isOffline();

        // setupViews attaches onDetailClick and onStatusClick. They are field initializers, so
        // they are already set here even though they are declared further down.
        setupViews();
        initBanner();
        // Must run before any onNewMessage call; messages, adapter and layoutManager stay null
        // until then.
        setupMessageList();
    }

    public void addScrollListener(RecyclerView.OnScrollListener listener) {
        recyclerView.addOnScrollListener(listener);
    }

    public void onNewMessage(NotificationMessage message) {
        // For example, state 0x21 gives prevStatus 2 and prevMask 1.
        int prevStatus = (state & 0xf0) >> 4;
        int prevMask = state & 0xf;
        currentMessage = message;

        addMessage(message);
        notifyListChanged();

        // A new message moves STATE_NONE_STATUS to STATE_OFFLINE_STATUS, which shows the message
        // text while online. Other statuses are kept.
        if (prevStatus == STATE_NONE_STATUS) {
            state = combineState(STATE_OFFLINE_STATUS, prevMask);
        } else if (prevStatus == STATE_OFFLINE_STATUS) {
            state = combineState(prevStatus, prevMask);
        } else if (prevStatus == STATE_NEW_MESSAGE_STATUS) {
            state = combineState(prevStatus, prevMask);
        }
        updateState(true);
    }

    /**
     * Power saving takes precedence over the connection state. Each branch rewrites the low
     * nibble.
     */
    public void updateState(boolean showPopup) {
        this.usable = isUsable();
        this.powerSaving = isOffline();

        if(powerSaving){
            updatePowerSavingState(showPopup);
            return;
        }

        if (usable) {
            updateMessageState(showPopup);
        } else {
            updateOfflineState(showPopup);
        }
    }

    private boolean isUsable() {
        return GlobalState.routeStep == 1;
    }

    private boolean isOffline() {
        return !GlobalState.isNetworkAllowed;
    }

    public void updateMessageStatus(String messageId, int status) {
        for (int i = 0; i<messages.size(); i++){
            // Matches messageId against getTitle and updates every match, not just the first. A
            // null title throws.
            if(messages.get(i).getTitle().equals(messageId)){
                messages.get(i).setStatus(status);
            }
        }
        notifyListChanged();
    }

    private void initBanner() {
        hideBanner();
    }

    private void addMessage(NotificationMessage message) {
        messages.add(message);
        // The list is capped at 199 entries: adding the 200th drops the oldest.
        if (200 <= messages.size()) {
            messages.remove(0);
        }
    }

    private void setupViews() {
        View root = View.inflate(this.activity, R.layout.details_bar, null);
        root.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        container.addView(root);
        statusContainer = root.findViewById(R.id.bar_bg);
        closeContainer = root.findViewById(R.id.close_bg);
        messageText = root.findViewById(R.id.text_bar);
        actionText = root.findViewById(R.id.details_bar_tv);
        recyclerView = root.findViewById(R.id.details_list);

        icon.setOnClickListener(onDetailClick);
        root.setOnClickListener(onStatusClick);
    }

    private void onStatusClicked(View v) {
        reloadState();
    }

    private final View.OnClickListener onCloseClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            currentMessage = null;
            clearState();
        }
    };

    private void onDetailClicked(View v) {
        reloadState();
    }
    private boolean usable;
    private boolean powerSaving;
    private final View.OnClickListener onStatusClick = v -> onStatusClicked(v);

    private final void clearState() {
        state = combineState(STATE_NONE_STATUS, state & 0xf);
        updateState(false);
    }

    /**
     * Forces the expanded list while keeping the current connection mode.
     */
    public void reloadState() {
        state = combineState(STATE_NEW_MESSAGE_STATUS, state & 0xf);
        updateState(true);
    }

    // High nibble: banner status, low nibble: connection mode
    private int combineState(int newStatus, int prevMask) {
        // combineState(2, 1) = 2 << 4 | 1 = 0x21. Values above 15 are not confined to their
        // nibble.
        return (newStatus & 0xffff) << 4 | (prevMask & 0xffff);
    }

    private void setupMessageList() {
        messages = LogWriter.getInstance(activity).loadLogs();
        recyclerView.setHasFixedSize(false);
        layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new MessageAdapter(messages);
        recyclerView.setAdapter(adapter);
    }

    private final Runnable refreshRunnable = () -> refreshList();
    private final View.OnClickListener onDetailClick = v -> onDetailClicked(v);

    private void refreshList() {
        adapter.notifyDataSetChanged();
        scrollToBottom();
    }

    /**
     * Posted to the UI thread so the adapter is notified there whatever thread adds messages.
     * Nothing happens when activity is null.
     */
    private void notifyListChanged() {
        Activity activity = this.activity;
        if (activity != null) {
            activity.runOnUiThread(this.refreshRunnable);
        }
    }

    private void scrollToBottom() {
        layoutManager.scrollToPosition(messages.size() - 1);
    }

    private void updatePowerSavingState(boolean showPopup) {
        int msgStatus = (state & 0xf0) >> 4;
        state = combineState(msgStatus, 2);
        if (msgStatus == STATE_NONE_STATUS) {
            showPowerSavingStatic();
        } else if (msgStatus == STATE_OFFLINE_STATUS) {
            showPowerSavingStatic();
        } else if (msgStatus == STATE_NEW_MESSAGE_STATUS) {
            showPowerSavingBanner(showPopup);
        }
    }

    private void showPowerSavingStatic() {
        showBanner(Color.parseColor("#F68A29"), "關機省電中。", 20);
    }

    private void showPowerSavingBanner(boolean showPopup) {
        showBannerWithAction(Color.parseColor("#F68A29"), "關機省電中。", 20, showPopup);
    }

    private void updateOfflineState(boolean showPopup) {
        int msgStatus = (state & 0xf0) >> 4;
        state = combineState(msgStatus, 1);
        if(msgStatus == STATE_NONE_STATUS) {
            showOfflineStatic();
        } else if (msgStatus == STATE_OFFLINE_STATUS) {
            showOfflineStatic();
        } else if (msgStatus == STATE_NEW_MESSAGE_STATUS) {
            showOfflineBanner(showPopup);
        }
    }

	private void showOfflineStatic() {
        showBanner(Color.parseColor("#FF0000"), "目前斷線(請檢查連線能力)。", 20);
    }

    private void showOfflineBanner(boolean showPopup) {
        showBannerWithAction(Color.parseColor("#FF0000"), "目前斷線(請檢查連線能力)。", 20, showPopup);
    }

    private void updateMessageState(boolean showPopup) {
        int msgStatus = (state & 0xf0) >> 4;
        state = combineState(msgStatus, 0);
        if (msgStatus == STATE_NONE_STATUS) {
            refreshStatus();
        } else if (msgStatus == STATE_OFFLINE_STATUS) {
            showCurrentMessage();
        } else if (msgStatus == STATE_NEW_MESSAGE_STATUS) {
            showCloseBanner(showPopup);
        }
    }

    private void refreshStatus() {
        hideBanner();
    }

    /**
     * Status 1 is set only by onNewMessage, which assigns currentMessage first.
     */
    private void showCurrentMessage() {
        showBanner(Color.parseColor("#007AFF"), currentMessage.getMessage(), 30);
    }

    private void showCloseBanner(boolean showPopup) {
        showBannerWithAction(Color.parseColor("#007AFF"), "關閉訊息", 30, showPopup);
    }

    /**
     * Collapsed banner: the bottom constraint is cleared and the list hidden. Tapping close
     * expands it through reloadState.
     */
    private void showBanner(int color, String text, int textSize) {
        icon.setVisibility(View.INVISIBLE);
        statusContainer.setVisibility(View.VISIBLE);
        statusContainer.setBackgroundColor(color);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(host.getRoot());
        constraintSet.clear(host.sectionFour.getId(), ConstraintSet.BOTTOM);
        constraintSet.applyTo(host.getRoot());
        closeContainer.setOnClickListener(onStatusClick);
        messageText.setText(text);
        messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        actionText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chevron_white_down, 0);
        recyclerView.setVisibility(View.GONE);
    }

    /**
     * Expanded banner: the section stretches down to marqueeTitle and the list is shown. Tapping
     * close collapses it back to hidden.
     */
    private void showBannerWithAction(int color, String text, int textSize, boolean showPopup) {
        icon.setVisibility(View.INVISIBLE);
        statusContainer.setVisibility(View.VISIBLE);
        statusContainer.setBackgroundColor(color);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(host.getRoot());
        constraintSet.connect(host.sectionFour.getId(), ConstraintSet.BOTTOM,
                host.marqueeTitle.getId(), ConstraintSet.TOP);
        constraintSet.applyTo(host.getRoot());
        closeContainer.setOnClickListener(onCloseClick);
        messageText.setText(text);
        messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        actionText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chevron_white_up, 0);
        recyclerView.setVisibility(View.VISIBLE);
        if (showPopup) {
            scrollToBottom();
        }
    }

    private void hideBanner() {
        icon.setVisibility(View.VISIBLE);
        statusContainer.setVisibility(View.GONE);
    }

    /**
     * Runs on the main thread, and only once this object is registered with an EventBus.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void uiRefresh(ExtraCommand event) {
        updateState(false);
    }

}
