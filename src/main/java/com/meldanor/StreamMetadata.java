package com.meldanor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A live stream's statistics from its Shoutcast server's 7.html page.
 */
final class StreamMetadata
{
	private static final StreamMetadata EMPTY = new StreamMetadata(new int[6], "");
	private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	final int status;
	final int currentListeners;
	final int uniqueListeners;
	final int peakListeners;
	final int maxListeners;
	final int bitrate;
	private final String streamTitle;

	private StreamMetadata(int[] figures, String streamTitle)
	{
		currentListeners = figures[0];
		status = figures[1];
		peakListeners = figures[2];
		maxListeners = figures[3];
		uniqueListeners = figures[4];
		bitrate = figures[5];
		this.streamTitle = streamTitle;
	}

	/**
	 * The one instance that stands for no statistics.
	 */
	static StreamMetadata empty()
	{
		return EMPTY;
	}

	/**
	 * Reads a 7.html page, whose body is "currentlisteners,status,peaklisteners,maxlisteners,
	 * uniquelisteners,bitrate,songtitle". Anything else gives empty().
	 */
	static StreamMetadata parse(String html)
	{
		Matcher body = BODY.matcher(html);
		if (!body.find())
		{
			return EMPTY;
		}
		// The song title is last and may itself hold commas.
		String[] fields = body.group(1).split(",", 7);
		if (fields.length < 7)
		{
			return EMPTY;
		}
		int[] figures = new int[6];
		try
		{
			for (int i = 0; i < figures.length; i++)
			{
				figures[i] = Integer.parseInt(fields[i].trim());
			}
		}
		catch (NumberFormatException e)
		{
			return EMPTY;
		}
		return new StreamMetadata(figures, fields[6].trim());
	}

	String getStreamTitle()
	{
		return streamTitle;
	}
}
