/*
 * Shows a radio playlist in a RecyclerView and drives a bound AudioService and AudioCacheService
 * to play, pause, stop, download and mark its tracks. The playlist is built from resource arrays
 * in onCreate or, when expandable, requested from Radio71091_PlaylistManager, which hands it back
 * through a static shared slot and a broadcast. Four broadcast receivers, registered in onStart
 * and unregistered in onStop, turn player, cache, ringtone and playlist events into UI updates;
 * the playlist field is the state they share, and player events count only when the service holds
 * a matching playlist. A CacheSyncTask reconciles each track's cache entry with the player state
 * off the main thread. Context-menu actions set ringtones, share, download or show track info,
 * first walking through the write-settings and storage permission steps where needed.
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
import android.content.res.Resources;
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

public class Radio71091 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean sEnabled = true;
    /**
     * One static helper is shared by every instance; isParentReachable asks it with this activity
     * and the fixed key "material".
     */
    private static MivorioActivity.NavigationHelper sParentChecker = new MivorioActivity.NavigationHelper();

    /**
     * Turns the audio service's broadcasts into updates of the title, elapsed time, seek bar and
     * play/pause buttons. Every action is ignored unless the service holds a playlist matching
     * this screen's one, so playback started from another list leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("net.mivorio.dev130378.app158040.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.STATE");
                    intent.getIntExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 0);
                    // The state extra must hold the exact name of a PlaybackState constant,
                    // because Enum.valueOf throws on a null or unknown name and nothing here
                    // catches it.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Paused shows the play button, and the blinker starts flashing the
                        // elapsed time so the pause is visible.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) blinker.start();
                            break;
                        // Playing refreshes the title, time and position updater, then stops the
                        // blinker and forces the time visible, because the blinker may have left
                        // it INVISIBLE mid-flash.
                        case Playing:
                            updateNowPlayingUi();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeText != null) {
                                blinker.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Preparing means a new track is loading: the title comes from the
                        // service, the pause button shows, and the seek bar and time go back to
                        // zero.
                        case Preparing:
                            if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeText != null) {
                                blinker.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            // onStop drops the cached seek bar, so it is looked up again before
                            // being reset.
                            if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeText != null) {
                                blinker.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }
                            // The title is cleared only when it shows something other than the "no
                            // track" text, so that placeholder stays after a stop.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
                            break;
                        default:
                            break;
                    }

                    // The current track's cache state follows the player.
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();

                } else if ("net.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED".equals(action)) {
                    // Both branches format the same position with TimeFormat; the seek bar is
                    // moved only when it has been found, and the time text is updated either way.
                    int position;
                    if (seekBar != null) {
                        position = intent.getIntExtra("net.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        position = intent.getIntExtra("net.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormat.format(position));
                    }

                } else if ("net.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // A missing or empty text falls back to the "no track" string. A real text
                    // that arrives while the service is stopped is replaced by an empty title
                    // unless the title already shows the placeholder, so a stopped player never
                    // shows a stale track name.
                    String text = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null
                                && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);

                } else if ("net.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("net.mivorio.dev130378.app158040.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a broadcast without a message leaves
                    // the title as it was.
                    String message = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.ERROR_MESSAGE");
                    if (message != null) setTrackTitle(message);

                }
            }
        }
    }

    /**
     * Reacts to the cache service's LOADED, STATUS_CHANGE and DOWNLOADED broadcasts. Each one
     * first hands the adapter the current cache service reference, which is still null if the
     * cache service has not connected yet.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The rows show the cache state of their items, so each change of the cache redraws them.
            AudioListAdapter adapter = (recyclerView != null) ? (AudioListAdapter) recyclerView.getAdapter() : null;
            if (adapter != null) adapter.setCache(audioCacheService);
            String action = intent.getAction();
            // LOADED means the cache index is ready, so a sync pass compares every track's entry
            // with the player and the files on disk.
            if ("net.mivorio.dev130378.app158040.AudioCache.broadcast.LOADED".equals(action)) {
                startCacheSync();
            } else if ("net.mivorio.dev130378.app158040.AudioCache.broadcast.DOWNLOADED".equals(action)
                    && intent.getBooleanExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", false) && playlist != null) {
                // Download and play: the track plays once its download is done.
                int position = playlist.indexOfUri(intent.getStringExtra("net.mivorio.dev130378.app158040.extra.FROM_URI"));
                // indexOfUri gives a negative index when the downloaded uri is not in this
                // playlist, and then nothing is played.
                if (position >= 0) playTrack(position);
            }
        }
    }

    /**
     * Receives SetRingtoneService's RINGTONE_SET and ERROR results while the screen is started;
     * neither action changes any state of this screen.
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
     * Handles the replies of Radio71091_PlaylistManager to load, expand and save requests. The
     * playlist itself is not in the intent; it is read from the manager's static shared slot,
     * which the manager fills before broadcasting.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("net.mivorio.dev130378.app158040.Radio71091.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service's playlist
                // with the old local list: the service gets the new list only if it had none or
                // was playing the list being replaced.
                final boolean serviceWillBeUpdated = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // Every load resets repeat to OFF, while the order is kept: getPlaylistMode still
                // reads the old list here, since the field has not been replaced yet.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder order = getPlaylistMode();

                Playlist incomingPlaylist = Radio71091_PlaylistManager.getSharedPlaylist();
                // A null shared playlist leaves the current list, the rows and the service as they
                // were.
                if (incomingPlaylist != null) {
                    playlist = incomingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;

                    // Carries the service's current track and playback state into the new list
                    // before it is shown, so the highlighted row matches what is playing.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // The loaded list is written straight back through the manager, which resets
                    // the saved copy's age.
                    savePlaylist();

                    if (serviceWillBeUpdated) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();
                    // If the service is paused on this list, the blinker restarts so the paused
                    // time flashes as it does after a Paused broadcast.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) blinker.start();
                    }
                }

            } else if ("net.mivorio.dev130378.app158040.Radio71091.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy exists, so the list is built again by an expand request;
                // that reply arrives as PLAYLIST_EXPANDED.
                expandPlaylist();

            } else if ("net.mivorio.dev130378.app158040.Radio71091.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as for LOADED, but no save is sent here, because expandPlaylist
                // asks the manager to save after expanding, and the now-playing UI is not
                // refreshed.
                final boolean serviceWillBeUpdated = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder order = getPlaylistMode();

                Playlist incomingPlaylist = Radio71091_PlaylistManager.getSharedPlaylist();
                if (incomingPlaylist != null) {
                    playlist = incomingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (serviceWillBeUpdated) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Runs whether or not a playlist came back, so the refresh spinner ends on every
                // expand reply.
                stopProgressAnimation();

            } else if ("net.mivorio.dev130378.app158040.Radio71091.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("net.mivorio.dev130378.app158040.Radio71091.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is parsed by name; only ERROR_EXPANDING has an effect, ending the
                // spinner that expandPlaylist started. An unknown name makes valueOf throw.
                final String code = intent.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS");
                if (code != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(code);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopProgressAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 means no theme chosen yet; onCreate then takes ThemeColors' default. The index is later
     * used to name the station in share texts when no track text is available.
     */
    int themeIndex = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int toolbarColor;

    private TextView currentTimeText;

    /**
     * Set when the audio service connects and cleared in onDestroy; it stays null until binding
     * completes, so nearly every use is null-checked.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * At most one sync pass is tracked: startCacheSync cancels the old pass before starting
     * another, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    // track info Dialog BEGIN
    private View trackInfoView;
    /**
     * The track info fields are filled by showTrackInfo, read by onPrepareDialog and saved with
     * the instance state, so an open info dialog can be rebuilt after recreation with its text and
     * scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched. It is set from the context menu and cleared once info
     * is shown or the fetch fails or is cancelled; it is saved as a Parcelable so a recreated
     * screen knows a fetch was in progress.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live item's uri in isNewTrackInfo; an equal uri skips the live fetch and
     * shows empty info. It is kept across recreation and declared volatile, so a write from any
     * thread is visible to the next read.
     */
    volatile String lastBadTrackInfoHtml;
    /**
     * True while the info dialog is meant to be open; its OK button and cancel clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    // track info Dialog END

    private boolean playlistExpandable;
    /**
     * When true, the first moment both the playlist and the service are ready plays track 0,
     * either on service connection or in refreshPlaylistView; onCreate resets it.
     */
    private boolean pendingAutoplay;
    private boolean retainingInstance;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * starts the spinner when it finds this set.
     */
    private boolean progressStartPending;
    /**
     * True only for expandable playlists; onCreateOptionsMenu keeps the refresh item only when
     * this is set.
     */
    private boolean needRefreshAction;

    private Playlist playlist;

    private CacheSession streamInfo;

    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private SeekBar seekBar;
    private TextView trackTitleText;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the "no track" string by the audio receiver.
     */
    private String statusText;

    /**
     * One Toast is reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * These flags gate both the context-menu entries and their handlers; ringtone, notification
     * and alarm start false, so those entries are not offered, while sharing is.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    /**
     * Created with the activity, so posted runnables run on the main thread, which showTrackInfo
     * and the error paths of onPrepareDialog rely on for dialog work.
     */
    private final Handler handler = new Handler();
    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;

    /**
     * Only the system write-settings screen is handled here. On return the permission is checked
     * again: if it is now granted, the remembered request moves on to the storage permission step,
     * otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_MODIFY_SYSTEM_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestItem != -1) applyWithStoragePermission(pendingRequestType, pendingRequestItem);
            } else {
                pendingRequestType = pendingRequestItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second step of setting a sound: the request is remembered so the permission callback can
     * finish it. The request type doubles as the permission request code, so
     * onRequestPermissionsResult maps codes 1, 2 and 3 back to ringtone, notification and alarm.
     */
    private void applyWithStoragePermission(int requestType, int itemIndex) {
        pendingRequestType = requestType;
        pendingRequestItem = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, an explanation dialog comes first and only
            // its OK button sends the permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both dialog buttons report to this one listener, so which tells
                                // them apart; anything other than OK drops the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio71091.this, new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = pendingRequestItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = pendingRequestItem = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }

        } else {
            // With the permission already granted the sound is set at once and the pending request
            // cleared, so no later callback acts on it again.
            switch (requestType) {
                case CONTEXT_MENU_RINGTONE_PERM:
                    setRingtoneItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_NOTIFICATION_SOUND_PERM:
                    setRingtoneItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_ALARM_SOUND_PERM:
                    setRingtoneItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = pendingRequestItem = -1;
        }
    }

    /**
     * Codes 1 to 3 are the sound types from applyWithStoragePermission; an empty grantResults,
     * which an interrupted request gives, counts as refused. The pending request is cleared
     * afterwards in every case, including codes passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE_PERM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneItem(pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_NOTIFICATION_SOUND_PERM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneItem(pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_ALARM_SOUND_PERM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneItem(pendingRequestItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = pendingRequestItem = -1;
    }

    /**
     * Asks the playlist manager to read the saved playlist file; maxAge is in milliseconds, and
     * the manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent playlistIntent = new Intent("net.mivorio.dev130378.app158040.Radio71091.PlaylistManager.action.LOAD", null, Radio71091.this, Radio71091_PlaylistManager.class);
        playlistIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", FILENAME);
        playlistIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistIntent);
    }

    /**
     * Shows a message dialog with OK and Cancel buttons; both buttons report to the same click listener.
     */
    private void showPermissionDialog(String alertMessage, DialogInterface.OnClickListener positiveButtonBackListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(Radio71091.this)
                .setMessage(alertMessage)
                .setPositiveButton(android.R.string.ok, positiveButtonBackListener)
                .setNegativeButton(android.R.string.cancel, positiveButtonBackListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio71091_activity_title);

        // basic player interface elements
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub becomes the radio controls; NO_ID leaves the inflated root with the id from
            // its own layout instead of overriding it.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) stub.setVisibility(View.GONE);
        }

        // Each button is looked up only after the stub is inflated, and a layout without one of
        // them still works because every use is null-checked.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        // The recycler view is taken as present: several later methods call getAdapter on it
        // without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = ThemeColors.getDefault(this);
        }

        // True when the screen is recreated with an info fetch in progress or the info dialog
        // open; it then forces a fresh playlist load below.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            lastBadTrackInfoHtml = savedInstanceState.getString(SAVED_BAD_7HTML_HASH);

            showingTrackInfo = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
            pendingTrackInfoItem = savedInstanceState.getParcelable(SAVED_GETTING_TRACK_INFO);

            restoringTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLLY, 0);

            // status text
            statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
            // The restored title is shown at once, before the service connects and sends its own
            // text.
            if (statusText != null) setTrackTitle(statusText);

            // The spinner request, refresh flag and expandable flag come back from the bundle,
            // because the menu is rebuilt after recreation and needs them.
            progressStartPending = savedInstanceState.getBoolean(SAVED_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(SAVED_NEED_REFRESH_ACTION);

            playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }

        pendingAutoplay = false;

        // Playlist INIT BEGIN
        if (!Radio71091_PlaylistManager.isLoadingOrExpanding(Radio71091.this)) {
            // The track type and file arrays decide whether the list must be expanded through the
            // manager or can be built here at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio71091_track_types, R.array.Radio71091_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // load from cache, using a 24-hour timeout to otherwise force the refresh
                long maxAge = 86400000;

                // ...except when track info is being shown or restored
                if (showingTrackInfo) maxAge = 0;
                // A maxAge of 0 makes the saved copy count as too old, so the list is rebuilt
                // while track info is involved.
                if (restoringTrackInfo) maxAge = 0;

                loadPlaylist(maxAge);
            } else {
                // build the playlist from an array
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same cache key is used by expandPlaylist, so both ways of building the list
                // share one cache entry.
                expander.cacheKey = "Radio71091/radio_playlist_158040_130378_71091";
                Playlist.PlaylistExpander resourceExpander = expander
                            .withResources(this,
                                    R.array.Radio71091_track_files,
                                    R.array.Radio71091_track_titles,
                                    R.array.Radio71091_track_descriptions,
                                    R.array.Radio71091_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.order = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.className = getClass().getName();
                // This list is built synchronously and shown at once, without the manager or a
                // broadcast.
                playlist = resourceExpander.build();

                refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes the flags here; a restored start keeps the values read
            // from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio71091_track_types, R.array.Radio71091_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion still running from before recreation gets its spinner back; the spinner
            // waits for the menu if the refresh item does not exist yet.
            if (Radio71091_PlaylistManager.isExpanding(Radio71091.this)) {
                startProgressAnimation();
            }
        }
        // Playlist INIT END

        // media volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.showContentAd(this, adLayout, AdConfig.Placement.CONTENT, false);

        WindowManager winManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = winManager.getDefaultDisplay();
        // The rotation is read once at creation; a null display leaves it at -1.
        if (display != null) displayRotation = display.getRotation();

        // -1 means no swatch yet, so text and icon colors are derived from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The default play mode is reread on each start, so a change made elsewhere applies when
        // the screen returns.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // serviceBinding blocks a second bind between the request and the connection callback;
        // onStop resets both flags so the next start binds again.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("net.mivorio.dev130378.app158040.audio.action.START", null, this, AudioService.class);
            // The player type 3 sent here is the same value this screen writes into
            // audioService.playerType throughout.
            startIntent.putExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound while the screen shows; it loads the screen's cache index.
        bindService(new Intent("net.mivorio.dev130378.app158040.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Receivers are created only when null, and onStop nulls them after unregistering, so each
        // start registers one fresh set and no receiver is registered twice.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev130378.app158040.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev130378.app158040.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) registerReceiver(audioReceiver, filter);
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev130378.app158040.AudioCache.broadcast.LOADED");
            filter.addAction("net.mivorio.dev130378.app158040.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("net.mivorio.dev130378.app158040.AudioCache.broadcast.DOWNLOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev130378.app158040.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev130378.app158040.Radio71091.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev130378.app158040.Radio71091.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev130378.app158040.Radio71091.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev130378.app158040.Radio71091.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev130378.app158040.Radio71091.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) registerReceiver(playlistManagerReceiver, filter);
        }

        // Covers a service that is already bound; before the connection exists this does nothing
        // because audioService is null.
        updateNowPlayingUi();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Each pause stores the scroll position and playback state, so the list reopens where it
        // was left.
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Stores the first fully visible row and, when a playlist exists, its playback state name and
     * current index in the activity's private preferences. findFirstCompletelyVisibleItemPosition
     * returns -1 when no row is fully visible, such as an empty list, and that is stored as 0.
     * refreshPlaylistView reads "listIndex" back; commit writes synchronously.
     */
    private void savePlaylistState() {
        // save the first visible item position
        if (layoutManager != null) {
            int visiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visiblePosition == -1) visiblePosition = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", visiblePosition);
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
    protected void onResume() {
        super.onResume();
    }

    /**
     * Tears down in order: save the list, cancel the sync pass, unbind both services, unregister
     * the receivers, then drop cached views and the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // save the playlist if necessary
        if (playlistExpandable && !Radio71091_PlaylistManager.isSavingOrExpanding(Radio71091.this)) {
            savePlaylist();
        }

        // also stop the synctask, if running
        if (cacheSyncTask != null) {
            // The task checks isCancelled between tracks, so a pass in progress stops at the next
            // track.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // audio service binding
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // onStart binds the cache service on every start, so every stop unbinds it.
        unbindService(cacheServiceConnection);
        cacheBound = false;

        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The title view and seek bar are forgotten here, so setTrackTitle, the Stopped case and
        // the position updater look them up again after a restart.
        trackTitleText = null;
        seekBar = null;

        // Broadcasts sent while stopped are missed, so onRestart checks the manager's status
        // instead.
        stopProgressAnimation();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable lists the manager's status covers replies missed while stopped: an
        // EXPANDED status sends a new expand request, and a SAVED status reloads the file with the
        // 24-hour age limit.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio71091_PlaylistManager.getStatus(Radio71091.this);
            if (status == PlaylistStatus.EXPANDED) expandPlaylist();
            else if (status == PlaylistStatus.SAVED) loadPlaylist(86400000);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The pending item is stored only when present; on restore a missing key reads back as
        // null, which means no fetch was in progress.
        if (pendingTrackInfoItem != null) savedInstanceState.putParcelable(SAVED_GETTING_TRACK_INFO, pendingTrackInfoItem);
        savedInstanceState.putString(SAVED_BAD_7HTML_HASH, lastBadTrackInfoHtml);

        savedInstanceState.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll position is read from the live dialog view only while the dialog is showing;
        // otherwise the last stored value is not saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(SAVED_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(SAVED_START_PROGRESS_WHEN_ACTION_READY, progressStartPending);
        savedInstanceState.putBoolean(SAVED_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(SAVED_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        // status text
        savedInstanceState.putString(SAVED_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being kept across a configuration change; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    //
    // options menu 'create'
    //
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share action is pinned to the toolbar with its icon or removed entirely. The refresh
        // item is kept only for expandable lists, and its reference lets the spinner attach to it
        // later.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // share action
        if (shareMenuVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // the refresh action is only shown when the playlist can be refreshed
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed starts here, now that the refresh item
            // can hold it.
            if (progressStartPending) startProgressAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    //
    // options menu 'prepare'
    //
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    //
    // options menu 'item select'
    //
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Share text is chosen in order: the service's now-playing text, plus the uri for a remote
        // item; else the playlist's current item through buildListeningText; else the station name
        // from ThemeColors. Example: now-playing text "Jazz Hour" with a remote item gives the
        // listening_to text for "Jazz Hour", a space and the item's uri.
        boolean itemProcessed = false;

        switch (item.getItemId()) {
            case R.id.share:
                String listeningText = "";
                if (audioService != null && audioService.hasTrack()) {

                    String title = audioService.getNowPlayingText();
                    // The "no track" placeholder does not count as a title, so it never appears in
                    // a shared text.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, title);
                    }

                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (listeningText.length() > 0) listeningText += " ";
                        listeningText += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningText = buildListeningText(playlist.getCurrentItem());
                }

                if (listeningText.length() == 0) {
                    String trackName = ThemeColors.getName(this, themeIndex);
                    listeningText = getString(R.string.listening_to, trackName);
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(sendIntent);

                itemProcessed = true;
                break;

            // This entry only shows the "no current track" message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemProcessed = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first, so the rebuilt list scrolls back to the same
                // row in refreshPlaylistView.
                savePlaylistState();
                expandPlaylist();
                Analytics.logEvent("Radio", "Refresh", "Radio71091");
                Analytics.logMessage("Radio", "Refresh", null);
                itemProcessed = true;
                break;

            // The shuffle entries leave itemProcessed false, so the item is also passed to super
            // after the mode changes.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemProcessed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemProcessed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemProcessed = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    // The stop request goes to the service as an intent with the service's own
                    // stop action.
                    startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
                }
                itemProcessed = true;
                break;
        }

        return itemProcessed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int itemNum) {
        // Each entry's group id names the action and its item id carries the track index;
        // onContextItemSelected switches on the group id. Invalid indexes get no menu entries.
        if (playlist != null && playlist.isValidIndex(itemNum)) {
            AudioItem track = playlist.getItem(itemNum);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, itemNum, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone is offered only on devices with telephony, while notification and alarm
            // entries depend only on their flags.
            if (ringtoneAllowed && hasTelephony()) menu.add(1, itemNum, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed) menu.add(2, itemNum, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed) menu.add(3, itemNum, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed) menu.add(4, itemNum, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // the item id is the position of the track in the list
        int id = item.getItemId();
        boolean processed;
        // An item id of -1 carries no track index and goes straight to super.
        if (id != -1) {
            final int menuItemIndex = item.getGroupId();
            switch (menuItemIndex) {
                // Setting a sound first needs the system write-settings permission, then storage
                // permission; each missing step starts its own request, and the item index travels
                // along as pendingRequestItem.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            applyWithStoragePermission(CONTEXT_MENU_RINGTONE_PERM, id);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE_PERM, id);
                        }
                    }
                    break;

                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            applyWithStoragePermission(CONTEXT_MENU_NOTIFICATION_SOUND_PERM, id);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION_SOUND_PERM, id);
                        }
                    }
                    break;

                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            applyWithStoragePermission(CONTEXT_MENU_ALARM_SOUND_PERM, id);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_ALARM_SOUND_PERM, id);
                        }
                    }
                    break;

                case 4:
                    // The shared text comes from the chosen track; if it is empty, the station
                    // name is used instead. A missing playlist or track shows an error toast and
                    // sends nothing.
                    if (shareAllowed) {
                        Intent intent = null;
                        String listeningText = "";

                        if (playlist != null) {
                            AudioItem track = playlist.getItem(id);
                            if (track != null) {
                                listeningText = buildListeningText(track);
                                if (listeningText.length() == 0) {
                                    String trackName = ThemeColors.getName(Radio71091.this, themeIndex);
                                    listeningText = getString(R.string.listening_to, trackName);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningText);

                            } else {
                                Toast.makeText(Radio71091.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Radio71091.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) startActivity(intent);
                    }
                    break;

                case 6:
                    // The track is remembered and the waiting dialog is shown; onPrepareDialog for
                    // that dialog starts the fetch.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(id);
                        if (track != null) {
                            track.source.isLive();
                            pendingTrackInfoItem = track;
                            showDialog(END_SCREEN_TRACK_INFO_WAITING_CHECK_METADATA_DIALOG);
                        }
                    }
                    break;

                // Download and play: live or non-downloadable tracks are skipped. A bound cache
                // service is called directly with true as the third argument; otherwise the
                // service is started with AUTOPLAY true, and the DOWNLOADED broadcast then plays
                // the track through the cache receiver.
                case 11:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(id);
                        if (track != null && track.isDownloadable() && !track.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", track.uri);
                                intent.putExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            Analytics.logEvent("Radio", "Play", "Radio71091");
                        }
                    }
                    break;

                // Download without playing: the same path as above with false in place of true.
                case 12:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(id);
                        if (track != null && track.isDownloadable() && !track.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, false);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", track.uri);
                                intent.putExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs the bound cache service; there is no intent fallback here.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(id);
                        if (track != null) audioCacheService.cancelDownload(track.uri);
                    }
                    break;

                case 14:
                    playTrack(id);
                    Analytics.logEvent("Radio", "Play", "Radio71091");
                    break;

                case 15:
                    playTrack(id);
                    Analytics.logEvent("Radio", "Play", "Radio71091");
                    break;

                case 16:
                    // Pause applies only if this row is the service's current track in this
                    // playlist; autoplay is turned off first so the service does not move on.
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) isCurrent = true;
                        if (isCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                case 17:
                    // Stop follows the same rule as pause: only the service's current track of
                    // this playlist is stopped.
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) isCurrent = true;
                        if (isCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                case 18:
                    // Resets a track's progress to 0. For the current track the service also
                    // resets playback; any other track only has its cache progress cleared, which
                    // needs the cache service. Rows are redrawn only if something was reset.
                    if (audioService != null && playlist != null) {
                        boolean cancelled = false;
                        boolean isCurrent = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) isCurrent = true;
                        if (isCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (audioCacheService != null) audioCacheService.setItemProgress(playlist.getUri(id), 0);
                            cancelled = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(id), 0);
                            cancelled = true;
                        }

                        if (cancelled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case 19:
                    // Deletes the track's cached copy, directly through the bound service or by
                    // starting it with a DELETE intent.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(id);
                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(track.uri);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev130378.app158040.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups return super's result directly and skip processed = true.
                    return super.onContextItemSelected(item);
            }
            processed = true;
        } else {
            processed = super.onContextItemSelected(item);
        }

        return processed;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running info fetch is cancelled so its result does not arrive after the screen is
        // gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;
    }

    /**
     * Managed dialog ids passed to showDialog: one shows the info, the other waits while it is
     * fetched.
     */
    private static final int END_SCREEN_TRACK_INFO_DIALOG = 2;
    private static final int END_SCREEN_TRACK_INFO_WAITING_CHECK_METADATA_DIALOG = 3;

    /**
     * These values double as permission request codes and as pendingRequestType, and must stay
     * distinct from REQUEST_CODE_MODIFY_SYSTEM_SETTINGS_PERMISSION.
     */
    private static final int CONTEXT_MENU_RINGTONE_PERM = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND_PERM = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND_PERM = 3;

    /**
     * Bundle keys for the instance state; onCreate reads back exactly the keys that
     * onSaveInstanceState writes.
     */
    private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_BAD_7HTML_HASH = "LastBad7Html";
    private static final String SAVED_GETTING_TRACK_INFO = "GettingTrackInfo";

    private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_TRACK_INFO_SCROLLY = "TrackInfoScrollY";

    private static final String SAVED_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String SAVED_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVED_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private static final String SAVED_STATUS_TEXT = "StatusText";

    /**
     * Managed dialogs are created once per id and cached by the activity until removeDialog, while
     * onPrepareDialog runs before every show to fill them or start work.
     */
    @Override
    protected android.app.Dialog onCreateDialog(int id) {
        android.app.Dialog dialog;

        switch (id) {
            case END_SCREEN_TRACK_INFO_DIALOG:
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(Radio71091.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
                break;

            case END_SCREEN_TRACK_INFO_WAITING_CHECK_METADATA_DIALOG:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the waiting dialog cancels the fetch and removes the dialog,
                        // so the next request builds a fresh one; with no task running, cancel
                        // does nothing more.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            Radio71091.this.removeDialog(END_SCREEN_TRACK_INFO_WAITING_CHECK_METADATA_DIALOG);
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
    protected void onPrepareDialog(int id, android.app.Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == END_SCREEN_TRACK_INFO_DIALOG) {
            // The info dialog is filled only while showingTrackInfo is set, from the fields
            // showTrackInfo wrote.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView;
                    View heading;
                    View line;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A missing or empty title shows the "no title" string instead of a blank
                        // line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Each section has a heading, a separator line and a text; all three show when
                    // the value is non-empty and all three are GONE otherwise. The album, year,
                    // shoutcast and description sections below follow the same rule.
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // restore the saved scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting defers the scroll until after the pending layout, when
                                // the description's height is known; scrolling earlier could land
                                // short of the saved position.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }

                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == END_SCREEN_TRACK_INFO_WAITING_CHECK_METADATA_DIALOG) {
            // Three fetch routes: a live stream uses PlaybackListener with its uri, unless that
            // uri equals the last bad one, which shows empty info at once; an asset uses
            // AssetInfoTask with an opened file descriptor; anything else uses RemoteInfoTask with
            // the uri. The task is kept in trackInfoTask so cancel and onDestroy can stop it.
            AudioItem showItem = pendingTrackInfoItem;
            if (showItem != null) {
                if (showItem.source.isLive()) {
                    if (isNewTrackInfo(showItem.uri)) {
                        pendingTrackInfoItem = showItem;
                        final AudioItem item = showItem;
                        final PlaybackListener.PlayerListener listener = new Radio71091PlayerListener(this, item);

                        PlaybackListener liveTask = new PlaybackListener(listener);
                        trackInfoTask = liveTask;
                        liveTask.execute(new String[]{showItem.uri});

                    } else {
                        showTrackInfo(showItem, TrackInfo.empty());
                    }

                } else {
                    pendingTrackInfoItem = showItem;
                    final AudioItem item = showItem;
                    final MetadataListener listener = new Radio71091MetadataListener(this, item);

                    if (showItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;

                        try {
                            String uri = showItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The playlist folder prefixes the asset path: folder "radio" and uri
                            // "a.mp3" open "radio/a.mp3". A null or empty folder leaves the uri as
                            // it is.
                            if (folder != null && !"".equals(folder)) uri = folder + "/" + uri;
                            AssetFileDescriptor fd = getAssets().openFd(uri);
                            assetTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio71091TrackInfoErrorRunnable(this, item));
                            }
                        }

                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{showItem.uri});
                    }
                }

            } else {
                // No item to fetch, as after a restore without one, posts a failure runnable and
                // logs the case.
                if (handler != null) {
                    handler.post(new Radio71091TrackInfoFailureRunnable(this));
                }
                Analytics.logMessage("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Clears the fetch state at once, then does all dialog work in a runnable posted to the
     * main-thread handler, so it can be called from any thread. The waiting dialog is removed
     * before the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // dismiss the waiting dialog
                    Radio71091.this.removeDialog(END_SCREEN_TRACK_INFO_WAITING_CHECK_METADATA_DIALOG);

                    String lineSep = System.getProperty("line.separator");

                    // shoutcast info
                    if (info != null && info != TrackInfo.empty()) {
                        if (info.getSongTitle().length() > 0) {
                            // The song title goes under the item title after a blank line: "Radio
                            // One" and "Song A" give "Radio One", an empty line, then "Song A".
                            trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = "";
                        // Any nonzero online value counts as online; then the current and unique,
                        // peak and maximum listener counts and the bitrate each fill one line.
                        if (info.online != 0) {
                            trackInfoShoutcast += getString(R.string.metadata_status_online) + lineSep;
                        } else {
                            trackInfoShoutcast += getString(R.string.metadata_status_offline) + lineSep;
                        }
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always emptied here, so their sections stay
                    // hidden in the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag is set before showDialog, because onPrepareDialog fills the dialog
                    // only while it is true.
                    showingTrackInfo = true;

                    showDialog(END_SCREEN_TRACK_INFO_DIALOG);

                    // The analytics label depends on whether the item's uri differs from the last
                    // bad one.
                    if (isNewTrackInfo(item.uri)) {
                        Analytics.logMessage("Radio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.logMessage("Radio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });

        }

    }

    /**
     * Callers pass an item's uri. It returns false for null or for the stored bad value, and true
     * otherwise; with nothing stored, any non-null uri is new.
     */
    private boolean isNewTrackInfo(String html) {
        return html != null && !html.equals(lastBadTrackInfoHtml);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int textSwatch) {
        // A toolbar swatch of -1 keeps the previous color; otherwise the control bar takes the
        // toolbar color. The text swatch is applied either way.
        if (toolbarSwatch != -1) {
            toolbarColor = toolbarSwatch;
            // style the music controls underneath
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textSwatch);
    }

    /**
     * Starting colors, kept until applyToolbarColors replaces them.
     */
    private int textColor = -536870913;
    private int toolbarTint = -536870913;

    /**
     * A swatch of -1 takes the contrast color of the theme's toolbar primary; any other value is
     * used directly. The chosen color tints the play, pause and stop icons with SRC_IN and colors
     * the title and elapsed time; toolbarTint is computed alongside from the same theme color.
     */
    private void applyToolbarColors(int swatch) {
        if (swatch == -1) {
            int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            // An unresolved attribute, 0, leaves textColor at its previous value.
            if (attr != 0) {
                int res = ThemeUtils.getColorPrimary(this, attr);
                textColor = ThemeUtils.getContrastColor(res);
            }
        } else {
            textColor = swatch;
        }

        toolbarTint = textColor;
        int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (attr != 0) {
            int res = ThemeUtils.getColorPrimary(this, attr);
            toolbarTint = ThemeUtils.getContrastColor(res, textColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(textColor);
        }

        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(textColor);
        }

        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Bound is set only in the connection callback; binding covers the gap between bindService and
     * that callback.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * On connection the service is taken from the binder's serviceRef, and the now-playing UI and
     * blinker are brought up to date.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            updateNowPlayingUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) blinker.start();
            }

            if (playlist != null && audioService != null) {
                Playlist serviceCurrentPlaylist = audioService.getPlaylist();
                // A service playlist that matches this one replaces the local instance, so screen
                // and service share one object; a service with no or an empty list is given this
                // one. A non-empty list that does not match is left alone, and this screen keeps
                // its own.
                if (serviceCurrentPlaylist != null && serviceCurrentPlaylist.size() != 0) {
                    if (playlist.matches(serviceCurrentPlaylist)) {
                        // use the playlist instance held by the service
                        playlist = serviceCurrentPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) ((AudioListAdapter)adapter).setPlaylist(serviceCurrentPlaylist);
                    }
                } else {
                    // the service has no playlist yet
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A pending autoplay waits for both the playlist and the service; whichever is
                // ready last starts track 0.
                if (pendingAutoplay) {
                    playTrack(0);
                    pendingAutoplay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // The cache service is taken from the binder like the audio service; queueFile names
            // this screen's index file, and the cache receiver starts a sync when the service
            // broadcasts LOADED.
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.queueFile("Radio71091_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Disconnection clears the bound flag and streamInfo; audioCacheService keeps its last
            // reference.
            cacheBound = false;
            streamInfo = null;
        }
    };

    /** Starts a cache sync in place of one that still runs. */
    private void startCacheSync() {
        // cancel(true) interrupts the old pass and its loop stops at the next isCancelled check.
        // owner must be set before execute, because doInBackground reads everything through it.
        if (cacheSyncTask != null) cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.owner = this;
        cacheSyncTask.execute();
    }

    /**
     * One pass over the playlist off the main thread, reconciling each track's cache entry with
     * the files on disk and the player state. It returns a Boolean telling whether any entry
     * changed, and onPostExecute redraws the rows only then.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Radio71091 owner;

        @Override
        protected Object doInBackground(Object... params) {
            if (owner.playlist != null &&
                    owner.audioCacheService != null) {

                // The cache settings are read once per pass, so a change made during a pass
                // applies to the next one.
                final boolean cacheSaveEnabled = CacheSettings.isCacheEnabled();
                final boolean cacheDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                boolean updateList = false;

                if (owner.audioService != null) {
                    // If the service plays another list, currentItem is AudioItem.empty(), so no
                    // track here counts as current.
                    boolean isPlayingPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
                    AudioItem currentItem = isPlayingPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int size = owner.playlist.size();
                    CacheItem item;
                    CacheItem.CacheState state;
                    AudioItem track;
                    String uri;
                    boolean isCurrent = false;

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        track = owner.playlist.getItem(i);
                        if (track != null) {
                            uri = track.uri;
                            isCurrent = track.isSameAs(currentItem);
                            if (owner.audioCacheService.hasItem(uri)) {
                                item = owner.audioCacheService.getItem(uri);
                                boolean fileExists;
                                // A saved entry loses its saved mark when its file is missing;
                                // with caching disabled, every saved entry is unmarked without
                                // checking the disk.
                                if (item.saved) {
                                    fileExists = false;
                                    if (cacheSaveEnabled) fileExists = owner.hasCachedFile(uri);
                                    if (!fileExists) {
                                        owner.audioCacheService.setItemSaved(uri, false);
                                        updateList = true;
                                    }
                                }

                                state = item.state;
                                // With auto-download on, queued entries start downloading, except
                                // live or non-downloadable tracks.
                                if (cacheDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.source.isLive()) owner.audioCacheService.download(track.uri, false, false);

                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isPlayingPlaylist || !isCurrent) {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        updateList = true;
                                    }
                                }
                            }

                            // The current track gets STREAMING or PLAYING while the service plays,
                            // or PAUSED while it is paused; other service states leave its mark
                            // unchanged.
                            if (isPlayingPlaylist && isCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        updateList = true;
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        updateList = true;
                                    }

                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    updateList = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the saved-file check runs, since there is no
                    // player state to compare.
                    int size = owner.playlist.size();
                    String uri;
                    AudioItem track;
                    CacheItem item;

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        track = owner.playlist.getItem(i);
                        if (track != null) {
                            uri = track.uri;
                            if (owner.audioCacheService.hasItem(uri)) {
                                item = owner.audioCacheService.getItem(uri);
                                boolean fileExists;
                                if (item.saved) {
                                    fileExists = false;
                                    if (cacheSaveEnabled) fileExists = owner.hasCachedFile(uri);
                                    if (!fileExists) {
                                        owner.audioCacheService.setItemSaved(uri, false);
                                        updateList = true;
                                    }
                                }
                            }
                        }
                    }
                }
                return updateList;

            } else {
                if (owner.playlist != null) {
                    AudioCacheService service = owner.audioCacheService;
                }
            }
            // With no playlist or no cache service there is nothing to check, and the result is
            // false.
            return false;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // A cancelled pass never redraws; doInBackground returns a Boolean on every path, so
            // the cast holds.
            if (!isCancelled() && ((Boolean) result)) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Each tick flips the elapsed time between visible and invisible; the tick rate belongs to
     * Blinker. Starting with blinkVisible false, the first tick hides the time and sets the flag,
     * so the next tick shows it again.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible ? true : false;
            }
        }
    });

    // updates the seek bar and the elapsed time once a second while playing
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself one second later through the seek bar, or the time text when the
            // seek bar is missing, only while the service is playing, so it stops on its own after
            // pause or stop. updateNowPlayingUi starts it.
            if (audioService != null) {
                // The seek bar is looked up again after a restart, as the Stopped state does.
                if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        // A position of -1 means the service has none; the time then reads 0:00,
                        // and -1 is passed to the seek bar too.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeText.postDelayed(positionUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the track's share text and always wraps it in the listening_to string. Example: title
     * "Song", artist "Band", year "1999" gives "Song (Band, 1999)", followed by a space and the
     * uri when the item is remote. A track with a null or empty title falls back to its uri, or to
     * an empty text.
     */
    private String buildListeningText(AudioItem item) {
        String listeningText = "";
        if (item != null) {
            listeningText = item.title;
            if (listeningText != null && listeningText.length() > 0) {
                // add artist, album and year details if present
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    listeningText += " (";
                    if (hasArtist) {
                        listeningText += artist;
                        if (hasAlbum) listeningText += ", " + album;
                        if (hasYear) listeningText += ", " + year;
                    } else if (hasAlbum) {
                        listeningText += album;
                        if (hasYear) listeningText += ", " + year;
                    } else if (hasYear) {
                        listeningText += year;
                    }
                    listeningText += ")";
                }

                if (item.isRemote()) {
                    if (listeningText.length() > 0) listeningText += " ";
                    listeningText += item.uri;
                }

            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    listeningText = item.uri;
                } else {
                    listeningText = "";
                }
            }
        }
        final Resources res = getResources();
        return res.getString(R.string.listening_to, listeningText);
    }

    /**
     * Request code for the system write-settings screen, kept apart from the permission codes 1 to
     * 3.
     */
    private static final int REQUEST_CODE_MODIFY_SYSTEM_SETTINGS_PERMISSION = 50;

    /**
     * -1 means no pending request. The two request helpers set both values, and every outcome
     * clears them.
     */
    private int pendingRequestType = -1;
    private int pendingRequestItem = -1;

    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            // Play hands this playlist to the service and sends the play action with the current
            // index, or 0 when there is no playlist; the index is taken as the list reports it.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                    final int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("net.mivorio.dev130378.app158040.extra.TRACK_INDEX", index);
                    intent.putExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    Analytics.logEvent("Radio", "Play", "Radio71091");
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
                }

            } else if (id == R.id.prev) {
                // With the service on this playlist, previous and next are sent as rewind and skip
                // actions; otherwise only the local current index moves and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getActionRewind(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getActionSkip(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator flips between sequential and shuffle and announces the new
                // mode in a toast.
                if (getPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // Each tap moves from the playlist's current repeat mode to the next one.
                switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
     * The order is set on the local list and on the service's list, which may be the same object,
     * and is stored in shared preferences, written synchronously by commit.
     */
    private void setPlaylistMode(Playlist.PlaylistOrder mode, String showToastMessage) {
        if (playlist != null) playlist.order = mode;

        Playlist serviceList = null;
        if (audioService != null) serviceList = audioService.getPlaylist();
        if (serviceList != null) serviceList.order = mode;

        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev130378.app158040.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (showToastMessage != null && showToastMessage.length() > 0) {
            showToast(showToastMessage);
        }
    }

    /**
     * The service is told through setRepeatMode, the local list is updated, and the choice is
     * stored under REPEAT_MODE in the same preferences file as the playlist mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String showToastMessage) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev130378.app158040.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (showToastMessage != null && showToastMessage.length() > 0) {
            showToast(showToastMessage);
        }
    }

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
    public void onTrackPlay(int itemNum) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (itemNum >= 0) {
            playTrack(itemNum);
            Analytics.logEvent("Radio", "Play", "Radio71091");
        }
    }

    /**
     * True only when the service is bound and holds a playlist that Playlist.matches accepts
     * against this one; a missing playlist or service gives false.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Does nothing unless the service is on this playlist. The title is set only when the title
     * view is not cached, which is after onStop or playTrack dropped it; the time shows the
     * position or 0:00, and the position updater starts while playing.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleText == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying() && currentTimeText != null) {
                    currentTimeText.postDelayed(positionUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // aligns the service's current track with the given playlist and hands the playlist to the service
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list is not the one shown here, the current track is carried
                // over only if the two lists match; a list that does not match returns early and
                // the service keeps it.
                if (!servicePlaylist.sameAs((Object) playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is used when it still points at the service's current
                    // item; otherwise that item is looked up in the new list, first as an item and
                    // then by uri. Example: service index 4 pointing at another item, with the
                    // current item at 2 in the new list, gives 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) index = newPlaylist.indexOfUri(item.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
                }
                // The playback state is copied whenever the service has a list, so the new list
                // shows the right state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private boolean hasCachedFile(String uri) {
        // True only when the cache service is bound, the uri is non-empty and the file at the
        // cache service's path exists; the sync task calls it off the main thread.
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getItemPath(uri)).exists();
    }

    private void updatePlayPauseButtons(boolean showPause) {
        boolean playing = false;
        // Pause shows only when requested and the service is playing this playlist; playback of
        // another list keeps the play button visible.
        if (showPause && isPlayingThisPlaylist()) playing = true;

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    private void setTrackTitle(String text) {
        // The text is stored even when the view is missing, so it is still saved and restored.
        statusText = text;
        if (trackTitleText == null) {
            trackTitleText = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(text);
        }
    }
    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }
    /**
     * Read and flipped by the blinker's runnable on each tick.
     */
    private boolean blinkVisible = false;

    private void refreshPlaylistView() {
        // The first call creates the adapter with the current cache service, which may still be
        // null; later calls only swap the playlist. The saved scroll row is restored each time,
        // and a pending autoplay is consumed here.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio71091);
                adapter.setCache(audioCacheService);
                recyclerView.setAdapter(adapter);
            } else {
                AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                if (adapter != null) adapter.setPlaylist(playlist);
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) layoutManager.scrollToPosition(index);
            }

            if (pendingAutoplay && playlist != null && audioService != null) {
                boolean isPlayingThisList = playlist.matches(audioService.getPlaylist());
                // Autoplay begins only when the service is stopped, or is paused on another
                // playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisList)) {
                    playTrack(0);
                }
                pendingAutoplay = false;
            }
        }
    }

    private Playlist.PlaylistOrder getPlaylistMode() {
        // A playlist whose order is null yields null; the service is asked only when there is no
        // playlist.
        Playlist.PlaylistOrder order = null;
        // The mode comes from the playlist, then the service, else SEQUENTIAL.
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

    private void savePlaylist() {
        Intent intent;
        intent = new Intent("net.mivorio.dev130378.app158040.Radio71091.PlaylistManager.action.SAVE", null, Radio71091.this, Radio71091_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", FILENAME);
        // The list goes to the manager through the static shared slot, set before the service is
        // started so the manager finds it.
        Radio71091_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent;
        // The expander's built list is shared with the manager, and the four resource array ids
        // tell the manager what to expand. The manager saves the result and answers
        // PLAYLIST_EXPANDED, which the playlist receiver handles.
        intent = new Intent("net.mivorio.dev130378.app158040.Radio71091.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio71091_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.cacheKey = "Radio71091/radio_playlist_158040_130378_71091";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.order = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // the activity's class name namespaces the saved playlist
        expander.className = getClass().getName();

        Playlist builtPlaylist = expander.build();
        Radio71091_PlaylistManager.setSharedPlaylist(builtPlaylist);
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID", R.array.Radio71091_track_files);
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio71091_track_titles);
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio71091_track_descriptions);
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio71091_track_types);

        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", FILENAME);
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until an expand reply or an expansion error stops it.
        startProgressAnimation();
    }

    private void startProgressAnimation() {
        // The spinner takes the refresh item's action view; without the item the request is only
        // recorded.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressStartPending = false;
        } else {
            // start once the refresh action is available
            progressStartPending = true;
        }
    }

    private void stopProgressAnimation() {
        if (refreshMenuItem != null) {
            // The action view is removed and the pending flag cleared, so a later menu rebuild
            // does not restart the spinner.
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressStartPending = false;
    }

    private boolean canWriteSettings() {
        // API 23 and later check the write-settings permission at runtime; earlier versions grant
        // it at install, so true is returned.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }
    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony present; PHONE_TYPE_NONE, as on a device
        // without a phone radio, counts as absent.
        boolean has = true;
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            has = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return has;
    }

    private void requestWriteSettingsPermission(int requestType, int itemIndex) {
        // The system write-settings screen opens for this package only after OK; its result
        // arrives in onActivityResult with request code 50.
        pendingRequestType = requestType;
        pendingRequestItem = itemIndex;

        String alertMessage = getString(R.string.write_settings_permission_request);
        showPermissionDialog(alertMessage,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev130378.app158040"));
                                startActivityForResult(intent, REQUEST_CODE_MODIFY_SYSTEM_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = pendingRequestItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = pendingRequestItem = -1;
                    }
                });
    }

    private void playTrack(int index) {
        // pick the new current track
        if (playlist != null) playlist.setCurrentIndex(index);

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        // The track is read through the adapter, so the index must be valid for it; with no
        // adapter, track or service, nothing is played.
        AudioItem selectedTrack = adapter != null ? (AudioItem)adapter.getItem(index) : null;

        if (selectedTrack != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getActionPlay(), null, Radio71091.this, audioService.getClass());
            intent.putExtra("net.mivorio.dev130378.app158040.extra.TRACK_INDEX", index);
            startService(intent);

            // The cached title view is dropped so updateNowPlayingUi sets the new track's title.
            trackTitleText = null;

            // An unbound service is bound with the same play intent; the connection callback then
            // refreshes the UI.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Returns the display name for the three ringtone types; any other type throws
     * IllegalArgumentException, and every caller here passes one of the three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    private void setRingtoneItem(int itemIndex, int ringtoneType) {
        // External storage must be mounted. An invalid index or missing playlist gives an error
        // toast, a live stream is refused, and a ringtone is refused on devices without telephony;
        // otherwise SetRingtoneService receives the item, the playlist folder and the type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex)) item = playlist.getItem(itemIndex);
                if (item != null) {
                    // a live stream can't be used as a ringtone
                    if (item.source.isLive()) {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();

                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Radio71091.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio71091.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * One file name serves the load, save and expand requests, so all three work on the same saved
     * playlist.
     */
    private static final String FILENAME = "Radio71091_playlist.json";

}
