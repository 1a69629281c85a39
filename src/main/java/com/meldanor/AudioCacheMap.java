package com.meldanor;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps a track's URI to its CacheItem. Synchronized, so a saver may write it while the main
 * thread reads it.
 */
public class AudioCacheMap
{
	public interface DeleteListener
	{
		void onItemDeleted(String fromPath, String toPath, boolean deleted);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	AudioCacheApi.StatusListener statusListener;
	DeleteListener deleteListener;
	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

	public AudioCacheMap(DeleteListener deleteListener)
	{
		this.deleteListener = deleteListener;
	}

	/**
	 * Reads a map from the app's private file of that name.
	 */
	static AudioCacheMap load(Context context, String filename) throws IOException
	{
		AudioCacheMap acm = new AudioCacheMap(null);
		try (DataInputStream dis = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
			for (int count = dis.readInt(); count > 0; count--) {
				CacheItem item = new CacheItem();
				String key = dis.readUTF();
				item.fileName = dis.readUTF();
				item.status = CacheItem.Status.valueOf(dis.readUTF());
				item.downloaded = dis.readBoolean();
				item.progress = dis.readInt();
				acm.items.put(key, item);
			}
		}
		return acm;
	}

	/**
	 * Writes this map to the app's private file of that name.
	 */
	synchronized void save(Context context, String filename) throws IOException
	{
		try (DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
			dos.writeInt(items.size());
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				dos.writeUTF(entry.getKey());
				dos.writeUTF(item.fileName);
				dos.writeUTF(item.status.name());
				dos.writeBoolean(item.downloaded);
				dos.writeInt(item.progress);
			}
		}
	}

	/**
	 * Adds the other map's items. This map's item is kept unless only the other's is downloaded;
	 * a downloaded file of the other's that this map's supersedes is deleted.
	 */
	public void merge(AudioCacheMap other)
	{
		Map<String, CacheItem> otherItems;
		synchronized (other) {
			otherItems = new HashMap<String, CacheItem>(other.items);
		}
		for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
			final String fromPath = entry.getKey();
			CacheItem item = entry.getValue();
			CacheItem mine;
			synchronized (this) {
				mine = items.get(fromPath);
				if (mine == null || !mine.downloaded && item.downloaded) {
					items.put(fromPath, item);
					continue;
				}
			}
			if (item.downloaded && !item.fileName.equals(mine.fileName)) {
				final String toPath = new File(getDirectory(), item.fileName).getPath();
				new FileDeleter(new FileDeleter.DeleteCallback() {
					@Override
					public void onDeleteResult(boolean result) {
						if (deleteListener != null) {
							deleteListener.onItemDeleted(fromPath, toPath, result);
						}
					}
				}).execute(toPath);
			}
		}
	}

	private CacheItem obtain(String fromPath)
	{
		CacheItem item = items.get(fromPath);
		if (item == null) {
			item = new CacheItem();
			items.put(fromPath, item);
		}
		return item;
	}

	public synchronized void setProgress(String fromPath, int progress)
	{
		obtain(fromPath).progress = progress;
	}

	/**
	 * Sets the item's status and tells statusListener.
	 */
	public void setStatus(String fromPath, CacheItem.Status status)
	{
		synchronized (this) {
			obtain(fromPath).status = status;
		}
		AudioCacheApi.StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(fromPath, status);
		}
	}

	public synchronized void setDownloaded(String fromPath, boolean downloaded)
	{
		obtain(fromPath).downloaded = downloaded;
	}

	public synchronized boolean isCached(String fromPath)
	{
		CacheItem item = items.get(fromPath);
		return item != null && item.downloaded;
	}

	/**
	 * The item's file in the cache folder, "" for none.
	 */
	public synchronized String getPath(String fromPath)
	{
		CacheItem item = items.get(fromPath);
		if (item == null || item.fileName.length() <= 0) {
			return "";
		}
		return new File(getDirectory(), item.fileName).getPath();
	}

	/**
	 * Keeps the name of a file in the cache folder for the item.
	 */
	public synchronized void setPath(String fromPath, String toPath)
	{
		obtain(fromPath).fileName = new File(toPath).getName();
	}

	/**
	 * A file in the cache folder for the URI: its hash and its last path segment.
	 */
	public String createPath(String fromUri)
	{
		String name = String.format("%08x", fromUri.hashCode());
		String segment = Uri.parse(fromUri).getLastPathSegment();
		if (segment != null) {
			name += "_" + segment.replaceAll("[^A-Za-z0-9._-]", "_");
		}
		return new File(getDirectory(), name).getPath();
	}

	/**
	 * The cache folder on external storage.
	 */
	public String getDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.meldanor/cache/audio").getPath();
	}

	public synchronized boolean hasItem(String fromPath)
	{
		return items.containsKey(fromPath);
	}

	/**
	 * The item, or an empty one when there is none.
	 */
	public synchronized CacheItem getItem(String fromPath)
	{
		CacheItem item = items.get(fromPath);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheItem.Status getStatus(String fromPath)
	{
		return getItem(fromPath).status;
	}
}
