package reserve;

import app.state.GlobalState;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import chat2.Room;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;
import com.zalsalix.onedrv.onedrive.Utils.ClickableRecyclerView;

import app.dialog.DialogHelper;
import app.dialog.MessageDialogs;

import java.util.ArrayList;

import loading.DialogFactory;

import app.net2.BaseListAdapter;
import app.net2.ViewBackgrounds;

import tasks.LoadHistoryTask;
import tasks.LogoutTask;
import tasks.RoomMemberRemoveTask;

/**
 * Member list for one room, passed in as the "room" argument. Back calls
 * MainActivity.goBack, and the add button asks for a member id.
 */
public class ChatRoomFragment extends Fragment {

    private TextView backControl;
    private TextView pageTitle;
    private TextView memberCountTxt;
    private TextView addMemberButton;
    private ClickableRecyclerView membersList;

    private Dialog loadingDialog;

    private MemberAdapter memberAdapter;

    private Room currentRoom() {
        return (Room) requireArguments().getSerializable("room");
    }

    /**
     * The room travels in the argument bundle, so Room must be Serializable.
     */
    public static ChatRoomFragment newInstance(Room room) {
        ChatRoomFragment fragment = new ChatRoomFragment();
        Bundle args = new Bundle();
        args.putSerializable("room", room);
        fragment.setArguments(args);
        return fragment;
    }

    private void setupUi() {
        applyTheme();
        bindListeners();
    }

