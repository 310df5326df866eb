/*
 * Helpers that read attributes from a context's theme or a derived one: getThemeResId yields an id
 * that getTheme lays over the context theme, and that theme feeds getTextColor and
 * getInactiveColor. Every TypedArray is recycled in a finally block, so an exception while reading
 * still returns it to the pool.
 */
package com.mivorio.dev781143.app1047138;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours read from themes: the toolbar theme an attribute names, its text colour and the dimmer
 * colour of inactive icons.
 */
final class ThemeUtils
{
	private ThemeUtils()
	{
	}

	// The resource id of the theme or style that attr points to in the context's theme, 0 if none.
	static int getThemeResId(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true))
			return 0;
		// A resolved plain value such as a colour has no resource id, so it gives 0, the same as
		// an unresolved attribute.
		return value.type == TypedValue.TYPE_REFERENCE || value.resourceId != 0 ? value.resourceId : 0;
	}

	// The context's theme with the given style laid over it.
	static Resources.Theme getTheme(Context context, int themeResId)
	{
		Resources.Theme theme = context.getResources().newTheme();
		// Copying the context theme first keeps its attributes, and applyStyle with force true
		// then lets the style's values replace them.
		theme.setTo(context.getTheme());
		theme.applyStyle(themeResId, true);
		return theme;
	}

	// The theme's primary text colour (android:textColorPrimary).
	static int getTextColor(Resources.Theme theme)
	{
		TypedArray a = theme.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
		try
		{
			return a.getColor(0, Color.BLACK);
		}
		finally
		{
			a.recycle();
		}
	}

	// The active colour at the theme's alpha for disabled things (android:disabledAlpha).
	static int getInactiveColor(Resources.Theme theme, int activeColor)
	{
		TypedArray a = theme.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
		float alpha;
		try
		{
			alpha = a.getFloat(0, 0.5f);
		}
		finally
		{
			a.recycle();
		}
		// Only the alpha changes: opaque white (alpha 255) with disabledAlpha 0.5 gives alpha 128,
		// 127.5 rounded, with red, green and blue kept.
		return Color.argb(Math.round(Color.alpha(activeColor) * alpha), Color.red(activeColor), Color.green(activeColor), Color.blue(activeColor));
	}

	// The colour an attribute of the context's theme holds, such as colorPrimary.
	static int getThemeColor(Context context, int attr)
	{
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		try
		{
			// The result is transparent when the theme leaves the attribute unset.
			return a.getColor(0, Color.TRANSPARENT);
		}
		finally
		{
			a.recycle();
		}
	}
}
