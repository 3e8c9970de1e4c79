/*
 * Shows reservation work orders in a list: top-level groups from GlobalState.pointList appear as
 * tabs, and the current group's sub-services (ServiceGroup) appear as a row of buttons. Picking a
 * tab or button goes through setWorkId or selectService to refreshView and fetchView, which send a
 * numbered FileListRequest; onResponse drops any reply that is not the latest, then
 * parseReserveList refills reserveItems, which OrderAdapter displays. In the "deliver" group a
 * runnable on a background HandlerThread counts down and reloads the list 30 seconds after each
 * reply. A barcode scan sends its text to BarCodeService and switches the selected sub-service on
 * success, while loadReserveList posts a JSON request whose reply onComplete turns into a list
 * refresh or a detail screen. All these paths share currentGroup, services, selectedService and
 * lastShownService, and fetchView sends nothing until onResume has set resumed.
 */
package reserve;

import chat.ChatUtils;
import chat.MqttManager;

import app.binding.TabsRefreshListBinding;

import app.service.ServiceGroup;
import app.service.Service2;
import app.service.ServiceParser;

import app.state.GlobalState;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.MainApplication;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.JsonCallback;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.PostJsonTask;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.FileListRequest;
import com.zalsalix.onedrv.onedrive.chatting.item.ChatFileItem;
import com.zalsalix.onedrv.onedrive.chatting.utils.ChatManager;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

import app.dialog.MessageDialogs;
import app.dialog.ConfirmDialog;
import app.dialog.DialogUtils;

import app.net2.OrderAdapter;
import app.net2.Result;
import app.net2.ResourceUtils;

import app.delivery.BarCodeService;

import app.chat2.ChatHistoryTask;
import app.chat2.ChatTopicTask;
import app.chat2.TopicInfo;

import chat.store.ChatDatabase;

import app.log.ListParser;
import app.store.SvcJsonStore;

import app.analytics.CommandFactory;

import tabs.TabSelectListener;

import reserve.ReserveItem;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONException;
import org.json.JSONObject;

public class ReserveFragment extends BaseJsonFragment implements OrderAdapter.Callback, ReserveDetailFragment.ReserveListener {
    final String tag = ReserveFragment.class.getSimpleName();
    private Context context;
    private Activity activity;
    /**
     * Group and sub-service ids saved by restoreSelection, or recorded by initSelection;
     * initSelection applies them when pendingSelection is set.
     */
    private String currentGroupId;
    private String currentServiceId;
    /**
     * Set only when restoreSelection runs before onStart has loaded the groups, so that
     * initSelection applies the saved ids instead of the defaults.
     */
    private boolean pendingSelection = false;
    /**
     * Becomes true in onStart after the first successful initSelection; until then
     * restoreSelection only stores ids.
     */
    private boolean dataLoaded = false;
    private boolean initialized = false;
    OrderAdapter listAdapter;
    TabsRefreshListBinding binding;
    ServiceGroup selectedService;
    /**
     * Sub-service whose list was last shown; onResume compares it with selectedService by getValue
     * to decide whether to clear the stale list.
     */
    ServiceGroup lastShownService;
    /**
     * Backing list shared with listAdapter; it is changed in place, so the adapter sees each
     * change once notified.
     */
    ArrayList reserveItems;
    private DphTaskManager taskManager;
    /**
     * Sub-services of currentGroup, in the same index order as serviceButtons; highlightService
     * and findService depend on that alignment.
     */
    private ArrayList services;
    private Service2 currentGroup;
    private ArrayList groupNames;
    /**
     * Gate for fetchView: set in onResume and cleared in onPause, so requests made while paused
     * are dropped.
     */
    boolean resumed = false;
    private ActivityResultLauncher<String> permissionLauncher;
    private ActivityResultLauncher<Intent> settingsLauncher;
    /**
     * True while the current group's svcId is "deliver"; it makes onResponse restart the 30-second
     * auto-refresh countdown.
     */
    boolean deliverMode = false;
    Button[] serviceButtons;
    /**
     * Background thread and handler that run countdownTask; onPause clears its queue and onDestroy
     * quits the thread.
     */
    HandlerThread refreshThread;
    Handler refreshHandler;

    /**
     * Main-thread handler used by fetchView to show the refreshing state; onPause clears it.
     */
    Handler uiHandler;

    /**
     * Static, so it is shared by every instance; each fetchView increments it, and onResponse
     * ignores replies tagged with an older number.
     */
    static int requestCounter;

