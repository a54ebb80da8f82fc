/*
 * An IntentService that loads, expands and saves playlists one request at a time on its worker
 * thread, while a cancel request is handled at once on the main thread in onStartCommand. Each
 * step records its progress through setStatus, which writes both the volatile field and shared
 * preferences, so other components can poll it with readStatus and the helper checks. Results
 * leave as broadcasts (loaded, not loaded, expanded, saved, error) that carry a filename or
 * playlist id. A load or expand that succeeds stores its playlist in a process-wide static field,
 * and EXPAND and SAVE read that field, so one of them must run first.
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

public class Radio83831_PlaylistManager extends IntentService {

	/**
	 * The loader and expander are volatile because the worker thread creates them while
	 * onStartCommand and onDestroy cancel them from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Mirrors the last value written by setStatus; the error and not-loaded broadcasts report its
	 * name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL request; LOAD checks it after loading and EXPAND checks it before
	 * expanding.
	 */
	private volatile boolean cancelled;

	// This is the currently loaded playlist
	private static Playlist currentPlaylist;

	/**
	 * Returns the playlist stored by the last successful load or expand, or by setCurrentPlaylist;
	 * it is null until one of them runs.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Replaces the playlist that a later EXPAND or SAVE request will read.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * The name passed to super names the IntentService worker thread.
	 */
	public Radio83831_PlaylistManager() {
		super("Radio83831_PlaylistManager");
	}

	@Override public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("net.mivorio.dev130378.app158040.Radio83831.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored before the extras are read, so isLoadingOrExpanding already
				// reports true during the load.
				setStatus(PlaylistStatus.LOADING);

				// Get filename to load from
				final String filename = intent.hasExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME") ? intent.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME") : null;
				// Get max age in millisecs for the saved playlist (default = 1 day)
				final long MAX_PLAYLIST_AGE_MILLISECS = 86400000L;
				// The default is 86,400,000 ms, which is 24 hours; a value of 0 or less turns off
				// the staleness check in loadPlaylist.
				final long maxAge = (intent.hasExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS")) ? intent.getLongExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS", MAX_PLAYLIST_AGE_MILLISECS) : MAX_PLAYLIST_AGE_MILLISECS;
				
				Playlist playlist = null;
				// A null or empty filename skips loading and is reported as ERROR_LOADING.
				if ((filename != null) && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);

					// Cancellation is checked only after the load returns, so a cancelled request
					// reports CANCELLED_LOADING and leaves currentPlaylist untouched, even if a
					// playlist was read.
					if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);					
					} else {
						if (playlist != null) {
							if (playlist != null)
							{
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("net.mivorio.dev130378.app158040.Radio83831.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// The shared playlist is replaced before the broadcast, so
								// receivers that call getCurrentPlaylist see the new one.
								currentPlaylist = playlist;
								broadcastIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							// The broadcast carries the status that loadPlaylist left, such as
							// STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing
							// was loaded.
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("net.mivorio.dev130378.app158040.Radio83831.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);					
				}
			} else if ("net.mivorio.dev130378.app158040.Radio83831.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// The static field is read once, so a setCurrentPlaylist call during expansion
				// does not change the playlist being expanded.
				final Playlist loadedPlaylist = currentPlaylist;
				
				Playlist playlist = null;
				String basicPlaylistId = null;
				int filesId = 0;
				int titlesId = 0;
				int descriptionsId = 0;
				int trackTypesId = 0;
				String filename = null;
				boolean save = false;
				
				if (loadedPlaylist != null) {
					// The id is kept apart so that later error broadcasts can still name the
					// playlist.
					basicPlaylistId = loadedPlaylist.id;

					// Get ids from the resources to resolve to files and title
					filesId = intent.hasExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID") ? intent.getIntExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID", 0) : 0;
					// Any resource id extra that is missing defaults to 0.
					titlesId = intent.hasExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID") ? intent.getIntExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID", 0) : 0;
					descriptionsId = intent.hasExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID") ? intent.getIntExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0) : 0;
					trackTypesId = intent.hasExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID") ? intent.getIntExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0) : 0;
					filename = intent.hasExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME") ? intent.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME") : null;
					// The expression parses as (!"".equals(filename) && hasExtra) ? flag : false,
					// so save is true only when the filename is not empty and the extra is present
					// and true; a null filename passes this check, and savePlaylist rejects it
					// later.
					save = !"".equals(filename) && intent.hasExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING") ? intent.getBooleanExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;

					// A cancel that arrived before expansion ends the request early with
					// CANCELLED_EXPANDING.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					} else if (loadedPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander is stored in the field so that CANCEL and onDestroy can
							// reach it; its constructor takes only the id and title, and the other
							// metadata is copied onto it below.
							playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
							if (playlistExpander != null) {
								// All four string arrays come from app resources by the ids in the
								// intent and are passed to expand together.
								String[] files = res.getStringArray(filesId);
								String[] titles = res.getStringArray(titlesId);
								String[] descriptions = res.getStringArray(descriptionsId);
								String[] trackTypes = res.getStringArray(trackTypesId);
								
								playlistExpander.description = loadedPlaylist.description;
								playlistExpander.category = loadedPlaylist.category;
								playlistExpander.author = loadedPlaylist.author;
								playlistExpander.imageUrl = loadedPlaylist.imageUrl;
									
								// Resolve references to files and titles in the playlist
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel that happens during expansion takes priority over any playlist that
					// was built.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basicPlaylistId);					
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("net.mivorio.dev130378.app158040.Radio83831.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The shared playlist is replaced before the broadcast, and receivers
							// get only its id.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcastIntent);
						}
						// Saving comes after the expanded broadcast; savePlaylist then moves the
						// status from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basicPlaylistId);
					}
				} else {
					// No playlist is loaded yet, so the error broadcast carries neither a filename
					// nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("net.mivorio.dev130378.app158040.Radio83831.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE writes out whatever currentPlaylist holds at this point.
				setStatus(PlaylistStatus.SAVING);
				// Save the expanded playlist
				Playlist plasylist = currentPlaylist;

				// Get the filename
				String filename = intent.hasExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME") ? intent.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME") : null;

				// A null playlist or filename is not checked here; savePlaylist reports it as
				// ERROR_SAVING.
				savePlaylist(plasylist, filename);
			} else if ("net.mivorio.dev130378.app158040.Radio83831.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	/**
	 * Reads the status of the PlaylistManager from the shared preferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Returns UNKNOWN when the preferences hold no STATUS key.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Uses the same preferences file and key as setStatus, so any context can read the status
		// that the service last wrote.
		final SharedPreferences settings = context.getSharedPreferences("net.mivorio.dev130378.app158040.Radio83831.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				final String statusName = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()); 
 				// The stored name must match a PlaylistStatus constant, as written by setStatus.
 				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	/**
	 * Each check reads the status from preferences again, so the result reflects the service's
	 * latest setStatus call.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * commit() writes synchronously, so the new status can be read from preferences as soon as
	 * this method returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences settings = getSharedPreferences("net.mivorio.dev130378.app158040.Radio83831.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// The loader is stored in the field before loading starts, so a CANCEL can mark it while
		// it runs.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			// The current time is taken before the load, so the age is measured from when the
			// request started.
			long now = System.currentTimeMillis();
			try {
				playlistLoader.load(this, filename);
				// Check the playlist loaded ok
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// For example, a timestamp of 10:00 with now at 11:00 on the next day gives an
					// age of 25 h, which exceeds the 24 h default, so the status is STALE and null
					// is returned. A negative age, from a timestamp in the future, also counts as
					// stale.
					long age = now - playlistLoader.timestamp;
					if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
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
	
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The save loader replaces the field; onDestroy skips cancelling it while the status
			// is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);
					saved = true;

					// Broadcast that the playlist was saved
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("net.mivorio.dev130378.app158040.Radio83831.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					// Playlist not saved
					e.printStackTrace();
				}
			}
		}
		
		// Every path without a successful save ends as ERROR_SAVING, including a null playlist or
		// an empty filename.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * onStartCommand runs on the main thread before the intent is queued, so CANCEL takes effect
	 * even while an earlier request is still being handled.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("net.mivorio.dev130378.app158040.Radio83831.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					// The loader is cancelled by setting its state directly, while the expander
					// has a cancel method.
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
 				// Stop service
				stopSelf();
			}
		}
		// super still queues the intent, including CANCEL, which then does nothing in
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override public void onDestroy() {
		// A loader that is pending or running is cancelled unless a save is in progress; an active
		// expander is always cancelled.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * The error broadcast always carries the current status name; the filename and playlist id are
	 * added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Send broadcast
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("net.mivorio.dev130378.app158040.Radio83831.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);		
	}
}
