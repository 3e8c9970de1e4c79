package util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen size in pixels, read from the context's display metrics.
 */
public abstract class ScreenMetrics {

    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }
}
