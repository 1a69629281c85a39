package com.meldanor;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app's private file of that name, and
 * broadcasts SAVED, CANCELLED or ERROR.
 */
public class AudioCacheSaver extends IntentService
{
	private static final int NOTIFICATION_ID = "AudioCacheSaver".hashCode();
	/**
	 * Set when the service is stopped while it works.
	 */
	private volatile boolean cancelled;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/**
	 * The notification of a cache service started in the foreground.
	 */
	static Notification createNotification(Context context)
	{
		return new NotificationCompat.Builder(context, "audio_cache")
		    .setSmallIcon(android.R.drawable.stat_sys_download)
		    .setOngoing(true)
		    .build();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		startForeground(NOTIFICATION_ID, createNotification(this));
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
		final String filename = intent.getStringExtra("com.meldanor.extra.FILENAME");
		final AudioCacheMap acm = AudioCacheService.getCacheMap(filename);
		String result = "ERROR";
		if (cancelled) {
			result = "CANCELLED";
		} else if (acm != null) {
			try {
				acm.save(this, filename);
				result = "SAVED";
			} catch (IOException exc) {
				exc.printStackTrace();
			}
		}
		stopForeground(true);
		Intent broadcast = new Intent("com.meldanor.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.meldanor.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
