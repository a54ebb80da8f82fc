/*
 * Runs playlist LOAD, EXPAND and SAVE requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a broadcast. Each step records a PlaylistStatus in the
 * volatile field and also commits it to SharedPreferences, so the static helpers such as
 * readStatus and isLoadingOrExpanding can check progress from other components. A playlist that
 * loads or expands successfully goes into the static currentPlaylist, which EXPAND uses as its
 * input and SAVE writes out, so those two actions need an earlier LOAD or setCurrentPlaylist.
 * CANCEL is handled in onStartCommand on the main thread, so it can flag the loader or expander
 * that the worker is using at that moment.
 */
package net.mivorio.dev130378.app158040;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio31736_PlaylistManager extends IntentService {
	/**
	 * Holds the latest PlaylistLoader, for a load or a save; volatile because onStartCommand and
	 * onDestroy read it on the main thread while the worker thread replaces it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent; LOAD and EXPAND check it after their work or before reading
	 * resources.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the value setStatus last committed; the broadcasts read it for their STATUS extra,
	 * so it must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private static final String SHARED_PREFS_NAME = "net.mivorio.dev130378.app158040.Radio31736.PlaylistManager";

	/**
	 * Key for the enum name; readStatus passes the stored text to valueOf, so only PlaylistStatus
	 * names may be written under it.
	 */
	private static final String LAST_STATUS = "STATUS";

	/**
	 * The playlist most recently loaded, expanded or set by the rest of the app.
	 */
	private static Playlist currentPlaylist;
	
	public Radio31736_PlaylistManager() {
		super("Radio31736_PlaylistManager");
	}
	
	/**
	 * Static, so it is shared by every instance of the service; it is null until a load or an
	 * expansion succeeds or setCurrentPlaylist is called.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null unless the file was read, not cancelled or failed, and is young enough. A
	 * cancel without an exception leaves the status as the caller set it (LOADING); a failure
	 * without an exception sets ERROR_LOADING. A
	 * pMaxAgeMillis of 0 or less turns off the age check. A timestamp in the future counts as
	 * stale too. With the one-day default, a file written 25 hours ago is STALE.
	 */
	private Playlist loadPlaylist(String filename, long pMaxAgeMillis) {
		long now = 0;
		Playlist pl = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is read before the file is read, so time spent reading does not add to
				// the playlist's age.
				now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// nothing to return
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else if (pMaxAgeMillis > 0 && ((now - loader.timestamp) < 0 || (now - loader.timestamp) > pMaxAgeMillis)) {
					// playlist is too old
					setStatus(PlaylistStatus.STALE);						
				} else {
					// The playlist is built only after the age check passes, so a STALE file never
					// reaches the caller or currentPlaylist.
					pl = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} catch (FileNotFoundException e) {
					// FileNotFoundException is a subclass of IOException, so this catch must come
					// before the next one; a missing file is reported as NOT_FOUND without a stack
					// trace.
					setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		return pl;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; otherwise it returns the status last
	 * committed by any run of the service, including one that has already ended.
	 */
	static PlaylistStatus readStatus(ContextWrapper caller) {
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = caller.getSharedPreferences(SHARED_PREFS_NAME, 0);
		if (settings != null && settings.contains(LAST_STATUS)) {
			retVal = PlaylistStatus.valueOf(settings.getString(LAST_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return retVal;
	}

	/**
	 * Sends the ERROR action with the current status; the filename and id extras are added only
	 * when non-null, so receivers must cope with either one being absent.
	 */
	private void broadcastError(String pathAndFileName, String playlistID) {
		Intent broadcast = new Intent();
		broadcast.setAction("net.mivorio.dev130378.app158040.Radio31736.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS", status.name());
		if (pathAndFileName != null) {
			broadcast.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", pathAndFileName);
		}
		if (playlistID != null) {
			broadcast.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		sendBroadcast(broadcast);		
	}
	
	/**
	 * Lets the app supply the playlist that later EXPAND and SAVE intents work on.
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * A null playlist, or a null or empty name, gives ERROR_SAVING and an ERROR broadcast without
	 * writing anything. Otherwise loader is replaced by one that wraps the playlist; onDestroy
	 * leaves it alone while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String pathAndFileName) {
		if (playlist == null || pathAndFileName == null || "".equals(pathAndFileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(pathAndFileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, pathAndFileName);
				// SAVED is committed before the broadcast, so a receiver that calls readStatus
				// sees it.
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction("net.mivorio.dev130378.app158040.Radio31736.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", pathAndFileName);
				sendBroadcast(broadcast);		
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(pathAndFileName, null);
			}
		}
	}
	
	/**
	 * commit() writes synchronously, so the new status is stored before any broadcast that follows
	 * it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(SHARED_PREFS_NAME, 0);
		if (settings != null) {
			SharedPreferences.Editor edt = settings.edit();
			if (edt != null) {
				edt.putString(LAST_STATUS, status.name());
				edt.commit();
			}
		}		
	}
	
	static boolean isExpanding(ContextWrapper context) {		
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Based on the stored status, so it answers with whatever was last committed, not with what
	 * this instance is doing now.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);		
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);		
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * Marks an unfinished loader as cancelled unless a save is running, and cancels an unfinished
	 * expander before the service goes away.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {			
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("net.mivorio.dev130378.app158040.Radio31736.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored first so that isLoadingOrExpanding is true during the read;
				// loadPlaylist keeps it that way if the loader is cancelled without failing.
				setStatus(PlaylistStatus.LOADING);
				final String pathAndFileName = intent.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME");
				// defaults to one day
				final long maxAgeMillis = intent.getLongExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (pathAndFileName != null && !"".equals(pathAndFileName)) {
					Playlist pl = loadPlaylist(pathAndFileName, maxAgeMillis);
					// Any of three signals counts as a cancel: the service flag, the loader's
					// state, or the expander's state.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(pathAndFileName, null);
					} else if (pl != null) {
						if (pl != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("net.mivorio.dev130378.app158040.Radio31736.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only on success, so a failed or stale
							// load leaves the previous playlist in place.
							Radio31736_PlaylistManager.currentPlaylist = pl;
							broadcast.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", pathAndFileName);
							sendBroadcast(broadcast);
						}
					} else {
						// STATUS here is STALE, NOT_FOUND or ERROR_LOADING.
						Intent broadcast = new Intent();
						broadcast.setAction("net.mivorio.dev130378.app158040.Radio31736.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", pathAndFileName);
						sendBroadcast(broadcast);
					}
				} else {					
					// A null or empty filename ends here without any attempt to read.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(pathAndFileName, null);
				}
			} else if ("net.mivorio.dev130378.app158040.Radio31736.PlaylistManager.action.EXPAND".equals(action)) {
				// EXPAND copies id, title, author, description and URLs from currentPlaylist into
				// an expander, then builds the tracks from four string-array resources named in
				// the extras.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist p = Radio31736_PlaylistManager.currentPlaylist;				
				if (p != null) {
					String playlistID = p.id;					
					// Each resource id defaults to 0 when its extra is missing; getStringArray
					// throws Resources.NotFoundException for an id that has no resource, so
					// callers must send all four.
					int filesResID = intent.getIntExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResID = intent.getIntExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResID = intent.getIntExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResID = intent.getIntExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String pathAndFileName = intent.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME");
					// Saving needs the flag and a filename that is not empty. A null filename with
					// the flag set still reaches savePlaylist, which then reports ERROR_SAVING.
					boolean saveExpandedPlaylist = "".equals(pathAndFileName) ? false : intent.getBooleanExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (p != null) {
						Resources rsrc = getResources();
						if (rsrc != null) {
							expander = new Playlist.PlaylistExpander(p.id, p.title);
							if (expander != null) {
								String[] files = rsrc.getStringArray(filesResID);
								String[] titles = rsrc.getStringArray(titlesResID);
								String[] descriptions = rsrc.getStringArray(descriptionsResID);
								String[] trackTypes = rsrc.getStringArray(trackTypesResID);
								expander.author = p.author;
								expander.description = p.description;
								expander.infoUrl = p.infoUrl;
								expander.imageUrl = p.imageUrl;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checking the status here keeps a cancel that was already reported above from
					// being broadcast a second time.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// already reported above
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("net.mivorio.dev130378.app158040.Radio31736.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is updated before the broadcast, so receivers that
							// call getCurrentPlaylist get the expanded list.
							Radio31736_PlaylistManager.currentPlaylist = playlist;
							broadcast.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcast);
						}
						// The save runs after EXPANDED is broadcast, so the status then moves on
						// to SAVING and then to SAVED or ERROR_SAVING.
						if (saveExpandedPlaylist) {
							savePlaylist(playlist, pathAndFileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					// Without a current playlist there is nothing to expand, and no playlist id to
					// report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("net.mivorio.dev130378.app158040.Radio31736.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String pathAndFileName = intent.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME");
				// Writes whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, pathAndFileName);
			} else if ("net.mivorio.dev130378.app158040.Radio31736.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, final int flags, final int startId) {
		// This runs on the main thread before the intent is queued, so it can reach a loader or
		// expander while the worker is still busy with an earlier intent. The CANCEL intent is
		// still handed to super, but onHandleIntent does nothing with it.
		if (intent != null && "net.mivorio.dev130378.app158040.Radio31736.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {			
				expander.cancel();
			}
			// Stopping the service leads to onDestroy, which checks the loader and expander again.
			stopSelf();		
		}
		return super.onStartCommand(intent, flags, startId);
	}		
}
