/*
 * Turns incoming transactions into calls on the ModuleInstallCallbacks methods. y1 picks a method
 * by transaction code and reads a Status from the data parcel, plus a response object for codes
 * 1–3. It then calls x2.c_2.b on the parcel and invokes the chosen method.
 */
package app.moduleinstall;

import android.os.Parcel;

import com.google.android.gms.common.api.Status;

public abstract class ModuleInstallCallbackStub extends x2.b_2 implements ModuleInstallCallbacks {
    public ModuleInstallCallbackStub() {
        super("com.google.android.gms.common.moduleinstall.internal.IModuleInstallCallbacks");
    }

    @Override
    protected final boolean y1(int code, Parcel data, Parcel reply, int flags) {
        // Codes map as 1 to onAvailability, 2 to onInstallState, 3 to onInstallResult and 4 to
        // onStatus; any other code returns false, and each handled code returns true.
        if (code != 1) {
            if (code != 2) {
                if (code != 3) {
                    if (code != 4) {
                        return false;
                    } else {
                        Status status1 = (Status) x2.c_2.a(data, Status.CREATOR);
                        x2.c_2.b(data);
                        this.onStatus(status1);
                    }
                } else {
                    Status status2 = (Status) x2.c_2.a(data, Status.CREATOR);
                    o2.e_2 response = (o2.e_2) x2.c_2.a(data, o2.e_2.CREATOR);
                    x2.c_2.b(data);
                    this.onInstallResult(status2, response);
                }
            } else {
                Status status3 = (Status) x2.c_2.a(data, Status.CREATOR);
                o2.g_2 response = (o2.g_2) x2.c_2.a(data, o2.g_2.CREATOR);
                x2.c_2.b(data);
                this.onInstallState(status3, response);
            }
        } else {
            Status status = (Status) x2.c_2.a(data, Status.CREATOR);
            o2.b_2 response = (o2.b_2) x2.c_2.a(data, o2.b_2.CREATOR);
            x2.c_2.b(data);
            onAvailability(status, response);
        }

        return true;
    }
}
