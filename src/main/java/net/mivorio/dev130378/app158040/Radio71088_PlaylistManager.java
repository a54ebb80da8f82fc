package net.mivorio.dev130378.app158040;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves playlists.
 */
public class Radio71088_PlaylistManager extends IntentService {

    // >>>> Constants -----------------------------------------------------------------------------

    /** Shared preferences name */
    static final String PREFERENCES =
            "net.mivorio.dev130378.app158040.Radio71088.PlaylistManager";

    /** Shared preferences: Status key */
    static final String STATUS = "STATUS";

    /** Internal action: Load **/
    static final String ACTION_LOAD = "net.mivorio.dev130378.app158040.Radio71088.PlaylistManager.action.LOAD";

    /** Internal action: Expand **/
    static final String ACTION_EXPAND = "net.mivorio.dev130378.app158040.Radio71088.PlaylistManager.action.EXPAND";

    /** Internal action: Save **/
    static final String ACTION_SAVE = "net.mivorio.dev130378.app158040.Radio71088.PlaylistManager.action.SAVE";

    /** Internal action: Cancel **/
    static final String ACTION_CANCEL = "net.mivorio.dev130378.app158040.Radio71088.PlaylistManager.action.CANCEL";

    /** Broadcast action: Playlist Loaded **/
    static final String ACTION_PLAYLIST_LOADED = "net.mivorio.dev130378.app158040.Radio71088.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /** Broadcast action: Playlist Saved **/
    static final String ACTION_PLAYLIST_SAVED =
            "net.mivorio.dev130378.app158040.Radio71088.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /** Broadcast action: Playlist Expanded **/
    static final String ACTION_PLAYLIST_EXPANDED =
            "net.mivorio.dev130378.app158040.Radio71088.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /** Broadcast action: Playlist Not Loaded **/
    static final String ACTION_PLAYLIST_NOT_LOADED =
            "net.mivorio.dev130378.app158040.Radio71088.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /** Broadcast action: Playlist Error **/
    static final String ACTION_ERROR = "net.mivorio.dev130378.app158040.Radio71088.PlaylistManager.broadcast.ERROR";

    /** Extra: Status **/
    static final String EXTRA_STATUS = "net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS";

    /** Extra: Filename **/
    static final String EXTRA_FILENAME = "net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME";

    /** Extra: Maximum age in milliseconds **/
    static final String EXTRA_MAX_AGE_MILLISECS =
            "net.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** Extra: Save after expanding **/
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "net.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Extra: Files Resource ID **/
    static final String EXTRA_FILES_RES_ID = "net.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID";

    /** Extra: Titles Resource ID **/
    static final String EXTRA_TITLES_RES_ID =
            "net.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID";

    /** Extra: Descriptions Resource ID **/
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "net.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /** Extra: Track Types Resource ID **/
    static final String EXTRA_TRACK_TYPES_RES_ID =
            "net.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** Extra: Playlist ID **/
    static final String EXTRA_PLAYLIST_ID =
            "net.mivorio.dev130378.app158040.PlaylistManager.extra.PLAYLIST_ID";

    // >>>> Member variables ----------------------------------------------------------------------

    /** Status **/
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Loader */
    private volatile Playlist.PlaylistLoader loader;

    /** Expander */
    private volatile Playlist.PlaylistExpander expander;

    /** Playlist */
    private static Playlist currentPlaylist;

    /** Cancelled */
    private volatile boolean cancelled;

    // >>>> Static methods ------------------------------------------------------------------------

    /**
     * Get the playlist being managed.
     * @return  The playlist being managed
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Set the playlist being managed.
     * @param playlist  The playlist to manage
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Get the current status of the playlist manager from the shared preferences.
     *
     * @param context  An application or activity context used to get the shared preferences
     * @return  The status of the playlist manager
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        // Falls back to UNKNOWN when the preference is absent, so callers never see null. A stored
        // name that matches no constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(STATUS))) {
            String statusName = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    /**
     * Returns true if the playlist manager is in the "expanding" state. It checks the status by
     * looking at the value of the shared preference.
     *
     * @param context  An application or activity context used to get the shared preferences
     * @return  <code>true</code> if the status is equal to <code>EXPANDING</code>;
     *          <code>false</code> otherwise
     */
    static boolean isExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the playlist manager is in the "loading" or "expanding" state. It checks the
     * status by reading the value of the shared preference.
     *
     * @param context  An application or activity context used to get the shared preferences
     * @return  <code>true</code> if the status is equal to <code>LOADING</code> or
     *          <code>EXPANDING</code>; <code>false</code> otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the playlist manager is in the "saving" or "expanding" state. It checks the
     * status by reading the value of the shared preference.
     *
     * @param context  An application or activity context used to get the shared preferences
     * @return  <code>true</code> if the status is equal to <code>SAVING</code> or
     *          <code>EXPANDING</code>; <code>false</code> otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    // >>>> Constructors --------------------------------------------------------------------------

