package coloralpha;

import android.content.Context;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.resources.MaterialAttributes;
import com.zalsalix.onedrv.onedrive.R;

public class ColorAlphaAdjuster {
    /**
     * Fixed overlay alpha: 255 * 0.02 = 5.1, rounded to 5.
     */
    private static final int OVERLAY_ALPHA = (int) Math.round(255 * 0.02);

    private final boolean enabled;
    private final int tint;
    private final int overlayColor;
    private final int surfaceColor;
    private final float density;

    public ColorAlphaAdjuster(Context context) {
        this(
                MaterialAttributes.resolveBoolean(context, R.attr.elevationOverlayEnabled, false),
                MaterialColors.getColor(context, R.attr.elevationOverlayColor, 0),
                MaterialColors.getColor(context, R.attr.elevationOverlayAccentColor, 0),
                MaterialColors.getColor(context, R.attr.colorSurface, 0),
                context.getResources().getDisplayMetrics().density
        );
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * The input's own alpha is replaced by 255 before comparing, so only the other channels decide
     * the match.
     */
    private boolean matchesSurfaceColor(int color) {
        return ColorUtils.setAlphaComponent(color, 255) == surfaceColor;
    }

    /**
     * 依螢幕密度與調整強度計算疊加比例（最大為 1）。
     */
    public float computeFactor(float percentage) {
        // A zero or negative density or percentage gives factor 0, and then adjustColor adds no
        // overlay.
        float density = this.density;
        if (density <= 0.0f || percentage <= 0.0f) {
            return 0;
        }
        // Example: percentage 10, density 2 gives (log1p(5) * 4.5 + 2) / 100, about 0.10.
        return Math.min((((float) Math.log1p(percentage / density)) * 4.5f + 2.0f) / 100.0f, 1.0f);
    }

    /**
     * 根據原始顏色與調整強度，計算最終應使用的顏色。
     */
    public int adjustColor(int color, float percentage) {
        float factor = computeFactor(percentage);
        // The original alpha is kept here and put back at the end; blending works on an opaque
        // copy.
        int alpha = Color.alpha(color);
        int layered = MaterialColors.layer(
                ColorUtils.setAlphaComponent(color, 255),
                this.tint,
                factor
        );
        // The overlay is added only when some blending happened and an overlay color is set.
        if (factor > 0f && this.overlayColor != 0) {
            layered = MaterialColors.layer(
                    layered,
                    ColorUtils.setAlphaComponent(this.overlayColor, OVERLAY_ALPHA)
            );
        }
        return ColorUtils.setAlphaComponent(layered, alpha);
    }

    /**
     * 僅在啟用且顏色符合目標顏色時才調整，否則回傳原色。
     */
    public int adjustIfNeeded(int color, float percentage) {
        // Colors that are disabled or don't match come back unchanged, alpha included.
        if (!enabled || !matchesSurfaceColor(color)) {
            return color;
        }
        return adjustColor(color, percentage);
    }

    /**
     * 以指定設定建構。
     */
    public ColorAlphaAdjuster(boolean enabled, int tint, int overlayColor, int surfaceColor, float density) {
        this.enabled = enabled;
        this.tint = tint;
        this.overlayColor = overlayColor;
        this.surfaceColor = surfaceColor;
        this.density = density;
    }
}
