package com.meldanor;

/**
 * The statuses that the playlist manager keeps in its shared preferences and broadcasts.
 */
public enum PlaylistManagerStatus
{
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
