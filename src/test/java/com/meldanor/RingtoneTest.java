/*
 * Robolectric tests of setting a track as the alarm, notification or ringtone sound from a row's
 * context menu. A successful pick copies the track into the public folder of that kind, inserts
 * the copy into the media store and makes that entry the default, which assertSet checks against
 * the bundled asset or the served bytes. A live stream is refused with a toast, and a declined
 * write-settings prompt leaves no file, insert or default. Going through the settings screen, then
 * granting the storage permission request, still ends with the alarm set.
 */
package com.meldanor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest
{
	/**
	 * Granted through the shadow application where a test wants the copy to go ahead without a
	 * permission prompt.
	 */
	private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

	/** Long-presses a row and picks the context menu item with that label. */
	private static void pick(AppHost host, int row, int label) throws Exception
	{
		((RecyclerView) host.activity().findViewById(R.id.recycler)).getChildAt(row).performLongClick();
		// The context menu is a framework AlertDialog list; every item whose text equals the label
		// is clicked.
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < list.getCount(); i++)
		{
			if (host.app.getString(label).equals(list.getItemAtPosition(i).toString()))
			{
				shadowOf(list).performItemClick(i);
			}
		}
		// Lets the work started by the click finish before the caller checks its results.
		host.settle();
	}

	/** The copy in that public folder holds these bytes, and the default of the kind is its media-store entry. */
	private static void assertSet(AppHost host, int type, String dir, String name, byte[] bytes) throws Exception
	{
		File file = new File(Environment.getExternalStoragePublicDirectory(dir), name);
		assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
		// Fails when no default of this kind was set.
		assertNotNull(uri);
		boolean found = false;
		for (ShadowContentResolver.InsertStatement insert : shadowOf(host.app.getContentResolver()).getInsertStatements())
		{
			ContentValues values = insert.getContentValues();
			found |= file.getAbsolutePath().equals(values.getAsString("_data"))
					&& uri.toString().startsWith(insert.getUri().toString());
		}
		assertTrue(found);
	}

	private static byte[] asset(AppHost host, String name) throws Exception
	{
		// Bundled tracks live under this asset folder, so their copies must equal these bytes.
		try (InputStream in = host.app.getAssets().open("Audio523509/playlist_963591_841366_523509/" + name))
		{
			return in.readAllBytes();
		}
	}

	@Test public void setsAlarmNotificationAndRingtone() throws Exception
	{
		byte[] served = "remote audio bytes".getBytes("UTF-8");
		// Port 0 lets the system pick a free port on the loopback address; the handler answers
		// every request with the exact length of the served bytes.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/remote_track.mp3", exchange -> {
			exchange.sendResponseHeaders(200, served.length);
			exchange.getResponseBody().write(served);
			exchange.close();
		});
		server.start();
		try
		{
			AppHost host = AppHost.start();
			File saved = new File(host.app.getFilesDir(), "Audio523509_playlist.json");
			JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
			// Row 3 is pointed at the local server, and the second start loads the edited, freshly
			// saved file.
			json.getJSONArray("items").getJSONObject(3).put("uri",
					"http://127.0.0.1:" + server.getAddress().getPort() + "/remote_track.mp3");
			Files.write(saved.toPath(), json.toString().getBytes("UTF-8"));
			shadowOf(host.app).grantPermissions(STORAGE);
			host = AppHost.start();
			// A one-element array, because the anonymous receiver can only change a final variable
			// through its contents.
			int[] done = {0};
			IntentFilter filter = new IntentFilter("com.meldanor.SetRingtoneService.RINGTONE_SET");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
			{
				@Override public void onReceive(Context context, Intent intent)
				{
					done[0]++;
				}
			}, filter);

			pick(host, 0, R.string.audio_context_menu_alarm_sound);
			assertSet(host, RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "low_tone.wav", asset(host, "low_tone.wav"));
			pick(host, 1, R.string.audio_context_menu_notification_sound);
			assertSet(host, RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "middle_tone.wav",
					asset(host, "middle_tone.wav"));
			pick(host, 3, R.string.audio_context_menu_ringtone);
			// The expected copy is named after the last path segment of the served URL.
			assertSet(host, RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "remote_track.mp3", served);
			// One RINGTONE_SET broadcast is expected per successful pick: three.
			assertEquals(3, done[0]);
		}
		finally
		{
			// Runs even when an assertion fails, so the server's port is freed.
			server.stop(0);
		}
	}

	@Test public void refusesLiveStreamAndCancelledSettingsPrompt() throws Exception
	{
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
		AppHost host = AppHost.start();
		// Row 4 is the live stream, which cannot be copied; the toast names the kind of sound
		// refused.
		pick(host, 4, R.string.audio_context_menu_alarm_sound);
		assertEquals(host.app.getString(R.string.unable_to_set_live_stream, host.app.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());

		AppOpsManager appOps = host.app.getSystemService(AppOpsManager.class);
		// With the write-settings app op errored the app must ask first, and the negative button
		// declines.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
				AppOpsManager.MODE_ERRORED);
		pick(host, 0, R.string.audio_context_menu_alarm_sound);
		// The prompt is the support AlertDialog, a different class from the framework dialog that
		// pick reads the menu from.
		android.support.v7.app.AlertDialog prompt = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		host.settle();

		// A declined prompt must leave no default, no media-store insert and no copied file.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
		assertTrue(shadowOf(host.app.getContentResolver()).getInsertStatements().isEmpty());
		assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "low_tone.wav").exists());
	}

	/** Settings screen, then storage permission request 3, then its grant sets the alarm (type 4). */
	@Test public void permissionPromptsLeadToAlarm() throws Exception
	{
		AppHost host = AppHost.start();
		AppOpsManager appOps = host.app.getSystemService(AppOpsManager.class);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
				AppOpsManager.MODE_ERRORED);
		pick(host, 0, R.string.audio_context_menu_alarm_sound);
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		ShadowActivity activity = shadowOf(host.activity());
		ShadowActivity.IntentForResult settings = activity.getNextStartedActivityForResult();
		// The positive button starts the system screen for managing write settings, for a result.
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
				AppOpsManager.MODE_ALLOWED);
		// The op is allowed before the result comes back, and the result code is 0, so the test
		// expects the app to go on by the op's mode, not by the code.
		activity.receiveResult(settings.intent, 0, null);
		host.settle();

		ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
		assertEquals(3, request.requestCode);
		assertArrayEquals(new String[] {STORAGE}, request.requestedPermissions);
		shadowOf(host.app).grantPermissions(STORAGE);
		// The permission result is delivered by calling the activity directly with the same
		// request code and a granted result.
		host.activity().onRequestPermissionsResult(3, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		host.settle();
		assertSet(host, RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "low_tone.wav", asset(host, "low_tone.wav"));
	}
}
