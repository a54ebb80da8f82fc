/*
 * Shows a list of radio tracks and streams, drives the bound AudioService through its controls,
 * and reflects each item's download and cache state from AudioCacheService. onCreate either builds
 * the playlist straight from resource arrays or asks the Radio10325_PlaylistManager service to
 * load or expand it; PlaylistManagerReceiver then installs the result, passes it to the player
 * through syncPlaylistToService, and fills the RecyclerView through setupAdapter. onStart binds
 * both services and registers four broadcast receivers, and onStop undoes all of it, so player,
 * cache and manager broadcasts only reach the screen between those two calls. Player broadcasts
 * update the title, elapsed time, seek bar and play/pause buttons, and each state change starts a
 * CacheSyncTask that reconciles item cache states with the player. Context menu entries set sounds
 * after a write-settings and storage permission chain, share text, manage downloads, or open a
 * track-info dialog filled by background fetch tasks.
 */
package net.mivorio.dev130378.app158040;

import android.app.Activity;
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

/**
 * Acts as click listener for the control buttons and as the adapter's item-click and context-menu
 * listener; setupAdapter passes this activity for all three roles when it builds the
 * AudioListAdapter.
 */
public class Radio10325 extends MivorioActivity implements View.OnClickListener,
	AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	/**
	 * Taken from the binder in audioConnection; it stays null until the first connection, and
	 * onDestroy clears it, so every use checks for null first.
	 */
	private AudioService audioService;
	/**
	 * Set when cacheConnection connects; while it is null, the download and delete menu actions
	 * start the cache service with an intent instead of calling it directly.
	 */
	private AudioCacheService cacheService;
	/**
	 * The list this screen shows; replaced by load or expand results, or by the service's own
	 * instance when the service already holds a matching list.
	 */
	private Playlist playlist;
	/**
	 * Ringtone request kind (the context menu group 1, 2 or 3) and list position, kept across the
	 * permission dialog, the system permission prompt and the write-settings screen; -1 in either
	 * means nothing is pending.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	/**
	 * Falls back to ThemeColors.getDefault in onCreate; its name is used as the share text when no
	 * track text can be built.
	 */
	int themeIndex = -1;
	/**
	 * Reloaded from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a quick series of mode changes replaces the shown text
	 * rather than queueing several toasts.
	 */
	private android.widget.Toast toast = null;
	private android.widget.TextView trackTitleView;
	private android.widget.TextView timeCurrentView;
	/**
	 * Starting colours only; applyThemeColor overwrites both during onCreate and again when the
	 * toolbar swatch arrives.
	 */
	private int textColor = -536870913;
	private int iconColor = -536870913;
	private int toolbarColor;
	private android.widget.ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private static boolean sFirstRun = true;
	/**
	 * These flags gate the context menu entries and their handlers; with the values set here only
	 * the share and track-info entries are added.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	/**
	 * Flipped on each blinker tick to alternate the elapsed-time text between shown and hidden.
	 */
	private boolean blinkVisible = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private android.widget.SeekBar seekBar;
	/**
	 * serviceBound is true from onServiceConnected until onStop or a disconnect; serviceBinding
	 * stops onStart from issuing a second bind while one is already in flight, and onStop resets
	 * both.
	 */
	private boolean serviceBound = false;
	private boolean cacheServiceBound;
	private boolean serviceBinding = false;
	/**
	 * Shared by every instance of this activity; only isParentReachable reads it.
	 */
	private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();
	/**
	 * playlistExpandable means the resource arrays must go through the manager service, which also
	 * enables saving on stop and reloading on restart; needRefreshAction keeps the refresh menu
	 * entry; progressPending records a spinner request made before the menu existed.
	 */
	private boolean playlistExpandable;
	private boolean needRefreshAction;
	private boolean progressPending;
	/**
	 * True while the track-info dialog (id 2) is up; saved in the bundle so the dialog content
	 * survives recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;

	/**
	 * Text and scroll offset shown by the track-info dialog, written by showTrackInfo and
	 * persisted through onSaveInstanceState.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while the progress dialog (id 3) shows; onPrepareDialog
	 * reads it to choose the fetch task.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info fetch; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * A URL compared in differsFromLastBad; a live item whose URI equals it skips the network
	 * fetch and shows empty info.
	 */
	volatile String lastBadHtml;
	/**
	 * Dropped when the cache service disconnects.
	 */
	private CacheSession pendingTask;
	/**
	 * When true, the next service connection or adapter setup starts track 0 and clears the flag;
	 * onCreate resets it to false.
	 */
	private boolean refreshPending;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * At most one sync is kept here; startCacheSync cancels the previous one before replacing it.
	 */
	private CacheSyncTask cacheSyncTask;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Non-null only while the options menu holds the refresh entry; showProgress and hideProgress
	 * swap its action view.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Created while the activity is constructed on the main thread, so posted runnables from
	 * background fetch callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Screen rotation read once in onCreate.
	 */
	private int displayRotation = -1;

	// Toggles the visibility of the elapsed time text so it blinks while playback is paused
	private Blinker blinker = new Blinker(new Runnable(){
		@Override
		public final void run() {
			if(timeCurrentView != null) {
				// Visibility 0 is VISIBLE and 4 is INVISIBLE, which hides the text but keeps its
				// space, so the layout does not jump on every tick.
				if(blinkVisible) {
					timeCurrentView.setVisibility(0);
				} else {
					timeCurrentView.setVisibility(4);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

    /**
     * True only when the cache service is connected, the URL is non-empty and a file exists at the
     * cache path for it; static so CacheSyncTask can call it with its activity reference.
     */
    private static boolean isSavedFileFor(Radio10325 $activity, String $url) {
		if(!($activity.cacheService != null && $url != null && $url.length() > 0)) return false;
        File $itemFile = new File($activity.cacheService.getItemPath($url));
        return $itemFile.exists();
    }

    private ServiceConnection audioConnection = new ServiceConnection(){
        @Override
        public final void onServiceConnected(ComponentName $name, IBinder $service) {
            // Unwraps the service from the ServiceBinder; the checks below tolerate a null result.
            audioService = (AudioService)((ServiceBinder)$service).serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            // After a reconnect during pause of this playlist, the elapsed time starts blinking
            // again, matching what the Paused broadcast does.
            if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if(blinker != null) blinker.start();
            }
            // Three cases: the service holds a non-empty list matching ours, so we adopt the
            // service's instance and show it, sharing its current index and state; the service
            // holds no list or an empty one, so it gets ours; the service holds some other list,
            // which is left untouched.
            if(playlist != null && audioService != null) {
                Playlist $playlist = audioService.getPlaylist();
                if($playlist != null && $playlist.size() != 0) {
                    if(playlist.matches($playlist)) {
                        playlist = $playlist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter $adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if($adapter != null) $adapter.setPlaylist($playlist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A refresh requested before the service was bound starts from the first track
                // once the connection exists.
                if(refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
        }
        @Override
        public final void onServiceDisconnected(ComponentName $name) {
            // Only the flag is cleared here; the audioService reference itself is cleared in
            // onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection(){
        @Override
        public final void onServiceConnected(ComponentName $name, IBinder $service) {
            cacheService = (AudioCacheService)((ServiceBinder)$service).serviceRef.get();
            cacheServiceBound = true;
            // The cache index named here is what the LOADED broadcast reports on;
            // AudioCacheServiceReceiver then starts a cache sync.
            cacheService.queueFile("Radio10325_cache.dat");
        }
        @Override
        public final void onServiceDisconnected(ComponentName $name) {
            cacheServiceBound = false;
            pendingTask = null;
        }
    };

	/**
	 * Walks the playlist off the UI thread and corrects cache flags and states against the player
	 * and the cache settings; activity must be set before execute, as startCacheSync does, and the
	 * Boolean result says whether the list needs redrawing.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio10325 activity;
		@Override
		protected final Object doInBackground(Object[] $params) {
			boolean $didChange = false;
			if(activity.playlist != null && activity.cacheService != null) {
				// Both settings are read once per run, so a change made mid-run takes effect on
				// the next sync.
				boolean $keepSavedFiles = CacheSettings.isCacheEnabled();
				boolean $autoDownload = CacheSettings.isAutoDownloadEnabled();
				if(activity.audioService != null) {
					// When the service plays another list, nowPlaying is the empty item, so
					// isSameAs is false for every row and no row is treated as the current track.
					boolean $playing = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem $nowPlaying = $playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int $count = activity.playlist.size();
					// The loop also stops between items once the task is cancelled, so a replaced
					// sync ends early.
					for(int $i = 0; $i < $count && !isCancelled(); $i++) {
						AudioItem $item = activity.playlist.getItem($i);
						if($item == null) continue;
						String $url = $item.uri;
						boolean $isPlaying = $item.isSameAs($nowPlaying);
						if(activity.cacheService.hasItem($url)) {
							CacheItem $cache = activity.cacheService.getItem($url);
							// A saved flag is cleared unless saving is enabled and the file really
							// exists; for example with caching turned off every saved item becomes
							// unsaved.
							if($cache.saved && !($keepSavedFiles && Radio10325.isSavedFileFor(activity, $url))) {
								activity.cacheService.setItemSaved($url, false);
								$didChange = true;
							}
							CacheItem.CacheState $cacheState = $cache.state;
							// With auto-download on, a queued item starts downloading if it is
							// downloadable and not live; other states go through the check for
							// stale playing states instead.
							if($autoDownload && $cacheState == CacheItem.CacheState.QUEUED) {
								if($item.isDownloadable() && !$item.source.isLive()) activity.cacheService.download($item.uri, false, false);
							} else {
								// A PLAYING or STREAMING mark left on a row that is not the
								// current track of the playing list is reset to STOPPED.
								if(($cacheState == CacheItem.CacheState.PLAYING || $cacheState == CacheItem.CacheState.STREAMING) && (!$playing || !$isPlaying)) {
									activity.cacheService.setItemStatus($url, CacheItem.CacheState.STOPPED);
									$didChange = true;
								}
							}
						}
						// The current track of the playing list takes STREAMING, PLAYING or PAUSED
						// from the service; when the service is stopped its state is left as is.
						// These branches report a change even if the state was already equal.
						if($playing && $isPlaying) {
							if(activity.audioService.isPlaying()) {
								if(activity.audioService.isStreaming()) {
									activity.cacheService.setItemStatus($url, CacheItem.CacheState.STREAMING);
									$didChange = true;
								} else {
									activity.cacheService.setItemStatus($url, CacheItem.CacheState.PLAYING);
									$didChange = true;
								}
							} else if(activity.audioService.isPaused()) {
								activity.cacheService.setItemStatus($url, CacheItem.CacheState.PAUSED);
								$didChange = true;
							}
						}
					}
				} else {
					// Without a bound player only the saved-flag check runs, since there is no
					// playback state to compare.
					int $count = activity.playlist.size();
					for(int $i = 0; $i < $count && !isCancelled(); $i++) {
						AudioItem $item = activity.playlist.getItem($i);
						if($item == null) continue;
						String $url = $item.uri;
						if(activity.cacheService.hasItem($url)) {
							CacheItem $cache = activity.cacheService.getItem($url);
							if($cache.saved && !($keepSavedFiles && Radio10325.isSavedFileFor(activity, $url))) {
								activity.cacheService.setItemSaved($url, false);
								$didChange = true;
							}
						}
					}
				}
			}
			return new Boolean($didChange);
		}
		@Override
		protected final void onCancelled() {
		}
		@Override
		protected final void onPostExecute(Object $result) {
			boolean $didChange = ((Boolean)$result).booleanValue();
			// The redraw runs on the UI thread and is skipped when nothing changed, when the run
			// was cancelled, or when the view is gone.
			if(!isCancelled() && $didChange && activity.recyclerView != null) {
				RecyclerView.Adapter $adapter = activity.recyclerView.getAdapter();
				if($adapter != null) $adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Asks the manager service to read the saved playlist file, accepting it only if it is no
	 * older than the given age; PlaylistManagerReceiver handles the LOADED answer and expands on
	 * NOT_LOADED.
	 */
	private void loadPlaylist(long $maxage) {
		Intent $intent = new Intent(INTENT_ACTION_LOAD_PLAYLIST, null, this, Radio10325_PlaylistManager.class);
		$intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio10325_playlist.json");
		$intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS", $maxage);
		startService($intent);
	}
	/**
	 * Rebuilds the playlist from the resource arrays through the manager service and shows the
	 * spinner until PLAYLIST_EXPANDED, or an ERROR broadcast with ERROR_EXPANDING, hides it.
	 */
	private void expandPlaylist() {
		Intent $intent = new Intent(INTENT_ACTION_EXPAND_PLAYLIST, null, getApplicationContext(), Radio10325_PlaylistManager.class);
		Playlist.PlaylistExpander $expander = new Playlist.PlaylistExpander(this);
		$expander.cacheKey = "Radio10325/radio_playlist_158040_130378_10325";
		$expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		$expander.order = getPlaylistMode();
		$expander.repeatMode = Playlist.RepeatMode.OFF;
		$expander.className = getClass().getName();
		// The expander result is published through the manager's static slot before the service
		// starts, so the service works on this configuration; the order carries over shuffle, and
		// the receiver restores the old repeat mode over the OFF set here.
		Radio10325_PlaylistManager.setCurrentPlaylist($expander.build());
		$intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID", R.array.Radio10325_track_files);
		$intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio10325_track_titles);
		$intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio10325_track_descriptions);
		$intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio10325_track_types);
		$intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio10325_playlist.json");
		// Asks the service to write the expanded list to the same file loadPlaylist reads, so the
		// receiver does not save after EXPANDED.
		$intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService($intent);
		showProgress();
	}
	/**
	 * The current list travels to the service through the same static slot, not through the
	 * intent.
	 */
	private void savePlaylist() {
		Intent $serviceIntent = new Intent(INTENT_ACTION_SAVE_PLAYLIST, null, this, Radio10325_PlaylistManager.class);
		$serviceIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio10325_playlist.json");
		Radio10325_PlaylistManager.setCurrentPlaylist(playlist);
		startService($serviceIntent);
	}
	/**
	 * Before onCreateOptionsMenu has found the refresh entry there is nothing to animate, so the
	 * request is remembered and replayed once the menu exists.
	 */
	private void showProgress() {
		if(refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}
	private void hideProgress() {
		if(refreshMenuItem != null) MenuItemCompat.setActionView(refreshMenuItem, (View)null);
		progressPending = false;
	}
    @Override
    public void onCreate(android.os.Bundle $state) {
        super.onCreate($state);
        setToolbarTitle(R.string.Radio10325_activity_title);
        android.view.ViewStub $stub = (android.view.ViewStub)findViewById(R.id.music_controls);
        if($stub != null) {
            $stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, which leaves the inflated root's own id in place instead of
            // replacing it.
            $stub.setInflatedId(-1);
            android.view.View $inflated = $stub.inflate();
            if($inflated == null) $stub.setVisibility(8);
        }
        // Buttons are looked up once and routed to onClick; updatePlayPauseButtons repeats the
        // lookup if a field is still null.
        if(playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null) playButton.setOnClickListener(this);
        if(pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null) pauseButton.setOnClickListener(this);
        if(stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
		if(stopButton != null) stopButton.setOnClickListener(this);
		// The layout must provide this RecyclerView; later code calls it without null checks.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if(themeIndex == -1) themeIndex = ThemeColors.getDefault(this);
		boolean $needLoadIcon = false;
		// $needLoadIcon is true when the track-info dialog or an info fetch was active before
		// recreation, which forces a fresh playlist load below.
		if($state != null) {
			showingTrackInfo = $state.getBoolean("ShowingTrackInfo");
			lastBadHtml = $state.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)$state.getParcelable("GettingTrackInfo");
			$needLoadIcon = showingTrackInfo;
			if(pendingTrackItem != null) $needLoadIcon = true;
			trackInfoTitle = $state.getString("TrackInfoTitle");
			trackInfoAlbum = $state.getString("TrackInfoAlbum");
			trackInfoArtist = $state.getString("TrackInfoArtist");
			trackInfoYear = $state.getString("TrackInfoYear");
			trackInfoShoutcast = $state.getString("TrackInfoShoutcast");
			trackInfoDescription = $state.getString("TrackInfoDescription");
			trackInfoScrollY = $state.getInt("TrackInfoScrollY", 0);
			// The saved title is shown at once, before the service reconnects and reports its own
			// text.
			statusText = $state.getString("StatusText");
			if(statusText != null) setTrackTitle(statusText);
			progressPending = $state.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = $state.getBoolean("NeedRefreshAction");
			playlistExpandable = $state.getBoolean("PlaylistIsExpandable");
		}
		// A refresh request never survives recreation.
		refreshPending = false;
		// If no expansion is running: an expandable playlist is loaded from its file with a
		// 24-hour limit (86,400,000 ms), or with 0 when track info was active; otherwise the list
		// is built from the resource arrays right here and shown immediately.
		if(!Radio10325_PlaylistManager.isExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio10325_track_types, R.array.Radio10325_track_files);
			if(playlistExpandable) {
				needRefreshAction = true;
				long $maxAge = 86400000L;
				if(showingTrackInfo || $needLoadIcon) $maxAge = 0L;
				loadPlaylist($maxAge);
			} else {
				Playlist.PlaylistExpander $expander = new Playlist.PlaylistExpander(this);
				$expander.cacheKey = "Radio10325/radio_playlist_158040_130378_10325";
				Playlist.PlaylistExpander $resourceExpander = $expander.withResources(this, R.array.Radio10325_track_files, R.array.Radio10325_track_titles, R.array.Radio10325_track_descriptions, R.array.Radio10325_track_types);
				$resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				$resourceExpander.order = getPlaylistMode();
				$resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				$resourceExpander.className = getClass().getName();
				playlist = $resourceExpander.build();
				setupAdapter();
			}
		} else {
			// An expansion is already running, for example across a rotation, so no new request
			// starts; flags come from the bundle when restoring and are recomputed on a fresh
			// start, and the result arrives through the receiver registered in onStart.
			if($state == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio10325_track_types, R.array.Radio10325_track_files);
				needRefreshAction = playlistExpandable;
			}
			if(Radio10325_PlaylistManager.isLoadingOrExpanding(this)) showProgress();
		}
        // Volume keys adjust the music stream while this screen has focus.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout $adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.showContentAd(this, $adLayout, AdConfig.Placement.CONTENT, false);
        Display $display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if($display != null) displayRotation = $display.getRotation();
		// -1 makes applyThemeColor derive the control colour from the toolbar theme.
		applyThemeColor(-1);
	}
    /**
     * Supplies the layout the base activity inflates before onCreate looks up views in it.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    @Override
    protected void onStart() {
        super.onStart();
		streamType = PodcastPreferences.getDefaultPlayMode(this);
        // The serviceBinding guard keeps onStart from binding twice when a bind started by
        // playTrack or an earlier onStart has not connected yet.
        if(!serviceBound) {
			if(!serviceBinding) {
				serviceBinding = true;
				Intent $binderIntent = new Intent(INTENT_ACTION_BIND_SERVICE, null, this, AudioService.class);
				$binderIntent.putExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
				bindService($binderIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
        }
        // The cache service is bound while the screen shows; it loads the screen's cache index.
        bindService(new Intent("net.mivorio.dev130378.app158040.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is registered only while its field is null and onStop nulls it again, so a
        // start/stop cycle registers and unregisters exactly once.
        if(cacheReceiver == null) {
            IntentFilter $filter = new IntentFilter("net.mivorio.dev130378.app158040.AudioCache.broadcast.LOADED");
            $filter.addAction("net.mivorio.dev130378.app158040.AudioCache.broadcast.STATUS_CHANGE");
            $filter.addAction("net.mivorio.dev130378.app158040.AudioCache.broadcast.DOWNLOADED");
            $filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, $filter);
        }
        if(audioServiceReceiver == null) {
            IntentFilter $filter = new IntentFilter("net.mivorio.dev130378.app158040.broadcast.STATE_CHANGED");
            $filter.addAction("net.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED");
            $filter.addAction("net.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED");
            $filter.addAction("net.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED");
            $filter.addAction("net.mivorio.dev130378.app158040.broadcast.ERROR");
            $filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) registerReceiver(audioServiceReceiver, $filter);
        }
        if(ringtoneReceiver == null) {
            IntentFilter $filter = new IntentFilter("net.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET");
            $filter.addAction("net.mivorio.dev130378.app158040.SetRingtoneService.ERROR");
            $filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) registerReceiver(ringtoneReceiver, $filter);
        }
        if(playlistReceiver == null) {
            IntentFilter $filter = new IntentFilter("net.mivorio.dev130378.app158040.Radio10325.PlaylistManager.broadcast.PLAYLIST_LOADED");
            $filter.addAction("net.mivorio.dev130378.app158040.Radio10325.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			$filter.addAction("net.mivorio.dev130378.app158040.Radio10325.PlaylistManager.broadcast.PLAYLIST_SAVED");
			$filter.addAction("net.mivorio.dev130378.app158040.Radio10325.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            $filter.addAction("net.mivorio.dev130378.app158040.Radio10325.PlaylistManager.broadcast.ERROR");
            $filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) registerReceiver(playlistReceiver, $filter);
        }
        // Uses any audioService reference left from an earlier connection; onServiceConnected
        // calls it again once the new binding is ready.
        updateNowPlaying();
	}
	@Override
	protected void onUserLeaveHint() {
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		// Non-expandable playlists come from resources and need no reload on return.
		if(!playlistExpandable) return;
		AdHelper.refresh();
		// The manager's last status decides the work: EXPANDED rebuilds from resources, SAVED
		// reloads the file with a 24-hour limit, and any other status leaves the list as is.
		PlaylistStatus $playlistStatus = Radio10325_PlaylistManager.readStatus(this);
		if($playlistStatus == PlaylistStatus.EXPANDED) {
			expandPlaylist();
		} else if($playlistStatus == PlaylistStatus.SAVED) {
			long $maxage = 86400000L;
			loadPlaylist($maxage);
		}
	}
	/**
	 * Last text passed to setTrackTitle, saved with the instance state and compared with the
	 * no_track string when playback stops.
	 */
	private String statusText;
	@Override
	public void onSaveInstanceState(android.os.Bundle $state) {
		super.onSaveInstanceState($state);
		// The pending item is only stored when a fetch is running, so onCreate can tell whether to
		// resume it.
		if(pendingTrackItem != null) $state.putParcelable("GettingTrackInfo", pendingTrackItem);
		$state.putString("LastBad7Html", lastBadHtml);
		$state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view at save time, since the field is
		// otherwise only set when the dialog is filled.
		if(showingTrackInfo && trackInfoView != null) {
			View $sv = trackInfoView.findViewById(R.id.scrollview);
			if($sv != null) {
				trackInfoScrollY = $sv.getScrollY();
				$state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		$state.putString("TrackInfoTitle", trackInfoTitle);
		$state.putString("TrackInfoAlbum", trackInfoAlbum);
		$state.putString("TrackInfoArtist", trackInfoArtist);
		$state.putString("TrackInfoYear", trackInfoYear);
		$state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		$state.putString("TrackInfoDescription", trackInfoDescription);
		$state.putBoolean("StartProgressWhenActionReady", progressPending);
		$state.putBoolean("NeedRefreshAction", needRefreshAction);
		$state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		$state.putString("StatusText", statusText);
	}
	@Override
	protected void onRestoreInstanceState(Bundle $state) {
		super.onRestoreInstanceState($state);
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change; onPause clears the flag again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Stores the list scroll position and playback info on every pause, so setupAdapter can
		// restore the position later.
		saveListIndex();
		retainingInstance = false;
	}
	@Override
	protected void onStop() {
		super.onStop();
		// Writes the list back to file unless the manager is already saving or expanding it.
		if(playlistExpandable && !Radio10325_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
		// Cancelling here keeps a running sync from touching the adapter after the screen stops.
		if(cacheSyncTask != null) { cacheSyncTask.cancel(true); cacheSyncTask = null; }
		if(serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		unbindService(cacheConnection);
		cacheServiceBound = false;
		if(cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if(audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are dropped so they are looked up again after a restart; a null
		// trackTitleView also lets updateNowPlaying put the player's title back.
		trackTitleView = null;
		seekBar = null;
		hideProgress();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A running fetch would otherwise call back into a destroyed activity.
		if(trackInfoTask != null) { trackInfoTask.cancel(true); trackInfoTask = null; }
		pendingTrackItem = null;
		audioService = null;
	}
	@Override
	protected void onActivityResult(int $requestCode, int $resultCode, Intent $data) {
		// 50 is the request code used when opening the write-settings screen; once the permission
		// is granted, the remembered request continues with the storage permission step, otherwise
		// it is forgotten.
		if($requestCode == 50) {
			if(canWriteSettings()) {
				if(pendingType != -1 && pendingIndex != -1) requestStoragePermission(pendingType, pendingIndex);
			} else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult($requestCode, $resultCode, $data);
	}
	@Override
	public void onRequestPermissionsResult(int $requestCode, String[] $permissions, int[] $grantResults) {
		switch($requestCode) {
			case 1: {
				// Request codes 1, 2 and 3 are the menu group numbers passed by
				// requestStoragePermission; they map to sound types 1, 2 and 4, with pendingIndex
				// still holding the row position.
				if(($grantResults.length > 0) && ($grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtone(pendingIndex, 1);
				}
				break;
			}
			case 2: {
				if(($grantResults.length > 0) && ($grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtone(pendingIndex, 2);
				}
				break;
			}
			case 3: {
				if(($grantResults.length > 0) && ($grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtone(pendingIndex, 4);
				}
				break;
			}
			default: { super.onRequestPermissionsResult($requestCode, $permissions, $grantResults); break; }
		}
		// The pending request is cleared after every result, granted or not, including codes
		// handled by the base class.
		pendingType = -1;
		pendingIndex = -1;
	}
	private static final String INTENT_ACTION_BIND_SERVICE = "net.mivorio.dev130378.app158040.audio.action.START";
    private static final String INTENT_ACTION_EXPAND_PLAYLIST = "net.mivorio.dev130378.app158040.Radio10325.PlaylistManager.action.EXPAND";
	private static final String INTENT_ACTION_LOAD_PLAYLIST = "net.mivorio.dev130378.app158040.Radio10325.PlaylistManager.action.LOAD";
	private static final String INTENT_ACTION_SAVE_PLAYLIST = "net.mivorio.dev130378.app158040.Radio10325.PlaylistManager.action.SAVE";
	private static final String PREF_AUDIO_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_AUDIO_REPEAT_MODE = "REPEAT_MODE";
	private Playlist.PlaylistOrder getPlaylistMode() {
		Playlist.PlaylistOrder $order = null;
		// $order starts null, so the fallback chain runs each time: the playlist's own order, then
		// the service's, then SEQUENTIAL.
		if($order == null) {
			if(playlist != null) $order = playlist.order;
			else if(audioService != null) $order = audioService.getPlaylistOrder();
			else $order = Playlist.PlaylistOrder.SEQUENTIAL;
		}
		return $order;
	}
	private Playlist.RepeatMode getRepeatMode() {
		if(playlist != null && playlist.repeatMode != null) return playlist.repeatMode;
		return Playlist.RepeatMode.OFF;
	}
	private boolean isPlayingThisPlaylist() {
		boolean $thislist = audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
		return $thislist;
	}
	private void updateNowPlaying() {
		// Nothing is updated unless the bound service is playing this screen's playlist.
		if(audioService != null && isPlayingThisPlaylist()) {
			if(audioService.hasTrack()) {
				// The title is only written when the view is not cached, which onStop and
				// playTrack arrange by nulling the field.
				if(trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
				int $seekPosition = audioService.getPosition();
				// A position of -1 means the player has none yet, shown as 0:00.
				if($seekPosition != -1) {
					setTimeText(TimeFormat.format($seekPosition));
				} else {
					setTimeText("0:00");
				}
				// Starts the once-a-second progress loop; progressUpdater keeps rescheduling
				// itself while playback continues.
				if(audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	private void updatePlayPauseButtons(boolean $isActive) {
		// A playing service counts as active only for this screen's playlist, so another list's
		// playback shows the play button here.
		if($isActive) $isActive = isPlayingThisPlaylist();
		if(playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null) {
			// 8 is GONE and 0 is VISIBLE: exactly one of play and pause shows, pause while active.
			if($isActive) playButton.setVisibility(8);
			else playButton.setVisibility(0);
		}
		if(pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null) {
			if($isActive) pauseButton.setVisibility(0);
			else pauseButton.setVisibility(8);
		}
	}
	private void playTrack(int $index) {
		// The playlist's current index moves even if the item lookup below fails.
		if(playlist != null) playlist.setCurrentIndex($index);
		AudioListAdapter $adapter = (AudioListAdapter)(recyclerView.getAdapter());
		AudioItem $item = $adapter != null ? (AudioItem)$adapter.getItem($index) : null;
		// Without an adapter row or a bound service nothing is played.
		if($item == null || audioService == null) return;
		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		audioService.setAutoPlay(false);
		// The play intent goes through startService so playback outlives the binding; the index
		// extra selects the track within the playlist just handed over.
		Intent $playAudio = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
		$playAudio.putExtra("net.mivorio.dev130378.app158040.extra.TRACK_INDEX", $index);
		startService($playAudio);
		// Forces updateNowPlaying to rewrite the title for the new track.
		trackTitleView = null;
		// When not yet bound, binding with the same intent leads to onServiceConnected, which
		// refreshes the display.
		if(!serviceBound) {
			serviceBinding = true;
			bindService($playAudio, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateNowPlaying();
		}
	}
	private void setTrackTitle(String $title) {
		// statusText is kept even if the view is missing, so a later save still carries the text.
		statusText = $title;
		if(trackTitleView == null) trackTitleView = (android.widget.TextView)findViewById(R.id.track_title);
		if(trackTitleView != null) trackTitleView.setText($title);
	}
	private void setTimeText(String $time) {
		if(timeCurrentView == null) timeCurrentView = (android.widget.TextView)findViewById(R.id.time_current);
		if(timeCurrentView != null) timeCurrentView.setText($time);
	}
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(audioService != null) {
                // The seek bar is looked up again after a restart, as the Stopped state does.
                if(seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                if(seekBar != null) {
                    // SeekBar clamps a -1 progress to its minimum, so an unknown position shows as
                    // the start.
                    int $seekPosition = audioService.getPosition();
                    if($seekPosition != -1) {
                        seekBar.setProgress($seekPosition);
                        setTimeText(TimeFormat.format($seekPosition));
                    } else {
                        seekBar.setProgress($seekPosition);
                        setTimeText("0:00");
                    }
                    // The loop ends by itself when playback stops; updateNowPlaying or a Playing
                    // broadcast starts it again.
                    if(audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
                } else {
                    int $seekPosition = audioService.getPosition();
                    if($seekPosition != -1) {
                        setTimeText(TimeFormat.format($seekPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if(audioService.isPlaying()) timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
	@Override
	public void onClick(android.view.View $v) {
        if($v == null) return;
        int $id = $v.getId();
        // Play hands this playlist to the service and starts from the playlist's current index, or
        // 0 without a playlist.
        if($id == R.id.play) {
            if(audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
                Intent $playAudio = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                $playAudio.putExtra("net.mivorio.dev130378.app158040.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				$playAudio.putExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
                startService($playAudio);
				Analytics.logEvent("Radio", "Play", "Radio10325");
            }
        } else if($id == R.id.pause) {
            if(audioService != null) {
                Intent $playAudio = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                startService($playAudio);
            }
        } else if($id == R.id.stop) {
            if(audioService != null) {
                Intent $playAudio = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                startService($playAudio);
            }
        } else if($id == R.id.prev) {
            // When the service plays this list it moves tracks itself; otherwise only the list's
            // own current index moves and the rows redraw to mark it.
            if(isPlayingThisPlaylist()) {
                Intent $playAudio = new Intent(audioService.getActionRewind(), null, this, audioService.getClass());
                startService($playAudio);
            } else if(playlist != null) {
                playlist.previous();
                RecyclerView.Adapter $adapter = recyclerView.getAdapter();
                if($adapter != null) $adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if($id == R.id.next) {
            if(isPlayingThisPlaylist()) {
                Intent $playAudio = new Intent(audioService.getActionSkip(), null, this, audioService.getClass());
                startService($playAudio);
            } else if(playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter $adapter = recyclerView.getAdapter();
                if($adapter != null) $adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if($id == R.id.indicator_shuffle) {
            // Shuffle toggles between SHUFFLE and SEQUENTIAL; repeat cycles OFF to ONE_TRACK to
            // ALL_TRACKS and back to OFF, each with a toast.
            if(getPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if($id == R.id.indicator_repeat) {
            Playlist.RepeatMode $repeatMode = getRepeatMode();
            switch($repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context $context, android.content.Intent $broadcastIntent) {
            String $action = $broadcastIntent.getAction();
            // Broadcasts are ignored while the service plays some other playlist.
            if(!isPlayingThisPlaylist()) return;
            if("net.mivorio.dev130378.app158040.broadcast.STATE_CHANGED".equals($action)) {
                String $state = $broadcastIntent.getStringExtra("net.mivorio.dev130378.app158040.extra.STATE");
                $broadcastIntent.getIntExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or is not a PlaybackState name.
                switch(AudioService.PlaybackState.valueOf($state)) {
                    case Preparing: {
                        // Preparing shows the new title and the pause button, stops blinking and
                        // resets the seek bar and time to zero.
                        if(audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if(blinker != null && timeCurrentView != null) { blinker.stop(); timeCurrentView.setVisibility(0); }
                        if(seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    }
                    // Playing goes through updateNowPlaying, which also restarts the progress
                    // loop.
                    case Playing: {
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if(blinker != null && timeCurrentView != null) { blinker.stop(); timeCurrentView.setVisibility(0); }
                        break;
                    }
                    // Paused shows the play button and starts blinking the elapsed time.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if(blinker != null) blinker.start();
                        break;
                    }
                    case Stopped: {
                        if(seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if(seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if(blinker != null && timeCurrentView != null) { blinker.stop(); timeCurrentView.setVisibility(0); }
                        // The title is blanked on stop unless it already shows the no_track text,
                        // which stays visible.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
                        break;
                    }
                    default:
                        break;
                }
                // The current track's cache state follows the player.
                startCacheSync();
                // Rows also show play state, so every state change redraws the list.
                RecyclerView.Adapter $adapter = recyclerView.getAdapter();
                if($adapter != null) $adapter.notifyDataSetChanged();
            } else if("net.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED".equals($action)) {
                if(seekBar != null) {
					int $seekPosition = $broadcastIntent.getIntExtra("net.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
					seekBar.setProgress($seekPosition);
                    setTimeText(TimeFormat.format($seekPosition));
                } else {
					int $seekPosition = $broadcastIntent.getIntExtra("net.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormat.format($seekPosition));
                }
            } else if("net.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED".equals($action)) {
                String $text = $broadcastIntent.getStringExtra("net.mivorio.dev130378.app158040.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string; while stopped, a new text is replaced
                // by an empty one unless the current title is no_track, so for example a stopped
                // player showing an old track name clears it.
                if($text == null || $text.length() == 0) {
                    $text = getString(R.string.no_track);
                } else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if(statusText != null && !statusText.equals(getString(R.string.no_track))) $text = "";
                }
                setTrackTitle($text);
            } else if(!"net.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED".equals($action)
                    && "net.mivorio.dev130378.app158040.broadcast.ERROR".equals($action)) {
                // Only ERROR broadcasts reach here; TRACK_CHANGED is excluded and handled by
                // nothing.
                String $error = $broadcastIntent.getStringExtra("net.mivorio.dev130378.app158040.extra.ERROR_MESSAGE");
                if($error != null) setTrackTitle($error);
            }
        }
    }
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(android.content.Context $context, android.content.Intent $broadcastIntent) {
			// The rows show the cache state of their items, so each change of the cache redraws them.
			AudioListAdapter $adapter = (recyclerView != null) ? (AudioListAdapter)recyclerView.getAdapter() : null;
			// The adapter is handed the current cache service on every cache broadcast, which
			// covers the case where the adapter was built before the service connected.
			if($adapter != null) $adapter.setCache(cacheService);
			String $action = $broadcastIntent.getAction();
			if("net.mivorio.dev130378.app158040.AudioCache.broadcast.LOADED".equals($action)) {
				startCacheSync();
			} else if("net.mivorio.dev130378.app158040.AudioCache.broadcast.DOWNLOADED".equals($action)
					&& $broadcastIntent.getBooleanExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", false) && playlist != null) {
				// Download and play: the track plays once its download is done.
				int $position = playlist.indexOfUri($broadcastIntent.getStringExtra("net.mivorio.dev130378.app158040.extra.FROM_URI"));
				// A URI not in this playlist gives -1 and is ignored.
				if($position >= 0) playTrack($position);
			}
		}
	}
	private AudioCacheServiceReceiver cacheReceiver;
	/** Starts a cache sync in place of one that still runs. */
	private void startCacheSync() {
		// Cancelled tasks skip onPostExecute, so only the newest sync can redraw the list.
		if(cacheSyncTask != null) cacheSyncTask.cancel(true);
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(android.content.Context $context, android.content.Intent $broadcastIntent) {
			String $action = $broadcastIntent.getAction();
			if(!"net.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET".equals($action)) {
				"net.mivorio.dev130378.app158040.SetRingtoneService.ERROR".equals($action);
			}
		}
		public SetRingtoneReceiver() {
		}
	}
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context $context, android.content.Intent $broadcastIntent) {
            String $action = $broadcastIntent.getAction();
            if("net.mivorio.dev130378.app158040.Radio10325.PlaylistManager.broadcast.PLAYLIST_LOADED".equals($action)) {
                // True when the service is bound and either holds no playlist or holds one
                // matching the list being replaced.
                boolean $nowPlaying = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
                // Repeat mode and order are read from the old list before it is replaced, so user
                // choices carry over to the loaded one.
                Playlist.RepeatMode $repeatMode = getRepeatMode();
                Playlist.PlaylistOrder $order = getPlaylistMode();
                // The manager's static slot holds the loaded list; if it is empty the screen keeps
                // its current list.
                Playlist $tempList = Radio10325_PlaylistManager.getCurrentPlaylist();
				if($tempList != null) {
					playlist = $tempList;
					playlist.repeatMode = $repeatMode;
					playlist.order = $order;
					// Called after the field is replaced, so the helper compares the service's
					// list with the new one.
					syncPlaylistToService(Radio10325.this, playlist);
					setupAdapter();
                    // Writes the loaded list back so the file matches what is shown.
                    savePlaylist();
					if($nowPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlaying();
					// The blinking is restarted as in onServiceConnected, since the play state may
					// belong to the new list.
					if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if(blinker != null) blinker.start();
					}
				}
			} else if("net.mivorio.dev130378.app158040.Radio10325.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals($action)) {
				// No usable saved list, so the playlist is rebuilt from the resource arrays.
				expandPlaylist();
			} else if("net.mivorio.dev130378.app158040.Radio10325.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals($action)) {
				// Same install steps as the load case, except no save here because the expand
				// request asked the manager to save afterwards.
				boolean $nowPlaying = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode $repeatMode = getRepeatMode();
				Playlist.PlaylistOrder $order = getPlaylistMode();
				Playlist $tempList = Radio10325_PlaylistManager.getCurrentPlaylist();
				if($tempList != null) {
					playlist = $tempList;
					playlist.repeatMode = $repeatMode;
					playlist.order = $order;
					syncPlaylistToService(Radio10325.this, playlist);
					setupAdapter();
					if($nowPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner goes away whether or not a list was delivered.
				hideProgress();
			} else if(!"net.mivorio.dev130378.app158040.Radio10325.PlaylistManager.broadcast.PLAYLIST_SAVED".equals($action)
					&& "net.mivorio.dev130378.app158040.Radio10325.PlaylistManager.broadcast.ERROR".equals($action)) {
				// Of the ERROR broadcasts only ERROR_EXPANDING hides the spinner; valueOf throws
				// on a status name not in PlaylistStatus.
				String $msgStatus = $broadcastIntent.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS");
				if($msgStatus != null) {
					PlaylistStatus $status = PlaylistStatus.valueOf($msgStatus);
					if($status == PlaylistStatus.ERROR_EXPANDING) hideProgress();
				}
			}
        }
		public PlaylistManagerReceiver() {
		}
	}
	private void setupAdapter() {
		if(recyclerView != null) {
			RecyclerView.Adapter $adapter = recyclerView.getAdapter();
			// The adapter is created once with this activity as all three listeners; later calls
			// only swap the playlist so the scroll state survives.
			if($adapter == null) {
				$adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio10325);
				((AudioListAdapter)$adapter).setCache(cacheService);
				recyclerView.setAdapter($adapter);
			} else {
				AudioListAdapter $audioListAdapter = (AudioListAdapter)$adapter;
				if($audioListAdapter != null) $audioListAdapter.setPlaylist(playlist);
			}
			// The scroll position comes from the activity's own preferences, written by
			// saveListIndex.
			SharedPreferences $prefs = getPreferences(Activity.MODE_PRIVATE);
			if($prefs != null) {
				int $listIndex = $prefs.getInt("listIndex", 0);
				if(layoutManager != null) layoutManager.scrollToPosition($listIndex);
			}
			// A pending refresh starts the first track when the player is stopped, or paused on
			// some other list, and is then cleared either way.
			if(refreshPending && playlist != null && audioService != null) {
				boolean $nowPlaying = playlist.matches(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !$nowPlaying)) playTrack(0);
				refreshPending = false;
			}
		}
	}
    private static void syncPlaylistToService(Radio10325 $activity, Playlist $newPlaylist) {
        // Without a bound service or a list there is nothing to hand over.
        if($activity.audioService == null || $newPlaylist == null) return;
        Playlist $audioServicePlaylist = $activity.audioService.getPlaylist();
        // Keeps the service on the same track when its list is swapped for a matching one; if the
        // service holds no list, the new list is simply handed over.
        if($audioServicePlaylist != null) {
            Playlist.prepare();
            // Both callers have already stored the new list in the playlist field, so this
            // compares the service's list with the new one.
            if(!$audioServicePlaylist.sameAs((Object)$activity.playlist)) {
                // If the service plays a list that matches neither, the service is left alone.
                if(!$audioServicePlaylist.matches($newPlaylist)) return;
                int $trackIndex = $audioServicePlaylist.getCurrentIndex();
                // The service's own index is reused when it still points at the playing item; for
                // example index 3 holding the current item sets index 3 in the new list. Otherwise
                // the item is looked up in the new list, first as an item, then by its URI.
                if($trackIndex == -1 || !AudioItem.areSame($audioServicePlaylist.getItem($trackIndex), $activity.audioService.getCurrentItem())) {
                    AudioItem $currentItem = $activity.audioService.getCurrentItem();
                    if($currentItem != null) {
                        $trackIndex = $newPlaylist.indexOf($currentItem);
                        if($trackIndex == -1) $trackIndex = $newPlaylist.indexOfUri($currentItem.uri);
                    } else $trackIndex = -1;
                }
                // An index of -1 or one past the new list's end is not applied.
                if($newPlaylist.isValidIndex($trackIndex)) $newPlaylist.setCurrentIndex($trackIndex);
            }
            // The playback state is copied so the new list reports the same play state as the
            // service.
            $newPlaylist.playbackState = $activity.audioService.getState();
        }
        $activity.audioService.setPlaylist($newPlaylist);
        $activity.audioService.playerType = 3;
    }
	private void saveListIndex() {
		if(layoutManager != null) {
			// -1 means no row is fully visible, stored as 0.
			int $index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if($index == -1) $index = 0;
			SharedPreferences $prefs = getPreferences(Activity.MODE_PRIVATE);
			if($prefs != null) {
				SharedPreferences.Editor $editor = $prefs.edit();
				if($editor != null) {
					$editor.putInt("listIndex", $index);
					if(playlist != null) {
						// Also stores the playback state name and current index alongside the
						// scroll position; commit writes synchronously.
						$editor.putString("playerState", playlist.playbackState.name());
						$editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					$editor.commit();
				}
			}
		}
	}
	private void requestStoragePermission(int $type, int $index) {
		pendingType = $type;
		pendingIndex = $index;
		// If storage access is already granted the sound is set at once and the pending request
		// cleared; otherwise the request waits for the permission result.
		int $permissionCheck = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
		if($permissionCheck == PackageManager.PERMISSION_GRANTED) {
			// Menu groups 1, 2, 3 become sound types 1, 2, 4, matching the names in
			// getRingtoneTypeName.
			switch($type) {
				case 1: startSetRingtone($index, 1); break;
				case 2: startSetRingtone($index, 2); break;
				case 3: startSetRingtone($index, 4); break;
				default: break;
			}
			pendingType = -1;
			pendingIndex = -1;
			return;
		}
		if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
			showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){
				@Override
				public final void onClick(DialogInterface $dialog, int $which) {
					// -1 is the positive button; the menu group doubles as the permission request
					// code that onRequestPermissionsResult maps back.
					if($which == -1) {
						ActivityCompat.requestPermissions(Radio10325.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
					} else {
						pendingType = -1;
						pendingIndex = -1;
					}
				}
			}, new DialogInterface.OnCancelListener(){
				@Override
				public final void onCancel(DialogInterface $dialog) {
					pendingType = -1;
					pendingIndex = -1;
				}
			});
		} else {
			// The request code is the menu group, the same code the rationale dialog uses.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, $type);
		}
	}
	private boolean canWriteSettings() {
		// Before API 23 apps needed no runtime grant to write system settings, so the check
		// passes.
		if(Build.VERSION.SDK_INT >= 23) return Settings.System.canWrite(this);
		else return true;
	}
	private boolean hasPhoneRadio() {
		TelephonyManager $tm = (TelephonyManager)getSystemService("phone");
		// 0 is PHONE_TYPE_NONE; a device with no telephony service at all is treated as having a
		// phone radio.
		return $tm == null || $tm.getPhoneType() != 0;
	}
	private void requestWriteSettingsPermission(int $type, int $index) {
		pendingType = $type;
		pendingIndex = $index;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){
			@Override
			public final void onClick(DialogInterface $dialog, int $which) {
				if($which == -1) {
					// Opens the system screen for this package's write-settings grant;
					// onActivityResult sees request code 50 and continues.
					Intent $intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					$intent.setData(Uri.parse("package:net.mivorio.dev130378.app158040"));
					startActivityForResult($intent, 50);
				} else {
					pendingType = -1;
					pendingIndex = -1;
				}
			}
		}, new DialogInterface.OnCancelListener(){
			@Override
			public final void onCancel(DialogInterface $dialog) {
				pendingType = -1;
				pendingIndex = -1;
			}
		});
	}
	private void showPermissionDialog(String $msg, DialogInterface.OnClickListener $buttonClickListener, DialogInterface.OnCancelListener $cancelListener) {
		AlertDialog.Builder $builder = new AlertDialog.Builder(this);
		// Both buttons share one listener, which tells them apart by the which argument; back
		// press or outside touch goes to the cancel listener.
		AlertDialog $alert = $builder.setMessage($msg).setPositiveButton(android.R.string.ok, $buttonClickListener).setNegativeButton(android.R.string.cancel, $buttonClickListener).setOnCancelListener($cancelListener).create();
		$alert.show();
	}
	private void startSetRingtone(int $index, int $type) {
		// Checks in order: mounted external storage, a playlist, a valid index with an item, a
		// non-live item, and a phone radio for type 1; the first failure shows a toast and nothing
		// is started.
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem $item = null;
			if(playlist != null) {
				if(playlist.isValidIndex($index)) $item = playlist.getItem($index);
				if($item != null) {
					if($item.source.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName($type)), Toast.LENGTH_LONG).show();
					} else if(!hasPhoneRadio() && $type == 1) {
						// Type 1 is the ringtone, which the check above refuses on devices without
						// a phone radio.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// The service gets the item, the playlist folder and the sound type;
						// SetRingtoneReceiver is registered for its result broadcasts.
						Intent $ringtoneIntent = new Intent(this, SetRingtoneService.class);
						$ringtoneIntent.putExtra("net.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_ITEM", $item);
						$ringtoneIntent.putExtra("net.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						$ringtoneIntent.putExtra("net.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_TYPE", $type);
						startService($ringtoneIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName($type)), Toast.LENGTH_LONG).show();
		}
	}
	private String getRingtoneTypeName(int $type) {
		String $str = null;
		switch($type) {
			case 1: { $str = getString(R.string.ringtone); break; }
			case 2: { $str = getString(R.string.notification_sound); break; }
			case 4: { $str = getString(R.string.alarm_sound); break; }
			// Only 1, 2 and 4 are valid; passing a menu group such as 3 instead of its translated
			// type would throw here.
			default: { throw new IllegalArgumentException("Invalid type: "+$type); }
		}
		return $str;
	}
	@Override
	public void onBackPressed() { super.onBackPressed(); }
	@Override
	public final void onTrackPlay(int $position) {
		// Negative adapter positions are ignored.
		if($position >= 0) {
			playTrack($position);
			Analytics.logEvent("Radio", "Play", "Radio10325");
		}
	}
	@Override
	public final void onCreateTrackMenu(ContextMenu $menu, int $position) {
		if(playlist != null && playlist.isValidIndex($position)) {
			AudioItem $item = playlist.getItem($position);
			if($item != null) {
				// The group id encodes the action and the item id carries the row position;
				// onContextItemSelected reads both back.
				$menu.setHeaderTitle($item.title);
				$menu.add(6, $position, 0, R.string.audio_context_menu_track_info);
			} else {
				$menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a phone radio, matching the check in startSetRingtone.
			if(ringtoneAllowed && hasPhoneRadio()) $menu.add(1, $position, 0, R.string.audio_context_menu_ringtone);
			if(notificationAllowed) $menu.add(2, $position, 0, R.string.audio_context_menu_notification_sound);
			if(alarmAllowed) $menu.add(3, $position, 0, R.string.audio_context_menu_alarm_sound);
			if(shareAllowed) $menu.add(4, $position, 0, R.string.audio_context_menu_share);
		}
	}
	@Override
	public boolean onContextItemSelected(MenuItem $item) {
		int $position;
		boolean $consumed = false;
		// The row position is recovered from the item id; -1 skips all handling and falls to the
		// base class.
		$position = $item.getItemId();
		if($position != -1) {
			$consumed = false;
			switch($item.getGroupId()) {
				case 1: {
					if(ringtoneAllowed) {
						// Without the write-settings grant the chain starts with the settings
						// screen, then continues to the storage permission.
						if(canWriteSettings()) requestStoragePermission(1, $position);
						else requestWriteSettingsPermission(1, $position);
					}
					$consumed = true;
					break;
				}
				case 2: {
					if(notificationAllowed) {
						if(canWriteSettings()) requestStoragePermission(2, $position);
						else requestWriteSettingsPermission(2, $position);
					}
					$consumed = true;
					break;
				}
				case 3: {
					if(alarmAllowed) {
						if(canWriteSettings()) requestStoragePermission(3, $position);
						else requestWriteSettingsPermission(3, $position);
					}
					$consumed = true;
					break;
				}
				case 4: {
					Intent $intent = null;
					if(shareAllowed) {
						if(playlist != null) {
							// The share text is the track label, or the theme name when the label
							// is empty.
							AudioItem $audioItem = playlist.getItem($position);
							if($audioItem != null) {
								String $msg = buildNowPlayingLabel($audioItem);
								if($msg.length() == 0) {
									$msg = getString(R.string.listening_to, ThemeColors.getName(this, themeIndex));
								}
								$intent = new Intent("android.intent.action.SEND");
								$intent.setType("text/plain");
								$intent.putExtra("android.intent.extra.TEXT", $msg);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if($intent != null) startActivity($intent);
					}
					$consumed = true;
					break;
				}
				case 6: {
					if(playlist != null) {
						AudioItem $audioItem = playlist.getItem($position);
						if($audioItem != null) {
							$audioItem.source.isLive();
							// The item is parked in pendingTrackItem and the progress dialog is
							// shown; onPrepareDialog for id 3 starts the fetch that fills the info
							// dialog.
							pendingTrackItem = $audioItem;
							Radio10325.this.showDialog(3);
						}
					}
					$consumed = true;
					break;
				}
				case 11: {
					if(playlist != null) {
						AudioItem $audioItem = playlist.getItem($position);
						if($audioItem != null && $audioItem.isDownloadable() && !$audioItem.source.isLive()) {
							// Downloads and plays: the direct call and the intent both ask for
							// autoplay, and the DOWNLOADED broadcast carrying AUTOPLAY then starts
							// the track in AudioCacheServiceReceiver.
							if(cacheService != null) {
								cacheService.download($audioItem.uri, false, true);
							} else {
								Intent $intent = new Intent("net.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								$intent.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", $audioItem.uri);
								$intent.putExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", true);
								startService($intent);
							}
							Analytics.logEvent("Radio", "Play", "Radio10325");
						}
					}
					$consumed = true;
					break;
				}
				case 12: {
					if(playlist != null) {
						AudioItem $audioItem = playlist.getItem($position);
						if($audioItem != null && $audioItem.isDownloadable() && !$audioItem.source.isLive()) {
							if(cacheService != null) {
								cacheService.download($audioItem.uri, false, false);
							} else {
								Intent $intent = new Intent("net.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								$intent.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", $audioItem.uri);
								$intent.putExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", false);
								startService($intent);
							}
						}
					}
					$consumed = true;
					break;
				}
				case 13: {
					if(playlist != null && cacheService != null) {
						AudioItem $audioItem = playlist.getItem($position);
						if($audioItem != null) {
							cacheService.cancelDownload($audioItem.uri);
						}
					}
					$consumed = true;
					break;
				}
				case 14: {
					playTrack($position);
					Analytics.logEvent("Radio", "Play", "Radio10325");
					$consumed = true;
					break;
				}
				case 15: {
					playTrack($position);
					Analytics.logEvent("Radio", "Play", "Radio10325");
					$consumed = true;
					break;
				}
				case 16: {
					if(audioService != null) {
						boolean $thislist = playlist != null && playlist.matches(audioService.getPlaylist());
						// Pause and stop act only when this list is the service's and the row is
						// its current track; other rows do nothing.
						boolean $success = !$thislist ? false : playlist.isCurrentIndex($position);
						if($success) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent $playAudio = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
							startService($playAudio);
						}
					}
					$consumed = true;
					break;
				}
				case 17: {
					if(audioService != null) {
						boolean $thislist = playlist != null && playlist.matches(audioService.getPlaylist());
						boolean $success = !$thislist ? false : playlist.isCurrentIndex($position);
						if($success) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent $playAudio = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
							startService($playAudio);
						}
					}
					$consumed = true;
					break;
				}
				case 18: {
					if(audioService != null && playlist != null) {
						boolean $callNotifyDataSetChanged = false;
						boolean $thislist = playlist.matches(audioService.getPlaylist());
						boolean $success = !$thislist ? false : playlist.isCurrentIndex($position);
						if($success) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							// The current track is reset in the player and its stored progress set
							// to 0; for any other row only the stored progress is zeroed, and only
							// when the cache service is bound.
							audioService.resetPlayback();
							if(cacheService != null) {
								cacheService.setItemProgress(playlist.getUri($position), 0);
							}
							$callNotifyDataSetChanged = true;
						} else if(cacheService != null) {
							cacheService.setItemProgress(playlist.getUri($position), 0);
							$callNotifyDataSetChanged = true;
						}
						if($callNotifyDataSetChanged) {
							RecyclerView.Adapter $adapter = recyclerView.getAdapter();
							if($adapter != null) $adapter.notifyDataSetChanged();
						}
					}
					$consumed = true;
					break;
				}
				case 19: {
					if(playlist != null) {
						AudioItem $audioItem = playlist.getItem($position);
						if($audioItem != null) {
							if(cacheService != null) {
								cacheService.deleteItem($audioItem.uri);
							} else {
								Intent $intent = new Intent("net.mivorio.dev130378.app158040.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								$intent.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", $audioItem.uri);
								startService($intent);
							}
						}
					}
					$consumed = true;
					break;
				}
			}
		}
		// Unhandled groups and the -1 position go to the base class.
		if(!$consumed) $consumed = super.onContextItemSelected($item);
		return $consumed;
	}
	@Override
	protected Dialog onCreateDialog(int $id) {
		switch($id) {
			case 2: {
				LayoutInflater $inflater = LayoutInflater.from(this);
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll offset.
				trackInfoView = $inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder $builder = new AlertDialog.Builder(this);
				AlertDialog $dlg = $builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
					@Override
					public final void onClick(DialogInterface $dialog, int $which) { showingTrackInfo = false; }
				}).setOnCancelListener(new DialogInterface.OnCancelListener(){
					@Override
					public final void onCancel(DialogInterface $dialog) { showingTrackInfo = false; }
				}).create();
				return $dlg;
			}
			case 3: {
				// Cancelling the spinner aborts the fetch and removes the dialog, so the next
				// request builds a fresh one.
				ProgressDialog $dlg = new ProgressDialog(this);
				$dlg.setMessage(getString(R.string.getting_track_info));
				$dlg.setIndeterminate(true);
				$dlg.setOnCancelListener(new DialogInterface.OnCancelListener(){
					@Override
					public final void onCancel(DialogInterface $dialog) {
						if(trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							Radio10325.this.removeDialog(3);
						}
					}
				});
				return $dlg;
			}
		}
		return super.onCreateDialog($id);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu $menu) {
		MenuInflater $inflater = this.getMenuInflater();
		$inflater.inflate(R.menu.radio_list_options_menu, $menu);
		// The share entry is forced into the action bar with its icon, or removed entirely when
		// hidden.
		if(shareMenuVisible) {
			MenuItem $item = $menu.findItem(R.id.share);
			if($item != null) {
				$item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if($item != null) {
					$item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					$item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			$menu.removeItem(R.id.share);
		}
		// The refresh entry is kept only for expandable playlists, and a spinner requested earlier
		// is applied now that the item exists.
		if(needRefreshAction) {
			refreshMenuItem = $menu.findItem(R.id.refresh);
			if(progressPending) showProgress();
		} else {
			refreshMenuItem = null;
			$menu.removeItem(R.id.refresh);
		}
		// Hands the inflater to the base class overload, which finishes the menu setup.
		return super.onCreateOptionsMenu($inflater, $menu, true);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem $item) {
		boolean $consumed = false;
		switch($item.getItemId()) {
			case R.id.share: {
				String $text = "";
				// With a current track the text is "listening to" plus the player title, unless
				// that title is empty or the no_track text, followed by the URI for remote items.
				if(audioService != null && audioService.hasTrack()) {
					String $title = audioService.getNowPlayingText();
					if($title != null && $title.length() > 0 && !$title.equals(getString(R.string.no_track))) {
						$text = getString(R.string.listening_to, $title);
					}
					AudioItem $currentItem = audioService.getCurrentItem();
					if($currentItem != null && $currentItem.isRemote()) {
						if($text.length() > 0) $text += " ";
						$text += $currentItem.uri;
					}
				} else {
					// Without a player track the playlist's current item is described instead, if
					// it has one.
					if(playlist != null && playlist.getCurrentIndex() != -1) {
						$text = buildNowPlayingLabel(playlist.getCurrentItem());
					}
				}
				// Falls back to the theme name when no text could be built.
				if($text.length() == 0) {
					$text = getString(R.string.listening_to, ThemeColors.getName(this, themeIndex));
				}
				Intent $intent = new Intent("android.intent.action.SEND");
				$intent.setType("text/plain");
				$intent.putExtra("android.intent.extra.TEXT", $text);
				startActivity($intent);
				$consumed = true;
				break;
			}
			case R.id.refresh: {
				saveListIndex();
				expandPlaylist();
				Analytics.logEvent("Radio", "Refresh", "Radio10325");
				Analytics.logMessage("Radio", "Refresh", null);
				$consumed = true;
				break;
			}
			case R.id.stop: {
				if(audioService != null) {
					Intent $playAudio = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
					startService($playAudio);
				}
				$consumed = true;
				break;
			}
			// The shuffle entries leave $consumed false, so the base class also receives them; the
			// repeat entries count as handled only when a playlist exists.
			case R.id.shuffle_mode_on: { setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null); break; }
			case R.id.shuffle_mode_off: { setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null); break; }
			case R.id.repeat_mode_off: { if(playlist != null) { setRepeatMode(Playlist.RepeatMode.OFF, null); $consumed = true; } break; }
			case R.id.repeat_mode_single: { if(playlist != null) { setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null); $consumed = true; } break; }
			case R.id.repeat_mode_all: { if(playlist != null) { setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null); $consumed = true; } break; }
			// Only shows a toast.
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				$consumed = true;
				break;
			}
		}
		if(!$consumed) $consumed = super.onOptionsItemSelected($item);
		return $consumed;
	}
    @Override
    public boolean onPrepareOptionsMenu(Menu $menu) {
        return super.onPrepareOptionsMenu($menu);
    }
    @Override
    protected void onPrepareDialog(int $id, Dialog $dialog) {
        super.onPrepareDialog($id, $dialog);
		if($id == 2) {
			// Fills the dialog only while it is meant to be showing and its view exists.
			if(!showingTrackInfo || trackInfoView == null) return;
			TextView $text;
			$text = (TextView)trackInfoView.findViewById(R.id.title_text);
			if($text != null) {
				if(trackInfoTitle != null && trackInfoTitle.length() > 0) $text.setText(trackInfoTitle);
				else $text.setText(getString(R.string.track_has_no_title));
			}
			View $artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View $artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView $artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
			// Each section's heading, divider and text show together or are all GONE when the
			// field is empty, so the dialog has no blank sections.
			if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if($artistHeading != null) $artistHeading.setVisibility(0);
				if($artistLine != null) $artistLine.setVisibility(0);
				if($artistText != null) {
					$artistText.setText(trackInfoArtist);
					$artistText.setVisibility(0);
				}
			} else {
				if($artistHeading != null) $artistHeading.setVisibility(8);
				if($artistLine != null) $artistLine.setVisibility(8);
				if($artistText != null) $artistText.setVisibility(8);
			}
			View $albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View $albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView $albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
			if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if($albumHeading != null) $albumHeading.setVisibility(0);
				if($albumLine != null) $albumLine.setVisibility(0);
				if($albumText != null) {
					$albumText.setText(trackInfoAlbum);
					$albumText.setVisibility(0);
				}
			} else {
				if($albumHeading != null) $albumHeading.setVisibility(8);
				if($albumLine != null) $albumLine.setVisibility(8);
				if($albumText != null) $albumText.setVisibility(8);
			}
			View $yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View $yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView $yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
			if(trackInfoYear != null && trackInfoYear.length() > 0) {
				if($yearHeading != null) $yearHeading.setVisibility(0);
				if($yearLine != null) $yearLine.setVisibility(0);
				if($yearText != null) {
					$yearText.setText(trackInfoYear);
					$yearText.setVisibility(0);
				}
			} else {
				if($yearHeading != null) $yearHeading.setVisibility(8);
				if($yearLine != null) $yearLine.setVisibility(8);
				if($yearText != null) $yearText.setVisibility(8);
			}
			View $shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View $shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView $shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if($shoutcastHeading != null) $shoutcastHeading.setVisibility(0);
				if($shoutcastLine != null) $shoutcastLine.setVisibility(0);
				if($shoutcastText != null) {
					$shoutcastText.setText(trackInfoShoutcast);
					$shoutcastText.setVisibility(0);
				}
			} else {
				if($shoutcastHeading != null) $shoutcastHeading.setVisibility(8);
				if($shoutcastLine != null) $shoutcastLine.setVisibility(8);
				if($shoutcastText != null) $shoutcastText.setVisibility(8);
			}
			View $descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View $descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView $descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
			if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if($descriptionHeading != null) $descriptionHeading.setVisibility(0);
				if($descriptionLine != null) $descriptionLine.setVisibility(0);
				if($descriptionText != null) {
					$descriptionText.setText(trackInfoDescription);
					$descriptionText.setVisibility(0);
					// The scroll offset is applied in a posted runnable, after the text has been
					// laid out, otherwise the ScrollView has no height to scroll into.
					ScrollView $sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if($sv != null) $sv.post(new Runnable(){
						@Override
						public final void run() { $sv.scrollTo(0, trackInfoScrollY); }
					});
				}
			} else {
				if($descriptionHeading != null) $descriptionHeading.setVisibility(8);
				if($descriptionLine != null) $descriptionLine.setVisibility(8);
				if($descriptionText != null) $descriptionText.setVisibility(8);
			}
		} else if($id == 3) {
			AudioItem $item = pendingTrackItem;
			if($item != null) {
				if($item.source.isLive()) {
					// Live items fetch stream info, except a URI equal to lastBadHtml, which goes
					// straight to an empty info result.
					if(differsFromLastBad($item.uri)) {
						pendingTrackItem = $item;
						Radio10325PlayerListener WebListener = new Radio10325PlayerListener(this, $item);
						PlaybackListener $streamTask = new PlaybackListener(WebListener);
						trackInfoTask = $streamTask;
						$streamTask.execute(new String[]{$item.uri});
					} else {
						showTrackInfo($item, TrackInfo.empty());
					}
				} else {
					pendingTrackItem = $item;
					Radio10325MetadataListener FileListener = new Radio10325MetadataListener(this, $item);
					// Asset items are opened from the app's assets under the playlist folder, for
					// example folder "audio" with URI "a.mp3" opens "audio/a.mp3"; other items are
					// fetched remotely by URI.
					if($item.isAsset()) {
						AssetInfoTask $assetTask = new AssetInfoTask(FileListener);
						trackInfoTask = $assetTask;
						try {
							String $fileName = $item.uri;
							String $path = playlist != null ? playlist.folder : null;
							if($path != null && !"".equals($path)) {
								$path = $path+"/"+$fileName;
							} else {
								$path = $fileName;
							}
							AssetFileDescriptor $fd = getAssets().openFd($path);
							$assetTask.execute(new AssetFileDescriptor[]{$fd});
						} catch(IOException $ex) {
							// A missing asset clears the fetch state and posts the error runnable
							// instead of leaving the spinner up.
							$ex.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if(handler != null) handler.post(new Radio10325TrackInfoErrorRunnable(this, $item));
						}
					} else {
						RemoteInfoTask $remoteTask = new RemoteInfoTask(FileListener);
						trackInfoTask = $remoteTask;
						$remoteTask.execute(new String[]{$item.uri});
					}
				}
			} else {
				// Reached when the dialog was prepared without an item, for example when no
				// pending item was restored.
				if(handler != null) handler.post(new Radio10325TrackInfoFailureRunnable(this));
				Analytics.logMessage("Radio", "Show Track Info", "Error (AudioItem null)");
			}
		}
    }
	private void setRepeatMode(Playlist.RepeatMode $mode, String $message) {
		// The repeat mode goes to the service, the shown list and a shared preferences file; menu
		// calls pass a null message, so no toast.
		if(audioService != null) audioService.setRepeatMode($mode);
		if(playlist != null) playlist.repeatMode = $mode;
		SharedPreferences $prefs = this.getSharedPreferences("net.mivorio.dev130378.app158040.AudioActivity", Activity.MODE_PRIVATE);
		if($prefs != null) {
			SharedPreferences.Editor $editor = $prefs.edit();
			if($editor != null) {
				$editor.putString(PREF_AUDIO_REPEAT_MODE, $mode.name());
				$editor.commit();
			}
		}
		if($message != null && $message.length() > 0) showToast($message);
	}
	private void setPlaylistMode(Playlist.PlaylistOrder $order, String $message) {
		// The service's list may be the same object as ours; both are set so either case is
		// covered.
		if(playlist != null) playlist.order = $order;
		Playlist $playlist = (audioService != null) ? audioService.getPlaylist() : null;
		if($playlist != null) $playlist.order = $order;
		SharedPreferences $prefs = this.getSharedPreferences("net.mivorio.dev130378.app158040.AudioActivity", Activity.MODE_PRIVATE);
		if($prefs != null) {
			SharedPreferences.Editor $editor = $prefs.edit();
			if($editor != null) {
				$editor.putString(PREF_AUDIO_PLAYLIST_MODE, $order.name());
				$editor.commit();
			}
		}
		if($message != null && $message.length() > 0) showToast($message);
	}
	private void showToast(String $text) {
		if($text != null && $text.length() > 0) {
			// The toast is created once with empty text; later calls only change its text.
			if(toast == null) toast = android.widget.Toast.makeText(this, "", android.widget.Toast.LENGTH_SHORT);
			if(toast != null) {
				toast.setText((java.lang.CharSequence)$text);
				toast.show();
			}
		}
	}
	void showTrackInfo(final AudioItem $item, final TrackInfo $info) {
		// Fetch state is cleared at once on the calling thread; dialog work is posted to the
		// main-thread handler because fetch listeners may call from elsewhere.
		trackInfoTask = null;
		pendingTrackItem = null;
		if(handler != null) handler.post(new Runnable(){
			@Override
			public final void run() {
				Radio10325.this.removeDialog(3);
				String $linebreak = System.getProperty("line.separator");
				// Only the shared TrackInfo.empty() instance counts as no info, since this is an
				// identity check.
				if($info != null && $info != TrackInfo.empty()) {
					if($info.getSongTitle().length() > 0) {
						trackInfoTitle = $item.title+$linebreak+$linebreak+$info.getSongTitle();
					} else {
						trackInfoTitle = $item.title;
					}
					// Builds a multi-line stream status block: online state, current and unique
					// listeners, peak, maximum and bitrate.
					trackInfoShoutcast = ((($info.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))+$linebreak+getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf($info.currentListeners), Integer.valueOf($info.uniqueListeners)})+$linebreak+getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf($info.peakListeners)})+$linebreak+getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf($info.maxListeners)})+$linebreak+getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf($info.bitrate)}));
				} else {
					trackInfoTitle = $item.title;
					trackInfoShoutcast = "";
				}
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				// Artist, album and year are cleared on each show; only the title, stream status
				// and the item's description are filled.
				trackInfoDescription = $item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				Radio10325.this.showDialog(2);
				// The analytics label depends on whether the URI matches lastBadHtml.
				if(differsFromLastBad($item.uri)) {
					Analytics.logMessage("Radio", "Show Track Info", "Valid 7.html");
				} else {
					Analytics.logMessage("Radio", "Show Track Info", "Invalid 7.html");
				}
			}
		});
	}
	private boolean differsFromLastBad(String $url) {
		// A null URL returns false and is treated like the last bad one.
		return $url != null && !$url.equals(lastBadHtml);
	}
    private String buildNowPlayingLabel(AudioItem $item) {
		String $text = "";
		if($item != null) {
			// Builds the title with available details in brackets, for example title "Song",
			// artist "A", no album, year "1999" gives "Song (A, 1999)"; remote items then get
			// their URI appended.
			$text = $item.title;
			if($text != null && $text.length() > 0) {
				String $artist = $item.artist;
				String $album = $item.album;
				String $year = $item.year;
				boolean $haveArtist = $artist != null && $artist.length() > 0;
				boolean $haveAlbum = $album != null && $album.length() > 0;
				boolean $haveYear = $year != null && $year.length() > 0;
				if($haveArtist || $haveAlbum || $haveYear) {
					$text += " (";
					if($haveArtist) {
						$text += $artist;
						if($haveAlbum) $text += ", "+$album;
						if($haveYear) $text += ", "+$year;
					} else if($haveAlbum) {
						$text += $album;
						if($haveYear) $text += ", "+$year;
					} else if($haveYear) $text += $year;
					$text += ")";
				}
				if($item.isRemote()) {
					if($text.length() > 0) $text += " ";
					$text += $item.uri;
				}
			} else {
				// Without a title the URI stands alone, or nothing if it is empty too.
				String $url = $item.uri;
				if($url != null && $url.length() > 0) { $text = $item.uri; }
				else { $text = ""; }
			}
		}
		// The result is always wrapped in the listening_to string, also for a null item, where the
		// inserted text is empty.
		String $msgString = getString(R.string.listening_to, $text);
		return $msgString;
	}
	public Radio10325() {
	}
    private void applyThemeColor(int $toolbarColor) {
        // -1 means derive: the text colour becomes the contrast colour of the toolbar theme's
        // primary colour; any other value is used as given.
        if($toolbarColor == -1) {
            int $themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if($themeRes != 0) textColor = ThemeUtils.getContrastColor(ThemeUtils.getColorPrimary(this, $themeRes));
        } else {
            textColor = $toolbarColor;
        }
		iconColor = textColor;
		int $themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if($themeRes != 0) iconColor = ThemeUtils.getContrastColor(ThemeUtils.getColorPrimary(this, $themeRes), textColor);
        ImageView $view;
        $view = (ImageView)findViewById(R.id.play);
        // SRC_IN keeps each icon's shape and alpha while replacing its colour with the text
        // colour.
        if($view != null) $view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        $view = (ImageView)findViewById(R.id.pause);
        if($view != null) $view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        android.widget.TextView $title = (android.widget.TextView)findViewById(R.id.track_title);
        if($title != null) $title.setTextColor(textColor);
        android.widget.TextView $time = (android.widget.TextView)findViewById(R.id.time_current);
        if($time != null) $time.setTextColor(textColor);
        $view = (ImageView)findViewById(R.id.stop);
        if($view != null) $view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	protected void onToolbarSwatchReady(int $backgroundColor, int $textColor) {
		// -1 means no background colour was found, so the controls keep their current background.
		if ($backgroundColor != -1) {
			toolbarColor = $backgroundColor;
			LinearLayout $radioControls = (LinearLayout)findViewById(R.id.music_controls);
			if($radioControls != null) $radioControls.setBackgroundColor(toolbarColor);
		}
		// The swatch text colour goes through applyThemeColor, where -1 again falls back to the
		// theme.
		applyThemeColor($textColor);
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected boolean isParentReachable() {
		// Uses the shared static helper with the fixed key "material".
		MivorioActivity.NavigationHelper $helper = Radio10325.navigationHelper;
		return $helper.isReachable(this, "material");
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
}
