/*
 * Runs a multi-step signing payment screen whose pages are chosen by the pageState integer and
 * drawn by renderPage through postRender. Control starts on the phone authorization page, where
 * GetPhoneTask is re-run while its status asks for it. GetSigning then loads the companies, and
 * the payment options page picks a company, an optional fixed-price route and a task. The amount
 * page sends StartTrans, and the confirm dialog stays up while GetTransResult is checked every
 * five seconds. Fields such as companyId, workId, the selections and cashAmount carry data between
 * pages, and asynchronous callbacks change pages by setting pageState and calling postRender.
 * Views are built once in onViewCreated before onResume draws the first page, and three nested
 * adapters bind the company, route and task lists.
 */
package app.signing;

import app.useragent.ResultCallback;

import app.state.GlobalState;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask.ResultListener;
import com.zalsalix.onedrv.onedrive.Utils.ClickableRecyclerView;
import com.zalsalix.onedrv.onedrive.Utils.LoadingUtils.AVLoadingIndicatorView;
import com.zalsalix.onedrv.onedrive.Utils.Signing.DelMvpnBindPhoneTask;
import com.zalsalix.onedrv.onedrive.Utils.Signing.GetPhoneTask;
import com.zalsalix.onedrv.onedrive.Utils.Signing.GetSigning;
import com.zalsalix.onedrv.onedrive.Utils.Signing.GetSigningNego;
import com.zalsalix.onedrv.onedrive.Utils.Signing.GetTransResult;
import com.zalsalix.onedrv.onedrive.Utils.Signing.SigningBean;
import com.zalsalix.onedrv.onedrive.Utils.Signing.SigningNegoBean;
import com.zalsalix.onedrv.onedrive.Utils.Signing.StartTrans;
import com.zalsalix.onedrv.onedrive.Utils.Signing.UpdateSigningTask;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

import reserve.BaseMainFragment;

import app.dialog.DialogHelper.OnActionListener;
import app.dialog.MessageDialogs;

import loading.DialogFactory;

import androidx.core.util.Pair;

import java.util.ArrayList;

import app.net2.BaseListAdapter;
import app.net2.KeyboardUtils;
import app.net2.ViewBackgrounds;

import app.pay.model.SigningItem;

import indicator.LoadingIndicator;

public class SigningFragment extends BaseMainFragment {
    /**
     * Bundle keys for the QR item id and the prefilled cash amount. onViewCreated reads the id to
     * look up payInfo, and showAmountPage reads the amount.
     */
    private static final String ARG_QR_ID = "qrId";
    private static final String ARG_CASH = "cash";
    /**
     * Wait between transaction result checks, 5 * 1000 = 5000 ms. It is used for the first check
     * after StartTrans succeeds and for each re-check while the result code is 0.
     */
    private static final int DELAY_GET_TRANS_RESULT = 5 * 1000;
    private final String tag = SigningFragment.class.getSimpleName();

    private FrameLayout contentFrame;
    private View amountView;
    private View paymentOptionsView;
    private View companyListView;
    private View routeListView;
    private View taskListView;
    private View phoneAuthView;
    private TextView backButton;
    private TextView nextButton;
    private TextView titleText;
    private TextView subtitleText;
    private TextView bannerText;
    private TextView amountTitle;
    private TextView amountHint;
    private EditText amountInput;
    private EditText phoneInput;
    private TextView amountErrorText;
    private TextView actionLabel;
    private TextView balanceText;
    private Dialog confirmDialog;
    private TextView dialogCompanyText;
    private TextView dialogPhoneText;
    private TextView dialogAmountText;
    private TextView dialogCancelButton;
    private TextView headerText;
    private TextView companyNameText;
    private TextView companyCodeText;
    private RadioGroup routeOptionGroup;
    private RadioButton noRouteRadio;
    private RadioButton routeRadio;
    private TextView routeText;
    private TextView taskTitleText;
    private TextView taskNameText;
    private ClickableRecyclerView companyRecycler;
    private CompanyAdapter companyAdapter;
    private ClickableRecyclerView routeRecycler;
    private RouteAdapter routeAdapter;
    private ClickableRecyclerView taskRecycler;
    private TaskAdapter taskAdapter;
    private DphTaskManager taskManager;
    private Dialog progressDialog;
    private GetPhoneTask phoneTask;
    private SigningItem payInfo;
    /**
     * Raw lists filled by GetSigning and GetSigningNego, whose entries the code casts to
     * SigningBean and SigningNegoBean. routeList is replaced on each company selection and may be
     * null when the route lookup returns null.
     */
    private ArrayList companyList;
    private ArrayList routeList;
    private SigningBean selectedCompany;
    private SigningNegoBean selectedRoute;
    private SigningBean.SigningTask selectedTask;
    /**
     * Id returned by StartTrans and passed to every GetTransResult check for that transaction.
     */
    private String transResultId;

