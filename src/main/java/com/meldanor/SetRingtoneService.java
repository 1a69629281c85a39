/*
 * Handles each request on the IntentService worker. onHandleIntent reads the AudioItem, asset
 * folder and ringtone type extras and calls setRingtone. setRingtone picks the folder and
 * media-store flag from the type, copies the track bytes from the app's assets or over HTTP,
 * registers the file in the media store again and sets it as the default. Any exception turns the
 * result broadcast into ERROR.
 */
package com.meldanor;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, adds it to the media
 * store, makes it the default sound of that kind and broadcasts RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends IntentService
{
	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override protected void onHandleIntent(Intent intent)
	{
		// The success action is the default and is replaced only when something throws; a
		// broadcast is sent either way.
		String action = "com.meldanor.SetRingtoneService.RINGTONE_SET";
		try
		{
			AudioItem item = intent.getParcelableExtra("com.meldanor.SetRingtoneService.AUDIO_ITEM");
			setRingtone(item, intent.getStringExtra("com.meldanor.SetRingtoneService.AUDIO_FOLDER"),
					intent.getIntExtra("com.meldanor.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
		}
		catch (Exception e)
		{
			action = "com.meldanor.SetRingtoneService.ERROR";
		}
		Intent broadcastIntent = new Intent(action);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}

	private void setRingtone(AudioItem item, String folder, int ringtoneType) throws Exception
	{
		String directory = Environment.DIRECTORY_RINGTONES;
		String flag = MediaStore.Audio.Media.IS_RINGTONE;
		// Any other type, including the default TYPE_RINGTONE, uses the Ringtones folder and the
		// IS_RINGTONE flag.
		if (ringtoneType == RingtoneManager.TYPE_NOTIFICATION)
		{
			directory = Environment.DIRECTORY_NOTIFICATIONS;
			flag = MediaStore.Audio.Media.IS_NOTIFICATION;
		}
		else if (ringtoneType == RingtoneManager.TYPE_ALARM)
		{
			directory = Environment.DIRECTORY_ALARMS;
			flag = MediaStore.Audio.Media.IS_ALARM;
		}
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		dir.mkdirs();
		// The file is named after the last path segment of the track URI, so a track with the same
		// name overwrites the earlier copy.
		File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());

		HttpURLConnection connection = null;
		InputStream in;
		// Asset tracks are read from the given folder inside the app's assets; any other URI is
		// opened as a URL, and one that is not HTTP fails the cast and ends as ERROR.
		if (item.isAsset())
		{
			in = getAssets().open(folder + "/" + item.uri);
		}
		else
		{
			connection = (HttpURLConnection) new URL(item.uri).openConnection();
			in = connection.getInputStream();
		}
		try (OutputStream out = new FileOutputStream(file))
		{
			byte[] buffer = new byte[8192];
			for (int count; (count = in.read(buffer)) != -1; )
			{
				out.write(buffer, 0, count);
			}
		}
		finally
		{
			in.close();
			if (connection != null)
			{
				connection.disconnect();
			}
		}

		String path = file.getAbsolutePath();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
		values.put(flag, true);
		Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
		// Any earlier media-store row for the same file path is deleted before the insert, so
		// repeated calls leave no duplicate rows.
		getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
		Uri ringtoneUri = getContentResolver().insert(contentUri, values);
		if (ringtoneUri == null)
		{
			throw new IllegalStateException("Not added to the media store: " + path);
		}
		RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, ringtoneUri);
	}
}
