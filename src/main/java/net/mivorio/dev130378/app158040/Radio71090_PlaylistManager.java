package net.mivorio.dev130378.app158040;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A Service that loads, expands and saves the playlist.
 * 
 * @see IntentService
 */
public class Radio71090_PlaylistManager extends IntentService {

	/**
	 * The playlist loader used to load and save playlists
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;

	/**
	 * The playlist expander used to expand a playlist with the track
	 * information from the app's resources.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Whether the loading or expanding of the playlist has been cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * The state of the playlist
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The Playlist that was most recently loaded
	 */
	private static Playlist loadedPlaylist;

    /**
     * Construct a new PlaylistManager
     */
    public Radio71090_PlaylistManager() {
        super("Radio71090_PlaylistManager");
    }

    /**
     * Provides access to the loadedPlaylist field
     */
    static Playlist getLoadedPlaylist() {
	    return loadedPlaylist;
    }
    
    /**
     * @param filename The name of the playlist file to be loaded
     * @param maxAgeMillis The maximum age in millisecs that the playlist is
     *        considered to remain fresh. If maxAgeMillis is zero (or
     *        less), the playlist never goes stale.
     */
    private Playlist loadPlaylist(
    		String filename, long maxAgeMillis) {
    	// Stays null unless a load finishes uncancelled, without failure and within the age limit,
    	// so callers treat null as "nothing usable" whatever the reason.
    	Playlist lpl = null;
    	playlistLoader = new Playlist.PlaylistLoader();
    	if (playlistLoader != null) {
	    	try {
				// Read before loading so the time spent reading the file is not counted against
				// the playlist's age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
		
				// A cancelled load sets no status here; the LOADING status set by the caller
				// stays until the caller overwrites it. A failed load sets ERROR_LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = (now - playlistLoader.timestamp);
					
					// A timestamp in the future (negative age) also counts as stale. Example: max
					// 86400000, saved 90000000 ms ago, so STALE and no playlist is returned.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						lpl = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}	
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
	    	} catch (FileNotFoundException nfe) {
	    		setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	
    	return lpl;
    }
    
	/**
	 * Retrieves the status of the PlaylistManager (which is stored in the
	 * PlaylistManager's private SharedPreferences.
	 */
    static PlaylistStatus getStatus(ContextWrapper cw) {
		// Returned when no status has ever been written to the preferences file.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sp = cw
				.getSharedPreferences(
				"net.mivorio.dev130378.app158040.Radio71090.PlaylistManager",
				MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains("STATUS")) {
				// Throws IllegalArgumentException if the stored text is not a current
				// PlaylistStatus name.
				status = PlaylistStatus.valueOf(
						sp.getString("STATUS"
								, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
    }
    
	/**
	 * Sends the status held by this instance, so setStatus must be called before this to report
	 * the right reason.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Signal that an error occurred
		Intent bi = new Intent();
		bi.setAction("net.mivorio.dev130378.app158040.Radio71090.PlaylistManager.broadcast.ERROR");
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS"
				, status.name());
		if (filename != null) {
			bi.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME"
					, filename);
		}
		if (playlistId != null) {
			bi.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.PLAYLIST_ID"
					, playlistId);
		}
		sendBroadcast(bi);
	}
    
    /**
     * Stores a playlist in the global loadedPlaylist, making it accessible to
     * all the project's Activities.
     * @param playlist The playlist to be stored
     */
    static void setLoadedPlaylist(Playlist playlist) {
    	loadedPlaylist = playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
    	boolean saved = false;
    	
		// A null or empty filename skips the save and falls through to the ERROR_SAVING report
		// below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				saved = true;
				// Set only after save returns without an exception, so an IOException leaves saved
				// false and reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVED);
				
				// Signal that the playlist is now in the device
				Intent bi = new Intent();
				bi.setAction("net.mivorio.dev130378.app158040.Radio71090.PlaylistManager.broadcast.PLAYLIST_SAVED");
				bi.addCategory(Intent.CATEGORY_DEFAULT);
				bi.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME"
						, filename
						);
				sendBroadcast(bi);
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);			
			broadcastError(filename, null);
		}
    }
    
    /**
     * Written both to the field and to the shared preferences so that other components can read it
     * through getStatus without a reference to this service. commit() writes synchronously, so a
     * reader sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	SharedPreferences sp = 
    			getSharedPreferences(
    					"net.mivorio.dev130378.app158040.Radio71090.PlaylistManager",
    					MODE_PRIVATE
    					);
    	if (sp != null) {
    		SharedPreferences.Editor editor = sp.edit();
    		if (editor != null) {
	    		editor.putString("STATUS", newStatus.name());
	    		editor.commit();
    		}
    	}
    }
    
	/**
	 * Indicates whether the playlist manager is currently expanding
	 */
    static boolean isExpanding(ContextWrapper cw) {
    	return (getStatus(cw) == PlaylistStatus.EXPANDING);
    }

    /**
     * Indicates whether the playlist manager is currently loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
    	PlaylistStatus status = getStatus(cw);
    	return (
        		status == PlaylistStatus.LOADING
        			|| status == PlaylistStatus.EXPANDING
    			);
    }
        
    /**
     * Indicates whether the playlist manager is currently saving or expanding
     */
	static boolean isSavingOrExpanding(ContextWrapper cw) {
    	PlaylistStatus status = getStatus(cw);
    	return (
        		status == PlaylistStatus.SAVING
        			|| status == PlaylistStatus.EXPANDING
    			);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left running so the file is not left half written; loads and
		// expansions are cancelled.
		if (status != PlaylistStatus.SAVING) {
			// If the loader is still working and we are not saving, set its
			// state to cancelled.
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null
				&& (playlistExpander.isPending()
						|| playlistExpander.isRunning()
						)
				) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("net.mivorio.dev130378.app158040.Radio71090.PlaylistManager.action.LOAD".equals(action)) {
            	// LOADING is stored before the filename check so isLoadingOrExpanding reports true
            	// from the start of the request.
            	setStatus(PlaylistStatus.LOADING);
            	
                final String filename = intent.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME");
                // Defaults to 24 hours (86400000 ms). Zero or a negative value turns off the
                // staleness check.
                final long maxAgeMillis = intent.getLongExtra(
                		"net.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS"
                		, 86400000 // millisecs in 24 hours
                		);
                
                if (filename != null && !"".equals(filename)) {
	                // Cancellation from onStartCommand can arrive while this runs on the worker
	                // thread, so the flags are checked after loading.
	                Playlist lpl = loadPlaylist(filename, maxAgeMillis);
	                
	                // If the retrieval was cancelled, say so.
	                if (cancelled
	                		|| (playlistLoader != null && playlistLoader.isCancelled())
	                		|| (playlistExpander != null && playlistExpander.isCancelled())
	                		) {
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
	        			broadcastError(filename, null);
	        		} else if (lpl != null) {
	        			// If it worked, then set the global loaded playlist.
	        			if (lpl != null) {
	        				// Signal that the playlist is now in the device
	        				Intent bi = new Intent();
	        				bi.setAction("net.mivorio.dev130378.app158040.Radio71090.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        				bi.addCategory(Intent.CATEGORY_DEFAULT);
	        				 // Put it in the global accessible loadedPlaylist field!
	        				loadedPlaylist = lpl;
	        				bi.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME"
	        						, filename
	        						);
	        				sendBroadcast(bi);
	        			}
	        		} else {
	        			// If it didn't work, let the caller know
	        			Intent bi = new Intent();
	    				// The extra STATUS carries why loading failed: STALE, NOT_FOUND,
	    				// or ERROR_LOADING.
	    				bi.setAction("net.mivorio.dev130378.app158040.Radio71090.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    				bi.addCategory(Intent.CATEGORY_DEFAULT);
	    				bi.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS"
	    						, status.name());
	    				bi.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME"
	    						, filename
	    						);
	    				sendBroadcast(bi);
	        		}
                } else {
                	// If there wasn't even a filename to try, send a message to
                	// say so.
            		setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
                }
            } else if ("net.mivorio.dev130378.app158040.Radio71090.PlaylistManager.action.EXPAND".equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);

            	// Reads the playlist stored by an earlier LOAD or EXPAND. If there is none,
            	// ERROR_EXPANDING is reported.
            	Playlist lpl = loadedPlaylist;
            	
            	if (lpl != null) {
            		// Kept so that the error broadcasts below can name the playlist.
            		String plid = lpl.id; // Just in case cancelled
            		
	                int filesResId = intent.getIntExtra(
	                		"net.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID"
	                		, 0
	                		);
	                int titlesResId = intent.getIntExtra(
	                		"net.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID"
	                		, 0
	                		);
	                int descriptionsResId = intent.getIntExtra(
	                		"net.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID"
	                		, 0
	                		);
	                int trackTypesResId = intent.getIntExtra(
	                		"net.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID"
	                		, 0
	                		);
	                String filename = intent.getStringExtra(
	                		"net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME"
	                		);
	                boolean saveAfterExpanding = false;
	                // A missing filename (null) still allows saving here; savePlaylist then
	                // rejects it and reports ERROR_SAVING.
	                if (!"".equals(filename)) {
	                	saveAfterExpanding = intent.getBooleanExtra(
		                		"net.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING"
		                		, false
		                		);
	                }
	                
	                // The result will be stored here
	                Playlist playlist;	
	        		// If the retrieval was cancelled, say so.
	                if (cancelled) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, lpl.id);
	            		
	        			playlist = null;
	        			return;
	                } else if (lpl != null) {
	            		Resources res = getResources();
	            		if (res != null) {
	    					// The expander starts with only the id and name. Its other properties
	    					// are copied below so the expanded playlist keeps them.
	    					playlistExpander = new Playlist.PlaylistExpander(lpl.id, lpl.title);
	    					if (playlistExpander != null) {
			                    // Get all the track info as arrays
			                    String[] files = res.getStringArray(
			                    		filesResId
			                    		);
			                    String[] titles = res.getStringArray(
			                    		titlesResId
			                    		);
			                    String[] descriptions = res.getStringArray(
			                    		descriptionsResId
			                    		);
			                    String[] trackTypes = res.getStringArray(
			                    		trackTypesResId
			                    		);
			                    
			                    // Copy the playlist's properties to the expander
			                    playlistExpander.description = lpl.description;
			                    playlistExpander.imageUrl = lpl.imageUrl;
			                    playlistExpander.author = lpl.author;
			                    playlistExpander.infoUrl = lpl.infoUrl;
			                    
			                    // Expand the tracks in the playlist and get the results
			                    Playlist newLpl = playlistExpander
			                    .expand(files, titles, descriptions, trackTypes)
			                    .build();
			                    
			                    playlist = newLpl;
	    					} else {
	    						playlist = null;
	    					}
	            		} else {
	            			playlist = null;
	            		}
	                } else {
	                	playlist = null;
	                }

	                // If the expander exists and was cancelled, then say so.
	                if (playlistExpander != null && playlistExpander.isCancelled()) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, plid);
	    				
