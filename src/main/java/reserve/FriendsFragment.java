package reserve;

import app.state.GlobalState;
import app.state.ServiceInfo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import chat2.ChatListAdapter;
import chat2.Room;

import com.google.android.material.tabs.TabLayout;
import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;
import com.zalsalix.onedrv.onedrive.Utils.ClickableRecyclerView;

import app.dialog.MessageDialogs;

import java.util.ArrayList;

import loading.DialogFactory;

import app.net2.ViewBackgrounds;

import tasks.ApiKeyTask;
import tasks.CheckKeyTask;
import tasks.FetchRecommendedFriendsTask;

/**
 * Screen with two segments. Tab 0 lists GlobalState.pendingMessages as rooms, and tab 1 lists
 * recommended friends fetched from the backend. The header shows the bound service, and tapping
 * the root container switches to another service.
 */
public class FriendsFragment extends Fragment {

    private FrameLayout rootContainer;
    private TextView pageTitle;
    private EditText searchBox;
    private TabLayout segmentTabs;
    private ClickableRecyclerView chatList;

    private Dialog loadingDialog;

    private ServiceInfo svcManager;
    private ChatListAdapter adapter;

    /**
     * Static entry points let adapters and callbacks in this package reach the private join and
     * remove flows.
     */
    public static void joinRoom(FriendsFragment fragment, Room room) {
        fragment.startJoin(room);
    }

    public static void removeFriend(FriendsFragment fragment, Room room, int position) {
        fragment.removeMember(room, position);
    }

    /**
     * Accessors for the separate callback classes, which hold only a fragment reference.
     */
    static Dialog getLoadingDialog(FriendsFragment fragment) {
        return fragment.loadingDialog;
    }

    static ChatListAdapter getAdapter(FriendsFragment fragment) {
        return fragment.adapter;
    }

    /**
     * The loading dialog goes up before the task starts, and RoomJoinCallback is left to dismiss
     * it.
     */
    private void startJoin(Room room) {
        loadingDialog.show();
        ApiKeyTask task = new ApiKeyTask(room, new RoomJoinCallback(this, room));
        task.start();
    }

    /**
     * The room is captured now and removed later by FriendRemoveCallback from
     * GlobalState.pendingMessages.
     */
    private void removeMember(Room room, int position) {
        loadingDialog.show();
        CheckKeyTask task = new CheckKeyTask(room, new FriendRemoveCallback(this, position, room));
        task.start();
    }

    /**
     * Does nothing until a service has been chosen. Binding the header selects tab 0, so loadRooms
     * follows it to keep the list in step.
     */
    private void refreshIfBound() {
        if (svcManager != null) {
            bindHeader();
            loadRooms();
        }
    }

    private void confirmAddFriend(View anchor, int position) {
        String message = "是否加入好友？";
        Dialog dialog = MessageDialogs.showConfirmCancel(
                requireContext(), "提示", message, new ClickAction(this, (Room) adapter.getItem(position)), null);
        dialog.show();
    }

    private void openFriendPage(View anchor, int position) {
        MainActivity activity = ((MainActivity) requireActivity());
        ChatFragment detailFragment = ChatFragment.newInstance((Room) adapter.getItem(position));
        activity.showFragment(detailFragment);
    }

    private void confirmRemoveMember(View anchor, int position) {
        String message = "是否刪除好友？";
        Dialog dialog = MessageDialogs.showConfirmCancel(
                requireContext(), "提示", message, new IndexedAction(this, (Room) adapter.getItem(position), position), null);
        dialog.show();
    }

    /**
     * Text and tab colours depend on GlobalState.darkMode: white text when it is set, black
     * otherwise.
     */
    private void bindHeader() {
        pageTitle.setText(svcManager.getSvcName());
        pageTitle.setTextColor(Color.parseColor(GlobalState.darkMode ? "#FFFFFF" : "#000000"));

        int iconRes = R.drawable.icon_service_black;
        pageTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, iconRes, 0);
        pageTitle.setCompoundDrawablePadding(10);

        ViewBackgrounds.applyStyledTextColors(requireActivity(), searchBox, "#F2F2F2", "#000000", 17, 20, "");

