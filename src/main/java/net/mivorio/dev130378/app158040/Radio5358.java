/*
 * Runs a radio station screen: it shows a track list in a RecyclerView, sends play, pause, stop,
 * skip and rewind requests to AudioService as intents, and mirrors the service's state from its
 * broadcasts. onCreate either builds the playlist from resource arrays or asks
 * Radio5358_PlaylistManager to load or expand it, and PlaylistManagerReceiver swaps in the result
 * and aligns it with the service's list through syncServicePlaylist. onStart binds the playback
 * and cache services and registers four receivers, which onStop unbinds and unregisters, so
 * broadcasts reach the screen only between the two. A per-row context menu opens track info
 * through dialog 3 and then dialog 2, or sets a sound after write-settings and storage permission
 * steps, while CacheSyncTask reconciles cache records with the player in the background.
 */
package net.mivorio.dev130378.app158040;

import android.Manifest;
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

public class Radio5358 extends MivorioActivity
		implements View.OnClickListener,
				   AudioListAdapter.ItemClickListener,
				   AudioListAdapter.ContextMenuListener {

	/**
	 * Theme id, -1 until onCreate fills it from ThemeColors.getDefault; both share actions use its
	 * name as the fallback text when no track can be described.
	 */
	int appThemeId = -1;

	private String statusText;
	private static boolean firstLaunch = true;
	/**
	 * Static, so one helper serves every instance of this screen; isParentReachable asks it with
	 * the key "material".
	 */
	private static MivorioActivity.NavigationHelper parentChecker = new MivorioActivity.NavigationHelper();
	/**
	 * Sound request held across the permission steps: pendingType is the menu group (1 ringtone, 2
	 * notification, 3 alarm) and pendingIndex the row. -1 in either means nothing is pending, and
	 * the finishing and cancelling paths set both back to -1.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	private PlayerType playbackMode = PlayerType.STREAM;
	private Playlist playlist;
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; it stays null until the
	 * first connection, so each use checks it.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Found lazily in onCreate and updatePlayPauseButtons; they stay null until the controls stub
	 * has been inflated.
	 */
	private ImageButton playButton,
			pauseButton,
			stopButton;
	private TextView trackTitleView,
			currentTimeView;
	private Toast toast = null;
	/**
	 * Tint colors; applyThemeColors replaces both in onCreate and again when a toolbar swatch
	 * arrives.
	 */
	private int themeColor = 0xDFFFFFFF;
	private int toolbarAccentColor = 0xDFFFFFFF;
	/**
	 * serviceBound turns true on connection; serviceBindRequested marks a bind already asked for,
	 * so onStart and playTrack do not bind twice. onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Each flag both adds its row in onCreateTrackMenu and guards the matching handler in
	 * onContextItemSelected.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	/**
	 * Refresh menu entry, null before onCreateOptionsMenu runs or when the refresh action is
	 * removed; showRefreshProgress records progressPending instead while it is null.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * When true, the first track is played once both the service and the playlist are ready, and
	 * the flag is then reset; onCreate clears it on each creation.
	 */
	private boolean refreshPending;
	private boolean progressPending;
	/**
	 * Whether the refresh action stays in the options menu; saved in the bundle together with
	 * playlistExpandable so a restored screen keeps the same menu.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
    private View trackInfoView;
	/**
	 * Track info dialog content, filled by fillTrackInfo and written to the bundle so dialog 2 can
	 * be rebuilt after a configuration change; trackInfoScrollY keeps the description's scroll
	 * offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while dialog 2 is shown; its OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * A uri equal to this value counts as not new in isNewTrackInfo, so a live item with it is
	 * shown with empty metadata instead of being fetched; volatile so a write on one thread is
	 * seen by reads on others.
	 */
	volatile String lastBadTrackInfoHtml;
	/**
	 * Item whose info is being fetched; set before showDialog(3) and cleared when the fetch ends,
	 * fails or is cancelled. It is saved as a Parcelable so a restored screen can show the fetch
	 * again.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	private SeekBar seekBar;
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted to it run on the main
	 * looper.
	 */
	private final Handler handler = new Handler();
    private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private CacheSession pendingDialog;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Display rotation read at the end of onCreate.
	 */
	private int rotation = -1;
	/**
	 * At most one sync task is kept: startCacheSync cancels the previous one before starting
	 * another, and onStop cancels and drops it.
	 */
	private CacheSyncTask cacheSyncTask;
	private AudioCacheServiceReceiver cacheReceiver;

	/** Starts a cache sync in place of one that still runs. */
	private void startCacheSync() {
		if (cacheSyncTask != null) {
			// cancel(true) flags the old task and interrupts its worker; its loop stops at the
			// next isCancelled check and its result goes to the empty onCancelled instead of the
			// redraw in onPostExecute.
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		// The task reads the playlist and both services through this field, so it must be set
		// before execute.
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}
	/**
	 * Set while the activity hands over a non-configuration instance and reset in onPause.
	 */
	private boolean retainingInstance;
	private int toolbarColor;


	/**
	 * Adopts the bound AudioService and aligns its playlist with this screen's; the binder is cast
	 * to ServiceBinder.
	 */
	private ServiceConnection playbackServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			// A service paused on this screen's list starts the time display flashing straight
			// away, as the Paused broadcast would.
			if ((audioService != null) &&
					isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
				startBlinking();
			}
            // Initialize
            if (playlist != null) {
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    // An idle service with no tracks receives this screen's list without autoplay.
                    // If the service already holds a matching list, the screen adopts the
                    // service's instance instead, so both share one current index and state, and
                    // the adapter is pointed at that instance.
                    if ((serviceList == null) || (serviceList.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else if (playlist.matches(serviceList)) {
	                    playlist = serviceList;
	                    audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                    // A pending refresh plays the first track now that the service is known.
                    if (refreshPending) {
                        playTrack(0);
                        refreshPending = false;
                    }
                }
            }
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Keeps the cache service for the screen; on connection it hands the service this screen's
	 * file name through queueFile.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName component, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.queueFile("Radio5358_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName component) {
			cacheServiceBound = false;
			pendingDialog = null;
		}
	};
	/**
	 * Each run flips the current-time view between visible and invisible, so repeated runs make
	 * the time flash while playback is paused; stopBlinking restores visibility.
	 */
	private Blinker blinkTask = new Blinker(new Runnable() {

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
	/**
	 * Refreshes seek bar and time text from audioService.getPosition and reposts itself one second
	 * later only while the service plays, so the loop ends by itself on pause or stop. A position
	 * of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
        public void run() {
            if (audioService == null) {
                return;
            }
            // The seek bar is looked up again after a restart, as the Stopped state does.
            if (seekBar == null) {
                seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
                final int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormat.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                	seekBar.postDelayed(this, 1000);
                }
            } else {
                // Without a seek bar only the time text changes, and the repost goes through
                // currentTimeView instead.
                final int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    setCurrentTimeText(TimeFormat.format(currentPosition));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                	currentTimeView.postDelayed(this, 1000);
                }
            }
		}
	};

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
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
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Request code 50 comes back from the system write-settings screen opened by
	 * requestWriteSettingsPermission. The result code is not used; canWriteSettings is asked
	 * again, and when it passes the saved type and row go on to the storage permission step,
	 * otherwise the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingType != -1) && (pendingIndex != -1)) {
					requestRingtonePermission(pendingType, pendingIndex);
				}
			} else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the control buttons and the shuffle and repeat indicators; a null view is ignored.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int id = v.getId();
		// Hands the local list to the service before asking it to play, passing the list's current
		// index (0 when there is no list) and player type 3.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getActionPlay(), null,
						this, audioService.getClass());
				intent.putExtra("net.mivorio.dev130378.app158040.extra.TRACK_INDEX",
					(playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
				startService(intent);

                Analytics.logEvent("Radio", "Play", "Radio5358");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getActionPause(), null,
						this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getActionStop(), null,
						this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// When the service holds this list, rewind and skip are sent to it; otherwise only the
			// local current index moves and the rows are redrawn so the new selection shows, with
			// no playback started.
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getActionRewind(), null,
						this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getActionSkip(), null,
						this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE and announces the new state in a
			// toast.
			Playlist.PlaylistOrder order = getPlaylistShuffleMode();
			if (order == Playlist.PlaylistOrder.SEQUENTIAL) {
				setShuffleMode(Playlist.PlaylistOrder.SHUFFLE,
					getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL,
					getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing list or mode
			// counts as OFF, so the first tap then gives ONE_TRACK.
			Playlist.RepeatMode mode = ((playlist != null) && (playlist.repeatMode != null)) ?
				playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
					getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
					getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Sets up views, restores the saved track info state and decides how the playlist is obtained.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Radio5358_activity_title);
		// The radio controls are inflated into the stub first, since the play, pause and stop
		// buttons looked up below live in that layout; NO_ID lets the inflated root keep its own
		// id.
		ViewStub viewStub;
		viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(View.NO_ID);
			View layout = viewStub.inflate();
			if (layout == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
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
		// A vertical LinearLayoutManager is kept in a field because savePlaybackPosition and
		// refreshTrackList use it to store and restore the first visible row.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appThemeId == -1) {
			appThemeId = ThemeColors.getDefault(this);
		}
		// True when the saved state held a fetch in progress or an open info dialog.
		boolean restoringTrackInfo = false;
		if (savedInstanceState != null) {
			// Activity is being restored from a previous saved state
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			restoringTrackInfo = (pendingTrackInfoItem != null) || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending =  savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction =  savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable =  savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		refreshPending = false;
		// When the playlist manager is not already loading, an expandable list is requested from
		// the saved file; restoring track info passes a maximum age of 0 instead of 24 hours (24 *
		// 3600000 = 86,400,000 ms). A list that is not expandable is built at once from the four
		// resource arrays, with repeat OFF and the current shuffle order.
		if (!Radio5358_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio5358_track_types, R.array.Radio5358_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(restoringTrackInfo || showingTrackInfo ? 0 : 24 * 3600000); // 24 hours
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.cacheKey = "Radio5358/radio_playlist_158040_130378_5358";
				Playlist.PlaylistExpander builder = expander.withResources(this, R.array.Radio5358_track_files,
						R.array.Radio5358_track_titles, R.array.Radio5358_track_descriptions,
						R.array.Radio5358_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.order = getPlaylistShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.className = getClass().getName();
				playlist = builder.build();
				refreshTrackList();
			}
		} else {
			// While a load runs, a fresh start still works out whether the refresh action is
			// needed, while a restored start keeps its saved flags; a running expansion shows the
			// menu spinner.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio5358_track_types, R.array.Radio5358_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio5358_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		// Hardware volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.showContentAd(this,
			(LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT, false);
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
		// -1 makes applyThemeColors derive the tint from the toolbar theme until a swatch arrives.
		applyThemeColors(-1);
    }

	/**
	 * Dialog 3 is the indeterminate progress shown while track info is fetched; dialog 2 holds the
	 * inflated info layout, kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
	 * Closing dialog 2 either way clears showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 3: // Track info progress dialog
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog cancels the fetch and forgets the item;
					// removeDialog drops the dialog so the next showDialog(3) builds a fresh one.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		case 2: // Track info dialog
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok,
                		new DialogInterface.OnClickListener() {

            				@Override
            				public void onClick(DialogInterface dialog,	int which) {
         					   showingTrackInfo = false;
            				}
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

            		@Override
            		public void onCancel(DialogInterface dialog) {
            			showingTrackInfo = false;
            		}
                })
                .create();
			dialog = alertDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Runs on each showDialog call. For dialog 2 each section (artist, album, year, stream status,
	 * description) shows with its heading and line when its text is non-empty and is hidden
	 * otherwise, and an empty title shows the placeholder string. For dialog 3 it starts the fetch
	 * for pendingTrackInfoItem, so each showing of the progress dialog starts a new task.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Restore the scroll position once the layout is done
							scrollView.post(new Runnable() {

								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				// Live items are queried through PlaybackListener with the stream uri, unless
				// isNewTrackInfo rejects that uri, in which case the dialog opens at once with
				// TrackInfo.empty(). Other items report through Radio5358MetadataListener: assets
				// by file descriptor, anything else by uri through RemoteInfoTask.
				if (item.source.isLive()) {
					if (isNewTrackInfo(item.uri)) {
						pendingTrackInfoItem = item;
						Radio5358PlayerListener streamListener = new Radio5358PlayerListener(this, item);
						PlaybackListener shoutcastTask = new PlaybackListener(streamListener);
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, TrackInfo.empty());
					}
				} else {
					pendingTrackInfoItem = item;
					Radio5358MetadataListener fileListener = new Radio5358MetadataListener(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(fileListener);
						trackInfoTask = assetTask;
						try {
							String url = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Asset paths get the playlist folder as prefix when it is set: folder
							// "radio" and uri "a.mp3" open "radio/a.mp3", while a null or empty
							// folder opens the uri as is.
							String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + url : url;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Radio5358TrackInfoErrorRunnable(this, item));
							}
						}
					} else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(fileListener);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[]{item.uri});
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Radio5358TrackInfoFailureRunnable(this));
				}
				Analytics.logMessage("Radio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	/**
	 * Share is forced into the action bar with its icon when visible, or removed. The refresh item
	 * is kept only while needRefreshAction holds, and a spinner requested before the menu existed
	 * is applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuVisible) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * A running info fetch is cancelled so it does not report to a destroyed screen, and the
	 * service reference is dropped.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}

	/**
	 * Row taps with a negative position are ignored.
	 */
	@Override
	public void onTrackPlay(int position) {
		if (position >= 0) {
			playTrack(position);

			Analytics.logEvent("Radio", "Play", "Radio5358");
		}
	}

	/**
	 * Builds the row's context menu. Each entry's group id names the action and its item id
	 * carries the row position, which onContextItemSelected reads back; nothing is added for an
	 * invalid position.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int position) {
	    if ((playlist != null) && playlist.isValidIndex(position)) {
	        AudioItem item = playlist.getItem(position);
	        if (item != null) {
	            menu.setHeaderTitle(item.title);
				menu.add(6, position, 0,
					R.string.audio_context_menu_track_info);
	        } else {
	            menu.setHeaderTitle(R.string.audio_context_menu_title);
	        }
	        // The ringtone entry needs both its flag and a device with telephony.
	        if (ringtoneAllowed && isPhoneDevice()) {
	            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
	        }
	        if (notificationAllowed) {
	            menu.add(2, position, 0,
	                R.string.audio_context_menu_notification_sound);
	        }
	        if (alarmAllowed) {
	            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
	        }
	        if (shareAllowed) {
	            menu.add(4, position, 0, R.string.audio_context_menu_share);
	        }
	    }
	}

	/**
	 * Item id -1 marks entries that carry no row, which go to the superclass; otherwise the group
	 * id selects the action and the item id is the row.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    int position = item.getItemId();
	    if (position == -1) {
	        return super.onContextItemSelected(item);
	    }
	    boolean handled = true;
	    switch (item.getGroupId()) {
	        case 1: // Ringtone
	            // Sound actions go straight to the storage permission step when writing system
	            // settings is allowed, and through the write-settings screen first otherwise.
	            if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
	            }
	            break;
	        case 2: // Notification sound
	            if (notificationAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
	            }
	            break;
	        case 3: // Alarm sound
	            if (alarmAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
	            }
	            break;
	        case 4: // Share
	            // Share text describes the row's track; a zero-length text falls back to the theme
	            // name, and a missing item or list shows an error toast instead.
	            if (shareAllowed) {
	                Intent share = null;
	                if (playlist != null) {
	                    AudioItem currentItem = playlist.getItem(position);
	                    if (currentItem != null) {
		                    String text = describeTrack(currentItem);
	                        if (text.length() == 0) {
								text = getString(R.string.listening_to, ThemeColors.getName(this,
										appThemeId));
	                        }
	                        share = new Intent(android.content.Intent.ACTION_SEND);
	                        share.setType("text/plain");
	                        share.putExtra(android.content.Intent.EXTRA_TEXT, text);
	                    } else {
	                    	Toast.makeText(this, R.string.error_could_not_get_selected_item,
	                    		Toast.LENGTH_LONG).show();
	                    }
	                } else {
						Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
                    if (share != null) {
                        startActivity(share);
                    }
	            }
	            break;
			case 6: // Track info
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					if ((item2 != null)) {
						item2.source.isLive();
						// Stores the item for onPrepareDialog, which starts the fetch when dialog
						// 3 is shown.
						pendingTrackInfoItem = item2;
						showDialog(3); // Track info progress dialog
					}
				}
				break;
			case 11: // Download and play
				if (playlist != null) {
					AudioItem item3 = playlist.getItem(position);
					// Download requests go to the bound cache service, or as a DOWNLOAD intent
					// when it is not bound; with AUTOPLAY true in the intent,
					// AudioCacheServiceReceiver plays the row when DOWNLOADED arrives.
					if ((item3 != null) && item3.isDownloadable()) {
                        // Disallow caching when streaming
                        if (!item3.source.isLive()) {
							String uri = item3.uri;
							if (audioCacheService != null) {
								audioCacheService.download(uri, false, true);
							} else {
								Intent download = new Intent("net.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								download.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", uri);
								download.putExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", true);
								startService(download);
							}
                            Analytics.logEvent("Radio", "Play", "Radio5358");
                        }
					}
				}
				break;
			case 12: // Download only
				if (playlist != null) {
					AudioItem item4 = playlist.getItem(position);
					if ((item4 != null) && item4.isDownloadable()) {
                        // Disallow caching when streaming
                        if (!item4.source.isLive()) {
							String uri = item4.uri;
							if (audioCacheService != null) {
								audioCacheService.download(uri, false, false);
							} else {
								Intent download = new Intent("net.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								download.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", uri);
								download.putExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", false);
								startService(download);
							}
                        }
					}
				}
				break;
			case 13: // Cancel download
				// Cancelling needs the bound cache service; without it nothing happens.
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem item4a = playlist.getItem(position);
					if (item4a != null) {
						audioCacheService.cancelDownload(item4a.uri);
					}
				}
				break;
	        case 14: // Play immediately
	       		playTrack(position);

				Analytics.logEvent("Radio", "Play", "Radio5358");
	            break;
			case 18: // Release
				// Release resets the service's player when the row is its current track on this
				// list and clears the row's stored progress in the cache; for any other row only
				// the cache progress is cleared, which needs the cache service. Rows are redrawn
				// when anything changed.
				if (audioService != null) {
                    if (playlist != null) {
                    	boolean updated = false;
				        if (playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
							audioService.playerType = 3;
	                        audioService.setAutoPlay(false);
	                        audioService.resetPlayback();
                            if (audioCacheService != null) {
                            	audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            updated = true;
	                    } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            updated = true;
                        }
	                    if (updated) {
	                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                        if (adapter != null) {
	                            adapter.notifyDataSetChanged();
	                        }
	                    }
                    }
				}
				break;
			case 15: // Play next
				playTrack(position);

                Analytics.logEvent("Radio", "Play", "Radio5358");
				break;
	        case 16: // Pause
				// Pause and stop act only when the row is the service's current track on this
				// list.
				if ((audioService != null) && (playlist != null)
				   	&& playlist.matches(audioService.getPlaylist())
				   	&& playlist.isCurrentIndex(position)) {
	                audioService.playerType = 3;
	                audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getActionPause(), null,
						this, audioService.getClass());
					startService(intent);
				}
	        	break;
	        case 17: // Stop
				if ((audioService != null) && (playlist != null)
				   	&& playlist.matches(audioService.getPlaylist())
				   	&& playlist.isCurrentIndex(position)) {
	                audioService.playerType = 3;
	                audioService.setAutoPlay(false);
	                Intent intent = new Intent(audioService.getActionStop(), null,
	                	this, audioService.getClass());
	                startService(intent);
				}
	        	break;
			case 19: // Delete
				// Delete removes the row's cached copy, through the bound cache service or a
				// DELETE intent.
				if (playlist != null) {
					AudioItem item6 = playlist.getItem(position);
					if (item6 != null) {
						String uri = item6.uri;
						if (audioCacheService != null) {
							audioCacheService.deleteItem(uri);
						} else {
							Intent delete = new Intent("net.mivorio.dev130378.app158040.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							delete.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", uri);
							startService(delete);
						}
					}
				}
				break;
	        default:
	            handled = super.onContextItemSelected(item);
	    }
	    return handled;
	}

	/**
	 * Stores the list position and playback state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackPosition();
		retainingInstance = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes are the pending sound types, because requestRingtonePermission passes the type
	 * as the code. A grant maps type 3 (alarm) to sound code 4, which getSoundTypeName expects.
	 * The pending request is cleared whatever the result, including codes handled by the
	 * superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingIndex, 1);
				}
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingIndex, 2);
				}
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * After a stop, an expandable list is brought up to date from the manager's status: EXPANDED
	 * starts a new expansion and SAVED loads the stored file with a 24-hour maximum age; other
	 * statuses leave the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus liveStatus = Radio5358_PlaylistManager.getStatus(this);
			if (liveStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (liveStatus == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 3600000); // 24 hours
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that a configuration change is handing over an instance; onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys onCreate reads back. The info dialog's scroll offset is read only while the
	 * dialog shows; otherwise the last stored trackInfoScrollY is kept and not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo",
					pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadTrackInfoHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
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
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Makes the row current in the local list first, so the adapter shows it as selected even with
	 * no service. The item is read from the adapter; when it exists and the service is known, the
	 * list goes to the service and a play request for that row is sent.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem selected = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;
        if (selected != null) {
			if (audioService != null) {
        		audioService.setPlaylist(playlist);
        		audioService.playerType = 3;
        		audioService.setAutoPlay(false);
	        	Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
	        	intent.putExtra("net.mivorio.dev130378.app158040.extra.TRACK_INDEX", position);
	        	startService(intent);
	            // Dropping the held title view makes updatePlaybackUi write the now-playing text
	            // again, since it writes it only when no view is held.
	            trackTitleView = null;
		
	            // Binding with the play intent covers a service that is known but unbound; a bound
	            // service only needs the UI refreshed.
	            if (!serviceBound) {
	                serviceBindRequested = true;
		
	                bindService(	// will call onServiceConnected() when done
	                    intent,
	                    playbackServiceConnection,
	                    Context.BIND_AUTO_CREATE);
	            } else {
	                updatePlaybackUi();
	            }
			}
        }
	}

	/**
	 * Reads the default play mode, binds the playback service unless a bind is pending, binds the
	 * cache service, and registers each receiver that onStop left null, then shows the current
	 * playback state.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			// PLAYER_TYPE 3 is the value every playback request in this activity carries.
			Intent intent = new Intent("net.mivorio.dev130378.app158040.audio.action.START", null, this,
				AudioService.class);
			intent.putExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
			// will call onServiceConnected() when done
			bindService(intent, playbackServiceConnection,
				Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound while the screen shows; it loads the screen's cache index.
		bindService(new Intent("net.mivorio.dev130378.app158040.AudioCache.action.START", null, this,
				AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		// Receivers are registered only while null; onStop unregisters them and nulls the fields,
		// so each start leaves one of each registered.
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev130378.app158040.AudioCache.broadcast.LOADED");
			filter.addAction("net.mivorio.dev130378.app158040.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("net.mivorio.dev130378.app158040.AudioCache.broadcast.DOWNLOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			registerReceiver(cacheReceiver, filter);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter =
					new IntentFilter("net.mivorio.dev130378.app158040.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev130378.app158040.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter =
					new IntentFilter("net.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev130378.app158040.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter =
					new IntentFilter("net.mivorio.dev130378.app158040.Radio5358.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev130378.app158040.Radio5358.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev130378.app158040.Radio5358.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev130378.app158040.Radio5358.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev130378.app158040.Radio5358.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updatePlaybackUi();

	}

	/**
	 * Undoes onStart. An expandable list is saved unless a save is already running; view
	 * references are dropped so they are found again after a restart, and the spinner is hidden.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Radio5358_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(playbackServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		// The cache service is unbound on every stop, matching its unconditional bind in onStart.
		unbindService(cacheServiceConnection);
		cacheServiceBound = false;
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	/**
	 * Share: with a track in the service, the text is the now-playing title in listening_to
	 * followed, for a remote item, by a space and its uri; a title equal to the no-track string is
	 * left out. Without a service track the local current item is described, and an empty result
	 * falls back to the theme name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	       boolean handled = true;
        switch (item.getItemId()) {
            case R.id.share: {
                String text = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    final String DETAILS_SEPARATOR = " ";
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += DETAILS_SEPARATOR;
                        }
                        text += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem currentItem = playlist.getCurrentItem();
	                text = describeTrack(currentItem);
                }
                if (text.length() == 0) {
		            text = getString(R.string.listening_to, ThemeColors.getName(this,
				            appThemeId));
                }
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(share);
                }
                break;
            // Sends the same stop request as the stop button.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getActionStop(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylist();
                Analytics.logEvent("Radio", "Refresh", "Radio5358");
	            Analytics.logMessage("Radio", "Refresh", null);

                break;
            // Shuffle entries report unhandled, so the superclass still sees them after the mode
            // changes; repeat entries count as handled only when a list exists.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                handled = false;
                break;
            // Going to the current track only shows a toast here.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
        }
        // Anything not handled falls through to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

	/**
	 * A background of -1 means no swatch color, so only the accent is applied; otherwise the
	 * controls bar takes the toolbar color first.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int accentColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls =
				(LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(accentColor);
	}

	/**
	 * Empty, and the superclass hook is not called, so leaving the screen by user action does
	 * nothing here.
	 */
	@Override
	protected void onUserLeaveHint() {

	}

	/**
	 * Ends the fetch and shows the result. The work is posted to handler so the dialog calls run
	 * on the main thread: it removes the progress dialog, stores the fields, resets the scroll
	 * offset and shows dialog 2. The analytics label follows isNewTrackInfo for the item's uri.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo metadata) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					if (isNewTrackInfo(item.uri)) {
						Analytics.logMessage("Radio", "Show Track Info", "Valid 7.html");
					} else {
						Analytics.logMessage("Radio", "Show Track Info", "Invalid 7.html");
					}
				}
			});
		}
	}

	private void fillTrackInfo(AudioItem item, TrackInfo metadata) {
		// TrackInfo.empty() stands for no metadata and is compared by identity. Only real
		// metadata adds the details to the title and fills the stream section.
		if ((metadata != null) && (metadata != TrackInfo.empty())) {
			String separator = System.getProperty("line.separator");
			// With a song title it goes under the station title after a blank line: station "Jazz
			// FM" and song "Blue" give "Jazz FM", two line separators, then "Blue".
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// online non-zero reads as online; the next lines give current and unique listeners,
			// peak, maximum and bitrate, one per line.
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.online != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(separator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
					.append(separator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.peakListeners)))
					.append(separator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.maxListeners)))
					.append(separator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.bitrate)))
					.toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are blanked in every case, so onPrepareDialog hides those
		// sections; the description comes from the item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * accentColor -1 derives the tint as the contrast color of the toolbar theme's primary color,
	 * keeping the previous tint if the theme attribute resolves to 0; any other value is used as
	 * given. The play, pause and stop icons and the title and time texts take the tint.
	 */
	private void applyThemeColors(int accentColor) {
		if (accentColor == -1) {
			int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (resId != 0) {
	            themeColor = ThemeUtils.getColorPrimary(this, resId);
	            themeColor = ThemeUtils.getContrastColor(themeColor);
            }
		} else {
			themeColor = accentColor;
		}
		toolbarAccentColor = themeColor;
		int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (resId != 0) {
			int baseColor = ThemeUtils.getColorPrimary(this, resId);
			toolbarAccentColor = ThemeUtils.getContrastColor(baseColor, themeColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(themeColor,
					PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(themeColor,
					PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(themeColor);
		}
		// This local shadows the field, which keeps its value.
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(themeColor);
		}
		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null) {
			stop.setColorFilter(themeColor,
					PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Before API 23 apps need no grant to write system settings, so the check passes; from API 23
	 * Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
			Settings.System.canWrite(this) : true;
	}

	/**
	 * Without a menu item yet, the request is kept in progressPending for onCreateOptionsMenu to
	 * apply.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem,
					R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressPending = false;
	}

	private void startBlinking() {
		if (blinkTask != null) {
			blinkTask.start();
		}
	}

	/**
	 * Acts only when the time view is known; it is then forced visible so stopping between flashes
	 * does not leave it hidden.
	 */
	private void stopBlinking() {
		if ((blinkTask != null) && (currentTimeView != null)) {
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Asks the manager service to load the stored list file no older than the given milliseconds;
	 * the outcome arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an expansion.
	 */
	private void loadPlaylist(long maxAgeInMillis) {
		Intent intent = new Intent(
				"net.mivorio.dev130378.app158040.Radio5358.PlaylistManager.action.LOAD", null,
				this, Radio5358_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME",
				"Radio5358_playlist.json");
		intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeInMillis);
		startService(intent);
	}

	/**
	 * Starts an expansion: a playlist built from the expander settings is placed in the manager's
	 * static slot, the four resource array ids and the file name go in the intent, and saving
	 * afterwards is requested. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * status arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"net.mivorio.dev130378.app158040.Radio5358.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio5358_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.cacheKey = "Radio5358/radio_playlist_158040_130378_5358";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.order = getPlaylistShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.className = getClass().getName();
		Radio5358_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra(
				"net.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio5358_track_files);
		intent.putExtra(
				"net.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio5358_track_titles);
		intent.putExtra(
				"net.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio5358_track_descriptions);
		intent.putExtra(
				"net.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio5358_track_types);
		intent.putExtra(
				"net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME",
				"Radio5358_playlist.json");
		intent.putExtra(
				"net.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Acts only when the service holds this list. The title is written when no title view is held,
	 * the time comes from the service position (-1 shows 0:00), and the progress loop starts one
	 * second later while playing.
	 */
	private void updatePlaybackUi() {
		if ((audioService != null) && isPlayingCurrentPlaylist()) {
			if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    setCurrentTimeText(TimeFormat.format(currentPosition));
                } else {
                    setCurrentTimeText("0:00");
                }
				if (audioService.isPlaying() && (currentTimeView != null)) {
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * visiblePlayButton is true when playing on this screen's list; it then hides play and shows
	 * pause. Any other case, such as playing true on another list, shows play and hides pause.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		final boolean visiblePlayButton =
			playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (visiblePlayButton) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (visiblePlayButton) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Saves the request, then asks for confirmation. OK opens the system write-settings screen for
	 * this package with request code 50, handled in onActivityResult; cancel or any other button
	 * drops the request.
	 */
	private void requestWriteSettingsPermission(final int type, final int index) {
		pendingType = type;
		pendingIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:net.mivorio.dev130378.app158040"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				}
		);
	}

	/**
	 * Second step of setting a sound. Without storage permission the system request is made with
	 * the sound type as request code, after a rationale dialog when the platform asks for one, and
	 * onRequestPermissionsResult finishes it. With permission the sound is set at once and the
	 * pending request cleared.
	 */
	private void requestRingtonePermission(final int type, final int index) {
		pendingType = type;
		pendingIndex = index;
		if (ContextCompat.checkSelfPermission(Radio5358.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(Radio5358.this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio5358.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingType = -1;
										pendingIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								pendingType = -1;
								pendingIndex = -1;
							}
						}
				);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(Radio5358.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
				// The callback method gets the result of the request.
			}
		} else {
			// Permission granted, we can set the sound now.
			switch (type) {
				case 1:
					setAsSound(index, 1);
					break;
				case 2:
					setAsSound(index, 2);
					break;
				// Menu type 3 maps to sound code 4.
				case 3:
					setAsSound(index, 4);
					break;
				default:
					break;
			}
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by its which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Sound codes are 1, 2 and 4; any other value throws IllegalArgumentException, so callers map
	 * menu type 3 to 4 first.
	 */
	private String getSoundTypeName(int type) {
		String result;
		switch(type) {
			case 1:
				result = getString(R.string.ringtone);
				break;
			case 2:
				result = getString(R.string.notification_sound);
				break;
			case 4:
				result = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return result;
	}

	/**
	 * Builds share text: a title is followed by the present parts of artist, album and year in
	 * parentheses, so title "Song", no artist, album "Live", year "1999" gives "Song (Live,
	 * 1999)". A remote item adds its uri after a space, and an item with no title uses its uri
	 * alone. The result is always wrapped in listening_to, even when empty.
	 */
	private String describeTrack(AudioItem item) {
		String details = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				final boolean haveArtist = (artist != null) && (artist.length() > 0);
				final boolean haveAlbum = (album != null) && (album.length() > 0);
				final boolean haveYear = (year != null) && (year.length() > 0);
				details = title;
				if (haveArtist || haveAlbum || haveYear) {
					details += " (";
					if (haveArtist) {
						details += artist;
						if (haveAlbum) {
							details += ", " + album;
						}
						if (haveYear) {
							details += ", " + year;
						}
					} else {
						if (haveAlbum) {
							details += album;
							if (haveYear) {
								details += ", " + year;
							}
						} else if (haveYear) {
							details += year;
						}
					}
					details += ")";
				}
				if (item.isRemote()) {
					if (details.length() > 0) details += " ";
					details += item.uri;
				}
			} else if ((item.uri != null) && (item.uri.length() > 0)) {
				details = item.uri;
			}
		}
		return getString(R.string.listening_to, details);
	}

	/**
	 * Creates the adapter on first use or swaps the list into the existing one, then scrolls to
	 * the row stored under listIndex by savePlaybackPosition (0 if none). A pending refresh plays
	 * the first track when the service is stopped, or paused on a different list.
	 */
	private void refreshTrackList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				RecyclerView.Adapter adapter =
						new AudioListAdapter(this, this, this, playlist,
								R.layout.audio_list_row_radio5358);
				((AudioListAdapter) adapter).setCache(audioCacheService);
				recyclerView.setAdapter(adapter);
			} else {
				AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int firstVisibleItem =
						prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(firstVisibleItem);
				}
			}
			if (refreshPending && (playlist != null) && (audioService != null)) {
				// Play from the beginning if the service is idle, or paused on another playlist
				boolean isCurrent = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
					playTrack(0);
				}
				refreshPending = false;
			}
		}
	}

	/**
	 * Hands a newly loaded list to the service while keeping its current track. If the service
	 * holds a different list that does not match the new one, nothing changes. On a match, the
	 * service's index is kept while it still points at the service's current item; otherwise that
	 * item is looked up in the new list, by item and then by uri. The new list takes the service's
	 * state and becomes its playlist; a service with no list simply receives it.
	 */
	private void syncServicePlaylist(Playlist newList) {
		if ((audioService != null) && (newList != null)) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				if (!serviceList.sameAs(playlist)) {
					if (!serviceList.matches(newList)) {
						return;
					}
					int position = serviceList.getCurrentIndex();
					if ((position == -1) ||
							!AudioItem.areSame(serviceList.getItem(position),
									audioService.getCurrentItem())) {
						// Find the service's current track in the new playlist
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							position = newList.indexOf(currentTrack);
							// If the current item moved from row 2 to row 5, indexOf returns 5 and
							// row 5 becomes current; the new list's index is set only when the
							// position is valid.
							if (position == -1) {
								position = newList.indexOfUri(currentTrack.uri);
							}
						} else {
							position = -1;
						}
					}
					if (newList.isValidIndex(position)) {
						newList.setCurrentIndex(position);
					}
				}
				newList.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newList);
			audioService.playerType = 3;
		}
	}

	/**
	 * Puts the current list in the manager's static slot before the SAVE request, since the intent
	 * carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"net.mivorio.dev130378.app158040.Radio5358.PlaylistManager.action.SAVE", null,
				this, Radio5358_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME",
				"Radio5358_playlist.json");
		Radio5358_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Checks run in order: external storage mounted, a list, a valid row, not a live stream, and
	 * for ringtones a telephony device. The row's item, the list folder and the sound code then go
	 * to SetRingtoneService, which reports through broadcasts.
	 */
	private void setAsSound(int position, int type) {
		final String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(Radio5358.this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		} else if (playlist != null) {
	        AudioItem item = playlist.isValidIndex(position) ?
				playlist.getItem(position) : null;
	        if (item != null) {
				if (item.source.isLive()) {
					Toast.makeText(Radio5358.this,
						getString(R.string.unable_to_set_live_stream,
							getSoundTypeName(type)),
						Toast.LENGTH_LONG).show();
				} else {
					// Prevent setting ringtone on wifi-only devices
					if (!isPhoneDevice() && (type == 1)) {
						Toast.makeText(Radio5358.this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra(
								"net.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_ITEM",
								item);
						intent.putExtra("net.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra(
								"net.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_TYPE",
								type);
						startService(intent);
					}
				}
	        } else {
	            Toast.makeText(Radio5358.this, R.string.error_could_not_get_selected_item,
	            	Toast.LENGTH_LONG).show();
	        }
		} else {
			Toast.makeText(Radio5358.this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The order comes from the local list, else from the service, else SEQUENTIAL.
	 */
	private Playlist.PlaylistOrder getPlaylistShuffleMode() {
		Playlist.PlaylistOrder order = null;
		if (order == null) {
			if (playlist != null) {
				order = playlist.order;
			} else if (audioService != null) {
				order = audioService.getPlaylistOrder();
			} else {
				order = Playlist.PlaylistOrder.SEQUENTIAL;
			}
		}
		return order;
	}

	/**
	 * Stores the first fully visible row (0 when none) and, when a list exists, its playback state
	 * name and current index in the activity's private preferences; commit writes synchronously.
	 */
	private void savePlaybackPosition() {
		int position;
		if (layoutManager != null) {
			position =
				layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}
			SharedPreferences prefs =
				getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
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
	 * Applies the order to the local list and the service's list, stores it under PLAYLIST_MODE in
	 * the shared AudioActivity preferences, and shows feedback when given; menu callers pass null
	 * to stay silent.
	 */
	private void setShuffleMode(Playlist.PlaylistOrder order, String feedback) {
		if (playlist != null) {
			playlist.order = order;
		}
		Playlist serviceList = (audioService != null) ?
			audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.order = order;
		}
		SharedPreferences prefs =
				getSharedPreferences("net.mivorio.dev130378.app158040.AudioActivity",
						Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE",
						order.name());
				editor.commit();
			}
		}
		if ((feedback != null) && (feedback.length() > 0)) {
			showToast(feedback);
		}
	}

	/**
	 * Same pattern for repeat: the service gets the mode through setRepeatMode, the local list
	 * directly, and REPEAT_MODE stores it.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String feedback) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
	    if (playlist != null) {
	        playlist.repeatMode = mode;
	    }
	    SharedPreferences prefs =
	            getSharedPreferences("net.mivorio.dev130378.app158040.AudioActivity", Context.MODE_PRIVATE);
	    if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
	            editor.putString("REPEAT_MODE", mode.name());
	            editor.commit();
	        }
	    }
	    if ((feedback != null) && (feedback.length() > 0)) {
	        showToast(feedback);
	    }
	}

	/**
	 * One Toast is reused, so rapid taps replace its text rather than queue several toasts.
	 */
	private void showToast(String feedback) {
		if ((feedback != null) && (feedback.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(feedback);
				toast.show();
			}
		}
	}

	/**
	 * statusText keeps the text for the saved state and the Stopped checks; the view is looked up
	 * lazily.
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

	private void setCurrentTimeText(String title) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(title);
		}
	}

	/**
	 * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE marks a device without
	 * telephony.
	 */
	private boolean isPhoneDevice(){
		TelephonyManager manager = (TelephonyManager) getSystemService(
				Context.TELEPHONY_SERVICE);
		return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * True when the service's list matches this screen's, whether it is playing, paused or
	 * stopped.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null) &&
			(playlist != null) &&
			playlist.matches(audioService.getPlaylist());
	}

	private boolean isNewTrackInfo(String html) {
		return (html != null) && !html.equals(lastBadTrackInfoHtml);
	}

	/**
	 * A uri counts as cached only when the cache service is bound and the file at its item path
	 * exists on disk.
	 */
	private boolean isCachedFile(String uri) {
		return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
				&& new File(audioCacheService.getItemPath(uri)).exists();
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if (!"net.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET".equals(action)) {
	            "net.mivorio.dev130378.app158040.SetRingtoneService.ERROR".equals(action);
	        }
		}
	}

	/**
	 * Handles the manager's results: LOADED and EXPANDED replace the list, force repeat OFF, keep
	 * the current shuffle order, sync it with the service and redraw.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
            if ("net.mivorio.dev130378.app158040.Radio5358.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the list is replaced: true when the service has no list or its
                // list matches the old one, so the service is then moved to the new list.
                boolean wasPlaying = (audioService != null) &&
                	((audioService.getPlaylist() == null) ||
                		audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder order = getPlaylistShuffleMode();
                Playlist loadedList = Radio5358_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = mode;
                    playlist.order = order;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    // A loaded list is saved again after syncing, and the paused blink is restored
                    // as on service connection.
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
	                    audioService.playerType = 3;
                    }
                    updatePlaybackUi();
					if ((audioService != null) &&
							isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
						startBlinking();
					}
                }
            } else if ("net.mivorio.dev130378.app158040.Radio5358.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored list, so one is built by expansion.
                expandPlaylist();
            } else if ("net.mivorio.dev130378.app158040.Radio5358.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = (audioService != null) &&
                	((audioService.getPlaylist() == null) ||
                		audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder order = getPlaylistShuffleMode();
                Playlist loadedList = Radio5358_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = mode;
                    playlist.order = order;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
	                    audioService.playerType = 3;
                    }
                }
                // The spinner is hidden whether or not a list arrived.
                hideRefreshProgress();
            } else if (!"net.mivorio.dev130378.app158040.Radio5358.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev130378.app158040.Radio5358.PlaylistManager.broadcast.ERROR".equals(action)) {
				// PLAYLIST_SAVED needs nothing; ERROR carries a PlaylistStatus name, and only
				// ERROR_EXPANDING hides the spinner. valueOf throws for a name that is not a
				// constant.
				String stateAsString = intent.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS");
				if (stateAsString != null) {
					PlaylistStatus state = PlaylistStatus.valueOf(stateAsString);
					switch (state) {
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The rows show the cache state of their items, so each change of the cache redraws them.
			AudioListAdapter adapter = (recyclerView != null) ? (AudioListAdapter) recyclerView.getAdapter() : null;
			if (adapter != null) {
				adapter.setCache(audioCacheService);
			}
			String action = intent.getAction();
			// LOADED starts a cache sync; for a finished autoplay download, a uri missing from the
			// list gives -1 and is ignored.
			if ("net.mivorio.dev130378.app158040.AudioCache.broadcast.LOADED".equals(action)) {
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

	/**
	 * Broadcasts are ignored unless the service holds this screen's list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("net.mivorio.dev130378.app158040.broadcast.STATE_CHANGED".equals(action)) {
                    String state =
                        intent.getStringExtra("net.mivorio.dev130378.app158040.extra.STATE");
                    intent.getIntExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 0);
                    // Preparing shows the title and pause button and resets progress; Stopped
                    // resets progress, shows play and blanks the title unless it is the no-track
                    // text; Playing refreshes the UI, which restarts the progress loop; Paused
                    // shows play and starts blinking.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // The current track's cache state follows the player.
                    startCacheSync();
	                // Rows are redrawn after each state change so they show the new playback
	                // state.
	                RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                if (adapter != null) {
		                adapter.notifyDataSetChanged();
	                }
                } else if ("net.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek bar and time move to the sent position, 0 when the extra is
                    // missing.
                    if (seekBar != null) {
                        int currentPosition =
                            intent.getIntExtra("net.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        int currentPosition =
                            intent.getIntExtra("net.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
                            setCurrentTimeText(TimeFormat.format(currentPosition));
                    }
                } else if ("net.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text shows the no-track string; while stopped, any other text is
                    // blanked unless the title already holds the no-track string.
                    String title = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.NOW_PLAYING_TEXT");
                    if ((title == null) || (title.length() == 0)) {
                        title = getString(R.string.no_track);
                    } else if (audioService != null) {
	                    if ((audioService.getState() == AudioService.PlaybackState.Stopped)
			                    && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
		                    title = "";
	                    }
                    }
                    setTrackTitle(title);
                } else if (!"net.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED".equals(action)
                        && "net.mivorio.dev130378.app158040.broadcast.ERROR".equals(action)) {
                    // TRACK_CHANGED has no effect here; an ERROR message replaces the title.
                    String message = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

	/**
	 * Reconciles cache records with files and the player in the background, reading activity
	 * fields from the worker thread and stopping early once cancelled. It returns whether any
	 * record changed; onPostExecute then redraws the rows on the main thread.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio5358 activity;

	    @Override
	    protected final Object doInBackground(Object[] notused) {
			boolean changed = false;
			if ((activity.playlist != null) && (activity.audioCacheService != null)) {
				// Both settings are read once per run.
				final boolean canCache = CacheSettings.isCacheEnabled();
				final boolean canQueue = CacheSettings.isAutoDownloadEnabled();
				AudioItem currentItem;
				if (activity.audioService != null) {
					boolean isCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
					if (isCurrent) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						// AudioItem.empty() matches no row, so every playing or streaming record is
						// stopped.
						currentItem = AudioItem.empty();
					}
					final int count = activity.playlist.size();
					for (int index = 0; (index < count) && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							final String uri = item.uri;
							final boolean isCurrentItem = item.isSameAs(currentItem);
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A saved record stays saved only while caching is on and its file
								// exists; with caching off, saved true gives cached false and the
								// saved flag is cleared.
								boolean cached = (cacheItem.saved && canCache) &&
									activity.isCachedFile(uri);
								if (cacheItem.saved && !cached) {
									activity.audioCacheService.setItemSaved(uri, false);
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued records of downloadable, non-live items are downloaded
								// when auto download is on.
								if (canQueue && (cacheState == CacheItem.CacheState.QUEUED))
								{
									if (item.isDownloadable() && !item.source.isLive()) {
										activity.audioCacheService.download(item.uri, false, false);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING) ||
										(cacheState == CacheItem.CacheState.STREAMING)) {
									// Items playing or streaming that aren't the current track are stopped
									if (!isCurrent || !isCurrentItem) {
										activity.audioCacheService.setItemStatus(uri,
												CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current track's record follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused; a stopped player leaves it as it
							// is.
							if (isCurrent && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(uri,
												CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.audioCacheService.setItemStatus(uri,
												CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(uri,
											CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else { // Audio service not yet started
					// Without a service only the saved flags are checked.
					final int count = activity.playlist.size();
					for (int index = 0; (index < count) && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							final String uri = item.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								boolean cached = (cacheItem.saved && canCache) &&
										activity.isCachedFile(uri);
								if (cacheItem.saved && !cached) {
									activity.audioCacheService.setItemSaved(uri, false);
									changed = true;
								}
							}
						}
					}
				}
			}
			return Boolean.valueOf(changed);
	    }

	    /**
	     * A cancelled run ends here instead of in onPostExecute and redraws nothing.
	     */
	    @Override
	    protected void onCancelled() {
		}

		@Override
	    protected final void onPostExecute(Object params) {
			Boolean changed = (Boolean) params;
			// Redraws only for a run that was not cancelled and changed a record.
			if (!isCancelled() && changed && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
