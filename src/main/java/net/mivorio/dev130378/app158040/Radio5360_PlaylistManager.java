/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one queued intent
 * at a time, and reports each outcome as a broadcast. Every step records a PlaylistStatus both in
 * a volatile field and in SharedPreferences, so other components can poll it through the static
 * getStatus and isLoading, isExpanding and isSaving helpers. The playlist being worked on lives in
 * a static field: LOAD and EXPAND replace it, and EXPAND and SAVE read it, so EXPAND and SAVE need
 * an earlier LOAD or setCurrentPlaylist. CANCEL is handled in onStartCommand on the main thread,
 * where it raises a flag and cancels the active loader or expander.
 */
package net.mivorio.dev130378.app158040;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import net.mivorio.dev130378.app158040.Playlist.PlaylistExpander;
import net.mivorio.dev130378.app158040.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio5360_PlaylistManager extends IntentService
{
  /**
   * Name of the preferences file that holds the persisted status, so getStatus can read it from
   * any ContextWrapper, not just this service.
   */
  public static final String SHARED_PREFS = "net.mivorio.dev130378.app158040.Radio5360.PlaylistManager";
  private static final String PREF_STATUS = "STATUS";


  public static final String ACTION_LOAD = "net.mivorio.dev130378.app158040.Radio5360.PlaylistManager.action.LOAD";
  public static final String ACTION_EXPAND = "net.mivorio.dev130378.app158040.Radio5360.PlaylistManager.action.EXPAND";
  public static final String ACTION_SAVE = "net.mivorio.dev130378.app158040.Radio5360.PlaylistManager.action.SAVE";
  public static final String ACTION_CANCEL = "net.mivorio.dev130378.app158040.Radio5360.PlaylistManager.action.CANCEL";

  public static final String EXTRA_FILENAME = "net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_STATUS = "net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS";
  public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev130378.app158040.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  public static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev130378.app158040.Radio5360.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev130378.app158040.Radio5360.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev130378.app158040.Radio5360.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev130378.app158040.Radio5360.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_ERROR = "net.mivorio.dev130378.app158040.Radio5360.PlaylistManager.broadcast.ERROR";

  /**
   * Mirror of the persisted status. broadcastError and the not-loaded broadcast read this field,
   * so setStatus must run before them. It is volatile because the worker thread writes it and
   * onDestroy reads it on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Only ACTION_CANCEL sets this, and nothing in this class sets it back to false, so later
   * intents handled by the same instance also see it.
   */
  private volatile boolean cancelled;
  private volatile PlaylistLoader loader;
  private volatile PlaylistExpander expander;

  /**
   * Static, so it outlives a destroyed service instance and stays reachable through the
   * package-level getter and setter.
   */
  private static Playlist currentPlaylist;

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * EXPANDING counts as loading, so callers treat expansion as part of getting a playlist ready.
   */
  static boolean isLoading(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING also counts as saving, because an expand can end in a save when
   * EXTRA_SAVE_AFTER_EXPANDING is set.
   */
  static boolean isSaving(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Returns UNKNOWN when no status has been stored yet. A stored string that is not a
   * PlaylistStatus name makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus statusDefault = PlaylistStatus.UNKNOWN;
    SharedPreferences settings = contextWrapper.getSharedPreferences(SHARED_PREFS, 0);
    if (settings == null)
      return statusDefault;
    if (!settings.contains(PREF_STATUS))
      return statusDefault;
    return PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
  }

  public Radio5360_PlaylistManager()
  {
    // IntentService uses this name for its worker thread.
    super(Radio5360_PlaylistManager.class.getSimpleName());
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  /**
   * While saving, the loader field holds the saver created in savePlaylist, so it is left alone.
   * Otherwise a pending or running loader is marked cancelled. Any pending or running expander is
   * cancelled either way.
   */
  @Override
  public void onDestroy()
  {
    if (status != PlaylistStatus.SAVING)
    {
      if (loader != null && (loader.isPending() || loader.isRunning()))
        loader.state = PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning()))
      expander.cancel();
    super.onDestroy();
  }

  /**
   * Runs on the main thread as each intent arrives, before it is queued, so CANCEL acts at once
   * and does not wait behind queued work. The CANCEL intent is still passed to super and queued,
   * and onHandleIntent ignores it because no branch matches it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action))
      {
        cancelled = true;
        if (loader != null)
          loader.state = PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null)
          expander.cancel();
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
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
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The default maximum age is 86400000 ms, which is 24 × 60 × 60 × 1000, or 24 hours.
        long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        // A missing or empty filename ends the request with ERROR_LOADING before any IO happens.
        if (filename == null || "".equals(filename))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else
        {
          Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
          // Any cancel flag beats the result: even a loaded playlist is thrown away and
          // CANCELLED_LOADING is reported.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist != null)
          {
            if (playlist != null)
            {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              setCurrentPlaylist(playlist);
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              sendBroadcast(broadcastIntent);
            }
          }
          else
          {
            // The playlist is null, so the broadcast carries the status loadPlaylist left behind,
            // such as STALE or NOT_FOUND, and receivers can tell why nothing was loaded.
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(broadcastIntent);
          }
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = getCurrentPlaylist();
        Playlist expandedPlaylist = null;
        if (playlist != null)
        {
          String playlistId = playlist.id;
          // The caller must supply all four array ids. A missing extra becomes 0, which is not a
          // valid resource id for getStringArray.
          int fileArraysId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesArraysId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsArraysId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesArraysId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this check. In that case savePlaylist rejects the null and
          // reports ERROR_SAVING instead of saving.
          boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          // If user cancelled while EXPAND request was in queue, don't even start expanding...
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else if (playlist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // The source playlist's metadata is copied onto the expander so the built playlist
              // keeps it.
              expander = new PlaylistExpander(playlist.id, playlist.title);
              if (expander != null)
              {
                final String[] files = resources.getStringArray(fileArraysId);
                final String[] titles = resources.getStringArray(titlesArraysId);
                final String[] descriptions = resources.getStringArray(descriptionsArraysId);
                final String[] trackTypes = resources.getStringArray(trackTypesArraysId);
                expander.description = playlist.description;
                expander.imageUrl = playlist.imageUrl;
                expander.author = playlist.author;
                expander.infoUrl = playlist.infoUrl;

                // Expansion runs synchronously on the worker thread. onStartCommand or onDestroy
                // can cancel it meanwhile, which is why cancellation is checked before the result
                // is used.
                expandedPlaylist = expander
                        .expand(files, titles, descriptions, trackTypes)
                        .build();
              }
            }
          }

          if (expander != null && expander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            if (expandedPlaylist != null)
            {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              setCurrentPlaylist(expandedPlaylist);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              sendBroadcast(broadcastIntent);
            }
            // The save runs only after the EXPANDED broadcast, so receivers see EXPANDED, then
            // SAVING, then SAVED or an error.
            if (saveAfterExpanding)
              savePlaylist(expandedPlaylist, filename);
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          // There is no current playlist to expand, so the error carries neither a filename nor a
          // playlist id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        // Saves whatever the last LOAD, EXPAND or setCurrentPlaylist stored, not a playlist named
        // in the intent.
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(currentPlaylist, filename);
      }
    }
  }

  /**
   * On success it broadcasts SAVED and returns early. A null playlist, an empty or null filename,
   * or an IOException all fall through to ERROR_SAVING. The loader field is replaced by this
   * saving loader, which onDestroy leaves running while the status is SAVING.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if (playlist != null && filename != null && !"".equals(filename))
    {
      setStatus(PlaylistStatus.SAVING);
      loader = new PlaylistLoader(playlist);
      if (loader != null)
      {
        try
        {
          loader.save(this, filename);					// IO

          setStatus(PlaylistStatus.SAVED);
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          sendBroadcast(broadcastIntent);
          return;
        }
        catch (IOException ioe)
        {
          ioe.printStackTrace();
        }
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Returns a playlist only when it is fresh. It sets FRESH, STALE, NOT_FOUND or ERROR_LOADING. If
   * the loader is cancelled without failing, the status stays LOADING and null is returned.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
  {
    Playlist playlist = null;
    loader = new PlaylistLoader();
    if (loader != null)
    {
      try
      {
        // The time is taken before the IO, so the time spent loading does not count toward the
        // age.
        final long nowMillisecs = System.currentTimeMillis();
        loader.load(this, filename);				// IO
        if (!loader.isCancelled() && !loader.hasFailed())
        {
          long age = nowMillisecs - loader.timestamp;
          // A maxAgeMillisecs of 0 or less turns the check off. For example, with the 24-hour
          // default and a timestamp 25 hours old, age is 90000000 > 86400000, so the result is
          // STALE. A negative age, where the timestamp is in the future, is also STALE.
          if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            playlist = loader.createPlaylist(this);// IO
            setStatus(PlaylistStatus.FRESH);
          }
        }
        else if (loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException fnfe)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioe)
      {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * commit() writes synchronously, so a component calling getStatus after the next broadcast
   * already sees the new value.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    SharedPreferences settings = getSharedPreferences(SHARED_PREFS, 0);
    if (settings != null)
    {
      SharedPreferences.Editor settingsEditor = settings.edit();
      if (settingsEditor != null)
      {
        settingsEditor.putString(PREF_STATUS, status.name());
        settingsEditor.commit();
      }
    }
  }

  /**
   * The status extra comes from the field, so every caller sets the status first.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    sendBroadcast(broadcastIntent);
  }
}
