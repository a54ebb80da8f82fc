/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome by broadcast. LOAD reads a saved playlist through
 * Playlist.PlaylistLoader and keeps it only if it is not older than a maximum age. EXPAND uses
 * Playlist.PlaylistExpander to build a new playlist from four string-array resources plus the
 * current playlist's metadata, and can then save it. SAVE writes the current playlist to a file.
 * The current playlist lives in a static field that other classes reach through its accessors.
 * Each status change goes through setStatus, which also writes it to SharedPreferences so
 * readStatus and the is* helpers can report progress. CANCEL is handled in onStartCommand on the
 * main thread, so it can flag the running loader or expander before queued work reaches
 * onHandleIntent.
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

public class Radio71089_PlaylistManager extends IntentService {

	// SharedPreferences key names
	static final String SHARED_PREFERENCE_NAME = "net.mivorio.dev130378.app158040.Radio71089.PlaylistManager";
	/**
	 * setStatus stores the enum name under this key, and readStatus turns it back into a
	 * PlaylistStatus with valueOf.
	 */
	static final String SP_STATUS = "STATUS";

	// volatile members
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only CANCEL sets this flag, and nothing in this class resets it to false, so later EXPAND
	 * intents on the same instance stop before expanding.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Mirrors the value last written to SharedPreferences; broadcasts read their EXTRA_STATUS from
	 * here.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// static members
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio71089_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	// -------------------------------------------------------------------------       
	// Initialization
	// ------------------------------------------------------------------------- 
			
	public Radio71089_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super("Radio71089_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Playlist might continue to be saved even if service is destroyed
		if (status != PlaylistStatus.SAVING && loader != null 
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null
				&& (expander.isRunning() || expander.isCancelled())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	// -------------------------------------------------------------------------       
	// Service implementation 
	// ------------------------------------------------------------------------- 

	@Override
	protected void onHandleIntent(final Intent intent) {
		// The intent can be null when the system restarts the service; nothing is done then.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, playlists up to one day old are accepted. A value of 0 or
				// less turns off the age check in loadPlaylist.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
				if (fileName != null && !"".equals(fileName)) {
					final Playlist playlist = this.loadPlaylist(fileName, maxAge);
					// Cancellation wins over any result, so CANCELLED_LOADING is reported even if
					// a playlist came back.
					if (cancelled 
							|| (loader != null && loader.isCancelled()) 
							|| (expander != null && expander.isCancelled())) {
						// Cancelled while loading
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Status stays FRESH as set by loadPlaylist; only the shared playlist
							// and the broadcast change here.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// A null playlist leaves the status from loadPlaylist (STALE, NOT_FOUND or
						// ERROR_LOADING), which receivers use to tell a stale file from a missing
						// one.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// The static field is copied once, so this request works with one playlist even if
				// another thread replaces it meanwhile.
				Playlist currentPlaylistLocal = currentPlaylist;
				// The id is taken before expanding so that error broadcasts can name the playlist
				// that was being expanded.
				final String playlistId = (currentPlaylistLocal != null ? currentPlaylistLocal.id : null);
				if (currentPlaylistLocal == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// The four extras give resource ids of string arrays that are passed to the
					// expander as parallel lists of files, titles, descriptions and track types.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name also passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(fileName) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (currentPlaylistLocal != null) {
						final Resources resources = getResources();
						if (resources != null) {
							
							// The expander is stored in the field so that a CANCEL handled in
							// onStartCommand can reach it while expand runs.
							expander = 
								new Playlist.PlaylistExpander(currentPlaylistLocal.id, currentPlaylistLocal.title);
							if (expander != null) {
								final String fileArray[] = resources.getStringArray(filesResId);	
								final String titleArray[] = resources.getStringArray(titlesResId);
								final String descArray[] = resources.getStringArray(descriptionsResId);
								final String typeArray[] = resources.getStringArray(trackTypesResId);
								expander.description = currentPlaylistLocal.description;
								expander.author = currentPlaylistLocal.author;
								expander.imageUrl = currentPlaylistLocal.imageUrl;
								expander.infoUrl = currentPlaylistLocal.infoUrl;
								
								// expand consumes the arrays, and build produces the new Playlist
								// that carries over the metadata copied above.
								playlist = expander.expand(fileArray, titleArray, descArray, typeArray).build();
							}
						}
					}
					// As with LOAD, cancellation is checked before the result.
					if (expander != null && expander.isCancelled()) {
						// Cancelled while expanding
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);					
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the shared one before it is saved, so
							// a later SAVE writes this version too.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcastIntent);
						}
						// Saving happens after the EXPANDED broadcast; the status then moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}			
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// currentPlaylist may be null here; savePlaylist then reports ERROR_SAVING.
				savePlaylist(playlist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// ACTION_CANCEL is handled in onStartCommand(..)
			}
		}
	}	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handle action CANCEL now
		if (intent != null) {
			// This runs on the main thread as soon as the intent arrives, not after the intents
			// already queued, so a cancel takes effect during a long load or expand.
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The CANCEL intent still goes to super below and is queued, and onHandleIntent
				// ignores it when it comes up.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
		
	// -------------------------------------------------------------------------       
	// Constants 
	// ------------------------------------------------------------------------- 

	public static final String EXTRA_PREFIX = "net.mivorio.dev130378.app158040.PlaylistManager.extra.";

	public static final String BROADCAST_PREFIX = "net.mivorio.dev130378.app158040.Radio71089.PlaylistManager.broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	// Extras for LOAD intent
	public static final String ACTION_LOAD = "net.mivorio.dev130378.app158040.Radio71089.PlaylistManager.action.LOAD";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86400000.
	 */
	private static final long DEFAULT_MAX_AGE = 86400000; // 1 day in millisecs

	// Additional extras for EXPAND intent 
	public static final String ACTION_EXPAND = "net.mivorio.dev130378.app158040.Radio71089.PlaylistManager.action.EXPAND";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	// Extras for ERROR broadcast
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	// SAVE intent
	public static final String ACTION_SAVE = "net.mivorio.dev130378.app158040.Radio71089.PlaylistManager.action.SAVE";

	// CANCEL intent
	public static final String ACTION_CANCEL = "net.mivorio.dev130378.app158040.Radio71089.PlaylistManager.action.CANCEL";
	
	// -------------------------------------------------------------------------       
	// Methods
	// ------------------------------------------------------------------------- 
	

	
	private void setStatus(PlaylistStatus status) {
		// The status is kept in the field for broadcasts and written with commit(), which writes
		// synchronously, so readStatus sees the new value once this returns.
		this.status = status;
		SharedPreferences preferences = 
			this.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(SP_STATUS, status.name());
				editor.commit();
			}
		}
	}
	private void broadcastError(String fileName,String currentPlaylistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so callers call setStatus before this to report the
		// right failure.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			errorIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (currentPlaylistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
		}
		sendBroadcast(errorIntent);
	}
	
