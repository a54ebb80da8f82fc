/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a saved playlist
 * from a file, expanding the current playlist from string-array resources, and saving it to a
 * file. Each job records its progress through setStatus, which writes a PlaylistStatus to both a
 * volatile field and shared preferences, so other components can poll it through the static
 * readStatus helpers. Each job reports its outcome by broadcasting an intent that carries the
 * filename or playlist id. A loaded or expanded result is kept in the static currentPlaylist,
 * which EXPAND and SAVE read, so a LOAD or a setCurrentPlaylist call must come first. CANCEL is
 * acted on immediately in onStartCommand by flagging the running loader or expander.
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

public class Radio136594_PlaylistManager extends IntentService {

	public static final String ACTION_LOAD   = "net.mivorio.dev130378.app158040.Radio136594.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "net.mivorio.dev130378.app158040.Radio136594.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE   = "net.mivorio.dev130378.app158040.Radio136594.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "net.mivorio.dev130378.app158040.Radio136594.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_ACTION_PLAYLIST_LOADED     = "net.mivorio.dev130378.app158040.Radio136594.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "net.mivorio.dev130378.app158040.Radio136594.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED   = "net.mivorio.dev130378.app158040.Radio136594.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED      = "net.mivorio.dev130378.app158040.Radio136594.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ACTION_ERROR               = "net.mivorio.dev130378.app158040.Radio136594.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME               = "net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID            = "net.mivorio.dev130378.app158040.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS                 = "net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID           = "net.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID          = "net.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID    = "net.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID     = "net.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING   = "net.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS      = "net.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String PREFS_FILE_NAME = "net.mivorio.dev130378.app158040.Radio136594.PlaylistManager";
	public static final String PREF_STATUS     = "STATUS";

	/**
	 * Static, so it outlives a single service instance while the process lives. LOAD and EXPAND
	 * write it on the worker thread; EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These are volatile because onStartCommand and onDestroy write them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean                   cancelRequested = false;
	/**
	 * Mirrors the last value passed to setStatus and supplies EXTRA_STATUS for error and
	 * not-loaded broadcasts.
	 */
	private volatile PlaylistStatus            status          = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader   playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	/************************************************************************************/
	/*  Load a playlist from a file.  If the file is too old, return null               */
	/************************************************************************************/

	private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillis) {
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so the age is measured from when the request
				// started.
				long currTime = System.currentTimeMillis();

				playlistLoader.load(this, filename);
				// If the load was cancelled without failing, the status stays LOADING and null is
				// returned; onHandleIntent then detects the cancellation itself.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					// Loading was interrupted
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long playlistAge = currTime - playlistLoader.timestamp;
					// A max age of zero or less turns off the age check. A negative age (a
					// timestamp in the future) counts as stale. For example, with a max of
					// 86400000 and a timestamp two days old, the age is 172800000, which exceeds
					// the max, so the result is STALE and null.
					if (maxPlaylistAgeMillis <= 0 || (playlistAge >= 0 && playlistAge <= maxPlaylistAgeMillis)) {
						result = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// NOT_FOUND is carried in the NOT_LOADED broadcast, so receivers can tell a
				// missing file from a stale one.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Reads the status from preferences rather than from the field, so callers need only a context
	 * and no service instance. It returns UNKNOWN when nothing has been stored; a stored name that
	 * matches no constant would make valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * The status is taken from the field, so setStatus must be called before this method.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)    intent.putExtra(EXTRA_FILENAME,    filename);
		if (playlist_id != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		sendBroadcast(intent);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING and the error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intent);
					// Success returns early. An IOException falls through to the error path below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is set first, then the preferences. commit writes synchronously, so readStatus in
	 * another component sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences settings = getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}

	public Radio136594_PlaylistManager() {
		super("Radio136594_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// The loader is left running while SAVING, so a save already in progress is not cut off
		// when the service is destroyed.
		if (status != PlaylistStatus.SAVING &&
			playlistLoader != null &&
			(playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null &&
			(playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here because onStartCommand runs at once on the main thread, while
		// onHandleIntent only reaches queued intents after the current one finishes.
		// cancelRequested is never reset, so later intents handled by this instance also report
		// cancellation.
		if (intent != null &&
			ACTION_CANCEL.equals(intent.getAction())) {
			cancelRequested = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still passed on and queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age: one day
				long maxPlaylistAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMillis);
					// Cancellation is checked before success, so a playlist that finished loading
					// just as CANCEL arrived is discarded. playlistExpander may still hold the
					// expander from an earlier EXPAND handled by this instance.
					if (cancelRequested ||
						(playlistLoader   != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// Load Successful
							Intent intentLoaded = new Intent();
							intentLoaded.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
							intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// Only a successful load replaces currentPlaylist; the failure paths
							// leave the previous playlist in place.
							currentPlaylist = playlist;
							intentLoaded.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(intentLoaded);
						}
					} else {
						// Unable to get playlist
						Intent intentNotLoaded = new Intent();
						intentNotLoaded.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
						intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is NOT_FOUND, STALE or ERROR_LOADING from loadPlaylist,
						// or LOADING if the loader was cancelled without failing.
						intentNotLoaded.putExtra(EXTRA_STATUS, status.name());
						intentNotLoaded.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(intentNotLoaded);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// EXPAND works on whatever playlist the last LOAD, EXPAND or setCurrentPlaylist
				// left behind.
				playlist = currentPlaylist;
				if (playlist != null) {
					final String playlist_id = playlist.id;
					// A missing resource-id extra defaults to 0, which getStringArray cannot
					// resolve, so all four extras must be supplied.
					int files_res_id         = intent.getIntExtra(EXTRA_FILES_RES_ID,         0);
					int titles_res_id        = intent.getIntExtra(EXTRA_TITLES_RES_ID,        0);
					int descriptions_res_id  = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,  0);
					int track_types_res_id   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,   0);
					final String filename           = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving. A null filename passes this check, but
					// savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean save_after_expanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// playlist is set to null here, so the expansion below is skipped. The check
					// at the end then sees CANCELLED_EXPANDING already set and does not broadcast
					// a second time.
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null) {
								String[] files         = res.getStringArray(files_res_id);
								String[] titles        = res.getStringArray(titles_res_id);
								String[] descriptions  = res.getStringArray(descriptions_res_id);
								String[] track_types   = res.getStringArray(track_types_res_id);

								// The expander is built with only the id and title, so the
								// remaining metadata is copied over from the source playlist.
								playlistExpander.author     = playlist.author;
								playlistExpander.infoUrl    = playlist.infoUrl;
								playlistExpander.description = playlist.description;
								playlistExpander.imageUrl   = playlist.imageUrl;
								playlist = playlistExpander.expand(files,
															  titles,
															  descriptions,
															  track_types)
														.build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}

					// Checked again after expanding, because a CANCEL can arrive while expand
					// runs.
					if (cancelRequested || (playlistExpander != null && playlistExpander.isCancelled())) {
						if (status != PlaylistStatus.CANCELLED_EXPANDING) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlist_id);
						}
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							// Expand Successful
							Intent intentExpanded = new Intent();
							intentExpanded.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
							intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the source, so a later SAVE or EXPAND
							// works on the expanded version.
							currentPlaylist = playlist;
							intentExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(intentExpanded);
						}
						// The save runs after the EXPANDED broadcast, so receivers hear about the
						// expansion before the SAVED or error broadcast.
						if (save_after_expanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						// Unable to get playlist
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
					}
				} else {
					// Unable to get playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself; this earlier call makes the status
				// visible even if the arguments are then rejected.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here; cancelling is handled in onStartCommand.
			}
		}
	}
}
