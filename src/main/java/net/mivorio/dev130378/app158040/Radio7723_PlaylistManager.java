/*
 * Loads, expands and saves a single playlist on the IntentService worker thread, and keeps the
 * current playlist in a static field that other code reads through getPlaylist. Each action moves
 * a status through setStatus, which stores it both in a field and in a private SharedPreferences
 * entry, so the static helpers readStatus, isLoading, isSaving and isExpanding can query it from
 * any context. Results go out only as broadcasts (loaded, not loaded, expanded, saved, error),
 * with extras carrying the filename, the playlist id or the status name. Expanding works on
 * whatever playlist is already in memory, so a successful LOAD or a setCurrentPlaylist call must
 * come first. A CANCEL intent is handled in onStartCommand, before it is queued, and marks the
 * running file or expand task as cancelled.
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

public class Radio7723_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance; it is written by a successful load or expand
     * and by setCurrentPlaylist, and read by getPlaylist and by the expand action.
     */
    private static Playlist loadedPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel this task
     * while onHandleIntent uses it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader fileTask;
    private volatile Playlist.PlaylistExpander expandTask;
    /**
     * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this service
     * instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the persisted status; broadcastError and the PLAYLIST_NOT_LOADED broadcast read it,
     * so it must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    public Radio7723_PlaylistManager() {
        super("Radio7723_PlaylistManager");
    }


    static Playlist getPlaylist() {
        // is there a playlist in memory?
        return loadedPlaylist;
    }


    /**
     * Returns a playlist only when the file loads, is not cancelled or failed, and is fresh;
     * otherwise it returns null and sets STALE, NOT_FOUND or ERROR_LOADING. A cancelled load
     * changes no status and leaves the caller's LOADING in place. A maxAge of zero or less turns
     * off the freshness check.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist result = null;
        this.fileTask = new Playlist.PlaylistLoader();
        if (this.fileTask != null) {
            // read from file
            try {
                // Taken before loading, so the time spent reading the file does not count toward
                // the playlist's age.
                long now = System.currentTimeMillis();
                // load playlist
                this.fileTask.load(this, filename);

                if (! this.fileTask.isCancelled() && !this.fileTask.hasFailed()) {
                    // is playlist fresh?
                    long age = now - fileTask.timestamp;
                    // A future timestamp (negative age) also counts as stale; for example, with
                    // the one-day default of 86,400,000 ms, a file saved two days ago has an age
                    // of 172,800,000 and is reported STALE.
                    if ( maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds) ) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        result = this.fileTask.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (this.fileTask.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                // FileNotFoundException must be caught before IOException because it is a
                // subclass; the other order would not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }


    /**
     * Returns UNKNOWN when no status has been persisted yet; valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("net.mivorio.dev130378.app158040.Radio7723.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }


    /**
     * The filename and playlist id extras are added only when non-null, and the status extra
     * reflects the field at call time, so callers set the status first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("net.mivorio.dev130378.app158040.Radio7723.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // include status in error broadcast
        broadcastIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            broadcastIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        this.sendBroadcast(broadcastIntent);
    }


    /**
     * Replaces the in-memory playlist without changing the status or sending any broadcast.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }


    /**
     * Needs a non-null playlist and a non-empty filename. On success it sets SAVED, broadcasts
     * PLAYLIST_SAVED and returns early; a failed precondition or an IOException falls through to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && ! "".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);

            this.fileTask = new Playlist.PlaylistLoader(playlist);
            if (this.fileTask != null) {
                // write to file
                try {
                    this.fileTask.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("net.mivorio.dev130378.app158040.Radio7723.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", filename);
                    this.sendBroadcast(broadcastIntent);

                    // Without this return, a successful save would go on to be reported as
                    // ERROR_SAVING.
                    return;

                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }


    /**
     * Uses commit() rather than apply(), so the preference is written synchronously and a
     * readStatus call made right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        // keep a record of the current status
        this.status = status;

        // persist the status in a preference
        SharedPreferences prefs = this.getSharedPreferences("net.mivorio.dev130378.app158040.Radio7723.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }


    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }


    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }


    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as saving, because an expansion can end with a save.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }



    @Override
    public void onCreate() {
        super.onCreate();
    }


    /**
     * A running save is left alone so the file write can finish; a pending or running load is
     * cancelled by setting its state directly, and an expansion through cancel().
     */
    @Override
    public void onDestroy() {
        if (this.status != PlaylistStatus.SAVING) {
            if (this.fileTask != null && (this.fileTask.isPending() || this.fileTask.isRunning())) {
                this.fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.expandTask != null && (this.expandTask.isPending() || this.expandTask.isRunning())) {
            this.expandTask.cancel();
        }

        super.onDestroy();
    }


    /**
     * Runs on the worker thread and handles queued intents one at a time, so load, expand and save
     * never overlap within one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        String filename;
        long maxAgeMilliseconds;

        if (intent != null) {
            final String action_load_playlist = "net.mivorio.dev130378.app158040.Radio7723.PlaylistManager.action.LOAD";
            final String action_expand_playlist = "net.mivorio.dev130378.app158040.Radio7723.PlaylistManager.action.EXPAND";
            final String action_save_playlist = "net.mivorio.dev130378.app158040.Radio7723.PlaylistManager.action.SAVE";
            final String action_cancel_loading = "net.mivorio.dev130378.app158040.Radio7723.PlaylistManager.action.CANCEL";

            action = intent.getAction();
            if (action_load_playlist.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME");
                // Without the extra, the maximum age defaults to 24*60*60*1000 = 86,400,000 ms.
                maxAgeMilliseconds = intent.getLongExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);   // 1 day in milliseconds
                if (filename != null && ! "".equals(filename)) {
                    Playlist playlist = this.loadPlaylist(filename, maxAgeMilliseconds);
                    // A result is reported only if no cancel arrived during the load; otherwise
                    // the status becomes CANCELLED_LOADING and an error is broadcast.
                    if (! this.cancelled && ((this.fileTask == null || ! this.fileTask.isCancelled())
                                && (this.expandTask == null || ! this.expandTask.isCancelled()) ) ) {
                        // A null playlist here means STALE, NOT_FOUND or ERROR_LOADING, and the
                        // PLAYLIST_NOT_LOADED broadcast carries that status so receivers can tell
                        // the cause.
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("net.mivorio.dev130378.app158040.Radio7723.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // store playlist in memory
                                loadedPlaylist = playlist;
                                broadcastIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", filename);
                                this.sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("net.mivorio.dev130378.app158040.Radio7723.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS", this.status.name());
                            broadcastIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", filename);
                            this.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    // no filename given
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            }
            else if (action_expand_playlist.equals(action)) {
                // get the details of the playlist
                this.setStatus(PlaylistStatus.EXPANDING);
                // The id is captured up front so the error broadcasts below can name the playlist.
                Playlist playlist = Radio7723_PlaylistManager.loadedPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;

                    // The four extras are string-array resource ids, passed to the expander in the
                    // order files, titles, descriptions, track types.
                    int filesId = intent.getIntExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descsId = intent.getIntExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesId = intent.getIntExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = (! "".equals(filename)
                                    && intent.getBooleanExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) );

                    // expand the playlist, loading all of the data for the tracks etc.
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before expansion starts ends the action here with
                    // CANCELLED_EXPANDING.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        return;
                    }
                    else {

                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                this.expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (this.expandTask != null) {
                                    String[] filesArray = resources.getStringArray(filesId);
                                    String[] titlesArray = resources.getStringArray(titlesId);
                                    String[] descsArray = resources.getStringArray(descsId);
                                    String[] trackTypeArray = resources.getStringArray(trackTypesId);
                                    // Copies the loaded playlist's metadata onto the expander so
                                    // the built playlist keeps it.
                                    this.expandTask.description = playlist.description;
                                    this.expandTask.copyright = playlist.copyright;
                                    this.expandTask.author = playlist.author;
                                    this.expandTask.imageUrl = playlist.imageUrl;
                                    expandedPlaylist = expandTask.expand(filesArray, titlesArray, descsArray, trackTypeArray).build();
                                }
                            }
                        }
                    }

                    // Cancellation is checked before the result, so the output of a cancelled
                    // expansion is never published or saved.
                    if (this.expandTask != null && this.expandTask.isCancelled()){
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("net.mivorio.dev130378.app158040.Radio7723.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the in-memory playlist before the broadcast, so receivers
                            // see the expanded version.
                            loadedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            this.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            // Runs after the EXPANDED broadcast; savePlaylist sets SAVING, then
                            // SAVED or ERROR_SAVING.
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
                else {
                    // there was no playlist data loaded into memory
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if (action_save_playlist.equals(action)) {
                // savePlaylist sets SAVING again itself when the playlist and filename are valid;
                // with a null playlist or filename, the status moves straight to ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME"));
            }
            else if (action_cancel_loading.equals(action)) {
                // nothing to do here
            }
        }
    }


    /**
     * Runs on the main thread before the intent is queued, so a CANCEL reaches the running task at
     * once instead of waiting behind it. stopSelf then brings onDestroy, which cancels the tasks
     * again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action_cancel_loading = "net.mivorio.dev130378.app158040.Radio7723.PlaylistManager.action.CANCEL";
            String action = intent.getAction();
            if (action_cancel_loading.equals(action)) {
                this.cancelled = true;
                if (this.fileTask != null) {
                    this.fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expandTask != null) {
                    this.expandTask.cancel();
                }
                this.stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
