package com.meldanor;

/**
 * Shows dialog 2 with only the item's title and description. The other fields are cleared so
 * values from an earlier track are not shown.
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
		owner.removeDialog(3);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;				
		owner.showDialog(2);
	}

}
