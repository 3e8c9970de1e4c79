/*
 * Shows a high-speed-rail duty screen with four switchable panels: a Google map of zones, a car
 * list, an eTag change button and a web page. Above them sits a header with the current site, an
 * action button and status counts. A background thread started in onCreate checks once a second,
 * on the UI thread, whether a SiteMvpnTask fetch is due. fetchState runs that fetch, and its
 * success path feeds applyResponse, which updates the header, the status tags, the map polygons
 * and the car list. The loading flag and the nextFetchAt and nextRefreshAt timestamps pace these
 * fetches, and the task manager's onFailure callback can reschedule them; its listeners are
 * attached in onResume and detached in onPause, so taskManager must already be set in onStart.
 */
package app.hsr;

import app.binding.FlexTagsBinding;
import app.dialog.ConfirmDialog;
import app.dialog.ConfirmDialog2;
import app.dialog.MessageDialogs;
import app.log.LogWriter;
import app.log.NotificationMessage;
import logging.Logger2;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import app.net2.PrefsHelper;
import app.net2.HintSheet;
import app.net2.ResourceUtils;
import app.net2.ViewBackgrounds;
import listener.PopupListener;
import loading.DialogFactory;
import app.state.GlobalState;
import app.transit.CarListAdapter;
import app.transit.SiteMvpnTask;
import app.transit.SiteStatus;
import app.transit.StatusBanner;
import app.spot.EtagChangeTask;
import app.spot.EtagChangeTask2;

