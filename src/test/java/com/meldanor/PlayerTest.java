/*
 * Plays the app as a user would through AppHost: it taps rows and buttons, picks menu items and
 * drags the seek bar, then checks AudioService's state and the texts and icons on the screen. Each
 * test gets a fresh host and service from start; every helper that acts settles afterwards, so the
 * service has run the intents the action started. Bundled tracks get their lengths from their WAV
 * headers, while the remote track and the live stream report 60 seconds, and host.advance moves
 * playback time. The rows run Low tone, Middle tone, High tone, Remote track and Live stream, as
 * the titles these tests expect show.
 */
package com.meldanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest
{
	private AppHost host;
	private AudioService service;

	/**
	 * Runs before each test and again inside one test, where it replaces the host and service with
	 * those of a fresh start.
	 */
	@Before public void start() throws Exception
	{
		host = AppHost.start();
		service = host.service(AudioService.class).get();
	}

	private View row(int position)
	{
		// The row's view from the recycler; the position has to be laid out, or the holder lookup
		// gives null.
		return ((RecyclerView) host.activity().findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
	}

	private void tap(View view) throws Exception
	{
		view.performClick();
		host.settle();
	}

	private void click(int id) throws Exception
	{
		tap(host.activity().findViewById(id));
	}

	private void menu(int id) throws Exception
	{
		shadowOf(host.activity()).clickMenuItem(id);
		host.settle();
	}

	private boolean shown(int id)
	{
		return host.activity().findViewById(id).getVisibility() == View.VISIBLE;
	}

	private SeekBar seekBar()
	{
		return (SeekBar) host.activity().findViewById(R.id.seekbar);
	}

	private String shared()
	{
		// The share action starts an ACTION_SEND chooser target; its text is what the user would
		// share.
		Intent intent = shadowOf(host.activity()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test public void tappingARowPlaysItWithMovingTime() throws Exception
	{
		tap(row(1));
		assertEquals(AudioService.State.Playing, service.getState());
		assertEquals("Middle tone", host.text(R.id.track_title));
		// Middle tone's length comes from its WAV header and shows as 0:03.
		assertEquals("0:03", host.text(R.id.time_total));
		assertTrue(shown(R.id.pause) && !shown(R.id.play));
		// 1100 ms keeps the time safely past the one-second mark, so 0:01 shows whatever the
		// update rhythm.
		host.advance(1100);
		int progress = seekBar().getProgress();
		assertEquals("0:01", host.text(R.id.time_current));
		host.advance(1000);
		assertEquals("0:02", host.text(R.id.time_current));
		assertTrue(progress >= 1000 && seekBar().getProgress() >= progress + 1000);
	}

	@Test public void pauseShowsPlayAndBlinksThenPlayResumes() throws Exception
	{
		tap(row(1));
		host.advance(1000);
		click(R.id.pause);
		assertEquals(AudioService.State.Paused, service.getState());
		assertTrue(shown(R.id.play) && !shown(R.id.pause));
		int position = service.getCurrentPosition();
		// While paused, the current time blinks: its visibility flips after 500 ms and is back
		// after 1000 ms, and the position does not move.
		boolean visible = shown(R.id.time_current);
		host.advance(500);
		assertNotEquals(visible, shown(R.id.time_current));
		host.advance(500);
		assertEquals(visible, shown(R.id.time_current));
		assertEquals(position, service.getCurrentPosition());
		click(R.id.play);
		assertEquals(AudioService.State.Playing, service.getState());
		host.advance(1000);
		assertEquals("Middle tone", service.getTrackTitle());
		assertTrue(service.getCurrentPosition() >= position + 1000);
	}

	@Test public void stopFromTheMenuShowsTheIdleControls() throws Exception
	{
		tap(row(1));
		host.advance(1000);
		click(R.id.pause);
		menu(R.id.stop);
		assertEquals(AudioService.State.Stopped, service.getState());
		assertTrue(shown(R.id.play) && !shown(R.id.pause));
		// Stopping resets the time to 0:00, the seek bar to 0 and the title away from the track.
		assertEquals("0:00", host.text(R.id.time_current));
		assertEquals(0, seekBar().getProgress());
		assertNotEquals("Middle tone", host.text(R.id.track_title));
		host.advance(1000);
		assertTrue(shown(R.id.time_current));
	}

	@Test public void nextAndPreviousChangeThePlayingTrack() throws Exception
	{
		// With nothing playing, next only moves the current row, which shows in bold, and playback
		// stays stopped.
		click(R.id.next);
		assertTrue(service.isStopped());
		assertTrue(((TextView) row(1).findViewById(R.id.row_title)).getTypeface().isBold());
		tap(row(1));
		click(R.id.next);
		assertEquals("High tone", host.text(R.id.track_title));
		click(R.id.prev);
		click(R.id.prev);
		// From High tone, two steps back reach Low tone, and playback goes on.
		assertEquals("Low tone", host.text(R.id.track_title));
		assertTrue(service.isPlaying());
	}

	@Test public void draggingTheSeekBarMovesPlayback() throws Exception
	{
		tap(row(1));
		SeekBar bar = seekBar();
		// fromUser true makes the listener seek; 2500 ms shows as 0:02 because the time is cut to
		// whole seconds.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2500, true);
		host.settle();
		assertTrue(service.getCurrentPosition() >= 2500);
		assertEquals("0:02", host.text(R.id.time_current));
		assertEquals(2500, bar.getProgress());
	}

	@Test public void theLastTrackEndsAsTheRepeatModeSays() throws Exception
	{
		menu(R.id.repeat_mode_single);
		tap(row(4));
		// The live stream reports 60000 ms, so 61000 ms take it past its end; under single repeat
		// it restarts, about 1000 ms in, which is under 2000.
		host.advance(61000);
		assertEquals("Live stream", host.text(R.id.track_title));
		assertTrue(service.isPlaying() && service.getCurrentPosition() < 2000);
		menu(R.id.repeat_mode_all);
		// Under repeat all, the end of the last row wraps to the first one, Low tone.
		host.advance(60000);
		assertEquals("Low tone", host.text(R.id.track_title));
		assertTrue(service.isPlaying());
		menu(R.id.repeat_mode_off);
		tap(row(4));
		// With repeat off, the end of the last track stops playback.
		host.advance(61000);
		assertEquals(AudioService.State.Stopped, service.getState());
		assertTrue(shown(R.id.play));
	}

	@Test public void shuffleGivesAnOrderThatNextFollows() throws Exception
	{
		List<Integer> order;
		do
		{
			menu(R.id.shuffle_mode_on);
			order = service.getPlaylist().shuffleOrder;
		}
		while (order.get(1) == order.get(0) + 1 || order.get(2) == order.get(1) + 1);
		tap(row(order.get(0)));
		click(R.id.next);
		assertSame(service.getPlaylist().getItem(order.get(1)), service.getCurrentItem());
		// The track's duration plus 500 ms takes it past its end, and the next item in the shuffle
		// order follows.
		host.advance(service.getDuration() + 500);
		assertSame(service.getPlaylist().getItem(order.get(2)), service.getCurrentItem());
	}

	@Test public void shuffleAndRepeatChoicesAreBackAfterANewStart() throws Exception
	{
		ImageView repeat = (ImageView) host.activity().findViewById(R.id.indicator_repeat);
		ColorFilter idle = repeat.getColorFilter();
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		// Single repeat shows the repeat-one icon, tinted unlike the idle state.
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		ColorFilter on = repeat.getColorFilter();
		assertNotEquals(idle, on);
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		// Tearing the activity down and starting a fresh app checks that the shuffle and repeat
		// choices are read back.
		host.activityController.pause().stop().destroy();
		start();
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		repeat = (ImageView) host.activity().findViewById(R.id.indicator_repeat);
		// Repeat all, chosen last, comes back with the plain repeat icon and the same tint as
		// before.
		assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertEquals(on, repeat.getColorFilter());
		assertEquals(on, ((ImageView) host.activity().findViewById(R.id.indicator_shuffle)).getColorFilter());
	}

	@Test public void shareSendsListeningToAndGoToShowsItsToast() throws Exception
	{
		tap(row(1));
		menu(R.id.share);
		assertEquals("Listening to Middle tone", shared());
		row(2).performLongClick();
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// The last item of the row's long-press dialog shares that row's title.
		shadowOf(items).performItemClick(items.getCount() - 1);
		assertEquals("Listening to High tone", shared());
		menu(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	@Test public void aRowTappedWhilePausedPlaysFromItsStart() throws Exception
	{
		tap(row(1));
		host.advance(1500);
		click(R.id.pause);
		tap(row(2));
		assertEquals("High tone", host.text(R.id.track_title));
		// Tapping a new row while paused plays it from its start, so less than 1000 ms in.
		assertTrue(service.isPlaying() && service.getCurrentPosition() < 1000);
	}

	@Test public void aRefreshedPlaylistKeepsThePlayingTrackCurrent() throws Exception
	{
		tap(row(2));
		Playlist before = service.getPlaylist();
		menu(R.id.refresh);
		assertNotSame(before, service.getPlaylist());
		// The new playlist keeps the playing track at index 2, so next still leads to the row
		// after it.
		assertEquals(2, service.getPlaylist().getCurrentIndex());
		assertTrue(service.isPlaying());
		click(R.id.next);
		assertEquals("Remote track", host.text(R.id.track_title));
	}

	@Test public void aFailingTrackIsRetriedThenItsErrorShowsAsTheTitle() throws Exception
	{
		AtomicInteger failures = new AtomicInteger(3);
		// Replaces AppHost's provider: the first prepares get no media info and fail, later ones
		// report 60000 ms.
		ShadowMediaPlayer.setMediaInfoProvider(source ->
				failures.getAndDecrement() > 0 ? null : new ShadowMediaPlayer.MediaInfo(60000, 0));
		tap(row(3));
		// Three failures are retried past and the track plays; the test expects four to end in
		// Stopped with the error as the title.
		assertTrue(service.isPlaying());
		failures.set(4);
		tap(row(3));
		assertEquals(AudioService.State.Stopped, service.getState());
		assertEquals("Unable to play Remote track", host.text(R.id.track_title));
	}

	@Test public void timesShowMinutesUnderAnHourAndHoursFromOne()
	{
		// 3599999 ms is 3599 s, under an hour, so it shows as 59:59; 3600000 ms reaches the hour
		// format; a negative time is clamped to 0.
		assertEquals("59:59", TimeFormat.format(3599999));
		assertEquals("1:00:00", TimeFormat.format(3600000));
		assertEquals("0:00", TimeFormat.format(-1));
	}
}
