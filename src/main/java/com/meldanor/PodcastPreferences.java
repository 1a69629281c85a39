package com.meldanor;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Player settings kept in the app's default shared preferences.
 */
final class PodcastPreferences
{
	private static final String KEY_PLAYER_TYPE = "player_type";

	private PodcastPreferences()
	{
	}

	/**
	 * The saved player type, STREAM by default.
	 */
	static PlayerType getPlayerType(Context context)
	{
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
	}
}
