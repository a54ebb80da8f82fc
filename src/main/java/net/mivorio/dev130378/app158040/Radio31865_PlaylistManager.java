/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a saved playlist file and
 * keeps it only if it is young enough. EXPAND builds a fuller playlist from the current one plus
 * string-array resources and can then save it. SAVE writes the current playlist to a file. Each
 * outcome is reported by a broadcast, and every status change is written to private
 * SharedPreferences so the static helpers can check progress from any ContextWrapper. CANCEL is
 * handled in onStartCommand on the main thread, setting a flag and cancelling the active loader or
 * expander, which the worker checks after its step.
 */
package net.mivorio.dev130378.app158040;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio31865_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker; setStatus also mirrors this value to SharedPreferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives a single service instance; EXPAND and SAVE read it, and LOAD
	 * and EXPAND replace it on success.
	 */
	private static Playlist currentPlaylist;

	public Radio31865_PlaylistManager() {
		super("Radio31865_PlaylistManager");
	} 

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the playlist only when the file loads and is young enough. It returns null when the
	 * data is stale, the file is missing, reading fails, or the loader is cancelled or fails. Only
	 * FRESH, STALE, NOT_FOUND and ERROR_LOADING are set here; a cancelled loader leaves the status
	 * unchanged.
	 */
	private Playlist loadPlaylist(String filename, long expiryTimeMillisecs) {
		Playlist playlist = null;
		this.playlistLoader = new Playlist.PlaylistLoader();
		Playlist.PlaylistLoader playlistLoader2 = this.playlistLoader;
		if (playlistLoader2 != null) { 
			try {
				// Time is sampled before loading, so the age is measured from when the call began.
				long currentTimeMillisecs = System.currentTimeMillis();
				playlistLoader2.load(this, filename);
				if (!(this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed())) {
					long loadedTimestamp = this.playlistLoader.timestamp;
					long ageMillisecs = currentTimeMillisecs - loadedTimestamp;
					// A non-positive expiry disables the age check. With the default expiry of
					// 86400000 ms, a file stamped one hour ago (age 3600000) is FRESH, one stamped
					// 25 hours ago (age 90000000) is STALE, and a timestamp later than now gives a
					// negative age and is also STALE.
					if (expiryTimeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= expiryTimeMillisecs)) { 
						playlist = this.playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH); //FRESH
					} else {
						setStatus(PlaylistStatus.STALE); //STALE
					}
				} else if (this.playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND); //NOT_FOUND

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING); //ERROR_LOADING (IO)
			}
		}
		return playlist;
	}

	/**
	 * Reads the status persisted by setStatus, so it works without a service instance; it returns
	 * UNKNOWN if nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("net.mivorio.dev130378.app158040.Radio31865.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			// The stored string must be a PlaylistStatus constant name, because valueOf throws
			// IllegalArgumentException otherwise.
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * The STATUS extra comes from the current status field, so callers set the error status first;
	 * filename and playlistId are added only when they are non-null.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("net.mivorio.dev130378.app158040.Radio31865.PlaylistManager.broadcast.ERROR"); 
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS", status.name()); 
		if (filename != null) {
			intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", filename); 
		}
		if (playlistId != null) {
			intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.PLAYLIST_ID", playlistId); 
		}
		sendBroadcast(intent);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	} 

	/**
	 * Null or empty arguments report ERROR_SAVING without touching the loader. On success the
	 * status goes SAVING then SAVED before PLAYLIST_SAVED is sent; an IOException leaves
	 * ERROR_SAVING and sends the error broadcast instead.
	 */
	private void savePlaylist(Playlist currentPlaylist2, String filename) {
		if (currentPlaylist2 == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING); //ERROR_SAVING (missing argument)
			sendErrorBroadcast(filename, null); 
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field means onDestroy and CANCEL see this save loader;
			// onDestroy skips cancelling it while the status is SAVING.
			this.playlistLoader = new Playlist.PlaylistLoader(currentPlaylist2);
			if (this.playlistLoader != null) {
				try { 
					this.playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent(); 
					intent.setAction("net.mivorio.dev130378.app158040.Radio31865.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING); //ERROR_SAVING (IO error)
					sendErrorBroadcast(filename, null); 
				}
			}
		} 
	}

	private void setStatus(PlaylistStatus status2) {
		this.status = status2;
		SharedPreferences sharedPreferences = getSharedPreferences("net.mivorio.dev130378.app158040.Radio31865.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status2.name()); 
				// commit writes synchronously, so the status is stored before the next step runs
				// and later readStatus calls see it.
				editor.commit();
			}
		}
	} 
 

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
	}


	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader is not cancelled while SAVING, so a write in progress is left to finish; a
		// loading loader is marked CANCELLED, which loadPlaylist and the LOAD branch then detect.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.playlistLoader != null) {
				if (this.playlistLoader.isPending() || this.playlistLoader.isRunning()) {
					this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (this.playlistExpander != null) {
			if (this.playlistExpander.isPending() || this.playlistExpander.isRunning()) {
				this.playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Resources resources;
		if (intent != null) {
			String action = intent.getAction();
			if ("net.mivorio.dev130378.app158040.Radio31865.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86400000 ms, one day.
				long validityPeriodMillisecs = intent.getLongExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				Playlist playlistToLoad = null;
				if (filename != null && !"".equals(filename)) { 
					Playlist playlist = loadPlaylist(filename, validityPeriodMillisecs); 
					// Cancellation wins over any result: the CANCEL flag, a cancelled loader, or
					// an expander left cancelled by an earlier EXPAND all give CANCELLED_LOADING.
					if (this.cancelled || this.playlistLoader != null && this.playlistLoader.isCancelled() || this.playlistExpander != null && this.playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else if (playlist != null) {
						playlistToLoad = playlist;
						if (playlistToLoad != null) {
							Intent intent2 = new Intent();
							intent2.setAction("net.mivorio.dev130378.app158040.Radio31865.PlaylistManager.broadcast.PLAYLIST_LOADED");
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced only on a successful load, before
							// PLAYLIST_LOADED goes out.
							currentPlaylist = playlistToLoad;
							intent2.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(intent2);
						}
					} else {
						Intent intent2 = new Intent();
						intent2.setAction("net.mivorio.dev130378.app158040.Radio31865.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist set, such as STALE or
						// NOT_FOUND, so receivers can tell why nothing was loaded.
						intent2.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS", status.name());
						intent2.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", filename); 
						sendBroadcast(intent2);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING); //ERROR_LOADING (missing argument)
					sendErrorBroadcast(filename, null);
				}
			} else if ("net.mivorio.dev130378.app158040.Radio31865.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the playlist in the static field; with none,
				// ERROR_EXPANDING is sent with no filename or id.
				Playlist currentPlaylist2 = currentPlaylist;
				if (currentPlaylist2 != null) {
					String playlistId = currentPlaylist2.id;
					// Each id must name a string-array resource; getStringArray throws
					// Resources.NotFoundException otherwise, including for the default 0.
					int filesRes = intent.getIntExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID", 0); 
					int titlesRes = intent.getIntExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID", 0); 
					int descriptionsRes = intent.getIntExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0); 
					int trackTypesRes = intent.getIntExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0); 
					Playlist expandedPlaylist = null;
					boolean saveAfterExpanding = false;
					String filename = intent.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME"); 
					// Saving is requested only when the FILENAME extra is not the empty string.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false); 
					}
					// A CANCEL that arrived before expansion begins returns early without building
					// anything.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, currentPlaylist2.id);
						return;
					} else {
						resources = getResources();
						if (resources != null) {
							this.playlistExpander = new Playlist.PlaylistExpander(currentPlaylist2.id, currentPlaylist2.title); 
							if (this.playlistExpander != null) {
								String[] files = resources.getStringArray(filesRes);
								String[] titles = resources.getStringArray(titlesRes);
								String[] descriptions = resources.getStringArray(descriptionsRes); 
								String[] trackTypes = resources.getStringArray(trackTypesRes); 
								// Metadata is copied from the current playlist so the expanded one
								// keeps it.
								this.playlistExpander.description = currentPlaylist2.description;
								this.playlistExpander.imageUrl = currentPlaylist2.imageUrl;
								this.playlistExpander.author = currentPlaylist2.author;
								this.playlistExpander.copyright = currentPlaylist2.copyright;
								expandedPlaylist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build(); 
							}
						}
					}
					// A cancel during expand is detected afterwards and takes priority over any
					// playlist that was built.
					if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId); 
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent intent3 = new Intent();
							intent3.setAction("net.mivorio.dev130378.app158040.Radio31865.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intent3.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the static one and PLAYLIST_EXPANDED
							// is sent before any save, so the save then moves the status from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							currentPlaylist = expandedPlaylist;
							intent3.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id); 
							sendBroadcast(intent3);
						} 
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename); 
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING); //ERROR_EXPANDING
						sendErrorBroadcast(null, playlistId);
					} 
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
 
			} else if ("net.mivorio.dev130378.app158040.Radio31865.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again or sets ERROR_SAVING itself; this earlier write
				// marks the state before its argument checks run.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME"));
				
			} else if ("net.mivorio.dev130378.app158040.Radio31865.PlaylistManager.action.CANCEL".equals(action)) {
			    //done in onStartCommand
			} 
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is acted on here on the main thread because onHandleIntent runs intents one at a
		// time and would reach it only after the current work. The flag and the loader and
		// expander states are what the worker checks. The intent still goes to super and reaches
		// onHandleIntent, where it does nothing.
		if (intent != null && "net.mivorio.dev130378.app158040.Radio31865.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
		    this.cancelled = true;
		    if (playlistLoader != null) {
		        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    }
		    if (playlistExpander != null) {
		        playlistExpander.cancel();
		    }
		    this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	} 
}
