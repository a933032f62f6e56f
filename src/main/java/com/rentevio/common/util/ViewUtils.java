package com.rentevio.common.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;

import java.util.Locale;

public class ViewUtils {
	/**
	 * The drawable tinted with the colour state list, so it follows the view's state.
	 */
	public static Drawable getTintedDrawable (Context context, int drawableRes, int colorRes) {
		Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, drawableRes).mutate());
		DrawableCompat.setTintList(drawable, ContextCompat.getColorStateList(context, colorRes));
		return drawable;
	}

	/**
	 * HH:mm:ss, e.g. 75000 gives 00:01:15.
	 */
	public static String formatTime (int millis) {
		int seconds = millis / 1000;
		return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}
}
