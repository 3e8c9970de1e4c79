/*
 * Drives the trip home screen for the service currently selected from GlobalState.routeList: a
 * header with the service name, an enable switch, a list of log records for that service, a
 * primary button whose style and action follow the order stage, a "more" button and a status
 * banner. Log records are loaded from PostLogWriter and appended live through onPostLogAdded. The
 * task manager reports completed work through onDone and status replies through onMessage, and
 * these refresh the views. Listeners are attached in onStart and onResume and removed in onPause
 * and onDetach. The selected service is kept in step with GlobalState.sessionIndex and the saved
 * instance state.
 */
package reserve;

import app.state.GlobalState;
import app.state.ServiceInfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import listener.TaskListener;

import org.greenrobot.eventbus.EventBus;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

import app.dialog2.BoardingDialogs;
import app.dialog2.RestDialogs;

import java.util.ArrayList;

import app.event.EventMessage;

import app.log.NotificationMessage;
import app.log.PostLogWriter;

import org.json.JSONObject;

import loading.DialogFactory;

import app.net2.JsonMessages;
import app.net2.MessageAdapter;
import app.net2.ViewBackgrounds;

public class TripHomeFragment extends Fragment implements DphTaskManager.DoneListener, TaskListener, DphTaskManager.DataListener {
    private final String logTag = TripHomeFragment.class.getSimpleName();
    private Activity hostActivity;
    private DphTaskManager taskManager;
    private View rootView;
    private TextView statusText, primaryButton, secondaryButton, serviceNameText, serviceStatusText;
    private ImageView actionImage;
    private LinearLayout headerLayout, serviceSelectorLayout, listContainer, emptyContainer;
    private Switch statusSwitch;
    private RecyclerView recordsList;
    private LinearLayoutManager layoutManager;
    private RecyclerView.Adapter recordAdapter;
    private ServiceInfo selectedService;
    private Dialog waitDialog;
    private Handler uiHandler;
    /**
     * Set when the more button sends a status request, and cleared by the first matching reply or
     * by the 5-second fallback. While it is false, handleTripResponse ignores every response.
     */
    private boolean awaitingResponse = false;
    /**
     * Static, so one value is shared by all instances for the life of the process.
     */
    static boolean hasShownIntro = false;
    /**
     * Backing list shared with MessageAdapter. It is cleared and refilled in place, never
     * replaced, so the adapter always reads the same list object.
     */
    private ArrayList recordItems = new ArrayList<>();

