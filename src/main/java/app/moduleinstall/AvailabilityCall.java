/*
 * c casts its first argument to ModuleInstallClient and wraps the second in an
 * AvailabilityCallback. It then sends the stored ModuleFeatureRequest through the proxy from
 * client.D() with requestModuleInstall.
 */
package app.moduleinstall;

public final class AvailabilityCall implements k2.i_2 {
    public final ModuleInstallApi api;
    public final ModuleFeatureRequest request;

    public AvailabilityCall(ModuleInstallApi api, ModuleFeatureRequest request) {
        this.api = api;
        this.request = request;
    }

    @Override
    public final void c(Object o, Object taskSourceObject) {
        ModuleInstallClient client = (ModuleInstallClient) ((l2.c_2) o);
        S2.i_2 taskSource = (S2.i_2) taskSourceObject;
        AvailabilityCallback callback = new AvailabilityCallback(api, taskSource);
        ((ModuleInstallServiceProxy) client.D()).requestModuleInstall(callback, this.request);
    }
}
