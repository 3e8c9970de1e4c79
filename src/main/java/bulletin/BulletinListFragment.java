/*
 * Shows the driver's bulletin list with a delete button and a select-all button. When the view is
 * created with an empty list and the last refresh is over an hour old, two background tasks start
 * at once. One fetches bulletins into the local store; the other fetches serials to delete
 * locally. Each task sets its own flag and calls renderMessages, which waits for both flags and
 * then rebuilds the list from the store. Opening a message, by tap or by an "id" argument, marks
 * it read and, if it has no answer yet, queries for one before showing MessageDetailFragment.
 */
package bulletin;

import app.binding.TwoButtonsListBinding;

import app.dialog.MessageDialogs;

import app.drv.messages.DeleteMsgTask;
import app.drv.messages.FirstOpenMsgTask;
import app.drv.messages.FirstReadMsgTask;
import app.drv.messages.NeedDeleteMsgTask;
import app.drv.messages.ReturnMsgAnswerTask;

import app.log.BulletinMessageDao;

import app.net2.ViewBackgrounds;

import app.selection.SelectableListAdapter;

import app.state.GlobalState;

import app.bulletin.BulletinItem;
import app.bulletin.BulletinMessageDetail;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;

import reserve.BaseJsonFragment;

import java.util.ArrayList;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import loading.DialogFactory;

public class BulletinListFragment extends BaseJsonFragment {

    /**
     * Set in onAttach; the cast there fails with ClassCastException if the host is not a
     * MainActivity.
     */
    MainActivity activity;
    /**
     * Package-private so AnswerCallback and DeleteCallback can update the same store directly.
     */
    BulletinMessageDao messageStore;
    private TwoButtonsListBinding binding;
    /**
     * Kept when the view is destroyed, so a recreated view reuses the loaded items and their
     * selection.
     */
    SelectableListAdapter adapter;
    /**
     * Held only so onDestroy can detach the running sync task.
     */
    private FirstOpenMsgTask syncTask;
    /**
     * Starts at 0, so the one-hour check in onViewCreated passes the first time the list is empty.
     */
    private long lastSyncTime = 0L;
    /**
     * Empty means no message is opened automatically after the list renders.
     */
    private String messageId = "";
    /**
     * Set by the sync task and the delete-list task respectively; renderMessages runs only once
     * both are true.
     */
    private boolean syncDone = false;
    private boolean loadDone = false;
    private Dialog dialog;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (MainActivity) context;

        Bundle arguments = getArguments();

