/*
 * Caches the screen density of the first activity passed to init, returning 1 until then or if
 * reading it throws; later init calls, even after a failure, change nothing.
 */
package app.net2;

import logging.Logger2;

import android.app.Activity;

public abstract class DisplayDensity {
    private static float density = 1;
    private static boolean initialized;

    public static float getDensity() {
        return density;
    }

    public static void init(Activity activity) {
        if (initialized) {
            return;
        }

        try {
            density = activity.getResources().getDisplayMetrics().density;
        } catch (Exception e) {
            Logger2.logError(e);
        }

        initialized = true;
    }
}
