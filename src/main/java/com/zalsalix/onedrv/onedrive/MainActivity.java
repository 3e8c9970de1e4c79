/*
 * Main driver screen: it hosts the bottom-bar tabs through a FragmentNavigator and turns requests
 * from the DphTaskManager (as its DphUiCallback) and from EventBus events into fragments, dialogs
 * and tab switches. Most callbacks can arrive off the UI thread, so they hop through runOnUiThread
 * before touching views. The static isActive flag, set in onStart and onResume and cleared in
 * onPause, decides whether a request runs at once or waits in pendingActions, pendingFragmentPairs
 * or pendingDialogs; onResume replays those queues in arrival order. onCreate sends the user back
 * to StartPage when no task manager exists, and initBottomBar builds the navigator only once the
 * layout is created and the activity is active. The activity also binds the taxi-meter BLE
 * service, keeps static permission flags, and drives a floating help button that loads a web help
 * page.
 */
package com.zalsalix.onedrv.onedrive;

import ui.WebBridgeFragment;


import app.state.GlobalState;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.zalsalix.onedrv.onedrive.chatting.activity.ChatActivity;
import com.zalsalix.onedrv.onedrive.chatting.activity.ChatListActivity;
import com.zalsalix.onedrv.onedrive.chatting.utils.ChatManager;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;
import com.zalsalix.onedrv.onedrive.services.SocketService;
import com.zalsalix.onedrv.onedrive.services.TaxiMeterBleService;
import com.zalsalix.onedrv.onedrive.ui.DphPopupActivity;
import com.roughike.bottombar.BottomBar;

import reserve.DphMapFragment;
import reserve.HomeTabsFragment;
import reserve.CashQrFragment;
import reserve.ReserveFragment;
import reserve.HelpUrlTask;
import reserve.Dismissible;
import reserve.ActionCallback;

import app.dialog.OrderCompleteDialogs;
import app.dialog.TripChangedDialogs;
import app.dialog.MessageDialogs;
import app.dialog.ConfirmDialog;
import app.dialog.NotificationDialog;
import app.dialog.TtsArrivalDialog;
import app.dialog.ButtonDialog;
import app.dialog.CountdownDialog;
import app.dialog.ForceCloseDialog;
import app.dialog.UpdateDialog;
import app.dialog.PhotoDialog;

