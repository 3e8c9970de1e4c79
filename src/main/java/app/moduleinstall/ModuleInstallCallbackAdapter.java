/*
 * Gives default versions of all four callback methods, each throwing
 * UnsupportedOperationException. A subclass overrides only the reply it expects, so any other
 * reply dispatched to it throws.
 */
package app.moduleinstall;

import com.google.android.gms.common.api.Status;

public abstract class ModuleInstallCallbackAdapter extends ModuleInstallCallbackStub {
    @Override
    public void onStatus(Status status) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onAvailability(Status status, o2.b_2 response) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onInstallState(Status status, o2.g_2 response) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onInstallResult(Status status, o2.e_2 response) {
        throw new UnsupportedOperationException();
    }
}
