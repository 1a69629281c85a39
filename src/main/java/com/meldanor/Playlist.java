package com.meldanor;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of the player screen, with the current track and the shuffle and repeat modes.
 * A playlist is identified by its id, the path that also names the asset folder of its bundled
 * tracks.
 */
public class Playlist
{
	public enum Type
	{
		AUTOMATIC
	}

	public enum ShuffleMode
	{
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode
	{
		OFF, ONE_TRACK, ALL_TRACKS
	}

	/**
	 * MANUAL is a step the user asked for; AUTOMATIC is the player moving on when a track ends.
	 */
	public enum Advance
	{
		MANUAL, AUTOMATIC
	}

	public List<AudioItem> items = new ArrayList<>();
	public List<Integer> shuffleOrder;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public String name;
	public String id;
	public String className;
	public String folder;
	public Builder.Source source;
	public Type playlistType;
	public AudioService.State playerState = AudioService.State.Stopped;
	public JSONObject metadata;
	public JSONObject settings;
	public JSONObject attributes;
	public JSONObject extras;
	private int currentIndex = -1;

	/**
	 * A playlist of the given tracks, whose id is also the asset folder; the first track is current.
	 */
	private Playlist(String id, List<AudioItem> tracks)
	{
		this.id = id;
		folder = id;
		items.addAll(tracks);
		currentIndex = items.isEmpty() ? -1 : 0;
	}

	/**
	 * Builds the playlist that the loader read.
	 */
	public Playlist(Loader loader, Context context)
	{
		JSONObject json = loader.json;
		id = json.optString("id", null);
		name = json.optString("name", null);
		className = json.optString("className", null);
		folder = json.optString("folder", null);
		source = json.has("source") ? Builder.Source.valueOf(json.optString("source")) : null;
		playlistType = json.has("playlistType") ? Type.valueOf(json.optString("playlistType")) : null;
		shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
		repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
		playerState = AudioService.State.valueOf(json.optString("playerState", AudioService.State.Stopped.name()));
		metadata = json.optJSONObject("metadata");
		settings = json.optJSONObject("settings");
		attributes = json.optJSONObject("attributes");
		extras = json.optJSONObject("extras");
		JSONArray array = json.optJSONArray("items");
		for (int i = 0; array != null && i < array.length(); i++)
		{
			JSONObject o = array.optJSONObject(i);
			AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
					o.optString("description", null), AudioItem.Type.valueOf(o.optString("type")));
			item.album = o.optString("album", null);
			item.artist = o.optString("artist", null);
			item.year = o.optString("year", null);
			items.add(item);
		}
		array = json.optJSONArray("shuffleOrder");
		if (array != null)
		{
			shuffleOrder = new ArrayList<>();
			for (int i = 0; i < array.length(); i++)
			{
				shuffleOrder.add(array.optInt(i));
			}
		}
		currentIndex = json.optInt("currentIndex", items.isEmpty() ? -1 : 0);
	}

	/**
	 * Nothing is shared between playlist instances in this app, so an update needs no preparation.
	 */
	public static void prepareUpdate()
	{
	}

	/**
	 * True where the playlist can be kept in the app's private storage, so it can be saved,
	 * loaded and expanded by the playlist manager.
	 */
	public static boolean isExpandable(Context context)
	{
		return context.getFilesDir() != null;
	}

