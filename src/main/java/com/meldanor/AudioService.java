package com.meldanor;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist through MediaPlayer, driven by intents and by its bound activity.
 */
public class AudioService extends Service
	implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum State
	{
		Preparing, Playing, Paused, Stopped
	}

	private static final String ACTION_PLAY = "com.meldanor.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.meldanor.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.meldanor.audio.action.STOP";
	private static final String ACTION_NEXT = "com.meldanor.audio.action.NEXT";
	private static final String ACTION_PREVIOUS = "com.meldanor.audio.action.PREVIOUS";
	private static final int MAX_RETRIES = 3;

	/**
	 * The running instance, reached by the playlist manager; set and cleared on the main thread.
	 */
	private static AudioService instance;

	/**
	 * Tries of the current track after an error; the activity resets it before each request.
	 */
	public int retryCount;

	private LocalBroadcastManager broadcastManager;
	private MediaPlayer player;
	private State state = State.Stopped;
	private Playlist playlist;
	/**
	 * The item being played, kept apart from the playlist, which may be replaced meanwhile.
	 */
	private AudioItem currentItem;
	private boolean autoPlay;
	private int playerType;
	/**
	 * Id of the playlist a PLAY waits for, and the track it plays then.
	 */
	private String pendingPlaylistId;
	private int pendingTrackIndex = -1;

	/**
	 * Tells a running service of a loaded playlist. Called on the playlist manager's thread.
	 */
	public static void playlistLoaded(Playlist loaded)
	{
		handOver(loaded);
	}

	/**
	 * Tells a running service of an expanded playlist. Called on the playlist manager's thread.
	 */
	public static void playlistExpanded(Playlist expanded)
	{
		handOver(expanded);
	}

	private static void handOver(final Playlist newPlaylist)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override public final void run()
			{
				if (instance != null && newPlaylist != null)
				{
					instance.adopt(newPlaylist);
				}
			}
		});
	}

	@Override public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		instance = this;
	}

	@Override public void onDestroy()
	{
		releasePlayer();
		setState(State.Stopped);
		if (instance == this)
		{
			instance = null;
		}
		super.onDestroy();
	}

	@Override public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	@Override public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action))
		{
			play(intent);
		}
		else if (ACTION_PAUSE.equals(action))
		{
			if (state == State.Playing)
			{
				player.pause();
				setState(State.Paused);
			}
		}
		else if (ACTION_STOP.equals(action))
		{
			stop();
		}
		else if (ACTION_NEXT.equals(action))
		{
			if (playlist != null && playlist.next(Playlist.Advance.MANUAL))
			{
				playMoved();
			}
		}
		else if (ACTION_PREVIOUS.equals(action))
		{
			if (playlist != null && playlist.previous())
			{
				playMoved();
			}
		}
		return START_NOT_STICKY;
	}

	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}

	public String getPreviousAction()
	{
		return ACTION_PREVIOUS;
	}

	public State getState()
	{
		return state;
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	/**
	 * Replaces the playlist; what plays goes on.
	 */
	public void setPlaylist(Playlist newPlaylist)
	{
		playlist = newPlaylist;
		if (newPlaylist != null)
		{
			newPlaylist.playerState = state;
		}
	}

	/**
	 * When true, a playlist handed over by the playlist manager starts playing if stopped.
	 */
	public void setAutoPlay(boolean autoPlay)
	{
		this.autoPlay = autoPlay;
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	/**
	 * The playing item's title, or its uri when untitled, or "" when none.
	 */
	public String getTrackTitle()
	{
		if (currentItem == null)
		{
			return "";
		}
		return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
	}

	public boolean hasTrack()
	{
		return currentItem != null;
	}

	public boolean isPlaying()
	{
		return state == State.Playing;
	}

	public boolean isPaused()
	{
		return state == State.Paused;
	}

	public boolean isStopped()
	{
		return state == State.Stopped;
	}

	public boolean isStreaming()
	{
		return currentItem != null && currentItem.type.isLiveStream();
	}

	/**
	 * Length of the track in milliseconds, -1 when there is none.
	 */
	public int getDuration()
	{
		return isPlaying() || isPaused() ? player.getDuration() : -1;
	}

	/**
	 * Playback position in milliseconds, -1 when there is none.
	 */
	public int getCurrentPosition()
	{
		return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int position)
	{
		if (isPlaying() || isPaused())
		{
			player.seekTo(position);
			Intent intent = new Intent("com.meldanor.broadcast.POSITION_CHANGED");
			intent.putExtra("com.meldanor.extra.SEEK_POSITION", position);
			broadcast(intent);
		}
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
	}

	@Override public void onPrepared(MediaPlayer mp)
	{
		mp.start();
		setState(State.Playing);
	}

	@Override public void onCompletion(MediaPlayer mp)
	{
		if (playlist != null && playlist.next(Playlist.Advance.AUTOMATIC))
		{
			playCurrent();
		}
		else
		{
			stop();
		}
	}

	/**
	 * Plays the same track again, or stops and reports the error once the retries are spent.
	 */
	@Override public boolean onError(MediaPlayer mp, int what, int extra)
	{
		if (retryCount < MAX_RETRIES && currentItem != null)
		{
			retryCount++;
			playItem(currentItem);
		}
		else
		{
			String title = getTrackTitle();
			stop();
			Intent intent = new Intent("com.meldanor.broadcast.ERROR");
			intent.putExtra("com.meldanor.extra.ERROR_MESSAGE", getString(R.string.unable_to_play_track, title));
			broadcast(intent);
		}
		return true;
	}

	/**
	 * Plays TRACK_INDEX, resumes the paused track, or first has the named playlist loaded.
	 */
	private void play(Intent intent)
	{
		playerType = intent.getIntExtra("com.meldanor.extra.PLAYER_TYPE", playerType);
		int index = intent.getIntExtra("com.meldanor.extra.TRACK_INDEX", -1);
		String playlistId = intent.getStringExtra("com.meldanor.extra.PLAYLIST_ID");
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
		{
			pendingPlaylistId = playlistId;
			pendingTrackIndex = index;
			Intent textIntent = new Intent("com.meldanor.broadcast.NOW_PLAYING_TEXT_CHANGED");
			textIntent.putExtra("com.meldanor.extra.NOW_PLAYING_TEXT", intent.getStringExtra("com.meldanor.extra.TITLE"));
			broadcast(textIntent);
			PendingIntent loadIntent = intent.getParcelableExtra("com.meldanor.extra.PLAYLIST_LOAD_INTENT");
			if (loadIntent != null)
			{
				try
				{
					loadIntent.send();
				}
				catch (PendingIntent.CanceledException e)
				{
					pendingPlaylistId = null;
				}
			}
			return;
		}
		if (playlist == null)
		{
			return;
		}
		if (state == State.Paused && (!playlist.isValidIndex(index) || AudioItem.isSameItem(playlist.getItem(index), currentItem)))
		{
			player.start();
			setState(State.Playing);
		}
		else
		{
			playlist.setCurrentIndex(index);
			playCurrent();
		}
	}

	/**
	 * Takes a playlist from the playlist manager: the one a PLAY waits for, or the same one as
	 * played, keeping the playing item current.
	 */
	private void adopt(Playlist newPlaylist)
	{
		if (pendingPlaylistId != null && pendingPlaylistId.equals(newPlaylist.id))
		{
			pendingPlaylistId = null;
			setPlaylist(newPlaylist);
			newPlaylist.setCurrentIndex(pendingTrackIndex);
			playCurrent();
		}
		else if (playlist != null && playlist.isSame(newPlaylist))
		{
			if (currentItem != null)
			{
				newPlaylist.setCurrentIndex(newPlaylist.items.indexOf(currentItem));
			}
			setPlaylist(newPlaylist);
			if (autoPlay && state == State.Stopped)
			{
				playCurrent();
			}
		}
	}

	/**
	 * Plays the track next or previous moved to; with nothing playing, only tells the screen.
	 */
	private void playMoved()
	{
		if (isStopped())
		{
			setState(State.Stopped);
		}
		else
		{
			playCurrent();
		}
	}

	/**
	 * Starts the playlist's current track from its beginning.
	 */
	private void playCurrent()
	{
		AudioItem item = playlist.getCurrentItem();
		if (item == null)
		{
			stop();
			return;
		}
		retryCount = 0;
		playItem(item);
	}

	private void playItem(AudioItem item)
	{
		releasePlayer();
		boolean changed = !AudioItem.isSameItem(item, currentItem);
		currentItem = item;
		if (changed)
		{
			broadcast(new Intent("com.meldanor.broadcast.TRACK_CHANGED"));
		}
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		setState(State.Preparing);
		try
		{
			if (item.isAsset())
			{
				AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			}
			else
			{
				player.setDataSource(item.uri);
			}
			player.prepareAsync();
		}
		catch (IOException | RuntimeException e)
		{
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	private void stop()
	{
		releasePlayer();
		currentItem = null;
		pendingPlaylistId = null;
		setState(State.Stopped);
		stopSelf();
	}

	private void releasePlayer()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
	}

	private void setState(State newState)
	{
		state = newState;
		if (playlist != null)
		{
			playlist.playerState = newState;
		}
		Intent intent = new Intent("com.meldanor.broadcast.STATE_CHANGED");
		intent.putExtra("com.meldanor.extra.STATE", newState.name());
		intent.putExtra("com.meldanor.extra.PLAYER_TYPE", playerType);
		broadcast(intent);
	}

	private void broadcast(Intent intent)
	{
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}
}
