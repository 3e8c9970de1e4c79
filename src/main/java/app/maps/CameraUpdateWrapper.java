package app.maps;

import l2.q_2;

public final class CameraUpdateWrapper {
    private final u2.b_2 cameraUpdate;

    /**
     * Package-private, so only code in app.maps can create instances.
     */
    CameraUpdateWrapper(u2.b_2 cameraUpdate) {
        this.cameraUpdate = (u2.b_2) q_2.l(cameraUpdate);
    }

    public final u2.b_2 getCameraUpdate() {
        return this.cameraUpdate;
    }
}
