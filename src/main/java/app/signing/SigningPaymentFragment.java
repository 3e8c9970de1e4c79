/*
 * Runs a driver-side e-signing payment. The driver scans a passenger QR code, the code is resolved
 * into a payer and a list of signing companies, a company, fixed-price route (nego) and task are
 * chosen or a fare is entered, and a transaction is started and then polled until it ends. A
 * single int, pageState, selects what is shown: handlers set it and call requestRefresh, and
 * updateView then swaps a prebuilt view into contentContainer or opens the full-screen confirm
 * dialog. Network work runs in task objects whose listeners write shared fields (payer, account,
 * qrType, negoSn, company list, selected company, nego and task, amount, transaction id) before
 * the next state is chosen. After a transaction id arrives, transResultPoller runs every five
 * seconds until it gets a final code or paymentDone is set, and results pushed by the task manager
 * reach onPayFinished while the fragment is started. All page views are built in onViewCreated, so
 * that must run before any refresh.
 */
package app.signing;

import app.binding.CornerButtonPanelBinding;
import app.binding.ScannerSwitchBinding;
import app.binding.ScrollDetailBinding;

import app.state.GlobalState;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.zalsalix.onedrv.onedrive.CornerEditText;
import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;
import com.zalsalix.onedrv.onedrive.Utils.ClickableRecyclerView;
import com.zalsalix.onedrv.onedrive.Utils.Signing.DelMvpnBindPhoneTask;
import com.zalsalix.onedrv.onedrive.Utils.Signing.GetPhoneTask;
import com.zalsalix.onedrv.onedrive.Utils.Signing.GetSigningByQrCode;
import com.zalsalix.onedrv.onedrive.Utils.Signing.GetSigningNego;
import com.zalsalix.onedrv.onedrive.Utils.Signing.GetTransResult;
import com.zalsalix.onedrv.onedrive.Utils.Signing.SigningBean;
import com.zalsalix.onedrv.onedrive.Utils.Signing.SigningNegoBean;
import com.zalsalix.onedrv.onedrive.Utils.Signing.StartTrans;
import com.zalsalix.onedrv.onedrive.Utils.Signing.StartTransEntertain;
import com.zalsalix.onedrv.onedrive.Utils.Signing.UpdateSigningTask;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

import reserve.BaseMainFragment;

import app.dialog.ConfirmDialog;
import app.dialog.DialogHelper;
import app.dialog.MessageDialogs;

import indicator.LoadingIndicator;

import logging.Logger2;

import app.net2.BaseListAdapter;
import app.net2.KeyboardUtils;
import app.net2.ResourceUtils;
import app.net2.ViewBackgrounds;

import app.pay.model.QrSigningItem;

import loading.DialogFactory;

import java.util.ArrayList;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Lifecycle wiring: onAttach supplies the activity, task manager and progress dialog; onCreate
 * registers the two result launchers; onViewCreated loads qrPayInfo and builds every page;
 * onResume redraws the current state; onStart and onStop attach and detach the task manager's
 * alert listener.
 */
public class SigningPaymentFragment extends BaseMainFragment {
   private final String tag = SigningPaymentFragment.class.getSimpleName();
   private MainActivity activity;
   private DphTaskManager taskManager;
   private Dialog progressDialog;
   private GetPhoneTask phoneTask;
   private Handler uiHandler;
   private Handler cancelHandler;
   private boolean isPaying;
   /**
    * Fixed for the fragment's lifetime once onAttach has run, and passed to both StartTrans and
    * StartTransEntertain.
    */
   private String workId;
   /**
    * Id of the transaction being polled. It is set by the success callback of StartTrans or
    * StartTransEntertain and read by each run of transResultPoller.
    */
   private String transactionId;
   /**
    * The QR lookup sets this to the same returned name as payerName. It is the account passed to
    * UpdateSigningTask and GetSigningNego.
    */
   private String accountId;
   /**
    * HTML tip returned by the QR lookup. It is rendered on the signing page only on API 24 and
    * above.
    */
   private String tipHtml;
   private String payerName;
   /**
    * Looked up by the qrId argument. It supplies the scanner status text, the amount-page remarks
    * and the payment detail on the confirm dialog.
    */
   private QrSigningItem qrPayInfo;
   private SigningBean selectedCompany;
   private SigningNegoBean selectedNego;
   private SigningBean.SigningTask selectedTask;
   /**
    * -1 means the scanned QR named no fixed-price route. Any other value makes setSelectedCompany
    * require a nego with this serial and lock the choice to it.
    */
   private int negoSn;
   /**
    * Set by the QR lookup. Value 7 skips company selection and goes straight to amount entry, and
    * failures and back presses then return to the amount page or the scanner instead of the
    * signing page.
    */
   private int qrType;
   /**
    * Raw list of SigningBean from the last non-empty lookup. The signing page preselects from it
    * and the company page lists it.
    */
   private ArrayList companyBeans;
   /**
    * Nego routes for the selected company. They are stored only when no route was required (negoSn
    * -1) and are shown by showNegoPage.
    */
   private ArrayList negoBeans;
   private int unusedCount;
   /**
    * Set when the driver leaves a pending confirm dialog. The poller then neither reschedules on a
    * pending code nor shows error codes, but a success code is still shown.
    */
   private boolean paymentDone;
   /**
    * Upper bound enforced by amountWatcher; larger fares disable confirm and show the limit
    * warning.
    */
   private int maxAmount;
   /**
    * Parsed from the amount field when confirm is pressed. Once positive, it prefills the field on
    * every later visit to the amount page.
    */
   private int cashAmount;
   /**
    * 0 amount entry, 2 signing choices, 3 signing confirm dialog, 4 company list, 5 nego list, 6
    * task list, 8 scanner, 9 camera-permission hint, 10 entertain confirm dialog. Any other value
    * only dismisses the dialog.
    */
   private int pageState;
   /**
    * Full-screen dialog hosting confirmBinding. It is used for both confirm states 3 and 10.
    */
   private Dialog loadingDialog;
   private TextView backButton;
   private TextView titleView;
   private TextView subtitleView;
   private FrameLayout contentContainer;
   private TextView confirmButton;
   private TextView tipView;
   private View phoneTipView;
   /**
    * Asks for the camera permission. Its boolean result goes to onCameraPermission.
    */
   private ActivityResultLauncher phonePermissionLauncher;
   /**
    * Launches the app's system settings screen. On return, onCameraPermissionResult checks the
    * camera permission again.
    */
   private ActivityResultLauncher cameraPermissionLauncher;
   private ZXingScannerView.ResultHandler scanResultListener;
   private CornerButtonPanelBinding qrHintBinding;
   private ScannerSwitchBinding qrScannerBinding;
   private View amountView;
   private EditText amountInput;
   private TextView amountLabel;
   private TextView amountHint;
   private TextView amountTypeLabel;
   private TextView amountUnitLabel;
   private TextView limitWarning;
   private View signingView;
   private TextView headerLabel;
   private TextView companyNameView;
   private TextView negoAddressView;
   private TextView unusedLabel;
   private TextView taskNameView;
   private TextView taskLabel;
   private RadioGroup modeGroup;
   private RadioButton noNegoRadio;
   private RadioButton negoRadio;
   private View companyView;
   private ClickableRecyclerView companyList;
   private CompanyAdapter companyAdapter;
   private View negoView;
   private ClickableRecyclerView negoList;
   private NegoAdapter negoAdapter;
   private View taskView;
   private ClickableRecyclerView taskList;
   private TaskAdapter taskAdapter;
   private ScrollDetailBinding confirmBinding;
   private TextView tipHtmlView;
   /**
    * Confirm handler of the signing page (state 2).
    */
   View.OnClickListener negoConfirmListener;
   /**
    * Confirm handler of the amount page (state 0).
    */
   View.OnClickListener confirmListener;
   /**
    * Ends a pending payment from the driver's side and returns to the signing page.
    */
   View.OnClickListener paymentClickListener;
   /**
    * Validates the amount field on every edit and enables or disables confirm.
    */
   TextWatcher amountWatcher;
   Runnable transResultPoller;

   /**
    * qrId keys the QrSigningItem read in onViewCreated. cash may be null: showCashPage reads it
    * with getInt and default -1, so a null or missing cash gives -1 and no prefill.
    */
   public static SigningPaymentFragment newInstance(String qrId, Integer cash) {
      SigningPaymentFragment fragment = new SigningPaymentFragment();
      Bundle args = new Bundle();
      args.putString("qrId", qrId);
      args.putSerializable("cash", cash);
      fragment.setArguments(args);
      return fragment;
   }