    /**
     * Creates a PlaylistManager.
     */
    public Radio71088_PlaylistManager() {
        super("Radio71088_PlaylistManager");
    }

    // >>>> Overridden superclass methods ---------------------------------------------------------

    @Override
    public void onCreate() {

        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // A load is cancelled on destroy only when not saving. Otherwise a save still in progress,
        // which reuses the loader field, would be marked cancelled.
        if ((status != PlaylistStatus.SAVING) &&
                (loader != null) && (loader.isRunning() || loader.isPending())) {
            // Marking the loader CANCELLED only flags it; the running load has to notice the flag
            // itself.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * IntentService runs this on one worker thread, one intent at a time, so a later load waits
     * behind a running expand or save.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is 1000*60*60*24 = 86,400,000 ms, one day. A value of
                // zero or less disables the age check in loadPlaylistFile.
                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L/*secs*/ * 60L/*mins*/
                                * 60L/*hours*/ * 24L/*days*/);

                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylistFile(filename, maxAgeMillisecs);
                    // A loaded playlist is published only if no cancel arrived, the loader was not
                    // cancelled, and no expander was cancelled. Any of these
                    // reports CANCELLED_LOADING instead.
                    if ((!cancelled)
                            && ((loader == null) || (!loader.isCancelled()))
                            && ((expander == null) || (!expander.isCancelled()))) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent plIntent = new Intent();
                                plIntent.setAction(ACTION_PLAYLIST_LOADED);
                                plIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced only after a successful,
                                // uncancelled load.
                                currentPlaylist = playlist;
                                plIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(plIntent);
                            }

                        } else {
                            final Intent plIntent = new Intent();
                            plIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            plIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylistFile set, such as STALE,
                            // NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was
                            // loaded.
                            plIntent.putExtra(EXTRA_STATUS, status.name());
                            plIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(plIntent);
                        }

                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist = null;
                setStatus(PlaylistStatus.EXPANDING);

                // Work on a snapshot of the playlist being managed
                final Playlist source = currentPlaylist;
                if (source != null) {

                    String bundleId = source.id;
                    // A missing resource id defaults to 0, and getStringArray then throws
                    // Resources.NotFoundException, which is not caught here.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is requested only when the flag is set and the filename is not empty.
                    // A null filename still passes this check and is rejected later in
                    // savePlaylist.
                    final boolean saveAfterExpanding
                            = (!"".equals(filename))
                            && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;

                    } else if (source != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(source.id,
                                    source.title);

                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);

                                expander.description = source.description;
                                expander.author = source.author;
                                expander.imageUrl = source.imageUrl;
                                expander.infoUrl = source.infoUrl;
                                playlist = expander.expand(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked first, so a cancelled expander reports
                    // CANCELLED_EXPANDING even if it returned a playlist.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, bundleId);

                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, bundleId);

                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            final Intent plIntent = new Intent();
                            plIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            plIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes the managed one before the broadcast
                            // goes out, so receivers see it through getCurrentPlaylist.
                            currentPlaylist = playlist;
                            plIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(plIntent);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // This saves whatever playlist is current at this moment; with none, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Cancel is handled here, on the main thread, because onHandleIntent would only see it after
     * the queued work ahead of it finishes.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = null;
        if ((intent != null) && ((action = intent.getAction()) != null)
                && (ACTION_CANCEL.equals(action))) {
            // The flag is volatile, so the worker thread sees it at its next check.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // stopSelf leads to onDestroy, which cancels the loader and expander again unless a
            // save is running.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    // >>>> Private methods -----------------------------------------------------------------------

    private void broadcastError(String filename, String playlistId) {

        final Intent plIntent = new Intent();
        plIntent.setAction(ACTION_ERROR);
        plIntent.addCategory(Intent.CATEGORY_DEFAULT);
        plIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            plIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            plIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(plIntent);
    }

    /**
     * The status is kept both in memory and in shared preferences. commit writes synchronously, so
     * the static readers see the new state right away.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * now is taken before loading, so the age is measured from the start of the load.
     */
    private Playlist loadPlaylistFile(String filename, long maxAgeMillisecs) {

        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {

            try {
                final long now = System.currentTimeMillis();
                loader.load(this, filename);

                // A playlist is built only when the loader was neither cancelled nor
                // failed. Otherwise the result is null, and a failed load sets ERROR_LOADING.
                if ((!loader.isCancelled()) && (!loader.hasFailed())) {
                    long lastModifiedMillisecs
                            = now - loader.timestamp;

                    // A negative age, meaning the file was modified after now, counts as stale
                    // unless the age check is disabled.
                    if ((maxAgeMillisecs <= 0)
                            || ((lastModifiedMillisecs >= 0)
                            && (lastModifiedMillisecs <= maxAgeMillisecs))) {

                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException io) {
                io.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is reused for saving, which is why onDestroy skips cancelling it
            // while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {

                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    final Intent intent = new Intent();
                    intent.setAction(ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intent);

                } catch (IOException io) {
                    io.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
}
