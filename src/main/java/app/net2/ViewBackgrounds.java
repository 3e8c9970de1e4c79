/*
 * Builds GradientDrawable backgrounds, either bordered rectangles with rounded corners or ovals,
 * and sets them on views, some methods also setting text, text size and text colour. Colours
 * arrive as hex strings for Color.parseColor, which throws IllegalArgumentException on text it
 * cannot parse, as colour ints, or as colour resources. Depending on the method, corner radii are
 * scaled by display density through buildBackground, by GlobalState.scaleFactor, or not at all.
 */
package app.net2;

import androidx.core.content.ContextCompat;
import com.zalsalix.onedrv.onedrive.R;

import app.state.GlobalState;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

public abstract class ViewBackgrounds {

    /**
     * Pairs a text colour with a background colour; the string constructor parses both hex values.
     */
    private static class ColorPair {
        int textColor;
        int backgroundColor;

        ColorPair(int textColor, int backgroundColor) {
            this.textColor = textColor;
            this.backgroundColor = backgroundColor;
        }

        ColorPair(String textColorHex, String backgroundColorHex) {
            this.textColor = Color.parseColor(textColorHex);
            this.backgroundColor = Color.parseColor(backgroundColorHex);
        }
    }


    /**
     * Passes the fill as the stroke colour too, so the 6-pixel border blends into the fill.
     */
    private static GradientDrawable createBackground(Context context, int fillColor, int radius) {
        return buildBackground(context, fillColor, fillColor, radius);
    }

    private static GradientDrawable buildBackground(Context context, int fillColor, int strokeColor, int radiusDp) {
        try {
            GradientDrawable background = new GradientDrawable();
            // The radius is given in dp and becomes pixels through density: radius 8 at density
            // 2.0 gives 16 px.
            float radiusPx = radiusDp * context.getResources().getDisplayMetrics().density;
            background.setShape(GradientDrawable.RECTANGLE);
            // The stroke width of 6 is in raw pixels and is not scaled.
            background.setStroke(6, strokeColor);
            background.setColor(fillColor);
            background.setCornerRadius(radiusPx);
            return background;
        } catch (NullPointerException e) {
            e.printStackTrace();
            GradientDrawable background = new GradientDrawable();
            background.setShape(GradientDrawable.RECTANGLE);
            background.setStroke(6, strokeColor);
            background.setColor(fillColor);
            background.setCornerRadius(radiusDp);
            return background;
        }
    }

    /**
     * Type 1 takes resource colours, or fixed hex values when context is null. Types 2 to 7 and 11
     * have fixed pairs, and any other value, such as 0 or 9, gets the default pair.
     */
    static ColorPair getStyleForType(Context context, int type) {
        switch (type) {
            case 1:
                if (context == null) return new ColorPair("#FFFFFF", "#007AFF");
                return new ColorPair(ContextCompat.getColor(context, R.color.ivory_white), ContextCompat.getColor(context, R.color.trans_blue_30));
            case 2:
                return new ColorPair("#000000", "#F4F4F4");
            case 3:
                return new ColorPair("#FFFFFF", "#007AFF");
            case 4:
                return new ColorPair("#000000", "#D0D0D0");
            case 5:
                return new ColorPair("#000000", "#82D72D");
            case 6:
                return new ColorPair("#FFFFFF", "#D2050B");
            case 7:
                return new ColorPair("#FFFFFF", "#99D9EA");
            case 11:
                return new ColorPair("#FFFFFF", "#F68A29");
            default:
                return new ColorPair("#FFFFFF", "#4F4F4F");
        }
    }

    public static void applyBackgroundColors(Context context, View view, String bgColor, String borderColor, int radius) {
        ColorPair colors = new ColorPair(
                android.graphics.Color.parseColor(borderColor),
                android.graphics.Color.parseColor(bgColor)
        );

        // Both strings are parsed, so either can throw, but only bgColor reaches the drawable, as
        // both fill and border.
        view.setBackground(createBackground(context, colors.backgroundColor, radius));
    }

    public static void applyStyledText(Context context, TextView view, int type, int radius, int fontSize, String text) {
        // The text colour comes from the type's pair, and the background uses the pair's colour
        // for both fill and border; fontSize is in sp.
        ColorPair colors = getStyleForType(context, type);

        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        view.setTextColor(colors.textColor);
        view.setBackground(createBackground(context, colors.backgroundColor, radius));
    }

