/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome by broadcast. A CANCEL intent is caught early in onStartCommand
 * on the main thread, so it can flag the loader or expander that the worker is using at that
 * moment. Every status change is written to SharedPreferences, so the static getters can read it
 * from other components without binding to the service. The static currentPlaylist links the
 * actions: LOAD and EXPAND replace it, and EXPAND and SAVE read it.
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

public class Radio136598_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent assigns it on the worker. Each load and each save replaces it.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * In-memory copy of the persisted status. Broadcasts take their STATUS extra from this value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a service instance and is shared with callers of getCurrentPlaylist
	 * and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set by CANCEL and never cleared, so it stays true for the rest of this service instance's
	 * life.
	 */
	private volatile boolean cancelled;

	/**
	 * Returns UNKNOWN when the preferences or the STATUS key are absent; otherwise it turns the
	 * stored enum name back into a PlaylistStatus.
	 */
	static final PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = context.getSharedPreferences("net.mivorio.dev130378.app158040.Radio136598.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			final String sStatus = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			ps = PlaylistStatus.valueOf(sStatus);
		}
		return ps;
	}

	static final boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static final boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static final boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static final Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static final void setCurrentPlaylist(final Playlist value) {
		currentPlaylist = value;
	}
	
	/**
	 * Uses commit rather than apply, so the write is synchronous and getStatus sees the new value
	 * as soon as this returns.
	 */
	private final void setStatus(final PlaylistStatus value) {
		status = value;

		final SharedPreferences sp = getSharedPreferences("net.mivorio.dev130378.app158040.Radio136598.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			final SharedPreferences.Editor e = sp.edit();
			if (e != null) {
				e.putString("STATUS", value.name());
				e.commit();
			}
		}
	}
	
	public Radio136598_PlaylistManager() {
		super("Radio136598_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL acts while a long LOAD or
	 * EXPAND is still running on the worker. Left in the queue, it would only run after that job
	 * ends.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if("net.mivorio.dev130378.app158040.Radio136598.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				
				if(loader != null) {
					loader.state = LoaderState.CANCELLED;
				}
				
				if(expander != null) {
					expander.cancel();
				}

				// Stopping the service leads to onDestroy, which cancels any loader or expander
				// still pending or running.
				stopSelf();
			}
		}

		// CANCEL is still passed on and queued, and it later reaches the empty CANCEL branch in
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();

			Playlist playlist = null;

			if("net.mivorio.dev130378.app158040.Radio136598.PlaylistManager.action.LOAD".equals(action)) {
				// LOAD PLAYLIST -----------------------------------------------

				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86,400,000 ms, which is 24 hours.
				final long maxAge = intent.getLongExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				// A missing or empty filename skips loading and is reported as ERROR_LOADING.
				if(filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);

					// Cancellation is checked before the result, so a cancelled load is reported
					// as CANCELLED_LOADING even if a playlist came back.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if(playlist == null) {
						final Intent intent2Broadcast = new Intent();
						
						intent2Broadcast.setAction("net.mivorio.dev130378.app158040.Radio136598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						intent2Broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						intent2Broadcast.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS", status.name());
						intent2Broadcast.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", filename);

						sendBroadcast(intent2Broadcast);
					} else if(playlist != null) {
						// Only a fresh playlist is published; loadPlaylist has already set the
						// status to FRESH.
						currentPlaylist = playlist;

						final Intent intent2Broadcast = new Intent();
						
						intent2Broadcast.setAction("net.mivorio.dev130378.app158040.Radio136598.PlaylistManager.broadcast.PLAYLIST_LOADED");
						intent2Broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						intent2Broadcast.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", filename);

						sendBroadcast(intent2Broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if("net.mivorio.dev130378.app158040.Radio136598.PlaylistManager.action.EXPAND".equals(action)) {
				// EXPAND PLAYLIST -----------------------------------------------

				setStatus(PlaylistStatus.EXPANDING);

				// Takes a snapshot of the shared playlist so the rest of this branch works on one
				// object.
				final Playlist unexpandedPlaylist = currentPlaylist;
				
				if(unexpandedPlaylist != null) {
					final String playlistId = unexpandedPlaylist.id;
					// These are string-array resource ids, and each one is passed to
					// getStringArray below.
					final int filesResId = intent.getIntExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpand = false;
					
					// A null filename also passes this test. If saving is then requested,
					// savePlaylist rejects the null filename with ERROR_SAVING.
					if(!"".equals(filename)) {
						saveAfterExpand = intent.getBooleanExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					
					// A cancel that arrived before expansion began returns without building
					// anything.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					} else if(unexpandedPlaylist != null) {
						final Resources r = getResources();

						if(r != null) {
							// Stored in the field so a CANCEL or onDestroy on the main thread can
							// reach it during expand.
							expander = new PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);

							if(expander != null) {
								final String[] files = r.getStringArray(filesResId);
								final String[] titles = r.getStringArray(titlesResId);
								final String[] descriptions = r.getStringArray(descriptionsResId);
								final String[] trackTypes = r.getStringArray(trackTypesResId);
								
								final PlaylistExpander playlistExpander = expander;
								// The id and title go through the constructor; the remaining
								// metadata is copied from the unexpanded playlist.
								playlistExpander.description = unexpandedPlaylist.description;
								playlistExpander.author = unexpandedPlaylist.author;
								playlistExpander.copyright = unexpandedPlaylist.copyright;
								playlistExpander.category = unexpandedPlaylist.category;
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes)
												   .build();
							}
						}
					}
					
					// Cancellation wins over a built result, so an expand that was cancelled
					// mid-way is not published.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
					} else if(playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						if(playlist != null) {
							final Intent intent2Broadcast = new Intent();
							
							intent2Broadcast.setAction("net.mivorio.dev130378.app158040.Radio136598.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intent2Broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							intent2Broadcast.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							
							// The expanded playlist is published before the broadcast, so
							// receivers calling getCurrentPlaylist see it.
							currentPlaylist = playlist;
							
							sendBroadcast(intent2Broadcast);
						}
						
						// Saving runs on the same worker, so the status goes from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if(saveAfterExpand) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist to expand, the error broadcast carries neither a
					// filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
				}
			} else if("net.mivorio.dev130378.app158040.Radio136598.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE PLAYLIST -----------------------------------------------

				setStatus(PlaylistStatus.SAVING);
				
				// The playlist and filename are not checked here; savePlaylist reports
				// ERROR_SAVING if either is null or the name is empty.
				savePlaylist(currentPlaylist, intent.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME"));
			} else if("net.mivorio.dev130378.app158040.Radio136598.PlaylistManager.action.CANCEL".equals(action)) {
				// CANCEL LOADING/EXPANDING PLAYLIST -----------------------------
			}
		}
	}

	/**
	 * Returns a playlist only when the load succeeds and passes the age check. Every other path
	 * sets a status except cancellation, which leaves LOADING for the caller to replace with
	 * CANCELLED_LOADING.
	 */
	private final Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
		Playlist playlist = null;

		loader = new PlaylistLoader();

		if(loader != null) {
			try {
				// The time is taken before loading, so the load's own duration is not counted in
				// the age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);

				if(loader.isCancelled() || loader.hasFailed()) {
					// Cancelled or failed, nothing to return
					if(!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// For example, with now = 1,000,000 and timestamp = 900,000 the age is 100,000
					// ms, well under the 86,400,000 default, so the playlist is FRESH. A negative
					// age means the timestamp lies in the future and counts as STALE. A maxAge of
					// 0 or less turns the check off.
					final long age = now - loader.timestamp;
					
					if(maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						playlist = loader.createPlaylist(this);
	
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch(FileNotFoundException fnfe) {
				// Caught before IOException because FileNotFoundException is a subclass of it,
				// which lets a missing file report NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			}
			catch(IOException ioe) {
				ioe.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}

		return playlist;
	}

	/**
	 * On success sends PLAYLIST_SAVED with the filename; on a null playlist, a null or empty
	 * filename, or an IOException it sends ERROR with ERROR_SAVING.
	 */
	private final void savePlaylist(final Playlist playlist, final String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// The saving loader replaces the loader field. onDestroy leaves it alone while the
			// status is SAVING, so a save is not cut short.
			loader = new PlaylistLoader(playlist);

			if(loader != null) {
				try
				{
					loader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					
					final Intent intent2Broadcast = new Intent();
					
					intent2Broadcast.setAction("net.mivorio.dev130378.app158040.Radio136598.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent2Broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					intent2Broadcast.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", filename);
	
					sendBroadcast(intent2Broadcast);
				}
				catch (final IOException ioe) {
					ioe.printStackTrace();
					
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	@Override
	public void onDestroy() {
		// A pending or running load is flagged as cancelled, unless a save is in progress.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = LoaderState.CANCELLED;
		}
		
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Always includes the current status; the filename and playlist id extras are added only when
	 * they are non-null.
	 */
	private final void broadcastError(final String filename, final String id) {
		final Intent intent2Broadcast = new Intent();
		
		intent2Broadcast.setAction("net.mivorio.dev130378.app158040.Radio136598.PlaylistManager.broadcast.ERROR");
		intent2Broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		intent2Broadcast.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS", status.name());
		
		if(filename != null) {
			intent2Broadcast.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", filename);
		}
		
		if(id != null) {
			intent2Broadcast.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		
		sendBroadcast(intent2Broadcast);
	}
}
