/*
 * Shows a radio playlist and drives a separately bound playback service and audio cache service
 * through start intents and direct calls. The list is either built in place from resource arrays
 * or produced by a background playlist manager, which loads or expands it and answers by
 * broadcast. Receivers registered in onStart and removed in onStop apply those answers, keep the
 * control bar in step with the player, and redraw rows. A CacheSyncTask aligns each row's cache
 * state with the player. Setting a track as a sound first passes a write-settings check, then a
 * storage permission request.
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
import android.text.format.DateUtils;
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

public class Radio136597 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the "material"
     * parent can be reached from here.
     */
    private static MivorioActivity.NavigationHelper themeHelper = new MivorioActivity.NavigationHelper();
    /**
     * -1 means no theme id has been chosen; onCreate then takes the ThemeColors default. The share
     * fallback text uses this id to name the station.
     */
    int themeId = -1;

    private static boolean firstLaunch = true;

    /**
     * The layout manager is kept as well so savePlaybackState can read the first visible row and
     * refreshTrackList can scroll back to it.
     */
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * The list being shown. A service connection may replace it with the service's own instance,
     * and a manager broadcast with a newly loaded list, so code reads the field each time rather
     * than holding on to it.
     */
    private Playlist playlist;

    /**
     * Replaced in every onStart by the default play mode from PodcastPreferences.
     */
    private PlayerType sourceType = PlayerType.STREAM;

    private Toast toast = null;
    /**
     * Both colors keep this initial value only until applyToolbarTheme runs at the end of
     * onCreate, and again when a toolbar swatch arrives.
     */
    private int textColor = -536870913;
    private int accentColor = -536870913;

    /**
     * Set from onToolbarSwatchReady and used as the control bar background.
     */
    private int swatchColor;

    private View trackInfoView;

    /**
     * Read when the options menu is built: true pins the share item to the toolbar with its icon,
     * false removes the item.
     */
    private boolean showShareAction = true;

    /**
     * Null until playbackConnection connects, and set back to null in onDestroy. Nearly every
     * method checks it before use, because the screen still works without a bound player.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true on connection. serviceBindRequested marks a bind already in flight,
     * so onStart does not bind a second time before the connection arrives. onStop clears both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Set by cacheConnection. While it is null, downloads and deletes fall back to start intents,
     * and the sync task does no work.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;

    /**
     * When set, the first track is played once the service connects or the list is refreshed. The
     * flag is cleared after that one attempt, and onCreate sets it to false.
     */
    private boolean autoPlayFirst;

    /**
     * These flags decide which entries onCreateTrackMenu adds, and they also gate handling of the
     * matching groups in onContextItemSelected. An entry whose flag is off is ignored even if it
     * arrives.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Remember a sound request across the permission steps. requestWriteSettingsPermission and
     * requestStoragePermission store the request code in pendingIndex and the list index in
     * pendingType, and every later step reads them in that order. -1 in both means nothing is
     * pending.
     */
    private int pendingIndex = -1;
    private int pendingType = -1;

    /**
     * Receiver fields are non-null only between onStart and onStop, which lets onStart skip a
     * second registration.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * The last text given to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether a stop or a text change blanks the title.
     */
    private String statusText;
    /**
     * View fields are looked up lazily on first use. onStop nulls trackTitleView and seekBar, so
     * the next use searches the layout again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * The toolbar refresh item, kept only while the menu includes it. The spinner methods test it
     * to decide whether to show the spinner now or defer it.
     */
    private MenuItem refreshItem;

    /**
     * Contents of the track info dialog (id 2). They outlive the dialog view, are saved in
     * onSaveInstanceState and restored in onCreate, and onPrepareDialog copies them into the view
     * each time the dialog is shown.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * trackInfoItem is the item whose info is being fetched while the progress dialog (id 3) is
     * up, and infoLoadTask is the task doing it. Both are cleared when a result arrives, on
     * cancel, or in onDestroy.
     */
    AudioItem trackInfoItem;
    TrackInfoTask infoLoadTask;
    /**
     * A URI compared by isNewBadHtml: a live item whose uri equals it skips the fetch and shows
     * empty info. It is declared volatile, so a write made on another thread is seen by the next
     * read here.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is meant to be visible. It is saved with the state and, in
     * onCreate, forces a zero max age for the playlist load.
     */
    boolean showingTrackInfo;

    /**
     * Each run of the Blinker's Runnable flips the time label between visible and invisible and
     * inverts this flag. Paused starts the Blinker; the other handled states stop it and force the
     * label visible.
     */
    private boolean blinkVisible = false;
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created while the activity is constructed, so it posts to that thread's looper.
     * showTrackInfo and the info error paths use it to get from fetch callbacks back to the
     * dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * startProgressPending records a spinner request made before the refresh item existed;
     * onCreateOptionsMenu starts the spinner when it sees the flag. needRefreshAction keeps the
     * refresh item in the menu and is set together with playlistExpandable.
     */
    private boolean startProgressPending;
    private boolean needRefreshAction;

    private Radio136597.SetRingtoneReceiver ringtoneReceiver;
    private Radio136597.PlaylistManagerReceiver playlistReceiver;

    /**
     * True when the resource arrays describe a list that the playlist manager must expand rather
     * than one built in place. It decides the load path in onCreate, the reload in onRestart and
     * the save in onStop.
     */
    private boolean playlistExpandable;

    /**
     * At most one sync task is tracked at a time; startCacheSync and onStop cancel it.
     */
    private Radio136597.CacheSyncTask cacheSyncTask;
    private AudioCacheServiceReceiver cacheReceiver;

    /** Starts a cache sync in place of one that still runs. */
    private void startCacheSync() {
        // Cancelling first means each state change or cache load restarts the sync from the first
        // item, instead of running two syncs side by side.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask(this);
        cacheSyncTask.execute();
    }

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession pendingRequest;

    /**
     * The display rotation read at the end of onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Refreshes the seek bar and time label from the service. While playing it schedules itself
     * again one second later, so the display ticks until playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                // The seek bar is looked up again after a restart, as the Stopped state does.
                if (seekBar == null) {
                    seekBar = (SeekBar)findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // getPosition returns -1 when there is no position; the seek bar still
                    // gets -1 but the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Rescheduling only while playing is what ends the loop: after a pause or
                    // stop, the next run posts nothing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    // Without a seek bar only the label is updated, and the next tick is posted on
                    // the label view instead.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Handles connection to the playback service. It takes the service from the binder, refreshes
     * the controls, and restarts the pause blink if this list is paused. It then settles which
     * list object both sides share.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // serviceRef.get() may return null, which is why the steps below check audioService
            // again.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // If the service already holds a non-empty list that matches this one, the screen
            // adopts the service's instance, so both share one current index and state. If the
            // service list is null or empty, it receives this screen's list instead. A non-empty
            // list that does not match is left playing untouched.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.matches(currentPlaylist)) {
                        playlist = currentPlaylist;
                        // Every hand-over of a list to the service in this class also writes
                        // playerType 3; here autoplay in the service is switched off as well.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // The autoplay request is served once, after the list is settled, and then
                // cleared.
                if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Each connection queues this screen's cache file with the service. The LOADED
            // broadcast handled by AudioCacheServiceReceiver then restarts the cache sync.
            audioCacheService.queueFile("Radio136597_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The pending request is dropped together with the connection.
            pendingRequest = null;
        }
    };

    /**
     * Mirrors player broadcasts into the control bar. Every action is ignored unless the service
     * plays a list matching this screen's, so playback started from another list never touches
     * these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("net.mivorio.dev130378.app158040.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.STATE");
                    intent.getIntExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 0);
                    // valueOf needs the exact enum name. A missing extra throws
                    // NullPointerException and an unknown name throws IllegalArgumentException,
                    // both inside onReceive.
                    switch (AudioService.PlaybackState.valueOf(stateString)) {
                        // Preparing shows the new track's text and the pause button, and resets
                        // the bar and label to zero before the first position arrives.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        // updatePlaybackUi re-reads the position from the service and, since the
                        // service is playing, starts the one-second progress ticks.
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused keeps the last position on screen and starts the blink instead of
                        // resetting.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;

                        // The seek bar is looked up again because onStop may have cleared the
                        // field.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // A title is blanked on stop, but a no_track message stays. Example:
                            // statusText "Song A" becomes empty, while a statusText equal to
                            // no_track is left as it is.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }
                    // The current track's cache state follows the player.
                    startCacheSync();

                    // Update currently playing track.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("net.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position broadcasts use the same bar and label pairing as progressUpdater,
                    // with 0 when the extra is missing.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("net.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    }
                    else {
                        int seekPosition = intent.getIntExtra("net.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    }
                }
                else if ("net.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty or missing text shows no_track. Text that arrives while the service is
                    // stopped and a real title is shown blanks the title instead. Example: service
                    // Stopped, statusText "Song A", message "Song B" leaves an empty title.
                    String message = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.NOW_PLAYING_TEXT");
                    if (message == null || message.length() == 0) {
                        message = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        message = "";
                    }

                    setTrackTitle(message);
                }
                else if ("net.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("net.mivorio.dev130378.app158040.broadcast.ERROR".equals(action)) {
                    // Only a non-null error message replaces the title; buttons and position are
                    // left as they were.
                    String errorMessage = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Keeps the cache display current. Every broadcast hands the adapter the present cache
     * service; LOADED restarts the sync; a DOWNLOADED broadcast marked for autoplay plays that
     * track if it is in this list.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The rows show the cache state of their items, so each change of the cache redraws them.
            AudioListAdapter adapter = (recyclerView != null) ? (AudioListAdapter) recyclerView.getAdapter() : null;
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }
            String action = intent.getAction();
            if ("net.mivorio.dev130378.app158040.AudioCache.broadcast.LOADED".equals(action)) {
                startCacheSync();
            } else if ("net.mivorio.dev130378.app158040.AudioCache.broadcast.DOWNLOADED".equals(action)
                    && intent.getBooleanExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", false) && playlist != null) {
                // Download and play: the track plays once its download is done.
                int position = playlist.indexOfUri(intent.getStringExtra("net.mivorio.dev130378.app158040.extra.FROM_URI"));
                // A negative position from indexOfUri skips playback, so a download for a track
                // this list does not hold starts nothing.
                if (position >= 0) {
                    playTrack(position);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("net.mivorio.dev130378.app158040.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED both take the manager's current list,
     * set repeat to OFF, keep the shuffle order, push the list to the service and redraw.
     * NOT_LOADED falls back to expanding, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev130378.app158040.Radio136597.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, because matches(playlist) must compare
                // against the list shown until now. It is true when the service has no list or
                // plays the old one.
                boolean playbackInProgress = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // Get list settings.
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                // Read from the old list before replacement, so the chosen shuffle order carries
                // over to the new list.
                Playlist.PlaylistOrder playlistMode = getShuffleMode();

                // Get cached item list.
                Playlist newList = Radio136597_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeat;
                    playlist.order = playlistMode;

                    // syncServicePlaylist runs while the service still holds the old list, so it
                    // can carry the current track's position into the new one.
                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    // Only LOADED saves here; for EXPANDED, expandPlaylist has already sent
                    // SAVE_AFTER_EXPANDING with its request.
                    savePlaylistFile();

                    if (playbackInProgress) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Update UI.
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("net.mivorio.dev130378.app158040.Radio136597.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded is rebuilt by expanding the resource arrays.
                expandPlaylist();
            }
            else if ("net.mivorio.dev130378.app158040.Radio136597.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playbackInProgress = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // Get list settings.
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder playlistMode = getShuffleMode();

                // Get cached item list.
                Playlist newList = Radio136597_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeat;
                    playlist.order = playlistMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    if (playbackInProgress) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner is hidden even when the manager has no list to give.
                hideRefreshSpinner();
            }
            else if ("net.mivorio.dev130378.app158040.Radio136597.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("net.mivorio.dev130378.app158040.Radio136597.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatus = intent.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // An unknown status name makes valueOf throw IllegalArgumentException; only
                    // ERROR_EXPANDING has any effect.
                    final PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio136597_activity_title);

        // The radio controls are inflated into the stub. setInflatedId(View.NO_ID) keeps the
        // inflated layout's own id, and a null result hides the stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is fetched only if it is still unset, and its clicks go to onClick in this
        // activity.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // A fixed size tells RecyclerView that adapter changes do not alter its own size, so it
        // can skip a full relayout.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = ThemeColors.getDefault(this);
        }

        boolean gettingItemInfo = false;

        // Restore info dialog state.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved item means an info fetch was in progress; gettingItemInfo then forces a
            // fresh playlist load below.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingItemInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is shown at once, before the service reports anything.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restored so a spinner requested before recreation, and the refresh item, come back
            // when the menu is built.
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        autoPlayFirst = false;

        // A manager run that is already loading or expanding will broadcast its result, so no
        // second request is made in that case.
        if (!Radio136597_PlaylistManager.isLoadingOrExpanding(this)) {
            // See if we need to download the playlist.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio136597_track_types, R.array.Radio136597_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                boolean force = false;
                if (showingTrackInfo || gettingItemInfo) {
                    force = true;
                }

                // Normally a saved list up to one day old (86,400,000 ms) is accepted. A visible
                // or pending info dialog sets the age to 0 instead.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (force) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            }
            else {
                // Get list settings.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.cacheKey = "Radio136597/radio_playlist_158040_130378_136597";
                Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Radio136597_track_files, R.array.Radio136597_track_titles, R.array.Radio136597_track_descriptions, R.array.Radio136597_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.order = getShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.className = getClass().getName();
                playlist = loaded.build();

                // Fill in the track info for each object.
                refreshTrackList();
            }
        }
        else {
            // After recreation both flags come from the bundle; on a fresh start they are
            // recomputed from the resource arrays.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio136597_track_types, R.array.Radio136597_track_files);
            }

            // The spinner is requested only while expanding; if the menu does not exist yet,
            // showRefreshSpinner defers it.
            if (Radio136597_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.showContentAd(this, adContainer, AdConfig.Placement.CONTENT, false);

        // The display can be null, in which case lastRotation stays -1.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyToolbarTheme to derive the text color from the toolbar theme attribute.
        applyToolbarTheme(-1);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int toolbarText) {

        if (swatch != -1) {
            swatchColor = swatch;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }

        applyToolbarTheme(toolbarText);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Chooses the control bar text color: toolbarText when given, otherwise the contrast color of
     * the toolbar theme's primary color. It tints the play, pause and stop icons and the title and
     * time labels with it. accentColor starts equal to it and is replaced by a contrast against
     * the toolbar background when the theme attribute resolves.
     */
    private void applyToolbarTheme(int toolbarText) {
        if (toolbarText == -1) {
            int id = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (id != 0) {
                textColor = ThemeUtils.getContrastColor(ThemeUtils.getColorPrimary(this, id));
            }
        }
        else {
            textColor = toolbarText;
        }
        accentColor = textColor;

        int id = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (id != 0) {
            // See if dark or light toolbar.
            int back = ThemeUtils.getColorPrimary(this, id);
            accentColor = ThemeUtils.getContrastColor(back, textColor);
        }

        ImageView v = (ImageView)findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView)findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView t = (TextView)findViewById(R.id.track_title);
        if (t != null) {
            t.setTextColor(textColor);
        }
        t = (TextView)findViewById(R.id.time_current);
        if (t != null) {
            t.setTextColor(textColor);
        }
        v = (ImageView)findViewById(R.id.stop);
        if (v != null) {
            v.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed, for instance by onCreate while
            // expanding, is applied now that the item exists.
            if (startProgressPending) {
                showRefreshSpinner();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass receives the inflater and true in addition to the menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.share: {
                // The share text prefers the service's now playing text, plus the item uri for
                // remote items. Without a service track it describes the list's selected item, and
                // if both give nothing it names the station from themeId. Example: now playing
                // "Song A" on a remote item with uri U gives the listening_to text for "Song A", a
                // space, then U.
                String shareString = "";
                if (audioService != null && audioService.hasTrack()) {
                    // Get the title from the background service.
                    String name = audioService.getNowPlayingText();
                    if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
                        shareString = getString(R.string.listening_to, name);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (shareString.length() > 0) {
                            shareString += " ";
                        }

                        shareString += item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Use currently selected track info.
                    shareString = buildNowPlayingLabel(playlist.getCurrentItem());
                }

                if (shareString.length() == 0) {
                    shareString = getString(R.string.listening_to, ThemeColors.getName(this, themeId));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareString);
                startActivity(shareIntent);
                result = true;
                break;
            }

            case R.id.stop:
                // Stop playback.
                if (audioService != null) {
                    // Stopping is a start intent carrying the service's stop action, the same path
                    // the control bar's stop button takes.
                    Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first, so refreshTrackList can return to it once
                // the expanded list arrives.
                savePlaybackState();

                expandPlaylist();

                Analytics.logEvent("Radio", "Refresh", "Radio136597");
                Analytics.logMessage("Radio", "Refresh", null);

                result = true;
                break;

            case R.id.shuffle_mode_on: {
                // The null name means the menu items show no toast, unlike the shuffle indicator
                // in onClick.
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off: {
                // Repeat items do nothing without a list; in that case result stays false.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }

            case R.id.goto_current_track: {
                // This item only shows the no_current_track toast.
                Toast.makeText(Radio136597.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
        }

        return result || super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        AlertDialog.Builder builder;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                // OK and cancel both clear showingTrackInfo, so the next saved state records the
                // dialog as closed.
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        }
                );
                builder.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }
                );
                AlertDialog d = builder.create();
                dialog = d;
                break;
            }

            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling stops the fetch and removes the dialog, so the next
                                // showDialog(3) builds a fresh one and onPrepareDialog starts a
                                // new fetch.
                                if (infoLoadTask != null) {
                                    infoLoadTask.cancel(true);
                                    infoLoadTask = null;
                                    trackInfoItem = null;
                                    removeDialog(3);
                                }
                            }
                        }
                );
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // The title always shows, falling back to track_has_no_title. Each other section's
        // heading, line and text are shown only when its field is non-empty and hidden otherwise,
        // so empty fields leave no blank rows.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    }
                    else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                View v = trackInfoView.findViewById(R.id.artist_heading);
                View v2 = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.album_heading);
                v2 = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.year_heading);
                v2 = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.shoutcast_heading);
                v2 = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.description_heading);
                v2 = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // Scrolling is posted so it runs after the dialog has laid out its text.
                        // It restores trackInfoScrollY, which is 0 for fresh info and the saved
                        // offset after recreation.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                            );
                        }
                    }
                }
                else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Preparing dialog 3 starts the fetch for trackInfoItem, so every showDialog(3) begins
            // a new load. It ends in showTrackInfo, or in an error runnable posted to the handler.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // See if remote stream or local file.
                if (item.source.isLive()) {
                    // A live item whose uri equals lastBadHtml gets empty info immediately,
                    // without starting a task.
                    if (isNewBadHtml(item.uri)) {
                        trackInfoItem = item;

                        Radio136597PlayerListener listener = new Radio136597PlayerListener(Radio136597.this, item);

                        PlaybackListener task = new PlaybackListener(listener);
                        infoLoadTask = task;
                        // The info task calls back on a worker thread; Radio136597PlayerListener posts
                        // through showTrackInfo to the handler before touching dialogs.
                        task.execute(new String[] { item.uri });
                    }
                    else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                }
                else {
                    trackInfoItem = item;

                    Radio136597MetadataListener listener = new Radio136597MetadataListener(Radio136597.this, item);

                    // Local - could be an asset or a external storage track.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoLoadTask = task;
                        try {
                            String uri = item.uri;
                            // Asset paths are joined to the playlist folder. Example: folder
                            // "radio" and uri "a.mp3" open "radio/a.mp3"; a null or empty folder
                            // opens "a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            String assetUri = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetUri) });
                        }
                        catch (IOException e) {
                            // If openFd fails, the fetch state is cleared and the error runnable
                            // is posted; it runs on the handler's thread after this method
                            // returns.
                            e.printStackTrace();

                            infoLoadTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Radio136597TrackInfoErrorRunnable(this, item));
                            }
                        }
                    }
                    else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        infoLoadTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            }
            else {
                // With no item there is nothing to fetch: the failure runnable is posted and the
                // event logged.
                if (handler != null) {
                    handler.post(new Radio136597TrackInfoFailureRunnable(this));
                }

                Analytics.logMessage("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingType, 1);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingType, 2);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        this.pendingIndex = -1;
        this.pendingType = -1;
    }

    /**
     * Builds the listening_to text for an item: the title, then any of artist, album and year in
     * parentheses joined by commas, then the uri for remote items. Example: title "T", artist "A",
     * no album, year "Y" gives "T (A, Y)". Without a title the uri alone is used, with no suffix;
     * with neither, the inner text is empty.
     */
    private String buildNowPlayingLabel(AudioItem item) {
        String message = "";
        if (item != null) {
            message = item.title;
            if (message == null || message.length() <= 0) {
                message = item.uri;
                if (message == null || message.length() <= 0) {
                    message = "";
                }
                else {
                    message = item.uri;
                }
            }
            else {
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    message = message + " (";
                    if (hasArtist) {
                        message += item.artist;
                        if (hasAlbum) {
                            message += ", " + item.album;
                        }
                        if (hasYear) {
                            message += ", " + item.year;
                        }
                    }
                    else if (hasAlbum) {
                        message += item.album;
                        if (hasYear) {
                            message += ", " + item.year;
                        }
                    }
                    else if (hasYear) {
                        message += item.year;
                    }
                    message += ")";
                }

                if (item.isRemote()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += item.uri;
                }
            }
        }

        return getString(R.string.listening_to, message);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Sound groups 1 to 3 first need write-settings access. Once it is available
                    // they continue to the storage permission, which ends in setAsSound.
                    if (ringtoneEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(1, index);
                        }
                        else {
                            requestStoragePermission(1, index);
                        }
                    }
                    result = true;
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(2, index);
                        }
                        else {
                            requestStoragePermission(2, index);
                        }
                    }
                    result = true;
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(3, index);
                        }
                        else {
                            requestStoragePermission(3, index);
                        }
                    }
                    result = true;
                    break;

                case 4: {
                    // Shares the chosen item's label. A missing item or a missing list shows a
                    // toast instead, and no intent is sent.
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(index);
                            if (item2 != null) {
                                String shareString = buildNowPlayingLabel(item2);

                                if (shareString.length() == 0) {
                                    shareString = getString(R.string.listening_to, ThemeColors.getName(this, themeId));
                                }

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareString);
                            }
                            else {
                                Toast.makeText(Radio136597.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            // No playlist?
                            Toast.makeText(Radio136597.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    result = true;
                    break;
                }

                // Picks the item for the info dialog; showDialog(3) then starts its fetch through
                // onPrepareDialog.
                case 6: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            item2.source.isLive();
                            trackInfoItem = item2;
                            showDialog(3);
                        }
                    }
                    result = true;
                    break;
                }

                case 11:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        // Download and play applies only to downloadable, non-live items. It calls
                        // the bound cache service, or, when the service is unbound, starts it with
                        // a DOWNLOAD intent whose AUTOPLAY extra is true, so the DOWNLOADED
                        // broadcast later plays the track. The third download argument is true
                        // here and false in group 12, in step with that extra.
                        if (item2 != null && item2.isDownloadable() && !item2.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item2.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent("net.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", item2.uri);
                                intent.putExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            Analytics.logEvent("Radio", "Play", "Radio136597");
                        }
                    }
                    result = true;
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        // Download only: the same path as group 11, with autoplay off and no
                        // analytics event.
                        if (item2 != null && item2.isDownloadable() && !item2.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item2.uri, false, false);
                            }
                            else {
                                Intent intent = new Intent("net.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", item2.uri);
                                intent.putExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;

                case 13:
                    // Cancelling needs a bound cache service; without one nothing is sent.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            audioCacheService.cancelDownload(item2.uri);
                        }
                    }
                    result = true;
                    break;

                case 14:
                    // Groups 14 and 15 both play the track at this index and log the same event.
                    playTrack(index);
                    Analytics.logEvent("Radio", "Play", "Radio136597");
                    result = true;
                    break;

                case 15:
                    playTrack(index);
                    Analytics.logEvent("Radio", "Play", "Radio136597");
                    result = true;
                    break;

                case 16: {
                    // Pause and stop (groups 16 and 17) act only when this list is the service's
                    // and the index is its current track; other rows are ignored.
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    result = true;
                    break;
                }

                case 17: {
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    result = true;
                    break;
                }

                case 18: {
                    // Resets a track's progress. For the service's current track, playback is
                    // reset and the cache progress set to 0. For any other track only the cache
                    // progress is zeroed, which needs the cache service. Rows redraw only if
                    // something changed.
                    boolean stopped = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (audioCacheService != null) {
                                String uri = playlist.getUri(index);
                                audioCacheService.setItemProgress(uri, 0);
                            }
                            stopped = true;
                        }
                        else if (audioCacheService != null) {
                            String uri = playlist.getUri(index);
                            audioCacheService.setItemProgress(uri, 0);
                            stopped = true;
                        }
                        if (stopped) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    result = true;
                    break;
                }

                case 19:
                    // Deleting uses the bound cache service if present, otherwise a DELETE start
                    // intent carrying the uri.
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(item2.uri);
                            }
                            else {
                                Intent intent = new Intent("net.mivorio.dev130378.app158040.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", item2.uri);
                                startService(intent);
                            }
                        }
                    }

                    result = true;
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return result;
        }
        else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri is never counted as new.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the uri is non-empty, and the path the service
     * gives for that uri exists on disk.
     */
    private boolean cachedFileExists(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getItemPath(uri)).exists();
    }

    /**
     * Receives the info fetch result, possibly on a worker thread. It clears the fetch state at
     * once and posts the rest to the handler, which closes the progress dialog, fills the
     * trackInfo fields and opens dialog 2.
     */
    void showTrackInfo(AudioItem item, TrackInfo info) {
        infoLoadTask = null;
        trackInfoItem = null;

        if (handler != null) {
            final AudioItem item2 = item;
            final TrackInfo info2 = info;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String lineSeparator = System.getProperty("line.separator");

                    // TrackInfo.empty() is compared by identity; that marker means no server
                    // data, and only the item title is shown.
                    if (info2 != null && info2 != TrackInfo.empty()) {
                        // Build title string
                        if (info2.getSongTitle().length() > 0) {
                            // Example: item title "Station" and song title "Song" give "Station",
                            // two line separators, then "Song".
                            trackInfoTitle = item2.title + lineSeparator + lineSeparator + info2.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item2.title;
                        }

                        // Server status and listener counts
                        trackInfoShoutcast = (info2.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator +
                                getString(R.string.metadata_current_listeners, info2.currentListeners, info2.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, info2.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, info2.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, info2.bitrate);
                    }
                    else {
                        // Server provided no metadata. Just show item name.
                        trackInfoTitle = item2.title;
                        trackInfoShoutcast = "";
                    }

                    // Blank out fields that don't apply.
                    trackInfoArtist = "";
                    // Artist, album and year are always emptied here, so for this screen the
                    // dialog shows only the title, the server block and the item description.
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item2.description;

                    // Fresh info starts at the top of the description.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog triggers onPrepareDialog, which copies the fields just set into
                    // the dialog view.
                    showDialog(2);

                    if (Radio136597.this.isNewBadHtml(item2.uri)) {
                        Analytics.logMessage("Radio", "Show Track Info", "Valid 7.html");
                    }
                    else {
                        Analytics.logMessage("Radio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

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

        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return from stopped, an expandable list is refreshed according to the manager's
        // stored status: EXPANDED starts a new expansion, SAVED a load accepting a day-old file.
        // Other statuses do nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio136597_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStart() {
        super.onStart();

        sourceType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("net.mivorio.dev130378.app158040.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound while the screen shows; it loads the screen's cache index.
        bindService(new Intent("net.mivorio.dev130378.app158040.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev130378.app158040.AudioCache.broadcast.LOADED");
            filter.addAction("net.mivorio.dev130378.app158040.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("net.mivorio.dev130378.app158040.AudioCache.broadcast.DOWNLOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
        }

        if (audioServiceReceiver == null) {
            String[] actions = new String[] {
                    "net.mivorio.dev130378.app158040.broadcast.STATE_CHANGED",
                    "net.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED",
                    "net.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED",
                    "net.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED",
                    "net.mivorio.dev130378.app158040.broadcast.ERROR"
            };

            // Register to receive refresh broadcasts.
            IntentFilter filter = new IntentFilter(actions[0]);
            // Starts at 1 because actions[0] was already given to the IntentFilter constructor.
            int i = 1;
            for (int count = actions.length; i < count; i++) {
                filter.addAction(actions[i]);
            }

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            String[] actions = new String[] {
                    "net.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET",
                    "net.mivorio.dev130378.app158040.SetRingtoneService.ERROR"
            };

            // Register to receive refresh broadcasts.
            IntentFilter filter = new IntentFilter(actions[0]);
            for (int i = 1, count = actions.length; i < count; i++) {
                filter.addAction(actions[i]);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new Radio136597.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            String[] actions = new String[] {
                    "net.mivorio.dev130378.app158040.Radio136597.PlaylistManager.broadcast.PLAYLIST_LOADED",
                    "net.mivorio.dev130378.app158040.Radio136597.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
                    "net.mivorio.dev130378.app158040.Radio136597.PlaylistManager.broadcast.PLAYLIST_SAVED",
                    "net.mivorio.dev130378.app158040.Radio136597.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
                    "net.mivorio.dev130378.app158040.Radio136597.PlaylistManager.broadcast.ERROR"
            };

            // Register to receive refresh broadcasts.
            IntentFilter filter = new IntentFilter(actions[0]);
            for (int i = 1, count = actions.length; i < count; i++) {
                filter.addAction(actions[i]);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new Radio136597.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings the controls in line with whatever the service already reports.
        updatePlaybackUi();
    }

    @Override
    protected void onPause() {
        // The scroll position and playback state are saved on every pause, and retainingConfig is
        // cleared.
        super.onPause();

        savePlaybackState();

        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStop() {
        // Undoes onStart. An expandable list is saved unless the manager is busy saving or
        // expanding, the sync is cancelled, both services are unbound and the receivers
        // unregistered.
        super.onStop();

        if (playlistExpandable && !Radio136597_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // The cache service is unbound unconditionally because onStart binds it on every start.
        unbindService(cacheConnection);
        cacheBound = false;

        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            // Unregister refresh broadcast handler.
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            // Unregister refresh broadcast handler.
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            // Unregister refresh broadcast handler.
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing these makes the next use look the views up again, and makes updatePlaybackUi
        // fetch the title afresh.
        trackTitleView = null;

        seekBar = null;

        hideRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (infoLoadTask != null) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }
        trackInfoItem = null;

        this.audioService = null;
    }

    /**
     * True when the service's list matches this screen's. The broadcast receiver and the controls
     * use it to tell their own playback from playback of another list.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Brings title, time and buttons in line with the service for this list. The title is fetched
     * only when trackTitleView is null, which holds after onStop and after playTrack, so an
     * existing title is not rewritten on each call. While playing it starts the one-second
     * progress ticks.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Get current position.
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormat.format(position));
                }
                else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setCurrentTimeText("0:00");
            }

            // Update buttons.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // Brings the service's playlist in line with a newly loaded list, keeping its current track.
    private void syncServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The shown callers assign the playlist field to newList before calling, so this
                // compares the service's list with the new list itself. When they differ and the
                // service list does not match newList either, the early return leaves the service
                // untouched.
                if (!servicePlaylist.sameAs((Object) playlist)) {
                    if (!servicePlaylist.matches(newList)) {
                        return;
                    }
                    // The service's current index is kept when it still points at the service's
                    // current item; otherwise newList is searched for that item, first with
                    // indexOf, then by uri. Example: index 2 holding the current item carries over
                    // as 2. If nothing is found, newList keeps its own index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newList.indexOf(item);
                            if (index == -1) {
                                index = newList.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }

                // newList takes over the service's playback state before it is handed over.
                newList.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /**
     * Stores in this activity's private preferences the first fully visible row (0 when there is
     * none), and the list's playback state name and current index. commit writes synchronously.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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
     * Asks the playlist manager to load the saved list file, accepting one no older than
     * maxAgeMillis. The receiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED answers.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev130378.app158040.Radio136597.PlaylistManager.action.LOAD", null, this, Radio136597_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio136597_playlist.json");
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Starts a manager expansion of the resource arrays and shows the spinner. The manager is
     * first given a list built from the expander settings alone: cache key, automatic mode,
     * shuffle order, repeat OFF and class name. SAVE_AFTER_EXPANDING asks it to write the result
     * to the same file.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev130378.app158040.Radio136597.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio136597_PlaylistManager.class);

        // Get list settings.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.cacheKey = "Radio136597/radio_playlist_158040_130378_136597";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.order = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = getClass().getName();
        Radio136597_PlaylistManager.setCurrentPlaylist(expander.build());

        // Start the background process.
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID", R.array.Radio136597_track_files);
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio136597_track_titles);
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio136597_track_descriptions);
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio136597_track_types);
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio136597_playlist.json");
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshSpinner();
    }

    private void savePlaylistFile() {
        Intent intent = new Intent("net.mivorio.dev130378.app158040.Radio136597.PlaylistManager.action.SAVE", null, this, Radio136597_PlaylistManager.class);

        // Start the background process.
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio136597_playlist.json");
        // The intent carries only the file name, so the list is handed to the manager through its
        // static setter before the service starts.
        Radio136597_PlaylistManager.setCurrentPlaylist(this.playlist);

        startService(intent);
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its list, then scrolls to the
     * row saved by savePlaybackState. Autoplay plays track 0 when the service is stopped, or when
     * it is paused on another list; a service paused on this list is left alone.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            // Fill in the track info for each object.
            if (recyclerView.getAdapter() == null) {
                AudioListAdapter adapter = new AudioListAdapter(Radio136597.this, this, this, playlist, R.layout.audio_list_row_radio136597);
                adapter.setCache(audioCacheService);
                recyclerView.setAdapter(adapter);
            }
            else {
                AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // A missing saved row scrolls to the top.
                int position = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }

            // See if should autoplay first track.
            if (autoPlayFirst && playlist != null && this.audioService != null) {
                boolean chosenServiceList = playlist.matches(audioService.getPlaylist());

                boolean play = false;
                if (this.audioService.isStopped()) {
                    play = true;
                }
                else if (this.audioService.isPaused() && !chosenServiceList) {
                    play = true;
                }

                if (play) {
                    playTrack(0);
                }

                autoPlayFirst = false;
            }
        }
    }

    /**
     * Selects the index in the list. If the adapter returns an item and audioService is set, it
     * hands the service this list and sends a play intent for that index. Without an adapter item
     * only the selection changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)((AudioListAdapter)adapter).getItem(index) : null;
        if (item != null && this.audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getActionPlay(), null, this, this.audioService.getClass());
            intent.putExtra("net.mivorio.dev130378.app158040.extra.TRACK_INDEX", index);
            startService(intent);

            // Cleared so that updatePlaybackUi fetches the new track's title.
            trackTitleView = null;

            // After the connection drops, the same play intent is used to bind again.
            if (!serviceBound) {
                this.serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * The order of this playlist, else the service's, else SEQUENTIAL.
     */
    private Playlist.PlaylistOrder getShuffleMode() {
        Playlist.PlaylistOrder playlistMode = null;

        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.order;
            }
            else if (this.audioService != null) {
                playlistMode = this.audioService.getPlaylistOrder();
            }
            else {
                playlistMode = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * Applies the order to this list and to the service's list, and stores it as PLAYLIST_MODE in
     * the shared AudioActivity preferences. A null or empty name shows no toast.
     */
    private void setShuffleMode(Playlist.PlaylistOrder playlistMode, String name) {
        if (playlist != null) {
            playlist.order = playlistMode;
        }

        Playlist p = audioService != null ? audioService.getPlaylist() : null;
        if (p != null) {
            p.order = playlistMode;
        }

        // Save the new state.
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev130378.app158040.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if (name != null && name.length() > 0) {
            showToast(name);
        }
    }

    /**
     * Follows the same pattern for repeat mode: the service gets it through setRepeatMode, the
     * list directly, and REPEAT_MODE is stored. A later PLAYLIST_LOADED or PLAYLIST_EXPANDED sets
     * the new list back to OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String name) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        // Save the new state.
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev130378.app158040.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (name != null && name.length() > 0) {
            showToast(name);
        }
    }

    /**
     * Pause shows only when isPlaying is true and this list is the one playing; play shows in
     * every other case. Exactly one of the two is visible once both are found.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = false;
        if (isPlaying && isPlayingThisPlaylist()) {
            playing = true;
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the view is missing, so the saved state still holds the
        // text.
        this.statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * A single Toast is reused, so a new message replaces the text of the last one instead of
     * queuing another.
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

    @Override
    public void onTrackPlay(int index) {
        if (index >= 0) {
            playTrack(index);
            Analytics.logEvent("Radio", "Play", "Radio136597");
        }
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                if (isPhoneAvailable()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int soundType) {
        String result = null;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return result;
    }

    /**
     * A device reporting PHONE_TYPE_NONE counts as having no phone; without a TelephonyManager, a
     * phone is assumed.
     */
    private boolean isPhoneAvailable() {
        boolean result;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        else {
            // Assume a phone is available.
            result = true;
        }

        return result;
    }

    /**
     * Stores the code and the index, then asks for write access to external storage: through a
     * rationale dialog first when the platform asks for one, directly otherwise. If access is
     * already granted, it calls setAsSound at once, mapping codes 1, 2 and 3 to types 1, 2 and 4,
     * and clears the pending pair.
     */
    private void requestStoragePermission(int requestCode, int index) {
        this.pendingIndex = requestCode;
        this.pendingType = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The rationale's OK passes pendingIndex, the original request
                                // code, so onRequestPermissionsResult maps it the same way.
                                ActivityCompat.requestPermissions(Radio136597.this, new String[] {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                },
                                        Radio136597.this.pendingIndex);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Radio136597.this.pendingIndex = -1;
                                Radio136597.this.pendingType = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio136597.this.pendingIndex = -1;
                        Radio136597.this.pendingType = -1;
                    }
                };

                showConfirmDialog(msg, listener, cancelListener);
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                },
                        requestCode);
            }
        }
        else {
            // Permission is granted. Go from here.
            switch (requestCode) {
                case 1:
                    setAsSound(this.pendingType, 1);
                    break;
                case 2:
                    setAsSound(this.pendingType, 2);
                    break;
                case 3:
                    setAsSound(this.pendingType, 4);
                    break;
            }

            this.pendingIndex = -1;
            this.pendingType = -1;
        }
    }

    /**
     * Both buttons share one listener that switches on the button, and dismissing the dialog goes
     * to cancelListener.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Sets the item at index as the given RingtoneManager type through SetRingtoneService. It
     * needs mounted external storage and a valid item, and refuses live streams. On a device
     * without a phone only the ringtone type is refused. Each refusal shows a toast.
     */
    private void setAsSound(int index, int type) {
        boolean available = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        if (available) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    boolean isStream = false;
                    if (item.source.isLive()) {
                        isStream = true;
                    }
                    if (!isStream) {
                        if (!isPhoneAvailable()) {
                            // Notification and alarm sounds still go ahead without a phone.
                            if (type == RingtoneManager.TYPE_RINGTONE) {
                                Toast.makeText(Radio136597.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            }
                            else {
                                Intent intent = new Intent(Radio136597.this, SetRingtoneService.class);
                                intent.putExtra("net.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_ITEM", item);
                                intent.putExtra("net.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                                intent.putExtra("net.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_TYPE", type);
                                startService(intent);
                            }
                        }
                        else {
                            Intent intent = new Intent(Radio136597.this, SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("net.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("net.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                    else {
                        Toast.makeText(Radio136597.this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    // Not found? Show an error.
                    Toast.makeText(Radio136597.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                // No playlist?
                Toast.makeText(Radio136597.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            // The message names the sound type through soundTypeName, so type must be one of the
            // three RingtoneManager values.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * With no refresh item yet, the request is stored in startProgressPending for
     * onCreateOptionsMenu; otherwise the item's action view becomes the progress layout.
     */
    private void showRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            startProgressPending = false;
        }
        else {
            startProgressPending = true;
        }
    }

    /**
     * Restores the item's normal view and drops any deferred request.
     */
    private void hideRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        startProgressPending = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the return from the write-settings screen. If access is now granted, the
        // saved request continues to the storage step; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingIndex != -1 && pendingType != -1) {
                    requestStoragePermission(pendingIndex, pendingType);
                }
            }
            else {
                this.pendingIndex = -1;
                this.pendingType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Below Android M write access needs no grant and counts as available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Stores the request and explains the need. OK opens the system write-settings screen for this
     * package with request code 50, which onActivityResult handles; cancel or dismiss clears the
     * pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        this.pendingIndex = requestCode;
        this.pendingType = index;

        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev130378.app158040"));
                        Radio136597.this.startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Radio136597.this.pendingIndex = -1;
                        Radio136597.this.pendingType = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Radio136597.this.pendingIndex = -1;
                Radio136597.this.pendingType = -1;
            }
        };

        showConfirmDialog(msg, listener, cancelListener);
    }

    /**
     * Aligns each playlist item's cache entry with the player and the disk. Saved flags without a
     * file are cleared, stale playing or streaming marks become STOPPED, queued items may start
     * downloading, and the current track is marked PLAYING, STREAMING or PAUSED. doInBackground
     * reads the activity's fields on a worker thread, and onPostExecute redraws the list when
     * anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        private Radio136597 activity;

        public CacheSyncTask(Radio136597 activity) {
            this.activity = activity;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // With keepSavedFiles false the file check is never reached, so every saved flag
                // is cleared. Example: an item marked saved whose file still exists loses the flag
                // while caching is disabled.
                boolean keepSavedFiles = CacheSettings.isCacheEnabled();
                boolean downloadMode = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isCurrentList = activity.playlist.matches(activity.audioService.getPlaylist());

                    // Retrieve the currently playing item from the background service so we can see if
                    // the item is even in this list.
                    AudioItem currentItem = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Synchronize the cache item status with the audio service.
                    int count = activity.playlist.size();
                    result = false;
                    // isCancelled is checked for each item, so a cancel from startCacheSync or
                    // onStop ends the loop early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        // Get the item.
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);

                            // See if we have this item cached already.
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.saved && !(keepSavedFiles && activity.cachedFileExists(uri))) {
                                    // File isn't cached. Clear saved flag.
                                    activity.audioCacheService.setItemSaved(uri, false);
                                    result = true;
                                }

                                CacheItem.CacheState newCacheState = cacheItem.state;

                                // Starting a queued download does not set result, so on its own it
                                // causes no redraw.
                                if (downloadMode && newCacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((newCacheState == CacheItem.CacheState.PLAYING
                                        || newCacheState == CacheItem.CacheState.STREAMING) && (!isCurrentList || !isCurrentTrack)) {
                                    // Example: a row still marked PLAYING after the service moved
                                    // to another track or list becomes STOPPED here; the real
                                    // current track is marked again just below.
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The current track's state is written from the service whether or not
                            // it had a cache entry; a stopped service writes nothing here.
                            if (isCurrentList && isCurrentTrack) {
                                // Item is in the service's list and is the current item.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a playback service only the saved flags are checked.
                    int count = activity.playlist.size();
                    result = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        // Get the item.
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            // Clear the saved flag of items whose file is gone.
                            if (activity.audioCacheService.hasItem(uri) && activity.audioCacheService.getItem(uri).saved
                                    && !(keepSavedFiles && activity.cachedFileExists(uri))) {
                                activity.audioCacheService.setItemSaved(uri, false);
                                result = true;
                            }
                        }
                    }
                }
            }
            else {
                if (activity.playlist != null) {
                    AudioCacheService acs = activity.audioCacheService;
                }
                result = false;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled task never redraws, so a replaced or stopped sync leaves the list as it
            // is.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Start playback.
                if (this.audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev130378.app158040.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    Analytics.logEvent("Radio", "Play", "Radio136597");
                }
            }
            else if (id == R.id.pause) {
                // Pause playback.
                if (this.audioService != null) {
                    Intent intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                // Stop playback.
                if (this.audioService != null) {
                    Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    // Previous.
                    Intent intent = new Intent(audioService.getActionRewind(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                else {
                    // Smart prev of visible list only.
                    if (playlist != null) {
                        // Only the shown list's selection moves; the redraw makes the new
                        // selection visible.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        // No playlist?
                        Toast.makeText(Radio136597.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    // Next.
                    Intent intent = new Intent(this.audioService.getActionSkip(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                else {
                    // Smart next of visible list only.
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        // No playlist?
                        Toast.makeText(Radio136597.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggle shuffle.
                if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                    // Only SEQUENTIAL switches to SHUFFLE; any other order goes back to
                    // SEQUENTIAL, and each change is toasted.
                    setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Set repeat to next state.

                // Get the current state.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting
                // each new state; a missing list or mode counts as OFF.
                switch (repeatMode) {
                    case OFF:
                        // Update state to One.
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        // Update state to All.
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        // Update state to Off.
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }
}
