/*
 * A background IntentService that loads a playlist from a file, expands it from string-array
 * resources and saves it, taking one queued intent at a time on its worker thread. Each step
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences, so other
 * components can poll it through readStatus and the is* helpers, and each outcome is announced by
 * a broadcast carrying the status name, file name or playlist id. The loaded or expanded playlist
 * lives in a static field that later EXPAND and SAVE commands read, so a LOAD has to succeed
 * first. A CANCEL intent is acted on in onStartCommand on the main thread, where it flags the
 * running loader or expander and stops the service.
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

/**
 * An {@link IntentService} that loads, expands and saves playlists on a separate handler thread.
 */
public class Radio83830_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance of the service and by callers of the static accessors; null until a
	 * load succeeds or setCurrentPlaylist is called.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Preferences file that setStatus writes and readStatus reads, which lets other threads and
	 * components see the status without binding to the service.
	 */
	private static final String PREFS_NAME = "net.mivorio.dev130378.app158040.Radio83830.PlaylistManager";

	private static final String KEY_STATUS = "STATUS";

	/**
	 * For broadcast
	 */
	private static final String INTENT_BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev130378.app158040.Radio83830.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * For broadcast
	 */
	private static final String INTENT_BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev130378.app158040.Radio83830.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * For broadcast
	 */
	private static final String INTENT_BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev130378.app158040.Radio83830.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * For broadcast
	 */
	private static final String INTENT_BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev130378.app158040.Radio83830.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * For error broadcast
	 */
	private static final String INTENT_BROADCAST_PLAYLIST_ERROR = "net.mivorio.dev130378.app158040.Radio83830.PlaylistManager.broadcast.ERROR";

	/**
	 * Commands accepted by this service.
	 */
	private static final String ACTION_EXPAND = "net.mivorio.dev130378.app158040.Radio83830.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD = "net.mivorio.dev130378.app158040.Radio83830.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "net.mivorio.dev130378.app158040.Radio83830.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "net.mivorio.dev130378.app158040.Radio83830.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_FILENAME = "net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME";

	/**
	 * Maximum accepted age of a loaded file; when absent, the LOAD handler uses one day, and zero
	 * or a negative value turns the age check off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Honoured only when the file name extra is not the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Status name sent with broadcasts.
	 */
	private static final String EXTRA_STATUS = "net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS";

	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev130378.app158040.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Written on the main thread in onStartCommand and read on the worker thread in
	 * onHandleIntent, so it has to be volatile.
	 */
	private volatile boolean cancelRequested;

	/**
	 * Holds the loader of the latest load or save, replaced on each call, so onDestroy and
	 * onStartCommand can mark it cancelled from another thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFileIo;

	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * In-memory copy of the last status, which the broadcasts put into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio83830_PlaylistManager() {
		super("Radio83830_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the load was neither cancelled nor failed and the file is not
	 * too old. For example, with a limit of 86,400,000 ms and a timestamp 90,000,000 ms in the
	 * past, the age exceeds the limit, so the status becomes STALE and null is returned; a
	 * timestamp in the future gives a negative age and is also treated as stale.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
		Playlist playlist = null; // default to NOK

		playlistFileIo = new Playlist.PlaylistLoader();
		if (playlistFileIo != null) {
			try {
				// Taken before the load, so the age is measured from the moment loading started.
				long nowMillisseconds = System.currentTimeMillis();
				playlistFileIo.load(this, fileName);
				// A cancelled load leaves the status at LOADING and returns null; a failed load sets
				// ERROR_LOADING and returns null.
				if ((!playlistFileIo.isCancelled()) && (!playlistFileIo.hasFailed())) {
					long playlistAge = nowMillisseconds - playlistFileIo.timestamp;
					if ((maxAgeMilliseconds > 0) && ((playlistAge < 0) || (playlistAge > maxAgeMilliseconds))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFileIo.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistFileIo.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnf) {
				// Caught before IOException because FileNotFoundException is a subclass of it;
				// otherwise a missing file would be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
	 * if the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences playlistManagerState = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (playlistManagerState != null) {
			// Use playlist status
			if (playlistManagerState.contains(KEY_STATUS)) {
				String playlistStatusName = playlistManagerState.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				currentStatus = PlaylistStatus.valueOf(playlistStatusName);
			}
		}
		return currentStatus;
	}

	/**
	 * Receivers must cope with the file name and playlist id extras being absent, because each is
	 * added only when it is non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(INTENT_BROADCAST_PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio83830_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * A null playlist or a null or empty file name goes straight to ERROR_SAVING plus an error
	 * broadcast. A successful save returns early after the SAVED broadcast, while an IOException
	 * falls through to the same error path.
	 */
	private void savePlaylist(Playlist playlist, String fileNameOfSave) {
		if ((playlist != null) && (fileNameOfSave != null) && (!"".equals(fileNameOfSave))) {
			setStatus(PlaylistStatus.SAVING);
			playlistFileIo = new Playlist.PlaylistLoader(playlist);
			if (playlistFileIo == null) {
				return;
			}
			try {
				playlistFileIo.save(this, fileNameOfSave);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(INTENT_BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, fileNameOfSave);
				sendBroadcast(broadcastIntent);
				return; // OK
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileNameOfSave, null);
	}

	/**
	 * commit writes synchronously, so a readStatus on another thread sees the new value once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		// Use playlist status
		this.status = status;
		SharedPreferences playlistManagerState = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (playlistManagerState != null) {
			SharedPreferences.Editor prefEditor = playlistManagerState.edit();
			if (prefEditor != null) {
				prefEditor.putString(KEY_STATUS, status.name());
				prefEditor.commit();
			}
		}
	}

	@SuppressWarnings("unused")
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	@SuppressWarnings("unused")
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * The loader is left alone while a save is in progress, so that the save can finish; any
	 * pending or running loader or expander is cancelled.
	 */
	@Override
	public void onDestroy() {
		if ((status != PlaylistStatus.SAVING) && (playlistFileIo != null)) {
			if (playlistFileIo.isPending() || playlistFileIo.isRunning()) {
				playlistFileIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		// Must be last call.
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 24 × 60 × 60 × 1000 = 86,400,000 ms.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L); // 1 day default
				if ((filename != null) && (!"".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// An expander cancelled during an earlier EXPAND handled by this same instance
					// also makes this load count as cancelled.
					if (cancelRequested
							|| ((playlistFileIo != null) && playlistFileIo.isCancelled())
							|| ((playlistExpander != null) && playlistExpander.isCancelled())) {
						// A playlist loaded while cancel was requested is not used.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// Got it
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(INTENT_BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Radio83830_PlaylistManager.setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}

					} else {
						// Something went wrong
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(INTENT_BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// At this point the status is whatever loadPlaylist left: STALE,
						// NOT_FOUND, ERROR_LOADING, or LOADING when the loader was cancelled.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					// Reached when the file name extra is missing or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Snapshot of the static field, so a concurrent setCurrentPlaylist cannot swap the
				// playlist mid-expansion.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistName = playlist.id;
					// Each of the four resource ids must be supplied; an absent extra yields 0,
					// and getStringArray throws Resources.NotFoundException for an id that does
					// not exist.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int mediaTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing file name is null, and !"".equals(null) is true, so the flag can
					// still be set; savePlaylist then rejects the null name and reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					// Checked before any resources are read, so a cancel that arrives first skips
					// the work entirely.
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (playlistExpander != null) {
									String[] audioFiles = resources.getStringArray(filesResId);
									String[] audioTitles = resources.getStringArray(titlesResId);
									String[] audioDescriptions = resources.getStringArray(descriptionsResId);
									String[] audioTypes = resources.getStringArray(mediaTypesResId);

									// The expander is built from only the id and title, so the
									// remaining metadata is copied over to keep it on the expanded
									// playlist.
									playlistExpander.description = playlist.description;
									playlistExpander.author = playlist.author;
									playlistExpander.category = playlist.category;
									playlistExpander.imageUrl = playlist.imageUrl;
									expandedPlaylist = playlistExpander.expand(audioFiles, audioTitles, audioDescriptions, audioTypes).build();
								}
							}
						}
					}
					// Cancellation is tested before success, so a cancelled expander reports
					// CANCELLED_EXPANDING even if it returned a playlist.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistName);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// The expanded broadcast is sent before an optional save.
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(INTENT_BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Radio83830_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						// Runs on the same worker thread, so the status moves from EXPANDED
						// through SAVING to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again only when its arguments are valid; otherwise the
				// status jumps to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches a load or
		// expansion that is already running on the worker thread.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelRequested = true;
			if (playlistFileIo != null) {
				playlistFileIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}

			// Stop right away instead of queuing the cancel command.
			stopSelf();
		}

		// Cancel intents are passed on too, so they are queued and reach onHandleIntent, where the
		// ACTION_CANCEL branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
