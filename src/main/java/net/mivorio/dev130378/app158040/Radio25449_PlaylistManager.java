/*
 * Runs playlist work one intent at a time on an IntentService worker thread. LOAD reads a saved
 * playlist and keeps it only if its timestamp is within the allowed age. EXPAND builds a new
 * playlist from four string-array resources on top of the current one, and SAVE writes the current
 * playlist to a file. Each step records a PlaylistStatus both in a volatile field and in shared
 * preferences, so other components can poll progress through the static helpers without binding.
 * Results go out as broadcasts carrying filename, playlist id or status extras, while the playlist
 * itself is shared through a static field.
 */
package net.mivorio.dev130378.app158040;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio25449_PlaylistManager extends IntentService {
	
	/**
	 * Preference file and key where setStatus persists the status name and getSavedStatus reads it
	 * back.
	 */
	private static final String PREFS_NAME = "net.mivorio.dev130378.app158040.Radio25449.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	
	/**
	 * Static, so the playlist outlives this service instance and is what getCurrentPlaylist,
	 * setCurrentPlaylist and every EXPAND or SAVE start from.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Radio25449_PlaylistManager() {
		super("Radio25449_PlaylistManager");
	}
	
	/**
	 * Retrieves the most recently loaded or expanded Playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only when the file loaded and is fresh; cancellation, loader failure, a
	 * missing file, an IOException and staleness all return null, with the status saying which.
	 * Example: with the default max age of 86,400,000 ms, a file saved 90,000,000 ms before `now`
	 * gives age > maxAge, so the status is STALE and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if(loader != null) {
			
			try {
			
				// Taken before loading, so the time spent reading the file does not count toward
				// the playlist's age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				if(loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				// A cancelled load returns without setting a status; the caller detects it through
				// loader.isCancelled() and sets CANCELLED_LOADING.
				if(loader.isCancelled() || loader.hasFailed())
					return null;
				
				// A timestamp later than `now` gives a negative age, which counts as stale unless
				// maxAge is non-positive.
				final long age = now - loader.timestamp;
				
				// A non-positive max age means the saved playlist never goes stale.
				if(maxAge <= 0 || (age >= 0 && age <= maxAge)) {
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				} else
					setStatus(PlaylistStatus.STALE);
				
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Yields UNKNOWN when no status was ever stored; a stored string that is not an enum constant
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getSavedStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
		if(prefs != null && prefs.contains(PREFS_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	/**
	 * Reports whatever is in the status field, so callers set the failure status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		
		intent.setAction("net.mivorio.dev130378.app158040.Radio25449.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS", status.name());
		
		if(filename != null)
			intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", filename);
		
		if(playlistId != null)
			intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		
		sendBroadcast(intent);
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename and an IOException all fall through to
	 * ERROR_SAVING and an error broadcast. Only a completed save gives SAVED and the
	 * PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		try {
			if(playlist != null && filename != null && !("".equals(filename))) {
				setStatus(PlaylistStatus.SAVING);
				
				// Reusing the loader field lets onDestroy see this save; while the status is
				// SAVING it leaves the loader running.
				loader = new Playlist.PlaylistLoader(playlist);
				
				if(loader == null)
					return;
				
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				final Intent intent = new Intent();
				intent.setAction("net.mivorio.dev130378.app158040.Radio25449.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
				
				return;
			}
		} catch(IOException e) {
			e.printStackTrace();
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		return;
	}
	
	/**
	 * commit() writes synchronously, so the new status is stored before the following broadcast
	 * and is seen by any component polling getSavedStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		if(prefs == null)
			return;
		
		final SharedPreferences.Editor editor = prefs.edit();
		if(editor == null)
			return;
		
		editor.putString(PREFS_STATUS, status.name());
		editor.commit();
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getSavedStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Reads the persisted status, not the field, so it works from other components without
	 * touching a service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getSavedStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getSavedStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is not cancelled when the service is destroyed, but an expander that
		// is pending or running is always cancelled.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if(expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			
			if("net.mivorio.dev130378.app158040.Radio25449.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME");
				// The default max age is one day (1000 × 60 × 60 × 24 = 86,400,000 ms) when the
				// intent gives none.
				final long maxAge = intent.getLongExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
				
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				final Playlist playlist = loadPlaylist(filename, maxAge);
				
				// Catches a CANCEL that arrived through onStartCommand while the load was running,
				// even if loadPlaylist still returned a playlist.
				if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if(playlist != null) {
					if(playlist != null) {
						currentPlaylist = playlist;
						final Intent intent1 = new Intent();
						intent1.setAction("net.mivorio.dev130378.app158040.Radio25449.PlaylistManager.broadcast.PLAYLIST_LOADED");
						intent1.addCategory(Intent.CATEGORY_DEFAULT);
						intent1.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(intent1);
					}
				} else {
					final Intent intent1 = new Intent();
					intent1.setAction("net.mivorio.dev130378.app158040.Radio25449.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					intent1.addCategory(Intent.CATEGORY_DEFAULT);
					// Here the status is STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell
					// why no playlist was loaded.
					intent1.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS", status.name());
					intent1.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent1);
				}
				
				return;
			} else if ("net.mivorio.dev130378.app158040.Radio25449.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion builds on whatever playlist is current, which is usually set by an
				// earlier LOAD or by setCurrentPlaylist.
				final Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String playlistId = null;
				
				if(playlist != null) {
					playlistId = playlist.id;
					// Each resource id defaults to 0 when its extra is absent.
					final int filesResId = intent.getIntExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME"); 
					// An empty filename turns off saving; a null one passes here but is then
					// rejected by savePlaylist with ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						
						if(resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if(expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								// The expanded playlist keeps the source's id, title and
								// descriptive fields; only its tracks come from the resource
								// arrays.
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;
								expander.infoUrl = playlist.infoUrl;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel during expand() discards the result even though it was built, so
					// currentPlaylist keeps the unexpanded playlist.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if(expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// If playlist is still non-null at this point, then it is our expanded playlist. Set it to our current playlist. 
						if(expandedPlaylist != null) {
							currentPlaylist = expandedPlaylist;
							final Intent intent1 = new Intent();
							intent1.setAction("net.mivorio.dev130378.app158040.Radio25449.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intent1.addCategory(Intent.CATEGORY_DEFAULT);
							intent1.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(intent1);
							
							// The save runs after PLAYLIST_EXPANDED is sent, so receivers learn of
							// the expansion before the save ends, and a failed save does not undo
							// it.
							if(saveAfterExpanding)
								savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				} else {
					// There was no current playlist to expand, so the error broadcast has neither
					// id nor filename.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
				return;
			} else if("net.mivorio.dev130378.app158040.Radio25449.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME"));
				return;
			} else if("net.mivorio.dev130378.app158040.Radio25449.PlaylistManager.action.CANCEL".equals(action)) {
				// The real work for CANCEL happens in onStartCommand; by the time the queued
				// intent gets here there is nothing left to do.
				return;
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread when the intent arrives, so it can flag the loader or
		// expander that is busy on the worker thread. The `cancelled` flag is never cleared, so
		// any later LOAD or EXPAND handled by this same instance reports a cancellation.
		if(intent != null && "net.mivorio.dev130378.app158040.Radio25449.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			
			if(loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			
			if(expander != null)
				expander.cancel();
			
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
