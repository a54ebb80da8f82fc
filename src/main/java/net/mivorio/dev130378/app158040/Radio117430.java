/*
 * Runs a screen that lists radio tracks defined in resource arrays, plays them through a bound
 * audio service and tracks their download state through a bound cache service. onCreate either
 * builds the playlist at once from the arrays or asks a playlist manager service to load or expand
 * it, and the manager answers with broadcasts that replace the playlist field and hand it to the
 * audio service. onStart binds both services and registers four broadcast receivers, and onStop
 * undoes each of those steps so the next onStart can repeat them. Audio broadcasts drive the play
 * and pause buttons, time text, seek bar and title, while CacheSyncTask brings each row's cache
 * state in line with the player on a background thread. Context-menu actions lead to ringtone
 * setting behind two permission steps, to downloads, and to a track info dialog whose fetch runs
 * as a task and reports back through showTrackInfo.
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
 * Acts as click listener for the player buttons and as item-click and context-menu listener for
 * the list adapter. The playlist, audioService and cacheService fields are shared by the UI thread
 * and by CacheSyncTask.
 */
public class Radio117430 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    /**
     * Request codes 1 to 3 double as context-menu group ids in onCreateTrackMenu and as permission
     * request codes, so one value names a ringtone type across the menu, the permission result and
     * requestStorageAndSetRingtone.
     */
    static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult to resume a
     * pending ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Dialog ids live apart from request codes, so DIALOG_TRACK_INFO sharing the value 2 with
     * REQUEST_SET_NOTIFICATION_SOUND does not clash.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Actions sent to the playlist manager service by loadPlaylist, savePlaylist and
     * expandPlaylist.
     */
    private static final String ACTION_LOAD_PLAYLIST = "net.mivorio.dev130378.app158040.Radio117430." +
            "PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE_PLAYLIST = "net.mivorio.dev130378.app158040.Radio117430." +
            "PlaylistManager.action.SAVE";

    private static final String ACTION_EXPAND_PLAYLIST = "net.mivorio.dev130378.app158040.Radio117430." +
            "PlaylistManager.action.EXPAND";

    /**
     * Broadcast actions the manager sends back; onStart registers PlaylistManagerReceiver for all
     * five.
     */
    private static final String PLAYLIST_MANAGER_RECEIVER_ACTION = "net.mivorio.dev130378.app158040." +
            "Radio117430.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String PLAYLIST_MANAGER_EXPANDED_ACTION = "net.mivorio.dev130378.app158040." +
            "Radio117430.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String PLAYLIST_MANAGER_NOT_LOADED_ACTION = "net.mivorio.dev130378.app158040." +
            "Radio117430.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String PLAYLIST_MANAGER_SAVED_ACTION = "net.mivorio.dev130378.app158040." +
            "Radio117430.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String PLAYLIST_MANAGER_ERROR_ACTION = "net.mivorio.dev130378.app158040." +
            "Radio117430.PlaylistManager.broadcast.ERROR";

    /**
     * Extra holding a PlaylistStatus constant name on the error broadcast; PlaylistManagerReceiver
     * parses it with valueOf.
     */
    private static final String PLAYLIST_MANAGER_EXTRA_STATUS = "net.mivorio.dev130378.app158040.PlaylistManager." +
            "extra.STATUS";

    // String keys to store our instance's data in a Bundle during a configuration change

    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private static boolean enabledFlag = true;

    private static MivorioActivity.NavigationHelper themeHelper = new MivorioActivity.NavigationHelper();
    /**
     * -1 marks the color as not yet read; onCreate fills it from ThemeColors once, and share texts
     * use its name as a fallback.
     */
    int defaultThemeColor = -1;

    /**
     * Set in audioConnection once binding completes and cleared in onDestroy; most callers check
     * it for null because broadcasts and clicks can arrive before the bind.
     */
    private AudioService audioService;
    /**
     * Set in cacheConnection; code that needs the cache falls back to starting AudioCacheService
     * with an intent while this is null.
     */
    private AudioCacheService cacheService;

    // Managed dialog specific members
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, saved across a configuration change and applied by a
     * posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched; it is saved as a parcelable, so a non-null value after a
     * restart means the progress dialog was showing.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask trackInfoTaskRef;
    /**
     * Compared by isNewBadHtml to decide whether a live stream's info is fetched; volatile so a
     * write from another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    private CacheSyncTask cacheTask;
    private AudioCacheServiceReceiver cacheReceiver;

    /** Starts a cache sync in place of one that still runs. */
    private void startCacheSync() {
        // Cancelling with interrupt lets only the newest task touch the list, since a cancelled
        // task's onPostExecute skips the redraw.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        // doInBackground reads every field through this reference, so it must be set before
        // execute.
        cacheTask.activity = this;
        cacheTask.execute();
    }
    /**
     * True when the track arrays need expanding through the manager service; it picks the load,
     * save and expand paths in onCreate, onStop and onRestart.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * Set when the activity is retained for a configuration change and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner was asked for before the menu item existed;
     * onCreateOptionsMenu starts it once the item is created.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh menu item stays in the menu; set for expandable playlists and
     * saved across restarts.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to show; cleared by the dialog's OK and cancel
     * handlers.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The type and row of a ringtone request held while permission dialogs or the settings screen
     * are open; -1 means nothing is pending.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    /**
     * Replaced in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is reused so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast = null;

    /**
     * ARGB color for the control icons and texts; applyToolbarColor replaces it from the theme or
     * the palette swatch.
     */
    private int textColor = 0xDFFFFFFF;
    private int toolbarColor;
    private int toolbarAccentColor = 0xDFFFFFFF;
    /**
     * serviceBound follows the live connection, and serviceStarting stops a second bindService
     * while the first has not yet connected.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Switches for the context-menu entries; the three sound entries are added only while their
     * flag is true, and share starts enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareMenu = true;

    /**
     * Flipped by each run of the blinker so the time text shows and hides in turn.
     */
    private boolean blinkOn = false;
    /**
     * Last text given to setTrackTitle, saved in the bundle so the title survives a restart.
     */
    private String statusText;

    // Listens for state changes from the audio service
    private AudioServiceReceiver audioReceiver;

    // Used to listen for operation responses from ringtone service
    private SetRingtoneReceiver ringtoneReceiver;

    // Used to listen for responses from playlist manager
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Tracks whether the cache connection is live; set on connect, cleared on disconnect and in
     * onStop.
     */
    private boolean cacheBound;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession pendingTask;

    /**
     * Each run flips the time text between visible and invisible, which the Blinker repeats to
     * show a paused state. Callers that stop it set the view VISIBLE again, since the last run may
     * have left it hidden.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // The time view is looked up lazily by setTimeText, so the blinker does nothing until
            // it exists.
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    // Updates the seek bar and time text once a second while playback is active
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                // The seek bar is looked up again after a restart, as the Stopped state does.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    // -1 from the service means no position is known, so the text shows 0:00
                    // instead of a formatted time.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // The runnable reposts itself only while the service is playing, so the loop
                    // ends by itself on pause or stop; updatePlayerUi starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio117430.this.progressUpdater, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormat.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(Radio117430.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Created on the UI thread, so runnables posted to it from task callbacks run there and may
     * show dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation at creation time, read from the default display when one is available.
     */
    private int lastRotation = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio117430_activity_title);

        // The controls layout replaces the stub; -1 equals View.NO_ID, so the inflated root keeps
        // its own id instead of taking one from the stub.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(-1);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up once and cached; updatePlayButtons repeats the lookup if a field
        // is still null.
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

        // The recycler view has no null check here, so the content layout must contain it; its
        // adapter is created later by refreshList.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultThemeColor == -1) {
            defaultThemeColor = ThemeColors.getDefault(this);
        }

        boolean trackInfoPending;
        // A saved bundle restores the track info state, the title text, the spinner flag and the
        // playlist flags from before the configuration change.
        if (savedInstanceState != null) {
            boolean wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // Info is treated as pending if a fetch was under way or the dialog was showing;
            // either case loads the playlist with no age limit below.
            trackInfoPending = pendingTrackItem != null ? true : wasShowingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // The title view is refreshed from the saved text only when one was saved.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        autoPlayPending = false;

        // The playlist is set up here only when the manager is idle; otherwise its coming
        // broadcast delivers the playlist.
        if (!Radio117430_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio117430_track_types,
                    R.array.Radio117430_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Skip the age check while track info is being shown or fetched
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A playlist that needs no expansion is built on the UI thread from the four
                // arrays, with the saved shuffle order and repeat off, and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.cacheKey = "Radio117430/radio_playlist_158040_130378_117430";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Radio117430_track_files,
                        R.array.Radio117430_track_titles,
                        R.array.Radio117430_track_descriptions,
                        R.array.Radio117430_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.order = currentPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // While the manager is busy, a fresh start works the flags out from the arrays, but a
            // restart keeps the values read from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio117430_track_types,
                        R.array.Radio117430_track_files);
            }
            // startRefreshAnimation only records the request if the menu is not built yet, and
            // onCreateOptionsMenu starts it later.
            if (Radio117430_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // 3 is the value of AudioManager.STREAM_MUSIC, so the hardware volume keys change media
        // volume while this screen shows.
        setVolumeControlStream(3);
        AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT, false);

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }

        // -1 asks applyToolbarColor to derive the text color from the toolbar theme;
        // onToolbarSwatchReady calls it again with a swatch color.
        applyToolbarColor(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read on each start, so a preference change made elsewhere applies when the screen
        // returns.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Asynchronously fetch AudioService instance
        if (!serviceBound && !serviceStarting) {
            // Set before bindService so a second onStart or playTrack before the connection
            // arrives does not bind again.
            serviceStarting = true;
            Intent startIntent =
                    new Intent("net.mivorio.dev130378.app158040.audio.action.START",
                            null, Radio117430.this, AudioService.class);
            // 3 is the player type this screen gives the service; the same value is written to
            // audioService.playerType wherever a playlist is handed over.
            startIntent.putExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound while the screen shows; it loads the screen's cache index.
        bindService(new Intent("net.mivorio.dev130378.app158040.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Register broadcast receiver to listen for broadcasts from Audio Service.
        // These are used to update player buttons, time text and track title.

        if (audioReceiver == null) {
            // Each receiver is created only while its field is null; onStop unregisters it and
            // nulls the field, so every start registers each receiver once.
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev130378.app158040.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev130378.app158040.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        // Register broadcast receiver to listen for ringtone events.

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev130378.app158040.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register broadcast receiver to listen for playlist manager events.

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(PLAYLIST_MANAGER_RECEIVER_ACTION);
            filter.addAction(PLAYLIST_MANAGER_NOT_LOADED_ACTION);
            filter.addAction(PLAYLIST_MANAGER_SAVED_ACTION);
            filter.addAction(PLAYLIST_MANAGER_EXPANDED_ACTION);
            filter.addAction(PLAYLIST_MANAGER_ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev130378.app158040.AudioCache.broadcast.LOADED");
            filter.addAction("net.mivorio.dev130378.app158040.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("net.mivorio.dev130378.app158040.AudioCache.broadcast.DOWNLOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
        }

        // The services have usually not connected yet, so this often does nothing and the audio
        // connection callback runs it again.
        updatePlayerUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Left out when null, so getParcelable returns null on restore and no fetch is resumed.
        if (pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // key is absent and restores as 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause clears the mark again.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the first visible row and the playback state each time the screen loses focus, so
        // refreshList can scroll back to that row.
        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The manager is asked to save only when it is not already saving or expanding, so two
        // writes of the same file do not overlap.
        if (playlistExpandable && !Radio117430_PlaylistManager.isSavingOrExpanding(this)) {
            // Save existing status to persistent storage so it can be reloaded later
            savePlaylist();
        }

        // A sync task still running would read fields that are about to be cleared, so it is
        // cancelled and dropped here.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind service
        if (serviceBound) {
            // Resetting both flags lets the next onStart bind again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        // onStart binds the cache service on every start, so it is unbound here without a check.
        unbindService(cacheConnection);
        cacheBound = false;
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Unregister audio service broadcast listener
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Unregister ringtone manager broadcast listener
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister playlist manager broadcast listener
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so they are looked up again after a restart;
        // progressUpdater and the Stopped case refind the seek bar.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists reload on return; EXPANDED re-expands from the arrays and
        // SAVED loads the file with a 24-hour maximum age.
        if (playlistExpandable) {
            AdHelper.refresh();

            // Reload playlist
            PlaylistStatus status = Radio117430_PlaylistManager.loadStatus(this);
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When sharing is shown, the item is pinned to the action bar with its share icon;
        // otherwise it is removed.
        if (showShareMenu) {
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

        // The refresh item is kept so the spinner can be set on it, and a spinner asked for
        // earlier starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns false for ids it does not handle so onOptionsItemSelected passes them to the base
     * class; the shuffle items also return false after acting so the base class sees them too.
     */
    private boolean onOptionsActivityItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();

        if (id == R.id.share) {
            // The share text tries the service's now-playing text plus a remote item's uri, then
            // the playlist's current item, then a line naming the default theme color. With title
            // Song and a remote item the result is listening_to(Song) followed by a space and the
            // uri.
            String trackLabel = "";

            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                    trackLabel = getString(R.string.listening_to, title);
                }

                AudioItem currentItem = audioService.getCurrentItem();

                if (currentItem != null && currentItem.isRemote()) {
                    if (trackLabel.length() > 0) {
                        trackLabel += " ";
                    }
                    trackLabel += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // buildTrackLabel already wraps its result in listening_to, so this branch returns
                // the full text.
                trackLabel = buildTrackLabel(playlist.getCurrentItem());
            }

            if (trackLabel.length() == 0) {
                trackLabel = getString(R.string.listening_to, ThemeColors.getName(this, defaultThemeColor));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, trackLabel);
            startActivity(intent);

        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getActionStop(),
                        null, Radio117430.this, audioService.getClass()));
            }
        } else if (id == R.id.refresh) {
            // Saves the scroll position first, since the expanded playlist replaces the adapter's
            // data and refreshList scrolls back to that row.
            savePlaylistState();

            expandPlaylist();

            Analytics.logEvent("Radio", "Refresh", "Radio117430");
            Analytics.logMessage("Radio", "Refresh", null);
        } else if (id == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
            result = false;
        } else if (id == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
            result = false;
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                result = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                result = false;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                result = false;
            }
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(Radio117430.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else {
            result = false;
        }

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = onOptionsActivityItemSelected(item);

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        boolean handled;
        // The request code is the type constant from requestStorageAndSetRingtone, and
        // pendingPosition still holds the row chosen in the context menu.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                handled = true;
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                handled = true;
                break;
            case REQUEST_SET_ALARM_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Pending values are cleared after every result, granted or not, so a later result cannot
        // act on an old request.
        pendingType = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // On return from the write-settings screen, a granted permission moves on to the storage
        // step with the saved type and row; otherwise the request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingType != -1) && (pendingPosition != -1)) {
                    requestStorageAndSetRingtone(pendingType, pendingPosition);
                }
            } else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgbColor, int swatchBodyTextColor) {
        // -1 means no swatch color, so the controls keep their background while the text color is
        // still applied.
        int newToolbarColor = swatchRgbColor;
        if (newToolbarColor != -1) {
            toolbarColor = newToolbarColor;

            LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(swatchBodyTextColor);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is left to the shared navigation helper, asked with
        // the material key.
        boolean result = themeHelper.isReachable(this, "material");
        return result;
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
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play gives the service this playlist and starts it at the playlist's current index,
            // or at 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getActionPlay(),
                            null, Radio117430.this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev130378.app158040.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(
                            "net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    Analytics.logEvent("Radio", "Play", "Radio117430");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getActionPause(),
                            null, Radio117430.this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getActionStop(),
                            null, Radio117430.this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Prev and next go to the service only while it plays this playlist; otherwise
                // they move the local cursor and redraw the rows so the highlight follows.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getActionRewind(),
                            null, Radio117430.this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio117430.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getActionSkip(),
                            null, Radio117430.this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio117430.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between the two orders and shows a toast naming the new state.
                if (currentPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // cycle through repeat modes
                Playlist.RepeatMode repeatMode = (playlist != null) && (playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a null playlist or
                // mode counts as OFF.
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        int itemId = item.getItemId();

        // The item id is the track index that onCreateTrackMenu passed to menu.add, and the group
        // id picks the action; -1 goes to the base class.
        if (itemId != -1) {
            Intent share;
            AudioItem audioItem;

            switch (item.getGroupId()) {
                case REQUEST_SET_RINGTONE: // Ringtone
                    if (ringtoneEnabled) {
                        // The three sound types pass through write settings first, then storage
                        // permission, before setRingtone runs.
                        if (canWriteSettings()) {
                            requestStorageAndSetRingtone(REQUEST_SET_RINGTONE, itemId);
                        } else {
                            requestWriteSettingsAndSetRingtone(REQUEST_SET_RINGTONE, itemId);
                        }
                    }
                    break;

                case REQUEST_SET_NOTIFICATION_SOUND: // Notification Sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetRingtone(REQUEST_SET_NOTIFICATION_SOUND, itemId);
                        } else {
                            requestWriteSettingsAndSetRingtone(REQUEST_SET_NOTIFICATION_SOUND, itemId);
                        }
                    }
                    break;
                case REQUEST_SET_ALARM_SOUND: // Alarm Sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetRingtone(REQUEST_SET_ALARM_SOUND, itemId);
                        } else {
                            requestWriteSettingsAndSetRingtone(REQUEST_SET_ALARM_SOUND, itemId);
                        }
                    }
                    break;
                // Shares the chosen row's label, or the theme-color fallback when the label is
                // empty; a missing item or playlist shows an error toast instead.
                case 4: // Share
                    if (shareEnabled) {
                        share = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String listeningTo = buildTrackLabel(audioItem);
                                if (listeningTo.length() == 0) {
                                    listeningTo = getString(R.string.listening_to, ThemeColors.getName(this, defaultThemeColor));
                                }

                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            } else {
                                Toast.makeText(Radio117430.this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Radio117430.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    break;
                // Storing the item and showing the progress dialog is enough, since
                // onPrepareDialog starts the fetch for pendingTrackItem.
                case 6: // Track Info
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Download and play works through the bound service when present, else through a
                // DOWNLOAD intent with AUTOPLAY true. The DOWNLOADED broadcast with AUTOPLAY then
                // makes AudioCacheServiceReceiver play the row. Live and non-downloadable items
                // are skipped.
                case 11: // Download and play
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if ((trackItem != null) && trackItem.isDownloadable() && !trackItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(trackItem.uri, false, true);
                            } else {
                                Intent startIntent =
                                        new Intent("net.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", trackItem.uri);
                                startIntent.putExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", true);
                                startService(startIntent);
                            }

                            Analytics.logEvent("Radio", "Play", "Radio117430");
                        }
                    }
                    break;
                // Same as download and play but with autoplay off, so nothing starts when the
                // download finishes.
                case 12: // Download only
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if ((trackItem != null) && trackItem.isDownloadable() && !trackItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(trackItem.uri, false, false);
                            } else {
                                Intent startIntent =
                                        new Intent("net.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", trackItem.uri);
                                startIntent.putExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", false);
                                startService(startIntent);
                            }
                        }
                    }
                    break;
                // Cancel needs the bound service, since no intent fallback exists for it here.
                case 13: // Cancel download
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem cancelTrackItem = playlist.getItem(itemId);
                            if (cancelTrackItem != null) {
                                cacheService.cancelDownload(cancelTrackItem.uri);
                            }
                        }
                    }
                    break;

                // Groups 14 and 15 both play the chosen row.
                case 14:
                    playTrack(itemId);
                    Analytics.logEvent("Radio", "Play", "Radio117430");
                    break;
                case 15:
                    playTrack(itemId);
                    Analytics.logEvent("Radio", "Play", "Radio117430");
                    break;

                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service holds, and they turn the service's autoplay off first.
                case 16: // Pause
                    if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        startService(new Intent(audioService.getActionPause(),
                                null, Radio117430.this, audioService.getClass()));
                    }
                    break;

                case 17: // Stop
                    if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getActionStop(),
                                null, Radio117430.this, audioService.getClass()));
                    }
                    break;

                // Reset sets the stored progress to 0; for the service's current track it also
                // resets playback. Rows redraw only when something was reset.
                case 18: // Reset
                    if ((audioService != null) && (playlist != null)) {
                        boolean handled = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(itemId), 0);
                            }
                            handled = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(itemId), 0);
                            handled = true;
                        }

                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Removes the row's cache entry through the bound service, or through a DELETE
                // intent to the cache service when not bound.
                case 19: // Delete cache entry
                    if ((playlist != null)) {
                        AudioItem deleteTrackItem = playlist.getItem(itemId);
                        if (deleteTrackItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(deleteTrackItem.uri);
                            } else {
                                Intent deleteIntent =
                                        new Intent("net.mivorio.dev130378.app158040.AudioCache.action.DELETE", null,
                                                getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", deleteTrackItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int trackId) {
        // Nothing is added for an invalid index, so the menu has no entries or header for it.
        if (playlist != null && playlist.isValidIndex(trackId)) {
            AudioItem track = playlist.getItem(trackId);
            if (track != null) {
                // The info entry needs a real item; without one the header falls back to a generic
                // title.
                menu.setHeaderTitle(track.title);
                menu.add(6, trackId, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check setRingtone repeats.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(REQUEST_SET_RINGTONE, trackId, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(REQUEST_SET_NOTIFICATION_SOUND, trackId, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(REQUEST_SET_ALARM_SOUND, trackId, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackId, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels a running info fetch so it does not report into a destroyed activity.
        if (trackInfoTaskRef != null) {
            trackInfoTaskRef.cancel(true);
            trackInfoTaskRef = null;
        }
        pendingTrackItem = null;

        audioService = null;
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {

            // The binder carries a reference to the service; later code checks audioService for
            // null, so a cleared reference is tolerated.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updatePlayerUi();
            // On reconnect to a paused service, the time text blinks, matching the Paused
            // broadcast handling.
            if ((audioService != null) && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // If the service holds a non-empty playlist matching ours, its object replaces ours so
            // both share one current index and state; an empty or missing service list is given
            // ours instead. A non-empty list that does not match is left as it is.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Autoplay waits for both the playlist and the service; whichever of refreshList
                // and this callback runs last starts row 0.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {

            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Asks the cache service to load this screen's cache index; the LOADED broadcast that
            // follows starts a cache sync.
            cacheService.queueFile("Radio117430_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A task tied to the old connection has no meaning once it is gone.
            pendingTask = null;
        }
    };

    /**
     * BroadcastReceiver used to listen for various broadcast events from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this screen's playlist, since
            // another screen's playback must not change these controls.
            if (isPlayingThisPlaylist()) {
                if ("net.mivorio.dev130378.app158040.broadcast.STATE_CHANGED".equals(action)) {
                    String playbackState = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.STATE");
                    int persistedPlayerType = intent.getIntExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold the name of a PlaybackState constant, as valueOf
                    // accepts nothing else.
                    switch (AudioService.PlaybackState.valueOf(playbackState)) {
                        // Preparing shows the new title and the pause button, stops any blinking
                        // and resets the position to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayButtons(true);
                            if ((blinker != null) && (timeCurrentView != null)) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setTimeText("0:00");
                            break;
                        case Stopped:
                            // Reset seek bar and time text, show the play button
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayButtons(false);

                            if ((blinker != null) && (timeCurrentView != null)) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            // After a stop the title is blanked unless it already shows the
                            // no-track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updatePlayerUi();
                            updatePlayButtons(true);
                            if ((blinker != null) && (timeCurrentView != null)) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows the play button and starts the blinker, which flips the
                        // time text until a later state stops it.
                        case Paused:
                            updatePlayButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // The current track's cache state follows the player.
                    startCacheSync();
                    // Rows redraw on every state change so the playing row's indicator follows the
                    // player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("net.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("net.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormat.format(seekPosition));
                    } else {
                        int seekPosition = intent.getIntExtra("net.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormat.format(seekPosition));
                    }
                } else if ("net.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.NOW_PLAYING_TEXT");
                    // An empty text shows the no-track string; a stopped service with a real title
                    // already showing blanks it, matching the Stopped handling above.
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }

                    setTrackTitle(nowPlayingText);

                } else if ("net.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("net.mivorio.dev130378.app158040.broadcast.ERROR".equals(action)) {
                    // Errors replace the title text so the user sees the message in the player
                    // bar.
                    String errorMessage = intent.getStringExtra(
                            "net.mivorio.dev130378.app158040.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * BroadcastReceiver for cache service events.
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
            // A loaded index starts a cache sync so rows show the states just read.
            if ("net.mivorio.dev130378.app158040.AudioCache.broadcast.LOADED".equals(action)) {
                startCacheSync();
            } else if ("net.mivorio.dev130378.app158040.AudioCache.broadcast.DOWNLOADED".equals(action)
                    && intent.getBooleanExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", false) && playlist != null) {
                // Download and play: the track plays once its download is done.
                int position = playlist.indexOfUri(intent.getStringExtra("net.mivorio.dev130378.app158040.extra.FROM_URI"));
                // A uri not found in the playlist gives a negative index, and nothing plays.
                if (position >= 0) {
                    playTrack(position);
                }
            }
        }
    }

    /**
     * BroadcastReceiver used to listen for ringtone service broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev130378.app158040.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * BroadcastReceiver used to listen for Playlist Manager service broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Loaded from file: the manager's playlist replaces ours and goes to the service, the
            // list is redrawn and the file is saved again.
            if (PLAYLIST_MANAGER_RECEIVER_ACTION.equals(action)) {
                // Worked out before the playlist is replaced: false when no service is bound, or
                // when the service holds a playlist that does not match the old one; a service
                // with no playlist counts as already playing it.
                boolean alreadyPlayingThisPlaylist = true;
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist))) {
                    alreadyPlayingThisPlaylist = false;
                }
                // The loaded list takes repeat OFF and keeps the shuffle order already in use.
                Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder savedPlaylistMode = currentPlaylistMode();
                Playlist serviceList = Radio117430_PlaylistManager.getCurrentPlaylist();
                if (serviceList != null) {
                    playlist = serviceList;

                    playlist.repeatMode = savedRepeatMode;
                    playlist.order = savedPlaylistMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    // Saving straight away writes the order and repeat settings just applied.
                    savePlaylist();

                    if (alreadyPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlayerUi();
                    if ((audioService != null) && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if (PLAYLIST_MANAGER_NOT_LOADED_ACTION.equals(action)) {
                expandPlaylist();
            } else if (PLAYLIST_MANAGER_EXPANDED_ACTION.equals(action)) {
                boolean alreadyPlayingThisPlaylist = true;
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist))) {
                    alreadyPlayingThisPlaylist = false;
                }
                Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder savedPlaylistMode = currentPlaylistMode();
                Playlist serviceList = Radio117430_PlaylistManager.getCurrentPlaylist();
                if (serviceList != null) {
                    playlist = serviceList;

                    playlist.repeatMode = savedRepeatMode;
                    playlist.order = savedPlaylistMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (alreadyPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if (PLAYLIST_MANAGER_SAVED_ACTION.equals(action)) {
            } else if (PLAYLIST_MANAGER_ERROR_ACTION.equals(action)) {
                String status = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_STATUS);
                if (status != null) {
                    // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // needs handling, to stop the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs off the UI thread and reads the activity's playlist and services through the activity
     * field, writing cache states; it returns whether any state changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio117430 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean changed = false;

            // Nothing is done until both a playlist and the cache service exist, and the result is
            // then false.
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // Both settings are read once per run so every row in this pass sees the same
                // values.
                boolean keepSaved = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service plays another playlist, the empty item stands in for the
                    // current track so no row here is treated as playing.
                    boolean playlistIsPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentPlaying = playlistIsPlaying ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int size = activity.playlist.size();
                    int i = 0;
                    // The loop checks cancellation before each row so a replaced or stopped task
                    // ends early.
                    while ((i < size) && !isCancelled()) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String url = playlistItem.uri;
                            boolean currentPlayingItem = playlistItem.isSameAs(currentPlaying);

                            if (activity.cacheService.hasItem(url)) {
                                CacheItem item = activity.cacheService.getItem(url);
                                // A saved mark is cleared when caching is off or its file is gone.
                                // With caching off, every saved row is cleared.
                                if (item.saved && !(keepSaved && activity.cacheFileExists(url))) {
                                    activity.cacheService.setItemSaved(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = item.state;
                                // With auto-download on, a queued row starts downloading unless it
                                // is live or not downloadable.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (playlistItem.isDownloadable() && !playlistItem.source.isLive()) {
                                        activity.cacheService.download(playlistItem.uri, false, false);
                                    }
                                } else {
                                    // A row still marked playing or streaming that is not the
                                    // service's current track of this playlist is set back to
                                    // STOPPED.
                                    if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                        if (!playlistIsPlaying || !currentPlayingItem) {
                                            activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }

                            // The current track's state is copied from the service: streaming,
                            // playing or paused; a stopped service changes nothing here.
                            if (playlistIsPlaying && currentPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                        ++i;
                    }
                } else {
                    // With no audio service, only the saved marks are checked, as in the branch
                    // above.
                    int size = activity.playlist.size();
                    int i = 0;
                    while ((i < size) && !isCancelled()) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String url = playlistItem.uri;
                            if (activity.cacheService.hasItem(url) && activity.cacheService.getItem(url).saved
                                    && !(keepSaved && activity.cacheFileExists(url))) {
                                activity.cacheService.setItemSaved(url, false);
                                changed = true;
                            }
                        }
                        ++i;
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean result = (Boolean)o;

            // A cancelled task leaves the list alone, since a newer task or onStop has taken over.
            if (!isCancelled()) {
                boolean refreshList = result.booleanValue();
                if (refreshList) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;

        switch (id) {
            // The inflated view is kept in a field so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset.
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(
                        trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                // Both OK and cancel clear the flag so a later restart does not
                                // show the dialog again.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                result = dialogBuilder.create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                result = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog so the next showDialog
                        // builds a fresh one; with no task running the cancel does nothing more.
                        if (trackInfoTaskRef != null) {
                            trackInfoTaskRef.cancel(true);
                            trackInfoTaskRef = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Managed dialogs call this on each show, including the automatic reshow after a restart,
        // so the fields are written into the views each time.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Each optional section has a heading, a divider line and a text view; all
                    // three are shown for a non-empty value and all hidden otherwise. The same
                    // pattern repeats for album, year, stream info and description.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);

                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistTextView != null)
                            artistTextView.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);

                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumTextView != null)
                            albumTextView.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);

                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearTextView != null)
                            yearTextView.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);

                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastTextView != null)
                            shoutcastTextView.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after layout, when the text height
                            // is known; an earlier scrollTo would be clamped to zero.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live items fetch stream info unless their uri equals the last bad value, in which
            // case empty info is shown at once. Assets read metadata from the packaged file and
            // other items from their remote uri.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.source.isLive()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackItem = item;
                        Radio117430PlayerListener playbackListener = new Radio117430PlayerListener(this, item);

                        PlaybackListener streamInfoTask = new PlaybackListener(playbackListener);
                        trackInfoTaskRef = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    pendingTrackItem = item;

                    final AudioItem trackItem = item;
                    Radio117430MetadataListener metadataPlaybackListener = new Radio117430MetadataListener(this, trackItem);

                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(metadataPlaybackListener);
                        trackInfoTaskRef = assetInfoTask;

                        try {
                            String assetPath = item.uri;
                            String folderPath = playlist != null ? playlist.folder : null;
                            // The playlist folder is prefixed to asset paths: folder music with
                            // uri a.mp3 opens music/a.mp3.
                            if ((folderPath != null) && !"".equals(folderPath)) {
                                assetPath = folderPath + '/' + assetPath;
                            }

                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTaskRef = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Radio117430TrackInfoErrorRunnable(this, trackItem));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(metadataPlaybackListener);
                        trackInfoTaskRef = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item to fetch, a failure runnable is posted and the event is logged.
                if (handler != null) {
                    handler.post(new Radio117430TrackInfoFailureRunnable(this));
                }

                Analytics.logMessage("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    private boolean canWriteSettings() {
        boolean written = true;
        // Before API 23 no runtime check exists, so writing settings counts as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            written = Settings.System.canWrite(this);
        }

        return written;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE reports
        // none.
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Without a menu item the request is stored, and onCreateOptionsMenu starts the spinner once
     * the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            // Clearing the action view brings back the refresh icon; the stored request is dropped
            // either way.
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * True only when both exist and the service's playlist matches ours by Playlist.matches.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;
        if ((audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            result = playlist.matches(servicePlaylist);
        }

        return result;
    }

    private void updatePlayerUi() {
        // The bar is updated only while the service plays this playlist, so another screen's
        // playback is not shown here.
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is taken from the service only while the view is uncached; playTrack
                // and onStop clear the cache to force this refresh.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormat.format(position));
                } else {
                    setTimeText("0:00");
                }
                // Starts the once-a-second progress loop while playing.
                if (audioService.isPlaying() && (timeCurrentView != null)) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Type and row are stored first because the permission answer arrives later in
     * onRequestPermissionsResult.
     */
    private void requestStorageAndSetRingtone(final int type, final int position) {
        pendingType = type;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Explain why the permission is needed before requesting it
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio117430.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Radio117430.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // With storage already allowed the sound is set at once and the pending values are
            // cleared.
            switch (type) {
                case REQUEST_SET_RINGTONE:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Shows the playlist by loading it into the list adapter and restores the saved list position.
     */
    private void refreshList() {
        // The adapter is created on the first call and given the current cache service; later
        // calls only swap its playlist.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_radio117430));
                ((AudioListAdapter) recyclerView.getAdapter()).setCache(cacheService);
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scrolls back to the row saved as listIndex by savePlaylistState, or to the top when
            // none was saved.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Autoplay starts row 0 only if the service is stopped, or paused on another playlist,
            // so current playback is not interrupted.
            if (autoPlayPending && (playlist != null) && (audioService != null)) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean playlistMatches = playlist.matches(audioServicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    // Hands the newly loaded playlist to the audio service, keeping the current track in sync
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands the new playlist to the service while keeping the service's current track. If the
        // service's list does not match the new one, the method returns and the service keeps its
        // old list.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();
                // Index matching is skipped when the service already holds the old object;
                // otherwise the new list's index is set to the service's current item.
                if (!servicePlaylist.sameAs((Object) playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if its item is still the one playing; otherwise
                    // the playing item is looked up in the new list, first as an item and then by
                    // uri. Example: a service at index 4 playing an item now at index 2 of the new
                    // list sets the index to 2.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if ((currentIndex == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index not found stays -1 and is not applied, so the new list keeps its
                    // own index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Copies the service's state so savePlaylistState stores the real player state.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * False for a missing service or an empty uri; otherwise it checks the cached file on disk.
     */
    private boolean cacheFileExists(String url) {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getItemPath(url)).exists();
    }

    /**
     * Task listeners may call this off the UI thread; the references are cleared at once and the
     * dialog work is posted to the handler.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        trackInfoTaskRef = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // The empty sentinel is compared by identity, so only that instance skips the
                    // stream details.
                    if ((info != null) && (info != TrackInfo.empty())) {
                        String newLine = System.getProperty("line.separator");

                        // With a song title, the title becomes the item title, a blank line and
                        // the song: Station then Tune on two lines below it.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // The stream block lists online state, current and unique listeners, peak,
                        // maximum and bitrate, one per line.
                        trackInfoShoutcast = (info.online != 0 ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline)) +
                                newLine + getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) +
                                newLine + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) +
                                newLine + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) +
                                newLine + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are emptied so their sections hide and values from an
                    // earlier track do not show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    if (isNewBadHtml(item.uri)) {
                        Analytics.logMessage("Radio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.logMessage("Radio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * Applies the order to the screen's list and to the service's list, and stores it under
     * PLAYLIST_MODE so later playlists are built with it.
     */
    private void setPlaylistMode(Playlist.PlaylistOrder newMode, String message) {
        if (playlist != null) {
            playlist.order = newMode;
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.order = newMode;
        }

        SharedPreferences preferences = getSharedPreferences("net.mivorio.dev130378.app158040.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Order comes from the playlist, else from the service, else SEQUENTIAL.
     */
    private Playlist.PlaylistOrder currentPlaylistMode() {
        Playlist.PlaylistOrder mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.order;
            } else if (audioService != null) {
                mode = audioService.getPlaylistOrder();
            } else {
                mode = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * True for any non-null value that differs from lastBadHtml; when lastBadHtml is null, every
     * non-null uri counts as new.
     */
    private boolean isNewBadHtml(String html) {
        boolean result = false;

        if (html == null) {
            result = false;
        } else if (!html.equals(Radio117430.this.lastBadHtml)) {
            result = true;
        }

        return result;
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Empty messages are skipped so a blank toast never appears.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * Repeat mode goes to the service, the screen's playlist and the REPEAT_MODE preference.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        SharedPreferences preferences = getSharedPreferences("net.mivorio.dev130378.app158040.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Pause shows in place of play only while the state is playing or preparing and the service
     * holds this playlist; the stop button is left as it is.
     */
    private void updatePlayButtons(boolean playingOrPaused) {
        boolean show = playingOrPaused && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid row, not a live stream, and
     * telephony when a ringtone is wanted; each failure shows its own toast.
     */
    private void setRingtone(int position, int type) {
        boolean externalStorageAvailable = false;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            externalStorageAvailable = true;
        }

        if (externalStorageAvailable) {
            if (playlist != null) {
                AudioItem target = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (target != null) {
                    if (target.source.isLive()) {
                        Toast.makeText(Radio117430.this, getString(R.string.unable_to_set_live_stream,
                                getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // Start Set Ringtone Service to do the work.
                            Intent intent = new Intent(Radio117430.this, SetRingtoneService.class);

                            // The item, the playlist folder and the sound type go to the ringtone
                            // service, whose result arrives as a broadcast to SetRingtoneReceiver.
                            intent.putExtra("net.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_ITEM", target);
                            intent.putExtra("net.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("net.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(intent);
                        }
                    }
                } else { // Playlist item is null
                    Toast.makeText(Radio117430.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else { // Playlist is null
                Toast.makeText(Radio117430.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio117430.this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * OK opens the system write-settings page for this package, and onActivityResult resumes the
     * request under REQUEST_WRITE_SETTINGS; cancel clears the pending values.
     */
    private void requestWriteSettingsAndSetRingtone(final int type, final int position) {
        pendingType = type;
        pendingPosition = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Launch app settings activity
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev130378.app158040"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingType = -1;
                    pendingPosition = -1;
                }
            });
    }

    /**
     * Set time text.
     *
     * @param text the text
     */
    private void setTimeText(String text) {
        // The view is looked up once and cached; onStop leaves this field set.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void applyToolbarColor(int desiredTextColor) {
        // -1 picks a color that contrasts with the toolbar theme's primary color; any other value
        // is used as given.
        if (desiredTextColor == -1) {
            int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                textColor = ThemeUtils.getContrastColor(ThemeUtils.getColorPrimary(this, resId));
            }
        } else {
            textColor = desiredTextColor;
        }

        toolbarAccentColor = textColor;
        int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            // The accent color contrasts with both the primary color and the text color, and stays
            // equal to the text color when the theme attribute is missing.
            toolbarAccentColor = ThemeUtils.getContrastColor(ThemeUtils.getColorPrimary(this, resId), textColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Title Song with artist A and year 1999 becomes Song (A, 1999), with the uri appended for
     * remote items and the whole wrapped in listening_to. An empty title falls back to the uri, or
     * an empty label.
     */
    private String buildTrackLabel(AudioItem item) {
        String trackLabel = "";
        if (item != null) {
            trackLabel = item.title;
            if ((trackLabel == null) || (trackLabel.length() <= 0)) {
                trackLabel = (item.uri != null) && (item.uri.length() > 0) ? item.uri : "";
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean showArtist = (artist != null) && (artist.length() > 0);
                boolean showAlbum = (album != null) && (album.length() > 0);
                boolean showingYear = (year != null) && (year.length() > 0);

                if (showArtist || showAlbum || showingYear) {
                    trackLabel += " (";

                    if (showArtist) {
                        trackLabel += artist;
                        if (showAlbum)
                            trackLabel += ", " + album;

                        if (showingYear)
                            trackLabel += ", " + year;
                    } else if (showAlbum) {
                        trackLabel += album;
                        if (showingYear)
                            trackLabel += ", " + year;
                    } else if (showingYear) {
                        trackLabel += year;
                    }

                    trackLabel += ")";
                }

                if (item.isRemote()) {
                    if (trackLabel.length() > 0) {
                        trackLabel += " ";
                    }

                    trackLabel += item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackLabel);
    }

    private void setTrackTitle(String trackTitle) {
        // The text is stored even when no view is found, so it can be saved and restored later.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * The current index is set before the service gets the playlist, and the row's item is read
     * from the adapter; with no adapter item or no service nothing plays.
     */
    private void playTrack(int trackId) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackId);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        final AudioItem trackItem = adapter != null ? (AudioItem) adapter.getItem(trackId) : null;
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent startIntent = new Intent(audioService.getActionPlay(), null,
                    this, audioService.getClass());
            startIntent.putExtra("net.mivorio.dev130378.app158040.extra.TRACK_INDEX", trackId);
            startService(startIntent);
            // Dropping the cached title view makes updatePlayerUi take the new title from the
            // service.
            trackTitleView = null;
            // Binding here covers a service not yet connected; the connection callback then
            // updates the player bar.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its label and throws for any other value.
     */
    private String getTypeLabel(int type) {
        String result;

        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return result;
    }

    private void expandPlaylist() {
        // Use PlaylistManagerService to expand the playlist resource so that we don't have
        // to wait while the playlist is expanded on the UI thread.
        Intent expandServiceIntent = new Intent(ACTION_EXPAND_PLAYLIST,
                null, getApplicationContext(), Radio117430_PlaylistManager.class);
        // A placeholder playlist with the current order and repeat off is published to the manager
        // before the service starts, and the arrays' resource ids go in the intent.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.cacheKey = "Radio117430/radio_playlist_158040_130378_117430";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.order = currentPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = this.getClass().getName();
        Radio117430_PlaylistManager.setCurrentPlaylist(builder.build());
        expandServiceIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio117430_track_files);
        expandServiceIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio117430_track_titles);
        expandServiceIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio117430_track_descriptions);
        expandServiceIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio117430_track_types);
        expandServiceIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio117430_playlist.json");
        // The manager saves the result after expanding, so the EXPANDED handler does not save
        // again.
        expandServiceIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandServiceIntent);

        // The spinner runs until the EXPANDED or ERROR_EXPANDING broadcast stops it.
        startRefreshAnimation();
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, and then the top row is saved.
            int firstVisiblePos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePos == -1) {
                firstVisiblePos = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePos);
                    if (playlist != null) {
                        // Player state and current index are stored only when a playlist exists.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void loadPlaylist(long maxAge) {
        // Use PlaylistManagerService to load the saved playlist so that we don't have
        // to wait while the playlist is loaded on the UI thread.
        Intent loadServiceIntent = new Intent(ACTION_LOAD_PLAYLIST,
                null, this, Radio117430_PlaylistManager.class);

        loadServiceIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio117430_playlist.json");
        // The maximum age lets the manager reject a saved file older than this many milliseconds;
        // onCreate passes 0 while track info is in use.
        loadServiceIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadServiceIntent);
    }

    private void savePlaylist() {
        // Use PlaylistManagerService to save the expanded playlist so that we don't have
        // to wait while the playlist is saved on the UI thread.
        Intent saveServiceIntent = new Intent(ACTION_SAVE_PLAYLIST,
                null, this, Radio117430_PlaylistManager.class);

        saveServiceIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio117430_playlist.json");
        // The manager saves the playlist published here, so it is set before the service starts.
        Radio117430_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveServiceIntent);
    }

    @Override
    public final void onTrackPlay(int trackId) {
        // Negative ids from the adapter are ignored.
        if (trackId >= 0) {
            playTrack(trackId);
            Analytics.logEvent("Radio", "Play", "Radio117430");
        }
    }

}
