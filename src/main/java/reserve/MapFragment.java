/*
 * Shows the current driver profile's target point on a map inside a dialog that fills the screen
 * width and 85% of its height, with a red ring drawn at the arrival radius. onAttach supplies the
 * activity, a main-thread handler and the shared task manager. onStart requests the map and
 * registers for ready events, and onStop unregisters. onResume checks the profile and posts the
 * expiry dismissal, and onPause clears it, so each resume reschedules the timer with the time then
 * remaining.
 */
package reserve;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;

import com.google.android.gms.maps.model.CircleOptions;

import app.binding.DphLockTask;

import app.state.GlobalState;

import app.net2.NavigationHelper;
import app.net2.ResourceUtils;
import app.net2.ViewBackgrounds;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.maps.SupportMapFragment;
import com.zalsalix.onedrv.onedrive.MainApplication;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

/**
 * Non-cancelable dialog that shows GlobalState.getDriverProfile() on a map. It closes when the
 * target is missing or expired, when its expiry timer fires, or when taskManager reports ready.
 */
public class MapFragment extends DialogFragment implements OnMapReadyCallback, DphTaskManager.ReadyCallback {
    /**
     * Built once in onCreateView and reused if the view is created again.
     */
    DphLockTask binding;

    Activity activity;
    /**
     * Carries the delayed expiry dismissal. onPause clears it.
     */
    Handler handler;

    SupportMapFragment mapFragment;


    /**
     * Null until onMapReady, so onLocateClick does nothing before the map arrives.
     */
    GoogleMap googleMap;

    DphTaskManager taskManager;


    /**
     * Target of the delayed expiry post. It skips dismiss when there is no activity.
     */
    private void dismissIfAttached() {
        if (activity != null) {
            this.dismiss();
        }
    }

    private void onNavigateClick(View view) {
        NavigationHelper.navigateToLatLng(this.activity, GlobalState.getDriverProfile().targetPoint());
    }

    private void onLocateClick(View view) {
        if (googleMap != null) {
            com.google.android.gms.maps.CameraUpdate cameraUpdate = com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(GlobalState.getDriverProfile().targetPoint(), 16F);
            googleMap.moveCamera(cameraUpdate);
        }
    }

    /**
     * Sizes the dialog as fractions of the full screen, each capped at 1.0. For example, on a
     * 1080×1920 display, (1.0, 0.85) gives a 1080×1632 window.
     */
    private void resizeWindow(double width, double height) {
        final double maxRatio = 1.0d;
        width = width > maxRatio ? maxRatio : width;
        height = height > maxRatio ? maxRatio : height;
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        int dialogWidth = (int) (metrics.widthPixels * width);
        int dialogHeight = (int) (metrics.heightPixels * height);
        getDialog().getWindow().setLayout(dialogWidth, dialogHeight);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.activity = (Activity) context;
        // The handler uses the activity's main looper, so the expiry callback runs on the UI
        // thread.
        this.handler = new Handler(activity.getMainLooper());
        // Requires the application to be MainApplication. The task manager may be null, and
        // onStart and onStop allow for that.
        this.taskManager = ((MainApplication) activity.getApplication()).getTaskManager();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (this.binding == null) {
            this.binding = DphLockTask.inflate(inflater, container, false);
            this.mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(binding.mapContainer.getId());

            ViewBackgrounds.applyStyledText(activity, binding.arriveButton, 3, 26, 26, "到現場");
            ViewBackgrounds.applyStyledText(activity, binding.navButton, 3, 26, 26, "開導航");
            ViewBackgrounds.applyStyledTextColors(activity, binding.infoText, "#FFFFFF", "#FF0000", 26, 26, "");
        }

        return this.binding.getRoot();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops the pending expiry dismissal. The next onResume posts a new one.
        this.handler.removeCallbacksAndMessages(null);
    }


    @Override
    public void onReady() {
        // Ignores the ready signal once the activity is finishing.
        if (this.activity != null && !this.activity.isFinishing()) {
            this.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The profile is read fresh from GlobalState on each resume.
        if (GlobalState.getDriverProfile() == null) {
            this.dismiss();
            return;
        }
        // An expired profile is also cleared globally, so later checks find no target.
        if (System.currentTimeMillis() >= GlobalState.getDriverProfile().getExpiryMillis()) {
            this.dismiss();
            GlobalState.setDriverProfile(null);
            return;
        }
        this.resizeWindow(1.0d, 0.85d);
        this.setCancelable(false);

        binding.arriveButton.setVisibility(View.GONE);

        // The delay is the time left until expiry. For example, an expiry 90,000 ms after now
        // dismisses the dialog in 90 s.
        this.handler.postDelayed(() -> this.dismissIfAttached(), GlobalState.getDriverProfile().getExpiryMillis() - System.currentTimeMillis());

        binding.infoText.setText(GlobalState.getDriverProfile().getTitle());

        binding.navButton.setOnClickListener(view -> this.onNavigateClick(view));
        binding.locateButton.setOnClickListener(view -> this.onLocateClick(view));

    }

    @Override
    public void onStart() {
        super.onStart();
        // The map loads asynchronously and arrives in onMapReady. Registering here and clearing in
        // onStop limits ready notifications to while the dialog is started.
        this.mapFragment.getMapAsync(this);
        this.mapFragment.onStart();
        if (taskManager != null) {
            taskManager.setReadyCallback(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (taskManager != null) {
            taskManager.setReadyCallback(null);
        }
    }

    @Override
    public void onMapReady(@NonNull GoogleMap googleMap) {
        this.googleMap = googleMap;

        // Turns on the device location layer. The Maps SDK requires location permission to have
        // been granted for this call.
        this.googleMap.setMyLocationEnabled(true);

        // map UI flags
        UiSettings uiSettings = this.googleMap.getUiSettings();
        // Scrolling is off so the target stays in view. Zoom stays available within the 11 to 19
        // bounds set below.
        uiSettings.setScrollGesturesEnabled(false);
        uiSettings.setRotateGesturesEnabled(true);
        uiSettings.setCompassEnabled(false);

        uiSettings.setIndoorLevelPickerEnabled(false);
        uiSettings.setMapToolbarEnabled(false);

        uiSettings.setTiltGesturesEnabled(false);
        uiSettings.setZoomGesturesEnabled(true);

        uiSettings.setMyLocationButtonEnabled(false);

        this.googleMap.setMapStyle(new com.google.android.gms.maps.model.MapStyleOptions(ResourceUtils.getString(this.activity, R.string.style_json)));

        this.googleMap.setMinZoomPreference(11.0F);

        this.googleMap.setMaxZoomPreference(19.0F);
        // The profile may be gone by the time the map is ready. In that case the camera stays at
        // its default and no ring is drawn.
        if (GlobalState.getDriverProfile() != null) {
            this.googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(GlobalState.getDriverProfile().targetPoint(), 16F));

            // The ring uses the profile's arrival radius, which CircleOptions takes in metres.
            this.googleMap.addCircle(new CircleOptions().center(GlobalState.getDriverProfile().targetPoint())
                .radius(GlobalState.getDriverProfile().arrivalRadius())
                .strokeWidth(3.0F)
                .strokeColor(Color.parseColor("#FF0000")));


        }
    }


}
