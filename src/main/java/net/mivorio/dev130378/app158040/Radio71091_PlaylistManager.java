/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported by a broadcast and recorded as a status name in private shared
 * preferences, so other components can query it through the static helpers without binding. A
 * loaded or expanded playlist is kept in one static field. Expand and save both read that field,
 * so a successful load or a setSharedPlaylist call has to come first. Cancel requests are acted on
 * in onStartCommand, before queuing, and onDestroy cancels pending loads and expansions but leaves
 * a save running.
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

import net.mivorio.dev130378.app158040.Playlist.PlaylistExpander;
import net.mivorio.dev130378.app158040.Playlist.PlaylistLoader;

public class Radio71091_PlaylistManager extends IntentService
{
    /**
     * In-memory copy of the last status passed to setStatus. It is volatile because the worker
     * thread writes it and onDestroy reads it on the main thread, and broadcastError sends
     * whatever value it holds.
     */
    private volatile PlaylistStatus         status = PlaylistStatus.UNKNOWN;
    /**
     * The loader and expander currently in use, replaced by each load, save or expand. They are
     * volatile so that onStartCommand and onDestroy, running on the main thread, see the objects
     * the worker thread is using and can cancel them.
     */
    private volatile PlaylistLoader         loader;
    private volatile PlaylistExpander       expander;
    /**
     * Set by a cancel request in onStartCommand and read by the load and expand branches of
     * onHandleIntent.
     */
    private volatile boolean                cancelled;
    
    /**
     * Static, so the playlist stays reachable through getSharedPlaylist after this service is
     * destroyed; each successful load or expand replaces it.
     */
    private static Playlist         sharedPlaylist;
    
    public Radio71091_PlaylistManager()
    {
        super("Radio71091_PlaylistManager");
    }

    // Returns the active (loaded or expanded) shared playlist.
    static Playlist getSharedPlaylist()
    {
        return (sharedPlaylist);
    }

    // Loads and returns a playlist from a file.
    // Returns null if the file could not be loaded or is older than 'maxAgeMillis' milliseconds.
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist    playlist;
        long        currentTimeMillis;
        long        ageMillis;
        
        playlist = null;
        loader = new PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before loading, so the time spent reading the file is not
                // counted in the playlist's age.
                currentTimeMillis = System.currentTimeMillis();
                
                loader.load(this, filename);
                // A cancelled load sets no status here and returns null, which leaves the caller
                // to detect the cancellation through loader.isCancelled().
                if (! loader.isCancelled() &&
                    ! loader.hasFailed())
                {
                    ageMillis = currentTimeMillis - loader.timestamp;
                    // A maxAgeMillis of zero or less turns the age check off, and a timestamp in
                    // the future gives a negative age that counts as stale. Example: with the
                    // 86,400,000 ms default and a file saved 25 hours ago, ageMillis is
                    // 90,000,000, so the status becomes STALE and null is returned.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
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
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return (playlist);
    }

