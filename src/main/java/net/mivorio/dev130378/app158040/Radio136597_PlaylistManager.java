package net.mivorio.dev130378.app158040;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService used to load, expand and save playlists in the background.
 */
public class Radio136597_PlaylistManager extends IntentService {
	
	/**
	 * Reference to the current playlist.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Current status of the IntentService.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Controls whether the operation being done by this IntentService
	 * has been cancelled.
	 */
	private volatile boolean cancelled = false;

	/**
	 * Used for loading the playlist from file and saving it.
	 */
	private volatile Playlist.PlaylistLoader loader = null;

	/**
	 * Used to expand unexpanded playlists.
	 */
	private volatile Playlist.PlaylistExpander expander = null;

	/**
	 * Constructor.
	 */
	public Radio136597_PlaylistManager() {
		// The name given to super is the name of the worker thread that runs onHandleIntent, one
		// queued request at a time.
		super("Radio136597_PlaylistManager");
	}

	/**
	 * Returns the current playlist.
	 * @return The current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Load the playlist if it is not older than a certain age.
	 * @param filename String giving playlist file name.
	 * @param maxAgeMilliseconds The maximum age of the playlist, in milliseconds.<br>
	 * If 0 or less, load regardless of age.
	 * @return A reference to the playlist which was loaded, or null if not loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is read before load so the time spent reading the file does not count
				// toward the playlist's age.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!(loader.isCancelled()) && !(loader.hasFailed())) {
					// check if playlist not too old
					long playlistAge = currentTime - loader.timestamp;
					// With maxAge 86400000 ms (one day), a playlist saved 25 hours ago has an age
					// of 90000000 ms and is STALE. A negative age, from a timestamp later than
					// now, is also STALE unless maxAge is 0 or less, which skips the age check.
					if ((maxAgeMilliseconds <= 0) ||
							((playlistAge >= 0) && (playlistAge <= maxAgeMilliseconds))) {
						// A playlist is only created when it is fresh, so a null return means
						// cancelled, failed, stale, missing or an I/O error. The status tells
						// these apart, except that cancelled loads leave it unchanged.
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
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

	/**
	 * Returns a PlaylistStatus representing the status of this IntentService
	 * according to shared preferences.
	 * @param context Context which can access shared preferences
	 * @return Status of this IntentService
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// This preferences file name and the "STATUS" key must match those written in setStatus,
		// or stored status reads back as UNKNOWN.
		final SharedPreferences prefs = context.getSharedPreferences(
				"net.mivorio.dev130378.app158040.Radio136597.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// convert status from string
				String storedStatus = prefs.getString(
						"STATUS",
						PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored text is not a
				// PlaylistStatus name, for example after a constant is renamed.
				status = PlaylistStatus.valueOf(storedStatus);
			}
		}

		return status;
	}

	/**
	 * Sends a broadcast to indicate an error.<br>
	 * The broadcast carries the current status, which indicates
	 * why the broadcast was sent.
	 * @param filename The name of the associated file.<br>
	 * This can be null if no file is associated.
	 * @param playlistID The ID of the associated playlist.<br>
	 * This can be null if no playlist is associated.
	 */
	private void broadcastError(String filename, String playlistID) {
		final Intent toSend = new Intent();

		toSend.setAction(
				"net.mivorio.dev130378.app158040.Radio136597.PlaylistManager.broadcast.ERROR");
		toSend.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn the reason for the error only from this STATUS extra, so setStatus must
		// be called before this method.
		toSend.putExtra(
				"net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null) {
			toSend.putExtra(
					"net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistID != null) {
			toSend.putExtra(
					"net.mivorio.dev130378.app158040.PlaylistManager.extra.PLAYLIST_ID",
					playlistID);
		}
		sendBroadcast(toSend);		
	}

	/**
	 * Sets the current playlist.
	 * @param playlist The playlist that the owner is holding a reference to.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves a playlist.
	 * @param playlistToSave The playlist to save
	 * @param filename The name of the file to save the playlist in
	 */
	private void savePlaylist(Playlist playlistToSave,
			String filename) {
		// A null playlist, a null filename or an empty filename all fall through to ERROR_SAVING
		// and an error broadcast.
		if ((playlistToSave != null) &&
				(filename != null) &&
				!("".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// notify anything listening that the file was saved
				final Intent toSend = new Intent();

				toSend.setAction(
						"net.mivorio.dev130378.app158040.Radio136597.PlaylistManager.broadcast.PLAYLIST_SAVED");
				toSend.addCategory(Intent.CATEGORY_DEFAULT);
				toSend.putExtra(
						"net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME",
						filename);
				sendBroadcast(toSend);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// This is also reached after an IOException while saving.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Saves status to shared preferences.
	 * @param newStatus The new status of this IntentService
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences(
				"net.mivorio.dev130378.app158040.Radio136597.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(
						"STATUS",
						newStatus.name());
				// commit writes synchronously, so the static is... checks that read preferences
				// see the new status before any broadcast that follows is sent.
				edit.commit();
			}
		}
	}

	/**
	 * Indicates whether this IntentService is currently expanding a playlist or not, by
	 * examining shared preferences.
	 * @param context Context which can access shared preferences
	 * @return true if a playlist is being expanded, else false
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStoredStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Indicates whether this IntentService is currently loading or expanding a playlist,
	 * by examining shared preferences.
	 * @param context Context which can access shared preferences
	 * @return true if a playlist is being loaded or expanded, else false
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);

		return (status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Indicates whether this IntentService is currently saving or expanding a playlist,
	 * by examining shared preferences.
	 * @param context Context which can access shared preferences
	 * @return true if a playlist is being saved or expanded, else false
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);

		return (status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Creates the IntentService.
	 */
	@Override
	public void onCreate() {
		super.onCreate();		
	}
	
	/**
	 * Destroys the IntentService.<br>
	 * Cancels loading or expanding that may still be in progress.
	 */
	@Override
	public void onDestroy() {
		// A save in progress is never cancelled here, only a pending or running load.
		if ((status != PlaylistStatus.SAVING) &&
				(loader != null) &&
				((loader.isPending()) || (loader.isRunning())))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;			
		}

		if ((expander != null) && ((expander.isPending()) || (expander.isRunning())))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Handles the load, expand and save requests and reports the
	 * result with a broadcast.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("net.mivorio.dev130378.app158040.Radio136597.PlaylistManager.action.LOAD".equals(action)) {
				// loading
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(
						"net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME");
				// default maximum age is one day
				long maxAge = intent.getLongExtra(
						"net.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);

				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);

					// was it cancelled?
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								// notify listeners that the playlist was loaded
								final Intent toSend = new Intent();

								toSend.setAction(
										"net.mivorio.dev130378.app158040.Radio136597.PlaylistManager.broadcast.PLAYLIST_LOADED");
								toSend.addCategory(Intent.CATEGORY_DEFAULT);

								// currentPlaylist is set before the broadcast so receivers calling
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								toSend.putExtra(
										"net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME",
										filename);
								sendBroadcast(toSend);
							}
						} else {
							// notify listeners that the playlist could not be loaded
							final Intent toSend = new Intent();

							toSend.setAction(
									"net.mivorio.dev130378.app158040.Radio136597.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							toSend.addCategory(Intent.CATEGORY_DEFAULT);
							// The STATUS extra tells receivers why nothing was loaded, such as
							// STALE or NOT_FOUND.
							toSend.putExtra(
									"net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS",
									status.name());
							toSend.putExtra(
									"net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME",
									filename);
							sendBroadcast(toSend);
						}
					}
				}
			} else if ("net.mivorio.dev130378.app158040.Radio136597.PlaylistManager.action.EXPAND".equals(action)) {
				// expanding
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works on the static currentPlaylist, so a LOAD must have set it first.
				// Otherwise ERROR_EXPANDING is reported.
				Playlist unexpandedPlaylist = currentPlaylist;
				String playlistID = null;
				if (unexpandedPlaylist != null) {
					playlistID = unexpandedPlaylist.id;

					// put resource IDs into resource variables
					int filesXMLId = intent.getIntExtra(
							"net.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID",
							0);
					int titlesXMLId = intent.getIntExtra(
							"net.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID",
							0);
					int descriptionsXMLId = intent.getIntExtra(
							"net.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
					int trackTypesXMLId = intent.getIntExtra(
							"net.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);
					String filename = intent.getStringExtra(
							"net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// A null filename passes this test, so saving can still be requested.
					// savePlaylist then reports ERROR_SAVING.
					if (!("".equals(filename))) {
						saveAfterExpanding = intent.getBooleanExtra(
								"net.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false);
					}

					// expand the playlist
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, unexpandedPlaylist.id);
						return;
					} else if (unexpandedPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(
									unexpandedPlaylist.id, unexpandedPlaylist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesXMLId);
								String[] titleArray = res.getStringArray(titlesXMLId);
								String[] descriptionArray = res.getStringArray(descriptionsXMLId);
								String[] trackTypeArray = res.getStringArray(trackTypesXMLId);

								// These flags are copied onto the expander before expand so the
								// expanded playlist keeps the same playback settings.
								expander.order = unexpandedPlaylist.order;
								expander.repeatMode = unexpandedPlaylist.repeatMode;
								expandedPlaylist = expander.expand(files, titleArray, descriptionArray, trackTypeArray).build();
							}
						}
					}
					// A cancel from onStartCommand during expand takes precedence over any result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, playlistID);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							// notify listeners that the playlist was expanded
							final Intent toSend = new Intent();

							toSend.setAction(
									"net.mivorio.dev130378.app158040.Radio136597.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							toSend.addCategory(Intent.CATEGORY_DEFAULT);

							// currentPlaylist is replaced before the broadcast, as in the load
							// case.
							currentPlaylist = expandedPlaylist;
							toSend.putExtra(
									"net.mivorio.dev130378.app158040.PlaylistManager.extra.PLAYLIST_ID",
									expandedPlaylist.id);
							sendBroadcast(toSend);
						}

						// Saving starts only after the expanded broadcast, so the stored status
						// moves from EXPANDED to SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String)null, playlistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, null);
				}
			} else if ("net.mivorio.dev130378.app158040.Radio136597.PlaylistManager.action.SAVE".equals(action)) {
				// saving
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(
						"net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("net.mivorio.dev130378.app158040.Radio136597.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread while onHandleIntent may be busy on the worker.
		// That lets CANCEL take effect at once instead of waiting in the queue.
		boolean cancel = ((intent != null) &&
				"net.mivorio.dev130378.app158040.Radio136597.PlaylistManager.action.CANCEL".equals(
						intent.getAction()));

		if (cancel) {
			cancelled = true;

			// ensure loader and expander are both cancelled
			if (loader != null) {
				// The loader state is set directly, because no cancel method is called on the
				// loader.
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}

			// work already queued checks the cancelled flag
			stopSelf();
		}

		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
