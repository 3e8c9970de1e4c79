/*
 * Creates a ModuleInstallClient from the context, looper, settings, callbacks and listener given
 * to b. options must be an a_2.d_2.a_3 or null, or the cast throws ClassCastException.
 */
package app.moduleinstall;

import android.content.Context;
import android.os.Looper;

final class ModuleInstallClientBuilder extends com.google.android.gms.common.api.a_2.a_3 {
    @Override
    public final com.google.android.gms.common.api.a_2.f_2 b(Context context, Looper looper, l2.e_2 settings, Object options,
            k2.c_2 callbacks, k2.h_2 listener) {
        options = (com.google.android.gms.common.api.a_2.d_2.a_3) options;
        return new ModuleInstallClient(context, looper, settings, callbacks, listener);
    }
}
