package com.meldanor;

/**
 * The cache state of one track.
 */
public class CacheItem
{
	public enum Status
	{
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	/**
	 * True while the file is in the cache folder.
	 */
	public boolean downloaded;
	public Status status = Status.NONE;
	/**
	 * The file's name in the cache folder, "" for none.
	 */
	public String fileName = "";
	/**
	 * The saved playback position in milliseconds.
	 */
	public int progress;

	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
