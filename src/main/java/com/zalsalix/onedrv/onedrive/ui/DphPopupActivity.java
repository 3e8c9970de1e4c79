/*
 * Shows one dispatch offer as a full-screen popup over a Google map. onCreate reads a JSON string
 * from the intent, picks a DphPopup subclass by its "type" field and starts either a route request
 * or the popup's own bounds. onStart binds the views and the map. The route result, or a 1.5 s
 * timeout if it is late, then drives handleAnswer, which either lets the popup answer from the
 * travel time or switches it to multi-key answering. Listener callbacks from DphTaskManager can
 * close the popup or raise a top overlay button. closeAndReturn is the shared exit path for every
 * close.
 */
package com.zalsalix.onedrv.onedrive.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.renralor.BidActionListener;
import app.renralor.BookingCallback;
import app.renralor.BookingPopup;
import app.renralor.CountdownRenraLor;
import app.renralor.DphRenraLor;
import app.renralor.DphGiveUpPopup;
import app.renralor.DphPopup;
import app.renralor.FareOptionPopup;
import app.renralor.BookingPopup2;
import app.renralor.PlainKeyPopup;
import app.renralor.ResponsePopup;
import app.renralor.ServiceKeyPopup;
import app.renralor.SilentKeyPopup;
import app.renralor.SimplePricePopup;
import app.renralor.SimpleResponsePopup;
import app.renralor.TimedChoicePopup;
import app.renralor.UnknownFormatPopup;
import app.renralor.UpgradePromptPopup;
import app.renralor.VoiceKeyPopup;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.zalsalix.onedrv.onedrive.CornerButton;
import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.MainApplication;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

import reserve.MapFragment;

import app.event.EventMessage;

import app.feature.FeatureFlag;
import app.feature.FeatureFlagChecker;

import logging.Logger2;

import overlay.PopupBuilder;

import route.GoogleRouteTask;
import route.OsmRouteTask;
import route.RouteInfo;
import route.RouteTask;

import app.state.GlobalState;

import app.net2.OrientationUtils;
import app.net2.PrefsHelper;
import app.net2.ResourceUtils;
import app.net2.SpeechHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 派單彈窗 Activity，顯示派單內容與地圖路線。
 */
public class DphPopupActivity extends AppCompatActivity implements OnMapReadyCallback, DphTaskManager.DphListener {
    public static String lastError = "error";

    private static final String TAG = "DphPopupActivity";

    /**
     * Set true in onCreate, even when the orientation check stops setup early, and false in
     * onDestroy.
     */
    public static boolean isActive;

    private String markerTitle;
    private MarkerOptions routeMarker;
    /**
     * Set by timeoutTask when no travel time arrived within 1.5 s; once true, handleAnswer takes
     * the multi-key branch even if a valid duration arrives later.
     */
    boolean timedOut = false;
    /**
     * Static and reset at every onCreate; onStart and onResume also return early while it is true,
     * because popup and rootView were never created.
     */
    public static boolean orientationMismatch;

    GoogleMap googleMap;

    private RouteTask routeTask;

    /**
     * LatLng points of the route, filled either by the route result or by showRouteBounds;
     * drawRoute does nothing while it is null.
     */
    List routePoints;

    TextToSpeech tts;

    /**
     * Map view size in pixels; stays 0 until the first layout pass measures it.
     */
    int mapWidth = 0;

    int mapHeight = 0;

    DphTaskManager taskManager;

    SupportMapFragment mapFragment;

    View rootView;

    /**
     * True once a layout pass has read the map size; fitMapToRoute sets it back to false when that
     * size is zero, so the next pass measures again.
     */
    boolean mapNeedsSize = false;

    /**
     * True once routeBounds holds usable bounds; fitMapToRoute needs it together with the map
     * size.
     */
    boolean boundsSet = false;

    DphPopup popup;

    JSONObject popupData;

    Context appContext;

    private org.greenrobot.eventbus.EventBus eventBus;

    LatLngBounds routeBounds;
    /**
     * Tag, work id and title of the most recent onNotify; buttonType picks the beep message in
     * onDismissClicked and limits which tags canHandle accepts.
     */
    private String buttonType;
    private String pendingId;
    private String pendingLabel;

    boolean actionPending = false;

    /**
     * Runs on the main looper so that timeoutTask can touch popup views; closeAndReturn removes
     * the pending task.
     */
    private final Handler timeoutHandler = new Handler(Looper.getMainLooper());

