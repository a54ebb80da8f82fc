/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work from the intent action and reporting each outcome with a broadcast whose
 * action starts with SP_FILENAME. Each step records a PlaylistStatus both in the status field and
 * in private shared preferences, so the static isLoading/isExpanding/isSaving queries can read
 * progress from any Context without a reference to the service. The playlist produced by a load or
 * expansion is kept in the static currentPlaylist, which the expand and save actions then read. A
 * cancel request is caught in onStartCommand, which sets flags that the worker checks before it
 * reports a result.
 */
package net.mivorio.dev130378.app158040;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import net.mivorio.dev130378.app158040.Playlist.PlaylistExpander;
import net.mivorio.dev130378.app158040.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio136596_PlaylistManager extends IntentService
{
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel work in progress.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Used both as the shared-preferences file name and as the prefix of every action and
     * broadcast string below.
     */
    private final static String SP_FILENAME = "net.mivorio.dev130378.app158040.Radio136596.PlaylistManager";
    private final static String SP_STATUS = "STATUS";
    private final static String APP_PACKAGE = "net.mivorio.dev130378.app158040";

    /**
     * Dispatched by onHandleIntent; ACTION_CANCEL is acted on in onStartCommand instead, so it
     * takes effect while the worker is busy.
     */
    private final static String ACTION_LOAD = SP_FILENAME + ".action.LOAD";
    private final static String ACTION_EXPAND = SP_FILENAME + ".action.EXPAND";
    private final static String ACTION_SAVE = SP_FILENAME + ".action.SAVE";
    private final static String ACTION_CANCEL = SP_FILENAME + ".action.CANCEL";

    private final static String EXTRA_FILENAME = APP_PACKAGE + ".PlaylistManager.extra.FILENAME";
    private final static String EXTRA_MAX_AGE_MILLISECS = APP_PACKAGE + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_FILES_RES_ID = APP_PACKAGE + ".PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = APP_PACKAGE + ".PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = APP_PACKAGE + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = APP_PACKAGE + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = APP_PACKAGE + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * In-memory copy of the last persisted status; broadcastError and the not-loaded broadcast
     * read it to tell receivers which outcome occurred.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set to true only by a cancel request and checked by the load and expand branches before they
     * publish a result.
     */
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives the service instance between requests and can be read
     * through getCurrentPlaylist without binding.
     */
    private static Playlist currentPlaylist;

    /**
     * Returns a playlist only when the loader neither failed nor was cancelled and the file passes
     * the age check; otherwise returns null after setting NOT_FOUND, STALE or ERROR_LOADING. A
     * cancelled load returns null without changing the status, leaving the caller to detect the
     * cancellation.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
    {
        Playlist playlist = null;
        // Stored in the field so a cancel arriving in onStartCommand can mark this loader while
        // load is still running.
        loader = new PlaylistLoader();

        if (loader != null)
        {
            try
            {
                // Taken before loading, so the time spent reading the file does not count toward
                // its age.
                final long now = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    final long fileLastModified = loader.timestamp;

                    final long fileAge = now - fileLastModified;
                    boolean acceptPlaylist = true;

                    // With the default maxAge of 86400000 ms, a file modified 25 hours ago gives
                    // fileAge 90000000 and is STALE; a timestamp in the future gives a negative
                    // age and is rejected too; a maxAge of zero or less turns the check off.
                    if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                        acceptPlaylist = false;
                    }

                    if (acceptPlaylist)
                    {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            }
            catch (FileNotFoundException fileNotFoundException)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * @return the current playlist.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * @param cw the Context wrapper to used to get the Shared Preferences.
     * @return the status.
     */
    static PlaylistStatus getStatus(ContextWrapper cw)
    {
        // Reads the persisted status, giving UNKNOWN when none was ever written; a stored name
        // matching no enum constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences sp =
                cw.getSharedPreferences(SP_FILENAME, Context.MODE_PRIVATE);

        if (sp != null && sp.contains(SP_STATUS))
        {
            result = PlaylistStatus.valueOf(sp.getString(SP_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Carries the current status name so receivers can tell which failure or cancellation
     * occurred; load errors pass the filename and expand errors pass the playlist id, and a null
     * argument is simply left out of the intent.
     */
    private void broadcastError(final String filename,
                                final String playlistId)
    {
        Intent playlistErrorIntent = new Intent();
        playlistErrorIntent.setAction(SP_FILENAME.concat(".broadcast.ERROR"));
        playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistErrorIntent.putExtra(APP_PACKAGE + ".PlaylistManager.extra.STATUS",
                status.name());

        if (filename != null)
        {
            playlistErrorIntent.putExtra(APP_PACKAGE + ".PlaylistManager.extra.FILENAME",
                    filename);
        }

        if (playlistId != null)
        {
            playlistErrorIntent.putExtra(APP_PACKAGE + ".PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }

        sendBroadcast(playlistErrorIntent);
    }

    /**
     * Sets the current playlist.
     *
     * @param playlist the current playlist.
     */
    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * On success sets SAVED, broadcasts PLAYLIST_SAVED and returns early; a null playlist, a null
     * or empty filename, or an IOException all fall through to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(final Playlist playlist,
                              final String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one wrapping the playlist; onDestroy leaves it alone
            // while the status is SAVING, so a save is not cancelled.
            loader = new PlaylistLoader(playlist);

            if (loader == null)
            {
                return;
            }

            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent savePlaylistIntent = new Intent();
                savePlaylistIntent.setAction(SP_FILENAME.concat(".broadcast.PLAYLIST_SAVED"));
                savePlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savePlaylistIntent.putExtra(APP_PACKAGE + ".PlaylistManager.extra.FILENAME",
                        filename);
                sendBroadcast(savePlaylistIntent);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the status in memory and permanently.
     * <p/>
     * Should only be called in the {@link #onHandleIntent(android.content.Intent)} thread.
     *
     * @param newStatus the new status.
     */
    private void setStatus(final PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences sp = getSharedPreferences(SP_FILENAME, Context.MODE_PRIVATE);

        if (sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();

            if (editor != null)
            {
                editor.putString(SP_STATUS, newStatus.name());
                // commit writes synchronously on this worker thread, so a getStatus call made
                // after setStatus returns sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * @param cw the Context wrapper to used to get the Shared Preferences.
     * @return whether a playlist is being expanded.
     */
    static boolean isExpanding(ContextWrapper cw)
    {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * @param cw the Context wrapper to used to get the Shared Preferences.
     * @return whether a playlist is being loaded or expanded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw)
    {
        // Reads the persisted status rather than the instance field, so callers outside the
        // service get the same answer.
        final PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @param cw the Context wrapper to used to get the Shared Preferences.
     * @return whether a playlist is being saved or expanded.
     */
    static boolean isSavingOrExpanding(ContextWrapper cw)
    {
        final PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Radio136596_PlaylistManager()
    {
        // The name is used for the IntentService worker thread.
        super("Radio136596_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // When the service is torn down, marks an unfinished load as cancelled unless the status
        // is SAVING, and cancels an unfinished expansion.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning()))
        {
            loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is 1000 × 60 × 60 × 24 = 86400000 ms, one day.
                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                1000L * 60 * 60 * 24);

                Playlist playlist = null;

                // A null or empty filename fails at once, before any loader is created.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Checked after loading and before the result is used, so a cancelled request
                    // reports CANCELLED_LOADING and returns without broadcasting a loaded
                    // playlist.
                    if (cancelled ||
                            ((loader != null && loader.isCancelled()) ||
                                    (expander != null && expander.isCancelled())))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(SP_FILENAME.concat(".broadcast.PLAYLIST_LOADED"));
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before the broadcast is sent, so a receiver calling
                            // getCurrentPlaylist already gets the new playlist.
                            currentPlaylist = playlist;
                            playlistLoadedIntent.putExtra(APP_PACKAGE + ".PlaylistManager.extra.FILENAME",
                                    filename);
                            sendBroadcast(playlistLoadedIntent);
                        }
                    }
                    else
                    {
                        // The status extra holds the value loadPlaylist set, such as STALE or
                        // NOT_FOUND, so receivers can tell a missing file from an outdated one.
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(SP_FILENAME.concat(".broadcast.PLAYLIST_NOT_LOADED"));
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistNotLoadedIntent.putExtra(APP_PACKAGE + ".PlaylistManager.extra.STATUS",
                                status.name());
                        playlistNotLoadedIntent.putExtra(APP_PACKAGE + ".PlaylistManager.extra.FILENAME",
                                filename);
                        sendBroadcast(playlistNotLoadedIntent);
                    }
                }

            }
            else if (ACTION_EXPAND.equals(action))
            {
                // Rebuilds the current playlist from four string-array resources whose IDs arrive
                // as extras, each defaulting to 0 when absent.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                Playlist newPlaylist = null;

                if (playlist != null)
                {
                    final String playlistId = playlist.id;
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving also needs the boolean extra; a null filename passes this test, but
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(filename) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        final Resources res = getResources();

                        if (res != null)
                        {
                            expander = new PlaylistExpander(playlist.id, playlist.title);

                            if (expander != null)
                            {
                                String[] files =
                                        res.getStringArray(filesResId);
                                String[] titles =
                                        res.getStringArray(titlesResId);
                                String[] trackDebugInfoList =
                                        res.getStringArray(descriptionsResId);
                                String[] trackTypesList =
                                        res.getStringArray(trackTypesResId);

                                expander.description = playlist.description;
                                expander.copyright = playlist.copyright;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;

                                // expand returns a builder, and build produces a new playlist; the
                                // old one is replaced only if the checks below pass.
                                newPlaylist =
                                        expander.expand(files,
                                                titles,
                                                trackDebugInfoList,
                                                trackTypesList).build();
                            }
                        }
                    }

                    // A cancel during expansion discards the result and leaves currentPlaylist
                    // unchanged.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (newPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (newPlaylist != null)
                        {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(SP_FILENAME.concat(".broadcast.PLAYLIST_EXPANDED"));
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so receivers see the expanded
                            // playlist.
                            currentPlaylist = newPlaylist;
                            playlistExpandedIntent.putExtra(APP_PACKAGE + ".PlaylistManager.extra.PLAYLIST_ID",
                                    newPlaylist.id);
                            sendBroadcast(playlistExpandedIntent);
                        }

                        // Runs after the expanded broadcast, so the status moves EXPANDED, then
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // No current playlist exists, so the error broadcast carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Fails with ERROR_SAVING when nothing has been loaded or expanded yet.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, which lets a cancel
     * reach a load or expansion the worker is already running. The cancel intent still goes to
     * super and is queued, where onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(final Intent intent,
                              final int flags,
                              final int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    // Sets the loader state directly, the same way onDestroy does.
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
