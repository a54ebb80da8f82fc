/*
 * Handles queued LOAD, EXPAND and SAVE requests for one shared playlist on the IntentService
 * worker thread and reports each outcome as a broadcast. CANCEL is handled in onStartCommand on
 * the main thread, which sets flags that the worker checks after its long steps. Each state change
 * goes through setStatus, which also writes the state to shared preferences, so the static
 * isLoading, isExpanding and isSaving helpers can read it from any context. The loaded or expanded
 * playlist is kept in a static field, so EXPAND and SAVE work on whatever the last successful LOAD
 * or EXPAND stored.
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
 * Loads, expands and saves a playlist. The work is performed in a background thread
 * so it does not tie up the UI thread, and the result is sent as a broadcast.
 */
public class Radio83829_PlaylistManager extends IntentService {

	/**
	 * setStatus writes under this preferences name and loadStatus reads under it, so both must use
	 * the same value.
	 */
	private static final String PREFS_NAME = "net.mivorio.dev130378.app158040.Radio83829.PlaylistManager";
	/**
	 * These fields are volatile because onStartCommand on the main thread writes them while
	 * onHandleIntent may be running on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile boolean cancelled;
	
	/**
	 * Starts as UNKNOWN for each service instance, while the persisted copy in preferences keeps
	 * the last value written.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The current playlist - access using getCurrentPlaylist() / setCurrentPlaylist()
	 */
	private static Playlist currentPlaylist;

