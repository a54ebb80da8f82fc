/*
 * Background service that loads, expands and saves playlists on the IntentService worker thread,
 * choosing the work by the intent action: LOAD, EXPAND, SAVE or CANCEL. Each step records a
 * PlaylistStatus in the status field and in private shared preferences, so static helpers such as
 * getStatus and isLoading can read progress from any ContextWrapper. The playlist that a LOAD or
 * EXPAND produces is held in the static currentPlaylist, which a later EXPAND builds on and a
 * later SAVE writes out. Results go out as broadcasts in the default category. A CANCEL intent
 * takes effect in onStartCommand, so it can reach work that is already running.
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
import java.util.concurrent.TimeUnit;

public class Radio5358_PlaylistManager extends IntentService {

    /**
     * Written by onStartCommand on the main thread and read on the worker thread, hence volatile;
     * once set it is never reset for this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Shared by every service instance and by callers of getCurrentPlaylist and
     * setCurrentPlaylist; replaced after a successful LOAD or EXPAND, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Kept in a field so that onStartCommand and onDestroy can cancel an expansion while it runs.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Holds the loader of the latest load or save, so that a CANCEL or onDestroy can set its state
     * to CANCELLED.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * In-memory copy of the last value passed to setStatus; the ERROR and PLAYLIST_NOT_LOADED
     * broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio5358_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio5358_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Loads a stored playlist, marking it STALE when it is older than maxAgeMillis
     * (a non-positive maximum age accepts any age).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Also stored in the field, so that a CANCEL arriving on the main thread can mark this
        // loader cancelled while load runs.
        Playlist.PlaylistLoader loader = this.loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            long startTime;
            long elapsed;
            try {
                startTime = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loader was cancelled without failing, no status is set here and null is
                // returned; onHandleIntent then detects the cancellation itself.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Age of the stored data: with the default limit of 86,400,000 ms, a timestamp
                    // two days before startTime gives 172,800,000, which is over the limit and
                    // makes the result STALE; a timestamp later than startTime gives a negative
                    // age and is also STALE.
                    elapsed = startTime - loader.timestamp;
                    if (maxAgeMillis > 0 && (elapsed < 0 || elapsed > maxAgeMillis)) {
                        // A stale playlist is never built, so null is returned and the caller
                        // broadcasts PLAYLIST_NOT_LOADED with status STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnf) {
                // A missing file gets NOT_FOUND, kept apart from ERROR_LOADING, so that listeners
                // can tell the two cases apart.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the value that setStatus stored and returns UNKNOWN when nothing is stored; valueOf
     * throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences("net.mivorio.dev130378.app158040.Radio5358.PlaylistManager", Context.MODE_PRIVATE);

        if (preferences != null && preferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Sends the current status name, so callers set the failure status before calling; the
     * filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev130378.app158040.Radio5358.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        sendBroadcast(intent);
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio5358_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException during save all lead to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction("net.mivorio.dev130378.app158040.Radio5358.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", filename);

                    sendBroadcast(intent);

                    // Returning here skips the failure handling below, which every other path
                    // reaches.
                    return;
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Stores the status both in memory and in the shared preferences.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences preferences = getSharedPreferences("net.mivorio.dev130378.app158040.Radio5358.PlaylistManager", Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously on the calling thread, so the value is stored before
                // the next step runs.
                editor.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        // EXPANDING counts as loading here and also as saving in isSaving, so both return true
        // during an expansion.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /* (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /* (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // A save in progress is not cancelled; only a loader that is running or pending is marked
        // CANCELLED.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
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

            if ("net.mivorio.dev130378.app158040.Radio5358.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME");
                // Defaults to one day (86,400,000 ms) when the extra is absent; a value of zero or
                // less turns off the age check in loadPlaylist.
                long maxAgeMillis = intent.getLongExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS", TimeUnit.DAYS.toMillis(1));

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Checked after the load returns, because a CANCEL may have come through
                    // onStartCommand while it ran; any cancellation takes precedence over a loaded
                    // playlist.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("net.mivorio.dev130378.app158040.Radio5358.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast is sent, so receivers calling
                            // getCurrentPlaylist get the new playlist.
                            Radio5358_PlaylistManager.currentPlaylist = playlist;
                            broadcast.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    }
                    else {
                        Intent broadcast = new Intent();
                        broadcast.setAction("net.mivorio.dev130378.app158040.Radio5358.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is whatever loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcast.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    }
                }
                else {
                    // A null or empty filename cannot be loaded.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("net.mivorio.dev130378.app158040.Radio5358.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                Resources resources = null;
                // Expansion needs an existing currentPlaylist from an earlier LOAD or
                // setCurrentPlaylist; without one, ERROR_EXPANDING is broadcast with no id.
                Playlist base = Radio5358_PlaylistManager.currentPlaylist;

                if (base != null) {
                    // Captured before expanding, so error broadcasts name the base playlist.
                    String playlistId = base.id;

                    int filesResId = intent.getIntExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID", 0);
                    String[] files;
                    int titlesResId = intent.getIntExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID", 0);
                    String[] titles;
                    int descriptionsResId = intent.getIntExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    String[] descriptions;
                    int tracktypesResId = intent.getIntExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String[] tracktypes;
                    String filename = intent.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty check, so a save can be requested without a
                    // name; savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A CANCEL received before expansion starts ends the request here, with no
                    // playlist built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, base.id);
                        return;
                    }
                    else if (base == null || (resources = getResources()) == null) {
                        // no resources available: playlist stays null and is reported as an error below
                    }
                    else {
                        expander = new Playlist.PlaylistExpander(base.id, base.title);

                        if (expander != null) {
                            // Each array is looked up by a resource id taken from the intent;
                            // every id extra defaults to 0 when absent.
                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            tracktypes = resources.getStringArray(tracktypesResId);

                            // The base playlist's descriptive fields are copied onto the expander
                            // before build.
                            expander.description = base.description;
                            expander.author = base.author;
                            expander.imageUrl = base.imageUrl;
                            expander.infoUrl = base.infoUrl;

                            playlist = expander.expand(files, titles, descriptions, tracktypes).build();
                        }
                    }

                    // A cancellation during expand takes precedence over any playlist it returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        // EXPANDED is set before the broadcast; an optional save afterwards moves
                        // the status on to SAVING, then to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("net.mivorio.dev130378.app158040.Radio5358.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            Radio5358_PlaylistManager.currentPlaylist = playlist;
                            // This broadcast carries the expanded playlist's id, not a filename.
                            broadcast.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcast);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("net.mivorio.dev130378.app158040.Radio5358.PlaylistManager.action.SAVE".equals(action)) {
                // Writes whatever currentPlaylist holds; if it is null, savePlaylist ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME");
                savePlaylist(Radio5358_PlaylistManager.currentPlaylist, filename);
            }
            else if ("net.mivorio.dev130378.app158040.Radio5358.PlaylistManager.action.CANCEL".equals(action)) {
                // DO Nothing...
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

            if ("net.mivorio.dev130378.app158040.Radio5358.PlaylistManager.action.CANCEL".equals(action)) {
                // Runs on the main thread when the intent arrives, not in queue order, so it can
                // stop a load or expansion already running on the worker thread.
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service also runs onDestroy, which cancels again any loader or
                // expander still pending or running.
                stopSelf();
            }
        }

        // Every intent, CANCEL included, goes on to IntentService; if a CANCEL does reach
        // onHandleIntent, its branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
