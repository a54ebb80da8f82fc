/*
 * Runs a radio playlist screen. It binds to AudioService for playback and to AudioCacheService for
 * cached copies, and keeps its controls, seek bar and rows in step through broadcasts from both
 * services and from Radio5360_PlaylistManager. The playlist is either built at once from resource
 * arrays, or loaded or expanded by the manager service, which answers with broadcasts that
 * PlaylistManagerReceiver installs and hands on to the player. Button presses and context menu
 * entries become intents to the services. Setting a track as a sound passes through a
 * WRITE_SETTINGS step and a storage permission step before SetRingtoneService is started. Binding
 * and receiver registration happen in onStart and are undone in onStop.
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
 * Serves as its own click listener and as the adapter's play and context-menu callbacks, so
 * refreshList passes this same instance to AudioListAdapter three times.
 */
public class Radio5360 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean sessionStarted = true;

    /**
     * Static, so every instance shares one helper; here it is read only by isParentReachable.
     */
    private static MivorioActivity.NavigationHelper themeHelper = new MivorioActivity.NavigationHelper();

    /**
     * Inflated once by onCreateDialog(2) and then reused; onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll view for the current scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog, saved and restored so a recreated dialog
     * scrolls back to the same place after layout.
     */
    int trackInfoScrollY;
    /**
     * The texts below are written by showTrackInfo, kept across recreation through the instance
     * state bundle and shown by onPrepareDialog(2); a null or empty value hides its whole section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched, non-null from the context menu choice until showTrackInfo
     * or a failure clears it. A saved non-null value makes onCreate reload the playlist with a
     * maximum age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch; the progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream URI compared by isNewHtml; a match skips the network fetch for a live item and shows
     * empty info. It is saved and restored under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * -1 means not chosen yet; onCreate replaces it with ThemeColors.getDefault, and the share
     * actions use its name as fallback text.
     */
    int accentColor = -1;
    /**
     * True when the manager service owns the playlist: onStop saves it, onRestart reloads or
     * re-expands it, and the refresh action is offered.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first chance to play, in onServiceConnected or in refreshList, starts track 0
     * and clears the flag.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity is retained across a configuration change and cleared again in
     * onPause.
     */
    private boolean configChanging;
    private int toolbarSwatch;
    /**
     * Refresh menu entry that carries the progress spinner; null before the menu exists or when
     * needRefresh is false.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made while refreshItem was null, so that onCreateOptionsMenu can
     * show it once the menu is built; it is also saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry; onCreate sets it for expandable
     * playlists.
     */
    private boolean needRefresh;

    /**
     * Action and row kept while permission dialogs are open. The type is 1 for ringtone, 2 for
     * notification and 3 for alarm, and -1 means none; every outcome, whether granted, refused or
     * cancelled, sets both back to -1.
     */
    private int pendingRequestType = -1;
    private int pendingRequestItem = -1;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Made once and reused by showToast, so a new message replaces the text of the same toast.
     */
    private Toast toast = null;

    /**
     * ARGB colors with alpha 0xdf; applyThemeColor overwrites both from the toolbar swatch or the
     * theme.
     */
    private int textColor = 0xdfffffff;
    private int toolbarTextColor = 0xdfffffff;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * The screen's playlist. In onServiceConnected it can become the very object the service
     * holds, so later changes to order or index reach both.
     */
    private Playlist playlist;

    /**
     * Taken from the binder's reference in onServiceConnected, so it can be null even after a
     * bind; callers check it first.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so onStart does not bind twice while a connection is
     * still pending; onStop clears it after unbinding.
     */
    private boolean bindRequested = false;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession cacheClient;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;
    private AudioCacheServiceReceiver cacheReceiver;

    /** Starts a cache sync in place of one that still runs. */
    private void startCacheSync() {
        // cancel(true) only asks the task to stop; the loop in doInBackground checks isCancelled,
        // and onPostExecute skips the redraw for a cancelled task, so an older run never repaints
        // over a newer one.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // doInBackground and onPostExecute reach all state through this field, so it must be set
        // before execute.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * These flags gate both the context menu entries and their handlers. With the values set here,
     * the ringtone, notification and alarm entries are not added, and share is.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Controls whether the toolbar share action stays in the options menu.
     */
    private boolean shareVisible = true;

    /**
     * True while the track info dialog is meant to be shown; OK or cancel clears it, and it is
     * saved so onPrepareDialog can refill a recreated dialog.
     */
    boolean showingTrackInfo;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The visibility the next blinker tick will apply; each tick applies it and then flips it, so
     * the time text alternates on and off.
     */
    private boolean blinkVisible = false;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string when playback stops.
     */
    private String statusText;

    // Toggles the current time view on and off while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Each tick shows or hides the time view according to blinkVisible and then flips
                // the flag, so two ticks make one on-off cycle.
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
     * Registered in onStart and unregistered and nulled in onStop, as are the other receivers.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread even when the poster runs elsewhere.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Applies AudioService broadcasts to the controls: state changes switch the buttons, blinker
     * and seek bar, position changes move the bar and time, and text changes replace the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Only react while the service is playing this activity's playlist.
            boolean hasServiceMatch = isServicePlaylist();
            if (!hasServiceMatch)
                return;

            if ("net.mivorio.dev130378.app158040.broadcast.STATE_CHANGED".equals(action)) {
                // Enum.valueOf needs the exact name of a PlaybackState constant; a missing extra
                // or an unknown name throws from inside onReceive.
                String stateStr = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.STATE");

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // refreshPlaybackUi restarts the progress ticker. The time view is forced
                    // visible because a pause may have left the blinker with it hidden.
                    case Playing:
                        refreshPlaybackUi();
                        showPlayingControls(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused is the only state that starts blinking; Playing, Stopped and
                    // Preparing all stop it.
                    case Paused:

                        showPlayingControls(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again here before being reset
                        // to 0.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        showPlayingControls(false);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Clears the title unless it already reads no_track. For example, "Song A"
                        // becomes empty, while the no_track text stays on screen.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    // The pause button is shown already while the service prepares, and the bar
                    // and time start again from zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        showPlayingControls(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    default:
                        break;
                }
                // The current track's cache state follows the player.
                startCacheSync();

                // Redraws every row once the state has changed; playlistView is dereferenced
                // without a check, so onCreate must have found the recycler view.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED".equals(action)) {
                // The same extra drives both the bar and the time text; without a seek bar only
                // the text changes.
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
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.NOW_PLAYING_TEXT");

                // Empty text falls back to no_track. Non-empty text is blanked while the service
                // is stopped and the title is not no_track, which keeps a stopped screen from
                // showing a stale track name.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            }
            else if (!"net.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev130378.app158040.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the title; when the extra is missing the
                // title stays as it is.
                String errorMessage = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Registered for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Ringtone results need no update of this screen.
        }
    }

    /**
     * Handles the LOADED, STATUS_CHANGE and DOWNLOADED broadcasts of the cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The rows show the cache state of their items, so each change of the cache redraws them.
            AudioListAdapter adapter = (playlistView != null) ? (AudioListAdapter) playlistView.getAdapter() : null;
            if (adapter != null) {
                // Passes the current cacheService to the adapter on every broadcast, whether it is
                // bound or null.
                adapter.setCache(cacheService);
            }
            String action = intent.getAction();
            // Once the cache index is loaded, a sync compares it with the playlist and the
            // player's state.
            if ("net.mivorio.dev130378.app158040.AudioCache.broadcast.LOADED".equals(action)) {
                startCacheSync();
            }
            else if ("net.mivorio.dev130378.app158040.AudioCache.broadcast.DOWNLOADED".equals(action)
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
     * Connection to AudioService. Once connected, it adopts or supplies the playlist, restores the
     * controls and runs a pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName objectName, IBinder service) {
            Radio5360.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            Radio5360.this.serviceBound = true;

            refreshPlaybackUi();

            // Resumes blinking when the service is already paused on this playlist, since no
            // Paused broadcast will arrive for a state that already holds.
            if (audioService != null && isServicePlaylist() &&
                audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already plays a matching playlist, its instance replaces
                    // the local one so both share the current index and state, and the adapter is
                    // pointed at it.
                    if (playlist.matches(servicePlaylist)) {

                        playlist = servicePlaylist;

                        // Each time this screen hands a playlist to the service, it sets
                        // playerType to 3 and turns auto-play off.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, receives this screen's playlist
                    // instead.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Pending auto-play starts at track 0 only after the service has a playlist.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Radio5360.this.serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; on connect it asks the service to read this screen's cache
     * index file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName objectName, IBinder service) {
            Radio5360.this.cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            Radio5360.this.cacheBound = true;
            // The LOADED broadcast handled by AudioCacheServiceReceiver then starts a cache sync.
            cacheService.queueFile("Radio5360_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {

            Radio5360.this.cacheBound = false;
            // Besides the bound flag, the cache client reference is dropped on disconnect.
            Radio5360.this.cacheClient = null;
        }
    };

    /**
     * Updates the bar and time once a second. It reposts itself only while the service is playing,
     * so a pause or stop ends the chain and refreshPlaybackUi starts a new one.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                // With no service the tick ends without reposting.
                return;
            }

            // The seek bar is looked up again after a restart, as the Stopped state does.
            if (seekBar == null) {
                seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
                int position = audioService.getPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    // -1 means the service has no position; the seek bar clamps it to its minimum,
                    // and the time reads 0:00.
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressTicker, 1000);
                }
            }
            else {
                // Without a seek bar only the time text is updated, and the next tick is posted
                // through the time view.
                int position = audioService.getPosition();

                if (position != -1) {
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressTicker, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text for an item: the title, then album, artist and year in parentheses,
     * joined by commas and skipping empty ones, then the URI for remote items. For example, title
     * "Jazz", artist "Ann", no album or year, and a remote URI U give "Jazz (Ann) U", which is
     * then placed into the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String desc = "";
        AudioItem audioItem = item;

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                desc = title;

                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean isAlbumValid = (album != null && album.length() > 0);
                boolean isArtistValid = (artist != null && artist.length() > 0);
                boolean isYearValid = (year != null && year.length() > 0);

                if (isAlbumValid || isArtistValid || isYearValid) {
                    desc += " (";

                    if (isAlbumValid) {
                        desc += album;
                        if (isArtistValid) {
                            desc += ", " + artist;
                        }
                        if (isYearValid) {
                            desc += ", " + year;
                        }
                    } else if (isArtistValid) {
                        desc += artist;
                        if (isYearValid) {
                            desc += ", " + year;
                        }
                    } else /* only year */ {
                        desc += year;
                    }

                    desc += ")";
                }

                if (audioItem.isRemote()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += audioItem.uri;
                }

            } else {
                // Use the URL if the item lacks a title
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    desc = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, desc);
    }

    /**
     * Second step of the set-as-sound chain, after WRITE_SETTINGS. It stores the pending request
     * and either acts at once when storage writing is already granted, or asks for it with the
     * type as request code so that onRequestPermissionsResult can map codes 1 to 3 back to the
     * sound kind.
     */
    private void ensureStorageThenSet(int type, int index)
    {
        pendingRequestType = type;
        pendingRequestItem = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain first, then request the permission if the user agrees.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the stored type, 1, 2 or 3, as in
                                        // the direct request below.
                                        ActivityCompat.requestPermissions(Radio5360.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;

                                    // Refusing the explanation drops the pending request, so a
                                    // later permission result has nothing to act on.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingRequestItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingRequestItem = -1;
                            }
                        }
                );
            }
            else {
                // No explanation needed, we can request the permission.
                // The result arrives in onRequestPermissionsResult().
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            // Permission has already been granted
            switch (type) {
                // 1, 2 and 3 map to the ringtone, notification and alarm types; any other value
                // does nothing.
                case 1:
                    setAsAudio(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsAudio(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsAudio(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestType = -1;
            pendingRequestItem = -1;
        }
    }

    /**
     * Asks the manager service to load the saved playlist file; the answer comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver. onCreate passes 0 while
     * track info is pending and 86,400,000 ms (24 × 60 × 60 × 1000) otherwise.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "net.mivorio.dev130378.app158040.Radio5360.PlaylistManager.action.LOAD",
                null, this, Radio5360_PlaylistManager.class);

        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio5360_playlist.json");
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; back or an
     * outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Receives the fetched info and shows it in dialog 2. The task and item are cleared first, so
     * state saved from here on no longer records a fetch in progress; the view work is posted to
     * the main handler.
     */
    void showTrackInfo(AudioItem item, TrackInfo trackInfo) {
        trackInfoTask = null;

        final AudioItem finalItem = item;
        final TrackInfo finalInfo = trackInfo;

        trackInfoItem = null;

        if (mainHandler == null) {
            return;
        }

        mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                // Removing the progress dialog discards it, so the next showDialog(3) builds a
                // fresh one and onPrepareDialog starts a new fetch.
                removeDialog(3);

                String lineSeparator = System.getProperty("line.separator");

                // The comparison with TrackInfo.empty() is by reference. For real info the title
                // becomes the item title, a blank line and the stream's song title; the status
                // block lists online state, current and unique listeners, peak, maximum and
                // bitrate, one per line.
                if (finalInfo != null && finalInfo != TrackInfo.empty()) {
                    if (finalInfo.getSongTitle().length() > 0) {
                        trackInfoTitle = finalItem.title + lineSeparator + lineSeparator + finalInfo.getSongTitle();
                    } else {
                        trackInfoTitle = finalItem.title;
                    }

                    trackInfoShoutcast =
                            (finalInfo.online != 0 ? getString(R.string.metadata_status_online) :
                                    getString(R.string.metadata_status_offline)) + lineSeparator +
                                    getString(R.string.metadata_current_listeners, finalInfo.currentListeners, finalInfo.uniqueListeners) + lineSeparator +
                                    getString(R.string.metadata_peak_listeners, finalInfo.peakListeners) + lineSeparator +
                                    getString(R.string.metadata_max_listeners, finalInfo.maxListeners) + lineSeparator +
                                    getString(R.string.metadata_bitrate, finalInfo.bitrate);
                } else {
                    trackInfoTitle = finalItem.title;
                    trackInfoShoutcast = "";
                }

                // Artist, album and year are always blank here, so onPrepareDialog hides those
                // three sections.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = finalItem.description;

                // A new result always opens at the top.
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog(2);

                // The logged label depends on whether isNewHtml accepts the item's URI.
                if (isNewHtml(finalItem.uri)) {
                    Analytics.logMessage("Radio", "Show Track Info", "Valid 7.html");
                }
                else {
                    Analytics.logMessage("Radio", "Show Track Info", "Invalid 7.html");
                }
            }
        });
    }

    /**
     * Sets the order on the local playlist and on the service's playlist, which may be the same
     * object, and stores it under PLAYLIST_MODE. commit writes synchronously before the optional
     * toast.
     */
    private void setPlaylistMode(Playlist.PlaylistOrder order, String msg) {
        if (playlist != null) {
            playlist.order = order;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.order = order;
        }

        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev130378.app158040.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());

                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Like setPlaylistMode, but for repeat, stored under REPEAT_MODE; PlaylistManagerReceiver
     * resets newly loaded playlists to OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {

        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev130378.app158040.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());

                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * A playing request counts only when the service plays this playlist; exactly one of play and
     * pause is then visible. For example, true while another playlist plays still shows the play
     * button.
     */
    private void showPlayingControls(boolean playing) {

        boolean isPlaying = playing && isServicePlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
     * Accepts a URI unless it is null or equal to lastBadHtml. For example, with lastBadHtml set
     * to U, U gives false and any other URI gives true.
     */
    private boolean isNewHtml(String newHtml) {
        if (newHtml == null) {
            return false;
        }

        if (newHtml.equals(lastBadHtml))
        {
            return false;
        }

        return true;
    }

    private void showToast(String msg) {
        if (msg == null || msg.length() <= 0)
            return;

        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        if (toast != null) {
            toast.setText(msg);
            toast.show();
        }
    }

    /**
     * Adapter play callback; negative indexes are ignored.
     */
    @Override
    public final void onTrackPlay(int trackIndex) {
        if (trackIndex >= 0) {
            playTrack(trackIndex);

            Analytics.logEvent("Radio", "Play", "Radio5360");
        }
    }

    /**
     * Encodes the action as the group id and the track as the item id; onContextItemSelected reads
     * both back. Track info needs a real item, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        }
        else {
            // Item can be null if menu was requested before the row was ready;
            // use a generic header in that case.
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Request 50 is the return from the WRITE_SETTINGS screen opened by requestWriteSettings. The
     * result code is ignored; the permission is checked again, and if granted the chain continues
     * with the storage step for the stored type and row.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestItem != -1) {
                    ensureStorageThenSet(pendingRequestType, pendingRequestItem);
                }
            }
            else
            {
                pendingRequestType = -1;
                pendingRequestItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play, pause and stop become intents to AudioService, and play
     * first hands over the playlist. Previous and next go to the service only when it plays this
     * playlist; otherwise they move the local index and redraw the rows without playing. Shuffle
     * toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View v) {

        if (v == null) {
            return;
        }

        int viewId = v.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);

                audioService.playerType = 3;

                Intent intent = new Intent(
                        audioService.getActionPlay(),
                        null, this, audioService.getClass());

                // Play resumes at the playlist's current index, or at 0 without a playlist.
                intent.putExtra("net.mivorio.dev130378.app158040.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
                startService(intent);

                Analytics.logEvent("Radio", "Play", "Radio5360");
            }

        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getActionPause(),
                        null, this, audioService.getClass());

                startService(intent);
            }

        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getActionStop(),
                        null, this, audioService.getClass());

                startService(intent);
            }

        } else if (viewId == R.id.prev) {
            if (isServicePlaylist()) {
                Intent intent = new Intent(
                        audioService.getActionRewind(),
                        null, this, audioService.getClass());

                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (viewId == R.id.next) {
            if (isServicePlaylist()) {
                Intent intent = new Intent(
                        audioService.getActionSkip(),
                        null, this, audioService.getClass());

                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            if (currentPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL)
                setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
        } else if (viewId == R.id.indicator_repeat) {
            // A missing playlist or repeat mode counts as OFF, so the first press turns on
            // ONE_TRACK.
            Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ?
                    playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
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

    /**
     * Dispatches context actions by group id, with the item id as track index. Items with id -1
     * and unknown groups go to super; every other group returns true, even when a check stops the
     * action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int trackIndex = item.getItemId();

        if (trackIndex == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        switch (groupId) {
            // Groups 1 to 3 set the track as a sound. Without WRITE_SETTINGS the user goes through
            // the settings screen first, and onActivityResult then continues with the storage
            // step.
            case 1: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        ensureStorageThenSet(1, trackIndex);
                    }
                    else {
                        requestWriteSettings(1, trackIndex);
                    }
                }

                break;
            }

            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        ensureStorageThenSet(2, trackIndex);
                    }
                    else {
                        requestWriteSettings(2, trackIndex);
                    }
                }

                break;
            }

            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        ensureStorageThenSet(3, trackIndex);
                    }
                    else {
                        requestWriteSettings(3, trackIndex);
                    }
                }

                break;
            }

            // Shares describeTrack's text, or the accent color name when that text is empty.
            case 4: {
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(trackIndex);
                        if (currentItem != null) {
                            String desc = describeTrack(currentItem);
                            if (desc.length() == 0) {
                                desc = getString(R.string.listening_to, ThemeColors.getName(this, this.accentColor));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, desc);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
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

            case 6: {
                if (playlist == null) {
                    break;
                }

                AudioItem currentItem = playlist.getItem(trackIndex);
                if (currentItem == null) {
                    break;
                }

                currentItem.source.isLive();

                // Dialog 3's onPrepareDialog reads trackInfoItem and starts the fetch, so it must
                // be set before showDialog.
                trackInfoItem = currentItem;

                showDialog(3);

                break;
            }

            case 14:
            case 15: {
                playTrack(trackIndex);

                Analytics.logEvent("Radio", "Play", "Radio5360");

                break;
            }

            case 11: {
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        // Only downloadable items that are not live are fetched. The bound service
                        // is called directly; without it the DOWNLOAD intent marks AUTOPLAY true,
                        // and the DOWNLOADED broadcast then makes AudioCacheServiceReceiver play
                        // the track.
                        if (currentItem.isDownloadable() && !currentItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(currentItem.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent(
                                        "net.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", currentItem.uri);
                                intent.putExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", true);

                                startService(intent);
                            }

                            Analytics.logEvent("Radio", "Play", "Radio5360");
                        }
                    }
                }

                break;
            }

            // Download only: the same checks as group 11, with AUTOPLAY false.
            case 12: {
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        if (currentItem.isDownloadable() && !currentItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(currentItem.uri, false, false);
                            }
                            else {
                                Intent intent = new Intent(
                                        "net.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", currentItem.uri);
                                intent.putExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }
                }

                break;
            }

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: {
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem currentItem = playlist.getItem(trackIndex);
                        if (currentItem != null) {
                            cacheService.cancelDownload(currentItem.uri);
                        }
                    }
                }

                break;
            }

            // Delete goes directly to the bound cache service or, failing that, as a DELETE
            // intent.
            case 19: {
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(currentItem.uri);
                        }
                        else {
                            Intent intent = new Intent(
                                    "net.mivorio.dev130378.app158040.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", currentItem.uri);

                            startService(intent);
                        }
                    }
                }

                break;
            }

            case 16: {
                int pos = trackIndex;
                if (audioService != null) {
                    // Pause and stop act only on the row that is the current track of the playlist
                    // the service plays; other rows are ignored.
                    boolean handled =
                            playlist != null &&
                                    playlist.matches(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(pos);

                    if (handled) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(
                                audioService.getActionPause(),
                                null, this, audioService.getClass());

                        startService(intent);
                    }
                }

                break;
            }

            case 17: {
                int pos = trackIndex;
                if (audioService != null) {
                    boolean handled =
                            playlist != null &&
                                    playlist.matches(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(pos);

                    if (handled) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(
                                audioService.getActionStop(),
                                null, this, audioService.getClass());

                        startService(intent);
                    }
                }

                break;
            }

            // On the current track of the service's playlist, playback is reset and the stored
            // progress set to 0. On any other row only the progress is reset, which needs the
            // cache service. The rows redraw only when something changed.
            case 18: {
                int pos = trackIndex;
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    if (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(pos)) {

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        handled = true;

                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(pos), 0);
                        }
                    }
                    else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(pos), 0);
                        handled = true;
                    }

                    if (handled) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the screen in a fixed order: control views first, then the list, then restored state,
     * then the choice of playlist source. Binding waits until onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio5360_activity_title);

        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            int layout = R.layout.radio_controls;

            controlStub.setLayoutResource(layout);
            // -1 is View.NO_ID, so the inflated controls keep the id given in their own layout.
            controlStub.setInflatedId(-1);
            View view = controlStub.inflate();

            if (view == null) {
                controlStub.setVisibility(View.GONE);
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

        // The layout must contain the recycler view; several methods use playlistView without a
        // null check.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ThemeColors.getDefault(this);
        }

        // True when a track info fetch was running at save time; together with showingTrackInfo it
        // forces a fresh load with maximum age 0.
        boolean saveSpecial = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                saveSpecial = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before any service broadcast.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        autoPlayPending = false;

        // While the manager is still expanding, the result arrives as a broadcast, so no new load
        // or build starts here.
        if (!Radio5360_PlaylistManager.isExpanding(this)) {
            // Whether the playlist needs expanding depends on the track type and file resource
            // arrays.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio5360_track_types,
                    R.array.Radio5360_track_files);

            if (playlistExpandable) {
                needRefresh = true;

                if (showingTrackInfo || saveSpecial) {
                    loadPlaylist(0);
                } else {
                    // Load the saved playlist, accepting it for up to a day
                    loadPlaylist(24 * 60 * 60 * 1000);
                }
            } else {
                // A playlist that needs no expansion is built here synchronously from the resource
                // arrays. playlist and audioService are both still null in a new instance, so
                // currentPlaylistMode yields SEQUENTIAL.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.cacheKey = "Radio5360/radio_playlist_158040_130378_5360";
                expander = expander.withResources(
                        this,
                        R.array.Radio5360_track_files,
                        R.array.Radio5360_track_titles,
                        R.array.Radio5360_track_descriptions,
                        R.array.Radio5360_track_types);

                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.order = currentPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.className = getClass().getName();

                playlist = expander.build();

                // Build the list of audio items and pass them to the adapter
                refreshList();
            }
        } else {
            // On first creation expandability is decided here; on recreation the restored value
            // stays. The spinner shows if the manager is loading.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio5360_track_types,
                        R.array.Radio5360_track_files);

                needRefresh = playlistExpandable;
            }

            if (Radio5360_PlaylistManager.isLoading(this)) {
                showRefreshProgress();
            }
        }

        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT, false);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Color.WHITE is 0xFFFFFFFF, which as an int equals -1, so applyThemeColor takes its
        // no-swatch branch and derives the color from the toolbar theme.
        applyThemeColor(android.graphics.Color.WHITE);
    }

    /**
     * Creates managed dialog 2, track info, and dialog 3, a progress dialog shown during a fetch.
     * Each is built once and reused until removeDialog; onPrepareDialog refreshes it every time it
     * is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        AlertDialog.Builder builder;
        ProgressDialog progressDialog;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                builder = new AlertDialog.Builder(this);

                dialog = builder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a later recreation does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .create();

                break;

            case 3: {
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops a running fetch and discards the dialog; with no task
                        // the dialog simply closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;

        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem item;

        // Always show the share action
        if (shareVisible) {
            // The share entry is pinned to the toolbar with its own icon; when shareVisible is
            // false it is removed instead.
            item = (MenuItem) menu.findItem(R.id.share);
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

        // The refresh entry exists only for expandable playlists; a spinner request deferred
        // before the menu existed is applied now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The fetch is cancelled so its callbacks find no pending item or task.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        audioService = null;
    }

    /**
     * Handles toolbar actions. Share prefers the service's now-playing text plus the URI of a
     * remote item, then the playlist's current item, then the accent color name. Refresh saves the
     * list position and re-expands the playlist. The shuffle entries leave handled false, so super
     * also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        String msg;
        Intent intent;

        switch (item.getItemId()) {
            case R.id.share: {
                String desc = "";
                handled = true;

                if (audioService != null && audioService.hasTrack()) {

                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track)))
                    {
                        desc = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (desc.length() > 0)
                            desc += " ";
                        desc += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    desc = describeTrack(playlist.getCurrentItem());
                }

                if (desc.length() == 0) {
                    desc = getString(R.string.listening_to, ThemeColors.getName(this, this.accentColor));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, desc);

                startActivity(intent);
                break;
            }

            case R.id.refresh: {
                handled = true;

                savePreferences();

                expandPlaylist();

                Analytics.logEvent("Radio", "Refresh", "Radio5360");
                Analytics.logMessage("Radio", "Refresh", null);

                break;
            }

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;

            // The repeat entries act only with a playlist; otherwise the item is passed to super.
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

            case R.id.stop: {
                handled = true;
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getActionStop(),
                            null, this, audioService.getClass());

                    startService(stopIntent);
                }

                break;
            }

            // This screen always answers with the no_current_track message.
            case R.id.goto_current_track:
                msg = getString(R.string.no_current_track);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position and playback state are stored on each pause, so they survive the
        // activity being killed.
        savePreferences();

        configChanging = false;
    }

    /**
     * Dialog 2 is filled from the saved texts, each section shown only when its text is non-empty.
     * Dialog 3 starts the fetch: a live stream goes through PlaybackListener unless its URI is
     * rejected, an asset is read from its file descriptor, and anything else goes through
     * RemoteInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);

        switch (id) {
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);

                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);

                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);

                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);

                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);

                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog is laid out;
                            // scrolling earlier would be clamped to the unmeasured height.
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
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            }

            case 3: {
                final AudioItem item = trackInfoItem;

                // With no pending item the failure runnable is posted and nothing is fetched.
                if (item == null) {
                    if (mainHandler != null) {
                        mainHandler.post(new Radio5360TrackInfoFailureRunnable(this));

                    }

                    Analytics.logMessage("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                else {
                    if (item.source.isLive()) {
                        // Streams whose info page was already found bad are not fetched again
                        if (isNewHtml(item.uri)) {
                            trackInfoItem = item;

                            PlaybackListener task = new PlaybackListener(new Radio5360PlayerListener(this, item));
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else {
                            // A rejected stream URI skips the network and shows the dialog with
                            // empty info at once.
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    } else {
                        trackInfoItem = item;

                        Radio5360MetadataListener listener = new Radio5360MetadataListener(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try
                            {
                                // Asset paths are relative to the playlist folder; for example,
                                // folder "audio" and URI "a.mp3" open "audio/a.mp3". A null or
                                // empty folder leaves the URI as it is.
                                String assetPath = item.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;

                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    assetPath = assetFolder + "/" + assetPath;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                task.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException ex) {
                                // When the asset cannot be opened, the pending state is cleared
                                // before the error runnable is posted, so nothing waits for a
                                // result.
                                ex.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Radio5360TrackInfoErrorRunnable(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }

                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the stored types; a grant sets the stored row as that sound and a
     * refusal does nothing. The pending pair is cleared after every result, other codes included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsAudio(pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsAudio(pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsAudio(pendingRequestItem, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestType = -1;
        pendingRequestItem = -1;
    }

    /**
     * Only manager-owned playlists react: an EXPANDED status re-expands, SAVED reloads with a
     * one-day maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Radio5360_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being retained for a configuration change; onPause clears the
        // mark.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the state onCreate reads back. The dialog's scroll offset is read live from its scroll
     * view, and the pending track is stored only when a fetch is running.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Get the most recent scroll position before saving it to outState
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The default play mode is read on every start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // AudioService is bound only once until onStop undoes it; onServiceConnected adopts or
        // supplies the playlist.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent(
                    "net.mivorio.dev130378.app158040.audio.action.START",
                    null, this, AudioService.class
            );

            intent.putExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound while the screen shows; it loads the screen's cache index.
        bindService(new Intent("net.mivorio.dev130378.app158040.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only when its field is null; onStop unregisters and nulls
        // them, so every start registers a fresh set.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev130378.app158040.AudioCache.broadcast.LOADED");
            filter.addAction("net.mivorio.dev130378.app158040.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("net.mivorio.dev130378.app158040.AudioCache.broadcast.DOWNLOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev130378.app158040.broadcast.STATE_CHANGED");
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev130378.app158040.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // PLAYLIST_SAVED is registered too, but PlaylistManagerReceiver has no branch for it.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev130378.app158040.Radio5360.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev130378.app158040.Radio5360.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev130378.app158040.Radio5360.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev130378.app158040.Radio5360.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev130378.app158040.Radio5360.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Returns at once until the service is connected; onServiceConnected calls it again.
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart: saves a manager-owned playlist unless a save is running, stops the cache
     * sync, unbinds both services and unregisters every receiver.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist unless a save is already in progress
        if (playlistExpandable && !Radio5360_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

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

        // Nulling the cached views makes setTrackTitle, the Stopped branch and the ticker look
        // them up again after a restart.
        trackTitleView = null;
        seekBar = null;

        // Clears the spinner and any deferred request, so a restart does not show a stale refresh.
        hideRefreshProgress();
    }

    /**
     * Stores the first fully visible row, with NO_POSITION stored as 0, in this activity's own
     * preferences, which are separate from the shared file used for shuffle and repeat.
     * refreshList scrolls back to this row.
     */
    private void savePreferences() {
        if (layoutManager == null) {
            return;
        }

        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        position = (position == RecyclerView.NO_POSITION ? 0 : position);

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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

    /**
     * True only when both exist and the service's playlist matches this one; the controls and
     * receivers act only in that case.
     */
    private boolean isServicePlaylist() {
        return (audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Sets the local current index first, then needs the adapter's item at that index; without it
     * the method returns after moving the index but before playing. The play intent carries the
     * index, and the service is bound with the same intent when no binding exists yet.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);

            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(
                    audioService.getActionPlay(),
                    null, this, audioService.getClass());

            intent.putExtra("net.mivorio.dev130378.app158040.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // refreshPlaybackUi writes the title only while trackTitleView is null, so clearing it
            // here makes the next refresh show the new track's text.
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;

                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * The first call creates the adapter with this activity as all three callbacks and gives it
     * the cache service; later calls only swap the playlist. The list then scrolls to the stored
     * row.
     */
    private void refreshList() {

        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
                playlistView.setAdapter(new AudioListAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_radio5360));
                ((AudioListAdapter) playlistView.getAdapter()).setCache(cacheService);
            }
            else {
                AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int index = preferences.getInt("listIndex", 0);

                if (layoutManager != null)
                    layoutManager.scrollToPosition(index);
            }

            // Pending auto-play starts track 0 when the service is stopped, or paused on another
            // playlist; in either case the flag is cleared.
            if (autoPlayPending && playlist != null && audioService != null) {
                boolean servicePlaylistMatches = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    (audioService.isPaused() && !servicePlaylistMatches))
                {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Installs playlists produced by the manager service. LOADED and EXPANDED replace the local
     * playlist, with repeat reset to OFF and the current order kept, sync it with the service and
     * refresh the list. Only LOADED saves it again and updates the controls, and only EXPANDED
     * hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("net.mivorio.dev130378.app158040.Radio5360.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Hand the new playlist to the service only if the service has
                // no playlist or is already playing this one.
                boolean hasServiceMatch =
                        audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder order = currentPlaylistMode();

                Playlist newPlaylist = Radio5360_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.order = order;

                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();

                    if (hasServiceMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isServicePlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("net.mivorio.dev130378.app158040.Radio5360.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist: expand it again
                expandPlaylist();
            }
            else if ("net.mivorio.dev130378.app158040.Radio5360.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean hasServiceMatch =
                        audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder order = currentPlaylistMode();

                Playlist newPlaylist = Radio5360_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.order = order;

                    syncServicePlaylist(playlist);
                    refreshList();

                    if (hasServiceMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshProgress();
            }
            else if ("net.mivorio.dev130378.app158040.Radio5360.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf needs an exact PlaylistStatus name; only ERROR_EXPANDING has an
                    // effect, which is to stop the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();

                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Carries the service's current track and state over to a newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service holds a different playlist that matches the new one, the service's
        // current track is located in the new playlist and the service's state is copied. A
        // service playlist that matches neither leaves the service untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.sameAs(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept only when it still points at the service's
                    // current item. Otherwise the item is searched by identity, then by URI; for
                    // example, an item found at 5 makes 5 the new current index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new playlist's index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playbackState = audioService.getState();
            }

            // Reached also when the service has no playlist, or holds one equal to the local
            // playlist; then the new playlist is simply handed over.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The playlist is published in the manager's static slot before the SAVE intent is started, so
     * the slot holds it when the intent is handled.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "net.mivorio.dev130378.app158040.Radio5360.PlaylistManager.action.SAVE",
                null, this, Radio5360_PlaylistManager.class);

        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio5360_playlist.json");

        Radio5360_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Callers pass only the three RingtoneManager types; any other value throws.
     */
    private String getTypeLabel(int type) {
        String label;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return label;
    }

    /**
     * Before Android 6.0 WRITE_SETTINGS is granted at install, so only newer systems need the
     * settings screen.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE, as on a device without
     * phone service, returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Final step of the set-as-sound chain. It needs mounted external storage and a valid row,
     * refuses live streams and refuses ringtones without telephony, then passes the item, the
     * playlist folder and the type to SetRingtoneService.
     */
    private void setAsAudio(int index, int type) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.source.isLive()) {
                        String msg = getString(R.string.unable_to_set_live_stream, getTypeLabel(type));

                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                    else if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE)) {

                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("net.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String msg = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));

            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * First step of the set-as-sound chain: it stores the request, explains, then opens the system
     * WRITE_SETTINGS screen for this app with request code 50, which onActivityResult handles.
     */
    private void requestWriteSettings(int configType, int configItem) {
        pendingRequestType = configType;
        pendingRequestItem = configItem;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Open the system screen for the WRITE_SETTINGS
                                // permission; the result comes back in onActivityResult().
                                Intent intent =
                                        new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The data URI names this app's package, so the settings screen
                                // opens on its own entry.
                                intent.setData(Uri.parse("package:net.mivorio.dev130378.app158040"));

                                startActivityForResult(
                                        intent,
                                        50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingRequestItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestItem = -1;
                    }
                }
        );
    }

    /**
     * Acts only when the service plays this playlist. It sets the title when the view is not
     * cached, sets the time from the position, starts the ticker after one second while playing
     * and switches the buttons.
     */
    private void refreshPlaybackUi() {
        if (audioService == null) {
            return;
        }

        if (isServicePlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();

                if (position != -1) {
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressTicker, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }

            showPlayingControls(audioService.isPlaying());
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
     * Runs off the UI thread and matches cache entries with the playlist and the player. Saved
     * entries whose file is gone, or every saved entry when saving is off, become unsaved. With
     * auto-download on, queued items start downloading. Rows marked playing or streaming that are
     * not the current track become STOPPED, and the current track gets the service's state. The
     * result tells onPostExecute whether to redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio5360 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean keepSavedFiles = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, rows are compared with
                    // AudioItem.empty(), and isCurrent is used only together with isPlaying, which
                    // is then false.
                    AudioItem currentItem = isPlaying ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);

                        if (activity.cacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);

                            if (cacheItem.saved) {
                                // fileExists is only true when keepSavedFiles is on. With keepSavedFiles
                                // off, every saved item is marked unsaved.
                                boolean fileExists = keepSavedFiles &&
                                        activity.cacheService != null &&
                                        url != null && url.length() > 0 &&
                                        (new File(activity.cacheService.getItemPath(url))).exists();

                                if (!fileExists) {
                                    activity.cacheService.setItemSaved(url, false);

                                    changed = true;
                                }
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // Auto-download starts only queued items that are downloadable and not
                            // live, the same rule as the download menu entries.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.source.isLive()) {
                                    activity.cacheService.download(item.uri, false, false);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {

                                if (!isPlaying || !isCurrent) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);

                                    changed = true;
                                }
                            }
                        }

                        // The current track's state is written on every pass, even when unchanged,
                        // so a playing or paused current track always causes a redraw.
                        if (isPlaying && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(url,
                                            CacheItem.CacheState.STREAMING);
                                    changed = true;
                                }
                                else {
                                    activity.cacheService.setItemStatus(url,
                                            CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(url,
                                        CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a connected player only the saved-file check runs.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;
                        if (activity.cacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);

                            if (cacheItem.saved) {
                                boolean fileExists = keepSavedFiles &&
                                        activity.cacheService != null &&
                                        url != null && url.length() > 0 &&
                                        (new File(activity.cacheService.getItemPath(url))).exists();

                                if (!fileExists) {
                                    activity.cacheService.setItemSaved(url, false);

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed so the generic AsyncTask can hand it to onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean val = (Boolean)result;

            // A cancelled run, or a pass that changed nothing, leaves the rows as they are.
            if (!isCancelled() && val && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Takes the order from the local playlist, then from the service, then SEQUENTIAL. For
     * example, with no playlist and no service the result is SEQUENTIAL.
     */
    private Playlist.PlaylistOrder currentPlaylistMode() {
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
     * Asks the manager service to rebuild the playlist from the resource arrays and save it once
     * expanded. An expander playlist with the same cache key, mode and order goes into the
     * manager's static slot first. The result arrives as PLAYLIST_EXPANDED or ERROR, and the
     * spinner shows meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "net.mivorio.dev130378.app158040.Radio5360.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio5360_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.cacheKey = "Radio5360/radio_playlist_158040_130378_5360";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.order = currentPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = getClass().getName();

        Radio5360_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra(
                "net.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio5360_track_files);

        intent.putExtra(
                "net.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio5360_track_titles);

        intent.putExtra(
                "net.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio5360_track_descriptions);

        intent.putExtra(
                "net.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio5360_track_types);

        intent.putExtra(
                "net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME",
                "Radio5360_playlist.json");

        intent.putExtra(
                "net.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        showRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        // A swatch of -1 leaves the control bar's background unchanged; the text color is applied
        // either way.
        if (swatch != -1) {
            toolbarSwatch = swatch;

            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarSwatch);
            }
        }

        applyThemeColor(textColor);
    }

    /**
     * A color of -1 derives the text color from the toolbar theme's primary color; if that theme
     * does not resolve, the previous color stays. The toolbar color is then the theme's contrast
     * with that text color. Play, pause, stop, title and time are tinted with the text color.
     */
    private void applyThemeColor(int themeTextColor) {

        if (themeTextColor == -1) {
            // Without a swatch color, take the text color from the toolbar theme
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                int themedToolbarMenuTextColor = ThemeUtils.getContrastColor(ThemeUtils.getColorPrimary(this, toolbarTheme));
                textColor = themedToolbarMenuTextColor;
            }
        }
        else {
            textColor = themeTextColor;
        }

        toolbarTextColor = textColor;

        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            int themedToolbarMenuTextColor = ThemeUtils.getContrastColor(ThemeUtils.getColorPrimary(this, toolbarTheme), textColor);

            toolbarTextColor = themedToolbarMenuTextColor;
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(textColor);
        }

        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(textColor);
        }

        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * statusText is stored even when the view is missing, so the title survives save and restore.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Shows the spinner on the refresh entry, or defers the request until onCreateOptionsMenu when
     * the entry does not exist yet.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Removes the spinner and clears any deferred request, so a later menu build does not show it
     * again.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Has no body, so the superclass's handling of this hint does not run.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
}
