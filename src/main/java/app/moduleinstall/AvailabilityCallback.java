/*
 * Handles the onAvailability reply by passing the status, the response and the stored S2.i_2
 * object to k2.k_2.c; every other callback method keeps the adapter's throwing behavior.
 */
package app.moduleinstall;

import com.google.android.gms.common.api.Status;

final class AvailabilityCallback extends ModuleInstallCallbackAdapter {
    final S2.i_2 callback;

    AvailabilityCallback(ModuleInstallApi api, S2.i_2 taskSource) {
        this.callback = taskSource;
    }

    @Override
    public final void onAvailability(Status status, o2.b_2 response) {
        k2.k_2.c(status, response, callback);
    }
}
