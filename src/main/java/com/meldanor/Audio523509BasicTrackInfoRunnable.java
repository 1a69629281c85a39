package com.meldanor;

/**
 * Shows the track-info dialog with only the item's title and description. The other fields are
 * cleared so values from an earlier track are not shown.
 */
final class Audio523509BasicTrackInfoRunnable implements Runnable {
	
	final Audio523509 owner;
	final AudioItem item;
	
	Audio523509BasicTrackInfoRunnable(Audio523509 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void run() {
		owner.removeDialog(Audio523509.DIALOG_TRACK_INFO_PROGRESS);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;				
		owner.showDialog(Audio523509.DIALOG_TRACK_INFO);
	}

}
