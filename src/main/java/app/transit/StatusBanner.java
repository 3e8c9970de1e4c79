/*
 * Drives a status strip in an activity that shows the newest notification message, an offline
 * notice or a power-saving notice, and that can expand into a scrolling list of logged messages.
 * The single int state packs a display mode in its upper nibble and a message type in its lower
 * nibble. The handle methods read the mode to choose between a collapsed bar and an expanded
 * banner, then store the new type. refreshState chooses the type from GlobalState, clicks switch
 * the mode, and showMessage and updateMessageStatus change the list before redrawing it.
 */
package app.transit;

import app.state.GlobalState;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalsalix.onedrv.onedrive.R;

import java.util.ArrayList;

import app.log.LogWriter;
import app.log.NotificationMessage;
import app.net2.MessageAdapter;

@SuppressWarnings("ALL")
public class StatusBanner {
    /**
     * These values serve both as message types in the low nibble and as display modes in the high
     * nibble; as a mode, 0 and 1 draw the collapsed bar and 2 the expanded banner with the list.
     */
    final private static int state_latest = 0;
    final private static int state_offline = 1;
    final private static int state_power = 2;
    private Activity activity;
    private LinearLayout container;
    private LinearLayout contentLayout;
    private LinearLayout clickArea;
    private TextView titleText, iconText;
    private MessageAdapter adapter;
    private LinearLayoutManager layoutManager;
    private RecyclerView listView;
    private int state = state_latest;
    private ArrayList messages;
    private boolean powerOk;
    private boolean networkOk;
    private NotificationMessage latestMessage;
    /**
     * Created once, so each postRefresh posts the same Runnable.
     */
    private Runnable refreshTask = this::onRefreshRun;

    public StatusBanner(Activity activity, LinearLayout container) {
        this.activity = activity;
        this.container = container;
        // Both flags are read again on every refreshState, so these first values hold only until
        // then.
        powerOk = isPowerOn();
        networkOk = isNetworkOk();
        // Inflation must come first because setupList and showLatestMessage use listView and the
        // text views it assigns.
        inflateView();
        setupList();
        showLatestMessage();
    }

    private void showOfflineBanner(boolean dismiss) {
        int statusColor = Color.parseColor("#FF0000");
        String title = "目前斷線(請檢查連線能力)。";
        int textSize = 20;
        showBanner(statusColor, title, textSize, dismiss);
    }

    private void showPowerOffBanner(boolean dismiss) {
        int statusColor = Color.parseColor("#F68A29");
        String title = "關機省電中。";
        int textSize = 20;
        showBanner(statusColor, title, textSize, dismiss);
    }

    private void showLatestBar() {
        int statusColor = Color.parseColor("#007AFF");
        String title = latestMessage.getMessage();
        int textSize = 30;
        showStatusBar(statusColor, title, textSize);
    }

    private void showOfflineBar() {
        int statusColor = Color.parseColor("#FF0000");
        String title = "目前斷線(請檢查連線能力)。";
        int textSize = 20;
        showStatusBar(statusColor, title, textSize);
    }

    private void showPowerOffBar() {
        int statusColor = Color.parseColor("#F68A29");
        String title = "關機省電中。";
        int textSize = 20;
        showStatusBar(statusColor, title, textSize);
    }

