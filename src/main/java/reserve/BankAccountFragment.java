/*
 * Shows a bank account form and, when canEditFlag is "U", lets the user pick a bank, then a city,
 * then a branch through chained search dialogs before submitting with ReassignTask. Each picker
 * step starts an async list task, disables the controls and shows the loading dialog, then opens a
 * SearchDialog when the task succeeds. The select callbacks write bankCode, bankCityCode and
 * bankDeptCode, which the later steps and the submit read. Setup runs in order: onAttach stores
 * the activity, onCreate reads the arguments, and onCreateView binds the views, attaches the
 * listeners and fills the fields.
 */
package reserve;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.AsyncResultCallback;

import app.dialog.MessageDialogs;

import java.util.ArrayList;

import loading.DialogFactory;

import app.bank.ReassignTask;
import app.bank.BankItem;
import app.bank.BankCityListTask;
import app.bank.BankListTask;
import app.bank.BankCityBranchListTask;
import app.bank.SearchDialog;
import app.net2.ViewBackgrounds;

public class BankAccountFragment extends BaseFragment {
    MainActivity activity;
    View rootView;
    String state = "";

    ImageView backButton;

    LinearLayout bankLayout, cityLayout;

    EditText accountNameEdit, accountNumberEdit;

    TextView bankNameText, bankDeptText;

    Button submitButton;

    /**
     * Created in bindViews. It is shown when the bank or city list load starts and stays up
     * through the city-to-branch chain until a select, cancel or failure callback dismisses it.
     */
    Dialog loadingDialog;

    /**
     * Each picker dialog is kept in a field so that a repeated successful load dismisses the
     * previous dialog before showing the new list.
     */
    Dialog bankDialog, cityDialog, deptDialog;

    ImageView accountArrow, deptArrow;

    LinearLayout infoLayout;

    /**
     * setupClickListeners checks this flag: "U" makes the form editable, and any other value makes
     * it read-only.
     */
    String canEditFlag = "";
    String bankAccount = "";
    String bankAccountUser = "";
    /**
     * bankCode and bankDeptCode are what the submit sends. The city picker refuses to open while
     * bankCode is empty.
     */
    String bankCode = "";
    /**
     * Set only by a city pick, and read only by the branch list task that the pick starts.
     */
    String bankCityCode = "";
    String bankDeptCode = "";



    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast requires the host to be MainActivity. The dialogs, toasts, tasks and goBack
        // calls all use this reference.
        this.activity = (MainActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments must be non-null here. Any key absent from the bundle leaves its field null
        // rather than "".
        Bundle bundle = getArguments();
        this.state = bundle.getString("state");

        this.bankCode = bundle.getString("bankCode");
        this.bankDeptCode = bundle.getString("bankDeptCode");
        this.bankAccount = bundle.getString("bankAccount");
        this.bankAccountUser = bundle.getString("bankAccountUser");
        this.canEditFlag = bundle.getString("canEditFlag");
    }

