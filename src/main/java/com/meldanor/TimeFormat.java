package com.meldanor;

import java.util.Locale;

/**
 * Formats playback times.
 */
final class TimeFormat
{
	private TimeFormat()
	{
	}

	/**
	 * "m:ss", or "h:mm:ss" from an hour on; a negative time is "0:00".
	 */
	static String format(int ms)
	{
		int seconds = Math.max(ms, 0) / 1000;
		int hours = seconds / 3600;
		if (hours > 0)
		{
			return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
