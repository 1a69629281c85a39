/*
 * Robolectric tests of the track-info dialog, opened as the first item of a row's context menu.
 * Bundled and remote tracks show tags that the test registers in the shadow metadata retriever for
 * the data source the app will use, and a live stream shows statistics read from ShoutcastStub's
 * 7.html. A missing asset gives an error toast, and a dialog cancelled before its background read
 * finishes stays closed. awaitInfo polls until the dialog shows, and texts joins its visible
 * sections for one string comparison.
 */
package com.meldanor;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
	@Test public void bundledTrackShowsTagsOfItsAsset() throws Exception
	{
		AppHost host = AppHost.start();
		AssetFileDescriptor afd = host.app.getAssets().openFd("Audio523509/playlist_963591_841366_523509/low_tone.wav");
		// The shadow looks tags up by data source, so this one must equal the asset's descriptor,
		// offset and length as the app sets them.
		tag(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()), "Low tone");
		openTrackInfo(host, 0);
		// Title, artist, album, year and the playlist's description; the statistics section is
		// hidden for a file.
		assertEquals("Low tone|Artist|Album|1999|A 2 second 330 Hz tone|", texts(awaitInfo(host)));
	}

	@Test public void remoteFileShowsTagsOfItsFile() throws Exception
	{
		AppHost host = AppHost.start();
		String url = host.app.getResources().getStringArray(R.array.Audio523509_track_files)[3];
		// Row 3's file URL with an empty header map, matching how the app hands the URL to the
		// retriever.
		tag(DataSource.toDataSource(url, new HashMap<String, String>()), "Remote tag");
		openTrackInfo(host, 3);
		assertEquals("Remote tag|Artist|Album|1999|A file from a server on this machine|", texts(awaitInfo(host)));
	}

	@Test public void liveStreamShowsStatisticsOfItsServer() throws Exception
	{
		ShoutcastStub stub = new ShoutcastStub(0);
		stub.start();
		AppHost host = startWith(4, "http://127.0.0.1:" + stub.getPort() + "/stream");
		// Two connections from one address: current listeners 2, unique 1, peak 2, as the expected
		// text shows.
		HttpURLConnection first = listen(stub);
		HttpURLConnection second = listen(stub);
		openTrackInfo(host, 4);
		Dialog dialog = awaitInfo(host);
		assertEquals("Live stream\n\nStub Artist - Stub Song|Online\nListeners: 2 (1 unique)\nPeak listeners: 2\n"
				+ "Max listeners: 32\nBitrate: 128 kbps|A stream from a server on this machine|", texts(dialog));
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		first.disconnect();
		second.disconnect();
		stub.stop();
		openTrackInfo(host, 4);
		// With the server stopped no statistics can be read, so that section is hidden and only
		// title and description remain.
		assertEquals("Live stream|A stream from a server on this machine|", texts(awaitInfo(host)));
	}

	@Test public void missingAssetShowsErrorAndCancelStopsTheRead() throws Exception
	{
		// Row 0 points at an asset that does not exist, so the read fails with a toast and no
		// dialog showing.
		AppHost host = startWith(0, "missing.wav");
		openTrackInfo(host, 0);
		host.settle();
		assertEquals(host.app.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		List<Runnable> reads = new ArrayList<>();
		// Captures the read instead of running it, so the dialog is cancelled first and the read
		// completes afterwards; the dialog must stay closed.
		ShadowPausedAsyncTask.overrideExecutor(reads::add);
		openTrackInfo(host, 1);
		ShadowDialog.getLatestDialog().cancel();
		host.settle();
		reads.forEach(Runnable::run);
		host.settle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test public void parseReadsSevenHtmlOrGivesEmpty()
	{
		// The body tag is matched whatever its case, and after six numbers the title takes the
		// rest, commas included.
		StreamMetadata metadata = StreamMetadata.parse("<html><BODY>3,1,5,32,2,64,Band, The - Song, Part 2</BODY></html>");
		assertEquals("3 1 5 32 2 64 Band, The - Song, Part 2", metadata.currentListeners + " " + metadata.status + " "
				+ metadata.peakListeners + " " + metadata.maxListeners + " " + metadata.uniqueListeners + " "
				+ metadata.bitrate + " " + metadata.getStreamTitle());
		// No body tag, only six fields, or a field that is not a number all give the one shared
		// empty instance, hence assertSame.
		assertSame(StreamMetadata.empty(), StreamMetadata.parse("3,1,5,32,2,64,Song"));
		assertSame(StreamMetadata.empty(), StreamMetadata.parse("<body>3,1,5,32,2,Song</body>"));
		assertSame(StreamMetadata.empty(), StreamMetadata.parse("<body>3,1,x,32,2,64,Song</body>"));
	}

	private static void tag(DataSource source, String title)
	{
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
	}

	/** Starts the app once to save its playlist, points one item at the uri, and starts it again. */
	private static AppHost startWith(int row, String uri) throws Exception
	{
		// The first start only creates the saved file; the second loads the edited one.
		File file = new File(AppHost.start().app.getFilesDir(), "Audio523509_playlist.json");
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), UTF_8));
		json.getJSONArray("items").getJSONObject(row).put("uri", uri);
		Files.write(file.toPath(), json.toString().getBytes(UTF_8));
		return AppHost.start();
	}

	private static HttpURLConnection listen(ShoutcastStub stub) throws Exception
	{
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + stub.getPort() + "/stream").openConnection();
		// Reading one byte waits for the stub's first frame, by which time its handler has counted
		// this listener.
		connection.getInputStream().read();
		return connection;
	}

	private static void openTrackInfo(AppHost host, int row)
	{
		((RecyclerView) host.activity().findViewById(R.id.recycler)).getChildAt(row).performLongClick();
		shadowOf(((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
	}

	/** Waits for the background read, then returns the track-info dialog. */
	private static Dialog awaitInfo(AppHost host) throws Exception
	{
		// Up to 500 rounds with 10 ms sleeps, about five seconds, for the background read; the
		// support AlertDialog check skips the framework context-menu dialog.
		for (int i = 0; i < 500; i++)
		{
			host.settle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog instanceof AlertDialog && dialog.isShowing())
			{
				return dialog;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("No track info");
	}

	/** The texts of the dialog's visible sections. */
	private static String texts(Dialog dialog)
	{
		StringBuilder texts = new StringBuilder();
		// Sections in layout order; each visible one is followed by '|', including the last, hence
		// the trailing bar in expected strings.
		for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text})
		{
			TextView text = (TextView) dialog.findViewById(id);
			if (text.getVisibility() == View.VISIBLE)
			{
				texts.append(text.getText()).append('|');
			}
		}
		return texts.toString();
	}
}
