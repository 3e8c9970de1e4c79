/*
 * Shows the bulletin list held in the local BulletinMessageDao store, syncs it with the server and
 * opens a message's detail. A sync starts FirstOpenMsgTask, which saves new bulletins, and
 * NeedDeleteMsgTask, which removes the ones the server lists, each on its own executor. Each task
 * sets a flag when it ends, and tryRefresh rebuilds the list only once both flags are set. Opening
 * a message marks it read on the server and, when no answer is stored, fetches one before
 * MessageDetailFragment is shown. BulletinCallback and AnswerCallback reach this fragment's fields
 * through the static accessors.
 */
package app.message;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.bulletin.BulletinItem;
import app.bulletin.BulletinMessage;
import app.bulletin.BulletinMessageDetail;

import app.binding.ConstraintRecyclerGuideBinding;
import app.dialog.MessageDialogs;
import app.drv.messages.DeleteMsgTask;
import app.drv.messages.FirstOpenMsgTask;
import app.drv.messages.FirstReadMsgTask;
import app.drv.messages.NeedDeleteMsgTask;
import app.drv.messages.ReturnMsgAnswerTask;
import loading.DialogFactory;
import app.log.BulletinMessageDao;
import app.selection.SelectableListAdapter;
import app.state.GlobalState;

import bulletin.MessageDetailFragment;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;