    private void bindListeners() {
        backControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity activity = (MainActivity) requireActivity();
                activity.goBack();
            }
        });

        addMemberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cancel button has no callback, so it only closes the dialog. The add button
                // passes the typed text on.
                InputDialogBuilder.createInputDialog(requireContext(), "新增會員", "取消",
                                                     null, "新增", new InputDialogBuilder.InputCallback() {

                                                         @Override
                                                         public void onSubmit(String text) {
                                                             // The loading dialog goes up before the task starts,
                                                             // and both result paths dismiss it.
                                                             loadingDialog.show();
                                                             ResultTask.ResultListener<Boolean> callBack
                                                                     = new ResultTask.ResultListener<Boolean>() {
                                                                 @Override
                                                                 public void onSuccess(Boolean success) {
                                                                     MessageDialogs.showMessage(loadingDialog.getContext(), "提示", "新增成功").show();
                                                                     loadingDialog.dismiss();
                                                                 }

                                                                 @Override
                                                                 public void onFail(String errorMessage) {
                                                                     MessageDialogs.showMessage(loadingDialog.getContext(), "錯誤提示", errorMessage).show();
                                                                     loadingDialog.dismiss();
                                                                 }
                                                             };
                                                             LogoutTask task = new LogoutTask(currentRoom(), text, callBack);
                                                             task.start();
                                                         }
                                                     }).show();
            }
        });

        membersList.setOnItemLongClickListener(new ClickableRecyclerView.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(View view, int pos) {
                MessageDialogs.showConfirmCancel(
                        requireContext(), "提示", "是否將此人退出聊天室？",
                        new DialogHelper.OnActionListener() {
                            @Override
                            public void onAction() {
                                loadingDialog.show();
                                new RoomMemberRemoveTask(currentRoom(), "deleteroommember", memberAdapter, pos, loadingDialog).start();
                            }
                        }, null).show();
            }
        });
    }

    private void applyTheme() {
        pageTitle.setTextColor(Color.parseColor(GlobalState.darkMode ? "#FFFFFF" : "#000000"));
        pageTitle.setText(currentRoom().getName());
    }

    // ---------------- Lifecycle ----------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_member, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        setupUi();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clearing allLoaded lets the trailing row fetch again the next time it is bound.
        memberAdapter.setAllLoaded(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        backControl = view.findViewById(R.id.imgBack);
        pageTitle = view.findViewById(R.id.pageTitle);
        memberCountTxt = view.findViewById(R.id.txtHeadTitle);
        addMemberButton = view.findViewById(R.id.btnAddLabel);
        membersList = view.findViewById(R.id.friendListRcv);


        loadingDialog = DialogFactory.createLoadingDialog(requireContext());

        memberAdapter = new MemberAdapter(requireContext(), currentRoom());
        membersList.setAdapter(memberAdapter);
    }

    /**
     * Input dialog built on DialogHelper's layout. It hides the description, adds one EditText and
     * lays out one or two buttons side by side.
     */
    public abstract static class InputDialogBuilder extends DialogHelper {

        public interface InputCallback {
            void onSubmit(String text);
        }

        /**
         * The left button is always shown, and the right one only when rightText is non-null. A
         * null callback makes its button only dismiss the dialog.
         */
        public static Dialog createInputDialog(Context ctx, String title,
                                               String leftText, final InputCallback leftCallBack,
                                               String rightText, final InputCallback rightCallBack) {
            final Dialog dialog = createDialog(ctx);
            TextView tailTV = dialog.findViewById(R.id.pageTitle);
            TextView descTV = dialog.findViewById(R.id.dialogInfoText);
            LinearLayout inputBody = dialog.findViewById(R.id.inputContainer);
            LinearLayout btnBody = dialog.findViewById(R.id.buttonContainer);

            descTV.setVisibility(View.GONE);
            inputBody.setVisibility(View.VISIBLE);
            final EditText editText = new EditText(ctx);
            editText.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            inputBody.addView(editText);
            ViewBackgrounds.applyStyledTextColors(ctx, editText, "#F2F2F2", "#000000", 17, 20, "");

            setLayoutOrientation(btnBody, LinearLayout.HORIZONTAL);

            ArrayList<TextView> btnList = new ArrayList<>();

            // btnList.get(1) is read only when needBlock2 is true, because only one TextView is
            // created otherwise.
            boolean needBlock2 = rightText != null;
            int btnNum = needBlock2 ? 2 : 1;

            // Orientation is read back after setLayoutOrientation, so both helpers lay out
            // horizontally.
            addTextViews(ctx, btnList, btnNum, btnBody.getOrientation());
            addViewsWithDividers(ctx, btnBody, btnList, btnBody.getOrientation());

            btnBody.setGravity(Gravity.CENTER);

            bindTitle(tailTV, title);

            bindCancel(dialog, btnList.get(0), leftText, leftCallBack, editText);

            if (needBlock2) {
                bindConfirm(dialog, btnList.get(1), rightText, rightCallBack, editText);
            }

            return dialog;
        }

        private static void bindTitle(TextView tv, String title) {
            tv.setText(title);
            tv.setTextColor(Color.parseColor(blackColor));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        }

        /**
         * Dismisses first, then passes the current text. Empty input is passed through as typed,
         * without filtering.
         */
        private static void bindConfirm(final Dialog dialog, TextView tv, String text, final InputCallback callback, final EditText editText) {
            tv.setText(text);
            tv.setTextColor(Color.parseColor(blueColor));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (callback != null) {
                        String enterText = editText.getText().toString();
                        callback.onSubmit(enterText);
                    }
                }
            });
        }

        /**
         * Behaves like bindConfirm. A non-null left callback also receives the typed text, so the
         * left button can submit too.
         */
        private static void bindCancel(final Dialog dialog, TextView tv, String text, final InputCallback callback, final EditText editText) {
            tv.setText(text);
            tv.setTextColor(Color.parseColor(blueColor));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (callback != null) {
                        String enterText = editText.getText().toString();
                        callback.onSubmit(enterText);
                    }
                }
            });
        }
    }

    /**
     * Pages members in. getItemCount adds one trailing row past the loaded items, and binding that
     * row requests the next page. This repeats until an empty page sets allLoaded.
     */
    private static class MemberAdapter extends BaseListAdapter {

        private boolean allLoaded = false;
        // True while a page request is pending; the footer does not request another until it ends.
        private boolean loading = false;

        private final Room room;

        public MemberAdapter(Context context, Room topic) {
            super(context);
            room = topic;
        }

        void setAllLoaded(boolean allLoaded) {
            this.allLoaded = allLoaded;
        }

        @Override
        public int getItemCount() {
            return super.getItemCount() + 1; // extra row triggers loading the next page
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 is a loaded member and type 1 is the trailing loader row. onCreateViewHolder
            // relies on the same values.
            boolean isMember = position < items.size();
            return isMember ? 0 : 1;
        }

        public void bindMember(MemberViewHolder holder, int position) {
            int viewType = getItemViewType(position);
            if (viewType == 0) {
                com.bumptech.glide.Glide.with(context).load(R.mipmap.taxicon).circleCrop().into(holder.avatar);
                holder.nameTxt.setText(((Room) getItem(position)).getName());
            } else {
                if (!allLoaded && !loading) {
                    loading = true;
                    // The offset is the number already loaded; with 20 items, the next request
                    // starts at 20.
                    LoadHistoryTask task = new LoadHistoryTask(room, items.size(), new ResultTask.ResultListener<ArrayList>() {
                        @Override
                        public void onSuccess(ArrayList data) {
                            loading = false;
                            // An empty page marks the end, and no further requests are made until
                            // setAllLoaded(false).
                            if (data.isEmpty()) {
                                allLoaded = true;
                            } else {
                                addItems(data);
                            }
                        }

                        @Override
                        public void onFail(String errorMessage) {
                            loading = false;
                            MessageDialogs.showMessage(context, "錯誤提示", errorMessage).show();
                        }
                    });

                    task.start();
                }
            }
        }

        @Override
        public MemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_member, parent, false);
                return new MemberViewHolder(view);
            } else {
                // The loader row is a bare View, so MemberViewHolder's lookups find nothing and
                // its fields stay null for type 1.
                View view = new View(context);
                return new MemberViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindMember((MemberViewHolder) holder, position);
        }

        private static class MemberViewHolder extends RecyclerView.ViewHolder {

            private final ImageView avatar;
            private final TextView nameTxt;
            private final TextView statusTxt;

            public MemberViewHolder(View itemView) {
                super(itemView);
                avatar = itemView.findViewById(R.id.teachonAvatar);
                nameTxt = itemView.findViewById(R.id.teachThereName);
                statusTxt = itemView.findViewById(R.id.txtHeadTitle);
            }
        }
    }
}
