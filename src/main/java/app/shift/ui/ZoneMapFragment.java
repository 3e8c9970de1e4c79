/*
 * Shows a zone screen with three tabs: a map with the current zone's outline, a table of the car
 * queue, and a list of nearby and favourite zones, plus a bottom bar with the zone's stats and a
 * queue button. A background thread started in onCreate polls once a second and sends JSON
 * requests for data older than a minute. The response handlers write timestamps and in-flight
 * flags into volatile fields that the thread reads. The current zone comes from
 * GlobalState.lastAlert, or else from the zone list sorted by squared distance plus a
 * point-in-polygon test. UI writes are gated by the viewReady and visible flags, and the list
 * adapters outlive view recreation.
 */
package app.shift.ui;

import app.zone.ZoneApiUrls;
import app.zone.ZoneTableAdapter;
import app.zone.ZoneInfo;
import app.zone.ZoneInfoAdapter;
import app.zone.TableHeaderRow;

import app.binding.LinearFlexCornerBinding;
import app.binding.TabBarBinding;

import app.state.GlobalState;

import app.net2.HintSheet;
import app.net2.NavigationHelper;
import app.net2.PrefsHelper;
import app.net2.ResourceUtils;
import app.net2.RouteStop;

import app.dialog.MessageDialogs;

import app.analytics.ExtraCommand;

import app.request.JsonRequest;

import reserve.BaseJsonFragment;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.MainApplication;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

import java.util.ArrayList;
import java.util.Collections;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as map callback, task-manager listener, zone-list click listener and shift-dialog listener,
 * so all of these events land on this one instance.
 */
public class ZoneMapFragment extends BaseJsonFragment implements OnMapReadyCallback, DphTaskManager.RefreshCallback, DphTaskManager.ErrorCallback, ZoneInfoAdapter.ZoneSelectListener, ShiftDialog.ReloadListener {
    private TextView titleView;
    private TextView refreshButton;
    private LinearFlexCornerBinding bottomBarBinding;
    private LinearLayout tabContainer;
    private TextView mapTabButton;
    private TextView queueTabButton;
    private TextView nearbyTab;
    private TextView zoneMessageView;
    private View mapTabView;
    private View queueTabView;
    private View nearbyTabView;

    private SupportMapFragment mapFragment;
    private TabBarBinding binding;
    private GoogleMap googleMap;
    private ZoneTableAdapter queueListAdapter;
    private ZoneInfoAdapter nearbyListAdapter;
    private Handler handler;
    private Thread refreshThread;
    private boolean viewReady = false;
    private boolean visible = false;
    /**
     * Selected tab: 0 is the map, 1 is the car queue, 2 is the nearby list. It survives view
     * recreation, and onViewCreated restores the matching tab from it.
     */
    private int currentTab = 0;

    /**
     * The timestamps and request flags are volatile because the request callbacks write them while
     * the polling thread reads them.
     */
    volatile long lastQueueRefresh;
    volatile long lastCarQueueRefresh;

    volatile boolean queueRequesting = false;
    volatile boolean carQueueRequesting = false;
    volatile boolean nearbyRequesting = false;
    volatile long lastNearbyRefresh;
    private HintSheet queueAdapter;
    private HintSheet nearbyAdapter;
    private ZoneInfo currentZoneInfo;
    /**
     * Starts from the last alerted zone; fetchZoneData overwrites it on every data load.
     */
    private String currentZoneId = GlobalState.lastAlert;
    /**
     * Snapshot of GlobalState.verifyStatus; refreshUi compares it with the live value to detect a
     * change of mode.
     */
    private int zoneIdSetting = GlobalState.verifyStatus;
    private String zoneIdDefault = "";
    private MainActivity activity;
    private boolean forceRefresh = false;
    /**
     * Set when a zone detail screen is opened; onResume turns it into forceRefresh so the nearby
     * list reloads on return.
     */
    private boolean pendingRefresh = false;
    /**
     * Zone ids of the favourites from the last nearby response, passed to the detail screen as
     * "recvStar".
     */
    ArrayList<String> starredZoneIds = new ArrayList<>();
    private DphTaskManager taskManager;

    // Ray casting: counts the polygon edges crossed on one side of the point
    private static boolean isPointInPolygon(LatLng point, ArrayList<LatLng> polygon) {
        // Example: square (0,0),(1,0),(1,1),(0,1) and point (0.5,0.5). The first edge crosses at
        // longitude 0, which is not greater than 0.5. The two constant-latitude edges are skipped.
        // The third edge crosses at 1, which is greater than 0.5. One crossing is odd, so the
        // point is inside. An empty polygon gives zero crossings, so the result is false.
        int intersections = 0;
        double px = point.latitude;
        double py = point.longitude;
        int sides = polygon.size();
        // The modulo wraps the last vertex back to the first, closing the ring without a repeated
        // point.
        for (int i = 0; i < sides; i++) {
            LatLng startVertex = polygon.get(i);
            LatLng endVertex = polygon.get((i + 1) % sides);

            double startX = startVertex.latitude;
            double startY = startVertex.longitude;
            double endX = endVertex.latitude;
            double endY = endVertex.longitude;

            // An edge with equal latitudes at both ends has no single crossing longitude and would
            // divide by zero below.
            if (startX == endX) {
                continue;
            }
            if (px < Math.min(startX, endX)) {
                continue;
            }
            // The half-open range [min, max) counts a vertex shared by two edges only once.
            if (px >= Math.max(startX, endX)) {
                continue;
            }
            // Linear interpolation of the edge's longitude at the point's latitude.
            double intersectY = (px - startX) * (endY - startY) / (endX - startX) + startY;
            if (intersectY > py) {
                intersections++;
            }
        }
        return intersections % 2 == 1;
    }

