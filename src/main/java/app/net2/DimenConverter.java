package app.net2;

import android.content.Context;

public abstract class DimenConverter {
    /** dp to whole pixels with the context's display density, rounded to the nearest pixel. */
    public static int dp(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
