/*
 * An IntentService that loads, expands and saves playlists, and reports each outcome in a
 * broadcast. The worker thread handles one LOAD, EXPAND or SAVE intent at a time. A successful
 * load or expand replaces the static current playlist, which expand and save then read, so an
 * expand needs a loaded or set playlist first. Each step records a PlaylistStatus in both the
 * volatile field and SharedPreferences, so the static query helpers can read progress from any
 * context. A CANCEL intent is handled in onStartCommand on the main thread, and the worker checks
 * for it only after a job's work returns.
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

public class Radio117430_PlaylistManager extends IntentService {

	/**
	 * SharedPreferences file that holds the persisted status under the key "STATUS".
	 */
	static final String PREFS_FILENAME = "net.mivorio.dev130378.app158040.Radio117430.PlaylistManager";
	
	// Intents
	static final String ACTION_BROADCAST_ERROR = "net.mivorio.dev130378.app158040.Radio117430.PlaylistManager.broadcast.ERROR";
	static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev130378.app158040.Radio117430.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev130378.app158040.Radio117430.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev130378.app158040.Radio117430.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev130378.app158040.Radio117430.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ACTION_CANCEL = "net.mivorio.dev130378.app158040.Radio117430.PlaylistManager.action.CANCEL";
	static final String ACTION_EXPAND = "net.mivorio.dev130378.app158040.Radio117430.PlaylistManager.action.EXPAND";
	static final String ACTION_LOAD = "net.mivorio.dev130378.app158040.Radio117430.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE = "net.mivorio.dev130378.app158040.Radio117430.PlaylistManager.action.SAVE";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_FILENAME = "net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = "net.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev130378.app158040.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = "net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS";
	static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Static, so the playlist outlives each service instance; load and expand set it, and save and
	 * expand read it.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	/**
	 * Set only by a CANCEL intent in onStartCommand; nothing shown here resets it.
	 */
	private volatile boolean cancelled;

	public Radio117430_PlaylistManager() {
		super("Radio117430_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale or missing; in those cases status
	 * says why, except a cancel that leaves status as LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so a slow read does not add to the computed
				// age.
				long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long loadedTimeMillis = loader.timestamp;
					long ageMillis = currentTimeMillis - loadedTimeMillis;
					// With a maxAgeMillis of 86400000, a file saved 25 hours ago has an age of
					// 90000000, which is greater, so the status is STALE and null is returned. A
					// timestamp in the future, which gives a negative age, also counts as stale,
					// and a maxAgeMillis of zero or less turns the check off.
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e1) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, giving UNKNOWN when nothing is stored. valueOf throws
	 * IllegalArgumentException if the stored text is not a PlaylistStatus constant.
	 */
	static PlaylistStatus loadStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * The ERROR broadcast always carries the current status name, so receivers learn which action
	 * failed from it. The filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String fn, String pid) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Radio117430_PlaylistManager.ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Radio117430_PlaylistManager.EXTRA_STATUS, status.name());
		if (fn != null) {
			broadcastIntent.putExtra(Radio117430_PlaylistManager.EXTRA_FILENAME, fn);
		}
		if (pid != null) {
			broadcastIntent.putExtra(Radio117430_PlaylistManager.EXTRA_PLAYLIST_ID, pid);
		}
		sendBroadcast(broadcastIntent);		
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Radio117430_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, skips the save and ends in ERROR_SAVING. An
	 * IOException from the save also falls through to that error path.
	 */
	private void savePlaylist(Playlist playlist, String fn) {
	    if (playlist != null && fn != null && !"".equals(fn)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, fn);
	            setStatus(PlaylistStatus.SAVED);
	    		Intent broadcastIntent = new Intent();
	    		broadcastIntent.setAction(Radio117430_PlaylistManager.ACTION_BROADCAST_PLAYLIST_SAVED);
	    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    		broadcastIntent.putExtra(Radio117430_PlaylistManager.EXTRA_FILENAME, fn);
	    		sendBroadcast(broadcastIntent);		
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	    setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fn, null);
	}

	/**
	 * The field is set first, then written with commit(), which is synchronous, so loadStatus
	 * called right afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * These helpers read the persisted status, not the field, so they work without a service
	 * instance.
	 */
	static boolean isExpanding(ContextWrapper c) {
		boolean expanding = Radio117430_PlaylistManager.loadStatus(c) == PlaylistStatus.EXPANDING;
		return expanding;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = Radio117430_PlaylistManager.loadStatus(c);
		boolean loadingOrExpanding = (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
		return loadingOrExpanding;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = Radio117430_PlaylistManager.loadStatus(c);
		boolean savingOrExpanding = (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
		return savingOrExpanding;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, so the destroy does not cancel a save in
		// progress. A running expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the filename is checked, so every outcome below
				// overwrites it.
				setStatus(PlaylistStatus.LOADING);
				final String fn = intent.getStringExtra(Radio117430_PlaylistManager.EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000l); // 24 hours = 1 day
				if (fn != null && !"".equals(fn)) {
					Playlist playlist = loadPlaylist(fn, maxAgeMillis);
					// Cancellation is checked after the load returns. A cancel leaves the status
					// at LOADING, and here it becomes CANCELLED_LOADING.
					if (!this.cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
					    		Intent broadcastIntent = new Intent();
					    		broadcastIntent.setAction(Radio117430_PlaylistManager.ACTION_BROADCAST_PLAYLIST_LOADED);
					    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    		// The current playlist is replaced before the broadcast, so
					    		// receivers can fetch it through getCurrentPlaylist.
					    		setCurrentPlaylist(playlist);
					    		broadcastIntent.putExtra(Radio117430_PlaylistManager.EXTRA_FILENAME, fn);
					    		sendBroadcast(broadcastIntent);
							}
						} else {
				    		// A null playlist that was not cancelled means the status is STALE,
				    		// NOT_FOUND or ERROR_LOADING, and that status is sent so receivers
				    		// know why.
				    		Intent broadcastIntent = new Intent();
				    		broadcastIntent.setAction(Radio117430_PlaylistManager.ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
				    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            broadcastIntent.putExtra(Radio117430_PlaylistManager.EXTRA_STATUS, status.name());
				    		broadcastIntent.putExtra(Radio117430_PlaylistManager.EXTRA_FILENAME, fn);
				    		sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fn, null);
					}
				} else {
					// A missing or empty filename is reported as ERROR_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fn, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = Radio117430_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					String pid = playlist.id; 
					// Any resource id missing from the intent defaults to 0.
					int filesResourceId = intent.getIntExtra(Radio117430_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titlesResourceId = intent.getIntExtra(Radio117430_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionsResourceId = intent.getIntExtra(Radio117430_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResourceId = intent.getIntExtra(Radio117430_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					String fn = intent.getStringExtra(Radio117430_PlaylistManager.EXTRA_FILENAME);
					// A null filename passes the empty check, so with the flag set a save is
					// tried, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(fn) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
					
					Playlist expandedPlaylist = null;
					// A snapshot of the cancel flag decides whether expansion runs at all, and
					// later tells which branch already reported.
					boolean cancelledBeforeExpanding = this.cancelled;
					if (cancelledBeforeExpanding) {
						expandedPlaylist = null;
				        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander is stored in the field before expand runs, so a CANCEL
							// arriving meanwhile can reach it through onStartCommand.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResourceId);		
	            				String[] titles = resources.getStringArray(titlesResourceId);
            					String[] descriptions = resources.getStringArray(descriptionsResourceId);
            					String[] trackTypeStrings = resources.getStringArray(trackTypesResourceId);
            					// The author, info URL, description and image URL are copied from
            					// the source playlist, so the expanded playlist keeps them.
            					expander.author = playlist.author;
            					expander.infoUrl = playlist.infoUrl;
            					expander.description = playlist.description;
            					expander.imageUrl = playlist.imageUrl;
            					expandedPlaylist = expander.expand(files, titles, descriptions, trackTypeStrings).build();
							}
						}
					}
					// Cancellation is checked before the result, so a playlist produced by a
					// cancelled expansion is never published.
					if (cancelledBeforeExpanding) {
						// Already reported as CANCELLED_EXPANDING above.
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pid);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
				    		Intent broadcastIntent = new Intent();
				    		broadcastIntent.setAction(Radio117430_PlaylistManager.ACTION_BROADCAST_PLAYLIST_EXPANDED);
				    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    		setCurrentPlaylist(expandedPlaylist);
				            broadcastIntent.putExtra(Radio117430_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				    		sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast and moves the status on to
						// SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, fn);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, pid);
					}
				} else {
					// There is no current playlist to expand, so the error carries neither a
					// filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String fn = intent.getStringExtra(Radio117430_PlaylistManager.EXTRA_FILENAME);
				// With no current playlist, savePlaylist ends in ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), fn);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					// The loader's state is set directly. The loader must check it for the cancel
					// to have any effect.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