    /**
     * Upper bound enforced by amountWatcher: any amount above 9999 disables the next button and
     * shows the error text.
     */
    private int maxAmount = 9999;
    // 0: amount, 2: payment options, 3: confirm, 4: company list, 5: route list, 6: task list, 7: phone authorization
    private int pageState = 7;
    /**
     * Last amount confirmed on the amount page. When positive it overrides the prefilled value the
     * next time the amount page is shown. It is also the amount sent to StartTrans, and the one
     * shown in the confirm dialog when no route is checked.
     */
    private int cashAmount;
    /**
     * Holds the phone number used for lookups. It is set from the GetPhoneTask result or the phone
     * input, passed to GetSigning, GetSigningNego, UpdateSigningTask and StartTrans, and shown in
     * the confirm dialog.
     */
    private String companyId;
    private String workId;
    /**
     * When true, the next transaction result check stops rescheduling itself. A code of 1 is still
     * reported, because that branch runs before this flag is tested. A successful StartTrans sets
     * it back to false.
     */
    private boolean transInProgress = false;
    /**
     * delayHandler carries the transaction result checks; pollHandler carries the authorization
     * retries and is emptied in onPause.
     */
    private Handler delayHandler = new Handler();
    private Handler pollHandler = new Handler();
    private boolean pendingFlag = false;
    private int retryCount = 0;
    private MainActivity mainActivity;
    /**
     * Runs when the amount is confirmed. If no task is selected and the company is not task-type,
     * the transaction starts at once. Otherwise UpdateSigningTask first stores the company, the
     * route flag and the task, and the transaction starts only after it succeeds.
     */
    View.OnClickListener confirmClickListener = v -> {
        // The parsed amount is kept in cashAmount, so the confirm dialog and a later visit to the
        // amount page reuse it.
        cashAmount = Integer.parseInt(amountInput.getText().toString());

        if (selectedTask == null && !selectedCompany.isTask()) {
            startTransaction();
        }
        else {
            progressDialog.show();
            // The route flag sent here comes from the checked radio button, not from whether
            // selectedRoute is set.
            new UpdateSigningTask(companyId, selectedCompany, routeOptionGroup.getCheckedRadioButtonId() == R.id.rb_route, selectedTask, new ResultListener<Boolean>() {
                @Override
                public void onSuccess(Boolean aBoolean) {
                    // startTransaction shows the loading dialog again until the transaction answers.
                    progressDialog.dismiss();
                    startTransaction();
                }

                @Override
                public void onFail(String error) {
                    MessageDialogs.showMessage(mainActivity, "錯誤提示", error).show();
                    progressDialog.dismiss();
                }
            }).start();
        }
    };
    /**
     * Loads the companies for the number in phoneInput. An empty result only shows a message whose
     * action does nothing, and the page stays as it is. A non-empty list clears the previous
     * company so that showPaymentOptionsPage picks a new default.
     */
    View.OnClickListener nextClickListener = v -> {
        progressDialog.show();
        companyId = phoneInput.getText().toString();
        new GetSigning(companyId, new ResultListener<ArrayList>() {
            @Override
            public void onSuccess(ArrayList data) {
                if (data.size() == 0) {
                    MessageDialogs.showMessageWithAction(mainActivity, "錯誤提示", "無籤單企業，請檢查乘客手機門號是否正確。", new OnActionListener() {
                        @Override
                        public void onAction() {

                        }
                    }).show();
                }
                else {
                    companyList = data;
                    selectedCompany = null;
                    pageState = 2;
                    postRender();
                }
                progressDialog.dismiss();
            }

            @Override
            public void onFail(String error) {
                MessageDialogs.showMessage(mainActivity, "錯誤提示", "後台無法取得資料").show();
                progressDialog.dismiss();
            }
        }).start();

    };
    /**
     * Next on the payment options page moves forward to the amount page (state 0).
     */
    View.OnClickListener homeClickListener = v -> {
        pageState = 0;
        postRender();
    };
    /**
     * Cancel on the confirm dialog sets transInProgress so the pending result check ends without
     * rescheduling, then returns to payment options. That render also dismisses the dialog. A
     * check already posted still runs once.
     */
    View.OnClickListener cancelClickListener = v -> {
        transInProgress = true;
        pageState = 2;
        postRender();
    };
    TextWatcher amountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Empty text always disables the next button, whatever the minimum.
            if (s.length() == 0) {
                nextButton.setAlpha(0.2f);
                nextButton.setEnabled(false);
                return;
            }

            // A single "0" is accepted only when GlobalState.maxRouteCount is 0, so a zero amount
            // is allowed only when the minimum is zero.
            if (GlobalState.maxRouteCount == 0 && s.length() == 1 && s.charAt(0) == '0') {
                nextButton.setAlpha(1f);
                nextButton.setEnabled(true);
                ViewBackgrounds.applyTextAndBackground(mainActivity, amountInput, "#F2F2F2", "#F2F2F2", "#000000", 17, 20);
                amountErrorText.setVisibility(View.GONE);
                return;
            }

            // Outside carpool mode a leading zero is removed. The deletion edits the Editable
            // again, so this watcher runs once more on the shorter text: "05" becomes "5" and is
            // checked then. In carpool mode "05" is parsed as 5.
            if (s.charAt(0) == '0' && !GlobalState.isCarpool()) {
                s.delete(0, 1);
                return;
            }

