/*
 * Shows a list of districts and saves the ones the user checks. DistrictListTask fills the
 * adapter, and the footer back button runs DistrictUpdateTask with the checked districts. One
 * loading dialog, made on attach, covers both tasks. A loading flag stops a second list load from
 * starting while one is pending. onResume loads only when the adapter is missing or empty, so
 * coming back to a filled list does not fetch again. A failed load offers only leaving the screen.
 * A failed save offers leaving or retrying. A successful save shows a message and goes back.
 */
package reserve;

import app.binding.RecyclerIncludeBinding;
import app.dialog.MessageDialogs;
import app.driver.district.DistrictAdapter;
import app.driver.district.DistrictListTask;
import app.driver.district.DistrictUpdateTask;
import loading.DialogFactory;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.DividerItemDecoration;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;

import java.util.ArrayList;

public class ReservationFragment extends BaseJsonFragment {

    private RecyclerIncludeBinding binding;
    private Dialog loadingDialog;
    /**
     * Cast from the attaching context, so the host must be MainActivity.
     */
    private MainActivity activity;
    private DistrictAdapter adapter;
    /**
     * True from the start of a list request until it fails or succeeds; a concurrent onResume sees
     * it and returns early.
     */
    private boolean loading = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = RecyclerIncludeBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.activity = (MainActivity) context;
        // Created once per attach and reused for both the list load and every save attempt,
        // including retries.
        loadingDialog = DialogFactory.createLoadingDialog(activity);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        binding.footer.titleText.setText("預約區域");

        // The footer back button saves rather than only leaving; with nothing checked, saveChanges
        // just goes back.
        binding.footer.backButton.setOnClickListener(this::onSaveClick);

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        adapter = new DistrictAdapter(activity);
        binding.list.setLayoutManager(layoutManager);
        binding.list.setAdapter(adapter);
        binding.list.setHasFixedSize(true);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(activity, layoutManager.getOrientation());
        binding.list.addItemDecoration(dividerItemDecoration);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onViewCreated runs before onResume, so the adapter is normally set here and the check
        // mostly catches an empty list.
        if (adapter == null || adapter.getItemCount() == 0) {
            loadReservations();
        }
    }

    private void loadReservations() {
        // Prevent multiple concurrent loads
        if (loading) return;

        loadingDialog.show();
        loading = true;
        new DistrictListTask(activity, new AsyncTaskCallback<ArrayList>() {
            @Override
            public void onFail(String errorMessage) {
                loadingDialog.dismiss();
                // Cleared on failure too, so a later onResume can try again.
                loading = false;

                Dialog dialog = MessageDialogs.showMessageWithButton(activity, "提示", errorMessage,
                        "了解", this::returnToPrevious);
                // If the activity is still alive, the message is shown, and pressing its button
                // leaves the screen.
                if (!activity.isFinishing()) {
                    dialog.show();
                }
            }

            private void returnToPrevious() {
                activity.goBack();
            }

            @Override
            public void onSuccess(ArrayList result) {
                onLoaded(result);
            }

            public void onLoaded(ArrayList items) {
                loadingDialog.dismiss();
                loading = false;

                // When isDetached() is true the result is dropped, after the dialog and flag are already
                // cleared.
                if (isDetached()) return;
                adapter.setDistricts(items);
            }
        }).execute();
    }

    private void onSaveClick(View view) {
        saveChanges();
    }

    private void saveChanges() {
        // The adapter supplies the checked districts; an empty selection goes back without a
        // request.
        ArrayList checkedDistricts = adapter.getCheckedDistricts();
        if (checkedDistricts.size() == 0) {
            activity.goBack();
            return;
        }

        // Save has no in-flight flag; it relies on the loading dialog being shown while the
        // request runs.
        loadingDialog.show();
        new DistrictUpdateTask(activity, checkedDistricts,
                new AsyncTaskCallback<Boolean>() {
                    @Override
                    public void onFail(String errorMessage) {
                        loadingDialog.dismiss();
                        if (activity == null) {
                            return;
                        }
                        if (activity.isFinishing()) {
                            return;
                        }

                        // Retry calls saveChanges again, which rereads the adapter's current
                        // checked districts and shows the loading dialog again.
                        MessageDialogs.showDialog(activity, "更新失敗", errorMessage, "了解", this::returnToPrevious, "重試",
                                this::retry).show();
                    }

                    private void returnToPrevious() {
                        activity.goBack();
                    }

                    private void retry() {
                        ReservationFragment.this.saveChanges();
                    }

                    @Override
                    public void onSuccess(Boolean result) {
                        onSaved(result);
                    }

                    public void onSaved(Boolean result) {
                        loadingDialog.dismiss();
                        if (activity == null) {
                            return;
                        }
                        if (!activity.isFinishing()) {
                            MessageDialogs.showMessageWithLabel(activity, "成功", "更改已儲存", "了解")
                                    .show();
                        }

                        // Runs even when the activity is finishing; only the success message is
                        // skipped then.
                        activity.goBack();
                    }
                }).execute();
    }
}
