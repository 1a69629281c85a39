package com.meldanor;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private cache file FILENAME, registers its map under that name and broadcasts
 * LOADED, FILE_NOT_FOUND, CANCELLED or ERROR, echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
	/**
	 * Set when the service is stopped while it works.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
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
		String result = "ERROR";
		if (filename != null && filename.length() > 0) {
			try {
				AudioCacheMap acm = AudioCacheMap.load(this, filename);
				if (cancelled) {
					result = "CANCELLED";
				} else {
					AudioCacheService.registerCacheMap(filename, acm);
					result = "LOADED";
				}
			} catch (FileNotFoundException exc) {
				result = "FILE_NOT_FOUND";
			} catch (IOException | IllegalArgumentException exc) {
				exc.printStackTrace();
			}
		}
		Intent broadcast = new Intent("com.meldanor.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.meldanor.extra.FILENAME", filename);
		broadcast.putExtra("com.meldanor.extra.MERGE_AND_DELETE",
		    intent.getBooleanExtra("com.meldanor.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