    private View.OnClickListener createBackClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BankAccountFragment.this.activity.goBack();
            }
        };
    }

    /**
     * Handles a city pick by storing the city code and loading that bank's branches for the city.
     * It then opens the branch picker, whose callback finishes the chain.
     */
    private SelectCallback createCitySelectCallback() {
        return new SelectCallback() {
            @Override
            public void onSelect(BankItem item) {

                bankCityCode = item.code;

                AsyncResultCallback<ArrayList> callback = new AsyncResultCallback<ArrayList>() {

                    @Override
                    public void onSuccess(ArrayList result) {
                        // 建立分行選單
                        handleSuccess(result);
                    }

                    private void handleSuccess(ArrayList result) {
                        // Replaces any branch dialog left from an earlier city pick, so only one
                        // is open.
                        if (deptDialog != null)
                            deptDialog.dismiss();

                        deptDialog = SearchDialog.show(activity, "選擇分行", result, createDeptSelectCallback());
                        deptDialog.show();
                    }

                    @Override
                    public void onFailure(ArrayList result, String errCode, String errMessage, Exception ex) {
                        handleFailure(result, errCode, errMessage, ex);
                    }

                    private void handleFailure(ArrayList result, String errCode, String errMessage, Exception ex) {
                        Toast.makeText(activity, "GetAllBankDeptAsyncTask ERR", Toast.LENGTH_LONG).show();
                        // A failed load must restore the controls and drop the loading dialog
                        // itself, because no select callback will run to do it.
                        setButtonsEnabled(true);
                        loadingDialog.dismiss();
                    }
                };

                // The branch list is keyed by both the chosen bank and the city code just picked.
                BankCityBranchListTask task = new BankCityBranchListTask(bankCode, bankCityCode, callback);

                task.execute();

                // The controls stay disabled, and the loading dialog shown by the city click stays
                // up, until the branch pick or a cancel or failure callback.
                setButtonsEnabled(false);
            }

            @Override
            public void onCancel() {
                setButtonsEnabled(true);
                loadingDialog.dismiss();
            }
        };
    }
    /**
     * Handles a bank pick and closes the bank step by restoring the controls and dismissing the
     * loading dialog.
     */
    private SelectCallback createBankSelectCallback() {
        return new SelectCallback() {
            @Override
            public void onSelect(BankItem item) {

                bankCode = item.code;
                bankNameText.setText(item.name);
                // A new bank invalidates the earlier branch and account number, so both are
                // cleared. bankCityCode is left as it is; only a new city pick will use it again.
                bankDeptText.setText("");
                bankDeptCode = "";
                accountNumberEdit.setText("");

                setButtonsEnabled(true);
                loadingDialog.dismiss();
            }

            @Override
            public void onCancel() {
                setButtonsEnabled(true);
                loadingDialog.dismiss();
            }
        };
    }

    /**
     * Last step of the bank, city, branch chain. A successful pick here is the only place that
     * stores bankDeptCode and shows the branch name.
     */
    private SelectCallback createDeptSelectCallback() {
        return new SelectCallback() {
            @Override
            public void onSelect(BankItem item) {

                bankDeptCode = item.code;
                bankDeptText.setText(item.name);

                setButtonsEnabled(true);
                loadingDialog.dismiss();
            }

            @Override
            public void onCancel() {
                setButtonsEnabled(true);
                loadingDialog.dismiss();
            }
        };
    }

    private View.OnClickListener createCityClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The city list depends on the chosen bank. With bankCode empty, this shows an
                // error dialog and loads nothing.
                if(bankCode.equals("")) {
                    MessageDialogs.showMessageWithLabel(activity, "錯誤提示", "請先選擇銀行", "了解").show();
                    return;
                }

                // The controls are disabled before the task starts, so a second tap cannot start
                // another load.
                setButtonsEnabled(false);

                AsyncResultCallback<ArrayList> callback = new AsyncResultCallback<ArrayList>() {

                    @Override
                    public void onSuccess(ArrayList result) {
                        // 建立銀行所在地區選單
                        handleSuccess(result);
                    }

                    private void handleSuccess(ArrayList result) {
                        if (cityDialog != null)
                            cityDialog.dismiss();

                        // Picking a city in this dialog triggers the branch load in
                        // createCitySelectCallback.
                        cityDialog = SearchDialog.show(activity, "選擇銀行所在地區", result, createCitySelectCallback());
                        cityDialog.show();
                    }

                    @Override
                    public void onFailure(ArrayList result, String errCode, String errMessage, Exception ex) {
                        handleFailure(result, errCode, errMessage, ex);
                    }

                    private void handleFailure(ArrayList result, String errCode, String errMessage, Exception ex) {
                        Toast.makeText(activity, "GetAllBankCityAsyncTask ERR", Toast.LENGTH_LONG).show();
                        setButtonsEnabled(true);
                        loadingDialog.dismiss();
                    }
                };

                BankCityListTask task = new BankCityListTask(bankCode,  callback);

                task.execute();

                loadingDialog.show();
            }
        };
    }

    /**
     * Opens the bank picker by loading the bank list and showing it in a search dialog.
     * createBankSelectCallback handles the selection.
     */
    private View.OnClickListener createBankClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AsyncResultCallback<ArrayList> callback = new AsyncResultCallback<ArrayList>() {

                    @Override
                    public void onSuccess(ArrayList result) {
                        // 建立銀行選單
                        handleSuccess(result);

                    }

                    private void handleSuccess(ArrayList result) {
                        if (bankDialog != null)
                            bankDialog.dismiss();

                        bankDialog = SearchDialog.show(activity, "選擇銀行", result, createBankSelectCallback());
                        bankDialog.show();
                    }

                    @Override
                    public void onFailure(ArrayList result, String errCode, String errMessage, Exception ex) {
                        handleFailure(result, errCode, errMessage, ex);
                    }

                    private void handleFailure(ArrayList result, String errCode, String errMessage, Exception ex) {
                        Toast.makeText(activity, "GetAllBankCodeAsyncTask ERR", Toast.LENGTH_LONG).show();
                        setButtonsEnabled(true);
                        loadingDialog.dismiss();
                    }
                };

                // Unlike the city and branch lists, the bank list takes no input codes.
                BankListTask task = new BankListTask(callback);

                task.execute();

                setButtonsEnabled(false);
                loadingDialog.show();

            }
        };
    }

    /**
     * Submits whatever the fields hold, with no local checks. bankCode and bankDeptCode may still
     * be the argument values, or empty after a bank change.
     */
    private View.OnClickListener createSubmitClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // 傳送API更改銀行資料
                String accountName = accountNameEdit.getText().toString();
                String accountNumberStr = accountNumberEdit.getText().toString();

                ReassignTask bankTask = new ReassignTask(bankCode, bankDeptCode, accountNumberStr, accountName, createSaveCallback());
                bankTask.execute();

            }
        };
    }

    /**
     * On success, confirms and returns to the previous screen. On failure, only shows a message
     * and leaves the form as it is for another try.
     */
    private AsyncResultCallback<String> createSaveCallback() {
        return new AsyncResultCallback<String>() {
            @Override
            public void onSuccess(String result) {
                MessageDialogs.showMessageWithLabel(activity, "設定完成", "銀行帳號已完成設定", "確定").show();
                activity.goBack();
            }

            @Override
            public void onFailure(String result, String errCode, String errMessage, Exception ex) {
                MessageDialogs.showMessageWithLabel(activity, "設定失敗", "請確認格式證確", "了解").show();
            }
        };
    }

    /**
     * Used by the search dialogs: onSelect receives the chosen BankItem, whose code and name feed
     * the fields. Every implementation here re-enables the controls and dismisses the loading
     * dialog in onCancel.
     */
    public interface SelectCallback {
        void onSelect(BankItem item);
        void onCancel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        this.rootView = inflater.inflate(R.layout.fragment_bank_account, container, false);
        // bindViews must run first, because setupClickListeners and fillFields use the view fields
        // it assigns.
        this.bindViews();
        this.setupClickListeners();
        this.fillFields();
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Locks or unlocks every control that could start another load, submit, or leave the screen
     * while a list task runs. The text fields are not touched.
     */
    private void setButtonsEnabled(boolean enabled) {
        this.submitButton.setEnabled(enabled);
        this.backButton.setEnabled(enabled);
        this.bankLayout.setEnabled(enabled);
        this.cityLayout.setEnabled(enabled);
    }
    
    private void bindViews() {
        this.backButton = this.rootView.findViewById(R.id.button4);
        this.accountNameEdit = this.rootView.findViewById(R.id.editText20);
        this.accountNumberEdit = this.rootView.findViewById(R.id.editText17);

        this.bankLayout = this.rootView.findViewById(R.id.select_bank_layout);
        this.cityLayout = this.rootView.findViewById(R.id.select_city_layout);
        this.bankNameText = this.rootView.findViewById(R.id.bank_name_for_show);
        this.bankDeptText = this.rootView.findViewById(R.id.bank_dept_for_show);

        this.submitButton = this.rootView.findViewById(R.id.button);

        this.accountArrow = this.rootView.findViewById(R.id.account_arrow);
        this.deptArrow = this.rootView.findViewById(R.id.dept_arrow);

        // The loading dialog is built here from the activity set in onAttach, so onAttach must
        // already have run.
        this.loadingDialog = DialogFactory.createLoadingDialog(this.activity);

        this.infoLayout = this.rootView.findViewById(R.id.info_box);
    }

    private void setupClickListeners() {
        this.backButton.setOnClickListener(this.createBackClickListener());
        // In edit mode the pickers and submit get listeners and the info box is hidden. Otherwise
        // no picker listener is attached, submit and the arrows are hidden, the inputs are
        // disabled, and the info box is shown.
        if(this.canEditFlag.equals("U")) {
            this.bankLayout.setOnClickListener(this.createBankClickListener());
            this.cityLayout.setOnClickListener(this.createCityClickListener());
            this.submitButton.setOnClickListener(this.createSubmitClickListener());
            this.infoLayout.setVisibility(View.GONE);
        } else {
            this.submitButton.setVisibility(View.INVISIBLE);
            this.accountNameEdit.setEnabled(false);
            this.accountNumberEdit.setEnabled(false);
            this.accountArrow.setVisibility(View.INVISIBLE);
            this.deptArrow.setVisibility(View.INVISIBLE);
            this.infoLayout.setVisibility(View.VISIBLE);
        }

    }

    private void fillFields() {
        // Styles the submit button before the stored values are shown.
        ViewBackgrounds.applyBackgroundColor(this.activity, this.submitButton, "#E60012", 20);

        this.accountNumberEdit.setText(this.bankAccount);
        this.accountNameEdit.setText(this.bankAccountUser);
        // Until a bank or branch is picked, these labels show the raw codes from the arguments
        // rather than names.
        this.bankNameText.setText(this.bankCode);
        this.bankDeptText.setText(this.bankDeptCode);
    }
}
