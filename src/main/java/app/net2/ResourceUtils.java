package app.net2;

import C.a_2;
import D.h_2;

import android.content.Context;
import android.graphics.drawable.Drawable;

public abstract class ResourceUtils {

	public static int getColor(Context context, int resId) {
		return  a_2.c(context, resId);
	}

	public static Drawable getDrawable(Context context, int resId) {
		return  h_2.e(context.getResources(), resId, null);
	}

	public static String getString(Context context, int resId) {
		return context.getString(resId);
	}

	public static String getFormattedString(Context context, int resId, Object... args) {
		return context.getString(resId, args);
	}
}
