/*
 * Shows the drivers of one group in a RecyclerView and lets the user add a driver by entering a
 * code. onAttach reads groupId and groupName from the arguments and builds one loading dialog that
 * both tasks share. onViewCreated sets up the header and the DriverAdapter, and onResume loads the
 * list through DriverListTask while the adapter is empty. Adding a driver runs AddDriverTask and
 * reloads the list on success. A removal reported through onDriverRemoved also triggers a reload,
 * so the list is always refetched rather than edited locally.
 */
package reserve;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;

import app.binding.ListScreenBinding;

import app.dialog.ButtonDialog;
import app.dialog.MessageDialogs;

import app.brimelor.AddDriverTask;
import app.brimelor.DriverAdapter;
import app.brimelor.DriverListTask;

import java.util.ArrayList;

import loading.DialogFactory;

import app.net2.KeyboardUtils;
import util.ViewUtils;

/**
 * Registers itself as the adapter's listener, so removals reported by DriverAdapter come back to
 * this fragment.
 */
public class DriverListFragment extends BaseFragment implements DriverAdapter.DriverAdapterListener {

    private MainActivity activity;
    private ListScreenBinding binding;
    /**
     * Stays empty when no arguments bundle is given; it is passed to both tasks and to the
     * adapter.
     */
    private String groupId = "";
    /**
     * Shown in the header title; it is "default" when the bundle lacks the key and empty when
     * there is no bundle at all.
     */
    private String groupName = "";
    // Prevents overlapping driver list requests
    private boolean loading = false;
    private DriverAdapter adapter;
    /**
     * Created in onAttach, so it exists before onResume or a button can start a task.
     */
    private Dialog loadingDialog;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be MainActivity, whose goBack and context the tasks and
        // dialogs use.
        this.activity = (MainActivity) context;
        this.loadingDialog = DialogFactory.createLoadingDialog(context);

        Bundle bundle = getArguments();
        if (bundle != null) {
            groupId = bundle.getString("groupId", "");
            groupName = bundle.getString("groupName", "default");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = ListScreenBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onDriverRemoved() {
        // Refetches the whole list instead of dropping the one row.
        loadDriverList();
    }

    @Override
    public void setLoading(boolean show) {
        if (show) {
            loadingDialog.show();
            return;
        }
        loadingDialog.dismiss();
    }

    private void loadDriverList() {
        // A call made while a request is pending returns without starting another task; only the
        // task callbacks clear the flag.
        if (loading) return;
        loadingDialog.show();
        this.loading = true;
        new DriverListTask(
                activity,
                groupId,
                new AsyncTaskCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        onLoaded((ArrayList) data);
                    }

                    public void onLoaded(ArrayList driverList) {
                        // This resolves to the callback's own private setLoading, not the
                        // fragment's, so it only clears the loading flag; the dialog is dismissed
                        // on the next line.
                        setLoading(false);
                        dismissDialog();
                        // The adapter is created in onViewCreated, so this callback needs that to have run.
                        adapter.setDrivers(driverList);
                    }

                    private void setLoading(boolean isLoading) {
                        loading = isLoading;
                    }

                    private void dismissDialog() {
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onFail(String message) {
                        setLoading(false);
                        dismissDialog();
                        // The button runs retryLoad, which calls activity.goBack and does not send
                        // the request again.
                        Dialog dialog = MessageDialogs.showMessageWithButton(
                                activity,
                                "提示",
                                message,
                                "了解",
                                () -> {
                                    retryLoad();
                                });
                        // When the activity is finishing, the alert is not shown. Otherwise its
                        // button navigates back.
                        if (!activity.isFinishing()) {
                            dialog.show();
                        }
                    }

                    private void retryLoad() {
                        activity.goBack();
                    }
                })
                .execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs after onViewCreated, so the adapter exists here. A group with no drivers
        // keeps the count at 0, so every resume requests the list again.
        if (adapter.getItemCount() == 0)
            loadDriverList();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);

        // The title reads "司機管理: " followed by the group name.
        binding.includeHeader.titleText.setText("司機管理: " + groupName);

        binding.includeHeader.backButton.setOnClickListener(v -> {
            onBackClick(v);
        });

        binding.includeHeader.actionButton.setVisibility(View.VISIBLE);
        binding.includeHeader.actionButton.setText("新增");
        binding.includeHeader.actionButton.setOnClickListener(v -> {
            onAddClick(v);
        });

