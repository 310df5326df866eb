/*
 * Gives the share texts the app's name, read from the label's string resource when it has one and
 * from the label the package manager loads otherwise.
 */
package com.mivorio.dev781143.app1047138;

import android.content.Context;

/**
 * The app's name, as the share texts use it.
 */
final class AppInfo
{
	private AppInfo()
	{
	}

	// The string resource of the app's label, 0 when the label is not a resource.
	static int getAppNameResId(Context context)
	{
		return context.getApplicationInfo().labelRes;
	}

	// The string resId names, or the app's label when resId is no resource.
	static String getAppName(Context context, int resId)
	{
		// A labelRes of 0 means the label is not a resource, so the label is loaded from the
		// package manager instead.
		if (resId > 0)
			return context.getString(resId);
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