   /**
    * Defaults: pageState 8 opens the scanner on the first refresh, and negoSn -1 with qrType 0
    * means no required route and the normal company path until a QR lookup overrides them. The
    * listeners are built here so they exist before any page wires them.
    */
   public SigningPaymentFragment() {
      this.uiHandler = new Handler();
      this.cancelHandler = new Handler();
      this.isPaying = false;
      this.unusedCount = 0;
      this.maxAmount = 9999;
      this.pageState = 8;
      this.payerName = "";
      this.tipHtml = "";
      this.negoSn = -1;
      this.qrType = 0;
      this.paymentDone = false;
      // The flash is switched off and the camera stopped before the lookup starts, so the preview
      // does not keep running while the result is fetched. showScannerPage starts the camera again
      // when pageState returns to 8.
      this.scanResultListener = new ZXingScannerView.ResultHandler() {
         @Override
         public void handleResult(Result rawResult) {
            Log.d("QR_SCANNER", rawResult.getText());
            qrScannerBinding.scannerView.setFlash(false);
            qrScannerBinding.scannerView.stopCamera();
            fetchSigningByQr(rawResult.getText());
         }
      };
      // With no selectedNego it moves to the amount page so a fare can be entered. With one, it
      // stores the company, nego mode and task through UpdateSigningTask and then starts the
      // transaction. The mode flag is read from the radio group at click time.
      this.negoConfirmListener = new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            SigningNegoBean nego = selectedNego;
            if (nego == null) {
               pageState = 0;
            } else {
               // The transaction starts whether UpdateSigningTask reports success or failure; the
               // update's outcome does not change the flow.
               progressDialog.show();
               (new UpdateSigningTask(accountId, selectedCompany, modeGroup.getCheckedRadioButtonId() == R.id.signingNegoRadio, selectedTask, new ResultTask.ResultListener<Boolean>() {
                  public void onSuccess(Boolean success) {
                     SigningPaymentFragment.this.startTransactionTask();
                     SigningPaymentFragment.this.progressDialog.dismiss();
                  }

                  public void onFail(String code) {
                     SigningPaymentFragment.this.startTransactionTask();
                     SigningPaymentFragment.this.progressDialog.dismiss();
                  }
               })).start();
            }
            // Runs for both branches. In the nego branch pageState stays 2, so the signing page is
            // redrawn while the update is running.
            requestRefresh();
         }
      };
      // The watcher keeps confirm disabled for an empty field, so parseInt normally sees digits
      // only. With no selectedCompany (the qrType 7 path) an entertain transaction is started
      // directly with payerName and the fare, and confirm state 10 is shown. Otherwise the signing
      // choice is stored first and startTransactionTask leads to state 3.
      this.confirmListener = new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            cashAmount = Integer.parseInt(amountInput.getText().toString());
            if (selectedCompany == null) {
               StartTransEntertain task = new StartTransEntertain(workId, payerName, cashAmount, new ResultTask.ResultListener<String>() {
                  // Success stores the id and resets paymentDone so the poller keeps running. The
                  // progress dialog is dismissed here although this branch never showed it.
                  public void onSuccess(String transId) {
                     transactionId = transId;
                     paymentDone = false;
                     scheduleTransResultPoll();
                     // The cancel button only becomes available after 30 seconds.
                     confirmBinding.titleText.setVisibility(View.INVISIBLE);
                     (new Handler()).postDelayed(() -> {
                        confirmBinding.titleText.setVisibility(View.VISIBLE);
                     }, 30000L);
                     pageState = 10;
                     requestRefresh();
                     progressDialog.dismiss();
                  }

                  // Failure shows the generic no-signing error and leaves the amount page as it
                  // is; no poll is scheduled.
                  public void onFail(String code) {
                     Dialog failDialog = MessageDialogs.showMessage(activity, "錯誤提示", "無簽單可用，請檢查乘客手機門號是否正確。");
                     failDialog.show();
                     progressDialog.dismiss();
                  }
               });
               task.start();
            } else {
               // Same update-then-start sequence as the signing page confirm, but cashAmount now
               // holds the typed fare that StartTrans sends.
               progressDialog.show();
               (new UpdateSigningTask(accountId, selectedCompany, modeGroup.getCheckedRadioButtonId() == R.id.signingNegoRadio, selectedTask, new ResultTask.ResultListener<Boolean>() {
                  public void onSuccess(Boolean success) {
                     startTransactionTask();
                     progressDialog.dismiss();
                  }

                  public void onFail(String code) {
                     startTransactionTask();
                     progressDialog.dismiss();
                  }
               })).start();
            }
         }
      };
      this.paymentClickListener = new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // Setting paymentDone stops the poller from rescheduling on its next pending result.
            paymentDone = true;
            pageState = 2;
            requestRefresh();
         }
      };
      this.amountWatcher = new TextWatcher() {
         @Override
         public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
         }

         @Override
         public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
         }

         @Override
         public void afterTextChanged(Editable editable) {
            // An empty field disables confirm and leaves the border and warning unchanged.
            if (editable.length() == 0) {
               confirmButton.setAlpha(0.2F);
               confirmButton.setEnabled(false);
            } else if (GlobalState.maxRouteCount == 0 && editable.length() == 1 && editable.charAt(0) == '0') {
               confirmButton.setAlpha(1.0F);
               confirmButton.setEnabled(true);
               ViewBackgrounds.applyTextAndBackground(activity, amountInput, "#F2F2F2", "#F2F2F2", "#000000", 17, 20);
               limitWarning.setVisibility(View.GONE);
            } else if (editable.charAt(0) == '0' && !GlobalState.isCarpool()) {
               editable.delete(0, 1);
            } else {
               // The field takes five digits (its maxLength), which fit in an int. With
               // maxRouteCount 100: "85" disables the button without a warning,
               // "120" enables it, and "10000" exceeds maxAmount 9999, so the border turns red and
               // the limit warning shows. Carpool skips the minimum but not the maximum.
               int amt = Integer.valueOf(editable.toString());
               if (amt > maxAmount) {
                  confirmButton.setAlpha(0.2F);
                  confirmButton.setEnabled(false);
                  ViewBackgrounds.applyTextAndBackground(activity, amountInput, "#F2F2F2", "#FF0000", "#000000", 17, 20);
                  limitWarning.setVisibility(View.VISIBLE);
               } else if (amt >= GlobalState.maxRouteCount || GlobalState.isCarpool()) {
                  confirmButton.setAlpha(1.0F);
                  confirmButton.setEnabled(true);
                  ViewBackgrounds.applyTextAndBackground(activity, amountInput, "#F2F2F2", "#F2F2F2", "#000000", 17, 20);
                  limitWarning.setVisibility(View.GONE);
               } else {
                  confirmButton.setAlpha(0.2F);
                  confirmButton.setEnabled(false);
                  ViewBackgrounds.applyTextAndBackground(activity, amountInput, "#F2F2F2", "#F2F2F2", "#000000", 17, 20);
                  limitWarning.setVisibility(View.GONE);
               }
            }

         }
      };
      // Polls the transaction result; code 0 means still pending and schedules another poll.
      this.transResultPoller = new Runnable() {
         // Each run sends one GetTransResult for the current transactionId. first of the returned
         // pair is the status code and second is the message shown to the driver.
         @Override
         public void run() {
            GetTransResult task = new GetTransResult(transactionId, new ResultTask.ResultListener<Pair>() {
               public void onSuccess(Pair success) {
                  int resultCode = (Integer)success.first;
                  // Code 1 is a final success. Its dialog action returns to the previous screen,
                  // and this happens even when paymentDone is already set.
                  if (resultCode == 1) {
                     Dialog dialog = MessageDialogs.showMessageWithAction(activity, "提示", (String)success.second, new DialogHelper.OnActionListener() {
                        @Override
                        public void onAction() {
                           SigningPaymentFragment.this.activity.goBack();
                        }
                     });
                     dialog.show();
                  } else if (!paymentDone) {
                     if (resultCode == 0) {
                        scheduleTransResultPoll();
                     } else {
                        Dialog dialog = MessageDialogs.showMessage(activity, "錯誤提示", (String)success.second);
                        dialog.show();
                     }
                  }

               }

               // A failed request shows the error and does not reschedule, so polling stops until
               // another transaction calls scheduleTransResultPoll.
               public void onFail(String error) {
                  Dialog dialog = MessageDialogs.showMessage(activity, "錯誤提示", error);
                  dialog.show();
               }
            });
            task.start();
         }
      };
   }

   private void updateHintColors() {
      // The same colour pair, chosen by GlobalState.darkMode, is used for secondary text on
      // this page, in the nego list and on the disabled nego radio.
      int hintColor = Color.parseColor(GlobalState.darkMode ? "#FFFFFF" : "#000000");
      amountHint.setTextColor(hintColor);
      int placeholderColor = Color.parseColor(GlobalState.darkMode ? "#A4A4A4" : "#D4D4D4");
      amountInput.setHintTextColor(placeholderColor);
   }

   @Override
   public void onAttach(Context context) {
      super.onAttach(context);
      this.activity = (MainActivity)context;
      this.taskManager = this.activity.getTaskManager();
      this.progressDialog = DialogFactory.createLoadingDialog(context);
      // workId is read once at attach and used for every transaction on this page.
      this.workId = GlobalState.activeWorkId;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      // The Activity Result API requires launchers to be registered before the fragment is
      // started, so both are registered here rather than when they are first used.
      super.onCreate(savedInstanceState);
      this.phonePermissionLauncher = this.registerForActivityResult(new ActivityResultContracts.RequestPermission(), (isGranted) -> {
         this.onCameraPermission(isGranted);
      });
      this.cameraPermissionLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> {
         this.onCameraPermissionResult(result);
      });
   }

   /**
    * Granted reopens the scanner state, which now finds the permission and starts the camera.
    * Denied shows the hint page with its settings button.
    */
   private void onCameraPermission(Boolean isGranted) {
      this.pageState = isGranted ? 8 : 9;
      this.requestRefresh();
   }

   /**
    * Returning from the settings screen yields no permission result, so the permission is checked
    * directly: 8 if it was granted there, otherwise 9 again.
    */
   private void onCameraPermissionResult(ActivityResult result) {
      this.pageState = ContextCompat.checkSelfPermission(this.activity, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED ? 8 : 9;
      this.requestRefresh();
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      return inflater.inflate(R.layout.fragment_signing, container, false);
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      if (this.phoneTask != null) {
         this.phoneTask.setCallbacks(null);
      }

      this.cancelHandler.removeCallbacksAndMessages(null);
      this.uiHandler.removeCallbacksAndMessages(null);
      if (this.qrScannerBinding != null) {
         this.qrScannerBinding.scannerView.stopCamera();
      }

   }

   @Override
   public void onResume() {
      // Redraws the page for the current pageState, so returning to the fragment restores the same
      // step and restarts the camera when the state is 8.
      super.onResume();
      this.requestRefresh();
   }

   @Override
   public void onStart() {
      super.onStart();
      this.taskManager.setAlertListener((status, msg, loading) -> {
         this.onPayFinished(status, msg, loading);
      });
   }

   @Override
   public void onStop() {
      super.onStop();
      this.loadingDialog.dismiss();
      this.taskManager.setAlertListener(null);
      if (this.qrScannerBinding != null) {
         this.qrScannerBinding.scannerView.stopCamera();
      }
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      String entityId = this.getArguments().getString("qrId");
      this.qrPayInfo = (QrSigningItem)GlobalState.connectionManager.getItem(entityId);
      this.backButton = view.findViewById(R.id.backButton);
      this.titleView = view.findViewById(R.id.titleHead);
      this.subtitleView = view.findViewById(R.id.titleSub);
      this.confirmButton = view.findViewById(R.id.confirmButton);
      this.tipView = view.findViewById(R.id.tipText);
      this.contentContainer = view.findViewById(R.id.contentContainer);
      ViewBackgrounds.applyStyledText(this.activity, this.confirmButton, 3, 17, 24, "下一步");
      this.createQrHintView();
      this.createQrScannerView();
      this.createPhoneTipView();
      this.createAmountView();
      this.createSigningView();
      this.createCompanyView();
      this.createNegoView();
      this.createTaskView();
      this.createConfirmDialog();
      this.subtitleView.setVisibility(View.INVISIBLE);
   }

   /**
    * The instructions are built once from GlobalState.driverMvpn and GlobalState.startAddress, so
    * later changes to those values are not reflected in the text.
    */
   private void createPhoneTipView() {
      this.phoneTipView = View.inflate(this.activity, R.layout.sigining_phone_tip, (ViewGroup)null);
      TextView content = this.phoneTipView.findViewById(R.id.tipBody);
      String text = "請乘客撥打 02-12345678 授權電話，輸入車機隊員編號五碼\n" + GlobalState.driverMvpn + "\n" + "或發送簡訊到" + GlobalState.startAddress + "\n" + "SMS內容： 1*" + GlobalState.driverMvpn + "*";
      content.setText(text);
   }

   /**
    * The hint page's action button opens the system settings, where the driver can grant the
    * camera permission after a denial.
    */
   private void createQrHintView() {
      this.qrHintBinding = CornerButtonPanelBinding.inflate(LayoutInflater.from(this.activity), (ViewGroup)null, false);
      this.qrHintBinding.actionButton.setOnClickListener((v) -> {
         this.openAppSettings(v);
      });
   }

   /**
    * Decoding is limited to QR codes. The status text comes from qrPayInfo, so this must run after
    * qrPayInfo is loaded.
    */
   private void createQrScannerView() {
      this.qrScannerBinding = ScannerSwitchBinding.inflate(LayoutInflater.from(this.activity), (ViewGroup)null, false);
      this.qrScannerBinding.statusText.setText(this.qrPayInfo.getPhoneMessage());
      ArrayList<BarcodeFormat> list = new ArrayList();
      list.add(BarcodeFormat.QR_CODE);
      this.qrScannerBinding.scannerView.setFormats(list);
   }

   /**
    * The page fills its parent in both directions (-1 is MATCH_PARENT). The list gets 10dp of
    * right padding converted to pixels by screen density: a density of 2.0 gives 20px. The list
    * pages below repeat the same sizing.
    */
   private void createAmountView() {
      this.amountView = View.inflate(this.activity, R.layout.signing_amount, (ViewGroup)null);
      this.amountView.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
      ((LinearLayout)this.amountView.findViewById(R.id.listContainer)).setPadding(0, 0, (int)(this.activity.getResources().getDisplayMetrics().density * 10.0F), 0);
      this.amountLabel = this.amountView.findViewById(R.id.amountLabel);
      this.amountHint = this.amountView.findViewById(R.id.amountHint);
      this.amountInput = this.amountView.findViewById(R.id.amountInput);
      this.limitWarning = this.amountView.findViewById(R.id.amountWarning);
      this.amountTypeLabel = this.amountView.findViewById(R.id.amountType);
      this.amountUnitLabel = this.amountView.findViewById(R.id.amountUnit);
   }

   /**
    * Holds the company line, the none/nego radio pair, the route line, the task line and the HTML
    * tip. setSelectedCompany, setSelectedNego and setSelectedTask write into these views even
    * while another page is in the container.
    */
   private void createSigningView() {
      this.signingView = View.inflate(this.activity, R.layout.signing_mode_select, (ViewGroup)null);
      this.signingView.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
      ((LinearLayout)this.signingView.findViewById(R.id.listContainer)).setPadding(0, 0, (int)(this.activity.getResources().getDisplayMetrics().density * 10.0F), 0);
      this.headerLabel = this.signingView.findViewById(R.id.signingHeader);
      this.companyNameView = this.signingView.findViewById(R.id.companyName);
      this.unusedLabel = this.signingView.findViewById(R.id.unusedCount);
      this.modeGroup = this.signingView.findViewById(R.id.signingModeGroup);
      this.noNegoRadio = this.signingView.findViewById(R.id.signingChooseNone);
      this.negoRadio = this.signingView.findViewById(R.id.signingNegoRadio);
      this.negoAddressView = this.signingView.findViewById(R.id.signingNegoLine);
      this.taskLabel = this.signingView.findViewById(R.id.signingTaskLabel);
      this.taskNameView = this.signingView.findViewById(R.id.signingTaskName);
      this.taskAdapter = new TaskAdapter(this.requireContext());
      this.tipHtmlView = this.signingView.findViewById(R.id.signingMessage);
   }

   /**
    * The company, nego and task pages each inflate their own copy of the same list layout, so each
    * has its own recycler view and adapter.
    */
   private void createCompanyView() {
      this.companyView = View.inflate(this.activity, R.layout.signing_list_select, (ViewGroup)null);
      this.companyView.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
      ((LinearLayout)this.companyView.findViewById(R.id.listContainer)).setPadding(0, 0, (int)(this.activity.getResources().getDisplayMetrics().density * 10.0F), 0);
      this.companyList = this.companyView.findViewById(R.id.listRecycler);
      this.companyAdapter = new CompanyAdapter(this.requireContext());
      this.companyList.setAdapter(this.companyAdapter);
   }

   private void createNegoView() {
      this.negoView = View.inflate(this.activity, R.layout.signing_list_select, (ViewGroup)null);
      this.negoView.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
      ((LinearLayout)this.negoView.findViewById(R.id.listContainer)).setPadding(0, 0, (int)(this.activity.getResources().getDisplayMetrics().density * 10.0F), 0);
      this.negoList = this.negoView.findViewById(R.id.listRecycler);
      this.negoAdapter = new NegoAdapter(this.requireContext());
      this.negoList.setAdapter(this.negoAdapter);
   }

   private void createTaskView() {
      this.taskView = View.inflate(this.activity, R.layout.signing_list_select, (ViewGroup)null);
      this.taskView.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
      ((LinearLayout)this.taskView.findViewById(R.id.listContainer)).setPadding(0, 0, (int)(this.activity.getResources().getDisplayMetrics().density * 10.0F), 0);
      this.taskList = this.taskView.findViewById(R.id.listRecycler);
      this.taskAdapter = new TaskAdapter(this.requireContext());
      this.taskList.setAdapter(this.taskAdapter);
   }

   /**
    * One translucent full-screen dialog serves both confirm states. Its titleText is the cancel
    * button; it starts hidden and is shown by the 30-second delay after a transaction starts. Back
    * cannot cancel the dialog, so it closes through updateView or onStop.
    */
   private void createConfirmDialog() {
      this.loadingDialog = new Dialog(this.activity, android.R.style.Theme_Translucent_NoTitleBar);
      this.confirmBinding = ScrollDetailBinding.inflate(LayoutInflater.from(this.activity), (ViewGroup)null, false);
      this.loadingDialog.setContentView(this.confirmBinding.getRoot());
      this.confirmBinding.layoutA.setVisibility(View.GONE);
      ViewBackgrounds.applyStyledText(this.activity, this.confirmBinding.titleText, 3, 17, 24, "取消");
      this.confirmBinding.titleText.setVisibility(View.INVISIBLE);
      this.confirmBinding.progress.setIndicator(new LoadingIndicator());
      this.loadingDialog.setCancelable(false);
   }

   /**
    * Redraws go through runOnUiThread, so this can be called from any thread; if the caller is
    * already on the UI thread the redraw runs at once. Once the fragment is detached getActivity
    * is null and the refresh is dropped.
    */
   private void requestRefresh() {
      Activity active = this.getActivity();
      if (active != null) {
         active.runOnUiThread(() -> {
            this.updateView();
         });
      }
   }

   // Shows the page selected by pageState.
   private void updateView() {
      // Dismissing first means every state other than 3 and 10 closes the confirm dialog, and
      // those two reopen it.
      this.loadingDialog.dismiss();
      switch(this.pageState) {
      case 0:
         this.contentContainer.removeAllViews();
         this.showCashPage();
         break;
      case 2:
         this.contentContainer.removeAllViews();
         this.showSigningPage();
         break;
      // States 3 and 10 leave the current page in contentContainer and lay the dialog over it.
      case 3:
         this.showConfirmPage();
         break;
      case 4:
         this.contentContainer.removeAllViews();
         this.showCompanyPage();
         break;
      case 5:
         this.contentContainer.removeAllViews();
         this.showNegoPage();
         break;
      case 6:
         this.contentContainer.removeAllViews();
         this.showTaskPage();
         break;
      case 8:
         this.contentContainer.removeAllViews();
         this.showScannerPage();
         break;
      case 9:
         this.contentContainer.removeAllViews();
         this.showScanPage();
         break;
      case 10:
         this.showPaymentConfirm();
      }

   }

   /**
    * The prefill is chosen in order: the cash argument, replaced by the checked nego's price,
    * replaced by a positive cashAmount. For example, cash 250 with a checked nego at 300 and
    * cashAmount 0 shows 300; after the driver has confirmed 280 once, 280 is shown.
    */
   private void showCashPage() {
      this.titleView.setText("手機門號使用電子簽單");
      this.tipView.setVisibility(View.GONE);
      ViewBackgrounds.applyStyledTextColors(this.activity, this.amountInput, "#F2F2F2", "#000000", 17, 20, "");
      this.amountLabel.setVisibility(View.INVISIBLE);
      this.amountHint.setVisibility(View.GONE);
      this.amountUnitLabel.setVisibility(View.GONE);
      // The watcher is attached before the setText calls below, so the prefill runs it and may
      // colour the border or show the warning.
      this.amountInput.addTextChangedListener(this.amountWatcher);
      this.amountInput.requestFocus();
      int defaultAmount = this.getArguments().getInt("cash", -1);
      if (this.getCheckedNego() != null) {
         defaultAmount = this.selectedNego.getPrice();
      }

      // The label follows defaultAmount, not cashAmount: remarkOne when the argument or a nego
      // supplied an amount, remarkTwo otherwise.
      if (defaultAmount > 0) {
         this.amountTypeLabel.setText(this.qrPayInfo.remarkOne);
      } else {
         this.amountTypeLabel.setText(this.qrPayInfo.remarkTwo);
      }

      if (defaultAmount > 0) {
         this.amountInput.setText(String.valueOf(defaultAmount));
      }

      if (this.cashAmount > 0) {
         this.amountInput.setText(String.valueOf(this.cashAmount));
      }

      // This runs after the watcher has fired for the prefill and sets the button state again: any
      // non-empty value other than "0" enables confirm here.
      if (this.amountInput.getText().toString().length() != 0 && !this.amountInput.getText().toString().equals("0")) {
         this.confirmButton.setAlpha(1.0F);
         this.confirmButton.setEnabled(true);
      } else {
         this.confirmButton.setAlpha(0.2F);
         this.confirmButton.setEnabled(false);
      }

      this.amountInput.setHint("輸入金額");
      this.contentContainer.addView(this.amountView);
      // Back returns to where amount entry was reached from: the scanner for qrType 7, the signing
      // page otherwise.
      this.backButton.setOnClickListener((v) -> {
         this.onCashConfirm(v);
      });
      ViewBackgrounds.applyStyledText(this.activity, this.confirmButton, 3, 17, 24, "已確認金額");
      this.confirmButton.setVisibility(View.VISIBLE);
      this.confirmButton.setOnClickListener(this.confirmListener);
      this.updateHintColors();
      KeyboardUtils.showKeyboard(this.requireActivity(), this.amountInput);
   }

   private void onCashConfirm(View view) {
      if (this.qrType == 7) {
         this.pageState = 8;
      } else {
         this.pageState = 2;
      }

      this.requestRefresh();
   }

   /**
    * Each visit restyles the choice lines, rebinds their clicks and wires confirm to
    * negoConfirmListener, because other pages reuse the same back and confirm buttons.
    */
   private void showSigningPage() {
      this.titleView.setText("手機門號使用電子簽單");
      this.tipView.setVisibility(View.VISIBLE);
      ViewBackgrounds.applyBackgroundColors(this.activity, this.companyNameView, "#F2F2F2", "#000000", 17);
      ViewBackgrounds.applyBackgroundColors(this.activity, this.noNegoRadio, "#F2F2F2", "#000000", 17);
      ViewBackgrounds.applyBackgroundColors(this.activity, this.negoRadio, "#F2F2F2", "#000000", 17);
      ViewBackgrounds.applyBackgroundColors(this.activity, this.negoAddressView, "#F2F2F2", "#000000", 17);
      ViewBackgrounds.applyBackgroundColors(this.activity, this.taskNameView, "#F2F2F2", "#000000", 17);
      this.contentContainer.addView(this.signingView);
      this.backButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            SigningPaymentFragment.this.pageState = 8;
            SigningPaymentFragment.this.requestRefresh();
         }
      });
      // The drawable marks the company line as tappable when the list is non-empty; 0 removes it.
      int shadow = this.companyBeans.size() > 0 ? R.drawable.signing_yellow_shadow : 0;
      this.companyNameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, shadow, 0);
      this.companyNameView.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            SigningPaymentFragment.this.pageState = 4;
            SigningPaymentFragment.this.requestRefresh();
         }
      });
      this.noNegoRadio.setOnClickListener((v) -> {
         this.onNoNegoSelected(v);
      });
      this.negoRadio.setOnClickListener((v) -> {
         this.onNegoRadioClick(v);
      });
      this.negoAddressView.setOnClickListener((v) -> {
         this.onNegoLineClick(v);
      });
      this.taskNameView.setOnClickListener((v) -> {
         this.onTaskNameClick(v);
      });
      ViewBackgrounds.applyStyledText(this.activity, this.confirmButton, 3, 17, 24, "進行簽單扣款");
      this.confirmButton.setVisibility(View.VISIBLE);
      this.confirmButton.setAlpha(1.0F);
      this.confirmButton.setEnabled(true);
      this.confirmButton.setOnClickListener(this.negoConfirmListener);
      // Preselection happens on the first visit after a lookup, because handleCompanyList clears
      // selectedCompany. When no company is usable, the error dialog's action returns to the
      // scanner.
      if (this.selectedCompany == null) {
         // Preselect the first company that has a signing id and is within its ride time.
         SigningBean available = null;
         for (Object item : this.companyBeans) {
            SigningBean company = (SigningBean)item;
            if (!company.getId().isEmpty() && company.isRideTime()) {
               available = company;
               break;
            }
         }

         if (available != null) {
            this.setSelectedCompany(available);
         } else {
            MessageDialogs.showMessageWithAction(this.activity, "錯誤提示", "無簽單可用，請檢查乘客手機門號是否正確。", new DialogHelper.OnActionListener() {
               @Override
               public void onAction() {
                  SigningPaymentFragment.this.pageState = 8;
                  SigningPaymentFragment.this.requestRefresh();
               }
            }).show();
         }
      }

      // Html.fromHtml with flags (63 is the compact mode) exists from API 24. Below that, the tip
      // view keeps whatever text it already had.
      if (Build.VERSION.SDK_INT >= 24) {
         this.tipHtmlView.setText(Html.fromHtml(this.tipHtml, 63));
      }
   }

   /**
    * Clearing the nego makes getCheckedNego return null, so the transaction is sent without a
    * fixed route.
    */
   private void onNoNegoSelected(View v) {
      this.modeGroup.check(R.id.signingChooseNone);
      this.setSelectedNego((SigningNegoBean)null);
      this.negoAddressView.setVisibility(View.GONE);
   }

   /**
    * The tap that opens the nego list has already checked the nego radio; onNegoConfirm unchecks
    * it if nothing is picked.
    */
   private void onNegoRadioClick(View v) {
      this.pageState = 5;
      this.requestRefresh();
   }

   private void onNegoLineClick(View v) {
      this.pageState = 5;
      this.requestRefresh();
   }

   /**
    * Opens the task list of the selected company.
    */
   private void onTaskNameClick(View v) {
      this.pageState = 6;
      this.requestRefresh();
   }

   /**
    * Requires selectedCompany; its task list refills the adapter on each visit. Confirm is hidden
    * because tapping a row is the choice.
    */
   private void showTaskPage() {
      this.titleView.setText("請乘客選擇勤務");
      this.tipView.setVisibility(View.GONE);
      this.contentContainer.addView(this.taskView);
      this.taskList.setOnItemClickListener((view, position) -> {
         this.onTaskItemClick(view, position);
      });
      this.taskAdapter.setItems(this.selectedCompany.getTask());
      this.backButton.setOnClickListener((v) -> {
         this.onTaskConfirm(v);
      });
      this.confirmButton.setVisibility(View.GONE);
      this.confirmButton.setOnClickListener((View.OnClickListener)null);
   }

   /**
    * Stores the task and returns to the signing page, where the task line now shows its name.
    */
   private void onTaskItemClick(View view, int position) {
      this.setSelectedTask((SigningBean.SigningTask)this.taskAdapter.getItem(position));
      this.pageState = 2;
      this.requestRefresh();
   }

   /**
    * Back keeps the task chosen before.
    */
   private void onTaskConfirm(View view) {
      this.pageState = 2;
      this.requestRefresh();
   }

   /**
    * Reads selectedCompany's id to mark the current row, so it relies on a company already being
    * selected on the signing page.
    */
   private void showCompanyPage() {
      this.titleView.setText("請乘客選擇公司");
      this.tipView.setVisibility(View.GONE);
      this.contentContainer.addView(this.companyView);
      this.companyList.setOnItemClickListener(new ClickableRecyclerView.OnItemClickListener() {
         @Override
         public void onItemClick(View view, int position) {
            SigningBean company = (SigningBean)SigningPaymentFragment.this.companyAdapter.getItem(position);
            // A row without a signing id, or outside its ride time, is refused with a message and
            // the list stays open. Only a usable company is selected, and the page then returns to
            // state 2.
            if (company.getId().isEmpty()) {
               MessageDialogs.showMessage(SigningPaymentFragment.this.activity, "錯誤提示", "該公司無簽單可用").show();
            } else if (!company.isRideTime()) {
               MessageDialogs.showMessage(SigningPaymentFragment.this.activity, "錯誤提示", company.getNoRideTimeMsg()).show();
            } else {
               SigningPaymentFragment.this.setSelectedCompany(company);
               SigningPaymentFragment.this.pageState = 2;
               SigningPaymentFragment.this.requestRefresh();
            }
         }
      });
      this.companyAdapter.setItems(this.companyBeans);
      this.companyAdapter.setCompanyId(this.selectedCompany.getCompanyId());
      this.backButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            SigningPaymentFragment.this.pageState = 2;
            SigningPaymentFragment.this.requestRefresh();
         }
      });
      this.confirmButton.setVisibility(View.GONE);
      this.confirmButton.setOnClickListener((View.OnClickListener)null);
   }

   /**
    * Lists negoBeans, which are loaded only when the QR named no route (negoSn -1).
    */
   private void showNegoPage() {
      this.titleView.setText("請乘客選擇固定報價路線");
      this.tipView.setVisibility(View.GONE);
      this.contentContainer.addView(this.negoView);
      this.negoList.setOnItemClickListener((view, position) -> {
         this.onNegoItemClick(view, position);
      });
      this.negoAdapter.setItems(this.negoBeans);
      this.backButton.setOnClickListener((v) -> {
         this.onNegoConfirm(v);
      });
      this.confirmButton.setVisibility(View.GONE);
      this.confirmButton.setOnClickListener((View.OnClickListener)null);
   }

   /**
    * Picking a route selects it and checks the nego radio, then returns to the signing page with
    * the route line visible.
    */
   private void onNegoItemClick(View view, int position) {
      this.setSelectedNego((SigningNegoBean)this.negoAdapter.getItem(position));
      this.modeGroup.check(R.id.signingNegoRadio);
      this.negoAddressView.setVisibility(View.VISIBLE);
      this.pageState = 2;
      this.requestRefresh();
   }

   /**
    * Leaving the list without a pick resets the radio to none, because the tap that opened the
    * list checked the nego radio.
    */
   private void onNegoConfirm(View view) {
      this.pageState = 2;
      if (this.selectedNego == null) {
         this.modeGroup.check(this.noNegoRadio.getId());
      }

      this.requestRefresh();
   }

   /**
    * Without camera permission this only requests it, and onCameraPermission redraws the page once
    * the request is answered. With the permission, the flash toggle is wired, the camera starts
    * and scan results go to scanResultListener.
    */
   private void showScannerPage() {
      this.titleView.setText("掃乘客QR碼");
      this.confirmButton.setVisibility(View.GONE);
      this.tipView.setVisibility(View.GONE);
      this.contentContainer.addView(this.qrScannerBinding.getRoot());
      this.backButton.setOnClickListener((v) -> {
         this.onScanBack(v);
      });
      if (ContextCompat.checkSelfPermission(this.activity, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
         this.phonePermissionLauncher.launch("android.permission.CAMERA");
      } else {
         this.qrScannerBinding.toggle.setOnCheckedChangeListener((button, isChecked) -> {
            this.onFlashToggle(button, isChecked);
         });
         (new Handler(Looper.getMainLooper())).postDelayed(() -> {
            this.syncFlash();
         }, 500L);
         this.qrScannerBinding.scannerView.startCamera();
         this.qrScannerBinding.scannerView.setResultHandler(this.scanResultListener);
      }

   }

   private void syncFlash() {
      this.qrScannerBinding.scannerView.setFlash(this.qrScannerBinding.toggle.isChecked());
   }

   private void onFlashToggle(CompoundButton button, boolean isChecked) {
      this.qrScannerBinding.scannerView.setFlash(isChecked);
   }

   /**
    * Back from either scan page leaves this fragment through the activity.
    */
   private void onScanBack(View view) {
      this.activity.goBack();
   }

   /**
    * Shown after the camera permission is denied. No camera is started; the panel only offers the
    * settings button.
    */
   private void showScanPage() {
      this.titleView.setText("掃乘客QR碼");
      this.confirmButton.setVisibility(View.GONE);
      this.tipView.setVisibility(View.GONE);
      this.contentContainer.addView(this.qrHintBinding.getRoot());
      this.backButton.setOnClickListener((v) -> {
         this.onScanBack(v);
      });
   }

   /**
    * Confirm for the entertain path (state 10) shows the payer name and the typed fare. Its cancel
    * button sends the driver to the scanner.
    */
   private void showPaymentConfirm() {
      this.confirmBinding.textC.setText(this.payerName);
      this.confirmBinding.textA.setText(String.valueOf(this.cashAmount));
      this.confirmBinding.titleText.setOnClickListener((v) -> {
         this.onBackToCashClick(v);
      });
      this.loadingDialog.show();
   }

   /**
    * paymentDone stops polling, and the refresh to state 8 closes the dialog.
    */
   private void onBackToCashClick(View view) {
      this.paymentDone = true;
      this.pageState = 8;
      this.requestRefresh();
   }

   /**
    * Shows the company and the price to be charged: the checked nego's price when a route is
    * chosen, otherwise cashAmount. For example, a checked nego at 300 with cashAmount 280 shows
    * 300.
    */
   private void showConfirmPage() {
      this.titleView.setText("手機門號使用電子簽單");
      this.confirmBinding.textB.setText(this.selectedCompany.getCompanyName());
      int cashPrice = this.cashAmount;
      if (this.getCheckedNego() != null) {
         cashPrice = this.selectedNego.getPrice();
      }

      this.confirmBinding.textA.setText(String.valueOf(cashPrice));
      this.confirmBinding.titleText.setOnClickListener((v) -> {
         this.onCashPayClick(v);
      });
      // textE stays hidden unless qrPayInfo has payment detail.
      if (this.qrPayInfo.getPaymentDetail().length() != 0) {
         this.confirmBinding.textE.setText(this.qrPayInfo.getPaymentDetail());
         this.confirmBinding.textE.setVisibility(View.VISIBLE);
      }

      this.loadingDialog.show();
   }

   /**
    * Cancelling this confirm ends polling through paymentDone and returns to the signing page, not
    * the scanner.
    */
   private void onCashPayClick(View view) {
      this.paymentDone = true;
      this.pageState = 2;
      this.requestRefresh();
   }

   /**
    * Receives the unbind task's result. "OK" returns to the scanner for a new scan; any other
    * value shows a dialog whose action leaves the fragment.
    */
   private void onPayResult(String code) {
      if (code.equals("OK")) {
         this.pageState = 8;
         this.requestRefresh();
      } else {
         MessageDialogs.showMessageWithAction(this.activity, "提示", "發生錯誤，請重新嘗試", () -> {
            this.reloadPage();
         }).show();
      }

   }

   private void reloadPage() {
      this.activity.goBack();
   }

   /**
    * First lookup, using only the scanned text. On success it stores payer and account (both the
    * returned name), the tip, qrType and negoSn before handleCompanyList picks the next page.
    * onAuth supplies a prompt: buildInputDialog shows it with a text field, and its confirm
    * retries through fetchSigningByQrAndCode.
    */
   private void fetchSigningByQr(String code) {
      GetSigningByQrCode task = new GetSigningByQrCode(this.activity, code, new GetSigningByQrCode.OnTaskComplete() {
         @Override
         public void onSuccess(String name, int qrType, String tipHtml, ArrayList companyBeans, int negoSn) {
            SigningPaymentFragment.this.payerName = name;
            SigningPaymentFragment.this.accountId = name;
            SigningPaymentFragment.this.tipHtml = tipHtml;
            SigningPaymentFragment.this.qrType = qrType;
            SigningPaymentFragment.this.negoSn = negoSn;
            SigningPaymentFragment.this.handleCompanyList(companyBeans);
         }

         @Override
         public void onFail(String error) {
            // The dialog cannot be cancelled, so the driver must press its button, which returns
            // to the scanner.
            Dialog dialog = MessageDialogs.showMessageWithButton(SigningPaymentFragment.this.activity, "錯誤提示", "後台無法取得資料", "確定", () -> {
               this.returnToScanner();
            });
            dialog.setCancelable(false);
            dialog.show();
            SigningPaymentFragment.this.progressDialog.dismiss();
         }

         private void returnToScanner() {
            SigningPaymentFragment.this.pageState = 8;
            SigningPaymentFragment.this.requestRefresh();
         }

         @Override
         public void onAuth(String message) {
            SigningPaymentFragment.this.progressDialog.dismiss();
            Dialog dialog = SigningPaymentFragment.this.buildInputDialog(code, message);
            dialog.show();
         }
      });
      task.execute();
   }

   /**
    * Same lookup as fetchSigningByQr, with the typed input added. Failure shows the error and
    * returns straight to the scanner. Another onAuth prompts again, so prompting repeats until the
    * lookup succeeds, fails or is cancelled.
    */
   private void fetchSigningByQrAndCode(String code, String pin) {
      this.progressDialog.show();
      GetSigningByQrCode task = new GetSigningByQrCode(this.activity, code, pin, new GetSigningByQrCode.OnTaskComplete() {
         @Override
         public void onSuccess(String name, int qrType, String tipHtml, ArrayList companyBeans, int negoSn) {
            SigningPaymentFragment.this.payerName = name;
            SigningPaymentFragment.this.accountId = name;
            SigningPaymentFragment.this.tipHtml = tipHtml;
            SigningPaymentFragment.this.qrType = qrType;
            SigningPaymentFragment.this.negoSn = negoSn;
            SigningPaymentFragment.this.handleCompanyList(companyBeans);
         }

         @Override
         public void onFail(String error) {
            MessageDialogs.showMessage(SigningPaymentFragment.this.activity, "錯誤提示", error).show();
            SigningPaymentFragment.this.progressDialog.dismiss();
            SigningPaymentFragment.this.pageState = 8;
            SigningPaymentFragment.this.requestRefresh();
         }

         @Override
         public void onAuth(String message) {
            SigningPaymentFragment.this.progressDialog.dismiss();
            Dialog dialog = SigningPaymentFragment.this.buildInputDialog(code, message);
            dialog.show();
         }
      });
      task.execute();
   }

   private void handleCompanyList(ArrayList companyBeans) {
      // qrType 7 skips company selection and goes straight to amount entry, ignoring the company
      // list. selectedCompany is cleared, so the amount page's confirm takes the
      // StartTransEntertain path instead of StartTrans.
      if (this.qrType == 7) {
         this.selectedCompany = null;
         this.pageState = 0;
         this.requestRefresh();
      } else if (companyBeans.size() == 0) {
         Dialog dialog = MessageDialogs.showMessageWithAction(this.activity, "錯誤提示", "無簽單企業，請檢查乘客手機門號是否正確。", (DialogHelper.OnActionListener)() -> {
            this.unbindPhone();
         });
         dialog.setCancelable(false);
         dialog.show();
      } else {
         // A fresh lookup resets company, nego and radio state, so showSigningPage preselects from
         // the new list.
         this.companyBeans = companyBeans;
         this.selectedCompany = null;
         this.pageState = 2;
         this.modeGroup.check(R.id.signingChooseNone);
         this.selectedNego = null;
         this.negoAddressView.setVisibility(View.GONE);
         this.requestRefresh();
      }

      // Dismissed in every branch, which closes the progress dialog that fetchSigningByQrAndCode
      // opened.
      this.progressDialog.dismiss();
   }

   private void unbindPhone() {
      (new DelMvpnBindPhoneTask(this.activity, (value) -> {
         this.onPayResult((String)value);
      })).execute(new String[0]);
   }

   /**
    * The prompt is titled with the lookup's message and has a rounded, centred text field. The
    * scanned code is captured in the confirm handler so the lookup can be retried with the typed
    * text.
    */
   private Dialog buildInputDialog(String code, String message) {
      ConfirmDialog dialog = new ConfirmDialog(this.activity);
      dialog.setTitle(message);
      CornerEditText input = new CornerEditText(this.activity);
      input.setCornerRadius(10);
      input.setStrokeWidth(3);
      input.setPadding(15, 15, 15, 15);
      input.setTextColor(ResourceUtils.getColor(this.activity, R.color.black));
      input.setBackgroundColor(ResourceUtils.getColor(this.activity, R.color.gray));
      input.setPadding(20, 20, 20, 20);
      input.setHint("請在此輸入");
      input.setHintTextColor(ResourceUtils.getColor(this.activity, R.color.darkHint));
      input.setGravity(Gravity.CENTER);
      dialog.addContent((View)input);
      dialog.addButton(ConfirmDialog.createTextView(this.activity, "確認", ResourceUtils.getColor(this.activity, R.color.dialogBlack)), (view, v) -> {
         this.onInputConfirm(input, code, view, v);
      });
      dialog.addButton(ConfirmDialog.createTextView(this.activity, "取消", ResourceUtils.getColor(this.activity, R.color.dialogBlack)), (view, v) -> {
         this.onInputCancel(view, v);
      });
      return dialog.getDialog();
   }

   /**
    * The prompt closes before the retry starts. An exception thrown while starting the retry is
    * logged, and the page stays as it is.
    */
   private void onInputConfirm(CornerEditText input, String code, Dialog dialog, View v) {
      dialog.dismiss();

      try {
         this.fetchSigningByQrAndCode(code, input.getText().toString());
      } catch (Exception ex) {
         Logger2.logException(ex);
      }

   }

   /**
    * Cancel abandons the lookup and returns to the scanner.
    */
   private void onInputCancel(Dialog dialog, View v) {
      dialog.dismiss();

      try {
         this.pageState = 8;
         this.requestRefresh();
      } catch (Exception ex) {
         Logger2.logException(ex);
      }

   }

   /**
    * Opens this app's details screen using a package: URI. On return, onCameraPermissionResult
    * checks the camera permission again.
    */
   private void openAppSettings(View view) {
      Uri packageUri = Uri.parse("package:" + requireContext().getPackageName());
      Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", packageUri);
      this.cameraPermissionLauncher.launch(intent);
   }

   /**
    * Changing the company clears the nego choice. The company line then reads name, the 單號 label
    * and the id: company X with id A1 gives "X - 單號 A1". Nego and task options are then set up for
    * that company.
    */
   private void setSelectedCompany(SigningBean company) {
      if (this.selectedCompany != company) {
         this.setSelectedNego((SigningNegoBean)null);
      }
      this.selectedCompany = company;
      String companyDesc = company.getCompanyName() + " - 單號 " + company.getId();
      this.companyNameView.setText(companyDesc);
      // A QR that names a route (negoSn set) can be paid only through a nego company; any other
      // company ends in the not-found dialog, which returns to the scanner.
      if (!company.isNego() && this.negoSn != -1) {
         Dialog dialog = MessageDialogs.showMessageWithButton(this.activity, "提示", "查無簽單", "確認", () -> {
            this.onNoSigningFound();
         });
         dialog.setCancelable(false);
         dialog.show();
      } else if (company.isNego()) {
         // The radios and route line are unlocked first, because an earlier company with a
         // matching route may have locked them.
         this.progressDialog.show();
         this.noNegoRadio.setEnabled(true);
         this.negoRadio.setClickable(true);
         this.negoAddressView.setClickable(true);
         GetSigningNego task = new GetSigningNego(this.accountId, company.getId(), new ResultTask.ResultListener<ArrayList<SigningNegoBean>>() {
            public void onSuccess(ArrayList<SigningNegoBean> success) {
               // With a required route, the list is searched for its serial. A match is selected,
               // and the none option, radio and route line are locked so the route cannot change.
               // The loop does not stop at a match, so when serials repeat the last match is kept.
               int matchNegoSn = SigningPaymentFragment.this.negoSn;
               if (matchNegoSn != -1) {
                  if (success != null && !success.isEmpty()) {
                     boolean flag = false;

                     for(int i = 0; i < success.size(); ++i) {
                        int sn = ((SigningNegoBean)success.get(i)).getNegoSn();
                        if (sn == matchNegoSn) {
                           SigningPaymentFragment.this.setSelectedNego((SigningNegoBean)success.get(i));
                           SigningPaymentFragment.this.noNegoRadio.setEnabled(false);
                           SigningPaymentFragment.this.negoRadio.setClickable(false);
                           SigningPaymentFragment.this.negoAddressView.setClickable(false);
                           SigningPaymentFragment.this.modeGroup.check(SigningPaymentFragment.this.negoRadio.getId());
                           flag = true;
                        }
                     }

                     // No route in the list matched the required serial; the dialog's button
                     // returns to the scanner.
                     if (!flag) {
                        Dialog dialog = MessageDialogs.showMessageWithButton(SigningPaymentFragment.this.activity, "提示", "查無簽單", "確認", () -> {
                           this.returnToScannerNoMatch();
                        });
                        dialog.setCancelable(false);
                        dialog.show();
                     }
                  } else {
                     Dialog dialog = MessageDialogs.showMessageWithButton(SigningPaymentFragment.this.activity, "提示", "查無簽單", "確認", () -> {
                        this.returnToScanner();
                     });
                     dialog.setCancelable(false);
                     dialog.show();
                  }
               } else {
                  // Without a required route, the nego radio is enabled only when the company has
                  // routes, and the list is kept for showNegoPage.
                  if (success != null && !success.isEmpty()) {
                     SigningPaymentFragment.this.negoRadio.setEnabled(true);
                     SigningPaymentFragment.this.negoRadio.setTextColor(Color.parseColor("#000000"));
                  } else {
                     SigningPaymentFragment.this.negoRadio.setEnabled(false);
                     int negoColor = Color.parseColor(GlobalState.darkMode ? "#A4A4A4" : "#D4D4D4");
                     SigningPaymentFragment.this.negoRadio.setTextColor(negoColor);
                  }

                  SigningPaymentFragment.this.negoBeans = success;
               }

               SigningPaymentFragment.this.progressDialog.dismiss();
            }

            private void returnToScannerNoMatch() {
               SigningPaymentFragment.this.pageState = 8;
               SigningPaymentFragment.this.requestRefresh();
            }

            private void returnToScanner() {
               SigningPaymentFragment.this.pageState = 8;
               SigningPaymentFragment.this.requestRefresh();
            }

            public void onFail(String error) {
               SigningPaymentFragment.this.progressDialog.dismiss();
               // Failure is reported only when a route is required; otherwise the nego option
               // keeps its state silently.
               if (SigningPaymentFragment.this.negoSn != -1) {
                  Dialog dialog = MessageDialogs.showMessageWithButton(SigningPaymentFragment.this.activity, "錯誤提示", error, "確認", () -> {
                     this.returnToScanner();
                  });
                  dialog.setCancelable(false);
                  dialog.show();
               }
            }
         });
         task.start();
      } else {
         // Non-nego companies get the nego option disabled and greyed with the same colour pair
         // used for other secondary text.
         this.negoRadio.setEnabled(false);
         int negoColor = Color.parseColor(GlobalState.darkMode ? "#A4A4A4" : "#D4D4D4");
         this.negoRadio.setTextColor(negoColor);
      }

      // The task choice appears only for task companies with a non-empty list. The count is at
      // least 1 inside this branch, so the arrow is set, and the first task is preselected so a
      // transaction carries a task without a visit to the task list.
      if (company.isTask() && company.getTask() != null && !company.getTask().isEmpty()) {
         this.taskLabel.setVisibility(View.VISIBLE);
         this.taskNameView.setVisibility(View.VISIBLE);
         int count = company.getTask().size();
         int shadow = count > 0 ? R.drawable.signing_yellow_shadow : 0;
         this.taskNameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, shadow, 0);
         this.setSelectedTask(company.getTask(0));
      } else {
         this.taskLabel.setVisibility(View.GONE);
         this.taskNameView.setVisibility(View.GONE);
         // Companies without tasks send a null task to UpdateSigningTask and StartTrans;
         // taskNameView keeps its old text but is hidden.
         this.setSelectedTask((SigningBean.SigningTask)null);
      }

   }

   /**
    * Keeps selectedNego, the radio group and the route line in step. A route from "A" to "B"
    * priced 350 reads "A → B，$350".
    */
   private void setSelectedNego(SigningNegoBean nego) {
      this.selectedNego = nego;
      if (nego == null) {
         this.modeGroup.check(R.id.signingChooseNone);
         this.negoAddressView.setVisibility(View.GONE);
      } else {
         this.modeGroup.check(R.id.signingNegoRadio);
         this.negoAddressView.setVisibility(View.VISIBLE);
         String details = nego.getOnAddr() + " → " + nego.getOffAddr() + "，$" + nego.getPrice();
         this.negoAddressView.setText(details);
      }

   }

   /**
    * A null task leaves taskNameView's text as it was; the caller hides the view in that case.
    */
   private void setSelectedTask(SigningBean.SigningTask task) {
      this.selectedTask = task;
      if (task != null) {
         this.taskNameView.setText(task.getName());
      }
   }

   /**
    * A route counts only while the nego radio is checked, so a nego kept in selectedNego under
    * none is neither priced nor sent.
    */
   private SigningNegoBean getCheckedNego() {
      return this.modeGroup.getCheckedRadioButtonId() == R.id.signingNegoRadio ? this.selectedNego : null;
   }

   private void onNoSigningFound() {
      this.pageState = 8;
      this.requestRefresh();
   }

   /**
    * Starts the signing transaction with the current payer, amount, company, checked nego and
    * task. When GlobalState.isOrderStageBusy holds, METER command 8, the warning message and METER
    * command 9 are sent, in that order, before the request.
    */
   private void startTransactionTask() {
      this.progressDialog.show();
      if (GlobalState.isOrderStageBusy()) {
         this.taskManager.sendStatusCmd("METER", "8");
         this.taskManager.showWarningMessage("載客除班");
         this.taskManager.sendStatusCmd("METER", "9");
      }

      StartTrans task = new StartTrans(this.workId, true, this.payerName, this.cashAmount, this.selectedCompany, this.getCheckedNego(), this.selectedTask, new ResultTask.ResultListener<String>() {
         // Success stores the id, resets paymentDone so polling runs, and opens confirm state 3.
         public void onSuccess(String transId) {
            transactionId = transId;
            paymentDone = false;
            scheduleTransResultPoll();
            // The cancel button only becomes available after 30 seconds.
            confirmBinding.titleText.setVisibility(View.INVISIBLE);
            (new Handler()).postDelayed(() -> {
               confirmBinding.titleText.setVisibility(View.VISIBLE);
            }, 30000L);
            pageState = 3;
            requestRefresh();
            progressDialog.dismiss();
         }

         // Failure shows the generic no-signing error and leaves the page unchanged; no poll
         // starts.
         public void onFail(String error) {
            Dialog dialog = MessageDialogs.showMessage(activity, "錯誤提示", "無簽單可用，請檢查乘客手機門號是否正確。");
            dialog.show();
            progressDialog.dismiss();
         }
      });
      task.start();
   }

   /**
    * Removing first keeps at most one poll queued on uiHandler, so each call restarts the
    * five-second wait instead of stacking runs.
    */
   private void scheduleTransResultPoll() {
      this.uiHandler.removeCallbacks(this.transResultPoller);
      this.uiHandler.postDelayed(this.transResultPoller, 5000L);
   }

   /**
    * Fed by the task manager's alert listener. A first value of "1" means success: a
    * non-cancelable dialog whose action goes home. Any other value shows the failure message and
    * returns to the amount page for qrType 7, or to the signing page otherwise. The third value is
    * not read.
    */
   private void onPayFinished(String orderId, String channel, boolean isCancelled) {
      if (orderId.equals("1")) {
         Dialog dialog = MessageDialogs.showMessageWithAction(this.activity, "交易成功", channel, () -> {
            this.navigateBack();
         });
         dialog.setCancelable(false);
         dialog.show();
      } else {
         Dialog dialog = MessageDialogs.showMessage(this.activity, "交易失敗", channel);
         dialog.show();
         if (this.qrType == 7) {
            this.pageState = 0;
         } else {
            this.pageState = 2;
         }

         this.requestRefresh();
      }

   }

   /**
    * Leaves for the activity's home screen rather than the previous one.
    */
   private void navigateBack() {
      this.activity.goHome();
   }

   /**
    * Nego rows show the route, a comma-grouped price, the company id and the memo. Colours follow
    * GlobalState.darkMode each time a row is bound.
    */
   public class NegoAdapter extends BaseListAdapter {
      public NegoAdapter(Context context) {
         super(context);
      }

      @Override
      public NegoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
         View view = LayoutInflater.from(this.context).inflate(R.layout.li_select_nego, parent, false);
         return new NegoViewHolder(view);
      }

      @Override
      public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
         this.bindNego((NegoViewHolder)viewHolder, position);
      }

      public void bindNego(NegoViewHolder holder, int position) {
         SigningNegoBean nego = (SigningNegoBean)this.getItem(position);
         String route = nego.getOnAddr() + " → " + nego.getOffAddr();
         holder.routeView.setText(route);
         // -1 and -16777216 are the ARGB ints of opaque white and opaque black, the same pair as
         // #FFFFFF and #000000 used elsewhere.
         int hintColor = GlobalState.darkMode ? -1 : -16777216;
         holder.routeView.setTextColor(hintColor);
         String price = "$" + this.formatPrice(String.valueOf(nego.getPrice()));
         holder.priceView.setText(price);
         int priceColor = GlobalState.darkMode ? -1 : -16777216;
         holder.priceView.setTextColor(priceColor);
         holder.companyIdView.setText("單號：" + nego.getCompanyId());
         int subColor = Color.parseColor(GlobalState.darkMode ? "#A4A4A4" : "#D4D4D4");
         holder.companyIdView.setTextColor(subColor);
         holder.memoView.setText("備註：" + nego.getMemo());
         holder.memoView.setTextColor(subColor);
      }

      /**
       * Commas are inserted every three digits, walking from the right so earlier insert positions
       * stay valid. "1234567" gets a comma at 4 and then at 1, giving "1,234,567"; "999" starts at
       * 0 and stays unchanged.
       */
      private String formatPrice(String price) {
         StringBuilder builder = new StringBuilder(price.replace("\\s+", ""));

         for(int i = price.length() - 3; i > 0; i -= 3) {
            builder.insert(i, ",");
         }

         return builder.toString();
      }

      class NegoViewHolder extends RecyclerView.ViewHolder {
         private TextView routeView;
         private TextView priceView;
         private TextView companyIdView;
         private TextView memoView;
         private ImageView iconView;

         NegoViewHolder(View itemView) {
            super(itemView);
            this.routeView = itemView.findViewById(R.id.negoRoute);
            this.priceView = itemView.findViewById(R.id.negoPrice);
            this.companyIdView = itemView.findViewById(R.id.negoCompany);
            this.memoView = itemView.findViewById(R.id.negoNote);
            this.iconView = itemView.findViewById(R.id.checkIcon);
         }
      }
   }

   /**
    * companyId marks the selected row. showCompanyPage sets it from the selected company on each
    * visit.
    */
   public class CompanyAdapter extends BaseListAdapter {
      private String companyId;

      public CompanyAdapter(Context context) {
         super(context);
      }

      @Override
      public CompanyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
         View view = LayoutInflater.from(this.context).inflate(R.layout.li_select_company, parent, false);
         return new CompanyViewHolder(view);
      }

      @Override
      public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
         this.bindCompany((CompanyViewHolder)viewHolder, position);
      }

      public void bindCompany(CompanyViewHolder holder, int position) {
         SigningBean company = (SigningBean)this.getItem(position);
         holder.nameView.setText(company.getCompanyName());
         int hintColor = GlobalState.darkMode ? -1 : -16777216;
         holder.nameView.setTextColor(hintColor);
         holder.idView.setText(company.getCompanyId());
         int idColor = Color.parseColor(GlobalState.darkMode ? "#A4A4A4" : "#D4D4D4");
         holder.idView.setTextColor(idColor);
         // 0 is View.VISIBLE and 4 is View.INVISIBLE. INVISIBLE keeps the icon's space, so
         // unselected rows keep the same layout.
         int visibility = company.getCompanyId().equals(this.companyId) ? 0 : 4;
         holder.checkView.setVisibility(visibility);
      }

      void setCompanyId(String id) {
         this.companyId = id;
      }

      class CompanyViewHolder extends RecyclerView.ViewHolder {
         private TextView nameView;
         private TextView idView;
         private ImageView checkView;

         CompanyViewHolder(View itemView) {
            super(itemView);
            this.nameView = itemView.findViewById(R.id.itemCompanyName);
            this.idView = itemView.findViewById(R.id.companyNumber);
            this.checkView = itemView.findViewById(R.id.checkIcon);
         }
      }
   }

   /**
    * Task rows show only the task name, coloured by GlobalState.darkMode at bind time.
    */
   public class TaskAdapter extends BaseListAdapter {
      public TaskAdapter(Context context) {
         super(context);
      }

      @Override
      public TaskViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
         View view = LayoutInflater.from(this.context).inflate(R.layout.li_select_task, parent, false);
         return new TaskViewHolder(view);
      }

      @Override
      public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
         this.bindTask((TaskViewHolder)viewHolder, position);
      }

      public void bindTask(TaskViewHolder holder, int position) {
         SigningBean.SigningTask task = (SigningBean.SigningTask)this.getItem(position);
         holder.nameView.setText(task.getName());
         int hintColor = GlobalState.darkMode ? -1 : -16777216;
         holder.nameView.setTextColor(hintColor);
      }

      class TaskViewHolder extends RecyclerView.ViewHolder {
         private TextView nameView;

         TaskViewHolder(View itemView) {
            super(itemView);
            this.nameView = itemView.findViewById(R.id.taskName);
         }
      }
   }
}
