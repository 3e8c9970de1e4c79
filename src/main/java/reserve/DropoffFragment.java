/*
 * Lets the driver edit the stops of the current trip, with a fixed first stop followed by
 * intermediate stops and a final drop-off, and then submits the new list for a fare and route
 * update. Two views take turns inside contentLayout: the stop list, where rows are added, removed
 * or picked for editing, and the address view, where a search box, a suggestion list and voice
 * input fill the picked row. The rows kept in `stops` are the single source for both views, and
 * `selectedIndex` links the address view back to its row. Confirm turns the rows into Stop objects
 * and tries FixFareTask, followed by UpdateAddressTask, when the notify manager has extra data.
 * Otherwise, or when that fails, it uses EstimateFareTask. A result with state 0 writes the new
 * stop list, order and route data into GlobalState, closes the fragment and shows the trip-info
 * dialog.
 */
package reserve;

import app.trip.Stop;

import app.state.GlobalState;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import org.greenrobot.eventbus.EventBus;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;
import com.zalsalix.onedrv.onedrive.Utils.AutoCompleteText.view.ClearableEditText;
import com.zalsalix.onedrv.onedrive.Utils.ClickableRecyclerView;
import com.zalsalix.onedrv.onedrive.Utils.DrawableTextView;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

import address.Address;
import address.PlaceInfo;

import app.analytics.CommandFactory;
import app.dialog.CountdownDialog;
import app.dialog.MessageDialogs;
import app.dialog.TripInfoDialogs;
import app.net2.EstimateFareTask;
import app.net2.PrefsHelper;
import app.net2.ResourceUtils;
import app.net2.RouteTask;
import app.net2.UpdateAddressTask;
import app.net2.ViewBackgrounds;
import app.trip.AdditionService;
import app.trip.StopList;

import fare.FixFareTask;

import app.order.OrderInfo;

import search.DetailLoadTask;

