/*
 * Runs download requests one at a time on the IntentService worker, writing FROM_URI into TO_PATH
 * plus .part and renaming that file on success. Cancel intents are read on the main thread in
 * onStartCommand and recorded in cancelTimes, which the worker checks before starting and after
 * each read.
 */
package com.meldanor;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a file to TO_PATH and broadcasts DOWNLOADING, PROGRESS and then DOWNLOADED, CANCELLED
 * or ERROR, each with the request's extras. A cancelled or failed download leaves no file.
 */
public class FileDownloader extends IntentService
{
	private static final String ACTION_CANCEL = "com.meldanor.FileDownloader.action.CANCEL";
	private static final String EXTRA_FROM_URI = "com.meldanor.extra.FROM_URI";
	private static final String EXTRA_TIMESTAMP = "com.meldanor.extra.TIMESTAMP";
	private static final String DOWNLOADED = "DOWNLOADED";
	private static final String CANCELLED = "CANCELLED";

	/**
	 * The latest cancel time of each URI, set on the main thread and read by the worker between
	 * chunks. It cancels the requests made before it.
	 */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs before the intent is queued, so a cancel lands while an earlier download is
		// still in progress; a cancel without TIMESTAMP cancels every request for that URI stamped
		// up to now.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			if (fromUri != null) {
				cancelTimes.put(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
			}
		}
		// The CANCEL intent is still queued, and onHandleIntent skips it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A request is cancelled when the cancel time recorded for its URI is at least its own
	 * TIMESTAMP: a request stamped 1000 is stopped by a cancel stamped 1000 or 1200, but not by
	 * one stamped 900.
	 */
	private boolean isCancelled(Intent request)
	{
		final Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA_FROM_URI));
		return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA_TIMESTAMP, 0);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Cancels were already applied in onStartCommand, so here they are dropped without a
		// broadcast.
		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		final String toPath = intent.getStringExtra("com.meldanor.extra.TO_PATH");
		// A request that is already cancelled keeps this value and touches neither the network nor
		// any file.
		String outcome = CANCELLED;
		String errorMessage = null;
		if (!isCancelled(intent)) {
			broadcast(createBroadcast("DOWNLOADING", intent));
			File partFile = new File(toPath + ".part");
			try {
				outcome = download(intent, new File(toPath), partFile);
			} catch (IOException exc) {
				outcome = "ERROR";
				// Some IOExceptions carry no message; toString still names the exception class.
				errorMessage = exc.getMessage() != null ? exc.getMessage() : exc.toString();
			}
			// Any outcome but DOWNLOADED, including a cancel mid-transfer, removes the partial
			// file.
			if (!DOWNLOADED.equals(outcome)) {
				partFile.delete();
			}
		}
		Intent result = createBroadcast(outcome, intent);
		if (errorMessage != null) {
			result.putExtra("com.meldanor.extra.ERROR_MESSAGE", errorMessage);
		}
		broadcast(result);
	}

	/**
	 * Fetches FROM_URI into partFile, then moves it to file; an existing file is kept unless
	 * OVERWRITE is set.
	 */
	private String download(Intent intent, File file, File partFile) throws IOException
	{
		// An existing target counts as downloaded, without connecting, unless OVERWRITE is true.
		if (file.exists() && !intent.getBooleanExtra("com.meldanor.extra.OVERWRITE", false)) {
			return DOWNLOADED;
		}
		URLConnection connection = new URL(intent.getStringExtra(EXTRA_FROM_URI)).openConnection();
		final String accept = intent.getStringExtra("com.meldanor.extra.ACCEPT_HEADER");
		if (accept != null) {
			connection.setRequestProperty("Accept", accept);
		}
		connection.setConnectTimeout(30000);
		connection.setReadTimeout(30000);
		try (InputStream in = connection.getInputStream()) {
			final String contentType = connection.getContentType();
			final ArrayList<String> unacceptable =
			    intent.getStringArrayListExtra("com.meldanor.extra.UNACCEPTABLE_MIME_TYPES");
			// Only the media type before any parameters is compared, trimmed and lowercased, so
			// "Audio/MPEG; charset=x" matches the entry "audio/mpeg".
			if (contentType != null && unacceptable != null
					&& unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US))) {
				throw new IOException("Unacceptable content type: " + contentType);
			}
			// An unknown length of -1 is reported as 0.
			final long totalBytes = Math.max(connection.getContentLengthLong(), 0);
			long progressBytes = 0;
			long reportTime = 0;
			try (OutputStream out = new FileOutputStream(partFile)) {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					// A cancel stops the transfer within one 8192-byte chunk, and returning here
					// still closes both streams.
					if (isCancelled(intent)) {
						return CANCELLED;
					}
					out.write(buffer, 0, count);
					progressBytes += count;
					// Progress is broadcast at most every 500 ms; because reportTime starts at 0,
					// the first chunk always reports.
					if (System.currentTimeMillis() - reportTime >= 500) {
						reportTime = System.currentTimeMillis();
						Intent progress = createBroadcast("PROGRESS", intent);
						progress.putExtra("com.meldanor.extra.PROGRESS_BYTES", progressBytes);
						progress.putExtra("com.meldanor.extra.TOTAL_BYTES", totalBytes);
						broadcast(progress);
					}
				}
			}
		}
		// The old file is deleted first so the rename meets no existing target.
		file.delete();
		if (!partFile.renameTo(file)) {
			throw new IOException("Unable to write " + file.getPath());
		}
		return DOWNLOADED;
	}

	private Intent createBroadcast(String name, Intent request)
	{
		Intent intent = new Intent("com.meldanor.FileDownloader.broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		return intent;
	}

	private void broadcast(Intent intent)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
