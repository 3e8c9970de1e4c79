/*
 * Shows a list of chat users for the currently selected service zone, with a yes/no toggle that
 * switches the shared PostItemList between its member-only and non-member views. The view is built
 * in onCreateView, which registers the fragment with the host's task manager and with
 * PostMemberManager; their onDone and onUpdate callbacks drive the connection banner and a retried
 * list load. Until member data is loaded, a wait dialog is shown, and a five-second timer closes
 * it. A press or long press on a row opens either the chat screen or an add/leave menu whose
 * confirm button updates storage and the list.
 */
package app.chat.recommend;

import app.post.PostItemList;
import app.post.PostMemberManager;
import app.post.PostStorage;

import model.ChatUser;

import chat.MqttManager;

import app.state.ServiceInfo;
import app.state.GlobalState;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.chatpost.activity.PostChatActivity;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

import java.util.ArrayList;
import java.util.List;

import app.net2.ResourceUtils;

public class ChatRecommendFragment extends Fragment implements DphTaskManager.DoneListener, MemberAdapter.MemberActionListener, PostMemberManager.UpdateListener {
    /**
     * Tag shared by all log calls in this fragment.
     */
    private final String logTag = "[PCF]";
    private DphTaskManager taskManager;
    private ProgressDialog progressDialog;
    private Handler progressHandler;
    private RecyclerView recyclerView;
    private MemberAdapter adapter = null;
    /**
     * True selects the member-only view of PostItemList; it is passed to setMemberOnly before each
     * load or refresh.
     */
    public boolean yesSelected = true;
    /**
     * Set in onResume and cleared in onPause.
     */
    public boolean isResumed = false;
    private View rootView;
    /**
     * Zone shown in the header; set once by initZone from GlobalState.routeList and left null when
     * sessionIndex is out of range.
     */
    private ServiceInfo zone;
    /**
     * Host activity kept from onAttach and cleared in onDetach; the static accessors and onDone
     * read it, so it is null outside attachment.
     */
    private Activity activity;

    public ChatRecommendFragment() {
    }

