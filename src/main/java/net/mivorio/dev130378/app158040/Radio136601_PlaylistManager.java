/*
 * Loads, expands and saves one playlist on the IntentService worker thread and reports each
 * outcome by broadcast. The result is kept in the static currentPlaylist, which is shared with
 * callers through getCurrentPlaylist and setCurrentPlaylist. LOAD publishes a fresh playlist
 * there. EXPAND rebuilds it from resource string arrays and can save it afterwards. SAVE writes
 * whatever it currently holds. Each step writes a PlaylistStatus to SharedPreferences, so other
 * components can poll progress through getLoadState and the is* methods. CANCEL is caught in
 * onStartCommand on the main thread, where it flags and cancels the loader or expander that the
 * worker is running.
 */
package net.mivorio.dev130378.app158040;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio136601_PlaylistManager extends IntentService {

  /**
   * Senders must use these exact action strings. The action and broadcast names contain
   * "Radio136601.PlaylistManager", but the extras below use only "PlaylistManager".
   */
  private static final String ACTION_LOAD = "net.mivorio.dev130378.app158040.Radio136601.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "net.mivorio.dev130378.app158040.Radio136601.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "net.mivorio.dev130378.app158040.Radio136601.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "net.mivorio.dev130378.app158040.Radio136601.PlaylistManager.action.CANCEL";

  /**
   * Every broadcast below is sent with CATEGORY_DEFAULT, and receivers match on these action
   * names.
   */
  private static final String BROADCAST_ERROR = "net.mivorio.dev130378.app158040.Radio136601.PlaylistManager.broadcast.ERROR";
  private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev130378.app158040.Radio136601.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev130378.app158040.Radio136601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev130378.app158040.Radio136601.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev130378.app158040.Radio136601.PlaylistManager.broadcast.PLAYLIST_SAVED";

  private static final String EXTRA_STATUS = "net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS";
  private static final String EXTRA_FILENAME = "net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev130378.app158040.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_MAX_AGE = "net.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_ARRAY_RESID = "net.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_ARRAY_RESID = "net.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_ARRAY_RESID = "net.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_ARRAY_RESID = "net.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Static, so it outlives any one service instance for as long as the class stays loaded, and it
   * is read and replaced by both the worker thread and the static accessors.
   */
  private static Playlist currentPlaylist = null;

  /**
   * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
   * them on the worker thread.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * In-memory copy of the last status written by setLoadState; broadcasts read their EXTRA_STATUS
   * from it.
   */
  private volatile PlaylistStatus loadState = PlaylistStatus.UNKNOWN;


  //--- "CONSTRUCTOR" ---
  public Radio136601_PlaylistManager() {

    super("Radio136601_PlaylistManager");
  }

  //--- CURRENT PLAYLIST ---
  static Playlist getCurrentPlaylist() {

    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {

    currentPlaylist = playlist;
  }

  //--- ON CREATE ---
  @Override
  public void onCreate() {

    super.onCreate();
  }

  //--- ON DESTROY ---
  @Override
  public void onDestroy() {

    // While saving, the loader field holds the save loader, so it is not marked cancelled here. An
    // active expander is cancelled in every case.
    if (loadState != PlaylistStatus.SAVING) {
      if (loader != null && (loader.isRunning() || loader.isPending())) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (expander != null && (expander.isRunning() || expander.isPending()))
      expander.cancel();

    super.onDestroy();
  }

  //--- IS LOADING ---
  static boolean isLoading(ContextWrapper context) {

    // EXPANDING counts as loading here, and isSaving counts it as saving too, because an expand
    // may finish with a save.
    final PlaylistStatus status = getLoadState(context);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  //--- IS EXPANDING ---
  static boolean isExpanding(ContextWrapper context) {

    return (getLoadState(context) == PlaylistStatus.EXPANDING);
  }

  //--- IS SAVING ---
  static boolean isSaving(ContextWrapper context) {

    final PlaylistStatus status = getLoadState(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  //--- GET LOAD STATE ---
  static PlaylistStatus getLoadState(ContextWrapper prefsContext) {

    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Mode 0 is MODE_PRIVATE. With no stored STATUS the result is UNKNOWN. A stored string that is
    // not a PlaylistStatus name makes valueOf throw IllegalArgumentException.
    SharedPreferences sp = prefsContext.getSharedPreferences("net.mivorio.dev130378.app158040.Radio136601.PlaylistManager", 0);
    if (sp != null && sp.contains("STATUS")) {
      final String statusStr = sp.getString("STATUS", status.name());
      status = PlaylistStatus.valueOf(statusStr);
    }
    return status;
  }

  //--- SET LOAD STATE ---
  private void setLoadState(PlaylistStatus value) {

    // commit writes synchronously, so getLoadState in another component sees the new value once
    // this returns.
    loadState = value;
    SharedPreferences sp = getSharedPreferences("net.mivorio.dev130378.app158040.Radio136601.PlaylistManager", 0);
    if (sp != null) {
      SharedPreferences.Editor edit = sp.edit();
      if (edit != null) {
        edit.putString("STATUS", value.name());
        edit.commit();
      }
    }
  }

  //--- ON HANDLE INTENT ---
  @Override
  protected void onHandleIntent(Intent intent) {

    if (intent != null) {
      final String action = intent.getAction();

      //--- LOAD ---
      if (ACTION_LOAD.equals(action)) {
        setLoadState(PlaylistStatus.LOADING);
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // Default maximum age is 1000*60*60*24 = 86,400,000 ms, one day.
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 1000 * 60 * 60 * 24);
        if (fileName == null || "".equals(fileName)) {
          setLoadState(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
        else {
          Playlist playlist = loadPlaylist(fileName, maxAge);
          // The result is reported only when no cancel flag is set and neither the loader nor the
          // expander reports cancellation. Otherwise the status becomes CANCELLED_LOADING, even if
          // a playlist was loaded.
          if ((!cancelled) && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
            if (playlist != null) {

              //-- BROADCAST: playlist loaded successfully --
              if (playlist != null) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                sendIntent.putExtra(EXTRA_FILENAME, fileName);
                sendBroadcast(sendIntent);
              }
            }
            else  {

              //-- BROADCAST: playlist not loaded --
              Intent sendIntent = new Intent();
              sendIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Carries the status loadPlaylist left, for example STALE, NOT_FOUND or
              // ERROR_LOADING, so receivers can tell why nothing was loaded.
              sendIntent.putExtra(EXTRA_STATUS, this.loadState.name());
              sendIntent.putExtra(EXTRA_FILENAME, fileName);
              sendBroadcast(sendIntent);
            }
          }
          else {
            setLoadState(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          }
        }
      }

      //--- EXPAND ---
      else if (ACTION_EXPAND.equals(action)) {
        setLoadState(PlaylistStatus.EXPANDING);
        Playlist expandedPlaylist = null;
        // Expanding needs a playlist already in currentPlaylist. Without one, the status is
        // ERROR_EXPANDING and the error broadcast has neither a file name nor an id.
        if (currentPlaylist != null) {
          final String playlistId = currentPlaylist.id;
          // Each resource id is 0 when its extra is missing.
          final int filesArrayResId = intent.getIntExtra(EXTRA_FILES_ARRAY_RESID, 0);
          final int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_ARRAY_RESID, 0);
          final int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_ARRAY_RESID, 0);
          final int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_ARRAY_RESID, 0);
          final String saveAfterExpandingFileName = intent.getStringExtra(EXTRA_FILENAME);
          // A null file name passes this test because "".equals(null) is false. savePlaylist then
          // rejects it and reports ERROR_SAVING.
          final boolean saveAfterExpanding = (!"".equals(saveAfterExpandingFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

          // A CANCEL processed before this point ends the request here with CANCELLED_EXPANDING.
          if (cancelled) {
            setLoadState(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylist.id);
            return;
          }

          else if (currentPlaylist == null)
            expandedPlaylist = null;

          else {
            final Resources res = getResources();

            if (res == null)
              expandedPlaylist = null;
            else {
              // The expander starts from the current playlist's id and title, copies its
              // description, image, author and info URL, and then build turns the four string
              // arrays into a new Playlist.
              expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
              if (expander == null)
                expandedPlaylist = null;
              else {
                String[] files = res.getStringArray(filesArrayResId);
                String[] titles = res.getStringArray(titlesArrayResId);
                String[] descriptions = res.getStringArray(descriptionsArrayResId);
                String[] trackTypes = res.getStringArray(trackTypesArrayResId);
                expander.description = currentPlaylist.description;
                expander.imageUrl = currentPlaylist.imageUrl;
                expander.author = currentPlaylist.author;
                expander.infoUrl = currentPlaylist.infoUrl;
                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // Cancellation is tested first, so a cancelled expansion reports CANCELLED_EXPANDING
          // even if build returned a playlist.
          if (expander != null && expander.isCancelled()) {
            setLoadState(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expandedPlaylist == null) {
            setLoadState(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          else {
            setLoadState(PlaylistStatus.EXPANDED);

            //-- BROADCAST: playlist expanded successfully --
            if (expandedPlaylist != null) {
              Intent sendIntent = new Intent();
              sendIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // currentPlaylist is replaced before the broadcast goes out, so receivers calling
              // getCurrentPlaylist get the expanded playlist.
              currentPlaylist = expandedPlaylist;
              sendIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              sendBroadcast(sendIntent);
            }
            // The save runs after the EXPANDED broadcast, and its SAVED or ERROR_SAVING status
            // overwrites EXPANDED.
            if (saveAfterExpanding)
              savePlaylist(expandedPlaylist, saveAfterExpandingFileName);
          }
        }
        else {
          setLoadState(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }

      //--- SAVE ---
      else if (ACTION_SAVE.equals(action)) {
        setLoadState(PlaylistStatus.SAVING);
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // If currentPlaylist is null or the file name is null or empty, savePlaylist reports
        // ERROR_SAVING.
        savePlaylist(currentPlaylist, fileName);
      }

      //--- CANCEL ---
      else if (ACTION_CANCEL.equals(action)) {
        // handled in onStartCommand
      }
    }
  }

  //--- ON START COMMAND ---
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    if (intent != null) {
      final String action = intent.getAction();

      //--- CANCEL ---
      if (ACTION_CANCEL.equals(action)) {
        // This runs on the main thread while the worker may be inside onHandleIntent, which checks
        // these flags after loading or before expanding. The CANCEL intent is still queued by
        // super and then ignored by onHandleIntent.
        cancelled = true;
        if (loader != null)
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null)
          expander.cancel();
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }


  //=== HELPERS =========================================================
  //--- LOAD PLAYLIST ---
  private Playlist loadPlaylist(String fileName, long maxAge) {

    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader!= null) {
      try {
        // The time is taken before loading, and age is measured from the timestamp the loader
        // read.
        long mSecs = System.currentTimeMillis();
        loader.load(this, fileName);

        //--- LOADED ---
        if (!loader.isCancelled() && !loader.hasFailed()) {
          final long age = mSecs - loader.timestamp;
          // A maxAge of 0 or less disables the check. Example: maxAge 86,400,000 and a file
          // written 2 hours earlier give age 7,200,000, which is FRESH. A timestamp in the future
          // gives a negative age, which is STALE, and a stale load returns null.
          if (maxAge <= 0 || age >= 0 && age <= maxAge) {
            playlist = loader.createPlaylist(this);
            setLoadState(PlaylistStatus.FRESH);
          }
          else
            setLoadState(PlaylistStatus.STALE);
        }
        else if (loader.hasFailed())
          setLoadState(PlaylistStatus.ERROR_LOADING);
      } catch (FileNotFoundException e) {
        setLoadState(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setLoadState(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  //--- SAVE PLAYLIST ---
  private void savePlaylist(Playlist playlist, String fileName) {

    boolean saved = false;
    if (playlist != null && fileName != null && !"".equals(fileName)) {
      setLoadState(PlaylistStatus.SAVING);
      // The save reuses the loader field, which is why onDestroy leaves the loader alone while the
      // status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, fileName);
          saved = true;
          setLoadState(PlaylistStatus.SAVED);

          //-- BROADCAST: playlist saved successfully --
          Intent sendIntent = new Intent();
          sendIntent.setAction(BROADCAST_PLAYLIST_SAVED);
          sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
          sendIntent.putExtra(EXTRA_FILENAME, fileName);
          sendBroadcast(sendIntent);
        }
        catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    // Every failure path, whether a null playlist, a missing name or an IOException, ends here
    // with ERROR_SAVING and an error broadcast.
    if (!saved) {
      setLoadState(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    }
  }

  //--- BROADCAST ERROR ---
  private void broadcastError(String fileName, String playlistId) {

    Intent sendIntent = new Intent();
    sendIntent.setAction(BROADCAST_ERROR);
    sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status is always attached; the file name and playlist id are attached only when they are
    // non-null.
    sendIntent.putExtra(EXTRA_STATUS, loadState.name());
    if (fileName != null)
      sendIntent.putExtra(EXTRA_FILENAME, fileName);
    if (playlistId != null)
      sendIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    sendBroadcast(sendIntent);
  }
}