    // 路線時間未及時取得時，改用多鍵搶答
    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            // A duration of -1 means no route time has arrived yet; if the route already answered,
            // the timeout does nothing.
            if (routeTask.getDuration() == -1) {
                timedOut = true;
                // With the one-button flag, handleAnswer is called with -1 seconds and zero speed,
                // so the fare popup is updated instead of switching mode.
                if (FeatureFlagChecker.isEnabled(FeatureFlag.USE_123_ONE_BUTTON_POPUP)) {
                    handleAnswer(-1, 0.0);
                    return;
                }

                if (popup instanceof FareOptionPopup) {
                    ((FareOptionPopup) popup).bindOptions();
                    // The warning is shown only while fixed mode is still off, so a second
                    // fallback on the same popup stays silent; the other three popup types follow
                    // the same pattern.
                    if (!((FareOptionPopup) popup).isFixedMode()) {
                        taskManager.showWarningMessage("預估不準，改用多鍵搶答，請評估搶答。");
                    }
                    ((FareOptionPopup) popup).setFixedMode(true);
                } else if (popup instanceof DphRenraLor) {
                    ((DphRenraLor) popup).bindOptionPanels();
                    if (!((DphRenraLor) popup).isOneButtonMode()) {
                        taskManager.showWarningMessage("預估不準，改用多鍵搶答，請評估搶答。");
                    }
                    ((DphRenraLor) popup).setOneButtonMode(true);
                } else if (popup instanceof CountdownRenraLor) {
                    ((CountdownRenraLor) popup).setupKeyButtons();
                    if (!((CountdownRenraLor) popup).isKeyMinsEnabled()) {
                        taskManager.showWarningMessage("預估不準，改用多鍵搶答，請評估搶答。");
                    }
                    ((CountdownRenraLor) popup).setKeyMinsEnabled(true);
                } else if (popup instanceof TimedChoicePopup) {
                    ((TimedChoicePopup) popup).showAllKeys();
                    if (!((TimedChoicePopup) popup).isSingleChoice()) {
                        taskManager.showWarningMessage("預估不準，改用多鍵搶答，請評估搶答。");
                    }
                    ((TimedChoicePopup) popup).setSingleChoice(true);
                }
            }
        }
    };

    /**
     * Receives the route service result on the UI side; failures are ignored, so the timeout
     * fallback is the only reaction to a missing route.
     */
    private AsyncTaskCallback routeCallback = new AsyncTaskCallback() {
        @Override
        public void onSuccess(Object result) {
            onResult((RouteInfo) result);
        }

        @Override
        public void onFail(String errorMessage) {

        }

        public void onResult(RouteInfo info) {
            // Skipped while the activity is finishing, because the popup may already be closed.
            if (!isFinishing()) {
                setStatusText(info.getSummary());
                routePoints = info.getPoints();
                routeBounds = info.getBounds();
                // A null bounds keeps fitMapToRoute from moving the camera; the polyline is still
                // drawn.
                boundsSet = routeBounds != null;
                fitMapToRoute();
                drawRoute();

                // Each timer-capable popup type gets the route distance and duration; the three
                // non-fare types also get the way name.
                DphPopup cur = popup;
                if (cur instanceof FareOptionPopup) {
                    ((FareOptionPopup) cur).setDistance(info.getDistance());
                    ((FareOptionPopup) popup).setDuration(info.getDuration());
                } else if (cur instanceof DphRenraLor) {
                    ((DphRenraLor) cur).setAppDistance(info.getDistance());
                    ((DphRenraLor) popup).setAppDuration(info.getDuration());
                    ((DphRenraLor) popup).setWay(info.getWayName());
                } else if (cur instanceof CountdownRenraLor) {
                    ((CountdownRenraLor) cur).setAppDistance(info.getDistance());
                    ((CountdownRenraLor) popup).setAppDuration(info.getDuration());
                    ((CountdownRenraLor) popup).setDirectionWay(info.getWayName());
                } else if (cur instanceof TimedChoicePopup) {
                    ((TimedChoicePopup) cur).setAppDistance(info.getDistance());
                    ((TimedChoicePopup) popup).setAppDuration(info.getDuration());
                    ((TimedChoicePopup) popup).setDirectionWay(info.getWayName());
                }

                // Travel time is only used when it is known and the popup type has its timer on;
                // otherwise the popup keeps the keys that bindPopup set up.
                if (info.getDuration() != -1 && isTimerEnabled()) {
                    handleAnswer(info.getDuration(), GlobalState.currentSpeed);
                }
            }
        }
    };

    /**
     * Builds bounds from two corners and sets boundsSet as a side effect, so callers need not set
     * it.
     */
    private LatLngBounds buildBounds(LatLng northEast, LatLng southWest) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(northEast);
        builder.include(southWest);
        LatLngBounds bounds = builder.build();
        boundsSet = true;
        return bounds;
    }

    /**
     * Turns LatLng points into a JSON array of [lat, lng] pairs; for two points this gives
     * "[[25.0,121.5],[25.1,121.6]]". A JSONException, which org.json raises for NaN or infinite
     * values, leaves the pairs built so far.
     */
    private String toJsonCoordinates(List waypoints) {
        JSONArray points = new JSONArray();
        try {
            for (int i = 0; i < waypoints.size(); i++) {
                JSONArray point = new JSONArray();
                point.put(((LatLng) waypoints.get(i)).latitude)
                        .put(((LatLng) waypoints.get(i)).longitude);
                points.put(point);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return points.toString();
    }

    /**
     * With no overlay raised, any tag passes; while one is raised, only an incoming "BP" over a
     * "Bx" overlay is allowed. Every other pair is refused.
     */
    private boolean isCombinationAllowed(String type) {
        if (buttonType == null || buttonType.isEmpty()) return true;
        return "Bx".equals(buttonType) && type.equals("BP");
    }

    // 地圖就緒時觸發
    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        MapsInitializer.initialize(this);
        // The popup's X is treated as longitude and Y as latitude; loadContent uses the same order
        // when it sets the route destination.
        double lng = popup.getGpsX();
        double lat = popup.getGpsY();
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 17f));
        map.setMyLocationEnabled(false);
        map.setMapStyle(new MapStyleOptions(ResourceUtils.getString(this, R.string.map_style_json)));
        MarkerOptions marker = routeMarker = new MarkerOptions()
                .position(new LatLng(lat, lng));
        // When a title is set, the map is cleared and the titled marker opens its info window
        // before the plain add below.
        if (markerTitle != null) {
            marker.title(markerTitle);
            map.clear();
            map.addMarker(routeMarker).showInfoWindow();
        }
        map.addMarker(routeMarker);
        // The route may have arrived before the map, so drawing and fitting are retried here.
        drawRoute();
        fitMapToRoute();
    }

    /**
     * Chooses between three ways of filling the map. If duty mode five is off, the location text
     * is hidden and no route is fetched. Type ten uses the bounds and points carried in the popup
     * data. Any other case requests a route from the current position to the popup point.
     */
    private void loadContent() {
        if (orientationMismatch) return;
        if (!GlobalState.isDutyModeFive()) {
            TextView locationText = rootView.findViewById(R.id.location);
            if (locationText != null) locationText.setVisibility(View.GONE);
        } else {
            if (GlobalState.isTypeTen()) {
                LatLng ne = new LatLng(popup.getBoundNeLat(), popup.getBoundNeLng());
                LatLng sw = new LatLng(popup.getBoundSwLat(), popup.getBoundSwLng());
                // Posted rather than called directly, so it runs after onCreate returns.
                new Handler(getMainLooper()).post(() -> showRouteBounds(ne, sw));
            } else {
                if (isTimerEnabled()) {
                    // Starts the 1.5 s race between the route request below and timeoutTask; only
                    // timer-capable popups take part.
                    timeoutHandler.postDelayed(timeoutTask, 1500);
                }
                routeTask = RouteTask.create(this, routeCallback);
                routeTask.setOriginCoords(String.valueOf(GlobalState.getCurrentLatitude()), String.valueOf(GlobalState.getCurrentLongitude()));
                // The destination is passed as latitude then longitude, which is GpsY then GpsX.
                routeTask.setDestinationCoords(String.valueOf(popup.getGpsY()), String.valueOf(popup.getGpsX()));
                // Only the OSM route task is given the work id and popup type.
                if (routeTask instanceof OsmRouteTask) {
                    ((OsmRouteTask) routeTask).setWorkId(popup.getWorkId());
                    ((OsmRouteTask) routeTask).setBidType(popup.getPopupType());
                }
                routeTask.executeInBackground();
            }
        }
    }

    /**
     * Maps the "type" field of the data to a popup class. A missing field becomes "default", and
     * any unlisted value gets UnknownFormatPopup. "Mx"/"Mxg" and "P1"/"Px" each share one class.
     */
    private DphPopup createPopup(JSONObject data) {
        String formatId = data.optString("type", "default");
        switch (formatId) {
            case "POST_Z":
                return new PlainKeyPopup(this, taskManager, data);
            case "BOOK_Z_1":
                return new BookingPopup(this, taskManager, data);
            case "Q":
                return new DphGiveUpPopup(this, taskManager, data);
            case "Z":
                return new VoiceKeyPopup(this, taskManager, data);
            case "B1":
                return new FareOptionPopup(this, taskManager, data);
            case "B2":
                return new SimplePricePopup(this, taskManager, data);
            case "BP":
                return new DphRenraLor(this, taskManager, data);
            case "Bx":
                return new CountdownRenraLor(this, taskManager, data);
            case "M1":
                return new ResponsePopup(this, taskManager, data);
            case "M2":
                return new SimpleResponsePopup(this, taskManager, data);
            case "Mx":
            case "Mxg":
                return new SilentKeyPopup(this, taskManager, data);
            case "P1":
            case "Px":
                return new ServiceKeyPopup(this, taskManager, data);
            case "Bx2":
                return new TimedChoicePopup(this, taskManager, data);
            case "MList":
                return new BookingPopup2(this, taskManager, data);
            case "BxUpgrade":
                return new UpgradePromptPopup(this, taskManager, data);
            default:
                return new UnknownFormatPopup(this, taskManager, data);
        }
    }

    private void onDismissClicked(View v) {
        // Popups that take bid actions are sent "c" with true, and the shared extra info is
        // cleared so that isBusy and onAlert treat the offer as gone.
        if (popup instanceof BidActionListener) {
            ((BidActionListener) popup).onBidAction("c", true);
            GlobalState.extraInfo = null;
            Log.d("POPUP_INFO", "popupinfo = null, kill pop");
        }

        // Only "BP", "Bx" and "M1" overlays play a beep message; other tags close silently.
        switch (buttonType) {
            case "BP":
                taskManager.showBeepMessage("班出手動蓋單，首頁『更多』內，『增收』可改自動");
                break;
            case "Bx":
                taskManager.showBeepMessage("首輪手動蓋單，首頁『更多』內，『增收』可改自動");
                break;
            case "M1":
                taskManager.showBeepMessage("預約手動蓋單，首頁『更多』內，『增收』可改自動");
                break;
        }
        // Closes the popup, then the activity, then the overlay window, which is separate from the
        // activity.
        popup.resetAndClose();
        closeAndReturn();
        PopupBuilder.dismiss(DphPopupActivity.this);
    }

    private void setupButton(String type, String msg, View rootView) {
        CornerButton closeButton = rootView.findViewById(R.id.button_close);
        // Only "Mx" overlays get the red tint; the label comes from the notification title.
        if (type.equals("Mx"))
            closeButton.setBackgroundTintList(
                    ColorStateList.valueOf(ResourceUtils.getColor(this, R.color.colorAccent_red)));
        closeButton.setText(msg);
        closeButton.setOnClickListener(this::onDismissClicked);
    }

    /**
     * The overlay sits at the top and ignores outside touches and cancel, so the button is the
     * only way to close it.
     */
    private void showButtonPopup(String type, String msg) {
        PopupBuilder.with(this)
                .setLayout(R.layout.popup_show_button)
                .setOnBindListener(rootView -> setupButton(type, msg, rootView))
                .setGravity(Gravity.TOP)
                .setCancelable(false)
                .setOutsideTouchable(false)
                .show();
    }

    /**
     * Used when the popup data carries its own bounds and points. It sets the status text from the
     * popup's trip info, builds the bounds, copies the points, and answers from the popup's own
     * duration instead of a route service.
     */
    private void showRouteBounds(LatLng northEast, LatLng southWest) {
        setStatusText(popup.getTripInfo());
        routeBounds = buildBounds(northEast, southWest);
        routePoints = new ArrayList<>();
        routePoints.addAll(popup.getPointList());
        // The shared routeShapePoints list is replaced with this popup's points, not appended to.
        GlobalState.routeShapePoints.clear();
        GlobalState.routeShapePoints.addAll(popup.getPointList());
        fitMapToRoute();
        drawRoute();
        // Unlike the route path, no timeout is started here, because the duration comes with the
        // data.
        if (isTimerEnabled()) {
            handleAnswer(popup.getDuration(), GlobalState.currentSpeed);
        }
    }

    private void dismissButtonOverlay() {
        PopupBuilder.dismiss(DphPopupActivity.this);
    }

    /**
     * Posted from onStart, so it runs after the views are bound in the same start pass.
     */
    private void refreshPopup() {
        // The popup shows from here: its keys and give-up are taken from now on (300 ms, 1 s).
        popup.initDeadlines();
        popup.startCountdown();
    }

    /**
     * Behind the halt button; the popup is acknowledged before it is closed.
     */
    private void finishPopupAction(DphPopup popup, View view) {
        popup.acknowledge();
        popup.resetAndClose();
        onDismiss();
    }

    /**
     * Only the four timer-capable popup types can return true, and each one only while a trip is
     * started. The fare popup is also on whenever the one-button flag is enabled.
     */
    private boolean isTimerEnabled() {
        if (popup instanceof FareOptionPopup) {
            return GlobalState.isTripStarted || FeatureFlagChecker.isEnabled(FeatureFlag.USE_123_ONE_BUTTON_POPUP);
        } else if (popup instanceof DphRenraLor) {
            return GlobalState.isTripStarted;
        } else if (popup instanceof CountdownRenraLor) {
            return GlobalState.isTripStarted;
        } else if (popup instanceof TimedChoicePopup) {
            return GlobalState.isTripStarted;
        }
        return false;
    }

    /**
     * DphTaskManager listener callback; it also runs from onResume when no extra info is left.
     */
    @Override
    public void onDismiss() {
        popup.resetAndClose();
        closeAndReturn();
    }

    /**
     * The argument is multiplied by display density, so it acts as dp: 70 on a 3.0 density screen
     * gives 210 pixels. It needs setContentView first, since it looks up flPopMsg.
     */
    private void setPopupHeight(int percent) {
        float density = getResources().getDisplayMetrics().density;
        View popupNoAnswer = findViewById(R.id.flPopMsg);
        popupNoAnswer.getLayoutParams().height = (int) (density * percent);
        popupNoAnswer.setVisibility(View.VISIBLE);
    }

    /**
     * getMapAsync leads to onMapReady, and the layout listener supplies the size. fitMapToRoute
     * runs from both, so the camera fits once both are known.
     */
    private void initMap() {
        mapFragment = (SupportMapFragment)
                getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
        mapFragment.getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // 在佈局完成後取得地圖大小
            @Override
            public void onGlobalLayout() {
                // The listener is never removed; this flag makes it read the size only once,
                // unless fitMapToRoute clears the flag after a zero size.
                if (!mapNeedsSize) {
                    mapNeedsSize = true;
                    View view = mapFragment.getView();
                    mapWidth = view.getWidth();
                    mapHeight = view.getHeight();
                    Log.d(TAG, "MapView Size:(" + mapWidth + "," + mapHeight + ")");
                    fitMapToRoute();
                }
            }
        });
    }

    /**
     * An orientateScreen value of 2 gives reverse landscape and 1 gives landscape; any other
     * value, including the default 0, gives portrait.
     */
    private void applyOrientation() {
        if (PrefsHelper.readInt(this, PrefsHelper.dphVarsPrefs,
                "orientateScreen", 0) == 2) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        } else if (PrefsHelper.readInt(this, PrefsHelper.dphVarsPrefs,
                "orientateScreen", 0) == 1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * The one-button flag always uses the simple layout. Otherwise both landscape settings use
     * activity_popup2 and portrait uses the simple layout, each with a 70 height.
     */
    private void applyLayout() {
        if (FeatureFlagChecker.isEnabled(FeatureFlag.USE_123_ONE_BUTTON_POPUP)) {
            setContentView(R.layout.activity_popup_simple);
            setPopupHeight(70);
            return;
        }

        if (PrefsHelper.readInt(this, PrefsHelper.dphVarsPrefs,
                "orientateScreen", 0) == 2) {
            setContentView(R.layout.activity_popup2);
            setPopupHeight(70);
        } else if (PrefsHelper.readInt(this, PrefsHelper.dphVarsPrefs,
                "orientateScreen", 0) == 1) {
            setContentView(R.layout.activity_popup2);
            setPopupHeight(70);
        } else {
            setContentView(R.layout.activity_popup_simple);
            setPopupHeight(70);
        }
    }

    /**
     * Hands the popup its root view, manager and activity before findViews, so that the popup's
     * lookups resolve against this layout.
     */
    private void bindPopup(DphPopup popup) {
        popup.setRootView(rootView);
        popup.setTaskManager(taskManager);
        popup.setActivity(this);
        popup.findViews();

        {
            TextView haltButton = rootView.findViewById(R.id.btn_close_popup3);
            haltButton.setText(popup.getHaltText());
            // The halt button is only visible when the popup reports the direction API as
            // disabled; tapping it acknowledges and closes.
            haltButton.setVisibility(popup.isDirectionApiDisabled() ? View.VISIBLE : View.GONE);
            haltButton.setOnClickListener(v -> finishPopupAction(popup, v));
        }
        {
            // Timer-capable popups get their own view setup, because their keys are chosen later
            // by handleAnswer; all others bind their full key set at once.
            if (isTimerEnabled()) {
                if (popup instanceof FareOptionPopup) {
                    ((FareOptionPopup) popup).setupViews();
                } else if (popup instanceof DphRenraLor) {
                    ((DphRenraLor) popup).doBind();
                } else if (popup instanceof CountdownRenraLor) {
                    ((CountdownRenraLor) popup).setupViews();
                } else if (popup instanceof TimedChoicePopup) {
                    ((TimedChoicePopup) popup).bindDetailViews();
                }
            } else {
                popup.bindPopup();
            }
        }
    }

    private void speakMessage() {
        // Speaks only when exactly one order is pending and the popup can be dismissed.
        if (GlobalState.pendingOrderCount != 1 || !popup.canDismiss()) return;
        String message = popup.getMessage();
        int start = message.indexOf("{");
        int end = message.indexOf("}");
        // Both braces are needed; for "A{B}C" start is 1 and end is 3, so only "B" is spoken.
        if (start != -1 && end != -1) {
            // 只讀出大括號內的文字
            String filteredMessage = message.substring(start + 1, end);
            SpeechHelper.speak(getBaseContext(), filteredMessage);
        } else {
            SpeechHelper.speak(getBaseContext(), message);
        }
    }

    /**
     * The stored value is on a 0–255 scale, and the window wants 0–1: the default of 100 gives
     * about 0.39. A value of -1 lets the system brightness apply.
     */
    private void applyBrightness() {
        boolean withSystem = PrefsHelper.readBoolean(this,
                PrefsHelper.dphVarsPrefs, "brightnessWithSystem", false);
        int brightnessVal = PrefsHelper.readInt(this, PrefsHelper.dphVarsPrefs,
                "brightness", 100);
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.screenBrightness = withSystem ? -1
                : brightnessVal / 255f;
        window.setAttributes(layoutParams);
    }

    /**
     * Decides how a timer-capable popup answers once a travel time is known. Within the popup's
     * limit and before any timeout, the popup picks its answer from the seconds and current speed.
     * Otherwise it switches to multi-key mode, with a one-time warning.
     */
    private void handleAnswer(int seconds, double currentSpeed) {
        actionPending = true;
        // If the popup layout lookup returns null, toString throws, and the exception is logged
        // and no answer is made; this stops an answer on a torn-down activity.
        try {
            Logger2.info("IsPopupDestroy: " + isDestroyed());
            Logger2.info("findViewById: " + findViewById(R.id.popup_layout).toString());
        } catch (Exception ex) {
            Logger2.logException(ex);
            return;
        }
        if (popup instanceof FareOptionPopup) {
            FareOptionPopup pop = (FareOptionPopup) popup;
            boolean beyondLimit = pop.fCheckBidOverTime(seconds);
            // With the one-button flag, the fare popup always updates the fare, even after a
            // timeout or over the limit.
            if (FeatureFlagChecker.isEnabled(FeatureFlag.USE_123_ONE_BUTTON_POPUP)) {
                pop.updateFare(seconds, currentSpeed);
            } else {
                if (timedOut || beyondLimit) {
                    pop.bindOptions();
                    if (!((FareOptionPopup) popup).isFixedMode()) {
                        taskManager.showWarningMessage("預估不準，改用多鍵搶答，請評估搶答。");
                    }
                    pop.setFixedMode(true);
                } else {
                    pop.updateFare(seconds, currentSpeed);
                }
            }
        } else if (popup instanceof DphRenraLor) {
            // The limit check runs even after a timeout, but its result only matters when timedOut
            // is false.
            DphRenraLor pop = (DphRenraLor) popup;
            boolean beyondLimit = pop.isOverLimit(seconds);
            if (!timedOut && !beyondLimit) {
                pop.showAutoBid(seconds, currentSpeed);
            } else {
                pop.bindOptionPanels();
                if (!((DphRenraLor) popup).isOneButtonMode()) {
                    taskManager.showWarningMessage("預估不準，改用多鍵搶答，請評估搶答。");
                }
                pop.setOneButtonMode(true);
            }
        } else if (popup instanceof CountdownRenraLor) {
            CountdownRenraLor pop = (CountdownRenraLor) popup;
            boolean beyondLimit = pop.isOverLimit(seconds);
            if (!timedOut && !beyondLimit) {
                pop.selectStageByTime(seconds, currentSpeed);
            } else {
                pop.setupKeyButtons();
                if (!((CountdownRenraLor) popup).isKeyMinsEnabled()) {
                    taskManager.showWarningMessage("預估不準，改用多鍵搶答，請評估搶答。");
                }
                pop.setKeyMinsEnabled(true);
            }
        } else if (popup instanceof TimedChoicePopup) {
            TimedChoicePopup pop = ((TimedChoicePopup) popup);
            boolean beyondLimit = pop.isBeyondThreshold(seconds);
            if (!timedOut && !beyondLimit) {
                pop.selectOptionByTime(seconds, currentSpeed);
            } else {
                pop.showAllKeys();
                if (!((TimedChoicePopup) popup).isSingleChoice()) {
                    taskManager.showWarningMessage("預估不準，改用多鍵搶答，請評估搶答。");
                }
                pop.setSingleChoice(true);
            }
        }
    }

    /**
     * Returns early until both the map and the points exist, so it can be called from onMapReady,
     * the route result and showRouteBounds in any order. Each call adds one more polyline.
     */
    private void drawRoute() {
        if (googleMap == null || routePoints == null) return;
        PolylineOptions options = new PolylineOptions();
        options.addAll(routePoints);
        // The line color depends on which route service produced the points.
        if (routeTask instanceof GoogleRouteTask) {
            options.color(Color.parseColor("#00B3FD"));
        } else {
            options.color(Color.parseColor("#FF0000"));
        }
        googleMap.addPolyline(options);
        String jsonString = toJsonCoordinates(routePoints);
        // Stores the route JSON and its work id under "go_route" and "go_wid" in DPH_VARS; apply()
        // writes asynchronously.
        SharedPreferences prefs = getSharedPreferences("DPH_VARS", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = prefs.edit();
        e.putString("go_route", jsonString);
        e.putString("go_wid", popup.getWorkIdValue());
        e.apply();
    }

    /**
     * The popup may have no distance view, in which case the text is dropped.
     */
    private void setStatusText(String msg) {
        TextView textView = popup.getDistanceView();
        if (textView != null) {
            textView.setText(msg);
        }
    }

    /**
     * Remembers the work id, title and tag for later checks, and raises the overlay on the UI
     * thread through the root view's queue.
     */
    @Override
    public void onNotify(String workerId, String title, String tag) {

        pendingId = workerId;
        pendingLabel = title;
        buttonType = tag;

        rootView.post(() -> showButtonPopup(tag, title));
    }

    /**
     * Common exit: it stops the timeout and any speech, then finishes.
     */
    public void closeAndReturn() {
        timeoutHandler.removeCallbacks(timeoutTask);
        if (tts != null) {
            try {
                tts.stop();
                tts.shutdown();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // When MainActivity has a result returned, it is brought to the front with
        // REORDER_TO_FRONT, which reuses the running instance, and the transition animation is
        // turned off.
        if (MainActivity.resultReturned) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            finish();
            overridePendingTransition(0, 0);
        } else {
            finish();
        }
    }

    /**
     * The popup decides whether the tag is its own key. While location listening is on, that
     * answer alone counts; otherwise the overlay combination rule must also pass.
     */
    @Override
    public boolean canHandle(String tag) {

        boolean carpool = popup.handleCustomKey(tag);
        boolean goForCarpool = isCombinationAllowed(tag);

        if (GlobalState.isLocationListening()) {
            return carpool;
        }
        return carpool && goForCarpool;
    }

    /**
     * Busy only while extra info exists and the popup has not expired; the expiration is in
     * seconds, hence the × 1000 before comparing with milliseconds.
     */
    @Override
    public boolean isBusy() {
        if (GlobalState.extraInfo == null) return false;
        return System.currentTimeMillis() < popup.getExpirationTime() * 1000L;
    }

    /**
     * Closes the popup when the alert names its work id. The overlay check below is separate, so
     * an overlay for that id is also dismissed when the popup shows another order.
     */
    @Override
    public void onAlert(String workId, String state) {
        if (popup == null) return;
        if (GlobalState.extraInfo == null) return;
        boolean isTargetWork = popup.getWorkId()
                .equals(workId);
        if (isTargetWork) {
            if (popup instanceof BidActionListener) {
                ((BidActionListener) popup).onBidAction("end", false);
            }

            popup.resetAndClose();
            closeAndReturn();

            // The work notification is only removed while the app is in the background.
            if (!MainApplication.Companion.getInstance().isInForeground()) {
                taskManager.removeWorkNotification(workId);
            }
            taskManager.playSound("beep_5_20", 1);
            GlobalState.extraInfo = null;
            Log.d("POPUP_INFO", "popupinfo = null, kill pop");
        }
        if (pendingId != null && pendingId.equals(workId)) {
            rootView.post(this::dismissButtonOverlay);
        }
    }

    /**
     * This runs from the layout listener, the route result and onMapReady, and it only moves the
     * camera once the map, its size and the bounds are known, so whichever arrives last does the
     * fit. A zero width or height clears mapNeedsSize so that the next layout pass measures again.
     */
    void fitMapToRoute() {

        if (!mapNeedsSize || !boundsSet || googleMap == null) return;
        if (mapHeight == 0 || mapWidth == 0) {
            mapNeedsSize = false;
            return;
        }

        // Padding is 8 % of the longer side: a 1080 × 720 map gives 86 pixels.
        int padding = (int) ((mapWidth > mapHeight ? (double) mapWidth : mapHeight) * 0.08);
        try {
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(routeBounds, mapWidth, mapHeight, padding);
            googleMap.animateCamera(cu);
        } catch (Exception e) {
            Logger2.logException(e);
        }
    }

    /**
     * Sends the "c" bid action, then lets booking popups submit before the shared close path runs.
     */
    @Override
    public void hideOverlay() {

        if (popup instanceof BidActionListener) {
            ((BidActionListener) popup).onBidAction("c", true);
        }

        if (popup instanceof BookingCallback) {
            ((BookingCallback) popup).submitBooking();
        }
        popup.resetAndClose();
        closeAndReturn();
    }

    /**
     * Setup order matters here. The orientation check comes before any layout, and the layout
     * comes before rootView is looked up. The popup is created before loadContent and before the
     * timer is cancelled.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        orientationMismatch = false;

        // 目前螢幕方向與設定不符時，等待重建後再初始化
        if (OrientationUtils.getOrientationCode(this) !=
                PrefsHelper.readInt(this, PrefsHelper.dphVarsPrefs, "orientateScreen", 0)) {
            orientationMismatch = true;
        }

        // Requested on every create; if it differs from the current screen, the activity is
        // recreated, and the next onCreate passes the check.
        applyOrientation();
        isActive = true;
        if (orientationMismatch) return;
        applyLayout();

        // The intent carries a string array whose first element is the popup JSON.
        String value = getIntent().getStringArrayExtra("data")[0];
        try {
            popupData = new JSONObject(value);

            appContext = getApplicationContext();

            taskManager = ((MainApplication) getApplication()).getTaskManager();

            // The root view is the first child of the content frame, so it exists only after
            // applyLayout has set the content view.
            rootView = ((ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content)).getChildAt(0);
            popup = createPopup(popupData);
            popup.setRootView(rootView);

            // When duty is not ready, timer-capable popups are closed straight away; other types
            // still show.
            if (!GlobalState.isDutyReady()) {
                if (popup instanceof FareOptionPopup || popup instanceof DphRenraLor
                        || popup instanceof CountdownRenraLor || popup instanceof TimedChoicePopup) {
                    popup.resetAndClose();
                }
            }

            // Voice key popups get a taller message area of 160 while duty is on.
            if (GlobalState.isDutyOn() && popup instanceof VoiceKeyPopup)
                setPopupHeight(160);

            loadContent();
            String workId = popup.getWorkIdValue();
            if (taskManager != null) {
                // The manager's timer for this work id is cancelled once the popup is up.
                taskManager.cancelTimer(workId);
            }

            // 防止手機進入休眠
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The last ping time is set 3 s in the past.
        GlobalState.setLastPingTime(System.currentTimeMillis() - 3000L);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (googleMap != null) googleMap.clear();
        isActive = false;

        // Posts {"info":{"svcid":"dph"},"data":{"cmd":"PF","argStr":""}} on the default EventBus
        // each time the activity is destroyed.
        final JSONObject vars = new JSONObject();
        final JSONObject body = new JSONObject();
        final JSONObject payload = new JSONObject();

        try {
            vars.put("svcid", "dph");
            body.put("cmd", "PF");
            body.put("argStr", "");
            payload.put("info", vars);
            payload.put("data", body);
            eventBus = org.greenrobot.eventbus.EventBus.getDefault();
            eventBus.post(new EventMessage(payload));
        } catch (JSONException e) {
            Logger2.logException(e);
        }

        // Undoes the listener registration made in onResume.
        if (taskManager != null) {
            taskManager.setVoiceListener(null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onRestoreInstanceState(savedInstanceState, persistentState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (orientationMismatch) return;
        // A MapFragment dialog is shown on every resume while a driver profile exists.
        if (GlobalState.getDriverProfile() != null) {
            new MapFragment().show(getSupportFragmentManager(), "dialog");
        }
        if (taskManager != null) {
            taskManager.setVoiceListener(this);
            taskManager.cancelNotification(DphTaskManager.notificationId);
        }
        // If the offer's extra info was cleared while this activity was away, it closes at once.
        if (GlobalState.extraInfo == null) {
            onDismiss();
        }
        applyBrightness();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (orientationMismatch) return;
        // Binding comes before initMap, so the popup's views exist before the map callbacks update
        // them.
        bindPopup(popup);
        initMap();

        if (rootView != null) {
            rootView.post(this::refreshPopup);
        }
        speakMessage();
        popup.createView(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Back does nothing; the popup closes only through its buttons or the manager's callbacks.
     */
    @Override
    public void onBackPressed() {

    }
}
