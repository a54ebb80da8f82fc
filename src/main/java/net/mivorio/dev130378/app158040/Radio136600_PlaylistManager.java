/*
 * Runs playlist work one request at a time on a background worker: LOAD reads a stored playlist
 * and checks its age, EXPAND builds a new playlist from four string-array resources, and SAVE
 * writes the current playlist to a file. Each result is sent out as a broadcast carrying the
 * filename or playlist id. A successful load or expand is published through the static
 * currentPlaylist, which callers then read with getCurrentPlaylist. Progress is kept as a
 * PlaylistStatus, both in a field and in SharedPreferences, so other components can query it
 * through the static getters. A CANCEL intent is acted on at once on the caller's thread, not
 * queued.
 */
package net.mivorio.dev130378.app158040;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio136600_PlaylistManager extends IntentService {
    /**
     * Loader for the current LOAD or SAVE request; volatile because onStartCommand and onDestroy
     * run on the main thread but read it while the worker replaces it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Mirrors the last value written by setStatus; broadcastError and the NOT_LOADED broadcast
     * copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a CANCEL intent and never cleared, so any LOAD or EXPAND handled later by this same
     * instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it is shared by every instance of the service and by setCurrentPlaylist callers.
     * A SAVE uses whatever it holds when the save runs.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Radio136600_PlaylistManager() {
        super("Radio136600_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The loader is not flagged cancelled while status is SAVING, so destroying the service
        // does not mark an in-progress save as cancelled. The loader is cancelled by writing its
        // state field directly, while the expander uses cancel().
        if (status != PlaylistStatus.SAVING
                && playlistLoader != null
                && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null
                && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a running load or expand
        // can be flagged while the worker is still busy in it. The CANCEL intent is still passed
        // to super and later reaches onHandleIntent, where it does nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliSeconds = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L); // defaults to 24 hours
                // A null or empty filename skips loading and goes straight to ERROR_LOADING with
                // an error broadcast.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSeconds);
                    // Cancellation is checked before the result, so even a playlist that did load
                    // is dropped with CANCELLED_LOADING if cancel arrived in time.
                    if (cancelled
                            || ((playlistLoader != null && playlistLoader.isCancelled()))
                            || ((playlistExpander != null && playlistExpander.isCancelled()))
                            ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(ACTION_PLAYLIST_LOADED_BROADCAST);
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast is sent, so
                            // receivers that call getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent
                                .setAction(ACTION_PLAYLIST_NOT_LOADED_BROADCAST);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // On this path status is whatever loadPlaylist left, such as STALE,
                        // NOT_FOUND or ERROR_LOADING, which tells receivers why nothing loaded.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) { 
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                final Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    String id = playlistToExpand.id;
                    // Each resource id defaults to 0 when the extra is missing.
                    // Resources.getStringArray throws NotFoundException for an id that does not
                    // exist, so callers must supply all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    final boolean saveAfterExpanding;
                    // Only an empty filename turns saving off. A null filename still reads the
                    // flag, and if it is true savePlaylist ends in ERROR_SAVING.
                    if ("".equals(filename)) {
                        saveAfterExpanding = false;
                    } else {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    } else if (playlistToExpand != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes id and title from the playlist being expanded;
                            // description, image URL, author and info URL are copied over before
                            // expand runs.
                            playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id,
                                    playlistToExpand.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.description = playlistToExpand.description;
                                playlistExpander.imageUrl = playlistToExpand.imageUrl;
                                playlistExpander.author = playlistToExpand.author;
                                playlistExpander.infoUrl = playlistToExpand.infoUrl;
                                playlist = playlistExpander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A cancel that arrives during expand wins over the result, even when a
                    // playlist was built.
                    if (((playlistExpander != null && playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(ACTION_PLAYLIST_EXPANDED_BROADCAST);
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // Saving runs only after EXPANDED has been broadcast, so listeners get the
                        // new playlist first, then SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // No current playlist means there is nothing to expand, so the error broadcast
                    // carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // done at start
            }
        }
    }

    /**
     * Reads the status persisted by setStatus, so it works from any context without a running
     * service. UNKNOWN is returned when nothing was stored. Enum.valueOf throws if the stored
     * string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final String PREF_NAME = "net.mivorio.dev130378.app158040.Radio136600.PlaylistManager";
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    
    /**
     * Each of these checks makes a fresh read from SharedPreferences instead of using the instance
     * field.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.EXPANDING;
 }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * commit() writes synchronously, so a getStoredStatus call made after setStatus returns sees
     * the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final String PREF_NAME = "net.mivorio.dev130378.app158040.Radio136600.PlaylistManager";
        SharedPreferences prefs = getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns a playlist only when the loader finished without cancel or failure and the data is
     * fresh. In every other case it returns null and leaves the reason in status. A cancel without
     * failure leaves status at LOADING for the caller to handle.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSeconds) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        long lastModified;
        if (playlistLoader != null) {
            try {
                // The time is taken before load, so the age is measured from the start of the
                // request.
                long currentTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed())) {
                    // Check if stored playlist is too old
                    lastModified = playlistLoader.timestamp;
                    long dt = currentTime - lastModified;
                    // A maxAge of 0 or less turns the age check off. With the default of
                    // 86,400,000 ms, a timestamp 90,000,000 ms old gives dt > max and STALE. A
                    // timestamp in the future gives dt < 0 and is also treated as STALE.
                    if (maxAgeMilliSeconds > 0L
                            && (dt < 0L || dt > maxAgeMilliSeconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistLoader.hasFailed()) {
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
     * A null playlist, a null or empty filename and an IOException all lead to the same end:
     * ERROR_SAVING plus an error broadcast carrying the filename.
     */
    private void savePlaylist(final Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null) {
            if (filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                // The save reuses the playlistLoader field, which is why onDestroy skips
                // cancelling it while status is SAVING.
                playlistLoader = new Playlist.PlaylistLoader(playlist);
                if (playlistLoader != null) {
                    try {
                        playlistLoader.save(this, filename);
                        setStatus(PlaylistStatus.SAVED);
                        saved = true;
                        Intent intent = new Intent();
                        intent
                                .setAction(ACTION_PLAYLIST_SAVED_BROADCAST);
                        intent
                                .addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(intent);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The status extra is read from the field, so callers set the failing status before calling
     * this. Filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        sendBroadcast(intent);
    }

    /**
     * Intent actions this service handles; all other actions are ignored by onHandleIntent.
     */
    public static final String ACTION_LOAD = "net.mivorio.dev130378.app158040.Radio136600.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "net.mivorio.dev130378.app158040.Radio136600.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "net.mivorio.dev130378.app158040.Radio136600.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "net.mivorio.dev130378.app158040.Radio136600.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent with CATEGORY_DEFAULT. The error broadcast always carries
     * EXTRA_STATUS.
     */
    public static final String ACTION_PLAYLIST_LOADED_BROADCAST = "net.mivorio.dev130378.app158040.Radio136600.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED_BROADCAST = "net.mivorio.dev130378.app158040.Radio136600.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED_BROADCAST = "net.mivorio.dev130378.app158040.Radio136600.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_NOT_LOADED_BROADCAST = "net.mivorio.dev130378.app158040.Radio136600.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String ACTION_PLAYLIST_ERROR_BROADCAST = "net.mivorio.dev130378.app158040.Radio136600.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys shared by the incoming intents and the outgoing broadcasts.
     */
    public static final String EXTRA_FILENAME = "net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev130378.app158040.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_STATUS = "net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS";

}
