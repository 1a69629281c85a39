/*
 * Robolectric tests of the playlist's life cycle. On start the app either expands the bundled
 * track list or loads the saved JSON file, depending on the file's savedTime, and the refresh menu
 * item expands it again. The manager service broadcasts its load and cancel failures, and Playlist
 * moves through its tracks by repeat and shuffle mode and writes a file that reads back unchanged.
 * The helpers share one private file: save and write put text in it, read parses it, and restart
 * tears the old host down before planting text for the next start.
 */
package com.meldanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	/**
	 * Name of the playlist file in the app's private files folder; read, write, save and restart
	 * all use this one file, so each test rewrites what the app last saved.
	 */
	static final String FILE = "Audio523509_playlist.json";
	final Context app = RuntimeEnvironment.getApplication();
	/**
	 * The bundled titles, which are what the list shows after a fresh expand rather than a load.
	 */
	final List<String> arrays = Arrays.asList(app.getResources().getStringArray(R.array.Audio523509_track_titles));

	@Test public void startsExpandOrLoadTheSavedFileByItsAge() throws Exception
	{
		AppHost host = AppHost.start();
		// With no saved file the first start expands, and the saved file then holds one item per
		// bundled title.
		assertEquals(arrays, titles(host));
		JSONObject saved = read();
		assertEquals(arrays.size(), saved.getJSONArray("items").length());
		saved.getJSONArray("items").getJSONObject(1).put("title", "Edited");
		// A recently saved file is loaded as it stands, so the edited title of row 1 shows.
		host = restart(host, saved.toString());
		assertEquals("Edited", titles(host).get(1));
		// Reads the file again as the second start left it, so only its age changes before the
		// third start.
		saved = read();
		// Two days back is 2 * 86400000 = 172800000 ms, old enough that the next start expands and
		// the edited title is gone.
		saved.put("savedTime", saved.getLong("savedTime") - 2 * 86400000L);
		host = restart(host, saved.toString());
		assertEquals(arrays, titles(host));
	}

	@Test public void refreshExpandsAgain() throws Exception
	{
		AppHost host = AppHost.start();
		JSONObject saved = read();
		saved.getJSONArray("items").getJSONObject(0).put("title", "Edited");
		host = restart(host, saved.toString());
		Menu menu = ((Toolbar) host.activity().findViewById(R.id.toolbar)).getMenu();
		menu.performIdentifierAction(R.id.refresh, 0);
		// While the expand runs, the refresh item's action view stays expanded; settle lets the
		// work finish and collapse it.
		assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
		host.settle();
		assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());
		assertEquals(arrays, titles(host));

		// With the screen stopped, the player gets the expanded playlist from the manager.
		menu.performIdentifierAction(R.id.refresh, 0);
		// The second refresh is sent before the activity pauses and stops, so its result arrives
		// with no screen showing.
		host.activityController.pause().stop();
		host.settle();
		// assertSame checks identity: the service holds the manager's current Playlist object
		// itself, not an equal copy.
		assertSame(Audio523509_PlaylistManager.getCurrentPlaylist(), host.service(AudioService.class).get().getPlaylist());
	}

	@Test public void managerReportsLoadErrorAndCancelledExpand() throws Exception
	{
		AppHost host = AppHost.start();
		List<String> errors = new ArrayList<>();
		IntentFilter filter = new IntentFilter("com.meldanor.Audio523509.PlaylistManager.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Collects the status extra of each error broadcast, in the order received, for the check
		// at the end.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override public void onReceive(Context context, Intent intent)
			{
				errors.add(intent.getStringExtra("com.meldanor.PlaylistManager.extra.STATUS"));
			}
		}, filter);
		// An empty file name cannot be loaded, so the stored status becomes ERROR_LOADING.
		host.deliver(Audio523509_PlaylistManager.createLoadIntent(app, ""), true);
		host.settle();
		assertEquals(PlaylistManagerStatus.ERROR_LOADING, Audio523509_PlaylistManager.readStatus(host.app));

		// Reflection reaches IntentService's private worker looper; pausing it holds back the
		// service's work, so the expand started by refresh and the cancel are both handed over
		// before it resumes.
		Field field = IntentService.class.getDeclaredField("mServiceLooper");
		field.setAccessible(true);
		Looper worker = (Looper) field.get(host.service(Audio523509_PlaylistManager.class).get());
		shadowOf(worker).pause();
		((Toolbar) host.activity().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
		host.deliver(shadowOf(host.app).getNextStartedService(), false);
		host.deliver(new Intent("com.meldanor.Audio523509.PlaylistManager.action.CANCEL", null, app,
				Audio523509_PlaylistManager.class), false);
		shadowOf(worker).unPause();
		shadowOf(worker).idle();
		host.settle();
		// The cancel wins over the queued expand, and both failures go out through the same ERROR
		// action, hence the two entries in order.
		assertEquals(PlaylistManagerStatus.CANCELLED_EXPANDING, Audio523509_PlaylistManager.readStatus(host.app));
		assertEquals(Arrays.asList("ERROR_LOADING", "CANCELLED_EXPANDING"), errors);
	}

	@Test public void nextAndPreviousFollowRepeatAndShuffle()
	{
		Playlist p = build();
		// Three tracks, starting at index 0: previous fails at the start, manual next goes 0 to 1
		// to 2, and an automatic next past the end fails and stays at 2.
		assertFalse(p.previous());
		assertTrue(p.next(Playlist.Advance.MANUAL));
		assertTrue(p.next(Playlist.Advance.MANUAL));
		assertFalse(p.next(Playlist.Advance.AUTOMATIC));
		assertEquals(2, p.getCurrentIndex());
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps both ways: automatic next from 2 gives 0, and previous from 0 gives 2.
		assertTrue(p.next(Playlist.Advance.AUTOMATIC));
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.previous());
		assertEquals(2, p.getCurrentIndex());
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK keeps an automatic advance on index 2, but a manual one still moves on,
		// wrapping to 0.
		assertTrue(p.next(Playlist.Advance.AUTOMATIC));
		assertEquals(2, p.getCurrentIndex());
		assertTrue(p.next(Playlist.Advance.MANUAL));
		assertEquals(0, p.getCurrentIndex());
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.shuffle();
		List<Integer> order = p.shuffleOrder;
		// The shuffle order is a permutation of the three indices.
		assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(order));
		p.setCurrentIndex(order.get(2));
		// From the track in the last shuffled position, next wraps to the first entry of
		// shuffleOrder and previous returns, so the walk follows that order rather than index
		// order.
		assertTrue(p.next(Playlist.Advance.MANUAL));
		assertEquals(order.get(0), (Integer) p.getCurrentIndex());
		assertTrue(p.previous());
		assertEquals(order.get(2), (Integer) p.getCurrentIndex());
	}

	@Test public void savedFileReadsBackExactlyAndACorruptOneIsExpanded() throws Exception
	{
		Playlist p = build();
		// Every saved field is set away from its default so the round trip covers it.
		p.items.get(1).album = "Album";
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.shuffle();
		p.setCurrentIndex(2);
		p.playerState = AudioService.State.Paused;
		p.metadata = new JSONObject().put("key", "value");
		JSONObject written = save(p);
		Playlist.Loader loader = new Playlist.Loader();
		loader.load(app, FILE);
		// remove both returns savedTime for the check against the loader and drops it from the
		// later text comparison, since a second write stamps a new time.
		assertEquals(written.remove("savedTime"), loader.savedTimeMillis);
		JSONObject again = save(new Playlist(loader, app));
		again.remove("savedTime");
		// Saving a Playlist rebuilt from the loader must give the same JSON text as the first
		// save.
		assertEquals(written.toString(), again.toString());

		// Text that is not JSON makes the start expand afresh and write a full file again.
		write("not json");
		AppHost host = AppHost.start();
		assertEquals(arrays, titles(host));
		assertEquals(arrays.size(), read().getJSONArray("items").length());
	}

	Playlist build()
	{
		Playlist.Builder builder = new Playlist.Builder(app);
		builder.path = "Audio523509/playlist_963591_841366_523509";
		// Four parallel arrays, one entry per track; two tracks are assets in the path's folder
		// and the third is a remote file on the loopback address.
		return builder.addTracks(new String[] {"a.wav", "b.wav", "http://127.0.0.1/c"}, new String[] {"A", "B", "C"},
				new String[] {"a", "b", "c"}, new String[] {"asset", "asset", "remote_file"}).build();
	}

	JSONObject save(Playlist playlist) throws Exception
	{
		// try-with-resources closes the stream before read, so the whole write is on disk when it
		// is parsed.
		try (DataOutputStream out = new DataOutputStream(app.openFileOutput(FILE, Context.MODE_PRIVATE)))
		{
			new Playlist.Loader(playlist).write(out);
		}
		return read();
	}

	JSONObject read() throws Exception
	{
		return new JSONObject(new String(Files.readAllBytes(new File(app.getFilesDir(), FILE).toPath()), StandardCharsets.UTF_8));
	}

	void write(String text) throws Exception
	{
		try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE))
		{
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	AppHost restart(AppHost host, String saved) throws Exception
	{
		// The old host is destroyed and settled before the file is written, so the new start reads
		// the planted text.
		host.activityController.pause().stop().destroy();
		host.settle();
		write(saved);
		return AppHost.start();
	}

	static List<String> titles(AppHost host)
	{
		RecyclerView recycler = (RecyclerView) host.activity().findViewById(R.id.recycler);
		List<String> titles = new ArrayList<>();
		// A RecyclerView has children only for laid-out rows, so this gives the visible rows; the
		// tests expect every bundled title to be among them.
		for (int i = 0; i < recycler.getChildCount(); i++)
		{
			titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		}
		return titles;
	}
}
