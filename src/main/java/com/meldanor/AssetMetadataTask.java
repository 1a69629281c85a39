/*
 * Runs as an InfoTask over a single asset descriptor: the background step points a
 * MediaMetadataRetriever at the asset's byte range and wraps it in TrackMetadata, returning null
 * when the retriever throws.
 */
package com.meldanor;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the TrackMetadata of a bundled track's asset, then closes the asset.
 */
final class AssetMetadataTask extends InfoTask<AssetFileDescriptor>
{
	AssetMetadataTask(Listener listener)
	{
		super(listener);
	}

	@Override protected Object doInBackground(AssetFileDescriptor... files)
	{
		AssetFileDescriptor fd = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			return new TrackMetadata(retriever);
		}
		catch (RuntimeException e)
		{
			return null;
		}
		finally
		{
			TrackMetadata.release(retriever);
			// Closing happens in the finally block, so the descriptor is closed on failure too; a
			// close error is only logged, so it never replaces the result.
			try
			{
				fd.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
}
