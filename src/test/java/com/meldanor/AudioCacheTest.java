/*
 * Drives AudioCacheService through AppHost against a local HTTP server and checks the files, the
 * saved index and the broadcasts that follow. serve fills the body bytes and starts the server
 * before each test; start then boots the app and registers recorder, which logs every cache
 * broadcast and the autoplay broadcast in order and keeps the last intent of each action. Tests
 * build cache intents with intent and hand them over through send, which settles the app. Where
 * work runs on a real thread, they use deliver without waiting or poll with await. The later tests
 * switch the current cache file or merge two AudioCacheMap instances to see which copy of a track
 * survives.
 */
package com.meldanor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
	/**
	 * FILE is the index that the cache service uses; OLD_FILE is the index that start merges and
	 * deletes.
	 */
	static final String FILE = "audio_cache.dat", OLD_FILE = "Audio523509_cache.dat";
	static final String ACTION = "com.meldanor.AudioCache.action.", BROADCAST = "com.meldanor.AudioCache.broadcast.";
	static final String FROM_URI = "com.meldanor.extra.FROM_URI", AUTOPLAY = "com.meldanor.test.AUTOPLAY";
	/**
	 * Every response repeats this buffer, so a downloaded file can be compared byte for byte
	 * against it.
	 */
	static final byte[] BYTES = new byte[20000];

	/**
	 * Actions in arrival order, so a test can count how often each broadcast came.
	 */
	final List<String> received = new ArrayList<>();
	final Map<String, Intent> last = new HashMap<>();
	final BroadcastReceiver recorder = new BroadcastReceiver()
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			received.add(intent.getAction());
			last.put(intent.getAction(), intent);
		}
	};
	/**
	 * Released once the server has written its first chunk, so a test knows a download is under
	 * way.
	 */
	final CountDownLatch requested = new CountDownLatch(1);
	HttpServer server;
	String url;
	AppHost host;

	@Before public void serve() throws Exception
	{
		// A fixed seed gives the same 20000 bytes on every run.
		new java.util.Random(7).nextBytes(BYTES);
		// Port 0 lets the system pick a free loopback port, which url reads back below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A pooled executor lets a slow response run while another request is served.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Paths ending in .html answer as HTML, which the download rejects; all others answer
			// as audio.
			exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			// A /slow path sends 40 chunks of 20000 bytes with 50 ms between them, about two
			// seconds in all, and declares 800000 bytes in its length.
			int chunks = path.startsWith("/slow") ? 40 : 1;
			exchange.sendResponseHeaders(200, chunks * BYTES.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				for (int i = 0; i < chunks; i++)
				{
					out.write(BYTES);
					out.flush();
					requested.countDown();
					// A client that closes mid-body, as a cancelled download does, makes the write
					// throw; the empty catch below ends the exchange.
					Thread.sleep(chunks > 1 ? 50 : 0);
				}
			}
			catch (Exception e)
			{
			}
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
	}

	@After public void stop() throws Exception
	{
		server.stop(0);
	}

	void start() throws Exception
	{
		host = AppHost.start();
		// The four actions the cache service broadcasts through LocalBroadcastManager, which
		// prepareDevice gives a fresh instance for each start.
		IntentFilter filter = new IntentFilter(BROADCAST + "ALREADY_IN_CACHE");
		filter.addAction(BROADCAST + "DOWNLOADED");
		filter.addAction(BROADCAST + "DELETED");
		filter.addAction(BROADCAST + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(recorder, filter);
		// The autoplay PendingIntent is sent as an ordinary broadcast, so it arrives through the
		// application and not through LocalBroadcastManager.
		host.app.registerReceiver(recorder, new IntentFilter(AUTOPLAY), Context.RECEIVER_NOT_EXPORTED);
	}

	AudioCacheService cache()
	{
		return host.service(AudioCacheService.class).get();
	}

	Intent intent(String action, String uri)
	{
		// An explicit intent for AudioCacheService whose action is the shared prefix plus a name
		// such as DOWNLOAD, DELETE or LOAD_CACHE.
		return new Intent(ACTION + action, null, host.app, AudioCacheService.class).putExtra(FROM_URI, uri);
	}

	void send(Intent intent) throws Exception
	{
		host.app.startService(intent);
		host.settle();
	}

	/** Waits for work on a real background thread (FileDeleter). */
	void await(BooleanSupplier done) throws Exception
	{
		// Up to 500 rounds of 10 ms, about five seconds; each round settles, so main-looper work
		// posted by the background thread runs before the check.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
		{
			Thread.sleep(10);
			host.settle();
		}
		assertTrue(done.getAsBoolean());
	}

	@Test public void downloadKeepsTheBytesAndSavesTheIndex() throws Exception
	{
		start();
		assertEquals(FILE, cache().currentFilename);
		send(intent("DOWNLOAD", url).putExtra("com.meldanor.extra.AUTOPLAY", true).putExtra("com.meldanor.extra.AUTOPLAY_INTENT",
				PendingIntent.getBroadcast(host.app, 0, new Intent(AUTOPLAY).setPackage(host.app.getPackageName()), PendingIntent.FLAG_IMMUTABLE)));
		// The download is finished here because settle idles the cache service's worker looper
		// until the intent is handled.
		String path = cache().getItemPath(url);
		assertEquals(cache().cacheMap.getDirectory(), new File(path).getParent());
		assertArrayEquals(BYTES, Files.readAllBytes(new File(path).toPath()));
		assertEquals(CacheItem.Status.DOWNLOADED, cache().getItem(url).status);
		assertTrue(cache().getItem(url).downloaded);
		assertEquals(path, AudioCacheMap.load(host.app, FILE).getPath(url));
		assertTrue(AudioCacheMap.load(host.app, FILE).isCached(url));
		assertTrue(received.contains(BROADCAST + "DOWNLOADED"));
		assertTrue(received.contains(AUTOPLAY));

		// The second request for the same URL only reports that the track is already cached and
		// leaves the foreground state.
		send(intent("DOWNLOAD", url));
		assertTrue(received.contains(BROADCAST + "ALREADY_IN_CACHE"));
		assertTrue(shadowOf(cache()).isForegroundStopped());
	}

	@Test public void htmlAnswerEndsInErrorAndLeavesNoFile() throws Exception
	{
		start();
		String page = url.replace("track.mp3", "page.html");
		send(intent("DOWNLOAD", page));
		assertEquals(CacheItem.Status.ERROR, cache().getItem(page).status);
		// Neither the final file nor its .part file may remain after a rejected download.
		assertFalse(new File(cache().getItemPath(page)).exists());
		assertFalse(new File(cache().getItemPath(page) + ".part").exists());
		Intent error = last.get(BROADCAST + "ERROR");
		assertTrue(error.getStringExtra("com.meldanor.extra.ERROR_MESSAGE").startsWith("Unacceptable content type"));
		assertEquals(page, error.getStringExtra("com.meldanor.extra.FILE"));
	}

	@Test public void cancelDuringSlowDownloadEndsCancelled() throws Exception
	{
		start();
		String slow = url.replace("/track", "/slow");
		// Without waiting, the download keeps running on its own thread while the test goes on;
		// the next started intent is delivered the same way.
		host.deliver(intent("DOWNLOAD", slow), false);
		host.deliver(shadowOf(host.app).getNextStartedService(), false);
		assertTrue(requested.await(10, TimeUnit.SECONDS));
		NotificationManager manager = host.app.getSystemService(NotificationManager.class);
		// A progress above 0 with a maximum of 40 × 20000 = 800000 shows that the slow body is
		// part-way through when the cancel is sent.
		await(() -> {
			Notification shown = shadowOf(manager).getNotification(R.id.audio_download_notification);
			return shown != null && shown.extras.getInt(Notification.EXTRA_PROGRESS) > 0
					&& shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX) == 40 * BYTES.length;
		});
		// The cancel carries the track URL, the current time and the cache file name.
		send(new Intent("com.meldanor.FileDownloader.action.CANCEL", null, host.app, FileDownloader.class).putExtra(FROM_URI, slow)
				.putExtra("com.meldanor.extra.TIMESTAMP", System.currentTimeMillis()).putExtra("com.meldanor.extra.AUDIO_CACHE_FILENAME", FILE));
		assertEquals(CacheItem.Status.CANCELLED, cache().getItem(slow).status);
		assertFalse(new File(cache().getItemPath(slow)).exists());
		assertFalse(new File(cache().getItemPath(slow) + ".part").exists());
		assertTrue(shadowOf(cache()).isForegroundStopped());

		// A later request of the same track is not cancelled by the old CANCEL.
		host.advance(10);
		send(intent("DOWNLOAD", slow));
		assertEquals(CacheItem.Status.DOWNLOADED, cache().getItem(slow).status);
	}

	@Test public void deleteRemovesTheFile() throws Exception
	{
		start();
		send(intent("DOWNLOAD", url));
		File file = new File(cache().getItemPath(url));
		assertTrue(file.exists());
		send(intent("DELETE", url));
		await(() -> received.contains(BROADCAST + "DELETED"));
		assertFalse(file.exists());
		assertFalse(cache().isCached(url));
	}

	@Test public void loadCacheInNewInstanceReadsTheItemBack() throws Exception
	{
		start();
		send(intent("DOWNLOAD", url));
		String path = cache().getItemPath(url);
		// Destroying the service and settling leaves the index in FILE; it is then moved aside so
		// that the next start finds no index to read.
		host.service(AudioCacheService.class).destroy();
		host.settle();
		File saved = host.app.getFileStreamPath(FILE), kept = new File(saved.getPath() + ".kept");
		assertTrue(saved.renameTo(kept));
		// A new AppHost gives a new service instance, and prepareDevice clears the registered
		// cache maps, so nothing survives in memory.
		start();
		assertFalse(cache().isCached(url));
		assertTrue(kept.renameTo(saved));
		// With the file back in place, LOAD_CACHE reads the entry again with the same path.
		send(new Intent(ACTION + "LOAD_CACHE", null, host.app, AudioCacheService.class));
		assertTrue(cache().isCached(url));
		assertEquals(path, cache().getItemPath(url));
	}

	@Test public void openingTheScreenMergesTheActivityCacheFile() throws Exception
	{
		Context app = RuntimeEnvironment.getApplication();
		// An index saved under OLD_FILE before the app starts, holding one downloaded URL.
		AudioCacheMap old = new AudioCacheMap(null);
		old.setPath(url, old.createPath(url));
		old.setDownloaded(url, true);
		old.save(app, OLD_FILE);
		start();
		// The old file goes away once its entries have been merged into the map registered for
		// FILE.
		await(() -> !app.getFileStreamPath(OLD_FILE).exists());
		assertTrue(cache().isCached(url));
		assertSame(cache().cacheMap, AudioCacheService.getCacheMap(FILE));
		assertTrue(AudioCacheService.isNotFound(app, OLD_FILE));
		send(new Intent(ACTION + "SAVE_CACHE", null, app, AudioCacheService.class));
		assertTrue(AudioCacheMap.load(app, FILE).isCached(url));
	}

	@Test public void downloadForAnotherCacheFileIsRecordedByTheUpdater() throws Exception
	{
		start();
		host.deliver(intent("DOWNLOAD", url), false);
		// The current file changes while the download is under way, so the download's result must
		// still go to FILE's saved index and not to the new current map.
		cache().setCurrentFile("other_cache.dat", false);
		host.settle();
		AudioCacheMap saved = AudioCacheMap.load(host.app, FILE);
		assertTrue(saved.isCached(url));
		assertEquals(CacheItem.Status.DOWNLOADED, saved.getStatus(url));
		assertArrayEquals(BYTES, Files.readAllBytes(new File(saved.getPath(url)).toPath()));
		assertFalse(cache().hasItem(url));
		assertTrue(received.contains(BROADCAST + "DOWNLOADED"));
	}

	@Test public void downloadForAnotherCacheFileThatThisOneHoldsIsReportedOnce() throws Exception
	{
		start();
		host.deliver(intent("DOWNLOAD", url).putExtra("com.meldanor.extra.AUTOPLAY", true).putExtra("com.meldanor.extra.AUTOPLAY_INTENT",
				PendingIntent.getBroadcast(host.app, 0, new Intent(AUTOPLAY).setPackage(host.app.getPackageName()), PendingIntent.FLAG_IMMUTABLE)), false);
		cache().setCurrentFile("other_cache.dat", false);
		// The new current map also gets an entry for the same URL, so the result concerns both
		// maps; each broadcast must still come exactly once.
		cache().cacheMap.setPath(url, cache().cacheMap.createPath(url));
		host.settle();
		assertTrue(cache().getItem(url).downloaded);
		assertTrue(AudioCacheMap.load(host.app, FILE).isCached(url));
		assertEquals(1, Collections.frequency(received, BROADCAST + "DOWNLOADED"));
		assertEquals(1, Collections.frequency(received, AUTOPLAY));
	}

	@Test public void mergeKeepsTheDownloadedCopy() throws Exception
	{
		start();
		List<String> deleted = new ArrayList<>();
		// mine records each deletion it reports as the key and a success flag; other has no such
		// callback.
		AudioCacheMap mine = new AudioCacheMap((from, to, ok) -> deleted.add(from + " " + ok)), other = new AudioCacheMap(null);
		String a = url + "?a", b = url + "?b";
		// For a, only other has a downloaded copy, so merge takes other's path.
		mine.setPath(a, mine.createPath(a));
		other.setPath(a, "other_a");
		other.setDownloaded(a, true);
		// For b, both maps hold a downloaded copy; mine keeps its own, and the file other pointed
		// at, which lies in mine's directory, is deleted.
		mine.setPath(b, mine.createPath(b));
		mine.setDownloaded(b, true);
		File superseded = new File(mine.getDirectory(), "other_b");
		superseded.getParentFile().mkdirs();
		assertTrue(superseded.createNewFile());
		other.setPath(b, superseded.getPath());
		other.setDownloaded(b, true);
		mine.merge(other);
		assertTrue(mine.isCached(a));
		assertEquals("other_a", new File(mine.getPath(a)).getName());
		assertEquals(mine.createPath(b), mine.getPath(b));
		// The deletion runs off the test thread, so the test polls until the callback reports b as
		// deleted with success.
		await(() -> deleted.contains(b + " true"));
		assertFalse(superseded.exists());
	}
}
