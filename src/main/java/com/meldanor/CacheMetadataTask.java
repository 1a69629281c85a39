/*
 * Builds TrackMetadata for one track URI on a background thread and hands it to the InfoTask
 * listener, or null when the retriever fails.
 */
package com.meldanor;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the TrackMetadata of a remote (http or https) or local track file.
 */
final class CacheMetadataTask extends InfoTask<String>
{
	CacheMetadataTask(Listener listener)
	{
		super(listener);
	}

	@Override protected Object doInBackground(String... uris)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			if (uris[0].startsWith("http://") || uris[0].startsWith("https://"))
			{
				retriever.setDataSource(uris[0], new HashMap<String, String>());
			}
			else
			{
				retriever.setDataSource(uris[0]);
			}
			return new TrackMetadata(retriever);
		}
		catch (RuntimeException e)
		{
			return null;
		}
		finally
		{
			TrackMetadata.release(retriever);
		}
	}
}
