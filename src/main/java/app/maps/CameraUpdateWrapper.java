/*
 * Holds the IObjectWrapper camera update made by CameraUpdates; the constructor rejects null with
 * NullPointerException, so getCameraUpdate never returns null.
 */
package app.maps;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.dynamic.IObjectWrapper;

public final class CameraUpdateWrapper {
    private final IObjectWrapper cameraUpdate;

    CameraUpdateWrapper(IObjectWrapper cameraUpdate) {
        this.cameraUpdate = Preconditions.checkNotNull(cameraUpdate);
    }

    public final IObjectWrapper getCameraUpdate() {
        return this.cameraUpdate;
    }
}
