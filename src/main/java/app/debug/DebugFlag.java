package app.debug;

/**
 * Debug switches of this build, in the style of app.feature.FeatureFlag. A release build keeps
 * them off.
 */
public enum DebugFlag {
    DEBUG_SHOW_ROUTE_RECORD_LOG(false);

    final boolean enabled;

    DebugFlag(boolean enabled) {
        this.enabled = enabled;
    }
}
