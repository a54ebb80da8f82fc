package net.mivorio.dev130378.app158040;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import net.mivorio.dev130378.app158040.Playlist.PlaylistExpander;
import net.mivorio.dev130378.app158040.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs one intent at a time on a worker thread; its progress is persisted as a PlaylistStatus in
 * shared preferences, so other components can read it without binding.
 */
public class Radio83832_PlaylistManager extends IntentService {

    static final String ERROR_BROADCAST_ACTION = "net.mivorio.dev130378.app158040.Radio83832.PlaylistManager.broadcast.ERROR";
    static final String PLAYLIST_BROADCAST_TYPE = "net.mivorio.dev130378.app158040.Radio83832.PlaylistManager.broadcast.PLAYLIST_";
    static final String PLAYLIST_LOADED_ACTION = PLAYLIST_BROADCAST_TYPE + "LOADED";
    static final String PLAYLIST_NOT_LOADED_ACTION = PLAYLIST_BROADCAST_TYPE + "NOT_LOADED";
    static final String PLAYLIST_EXPANDED_ACTION = PLAYLIST_BROADCAST_TYPE + "EXPANDED";
    static final String PLAYLIST_SAVED_ACTION = PLAYLIST_BROADCAST_TYPE + "SAVED";

    static final String ACTION_PREFIX = "net.mivorio.dev130378.app158040.Radio83832.PlaylistManager.action.";
    static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";

    static final String EXTRA_PREFIX = "net.mivorio.dev130378.app158040.PlaylistManager.extra.";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String PREFS_NAME = "net.mivorio.dev130378.app158040.Radio83832.PlaylistManager";
    static final String STATUS = "STATUS";

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile.
     */
    private volatile boolean cancelled;
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so the last loaded or expanded playlist outlives this service instance and is
     * reachable through getPlaylist.
     */
    private static Playlist currentPlaylist;

    public Radio83832_PlaylistManager() {
        super("Radio83832_PlaylistManager");
    }

