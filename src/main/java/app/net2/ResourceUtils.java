/*
 * Thin wrappers that resolve a color, drawable or string resource id against a Context.
 * getDrawable passes a null theme, and getFormattedString fills the string's format arguments.
 */
package app.net2;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

public abstract class ResourceUtils {

	public static int getColor(Context context, int resId) {
		return  ContextCompat.getColor(context, resId);
	}

	public static Drawable getDrawable(Context context, int resId) {
		return  ResourcesCompat.getDrawable(context.getResources(), resId, null);
	}

	public static String getString(Context context, int resId) {
		return context.getString(resId);
	}

	public static String getFormattedString(Context context, int resId, Object... args) {
		return context.getString(resId, args);
	}
}
