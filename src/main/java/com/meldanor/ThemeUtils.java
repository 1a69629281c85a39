package com.meldanor;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads colors and styles from the current theme.
 */
final class ThemeUtils
{
	/**
	 * The color the theme attribute gives, or -1 when it gives none.
	 */
	static int resolveColor(Context context, int attr)
	{
		return resolveColor(context, attr, -1);
	}

	/**
	 * The resource id the theme attribute points to, or 0 when none.
	 */
	static int resolveThemeAttr(Context context, int attr)
	{
		TypedArray typedArray = context.obtainStyledAttributes(new int[] {attr});
		int resourceId = typedArray.getResourceId(0, 0);
		typedArray.recycle();
		return resourceId;
	}

	/**
	 * The context's theme with the style laid over it.
	 */
	static Context resolveStyle(Context context, int styleId)
	{
		return new ContextThemeWrapper(context, styleId);
	}

	/**
	 * The icon color of a style from resolveStyle.
	 */
	static int getIconColor(Context style)
	{
		return resolveColor(style, R.attr.colorControlNormal, -1);
	}

	/**
	 * The activated tint of a style from resolveStyle, or the fallback.
	 */
	static int getActiveTint(Context style, int fallback)
	{
		return resolveColor(style, R.attr.colorControlActivated, fallback);
	}

	private static int resolveColor(Context context, int attr, int fallback)
	{
		TypedArray typedArray = context.obtainStyledAttributes(new int[] {attr});
		int color = typedArray.getColor(0, fallback);
		typedArray.recycle();
		return color;
	}
}