import app.bid2.RenraLorFragment;
import app.message.MessageTabsFragment;
import app.signing.PaymentFragment;
import app.net2.WebViewHelper;
import app.net2.NavigationHelper;
import app.net2.PrefsHelper;
import app.net2.JsonMessages;
import app.net2.ResourceUtils;
import app.net2.SpeechHelper;
import app.net2.OrientationUtils;
import app.delivery.ReassignDialogController;
import app.delivery.ReassignNotice;
import wallet.WalletFragment;
import bulletin.BulletinListFragment;
import app.res.VideoListFragment;
import feedback.RatingFragment;
import app.binding.WebBottomBarBinding;
import app.post.PostMemberManager;
import app.chat.recommend.ChatRecommendFragment;
import app.analytics.CommandFactory;
import app.bid3.BidTask;
import app.menuconfig.ServiceConfig;
import app.state.BookingMessages;
import app.support.BaseActivity;
import app.support.LifecycleListener;
import chat.MqttManager;
import driver.register.PakJoinInfo;
import driver.register.PakJoinOption;
import settingsweb.SettingsTabsFragment;
import overlay.FloatingView;
import zone.lookup.ZoneItem;
import navigation.FragmentNavigator;
import app.ble.scan.BleScanService;
import event.AppEvent;
import app.event.EventMessage;
import logging.Logger2;
import app.ble.BleStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity
        implements DphTaskManager.DphUiCallback, LifecycleListener {

    /**
     * Set in onCreate when the current orientation code differs from the saved "orientateScreen"
     * preference; while true, onCreate skips the night-mode check and onResume skips its startup
     * dialogs, rating screen and location check.
     */
    public static boolean orientationChanged;
    private final String TAG = MainActivity.class.getSimpleName();

    /**
     * Static; set true whenever any activity result arrives in onActivityResult.
     */
    public static boolean resultReturned = true;
    /**
     * Static once-per-process flags so each startup dialog shows at most once across activity
     * instances; resetFlags clears all three so the next onResume may show them again.
     */
    public static boolean announcementShown;
    public static boolean dailyMessageShown;
    public static boolean rateDialogShown;

    /**
     * Static permission states filled by checkPermissions in onCreate and set true by
     * onRequestPermissionsResult for request codes 34, 35 and 36; isPermissionGranted maps those
     * codes back to these flags. Volatile so reads from other threads see the latest write.
     */
    public static volatile boolean locationPermissionGranted;
    public static volatile boolean phoneStatePermissionGranted;
    public static volatile boolean smsPermissionGranted;

    /**
     * Cleared by onRequestPermissionsResult for every request code the activity handles itself;
     * while it is true, SHOW_TOAST events are not shown.
     */
    private static volatile boolean permissionFlowActive;
    /**
     * Registered in onCreate and used by the notification prompt; it stays null if onCreate
     * returned early.
     */
    private androidx.activity.result.ActivityResultLauncher<String> notificationLauncher = null;
    /**
     * Per-instance guard so the notification permission prompt runs at most once for each activity
     * instance.
     */
    private boolean notificationRequested = false;

    /**
     * Remembers the requested bottom-bar visibility while bottomBar is still null; initBottomBar
     * applies it when the bar is created.
     */
    private boolean bottomBarVisible = true;
    /**
     * Static run/queue switch: true from onStart and onResume until onPause, and also cleared by
     * handleLocationError once the location resolution screen starts.
     */
    public static boolean isActive;

    /**
     * Main-looper handler for the delayed startup tasks posted in onResume; onPause removes all of
     * its callbacks, so a dialog still waiting on its delay does not appear after the activity
     * leaves the foreground.
     */
    private Handler handler;

    /**
     * The default EventBus, stored by bindBus so disposeBus can unregister; handleIntentPage and
     * onNewIntent store the same default bus again.
     */
    private org.greenrobot.eventbus.EventBus eventBus;
    /**
     * The helpParam object that HelpWebCallback last loaded into the web view; onHelpButtonClicked
     * compares it by reference with the current helpParam.
     */
    private JSONObject pendingHelpData = null;

    /**
     * Each of these dialogs is replaced on reuse; progressDialog and messageDialog dismiss the
     * previous dialog before creating the next one.
     */
    Dialog progressDialog;
    Dialog messageDialog;
    Dialog serverDialog;
    Dialog alertDialog;
    /**
     * Reused while its order id still equals GlobalState.activeWorkId; toggleAutoAnswer builds a
     * new one when the active work id changes.
     */
    TtsArrivalDialog autoAnswerDialog;

    /**
     * Kept from onCreate because initBottomBar can run later, from onStart or from a permission
     * result, and needs it to restore the navigator.
     */
    Bundle savedInstanceState;

    /**
     * Fetched from MainApplication in onCreate, onStart and the restore callbacks; a null value in
     * onCreate sends the user to StartPage.
     */
    private DphTaskManager taskManager;

    private WebBottomBarBinding binding;

    /**
     * Null until initBottomBar runs; pushFragment queues while it is null, and onBackPressed sends
     * the task to the background instead.
     */
    private FragmentNavigator navigator;
    private FloatingView helpButton;

    private BottomBar bottomBar;
    private TaxiMeterBleService bleService;

    /**
     * On connection the binder is cast to BleScanService.LocalBinder and its service to
     * TaxiMeterBleService, and bleListener is registered; onDestroy removes the listener and
     * unbinds.
     */
    private final ServiceConnection bleConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            bleService = (TaxiMeterBleService) ((BleScanService.LocalBinder) service).getService();
            bleService.addListener(bleListener);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };

    /**
     * Reacts only to failed connection reports; meter data is ignored here.
     */
    TaxiMeterBleService.MeterListener bleListener =
            new TaxiMeterBleService.MeterListener() {
                @Override
                public void onStateChanged(int state, int status) {
                    // status -2 reports a failed connection attempt
                    if ((state > 0) && (status == -2))
                        runOnUiThread(this::showConnectFailure);
                }

                // Runs on the UI thread and names the device taken from
                // bleService.getConnectedDevice() in the failure message.
                private void showConnectFailure() {
                    MessageDialogs.showMessage(MainActivity.this, "連線失敗",
                            "確定「" + bleService.getConnectedDevice().getName() + "」已開啟且位於通訊範圍內").show();
                }

                @Override
                public void onMeterData(BleStatus bleData) {
                }
            };

    /**
     * Root fragments for the bottom-bar tabs, created once per activity. initBottomBar gives them
     * navigator indices: homeTab 0, orderTab 1, chatTab 2, profileTab 3, messageTab 4, and
     * keyHandler 5 only when the post function (the login's postbtn) is on.
     */
    private final DphMapFragment homeTab = new DphMapFragment();
    private final MessageTabsFragment orderTab = new MessageTabsFragment();
    private final ReserveFragment chatTab = new ReserveFragment();
    private final SettingsTabsFragment messageTab = new SettingsTabsFragment();
    private final HomeTabsFragment profileTab = new HomeTabsFragment();
    /**
     * Also receives back-key presses from onKeyDown while it is resumed and the post function is
     * on.
     */
    private final ChatRecommendFragment keyHandler = ChatRecommendFragment.newInstance();

    /**
     * Queue of PendingAction entries recorded while the activity is inactive or has no navigator;
     * onResume takes them from the front and runs handlePendingAction on each.
     */
    private final ArrayList pendingActions = new ArrayList<>();
    /**
     * DialogFragment and tag pairs from showDialogFragment while inactive; onResume shows them
     * with their original tags.
     */
    private final ArrayList pendingFragmentPairs = new ArrayList<>();
    /**
     * Receives the first speech recognition result for request code 10020.
     */
    SpeechResultListener speechListener;
    Toast toast;
    /**
     * Intent extras carrying a "page" and a "param" JSON string for a jump to a screen; set to
     * null once the jump command is posted.
     */
    private Bundle pendingExtras = null;
    /**
     * Payload built by buildHelpPayload for the page currently on screen, or null when that page
     * has no help.
     */
    private JSONObject helpParam = null;

    /**
     * DialogFragments dismissed by collectFragmentsForPost together with their tags;
     * flushPendingFragments shows them again.
     */
    final ArrayList pendingFragments = new ArrayList<>();
    /**
     * Dialogs queued by queueDialog while inactive; onResume shows them in arrival order.
     */
    final ArrayList pendingDialogs = new ArrayList<>();
    /**
     * True from setContentView in onCreate until onDestroy; initBottomBar refuses to run without
     * it because it needs the inflated binding.
     */
    boolean created = false;

    //===============================Show || Dismiss Dialog===============================

    private void showInfoDialog(String sender, String content) {
        // Goes through queueDialog, so a message that arrives while the activity is in the
        // background appears on the next resume.
        queueDialog(MessageDialogs.showMessage(this, sender, content));
    }

    public void showProgressDialog(String text) {
        if (isFinishing()) return;
        // Only one progress dialog is kept: any earlier one is dismissed before the new one
        // replaces the field.
        if (progressDialog != null) progressDialog.dismiss();
        progressDialog = android.app.ProgressDialog.show(this, null, text);
        progressDialog.show();
    }

    public void dismissProgressDialog() {
        if (!isFinishing() && progressDialog != null) progressDialog.dismiss();
    }

    private void showConfirmDialog(String sender, String content, String id) {
        queueDialog(MessageDialogs.showMessageWithLabel(this, sender, content, id));
    }

    /**
     * Shows the dialog at once when active, otherwise holds it until onResume. The lock is the one
     * onResume takes while draining the list, so adding and draining do not interleave.
     */
    public void queueDialog(Dialog dialog) {
        synchronized (pendingDialogs) {
            if (isActive) dialog.show();
            else pendingDialogs.add(dialog);
        }
    }

    private void showPostFragment(androidx.fragment.app.DialogFragment dialog, String tag) {
        dialog.show(getSupportFragmentManager(), tag);
    }

    /**
     * Posted from onResume with a 100 ms delay; showPendingAnnouncements checks the
     * once-per-process flag itself.
     */
    private void showAnnouncements() {
        showPendingAnnouncements(GlobalState.pendingOrders);
    }

    /**
     * Routed through setBusy so the auto-answer dialog is built and shown on the UI thread.
     */
    private void showAutoAnswer(String lockMsg) {
        setBusy(true, lockMsg);
    }

    private void showDailyMessage(Activity activity) {
        // Once per process: a finishing activity or an earlier showing stops it here.
        if (activity.isFinishing() || dailyMessageShown) return;
        // The first button opens a WalletFragment through openHomeFragment, and the second only
        // closes. The flag is set after show, so an activity that is already finishing does not
        // use up the daily message.
        MessageDialogs.showDialog(activity, "每日訊息", GlobalState.lastTopicName, "前往錢包",
                this::openHomeFragment, "了解", null)
                .show();
        dailyMessageShown = true;
    }

    private void openHomeFragment() {
        showFragment(new WalletFragment());
    }

    /**
     * One button per ZoneItem in GlobalState.logQueue, labelled with its zone name; tapping a zone
     * starts navigation to its position, and only the final button closes the dialog, which cannot
     * be cancelled otherwise.
     */
    private void showBigDataChoices() {
        ButtonDialog menuDialog = new ButtonDialog(this);
        for (int i = 0; i < GlobalState.logQueue.size(); i++) {
            ZoneItem zoneNote = (ZoneItem) GlobalState.logQueue.get(i);
            menuDialog.addButton(ButtonDialog.createTextView(this, zoneNote.getZoneName(), "#007AFF"),
                    (dialog, button) -> onBigDataServiceClicked(zoneNote, dialog, button));
        }
        menuDialog.setTitle("大數據服務");
        menuDialog.setMessage("建議您去的班點");
        menuDialog.addButton(ButtonDialog.createTextView(this, "取消", "#007AFF"),
                (dialog, button) -> dialog.dismiss());
        menuDialog.setCancelable(false);
        queueDialog(menuDialog.getDialog());
    }

    private void onBigDataServiceClicked(ZoneItem zone, Dialog dialog, View button) {
        NavigationHelper.navigateToLatLng(this, zone.getPosition());
    }

    /**
     * Switches to the home tab first so the page is pushed onto that tab's stack. For a "survey"
     * target the fragment id comes from the top-level "id", and for "tutorialVideo" it comes from
     * param.id. Example: {"id":"7","param":{"target":"survey"}} pushes a BulletinListFragment with
     * id "7". Any other target pushes nothing, though the tab switch still happens, and a missing
     * key only prints the JSONException.
     */
    private void openPage(JSONObject json) {
        Fragment fragment = null;
        pushTab(R.id.tab_home);
        try {
            JSONObject param = json.getJSONObject("param");
            String target = param.getString("target");
            if (target.equals("survey")) {
                Bundle bundle = new Bundle();
                bundle.putString("id", json.getString("id"));
                fragment = new BulletinListFragment();
                fragment.setArguments(bundle);
            } else if (target.equals("tutorialVideo")) {
                Bundle bundle = new Bundle();
                bundle.putString("id", param.getString("id"));
                fragment = new VideoListFragment();
                fragment.setArguments(bundle);
            }
            if (fragment != null) showFragment(fragment);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    //===============================Show || Dismiss Dialog===============================

    class PendingAction {
        /**
         * One of "PUSH", "POP", "POP_ROOT" or "PUSH_TAB", dispatched by handlePendingAction;
         * fragment is set only for PUSH and tabId only for PUSH_TAB.
         */
        String type;
        Fragment fragment;
        int tabId;

        PendingAction(String type, Fragment fragment) {
            this.type = type;
            this.fragment = fragment;
        }

        PendingAction(String type, int tabId) {
            this.type = type;
            this.tabId = tabId;
        }
    }

    private void showAutoAnswerInfo(String tabName, JSONObject bulletin) {
        // The order tab hosts orderTab, so the bulletin is handed to that fragment after the
        // switch.
        pushTab(R.id.tab_order);
        orderTab.scheduleBulletin(tabName, bulletin);
    }

    private void showOrderDialog(String title, String body, String orderNo, String appId, String ts) {
        // tab_msg shows navigator index 2, which is chatTab.
        pushTab(R.id.tab_msg);
        chatTab.loadReserveList(title, body, orderNo, appId, ts);
    }

    private void showChatMessage(String groupId, String serviceId) {
        pushTab(R.id.tab_msg);
        // The tab switch happens even with an empty id; only the selection restore is skipped.
        if (groupId.length() == 0 || serviceId.length() == 0) return;
        chatTab.restoreSelection(groupId, serviceId);
    }

    private void showMessageTab(String tabMsg) {
        // tab_settings shows navigator index 4, which is messageTab.
        pushTab(R.id.tab_settings);
        messageTab.selectTab(tabMsg);
    }

    /**
     * With show true, the dialog is rebuilt only when none exists or its order id differs from
     * activeWorkId, so repeated busy calls for one order reuse a single dialog, and it is shown
     * and spoken only when not already on screen. With show false, any existing dialog is closed.
     */
    private void toggleAutoAnswer(boolean show, String lockMsg) {
        if (show) {
            if (autoAnswerDialog == null || !autoAnswerDialog.getOrderId().equals(GlobalState.activeWorkId)) {
                Log.d("AutoAnswerDialog", "build");
                autoAnswerDialog = new TtsArrivalDialog(this, taskManager, GlobalState.activeWorkId,
                        GlobalState.lastPayload, GlobalState.bidDetail, lockMsg);
            }
            if (!autoAnswerDialog.isShowing() && !isFinishing()) {
                Log.d("AutoAnswerDialog", "show");
                autoAnswerDialog.showAndSpeak();
            }
        } else if (autoAnswerDialog != null) {
            autoAnswerDialog.dismissAll();
        }
    }

    /**
     * Sends the payment confirmation, clears the paid state, then posts an STS command so the
     * status is fetched again.
     */
    private void confirmPayment() {
        taskManager.requestAPayYes();
        taskManager.resetPaidState();
        org.greenrobot.eventbus.EventBus.getDefault().post(CommandFactory.buildSts());
    }

    private void showOptionDialog(PakJoinInfo info) {
        // The dialog cannot be cancelled, so one of the option buttons must close it.
        ConfirmDialog optionDialog = new ConfirmDialog(this);
        optionDialog.setTitle(info.getTitle());
        optionDialog.setCancelable(false);
        optionDialog.setMessage(info.getMessage());
        ArrayList options = info.getOptions();
        for (int i = 0; i < options.size(); i++) {
            PakJoinOption option = (PakJoinOption) options.get(i);
            optionDialog.addButton(ConfirmDialog.createTextView(this, option.getLabel(),
                            ResourceUtils.getColor(this, R.color.dialog_option_text)),
                    (dialog, button) -> onOptionSelected(option, dialog, button));
        }
        optionDialog.getDialog().show();
    }

    private void onOptionSelected(PakJoinOption option, Dialog dialog, View button) {
        // The dialog closes before the option runs, so an option that opens another screen or
        // dialog does not leave this one on top.
        dialog.dismiss();
        option.perform(this);
    }

    /**
     * Clears the chat icon state first, then opens ChatListActivity with fromChatRoom set to
     * false.
     */
    public void openChatList() {
        ChatManager.getInstance().setChatIconNormal();
        Intent intent = new Intent(this, ChatListActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("fromChatRoom", false);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Dismisses every DialogFragment currently attached and remembers each with its tag, so
     * flushPendingFragments can show the same instances again later.
     */
    public void collectFragmentsForPost() {
        synchronized (pendingFragments) {
            List<Fragment> fragments = (List<Fragment>) getSupportFragmentManager().getFragments();
            for (Fragment fragment : fragments) {
                if (fragment instanceof androidx.fragment.app.DialogFragment) {
                    ((androidx.fragment.app.DialogFragment) fragment).dismiss();
                    pendingFragments.add(new Pair<>((androidx.fragment.app.DialogFragment) fragment, fragment.getTag()));
                }
            }
        }
    }

    /**
     * pendingHelpData is the helpParam object that HelpWebCallback loaded, and setHelpInfo builds
     * a new object on every call. A click on the same page therefore only reopens the toolbar,
     * while a click after any page change runs a new HelpUrlTask.
     */
    private void onHelpButtonClicked(View v) {
        if (pendingHelpData != null && pendingHelpData == helpParam) {
            binding.toolbar.setVisibility(View.VISIBLE);
            helpButton.setVisibility(View.GONE);
        } else {
            new HelpUrlTask(this, helpParam, new HelpWebCallback(this)).execute();
        }
    }

    /**
     * The flag is stored even when bottomBar is null, so initBottomBar creates the bar hidden.
     */
    public void hideBottomBar() {
        bottomBarVisible = false;
        if (bottomBar != null) {
            bottomBar.setVisibility(View.GONE);
            Log.d("BOTTOM_STATE@@", "hide bottom bar");
        }
    }

    /**
     * Index 5 exists only when the post function is on (see initBottomBar); otherwise index 3 is used.
     */
    public void switchPostFragment() {
        boolean isChat = PostMemberManager.getInstance().isChatFragment();
        Log.d(TAG, "switchPostFragment, isChat=" + isChat);
        if (isChat) navigator.switchTab(5);
        else navigator.switchTab(3);
    }

    public boolean hasNavigator() {
        return navigator != null;
    }

    /**
     * Registration lets the bus call this activity's subscriber methods such as onStatusUpdate;
     * disposeBus undoes it in onDestroy.
     */
    private void bindBus(Activity activity) {
        eventBus = org.greenrobot.eventbus.EventBus.getDefault();
        eventBus.register(activity);
    }

    private void disposeBus(Activity activity) {
        if (eventBus != null) eventBus.unregister(activity);
    }

    /**
     * Package-level accessors used by HelpWebCallback to reach the activity's views and help
     * state.
     */
    static WebBottomBarBinding getBinding(MainActivity activity) {
        return activity.binding;
    }

    static FloatingView getHelpButton(MainActivity activity) {
        return activity.helpButton;
    }

    static JSONObject getHelpParam(MainActivity activity) {
        return activity.helpParam;
    }

    static void setHelpData(MainActivity activity, JSONObject data) {
        activity.pendingHelpData = data;
    }

    /**
     * Builds {"info":…, "state":…, "data": page}: info holds app and driver identity plus the
     * current position, with numbers such as the coordinates turned into strings, and state holds
     * the dispatch and meter status values. It matches buildHelpJson except that data is the
     * caller's page object instead of {"pageId": page}. A JSONException leaves the keys added so
     * far and still returns the payload.
     */
    private JSONObject buildHelpPayload(JSONObject page) {
        JSONObject payload = new JSONObject();
        JSONObject info = new JSONObject(); // 基本資訊
        JSONObject state = new JSONObject(); // 包含各項狀態
        try {
            info.put("os", ResourceUtils.getString(this, R.string.os_type));
            info.put("appCode", String.valueOf(1115213));
            info.put("appVer", "1.11.52");
            info.put("openTarget", "");
            info.put("appId", "178driver");
            info.put("vOpenTarget", GlobalState.virtualOpenTarget);
            info.put("vAppId", GlobalState.virtualAppId);
            info.put("mid", GlobalState.driverMid);
            info.put("carNo", GlobalState.carNo);
            info.put("noMeter", GlobalState.newOrderFlag);
            info.put("gprsno", GlobalState.gprsNo);
            info.put("applicant", GlobalState.accountName);
            info.put("mvpn", GlobalState.driverMvpn);
            info.put("drvRole", GlobalState.driverRole);
            info.put("pin12", GlobalState.nickname);
            info.put("drvSet", GlobalState.billingCode);
            info.put("pin10", GlobalState.shiftId);
            info.put("teamRole", GlobalState.contactName);
            info.put("fleet", GlobalState.fleetId);
            info.put("gpsy", String.valueOf(GlobalState.getCurrentLatitude()));
            info.put("gpsx", String.valueOf(GlobalState.getCurrentLongitude()));

            state.put("bid_workId", GlobalState.activeWorkId);
            state.put("dph_state", GlobalState.dutyStatus);
            state.put("bid_state", GlobalState.dispatchMode);
            state.put("key_state", GlobalState.fareType);
            state.put("meter_state", GlobalState.orderStage);
            state.put("setzone_on", GlobalState.verifyStatus);
            state.put("show_pay", GlobalState.boardingFlag);

            payload.put("info", info);
            payload.put("state", state);
            payload.put("data", page);
        } catch (JSONException e) {
            e.printStackTrace();
            Logger2.log(e.getMessage());
        }
        return payload;
    }

    public static boolean isPermissionFlowActive() {
        return permissionFlowActive;
    }

    /**
     * Reads the current location, phone-state and SMS grants into the static flags; called once
     * from onCreate.
     */
    private void checkPermissions() {
        locationPermissionGranted = androidx.core.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        phoneStatePermissionGranted = androidx.core.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
        smsPermissionGranted = androidx.core.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Below API 33 notifications need no runtime grant, so the check reports true.
     */
    private boolean hasNotificationPermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    /**
     * Static form of buildHelpPayload for callers that have only a Context; data becomes
     * {"pageId": page}, for example page "A" gives {"pageId":"A"}.
     */
    public static JSONObject buildHelpJson(Context context, String page) {
        JSONObject help = new JSONObject();
        JSONObject info = new JSONObject();
        JSONObject data = new JSONObject();
        JSONObject stateJson = new JSONObject();
        try {
            data.put("pageId", page);
            info.put("os", ResourceUtils.getString(context, R.string.os_type));
            info.put("appCode", String.valueOf(1115213));
            info.put("appVer", "1.11.52");
            info.put("openTarget", "");
            info.put("appId", "178driver");
            info.put("vOpenTarget", GlobalState.virtualOpenTarget);
            info.put("vAppId",  GlobalState.virtualAppId);
            info.put("mid", GlobalState.driverMid);
            info.put("carNo", GlobalState.carNo);
            info.put("noMeter", GlobalState.newOrderFlag);
            info.put("gprsno", GlobalState.gprsNo);
            info.put("applicant", GlobalState.accountName);
            info.put("mvpn", GlobalState.driverMvpn);
            info.put("drvRole", GlobalState.driverRole);
            info.put("pin12", GlobalState.nickname);
            info.put("drvSet", GlobalState.billingCode);
            info.put("pin10", GlobalState.shiftId);
            info.put("teamRole", GlobalState.contactName);
            info.put("fleet", GlobalState.fleetId);
            info.put("gpsy", String.valueOf(GlobalState.getCurrentLatitude()));
            info.put("gpsx", String.valueOf(GlobalState.getCurrentLongitude()));

            stateJson.put("bid_workId", GlobalState.activeWorkId);
            stateJson.put("dph_state", GlobalState.dutyStatus);
            stateJson.put("bid_state", GlobalState.dispatchMode);
            stateJson.put("key_state", GlobalState.fareType);
            stateJson.put("meter_state", GlobalState.orderStage);
            stateJson.put("setzone_on", GlobalState.verifyStatus);
            stateJson.put("show_pay", GlobalState.boardingFlag);

            help.put("info", info);
            help.put("state", stateJson);
            help.put("data", data);
        } catch (JSONException e) {
            Logger2.log("Build Help Json Failed.");
            Logger2.logException(e);
        }
        return help;
    }

    /**
     * Clears the once-per-process dialog flags so the next onResume can show the announcements,
     * daily message and rating screen again.
     */
    public static void resetFlags() {
        announcementShown = false;
        dailyMessageShown = false;
        rateDialogShown = false;
    }

    /**
     * Posts a debug JSON with the activity name and the lifecycle step, for example
     * {"activity":"MainActivity","state":"onPause"}, through the EventBus.
     */
    private void logState(String action) {
        JSONObject json = new JSONObject();
        try {
            json.put("activity", "MainActivity");
            json.put("state", action);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        org.greenrobot.eventbus.EventBus.getDefault().post(CommandFactory.buildDebugJson("dbg", "ggs", "UI", json, false, false));
    }

    /**
     * A null tag dismisses every attached DialogFragment; a tag dismisses only the fragment found
     * with it, and nothing happens when none is found or it is not a DialogFragment.
     */
    @Override
    public void dismissDialogFragment(String tag) {
        if (tag != null) {
            Fragment frag = getSupportFragmentManager().findFragmentByTag(tag);
            if (frag instanceof androidx.fragment.app.DialogFragment) {
                ((androidx.fragment.app.DialogFragment) frag).dismiss();
            }
        } else {
            List<Fragment> fragments = (List<Fragment>) getSupportFragmentManager().getFragments();
            for (Fragment fragment : fragments) {
                if (fragment instanceof androidx.fragment.app.DialogFragment) {
                    ((androidx.fragment.app.DialogFragment) fragment).dismiss();
                }
            }
        }
    }

    /**
     * Steps in order: API 33 or higher, not yet asked by this instance, and not already granted.
     * When the system asks for a rationale, an explaining dialog comes first and its button
     * launches the request; otherwise the request launches directly. The launcher's result
     * callback does nothing.
     */
    private void requestNotificationIfNeeded() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (notificationRequested) return;
        if (hasNotificationPermissionGranted()) return;
        notificationRequested = true;
        if (hasNotificationPermission()) {
            showNotificationPermissionDialog();
        } else {
            notificationLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS);
        }
    }

    /**
     * Returns shouldShowRequestPermissionRationale on API 33 and above;
     * requestNotificationIfNeeded returns before calling it on lower versions.
     */
    private boolean hasNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.POST_NOTIFICATIONS);
        }
        return true;
    }

    private void showNotificationPermissionDialog() {
        MessageDialogs.showMessageWithButton(this, "通知權限", "開啟APP通知，以免錯過重要通知",
                "開啟APP通知設定", this::requestNotificationPermission).show();
    }

    private void requestNotificationPermission() {
        notificationLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * Offers the zone suggestion dialog when GlobalState.logQueue has entries and the order stage
     * is not idle; the dialog is built on the UI thread.
     */
    @Override
    public void clearDialogs() {
        if (!GlobalState.logQueue.isEmpty() && !GlobalState.isOrderStageIdle()) {
            runOnUiThread(this::showBigDataChoices);
        }
    }

    @Override
    public void showTripChanged() {
        // The dialog is created even while finishing but shown only when the activity is not
        // finishing.
        serverDialog = TripChangedDialogs.createChangedDialog(this);
        if (!isFinishing()) serverDialog.show();

    }

    @Override
    public void showOrderComplete() {
        OrderCompleteDialogs.createCompletionDialog(this, GlobalState.getSettingsStore()).show();
    }

    @Override
    public void onCommand(String tag, JSONObject data) {
        // Runs on the UI thread because it switches tabs and touches orderTab.
        runOnUiThread(() -> showAutoAnswerInfo(tag, data));
    }

    @Override
    public void showNotice(String message) {
        runOnUiThread(() -> showMessageTab(message));
    }

    @Override
    public void openUri(String message) {//show intent
        try {
            Intent i = new Intent();
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setAction("android.intent.action.VIEW");
            i.setData(Uri.parse(message));
            startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showFragment(Fragment fragment) {
        runOnUiThread(() -> pushFragment(fragment));
    }

    @Override
    public int getCurrentTabId() {
        // Before initBottomBar has created the bar, 0 is reported as the current tab.
        if (bottomBar == null) return 0;
        return bottomBar.getCurrentTabId();
    }

    /**
     * Drops the queued RenraLorFragment whose task work id equals wid and releases
     * GlobalState.listManager for it. Entries without arguments or without a task stay queued.
     */
    @Override
    public void showStatus(String wid) {
        synchronized (pendingActions) {
            for (int i = 0; i < pendingActions.size(); i++) {
                MainActivity.PendingAction pendingAction = (MainActivity.PendingAction) pendingActions.get(i);
                Fragment fragment = pendingAction.fragment;
                if (fragment instanceof RenraLorFragment) {
                    Bundle bundle = fragment.getArguments();
                    if (bundle != null) {
                        BidTask task = (BidTask) bundle.getSerializable("data");
                        if (task == null || !wid.equals(task.getWid())) continue;
                        pendingActions.remove(pendingAction);
                        GlobalState.listManager.endDph();
                    }
                }
            }
        }
    }

    @Override
    public void clearUi() {
        // Pops to the root on the UI thread, or queues POP_ROOT when inactive.
        runOnUiThread(this::popToRoot);
    }

    @Override
    public void showDetail(PakJoinInfo info) {
        runOnUiThread(() -> showOptionDialog(info));
    }

    @Override
    public void onAlertAction(String msg) {
        MqttManager.getInstance().disconnect();
        if (isFinishing()) return;
        new ForceCloseDialog().createForceDialog(this, msg).show();
    }

    @Override
    public void onNotify(String title, String info, String id) {
        runOnUiThread(() -> showConfirmDialog(title, info, id));
    }

    @Override
    public void onNotify(String title, String info, String orderNo, String appId, String ts) {
        runOnUiThread(() -> showOrderDialog(title, info, orderNo, appId, ts));
    }

    @Override
    public void setBusy(boolean isBusy, String lockMsg) {
        runOnUiThread(() -> toggleAutoAnswer(isBusy, lockMsg));
    }

    @Override
    public void onShowNote(String title, String msg) {
        if (messageDialog != null) messageDialog.dismiss();
        messageDialog = UpdateDialog.create(this, title, msg);
        messageDialog.show();
    }

    /**
     * The extra info is captured as a string now and parsed later on the UI thread. A parse error
     * leaves showMode empty, so a payload without "showMode" falls through to the isPress and ping
     * checks.
     */
    @Override
    public void showPopupInfo() {

        if (GlobalState.extraInfo == null) return;
        // A one-element array so the inner Runnable can read the snapshot; the whole array is
        // later put as the "data" extra for DphPopupActivity.
        final String[] element = new String[1];
        element[0] = GlobalState.extraInfo.toString();
        Activity activity = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Re-checked on the UI thread because extraInfo may have been cleared after the
                // first check, and it is also the object locked below.
                if (GlobalState.extraInfo == null) {
                    return;
                }

                synchronized (GlobalState.extraInfo) {

                    JSONObject json = null;
                    String showMode = "";
                    try {
                        json = new JSONObject(element[0]);
                        showMode = json.getString("showMode");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (json != null) {
                        if ("alert".equals(showMode)) {
                            try {
                                if (alertDialog != null) {
                                    alertDialog.dismiss();
                                }

                                alertDialog = NotificationDialog.createNotificationDialog(activity, element[0]);
                                if (!activity.isFinishing()) {
                                    alertDialog.show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else if (json.optBoolean("isPress")) {
                            long expireTime = json.optLong("expiration_time");
                            long currentTime = System.currentTimeMillis() / 1000L;

                            if (currentTime > expireTime) {
                                String dvcode = json.optString("type");
                                String workId = json.optString("workid", "");
                                taskManager.cancelTimer(workId);
                                eventBus.post(new EventMessage(JsonMessages.buildTypedCommand("PP", "7", dvcode)));
                            } else {
                                // While inactive, the same Runnable posts itself again every 300
                                // ms until the activity is active, then sends the PP command with
                                // the popup's pressKey.
                                Handler handler = new Handler(getMainLooper());
                                if (isActive) {
                                    Log.d("AUTO_POPUP", "Cmd:PP");
                                    eventBus.post(new EventMessage(JsonMessages.buildTypedCommand("PP",
                                            json.optString("pressKey"), json.optString("type"))));

                                } else {
                                    handler.postDelayed(this, 300);
                                }
                            }
                        } else if (GlobalState.isLastPingExpired(System.currentTimeMillis())) {
                            Log.d("POPUP_INFO", "isActive :" + isActive);
                            Log.d("POPUP_INFO", "isActive :" + DphPopupActivity.isActive);
                            Log.d("POPUP_INFO", "can pop :" + (isActive && !DphPopupActivity.isActive));
                            if (isActive && !DphPopupActivity.isActive) {
                                GlobalState.setLastPingTime(System.currentTimeMillis());
                                Intent intent = new Intent(activity, DphPopupActivity.class);
                                intent.putExtra("data", element);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                startActivity(intent);
                                overridePendingTransition(0, 0);
                                // When a bid popup fragment is on screen, a system message is
                                // shown and flushRemote is called on that fragment.
                                if (navigator.getCurrentFragment() instanceof RenraLorFragment) {
                                    taskManager.showPlainSystemMessage("預約、班出、首輪優先單蓋過他單");
                                    ((RenraLorFragment) navigator.getCurrentFragment()).flushRemote();
                                }
                            }
                        }
                    }
                }
            }
        });


    }

    @Override
    public void showPrompt(String title, String info) {
        // Routed through showInfoDialog, so the message waits in pendingDialogs when the activity
        // is inactive.
        runOnUiThread(() -> showInfoDialog(title, info));
    }

    /**
     * Every path that turns the task away releases GlobalState.listManager. A replaceable bid
     * popup on screen is replaced. A non-replaceable one, or a WebBridgeFragment, causes a silent
     * rejection with reason "q". Otherwise the popup is shown in grab mode, or during a trip for
     * "baby" commands when those are accepted.
     */
    @Override
    public void showOrder(BidTask task) {
        String command = task.getCmd();
        logCommand(task);

        // A blocked duty state or an open DphPopupActivity drops the task at once.
        if (GlobalState.isDutyBlocked() || DphPopupActivity.isActive) {
            GlobalState.listManager.endDph();
            return;
        }

        if (navigator.getCurrentFragment() instanceof RenraLorFragment) {
            RenraLorFragment lastPop = (RenraLorFragment) navigator.getCurrentFragment();
            if (lastPop.isOnline()) {
                pushOrderFragment(task);
                return;
            }
            taskManager.logDebug("前景占用，無法顯示");
            // The task is marked with answer "q", as queued and as to be reread before
            // BookingMessages reports it through the task manager.
            task.setAnswer("q");
            task.setQueued(true);
            task.setReread(true);
            BookingMessages.sendLdphFromTask(taskManager, task);
            GlobalState.listManager.endDph();
            return;
        }

        if (navigator.getCurrentFragment() instanceof WebBridgeFragment) {
            task.setAnswer("q");
            task.setQueued(true);
            task.setReread(true);
            BookingMessages.sendLdphFromTask(taskManager, task);
            GlobalState.listManager.endDph();
            return;
        }

        if (GlobalState.isGrabMode()) {
            pushOrderFragment(task);
            return;
        }
        // Outside grab mode, only "baby" commands open, and only while the order stage is idle and
        // the driver is on duty; every other command releases listManager.
        if (GlobalState.isOrderStageIdle() && GlobalState.isOnDuty() && command.equals("baby")) {
            pushOrderFragment(task);
        } else {
            GlobalState.listManager.endDph();
        }
    }

    public void openOrderFragment() {
        // Shows the cash QR fragment with true as its argument, then clears the task manager's
        // show-pay state.
        showFragment(CashQrFragment.newInstance(true));
        taskManager.resetShowPayState();
    }

    /**
     * Writes only when both the debug flag and the "lwidTest" preference are on. Times use three
     * decimals, so 1.23456 becomes "1.235s", and ETA shows "???" when the task has no bid info.
     */
    private void logCommand(BidTask task) {
        boolean isTest = PrefsHelper.readBoolean(this,
                PrefsHelper.dphVarsPrefs, "lwidTest", false);
        boolean isDebug = GlobalState.isDebug();
        if (isDebug && isTest) {
            StringBuilder log = new StringBuilder();
            log.append(" CMD: ").append(task.getCmd());
            log.append(String.format("\r\nLWID: %.3fs", task.getExecSec()));
            if (task.getBidInfo() != null) {
                log.append(String.format("\r\n ETA: %.3fs", task.getBidInfo().getExecTime()));
            } else {
                log.append("\r\n ETA: ???");
            }
            log.append(String.format("\r\nADDR: %s", task.getAddr()));
            taskManager.logDebug(log.toString());
        }
    }

    @Override
    public void clearScreen() {
        // The address is the text between the first "{" and the next "}", so "x{Main St 5}y" gives
        // "Main St 5". Without a "}" the substring call throws and the whole payload is shown
        // instead.
        String payload = GlobalState.lastPayload;
        String addr;
        try {
            int openBrace = payload.indexOf("{");
            int closeBrace = payload.indexOf("}", openBrace);
            addr = payload.substring(openBrace + 1, closeBrace);
        } catch (Exception e) {
            addr = payload;
        }
        // The first button runs confirmPayment; the second only closes the dialog.
        MessageDialogs.showDialog(this, "交易成功",
                "您的乘客尚未上車，請問該筆支付是否為當前工單之費用？\n\n當前工單上車地:\n" + addr,
                "是", this::confirmPayment, "否", () -> {
                })
                .show();
    }

    @Override
    public void onNotify(String title, String info, int ts) {
        String tag = "提示";
        // Shows the info in a countdown dialog with a fixed title; the title and ts arguments do
        // not reach it.
        CountdownDialog.show(this, tag, info, "了解", 4);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result arrival sets the flag, before the request code is examined.
        resultReturned = true;
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1 is the location settings resolution started by handleLocationError. OK posts
        // GPS_ENABLED, cancel clears the location flag, and either way the current fragment also
        // receives the result.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                Log.i(TAG, "User agreed to make required location settings changes.");
                eventBus.post(new AppEvent("GPS_ENABLED", 1));
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Log.i(TAG, "User chose not to make required location settings changes.");
                locationPermissionGranted = false;
            }
            navigator.getCurrentFragment().onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == 1005) {
            // Code 1005 passes the result code to SpeechHelper.initTts.
            SpeechHelper.initTts(this, resultCode);
        } else if (requestCode == 5000) {
            // Code 5000 goes to messageTab directly, even when it is not the visible fragment.
            messageTab.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == 6000) {
            navigator.getCurrentFragment().onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == 10020) {
            // Code 10020 is speech recognition: the first result goes to speechListener, and an
            // empty list passes nothing on.
            if (resultCode == RESULT_OK) {
                ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                if (result.size() > 0) speechListener.onResult(result.get(0));
            }
        } else if (requestCode == 3001 || requestCode == 3002) {
            navigator.getCurrentFragment().onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Without a navigator, or at a tab root, the task moves to the background instead of finishing
     * the activity.
     */
    @Override
    public void onBackPressed() {
        if (navigator == null) {
            moveTaskToBack(true);
            return;
        }
        if (!navigator.isRootFragment()) {
            Fragment visibleFragment = navigator.getCurrentFragment();
            // A fragment implementing ActionCallback handles back itself and is not popped here.
            if (visibleFragment instanceof ActionCallback) {
                ((ActionCallback) visibleFragment).onAction();
                return;
            }
            navigator.popFragment();
        } else {
            moveTaskToBack(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logState("onCreate");
        // Extras are read before any early exit so they can be forwarded to StartPage.
        pendingExtras = getIntent().getExtras();
        handler = new Handler(getMainLooper());
        if (GlobalState.driverMid != null) Logger2.setUser(GlobalState.driverMid, GlobalState.carNo);
        this.savedInstanceState = savedInstanceState;
        orientationChanged = false;
        if (OrientationUtils.getOrientationCode(this) !=
                PrefsHelper.readInt(this, PrefsHelper.dphVarsPrefs, "orientateScreen", 0))
            orientationChanged = true;

        // Saved orientation 2 means reverse landscape, 1 landscape, and anything else portrait.
        if (PrefsHelper.readInt(this, PrefsHelper.dphVarsPrefs, "orientateScreen", 0) == 2) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        } else if (PrefsHelper.readInt(this, PrefsHelper.dphVarsPrefs, "orientateScreen", 0) == 1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Intent bleIntent = new Intent(this, TaxiMeterBleService.class);
        bindService(bleIntent, bleConnection, Context.BIND_AUTO_CREATE);

        // Fetched after the BLE bind, so the bind happens even when the activity then leaves for
        // StartPage.
        taskManager = getTaskManagerInstance();

        bindBus(this);
        // registerForActivityResult has to be called before the activity is started, so the
        // launcher is registered here in onCreate.
        notificationLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.RequestPermission(), isGranted -> {
        });
        Log.d(TAG, "REG_SUCC = " + GlobalState.regSuccess);
        // Without a task manager, the extras go to StartPage and this activity finishes; binding
        // stays null and created stays false, so the bottom bar is never built.
        if (taskManager == null) {
            Log.d(TAG, "dphTaskManagerService = null");
            Intent intent = new Intent(this, StartPage.class);
            if (pendingExtras != null) intent.putExtras(pendingExtras);
            startActivity(intent);
            finish();
            return;
        }
        Log.d(TAG, "CREATED");
        // Night mode follows the "nightMode" preference, and the default mode is changed only when
        // it differs, which avoids needless recreation.
        if (!orientationChanged) {
            boolean useDarkMode = PrefsHelper.readBoolean(this, PrefsHelper.dphVarsPrefs, "nightMode", false);
            GlobalState.darkMode = useDarkMode;
            // 2 = night mode, 1 = day mode
            int currentMode = androidx.appcompat.app.AppCompatDelegate.getDefaultNightMode();
            if (useDarkMode && currentMode != 2)
                androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(2);
            else if (!useDarkMode && currentMode != 1)
                androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(1);
        }

        binding = WebBottomBarBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // Marks the layout as ready so initBottomBar can run from onStart or a permission result.
        created = true;
        // The notification, socket service and task manager are started here if they are not
        // already running.
        if (MainApplication.Companion.getInstance().getNotification() == null)
            ((MainApplication) getApplication()).initNotification();
        if (!SocketService.isRunning) {
            ((MainApplication) getApplication()).startSocketService();
            Logger2.log("socketservice was not running on activity start. WEIRD");
        }
        if (!DphTaskManager.running) {
            ((MainApplication) getApplication()).startTaskManager();
            Logger2.log("taskmanager was not running on start. WEIRD");
        }

        checkPermissions();

        //電池強制關閉
        Intent intent = new Intent();
        String packageName = getPackageName();
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // Asks to be excluded from battery optimization; a device without that settings screen
        // only prints the exception.
        if (!pm.isIgnoringBatteryOptimizations(packageName)) {
            try {
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                startActivity(intent);
            } catch (Exception e) {//預防沒有彈出
                e.printStackTrace();
            }
        }
        //發文manager判斷
        if (GlobalState.getServiceConfig().getPostBtn() == ServiceConfig.FunctionState.FUNCTION_ENABLED)
            PostMemberManager.getInstance().setActivity(this);

        // A jump carried by the launching intent runs 2000 ms later through handleIntentPage, and
        // the activity's intent is replaced with an empty one so later getIntent calls see no
        // extras.
        if (pendingExtras != null) {
            new Handler(getMainLooper())
                    .postDelayed(this::handleIntentPage, 2000);
            setIntent(new Intent());
        }

        helpButton = new FloatingView(this);
        helpButton.setBackground(R.drawable.icons8_help);
        helpButton.show();
        // Without a help URL the button is hidden, and setHelpInfo returns before touching it.
        if (!GlobalState.hasHelpWebUrl(this))
            helpButton.setVisibility(View.GONE);
    }

    private void handleIntentPage() {
        try {
            // "param" is optional and becomes an empty object when absent; a bad JSON string
            // throws into the catch, which leaves pendingExtras set.
            String page = pendingExtras.getString("page");
            JSONObject json = pendingExtras.getString("param") != null
                    ? new JSONObject(pendingExtras.getString("param")) : new JSONObject();
            eventBus = org.greenrobot.eventbus.EventBus.getDefault();
            eventBus.post(CommandFactory.buildJumpTab(page, json));
            pendingExtras = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        logState("onDestroy");
        // Teardown order: bus, dialogs, then super, followed by the power-cut shutdown and the BLE
        // cleanup.
        disposeBus(this);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (autoAnswerDialog != null) {
            autoAnswerDialog.dismissAll();
        }
        super.onDestroy();
        Log.d(TAG, "DESTROYED");

        // A power cut clears the registration flag and stops the socket, task manager and location
        // services, cancels notifications and destroys the MQTT instance.
        if (GlobalState.powerCut) {
            GlobalState.regSuccess = false;
            Logger2.log("MainActivity OnDestroy and force Pwrcut");
            ((MainApplication) getApplication()).stopSocketService();
            ((MainApplication) getApplication()).stopTaskManager();
            ((MainApplication) getApplication()).stopLocationService();
            ((MainApplication) getApplication()).cancelNotifications();
            MqttManager.destroyInstance();
        }
        created = false;
        // bleService is still null if the service never connected; the exception that follows is
        // swallowed, as is an unbind failure.
        try {
            bleService.removeListener(bleListener);
        } catch (Exception e) {

        }

        try {
            unbindService(bleConnection);
        } catch (Exception e) {

        }

        // Detaches this activity from the task manager so no further UI callbacks reach a
        // destroyed activity.
        if (taskManager != null) taskManager.setUiCallback(null);
    }


    /**
     * The back key reaches keyHandler only when the post function is on and interception is enabled.
     * super still receives every key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The key still reaches super afterwards, so keyHandler's handling does not stop the
        // default back behaviour.
        if (GlobalState.getServiceConfig().getPostBtn() == ServiceConfig.FunctionState.FUNCTION_ENABLED) {
            Log.d(TAG, "onKeyDown, keyCode=" + keyCode);
            // 4 is the back key
            if (keyCode == 4 && keyHandler.isResumed) {
                keyHandler.onKeyDown(keyCode, event);
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Unlike onCreate, a new intent jumps at once and only when a task manager exists. A "param"
     * missing or not valid JSON becomes an empty object; for example "" gives {}.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle extras = intent.getExtras();
        pendingExtras = extras;
        if (extras != null && taskManager != null) {
            try {
                String page = pendingExtras.getString("page");
                String paramText = pendingExtras.getString("param", "");
                JSONObject json;
                try {
                    json = new JSONObject(paramText);
                } catch (JSONException e) {
                    json = new JSONObject();
                }
                eventBus = org.greenrobot.eventbus.EventBus.getDefault();
                eventBus.post(CommandFactory.buildJumpTab(page, json));
                pendingExtras = null;
                setIntent(new Intent());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        logState("onPause");
        // Cleared first so requests arriving from here on are queued, then the delayed startup
        // tasks are cancelled and the alert popup is dismissed.
        isActive = false;
        Log.d(TAG, "onPause isActive: " + isActive);
        handler.removeCallbacksAndMessages(null);
        if (alertDialog != null) alertDialog.dismiss();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // These request codes belong to the current fragment, which receives the result; the
        // activity's own flags stay untouched.
        if (requestCode == 892
                || requestCode == 3000
                || requestCode == 5001
                || requestCode == 6001
                || requestCode == 7001) {
            navigator.getCurrentFragment().onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        permissionFlowActive = false;

        Log.i(TAG, "onRequestPermissionResult");
        if (grantResults.length <= 0) {
            // If user interaction was interrupted, the permission request is cancelled and you
            // receive empty arrays.
            Log.i(TAG, "User interaction was cancelled.");
            return;
        }
        // Only the first result is checked. Codes 34, 35 and 36 set their flag and
        // PERMISSION_GRANT is posted with the code; the bottom bar is built whether or not the
        // permission was granted, and initBottomBar returns early when it already exists.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 34: {
                    locationPermissionGranted = true;
                    break;
                }
                case 35: {
                    phoneStatePermissionGranted = true;
                    break;
                }
                case 36: {
                    smsPermissionGranted = true;
                    break;
                }
            }
            eventBus.post(new AppEvent("PERMISSION_GRANT", requestCode));
            initBottomBar();
        } else {
            initBottomBar();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The task manager is fetched again from MainApplication after a restore.
        taskManager = ((MainApplication) getApplication()).getTaskManager();
    }

    @Override
    protected void onResume() {
        super.onResume();
        logState("onResume");
        isActive = true;
        Log.d(TAG, "onResume isActive: " + isActive);
        // Posts a POP command on every resume, before brightness and the startup dialogs.
        org.greenrobot.eventbus.EventBus.getDefault().post(new EventMessage(JsonMessages.dphCommand("POP", "")));
        applyBrightness();
        // Only one of force close, note or announcements shows, in that priority. Announcements
        // wait 100 ms on handler, so onPause can cancel them.
        if (!orientationChanged) {
            if (GlobalState.powerCut) onAlertAction(GlobalState.powerCutMessage);
            else if (GlobalState.noteActive)
                onShowNote(GlobalState.scoreText, GlobalState.serverTag);
            else if (!announcementShown) handler.postDelayed(this::showAnnouncements, 100);

            String lastTriggerWorkId = PrefsHelper.readString(this,
                    PrefsHelper.dphVarsPrefs, "auto_answer_wid", "");
            String data = PrefsHelper.readString(this, PrefsHelper.dphVarsPrefs, "lockMsg", "");
            // The auto-answer dialog reappears after 1000 ms when the saved "auto_answer_wid" is
            // non-empty, equals the active work id and dispatchMode is 1, using the saved lock
            // message.
            if (!lastTriggerWorkId.equals("") && lastTriggerWorkId.equals(GlobalState.activeWorkId) &&
                    GlobalState.dispatchMode == 1) {
                Log.d("AutoAnswerDialog", "onResume activity : " + this);
                handler.postDelayed(() -> showAutoAnswer(data), 1000);
            }
            if (!dailyMessageShown && GlobalState.lastTopicName.length() != 0)
                handler.postDelayed(() -> showDailyMessage(MainActivity.this), 500);
            String rateWorkId = PrefsHelper.readString(this,
                    PrefsHelper.dphVarsPrefs, "rateWorkid", null);
            String rateInfo = PrefsHelper.readString(this,
                    PrefsHelper.dphVarsPrefs, "rateInfo", null);
            boolean isCorrectSent = PrefsHelper.readBoolean(this,
                    PrefsHelper.dphVarsPrefs, "rateCorrectAddressSent", false);
            // The rating screen opens when a rate work id is saved; the flag is set even when none
            // is saved, so only the first qualifying resume checks.
            if (rateWorkId != null && rateWorkId.length() > 0 && !rateDialogShown) {
                Fragment ratingFragment = new RatingFragment();
                Bundle args = new Bundle();
                args.putString("workid", rateWorkId);
                args.putString("info", rateInfo);
                args.putBoolean("isCorrectSent", isCorrectSent);
                ratingFragment.setArguments(args);
                showFragment(ratingFragment);
            }
            rateDialogShown = true;
            // Checks the location settings; a failure comes back as a GPS_SETTINGS_ERROR event.
            clearPopup();
        }

        // Queued actions replay before queued dialog fragments, each in arrival order; a replayed
        // PUSH goes through showFragment again and is posted to the UI thread.
        synchronized (navigator) {
            synchronized (pendingActions) {
                while (!pendingActions.isEmpty()) {
                    MainActivity.PendingAction pendingAction =
                            (MainActivity.PendingAction) pendingActions.get(0);
                    pendingActions.remove(0);
                    handlePendingAction(pendingAction);
                }
            }
            synchronized (pendingFragmentPairs) {
                while (!pendingFragmentPairs.isEmpty()) {
                    Pair fragmentPair = (Pair) pendingFragmentPairs.get(0);
                    androidx.fragment.app.DialogFragment fragment =
                            (androidx.fragment.app.DialogFragment) fragmentPair.first;
                    String tag = (String) fragmentPair.second;
                    pendingFragmentPairs.remove(0);
                    fragment.show(
                            getSupportFragmentManager(),
                            tag);
                }
            }
        }

        // Dialogs from queueDialog are shown last, after all queued navigation.
        synchronized (pendingDialogs) {
            while (!pendingDialogs.isEmpty()) {
                Dialog dialog = (Dialog) pendingDialogs.get(0);
                pendingDialogs.remove(0);
                dialog.show();
            }
        }

        // Runs after the queues drain so the permission prompt comes after the replayed screens.
        requestNotificationIfNeeded();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The navigator writes its stacks before super saves, so initBottomBar can restore them
        // from savedInstanceState.
        if (navigator != null) {
            navigator.onSaveInstanceState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "STARTED");
        super.onStart();
        isActive = true;
        Log.d(TAG, "onStart isActive: " + isActive);
        // The UI callback is registered on every start unless a power cut is active, and the
        // bottom bar is built here on the first start once the layout exists.
        taskManager = getTaskManagerInstance();
        if (!GlobalState.powerCut) taskManager.setUiCallback(this);
        if (navigator == null && bottomBar == null && isActive) {
            Log.d(TAG, "Bottom Bar init at resume");
            initBottomBar();
        }
        // The screen is kept on while the activity is started; onStop clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Runs on the main thread; GPS_SETTINGS_ERROR comes from clearPopup, and SHOW_TOAST is
     * suppressed while permissionFlowActive is true.
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onStatusUpdate(AppEvent event) {
        switch (event.type) {
            case "GPS_SETTINGS_ERROR":
                handleLocationError(event.payload, event.code);
                break;
            case "SHOW_TOAST":
                Log.d(TAG, "wants to show toast" + event.payload);
                if (!permissionFlowActive) {
                    toast = Toast.makeText(this, (String) event.payload, Toast.LENGTH_LONG);
                    toast.show();
                }
                break;
        }
    }

    /**
     * With RESOLUTION_REQUIRED and an active activity, the settings resolution starts with request
     * code 1 and isActive is cleared, so later requests queue and a second resolution does not
     * start until onResume sets the flag again.
     */
    private void handleLocationError(Object error, int statusCode) {
        switch (statusCode) {
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                // Location settings are not satisfied, but this can be fixed
                // by showing the user a dialog.
                try {
                    if (isActive) {
                        // Show the dialog and check the result in onActivityResult().
                        ResolvableApiException resolvable = (ResolvableApiException) error;
                        resolvable.startResolutionForResult(MainActivity.this, 1);
                        isActive = false;
                    }
                } catch (IntentSender.SendIntentException sendEx) {
                    // Ignore the error.
                    Log.i(TAG, "PendingIntent unable to execute request.");
                }
                break;
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                // Location settings are not satisfied. However, we have no way to fix the
                // settings so we won't show the dialog.
                String errorMsg = "Location settings are inadequate, and cannot be " +
                        "fixed here. Fix in Settings.";
                Log.e(TAG, errorMsg);
                Toast.makeText(MainActivity.this, errorMsg, Toast.LENGTH_LONG).show();
                break;
        }
    }

    /**
     * PUSH goes back through showFragment, POP through onReset, POP_ROOT through clearUi, and
     * PUSH_TAB selects the tab directly, since the activity is active when replay runs.
     */
    private void handlePendingAction(MainActivity.PendingAction pendingAction) {
        switch (pendingAction.type) {
            case "PUSH":
                showFragment(pendingAction.fragment);
                break;
            case "POP":
                onReset();
                break;
            case "POP_ROOT":
                clearUi();
                break;
            case "PUSH_TAB":
                bottomBar.selectTabWithId(pendingAction.tabId);
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop isActive: " + isActive);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onHeader(String header) {
        runOnUiThread(() -> showProgressDialog(header));
    }

    /**
     * Shown at once on the UI thread when active, otherwise queued for onResume under the same
     * lock onResume drains with.
     */
    @Override
    public void showDialogFragment(androidx.fragment.app.DialogFragment fragment, String tag) {
        synchronized (pendingFragmentPairs) {
            if (isActive) {
                runOnUiThread(() -> showPostFragment(fragment, tag));
            } else {
                pendingFragmentPairs.add(new Pair<>(fragment, tag));
            }
        }
    }

    @Override
    public void clearPopup() {
        // Checks whether the device settings allow a high-accuracy location request; a failure is
        // cast to ApiException and posted as GPS_SETTINGS_ERROR with its status code and the
        // exception as payload.
        com.google.android.gms.location.SettingsClient mSettingsClient = com.google.android.gms.location.LocationServices.getSettingsClient(this);
        LocationRequest mLocationRequest = new LocationRequest();
        // 100: high accuracy priority
        mLocationRequest.setPriority(100);
        com.google.android.gms.location.LocationSettingsRequest.Builder builder = new com.google.android.gms.location.LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        mSettingsClient.checkLocationSettings(builder.build()).addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                int statusCode = ((ApiException) e).getStatusCode();
                AppEvent event = new AppEvent("GPS_SETTINGS_ERROR", statusCode).withPayload(e);
                eventBus.post(event);
            }
        });
    }

    @Override
    public void resetUi() {
        runOnUiThread(this::dismissProgressDialog);
    }

    /**
     * Shown only while active and only when no reassign dialog is already showing; otherwise the
     * notice is dropped rather than queued.
     */
    @Override
    public void showResult(ReassignNotice.Payload confirmData) {
        if (isActive) {
            ReassignDialogController dialog =
                    new ReassignDialogController(this, confirmData.getContent(), 0);
            if (!ReassignDialogController.Companion.isDialogShowing()) dialog.show();
        }

    }

    /**
     * Shows each collected fragment again with its original tag, then empties the list.
     */
    public void flushPendingFragments() {
        synchronized (pendingFragments) {
            for (Object o : pendingFragments) {
                Pair pair = (Pair) o;
                androidx.fragment.app.DialogFragment fragment =
                        (androidx.fragment.app.DialogFragment) pair.first;
                fragment.show(getSupportFragmentManager(), (String) pair.second);
            }
        }
        pendingFragments.clear();
    }

    @Override
    public void onReset() {
        // The pop runs on the UI thread, where popOrQueueBack either pops or queues a POP.
        runOnUiThread(() -> popOrQueueBack());
    }

    /** A screen's refresh button: the driver status is asked for again (STS), and its answer redraws the screens. */
    public void refresh() {
        org.greenrobot.eventbus.EventBus.getDefault().post(CommandFactory.buildSts());
    }

    /**
     * With a page, the icon turns orange, a new help payload is built, the web view is prepared
     * and the click handler is set; with null, the plain icon returns and the payload and handler
     * are cleared. Each call makes a new payload object, so a help page loaded earlier no longer
     * matches pendingHelpData.
     */
    public void setHelpInfo(JSONObject page) {
        if (!GlobalState.hasHelpWebUrl(this))
            return;

        if (page != null) {
            helpButton.setBackground(R.drawable.icons8_help_orange);
            helpParam = buildHelpPayload(page);
            WebViewHelper.setupWebView(this, binding.webView);
            helpButton.setOnClickListener(this::onHelpButtonClicked);
        } else {
            helpButton.setBackground(R.drawable.icons8_help);
            helpParam = null;
            helpButton.setOnClickListener(null);
        }
    }

    @Override
    public void showJson(JSONObject json) {
        runOnUiThread(() -> openPage(json));
    }

    public interface SpeechResultListener {
        void onResult(String result);
    }

    public void setSpeechListener(SpeechResultListener speechListener) {
        this.speechListener = speechListener;
    }

    public void setBadgeCount(com.roughike.bottombar.BottomBarTab item, int count) {
        // Counts above 99 show as 99, so 150 becomes 99; smaller values pass through unchanged.
        if (count > 99) count = 99;
        item.setBadgeCount(count);
    }

    public DphTaskManager getTaskManagerInstance() {
        return ((MainApplication) getApplication()).getTaskManager();
    }

    /** The name the hosted fragments call getTaskManagerInstance by. */
    public DphTaskManager getTaskManager() { return getTaskManagerInstance(); }

    public void showBottomBar() {
        bottomBarVisible = true;
        if (bottomBar != null) {
            bottomBar.setVisibility(View.VISIBLE);
            Log.d("BOTTOM_STATE", "show bottom bar");
        }
    }

    @Override
    public void onShowPair(String info, String url) {
        // info is passed as the group id and url as the service id of showChatMessage.
        runOnUiThread(() -> showChatMessage(info, url));
    }

    private void applyBrightness() {
        boolean useSysBrightness = PrefsHelper.readBoolean(this,
                PrefsHelper.dphVarsPrefs, "brightnessWithSystem", false);
        int brightnessLevel = PrefsHelper.readInt(this,
                PrefsHelper.dphVarsPrefs, "brightness", 100);
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // -1 lets the window follow the system brightness; otherwise the 0–255 preference is
        // scaled to 0–1, so the default 100 gives about 0.392.
        layoutParams.screenBrightness =
                useSysBrightness ? -1 : ((float) brightnessLevel / 255);
        window.setAttributes(layoutParams);
    }

    public static boolean isPermissionGranted(int requestCode) {
        // Codes 34, 35 and 36 map to the location, phone-state and SMS flags; any other code
        // reports false.
        switch (requestCode) {
            case 34:
                return locationPermissionGranted;
            case 35:
                return phoneStatePermissionGranted;
            case 36:
                return smsPermissionGranted;
            default:
                return false;
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onRestoreInstanceState(savedInstanceState, persistentState);
        // Same task manager refresh as the single-bundle restore.
        taskManager = ((MainApplication) getApplication()).getTaskManager();
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        // Saves the navigator stacks after super here, unlike the single-bundle save.
        if (navigator != null)
            navigator.onSaveInstanceState(outState);
    }

    private void initBottomBar() {
        // Runs once: it needs the inflated layout and an active activity, and returns when a
        // navigator or bar already exists.
        if (navigator != null || bottomBar != null || !created || !isActive) return;
        Log.d(TAG, "INIT BOTTOM BAR");
        List<Fragment> tabItems = new ArrayList<>();
        tabItems.add(homeTab);
        tabItems.add(orderTab);
        tabItems.add(chatTab);
        tabItems.add(profileTab);
        tabItems.add(messageTab);
        // The post tab adds index 5 only when the post function is enabled; switchPostFragment
        // relies on that index.
        if (GlobalState.getServiceConfig().getPostBtn() == ServiceConfig.FunctionState.FUNCTION_ENABLED) tabItems.add(keyHandler);
        FragmentNavigator tabNavigator = new FragmentNavigator(getSupportFragmentManager(), R.id.container);
        tabNavigator.setRootFragments(tabItems);
        navigator = tabNavigator;
        bottomBar = binding.bottomBar;
        // Starts on tab index 0 and restores saved stacks when savedInstanceState holds them.
        tabNavigator.initialize(0, savedInstanceState);

        // Badge counts come from LiveData bound to this activity's lifecycle: order count on home,
        // wait count on the order tab, chat count on the message tab.
        GlobalState.getOrderCountLive()
                .observe(this, count -> updateHomeBadge((Integer) count));
        GlobalState.getWaitCountLive()
                .observe(this, count -> updateOrderBadge((Integer) count));
        GlobalState.getChatCountLive()
                .observe(this, count -> updateChatBadge((Integer) count));

        ServiceConfig serviceConfig = GlobalState.getServiceConfig();
        // Functions marked FUNCTION_GONE lose their tab view; FUNCTION_ALERT keeps the tab, and
        // onTabSelected shows a notice for it instead.
        if (serviceConfig.getBook().equals(ServiceConfig.FunctionState.FUNCTION_GONE))
            bottomBar.findViewById(R.id.tab_msg).setVisibility(View.GONE);
        if (serviceConfig.getPostBtn().equals(ServiceConfig.FunctionState.FUNCTION_GONE))
            bottomBar.findViewById(R.id.tab_post).setVisibility(View.GONE);
        // Applies any hide or show requested before the bar existed.
        bottomBar.setVisibility(bottomBarVisible ? View.VISIBLE : View.GONE);
        bottomBar.setOnTabSelectListener(tabId -> onTabSelected(serviceConfig, tabId));
        bottomBar.setOnTabReselectListener(this::onTabReselected);
    }

    private void updateHomeBadge(Integer count) {
        setBadgeCount(bottomBar.getTabWithId(R.id.tab_home), count);
    }

    private void updateOrderBadge(Integer count) {
        setBadgeCount(bottomBar.getTabWithId(R.id.tab_order), count);
    }

    private void updateChatBadge(Integer count) {
        setBadgeCount(bottomBar.getTabWithId(R.id.tab_msg), count);
    }

    /**
     * Tab ids map to navigator indices: home 0, order 1, message 2, post 3 or 5 through
     * switchPostFragment, settings 4.
     */
    private void onTabSelected(ServiceConfig config, int tabId) {
        if (tabId == R.id.tab_home) {
            navigator.switchTab(0);
            return;
        }

        if (tabId == R.id.tab_msg) {
            if (config.getBook()
                    .equals(ServiceConfig.FunctionState.FUNCTION_ALERT))
                ServiceConfig.Companion
                        .createConfirmDialog(this, config.getNoFuncAlert())
                        .show();
            else navigator.switchTab(2);
            return;
        }
        if (tabId == R.id.tab_order) {
            navigator.switchTab(1);
            return;
        }
        if (tabId == R.id.tab_post) {
            if (config.getPostBtn()
                    .equals(ServiceConfig.FunctionState.FUNCTION_ALERT))
                ServiceConfig.Companion
                        .createConfirmDialog(this, config.getNoFuncAlert())
                        .show();
            // The current post service picks the page: the post chat (5) or the service's tabs (3).
            else switchPostFragment();
            return;
        }

        if (tabId == R.id.tab_settings) navigator.switchTab(4);
    }

    /**
     * At a tab root a reselect does nothing; otherwise a Dismissible fragment closes itself and
     * any other fragment is popped.
     */
    private void onTabReselected(int tabId) {
        if (navigator.isRootFragment()) return;
        Fragment fragment = navigator.getCurrentFragment();
        if (fragment instanceof Dismissible) ((Dismissible) fragment).close();
        else navigator.popFragment();
    }

    /**
     * When active, selecting the tab fires onTabSelected, which switches the navigator; when
     * inactive the switch is queued as PUSH_TAB.
     */
    public void pushTab(int tabId) {
        if (isActive) {
            bottomBar.selectTabWithId(tabId);
            return;
        }
        synchronized (pendingActions) {
            pendingActions.add(new MainActivity.PendingAction("PUSH_TAB", tabId));
        }
    }

    /**
     * While inactive, or before the navigator exists, the push is queued. A queued PaymentFragment
     * replaces earlier queued ones, and a RenraLorFragment is dropped if one is already queued.
     * When live, a second RenraLorFragment is dropped if the current stack holds one.
     */
    public void pushFragment(Fragment fragment) {
        if (!isActive || navigator == null) {
            MainActivity.PendingAction pendingAction =
                    new MainActivity.PendingAction("PUSH", fragment);
            // Scans from the end so removals do not shift entries still to be visited. Example:
            // queue [Payment A, POP, Payment B] plus new Payment C leaves [POP, Payment C].
            if (fragment instanceof PaymentFragment) {
                synchronized (pendingActions) {
                    int i = pendingActions.size();
                    while (i > 0) {
                        MainActivity.PendingAction action =
                                (MainActivity.PendingAction) pendingActions.get(i - 1);
                        if (action.fragment instanceof PaymentFragment)
                            pendingActions.remove(action);
                        i--;
                    }
                }
            } else if (fragment instanceof RenraLorFragment) {
                synchronized (pendingActions) {
                    int i = pendingActions.size();
                    while (i > 0) {
                        MainActivity.PendingAction action =
                                (MainActivity.PendingAction) pendingActions.get(i - 1);
                        if (action.fragment instanceof RenraLorFragment) return;
                        i--;
                    }
                }
            }
            synchronized (pendingActions) {
                pendingActions.add(pendingAction);
            }
            return;
        }
        // When live, a RenraLorFragment is not pushed if the current tab's stack already holds
        // one.
        Stack stack = navigator.getCurrentStack();
        for (int i = 0; i < stack.size(); i++) {
            if (fragment instanceof RenraLorFragment
                    && stack.get(i) instanceof RenraLorFragment) return;
        }

        navigator.pushFragment(fragment);
    }

    private void pushOrderFragment(BidTask task) {
        Fragment pop = new RenraLorFragment();
        Bundle args = new Bundle();
        // The task travels under "data", the key showStatus reads back to match queued popups by
        // work id.
        args.putSerializable("data", task);
        pop.setArguments(args);
        showFragment(pop);
    }

    /**
     * While inactive a POP is queued; when active, a tab root is never popped.
     */
    public void popOrQueueBack() {
        if (!isActive) {
            MainActivity.PendingAction pendingAction = new MainActivity.PendingAction("POP", null);
            pendingActions.add(pendingAction);
            return;
        }
        if (!navigator.isRootFragment() && isActive) navigator.popFragment();
    }

    /** Back one screen: the names the hosted fragments call popOrQueueBack by. */
    public void goBack() { popOrQueueBack(); }

    public void navigateBack() { popOrQueueBack(); }

    public void popFragment() { popOrQueueBack(); }

    public void popBack() { popOrQueueBack(); }

    public void closeFragment() { popOrQueueBack(); }

    public void closeScreen() { popOrQueueBack(); }

    public void closeAction() { popOrQueueBack(); }

    /** Opens a screen: the names some hosted fragments call showFragment by. */
    public void openFragment(Fragment fragment) { showFragment(fragment); }

    public void navigateTo(Fragment fragment) { showFragment(fragment); }

    /** The current screen gives way to the given one: it is popped, then the new one is pushed. */
    public void replaceFragment(Fragment fragment) {
        // When active, the pop runs at once while the push is posted to the UI thread, so the push
        // lands after the pop; when inactive both queue in that order.
        popOrQueueBack();
        showFragment(fragment);
    }

    /**
     * Back to the home tab at its root. While inactive both steps queue, as "PUSH_TAB" then
     * "POP_ROOT", and replay in that order.
     */
    public void goHome() {
        pushTab(R.id.tab_home);
        popToRoot();
    }

    /** The names the hosted fragments call goHome by. */
    public void returnToHome() { goHome(); }

    public void backToHome() { goHome(); }

    public void returnToMain() { goHome(); }

    /** The reassigned trip is no longer this driver's: its screens close and home shows. */
    public void onReassignCompleted() { goHome(); }

    /**
     * While inactive a POP_ROOT is queued; otherwise fragments are popped until the tab root is on
     * screen.
     */
    public void popToRoot() {
        if (!isActive) {
            MainActivity.PendingAction pendingAction = new MainActivity.PendingAction("POP_ROOT", null);
            pendingActions.add(pendingAction);
            return;
        }
        while (!navigator.isRootFragment())
            if (!getSupportFragmentManager().isStateSaved())
                navigator.popFragment();
    }

    public void showPendingAnnouncements(ArrayList opens) {
        // Shows only once per process, for a non-empty list and an activity that is not finishing;
        // the flag is set before the posted gallery appears.
        if (!announcementShown && opens.size() != 0 && !isFinishing()) {
            runOnUiThread(() -> {
                PhotoDialog.showImageGallery(MainActivity.this, opens).show();
            });
            announcementShown = true;
        }
    }

    /**
     * Nothing opens when GlobalState.isDutyBlocked() or workid is null, but the chat icon is reset
     * either way.
     */
    public void gotoChatActivity(String workid, boolean fromDriver) {
        Log.d(TAG, "gotoChatActivity, wid=" + workid + ", sts_dph_state=" + GlobalState.dutyStatus +
                ", bid_state=" + GlobalState.dispatchMode);
        ChatManager.getInstance().setChatIconNormal();
        // The chat opens with the work id under "wid" and fromDriver under "isAgent".
        if (!GlobalState.isDutyBlocked() && workid != null) {
            Intent intent = new Intent(MainActivity.this, ChatActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("isAgent", fromDriver);
            bundle.putString("wid", workid);
            intent.putExtras(bundle);
            Log.d(TAG, "gotoChatActivity, startActivity");
            startActivity(intent);
        }
    }
}
