/*
 * Handles the onInstallState reply by forwarding the status, the response and the stored S2.i_2
 * object to k2.k_2.c; every other callback method keeps the adapter's throwing behavior.
 */
package app.moduleinstall;

import com.google.android.gms.common.api.Status;

final class InstallCallback extends ModuleInstallCallbackAdapter {
      final S2.i_2 callback;

      InstallCallback(ModuleInstallApi api, S2.i_2 taskSource) {
         this.callback = taskSource;
      }

      @Override
      public final void onInstallState(Status status, o2.g_2 response) {
         k2.k_2.c(status, response, this.callback);
      }
   }
