/*
 * Shows a room's blacklist as a paged list and lets the user add or remove entries. The room
 * travels in the arguments bundle under "room": newInstance writes it, and resolveRoom and
 * onViewCreated read it back. onViewCreated binds the views and builds the loading dialog and the
 * adapter, and each onResume sets the header and installs the click listeners. The adapter adds
 * one trailing row after its items, and binding that row starts LoadGroupsTask for the next page;
 * an empty page marks the list as fully loaded. Adding goes through an input dialog and
 * ReportTask, and removing goes through a confirm dialog and RoomMemberRemoveTask.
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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;
import com.zalsalix.onedrv.onedrive.Utils.ClickableRecyclerView;

import app.dialog.DialogHelper;
import app.dialog.MessageDialogs;

import loading.DialogFactory;

import app.net2.BaseListAdapter;

import chat2.Room;

import java.util.ArrayList;

import tasks.LoadGroupsTask;
import tasks.ReportTask;
import tasks.RoomMemberRemoveTask;

public class BlacklistFragment extends Fragment {
    private TextView backButton;
    private TextView titleView;
    private TextView subtitleView;
    private TextView addButton;
    private ClickableRecyclerView listView;
    private BlacklistAdapter adapter;
    private Dialog loadingDialog;

    /**
     * Static accessor that lets the anonymous listeners below reach the adapter field through the
     * fragment.
     */
    static BlacklistAdapter getAdapter(BlacklistFragment fragment) {
        return fragment.adapter;
    }

    /**
     * Reads the room from the arguments on every call. requireArguments throws if no bundle was
     * set, which newInstance prevents.
     */
    static Room resolveRoom(BlacklistFragment fragment) {
        return (Room) fragment.requireArguments().getSerializable("room");
    }

    /**
     * The room must be Serializable to go into the bundle. Keeping it there means it comes back
     * when the system re-creates the fragment.
     */
    public static BlacklistFragment newInstance(Room room) {
        BlacklistFragment fragment = new BlacklistFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable("room", room);
        fragment.setArguments(arguments);
        return fragment;
    }

    private void setupUi() {
        setupHeader();
        setupListeners();
    }

    private void setupListeners() {
        // The cast assumes the host is MainActivity. Any other host would throw on click.
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) requireActivity()).navigateBack();
            }
        });

        // Add flow: an input dialog collects a name, and its submit callback starts the task.
        this.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChatRoomFragment.InputDialogBuilder.InputCallback icallback
                        = new ChatRoomFragment.InputDialogBuilder.InputCallback() {
                    @Override
                    public void onSubmit(String rname) {
                        // The loading dialog is shown before the task starts, and both listener
                        // branches dismiss it. They show their message on its screen, as the page
                        // may have left by then.
                        loadingDialog.show();
                        ResultTask.ResultListener listener = new ResultTask.ResultListener<Boolean>() {
                            public void onSuccess(final Boolean it) {
                                Dialog msgDialog = MessageDialogs.showMessage(loadingDialog.getContext(), "提示", "新增成功");
                                msgDialog.show();
                                loadingDialog.dismiss();
                            }

                            public void onFail(String exception) {
                                Dialog msgDialog = MessageDialogs.showMessage(loadingDialog.getContext(), "錯誤提示", exception);
                                msgDialog.show();
                                loadingDialog.dismiss();
                            }
                        };

                        // The room is resolved when the user submits, not when the button was
                        // wired.
                        Room room = resolveRoom(BlacklistFragment.this);
                        // ReportTask gets the room and the typed name. Nothing in this callback
                        // touches the adapter, so the list shows entries only through its own
                        // paging.
                        new ReportTask(room, rname, listener).start();
                    }
                };

                Dialog dialog = ChatRoomFragment.InputDialogBuilder.createInputDialog(requireContext(), "新增黑名單成員", "取消", null, "新增", icallback);
                dialog.show();
            }
        });

        // A long press on a row asks for confirmation before that entry is removed.
        this.listView.setOnItemLongClickListener(new ClickableRecyclerView.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(View view, final int position) {
                BlacklistAdapter adp = getAdapter(BlacklistFragment.this);
                adp.getItem(position);

                DialogHelper.OnActionListener plistener = new DialogHelper.OnActionListener() {
                    @Override
                    public void onAction() {
                        loadingDialog.show();
                        Room room = resolveRoom(BlacklistFragment.this);
                        // The task receives the adapter, the position captured at long-press time
                        // and the loading dialog. Nothing here dismisses the dialog, so that is
                        // left to the task.
                        new RoomMemberRemoveTask(room, "deleteblacklist", adp, position, loadingDialog).start();
                    }

                };

                Dialog dialog = MessageDialogs.showConfirmCancel(requireContext(), "提示", "是否將此人退出黑名單？", plistener, null);
                dialog.show();
            }
        });

    }

    /**
     * The title text is white when GlobalState.darkMode is set and black otherwise. The subtitle
     * is the room's name.
     */
    private void setupHeader() {
        this.titleView.setText("黑名單管理");
        boolean isDarkMode = GlobalState.darkMode;
        this.titleView.setTextColor(Color.parseColor(isDarkMode ? "#FFFFFF" : "#000000"));
        this.subtitleView.setText(resolveRoom(this).getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_blacklist, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // setupUi runs on every resume, so each resume installs fresh listeners, which replace the
        // earlier ones.
        setupUi();
    }

    @Override
    public void onStart() {
        super.onStart();
        BlacklistAdapter adp = getAdapter(this);
        // Clearing allLoaded on each start lets the trailing row request pages again after the
        // fragment comes back into view.
        adp.setAllLoaded(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.backButton = (view.findViewById(R.id.back_view));
        this.titleView = view.findViewById(R.id.title);
        this.subtitleView = view.findViewById(R.id.subtitle);
        this.addButton = view.findViewById(R.id.add_friend_view);
        this.listView = view.findViewById(R.id.friend_list_view);

        Bundle bundle = getArguments();
        final Room room = (Room) bundle.getSerializable("room");
        this.loadingDialog = DialogFactory.createLoadingDialog(requireContext());
        // The adapter keeps its own reference to the room for its page requests.
        this.adapter = new BlacklistAdapter(requireContext(), room);
        this.listView.setAdapter(this.adapter);
    }

    /**
     * Positions below items.size() are members, shown as Room objects with view type 0. The
     * position equal to items.size() is a trailing row with view type 1, which drives paging.
     */
    private static class BlacklistAdapter extends BaseListAdapter {
        private boolean allLoaded;
        // True while a page request is pending; the trailing row does not request another until it ends.
        private boolean loading;
        private final Room room;

        public BlacklistAdapter(final Context context, final Room room) {
            super(context);
            allLoaded = false;
            this.room = room;
        }

        void setAllLoaded(boolean allLoaded) {
            this.allLoaded = allLoaded;
        }

        /**
         * Type 0 rows get a fixed avatar icon and the member's name. The trailing row shows
         * nothing and may start the next page request instead.
         */
        public void bindPosition(BlacklistAdapter.BlacklistViewHolder holder, final int position) {
            if (this.getItemViewType(position) == 0) {
                Room member = (Room) this.getItem(position);
                Glide.with(this.context).load(R.mipmap.taxicon).circleCrop().into(holder.avatar);
                holder.nameView.setText(member.getName());
            } else if (!this.allLoaded && !this.loading) {
                this.loading = true;
                // The current item count is passed to the task. For example, with 20 rows loaded,
                // LoadGroupsTask gets 20.
                int count = items.size();
                ResultTask.ResultListener listener = new ResultTask.ResultListener<ArrayList>() {
                    public void onSuccess(ArrayList list) {
                        loading = false;
                        // An empty page ends paging. Any other page is appended, which moves the
                        // trailing row down so that it asks again the next time it is bound.
                        if (list.isEmpty()) {
                            setAllLoaded(true);
                        } else {
                            addItems(list);
                        }
                    }

                    public void onFail(String exception) {
                        // A failure clears loading but leaves allLoaded unset, so binding the
                        // trailing row again retries the request.
                        loading = false;
                        Dialog msgDialog = MessageDialogs.showMessage(context, "錯誤提示", exception);
                        msgDialog.show();
                    }
                };

                new LoadGroupsTask(room, count, listener).start();
            }
        }

        @Override
        public BlacklistViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            BlacklistViewHolder viewHolder;
            // Type 1 gets a bare View, so its holder's fields stay null. bindPosition never reads
            // them for that type.
            if (viewType == 0) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View view = inflater.inflate(R.layout.member_list_2_item, parent, false);
                viewHolder = new BlacklistViewHolder(view);
            } else {
                View itemView = new View(context);
                viewHolder = new BlacklistViewHolder(itemView);
            }

            return viewHolder;
        }

        @Override
        public int getItemCount() {
            // One extra row beyond the items. With no items the count is 1, so binding row 0
            // starts the first load.
            return super.getItemCount() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            int size = this.items.size();
            // For example, with 3 items, positions 0 to 2 are type 0 members and position 3 is the
            // type 1 trailing row.
            return position < size ? 0 : 1;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindPosition((BlacklistViewHolder) holder, position);
        }

        private static class BlacklistViewHolder extends RecyclerView.ViewHolder {
            private final ImageView avatar;
            private final TextView nameView;
            private final TextView detailView;

            /**
             * On the trailing row's bare View these lookups find nothing, so the fields are null.
             */
            BlacklistViewHolder(@NonNull View itemView) {
                super(itemView);
                this.avatar = (itemView.findViewById(R.id.user_avatar));
                this.nameView = (itemView.findViewById(R.id.user_nickname));
                this.detailView = (itemView.findViewById(R.id.subtitle));
            }

        }
    }
}
