package com.meldanor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's StreamMetadata from the 7.html page of its Shoutcast server.
 */
final class StreamMetadataTask extends InfoTask<String>
{
	private static final int TIMEOUT_MILLIS = 5000;

	StreamMetadataTask(Listener listener)
	{
		super(listener);
	}

	@Override protected Object doInBackground(String... urls)
	{
		HttpURLConnection connection = null;
		try
		{
			URL stream = new URL(urls[0]);
			connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
					stream.getPort(), "/7.html").openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// Shoutcast servers give the page only to browsers.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				return StreamMetadata.empty();
			}
			ByteArrayOutputStream html = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream())
			{
				// Bounded, in case the server sends its stream instead.
				byte[] buffer = new byte[1024];
				for (int count; html.size() < 8192 && (count = in.read(buffer)) != -1;)
				{
					html.write(buffer, 0, count);
				}
			}
			return StreamMetadata.parse(html.toString("UTF-8"));
		}
		catch (IOException | RuntimeException e)
		{
			return StreamMetadata.empty();
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}
}
