package com.meldanor;

import android.content.Context;

/**
 * Names of the app's activities.
 */
final class ActivityNames
{
	private ActivityNames()
	{
	}

	/**
	 * The entry at index of activity_000_classes, or the app's label when the index is not valid.
	 */
	static String getName(Context context, int index)
	{
		String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
		if (index >= 0 && index < names.length)
		{
			return names[index];
		}
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
