/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: loading a cached
 * playlist file with an age check, expanding the loaded playlist from string-array resources, and
 * saving it to a file. Results go out as default-category broadcasts carrying a filename, playlist
 * id or status name. The static loadedPlaylist is the shared hand-off: LOAD and EXPAND replace it,
 * and EXPAND and SAVE read it. Every status change is also persisted to private preferences so
 * static helpers can check progress from any context. CANCEL is acted on in onStartCommand on the
 * main thread, while earlier work may still be running in onHandleIntent.
 */
package net.mivorio.dev130378.app158040;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio71092_PlaylistManager extends IntentService {

	/**
	 * Name of the private preferences file where setStatus persists the STATUS key that readStatus
	 * reads back.
	 */
	private static final String PREFS = "net.mivorio.dev130378.app158040.Radio71092.PlaylistManager";

	/*
	 * Intent actions, broadcasts & extras
	 */

	private static final String EXTRA_STATUS = "net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS";
	/**
	 * FILENAME is read by LOAD, EXPAND and SAVE and echoed in result broadcasts; PLAYLIST_ID and
	 * STATUS are only written into outgoing broadcasts.
	 */
	private static final String EXTRA_FILENAME = "net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev130378.app158040.PlaylistManager.extra.PLAYLIST_ID";

	private static final String ACTION_EXPAND = "net.mivorio.dev130378.app158040.Radio71092.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD = "net.mivorio.dev130378.app158040.Radio71092.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "net.mivorio.dev130378.app158040.Radio71092.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "net.mivorio.dev130378.app158040.Radio71092.PlaylistManager.action.CANCEL";

	/**
	 * Cancellations and failures share BROADCAST_ERROR and are told apart by the EXTRA_STATUS
	 * value; a load that ends with no playlist uses PLAYLIST_NOT_LOADED instead.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev130378.app158040.Radio71092.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "net.mivorio.dev130378.app158040.Radio71092.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev130378.app158040.Radio71092.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev130378.app158040.Radio71092.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev130378.app158040.Radio71092.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/*
	 * Contant defaults
	 */

	private static final long DEFAULT_MAX_CACHED_PLAYLIST_AGE_IN_MILLISECS = 1000 * 60 * 60 * 24; // 1 day

	/*
	 * Members
	 */

	private static Playlist loadedPlaylist;

	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile.
	 */
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the last status set; broadcasts read this field, not the preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The current expander and loader are kept in fields so onStartCommand and onDestroy can
	 * cancel whichever job the worker thread is running.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader playlistIo;


	/*
	 * Initialization
	 */

	public Radio71092_PlaylistManager() {
		// The name labels the worker thread that IntentService creates to run onHandleIntent.
		super("Radio71092_PlaylistManager");
	}


	/*
	 * Internal/utility methods
	 */

	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
		// Returns a playlist only for a fresh load; otherwise it returns null and leaves the
		// reason in status (STALE, NOT_FOUND or ERROR_LOADING). A cancelled load leaves status
		// unchanged.
		Playlist playlist = null;
		playlistIo = new Playlist.PlaylistLoader();
		if (playlistIo != null) {
			try {
				// The time is taken before the load, so the file's read time is not counted in its
				// age.
				long now = System.currentTimeMillis();
				playlistIo.load(this, filename);
				if (!playlistIo.isCancelled() && !playlistIo.hasFailed()) {
					long age = now - playlistIo.timestamp;
					// A limit of zero or less disables the check, and a negative age (a timestamp
					// in the future) also counts as stale. Example: with the one-day default of
					// 86,400,000 ms, a file stamped 90,000,000 ms before now exceeds the limit, so
					// the result is STALE and null.
					if (maxAgeInMillisecs > 0 && (age < 0 || age > maxAgeInMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {

						playlist = playlistIo.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistIo.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This catch comes before the IOException catch because FileNotFoundException is a
				// subclass; a missing file gets its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Broadcasts PLAYLIST_SAVED on success. A null playlist, a null or empty filename, or an
	 * IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			// SAVING is set before the write so onDestroy leaves this loader running and
			// isSavingOrExpanding reports true.
			setStatus(PlaylistStatus.SAVING);
			playlistIo = new Playlist.PlaylistLoader(playlist);
			if (playlistIo == null) {
				return;
			}
			try {
				playlistIo.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);
				// Returning here keeps the success path out of the error handling below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets the field first, then commits synchronously, so readStatus called afterwards from any
	 * component sees the same value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the current status into the extra, so callers must call setStatus first. Filename and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}


	/*
	 * Getters/setters
	 */

	static PlaylistStatus readStatus(ContextWrapper context) {
		// Falls back to UNKNOWN when nothing has been persisted yet; a stored string that is not a
		// PlaylistStatus name makes valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * These helpers read the persisted status, so callers need only a context, not a handle to the
	 * running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * The static field outlives a single service instance and is shared with every caller in the
	 * process.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}


	/*
	 * Overrides
	 */

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Cancel an active loader unless a save is in progress
		if (status != PlaylistStatus.SAVING && playlistIo != null && (playlistIo.isPending() || playlistIo.isRunning())) {
			playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Each branch first sets an in-progress status, then reports its outcome through a final
	 * status and a broadcast.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the limit is one day; passing zero or a negative value
				// accepts a cached file of any age.
				long maxCachedPlaylistAgeInMilliseconds = intent.getLongExtra(
						"net.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DEFAULT_MAX_CACHED_PLAYLIST_AGE_IN_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxCachedPlaylistAgeInMilliseconds);
					// Cancellation is checked after the load returns, through the service flag or
					// either job's own state, and takes priority over any playlist that was
					// produced.
					if (cancelled || playlistIo != null && playlistIo.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						//PlaylistLoaded
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is published before the broadcast so receivers can
							// fetch it with getLoadedPlaylist.
							loadedPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					} else {
						//Playlist Not Loaded
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING, so receivers can tell why nothing was loaded.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				} else {
					// A null or empty filename is rejected before any file access.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works on the playlist left by an earlier LOAD, EXPAND or setLoadedPlaylist; if
				// there is none, it fails at once with ERROR_EXPANDING and no id.
				Playlist playlist = loadedPlaylist;
				if (playlist != null) {
					Playlist newPlaylist = null;
					String playlistId = playlist.id;
					// Each id is passed straight to getStringArray, so each extra must name a
					// string-array resource.
					int filesResId = intent.getIntExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID", 0);
					int namesResId = intent.getIntExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename blocks the save here, because "".equals(null) is
					// false. A null filename passes this check and then makes savePlaylist report
					// ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename)
							&& intent.getBooleanExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						Resources res = getResources();
						if (res != null) {
							// The expander takes the source id and title, the remaining metadata
							// is copied onto it below, and the tracks come from the four arrays.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] names = res.getStringArray(namesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;
								expander.infoUrl = playlist.infoUrl;
								newPlaylist = expander
										.expand(files, names, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that arrives during expansion is checked before the result, so any
					// built playlist is discarded.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = newPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) {
							// If this save fails, status becomes ERROR_SAVING after EXPANDED has
							// already been broadcast.
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is currently shared; if none is loaded, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so CANCEL can reach
	 * work already in progress. The CANCEL intent is still passed to IntentService afterwards.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistIo != null) {
					playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
