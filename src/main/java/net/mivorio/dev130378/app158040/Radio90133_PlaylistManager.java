/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and keeps the resulting playlist in a static field that other classes read
 * through getPlaylist and replace through setPlaylist. Each step records a PlaylistStatus both in
 * a field and in private SharedPreferences, so readStatus, isLoading, isExpanding and isSaving can
 * report progress from any context even when the service is not running. Results go out as
 * default-category broadcasts. Cancel intents are intercepted in onStartCommand on the main
 * thread, so they can stop a load or expansion that is already running. Expanding works from
 * currentPlaylist, so it needs a prior successful load or setPlaylist call.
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

public class Radio90133_PlaylistManager extends IntentService {
	// Actions
	private static final String ACTION_LOAD = "net.mivorio.dev130378.app158040.Radio90133.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "net.mivorio.dev130378.app158040.Radio90133.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "net.mivorio.dev130378.app158040.Radio90133.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "net.mivorio.dev130378.app158040.Radio90133.PlaylistManager.action.CANCEL";
	// Extras
	private static final String EXTRA_FILENAME = "net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES = "net.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES = "net.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS = "net.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES = "net.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev130378.app158040.PlaylistManager.extra.PLAYLIST_ID";
	// Preferences
	private static final String PREFERENCES = "net.mivorio.dev130378.app158040.Radio90133.PlaylistManager";
	// Shared Preference Keys
	private static final String STATUS = "STATUS";
	// Broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev130378.app158040.Radio90133.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Receivers tell outcomes apart by action; NOT_LOADED and ERROR also carry the status name in
	 * EXTRA_STATUS.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev130378.app158040.Radio90133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev130378.app158040.Radio90133.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev130378.app158040.Radio90133.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "net.mivorio.dev130378.app158040.Radio90133.PlaylistManager.broadcast.ERROR";
	// Members
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent and never cleared, so it stays set for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so the playlist stays reachable after the service stops; only a successful load, a
	 * successful expand or setPlaylist replaces it.
	 */
	private static Playlist currentPlaylist;
	// Constructors
	public Radio90133_PlaylistManager() {
		super("Radio90133_PlaylistManager");
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only when the load neither failed nor was cancelled and the saved copy is
	 * within maxAge; otherwise it returns null with the status set to STALE, NOT_FOUND or
	 * ERROR_LOADING. On cancellation the status is left unchanged so the caller can detect it.
	 * Example: with maxAge 86,400,000 and a file saved 7,200,000 ms ago, age is within range and
	 * the status becomes FRESH.
	 */
	private Playlist loadPlaylist(String filename, final long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the time spent reading does not count toward the age.
				final long millisecs = System.currentTimeMillis();
				loader.load(this, filename);
				if (!(loader.isCancelled() || loader.hasFailed())) {
					// A maxAge of zero or less accepts a saved playlist of any age
					final long age = millisecs - loader.timestamp;
					// A timestamp later than now gives a negative age, which counts as STALE just
					// like one older than maxAge.
					if (maxAge <= 0 || !(age < 0 || age > maxAge)) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else
						setStatus(PlaylistStatus.STALE);
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnf) {
				// FileNotFoundException is caught before IOException because it is a subclass; a
				// missing file therefore reports NOT_FOUND rather than a loading error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has ever been stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS))
			playlistStatus = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		return playlistStatus;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, because an expansion can end
	 * with a save.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		final PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		final PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * The current status name tells receivers which failure occurred; filename and playlist id are
	 * added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(errorIntent);
	}

	static void setPlaylist(Playlist playlist) {
	     currentPlaylist = playlist;
	}

	/**
	 * Rejects a null playlist and a null or empty filename with ERROR_SAVING. Otherwise it writes
	 * through a loader wrapped around the playlist and broadcasts SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing loader lets onDestroy see this save, and onDestroy leaves it running while
			// the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent saveIntent = new Intent();
					saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
					saveIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(saveIntent);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
		}
	}

	/**
	 * Uses commit, which writes synchronously, so readStatus sees the new value before any
	 * broadcast that follows.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences preferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onDestroy() {
		// Pending or running loads and expansions are cancelled when the service is destroyed; a
		// save in progress is not.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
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
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maxAge is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Checked after loading because loadPlaylist leaves the status unchanged on
					// cancellation. A cancel from the flag, the loader or the expander reports
					// CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// The status sent here is STALE, NOT_FOUND or ERROR_LOADING, whichever
						// loadPlaylist set.
						if (playlist == null) {
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedIntent.putExtra(EXTRA_STATUS, status.name());
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(loadedIntent);
						} else {
							if (playlist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before broadcasting so receivers calling getPlaylist see
								// the new playlist.
								currentPlaylist = playlist;
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(loadedIntent);
							}
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist unexpandedPlaylist = currentPlaylist;
				Playlist newPlaylist = null;
				if (unexpandedPlaylist != null) {
					final String pid = unexpandedPlaylist.id;
					// These are string-array resource ids; the default 0 is not a valid resource,
					// so callers must supply all four.
					final int filesId = intent.getIntExtra(EXTRA_FILES, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS, 0);
					final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// A cancel that arrived before expansion skips the expansion and reports it at
					// once.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
					} else if (unexpandedPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesId);
								final String[] titles = resources.getStringArray(titlesId);
								final String[] descriptions = resources.getStringArray(descriptionsId);
								final String[] trackTypes = resources.getStringArray(trackTypesId);
								expander.description = unexpandedPlaylist.description;
								expander.imageUrl = unexpandedPlaylist.imageUrl;
								expander.author = unexpandedPlaylist.author;
								expander.copyright = unexpandedPlaylist.copyright;
								newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Order matters: an early cancel was already broadcast, so only a cancel
					// during expansion, then success, then failure are reported below.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// The cancel was already reported before expanding.
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, pid);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is replaced before broadcasting, and the save comes
							// afterwards, so EXPANDED is sent before SAVED.
							currentPlaylist = newPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							sendBroadcast(expandedIntent);
						}
						if (save)
							savePlaylist(newPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String)null, pid);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}
		
}