    /**
     * The last loaded or expanded playlist, or <code>null</code> if there is none.
     */
    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * The persisted status of the playlist (see {@link PlaylistStatus}).
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // With no stored value the result is UNKNOWN; a stored name that no constant matches makes
        // valueOf throw IllegalArgumentException.
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS)) {
            playlistStatus = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * Sets the active playlist.
     */
    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * @return <code>true</code> if the persisted status is {@link PlaylistStatus#EXPANDING},
     * otherwise <code>false</code>.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * @return <code>true</code> if the persisted status is {@link PlaylistStatus#LOADING}
     * or {@link PlaylistStatus#EXPANDING}, otherwise <code>false</code>.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @return <code>true</code> if the persisted status is {@link PlaylistStatus#SAVING}
     * or {@link PlaylistStatus#EXPANDING}, otherwise <code>false</code>.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

// Stop a running load, unless the service is saving a playlist.

        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
            playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;

// Stop a running expansion.

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        if (intent != null) {
            final String action = intent.getAction();

            if (Radio83832_PlaylistManager.ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

                // An empty or missing filename skips the loader entirely and reports
                // ERROR_LOADING.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the playlist result, so a cancelled load
                    // reports CANCELLED_LOADING even when a playlist was returned.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        // Reached for a missing, stale or failed file; the status set inside
                        // loadPlaylist says which.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }

            } else if (Radio83832_PlaylistManager.ACTION_EXPAND.equals(action)) {
                boolean saveAfterExpanding = false;
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the current static playlist, so a load must have succeeded
                // first.
                playlist = Radio83832_PlaylistManager.getPlaylist();
                if (playlist != null) {
                    String playlistId = playlist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    if (!"".equals(filename))
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                // The resource ids default to 0 when the extra is absent, and
                                // getStringArray throws Resources.NotFoundException for an unknown
                                // id.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Playback settings are copied from the source playlist so the
                                // expanded one keeps them.
                                playlistExpander.order = playlist.order;
                                playlistExpander.repeatMode = playlist.repeatMode;
                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }
                    // playlistId was captured before expansion because playlist may be null by
                    // now.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        broadcastPlaylistExpanded(playlist);
                        // The save runs only after the EXPANDED broadcast, so receivers see the
                        // expanded playlist before any SAVED or save error.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (Radio83832_PlaylistManager.ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);

            } else if (Radio83832_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }

        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here on the main thread because onHandleIntent would queue it
            // behind the running work.
            if (Radio83832_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Ends the service, which triggers onDestroy and its own cancellation of the
                // loader and expander.
                stopSelf();
            }
        }
        // Passing every intent, cancel included, to the superclass queues it for onHandleIntent,
        // where cancel does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads a playlist from the specified file, subject to a maximum file age.
     *
     * @param filename       the filename of the playlist
     * @param maxAgeMillisec the maximum age of the file; values of zero or less disable the check.
     * @return The loaded playlist, or <code>null</code> if the file could not be loaded, the load
     *         was cancelled, or the file is older than the specified <i>maxAgeMillisec</i>.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
        Playlist playlist = null;
        playlistLoader = new PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // currentTime is taken before the read so that the read itself does not count
                // toward the file age.
                long fileAge = 0L;
                long currentTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancelled read leaves the status at LOADING and returns null; a failed read
                // sets ERROR_LOADING and returns null.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    fileAge = currentTime - playlistLoader.timestamp;
                    // A negative age means the timestamp is in the future and is treated as stale,
                    // e.g. timestamp = now + 5000 gives age -5000.
                    if (maxAgeMillisec > 0 && (fileAge < 0 || fileAge > maxAgeMillisec))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (!playlistLoader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves the specified playlist into the specified file.
     *
     * @param playlist the playlist to save
     * @param filename the name of the file to save the playlist.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new PlaylistLoader(playlist);
            // Replacing playlistLoader means a later onDestroy sees the saving loader, which is
            // why it leaves a SAVING load running.
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    success = true;
                    setStatus(PlaylistStatus.SAVED);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (success) {
                    Intent intent = new Intent();
                    intent.setAction(PLAYLIST_SAVED_ACTION);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intent);
                } else {
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Broadcasts the {@link #ERROR_BROADCAST_ACTION} broadcast.  Includes the current
     * {@link PlaylistStatus} using the extra key {@link #EXTRA_STATUS}, the filename (if known)
     * using the extra key {@link #EXTRA_FILENAME} and the playlist id (if known) using the
     * extra key {@link #EXTRA_PLAYLIST_ID}.
     *
     * @param filename   the filename of the playlist.  May be <code>null</code>.
     * @param playlistId the id of the playlist.  May be <code>null</code>.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Radio83832_PlaylistManager.ERROR_BROADCAST_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Radio83832_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(Radio83832_PlaylistManager.EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(Radio83832_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(intent);
    }

    /**
     * Broadcasts the {@link #PLAYLIST_NOT_LOADED_ACTION} broadcast, indicating that the
     * specified playlist could not be loaded.  Includes the current {@link PlaylistStatus}
     * using the extra key {@link #EXTRA_STATUS}, and the filename of the playlist using the
     * extra key {@link #EXTRA_FILENAME}.
     *
     * @param filename the filename from which a playlist could not be loaded.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(Radio83832_PlaylistManager.PLAYLIST_NOT_LOADED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Radio83832_PlaylistManager.EXTRA_STATUS, status.name());
        intent.putExtra(Radio83832_PlaylistManager.EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    /**
     * Makes the loaded playlist the current one and broadcasts the
     * {@link #PLAYLIST_LOADED_ACTION} broadcast.  Includes the playlist filename using the
     * extra key {@link #EXTRA_FILENAME}.
     *
     * @param filename the filename of the playlist that was loaded.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_LOADED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    /**
     * Makes the expanded playlist the current one and broadcasts the
     * {@link #PLAYLIST_EXPANDED_ACTION} broadcast.  Includes the playlist id using the
     * extra key {@link #EXTRA_PLAYLIST_ID}.
     *
     * @param playlist the playlist that was expanded.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_EXPANDED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        sendBroadcast(intent);
    }

    /**
     * Stores the <em>status</em> of this service and persists it in the shared preferences.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        // Set in memory first so the broadcasts that follow send the new status even before the
        // commit.
        this.status = playlistStatus;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(STATUS, playlistStatus.name());
                // commit writes synchronously, which is acceptable here because this runs on the
                // worker thread.
                editor.commit();
            }
        }
    }
}