            // Example with maxRouteCount 100 outside carpool: "85" disables the button without the
            // error text, "150" enables it, and "10000" disables it and shows the red border and
            // the error.
            int value = Integer.valueOf(s.toString());
            if (value > maxAmount) {
                nextButton.setAlpha(0.2f);
                nextButton.setEnabled(false);
                ViewBackgrounds.applyTextAndBackground(mainActivity, amountInput, "#F2F2F2", "#FF0000", "#000000", 17, 20);
                amountErrorText.setVisibility(View.VISIBLE);
            }
            else if (value >= GlobalState.maxRouteCount || GlobalState.isCarpool()) {
                nextButton.setAlpha(1f);
                nextButton.setEnabled(true);
                ViewBackgrounds.applyTextAndBackground(mainActivity, amountInput, "#F2F2F2", "#F2F2F2", "#000000", 17, 20);
                amountErrorText.setVisibility(View.GONE);
            }
            else {
                nextButton.setAlpha(0.2f);
                nextButton.setEnabled(false);
                ViewBackgrounds.applyTextAndBackground(mainActivity, amountInput, "#F2F2F2", "#F2F2F2", "#000000", 17, 20);
                amountErrorText.setVisibility(View.GONE);
            }
        }
    };
    /**
     * Checks the current transaction's result once. Only the code-0 branch reschedules, so the
     * loop ends on success, on any other code, on a failed call, or when transInProgress is set.
     */
    Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            new GetTransResult(transResultId, new ResultListener<Pair>() {
                @Override
                public void onSuccess(Pair result) {
                    int code = (Integer)result.first;
                    // Code 1 is reported even after cancel, because it is tested before
                    // transInProgress; confirming the message leaves the screen.
                    if (code == 1) {
                        MessageDialogs.showMessageWithAction(mainActivity, "提示", (String)result.second, new OnActionListener() {
                            @Override
                            public void onAction() {
                                mainActivity.navigateBack();
                            }
                        }).show();
                        return;
                    }
                    // The flag is set by cancel or onDestroy. The answer is then dropped and no
                    // further check is posted.
                    if (transInProgress)
                        return;
                    if (code == 0)
                        postPollRunnable();
                    else
                        MessageDialogs.showMessage(mainActivity, "錯誤提示", (String)result.second).show();
                }

                @Override
                public void onFail(String error) {
                    // A failed call shows the error and ends polling, since nothing reposts the
                    // runnable on this path.
                    MessageDialogs.showMessage(mainActivity, "錯誤提示", error).show();
                }
            }).start();
        }
    };

    /**
     * Builds the fragment with its arguments. cash is stored as a Serializable Integer and read
     * back with getInt, which gives -1 when the key is absent or null.
     */
    public static SigningFragment newInstance(String qrId, Integer cash) {
        SigningFragment fragment = new SigningFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ARG_QR_ID, qrId);
        bundle.putSerializable(ARG_CASH, cash);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Makes item the current company and resets everything that depends on it. The route choice
     * goes back to none, and the route option is enabled only if GetSigningNego returns routes.
     * The task row shows the company's first task, or is hidden with selectedTask cleared.
     */
    private void selectCompanyItem(SigningBean item) {
        selectedCompany = item;
        companyNameText.setText(item.getCompanyName() + " - 單號 " + item.getId());
        // Clearing the route first checks the no-route button, so a route from the previous
        // company is not used while the new route list loads.
        selectRouteItem(null);

        if (item.isNego()) {
            progressDialog.show();
            new GetSigningNego(companyId, item.getId(), new ResultListener<ArrayList>() {
                @Override
                public void onSuccess(ArrayList data) {
                    // With no routes the route radio is disabled and greyed, so the user can't
                    // check it and make the group listener read routeList.get(0).
                    if (data == null || data.isEmpty()) {
                        routeRadio.setEnabled(false);
                        routeRadio.setTextColor(Color.parseColor(GlobalState.darkMode ? "#A4A4A4" : "#D4D4D4"));
                    }
                    else {
                        routeRadio.setEnabled(true);
                        routeRadio.setTextColor(Color.parseColor("#000000"));
                    }
                    // The list is stored even when it is null. onFail leaves the previous
                    // routeList and the radio state as they were.
                    routeList = data;
                    progressDialog.dismiss();
                }

                @Override
                public void onFail(String error) {
                    progressDialog.dismiss();
                }
            }).start();
        }
        else {
            routeRadio.setEnabled(false);
            routeRadio.setTextColor(Color.parseColor(GlobalState.darkMode ? "#A4A4A4" : "#D4D4D4"));
        }

        // The task row appears only for task-type companies with at least one task. The first task
        // is preselected, so confirmClickListener then goes through UpdateSigningTask.
        if (!item.isTask() || item.getTask() == null || item.getTask().isEmpty()) {
            taskTitleText.setVisibility(View.GONE);
            taskNameText.setVisibility(View.GONE);
            selectTaskItem(null);
        }
        else {
            taskTitleText.setVisibility(View.VISIBLE);
            taskNameText.setVisibility(View.VISIBLE);
            taskNameText.setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    0,
                    item.getTask().size() > 0 ? R.drawable.ic_3_chevron_right_s_16 : 0,
                    0
            );
            selectTaskItem(item.getTask(0));
        }
    }

    /**
     * Checking a radio button fires the group listener once showPaymentOptionsPage has set it, and
     * that listener shows or hides routeText to match.
     */
    private void selectRouteItem(SigningNegoBean item) {
        selectedRoute = item;
        if (item == null) {
            routeOptionGroup.check(R.id.rb_no_route);
            return;
        }
        routeOptionGroup.check(R.id.rb_route);
        // Example: on-address A, off-address B and price 300 give "A → B，$300".
        routeText.setText(item.getOnAddr() + " → " + item.getOffAddr() + "，$" + item.getPrice());
    }

    /**
     * A null item only clears the selection. taskNameText keeps its old text, but
     * selectCompanyItem hides it before passing null.
     */
    private void selectTaskItem(SigningBean.SigningTask item) {
        selectedTask = item;
        if (item == null)
            return;
        taskNameText.setText(item.getName());
    }

    /**
     * Rendering is dropped when getActivity() gives no Activity. Otherwise it runs on the UI thread,
     * because pageState is also changed from task callbacks.
     */
    private void postRender() {
        Activity activity = getActivity();
        if (activity == null)
            return;
        activity.runOnUiThread(() -> renderPage());
    }

    /**
     * Each render first dismisses the confirm dialog, so leaving state 3 closes it. Each listed
     * state except 3 clears the content frame and adds its page's view. State 3 leaves the current
     * page underneath and shows the dialog over it. A value with no case, such as 1, only
     * dismisses the dialog.
     */
    private void renderPage() {
        confirmDialog.dismiss();
        switch (pageState) {
            case 0:
                contentFrame.removeAllViews();
                showAmountPage();
                break;
            case 2:
                contentFrame.removeAllViews();
                showPaymentOptionsPage();
                break;
            case 3:
                showConfirmPage();
                break;
            case 4:
                contentFrame.removeAllViews();
                showCompanyPage();
                break;
            case 5:
                contentFrame.removeAllViews();
                showRoutePage();
                break;
            case 6:
                contentFrame.removeAllViews();
                showTaskPage();
                break;
            case 7:
                contentFrame.removeAllViews();
                showPhoneAuthPage();
                break;
        }
    }

    /**
     * Fills the amount field, with later sources overriding earlier ones: the cash argument, then
     * the checked route's price, then a positive cashAmount. Example: cash 250 with a checked
     * route at 300 shows 300, and after 280 has been confirmed once the page shows 280. The label
     * uses remarkOne when the argument or the route gives a positive amount, otherwise remarkTwo.
     */
    private void showAmountPage() {
        titleText.setText("手機門號使用電子籤單");
        bannerText.setVisibility(View.GONE);
        ViewBackgrounds.applyStyledTextColors(mainActivity, amountInput, "#F2F2F2", "#000000", 17, 20, "");
        amountTitle.setVisibility(View.INVISIBLE);
        amountHint.setVisibility(View.GONE);
        balanceText.setVisibility(View.GONE);
        amountInput.addTextChangedListener(amountWatcher);
        amountInput.requestFocus();

        // getInt returns -1 when there is no cash argument, which leads to remarkTwo below unless
        // a route is checked.
        int prepareCount = getArguments().getInt(ARG_CASH, -1);
        if (getSelectedRoute() != null)
            prepareCount = selectedRoute.getPrice();
        if (prepareCount > 0)
            actionLabel.setText(payInfo.remarkOne);
        else
            actionLabel.setText(payInfo.remarkTwo);
        if (prepareCount > 0)
            amountInput.setText(String.valueOf(prepareCount));
        if (cashAmount > 0)
            amountInput.setText(String.valueOf(cashAmount));

        // The button state is also set here from the final text, so a page shown with nothing
        // prefilled starts with next disabled, and so does a field holding "0".
        if (amountInput.getText().toString().length() == 0 || amountInput.getText().toString().equals("0")) {
            nextButton.setAlpha(0.2f);
            nextButton.setEnabled(false);
        }
        else {
            nextButton.setAlpha(1f);
            nextButton.setEnabled(true);
        }
        amountInput.setHint("輸入金額");

        contentFrame.addView(amountView);
        // Back on the amount page returns to payment options (state 2) without storing the typed
        // amount.
        backButton.setOnClickListener((v) -> onAmountConfirmClick(v));
        ViewBackgrounds.applyStyledText(mainActivity, nextButton, 3, 17, 24, "已確認金額");
        nextButton.setVisibility(View.VISIBLE);
        nextButton.setOnClickListener(confirmClickListener);
        applyHintColors();
        KeyboardUtils.showKeyboard(requireActivity(), amountInput);
    }

    /**
     * Shows the company, route and task choices. Back restarts phone authorization, and next moves
     * to the amount page. If no company is chosen yet, the first one with a non-empty id that is
     * inside its ride time is selected. If none qualifies, a dialog sends the user back to state
     * 7.
     */
    private void showPaymentOptionsPage() {
        titleText.setText("手機門號使用電子籤單");
        bannerText.setVisibility(View.VISIBLE);

        ViewBackgrounds.applyBackgroundColors(mainActivity, companyNameText, "#F2F2F2", "#000000", 17);
        ViewBackgrounds.applyBackgroundColors(mainActivity, noRouteRadio, "#F2F2F2", "#000000", 17);
        ViewBackgrounds.applyBackgroundColors(mainActivity, routeRadio, "#F2F2F2", "#000000", 17);
        ViewBackgrounds.applyBackgroundColors(mainActivity, routeText, "#F2F2F2", "#000000", 17);
        ViewBackgrounds.applyBackgroundColors(mainActivity, taskNameText, "#F2F2F2", "#000000", 17);

        contentFrame.addView(paymentOptionsView);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pageState = 7;
                postRender();
            }
        });
        // The chevron on the company row appears only when companyList has entries.
        companyNameText.setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                companyList.size() > 0 ? R.drawable.ic_3_chevron_right_s_16 : 0,
                0
        );
        companyNameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pageState = 4;
                postRender();
            }
        });
        // Setting the listener replaces the one from an earlier visit, so only one is active. When
        // route is checked with nothing chosen yet, the first entry of routeList is selected.
        routeOptionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                routeText.setVisibility(checkedId == R.id.rb_route ? View.VISIBLE : View.GONE);
                if (checkedId == R.id.rb_route && selectedRoute == null)
                    selectRouteItem((SigningNegoBean)routeList.get(0));
            }
        });
        routeText.setOnClickListener(v -> onRouteNegoClick(v));
        taskNameText.setOnClickListener(v -> onTaskSelectClick(v));
        ViewBackgrounds.applyStyledText(mainActivity, nextButton, 3, 17, 24, "進行籤單扣款");
        nextButton.setVisibility(View.VISIBLE);
        nextButton.setAlpha(1f);
        nextButton.setEnabled(true);
        nextButton.setOnClickListener(homeClickListener);

        // Selection stops at the first qualifying company. Companies with an empty id or outside
        // their ride time are skipped, matching the checks on the company page.
        if (selectedCompany == null) {
            for (final SigningBean item: (ArrayList<SigningBean>)companyList) {
                if (!item.getId().isEmpty() && item.isRideTime()) {
                    selectCompanyItem(item);
                    return;
                }
            }

            MessageDialogs.showMessageWithAction(mainActivity, "錯誤提示", "無籤單可用，請檢查乘客手機門號是否正確。", new OnActionListener() {
                @Override
                public void onAction() {
                    pageState = 7;
                    postRender();
                }
            }).show();
        }
    }

    /**
     * Fills and shows the confirm dialog. The amount shown is the checked route's price when there
     * is one, otherwise cashAmount: a route at 300 with cashAmount 280 shows 300.
     */
    private void showConfirmPage() {
        titleText.setText("手機門號使用電子籤單");
        dialogCompanyText.setText(selectedCompany.getCompanyName());
        dialogPhoneText.setText(companyId);
        dialogAmountText.setText(String.valueOf(getSelectedRoute() != null ? selectedRoute.getPrice() : cashAmount));
        confirmDialog.show();
    }

    /**
     * Posts on delayHandler, whose pollRunnable posts are removed in onDestroy.
     */
    private void postPollRunnable() {
        delayHandler.postDelayed(pollRunnable, DELAY_GET_TRANS_RESULT);
    }

    /**
     * Starts the transaction for the current company, amount and checked route. On success it
     * stores the result id, re-enables polling and schedules the first check 5000 ms later. It
     * also hides the cancel button for 30000 ms and switches to the confirm state.
     */
    private void startTransaction() {
        progressDialog.show();
        // When GlobalState.isOrderStageBusy() is true, two METER status commands are sent around a
        // warning message, in the order 8, warning, 9, before the transaction request.
        if (GlobalState.isOrderStageBusy()) {
            taskManager.sendStatusCmd("METER", "8");
            taskManager.showWarningMessage("載客除班");
            taskManager.sendStatusCmd("METER", "9");
        }

        new StartTrans(workId, companyId, cashAmount, selectedCompany, getSelectedRoute(), new ResultListener<String>() {
            @Override
            public void onSuccess(String data) {
                transResultId = data;
                // Clearing the flag before the first check matters: a flag left by an earlier
                // cancel would otherwise drop the first answer and end polling.
                transInProgress = false;
                postPollRunnable();
                dialogCancelButton.setVisibility(View.INVISIBLE);
                // The cancel button appears only after 30000 ms, so the transaction can't be
                // cancelled right after it starts.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showCancelButton();
                    }
                }, 30000);
                pageState = 3;
                postRender();
                progressDialog.dismiss();
            }

            @Override
            public void onFail(String error) {
                // Any StartTrans failure shows the no-slip message instead of the error string,
                // and the page stays where it was.
                MessageDialogs.showMessage(mainActivity, "錯誤提示", "無籤單可用，請檢查乘客手機門號是否正確。").show();
                progressDialog.dismiss();
            }

            private void showCancelButton() {
                dialogCancelButton.setVisibility(View.VISIBLE);
            }
        }).start();
    }

    /**
     * Lists the companies. A tap is accepted only for an item with a non-empty id that is inside
     * its ride time, and it then selects the company and returns to payment options.
     */
    private void showCompanyPage() {
        titleText.setText("請乘客選擇公司");
        bannerText.setVisibility(View.GONE);
        contentFrame.addView(companyListView);
        companyRecycler.setOnItemClickListener(new ClickableRecyclerView.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                SigningBean item = (SigningBean)companyAdapter.getItem(position);
                if (item.getId().isEmpty()) {
                    MessageDialogs.showMessage(mainActivity, "錯誤提示", "該公司無籤單可用").show();
                    return;
                }
                if (!item.isRideTime()) {
                    MessageDialogs.showMessage(mainActivity, "錯誤提示", item.getNoRideTimeMsg()).show();
                    return;
                }
                selectCompanyItem(item);
                pageState = 2;
                postRender();
            }
        });
        companyAdapter.setItems(companyList);
        // The check mark compares getCompanyId, while the option row shows getId, so the mark
        // follows the company id and every row sharing that id is marked.
        companyAdapter.selectedId = selectedCompany.getCompanyId();
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pageState = 2;
                postRender();
            }
        });
        nextButton.setVisibility(View.GONE);
        nextButton.setOnClickListener(null);
    }

    /**
     * Lists routeList. A tap selects that route, which also checks the route radio, and returns to
     * payment options.
     */
    private void showRoutePage() {
        titleText.setText("請乘客選擇固定報價路線");
        bannerText.setVisibility(View.GONE);
        contentFrame.addView(routeListView);
        routeRecycler.setOnItemClickListener((v, position) -> onRouteItemClick(v, position));
        routeAdapter.setItems(routeList);
        backButton.setOnClickListener(v -> onRouteBackClick(v));
        nextButton.setVisibility(View.GONE);
        nextButton.setOnClickListener(null);
    }

    /**
     * Lists the current company's tasks. A tap sets selectedTask and returns to payment options.
     */
    private void showTaskPage() {
        titleText.setText("請乘客選擇勤務");
        bannerText.setVisibility(View.GONE);
        contentFrame.addView(taskListView);
        taskRecycler.setOnItemClickListener((v, position) -> onTaskItemClick(v, position));
        taskAdapter.setItems(selectedCompany.getTask());
        backButton.setOnClickListener(v -> onTaskBackClick(v));
        nextButton.setVisibility(View.GONE);
        nextButton.setOnClickListener(null);
    }

    /**
     * Starts one phone lookup for workId and acts on its status. OK with both wid and widPhone
     * uses widPhone, and OK with only phone uses phone. OK with neither clears workId and retries
     * after 500 ms. POLLING redraws this page after 5000 ms, which starts a new lookup. ERR and
     * ERR_E show a message and then leave the screen, and any other status does nothing.
     */
    private void showPhoneAuthPage() {
        titleText.setText("企業乘客手機號授權畫面");
        bannerText.setVisibility(View.GONE);
        contentFrame.addView(phoneAuthView);
        backButton.setOnClickListener((v) -> onExitClick(v));
        ViewBackgrounds.applyStyledText(mainActivity, nextButton, 3, 17, 24, "下一步");
        nextButton.setVisibility(View.GONE);
        nextButton.setOnClickListener(nextClickListener);

        // Detaching the previous task's callbacks means only the newest lookup can change
        // companyId or open dialogs.
        if (phoneTask != null)
            phoneTask.setCallbacks(null);
        phoneTask = new GetPhoneTask(mainActivity, workId, new ResultCallback<GetPhoneTask.GetPhoneBean>() {
            @Override
            public void onResult(GetPhoneTask.GetPhoneBean bean) {
                if (bean.status.equals("OK")) {
                    if (bean.wid.length() != 0 && bean.widPhone.length() != 0) {
                        companyId = bean.widPhone;
                        // Only the last four characters are shown, e.g. "123456789" shows "6789".
                        String maskedCode = takeLast4(companyId);
                        Dialog dialog = MessageDialogs.showDialog(
                                mainActivity,
                                "提示",
                                "叫車後4碼" + maskedCode + "，請問乘客，用籤單手機號是否相同。如相同，可不必授權，直接按下方按鍵。",
                                "確認乘客手機號用籤單",
                                this::reloadCompaniesWid,
                                "不同手機",
                                this::clearDeviceIdAndUnbind
                        );
                        // The dialog can't be dismissed with back or an outside tap, so one of its
                        // two buttons must be chosen.
                        dialog.setCancelable(false);
                        dialog.show();
                    }
                    else if (bean.phone.length() != 0) {
                        companyId = bean.phone;
                        String maskedCode = takeLast4(companyId);
                        Dialog dialog = MessageDialogs.showDialog(
                                mainActivity,
                                "請確認乘客門號",
                                "叫車後4碼" + maskedCode + "，請問乘客，用籤單手機號是否相同。如相同，可不必授權，直接按下方按鍵。",
                                "確認乘客手機號用籤單",
                                this::reloadCompaniesForPhone,
                                "不同手機",
                                this::unbindPhone
                        );
                        dialog.setCancelable(false);
                        dialog.show();
                    }
                    else {
                        // After 500 ms, workId is cleared and this page is rendered again, which
                        // starts a new GetPhoneTask with the empty workId.
                        pollHandler.postDelayed(this::clearDeviceIdAndReturn, 500);
                    }
                }
                else if (bean.status.equals("POLLING")) {
                    // Re-rendering state 7 creates and executes a new GetPhoneTask, which forms
                    // the polling loop. Pending posts are removed in onPause().
                    pollHandler.postDelayed(this::returnToPhoneAuth, 5000);
                }
                else if (bean.status.equals("ERR")) {
                    MessageDialogs.showMessageWithButton(mainActivity, "錯誤", "授權未成功", "確定", this::exitOnError).show();
                }
                else if (bean.status.equals("ERR_E")) {
                    MessageDialogs.showMessageWithButton(mainActivity, "錯誤", "伺服器未回應，請稍後再嘗試", "確定", this::exitOnTimeout).show();
                }
            }

            private void clearDeviceIdAndReturn() {
                workId = "";
                pageState = 7;
                postRender();
            }

            private void reloadCompaniesForPhone() {
                reloadSigningCompanies();
            }

            private void reloadCompaniesWid() {
                reloadSigningCompanies();
            }

            // On the wid path, "different phone" clears workId before unbinding. The phone path
            // unbinds without clearing it.
            private void clearDeviceIdAndUnbind() {
                workId = "";
                unbindMvpnPhone();
            }

            private void unbindPhone() {
                unbindMvpnPhone();
            }

            private void returnToPhoneAuth() {
                pageState = 7;
                postRender();
            }

            private void exitOnError() {
                mainActivity.navigateBack();
            }

            private void exitOnTimeout() {
                mainActivity.navigateBack();
            }
        });
        phoneTask.execute();
    }

    /**
     * Builds the authorization view and its instruction text. It must run before the first render,
     * because state 7 adds phoneAuthView. The text inserts GlobalState.driverMvpn twice and places
     * GlobalState.startAddress after the SMS line.
     */
    private void showPhoneInstructions() {
        phoneAuthView = View.inflate(mainActivity, R.layout.fragment_phone_auth_bottom, null);
        TextView infoText = phoneAuthView.findViewById(R.id.txt_phone_auth_info);
        String driverPhone = GlobalState.startAddress;
        String displayText = "請乘客撥打 02-12345678 授權電話，輸入車機隊員編號五碼\n"
                + GlobalState.driverMvpn
                + "\n或發送簡訊到"
                + driverPhone
                + "\nSMS內容： 1*"
                + GlobalState.driverMvpn
                + "*";
        infoText.setText(displayText);
    }

    /**
     * Removes the phone binding, then handleBindResult either restarts authorization on "OK" or
     * leaves the screen.
     */
    private void unbindMvpnPhone() {
        new DelMvpnBindPhoneTask(mainActivity, result -> handleBindResult((String)result)).execute();
    }

    /**
     * Loads the companies for companyId once the driver confirms the number. An empty list opens a
     * non-cancelable message whose action unbinds the phone. A failed call returns to phone
     * authorization, which starts a new lookup. A non-empty list clears the old company and opens
     * payment options.
     */
    private void reloadSigningCompanies() {
        progressDialog.show();
        new GetSigning(companyId, new ResultListener<ArrayList>() {
            @Override
            public void onSuccess(ArrayList data) {
                if (data.size() == 0) {
                    Dialog dialog = MessageDialogs.showMessageWithAction(
                            mainActivity,
                            "錯誤提示",
                            "無籤單企業，請檢查乘客手機門號是否正確。",
                            new OnActionListener() {
                                @Override
                                public void onAction() {
                                    unbindMvpnPhone();
                                }
                            }
                    );
                    dialog.setCancelable(false);
                    dialog.show();
                }
                else {
                    companyList = data;
                    selectedCompany = null;
                    pageState = 2;
                    postRender();
                }
                progressDialog.dismiss();
            }

            @Override
            public void onFail(String error) {
                MessageDialogs.showMessage(mainActivity, "錯誤提示", "後台無法取得資料").show();
                progressDialog.dismiss();
                pageState = 7;
                postRender();
            }
        }).start();
    }

    /**
     * A route counts only while the route radio is checked. A route that was chosen and then
     * switched back to no route is ignored by StartTrans and by the confirm dialog.
     */
    private SigningNegoBean getSelectedRoute() {
        if (routeOptionGroup.getCheckedRadioButtonId() == R.id.rb_route)
            return selectedRoute;
        return null;
    }

    /**
     * The task callback's result is cast to a String here. "OK" returns to state 7, so
     * authorization starts again.
     */
    private void handleBindResult(String resultCode) {
        if (resultCode.equals("OK")) {
            pageState = 7;
            postRender();
        }
        else {
            MessageDialogs.showMessageWithAction(mainActivity, "提示", "發生錯誤，請重新嘗試", this::exitActivity).show();
        }
    }

    private void exitActivity() {
        mainActivity.navigateBack();
    }

    /**
     * Registered with taskManager in onStart() and removed in onStop(). A code of "1" is success and leads
     * to returnToMain() through a non-cancelable dialog. Any other code returns to payment
     * options.
     */
    private void onTransactionResult(String code, String msg, boolean isDmtn) {
        if (code.equals("1")) {
            Dialog dialog = MessageDialogs.showMessageWithAction(mainActivity, "交易成功", msg, this::finishTransactionSuccess);
            dialog.setCancelable(false);
            dialog.show();
        }
        else {
            MessageDialogs.showMessage(mainActivity, "交易失敗", msg).show();
            // Rendering state 2 also closes the confirm dialog, because renderPage dismisses it
            // first.
            pageState = 2;
            postRender();
        }
    }

    private void finishTransactionSuccess() {
        mainActivity.returnToMain();
    }

    /**
     * A value of four characters or fewer is returned whole, e.g. "123" stays "123".
     */
    private String takeLast4(String value) {
        if (value.length() <= 4)
            return value;
        return value.substring(value.length() - 4);
    }

    private void onExitClick(View view) {
        mainActivity.navigateBack();
    }

    private void onAmountConfirmClick(View view) {
        pageState = 2;
        postRender();
    }

    private void onRouteItemClick(View v, int position) {
        selectRouteItem((SigningNegoBean)routeAdapter.getItem(position));
        pageState = 2;
        postRender();
    }

    private void onRouteBackClick(View view) {
        pageState = 2;
        postRender();
    }

    private void onTaskItemClick(View v, int position) {
        selectTaskItem((SigningBean.SigningTask)taskAdapter.getItem(position));
        pageState = 2;
        postRender();
    }

    private void onTaskBackClick(View view) {
        pageState = 2;
        postRender();
    }

    private void onRouteNegoClick(View view) {
        pageState = 5;
        postRender();
    }

    private void onTaskSelectClick(View view) {
        pageState = 6;
        postRender();
    }

    /**
     * Inflates the amount page once, and later renders re-add this same view. The header's right
     * padding is 10 dp in pixels: density 2.0 gives 20, and 2.75 gives 27 after the int cast.
     */
    private void initAmountView() {
        amountView = View.inflate(mainActivity, R.layout.fragment_signing_amount, null);
        amountView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        ));

        LinearLayout layout = amountView.findViewById(R.id.ll_header);
        int paddingDp = 10;
        float density = mainActivity.getResources().getDisplayMetrics().density;
        int paddingPixel = (int)(paddingDp * density);
        layout.setPadding(0, 0, paddingPixel, 0);

        amountTitle = amountView.findViewById(R.id.txt_amount_title);
        amountHint = amountView.findViewById(R.id.txt_amount_hint);
        amountInput = amountView.findViewById(R.id.et_amount);
        amountErrorText = amountView.findViewById(R.id.txt_amount_error);
        actionLabel = amountView.findViewById(R.id.txt_balance_title);
        balanceText = amountView.findViewById(R.id.txt_balance_value);
    }

    /**
     * Same inflate and padding steps as the amount page, using the shared list layout with a
     * company adapter.
     */
    private void initCompanyView() {
        companyListView = View.inflate(mainActivity, R.layout.fragment_signing_list, null);
        companyListView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        ));
        LinearLayout headerLayout = companyListView.findViewById(R.id.ll_header);
        int paddingDp = 10;
        float density = mainActivity.getResources().getDisplayMetrics().density;
        int paddingPixel = (int)(paddingDp * density);
        headerLayout.setPadding(0, 0, paddingPixel, 0);
        companyRecycler = companyListView.findViewById(R.id.rv_items);
        companyAdapter = new CompanyAdapter(requireContext());
        companyRecycler.setAdapter(companyAdapter);
    }

    /**
     * A separate instance of the same list layout, with its own route adapter.
     */
    private void initRouteView() {
        routeListView = View.inflate(mainActivity, R.layout.fragment_signing_list, null);
        routeListView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        ));
        LinearLayout headerLayout = routeListView.findViewById(R.id.ll_header);
        int paddingDp = 10;
        float density = mainActivity.getResources().getDisplayMetrics().density;
        int paddingPixel = (int)(paddingDp * density);
        headerLayout.setPadding(0, 0, paddingPixel, 0);
        routeRecycler = routeListView.findViewById(R.id.rv_items);
        routeAdapter = new RouteAdapter(requireContext());
        routeRecycler.setAdapter(routeAdapter);
    }

    /**
     * A third instance of the list layout, used for tasks.
     */
    private void initTaskView() {
        taskListView = View.inflate(mainActivity, R.layout.fragment_signing_list, null);
        taskListView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        ));
        LinearLayout headerLayout = taskListView.findViewById(R.id.ll_header);
        int paddingDp = 10;
        float density = mainActivity.getResources().getDisplayMetrics().density;
        int paddingPixel = (int)(paddingDp * density);
        headerLayout.setPadding(0, 0, paddingPixel, 0);
        taskRecycler = taskListView.findViewById(R.id.rv_items);
        taskAdapter = new TaskAdapter(requireContext());
        taskRecycler.setAdapter(taskAdapter);
    }

    /**
     * Inflates the payment options page and looks up the rows that selectCompanyItem and the route
     * listener update. These must exist before any company is selected.
     */
    private void initOptionView() {
        paymentOptionsView = View.inflate(mainActivity, R.layout.fragment_signing_option, null);
        paymentOptionsView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        ));
        LinearLayout headerLayout = paymentOptionsView.findViewById(R.id.ll_header);
        int paddingDp = 10;
        float density = mainActivity.getResources().getDisplayMetrics().density;
        int paddingPixel = (int)(paddingDp * density);
        headerLayout.setPadding(0, 0, paddingPixel, 0);
        headerText = paymentOptionsView.findViewById(R.id.txt_header);
        companyNameText = paymentOptionsView.findViewById(R.id.txt_company);
        companyCodeText = paymentOptionsView.findViewById(R.id.txt_company_code);
        routeOptionGroup = paymentOptionsView.findViewById(R.id.rg_route_options);
        noRouteRadio = paymentOptionsView.findViewById(R.id.rb_no_route);
        routeRadio = paymentOptionsView.findViewById(R.id.rb_route);
        routeText = paymentOptionsView.findViewById(R.id.txt_route);
        taskTitleText = paymentOptionsView.findViewById(R.id.txt_task_title);
        taskNameText = paymentOptionsView.findViewById(R.id.txt_task);
        taskAdapter = new TaskAdapter(requireContext());
    }

    /**
     * The confirm dialog is built once and reused. Back can't cancel it, and its cancel button
     * starts hidden and is shown 30000 ms after a transaction starts.
     */
    private void initConfirmDialog() {
        confirmDialog = new Dialog(mainActivity, android.R.style.Theme_Translucent_NoTitleBar);
        confirmDialog.setContentView(R.layout.fragment_signing_confirm);
        dialogCompanyText = confirmDialog.findViewById(R.id.txt_confirm_company);
        dialogPhoneText = confirmDialog.findViewById(R.id.txt_confirm_phone);
        dialogAmountText = confirmDialog.findViewById(R.id.txt_confirm_amount);
        dialogCancelButton = confirmDialog.findViewById(R.id.tv_cancel);
        ViewBackgrounds.applyStyledText(mainActivity, dialogCancelButton, 3, 17, 24, "取消");
        dialogCancelButton.setOnClickListener(cancelClickListener);
        dialogCancelButton.setVisibility(View.INVISIBLE);
        AVLoadingIndicatorView progressView = confirmDialog.findViewById(R.id.avi);
        progressView.setIndicator(new LoadingIndicator());
        confirmDialog.setCancelable(false);
    }

    /**
     * Colors follow GlobalState.darkMode as it is when the amount page is shown.
     */
    private void applyHintColors() {
        amountHint.setTextColor(Color.parseColor(GlobalState.darkMode ? "#FFFFFF" : "#000000"));
        amountInput.setHintTextColor(Color.parseColor(GlobalState.darkMode ? "#A4A4A4" : "#D4D4D4"));
    }

    /**
     * The hosting context must be a MainActivity. The task manager and loading dialog are taken
     * here so that later callbacks can use them.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mainActivity = (MainActivity)context;
        taskManager = mainActivity.getTaskManager();
        progressDialog = DialogFactory.createLoadingDialog(context);
        // workId is captured once on attach. Only the phone authorization paths clear it later.
        workId = GlobalState.activeWorkId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_signing, container, false);
    }

    /**
     * Looks up payInfo from the QR id, binds the shared header views and builds every page once.
     * All of this must exist before onResume calls postRender.
     */
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        String qrId = getArguments().getString(ARG_QR_ID);
        payInfo = (SigningItem)GlobalState.connectionManager.getItem(qrId);
        backButton = v.findViewById(R.id.backButton);
        titleText = v.findViewById(R.id.txt_title);
        subtitleText = v.findViewById(R.id.txt_subtitle);
        nextButton = v.findViewById(R.id.btn_next);
        bannerText = v.findViewById(R.id.txt_company_banner);
        contentFrame = v.findViewById(R.id.content);
        ViewBackgrounds.applyStyledText(mainActivity, nextButton, 3, 17, 24, "下一步");
        showPhoneInstructions();
        initAmountView();
        initOptionView();
        initCompanyView();
        initRouteView();
        initTaskView();
        initConfirmDialog();
        subtitleText.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaching the callbacks and clearing pollHandler here stops authorization retries from
        // rendering after onPause().
        if (phoneTask != null)
            phoneTask.setCallbacks(null);
        pollHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The result check ends with the screen, so its answer cannot show over a later one.
        delayHandler.removeCallbacks(pollRunnable);
        transInProgress = true;
    }

    /**
     * Redraws the current state on each resume. In state 7 this starts a new phone lookup, and in
     * state 3 it shows the confirm dialog again.
     */
    @Override
    public void onResume() {
        super.onResume();
        postRender();
    }

    @Override
    public void onStart() {
        super.onStart();
        taskManager.setAlertListener((code, msg, isDmtn) -> onTransactionResult(code, msg, isDmtn));
    }

    @Override
    public void onStop() {
        super.onStop();
        confirmDialog.dismiss();
        // The dialog is dismissed and the alert listener removed together, so transaction results
        // stop reaching this fragment after onStop().
        taskManager.setAlertListener(null);
    }

    /**
     * Binds SigningBean rows. The fragment sets selectedId before showing the list, and it marks
     * the matching rows.
     */
    public class CompanyAdapter extends BaseListAdapter {
        private String selectedId;

        public CompanyAdapter(Context context) {
            super(context);
        }

        class CompanyViewHolder extends RecyclerView.ViewHolder {
            private TextView companyNameText;
            private TextView companyIdText;
            private ImageView checkImage;

            CompanyViewHolder(View view) {
                super(view);
                companyNameText = view.findViewById(R.id.txt_company_name);
                companyIdText = view.findViewById(R.id.txt_company_id);
                checkImage = view.findViewById(R.id.img_check);
            }
        }

        @Override
        public CompanyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.list_item_signing_detail, parent, false);
            return new CompanyViewHolder(view);
        }

        /**
         * The check icon is visible only where getCompanyId equals selectedId. INVISIBLE keeps the
         * row layout the same for unmarked rows.
         */
        public void bindCompany(CompanyViewHolder holder, int position) {
            SigningBean item = (SigningBean)getItem(position);
            holder.companyNameText.setText(item.getCompanyName());
            holder.companyNameText.setTextColor(Color.parseColor(GlobalState.darkMode ? "#FFFFFF" : "#000000"));
            holder.companyIdText.setText(item.getCompanyId());
            holder.companyIdText.setTextColor(Color.parseColor(GlobalState.darkMode ? "#A4A4A4" : "#D4D4D4"));
            holder.checkImage.setVisibility(item.getCompanyId().equals(selectedId) ? View.VISIBLE : View.INVISIBLE);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindCompany((CompanyViewHolder)holder, position);
        }
    }

    /**
     * Binds SigningNegoBean rows with the route, a formatted price, the id and the memo.
     */
    public class RouteAdapter extends BaseListAdapter {
        public RouteAdapter(Context context) {
            super(context);
        }

        class RouteViewHolder extends RecyclerView.ViewHolder {
            private TextView routeText;
            private TextView priceText;
            private TextView companyIdText;
            private TextView memoText;
            private ImageView iconView;

            RouteViewHolder(View view) {
                super(view);
                routeText = view.findViewById(R.id.txt_route_detail);
                priceText = view.findViewById(R.id.txt_route_price);
                companyIdText = view.findViewById(R.id.txt_route_company);
                memoText = view.findViewById(R.id.txt_route_memo);
                iconView = view.findViewById(R.id.img_check);
            }
        }

        @Override
        public RouteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.list_item_route_detail, parent, false);
            return new RouteViewHolder(view);
        }

        public void bindRoute(RouteViewHolder holder, int position) {
            SigningNegoBean item = (SigningNegoBean)getItem(position);
            holder.routeText.setText(item.getOnAddr() + " → " + item.getOffAddr());
            holder.routeText.setTextColor(Color.parseColor(GlobalState.darkMode ? "#FFFFFF" : "#000000"));
            // formatPrice gets the decimal text of the price, so 12000 is shown as "$12,000".
            String price = formatPrice(String.valueOf(item.getPrice()));
            holder.priceText.setText("$" + price);
            holder.priceText.setTextColor(Color.parseColor(GlobalState.darkMode ? "#FFFFFF" : "#000000"));
            holder.companyIdText.setText("單號：" + item.getCompanyId());
            holder.companyIdText.setTextColor(Color.parseColor(GlobalState.darkMode ? "#A4A4A4" : "#D4D4D4"));
            holder.memoText.setText("備註：" + item.getMemo());
            holder.memoText.setTextColor(Color.parseColor(GlobalState.darkMode ? "#A4A4A4" : "#D4D4D4"));
        }

        // Inserts a thousands separator every three digits from the right
        private String formatPrice(String value) {
            StringBuilder builder = new StringBuilder(value.replace("\\s+", ""));
            // Example: "1234567" gets a comma at index 4 and then at 1, giving "1,234,567"; "500"
            // starts at index 0 and is unchanged.
            int index = value.length() - 3;
            while (index > 0) {
                builder.insert(index, ",");
                index -= 3;
            }
            return builder.toString();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindRoute((RouteViewHolder)holder, position);
        }
    }

    /**
     * Binds SigningBean.SigningTask names. showTaskPage gives it the current company's tasks.
     */
    public class TaskAdapter extends BaseListAdapter {
        public TaskAdapter(Context context) {
            super(context);
        }

        class TaskViewHolder extends RecyclerView.ViewHolder {
            private TextView nameText;

            TaskViewHolder(View view) {
                super(view);
                nameText = view.findViewById(R.id.txt_task_name);
            }
        }

        @Override
        public TaskViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.list_item_task_detail, parent, false);
            return new TaskViewHolder(view);
        }

        public void bindTask(TaskViewHolder holder, int position) {
            SigningBean.SigningTask item = (SigningBean.SigningTask)getItem(position);
            holder.nameText.setText(item.getName());
            holder.nameText.setTextColor(Color.parseColor(GlobalState.darkMode ? "#FFFFFF" : "#000000"));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindTask((TaskViewHolder)holder, position);
        }
    }
}
