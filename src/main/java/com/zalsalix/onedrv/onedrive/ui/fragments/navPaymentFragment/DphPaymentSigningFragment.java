/*
 * Runs a passenger phone-number signing payment across several screens: it confirms the
 * passenger's number, lets the driver pick a company account with an optional fixed route and
 * task, takes an amount, starts a transaction and then waits for its result. A single int `step`
 * picks the screen. Each handler changes it and calls updateStep, which asks showCurrentStep on
 * the UI thread to swap the matching view into contentContainer. Step views are inflated once in
 * onViewCreated and reused, so widget contents and the selection fields carry over between steps.
 * A transaction's outcome can arrive from GetTransResult polls every 5 seconds or from the task
 * manager's alert listener, which is registered only between onStart and onStop.
 */
package com.zalsalix.onedrv.onedrive.ui.fragments.navPaymentFragment;

import androidx.core.util.Pair;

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

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;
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

import app.dialog.DialogHelper;
import app.dialog.MessageDialogs;

import java.util.ArrayList;

import loading.DialogFactory;

import app.net2.BaseListAdapter;
import app.net2.KeyboardUtils;
import app.net2.StringUtils;
import app.net2.ViewBackgrounds;

import indicator.LoadingIndicator;

import app.pay.model.SigningItem;

/**
 * DphPaymentSigningFragment — 企業乘客手機門號電子簽單付款頁面。
 *
 * 流程：
 *   1. 手機號授權（Step 7）
 *   2. 查詢簽單企業列表（GetSigning）
 *   3. 簽單設定（Step 2）：公司 → 固定路線 → 勤務
 *   4. 金額輸入（Step 0）
 *   5. 付款交易（StartTrans / UpdateSigningTask）
 *   6. 交易結果確認（GetTransResult，每 5 秒輪詢）
 */
public class DphPaymentSigningFragment extends PaymentBaseFragment {

    private final String TAG = DphPaymentSigningFragment.class.getSimpleName();

    // ─────────────────────────────────────────────
    //  Activity / 工具
    // ─────────────────────────────────────────────

    private MainActivity mainActivity;
    /**
     * Taken from MainActivity in onAttach. It sends meter status commands before a transaction
     * starts and delivers transaction alerts to handleTransResult.
     */
    private DphTaskManager taskManager;
    /**
     * Built in onAttach, so it already exists when any view or network code runs. Each request
     * shows it and dismisses it in that request's callbacks.
     */
    private Dialog loadingDialog;

    // ─────────────────────────────────────────────
    //  資料模型
    // ─────────────────────────────────────────────

    private SigningItem paymentInfo;          // 簽單顯示文字設定
    /**
     * Holds SigningBean items. Each successful GetSigning result replaces it wholesale.
     * showSigningStep reads its size and iterates it, so it must be set before step 2 is shown.
     */
    private ArrayList   companyList;   // 乘客簽單企業清單
    /**
     * Holds SigningNegoBean items. Only the GetSigningNego callback in selectCompany writes it,
     * and a failed request stores null.
     */
    private ArrayList   negoItems;     // 固定路線清單
    /**
     * Reset to null whenever a new company list arrives, so that showSigningStep auto-selects the
     * first usable company.
     */
    private SigningBean selectedCompany;      // 已選中的簽單企業
    private SigningNegoBean selectedNego;        // 已選中的固定路線（可為 null）
    private SigningBean.SigningTask selectedTask;           // 已選中的乘客任務（可為 null）

    // ─────────────────────────────────────────────
    //  流程狀態
    // ─────────────────────────────────────────────
    private int step = 7;  // 起始為 Step 7 (phone step)
    /**
     * Comes from the phone input, or from the widPhone or phone returned by GetPhoneTask. Every
     * signing request and message template uses it.
     */
    private String phoneNumber = "";
    /**
     * Set when StartTrans succeeds. The poller sends it to GetTransResult, and onStart checks it
     * before resuming polling.
     */
    private String transId;
    private boolean pendingFlag = false;
    /**
     * Copied from GlobalState.activeWorkId in onAttach and sent to both GetPhoneTask and
     * StartTrans. Some phone-step paths clear it to an empty string.
     */
    private String workId = "";
    /**
     * Set to true by cancelListener and reset to false when a new transId arrives. While true, the
     * poller acts only on a success code, and onStart does not resume polling.
     */
    private boolean paymentCancelled = false;

    // ─────────────────────────────────────────────
    //  全螢幕子畫面（每步驟一個 View，動態 addView）
    // ─────────────────────────────────────────────

    /** 步驟 7：電話號碼授權畫面 */
    private View phoneStepView;
    /** 步驟 0：金額輸入畫面 */
    private View amountStepView;
    /** 步驟 2：簽單設定畫面 */
    private View signingStepView;
    /** 簽單企業清單畫面 */
    private View companyStepView;
    /** 固定路線清單畫面 */
    private View negoStepView;
    /** 任務清單畫面 */
    private View taskStepView;

    /**
     * Serves as the step 3 screen. showCurrentStep dismisses it on every step switch and shows it
     * again only in the step 3 case, so it stays up only while step is 3.
     */
    private Dialog confirmDialog;

    // 返回 / 確認按鈕
    private TextView backButton;
    /**
     * Shared by all steps. Each show method sets its label, visibility and click listener again,
     * so the action always matches the screen on display.
     */
    private TextView confirmButton;

    /** 標題文字 */
    private TextView titleView;

    /** 提示文字 */
    private TextView infoLabel;

    /** 金額說明文字（Step 0） */
    private TextView amountLabel;

    /** 說明文字（Step 0） */
    private TextView phoneLabel;

    /** 金額鍵入欄（Step 0） */
    private EditText amountInput;

    /** 金額錯誤提示（Step 0） */
    private TextView amountErrorView;

    /** 車資類別文字 */
    private TextView priceTypeLabel;

    /** 金額附註文字 */
    private TextView amountNoteView;

    /** 交易資訊（Step 3） */
    private TextView paymentInfoView;

    private EditText phoneInput;

    /** 取消按鈕 */
    private TextView cancelButton;

    /** 公司選取區域標題 */
    private TextView companyTitleView;

    /** 簽單企業名稱 */
    private TextView companyNameView;

    /** 簽單企業說明文字 */
    private TextView companyIdView;

    /** 付款方式 RadioGroup */
    private RadioGroup paymentTypeGroup;

    /** 一般車資 RadioButton */
    private RadioButton standardRadio;

    /** 固定路線 RadioButton */
    private RadioButton negoRadio;

    /** 固定路線欄位（步驟2） */
    private TextView negoAddrView;

    /** 任務標籤文字（步驟2） */
    private TextView taskLabelView;

    /** 任務欄位（步驟2，以 TextView 模擬選單） */
    private TextView taskNameView;

    // ─────────────────────────────────────────────
    //  清單指標（ClickableRecyclerView）
    // ─────────────────────────────────────────────

    private ClickableRecyclerView companyList2Recycler;
    private ClickableRecyclerView negoItemsRecycler;
    private ClickableRecyclerView taskRecycler;

    // ─────────────────────────────────────────────
    //  Adapters
    // ─────────────────────────────────────────────

    private CompanyAdapter companyAdapter;
    private NegoAdapter negoAdapter;
    /**
     * This field is assigned twice: once in initCompanySelectView and again in initTaskListView.
     * Because onViewCreated calls initTaskListView later, the surviving instance is the one
     * attached to taskRecycler.
     */
    private TaskAdapter taskAdapter;

    // ─────────────────────────────────────────────
    //  計時器 / 輪詢
    // ─────────────────────────────────────────────

    private Handler pollHandler = new Handler();
    /**
     * Holds the delayed retries of the phone step. onPause removes all of its callbacks, so no
     * retry fires while the fragment is paused.
     */
    private Handler phoneHandler = new Handler();

