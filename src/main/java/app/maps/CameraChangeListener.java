package app.maps;

public interface CameraChangeListener {
    /**
     * Receives the CameraListeners instance that the event belongs to.
     */
    public void onCameraEvent(CameraListeners listeners);
}
