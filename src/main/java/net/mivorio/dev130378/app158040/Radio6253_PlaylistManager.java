package net.mivorio.dev130378.app158040;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves the shared playlist one request at a time on a
 * worker thread, publishing each step's status to private shared preferences and announcing
 * results by broadcast.
 */
public class Radio6253_PlaylistManager extends IntentService {

    //
    // Static Fields.
    //

    private static Playlist currentPlaylist;

    //
    // Instance Fields.
    //

    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Written by onStartCommand on the main thread and read by the worker in onHandleIntent, hence
     * volatile; once set it is never cleared for this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value written by setStatus; onDestroy checks it so that a save in progress
     * is not cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    //
    // Static Methods.
    //

    static Playlist getCurrentPlaylist() {
        return Radio6253_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Radio6253_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Reads the status from shared preferences rather than the field, so it works from any
     * component without a running service; it is UNKNOWN when nothing has been written yet.
     */
    static PlaylistStatus getStatus(ContextWrapper con) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = con.getSharedPreferences("net.mivorio.dev130378.app158040.Radio6253.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // Get the status.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        // Done!
        return status;
    }

    static boolean isExpanding(ContextWrapper con) {
        return getStatus(con) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper con) {
        PlaylistStatus status = getStatus(con);
        // EXPANDING counts as loading here and as saving in isSaving, so callers treat an
        // expansion as busy for both.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper con) {
        PlaylistStatus status = getStatus(con);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    //
    // Constructor.
    //

    public Radio6253_PlaylistManager() {
        super("Radio6253_PlaylistManager");
    }

    //
    // Service overrides.
    //

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Check the intent and action.
        if (intent != null && "net.mivorio.dev130378.app158040.Radio6253.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // Cancelled mode!
            this.cancelled = true;
            // Cancel the loader and/or expander.
            if (this.loader != null) this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (this.expander != null) this.expander.cancel();
            // And stop the service now!
            stopSelf();
        }
        // Continue!
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Halt any load or expansion in progress.
        if (this.status != PlaylistStatus.SAVING) {
            // Only a loader that is running or pending is cancelled; skipping this while SAVING
            // lets a save that reuses the loader field finish.
            if (this.loader != null && (this.loader.isRunning() || this.loader.isPending()))
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
            this.expander.cancel();
        // On to the ancestors!
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Check the action.
        if (intent != null) {
            String action = intent.getAction();
            if ("net.mivorio.dev130378.app158040.Radio6253.PlaylistManager.action.LOAD".equals(action)) {
                // Loading mode!
                setStatus(PlaylistStatus.LOADING);
                // Get the file to load.
                String filename = intent.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME");
                // Get the max age.
                long maxAge = intent.getLongExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS /* 86,400,000 ms / 24 hours */);
                // A null or empty filename skips loading entirely and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    // Attempt to load the file.
                    Playlist source = loadPlaylist(filename, maxAge);
                    // If the service, the loader or the expander was cancelled...
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (source != null) {
                        // Send out a broadcast to indicate the playlist's been loaded.
                        if (source != null) {
                            // The playlist is published to currentPlaylist before the broadcast is
                            // sent, so receivers that query it see the new one.
                            Intent broadcast = new Intent();
                            broadcast.setAction("net.mivorio.dev130378.app158040.Radio6253.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            Radio6253_PlaylistManager.currentPlaylist = source;
                            broadcast.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        // Broadcast an error event.
                        Intent error = new Intent();
                        error.setAction("net.mivorio.dev130378.app158040.Radio6253.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        error.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever loadPlaylist last set, e.g. NOT_FOUND, STALE or
                        // ERROR_LOADING, so receivers can tell why nothing was loaded.
                        error.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS", status.name());
                        error.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(error);
                    }
                } else {
                    // No file to load: broadcast an error event.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("net.mivorio.dev130378.app158040.Radio6253.PlaylistManager.action.EXPAND".equals(action)) {
                // Expanding mode!
                setStatus(PlaylistStatus.EXPANDING);
                // Build the expanded playlist.
                Playlist source = Radio6253_PlaylistManager.currentPlaylist;
                Playlist target = null;
                // Captured before expansion so error broadcasts can still name the source playlist
                // when expansion fails.
                String id = (source != null ? source.id : null);
                if (source != null) {
                    // Get the playlist's source resources.
                    int files = intent.getIntExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID", 0),
                            titles = intent.getIntExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID", 0),
                            descriptions = intent.getIntExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0),
                            types = intent.getIntExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    // Optionally get the filename to save the final expanded playlist to. If there is
                    // a filename, flag the playlist to be saved when it's expanded.
                    String filename = intent.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off; a null filename does not, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveIt = "".equals(filename) ? false : intent.getBooleanExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // If the service was cancelled...
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String)null, source.id);
                        return;
                    } else if (source != null) {
                        // Get the app's current resources...
                        Resources res = getResources();
                        if (res != null) {
                            // ...and expand the playlist.
                            this.expander = new Playlist.PlaylistExpander(source.id, source.title);
                            if (this.expander != null) {
                                // Get all the string resources.
                                String[] aFiles = res.getStringArray(files);
                                String[] aTitles = res.getStringArray(titles);
                                String[] aDescriptions = res.getStringArray(descriptions);
                                String[] aTypes = res.getStringArray(types);
                                // Configure other sources and settings.
                                this.expander.description = source.description;
                                this.expander.author = source.author;
                                this.expander.imageUrl = source.imageUrl;
                                this.expander.infoUrl = source.infoUrl;
                                // Expand the playlist.
                                target = this.expander.expand(aFiles, aTitles, aDescriptions, aTypes).build();
                            }
                        }
                    }
                    // If the expander was cancelled...
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String)null, id);
                    } else if (target != null) {
                        // The playlist is expanded.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Send out a broadcast to indicate the playlist has been expanded.
                        if (target != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("net.mivorio.dev130378.app158040.Radio6253.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the source as the current playlist
                            // before receivers are told.
                            Radio6253_PlaylistManager.currentPlaylist = target;
                            broadcast.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.PLAYLIST_ID", target.id);
                            sendBroadcast(broadcast);
                        }
                        // And save it too?
                        if (saveIt) savePlaylist(target, filename);
                    } else {
                        // Broadcast an error event.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String)null, id);
                    }
                } else {
                    // Broadcast an error event.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String)null, (String)null);
                }
            } else if ("net.mivorio.dev130378.app158040.Radio6253.PlaylistManager.action.SAVE".equals(action)) {
                // Saving mode!
                setStatus(PlaylistStatus.SAVING);
                // Get the current playlist.
                Playlist source = Radio6253_PlaylistManager.currentPlaylist;
                // Get the filename to save the playlist to.
                String filename = intent.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME");
                // Save the playlist to disk.
                savePlaylist(source, filename);
            } else if ("net.mivorio.dev130378.app158040.Radio6253.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    //
    // Private methods.
    //

    private Playlist loadPlaylist(String filename, long stale) {
        // Load the playlist.
        Playlist target = null;
        // Stored in the field so onStartCommand and onDestroy can cancel it while load runs.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Try and load the playlist file.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // Determine the age and, only if requested, check for staleness.
                    long age = now - this.loader.timestamp;
                    // A max age of zero or less disables the staleness check; a timestamp in the
                    // future (negative age) counts as stale. With the one-day default, a file 25
                    // hours old is STALE and yields null.
                    if (stale <= 0 || (age >= 0 && age <= stale)) {
                        // Now build and return the loaded playlist.
                        target = this.loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        // The playlist is too old!
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!this.loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Must come before the IOException handler because FileNotFoundException is a
                // subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // All done!
        return target;
    }

    private void savePlaylist(Playlist target, String filename) {
        // Safe to save?
        if (target != null && filename != null && !"".equals(filename)) {
            // Create a new loader and save the playlist with it.
            setStatus(PlaylistStatus.SAVING);
            // Replaces the load loader in the field, so a later cancel or destroy acts on the
            // save.
            this.loader = new Playlist.PlaylistLoader(target);
            if (this.loader != null) {
                try {
                    // Save the playlist.
                    this.loader.save(this, filename);
                    // Broadcast an event to indicate the playlist has been saved.
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction("net.mivorio.dev130378.app158040.Radio6253.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                    // Done!
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Broadcast an error event.
        setStatus(PlaylistStatus.ERROR_SAVING);
        // Reached on missing input and on an IOException alike; both end in ERROR_SAVING.
        broadcastError(filename, null);
    }

    private void broadcastError(String filename, String playlistId) {
        // Broadcast an error event such as an attempt to expand the playlist
        // if it has not been loaded; or an attempt to save the playlist when
        // it has not been expanded or loaded.
        Intent broadcast = new Intent();
        broadcast.setAction("net.mivorio.dev130378.app158040.Radio6253.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the field, so setStatus must be called before this to send the right status.
        broadcast.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcast.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            broadcast.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(broadcast);
    }

    private void setStatus(PlaylistStatus status) {
        // Keep track of the status of this playlist in the playlist manager and in
        // shared preferences.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev130378.app158040.Radio6253.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Write the values and commit the preferences synchronously.
                editor.putString("STATUS", status.name());
                // commit writes synchronously so that getStatus called from another component sees
                // the new value straight away.
                editor.commit();
            }
        }
    }
}
