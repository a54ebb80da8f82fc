/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, picking the
 * work from the intent's action in onHandleIntent. Each step records a PlaylistStatus in a
 * volatile field and in private shared preferences, so the static helpers can read progress from
 * any ContextWrapper without holding the service. A successful load or expansion puts its result
 * in the static cached playlist, and later expand and save intents work on that cache, so an
 * expand or save has nothing to work on until a load has succeeded. Results go out as
 * default-category broadcasts, and cancel intents are caught in onStartCommand, ahead of the
 * queued work.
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

public class Radio136595_PlaylistManager extends IntentService {

    private static final String ACTION_CANCEL = "net.mivorio.dev130378.app158040.Radio136595.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "net.mivorio.dev130378.app158040.Radio136595.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "net.mivorio.dev130378.app158040.Radio136595.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "net.mivorio.dev130378.app158040.Radio136595.PlaylistManager.action.SAVE";
    private static final String BROADCAST_ERROR = "net.mivorio.dev130378.app158040.Radio136595.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev130378.app158040.Radio136595.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev130378.app158040.Radio136595.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev130378.app158040.Radio136595.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev130378.app158040.Radio136595.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev130378.app158040.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PREFS = "net.mivorio.dev130378.app158040.Radio136595.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives the service and is shared with getPlaylist and setPlaylist callers;
     * only a successful load or expand replaces it, so a failed load leaves the previous playlist
     * in place.
     */
    private static Playlist cachedPlaylist;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * it is only ever set to true, and a new service instance starts with it false.
     */
    private volatile boolean cancelled;
    /**
     * Kept in a field, like the loader below, so onStartCommand and onDestroy can cancel the
     * running work from another thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * In-memory copy of the last value passed to setStatus; the broadcasts read this rather than
     * the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio136595_PlaylistManager() {
        super("Radio136595_PlaylistManager");
    }

    static Playlist getPlaylist() {
        return cachedPlaylist;
    }

    /**
     * Builds a playlist only when the loader finished neither cancelled nor failed and its data is
     * young enough; otherwise returns null with status STALE, ERROR_LOADING or NOT_FOUND, while a
     * cancelled load leaves the caller's LOADING status untouched.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before loading, so the age is measured from the start of the read.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    final long age = now - playlistLoader.timestamp;
                    // A max age of zero or less turns the check off; with the default 86,400,000
                    // and a timestamp 90,000,000 ms before now, age exceeds the limit and the
                    // result is STALE with no playlist, and a timestamp in the future (negative
                    // age) is also stale.
                    if (maxAgeInMs <= 0L || (age >= 0L && age <= maxAgeInMs)) {
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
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
     * Returns UNKNOWN when nothing has been stored; the stored text must be a PlaylistStatus
     * constant name, as setStatus writes it, because valueOf throws IllegalArgumentException for
     * any other string.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Sends the current status name so receivers can tell which failure happened; filename and
     * playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * Replaces the cache directly without touching the persisted status.
     */
    static void setPlaylist(Playlist playlist) {
        cachedPlaylist = playlist;
    }

    /**
     * Null playlist, null filename or empty filename fail before any file work with ERROR_SAVING;
     * otherwise the status goes SAVING, then SAVED with a saved broadcast, or ERROR_SAVING with an
     * error broadcast if the write throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared loader field; because the status is SAVING, onDestroy leaves
            // this loader alone, so a write in progress is not cancelled.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(i);

                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit() writes the preference synchronously, so the new status is stored before the next
     * step runs and before any broadcast that follows, and receivers calling getStatus see it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        final SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, this.status.name());
                editor.commit();
            }
        }
    }

    /**
     * These checks read the persisted status, so they report the last value any instance wrote,
     * even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader that is loading or pending is cancelled, but not while saving; the expander is
        // cancelled whenever it is still running or pending.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the single worker thread, one queued intent at a time, so load, expand and save
        // never overlap within one instance.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // Load local playlist.
                Playlist playlist = null;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
                final long maxAgeInMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAgeInMs);
                // playlistExpander may still hold the expander from an earlier expand intent on
                // this instance, so its cancelled state also turns this load into
                // CANCELLED_LOADING.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (playlist == null) {
                    // The not-loaded broadcast carries the status loadPlaylist set, such as STALE
                    // or NOT_FOUND, so receivers can tell the reasons apart.
                    final Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(i);
                } else if (playlist != null) {
                    final Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The cache is set before the broadcast is sent, so receivers that call
                    // getPlaylist get the new playlist.
                    cachedPlaylist = playlist;
                    i.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(i);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expand previously loaded cached Playlist.
                final Playlist basePlaylist = cachedPlaylist;
                // Fail if nothing to expand.
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String basePlaylistId = basePlaylist.id;
                // Get resource IDs.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                // Do expanding.
                Playlist playlist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylistId);
                    return;
                } else if (basePlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                        if (playlistExpander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Copies the base playlist's metadata onto the expander so the
                            // expanded playlist keeps it.
                            playlistExpander.description = basePlaylist.description;
                            playlistExpander.author = basePlaylist.author;
                            playlistExpander.copyright = basePlaylist.copyright;
                            playlistExpander.imageUrl = basePlaylist.imageUrl;
                            playlist = playlistExpander
                                    .expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // Fail if cancelled or unable to expand.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylistId);
                    return;
                } else if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, basePlaylistId);
                    return;
                }
                setStatus(PlaylistStatus.EXPANDED);
                if (playlist != null) {
                    final Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the cached base playlist before the
                    // broadcast, which carries its id.
                    cachedPlaylist = playlist;
                    i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    sendBroadcast(i);
                }
                // Save after expanding?
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the boolean extra set to true; an empty filename turns it off,
                // while a missing filename passes this check and savePlaylist then reports
                // ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever is cached; a null cache or filename ends in ERROR_SAVING and an
                // error broadcast.
                savePlaylist(cachedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // Cancel intents are still handed to super, and onHandleIntent does nothing for them.
        return super.onStartCommand(intent, flags, startId);
    }

}// end net.mivorio.dev130378.app158040.Radio136595_PlaylistManager
