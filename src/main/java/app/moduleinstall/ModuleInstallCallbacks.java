/*
 * Declares four reply methods, each taking a Status; three also take a response object, while
 * onStatus takes the Status alone.
 */
package app.moduleinstall;

import android.os.IInterface;

import com.google.android.gms.common.api.Status;

public interface ModuleInstallCallbacks extends IInterface {
    void onStatus(Status status);

    void onAvailability(Status status, o2.b_2 response);

    void onInstallState(Status status, o2.g_2 response);

    void onInstallResult(Status status, o2.e_2 response);
}