    private void resetTabColors() {
        binding.mapTab.setBackgroundColor(ResourceUtils.getColor(activity, R.color.colorPrimary));
        binding.queueTab.setBackgroundColor(ResourceUtils.getColor(activity, R.color.colorPrimary));
        binding.nearbyTab.setBackgroundColor(ResourceUtils.getColor(activity, R.color.colorPrimary));
    }

    private void showZoneOnUi(String zoneId) {
        // Needed because fetchZoneData also runs on the polling thread, and the map may only be
        // changed on the UI thread.
        activity.runOnUiThread(() -> showZoneMarkers(zoneId));
    }

    private void fetchNearbyZones(String currentZoneId) {
        Log.d("ZONE", "GET NEARBY ZONE");
        nearbyRequesting = true;
        // Clears the pending flag here, so a fetch from any path satisfies a return from the
        // detail screen.
        pendingRefresh = false;

        // 15000 metres and at most 5 zones; filterZonesWithin squares the metre value to match the
        // squared distances.
        int radiusRange = 15000;
        int searchRadius = 5;
        ArrayList<Pair<RouteStop, Double>> distances = buildZoneDistances();
        ArrayList<String> nearbyZoneIds = filterZonesWithin(distances, radiusRange, searchRadius);
        JSONArray nearbyArray = new JSONArray();

        for (int i = 0; i < nearbyZoneIds.size(); ++i) {
            nearbyArray.put(nearbyZoneIds.get(i));
        }

        JSONArray starredArray = new JSONArray();
        try {
            // Favourites are stored as a JSON array string, defaulting to "[]". If parsing fails,
            // the empty array assigned above is sent instead.
            starredArray = new JSONArray(PrefsHelper.readString(activity, PrefsHelper.dphVarsPrefs, "favoriteZone", "[]"));
            // Removing at the index equal to the limit drops the trailing entries until exactly
            // GlobalState.searchRadius remain. For example, a limit of 3 with 5 stored entries
            // removes index 3 twice.
            while (starredArray.length() > GlobalState.searchRadius) {
                starredArray.remove(GlobalState.searchRadius);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            String payload = ZoneApiUrls.buildNearbyStatsUrl(currentZoneId, nearbyArray, starredArray);
            // The success handler fills the list, and the error handler schedules an earlier
            // retry.
            JsonRequest req = new JsonRequest(activity, payload, (t) -> {
                handleNearbyResponse(t);
                return null;
            }, (t) -> {
                handleNearbyError(t);
                return null;
            });
            req.send();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void fetchZoneData() {
        ArrayList<Pair<RouteStop, Double>> zoneDistances = buildZoneDistances();

        String zoneId;
        // A verifyStatus of 1 with a non-empty alert pins the zone to the alerted one; otherwise
        // the zone is chosen by location.
        if (zoneIdSetting == 1 && GlobalState.lastAlert.length() != 0) {
            zoneId = GlobalState.lastAlert;
        } else {
            zoneId = findNearestZone(zoneDistances);
        }

        currentZoneId = zoneId;
        // Draws the outline, then requests the zone stats and the zone message. Both requests use
        // the id just stored, so the later tab fetches that read currentZoneId refer to the same
        // zone.
        showZoneOnUi(currentZoneId);
        fetchZoneQueue(currentZoneId);
        fetchZoneStatus(currentZoneId);
    }

    private void fetchZoneStatus(String zoneId) {
        try {
            String payload = ZoneApiUrls.buildZoneMsgUrl(zoneId);
            JsonRequest req = new JsonRequest(activity, payload, (t) -> {
                showZoneMessage(t);
                return null;
            }, (t) -> {
                // Failures of the message request are ignored, so the previous message stays on
                // screen.
                return null;
            });
            req.send();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void fetchCarQueue() {
        Log.d("ZONE", "GET CAR QUEUE");
        // Set before sending so the polling thread does not issue a duplicate while this request
        // is open; both handlers clear it.
        carQueueRequesting = true;

        try {
            String payload = ZoneApiUrls.buildZoneQueueUrl(currentZoneId);
            JsonRequest req = new JsonRequest(activity, payload, (t) -> {
                handleCarQueueResponse(t);
                return null;
            }, (t) -> {
                handleCarQueueError(t);
                return null;
            });
            req.send();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void fetchZoneQueue(String zoneId) {
        queueRequesting = true;
        try {
            String payload = ZoneApiUrls.buildZoneStatsUrl(zoneId);
            JsonRequest req = new JsonRequest(activity, payload, (t) -> {
                handleZoneResponse(t);
                return null;
            }, (t) -> {
                handleQueueError(t);
                return null;
            });
            req.send();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void openDrawer() {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).returnToMain();
        }
    }

    /**
     * The input must be sorted nearest-first. The first zone whose polygon contains the current
     * point wins; if none contains it, the nearest zone by squared distance is used. An empty list
     * yields "".
     */
    private String findNearestZone(ArrayList<Pair<RouteStop, Double>> sortedZones) {
        String nearestZoneId = "";
        LatLng currentPoint = new LatLng(GlobalState.getCurrentLatitude(), GlobalState.getCurrentLongitude());

        if (sortedZones.size() != 0) {
            for (int i = 0; i < sortedZones.size(); ++i) {
                if (ZoneMapFragment.isPointInPolygon(currentPoint, sortedZones.get(i).first.waypoints)) {
                    nearestZoneId = sortedZones.get(i).first.title;
                    break;
                }
            }

            // The second size check repeats the outer condition and is always true here.
            if (nearestZoneId.length() == 0 && sortedZones.size() != 0) {
                nearestZoneId = sortedZones.get(0).first.title;
            }
        }

        return nearestZoneId;
    }

    private ArrayList<String> filterZonesWithin(ArrayList<Pair<RouteStop, Double>> sortedZones, double searchDist, int searchRadius) {
        // distances are squared, so compare against the squared limit
        searchDist = searchDist * searchDist;
        ArrayList<String> zoneIds = new ArrayList<>();
        int count = 0;
        for (int i = 0; i < sortedZones.size(); ++i) {
            // Example: a zone 10 km away has 1.0e8 squared metres, below the 15 km limit of
            // 2.25e8, so it is kept. Because the input is sorted, the first matches are the
            // nearest ones.
            if (searchDist > (double)sortedZones.get(i).second) {
                zoneIds.add(sortedZones.get(i).first.title);
                // Stops as soon as searchRadius ids are collected.
                if (++count >= searchRadius) {
                    break;
                }
            }
        }
        return zoneIds;
    }

    /**
     * Pairs each station with its squared distance from the device and sorts them nearest-first,
     * for findNearestZone and filterZonesWithin.
     */
    private ArrayList<Pair<RouteStop, Double>> buildZoneDistances() {
        ArrayList<Pair<RouteStop, Double>> result = new ArrayList<>();

        for (int i = 0; i < GlobalState.stationList.size(); ++i) {
            double lat;
            double lng;
            // The position source is read inside the loop, so every station in one pass uses the
            // flag as it stands at that moment.
            if (GlobalState.useFilteredLocation) {
                lat = GlobalState.filteredLatitude;
                lng = GlobalState.filteredLongitude;
            } else {
                lat = GlobalState.rawLatitude;
                lng = GlobalState.rawLongitude;
            }

            // squared distance in metres, using approximate metres per degree
            double base = 110751.075273;
            double g1 = base * Math.abs(((RouteStop) GlobalState.stationList.get(i)).location.latitude - lat);
            base = 101751.561277;
            double g2 = base * Math.abs(((RouteStop) GlobalState.stationList.get(i)).location.longitude - lng);
            // Example: a latitude difference of 0.01 degrees and no longitude difference gives
            // about 1107.5 m, which squares to about 1.23e6.
            Double distance = g1 * g1 + g2 * g2;
            result.add(new Pair<>((RouteStop) GlobalState.stationList.get(i), distance));
        }

        Collections.sort(result, (a, b) -> (int)(a.second - b.second));
        return result;
    }

    /**
     * Reloads the zone data, and also the data of the open tab. The nearby list is only reloaded
     * if it is more than a minute old.
     */
    private void refreshData() {
        fetchZoneData();
        if (currentTab == 1) {
            fetchCarQueue();
        } else if (currentTab == 2 && System.currentTimeMillis() > lastNearbyRefresh + 60000) {
            fetchNearbyZones(currentZoneId);
        }
    }

    /**
     * Does nothing until the map is ready and the view exists. clear() also removes the location
     * marker.
     */
    private void showZoneMarkers(String zoneId) {
        int i;
        if (googleMap != null && viewReady) {
            googleMap.clear();

            // Draws the first station with a matching title in the default colours.
            for (i = 0; i < GlobalState.stationList.size(); ++i) {
                if (((RouteStop) GlobalState.stationList.get(i)).title.equals(zoneId)) {
                    PolygonOptions zoneCircle = new PolygonOptions();
                    zoneCircle.addAll(((RouteStop) GlobalState.stationList.get(i)).waypoints);
                    zoneCircle.strokeWidth(4);
                    zoneCircle.strokeColor(ResourceUtils.getColor(activity, R.color.mapColorDefaultStroke));
                    zoneCircle.fillColor(ResourceUtils.getColor(activity, R.color.mapColorDefaultFillColor));
                    googleMap.addPolygon(zoneCircle);
                    break;
                }
            }

            // Then draws the first matching history entry in the recent colours, on top of the
            // station outline if both match.
            for (i = 0; i < GlobalState.historyList.size(); ++i) {
                if (((RouteStop) GlobalState.historyList.get(i)).title.equals(zoneId)) {
                    PolygonOptions zoneCircle = new PolygonOptions();
                    zoneCircle.addAll(((RouteStop) GlobalState.historyList.get(i)).waypoints);
                    zoneCircle.strokeWidth(4);
                    zoneCircle.strokeColor(ResourceUtils.getColor(activity, R.color.mapColorRecentStroke));
                    zoneCircle.fillColor(ResourceUtils.getColor(activity, R.color.mapColorRecentFillColor));
                    googleMap.addPolygon(zoneCircle);
                    break;
                }
            }
        }
    }

    private void handleNearbyResponse(JSONObject result) {
        // The time and flags are updated even when hidden, so the polling thread waits a full
        // minute before asking again.
        lastNearbyRefresh = System.currentTimeMillis();
        nearbyRequesting = false;
        // Clears the forced reload that onResume requested.
        forceRefresh = false;
        if (!visible) {
            return;
        }
        updateNearbyList(result);
    }

    private void handleNearbyError(JSONObject result) {
        // Backdating by 50 s against the 60 s threshold makes the polling thread retry after about
        // 10 seconds.
        lastNearbyRefresh = System.currentTimeMillis() - 50000;
        nearbyRequesting = false;
        forceRefresh = false;
    }

    private void showZoneMessage(JSONObject result) {
        // Skips the update when the view is gone or the fragment is stopped, because
        // zoneMessageView may belong to a destroyed view.
        if (!viewReady || !visible) {
            return;
        }
        String msg = result.optString("zonemsg", "");

        // An empty or missing "zonemsg" hides the message row.
        if (!msg.equals("")) {
            zoneMessageView.setText(msg);
            zoneMessageView.setVisibility(View.VISIBLE);
        } else {
            zoneMessageView.setVisibility(View.GONE);
        }
    }

    private void handleCarQueueResponse(JSONObject result) {
        lastCarQueueRefresh = System.currentTimeMillis();
        carQueueRequesting = false;
        if (!visible) {
            return;
        }
        updateQueueList(result);
    }

    private void handleCarQueueError(JSONObject result) {
        // As with the nearby error, this retries after about 10 seconds instead of a minute.
        lastCarQueueRefresh = System.currentTimeMillis() - 50000;
        carQueueRequesting = false;
    }

    private void handleZoneResponse(JSONObject result) {
        // When hidden, the response is discarded, but it still counts as fresh, which delays the
        // next poll by a minute.
        if (!viewReady || !visible) {
            lastQueueRefresh = System.currentTimeMillis();
            queueRequesting = false;
            return;
        }
        try {
            // The timestamp is set to now only once ZoneInfo parses, and it is kept so c2
            // can show it again after the view is recreated.
            currentZoneInfo = new ZoneInfo(result, false);
            showZoneInfo(currentZoneInfo);
            lastQueueRefresh = System.currentTimeMillis();
            queueRequesting = false;
        } catch (JSONException e) {
            e.printStackTrace();
            // A parse failure is treated like a request error and retried after about 10 seconds.
            lastQueueRefresh = System.currentTimeMillis() - 50000;
            queueRequesting = false;
        }
    }

    private void handleQueueError(JSONObject result) {
        // When hidden, it returns before touching the button, the timestamp or queueRequesting.
        if (!visible) {
            return;
        }
        // Re-enables the queue button that onLeaveQueueClick disabled while the dispatch was
        // pending.
        bottomBarBinding.iconImage.setAlpha(1.0f);
        bottomBarBinding.iconImage.setEnabled(true);
        lastQueueRefresh = System.currentTimeMillis() - 50000;
        queueRequesting = false;

    }

    private void showDialog(String msg) {
        // The dialog is handed to the activity's queue instead of being shown here. The queue
        // button is re-enabled after an error message.
        Dialog dialog = MessageDialogs.showMessageWithLabel(activity, msg, "", "關閉");
        activity.queueDialog(dialog);
        bottomBarBinding.iconImage.setAlpha(1.0f);
        bottomBarBinding.iconImage.setEnabled(true);
    }

    // Polls every second and reloads whatever is older than a minute
    private void runRefreshLoop() {
        try {
            // Ends only when interrupted: onDestroy interrupts the thread, and Thread.sleep then
            // throws InterruptedException, which leaves the loop.
            while (true) {
                long currentTime = System.currentTimeMillis();
                if (currentTime > lastQueueRefresh + 60000 && !queueRequesting) {
                    fetchZoneData();
                }
                if (currentTime > lastCarQueueRefresh + 60000 && currentTab == 1 && !carQueueRequesting) {
                    fetchCarQueue();
                }
                // forceRefresh bypasses both the tab check and the age check; it stays set until a
                // nearby response or error clears it.
                if ((currentTime > lastNearbyRefresh + 60000 && currentTab == 2 && !nearbyRequesting) || forceRefresh) {
                    fetchNearbyZones(currentZoneId);
                }
                Thread.sleep(1000);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        // The host is assumed to be MainActivity; the cast fails for any other context.
        activity = (MainActivity) getContext();
        // Main-thread handler used to refresh the list views after their adapters receive new
        // items.
        handler = new Handler(Looper.getMainLooper());
        // The poller lives from onCreate to onDestroy, so it runs even while the view is destroyed
        // or the fragment is stopped; the handlers rely on the visible and viewReady flags for
        // that case.
        refreshThread = new Thread(this::runRefreshLoop);
        refreshThread.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_bar, container, false);
        binding = TabBarBinding.bind(view);
        return view;
    }

    @Override
    public void onErrorMessage(String message) {
        // Errors from the task manager can arrive off the UI thread, so the dialog is posted to
        // it.
        activity.runOnUiThread(() -> showDialog(message));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (taskManager != null) {
            // Only the info listener is cleared here; onPause already removed the reset listener.
            taskManager.setInfoListener(null);
        }
        refreshThread.interrupt();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared first so late responses and map callbacks stop writing to the old views.
        viewReady = false;
        // Looks up the map in the parent fragment manager, although onViewCreated finds it through
        // the child manager.
        SupportMapFragment fragmentMaps = (SupportMapFragment) getParentFragmentManager().findFragmentById(R.id.map2);

        if (fragmentMaps != null) {
            getParentFragmentManager().beginTransaction()
                    .remove(fragmentMaps)
                    .commit();
        }
    }

    @Override
    public void onReturn() {
        openDrawer();
    }

    @Override
    public void onReload() {
        // Called by ShiftDialog after a shift action, so the car queue is reloaded immediately.
        fetchCarQueue();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapFragment != null) {
            mapFragment.onPause();
        }
        if (taskManager != null) {
            taskManager.setResetListener(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (taskManager != null) {
            // Listeners are attached only while resumed. onPause detaches the reset listener, and
            // onDestroy detaches the info listener.
            taskManager.setInfoListener(this);
            taskManager.setResetListener(this);
        }
        if (mapFragment != null) {
            mapFragment.onResume();
        }
        refreshButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_refresh, 0, 0, 0);
        // A return from ZoneDetailFragment arrives here; setting forceRefresh makes the polling
        // thread reload the nearby list on its next pass.
        if (pendingRefresh) {
            forceRefresh = true;
            pendingRefresh = false;
        }
        // When the duty status is 1, this screen is not shown and the app returns to the main
        // screen.
        if (GlobalState.dutyStatus == 1) {
            openDrawer();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        MainApplication application = (MainApplication) activity.getApplication();
        // The task manager is fetched on every start, before onResume registers listeners on it.
        taskManager = application.getTaskManager();
        if (mapFragment != null) {
            // Requests the map on each start; onMapReady then configures it and draws the current
            // zone.
            mapFragment.getMapAsync(this);
            mapFragment.onStart();
        }
        // Set after the map calls so that the response handlers only update the UI between onStart
        // and onStop.
        visible = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        visible = false;
        if (mapFragment != null) {
            mapFragment.onStop();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleView = view.findViewById(R.id.headerText);
        refreshButton = view.findViewById(R.id.headerIcon);
        // The bottom bar binding holds the zone title, the stats flexbox, the queue button and the
        // navigation button that showZoneInfo fills.
        bottomBarBinding = LinearFlexCornerBinding.bind(view.findViewById(R.id.linearLayout6));
        bottomBarBinding.contentLayout.setBackgroundColor(ResourceUtils.getColor(activity, R.color.lightBlue));
        tabContainer = view.findViewById(R.id.tabContainer);
        mapTabButton = view.findViewById(R.id.mapTab);
        queueTabButton = view.findViewById(R.id.queueTab);
        nearbyTab = view.findViewById(R.id.nearbyTab);
        // Set once the views are bound, which allows showZoneMarkers, showZoneMessage and
        // handleZoneResponse to touch them.
        viewReady = true;
        binding.headerText.setTextColor(ResourceUtils.getColor(activity, R.color.white));
        resetTabColors();
        binding.headerIcon.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_refresh, 0, 0, 0);

        binding.mapTab.setTextColor(ResourceUtils.getColor(activity, R.color.white));
        binding.queueTab.setTextColor(ResourceUtils.getColor(activity, R.color.white));
        binding.nearbyTab.setTextColor(ResourceUtils.getColor(activity, R.color.white));

        mapTabButton.setText("圖示");
        queueTabButton.setText("車輛清單");
        nearbyTab.setText("附近班點");

        zoneMessageView = view.findViewById(R.id.zone_text);

        mapTabView = view.findViewById(R.id.tabLayout);


        // Found through the child manager; it stays null if the layout has no map2 fragment, and
        // the lifecycle forwarding is then skipped.
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map2);

        // Must run before the tab restore below, which uses the tab views and HintSheets it
        // creates.
        initTabs();
        refreshButton.setOnClickListener(this::onRefreshClick);
        zoneMessageView.setOnClickListener(this::onMessageClick);
        zoneMessageView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_jiva_hint, 0, 0, 0);
        mapTabButton.setOnClickListener(this::onMapTabClick);
        queueTabButton.setOnClickListener(this::onQueueTabClick);
        nearbyTab.setOnClickListener(this::onNearbyTabClick);

        bottomBarBinding.iconImage.setOnClickListener(this::onLeaveQueueClick);

        // Rebuilds the tab body for the tab that was selected before the view was recreated.
        tabContainer.removeAllViews();
        if (currentTab == 0) {
            mapTabButton.setBackgroundColor(ResourceUtils.getColor(activity, R.color.tab_selected));
            tabContainer.addView(mapTabView);
        } else if (currentTab == 1) {
            queueTabButton.setBackgroundColor(ResourceUtils.getColor(activity, R.color.tab_selected));
            tabContainer.addView(queueTabView);
            queueAdapter.refresh();
        } else {
            nearbyTab.setBackgroundColor(ResourceUtils.getColor(activity, R.color.tab_selected));
            tabContainer.addView(nearbyTabView);
            nearbyAdapter.refresh();
        }

        // Restores the last parsed zone stats, which are kept across view recreation.
        if (currentZoneInfo != null) {
            showZoneInfo(currentZoneInfo);
        }
    }

    @Override
    public void onZoneSelected(String zoneId) {
        pendingRefresh = true;
        Fragment fragment = new ZoneDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putString("zoneId", zoneId);
        // Favourites are passed along so the detail screen knows which zones are already starred.
        bundle.putStringArrayList("recvStar", starredZoneIds);
        fragment.setArguments(bundle);
        activity.showFragment(fragment);
    }

    private void onRefreshClick(View view) {
        activity.refresh();
    }

    private void onMessageClick(View view) {
        MessageDialogs.showMessage(activity, "班區通知", zoneMessageView.getText().toString()).show();
    }

    private void onMapTabClick(View view) {
        // Switching tabs only swaps the body view and highlights the button; the map tab loads
        // nothing.
        currentTab = 0;
        tabContainer.removeAllViews();
        tabContainer.addView(mapTabView);
        resetTabColors();
        binding.mapTab.setBackgroundColor(ResourceUtils.getColor(activity, R.color.tab_selected));
    }

    private void onQueueTabClick(View view) {
        currentTab = 1;
        tabContainer.removeAllViews();
        tabContainer.addView(queueTabView);
        queueAdapter.refresh();
        resetTabColors();
        binding.queueTab.setBackgroundColor(ResourceUtils.getColor(activity, R.color.tab_selected));
        String zoneId = queueListAdapter.getTitle();
        long currentTime = System.currentTimeMillis();
        // Refetches when the table shows a zone other than the current one, or when its data is
        // more than a minute old. For example, the zone stays the same but the last load was 70 s
        // ago.
        if (!zoneId.equals(currentZoneId) || currentTime > lastCarQueueRefresh + 60000) {
            fetchCarQueue();
        }
    }

    private void onNearbyTabClick(View view) {
        currentTab = 2;
        tabContainer.removeAllViews();
        tabContainer.addView(nearbyTabView);
        nearbyAdapter.refresh();
        resetTabColors();
        binding.nearbyTab.setBackgroundColor(ResourceUtils.getColor(activity, R.color.tab_selected));

        // Loads only if the last nearby load is more than a minute old; otherwise the cached list
        // is shown.
        if (System.currentTimeMillis() > lastNearbyRefresh + 60000) {
            fetchNearbyZones(currentZoneId);
        }
    }

    private void onLeaveQueueClick(View view) {
        // Queue actions require both the duty status and the fare type to be 0; otherwise an
        // explanatory dialog is shown.
        if (GlobalState.dutyStatus != 0 || GlobalState.fareType != 0) {
            MessageDialogs.showMessageWithLabel(activity, "進班提示", "請於首頁啟動服務，才可進退班", "了解").show();
            return;
        }

        // In mode 1 the action goes through ShiftDialog, which calls back onReload or onReturn.
        // Otherwise the task manager dispatches directly.
        if (zoneIdSetting == 1) {
            ShiftDialog dialog = new ShiftDialog(activity, false);
            dialog.setListener(this);
            dialog.getDialog().show();
        } else {
            taskManager.pressDispatchButton();
            // Dims and disables the button until an error or updateLeaveButton restores it, which
            // stops double presses.
            bottomBarBinding.iconImage.setAlpha(0.2f);
            bottomBarBinding.iconImage.setEnabled(false);
        }
    }

    private void updateNearbyView() {
        nearbyAdapter.refresh();
    }

    private void updateQueueView() {
        queueAdapter.refresh();
    }

    private void onZoneItemClick(RouteStop station, View view) {
        NavigationHelper.navigateToLatLng(activity, station.location);
    }

    /**
     * Builds the favourites section: a header entry, each parsed favourite, and an add-placeholder
     * when there is room. It then parses the nearby zones, removes those already listed among the
     * favourites, and puts the nearby zones first with the favourites after them.
     */
    private void updateNearbyList(JSONObject result) {
        JSONArray starredArray = result.optJSONArray("star");
        JSONArray nearbyArray = result.optJSONArray("nearby");
        ArrayList<ZoneInfo> items = new ArrayList<>();
        ArrayList<ZoneInfo> outItems = new ArrayList<>();
        items.add(new ZoneInfo("最愛"));
        // The list is rebuilt from this response, so unstarred zones disappear from the list
        // passed to the detail screen.
        starredZoneIds.clear();

        if (starredArray != null && starredArray.length() != 0) {
            for (int i = 0; i < starredArray.length(); ++i) {
                try {
                    JSONObject single = starredArray.getJSONObject(i);
                    ZoneInfo parsed = new ZoneInfo(single, true);
                    items.add(parsed);
                    starredZoneIds.add(parsed.zoneId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // The placeholder appears when the response has no "star" array or fewer favourites than
        // GlobalState.searchRadius.
        if (starredArray == null || GlobalState.searchRadius > starredArray.length()) {
            try {
                items.add(new ZoneInfo(true));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (nearbyArray != null) {
            for (int i = 0; i < nearbyArray.length(); ++i) {
                try {
                    JSONObject single = nearbyArray.getJSONObject(i);
                    ZoneInfo parsed = new ZoneInfo(single, false);
                    outItems.add(parsed);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // drop nearby zones that already appear among the favourites
        for (int i = 0; i < items.size(); ++i) {
            ZoneInfo outer = items.get(i);

            for (int j = 0; j < outItems.size(); ++j) {
                if (outer.zoneId.equals(outItems.get(j).zoneId)) {
                    // Removes at most one nearby entry per favourite, then moves on to the next
                    // favourite.
                    outItems.remove(j);
                    break;
                }
            }
        }
        outItems.addAll(items);
        nearbyListAdapter.setItems(outItems);
        // Posted to the main thread because the request callback may run elsewhere.
        handler.post(this::updateNearbyView);
    }

    private void updateQueueList(JSONObject result) {
        // The zone id from the response is stored with the rows; onQueueTabClick compares the
        // adapter's title with the current zone.
        String zoneId = result.optString("zoneid", "");
        queueListAdapter.setItems(queueRows(result), zoneId);
        handler.post(this::updateQueueView);
    }

    /** The car queue answer's rows, for ZoneDetailFragment's queue too. */
    static ArrayList<TableHeaderRow> queueRows(JSONObject result) {
        JSONArray resultsArray = result.optJSONArray("qlist");
        ArrayList<TableHeaderRow> items = new ArrayList<>();
        // A header row always comes first, so an absent or empty "qlist" still gives a one-row
        // table.
        items.add(new TableHeaderRow());

        if (resultsArray != null) {
            for (int i = 0; i < resultsArray.length(); ++i) {
                // A row missing any of the four keys is skipped, and the remaining rows are kept.
                try {
                    JSONObject single = resultsArray.getJSONObject(i);
                    String indt = single.getString("indt");
                    String carNo = single.getString("carno5");
                    String card = single.getString("card");
                    String seq = single.getString("seq");
                    items.add(new TableHeaderRow(indt, carNo, card, seq));
                } catch (JSONException e){
                    e.printStackTrace();
                }
            }
        }
        return items;
    }

    private void updateLeaveButton() {
        // The icon depends on verifyStatus; the enabled state depends on the three conditions
        // below.
        bottomBarBinding.iconImage.setImageResource(GlobalState.verifyStatus == 1 ? R.drawable.ic_jiva_bytime : R.drawable.ic_jiva_enter);

        // Enabled only when the fare type and duty status are both 0 and isOrderStageBusy()
        // returns true; in every other case it is dimmed to 0.2.
        if (GlobalState.fareType != 0 || GlobalState.dutyStatus != 0 || !GlobalState.isOrderStageBusy()) {
            bottomBarBinding.iconImage.setAlpha(0.2f);
            bottomBarBinding.iconImage.setEnabled(false);
        } else {
            bottomBarBinding.iconImage.setAlpha(1.0f);
            bottomBarBinding.iconImage.setEnabled(true);
        }
    }

    /**
     * Appends the title and then the message to the builder, styling each by its own span range.
     * Example: an empty builder, title "Wait " and message "3" give a title span of 0 to 5 (black,
     * 20 dp) and a message span of 5 to 6 (white, 26 dp, bold).
     */
    private SpannableStringBuilder buildZoneLabel(SpannableStringBuilder builder, String title, String message) {
        int startPos = builder.length();
        int titleLen = title.length();
        int messageLen = message.length();
        ForegroundColorSpan descColorSpan = new ForegroundColorSpan(Color.parseColor("#000000"));
        ForegroundColorSpan messageColorSpan = new ForegroundColorSpan(Color.parseColor("#FFFFFF"));
        // The second argument true makes the sizes density-independent pixels.
        AbsoluteSizeSpan descSizeSpan = new AbsoluteSizeSpan(20, true);
        AbsoluteSizeSpan messageSizeSpan = new AbsoluteSizeSpan(26, true);
        StyleSpan boldStyle = new StyleSpan(Typeface.BOLD);
        builder.append(title);
        builder.append(message);
        builder.setSpan(descColorSpan, startPos, startPos + titleLen, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        builder.setSpan(descSizeSpan, startPos, startPos + titleLen, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        builder.setSpan(messageColorSpan, startPos + titleLen, startPos + titleLen + messageLen, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        builder.setSpan(messageSizeSpan, startPos + titleLen, startPos + titleLen + messageLen, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        builder.setSpan(boldStyle, startPos + titleLen, startPos + titleLen + messageLen, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        return builder;
    }

    private void initNearbyTab() {
        if (nearbyListAdapter == null) {
            nearbyListAdapter = new ZoneInfoAdapter(activity);
            nearbyListAdapter.setListener(this);
        }
        // A new HintSheet is made on each view creation, but the list adapter above is reused, so
        // its items survive the rebuild.
        nearbyAdapter = new HintSheet(activity, new LinearLayoutManager(activity));
        nearbyAdapter.setHintAdapter(nearbyListAdapter);
        nearbyTabView = nearbyAdapter.getView();
    }

    private void initQueueTab() {
        if (queueListAdapter == null) {
            queueListAdapter = new ZoneTableAdapter(activity);
        }
        queueAdapter = new HintSheet(activity, new LinearLayoutManager(activity));
        // The table always holds its header row, which is presumably why one item is given as the
        // minimum.
        queueAdapter.setMinItemCount(1);
        queueAdapter.setHintAdapter(queueListAdapter);
        queueTabView = queueAdapter.getView();
    }

    private void initTabs() {
        initQueueTab();
        initNearbyTab();
    }

    private TextView createZoneTag(ZoneInfo.ZoneDescription desc) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // The space after the label keeps it apart from the value within one span-styled line.
        buildZoneLabel(builder, desc.label + " ", desc.value);
        FlexboxLayout.LayoutParams layoutParams = new FlexboxLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Margins are in raw pixels, not dp.
        layoutParams.setMargins(7, 0, 12, 0);
        TextView text = new TextView(activity);
        text.setText(builder);
        text.setLayoutParams(layoutParams);
        text.setLines(1);

        return text;
    }

    /**
     * Fills the bottom bar with the zone name, one tag per static description, and the queue
     * button state. It shows the navigation button only when the zone id resolves to a known
     * RouteStop.
     */
    private void showZoneInfo(ZoneInfo response) {
        bottomBarBinding.titleText.setText(response.zoneName);
        bottomBarBinding.titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26);
        bottomBarBinding.titleText.setTypeface(null, Typeface.BOLD);
        // Old tags are removed first so that repeated loads do not stack them.
        bottomBarBinding.flexLayout.removeAllViews();

        ArrayList<ZoneInfo.ZoneDescription> descArray = response.staticDescs;
        for (int i = 0; i < descArray.size(); ++i) {
            bottomBarBinding.flexLayout.addView(createZoneTag(descArray.get(i)));
        }

        updateLeaveButton();
        RouteStop zoneInfo = GlobalState.findRouteStop(response.zoneId);
        bottomBarBinding.actionButton.setVisibility(zoneInfo == null ? View.GONE : View.VISIBLE);
        // The listener captures the resolved RouteStop, so navigation targets the zone shown at
        // this moment.
        bottomBarBinding.actionButton.setOnClickListener(zoneInfo == null ? null : (v) -> onZoneItemClick(zoneInfo, v));
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        // Turns on the location layer and locks scrolling and tilt, leaving zoom and rotation as
        // the only gestures.
        googleMap.setMyLocationEnabled(true);
        UiSettings settings = googleMap.getUiSettings();
        settings.setScrollGesturesEnabled(false);
        settings.setRotateGesturesEnabled(true);
        settings.setCompassEnabled(false);
        settings.setIndoorLevelPickerEnabled(false);
        settings.setMapToolbarEnabled(false);
        settings.setTiltGesturesEnabled(false);
        settings.setZoomGesturesEnabled(true);
        settings.setMyLocationButtonEnabled(false);

        MapStyleOptions style = new MapStyleOptions(ResourceUtils.getString(activity, R.string.europaStyle));
        googleMap.setMapStyle(style);

        // Zoom is bounded to 11 through 19, and the camera starts at zoom 13 on the raw location.
        googleMap.setMinZoomPreference(11.0f);
        googleMap.setMaxZoomPreference(19.0f);

        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(GlobalState.rawLatitude, GlobalState.rawLongitude), 13.0f));
        if (currentZoneId != null && currentZoneId.length() != 0) {
            // Because this runs on the UI thread, runOnUiThread draws at once, and its clear()
            // happens before the marker below is added, so the marker stays visible.
            showZoneOnUi(currentZoneId);
        }
        // Marks the current location, which comes from getCurrentLatitude and getCurrentLongitude
        // rather than the raw values used for the camera.
        MarkerOptions olMarker = new MarkerOptions();
        olMarker.position(new LatLng(GlobalState.getCurrentLatitude(), GlobalState.getCurrentLongitude()));
        googleMap.addMarker(olMarker);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshUi(ExtraCommand command) {
        // On each event, compares the stored mode with the live verifyStatus. Only a change
        // triggers a full data reload, but the queue button is refreshed every time.
        boolean changed = zoneIdSetting != GlobalState.verifyStatus;
        zoneIdSetting = GlobalState.verifyStatus;
        if (changed) {
            refreshData();
        }
        updateLeaveButton();
    }
}
