/*
 * Forwards each k(int) call from the t_2 base to the stored Success callback's a method with the
 * same int.
 */
package app.maps;

import L2.t_2;

final class IntCallbackAdapter extends t_2 {
    final CameraListeners.Success callback;

    IntCallbackAdapter(CameraListeners listeners, CameraListeners.Success success) {
        this.callback = success;
    }

    @Override
    public final void k(int i) {
        this.callback.a(i);
    }
}
