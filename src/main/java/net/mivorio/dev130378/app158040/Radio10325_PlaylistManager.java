/*
 * Runs playlist work on one background worker thread: it loads a playlist from a file, expands the
 * current playlist from string-array resources, or saves it, and announces each outcome by
 * broadcast. onHandleIntent takes one queued request at a time. Each step records a PlaylistStatus
 * both in a field and in SharedPreferences, so other components can poll it through readStatus and
 * the is... helpers. The static currentPlaylist is replaced by a successful load or expand, and
 * both expand and save read it, so they need a prior load or setCurrentPlaylist. Cancel requests
 * bypass the queue through onStartCommand, which flags the service and cancels the loader or
 * expander it holds.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio10325_PlaylistManager extends IntentService {
    /**
     * Name of the preferences file that holds the last status under STATUS_KEY; setStatus writes
     * it and readStatus reads it.
     */
    private static final String PLAYLIST_MANAGER_PREFS = "net.mivorio.dev130378.app158040.Radio10325.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * These actions can be used in intent filters for broadcasts.
     */
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED =
            "net.mivorio.dev130378.app158040.Radio10325.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load finished without cancellation but produced no playlist; EXTRA_STATUS
     * carries the reason set by loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING.
     */
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
            "net.mivorio.dev130378.app158040.Radio10325.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Used for cancellations as well as failures; it carries EXTRA_STATUS plus EXTRA_FILENAME or
     * EXTRA_PLAYLIST_ID when they are known.
     */
    public static final String BROADCAST_ACTION_ERROR =
            "net.mivorio.dev130378.app158040.Radio10325.PlaylistManager.broadcast.ERROR";
    /**
     * Carries EXTRA_PLAYLIST_ID of the expanded playlist.
     */
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
            "net.mivorio.dev130378.app158040.Radio10325.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Carries EXTRA_FILENAME of the written file.
     */
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED =
            "net.mivorio.dev130378.app158040.Radio10325.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Actions the Service can handle.
     */
    static final String ACTION_LOAD =
            "net.mivorio.dev130378.app158040.Radio10325.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND =
            "net.mivorio.dev130378.app158040.Radio10325.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE =
            "net.mivorio.dev130378.app158040.Radio10325.PlaylistManager.action.SAVE";
    /**
     * Acted on in onStartCommand, so it takes effect while another request is still running;
     * onHandleIntent ignores it.
     */
    static final String ACTION_CANCEL =
            "net.mivorio.dev130378.app158040.Radio10325.PlaylistManager.action.CANCEL";

    /**
     * Extras for ACTIONs above
     */
    public static final String EXTRA_STATUS =
            "net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME =
            "net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
            "net.mivorio.dev130378.app158040.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * These four extras are string-array resource ids whose arrays are handed to the expander in a
     * fixed order: files, titles, descriptions, track types.
     */
    public static final String EXTRA_FILES_RES_ID =
            "net.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "net.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "net.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "net.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * When absent, a one-day limit applies; zero or a negative value turns the staleness check
     * off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "net.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Ignored when EXTRA_FILENAME is an empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "net.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Written by onStartCommand on the main thread and read on the worker thread; volatile makes
     * the write visible across them.
     */
    private volatile boolean cancelled;
    /**
     * broadcastError and the not-loaded broadcast copy this into EXTRA_STATUS, so setStatus must
     * run before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in fields so that onStartCommand and onDestroy, running on another thread, can cancel
     * the work in flight.
     */
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistExpander playlistExpander;
    /**
     * Static, so it outlives any single service instance; callers read the result of a load or
     * expand through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Radio10325_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio10325_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * In some scenarios the Service can be killed while loading or expanding the playlist.
     * Interrupt any work still in progress in that case.
     */
    @Override
    public void onDestroy() {
        /* Try to interrupt PlaylistLoader and PlaylistExpander. */
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            // While saving, this field holds the loader doing the save, so the SAVING check leaves
            // that save uncancelled.
            if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                playlistLoader.state = LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist loadedPlaylist = null;
                // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                // A null or empty filename skips loading and reports ERROR_LOADING with no
                // filename extra.
                if (filename != null && !"".equals(filename)) {
                    loadedPlaylist = loadPlaylist(filename, maxAge);

                    // Cancellation is judged only after the load returns; the service flag, the
                    // loader's own state, or an expander left in its field by an earlier expand
                    // all count.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {

                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is stored before the broadcast goes out, so a
                                // receiver can read it at once through getCurrentPlaylist.
                                currentPlaylist = loadedPlaylist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylist recorded, never FRESH,
                            // since FRESH always comes with a playlist.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expands the playlist held in currentPlaylist; when there is none,
                // ERROR_EXPANDING is broadcast with neither a filename nor an id.
                Playlist playListToBeExpanded = getCurrentPlaylist();
                Playlist loadedPlaylist = null;
                String playlistIdForBroadcast = null;
                if (playListToBeExpanded != null) {
                    playlistIdForBroadcast = playListToBeExpanded.id;
                    Resources resources = getResources();
                    // Each id defaults to 0 when its extra is missing, and 0 is not a valid
                    // resource id, so callers must supply all four.
                    final int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    final boolean saveAfterLoading = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before expansion began ends the request here, before
                    // any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playListToBeExpanded.id);
                        return;
                    } else if (playListToBeExpanded != null && resources != null) {
                        // Assigned to the field before expand runs, so a concurrent cancel can
                        // stop it.
                        playlistExpander = new PlaylistExpander(playListToBeExpanded.id, playListToBeExpanded.title);
                        if (playlistExpander != null) {
                            String[] filesArray = resources.getStringArray(filesArrayId);
                            String[] titlesArray = resources.getStringArray(titlesArrayId);
                            String[] descriptionsArray = resources.getStringArray(descriptionsArrayId);
                            String[] locatorsArray = resources.getStringArray(trackTypesArrayId);
                            // Copies the source playlist's metadata, so the expanded playlist
                            // keeps it.
                            playlistExpander.description = playListToBeExpanded.description;
                            playlistExpander.author = playListToBeExpanded.author;
                            playlistExpander.category = playListToBeExpanded.category;
                            playlistExpander.imageUrl = playListToBeExpanded.imageUrl;
                            loadedPlaylist = playlistExpander.expand(filesArray, titlesArray, descriptionsArray, locatorsArray)
                                    .build();
                        }
                    }

                    // Cancellation is checked first, so a cancelled expansion is reported as
                    // cancelled even though it yielded no playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistIdForBroadcast);
                    } else if (loadedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistIdForBroadcast);
                    } else {
                        // EXPANDED is set and broadcast before any save, and the save then moves
                        // the status on to SAVING and to SAVED or ERROR_SAVING with a second
                        // broadcast.
                        setStatus(PlaylistStatus.EXPANDED);

                        if (loadedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // As with loading, the stored playlist is replaced before receivers
                            // are told.
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterLoading) {
                            savePlaylist(loadedPlaylist, filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves currentPlaylist; savePlaylist itself reports ERROR_SAVING when there is
                // none or the filename is null or empty.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                //Cancel should be handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // a request still being handled instead of waiting behind it.
        if (intent !=  null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (playlistLoader != null)
                playlistLoader.state = LoaderState.CANCELLED;

            if (playlistExpander != null)
                playlistExpander.cancel();

            // And quit
            stopSelf();
        }

        // The cancel intent is still handed to super, which queues it for onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns UNKNOWN when nothing has been stored; valueOf would throw IllegalArgumentException
     * if the stored text were not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences statusPrefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
        if (statusPrefs != null && statusPrefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(statusPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * This helper and the two below read the persisted value, not the live field, so any component
     * with a ContextWrapper can poll the last recorded status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * The field is updated first so later broadcasts see it; commit writes synchronously on the
     * worker thread, so pollers find the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Persist status
        SharedPreferences statusPrefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
        if (statusPrefs != null) {
            SharedPreferences.Editor editor = statusPrefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns a playlist only when the file loads and is fresh; every other outcome returns null
     * and leaves its reason in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist loadedPlaylist = null;

        playlistLoader = new PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Are we checking for playlist staleness? If so, check how old the current
                // playlist is.
                long currentTimeMillis = System.currentTimeMillis();
                // The current time is taken before loading, so the age is measured from when the
                // request started.
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Example: now 90,000,000 and timestamp 1,000 give an age of 89,999,000, which
                    // is above 86,400,000, so the result is STALE and no playlist. A timestamp
                    // later than now gives a negative age, which also counts as stale.
                    long playlistAge = currentTimeMillis - playlistLoader.timestamp;
                    if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = playlistLoader.createPlaylist(this);
                        // This is a freshly loaded playlist
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (!playlistLoader.isCancelled()) {
                    // A cancelled load sets no status here; onHandleIntent sees the cancelled
                    // loader and records CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to be reported as NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * Reads the status field for EXTRA_STATUS, so callers set the status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * Wraps the playlist in a new loader for writing and stores it in the field, so onDestroy's
     * SAVING check applies to it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                    // Returning here keeps a successful save from falling through to the error
                    // report below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached when the playlist is null, the filename is null or empty, or the write throws an
        // IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
}
