package app.maps;

import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.RuntimeRemoteException;

import l2.q_2;

/**
 * Static factory methods share one factory, so setFactory must run before any of them is called.
 */
public abstract class CameraUpdates {
    /**
     * Starts null and is shared by every caller in the process.
     */
    private static L2.a_2 factory = null;

    public static CameraUpdateWrapper newLatLng(LatLng latLng) {
        q_2.m(latLng, "latLng must not be null");

        try {
            return new CameraUpdateWrapper(getFactory().z0(latLng));
        } catch (RemoteException e) {
            // Rethrown unchecked so callers need no try block for remote failures.
            throw new RuntimeRemoteException(e);
        }
    }

    public static CameraUpdateWrapper newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        q_2.m(bounds, "bounds must not be null");

        try {
            return new CameraUpdateWrapper(getFactory().K(bounds, width, height, padding));
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public static CameraUpdateWrapper newLatLngZoom(LatLng latLng, float zoom) {
        q_2.m(latLng, "latLng must not be null");

        try {
            return new CameraUpdateWrapper(getFactory().c1(latLng, zoom));
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public static void setFactory(L2.a_2 factory) {
        CameraUpdates.factory = (L2.a_2)q_2.l(factory);
    }

    private static L2.a_2 getFactory() {
        return (L2.a_2)q_2.m(factory, "CameraUpdateFactory is not initialized");
    }
}
