package app.maps;

import com.google.android.gms.maps.GoogleMap;

public interface CameraChangeListener {
    /**
     * Receives the map that the event belongs to.
     */
    public void onCameraEvent(GoogleMap map);
}