        int indicatorColor = Color.parseColor(GlobalState.darkMode ? "#A4A4A4" : "#D4D4D4");
        int selectedTextColor = Color.parseColor(GlobalState.darkMode ? "#FFFFFF" : "#000000");
        segmentTabs.setTabTextColors(indicatorColor, selectedTextColor);
        // Tab 0 is selected here so the strip matches the room list that refreshIfBound loads
        // right after.
        segmentTabs.getTabAt(0).select();
    }

    // ---------------- Fetch data ----------------

    private void loadFriends() {
        // Tab 1 is selected in code so the strip matches even when this is called directly.
        // Clearing the search box fires afterTextChanged, which reapplies an empty filter. The
        // list is emptied so stale rooms don't show while the fetch runs.
        segmentTabs.getTabAt(1).select();
        searchBox.setText(null);
        adapter.setItems(new ArrayList<Room>());

        loadingDialog.show();
        // Both result paths dismiss the loading dialog shown just above.
        FetchRecommendedFriendsTask task = new FetchRecommendedFriendsTask(
                new ResultTask.ResultListener<ArrayList<Room>>() {
                    @Override
                    public void onSuccess(ArrayList<Room> rooms) {
                        adapter.setItems(rooms);
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onFail(String errorMessage) {
                        MessageDialogs.showMessage(requireContext(), "錯誤提示", "後台無法取得資料").show();
                        loadingDialog.dismiss();
                    }
                });
        task.start();
        // Click handlers are swapped per tab. Here a tap offers to add the friend, and long-press
        // is switched off.
        chatList.setOnItemClickListener((view, pos) -> confirmAddFriend(view, pos));
        chatList.setOnItemLongClickListener(null);
    }

    /**
     * Rooms come straight from GlobalState.pendingMessages with no fetch, so no loading dialog is
     * shown. A tap opens the friend page, and a long-press offers removal.
     */
    private void loadRooms() {
        segmentTabs.getTabAt(0).select();
        searchBox.setText(null);
        adapter.setItems(GlobalState.pendingMessages);
        chatList.setOnItemClickListener((view, pos) -> openFriendPage(view, pos));
        chatList.setOnItemLongClickListener((view, pos) -> confirmRemoveMember(view, pos));
    }

    // ---------------- UI wiring ----------------

    private void setupViews() {
        setupHeader();
        setupListeners();
    }

    private void setupHeader() {
    }

    private void setupListeners() {
        // Offers every entry of GlobalState.routeList by service name. The picked index becomes
        // GlobalState.sessionIndex, so the dialog order must match routeList order.
        rootContainer.setOnClickListener(v -> {
            ArrayList<String> svcNames = new ArrayList<>();
            for (int i = 0, n = GlobalState.routeList.size(); i < n; i++) {
                svcNames.add(((ServiceInfo) GlobalState.routeList.get(i)).getSvcName());
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
            builder.setTitle("請選擇班區服務");
            builder.setItems(svcNames.toArray(new CharSequence[svcNames.size()]),
                             new DialogInterface.OnClickListener() {
                                 @Override
                                 public void onClick(DialogInterface dialog, int which) {
                                     GlobalState.sessionIndex = which;
                                     svcManager = (ServiceInfo) GlobalState.routeList.get(which);
                                     // Only HTTP method 1 belongs on this screen. Any other choice
                                     // goes to HomeTabsFragment.showCurrentTab, which swaps in the
                                     // fragment for the new index.
                                     if (svcManager.getHttpMethod() != 1) {
                                         HomeTabsFragment host = (HomeTabsFragment) getParentFragment();
                                         host.showCurrentTab();
                                     } else {
                                         // Same screen type, so only the header is rebound and the
                                         // list stays as it is.
                                         bindHeader();
                                     }
                                 }
                             });
            builder.show();
        });

        // Only the third callback reacts. Position 0 loads rooms and 1 loads friends; any other
        // position is ignored.
        segmentTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                switch (tab.getPosition()) {
                    case 0:
                        loadRooms();
                        break;
                    case 1:
                        loadFriends();
                        break;
                }
            }
        });

        searchBox.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // Filter the list by the typed text
                adapter.applyFilter(s.toString());
            }
        });
    }

    // ---------------- Fragment lifecycle ----------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_trips, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so a re-created fragment keeps the chosen service instead of falling back to
        // GlobalState.sessionIndex.
        outState.putSerializable("svcManager", svcManager);
    }

    @Override
    public void onStart() {
        super.onStart();
        refreshIfBound();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rootContainer = view.findViewById(R.id.svcRoot);
        pageTitle = view.findViewById(R.id.pageTitle);
        searchBox = view.findViewById(R.id.userSearchEditText);
        segmentTabs = view.findViewById(R.id.segmentTabs);
        chatList = view.findViewById(R.id.userListRcv);

        // The dialog and adapter are created once per view here. Every flow above assumes both
        // exist.
        loadingDialog = DialogFactory.createLoadingDialog(requireContext());

        adapter = new ChatListAdapter(requireContext());
        chatList.setAdapter(adapter);
        setupViews();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Restored state takes priority. Otherwise GlobalState.sessionIndex must be a valid index
        // into routeList.
        if (savedInstanceState != null) {
            svcManager = (ServiceInfo) savedInstanceState.getSerializable("svcManager");
        } else {
            svcManager = (ServiceInfo) GlobalState.routeList.get(GlobalState.sessionIndex);
        }
        refreshIfBound();
    }
}
