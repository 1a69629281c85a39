/*
 * Passes fetched stream metadata to the owner together with the stored item; on error codes -3 and
 * -1, it keeps the response text in the owner's lastBadHtml.
 */
package com.meldanor;

final class Audio523509TrackInfoListener implements TrackInfoRequest.Listener {
	
	final Audio523509 owner;
	final AudioItem item;
	
	Audio523509TrackInfoListener(Audio523509 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onTrackInfo(final StreamMetadata trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}
	
	@Override
	public void onError(String response, int responseCode) {
		switch (responseCode) {
			case -3:
			case -1:
				owner.lastBadHtml = response;
			break;
		}
	}

}
