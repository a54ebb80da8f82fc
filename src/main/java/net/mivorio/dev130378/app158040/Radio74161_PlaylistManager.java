/*
 * Runs the app's playlist work on the IntentService worker thread: it loads a saved playlist from
 * a file, expands the loaded playlist with track arrays read from string-array resources, and
 * saves it back to a file. The current playlist lives in a static field shared by every instance
 * in the process. Each step records its progress both in an instance field and under the key
 * STATUS in private shared preferences, so other components can poll it through the static
 * helpers. Results go out as broadcasts with the default category. A cancel intent is caught in
 * onStartCommand on the main thread, ahead of the queue.
 */
package net.mivorio.dev130378.app158040;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import net.mivorio.dev130378.app158040.Playlist.PlaylistExpander;
import net.mivorio.dev130378.app158040.Playlist.PlaylistLoader;
import net.mivorio.dev130378.app158040.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intents other than cancel are handled one at a time, in arrival order, on a single worker
 * thread, so load, expand and save never overlap within one service instance.
 */
public class Radio74161_PlaylistManager extends IntentService {
    // Actions this IntentService can perform
    private static final String ACTION_LOAD =
            "net.mivorio.dev130378.app158040.Radio74161.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "net.mivorio.dev130378.app158040.Radio74161.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "net.mivorio.dev130378.app158040.Radio74161.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "net.mivorio.dev130378.app158040.Radio74161.PlaylistManager.action.CANCEL";

    // Broadcasts this service can send
    private static final String BROADCAST_PLAYLIST_LOADED =
            "net.mivorio.dev130378.app158040.Radio74161.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "net.mivorio.dev130378.app158040.Radio74161.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "net.mivorio.dev130378.app158040.Radio74161.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "net.mivorio.dev130378.app158040.Radio74161.PlaylistManager.broadcast.ERROR";
    /**
     * Sent when a load ends without a playlist and without cancellation, with EXTRA_STATUS giving
     * the reason, such as STALE or NOT_FOUND.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "net.mivorio.dev130378.app158040.Radio74161.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    // Extra data you can put into the Intent to ACTION_LOAD is a file name
    private static final String EXTRA_FILENAME =
            "net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME";
    // Extra data read for ACTION_EXPAND
    private static final String EXTRA_FILES_RES_ID =
            "net.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "net.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "net.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "net.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Boolean flag for ACTION_EXPAND; the expanded playlist is saved only when it is true and the
     * filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "net.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // Optional extra data for ACTION_LOAD
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "net.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // Status extra sent with error and not-loaded broadcasts
    private static final String EXTRA_STATUS =
            "net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS";
    // Playlist id sent with expand and error broadcasts
    private static final String EXTRA_PLAYLIST_ID =
            "net.mivorio.dev130378.app158040.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Shared by every instance of the service and read by other classes through getPlaylist, so it
     * outlives the service stopping between intents while the process lives.
     */
    private static Playlist loadedPlaylist = null;

    static Playlist getPlaylist() { return loadedPlaylist; }
    static void setPlaylist(Playlist playlist) { loadedPlaylist = playlist; }

    /**
     * Holds the last value passed to setStatus; broadcastError and the not-loaded broadcast read
     * it, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent reads and replaces them on the worker thread; fileHandler holds the loader of
     * the latest load or save.
     */
    private volatile PlaylistLoader fileHandler;
    private volatile PlaylistExpander expander;
    private volatile boolean cancelRequested;

    public Radio74161_PlaylistManager() {
        super("Radio74161_PlaylistManager");
    }

