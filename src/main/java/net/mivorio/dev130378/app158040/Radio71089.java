/*
 * Shows a fixed radio playlist in a RecyclerView and drives a separate audio playback service from
 * it, mirroring that service's state in the on-screen controls. The playlist is built straight
 * from resource arrays, or it is loaded or expanded by a playlist manager service that reports
 * back through broadcasts. onStart binds the audio and cache services and registers four broadcast
 * receivers, and onStop undoes all of it. The receivers update the title, time label, seek bar,
 * play/pause buttons and the blinking of the time label, swap in new playlists, and start a
 * background task that brings each row's cache state in line with the player. Context menu actions
 * cover track info, sharing, playback, caching and setting a track as a system sound; the
 * permission steps for a sound carry the request in pendingKind and pendingPosition until it
 * finishes.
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

/**
 * The activity is its own button click listener and also receives the adapter's row-click and
 * context-menu callbacks, so the list rows and the transport buttons share the same playback
 * paths.
 */
public class Radio71089 extends MivorioActivity
        implements
        View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Holds the last text passed to setTrackTitle, even when no title view was found. It is saved
     * and restored with the instance state, and the Stopped handling compares it with the no_track
     * string.
     */
    private String statusText;
    private View trackInfoView;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private MenuItem refreshItem;
    private SeekBar seekBar;
    private TextView timeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private int controlsColor;
    /**
     * A translucent white in ARGB form, used until applyTheme works out a contrast color from the
     * toolbar theme.
     */
    private int textColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;

    /**
     * Taken from the binder when the service connects. It stays null until then, is kept through
     * onStop, and is dropped only in onDestroy, so every use first checks it for null.
     */
    private AudioService audioService;
    private TextView titleView;
    /**
     * This flag and bindRequested together stop onStart from calling bindService again while a
     * bind is still pending or already done. onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * The screen's own playlist. It may be null until the playlist manager broadcasts a loaded or
     * expanded list, and it may be replaced by the service's matching instance when the service
     * connects.
     */
    private Playlist playlist;

    /**
     * Set when a refresh spinner was asked for before the options menu existed.
     * onCreateOptionsMenu reads it and starts the spinner once the refresh item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
     * playlists and is carried across recreation in the saved state.
     */
    private boolean needRefreshAction;
    /**
     * onCreate sets this to false. When it is true, the service connection or setupList plays
     * track 0 and then clears it.
     */
    private boolean autoPlayPending;
    /**
     * True when the resource arrays describe a playlist that the manager service has to expand. It
     * picks the load-or-build path in onCreate and enables saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;

    /**
     * onStart overwrites this from the user's default play mode preference, so the STREAM
     * initializer only applies before the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * -1 means no theme has been chosen yet. onCreate replaces it with the default theme, whose
     * name is the fallback text for sharing.
     */
    int themeId = -1;

    /**
     * Gates the Share entry in the row context menu and its handling. shareVisible controls the
     * toolbar Share action instead.
     */
    private boolean shareEnabled = true;
    private boolean shareVisible = true;

    /**
     * The sound request that is waiting for a permission. pendingKind holds RINGTONE, NOTIFICATION
     * or ALARM and pendingPosition holds the playlist row; -1 in either field means nothing is
     * pending. Both are reset once the request finishes or is declined.
     */
    private int pendingKind = -1;
    private int pendingPosition = -1;

    /**
     * A single Toast is reused by showToast, so a new message replaces the one on screen instead
     * of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Each receiver field is null while it is not registered. onStart registers a receiver only
     * when its field is null, and onStop unregisters it and sets the field back to null, which
     * keeps registrations balanced.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The phase of the blinking time label. Each run of the blinker shows the label when this is
     * true, hides it otherwise, and then flips it.
     */
    private boolean blinkOn = false;

    /**
     * Created when the activity is constructed, so runnables posted to it run on the main thread.
     * The track-info callbacks use it to reach the UI.
     */
    private final Handler handler = new Handler();

    private CacheSession cacheSession;

    /**
     * Example of the toggle: on the first run blinkOn is false, so the label becomes INVISIBLE and
     * blinkOn turns true; the next run shows it again. How often it runs is set by Blinker.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // The time label may not have been found yet. Until it is, the runnable changes
            // nothing, including the phase.
            if (timeView != null) {
                if (blinkOn)
                    timeView.setVisibility(View.VISIBLE);
                else
                    timeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. It writes the position into the seek bar and
     * the time label, then re-posts itself. When the service reports it is not playing, the
     * runnable does not post again, so the polling ends by itself.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Without a bound service there is nothing to show, and the runnable stops without
            // rescheduling.
            if (audioService != null) {
                // The seek bar is looked up again after a restart, as resetSeekBar does.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    final int pos = audioService.getPosition();
                    // A position of -1 means the service has no position to report, so the label
                    // falls back to 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    // The runnable is re-posted on the view it just updated, so it runs on the
                    // main thread again after 1000 ms.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    // Without a seek bar in the layout only the time label is kept up to date, and
                    // the polling is rescheduled on the label instead.
                    final int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormat.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        timeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private int rotation = -1;

    /**
     * Binding gives access to the shared playback service. On connect the screen first shows the
     * service's state, then either gives the service this playlist or adopts the service's
     * matching one, and finally runs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(
                ComponentName className,
                IBinder service
        ) {
            // The binder holds a reference to the service, and get() may return null. The code
            // after this point checks for that before using audioService.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // This runs before the playlists are reconciled below, so it compares the screen's
            // current playlist with whatever the service already has.
            updateNowPlaying();

            if (audioService != null) {
                // A paused service shows a blinking time label. Blinking is started only when
                // the paused playlist is this screen's.
                if (isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            // A service with no playlist, or an empty one, gets this screen's list with autoplay
            // off, so binding alone does not start playback.
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already plays an equal list, the screen takes the service's
                    // instance, so both sides share one current index and playback state.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);

                        // The adapter is pointed at the service's instance too, so the rows show
                        // the index that the service moves.
                        AudioListAdapter adapter =
                                (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // The pending autoplay is used once. The flag is cleared after playTrack so a
                // later reconnect does not start track 0 again.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the flag is cleared here. audioService keeps its old reference, and null checks
        // alone do not detect a lost connection.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * Connects to the download cache service. On connect it loads this screen's own cache file;
     * the cache receiver reacts to the LOADED broadcast by starting a cache sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(
                ComponentName className,
                IBinder service
        ) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // The cache is loaded from this screen's file name, so each radio screen keeps its own
            // cache index.
            cacheService.loadCache(CacheFile);
        }

        // The cache session is dropped together with the binding. cacheService is not cleared
        // here.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Tints the transport icons and colors the title and time text. An iconColor of -1 means the
     * color is worked out from the toolbar theme's primary color; any other value is used as
     * given. The views are looked up into local variables that shadow the fields of the same name,
     * so the cached view fields are left unchanged.
     */
    private void applyTheme(int iconColor) {
        // With no theme attribute resolved, meaning resolveAttr returned 0, textColor keeps its
        // previous value.
        if (iconColor == -1) {
            final int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                textColor = ThemeUtils.getContrastColor(ThemeUtils.getColorPrimary(this, themeResId));
            }
        } else {
            textColor = iconColor;
        }

        // accentColor starts equal to textColor and is replaced only when a toolbar theme
        // resolves.
        accentColor = textColor;
        final int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            accentColor = ThemeUtils.getContrastColor(
                    ThemeUtils.getColorPrimary(this, toolbarThemeResId),
                    textColor);
        }

        // set icon colors on media buttons
        ImageView playButton = (ImageView) findViewById(R.id.play);
        // SRC_IN keeps only the icon's shape and fills it with the given color, so each icon takes
        // on textColor whatever its drawn color was.
        if (playButton != null) {
            playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        // set track title text color
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(textColor);
        }

        // set time color
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(textColor);
        }

        // set icon color on stop button
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Supplies the layout that holds the music_controls stub and the recycler that onCreate looks
     * up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Whether the parent screen can be navigated to is decided by the static navigation helper,
     * which is shared by every instance.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The order of steps matters. The control stub is inflated before the buttons are looked up,
     * because the buttons live in the inflated layout. Saved state is restored before the playlist
     * path is chosen, because the restored track-info flags decide how fresh a cached playlist
     * must be.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set the title
        setToolbarTitle(R.string.Radio71089_activity_title);

        boolean wasShowingTrackInfo = false;

        // The music_controls slot is a ViewStub that is filled with the radio control layout. With
        // NO_ID the inflated root keeps the id from its own layout instead of taking the stub's
        // id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Each button is looked up only if its field is still null. A button missing from the
        // layout simply gets no listener.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size,
        // so it can skip a relayout on item changes.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // themeId is -1 on a fresh instance, so the default theme is read here on each creation.
        if (themeId == -1)
            themeId = ThemeColors.getDefault(this);

        // Restores the track-info dialog state, the title text and the refresh flags. The dialog
        // itself is recreated by the managed-dialog mechanism and refilled in onPrepareDialog.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(ShowingTrackInfoKey);

            lastBadHtml = savedInstanceState.getString(LastBadHtmlKey);

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(TrackInfoItemKey);
            // An info fetch that was running, or a dialog that was open, counts as showing track
            // info. The load below then asks for a cached playlist with a max age of 0.
            wasShowingTrackInfo = trackInfoItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString(TrackInfoTitleKey);
            trackInfoAlbum = savedInstanceState.getString(TrackInfoAlbumKey);
            trackInfoArtist = savedInstanceState.getString(TrackInfoArtistKey);
            trackInfoYear = savedInstanceState.getString(TrackInfoYearKey);
            trackInfoShoutcast = savedInstanceState.getString(TrackInfoShoutcastKey);
            trackInfoDescription = savedInstanceState.getString(TrackInfoDescriptionKey);
            trackInfoScrollY = savedInstanceState.getInt(TrackInfoScrollYKey, 0);

            // The restored title is applied straight away, so the screen shows it before the
            // service connects.
            statusText = savedInstanceState.getString(StatusTextKey);
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean(StartProgressWhenReadyKey);
            needRefreshAction = savedInstanceState.getBoolean(NeedRefreshActionKey);

            playlistExpandable = savedInstanceState.getBoolean(PlaylistIsExpandableKey);
        }

        // Autoplay is off on every creation here, and nothing else in this method turns it back
        // on.
        autoPlayPending = false;

        // When the manager is not already loading this playlist, the screen chooses its source
        // now. Otherwise a load is already running, for example across a configuration change, and
        // its broadcast will deliver the list.
        if (!Radio71089_PlaylistManager.isLoading(this)) {

            // Expandable means the resource arrays must be expanded by the manager service, so the
            // list arrives later by broadcast instead of being built here.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio71089_track_types,
                    R.array.Radio71089_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Max age is 0 when track info was being shown, otherwise DateUtils.DAY_IN_MILLIS,
                // which is 86,400,000 ms. The value goes to the manager as MAX_AGE_MILLISECS.
                final long maxAge =
                        (showingTrackInfo || wasShowingTrackInfo) ?
                                0 :
                                DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            } else {
                // A list that does not need expanding is built right here from the four parallel
                // resource arrays: files, titles, descriptions and types.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same cache key is used by expandPlaylist, so both ways of building the list
                // address the same playlist cache.
                expander.cacheKey = "Radio71089/radio_playlist_158040_130378_71089";
                expander = expander.withResources(
                        this,
                        R.array.Radio71089_track_files,
                        R.array.Radio71089_track_titles,
                        R.array.Radio71089_track_descriptions,
                        R.array.Radio71089_track_types );
                // The list takes the current shuffle order and starts with repeat off. className
                // records which activity owns the list.
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.order = currentOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.className = getClass().getName();
                // The list now exists synchronously, so the adapter can be set up right away.
                playlist = expander.build();
                setupList();
            }
        } else {
            // While a load is running, the expandable flags are worked out again only on a fresh
            // start. With saved state they were already restored above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio71089_track_types,
                        R.array.Radio71089_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion in progress keeps the spinner. Before the menu exists this only sets
            // startProgressWhenReady.
            if (Radio71089_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front, even
        // when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the ad container.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.showContentAd(this, adLayout, AdConfig.Placement.CONTENT, false);

        // The display rotation is recorded once at creation. getDefaultDisplay may return null,
        // which leaves rotation at -1.
        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            rotation = d.getRotation();
        }

        // -1 makes applyTheme work out the text color from the toolbar theme. onToolbarSwatchReady
        // later calls it again with a concrete color.
        applyTheme(-1);
    }

    /**
     * This empty override means the base activity's version of the hook does not run for this
     * screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Receives the result of an info fetch. It clears the task and item first, so the progress
     * dialog's cancel handler no longer does anything. The dialog work is posted to the handler,
     * so it runs on the main thread whichever thread calls this.
     */
    void showTrackInfoDialog(
            final AudioItem item,
            final TrackInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            // Posting puts the dialog swap after any work already queued on the main thread.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(GETTING_INFO_DIALOG);
                    setTrackInfoText(item, info);
                    // New info always opens at the top. A scroll offset is kept only through a
                    // recreation, via onSaveInstanceState.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    // Log to Analytics here.
                    if (isNewBadHtml(item.uri))
                        Analytics.logMessage(
                                "Radio",
                                "Show Track Info",
                                "Valid 7.html");
                    else
                        Analytics.logMessage(
                                "Radio",
                                "Show Track Info",
                                "Invalid 7.html");
                }

            });
        }
    }

    /**
     * Fills the fields that onPrepareDialog shows. Artist, album and year are always cleared, so
     * those sections are hidden for radio items. A non-empty info adds the song title and a
     * five-line listener status block.
     */
    private void setTrackInfoText(AudioItem item, TrackInfo info) {
        // The empty info is detected by identity with TrackInfo.empty(). Either null or that
        // instance gives a title-only dialog with no status section.
        if (info != null && info != TrackInfo.empty()) {
            final String newline = System.getProperty("line.separator");
            // Example: an item titled "Station" with song title "Song" gives "Station", two line
            // separators, then "Song". An empty song title leaves only "Station".
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // The lines are: online or offline, current and unique listeners, peak listeners, max
            // listeners and bitrate. Each is a formatted resource string joined with the system
            // line separator.
            trackInfoShoutcast = new StringBuilder()
                    .append(info.online != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Managed dialogs: showDialog creates each id once through this method and reuses it, while
     * onPrepareDialog runs before every showing. removeDialog throws the cached instance away so
     * that the next show creates it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
        // onSaveInstanceState can read its scroll offset.
        case TRACK_INFO_DIALOG:
            trackInfoView = LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both closing the dialog with OK and cancelling it clear
                            // showingTrackInfo, so a later recreation does not reopen it.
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
        // An indeterminate progress dialog is shown while info is fetched. The fetch itself starts
        // in onPrepareDialog, not here.
        case GETTING_INFO_DIALOG:
            ProgressDialog prd = new ProgressDialog(this);
            prd.setMessage(getString(R.string.getting_track_info));
            prd.setIndeterminate(true);
            prd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling interrupts the running fetch and forgets its item. After that a
                    // late result from the task can no longer reach a live fetch.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        // Removing the dialog means the next request builds a new one, and
                        // onPrepareDialog starts a fresh fetch for it.
                        removeDialog(GETTING_INFO_DIALOG);
                    }
                }

            });
            return prd;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For the info dialog, each section of title, artist, album, year, listener status and
     * description is shown only when its text is non-empty. For the progress dialog, this is where
     * the fetch for trackInfoItem starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case TRACK_INFO_DIALOG:
            // After a recreation the dialog may be prepared before showingTrackInfo is restored or
            // the view is inflated. In that case it is left as it is.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty or null title shows the track_has_no_title string instead of a
                    // blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleTextView.setText(trackInfoTitle);
                    else
                        titleTextView.setText(getString(R.string.track_has_no_title));
                }

                final View artistHeading =
                        trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine =
                        trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Heading, divider and text are switched together, so a section with no text
                // leaves no empty heading behind.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                final View albumHeading =
                        trackInfoView.findViewById(R.id.album_heading);
                final View albumLine =
                        trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                final View yearHeading =
                        trackInfoView.findViewById(R.id.year_heading);
                final View yearLine =
                        trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeading =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeading =
                        trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine =
                        trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is reapplied only when a description is present,
                        // since the description is what makes the content scroll.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // scrollTo is posted so it runs after layout. Before layout the scroll
                            // view has no content height, and the offset would be lost.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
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
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
            break;
        // Every showing starts a fetch for trackInfoItem. Live streams use stream metadata,
        // bundled assets and other tracks read file tags, and a missing item shows a failure
        // message straight away.
        case GETTING_INFO_DIALOG:
            AudioItem item = trackInfoItem;
            if (item != null) {
                // For a live item, the stream is queried only when its uri differs from
                // lastBadHtml. The uri stored there gets the dialog at once with empty info.
                if (item.source.isLive()) {
                    // The running task is kept in trackInfoTask so cancelling, or destroying the
                    // activity, can interrupt it.
                    if (isNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        PlaybackListener.PlayerListener listener = new Radio71089PlayerListener(this, item);
                        PlaybackListener shoutcastTask = new PlaybackListener(listener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(item.uri);
                    } else {
                        // An empty info produces a title-and-description dialog with no listener
                        // status.
                        showTrackInfoDialog(item, TrackInfo.empty());
                    }
                } else {
                    trackInfoItem = item;
                    MetadataListener listener =
                            new Radio71089MetadataListener(this, item);
                    // Bundled assets are read through a file descriptor, and other tracks through
                    // their URL. A file that cannot be read gives the dialog without tags.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            // Asset paths are relative to the playlist folder when it has one.
                            // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3".
                            final String dir = playlist != null ? playlist.folder : null;
                            if (dir != null && !"".equals(dir))
                                fileName = dir + "/" + fileName;
                            assetTask.execute(getAssets().openFd(fileName));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio71089TrackInfoErrorRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }
            } else {
                // A null item means the request lost its track, for example after a recreation
                // without saved state. The user gets the failure runnable and the case is also
                // logged.
                if (handler != null) {
                    handler.post(new Radio71089TrackInfoFailureRunnable(this));
                }
                Analytics.logMessage(
                        "Radio",
                        "Show Track Info",
                        "Error (AudioItem null)");
            }
            break;
        }
    }

    /**
     * Returns from the system write-settings screen. If the permission is now granted and a sound
     * request is waiting, that request continues through requestSound, which checks the storage
     * permission next. Otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        switch (requestCode) {
        case RequestSetting:
            if (canWriteSettings()) {
                if (pendingKind != -1 && pendingPosition != -1) {
                    requestSound(pendingKind, pendingPosition);
                }
            } else {
                // A denial clears the pending request, so a later grant has nothing left to run.
                pendingKind = -1;
                pendingPosition = -1;
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play, pause and stop are sent as explicit intents to the bound service's own class through
     * startService. Previous and next go to the service only when it plays this list, and
     * otherwise move this list's own cursor.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Before playing, the service is given this list and the current index, so Play
            // resumes from the highlighted row. With no list the index is 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;

                    // Using the service instance's action strings and class keeps the intent valid
                    // for whichever service subclass is bound.
                    Intent intent = new Intent(audioService.getActionPlay(),
                            null, this, audioService.getClass());
                    intent.putExtra(
                            "net.mivorio.dev130378.app158040.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                    startService(intent);

                    Analytics.logEvent(
                            "Radio",
                            "Play",
                            "Radio71089");
                }
                return;
            }
            // With no bound service, pause, stop, play and their analytics do nothing.
            if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getActionPause(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                return;
            }
            if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getActionStop(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                return;
            }
            // When the service plays this list, Previous sends its rewind action. Otherwise only
            // the list's cursor moves back and the rows are redrawn to show the change.
            if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getActionRewind(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // A null list shows a long toast instead of moving.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getActionSkip(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, with currentOrder as
            // the starting point.
            if (id == R.id.indicator_shuffle) {
                if (currentOrder() == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setOrder(Playlist.PlaylistOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setOrder(Playlist.PlaylistOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                return;
            }
            // The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. A
            // missing list or mode counts as OFF, so the first tap selects ONE_TRACK.
            if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The menu item id carries the playlist position and the group id carries the action, as
     * onCreateTrackMenu adds them. An id of -1, or an unknown group, goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int position = item.getItemId();

        if (position != -1) {
            switch (item.getGroupId()) {
                // Setting a system sound needs write-settings access first. Without it the system
                // screen is requested, and onActivityResult continues the request. With it,
                // requestSound checks the storage permission.
                case MENU_GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings())
                            requestSound(RINGTONE, position);
                        else
                            requestWriteSettings(RINGTONE, position);
                    }
                    break;
                case MENU_GROUP_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings())
                            requestSound(NOTIFICATION, position);
                        else
                            requestWriteSettings(NOTIFICATION, position);
                    }
                    break;
                case MENU_GROUP_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings())
                            requestSound(ALARM, position);
                        else
                            requestWriteSettings(ALARM, position);
                    }
                    break;
                // The share text is built for the long-pressed row, not for the track currently
                // playing. If that text comes out empty, the theme name is used.
                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            final AudioItem trackItem =
                                    playlist.getItem(position);
                            if (trackItem != null) {
                                String message =
                                        getNowPlayingText(trackItem);
                                if (message.length() == 0) {
                                    message = getString(
                                            R.string.listening_to,
                                            ThemeColors.getName(this, themeId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) startActivity(intent);
                    }
                    break;
                // Storing the item and showing the progress dialog is enough. onPrepareDialog
                // starts the fetch for trackInfoItem.
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            trackItem.source.isLive();
                            trackInfoItem = trackItem;
                            showDialog(GETTING_INFO_DIALOG);
                        }
                    }
                    break;
                // Play and play-next both start the chosen row right away through playTrack.
                case MENU_GROUP_PLAY:
                    playTrack(position);
                    Analytics.logEvent(
                            "Radio",
                            "Play",
                            "Radio71089");
                    break;
                case MENU_GROUP_PLAY_NEXT:
                    playTrack(position);
                    Analytics.logEvent(
                            "Radio",
                            "Play",
                            "Radio71089");
                    break;
                // Pause and stop act only when the service plays this list and the row is its
                // current track, so acting on another row cannot stop unrelated playback.
                case MENU_GROUP_PAUSE:
                    if (audioService != null &&
                            playlist != null &&
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(
                                audioService.getActionPause(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case MENU_GROUP_STOP:
                    if (audioService != null &&
                            playlist != null &&
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(
                                audioService.getActionStop(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Reset rewinds the service when the row is the current track, and stores progress
                // 0 for the row's uri in the cache service. For any other row, only the stored
                // progress is reset, and only when the cache service is bound.
                case MENU_GROUP_RESET:
                    if (audioService != null && playlist != null) {
                        boolean reReset = false;
                        if (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.playerType = PLAYER_TYPE_RADIO;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (cacheService != null) {
                                cacheService.setItemProgress(
                                        playlist.getUri(position), 0);
                            }
                            reReset = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(position), 0);
                                reReset = true;
                            }
                        }
                        // Rows are redrawn only when something was reset, so the progress they
                        // show matches the cache.
                        if (reReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Only downloadable, non-live items are cached. A bound cache service is called
                // directly; otherwise an explicit intent starts it with the uri and AUTOPLAY
                // extras.
                case MENU_GROUP_CACHE:
                    if (playlist != null) {
                        final AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.source.isLive()) {
                            // The last argument differs between the two cache actions: true here
                            // and false for cache-without-playing. When a download finishes with
                            // AUTOPLAY set, the cache receiver plays that row.
                            if (cacheService != null) {
                                cacheService.download(trackItem.uri, false, true);
                            } else {
                                // The application context is used for the intent, so the download
                                // does not refer to this activity instance.
                                Intent download =
                                        new Intent(
                                                "net.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD",
                                                null,
                                                this.getApplicationContext(),
                                                AudioCacheService.class);
                                download.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", trackItem.uri);
                                download.putExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", true);
                                startService(download);
                            }
                            Analytics.logEvent(
                                    "Radio",
                                    "Play",
                                    "Radio71089");
                        }
                    }
                    break;
                case MENU_GROUP_CACHE_WITHOUT_PLAYING:
                    if (playlist != null) {
                        final AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(trackItem.uri, false, false);
                            } else {
                                Intent download =
                                        new Intent(
                                                "net.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD",
                                                null,
                                                this.getApplicationContext(),
                                                AudioCacheService.class);
                                download.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", trackItem.uri);
                                download.putExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", false);
                                startService(download);
                            }
                        }
                    }
                    break;
                // Cancelling a download needs a bound cache service. Without one the action does
                // nothing.
                case MENU_GROUP_CANCEL_CACHE:
                    if (playlist != null && cacheService != null) {
                        final AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            cacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                // Removal falls back to a DELETE intent when the cache service is not bound, the
                // same way as the download actions.
                case MENU_GROUP_REMOVE_FROM_CACHE:
                    if (playlist != null) {
                        final AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(trackItem.uri);
                            } else {
                                Intent delete =
                                        new Intent(
                                                "net.mivorio.dev130378.app158040.AudioCache.action.DELETE",
                                                null,
                                                this.getApplicationContext(),
                                                AudioCacheService.class);
                                delete.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", trackItem.uri);
                                startService(delete);
                            }
                        }
                    }
                    break;
                default:
                    // Any other group is left to the base class, and its result is returned
                    // directly without setting handled.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Share is always shown as a toolbar action when shareVisible is set and is removed otherwise.
     * The refresh item is kept only for expandable playlists and is stored in refreshItem so the
     * spinner can be attached to it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // A spinner asked for before the menu existed is applied now that refreshItem is set.
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * A running info fetch is interrupted and its references are dropped, so a late result finds
     * no item and no service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Share, stop, refresh and goto_current_track are marked as handled here. Any case that leaves
     * handled false also goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                // The share text comes from the service's now-playing text, unless it is empty or
                // equals the no_track string. A remote current item adds a space and its uri.
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, title);
                    final AudioItem currentItem =
                            audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) message += " ";
                        message += currentItem.uri;
                    }
                } else if (playlist != null) {
                    // With no service track, the text comes from this list's current item, if it
                    // has one.
                    final int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1)
                        message = getNowPlayingText(playlist.getCurrentItem());
                }
                // The last fallback names the current theme, so the shared text is never empty.
                if (message.length() == 0)
                    message = getString(
                            R.string.listening_to,
                            ThemeColors.getName(this, themeId));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getActionStop(), null, this,
                            audioService.getClass());
                    startService(stop);
                }
                handled = true;
                break;
            // The list position is saved before expanding, so setupList scrolls back to it when
            // the expanded list arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                Analytics.logEvent(
                        "Radio",
                        "Refresh",
                        "Radio71089");
                Analytics.logMessage(
                        "Radio",
                        "Refresh",
                        null);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setOrder(Playlist.PlaylistOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setOrder(Playlist.PlaylistOrder.SEQUENTIAL, null);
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
            // This action only shows a toast. It does not scroll the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        if (!handled) handled = super.onOptionsItemSelected(item);
        return handled;
    }

    /**
     * The list position and the playback summary are written to the activity's private preferences
     * whenever the screen goes to the background.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListPosition();
        retainingInstance = false;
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
     * Set when the framework asks for a retained instance during a configuration change. onPause
     * clears it.
     */
    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog's state and texts, the title text and the refresh flags. onCreate
     * reads these back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is saved only while a fetch is running. Its presence on restore is what marks
        // the dialog as having been in use.
        if (trackInfoItem != null)
            outState.putParcelable(TrackInfoItemKey, trackInfoItem);

        outState.putString(LastBadHtmlKey, lastBadHtml);

        outState.putBoolean(ShowingTrackInfoKey, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows, so a closed
        // dialog does not overwrite the stored value.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TrackInfoScrollYKey, trackInfoScrollY);
            }
        }
        outState.putString(TrackInfoTitleKey, trackInfoTitle);
        outState.putString(TrackInfoAlbumKey, trackInfoAlbum);
        outState.putString(TrackInfoArtistKey, trackInfoArtist);
        outState.putString(TrackInfoYearKey, trackInfoYear);
        outState.putString(TrackInfoShoutcastKey, trackInfoShoutcast);
        outState.putString(TrackInfoDescriptionKey, trackInfoDescription);

        outState.putBoolean(StartProgressWhenReadyKey, startProgressWhenReady);
        outState.putBoolean(NeedRefreshActionKey, needRefreshAction);

        outState.putBoolean(PlaylistIsExpandableKey, playlistExpandable);

        outState.putString(StatusTextKey, statusText);
    }

    /**
     * Starting order: read the play mode, bind the audio service if not already bound, bind the
     * cache service, register the four receivers, then refresh the display from any service
     * reference kept from before.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The default play mode preference is read on every start, so a change made in settings
        // takes effect when the screen returns.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // A bind intent reaches the service's onBind, not onStartCommand. BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent(
                    "net.mivorio.dev130378.app158040.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound while the screen shows; it loads the screen's cache index.
        bindService(new Intent("net.mivorio.dev130378.app158040.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // The cache receiver listens for cache LOADED, STATUS_CHANGE and DOWNLOADED broadcasts,
        // and each one redraws the rows.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev130378.app158040.AudioCache.broadcast.LOADED");
            filter.addAction("net.mivorio.dev130378.app158040.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("net.mivorio.dev130378.app158040.AudioCache.broadcast.DOWNLOADED");
            // The filters add CATEGORY_DEFAULT. A broadcast must then carry only categories
            // contained in the filter, so senders may add that category or none.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
        }

        if (audioReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("net.mivorio.dev130378.app158040.broadcast.STATE_CHANGED");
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

        // The playlist manager's results come in here only while the screen is started. onRestart
        // checks the manager's status to catch up on results broadcast while it was stopped.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev130378.app158040.Radio71089.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev130378.app158040.Radio71089.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev130378.app158040.Radio71089.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev130378.app158040.Radio71089.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev130378.app158040.Radio71089.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // audioService is kept through onStop, so after a restart this can refresh from the old
        // reference before the new connection arrives.
        updateNowPlaying();
    }

    /**
     * Undoes onStart in the same spirit: saves an expandable list, cancels the cache sync, unbinds
     * both services and unregisters all receivers. The cached title and seek bar views are then
     * forgotten.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // No save is requested while the manager is still saving, so two saves of the same file do
        // not overlap.
        if (playlistExpandable && !Radio71089_PlaylistManager.isSaving(this))
            savePlaylist();

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The bind flags are cleared so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;

        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing titleView makes the next updateNowPlaying set the title again from the service.
        titleView = null;
        seekBar = null;

        // The spinner is hidden while stopped. A running expansion is picked up again through
        // onRestart.
        hideRefreshSpinner();
    }

    /**
     * Called with colors taken from the toolbar artwork. A bodyColor of -1 leaves the controls'
     * background alone, and a titleColor of -1 makes applyTheme fall back to the theme-derived
     * color.
     */
    @Override
    protected void onToolbarSwatchReady(int bodyColor, int titleColor) {
        if (bodyColor != -1) {
            controlsColor = bodyColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) layout.setBackgroundColor(controlsColor);
        }

        applyTheme(titleColor);
    }

    /**
     * Row tap callback from the adapter. Negative positions, such as the -1 a row reports when it
     * is detached, are ignored.
     */
    @Override
    public void onTrackPlay(int position) {
        if (position >= 0) {
            playTrack(position);
            Analytics.logEvent(
                    "Radio",
                    "Play",
                    "Radio71089");
        }
    }

    /**
     * The row's position is used as each menu item's id, so onContextItemSelected can tell which
     * row the action is for. Out-of-range positions get no menu at all.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item;
            item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track Info is offered only when the row has an item. Otherwise the menu uses a
                // generic title.
                menu.add(
                        MENU_GROUP_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony hardware, matching the check in setAsSound.
            if (ringtoneEnabled && hasPhone()) {
                menu.add(
                        MENU_GROUP_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(
                        MENU_GROUP_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(
                        MENU_GROUP_ALARM_SOUND, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(
                        MENU_GROUP_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus this list's playback state name and current index,
     * in the activity's own preference file. setupList reads ListIndexKey back to restore the
     * scroll position.
     */
    private void saveListPosition() {
        int index;
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example with an empty list, so position 0 is
            // stored.
            if (index == -1) index = 0;
            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(ListIndexKey, index);
                    if (playlist != null) {
                        editor.putString(
                                PlayerStateKey,
                                playlist.playbackState.name());
                        editor.putInt(
                                CurrentTrackKey,
                                playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // goes any further.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Second permission step for setting a sound: it checks storage access. With access, it maps
     * the kind to a RingtoneManager type and calls setAsSound at once. Without it, it asks, and
     * the request continues in onRequestPermissionsResult.
     */
    private void requestSound(int kind, final int position) {
        // The request is recorded first, because the permission result callback only gets a
        // request code, not the row.
        pendingKind = kind;
        pendingPosition = position;

        int permission =
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // When the system advises explaining first, a confirm dialog does so. OK then asks for
            // the permission, while Cancel or dismissing drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener dialogListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The sound kind doubles as the request code, so
                                        // onRequestPermissionsResult knows which sound type to
                                        // set.
                                        ActivityCompat.requestPermissions(
                                                Radio71089.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingKind);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingKind = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        };

                final String message =
                        getString(R.string.file_save_permission_request);

                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingKind = -1;
                                pendingPosition = -1;
                            }
                        };

                showConfirmDialog(message, dialogListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        kind);
            }
        } else {
            // A kind other than the three sound constants sets nothing, but the pending state is
            // still cleared below.
            switch (kind) {
                case RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingKind = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Completes a storage permission request. The request code is the sound kind, and the row
     * comes from pendingPosition. An empty results array, which happens when the request is
     * interrupted, counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case RINGTONE:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                break;

            case NOTIFICATION:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case ALARM:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, granted or not, so it cannot fire
        // twice.
        pendingKind = -1;
        pendingPosition = -1;
    }

    /**
     * Hands the row's item, the playlist folder and the sound type to SetRingtoneService. It first
     * requires mounted external storage, a valid row, a non-live item and, for ringtones,
     * telephony. Each failed check gives its own long toast.
     */
    private void setAsSound(final int position, final int type) {
        final String extState = Environment.getExternalStorageState();
        // Storage must be in the MEDIA_MOUNTED state. A read-only or removed state is refused with
        // the sound's name in the message.
        if (Environment.MEDIA_MOUNTED.equals(extState)) {
            Playlist playlist = this.playlist;
            if (playlist != null) {
                AudioItem item = null;
                // An invalid index leaves item null, which leads to the "could not get selected
                // item" toast.
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                if (item != null) {
                    // Live streams cannot be saved as a sound file, so they are refused by name.
                    if (item.source.isLive()) {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getSoundName(type)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        // Notification and alarm sounds are allowed without telephony. Only
                        // TYPE_RINGTONE needs a phone.
                        if (hasPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("net.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("net.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getSoundName(type)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Records statusText before touching the view, so the text is saved and restored even when the
     * title view is missing from the layout.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(title);
    }

    /**
     * The time label is looked up on first use and cached. A layout without it leaves this call
     * with no effect.
     */
    private void setTimeText(String text) {
        if (timeView == null) timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) timeView.setText(text);
    }

    /**
     * Sets the bar to 0 and the label to 0:00 together, so after a stop they agree.
     */
    private void resetSeekBar() {
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setTimeText("0:00");
    }

    /**
     * Shows exactly one of Play and Pause. Pause appears only when playing is true and the service
     * plays this screen's list, so playback of another list shows Play here.
     */
    private void updatePlayPause(boolean playing) {
        boolean showPause = (playing && isPlayingPlaylist());
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE, as on Wi-Fi-only
     * devices, returns false.
     */
    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Builds the share text for one item inside the listening_to format. Example: title "T",
     * artist "A", no album, year "Y" gives "T (A, Y)"; album "B" alone gives "T (B)". A remote
     * item adds a space and its uri. With no title the uri alone is used, and a null item gives an
     * empty argument.
     */
    private String getNowPlayingText(AudioItem item) {
        String itemTitle = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                itemTitle = item.title;
                final String artistName = item.artist;
                final String albumName = item.album;
                final String itemYear = item.year;
                boolean haveArtist =
                        artistName != null && artistName.length() > 0;
                boolean haveAlbum =
                        albumName != null && albumName.length() > 0;
                boolean haveYear =
                        itemYear != null && itemYear.length() > 0;
                // The parentheses appear only when at least one of artist, album or year is
                // non-empty, and the parts are joined with ", " in that order.
                if (haveArtist || haveAlbum || haveYear) {
                    itemTitle += " (";
                    if (haveArtist) {
                        itemTitle += artistName;
                        if (haveAlbum) {
                            itemTitle += ", " + albumName;
                        }
                        if (haveYear) {
                            itemTitle += ", " + itemYear;
                        }
                    } else {
                        if (haveAlbum) {
                            itemTitle += albumName;
                            if (haveYear) {
                                itemTitle += ", " + itemYear;
                            }
                        } else {
                            if (haveYear) {
                                itemTitle += itemYear;
                            }
                        }
                    }
                    itemTitle += ")";
                }
                if (item.isRemote()) {
                    if (itemTitle.length() > 0) itemTitle += " ";
                    itemTitle += item.uri;
                }
            } else {
                // For an untitled item the uri takes the title's place, and no artist details are
                // added.
                final String url = item.uri;
                if (url != null && url.length() > 0) {
                    itemTitle = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, itemTitle);
    }

    /**
     * Refreshes the title, time label and play/pause buttons from the service, but only when the
     * service plays this screen's list. Otherwise the controls keep showing what they showed
     * before.
     */
    private void updateNowPlaying() {
        if (audioService != null) {
            if (isPlayingPlaylist()) {
                if (audioService.hasTrack()) {
                    // The title is taken from the service only when titleView is null, which is
                    // after onStop or playTrack cleared it. Later title changes come through the
                    // NOW_PLAYING_TEXT_CHANGED broadcast.
                    if (titleView == null) setTrackTitle(audioService.getNowPlayingText());
                    final int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormat.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    // Starts the once-a-second progress polling when the service is playing. The
                    // polling stops by itself once playback stops.
                    if (audioService.isPlaying()) {
                        if (timeView != null)
                            timeView.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    setTimeText("0:00");
                }

                updatePlayPause(audioService.isPlaying());
            }
        }
    }

    /**
     * Blinking needs the time label to be found already. It starts from a visible label, and the
     * blinker's runnable then toggles it.
     */
    private void startBlinking() {
        if (blinker != null && timeView != null) {
            blinker.start();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stops the blinker and makes sure the label stays visible, whichever phase it stopped in.
     */
    private void stopBlinking() {
        if (blinker != null) blinker.stop();
        // The label is left visible, wherever the blinking was.
        if (timeView != null) timeView.setVisibility(View.VISIBLE);
    }

    /**
     * One listener serves both buttons. Callers tell OK from Cancel by the which argument, and
     * cancelListener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create().show();
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts. The shown callers only
     * pass the three types handled here.
     */
    private String getSoundName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                // Any other type throws, which would end the toast code that called it.
                throw new IllegalArgumentException("Invalid type: "+type);
        }
    }

    /**
     * First permission step for setting a sound. A confirm dialog leads to the system
     * write-settings screen for this package, and onActivityResult picks up the result under
     * RequestSetting. Declining or dismissing clears the pending request.
     */
    private void requestWriteSettings(final int kind, final int position) {
        pendingKind = kind;
        pendingPosition = position;

        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package: URI opens the settings page for this app alone rather
                            // than the full list of apps.
                            intent.setData(Uri.parse("package:net.mivorio.dev130378.app158040"));
                            startActivityForResult(intent, RequestSetting);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingKind = -1;
                            pendingPosition = -1;
                            break;
                        }
                    }
                };

        final String message =
                getString(R.string.write_settings_permission_request);

        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingKind = -1;
                        pendingPosition = -1;
                    }
                };

        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * From API 23 (M) writing system settings needs a special grant. Earlier versions grant it at
     * install, so true is returned without checking.
     */
    private boolean canWriteSettings() {
        boolean settings = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            settings = Settings.System.canWrite(this);
        } else {
            settings = true;
        }
        return settings;
    }

    /**
     * Ignores null or empty messages. Otherwise it reuses one Toast, so quick toggles update the
     * message on screen instead of stacking toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * True only when a service is bound and this list matches the service's list. Most control
     * updates and receiver handling depend on this test.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Applies the order to this list and to the service's list, which may be the same instance,
     * and saves it under PlaylistModeKey in the shared PrefsName file. A toast follows only when a
     * message is given.
     */
    private void setOrder(Playlist.PlaylistOrder order, String message) {
        if (playlist != null) playlist.order = order;

        Playlist servicePlaylist = null;
        if (audioService != null) servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) servicePlaylist.order = order;

        // This is a named preference file shared across screens, unlike the per-activity file
        // written by saveListPosition.
        final SharedPreferences preferences =
                getSharedPreferences(
                        PrefsName,
                        MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PlaylistModeKey, order.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The order is taken from this list first, then from the service, and defaults to SEQUENTIAL
     * when neither exists.
     */
    private Playlist.PlaylistOrder currentOrder() {
        Playlist.PlaylistOrder order = null;
        if (order == null) {
            if (playlist != null) {
                order = playlist.order;
            } else {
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
     * Sets the repeat mode through the service's setter and directly on this list, then saves it
     * under RepeatModeKey in the shared PrefsName file.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;

        final SharedPreferences preferences =
                getSharedPreferences(PrefsName, MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor =
                    preferences.edit();
            if (editor != null) {
                editor.putString(RepeatModeKey, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * True for any non-null uri that is not the one stored in lastBadHtml. A null uri gives false,
     * so the stream query is skipped for it.
     */
    private boolean isNewBadHtml(String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * An item counts as cached when the file at the cache service's path for its url exists. With
     * no cache service, or an empty url, the answer is false. CacheSyncTask calls this from its
     * background thread.
     */
    private boolean isCached(final String url) {
        boolean cached = false;
        if (cacheService != null && url != null && url.length() > 0) {
            final File cached_file =
                    new File(cacheService.getItemPath(url));
            cached = cached_file.exists();
        }
        return cached;
    }

    /**
     * Moves this list's cursor to the row, then, when the adapter has an item there and a service
     * is bound, gives the service the list with autoplay off and sends a play intent with the
     * track index. A missing item or service leaves only the cursor moved.
     */
    private void playTrack(int position) {
        if (playlist != null) playlist.setCurrentIndex(position);

        // The item is read through the adapter, so the row must exist in the adapter's list, which
        // may be the service's instance.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) item = (AudioItem) adapter.getItem(position);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_RADIO;
            audioService.setAutoPlay(false);
            Intent play = new Intent(audioService.getActionPlay(),
                    null, this, audioService.getClass());
            play.putExtra("net.mivorio.dev130378.app158040.extra.TRACK_INDEX", position);
            startService(play);

            // Clearing the cached title view makes updateNowPlaying load the new track's title.
            titleView = null;

            // If the service is not bound, the play intent is also used to bind. Otherwise the
            // display is refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(play, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Creates the adapter on first use with the radio row layout and the cache service, which may
     * still be null. Later calls just swap in the current playlist. Then it scrolls to the saved
     * row and runs any pending autoplay.
     */
    private void setupList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this,
                        this, playlist,
                        R.layout.audio_list_row_radio71089));
                ((AudioListAdapter) recyclerView.getAdapter()).setCache(cacheService);
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            // Scrolls back to the row stored by saveListPosition, or to 0 when none was stored.
            final SharedPreferences prefs =
                    getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final int index = prefs.getInt(ListIndexKey, 0);
                if (layoutManager != null) layoutManager.scrollToPosition(index);
            }

            if (autoPlayPending && playlist != null && audioService != null) {
                boolean isActiveService =
                        playlist.matches(audioService.getPlaylist());
                // start from the first track only when the service is stopped,
                // or paused on another playlist
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isActiveService)) {
                    playTrack(0);
                }
                // The pending flag is cleared whether or not track 0 was started, so autoplay is
                // tried once per setup.
                autoPlayPending = false;
            }
        }
    }

    /**
     * Asks the manager to read this screen's playlist file. The answer comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to playlistReceiver.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent load = new Intent(
                "net.mivorio.dev130378.app158040.Radio71089.PlaylistManager.action.LOAD",
                null,
                this,
                Radio71089_PlaylistManager.class);
        load.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", PlaylistCache);
        // The max age goes to the manager as is. The shown callers pass 0 or one day.
        load.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(load);
    }

    /**
     * The list is handed to the manager through a static setter before the intent is sent, because
     * the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent save = new Intent(
                "net.mivorio.dev130378.app158040.Radio71089.PlaylistManager.action.SAVE",
                null,
                this,
                Radio71089_PlaylistManager.class);
        save.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", PlaylistCache);
        Radio71089_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }

    /**
     * Hands the manager an empty template list with this screen's key, order and repeat settings,
     * plus the resource ids to expand from. The manager saves the result afterwards, and the
     * spinner shows until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent expand = new Intent(
                "net.mivorio.dev130378.app158040.Radio71089.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Radio71089_PlaylistManager.class);
        // Unlike the path in onCreate, the template is built without withResources, so the manager
        // fills it from the resource ids passed as extras.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.cacheKey = "Radio71089/radio_playlist_158040_130378_71089";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.order = currentOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = getClass().getName();
        Radio71089_PlaylistManager.setCurrentPlaylist(expander.build());
        expand.putExtra(
                "net.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio71089_track_files);
        expand.putExtra(
                "net.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio71089_track_titles);
        expand.putExtra(
                "net.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio71089_track_descriptions);
        expand.putExtra(
                "net.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio71089_track_types);
        expand.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", PlaylistCache);
        // Because the manager saves after expanding, the EXPANDED handler does not request a save
        // of its own.
        expand.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);
        showRefreshSpinner();
    }

    /**
     * Puts a progress view on the refresh item. Before the menu exists it only records the
     * request, and onCreateOptionsMenu applies it later.
     */
    private void showRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(
                    refreshItem,
                    R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Removes the progress view if the item exists and clears any pending request.
     */
    private void hideRefreshSpinner() {
        if (refreshItem != null) MenuItemCompat.setActionView(refreshItem, (View) null);
        startProgressWhenReady = false;
    }

    /**
     * On return to an expandable list, the ad is refreshed and the manager's status is checked for
     * results broadcast while the receivers were unregistered. EXPANDED leads to a new expansion,
     * SAVED to a reload with a one-day max age, and other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status =
                    Radio71089_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    /**
     * Listens for cache service broadcasts. LOADED starts a cache sync, and DOWNLOADED with
     * AUTOPLAY set starts the downloaded row.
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
            // A fresh cache index has to be checked against the list and the player, so a sync
            // starts as soon as it loads.
            if ("net.mivorio.dev130378.app158040.AudioCache.broadcast.LOADED".equals(action)) {
                startCacheSync();
            } else if ("net.mivorio.dev130378.app158040.AudioCache.broadcast.DOWNLOADED".equals(action)
                    && intent.getBooleanExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", false) && playlist != null) {
                // Download and play: the track plays once its download is done.
                int position = playlist.indexOfUri(intent.getStringExtra("net.mivorio.dev130378.app158040.extra.FROM_URI"));
                // indexOfUri gives -1 for a uri that is not in this list, and such downloads are
                // not played.
                if (position >= 0) {
                    playTrack(position);
                }
            }
        }
    }

    /** Starts a cache sync in place of one that still runs. */
    private void startCacheSync() {
        // cancel(true) interrupts the old task. A cancelled AsyncTask gets onCancelled instead of
        // onPostExecute, so only the newest sync redraws the rows.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        // An AsyncTask can run only once, so each sync needs a new instance.
        cacheTask = new CacheSyncTask();
        cacheTask.execute();
    }

    /**
     * Mirrors the playback service's broadcasts in the controls, but only when the service plays
     * this screen's list. Broadcasts about any other list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("net.mivorio.dev130378.app158040.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.STATE");
                    intent.getIntExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws for a state string that is missing or unknown, so the
                    // extra must hold one of the PlaybackState names.
                    AudioService.PlaybackState state =
                            AudioService.PlaybackState.valueOf(stateText);
                    switch (state) {
                    // While preparing, the title comes from the service and Pause is shown early.
                    // The label stops blinking and the time is reset to 0:00.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPause(true);
                        // The label is steady while preparing. Only a paused state blinks
                        // it.
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    // updateNowPlaying also starts the once-a-second progress polling.
                    case Playing:
                        updateNowPlaying();
                        updatePlayPause(true);
                        stopBlinking();
                        break;
                    // A pause shows Play and makes the time label blink at the paused position.
                    case Paused:
                        updatePlayPause(false);
                        startBlinking();
                        break;
                    // A stop resets the time. The title is cleared unless it already reads the
                    // no_track text.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPause(false);
                        stopBlinking();
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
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
                    // The position comes from the SEEK_POSITION extra, defaulting to 0, and is
                    // shown in the bar when there is one and always in the label.
                    if (seekBar != null) {
                        final int pos = intent.getIntExtra("net.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormat.format(pos));
                    } else {
                        final int pos = intent.getIntExtra("net.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormat.format(pos));
                    }
                } else if ("net.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text shows the no_track string.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText =
                                getString(R.string.no_track);
                    } else {
                        // while the service is stopped, keep the title cleared
                        if (audioService != null &&
                                audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("net.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("net.mivorio.dev130378.app158040.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title when the broadcast carries one.
                    String title = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.ERROR_MESSAGE");
                    if (title != null) setTrackTitle(title);
                }
            }
        }
    }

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
     * Receives the playlist manager's results. A loaded or expanded list replaces this screen's
     * list and is passed on to the service. A list that could not be loaded triggers an expansion,
     * and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev130378.app158040.Radio71089.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the list is replaced: the service counts as this screen's when
                // it has no list or its list matches the old one. After the swap it would be
                // compared with the new list instead.
                boolean isActiveService =
                        audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                final Playlist.PlaylistOrder order = currentOrder();
                // The new list arrives through the manager's static holder, not in the broadcast.
                // It starts with repeat off and keeps the current order.
                final Playlist newPlaylist = Radio71089_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;

                    // applyPlaylist carries the service's current track over into the new list
                    // before setupList binds it to the rows.
                    applyPlaylist(playlist);
                    setupList();
                    // A loaded list is saved again right away through savePlaylist.
                    savePlaylist();

                    if (isActiveService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }

                    updateNowPlaying();
                    if (audioService != null) {
                        if (isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }

                }
            } else if ("net.mivorio.dev130378.app158040.Radio71089.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved list, the list is rebuilt by expanding the resources.
                expandPlaylist();
            } else if ("net.mivorio.dev130378.app158040.Radio71089.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isActiveService =
                        audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.PlaylistOrder order = currentOrder();
                // Handled the same way as a loaded list, except that no save is requested, since
                // the expansion was started with SAVE_AFTER_EXPANDING.
                final Playlist newPlaylist = Radio71089_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;

                    applyPlaylist(playlist);
                    setupList();

                    if (isActiveService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                }
                // The spinner is hidden even when no list arrived, so a failed expansion does not
                // leave it spinning.
                hideRefreshSpinner();
            } else if ("net.mivorio.dev130378.app158040.Radio71089.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev130378.app158040.Radio71089.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString =
                        intent.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS");
                // Only ERROR_EXPANDING changes the screen here. valueOf throws on a status string
                // that PlaylistStatus does not define.
                if (statusString != null) {
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusString);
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

    /**
     * Gives the service the new list while keeping its current track. When the service's old list
     * is a different instance that matches the new one, the current index is carried across. A
     * non-matching old list makes the method return, leaving the service untouched.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist oldPlaylist = audioService.getPlaylist();
            // A service with no list gets the new one straight away, with no index or state
            // copied.
            if (oldPlaylist != null) {
                Playlist.prepare();
                // By the time the callers get here, this.playlist already holds the new list. The
                // index is carried over only when the service's list is a different instance.
                if (!oldPlaylist.sameAs(this.playlist)) {
                    if (!oldPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int nindex = -1;
                    int oindex = oldPlaylist.getCurrentIndex();
                    // When the old index still points at the item the service is playing, the same
                    // index is used. Otherwise the service's item is looked up in the new list,
                    // first as an item and then by uri. Example: the service is on an item that
                    // sits at row 2 of the new list, so 2 becomes the current index.
                    if (oindex == -1 ||
                            !AudioItem.areSame(
                                    oldPlaylist.getItem(oindex),
                                    audioService.getCurrentItem())) {
                        final AudioItem oldItem = audioService.getCurrentItem();
                        if (oldItem != null) {
                            nindex = newPlaylist.indexOf(oldItem);
                            if (nindex == -1)
                                nindex = newPlaylist.indexOfUri(oldItem.uri);
                        } else {
                            nindex = -1;
                        }
                    } else {
                        nindex = oindex;
                    }
                    // An index that is not found, -1, leaves the new list's cursor where it was.
                    if (newPlaylist.isValidIndex(nindex)) {
                        newPlaylist.setCurrentIndex(nindex);
                    }
                }
                // The new list takes on the service's playback state, so rows and controls show
                // playing or paused correctly after the swap.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_RADIO;
        }
    }

    /**
     * The JSON file name the playlist manager uses to save and load this screen's list.
     */
    private static final String PlaylistCache =
            "Radio71089_playlist.json";

    /**
     * The cache index file this screen asks the cache service to load.
     */
    private static final String CacheFile =
            "Radio71089_cache.dat";

    /**
     * The shared preference file for the play order and repeat mode, separate from the
     * per-activity preferences.
     */
    private static final String PrefsName =
            "net.mivorio.dev130378.app158040.AudioActivity";

    /**
     * These flags gate the ringtone, notification and alarm entries in the row menu and their
     * handling in onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    /**
     * Context menu group ids select the action, because every menu item's id is taken up by the
     * row position.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_CACHE = 11;
    private static final int MENU_GROUP_CACHE_WITHOUT_PLAYING = 12;
    private static final int MENU_GROUP_CANCEL_CACHE = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_NEXT = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_REMOVE_FROM_CACHE = 19;

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_INFO_DIALOG = 3;

    /**
     * Request code for the write-settings screen. It differs from the sound kinds 1 to 3, which
     * serve as permission request codes.
     */
    private static final int RequestSetting = 50;

    // sound kinds, also used as permission request codes
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 3;

    /**
     * The player type sent to the service in intents and set on it directly.
     */
    private static final int PLAYER_TYPE_RADIO = 3;

    /**
     * Keys in the per-activity preferences written by saveListPosition.
     */
    private static final String ListIndexKey = "listIndex";
    private static final String PlayerStateKey = "playerState";
    private static final String CurrentTrackKey = "currentTrack";
    private static final String PlaylistModeKey = "PLAYLIST_MODE";
    private static final String RepeatModeKey = "REPEAT_MODE";

    /**
     * Saved-state key for lastBadHtml, so the uri that is not queried stays the same across a
     * recreation.
     */
    private static final String LastBadHtmlKey = "LastBad7Html";

    private static final String ShowingTrackInfoKey =
            "ShowingTrackInfo";

    /**
     * Saved-state key for the item whose info is being fetched. If it is present on restore,
     * onCreate treats the info dialog as in use.
     */
    private static final String TrackInfoItemKey =
            "GettingTrackInfo";

    private static final String TrackInfoScrollYKey =
            "TrackInfoScrollY";

    private static final String TrackInfoTitleKey =
            "TrackInfoTitle";
    /**
     * The track-info texts are package-private fields, filled by setTrackInfoText, shown by
     * onPrepareDialog and carried through the instance state.
     */
    String trackInfoTitle;

    private static final String TrackInfoAlbumKey =
            "TrackInfoAlbum";
    String trackInfoAlbum;

    private static final String TrackInfoArtistKey =
            "TrackInfoArtist";
    String trackInfoArtist;

    private static final String TrackInfoYearKey =
            "TrackInfoYear";
    String trackInfoYear;

    private static final String TrackInfoShoutcastKey =
            "TrackInfoShoutcast";
    String trackInfoShoutcast;

    private static final String TrackInfoDescriptionKey =
            "TrackInfoDescription";
    String trackInfoDescription;

    /**
     * Vertical scroll of the info dialog's text. It is read in onSaveInstanceState and reapplied
     * in a post after the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * The item whose info is requested or being fetched, or null when there is none. The progress
     * dialog's prepare step reads it.
     */
    AudioItem trackInfoItem;
    /**
     * The single running info fetch, if any. It is kept so the progress dialog's cancel handler
     * and onDestroy can interrupt it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Declared volatile, so a write made on another thread becomes visible to the main thread
     * reading it.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is meant to be open. It gates onPrepareDialog's filling and the
     * saving of the scroll offset.
     */
    boolean showingTrackInfo;

    /**
     * Saved-state keys for the expandable flag, the pending spinner and the title text, read back
     * in onCreate.
     */
    private static final String PlaylistIsExpandableKey =
            "PlaylistIsExpandable";

    private static final String StartProgressWhenReadyKey =
            "StartProgressWhenActionReady";

    private static final String StatusTextKey =
            "StatusText";
    private static final String NeedRefreshActionKey =
            "NeedRefreshAction";

    /**
     * The current cache sync, or null. startCacheSync cancels it before starting a new one, and
     * onStop cancels it.
     */
    private CacheSyncTask cacheTask;

    private static boolean firstRun = true;
    /**
     * Static, so every instance of this screen shares one helper for the parent-reachability
     * check.
     */
    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();

    /**
     * Brings the cache service's per-item records in line with the settings and the player, off
     * the main thread. It returns whether anything changed, so the rows are redrawn only when
     * needed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        @Override
        protected Boolean doInBackground(Object... params) {
            boolean changed = false;
            // Without a list or a cache service there is nothing to reconcile, and false is
            // returned.
            if (playlist != null && cacheService != null) {
                final boolean keep = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    // When the service plays this list, its current item is the one to mark.
                    // Otherwise a placeholder item stands in, which is meant to match no row.
                    final boolean isActive =
                            playlist.matches(audioService.getPlaylist());
                    final AudioItem serviceItem =
                            isActive ?
                                    audioService.getCurrentItem() :
                                    AudioItem.empty();
                    final int count = playlist.size();
                    // Cancellation is checked before each item, so a replaced sync stops partway
                    // through the list.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            boolean matchesItem = item.isSameAs(serviceItem);
                            // Only uris the cache already records are adjusted here. The
                            // player-state marking below applies to any row.
                            if (cacheService.hasItem(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);
                                // A saved flag is cleared unless caching is on and the file
                                // exists. Example: caching on and file present keeps it; caching
                                // off clears it even if the file is still there.
                                if (cacheItem.saved && !(keep && isCached(url))) {
                                    cacheService.setItemSaved(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued downloadable non-live items start
                                // downloading without autoplay.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive())
                                        cacheService.download(item.uri, false, false);
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!isActive || !matchesItem)) {
                                    // A row still marked playing or streaming that the service is
                                    // not playing from this list is set to STOPPED.
                                    cacheService.setItemStatus(
                                            url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The row the service is on gets STREAMING or PLAYING while it plays,
                            // or PAUSED while it is paused. A stopped service leaves the row's
                            // status as it is.
                            if (isActive && matchesItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setItemStatus(
                                                url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        cacheService.setItemStatus(
                                                url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the saved flags are checked. No play
                    // status is changed.
                    final int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            if (cacheService.hasItem(url) && cacheService.getItem(url).saved &&
                                    !(keep && isCached(url))) {
                                cacheService.setItemSaved(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The result tells onPostExecute whether any record changed.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread. It redraws the rows only for a sync that was not cancelled and
         * that changed something.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (!isCancelled() && result && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

}