    public static TripHomeFragment newInstance(){ return new TripHomeFragment(); }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        hostActivity = (Activity)context;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        hostActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(logTag,"HOME FRAGMENT CREATED");
        super.onCreate(savedInstanceState);
        // Main-looper handler that carries the delayed fallback posted by the more button.
        // handleTripResponse clears all of its pending callbacks.
        uiHandler = new Handler(hostActivity.getMainLooper());
        // Created once per fragment and reused for every status request.
        waitDialog = DialogFactory.createLoadingDialog(hostActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(logTag,"CREATED VIEW");
        // Runs on every view creation, even when the cached view is returned, so the selection
        // follows GlobalState.sessionIndex.
        restoreSelectedService();
        Log.d(logTag,"svcId = "+(selectedService == null? "null":selectedService.getSvcId()));
        // Inflation, view lookup and adapter setup happen only the first time. Later calls return
        // the cached view, so bindViews and setupRecycler run once per fragment instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_trip_home_container, container, false);
            taskManager = ((MainActivity)hostActivity).getTaskManager();
            bindViews();
            setupRecycler();
        }
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing hostActivity lets onDone and onPostLogAdded skip UI work once the host is
        // gone.
        if(taskManager!=null)taskManager.setRideListener(null);
        hostActivity = null;
    }

    void bindClickListeners(){
        primaryButton.setOnClickListener(primaryClickListener);
        secondaryButton.setOnClickListener(refreshClickListener);
        serviceSelectorLayout.setOnClickListener(serviceSelectListener);
        statusSwitch.setOnCheckedChangeListener(switchListener);
        actionImage.setOnClickListener(actionClickListener);
    }

    void applyButtonStyles(){
        // In any stage that is neither idle nor busy, the primary button keeps its previous look.
        // In the busy stage, the label depends on whether the location store has a pid.
        if (GlobalState.isOrderStageIdle()) {
            ViewBackgrounds.applyStyledTextColors(hostActivity, primaryButton, "#EDEDED", "#007AFF", 15, 24, "上車鍵");
        } else if (GlobalState.isOrderStageBusy()) {
            if (GlobalState.locationStore.hasPid()) {
                ViewBackgrounds.applyStyledTextColors(hostActivity, primaryButton, "#007AFF", "#FFFFFF", 15, 24, "下車/收款");
            } else {
                ViewBackgrounds.applyStyledTextColors(hostActivity, primaryButton, "#007AFF", "#FFFFFF", 15, 24, "下車");
            }
        }
        ViewBackgrounds.applyStyledTextColors(hostActivity, secondaryButton, "#EDEDED", "#007AFF", 15, 24, "更多");
        // The image is dimmed when no navigable trip target is loaded, but its click
        // listener stays bound.
        if (GlobalState.locationStore.isLoaded() && GlobalState.locationStore.isNavigable()) {
            actionImage.setAlpha(1.0f);
        } else {
            actionImage.setAlpha(0.35f);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // While the fragment is paused, the switch listener and the log and message listeners are
        // detached, so callbacks that arrive then are not handled. onResume attaches all of them
        // again.
        statusSwitch.setOnCheckedChangeListener(null);
        PostLogWriter.getInstance(getContext()).setListener(null);
        taskManager.setMessageListener(null);
    }

    @Override
    public void onResume() {
        Log.d(logTag,"ON RESUME");
        Log.d(logTag,"svcId = "+(selectedService == null? "null":selectedService.getSvcId()));
        super.onResume();
        // Records are reloaded before the log listener is registered. refreshUi then restyles the
        // buttons and rebinds every click listener, including the switch listener removed in
        // onPause.
        loadRecords();
        PostLogWriter.getInstance(getContext()).setListener(this);
        taskManager.setMessageListener(this);
        refreshUi();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(selectedService == null){
            outState.putInt("index",-1);
            return;
        }
        // Stores the position of the selected service in GlobalState.routeList, or -1 if it is
        // not in the list; the restore method below reads it back.
        int index = -1;
        // The loop does not stop at the first match, so if the list has equal entries, the last
        // matching index is saved.
        for(int i=0;i<GlobalState.routeList.size();i++){
            if(selectedService.equals(GlobalState.routeList.get(i))){
                index = i;
            }
        }
        outState.putInt("index",index);
    }

    private void restoreSelectedService() {
        // With no service list, or an empty one, the previous selection is kept.
        if (GlobalState.routeList != null && GlobalState.routeList.size() > 0) {
            // sessionIndex is used without a range check, so it must be a valid index into
            // routeList.
            selectedService = (ServiceInfo) GlobalState.routeList.get(GlobalState.sessionIndex);
        }
    }

    private void updateListVisibility() {
        // routeList is read without a null check here, so it must be set by the time onStart runs.
        if (GlobalState.routeList.size() == 0) {
            listContainer.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
        } else {
            listContainer.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        }
    }

    private void markShown() {
        hasShownIntro = true;
    }

    private void refreshHeaderIfSelected() {
        if (selectedService != null) {
            updateServiceHeader();
        }
    }

    @Override
    public void onStart() {
        Log.d(logTag,"ON START");
        Log.d(logTag,"svcId = "+(selectedService == null? "null":selectedService.getSvcId()));
        super.onStart();
        taskManager = ((MainActivity)hostActivity).getTaskManager();
        // While GlobalState.skipDoneListener is set, the task manager's done listener is left as
        // it is; otherwise this fragment registers itself on every start.
        if(!GlobalState.skipDoneListener)taskManager.setOnDoneListener(this);
        if(!hasShownIntro)markShown();
        updateListVisibility();
        refreshHeaderIfSelected();
    }

    @Override
    public void onStop() { super.onStop(); }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        Log.d(logTag,"ON VIEW STATE RESTORE");
        Log.d(logTag,"svcId = "+(selectedService == null? "null":selectedService.getSvcId()));
        super.onViewStateRestored(savedInstanceState);
        if(savedInstanceState!=null){
            // A saved -1 means nothing was selected, and then the current selection, possibly set
            // by restoreSelectedService, is kept. Any other value must be in range for routeList.
            int index = savedInstanceState.getInt("index");
            if(index != -1 && GlobalState.routeList.size()>0){
                selectedService = (ServiceInfo) GlobalState.routeList.get(index);
                loadRecords();
            }
        }else{
            // Without saved state, sessionIndex is used only when no service has been selected
            // yet.
            if(selectedService == null && GlobalState.routeList.size()>0){
                selectedService = (ServiceInfo) GlobalState.routeList.get(GlobalState.sessionIndex);
                loadRecords();
            }
        }
        refreshHeaderIfSelected();
    }

    private void bindViews() {
        headerLayout = rootView.findViewById(R.id.ll_service_header);
        listContainer = rootView.findViewById(R.id.ll_trip_list_container);
        emptyContainer = rootView.findViewById(R.id.ll_empty_trip_container);
        primaryButton = rootView.findViewById(R.id.primary_cta_button);
        secondaryButton = rootView.findViewById(R.id.secondary_cta_button);
        actionImage = rootView.findViewById(R.id.iv_start_trip);
        serviceNameText = rootView.findViewById(R.id.tv_current_trip_name);
        serviceStatusText = rootView.findViewById(R.id.tv_current_trip_status);
        serviceSelectorLayout = rootView.findViewById(R.id.ll_current_trip_row);
        statusText = rootView.findViewById(R.id.top_notice_label);
        statusSwitch = rootView.findViewById(R.id.switch_track_status);
        recordsList = rootView.findViewById(R.id.rv_trip_records);
    }

    private void setupRecycler() {
        recordsList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(hostActivity);
        recordsList.setLayoutManager(layoutManager);
        recordAdapter = new MessageAdapter(recordItems);
        recordsList.setAdapter(recordAdapter);
    }

    private void refreshUi() {
        applyButtonStyles();
        bindClickListeners();
    }

    private void refreshRecords() {
        recordAdapter.notifyDataSetChanged();
        scrollToLatest();
    }

    /**
     * Synchronized on the fragment, so two loads cannot interleave their clear and addAll on
     * recordItems. With no selected service, the list is left empty and the adapter is not
     * notified.
     */
    private synchronized void loadRecords() {
        Log.d(logTag,"QUERY LIST LOG");
        Log.d(logTag,"svcId = "+(selectedService == null? "null":selectedService.getSvcId()));
        Log.d(logTag,"activity = "+hostActivity);
        PostLogWriter tripLogStore = PostLogWriter.getInstance(hostActivity);
        recordItems.clear();
        if(selectedService!=null){
            recordItems.addAll(tripLogStore.loadLogs(selectedService.getSvcId()));
            refreshRecords();
        }
    }

    @Override
    public void onPostLogAdded(String svcId, NotificationMessage record) {
        if (hostActivity != null) {
            // The update is posted to the UI thread, where the adapter reads recordItems. A record
            // for any service other than the selected one is dropped.
            hostActivity.runOnUiThread(() -> {
                if (svcId.equals(selectedService.getSvcId())) {
                    recordItems.add(record);
                    // Caps the list size. For example, with 199 items, adding one makes 200, which
                    // meets the limit, so the oldest is removed and 199 remain.
                    if (200 <= recordItems.size()) {
                        recordItems.remove(0);
                    }
                    updateRunnable.run();
                }
            });
        }
    }

    @Override
    public void onDone() {
        if (hostActivity == null) return;
        // All four updates touch views, so they run on the UI thread. refreshSwitchState also
        // enables or disables the more button according to the service's enabled flag.
        hostActivity.runOnUiThread(new Runnable() {
            public void run() {
                updatePrimaryButton();
                updateActionImageAlpha();
                updateStatusBanner();
                refreshSwitchState();
            }
        });
    }

    @Override
    public void onMessage(String functionCode, JSONObject jsonData) {
        // The function code is passed as the service id, so the reply is acted on only when that
        // code equals the selected service's id.
        handleTripResponse(functionCode, jsonData);
    }

    private void updateActionImageAlpha() {
        if (GlobalState.locationStore.isLoaded() && GlobalState.locationStore.isNavigable()) {
            actionImage.setAlpha(1.0f);
        } else {
            actionImage.setAlpha(0.35f);
        }
    }

    private void updatePrimaryButton() {
        if (GlobalState.isOrderStageIdle()) {
            ViewBackgrounds.applyStyledTextColors(hostActivity, primaryButton, "#EDEDED", "#007AFF", 15, 24, "上車鍵");
        } else if (GlobalState.isOrderStageBusy()) {
            if (GlobalState.locationStore.hasPid()) {
                ViewBackgrounds.applyStyledTextColors(hostActivity, primaryButton, "#007AFF", "#FFFFFF", 15, 24, "下車/收款");
            } else {
                ViewBackgrounds.applyStyledTextColors(hostActivity, primaryButton, "#007AFF", "#FFFFFF", 15, 24, "下車");
            }
        }
    }

    private void updateStatusBanner() {
        // Power-off takes precedence over the connection state. The socket's state (routeStep) of 0
        // is shown as offline.
        if (!GlobalState.powerOn) {
            showPowerOffStatus();
            return;
        }
        if (GlobalState.routeStep == 0) {
            showOfflineStatus();
        } else {
            hideStatus();
        }
    }

    private void showOfflineStatus() {
        setStatus(statusText, "目前斷線(請檢查連線能力)。", "#FF0000");
    }

    private void showPowerOffStatus() {
        setStatus(statusText, "關機省電中。", "#F68A29");
    }

    /**
     * Visibility is always set on statusText, whatever view is passed in; every caller in this
     * class passes statusText.
     */
    private void setStatus(TextView view, String text, String colorHex) {
        statusText.setVisibility(View.VISIBLE);
        view.setText(text);
        view.setBackgroundColor(Color.parseColor(colorHex));
    }

    private void hideStatus() {
        statusText.setVisibility(View.GONE);
    }

    private void updateServiceHeader() {
        serviceNameText.setText(selectedService.getSvcName());
        serviceNameText.setTextColor(Color.parseColor(GlobalState.darkMode ? "#FFFFFF" : "#000000"));
        serviceNameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down_black_48dp, 0);
        serviceStatusText.setText("");
        serviceStatusText.setTextColor(Color.parseColor(GlobalState.darkMode ? "#8C8C8C" : "#737373"));
        headerLayout.setBackgroundColor(Color.parseColor(GlobalState.darkMode ? "#000000" : "#FFFFFF"));
        // setChecked fires switchListener if it is attached. Callers either detach it first or run
        // before onResume binds it. The enabled branch checks the switch but does not re-enable
        // the more button; refreshSwitchState does that.
        if(!selectedService.isEnabled()){
            secondaryButton.setClickable(false);
            secondaryButton.setEnabled(false);
            secondaryButton.setAlpha(0.35f);
            statusSwitch.setChecked(false);
        }else{
            statusSwitch.setChecked(true);
        }
    }

    private void refreshSwitchState() {
        if (selectedService != null) {
            // Detached during setChecked so that a change made by the code does not send enable
            // commands or open the rest dialog, then attached again.
            statusSwitch.setOnCheckedChangeListener(null);
            if(!selectedService.isEnabled()) {
                secondaryButton.setClickable(false);
                secondaryButton.setEnabled(false);
                secondaryButton.setAlpha(0.35f);
                statusSwitch.setChecked(false);
            }else{
                secondaryButton.setClickable(true);
                secondaryButton.setEnabled(true);
                secondaryButton.setAlpha(1f);
                statusSwitch.setChecked(true);
            }
            statusSwitch.setOnCheckedChangeListener(switchListener);
        }
    }

    View.OnClickListener primaryClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            EventBus eventBus = EventBus.getDefault();
            Dialog boardingDialog;
            // Idle stage opens the boarding dialog. Busy stage with a pid opens the tip screen.
            // Busy stage without a pid ends the ride in place.
            if (GlobalState.isOrderStageIdle()) {
                boardingDialog = BoardingDialogs.createBoardingDialog(
                        hostActivity,
                        taskManager,
                        primaryButton
                );
                boardingDialog.show();
            } else if (GlobalState.isOrderStageBusy()) {
                if (GlobalState.locationStore.hasPid()) {
                    TipFragment tipFragment = new TipFragment();
                    ((MainActivity) hostActivity).showFragment(tipFragment);
                } else {
                    // Sends the "METER" status command with "9", plays the off-car voice, sets the
                    // idle style at once and posts a stop_record command on the EventBus.
                    taskManager.sendStatusCmd("METER", "9");
                    taskManager.playOffCarVoice();
                    ViewBackgrounds.applyStyledTextColors(hostActivity, primaryButton, "#EDEDED", "#007AFF", 15, 24, "上車鍵");
                    eventBus.post(new EventMessage(JsonMessages.buildCommand("system", "stop_record", "")));
                }
            }
        }
    };

    CompoundButton.OnCheckedChangeListener switchListener = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            // Turning the switch on enables the service, re-enables the more button, uploads the
            // service's work command string, sends a message naming the work and registers the
            // service id. Turning it off changes nothing here: the rest dialog gets the switch,
            // this listener, the button and the service and decides the outcome.
            if (isChecked) {
                selectedService.setEnabled(isChecked);
                secondaryButton.setClickable(true);
                secondaryButton.setEnabled(true);
                secondaryButton.setAlpha(1f);
                taskManager.uploadGgsStr(selectedService.getSvcId(), selectedService.getWorkCmdStr(), true);
                taskManager.sendMessage(selectedService.getSvcId(), "按『" + selectedService.getWorkName() + "』");
                taskManager.addWorkId(selectedService.getSvcId());
            } else {
                Dialog dialog = RestDialogs.createRestDialog(hostActivity, taskManager, statusSwitch, switchListener, secondaryButton, selectedService);
                dialog.show();
            }
        }
    };

    View.OnClickListener openDetailListener = new View.OnClickListener() {
        public void onClick(View view) {
            CashQrFragment fragment = CashQrFragment.newInstance(false);
            ((MainActivity) hostActivity).showFragment(fragment);
        }
    };

    public void handleTripResponse(String svcId, JSONObject jsonData) {
        // Responses whose first argument is not the selected service id, or that arrive when no
        // response is awaited, are ignored. A matching one also cancels the pending 5-second
        // fallback, so the shortcut screen opens only once.
        if (awaitingResponse && selectedService.getSvcId().equals(svcId)) {
            awaitingResponse = false;
            waitDialog.dismiss();
            uiHandler.removeCallbacksAndMessages(null);
            // Receives the selected service's name, id and statuses together with the reply JSON,
            // which is an empty object when the fallback fired.
            ShortcutGridFragment fragment = ShortcutGridFragment.newInstance(
                    selectedService.getSvcName(),
                    selectedService.getSvcId(),
                    selectedService.getStatuses(),
                    jsonData
            );
            ((MainActivity) hostActivity).showFragment(fragment);
        }
    }

    View.OnClickListener refreshClickListener = new View.OnClickListener() {
        private void sendResponse(String svcId) {
            JSONObject emptyData = new JSONObject();
            handleTripResponse(svcId, emptyData);
        }

        public void onClick(View view) {
            String svcId = selectedService.getSvcId();
            // Falls back to an empty response if none arrives within 5 seconds
            uiHandler.postDelayed(() -> sendResponse(svcId),5000);
            // Set before the request goes out, so a reply that arrives for this service is not
            // ignored.
            awaitingResponse = true;
            waitDialog.show();
            // Requests the service status with the fixed "Astatus" command; the reply comes back
            // through onMessage.
            taskManager.uploadGgsStr(svcId, "Astatus", false);
        }
    };

    View.OnClickListener actionClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            GlobalState.locationStore.navigate(hostActivity);
        }
    };

    View.OnClickListener serviceSelectListener = new View.OnClickListener() {
        public void onClick(View view) {
            ArrayList list = new ArrayList();
            // Names are added in routeList order, so the index the dialog returns is also the
            // routeList index.
            for (int index = 0; index < GlobalState.routeList.size(); index++) {
                ServiceInfo market = (ServiceInfo) GlobalState.routeList.get(index);
                list.add(market.getSvcName());
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
            builder.setTitle("請選擇班區服務");
            builder.setItems((CharSequence[]) list.toArray(new CharSequence[list.size()]), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int index) {
                    // sessionIndex is updated so restoreSelectedService picks the same service the
                    // next time the view is created.
                    GlobalState.sessionIndex = index;
                    selectedService = (ServiceInfo) GlobalState.routeList.get(index);
                    // A service whose getHttpMethod is non-zero is handed to the parent tab
                    // fragment instead of being shown here. The header, records and switch are
                    // then left unchanged.
                    if (selectedService.getHttpMethod() != 0) {
                        ((HomeTabsFragment) getParentFragment()).showCurrentTab();
                        return;
                    }
                    // The switch listener is detached before updateServiceHeader calls setChecked,
                    // and refreshSwitchState attaches it again at the end.
                    statusSwitch.setOnCheckedChangeListener(null);
                    updateServiceHeader();
                    loadRecords();
                    refreshSwitchState();
                }
            });
            builder.show();
        }
    };

    private void scrollToLatest() {
        // A very large negative offset places the last record far above the list's start. The
        // layout then settles with the list scrolled to its end.
        layoutManager.scrollToPositionWithOffset(recordItems.size()-1, -999999);
    }

    /**
     * Lets onPostLogAdded run the same adapter refresh and scroll that loadRecords uses.
     */
    Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            refreshRecords();
        }
    };
}
