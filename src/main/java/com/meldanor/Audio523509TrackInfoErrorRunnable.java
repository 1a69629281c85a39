package com.meldanor;

import android.widget.Toast;

/**
 * Dismisses the track-info progress dialog and shows a long toast, with the owner as the toast's
 * Context.
 */
final class Audio523509TrackInfoErrorRunnable implements Runnable {
	
	final Audio523509 owner;
	
	Audio523509TrackInfoErrorRunnable(Audio523509 owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.removeDialog(Audio523509.DIALOG_TRACK_INFO_PROGRESS);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
