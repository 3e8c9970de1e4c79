/*
 * Drives the driver's home map screen: a Google Maps child fragment, duty markers and route lines,
 * and one of three layers (zone polygons, heat circles or predicted busy points) chosen by
 * GlobalState.mapLayerMode, plus the marquee, status banner, chat icon and dialog buttons around
 * it. Setup runs in lifecycle order: onAttach stores hostActivity and the main-looper handlers,
 * onCreateView builds the views and controllers once, onStart requests the map, and onMapReady
 * configures it, creates the layer presenters, starts the 10-second refresh loop and redraws for
 * the current duty state. DphTaskManager, ZonePresenter, HeatMapRequester, PredictPanel,
 * BottomPanelController and LogWriter call back into this class. Callbacks such as onLogAdded,
 * onStatusUpdate and onDone hand their drawing to the UI thread through hostActivity.runOnUiThread
 * and do nothing once onDetach has cleared hostActivity. Every drawn overlay is kept in a field or
 * list so a later redraw or clear can remove it from the map.
 */
package reserve;

import ui.WebBridgeFragment;

import app.ui.ScanResultFragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import app.binding.HomeScreenBinding;

import app.log.NotificationMessage;
import app.log.LogWriter;
import app.log.MarqueeDbHelper;

import app.trip.Stop;

import app.state.GlobalState;

import app.menuconfig.ServiceConfig;

import app.dialog.AutoBidSettingDialog;
import app.dialog.ConfirmDialog;
import app.dialog.CountdownDialog;
import app.dialog.TripInfoDialogs;
import app.dialog.UrgentMessageDialog;

import app.res.DistanceSettingsFragment;

import app.dph.ui.BottomPanelController;
import app.dph.ui.DphStateViewModel;
import app.dph.ui.MessageBoard;
import app.dph.ui.MessageDialog;
import app.dph.ui.PanelSwitcher;

import feedback.RatingFragment;

import app.feature.FeatureFlag;
import app.feature.FeatureFlagChecker;

import logging.Logger2;

import app.net2.ApkUpdater;
import app.net2.PrefsHelper;
import app.net2.ResourceUtils;
import app.net2.ViewBackgrounds;

import app.evsabex.TabsFragment;

import app.zone2.ZoneInfo;
import app.zone2.ZoneMapHelper;
import app.zone2.ZonePresenter;

import app.heatmap.HeatLevel;
import app.heatmap.HeatMapRequester;
import app.heatmap.HeatMapResult;
import app.heatmap.HeatSite;
import app.heatmap.HeatWeights;

import app.galneno.BusyPoint;
import app.galneno.PredictData;
import app.galneno.PredictPanel;

