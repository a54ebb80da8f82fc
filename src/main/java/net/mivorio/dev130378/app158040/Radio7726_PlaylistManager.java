/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one intent at a time,
 * and reports each outcome by broadcast. Progress is kept in the status field, and setStatus also
 * writes it to private shared preferences, so static helpers such as getStatus and
 * isLoadingOrExpanding can read it from any context without a service instance. The finished
 * playlist lives in a static field shared through getCurrentPlaylist and setCurrentPlaylist. A
 * cancel intent is acted on in onStartCommand on the main thread, where it sets a flag and marks
 * the active loader or expander cancelled, and onHandleIntent checks both after its work returns.
 */
package net.mivorio.dev130378.app158040;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio7726_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "net.mivorio.dev130378.app158040.Radio7726.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "net.mivorio.dev130378.app158040.Radio7726.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "net.mivorio.dev130378.app158040.Radio7726.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "net.mivorio.dev130378.app158040.Radio7726.PlaylistManager.action.CANCEL";

	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy and
	 * broadcastError read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The same field holds the loader for both loading and saving, so onDestroy and a cancel
	 * intent can reach whichever one is running.
	 */
	private volatile Playlist.PlaylistLoader playlistStorage;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only from onStartCommand; onHandleIntent checks it after loading and before expanding.
	 */
	private volatile boolean cancelRequested;
	/**
	 * Static, so the playlist outlives this service instance and stays readable after the service
	 * stops.
	 */
	static private Playlist currentPlaylist; 
	
	public Radio7726_PlaylistManager() {
		super("Radio7726_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null unless the file loads without cancellation or failure and is fresh enough.
	 * Status ends as FRESH, STALE, NOT_FOUND or ERROR_LOADING, or stays LOADING when the loader
	 * was cancelled, which the caller then reports.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAge) {
		Playlist playlist = null;
		
		playlistStorage = new Playlist.PlaylistLoader();
		while (playlistStorage != null) {
			try {
				// Taken before load, so the age is measured from when loading started.
				long currentTime = System.currentTimeMillis();
				playlistStorage.load(this, playlistFilename);
				
				if (playlistStorage.isCancelled() || playlistStorage.hasFailed()) {
					if (playlistStorage.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					break;
				}
				
				long age = currentTime - playlistStorage.timestamp;
				// With maxAge 86,400,000 and a timestamp 90,000,000 ms old, the playlist is STALE.
				// A timestamp in the future (negative age) is also STALE, and a maxAge of zero or
				// less skips the check.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					break;
				}

				playlist = playlistStorage.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

			break;
		}
		
		return playlist;
	}

	/**
	 * The stored string must be a PlaylistStatus name, which setStatus guarantees; Enum.valueOf
	 * throws IllegalArgumentException for any other value. Without a stored entry the result is
	 * UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sp = context.getSharedPreferences("net.mivorio.dev130378.app158040.Radio7726.PlaylistManager", MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS"))
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("net.mivorio.dev130378.app158040.Radio7726.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status name so receivers can tell which failure occurred; filename
		// and playlist id are added only when non-null.
		broadcast.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null)
			broadcast.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", filename);
		
		if (playlistId != null)
			broadcast.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		
		sendBroadcast(broadcast);
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	/**
	 * A null playlist, a null filename or an empty filename skips the save and ends in
	 * ERROR_SAVING plus an error broadcast, and so does an IOException. Only a successful save
	 * returns early with SAVED and a PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so onDestroy can see it, though onDestroy leaves it running while
			// status is SAVING.
			playlistStorage = new Playlist.PlaylistLoader(playlist);
			
			while (playlistStorage != null) {
				try {
					playlistStorage.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction("net.mivorio.dev130378.app158040.Radio7726.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
					return;
					
				} catch (IOException e) {
					e.printStackTrace();
					break;
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so a getStatus call made right afterwards from another
	 * component sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sp = getSharedPreferences("net.mivorio.dev130378.app158040.Radio7726.PlaylistManager", MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spEdit = sp.edit();
			if (spEdit != null) {
				spEdit.putString("STATUS", newStatus.name());
				spEdit.commit();
			}
		}
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * All three checks read the persisted value rather than the field, so they work from any
	 * context.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is excluded so that destroying the service does not cancel it.
		if (status != PlaylistStatus.SAVING &&
				playlistStorage != null && (playlistStorage.isPending() || playlistStorage.isRunning())) {
			playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				// Load the playlist from the specified file
				String playlistFilename = intent.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME");
				// The default is 24*60*60*1000 = 86,400,000 ms, one day; passing zero or less
				// accepts a playlist of any age.
				long maxAge = intent.getLongExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				if (playlistFilename != null && !"".equals(playlistFilename))  {

					Playlist playlist = loadPlaylist(playlistFilename, maxAge);
					// Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
					// even though loadPlaylist returned null.
					if (cancelRequested || (playlistStorage != null && playlistStorage.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("net.mivorio.dev130378.app158040.Radio7726.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers that call
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", playlistFilename);
							sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction("net.mivorio.dev130378.app158040.Radio7726.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Status here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcast.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", playlistFilename);
						sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
			}
			
			
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				// A snapshot of the static field, used for all of this expansion.
				Playlist basePlaylist = currentPlaylist;
				if (basePlaylist != null) {
					String basePlaylistId = basePlaylist.id;
					String[] filesGroups;	// file names/urls
					String[] titlesGroups;	// track titles
					String[] descriptionsGroups;
					String[] trackTypesGroups;
					boolean saveAfterExpanding = false;

					// Get the arrays and save flag
					int resIdFiles = intent.getIntExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID", 0);
					int resIdTitles = intent.getIntExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID", 0);
					int resIdDescriptions = intent.getIntExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int resIdTrackTypes = intent.getIntExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String saveFileName = intent.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME");
					// A missing filename is null, which still passes this check; savePlaylist then
					// rejects it and reports ERROR_SAVING.
					if (!"".equals(saveFileName) && intent.getBooleanExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
						saveAfterExpanding = true;
					
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else {
						// Expand the newly loaded playlist
						if (basePlaylist!= null) {
							Resources resources = getResources();
							if (resources != null) {
								// The expander takes the base playlist's id and title, then copies
								// its metadata, and expand(...).build() produces a new playlist
								// from the four arrays.
								playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
								if (playlistExpander != null) {
									filesGroups = resources.getStringArray(resIdFiles);
									titlesGroups = resources.getStringArray(resIdTitles);
									descriptionsGroups = resources.getStringArray(resIdDescriptions);
									trackTypesGroups = resources.getStringArray(resIdTrackTypes);
									playlistExpander.author = basePlaylist.author;
									playlistExpander.infoUrl = basePlaylist.infoUrl;
									playlistExpander.description = basePlaylist.description;
									playlistExpander.imageUrl = basePlaylist.imageUrl;
									playlist = playlistExpander.expand(filesGroups, titlesGroups, descriptionsGroups, trackTypesGroups).build();
								}
							}
						}
					}
					
					// A cancel that arrives during expand is reported as CANCELLED_EXPANDING, even
					// when a playlist was built.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("net.mivorio.dev130378.app158040.Radio7726.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers see the expanded
							// playlist.
							currentPlaylist = playlist;
							broadcast.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcast);
						}
						
						// Runs after the EXPANDED broadcast, so status then moves on to SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, saveFileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			
			
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(currentPlaylist, intent.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME"));
			}
			
			
			else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			// Handle Cancel request here
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (playlistStorage != null)
					playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				// stopSelf leads to onDestroy, which cancels the loader and expander again if
				// either is still pending or running.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
