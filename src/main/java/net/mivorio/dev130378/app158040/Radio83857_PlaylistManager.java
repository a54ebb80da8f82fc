/*
 * Runs playlist work requested by LOAD, EXPAND and SAVE intents one at a time on the IntentService
 * worker thread. The result is held in a static playlist that the rest of the package reads and
 * writes through the static accessors. Each step records its status both in a field and in a
 * private SharedPreferences file, so the static query helpers can read the last status from any
 * context, even when the service is not running. Every outcome is announced by a broadcast in the
 * default category. CANCEL is intercepted in onStartCommand on the main thread, and the worker
 * checks for cancellation only after a load or expand returns. EXPAND works on the current
 * playlist, so a successful LOAD or a call to setCurrentPlaylist must come first.
 */
package net.mivorio.dev130378.app158040;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This service handles loading, expanding, and saving of media playlists.
 */
public class Radio83857_PlaylistManager extends IntentService {
	/**
	 * Shared between the worker thread and callers of the static accessors, and it is not
	 * volatile. It is replaced only after a successful load or expand, before that result is
	 * broadcast.
	 */
	private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel this object
     * while the worker thread is using it. savePlaylist also replaces it with a saving loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value passed to setStatus, and its name is what the NOT_LOADED and ERROR
     * broadcasts carry.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and never cleared in this class, so every later LOAD or EXPAND
     * handled by this instance reports cancellation.
     */
    private volatile boolean cancelled;

