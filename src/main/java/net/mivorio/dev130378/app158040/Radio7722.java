/*
 * Drives a radio playlist screen. It loads or builds a playlist, shows it in a RecyclerView and
 * controls a bound AudioService by sending it play, pause, stop, rewind and skip intents, while a
 * bound AudioCacheService keeps a cache state for each item. Broadcast receivers, registered in
 * onStart and unregistered in onStop, feed player state, position, now-playing text,
 * playlist-manager results and cache changes back into the controls and the list. A CacheSyncTask
 * brings each item's cache state into line with the player in the background. Track info is
 * fetched behind progress dialog 3 and shown in dialog 2, and both survive rotation through
 * instance state. Setting a ringtone, notification or alarm sound passes write-settings and
 * storage permission checks before SetRingtoneService is started.
 */
package net.mivorio.dev130378.app158040;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio7722 extends MivorioActivity implements View.OnClickListener,
		AudioListAdapter.ItemClickListener,
		AudioListAdapter.ContextMenuListener {
	// Theme
	int themeId = -1;

	// Playlist
	private Playlist playlist;

	/**
	 * True when the bundled track arrays must be expanded by Radio7722_PlaylistManager. It decides
	 * whether onCreate loads through the manager or builds the list in place, and whether
	 * onRestart reloads or re-expands. It is kept in instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * Checked in onServiceConnected and updatePlaylistView. Each of them may start track 0 and
	 * then clears the flag, so a pending auto-play fires at most once.
	 */
	private boolean autoPlayPending;

	// Cache Service
	private AudioCacheService cacheService;
	/**
	 * Set while cacheConnection is connected. onStop clears it after unbinding.
	 */
	private boolean cacheBound;
	/**
	 * Hands over the AudioCacheService instance and loads this screen's cache index file.
	 */
	private ServiceConnection cacheConnection;

	// Cache session
	private CacheSession playlistLoader;

	// Audio Service
	private AudioService audioService;
	/**
	 * Takes the AudioService instance from the binder and brings this screen's playlist and the
	 * service's playlist into line.
	 */
	private ServiceConnection audioConnection;

	// For service state
	private boolean serviceBound = false;
	/**
	 * Set when a bind is sent and cleared in onStop with serviceBound. While it is set, onStart
	 * does not send a second bind before the first one connects.
	 */
	private boolean bindRequested = false;

	// Blinks the current time while paused
	private Blinker blinkTimer;

	// Progress
	private SeekBar seekBar;

	// Views
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	private TextView currentTimeView;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Status text
	private String statusText;

	// Theme colors
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	private int swatchColor;

	// Requesting permission on Marshmallow
	private int pendingPermissionCode = -1;
	private int pendingPermissionType = -1;

	// Toast
	private Toast toast = null;

	// Configure capabilities
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * Read by onCreateOptionsMenu: when false, the share entry is removed from the options menu
	 * instead of being pinned to the toolbar.
	 */
	private boolean shareItemEnabled = true;

	// Responding to configuration changes
	private boolean retainingInstance;
	private static boolean ready = true;

	// Refresh
	private MenuItem refreshItem;
	/**
	 * Records a request to show refresh progress that came in before the menu existed.
	 * onCreateOptionsMenu replays it once refreshItem is known.
	 */
	private boolean progressStarted;
	/**
	 * Decides whether the refresh menu item is kept. It is set only for expandable playlists and
	 * is saved across rotation.
	 */
	private boolean needRefreshAction;

	// controlling blinking
	private boolean blinkVisible = false;

	// track info dialog
	boolean showingTrackInfo;
	View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched behind dialog 3. It is saved as a Parcelable so that
	 * onCreate can tell a fetch was under way when the activity was recreated.
	 */
	AudioItem pendingTrack;
	/**
	 * The running info task. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask pendingTask;
	/**
	 * A uri whose live-stream info could not be used. hasNewTrackInfo declines to fetch it again,
	 * and the value is saved across rotation.
	 */
	volatile String lastBadHtml;

	// Player type from preferences
	private PlayerType playerType = PlayerType.STREAM;

	// For parent navigation
	private static NavigationHelper activityHelper = new NavigationHelper();

	// Posts track info updates to the main thread
	private final Handler handler = new Handler();

	/**
	 * Builds the two service connections and the blink timer up front, so they already exist when
	 * onStart binds and when broadcasts arrive.
	 */
	public Radio7722() {
		audioConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// serviceRef.get() may yield null, so every later use of audioService below is
				// null-checked.
				ServiceBinder myBinder = (ServiceBinder) binder;
				audioService = (AudioService) myBinder.serviceRef.get();

				serviceBound = true;

				// Refreshes title, time and button state first. Nothing is drawn for the service's
				// track unless this screen's playlist matches the service's playlist.
				updateControls();

				// If the service was left paused on this playlist, the time starts blinking again
				// right away instead of waiting for the next state broadcast.
				if (audioService != null && isCurrentPlaylistPlaying()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}

				// There are three outcomes. If the service has no tracks, it is given this
				// playlist. If the playlists match, this screen adopts the service's copy so the
				// shown index and changes follow the player. Otherwise the service keeps playing
				// its own list untouched.
				if (playlist != null && audioService != null) {
					Playlist p = audioService.getPlaylist();
					if (p == null || p.size() == 0) {
						// The service has no playlist yet
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
					} else if (playlist.matches(p)) {
						// Requested playlist is already playing
						// but possibly the playlist has been modified
						playlist = p;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						// The adapter is pointed at the adopted copy so the rows show the
						// service's current item.
						AudioListAdapter listAdapter = (AudioListAdapter) recyclerView
								.getAdapter();
						if (listAdapter != null) {
							listAdapter.setPlaylist(p);
						}

					}

					// Auto-play waits for the service connection because playTrack needs
					// audioService in order to send the play intent.
					if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Only the flag is cleared. audioService keeps its last reference until onDestroy.
				serviceBound = false;
			}
		};

		// For downloading/caching items
		cacheService = null;
		cacheConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				ServiceBinder myBinder = (ServiceBinder) binder;
				AudioCacheService service = (AudioCacheService) myBinder.serviceRef
						.get();
				cacheService = service;
				cacheBound = true;

				// Loads this screen's cache index. The cache service's LOADED broadcast then
				// starts a cache sync through AudioCacheServiceReceiver.
				cacheService.loadCache("Radio7722_cache.dat");
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				cacheBound = false;
				// Drops the loader session along with the connection.
				playlistLoader = null;
			}
		};

		// for blinking the time (when not playing, etc)
		// code runs on main thread
		blinkTimer = new Blinker(new Runnable() {
			@Override
			public void run() {
				if (currentTimeView != null) {
					if (blinkVisible) {
						currentTimeView.setVisibility(View.VISIBLE);
					} else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}

					blinkVisible = !blinkVisible;
				}
			}
		});
	}

	// Receiver for Audio Service status
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Broadcasts are ignored unless this screen's playlist matches the service's, so playback
		 * started from another screen does not change these controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			if ("net.mivorio.dev130378.app158040.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.STATE");
				intent.getIntExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 0);

				// The STATE extra must be the name of a PlaybackState constant; Enum.valueOf
				// throws for any other string.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState
						.valueOf(state);
				switch (playbackState) {
				// A new track is loading: the title shows the service's now-playing text and the
				// seek bar and time restart from 0:00.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updateControlVisibility(true);

					if (blinkTimer != null) {
						if (currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}

					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				case Playing:
					updateControls();
					updateControlVisibility(true);

					if (blinkTimer != null) {
						if (currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					break;
				// While paused the play button comes back and the time blinks.
				case Paused:
					updateControlVisibility(false);
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;
				case Stopped:
					// onStop nulls seekBar, so it is looked up again here before the reset.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updateControlVisibility(false);
					if (blinkTimer != null) {
						if (currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}

					// A real title is cleared when playback stops, but the no-track placeholder is
					// left in place.
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				default:
					break;
				}
				// The current track's cache state follows the player.
				startCacheSync();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("net.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek bar is moved only if it has been found; the time text is updated either
				// way.
				if (seekBar != null) {
					int position = intent.getIntExtra(
							"net.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				} else {
					int position = intent.getIntExtra(
							"net.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormat.format(position));
				}
			} else if ("net.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("net.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String broadcastText = intent
						.getStringExtra("net.mivorio.dev130378.app158040.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no-track placeholder. For example, with the service
				// Stopped and the status showing "Song A", a new text "Song B" is blanked to ""
				// rather than shown.
				if (broadcastText == null || broadcastText.length() == 0) {
					broadcastText = getString(R.string.no_track);
				} else {
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							broadcastText = "";
						}
					}
				}
				setTrackTitle(broadcastText);
			} else if ("net.mivorio.dev130378.app158040.broadcast.ERROR".equals(action)) {
				// A missing message leaves the current title as it is.
				String errorMesssage = intent
						.getStringExtra("net.mivorio.dev130378.app158040.extra.ERROR_MESSAGE");

				if (errorMesssage != null) {
					setTrackTitle(errorMesssage);
				}
			}
		}
	}

	/*
	 * Receiver for playlist manager status.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.mivorio.dev130378.app158040.Radio7722.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Remember if current playlist is playing
				boolean syncPlaylist = false;
				if (audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().matches(
								playlist))) {
					syncPlaylist = true;
				}

				// A loaded playlist always gets repeat OFF and the default order, whatever was
				// stored with it.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaylistOrder playlistOrder = getDefaultPlaylistMode();

				Playlist p = Radio7722_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.order = playlistOrder;

					// Update service's playlist so it can stay in background
					updateServicePlaylist(playlist);

					updatePlaylistView();

					// The loaded list is written straight back through the manager.
					savePlaylist();

					// The service gets the list a second time when it had no playlist or was
					// already playing this one.
					if (syncPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateControls();
					// Resumes blinking if the service is paused on the newly loaded list.
					if (audioService != null && isCurrentPlaylistPlaying()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("net.mivorio.dev130378.app158040.Radio7722.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// Nothing usable was stored, so the track arrays are expanded again from scratch.
				refreshPlaylist();
			} else if ("net.mivorio.dev130378.app158040.Radio7722.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Remember if current playlist is playing
				boolean syncPlaylist = false;
				if (audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().matches(
								playlist))) {
					syncPlaylist = true;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaylistOrder playlistOrder = getDefaultPlaylistMode();

				Playlist p = Radio7722_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.order = playlistOrder;

					// Update service's playlist so it can stay in background
					updateServicePlaylist(playlist);

					updatePlaylistView();

					if (syncPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshProgress();
			} else if ("net.mivorio.dev130378.app158040.Radio7722.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("net.mivorio.dev130378.app158040.Radio7722.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// Of the error statuses, only ERROR_EXPANDING ends the refresh progress; other
				// statuses leave it running.
				String status = intent
						.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus
							.valueOf(status);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/*
	 * Process cacher actions.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The rows show the cache state of their items, so each change of the cache redraws them.
			AudioListAdapter adapter = (recyclerView != null) ? (AudioListAdapter) recyclerView.getAdapter() : null;
			if (adapter != null) {
				adapter.setCache(cacheService);
			}
			String action = intent.getAction();
			if ("net.mivorio.dev130378.app158040.AudioCache.broadcast.LOADED".equals(action)) {
				// Once the cache index is loaded, the item states can be checked against the
				// player.
				startCacheSync();
			} else if ("net.mivorio.dev130378.app158040.AudioCache.broadcast.DOWNLOADED".equals(action)
					&& intent.getBooleanExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", false) && playlist != null) {
				// Download and play: the track plays once its download is done.
				int position = playlist.indexOfUri(intent.getStringExtra("net.mivorio.dev130378.app158040.extra.FROM_URI"));
				if (position >= 0) {
					playTrack(position);
				}
			}
		}
	}

	// Receiver for set ringtone service status
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("net.mivorio.dev130378.app158040.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	// Receivers
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	// Cache sync
	private CacheSyncTask cacheSyncTask;

	/** Starts a cache sync in place of one that still runs. */
	private void startCacheSync() {
		// cancel(true) makes the old task's loop stop at its next isCancelled check, and AsyncTask
		// then skips its onPostExecute, so only the newest sync redraws the list. radio must be
		// set before execute because doInBackground reads every field through it.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.radio = this;
		cacheSyncTask.execute();
	}

	/**
	 * Clears the pending fetch at once, then on the main thread removes progress dialog 3, fills
	 * the track-info fields and shows dialog 2, whose onPrepareDialog reads those fields. The
	 * analytics label tells whether the item's uri had already been marked as giving unusable
	 * info.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo info) {
		pendingTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					String newline = System.getProperty("line.separator");
					String status;
					// The empty TrackInfo is compared by reference, so only a different instance
					// counts as real info.
					if (info != null && info != TrackInfo.empty()) {
						// For example, an item title "Jazz FM" with song title "Blue" gives "Jazz
						// FM", a blank line, then "Blue".
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newline
									+ newline
									+ info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// The stream status line is followed by the current/unique, peak and
						// maximum listener counts and the bitrate, each on its own line.
						status = (info.online != 0) ? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline);
						trackInfoShoutcast = status
								+ newline
								+ getString(
										R.string.metadata_current_listeners,
										info.currentListeners, info.uniqueListeners)
								+ newline
								+ getString(R.string.metadata_peak_listeners, info.peakListeners)
								+ newline
								+ getString(R.string.metadata_max_listeners, info.maxListeners)
								+ newline
								+ getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Radio items never fill artist, album or year, so dialog 2 hides those three
					// sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;

					// A newly fetched dialog always opens scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(2);
					if (hasNewTrackInfo(item.uri)) {
						Analytics.logMessage("Radio", "Show Track Info",
								"Valid 7.html");
					} else {
						Analytics.logMessage("Radio",
								"Show Track Info", "Invalid 7.html");
					}
				}
			});
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set main title
		setToolbarTitle(R.string.Radio7722_activity_title);

		// Inflate playbackcontrols
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the stub's own id on the inflated layout, so later
			// findViewById(R.id.music_controls) calls find the controls.
			stub.setInflatedId(View.NO_ID);

			View inflated = stub.inflate();

			// Must hide if controls are not in layout so ad will
			// be positioned appropriately
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Get references to playback controls
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// Get playlist display ready
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means no theme has been chosen yet; the default from ThemeColors is used for share
		// text.
		if (themeId == -1) {
			themeId = ThemeColors.getDefault(this);
		}

		boolean restoringTrackInfo = false;
		if (savedInstanceState != null) {
			// For track info dialog
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			// A fetch that was under way or an open dialog both count as track info to restore.
			restoringTrackInfo = pendingTrack != null || showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Status text
			statusText = savedInstanceState.getString("StatusText");
			// The title is put back into the view right away so it survives rotation.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// Refresh
			progressStarted = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		autoPlayPending = false;

		// The playlist is set up here only if the manager is not already loading or expanding;
		// otherwise its result arrives later through PlaylistManagerReceiver.
		if (!Radio7722_PlaylistManager.isLoadingOrExpanding(this)) {
			// For first time load
			playlistExpandable = Playlist
					.isExpandable(this,
							R.array.Radio7722_track_types,
							R.array.Radio7722_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. While track info is being
				// restored, 0 is passed instead.
				long maxAgeMillis = (24 * 60 * 60 * 1000);
				if (showingTrackInfo || restoringTrackInfo) {
					maxAgeMillis = 0;
				}
				startPlaylistLoad(maxAgeMillis);
			} else {
				// Build the playlist from the bundled track arrays
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
						this);
				// The same cache key is used in refreshPlaylist, so the in-place list and the
				// expanded list share one cache.
				expander.cacheKey = "Radio7722/radio_playlist_158040_130378_7722";
				Playlist.PlaylistExpander tracks = expander.withResources(this,
						R.array.Radio7722_track_files,
						R.array.Radio7722_track_titles,
						R.array.Radio7722_track_descriptions,
						R.array.Radio7722_track_types);

				tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracks.order = getDefaultPlaylistMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.className = this.getClass().getName();

				playlist = tracks.build();
				updatePlaylistView();
			}
		} else {
			// On a fresh start the flags are worked out again; after a recreation they have
			// already been restored from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio7722_track_types,
						R.array.Radio7722_track_files);
				needRefreshAction = playlistExpandable;
			}

			// An expansion still running from before gets its toolbar progress back.
			if (Radio7722_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Enable controlling uniform audio volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load ads
		AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT, false);

		// Record current rotation (if any) for later use
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display dp = wm.getDefaultDisplay();
		if (dp != null) {
			lastRotation = dp.getRotation();
		}

		// Final colors are applied in onToolbarSwatchReady
		applyThemeColor(-1);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		// Type of player used for analytics
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int statusBarSwatch, int toolbarSwatch) {
		if (statusBarSwatch != -1) {
			swatchColor = statusBarSwatch;

			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(swatchColor);
			}
		}

		applyThemeColor(toolbarSwatch);
	}

	/**
	 * statusText is stored even when the view is not found, so onSaveInstanceState still keeps the
	 * title.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTime(String s) {
		// The view is looked up lazily and cached; null is tolerated while the layout has no time
		// view.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(s);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item may be disabled
		if (shareItemEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Get reference to the refresh item so that the action bar view can
		// be replaced with a progress view.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			// Replays a showRefreshProgress call that arrived before this menu existed.
			if (progressStarted) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Be sure to call the super class.
		boolean retval = false;

		switch (item.getItemId()) {
		case R.id.share:
			// Encapsulates a "SEND" action so that it can be sent to any
			// available
			// consumer
			Intent intent;

			String msg = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null
						&& title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
					msg = getString(R.string.listening_to, title);
				}

				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null && item2.isRemote()) {
					if (msg.length() > 0) {
						msg += " ";
					}
					msg += item2.uri;
				}
			} else {
				// With no service track, the text comes from the playlist's selected item instead.
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					msg = getNowPlayingText(playlist.getCurrentItem());
				}
			}

			// The last fallback names the theme instead of a track.
			if (msg.length() == 0) {
				msg = getString(R.string.listening_to, ThemeColors.getName(this, themeId));
			}

			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, msg);

			startActivity(intent);
			retval = true;
			break;
		case R.id.stop:
			// Stop is sent as a service intent even though the service is bound, matching the
			// on-screen stop button.
			if (audioService != null) {
				startService(new Intent(audioService.getActionStop(), null,
						this, audioService.getClass()));
			}
			retval = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			retval = true;
			break;
		case R.id.refresh:
			saveListState();
			refreshPlaylist();
			Analytics.logEvent("Radio", "Refresh", "Radio7722");
			Analytics.logMessage("Radio", "Refresh", null);
			retval = true;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(
					Playlist.PlaylistOrder.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			// The repeat entries are handled only when a playlist exists; without one they fall
			// through to super.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				retval = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				retval = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				retval = true;
			}
			break;
		}

		if (!retval) {
			retval = super.onOptionsItemSelected(item);
		}
		return retval;
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// A second bind is not sent while the first is pending or connected.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;

			Intent intent = new Intent("net.mivorio.dev130378.app158040.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);

			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound while the screen shows; it loads the screen's cache index.
		bindService(new Intent("net.mivorio.dev130378.app158040.AudioCache.action.START", null, this,
				AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Every action sent by AudioService that this screen reacts to must be in this filter, or
		// AudioServiceReceiver never sees it.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"net.mivorio.dev130378.app158040.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev130378.app158040.broadcast.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (cacheReceiver == null) {
			// STATUS_CHANGE carries no branch of its own in the receiver, but every cache
			// broadcast gives the adapter the current cache service.
			IntentFilter filter = new IntentFilter("net.mivorio.dev130378.app158040.AudioCache.broadcast.LOADED");
			filter.addAction("net.mivorio.dev130378.app158040.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("net.mivorio.dev130378.app158040.AudioCache.broadcast.DOWNLOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			registerReceiver(cacheReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"net.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev130378.app158040.SetRingtoneService.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"net.mivorio.dev130378.app158040.Radio7722.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev130378.app158040.Radio7722.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev130378.app158040.Radio7722.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev130378.app158040.Radio7722.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev130378.app158040.Radio7722.PlaylistManager.broadcast.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// Redraws from the service state now in case the connection already exists.
		updateControls();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Perform action that was requested
				if (pendingPermissionCode != -1 && pendingPermissionType != -1) {
					handleStoragePermission(pendingPermissionCode,
							pendingPermissionType);
				}
			} else {
				pendingPermissionCode = -1;
				pendingPermissionType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Radio7722_PlaylistManager
					.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onPause() {
		// Save currentItem position so when we return to activity the last
		// tapped item appears closest to the earlier position in list
		super.onPause();

		// The scroll position is saved in onPause so that updatePlaylistView can scroll back to
		// it.
		saveListState();

		retainingInstance = false;
	}

	@Override
	protected void onStop() {
		// Cleanup runs in a fixed order: save the playlist, stop the sync task (it reads
		// audioService and cacheService in the background), unbind both services, then unregister
		// the receivers.
		super.onStop();

		if (playlistExpandable) {
			// Force playlist to be saved when activity is stopped
			if (!Radio7722_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		// The cache service is bound on every onStart, so it is unbound here without a flag check.
		unbindService(cacheConnection);
		cacheBound = false;

		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clearing these references makes the lazy lookups find fresh views, and a null
		// trackTitleView lets updateControls set the title again.
		trackTitleView = null;
		seekBar = null;

		// Also resets progressStarted, so a refresh spinner is not replayed after a stop.
		hideRefreshProgress();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingTrack = null;

		audioService = null;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		LayoutInflater inflater;
		switch (id) {
		case 2:
			inflater = LayoutInflater.from(this);
			// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
			// read its scroll offset.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface d, int which) {
									// Dismissing the dialog clears the flag, so it is not shown
									// again after the next recreation.
									showingTrackInfo = false;
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;

			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling stops the fetch and removes the dialog, so the next showDialog(3)
					// rebuilds it and onPrepareDialog starts a new fetch.
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;

						pendingTrack = null;
						removeDialog(3);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case 2:
			// Each of the five sections is shown only when its text is non-empty. For example, a
			// blank year hides the year heading, rule and text together.
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleText;
					titleText = (TextView) trackInfoView
							.findViewById(R.id.title_text);
					if (titleText != null) {
						if (trackInfoTitle != null
								&& trackInfoTitle.length() > 0) {
							titleText.setText(trackInfoTitle);
						} else {
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}

					View heading;
					View line;
					TextView contentText;
					heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					contentText = (TextView) trackInfoView
							.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (contentText != null) {
							contentText.setText(trackInfoArtist);
							contentText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (contentText != null) {
							contentText.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					contentText = (TextView) trackInfoView
							.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (contentText != null) {
							contentText.setText(trackInfoAlbum);
							contentText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (contentText != null) {
							contentText.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					contentText = (TextView) trackInfoView
							.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (contentText != null) {
							contentText.setText(trackInfoYear);
							contentText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (contentText != null) {
							contentText.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					contentText = (TextView) trackInfoView
							.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null
							&& trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (contentText != null) {
							contentText.setText(trackInfoShoutcast);
							contentText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (contentText != null) {
							contentText.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView
							.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					contentText = (TextView) trackInfoView
							.findViewById(R.id.description_text);

					if (trackInfoDescription != null
							&& trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (contentText != null) {
							contentText.setText(trackInfoDescription);
							contentText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so that it runs after layout; the restored
								// offset cannot take effect before the content has been measured.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0,
												trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (contentText != null) {
							contentText.setVisibility(View.GONE);
						}
					}
				}
			}
			break;
		case 3:
			if (pendingTrack != null) {
				final AudioItem item = pendingTrack;

				// Live items go to the player listener unless their uri was marked as giving
				// unusable info, in which case the empty info is shown at once. Assets are read
				// through an AssetInfoTask, and any other item through a RemoteInfoTask.
				if (item.source.isLive()) {
					// First see if old 7.html is still good
					if (hasNewTrackInfo(item.uri)) {
						pendingTrack = item;

						Radio7722PlayerListener downloadHandler = new Radio7722PlayerListener(this, item);
						PlaybackListener task = new PlaybackListener(
								downloadHandler);
						pendingTask = task;
						task.execute(new String[] { item.uri });
					} else {
						// Old 7.html was bad so don't try again
						showTrackInfo(item, TrackInfo.empty());
					}
				} else {
					pendingTrack = item;

					Radio7722MetadataListener downloadHandler = new Radio7722MetadataListener(this, item);

					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(
								downloadHandler);
						pendingTask = task;

						try {
							String path = item.uri;

							// Asset paths are relative to the playlist folder. For example, folder
							// "music" and uri "a.mp3" open "music/a.mp3"; an empty folder leaves
							// "a.mp3" as it is.
							String folderPath = playlist != null ? playlist.folder : null;
							if (folderPath != null && !"".equals(folderPath)) {
								path = folderPath + "/" + path;
							}

							task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingTrack = null;

							if (handler != null) {
								handler.post(new Radio7722TrackInfoErrorRunnable(this, item));
							}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(
								downloadHandler);
						pendingTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			} else {
				// There is no pending item, for example after a recreation during which the item
				// was not saved, so a failure runnable is posted.
				if (handler != null) {
					handler.post(new Radio7722TrackInfoFailureRunnable(this));
				}

				Analytics.logMessage("Radio", "Show Track Info",
						"Error (AudioItem null)");
			}
			break;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// To implement on screen rotation
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}

		// For track info dialog
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Refresh
		outState.putBoolean("StartProgressWhenActionReady", progressStarted);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		// Playlist
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Status
		outState.putString("StatusText", statusText);
	}

	/*
	 * Handle clicks on on-screen playback controls.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
			case R.id.play:
				if (audioService != null) {
					// The service gets this playlist before the play intent, so TRACK_INDEX points
					// into this list.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getActionPlay(),
							null, this, audioService.getClass());
					int itemIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("net.mivorio.dev130378.app158040.extra.TRACK_INDEX", itemIndex);
					intent.putExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
					startService(intent);

					Analytics.logEvent("Radio", "Play",
							"Radio7722");
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					startService(new Intent(audioService.getActionPause(),
							null, this, audioService.getClass()));
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getActionStop(),
							null, this, audioService.getClass()));
				}
				break;
			case R.id.prev:
				// While this playlist is the service's playlist, the service moves tracks;
				// otherwise only the local selection moves and the rows are redrawn.
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getActionRewind(),
							null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.next:
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getActionSkip(),
							null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.indicator_shuffle:
				// Any order other than SEQUENTIAL counts as shuffled, so the toggle switches it
				// back to SEQUENTIAL.
				Playlist.PlaylistOrder playlistOrder = (playlist != null) ? playlist.order
						: getDefaultPlaylistMode();
				if (playlistOrder == Playlist.PlaylistOrder.SEQUENTIAL) {
					setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(
							Playlist.PlaylistOrder.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				// The repeat cycle continues from the playlist's current mode, or from OFF
				// when there is no playlist.
				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode
						: Playlist.RepeatMode.OFF;
				// The cycle runs OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
				// each step.
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
				break;
			}
		}
	}

	@Override
	public void onCreateTrackMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, Menu.NONE,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed) {
				if (hasTelephony()) {
					menu.add(1, index, Menu.NONE,
							R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationAllowed) {
				menu.add(
						2,
						index,
						Menu.NONE,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, index, Menu.NONE,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {
				menu.add(4, index, Menu.NONE,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		int itemIndex = item.getItemId();
		if (itemIndex != RecyclerView.NO_POSITION) {
			switch (item.getGroupId()) {
			case 1:
				// Sound entries check WRITE_SETTINGS first. If it is missing, the request is
				// stored and continues in onActivityResult after the settings screen.
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						handleStoragePermission(1, itemIndex);
					} else {
						requestWriteSettingsPermission(1, itemIndex);
					}
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						handleStoragePermission(2, itemIndex);
					} else {
						requestWriteSettingsPermission(2, itemIndex);
					}
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						handleStoragePermission(3, itemIndex);
					} else {
						requestWriteSettingsPermission(3, itemIndex);
					}
				}
				break;
			case 4:
				// Share uses the tapped row's text rather than the playing track's.
				if (shareAllowed) {
					// Encapsulates a "SEND" action so that it can be sent to
					// any available consumer
					Intent intent = null;

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							String msg = getNowPlayingText(audioItem);
							if (msg.length() == 0) {
								msg = getString(R.string.listening_to,
										ThemeColors.getName(this, themeId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, msg);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 11:
				// Download and play. A bound cache service is called directly; otherwise an intent
				// with AUTOPLAY true is started. Either way the DOWNLOADED broadcast later plays
				// the track, and live or non-downloadable items are skipped.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null && audioItem.isDownloadable()
							&& !audioItem.source.isLive()) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri,
									false, true);
						} else {
							Intent intent = new Intent(
									"net.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"net.mivorio.dev130378.app158040.extra.FROM_URI",
									audioItem.uri);
							intent.putExtra(
									"net.mivorio.dev130378.app158040.extra.AUTOPLAY", true);
							startService(intent);
						}

						Analytics.logEvent("Radio",
								"Play", "Radio7722");

					}
				}
				break;
			case 12:
				// Downloads without autoplay, with the same live and downloadable checks.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null && audioItem.isDownloadable()
							&& !audioItem.source.isLive()) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri,
									false, false);
						} else {
							Intent intent = new Intent(
									"net.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"net.mivorio.dev130378.app158040.extra.FROM_URI",
									audioItem.uri);
							intent.putExtra(
									"net.mivorio.dev130378.app158040.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; without it the entry does nothing.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
				playTrack(itemIndex);

				Analytics.logEvent("Radio", "Play",
						"Radio7722");
				break;
			case 15:
				playTrack(itemIndex);

				Analytics.logEvent("Radio", "Play",
						"Radio7722");
				break;
			case 16:
				// Pause and stop (group 17) act only when the tapped row is the current item of
				// the playlist the service is playing.
				if (audioService != null && playlist != null) {
					boolean update = false;
					if (playlist.matches(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(itemIndex)) {
							update = true;
						}
					}
					if (update) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						startService(new Intent(audioService.getActionPause(),
								null, this, audioService.getClass()));
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					boolean update = false;
					if (playlist.matches(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(itemIndex)) {
							update = true;
						}
					}
					if (update) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						startService(new Intent(audioService.getActionStop(),
								null, this, audioService.getClass()));
					}
				}
				break;
			case 18:
				// Resetting the current playing item also resets the player. Any other row only
				// has its stored cache progress set to 0, which needs the bound cache service.
				if (audioService != null && playlist != null) {
					boolean update = false;
					if (playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(itemIndex)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPlayback();

						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(itemIndex), 0);
						}
						update = true;
					} else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(itemIndex), 0);
						update = true;
					}
					if (update) {
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				// Deletes the cached copy, through the bound service when one is connected,
				// otherwise through a DELETE intent.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteItem(audioItem.uri);
						} else {
							Intent intent = new Intent(
									"net.mivorio.dev130378.app158040.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"net.mivorio.dev130378.app158040.extra.FROM_URI",
									audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			case 6:
				if (playlist != null) {
					// Stores the item, then shows dialog 3, whose onPrepareDialog starts the
					// fetch.
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						audioItem.source.isLive();
						pendingTrack = audioItem;
						showDialog(3);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onTrackPlay(int itemIndex) {
		if (itemIndex >= 0) {
			playTrack(itemIndex);

			Analytics.logEvent("Radio", "Play", "Radio7722");
		}
	}

	/**
	 * Stores the first fully visible row (NO_POSITION becomes 0), the playlist's playback state
	 * and its current index in this activity's private preferences. updatePlaylistView reads
	 * listIndex back.
	 */
	private void saveListState() {
		// Save currentItem position so when we return to activity the last
		// tapped item appears closest to the earlier position in list
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);

					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * A mask of -1 means the tint is derived as a contrast colour for the toolbar theme's primary
	 * colour; any other value is used as the tint directly. The play, pause and stop icons and the
	 * title and time texts are then tinted.
	 */
	private void applyThemeColor(int mask) {
		if (mask == -1) {
			int primaryResId = ThemeUtils.resolveAttr(this,
					R.attr.toolbar_theme);
			if (primaryResId != 0) {
				primaryColor = ThemeUtils
						.getContrastColor(ThemeUtils.getColorPrimary(this,
								primaryResId));
			}
		} else {
			primaryColor = mask;
		}

		secondaryColor = primaryColor;
		int secondaryResId = ThemeUtils.resolveAttr(this,
				R.attr.toolbar_theme);
		if (secondaryResId != 0) {
			secondaryColor = ThemeUtils
					.getContrastColor(ThemeUtils.getColorPrimary(this,
							secondaryResId), primaryColor);
		}

		// Change colors
		ImageView image = (ImageView) findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(primaryColor);
		}

		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(primaryColor);
		}
		image = (ImageView) findViewById(R.id.stop);
		if (image != null) {
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	// ////////////////////////////////////
	// //
	// // A U D I O S E R V I C E
	// //
	// ////////////////////////////////////
	/*
	 * Updates the displayed playback position once a second while playing.
	 */
	private Runnable progressUpdater;
	private int lastRotation = -1;

	{
		progressUpdater = new Runnable() {
			@Override
			public void run() {
				if (audioService != null) {
					// The seek bar is looked up again after a restart, as the Stopped state does.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						int pos = audioService.getPosition();
						// A position of -1 is shown as 0:00.
						if (pos != -1) {
							seekBar.setProgress(pos);
							setCurrentTime(TimeFormat.format(pos));
						} else {
							seekBar.setProgress(pos);
							setCurrentTime("0:00");
						}

						// Keep checking playback position with delay of 1s.
						if (audioService.isPlaying()) {
							seekBar.postDelayed(progressUpdater, 1000);
						}
					} else {
						int pos = audioService.getPosition();
						if (pos != -1) {
							setCurrentTime(TimeFormat.format(pos));
						} else {
							setCurrentTime("0:00");
						}

						if (audioService.isPlaying()) {
							currentTimeView
									.postDelayed(progressUpdater, 1000);
						}
					}
				}
			}
		};
	}

	/**
	 * Builds "Title (artist, album, year)", leaving out missing parts, and adds the uri for remote
	 * items. For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)". With no
	 * title the uri is used. The result is wrapped in the listening_to string.
	 */
	private String getNowPlayingText(AudioItem item) {
		String msg = "";
		if (item != null) {
			msg = item.title;
			if (msg == null || msg.length() <= 0) {
				if (item.uri != null && item.uri.length() > 0) {
					msg = item.uri;
				} else {
					msg = "";
				}
			} else {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				if (haveArtist || haveAlbum || haveYear) {
					msg += " (";
					if (haveArtist) {
						msg += artist;
						if (haveAlbum) {
							msg += ", " + album;
						}
						if (haveYear) {
							msg += ", " + year;
						}
					} else if (haveAlbum) {
						msg += album;
						if (haveYear) {
							msg += ", " + year;
						}
					} else if (haveYear) {
						msg += year;
					}

					msg += ")";
				}

				if (item.isRemote()) {
					if (msg.length() > 0) {
						msg += " ";
					}
					msg += item.uri;
				}
			}
		}

		return getString(R.string.listening_to, msg);
	}

	/**
	 * Selects the index locally, then gets the row's item from the adapter. If the adapter has no
	 * item or the service is not connected, nothing is sent.
	 */
	private void playTrack(int itemIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(itemIndex);
		}

		AudioListAdapter listAdapter = (AudioListAdapter) recyclerView
				.getAdapter();
		AudioItem item = (listAdapter != null) ? (AudioItem) listAdapter
				.getItem(itemIndex) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getActionPlay(), null, this,
						audioService.getClass());
				intent.putExtra("net.mivorio.dev130378.app158040.extra.TRACK_INDEX", itemIndex);
				startService(intent);

				// Nulling the view reference makes the next updateControls fetch the new
				// now-playing title.
				trackTitleView = null;

				// A connection that is not yet bound is started with the same play intent;
				// onServiceConnected then updates the controls.
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, audioConnection, BIND_AUTO_CREATE);
				} else {
					updateControls();
				}
			}
		}
	}

	/*
	 * (re)set control interface for track (re)play.
	 */
	private void updateControls() {
		// Redraws only for this screen's playlist. The title is reloaded only when trackTitleView
		// is null (after onStop or playTrack), the time is taken from the service, and the
		// progress chain starts while playing.
		if (audioService != null && isCurrentPlaylistPlaying()) {
			// Set track title
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int pos = audioService.getPosition();
				if (pos != -1) {
					setCurrentTime(TimeFormat.format(pos));
				} else {
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView
							.postDelayed(progressUpdater, 1000);
				}
			} else {
				setCurrentTime("0:00");
			}
			updateControlVisibility(audioService.isPlaying());
		}
	}

	/*
	 * Hands the new playlist to the service, keeping the service's current
	 * track selected when both playlists match.
	 */
	private void updateServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			// If the service's list is not this screen's current list object and does not match
			// the new list, the service keeps its list and nothing is handed over. If it matches,
			// the service's position carries over into the new list.
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.prepare();
				if (!current.sameAs((Object) playlist)) {
					if (!current.matches(newPlaylist)) {
						return;
					}

					int savedIndex = current.getCurrentIndex();
					// The service's index is trusted unless it is -1 or no longer points at the
					// service's current item. In that case the item is looked up in the new list,
					// first as an item and then by uri. For example, if the current item moved
					// from index 2 to index 4, 4 is selected.
					if (savedIndex == -1
							|| !AudioItem.areSame(current.getItem(savedIndex),
									audioService.getCurrentItem())) {
						AudioItem previousItem = audioService.getCurrentItem();
						if (previousItem != null) {
							savedIndex = newPlaylist.indexOf(previousItem);
							if (savedIndex == -1) {
								savedIndex = newPlaylist.indexOfUri(previousItem.uri);
							}
						} else {
							savedIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(savedIndex)) {
						newPlaylist.setCurrentIndex(savedIndex);
					}
				}

				// The new list takes over the service's playback state whether or not the index
				// was carried over.
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Starts an expansion in Radio7722_PlaylistManager. The manager gets a playlist with the same
	 * cache key through its static slot, plus the ids of the resource arrays, and saves the result
	 * afterwards. PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast ends the progress shown here.
	 */
	private void refreshPlaylist() {
		Intent intent = new Intent(
				"net.mivorio.dev130378.app158040.Radio7722.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio7722_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
				this);
		expander.cacheKey = "Radio7722/radio_playlist_158040_130378_7722";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.order = getDefaultPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.className = this.getClass().getName();

		Radio7722_PlaylistManager.setCurrentPlaylist(expander
				.build());
		intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio7722_track_files);
		intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio7722_track_titles);
		intent.putExtra(
				"net.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio7722_track_descriptions);
		intent.putExtra(
				"net.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio7722_track_types);
		intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME",
				"Radio7722_playlist.json");
		intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(intent);

		// Show toolbar progress indication while expanding
		showRefreshProgress();
	}

	/**
	 * Asks the manager to load the stored playlist file. The answer comes back as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent(
				"net.mivorio.dev130378.app158040.Radio7722.PlaylistManager.action.LOAD", null,
				this, Radio7722_PlaylistManager.class);
		String fileName = "Radio7722_playlist.json";
		intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);

		startService(intent);
	}

	private void updatePlaylistView() {
		// The first call creates the adapter and gives it the cache service; later calls only swap
		// the playlist, so the adapter's listeners and cache stay in place.
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new AudioListAdapter(this, this, this,
						playlist, R.layout.audio_list_row_radio7722));
				((AudioListAdapter) recyclerView.getAdapter()).setCache(cacheService);
			} else {
				AudioListAdapter listAdapter = (AudioListAdapter) recyclerView
						.getAdapter();
				if (listAdapter != null) {
					listAdapter.setPlaylist(playlist);
				}
			}

			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				int index = settings.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}

			// Auto-play starts track 0 only when the service is stopped, or is paused on a
			// different playlist.
			if (autoPlayPending && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.matches(audioService
						.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}

				autoPlayPending = false;
			}
		}
	}

	/**
	 * The mode goes to the service, the local playlist and the shared preferences under
	 * REPEAT_MODE as the enum name. commit() writes synchronously.
	 */
	private void setRepeatMode(Playlist.RepeatMode newState, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(newState);
		}

		if (playlist != null) {
			playlist.repeatMode = newState;
		}

		SharedPreferences settings = getSharedPreferences(
				"net.mivorio.dev130378.app158040.AudioActivity", 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newState.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * The service's own playlist object gets the new order as well, because it may be a different
	 * instance from this screen's playlist.
	 */
	private void setPlaylistMode(Playlist.PlaylistOrder state,
			String msg) {
		if (playlist != null) {
			playlist.order = state;
		}

		Playlist currentPlaylist = (audioService != null) ? audioService
				.getPlaylist() : null;
		if (currentPlaylist != null) {
			currentPlaylist.order = state;
		}

		SharedPreferences settings = getSharedPreferences(
				"net.mivorio.dev130378.app158040.AudioActivity", 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", state.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * One Toast is reused, so quick repeated toggles replace its text instead of queueing several
	 * toasts.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * The mode starts as SEQUENTIAL and is therefore non-null, so the first branch is taken and
	 * SEQUENTIAL is returned.
	 */
	private Playlist.PlaylistOrder getDefaultPlaylistMode() {
		Playlist.PlaylistOrder mode = Playlist.PlaylistOrder.SEQUENTIAL;
		if (mode != null) {
		} else if (playlist != null) {
			mode = playlist.order;
		} else if (audioService != null) {
			mode = audioService.getPlaylistOrder();
		} else {
			mode = Playlist.PlaylistOrder.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * The playlist is put into the manager's static slot before the SAVE intent is sent, since the
	 * intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"net.mivorio.dev130378.app158040.Radio7722.PlaylistManager.action.SAVE", null, this,
				Radio7722_PlaylistManager.class);
		String filename = "Radio7722_playlist.json";
		intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", filename);
		Radio7722_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/*
	 * Show pause while this playlist is playing, otherwise show play.
	 */
	private void updateControlVisibility(boolean playing) {
		// Pause is shown only while playing and only for this screen's playlist. For example, when
		// another screen's playlist is playing, play stays visible here.
		boolean forCurrentPlaylist = isCurrentPlaylistPlaying();
		if (forCurrentPlaylist && playing) {
			forCurrentPlaylist = true;
		} else {
			forCurrentPlaylist = false;
		}

		// Toggle visibility with playing state.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (forCurrentPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (forCurrentPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True whenever both exist and the playlists match, whether or not audio is currently playing.
	 */
	private boolean isCurrentPlaylistPlaying() {
		// Does this activity's playlist match current playlist being played?
		boolean forCurrentPlaylist = false;
		if (audioService != null && playlist != null) {
			forCurrentPlaylist = playlist.matches(audioService
					.getPlaylist());
		}

		return forCurrentPlaylist;
	}

	private void showRefreshProgress() {
		// Before the menu exists the request is recorded in progressStarted and replayed by
		// onCreateOptionsMenu.
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			progressStarted = false;
		} else {
			progressStarted = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}

		progressStarted = false;
	}

	/**
	 * The cases are the RingtoneManager values TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and
	 * TYPE_ALARM (4) that setRingtone passes; any other type throws IllegalArgumentException.
	 */
	private String getTypeLabel(int type) {
		String label;
		switch (type) {
		case 1:
			label = getString(R.string.ringtone);
			break;
		case 2:
			label = getString(R.string.notification_sound);
			break;
		case 4:
			label = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return label;
	}

	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener onClickHandler,
			DialogInterface.OnCancelListener onCancelHandler) {
		// Both buttons share one listener, which tells them apart by the button constant it
		// receives.
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickHandler)
				.setNegativeButton(android.R.string.cancel, onClickHandler)
				.setOnCancelListener(onCancelHandler).create().show();
	}

	/**
	 * Stores the request, then offers to open the system write-settings screen for this package.
	 * The result returns to onActivityResult as request 50, and declining or cancelling clears the
	 * stored request.
	 */
	private void requestWriteSettingsPermission(int code, int index) {
		pendingPermissionCode = code;
		pendingPermissionType = index;

		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int i) {
						switch (i) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(
									android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri
									.parse("package:net.mivorio.dev130378.app158040"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionCode = -1;
							pendingPermissionType = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionCode = -1;
						pendingPermissionType = -1;
					}
				});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPermissionType,
						RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPermissionType,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPermissionType,
						RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}

		pendingPermissionCode = -1;
		pendingPermissionType = -1;
	}

	/**
	 * Before API 23 (M) write-settings needs no runtime grant, so true is returned.
	 */
	private boolean canWriteSettings() {
		boolean is23OrHigher = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

		// Can OS even get the permission?
		return is23OrHigher ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Checks WRITE_EXTERNAL_STORAGE. When the system asks for a rationale a dialog is shown first;
	 * otherwise the permission is requested directly with the group as request code. If it is
	 * already granted, the sound is set at once and the pending request is cleared.
	 */
	private void handleStoragePermission(int code, int index) {
		pendingPermissionCode = code;
		pendingPermissionType = index;

		// Check storage permission before setting the sound
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface d, int i) {
								switch (i) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat
											.requestPermissions(
													Radio7722.this,
													new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
													pendingPermissionCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingPermissionCode = -1;
									pendingPermissionType = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionCode = -1;
								pendingPermissionType = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
						code);
			}
		} else {
			switch (code) {
			case 1:
				setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(index,
						RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}

			pendingPermissionCode = -1;
			pendingPermissionType = -1;
		}
	}

	private void setRingtone(int index, int type) {
		// "mounted" is Environment.MEDIA_MOUNTED; without mounted external storage only a toast is
		// shown.
		if (!"mounted".equals(Environment.getExternalStorageState())) {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getTypeLabel(type)), Toast.LENGTH_LONG).show();
		} else {
			if (playlist != null) {
				AudioItem item = (playlist.isValidIndex(index)) ? playlist
						.getItem(index) : null;
				if (item != null) {
					// Live streams cannot become sounds. A ringtone also needs a phone radio,
					// while notification and alarm sounds do not.
					if (!item.source.isLive()) {
						if (hasTelephony()
								|| (type != RingtoneManager.TYPE_RINGTONE)) {
							Intent intent = new Intent(this,
									SetRingtoneService.class);
							intent.putExtra(
									"net.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra(
									"net.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra(
									"net.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							Toast.makeText(
									this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getTypeLabel(type)),
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
		// none.
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private boolean hasNewTrackInfo(String url) {
		// Only retry a 7.html that has not failed before
		return (url != null && !url.equals(lastBadHtml));
	}

	/*
	 * Syncs the cache states of the playlist items with the player.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio7722 radio;

		@Override
		protected final Object doInBackground(Object... params) {
			boolean changed = false;
			if (radio.playlist != null && radio.cacheService != null) {
				boolean keepSavedFiles = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				// Get current playing state so cache can update any
				// playing/streaming items with that status
				if (radio.audioService != null) {
					boolean sameList = radio.playlist
							.matches(radio.audioService.getPlaylist());
					// When the service plays another list, the current item is replaced by an
					// empty item for the comparisons below.
					AudioItem currentItem = sameList ? radio.audioService
							.getCurrentItem() : AudioItem.empty();

					int cnt = radio.playlist.size();
					for (int i = 0; i < cnt; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = radio.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;

							boolean samePlaylistItem = item
									.isSameAs(currentItem);

							if (radio.cacheService.hasItem(url)) {
								CacheItem cacheItem = radio.cacheService
										.getItem(url);
								if (cacheItem.saved) {
									// A saved flag holds only while caching is enabled and the
									// file exists. For example, with caching turned off, every
									// saved item is marked unsaved and the list is redrawn.
									boolean fileExists = keepSavedFiles
											&& (radio.cacheService != null
													&& (url != null && url
															.length() > 0) && new File(
													radio.cacheService.getItemPath(url))
													.exists());
									if (!fileExists) {
										changed = true;
										radio.cacheService.setItemSaved(url,
												false);
									}
								}

								// Start queued downloads if auto-downloading
								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto-download on, queued downloadable non-live items start
								// downloading, and that item's playing-state check is skipped in
								// this pass.
								if (autoDownload
										&& (cacheState == CacheItem.CacheState.QUEUED)) {
									boolean ok = item.isDownloadable()
											&& !item.source.isLive();
									if (ok) {
										radio.cacheService.download(
												item.uri,
												false, false);
									}
								} else {
									// Items marked PLAYING or STREAMING that are not the player's
									// current item, or are in another list, are set to STOPPED.
									boolean nonCurrent = (!sameList || !samePlaylistItem);
									if (nonCurrent) {
										if ((cacheState == CacheItem.CacheState.PLAYING)
												|| (cacheState == CacheItem.CacheState.STREAMING)) {
											changed = true;
											radio.cacheService
													.setItemStatus(url,
															CacheItem.CacheState.STOPPED);
										}
									}
								}
							}

							// The current item's status is set from the player even when the cache
							// has no entry for its uri yet.
							if (sameList) {
								if (samePlaylistItem) {
									if (radio.audioService.isPlaying()) {
										if (radio.audioService.isStreaming()) {
											changed = true;
											radio.cacheService
													.setItemStatus(url,
															CacheItem.CacheState.STREAMING);
										} else {
											changed = true;
											radio.cacheService
													.setItemStatus(url,
															CacheItem.CacheState.PLAYING);
										}
									} else if (radio.audioService.isPaused()) {
										changed = true;
										radio.cacheService
												.setItemStatus(url,
														CacheItem.CacheState.PAUSED);
									}
								}
							}
						}
					}
				} else {
					int cnt = radio.playlist.size();
					for (int i = 0; i < cnt; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = radio.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (radio.cacheService.hasItem(url)) {
								CacheItem cacheItem = radio.cacheService
										.getItem(url);
								if (cacheItem.saved) {
									boolean fileExists = keepSavedFiles
											&& (radio.cacheService != null
													&& (url != null && url
															.length() > 0) && new File(
													radio.cacheService.getItemPath(url))
													.exists());
									if (!fileExists) {
										changed = true;
										radio.cacheService.setItemSaved(url, false);
									}
								}
							}
						}
					}
				}
			} else {
				if (radio.playlist != null) {
					AudioCacheService cacheService = radio.cacheService;
				}
			}

			// The flag is returned so onPostExecute knows whether any row needs redrawing.
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Update progress bars
			if (!isCancelled() && changed.booleanValue()) {
				if (radio.recyclerView != null) {
					RecyclerView.Adapter adapter = radio.recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}
}
