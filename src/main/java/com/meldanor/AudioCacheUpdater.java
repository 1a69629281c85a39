package com.meldanor;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME
 * and saves it, then broadcasts SAVED, CANCELLED or ERROR with the extras it was given.
 */
public class AudioCacheUpdater extends IntentService
{
	private static final int NOTIFICATION_ID = "AudioCacheUpdater".hashCode();
	/**
	 * Set when the service is stopped while it works.
	 */
	private volatile boolean cancelled;

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		startForeground(NOTIFICATION_ID, AudioCacheSaver.createNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		final String filename = intent.getStringExtra("com.meldanor.extra.AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra("com.meldanor.extra.KEY");
		final String path = intent.getStringExtra("com.meldanor.extra.PATH");
		String result = "ERROR";
		if (cancelled) {
			result = "CANCELLED";
		} else if ("com.meldanor.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
				&& filename != null && filename.length() > 0 && key != null && path != null) {
			try {
				// The registered map, else the saved file, else a new map.
				AudioCacheMap acm = AudioCacheService.getCacheMap(filename);
				if (acm == null) {
					try {
						acm = AudioCacheMap.load(this, filename);
					} catch (FileNotFoundException exc) {
						acm = new AudioCacheMap(null);
					}
				}
				acm.setPath(key, path);
				acm.setDownloaded(key, true);
				acm.setStatus(key, CacheItem.Status.DOWNLOADED);
				acm.save(this, filename);
				result = "SAVED";
			} catch (IOException | IllegalArgumentException exc) {
				exc.printStackTrace();
			}
		}
		stopForeground(true);
		Intent broadcast = new Intent("com.meldanor.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