    // Saves a playlist to a file.
    private void savePlaylist(Playlist playlist, String filename)
    {
        Intent      intent;
        
        if (playlist != null &&
            filename != null &&
            ! "".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // The loader is built around the playlist to be written and becomes the current
            // loader, so onStartCommand, which marks the current loader cancelled, also reaches it
            // during a save.
            loader = new PlaylistLoader(playlist);
            if (loader == null)
                return;
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // On success the saved broadcast carries the filename, and the return below skips
                // the shared error path. An IOException instead falls through to that path.
                intent = new Intent();
                intent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(PARAM_FILENAME_EXTRA, filename);
                Radio71091_PlaylistManager.this.sendBroadcast(intent);
                
               return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        // Reached for a null playlist, a null or empty filename, or a failed save. The error
        // broadcast carries the filename as given, which may be null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sends the error broadcast with the current in-memory status name, so callers must call
     * setStatus with the specific error status first. The filename and playlist id are added only
     * when they are not null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent  intent;
        
        intent = new Intent();
        intent.setAction(PLAYLIST_ERROR_BROADCAST_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PARAM_STATUS_EXTRA, status.name());
        if (filename != null)
            intent.putExtra(PARAM_FILENAME_EXTRA, filename);
        if (playlistId != null)
            intent.putExtra(PARAM_PLAYLIST_ID_EXTRA, playlistId);
        Radio71091_PlaylistManager.this.sendBroadcast(intent);
    }
    
    // Caches the active (loaded or expanded) playlist statically.
    static void setSharedPlaylist(Playlist playlist)
    {
        Radio71091_PlaylistManager.sharedPlaylist = playlist;
    }

    /**
     * Reads the status last persisted by setStatus, so any component with a context can see the
     * result of the latest request, even after this service has stopped. UNKNOWN is returned when
     * nothing has been stored, and otherwise valueOf turns the stored constant name back into the
     * enum value.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus          status;
        SharedPreferences       preferences;
        
        status = PlaylistStatus.UNKNOWN;
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null)
        {
            if (preferences.contains(PREF_STATUS))
                status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        
        return (status);
    }
    
    private void setStatus(PlaylistStatus status)
    {
        SharedPreferences           preferences;
        SharedPreferences.Editor    editor;
        
        // Keep the status in memory first, then persist it to the preferences.
        this.status = status;
        
        preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null)
        {
            editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(PREF_STATUS, status.name());
                // commit() writes synchronously, so the new status is stored before the next step,
                // such as a broadcast, can lead a receiver to call getStatus.
                editor.commit();
            }
        }
    }
    
    /**
     * Like the two checks below, this reads the persisted status, not the instance field, so it
     * works from any component holding a ContextWrapper.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus      status;
        
        status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus      status;
        
        status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }
    
    @Override
    public void onDestroy()
    {
        // Cancel any outstanding load or expand.
        // Do NOT cancel any outstanding save!
        if (status != PlaylistStatus.SAVING &&
            loader != null &&
            (loader.isPending() || loader.isRunning()))
        {
            loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null &&
            (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String      action;
        String      filename;
        Playlist    playlist;
        int         filesResID, titlesResID, descriptionsResID, TrackTypesResID;
        Resources   resources;
        String      id;
        String[]    files, titles, descriptions, TrackTypes;
        Intent      statusIntent;
        long        maxAgeMillis;
        boolean     saveAfterExpanding;
        
        // Each intent carries one action; a null intent or an unknown action does nothing.
        if (intent != null)
        {
            playlist = null;
            action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(PARAM_FILENAME_EXTRA);
                // When the extra is missing, the maximum age defaults to 24 * 60 * 60 * 1000 =
                // 86,400,000 ms, one day.
                maxAgeMillis = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS_EXTRA, 24 * 60 * 60 * 1000);
                if (filename != null && ! "".equals(filename))
                {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked first, so a set flag, a cancelled loader or a
                    // cancelled expander is reported as CANCELLED_LOADING even if a playlist came
                    // back.
                    if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)          // load suceeded
                    {
                        if (playlist != null)
                        {
                            statusIntent = new Intent();
                            statusIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
                            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // loadPlaylist has already set FRESH. The playlist is published before
                            // the broadcast, so a receiver that calls getSharedPlaylist gets the
                            // new one.
                            Radio71091_PlaylistManager.setSharedPlaylist(playlist);
                            statusIntent.putExtra(PARAM_FILENAME_EXTRA, filename);
                            Radio71091_PlaylistManager.this.sendBroadcast(statusIntent);
                        }
                    }
                    else
                    {
                        statusIntent = new Intent();
                        statusIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
                        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status is STALE, NOT_FOUND or ERROR_LOADING here, as set by
                        // loadPlaylist.
                        statusIntent.putExtra(PARAM_STATUS_EXTRA, status.name());
                        statusIntent.putExtra(PARAM_FILENAME_EXTRA, filename);
                        Radio71091_PlaylistManager.this.sendBroadcast(statusIntent);
                    }
                }
                else
                {
                    // A missing or empty filename is reported as ERROR_LOADING without any attempt
                    // to read a file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                
                // Expansion works on the playlist published by an earlier load or expand. With
                // none, ERROR_EXPANDING is broadcast with neither a filename nor an id.
                playlist = Radio71091_PlaylistManager.getSharedPlaylist();
                if (playlist != null)
                {
                    // The id is kept separately so failure broadcasts can still name the source
                    // playlist after the playlist variable has been set to null.
                    id = playlist.id;
                    filesResID = intent.getIntExtra(PARAM_FILES_RES_ID_EXTRA, 0);
                    titlesResID = intent.getIntExtra(PARAM_TITLES_RES_ID_EXTRA, 0);
                    descriptionsResID = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID_EXTRA, 0);
                    TrackTypesResID = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID_EXTRA, 0);
                    filename = intent.getStringExtra(PARAM_FILENAME_EXTRA);
                    
                    // A null filename passes this test, because only the empty string is excluded.
                    // savePlaylist then rejects the null name and reports ERROR_SAVING.
                    saveAfterExpanding = ! "".equals(filename) &&
                                         intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING_EXTRA, false);
                    
                    // A cancel received before expansion starts skips the work entirely, and the
                    // source playlist stays shared.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                        return;
                    }
                    else if (playlist != null)
                    {
                        resources = getResources();
                        if (resources != null)
                        {
                            expander = new PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null)
                            {
                                // Each resource-id extra names a string-array resource, and all
                                // four arrays are read and passed to the expander together.
                                files = resources.getStringArray(filesResID);
                                titles = resources.getStringArray(titlesResID);
                                descriptions = resources.getStringArray(descriptionsResID);
                                TrackTypes = resources.getStringArray(TrackTypesResID);
                                
                                // The source playlist's descriptive fields are copied, so the
                                // expanded playlist built below keeps them.
                                expander.description = playlist.description;
                                expander.infoUrl = playlist.infoUrl;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                
                                // build() produces a new playlist, which replaces the source
                                // playlist as the shared one only if the checks below pass.
                                playlist = expander.expand(files, titles, descriptions, TrackTypes).build();
                            }
                            else
                                playlist = null;
                        }
                        else
                            playlist = null;
                    }
                    else
                        playlist = null;
                
                    // A cancel during expansion takes precedence over a built result, so nothing
                    // is published and the source playlist stays shared.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                    else if (playlist != null)          // expand succeeded
                    {
                        // The expanded playlist is published and broadcast before any save, so
                        // receivers see EXPANDED even if the following save fails.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null)
                        {
                            statusIntent = new Intent();
                            statusIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
                            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Radio71091_PlaylistManager.setSharedPlaylist(playlist);
                            statusIntent.putExtra(PARAM_PLAYLIST_ID_EXTRA, playlist.id);
                            Radio71091_PlaylistManager.this.sendBroadcast(statusIntent);
                        }
                        if (saveAfterExpanding)
                        {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again and then SAVED or ERROR_SAVING. With no shared
                // playlist it goes straight to the error path.
                savePlaylist(getSharedPlaylist(), intent.getStringExtra(PARAM_FILENAME_EXTRA));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread as each intent arrives, before IntentService queues it, so a
        // cancel takes effect while the worker is still busy with an earlier request.
        if (intent != null)
        {
            if (ACTION_CANCEL.equals(intent.getAction()))
            {
                cancelled = true;
                if (loader != null)
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                
                stopSelf();
            }
        }
        
        // The cancel intent is still passed on to IntentService, which queues it; onHandleIntent
        // does nothing with it when it comes up.
        return (super.onStartCommand(intent, flags, startId));
    }
    
    /**
     * Broadcast actions, sent with CATEGORY_DEFAULT, that report each outcome. Receivers read the
     * filename, status or playlist id extras defined below.
     */
    static final String                 PLAYLIST_LOADED_BROADCAST_ACTION  = "net.mivorio.dev130378.app158040.Radio71091.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String                 PLAYLIST_NOT_LOADED_BROADCAST_ACTION  = "net.mivorio.dev130378.app158040.Radio71091.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String                 PLAYLIST_EXPANDED_BROADCAST_ACTION  = "net.mivorio.dev130378.app158040.Radio71091.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String                 PLAYLIST_SAVED_BROADCAST_ACTION  = "net.mivorio.dev130378.app158040.Radio71091.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String                 PLAYLIST_ERROR_BROADCAST_ACTION  = "net.mivorio.dev130378.app158040.Radio71091.PlaylistManager.broadcast.ERROR";
    /**
     * Request actions and extra keys for intents sent to this service. The resource-id extras name
     * string arrays, and the max-age extra is a long in milliseconds.
     */
    static final String                 ACTION_LOAD = "net.mivorio.dev130378.app158040.Radio71091.PlaylistManager.action.LOAD";
    static final String                 PARAM_FILENAME_EXTRA = "net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME";
    static final String                 PARAM_MAX_AGE_MILLISECS_EXTRA = "net.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String                 ACTION_EXPAND = "net.mivorio.dev130378.app158040.Radio71091.PlaylistManager.action.EXPAND";
    static final String                 PARAM_FILES_RES_ID_EXTRA = "net.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID";
    static final String                 PARAM_TITLES_RES_ID_EXTRA = "net.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID";
    static final String                 PARAM_DESCRIPTIONS_RES_ID_EXTRA = "net.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String                 PARAM_TRACK_TYPES_RES_ID_EXTRA = "net.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String                 PARAM_SAVE_AFTER_EXPANDING_EXTRA = "net.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String                 ACTION_SAVE = "net.mivorio.dev130378.app158040.Radio71091.PlaylistManager.action.SAVE";
    static final String                 PARAM_STATUS_EXTRA = "net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS";
    static final String                 PARAM_PLAYLIST_ID_EXTRA = "net.mivorio.dev130378.app158040.PlaylistManager.extra.PLAYLIST_ID";
    static final String                 ACTION_CANCEL = "net.mivorio.dev130378.app158040.Radio71091.PlaylistManager.action.CANCEL";
    /**
     * Name of the private preferences file and the key under which setStatus stores the status
     * name.
     */
    static final String                 PREFS_NAME = "net.mivorio.dev130378.app158040.Radio71091.PlaylistManager";
    static final String                 PREF_STATUS = "STATUS";
}
