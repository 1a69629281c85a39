package com.meldanor;

/**
 * A request for a live stream's track info.
 */
interface TrackInfoRequest
{
	interface Listener
	{
		void onTrackInfo(StreamMetadata trackInfo);

		void onError(String response, int responseCode);
	}
}