        if (arguments != null) {
            messageId = arguments.getString("id", "");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on activity from onAttach, which the fragment lifecycle runs before onCreate.
        messageStore = BulletinMessageDao.getInstance(activity);
        dialog = DialogFactory.createLoadingDialog(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = TwoButtonsListBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (syncTask != null) {
            syncTask.detach();
        }

        if (dialog != null) {
            hideDialog();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        binding.footer.titleText.setText("通告訊息");
        binding.footer.backButton.setOnClickListener(this::onBackClick);

        ViewBackgrounds.setStrokedBackgroundDp(binding.firstButton, "#007AFF", 4, "#007AFF", 15);
        ViewBackgrounds.setStrokedBackgroundDp(binding.secondButton, "#007AFF", 4, "#007AFF", 15);

        binding.firstButton.setTextColor(Color.parseColor("#FFFFFF"));
        binding.secondButton.setTextColor(Color.parseColor("#FFFFFF"));
        binding.firstButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#007AFF")));
        binding.secondButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#007AFF")));

        binding.list.setLayoutManager(new LinearLayoutManager(activity));
        binding.list.setHasFixedSize(true);

        if (adapter == null) {
            adapter = new SelectableListAdapter(activity);
            adapter.setSelectionListener(this::updateSelectionButtons);
            adapter.setItemClickListener(this::onItemClick);
        } else {
            // On a recreated view, only the button state is refreshed from the kept adapter's
            // selection.
            updateSelectionButtons(adapter.getSelectedCount());
        }

        binding.list.setAdapter(adapter);
        binding.firstButton.setOnClickListener(this::onDeleteClick);
        binding.secondButton.setOnClickListener(this::onSelectAllClick);

        // 清單為空且距上次同步超過一小時才重新載入
        if (adapter.getItemCount() == 0 &&
            lastSyncTime + 3600000L < System.currentTimeMillis()) {
            // Example: lastSyncTime 0 gives 0 + 3,600,000 < now, so it reloads. Both flags are
            // reset so the render waits for this round's two tasks.
            syncDone = false;
            loadDone = false;
            showDialog();
            syncBulletins();
            loadBulletins();
        }
    }

    private void syncBulletins() {
        syncTask = new FirstOpenMsgTask(GlobalState.driverMid, "",
            new ResultTask.ResultListener() {
                public void onResult(ArrayList result) {
                    // Saving and rendering happen while holding the store's lock.
                    synchronized (messageStore) {
                        messageStore.saveBulletins(result);
                        syncDone = true;
                        renderMessages();
                    }
                }

                @Override
                public void onSuccess(Object result) {
                    onResult((ArrayList) result);
                }

                @Override
                public void onFail(String reason) {
                    // The flag is still set on failure so renderMessages is not left waiting and
                    // the list shows what is already stored.
                    MessageDialogs.showMessage(activity, "錯誤", "訊息更新失敗").show();
                    syncDone = true;
                    renderMessages();
                }
            });

        syncTask.executeOnExecutor(Executors.newSingleThreadExecutor());
    }

    /**
     * The result is a list of serials removed from the local store. Failure is ignored apart from
     * setting the flag.
     */
    private void loadBulletins() {
        new NeedDeleteMsgTask(
            GlobalState.driverMid,
            new ResultTask.ResultListener() {
                public void onResult(ArrayList result) {
                    messageStore.deleteBySnList(result);
                    loadDone = true;
                    renderMessages();
                }

                @Override
                public void onSuccess(Object result) {
                    onResult((ArrayList) result);
                }

                @Override
                public void onFail(String reason) {
                    loadDone = true;
                    renderMessages();
                }
            }
        ).executeOnExecutor(Executors.newSingleThreadExecutor());
    }

    private void renderMessages() {
        // Example: if the sync finishes first, loadDone is still false and this returns; the later
        // delete-list completion then passes and renders.
        if (!syncDone || !loadDone) return;

        hideDialog();

        // Expired entries are dropped before reading, so they never reach the adapter.
        messageStore.deleteExpired();

        ArrayList<BulletinItem> bulletins = new ArrayList<>(messageStore.getAllBulletins());

        adapter.setItems(bulletins);
        adapter.notifyDataSetChanged();

        // With nothing to show, the dialog's action leaves the screen through finishActivity.
        if (bulletins.isEmpty()) {
            MessageDialogs.showMessageWithAction(activity, "提示",
                "暫無通告訊息", this::finishActivity).show();
        }

        // Passes 0 so delete starts disabled and select-all matches the new item count.
        updateSelectionButtons(0);
        // The one-hour check in onViewCreated counts from this render, not from when the tasks
        // started.
        lastSyncTime = System.currentTimeMillis();

        // Runs on every render while an id argument is set, using the same decision order as
        // onItemClick.
        if (!messageId.isEmpty()) {
            BulletinMessageDetail detail = messageStore.getBulletin(messageId);
            BulletinItem item = adapter.findItem(messageId);

            // An id not in the list opens nothing. A listed item without a stored detail shows an
            // unsupported-message error.
            if (item == null) return;

            if (detail == null) {
                MessageDialogs.showMessage(activity, "錯誤提示", "目前APP部支援此訊息，請更新至最新版，來讀取訊息。").show();
                return;
            }

            // 已讀且已有回覆，直接開啟
            if (item.isRead() && detail.isAnswered()) {
                openMessageDetail(detail);
                return;
            }

            // 標記已讀
            if (!item.isRead()) {
                // Unread and already answered: the detail opens here, and the unanswered check
                // below is skipped.
                markAsRead(detail);
                if (detail.isAnswered()) {
                    openMessageDetail(detail);
                }
            }

            // 尚未回覆過，查詢是否有新的回覆
            if (!detail.isAnswered()) {
                // This path covers unread or read items without an answer. Both success and
                // failure open the detail once.
                new ReturnMsgAnswerTask(
                    detail.getItem().getSn(),
                    new ResultTask.ResultListener() {
                        public void onResult(JSONObject json) {
                            String reply = json.optString("ans");
                            boolean isAns = json.optBoolean("is_ans");

                            if (isAns) {
                                messageStore.saveAnswer(item.getSn(), reply);
                                detail.setAnswer(true, reply);
                            }

                            openMessageDetail(detail);
                        }

                        @Override
                        public void onSuccess(Object result) {
                            onResult((JSONObject) result);
                        }

                        @Override
                        public void onFail(String reason) {
                            openMessageDetail(detail);
                        }
                    }
                ).executeOnExecutor(Executors.newSingleThreadExecutor());
            }
        }
    }

    /**
     * The detail goes in as a Serializable under "data", the key MessageDetailFragment reads in
     * onCreate.
     */
    void openMessageDetail(BulletinMessageDetail detail) {
        Bundle args = new Bundle();
        args.putSerializable("data", detail);
        Fragment fragment = new MessageDetailFragment();
        fragment.setArguments(args);
        activity.showFragment(fragment);
    }

    private void showDialog() {
        dialog.show();
    }

    /**
     * Examples: 0 of 0 items disables both buttons; 3 of 3 selected shows deselect-all; 1 of 3
     * shows select-all.
     */
    private void updateSelectionButtons(int selectedCount) {
        binding.firstButton.setText("刪除");
        binding.firstButton.setAlpha(
            selectedCount == 0
                ? 0.5F
                : 1.0F
        );
        binding.firstButton.setEnabled(selectedCount != 0);

        if (adapter.getItemCount() == 0) {
            binding.secondButton.setText("全部選取");
            binding.secondButton.setAlpha(0.5F);
            binding.secondButton.setEnabled(false);
        } else if (adapter.getItemCount() != 0 &&
            selectedCount == adapter.getItemCount()) {
            binding.secondButton.setText("取消全選");
            binding.secondButton.setAlpha(1.0F);
            binding.secondButton.setEnabled(true);
        } else {
            binding.secondButton.setText("全部選取");
            binding.secondButton.setAlpha(1.0F);
            binding.secondButton.setEnabled(true);
        }
    }

    /**
     * Uses hide rather than dismiss so showDialog can reuse the same dialog. It is package-private
     * for DeleteCallback.
     */
    void hideDialog() {
        if (!activity.isFinishing()) {
            dialog.hide();
        }
    }

    private void finishActivity() {
        activity.goBack();
    }

    private void closeActivity() {
        if (activity != null) {
            activity.goBack();
        }
    }

    private void onBackClick(View view) {
        closeActivity();
    }

    /**
     * Same steps as the automatic open in renderMessages, but the answer query reports to
     * AnswerCallback.
     */
    private void onItemClick(View view, int position, BulletinItem item) {
        BulletinMessageDetail detail = messageStore.getBulletin(item.getSn());

        if (detail == null) {
            MessageDialogs.showMessage(activity, "錯誤提示", "目前APP部支援此訊息，請更新至最新版，來讀取訊息。").show();
            return;
        }

        // 已讀且已有回覆，直接開啟
        if (item.isRead() && detail.isAnswered()) {
            openMessageDetail(detail);
            return;
        }

        // 標記已讀
        if (!item.isRead()) {
            markAsRead(detail);
            if (detail.isAnswered()) {
                openMessageDetail(detail);
            }
        }

        // 尚未回覆過，查詢是否有新的回覆
        if (!detail.isAnswered()) {
            new ReturnMsgAnswerTask(
                detail.getItem().getSn(),
                new AnswerCallback(this, item, detail)
            ).executeOnExecutor(Executors.newSingleThreadExecutor());
        }
    }

    private void onDeleteClick(View view) {
        // DeleteCallback splits this string on commas to get the serials to remove.
        String ids = adapter.getSelectedIds();
        Log.d("MESSAGE_BULLETIN", ids);

        DeleteMsgTask deleteTask = new DeleteMsgTask(
            ids,
            new DeleteCallback(this, ids)
        );
        // The loading dialog stays up until DeleteCallback hides it, on both success and failure.
        showDialog();
        deleteTask.executeOnExecutor(Executors.newSingleThreadExecutor());
    }

    private void onSelectAllClick(View view) {
        // When every item is selected, including 0 of 0, the click deselects all.
        if (adapter.getSelectedCount() == adapter.getItemCount()) {
            adapter.deselectAll();
        } else {
            adapter.selectAll();
        }
    }

    /**
     * The server call uses the item's mid, while the local updates use its sn. On failure nothing
     * changes, so the item stays unread and the next open tries again.
     */
    private void markAsRead(BulletinMessageDetail detail) {
        new FirstReadMsgTask(
            detail.getItem().getMid(),
            new ResultTask.ResultListener() {
                public void onResult(String result) {
                    adapter.markReadById(detail.getItem().getSn());
                    messageStore.markAsRead(detail.getItem().getSn());
                }

                @Override
                public void onSuccess(Object result) {
                    onResult((String) result);
                }

                @Override
                public void onFail(String reason) {
                }
            }
        ).executeOnExecutor(Executors.newSingleThreadExecutor());
    }
}
