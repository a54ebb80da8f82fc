/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a broadcast that carries the filename
 * or playlist id. Progress is recorded both in the status field and in private SharedPreferences,
 * so static helpers such as getStatus and isLoadingOrExpanding can be queried from any
 * ContextWrapper without binding to the service. The loaded or expanded playlist is kept in a
 * static field that getCurrentPlaylist exposes. EXPAND and SAVE read that field as their input, so
 * they need a prior LOAD, EXPAND or setCurrentPlaylist. CANCEL is acted on in onStartCommand,
 * ahead of queued work.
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

public class Radio74160_PlaylistManager extends IntentService {

    /**
     * The loader and expander are written on the worker thread and read in onStartCommand and
     * onDestroy on the main thread, hence volatile. Each new load or save replaces loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Holds the last status given to setStatus; broadcastError and the NOT_LOADED broadcast put
     * its name in their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a CANCEL intent and never cleared in this instance, so once it is set every
     * later LOAD or EXPAND handled here ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives this service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist. It is null until a load, an expansion or
     * setCurrentPlaylist supplies one.
     */
    private static Playlist currentPlaylist;

    public Radio74160_PlaylistManager() {
        super("Radio74160_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when the loader finishes without cancel or failure and the data is
     * not stale. Otherwise it returns null with status STALE, ERROR_LOADING or NOT_FOUND, or with
     * status still LOADING when the loader was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        boolean stale = false;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so time spent inside load does not add to the
                // measured age.
                final long nowMillis = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillis = nowMillis - loader.timestamp;
                    // A maxAgeMillis of zero or less turns the check off, and a negative age
                    // (timestamp ahead of the clock) also counts as stale. Example: with
                    // maxAgeMillis 86400000 and a timestamp 25 hours old, age is 90000000 >
                    // 86400000, so the status is STALE and null is returned.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        stale = true;
                        setStatus(PlaylistStatus.STALE);
                    }

                    if (!stale) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException exception) {
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException exception) {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes the playlist under filename and broadcasts PLAYLIST_SAVED. A null playlist, a null or
     * empty filename, or an IOException ends as ERROR_SAVING with an error broadcast naming the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    saved = true;
                    // The status becomes SAVED before the broadcast, so receivers that query
                    // getStatus see the final state.
                    setStatus(PlaylistStatus.SAVED);

                    Intent savedIntent = new Intent()
                            .setAction("net.mivorio.dev130378.app158040.Radio74160.PlaylistManager.broadcast.PLAYLIST_SAVED")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(savedIntent);

                } catch (IOException exception) {
                    exception.printStackTrace();
                    saved = false;
                }
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Static so activities can read progress without a service instance; returns UNKNOWN when
     * nothing has been stored yet. The stored string is a name written by setStatus, turned back
     * into the enum by valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs;
        prefs = context.getSharedPreferences("net.mivorio.dev130378.app158040.Radio74160.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String savedStatus = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(savedStatus);
        }
        return status;
    }

    /**
     * commit writes synchronously, so the stored value is in place before any broadcast that
     * follows, and getStatus matches the order of events.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs;
        prefs = getSharedPreferences("net.mivorio.dev130378.app158040.Radio74160.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * These checks read only the persisted status, so they reflect the last step any instance
     * recorded, not whether a service is currently running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A running save is left alone so the file is not cut off. Any other pending or running
        // load is marked cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("net.mivorio.dev130378.app158040.Radio74160.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // ACTION_LOAD:

            if ("net.mivorio.dev130378.app158040.Radio74160.PlaylistManager.action.LOAD".equals(action)) {
                String filename;
                long maxAgeMillis;
                Playlist playlist = null;

                // LOADING is stored before the extras are checked, so isLoadingOrExpanding reports
                // it for the whole request.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME");
                // The default of 86400000 ms is 24 hours; a value of 0 or less disables the
                // staleness check in loadPlaylist.
                maxAgeMillis = intent.getLongExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // The load counts as cancelled if the service flag, the loader or a leftover
                    // expander is cancelled. In that case the loaded playlist is dropped even if
                    // loading succeeded.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            currentPlaylist = playlist;
                            if (playlist != null) {
                                Intent loadedIntent = new Intent()
                                        .setAction("net.mivorio.dev130378.app158040.Radio74160.PlaylistManager.broadcast.PLAYLIST_LOADED")
                                        .addCategory(Intent.CATEGORY_DEFAULT)
                                        .putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(loadedIntent);
                            }
                        } else {
                            // With a null playlist, the STATUS extra carries whatever loadPlaylist
                            // left, such as STALE or NOT_FOUND, so receivers can tell why.
                            Intent notLoadedIntent = new Intent()
                                    .setAction("net.mivorio.dev130378.app158040.Radio74160.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED")
                                    .addCategory(Intent.CATEGORY_DEFAULT)
                                    .putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS", status.name())
                                    .putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename is rejected without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if ("net.mivorio.dev130378.app158040.Radio74160.PlaylistManager.action.EXPAND".equals(action)) {

                // ACTION_EXPAND:

                Playlist inputPlaylist = null;
                Playlist outputPlaylist = null;
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                String[] files;
                String[] titles;
                String[] descriptions;
                String[] trackTypes;
                boolean saveAfterExpanding;
                String filename;
                Resources resources;
                final String inputPlaylistId;

                // EXPANDING is stored first, so isExpanding and isSavingOrExpanding report it
                // while the arrays are read and expanded.
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on whatever playlist is current. Without one, the request ends
                // at once as ERROR_EXPANDING with a null playlist id.
                inputPlaylist = currentPlaylist;
                if (inputPlaylist != null) {
                    inputPlaylistId = inputPlaylist.id;
                    // Each resource id defaults to 0 when absent. getStringArray then throws
                    // Resources.NotFoundException, which is caught below, leaves outputPlaylist
                    // null and leads to ERROR_EXPANDING.
                    filesResId = intent.getIntExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME");
                    // Only an empty filename is excluded here; a null one still reaches
                    // savePlaylist, which rejects it as ERROR_SAVING.
                    saveAfterExpanding = (!"".equals(filename) &&
                            intent.getBooleanExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    // A CANCEL received before this point stops the expansion before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylistId);
                        return;
                    } else if (inputPlaylist != null) {
                        resources = getResources();
                        if (resources != null) {
                            // The expander is built from id and title only, so the remaining
                            // playlist metadata is copied onto it before expanding.
                            expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
                            if (expander != null) {
                                try {
                                    files = resources.getStringArray(filesResId);
                                    titles = resources.getStringArray(titlesResId);
                                    descriptions = resources.getStringArray(descriptionsResId);
                                    trackTypes = resources.getStringArray(trackTypesResId);
                                    expander.description = inputPlaylist.description;
                                    expander.author = inputPlaylist.author;
                                    expander.imageUrl = inputPlaylist.imageUrl;
                                    expander.infoUrl = inputPlaylist.infoUrl;
                                    outputPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                } catch (Resources.NotFoundException exception) {
                                    exception.printStackTrace();
                                }
                            }
                        }
                    }

                    // A cancelled expander reports cancellation even if nothing was expanded in this pass
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylistId);
                    } else if (outputPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (outputPlaylist != null) {
                            // The expanded playlist replaces the current one before the broadcast,
                            // so receivers reading getCurrentPlaylist get the new list; its id
                            // goes in the extra.
                            currentPlaylist = outputPlaylist;
                            Intent expandedIntent = new Intent()
                                    .setAction("net.mivorio.dev130378.app158040.Radio74160.PlaylistManager.broadcast.PLAYLIST_EXPANDED")
                                    .addCategory(Intent.CATEGORY_DEFAULT)
                                    .putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.PLAYLIST_ID", outputPlaylist.id);
                            sendBroadcast(expandedIntent);
                        }

                        // Saving runs after the expanded broadcast and moves the status on from
                        // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(outputPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, inputPlaylistId);
                    }
                } else {
                    inputPlaylistId = null;
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, inputPlaylistId);
                }

            } else if ("net.mivorio.dev130378.app158040.Radio74160.PlaylistManager.action.SAVE".equals(action)) {

                // ACTION_SAVE:

                setStatus(PlaylistStatus.SAVING);
                // Saves the current playlist; if none is set, savePlaylist reports ERROR_SAVING.
                String filename = intent.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);

            } else if ("net.mivorio.dev130378.app158040.Radio74160.PlaylistManager.action.CANCEL".equals(action)) {

                // ACTION_CANCEL: handled in onStartCommand

            }
        }
    }

    /**
     * The STATUS extra is read from the status field, so callers must call setStatus before this.
     * The filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent()
                .setAction("net.mivorio.dev130378.app158040.Radio74160.PlaylistManager.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(errorIntent);
    }

}
