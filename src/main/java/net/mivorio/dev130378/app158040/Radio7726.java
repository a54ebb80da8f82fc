/*
 * Runs a playlist screen for streamed and local audio tracks. It builds or loads the playlist,
 * shows it in a RecyclerView, and sends play, pause, stop, skip and rewind requests to a bound
 * AudioService as intents. onStart binds AudioService and AudioCacheService and registers four
 * broadcast receivers; onStop releases them, so service replies arrive as broadcasts only while
 * the screen is visible. Loading, saving and expanding the playlist are handed to
 * Radio7726_PlaylistManager through intents, and its broadcasts swap the new list into both the
 * screen and the service through syncServicePlaylist. Long-press actions lead to track info
 * dialogs, cache downloads and deletes, and a permission chain that ends in SetRingtoneService,
 * while a CacheUpdateTask keeps cache entries in line with the player.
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

/**
 * Acts as its own item-click, context-menu and view-click listener, so the list adapter and every
 * control button call back into this one instance. onClick branches on the view id, onTrackPlay
 * starts playback of a tapped row, and onCreateTrackMenu builds the long-press menu that
 * onContextItemSelected later dispatches.
 */
public class Radio7726 extends MivorioActivity implements AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener, View.OnClickListener {
	/**
	 * Created while the activity is constructed, which the framework does on the main thread, so
	 * runnables posted here from track-info lookups run on that thread and may touch dialogs and
	 * views.
	 */
	private final Handler handler = new Handler();
    protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

    /**
     * Set only in playerConnection.onServiceConnected and cleared only in onDestroy, not on
     * disconnect. Clicks and broadcasts can arrive before the binding completes, so the control
     * paths check it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * The list the rows show. It is replaced wholesale when the manager broadcasts a loaded or
	 * expanded list, and on connect it is swapped for the service's own instance when the two
	 * match, so the screen and the service can end up sharing one object with one current index.
	 */
	private Playlist playlist;

