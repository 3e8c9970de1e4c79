/*
 * Lets the user edit the list of trip stops for the active work and send it to the server. The
 * fragment swaps two panels inside contentContainer: a list of stop rows (StopItem) and a search
 * panel where typing or speech looks up places through SuggestionAdapter and DetailLoadTask.
 * Picking a place fills the row at selectedIndex and returns to the list. Confirm gathers the
 * filled rows into Stop objects and runs UpdateAddressTask; on success the result is written into
 * GlobalState and a few preferences. onAttach must run before onCreateView, because the activity
 * and the inputView argument it stores are used while the views are built.
 */
package reserve;

import app.trip.AdditionService;
import app.trip.Stop;
import app.trip.StopList;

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
import android.view.LayoutInflater;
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
import com.zalsalix.onedrv.onedrive.Utils.AutoCompleteText.view.ClearableEditText;
import com.zalsalix.onedrv.onedrive.Utils.ClickableRecyclerView;
import com.zalsalix.onedrv.onedrive.Utils.DrawableTextView;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

import app.dialog.CountdownDialog;
import app.dialog.MessageDialogs;

import address.Address;
import address.PlaceInfo;

import search.DetailLoadTask;

import app.analytics.CommandFactory;

import app.order.OrderInfo;

import app.net2.PrefsHelper;
import app.net2.ResourceUtils;
import app.net2.UpdateAddressTask;
import app.net2.ViewBackgrounds;

import suggest.SuggestionAdapter;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

public class AddressInputFragment extends BaseMainFragment {
    private final String logTag = AddressInputFragment.class.getSimpleName();
    private final int labelSizeSp = 17;
    private final int hintSizeSp = 24;
    private MainActivity activity;
    private DphTaskManager taskManager;
    private LinearLayout contentContainer;
    private View listView;
    private View searchPanel;
    private LinearLayout stopsContainer;
    private TextView hintText;
    private Button cancelButton;
    private TextView confirmView;
    private TextView helpView;
    private SuggestionAdapter suggestionAdapter;
    /**
     * StopItem rows in display order; the children of stopsContainer are kept in this same order.
     */
    private ArrayList stopItems = new ArrayList();
    /**
     * Index in stopItems of the row being edited; set by showEditView and used by
     * fillStopFromPlace when a place is chosen.
     */
    private int selectedIndex = 0;
    /**
     * Copied from the inputView argument in onAttach, and cleared after the first edit view is
     * shown in onCreateView.
     */
    private boolean inputViewMode = false;
    private TextView hintLabel;
    private ClearableEditText addressEdit;
    private ClickableRecyclerView suggestionList;
    private TextView editTitle;
    private TextView guideText;
    private Button backButton;
    private TextView skipNavView;
    private LinearLayout searchContainer;
    /**
     * Built once and cached, so later onCreateView calls return the same views and do not reload
     * the stops.
     */
    private View rootView;
    private final View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Disabled first so a second tap cannot send a second request; every path below
            // re-enables it.
            AddressInputFragment.this.disableConfirm();
            ArrayList stops = new ArrayList();

            for(int i = 0; i < AddressInputFragment.this.stopItems.size(); ++i) {
                StopItem item = (StopItem)AddressInputFragment.this.stopItems.get(i);
                // Rows with an empty address give null and are skipped. The check and the added
                // Stop come from two separate createAddress calls.
                if (item.createAddress() != null) {
                    stops.add(item.createAddress());
                }
            }

            // At least two stops are needed. For example, three rows with the last one empty give
            // two stops and pass; a lone filled row does not.
            if (stops.size() <= 1) {
                MessageDialogs.showMessage(AddressInputFragment.this.activity, "錯誤提示", "請填入下車地或者按略過開始接派").show();
                AddressInputFragment.this.enableConfirm();
                return;
            }