	    			// But if it wasn't cancelled, and we have a Playlist, store
	    			// it in the global loadedPlaylist (so it can be accessed by
	    			// all Activities).
	    			} else if (playlist != null) {
	    				setStatus(PlaylistStatus.EXPANDED);
	    				if (playlist != null) {
	    					// Signal that the playlist is now expanded
	    					Intent bi = new Intent();
	    					bi.setAction("net.mivorio.dev130378.app158040.Radio71090.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    					bi.addCategory(Intent.CATEGORY_DEFAULT);
	    					 // Put it in the global accessible loadedPlaylist field!
	    					loadedPlaylist = playlist;
	    					bi.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.PLAYLIST_ID"
	    							, playlist.id);
	    					sendBroadcast(bi);
	    				}
	    				// Runs after the EXPANDED broadcast, so listeners may see EXPANDED before
	    				// the save status changes.
	    				if (saveAfterExpanding) {
		    				savePlaylist(playlist, filename);
	    				}
	    			} else { // Blew up somehow...
	    				setStatus(PlaylistStatus.ERROR_EXPANDING);
	    				broadcastError(null, plid);
	    			}
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
            	}
            	
            } else if ("net.mivorio.dev130378.app158040.Radio71090.PlaylistManager.action.SAVE".equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	Playlist playlist = loadedPlaylist;
            	final String filename = intent.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME");
            	
            	savePlaylist(playlist, filename);
            } else if ("net.mivorio.dev130378.app158040.Radio71090.PlaylistManager.action.CANCEL".equals(action)) {
            	// Handled in onStartCommand
            }
        }
    }

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
            final String action = intent.getAction();
            if ("net.mivorio.dev130378.app158040.Radio71090.PlaylistManager.action.CANCEL".equals(action)) {
            	// Cancellation is handled here, on the main thread, because onHandleIntent runs
            	// queued intents one at a time and would only reach the CANCEL intent after the
            	// current work finishes.
            	cancelled = true;

            	if (playlistLoader != null) {
            		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (playlistExpander != null) {
            		playlistExpander.cancel();
            	}
            	
            	// Also stops the service. The flag stays set for the rest of this instance's life,
            	// so requests still queued in it are reported as cancelled.
            	stopSelf();
            } 
    	}
		// The intent is still queued for onHandleIntent, where the CANCEL action does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