import suggest.SuggestionAdapter;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class DropoffFragment extends BaseMainFragment implements DphTaskManager.ExitCallback {
    
    /**
     * One row of the stop list, holding its inflated views and the address fields that buildStop
     * turns back into a Stop. nameText and phoneText carry the longitude and latitude strings that
     * applyPlace stores and buildStop writes to gpsX and gpsY.
     */
    private class StopRow {
        View rowView;
        ImageView dragHandle;
        TextView dragHandleWord;
        TextView titleView;

        String nameText = "";
        String phoneText = "";
        String cityText = "";

        String addressText = "";
        String subtitleText = "";
        String city = "";
        String cityArea = "";
        String street = "";
        String number = "";

        String addrMark = "";
        String postalCode = "";
        String naviType = "address";

        private String pickupLabel = "";

        private String dropoffLabel = "";
        boolean editable = false;

        /**
         * Builds a new, blank row for an inserted stop, showing gray placeholder text. It is
         * always editable.
         */
        StopRow() {
            this.bindViews();
            this.titleView.setTextColor(Color.parseColor("#A0A0A0"));
            this.titleView.setText("點擊新增下車地");
            this.editable = true;
        }

        private void bindViews() {
            rowView = activity.getLayoutInflater().inflate(R.layout.create_order_stop_row,(ViewGroup)null,false);
            dragHandle = rowView.findViewById(R.id.stop_drag_handle);
            dragHandleWord = rowView.findViewById(R.id.stop_drag_handle_word);
            titleView = rowView.findViewById(R.id.stop_title_view);
        }

        /**
         * Copies the row's fields into a fresh, visible Stop for submission. pickupLabel becomes
         * the place id and dropoffLabel becomes the property, matching how the Stop constructor
         * below reads them back.
         */
        private Stop buildStop() {
            Stop stop =  new Stop();
            stop.visible = true;
            stop.gpsX = nameText;
            stop.gpsY = phoneText;
            stop.address = addressText;
            stop.display = subtitleText;
            stop.city = city;
            stop.cityArea = cityArea;
            stop.street = street;
            stop.number = number;
            stop.addrMark = addrMark;
            stop.postalCode = postalCode;
            stop.setPrecise(cityText);
            stop.setPlaceId(pickupLabel);
            stop.setProperty(dropoffLabel);
            stop.navi = naviType;
            return stop;
        }

        /**
         * Builds a row from an existing stop. Only stops whose lockDt is null become editable, and
         * locked ones are drawn in a darker gray. Editability decides whether addStopRow attaches
         * a title click listener.
         */
        StopRow(Stop stop) {
            this.bindViews();

            this.addressText = stop.address;
            this.subtitleText = stop.display;
            this.city = stop.city;
            this.nameText = stop.gpsX;
            this.phoneText = stop.gpsY;
            this.pickupLabel = stop.getPlaceId();
            this.dropoffLabel = stop.getProperty();
            if (stop.lockDt == null) {
                this.editable = true;
            }
            this.titleView.setTextColor(Color.parseColor(this.editable ? "#FFFFFF" : "#737373"));
            this.titleView.setText(this.subtitleText);


        }
    }

    private final String tag = DropoffFragment.class.getSimpleName();
    private MainActivity activity;

    private LinearLayout contentLayout;
    private View rootView, stopsView, addressView;
    private final int maxStops = 17;
    private final int maxStopNameLength = 24;
    private LinearLayout stopContainer;

    private TextView routeLabel;

    // 修正路線
    private TextView fixRouteMessage;
    private Button fixRouteButton;
    private TextView fixRouteTitle;

    private Button skipButton;

    // 確認下車地
    private TextView confirmButton;

    private TextView hintText, editHintText;

    // Search
    private SuggestionAdapter suggestionAdapter;
    private ClearableEditText searchInput;

    private ClickableRecyclerView suggestionList;

    /**
     * Holds StopRow objects in display order. Index 0 is the fixed first stop, and the last index
     * is the drop-off.
     */
    private ArrayList stops = new ArrayList();
    /**
     * Index of the row that the address view is currently filling. applyPlace writes into this
     * row.
     */
    private int selectedIndex = 0;
    /**
     * Comes from the fragment arguments. When true, onCreateView opens the address view on row 1
     * instead of the list, and then clears the flag.
     */
    private boolean inputViewMode = false;

    private DphTaskManager taskManager;




    /**
     * Fragment arguments must be present, as newInstance ensures. The context must be a
     * MainActivity, or the cast throws. taskManager is set here because onCreate, which runs after
     * attach, uses it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.activity = (MainActivity)context;
        this.inputViewMode = this.getArguments().getBoolean("inputView");
        this.taskManager = this.activity.getTaskManager();
    }
    
    /**
     * Enables confirm only when every row has a non-empty address. For example, with three rows
     * where the third is blank, the button drops to alpha 0.2 and is disabled. An empty list
     * leaves it enabled.
     */
    private void updateConfirmState() {
        boolean isFilled = true;
        for (int i = 0; i < this.stops.size(); i++) {
            StopRow row = (StopRow)this.stops.get(i);
            if (row.addressText.length() == 0) {
                isFilled = false;
            }
        }
        this.confirmButton.setAlpha(isFilled ? 1f : 0.2f);
        this.confirmButton.setEnabled(isFilled);
    }
    
    /**
     * Prefills the search box with the row's current address. Setting the text also fires the
     * search watcher, so a non-empty address starts a fresh suggestion search right away.
     */
    private void loadStop(int index) {
        this.suggestionAdapter.clearItems();
        StopRow row = (StopRow)this.stops.get(index);
        this.searchInput.setText(row.addressText.length() == 0 ? "" : row.addressText);
        this.setSuggestionsVisible(row.addressText.length() != 0);
    }

    /**
     * Inflates and wires the stop-list view, then fills it from the trip.
     */
    private void buildStopsLayout() {
        LayoutInflater inflater = this.activity.getLayoutInflater();
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        stopsView = inflater.inflate(R.layout.create_order_stops_list, (ViewGroup)null, false);
        stopsView.setLayoutParams(layoutParams);

        stopContainer = stopsView.findViewById(R.id.stop_container);

        fixRouteTitle = stopsView.findViewById(R.id.route_fix_msg);
        skipButton = stopsView.findViewById(R.id.route_btn_no_thanks);


        // confirmButton must be bound before loadStops, because refreshStopRows calls
        // updateConfirmState, which touches it.
        confirmButton = stopsView.findViewById(R.id.dph_confirm_btn);
        confirmButton.setOnClickListener(this.onConfirmClick);

        loadStops();
        ViewBackgrounds.applyStyledTextColors(
                this.activity,
                confirmButton,
                "#007AFF",
                "#FFFFFF",
                17,
                24,
                "確認下車地"
        );


        String fixRouteMsg = PrefsHelper.readString(this.activity, PrefsHelper.dphVarsPrefs, "fixRouteMsg", "");
        fixRouteTitle.setText(fixRouteMsg);
        fixRouteTitle.setTextColor(ResourceUtils.getColor(this.activity, R.color.fg_route_hint));

        skipButton.setOnClickListener(this.onSkipClick);

        // The skip button is only offered when an order exists and its notice text is non-empty.
        if (GlobalState.orderInfo == null || GlobalState.orderInfo.notice.equals("")) {
            skipButton.setVisibility(View.GONE);
        }

        refreshStopRows();
    }

    /**
     * Builds the handle listener, which first finds which row's handle was tapped. With exactly
     * six rows, any tapped row is removed. With any other count, a non-last row is removed, while
     * the last row opens a popup to add a stop instead.
     */
    private View.OnClickListener makeRemoveListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Row 0's handle is hidden by refreshStopRows, so in practice only rows from index
                // 1 up reach this loop.
                for (int i = 0; i < stops.size(); i ++) {
                    if (view == ((StopRow)stops.get(i)).dragHandle) {

                        if (stops.size() == 6) {
                            StopRow row = (StopRow)stops.get(i);
                            stopContainer.removeView(row.rowView);
                            stops.remove(i);
                            refreshStopRows();

                        } else if (i != stops.size() - 1) {
                            StopRow row = (StopRow)stops.get(i);
                            stopContainer.removeView(row.rowView);
                            stops.remove(i);
                            refreshStopRows();
                        } else {
                            PopupMenu popup = new PopupMenu(activity,view);
                            View targetRow = ((StopRow)stops.get(i)).rowView;
                            MenuInflater inflater = popup.getMenuInflater();
                            inflater.inflate(R.menu.popup_menu, popup.getMenu());
                            // The row is looked up again by its view when the menu item is
                            // clicked, because the list may have changed while the popup was open.
                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    for (int i = 0; i < stops.size(); i++) {
                                        if (targetRow == ((StopRow)stops.get(i)).rowView) {
                                            // insertStop adds at index+1. With i-1, the new row
                                            // goes in just before the last row. For example, with
                                            // three rows and i=2, the new row lands at 2 and the
                                            // old drop-off moves to 3. The other menu item adds
                                            // the new row after the last one instead.
                                            if (item.getItemId() == R.id.insert_stop) {
                                                insertStop(stopContainer,i - 1);
                                            } else {
                                                insertStop(stopContainer,i);
                                            }
                                            break;
                                        }
                                    }
                                    return false;
                                }
                            });

                            popup.show();
                        }
                    }
                }
            }
        };
    }

    /**
     * Inserts a blank row at position index+1. The index must lie between -1 and size-1. The
     * container is then rebuilt from `stops`, so the on-screen order always follows the list.
     */
    private void insertStop(LinearLayout container,int index) {
        StopRow row = new StopRow();
        row.dragHandle.setOnClickListener(this.makeRemoveListener());
        row.titleView.setOnClickListener(row.editable ? this.makeStopClickListener() : null);
        this.stops.add(index + 1,row);
        container.removeAllViews();
        for (int i = 0; i < this.stops.size(); i++) {
            StopRow stopRow = (StopRow)this.stops.get(i);
            container.addView(stopRow.rowView);
        }
        this.refreshStopRows();
    }

    private View.OnClickListener makeStopClickListener() {
        return new View.OnClickListener() {
            public void onClick(View view) {
                selectStopByView(view);
            }
        };
    }

    /**
     * Maps a tapped title view back to its row index and opens that row in the address view.
     */
    private void selectStopByView(View view) {
        for (int i = 0; i < this.stops.size(); i++) {
            if (view == ((StopRow)this.stops.get(i)).titleView) {
                editStop(i);
            }
        }
    }

    /**
     * Submits the edited stops. Confirm and every title are disabled first, so repeated taps or
     * edits cannot start a second submission while the tasks run.
     */
    private View.OnClickListener onConfirmClick = new View.OnClickListener() {
        public void onClick(View view) {
            DropoffFragment.this.disableConfirm();

            // Snapshot of the rows at tap time. Later edits to the rows don't change what is sent.
            final ArrayList<Stop> stopData = new ArrayList<>();
            for (int i = 0; i < DropoffFragment.this.stops.size(); i++) {
                StopRow row = (StopRow)DropoffFragment.this.stops.get(i);
                stopData.add(row.buildStop());
            }

            // With extra data from the notify manager, the fixed-fare path is tried first. Without
            // it, the meter estimate is used directly.
            if (GlobalState.notifyManager.getExtra() != null) {
                final JSONObject debugParams = new JSONObject();
                EventBus.getDefault().post(CommandFactory.buildDebugJson(
                        "dbg",
                        "ggs",
                        "DBG_TRIP_UPDATE_FIX_ESTIMATE",
                        debugParams,
                        false,
                        false));

                FixFareTask task = new FixFareTask(
                    activity,
                    GlobalState.notifyManager.getExtra(),
                    stopData,
                    new AsyncTaskCallback() {
                        // A fixed fare was obtained, so the stops and fare result are sent through
                        // UpdateAddressTask. Its callback mirrors onMeterEstimated and also
                        // restarts the net2 FixFareTask.
                        public void onSuccess(JSONObject result) {
                            try {
                                UpdateAddressTask updateTask = new UpdateAddressTask(
                                        GlobalState.activeWorkId,
                                        stopData,
                                        result,
                                        new UpdateAddressTask.UpdateResultCallback() {
                                            @Override
                                            public void onResult(
                                                    StopList orderInfo,
                                                    OrderInfo routeInfo,
                                                    AdditionService chatInfo,
                                                    ArrayList moveDataList) {
                                                DropoffFragment.this.enableConfirm();
                                                // State 0 marks success. Any other state keeps the
                                                // fragment open with an error dialog, and confirm
                                                // has already been re-enabled so the driver can
                                                // retry.
                                                if (orderInfo.state == 0) {
                                                    DropoffFragment.this.activity.popFragment();
                                                    GlobalState.stopList = orderInfo;
                                                    GlobalState.orderInfo = routeInfo;
                                                    // The chat manager is replaced only when the
                                                    // returned data belongs to the active work.
                                                    if (chatInfo.isFor(GlobalState.activeWorkId)) {
                                                        GlobalState.additionService = chatInfo;
                                                    }

                                                    // A changed notice means the route data belongs to a
                                                    // new route. The shape points and alerts are
                                                    // dropped, and a fresh route load is started for the
                                                    // trip.
                                                    if (!GlobalState.lastNotice.equals(routeInfo.notice)) {
                                                        GlobalState.routeShapePoints.clear();
                                                        GlobalState.alertMessages.clear();
                                                        DropoffFragment.this.loadRecentAddresses(
                                                                GlobalState.notifyManager.getTripId()
                                                        );
                                                    }

                                                    // After the update, a status command is posted to
                                                    // the event bus once this follow-up task reports
                                                    // back.
                                                    new app.net2.FixFareTask(
                                                            GlobalState.activeWorkId,
                                                            (stops, order, response) -> {
                                                               EventBus.getDefault().post(CommandFactory.buildSts());
                                                            }
                                                    ).start();

                                                    // loadRecentAddresses runs on its own executor, so
                                                    // its result may later replace the moveDataList
                                                    // points set here.
                                                    GlobalState.routeShapePoints.clear();
                                                    GlobalState.routeShapePoints.addAll(moveDataList);
                                                    EventBus.getDefault().post(CommandFactory.buildMoreTripDataUpdate());
                                                    TripInfoDialogs.showWithAction(
                                                            DropoffFragment.this.activity,
                                                            GlobalState.notifyManager.getRoute(),
                                                            GlobalState.lastPayload,
                                                            GlobalState.lastMessage,
                                                            () -> {
                                                                showTipDialog();
                                                            }

                                                    ).show();
                                                } else {
                                                    MessageDialogs.showMessage(
                                                            DropoffFragment.this.activity,
                                                            "錯誤提示",
                                                            "下車地更改失敗").show();
                                                }
                                            }
                                        }
                                );
                                // Constructing UpdateAddressTask can throw JSONException. That
                                // path only re-enables confirm and shows no dialog.
                                updateTask.executeOnExecutor(Executors.newSingleThreadExecutor(), new String[0]);

                            } catch (JSONException ex) {
                                ex.printStackTrace();
                                DropoffFragment.this.enableConfirm();
                            }
                        }

                        // Typed overload that casts the generic result and forwards it to the
                        // JSONObject handler above.
                        @Override
                        public void onSuccess(Object result) {
                            onSuccess((JSONObject) result);
                        }

                        // A failed fixed-fare request falls back to the meter estimate with the
                        // same stop snapshot.
                        @Override
                        public void onFail(String msg) {
                            DropoffFragment.this
                                .estimateMeter(
                                    GlobalState.activeWorkId,
                                    stopData);
                        }
                    }
                );
                task.execute();
            } else {
                DropoffFragment.this.estimateMeter(GlobalState.activeWorkId,stopData);
            }
        }
    };

    /**
     * Shown as the action of the trip-info dialog that follows a successful update.
     */
    private void showTipDialog() {
        CountdownDialog.show(
                activity,
                "提示",
                "讓乘客滿意，最簡單方法，就是少算一點，kimoji好，減少投訴。\n\n冷氣、音樂合適嗎？增加滿意評分。\n\n服務乘客貼心，您接派多萬金。",
                "了解",
                10
        );
    }

    /**
     * The first argument is the active work id in both callers. A JSONException while building the
     * task re-enables confirm and shows the same failure dialog as a non-zero state.
     */
    private void estimateMeter(String uiText, ArrayList stopData) {
        try {
            EventBus.getDefault().post(CommandFactory.buildDebugJson(
                    "dbg",
                    "ggs",
                    "DBG_TRIP_UPDATE_METER_ESTIMATE",
                    new JSONObject(),
                    false,
                    false));

            EstimateFareTask estimateFareTask = new EstimateFareTask(
                    uiText,
                    stopData,
                    new EstimateFareTask.ResultCallback()
                    {
                        @Override
                        public void onResult(
                                StopList orderInfo,
                                OrderInfo routeInfo,
                                AdditionService chatInfo,
                                ArrayList moveDataList) {

                            onMeterEstimated(
                                    orderInfo,
                                    routeInfo,
                                    chatInfo,
                                    moveDataList);
                        }
                    }
            );

            estimateFareTask.executeOnExecutor(
                    Executors.newSingleThreadExecutor(),
                    new String[]{});
        } catch (JSONException e) {
            e.printStackTrace();
            this.enableConfirm();
            MessageDialogs.showMessage(
                this.activity,
                "錯誤提示",
                "下車地更改失敗"
            ).show();
        }
    }

    /**
     * Result handler for the meter-estimate path. It applies the same GlobalState updates as the
     * fixed-fare path, but without restarting the net2 FixFareTask.
     */
    private void onMeterEstimated(StopList orderInfo, OrderInfo routeInfo, AdditionService chatInfo, ArrayList moveDataList) {
        this.enableConfirm();
        if (orderInfo.state == 0) {
            this.activity.popFragment();
            GlobalState.stopList = orderInfo;
            GlobalState.orderInfo = routeInfo;

            if( chatInfo.isFor(GlobalState.activeWorkId)  ) {
                GlobalState.additionService = chatInfo;
            }
                        
            if (!GlobalState.lastNotice.equals(routeInfo.notice)) {
                GlobalState.routeShapePoints.clear();
                GlobalState.alertMessages.clear();
                loadRecentAddresses(GlobalState.notifyManager.getTripId());
            }

            GlobalState.routeShapePoints.clear();
            GlobalState.routeShapePoints.addAll(moveDataList);
            EventBus.getDefault().post(CommandFactory.buildMoreTripDataUpdate());
            TripInfoDialogs.showWithAction(
                    this.activity,
                    GlobalState.notifyManager.getRoute(),
                    GlobalState.lastPayload,
                    GlobalState.lastMessage,
                    () -> {
                        showTipDialog();
                    }
            ).show();

        } else {
            MessageDialogs.showMessage(
                this.activity,
                "錯誤提示",
                "下車地更改失敗"
            ).show();
        }
    }

    /**
     * Undoes disableConfirm after a submission finishes. It enables confirm without checking the
     * rows; the button only allowed that submission once every address was filled.
     */
    private void enableConfirm() {
        this.confirmButton.setAlpha(1.0F);
        this.confirmButton.setEnabled(true);

        for(int i = 0; i < this.stops.size(); ++i) {
            StopRow row = (StopRow)this.stops.get(i);
            row.titleView.setEnabled(true);
        }

    }

    /**
     * Returns from the address view to the stop list without changing the row.
     */
    private View.OnClickListener onFixRouteClick = view -> onFixRouteButton(view);

    /**
     * Closes the fragment without submitting any change.
     */
    private View.OnClickListener onSkipClick = new View.OnClickListener() {
        public void onClick(View view) {
            DropoffFragment.this.activity.popFragment();
        }
    };

    private void disableConfirm() {
        this.confirmButton.setAlpha(0.2F);
        this.confirmButton.setEnabled(false);

        for(int i = 0; i < this.stops.size(); ++i) {
            StopRow row = (StopRow)this.stops.get(i);
            row.titleView.setEnabled(false);
        }
    }

    /**
     * Appends a row built from an existing stop. Locked stops get no title listener, so they can't
     * be edited, but their handle still responds.
     */
    private void addStopRow(Stop stop, LinearLayout container) {
        StopRow row = new StopRow(stop);
        row.dragHandle.setOnClickListener(this.makeRemoveListener());
        row.titleView.setOnClickListener(row.editable ? this.makeStopClickListener() : null);
        container.addView(row.rowView);
        this.stops.add(row);
    }

    /**
     * Rebuilds the rows from GlobalState. Without a stored stop list, a single start stop is made
     * from the last payload and the current coordinates.
     */
    private void loadStops() {
        this.stops.clear();
        if(GlobalState.stopList == null || GlobalState.stopList.stops.size() == 0) {
            String addrText = GlobalState.lastPayload;

            try {
                // Keeps only the text between the first "{" and the first "}". For example,
                // "A{B}C" gives "B". If "}" comes first, substring throws, the exception is caught
                // and the full payload is kept.
                int prefixIndex = addrText.indexOf("{");
                int suffixIndex = addrText.indexOf("}");
                if (prefixIndex != -1 && suffixIndex != -1) {
                    addrText = addrText.substring(prefixIndex + 1, suffixIndex);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Stop startStop = new Stop(addrText, GlobalState.latitudeText, GlobalState.longitudeText,true);
            this.addStopRow(startStop, this.stopContainer);
        } else {
            // The emptiness check uses GlobalState.stopList, but the rows are read from the notify
            // manager's route, and hidden stops are skipped.
            ArrayList tripStops = GlobalState.notifyManager.getRoute().stops;
            for(int i = 0; i < tripStops.size(); i++) {
                Stop stop = (Stop)tripStops.get(i);
                if(stop.visible) {
                    this.addStopRow(stop, this.stopContainer);
                }
            }
        }

        // A lone start row gets a blank drop-off row appended at index 1, so the list always
        // offers a destination to fill.
        if (this.stops.size() == 1) {
            this.insertStop(this.stopContainer,0);
        }
        // The first stop is always the fixed start. It loses editability and its click listener
        // even if the stop was unlocked.
        if (this.stops.size() > 0) {
            ((StopRow)this.stops.get(0)).editable = false;
            ((StopRow)this.stops.get(0)).titleView.setOnClickListener(null);
        }
        this.refreshStopRows();
    }



    /**
     * Clears the route shape and alerts, then refetches them for the trip. On success, both lists
     * are replaced and an update event is posted. A failure leaves them empty.
     */
    private void loadRecentAddresses(String tripId) {
        GlobalState.routeShapePoints.clear();
        GlobalState.alertMessages.clear();
        new RouteTask(GlobalState.driverMid, tripId, new ResultTask.ResultListener() {
            public void applyRouteResult(RouteTask.RouteResult result) {
                GlobalState.routeShapePoints.clear();
                GlobalState.routeShapePoints.addAll(result.getShapePoints());
                GlobalState.alertMessages.clear();
                GlobalState.alertMessages.addAll(result.getSegments());
                EventBus.getDefault().post(CommandFactory.buildMoreTripDataUpdate());
            }

            @Override
            public void onSuccess(Object result) {
                applyRouteResult((RouteTask.RouteResult) result);
            }

            @Override
            public void onFail(String message) {
            }

        }).executeOnExecutor(Executors.newSingleThreadExecutor(), new String[0]);
    }

    /**
     * Must run after buildStopsView has found suggestionList. The search watcher only uses the
     * adapter once text changes, so binding it after setupSearch still works.
     */
    private void setupSuggestionList() {
        SuggestionAdapter adapter = new SuggestionAdapter(this.activity);
        this.suggestionAdapter = adapter;
        this.suggestionList.setAdapter(this.suggestionAdapter);
    }

    /**
     * Restyles every row after any change. Row 0's handle is hidden. Rows at index 5 and above,
     * and non-last rows, get the add icon. The last row below index 5 gets the check icon. For
     * example, with four rows: row 0 hidden, rows 1 and 2 add, row 3 check.
     */
    private void refreshStopRows() {
        for (int i = 0; i < this.stops.size(); i ++) {
            if (i == 0) {
                ((StopRow)this.stops.get(i)).dragHandle.setVisibility(View.GONE);
            } else {
                if (i >= 5) {
                    ((StopRow)this.stops.get(i)).dragHandle.setImageResource(R.drawable.dph_ic_add_stop);
                } else {
                    if (i == this.stops.size() - 1) {
                        ((StopRow)this.stops.get(i)).dragHandle.setImageResource(R.drawable.ic_check_circle);
                    } else {
                        ((StopRow)this.stops.get(i)).dragHandle.setImageResource(R.drawable.dph_ic_add_stop);
                    }
                }
            }
            // The handle's word (and description) tells what its tap does (makeRemoveListener).
            String word = i == this.stops.size() - 1 && this.stops.size() != 6 ? "新增" : "刪除";
            ((StopRow)this.stops.get(i)).dragHandleWord.setText(word);
            ((StopRow)this.stops.get(i)).dragHandle.setContentDescription(word);

            // Blank editable rows get gray placeholder text: the last row gets the drop-off
            // prompt, and earlier rows get the intermediate-stop prompt. Filled rows keep the text
            // that applyPlace set.
            if (((StopRow)this.stops.get(i)).editable) {

                if (i == this.stops.size() - 1 && ((StopRow)this.stops.get(i)).addressText.length() == 0) {
                    (((StopRow)this.stops.get(i)).titleView).setText("點擊新增下車地");
                    (((StopRow)this.stops.get(i)).titleView).setTextColor(Color.parseColor("#A0A0A0"));
                } else if (i != this.stops.size() - 1 && ((StopRow)this.stops.get(i)).addressText.length() == 0) {
                    (((StopRow)this.stops.get(i)).titleView).setText("點擊新增停靠點");
                    (((StopRow)this.stops.get(i)).titleView).setTextColor(Color.parseColor("#A0A0A0"));
                }
            }

            // Runs once per row, so the confirm state is recomputed after each one. An empty list
            // never reaches this call.
            this.updateConfirmState();
        }

    }

    /**
     * Appends recognized speech to the search text. The resulting text change triggers a new
     * suggestion search.
     */
    private void appendSearchText(String text) {
        String origin = this.searchInput.getText().toString();
        this.searchInput.setText(origin + text);
    }

    /**
     * Voice input only starts when an active network connection exists; otherwise the tap does
     * nothing. The speech listener is registered on the activity before the recognizer is launched
     * with request code 10020.
     */
    private void startVoiceInput(View view) {
        ConnectivityManager connectivityManager = (ConnectivityManager)this.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if(networkInfo != null && networkInfo.isConnected()) {
            try {
                Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
                intent.putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form");
                intent.putExtra("android.speech.extra.LANGUAGE", Locale.TRADITIONAL_CHINESE);
                intent.putExtra("android.speech.extra.LANGUAGE_PREFERENCE", Locale.TRADITIONAL_CHINESE);
                intent.putExtra("android.speech.extra.PROMPT", "請說出地址...");
                intent.putExtra("android.speech.extra.MAX_RESULTS", 1);
                this.activity.setSpeechListener(s -> {
                    appendSearchText(s);
                });
                this.activity.startActivityForResult(intent, 10020);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this.activity, "找不到語音辨識 App !!", Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * Called when place details arrive. A resolved address fills the selected row. Without one,
     * the place's minor text goes back into the search box, which searches again.
     */
    private void onPlaceSelected(PlaceInfo placeInfo, Address address) {
        if(address != null) {
            this.applyPlace(address);
        } else {
            this.searchInput.setText(placeInfo.getMinor());
        }
    }

    /**
     * Starts the detail lookup in the background and meanwhile shows the major text, or the minor
     * text when the major is empty. The callback applies to whichever row is selected when it
     * arrives.
     */
    private void onSuggestionClick(View view, int position) {
        final PlaceInfo placeInfo = (PlaceInfo)this.suggestionAdapter.getItem(position);
        if(placeInfo != null) {
            (new DetailLoadTask(placeInfo, result -> {
                onPlaceSelected(placeInfo, (Address)result);
            })).executeOnExecutor(Executors.newSingleThreadExecutor(), new String[0]);
            String text = placeInfo.getMajor().isEmpty()? placeInfo.getMinor(): placeInfo.getMajor();
            this.searchInput.setText(text);
        }

    }

    private void onFixRouteButton(View view) {
        this.showStopList();
    }

    /**
     * The only place the inputView argument is set; onAttach reads it back.
     */
    public static DropoffFragment newInstance(boolean inputViewMode) {
        DropoffFragment fragment = new DropoffFragment();
        Bundle args = new Bundle();
        args.putBoolean("inputView", inputViewMode);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Every non-empty keystroke shows the suggestion list and searches. Clearing the box hides the
     * list.
     */
    private void setupSearch() {
        this.searchInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s.length() > 0) {
                    DropoffFragment.this.setSuggestionsVisible(Boolean.valueOf(true));
                    DropoffFragment.this.suggestionAdapter.search(s.toString());
                } else {
                    DropoffFragment.this.setSuggestionsVisible(Boolean.valueOf(false));
                }

            }
        });
        this.suggestionList.setOnItemClickListener((view,i)->{
            DropoffFragment.this.onSuggestionClick(view, i);
        });
    }

    /**
     * Writes the resolved address into the row at selectedIndex, then returns to the stop list.
     * Clearing the search text also hides the suggestions through the watcher. Longitude goes to
     * nameText and latitude to phoneText.
     */
    private void applyPlace(Address address) {
        this.setSuggestionsVisible(Boolean.valueOf(false));
        this.searchInput.setText("");
        StopRow row = (StopRow)this.stops.get(this.selectedIndex);
        row.addressText = address.getAddress();
        row.subtitleText = address.getDisplayName();
        row.city = address.getCity();
        row.nameText = String.valueOf(address.getLongitude());
        row.phoneText = String.valueOf(address.getLatitude());
        row.pickupLabel = address.getSourceId();
        row.dropoffLabel = address.getSourceName();
        row.titleView.setText(row.subtitleText);
        row.titleView.setTextColor(Color.parseColor("#FFFFFF"));
        row.naviType = address.getNaviType();
        this.showStopList();
    }

    /**
     * Takes a boxed Boolean, so a null argument would throw in booleanValue.
     */
    private void setSuggestionsVisible(Boolean visible) {
        if(visible.booleanValue()) {
            this.suggestionList.setVisibility(View.VISIBLE);
        } else {
            this.suggestionList.setVisibility(View.GONE);
        }

    }

    /**
     * Swaps the list into the content area and re-checks whether confirm may be used, since the
     * edited row may now be filled.
     */
    private void showStopList() {
        this.contentLayout.removeAllViews();
        this.contentLayout.addView(this.stopsView);
        this.updateConfirmState();
    }

    /**
     * fixRouteButton stays hidden only for the edit opened automatically at start, because onCreateView
     * clears inputViewMode right after that first edit.
     */
    private void editStop(int index) {
        // loadStop runs before the address view is attached, so the prefilled text and suggestions
        // are ready when it appears.
        this.loadStop(index);
        this.contentLayout.removeAllViews();
        this.contentLayout.addView(this.addressView);
        this.selectedIndex = index;
        this.routeLabel.setVisibility(View.INVISIBLE);
        this.fixRouteButton.setVisibility(this.inputViewMode ? View.INVISIBLE : View.VISIBLE);
        this.fixRouteMessage.setTextColor(ResourceUtils.getColor(this.activity, R.color.fg_menu_item_mobile));
        this.editHintText.setText("編輯導航地址與背娃");
    }

    /**
     * Inflates and wires the address-editing view: search box, suggestions, hints, the
     * back-to-list button and voice input.
     */
    private void buildStopsView() {
        LayoutInflater inflater = this.activity.getLayoutInflater();
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.addressView = inflater.inflate(R.layout.dph_choose_address, (ViewGroup)null, false);
        this.addressView.setLayoutParams(layoutParams);
        this.searchInput = this.addressView.findViewById(R.id.service_search);
        this.suggestionList = this.addressView.findViewById(R.id.suggestion_items);
        this.editHintText = this.addressView.findViewById(R.id.dph_choose_addr_hint);
        this.fixRouteMessage = this.addressView.findViewById(R.id.route_suggest_msg);
        this.hintText = this.addressView.findViewById(R.id.dph_choose_addr_tip);
        this.routeLabel = this.addressView.findViewById(R.id.route_marker_address);


        this.fixRouteButton = this.addressView.findViewById(R.id.route_btn_no_thanks);
        this.fixRouteButton.setOnClickListener(this.onFixRouteClick);
        String fixRouteMsg = PrefsHelper.readString(this.activity, PrefsHelper.dphVarsPrefs, "fixRouteMsg", "");
        this.fixRouteMessage.setText(fixRouteMsg);
        // 8 equals View.GONE, so the tip is hidden for a new order.
        this.hintText.setVisibility(GlobalState.isNewOrderFlag() ? 8 : View.VISIBLE);
        this.hintText.setText("輸入下車地，方便自動導航與背娃。");
		
		this.setupSearch();
        this.setupSuggestionList();
        DrawableTextView drawableTextView = this.addressView.findViewById(R.id.dph_addr_voice_input);
		drawableTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.dph_ic_voice_input, 0, 0, 0);		
		drawableTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

        ViewBackgrounds.applyStyledTextColors(
                activity,
                drawableTextView,
                "#007AFF",
                "#FFFFFF",
                15,
                24,
                "語音輸入地址"
        );

        drawableTextView.setOnClickListener(view -> {
            DropoffFragment.this.startVoiceInput(view);
        });
    }

    /**
     * Registers this fragment for exit callbacks. The listener is cleared again in onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.taskManager.setNavListener(this);
    }
    
    /**
     * Views and rows are built only once per instance. When the view is recreated, the cached
     * rootView is returned with its current edits.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(this.rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_dph_main, container, false);
            this.contentLayout = rootView.findViewById(R.id.dph_frame_layout);
            this.buildStopsLayout();
            this.buildStopsView();
            // Opening row 1 relies on loadStops having added the blank drop-off row when it
            // started from a single stop.
            if(this.inputViewMode) {
                this.editStop(1);
                this.inputViewMode = false;
            } else {
                this.showStopList();
            }
        }

        return rootView;
    }
    
    /**
     * The navigation listener is released, and the bottom bar is shown
     * again.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        this.taskManager.setNavListener(null);
        this.activity.showBottomBar();
    }

    /**
     * Exit callback from the task manager. It navigates back only when an order exists and has
     * navigation enabled.
     */
    @Override
    public void onExit() {
        if (GlobalState.orderInfo != null && GlobalState.orderInfo.hasNavigation) {
			this.activity.navigateBack();
        }
    }
}
