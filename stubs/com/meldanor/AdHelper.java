package com.meldanor;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service. Ads come from an outside network that this app can't reach here,
 * so it loads none and leaves the ad container empty.
 */
final class AdHelper
{
	static void loadAds(Activity activity, LinearLayout layout)
	{
	}

	static void resetAdState()
	{
	}
}
