/*
 * Runs as the info task's callback for one audio item, with both the owner and the item fixed at
 * construction.
 */
package com.meldanor;

/**
 * Fills the owner's track-info fields from the fetched details, then dismisses the progress dialog
 * and shows the track-info dialog.
 */
final class Audio523509TrackInfoReadyListener implements InfoTask.Listener {
	
	final Audio523509 owner;
	final AudioItem item;
	
	Audio523509TrackInfoReadyListener(Audio523509 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onInfoReady(Object result) {
		// The result must be a TrackMetadata or null, because any other type throws a
		// ClassCastException here.
		final TrackMetadata trackInfo = (TrackMetadata) result;
		owner.removeDialog(Audio523509.DIALOG_TRACK_INFO_PROGRESS);
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			// A null result leaves these fields blank, so they don't carry values from an earlier
			// track.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The shoutcast field is cleared on every path of this callback.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;				
		owner.showDialog(Audio523509.DIALOG_TRACK_INFO);
	}

}
