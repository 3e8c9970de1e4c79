package app.feature;

import androidx.appcompat.app.AppCompatDelegate;

public abstract class FeatureFlagChecker {

    public static boolean isEnabled(FeatureFlag flag) {
        return flag.enabled;
    }

    /** True when the app's night mode is set to dark. */
    public static boolean isDarkTheme() {
        return AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES;
    }
}
