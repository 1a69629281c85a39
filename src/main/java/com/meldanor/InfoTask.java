package com.meldanor;

import android.os.AsyncTask;

/**
 * Reads a track's info in the background and hands it to a listener on the main thread.
 */
abstract class InfoTask<P> extends AsyncTask<P, Void, Object>
{
	interface Listener
	{
		/**
		 * The result of the task, or null when it could not be read. Not called when cancelled.
		 */
		void onInfoReady(Object result);
	}

	private final Listener listener;

	InfoTask(Listener listener)
	{
		this.listener = listener;
	}

	@Override protected void onPostExecute(Object result)
	{
		listener.onInfoReady(result);
	}
}
