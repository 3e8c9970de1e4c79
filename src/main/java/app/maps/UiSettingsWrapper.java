package app.maps;

import android.os.RemoteException;

import com.google.android.gms.maps.model.RuntimeRemoteException;

/**
 * Each setter forwards one flag to the held settings object and rethrows RemoteException unchecked
 * as RuntimeRemoteException.
 */
public final class UiSettingsWrapper {
    private final L2.d_2 uiSettings;

    UiSettingsWrapper(L2.d_2 uiSettings) {
        // Stored as given with no check; if null, every setter below throws NullPointerException
        // on its first call.
        this.uiSettings = uiSettings;
    }

    public void setCompassEnabled(boolean enabled) {
        try {
            this.uiSettings.T(enabled);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        try {
            this.uiSettings.V(enabled);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public void setIndoorLevelPickerEnabled(boolean enabled) {
        try {
            this.uiSettings.R(enabled);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public void setMapToolbarEnabled(boolean enabled) {
        try {
            this.uiSettings.u1(enabled);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        try {
            this.uiSettings.p0(enabled);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        try {
            this.uiSettings.X0(enabled);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        try {
            this.uiSettings.o1(enabled);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        try {
            this.uiSettings.Z0(enabled);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }
}
