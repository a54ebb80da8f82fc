/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and reflects what
 * the bound AudioService is playing. Playlist loading and expansion run in
 * Radio83831_PlaylistManager, started by intents; it answers with broadcasts that
 * PlaylistManagerReceiver turns into a new `playlist`, which is handed to the audio service and
 * the list adapter. Playback broadcasts reach AudioServiceReceiver, which updates the title, time,
 * seek bar and buttons only while the service plays this screen's playlist, then starts a
 * SyncCacheTask that reconciles the cache service's per-track state with the player. onStart binds
 * both services and registers the receivers, and onStop undoes each of those steps. Context-menu
 * and dialog code add track-info lookup, sharing, downloads, and setting a track as ringtone,
 * notification or alarm sound after the needed permissions are granted.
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
 * Acts as the click listener for the playback controls, and as the adapter's callback for row taps
 * (onTrackPlay) and for building each row's context menu (onCreateTrackMenu).
 */
public class Radio83831 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {


    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list shown on screen. PlaylistManagerReceiver replaces it after a load or an expand.
     * onServiceConnected replaces it with the service's own instance when the two match, so the
     * screen and the player then share one object.
     */
    private Playlist playlist;
    /**
     * Set in onCreateOptionsMenu only while the refresh action is kept, and null otherwise.
     * showRefreshProgress checks it to decide whether it can show the spinner now or must defer
     * it.
     */
    private MenuItem refreshMenuItem;
    // audio controls
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * The last text passed to setTrackTitle, kept even when no title view exists. It is saved
     * across recreation, and the Stopped and now-playing-text handlers compare it with the
     * no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected. It stays null until the first connection and is
     * cleared only in onDestroy, so most uses guard against null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Set when cacheConnection connects. Only cacheBound is reset on disconnect or stop; this
     * reference keeps its last value.
     */
    private AudioCacheService audioCacheService;
    // track info dialog
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GET_TRACK_INFO_DIALOG_ID = 3;
    /**
     * True from showTrackInfo until the info dialog is closed with OK or cancelled. It is saved in
     * the bundle, and onCreate uses it to load the playlist with a zero maximum age.
     */
    boolean showingTrackInfo;
    /**
     * The item whose track info is being fetched. Context menu group 6 sets it, onPrepareDialog
     * reads it to start a lookup, and it is cleared when the lookup finishes, fails or is
     * cancelled. It is parcelled into the saved state so a pending lookup survives recreation.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * isNewTrackInfo compares item URIs against this value. When a live item's URI equals it, no
     * stream lookup starts and an empty TrackInfo is shown instead. Being volatile, a write from
     * any thread is seen by the next read on another thread.
     */
    volatile String lastBadTrackInfoHtml;
    /**
     * Scroll offset of the info dialog's scroll view. onSaveInstanceState captures it while the
     * dialog shows, onPrepareDialog reapplies it in a posted runnable, and showTrackInfo resets it
     * to 0 for each new dialog.
     */
    int trackInfoScrollY;
    /**
     * Each of these strings is filled by fillTrackInfo. onPrepareDialog hides a field, together
     * with its heading and divider line, when the field is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // ringtone setting
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume a
     * pending sound request.
     */
    private static final int MANAGE_WRITE_SETTINGS_REQUEST = 50;
    /**
     * The value -1 means no request is pending. This field and pendingTrackIndex carry a sound
     * request across the permission dialogs and the settings screen, and every completion or
     * cancel path resets both to -1.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSession pendingCacheTask;
    private SyncCacheTask syncTask;
    /**
     * Read from the track type and file resources. When true, the playlist comes from the manager
     * service and is saved on stop and reloaded on restart. When false, onCreate builds it
     * directly from the resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * Records a spinner request made before the menu existed. onCreateOptionsMenu replays it once
     * refreshMenuItem is set.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. When false, onCreateOptionsMenu removes the
     * item.
     */
    private boolean needRefreshAction;
    /**
     * onCreate resets this to false. refreshPlaylistView and onServiceConnected each start track 0
     * when it is set, then clear it.
     */
    private boolean pendingAutoPlay;
    private boolean configurationChanging;

