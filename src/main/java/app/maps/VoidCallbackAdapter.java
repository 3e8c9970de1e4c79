/*
 * Forwards each zzb call from the p_2 base to the stored PopupListener's a method.
 */
package app.maps;

import L2.p_2;

final class VoidCallbackAdapter extends p_2 {
    final CameraListeners.PopupListener callback;

    VoidCallbackAdapter(CameraListeners listeners, CameraListeners.PopupListener listener) {
        this.callback = listener;
    }

    @Override
    public final void zzb() {
        this.callback.a();
    }
}
