/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread. LOAD reads a
 * playlist file through a PlaylistLoader and rejects it if it is too old. EXPAND builds a new
 * playlist from the current one plus four string-array resources through a PlaylistExpander. SAVE
 * writes the current playlist out through a new PlaylistLoader. Results go into the static
 * currentPlaylist, which later EXPAND and SAVE intents read, so those intents have nothing to work
 * on until a LOAD, an EXPAND or setCurrentPlaylist has filled it. Each step's status goes to a
 * volatile field and to shared preferences, and each outcome is announced by broadcast; CANCEL is
 * caught in onStartCommand, before queueing, so it can reach the running job.
 */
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

@SuppressWarnings("WeakerAccess")
public class Radio6254_PlaylistManager extends IntentService {

    private static final String PACKAGE_PREFIX = "net.mivorio.dev130378.app158040";
    private static final String PLAYLIST_MANAGER_CLASS = "Radio6254.PlaylistManager";
    /**
     * Builds the package name, a dot, "Radio6254.PlaylistManager" and a trailing dot, so
     * ACTION_LOAD reads "net.mivorio.dev130378.app158040.Radio6254.PlaylistManager.action.LOAD";
     * extras use the shorter EXTRA_PREFIX without "Radio6254".
     */
    private static final String PLAYLIST_MANAGER_PREFIX = PACKAGE_PREFIX + "." + PLAYLIST_MANAGER_CLASS + ".";
    private static final String EXTRA_PREFIX = PACKAGE_PREFIX + ".PlaylistManager.extra.";
    private static final String BROADCAST_PREFIX = PLAYLIST_MANAGER_PREFIX + "broadcast.";

    /**
     * setStatus writes to this preferences file and readStatus reads from it, so static callers
     * can see the status without holding a service instance.
     */
    private final static String SHARED_PREFS_NAME = PACKAGE_PREFIX + "." + PLAYLIST_MANAGER_CLASS;
    private final static String PREF_KEY_STATUS = "STATUS";