    private boolean pendingAutoPlay;         // Whether we have to start playing the playlist after refreshing
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm, the same numbers as the context menu group
     * ids and the permission request codes) and row index kept while a rationale dialog,
     * permission request or settings screen is outstanding. -1 means nothing is pending; each
     * refusal or completion path sets both back to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

	/**
	 * Set when showRefreshing runs before the options menu exists; onCreateOptionsMenu checks it
	 * and attaches the spinner once the refresh item is found. It is saved and restored with the
	 * instance state so a restart mid-expansion still shows progress.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it only for an
	 * expandable playlist.
	 */
	private boolean needRefreshAction;
    /**
     * Whether the playlist comes from the manager service rather than straight from resources. It
     * gates the save in onStop and the reload or re-expansion in onRestart.
     */
    private boolean playlistExpandable;
	/**
	 * The menu's refresh item, or null when the menu is not built yet or has no refresh entry;
	 * showRefreshing and hideRefreshing both tolerate null.
	 */
	private MenuItem refreshItem;

	/**
	 * Polls the service about once a second while it plays. Each run writes the position to the
	 * seek bar and the time text, then reposts itself only if isPlaying is still true, so the loop
	 * ends on its own once the service stops playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				// The seek bar is looked up again after a restart, as the Stopped state does.
				if (seekBar == null) {
					seekBar = (SeekBar) findViewById(R.id.seekbar);
				}
				if (seekBar != null) {
					int position = audioService.getPosition();
					// -1 from getPosition is treated as no known position, and the time text shows
					// 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeCurrent("0:00");
					}
					if (audioService.isPlaying()) {
						// Posting through the view runs the next poll on the main thread one
						// second later.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					// Without a seek bar the time text still advances, and the loop reposts itself
					// on the time view instead.
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeCurrent(TimeFormat.format(position));
					} else {
						setTimeCurrent("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

    /**
     * Both views are looked up lazily and cached. onStop clears seekBar so the next poll or
     * Stopped broadcast looks it up again in the current layout.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
	/**
	 * Flips on every blinker tick. Each tick applies the visibility this flag names and then
	 * inverts it, so the time text alternates between visible and invisible while the player is
	 * paused or stopped.
	 */
	private boolean blinkVisible = false;

    // Toggles the visibility of the current time while playback is paused or stopped.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Found in onCreate after the controls stub is inflated. updatePlayPauseButtons shows exactly
     * one of play and pause, and applyThemeColors tints all three.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

	/**
	 * The last text passed to setTrackTitle. It is saved in the instance state and replayed in
	 * onCreate, and the receivers compare it with the no_track string to decide whether a stopped
	 * player should blank the title.
	 */
	private String statusText;
	/**
	 * Cleared in onStop and in playTrack so the next setTrackTitle looks the view up again;
	 * updatePlaybackUi only rewrites the title while this is null.
	 */
	private TextView trackTitleView;

    /**
     * One Toast reused by showToast, so quick taps on the shuffle or repeat indicators replace the
     * shown message instead of queueing several.
     */
    private Toast toast = null;

    /**
     * Broadcast actions matched in AudioServiceReceiver; onStart registers them together with the
     * track-changed and error actions.
     */
    private static final String STATE_CHANGED = "net.mivorio.dev130378.app158040.broadcast.STATE_CHANGED";
    private static final String NOW_PLAYING_TEXT_CHANGED = "net.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String POSITION_CHANGED = "net.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED";

	private static boolean initialized = true;

    /**
     * Static, so every instance of this screen shares one helper; isParentReachable asks it with
     * the key "material".
     */
    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();

    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * serviceBound holds between onServiceConnected and unbind or disconnect. serviceBindRequested
     * stops onStart from issuing a second bind while one is still in flight; onStop resets both
     * together so the next onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Decide which entries onCreateTrackMenu adds and whether onContextItemSelected acts on them.
     * With these starting values the long-press menu offers share and track info, and the toolbar
     * share action is pinned as an icon.
     */
    private boolean showRingtoneMenu = false;
    private boolean showNotificationMenu = false;
    private boolean showAlarmMenu = false;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    /**
     * cacheUpdateTask holds the one sync that may be running, so startCacheSync and onStop can
     * cancel it; audioCacheService is set when the cache binding connects and is read by the task
     * and the row actions.
     */
    private CacheUpdateTask cacheUpdateTask;
    private AudioCacheService audioCacheService;
    private CacheSession cacheBinder;
    private boolean cacheBound;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The parent screen counts as reachable when the shared navigation helper says so for the key
     * "material".
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 means no theme color yet; onCreate then fills it from ThemeColors.getDefault. The share
     * actions pass it to ThemeColors.getName to build a fallback text when nothing is playing.
     */
    int themeColor = -1;
    private int toolbarColor;
    /**
     * Starting values that applyThemeColors replaces in onCreate and again in
     * onToolbarSwatchReady.
     */
    private int accentColor = -536870913;
    private int secondaryAccentColor = -536870913;
    /**
     * Read from the default display in onCreate; it stays -1 when no display is returned.
     */
    private int rotation = -1;
    /**
     * Content and state of the track info dialog (id 2). The strings live in fields rather than
     * only in the dialog so onSaveInstanceState can save them and onPrepareDialog can refill a
     * rebuilt dialog after re-creation; trackInfoScrollY restores its scroll position.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * The running info lookup. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The track whose info is being fetched. onSaveInstanceState stores it so that a re-created
     * activity, which prepares dialog 3 again, can restart the lookup for the same item.
     */
    AudioItem pendingTrackItem;
    private boolean retainingInstance;
    /**
     * Saved and restored with the instance state. isNewBadUrl treats a URI equal to it as not new,
     * which makes a live track skip the network lookup and open an info dialog with empty info.
     */
    volatile String lastBad7Html;

    /**
     * Adopts the bound service, refreshes the controls, then reconciles playlists. If the service
     * already holds a non-empty list that matches, the screen switches to the service's instance
     * so both share one current index and state; if the service holds none, it receives this
     * screen's list.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef; its get() result is checked for
            // null below before any service call.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Runs before the playlists are reconciled, and only acts when the service already
            // plays a list matching this screen's.
            updatePlaybackUi();

            if (audioService != null) {
                // A screen that binds to a service already paused on this list starts the same
                // blinking time display that a Paused broadcast would start.
                if (isPlaylistActive()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A non-empty service list that does not match is left alone: the screen keeps its
                // own list, and isPlaylistActive stays false until the user plays from it.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Use the service playlist if it is the same as ours.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // The service is set to player type 3 with autoplay off, as playTrack also
                        // does, so it waits for an explicit play request.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist yet, so give it ours.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A deferred auto-play starts at the first row once both the list and the service
                // are known, and is cleared so it runs once.
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its reference, so code running after a
        // disconnect still sees a non-null service.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Adopts the cache service and queues this screen's persisted cache file; cacheReceiver reacts
     * to the cache service's LOADED broadcast by starting a cache sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // Load the persisted cache.
            audioCacheService.queueFile("Radio7726_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheBinder = null;
        }
    };

    /**
     * Builds the controls and the list, restores saved dialog, title and menu state, then either
     * starts an asynchronous playlist load for an expandable list or builds the list straight from
     * resource arrays. It ends by capturing the display rotation and applying theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio7726_activity_title);

        // The controls layout is swapped into the stub before any button lookup, because the
        // buttons only exist after inflation.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root with the id from its own layout; onToolbarSwatchReady
            // finds the controls bar by that id.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The null checks keep earlier lookups; updatePlayPauseButtons repeats the same lazy
        // lookup later.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not resize the RecyclerView itself, which lets it skip relayout of its
        // own bounds on adapter updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            // Default, in case it is not set within the Activity itself.
            themeColor = ThemeColors.getDefault(this);
        }

        // True when a lookup or the info dialog was active before re-creation; it is used only to
        // choose the cache age for the playlist load.
        boolean gettingTrackInfo;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pendingTrackItem counts as a lookup in progress even when the dialog flag
            // itself is off.
            gettingTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Re-showing the saved title writes it back into statusText and into the title view.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        pendingAutoPlay = false;

        // Skipped while the manager is already loading or expanding, so a second load is not
        // started; PlaylistManagerReceiver picks up the running job's result.
        if (!Radio7726_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio7726_track_types, R.array.Radio7726_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved list up to one day old (86,400,000 ms) is accepted. When the info dialog
                // or a lookup was active before re-creation, 0 is passed instead.
                long maxAge = (!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // A list that is not expandable is built synchronously from the files, titles,
                // descriptions and types arrays, with AUTOMATIC expand mode, repeat off and this
                // class name, and refreshList then binds it.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.cacheKey = "Radio7726/radio_playlist_158040_130378_7726";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio7726_track_files, R.array.Radio7726_track_titles, R.array.Radio7726_track_descriptions, R.array.Radio7726_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // On a fresh instance both playlist and audioService are still null here, since
                // binding starts in onStart, so getPlaylistOrder yields SEQUENTIAL.
                resourceExpander.order = getPlaylistOrder();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // Playlist is already loading or expanding.
            if (savedInstanceState == null) {
                // Without saved state the expandable and refresh flags are recomputed from
                // resources; with saved state they were restored above.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio7726_track_types, R.array.Radio7726_track_files);
            }

            // If we are in the process of expanding, force the refresh item to show.
            if (Radio7726_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
        }

        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Display ads.
        AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT, false);

        // The rotation is read once here; a null display leaves it at -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 tells applyThemeColors to derive the accent from the toolbar theme;
        // onToolbarSwatchReady passes a concrete color when it runs.
        applyThemeColors(-1);
    }

	/**
	 * Builds the two managed dialogs: id 2 shows track info from a view kept in trackInfoView, and
	 * id 3 is an indeterminate progress dialog shown during a lookup. The framework keeps them and
	 * calls onPrepareDialog before each showing, which is where the content is filled in and the
	 * lookup is started.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in a field so onPrepareDialog can fill its texts and onSaveInstanceState
				// can read its scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int i) {
								// Closing with OK clears the flag so a later re-creation does not
								// reopen the dialog; the cancel listener below does the same for
								// back presses.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the lookup and removes the dialog, so the
				// next showDialog(3) builds a new one and onPrepareDialog starts a fresh lookup.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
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

	/**
	 * For id 2 copies the stored strings into the dialog, hiding each heading, line and text trio
	 * whose value is null or empty. For id 3 starts the lookup for pendingTrackItem: a live source
	 * uses PlaybackListener unless its URI equals lastBad7Html, an asset reads its file descriptor
	 * with AssetInfoTask, and any other item goes through RemoteInfoTask.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			// Filled only while showingTrackInfo holds; showTrackInfo sets it just before
			// showDialog(2).
			if (showingTrackInfo) {
				if (trackInfoView != null) {

					TextView text;
					text = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (text != null) {
						// An empty title falls back to the track_has_no_title string rather than
						// hiding the row, so the title line is always shown.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							text.setText(trackInfoTitle);
						} else {
							text.setText(getString(R.string.track_has_no_title));
						}
					}

					View heading, line;

					heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					text = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Each optional section (artist, album, year, trackInfoShoutcast, description)
					// follows one pattern: a non-empty value shows heading, line and text,
					// otherwise all three become GONE. After showTrackInfo the artist, album and
					// year strings are "", so those three sections stay hidden.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					text = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the new description text has
							// been laid out; it restores the offset that onSaveInstanceState
							// captured, or 0 after showTrackInfo.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Must preserve this in case needed after an Activity restart.
			final AudioItem trackItem = pendingTrackItem;

			// With no pending item, for instance after the lookup was cancelled, the failure path
			// below runs instead.
			if (trackItem != null) {

				// For a live item whose URI equals lastBad7Html the lookup is skipped;
				// showTrackInfo with TrackInfo.empty() then sets only the item's title and an
				// empty trackInfoShoutcast section.
				if (trackItem.source.isLive()) {
					final boolean newUrl = isNewBadUrl(trackItem.uri);

					if (newUrl) {
						// Kept set through the lookup so a re-creation before the result can
						// restart it.
						pendingTrackItem = trackItem;
						Radio7726PlayerListener callback = new Radio7726PlayerListener(this, trackItem);
						PlaybackListener listener = new PlaybackListener(callback);
						trackInfoTask = listener;
						listener.execute(trackItem.uri);
					} else {
						showTrackInfo(trackItem, TrackInfo.empty());
					}
				} else {

					// In case we need it after an Activity restart.
					pendingTrackItem = trackItem;

					Radio7726MetadataListener callback = new Radio7726MetadataListener(this, trackItem);

					// An asset path is taken relative to the playlist folder when one is set;
					// folder "radio" and uri "a.mp3" open "radio/a.mp3", while a null or empty
					// folder opens the uri as is.
					if (trackItem.isAsset()) {
						AssetInfoTask infoTask = new AssetInfoTask(callback);
						trackInfoTask = infoTask;
						try {
							String assetUrl = trackItem.uri;
							String assetFolder = playlist != null ? playlist.folder : null;
							if (assetFolder != null && !"".equals(assetFolder)) {
								assetUrl = assetFolder + "/" + assetUrl;
							}
							infoTask.execute(getAssets().openFd(assetUrl));
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Radio7726TrackInfoErrorRunnable(this, trackItem));
							}
						}
					} else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
						trackInfoTask = remoteTask;
						remoteTask.execute(trackItem.uri);
					}
				}
			} else {
				// No item means nothing to look up; the failure runnable is posted to the main
				// thread and the event is logged.
				if (handler != null) {
					handler.post(new Radio7726TrackInfoFailureRunnable(this));
				}
				Analytics.logMessage("Radio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	/**
	 * Cancels any running lookup and drops the service reference; the service bindings are
	 * released in onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;

        audioService = null;
    }

	/**
	 * Inflates the list menu, pins share as an always-visible icon or removes it, and keeps the
	 * refresh item only for expandable lists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

		// If showRefreshing ran before the menu existed it left startProgressWhenReady set, so the
		// spinner is attached now that the refresh item can be found.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshing();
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

    /**
     * Handles toolbar actions. handled stays false for the shuffle entries, and for the repeat
     * entries when there is no playlist, so those selections also reach the superclass.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    // Stop is sent as a service intent with the service's own stop action, the
                    // same way the stop button does it.
                    Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share:
                // Share text priority: the service's now-playing text plus the URI of a remote
                // item, else the formatted text of the list's selected row, else a generic
                // listening_to text with the theme name.
                String listening = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no_track placeholder counts as nothing playing. Example: now-playing
                    // "Song" with a remote item of uri U gives listening_to("Song") followed by a
                    // space and U.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        listening = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null) {
                        if (trackItem.isRemote()) {
                            if (listening.length() > 0) {
                                listening += " ";
                            }
                            listening += trackItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem trackItem = playlist.getCurrentItem();
                    listening = getNowPlayingText(trackItem);
                }
                // Reached with empty text when the service's track has no usable title and is not
                // remote, or when neither branch ran.
                if (listening.length() == 0) {
                    listening = getString(R.string.listening_to, ThemeColors.getName(this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listening);
			    startActivity( intent );
			    handled = true;
			    break;

			case R.id.refresh:
				// The scroll position is saved first because expansion replaces the list, and
				// refreshList scrolls back to the saved index.
				saveListIndex();
				expandPlaylist();
                Analytics.logEvent("Radio", "Refresh", "Radio7726");
    			Analytics.logMessage("Radio", "Refresh", null);
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                // The shuffle entries pass no message, so no toast is shown for them.
                setPlaylistOrder(Playlist.PlaylistOrder.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistOrder(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                break;
		}

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Request codes 1, 2 and 3 are the sound types requestSoundPermission used; a grant finishes
     * the pending set-as with the stored row. Whatever the outcome, unrelated codes included, the
     * pending pair is reset afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array, which the platform returns when the request is
                // interrupted, is treated like a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Each time the screen leaves the front, saveListIndex stores the scroll position, the
     * playback state and the current track in the activity's preferences.
     */
    @Override
	protected void onPause() {
		super.onPause();
		saveListIndex();
		retainingInstance = false;
	}

	@Override
	protected void onStop() {
		super.onStop();

        // No save is started while the manager is already saving or expanding.
        if (playlistExpandable && !Radio7726_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

		// The player binding is released only once it has connected; clearing serviceBindRequested
		// lets the next onStart bind again.
		if (serviceBound) {
			unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
		}
        unbindService(cacheConnection);
        cacheBound = false;

        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // The blinking stops with the screen; it starts again when the paused service reconnects.
        blinker.stop();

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

        // The cached views are dropped so the next lookups find the views of the current layout.
        trackTitleView = null;
        seekBar = null;
		// Any spinner is removed; onRestart re-expands or reloads when the manager reports a
		// finished state.
		hideRefreshing();
	}

	/**
	 * Binds the player at most once per bind cycle, binds the cache service, registers the four
	 * receivers, then refreshes the controls, so broadcasts sent while the screen is visible are
	 * caught.
	 */
	@Override
	protected void onStart() {
		super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The bind intent carries the START action and player type 3; BIND_AUTO_CREATE creates
            // the service if it is not running yet.
            Intent intent = new Intent("net.mivorio.dev130378.app158040.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound while the screen shows; it loads the screen's cache index.
        bindService(new Intent("net.mivorio.dev130378.app158040.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Cache broadcasts: LOADED, STATUS_CHANGE and DOWNLOADED all refresh the adapter's cache
        // reference, and LOADED and auto-play DOWNLOADED get extra handling in the receiver.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev130378.app158040.AudioCache.broadcast.LOADED");
            filter.addAction("net.mivorio.dev130378.app158040.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("net.mivorio.dev130378.app158040.AudioCache.broadcast.DOWNLOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
        }

        // Player broadcasts; the receiver acts on them only while the service plays this screen's
        // list.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(STATE_CHANGED);
            filter.addAction(NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(POSITION_CHANGED);
            filter.addAction("net.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev130378.app158040.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev130378.app158040.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Manager broadcasts for load, missing saved list, save, expansion and error.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev130378.app158040.Radio7726.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev130378.app158040.Radio7726.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev130378.app158040.Radio7726.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev130378.app158040.Radio7726.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev130378.app158040.Radio7726.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Syncs the controls at once from the last known service; onServiceConnected repeats this
        // once the binding completes.
        updatePlaybackUi();
    }

    /**
     * Called with toolbar colors. A body color other than -1 becomes the controls bar background,
     * and the title color is passed on as the accent for the buttons and texts.
     */
    @Override
    protected void onToolbarSwatchReady(int bodyTextColor, int titleTextColor) {
        if (bodyTextColor != -1) {
            toolbarColor = bodyTextColor;

            LinearLayout controlView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlView != null) {
                controlView.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(titleTextColor);
    }

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Saves everything onCreate restores: the info dialog's strings and scroll offset, an item
	 * whose info is still being fetched, lastBad7Html, the refresh and expandable flags and the
	 * title text.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// If we are about to get track info, make sure the Activity gets the track item in case
		// it was re-created before the task started.
		if (pendingTrackItem != null) {
			// Written only when a lookup is pending; onCreate then reads null for the key and
			// treats no lookup as active.
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastBad7Html);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog only while it shows; otherwise the key is
		// not written and onCreate falls back to 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * For expandable lists refreshes ads and picks up manager work that finished while the screen
	 * was stopped: an EXPANDED status runs the expansion again, and a SAVED status reloads the
	 * saved file with the one-day age limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus status = Radio7726_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds the long-press menu for row groupId. Each item carries the row index as its id and
     * the action as its group (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info), which
     * onContextItemSelected reads back.
     */
    @Override
	public final void onCreateTrackMenu(ContextMenu menu, int groupId) {
		// An invalid row adds nothing, not even a header.
		if (playlist != null && playlist.isValidIndex(groupId)) {
			AudioItem trackItem = playlist.getItem(groupId);
			if (trackItem != null) {
				menu.setHeaderTitle(trackItem.title);

				menu.add(6, groupId, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

            // The ringtone entry also needs telephony; hasTelephony counts a missing
            // TelephonyManager as a phone.
            if (showRingtoneMenu && hasTelephony()) {
                menu.add(1, groupId, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(2, groupId, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
				menu.add(3, groupId, 0, R.string.audio_context_menu_alarm_sound);
			}
            if (showShareMenu) {
				menu.add(4, groupId, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dispatches on the group id, with the row index taken from the item id. onCreateTrackMenu
	 * here adds only groups 1, 2, 3, 4 and 6; the other cases handle download, cache and playback
	 * actions for items carrying groups 11 to 19.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		boolean handled = false;
		int menuItemIndex = item.getItemId();
		// An item id of -1 carries no row, so it goes straight to the superclass.
		if (menuItemIndex != -1) {

			int menuItemGroupId = item.getGroupId();
			switch (menuItemGroupId) {
				case 1:
                    if (showRingtoneMenu) {
                        // The right to write system settings is checked first; without it the user
                        // is sent to the settings screen, and onActivityResult resumes at the
                        // storage permission step.
                        if (canWriteSettings()) {
                            requestSoundPermission(1, menuItemIndex);
                        } else {
                            requestSettingsPermission(1, menuItemIndex);
                        }
                    }
					handled = true;
					break;
				case 2:
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            requestSoundPermission(2, menuItemIndex);
                        } else {
                            requestSettingsPermission(2, menuItemIndex);
                        }
                    }
					handled = true;
					break;
				case 3:
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            requestSoundPermission(3, menuItemIndex);
                        } else {
                            requestSettingsPermission(3, menuItemIndex);
                        }
                    }
					handled = true;
					break;
                case 4:
                    if (showShareMenu) {
                        // Share
                        Intent sendIntent = null;
                        // The shared text falls back to listening_to with the theme name when the
                        // row's formatted text is empty.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(menuItemIndex);
                            if (audioItem != null) {
                                String nowPlayingText = getNowPlayingText(audioItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, ThemeColors.getName(this, themeColor));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    handled = true;
                    break;
				case 6:
					// Track info
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(menuItemIndex);
						if (trackItem != null) {
							trackItem.source.isLive();
							// Storing the item before showDialog(3) lets onPrepareDialog start the
							// lookup for exactly this row.
							pendingTrackItem = trackItem;
							showDialog(3);
						}
					}
					handled = true;
					break;
				case 11:
					// Download, then play
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(menuItemIndex);
						// Only downloadable, non-live items are fetched. With the cache service
						// bound the call is direct and passes true as its last argument where case
						// 12 passes false, the same split as the AUTOPLAY extra on the intent
						// fallback; AudioCacheServiceReceiver plays the row when a DOWNLOADED
						// broadcast carries that flag.
						if (trackItem != null && trackItem.isDownloadable() && !trackItem.source.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.download(trackItem.uri, false, true);
							} else {
								// Without a bound cache service the download is requested through
								// a DOWNLOAD intent carrying the URI.
								Intent intent = new Intent("net.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", trackItem.uri);
								intent.putExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", true);
								startService(intent);
							}
							Analytics.logEvent("Radio", "Play", "Radio7726");
						}
					}
					handled = true;
					break;

                case 12:
                    // Download
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(menuItemIndex);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                case 13:
					// Remove from download queue
					if (playlist != null && audioCacheService != null) {
						// Cancelling needs the bound cache service; there is no intent fallback
						// for this action.
						AudioItem trackItem = playlist.getItem(menuItemIndex);
						if (trackItem != null) {
							audioCacheService.cancelDownload(trackItem.uri);
						}
					}
					handled = true;
					break;

				case 14:
					// Goto now playing or completed download
					playTrack(menuItemIndex);
                    Analytics.logEvent("Radio", "Play", "Radio7726");
					handled = true;
					break;

                case 15:
                    // Play from Cache
                    playTrack(menuItemIndex);
                    Analytics.logEvent("Radio", "Play", "Radio7726");
                    handled = true;
                    break;

				case 16:
					// Pause and stop apply only when this row is the current item of the list the
					// service plays; otherwise the selection is consumed with no effect.
					if (audioService != null && playlist != null
							&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
	                    audioService.playerType = 3;
				        audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
						startService(intent);
					}
					handled = true;
					break;

				case 17:
					if (audioService != null && playlist != null
							&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
	                    audioService.playerType = 3;
				        audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
						startService(intent);
					}
					handled = true;
					break;

				// Resets a row's progress. For the row the service is playing, the service
				// playback is reset as well; for any other row only the cached progress goes to 0,
				// which needs the cache service. The list redraws only when something was reset.
				case 18:
					if (audioService != null && playlist != null) {
						boolean progressReset;
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
		                    audioService.playerType = 3;
					        audioService.setAutoPlay(false);

						    audioService.resetPlayback();

							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUri(menuItemIndex), 0);
							}
							progressReset = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(menuItemIndex), 0);
							progressReset = true;
						} else {
							progressReset = false;
						}
						if (progressReset) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;

				case 19:
					// Delete from cache
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(menuItemIndex);
						if (trackItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(trackItem.uri);
							} else {
								Intent intent = new Intent("net.mivorio.dev130378.app158040.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", trackItem.uri);
								startService(intent);
							}
						}
					}
					handled = true;
					break;

				default:
					break;
			}
		}

		return handled || super.onContextItemSelected(item);
	}

    /**
     * Code 50 is the return from the system write-settings screen. With the right now granted the
     * stored type and row move on to the storage permission step, which clears the pair itself;
     * otherwise the pair is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    requestSoundPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second step of the set-as chain. With storage write permission it calls setTrackAs at once;
     * without it, it asks for the permission, first showing an explanation when the platform says
     * a rationale should be shown. The request code equals the sound type, so
     * onRequestPermissionsResult knows which sound to set.
     */
    private void requestSoundPermission(int type, int menuItemIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = menuItemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored type is used as the request code because this
                                // listener runs later. The dialog's negative button shares this
                                // listener and lands in the default branch, which drops the
                                // pending pair.
                                ActivityCompat.requestPermissions(Radio7726.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }

        } else {

            // Types 1, 2 and 3 map onto the RingtoneManager constants, and the pending pair is
            // cleared since nothing waits any more.
            switch (type) {
                case 1:
                    setTrackAs(menuItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAs(menuItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAs(menuItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Explains the need, then opens the system screen for modifying settings for this package and
     * expects the result under code 50; declining or cancelling clears the pending pair.
     */
    private void requestSettingsPermission(int type, int menuItemIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = menuItemIndex;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev130378.app158040"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Negative positions from the adapter are ignored.
     */
    @Override
	public final void onTrackPlay(int position) {
		if (position >= 0) {
			playTrack(position);
			Analytics.logEvent("Radio", "Play", "Radio7726");
		}
	}

	/**
	 * Routes control taps by view id. Play hands the current list to the service and asks it to
	 * play the list's current index; prev and next go to the service only when it plays this list,
	 * and otherwise just move the local selection. The shuffle and repeat indicators toggle or
	 * cycle the mode and show a toast.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();

			if (viewId == R.id.play) {

				if (audioService != null) {

					// The list is handed to the service before the play intent, whose index is
					// taken from the same list.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
					// With no playlist the index is 0; a list with nothing selected returns -1
					// from getCurrentIndex, and that value is sent as is.
					int currentIndex = 0;
					if (playlist != null) {
						currentIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("net.mivorio.dev130378.app158040.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
					startService(intent);
					Analytics.logEvent("Radio", "Play", "Radio7726");
				}

			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {

                // isPlaylistActive guarantees a non-null audioService for the intent below.
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getActionRewind(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {

                    // The playlist is not playing, so only move the selection and update the UI.
                    playlist.previous();

                    // The whole list redraws because the selection highlight moves between two
                    // rows.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

			} else if (viewId == R.id.next) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getActionSkip(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {

                    // The playlist is not playing, so only move the selection and update the UI.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (viewId == R.id.indicator_shuffle) {

                // Any order other than SEQUENTIAL switches to SEQUENTIAL, so repeated taps
                // alternate between the two orders.
                Playlist.PlaylistOrder order = getPlaylistOrder();

            	if (order == Playlist.PlaylistOrder.SEQUENTIAL) {
					setPlaylistOrder(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            	} else {
                    setPlaylistOrder(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
            } else if (viewId == R.id.indicator_repeat) {

        		// With no playlist the mode is taken as OFF, so the tap selects ONE_TRACK.
        		Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

        		// Each tap on the repeat indicator moves on from the playlist's current mode.
        		switch (repeatMode) {
        			case OFF:
        				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        				break;
        			case ONE_TRACK:
        				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        				break;
        			case ALL_TRACKS:
        				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        				break;
        			default:
        				break;
        		}
            }
        }
	}

	/**
	 * Turns the service's broadcasts into UI changes, but only while the service plays this
	 * screen's list; broadcasts about any other list are dropped. State changes drive the seek
	 * bar, time, buttons and blink, then restart the cache sync and redraw the rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

            if (isPlaylistActive()) {

                if (STATE_CHANGED.equals(action)) {
                    String stateString = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.STATE");
                    intent.getIntExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 0);
                    // valueOf throws for a missing or unknown state name, so each state broadcast
                    // needs a valid STATE extra.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        // Stopped resets the bar and time to zero, shows play and starts the
                        // blink; a real title is blanked, while a no_track placeholder is kept.
                        case Stopped:

                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setTimeCurrent("0:00");

                            updatePlayPauseButtons(false);

                            if (blinker != null) {
                                if (timeCurrentView != null) {
                                    blinker.start();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }

                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Preparing shows the new title and the pause button before audio starts,
                        // stops any blink with the time visible, and zeroes the position.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if (blinker != null && timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setTimeCurrent("0:00");

                            break;
                        // updatePlaybackUi restarts the once-a-second progress loop; the blink
                        // stops with the time left visible.
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);

                            if (blinker != null && timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows play and starts the blink; progressUpdater stops reposting
                        // once isPlaying reports false.
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinker != null) {
                                blinker.start();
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

                } else if (POSITION_CHANGED.equals(action)) {
                    // A position reported by the service moves the bar and time at once instead of
                    // waiting for the next poll; a missing extra counts as 0.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("net.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setTimeCurrent(TimeFormat.format(seekPosition));
                    } else {
                        int seekPosition = intent.getIntExtra("net.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
                        setTimeCurrent(TimeFormat.format(seekPosition));
                    }
                } else if (NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                    String nowPlaying = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track. While stopped, a new text is shown blank
                    // unless the current title is null or already no_track: with title "Song" and
                    // incoming "Other" the title becomes "", but with title no_track it becomes
                    // "Other".
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    nowPlaying = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(nowPlaying);
                } else if ("net.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("net.mivorio.dev130378.app158040.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a broadcast without a message leaves
                    // the title alone.
                    String error = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
		}
	}

	/**
	 * Registered in onStart for the ringtone service's result and error broadcasts, and
	 * unregistered in onStop.
	 */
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
	 * Reacts to the playlist manager. A loaded or expanded list replaces this screen's list and is
	 * passed to the service, a missing saved list starts an expansion, and an expansion error
	 * removes the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev130378.app158040.Radio7726.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                boolean sameList;
                // sameList is decided before the swap, against the old list: true when the service
                // holds no list or one matching the old list, so the service follows the new list
                // only if it was on this screen's list or on nothing.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    sameList = true;
                } else {
                    sameList = false;
                }

                // The new list keeps the screen's current order, read from the old list by
                // getPlaylistOrder, but its repeat mode is reset to OFF.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder order = getPlaylistOrder();

                Playlist playlist = Radio7726_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio7726.this.playlist = playlist;

                    Radio7726.this.playlist.repeatMode = repeatMode;
                    Radio7726.this.playlist.order = order;

                    // The new list has already replaced this.playlist, which syncServicePlaylist
                    // relies on when it compares the service's list with it.
                    syncServicePlaylist(Radio7726.this.playlist);

                    refreshList();
                    // A loaded list is saved again at once, which also stores it as the manager's
                    // current list.
                    savePlaylist();

                    // sameList already implies a non-null service, so no extra check is needed
                    // here.
                    if (sameList) {
                        audioService.setPlaylist(Radio7726.this.playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null) {
                        if (isPlaylistActive()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }

                }
            } else if ("net.mivorio.dev130378.app158040.Radio7726.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved list to load, the list is built afresh from the resource arrays.
                expandPlaylist();
            } else if ("net.mivorio.dev130378.app158040.Radio7726.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean sameList;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    sameList = true;
                } else {
                    sameList = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder order = getPlaylistOrder();

                Playlist playlist = Radio7726_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio7726.this.playlist = playlist;

                    Radio7726.this.playlist.repeatMode = repeatMode;
                    Radio7726.this.playlist.order = order;

                    syncServicePlaylist(Radio7726.this.playlist);

                    refreshList();

                    if (sameList) {
                        audioService.setPlaylist(Radio7726.this.playlist);
                        audioService.playerType = 3;
                    }

                }

                // The spinner is removed even when the manager returned no list.
                hideRefreshing();
            } else if ("net.mivorio.dev130378.app158040.Radio7726.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev130378.app158040.Radio7726.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Only ERROR_EXPANDING has a visible effect; valueOf throws for an unknown
                    // status name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshing();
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
            // The adapter gets the current cache service reference on every cache broadcast, which
            // may be null after the cache binding dropped.
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }
            String action = intent.getAction();
            // A loaded cache index starts a sync so saved flags and playing states match the files
            // and the player.
            if ("net.mivorio.dev130378.app158040.AudioCache.broadcast.LOADED".equals(action)) {
                startCacheSync();
            } else if ("net.mivorio.dev130378.app158040.AudioCache.broadcast.DOWNLOADED".equals(action)
                    && intent.getBooleanExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", false) && playlist != null) {
                // Download and play: the track plays once its download is done.
                int position = playlist.indexOfUri(intent.getStringExtra("net.mivorio.dev130378.app158040.extra.FROM_URI"));
                // A download whose URI is not in this list gives a negative index and is ignored.
                if (position >= 0) {
                    playTrack(position);
                }
            }
        }
    }

    /** Starts a cache sync in place of one that still runs. */
    private void startCacheSync() {
        // Only one sync runs at a time. cancel(true) stops the old one: its loop checks
        // isCancelled and its onPostExecute skips the redraw.
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
        }
        cacheUpdateTask = new CacheUpdateTask();
        // The task reads and writes the activity's fields directly through this reference.
        cacheUpdateTask.activity = this;
        cacheUpdateTask.execute();
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Needs both a service and a list; otherwise nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Because this.playlist is already the new list at the call sites, sameAs compares
                // the service's list with the received one. When the service's list is neither
                // sameAs nor matches the new list, the method returns before handing anything
                // over, so a service playing another list keeps it.
                if (!servicePlaylist.sameAs((Object) playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service list's index is trusted only if its item equals the service's
                    // current item; otherwise that item is searched in the new list, first with
                    // indexOf and then by URI. Example: the service plays uri U at old index 4 and
                    // the new list has U at row 2, so row 2 is selected.
                    int position = servicePlaylist.getCurrentIndex();
                    if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            position = newPlaylist.indexOf(trackItem);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(trackItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    // An item that is not found (-1) leaves the new list's selection unchanged.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The new list takes over the service's playback state, which saveListIndex later
                // stores.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached for a service with no list as well, so such a service receives the new list
            // here.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Asks the manager service to load the saved JSON file, passing maxAge as the allowed age in
     * milliseconds; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        // Start service to load the saved playlist.
        Intent intent = new Intent("net.mivorio.dev130378.app158040.Radio7726.PlaylistManager.action.LOAD", null, this, Radio7726_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio7726_playlist.json");
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The list travels through the manager's static current-playlist slot, set before the SAVE
     * intent, since only the file name goes in the intent.
     */
    private void savePlaylist() {
        // Start service to save the playlist.
        Intent intent = new Intent("net.mivorio.dev130378.app158040.Radio7726.PlaylistManager.action.SAVE", null, this, Radio7726_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio7726_playlist.json");
        Radio7726_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Seeds the manager with a list built without the resource arrays but with this screen's
     * order, repeat off and class name, then sends the array ids so the manager expands the list
     * and saves it afterwards. PLAYLIST_EXPANDED later delivers the result to
     * PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        // Start service to expand playlist.
        Intent intent = new Intent("net.mivorio.dev130378.app158040.Radio7726.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio7726_PlaylistManager.class);
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.cacheKey = "Radio7726/radio_playlist_158040_130378_7726";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.order = getPlaylistOrder();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.className = getClass().getName();
        Radio7726_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        // The arrays are passed as resource ids rather than contents, so the manager reads them
        // itself.
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID", R.array.Radio7726_track_files);
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio7726_track_titles);
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio7726_track_descriptions);
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio7726_track_types);

        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio7726_playlist.json");
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Display the progress indicator if the ActionBar is ready.
        showRefreshing();
    }

    /**
     * Creates the adapter on the first call, with this activity as all three listeners, or hands
     * the new list to the existing adapter, then scrolls to the index saveListIndex stored, 0 if
     * none was stored.
     */
    private void refreshList() {
        if (recyclerView != null) {
            // Initialize or reset the recycler.
            if (recyclerView.getAdapter() ==null) {
                // The adapter receives the cache service reference at creation, which is null when
                // the cache binding has not connected yet.
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio7726));
                ((AudioListAdapter) recyclerView.getAdapter()).setCache(audioCacheService);
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scroll to our position.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A deferred auto-play starts only if the service is stopped, or paused on some other
            // list, and is dropped once both the list and the service exist.
            if (pendingAutoPlay) {
                if (playlist != null && audioService != null) {
                    boolean isActive = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isActive)) {
                        playTrack(0);
                    }
                    pendingAutoPlay = false;
                }
            }
        }
    }

    private Playlist.PlaylistOrder getPlaylistOrder() {
        Playlist.PlaylistOrder order = null;

        // The playlist decides, else the service, else SEQUENTIAL.
        if (order == null) {
            if (playlist != null) {
                order = playlist.order;
            } else {
                // See if the service has a playlist.
                if (audioService != null) {
                    order = audioService.getPlaylistOrder();
                } else {
                    order = Playlist.PlaylistOrder.SEQUENTIAL;
                }
            }
        }
        return order;
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, together with the list's
     * playback state and current index. commit writes synchronously, so the values are stored
     * before onPause returns.
     */
    private void saveListIndex() {
        int listIndex = 0;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Applies the order to the screen's list and to the service's list, which may be different
     * objects, and stores its name under PLAYLIST_MODE in the shared audio preferences file.
     */
    private void setPlaylistOrder(Playlist.PlaylistOrder order, String message) {
        if (playlist != null) {
            playlist.order = order;
        }

        Playlist trackListPlaylist = null;
        if (audioService != null) {
            trackListPlaylist = audioService.getPlaylist();
        }
        if (trackListPlaylist != null) {
            trackListPlaylist.order = order;
        }

        SharedPreferences preferences = getSharedPreferences("net.mivorio.dev130378.app158040.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through setRepeatMode while the screen's list gets the field set
     * directly; the mode name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getSharedPreferences("net.mivorio.dev130378.app158040.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Selects the row in this list, then, when the adapter has an item there and the service is
     * known, hands the list to the service and sends a play intent with the index. If the binding
     * is gone, the same intent is used to bind again, and the UI refresh waits for
     * onServiceConnected.
     */
    private void playTrack(int position) {

        // Update the displayed playlist
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // A null item from the adapter means no play request is sent, though the list's selection
        // has already moved.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {

            // Update the current track selection.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev130378.app158040.extra.TRACK_INDEX", position);
            startService(intent);

            // Force the title view to be looked up and refreshed again.
            trackTitleView = null;

            // When unbound, the play intent itself is reused for bindService, and
            // onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * True only when the service holds a list that matches this screen's; the receiver and the
     * control updates gate on it.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Records the text in statusText even when the view is missing, so it can still be saved and
     * restored.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looks the time view up lazily; while it cannot be found the text is dropped.
     */
    private void setTimeCurrent(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Refreshes the title, time and buttons from the service when it plays this list, and starts
     * the progress loop one second out while it plays. The title is rewritten only while
     * trackTitleView is null, that is after onStop or playTrack cleared it.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaylistActive()) {
            boolean hasTrack = audioService.hasTrack();
            if (hasTrack) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeCurrent(TimeFormat.format(position));
                } else {
                    setTimeCurrent("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }

            } else {
                setTimeCurrent("0:00");
            }

            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
    }

    /**
     * Shows pause while playing this list and play otherwise; a true argument counts as not
     * playing when the service plays another list.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        // Display controls if we are playing the playlist.
        isPlaying = isPlaying && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Empty messages are ignored; the one Toast is created on first use and its text replaced on
     * later calls.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Formats the title followed by "(artist, album, year)" with only the present parts, appends
     * the URI for remote items, and wraps the result in listening_to. Example: title T, artist A,
     * no album, year Y gives "T (A, Y)"; an untitled item uses its URI instead, or "" when it has
     * none.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            nowPlaying = item.title;
            if (nowPlaying != null && nowPlaying.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String recordedOn = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = recordedOn != null && recordedOn.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + recordedOn;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + recordedOn;
                        }
                    } else if (hasYear) {
                        nowPlaying += recordedOn;
                    }
                    nowPlaying += ")";
                }
                // A remote item's URI follows the title after one space.
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                } else {
                    nowPlaying = "";
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Maps the three RingtoneManager types to display names; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundName(int type) {
        String name = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button constant;
     * cancelling the dialog goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);
        AlertDialog onPermissionDialog = builder.create();
        onPermissionDialog.show();
    }

    /**
     * Final step of the set-as chain. It needs mounted external storage, a valid row and a
     * non-live source, and on a device without telephony it refuses only the ringtone type.
     * SetRingtoneService does the work from the item, the playlist folder and the type.
     */
    private void setTrackAs(int menuItemIndex, int soundType) {
        String state = Environment.getExternalStorageState();
        boolean canWrite = false;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            canWrite = true;
        }

        if (canWrite) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(menuItemIndex)) {
                    audioItem = playlist.getItem(menuItemIndex);
                }
                if (audioItem != null) {
                    if (!audioItem.source.isLive()) {
                        boolean canSetIt = false;
                        // Without telephony, notification and alarm sounds are still allowed; the
                        // ringtone shows a toast instead.
                        if (hasTelephony()) {
                            canSetIt = true;
                        } else {
                            if (soundType == RingtoneManager.TYPE_RINGTONE) {
                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            } else {
                                canSetIt = true;
                            }
                        }
                        if (canSetIt) {
                            // Start a service to set the sound.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("net.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("net.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundName(soundType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String error = getString(R.string.unable_to_set_no_external_storage, getSoundName(soundType));
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Before API 23 the settings right comes with installation, so true is returned; from 23 on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canIt = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canIt = Settings.System.canWrite(this);
        }
        return canIt;
    }

    /**
     * A missing TelephonyManager counts as a phone; otherwise any phone type other than NONE does.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True for a non-null URI that differs from lastBad7Html; a null URI counts as not new.
     */
    private boolean isNewBadUrl(String infoUrl) {
        return infoUrl != null && !infoUrl.equals(lastBad7Html);
    }

    /**
     * Checks the cache service's path for the URI on disk; false with no service or an empty URI.
     */
    private boolean isCacheFilePresent(String url) {
        return audioCacheService != null && url != null && url.length() > 0 && new File(audioCacheService.getItemPath(url)).exists();
    }

    /**
     * With -1 the accent becomes the contrast color of the toolbar theme's primary color, and
     * stays as before when the theme attribute is unset; any other value is used as the accent
     * directly. The secondary accent is then derived from the same primary and the accent, and the
     * play, pause and stop icons and the title and time texts are tinted.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getContrastColor(ThemeUtils.getColorPrimary(this, toolbarTheme));
            }
        } else {
            accentColor = color;
        }
        secondaryAccentColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryAccentColor = ThemeUtils.getContrastColor(ThemeUtils.getColorPrimary(this, toolbarTheme), accentColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN replaces the icon's colors with the accent while keeping its shape and
            // transparency.
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(accentColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Replaces the refresh item with an indeterminate progress view. If the menu is not built yet,
     * the request is kept in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshing() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Restores the plain refresh icon and clears any deferred spinner request.
	 */
	private void hideRefreshing() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Called when a lookup finishes. It clears the lookup state at once, then on the main thread
	 * removes the progress dialog, fills the info fields and shows dialog 2. With info present the
	 * title gains the song title after a blank line and trackInfoShoutcast gets status, listener
	 * and bitrate lines; otherwise only the item's title is set.
	 */
	void showTrackInfo(final AudioItem trackItem, final TrackInfo info) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
                @Override
                public final void run() {
					removeDialog(3);
					// info is compared by reference with TrackInfo.empty().
					if (info != null && info != TrackInfo.empty()) {
						String separator = System.getProperty("line.separator");

						String title = trackItem.title;
						if (info.getSongTitle().length() > 0) {
							// Example: item title "Station" and song "Tune" give "Station", two
							// line separators, then "Tune".
							trackInfoTitle = title + separator + separator + info.getSongTitle();
						} else {
							trackInfoTitle = title;
						}

						trackInfoShoutcast =
								(info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + separator +
										getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + separator +
										getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + separator +
										getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + separator +
										getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
					} else {
						trackInfoTitle = trackItem.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackItem.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					// The logged label depends on whether the URI differs from lastBad7Html at
					// this point.
					boolean validUrl = isNewBadUrl(trackItem.uri);
					if (validUrl) {
    					Analytics.logMessage("Radio", "Show Track Info", "Valid 7.html");
					} else {
    					Analytics.logMessage("Radio", "Show Track Info", "Invalid 7.html");
					}
				}
			});
		}
	}

    // Brings the cache state of every playlist item in line with the player and the files on disk.
    final class CacheUpdateTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; the background work reads and writes the
         * activity's list and services through it.
         */
        Radio7726 activity;

        /**
         * Returns whether any cache entry changed. With a player bound it walks every row: clears
         * the saved flag where caching is off or the file is gone, starts queued downloads when
         * auto-download is on, stops entries marked playing or streaming that are not the current
         * item, and marks the current item STREAMING, PLAYING or PAUSED. Without a player only the
         * saved flags are checked.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean active = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, comparing with AudioItem.empty() makes
                    // no row count as current.
                    AudioItem currentItem = active ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop stops early once cancelled, and onPostExecute then skips the
                    // redraw.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String url = trackItem.uri;
                            boolean isCurrent = trackItem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // Example: with caching disabled, a saved entry is unsaved even
                                // when its file exists, because keeping it needs both cacheEnabled
                                // and the file.
                                if (cacheItem.saved && !(cacheEnabled && activity.isCacheFilePresent(url))) {
                                    activity.audioCacheService.setItemSaved(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued entry starts a download without setting changed.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.source.isLive()) {
                                        activity.audioCacheService.download(trackItem.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!active || !isCurrent)) {
                                    // Rows that are no longer current, or belong to a list the
                                    // service is not playing, drop back to STOPPED.
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item is marked on every run, so changed is true whenever
                            // the service is playing or paused on this list, and the rows redraw
                            // each time.
                            if (active && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player there is no current item, so only saved flags are
                    // reconciled with the files on disk.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String url = trackItem.uri;
                            if (activity.audioCacheService.hasItem(url) && activity.audioCacheService.getItem(url).saved
                                    && !(cacheEnabled && activity.isCacheFilePresent(url))) {
                                activity.audioCacheService.setItemSaved(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task or an unchanged cache leaves the list as it is.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