        LinearLayoutManager llm = new LinearLayoutManager(activity);
        adapter = new DriverAdapter(activity, groupId, groupName);
        adapter.setListener(this);
        binding.recyclerView.setLayoutManager(llm);
        binding.recyclerView.setAdapter(adapter);
        binding.recyclerView.setHasFixedSize(true);
        DividerItemDecoration itemDecorationS = new DividerItemDecoration(activity, llm.getOrientation());
        binding.recyclerView.addItemDecoration(itemDecorationS);
    }

    private void onBackClick(View v) {
        activity.goBack();
    }

    private void onAddClick(View v) {
        showAddDriverDialog();
    }

    private void showAddDriverDialog() {
        ButtonDialog builder = new ButtonDialog(activity);
        builder.setTitle("新增司機");
        builder.setMessage("請輸入五碼隊編");
        // The entry field is built in code and added as dialog content; its text is read only when
        // the confirm button is pressed.
        final EditText editText = new EditText(activity);
        ViewUtils.styleEditText(
                activity,
                editText,
                "#F2F2F2",
                "#000000",
                17,
                30,
                "");
        editText.setGravity(Gravity.CENTER);
        // The number input type brings up a digit keypad for the five-digit code the message asks
        // for.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.requestFocus();
        builder.addContent(editText);

        TextView btnConfirm = ButtonDialog.createTextView(activity, "新增司機", "#007AFF");
        TextView btnCancel = ButtonDialog.createTextView(activity, "返回", "#007AFF");
        builder.addButton(btnConfirm, (dialog, v) -> {
            onConfirmAdd(editText, dialog, v);
        });
        builder.addButton(btnCancel, (dialog, v) -> {
            onCancelAdd(editText, dialog, v);
        });

        builder.getDialog().show();

        // Called after show, so the field is already inside the dialog's window.
        KeyboardUtils.showKeyboard(activity, editText);
    }

    private void onConfirmAdd(EditText editText, Dialog dialog, View v) {
        // The field's window token is used while the dialog is still open, before dismiss removes
        // that window.
        KeyboardUtils.hideKeyboard(activity, editText.getWindowToken());
        dialog.dismiss();
        // The text is passed on as typed, so an empty field sends an empty code to AddDriverTask.
        String driverCode = editText.getText().toString();
        addDriver(driverCode);
    }

    private void onCancelAdd(EditText editText, Dialog dialog, View v) {
        KeyboardUtils.hideKeyboard(activity, editText.getWindowToken());
        dialog.dismiss();
    }

    public void addDriver(String driverCode) {
        // The dialog shown here is dismissed in the callback, after which loadDriverList shows it
        // again for the reload.
        showLoading();
        new AddDriverTask(
                activity,
                groupId,
                driverCode,
                new AsyncTaskCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        onDriverAdded((Boolean) data);
                    }

                    public void onDriverAdded(Boolean isSuccessed) {
                        // The Boolean value is not checked, so any success reloads the list; if a
                        // list request is still pending, loadDriverList returns early.
                        dismissDialog();
                        reloadDriverList();
                    }

                    private void reloadDriverList() {
                        loadDriverList();
                    }

                    private void dismissDialog() {
                        // Delegates to the fragment's dismissDialog, which skips the dismissal
                        // once the activity is finishing.
                        DriverListFragment.this.dismissDialog();
                    }

                    @Override
                    public void onFail(String message) {
                        dismissDialog();
                        MessageDialogs.showDialog(
                                activity,
                                "提示",
                                message,
                                "重試",
                                () -> {
                                    // Retry calls addDriver again with the same code, which shows
                                    // the loading dialog and starts a new AddDriverTask; the "返回"
                                    // button is given no action.
                                    retryAdd(driverCode);
                                },
                                "返回", null).show();
                    }

                    private void retryAdd(String driverCode) {
                        addDriver(driverCode);
                    }
                })
                .execute();
    }

    private void dismissDialog() {
        // The add path dismisses only while the activity is alive, whereas the list-loading
        // callbacks dismiss the dialog without this check.
        if (!activity.isFinishing())
            loadingDialog.dismiss();
    }

    private void showLoading() {
        loadingDialog.show();
    }
}
