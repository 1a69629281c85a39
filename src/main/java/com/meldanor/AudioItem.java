package com.meldanor;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, a remote file or a live stream.
 */
public class AudioItem implements Parcelable
{
	/**
	 * Track types, named in the track-types resource array by their lower-case names.
	 */
	public enum Type
	{
		ASSET, REMOTE_FILE, LIVE_STREAM;

		public boolean isLiveStream()
		{
			return this == LIVE_STREAM;
		}

		/**
		 * Reads a type from the track-types array, for example "asset" or "live_stream". Anything
		 * else is an asset.
		 */
		static Type fromString(String name)
		{
			for (Type type : values())
			{
				if (type.name().equalsIgnoreCase(name == null ? "" : name.trim()))
				{
					return type;
				}
			}
			return ASSET;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

	public String title;
	public String description;
	public String album;
	public String artist;
	public String year;
	public String uri;
	public Type type;

	public AudioItem(String uri, String title, String description, Type type)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/**
	 * The shared item that stands for no track.
	 */
	public static AudioItem empty()
	{
		return EMPTY;
	}

	/**
	 * True when both are null or both are equal.
	 */
	public static boolean isSameItem(AudioItem a, AudioItem b)
	{
		return ObjectUtils.areEqual(a, b);
	}

	/**
	 * Trims the uri and drops a trailing slash, so that "http://h/a/" and "http://h/a" compare
	 * equal.
	 */
	public static String normalizeUri(String uri)
	{
		String result = uri == null ? "" : uri.trim();
		while (result.endsWith("/"))
		{
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}

	public boolean isWebUrl()
	{
		return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7) || uri.regionMatches(true, 0, "https://", 0, 8));
	}

	public boolean isRemote()
	{
		return type != Type.ASSET;
	}

	public boolean isAsset()
	{
		return type == Type.ASSET;
	}

	@Override public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (!(o instanceof AudioItem))
		{
			return false;
		}
		AudioItem other = (AudioItem) o;
		return ObjectUtils.areEqual(uri, other.uri) && ObjectUtils.areEqual(title, other.title)
				&& ObjectUtils.areEqual(description, other.description) && type == other.type;
	}

	@Override public int hashCode()
	{
		return uri == null ? 0 : uri.hashCode();
	}

	@Override public int describeContents()
	{
		return 0;
	}

	@Override public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(type.name());
		dest.writeString(album);
		dest.writeString(artist);
		dest.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override public AudioItem createFromParcel(Parcel in)
		{
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