    /**
     * Offers the group names in a dialog; choosing index i moves the tab layout to tab i, and the
     * tab listener then calls setWorkId. This relies on groupNames and the tabs both being built
     * from GlobalState.pointList in the same order.
     */
    View.OnClickListener serviceMenuListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("請選擇預約服務");
            builder.setItems((CharSequence[]) groupNames.toArray(new CharSequence[groupNames.size()]),
                    (dialogInterface, i) -> binding.tabLayout.setCurrentTab(i));
            builder.show();
        }
    };
    /**
     * Wall-clock time in milliseconds after which countdownTask reloads the list.
     */
    long refreshDeadline = 0;

    /**
     * Takes a wrapper JSON with view, stGroup, svcId and json keys, built by loadReserveList. For
     * "list" it switches to the named group and sub-service, then fills the list straight from the
     * embedded payload. For "detail" it attaches the matching listSvcId entry from the account
     * JSON as svcJson and opens ReserveDetailFragment with this fragment as its listener. It is
     * synchronized with fetchView and parseReserveList because it is called from a request
     * callback.
     */
    @Override
    public synchronized void onComplete(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            String view = jsonObject.getString("view");
            String stGroup = jsonObject.getString("stGroup");
            String svcId = jsonObject.getString("svcId");
            JSONObject json = jsonObject.getJSONObject("json");
            Log.d("RESERVE_CHANGE_VIEW", json.toString());
            if (view.equals("list")) {
                currentGroup = findGroup(svcId);
                setStateGroup(stGroup);
                // selectService also calls refreshView, which (when resumed) sends a new request
                // and clears the list, so the payload applied below may later be replaced by that
                // reply.
                selectService(selectedService);
                reserveItems.clear();
                applyUpdateJson(json.toString());
                lastShownService = selectedService;
            } else if (view.equals("detail")) {
                JSONObject account_json = new JSONObject(getAccountToken());

                // Only the first listSvcId entry whose svcId matches is attached, because of the
                // break.
                for (int i = 0; i < account_json.getJSONArray("listSvcId").length(); i++) {
                    if (account_json.getJSONArray("listSvcId").getJSONObject(i).getString("svcId").equals(svcId)) {
                        json.put("svcJson", account_json.getJSONArray("listSvcId").getJSONObject(i));
                        break;
                    }
                }
                ReserveDetailFragment detailFragment = ReserveDetailFragment.newInstance(json);
                detailFragment.setListener(this);
                ((MainActivity) getActivity()).openFragment(detailFragment);
            }


        } catch (JSONException e) {
            // A missing key or malformed JSON ends the method here, so neither the list nor a
            // detail screen is shown.
            e.printStackTrace();
        }

    }

    /**
     * Linear search of the current group's sub-services by stGroup.
     */
    private boolean hasService(String value) {
        for (int j = 0; j < services.size(); j++) {
            if (((ServiceGroup) services.get(j)).getStGroup().equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Linear search of all groups by svcId.
     */
    private boolean hasGroup(String value) {
        for (int j = 0; j < GlobalState.pointList.size(); j++) {
            if (((Service2) GlobalState.pointList.get(j)).getSvcId().equals(value)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds the self-reposting countdown that runs on refreshHandler. Before the deadline it
     * shows the whole seconds left and reposts itself after 500 ms. Once the deadline has passed
     * it reloads the current selection and stops; the next reply in deliver mode sets a new
     * deadline and posts a fresh task, which keeps the cycle going. Label updates go through
     * textTwo.post because this runs off the main thread.
     */
    private Runnable countdownTask() {
        return new Runnable() {

            private void showUpdatingText() {
                binding.textTwo.setText("更新中");
            }

            private void showCountdownText(int seconds) {
                binding.textTwo.setText(String.format("%d秒後更新", seconds));
            }

            @Override
            public void run() {
                long deadline = refreshDeadline;
                if (System.currentTimeMillis() > deadline) {

                    if (currentGroup != null && selectedService != null) {
                        // Drops any queued countdown runs so that only one loop exists while the
                        // reload is in flight.
                        refreshHandler.removeCallbacksAndMessages(null);
                        refreshView(currentGroup, selectedService);

                        binding.textTwo.post(() -> showUpdatingText());
                    }
                } else {

                    // Integer division truncates: with 12,750 ms left the label shows 12, and with
                    // 999 ms left it shows 0.
                    int leftSec = (int) ((deadline - System.currentTimeMillis()) / 1000);

                    binding.textTwo.post(() -> showCountdownText(leftSec));

                    // Polling every 500 ms keeps the seconds label within about half a second of
                    // the real time left.
                    refreshHandler.postDelayed(this, 500);
                }

            }
        };
    }

    /**
     * fetchView may run on the refresh thread, so the list and adapter are cleared on the UI
     * thread.
     */
    private void postReset() {
        activity.runOnUiThread(() -> clearAndReload());
    }

    /**
     * Colours each button by comparing its sub-service's getValue with the given one;
     * serviceButtons is indexed by position in services, so both must come from the same group.
     */
    private void highlightService(ServiceGroup service) {
        for (int i = 0; i < services.size(); i++) {
            if (service.getValue().equals(((ServiceGroup) services.get(i)).getValue())) {
                serviceButtons[i].setBackgroundColor(ResourceUtils.getColor(context, R.color.select_button));
            } else {
                serviceButtons[i].setBackgroundColor(ResourceUtils.getColor(context, R.color.unselect_button));
            }
        }
    }

    /**
     * Returns the last sub-service whose stGroup matches, because the loop does not break, or null
     * when none matches or the list is empty.
     */
    private ServiceGroup findService(String value) {
        ServiceGroup service = null;
        if (services.isEmpty()) {
            return null;
        }
        for (int j = 0; j < services.size(); j++) {
            if (((ServiceGroup) services.get(j)).getStGroup().equals(value)) {
                service = (ServiceGroup) services.get(j);
            }
        }
        return service;
    }

    /**
     * Master account JSON from SvcJsonStore; groups are parsed from it, and detail views read its
     * listSvcId entries.
     */
    private String getAccountToken() {
        SvcJsonStore account = SvcJsonStore.getInstance(context);
        return account.getMasterJson();
    }

    /**
     * Returns the last group with this svcId, or null when none matches or no groups are loaded.
     */
    private Service2 findGroup(String value) {

        Service2 bookService = null;
        if (GlobalState.pointList.isEmpty()) {
            return null;
        }
        for (int i = 0; i < GlobalState.pointList.size(); i++) {
            if (((Service2) GlobalState.pointList.get(i)).getSvcId().equals(value)) {
                bookService = (Service2) GlobalState.pointList.get(i);
            }
        }
        return bookService;

    }

    /**
     * Uses the already loaded global groups, or parses them from the master account JSON when none
     * are loaded.
     */
    private ArrayList loadGroups() {
        if (GlobalState.pointList.isEmpty()) {
            return ServiceParser.parseServices(getAccountToken());
        }
        return GlobalState.pointList;
    }

    private ArrayList collectGroupNames(ArrayList<Service2> source) {
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < source.size(); i++) {
            names.add(source.get(i).getSvcName());
        }
        return names;
    }

    /**
     * Defaults to the first group and its first sub-service, so it needs at least one group whose
     * first entry has at least one sub-service. When pendingSelection is set, it applies the saved
     * group id first, then the saved sub-service id. If the saved group is not found, the saved
     * sub-service is looked up in the first group's services. Without a pending selection, it
     * records the defaults as the current ids.
     */
    private void initSelection() {
        GlobalState.pointList = loadGroups();
        groupNames = collectGroupNames(GlobalState.pointList);
        currentGroup = (Service2) GlobalState.pointList.get(0);
        services = currentGroup.getGroups();
        selectedService = (ServiceGroup) services.get(0);
        lastShownService = selectedService;
        if (pendingSelection) {
            currentGroup = findGroup(currentGroupId);
            if (currentGroup != null) {
                services = currentGroup.getGroups();
                selectedService = (ServiceGroup) services.get(0);
                lastShownService = selectedService;
            }

            ServiceGroup tempService = findService(currentServiceId);
            if (tempService != null) {
                selectedService = tempService;
                lastShownService = selectedService;
            }
        } else {
            currentGroupId = currentGroup.getSvcId();
            currentServiceId = selectedService.getStGroup();
        }
    }

    /**
     * Empties the list, tells the adapter, and scrolls to the top; the reply to the request that
     * triggered this refills it.
     */
    private void clearAndReload() {
        reserveItems.clear();
        listAdapter.notifyDataSetChanged();
        binding.list.scrollToPosition(0);
    }

    /**
     * Caches the context and activity used throughout, and takes the task manager from the
     * application object, which must be a MainApplication.
     */
    @Override
    public void onAttach(Context context) {
        Log.d(tag, "RESERVE FRAGMENT ATTACHED");
        super.onAttach(context);
        this.context = context;
        activity = getActivity();
        MainApplication app = (MainApplication) activity.getApplication();
        taskManager = app.getTaskManager();
    }

    /**
     * Selects the last sub-service whose stGroup equals value; if none matches, selectedService
     * stays as it was and is only re-highlighted.
     */
    @Override
    public void setStateGroup(String value) {
        for (int j = 0; j < services.size(); j++) {
            if (value.equals(((ServiceGroup) services.get(j)).getStGroup())) {
                selectedService = (ServiceGroup) services.get(j);
            }
        }
        highlightService(selectedService);

    }

    /**
     * The refresh thread starts here and lives until onDestroy, so the countdown can be posted
     * from onResume and onResponse at any point in between.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        refreshThread = new HandlerThread("reserve_refresh_thread");
        refreshThread.start();
        refreshHandler = new Handler(refreshThread.getLooper());
        uiHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(tag, "CREATED VIEW");
        binding = TabsRefreshListBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    /**
     * Detaches the adapter's callback to this fragment, then stops the countdown thread.
     */
    @Override
    public void onDestroy() {
        if (listAdapter != null) {
            listAdapter.setCallback((OrderAdapter.Callback)null);
        }
        refreshThread.quit();
        refreshThread.interrupt();
        Log.d(tag, "RESERVE FRAGMENT DESTROYED");
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        taskManager = null;
    }


    /**
     * Drops queued countdown and UI runnables and clears resumed, so fetchView ignores calls until
     * the next onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        logState("onPause");
        refreshHandler.removeCallbacksAndMessages(null);
        uiHandler.removeCallbacksAndMessages(null);
        resumed = false;

    }

    /**
     * Returns whether the camera permission is already granted; if not, it starts the system
     * request, whose answer arrives later in onCameraPermission.
     */
    private boolean checkCameraPermission() {
        int perms = androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA);
        boolean granted = perms == PackageManager.PERMISSION_GRANTED;
        if (!granted) {
            permissionLauncher.launch(Manifest.permission.CAMERA);
        }
        return granted;
    }

    /**
     * Called on return from the app settings screen: it checks again and opens the scanner if the
     * permission is now granted, otherwise it asks once more.
     */
    private void onPermissionResult(ActivityResult result) {
        if (checkCameraPermission()) {
            openScanner();
        }
    }

    /**
     * Opens this app's system details page through settingsLauncher, so that returning from it
     * runs onPermissionResult.
     */
    private void openAppSettings() {
        Uri uri = Uri.parse("package:" + requireContext().getPackageName());
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
        settingsLauncher.launch(intent);
    }

    /**
     * On refusal, a dialog explains that scanning needs the camera and offers the settings page or
     * a plain return.
     */
    private void onCameraPermission(Boolean isGranted) {
        if (isGranted) {
            openScanner();
        } else {
            MessageDialogs.showDialog(context,
                    "請求權限",
                    "如果要使用掃條碼，則需要使用相機權限",
                    "前往設定",
                    () -> openAppSettings(),
                    "返回",
                    () -> { }
            ).show();
        }
    }

    private void enableButton() {
        binding.actionButton.setEnabled(true);
    }

    /**
     * The scan button is disabled for one second to absorb repeated taps before the permission
     * check or the scanner dialog appears.
     */
    private void onScanClick(View view) {
        binding.actionButton.setEnabled(false);

        binding.getRoot().postDelayed(() -> enableButton(), 1000);

        if (checkCameraPermission()) {
            openScanner();
        }
    }

    /**
     * Posts a debug JSON naming this fragment and the lifecycle state on the default EventBus.
     */
    private void logState(String state) {
        JSONObject json = new JSONObject();
        try {
            json.put("Fragment", "ReserveFragment2");
            json.put("state", state);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        org.greenrobot.eventbus.EventBus.getDefault().post(CommandFactory.buildDebugJson("dbg", "ggs", "UI", json, false, false));

    }

    /**
     * Handles a list reply only when its number matches the latest requestCounter. For example, if
     * requests 5 and 6 are in flight and 5 answers after 6 was sent, reply 5 is ignored
     * completely. In deliver mode it restarts the countdown 30 seconds ahead. A FAIL status with a
     * non-empty status_msg shows that message; an OK status updates the scan button's visibility
     * and may show a one-time alert. The list is parsed in all cases.
     */
    private void onResponse(int number, ServiceGroup selected, Object reply) {
        String data = (String) reply;
        // only the latest request updates the list
        if (number == requestCounter) {

            if (binding != null) {
                binding.refreshLayout.setRefreshing(false);
            }
            if (deliverMode) {

                refreshDeadline = System.currentTimeMillis() + 30*1000;
                refreshHandler.removeCallbacksAndMessages(null);
                refreshHandler.post(countdownTask());
            }

            try {

                JSONObject json = new JSONObject(data);
                String status = json.getString("status");
                if ("FAIL".equals(status)) {
                    String statusMsg = json.getString("status_msg");
                    if (!statusMsg.equals("")) {

                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                        alertDialog.setMessage(statusMsg);
                        alertDialog.setPositiveButton("知道了", (dialog, whichButton) -> {
                            dialog.dismiss();
                        });
                        DialogUtils.setup(alertDialog.create()).show();
                    }

                } else if (!"ERR".equals(status) && "OK".equals(status)) {

                    json.put("stGroup", selected.getStGroup());
                    boolean showTopBarcode = json.optBoolean("showTopBarcode");
                    binding.actionButton.setVisibility(showTopBarcode ? View.VISIBLE : View.GONE);

                    String alert_msg = json.optString("alert_msg");
                    String svcId = json.optString("svcId");
                    // The alert appears only once per svcId, because the svcId is added to
                    // GlobalState's tag set after it is shown.
                    if (!alert_msg.isEmpty() && !svcId.isEmpty()) {
                        if (!GlobalState.hasTag(svcId)) {
                            MessageDialogs.showMessage(activity, "通知", alert_msg).show();
                            GlobalState.addTag(svcId);
                        }
                    }

                }


            } catch (JSONException e) {
                e.printStackTrace();
            } finally {

                // Runs even after a FAIL status or a JSON error; parseReserveList catches
                // malformed data itself and then leaves the list unchanged.
                parseReserveList(data);
                listAdapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Builds a non-cancelable dialog holding a ZXing scanner view 600 px high. The camera starts
     * when the dialog is shown and stops in the dismiss listener, so it is released whether the
     * dialog closes by a scan or by the cancel button.
     */
    private void openScanner() {
        ConfirmDialog dialog = new ConfirmDialog(context);
        dialog.setTitle("掃碼");
        ZXingScannerView scannerView = new ZXingScannerView(context);
        scannerView.setForegroundGravity(Gravity.CENTER);
        LinearLayout.LayoutParams scannerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 600);
        scannerView.setLayoutParams(scannerParams);

        dialog.addContent(scannerView);
        View cancelButton = ConfirmDialog.createTextView(context,
                "取消", ResourceUtils.getColor(context, R.color.btn_cancel));
        cancelButton.setOnClickListener(v -> {
            dialog.getDialog().dismiss();
        });
        // The cancel view's own click listener and the dialog button listener both just dismiss,
        // and the dismiss listener then stops the camera.
        dialog.addButton(cancelButton, (dialogInterface, view) -> {
            dialog.getDialog().dismiss();
        });
        dialog.getDialog().setOnShowListener(dialogInterface -> startScanner(scannerView, dialog, dialogInterface));
        dialog.getDialog().setOnDismissListener(dialogInterface -> scannerView.stopCamera());
        dialog.setCancelable(false);
        dialog.show();

    }

    /**
     * Sends the scanned text to a background request, then dismisses the dialog, which stops the
     * camera.
     */
    private void onScanned(ConfirmDialog dialog, com.google.zxing.Result result) {
        String rawResult = result.getText();
        fetchInBackground(rawResult);
        dialog.getDialog().dismiss();
    }

    /**
     * The camera starts only once the dialog is on screen, and each decoded result is passed to
     * onScanned.
     */
    private void startScanner(ZXingScannerView scannerView, ConfirmDialog dialog, DialogInterface dialogInterface) {
        scannerView.startCamera();

        scannerView.setResultHandler(results -> {
            onScanned(dialog, results);
        });

    }

    /**
     * Runs on the thread started by fetchInBackground, so the selection change and reload are
     * posted to the main thread. The returned value only satisfies fold.
     */
    private Object onRequestSuccess(BarCodeService.BarCodeResult value) {
        new Handler(Looper.getMainLooper()).post(() -> {
            setStateGroup(value.getStGroup());
            refreshView(currentGroup, selectedService);
        });
        return value;
    }

    /**
     * Shows the error text carried by the failed Result in a message dialog.
     */
    private void showError(Result result) {
        String errorMsg = (String) result.errorOrNull();
        MessageDialogs.showMessage(context, "錯誤", errorMsg).show();
    }

    /**
     * Posts the error dialog to the main thread and returns the error string for fold.
     */
    private Object onRequestError(Result result, String error) {

        new Handler(Looper.getMainLooper()).post(() -> showError(result));
        return error;
    }

    /**
     * Sends the scanned text together with the selected sub-service's stGroup; fold then routes
     * the Result to the success or error handler.
     */
    private void requestReserve(String data) {
        Result<BarCodeService.BarCodeResult> requestResult = new BarCodeService().requestBarCode("", data, selectedService.getStGroup());
        requestResult.fold(result -> onRequestSuccess(result),
                error -> onRequestError(requestResult, error));

    }

    /**
     * Each scan starts its own plain thread for the request.
     */
    private void fetchInBackground(String data) {
        new Thread(() -> requestReserve(data)).start();
    }

    /**
     * Opens MenuFragment; its trigger, titleText, is visible only while the group's svcId is
     * "bookCar".
     */
    private void openBookCar(View view) {
        ((MainActivity)activity).openFragment(new MenuFragment());
    }

    /**
     * Resets every button to the unselected colour and marks the clicked one before selectService,
     * which highlights again by value and reloads the list.
     */
    private void onServiceClick(ServiceGroup service, View view) {

        for (int i = 0; i < serviceButtons.length; i++) {
            serviceButtons[i].setBackgroundColor(ResourceUtils.getColor(context, R.color.unselect_button));
        }
        view.setBackgroundColor(ResourceUtils.getColor(context, R.color.select_button));
        selectService(service);

    }

    private void bindServiceButton(Button button, ServiceGroup service) {
        button.setOnClickListener(v -> onServiceClick(service, v));
    }

    /**
     * Replaces serviceButtons and clears the layout, then adds one button per sub-service,
     * labelled with getValue, in list order. Each click listener captures its own sub-service.
     */
    private void buildServiceButtons(Context context, LinearLayout layout, ArrayList<ServiceGroup> services) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        serviceButtons = new Button[services.size()];
        layout.removeAllViews();
        for (int i = 0; i < services.size(); i++) {
            serviceButtons[i] = new Button(context);
            serviceButtons[i].setPadding(5, 0, 5, 0);
            serviceButtons[i].setLayoutParams(layoutParams);
            serviceButtons[i].setText(services.get(i).getValue());
            serviceButtons[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
            serviceButtons[i].setTextColor(ResourceUtils.getColor(context, R.color.button_text));
            bindServiceButton(serviceButtons[i], services.get(i));
            layout.addView(serviceButtons[i]);
        }
    }

    /**
     * Pull-to-refresh action; it does nothing without a selection, and fetchView drops it while
     * paused.
     */
    private void reloadCurrent() {
        if (currentGroup != null && selectedService != null) {
            refreshView(currentGroup, selectedService);
        }
    }

    /**
     * Creates a new item list and adapter each time it runs; setupView calls it on every onStart,
     * so the list starts empty after each start.
     */
    private void setupList() {
        binding.refreshLayout.setOnRefreshListener(() -> reloadCurrent());

        LinearLayoutManager mlayoutManager = new LinearLayoutManager(context);
        mlayoutManager.setOrientation(RecyclerView.VERTICAL);
        reserveItems = new ArrayList();

        listAdapter = new OrderAdapter(reserveItems);
        listAdapter.setGroups(GlobalState.pointList);
        listAdapter.setContext(context);

        listAdapter.setCallback((OrderAdapter.Callback)this);
        binding.list.setHasFixedSize(true);
        binding.list.setLayoutManager(mlayoutManager);
        binding.list.setAdapter(listAdapter);

        binding.list.setBackgroundColor(ResourceUtils.getColor(activity, R.color.unselect_button));
    }

    /**
     * Tab names come from the global groups in index order, so tab position maps directly to
     * GlobalState.pointList. Selecting or reselecting a tab switches groups through setWorkId;
     * only selection checks first that the list is not empty.
     */
    private void setupTabs() {
        ArrayList<String> tabNames = new ArrayList<>();
        for (int i = 0; i < GlobalState.pointList.size(); i++) {
            tabNames.add(((Service2) GlobalState.pointList.get(i)).getSvcName());
        }
        binding.tabLayout.setData(tabNames);
        binding.tabLayout.setOnTabSelectListener(new TabSelectListener() {
            @Override
            public void onTabSelected(int position) {
                if (GlobalState.pointList.isEmpty()) {
                    return;
                }
                setWorkId(((Service2) GlobalState.pointList.get(position)).getSvcId());
            }

            @Override
            public void onTabReselected(int position) {
                setWorkId(((Service2) GlobalState.pointList.get(position)).getSvcId());
            }
        });

    }

    /**
     * Needs currentGroup to be set, which onStart ensures before calling it. The countdown label
     * is hidden unless the group's svcId is "deliver".
     */
    private void setupView() {
        setupList();
        updateServiceButtons(currentGroup);
        setupTabs();
        binding.iconImage.setOnClickListener(serviceMenuListener);
        if (!currentGroup.getSvcId().equals("deliver")) {
            binding.textTwo.setVisibility(View.GONE);
        }
    }

    /**
     * With no groups loaded yet, it shows the placeholder layout and returns without setting
     * dataLoaded, so the next start tries again. The selection is initialised once, but the view
     * is rebuilt on every start.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!dataLoaded) {
            if (GlobalState.pointList.isEmpty()) {
                binding.layoutB.setVisibility(View.GONE);
                binding.layoutC.setVisibility(View.VISIBLE);
                return;
            }
            binding.layoutB.setVisibility(View.VISIBLE);
            binding.layoutC.setVisibility(View.GONE);
            initSelection();
            dataLoaded = true;
        }
        setupView();
    }

    @Override
    public void onStop() {
        Log.d(tag, "RESERVE FRAGMENT STOPPED");
        super.onStop();
    }

    /**
     * The tab layout is reset to its first tab before the state is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (binding != null) {
            binding.tabLayout.setCurrentTab(0);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Registers both result launchers and wires the title text to the menu screen and the action
     * button to the scanner flow.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        settingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> onPermissionResult(result));
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                isGranted -> onCameraPermission(isGranted));
        binding.titleText.setOnClickListener(v -> openBookCar(v));
        binding.actionButton.setOnClickListener(v -> onScanClick(v));
    }

    /**
     * setWorkId moves to the group and selects its first sub-service, which also sends a request.
     * The argument to setStateGroup is read afterwards, so it re-highlights that same sub-service,
     * and refreshView then sends another request.
     */
    private void reloadSelection() {
        setWorkId(currentGroup.getSvcId());
        setStateGroup(selectedService.getStGroup());
        refreshView(currentGroup, selectedService);
    }

    /**
     * Rebuilds the buttons for the group, then marks the one whose stGroup matches
     * selectedService; with no selection, every button stays unselected.
     */
    private void updateServiceButtons(Service2 group) {
        ArrayList<ServiceGroup> servicesTemp = group.getGroups();
        buildServiceButtons(context, binding.layoutA, servicesTemp);
        for (int i = 0; i < serviceButtons.length; i++) {
            serviceButtons[i].setBackgroundColor(ResourceUtils.getColor(activity, R.color.unselect_button));
            if (selectedService == null)
                continue;
            if (servicesTemp.get(i).getStGroup().equals(selectedService.getStGroup())) {
                serviceButtons[i].setBackgroundColor(ResourceUtils.getColor(context, R.color.select_button));
            }
        }
    }

    /**
     * Re-enables paging in the adapter, since a new sub-service starts from its first page, then
     * reloads its list.
     */
    private void selectService(ServiceGroup service) {
        highlightService(service);
        selectedService = service;
        listAdapter.setLoadDisabled(false);
        refreshView(currentGroup, service);
    }

    /**
     * Does nothing for a null group. Otherwise it sets deliverMode and the visibility of the
     * countdown and title labels from the svcId. It then looks the group up again by svcId in the
     * global list (the last match wins), rebuilds the buttons, and selects the given sub-service,
     * which reloads the list.
     */
    private void showGroup(Service2 bookService, ServiceGroup service) {


        if (bookService == null) {
            return;
        }
        String value = bookService.getSvcId();
        if (value.equals("deliver")) {
            deliverMode = true;
            binding.textTwo.setVisibility(View.VISIBLE);
        } else {
            deliverMode = false;
            binding.textTwo.setVisibility(View.GONE);

        }
        if (value.equals("bookCar")) {
            binding.titleText.setVisibility(View.VISIBLE);
        } else {
            binding.titleText.setVisibility(View.GONE);
        }
        for (int j = 0; j < GlobalState.pointList.size(); j++) {
            if (value.equals(((Service2) GlobalState.pointList.get(j)).getSvcId())) {
                bookService = (Service2) GlobalState.pointList.get(j);
            }
        }
        if (bookService != null) {
            services = bookService.getGroups();
            updateServiceButtons(bookService);
            selectService(service);
        }
    }

    /**
     * Sets resumed before anything else so that the reloads below are not dropped. In deliver mode
     * the countdown starts 30 seconds ahead. A list left over from a different sub-service is
     * cleared. After the next layout pass the group is redrawn or the selection reloaded.
     */
    @Override
    public void onResume() {
        super.onResume();
        logState("onResume");
        resumed = true;

        if (GlobalState.pointList.isEmpty()) {
            return;
        }
        if (currentGroup.getSvcId().equals("deliver")) {
            refreshDeadline = System.currentTimeMillis() + 30*1000;
            refreshHandler.post(countdownTask());
        } else {
            binding.textTwo.setVisibility(View.GONE);

        }
        if (!lastShownService.getValue().equals(selectedService.getValue())) {
            postReset();
            lastShownService = selectedService;
        }

        binding.tabLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                if (selectedService == null) {
                    reloadSelection();
                } else {
                    showGroup(currentGroup, selectedService);
                }
                // The listener removes itself after its first call, so each resume restores the
                // group only once.
                binding.tabLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        // The shared chat counter is reset to zero on each resume.
        GlobalState.getChatCountLive().setValue(0);

    }

    @Override
    public void setDetailResponse(String value) {
    }

    /**
     * Paging callback from the adapter: it looks up the group by svcId (the last match wins, or
     * null) and requests the page after lastWid. A non-empty cursor means fetchView does not clear
     * the existing list first.
     */
    @Override
    public void onAction(String svcId, String lastWid) {
        Service2 group = null;
        for (int i = 0; i < GlobalState.pointList.size(); i++) {
            if (((Service2) GlobalState.pointList.get(i)).getSvcId().equals(svcId)) {
                group = (Service2) GlobalState.pointList.get(i);
            }
        }
        fetchView(group, selectedService, lastWid);
    }

    /**
     * Sets deliverMode and the label visibility from the svcId, then picks the last group with
     * that svcId. With no match, currentGroup keeps its previous value, and the method returns
     * only if that value is null. The group's first sub-service is then selected, which needs the
     * group to have at least one.
     */
    @Override
    public void setWorkId(String value) {
        deliverMode = value.equals("deliver");
        binding.textTwo.setVisibility(deliverMode ? View.VISIBLE : View.GONE);
        binding.titleText.setVisibility(value.equals("bookCar") ? View.VISIBLE : View.GONE);
        for (int i = 0; i < GlobalState.pointList.size(); i++) {
            if (value.equals(((Service2) GlobalState.pointList.get(i)).getSvcId())) {
                currentGroup = (Service2) GlobalState.pointList.get(i);
            }
        }
        if (currentGroup == null) {
            return;
        }
        services = currentGroup.getGroups();
        updateServiceButtons(currentGroup);
        selectService((ServiceGroup) currentGroup.getGroups().get(0));
    }

    /**
     * Merges a page of items. If the page's first wid is already in the list and the status is
     * FAIL or OK, that item and everything after it are removed. The list is then emptied unless
     * the adapter requested a further page, and the page is appended. Example: list [a,b,c,d],
     * page [c,e] with status OK gives [a,b] then [a,b,c,e]; without a paging request the result is
     * [c,e].
     */
    private void applyUpdateJson(String data) {
        try {

            Log.d("Reserve",data);
            JSONObject json = new JSONObject(data);
            String status = json.getString("status");
            ArrayList<ReserveItem> items = ListParser.parseList(new JSONObject(data));

            // drop the updated item and everything after it before appending the new page
            if (!items.isEmpty()) {
                String cmpId = items.get(0).getWid();
                for (int i = 0; i < reserveItems.size(); i++) {
                    ReserveItem item = (ReserveItem)reserveItems.get(i);
                    if (item.getWid().equals(cmpId)) {
                        if (status.equals("FAIL") || status.equals("OK")) {

                            while (reserveItems.size() > i) {
                                reserveItems.remove(i);
                            }

                        }
                        break;
                    }
                }
            }

            // Without a pending paging request, the page replaces the list instead of extending
            // it.
            if (!listAdapter.getLoadRequested()) {
                reserveItems.clear();
            }
            reserveItems.addAll(items);

            listAdapter.setCategory(json.optString("svcId"));
            listAdapter.setSubCategory(json.optString("stGroup"));
            listAdapter.setLoadRequested(false);
            // An empty page turns off further paging until selectService enables it again.
            if (items.isEmpty()) {
                listAdapter.setLoadDisabled(true);
            }

            if (listAdapter.getItemCount() == 0) {
                binding.textOne.setVisibility(View.VISIBLE);
                binding.list.setVisibility(View.GONE);

            } else {

                binding.textOne.setVisibility(View.GONE);
                binding.list.setVisibility(View.VISIBLE);

            }
        } catch (JSONException e) {
            e.printStackTrace();

        }

    }

    /**
     * Fills the list from a reply. An empty string clears the list and shows the empty text; the
     * caller then notifies the adapter. It marks the sub-service named by the reply as last shown.
     * Each accepted item gets its chat room checked, and a chat topic request is started when the
     * stored room lacks a url or remote id. The top-section text is shown only when present. A
     * missing svcId or stGroup key leaves the list unchanged.
     */
    private synchronized void parseReserveList(String data) {

        try {
            Log.d("Reserve",data);
            if (data.isEmpty()) {
                reserveItems.clear();
                binding.textOne.setVisibility(View.VISIBLE);
                binding.list.setVisibility(View.GONE);
                return;
            }
            JSONObject json = new JSONObject(data);

            String topSection = json.optString("show_top_section");
            String categoryName = json.getString("svcId");
            String subCategoryName = json.getString("stGroup");
            for (int j = 0; j < services.size(); j++) {
                if (((ServiceGroup) services.get(j)).getStGroup().equals(subCategoryName)) {
                    lastShownService = (ServiceGroup) services.get(j);
                }
            }

            ArrayList<ReserveItem> rawItems = ListParser.parseList(new JSONObject(data));
            for (int i = 0; i < rawItems.size(); i++) {
                ReserveItem rawItem = rawItems.get(i);
                if (rawItem.getStatus().equals("accepted")) {
                    // Each accepted item opens its own database connection and closes it after the
                    // checks.
                    ChatDatabase database = new ChatDatabase(activity);
                    database.open();
                    ChatFileItem chatFile = database.getRoomByWorkId(rawItem.getWid(), false);
                    if (chatFile.getUrl().isEmpty() || chatFile.getRemoteId().isEmpty()) {
                        openChatRoom(rawItem.getWid(), rawItem.getDescription());
                    }
                    // For this one fixed work id, chat history is also fetched on every parse.
                    if (rawItem.getWid().equals("A2TIJ5PFBCAR6S6A")) {

                        fetchItem("A2TIJ5PFBCAR6S6A");
                    }


                    database.close();

                }

            }

            binding.textThree.setText(topSection);
            binding.textThree.setVisibility(topSection.isEmpty() ? View.GONE : View.VISIBLE);

            // As in applyUpdateJson, the reply replaces the list unless the adapter requested a
            // further page.
            if (!listAdapter.getLoadRequested()) {
                reserveItems.clear();
            }
            reserveItems.addAll(rawItems);

            listAdapter.setCategory(categoryName);
            listAdapter.setSubCategory(subCategoryName);
            listAdapter.setLoadRequested(false);
            if (rawItems.isEmpty()) {
                listAdapter.setLoadDisabled(true);
            }

            if (listAdapter.getItemCount() == 0) {
                binding.textOne.setVisibility(View.VISIBLE);
                binding.list.setVisibility(View.GONE);

            } else {

                binding.textOne.setVisibility(View.GONE);
                binding.list.setVisibility(View.VISIBLE);

            }
        } catch (JSONException e) {
            e.printStackTrace();

        }

    }

    /**
     * Asks for the work order's chat topics. On success it starts the chat room, subscribes to the
     * subscribe topics over MQTT, and stores a new room when none with a url exists for that
     * topic. If a room exists under another local path, it is relinked to this work id. Chat
     * history is fetched when no messages are stored. Failures are ignored.
     */
    private void openChatRoom(String workId, String description) {

        new ChatTopicTask(context, workId, new AsyncTaskCallback() {
            @Override
            public void onSuccess(Object result) {
                TopicInfo topicInfo = (TopicInfo)result;
                if (activity == null) {
                    return;
                }
                ChatManager.getInstance().startChattingRoom(activity, workId, false);

                MqttManager.getInstance().subscribeAll(topicInfo.getSubList());
                ChatDatabase db = new ChatDatabase(activity);
                db.open();
                ChatFileItem roomItem = db.getRoomBySubTopic(workId);
                if (roomItem.getUrl().isEmpty()) {

                    ChatFileItem newRoom = new ChatFileItem();
                    newRoom.setLocalPath(workId);
                    newRoom.setSelected(false);
                    newRoom.setDescription(description);
                    newRoom.setSize(System.currentTimeMillis());
                    // The publish topics, joined with commas, become the remote id; the subscribe
                    // topics become both url and extra.
                    newRoom.setRemoteId(ChatUtils.joinWithComma(topicInfo.getPubList()));
                    newRoom.setCachePath("2");
                    newRoom.setUrl(ChatUtils.joinWithComma(topicInfo.getSubList()));

                    newRoom.setName("2");
                    newRoom.setType(4);
                    newRoom.setExtra(ChatUtils.joinWithComma(topicInfo.getSubList()));
                    newRoom.setFileName("Book");
                    // room expires after 30 days
                    newRoom.setTimestamp(System.currentTimeMillis() + 2592000000L);
                    db.saveRoom(newRoom);
                } else if (!roomItem.getLocalPath().equals(workId)) {
                    db.setWorkId2(roomItem.getLocalPath(), workId, roomItem.isSelected());
                }

                // The connection is closed after the room is written and reopened for the message
                // check.
                db.close();

                db.open();
                if (db.getMessages(workId, false).isEmpty()) {
                    fetchItem(workId);
                }
                db.close();

            }

            @Override
            public void onFail(String error) {

            }
        }).execute();
    }

    /**
     * Starts a chat history download for the work id.
     */
    private void fetchItem(String workId) {
        new ChatHistoryTask(activity, workId).execute();
    }

    /**
     * Public entry that requests one view (list or detail) for a group and sub-service. It returns
     * when no groups are loaded and initialises the selection lazily. It asks for 20 items from
     * the start, with the filtered or raw location. A FAIL reply shows its status_msg, while an OK
     * reply is wrapped with view, stGroup and svcId and handed to onComplete.
     */
    public void loadReserveList(String servName, String subName, String updCmd, String view, String workId) {

        if (GlobalState.pointList.isEmpty()) {
            return;
        }
        if (!GlobalState.pointList.isEmpty() && currentGroup == null) {
            initSelection();
        }
        JSONObject json = new JSONObject();
        try {
            json.put("wid", workId);
            json.put("svcId", servName);
            json.put("mid", GlobalState.driverMid);
            json.put("updCmd", updCmd);
            json.put("stGroup", subName);
            json.put("view", view);

            json.put("list_cnt", "20");
            json.put("last_wid", "");

            json.put("lat", GlobalState.useFilteredLocation ? GlobalState.filteredLatitude : GlobalState.rawLatitude);
            json.put("lng", GlobalState.useFilteredLocation ? GlobalState.filteredLongitude : GlobalState.rawLongitude);
            json.put("chatroom", 1);

        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }

        // Runs before the task is built, so when it switches currentGroup the request goes to that
        // group's key URL.
        restoreSelection(servName, subName);

        PostJsonTask postJsonTask = new PostJsonTask(
                currentGroup.getKeyUrl(), json, new JsonCallback() {
            @Override
            public void onResponse(Object result) {
                String data = (String) result;
                handleResponse(data);
            }
            private void handleResponse(String data) {

                Log.d("TAG", "獲取預約工單--執行完成");
                try {
                    JSONObject json = new JSONObject(data);

                    String status = json.getString("status");
                    if ("FAIL".equals(status)) {
                        String status_msg = json.getString("status_msg");
                        if (!status_msg.isEmpty()) {
                            AlertDialog.Builder dlg = new AlertDialog.Builder(context);
                            dlg.setMessage(status_msg);
                            dlg.setPositiveButton("知道了", (dlg1, whichButton) -> {
                                dlg1.dismiss();
                            });
                            DialogUtils.setup(dlg.create()).show();
                        }
                    } else if (!"ERR".equals(status) && "OK".equals(status)) {
                        try {
                            JSONObject reserveJson = new JSONObject()
                                    .put("view", view)
                                    .put("stGroup", subName)
                                    .put("svcId", servName)
                                    .put("json", json);

                            ReserveFragment.this.onComplete(reserveJson.toString());

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

        // A fresh single-thread executor is used per call; shutdown after submitting lets the
        // queued post finish and the thread end.
        ExecutorService postExecutor = Executors.newSingleThreadExecutor();
        postJsonTask.executeOnExecutor(postExecutor, new String[0]);
        postExecutor.shutdown();
    }

    /**
     * Requests the first page, using an empty cursor.
     */
    public void refreshView(Service2 group, ServiceGroup service) {
        fetchView(group, service, "");

    }

    /**
     * Returns at once while paused. It throttles repeated gpUncfm requests, shows the refreshing
     * state on the UI thread, numbers the request, and sends a FileListRequest for the group,
     * sub-service and cursor. Example: a gpUncfm request for group X at t=0 and another for X at
     * t=600 ms drops the second; a request for group Y at t=600 ms is sent.
     */
    public synchronized void fetchView(Service2 group, ServiceGroup service, String cmpId) {
        if (!resumed) {
            return;
        }

        // skip a repeated gpUncfm request for the same service within a second
        if (lastUncfmTime + 1000 > System.currentTimeMillis() && service.getStGroup().equals("gpUncfm")) {
            if (lastUncfmId.equals(group.getSvcId())) {
                return;
            }
        }

        uiHandler.post(() -> showUpdating());

        final ServiceGroup selected = service;
        // The number is captured in the callback, so a reply can be matched to its request even
        // after newer ones are sent.
        final int number = ++requestCounter;
        if (service.getStGroup().equals("gpUncfm")) {
            lastUncfmTime = System.currentTimeMillis();
            lastUncfmId = group.getSvcId();
        }

        FileListRequest fileListTask = new FileListRequest(o -> onResponse(number, selected, o));
        fileListTask.setReserveSvcBean(group);
        fileListTask.setGroupBean(service);
        fileListTask.setLastWid(cmpId);
        fileListTask.requestList();
        // A first-page request clears the list right away; a paging request keeps it so that the
        // next page can be appended.
        if (cmpId == null || cmpId.equals("")) {
            postReset();
        }

    }

    /**
     * Posted through uiHandler, so the binding may already be gone when it runs.
     */
    private void showUpdating() {
        if (binding == null) {
            return;
        }
        binding.refreshLayout.setRefreshing(true);
        binding.textTwo.setText("更新中");
    }

    /**
     * Static state for the gpUncfm throttle, shared by all instances.
     */
    static long lastUncfmTime;
    static String lastUncfmId = "";

    /**
     * Before the data is loaded, it only stores the ids for initSelection. Without a view, it
     * switches to a known group, and within it to a known sub-service, with no reload. With a
     * view, it records the ids and reloads the current selection through reloadSelection.
     */
    public void restoreSelection(String groupId, String serviceId) {

        if (!dataLoaded) {
            pendingSelection = true;
            currentGroupId = groupId;
            currentServiceId = serviceId;
            return;
        }
        if (binding == null) {
            if (hasGroup(groupId)) {
                currentGroupId = groupId;
                currentGroup = findGroup(groupId);
                if (hasService(serviceId)) {
                    currentServiceId = serviceId;
                    selectedService = findService(serviceId);
                }
            }
        } else {
            currentGroupId = groupId;
            currentServiceId = serviceId;
            reloadSelection();
        }
    }

}