	/**
	 * Loads and builds the Playlist if it isn't too stale, otherwise only
	 * sets the status.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;
		// Each load replaces the field, so CANCEL and onDestroy reach the loader that is currently
		// running.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the time spent loading does not count
				// toward the playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				// When cancelled, null is returned with status still LOADING; onHandleIntent sees
				// the cancel through loader.isCancelled.
				if (!loader.isCancelled()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					} else {
						// With maxAge 86400000, a timestamp 2 h old gives age 7200000 and FRESH,
						// while 25 h gives 90000000 and STALE; a timestamp in the future gives a
						// negative age and STALE unless maxAge is 0 or less.
						long age = now - loader.timestamp;
						if (maxAge <= 0 || 
								(age >= 0 && age <= maxAge)) {
							playlist = loader.createPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
						} else {
							setStatus(PlaylistStatus.STALE);
						}
					}
				}
			} catch (FileNotFoundException e) {
				// This catch comes before the IOException one because FileNotFoundException is a
				// subclass, so a missing file reports NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null 
				|| fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// A loader wrapping the playlist does the writing. With status SAVING, onDestroy
			// leaves it running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				// Not very likely and too hard to handle...
			} else {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, fileName);
					sendBroadcast(savedIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}
	static PlaylistStatus readStatus(ContextWrapper context) {
		// UNKNOWN is returned when no status has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = 
			context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(SP_STATUS)) {
				// SP_STATUS was set so it's valid now
				status = PlaylistStatus.valueOf(preferences.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	static boolean isLoading(ContextWrapper context) {
		// While the Service is doing something that takes a while
		// status will be set to LOADING (EXPANDING/SAVING)
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as loading.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// This is true both for SAVING and for EXPANDING.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
}
