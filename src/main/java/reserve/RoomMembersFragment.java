/*
 * Lists the members of a room in a paged RecyclerView and, for managers, offers a button that
 * opens PostComposeFragment for the same room. newInstance puts the room and the manager flag in
 * the arguments. onViewCreated reads them back and attaches a MemberAdapter, and onResume applies
 * theme colors, the manage button's visibility and the click listeners. The adapter always shows
 * one extra footer row after the loaded items, and binding that footer fetches the next page with
 * LoadFriendsTask, starting at the current item count, until a page comes back empty.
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
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.net2.BaseListAdapter;
import app.dialog.MessageDialogs;

import chat2.Room;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;
import com.zalsalix.onedrv.onedrive.Utils.ClickableRecyclerView;

import loading.DialogFactory;

import tasks.LoadFriendsTask;

import java.util.ArrayList;

public class RoomMembersFragment extends Fragment {

    private TextView backButton, titleText, manageButton;
    private ClickableRecyclerView memberList;
    /**
     * Read from the arguments in onViewCreated and used only in applyTheme, which runs on resume
     * after that, so the default false is replaced before it is used.
     */
    private boolean isManager = false;
    private MemberAdapter adapter;
    private Dialog loadingDialog;

    public static RoomMembersFragment newInstance(Room room, boolean isManager) {
        RoomMembersFragment fragment = new RoomMembersFragment();
        Bundle args = new Bundle();
        args.putSerializable("room", room);
        args.putBoolean("is_manager", isManager);
        fragment.setArguments(args);
        return fragment;
    }

    private void initUi() {
        applyTheme();
        setListeners();
    }

    /**
     * Both listeners cast the result of requireActivity() to MainActivity, so a host of any other type fails
     * with ClassCastException on click.
     */
    private void setListeners() {
        backButton.setOnClickListener(view -> ((MainActivity) requireActivity()).goBack());
        manageButton.setOnClickListener(view -> {
            MainActivity main = (MainActivity) requireActivity();
            // The new page is composed for the same room that was passed to this fragment's
            // arguments.
            main.showFragment(PostComposeFragment.newInstance((Room) getArguments().getSerializable("room")));
        });
    }

    private void applyTheme() {
        titleText.setTextColor(Color.parseColor(GlobalState.darkMode ? "#FFFFFF" : "#000000"));
        backButton.setCompoundDrawablesWithIntrinsicBounds(GlobalState.darkMode ? R.drawable.s_back : R.drawable.g1_back, 0, 0, 0);
        // The arrow takes the right-hand drawable slot, while the back arrow above takes the left.
        manageButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, GlobalState.darkMode ? R.drawable.s2_post_arrow : R.drawable.g2_post_arrow, 0);
        // INVISIBLE rather than GONE keeps the button's space in the layout for users who are not
        // managers.
        manageButton.setVisibility(isManager ? View.VISIBLE : View.INVISIBLE);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_room_member, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        initUi();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        backButton = view.findViewById(R.id.btn_back);
        titleText = view.findViewById(R.id.txt_title);
        manageButton = view.findViewById(R.id.btn_add_member);
        memberList = view.findViewById(R.id.recycler_view);

        loadingDialog = DialogFactory.createLoadingDialog(requireContext());

        Room room = (Room) getArguments().getSerializable("room");
        isManager = getArguments().getBoolean("is_manager", false);

        // A new adapter is made each time the view is created, so its paging flags and items start
        // empty again.
        adapter = new MemberAdapter(requireContext(), room);
        memberList.setAdapter(adapter);
    }

    private static class MemberAdapter extends BaseListAdapter {

        /**
         * Set once a page request returns no items; after that the footer never requests another
         * page from this adapter.
         */
        private boolean loaded = false;

        /**
         * True while a page request is pending; the footer does not request another until it ends.
         */
        private boolean loading = false;

        private static class MemberViewHolder extends RecyclerView.ViewHolder {
            private TextView nameText, timeText, statusText, countText;
            private ImageView avatarImage;
            private ClickableRecyclerView subList;

            public MemberViewHolder(@NonNull View itemView) {
                super(itemView);
                nameText = itemView.findViewById(R.id.txt_nickname);
                timeText = itemView.findViewById(R.id.txt_time);
                statusText = itemView.findViewById(R.id.txt_status);
                countText = itemView.findViewById(R.id.txt_count);
                avatarImage = itemView.findViewById(R.id.image_avatar);
                subList = itemView.findViewById(R.id.recycler_view_sub);
            }
        }

        private final Room room;

        public MemberAdapter(Context context, Room room) {
            super(context);
            this.room = room;
        }

        @Override
        public MemberViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int type) {
            // Type 0 rows inflate the item layout. The footer gets a bare View, so every field of
            // its holder is null, and only bindItem's footer branch, which reads none of them,
            // receives it.
            if (type == 0)
                return new MemberViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_room_my_order, viewGroup, false));
            else
                return new MemberViewHolder(new View(context));
        }

        public void bindItem(MemberViewHolder viewHolder, int position) {
            int type = getItemViewType(position);
            if (type != 0) {
                // footer row: loads the next items until an empty page arrives
                if (!loaded && !loading) {
                    loading = true;
                    (new LoadFriendsTask(room, items.size(), new ResultTask.ResultListener<ArrayList>() {
                        @Override
                        public void onSuccess(ArrayList data) {
                            loading = false;
                            if (!data.isEmpty()) {
                                addItems(data);
                            } else loaded = true;
                        }

                        @Override
                        public void onFail(String message) {
                            // A failure clears the flag without setting loaded, so the next bind
                            // of the footer starts the same request again.
                            loading = false;
                            MessageDialogs.showMessage(context, "錯誤提示", message).show();
                        }
                    })).start();
                }
            } else {
                Object item = getItem(position);
                TextView nameText = viewHolder.nameText;
                // Each item is cast to Room, and an item of any other type throws
                // ClassCastException here.
                nameText.setText(((Room) item).getName());
            }
        }

        @Override
        public int getItemCount() {
            // The extra row is the footer, so an empty list still has one row, and binding that
            // row starts the first load.
            return items.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // Only the position equal to items.size() is the footer; with 5 items, positions 0 to
            // 4 are members and 5 is the footer.
            return position == items.size() ? 1 : 0;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
            // The cast holds because onCreateViewHolder returns a MemberViewHolder for both view
            // types.
            MemberViewHolder holder = (MemberViewHolder) viewHolder;
            bindItem(holder, position);
        }
    }
}