    /**
     * These helpers read the persisted status rather than the instance field, so any component
     * with a context can check progress without a service instance.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored value goes through valueOf, which
     * throws IllegalArgumentException for a name that is not a PlaylistStatus constant, so the key
     * must only be written by setStatus.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
                context.getSharedPreferences("net.mivorio.dev130378.app158040.Radio74161.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 86400000 ms, one day; a value of zero or less turns off the age
                // check in loadPlaylist.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // A missing or empty filename fails at once with ERROR_LOADING; the error
                // broadcast then carries no filename extra when it was null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over a result: a cancel that arrived during the load, or a
                    // loader or expander already marked cancelled, discards any playlist that was
                    // read.
                    if (cancelRequested ||
                            (fileHandler != null && fileHandler.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast goes out so a receiver that calls
                            // getPlaylist gets the new playlist; the status stays FRESH as set by
                            // loadPlaylist.
                            loadedPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        // Reached when loadPlaylist returned null without cancellation;
                        // EXTRA_STATUS carries whatever it set, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist loaded earlier and reads no file itself, so a
                // load must have succeeded first.
                final Playlist playlist = loadedPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // Kept so the error broadcasts after expansion can still name the source
                    // playlist.
                    final String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    // Each of the four ids must name a string-array resource; with the default 0,
                    // getStringArray throws Resources.NotFoundException, which is not caught here.
                    final int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename also passes this test when the flag is set, and then ends
                    // in ERROR_SAVING inside savePlaylist.
                    final boolean saveAfterExpanding = (
                            !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The expander is kept in the field so a cancel intent or onDestroy
                            // can stop it while expand runs.
                            expander = new PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                final String filesArray[] = res.getStringArray(files);
                                final String titlesArray[] = res.getStringArray(titles);
                                final String descriptionsArray[] = res.getStringArray(descriptions);
                                final String trackTypesArray[] = res.getStringArray(trackTypes);
                                // Fields not passed to the constructor are copied from the loaded
                                // playlist so the built playlist keeps them.
                                expander.description = playlist.description;
                                expander.category = playlist.category;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                final PlaylistExpander expandedExpander =
                                    expander.expand(filesArray, titlesArray, descriptionsArray,
                                            trackTypesArray);
                                expandedPlaylist = expandedExpander.build();
                            }
                        }
                    }
                    // A cancel that reached the expander during expand discards the result even
                    // when build produced a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the loaded playlist before broadcasting, so receivers and
                            // later saves get the expanded version.
                            loadedPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(broadcast);
                        }
                        // The save runs after the expanded broadcast, so listeners see that
                        // broadcast first and then SAVED or an error, and the status moves on from
                        // EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is currently loaded, expanded or not; with none loaded,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags,
                              final int startId) {
        // Runs on the main thread as each intent arrives and before it is queued, so a cancel
        // takes effect while an earlier intent is still being handled on the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelRequested = true;
            if (fileHandler != null) {
                fileHandler.state = LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf with no id stops the service outright, which leads to onDestroy cancelling
            // any pending or running loader and expander.
            stopSelf();
        }
        // The cancel intent still goes through super, so it is queued and later reaches
        // onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled on destroy while the status is SAVING, so a loader in the
        // middle of a save is not marked cancelled.
        if (status != PlaylistStatus.SAVING && fileHandler != null &&
                (fileHandler.isPending() || fileHandler.isRunning())) {
            fileHandler.state = LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist or a missing or empty filename fails before any loader is created.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The new loader wraps the playlist and replaces fileHandler, so a later cancel acts
            // on this save loader.
            fileHandler = new PlaylistLoader(playlist);
            if (fileHandler != null) {
                try {
                    // SAVED and its broadcast follow only when save returns without throwing an
                    // IOException.
                    fileHandler.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcast);
                } catch (final IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Returns the playlist only when the file loads without cancel or failure and is young enough;
     * otherwise it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        fileHandler = new PlaylistLoader();
        if (fileHandler != null) {
            try {
                // now is taken before the read, so time spent loading does not count toward the
                // file's age.
                final long now = System.currentTimeMillis();
                fileHandler.load(this, filename);
                if (!fileHandler.isCancelled() && !fileHandler.hasFailed()) {
                    // With the default limit of 86400000 ms, a file timestamped 90000000 ms before
                    // now has that age and is STALE, while one 3600000 ms old is loaded as FRESH;
                    // a timestamp later than now gives a negative age and is also STALE.
                    final long fileAgeMillis = (now - fileHandler.timestamp);
                    if (maxAgeMillis > 0L &&
                            (fileAgeMillis < 0L || fileAgeMillis > maxAgeMillis)) {
                        // this doesn't count as an error,
                        //  but it means the file wasn't available
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = fileHandler.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (fileHandler.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * commit writes synchronously, so the new status is stored before any broadcast that follows
     * and getStatus in other components sees it.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs =
                getSharedPreferences("net.mivorio.dev130378.app158040.Radio74161.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Every error broadcast carries the current status; the filename and playlist id extras are
     * added only when not null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcast);
    }
}
