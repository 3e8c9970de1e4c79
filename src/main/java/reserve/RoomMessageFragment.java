/*
 * Shows the canned-message list for one Room passed as a serializable argument, with tabs to
 * filter, an add button, and row taps leading to edit or delete. onViewCreated binds the views,
 * reads the room and creates the loading dialog and adapter, which later lifecycle calls then use.
 * loadItems fetches through LoadNearbyTask on every onStart, and on onResume after the editor has
 * been opened. Package-private static accessors let ItemClickListener and the confirm and result
 * callbacks reach the adapter, the loading dialog and the editor.
 */
package reserve;

import app.state.GlobalState;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;
import com.zalsalix.onedrv.onedrive.Utils.ClickableRecyclerView;

import tasks.LoadNearbyTask;

import app.dialog.DialogHelper;
import app.dialog.MessageDialogs;

import app.net2.FilterableAdapter;

import chat2.Category;
import chat2.Room;

import java.util.ArrayList;

import loading.DialogFactory;

public class RoomMessageFragment extends Fragment {

    /**
     * Replaced wholesale by setItems after each successful load; DeleteResultCallback removes
     * single items.
     */
    private MessageAdapter adapter;
    private Dialog loadingDialog;
    private TextView backButton, titleText, emptyText, addButton;
    private TabLayout tabLayout;
    private ClickableRecyclerView recyclerView;
    private Room room;
    /**
     * Set whenever the editor opens, so that returning to this fragment triggers one refetch in
     * onResume.
     */
    private boolean needsReload = false; // 控制是否需要重載列表

    /**
     * onViewCreated reads the room back from the "room" argument, so the fragment must be built
     * with these arguments.
     */
    public static RoomMessageFragment newInstance(Room room) {
        RoomMessageFragment fragment = new RoomMessageFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("room", room);
        fragment.setArguments(bundle);
        return fragment;
    }

    // 供同套件的點擊與對話框回呼存取
    static MessageAdapter getAdapter(RoomMessageFragment fragment) {
        // Null until onViewCreated has run.
        return fragment.adapter;
    }

    static Dialog getLoadingDialog(RoomMessageFragment fragment) {
        return fragment.loadingDialog;
    }

    /**
     * A null existingMessage opens the editor for a new message, as the add button does.
     */
    static void openEditor(RoomMessageFragment fragment, Category existingMessage) {
        fragment.showEditorFragment(existingMessage);
    }

    private void showEditorFragment(Category existingMessage) {
        MessageSendFragment editFragment = MessageSendFragment.newInstance(room, existingMessage);
        ((MainActivity) requireActivity()).showFragment(editFragment);
        needsReload = true; // 標記需要重載
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chat2_fragment_room_message, container, false);
        return view;
    }

    @Override
    public void onResume() {
        // The flag is cleared before loading, so one return from the editor causes one call from
        // here.
        super.onResume();
        // 只在需要時重新載入
        if (needsReload) {
            needsReload = false;
            loadItems();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart always fetches, whatever the state of needsReload.
        loadItems();
    }

    /**
     * The loading dialog stays up while the task runs. Success replaces the adapter's items and
     * dismisses the dialog; failure keeps the dialog up until the user acknowledges the error.
     */
    private void loadItems() {
        loadingDialog.show();
        new LoadNearbyTask(room, new ResultTask.ResultListener<ArrayList<Category>>() {
            @Override
            public void onSuccess(ArrayList<Category> safeRegisterList) {
                adapter.setItems(safeRegisterList);
                loadingDialog.dismiss();
            }

            @Override
            public void onFail(String error) {
                // Uses the dialog's own context, so building the error dialog does not need
                // requireContext.
                MessageDialogs.showMessageWithAction(loadingDialog.getContext(), "錯誤提示", error, new DialogHelper.OnActionListener() {
                    @Override
                    public void onAction() {
                        // On failure, the user must confirm first. Navigation then goes through
                        // the back button's click listener, which setupViews attaches, unless the
                        // page has already left.
                        if (isAdded()) backButton.performClick();  // 觸發點擊行為
                        loadingDialog.dismiss();
                    }
                }).show();
            }
        }).start();
    }

    private void setupViews() {
        setTitleColor();
        setListeners();
    }

    /**
     * Must run after onViewCreated has found the views, since it uses all four of them.
     */
    private void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) requireActivity()).goBack();
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditorFragment(null);
            }
        });

        // Row taps go to ItemClickListener, which opens the edit and delete options.
        recyclerView.setOnItemClickListener(new ItemClickListener(this));

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab 0 clears the filter. Any other tab filters on its index as a string; for
                // example, tab 2 keeps the messages whose getPhoneLocal equals "2".
                int position = tab.getPosition();
                if (position == 0) {
                    adapter.applyFilter(null); // null 表示不過濾
                } else {
                    adapter.applyFilter(String.valueOf(position));
                }
            }
        });
    }

    private void setTitleColor() {
        // White text while GlobalState.darkMode is set, black otherwise.
        titleText.setTextColor(Color.parseColor(GlobalState.darkMode ? "#FFFFFF" : "#000000"));
        // The title comes from the room's name; the color follows GlobalState.darkMode at the time
        // this runs.
        titleText.setText(room.getName());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 初始化視圖
        backButton = view.findViewById(R.id.backButton);
        titleText = view.findViewById(R.id.titleText);
        emptyText = view.findViewById(R.id.emptyText);
        addButton = view.findViewById(R.id.addButton);
        tabLayout = view.findViewById(R.id.tabLayout);
        recyclerView = view.findViewById(R.id.recyclerView);

        // Must follow newInstance's "room" key; the cast expects a Room.
        room = (Room) this.getArguments().getSerializable("room");

        // The dialog and adapter are created here, before loadItems in onResume or onStart uses them.
        loadingDialog = DialogFactory.createLoadingDialog(requireContext());
        adapter = new MessageAdapter(requireContext());
        // Attached before setupViews so the item-click listener and tab filter act on this
        // adapter.
        recyclerView.setAdapter(adapter);
        // Once per view, so the listeners are not added again on every resume.
        setupViews();
    }

    /**
     * The adapter's filtering uses matches; other items are cast to Category, so the adapter holds
     * only Category objects.
     */
    static class MessageAdapter extends FilterableAdapter {

        public MessageAdapter(Context context) {
            super(context);
        }

        @Override
        protected boolean matches(Object item, String filter) {
            return matches((Category) item, filter);
        }

        protected boolean matches(Category message, String filter) {
            // Exact, case-sensitive string equality with the message's getPhoneLocal.
            return filter.equals(message.getPhoneLocal());
        }

        @Override
        public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chat2_item_room_message, parent, false);
            return new MessageViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((MessageViewHolder) holder, position);
        }

        /**
         * Fills only nameView, with a fixed label prefix followed by getAddressLocal().
         */
        public void bindItem(MessageViewHolder holder, int position) {
            Category currentMessage = (Category) getItem(position);
            holder.nameView.setText("名稱：" + currentMessage.getAddressLocal());
        }

        /**
         * Looks up the four TextViews by id once per inflated row, so binding a row does not
         * search the view tree again.
         */
        private static class MessageViewHolder extends RecyclerView.ViewHolder {

            TextView nameView;
            TextView phoneView;
            TextView timeView;
            TextView statusView;

            public MessageViewHolder(View itemView) {
                super(itemView);
                nameView = itemView.findViewById(R.id.nameView);
                phoneView = itemView.findViewById(R.id.phoneView);
                timeView = itemView.findViewById(R.id.timeView);
                statusView = itemView.findViewById(R.id.statusView);
            }
        }
    }
}
