package com.meldanor;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio523509_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.meldanor.Audio523509.PlaylistManager.";
    private static final String ACTION_LOAD = "com.meldanor.Audio523509.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.meldanor.Audio523509.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.meldanor.Audio523509.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.meldanor.Audio523509.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.meldanor.Audio523509.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.meldanor.Audio523509.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.meldanor.Audio523509.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.meldanor.Audio523509.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.meldanor.Audio523509.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.meldanor.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.meldanor.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.meldanor.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.meldanor.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.meldanor.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.meldanor.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.meldanor.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.meldanor.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.meldanor.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PLAYLISTMANAGER_LOCAL_SHARED_PREFS = "com.meldanor.Audio523509.PlaylistManager";
    private static final String LOCAL_SHARED_PREFS_STATUS = "STATUS";
    /**
     * One day in milliseconds. This is the load age limit when an intent omits
     * EXTRA_MAX_AGE_MILLISECS; createLoadIntent always passes 0 instead.
     */
    private static final long DEFAULT_STALE_MILLISECS = 86400000L;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.Loader loader;
    private volatile Playlist.Expander expander;
    private volatile boolean cancelled;

    /**
     * The current playlist.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the status. setStatus also persists it, so other components can read it
     * through readStatus without a service reference.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

    /**
     * The name is used for the IntentService worker thread.
     */
    public Audio523509_PlaylistManager() {
        super("Audio523509_PlaylistManager");
    }

    /**
     * Create an intent to load a playlist.
     * Sets the MAX_AGE_MILLISECS parameter to 0, so a saved playlist of any age is accepted.
     *
     * @param context  the context to create the intent in
     * @param filename the filename of the saved playlist to load
     * @return the intent to enqueue for processing with startService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio523509_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load a playlist from a saved playlist file.
     *
     * @param filenameToLoad the filename to load from
     * @param staleMillisecs the maximum age in milliseconds of a saved playlist to accept, or 0 for no limit
     */
    private Playlist loadPlaylist(String filenameToLoad, long staleMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.Loader();
        long loadMilliseconds;
        long fileMilliseconds;
        boolean haveRequestedContent;
        if (loader != null) {
            try {
                loadMilliseconds = System.currentTimeMillis();
                loader.load(this, filenameToLoad);
                // A cancelled or failed load returns null without setting a status, so the
                // caller's LOADING status is left in place.
                haveRequestedContent = (!loader.isCancelled() && !(loader.state == Playlist.Loader.State.FAILED));
                if (haveRequestedContent) {
                    fileMilliseconds = loadMilliseconds - loader.savedTimeMillis;
                    // Age is measured from the start of the load. A negative age, meaning a save
                    // time in the future, counts as stale, and a limit of 0 accepts any age.
                    // Example: with the one-day default, a file saved 25 hours ago is STALE and no
                    // playlist is returned.
                    if (staleMillisecs > 0L && (fileMilliseconds < 0L || fileMilliseconds > staleMillisecs)) {
                        // Playlist would be stale
                        setStatus(PlaylistManagerStatus.STALE);
                    } else {
                        playlist = new Playlist(loader, this);
                        setStatus(PlaylistManagerStatus.FRESH);

                        // AudioService is told about the playlist before onHandleIntent broadcasts
                        // it.
                        AudioService.playlistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status setting written by the thread that is updating the loader or expander.
     *
     * @param context the context to use to obtain the shared preferences
     * @return the stored status, or UNKNOWN if nothing is currently registered.
     */
    static PlaylistManagerStatus readStatus(ContextWrapper context) {
        PlaylistManagerStatus result = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLISTMANAGER_LOCAL_SHARED_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(LOCAL_SHARED_PREFS_STATUS)) {
                // valueOf throws IllegalArgumentException if the stored name is not a current enum
                // constant.
                result = PlaylistManagerStatus.valueOf(prefs.getString(LOCAL_SHARED_PREFS_STATUS, PlaylistManagerStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * Return the current action prefix.
     *
     * @return the action prefix upon which all others are based.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets the current playlist.
     *
     * @param playlist the playlist to become current.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns the current playlist.
     *
     * @return the current playlist, or null if none.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @param context the context to use to obtain the shared preferences
     * @return true if the stored status is EXPANDING
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistManagerStatus.EXPANDING;
    }

    /**
     * @param context the context to use to obtain the shared preferences
     * @return true if the stored status is LOADING or EXPANDING
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus result = readStatus(context);
        return result == PlaylistManagerStatus.LOADING || result == PlaylistManagerStatus.EXPANDING;
    }

    /**
     * @param context the context to use to obtain the shared preferences
     * @return true if the stored status is SAVING or EXPANDING
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus result = readStatus(context);
        return result == PlaylistManagerStatus.SAVING || result == PlaylistManagerStatus.EXPANDING;
    }

    /**
     * Save the given playlist to the given filename.
     *
     * @param playlist       the playlist to save
     * @param filenameToSave the filename to save the playlist to
     */
    private void savePlaylist(Playlist playlist, String filenameToSave) {
        // A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && filenameToSave != null && !"".equals(filenameToSave)) {
            setStatus(PlaylistManagerStatus.SAVING);
            loader = new Playlist.Loader(playlist);
            if (loader != null) {
                try {
                    // During a save the loader acts as the writer. Its state shows the write in
                    // progress to onDestroy and to cancel.
                    loader.state = Playlist.Loader.State.RUNNING;
                    DataOutputStream dos = null;
                    try {
                        dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filenameToSave, Context
                                .MODE_PRIVATE)));
                        loader.write(dos);
                        loader.state = Playlist.Loader.State.FINISHED;
                    } catch (IOException ioException) {
                        loader.state = Playlist.Loader.State.FAILED;
                        throw ioException;
                    } finally {
                        // Flush and close failures propagate to the outer catch just like a write
                        // failure, so SAVED is not broadcast.
                        if (dos != null) {
                            try {
                                dos.flush();
                            } finally {
                                dos.close();
                            }
                        }
                    }
                    setStatus(PlaylistManagerStatus.SAVED);

                    // Let anyone with a BroadcastReceiver or BroadcastListener know we are done.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filenameToSave);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            } else {
                return;
            }
        }
        setStatus(PlaylistManagerStatus.ERROR_SAVING);
        broadcastError(filenameToSave, null);
    }


    /**
     * Update the state and persist it to shared preferences.
     *
     * @param status the new status
     */
    private void setStatus(PlaylistManagerStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PLAYLISTMANAGER_LOCAL_SHARED_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(LOCAL_SHARED_PREFS_STATUS, status.name());
                // commit writes synchronously on this worker thread, so readStatus sees the new
                // value as soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast that an error occurred, together with the current status.
     *
     * @param filenameToSave the filename involved, if any, affects the broadcast payload
     * @param playlistId     the playlist id if applicable, affects the broadcast payload
     */
    private void broadcastError(String filenameToSave, String playlistId) {
        // Let anyone with a BroadcastReceiver or BroadcastListener know there was an error.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status carried here is the one set just before, for example ERROR_LOADING or
        // CANCELLED_EXPANDING.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filenameToSave != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filenameToSave);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /* (non-Javadoc)
     * @see android.app.IntentService#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every outcome is broadcast through it.
        // Local broadcasts reach only receivers in this process.
        broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    /* (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // While saving, the loader is the writer, so it is not marked cancelled on destroy.
        if (status != PlaylistManagerStatus.SAVING) {
            if (loader != null && (loader.state == Playlist.Loader.State.PENDING || loader.state == Playlist.Loader.State.RUNNING)) {
                // Cancel the loader
                loader.state = Playlist.Loader.State.CANCELLED;
            }
        }
        if (expander != null && (expander.state == Playlist.Expander.State.PENDING || expander.state == Playlist.Expander.State.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /* (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistManagerStatus.LOADING);
                final String filenameToLoad = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a one-day limit; 0 means no limit.
                final long staleMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_STALE_MILLISECS);
                if (filenameToLoad == null || "".equals(filenameToLoad)) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filenameToLoad, null);
                } else {
                    Playlist playlist = loadPlaylist(filenameToLoad, staleMillisecs);
                    // Cancellation is checked after the load. A cancel during loading reports
                    // CANCELLED_LOADING even if a playlist was built and already passed to
                    // AudioService.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        broadcastError(filenameToLoad, null);
                    } else {
                        // NOT_LOADED carries the status left by loadPlaylist: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING after a failed load.
                        if (playlist == null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filenameToLoad);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            // Send the playlist to interested receivers.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast, so receivers
                            // calling getCurrentPlaylist get the new one.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filenameToLoad);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistManagerStatus.EXPANDING);
                // Reads the static field once, so the whole expansion works from the same
                // playlist.
                Playlist previousPlaylist = currentPlaylist;
                if (previousPlaylist != null) {
                    String previousPlaylistId = previousPlaylist.id;
                    // The four ids default to 0, which is not a valid resource id, so callers must
                    // supply all of them for getStringArray to succeed.
                    int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
                    // Autosave needs the flag and a non-empty filename. A null filename passes
                    // this test, and savePlaylist then reports ERROR_SAVING.
                    boolean autosave = !"".equals(filenameToSave) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    if (!cancelled && previousPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.Expander(previousPlaylist.id, previousPlaylist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesArrayId);
                                String[] titles = res.getStringArray(titlesArrayId);
                                String[] descriptions = res.getStringArray(descriptionsArrayId);
                                String[] trackTypes = res.getStringArray(trackTypesArrayId);

                                // Inherit properties from previous playlist
                                expander.metadata = previousPlaylist.metadata;
                                expander.settings = previousPlaylist.settings;
                                expander.attributes = previousPlaylist.attributes;
                                expander.extras = previousPlaylist.extras;

                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    if (cancelled || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, previousPlaylistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistManagerStatus.EXPANDED);

                            // AudioService receives the expanded playlist, before the current
                            // playlist is replaced.
                            AudioService.playlistExpanded(playlist);

                            if (playlist != null) {
                                // Send the playlist to interested receivers.
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // Saving follows the EXPANDED broadcast, so the status then moves to
                            // SAVING and ends at SAVED or ERROR_SAVING.
                            if (autosave) {
                                savePlaylist(playlist, filenameToSave);
                            }
                        } else {
                            setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                            broadcastError(null, previousPlaylistId);
                        }
                    }
                } else {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // With no current playlist, a save ends at ERROR_SAVING.
                setStatus(PlaylistManagerStatus.SAVING);
                String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filenameToSave);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled by onStartCommand()
            }
        }
    }

    /* (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // This flag is never reset in this instance. stopSelf ends the instance, and a
                // later start runs with a fresh one.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.Loader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // super still queues the CANCEL intent, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
