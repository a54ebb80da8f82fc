/*
 * Runs playlist work one intent at a time on an IntentService worker thread. LOAD reads a saved
 * playlist and keeps it only if it is recent enough. EXPAND builds a fuller playlist from the
 * current one plus string-array resources named in the intent, and can then save it. SAVE writes
 * the current playlist. Each step records a PlaylistStatus in the volatile field and in private
 * SharedPreferences, so other components can poll it through readStatus and the is... helpers, and
 * each outcome is sent as a broadcast. CANCEL is caught in onStartCommand on the main thread,
 * where it flags the running loader or expander.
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

public class Radio136599_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it is shared by every instance and by callers of
	 * getCurrentPlaylist/setCurrentPlaylist; onHandleIntent replaces it only after a successful
	 * load or expansion.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Set by CANCEL and never reset, so every later LOAD or EXPAND handled by this instance is
	 * reported as cancelled.
	 */
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Radio136599_PlaylistManager() {
		super("Radio136599_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only when loading succeeded and the data is fresh; otherwise it returns
	 * null and leaves the reason in status as STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before loading, so the age is measured from when the load
				// began.
				long now = System.currentTimeMillis();
				loader.load(this, filename); // This runs on the background thread
				// A cancelled load sets no status here; onHandleIntent detects the cancellation
				// and records CANCELLED_LOADING.
				if (!(loader.isCancelled() || loader.hasFailed())) {
					long ageInMillis = now - loader.timestamp;
					// A maxAge of zero or less disables the check; for example, a maxAge of
					// 86400000 with data saved 7200000 ms ago gives FRESH, while a timestamp in
					// the future gives a negative age and STALE.
					if ((maxAgeInMillis <= 0) || ((ageInMillis >= 0) && (ageInMillis <= maxAgeInMillis))) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reads the status last committed by setStatus from the same preferences file and key, and
	 * returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences("net.mivorio.dev130378.app158040.Radio136599.PlaylistManager", Context.MODE_PRIVATE);
		if ((sharedPrefs != null) && sharedPrefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Sends the current status field, so callers set the failure status first; the filename and id
	 * extras are added only when they are non-null.
	 */
	private void sendErrorBroadcast(String filename, String playlist_id) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("net.mivorio.dev130378.app158040.Radio136599.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlist_id != null) {
			broadcastIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
		}
		sendBroadcast(broadcastIntent);
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null or empty playlist or filename fails at once with ERROR_SAVING and an error broadcast;
	 * a successful save broadcasts PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// The save runs through the loader field, and onDestroy skips cancelling it while the
		// status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("net.mivorio.dev130378.app158040.Radio136599.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(broadcastIntent);
			return;
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		
		// Reached only when save threw an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}
	
	/**
	 * commit() writes synchronously, so the stored status is readable through readStatus before
	 * any broadcast that follows it is sent.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPrefs = getSharedPreferences("net.mivorio.dev130378.app158040.Radio136599.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A loader is left alone while saving, so a save in progress is not cancelled; any pending
		// or running expander is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		if ("net.mivorio.dev130378.app158040.Radio136599.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME");
			// Defaults to 86400000 ms, one day, when the extra is absent.
			final long maxAgeInMillis = intent.getLongExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			
			if ((filename != null) && (!"".equals(filename))) {
				Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
				
				// Cancellation is checked before the result, so a cancelled load is reported as
				// CANCELLED_LOADING even if a playlist came back.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
				} else if (playlist != null) {
					if (playlist != null) { // it was loaded (not stale or not found)
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("net.mivorio.dev130378.app158040.Radio136599.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is set before the broadcast, so receivers that call
						// getCurrentPlaylist see the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				} else { // stale, not found or failed to load
					// status still holds the reason set by loadPlaylist and travels in the STATUS
					// extra.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("net.mivorio.dev130378.app158040.Radio136599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendErrorBroadcast(filename, null);
			}
		} else if ("net.mivorio.dev130378.app158040.Radio136599.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			// Takes a snapshot of the shared playlist, so the expansion works on one consistent
			// object.
			Playlist playlist = currentPlaylist;
			
			if (playlist != null) {
				String playlist_id = playlist.id;
				int filesArrayResId = intent.getIntExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesArrayResId = intent.getIntExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsArrayResId = intent.getIntExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesArrayResId = intent.getIntExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME");
				// A null filename still passes the empty-string test, so saving is attempted, and
				// savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
				Resources resources = null;
				Playlist expandedPlaylist = null;
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlist.id);
					return;
				} else if (playlist != null) {
					resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							// The four arrays are read from the resource ids in the intent and
							// passed to expand in the same order.
							String[] files = resources.getStringArray(filesArrayResId);
							String[] titles = resources.getStringArray(titlesArrayResId);
							String[] descriptions = resources.getStringArray(descriptionsArrayResId);
							String[] trackTypes = resources.getStringArray(trackTypesArrayResId);
							expander.description = playlist.description;
							expander.infoUrl = playlist.infoUrl;
							expander.author = playlist.author;
							expander.imageUrl = playlist.imageUrl;
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// A cancel that arrives during expand is checked before the result is used.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlist_id);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("net.mivorio.dev130378.app158040.Radio136599.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						sendBroadcast(broadcastIntent);
					}
					// The save happens only after EXPANDED has been broadcast, and its status then
					// replaces EXPANDED.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlist_id);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, null);
			}
		} else if ("net.mivorio.dev130378.app158040.Radio136599.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME"));
		} else if ("net.mivorio.dev130378.app158040.Radio136599.PlaylistManager.action.CANCEL".equals(action)) {
			// this action is handled in onStartCommand()
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("net.mivorio.dev130378.app158040.Radio136599.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by the superclass, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
