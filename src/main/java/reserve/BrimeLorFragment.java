/*
 * Shows the driver's groups in a list behind a loading dialog. Each onResume starts a
 * GroupListTask, and its callback either fills GroupAdapter or shows an error whose button leaves
 * the screen. A flag stops overlapping resumes from starting a second task.
 */
package reserve;

import app.brimelor.GroupAdapter;
import app.brimelor.GroupListTask;

import app.binding.RecyclerIncludeBinding;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;

import app.dialog.MessageDialogs;

import java.util.ArrayList;

import loading.DialogFactory;

public class BrimeLorFragment extends BaseJsonFragment {

    private MainActivity mainActivity;
    private RecyclerIncludeBinding binding;
    private Dialog loadingDialog;
    /**
     * Set before the task runs and cleared in both callbacks; while it is true, loadGroups returns
     * at once.
     */
    private boolean loading = false;
    private GroupAdapter groupAdapter;
    private void loadGroups(){
        if(loading) return;
        loadingDialog.show();
        loading = true;
        GroupListTask task = new GroupListTask(mainActivity,new AsyncTaskCallback(){

            @Override
            public void onFail(String msg) {
                loading=false;
                loadingDialog.dismiss();
                // The flag and dialog are reset before this check, so they recover even when the
                // activity is finishing; the message is shown only to a live activity.
                if(mainActivity==null||mainActivity.isFinishing()) return;
                MessageDialogs.showMessageWithButton(mainActivity,"提示",msg,"了解",
                        ()->retry()).show();
            }
            // The error button leaves the screen instead of reloading.
            private void retry(){
                mainActivity.goBack();
            }

            @Override
            public void onSuccess(Object result) {
                onGroups((ArrayList) result);
            }

            public void onGroups(ArrayList list){
                loading=false;
                loadingDialog.dismiss();
                groupAdapter.setGroups(list);
            }
        });
        task.execute();
    }

    private void onBackClick(View v){
        mainActivity.goBack();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mainActivity=(MainActivity) context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding=RecyclerIncludeBinding.inflate(inflater,container,false);
        // Created here so the dialog exists before onResume calls loadGroups.
        loadingDialog = DialogFactory.createLoadingDialog(mainActivity);
        return binding.getRoot();
    }
    @Override
    public void onResume(){
        super.onResume();
        loadGroups();
    }
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        binding.footer.titleText.setText("司機群組");
        binding.footer.backButton.setOnClickListener(v->onBackClick(v));
        LinearLayoutManager layMgr = new LinearLayoutManager(mainActivity);
        // onViewCreated runs before onResume, so the adapter exists by the time onGroups fills it.
        groupAdapter = new GroupAdapter(mainActivity);
        binding.list.setLayoutManager(layMgr);
        binding.list.setAdapter(groupAdapter);
        binding.list.setHasFixedSize(true);
        DividerItemDecoration deco = new DividerItemDecoration(mainActivity, layMgr.getOrientation());
        binding.list.addItemDecoration(deco);

    }

}
