/*
 * Runs an audio playlist screen. It lists tracks in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for downloaded copies, and keeps the on-screen controls in
 * step with the player through local broadcasts. The playlist is either built at once from
 * resource arrays or loaded, expanded and saved in the background by Audio523509_PlaylistManager,
 * which reports back through PlaylistManagerReceiver. Services are bound and receivers registered
 * in onStart and released in onStop, so audioService and audioCacheService may be null at almost
 * any point and nearly every use checks them first. Long-press menus set a track as a ringtone
 * after a two-stage settings and storage permission flow, share text, manage cache downloads, or
 * open a track info dialog that background metadata tasks fill in. Shuffle and repeat modes
 * persist in shared preferences and are pushed to both the activity's playlist and the service's
 * playlist.
 */
package com.meldanor;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio523509 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener
{
	private static boolean defaultEnabled = true;
	/**
	 * Used only by isParentReachable. The static field lets every instance of this screen share
	 * the same resolver.
	 */
	private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();

	// Dialog IDs.
	static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Shown while metadata is fetched in the background. It is removed and replaced by
	 * DIALOG_TRACK_INFO once the fetch callback fires.
	 */
	static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	// Request code for the write settings screen.
	private static final int REQUEST_WRITE_SETTINGS = 50;

	// Context menu groups.
	private static final int MENU_GROUP_RINGTONE = 1;
	/**
	 * The group ID picks the action in onContextItemSelected. Each menu item's own ID carries the
	 * adapter position of the long-pressed row, so one group serves every row.
	 */
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_CACHE_AND_PLAY = 11;
	private static final int MENU_GROUP_CACHE = 12;
	private static final int MENU_GROUP_CACHE_CANCEL = 13;
	private static final int MENU_GROUP_PLAY_TRACK = 14;
	private static final int MENU_GROUP_RESUME_TRACK = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESTART = 18;
	private static final int MENU_GROUP_CACHE_DELETE = 19;

	// Preference keys.
	private static final String PREFS_NAME = "com.meldanor.AudioActivity";
	/**
	 * The list index, player state and current track keys are written to getPreferences, the
	 * activity's default preference file. Shuffle and repeat use the separate PREFS_NAME file
	 * through getPrefs.
	 */
	private static final String KEY_LIST_INDEX = "listIndex";
	private static final String KEY_PLAYER_STATE = "playerState";
	private static final String KEY_CURRENT_TRACK = "currentTrack";
	/**
	 * Shuffle and repeat are stored as enum names and read back with valueOf, so renaming a
	 * constant makes older stored values throw when read.
	 */
	private static final String KEY_SHUFFLE_MODE = "PLAYLIST_MODE";
	private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

	// Bundle keys.
	private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String BUNDLE_LAST_BAD7_HTML = "LastBad7Html";
	private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String BUNDLE_TRACK_INFO_SCROLL_VALUE = "TrackInfoScrollY";
	private static final String BUNDLE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String BUNDLE_STATUS_TEXT = "StatusText";

	/**
	 * The same file name is used for loading, saving, expanding and the reload intent built for
	 * cache-and-play, so all four paths share one file.
	 */
	private static final String PLAYLIST_FILENAME = "Audio523509_playlist.json";
	/**
	 * 86,400,000 ms is 24 hours. It is the maximum age passed when the playlist is loaded in
	 * onCreate and onRestart.
	 */
	private static final long DEFAULT_PLAYLIST_EXPIRATION = 86400000L;

	// Toolbar colors.
	private int toolbarColor;
	/**
	 * Holds the text last passed to setTrackTitle, even when the view was not found. It is
	 * compared against the no_track string and saved across recreation.
	 */
	private String statusText;
	/**
	 * Set in onServiceConnected and cleared in onDestroy. Between those points it may be absent,
	 * so callers check it before use.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Takes the return value of bindService in onStart, so it is true as soon as the bind is
	 * requested, before onServiceConnected runs.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and dropped in onStop so no reconciliation outlives the visible screen.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated once in onCreateDialog. onPrepareDialog fills it on every show, and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;

	// Track info dialog state.
	int trackInfoScrollY;
	/**
	 * The track info strings are written by the metadata callbacks, read by onPrepareDialog and
	 * saved in the bundle, so the dialog can be rebuilt after rotation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while a metadata fetch is requested or running. It is saved as a Parcelable so a
	 * recreated activity knows a fetch was pending.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running metadata task, kept so cancelling the progress dialog or destroying the activity
	 * can cancel it.
	 */
	InfoTask infoTask;
	/**
	 * Compared with a track URL by isNewHtml to decide whether stream metadata is fetched or empty
	 * metadata is shown straight away.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the playlist comes from the playlist manager rather than from resource arrays. It
	 * governs loading in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, track 0 is played once both a playlist and a service are present, in whichever of
	 * onServiceConnected or updateAdapter comes first.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;

	// UI elements.
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh animation was requested before the refresh menu item existed, so
	 * onCreateOptionsMenu can start it later. It is saved across rotation.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is only set for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog should be shown. Cleared by the dialog's OK and cancel
	 * handlers and persisted in the bundle.
	 */
	boolean showingTrackInfo;
	/**
	 * The activity's playlist. After onServiceConnected it may be the very object the service
	 * holds, so changes made through it are then seen by the service.
	 */
	private Playlist playlist;
	private AudioCacheApi pendingLoader;
	/**
	 * Cleared in onStop and looked up again by refreshPlayerUi or resetProgress, so code reached
	 * after onStop finds it null.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Last saved detail Activity index.
	int activityIndex = -1;
	/**
	 * Holds request type 1, 2 or 3 (ringtone, notification, alarm) across the asynchronous
	 * permission round trips. -1 means no request is pending.
	 */
	private int pendingRequestType = -1;
	/**
	 * Holds the row whose track becomes the ringtone once permission arrives. It is cleared
	 * together with pendingRequestType.
	 */
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Replaced by applyToolbarColors with the swatch accent or the toolbar theme's icon color.
	 * This initial value stays only when neither is available.
	 */
	private int accentColor = -536870913;
	/**
	 * The tint for the shuffle and repeat indicators in their inactive state. Derived from the
	 * accent by applyToolbarColors.
	 */
	private int iconColor = -536870913;

	// Access to audio service.
	private boolean serviceBound = false;
	/**
	 * Set when bindService is called and cleared only in onStop. Together with serviceBound it
	 * stops onStart from binding twice.
	 */
	private boolean serviceBinding = false;

	// Context menu options.
	private boolean ringtoneEnabled = true;
	/**
	 * Each of these flags gates both the context menu entry and the handling of its selection.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * When true, the share item is pinned to the action bar; when false, onCreateOptionsMenu
	 * removes it.
	 */
	private boolean shareAsAction = true;

	/**
	 * Flipped on every blinker tick, so the current time alternates between shown and hidden while
	 * paused.
	 */
	private boolean blinkVisible = false;

	// Handler for UI thread operations.
	private final Handler uiHandler = new Handler();

	/**
	 * Recorded in onCreate from the default display.
	 */
	private int lastRotation = -1;
	/**
	 * Row index taken from the AutoPlayTrack intent extra; -1 means none. It is consumed once a
	 * playlist and a service both exist.
	 */
	private int autoPlayTrack = -1;

	/*
	 * Connection to audio service.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		// Runs once the bind from onStart or playTrack completes. The UI is refreshed before the
		// playlists are reconciled, so if the service only now receives our playlist the controls
		// keep the idle state until a later refresh. Three cases decide whose playlist wins: the
		// service's own if it is non-empty and isSame ours, ours if the service has none or an
		// empty one, and neither if the service is playing some other non-empty playlist.
		@Override public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// Get access to the service.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			// Refresh player UI based on service state.
			refreshPlayerUi();
			isProgressRetryEnabled();

			// Show blinker if paused.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused)
			{
				startBlinking();
			}

			// With no playlist yet, as while the manager is still loading one, reconciliation and
			// auto-play wait for updateAdapter, which PlaylistManagerReceiver calls.
			if (playlist != null && audioService != null)
			{
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.getCount() != 0)
				{
					if (playlist.isSame(currentPlaylist))
					{
						// Adopting the service's object means shuffle order, current index and
						// player state are shared from now on, and the adapter is repointed to it
						// below.
						playlist = currentPlaylist;
						audioService.retryCount = 0;
						audioService.setAutoPlay(isCacheSyncEnabled());
						isCacheSyncEnabled();

						// Update the adapter for the new items.
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(currentPlaylist);
						}
					}
				}
				else
				{
					// Pass current playlist to service.
					audioService.setPlaylist(playlist);
					// Reached when the service has no playlist or an empty one, so ours becomes
					// the service's playlist with a fresh retry count.
					audioService.retryCount = 0;
					audioService.setAutoPlay(isCacheSyncEnabled());
				}
				isCacheSyncEnabled();

				// Play requested track.
				if (autoPlayTrack >= 0)
				{
					// autoPlayTrack takes precedence over pendingAutoPlay. Both are reset so
					// updateAdapter does not play the track a second time.
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay)
				{
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			// Restore shuffle and repeat states.
			updateIndicators();
		}

		// Only the bound flag is cleared; audioService keeps its reference. playTrack rebinds when
		// it finds serviceBound false.
		@Override public final void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	/*
	 * Connection to audio cache service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder is cast to ServiceBinder and its reference to AudioCacheService, so
			// binding anything else here throws ClassCastException.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			// Switch the cache service to the shared cache file.
			String sharedCacheFilename = "audio_cache.dat";
			// All activities share one cache index file. The service is switched to it unless it
			// already has it open.
			if (sharedCacheFilename.length() > 0)
			{
				if (audioCacheService.cacheMap != null)
				{
					if (!sharedCacheFilename.equals(audioCacheService.currentFilename))
					{
						if (audioCacheService.currentFilename == null || audioCacheService.currentFilename.length() <= 0)
						{
							// With no file open yet, the shared file is opened passing true. When
							// another file is open, it is saved first and the switch passes false.
							audioCacheService.setCurrentFile(sharedCacheFilename, true);
						}
						else
						{
							// The index open under the old name is saved, so its entries are
							// written before the shared file replaces it.
							audioCacheService.saveCache(audioCacheService.currentFilename);
							audioCacheService.setCurrentFile(sharedCacheFilename, false);
						}
					}
				}
				else
				{
					audioCacheService.setCurrentFile(sharedCacheFilename, false);
				}
			}

			// Merge the activity's own cache file into the shared one.
			String activityCacheFilename = "Audio523509_cache.dat";
			// The per-activity file is merged into the shared one by AudioCacheLoader and then
			// deleted, unless isNotFound reports it absent or it is already the open file.
			if (activityCacheFilename.length() > 0 && !AudioCacheService.isNotFound(audioCacheService, activityCacheFilename)
					&& !activityCacheFilename.equals(audioCacheService.currentFilename))
			{
				Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
				intent.putExtra("com.meldanor.extra.FILENAME", activityCacheFilename);
				intent.putExtra("com.meldanor.extra.MERGE_AND_DELETE", true);
				audioCacheService.startService(intent);
			}
			isCacheSyncEnabled();
		}

		// Dropping pendingLoader along with the bound flag means no loader reference outlives the
		// connection.
		@Override public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			pendingLoader = null;
			isCacheSyncEnabled();
		}
	};

	/*
	 * Blinker for flashing the current time when paused.
	 */
	private Blinker blinker = new Blinker(new Runnable()
	{
		@Override public final void run()
		{
			// The runnable only flips visibility and blinkVisible. startBlinking schedules it and
			// guards with blinker.running so it is not posted twice.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/*
	 * Runnable that updates progress.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		// Polls the service once a second. A position of -1 shows 0:00. The runnable posts itself
		// again only while isPlaying is true, so pausing or stopping ends the chain; with seekBar
		// null (after onStop) it ends without reposting.
		@Override public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int currentTime = audioService.getCurrentPosition();
					if (currentTime != -1)
					{
						seekBar.setProgress(currentTime);
						setCurrentTime(TimeFormat.format(currentTime));
					}
					else
					{
						seekBar.setProgress(currentTime);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
					{
						// Run again in one second.
						seekBar.postDelayed(progressRunnable, DateUtils.SECOND_IN_MILLIS);
					}
					return;
				}
				isProgressRetryEnabled();
			}
		}
	};

	private static boolean isCacheSyncEnabled()
	{
		return false;
	}

	private static boolean isProgressRetryEnabled()
	{
		return false;
	}

	private static boolean isUiRefreshEnabled()
	{
		return true;
	}

	private static boolean isNowPlayingTextEnabled()
	{
		return true;
	}

	/**
	 * Builds "listening to" text for the given track.
	 */
	private String buildListeningToText(AudioItem item)
	{
		// Builds the share text. A non-empty title gets album, artist and year in parentheses, in
		// that order, comma-separated, skipping empty ones: title Song, album empty, artist Band,
		// year 1999 gives Song (Band, 1999). A web URL then adds a space and its URI. With no
		// title the bare URI is used, and with neither the argument is empty. The result always
		// passes through the listening_to format string.
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Without any of the three details the title stays as it is, with no empty
				// parentheses.
				if (hasAlbum || hasArtist || hasYear)
				{
					String details = title + " (";
					if (hasAlbum)
					{
						details = details + album;
						if (hasArtist)
						{
							details = details + ", " + artist;
						}
						if (hasYear)
						{
							details = details + ", " + year;
						}
					}
					else if (!hasArtist)
					{
						if (hasYear)
						{
							details = details + year;
						}
					}
					else
					{
						details = details + artist;
						if (hasYear)
						{
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				text = item.isWebUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			}
			else
			{
				// Falls back to the URI only when it is non-empty; otherwise text stays empty.
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Sets a ringtone once the storage permission is available.
	 */
	private void setRingtoneWithPermission(int requestType, int trackIndex)
	{
		// The second stage of the ringtone flow, reached once system settings may be written. The
		// request is stored first because the permission answer arrives later in
		// onRequestPermissionsResult, which reads the stored track index. With
		// WRITE_EXTERNAL_STORAGE already granted, setRingtone runs at once and the stored pair is
		// cleared.
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When the platform asks for a rationale, the explanation dialog comes first. Its OK
			// requests the permission with pendingRequestType as the code, and any other button or
			// a cancel drops the request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
				{
					@Override public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio523509.this,
										new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
								return;

							default:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override public final void onCancel(DialogInterface dialog)
					{
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}
			// requestType doubles as the permission request code. onRequestPermissionsResult maps
			// it back: 1 gives the ringtone type, 2 the notification type and 3 the alarm type.
			ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
			// Returns with the pending pair still set, because onRequestPermissionsResult needs
			// the track index and clears the pair itself.
			return;
		}

		// Request types 1, 2, 3 map to the ringtone, notification and alarm types.
		switch (requestType)
		{
			// Any type other than 1, 2 or 3 does nothing, but the pending pair is still cleared
			// below.
			case 1:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Loads the playlist from the file.
	 * @param maxAge Maximum age of the file in milliseconds.
	 */
	private void loadPlaylist(long maxAge)
	{
		// Asks the playlist manager service to read PLAYLIST_FILENAME with the given maximum age.
		// The result arrives later as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED which leads to
		// expandPlaylist. onCreate passes 0 instead of the 24-hour value while a track info dialog
		// is being restored.
		Intent intent = new Intent(
				"com.meldanor.Audio523509.PlaylistManager.action.LOAD",
				null,
				this,
				Audio523509_PlaylistManager.class);
		intent.putExtra("com.meldanor.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.meldanor.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Fills the track info fields from stream metadata.
	 */
	private void fillStreamTrackInfo(AudioItem item, StreamMetadata metadata)
	{
		String shoutcastText;
		// Comparison is by reference, so only the object returned by StreamMetadata.empty() counts
		// as no data.
		if (metadata != null && metadata != StreamMetadata.empty())
		{
			String separator = System.getProperty("line.separator");
			// With a stream title, the dialog title becomes the item title, a blank line, then the
			// stream title. Example: item Radio One with stream title News gives Radio One, two
			// line separators, News.
			trackInfoTitle = metadata.getStreamTitle().length() > 0
					? item.title + separator + separator + metadata.getStreamTitle() : item.title;
			// Builds one line each for online status, current and unique listeners, peak
			// listeners, maximum listeners and bitrate, joined by the platform line separator.
			shoutcastText = new StringBuilder()
					.append(getString(metadata.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
							metadata.currentListeners, metadata.uniqueListeners)).append(separator)
					.append(getString(R.string.metadata_peak_listeners,
							metadata.peakListeners)).append(separator)
					.append(getString(R.string.metadata_max_listeners,
							metadata.maxListeners)).append(separator)
					.append(getString(R.string.metadata_bitrate,
							metadata.bitrate)).toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are blanked for streams so onPrepareDialog hides those sections.
		// The description still comes from the playlist item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Shows the track info dialog for a stream.
	 */
	void showTrackInfo(final AudioItem trackItem, final StreamMetadata metadata)
	{
		// Task and pending item are cleared at once, so a rotation after this point saves no
		// pending fetch. The dialog swap is posted to uiHandler so it runs on the thread that
		// created the activity. removeDialog discards the managed progress dialog, so the next
		// request builds a new one.
		infoTask = null;
		pendingTrackInfoItem = null;
		if (uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				@Override public final void run()
				{
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					fillStreamTrackInfo(trackItem, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(trackItem.uri);
				}
			});
		}
	}

	/**
	 * Updates the shuffle indicator.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton button = findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			int color;
			// SEQUENTIAL restores the shuffle icon tinted with iconColor. SHUFFLE keeps whatever
			// drawable is set and tints it with accentColor. Any other value resets to the icon
			// with iconColor.
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = iconColor;
					break;

				case SHUFFLE:
					color = accentColor;
					break;

				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets playlist shuffle mode and updates indicator.
	 * @param shuffleMode
	 * @param message
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		// Update shuffle mode for playlist.
		if (playlist != null)
		{
			// The activity's playlist is reshuffled first so its new order can be copied to the
			// service below.
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		// Update shuffle mode for playlist in service.
		Playlist servicePlaylist = null;
		// The service's playlist may be a different object from ours, so the mode is set on both.
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// Copy the activity's shuffle order so the UI and service stay in sync,
				// but only if the playlist sizes match.
				boolean randomized = false;
				if (playlist != null)
				{
					// The order is copied when the service has no items or the same count;
					// otherwise the service shuffles on its own. Example: an activity order of 10
					// entries against 12 service items leads to two independent orders.
					if (playlist.shuffleOrder != null &&
						(servicePlaylist.items == null || servicePlaylist.items.size() == 0 ||
						  playlist.shuffleOrder.size() == servicePlaylist.items.size()))
					{
						// A fresh list, so a later reshuffle of one playlist leaves the other's
						// order alone.
						servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
						randomized = true;
					}
				}

				if (randomized == false)
				{
					servicePlaylist.shuffle();
				}
			}
		}

		// Update indicator.
		updateShuffleIndicator(shuffleMode);

		// Save setting.
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// Written to the PREFS_NAME file, where getShuffleMode and expandPlaylist read it.
				// commit writes synchronously before returning.
				editor.putString(KEY_SHUFFLE_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		// Show specified message.
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Updates the repeat indicator.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView view = findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			int color;
			// OFF shows the plain repeat icon in iconColor, ONE_TRACK the repeat-one icon in
			// accentColor, and ALL_TRACKS the plain repeat icon in accentColor, so ALL_TRACKS
			// differs from OFF only by color.
			switch (repeatMode)
			{
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = iconColor;
					break;

				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;

				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;

				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets playlist repeat mode and updates indicator.
	 * @param repeatMode
	 * @param message
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// Send changes to service.
		if (audioService != null)
		{
			// The service is told through setRepeatMode instead of editing its playlist object,
			// unlike shuffle.
			audioService.setRepeatMode(repeatMode);
		}

		// Keep Activity up-to-date.
		if (playlist != null)
		{
			// Keeps the activity's copy in step in case the playlists are separate objects. The
			// stored preference below is what getRepeatMode reads first.
			playlist.repeatMode = repeatMode;
		}

		// Update indicator.
		updateRepeatIndicator(repeatMode);

		// Save setting.
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(KEY_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		// Show specified message.
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Shows a message dialog with OK and Cancel buttons.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener serves OK and Cancel, so callers tell them apart by the which
		// argument. The cancel listener covers dismissal by back or an outside touch.
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Shows either the play or the pause button.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		// Exactly one of play and pause is visible. Pause shows only when playing is true and the
		// service is on this screen's playlist, so playback started from another playlist leaves
		// play visible here.
		boolean showPause = playing && isPlayingCurrentPlaylist();
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Checks whether a cached file exists in the cache folder.
	 */
	private boolean isCachedFilePresent(String fileName)
	{
		// Requires a bound cache service and a non-empty name, then checks for the file in
		// cacheMap's directory, so cacheMap must be set once the service is. CacheSyncTask calls
		// it from its background thread.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.cacheMap.getDirectory(), fileName).exists();
	}

	private boolean isNewHtml(String url)
	{
		// A null URL counts as not new, which makes onPrepareDialog show empty stream metadata.
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Asks the user to allow writing system settings.
	 */
	private void requestWriteSettingsPermission(int requestType, int trackIndex)
	{
		// The first stage of the ringtone flow, used when canWriteSettings is false. The pair is
		// stored before the dialog because the outcome returns through onActivityResult. OK opens
		// the system write-settings page for this package; any other button or a cancel clears the
		// pair.
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
		{
			@Override public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.meldanor"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						return;
					}

					default:
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override public final void onCancel(DialogInterface dialog)
			{
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Passes the playlist to the service, keeping the current track where possible.
	 */
	private void updateService(Playlist newPlaylist)
	{
		// Hands a freshly loaded or expanded playlist to the service while keeping the playing
		// track. In both calls in this file the playlist field was already set to newPlaylist, so
		// the field comparison effectively compares the new playlist with the service's. A service
		// with no playlist simply receives the new one.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepareUpdate();
				Playlist activityPlaylist = playlist;
				// equal stays true when the activity's playlist is the service's object or matches
				// it in every listed field. The new playlist is then sent with no index search,
				// only the player state copied.
				boolean equal = true;
				if (activityPlaylist != servicePlaylist)
				{
					if (activityPlaylist != null)
					{
						if (!ObjectUtils.areEqual(servicePlaylist.name, activityPlaylist.name)
								|| !ObjectUtils.areEqual(servicePlaylist.id, activityPlaylist.id)
								|| !ObjectUtils.areEqual(servicePlaylist.className, activityPlaylist.className)
								|| !ObjectUtils.areEqual(servicePlaylist.folder, activityPlaylist.folder)
								|| !ObjectUtils.areEqual(servicePlaylist.shuffleMode, activityPlaylist.shuffleMode)
								|| !ObjectUtils.areEqual(servicePlaylist.source, activityPlaylist.source)
								|| !ObjectUtils.areEqual(servicePlaylist.repeatMode, activityPlaylist.repeatMode)
								|| !ObjectUtils.areEqual(servicePlaylist.playlistType, activityPlaylist.playlistType)
								|| !ObjectUtils.areEqual(servicePlaylist.items, activityPlaylist.items)
								|| !ObjectUtils.areEqual(servicePlaylist.shuffleOrder, activityPlaylist.shuffleOrder))
						{
							equal = false;
						}
					}
					else
					{
						equal = false;
					}
				}
				if (!equal)
				{
					// A service playing some other playlist keeps it. The method returns before
					// setPlaylist, so the retry count is not reset either.
					if (!servicePlaylist.isSame(newPlaylist))
					{
						return;
					}
					// The service's index is reused when it points at the item the service reports
					// as current. Otherwise the current item is searched in the new list, first
					// with equals and then by URI ignoring case, so a track survives a reload that
					// rebuilt its item objects. Example: service index 3 but the playing item now
					// at position 5 gives 5.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						// Find the playing track in the new playlist, first by item then by URI.
						AudioItem currentItem = audioService.getCurrentItem();
						index = -1;
						if (currentItem != null)
						{
							if (newPlaylist.items != null)
							{
								int size = newPlaylist.items.size();
								for (int i = 0; i < size; i++)
								{
									if (currentItem.equals(newPlaylist.items.get(i)))
									{
										index = i;
										break;
									}
								}
							}
							if (index == -1)
							{
								String uri = currentItem.uri;
								if (newPlaylist.items != null && uri != null)
								{
									int size = newPlaylist.items.size();
									for (int i = 0; i < size; i++)
									{
										if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri))
										{
											index = i;
											break;
										}
									}
								}
							}
						}
					}
					// When no match is found, index is -1, fails this check, and the new playlist
					// keeps its own current index.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copying the service's state lets the new playlist report playing or paused
				// correctly as soon as it is installed.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// One Toast is reused, so each new message replaces the text of the previous one.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Applies theme colors to the player controls.
	 */
	private void applyToolbarColors(int color)
	{
		// Called with -1 from onCreate, meaning take the icon color of the toolbar theme, and with
		// the swatch accent from onToolbarSwatchReady. If no toolbar style resolves, accentColor
		// keeps its previous value.
		if (color == -1)
		{
			int styleId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (styleId != 0)
			{
				color = ThemeUtils.getIconColor(ThemeUtils.resolveStyle(this, styleId));
				accentColor = color;
			}
		}
		else
		{
			accentColor = color;
		}

		// Determine icon color.
		iconColor = accentColor;
		// iconColor starts as the accent and becomes the style's active tint when a toolbar style
		// exists. Transport controls and time labels get accentColor, the shuffle and repeat
		// indicators iconColor; their mode-specific tint comes from updateIndicators.
		int styleId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (styleId != 0)
		{
			iconColor = ThemeUtils.getActiveTint(ThemeUtils.resolveStyle(this, styleId), accentColor);
		}

		// Set controls color.
		ImageView v = findViewById(R.id.play);
		if (v != null)
		{
			v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		v = findViewById(R.id.pause);
		if (v != null)
		{
			v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}
		textView = findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}

		v = findViewById(R.id.prev);
		if (v != null)
		{
			v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		v = findViewById(R.id.next);
		if (v != null)
		{
			v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		v = findViewById(R.id.indicator_shuffle);
		if (v != null)
		{
			v.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		v = findViewById(R.id.indicator_repeat);
		if (v != null)
		{
			v.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		textView = findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}
	}

	/**
	 * Sets a track as ringtone, notification sound or alarm sound.
	 */
	private void setRingtone(int trackIndex, int ringtoneType)
	{
		// The final step of the ringtone flow; each failed check shows a long toast and returns.
		// Checks run in order: external storage mounted, a playlist, a valid index with an item,
		// not a live stream, and telephony for the ringtone type only.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem trackItem;
				if (playlist.isValidIndex(trackIndex))
				{
					trackItem = playlist.getItem(trackIndex);
				}
				else
				{
					trackItem = null;
				}
				if (trackItem != null)
				{
					// getRingtoneTypeName throws for unknown types. In this file only the three
					// RingtoneManager constants reach setRingtone.
					if (trackItem.type.isLiveStream())
					{
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					// Only the ringtone type needs telephony. Notification and alarm sounds are still
					// allowed on devices without a phone.
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// SetRingtoneService does the work with the item, the playlist folder and the
					// RingtoneManager type. Its outcome is broadcast to SetRingtoneReceiver.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.meldanor.SetRingtoneService.AUDIO_ITEM", trackItem);
					intent.putExtra("com.meldanor.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.meldanor.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
	}

	private void setTotalTime(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	/**
	 * Plays a track.
	 * @param trackIndex
	 */
	private void playTrack(int trackIndex)
	{
		// Update playlist.
		if (playlist != null)
		{
			// The index is set even when nothing plays below, so the next play button press starts
			// from this row.
			playlist.setCurrentIndex(trackIndex);
		}

		// The item is taken from the adapter's playlist, which updateAdapter and
		// onServiceConnected keep equal to the playlist field. Without an adapter, an item or a
		// service, nothing is sent.
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem trackItem = (adapter != null)
				? (adapter.playlist != null ? adapter.playlist.getItem(trackIndex) : null) : null;
		if (trackItem != null && audioService != null)
		{
			// Give track index to the player service.
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);
			// The play intent carries the row index. setAutoPlay(false) and a zero retry count
			// come first so the service starts from a clean state.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.meldanor.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Clear cached track title.
			trackTitleView = null;

			// When the connection was lost but the reference remains, the play intent is reused to
			// rebind. The UI refresh then happens in onServiceConnected.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlayerUi();
		}
	}

	private void setCurrentTime(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private static String getEventName()
	{
		// Yields audio_event.
		return "Audio".toLowerCase() + "_event";
	}

	private String getRingtoneTypeName(int ringtoneType)
	{
		// Only the alarm type skips the switch; the two other valid types are matched inside it.
		int stringId;
		// Any type other than ringtone, notification or alarm throws IllegalArgumentException.
		if (ringtoneType != RingtoneManager.TYPE_ALARM)
		{
			switch (ringtoneType)
			{
				case RingtoneManager.TYPE_RINGTONE:
					stringId = R.string.ringtone;
					break;

				case RingtoneManager.TYPE_NOTIFICATION:
					stringId = R.string.notification_sound;
					break;

				default:
					throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		else
		{
			stringId = R.string.alarm_sound;
		}
		return getString(stringId);
	}

	private void setTrackTitle(String text)
	{
		// statusText is updated even when the view is missing, so it always holds the latest title
		// for comparisons and for onSaveInstanceState.
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * Expand the playlist.
	 */
	private void expandPlaylist()
	{
		// Update the playlist using the background service.
		Intent intent = new Intent(
				"com.meldanor.Audio523509.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio523509_PlaylistManager.class);

		// Starts a background rescan. A playlist skeleton with this screen's path, AUTOMATIC type,
		// stored modes and class name is parked with setCurrentPlaylist for the manager to fill.
		// Completion arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING; both stop the
		// refresh animation started here.
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.path = "Audio523509/playlist_963591_841366_523509";
		builder.type = Playlist.Type.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();

		// Store the current playlist so the playlist manager can update it.
		Audio523509_PlaylistManager.setCurrentPlaylist(builder.build());

		// The four resource arrays give files, titles, descriptions and track types. They are the
		// same arrays onCreate uses for the non-expandable playlist.
		intent.putExtra("com.meldanor.PlaylistManager.extra.FILES_RES_ID", R.array.Audio523509_track_files);
		intent.putExtra("com.meldanor.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio523509_track_titles);
		intent.putExtra("com.meldanor.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio523509_track_descriptions);
		intent.putExtra("com.meldanor.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio523509_track_types);

		// Save playlist to disk.
		intent.putExtra("com.meldanor.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// Asks the manager to write the expanded playlist to PLAYLIST_FILENAME, which is why the
		// PLAYLIST_EXPANDED handler does not call savePlaylist.
		intent.putExtra("com.meldanor.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Sets a new adapter or refreshes data in existing adapter.
	 */
	private void updateAdapter()
	{
		// Called from onCreate before any service exists and from PlaylistManagerReceiver after a
		// load or expansion.
		if (recyclerView == null)
		{
			return;
		}

		// The adapter is created once and then reused, with the new playlist passed in, so list
		// state is kept between loads.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist));
		}
		else
		{
			// Update the adapter for the new items.
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// Reads the row saved by savePlaylistState from the activity's default preferences, 0 when
		// none is stored.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Start playback if supposed to.
		if (playlist != null && audioService != null)
		{
			// Auto-play runs only when the service is stopped, or paused on a different playlist.
			// Example: a service paused on this same playlist stays paused and the request is
			// dropped. Both autoPlayTrack and pendingAutoPlay are cleared either way, so a request
			// is tried once.
			if (autoPlayTrack >= 0)
			{
				boolean playlistsAreSame = playlist.isSame(audioService.getPlaylist());
				// && binds tighter than ||, so this reads stopped, or paused while the playlists
				// differ.
				if (audioService.isStopped() || audioService.isPaused() && !playlistsAreSame)
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				if (!pendingAutoPlay)
				{
					return;
				}
				boolean playlistsAreSame = playlist.isSame(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playlistsAreSame)
				{
					playTrack(0);
				}
			}
			pendingAutoPlay = false;
		}
	}

	/**
	 * Gets saved preferences from Activity.
	 */
	private SharedPreferences getPrefs()
	{
		// The named file holds shuffle and repeat modes only; the list position lives in
		// getPreferences.
		return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// valueOf never returns null, so the playlist, service and OFF fallbacks apply only when
		// getPrefs returns null. A stored name that is not a constant makes valueOf throw
		// IllegalArgumentException.
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode;
		if (prefs != null)
		{
			mode = Playlist.RepeatMode.valueOf(prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		else
		{
			mode = null;
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				return playlist.repeatMode;
			}
			if (audioService != null)
			{
				return audioService.getRepeatMode();
			}
			mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode;
		if (prefs != null)
		{
			// Same rules as getRepeatMode, with SEQUENTIAL as both the stored default and the last
			// fallback.
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(KEY_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		else
		{
			mode = null;
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}
			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Saves list position and playlist state.
	 */
	private void savePlaylistState()
	{
		// Called from onPause and before a refresh. Nothing is saved without a layout manager.
		if (layoutManager != null)
		{
			// Get index of currently-visible item.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// When no row is fully visible, as with one row taller than the screen, NO_POSITION is
			// stored as 0.
			if (listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}

			// The player state name and current index are added only when a playlist exists; the
			// list index is always written.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt(KEY_LIST_INDEX, listIndex);
					if (playlist != null)
					{
						editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingCurrentPlaylist()
	{
		// Most UI updates depend on this: broadcasts and controls apply only when the service's
		// playlist isSame this screen's. A missing service or playlist gives false.
		return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		// Before API 23 (Marshmallow) writing system settings needs no runtime grant, so the check
		// passes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as phone-capable; only PHONE_TYPE_NONE reports none,
		// which hides the ringtone entry and blocks the ringtone type.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startRefreshAnimation()
	{
		boolean pending;
		// With the menu item present its action view is expanded now; otherwise the request is
		// recorded for onCreateOptionsMenu.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		else
		{
			// Start once the menu item exists.
			pending = true;
		}
		progressWhenReady = pending;
	}

	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Clearing the flag stops onCreateOptionsMenu from restarting the animation.
		progressWhenReady = false;
	}

	/**
	 * Refreshes player UI based on service and current track.
	 */
	private void refreshPlayerUi()
	{
		// Rebuilds the control strip from the service. With the service on this playlist, the seek
		// bar is enabled, sized to the duration and set to the position, time labels and title are
		// filled, and a one-second progress poll starts while playing. Otherwise every control
		// returns to the idle state and the list redraws.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The service title is used only when no title view is cached, no title is
					// stored, or the stored title is the no_track text, so a later now-playing
					// text is not overwritten.
					if (trackTitleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getTrackTitle());
					}
					// -1 means no position is known; the bar and label then show zero.
					int currentTime = audioService.getCurrentPosition();
					String currentTimeText;
					if (currentTime != -1)
					{
						seekBar.setProgress(currentTime);
						currentTimeText = TimeFormat.format(currentTime);
					}
					else
					{
						seekBar.setProgress(0);
						currentTimeText = "0:00";
					}
					setCurrentTime(currentTimeText);

					// A duration of -1 shows 0:00 as the total.
					int totalTime = audioService.getDuration();
					setTotalTime(totalTime != -1 ? TimeFormat.format(totalTime) : "0:00");

					// If playing, start runnable to update progress.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, DateUtils.SECOND_IN_MILLIS);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// A new listener is installed on every refresh. Only user drags seek, and only
				// while the service plays this playlist; the time label follows the thumb either
				// way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingCurrentPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override public final void onStartTrackingTouch(SeekBar bar) {}

					@Override public final void onStopTrackingTouch(SeekBar bar) {}
				});

				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}

			// The idle state also resets the title to no_track and stops the pause blinker.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();

			// Redraw list.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Saves the playlist to disk.
	 */
	private void savePlaylist()
	{
		// The manager saves the object passed to setCurrentPlaylist, so it must be set before the
		// service starts.
		Intent intent = new Intent(
				"com.meldanor.Audio523509.PlaylistManager.action.SAVE",
				null,
				this,
				Audio523509_PlaylistManager.class);
		intent.putExtra("com.meldanor.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio523509_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking()
	{
		if (blinker != null)
		{
			// The running flag keeps repeated calls from queueing more than one blink callback.
			if (!blinker.running)
			{
				blinker.handler.postDelayed(blinker.runnable, blinker.interval);
				blinker.running = true;
			}
		}
	}

	private void stopBlinking()
	{
		// Without currentTimeView, nothing is cancelled here.
		if (blinker != null && currentTimeView != null)
		{
			blinker.handler.removeCallbacks(blinker.runnable);
			blinker.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Handles list item clicks.
	 */
	@Override public final void onItemClick(int adapterPosition)
	{
		// Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
		if (adapterPosition < 0)
		{
			return;
		}
		playTrack(adapterPosition);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Handles long-clicks.
	 */
	@Override public final void onCreateItemContextMenu(ContextMenu menu, int adapterPosition)
	{
		// Invalid positions or a missing playlist give an empty menu. Track info is offered only
		// when the row has an item, the ringtone entry only on phones.
		if (playlist != null && playlist.isValidIndex(adapterPosition))
		{
			AudioItem audioItem = playlist.getItem(adapterPosition);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(MENU_GROUP_TRACK_INFO, adapterPosition, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(MENU_GROUP_RINGTONE, adapterPosition, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(MENU_GROUP_NOTIFICATION, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(MENU_GROUP_ALARM, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(MENU_GROUP_SHARE, adapterPosition, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio523509_activity_title);
	}

	@Override protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override protected boolean isDetailActivity()
	{
		return false;
	}

	@Override protected boolean isParentReachable()
	{
		return parentResolver.isReachable(this, "material");
	}

	@Override protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// resultCode is ignored; permission is checked again with canWriteSettings. When granted
		// and a request is pending, the flow goes on to the storage permission stage; otherwise
		// the pending pair is cleared. Every result still reaches super.
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingRequestType != -1 && pendingTrackIndex != -1)
				{
					setRingtoneWithPermission(pendingRequestType, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}

		// Delegate to parent class.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles tap/click events.
	 */
	@Override public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			// Play sends this playlist and its current index (0 without a playlist) to the
			// service, even when the service was playing another playlist.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.meldanor.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.meldanor.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				// Prev and next go through the service only when it is on this playlist. Otherwise
				// they just move this playlist's current index and redraw the rows, without
				// playing anything.
				if (isPlayingCurrentPlaylist())
				{
					// Go to previous track.
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					// Go to next track.
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.Advance.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

			// Shuffle and repeat buttons.
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles between the two shuffle modes, reading the stored mode rather than the
				// playlist's.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				// Each tap moves one step along the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
				// OFF.
				switch (mode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	/**
	 * Handles context menu selections.
	 */
	@Override public boolean onContextItemSelected(MenuItem item)
	{
		// The item ID is the adapter position set when the menu was built; -1 and unknown groups
		// go to super.
		int adapterPosition = item.getItemId();
		if (adapterPosition == -1)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		switch (groupId)
		{
			case MENU_GROUP_TRACK_INFO:
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(adapterPosition);
					if (trackItem != null)
					{
						trackItem.type.isLiveStream();
						pendingTrackInfoItem = trackItem;
						// pendingTrackInfoItem must be set before showDialog, because
						// onPrepareDialog for the progress dialog reads it to choose and start the
						// metadata task.
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
				break;

			case MENU_GROUP_RINGTONE:
				if (ringtoneEnabled)
				{
					// Ringtone, notification and alarm start the two-stage chain with request
					// types 1, 2 and 3: write-settings first when missing, then storage
					// permission.
					if (canWriteSettings())
					{
						setRingtoneWithPermission(1, adapterPosition);
					}
					else
					{
						requestWriteSettingsPermission(1, adapterPosition);
					}
				}
				break;

			case MENU_GROUP_NOTIFICATION:
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(2, adapterPosition);
					}
					else
					{
						requestWriteSettingsPermission(2, adapterPosition);
					}
				}
				break;

			case MENU_GROUP_ALARM:
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(3, adapterPosition);
					}
					else
					{
						requestWriteSettingsPermission(3, adapterPosition);
					}
				}
				break;

			case MENU_GROUP_SHARE:
				if (shareEnabled)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(adapterPosition);
						if (trackItem != null)
						{
							String textStr = buildListeningToText(trackItem);
							// Falls back to the activity's name when the built text is empty.
							if (textStr.length() == 0)
							{
								textStr = getString(R.string.listening_to, ActivityNames.getName(this, activityIndex));
							}

							// Create share intent.
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, textStr);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				break;

			case MENU_GROUP_CACHE_AND_PLAY:
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(adapterPosition);
					// Only remote items that are not live streams can be cached.
					if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream())
					{
						// Build intent that plays the track once it is downloaded.
						int requestCode = RequestCodes.next();
						// The play intent targets AudioService with the row index, playlist ID,
						// manager action prefix and title, plus a PendingIntent that reloads
						// PLAYLIST_FILENAME. Each PendingIntent gets its own code from
						// RequestCodes.next, so the two do not match and replace each other.
						Playlist currentPlaylist = playlist;
						String title = trackItem.title;
						Intent playIntent = new Intent("com.meldanor.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.meldanor.extra.TRACK_INDEX", adapterPosition);
						playIntent.putExtra("com.meldanor.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
						{
							playIntent.putExtra("com.meldanor.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.meldanor.extra.PLAYLIST_MANAGER_PREFIX",
								Audio523509_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.meldanor.extra.TITLE", title);
						}
						Intent loadIntent = Audio523509_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra("com.meldanor.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent == null)
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						// With the cache service bound the download is requested directly;
						// otherwise an intent to AudioCacheService carries the same URI, auto-play
						// flag and PendingIntent.
						if (audioCacheService != null)
						{
							audioCacheService.download(trackItem.uri, false, true, autoplayIntent);
						}
						else
						{
							Intent downloadIntent = new Intent("com.meldanor.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.meldanor.extra.FROM_URI", trackItem.uri);
							downloadIntent.putExtra("com.meldanor.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.meldanor.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;

			// Same eligibility as cache-and-play, but the download carries no auto-play intent.
			case MENU_GROUP_CACHE:
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(adapterPosition);
					if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.downloadItem(trackItem.uri);
						}
						else
						{
							Intent downloadIntent = new Intent("com.meldanor.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.meldanor.extra.FROM_URI", trackItem.uri);
							downloadIntent.putExtra("com.meldanor.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;

			case MENU_GROUP_CACHE_CANCEL:
				if (playlist != null && audioCacheService != null)
				{
					AudioItem trackItem = playlist.getItem(adapterPosition);
					if (trackItem != null)
					{
						// Cancel a queued or running download.
						AudioCacheService cacheService = audioCacheService;
						String uri = trackItem.uri;
						if (cacheService.cacheMap != null && uri != null && uri.length() > 0)
						{
							CacheItem.Status status = cacheService.cacheMap.getStatus(uri);
							// Only queued or running downloads get a cancel. The request goes to
							// FileDownloader with a timestamp and the cache file currently open.
							if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
							{
								Intent cancelIntent = new Intent("com.meldanor.FileDownloader.action.CANCEL",
										null, cacheService.getApplicationContext(), FileDownloader.class);
								cancelIntent.putExtra("com.meldanor.extra.FROM_URI", uri);
								cancelIntent.putExtra("com.meldanor.extra.TIMESTAMP", System.currentTimeMillis());
								cancelIntent.putExtra("com.meldanor.extra.AUDIO_CACHE_FILENAME",
										cacheService.currentFilename);
								cacheService.startService(cancelIntent);
							}
						}
					}
				}
				break;

			// Resume uses the same path as play; the service receives the row index either way.
			case MENU_GROUP_PLAY_TRACK:
			case MENU_GROUP_RESUME_TRACK:
				playTrack(adapterPosition);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause and stop act only on the row the service is currently playing from this
			// playlist; other rows are ignored.
			case MENU_GROUP_PAUSE:
				if (audioService != null && playlist != null
						&& playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(adapterPosition))
				{
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;

			case MENU_GROUP_STOP:
				if (audioService != null && playlist != null
						&& playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(adapterPosition))
				{
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			case MENU_GROUP_RESTART:
				if (audioService != null && playlist != null)
				{
					boolean refresh = false;
					// Restarting the playing row seeks to 0 and clears its stored cache progress.
					// Any other row only has its cache progress cleared, and only when the cache
					// service is bound.
					if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(adapterPosition))
					{
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getTrackUri(adapterPosition), 0);
						}
						refresh = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getTrackUri(adapterPosition), 0);
						refresh = true;
					}

					if (refresh)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Deletion goes through the bound service when present, else through a DELETE intent
			// with the same URI.
			case MENU_GROUP_CACHE_DELETE:
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(adapterPosition);
					if (trackItem != null)
					{
						// Delete the file from the cache folder.
						if (audioCacheService != null)
						{
							audioCacheService.deleteItem(trackItem.uri);
						}
						else
						{
							Intent deleteIntent = new Intent("com.meldanor.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.meldanor.extra.FROM_URI", trackItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Sets up UI.
	 */
	@Override public void onCreate(Bundle savedInstanceState)
	{
		// Inflates the controls, wires listeners, finds this activity's index, restores dialog and
		// refresh state, then obtains the playlist. Services and receivers are left to onStart.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio523509_activity_title);

		// Music controls.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root's own ID in place instead of assigning one.
			stub.setInflatedId(ViewStub.NO_ID);
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton previousButton = findViewById(R.id.prev);
		if (previousButton != null)
		{
			previousButton.setOnClickListener(this);
		}
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		// Set up button listeners.
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		// Get views.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The class name is compared with the package name, a dot and each entry. Example:
		// com.meldanor.Audio523509 matches an entry Audio523509. If no entry matches, the loop
		// ends with i equal to count, and the index becomes -1.
		if (activityIndex == -1)
		{
			// Get index of this activity from class names array.
			String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
			String className = getClass().getName();
			String prefix = getPackageName() + ".";
			int i = 0;
			int count = classNames.length;
			for (i = 0; i < count; i++)
			{
				if (className.equals(prefix + classNames[i]) == true)
				{
					break;
				}
			}
			if (i >= count)
			{
				i = -1;
			}
			activityIndex = i;
		}

		// Restore UI state.
		boolean trackInfoPending;
		if (savedInstanceState != null)
		{
			// A restored pending item means a metadata fetch was running, so trackInfoPending is
			// set even when the dialog itself was not showing.
			trackInfoPending = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD7_HTML);

			pendingTrackInfoItem = savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
			if (pendingTrackInfoItem != null)
			{
				trackInfoPending = true;
			}

			// Restore track info.
			trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_VALUE, 0);

			// Restore other state.
			statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
			// Restores the title text before the service connects, so the strip is not blank
			// during the bind.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
		}
		else
		{
			trackInfoPending = false;
		}

		// Check intent for track to auto-play.
		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		// pendingAutoPlay starts false on every creation; only autoPlayTrack from the intent can
		// request playback here.
		pendingAutoPlay = false;

		// Get playlist.
		if (!Audio523509_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Determine whether playlist can be expanded via device storage.
			playlistExpandable = Playlist.isExpandable(this);

			// Expandable playlists load asynchronously and fill the adapter later in
			// PlaylistManagerReceiver. While a track info dialog is shown or pending, 0 is passed
			// as the maximum age instead of the 24-hour default.
			if (playlistExpandable)
			{
				// Flag to show refresh button.
				needRefreshAction = true;

				// Load playlist and expand if it is expired based on 24-hour age.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? DEFAULT_PLAYLIST_EXPIRATION : 0L);
			}
			else
			{
				// Non-expandable playlists are built synchronously from the resource arrays, so
				// the adapter is filled before onCreate returns.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.path = "Audio523509/playlist_963591_841366_523509";
				builder.source = Playlist.Builder.Source.RESOURCES;

				// Build playlist from resource arrays.
				Resources resources = getResources();
				builder.addTracks(resources.getStringArray(R.array.Audio523509_track_files),
						resources.getStringArray(R.array.Audio523509_track_titles),
						resources.getStringArray(R.array.Audio523509_track_descriptions),
						resources.getStringArray(R.array.Audio523509_track_types));

				builder.type = Playlist.Type.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.activityClassName = getClass().getName();
				playlist = builder.build();

				updateAdapter();
			}
		}
		else
		{
			// While the manager is busy, no new request starts. On a fresh start expandability is
			// computed again; after recreation the saved flags stand.
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
			}

			// An expansion in progress resumes its animation, which PLAYLIST_EXPANDED or an
			// expansion error will stop.
			if (Audio523509_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Set up volume controls for this activity.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load ads if needed.
		AdHelper.loadAds(this, findViewById(R.id.contentAdLayout));

		// Get display rotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Without a display, lastRotation keeps -1.
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// Apply theme colors.
		applyToolbarColors(-1);
	}

	/**
	 * Managed dialogs: each is created once here, and onPrepareDialog fills or starts it on every
	 * show.
	 */
	@Override protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				// Create information view.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				// Build the information dialog.
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				// OK and cancel both clear showingTrackInfo, so onSaveInstanceState stops
				// restoring the dialog.
				return builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override public final void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
			}

			case DIALOG_TRACK_INFO_PROGRESS:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling cancels the running task and removes the dialog so the next request
				// builds a new one. With no task stored, the dialog just closes.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override public final void onCancel(DialogInterface dialog)
					{
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});
				return progressDialog;
			}

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When shareAsAction is false the share item is removed entirely rather than moved to the
		// overflow menu.
		if (shareAsAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Save reference for animation.
		if (needRefreshAction)
		{
			// The refresh item is kept only for expandable playlists. A request recorded earlier
			// in progressWhenReady is started now that the item exists.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Delegate to parent method.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// Load ads if needed.
		AdHelper.loadAds(this, findViewById(R.id.contentAdLayout));
	}

	/**
	 * The task is cancelled with interruption allowed, and the service reference is dropped before
	 * super runs.
	 */
	@Override protected void onDestroy()
	{
		// Terminate any tasks.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrackInfoItem = null;

		// Release service reference for garbage collection.
		audioService = null;

		super.onDestroy();
	}

	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		// Process menu item selection.
		boolean handled = true;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			// Position and playback state are saved before the expansion replaces the playlist.
			case R.id.refresh:
				// Save playback state before changing playlist.
				savePlaylistState();

				// Get playlist via playlist manager.
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				break;

			// Repeat items need a playlist; without one they fall through to super.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					handled = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					handled = false;
				}
				break;

			// The shuffle items leave handled false, so after applying the mode the item is also
			// passed to super.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.share:
			{
				// Prefers the service's current track; its title is used unless it is the no_track
				// text, and web URLs add their URI. Then the playlist's current item, then the
				// activity name. The service's track may come from another playlist.
				String textStr = "";

				// Get text to display.
				if (audioService != null && audioService.hasTrack())
				{
					// Add title.
					String title = audioService.getTrackTitle();
					if (title != null && title.length() > 0 && title.equals(getString(R.string.no_track)) == false)
					{
						textStr = getString(R.string.listening_to, title);
					}

					// Add stream URL if needed.
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isWebUrl())
					{
						if (textStr.length() > 0)
						{
							textStr += " ";
						}
						textStr += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					textStr = buildListeningToText(playlist.getCurrentItem());
				}

				// Default to basic info.
				if (textStr.length() == 0)
				{
					textStr = getString(R.string.listening_to, ActivityNames.getName(this, activityIndex));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, textStr);
				startActivity(intent);
				break;
			}

			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			default:
				handled = false;
				break;
		}

		// Parent activity will automatically handle 'Home'.
		if (!handled)
		{
			if (super.onOptionsItemSelected(item) == true)
			{
				return true;
			}
			return false;
		}

		return true;
	}

	/**
	 * Runs before onSaveInstanceState, so the list position is stored even when the activity is
	 * not recreated.
	 */
	@Override protected void onPause()
	{
		super.onPause();

		// Save list position and playback state.
		savePlaylistState();

		retainingInstance = false;
	}

	@Override protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
		{
			// Each optional section's heading, line and text views show only for a non-empty
			// value. A stream therefore shows title, shoutcast and description, and a file title,
			// artist, album, year and description. The title falls back to track_has_no_title.
			if (showingTrackInfo && trackInfoView != null)
			{
				// Set title text string.
				TextView text = trackInfoView.findViewById(R.id.title_text);
				if (text != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						text.setText(trackInfoTitle);
					}
					else
					{
						text.setText(getString(R.string.track_has_no_title));
					}
				}

				// Hide artist if not provided.
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				text = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (text != null)
					{
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}

				// Hide album if not provided.
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (text != null)
					{
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}

				// Hide year if not provided.
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (text != null)
					{
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}

				// Hide shoutcast info if not provided.
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (text != null)
					{
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}

				// Hide description if not provided.
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (text != null)
					{
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);

						// Restore scroll position after layout.
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						// Description is the last section, so returning after posting the scroll
						// restore skips nothing.
						return;
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_TRACK_INFO_PROGRESS)
		{
			// Get track item.
			final AudioItem trackItem = pendingTrackInfoItem;
			// Live streams use StreamMetadataTask, or empty metadata at once when isNewHtml
			// rejects the URL. Assets are read through an AssetFileDescriptor with
			// AssetMetadataTask, and anything else goes to CacheMetadataTask by URI. Without a
			// pending item the dialog is removed and an error toast shown.
			if (trackItem != null)
			{
				if (trackItem.type.isLiveStream())
				{
					if (isNewHtml(trackItem.uri))
					{
						pendingTrackInfoItem = trackItem;

						// Get stream metadata in the background.
						StreamMetadataTask streamTask = new StreamMetadataTask(new InfoTask.Listener()
						{
							@Override public void onInfoReady(Object result)
							{
								showTrackInfo(trackItem, (StreamMetadata) result);
							}
						});
						infoTask = streamTask;
						streamTask.execute(trackItem.uri);
						return;
					}
					showTrackInfo(trackItem, StreamMetadata.empty());
					return;
				}

				pendingTrackInfoItem = trackItem;

				// Set up callback back to this class.
				InfoTask.Listener callbackListener = new InfoTask.Listener()
				{
					// Fills the dialog fields from TrackMetadata. When the task returns null, the
					// playlist title and empty tags are used instead.
					@Override public void onInfoReady(Object result)
					{
						TrackMetadata metadata = (TrackMetadata) result;
						infoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						trackInfoTitle = (metadata != null) ? metadata.title : trackItem.title;
						trackInfoAlbum = (metadata != null) ? metadata.album : "";
						trackInfoArtist = (metadata != null) ? metadata.artist : "";
						trackInfoYear = (metadata != null) ? metadata.year : "";
						trackInfoShoutcast = "";
						trackInfoDescription = trackItem.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
					}
				};

				if (trackItem.isAsset())
				{
					AssetMetadataTask assetTask = new AssetMetadataTask(callbackListener);

					// Store reference to task for possible cancellation when dialog is closed.
					infoTask = assetTask;
					try
					{
						String fileName = trackItem.uri;
						String folder = playlist.folder;
						// The playlist folder prefixes the asset name when set. Example: folder
						// audio and URI a.mp3 give audio/a.mp3.
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						// openFd throws IOException when the asset cannot be opened as a file
						// descriptor; the catch clears the task and shows an error.
						assetTask.execute(getAssets().openFd(path));
						return;
					}
					catch (IOException ioex)
					{
						ioex.printStackTrace();

						// Cancel task reference.
						infoTask = null;
						pendingTrackInfoItem = null;

						if (uiHandler != null)
						{
							uiHandler.post(new Runnable()
							{
								@Override public final void run()
								{
									// Dismiss dialog & show error.
									removeDialog(DIALOG_TRACK_INFO_PROGRESS);
									Toast.makeText(Audio523509.this,
											R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							});
						}
						return;
					}
				}

				// Get metadata for cached track in background thread.
				CacheMetadataTask cacheTask = new CacheMetadataTask(callbackListener);
				// Stored so cancelling the progress dialog or onDestroy can stop it.
				infoTask = cacheTask;
				cacheTask.execute(trackItem.uri);
				return;
			}

			if (uiHandler != null)
			{
				uiHandler.post(new Runnable()
				{
					@Override public final void run()
					{
						// Dismiss dialog & show error.
						removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						Toast.makeText(Audio523509.this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	@Override public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Show playlist shuffle mode.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				// Checks the submenu entry that matches the stored mode so the menu reflects the
				// current setting each time it opens.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					item = subMenu.findItem(R.id.shuffle_mode_off);
				}
				else
				{
					item = subMenu.findItem(R.id.shuffle_mode_on);
				}

				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		// Show playlist repeat mode.
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				// OFF and any unlisted mode check the off entry.
				int menuId = R.id.repeat_mode_off;
				switch (mode)
				{
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}
				item = subMenu.findItem(menuId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		// Delegate to base menu preparation.
		return super.onPrepareOptionsMenu(menu);
	}

	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Codes 1, 2 and 3 are the request types passed by setRingtoneWithPermission. A grant
		// calls setRingtone with the stored track index; a denial or an empty result array does
		// nothing.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				// Permission code 3 is the alarm request and maps to the alarm type, the same as
				// in setRingtoneWithPermission.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending pair is cleared for every code, including those handed to super.
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	@Override protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are reloaded. A manager status of EXPANDED starts a new
		// expansion; SAVED reloads the file with the 24-hour age.
		if (playlistExpandable)
		{
			AdHelper.resetAdState();
			PlaylistManagerStatus status = Audio523509_PlaylistManager.readStatus(this);
			if (status == PlaylistManagerStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistManagerStatus.SAVED)
			{
				// Load in background.
				loadPlaylist(DEFAULT_PLAYLIST_EXPIRATION);
			}
		}
	}

	@Override protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override protected void onResume()
	{
		super.onResume();
	}

	/**
	 * The flag set here is cleared in onPause.
	 */
	@Override public Object onRetainCustomNonConfigurationInstance()
	{
		// Make note that instance is about to be retained.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// Save task info in case orientation changes while running.
		if (pendingTrackInfoItem != null)
		{
			// The pending item is saved as a Parcelable so onCreate can tell a fetch was running
			// and adjust the load age.
			savedInstanceState.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingTrackInfoItem);
		}
		savedInstanceState.putString(BUNDLE_LAST_BAD7_HTML, lastBadHtml);
		savedInstanceState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll position is read only while the dialog is shown, so the last stored value is
		// kept otherwise.
		if (showingTrackInfo && trackInfoView != null)
		{
			// Get scroll position.
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt(BUNDLE_TRACK_INFO_SCROLL_VALUE, trackInfoScrollY);
			}
		}

		// Save track info.
		savedInstanceState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		// Save refresh animation info.
		savedInstanceState.putBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
		savedInstanceState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
		savedInstanceState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		// Save playback state.
		savedInstanceState.putString(BUNDLE_STATUS_TEXT, statusText);
	}

	/**
	 * Binds both services and registers the three local receivers, each guarded so a repeated
	 * onStart adds nothing, then refreshes the UI. The connection callbacks finish setup.
	 */
	@Override protected void onStart()
	{
		super.onStart();

		// Get player type.
		playerType = PodcastPreferences.getPlayerType(this);

		// Connect to Audio service.
		if (!serviceBound && !serviceBinding)
		{
			// serviceBinding stays true until onStop, so onStart does not bind again while the
			// first bind is pending.
			serviceBinding = true;
			Intent startIntent = new Intent("com.meldanor.audio.action.START",
											null,
											this,
											AudioService.class);
			startIntent.putExtra("com.meldanor.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			// cacheBound takes bindService's return, so a failed bind leaves it false and the next
			// onStart tries again.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Register receivers.
		if (audioServiceReceiver == null)
		{
			// All five AudioService actions go to one receiver, which sorts them by action.
			IntentFilter filter = new IntentFilter("com.meldanor.broadcast.STATE_CHANGED");
			filter.addAction("com.meldanor.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.meldanor.broadcast.POSITION_CHANGED");
			filter.addAction("com.meldanor.broadcast.TRACK_CHANGED");
			filter.addAction("com.meldanor.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.meldanor.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.meldanor.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.meldanor.Audio523509.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.meldanor.Audio523509.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.meldanor.Audio523509.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.meldanor.Audio523509.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.meldanor.Audio523509.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Update UI.
		refreshPlayerUi();
	}

	/**
	 * Mirrors onStart: saves, cancels the sync task, unbinds, unregisters, drops cached views and
	 * stops the animation.
	 */
	@Override protected void onStop()
	{
		super.onStop();

		// Saved only when expandable and the manager is idle, so the save does not overlap a
		// running save or expansion.
		if (playlistExpandable == true &&
			Audio523509_PlaylistManager.isSavingOrExpanding(this) == false)
		{
			savePlaylist();
		}

		// Stop cache synchronization.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Disconnect from service, also while the bind is pending or the service disconnected.
		if (serviceBound || serviceBinding)
		{
			// Unbinding also covers a bind still pending, since serviceBinding is set as soon as
			// bindService is called.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Unregister receivers.
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clear UI elements.
		trackTitleView = null;
		seekBar = null;

		// Stop animation.
		stopRefreshAnimation();
	}

	@Override protected void onToolbarSwatchReady(int primaryColor, int accentColor)
	{
		// -1 means no primary color, so the controls' background is left unchanged. The accent
		// parameter hides the field of the same name and goes to applyToolbarColors, which stores
		// it.
		if (primaryColor != -1)
		{
			toolbarColor = primaryColor;

			// Set background for music controls.
			LinearLayout musicControlsLayout = findViewById(R.id.music_controls);
			if (musicControlsLayout != null)
			{
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(accentColor);
	}

	@Override protected void onUserLeaveHint()
	{
	}

	/**
	 * Supplies the layout for the base class to inflate.
	 */
	@Override protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Accepts broadcasts from ringtone service.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		/**
		 * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
		 */
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.meldanor.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.meldanor.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Accepts broadcasts from playlist manager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Receives the results of loadPlaylist and expandPlaylist. LOADED and EXPANDED both
		 * replace the playlist with the manager's, apply the stored repeat and shuffle modes over
		 * what the file held, and sync the service, adapter and indicators. NOT_LOADED falls back
		 * to a full expansion.
		 */
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.meldanor.Audio523509.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Pass the new playlist to the service only if it already uses this playlist.
				boolean updateServicePlaylist = !(audioService == null || audioService.getPlaylist() != null &&
												!audioService.getPlaylist().isSame(playlist));

				// updateServicePlaylist, just above, is computed against the old playlist before
				// the swap. It is true when the service has no playlist or the same one, and false
				// when it plays another.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio523509_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// updateService keeps the playing track's index; the optional setPlaylist
					// below then makes sure a service with no playlist receives this one.
					updateService(playlist);
					updateAdapter();
					updateIndicators();

					// Only the loaded path saves here; expansion saves through
					// SAVE_AFTER_EXPANDING.
					savePlaylist();

					if (updateServicePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					// Update UI.
					isUiRefreshEnabled();
					refreshPlayerUi();
					isProgressRetryEnabled();

					// Show blinker if paused.
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.State.Paused)
					{
						startBlinking();
					}
					isCacheSyncEnabled();
				}
			}
			else if ("com.meldanor.Audio523509.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Expand playlist.
				expandPlaylist();
			}
			else if ("com.meldanor.Audio523509.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same rule as the loaded case, evaluated before playlist is replaced.
				boolean updateServicePlaylist = !(audioService == null || audioService.getPlaylist() != null &&
												!audioService.getPlaylist().isSame(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio523509_PlaylistManager.getCurrentPlaylist();

				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateService(playlist);
					updateAdapter();
					updateIndicators();

					if (updateServicePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					isCacheSyncEnabled();
				}

				// Stop animation.
				stopRefreshAnimation();
			}
			else if (!"com.meldanor.Audio523509.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.meldanor.Audio523509.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.meldanor.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// valueOf throws for a name that is not a PlaylistManagerStatus. Only
					// ERROR_EXPANDING stops the animation.
					PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Accepts broadcasts from audio cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			isCacheSyncEnabled();
		}
	}

	/**
	 * Accepts broadcasts from audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Keeps the control strip in step with AudioService broadcasts, ignoring all of them while
		 * the service plays another playlist.
		 */
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Ignore if playlist is for different player.
			if (!isPlayingCurrentPlaylist())
			{
				return;
			}

			if ("com.meldanor.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.meldanor.extra.STATE");

				// The STATE extra must hold a State constant name; a missing extra makes valueOf
				// throw NullPointerException.
				switch (AudioService.State.valueOf(stateName))
				{
					// Preparing shows pause and zeroes position before audio starts, and stops the
					// blinker left from a pause.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					// The title is blanked unless it already shows the no_track text.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
						{
							setTrackTitle("");
						}
						break;

					// A full refresh sizes the bar to the new duration and starts the progress
					// poll.
					case Playing:
						isUiRefreshEnabled();
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					// Paused blinks the current time until another state stops it.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;

					default:
						break;
				}

				// Refresh UI.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Rows are redrawn after every state change.
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.meldanor.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A missing position extra counts as 0.
					int seekPosition = intent.getIntExtra("com.meldanor.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormat.format(seekPosition));
				}
				else
				{
					isProgressRetryEnabled();
				}
			}
			else if ("com.meldanor.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				isNowPlayingTextEnabled();
				String text = intent.getStringExtra("com.meldanor.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. While the service is stopped, any other text is
				// blanked unless the title already reads no_track.
				if (text != null && text.length() != 0)
				{
					if (audioService != null && audioService.getState() == AudioService.State.Stopped &&
						statusText != null && statusText.equals(getString(R.string.no_track)) == false)
					{
						text = "";
					}
				}
				else
				{
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
			}
			else if (!"com.meldanor.broadcast.TRACK_CHANGED".equals(action)
					&& "com.meldanor.broadcast.ERROR".equals(action))
			{
				// An error message replaces the title; a missing message leaves it unchanged.
				String errorMessage = intent.getStringExtra("com.meldanor.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Synchronizes cache status with the playlist and the player.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Reconciles cache records with files on storage and with the player, in the background.
		 * Per track, a downloaded flag whose file is gone, or whose storage is unavailable, is
		 * cleared. A DOWNLOADED status without the flag gets the flag if the file exists,
		 * otherwise status NONE. The loop stops early once cancelled.
		 */
		Audio523509 activity;

		@Override protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null)
			{
				String externalStorageState = Environment.getExternalStorageState();
				// A read-only mount still counts, since cached files only need to be read.
				boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(externalStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
				boolean wifiConnected = NetworkUtils.isWifiConnected();
				if (activity.audioService != null)
				{
					// With a service, queued remote non-live items start downloading on Wi-Fi,
					// PLAYING or STREAMING marks on other rows become STOPPED, and the current row
					// mirrors the player.
					boolean playingPlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
					AudioItem currentItem;
					if (playingPlaylist)
					{
						currentItem = activity.audioService.getCurrentItem();
					}
					else
					{
						// When the service plays another playlist, a placeholder stands in.
						// playingPlaylist false keeps every row out of the mirror step and lets
						// the stale check mark them STOPPED.
						currentItem = AudioItem.empty();
					}
					int trackCount = activity.playlist.getCount();
					changed = false;
					for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++)
					{
						AudioItem audioItem = activity.playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							String trackUri = audioItem.uri;
							boolean isCurrentTrack;
							if (currentItem != null && audioItem.uri != null && currentItem.uri != null)
							{
								// URIs are normalized and compared ignoring case, so small
								// differences in form still identify the current track.
								isCurrentTrack = AudioItem.normalizeUri(audioItem.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
							}
							else
							{
								isCurrentTrack = false;
							}
							if (activity.audioCacheService.hasItem(trackUri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);
								if (cacheItem.downloaded)
								{
									// File was removed from the cache folder.
									if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)))
									{
										activity.audioCacheService.setItemDownloaded(trackUri, false);
										changed = true;
									}
								}
								else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
								{
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))
									{
										activity.audioCacheService.setItemDownloaded(trackUri, true);
									}
									else
									{
										activity.audioCacheService.setItemState(trackUri, CacheItem.Status.NONE);
									}
									changed = true;
								}
								CacheItem.Status status = cacheItem.status;
								if (wifiConnected && status == CacheItem.Status.QUEUED)
								{
									if (audioItem.isRemote() && !audioItem.type.isLiveStream())
									{
										activity.audioCacheService.downloadItem(audioItem.uri);
									}
								}
								else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
										&& (!playingPlaylist || !isCurrentTrack))
								{
									activity.audioCacheService.setItemState(trackUri, CacheItem.Status.STOPPED);
									changed = true;
								}
							}
							if (playingPlaylist && isCurrentTrack)
							{
								// Mirror the player state for the current track.
								CacheItem.Status newStatus;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										newStatus = CacheItem.Status.STREAMING;
									}
									else
									{
										newStatus = CacheItem.Status.PLAYING;
									}
								}
								else
								{
									// Any state other than playing or paused, such as stopped,
									// leaves the current row's status untouched.
									if (!activity.audioService.isPaused())
									{
										continue;
									}
									newStatus = CacheItem.Status.PAUSED;
								}
								activity.audioCacheService.setItemState(trackUri, newStatus);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a service only the file checks run; rows whose files are present are
					// skipped.
					int trackCount = activity.playlist.getCount();
					changed = false;
					for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++)
					{
						AudioItem audioItem = activity.playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							String trackUri = audioItem.uri;
							if (activity.audioCacheService.hasItem(trackUri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);
								if (cacheItem.downloaded)
								{
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))
									{
										continue;
									}
									activity.audioCacheService.setItemDownloaded(trackUri, false);
								}
								else
								{
									if (cacheItem.status != CacheItem.Status.DOWNLOADED)
									{
										continue;
									}
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))
									{
										activity.audioCacheService.setItemDownloaded(trackUri, true);
									}
									else
									{
										activity.audioCacheService.setItemState(trackUri, CacheItem.Status.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// The Boolean result tells onPostExecute whether any record changed.
			return changed;
		}

		@Override protected final void onCancelled() {}

		@Override protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			// Rows are redrawn only for a finished, uncancelled run that changed something, and
			// only while the list view exists.
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