import reserve.BaseJsonFragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.MainApplication;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.AsyncResultCallback;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HsrFragment extends BaseJsonFragment implements OnMapReadyCallback, DphTaskManager.RefreshCallback, DphTaskManager.DataCallback, DphTaskManager.ActionCallback, PopupListener {
    /**
     * Host activity, cast in onCreate; used for resources, inflation and posting work to the UI
     * thread.
     */
    private MainActivity activity;
    private TextView noticeView;
    private SupportMapFragment mapFragment;
    private GoogleMap googleMap;
    private HintSheet carRecycler;
    private CarListAdapter carAdapter;

    private View mapPanel;
    private View carPanel;
    private View etagPanel;
    private View sitePanel;

    private LinearLayout contentPanel;
    private LinearLayout panelContainer;
    private LinearLayout panelHost;

    private FlexTagsBinding contentBinding;

    private TextView titleView;
    private TextView marqueeText;
    private TextView menuButton;
    private TextView mapTab;
    private TextView carTab;
    private TextView etagTab;
    private TextView siteTab;
    private TextView statusView;
    private TextView etagButton;
    private ImageView reloadButton;
    private ImageView backButton;

    private WebView webView;

    /**
     * Banner built over panelHost; it receives log messages, mask-mode text and busy-state
     * refreshes.
     */
    private StatusBanner mapController;

    private DphTaskManager taskManager;

    /**
     * Started in onCreate and interrupted in onDestroy; it runs runRefreshLoop.
     */
    private Thread refreshThread;

    /**
     * Index of the visible panel: 0 map, 1 cars, 2 eTag, 3 site web page. It lives in a field so
     * onViewCreated can restore the same panel when the view is rebuilt.
     */
    private int selectedTab = 0;

    /**
     * True while a SiteMvpnTask is in flight; the refresh loop starts no fetch while it is set.
     * Starting as true keeps the loop idle until the first fetch from onResume completes.
     */
    private boolean loading = true;

    /**
     * Site code sent with each fetch and each uploaded command; empty until a successful response
     * or a choice in the site dialog sets it.
     */
    private String siteId = "";

    /**
     * Service id from the "svcId" argument, passed to uploadGgsJson.
     */
    private String serviceId = "";

    /**
     * Fetch period in seconds, from the "fetchPeriod" argument, default 10.
     */
    private int fetchPeriod = 10;

    /**
     * Value sent with the next fetch; applyResponse stores the response's version here and
     * onResume clears it.
     */
    private String nextCommand = "";

    /**
     * Most recent fetch task; its callback is detached on pause and before a replacement fetch, so
     * a stale result is not applied.
     */
    SiteMvpnTask dataLoader;

    /**
     * Epoch milliseconds after which the refresh loop may start the next fetch.
     */
    private long nextFetchAt = 0;

    /**
     * Epoch milliseconds after which opening the car tab forces a fetch. It is set to half a
     * period after a result, so with a 10 s period the car tab refetches after 5 s while the loop
     * waits 10 s.
     */
    private long nextRefreshAt = 0;

    /**
     * Reads the arguments, registers for log messages and starts the refresh thread. The thread
     * runs until onDestroy, independent of view creation and destruction.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        activity = (MainActivity) getContext();
        LogWriter.getInstance(getContext()).addListener(this);

        Bundle arguments = this.getArguments();

        // Without arguments the defaults stay: an empty service id and a 10 second period.
        if(arguments != null) {
            serviceId = arguments.getString("svcId", "");
            fetchPeriod = arguments.getInt("fetchPeriod", 10);
        }

        // The loop thread is interrupted in I1. Until then it runs alongside the UI and has
        // fetchState run on the UI thread.
        refreshThread = new Thread(()->{
            runRefreshLoop();
        });

        Log.d("HSR_DATA_REFRESH_THREAD", "Thread Start.");

        refreshThread.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.hsr_fragment, container, false);
    }

    /**
     * Undoes what onCreate and onResume set up: the log listener, the event listener and the
     * refresh thread.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        LogWriter.getInstance(getContext()).removeListener(this);

        if(taskManager != null) {
            taskManager.setEventListener(null);
        }

        if(this.refreshThread != null) {
            Log.d("HSR_DATA_REFRESH_THREAD", "Thread Interrupt.");
            refreshThread.interrupt();
        }
    }

    /**
     * Removes the fragment registered under R.id.map from the parent fragment manager when this
     * view goes away.
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        SupportMapFragment fragment = (SupportMapFragment) this.getParentFragmentManager().findFragmentById(R.id.map);
        if(fragment != null) {
            getParentFragmentManager().beginTransaction().remove(fragment).commit();
        }
    }

    @Override
    public void onReturn()
    {
        openMainMenu();
    }

    /**
     * Forwards the pause to the map fragment and detaches the task-manager listeners and the
     * pending fetch callback. While the screen is hidden, no task-manager event or fetch result
     * reaches this fragment.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        if(mapFragment != null) {
            mapFragment.onPause();
        }

        if(taskManager != null) {
            taskManager.setResetListener(null);
            taskManager.setEventListener(null);
            taskManager.setStatusListener(null);
        }

        if(dataLoader != null) {
            dataLoader.detachCallback();
        }

        // The detached task can no longer clear this flag, so it is cleared here; otherwise the
        // loop would never fetch again.
        loading = false;
    }

    /**
     * Re-attaches the listeners removed in onPause and starts a fresh fetch right away instead of
     * waiting for the loop.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        mapController.refreshState(false);

        if(taskManager != null) {
            taskManager.setResetListener(this);
            taskManager.setEventListener(this);
            taskManager.setStatusListener(this);
        }

        if(mapFragment != null) {
            mapFragment.onResume();
        }

        menuButton.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.icon_arrow, 0, 0, 0
        );

        // A duty status of 1 sends the user straight back to the main screen.
        if(GlobalState.dutyStatus == 1) {
            openMainMenu();
        }

        // The first fetch after resuming therefore sends an empty value rather than the version
        // from the last response.
        nextCommand = "";

        fetchState();
    }

    /**
     * Task-manager action callback; it may arrive off the UI thread, so the banner update is
     * posted.
     */
    @Override
    public void onAction() {
        this.activity.runOnUiThread(()->{
            clearMapBusy();
        });
    }

    /**
     * taskManager is read here, before onResume attaches listeners to it. Map-fragment lifecycle
     * calls are forwarded by hand, and the map is requested asynchronously for onMapReady.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        taskManager = ((MainApplication)activity.getApplication()).getTaskManager();

        if(mapFragment != null) {
            mapFragment.getMapAsync(this);
            mapFragment.onStart();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        if(mapFragment != null) {
            mapFragment.onStop();
        }
    }

    /**
     * Binds views, builds all four panels once through initPanels, wires the click handlers and
     * restores the panel chosen by selectedTab.
     */
    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState)
    {
        super.onViewCreated(rootView, savedInstanceState);

        this.titleView = rootView.findViewById(R.id.toolbar_title);
        this.menuButton = rootView.findViewById(R.id.toolbar_menu);
        this.statusView = rootView.findViewById(R.id.checkBtn);
        this.contentPanel = rootView.findViewById(R.id.taxi_fence_layout);
        this.panelContainer = rootView.findViewById(R.id.taxi_list_layout);
        this.mapTab = rootView.findViewById(R.id.button4);
        this.carTab = rootView.findViewById(R.id.button3);
        this.etagTab = rootView.findViewById(R.id.button2);
        this.siteTab = rootView.findViewById(R.id.button1);
        this.panelHost = rootView.findViewById(R.id.v_line3);
        this.mapController = new StatusBanner(this.activity, panelHost);
        this.marqueeText = rootView.findViewById(R.id.text_note);

        titleView.setTextColor(ResourceUtils.getColor(activity, R.color.white));
        // Every tab starts in the primary color; only the restored tab is recolored below.
        resetTabColors();
        this.menuButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_arrow, 0, 0, 0);
        this.mapTab.setText("地圖");
        this.carTab.setText("車輛");
        this.etagTab.setText("eTag");
        this.siteTab.setText("站務");
        this.noticeView = rootView.findViewById(R.id.tv_msg);
        this.mapPanel = rootView.findViewById(R.id.maps_layout);
        this.mapFragment = (SupportMapFragment)this.getChildFragmentManager().findFragmentById(R.id.map);
        initPanels();

        menuButton.setOnClickListener(this::onMenuClick);
        noticeView.setOnClickListener(this::onNoticeClick);
        this.noticeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_play_arrow_black_24dp, 0, 0, 0);

        this.mapTab.setOnClickListener(this::selectMapTab);
        this.carTab.setOnClickListener(this::selectCarTab);
        this.etagTab.setOnClickListener(this::selectEtagTab);
        this.siteTab.setOnClickListener(this::selectSiteTab);

        this.statusView.setOnClickListener(this::onStatusClick);

        // The container is emptied so it holds exactly one panel.
        this.panelContainer.removeAllViews();

        if(selectedTab == 0 ) {
            mapTab.setBackgroundColor(ResourceUtils.getColor(activity, R.color.tab_selected));
            panelContainer.addView(mapPanel);
        } else if(selectedTab == 1 ) {
            carTab.setBackgroundColor(ResourceUtils.getColor(activity, R.color.tab_selected));
            panelContainer.addView(carPanel);
            carRecycler.notifyAdapterChanged();
        } else if(selectedTab == 2 ) {
            etagTab.setBackgroundColor(ResourceUtils.getColor(activity, R.color.tab_selected));
            panelContainer.addView(this.etagPanel);
        } else if(selectedTab == 3 ) {
            siteTab.setBackgroundColor(ResourceUtils.getColor(activity, R.color.tab_selected));
            panelContainer.addView(sitePanel);
        }
    }

    /**
     * Log listener callback that may come from any thread; the banner update is posted to the UI
     * thread and dropped if no activity was captured.
     */
    @Override
    public void onLogAdded(NotificationMessage message)
    {
        Activity hostActivity = this.activity;
        if(hostActivity == null) {
            return;
        }

        hostActivity.runOnUiThread(()->{
            onMapUpdate(message);
        });
    }

    /**
     * Same pattern as onLogAdded: the content and its type are forwarded on the UI thread.
     */
    @Override
    public void onMaskModeUpdated(String content, int contentType)
    {
        Activity hostActivity = this.activity;

        if(hostActivity == null) {
            return;
        }

        hostActivity.runOnUiThread(()->{
            onMapMessage(content, contentType);
        });
    }

    /**
     * Configures the map once it is ready. Scrolling and tilt are off while zoom and rotation stay
     * on, so the view stays around the point set below.
     */
    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        this.googleMap = googleMap;
        // Turns on the device-location layer; the maps library requires location permission for
        // this call.
        this.googleMap.setMyLocationEnabled(true);

        // Basic Ui Setup
        UiSettings uiSettings = googleMap.getUiSettings();
        uiSettings.setScrollGesturesEnabled(false);
        uiSettings.setRotateGesturesEnabled(true); // 地圖旋轉
        uiSettings.setCompassEnabled(false);
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setIndoorLevelPickerEnabled(false);
        uiSettings.setTiltGesturesEnabled(false); // 視角旋轉
        uiSettings.setZoomGesturesEnabled(true);
        uiSettings.setMapToolbarEnabled(false);

        MapStyleOptions mapStyleOption = new MapStyleOptions(ResourceUtils.getString(activity, R.string.mapstyle));
        googleMap.setMapStyle(mapStyleOption);

        // Zoom is clamped to 11–19 and starts at 13, centered on the raw position held in
        // GlobalState at this moment.
        googleMap.setMinZoomPreference(11.0F);
        googleMap.setMaxZoomPreference(19.0F);
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng( GlobalState.rawLatitude, GlobalState.rawLongitude ), 13.0F));
    }

    /**
     * Task-manager callback carrying a response with a "data" object. It updates the header from
     * that data and reschedules both fetch times from fetch_seconds. A response without "data"
     * changes nothing.
     */
    @Override
    public void onFailure(JSONObject response)
    {
        JSONObject data = response.optJSONObject("data");

        if(data == null) {
            return;
        }

        int fetchSeconds = data.optInt("fetch_seconds", 10);
        String siteName = data.optString("site_name", "");
        String nextCmd = data.optString("next_cmd", "");
        String nextCmdName = data.optString("next_cmd_name", "");
        String dutyState = data.optString("state");


        // Header views must change on the UI thread; the timestamps below are set at once on the
        // calling thread.
        activity.runOnUiThread(()->{
            applyHeader(siteName, nextCmdName, nextCmd, dutyState);
        });

        // Example: fetch_seconds 10 gives a next fetch in 10000 ms and a car-tab refresh in 5000
        // ms. A missing value counts as 10.
        nextFetchAt = System.currentTimeMillis() + fetchSeconds * 1000;
        nextRefreshAt = System.currentTimeMillis() + fetchSeconds * 1000 / 2;
    }

    /**
     * Shows data.msg in the marquee; a missing msg yields an empty string, which hides the
     * marquee.
     */
    @Override
    public void onAccept(JSONObject response) {
        JSONObject data = response.optJSONObject("data");

        if(data == null) {
            return;
        }

        showMessage(data.optString("msg"));
    }

    /**
     * Maps zone color codes 1, 2, 4 and 5 to their own colors; any other code, including 0 and 3,
     * gets the default color.
     */
    private int colorForCode(int code) {
        if (code == 4) {
            return ResourceUtils.getColor(activity, R.color.color_4);
        } else if (code == 5) {
            return ResourceUtils.getColor(activity, R.color.color_5);
        } else if (code == 2) {
            return ResourceUtils.getColor(activity, R.color.color_2);
        } else {
            return code == 1 ? ResourceUtils.getColor(activity, R.color.color_1) : ResourceUtils.getColor(activity, R.color.color_default);
        }
    }

    /**
     * Converts an array of objects with lat and lon into LatLng values in order. A missing or
     * non-numeric field throws JSONException, which drawZones catches.
     */
    private ArrayList parsePoints(JSONArray points) throws JSONException
    {
        ArrayList latLngs = new ArrayList();
        int idx = 0;

        for(idx = 0; idx < points.length(); ++idx) {
            JSONObject point = points.getJSONObject(idx);
            latLngs.add(new LatLng( point.getDouble("lat"), point.getDouble("lon") ));
        }

        return latLngs;
    }


    /**
     * Replaces each %%name%% token in a form body with a GlobalState value or a fixed value;
     * %%openTarget%% becomes empty. replaceAll reads each token as a regex, and these tokens hold
     * no special characters, so they match literally. No token contains another, so the order of
     * replacement does not matter; %%vAppId%% does not contain %%appId%%.
     */
    private String fillUrlPlaceholders(String url)
    {
        return url.replaceAll("%%openTarget%%", "").replaceAll("%%appId%%", "178driver").replaceAll("%%vOpenTarget%%", GlobalState.virtualOpenTarget)
                .replaceAll("%%vAppId%%", GlobalState.virtualAppId).replaceAll("%%drvRole%%", GlobalState.driverRole).replaceAll("%%mid%%", GlobalState.driverMid)
                .replaceAll("%%gprsno%%", GlobalState.gprsNo).replaceAll("%%mvpn%%", GlobalState.driverMvpn).replaceAll("%%carNo%%", GlobalState.carNo)
                .replaceAll("%%fleet%%", GlobalState.fleetId).replaceAll("%%os%%", "android").replaceAll("%%applicant%%", GlobalState.accountName)
                .replaceAll("%%appVer%%", "1.11.52").replaceAll("%%appCode%%", String.valueOf(1115213));
    }

    /**
     * Puts every tab back to the primary color; callers then highlight the selected one.
     */
    private void resetTabColors()
    {
        this.mapTab.setBackgroundColor(ResourceUtils.getColor(activity, R.color.colorPrimary));
        this.carTab.setBackgroundColor(ResourceUtils.getColor(activity, R.color.colorPrimary));
        this.etagTab.setBackgroundColor(ResourceUtils.getColor(activity, R.color.colorPrimary));
        this.siteTab.setBackgroundColor(ResourceUtils.getColor(activity, R.color.colorPrimary));
    }

    /**
     * Applies a SiteStatus to the header, the eTag status button and the status tags.
     */
    private void updateStatusUi(SiteStatus info)
    {
        applyHeader(info.getSiteName(), info.getNextCmdName(), info.getNextCmd(), info.getState());

        // The status button shows only in state "to_wait1" with the change-eTag flag "1". In every
        // other case it is INVISIBLE, keeping its space.
        if(info.getState().equals("to_wait1") && info.getChangeEtag().equals("1")) {
            statusView.setVisibility(View.VISIBLE);
        } else {
            statusView.setVisibility(View.INVISIBLE);
        }

        // An invalid status leaves the previous tags on screen. Only a valid one clears and
        // rebuilds them, one view per summary in list order.
        if(info.isValid()) {
            contentBinding.tagsLayout.removeAllViews();
            ArrayList summaries = info.getSummaries();
            int idx = 0;
            while(idx < summaries.size()) {
                contentBinding.tagsLayout.addView(createStatusItem((SiteStatus.Summary) summaries.get(idx)));
                ++idx;
            }
        }
    }

    /**
     * Builds a one-line tag from a summary. A summary named "A" with count 12 reads "A 12", with
     * "A " in black and "12" in white at 26 dp; the rest of the view uses 22 dp.
     */
    private TextView createStatusItem(SiteStatus.Summary stats)
    {
        SpannableStringBuilder builder = appendStyledText(new SpannableStringBuilder(), stats.getName() + " ", String.valueOf(stats.getCount()));
        TextView itemView = new TextView(activity);
        itemView.setText(builder);
        // The margins are in pixels.
        ViewGroup.MarginLayoutParams layoutParams = new FlexboxLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(10, 5, 10, 0);
        itemView.setLayoutParams(layoutParams);
        itemView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22.0F);
        itemView.setLines(1);

        return itemView;
    }

    /**
     * Inflates the header binding into contentPanel. applyHeader and updateStatusUi use
     * contentBinding, so this must run before any response is applied.
     */
    private void initHeader()
    {
        contentBinding = FlexTagsBinding.inflate(activity.getLayoutInflater());
        TextView actionLabel = contentBinding.labelOne;
        ViewBackgrounds.setOvalBackground(actionLabel, "#FFFFFF", "#FFFFFF");
        contentPanel.addView(contentBinding.getRoot());
    }

    /**
     * Builds every panel once per view. Only one is attached to panelContainer at a time; the
     * others wait in fields.
     */
    private void initPanels()
    {
        initHeader();
        initCarList();
        initEtagPanel();
        initSitePanel();
    }


    /**
     * The adapter is created once and survives view recreation with its data, while the HintSheet
     * wrapper is rebuilt with each view.
     */
    private void initCarList()
    {
        if(carAdapter == null) {
            carAdapter = new CarListAdapter(activity);
        }

        carRecycler = new HintSheet(activity, new LinearLayoutManager(activity));
        carRecycler.setMinItemCount(1);
        carRecycler.setHintAdapter(carAdapter);
        carPanel = carRecycler.getView();
    }

    /**
     * Inflates the eTag panel; its button opens a confirmation dialog before any change request is
     * sent.
     */
    private void initEtagPanel()
    {
        etagPanel = activity.getLayoutInflater().inflate(R.layout.hsr_menu_row, null, false);
        etagPanel.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        etagButton = etagPanel.findViewById(R.id.register_site_btn);
        etagButton.setOnClickListener(this::showEtagConfirm);
        ViewBackgrounds.setStrokedBackgroundDp(etagButton, "#00000000", 4, "#007AFF", 15);
    }

    /**
     * Appends prefix and suffix and styles them: a black prefix, then a white suffix at an
     * absolute size of 26, where true means the size is in dp.
     */
    private SpannableStringBuilder appendStyledText(SpannableStringBuilder builder, String prefix, String suffix) {
        int start = builder.length();
        int prefixLength = prefix.length();
        int suffixLength = suffix.length();
        ForegroundColorSpan prefixColor = new ForegroundColorSpan(Color.parseColor("#000000"));
        ForegroundColorSpan suffixColor = new ForegroundColorSpan(Color.parseColor("#FFFFFF"));
        AbsoluteSizeSpan suffixSize = new AbsoluteSizeSpan(26, true);
        builder.append(prefix);
        builder.append(suffix);
        // Offsets start at the builder's current
        // length, so calls can be chained. For example, on an empty builder, prefix "A " and
        // suffix "12" give spans 0–2 and 2–4.
        builder.setSpan(prefixColor, start, start + prefixLength, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        builder.setSpan(suffixColor, start + prefixLength, start + prefixLength + suffixLength, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        builder.setSpan(suffixSize, start + prefixLength, start + prefixLength + suffixLength, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        return builder;
    }

    /**
     * Builds a chooser with one button per site, in list order. Each handler captures its own Site
     * through the final local.
     */
    private Dialog buildSiteDialog(ArrayList sites) {
        ConfirmDialog dialog = new ConfirmDialog(activity);
        dialog.setTitle("選擇高鐵班區");

        for(int i = 0; i < sites.size(); ++i) {
            final Site site = (Site)sites.get(i);
            TextView siteButton = ConfirmDialog.createTextView(activity, site.getName(), ResourceUtils.getColor(activity, R.color.themeColor));
            dialog.addButton(siteButton, (opt, v)-> onSiteSelected(site, opt, v));
        }

        return dialog.getDialog();
    }

    /**
     * Builds the web panel. setupWebView posts the site form at once, so the page loads when the
     * view is created, not when the tab is opened.
     */
    private void initSitePanel()
    {
        sitePanel = activity.getLayoutInflater().inflate(R.layout.hsr_panal_wrapper, null, false);
        sitePanel.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0F));
        reloadButton = sitePanel.findViewById(R.id.reload_btn);
        backButton = sitePanel.findViewById(R.id.back_page_btn);
        webView = sitePanel.findViewById(R.id.wvApplyForSite);
        reloadButton.setImageResource(R.drawable.ic_refresh);
        backButton.setImageResource(R.drawable.ic_back);
        reloadButton.setOnClickListener(this::onReloadClick);
        backButton.setOnClickListener(this::onBackClick);
        setupWebView(webView);
    }

    /**
     * Marks loading and starts a new SiteMvpnTask with the current nextCommand and siteId. Callers
     * that replace a running task detach the old callback first.
     */
    private void fetchState()
    {
        this.loading = true;
        dataLoader = new SiteMvpnTask(nextCommand, siteId, new AsyncResultCallback<SiteStatus>() {
            @Override
            public void onSuccess(SiteStatus result)
            {
                handleSuccess(result);
            }

            @Override
            public void onFailure(SiteStatus data, String errType, String errMsg, Exception e)
            {
                handleFailure(data, errType, errMsg, e);
            }

            // A failure sets nextFetchAt to now, so the loop retries on its next one-second tick;
            // the car-tab refresh still waits half a period.
            public void handleFailure(SiteStatus data, String errType, String errMsg, Exception e)
            {
                loading = false;
                nextFetchAt = System.currentTimeMillis();
                nextRefreshAt = System.currentTimeMillis() + fetchPeriod * 1000L / 2L;
            }

            // On success the next fetch is one full period away, 10 s with the default, and the
            // car-tab refresh half of that.
            public void handleSuccess(SiteStatus data)
            {
                loading = false;
                nextFetchAt = System.currentTimeMillis() + fetchPeriod * 1000L;
                nextRefreshAt = System.currentTimeMillis() + fetchPeriod * 1000L / 2L;
                applyResponse(data);

                // The response's site becomes the site for the next fetch and for uploaded
                // commands.
                siteId = data.getSite();
            }
        });

        dataLoader.execute(new Void[0]);
    }

    /**
     * Nothing is sent unless the user confirms; the confirm action runs confirmEtagChange.
     */
    private void showEtagConfirm(View v)
    {
        Dialog alert = ConfirmDialog2.create(activity, "確認", "按下確認更換後，會進不了車場，影響您進場載客。", "確定更換", ()->{
            confirmEtagChange();
        }, "返回", null);
        alert.show();
    }

    /**
     * Switches to the chosen site. The old task's callback is detached first so a late reply for
     * the previous site cannot overwrite the new one. This relies on an earlier fetchState having
     * set dataLoader.
     */
    private void onSiteSelected(Site site, Dialog dialog, View v)
    {
        dialog.dismiss();
        siteId = site.getSiteCode();
        loading = true;
        dataLoader.detachCallback();
        fetchState();
    }

    /**
     * Reloading reapplies the settings and reposts the form. setupWebView checks the user-agent
     * suffix, so repeated reloads do not append it twice.
     */
    private void onReloadClick(View v)
    {
        setupWebView(this.webView);
    }

    /**
     * Steps back in the page history; on the first page the click does nothing.
     */
    private void onBackClick(View v)
    {
        if(webView.canGoBack()) {
            webView.goBack();
        }
    }

    private void onMapUpdate(NotificationMessage message)
    {
        if(mapController != null) {
            mapController.showMessage(message);
        }
    }

    /**
     * Runs on refreshThread. Each pass posts a check to the UI thread, so loading and nextFetchAt
     * are read there and fetchState always starts on the UI thread.
     */
    private void runRefreshLoop()
    {
        try {
            while (true) {
                activity.runOnUiThread(()->{
                    // Example: with a 10 s period, a success at time t sets nextFetchAt to
                    // t+10000, so the first tick after that starts the next fetch, roughly 10–11 s
                    // after t.
                    if (!this.loading && System.currentTimeMillis() > nextFetchAt) {
                        this.fetchState();
                    }
                });

                // The interrupt ends the loop here. If it arrives between sleeps the flag stays
                // set and this sleep throws on the next pass.
                Thread.sleep(1000);
            }
        } catch (InterruptedException err) {
            err.printStackTrace();
        }
    }

    private void onMenuClick(View v)
    {
        this.activity.returnToMain();
    }

    /**
     * Shows the full marquee text in a dialog, since the scrolling line may not show all of it at
     * once.
     */
    private void onNoticeClick(View v)
    {
        MessageDialogs.showMessage(this.activity, "班區通知", this.marqueeText.getText().toString()).show();
    }

    /**
     * Shows the map panel with the header visible; no fetch is started.
     */
    private void selectMapTab(View v)
    {
        selectedTab = 0;
        panelContainer.removeAllViews();
        panelContainer.addView(mapPanel);
        resetTabColors();
        mapTab.setBackgroundColor(ResourceUtils.getColor(activity, R.color.tab_selected));
        contentPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the car list and refetches when the last result is older than nextRefreshAt, detaching
     * any running task first.
     */
    private void selectCarTab(View v)
    {
        selectedTab = 1;
        panelContainer.removeAllViews();
        panelContainer.addView(carPanel);
        carRecycler.notifyAdapterChanged();
        resetTabColors();
        carTab.setBackgroundColor(ResourceUtils.getColor(activity, R.color.tab_selected));

        if(System.currentTimeMillis() > nextRefreshAt) {
            if(dataLoader != null) {
                dataLoader.detachCallback();
            }
            fetchState();
        }

        contentPanel.setVisibility(View.VISIBLE);
    }

    private void selectEtagTab(View v)
    {
        selectedTab = 2;
        panelContainer.removeAllViews();
        panelContainer.addView(etagPanel);
        resetTabColors();
        etagTab.setBackgroundColor(ResourceUtils.getColor(activity, R.color.tab_selected));
        contentPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the web panel; the header panel is set to GONE so the page gets its space.
     */
    private void selectSiteTab(View v)
    {
        selectedTab = 3;
        panelContainer.removeAllViews();
        panelContainer.addView(sitePanel);
        resetTabColors();
        siteTab.setBackgroundColor(ResourceUtils.getColor(activity, R.color.tab_selected));
        contentPanel.setVisibility(View.GONE);
    }

    private void onStatusClick(View v)
    {
        checkStatus();
    }

    /**
     * Runs EtagChangeTask. A true result hides the status button, while false or a failure leaves
     * it as it is.
     */
    private void checkStatus()
    {
        EtagChangeTask checkStatusTask = new EtagChangeTask(new AsyncResultCallback<Boolean>()
        {
            @Override
            public void onSuccess(Boolean result)
            {
                this.handleSuccess(result);
            }

            public void handleFailure(Boolean result, String errType, String errMsg, Exception e)
            {
            }

            @Override
            public void onFailure(Boolean result, String errType, String errMsg, Exception e)
            {
                this.handleFailure(result, errType, errMsg, e);
            }

            public void handleSuccess(Boolean result)
            {
                if(result.booleanValue()) {
                    statusView.setVisibility(View.INVISIBLE);
                }
            }
        });

        checkStatusTask.execute(new Void[0]);
    }

    private void confirmEtagChange()
    {
        submitEtagRequest();
    }

    /**
     * Shows a loading dialog and sends the change request with EtagChangeTask2. On either outcome
     * the dialog is closed before a result message appears. The anonymous callback captures the
     * dialog and reaches the fragment through HsrFragment.this.
     */
    private void submitEtagRequest()
    {
        Dialog progressDialog = DialogFactory.createLoadingDialog(activity);
        progressDialog.show();
        new EtagChangeTask2(new AsyncResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result)
            {
                this.handleSuccess(result);
            }

            @Override
            public void onFailure(Boolean result, String errType, String errMsg, Exception e)
            {
                this.handleFailure(result, errType, errMsg, e);
            }

            public void handleFailure(Boolean result, String errType, String errMsg, Exception e)
            {
                if(progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                MessageDialogs.showMessageWithLabel(HsrFragment.this.activity, "申請失敗", "請稍後再試", "知道了").show();
            }

            public void handleSuccess(Boolean result)
            {
                if(progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                MessageDialogs.showMessageWithLabel(HsrFragment.this.activity, "申請成功", "已申請更換eTag，下次被通知「進第一車場」，要按右上角「用新eTag」，啟用新eTag。", "知道了").show();
            }
        }).execute(new Void[0]);
    }

    /**
     * Unlike onMenuClick, this checks getActivity for null, so lifecycle callbacks can call it
     * even when the fragment is detached.
     */
    private void openMainMenu()
    {
        if(getActivity() != null) {
            ((MainActivity)getActivity()).returnToMain();
        }
    }

    /**
     * Reads the site list saved as JSON in preferences; the default "[]" means no sites. On a
     * parse error, the sites read before the bad entry are kept and the rest are dropped.
     */
    private ArrayList loadSites()
    {
        ArrayList sites = new ArrayList();
        String sitesJson = PrefsHelper.readString(activity, PrefsHelper.hsrDataPrefs, "sites", "[]");

        try {
            JSONArray siteArray = new JSONArray(sitesJson);
            int idx = 0;

            while(idx < siteArray.length()) {
                sites.add(new Site(siteArray.getJSONObject(idx)));
                ++idx;
            }
        }
        catch(JSONException err) {
            Logger2.log("Parser Hsr Site Data From Sp Error");
            Logger2.logError(err);
        }

        return sites;
    }

    /**
     * Refreshes the header from a site name, command label, command and state. The sites are
     * reloaded from preferences on each call.
     */
    private void applyHeader(String siteName, String commandName, String cmd, String state)
    {
        ArrayList sites = loadSites();
        TextView siteSelector = contentBinding.labelTwo;

        // The site chooser shows only for command "hsr_reg" with more than one stored site, since
        // one site leaves nothing to choose.
        siteSelector.setVisibility(cmd.equals("hsr_reg") && sites.size() > 1 ? View.VISIBLE : View.INVISIBLE);
        // The listener is replaced on each call and holds this call's site list.
        contentBinding.labelTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                Dialog siteDialog = buildSiteDialog(sites);

                if(siteDialog != null) {
                    siteDialog.show();
                }
            }
        });

        contentBinding.labelThree.setText(siteName);
        contentBinding.labelThree.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26);

        TextView actionLabel = contentBinding.labelOne;
        actionLabel.setText(commandName);
        // Same test as onActionClick: the button looks active only when duty status and fare type
        // are both 0. Otherwise it is dimmed to 20% but still clickable when a command exists, and
        // a click then shows a hint dialog.
        if(GlobalState.dutyStatus == 0 &&
                GlobalState.fareType == 0) {
            contentBinding.labelOne.setAlpha(1.0F);
        } else {
            contentBinding.labelOne.setAlpha(0.2F);
        }

        // An empty command turns the label into plain text with a transparent background and no
        // click handler.
        if(cmd.equals("")) {
            ViewBackgrounds.setOvalBackground(contentBinding.labelOne, "#00FFFFFF", "#00FFFFFF");
            contentBinding.labelOne.setTextColor(Color.parseColor("#000000"));
            contentBinding.labelOne.setOnClickListener(null);
        } else {
            ViewBackgrounds.setOvalBackground(contentBinding.labelOne, "#FFFFFF", "#FFFFFF");
            contentBinding.labelOne.setTextColor(Color.parseColor("#007AFF"));
            contentBinding.labelOne.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    HsrFragment.this.onActionClick(commandName, cmd, state, view);
                }
            });
        }
    }

    /**
     * Applies a successful fetch. It stores the version for the next request, then updates the
     * header, tags and zones, and, for a valid status, the car list.
     */
    private void applyResponse(SiteStatus info)
    {
        nextCommand = info.getVersion();
        updateStatusUi(info);
        drawZones(info.getZoneFleetIds());
        if(info.isValid()) {
            carAdapter.setStatus(info);
            carRecycler.notifyAdapterChanged();
        }
    }

    /**
     * Runs the header command. "oncar" and "offcar" go to the task manager as METER status
     * commands with a voice prompt. Any other command is uploaded as JSON through uploadGgsJson.
     */
    private void onActionClick(String commandName, String cmd, String state, View view) {
        if(GlobalState.dutyStatus == 0 &&
                GlobalState.fareType == 0) {
            taskManager.showEventMessage("按『" + commandName + "』");

            if(cmd.equals("oncar")) {
                taskManager.sendStatusCmd("METER", "8");
                taskManager.showWarningMessage( "載客除班" );
                taskManager.playOnCarVoice();

            } else if(cmd.equals("offcar")) {
                taskManager.sendStatusCmd("METER", "9");
                taskManager.playOffCarVoice();

            } else {
                JSONObject message;

                try {
                    message = new JSONObject();
                    message.put("mvpn", GlobalState.driverMvpn);
                    message.put("state", state);

                    // Coordinates use Locale.US with six decimals, so the decimal point is always
                    // '.', e.g. 121.5 becomes "121.500000". The filtered position is used when
                    // GlobalState.useFilteredLocation is set.
                    message.put("longit", String.format(Locale.US, "%.6f", GlobalState.useFilteredLocation ? GlobalState.filteredLongitude : GlobalState.rawLongitude) );
                    message.put("lati", String.format(Locale.US, "%.6f", GlobalState.useFilteredLocation ? GlobalState.filteredLatitude : GlobalState.rawLatitude) );

                    message.put("cmd", cmd);
                    message.put("site", siteId);
                    message.put("meter", GlobalState.isOrderStageIdle() ? "1" : "0");
                    taskManager.uploadGgsJson(serviceId, message.toString(), false);
                    // The return skips the error path. A JSONException instead prints the trace,
                    // and nothing is uploaded.
                    return;

                } catch (JSONException err) {
                    err.printStackTrace();
                }
            }

        } else {
            // Outside duty status 0 with fare type 0 no command is sent, and the user is told to
            // start the service from the home screen.
            MessageDialogs.showMessageWithLabel(activity, "進班提示",
                    "請於首頁啟動服務，才可進退班", "了解")
                    .show();
        }
    }

    /**
     * Configures settings and link handling, then posts the site form into the view.
     */
    private void setupWebView(WebView view) {
        WebSettings settings = view.getSettings();

        String userAgent = settings.getUserAgentString();
        // An existing agent "X" becomes "X" followed by app id, os id and version from this
        // format. The endsWith check keeps repeated calls from adding the suffix again.
        String uaSuffix = String.format(" %s/%s/%s", this.getString(R.string.app_id), this.getString(R.string.os_id), "1.11.52");
        StringBuilder sb = new StringBuilder(userAgent);
        if(!userAgent.endsWith(uaSuffix)) {
            sb.append(uaSuffix);
        }
        settings.setUserAgentString(sb.toString());
        settings.setJavaScriptEnabled(true);
        settings.setSavePassword(false);
        settings.setSaveFormData(false);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(true);
        // Each load and each reload fetches from the network.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setLoadWithOverviewMode(true);  // 縮放至螢幕大小
        settings.setUseWideViewPort(true);    // 讓網頁也是 viewport meta tag 的效果
        view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                if(!url.startsWith("intent://")) {
                    if(!url.startsWith("http://") && !url.startsWith("https://")) {
                        try {
                            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                            return true;
                        } catch (Exception e) {
                            Logger2.logError(e);
                        }
                    } else {
                        return super.shouldOverrideUrlLoading(view, url);
                    }
                } else {
                    try {
                        Context context = view.getContext();
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        if (intent != null) {
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            // With component and selector cleared, the intent resolves only by its
                            // action, data and categories, not to a component named in the link.
                            intent.setComponent(null);
                            intent.setSelector(null);
                            // 查詢手機是否有app可以接收這個intent
                            if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                                // 啟動該app
                                context.startActivity(intent);
                            } else {
                                // 當作網頁開啟
                                String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                                view.loadUrl(fallbackUrl);
                            }
                            activity.returnToMain();
                            return true;
                        }
                    } catch( Exception err ) {
                        Logger2.logError(err);
                    }
                }
                // Reached when launching throws; the web view then handles the URL itself.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        view.setWebChromeClient(new WebChromeClient() {
        });
        // postWebForm fills the body's placeholders and sends it as a POST.
        this.postWebForm(this.webView, "https://faq.fleet-portal.example/station", "virtualAppId=%%vAppId%%&mid=%%mid%%&virtualOpenTarget=%%vOpenTarget%%&app_id=%%appId%%&Name=%%applicant%%&Version=%%appVer%%&Phone=%%gprsno%%&DrvRole=%%drvRole%%&Os=%%os%%&Mvpn=%%mvpn%%&Carno=%%carNo%%&open_target=%%openTarget%%&Fleet=%%fleet%%");
    }

    /**
     * Fills the placeholders and posts the body as UTF-8 bytes to siteUrl.
     */
    private void postWebForm(WebView wv, String siteUrl, String params)
    {
        String reqParams = this.fillUrlPlaceholders(params);
        try {
            wv.postUrl(siteUrl, reqParams.getBytes("utf-8"));
        } catch (UnsupportedEncodingException err) {
            err.printStackTrace();
        }
    }

    /**
     * Redraws the zone polygons for each key in zoneKeys from the "hsr_zone" JSON object in
     * preferences. Before onMapReady nothing is drawn, and the zones wait for the next applied
     * response.
     */
    private void drawZones(ArrayList zoneKeys) {
        if(googleMap != null) {
            // Clearing first removes every earlier overlay, so the map shows only this response's
            // zones.
            googleMap.clear();
            String zoneData = PrefsHelper.readString(this.activity, PrefsHelper.hsrDataPrefs, "hsr_zone", "{}");
            int idx = 0;

            while(idx < zoneKeys.size()) {
                // A missing key or a bad zone throws, and the catch skips the rest of that key's
                // zones. Polygons already added stay, and the loop moves on to the next key.
                try {
                    JSONArray zones = new JSONObject(zoneData).getJSONArray((String)zoneKeys.get(idx));

                    for(int zIdx=0; zIdx<zones.length(); zIdx++) {
                        JSONObject zone = zones.getJSONObject(zIdx);
                        ArrayList points = this.parsePoints(zone.getJSONArray("points"));

                        PolygonOptions polygon = new PolygonOptions();
                        polygon.addAll(points);
                        polygon.strokeWidth(4);
                        // The masks keep the color's RGB part. The fill gets alpha 0x30 (48 of
                        // 255, about 19% opacity) and the stroke full opacity, e.g. 0xFF3366CC
                        // gives fill 0x303366CC and stroke 0xFF3366CC.
                        polygon.fillColor((this.colorForCode(zone.getInt("colorCode")) & 16777215) | 805306368);
                        polygon.strokeColor((this.colorForCode(zone.getInt("colorCode")) & 16777215) | -16777216);
                        googleMap.addPolygon(polygon);
                    }

                } catch (JSONException err) {
                    err.printStackTrace();
                }

                ++idx;
            }

        }
    }

    /**
     * Clears the banner's busy state; onAction calls it on the UI thread.
     */
    private void clearMapBusy()
    {
        mapController.refreshState(false);
    }

    /**
     * Posts to the UI thread, since callers such as onAccept may run elsewhere.
     */
    private void showMessage(String message)
    {
        this.activity.runOnUiThread(()->{
            this.showMarquee(message);
        });
    }

    /**
     * An empty message hides the marquee. Otherwise setSelected(true) is needed for the TextView's
     * marquee to scroll.
     */
    private void showMarquee(String message)
    {
        if(message.equals("")) {
            marqueeText.setVisibility(View.GONE);
        } else {
            marqueeText.setVisibility(View.VISIBLE);
            marqueeText.setText(message);
            marqueeText.setSelected(true);
        }
    }

    /**
     * Forwards mask-mode text to the banner; onMaskModeUpdated calls it on the UI thread.
     */
    private void onMapMessage(String content, int contentType)
    {
        if(this.mapController != null) {
            this.mapController.updateMessageStatus(content, contentType);
        }
    }

    /**
     * One entry of the stored site list, built from a JSON object. Each key is required, and a
     * missing one throws JSONException, which ends loadSites at that entry.
     */
    static class Site
    {
        private final String siteCode;
        private final String fleetId;
        private final String zoneId;
        private final String name;

        public Site(JSONObject json) throws JSONException
        {
            super();
            this.siteCode = json.getString("site");
            this.fleetId = json.getString("zone_fleetid");
            this.zoneId = json.getString("zone_id");
            this.name = json.getString("name");
        }

        public String getName()
        {
            return this.name;
        }

        /**
         * The code that becomes siteId when this site is chosen.
         */
        public String getSiteCode()
        {
            return this.siteCode;
        }
    }
}
