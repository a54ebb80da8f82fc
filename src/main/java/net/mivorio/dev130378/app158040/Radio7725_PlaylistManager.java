/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, driven by the
 * LOAD, EXPAND, SAVE and CANCEL actions. Each step records a PlaylistStatus in a volatile field
 * and in private shared preferences under "STATUS", so the static is* helpers can read progress
 * from other components. The playlist itself lives in a static field shared by all instances: LOAD
 * sets it, EXPAND reads and replaces it, and SAVE writes it out, so EXPAND and SAVE need an
 * earlier successful LOAD or a setCurrentPlaylist call. Each outcome is announced by a broadcast
 * carrying the file name, playlist id or status name.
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

public class Radio7725_PlaylistManager extends IntentService {

	public Radio7725_PlaylistManager() {
		// The name is given to the worker thread that IntentService creates.
		super("Radio7725_PlaylistManager");
	}
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistLoader loadTask;
	private volatile PlaylistExpander expandTask;
	/**
	 * Once a CANCEL arrives this stays true for the rest of this service instance, and LOAD and
	 * EXPAND both check it.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so the playlist outlives each service instance and can be read by receivers of the
	 * LOADED and EXPANDED broadcasts.
	 */
	private static Playlist loadedPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Returns null when the playlist is stale, missing, failed or cancelled, with the reason left
	 * in status. For example, with the default maxAge of 86,400,000 ms and a file saved 25 hours
	 * ago, age is 90,000,000, so the result is STALE and null. A maxAge of zero or less turns the
	 * age check off, and a negative age (a timestamp in the future) counts as stale.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
		
		Playlist result = null;
		loadTask = new PlaylistLoader();
		
		if (loadTask != null) {
			try {
				// The time is taken before loading, so the time spent reading the file does not
				// add to the age.
				final long utcNow = System.currentTimeMillis();
				loadTask.load(this, fileName);
				
				// A cancelled load sets no status here; the caller checks for cancellation itself.
				if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
					
					final long modified = loadTask.timestamp;
					final long age = utcNow - modified;
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						// Discard stale or invalid playlist
						updateStatus(PlaylistStatus.STALE);
					}
					else {
						// Build valid, fresh playlist
						result = loadTask.createPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loadTask.hasFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// No playlist to load
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				// Log error
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
	 * if the stored string is not an enum name.
	 */
	static PlaylistStatus readStoredStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
			
		final SharedPreferences preferences = context.getSharedPreferences("net.mivorio.dev130378.app158040.Radio7725.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS"))
			result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return result;
	}
	
	/**
	 * The status extra is always added; the file name and playlist id are added only when they are
	 * non-null.
	 */
	private void broadcastError(final String errorFileName, final String errorPlaylistId) {
		
		final Intent intent = new Intent();
		intent.setAction("net.mivorio.dev130378.app158040.Radio7725.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS", status.name());
		
		if (errorFileName != null)
			intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", errorFileName);	
		if (errorPlaylistId != null)
			intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.PLAYLIST_ID", errorPlaylistId);
		
		sendBroadcast(intent);
	}
	
	/**
	 * Lets callers supply the playlist that EXPAND and SAVE read.
	 */
	static void setCurrentPlaylist(final Playlist value) {
		loadedPlaylist = value;
	}
	