    private int retryCount = 0;

    /** 最大可輸入金額 */
    private int maxAmount = 9999;

    // ─────────────────────────────────────────────
    //  金額輸入 TextWatcher
    // ─────────────────────────────────────────────

    TextWatcher amountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        /**
         * 輸入驗證：
         *   空白 → 禁用確認鍵
         *   maxRouteCount 為 0 且僅輸入 "0" → 啟用
         *   開頭為 "0" 且非 isCarpool → 刪除前導零
         *   超過 maxAmount → 禁用 + 紅色錯誤提示
         *   未達 maxRouteCount（isCarpool）→ 禁用
         *   其他 → 啟用
         */
        public void afterTextChanged(Editable s) {
            // Empty text disables the confirm button and returns before any parsing.
            if (s.length() == 0) {
                confirmButton.setAlpha(0.2f);
                confirmButton.setEnabled(false);
                return;
            }

            // A lone "0" is accepted only when GlobalState.maxRouteCount is 0. This check runs
            // before the leading-zero rule, so that rule does not strip this "0".
            if (GlobalState.maxRouteCount == 0 && s.length() == 1 && s.charAt(0) == '0') {
                confirmButton.setAlpha(1.0f);
                confirmButton.setEnabled(true);
                ViewBackgrounds.applyTextAndBackground(mainActivity, amountInput, "#F2F2F2", "#F2F2F2", "#000000", 17, 20);
                amountErrorView.setVisibility(View.GONE);
                return;
            }

            // Deleting the first character edits the Editable, which calls afterTextChanged again
            // with the shorter text. For example, "050" first becomes "50" and is then validated
            // as 50. In carpool mode the zero is kept, and "050" is parsed as 50.
            if (s.charAt(0) == '0' && !GlobalState.isCarpool()) {
                s.delete(0, 1);
                return;
            }

            // At this point the text has no leading zero, except in carpool mode where one may
            // remain, and it is compared as an integer.
            int value = Integer.valueOf(s.toString());

            // With maxAmount 9999, typing "10000" disables the button, switches the input's border
            // argument to red and shows the error text.
            if (value > maxAmount) {
                confirmButton.setAlpha(0.2f);
                confirmButton.setEnabled(false);
                ViewBackgrounds.applyTextAndBackground(mainActivity, amountInput, "#F2F2F2", "#FF0000", "#000000", 17, 20);
                amountErrorView.setVisibility(View.VISIBLE);
            } else if (value < GlobalState.maxRouteCount && GlobalState.isCarpool()) {
                confirmButton.setAlpha(0.2f);
                confirmButton.setEnabled(false);
                ViewBackgrounds.applyTextAndBackground(mainActivity, amountInput, "#F2F2F2", "#F2F2F2", "#000000", 17, 20);
                amountErrorView.setVisibility(View.GONE);
            } else {
                // Any other value within range enables the button and restores the normal border.
                confirmButton.setAlpha(1.0f);
                confirmButton.setEnabled(true);
                ViewBackgrounds.applyTextAndBackground(mainActivity, amountInput, "#F2F2F2", "#F2F2F2", "#000000", 17, 20);
                amountErrorView.setVisibility(View.GONE);
            }
        }
    };

    // ─────────────────────────────────────────────
    //  按鈕點擊監聽器
    // ─────────────────────────────────────────────

    private int enteredAmount = 0;       // 已輸入的金額
    /**
     * Read from the "voucherAmt" argument, defaulting to 0. It fills the amount in message
     * templates and is the fallback preset on the amount screen.
     */
    private int voucherAmount = 0;         // 從前一畫面帶入的金額
    /**
     * Set to true only when a "calcAmt" argument other than -1 was passed.
     */
    private boolean hasCalcAmount = false; // 前一畫面是否帶入 calcAmt

    /**
     * 「已確認金額」按鈕點擊：必要時先更新勤務 / 固定路線，再開始交易。
     */
    View.OnClickListener confirmAmountListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The amount is read again from the input at click time. enteredAmount feeds
            // StartTrans, and showAmountStep uses it to prefill the field when the amount screen
            // is reopened.
            enteredAmount = Integer.parseInt(amountInput.getText().toString());
            // The transaction starts at once only when no task is chosen and the company does not
            // use tasks. Otherwise UpdateSigningTask first records the task and whether the
            // fixed-route radio is checked.
            if (selectedTask == null && !selectedCompany.isTask()) {
                startTransaction();
            } else {
                new UpdateSigningTask(
                        phoneNumber, selectedCompany,
                        paymentTypeGroup.getCheckedRadioButtonId() == R.id.fixedCheckBox,
                        selectedTask,
                        new ResultTask.ResultListener() {

                            @Override
                            public void onSuccess(Object result) {
                                // The Boolean result is not used. Any success continues to
                                // startTransaction.
                                handleSuccess((Boolean) result);
                            }

                            @Override
                            public void onFail(String error) {
                                MessageDialogs.showMessage(mainActivity, "錯誤提示", error).show();
                                loadingDialog.dismiss();
                            }

                            private void handleSuccess(Boolean isRideTime) {
                                // The loading dialog is dismissed here and shown again right away
                                // by startTransaction.
                                loadingDialog.dismiss();
                                startTransaction();
                            }

                        }).start();
            }
        }
    };

    /**
     * 電話號碼畫面「下一步」：查詢簽單企業清單。
     */
    View.OnClickListener loadCompanyListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            loadingDialog.show();
            // The number typed on this screen replaces any number that GetPhoneTask set earlier.
            phoneNumber = phoneInput.getText().toString();
            new GetSigning(phoneNumber,
                    new ResultTask.ResultListener() {
                        @Override
                        public void onSuccess(Object result) {
                            handleList((ArrayList) result);
                        }

                        @Override
                        public void onFail(String error) {
                            MessageDialogs.showMessage(mainActivity, "錯誤提示", "後台無法取得資料").show();
                            loadingDialog.dismiss();
                        }

                        private void handleList(ArrayList list) {
                            // With an empty list, the dialog's action does nothing, so the flow
                            // stays on the current step.
                            if (list.size() == 0) {
                                MessageDialogs.showMessageWithAction(mainActivity, "錯誤提示", "無簽單企業，請檢查乘客手機門號是否正確。", new DialogHelper.OnActionListener() {
                                    @Override
                                    public void onAction() {
                                    }
                                }).show();
                            } else {
                                // Clearing selectedCompany makes showSigningStep pick the first
                                // usable company from the new list.
                                companyList = list;
                                selectedCompany = null;
                                step = 2;
                                updateStep();
                            }
                            loadingDialog.dismiss();
                        }
                    }).start();
        }
    };

    /**
     * 「進行簽單扣款」→ 跳到金額輸入步驟（Step 0）。
     */
    View.OnClickListener standardPriceListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The next step is the amount screen whichever payment type is checked. showAmountStep
            // prefills the route price when a fixed route is selected.
            step = 0;
            updateStep();
        }
    };

    /**
     * 「取消」按鈕 → 停止等待交易結果並回到簽單設定步驟。
     */
    View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // This sets a flag and removes the queued poll. A poll already in flight may still
            // return, but only a success result from it is acted on.
            paymentCancelled = true;
            pollHandler.removeCallbacks(transResultPoller);
            // Returning to step 2 also dismisses confirmDialog, because showCurrentStep dismisses
            // it before switching screens.
            step = 2;
            updateStep();
        }
    };

    // ─────────────────────────────────────────────
    //  輪詢交易結果（每 5 秒）
    // ─────────────────────────────────────────────

    /**
     * 交易結果輪詢 Runnable。
     */
    Runnable transResultPoller = new Runnable() {
        @Override
        public void run() {
            // Each run sends a single GetTransResult request. Polling continues only if
            // handleResult calls schedulePoll again.
            new GetTransResult(transId, new ResultTask.ResultListener() {
                @Override
                public void onSuccess(Object result) {
                    handleResult((Pair) result);
                }

                @Override
                public void onFail(String error) {
                    // A failed request shows the error and does not reschedule, so polling stops.
                    // The confirm dialog stays on screen.
                    MessageDialogs.showMessage(mainActivity, "錯誤提示", error).show();
                }

                public void handleResult(Pair result) {
                    // Code 1 is checked before the cancel flag, so a success that arrives after
                    // cancelling is still shown and still closes the page.
                    int code = (Integer) result.first;
                    if (code == 1) {
                        MessageDialogs.showMessageWithAction(mainActivity, "提示", (String) result.second, () -> popFragment()).show();
                    } else if (paymentCancelled) {
                        // 已取消，忽略訊息
                    } else if (code == 0) {
                        // Code 0 arms the next poll 5 seconds later.
                        schedulePoll();
                    } else {
                        // Any code other than 0 or 1 shows the message and stops polling, leaving
                        // step at 3.
                        MessageDialogs.showMessage(mainActivity, "錯誤提示", (String) result.second).show();
                    }
                }

                private void popFragment() {
                    // Calls the fragment's own method by its qualified name, because this
                    // anonymous class defines a popFragment of its own.
                    DphPaymentSigningFragment.this.popFragment2();
                }

            }).start();
        }
    };

    /**
     * 初始化金額步驟 View（Step 0）。
     */
    private void initAmountView() {
        LinearLayout.LayoutParams fillParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // Converts 10dp to pixels by screen density. For example, a density of 2.0 gives 20 px,
        // which becomes the button row's right padding.
        int right10dp = (int) (mainActivity.getResources().getDisplayMetrics().density * 10);

        // Inflated with no parent, so LayoutParams are set explicitly to fill contentContainer
        // when added.
        amountStepView = View.inflate(mainActivity, R.layout.view_payment_dph, null);
        amountStepView.setLayoutParams(fillParam);

        LinearLayout btnLayout = amountStepView.findViewById(R.id.signing_amount);
        btnLayout.setPadding(0, 0, right10dp, 0);

        amountLabel = amountStepView.findViewById(R.id.amount);
        phoneLabel = amountStepView.findViewById(R.id.phone);
        amountInput = amountStepView.findViewById(R.id.amountIntEdit);
        amountErrorView = amountStepView.findViewById(R.id.error);
        priceTypeLabel = amountStepView.findViewById(R.id.price_type);
        amountNoteView = amountStepView.findViewById(R.id.amount_note);
    }

    /**
     * 初始化公司清單步驟 View（Step 4）。
     */
    private void initCompanyListView() {
        LinearLayout.LayoutParams fillParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        int right10dp = (int) (mainActivity.getResources().getDisplayMetrics().density * 10);

        // The same layout serves the company, route and task lists. Each inflation creates
        // separate views with a separate recycler and adapter.
        companyStepView = View.inflate(mainActivity, R.layout.view_payment_select_company, null);
        companyStepView.setLayoutParams(fillParam);

        LinearLayout list = companyStepView.findViewById(R.id.signing_amount);
        list.setPadding(0, 0, right10dp, 0);

        companyList2Recycler = companyStepView.findViewById(R.id.signing_list);
        companyAdapter = new CompanyAdapter(requireContext());
        companyList2Recycler.setAdapter(companyAdapter);
    }

    /**
     * 初始化固定路線清單步驟 View（Step 5）。
     */
    private void initNegoListView() {
        LinearLayout.LayoutParams fillParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        int right10dp = (int) (mainActivity.getResources().getDisplayMetrics().density * 10);

        // This is the second instance of the list layout, and it has its own route recycler.
        negoStepView = View.inflate(mainActivity, R.layout.view_payment_select_company, null);
        negoStepView.setLayoutParams(fillParam);

        LinearLayout list = negoStepView.findViewById(R.id.signing_amount);
        list.setPadding(0, 0, right10dp, 0);

        negoItemsRecycler = negoStepView.findViewById(R.id.signing_list);
        negoAdapter = new NegoAdapter(requireContext());
        negoItemsRecycler.setAdapter(negoAdapter);
    }

    /**
     * 初始化任務清單步驟 View（Step 6）。
     */
    private void initTaskListView() {
        LinearLayout.LayoutParams fillParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        int right10dp = (int) (mainActivity.getResources().getDisplayMetrics().density * 10);

        // This is the third instance of the list layout, and it has its own task recycler.
        taskStepView = View.inflate(mainActivity, R.layout.view_payment_select_company, null);
        taskStepView.setLayoutParams(fillParam);

        LinearLayout list = taskStepView.findViewById(R.id.signing_amount);
        list.setPadding(0, 0, right10dp, 0);

        taskRecycler = taskStepView.findViewById(R.id.signing_list);
        taskAdapter = new TaskAdapter(requireContext());
        taskRecycler.setAdapter(taskAdapter);
    }

    /**
     * 初始化簽單設定 View（Step 2）。
     */
    private void initCompanySelectView() {
        LinearLayout.LayoutParams fillParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        int right10dp = (int) (mainActivity.getResources().getDisplayMetrics().density * 10);

        signingStepView = View.inflate(mainActivity, R.layout.view_payment_signing, null);
        signingStepView.setLayoutParams(fillParam);

        LinearLayout btnLayout = signingStepView.findViewById(R.id.signing_amount);
        btnLayout.setPadding(0, 0, right10dp, 0);

        companyTitleView = signingStepView.findViewById(R.id.company_name);
        companyNameView = signingStepView.findViewById(R.id.signing);
        companyIdView = signingStepView.findViewById(R.id.signing_text);
        paymentTypeGroup = signingStepView.findViewById(R.id.signing_group);
        standardRadio = signingStepView.findViewById(R.id.general_btn);
        negoRadio = signingStepView.findViewById(R.id.fixedCheckBox);
        negoAddrView = signingStepView.findViewById(R.id.addressPick);
        taskLabelView = signingStepView.findViewById(R.id.task_text);
        taskNameView = signingStepView.findViewById(R.id.spinner);

        // onViewCreated calls initTaskListView after this method, and that call replaces this
        // adapter.
        taskAdapter = new TaskAdapter(requireContext());
    }

    /**
     * 初始化確認對話框（Step 3）。
     */
    private void initConfirmDialog() {
        // Uses a translucent full-screen theme, so the dialog covers the fragment while step 3
        // waits for a result.
        confirmDialog = new Dialog(mainActivity, android.R.style.Theme_Translucent_NoTitleBar);
        confirmDialog.setContentView(R.layout.view_dialog_payment_confirm);

        paymentInfoView = confirmDialog.findViewById(R.id.load_market);
        paymentInfoView.setVisibility(View.VISIBLE);

        // The content block is hidden, leaving only the payment text and the loading indicator
        // visible.
        dialogContent = confirmDialog.findViewById(R.id.cont);
        dialogContent.setVisibility(View.GONE);

        cancelButton = confirmDialog.findViewById(R.id.cancel);
        ViewBackgrounds.applyStyledText(mainActivity, cancelButton, 3, 17, 24, "取消");
        // The cancel button stops polling and returns to step 2. startTransaction makes it visible
        // 30 seconds after a transaction starts.
        cancelButton.setOnClickListener(cancelListener);
        cancelButton.setVisibility(View.INVISIBLE);  // 30 秒後顯示

        ((AVLoadingIndicatorView)confirmDialog.findViewById(R.id.avi)).setIndicator(new LoadingIndicator());

        // The back key cannot dismiss this dialog. It closes only through the cancel button, a
        // transaction result or a step change.
        confirmDialog.setCancelable(false);
    }

    private LinearLayoutCompat dialogContent;

    // ─────────────────────────────────────────────
    //  輔助方法：API 呼叫
    // ─────────────────────────────────────────────

    private void unbindPhone() {
        // The task's result is handed to handleUnbindResult as a String status.
        new DelMvpnBindPhoneTask(mainActivity, status -> handleUnbindResult((String) status)).execute();
    }

    /**
     * 手機解綁回應：成功 → 回到電話步驟；失敗 → 提示後返回付款頁。
     */
    private void handleUnbindResult(String status) {
        // "OK" returns to step 7, whose display starts a new GetPhoneTask.
        if (status.equals("OK")) {
            step = 7;
            updateStep();
        } else {
            // Any other status, or a failed unbind, leads back to the payment page after the user
            // confirms.
            MessageDialogs.showMessageWithAction(mainActivity, "提示", "發生錯誤，請重新嘗試", () -> retryNavigate()).show();
        }
    }

    private void retryNavigate() {
        navigateToPayment();
    }

    /**
     * Works like loadCompanyListener, with two differences: on failure it returns to step 7, and
     * an empty list leads to a non-cancelable dialog whose action unbinds the phone.
     */
    private void loadSigningList() {
        loadingDialog.show();
        new GetSigning(phoneNumber, new ResultTask.ResultListener() {
            @Override
            public void onSuccess(Object result) {
                handleList((ArrayList) result);
            }

            @Override
            public void onFail(String error) {
                MessageDialogs.showMessage(mainActivity, "錯誤提示", "後台無法取得資料").show();
                loadingDialog.dismiss();
                // After a failed fetch the flow restarts the phone step, which queries
                // GetPhoneTask again.
                step = 7;
                updateStep();
            }

            /**
             * 載入簽單清單回應。
             * 若無可用簽單 → 顯示提示後解除綁定；
             * 否則 → 跳到簽單設定步驟（Step 2）。
             */
            private void handleList(ArrayList list) {
                if (list.size() == 0) {
                    // The message comes from a paymentInfo template filled with amount 0, the
                    // current phone number and no company.
                    Dialog dialog = MessageDialogs.showMessageWithAction(
                            mainActivity, "錯誤提示",
                            formatMessage(paymentInfo.getNoCompanyAlertMessage(), 0, phoneNumber, ""),
                            () -> unbindPhone());
                    dialog.setCancelable(false);
                    dialog.show();
                } else {
                    companyList = list;
                    selectedCompany = null;
                    step = 2;
                    updateStep();
                }
                loadingDialog.dismiss();
            }
        }).start();
    }

    private void startTransaction() {
        loadingDialog.show();

        // When the order stage is busy, meter commands "8" and "9" are sent around a warning
        // before the transaction request goes out.
        if (GlobalState.isOrderStageBusy()) {
            taskManager.sendStatusCmd("METER", "8");
            taskManager.showWarningMessage("載客除班");
            taskManager.sendStatusCmd("METER", "9");
        }

        // getCheckedNego passes the selected route only when the fixed-route radio is checked.
        // Otherwise it passes null.
        new StartTrans(workId, phoneNumber, enteredAmount,
                selectedCompany, getCheckedNego(),
                new ResultTask.ResultListener() {

                    @Override
                    public void onSuccess(Object result) {
                        handleTransId((String) result);
                    }

                    @Override
                    public void onFail(String error) {
                        // Every failure shows the same fixed text, whatever error string was
                        // returned.
                        MessageDialogs.showMessage(mainActivity, "錯誤提示", "無簽單可用，請檢查乘客手機門號是否正確。").show();
                        loadingDialog.dismiss();
                    }

                    public void handleTransId(String transId) {
                        // The new id replaces the old one, and the cancel flag is cleared before
                        // the first poll, which runs 5 seconds later.
                        DphPaymentSigningFragment.this.transId = transId;
                        paymentCancelled = false;
                        schedulePoll();
                        cancelButton.setVisibility(View.INVISIBLE);
                        // This delay is posted on a new Handler, so removing callbacks from
                        // pollHandler does not cancel it.
                        new Handler().postDelayed(() -> showCancelButton(), 30 * 1000);
                        // Step 3 shows confirmDialog over the screen that is already displayed.
                        step = 3;
                        updateStep();
                        loadingDialog.dismiss();
                    }

                    private void showCancelButton() {
                        cancelButton.setVisibility(View.VISIBLE);
                    }

                }).start();
    }

    private void navigateToPayment() {
        // The same argument bundle is passed back when navigating to the payment page.
        Bundle bundle = getArguments();
        NavHostFragment.findNavController(this).navigate(R.id.paymentFragment, bundle);
    }

    private void schedulePoll() {
        // Removing the queued poll first keeps at most one pending poll. For example, onStart
        // calling this method while a poll is queued does not add a second one.
        pollHandler.removeCallbacks(transResultPoller);
        pollHandler.postDelayed(transResultPoller, 5000);
    }

    private void popFragment2() {
        if (getActivity() != null) {
            // This method only sets the "popFragment" fragment result with an empty bundle on the
            // activity's fragment manager. It does not remove this fragment itself.
            getActivity().getSupportFragmentManager().setFragmentResult("popFragment", new Bundle());
        }
    }

    private SigningNegoBean getCheckedNego() {
        // A selected route counts only while the fixed-route radio is checked, even if
        // selectedNego still holds an earlier choice.
        if (paymentTypeGroup.getCheckedRadioButtonId() == R.id.fixedCheckBox)
            return selectedNego;
        return null;
    }

    // ─────────────────────────────────────────────
    //  內部類別：CompanyAdapter
    // ─────────────────────────────────────────────

    /**
     * 公司清單 Adapter — 顯示公司名稱、公司編號與選取標記。
     */
    public class CompanyAdapter extends BaseListAdapter {

        /**
         * Compared with each record's company id through equals. When it is null, no row shows the
         * check mark.
         */
        private String selectedCompanyId;

        class CompanyViewHolder extends RecyclerView.ViewHolder {
            private TextView nameView;
            private TextView idView;
            private ImageView checkIcon;

            CompanyViewHolder(View itemView) {
                super(itemView);
                nameView = itemView.findViewById(R.id.signing_desText);
                idView = itemView.findViewById(R.id.signing_coId);
                checkIcon = itemView.findViewById(R.id.checkbox);
            }
        }

        public CompanyAdapter(Context context) {
            super(context);
        }

        void setSelectedCompany(String companyId) {
            this.selectedCompanyId = companyId;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new CompanyViewHolder(LayoutInflater.from(context).inflate(R.layout.view_list_item_company, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            CompanyViewHolder holder = (CompanyViewHolder) viewHolder;
            bindCompany(holder, position);
        }

        public void bindCompany(CompanyViewHolder holder, int position) {
            SigningBean record = ((SigningBean) getItem(position));
            holder.nameView.setText(record.getCompanyName());
            // Text colours follow GlobalState.darkMode. The primary text is white in dark mode and
            // black otherwise.
            holder.nameView.setTextColor(Color.parseColor(GlobalState.darkMode ? "#FFFFFF" : "#000000"));
            holder.idView.setText(record.getCompanyId());
            holder.idView.setTextColor(Color.parseColor(GlobalState.darkMode ? "#A4A4A4" : "#D4D4D4"));
            // Unselected rows use INVISIBLE rather than GONE, so the icon keeps its space and rows
            // stay aligned.
            holder.checkIcon.setVisibility(record.getCompanyId().equals(selectedCompanyId) ? View.VISIBLE : View.INVISIBLE);
        }

    }

    // ─────────────────────────────────────────────
    //  內部類別：NegoAdapter
    // ─────────────────────────────────────────────

    /**
     * 固定路線清單 Adapter — 顯示上車地點→下車地點、價格、單號、備註。
     */
    public class NegoAdapter extends BaseListAdapter {

        class NegoViewHolder extends RecyclerView.ViewHolder {
            private TextView addrView;
            private TextView priceView;
            private TextView companyIdView;
            private TextView memoView;
            private ImageView iconView;

            NegoViewHolder(View itemView) {
                super(itemView);
                addrView = itemView.findViewById(R.id.nego_from_to);
                priceView = itemView.findViewById(R.id.nego_price);
                companyIdView = itemView.findViewById(R.id.nego_no);
                memoView = itemView.findViewById(R.id.nego_memo);
                iconView = itemView.findViewById(R.id.checkbox);
            }
        }

        public NegoAdapter(Context context) {
            super(context);
        }

        /**
         * Inserts commas every three digits, working from the right. For "1234567", the first
         * insert at index 4 gives "1234,567" and the next at index 1 gives "1,234,567". Going
         * right to left keeps each earlier index valid.
         */
        private String formatPrice(String price) {
            StringBuilder stringBuilder = new StringBuilder(price.replace("\\s+", ""));
            // The loop stops before index 0, so "123" gets no comma and "123456" becomes "123,456"
            // with no leading comma.
            for (int i = price.length() - 3; i > 0; i -= 3)
                stringBuilder.insert(i, ",");
            return stringBuilder.toString();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new NegoViewHolder(LayoutInflater.from(context).inflate(R.layout.view_list_item_to, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            NegoViewHolder holder = (NegoViewHolder) viewHolder;
            bindNego(holder, position);
        }

        public void bindNego(NegoViewHolder holder, int position) {
            SigningNegoBean item = ((SigningNegoBean) getItem(position));
            // Shows the pickup and drop-off addresses joined by an arrow, matching the text that
            // selectNego puts in the route field.
            holder.addrView.setText(item.getOnAddr() + " → " + item.getOffAddr());
            holder.addrView.setTextColor(Color.parseColor(GlobalState.darkMode ? "#FFFFFF" : "#000000"));
            // Formats the integer price through formatPrice and prefixes a dollar sign. For
            // example, 1500 is shown as "$1,500".
            holder.priceView.setText("$" + formatPrice(String.valueOf(item.getPrice())));
            holder.priceView.setTextColor(Color.parseColor(GlobalState.darkMode ? "#FFFFFF" : "#000000"));
            holder.companyIdView.setText("單號：" + item.getCompanyId());
            holder.companyIdView.setTextColor(Color.parseColor(GlobalState.darkMode ? "#A4A4A4" : "#D4D4D4"));
            holder.memoView.setText("備註：" + item.getMemo());
            holder.memoView.setTextColor(Color.parseColor(GlobalState.darkMode ? "#A4A4A4" : "#D4D4D4"));
        }

    }

    // ─────────────────────────────────────────────
    //  內部類別：TaskAdapter
    // ─────────────────────────────────────────────

    public class TaskAdapter extends BaseListAdapter {

        class TaskViewHolder extends RecyclerView.ViewHolder {
            private TextView titleView;

            TaskViewHolder(View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.goto_text_title);
            }
        }

        public TaskAdapter(Context context) {
            super(context);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TaskViewHolder(LayoutInflater.from(context).inflate(R.layout.view_list_item_about, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            TaskViewHolder holder = (TaskViewHolder) viewHolder;
            bindTask(holder, position);
        }

        public void bindTask(TaskViewHolder holder, int position) {
            SigningBean.SigningTask item = ((SigningBean.SigningTask) getItem(position));
            // Only the task name is shown, with its colour set by dark mode.
            holder.titleView.setText(item.getName());
            holder.titleView.setTextColor(Color.parseColor(GlobalState.darkMode ? "#FFFFFF" : "#000000"));
        }

    }

    // ─────────────────────────────────────────────
    //  生命週期
    // ─────────────────────────────────────────────


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a MainActivity, otherwise this cast throws a ClassCastException.
        mainActivity = (MainActivity) context;
        taskManager = mainActivity.getTaskManager();
        loadingDialog = DialogFactory.createLoadingDialog(context);
        // Takes a one-time copy of the active work id. Later changes to GlobalState do not reach
        // this fragment.
        workId = GlobalState.activeWorkId;

        Bundle arguments = getArguments();
        if (arguments != null) {
            voucherAmount = arguments.getInt("voucherAmt", 0);
            // Only the presence of "calcAmt" is recorded, not its value.
            hasCalcAmount = arguments.getInt("calcAmt", -1) != -1;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_payment_sign, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaching the callbacks means a GetPhoneTask result that arrives late does not touch the
        // views of a paused fragment.
        if (phoneTask != null)
            phoneTask.setCallbacks(null);

        phoneHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Draws the current step again on every resume. For step 7 this starts a new GetPhoneTask,
        // and for step 3 it shows confirmDialog again.
        updateStep();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Transaction alerts reach handleTransResult only while the fragment is started.
        taskManager.setAlertListener((type, msg, autoClose) -> handleTransResult(type, msg, autoClose));
        // Polling resumes only if the fragment stopped during step 3 with a transaction that was
        // not cancelled.
        if (step == 3 && transId != null && !paymentCancelled)
            schedulePoll();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping hides the confirm dialog and stops polling. onStart and onResume bring both
        // back.
        confirmDialog.dismiss();
        pollHandler.removeCallbacks(transResultPoller);
        taskManager.setAlertListener(null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Unlike in onAttach, the arguments must be present here. The "qrId" key selects the
        // SigningItem that holds every message template.
        String qrId = getArguments().getString("qrId");
        // paymentInfo must be set before initPhoneStepView runs, because that method reads its
        // templates.
        paymentInfo = (SigningItem) GlobalState.connectionManager.getItem(qrId);

        backButton = view.findViewById(R.id.bg_pop_text_country);
        titleView = view.findViewById(R.id.payment_title);
        hiddenLabel = view.findViewById(R.id.hiddenInput);
        confirmButton = view.findViewById(R.id.confirm);
        infoLabel = view.findViewById(R.id.notice);
        contentContainer = view.findViewById(R.id.sign_list);

        ViewBackgrounds.applyStyledText(mainActivity, confirmButton, 3, 17, 24, "下一步");

        // The init methods must run in this order because of what later code needs.
        // initConfirmDialog creates cancelButton, which startTransaction uses, and taskAdapter
        // ends up as the instance created by initTaskListView.
        initPhoneStepView();
        initAmountView();
        initCompanySelectView();
        initCompanyListView();
        initNegoListView();
        initTaskListView();
        initConfirmDialog();

        hiddenLabel.setVisibility(View.INVISIBLE);
    }

    // ─────────────────────────────────────────────
    //  畫面元件
    // ─────────────────────────────────────────────

    private TextView hiddenLabel;
    private FrameLayout contentContainer;

    /**
     * Returns the last four characters. For example, "123456789" gives "6789", and a string of
     * four characters or fewer is returned whole.
     */
    private String lastFour(String phone) {
        if (phone.length() <= 4)
            return phone;
        return phone.substring(phone.length() - 4);
    }

    // ─────────────────────────────────────────────
    //  輔助方法：初始化各步驟 View
    // ─────────────────────────────────────────────

    private void initPhoneStepView() {
        // Unlike the other step views, this one gets no explicit LayoutParams before it is added.
        phoneStepView = View.inflate(mainActivity, R.layout.view_payment_phone, null);

        TextView qrView = phoneStepView.findViewById(R.id.qrString);
        // The %%phone%% token here is filled from paymentInfo's own phone value, not from the
        // passenger's number.
        qrView.setText(formatQrMessage(paymentInfo.getPhoneMessage(), voucherAmount, ""));

        TextView cancelView = phoneStepView.findViewById(R.id.bg_cancel);
        // This runs once in onViewCreated, while phoneNumber is still empty, so %%phone%% becomes
        // empty in this text.
        cancelView.setText(formatMessage(paymentInfo.getWaitPhoneMessage(), voucherAmount, phoneNumber, ""));
    }

    /**
     * Replaces five tokens in the template: %%amount%% with the amount, %%phone%% with the given
     * phone, %%mvpn%% with GlobalState.driverMvpn, %%smsNumber%% with GlobalState.startAddress and
     * %%company%% with the company name. For example, "Pay %%amount%%" with 150 becomes "Pay 150".
     */
    private String formatMessage(String template, int amount, String phone, String companyName) {
        // Each value is copied as is, so a '$' or '\' in it stays literal; a null one is written as "".
        return template.replace("%%amount%%", String.valueOf(amount)).replace("%%phone%%", StringUtils.orEmpty(phone)).replace("%%mvpn%%", StringUtils.orEmpty(GlobalState.driverMvpn)).replace("%%smsNumber%%", StringUtils.orEmpty(GlobalState.startAddress)).replace("%%company%%", StringUtils.orEmpty(companyName));
    }

    /**
     * Works like formatMessage, but %%phone%% comes from paymentInfo.getPhone() instead of a
     * parameter.
     */
    private String formatQrMessage(String template, int amount, String companyName) {
        return template.replace("%%amount%%", String.valueOf(amount)).replace("%%phone%%", StringUtils.orEmpty(paymentInfo.getPhone())).replace("%%mvpn%%", StringUtils.orEmpty(GlobalState.driverMvpn)).replace("%%smsNumber%%", StringUtils.orEmpty(GlobalState.startAddress)).replace("%%company%%", StringUtils.orEmpty(companyName));
    }

    /**
     * 根據 step 在 UI 執行緒切換顯示內容。
     */
    private void updateStep() {
        // When the fragment is detached, the call returns without drawing anything. The new step
        // value is kept and drawn at the next onResume.
        Activity activity = getActivity();
        if (activity == null)
            return;

        // runOnUiThread runs the action at once when already on the UI thread, and otherwise posts
        // it.
        activity.runOnUiThread(() -> showCurrentStep());
    }

    private void showCurrentStep() {
        // Dismissing first means the dialog stays up only when the step 3 case shows it again.
        confirmDialog.dismiss();
        // A step value with no case only dismisses the dialog and leaves the current screen in
        // place.
        switch (step) {
            case 0:
                contentContainer.removeAllViews();
                showAmountStep();
                break;
            case 2:
                contentContainer.removeAllViews();
                showSigningStep();
                break;
            case 3:
                // The container is not cleared here, so the previous screen stays behind the
                // dialog.
                showConfirmDialog();
                break;
            case 4:
                contentContainer.removeAllViews();
                showCompanyStep();
                break;
            case 5:
                contentContainer.removeAllViews();
                showNegoStep();
                break;
            case 6:
                contentContainer.removeAllViews();
                showTaskStep();
                break;
            case 7:
                contentContainer.removeAllViews();
                showPhoneStep();
                break;
        }
    }

    // ─────────────────────────────────────────────
    //  步驟 0：金額輸入
    // ─────────────────────────────────────────────

    /**
     * 顯示金額輸入步驟（Step 0）。
     * 預設金額：固定路線價格，否則為帶入金額；已輸入過的金額優先。
     */
    private void showAmountStep() {
        titleView.setText("手機門號使用電子簽單");
        infoLabel.setVisibility(View.GONE);
        ViewBackgrounds.applyStyledTextColors(mainActivity, amountInput, "#F2F2F2", "#000000", 17, 20, "");
        amountLabel.setVisibility(View.VISIBLE);
        amountLabel.setText(formatMessage(paymentInfo.getAmountMessageCash(), voucherAmount, "", ""));
        phoneLabel.setVisibility(View.GONE);
        amountNoteView.setVisibility(View.GONE);
        // Validation starts once the watcher is added. The setText calls below then pass through
        // its checks.
        amountInput.addTextChangedListener(amountWatcher);
        amountInput.requestFocus();

        // An amount entered earlier takes precedence, then the route price, then the voucher
        // amount. For example, with voucher 200 and route 350 the field shows 350, and if 400 was
        // entered before, it shows 400.
        int presetAmount = voucherAmount;
        if (getCheckedNego() != null) {
            presetAmount = selectedNego.getPrice();
        }
        // The price-type remark depends on the preset before any entered amount is applied:
        // remarkOne when it is positive, remarkTwo otherwise.
        if (presetAmount > 0) {
            priceTypeLabel.setText(paymentInfo.remarkOne);
        } else {
            priceTypeLabel.setText(paymentInfo.remarkTwo);
        }
        if (presetAmount > 0) {
            amountInput.setText(String.valueOf(presetAmount));
        }
        if (enteredAmount > 0) {
            amountInput.setText(String.valueOf(enteredAmount));
        }

        // This check runs after the watcher has already reacted to setText, so its result decides
        // the final button state. Both empty text and "0" end up disabled.
        if (amountInput.getText().toString().length() != 0 && !amountInput.getText().toString().equals("0")) {
            confirmButton.setAlpha(1.0f);
            confirmButton.setEnabled(true);
        } else {
            confirmButton.setAlpha(0.2f);
            confirmButton.setEnabled(false);
        }
        amountInput.setHint("輸入金額");

        contentContainer.addView(amountStepView);

        // On this screen the back button returns to signing settings (step 2).
        backButton.setOnClickListener(view -> onAmountNextClick(view));
        ViewBackgrounds.applyStyledText(mainActivity, confirmButton, 3, 17, 24, "已確認金額");
        confirmButton.setVisibility(View.VISIBLE);
        confirmButton.setOnClickListener(confirmAmountListener);
        applyAmountColors();
        // Opens the soft keyboard on the amount field right away.
        KeyboardUtils.showKeyboard(requireActivity(), amountInput);
    }

    private void applyAmountColors() {
        phoneLabel.setTextColor(Color.parseColor(GlobalState.darkMode ? "#FFFFFF" : "#000000"));
        amountInput.setHintTextColor(Color.parseColor(GlobalState.darkMode ? "#A4A4A4" : "#D4D4D4"));
    }

    // ─────────────────────────────────────────────
    //  步驟 7：電話號碼授權
    // ─────────────────────────────────────────────

    /**
     * 顯示電話號碼授權步驟（Step 7）。
     */
    private void showPhoneStep() {
        titleView.setText("企業乘客手機號授權畫面");
        infoLabel.setVisibility(View.GONE);

        contentContainer.addView(phoneStepView);

        backButton.setOnClickListener(view -> onPaymentBackClick(view));
        ViewBackgrounds.applyStyledText(mainActivity, confirmButton, 3, 17, 24, "下一步");
        // The next button is hidden on this screen, so the flow moves on only through the dialogs
        // opened by the GetPhoneTask result.
        confirmButton.setVisibility(View.GONE);
        confirmButton.setOnClickListener(loadCompanyListener);

        // Detaching the previous task's callbacks ensures that only the newest query can act on
        // the result.
        if (phoneTask != null)
            phoneTask.setCallbacks(null);

        phoneTask = new GetPhoneTask(mainActivity, workId, new ResultCallback() {

            @Override
            public void onResult(Object result) {
                handleBean((GetPhoneTask.GetPhoneBean) result);
            }

            /**
             * 電話授權查詢回應：
             * OK + wid + widPhone → 確認是否使用叫車手機號
             * OK + phone → 確認乘客門號
             * OK 無號碼 → 清除授權資料並重新顯示電話步驟
             * POLLING → 5 秒後重試
             * ERR / ERR_E → 提示後返回付款頁
             */
            public void handleBean(GetPhoneTask.GetPhoneBean bean) {
                // The status, wid, widPhone and phone strings are all read with equals or length,
                // so each must be non-null for the branch it reaches.
                if (bean.status.equals("OK")) {
                    // A dispatch record with both a wid and a widPhone takes precedence over a
                    // plain phone value.
                    if (bean.wid.length() != 0 && bean.widPhone.length() != 0) {
                        phoneNumber = bean.widPhone;
                        String last4 = lastFour(phoneNumber);
                        Dialog dialog = MessageDialogs.showDialog(mainActivity, "提示",
                                "叫車後4碼" + last4 + "，請問乘客，用簽單手機號是否相同。如相同，可不必授權，直接按下方按鍵。",
                                "確認乘客手機號用簽單",
                                () -> onSameNumberYes(),
                                "不同手機",
                                () -> onSameNumberNo());
                        dialog.setCancelable(false);
                        dialog.show();
                    } else if (bean.phone.length() != 0) {
                        phoneNumber = bean.phone;
                        String last4 = lastFour(phoneNumber);
                        Dialog dialog = MessageDialogs.showDialog(mainActivity, "請確認乘客門號",
                                "叫車後4碼" + last4 + "，請問乘客，用簽單手機號是否相同。如相同，可不必授權，直接按下方按鍵。",
                                "確認乘客手機號用簽單",
                                () -> onCompanyNumberYes(),
                                "不同手機",
                                () -> onCompanyNumberNo());
                        dialog.setCancelable(false);
                        dialog.show();
                    } else {
                        // With status OK but no number, workId is cleared and the phone step
                        // is rebuilt 500 ms later, so the next query runs with an empty key.
                        phoneHandler.postDelayed(() -> resetAndShowPhone(), 500);
                    }
                } else if (bean.status.equals("POLLING")) {
                    // POLLING waits 5 seconds, then draws step 7 again, which starts a new
                    // GetPhoneTask. onPause cancels this wait.
                    phoneHandler.postDelayed(() -> pollAgain(), 5000);
                } else if (bean.status.equals("ERR")) {
                    MessageDialogs.showMessageWithButton(mainActivity, "錯誤",
                            "授權未成功", "確定", () -> navigateOnError()).show();
                } else if (bean.status.equals("ERR_E")) {
                    MessageDialogs.showMessageWithButton(mainActivity, "錯誤",
                            "伺服器未回應，請稍後再嘗試", "確定", () -> navigateOnServerError()).show();
                }
            }

            private void onSameNumberYes() {
                // The signing list is fetched with the widPhone that was stored in phoneNumber
                // above.
                loadSigningList();
            }

            private void onSameNumberNo() {
                // Only the call-phone path clears workId before unbinding. The company-number
                // path below keeps it.
                workId = "";
                unbindPhone();
            }

            private void onCompanyNumberYes() {
                loadSigningList();
            }

            private void onCompanyNumberNo() {
                unbindPhone();
            }

            // After workId is cleared, the phone step is rebuilt and queried again.
            private void resetAndShowPhone() {
                workId = "";
                step = 7;
                updateStep();
            }

            private void pollAgain() {
                step = 7;
                updateStep();
            }

            private void navigateOnError() {
                navigateToPayment();
            }

            private void navigateOnServerError() {
                navigateToPayment();
            }

        });
        phoneTask.execute();
    }

    private GetPhoneTask phoneTask;

    // ─────────────────────────────────────────────
    //  步驟 4：公司清單選取
    // ─────────────────────────────────────────────

    /**
     * 顯示公司清單步驟（Step 4）。
     */
    private void showCompanyStep() {
        titleView.setText("請乘客選擇公司");
        infoLabel.setVisibility(View.GONE);

        contentContainer.addView(companyStepView);

        // The click listener is set again each time the screen is shown, so it always uses the
        // current adapter contents.
        companyList2Recycler.setOnItemClickListener(new ClickableRecyclerView.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int pos) {
                SigningBean record = (SigningBean) companyAdapter.getItem(pos);
                // A company with an empty id has no signing to use. It shows a message and is not
                // selected.
                if (record.getId().isEmpty()) {
                    MessageDialogs.showMessage(mainActivity, "錯誤提示", "該公司無簽單可用").show();
                    return;
                }
                // A company outside its ride time shows that company's own message instead of
                // being selected.
                if (!record.isRideTime()) {
                    MessageDialogs.showMessage(mainActivity, "錯誤提示", record.getNoRideTimeMsg()).show();
                    return;
                }
                selectCompany(record);
                step = 2;
                updateStep();
            }
        });

        // The adapter receives the company list before the selected id, so the check mark follows
        // the current selectedCompany.
        companyAdapter.setItems(companyList);
        companyAdapter.setSelectedCompany(selectedCompany != null ? selectedCompany.getCompanyId() : null);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                step = 2;
                updateStep();
            }
        });
        confirmButton.setVisibility(View.GONE);
        // The listener is cleared along with hiding the button, so a stale action cannot fire from
        // this screen.
        confirmButton.setOnClickListener(null);
    }

    /**
     * Stores the company, shows its name with its id, resets to general pricing, loads fixed
     * routes when the company has them, and shows or hides the task field with its first task
     * preselected.
     */
    private void selectCompany(SigningBean record) {
        selectedCompany = record;
        companyNameView.setText(record.getCompanyName() + " - 單號 " + record.getId());
        // Clearing the route checks the general radio, which hides the route field when the
        // group's listener is set.
        selectNego(null);

        if (record.isNego()) {
            loadingDialog.show();
            // Fetches routes asynchronously. The fixed-route radio stays in its reset state until
            // this callback runs.
            new GetSigningNego(phoneNumber, record.getId(),
                    new ResultTask.ResultListener() {

                        @Override
                        public void onSuccess(Object result) {
                            handleList((ArrayList) result);
                        }

                        @Override
                        public void onFail(String error) {
                            MessageDialogs.showMessage(mainActivity, "錯誤提示", error).show();
                            // On failure the code continues through handleList with null, which
                            // disables the fixed-route radio and sets negoItems to null.
                            handleList(null);
                        }

                        public void handleList(ArrayList list) {
                            if (list == null || list.isEmpty()) {
                                negoRadio.setEnabled(false);
                                negoRadio.setTextColor(Color.parseColor(GlobalState.darkMode ? "#A4A4A4" : "#D4D4D4"));
                            } else {
                                negoRadio.setEnabled(true);
                                negoRadio.setTextColor(Color.parseColor("#000000"));
                            }
                            negoItems = list;
                            loadingDialog.dismiss();
                        }

                    }).start();
        } else {
            negoRadio.setEnabled(false);
            negoRadio.setTextColor(Color.parseColor(GlobalState.darkMode ? "#A4A4A4" : "#D4D4D4"));
        }

        // The task field appears only when the company uses tasks and has at least one. In that
        // case the first task is selected by default.
        if (record.isTask() && record.getTask() != null && !record.getTask().isEmpty()) {
            taskLabelView.setVisibility(View.VISIBLE);
            taskNameView.setVisibility(View.VISIBLE);
            taskNameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, record.getTask().size() > 0 ? R.drawable.ico_arrow : 0, 0);
            selectTask(record.getTask(0));
        } else {
            taskLabelView.setVisibility(View.GONE);
            taskNameView.setVisibility(View.GONE);
            selectTask(null);
        }
    }

    private void selectNego(SigningNegoBean item) {
        selectedNego = item;
        if (item == null) {
            // Checking the general radio ends the method. The text in the route field is left
            // unchanged.
            paymentTypeGroup.check(R.id.general_btn);
            return;
        }
        paymentTypeGroup.check(R.id.fixedCheckBox);
        // Sets the route field text, for example "A → B，$350".
        negoAddrView.setText(item.getOnAddr() + " → " + item.getOffAddr() + "，$" + item.getPrice());
    }

    private void selectTask(SigningBean.SigningTask item) {
        selectedTask = item;
        if (item == null)
            return;

        taskNameView.setText(item.getName());
    }

    /**
     * 顯示固定路線清單步驟（Step 5）。
     */
    private void showNegoStep() {
        titleView.setText("請乘客選擇固定報價路線");
        infoLabel.setVisibility(View.GONE);

        contentContainer.addView(negoStepView);

        // Picking a route selects it, checks the fixed-route radio and returns to step 2.
        negoItemsRecycler.setOnItemClickListener((view, pos) -> onNegoSelected(view, pos));

        // The list shows whatever the last GetSigningNego result stored.
        negoAdapter.setItems(negoItems);

        backButton.setOnClickListener(view -> onCompanyBackClick(view));
        confirmButton.setVisibility(View.GONE);
        confirmButton.setOnClickListener(null);
    }

    // ─────────────────────────────────────────────
    //  返回按鈕
    // ─────────────────────────────────────────────

    /**
     * 返回付款頁。
     */
    private void onPaymentBackClick(View view) {
        navigateToPayment();
    }

    private void onAmountNextClick(View view) {
        step = 2;
        updateStep();
    }

    // ─────────────────────────────────────────────
    //  步驟 3：交易確認對話框
    // ─────────────────────────────────────────────

    /**
     * 顯示交易確認對話框（Step 3）。
     */
    private void showConfirmDialog() {

        titleView.setText("手機門號使用電子簽單");
        // The amount in the payment text is the route price when a fixed route is checked, and the
        // entered amount otherwise. For example, with route 350 and an entered 400, the text shows
        // 350 when fixed is checked and 400 when it is not.
        paymentInfoView.setText(formatMessage(paymentInfo.getPaymentInformation(),
                getCheckedNego() != null ? selectedNego.getPrice() : enteredAmount,
                phoneNumber, selectedCompany.getCompanyName()));
        confirmDialog.show();
    }

    private void onCompanyBackClick(View view) {
        step = 2;
        updateStep();
    }

    private void onNegoSelected(View view, int pos) {
        SigningNegoBean item = (SigningNegoBean) negoAdapter.getItem(pos);
        selectNego(item);
        step = 2;
        updateStep();
    }

    // ─────────────────────────────────────────────
    //  步驟 6：任務清單
    // ─────────────────────────────────────────────

    /**
     * 顯示任務清單步驟（Step 6）。
     */
    private void showTaskStep() {
        titleView.setText("請乘客選擇勤務");
        infoLabel.setVisibility(View.GONE);

        contentContainer.addView(taskStepView);

        taskRecycler.setOnItemClickListener((view, pos) -> onTaskSelected(view, pos));

        // Needs selectedCompany to be set. The task field that leads here is visible only after a
        // company with tasks has been selected.
        taskAdapter.setItems(selectedCompany.getTask());

        backButton.setOnClickListener(view -> onTaskBackClick(view));
        confirmButton.setVisibility(View.GONE);
        confirmButton.setOnClickListener(null);
    }

    private void onTaskBackClick(View view) {
        step = 2;
        updateStep();
    }

    private void onTaskSelected(View view, int pos) {
        // The tapped task replaces the current one, and the flow returns to signing settings.
        SigningBean.SigningTask item = (SigningBean.SigningTask) taskAdapter.getItem(pos);
        selectTask(item);
        step = 2;
        updateStep();
    }

    // ─────────────────────────────────────────────
    //  步驟 2：簽單設定視圖
    // ─────────────────────────────────────────────

    /**
     * 顯示簽單設定視圖（Step 2）：公司、付款方式、固定路線、勤務。
     */
    private void showSigningStep() {
        titleView.setText("手機門號使用電子簽單");
        infoLabel.setVisibility(View.VISIBLE);
        ViewBackgrounds.applyBackgroundColors(mainActivity, companyNameView, "#F2F2F2", "#000000", 17);
        ViewBackgrounds.applyBackgroundColors(mainActivity, standardRadio, "#F2F2F2", "#000000", 17);
        ViewBackgrounds.applyBackgroundColors(mainActivity, negoRadio, "#F2F2F2", "#000000", 17);
        ViewBackgrounds.applyBackgroundColors(mainActivity, negoAddrView, "#F2F2F2", "#000000", 17);
        ViewBackgrounds.applyBackgroundColors(mainActivity, taskNameView, "#F2F2F2", "#000000", 17);

        contentContainer.addView(signingStepView);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                step = 7;
                updateStep();
            }
        });

        // The company field shows an arrow only when the list has entries.
        companyNameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, companyList.size() > 0 ? R.drawable.ico_arrow : 0, 0);
        companyNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                step = 4;
                updateStep();
            }
        });

        // A route field is shown only while fixed pricing is checked. Checking fixed with no route
        // chosen selects the first entry of negoItems.
        paymentTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                negoAddrView.setVisibility(i == R.id.fixedCheckBox ? View.VISIBLE : View.GONE);
                if (i == R.id.fixedCheckBox && selectedNego == null)
                    selectNego((SigningNegoBean) negoItems.get(0));
            }
        });

        negoAddrView.setOnClickListener(view -> onFixedRouteClick(view));
        taskNameView.setOnClickListener(view -> onTaskFieldClick(view));

        ViewBackgrounds.applyStyledText(mainActivity, confirmButton, 3, 17, 24, "進行簽單扣款");
        confirmButton.setVisibility(View.VISIBLE);
        confirmButton.setAlpha(1.0f);
        confirmButton.setEnabled(true);
        // The button here leads to the amount step. It stays enabled even when no company is
        // selected yet.
        confirmButton.setOnClickListener(standardPriceListener);

        // 自動選取第一個可用簽單企業
        if (selectedCompany == null) {
            // Selects the first company with a non-empty id that is inside its ride time, then
            // stops searching.
            for (SigningBean item : (ArrayList<SigningBean>) companyList) {
                if (!item.getId().isEmpty() && item.isRideTime()) {
                    selectCompany(item);
                    return;
                }
            }
            // If no company qualifies, the dialog's action sends the flow back to the phone step.
            MessageDialogs.showMessageWithAction(mainActivity, "錯誤提示",
                    "無簽單可用，請檢查乘客手機門號是否正確。",
                    new DialogHelper.OnActionListener() {
                        @Override
                        public void onAction() {
                            step = 7;
                            updateStep();
                        }
                    }).show();
        }
    }

    private void onFixedRouteClick(View view) {
        step = 5;
        updateStep();
    }

    /**
     * 「任務」欄位點擊 → 跳到任務選取步驟。
     */
    private void onTaskFieldClick(View view) {
        step = 6;
        updateStep();
    }

    // ─────────────────────────────────────────────
    //  交易結果回呼
    // ─────────────────────────────────────────────

    /**
     * 處理交易結果：成功 → 提示後關閉頁面；失敗 → 提示並回到簽單設定步驟。
     */
    private void handleTransResult(String type, String msg, boolean autoClose) {
        // Only type "1" counts as success. It opens a non-cancelable dialog whose action sets the
        // "popFragment" fragment result.
        if (type.equals("1")) {
            Dialog dialog = MessageDialogs.showMessageWithAction(mainActivity, "交易成功",
                    msg, () -> dismissSuccess());
            dialog.setCancelable(false);
            dialog.show();
        } else {
            // Any other type shows the message and returns to step 2, which also dismisses
            // confirmDialog.
            MessageDialogs.showMessage(mainActivity, "交易失敗", msg).show();
            step = 2;
            updateStep();
        }
    }

    private void dismissSuccess() {
        popFragment2();
    }
}