    public Radio83857_PlaylistManager() {
        super("Radio83857_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Get the status of the playlist manager the last time a status was stored.
     */
    static PlaylistStatus getStoredStatus(final ContextWrapper context) {
	    // Returns UNKNOWN when the preferences are unavailable or no status has been stored yet.
	    // valueOf throws IllegalArgumentException if the stored string is not a constant name.
	    PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    // This file name and the "STATUS" key must match the ones setStatus writes.
	    SharedPreferences prefs = context.getSharedPreferences("net.mivorio.dev130378.app158040.Radio83857.PlaylistManager", MODE_PRIVATE);
	    if (prefs != null && prefs.contains("STATUS"))
	    	status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	    return status;
    }

    static boolean isExpanding(final ContextWrapper context) {
    	return getStoredStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
    	PlaylistStatus status = getStoredStatus(context);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
    	PlaylistStatus status = getStoredStatus(context);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    }

    @Override
    public void onDestroy() {
    	// interrupt the loader or expander if we're dying
    	if (status != PlaylistStatus.SAVING) {
        	if (loader != null && (loader.isPending() || loader.isRunning()))
        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (expander != null && (expander.isPending() || expander.isRunning()))
    		expander.cancel();
    	super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// check for cancel
    	if (intent != null && "net.mivorio.dev130378.app158040.Radio83857.PlaylistManager.action.CANCEL"
    			.equals(intent.getAction())) {
	        	cancelled = true;
	        	// interrupt the loader or expander if we're cancelled
	        	if (loader != null)
	        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        	if (expander != null)
	        		expander.cancel();
	        	stopSelf();
    	}
    	return super.onStartCommand(intent, flags, startId);
    }

	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("net.mivorio.dev130378.app158040.Radio83857.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME");
                // The default maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one
                // day.
                final long maxAge = intent.getLongExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
                // A null or empty filename skips loading and reports ERROR_LOADING with no
                // filename extra.
                if (filename != null && !"".equals(filename)) {
                	Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after loading returns and overrides whatever status
                    // loadPlaylist set, even if a playlist was produced.
                    if (cancelled || loader != null && loader.isCancelled()
                    		|| expander != null && expander.isCancelled()) {
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(filename, null);
                    } else {
        	            if (playlist != null) {
        	            	if (playlist != null) {
            	            	// broadcast that the playlist was loaded
            	            	Intent broadcast = new Intent();
            	            	broadcast.setAction("net.mivorio.dev130378.app158040.Radio83857.PlaylistManager.broadcast.PLAYLIST_LOADED");
            	            	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            	            	// The playlist is stored before sending so that receivers of
            	            	// PLAYLIST_LOADED read the new playlist through
            	            	// getCurrentPlaylist.
            	            	currentPlaylist = playlist;
            					broadcast.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", filename);
            	            	sendBroadcast(broadcast);
        	            	}
        	            } else {
        	            	// broadcast that the playlist was not loaded
        	            	Intent broadcast = new Intent();
        	            	broadcast.setAction("net.mivorio.dev130378.app158040.Radio83857.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        	            	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        	            	// Here status is whatever loadPlaylist left: STALE, NOT_FOUND or
        	            	// ERROR_LOADING.
        	            	broadcast.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS", status.name());
        	            	broadcast.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", filename);
        	            	sendBroadcast(broadcast);
        	            }
                    }
                } else {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }
            } else if ("net.mivorio.dev130378.app158040.Radio83857.PlaylistManager.action.EXPAND".equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = null;
            	// Taking a snapshot keeps the expansion on one playlist even if setCurrentPlaylist
            	// is called from another thread meanwhile.
            	final Playlist sourcePlaylist = currentPlaylist;
            	if (sourcePlaylist != null) {
                    // expand the current playlist
	                String id = sourcePlaylist.id;
	                // All four resource-id extras must name real string arrays, because the
	                // default of 0 makes getStringArray throw Resources.NotFoundException.
	                int filesResId = intent.getIntExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID", 0);
	                int titlesResId = intent.getIntExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID", 0);
	                int descriptionsResId  = intent.getIntExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	                int trackTypesResId = intent.getIntExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	                String filename = intent.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME");
	                // An empty filename turns saving off. A missing (null) filename does not, so
	                // savePlaylist then reports ERROR_SAVING.
	                boolean save = "".equals(filename) ? false : intent.getBooleanExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	                if (cancelled) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, sourcePlaylist.id);
	                	return;
	                } else if (sourcePlaylist != null) {
		                Resources res = getResources();
		                if (res != null) {
	        				expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
	        				if (expander != null) {
	        	                String[] files = res.getStringArray(filesResId);
	        	                String[] titles = res.getStringArray(titlesResId);
	        	                String[] descriptions = res.getStringArray(descriptionsResId);
	        	                String[] trackTypes = res.getStringArray(trackTypesResId);
	        	                expander.description = sourcePlaylist.description;
	        	                expander.infoUrl = sourcePlaylist.infoUrl;
	        	                expander.author = sourcePlaylist.author;
	        	                expander.date = sourcePlaylist.date;
	        	                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
	        				}
		                }
	                }
	                // A cancelled expander wins over any playlist that expand returned.
	                if (expander != null && expander.isCancelled()) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, id);
	                } else if (playlist != null) {
                		setStatus(PlaylistStatus.EXPANDED);
                		if (playlist != null) {
	    	            	// broadcast that the playlist was expanded
	    		            Intent broadcast = new Intent();
	    		            broadcast.setAction("net.mivorio.dev130378.app158040.Radio83857.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    		            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
    	    	            sendBroadcast(broadcast);
                		}
                		// Saving runs after the EXPANDED broadcast, and its SAVING, then SAVED or
                		// ERROR_SAVING, status overwrites EXPANDED.
                		if (save)
    	            		savePlaylist(playlist, filename);
	                } else {
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	broadcastError(null, id);
	                }
            	} else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
            	}
            } else if ("net.mivorio.dev130378.app158040.Radio83857.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME");
                // With no current playlist or no filename, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("net.mivorio.dev130378.app158040.Radio83857.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when loading succeeded, was not cancelled and the data is fresh
     * enough. Every other path returns null after setting the status. The exception is
     * cancellation, which leaves LOADING for the caller to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
    	Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
        	try {
        		// The time is taken before loading, so time spent in load does not count toward
        		// the age.
        		final long now = System.currentTimeMillis();
        		loader.load(this, filename);
        		if (loader.hasFailed() && !loader.isCancelled())
        			setStatus(PlaylistStatus.ERROR_LOADING);
        		else if (!loader.isCancelled()) {
        			// For example, with maxAge 86,400,000 and a timestamp 25 hours old, age is
        			// 90,000,000, which exceeds maxAge, so the status is STALE and no playlist is
        			// created. A timestamp in the future gives a negative age and is also treated
        			// as stale.
        			long age = now - loader.timestamp;
        			// a non-positive maxAge disables the age check
        			if (maxAge > 0 && (age < 0 || age > maxAge))
    	            	setStatus(PlaylistStatus.STALE);
        			else {
	        			playlist = loader.createPlaylist(this);
	    	            setStatus(PlaylistStatus.FRESH);
        			}
        		}
	        } catch (FileNotFoundException e) {
	            // This catch must come before the IOException catch because FileNotFoundException
	            // is a subclass of IOException.
	            setStatus(PlaylistStatus.NOT_FOUND);
	            playlist = null;
	        } catch (IOException e) {
	            e.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING);
	            playlist = null;
	        }
        }
        return playlist;
    }

    /**
     * Requires a non-null playlist and a non-empty filename. It reports the outcome with either a
     * PLAYLIST_SAVED broadcast or an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field means onDestroy sees the saving loader, and it skips that
            // loader because the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
            	try {
	            	loader.save(this, filename);
            	setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction("net.mivorio.dev130378.app158040.Radio83857.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	            broadcast.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcast);
            	} catch (IOException ioe) {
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

    /**
     * commit writes synchronously, so the stored status is visible to getStoredStatus before any
     * broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
	    SharedPreferences prefs = getSharedPreferences("net.mivorio.dev130378.app158040.Radio83857.PlaylistManager", MODE_PRIVATE);
	    if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
	        	editor.putString("STATUS", status.name());
	        	editor.commit();
	        }
	    }
    }

    /**
     * The STATUS extra is read from the current field, so callers set the status first. Filename
     * and id are added only when non-null.
     */
    private void broadcastError(final String filename, final String id) {
    	Intent broadcast = new Intent();
    	broadcast.setAction("net.mivorio.dev130378.app158040.Radio83857.PlaylistManager.broadcast.ERROR");
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcast.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS", status.name());
    	if (filename != null)
	    	broadcast.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", filename);
    	if (id != null)
	    	broadcast.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.PLAYLIST_ID", id);
    	// broadcast the error
    	sendBroadcast(broadcast);
    }
}
