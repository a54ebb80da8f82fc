/*
 * Background service that loads, expands and saves a playlist on its worker thread, driven by
 * action intents, and reports each outcome as a broadcast. onHandleIntent sends LOAD, EXPAND and
 * SAVE to loadPlaylist, expandPlaylist and savePlaylist. onStartCommand catches CANCEL on the
 * calling thread so it can flag the running loader or expander at once. The loaded or expanded
 * playlist sits in a static field shared through getCurrentPlaylist and setCurrentPlaylist, so
 * EXPAND and SAVE work on whatever LOAD or a caller left there. Each setStatus call also writes
 * the status to private shared preferences, where other components poll it through readStatus and
 * the is* helpers.
 */
package net.mivorio.dev130378.app158040;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio9629_PlaylistManager extends IntentService {

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; the same holds for the flag and the two worker objects below.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	// Live status, reported back to main playlist loading code 
	private volatile boolean cancelled;									// Playlist loading cancelled flag
	private volatile Playlist.PlaylistLoader playlistFile;				// object to access playlist file
	private volatile Playlist.PlaylistExpander playlistExpander;		// object to expand playlist files
	/**
	 * Static so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;								// static current playlist

	
	// actions handled by this service
	private static final String ACTION_LOAD = "net.mivorio.dev130378.app158040.Radio9629.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "net.mivorio.dev130378.app158040.Radio9629.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "net.mivorio.dev130378.app158040.Radio9629.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "net.mivorio.dev130378.app158040.Radio9629.PlaylistManager.action.CANCEL";

	// notifications sent as broadcasts
	private static final String NOTIFICATION_PLAYLIST_LOADED = "net.mivorio.dev130378.app158040.Radio9629.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String NOTIFICATION_PLAYLIST_NOT_LOADED = "net.mivorio.dev130378.app158040.Radio9629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String NOTIFICATION_PLAYLIST_SAVED = "net.mivorio.dev130378.app158040.Radio9629.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String NOTIFICATION_PLAYLIST_EXPANDED = "net.mivorio.dev130378.app158040.Radio9629.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String NOTIFICATION_ERROR = "net.mivorio.dev130378.app158040.Radio9629.PlaylistManager.broadcast.ERROR";
	
	// intent extras
	private static final String EXTRA_FILENAME = "net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME";
	/**
	 * Read as a long; when absent the load falls back to one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev130378.app158040.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS";

	// preferences holding the persisted status
	private static final String PREFERENCES_NAME = "net.mivorio.dev130378.app158040.Radio9629.PlaylistManager";
	/**
	 * Preference key under which setStatus stores the enum name and readStatus reads it back.
	 */
	private static final String PREFERENCE_STATUS = "STATUS";

    /**
     * The name passed to IntentService names its worker thread.
     */
    public Radio9629_PlaylistManager() {
        super("Radio9629_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the single worker thread, one queued intent at a time, so a LOAD, EXPAND and
        // SAVE sent in that order are handled in that order.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A max age of zero or less turns off the staleness check in loadPlaylist.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                // A null or empty file name skips loading and reports ERROR_LOADING.
                if (filename != null && ! "".equals(filename)) {
                	playlist = loadPlaylist(filename, maxAge);
                	// Cancellation is tested before the result, because a cancelled loader returns
                	// null without setting an error status; the error broadcast then carries
                	// CANCELLED_LOADING.
                	if (cancelled
                			|| ((playlistFile != null && playlistFile.isCancelled()) 
                                || (playlistExpander != null && playlistExpander.isCancelled()))) {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                	}
                	else if (playlist != null) {
                		if (playlist != null) {
                			// broadcast background "playlist loaded" message
                			Intent callbackIntent = new Intent();
                			callbackIntent.setAction(NOTIFICATION_PLAYLIST_LOADED);
                			callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
                			// Stored before the broadcast so receivers can fetch the playlist
                			// through getCurrentPlaylist.
                			currentPlaylist = playlist;
                			callbackIntent.putExtra(EXTRA_FILENAME, filename);
                			sendBroadcast(callbackIntent);
                		}
                	}
                	else {
                        // broadcast "playlist not loaded" message
                        Intent callbackIntent = new Intent();
                        callbackIntent.setAction(NOTIFICATION_PLAYLIST_NOT_LOADED);
                        callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status set by loadPlaylist, for example STALE, NOT_FOUND or
                        // ERROR_LOADING, tells receivers why nothing was loaded.
                        callbackIntent.putExtra(EXTRA_STATUS, status.name());
                        callbackIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(callbackIntent);
                	}
                }
                else {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // This local shadows the static field, so expansion works on the playlist as it
                // stood when the intent was handled.
                Playlist currentPlaylist = getCurrentPlaylist();
         		String playlistId;
                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;
                    // Missing resource ids come back as 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean save = false;
                    // Only an empty name forces save off; otherwise the caller's flag decides.
                    if (! "".equals(filename)) {
                    	save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                	// A cancel that arrived before expansion began returns at once without
                	// expanding.
                	if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                	}
                	else {
                		playlist = expandPlaylist(currentPlaylist, 
                				getResources(), 
                				filesResId, titlesResId, descriptionsResId, trackTypesResId);
                	}
                	// The expander was cancelled while expanding, so any result is dropped.
                	if (playlistExpander !=  null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlistId);
                	}
                	else if (playlist != null) {
                		setStatus(PlaylistStatus.EXPANDED);
                		if (playlist != null) {
		                	// broadcast background "playlist expanded" message
		                	Intent callbackIntent = new Intent();
		                	callbackIntent.setAction(NOTIFICATION_PLAYLIST_EXPANDED);
		                	callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                	// Replaced before the broadcast, which carries the new playlist's id.
		                	setCurrentPlaylist(playlist);		// the new current playlist is the expanded one
	                		callbackIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                		sendBroadcast(callbackIntent);
		                }
                		// Saving comes after the expanded broadcast, so receivers see EXPANDED
                		// first and then SAVED or ERROR.
                		if (save)
                			savePlaylist(playlist, filename);
                	}
                	else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                		broadcastError(null, playlistId);
                	}
                }
                else {
                    // No current playlist to expand, so the error carries neither file name nor
                    // id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    playlistId = null;
                    broadcastError(null, playlistId);
                }
          }
            else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Saves the static current playlist; if none is set, savePlaylist reports
            	// ERROR_SAVING.
            	savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand()
            }
        }
    }
	
	@Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) { //ensure not null
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
               	// catch cancel command in the start command so that we can cancel immediately 
            	cancelled = true;
            	if (playlistFile != null) {
            		// The loader is cancelled by setting its state directly, while the expander
            		// has a cancel method; both are then seen by the isCancelled checks in
            		// onHandleIntent.
            		playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
                if (this.playlistExpander != null) {
                	playlistExpander.cancel();
                }
        		stopSelf();	// terminate service
        	}
        }
        // The CANCEL intent is still queued here, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent,  flags, startId);
    }
	
	/**
	 * Loads the file and returns a playlist only when it is fresh, leaving the outcome in status.
	 * Example: with maxAge 86,400,000 (one day) and a file timestamp 30 hours old, age is
	 * 108,000,000, which is above maxAge, so the status becomes STALE and null is returned. A
	 * timestamp in the future gives a negative age and is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		// Kept in the field so onStartCommand and onDestroy can cancel it.
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// Taken before loading, so the time spent loading does not count toward the file's
				// age.
				final long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A cancelled load leaves status at LOADING; the caller reports the cancellation.
				if (playlistFile.isCancelled()) {
					// cancelled flag set, so just return
				}
				else if (playlistFile.hasFailed()) {
					// on initialization error
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else {
					long age = now - playlistFile.timestamp;
					if (maxAge > 0 && 
							(age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistFile.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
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
	 * Builds a new playlist from the source playlist's id, title, description, author and image
	 * URL plus four parallel string arrays read from resources. Returns null if the playlist or
	 * resources are null.
	 */
	private Playlist expandPlaylist(Playlist playlist,
						Resources resources, int filesResId, int titlesResId, int descriptionsResId, int trackTypeResId) {
		Playlist expandedPlaylist = null;
		String[] fileNames = null, titles = null, descriptions = null;
		String[] trackTypeStrings = null;

		if (playlist != null && resources != null) {
			// Kept in the field so onStartCommand and onDestroy can cancel the expansion.
			playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
			if (playlistExpander != null) {
				fileNames = resources.getStringArray(filesResId);
				titles = resources.getStringArray(titlesResId);
				descriptions = resources.getStringArray(descriptionsResId);
				trackTypeStrings = resources.getStringArray(trackTypeResId);
				playlistExpander.description = playlist.description;
				playlistExpander.author = playlist.author;
				playlistExpander.author = playlist.author;
				playlistExpander.imageUrl = playlist.imageUrl;
				expandedPlaylist = playlistExpander.expand(fileNames, titles, descriptions, trackTypeStrings).build();
			}
		}
		return expandedPlaylist;
	}
						
	/**
	 * Writes the playlist through a new loader that wraps it. Success sets SAVED, broadcasts and
	 * returns. A null playlist, a null or empty name, or an IOException all fall through to
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field; onDestroy skips cancelling it while the status is
			// SAVING.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
		        	setStatus(PlaylistStatus.SAVED);
	                // broadcast background "playlist saved" message
	                Intent callbackIntent = new Intent();
	                callbackIntent.setAction(NOTIFICATION_PLAYLIST_SAVED);
	                callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                callbackIntent.putExtra(EXTRA_FILENAME, filename);
	                sendBroadcast(callbackIntent);
	                return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
	}
	
	/**
	 * Sends the shared error broadcast with the current status name, so each caller sets the
	 * status first. The file name and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent callbackIntent = new Intent();
        callbackIntent.setAction(NOTIFICATION_ERROR);
        callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
        callbackIntent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null)
    		callbackIntent.putExtra(EXTRA_FILENAME, filename);
	    if (playlistId != null)
	    	callbackIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(callbackIntent);
	}

	/**
	 * Returns UNKNOWN when no status has been stored; otherwise maps the stored name back to the
	 * enum with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(
				PREFERENCES_NAME,
	             Context.MODE_PRIVATE);
		if (preferences != null ) {
			if (preferences.contains(PREFERENCE_STATUS)) {			 
				status = PlaylistStatus.valueOf(preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
			}		 
		}
		return status;
	}
	
	// static helper functions on current playlist static instance
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	
	/**
	 * Updates the in-memory status and persists it. commit writes synchronously, so a readStatus
	 * call from another component right afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = this.getSharedPreferences(
				PREFERENCES_NAME,
	             Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREFERENCE_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Treats EXPANDING as loading as well.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status;
		
		status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Treats EXPANDING as saving as well.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status;
		
		status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * Cancels a loader that is still pending or running unless a save is under way, then cancels a
	 * pending or running expander, before normal teardown.
	 */
	@Override
	public void onDestroy() {
		// make sure loader state is cancelled
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

}