    public void onKeyDown(int keyCode, KeyEvent event) {
        Log.d(logTag, "onKeyDown, keyCode=" + keyCode);
        // The back key dismisses the wait dialog and cancels its timeout.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeProgressDialog();
        }
    }

    @Override
    public void onStop() {
        // Dismisses the wait dialog and its pending timeout before the fragment leaves the screen.
        closeProgressDialog();
        super.onStop();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Assumes the context is an Activity, since onCreateView later casts it to MainActivity.
        this.activity = (Activity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (this.taskManager != null) {
            this.taskManager.setRideListener(null);
        }
        // Clears the shared listener only if it still points here, so a newer instance that
        // registered itself keeps its callbacks.
        if (PostMemberManager.getInstance().listener == this) {
            PostMemberManager.getInstance().listener = null;
        }
        // With activity null, onDone skips its UI update.
        this.activity = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        this.isResumed = true;
    }

    @Override
    public void onPause() {
        // Closing here keeps a pending timeout from running after the fragment is paused.
        closeProgressDialog();
        this.isResumed = false;
        super.onPause();
    }

    public static ChatRecommendFragment newInstance() {
        return new ChatRecommendFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        // Must run after onAttach because the task manager is taken from the attached activity;
        // the zone is chosen before the views that display it are bound.
        this.rootView = inflater.inflate(R.layout.fragment_recommend_driver, viewGroup, false);
        this.taskManager = ((MainActivity) this.activity).getTaskManager();
        this.taskManager.setOnDoneListener(this);
        // Registering before bindViews means onUpdate can retry the load if data arrives after the
        // wait dialog appears.
        PostMemberManager.getInstance().listener = this;
        initZone();
        bindViews(this.rootView);
        return this.rootView;
    }

    private void bindViews(View view) {
        this.recyclerView = view.findViewById(R.id.recyclerview);
        bindZoneView(view);
        updateEmptyView(view);
        // Runs after recyclerView is found, because loadRecommendList attaches the adapter to it.
        loadRecommendList();
        bindYesButton(view);
        bindNoButton(view);
        bindRecommendClicks(view);
    }

    private void updateEmptyView(View view) {
        LinearLayout recommendLayout = view.findViewById(R.id.recommend_layout);
        LinearLayout emptyLayout = view.findViewById(R.id.empty_layout);
        // Any entry in routeList shows the recommend area; with none, only the empty layout is
        // visible.
        if (GlobalState.routeList.size() != 0) {
            recommendLayout.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
            return;
        }
        recommendLayout.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.VISIBLE);
    }

    private void bindZoneView(View view) {
        if (this.zone != null) {
            TextView selectSvcText = view.findViewById(R.id.select_service_text);
            FrameLayout selectSvcLayout = view.findViewById(R.id.select_service_layout);
            selectSvcText.setText(this.zone.getSvcName());
            selectSvcText.setTextColor(ResourceUtils.getColor(this.activity, R.color.white));
            selectSvcText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.spinner_ic, 0);
            selectSvcText.setCompoundDrawablePadding(10);
            selectSvcLayout.setBackgroundColor(ResourceUtils.getColor(this.activity, R.color.selected_blue));
        }
    }

    private void initZone() {
        // Example: with three routes and sessionIndex 2 the third route is used; with sessionIndex
        // 3 the zone stays null and bindZoneView leaves the header untouched.
        if (this.zone == null && GlobalState.routeList != null && GlobalState.routeList.size() > GlobalState.sessionIndex) {
            this.zone = (ServiceInfo) GlobalState.routeList.get(GlobalState.sessionIndex);
        }
    }

    private void startProgressTimer() {
        Log.d(this.logTag, "setupProgTimer");
        // Each call makes a new Handler, so any timeout pending on the previous one is cancelled
        // first.
        if (this.progressHandler != null) {
            this.progressHandler.removeCallbacks(this.closeProgressRunnable);
        }
        this.progressHandler = new Handler();
        // After 5000 ms the dialog closes even if onUpdate never arrives.
        this.progressHandler.postDelayed(this.closeProgressRunnable, 5000);
    }

    private void loadRecommendList() {
        // If data is not loaded yet, this shows a wait dialog and returns; onUpdate calls back
        // here once loading finishes.
        if (PostMemberManager.getInstance().loaded) {
            closeProgressDialog();
            PostItemList.getInstance().setMemberOnly(this.yesSelected);
            // With an empty list no adapter is built and adapter stays null, so refreshListView
            // and onUpdate come back here to try again.
            if (!PostItemList.getInstance().isEmpty()) {
                this.adapter = new MemberAdapter(this, this);
                this.recyclerView.setLayoutManager(new LinearLayoutManager(this.activity));
                this.recyclerView.setAdapter(this.adapter);
                this.recyclerView.setHasFixedSize(true);
                return;
            }
            return;
        }
        startProgressTimer();
        // Shown indeterminate and cancelable; the cancel listener does nothing, so a back press or
        // outside touch just dismisses it while the timeout stays posted until closeProgressDialog
        // runs.
        this.progressDialog = ProgressDialog.show(getContext(), "", "請稍候", true, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        this.progressDialog.setCanceledOnTouchOutside(true);
    }

    private void closeProgressDialog() {
        Log.d(this.logTag, "closeProgressDialog");
        // Can be called many times: after the first call the field is null and removeCallbacks
        // finds nothing left to remove.
        Dialog dialog = this.progressDialog;
        if (dialog != null) {
            dialog.dismiss();
            this.progressDialog = null;
        }
        Handler handler = this.progressHandler;
        // Uses the same Runnable instance that was posted, which is what lets removeCallbacks
        // match it.
        if (handler != null && this.closeProgressRunnable != null) {
            handler.removeCallbacks(this.closeProgressRunnable);
        }
    }

    private void bindNoButton(final View view) {
        view.findViewById(R.id.no_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(logTag, "NoButton, onClick");
                // Acts only when the selection changes, so repeated taps on the active button do
                // not reload the list.
                if (ChatRecommendFragment.this.yesSelected) {
                    ChatRecommendFragment.this.yesSelected = false;
                    updateToggleButtons(view, ChatRecommendFragment.this.yesSelected);
                    refreshListView();
                }
            }
        });
    }

    private void bindYesButton(final View view) {
        view.findViewById(R.id.yes_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(logTag, "YesButton, onClick");
                if (!ChatRecommendFragment.this.yesSelected) {
                    ChatRecommendFragment.this.yesSelected = true;
                    updateToggleButtons(view, ChatRecommendFragment.this.yesSelected);
                    refreshListView();
                }
            }
        });
    }

    private void updateConnectText(int status) {
        Log.d(this.logTag, "updateConnectText, status=" + status);
        TextView statusTextView = this.rootView.findViewById(R.id.list_connected_status);
        // Status 0 hides the banner, 1 and 2 show it in red or orange; any other value leaves it
        // as it was.
        if (status == 0) {
            statusTextView.setVisibility(View.GONE);
        } else if (status == 1) {
            showStatusText(statusTextView, "目前斷線(請檢查連線能力)。", "#FF0000");
        } else if (status == 2) {
            showStatusText(statusTextView, "關機省電中。", "#F68A29");
        }
    }

    private void showStatusText(TextView textView, String message, String color) {
        textView.setVisibility(View.VISIBLE);
        textView.setText(message);
        // Color.parseColor accepts the #RRGGBB strings passed by updateConnectText.
        textView.setBackgroundColor(Color.parseColor(color));
    }

    @Override
    public void onDone() {
        Log.d(this.logTag, "sPostStatusRenew");
        Activity hostActivity = this.activity;
        if (hostActivity != null) {
            // runOnUiThread lets the callback arrive on any thread while the banner is changed on
            // the UI thread.
            hostActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateConnectStatus();
                }
            });
        }
    }

    private void updateConnectStatus() {
        // Checked in order: a disallowed network shows status 2 even when routeStep is 0, and
        // routeStep 0 alone shows status 1.
        if (!GlobalState.isNetworkAllowed) {
            updateConnectText(2);
        } else if (GlobalState.routeStep == 0) {
            updateConnectText(1);
        } else {
            updateConnectText(0);
        }
    }

    // A press opens the chat for members; a long press or a non-member opens the add/leave menu.
    @Override
    public void onMemberClick(boolean longPress, int pos) {
        if (longPress) {
            if (this.yesSelected) {
                showMemberActionMenu(false, pos);
                return;
            }
            showMemberActionMenu(true, pos);
            return;
        }
        if (this.yesSelected) {
            gotoPostChatActivity(pos);
            return;
        }
        showMemberActionMenu(true, pos);
    }

    private void gotoPostChatActivity(int pos) {
        Log.d(this.logTag, "gotoPostChatActivity, position=" + pos);
        // A null item means the position no longer maps to a user, and nothing is opened.
        ChatUser item = PostItemList.getInstance().getItem(pos);
        if (item != null) {
            PostChatActivity.start(getContext(), item.getChatId(), getActivity());
        }
    }

    private void showMemberActionMenu(boolean isAdd, int pos) {
        ChatUser chatUser = PostItemList.getInstance().getItem(pos);
        if (chatUser != null) {
            showAddRemoveMenu(isAdd, chatUser.getName(), pos);
        }
    }

    private void showAddRemoveMenu(final boolean isAdd, String msg, final int pos) {
        // The menu is one shared layout; each call replaces its texts and click listeners, so only
        // the latest isAdd and pos are acted on.
        final LinearLayout menuLayout = this.rootView.findViewById(R.id.member_opearate_menu);
        menuLayout.setVisibility(View.VISIBLE);
        TextView titleView = this.rootView.findViewById(R.id.title_text);
        ((TextView) this.rootView.findViewById(R.id.message_text)).setText(msg);
        TextView menuTextView = this.rootView.findViewById(R.id.menu_text);
        TextView sideTextView = this.rootView.findViewById(R.id.side_text);
        if (isAdd) {
            titleView.setText("添加好友");
            menuTextView.setText("添加");
        } else {
            titleView.setText("退出群組");
            menuTextView.setText("退出");
        }
        // Confirming applies the change and hides the menu; the side text only hides it.
        menuTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateMemberList(isAdd, pos);
                menuLayout.setVisibility(View.GONE);
            }
        });
        sideTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuLayout.setVisibility(View.GONE);
            }
        });
    }

    private void updateMemberList(boolean isAddMem, int pos) {
        Log.d(this.logTag, "updateMemberList, isAddMem=" + isAddMem + ", pos=" + pos);
        // The user is looked up again by position at confirm time, not when the menu opened.
        ChatUser chatUser = PostItemList.getInstance().getItem(pos);
        if (chatUser != null) {
            if (isAddMem) {
                // Adding stores the user and subscribes to its MQTT topic so its messages arrive;
                // removing only drops it from storage.
                PostStorage.addPostToList(chatUser);
                String topic = chatUser.getTopic();
                MqttManager.getInstance().subscribeTopic(topic);
            } else {
                PostStorage.removeFromList(chatUser);
            }
            // In both cases the user no longer belongs in the current member or non-member view,
            // so it is removed and the whole list is redrawn.
            PostItemList.getInstance().removeItem(chatUser);
            this.adapter.notifyDataSetChanged();
        }
    }

    private void refreshListView() {
        PostItemList.getInstance().setMemberOnly(this.yesSelected);
        // An empty view hides the list; otherwise the list is shown and either the adapter is
        // built for the first time or its data is redrawn.
        if (PostItemList.getInstance().isEmpty()) {
            this.recyclerView.setVisibility(View.GONE);
            return;
        }
        this.recyclerView.setVisibility(View.VISIBLE);
        if (this.adapter == null) {
            loadRecommendList();
        } else {
            this.adapter.notifyDataSetChanged();
        }
    }

    void bindRecommendClicks(View rootView) {
        ImageView searchIcon = rootView.findViewById(R.id.search_icon);
        rootView.findViewById(R.id.select_service_area).setOnClickListener(this.zoneClickListener);
        searchIcon.setOnClickListener(this.searchClickListener);
    }

    View.OnClickListener zoneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(logTag, "selectSvcClickListener, onClick");
            // Names are added in routeList order, so the dialog index i is also the routeList
            // index stored in sessionIndex.
            List<String> zoneList = new ArrayList<>();
            int zoneSize = GlobalState.routeList.size();
            for (int i = 0; i < zoneSize; i++) {
                zoneList.add(((ServiceInfo) GlobalState.routeList.get(i)).getSvcName());
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity(ChatRecommendFragment.this));
            builder.setTitle("請選擇班區服務");
            builder.setItems(zoneList.toArray(new CharSequence[zoneList.size()]), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    Log.d(logTag, "請選擇班區服務, onClick, i=" + i);
                    GlobalState.sessionIndex = i;
                    // Outside the chat fragment the host switches fragments so the new zone is
                    // shown; this instance's zone is not changed here.
                    if (!PostMemberManager.getInstance().isChatFragment()) {
                        ((MainActivity) ChatRecommendFragment.getHostActivity(ChatRecommendFragment.this)).switchPostFragment();
                    }
                }
            });
            builder.show();
        }
    };

    View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only logs the tap.
            Log.d(logTag, "searchClickListener, onClick");
        }
    };

    private void updateToggleButtons(View rootView, boolean isYesSelected) {
        Button yesButton = rootView.findViewById(R.id.yes_button);
        Button noButton = rootView.findViewById(R.id.no_button);
        LinearLayout yesLayout = rootView.findViewById(R.id.yes_layout);
        LinearLayout noLayout = rootView.findViewById(R.id.no_layout);
        // The selected button turns blue and shows its layout; the other gets the eight-digit
        // colour, whose first pair is the alpha of a semi-transparent black.
        if (isYesSelected) {
            yesLayout.setVisibility(View.VISIBLE);
            noLayout.setVisibility(View.GONE);
            yesButton.setTextColor(Color.parseColor("#007AFF"));
            noButton.setTextColor(Color.parseColor("#8C000000"));
            return;
        }
        yesLayout.setVisibility(View.GONE);
        noLayout.setVisibility(View.VISIBLE);
        yesButton.setTextColor(Color.parseColor("#8C000000"));
        noButton.setTextColor(Color.parseColor("#007AFF"));
    }

    /**
     * Final so every post and removeCallbacks call uses the same instance.
     */
    final Runnable closeProgressRunnable = new Runnable() {
        @Override
        public void run() {
            ChatRecommendFragment.this.closeProgressDialog();
        }
    };

    @Override
    public void onUpdate() {
        Log.d(this.logTag, "onGetRcmdOk");
        // Only the first successful load builds the adapter; later updates are ignored here and
        // shown through refreshListView.
        if (this.adapter == null) {
            loadRecommendList();
        }
    }

    /**
     * Static accessors used by inner and other classes; getHostActivity returns null while the
     * fragment is detached.
     */
    static Activity getHostActivity(ChatRecommendFragment fragment) {
        return fragment.activity;
    }

    static void runCloseProgressDialog(ChatRecommendFragment fragment) {
        fragment.closeProgressDialog();
    }

    static void runUpdateConnectStatus(ChatRecommendFragment fragment) {
        fragment.updateConnectStatus();
    }

    static void runRefreshListView(ChatRecommendFragment fragment) {
        fragment.refreshListView();
    }

    static void setToggleState(ChatRecommendFragment fragment, View view, boolean isYesSelected) {
        fragment.updateToggleButtons(view, isYesSelected);
    }

    static void runUpdateMemberList(ChatRecommendFragment fragment, boolean isAddMem, int pos) {
        fragment.updateMemberList(isAddMem, pos);
    }
}