    /**
     * Expanded form: the list shows, the arrow points up, and a tap on the click area runs
     * toggleListener to collapse it; with dismiss set the list scrolls to its newest entry.
     */
    private void showBanner(int color, String text, int textSize, boolean dismiss) {
        contentLayout.setVisibility(View.VISIBLE);
        contentLayout.setBackgroundColor(color);
        clickArea.setOnClickListener(toggleListener);
        titleText.setText(text);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        iconText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.dropup_arrow_mdpi, 0);
        listView.setVisibility(View.VISIBLE);
        if (dismiss) {
            scrollToLatest();
        }
    }

    /**
     * Collapsed form: the list is hidden, and a tap on the click area calls dismissMessage to
     * expand it again.
     */
    private void showStatusBar(int color, String text, int textSize) {
        contentLayout.setVisibility(View.VISIBLE);
        contentLayout.setBackgroundColor(color);
        titleText.setText(text);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        iconText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.dropdown_arrow_mdpi, 0);
        clickArea.setOnClickListener(clickListener);
        listView.setVisibility(View.GONE);
    }

    private void setupList() {
        // The last loaded log becomes latestMessage; with no logs it stays null, and in the branch
        // that would show it refreshState hides the container instead.
        messages = LogWriter.getInstance(activity).loadLogs();
        if (messages.size() != 0)
            latestMessage
                    = (NotificationMessage) messages.get(messages.size() - 1);
        listView.setHasFixedSize(false);
        layoutManager = new LinearLayoutManager(activity);
        listView.setLayoutManager(layoutManager);
        adapter = new MessageAdapter(messages);
        listView.setAdapter(adapter);
    }

    private void showLatestMessage() {
        if (latestMessage != null) {
            // This first display bypasses refreshState, so it ignores the power and network flags
            // and leaves state at 0.
            showStatusBar(Color.parseColor("#007AFF"), latestMessage.getMessage(), 30);
        }
    }

    private void addMessage(NotificationMessage message) {
        messages.add(message);
        // The cap is checked after the add: a list of 199 grows to 200, then its oldest entry is
        // dropped, bringing it back to 199.
        if (200 <= messages.size()) {
            messages.remove(0);
        }
    }

    private void refreshList() {
        adapter.notifyDataSetChanged();
        scrollToLatest();
    }

    private boolean isNetworkOk() {
        // True when GlobalState.isNetworkAllowed is false; refreshState tests this flag before any
        // other.
        return !GlobalState.isNetworkAllowed;
    }

    private boolean isPowerOn() {
        return GlobalState.routeStep != 1;
    }

    // High nibble: display mode, low nibble: message type
    private int packState(int first, int second) {
        // Example: packState(2, 1) shifts 2 to 0x20 and ORs in 1, giving 0x21; reading back, (0x21
        // & 0xf0) >> 4 is 2 and 0x21 & 0xf is 1. The two parts stay apart only while second is
        // between 0 and 15.
        int result = first & 0x0000ffff;
        result <<= 4;
        result |= second & 0x0000ffff;
        return result;
    }

    /**
     * Set on the whole inflated view and, in collapsed form, on the click area; either tap expands
     * through dismissMessage.
     */
    private View.OnClickListener clickListener = this::onViewClick;

    private void onViewClick(View v) {
        dismissMessage();
    }

    private View.OnClickListener toggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Keeps the current message type and sets mode 1, so the same notice is redrawn as the
            // collapsed bar.
            int type = state & 0xf;
            state = packState(1, type);
            if (type == state_latest) {
                showStatusBar(Color.parseColor("#007AFF"), latestMessage.getMessage(), 30);
            } else if (type == state_offline) {
                showOfflineBar();
            } else if (type == state_power) {
                showPowerOffBar();
            }
        }
    };

    private void onRefreshRun() {
        refreshList();
    }

    private void postRefresh() {
        // refreshList touches the RecyclerView, which Android requires on the main thread, so it
        // is posted there; with no activity nothing is redrawn.
        if (activity != null)
            activity.runOnUiThread(refreshTask);
    }

    private void scrollToLatest() {
        layoutManager.scrollToPosition(messages.size() - 1);
    }

    private void inflateView() {
        View view = View.inflate(activity, R.layout.view_status_banner, null);
        RelativeLayout.LayoutParams params
                = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(params);
        container.addView(view);
        contentLayout = view.findViewById(R.id.content);
        clickArea = view.findViewById(R.id.click_area);
        titleText = view.findViewById(R.id.status);
        iconText = view.findViewById(R.id.dropdown);
        listView = view.findViewById(R.id.log_list);
        view.setOnClickListener(clickListener);
    }

    // Expands the message list and refreshes the UI
    public void dismissMessage() {
        // Mode 2 keeps the current type, so refreshState draws the expanded banner for whichever
        // notice applies and scrolls to the newest entry.
        state = packState(state_power, state & 0xf);
        refreshState(true);
    }

    /**
     * Every message whose title equals mid is updated, not only the first; the list redraw is
     * posted to the UI thread.
     */
    public void updateMessageStatus(String mid, int status) {
        for (int i = 0; i < messages.size(); i++) {
            if (((NotificationMessage) messages.get(i)).getTitle().equals(mid)) {
                ((NotificationMessage) messages.get(i)).setStatus(status);
            }
        }
        postRefresh();
    }

    public void showMessage(NotificationMessage message) {
        // Re-packing the saved state keeps its mode and type and drops bits above the low byte.
        // The new message becomes latestMessage, but refreshState still chooses the notice from
        // GlobalState, so it appears only when neither flag check matches.
        int sourceState = state;
        latestMessage = message;
        addMessage(latestMessage);
        postRefresh();
        state = packState((sourceState & 0xf0) >> 4, (sourceState & 0xf));
        refreshState(true);
    }

    private void handleLatest(boolean dismiss) {
        // Example: with state 0x21 the mode is 2, so the expanded banner with its own title
        // appears and state becomes 0x20; with mode 0 or 1 the latest message shows as a bar.
        int sendState = (state & 0xf0) >> 4;
        state = packState(sendState, state_latest);
        if (sendState == state_offline || sendState == state_latest) showLatestBar();
        else if (sendState == state_power) showCloseBanner(dismiss);
    }

    private void showCloseBanner(boolean dismiss) {
        int statusColor = Color.parseColor("#007AFF");
        String title = "關閉訊息";
        int textSize = 30;
        showBanner(statusColor, title, textSize, dismiss);
    }

    private void handleOffline(boolean dismiss) {
        int sendState = (state & 0xf0) >> 4;
        state = packState(sendState, state_offline);
        if (sendState == state_offline || sendState == state_latest) showOfflineBar();
        else if (sendState == state_power) showOfflineBanner(dismiss);
    }

    private void handlePowerOff(boolean dismiss) {
        int sendState = (state & 0xf0) >> 4;
        state = packState(sendState, state_power);
        if (sendState == state_offline || sendState == state_latest) showPowerOffBar();
        else if (sendState == state_power) showPowerOffBanner(dismiss);
    }

    /**
     * The order of checks sets priority. With isNetworkAllowed false the power-off notice shows;
     * otherwise a routeStep other than 1 shows the offline notice; otherwise the latest message
     * shows, or the container is hidden when there is none.
     */
    public void refreshState(boolean dismiss) {
        powerOk = isPowerOn();
        networkOk = isNetworkOk();
        container.setVisibility(View.VISIBLE);
        if (networkOk) {
            handlePowerOff(dismiss);
        } else if (powerOk) {
            handleOffline(dismiss);
        } else {
            if (latestMessage == null) {
                container.setVisibility(View.GONE);
            } else
                handleLatest(dismiss);
        }
    }
}
