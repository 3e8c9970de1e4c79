/*
 * Builds camera updates through a single static ICameraUpdateFactoryDelegate and wraps each result
 * in a CameraUpdateWrapper. setFactory must run before any new* method; until then getFactory
 * throws NullPointerException with "CameraUpdateFactory is not initialized". Each method rejects a
 * null argument first, then turns a RemoteException from the delegate into the unchecked
 * RuntimeRemoteException.
 */
package app.maps;

import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.RuntimeRemoteException;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;

public abstract class CameraUpdates {
    private static ICameraUpdateFactoryDelegate factory = null;

    public static CameraUpdateWrapper newLatLng(LatLng latLng) {
        Preconditions.checkNotNull(latLng, "latLng must not be null");

        try {
            return new CameraUpdateWrapper(getFactory().newLatLng(latLng));
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    /**
     * width, height and padding go to newLatLngBoundsWithSize unchanged; no range check happens
     * here.
     */
    public static CameraUpdateWrapper newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        Preconditions.checkNotNull(bounds, "bounds must not be null");

        try {
            return new CameraUpdateWrapper(getFactory().newLatLngBoundsWithSize(bounds, width, height, padding));
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public static CameraUpdateWrapper newLatLngZoom(LatLng latLng, float zoom) {
        Preconditions.checkNotNull(latLng, "latLng must not be null");

        try {
            return new CameraUpdateWrapper(getFactory().newLatLngZoom(latLng, zoom));
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public static void setFactory(ICameraUpdateFactoryDelegate factory) {
        // Null is rejected, so once set the factory can be replaced but never cleared back to
        // null.
        CameraUpdates.factory = Preconditions.checkNotNull(factory);
    }

    private static ICameraUpdateFactoryDelegate getFactory() {
        return Preconditions.checkNotNull(factory, "CameraUpdateFactory is not initialized");
    }
}
