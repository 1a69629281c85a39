package com.meldanor;

/**
 * The audio cache as AudioCacheService offers it.
 */
public interface AudioCacheApi
{
	/**
	 * Told of each status change of a cached item.
	 */
	interface StatusListener
	{
		void onStatusChanged(String fromPath, CacheItem.Status status);
	}
}