    /**
     * White serves as the "not yet chosen" value, which onCreate replaces with the theme default.
     * The share actions use this color's name as fallback text.
     */
    int accentColor = android.graphics.Color.WHITE;
    private int controlsColor = 0xdfffffff;
    private int controlsColorDark = 0xdfffffff;
    private int toolbarSwatchColor;
    private Toast toast = null;
    /**
     * Created while the activity is constructed, so it posts to that thread's looper. Track-info
     * results use it to reach the dialogs from task callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * serviceBound becomes true in onServiceConnected. serviceBinding becomes true when
     * bindService is called and stays true until onStop resets both, so onStart does not bind a
     * second time.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    private PlayerType playerType = PlayerType.STREAM;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    private int lastRotation = -1;

    /**
     * These static fields are shared by every instance. parentChecker answers isParentReachable.
     */
    private static boolean initialized = true;
    private static MivorioActivity.NavigationHelper parentChecker = new MivorioActivity.NavigationHelper();

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the fixed "material" key.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Picks the playlist order in this sequence: the shown playlist's order, then the bound
     * service's order, then SEQUENTIAL. For example, before any playlist has loaded but after the
     * service connects, the service's order is used. PlaylistManagerReceiver calls this before
     * replacing `playlist`, so the old order carries over to the new list.
     */
    private Playlist.PlaylistOrder defaultShuffleMode() {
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
     * Hands the playlist to the manager through its static setCurrentPlaylist, not through the
     * intent. The intent carries only the SAVE action and the file name, so the static value must
     * be set before startService.
     */
    private void savePlaylist() {
        Intent svsInt = new Intent("net.mivorio.dev130378.app158040.Radio83831.PlaylistManager.action.SAVE",
                null, this, Radio83831_PlaylistManager.class);
        svsInt.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio83831_playlist.json");
        Radio83831_PlaylistManager.setCurrentPlaylist(playlist);
        startService(svsInt);
    }

    /**
     * Stores the track-info state, the refresh flags and the title text. The dialog's scroll
     * position is read from the live view only while the dialog shows; otherwise no offset is
     * stored, and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadTrackInfoHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View dv = trackInfoView.findViewById(R.id.scrollview);
                if (dv != null) {
                    trackInfoScrollY = dv.getScrollY();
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The gate for most playback UI updates. It is false while either side is null or while the
     * service plays a playlist that does not match this one.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class sets the content view, so the view lookups below find the audio_main
        // layout.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio83831_activity_title);

        // Swaps the stub for the radio controls layout. With an inflated id of -1 (View.NO_ID),
        // the inflated root keeps the id set in its layout file, which onToolbarSwatchReady looks
        // up as music_controls.
        final ViewStub audioFrame = (ViewStub) findViewById(R.id.music_controls);
        if (audioFrame != null) {
            audioFrame.setLayoutResource(R.layout.radio_controls);
            audioFrame.setInflatedId(-1);
            if (audioFrame.inflate() == null) {
                audioFrame.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up only after the stub has inflated, because they live in the
        // controls layout. Each lookup is skipped when a reference already exists.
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
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Replaces the white "unset" marker with the theme's default color.
        if (accentColor == android.graphics.Color.WHITE) {
            accentColor = ThemeColors.getDefault(this);
        }
        // True when the saved state holds a pending or an open track-info dialog. In that case the
        // playlist below is loaded with no age allowance.
        boolean gotStuff = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gotStuff = pendingTrackItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the last title before the services reconnect. The title view is filled even
            // while playback state is unknown.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Cleared on every create, so auto-play runs only if something sets it again later.
        pendingAutoPlay = false;
        // Starts a load only when the manager is idle. If a load or expand is still running, for
        // example across a rotation, its result broadcast will arrive later, so only the flags are
        // refreshed and the spinner is shown.
        if (!Radio83831_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio83831_track_types, R.array.Radio83831_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 0 when a track-info dialog was being restored and one day
                // otherwise. For example, a fresh start passes DateUtils.DAY_IN_MILLIS, which is
                // 86400000 ms.
                loadPlaylistIfStale((showingTrackInfo || gotStuff ? 0L : DateUtils.DAY_IN_MILLIS));
            } else {
                // Non-expandable lists are built directly from the resource arrays, using the same
                // cache key and settings as expandPlaylist. The adapter is filled right away, with
                // no manager round trip.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.cacheKey = "Radio83831/radio_playlist_158040_130378_83831";
                final Playlist.PlaylistExpander configured = expander.withResources(this, R.array.Radio83831_track_files,
                        R.array.Radio83831_track_titles, R.array.Radio83831_track_descriptions, R.array.Radio83831_track_types);
                configured.expandMode = Playlist.ExpandMode.AUTOMATIC;
                configured.order = defaultShuffleMode();
                configured.repeatMode = Playlist.RepeatMode.OFF;
                configured.className = getClass().getName();
                playlist = configured.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the flags are computed here. After recreation they come from the
            // bundle instead, so a running expand keeps its refresh action.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio83831_track_types, R.array.Radio83831_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio83831_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT, false);
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            // Remembers the display rotation at creation time.
            lastRotation = defaultDisplay.getRotation();
        }
        // Passing white makes applyToolbarColors derive the control colors from the toolbar theme.
        applyToolbarColors(android.graphics.Color.WHITE);
    }

    /**
     * Maps a RingtoneManager type to its user-facing label for error toasts. Any value other than
     * the three handled types throws IllegalArgumentException, so callers must pass one of them.
     */
    private String soundTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Publishes an unexpanded playlist (cache key, automatic expansion, order, repeat OFF, class
     * name) through the manager's static setter. It then sends the resource array ids and the file
     * name, asking the manager to save after expanding. The result comes back as
     * PLAYLIST_EXPANDED, or as an ERROR whose ERROR_EXPANDING status hides the spinner shown here.
     */
    private void expandPlaylist() {
        final Intent instructions = new Intent(
                "net.mivorio.dev130378.app158040.Radio83831.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio83831_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.cacheKey = "Radio83831/radio_playlist_158040_130378_83831";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.order = defaultShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = getClass().getName();
        Radio83831_PlaylistManager.setCurrentPlaylist(expander.build());
        instructions.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID", R.array.Radio83831_track_files);
        instructions.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio83831_track_titles);
        instructions.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio83831_track_descriptions);
        instructions.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio83831_track_types);
        instructions.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio83831_playlist.json");
        instructions.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(instructions);
        showRefreshProgress();
    }

    /**
     * Asks the manager to load the saved playlist file, with `period` as the maximum age in
     * milliseconds. PlaylistManagerReceiver handles PLAYLIST_LOADED by showing the list and
     * answers PLAYLIST_NOT_LOADED by calling expandPlaylist.
     */
    private void loadPlaylistIfStale(final long period) {
        final Intent intent = new Intent("net.mivorio.dev130378.app158040.Radio83831.PlaylistManager.action.LOAD",
                null, this, Radio83831_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio83831_playlist.json");
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS", period);
        startService(intent);
    }

    /**
     * The adapter is created once, with the cache service current at that moment; later calls only
     * swap in the new playlist. The list then scrolls to the "listIndex" saved by
     * savePlaylistPosition, which is 0 when nothing was saved. A pending auto-play starts track 0
     * only if the player is stopped, or is paused on a different playlist.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                final AudioListAdapter adapter = new AudioListAdapter(this, this,
                        this, playlist, R.layout.audio_list_row_radio83831);
                adapter.setCache(audioCacheService);
                recyclerView.setAdapter(adapter);
            } else {
                final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences sp = this.getPreferences(Context.MODE_PRIVATE);
            if (sp != null) {
                int topLine = sp.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(topLine);
                }
            }
            if (pendingAutoPlay && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Does nothing unless the service plays this playlist. The title is rewritten only when
     * trackTitleView is null, which is the case after playTrackAt or onStop clear it. A position
     * of -1 shows "0:00". While playing, progressUpdater is scheduled one second ahead.
     */
    private void updateNowPlaying() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int playTime = audioService.getPosition();
                    if (playTime != -1) {
                        setCurrentTimeText(TimeFormat.format(playTime));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying() && currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    setCurrentTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Refreshes the seek bar and time text from the service position every second, reposting
     * itself only while the service reports playing. When the seek bar cannot be found it updates
     * only the time text. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                // The seek bar is looked up again after a restart, as the Stopped state does.
                if (progressBar == null) {
                    progressBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (progressBar != null) {
                    int playTime = audioService.getPosition();
                    if (playTime != -1) {
                        progressBar.setProgress(playTime);
                        setCurrentTimeText(TimeFormat.format(playTime));
                    } else {
                        progressBar.setProgress(playTime);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(this, 1000L);
                    }
                } else {
                    int playTime = audioService.getPosition();
                    if (playTime != -1) {
                        setCurrentTimeText(TimeFormat.format(playTime));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Flipped on every Blinker tick, so the time view alternates between visible and invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Makes the elapsed-time text blink. The paused state starts it, and playing, preparing or
     * stopping halts it.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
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
     * Forces the time view visible after stopping, so a stop in mid-blink does not leave it
     * hidden. It does nothing until the time view has been looked up.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Zeroes the seek bar and time text. The seek bar is looked up again because onStop drops the
     * cached reference.
     */
    private void resetProgress() {
        if (progressBar == null) {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and a file exists at the
     * cache service's path for that URI. SyncCacheTask uses it to verify items marked as saved.
     */
    private boolean isItemCached(String fromUri) {
        return audioCacheService != null && fromUri != null && fromUri.length() > 0
                && new File(audioCacheService.getItemPath(fromUri)).exists();
    }

    // Handles playback events from the service
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Every action is ignored unless the service is playing this screen's playlist.
            // Another screen's player events therefore leave these controls alone.
            if (isPlayingThisPlaylist()) {
                if ("net.mivorio.dev130378.app158040.broadcast.STATE_CHANGED".equals(action)) {
                    final String state = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.STATE");
                    intent.getIntExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf requires the extra to name a PlaybackState constant exactly.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Playing:
                            updateNowPlaying();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (progressBar != null) {
                                progressBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        // Stopped resets the progress and buttons. It blanks the title unless
                        // statusText is null or already the no_track text, so that placeholder
                        // stays visible.
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText == null ||
                                    statusText.equals(getString(R.string.no_track))) {
                            } else {
                                setTrackTitle("");
                            }
                            break;
                        default:
                    }
                    // The current track's cache state follows the player.
                    startSyncTask();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("net.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED".equals(action)) {
                    if (progressBar != null) {
                        int realPos = intent.getIntExtra("net.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
                        progressBar.setProgress(realPos);
                        setCurrentTimeText(TimeFormat.format(realPos));
                    } else {
                        int realPos = intent.getIntExtra("net.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormat.format(realPos));
                    }
                } else if ("net.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText == null ||
                                statusText.equals(getString(R.string.no_track))) {
                            // Let it through
                        } else {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if (!"net.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED".equals(action)
                        && "net.mivorio.dev130378.app158040.broadcast.ERROR".equals(action)) {
                    final String errorMessage = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's per-item records with the files on disk and with the player's
     * state, off the main thread. The `radio` field must be set before execute; startSyncTask does
     * this. The result says whether any record changed, and only then are the rows redrawn.
     */
    final class SyncCacheTask extends AsyncTask {

        Radio83831 radio;

        @Override
        protected final Object doInBackground(Object[] voids) {
            boolean updated = false;
            // Without both a playlist and a bound cache service there is nothing to reconcile, and
            // the result is false.
            if (radio.playlist != null && radio.audioCacheService != null) {
                boolean keepFilesValid = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (radio.audioService != null) {
                    final boolean samePlaylist = radio.playlist.matches(radio.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in for the
                    // current item, so isSameAs compares each row against that empty item.
                    AudioItem currentItem = samePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    final int itemCount = radio.playlist.size();
                    for (int itemIndex = 0; itemIndex < itemCount; itemIndex++) {
                        // A cancel request from startSyncTask or onStop ends the scan at the next
                        // item.
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem audioItem = radio.playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            final String fromUri = audioItem.uri;
                            final boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (radio.audioCacheService.hasItem(fromUri)) {
                                final CacheItem cacheItem = radio.audioCacheService.getItem(fromUri);
                                // A record marked saved stays saved only while caching is enabled
                                // and its file exists. For example, with caching disabled,
                                // keepFilesValid is false and every saved record is marked
                                // unsaved.
                                if (cacheItem.saved) {
                                    boolean fileExists = keepFilesValid && radio.isItemCached(fromUri);
                                    if (!fileExists) {
                                        radio.audioCacheService.setItemSaved(fromUri, false);
                                        updated = true;
                                    }
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading (both flags false) only when
                                // auto-download is on, the item is downloadable and it is not a
                                // live source.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable()) {
                                        if (!audioItem.source.isLive()) {
                                            radio.audioCacheService.download(audioItem.uri, false,
                                                    false);
                                        }
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !isCurrentItem) {
                                        radio.audioCacheService.setItemStatus(fromUri,
                                                CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current item's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other state leaves the
                            // record unchanged.
                            if (samePlaylist && isCurrentItem) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        radio.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    final int itemCount = radio.playlist.size();
                    for (int itemIndex = 0; itemIndex < itemCount; itemIndex++) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem audioItem = radio.playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            final String fromUri = audioItem.uri;
                            if (radio.audioCacheService.hasItem(fromUri)) {
                                final CacheItem cacheItem = radio.audioCacheService.getItem(fromUri);
                                if (cacheItem.saved) {
                                    boolean fileExists = keepFilesValid && radio.isItemCached(fromUri);
                                    if (!fileExists) {
                                        radio.audioCacheService.setItemSaved(fromUri, false);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated.booleanValue()) {
                if (radio.recyclerView != null) {
                    final RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /** Starts a cache sync in place of one that still runs. */
    private void startSyncTask() {
        // cancel(true) may interrupt the old task's thread. The new task holds this activity as
        // its `radio` before execute.
        if (syncTask != null) {
            syncTask.cancel(true);
        }
        syncTask = new SyncCacheTask();
        syncTask.radio = this;
        syncTask.execute();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The rows show the cache state of their items, so each change of the cache redraws them.
            final AudioListAdapter adapter = (recyclerView != null) ? (AudioListAdapter) recyclerView.getAdapter() : null;
            // Hands the adapter the current cache service on every cache broadcast, so rows read
            // the latest cache state.
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }
            final String action = intent.getAction();
            // Once the cache index has loaded, a sync run marks stale or playing records.
            if ("net.mivorio.dev130378.app158040.AudioCache.broadcast.LOADED".equals(action)) {
                startSyncTask();
            } else if ("net.mivorio.dev130378.app158040.AudioCache.broadcast.DOWNLOADED".equals(action)
                    && intent.getBooleanExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", false) && playlist != null) {
                // Download and play: the track plays once its download is done.
                final int trackIndex = playlist.indexOfUri(intent.getStringExtra("net.mivorio.dev130378.app158040.extra.FROM_URI"));
                // A URI that is not in this playlist gives a negative index, and nothing plays.
                if (trackIndex >= 0) {
                    playTrackAt(trackIndex);
                }
            }
        }

    }

    // Hands the newly loaded playlist to the service, keeping the service's current item and state
    private void syncWithService(Playlist newPlaylist) {
        // Does nothing without a bound service or a new playlist. Both callers assign `playlist`
        // first, so `playlist` and `newPlaylist` are the same object when this runs.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                // When the service's playlist is another instance, it must still match the new
                // list; otherwise the service keeps its own list and returns early. The service's
                // index is reused if the item at that index is the one playing. Otherwise the
                // playing item is searched for in the new list by identity, then by URI.
                if (!currentPlaylist.sameAs(playlist)) {
                    if (!currentPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int newItemIndex = currentPlaylist.getCurrentIndex();
                    if (newItemIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(newItemIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newItemIndex = newPlaylist.indexOf(currentItem);
                            if (newItemIndex == -1) {
                                // Fall back to matching by URI
                                newItemIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            newItemIndex = -1;
                        }
                    }
                    // Select new playlist item
                    if (newPlaylist.isValidIndex(newItemIndex)) {
                        newPlaylist.setCurrentIndex(newItemIndex);
                    }
                }
                // Copies the player's state onto the new list before the service receives it, so
                // saved and shown state agree with the player.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // Handles playlist load, save and expand events from the service
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev130378.app158040.Radio83831.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before `playlist` is replaced. It is true when the service has no
                // playlist, or when its playlist matches the one that was shown before this load.
                boolean samePlaylist = audioService == null ? false :
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder order = defaultShuffleMode();
                // The loaded list is read from the manager's static holder. If it is null, the
                // broadcast changes nothing.
                final Playlist newPlaylist = Radio83831_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Repeat is forced OFF, and the order chosen from the previous list is kept on
                    // the new one.
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    syncWithService(playlist);
                    refreshPlaylistView();
                    // The freshly loaded list is written back through the manager right away.
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev130378.app158040.Radio83831.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is built again from the resources.
                expandPlaylist();
            } else if ("net.mivorio.dev130378.app158040.Radio83831.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = audioService == null ? false :
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder order = defaultShuffleMode();
                final Playlist newPlaylist = Radio83831_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    syncWithService(playlist);
                    refreshPlaylistView();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when no playlist came back, so the spinner never outlives the expand.
                hideRefreshProgress();
            } else if ("net.mivorio.dev130378.app158040.Radio83831.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev130378.app158040.Radio83831.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING hides
                // the spinner; other errors leave the UI as it is.
                final String status = intent.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus pls = PlaylistStatus.valueOf(status);
                    switch (pls) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                    }
                }
            }
        }
    }

    /**
     * Selects the index on the playlist, then reads the item through the adapter, so nothing plays
     * before the adapter exists or for an index it does not know. With the service bound, it hands
     * over the playlist, turns auto-play off and starts a play intent. Clearing trackTitleView
     * lets the next updateNowPlaying rewrite the title. If the connection was lost, it binds again
     * with the play intent.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        final AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getActionPlay(),
                        null, this, audioService.getClass());
                playIntent.putExtra("net.mivorio.dev130378.app158040.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is recorded even when the view cannot be found, so the text is still saved
        // and compared later.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Looks the time view up lazily, because the controls come from the stub and onStop does not
     * keep this reference fresh.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Reuses one Toast, so a new message replaces the one on screen instead of queuing. Null or
     * empty messages are ignored.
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
     * Applies the order to the shown list and to the service's list, which may be the same object.
     * The order is then persisted as PLAYLIST_MODE in the shared AudioActivity preferences with a
     * synchronous commit. `order` must not be null, because its name is stored.
     */
    private void setShuffleMode(Playlist.PlaylistOrder order, final String modeName) {
        if (playlist != null) {
            playlist.order = order;
        }
        Playlist currentPlaylist = null;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }
        if (currentPlaylist != null) {
            currentPlaylist.order = order;
        }
        final SharedPreferences sp = getSharedPreferences(
                "net.mivorio.dev130378.app158040.AudioActivity", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if (modeName != null && modeName.length() > 0) {
            showToast(modeName);
        }
    }

    /**
     * The service gets the mode through its setter and the shown list directly. REPEAT_MODE is
     * saved next to PLAYLIST_MODE, and a toast appears only when a label is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, final String modeName) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        final SharedPreferences sp = getSharedPreferences(
                "net.mivorio.dev130378.app158040.AudioActivity", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (modeName != null && modeName.length() > 0) {
            showToast(modeName);
        }
    }

    /**
     * Shows exactly one of play or pause when both exist. The "playing" look is used only when the
     * service is playing this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isPlayingThisPlaylist();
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
     * True when the device has no TelephonyManager or reports a phone type other than NONE.
     * Ringtone actions need this to be true.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * A white swatch means "use the theme": the controls take the contrast color of the toolbar
     * theme's primary color. Any other swatch is used directly. Without a theme attribute, a white
     * swatch leaves the previous control color in place. The chosen color tints the three buttons
     * (SRC_IN) and colors the title and time text.
     */
    private void applyToolbarColors(final int swatchColor) {
        if (swatchColor == android.graphics.Color.WHITE) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                controlsColor = ThemeUtils.getContrastColor(ThemeUtils.getColorPrimary(this, themeResId));
            }
        } else {
            controlsColor = swatchColor;
        }
        controlsColorDark = controlsColor;

        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            controlsColorDark = ThemeUtils.getContrastColor(ThemeUtils.getColorPrimary(this, themeResId), controlsColor);
        }

        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(controlsColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(controlsColor);
        }
        v = (ImageView) findViewById(R.id.stop);
        if (v != null) {
            v.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(final int swatchColor, int trackColor) {
        if (swatchColor != android.graphics.Color.WHITE) {
            toolbarSwatchColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColors(trackColor);
    }

    /**
     * Checks, in order: external storage mounted, a playlist, a valid index, a non-live item, and
     * telephony for the ringtone type. Each failure shows its own long toast. On success, the
     * item, the playlist folder and the RingtoneManager type go to SetRingtoneService, which
     * reports back through the receiver registered in onStart.
     */
    private void setSoundOfType(final int trackIndex, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                final AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                soundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("net.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("net.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    soundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the request, then asks before opening the system write-settings page for this
     * package. The answer comes back in onActivityResult under MANAGE_WRITE_SETTINGS_REQUEST.
     * Declining or cancelling clears the pending request.
     */
    private void requestWriteSettings(final int type, final int trackIndex) {
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeSettings = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettings.setData(Uri.parse("package:net.mivorio.dev130378.app158040"));
                        startActivityForResult(writeSettings, MANAGE_WRITE_SETTINGS_REQUEST);
                        break;
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private void showRefreshProgress() {
        // Without a menu item yet, the request is deferred through startProgressWhenReady.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        // Also drops any deferred request, so a later menu creation does not bring the spinner
        // back.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, for
     * refreshPlaylistView to restore. It also stores the list's playback state name and current
     * index, so playbackState must not be null.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }
            SharedPreferences sp = this.getPreferences(Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When sharing is on, the share item always appears in the toolbar with its share icon;
        // otherwise the item is removed.
        if (shareMenuVisible) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable lists. A spinner deferred before the menu
        // existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // The goto action only shows the no_current_track toast and reports the item as
                // handled.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            // The shuffle cases leave `handled` false, so the superclass also sees these items
            // after the order changes.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;
            // Repeat items count as handled only when a playlist exists; otherwise they fall
            // through to the superclass.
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
            case R.id.refresh:
                // The scroll position is saved before expanding, so the rebuilt list reopens at
                // the same row.
                savePlaylistPosition();
                expandPlaylist();
                Analytics.logEvent("Radio", "Refresh", "Radio83831");
                Analytics.logMessage("Radio", "Refresh", null);
                handled = true;
                break;
            case R.id.share: {
                String messageText = "";
                // The share text is "listening to" plus the service's title, unless that title is
                // empty or the no_track placeholder, followed by the URI for a remote item.
                // Without a track in the service, the selected playlist item is described instead.
                // If the text is still empty, the accent color's name fills it.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        messageText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem nowPlaying = audioService.getCurrentItem();
                    if (nowPlaying != null && nowPlaying.isRemote()) {
                        if (messageText.length() > 0) {
                            messageText = messageText + " ";
                        }
                        messageText += nowPlaying.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    messageText = describeNowPlaying(playlist.getCurrentItem());
                }
                if (messageText.length() == 0) {
                    messageText = getString(R.string.listening_to, ThemeColors.getName(this, accentColor));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, messageText);
                startActivity(intent);
            }
            handled = true;
            break;
            case R.id.stop:
                // Stops the service's player through an intent. This item reports handled even
                // when no service is bound.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getActionStop(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        // The request code equals the type constant given to requestSetSound. Only a first grant
        // result of PERMISSION_GRANTED sets the sound. The pending request is cleared on every
        // path, including codes passed on to the superclass.
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setSoundOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;
            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setSoundOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;
            case PERMISSION_REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setSoundOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Before API 23 (M) there is no runtime check, so writing settings counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * The same click listener serves OK and Cancel, so it must switch on `which`. Back or an
     * outside tap goes to onCancel instead.
     */
    private void showConfirmDialog(final String textString, final DialogInterface.OnClickListener onClick,
                                   final DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this).setMessage(textString).setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
    }

    /**
     * When storage permission is missing, it shows the rationale dialog if the platform asks for
     * one, or requests the permission directly. The type is the request code, and
     * onRequestPermissionsResult finishes the job. When permission is already granted, the sound
     * is set right away and the pending request is cleared.
     */
    private void requestSetSound(final int requestType, final int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio83831.this,
                                        new String[]
                                                {
                                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                }, pendingRequestType);
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]
                                {
                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                }, requestType);
            }
        } else {
            switch (requestType) {
                case PERMISSION_REQUEST_SET_RINGTONE:
                    setSoundOfType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                    setSoundOfType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_SET_ALARM_SOUND:
                    setSoundOfType(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        // Only the write-settings round trip is handled here. If writing is now allowed and a
        // request is pending, the storage-permission step follows. If not, the request is dropped.
        // The superclass always sees the result.
        if (requestCode == MANAGE_WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    requestSetSound(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            // The inflated view is kept in trackInfoView, so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset.
            case TRACK_INFO_DIALOG_ID:
                LayoutInflater linf = LayoutInflater.from(this);
                final View inflated = linf.inflate(R.layout.audio_track_info, null);
                trackInfoView = inflated;
                AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(inflated)
                        .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                return dialog;
            // Cancelling the progress dialog stops the lookup and forgets the item. removeDialog
            // makes the next showDialog build a fresh dialog. Nothing happens when no task is
            // running.
            case GET_TRACK_INFO_DIALOG_ID:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(dialogId);
        }
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case TRACK_INFO_DIALOG_ID:
                // Filled only while showingTrackInfo is set. The title falls back to
                // track_has_no_title, and each later section is shown with its heading and line
                // only when its text is non-empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    boolean isVisible = (trackInfoArtist != null && trackInfoArtist.length() > 0);
                    if (isVisible) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    isVisible = (trackInfoAlbum != null && trackInfoAlbum.length() > 0);
                    if (isVisible) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    isVisible = (trackInfoYear != null && trackInfoYear.length() > 0);
                    if (isVisible) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    isVisible = (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0);
                    if (isVisible) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    isVisible = (trackInfoDescription != null && trackInfoDescription.length() > 0);
                    if (isVisible) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable, after the
                            // new text has been laid out, so the offset can be reached.
                            final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroller != null) {
                                scroller.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroller.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case GET_TRACK_INFO_DIALOG_ID:
                // Starts the lookup that fills the dialog. A live item with a new URI is probed by
                // a PlaybackListener on its stream; a live item whose URI failed before shows
                // empty info at once. Other items are read from their asset file or fetched
                // remotely. Every path ends in showTrackInfo or in one of the posted runnables.
                final AudioItem itemToShow = pendingTrackItem;
                if (itemToShow != null) {
                    if (itemToShow.source.isLive()) {
                        if (isNewTrackInfo(itemToShow.uri)) {
                            pendingTrackItem = itemToShow;
                            Radio83831PlayerListener listener = new Radio83831PlayerListener(this, itemToShow);
                            PlaybackListener shoutcastTask = new PlaybackListener(listener);
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{itemToShow.uri});
                        } else {
                            showTrackInfo(itemToShow, TrackInfo.empty());
                        }
                    } else {
                        pendingTrackItem = itemToShow;
                        Radio83831MetadataListener listener = new Radio83831MetadataListener(this, itemToShow);
                        if (itemToShow.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                // Asset paths are relative to the playlist folder. For example,
                                // folder "music" and URI "a.mp3" open "music/a.mp3".
                                String trackPath = itemToShow.uri;
                                String mf = playlist != null ? playlist.folder : null;
                                if (mf != null && !"".equals(mf)) {
                                    trackPath = mf + "/" + trackPath;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Radio83831TrackInfoErrorRunnable(this, itemToShow));
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{itemToShow.uri});
                        }
                    }
                } else {
                    // A null item means nothing to look up, so the failure runnable is posted and
                    // the case is logged.
                    if (handler != null) {
                        handler.post(new Radio83831TrackInfoFailureRunnable(this));
                    }
                    Analytics.logMessage("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    /**
     * Without a title, the URI is used, or an empty string. With a title, the non-empty album,
     * artist and year fields follow in parentheses, separated by commas, and a remote item's URI
     * is appended. For example, a title "Song" with artist "X", no album and year "1999" gives
     * "Song (X, 1999)". The whole text is wrapped in the listening_to string.
     */
    private String describeNowPlaying(AudioItem audioItem) {
        String songString = "";
        if (audioItem != null) {
            String songTitle = audioItem.title;
            if (songTitle == null || songTitle.length() <= 0) {
                songString = audioItem.uri;
                if (songString == null || songString.length() <= 0) {
                    songString = "";
                }
            } else {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String genre = audioItem.year;
                boolean showAlbum = (album != null && album.length() > 0);
                boolean showArtist = (artist != null && artist.length() > 0);
                boolean showGenre = (genre != null && genre.length() > 0);
                songString = songTitle;
                if (showAlbum || showArtist || showGenre) {
                    songString = songTitle + " (";
                    if (showAlbum) {
                        songString = songString + album;
                        if (showArtist) {
                            songString = songString + ", " + artist;
                        }
                        if (showGenre) {
                            songString = songString + ", " + genre;
                        }
                    } else if (showArtist) {
                        songString = songString + artist;
                        if (showGenre) {
                            songString = songString + ", " + genre;
                        }
                    } else if (showGenre) {
                        songString = songString + genre;
                    }
                    songString = songString + ")";
                }
                if (audioItem.isRemote()) {
                    if (songString.length() > 0) {
                        songString = songString + " ";
                    }
                    songString = songString + audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, songString);
    }

    /**
     * True for a non-null value that differs from lastBadTrackInfoHtml. Callers pass item URIs.
     */
    private boolean isNewTrackInfo(final String html) {
        return (html != null && !html.equals(lastBadTrackInfoHtml));
    }

    /**
     * A null info, or the TrackInfo.empty() instance compared by reference, gives only the item
     * title and a blank stream block. Otherwise a non-empty song title is added below the item
     * title after two line separators, and the stream block lists the online state, current and
     * unique listeners, peak, maximum and bitrate, one per line. Artist, album and year are always
     * cleared, so those sections stay hidden, and the description comes from the item.
     */
    private void fillTrackInfo(final AudioItem itemToShow, final TrackInfo trackInfo) {
        if (trackInfo == null || trackInfo == TrackInfo.empty()) {
            trackInfoTitle = itemToShow.title;
            trackInfoShoutcast = "";
        } else {
            String newline = System.getProperty("line.separator");
            if (trackInfo.getSongTitle().length() > 0) {
                trackInfoTitle = itemToShow.title + newline + newline + trackInfo.getSongTitle();
            } else {
                trackInfoTitle = itemToShow.title;
            }
            trackInfoShoutcast = (trackInfo.online != 0 ?
                    getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline)) + newline +
                    getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newline +
                    getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newline +
                    getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newline +
                    getString(R.string.metadata_bitrate, trackInfo.bitrate);
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = itemToShow.description;
    }

    /**
     * Called with a lookup result. It clears the lookup state at once, then posts the dialog work
     * to the handler, so the dialogs change on the handler's thread. The posted step closes the
     * progress dialog, fills the fields, resets the scroll offset and opens the info dialog.
     */
    void showTrackInfo(final AudioItem itemToShow, final TrackInfo trackInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG_ID);
                    fillTrackInfo(itemToShow, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    if (isNewTrackInfo(itemToShow.uri)) {
                        Analytics.logMessage("Radio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.logMessage("Radio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                // Play hands the shown list to the service and plays its current index, or index 0
                // when there is no playlist. Without a bound service, the click does nothing.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        Intent playIntent = new Intent(audioService.getActionPlay(),
                                null, this, audioService.getClass());
                        playIntent.putExtra("net.mivorio.dev130378.app158040.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
                        startService(playIntent);
                        Analytics.logEvent("Radio", "Play", "Radio83831");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getActionPause(),
                                null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getActionStop(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                // When this list is playing, rewind goes to the service. Otherwise only the list's
                // selection moves back and the rows redraw, without playback.
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        Intent prevIntent = new Intent(audioService.getActionRewind(),
                                null, this, audioService.getClass());
                        startService(prevIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                // Mirrors prev: skip goes to the service while this list plays; otherwise the list
                // advances with the MANUAL reason and only the selection changes.
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getActionSkip(),
                                null, this, audioService.getClass());
                        startService(nextIntent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle: {
                    // Toggles between SEQUENTIAL and SHUFFLE based on the order defaultShuffleMode
                    // reports, then shows a toast naming the new mode.
                    if (defaultShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                        setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                    // step. A missing playlist or mode counts as OFF, so the first tap gives
                    // ONE_TRACK.
                    Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            repeatMode = Playlist.RepeatMode.OFF;
                            setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is this project's ServiceBinder, and its reference may give null. In that
            // case only serviceBound is set and the playlist steps below are skipped.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            // If the service already holds a non-empty list that matches, the screen adopts that
            // instance, so both share one playlist object. If the service's list is empty or
            // missing, the screen's list is handed over instead. A non-matching list in the
            // service is left alone.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.matches(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A pending auto-play starts only after the playlist hand-over, so playTrackAt
                // sends the right list.
                if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, final IBinder binder) {
            // Stores the service from the binder and asks it to load this screen's cache index
            // file. The LOADED broadcast that follows starts a sync.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.queueFile("Radio83831_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flags are reset; audioCacheService keeps its last reference.
            cacheBound = false;
            pendingCacheTask = null;
        }
    };


    @Override
    protected void onStart() {
        super.onStart();
        // The play mode comes from the podcast preferences on each start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The player is bound once per start/stop cycle. serviceBinding blocks a second bind while
        // the first is still connecting.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev130378.app158040.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound while the screen shows; it loads the screen's cache index.
        bindService(new Intent("net.mivorio.dev130378.app158040.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // Each receiver is registered only when its field is null. onStop unregisters each one and
        // nulls the field, so each is registered once per visible period.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev130378.app158040.AudioCache.broadcast.LOADED");
            filter.addAction("net.mivorio.dev130378.app158040.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("net.mivorio.dev130378.app158040.AudioCache.broadcast.DOWNLOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("net.mivorio.dev130378.app158040.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev130378.app158040.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("net.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev130378.app158040.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("net.mivorio.dev130378.app158040.Radio83831.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev130378.app158040.Radio83831.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev130378.app158040.Radio83831.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev130378.app158040.Radio83831.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev130378.app158040.Radio83831.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // audioService is cleared only in onDestroy, so after a restart this can use the previous
        // connection's service before the new one connects.
        updateNowPlaying();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and player state are saved whenever the screen leaves the foreground.
        savePlaylistPosition();
        configurationChanging = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is still saving or expanding it.
        if (playlistExpandable && !Radio83831_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // A running sync is cancelled, because it reads the services that are unbound below.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Unbinds the cache service on every stop, pairing with the bind in every onStart.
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
        // Dropping the cached views forces fresh lookups after a restart, where updateNowPlaying
        // and progressUpdater find them again.
        trackTitleView = null;
        progressBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running track-info lookup is cancelled so it does not report to a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is in progress; onPause resets the flag.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Only expandable lists are refreshed on return. If the manager's last status was EXPANDED,
     * the list is expanded again; if it was SAVED, the saved file is reloaded when older than a
     * day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Radio83831_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev130378.app158040.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Each entry's item id is the track index and its group id selects the action, which
     * onContextItemSelected reads back. The info entry appears only for a non-null item. Ringtone
     * also needs telephony, and the other entries follow their allow flags.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            final AudioItem audioItem = playlist.getItem(itemIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onTrackPlay(int itemIndex) {
        // Negative indices from the adapter are ignored.
        if (itemIndex >= 0) {
            playTrackAt(itemIndex);
            Analytics.logEvent("Radio", "Play", "Radio83831");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        // The item id carries the track index. An id of -1 goes straight to the superclass.
        final int menuIndex = item.getItemId();
        if (menuIndex != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 share one flow: on API 23 and later, write-settings access is
                // requested first if missing; then requestSetSound checks storage permission
                // before setting the sound.
                case 1:
                    if (ringtoneAllowed) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (!canWriteSettings()) {
                                requestWriteSettings(PERMISSION_REQUEST_SET_RINGTONE, menuIndex);
                            } else {
                                requestSetSound(PERMISSION_REQUEST_SET_RINGTONE, menuIndex);
                            }
                        } else {
                            requestSetSound(PERMISSION_REQUEST_SET_RINGTONE, menuIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (!canWriteSettings()) {
                                requestWriteSettings(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, menuIndex);
                            } else {
                                requestSetSound(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, menuIndex);
                            }
                        } else {
                            requestSetSound(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, menuIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (!canWriteSettings()) {
                                requestWriteSettings(PERMISSION_REQUEST_SET_ALARM_SOUND, menuIndex);
                            } else {
                                requestSetSound(PERMISSION_REQUEST_SET_ALARM_SOUND, menuIndex);
                            }
                        } else {
                            requestSetSound(PERMISSION_REQUEST_SET_ALARM_SOUND, menuIndex);
                        }
                    }
                    break;
                // Shares the chosen row's description, falling back to the accent color's name.
                // Missing items or playlists show an error toast instead, and no share intent is
                // started.
                case 4: {
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            final AudioItem item2 = playlist.getItem(menuIndex);
                            if (item2 != null) {
                                String songString = describeNowPlaying(item2);
                                String messageText = "";
                                messageText += songString;
                                if (messageText.length() == 0) {
                                    messageText = getString(R.string.listening_to, ThemeColors.getName(this, accentColor));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, messageText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }

                // Opens the progress dialog. Its onPrepareDialog step starts the lookup for
                // pendingTrackItem.
                case 6:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(menuIndex);
                        if (audioItem != null) {
                            boolean isLiveStream = audioItem.source.isLive();
                            pendingTrackItem = audioItem;
                            showDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    }
                    break;
                // Download-and-play for a downloadable, non-live item. With the cache service
                // bound, the third download argument is true; otherwise a DOWNLOAD intent carries
                // AUTOPLAY true. The DOWNLOADED broadcast with AUTOPLAY later makes the cache
                // receiver play the track.
                case 11:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(menuIndex);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable()) {
                                if (!audioItem.source.isLive()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, true);
                                    } else {
                                        Intent svsInt = new Intent("net.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        svsInt.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", audioItem.uri);
                                        svsInt.putExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", true);
                                        startService(svsInt);
                                    }
                                    Analytics.logEvent("Radio", "Play", "Radio83831");
                                }
                            }
                        }
                    }
                    break;
                // Same as the previous group, but with the play-after-download flag false in both
                // paths.
                case 12:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(menuIndex);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable()) {
                                if (!audioItem.source.isLive()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, false);
                                    } else {
                                        Intent svsInt = new Intent("net.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        svsInt.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", audioItem.uri);
                                        svsInt.putExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", false);
                                        startService(svsInt);
                                    }
                                }
                            }
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; otherwise nothing happens.
                case 13:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            final AudioItem audioItem = playlist.getItem(menuIndex);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Both groups play the chosen row and log the play.
                case 14: {
                    playTrackAt(menuIndex);
                    Analytics.logEvent("Radio", "Play", "Radio83831");
                    break;
                }
                case 15: {
                    playTrackAt(menuIndex);
                    Analytics.logEvent("Radio", "Play", "Radio83831");
                    break;
                }
                // Pause and stop act only when the row is the current item of the playlist the
                // service is playing. This keeps a menu on another row from stopping unrelated
                // playback.
                case 16:
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuIndex)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);

                                Intent pauseIntent = new Intent(audioService.getActionPause(),
                                        null, this, audioService.getClass());
                                startService(pauseIntent);
                            }
                        }
                    }
                    break;

                case 17:
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuIndex)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);

                                Intent stopIntent = new Intent(audioService.getActionStop(),
                                        null, this, audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                    }
                    break;

                // Resets a row's saved progress to 0. If the row is the one now playing, playback
                // itself is reset first. The rows are redrawn only when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean stopService = false;
                        boolean needRefresh = false;
                        if (!playlist.matches(audioService.getPlaylist()) || !playlist.isCurrentIndex(menuIndex)) {
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(menuIndex), 0);
                                needRefresh = true;
                            }
                        } else {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            stopService = true;
                        }
                        if (stopService) {
                            audioService.resetPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(menuIndex), 0);
                            }
                            needRefresh = true;
                        }
                        if (needRefresh) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached copy through the bound service, or through a DELETE intent to
                // the cache service when it is not bound.
                case 19:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            final AudioItem audioItem = playlist.getItem(menuIndex);
                            if (audioItem != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            }
                        } else {
                            final AudioItem audioItem = playlist.getItem(menuIndex);
                            if (audioItem != null) {
                                Intent svsInt = new Intent("net.mivorio.dev130378.app158040.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                svsInt.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", audioItem.uri);
                                startService(svsInt);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            // Every matched group reports handled, even when its conditions stopped it from
            // acting.
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }
}
