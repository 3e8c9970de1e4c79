/*
 * Works like AvailabilityCall but for installs. c wraps the second argument in an InstallCallback
 * and sends the stored request through requestModuleInstallWithOptions, passing null in place of
 * an ArrivalChecker.
 */
package app.moduleinstall;

public final class InstallCall implements k2.i_2 {
    public final ModuleInstallApi api;
    public final ModuleFeatureRequest request;

    public InstallCall(ModuleInstallApi api, ModuleFeatureRequest request) {
        this.api = api;
        this.request = request;
    }

    @Override
    public final void c(Object o, Object taskSourceObject) {
        ModuleInstallClient client = (ModuleInstallClient) ((l2.c_2) o);
        S2.i_2 taskSource = (S2.i_2) taskSourceObject;
        InstallCallback callback = new InstallCallback(api, taskSource);
        ((ModuleInstallServiceProxy) client.D()).requestModuleInstallWithOptions(callback, this.request, null);
    }
}