	/**
	 * Returns a playlist only when the file loads and is fresh enough, and sets FRESH in that
	 * case. Otherwise it returns null and leaves a status the caller can broadcast. With the
	 * default maxAgeMillis of 86,400,000, a file stamped 25 hours ago has an age of 90,000,000, so
	 * it is marked STALE. A maxAgeMillis of zero or less turns off the age check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) return null;
		
    	long currentTimeMillis = System.currentTimeMillis();
		try{
			playlistLoader.load(this, filename);
			// A cancelled load returns null without touching the status, leaving it at
			// LOADING for the caller to settle; a failed load returns null with ERROR_LOADING.
			if (playlistLoader.isCancelled()) return playlist;
			if (playlistLoader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
			
			// The current time is taken before the load, so the time spent reading the file does
			// not add to the age.
			long age = currentTimeMillis - playlistLoader.timestamp;
			if (maxAgeMillis > 0 && (age < 0 /* clock changed */ || age > maxAgeMillis)) {
				// Playlist is too old
				setStatus(PlaylistStatus.STALE);
			} else {
				playlist = playlistLoader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			}
		} catch (FileNotFoundException e){
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}

	/**
	 * Always sends the status name, and adds the filename and playlist id only when they are
	 * non-null, so receivers must handle missing extras.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("net.mivorio.dev130378.app158040.Radio83829.PlaylistManager.broadcast.ERROR");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS", status.name());
	    if (filename != null) {
	    	intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", filename);
	    }
	    if (playlistId != null) {
	    	intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.PLAYLIST_ID", playlistId);
	    }
	    sendBroadcast(intent);
	}

	/**
	 * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an error
	 * broadcast, before any loader is created.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// While the status is SAVING, onDestroy leaves the loader alone, so a save in progress is
		// not marked cancelled.
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) return;
		
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			Intent intent = new Intent();
		    intent.setAction("net.mivorio.dev130378.app158040.Radio83829.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    intent.addCategory(Intent.CATEGORY_DEFAULT);
		    intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", filename);
		    sendBroadcast(intent);
			
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes the preferences before returning, so a loadStatus call made right after this
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor != null) {
			editor.putString("STATUS", status.name());
			editor.commit();
		}
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. Any stored string goes through
	 * PlaylistStatus.valueOf, so it must be an exact constant name.
	 */
	static PlaylistStatus loadStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String s = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(s);
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper c) {
		PlaylistStatus status = loadStatus(c);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoading(ContextWrapper c) {
		PlaylistStatus status = loadStatus(c);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING also counts as saving, because an expansion can end in a save.
	 */
	static boolean isSaving(ContextWrapper c) {
		PlaylistStatus status = loadStatus(c);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	public Radio83829_PlaylistManager() {
		super("Radio83829_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
    	// Unless a save is running, a pending or running loader is marked CANCELLED. A pending or
    	// running expander is cancelled either way.
    	if (status != PlaylistStatus.SAVING) {
	    	if (playlistLoader != null) {
	    		if (playlistLoader.isPending() || playlistLoader.isRunning()) {
	    			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}
	    	}
    	}
    	if (playlistExpander != null) {
    		if (playlistExpander.isPending() || playlistExpander.isRunning()) {
    			playlistExpander.cancel();
    		}
    	}
    	super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		
		String action = intent.getAction();
		if ("net.mivorio.dev130378.app158040.Radio83829.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME");
			// When no max age is given, the default is 24 × 60 × 60 × 1000 = 86,400,000 ms, which
			// is one day.
			long maxAgeMillis = intent.getLongExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 24 * 60 * 60 * 1000);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				
				// Cancellation is checked after the load returns, because onStartCommand may have
				// set these flags while it ran. It takes priority over any playlist that was
				// loaded.
				boolean abort = (cancelled || 
						(playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled()));
				
				if (abort) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
			    	// A null result here means STALE, NOT_FOUND or ERROR_LOADING, and the STATUS
			    	// extra lets receivers tell these apart.
			    	if (playlist == null) {
			    		Intent broadcastIntent = new Intent();
			    		broadcastIntent.setAction("net.mivorio.dev130378.app158040.Radio83829.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    		broadcastIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS", status.name());
			    		broadcastIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", filename);
			    		sendBroadcast(broadcastIntent);
			    	} else {
						Intent broadcastIntent = new Intent();
			    		broadcastIntent.setAction("net.mivorio.dev130378.app158040.Radio83829.PlaylistManager.broadcast.PLAYLIST_LOADED");
			    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    		// The static playlist is replaced before the broadcast, so receivers that
			    		// call getCurrentPlaylist get the new one.
			    		currentPlaylist = playlist;
			    		broadcastIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME",filename);
			    		sendBroadcast(broadcastIntent);
			    	}
				}
			}
		} else if ("net.mivorio.dev130378.app158040.Radio83829.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion starts from the static current playlist. If no LOAD or EXPAND has stored
			// one, it ends with ERROR_EXPANDING and no ids.
			Playlist playlist = currentPlaylist;
			Playlist expandedPlaylist = null;
			if (playlist != null) {
				String playlistId = playlist.id;
				// Each resource id defaults to 0 when its extra is missing. The arrays are later
				// fetched by these ids.
				int filesStringArrayResourceId = intent.getIntExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesStringArrayResourceId = intent.getIntExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsStringArrayResourceId = intent.getIntExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesStringArrayResourceId = intent.getIntExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME");
				// An empty filename turns off saving. A null filename does not, and savePlaylist
				// then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesStringArrayResourceId);
								String[] titles = resources.getStringArray(titlesStringArrayResourceId);
								String[] descriptions = resources.getStringArray(descriptionsStringArrayResourceId);
								String[] trackTypes = resources.getStringArray(trackTypesStringArrayResourceId);
								playlistExpander.description = playlist.description;
								playlistExpander.category = playlist.category;
								playlistExpander.author = playlist.author;
								playlistExpander.imageUrl = playlist.imageUrl;
								// The four resource arrays are passed together, along with the
								// source playlist's id, title, description, category, author and
								// image, to build the expanded playlist.
								expandedPlaylist = playlistExpander.expand(files,titles,descriptions,trackTypes).build();
							}
						}
					}
				}
				
				// Cancellation is tested before the null check, so a cancelled expansion reports
				// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
			    	if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
			    	} else {
			    		setStatus(PlaylistStatus.EXPANDED);
			    		if (expandedPlaylist != null) {
				    		Intent broadcastIntent = new Intent();
				    		broadcastIntent.setAction("net.mivorio.dev130378.app158040.Radio83829.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    		// The expanded playlist replaces the current one before the broadcast.
				    		// Any save comes after it, so SAVED or ERROR_SAVING follows EXPANDED.
				    		currentPlaylist = expandedPlaylist;
				    		broadcastIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.PLAYLIST_ID",expandedPlaylist.id);
				    		sendBroadcast(broadcastIntent);
			    		}
			    		if (saveAfterExpanding) {
			    			savePlaylist(expandedPlaylist, filename);
			    		}
			    	}
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if ("net.mivorio.dev130378.app158040.Radio83829.PlaylistManager.action.SAVE".equals(action)) {
			// savePlaylist changes this to ERROR_SAVING when there is no current playlist or
			// filename.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME");
			savePlaylist(currentPlaylist, filename);
		} else if ("net.mivorio.dev130378.app158040.Radio83829.PlaylistManager.action.CANCEL".equals(action)) {
			// handled in onStartCommand()
		}
	}

	/**
	 * This runs on the main thread as each intent arrives, so CANCEL takes effect at once instead
	 * of waiting behind queued requests. Because super is still called, the CANCEL intent is also
	 * queued and later reaches onHandleIntent, which does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("net.mivorio.dev130378.app158040.Radio83829.PlaylistManager.action.CANCEL".equals(action)) {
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
		return super.onStartCommand(intent, flags, startId);
	}

}
