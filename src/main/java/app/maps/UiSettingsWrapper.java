/*
 * Exposes map UI toggles over an IUiSettingsDelegate: each setter passes its boolean to the
 * delegate method of the same name and rethrows RemoteException as the unchecked
 * RuntimeRemoteException. The wrapper keeps no settings of its own, so the delegate holds the
 * current state and there are no getters here.
 */
package app.maps;

import android.os.RemoteException;

import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.model.RuntimeRemoteException;

public final class UiSettingsWrapper {
    private final IUiSettingsDelegate uiSettings;

    /**
     * The delegate is not checked for null, so a null one fails with NullPointerException only at
     * the first setter call.
     */
    UiSettingsWrapper(IUiSettingsDelegate uiSettings) {
        this.uiSettings = uiSettings;
    }

    public void setCompassEnabled(boolean enabled) {
        try {
            this.uiSettings.setCompassEnabled(enabled);
        } catch (RemoteException e) {
            // Wrapping keeps the setters free of checked exceptions while passing the
            // RemoteException into the thrown one; every setter below follows the same pattern.
            throw new RuntimeRemoteException(e);
        }
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        try {
            this.uiSettings.setMyLocationButtonEnabled(enabled);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public void setIndoorLevelPickerEnabled(boolean enabled) {
        try {
            this.uiSettings.setIndoorLevelPickerEnabled(enabled);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public void setMapToolbarEnabled(boolean enabled) {
        try {
            this.uiSettings.setMapToolbarEnabled(enabled);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        try {
            this.uiSettings.setRotateGesturesEnabled(enabled);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        try {
            this.uiSettings.setScrollGesturesEnabled(enabled);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        try {
            this.uiSettings.setTiltGesturesEnabled(enabled);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        try {
            this.uiSettings.setZoomGesturesEnabled(enabled);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }
}
