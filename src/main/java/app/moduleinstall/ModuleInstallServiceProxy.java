/*
 * Writes call arguments into a parcel obtained from r() and sends it with t() under a transaction
 * code. Each method writes its arguments in a fixed order.
 */
package app.moduleinstall;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public final class ModuleInstallServiceProxy extends x2.a_2 implements IInterface {
    ModuleInstallServiceProxy(IBinder remote) {
        super(remote, "com.google.android.gms.common.moduleinstall.internal.IModuleInstallService");
    }

    /**
     * Code 1 writes the callbacks and then the request.
     */
    public final void requestModuleInstall(ModuleInstallCallbacks callbacks, ModuleFeatureRequest request) {
        Parcel parcel = r();
        x2.c_2.d(parcel, callbacks);
        x2.c_2.c(parcel, request);
        this.t(1, parcel);
    }

    /**
     * Code 2 writes the callbacks, the request and then the checker; InstallCall passes null for
     * the checker.
     */
    public final void requestModuleInstallWithOptions(ModuleInstallCallbacks callbacks, ModuleFeatureRequest request, ArrivalChecker checker) {
        Parcel parcel = r();
        x2.c_2.d(parcel, callbacks);
        x2.c_2.c(parcel, request);
        x2.c_2.d(parcel, checker);
        this.t(2, parcel);
    }
}
