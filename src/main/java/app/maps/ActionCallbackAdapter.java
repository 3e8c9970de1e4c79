/*
 * Forwards each zzb call from the r_2 base to the stored Failure callback's a method.
 */
package app.maps;

import L2.r_2;

final class ActionCallbackAdapter extends r_2 {
    final CameraListeners.Failure callback;

    ActionCallbackAdapter(CameraListeners listeners, CameraListeners.Failure failure) {
        this.callback = failure;
    }

    @Override
    public final void zzb() {
        this.callback.a();
    }
}
