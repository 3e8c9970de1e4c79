/*
 * Maps an activity's requested orientation to a code: 2 for reverse landscape, 1 for landscape, 0
 * for portrait, and -1 for anything else, such as unspecified or sensor.
 */
package app.net2;

import android.app.Activity;
import android.content.pm.ActivityInfo;

public abstract class OrientationUtils {
    public static int getOrientationCode(Activity activity) {
        if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
            return 2;

        } else if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            return 1;
        } else if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            return 0;
        } else

            return -1;

    }
}
