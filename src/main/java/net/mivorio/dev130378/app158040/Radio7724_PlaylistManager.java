/*
 * Loads, expands and saves a playlist on the IntentService worker thread, keeping the current
 * playlist in a static field that other components read through getPlaylist and set through
 * setCurrentPlaylist. onHandleIntent dispatches on the action: LOAD reads a file through
 * PlaylistLoader and keeps it only if it is recent enough, EXPAND builds a fuller playlist from
 * four string-array resources, and SAVE writes the current playlist. Each step records a
 * PlaylistStatus both in a volatile field and in SharedPreferences, so the static status helpers
 * can query it, and each outcome is announced by a broadcast. CANCEL is caught in onStartCommand
 * on the main thread, which can flag the loader or expander that the worker thread is running.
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

import net.mivorio.dev130378.app158040.Playlist.PlaylistExpander;
import net.mivorio.dev130378.app158040.Playlist.PlaylistLoader;
import net.mivorio.dev130378.app158040.Playlist.PlaylistLoader.LoaderState;

public class Radio7724_PlaylistManager extends IntentService {
	/**
	 * Replaced by each load or save; onStartCommand and onDestroy read it from the main thread
	 * while the worker thread writes it, hence volatile.
	 */
	private volatile PlaylistLoader store;
	private volatile PlaylistExpander expander;
	/**
	 * Last status passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast send
	 * it as an extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by CANCEL and never cleared in this class, so a later LOAD or EXPAND handled by the
	 * same instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Shared by all instances; written on a successful LOAD or EXPAND and by setCurrentPlaylist,
	 * and read by EXPAND and SAVE.
	 */
	private static Playlist playlist;

	public Radio7724_PlaylistManager() {
		super("Radio7724_PlaylistManager");
	}

	static Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Returns null unless the file loads, the loader is neither cancelled nor still running, and
	 * the data is fresh; a cancelled or running loader leaves the status unchanged, so it stays
	 * LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		store = new PlaylistLoader();
		if (store != null) {
			try {
				// Taken before the load, so the age is measured from the start of the load.
				final long now = System.currentTimeMillis();
				store.load(this, filename);
				if (store.isCancelled() || store.isRunning()) {
					// Cancelled or still busy: nothing to build
				} else {
					final long age = now - store.timestamp;
					// Example: maxAge 86400000 and a timestamp 1000 ms before now give age 1000,
					// so the playlist is built; a maxAge of 0 or less skips the check, and a
					// timestamp later than now gives a negative age and STALE.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = store.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
	 * the stored string is not a constant name, but setStatus only writes name().
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = context.getSharedPreferences("net.mivorio.dev130378.app158040.Radio7724.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains("STATUS")) {
				status = PlaylistStatus.valueOf(sp.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Reads the status field, so callers set the failure status first to have the broadcast carry
	 * it.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		// Send error message
		final Intent i = new Intent();
		i.setAction("net.mivorio.dev130378.app158040.Radio7724.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			i.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			i.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(i);
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		Radio7724_PlaylistManager.playlist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException gives ERROR_SAVING plus an
	 * error broadcast; on success the early return skips that tail.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			store = new PlaylistLoader(playlist);
			if (store == null) {
				return;
			}
			try {
				store.save(this, filename);
				// Update status
				setStatus(PlaylistStatus.SAVED);
				// Broadcast updates
				final Intent i = new Intent();
				i.setAction("net.mivorio.dev130378.app158040.Radio7724.PlaylistManager.broadcast.PLAYLIST_SAVED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(i);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so the static getStatus sees the new value as soon as this
	 * returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences sp = getSharedPreferences("net.mivorio.dev130378.app158040.Radio7724.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			final SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left running so the write is not interrupted; otherwise a
		// running or pending loader is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (store != null && (store.isRunning() || store.isPending())) {
				store.state = LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("net.mivorio.dev130378.app158040.Radio7724.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms, which is 24 hours.
				final long maxAge =
						intent.getLongExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation can come from the flag, the loader or an expander left over
					// from an earlier EXPAND.
					if (cancelled || (store != null && store.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								final Intent i = new Intent();
								i.setAction("net.mivorio.dev130378.app158040.Radio7724.PlaylistManager.broadcast.PLAYLIST_LOADED");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// Published in the static field before the broadcast, so receivers
								// calling getPlaylist get the new list.
								Radio7724_PlaylistManager.playlist = playlist;
								i.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(i);
							}
						} else {
							final Intent i = new Intent();
							i.setAction("net.mivorio.dev130378.app158040.Radio7724.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if
							// the loader did not finish.
							i.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS", status.name());
							i.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(i);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("net.mivorio.dev130378.app158040.Radio7724.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				// A local copy, so a concurrent setCurrentPlaylist cannot change which list is
				// expanded.
				final Playlist listToExpand = playlist;
				if (listToExpand != null) {
					playlistId = listToExpand.id;
					// Each resource id defaults to 0; the caller must supply all four, because
					// getStringArray throws Resources.NotFoundException for an id it cannot find.
					final int filesResId =
							intent.getIntExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId =
							intent.getIntExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId =
							intent.getIntExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId =
							intent.getIntExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off; a null filename still lets the flag
					// through, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding =
							!("".equals(filename))
									&& intent.getBooleanExtra(
											"net.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// Expand it
					Playlist playlistEx = null;
					// Checked before any resources are read, so a cancelled request does no work.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, listToExpand.id);
						return;
					} else if (listToExpand != null) {
						final Resources res = getResources();
						if (res != null) {
							expander =
									new PlaylistExpander(listToExpand.id, listToExpand.title);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions =
										res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = listToExpand.description;
								expander.copyright = listToExpand.copyright;
								expander.author = listToExpand.author;
								expander.imageUrl = listToExpand.imageUrl;
								// build() produces the expanded Playlist that replaces the current
								// one below.
								playlistEx =
										expander.expand(files, titles, descriptions, trackTypes)
												.build();
							}
						}
					}
					// Cancellation is checked before success, so the result of a cancelled
					// expander is discarded.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlistEx != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlistEx != null) {
							final Intent i = new Intent();
							i.setAction("net.mivorio.dev130378.app158040.Radio7724.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers see the expanded list.
							Radio7724_PlaylistManager.playlist = playlistEx;
							i.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.PLAYLIST_ID", playlistEx.id);
							sendBroadcast(i);
						}
						if (saveAfterExpanding) {
							// Runs after the EXPANDED broadcast, so the status moves on to SAVED
							// or ERROR_SAVING afterwards.
							savePlaylist(playlistEx, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("net.mivorio.dev130378.app158040.Radio7724.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is currently in the static field.
				savePlaylist(playlist, intent.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME"));
			} else if ("net.mivorio.dev130378.app158040.Radio7724.PlaylistManager.action.CANCEL".equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread before the intent is queued, so it can cancel work the worker
		// thread is already doing; the CANCEL intent is still passed to super and later does
		// nothing in onHandleIntent.
		if (intent != null && "net.mivorio.dev130378.app158040.Radio7724.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (store != null) {
				store.state = LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
