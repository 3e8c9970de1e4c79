package app.binder;

import com.google.android.gms.common.Feature;

public abstract class TelemetryFeatures {
    /**
     * Declares one client-telemetry feature at version 1 and a one-element array holding it.
     */
    public static final Feature TELEMETRY_FEATURE = new Feature("CLIENT_TELEMETRY", 1L);
    public static final Feature[] TELEMETRY_FEATURES = {TELEMETRY_FEATURE};
}
