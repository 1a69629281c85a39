/*
 * Keeps an in-memory map of audio items keyed by source URI and coordinates four worker services
 * through intents: FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater. Each
 * worker reports back through local broadcasts, which four inner receivers turn into map updates
 * and this service's own broadcasts. Shared state ties the flow together: currentFilename and
 * cacheMap name the active map; pendingDownloads and activeDownloads track downloads in flight;
 * loadingFilename and savingFilename stop duplicate workers; lastChangeTime and lastSaveTime
 * decide whether a save is due. While downloads run the service stays in the foreground, and when
 * the last one ends it saves if dirty and leaves the foreground. The static sCacheMaps registry
 * hands maps to other components by filename.
 */
package com.meldanor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service
    implements AudioCacheApi
{
	/**
	 * Assigned in onCreate, so every broadcast helper below needs onCreate to have run first.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * Name of the cache file that cacheMap belongs to. Each download carries it, so the downloader
	 * receiver can tell whether a finished download still belongs to the current map.
	 */
	String currentFilename = "";
	private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Source URIs with a download started or reported as downloading. It is created lazily and set
	 * back to null whenever the last entry is removed, so every reader must allow for null.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Turns the result of a deletion driven by the map into either a DELETED broadcast or an ERROR
	 * broadcast that carries the failed path.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
	    @Override
	    public void onItemDeleted(String fromPath, String toPath, boolean deleted)
	    {
	        if (deleted)
	        {
	            broadcastDeleted(fromPath, toPath);
	        } else
	        {
	            broadcastErrorFor(fromPath, getString(R.string.unable_to_delete_file, toPath));
	        }
	    }
	};
	/**
	 * Field initializers run in textual order, so deleteListener is already set here, but
	 * statusReporter is not yet. For that reason onCreate attaches statusReporter later.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
	/**
	 * Counts downloads started by download(). A terminal downloader or updater broadcast lowers it
	 * only when that URI was actively handled. It is clamped at zero, and reaching zero triggers a
	 * save and drops the foreground state.
	 */
	private int activeDownloads;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Stamped by every status change and by merges. Together with lastSaveTime it forms the dirty
	 * check in isChanged.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Names of the files whose loader or saver is running. They stop a second worker for the same
	 * file, and the matching receiver resets each one to "" once a result arrives.
	 */
	private String loadingFilename;
	private String savingFilename;
	private AudioCacheApi.StatusListener statusListener;
	/**
	 * Process-wide registry shared by all instances and by the worker services, created lazily as
	 * a ConcurrentHashMap. Entries outlive this service instance until they are removed.
	 */
	private static Map<String, AudioCacheMap> sCacheMaps;
	private String queuedFilename = "";
	/**
	 * Each status change stamps lastChangeTime, which marks the cache dirty. It then rebroadcasts
	 * the change as a STATUS_CHANGE intent and forwards it to statusListener when one is set.
	 */
	private AudioCacheApi.StatusListener statusReporter = new AudioCacheApi.StatusListener() {
	    @Override
	    public void onStatusChanged(String fromPath, CacheItem.Status status)
	    {
	        lastChangeTime = System.currentTimeMillis();
	        Intent intent = new Intent();
	        intent.setAction("com.meldanor.AudioCache.broadcast.STATUS_CHANGE");
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        intent.putExtra("com.meldanor.extra.STATUS", status.name());
	        intent.putExtra("com.meldanor.extra.FILE", fromPath);
	        broadcastManager.sendBroadcast(intent);
	        if (statusListener != null)
	            statusListener.onStatusChanged(fromPath, status);
	    }
	};

	/**
	 * Registers the AudioCacheMap for the given filename, or removes it when the map is null.
	 */
	public static void registerCacheMap(final String filename, final AudioCacheMap acm)
	{
		// Empty or null names are ignored, so the registry never holds a "" key.
		if (filename == null || filename.length() <= 0) {
			return;
		}
		if (sCacheMaps == null) {
			sCacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
		}
		if (sCacheMaps == null) {
			return;
		}
		// A null map removes the entry, so registering null works as an unregister.
		if (acm != null) {
			sCacheMaps.put(filename, acm);
		} else {
			sCacheMaps.remove(filename);
		}
	}

	/**
	 * Checks if the file has been marked as not found previously.
	 */
	static boolean isNotFound(final Context context, final String filename)
	{
		// The filename must be non-null, because length() is called on it. An empty name returns
		// false without reading preferences.
		boolean result = false;
		if (filename.length() > 0)
		{
			final SharedPreferences prefs =
				context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null)
			{
				// Uses the same "notfound_" key prefix that markNotFound writes, in the private
				// "AudioCacheService" preferences.
				result = prefs.getBoolean("notfound_" + filename, false);
			}
		}
		return result;
	}

	/**
	 * Saves the current cache if it has changed since the last save.
	 */
	private void saveIfChanged()
	{
		// With no change since the last confirmed save, no saver is started.
		if (isChanged())
		{
			startSaver(currentFilename, cacheMap);
		}
	}

	/**
	 * The map is registered under the filename before the saver starts, because the intent carries
	 * only the name and the saver can reach the map through getCacheMap. Setting savingFilename
	 * makes repeat requests for the same file return early until the saver receiver clears it.
	 */
	private void startSaver(final String filename, final AudioCacheMap acm) {
		if (filename == null || filename.length() <= 0 || acm == null) {
			return;
		} else if (filename.equals(savingFilename)) {
			return;
		}
		Intent intent = new Intent(this, AudioCacheSaver.class);
		registerCacheMap(filename, acm);
		intent.putExtra("com.meldanor.extra.FILENAME", filename);
		savingFilename = filename;
		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * Retrieve the AudioCacheMap for the given filename.
	 */
	public static AudioCacheMap getCacheMap(final String filename)
	{
		AudioCacheMap result = null;
		// Returns null for an empty or null name, for an unknown name, and before any map has been
		// registered.
		if (filename != null && filename.length() > 0 && sCacheMaps != null) {
			result = sCacheMaps.get(filename);
		}
		return result;
	}

	/**
	 * Flags the given filename as not found.
	 */
	private static void markNotFound(final Context context, final String filename)
	{
		if (filename == null || filename.length() <= 0) {
			return;
		}
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putBoolean("notfound_" + filename, true);
				// apply() writes to disk asynchronously, while the in-memory preferences update at
				// once, so isNotFound sees the flag right away.
				editor.apply();
			}
		}
	}

	/**
	 * Determines if the cache in memory has changed since the last save.
	 */
	private boolean isChanged()
	{
		// The comparison is strict, so equal timestamps count as unchanged. For example, a change
		// at 1000 and a save at 900 returns true, while a change at 900 and a save at 1000 returns
		// false.
		return (lastChangeTime > lastSaveTime);
	}

	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			// Built once and reused for every download, and each caller overwrites the content
			// text and progress. The channel id "audio_cache" matches the channel that onCreate
			// creates on Android O and later.
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
			    .setContentTitle(getString(R.string.status_downloading))
			    .setCategory(Notification.CATEGORY_SERVICE)
			    .setSmallIcon(android.R.drawable.stat_sys_download)
			    .setTicker("")
			    .setOnlyAlertOnce(true)
			    .setOngoing(true)
			    .setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Marks a download as pending.
	 */
	private void addPendingDownload(final String fromPath)
	{
		if (pendingDownloads == null) {
			// Created on first use. A set means a duplicate URI is stored only once.
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(fromPath);
	}

	/**
	 * Sends out an empty error broadcast.
	 */
	final void broadcastEmptyError()
	{
		// The empty FILE extra marks an error that is not tied to any particular item.
		Intent intent = new Intent();
		intent.setAction("com.meldanor.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.meldanor.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Saves the cache to the given file.
	 */
	final void saveCache(final String filename)
	{
		startSaver(filename, cacheMap);
	}

	/**
	 * Sets the progress of a given cache item.
	 */
	public final void setItemProgress(final String fromPath, final int progress)
	{
		if (cacheMap != null) {
			cacheMap.setProgress(fromPath, progress);
		}
	}

	/**
	 * Sets the status of a given cache item.
	 */
	public final void setItemState(final String fromPath, final CacheItem.Status status)
	{
		if (cacheMap != null) {
			cacheMap.setStatus(fromPath, status);
		}
	}

	/**
	 * Sends out a Downloaded broadcast.
	 */
	final void broadcastDownloaded(final String fromPath, final String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.meldanor.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.meldanor.extra.FROM_URI", fromPath);
		intent.putExtra("com.meldanor.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

  /**
   * Set the current file for this AudioCacheService.
   */
  final void setCurrentFile(String filename, boolean force) {

    // When no map is registered under the name, a fresh empty map becomes current at once and a
    // load is requested; its result arrives later through AudioCacheLoaderReceiver. When a map is
    // registered, it is adopted and wired to this service's listeners.
    AudioCacheMap acm = getCacheMap(filename);
    if (acm == null) {

	    cacheMap = new AudioCacheMap(deleteListener);
	    cacheMap.statusListener = statusReporter;
      registerCacheMap(filename, cacheMap);
      loadCache(filename);
    } else {

	    acm.deleteListener = deleteListener;
	    acm.statusListener = statusReporter;

	    // copy the current cache into the loaded map
      if (force && cacheMap != null && acm != cacheMap) {

	      // With force set, the previously current map is merged into the adopted one, so items
	      // added before the load finished are carried over.
	      acm.merge(cacheMap);
      }

	    cacheMap = acm;
    }
    // currentFilename changes only after the map is swapped, so both always name the same cache.
    currentFilename = filename;
  }

	public final boolean downloadItem(final String fromUri) {
		// Plain request: no overwrite, no autoplay and no autoplay intent.
		return download(fromUri, false, false, null);
	}

	/**
	 * Handles download requests.
	 */
	public final boolean download(final String fromUri, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent)
	{
		// A URI that is already pending reports success without starting a second download. This
		// check runs before the null checks, and isPendingDownload handles null itself.
		if (isPendingDownload(fromUri)) {
			return true;
		}

		if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
			return false;
		}

		// if the item is cached and its file exists, no need to download again
		if (!overwrite && cacheMap.isCached(fromUri))
		{
			// The item is reused only if its file still exists on disk. For a cached entry whose
			// file has gone, control falls through and the item is downloaded again.
			String path = cacheMap.getPath(fromUri);
			if (new File(path).exists())
			{
				cacheMap.setStatus(fromUri, CacheItem.Status.READY);
				Intent intent = new Intent();
				intent.setAction("com.meldanor.AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.meldanor.extra.FROM_URI", fromUri);
				intent.putExtra("com.meldanor.extra.TO_PATH", path);
				broadcastManager.sendBroadcast(intent);
				return true;
			}
		}

		// When storage is unavailable, nothing is queued and the method returns false.
		if (StorageUtil.isStorageAvailable())
		{
			// Setting QUEUED goes through statusReporter, so listeners hear about the new state
			// and the cache becomes dirty.
			cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
			new File(cacheMap.getDirectory()).mkdirs();
			String toPath = cacheMap.createPath(fromUri);
			cacheMap.setPath(fromUri, toPath);
			// The path is read back from the map, so the downloader writes to exactly the path the
			// map stores.
			toPath = cacheMap.getPath(fromUri);

			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("com.meldanor.extra.FROM_URI", fromUri);
			intent.putExtra("com.meldanor.extra.TO_PATH", toPath);
			intent.putExtra("com.meldanor.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("com.meldanor.extra.AUTOPLAY", autoplay);
			// Tags the download with the cache file that is current now. The downloader receiver
			// compares it on completion to route the result either to this map or to
			// AudioCacheUpdater.
			intent.putExtra("com.meldanor.extra.AUDIO_CACHE_FILENAME", currentFilename);
			intent.putExtra("com.meldanor.extra.TIMESTAMP", System.currentTimeMillis());
			if (autoplayIntent != null) {
				intent.putExtra("com.meldanor.extra.AUTOPLAY_INTENT", autoplayIntent);
			}
			intent.putExtra("com.meldanor.extra.OVERWRITE", overwrite);

			// Lists the MIME types the downloader is told to refuse; here that is only text/html.
			ArrayList<String> unacceptable = new ArrayList<String>();
			unacceptable.add("text/html");
			intent.putStringArrayListExtra("com.meldanor.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

			Notification notification = getNotificationBuilder()
			    .setContentText("")
			    .build();
			// Each started download adds one here, and exactly one terminal broadcast from the
			// downloader or updater removes it again.
			activeDownloads++;
			// Uses the same notification id that the progress updates later reuse with notify().
			startForeground(R.id.audio_download_notification, notification);
			startService(intent);
			// Marking the URI pending makes later requests for it return early at the top of this
			// method.
			addPendingDownload(fromUri);
			return true;
		}

		return false;
	}

	/**
	 * Tells the cache to load the given filename.
	 */
	final void loadCache(String filename) {
		// do not start another loader for the file already being loaded
		if (filename == null || filename.length() <= 0 || filename.equals(loadingFilename)) {
			return;
		}

		// The loader receives only the filename. Its result comes back through
		// AudioCacheLoaderReceiver.
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.meldanor.extra.FILENAME", filename);
		// Later requests for this file are skipped until the loader receiver resets
		// loadingFilename.
		loadingFilename = filename;
		startService(intent);

    // A queued request for this same file is now satisfied, so the queue is cleared.
    if (filename.equals(queuedFilename)) {
	    queuedFilename = "";
    }
	}

	/**
	 * Sends out a Deleted broadcast.
	 */
	final void broadcastDeleted(final String fromPath, final String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.meldanor.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.meldanor.extra.FROM_URI", fromPath);
		intent.putExtra("com.meldanor.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sets the downloaded flag of a cache item.
	 */
	public final void setItemDownloaded(final String fromPath, final boolean downloaded)
	{
		if (cacheMap != null) {
			cacheMap.setDownloaded(fromPath, downloaded);
		}
	}

	/**
	 * Sends out an Error broadcast.
	 */
	final void broadcastErrorFor(final String fromPath, final String message)
	{
		Intent intent = new Intent();
		intent.setAction("com.meldanor.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.meldanor.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.meldanor.extra.FILE", fromPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Determines if a download is pending.
	 */
	final boolean isPendingDownload(String fromPath)
	{
		if (pendingDownloads == null || fromPath == null) {
			return false;
		}
		return pendingDownloads.contains(fromPath);
	}

	public final boolean deleteItem(final String fromPath)
	{
		// Returns false when there is no map, the URI is empty or null, or storage is unavailable.
		if (cacheMap == null || fromPath == null || fromPath.length() <= 0 || !StorageUtil.isStorageAvailable()) {
			return false;
		}
		boolean result = false;
		// The result is true whenever the item is cached, even if the asynchronous delete later
		// fails. That failure is reported only as an ERROR broadcast.
		if (cacheMap.isCached(fromPath))
		{
			result = true;
			final String toPath = cacheMap.getPath(fromPath);
			// A cached item with no stored path returns true and leaves its flags unchanged.
			if (toPath == null || toPath.length() <= 0) {
				return result;
			}

			if (new File(toPath).exists()) {
				// FileDeleter runs asynchronously. Flags change only in the callback, and only on
				// success, which also broadcasts DELETED.
				new FileDeleter(new FileDeleter.DeleteCallback() {
					@Override
					public void onDeleteResult(boolean result) {
						if (result) {
							cacheMap.setDownloaded(fromPath, false);
							cacheMap.setStatus(fromPath, CacheItem.Status.READY);
							broadcastDeleted(fromPath, toPath);
						} else {
							broadcastErrorFor(fromPath, getString(R.string.unable_to_delete_file, toPath));
						}
					}
				}).execute(toPath);
			} else {
				// When the file is already gone, the flags are reset at once and no DELETED
				// broadcast is sent.
				cacheMap.setDownloaded(fromPath, false);
				cacheMap.setStatus(fromPath, CacheItem.Status.READY);
			}
		}
		return result;
	}

	public final CacheItem getItem(final String fromPath)
	{
		// With no map this returns CacheItem.empty() instead of null; otherwise the map's own
		// answer is returned.
		CacheItem result = null;
		if (cacheMap != null) {
			result = cacheMap.getItem(fromPath);
		} else {
			result = CacheItem.empty();
		}
		return result;
	}

	public final boolean hasItem(final String fromPath)
	{
		boolean result = false;
		if (cacheMap != null) {
			result = cacheMap.hasItem(fromPath);
		}
		return result;
	}

	public final boolean isCached(final String fromPath)
	{
		boolean result = false;
		if (cacheMap != null) {
			result = cacheMap.isCached(fromPath);
		}
		return result;
	}

	public final String getItemPath(final String fromPath)
	{
		// Falls back to "" when there is no map.
		String result = "";
		if (cacheMap != null) {
			result = cacheMap.getPath(fromPath);
		}
		return result;
	}

	/**
	 * Sends out a Loaded Cache broadcast.
	 */
	final void broadcastLoaded(final String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.meldanor.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.meldanor.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends out a Cancelled broadcast.
	 */
	final void broadcastCancelled(final String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.meldanor.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.meldanor.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Binds by wrapping this service in a ServiceBinder.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must come first, because the receiver registrations below use it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O onward. This one is low importance,
		// hidden on the lock screen, and has no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel("audio_cache",
			    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Replaces a null map or the shared EMPTY placeholder with a fresh map that this service
		// owns.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {

			cacheMap = new AudioCacheMap(deleteListener);
		}
		// Attached here because statusReporter was still null when the field initializer built
		// cacheMap.
		cacheMap.statusListener = statusReporter;

		// Each receiver is registered once and only while its field is null, which onDestroy
		// restores.
		if (downloaderReceiver == null) {

			IntentFilter filter = new IntentFilter("com.meldanor.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.meldanor.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.meldanor.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.meldanor.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.meldanor.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {

				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.meldanor.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.meldanor.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.meldanor.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// A fresh saver registration starts with no save recorded as in progress.
				savingFilename = "";
			}
		}
		if (loaderReceiver == null) {

			IntentFilter filter = new IntentFilter("com.meldanor.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.meldanor.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.meldanor.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.meldanor.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				// A fresh loader registration starts with no load recorded as in progress.
				loadingFilename = "";
			}
		}
		if (updaterReceiver == null) {

			IntentFilter filter = new IntentFilter("com.meldanor.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.meldanor.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.meldanor.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onDestroy()
	{
		// Receivers are unregistered first, so no worker broadcast can change state during
		// teardown.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// Clearing savingFilename before saveIfChanged ensures that an earlier unconfirmed
			// save of the same file cannot block this final save.
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if (cacheMap != null) {

			// The map may stay in the static registry after this service is gone, so its links
			// back to this service are removed.
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		final String action = intent.getAction();
		if (action.equals("com.meldanor.AudioCache.action.START")) {
			// nothing to do
		} else
		if (action.equals("com.meldanor.AudioCache.action.SAVE_CACHE")) {

			String filename = intent.getStringExtra("com.meldanor.extra.FILENAME");

			// A missing filename falls back to currentFilename. If both are empty, startSaver
			// ignores the request.
			if ((filename == null || filename.length() == 0) &&
					currentFilename != null && currentFilename.length() > 0) {

				filename = currentFilename;
			}

			// With ONLY_IF_CHANGED set, the save happens only when isChanged reports a change
			// since the last confirmed save.
			final boolean onlyIfChanged =
					intent.getBooleanExtra("com.meldanor.extra.ONLY_IF_CHANGED", false);

			if (!onlyIfChanged || isChanged()) {
				saveCache(filename);
			}
		} else
		if (action.equals("com.meldanor.AudioCache.action.LOAD_CACHE")) {

			String filename = intent.getStringExtra("com.meldanor.extra.FILENAME");

			if ((filename == null || filename.length() == 0) &&
					currentFilename != null && currentFilename.length() > 0) {

				// Same fallback as for saving. loadCache ignores an empty name or the file already
				// being loaded.
				filename = currentFilename;
			}

			loadCache(filename);
		} else
		if (action.equals("com.meldanor.AudioCache.action.SET_ITEM")) {
			// nothing to do
		} else
		if (action.equals("com.meldanor.AudioCache.action.DELETE"))
		{
			final String fromPath = intent.getStringExtra("com.meldanor.extra.FROM_URI");
			deleteItem(fromPath);
		} else
		if (action.equals("com.meldanor.AudioCache.action.DOWNLOAD"))
		{
			final String fromUri = intent.getStringExtra("com.meldanor.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.meldanor.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra("com.meldanor.extra.AUTOPLAY", false);
			final PendingIntent autoplayIntent = intent.getParcelableExtra("com.meldanor.extra.AUTOPLAY_INTENT");
			download(fromUri, overwrite, autoplay, autoplayIntent);
		}
		// The system does not restart the service after killing it, so pending work is not
		// resumed.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent intent)
	{
		super.onTaskRemoved(intent);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind for later binds.
		return true;
	}

	/**
	 * Receives FileDownloader progress and results. A URI is handled when its download was tagged
	 * with the current cache file or when the current map already holds it.
	 */
	public class FileDownloaderReceiver
	    extends BroadcastReceiver
	{
		/**
		 * Handles the broadcasts of the FileDownloader.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();

			final String filename =
			    intent.getStringExtra("com.meldanor.extra.AUDIO_CACHE_FILENAME");
			// True only when the download was started while its tagged cache file was current.
			final boolean isCurrentFile =
			    (filename != null && filename.equals(currentFilename));

			if ("com.meldanor.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				final String fromPath = intent.getStringExtra("com.meldanor.extra.FROM_URI");
				if (fromPath != null && fromPath.length() > 0)
				{
					if (isCurrentFile || cacheMap.hasItem(fromPath))
					{
						final String toPath = intent.getStringExtra("com.meldanor.extra.TO_PATH");
						cacheMap.setStatus(fromPath, CacheItem.Status.DOWNLOADING);
						// Re-marking the URI as pending makes duplicate download requests return
						// early while it runs.
						addPendingDownload(fromPath);
						// send out a downloading broadcast
						Intent dlIntent = new Intent();
						dlIntent.setAction("com.meldanor.AudioCache.broadcast.DOWNLOADING");
						dlIntent.addCategory(Intent.CATEGORY_DEFAULT);
						dlIntent.putExtra("com.meldanor.extra.FROM_URI", fromPath);
						dlIntent.putExtra("com.meldanor.extra.TO_PATH", toPath);
						broadcastManager.sendBroadcast(dlIntent);
					}
				}
			}
			if ("com.meldanor.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				final String fromPath = intent.getStringExtra("com.meldanor.extra.FROM_URI");
				if (fromPath != null && fromPath.length() > 0)
				{
					if (isCurrentFile || cacheMap.hasItem(fromPath))
					{
						final String toPath = intent.getStringExtra("com.meldanor.extra.TO_PATH");
						// The downloaded flag is set before the status change, so listeners
						// reacting to DOWNLOADED see a consistent item.
						cacheMap.setDownloaded(fromPath, true);
						cacheMap.setStatus(fromPath, CacheItem.Status.DOWNLOADED);
						final boolean autoplay = intent.getBooleanExtra("com.meldanor.extra.AUTOPLAY", false);
						// Another cache file's download is autoplayed and announced once the
						// updater has saved it.
						if (autoplay && isCurrentFile)
						{
							final PendingIntent autoplayIntent = intent.getParcelableExtra("com.meldanor.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null)
							{
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException exc) {
								}
							}
						}
						// This is computed before the URI leaves pendingDownloads, because the
						// removal below would make isPendingDownload return false.
						boolean activelyHandled = isCurrentFile || isPendingDownload(fromPath);
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromPath);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						// send out a downloaded broadcast
						if (isCurrentFile) {
							// Only downloads for the current file announce DOWNLOADED here. For
							// other files, AudioCacheUpdaterReceiver announces it once the updater
							// has saved.
							broadcastDownloaded(fromPath, toPath);
						}

						if (activelyHandled) {
							activeDownloads--;
							// Clamped at zero, so an extra terminal broadcast cannot push the
							// counter below zero.
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// A download tagged with another cache file is handed on even if the current
					// map also holds the URI, so that file's cache records it too.
					if (isCurrentFile == false)
					{
						//
						//  If the file doesn't match the current filename, tell the AudioCacheUpdater to handle it.
						//
						final String toPath = intent.getStringExtra("com.meldanor.extra.TO_PATH");
						if (filename != null && !filename.isEmpty()
								&& fromPath != null && !fromPath.isEmpty()
								&& toPath != null && !toPath.isEmpty()) {

							Intent service = new Intent("com.meldanor.AudioCacheUpdater.action.SET_DOWNLOADED");
							service.setClass(getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								// Copies all of the downloader's extras, then overrides the cache
								// filename and adds KEY and PATH for the updater.
								service.putExtras(intent.getExtras());
							}
							service.putExtra("com.meldanor.extra.AUDIO_CACHE_FILENAME", filename);
							service.putExtra("com.meldanor.extra.KEY", fromPath);
							service.putExtra("com.meldanor.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, service);
						}
					}
				}
			} else
			if ("com.meldanor.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				final String fromPath = intent.getStringExtra("com.meldanor.extra.FROM_URI");
				if (fromPath != null && fromPath.length() > 0 &&
						(isCurrentFile || cacheMap.hasItem(fromPath))) {

					// A missing extra defaults to 0 bytes.
					final long progressBytes = intent.getLongExtra("com.meldanor.extra.PROGRESS_BYTES", 0);
					final long totalBytes = intent.getLongExtra("com.meldanor.extra.TOTAL_BYTES", 0);
					final String toPath = intent.getStringExtra("com.meldanor.extra.TO_PATH");
					String fileOnly = "";
					if (toPath != null) {
						fileOnly = toPath;
						// Keeps only the file name for the notification text, trying '/' first and
						// then '\\'. For example, "/data/a/b.mp3" becomes "b.mp3", and a name with
						// neither separator is shown whole.
						int pos = toPath.lastIndexOf('/');
						if (pos < 0) {
							pos = toPath.lastIndexOf('\\');
						}
						if (pos >= 0) {
							fileOnly = toPath.substring(pos + 1);
						}
					}
					Notification notification = getNotificationBuilder()
					    .setContentText(fileOnly)
					    .setProgress((int)totalBytes, (int)progressBytes, false)
					    .build();
					// Notifying with the foreground id replaces the notification shown by
					// startForeground.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			} else
			if ("com.meldanor.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String fromPath = intent.getStringExtra("com.meldanor.extra.FROM_URI");
				if (fromPath != null && fromPath.length() > 0 &&
						(isCurrentFile || cacheMap.hasItem(fromPath))) {

					// A cancelled download ends with status CANCELLED and no broadcast of its own.
					// The status change still goes out through statusReporter.
					cacheMap.setStatus(fromPath, CacheItem.Status.CANCELLED);
					boolean activelyHandled = false;
					// Pending and active counts change only for downloads that this service is
					// tracking.
					if (isCurrentFile || isPendingDownload(fromPath)) {
						activelyHandled = true;
					}
					if (activelyHandled)
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromPath);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else
			if ("com.meldanor.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String fromPath = intent.getStringExtra("com.meldanor.extra.FROM_URI");
				if (fromPath != null && fromPath.length() > 0 &&
						(isCurrentFile || cacheMap.hasItem(fromPath))) {

					cacheMap.setStatus(fromPath, CacheItem.Status.ERROR);
					boolean reportIt = false;
					String errorMessage =
					    intent.getStringExtra("com.meldanor.extra.ERROR_MESSAGE");
					// A non-empty message is forwarded with the URI. Otherwise broadcastEmptyError
					// sends an error whose FILE is "", which is not tied to this item.
					if (errorMessage != null && errorMessage.length() > 0)
					{
						reportIt = true;
					}
					if (reportIt)
					{
						Intent errIntent = new Intent();
						errIntent.setAction("com.meldanor.AudioCache.broadcast.ERROR");
						errIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errIntent.putExtra("com.meldanor.extra.ERROR_MESSAGE", errorMessage);
						errIntent.putExtra("com.meldanor.extra.FILE", fromPath);
						broadcastManager.sendBroadcast(errIntent);
					} else {
						broadcastEmptyError();
					}
					boolean activelyHandled = false;
					// Same bookkeeping as for cancellation: only a tracked download lowers the
					// counter and can end the foreground state.
					if (isCurrentFile || isPendingDownload(fromPath)) {
						activelyHandled = true;
					}
					if (activelyHandled)
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromPath);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheLoader results. Normal loads are accepted only for the current file. Loads
	 * flagged MERGE_AND_DELETE fold another cache file into the current one and then remove that
	 * file.
	 */
	public class AudioCacheLoaderReceiver
	    extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.meldanor.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				final String filename = intent.getStringExtra("com.meldanor.extra.FILENAME");
				if (filename != null && filename.length() > 0) {

					// Merge mode applies only to a file other than the current one and needs a map
					// registered under that name; otherwise nothing happens.
					final boolean mergeAndDelete = intent.getBooleanExtra("com.meldanor.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {

						if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {

							AudioCacheMap acm = getCacheMap(filename);
							if (acm != null)
							{
								if (acm != null) {

									acm.deleteListener = deleteListener;
									acm.statusListener = statusReporter;

									// merge the two maps, keeping the loaded cache
							    if (acm != cacheMap && cacheMap != null) {

								    // The current map's items are merged into the loaded map,
								    // which then becomes current and is registered under
								    // currentFilename.
								    acm.merge(cacheMap);
							    }

							    cacheMap = acm;

							    registerCacheMap(currentFilename, cacheMap);
								}

								// The merged source file is removed from the app's private files
								// directory. Its result is ignored, and it is marked not found so
								// it is not picked up again.
								File file = getFileStreamPath(filename);
								final String deletePath =
								    file.getAbsolutePath();
								if (file.exists())
								{
									new FileDeleter(new FileDeleter.DeleteCallback() {
										@Override
										public void onDeleteResult(boolean result) {
										}
									}).execute(deletePath);
								}
								markNotFound(AudioCacheService.this, filename);
				        if (filename != null && filename.length() > 0 && sCacheMaps != null) {
					        // Unregisters the merged file's name, so only currentFilename keeps
					        // the merged map.
					        sCacheMaps.remove(filename);
				        }
								// Stamping a change makes the next saveIfChanged write the merged
								// contents to the current file.
								lastChangeTime = System.currentTimeMillis();
								broadcastLoaded(filename);
								return;
							}
						}
					} else {

						// A normal load counts only for the current file. A finished load for any
						// other file just clears the guard when it matches loadingFilename.
						if (filename.equals(currentFilename)) {

					  	// With force set, items added while the load was running are merged into
					  	// the loaded map before it becomes current.
					  	setCurrentFile(filename, true);
					    if (filename.equals(queuedFilename)) {
						    queuedFilename = "";
					    }
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							loadingFilename = "";
						} else if (filename.equals(loadingFilename)) {
							loadingFilename = "";
						}
					}
				}
			} else
			if ("com.meldanor.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				final String filename = intent.getStringExtra("com.meldanor.extra.FILENAME");
				// Only a cancellation for the load in progress is reported and clears the guard.
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			} else
			if ("com.meldanor.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				final String filename = intent.getStringExtra("com.meldanor.extra.FILENAME");
				final boolean mergeAndDelete = intent.getBooleanExtra("com.meldanor.extra.MERGE_AND_DELETE", false);
				// In merge mode a missing source file is only flagged as not found, so isNotFound
				// reports it later. In normal mode an empty error is sent for the tracked load.
				if (mergeAndDelete) {

					markNotFound(AudioCacheService.this, filename);
				} else {

					if (filename != null && filename.equals(loadingFilename)) {
						broadcastEmptyError();
						loadingFilename = "";
					}
				}
			} else
			if ("com.meldanor.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				final String filename = intent.getStringExtra("com.meldanor.extra.FILENAME");
				final boolean mergeAndDelete =
				    intent.getBooleanExtra("com.meldanor.extra.MERGE_AND_DELETE", false);
				// Errors from merge loads are ignored, so only the tracked normal load produces an
				// error broadcast.
				if (!mergeAndDelete) {

					if (filename != null && filename.equals(loadingFilename)) {
						broadcastEmptyError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheSaver results, matched against savingFilename. Each of the three outcomes
	 * clears the guard and then starts any queued load.
	 */
	public class AudioCacheSaverReceiver
	    extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.meldanor.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				final String filename = intent.getStringExtra("com.meldanor.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					// Stamps the confirmation time. For example, a change at 100 followed by a
					// confirmation at 200 makes isChanged false until the next change.
					lastSaveTime = System.currentTimeMillis();
					Intent fileIntent = new Intent();
					fileIntent.setAction("com.meldanor.AudioCache.broadcast.SAVED");
					fileIntent.addCategory(Intent.CATEGORY_DEFAULT);
					fileIntent.putExtra("com.meldanor.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(fileIntent);
					savingFilename = "";

		      if (queuedFilename != null && queuedFilename.length() > 0) {
		      	// A queued load starts only after the save of the previous file has finished.
		      	loadCache(queuedFilename);
		      	queuedFilename = "";
		      }
				}
			} else
			if ("com.meldanor.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				final String filename = intent.getStringExtra("com.meldanor.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";

		      if (queuedFilename != null && queuedFilename.length() > 0) {
		      	// Starts any queued load after a cancelled save too.
		      	loadCache(queuedFilename);
		      	queuedFilename = "";
		      }
				}
			} else
			if ("com.meldanor.AudioCacheSaver.broadcast.ERROR".equals(action)) {

				final String filename = intent.getStringExtra("com.meldanor.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastEmptyError();
					savingFilename = "";

		      if (queuedFilename != null && queuedFilename.length() > 0) {
		      	// Starts any queued load after a failed save too.
		      	loadCache(queuedFilename);
		      	queuedFilename = "";
		      }
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results for downloads tagged with a cache file other than the
	 * current one. It finishes the bookkeeping that FileDownloaderReceiver left to the updater.
	 */
	public class AudioCacheUpdaterReceiver
	    extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if ("com.meldanor.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				final String key = intent.getStringExtra("com.meldanor.extra.KEY");
				if (key != null && key.length() > 0)
				{
					final String path = intent.getStringExtra("com.meldanor.extra.PATH");
					final boolean autoplay = intent.getBooleanExtra("com.meldanor.extra.AUTOPLAY", false);
				  // Autoplay fires only once the other cache file has recorded the download.
				  if (autoplay)
					{
						final PendingIntent autoplayIntent = intent.getParcelableExtra("com.meldanor.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null)
						{
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException exc) {
							}
						}
					}
					// Only a URI still pending lowers activeDownloads, which stops a second
					// terminal broadcast from decrementing twice.
					boolean activelyHandled = isPendingDownload(key);
					if (activelyHandled)
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						// send out a downloaded broadcast
						broadcastDownloaded(key, path);
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						// URIs that are no longer pending still get their DOWNLOADED announcement.
						broadcastDownloaded(key, path);
					}
				}
			} else
			if ("com.meldanor.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				final String key = intent.getStringExtra("com.meldanor.extra.KEY");
				if (key != null && key.length() > 0)
				{
					// A cancelled update only ends the tracking of a pending URI, and no broadcast
					// is sent.
					boolean activelyHandled = isPendingDownload(key);
					if (activelyHandled)
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else
			if ("com.meldanor.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				final String key = intent.getStringExtra("com.meldanor.extra.KEY");
				if (key != null && key.length() > 0)
				{
					// A failed update ends tracking like a cancellation and sends no error
					// broadcast.
					boolean activelyHandled = isPendingDownload(key);
					if (activelyHandled)
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
}
