/*
 * Formats play times for the clock labels, clamping negatives to zero and dropping leftover
 * milliseconds.
 */
package com.mivorio.dev781143.app1047138;

import java.util.Locale;

/**
 * Shows a play time in milliseconds as "m:ss", or as "h:mm:ss" from one hour up.
 */
final class TimeFormatter
{
	private TimeFormatter()
	{
	}

	static String format(int millisecs)
	{
		// For example, 3725999 ms gives 3725 s, shown as 1:02:05, and -5 gives 0:00.
		int seconds = Math.max(millisecs, 0) / 1000;
		int hours = seconds / 3600, minutes = seconds / 60 % 60;
		if (hours > 0)
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
