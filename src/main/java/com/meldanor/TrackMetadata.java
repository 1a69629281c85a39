package com.meldanor;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of a track's file; each is null when the file has none.
 */
final class TrackMetadata
{
	final String title;
	final String album;
	final String artist;
	final String year;

	/**
	 * Reads the tags of the retriever's data source.
	 */
	TrackMetadata(MediaMetadataRetriever retriever)
	{
		title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
	}

	static void release(MediaMetadataRetriever retriever)
	{
		try
		{
			retriever.release();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
