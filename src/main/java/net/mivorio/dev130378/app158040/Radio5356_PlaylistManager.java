/*
 * Runs playlist loading, expanding and saving as background work, one intent at a time on the
 * IntentService worker thread, and reports each outcome by broadcast. The playlist being worked on
 * lives in the static currentPlaylist: a successful LOAD or EXPAND replaces it, and SAVE writes it
 * out. Every status change goes through setStatus, which also stores the status in private shared
 * preferences, so the static getStatus helpers can read progress from any context. A CANCEL intent
 * is handled in onStartCommand on the main thread, which flags the running loader or expander;
 * when CANCEL later reaches the queue, its branch does nothing.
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

public class Radio5356_PlaylistManager extends IntentService {
	public Radio5356_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Radio5356_PlaylistManager");
	}

	/**
	 * The currently active playlist, if any.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist()
	{
		// Static, so it is shared by every service instance and caller in the process; null until
		// a LOAD or EXPAND succeeds or setCurrentPlaylist stores one.
		return currentPlaylist;
	}

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing resets it, so once set it holds for the rest of this service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Each load, save or expand replaces these, so onStartCommand and onDestroy can reach
	 * whichever job is running.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * In-memory copy of the last status. broadcastError and the PLAYLIST_NOT_LOADED broadcast send
	 * this value, so the setStatus describing an outcome must come before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Returns a playlist only when the load succeeds and the file is fresh; otherwise it returns
	 * null with the status set. A cancelled load that has not failed leaves the status unchanged,
	 * and the caller reports it.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so the time spent reading the file does not count toward
				// the age.
				final long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// Nothing to return.
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// With the default max age of 86400000 ms, a file stamped 2 hours ago gives
					// ageMillis 7200000 and loads as FRESH, while one stamped 25 hours ago gives
					// 90000000 and is STALE, returning null. A maxAgeMillis of zero or less skips
					// the check.
					final long ageMillis = currentTimeMillis - loader.timestamp;
					// A saved playlist is stale when it is older than the allowed age or dated in the future.
					if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (final FileNotFoundException e) {
				// Caught before IOException, its superclass, so a missing file reports NOT_FOUND
				// rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the same file and key that setStatus writes, so it sees the last stored status even
	 * after the service has stopped; UNKNOWN when nothing was ever stored.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences("net.mivorio.dev130378.app158040.Radio5356.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * The filename and playlist id extras are added only when non-null, so receivers must allow
	 * for either being absent.
	 */
	private void broadcastError(final String filename, final String expandingPlaylistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("net.mivorio.dev130378.app158040.Radio5356.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", filename);
		}
		if (expandingPlaylistId != null) {
			broadcastIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.PLAYLIST_ID", expandingPlaylistId);
		}
		sendBroadcast(broadcastIntent);
	}

	/**
	 * SAVE and EXPAND both act on whatever this last stored.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, or a null or empty filename, falls through to ERROR_SAVING, as does an
		// IOException from save; only a completed save broadcasts PLAYLIST_SAVED.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("net.mivorio.dev130378.app158040.Radio5356.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
				// Returns here so the error path below runs only on failure.
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences("net.mivorio.dev130378.app158040.Radio5356.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the new status is stored before any following
				// broadcast lets a receiver call getStatus.
				editor.commit();
			}
		}
	}

	static boolean isExpanding(final ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * EXPAND can end in a save when SAVE_AFTER_EXPANDING is set, so EXPANDING counts here too.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * A loader is flagged cancelled only while it is pending or running and the status is not
	 * SAVING, so a save in progress is left to finish; a pending or running expander is always
	 * cancelled.
	 */
	@Override
	public void onDestroy() {
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread and dispatches on the action; a null intent, an unknown action and
	 * CANCEL do nothing here.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("net.mivorio.dev130378.app158040.Radio5356.PlaylistManager.action.LOAD".equals(action)) {
				// Set first so isLoadingOrExpanding reports the load while it runs.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME");

				// The default of 86400000 ms is 24 hours.
				final long maxAge = intent.getLongExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((filename != null) && (filename.length() > 0)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);

					// A CANCEL during the load sets cancelled and flags the loader, so even a
					// playlist that was read is discarded and CANCELLED_LOADING is reported.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("net.mivorio.dev130378.app158040.Radio5356.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced only on a successful,
								// uncancelled load.
								currentPlaylist = playlist;
								broadcastIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							// Broadcast PLAYLIST_NOT_LOADED
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("net.mivorio.dev130378.app158040.Radio5356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist set, such as NOT_FOUND, STALE or
							// ERROR_LOADING, so receivers can tell the causes apart.
							broadcastIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
				} else {
					// Reached when the filename extra is missing or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("net.mivorio.dev130378.app158040.Radio5356.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expands whatever playlist the last LOAD, EXPAND or setCurrentPlaylist left.
				final Playlist playlist = Radio5356_PlaylistManager.currentPlaylist;
				Playlist expandedPlaylist = null;
				boolean savePlaylist = false;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					// Get the resource IDs from the intent.
					final int filesResId = intent.getIntExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID", 0);
					// Missing extras default to 0, which is not a valid resource id, so all four
					// must be supplied for getStringArray to find the arrays.
					final int titlesResId = intent.getIntExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME");
					// A missing filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					if (!"".equals(filename) && intent.getBooleanExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
						savePlaylist = true;
					}
					// Checked before any work, so a CANCEL that came in while this intent was
					// queued stops it without expanding.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources res = getResources();
						if (res != null) {
							// Stored in the field before expand runs, so a CANCEL arriving
							// meanwhile can reach it through onStartCommand.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								expander.description = playlist.description;
								expander.infoUrl = playlist.infoUrl;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation takes precedence, even when expand returned a playlist.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("net.mivorio.dev130378.app158040.Radio5356.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast, so receivers calling getCurrentPlaylist
						// see the expanded one.
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						sendBroadcast(broadcastIntent);
						if (savePlaylist) {
							// Runs after the EXPANDED broadcast, so the stored status moves on
							// from EXPANDED to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No current playlist exists to expand, so no playlist id is sent.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("net.mivorio.dev130378.app158040.Radio5356.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist sets SAVING again when its arguments pass, or ERROR_SAVING when
				// they do not.
				savePlaylist(Radio5356_PlaylistManager.currentPlaylist, intent.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME"));
			} else if ("net.mivorio.dev130378.app158040.Radio5356.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so CANCEL can interrupt the running job,
	 * which onHandleIntent cannot do because it takes intents one after another. super still
	 * queues the intent.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if ((intent != null) && "net.mivorio.dev130378.app158040.Radio5356.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