    public static void applyStyledTextColors(Context context, TextView view, String bgColor, String borderColor, int radius, int fontSize, String text) {
        ColorPair colors = new ColorPair(
                android.graphics.Color.parseColor(borderColor),
                android.graphics.Color.parseColor(bgColor)
        );

        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        // The parsed borderColor string is what becomes the text colour here.
        view.setTextColor(colors.textColor);
        view.setBackground(createBackground(context, colors.backgroundColor, radius));
    }

    public static void applyTextAndBackground(Context context, TextView view, String bgColor, String borderColor, String textColor, int radius, int textSize) {
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        view.setTextColor(Color.parseColor(textColor));
        // Unlike the other text methods, the border gets its own colour, and the text itself is
        // left unchanged.
        view.setBackground(buildBackground(context, Color.parseColor(bgColor), Color.parseColor(borderColor), radius));
    }

    public static void applyBackgroundColor(Context context, View view, String bgColor, int radius) {
        // The radius is in dp and is scaled by density through createBackground.
        view.setBackground(createBackground(context, Color.parseColor(bgColor), radius));
    }

    public static void setOvalBackground(View view, String bgColor, String borderColor) {
        GradientDrawable grad = new GradientDrawable();
        // No corner radius is set because the shape is an oval; the border is 6 raw pixels.
        int borderStrokeWidth = 6;
        int borderStrokeColor = Color.parseColor(borderColor);
        grad.setShape(GradientDrawable.OVAL);
        grad.setStroke(borderStrokeWidth, borderStrokeColor);
        grad.setColor(Color.parseColor(bgColor));
        view.setBackground(grad);
    }

    public static void setBackgroundWithResources(View view, int bgColorRes, int borderStrokeWidth, int borderColorRes, int cornerRadiusDp) {
        Context context = view.getContext();
        GradientDrawable grad = new GradientDrawable();
        grad.setShape(GradientDrawable.RECTANGLE);
        grad.setStroke(borderStrokeWidth, ResourceUtils.getColor(context, borderColorRes));
        grad.setColor(ResourceUtils.getColor(context, bgColorRes));
        // The radius is scaled by GlobalState.scaleFactor, not display density. The stroke width is
        // used as raw pixels.
        grad.setCornerRadius(cornerRadiusDp * GlobalState.scaleFactor);
        view.setBackground(grad);
    }

    public static void setStrokedBackgroundDp(View view, String bgColor, int borderStrokeWidth, String borderColor, int cornerRadiusDp) {
        GradientDrawable grad = new GradientDrawable();
        grad.setShape(GradientDrawable.RECTANGLE);
        grad.setStroke(borderStrokeWidth, Color.parseColor(borderColor));
        grad.setColor(Color.parseColor(bgColor));
        // Same scaling as setBackgroundWithResources, but the colours are hex strings and the
        // stroke width is raw pixels.
        grad.setCornerRadius(cornerRadiusDp * GlobalState.scaleFactor);
        view.setBackground(grad);
    }

    public static void setSolidBackground(View view, int color, int radius) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        // A zero stroke width draws no border, so the stroke colour has no visible effect; the
        // radius is in raw pixels.
        gradientDrawable.setStroke(0, color);
        gradientDrawable.setColor(color);
        gradientDrawable.setCornerRadius(radius);
        view.setBackground(gradientDrawable);
    }

    public static void setBackgroundWithStroke(View view, int bgColor, int borderWidth, int borderColor, int cornerRadius) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setStroke(borderWidth, borderColor);
        gradientDrawable.setColor(bgColor);
        // Every value, including the corner radius, is used as given: raw pixels and colour ints,
        // with no scaling.
        gradientDrawable.setCornerRadius(cornerRadius);
        view.setBackground(gradientDrawable);
    }

    public static void setStrokedBackground(View view, String bgColor, int strokeWidth, String strokeColor, int cornerRadiusPx) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        int borderColor = Color.parseColor(strokeColor);
        gradientDrawable.setStroke(strokeWidth, borderColor);
        gradientDrawable.setColor(Color.parseColor(bgColor));
        // Although the colours arrive as strings, nothing is scaled here: both the width and the
        // radius are raw pixels.
        gradientDrawable.setCornerRadius(cornerRadiusPx);
        view.setBackground(gradientDrawable);
    }

    public static void setRoundedBackground(View view, int borderColor, int borderWidth, int bgColor) {
        GradientDrawable gradientBg = new GradientDrawable();
        gradientBg.setShape(GradientDrawable.RECTANGLE);
        gradientBg.setStroke(borderWidth, borderColor);
        gradientBg.setColor(bgColor);
        // The fixed radius of 20 is scaled by GlobalState.scaleFactor.
        gradientBg.setCornerRadius(20 * GlobalState.scaleFactor);
        view.setBackground(gradientBg);
    }

}