	public int getCount()
	{
		return items.size();
	}

	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		if (isValidIndex(index))
		{
			currentIndex = index;
		}
	}

	public boolean isCurrentIndex(int index)
	{
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	public String getTrackUri(int index)
	{
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/**
	 * Moves to the next track in play order. At the end it wraps unless the repeat mode is OFF;
	 * a track that ends while repeating ONE_TRACK stays current.
	 * @return false when there is no track to move to.
	 */
	public boolean next(Advance advance)
	{
		if (advance == Advance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK)
		{
			return isValidIndex(currentIndex);
		}
		List<Integer> order = getPlayOrder();
		int position = order.indexOf(currentIndex) + 1;
		if (position >= order.size())
		{
			if (repeatMode == RepeatMode.OFF || order.isEmpty())
			{
				return false;
			}
			position = 0;
		}
		currentIndex = order.get(position);
		return true;
	}

	/**
	 * Moves to the previous track in play order, wrapping to the last unless the repeat mode is
	 * OFF.
	 * @return false when there is no track to move to.
	 */
	public boolean previous()
	{
		List<Integer> order = getPlayOrder();
		int position = order.indexOf(currentIndex) - 1;
		if (position < 0)
		{
			if (repeatMode == RepeatMode.OFF || order.isEmpty())
			{
				return false;
			}
			position = order.size() - 1;
		}
		currentIndex = order.get(position);
		return true;
	}

	/**
	 * Makes a new random order of all tracks.
	 */
	public void shuffle()
	{
		shuffleOrder = getSequentialOrder();
		Collections.shuffle(shuffleOrder);
	}

	public boolean isSame(Playlist other)
	{
		return other != null && ObjectUtils.areEqual(id, other.id);
	}

	private List<Integer> getSequentialOrder()
	{
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < items.size(); i++)
		{
			order.add(i);
		}
		return order;
	}

	private List<Integer> getPlayOrder()
	{
		if (shuffleMode != ShuffleMode.SHUFFLE)
		{
			return getSequentialOrder();
		}
		if (shuffleOrder == null || shuffleOrder.size() != items.size())
		{
			shuffle();
		}
		return shuffleOrder;
	}

	private static List<AudioItem> createItems(String[] files, String[] titles, String[] descriptions, String[] types)
	{
		List<AudioItem> result = new ArrayList<>();
		for (int i = 0; i < files.length; i++)
		{
			result.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
					i < descriptions.length ? descriptions[i] : "",
					AudioItem.Type.fromString(i < types.length ? types[i] : null)));
		}
		return result;
	}

	private JSONObject toJson() throws JSONException
	{
		JSONObject json = new JSONObject().put("id", id).put("name", name).put("className", className)
				.put("folder", folder).put("source", source != null ? source.name() : null)
				.put("playlistType", playlistType != null ? playlistType.name() : null)
				.put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name())
				.put("playerState", playerState.name()).put("currentIndex", currentIndex)
				.put("metadata", metadata).put("settings", settings).put("attributes", attributes)
				.put("extras", extras).put("shuffleOrder", shuffleOrder != null ? new JSONArray(shuffleOrder) : null);
		JSONArray array = new JSONArray();
		for (AudioItem item : items)
		{
			array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
					.put("description", item.description).put("type", item.type.name())
					.put("album", item.album).put("artist", item.artist).put("year", item.year));
		}
		return json.put("items", array);
	}

	/**
	 * Builds a playlist from resource arrays.
	 */
	public static class Builder
	{
		public enum Source
		{
			RESOURCES
		}

		public String path;
		public Type type;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String activityClassName;
		public Source source;
		private final List<AudioItem> items = new ArrayList<>();

		public Builder(Context context)
		{
		}

		public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			items.addAll(createItems(files, titles, descriptions, types));
			return this;
		}

		public Playlist build()
		{
			Playlist playlist = new Playlist(path, items);
			playlist.name = path != null ? path.substring(path.lastIndexOf('/') + 1) : null;
			playlist.playlistType = type;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.className = activityClassName;
			playlist.source = source;
			if (shuffleMode == ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
			return playlist;
		}
	}

	/**
	 * Reads a saved playlist file and, built with a playlist, writes one.
	 */
	public static class Loader
	{
		public enum State
		{
			PENDING, RUNNING, FINISHED, FAILED, CANCELLED
		}

		public volatile State state = State.PENDING;
		public long savedTimeMillis;
		private final Playlist playlist;
		private JSONObject json;

		public Loader()
		{
			this(null);
		}

		public Loader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/**
		 * Reads the app's private file of that name. A file that is not a saved playlist leaves
		 * the state FAILED.
		 * @throws java.io.FileNotFoundException when there is no such file.
		 */
		public void load(Context context, String filename) throws IOException
		{
			state = State.RUNNING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = context.openFileInput(filename))
			{
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); )
				{
					bytes.write(buffer, 0, n);
				}
			}
			if (isCancelled())
			{
				return;
			}
			try
			{
				json = new JSONObject(bytes.toString("UTF-8"));
				savedTimeMillis = json.getLong("savedTime");
				state = State.FINISHED;
			}
			catch (JSONException e)
			{
				state = State.FAILED;
			}
		}

		public boolean isCancelled()
		{
			return state == State.CANCELLED;
		}

		/**
		 * Writes the playlist and the time of saving as JSON text.
		 */
		public void write(DataOutputStream out) throws IOException
		{
			try
			{
				out.write(playlist.toJson().put("savedTime", System.currentTimeMillis()).toString()
						.getBytes(StandardCharsets.UTF_8));
			}
			catch (JSONException e)
			{
				throw new IOException(e);
			}
		}
	}

	/**
	 * Builds a new version of a playlist from resource arrays, keeping its id and name.
	 */
	public static class Expander
	{
		public enum State
		{
			PENDING, RUNNING, FINISHED, CANCELLED
		}

		public volatile State state = State.PENDING;
		public JSONObject metadata;
		public JSONObject settings;
		public JSONObject attributes;
		public JSONObject extras;
		private final String id;
		private final String name;
		private final List<AudioItem> items = new ArrayList<>();

		public Expander(String id, String name)
		{
			this.id = id;
			this.name = name;
		}

		public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			if (state == State.PENDING)
			{
				state = State.RUNNING;
			}
			items.addAll(createItems(files, titles, descriptions, types));
			return this;
		}

		/**
		 * @return the expanded playlist, or null once cancelled.
		 */
		public Playlist build()
		{
			if (isCancelled())
			{
				return null;
			}
			Playlist playlist = new Playlist(id, items);
			playlist.name = name;
			playlist.metadata = metadata;
			playlist.settings = settings;
			playlist.attributes = attributes;
			playlist.extras = extras;
			state = State.FINISHED;
			return playlist;
		}

		public void cancel()
		{
			state = State.CANCELLED;
		}

		public boolean isCancelled()
		{
			return state == State.CANCELLED;
		}
	}
}