	/**
	 * With a null playlist or a null or empty file name, no save is attempted and the method ends
	 * in ERROR_SAVING plus an error broadcast. Because failed starts true, any IOException from
	 * save leads to the same ending.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		
		boolean failed = true;
		
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			
			updateStatus(PlaylistStatus.SAVING);
			loadTask = new PlaylistLoader(playlist);
			
			if (loadTask != null) {
				try {
					loadTask.save(this, fileName);
					// This is cleared only after save returns without throwing.
					failed = false;
					updateStatus(PlaylistStatus.SAVED);
					final Intent intent = new Intent();
					intent.setAction("net.mivorio.dev130378.app158040.Radio7725.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", fileName);	
					sendBroadcast(intent);
				}
				catch (IOException e) {
					// Log error
					e.printStackTrace();
				}
			}
		}
		
		if (failed) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * The field is set first, then persisted. commit writes synchronously, so readStoredStatus in
	 * another component sees the new value once this returns.
	 */
	private void updateStatus(final PlaylistStatus value) {
		status = value;
		final SharedPreferences preferences = getSharedPreferences("net.mivorio.dev130378.app158040.Radio7725.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", value.name());
				editor.commit();
			}
		}
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		return (readStoredStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * These helpers read the persisted status, not the field, so they work without a reference to
	 * the running service.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStoredStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStoredStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// Loader cancellation is skipped while the status is SAVING, so a running save is left to
		// finish.
		if (status != PlaylistStatus.SAVING && loadTask != null && (loadTask.isPending() || loadTask.isRunning())) {
			loadTask.state = LoaderState.CANCELLED;
		}
		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand (final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			// CANCEL is handled here on the main thread, so it can flag and stop tasks while
			// onHandleIntent is busy. The intent still goes to super and is queued, where it does
			// nothing.
			if ("net.mivorio.dev130378.app158040.Radio7725.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loadTask != null) {
					loadTask.state = LoaderState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("net.mivorio.dev130378.app158040.Radio7725.PlaylistManager.action.LOAD".equals(action)) {
				
				updateStatus(PlaylistStatus.LOADING);
				
				String fileName = intent.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME");
				// The default maximum age is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
				long maxAgeMillisecs = intent.getLongExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);
				
				// A null or empty name is rejected before any loader is created.
				final boolean bad = fileName == null || "".equals(fileName);
				if (bad) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else {
					final Playlist result = loadPlaylist(fileName, maxAgeMillisecs);
					
					// Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
					// whatever status loadPlaylist left.
					if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (result == null) {
						final Intent errorIntent = new Intent();
						errorIntent.setAction("net.mivorio.dev130378.app158040.Radio7725.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS", status.name());
						errorIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", fileName);	
						sendBroadcast(errorIntent);
					}
					else if (result != null) {
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction("net.mivorio.dev130378.app158040.Radio7725.PlaylistManager.broadcast.PLAYLIST_LOADED");
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// The static playlist is set before broadcasting, so receivers can read it
						// through getCurrentPlaylist.
						loadedPlaylist = result;
						loadedIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", fileName);	
						sendBroadcast(loadedIntent);
					}
				}
			}
			else if ("net.mivorio.dev130378.app158040.Radio7725.PlaylistManager.action.EXPAND".equals(action)) {
				
				updateStatus(PlaylistStatus.EXPANDING);
				
				// The static field is copied into a local, so the rest of this step works on one
				// object even if setCurrentPlaylist is called meanwhile.
				final Playlist input = loadedPlaylist;
				
				if (input == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
				
					final String playlistId = input.id;
					
					// A missing resource id extra defaults to 0.
					final int filesResId = intent.getIntExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME");
					// A null fileName passes the empty-string test, so with the flag set it
					// reaches savePlaylist, which then reports ERROR_SAVING.
					final boolean saveAfterExpanding =
							!"".equals(fileName) &&
							intent.getBooleanExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					final Playlist result;
					// A cancel that arrived before expansion is reported at once; the check at 303
					// then skips any further report.
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						result = null;
					}
					else if (input == null) {
						result = null;
					}
					else {
						final Resources resources = getResources();
						if (resources == null) {
							result = null;
						}
						else {	
							expandTask = new PlaylistExpander(input.id, input.title);
							if (expandTask == null) {
								result = null;
							}
							else {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// The input's title, description, order and repeat mode are copied
								// onto the expander before expand, so the built playlist keeps
								// them.
								expandTask.title = input.title;
								expandTask.description = input.description;
								expandTask.order = input.order;
								expandTask.repeatMode = input.repeatMode;
								result = expandTask.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported as CANCELLED_EXPANDING before expanding.
					}
					else if (expandTask != null && expandTask.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (result == null) {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						updateStatus(PlaylistStatus.EXPANDED);
						if (result != null) {
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction("net.mivorio.dev130378.app158040.Radio7725.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// As in LOAD, the static playlist is replaced before the broadcast, so
							// receivers see the expanded one.
							loadedPlaylist = result;
							expandedIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.PLAYLIST_ID", result.id);	
							sendBroadcast(expandedIntent);
						}
						// The save runs after the EXPANDED broadcast, so status then moves from
						// EXPANDED to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(result, fileName);
						}
					}
				}
			}
			else if ("net.mivorio.dev130378.app158040.Radio7725.PlaylistManager.action.SAVE".equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME");
				// Whatever playlist is current gets saved; if none is loaded, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			}
			else if ("net.mivorio.dev130378.app158040.Radio7725.PlaylistManager.action.CANCEL".equals(action)) {
				// This is handled by onStartCommand()
			}
		}
	}
}