            try {
                // Each tap gets its own single-thread executor; shutdown below lets the submitted
                // task finish but refuses new work.
                ExecutorService updateExecutor = Executors.newSingleThreadExecutor();
                (new UpdateAddressTask(GlobalState.activeWorkId, stops, new UpdateAddressTask.UpdateResultCallback() {
                    @Override
                    public void onResult(StopList stopList, OrderInfo orderInfo, AdditionService additionService, ArrayList messages) {
                        AddressInputFragment.this.enableConfirm();
                        // A state of 0 is treated as success; any other value only shows the
                        // failure message, and GlobalState stays unchanged.
                        if (stopList.state == 0) {
                            AddressInputFragment.this.activity.closeFragment();
                            GlobalState.stopList = stopList;
                            GlobalState.orderInfo = orderInfo;
                            // The addition service is stored only when it belongs to the current
                            // work id; otherwise the previous value is kept.
                            if (additionService.isFor(GlobalState.activeWorkId)) {
                                GlobalState.additionService = additionService;
                            }

                            GlobalState.lastNotice = orderInfo.notice;
                            // The route shape points are replaced with the ones from the response, not
                            // appended to the old ones.
                            GlobalState.routeShapePoints.clear();
                            GlobalState.routeShapePoints.addAll(messages);
                            EventBus.getDefault().post(CommandFactory.buildMoreTripDataUpdate());
                            String alertText;
                            // A new-order flag of "Y" selects the fixed text; otherwise the text
                            // comes from the "onCarAlert" preference, with a built-in default.
                            if (GlobalState.newOrderFlag.equals("Y")) {
                                alertText = "讓乘客滿意，最簡單方法，就是少算一點，kimoji好，減少投訴。\n\n冷氣、音樂合適嗎？增加滿意評分。\n\n服務乘客貼心，您接派多萬金。";
                            } else {
                                alertText = PrefsHelper.readString(AddressInputFragment.this.activity, PrefsHelper.dphVarsPrefs, "onCarAlert", "問客習慣走的路線，減少客訴。\n\n冷氣、音樂合適嗎?增加滿意評分。\n\n服務乘客貼心，你接派多萬金。");
                            }

                            CountdownDialog.showCountdown(AddressInputFragment.this.activity, "更新成功", alertText, "了解", 10, null);
                            // exitBackground(false) runs only when the new stop list has at least
                            // two stops and inviteCount is exactly 1.
                            if (GlobalState.stopList.stops.size() >= 2 && GlobalState.inviteCount == 1) {
                                AddressInputFragment.this.taskManager.exitBackground(false);
                            }

                            // The pending-refresh flag and its timestamp are reset and then
                            // written to preferences, so the reset is kept after a restart.
                            GlobalState.isPendingRefresh = false;
                            GlobalState.lastRefreshTime = 0L;
                            PrefsHelper.writeBoolean(AddressInputFragment.this.activity, PrefsHelper.dphVarsPrefs, "ignoreOffCarAddress", GlobalState.isPendingRefresh);
                            PrefsHelper.writeLong(AddressInputFragment.this.activity, PrefsHelper.dphVarsPrefs, "ignoreOffCarAddressTimestamp", GlobalState.lastRefreshTime);
                        } else {
                            MessageDialogs.showMessage(AddressInputFragment.this.activity, "錯誤提示", "下車地更改失敗").show();
                        }
                    }
                })).executeOnExecutor(updateExecutor, new String[0]);
                updateExecutor.shutdown();
            } catch (JSONException e) {
                e.printStackTrace();
                AddressInputFragment.this.enableConfirm();
            }

        }
    };
    /**
     * Used by both skipNavView and helpView. It closes the fragment and shows the same alert text
     * as a successful update, without sending any stops.
     */
    private final View.OnClickListener infoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AddressInputFragment.this.activity.closeFragment();
            String alertText;
            if (GlobalState.newOrderFlag.equals("Y")) {
                alertText = "讓乘客滿意，最簡單方法，就是少算一點，kimoji好，減少投訴。\n\n冷氣、音樂合適嗎？增加滿意評分。\n\n服務乘客貼心，您接派多萬金。";
            } else {
                alertText = PrefsHelper.readString(AddressInputFragment.this.activity, PrefsHelper.dphVarsPrefs, "onCarAlert", "問客習慣走的路線，減少客訴。\n\n冷氣、音樂合適嗎?增加滿意評分。\n\n服務乘客貼心，你接派多萬金。");
            }

            CountdownDialog.showCountdown(AddressInputFragment.this.activity, "提示", alertText, "了解", 10, null);
        }
    };
    private final View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AddressInputFragment.this.activity.closeFragment();
        }
    };
    /**
     * Assigned in the constructor, so it already exists when initEditView attaches it to the back
     * button.
     */
    private View.OnClickListener backClickListener;

    // One row of the stop list: its views and the address data behind it.
    private class StopItem {
        View rowView;
        ImageView actionIcon;
        TextView actionIconWord;
        TextView addressText;
        /**
         * Coordinates are kept as strings and copied as they are into Stop.gpsY (lat) and
         * Stop.gpsX (lng).
         */
        String lat = "";
        String lng = "";
        String address = "";
        String displayName = "";
        String placeId = "";
        String property = "";
        String detail = "";
        /**
         * Copied into Stop.navi. Rows filled from a suggestion take the navi type of the loaded
         * Address instead.
         */
        String placeType = "address";
        boolean editable = false;

        /**
         * An empty row that can be edited, used for stops added by the user.
         */
        StopItem() {
            this.bindViews();
            this.editable = true;
        }

        /**
         * A fixed row built from the current coordinates and payload text. It is gray and cannot
         * be edited.
         */
        StopItem(String lat, String lng, String address) {
            this.bindViews();
            this.address = address;
            this.displayName = address;
            this.lat = lat;
            this.lng = lng;
            this.editable = false;
            this.addressText.setTextColor(Color.parseColor("#737373"));
            this.addressText.setText(this.displayName);
        }

        /**
         * A row copied from a saved Stop. It can be edited only when lockDt is null; locked rows
         * are gray, the others white.
         */
        StopItem(Stop stop) {
            this.bindViews();
            this.address = stop.address;
            this.displayName = stop.display;
            this.detail = stop.city;
            this.lat = stop.gpsY;
            this.lng = stop.gpsX;
            this.placeId = stop.getPlaceId();
            this.property = stop.getProperty();
            if (stop.lockDt == null) {
                this.editable = true;
            }

            String color = "#FFFFFF";
            if (!this.editable) {
                color = "#737373";
            }

            this.addressText.setTextColor(Color.parseColor(color));
            this.addressText.setText(this.displayName);
        }

        /**
         * Called first in every constructor, because they all write to addressText. Each row
         * inflates its own layout without a parent, and the activity must already be set by
         * onAttach.
         */
        private void bindViews() {
            this.rowView = AddressInputFragment.this.activity.getLayoutInflater().inflate(R.layout.address_input_item_row, (ViewGroup)null, false);
            this.actionIcon = this.rowView.findViewById(R.id.btn_delete_stop);
            this.actionIconWord = this.rowView.findViewById(R.id.btn_delete_stop_word);
            this.addressText = this.rowView.findViewById(R.id.address_input_item_text);
        }

        /**
         * Returns null for a row with no address. The confirm handler uses that null to skip the
         * row.
         */
        private Stop createAddress() {
            Stop stop = new Stop();
            if (this.address.isEmpty()) {
                return null;
            } else {
                stop.visible = true;
                stop.gpsY = this.lat;
                stop.gpsX = this.lng;
                stop.address = this.address;
                stop.display = this.displayName;
                stop.city = this.detail;
                stop.navi = this.placeType;
                stop.setPlaceId(this.placeId);
                stop.setProperty(this.property);
                return stop;
            }
        }
    }

    public AddressInputFragment() {
        this.backClickListener = (View view) -> {
            this.onBackClicked(view);
        };
    }

    /**
     * Only undoes disableConfirm. It does not check whether every row is filled, as
     * updateConfirmState does.
     */
    private void enableConfirm() {
        this.confirmView.setAlpha(1.0F);
        this.confirmView.setEnabled(true);

        for(int i = 0; i < this.stopItems.size(); ++i) {
            ((StopItem)this.stopItems.get(i)).addressText.setEnabled(true);
        }

    }

    private void setupAdapter() {
        this.suggestionAdapter = new SuggestionAdapter(this.activity);
        this.suggestionList.setAdapter(this.suggestionAdapter);
    }

    /**
     * Inserts a new empty row at position + 1, so position is the row it goes after. For example,
     * position 0 puts it at index 1, and position -1 puts it at index 0. The container is then
     * rebuilt from stopItems so the views follow the list order.
     */
    private void addStopRow(LinearLayout container, int position) {
        StopItem item = new StopItem();
        item.actionIcon.setOnClickListener(this.createStopClick());
        item.addressText.setOnClickListener(item.editable ? this.createStopEditClick() : null);
        this.stopItems.add(position + 1, item);
        container.removeAllViews();

        for(int i = 0; i < this.stopItems.size(); ++i) {
            container.addView(((StopItem)this.stopItems.get(i)).rowView);
        }

        this.refreshStops();
    }

    /**
     * Finds which row's address text was tapped and opens the search panel for that row.
     */
    private void selectStopEdit(View view) {
        for(int i = 0; i < this.stopItems.size(); ++i) {
            if (view == ((StopItem)this.stopItems.get(i)).addressText) {
                this.showEditView(i);
            }
        }

    }

    /**
     * Appends the recognized text instead of replacing it. setText fires the TextWatcher, so a new
     * search starts.
     */
    private void appendVoiceText(String text) {
        String current = this.addressEdit.getText().toString();
        this.addressEdit.setText(current + text);
    }

    /**
     * Does nothing when there is no connected active network. Otherwise it asks for one free-form
     * result in Traditional Chinese.
     */
    private void startVoiceInput(View view) {
        NetworkInfo networkInfo = ((ConnectivityManager)this.activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            try {
                Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
                intent.putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form");
                Locale locale = Locale.TRADITIONAL_CHINESE;
                intent.putExtra("android.speech.extra.LANGUAGE", locale);
                intent.putExtra("android.speech.extra.LANGUAGE_PREFERENCE", locale);
                intent.putExtra("android.speech.extra.PROMPT", "請說出地址...");
                intent.putExtra("android.speech.extra.MAX_RESULTS", 1);
                // The listener is registered before the launch so it is ready when the recognized
                // text comes back through the activity.
                this.activity.setSpeechListener((String text) -> {
                    this.appendVoiceText(text);
                });
                this.activity.startActivityForResult(intent, 10020);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this.activity, "找不到語音辨識 App !!", Toast.LENGTH_LONG).show();
            }
        }

    }

    private boolean onStopMenuItemClick(View rowView, MenuItem menuItem) {
        for(int i = 0; i < this.stopItems.size(); ++i) {
            if (rowView == ((StopItem)this.stopItems.get(i)).rowView) {
                // For row i, "add before" passes i - 1, so the new row takes index i. The other
                // item passes i, so the new row lands at i + 1. For example, with two rows and i =
                // 1, "before" inserts at 1 and "after" inserts at 2.
                if (menuItem.getItemId() == R.id.menu_add_before) {
                    this.addStopRow(this.stopsContainer, i - 1);
                } else {
                    this.addStopRow(this.stopsContainer, i);
                }
                break;
            }
        }

        // Returns false, so the click is reported as not consumed.
        return false;
    }

    /**
     * The action icon either removes its row or, on the last row, offers to add one. Row 0 never
     * gets here, because refreshStops hides its icon.
     */
    private void onDeleteStop(View view) {
        for(int i = 0; i < this.stopItems.size(); ++i) {
            if (view == ((StopItem)this.stopItems.get(i)).actionIcon) {
                // With six rows, any row can be removed, the last one included. This matches
                // refreshStops, which labels every icon "刪除" at that size.
                if (this.stopItems.size() == 6) {
                    StopItem item = (StopItem)this.stopItems.get(i);
                    this.stopsContainer.removeView(item.rowView);
                    this.stopItems.remove(i);
                    this.refreshStops();
                } else if (i != this.stopItems.size() - 1) {
                    StopItem item = (StopItem)this.stopItems.get(i);
                    this.stopsContainer.removeView(item.rowView);
                    this.stopItems.remove(i);
                    this.refreshStops();
                } else {
                    // The last row offers a menu for adding another stop.
                    final PopupMenu popupMenu = new PopupMenu(this.activity, view);
                    final View rowView = ((StopItem)this.stopItems.get(i)).rowView;
                    popupMenu.getMenuInflater().inflate(R.menu.menu_add_additional, popupMenu.getMenu());
                    popupMenu.setOnMenuItemClickListener((menuItem) -> this.onStopMenuItemClick(rowView, menuItem));
                    popupMenu.show();
                }
            }
        }

    }

    private void onBackClicked(View view) {
        this.showListView();
    }

    /**
     * When details loaded, the place fills the selected row. When they did not, the minor text
     * goes into the search field, which starts another search.
     */
    private void onSuggestionResult(PlaceInfo placeInfo, Address address) {
        if (address != null) {
            this.fillStopFromPlace(address);
        } else {
            this.addressEdit.setText(placeInfo.getMinor());
        }

    }

    /**
     * The field is filled at once with the major text, or the minor text if major is empty, while
     * the details load in the background. That setText also starts a new search until the result
     * arrives.
     */
    private void onSuggestionClicked(View view, int position) {
        final PlaceInfo placeInfo = (PlaceInfo)this.suggestionAdapter.getItem(position);
        if (placeInfo != null) {
            ExecutorService detailExecutor = Executors.newSingleThreadExecutor();
            (new DetailLoadTask(placeInfo, (result) -> {
                this.onSuggestionResult(placeInfo, (Address)result);
            })).executeOnExecutor(detailExecutor, new String[0]);
            detailExecutor.shutdown();
            this.addressEdit.setText(!placeInfo.getMajor().isEmpty() ? placeInfo.getMajor() : placeInfo.getMinor());
        }

    }

    /**
     * onAttach reads the "inputView" argument from the bundle, so instances are created through
     * this method.
     */
    public static AddressInputFragment newInstance(boolean inputView) {
        AddressInputFragment fragment = new AddressInputFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("inputView", inputView);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void setupTextListeners() {
        this.addressEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Each change to the text starts a new search. Clearing the text hides the
                // suggestion list.
                if (charSequence.length() > 0) {
                    AddressInputFragment.this.setListVisible(true);
                    AddressInputFragment.this.suggestionAdapter.search(charSequence.toString());
                } else {
                    AddressInputFragment.this.setListVisible(false);
                }
            }
        });
        this.suggestionList.setOnItemClickListener((view, position) -> {
            this.onSuggestionClicked(view, position);
        });
    }

    /**
     * Writes the chosen place into the row at selectedIndex, shows it in white, hides the
     * suggestions and returns to the list view.
     */
    private void fillStopFromPlace(Address address) {
        this.setListVisible(false);
        StopItem item = (StopItem)this.stopItems.get(this.selectedIndex);
        item.address = address.getAddress();
        item.displayName = address.getDisplayName();
        item.detail = address.getCity();
        item.lat = String.valueOf(address.getLatitude());
        item.lng = String.valueOf(address.getLongitude());
        item.placeId = address.getSourceId();
        item.property = address.getSourceName();
        item.addressText.setText(item.displayName);
        item.addressText.setTextColor(Color.parseColor("#FFFFFF"));
        item.placeType = address.getNaviType();
        this.showListView();
    }

    private void setListVisible(Boolean visible) {
        // A hidden list is gone, so it takes no layout space.
        this.suggestionList.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Recomputes the confirm state whenever the list comes back, so edits made in the search panel
     * are taken into account.
     */
    private void showListView() {
        this.contentContainer.removeAllViews();
        this.contentContainer.addView(this.listView);
        this.updateConfirmState();
    }

    /**
     * Loads the row's text before the panel is shown. selectedIndex is updated here, before any
     * suggestion can be picked.
     */
    private void showEditView(int position) {
        this.loadStopText(position);
        this.contentContainer.removeAllViews();
        this.contentContainer.addView(this.searchPanel);
        this.selectedIndex = position;
        int visibility;
        // While inputViewMode is set, the skip link is visible and the back button is invisible.
        // Otherwise it is the reverse. Invisible keeps the layout space, unlike gone.
        if (this.inputViewMode) {
            visibility = View.VISIBLE;
        } else {
            visibility = View.INVISIBLE;
        }

        this.skipNavView.setVisibility(visibility);
        if (this.inputViewMode) {
            visibility = View.INVISIBLE;
        } else {
            visibility = View.VISIBLE;
        }

        this.backButton.setVisibility(visibility);
        this.guideText.setTextColor(ResourceUtils.getColor(this.activity, R.color.text_dark_gray));
        this.editTitle.setText("編輯導航地址與背娃");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the hosting activity to be a MainActivity.
        this.activity = (MainActivity)context;
        this.taskManager = this.activity.getTaskManager();
        this.inputViewMode = this.getArguments().getBoolean("inputView");
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        // The list view is built before the edit view, because loadStops fills stopsContainer and
        // updates confirmView.
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.address_input_fragment, group, false);
            this.contentContainer = this.rootView.findViewById(R.id.contentContainer);
            this.initListView();
            this.initEditView();
            // In input mode, editing starts on row 1. loadStops always leaves at least two rows,
            // so that index exists. The flag is cleared afterwards, so later edits show the back
            // button instead of the skip link.
            if (this.inputViewMode) {
                this.showEditView(1);
                this.inputViewMode = false;
            } else {
                this.showListView();
            }
        }

        return this.rootView;
    }

    /**
     * Each call makes a new listener that looks up its row by identity of the tapped view.
     */
    private View.OnClickListener createStopEditClick() {
        return (view) -> {
            this.selectStopEdit(view);
        };
    }

    /**
     * Appends the row to the container and to stopItems together, keeping both in the same order.
     */
    private void addSavedStop(Stop stop, LinearLayout container) {
        StopItem item = new StopItem(stop);
        item.actionIcon.setOnClickListener(this.createStopClick());
        View.OnClickListener editClick;
        if (item.editable) {
            editClick = this.createStopEditClick();
        } else {
            editClick = null;
        }

        item.addressText.setOnClickListener(editClick);
        container.addView(item.rowView);
        this.stopItems.add(item);
    }

    /**
     * For example, a payload of "{12 Main Rd}" gives start 0 and end 11, so substring(1, 11) is
     * "12 Main Rd". A payload with no closing brace makes substring throw, and the whole payload
     * is used.
     */
    private void addDefaultStop(LinearLayout container) {
        // Takes the text between the braces of the last payload, or the whole payload when that fails.
        String address;
        try {
            int start = GlobalState.lastPayload.indexOf("{");
            int end = GlobalState.lastPayload.indexOf("}", start);
            address = GlobalState.lastPayload.substring(start + 1, end);
        } catch (Exception e) {
            address = GlobalState.lastPayload;
        }

        // Built with the three-argument constructor, so the row is never editable and gets no edit
        // listener.
        StopItem item = new StopItem(GlobalState.latitudeText, GlobalState.longitudeText, address);
        item.actionIcon.setOnClickListener(this.createStopClick());
        View.OnClickListener editClick;
        if (item.editable) {
            editClick = this.createStopEditClick();
        } else {
            editClick = null;
        }

        item.addressText.setOnClickListener(editClick);
        container.addView(item.rowView);
        this.stopItems.add(item);
    }

    private void initEditView() {
        LayoutInflater inflater = this.activity.getLayoutInflater();
        // Match-parent parameters are set by hand because the panel is inflated without a parent
        // before being added to contentContainer.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.searchPanel = inflater.inflate(R.layout.address_search_panel, (ViewGroup)null, false);
        this.searchPanel.setLayoutParams(params);
        this.addressEdit = this.searchPanel.findViewById(R.id.addressEdit);
        this.suggestionList = this.searchPanel.findViewById(R.id.suggestionList);
        this.searchContainer = this.searchPanel.findViewById(R.id.searchContainer);
        this.editTitle = this.searchPanel.findViewById(R.id.editTitle);
        this.guideText = this.searchPanel.findViewById(R.id.guideText);
        this.hintLabel = this.searchPanel.findViewById(R.id.hintLabel);
        this.skipNavView = this.searchPanel.findViewById(R.id.skipNavView);
        this.backButton = this.searchPanel.findViewById(R.id.btn_back);
        this.backButton.setOnClickListener(this.backClickListener);
        ViewBackgrounds.applyStyledTextColors(this.activity, this.skipNavView, "#EDEDED", "#007AFF", 15, 24, "略過，不導航");
        this.skipNavView.setOnClickListener(this.infoClickListener);
        this.guideText.setText("點下方麥克風符號，用講話輸入下車地，或點地址欄手寫輸入下車地。");
        this.hintLabel.setText("輸入下車地，方便自動導航與背娃。");
        int visibility;
        // The hint label is hidden while the new-order flag is set.
        if (GlobalState.isNewOrderFlag()) {
            visibility = View.GONE;
        } else {
            visibility = View.VISIBLE;
        }

        this.hintLabel.setVisibility(visibility);
        // The TextWatcher uses suggestionAdapter only when the text changes, and the adapter is
        // created on the next line, before any text can be typed.
        this.setupTextListeners();
        this.setupAdapter();
        DrawableTextView voiceButton = this.searchPanel.findViewById(R.id.voice_input_button);
        voiceButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_mic_gold_24dp, 0, 0, 0);
        voiceButton.setGravity(19);
        ViewBackgrounds.applyStyledTextColors(this.activity, voiceButton, "#007AFF", "#FFFFFF", 15, 24, "語音輸入導航地址");
        voiceButton.setOnClickListener((view) -> {
            this.startVoiceInput(view);
        });
        // Hidden at first; showEditView sets its visibility each time the panel opens.
        this.skipNavView.setVisibility(View.GONE);
    }

    /**
     * Loads the visible saved stops, or a default stop when none exist. It then adds an empty row
     * if only one row is present, so at least two rows remain. For example, no saved stops gives
     * one default row plus one empty row.
     */
    private void loadStops() {
        this.stopItems.clear();
        if (GlobalState.stopList != null) {
            ArrayList stops = GlobalState.stopList.stops;

            for(int i = 0; i < stops.size(); ++i) {
                Stop stop = (Stop)stops.get(i);
                if (stop.visible) {
                    this.addSavedStop(stop, this.stopsContainer);
                }
            }
        }

        if (this.stopItems.size() == 0) {
            this.addDefaultStop(this.stopsContainer);
        }

        if (this.stopItems.size() <= 1) {
            this.addStopRow(this.stopsContainer, 0);
        }

        // Row 0 is marked non-editable, so refreshStops never shows a placeholder on it.
        if (this.stopItems.size() > 0) {
            ((StopItem)this.stopItems.get(0)).editable = false;
        }

        this.refreshStops();
    }

    private View.OnClickListener createStopClick() {
        return (view) -> {
            this.onDeleteStop(view);
        };
    }

    private void initListView() {
        LayoutInflater inflater = this.activity.getLayoutInflater();
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.listView = inflater.inflate(R.layout.select_stop_view, (ViewGroup)null, false);
        this.listView.setLayoutParams(params);
        // confirmView is looked up before loadStops, because refreshStops calls
        // updateConfirmState, which uses it.
        this.stopsContainer = this.listView.findViewById(R.id.stopsContainer);
        this.hintText = this.listView.findViewById(R.id.bottomHintText);
        this.cancelButton = this.listView.findViewById(R.id.btn_back);
        this.confirmView = this.listView.findViewById(R.id.confirmView);
        this.confirmView.setOnClickListener(this.confirmClickListener);
        this.confirmView.setTextColor(Color.parseColor("#FF0000"));
        this.helpView = this.listView.findViewById(R.id.helpView);
        this.helpView.setOnClickListener(this.infoClickListener);
        this.loadStops();
        byte style;
        // The style value passed to applyStyledText depends on whether GPS is ready.
        if (GlobalState.isGpsReady()) {
            style = 4;
        } else {
            style = 2;
        }

        ViewBackgrounds.applyStyledText(this.activity, this.helpView, style, 17, 24, "略過，不導航");
        this.hintText.setText("點入地址欄可用語音輸入或手寫輸入地址。");
        this.hintText.setTextColor(Color.parseColor("#FF0000"));
        this.cancelButton.setOnClickListener(this.cancelClickListener);
        this.helpView.setVisibility(View.GONE);
    }

    /**
     * Sets each row's icon, label and placeholder from its position. For example, with three rows,
     * row 0's icon is hidden, row 1 shows the remove icon with "刪除", and row 2 shows the end icon
     * with "新增".
     */
    private void refreshStops() {
        for(int i = 0; i < this.stopItems.size(); ++i) {
            // Branch order matters: index 5 and above gets the remove icon even when it is the
            // last row.
            if (i == 0) {
                ((StopItem)this.stopItems.get(i)).actionIcon.setVisibility(View.GONE);
            } else if (i >= 5) {
                ((StopItem)this.stopItems.get(i)).actionIcon.setImageResource(R.drawable.ic_stop_remove_24);
            } else if (i == this.stopItems.size() - 1) {
                ((StopItem)this.stopItems.get(i)).actionIcon.setImageResource(R.drawable.ic_stop_end_24);
            } else {
                ((StopItem)this.stopItems.get(i)).actionIcon.setImageResource(R.drawable.ic_stop_remove_24);
            }
            // The icon's word (and description) tells what its tap does (onDeleteStop).
            String word = i == this.stopItems.size() - 1 && this.stopItems.size() != 6 ? "新增" : "刪除";
            ((StopItem)this.stopItems.get(i)).actionIconWord.setText(word);
            ((StopItem)this.stopItems.get(i)).actionIcon.setContentDescription(word);

            // Placeholders apply only to editable empty rows: "點擊新增下車地" on the last row and
            // "點擊新增停靠點" on the others. Filled rows keep their own text.
            if (((StopItem)this.stopItems.get(i)).editable) {
                if (i == this.stopItems.size() - 1 && ((StopItem)this.stopItems.get(i)).address.length() == 0) {
                    ((StopItem)this.stopItems.get(i)).addressText.setText("點擊新增下車地");
                    ((StopItem)this.stopItems.get(i)).addressText.setTextColor(Color.parseColor("#A0A0A0"));
                } else if (i != this.stopItems.size() - 1 && ((StopItem)this.stopItems.get(i)).address.length() == 0) {
                    ((StopItem)this.stopItems.get(i)).addressText.setText("點擊新增停靠點");
                    ((StopItem)this.stopItems.get(i)).addressText.setTextColor(Color.parseColor("#A0A0A0"));
                }
            }

            // Runs once per row, so when the list is empty the confirm state is not touched here.
            this.updateConfirmState();
        }

    }

    /**
     * Confirm is enabled only when every row has an address. For example, three rows with one
     * empty give alpha 0.2 and a disabled button.
     */
    private void updateConfirmState() {
        boolean allFilled = true;

        for(int i = 0; i < this.stopItems.size(); ++i) {
            if (((StopItem)this.stopItems.get(i)).address.length() == 0) {
                allFilled = false;
            }
        }

        float alpha;
        if (allFilled) {
            alpha = 1.0F;
        } else {
            alpha = 0.2F;
        }

        this.confirmView.setAlpha(alpha);
        this.confirmView.setEnabled(allFilled);
    }

    /**
     * Clears old suggestions and puts the row's address in the field. Setting the text already
     * starts a search when it is non-empty, and the list is shown only when there is an address.
     */
    private void loadStopText(int position) {
        StopItem item = (StopItem)this.stopItems.get(position);
        this.suggestionAdapter.clearItems();
        String text;
        if (item.address.length() == 0) {
            text = "";
        } else {
            text = item.address;
        }

        this.addressEdit.setText(text);
        this.setListVisible(item.address.length() != 0);
    }

    /**
     * Also disables every row's address text, so no row can be opened while an update is pending.
     */
    private void disableConfirm() {
        this.confirmView.setAlpha(0.2F);
        this.confirmView.setEnabled(false);

        for(int i = 0; i < this.stopItems.size(); ++i) {
            ((StopItem)this.stopItems.get(i)).addressText.setEnabled(false);
        }

    }
}