    /**
     * Static so the playlist outlives each short-lived service instance; the LOAD, EXPAND and SAVE
     * handlers and the static getter and setter all share it.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public final static String ACTION_LOAD = PLAYLIST_MANAGER_PREFIX + "action.LOAD";
    public final static String ACTION_EXPAND = PLAYLIST_MANAGER_PREFIX + "action.EXPAND";
    public final static String ACTION_SAVE = PLAYLIST_MANAGER_PREFIX + "action.SAVE";
    public final static String ACTION_CANCEL = PLAYLIST_MANAGER_PREFIX + "action.CANCEL";

    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * These four fields are volatile because onStartCommand and onDestroy run on the main thread,
     * while onHandleIntent creates, runs and checks the loader and expander on the worker thread.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;

    /**
     * Starts as UNKNOWN on every new instance, while the preferences copy keeps the last value
     * written until the next setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    public Radio6254_PlaylistManager() {
        super("Radio6254_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader is left untouched while a save is in progress, so a write is not marked
        // cancelled part way. Otherwise a running or pending loader is marked CANCELLED, and a
        // running or pending expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms is 24 hours, so without the extra, a file whose timestamp is more
                // than a day before loading starts is treated as stale.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L * 1);
                Playlist playlist;
                // A missing or empty filename ends the job at once with ERROR_LOADING;
                // broadcastError leaves a null filename out of the broadcast.
                if (filename == null || "".equals(filename)) {
                    playlist = null;
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked three ways: the flag set by CANCEL, the loader's own
                    // state, and any expander left by an earlier EXPAND. loadPlaylist sets no
                    // status for a cancelled loader, so CANCELLED_LOADING is set here.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
                // On success the status stays FRESH, as loadPlaylist set it. currentPlaylist is
                // assigned before the broadcast goes out, so receivers can read it through
                // getCurrentPlaylist.
                if (playlist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Takes a copy of the static field so a concurrent setCurrentPlaylist cannot swap
                // the source in the middle of the expand.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    final String playlistId = sourcePlaylist.id;
                    // Each id defaults to 0. getStringArray throws Resources.NotFoundException for
                    // an id that does not exist, and the catch below turns that into
                    // ERROR_EXPANDING.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);

                    String targetFilename = filename;
                    // The save after expanding happens only when the extra is true and the
                    // filename is not empty.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A CANCEL that arrived before this point ends the job before any work starts,
                    // so no EXPANDED broadcast or save follows.
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // Stored in the field before the work starts, so onStartCommand or
                            // onDestroy can cancel it while it runs.
                            expander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (expander != null) try {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // id and title go through the constructor, and these four fields
                                // are copied over so the built playlist keeps the source's
                                // metadata.
                                expander.date = sourcePlaylist.date;
                                expander.description = sourcePlaylist.description;
                                expander.author = sourcePlaylist.author;
                                expander.category = sourcePlaylist.category;
                                playlist = expander.expand(files, titles, descriptions, trackTypes)
                                        .build();
                            } catch (Resources.NotFoundException notFound) {
                                playlist = null;
                            }
                        }
                    }
                    // Cancellation outranks a result: even a fully built playlist is dropped and
                    // reported as CANCELLED_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                    }
                    // currentPlaylist is replaced only on success. The optional save then sets
                    // SAVING and SAVED or ERROR_SAVING, which overwrite EXPANDED.
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        sendBroadcast(broadcastIntent);
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, targetFilename);
                        }
                    }                }
                else {
                    // There is no current playlist to expand, so the error broadcast carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds now. A null playlist or an empty filename
                // ends in ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Runs on the main thread as soon as the intent arrives, while a queued job may still
            // be running on the worker. It sets the flag read by onHandleIntent, cancels the live
            // loader and expander, and then stops the service.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // CANCEL is still passed to super, so it is queued and later reaches onHandleIntent, which
        // does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        final ContextWrapper context = this;
        Playlist playlist = null;
        // Kept in the field so a cancel from the main thread can mark it while load blocks.
        loader = new PlaylistLoader();
        if (loader != null) try {
            long startLoading = System.currentTimeMillis();
            loader.load(context, filename);
            if (!loader.isCancelled() && !loader.hasFailed()) {
                // Age is measured from the start of loading. With the default 86,400,000 ms
                // maximum, a timestamp 90,000,000 ms earlier gives STALE and null. A negative age,
                // meaning a timestamp after the start, is also stale. A maximum of 0 or less turns
                // the check off.
                long loadAge = startLoading - loader.timestamp;
                if (maxAgeMillisecs > 0L && (loadAge < 0 || loadAge > maxAgeMillisecs)) {
                    playlist = null;
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.createPlaylist(context);
                    setStatus(PlaylistStatus.FRESH);
                }
            } else if (!loader.isCancelled()) {
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException notFound) {
            playlist = null;
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            playlist = null;
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Returns UNKNOWN when the key has never been written. valueOf throws
        // IllegalArgumentException if the stored text is not a PlaylistStatus name.
        final SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_NAME, 0);
        if (sharedPreferences != null && sharedPreferences.contains(PREF_KEY_STATUS)) {
            final String statusStr = sharedPreferences.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current field value, so callers set the status before calling this.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(broadcastIntent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        // saved becomes true only if save returns without an IOException. A null playlist, a null
        // or empty filename, or a failed write all end in ERROR_SAVING and an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(playlist);
            if (loader != null) try {
                loader.save(this, filename);
                {
                    setStatus(PlaylistStatus.SAVED);
                    saved = true;
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                }
            } catch (IOException ioe) {
                saved = false;
                ioe.printStackTrace();
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the field first for broadcasts from this instance, then uses commit, which writes
     * synchronously, so readStatus in other components sees the value once this returns.
     */
    private void setStatus(PlaylistStatus statusValue) {
        status = statusValue;
        final SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_NAME, 0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_STATUS, statusValue.name());
                editor.commit();
            }
        }
    }
    /**
     * These helpers read the preferences copy, not the field, so any component can use them
     * without a service instance.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
}