import listener.PopupListener;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.Utils.MarqueeTextView;
import com.zalsalix.onedrv.onedrive.chatting.utils.ChatManager;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DphMapFragment extends BaseJsonFragment implements DphTaskManager.DispatchListener, PopupListener, OnMapReadyCallback, BottomPanelController.Listener, ZonePresenter.ZoneListener, HeatMapRequester.HeatMapListener, PredictPanel.Listener, DphTaskManager.MapListener {
    /**
     * Markers dropped by onLocationUpdate. The list is static, so all instances share it, and both
     * adding and clearing lock on the list itself.
     */
    private static final ArrayList tempMarkers = new ArrayList();
    /**
     * zoomLevel, lastLat and lastLng are static, so onMapReady in a new instance reopens the
     * camera where onCameraChanged last recorded it. onLocateMyCar and resetMapState overwrite
     * them.
     */
    private static float zoomLevel = 15.0F;
    private static double lastLng = 0.0;
    private static double lastLat = 0.0;
    /**
     * Set when a camera move starts with reason 1, the Maps API gesture reason. While true,
     * moveCameraToCurrent leaves the camera alone and onResume shows the locate button.
     * onLocateMyCar clears it.
     */
    private static boolean isFollowingCar = false;
    /**
     * True from any camera move start until the camera goes idle. moveCameraToCurrent skips its
     * animation during that time.
     */
    private static boolean isCameraMoving = false;
    private final String tag = DphMapFragment.class.getSimpleName();
    /**
     * The trip info dialog from onDispatchPause. Being static, it outlives this instance until
     * onDestroy dismisses it and sets it to null.
     */
    public static Dialog mainDialog;
    /**
     * Set in onAttach and cleared in onDetach. Most UI hops check it for null first, so a callback
     * that arrives after detach does nothing.
     */
    private MainActivity hostActivity;
    private DphStateViewModel mainViewModel;
    private DphTaskManager taskManager;
    /**
     * Bottom panel controller. It is registered on the default EventBus in onCreateView and
     * unregistered in onDestroyView, like carMarkerController and chatController.
     */
    private BottomPanelController bubbleController;
    private PanelSwitcher carMarkerController;
    private MessageBoard chatController;
    private HomeScreenBinding binding;
    private GoogleMap googleMap;
    private com.google.android.gms.maps.model.Marker driverMarker;
    private com.google.android.gms.maps.model.Marker currentMarker;
    private com.google.android.gms.maps.model.Marker destinationMarker;
    private com.google.android.gms.maps.model.Polyline routePolyline;
    private View rootView;
    private SupportMapFragment mapFragment;
    /**
     * Zone layer presenter (mapLayerMode 0). onMapReady creates it once and points its view at
     * this fragment on every call.
     */
    private ZonePresenter guaranteeController;
    /**
     * Heat map requester (mapLayerMode 1). onMapReady sets its listener, and onPause clears that
     * listener.
     */
    private HeatMapRequester routeController;
    /**
     * Prediction panel (mapLayerMode 2). It is created on the first onMapReady, and its view is
     * then added to waitLayout.
     */
    private PredictPanel wmapLayer;
    private View waitView;
    /**
     * Gates postRefreshCheck, so the marquee reload message is only queued between onResume and
     * onPause.
     */
    private boolean isResumed;
    /**
     * Runs refreshRunnable. onDetach removes everything queued on it.
     */
    private Handler uiHandler;
    /**
     * Runs the chat icon blink loop. updateChatIcon and onDestroy clear it.
     */
    private Handler blinkHandler;
    /**
     * Runs the recommend button image swap. It is created in onCreate, started in onResume and
     * cleared in onPause.
     */
    private Handler flashHandler;
    private LinearLayout waitLayout;
    private ImageView recommendButton;
    private ImageView locateButton;
    private ImageView autoAnswerButton;
    /**
     * Static urgent-message dialog. setUrgentDialog rebuilds it for each start, and
     * checkUrgentDialog shows or dismisses it.
     */
    private static Dialog urgentDialog;

    /**
     * Zone polygons from onZonesLoaded. markerListTwo holds their debug label markers, and
     * clearMarkersOnMain empties both.
     */
    private final ArrayList markerList = new ArrayList();
    private final ArrayList markerListTwo = new ArrayList();
    /**
     * The wid from the last zone result. It is passed back to ZonePresenter.refresh so the next
     * request refers to it.
     */
    private String guaranteeWid = "";
    /**
     * Heat circles from onResult. clearRouteOverlays removes them.
     */
    private final ArrayList routeOverlays = new ArrayList();
    /**
     * Id of the last heat map result. It is sent with each requestHeatMap call and reset to ""
     * whenever the heat circles are cleared or onClose runs.
     */
    private String routeId = "";
    /**
     * Zone polygons built by refreshCarMarkers. They are removed, along with carOverlaysTwo, by
     * clearCarOverlaysOnMain.
     */
    private final ArrayList carOverlays = new ArrayList();
    private final ArrayList carOverlaysTwo = new ArrayList();
    /**
     * Bound to the main looper, so the database read and setList run on the UI thread.
     */
    private final Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message 1000 reloads the unexpired marquee rows and queues itself again for 60000 ms
            // later. postRefreshCheck only queues it while isResumed is true, and onPause removes it.
            if (msg.what == 1000) {
                MarqueeDbHelper helper = new MarqueeDbHelper(hostActivity);
                ArrayList results = new MarqueeDbHelper.MarqueeDao(helper).queryUnexpired();
                mainViewModel.setList(results);
                postRefreshCheck(60000);
            }

        }
    };
    /**
     * Time of the last polygon rebuild in refreshCarMarkers, used to allow at most one rebuild per
     * 60 s. Zero means the next call is not throttled.
     */
    private long lastRefreshTime = 0L;
    /**
     * onMapReady removes any queued copy before posting this again 2000 ms later, so a second
     * onMapReady does not start a second loop.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Until a raw fix exists (both coordinates exactly 0.0) this polls every 2 s. After
            // that it repeats every 10 s. While on duty it only reschedules; otherwise mapLayerMode
            // picks the layer: 1 refreshes the heat map and car polylines, 0 refreshes zones, and
            // 2 does nothing here. Nothing in this class stops the loop except the
            // removeCallbacksAndMessages call in onDetach.
            if (GlobalState.rawLatitude == 0.0 && GlobalState.rawLongitude == 0.0) {
                DphMapFragment.this.uiHandler.postDelayed(this, 2000L);
            } else if (GlobalState.isDutyOn()) {
                DphMapFragment.this.uiHandler.postDelayed(this, 1000L * 10L);
            } else {
                if (GlobalState.mapLayerMode == 1) {
                    routeController.requestHeatMap(hostActivity, routeId);
                    DphMapFragment.this.refreshCarMarkers();
                } else if (GlobalState.mapLayerMode == 0) {
                    guaranteeController.refresh(hostActivity, guaranteeWid);
                }

                DphMapFragment.this.uiHandler.postDelayed(this, 1000L * 10L);
            }

        }
    };
    /**
     * Prediction circles drawn by addWaitMarkers and removed by clearWaitOverlays.
     */
    private final ArrayList waitOverlays = new ArrayList();
    /**
     * Which of the two recommend button images the flash loop shows next.
     */
    private int flashIndex = 0;

    /**
     * Returns the static camera memory to zoom 15 at (0, 0) and clears both camera flags. The next
     * onMapReady then opens there.
     */
    public static void resetMapState() {
        zoomLevel = 15.0F;
        lastLat = 0.0;
        lastLng = 0.0;
        isFollowingCar = false;
        isCameraMoving = false;
    }

    /**
     * These three static bridges let the LiveData observers in setupMarquee and onViewCreated
     * reach the private update methods.
     */
    public static void dispatchMeterState(DphMapFragment fragment, kotlin.Triple state) {
        fragment.updateOrderCount(state);
    }

    public static void dispatchChatIconState(DphMapFragment fragment, Integer state) {
        fragment.updateChatIcon(state);
    }

    public static void dispatchMarqueeList(DphMapFragment fragment, ArrayList names) {
        fragment.updateNameText(names);
    }

    /**
     * Each blink step builds a fresh runnable through this method, so blinkHandler holds at most
     * the one queued step.
     */
    public Runnable makeBlinkRunnable(final View target, final int intervalMs) {
        return () -> DphMapFragment.this.blinkView(target, intervalMs);
    }

    private void blinkView(View target, int intervalMs) {
        // Subtracting 1 and taking the absolute value flips alpha between 1 and 0. For example,
        // 1.0 becomes 0.0 and 0.0 becomes 1.0.
        target.setAlpha(Math.abs(target.getAlpha() - 1.0F));
        // Queues the next toggle on blinkHandler after 1000 ms. The loop continues until
        // updateChatIcon or onDestroy clears blinkHandler.
        blinkHandler.postDelayed(makeBlinkRunnable(target, intervalMs), 1000L);
    }

    /**
     * Draws the drawable at its intrinsic size onto an ARGB_8888 bitmap, because
     * BitmapDescriptorFactory.fromBitmap takes a bitmap. With no context it returns null, and both
     * callers then skip adding the marker.
     */
    private com.google.android.gms.maps.model.BitmapDescriptor makeMarkerIcon(Context context, int resId) {
        if (context == null) {
            return null;
        } else {
            Drawable vectorDrawable = androidx.core.content.ContextCompat.getDrawable(context, resId);
            vectorDrawable.setBounds(0, 0, vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight());
            Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            vectorDrawable.draw(canvas);
            return com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(bitmap);
        }
    }

    /**
     * Removing message 1000 first keeps at most one reload pending. A delay of 0, as used by
     * onResume and onCleared, reloads on the next loop turn.
     */
    private void postRefreshCheck(int delayMs) {
        if (isResumed) {
            messageHandler.removeMessages(1000);
            messageHandler.sendEmptyMessageDelayed(1000, (long)delayMs);
        }
    }

    /**
     * Keeps the static urgent dialog in step with the global state. When all four conditions hold
     * it is shown, reusing the existing dialog where there is one. Otherwise any existing dialog
     * is dismissed.
     */
    private void checkUrgentDialog() {
        Log.d(tag, "URGENT FUNCTION");
        if (GlobalState.cancelCount == 1 && GlobalState.dutyStatus == 0 && GlobalState.fareType == 0 && GlobalState.isOrderStageBusy()) {
            // When the dialog is already up, calling show again is skipped.
            if (urgentDialog != null && urgentDialog.isShowing()) {
                return;
            }

            if (urgentDialog != null && !urgentDialog.isShowing()) {
                urgentDialog.show();
                Log.d(tag, "URGENT SHOW");
                return;
            }

            // Only when no dialog was built in onStart is one created here, and only while
            // attached.
            if (hostActivity != null) {
                urgentDialog = UrgentMessageDialog.create(hostActivity, taskManager);
                urgentDialog.show();
                Log.d(tag, "URGENT SHOW");
                return;
            }
        } else if (urgentDialog != null) {
            // The dialog is only dismissed, not cleared, so the next time the conditions hold it
            // is shown again.
            urgentDialog.dismiss();
            return;
        }

    }

    /**
     * The task manager may call this from another thread, so the camera move is handed to the UI
     * thread.
     */
    @Override
    public void onMapRefresh() {
        if (hostActivity == null) {
            return;
        }

        hostActivity.runOnUiThread(this::moveCameraToCurrent);
    }

    /**
     * Hands drawRouteFromPrefs to the UI thread. onBidTimeout calls this as one of its redraw
     * steps.
     */
    public void updateBanner() {
        if (hostActivity == null) {
            return;
        }

        hostActivity.runOnUiThread(this::drawRouteFromPrefs);
    }

    /**
     * Draws the single target marker while duty is active and a target exists. The previous marker
     * is removed first, so repeated calls never stack markers.
     */
    private void drawCurrentMarker() {
        if (!GlobalState.isDutyActive()) {
            return;
        } else if (!GlobalState.hasTarget()) {
            return;
        }

        LatLng currentLatLng = new LatLng(GlobalState.targetLongitude,
                GlobalState.targetLatitude);
        if (googleMap != null) {
            if (currentMarker != null) {
                currentMarker.remove();
            }

            // The icon is built from hostActivity, so no marker is added once the fragment is
            // detached.
            if (!isDetached()) {
                com.google.android.gms.maps.model.BitmapDescriptor markerIcon = makeMarkerIcon(hostActivity, R.drawable.in_zalsalix_icon_detail_current);
                if (markerIcon != null) {
                    currentMarker = googleMap.addMarker((new com.google.android.gms.maps.model.MarkerOptions()).icon(markerIcon).position(currentLatLng));
                }
            }

        }
    }

    /**
     * Replaces the car marker with one at the position parsed from GlobalState's text coordinates.
     * The guards return before the old marker is removed, so a failed check leaves the previous
     * car marker on the map.
     */
    private void drawDriverMarker() {
        if (!GlobalState.isDutyActive()) {
            return;
        } else if (!GlobalState.hasValidLatLng()) {
            return;
        } else if (googleMap == null) {
            return;
        }

        if (driverMarker != null) {
            driverMarker.remove();
        }

        if (GlobalState.hasValidLatLng() && !isDetached()) {
            com.google.android.gms.maps.model.BitmapDescriptor markerIcon = makeMarkerIcon(hostActivity, R.drawable.in_zalsalix_icon_car);
            if (markerIcon != null) {
                // Double.parseDouble throws NumberFormatException on non-numeric text, so these
                // fields have to hold numbers whenever hasValidLatLng returns true.
                LatLng driverLatLng = new LatLng(Double.parseDouble(GlobalState.longitudeText),
                        Double.parseDouble(GlobalState.latitudeText));
                driverMarker = googleMap.addMarker((new com.google.android.gms.maps.model.MarkerOptions()).icon(markerIcon).position(driverLatLng));
            }

        }
    }

    /**
     * In duty mode five this replaces the destination marker with the stop at
     * stopList.currentIndex, using gpsY as latitude and gpsX as longitude.
     */
    private void drawDestinationMarker() {
        if (googleMap != null && GlobalState.isDutyModeFive()) {
            // The old marker is removed before the stop checks, so a list with one stop, a stop
            // with an empty coordinate or a stopList with a nonzero state leaves no destination
            // marker.
            if (destinationMarker != null) {
                destinationMarker.remove();
            }

            if (GlobalState.stopList != null && GlobalState.stopList.state == 0) {
                if (GlobalState.stopList.stops.size() <= 1) {
                    return;
                }

                // currentIndex has to be a valid index into stops, or get throws
                // IndexOutOfBoundsException.
                int index = GlobalState.stopList.currentIndex;
                if (!"".equals(((Stop) GlobalState.stopList.stops.get(index)).gpsY) && !"".equals(((Stop) GlobalState.stopList.stops.get(index)).gpsX)) {
                    Stop destStop = (Stop) GlobalState.stopList.stops.get(index);
                    LatLng destLatLng = new LatLng(Double.parseDouble(destStop.gpsY),
                            Double.parseDouble(destStop.gpsX));
                    destinationMarker = googleMap.addMarker((new com.google.android.gms.maps.model.MarkerOptions()).icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.in_zalsalix_icon_detail_dest)).position(destLatLng));
                }
            }
        }
    }

    /**
     * Redraws the blue route line from GlobalState.routeShapePoints, replacing the line drawn last
     * by this method or by drawRouteFromPrefs, since both share routePolyline.
     */
    private void drawRouteFromHistory() {
        // The history route is drawn only in duty mode five and only when routeShapePoints has points.
        // An empty list leaves the previous line in place.
        if (GlobalState.isDutyModeFive() && GlobalState.routeShapePoints != null && !GlobalState.routeShapePoints.isEmpty() && googleMap != null) {
            if (routePolyline != null) {
                routePolyline.remove();
            }

            com.google.android.gms.maps.model.PolylineOptions options = new com.google.android.gms.maps.model.PolylineOptions();
            options.addAll(GlobalState.routeShapePoints);
            int color = ResourceUtils.getColor(hostActivity, R.color.color_006cb6);
            options.color(color);
            routePolyline = googleMap.addPolyline(options);
        }
    }

    /**
     * While duty is active, replaces routePolyline with the route saved under "go_route" in the
     * DPH_VARS preferences.
     */
    private void drawRouteFromPrefs() {
        if (GlobalState.isDutyActive() && googleMap != null && hostActivity != null) {
            if (routePolyline != null) {
                routePolyline.remove();
            }

            // "go_wid" and "go_route" are read from the same preferences file, so both must be
            // written together to stay matched.
            SharedPreferences preferences = hostActivity.getSharedPreferences("DPH_VARS", Context.MODE_PRIVATE);
            ArrayList routeList = new ArrayList();
            String savedWid = preferences.getString("go_wid", "");
            String passengerWid = GlobalState.activeWorkId;
            // The stored route is used only when its saved wid matches GlobalState.activeWorkId. If it
            // does not match, a polyline with no points is still created, so the old route line is
            // replaced either way.
            if (savedWid.equals(passengerWid)) {
                String routeJson = preferences.getString("go_route", "[]");
                routeList.addAll(parseRoute(routeJson));
            }

            com.google.android.gms.maps.model.PolylineOptions options = new com.google.android.gms.maps.model.PolylineOptions();
            options.addAll(routeList);
            int color = ResourceUtils.getColor(hostActivity, R.color.color_006cb6);
            options.color(color);
            routePolyline = googleMap.addPolyline(options);
        }
    }

    /**
     * Parses a JSON array of [latitude, longitude] pairs into LatLng points. For example
     * "[[25.03,121.56],[25.04,121.57]]" gives two points, and "[]" gives none.
     */
    private ArrayList parseRoute(String jsonString) {
        ArrayList latLngList = new ArrayList();

        // On a JSONException the stack trace is printed and the points parsed so far are returned.
        // If the third pair is malformed, for example, the first two are still drawn.
        try {
            JSONArray coords = new JSONArray(jsonString);

            for(int i = 0; i < coords.length(); ++i) {
                JSONArray point = coords.getJSONArray(i);
                double latitude = point.getDouble(0);
                double longitude = point.getDouble(1);
                LatLng latLng = new LatLng(latitude, longitude);
                latLngList.add(latLng);
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }

        return latLngList;
    }

    /**
     * Draws one filled circle per BusyPoint and records each in waitOverlays for
     * clearWaitOverlays.
     */
    private void addWaitMarkers(PredictData predict) {
        // Integer division, and Maps circle radii are in meters. For example, deltaX 500 and
        // deltaY 300 give (800)/4 = 200 m, while a sum of 3 gives 0.
        int radius = (predict.getDeltaX() + predict.getDeltaY()) / 4;

        for(int i = 0; i < predict.getPoints().size(); ++i) {
            LatLng latLng = ((BusyPoint)predict.getPoints().get(i)).position;
            // Color.parseColor throws IllegalArgumentException if a point's color string is not a
            // color it accepts, which stops the loop partway.
            com.google.android.gms.maps.model.Circle circle = googleMap.addCircle((new com.google.android.gms.maps.model.CircleOptions()).center(latLng).radius(radius).strokeWidth(0.0F).fillColor(Color.parseColor(((BusyPoint)predict.getPoints().get(i)).color)));
            waitOverlays.add(circle);
        }

    }

    /**
     * Removes every prediction circle and empties the list, so addWaitMarkers starts from nothing.
     */
    private void clearWaitOverlays() {
        for(int i = 0; i < waitOverlays.size(); ++i) {
            ((com.google.android.gms.maps.model.Circle)waitOverlays.get(i)).remove();
        }

        waitOverlays.clear();
    }

    /**
     * Shows the layer chosen by mapLayerMode. Any value other than 0, 1 or 2 only hides the wait
     * panel.
     */
    private void applyWaitState() {
        Context context = getContext();
        if (context != null) {
            // The panel is hidden first, and only mode 2 shows it again.
            waitLayout.setVisibility(View.GONE);
            if (GlobalState.mapLayerMode == 0) {
                guaranteeController.refresh(context, guaranteeWid);
            } else if (GlobalState.mapLayerMode == 1) {
                routeController.requestHeatMap(context, routeId);
                refreshCarMarkers();
            } else if (GlobalState.mapLayerMode == 2) {
                // In mode 2 the circles are not drawn here. requestHour asks PredictPanel for
                // data, which comes back through onDataReady.
                waitLayout.setVisibility(View.VISIBLE);
                wmapLayer.requestHour();
            }

        }
    }

    /**
     * Places the prediction panel's view inside waitLayout. This is called only when onMapReady
     * first creates wmapLayer, so the view is added once.
     */
    private void addWaitView() {
        waitView = wmapLayer.getView();
        // -2 is ViewGroup.LayoutParams.WRAP_CONTENT for both width and height.
        int viewWidth = -2;
        int viewHeight = -2;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(viewWidth, viewHeight);
        // Rule 9 is RelativeLayout.ALIGN_PARENT_LEFT. The two rules below keep the panel between
        // the locate button and the remove-call view.
        params.addRule(9);
        params.addRule(RelativeLayout.BELOW, R.id.locate_my_car);
        params.addRule(RelativeLayout.ABOVE, R.id.remove_call_view);
        waitView.setLayoutParams(params);
        waitLayout.addView(waitView);
    }

    /**
     * Rebuilds the zone polygons near the raw GPS fix. It does nothing without a fix, or within 60
     * s of the last rebuild.
     */
    public void refreshCarMarkers() {
        if (GlobalState.rawLongitude == 0.0 && GlobalState.rawLatitude == 0.0) {
            return;
        }

        // For example, with the last rebuild at 100000 ms, a call at 130000 ms returns because
        // 160000 > 130000. A call at 170000 ms rebuilds.
        long lastTime = lastRefreshTime;
        if (lastTime + 60000L > System.currentTimeMillis()) {
            return;
        }

        // runOnUiThread runs at once when already on the UI thread. For callers there,
        // refreshRunnable and applyWaitState, the old polygons are therefore removed and
        // lastRefreshTime zeroed before the new set is added.
        clearCarOverlaysAsync();
        LatLng here = new LatLng(GlobalState.rawLatitude,
                GlobalState.rawLongitude);
        // zonesNear picks zone ids around the fix, and buildPolygons draws them on googleMap and
        // returns the shapes so they can be removed later.
        ArrayList nearbyIds = ZoneMapHelper.zonesNear(here);
        carOverlays.addAll(ZoneMapHelper.buildPolygons(hostActivity, googleMap, nearbyIds));
        lastRefreshTime = System.currentTimeMillis();
    }

    /**
     * Clears the duty overlays and layer overlays, then redraws for the current state. Ready duty
     * reshows the map layer through onCancel, and on duty redraws markers and routes through
     * onBidTimeout.
     */
    public void initMapState() {
        clearMapOverlays();
        clearWaitMarkerLog();
        // If neither state applies, the map is left empty.
        if (GlobalState.isDutyReady()) {
            onCancel();
        } else if (GlobalState.isDutyOn()) {
            onBidTimeout();
        }

    }

    /**
     * Clears every layer overlay and hides the layer title and subtitle. It only does so while
     * hostActivity and googleMap both exist.
     */
    public void clearWaitMarkerLog() {
        Log.w("MAP_LOG", "CLEAR WAIT MISSION MARKER.");

        // Thrown only to log the caller's stack trace.
        try {
            throw new Exception();
        } catch (Exception ex) {
            ex.printStackTrace();
            if (hostActivity != null && googleMap != null) {
                hostActivity.runOnUiThread(() -> {
                    if (waitLayout != null) {
                        waitLayout.setVisibility(View.GONE);
                    }

                    binding.titleText.setVisibility(View.GONE);
                    binding.subtitleText.setVisibility(View.GONE);
                    // clearRouteOverlays also resets routeId, so the next heat map request is made
                    // with an empty id.
                    clearRouteOverlays();
                    clearCarOverlaysAsync();
                    clearMarkersAsync();
                    onLoading();
                });
            }

        }
    }

    /**
     * Removes the car, target and destination markers and the route line on the UI thread. The
     * fields keep their old references.
     */
    public void clearMapOverlays() {
        if (hostActivity != null && googleMap != null) {
            hostActivity.runOnUiThread(this::clearMainMarkers);
        }

    }

    /**
     * Each of the four objects is removed only if it was ever drawn.
     */
    private void clearMainMarkers() {
        if (driverMarker != null) {
            driverMarker.remove();
        }

        if (currentMarker != null) {
            currentMarker.remove();
        }

        if (destinationMarker != null) {
            destinationMarker.remove();
        }

        if (routePolyline != null) {
            routePolyline.remove();
        }

    }

    /**
     * Removes the zone polygons and debug labels on the UI thread, and does nothing once detached.
     */
    private void clearMarkersAsync() {
        if (hostActivity == null) {
            return;
        }

        hostActivity.runOnUiThread(this::clearMarkersOnMain);
    }

    /**
     * Both lists are emptied after removal, so onZonesLoaded can refill them without leaving
     * orphans on the map.
     */
    private void clearMarkersOnMain() {
        for(int i = 0; i < markerList.size(); ++i) {
            ((com.google.android.gms.maps.model.Polygon)markerList.get(i)).remove();
        }

        markerList.clear();

        for(int i = 0; i < markerListTwo.size(); ++i) {
            ((com.google.android.gms.maps.model.Marker)markerListTwo.get(i)).remove();
        }

        markerListTwo.clear();
    }

    /**
     * Runs on the calling thread, unlike the other clears, and does nothing once detached.
     */
    private void clearRouteOverlays() {
        if (hostActivity == null) {
            return;
        }

        for(int i = 0; i < routeOverlays.size(); ++i) {
            ((com.google.android.gms.maps.model.Circle)routeOverlays.get(i)).remove();
        }

        routeOverlays.clear();
        // Forgetting the id makes the next heat request start over rather than refer to circles
        // that no longer exist.
        routeId = "";
    }

    /**
     * Removes the refreshCarMarkers polygons on the UI thread.
     */
    private void clearCarOverlaysAsync() {
        if (hostActivity == null) {
            return;
        }

        hostActivity.runOnUiThread(this::clearCarOverlaysOnMain);
    }

    /**
     * Runs on the UI thread via clearCarOverlaysAsync and removes every object in both lists
     * before emptying them.
     */
    private void clearCarOverlaysOnMain() {
        for(int i = 0; i < carOverlays.size(); ++i) {
            ((com.google.android.gms.maps.model.Polygon)carOverlays.get(i)).remove();
        }

        for(int i = 0; i < carOverlaysTwo.size(); ++i) {
            ((com.google.android.gms.maps.model.Marker)carOverlaysTwo.get(i)).remove();
        }

        carOverlays.clear();
        carOverlaysTwo.clear();
        // Zeroing the timestamp lifts the 60 s throttle, so the next refreshCarMarkers rebuilds at
        // once.
        lastRefreshTime = 0L;
    }

    /**
     * Clears both the duty overlays and the layer overlays, but only once the map exists and the
     * fragment is attached.
     */
    @Override
    public void onMapClick() {
        if (hostActivity != null && googleMap != null) {
            hostActivity.runOnUiThread(this::clearWaitMarkers);
        }

    }

    private void clearWaitMarkers() {
        clearMapOverlays();
        clearWaitMarkerLog();
    }

    /**
     * Redraws the current map layer on the UI thread, once the map is ready.
     */
    @Override
    public void onCancel() {
        Log.w("MAP_LOG", "SHOW WAIT MISSION MARKER.");
        if (hostActivity != null && googleMap != null) {
            hostActivity.runOnUiThread(this::applyWaitState);
        }

    }

    /**
     * Wrappers like this one and the two below hand one draw step to the UI thread and do nothing
     * once detached.
     */
    public void showWaitOnMain() {
        if (hostActivity == null) {
            return;
        }

        hostActivity.runOnUiThread(this::drawDriverMarker);
    }

    public void drawRouteOnMain() {
        if (hostActivity == null) {
            return;
        }

        hostActivity.runOnUiThread(this::drawDestinationMarker);
    }

    public void drawHistoryOnMain() {
        if (hostActivity == null) {
            return;
        }

        hostActivity.runOnUiThread(this::drawRouteFromHistory);
    }

    /**
     * Builds the static urgent dialog for the current activity and task manager. Any previous one
     * is dismissed first, so it does not stay open after being replaced.
     */
    private void setUrgentDialog(Activity activity, DphTaskManager taskManager) {
        if (activity != null && taskManager != null) {
            if (urgentDialog != null) {
                urgentDialog.dismiss();
            }
            urgentDialog = UrgentMessageDialog.create(activity, taskManager);
        }
    }

    /**
     * Recenters on the current position without changing zoom. It is skipped while the driver has
     * taken the camera by gesture or while any camera move is in progress.
     */
    private void moveCameraToCurrent() {
        if (googleMap != null && !isFollowingCar && !isCameraMoving) {
            com.google.android.gms.maps.CameraUpdate cameraUpdate = com.google.android.gms.maps.CameraUpdateFactory.newLatLng(new LatLng(GlobalState.getCurrentLatitude(),
                    GlobalState.getCurrentLongitude()));
            googleMap.animateCamera(cameraUpdate);
        }
    }

    /**
     * Draws prediction results only in ready duty with mapLayerMode 2. Results arriving in any
     * other state are dropped.
     */
    @Override
    public void onDataReady(PredictData predict) {
        if (hostActivity != null && googleMap != null && GlobalState.isDutyReady() && GlobalState.mapLayerMode == 2) {
            // onLoading queues the clear of old circles before the new ones are queued. Both go
            // through runOnUiThread, so the clear runs first whether or not this call is on the UI
            // thread.
            onLoading();
            hostActivity.runOnUiThread(() -> addWaitMarkers(predict));
        }
    }

    /**
     * Clears the prediction circles on the UI thread.
     */
    @Override
    public void onLoading() {
        if (hostActivity == null) {
            return;
        }

        hostActivity.runOnUiThread(this::clearWaitOverlays);
    }

    /**
     * When the marquee is not visible, the unexpired rows are reloaded right away, provided the
     * fragment is resumed.
     */
    @Override
    public void onCleared() {
        if (binding != null && binding.marqueeTitle.getVisibility() != View.VISIBLE) {
            postRefreshCheck(0);
        }

    }

    /**
     * Runs after onAttach, so hostActivity is already set. Any exception is logged through Logger2
     * and not rethrown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(tag, "HOME FRAGMENT CREATED");

        try {
            super.onCreate(savedInstanceState);
            // The LogWriter listener registered here is removed in onDestroy.
            LogWriter.getInstance(getContext()).addListener(this);
            DisplayMetrics outMetrics = new DisplayMetrics();
            hostActivity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
            // Created here because onResume posts to this handler and onPause clears it.
            flashHandler = new Handler(Looper.getMainLooper());
        } catch (Exception ex) {
            Logger2.logException(ex);
        }
    }

    /**
     * Inflates fragment_dph_map and wires the controllers and buttons the first time. It returns
     * the same root view on later calls.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(tag, "CREATED VIEW");
        // The view and controllers are built only once per instance. A later call reuses rootView
        // but still registers the three controllers on the event bus, and onDestroyView unregisters them.
        if (rootView == null) {
            int layoutId = R.layout.fragment_dph_map;
            View rawView = inflater.inflate(layoutId, container, false);
            rootView = rawView;
            binding = HomeScreenBinding.bind(rawView);
            // taskManager is read here so the panel controllers can be built with it. onStart
            // reads it again.
            taskManager = hostActivity.getTaskManager();
            int containerId = binding.fragmentContainer.getId();
            // The map fragment comes from the child fragment manager under the container's id.
            // onStart checks it for null before requesting the map.
            mapFragment = (SupportMapFragment)getChildFragmentManager().findFragmentById(containerId);
            bubbleController = new BottomPanelController(hostActivity, binding.sectionTwo, taskManager);
            carMarkerController = new PanelSwitcher(hostActivity, binding.sectionSeven, taskManager);
            chatController = new MessageBoard(hostActivity, binding);
            chatController.addScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // Scroll state 1 is RecyclerView.SCROLL_STATE_DRAGGING, so sectionSix is
                    // hidden only while the list is being dragged.
                    binding.sectionSix.setVisibility(newState != 1 ? View.VISIBLE : View.INVISIBLE);
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                }
            });
            bubbleController.setListener(this);
            binding.iconFifth.setOnClickListener(this::openHistory);
            waitLayout = rootView.findViewById(R.id.wait_back_field);
            recommendButton = rootView.findViewById(R.id.recommend_arrow);
            locateButton = rootView.findViewById(R.id.locate_my_car);
            autoAnswerButton = rootView.findViewById(R.id.auto_answer);
            // With no service config, or with a function set to FUNCTION_GONE, the matching button
            // is hidden. Otherwise its click handler decides between an alert and the real action.
            ServiceConfig config = GlobalState.getServiceConfig();
            if (config != null && !config.getAutoJcase().equals(ServiceConfig.FunctionState.FUNCTION_GONE)) {
                autoAnswerButton.setOnClickListener(v -> autoJcase(config, v));
            } else {
                autoAnswerButton.setVisibility(View.GONE);
            }
            locateButton.setOnClickListener(this::onLocateMyCar);
            binding.iconFirst.setOnClickListener(this::dialNumber);
            recommendButton.setOnClickListener(this::openRecommendFragment);
            if (config != null && !config.getRangeBtn().equals(ServiceConfig.FunctionState.FUNCTION_GONE)) {
                binding.iconSecond.setOnClickListener(v -> openManualGesture(config, v));
            } else {
                binding.iconSecond.setVisibility(View.GONE);
            }
            // The update tip panel shows only while updateTipFlag is "1". startUpdateFromTip sets
            // it to "0", so the panel does not come back on a later view build.
            if (GlobalState.updateTipFlag.equals("1")) {
                ViewBackgrounds.setStrokedBackgroundDp(binding.tabContainer, "#D0000000", 0, "#D0000000", 17);
                binding.tabContainer.setVisibility(View.VISIBLE);
                binding.iconThird.setOnClickListener(this::hidePanel);
                binding.iconFourth.setOnClickListener(this::startUpdateFromTip);
            }
        }

        // Registration runs on every call, even when the view is reused. onDestroyView must
        // unregister all three, or the next call would register a subscriber twice, which the
        // default EventBus rejects.
        org.greenrobot.eventbus.EventBus eventBus = org.greenrobot.eventbus.EventBus.getDefault();
        eventBus.register(bubbleController);
        eventBus.register(carMarkerController);
        eventBus.register(chatController);
        Log.d("EVENT_BUS", "REGISTER_CONTROLLER");
        return binding.getRoot();
    }

    /**
     * Stops the chat icon blink loop and dismisses the static trip dialog, so neither outlives the
     * fragment.
     */
    @Override
    public void onDestroy() {
        Log.d(tag, "HOME FRAGMENT DESTROY");
        super.onDestroy();
        // Paired with the addListener call in onCreate.
        LogWriter.getInstance(getContext()).removeListener(this);
        if (blinkHandler != null) {
            blinkHandler.removeCallbacksAndMessages(null);
        }
        if (mainDialog != null) {
            mainDialog.dismiss();
            mainDialog = null;
        }

    }

    /**
     * Unregisters the controllers registered in onCreateView. The views and controllers stay held
     * for a later onCreateView.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("EVENT_BUS", "UNREGISTER_CONTROLLER");
        org.greenrobot.eventbus.EventBus eventBus = org.greenrobot.eventbus.EventBus.getDefault();
        eventBus.unregister(bubbleController);
        eventBus.unregister(carMarkerController);
        eventBus.unregister(chatController);
    }

    /**
     * Forwards a status text and level to the chat panel. It does nothing before onCreateView has
     * built the panel.
     */
    private void notifyChat(String message, int level) {
        if (chatController != null) {
            chatController.updateMessageStatus(message, level);
        }
    }

    private void addLogEntry(NotificationMessage entry) {
        if (chatController != null) {
            chatController.onNewMessage(entry);
        }
    }

    /**
     * LogWriter may call this off the main thread, so the chat panel update is handed to the UI
     * thread.
     */
    @Override
    public void onLogAdded(NotificationMessage entry) {
        if (hostActivity == null) {
            return;
        }

        hostActivity.runOnUiThread(() -> addLogEntry(entry));
    }

    /**
     * Shows the message through notifyChat on the UI thread, and drops it once detached.
     */
    @Override
    public void onMaskModeUpdated(String message, int level) {
        if (hostActivity == null) {
            return;
        }

        hostActivity.runOnUiThread(() -> notifyChat(message, level));
    }

    /**
     * Clears the task manager's pending data and ends the auxiliary state before opening the web
     * view built from the payload.
     */
    private void openFromJson(JSONObject json) {
        taskManager.clearPendingData();
        taskManager.notifyAuxEnd();
        hostActivity.openFragment(WebBridgeFragment.newInstance(json));
    }

    /**
     * Opens the rating screen, passing the dispatch's workid and info as arguments.
     */
    @Override
    public void onDispatchMessage(String workid, String info) {
        Fragment fragment = new RatingFragment();
        Bundle bundle = new Bundle();
        bundle.putString("workid", workid);
        bundle.putString("info", info);
        fragment.setArguments(bundle);
        hostActivity.openFragment(fragment);
    }

    @Override
    public void onDispatchPause() {
        // mainDialog is static. An open one is dismissed before the new one replaces it, and onDestroy
        // dismisses it and sets it to null.
        if (mainDialog != null && mainDialog.isShowing()) {
            mainDialog.dismiss();
        }

        // The dialog is built from the route, payload and message that GlobalState last recorded.
        mainDialog = TripInfoDialogs.show(hostActivity, GlobalState.notifyManager.getRoute(),
                GlobalState.lastPayload, GlobalState.lastMessage);
        mainDialog.show();
    }

    /**
     * Reloads the chat panel state on the UI thread.
     */
    @Override
    public void onDispatchFinish() {
        hostActivity.runOnUiThread(() -> chatController.reloadState());
    }

    /**
     * Each location update adds one marker colored by its distance. The markers build up until
     * onHideMap removes them.
     */
    @Override
    public void onLocationUpdate(LatLng location, double distance, String addrInfo) {
        hostActivity.runOnUiThread(() -> addTempMarker(distance, location, addrInfo));
    }

    /**
     * Marker hue falls with distance: over 300 m gives 0, over 100 m gives 30, over 50 m gives 60,
     * over 20 m gives 100, and otherwise 200. For example, 75 m gives hue 60 and 10 m gives hue
     * 200.
     */
    private void addTempMarker(double meters, LatLng latLng, String meta) {
        // Locks the shared static list, because onHideMap clears it under the same lock.
        synchronized (tempMarkers) {
            float iconColor;
            if (meters > 300.0) {
                iconColor = 0.0F;
            } else if (meters > 100.0) {
                iconColor = 30.0F;
            } else if (meters > 50.0) {
                iconColor = 60.0F;
            } else {
                iconColor = meters > 20.0 ? 100.0F : 200.0F;

            }

            com.google.android.gms.maps.model.MarkerOptions markerOptions = (new com.google.android.gms.maps.model.MarkerOptions()).position(latLng).icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.defaultMarker(iconColor));
            // An empty meta string adds no snippet, so that marker shows no info text.
            if (!meta.isEmpty()) {
                markerOptions.snippet(meta);
            }

            com.google.android.gms.maps.model.Marker marker = googleMap.addMarker(markerOptions);
            tempMarkers.add(marker);
        }
    }

    /**
     * Restarts the resumed-only work: the immediate marquee reload, a status request, the camera
     * button state, the auto-answer icon and the flash loop.
     */
    @Override
    public void onResume() {
        // isResumed is set before postRefreshCheck(0), or that call would skip queuing the reload.
        this.isResumed = true;
        super.onResume();
        this.postRefreshCheck(0);
        if (this.getActivity() != null) {
            List list = this.getActivity().getSupportFragmentManager().getFragments();
            Log.d("Fragment_Stack", "CUR: HomeF   Fragment_Stack: " + list.size());
            // Logs the second fragment on the manager's list only when exactly two are present.
            if (list.size() == 2) {
                Log.d("Fragment_Page", ((Fragment) list.get(1)).toString());
            }
        }

        // The map fragment's onResume, and its other lifecycle calls here, are forwarded directly
        // by this fragment.
        this.mapFragment.onResume();
        // The "STS" status request is skipped while GlobalState.powerCut is set. The reply reaches
        // onStatusUpdate.
        if (!GlobalState.powerCut) {
            this.taskManager.sendStatusCmd("STS", "");
        }

        // The locate button stays visible while the driver's own gesture has moved the camera off
        // the car.
        locateButton.setVisibility(isFollowingCar ? View.VISIBLE : View.INVISIBLE);
        this.binding.subtitleText.setTextColor(ResourceUtils.getColor(this.hostActivity, R.color.subtitle_text));
        // initSeekBar runs only after onMapReady has created the prediction panel and added its
        // view.
        if (this.wmapLayer != null && this.waitView != null) {
            this.wmapLayer.initSeekBar();
        }

        // Stores the saved auto-answer setting (default 0) in GlobalState.lastStatus. The value 1
        // selects the "on" icon, here and in updateStatusBanner.
        GlobalState.lastStatus = PrefsHelper.readInt(hostActivity, PrefsHelper.dphVarsPrefs, "auto_answer_bid_on", 0);
        autoAnswerButton.setImageResource(GlobalState.lastStatus != 1 ? R.drawable.btn_auto_answer_off : R.drawable.btn_auto_answer_on);

        // First swap after 1 s. Each run then reposts itself until onPause clears flashHandler.
        flashHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                flashIndex++; // 每次切換 1 秒
                if (flashIndex > 1) {
                    flashIndex = 0; // 重置
                }

                if (flashIndex == 0) {
                    recommendButton.setImageResource(R.drawable.car_hint);
                } else {
                    recommendButton.setImageResource(R.drawable.orderpoint_hint);
                }

                // Clearing the handler before posting again leaves only one copy of this runnable
                // queued, even if this method runs again before onPause clears it. flashIndex
                // alternates 0, 1, 0, and so on, one step per second.
                flashHandler.removeCallbacksAndMessages(null);

                flashHandler.postDelayed(this, 1000); // 每 1 秒執行一次
            }
        }, 1000);
    }

    /**
     * Stops the resumed-only work started in onResume and detaches the heat map listener.
     */
    @Override
    public void onPause() {
        super.onPause();
        // From here postRefreshCheck queues nothing, and the pending reload is removed below.
        this.isResumed = false;
        this.messageHandler.removeMessages(1000);
        this.mapFragment.onPause();
        // The heat listener is set again only when onMapReady runs, which follows onStart's
        // getMapAsync.
        if (this.routeController != null) {
            this.routeController.setListener(null);
        }

        if (flashHandler != null) {
            flashHandler.removeCallbacksAndMessages(null);
        }

    }

    /**
     * Reports the page id "dphMap". It returns null only if the put throws JSONException.
     */
    @Override
    protected JSONObject buildReport() {
        JSONObject report = null;

        try {
            report = new JSONObject();
            report.put("pageId", "dphMap");
        } catch (JSONException je) {
            je.printStackTrace();
            Logger2.logError(je.getMessage());
        }

        return report;
    }

    /**
     * Rebuilds the status banner on the UI thread after a status update, and does nothing once
     * detached.
     */
    @Override
    public void onStatusUpdate() {
        Log.d(tag, "STS");
        if (hostActivity == null) {
            return;
        }

        hostActivity.runOnUiThread(this::updateStatusBanner);
    }

    /**
     * Stores the host and creates the main-looper handlers before onCreate and onCreateView use
     * them.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host is not MainActivity.
        hostActivity = (MainActivity)context;
        uiHandler = new Handler(hostActivity.getMainLooper());
        blinkHandler = new Handler(hostActivity.getMainLooper());
    }

    /**
     * Attaches to the task manager, rebuilds the urgent dialog for this activity and requests the
     * map, which leads to onMapReady.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The task manager is read again on every start, so the listeners below attach to the
        // host's current instance.
        taskManager = hostActivity.getTaskManager();
        if (!GlobalState.powerCut) {
            taskManager.setRideListener(this);
        }

        // The urgent dialog is rebuilt on every start and bound to the current activity.
        setUrgentDialog(hostActivity, taskManager);
        if (mapFragment != null) {
            // getMapAsync delivers onMapReady on the UI thread, including on a second start, so
            // the map setup and refresh loop run again there.
            mapFragment.getMapAsync(this);
            mapFragment.onStart();
        }

        // When the host has a navigator, the order count LiveData is reset to 0.
        if (((MainActivity)getActivity()).hasNavigator()) {
            GlobalState.getOrderCountLive().setValue(0);
        }
    }

    /**
     * Forwards onStop to the map fragment and stops map callbacks from the task manager until the
     * next onMapReady.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (taskManager != null) {
            taskManager.setMapListener(null);
        }

        mapFragment.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The chat icon observer is attached only when the chat function (pointsText) is "1".
        // Otherwise the icon keeps its layout default.
        if (GlobalState.pointsText.equals("1")) {
            ChatManager.getInstance().addChatIconStateObserve(this, state -> dispatchChatIconState(this, (Integer) state));
        }
        setupMarquee(hostActivity);
    }

    /**
     * Builds the ViewModel that drives the marquee and its visibility, and wires the marquee's
     * scroll-state and click handlers.
     */
    private void setupMarquee(AppCompatActivity activity) {
        mainViewModel = new ViewModelProvider(this, new DphStateViewModel.Factory(GlobalState.dutyStatusLive, GlobalState.rideLiveData))
                .get(DphStateViewModel.class);
        // The factory hands the ViewModel the duty and order-stage LiveData. Both observers
        // follow the getViewLifecycleOwner() lifecycle.
        mainViewModel.getCombinedState().observe(getViewLifecycleOwner(), state -> dispatchMeterState(this, (kotlin.Triple) state));
        mainViewModel.getStsStateView().observe(getViewLifecycleOwner(), names -> dispatchMarqueeList(this, (ArrayList) names));
        // Each time the marquee finishes a full scroll, the rows are reloaded, so expired entries
        // drop out.
        binding.marqueeTitle.setOnStateChangeListener((prevState, newState) -> onMarqueeStateChanged(activity, prevState, newState));
        binding.marqueeTitle.setOnClickListener(v -> onNameClick(activity, v));
    }

    /**
     * Called when any camera move starts. It marks the camera as moving, and for a gesture (reason
     * 1) also marks follow mode, shows the locate button and hides the recommend button under the
     * same rules onCameraChanged uses to show it.
     */
    private void setRecommendVisible(int reason) {
        isCameraMoving = true;
        // Moves started by the app's own animateCamera calls have other reasons and leave
        // isFollowingCar unchanged.
        if (reason == 1) {
            isFollowingCar = true;
            locateButton.setVisibility(View.VISIBLE);
            // In dispatch mode 5 only the feature flag matters. Otherwise duty status must also be
            // 0.
            if (GlobalState.dispatchMode == 5) {
                if (FeatureFlagChecker.isEnabled(FeatureFlag.SHOW_DPH_RECOMMEND)) {
                    recommendButton.setVisibility(View.GONE);
                }
            } else if (GlobalState.dutyStatus == 0 && FeatureFlagChecker.isEnabled(FeatureFlag.SHOW_DPH_RECOMMEND)) {
                recommendButton.setVisibility(View.GONE);
            }

        }
    }

    /**
     * In FUNCTION_ALERT mode this only shows the config's alert. Otherwise it opens the auto-bid
     * dialog at most once per 1000 ms.
     */
    private void autoJcase(ServiceConfig config, View v) {
        if (config.getAutoJcase().equals(ServiceConfig.FunctionState.FUNCTION_ALERT)) {
            ServiceConfig.Companion.createConfirmDialog(hostActivity, config.getNoFuncAlert()).show();
        } else {
            long lastShownTime = AutoBidSettingDialog.getLastAutoBidTime();
            long currentTime = System.currentTimeMillis();
            // For example, with the last open at 5000 ms, a tap at 5600 ms is ignored because 6000
            // > 5600. A tap at 6000 ms opens the dialog.
            if (lastShownTime + (long)1000 <= currentTime) {
                AutoBidSettingDialog.markAutoBidTime();
                AutoBidSettingDialog autoBidBuilder = new AutoBidSettingDialog(hostActivity);
                autoBidBuilder.getDialog().show();
            }
        }
    }

    /**
     * Runs when the camera goes idle. It clears the moving flag, saves the camera in the statics
     * for the next onMapReady, and brings the recommend button back.
     */
    private void onCameraChanged(GoogleMap map) {
        isCameraMoving = false;
        zoomLevel = map.getCameraPosition().zoom;
        lastLat = map.getCameraPosition().target.latitude;
        lastLng = map.getCameraPosition().target.longitude;
        if (GlobalState.dispatchMode == 5) {
            if (FeatureFlagChecker.isEnabled(FeatureFlag.SHOW_DPH_RECOMMEND)) {
                recommendButton.setVisibility(View.VISIBLE);
            }
        } else if (GlobalState.dutyStatus == 0 && FeatureFlagChecker.isEnabled(FeatureFlag.SHOW_DPH_RECOMMEND)) {
            recommendButton.setVisibility(View.VISIBLE);
        }

    }

    /**
     * State 0 hides the chat icon, 1 shows it steady, and 2 shows the new-message image and starts
     * blinking after 200 ms. Any other value leaves the icon as it is.
     */
    private void updateChatIcon(Integer state) {
        if (state.intValue() == 0) {
            binding.iconFirst.setVisibility(View.GONE);
            blinkHandler.removeCallbacksAndMessages(null);
            return;
        }

        if (state.intValue() == 1) {
            binding.iconFirst.setVisibility(View.VISIBLE);
            binding.iconFirst.setAlpha(1.0F);
            binding.iconFirst.setImageResource(R.drawable.ic_chat_on);
            blinkHandler.removeCallbacksAndMessages(null);
            return;
        }

        // Any earlier blink loop is cleared first, so only one loop runs.
        if (state.intValue() == 2) {
            binding.iconFirst.setVisibility(View.VISIBLE);
            blinkHandler.removeCallbacksAndMessages(null);
            binding.iconFirst.setImageResource(R.drawable.ic_chat_new);
            blinkHandler.postDelayed(makeBlinkRunnable(binding.iconFirst, 1000), 200L);
        }
    }

    /**
     * The triple holds (mode, count, names). For example, (0, 3, [row]) shows the marquee, while
     * (1, 3, [row]), (0, 8, [row]) and (0, 3, []) hide it.
     */
    private void updateOrderCount(kotlin.Triple state) {
        if (binding != null && state != null) {
            int mode = ((Integer)state.getFirst());
            int count = ((Integer)state.getSecond());
            ArrayList names = (ArrayList) state.getThird();
            // The checks run in order, and the marquee shows only when none of the three hide
            // cases applies.
            if (mode == 1) {
                binding.marqueeTitle.setVisibility(View.GONE);
            } else if (count == 0 || count == 8) {
                binding.marqueeTitle.setVisibility(View.GONE);
            } else if (names.isEmpty()) {
                binding.marqueeTitle.setVisibility(View.GONE);
            } else {
                binding.marqueeTitle.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Joins the row texts with five spaces and restarts the scroll. For example, rows "A" and "B"
     * give "A     B", and an empty list gives an empty text.
     */
    private void updateNameText(ArrayList names) {
        if (binding != null && names != null) {
            StringBuilder builder = new StringBuilder();

            for(int i = 0; i < names.size(); ++i) {
                // A separator is added before every row except the first non-empty text.
                if (builder.length() != 0) {
                    builder.append("     ");
                }

                builder.append(((MarqueeDbHelper.MarqueeBean)names.get(i)).getText());
            }

            binding.marqueeTitle.setText(builder.toString());
            binding.marqueeTitle.startScroll();
        }
    }

    private void openHistory(View v) {
        hostActivity.openFragment(new TabsFragment());
    }

    /**
     * In FUNCTION_ALERT mode the range button only shows the config's alert. Otherwise it opens
     * DistanceSettingsFragment.
     */
    private void openManualGesture(ServiceConfig config, View v) {
        if (config.getRangeBtn().equals(ServiceConfig.FunctionState.FUNCTION_ALERT)) {
            ServiceConfig.Companion.createConfirmDialog(hostActivity, config.getNoFuncAlert()).show();
        } else {
            hostActivity.openFragment(new DistanceSettingsFragment());
        }

    }

    /**
     * Opens ScanResultFragment with qrId "recommend".
     */
    private void openRecommendFragment(View v) {
        Bundle bundle = new Bundle();
        bundle.putString("qrId", "recommend");
        Fragment fragment = new ScanResultFragment();
        fragment.setArguments(bundle);
        hostActivity.openFragment(fragment);
    }

    private void dialNumber(View v) {
        // On duty this opens chat for the current activeWorkId. Off duty it opens the chat list.
        if (GlobalState.isDutyOn()) {
            hostActivity.gotoChatActivity(GlobalState.activeWorkId, false);
        } else {
            hostActivity.openChatList();
        }

    }

    /**
     * Order matters only for the title: the urgent dialog and recommend button are updated first,
     * then the title text for the current state, then the history and auto-answer icons.
     */
    private void updateStatusBanner() {
        checkUrgentDialog();
        updateRecommendVisibility();
        // Off duty with a busy order stage, mode 0 shows the stored topic text and mode 1 shows
        // the fixed heat text at size 14. On duty, the fare message is shown if one exists. In any
        // other case the title keeps whatever it last showed.
        if (!GlobalState.isDutyOn() && GlobalState.isOrderStageBusy() && GlobalState.mapLayerMode == 0) {
            ViewBackgrounds.applyStyledTextColors(hostActivity, binding.titleText,
                    "#C0FFFFFF", "#FF0000", 17, 20, "guaranteeMsg");
            binding.titleText.setText(GlobalState.lastTopicPayload);
        } else {
            String msg;
            if (!GlobalState.isDutyOn() && GlobalState.isOrderStageBusy() && GlobalState.mapLayerMode == 1) {
                msg = "越紅區顧班，小費多、長\n途多、銀牌多、客更愛叫";
                int titleSize = 14;
                ViewBackgrounds.applyStyledTextColors(hostActivity, binding.titleText, "#00FFFFFF", "#FF0000", 17, titleSize, msg);
            } else if (GlobalState.isDutyOn()) {
                if (!GlobalState.notifyManager.getFareMsg().isEmpty()) {
                    msg = GlobalState.notifyManager.getFareMsg();
                    ViewBackgrounds.applyStyledTextColors(hostActivity, binding.titleText,
                            "#C0FFFFFF", "#FF0000", 17, 20, msg);
                    binding.titleText.setVisibility(View.VISIBLE);
                } else {
                    binding.titleText.setVisibility(View.GONE);
                }
            }
        }

        // The history icon shows on duty or while the order stage is idle.
        int visibility = GlobalState.isDutyOn() || GlobalState.isOrderStageIdle() ? View.VISIBLE : View.GONE;
        binding.iconFifth.setVisibility(visibility);
        // The icon follows lastStatus as loaded in onResume, with 1 meaning on.
        int iconRes = GlobalState.lastStatus == 1 ? R.drawable.btn_auto_answer_on : R.drawable.btn_auto_answer_off;
        autoAnswerButton.setImageResource(iconRes);
    }

    /**
     * With the flag on, the button shows in dispatch mode 5 whatever orderInfo.active is, or when
     * duty status is 0 with an idle or busy stage. It is hidden in all other cases, and nothing
     * changes while detached.
     */
    private void updateRecommendVisibility() {
        if (isDetached()) {
            return;
        } else if (getContext() == null) {
            return;
        } else if (!FeatureFlagChecker.isEnabled(FeatureFlag.SHOW_DPH_RECOMMEND)) {
            recommendButton.setVisibility(View.GONE);
        } else if (GlobalState.dispatchMode == 5 && GlobalState.orderInfo.active) {
            recommendButton.setVisibility(View.VISIBLE);
        } else if (GlobalState.dispatchMode == 5 && !GlobalState.orderInfo.active) {
            recommendButton.setVisibility(View.VISIBLE);
        } else if (GlobalState.dutyStatus == 0 && GlobalState.isOrderStageIdle()) {
            recommendButton.setVisibility(View.VISIBLE);
        } else if (GlobalState.dutyStatus == 0 && GlobalState.isOrderStageBusy()) {
            recommendButton.setVisibility(View.VISIBLE);
        } else {
            recommendButton.setVisibility(View.GONE);
        }

    }

    /**
     * Shows the arrival message at once and hides it after 10000 ms. Both steps run on a handler
     * created for this call.
     */
    @Override
    public void onArrived() {
        int hideDelayMillis = 10000;
        // Tapping the message clears this handler, which cancels the pending hide along with
        // hiding it right away.
        Handler handler = new Handler(hostActivity.getMainLooper());
        handler.post(() -> {
            showArriveMessage(handler);
        });
        handler.postDelayed(() -> {
            hideArriveMessage();
        }, hideDelayMillis);
    }

    /**
     * Only the AFTER_ONCE_FINISHED transition reloads. Other marquee states are ignored.
     */
    private void onMarqueeStateChanged(AppCompatActivity activity, MarqueeTextView.State prevState, MarqueeTextView.State newState) {
        if (newState == MarqueeTextView.State.AFTER_ONCE_FINISHED) {
            MarqueeDbHelper helper = new MarqueeDbHelper(activity);
            MarqueeDbHelper.MarqueeDao dao = new MarqueeDbHelper.MarqueeDao(helper);
            ArrayList items = dao.queryUnexpired();
            mainViewModel.setList(items);
        }

    }

    /**
     * Opens a MessageDialog listing the current marquee rows.
     */
    private void onNameClick(AppCompatActivity activity, View v) {
        new ConfirmDialog(activity).setTitle("訊息");
        // Before the ViewModel has any rows the value is null, and nothing opens.
        ArrayList data = (ArrayList) mainViewModel.getStsStateView().getValue();
        if (data == null) {
            return;
        }

        new MessageDialog(activity, data).show();
    }

    /**
     * Recenters on the raw fix at zoom 15 and stores that view in the statics. Clearing
     * isFollowingCar lets moveCameraToCurrent follow the car again.
     */
    private void onLocateMyCar(View v) {
        if (googleMap != null) {
            zoomLevel = 15.0F;
            lastLat = GlobalState.rawLatitude;
            lastLng = GlobalState.rawLongitude;
            // This animation fires a camera move start with a non-gesture reason, so
            // setRecommendVisible does not set follow mode again.
            com.google.android.gms.maps.CameraUpdate cameraUpdate = com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(new LatLng(GlobalState.rawLatitude, GlobalState.rawLongitude), zoomLevel);
            googleMap.animateCamera(cameraUpdate);
            locateButton.setVisibility(View.INVISIBLE);
            isFollowingCar = false;
        }

    }

    /**
     * Removes the pending 10 s hide and hides the message now.
     */
    private void onArriveMsgClick(Handler handler, View v) {
        handler.removeCallbacksAndMessages(null);
        binding.actionButton.setVisibility(View.GONE);
    }

    /**
     * The stored "arriveMsg" preference is shown, or the built-in text when none is saved.
     */
    private void showArriveMessage(Handler handler) {
        String message = PrefsHelper.readString(hostActivity, PrefsHelper.dphVarsPrefs, "arriveMsg",
                "小心載錯客停權\n1. 親切問是否叫車\n2. 確認乘客姓氏");
        binding.actionButton.setText(message);
        binding.actionButton.setVisibility(View.VISIBLE);
        binding.actionButton.setOnClickListener((v) -> {
            onArriveMsgClick(handler, v);
        });
    }

    private void hideArriveMessage() {
        binding.actionButton.setVisibility(View.GONE);
    }

    /**
     * Removes every distance marker under the shared lock and empties the list.
     */
    @Override
    public void onHideMap() {
        hostActivity.runOnUiThread(() -> {
            synchronized(tempMarkers) {
                for(int i = 0; i < tempMarkers.size(); ++i) {
                    ((com.google.android.gms.maps.model.Marker) tempMarkers.get(i)).remove();
                }

                tempMarkers.clear();
            }
        });
    }

    private void hidePanel(View v) {
        binding.tabContainer.setVisibility(View.GONE);
    }

    /**
     * Starts the update, hides the tip panel and sets the flag to "0" so the panel stays hidden.
     */
    private void startUpdateFromTip(View v) {
        ApkUpdater.start(hostActivity);
        binding.tabContainer.setVisibility(View.GONE);
        GlobalState.updateTipFlag = "0";
    }

    /**
     * Opens the web view for the assignment payload on the UI thread.
     */
    @Override
    public void onAssign(JSONObject payload) {
        hostActivity.runOnUiThread(() -> {
            openFromJson(payload);
        });
    }

    /**
     * With the address-change feature off, boarding only shows the alert. Otherwise the choice
     * below depends on the order's flags and stops.
     */
    @Override
    public void onCarOn() {
        if (!FeatureFlagChecker.isEnabled(FeatureFlag.ENABLE_CHANGE_OFF_CAR_ADDRESS)) {
            hostActivity.runOnUiThread(() -> {
                showCarAlert();
            });
            return;
        }

        // A saved fixed route counts only when "fixRoute" is "Y" and "fixRouteWid" equals the
        // active work id.
        String fixRoute = PrefsHelper.readString(hostActivity, PrefsHelper.dphVarsPrefs, "fixRoute", "");
        String fixRouteWid = PrefsHelper.readString(hostActivity, PrefsHelper.dphVarsPrefs, "fixRouteWid", "");
        boolean hasStops;
        // hasStops is true with two or more stops, and DropoffFragment receives the opposite
        // value.
        if (GlobalState.notifyManager.getStops() != null && GlobalState.notifyManager.getStops().size() >= 2) {
            hasStops = true;
        } else {
            hasStops = false;
        }

        // Order of checks: an added service with a call flag but no meter shows the alert. A new
        // order ("Y") shows the alert when routes exist, opens the address input when the fixed route matches this wid,
        // and opens drop-off otherwise. With no order manager or at most one stop, the address
        // input opens. Anything else shows the alert.
        if (GlobalState.additionService.hasCallFlag() && !GlobalState.additionService.needsMeter()) {
            hostActivity.runOnUiThread(() -> {
                showCarAlert();
            });

        } else if (GlobalState.newOrderFlag.equals("Y")) {
            if (GlobalState.orderInfo != null && !GlobalState.orderInfo.routes.isEmpty()) {
                hostActivity.runOnUiThread(() -> {
                    showCarAlert();
                });

            } else if (GlobalState.activeWorkId.equals(fixRouteWid) && "Y".equals(fixRoute)) {
                // The fragment branches call openFragment on the calling thread. Only the alert
                // branches go through runOnUiThread.
                Fragment fragmentx = AddressInputFragment.newInstance(true);
                hostActivity.openFragment(fragmentx);
            } else {
                Fragment fragment = DropoffFragment.newInstance(!hasStops);
                hostActivity.openFragment(fragment);
            }

        } else if (GlobalState.stopList == null || GlobalState.stopList.stops.size() <= 1) {
            // rateDialogShown is set before the address input opens.
            MainActivity.rateDialogShown = true;
            Fragment fragment = AddressInputFragment.newInstance(true);
            hostActivity.openFragment(fragment);
        } else {
            hostActivity.runOnUiThread(() -> {
                showCarAlert();
            });
        }
    }

    /**
     * Shows a 10-second countdown dialog with the "onCarAlert" preference text. The built-in text
     * is used for a new order or when no text is saved.
     */
    private void showCarAlert() {
        String message = PrefsHelper.readString(hostActivity, PrefsHelper.dphVarsPrefs, "onCarAlert", "");

        boolean isNewOrder = "Y".equals(GlobalState.newOrderFlag);
        boolean messageIsEmpty = message.isEmpty();

        if (isNewOrder || messageIsEmpty) {
            message = "問客習慣走的路線，減少客訴。\n\n冷氣、音樂合適嗎?增加滿意評分。\n\n服務乘客貼心，你接派多萬金。";
        }

        CountdownDialog.show(
                hostActivity,
                "提示",
                message,
                "了解",
                10
        );
    }

    /**
     * Accepted results go through clearMarkersAsync before any new polygon is added.
     */
    @Override
    public void onZonesLoaded(ArrayList zones, String wid) {
        // Zones are drawn when not in ready duty or when mapLayerMode is 0. Each accepted result
        // first clears the previous zone polygons and debug labels.
        if (googleMap != null && (!GlobalState.isDutyReady() || GlobalState.mapLayerMode == 0)) {
            // The title shows the stored topic text and is hidden when that text is empty.
            ViewBackgrounds.applyStyledTextColors(hostActivity, binding.titleText, "#C0FFFFFF", "#FF0000", 17, 20, "");
            binding.titleText.setText(GlobalState.lastTopicPayload);
            binding.titleText.setVisibility(GlobalState.lastTopicPayload.isEmpty() ? View.GONE : View.VISIBLE);
            clearMarkersAsync();
            // The wid is kept so refreshRunnable and applyWaitState ask for the same zone set next
            // time.
            guaranteeWid = wid;

            for(int i = 0; i < zones.size(); ++i) {
                ZoneInfo zone = (ZoneInfo)zones.get(i);
                com.google.android.gms.maps.model.PolygonOptions zopt = new com.google.android.gms.maps.model.PolygonOptions();
                zopt.addAll(zone.station.waypoints);
                zopt.strokeWidth(4.0F);
                zopt.strokeColor(ResourceUtils.getColor(hostActivity, R.color.color_20a0ff));
                String colorStr = zone.color;
                int baseColor = Color.parseColor(colorStr);
                int alphaMask = 0x90000000;
                // Keeps the zone color's RGB and forces alpha 0x90, since & binds tighter than |.
                // For example, "#FF3366" parses to 0xFFFF3366, masks to 0x00FF3366 and becomes
                // 0x90FF3366.
                zopt.fillColor(alphaMask | baseColor & 16777215);
                com.google.android.gms.maps.model.Polygon polygon = googleMap.addPolygon(zopt);
                markerList.add(polygon);
                SharedPreferences prefs = hostActivity.getSharedPreferences("DPH_VARS", Context.MODE_PRIVATE);
                // Debug labels are drawn only for carpool with the GuaranteeDebugMsg preference
                // set, and they go into markerListTwo so they are cleared with the polygons.
                boolean debugMode = prefs.getBoolean("GuaranteeDebugMsg", false);
                if (GlobalState.isCarpool() && debugMode) {
                    TextView tv = new TextView(hostActivity);
                    tv.setText(zone.zoneId + ":" + zone.debugMsg);
                    int textColor = ResourceUtils.getColor(hostActivity,  R.color.color_ff2222);
                    tv.setTextColor(textColor);
                    tv.setDrawingCacheEnabled(true);
                    // Spec (0, 0) is size 0 in UNSPECIFIED mode, so the off-screen label is
                    // measured at its natural size before its drawing cache is used as the icon.
                    tv.measure(View.MeasureSpec.makeMeasureSpec(0, 0), View.MeasureSpec.makeMeasureSpec(0, 0));
                    tv.layout(0, 0, tv.getMeasuredWidth(), tv.getMeasuredHeight());
                    tv.buildDrawingCache();
                    Bitmap bmp = tv.getDrawingCache();
                    com.google.android.gms.maps.model.MarkerOptions mopt = new com.google.android.gms.maps.model.MarkerOptions();
                    mopt.position(zone.station.location);
                    mopt.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(bmp));
                    com.google.android.gms.maps.model.Marker marker = googleMap.addMarker(mopt);
                    markerListTwo.add(marker);
                }
            }

        }
    }

    /**
     * Draws one circle per site in its level's color, labels the result with its time, and stores
     * its id for the next request.
     */
    @Override
    public void onResult(HeatMapResult result) {
        // Heat circles are drawn when not in ready duty or when mapLayerMode is 1. The previous
        // circles are cleared before the new ones are added.
        if (googleMap != null && (!GlobalState.isDutyReady() || GlobalState.mapLayerMode == 1)) {
            HeatWeights weights = result.getWeights();
            ArrayList sites = result.getSites();
            int size = weights.getHeatLevels().size();
            // levelColors is indexed by each site's level truncated to int. A level outside 0 to
            // size-1 throws ArrayIndexOutOfBoundsException.
            String[] levelColors = new String[size];
            for (int i = 0; i < size; i++) {
                levelColors[i] = ((HeatLevel) weights.getHeatLevels().get(i)).getColor();
            }
            // clearRouteOverlays resets routeId, which is why the result id is assigned only after
            // it.
            clearRouteOverlays();
            ViewBackgrounds.applyStyledTextColors(hostActivity, binding.titleText, "#00FFFFFF", "#FF0000", 17, 14,
                    "越紅區顧班，小費多、長\n途多、銀牌多、客更愛叫");
            binding.titleText.setVisibility(View.VISIBLE);
            binding.subtitleText.setVisibility(View.VISIBLE);
            Date date = new Date(result.getTimestamp());
            // Formats the result timestamp as hour:minute in the device's default time zone. For
            // example, 14:05.
            DateFormat format = new SimpleDateFormat("HH:mm");
            binding.subtitleText.setText(format.format(date));
            routeId = result.getId();
            for (int i = 0; i < sites.size(); i++) {
                HeatSite site = (HeatSite) sites.get(i);
                String color = levelColors[(int) site.getLevel()];
                // Levels whose color string is "00000000" draw no circle. For example, with colors
                // ["00000000", "#80FF0000"], a level 0 site is skipped and a level 1 site is
                // drawn.
                if (!color.equals("00000000")) {
                    com.google.android.gms.maps.model.Circle circle = googleMap.addCircle(new com.google.android.gms.maps.model.CircleOptions().center(new LatLng(site.getLatitude(), site.getLongitude()))
                            .radius(site.getRadius()).strokeWidth(0.0F).fillColor(Color.parseColor(color)));
                    routeOverlays.add(circle);
                }
            }
        }
    }

    /**
     * Clears all layer overlays, then redraws the current layer.
     */
    @Override
    public void onPanelChanged() {
        clearWaitMarkerLog();
        onCancel();
    }

    /**
     * Queues five UI steps: the car marker, the target marker, the saved route, the destination
     * marker and the history route. The last two share routePolyline, so the later step decides
     * which line stays.
     */
    @Override
    public void onBidTimeout() {
        showWaitOnMain();
        onDone();
        updateBanner();
        drawRouteOnMain();
        drawHistoryOnMain();
    }

    /**
     * Draws the target marker on the UI thread, and does nothing once detached.
     */
    @Override
    public void onDone() {
        if (hostActivity == null) {
            return;
        }

        hostActivity.runOnUiThread(this::drawCurrentMarker);
    }

    /**
     * Cancels the pending heat request, then asks again with an empty id so results start fresh.
     */
    @Override
    public void onClose() {
        if (routeController != null) {
            routeController.cancel();
            routeId = "";
            routeController.requestHeatMap(hostActivity, "");
        }

    }

    /**
     * Stops refreshRunnable and drops the host, after which most callbacks return before touching
     * the UI.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        uiHandler.removeCallbacksAndMessages(null);
        hostActivity = null;
    }

    /**
     * Stores the map, applies settings and style, restores the saved camera, attaches the layer
     * presenters and restarts the refresh loop. It then redraws for the current state.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        // The Maps API throws SecurityException here when location permission has not been
        // granted.
        map.setMyLocationEnabled(true);
        com.google.android.gms.maps.UiSettings settings = map.getUiSettings();
        // Scrolling is disabled while zoom and rotate gestures stay on, so the camera always stays
        // centered on the position the code sets.
        settings.setScrollGesturesEnabled(false);
        settings.setRotateGesturesEnabled(true);
        settings.setCompassEnabled(false);
        settings.setIndoorLevelPickerEnabled(false);
        settings.setMapToolbarEnabled(false);
        settings.setTiltGesturesEnabled(false);
        settings.setZoomGesturesEnabled(true);
        settings.setMyLocationButtonEnabled(false);
        map.setMapStyle(new com.google.android.gms.maps.model.MapStyleOptions(ResourceUtils.getString(hostActivity, R.string.style_json)));
        isCameraMoving = false;
        // Zoom is limited to 11 through 19, so a saved zoom outside that range is clamped.
        map.setMinZoomPreference(11.0F);
        map.setMaxZoomPreference(19.0F);
        // On a first start the statics are (0, 0) at zoom 15, and the camera stays there until a
        // camera update from this class moves it.
        map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(new LatLng(lastLat, lastLng), zoomLevel));
        if (guaranteeController == null) {
            guaranteeController = new ZonePresenter();
        }

        // The presenters survive repeated onMapReady calls, but their listeners are set on every
        // call, which undoes onPause clearing the heat listener.
        guaranteeController.setView(this);
        if (routeController == null) {
            routeController = new HeatMapRequester();
        }

        routeController.setListener(this);
        if (wmapLayer == null) {
            // PredictPanel is created once, so its view is added to waitLayout only once.
            wmapLayer = new PredictPanel(hostActivity);
            addWaitView();
        }

        // The wait panel is visible only in layer mode 2.
        int visibility = GlobalState.mapLayerMode == 2 ? View.VISIBLE : View.GONE;
        waitLayout.setVisibility(visibility);
        wmapLayer.setListener(this);
        // The first refresh runs 2 s after the map is ready.
        uiHandler.removeCallbacks(refreshRunnable);
        uiHandler.postDelayed(refreshRunnable, 2000L);
        // Camera idle and move-start callbacks maintain the static camera memory and the follow
        // flags.
        map.setOnCameraIdleListener(() -> onCameraChanged(map));
        map.setOnCameraMoveStartedListener((reason) -> {
            setRecommendVisible(reason);
        });
        // Clears whatever was drawn before and redraws for the current duty state.
        initMapState();
        if (taskManager != null) {
            // The map listener is attached here and detached in onStop.
            taskManager.setMapListener(this);
        }

    }
}