import java.util.ArrayList;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class BulletinFragment extends Fragment {

    private ConstraintRecyclerGuideBinding binding;
    private SelectableListAdapter adapter;
    private MainActivity activity;
    private BulletinMessageDao repository;

    /**
     * Kept so that onDestroy can call detach on it; the other tasks are started and not stored.
     */
    private FirstOpenMsgTask loadTask;
    private Dialog dialog;

    /**
     * Set by the notice task and the delete-list task on success and on failure alike, and cleared
     * again by tryRefresh.
     */
    private boolean listLoaded = false;
    private boolean bulletinsLoaded = false;
    /**
     * Millis of the last finished refresh. It stays zero until the first refresh, so 0 + 3600000 <
     * now holds and the first view always starts a sync.
     */
    private long lastLoadTime = 0l;
    /**
     * Taken from the "id" argument; when non-empty, tryRefresh opens that message once the sync is
     * done.
     */
    private String messageId = "";

    // Accessors for the callback classes of this package
    static MainActivity getMainActivity(BulletinFragment fragment) {
        return fragment.activity;
    }

    static BulletinMessageDao getRepository(BulletinFragment fragment) {
        return fragment.repository;
    }

    static SelectableListAdapter getAdapter(BulletinFragment fragment) {
        return fragment.adapter;
    }

    /**
     * Lets AnswerCallback open the detail once its answer fetch has ended.
     */
    static void onAnswerComplete(BulletinFragment fragment, BulletinMessageDetail detail) {
        fragment.openDetail(detail);
    }

    static void hideDialog(BulletinFragment fragment) {
        fragment.hideDialog();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a MainActivity; any other context makes this cast throw
        // ClassCastException.
        this.activity = (MainActivity) context;
        Bundle arguments = getArguments();
        if (arguments != null) {
            this.messageId = arguments.getString("id");
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // onAttach runs before onCreate, so activity is already set for the DAO and the loading
        // dialog.
        this.repository = BulletinMessageDao.getInstance(this.activity);
        dialog = DialogFactory.createLoadingDialog(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        this.binding = ConstraintRecyclerGuideBinding.inflate(inflater, container, false);
        return this.binding.getRoot();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.loadTask != null) {
            loadTask.detach();
        }
        // hideDialog is called before the field is nulled, because hideDialog does nothing once
        // dialog is null.
        if (this.dialog != null) {
            hideDialog();
            this.dialog = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (this.dialog != null) {
            // The view is gone, so the dialog is dismissed rather than hidden; the fragment and
            // its dialog field remain.
            this.dialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is created in onViewCreated, which runs before onResume. An empty list older
        // than an hour is the case where onViewCreated starts a sync, so the store is not read
        // here. In every other case the adapter is refilled from the store.
        if (this.adapter.getItemCount() == 0 && this.lastLoadTime + 3600000L < System.currentTimeMillis()) {
            return;
        }
        this.adapter.setItems(BulletinMessageDao.getInstance(getActivity()).getAllBulletins());
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);

        this.binding.recyclerList.setLayoutManager(new LinearLayoutManager(this.activity));
        this.binding.recyclerList.setHasFixedSize(true);

        // The adapter outlives the view, so it is built once. When the view is recreated, only the
        // button state is restored from the current selection.
        if (this.adapter == null) {
            this.adapter = new SelectableListAdapter(this.activity);
            this.adapter.setSelectionListener(this::updateButtons);
            this.adapter.setItemClickListener(this::onItemClicked);
        } else {
            this.updateButtons(this.adapter.getSelectedCount());
        }

        this.binding.recyclerList.setAdapter(this.adapter);

        this.binding.firstButton.setOnClickListener(this::onDeleteClicked);

        this.binding.secondButton.setOnClickListener(this::onSelectAllClicked);
        
        // On a first view the list is empty and lastLoadTime is 0, so both tasks start. The dialog
        // shown here is hidden in tryRefresh.
        if (this.adapter.getItemCount() == 0 && this.lastLoadTime + 3600000L < System.currentTimeMillis()) {
            showDialog();
            loadNotices();
            loadBulletins();
        }
    }

    private void loadBulletins() {
        
        // The task returns the sn values to drop. A failure still sets the flag, so the refresh is
        // not blocked.
        NeedDeleteMsgTask task = new NeedDeleteMsgTask(GlobalState.driverMid, new ResultTask.ResultListener<ArrayList<String>>(){
            @Override
            public void onSuccess(ArrayList<String> bulletins) {
                repository.deleteBySnList(bulletins);
                bulletinsLoaded = true;
                tryRefresh();
            }

            @Override
            public void onFail(String message) {
                bulletinsLoaded = true;
                tryRefresh();
            }


        });
        task.executeOnExecutor(Executors.newSingleThreadExecutor());
    }

    private void loadNotices() {
        this.loadTask = new FirstOpenMsgTask(GlobalState.driverMid, "", new ResultTask.ResultListener<ArrayList<BulletinMessage>>() {
            @Override
            public void onSuccess(ArrayList<BulletinMessage> bulletins) {
                // The save and the flag update run while holding the repository's lock.
                synchronized (BulletinFragment.this.repository) {
                    BulletinFragment.this.repository.saveBulletins(bulletins);
                    listLoaded = true;
                    tryRefresh();
                }
            }

            @Override
            public void onFail(String message) {
                // The error dialog does not stop the refresh; the flag is still set so the list
                // redraws from the store.
                MessageDialogs.showMessage(activity, "錯誤", "訊息更新失敗").show();
                listLoaded = true;
                tryRefresh();
            }

        });
        this.loadTask.executeOnExecutor(Executors.newSingleThreadExecutor());
    }

    /**
     * Called from both task callbacks; only the call that finds both flags set does the work.
     */
    private void tryRefresh() {
        // Both flags must be set first. They are reset here, so each sync refreshes once.
        if (listLoaded && bulletinsLoaded) {
            listLoaded = false;
            bulletinsLoaded = false;
            hideDialog();
            // Expired rows are deleted before the read, so they never reach the adapter.
            BulletinFragment.this.repository.deleteExpired();
            ArrayList<BulletinItem> items = new ArrayList<>(BulletinFragment.this.repository.getAllBulletins());
            BulletinFragment.this.adapter.setItems(items);
            adapter.notifyDataSetChanged();

            if (items.isEmpty()) {
                // An empty store shows a notice whose action sends the user home.
                MessageDialogs.showMessageWithAction(activity, "提示", "暫無通告訊息", () -> activity.goHome()).show();
            }

            // After the reload, the delete button is disabled and the select-all label is reset.
            updateButtons(0);
            lastLoadTime = System.currentTimeMillis();

            // When an id was passed in, that message is opened after the sync. The item is looked
            // up in the refreshed adapter, and nothing opens when it is not in the list.
            if (!this.messageId.isEmpty()) {
                BulletinMessageDetail detail = BulletinFragment.this.repository.getBulletin(this.messageId);
                BulletinItem item = BulletinFragment.this.adapter.findItem(this.messageId);

                if (item == null) return;
                if (detail == null){
                    // A missing detail means the store cannot render this message, so an update
                    // prompt is shown instead.
                    MessageDialogs.showMessage(activity, "錯誤提示", "目前APP部支援此訊息，請更新至最新版，來讀取訊息。").show();
                } else if (item.isRead() && detail.isAnswered()) {
                    this.openDetail(detail);
                } else {
                    if (!item.isRead()) markRead(detail);
                    if (!detail.isAnswered()) {

                        // Works like AnswerCallback in list mode: is_ans true stores the answer
                        // and fills detail, and either outcome opens the detail.
                        ReturnMsgAnswerTask task = new ReturnMsgAnswerTask(detail.getItem().getSn(), new ResultTask.ResultListener<JSONObject>() {
                            @Override
                            public void onSuccess(JSONObject json) {
                                String answer = json.optString("ans");
                                boolean isAnswer = json.optBoolean("is_ans");
                                if (isAnswer) {
                                    BulletinFragment.this.repository.saveAnswer(item.getSn(), answer);
                                    detail.setAnswer(isAnswer, answer);
                                }
                                openDetail(detail);
                            }

                            @Override
                            public void onFail(String message) {
                                openDetail(detail);
                            }

                        });
                        task.executeOnExecutor(Executors.newSingleThreadExecutor());
                    } else {
                        this.openDetail(detail);
                    }
                }
            }
        }
    }

    private void openDetail(BulletinMessageDetail detail) {
        Bundle arguments = new Bundle();
        // The detail travels as a Serializable under "data", so BulletinMessageDetail must
        // implement Serializable for this call to compile.
        arguments.putSerializable("data", detail);
        Fragment fragment = new MessageDetailFragment();
        fragment.setArguments(arguments);
        this.activity.showFragment(fragment);
    }

    private void onItemClicked(View view, int position, BulletinItem bulletin) {
        // Follows the same decision path as the deep-link case in tryRefresh, but the answer fetch
        // ends in AnswerCallback.
        BulletinMessageDetail detail = repository.getBulletin(bulletin.getSn());

        if (detail == null){
            MessageDialogs.showMessage(activity, "錯誤提示", "目前APP部支援此訊息，請更新至最新版，來讀取訊息。").show();

        } else if (bulletin.isRead() && detail.isAnswered()) {
            this.openDetail(detail);
        } else {
            if (!bulletin.isRead()) markRead(detail);
            if (!detail.isAnswered()) {

                ReturnMsgAnswerTask task = new ReturnMsgAnswerTask(detail.getItem().getSn(), new AnswerCallback(this, bulletin, detail));
                task.executeOnExecutor(Executors.newSingleThreadExecutor());
            } else {
                this.openDetail(detail);
            }
        }
    }

    private void onDeleteClicked(View view) {
        // The same comma-separated string is sent to the server and later split by
        // BulletinCallback to update the store and the list.
        String ids = this.adapter.getSelectedIds();
        Log.d("MESSAGE_BULLETIN", ids);
        DeleteMsgTask task = new DeleteMsgTask(ids, new BulletinCallback(this, ids));
        // BulletinCallback hides this dialog on success and on failure.
        showDialog();
        task.executeOnExecutor(Executors.newSingleThreadExecutor());
    }

    private void onSelectAllClicked(View view) {
        // With every item already selected, the button clears the selection; otherwise it selects
        // all.
        if (adapter.getSelectedCount() == adapter.getItemCount()) {
            adapter.deselectAll();
        } else {
            adapter.selectAll();
        }
    }

    private void markRead(BulletinMessageDetail detail) {
        // The server call uses the item's mid, while the local updates use its sn. On failure
        // nothing changes, so the item stays unread and the next open tries again.
        FirstReadMsgTask task = new FirstReadMsgTask(detail.getItem().getMid(), new ResultTask.ResultListener<String>() {
            @Override
            public void onSuccess(String response) {
                BulletinFragment.this.adapter.markReadById(detail.getItem().getSn());
                BulletinFragment.this.repository.markAsRead(detail.getItem().getSn());
            }

            @Override
            public void onFail(String message) {
            }

        });
        task.executeOnExecutor(Executors.newSingleThreadExecutor());
    }

    /**
     * Delete is enabled only when at least one item is selected. For example, with 3 items: 3
     * selected shows "取消全選"; 2 selected shows "全部選取", enabled; an empty list disables the second
     * button.
     */
    private void updateButtons(int selectedCount) {
        this.binding.firstButton.setText("刪除");
        this.binding.firstButton.setAlpha(selectedCount == 0 ? 0.5f : 1.0f);
        this.binding.firstButton.setEnabled(selectedCount != 0);

        if (this.adapter.getItemCount() == 0) {
            this.binding.secondButton.setText("全部選取");
            this.binding.secondButton.setAlpha(0.5f);
            this.binding.secondButton.setEnabled(false);
        } else if (this.adapter.getItemCount() == 0 || selectedCount != this.adapter.getItemCount()) {
            this.binding.secondButton.setText("全部選取");
            this.binding.secondButton.setAlpha(1.0f);
            this.binding.secondButton.setEnabled(true);
        } else {
            this.binding.secondButton.setText("取消全選");
            this.binding.secondButton.setAlpha(1.0f);
            this.binding.secondButton.setEnabled(true);
        }
    }

    private void showDialog() {
        this.dialog.show();
    }

    private void hideDialog() {
        // hide keeps the dialog for reuse. The guard skips this call once the activity is
        // finishing or after onDestroy has cleared the field.
        if (!this.activity.isFinishing() && this.dialog != null) {
            this.dialog.hide();
        }
    }
}
