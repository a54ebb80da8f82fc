/*
 * Runs a radio-style screen that shows a playlist in a RecyclerView and drives playback through a
 * bound AudioService, sending it play, pause, stop, rewind and skip action intents through
 * startService. A second bound AudioCacheService keeps a cache entry per track, and CacheSyncTask
 * reconciles those entries in the background against the files on disk and against the item the
 * player is on. The playlist either comes straight from resource arrays or is loaded, expanded and
 * saved by Radio6252_PlaylistManager, which passes it back through a static holder and announces
 * each result by broadcast. Receivers registered in onStart and unregistered in onStop carry
 * player, cache and playlist events back into the views. Per-row context menus set ringtones,
 * share tracks and fetch track info, and the permission round-trips keep the pending request in
 * pendingRequestCode and pendingItemIndex.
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

/**
 * Acts as the click listener for the transport buttons and as the adapter's row-tap and
 * context-menu callback, so AudioListAdapter reports row taps to onTrackPlay and menu creation to
 * onCreateTrackMenu.
 */
public class Radio6252 extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean audioUiEnabled = true;
    /**
     * Name of the shared preferences file that setPlaylistMode and setRepeatMode write to, under
     * the PLAYLIST_MODE and REPEAT_MODE keys, each stored as the enum constant's name().
     */
    static final String PREFS_NAME = "net.mivorio.dev130378.app158040.AudioActivity";
    static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Context-menu group ids. onContextItemSelected switches on the group id, while the item id
     * carries the row position. The first three also serve as runtime-permission request codes,
     * which lets onRequestPermissionsResult tell which sound type to set.
     */
    private static final int RINGTONE_MENU = 1;
    private static final int NOTIFICATION_MENU = 2;
    private static final int ALARM_MENU = 3;
    private static final int SHARE_MENU = 4;
    private static final int TRACK_INFO_MENU = 6;
    /**
     * Ids for the managed showDialog/onCreateDialog/onPrepareDialog dialogs. They reuse numbers
     * from the menu groups, but this class never compares dialog ids with menu groups, so the
     * overlap has no effect.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;
    private static final int PRECACHE_MENU = 11;
    private static final int DOWNLOAD_MENU = 12;
    private static final int REFRESH_TRACK_MENU = 13;
    private static final int PLAY_CACHED_MENU = 14;
    private static final int PLAY_STREAM_MENU = 15;
    private static final int PAUSE_MENU = 16;
    private static final int STOP_MENU = 17;
    private static final int REPLAY_TRACK_MENU = 18;
    private static final int DELETE_CACHED_MENU = 19;

    /**
     * Request code for the system write-settings screen. onActivityResult matches it and then
     * retries the ringtone request kept in pendingRequestCode and pendingItemIndex.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Static, so every instance of this screen shares one helper. isParentReachable queries it.
     */
    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();
    /**
     * -1 means no theme chosen yet. onCreate replaces it with ThemeColors' default, and the share
     * fallbacks use it to look up the screen's name.
     */
    int themeId = -1;
    private int toolbarSwatchColor;
    private String statusText;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Together with pendingItemIndex, holds the menu group and row of a ringtone request while a
     * permission dialog or the settings screen is open. -1 in either field means nothing is
     * pending, and every outcome path resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private Playlist playlist;
    private CacheSession audioLoadTask;
    private PlayerType preferredPlayerType = PlayerType.STREAM;
    /**
     * Consumed by onServiceConnected and refreshPlaylistView, which start track 0 and clear the
     * flag. onCreate resets it to false.
     */
    private boolean startPlaybackOnConnect;
    private Toast toast = null;
    /**
     * Both colors are recomputed by applyToolbarColor. themeColor tints the play, pause and stop
     * icons and the title and time text.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;

    private AudioService audioService;
    /**
     * serviceBound turns true only in onServiceConnected. serviceBindRequested stops onStart from
     * calling bindService a second time while a bind is still pending. onStop clears both, but
     * only when the service was actually bound.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Gates for the per-row context-menu entries. With these initial values the share entry is
     * offered and the ringtone, notification and alarm entries are not. onContextItemSelected
     * checks the same flags again before it acts.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuAllowed = true;
    private TextView trackTitleView;
    /**
     * Next visibility for the blinking time label. The Blinker runnable flips it on each run.
     */
    private boolean blinkOn = false;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    /**
     * Built with the no-argument constructor while the activity is constructed, so it posts to the
     * main thread's looper. showTrackInfo and the track-info error paths use it to reach the UI
     * thread.
     */
    private final Handler handler = new Handler();
    private View trackInfoView;
    /**
     * Content and scroll position of the track-info dialog. onSaveInstanceState stores these
     * fields and onCreate reads them back, so the dialog text survives recreation. onPrepareDialog
     * reads them each time the dialog is shown.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set before the progress dialog opens and cleared
     * by showTrackInfo, by a failed asset open, by a cancel or by onDestroy. It is parcelled into
     * the saved state while a lookup is still under way.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * isNewBadHtml compares track uris with this value. A live item whose uri equals it is not
     * queried again, and the empty info is shown at once.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * Set true when a non-configuration instance is being retained and reset to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * Records that the refresh spinner was asked for before the refresh menu item existed.
     * onCreateOptionsMenu replays the request, and the flag is also saved in the instance state.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh item. It is true only for playlists that can be
     * expanded.
     */
    private boolean needRefreshAction;
    private int displayRotation = -1;

    /**
     * Connection to AudioService. On connect it shares one playlist object between the screen and
     * the service, and it starts deferred playback if that was asked for.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef. The steps below still check
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Brings the title, time and buttons in line with the service before the playlist
            // hand-off below.
            updateNowPlayingUi();
            // A paused player on this playlist makes the time label blink, just as the Paused
            // broadcast does.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty playlist that matches ours, the screen
                // adopts the service's object so both work on one current index. If the service
                // has no playlist or an empty one, it is given ours. If it holds a different
                // non-empty playlist, it is left untouched.
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    if (playlist.matches(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (audioListAdapter != null) {
                            audioListAdapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Deferred start of track 0, run once and then cleared. It sits inside the
                // playlist check, so without a playlist the request stays pending.
                if (startPlaybackOnConnect) {
                    playTrackAt(0);
                    startPlaybackOnConnect = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared. The audioService reference remains until onDestroy.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Once connected, the service is asked to load this screen's cache data file.
            // AudioCacheServiceReceiver starts a sync when the LOADED broadcast arrives.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.queueFile("Radio6252_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Drops the load-task reference together with the connection.
            audioLoadTask = null;
        }
    };

    /**
     * Each run flips the current-time label between visible and invisible, so repeated runs by
     * Blinker make it blink while playback is paused. stopBlinking stops the Blinker and forces
     * the label back to VISIBLE.
     */
    private Blinker blinkHelper = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Ticker for the seek bar and time label. Each run reads the service position, and it reposts
     * itself after 1000 ms only while the service reports isPlaying(), so pausing or stopping ends
     * the loop with no explicit cancel.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                // The seek bar is looked up again after a restart, as the Stopped state does.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int cpos = audioService.getPosition();
                    // A position of -1 means the service has none. setProgress(-1) is clamped by
                    // ProgressBar to its minimum, and the label shows 0:00.
                    if (cpos != -1) {
                        seekBar.setProgress(cpos);
                        setCurrentTimeText(TimeFormat.format(cpos));
                    } else {
                        seekBar.setProgress(cpos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000); // 1 second
                    }
                } else {
                    // Without a seek bar only the label is updated, and the next tick is posted
                    // through currentTimeView, which setCurrentTimeText has just looked up.
                    int cpos = audioService.getPosition();
                    if (cpos != -1) {
                        setCurrentTimeText(TimeFormat.format(cpos));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(positionUpdater, 1000); // 1 second
                    }
                }
            }
        }
    };

    /**
     * Background reconciliation of the cache service's per-item entries with reality. It clears
     * saved flags whose files are gone, starts auto-preloads for queued items, resets stale
     * PLAYING/STREAMING marks and mirrors the player's state onto the current item. It returns
     * true when anything changed, so onPostExecute can redraw the list. The activity field must be
     * set before execute().
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio6252 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean updateUi = false;
            // Without a playlist or a connected cache service there is nothing to compare, and the
            // task returns false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // When caching is off, cacheExists stays false below, so the saved flag is cleared
                // on every item that has one.
                boolean keepSavedFiles = CacheSettings.isCacheEnabled();
                boolean autoPreload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // The playlist-level match is computed once. When the service is on another
                    // playlist, serviceItem is AudioItem.empty(), so itemIsFound is decided by
                    // isSameAs against that placeholder.
                    boolean playingThis = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem serviceItem = playingThis ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    // isCancelled() is checked on every item, so cancel(true) from startCacheSync
                    // or onStop ends the loop at the next row.
                    for (int i = 0, s = activity.playlist.size(); i < s
                            && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean itemIsFound = item.isSameAs(serviceItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem citem = activity.audioCacheService.getItem(uri);
                                // A saved flag is kept only if caching is on and the file at
                                // getItemPath(uri) still exists. Otherwise the flag is cleared and
                                // a redraw is requested.
                                if (citem.saved) {
                                    boolean cacheExists = false;
                                    if (keepSavedFiles
                                            && activity.audioCacheService != null
                                            && uri != null && uri.length() > 0) {
                                        File cacheFile = new File(activity.audioCacheService
                                                .getItemPath(uri));
                                        cacheExists = cacheFile.exists();
                                    }
                                    if (!cacheExists) {
                                        activity.audioCacheService.setItemSaved(uri, false);
                                        updateUi = true;
                                    }
                                }
                                CacheItem.CacheState cstate = citem.state;
                                // Auto-preload starts downloads only for queued items that are
                                // downloadable and not live. It uses the same download(uri, false,
                                // false) call as the Download menu entry.
                                if (autoPreload && cstate == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()
                                            && !item.source.isLive()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if (cstate == CacheItem.CacheState.PLAYING
                                        || cstate == CacheItem.CacheState.STREAMING) {
                                    if (!(playingThis && itemIsFound)) {
                                        activity.audioCacheService
                                                .setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        updateUi = true;
                                    }
                                }
                            }
                            // The current item's cache state follows the player: STREAMING or
                            // PLAYING while playing, depending on isStreaming(), and PAUSED while
                            // paused. In any other player state the entry is left as it is.
                            if (playingThis && itemIsFound) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                        updateUi = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                        updateUi = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    updateUi = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only check whether saved cache files still exist
                    for (int i = 0, s = activity.playlist.size(); i < s
                            && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem citem = activity.audioCacheService.getItem(uri);
                                if (citem.saved) {
                                    boolean cacheExists = false;
                                    if (keepSavedFiles
                                            && activity.audioCacheService != null
                                            && uri != null && uri.length() > 0) {
                                        File cacheFile = new File(activity.audioCacheService
                                                .getItemPath(uri));
                                        cacheExists = cacheFile.exists();
                                    }
                                    if (!cacheExists) {
                                        activity.audioCacheService.setItemSaved(uri, false);
                                        updateUi = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return updateUi;
        }

        @Override
        protected final void onPostExecute(Boolean updateUI) {
            if (!this.isCancelled() && updateUI) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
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

    private CacheSyncTask cacheSyncTask;

    /** Starts a cache sync in place of one that still runs. */
    private void startCacheSync() {
        // Any older sync is cancelled first, so its onPostExecute does not run and its loop stops
        // at the next isCancelled check. Only the newest task redraws the list.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The activity back-reference must be in place before execute(), because doInBackground
        // reads every field through it.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio6252_activity_title);
        // The transport controls are inflated into the music_controls stub. With NO_ID the
        // inflated root keeps the id from its own layout instead of taking one from the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons route to onClick. The same look-up-if-null pattern appears in
        // updatePlayButtons.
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

        // The list's items keep a fixed size, and it scrolls vertically with a linear layout
        // manager whose scroll position savePlaybackState records.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeId == -1) {
            themeId = ThemeColors.getDefault(this);
        }

        boolean restoringTrackInfo;
        // On recreation the track-info state, the status text and the playlist flags are restored
        // from the bundle. The bundle keys must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A dialog is being restored if a lookup was under way (pendingTrackItem was
            // parcelled) or if the info dialog was showing.
            restoringTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;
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
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        startPlaybackOnConnect = false;
        // The playlist is set up here only when the manager is neither loading nor expanding.
        // Otherwise its pending broadcast will deliver the playlist to PlaylistManagerReceiver.
        if (!Radio6252_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio6252_track_types,
                    R.array.Radio6252_track_files);
            // An expandable playlist is loaded from the saved JSON with a maximum age of 86400000
            // ms, which is 24 hours. While a track-info dialog is being restored, 0 is passed
            // instead.
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylistWithMaxAge(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built directly from the resource arrays. At this
                // point both playlist and audioService are still null, so getPlaylistMode yields
                // SEQUENTIAL, and repeat starts OFF.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.cacheKey = "Radio6252/radio_playlist_158040_130378_6252";
                Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Radio6252_track_files,
                        R.array.Radio6252_track_titles,
                        R.array.Radio6252_track_descriptions,
                        R.array.Radio6252_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.order = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.className = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, a fresh start recomputes the expandable flags, and a
            // recreation keeps the restored ones. The spinner is shown only during an expand, and
            // PLAYLIST_EXPANDED or ERROR_EXPANDING hide it.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio6252_track_types, R.array.Radio6252_track_files);
            }
            if (Radio6252_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT, false);
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // Passing -1 makes applyToolbarColor derive its colors from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch.
        applyToolbarColor(-1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A pending track-info lookup is cancelled so that it cannot post into a destroyed
        // activity. The service itself was already unbound in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only when it is expandable and the manager is idle, so a save
        // never overlaps a load or expand the manager is still running.
        if (playlistExpandable && !Radio6252_PlaylistManager.isLoadingOrExpanding(this)) {
            savePlaylist();
        }

        // Stops any background sync, because the cache connection is dropped just below.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            // Detach our existing connection.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // The cache service bound in every onStart is unbound here.
        unbindService(cacheConnection);
        cacheBound = false;

        // Each receiver is unregistered and nulled, and onStart registers a new one only when the
        // field is null. That gives exactly one registration per start/stop cycle.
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

        // Clearing these makes the next updateNowPlayingUi reload the title from the service and
        // makes the ticker look up the seek bar again.
        trackTitleView = null;
        seekBar = null;

        // Also clears progressPending, so a stopped screen does not replay the spinner.
        hideRefreshProgress();
    }

    /**
     * Below API 23 the permission is granted at install time, so only M and later ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean havePermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            havePermission = Settings.System.canWrite(Radio6252.this);
        }

        return havePermission;
    }

    /**
     * True unless the telephony manager reports PHONE_TYPE_NONE. A missing manager counts as able
     * to make calls.
     */
    private boolean hasTelephony() {
        boolean deviceSupportsCalls = true;
        TelephonyManager telephony =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            deviceSupportsCalls =
                    telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return deviceSupportsCalls;
    }

    /**
     * If the refresh item does not exist yet, the request is remembered in progressPending, and
     * onCreateOptionsMenu calls this method again once the item exists.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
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

    /**
     * The playlist itself travels through the manager's static setCurrentPlaylist, and the intent
     * carries only the target file name.
     */
    private void savePlaylist() {
        Intent savePlaylist = new Intent("net.mivorio.dev130378.app158040.Radio6252.PlaylistManager.action.SAVE",
                null, this, Radio6252_PlaylistManager.class);
        savePlaylist.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME",
                "Radio6252_playlist.json");
        Radio6252_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylist);
    }

    /**
     * Refreshes the now-playing views only when the service is on this playlist. The title is
     * reloaded only when trackTitleView is null, which is the case after onStop or playTrackAt.
     */
    private void updateNowPlayingUi() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // A position of -1 from the service means none yet and is shown as 0:00.
                    int cpos = audioService.getPosition();
                    if (cpos != -1) {
                        setCurrentTimeText(TimeFormat.format(cpos));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    // Starts the one-second ticker in positionUpdater while the service plays.
                    if (audioService.isPlaying() && currentTimeView != null) {
                        currentTimeView.postDelayed(positionUpdater, 1000); // 1 second
                    }
                } else {
                    setCurrentTimeText("0:00");
                }

                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    private void stopBlinking() {
        // The label is forced back to VISIBLE because the blink may have stopped on the hidden
        // phase.
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * Returns the seek bar and label to zero and looks the seek bar up again if onStop cleared it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared navigation helper, with the key "material", whether the parent screen
        // can be reached.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 means none was found. The controls then keep their background, but the
        // text color is still applied.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColor(textColor);
    }

    /**
     * Gives the localized name used in the ringtone error toasts. Only the three RingtoneManager
     * types are accepted, and any other value throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return typeName;
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index and item,
     * not a live stream, and a phone-capable device when the type is RINGTONE. Only when all pass
     * does SetRingtoneService receive the item, the playlist folder and the type. Each failure
     * shows its own toast.
     */
    private void setRingtoneForType(int itemIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony()
                            && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this,
                                SetRingtoneService.class);
                        setRingtoneIntent.putExtra("net.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_ITEM",
                                item);
                        setRingtoneIntent.putExtra("net.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        setRingtoneIntent.putExtra("net.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The menu group doubles as the permission request code, so onRequestPermissionsResult can
     * work out the sound type. When storage permission is already granted, the ringtone is set at
     * once and the pending fields are cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            // We have access, so save the ringtone
            switch (requestCode) {
                case RINGTONE_MENU:
                    setRingtoneForType(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_MENU:
                    setRingtoneForType(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_MENU:
                    setRingtoneForType(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        } else {
            // When the system says a rationale should be shown, a confirm dialog comes first. OK
            // requests the permission with pendingRequestCode, and Cancel or dismissal clears the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show a dialog explaining why we need access
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio6252.this,
                                            new String[]{android.Manifest
                                                    .permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingItemIndex = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // Just request access
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. The
     * cancel listener covers back-press and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Sends the user to the system write-settings page for this package. The result comes back
     * through onActivityResult with WRITE_SETTINGS_REQUEST_CODE, and the pending fields keep the
     * menu group and row meanwhile.
     */
    private void requestWriteSettingsPermission(int permissionRequestId, int itemIndex) {
        pendingRequestCode = permissionRequestId;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:"
                                        + "net.mivorio.dev130378.app158040"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the settings screen, the ringtone request is retried only if the permission is now
        // granted and a request is still pending. The retry may in turn ask for storage
        // permission. A refusal drops the request.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    // Give them one more chance to set the ringtone.
                    setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // Request codes 1 to 3 are the sound menu groups used in setRingtoneWithPermission. The
        // ringtone is set only when the first result is a grant, and an empty result array, as on
        // a cancelled request, does nothing.
        switch (requestCode) {
            case RINGTONE_MENU:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForType(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_MENU:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForType(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_MENU:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForType(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared in every case, including codes handled by the superclass.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * One Toast is reused and retexted, so quick toggles replace the message instead of queueing
     * several toasts. Null or empty messages are ignored.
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

    private Playlist.PlaylistOrder getPlaylistMode() {
        // The order comes from our playlist, then from the service, and is SEQUENTIAL when
        // neither is available.
        Playlist.PlaylistOrder playlistMode = null;
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.order;
            } else if (audioService != null) {
                playlistMode = audioService.getPlaylistOrder();
            } else {
                playlistMode = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * The order is written to the screen's playlist and to the service's playlist, which may be
     * the same object, and it is persisted under PLAYLIST_MODE. The options menu passes a null
     * message, so no toast appears there.
     */
    private void setPlaylistMode(Playlist.PlaylistOrder playlistOrder, String message) {
        if (playlist != null) {
            playlist.order = playlistOrder;
        }

        Playlist svcPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.order = playlistOrder;
        }

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, playlistOrder.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The row becomes the playlist's current index, and the service, if present, gets the playlist
     * and a play intent with that index. For example, a tap on row 2 sends TRACK_INDEX 2. With no
     * service, only the index changes.
     */
    private void playTrackAt(int menuPos) {
        if (playlist != null) {
            playlist.setCurrentIndex(menuPos);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem playItem = (adapter != null) ? (AudioItem) adapter.getItem(menuPos) : null;
        if (playItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getActionPlay(),
                        null, this, audioService.getClass());
                playIntent.putExtra("net.mivorio.dev130378.app158040.extra.TRACK_INDEX", menuPos);
                startService(playIntent);
                // Clearing the cached title view makes the next updateNowPlayingUi reload the
                // title for the new track.
                trackTitleView = null;
                // If the service is not bound yet, it is bound with the same play intent, and
                // onServiceConnected then refreshes the UI.
                if (!serviceBound) { // wait for service to be set up
                    serviceBindRequested = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlayingUi();
                }
            }
        }
    }

    /**
     * True only when the service exists and holds a playlist that matches this screen's playlist.
     * Every broadcast and most UI updates are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null
                && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Play and pause swap visibility, and stop is not touched. For example, started true while the
     * service plays another playlist still shows play, because both conditions must hold.
     */
    private void updatePlayButtons(boolean started) {
        boolean isPlaying = started && isPlayingThisPlaylist();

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
     * With -1, the text color is the contrast of the toolbar theme's primary color. If that theme
     * attribute is missing, themeColor keeps its previous value. Any other argument is used as the
     * text color directly.
     */
    private void applyToolbarColor(int defaultColor) {
        if (defaultColor == -1) {
            int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                defaultColor = ThemeUtils.getColorPrimary(Radio6252.this, themeAttr);
                themeColor = ThemeUtils.getContrastColor(defaultColor);
            }
        } else {
            themeColor = defaultColor;
        }

        // accentColor falls back to themeColor and is replaced by a contrast computed from the
        // primary color and themeColor when the theme attribute resolves.
        accentColor = themeColor;
        int themeAttr = ThemeUtils.resolveAttr(Radio6252.this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            int colorPrimary = ThemeUtils.getColorPrimary(Radio6252.this, themeAttr);
            accentColor = ThemeUtils.getContrastColor(colorPrimary, themeColor);
        }

        // Each control is looked up and tinted only if it is present in the current layout.
        ImageView playBtn = (ImageView) findViewById(R.id.play);
        if (playBtn != null) {
            playBtn.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseBtn = (ImageView) findViewById(R.id.pause);
        if (pauseBtn != null) {
            pauseBtn.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(themeColor);
        }

        TextView trackTime = (TextView) findViewById(R.id.time_current);
        if (trackTime != null) {
            trackTime.setTextColor(themeColor);
        }

        ImageView stopBtn = (ImageView) findViewById(R.id.stop);
        if (stopBtn != null) {
            stopBtn.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;
        switch (view.getId()) {
        case R.id.play:
            // Play hands the playlist to the service and starts its current index, or row 0
            // without a playlist, with the same player type that is set on the service.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getActionPlay(),
                        null, this, audioService.getClass());
                int cpos = (playlist != null) ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("net.mivorio.dev130378.app158040.extra.TRACK_INDEX", cpos);
                playIntent.putExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                Analytics.logEvent("Radio", "Play", "Radio6252");
            }
            break;
        case R.id.pause:
            if (audioService != null) {
                startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
            }
            break;
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
            }
            break;
        // When the service is on this playlist, prev and next are forwarded to it as rewind and
        // skip. Otherwise only the local selection moves and the list is redrawn, and no playback
        // starts.
        case R.id.prev:
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getActionRewind(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;
        case R.id.next:
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getActionSkip(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;
        case R.id.indicator_shuffle:
            // Anything other than SEQUENTIAL counts as shuffle on, so the toggle always switches
            // between the two orders.
            if (getPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on)); // shuffle on
            } else {
                setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off)); // shuffle off
            }
            break;
        case R.id.indicator_repeat:
            // The toggle steps on from the playlist's current mode, or from OFF without a playlist.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Each press cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
            // naming the new mode.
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

    /**
     * The mode is applied to the service and to the screen's playlist and persisted under
     * REPEAT_MODE as the enum name. Null or empty messages skip the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Called by the lookup listeners with the fetched info, possibly off the main thread. The task
     * and pending item are cleared at once, and the dialog work is posted to the handler so it
     * runs on the main thread.
     */
    void showTrackInfo(final AudioItem trackItem, final TrackInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    //noinspection deprecation
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    // With no info, or the shared empty instance, the title is the item's title
                    // alone and the info block is empty, so onPrepareDialog hides that section.
                    if (info == null || info == TrackInfo.empty()) {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newLine = System.getProperty("line.separator");
                        // A non-empty song title is appended after a blank line. For example,
                        // station title S and song T give S, a line separator twice, then T.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = trackItem.title + newLine + newLine + info.getSongTitle();
                        } else {
                            trackInfoTitle = trackItem.title;
                        }
                        // The info block has five lines: online or offline status, current and
                        // unique listeners, peak listeners, maximum listeners and bitrate, each
                        // built from a format string resource.
                        String onlineString = (info.online != 0) ?
                                getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast = onlineString + newLine
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + newLine
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + newLine
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + newLine
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    // Artist, album and year are blanked, so onPrepareDialog hides those sections.
                    // The scroll position restarts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    //noinspection deprecation
                    showDialog(TRACK_INFO_DIALOG);
                    if (isNewBadHtml(trackItem.uri)) {
                        Analytics.logMessage("Radio", "Show Track Info",
                                "Valid 7.html");
                    } else {
                        Analytics.logMessage("Radio", "Show Track Info",
                                "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml, so a null uri always counts as
     * not new.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * The label is looked up lazily and kept. A layout without it makes this a no-op.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText keeps the last title even without a view, so onSaveInstanceState can store
        // it.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    @Override
    public final void onTrackPlay(int itemPosition) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (itemPosition >= 0) {
            playTrackAt(itemPosition);
            Analytics.logEvent("Radio", "Play", "Radio6252");
        }
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int menuPos) {
        if (playlist == null) return;
        if (!playlist.isValidIndex(menuPos)) return;
        AudioItem item = playlist.getItem(menuPos);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(TRACK_INFO_MENU, menuPos, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a phone-capable device, which matches the check in
        // setRingtoneForType.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(RINGTONE_MENU, menuPos, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(NOTIFICATION_MENU, menuPos, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(ALARM_MENU, menuPos, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(SHARE_MENU, menuPos, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When sharing is allowed, the share item is pinned to the action bar with its icon.
        // Otherwise it is removed.
        if (shareMenuAllowed) {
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

        // The refresh item is kept only for expandable playlists. Its reference is stored so the
        // spinner can be attached, and a spinner request made before the menu existed is replayed
        // here.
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
        // The list position is saved before expanding, so refreshPlaylistView can scroll back to
        // it when the expanded playlist arrives.
        case R.id.refresh:
            savePlaybackState();
            expandPlaylist();
            Analytics.logEvent("Radio", "Refresh", "Radio6252");
            Analytics.logMessage("Radio", "Refresh", null);
            handled = true;
            break;
        case R.id.share:
            String msg = "";
            // The share text is the service's now-playing text, unless that is the no_track
            // placeholder, followed by the item's uri for remote items. Without a track it falls
            // back to the local current item and then to the screen name.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0
                        && !title.equals(getString(R.string.no_track))) {
                    msg = getString(R.string.listening_to, title);
                }
                AudioItem item = audioService.getCurrentItem();
                if (item != null && item.isRemote()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += item.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                msg = nowPlayingText(playlist.getCurrentItem());
            }
            if (msg.length() == 0) {
                msg = getString(R.string.listening_to, ThemeColors.getName(this, themeId));
            }
            Intent msgIntent = new Intent(Intent.ACTION_SEND);
            msgIntent.setType("text/plain");
            msgIntent.putExtra(Intent.EXTRA_TEXT, msg);
            startActivity(msgIntent);
            handled = true;
            break;
        // The shuffle entries leave handled false, so the superclass also sees the selection.
        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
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
        // Only shows a toast saying there is no current track. It does not scroll.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
            }
            handled = true;
            break;
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = false;
        // The item id carries the row position set in onCreateTrackMenu. An id of -1 is not a row
        // entry and goes straight to the superclass.
        int menuPos = menuItem.getItemId();
        if (menuPos != -1) {
            switch (menuItem.getGroupId()) {
            case RINGTONE_MENU: // Set Ringtone
                // Each sound entry first needs write-settings access and then storage access.
                // Without write-settings access the system settings screen opens, and
                // onActivityResult resumes the request.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(RINGTONE_MENU, menuPos);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_MENU, menuPos);
                    }
                }
                handled = true;
                break;
            case NOTIFICATION_MENU: // Set Notification Sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(NOTIFICATION_MENU, menuPos);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_MENU, menuPos);
                    }
                }
                handled = true;
                break;
            case ALARM_MENU: // Set Alarm Sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(ALARM_MENU, menuPos);
                    } else {
                        requestWriteSettingsPermission(ALARM_MENU, menuPos);
                    }
                }
                handled = true;
                break;
            case SHARE_MENU: // Share
                // The text comes from nowPlayingText for the chosen row and is sent to any
                // ACTION_SEND handler as plain text.
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem playItem = playlist.getItem(menuPos);
                        if (playItem != null) {
                            String msg = nowPlayingText(playItem);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, ThemeColors.getName(this, themeId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                handled = true;
                break;
            case TRACK_INFO_MENU: // Show Track Info
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(menuPos);
                    if (trackItem != null) {
                        trackItem.source.isLive();
                        // The item is stored before showDialog, because onPrepareDialog for the
                        // progress dialog reads pendingTrackItem to start the lookup.
                        pendingTrackItem = trackItem;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
                handled = true;
                break;
            case PRECACHE_MENU:
                // Pre-caching applies only to downloadable, non-live items. Without a bound cache
                // service the download is requested by intent with AUTOPLAY true, so
                // AudioCacheServiceReceiver plays the track once the DOWNLOADED broadcast carries
                // that flag.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(menuPos);
                    if (trackItem != null && trackItem.isDownloadable()
                            && !trackItem.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(trackItem.uri, false, true);
                        } else {
                            Intent startServiceIntent =
                                    new Intent("net.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            startServiceIntent.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI",
                                    trackItem.uri);
                            startServiceIntent.putExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", true);
                            startService(startServiceIntent);
                        }
                        Analytics.logEvent("Radio", "Play", "Radio6252");
                    }
                }
                handled = true;
                break;
            case DOWNLOAD_MENU: // Download
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(menuPos);
                    // Same as pre-caching, but with AUTOPLAY false, so a finished download does
                    // not start playback.
                    if (trackItem != null && trackItem.isDownloadable()
                            && !trackItem.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(trackItem.uri, false, false);
                        } else {
                            Intent startServiceIntent =
                                    new Intent("net.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            startServiceIntent.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI",
                                    trackItem.uri);
                            startServiceIntent.putExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", false);
                            startService(startServiceIntent);
                        }
                    }
                }
                handled = true;
                break;
            case REFRESH_TRACK_MENU:
                // Needs both a playlist and a bound cache service. It cancels the row's download
                // through cancelDownload.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(menuPos);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                handled = true;
                break;
            // Both play entries take the same path through playTrackAt.
            case PLAY_CACHED_MENU: // Play Cached
                playTrackAt(menuPos);
                Analytics.logEvent("Radio", "Play", "Radio6252");
                handled = true;
                break;
            case PLAY_STREAM_MENU: // Play Stream
                playTrackAt(menuPos);
                Analytics.logEvent("Radio", "Play", "Radio6252");
                handled = true;
                break;
            case PAUSE_MENU: // Pause Track
                // Pause and stop act only when the service is on this playlist and the row is its
                // current index. Menus opened on other rows do nothing.
                if (audioService != null
                        && playlist != null) {
                    boolean isCurrentTrack = playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(menuPos);
                    if (isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
                    }
                }
                handled = true;
                break;
            case STOP_MENU: // Stop Track
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(menuPos);
                    if (isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
                    }
                }
                handled = true;
                break;
            case REPLAY_TRACK_MENU:
                if (audioService != null && playlist != null) {
                    boolean updated;
                    boolean isCurrentTrack = playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(menuPos);
                    // For the current track, playback is reset and the cached progress set to 0.
                    // For any other row only the cached progress is reset. The list is redrawn
                    // only when something changed.
                    if (isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(menuPos), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(menuPos), 0);
                        updated = true;
                    } else {
                        updated = false;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                handled = true;
                break;
            case DELETE_CACHED_MENU: // Delete from Cache
                // Deletes the row's cached copy directly, or by intent when the cache service is
                // not bound.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(menuPos);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(trackItem.uri);
                        } else {
                            Intent startServiceIntent =
                                    new Intent("net.mivorio.dev130378.app158040.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            startServiceIntent.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI",
                                    trackItem.uri);
                            startService(startServiceIntent);
                        }
                    }
                }
                handled = true;
                break;
            // Groups this class does not handle return the superclass's answer directly.
            default:
                return super.onContextItemSelected(menuItem);
            }
        } else {
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // The layout is inflated once per dialog creation and kept in trackInfoView, which
            // onPrepareDialog and onSaveInstanceState read. Dismissing with OK or cancelling
            // clears showingTrackInfo, so the dialog is not restored afterwards.
            case TRACK_INFO_DIALOG:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case TRACK_INFO_PROGRESS_DIALOG:
                // An indeterminate spinner shown while the lookup runs. Cancelling it cancels the
                // task and drops the pending item. removeDialog makes the next showDialog build a
                // new dialog.
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            //noinspection deprecation
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs on every showDialog, so the views always show the current fields. Each section's
        // heading, divider line and text are shown together when the field is non-empty and hidden
        // together otherwise.
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeadingView = trackInfoView
                        .findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView
                        .findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.GONE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.GONE);
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView
                        .findViewById(R.id.album_heading);
                View albumLineView = trackInfoView
                        .findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.VISIBLE);
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.GONE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.GONE);
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
                    if (yearLineView != null) yearLineView.setVisibility(View.GONE);
                    if (yearView != null) yearView.setVisibility(View.GONE);
                }

                View infoHeadingView = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                View infoLineView = trackInfoView
                        .findViewById(R.id.shoutcast_line);
                TextView infoView = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (infoHeadingView != null)
                        infoHeadingView.setVisibility(View.VISIBLE);
                    if (infoLineView != null)
                        infoLineView.setVisibility(View.VISIBLE);
                    if (infoView != null) {
                        infoView.setText(trackInfoShoutcast);
                        infoView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoHeadingView != null)
                        infoHeadingView.setVisibility(View.GONE);
                    if (infoLineView != null)
                        infoLineView.setVisibility(View.GONE);
                    if (infoView != null) {
                        infoView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView
                        .findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView
                        .findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.VISIBLE);
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The scroll restore is posted so it runs after the new text has been laid
                        // out. Scrolling before layout would have no height to scroll into.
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
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.GONE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.GONE);
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == TRACK_INFO_PROGRESS_DIALOG) {
            // Preparing the progress dialog is what starts the lookup. Live items use a stream
            // task with the player listener, and other items use an asset or remote metadata task.
            // The running task is kept in trackInfoTask so that a cancel can stop it.
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {
                if (trackItem.source.isLive()) {
                    // A live uri equal to lastBadHtml is not queried again, and the empty info is
                    // shown at once.
                    if (isNewBadHtml(trackItem.uri)) {
                        pendingTrackItem = trackItem;
                        final Radio6252PlayerListener localMetadataListener = new Radio6252PlayerListener(this, trackItem);

                        PlaybackListener streamTask = new PlaybackListener(localMetadataListener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{trackItem.uri});
                    } else {
                        showTrackInfo(trackItem, TrackInfo.empty());
                    }
                } else {
                    pendingTrackItem = trackItem;
                    final Radio6252MetadataListener localMetadataListener = new Radio6252MetadataListener(this, trackItem);

                    if (trackItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(localMetadataListener);
                        trackInfoTask = assetTask;
                        try {
                            String filename = trackItem.uri;
                            // Asset paths are relative to the playlist folder when it is set. For
                            // example, folder audio and uri a.mp3 open audio/a.mp3.
                            String audioFolder = playlist != null ? playlist.folder : null;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                filename = audioFolder + "/" + filename;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Radio6252TrackInfoErrorRunnable(this, trackItem));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(localMetadataListener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{trackItem.uri});
                    }
                }
            } else {
                // Reached when no item is pending. A failure runnable is posted and the case is
                // logged.
                if (handler != null) {
                    handler.post(new Radio6252TrackInfoFailureRunnable(this));
                }

                Analytics.logMessage("Radio",
                        "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs every time the screen leaves the foreground, so the list position and playlist
        // state are stored before the screen can be stopped or killed.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed after a restart. An EXPANDED manager status
        // triggers a new expand, and a SAVED status reloads the file with the 24-hour maximum age.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus managerStatus = Radio6252_PlaylistManager.getStatus(this);
            if (managerStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (managerStatus == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingTrackItem is parcelled only while a lookup is under way, so onCreate can tell a
        // restored lookup from a shown dialog.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog's scroll view, because the field itself
        // changes only when info is shown.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // These keys must match the reads in onCreate. StartProgressWhenActionReady holds
        // progressPending.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private void savePlaybackState() {
        // Stores the first fully visible row, or 0 when none is, in the activity's own
        // preferences. refreshPlaylistView reads listIndex back to restore the scroll. The player
        // state and current track are written alongside it.
        if (layoutManager != null) { // Not created yet
            int startIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (startIndex == RecyclerView.NO_POSITION) {
                startIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", startIndex);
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
     * Mirrors AudioService broadcasts onto the controls. Every action is ignored unless the
     * service is on this playlist, so another screen's playback leaves this one alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("net.mivorio.dev130378.app158040.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateName =
                            intent.getStringExtra("net.mivorio.dev130378.app158040.extra.STATE");
                    intent.getIntExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 0);

                    // The state arrives as an enum name and is turned back into
                    // AudioService.PlaybackState with valueOf.
                    final AudioService.PlaybackState state
                            = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing shows the new title and the pause button, stops any blink and
                        // resets the position to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayButtons(true);
                            stopBlinking();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayButtons(false);
                            stopBlinking();
                            // On Stopped the title is cleared unless it already shows the no_track
                            // placeholder.
                            if (statusText != null && !statusText.equals(
                                    getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Playing goes through updateNowPlayingUi, which also restarts the
                        // one-second position ticker.
                        case Playing:
                            updateNowPlayingUi();
                            updatePlayButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayButtons(false);
                            startBlinking();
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
                    if (seekBar != null) {
                        // The position extra defaults to 0 when missing and updates the label, and
                        // the seek bar too when it exists.
                        int cpos = intent.getIntExtra("net.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(cpos);
                        setCurrentTimeText(TimeFormat.format(cpos));
                    } else {
                        int cpos = intent.getIntExtra("net.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormat.format(cpos));
                    }
                } else if ("net.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.NOW_PLAYING_TEXT");
                    // An empty now-playing text shows the no_track placeholder. A non-empty text
                    // that arrives while the player is Stopped blanks the title, unless the title
                    // already shows the placeholder.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState()
                            == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(
                            getString(R.string.no_track))) {
                        title = "";
                    }

                    setTrackTitle(title);
                } else if ("net.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED".equals(action)) {
                    // nothing to do on a track change
                } else if ("net.mivorio.dev130378.app158040.broadcast.ERROR".equals(action)) {
                    // A service error replaces the title with its message. A missing message
                    // leaves the title as it was.
                    String error = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    /**
     * Receives the ringtone service's success and error broadcasts. Neither one changes the
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // no action is taken for this broadcast
            } else if ("net.mivorio.dev130378.app158040.SetRingtoneService.ERROR".equals(action)) {
                // no action is taken for this broadcast
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;

    @Override
    protected void onStart() {
        super.onStart();
        // Reads the default play mode from the podcast preferences into preferredPlayerType.
        preferredPlayerType = PodcastPreferences.getDefaultPlayMode(this);
        // The audio service is bound at most once. serviceBindRequested covers the time between
        // bindService and onServiceConnected, and onStop resets it after unbinding.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent = new Intent("net.mivorio.dev130378.app158040.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound while the screen shows; it loads the screen's cache index.
        bindService(new Intent("net.mivorio.dev130378.app158040.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Cache broadcasts for load, status change and download go to AudioCacheServiceReceiver.
        // Each filter adds CATEGORY_DEFAULT.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev130378.app158040.AudioCache.broadcast.LOADED");
            filter.addAction("net.mivorio.dev130378.app158040.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("net.mivorio.dev130378.app158040.AudioCache.broadcast.DOWNLOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
        }

        // The five audio-service broadcasts handled by AudioServiceReceiver. Any change here must
        // match the action strings checked there.
        if (audioReceiver == null) {
            IntentFilter audioServiceFilters = new IntentFilter(
                    "net.mivorio.dev130378.app158040.broadcast.STATE_CHANGED");
            audioServiceFilters.addAction("net.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilters.addAction("net.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED");
            audioServiceFilters.addAction("net.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED");
            audioServiceFilters.addAction("net.mivorio.dev130378.app158040.broadcast.ERROR");
            audioServiceFilters.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, audioServiceFilters);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneServiceFilters =
                    new IntentFilter("net.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET");
            ringtoneServiceFilters.addAction("net.mivorio.dev130378.app158040.SetRingtoneService.ERROR");
            ringtoneServiceFilters.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneServiceFilters);
            }
        }

        // Playlist-manager results for load, not loaded, save, expand and error all go to
        // PlaylistManagerReceiver.
        if (playlistReceiver == null) {
            IntentFilter playlistServiceFilters =
                    new IntentFilter("net.mivorio.dev130378.app158040.Radio6252.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistServiceFilters.addAction(
                    "net.mivorio.dev130378.app158040.Radio6252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistServiceFilters.addAction(
                    "net.mivorio.dev130378.app158040.Radio6252.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistServiceFilters.addAction(
                    "net.mivorio.dev130378.app158040.Radio6252.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistServiceFilters.addAction(
                    "net.mivorio.dev130378.app158040.Radio6252.PlaylistManager.broadcast.ERROR");
            playlistServiceFilters.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistServiceFilters);
            }
        }

        // audioService is nulled only in onDestroy, so after a restart this refresh uses the
        // previous reference before the new connection arrives.
        updateNowPlayingUi();
    }

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Every cache broadcast re-attaches the cache service to the adapter, so the rows reflect it.
     * LOADED starts a sync. A finished download flagged AUTOPLAY plays its row.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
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
                if (position >= 0) {
                    playTrackAt(position);
                }
            }
        }
    }

    private AudioCacheServiceReceiver cacheReceiver;

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev130378.app158040.Radio6252.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service should follow is decided before the playlist is replaced. It
                // follows when it has no playlist or when its playlist matches the old one.
                boolean updateService = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist))) {
                    updateService = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder playlistOrder = getPlaylistMode();
                // The loaded playlist arrives through the manager's static holder. Repeat is
                // forced OFF and the current order is kept. It is then synced to the service,
                // shown, and saved back.
                Playlist managerPlaylist = Radio6252_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistOrder;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("net.mivorio.dev130378.app158040.Radio6252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When no saved playlist could be loaded, the screen falls back to expanding from
                // the resource arrays.
                expandPlaylist();
            } else if ("net.mivorio.dev130378.app158040.Radio6252.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean updateService = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist))) {
                    updateService = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder playlistOrder = getPlaylistMode();
                // Same adoption as after a load, without the save, because expandPlaylist asks the
                // manager to save after expanding. The spinner is hidden whether or not a playlist
                // arrived.
                Playlist managerPlaylist = Radio6252_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistOrder;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshProgress();
            } else if ("net.mivorio.dev130378.app158040.Radio6252.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // nothing to do once the playlist is saved
            } else if ("net.mivorio.dev130378.app158040.Radio6252.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusMessage =
                        intent.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS");
                // The status arrives as a PlaylistStatus name. Only ERROR_EXPANDING needs
                // handling, since it leaves a spinner to hide.
                if (statusMessage != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusMessage);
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

    // Hands the new playlist to the audio service, keeping the track it is playing selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service holds a different playlist that does not match the new one, the method
        // returns without touching the service. Otherwise the service's current item is carried
        // into newPlaylist, the playback state is copied, and the service gets the new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.prepare();
                if (!svcPlaylist.sameAs((Object) playlist)) {
                    if (!svcPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is used when it still points at the service's
                    // current item. Otherwise that item is searched in newPlaylist, first as an
                    // item and then by uri. For example, index -1 and a current item found at row
                    // 3 give newPlaylist index 3.
                    int index = svcPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = newPlaylist.indexOf(serviceItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found in the new list stays -1 and is not applied.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The manager loads the saved JSON file. The maximum age decides how old a saved file may be
     * and still be used, and onCreate and onRestart pass 24 hours.
     */
    private void loadPlaylistWithMaxAge(long milliseconds) {
        Intent loadPlaylist = new Intent(
                "net.mivorio.dev130378.app158040.Radio6252.PlaylistManager.action.LOAD",
                null, this, Radio6252_PlaylistManager.class);
        loadPlaylist.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME",
                "Radio6252_playlist.json");
        loadPlaylist.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS",
                milliseconds);
        startService(loadPlaylist);
    }

    private void expandPlaylist() {
        Intent expandPlaylist = new Intent(
                "net.mivorio.dev130378.app158040.Radio6252.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio6252_PlaylistManager.class);

        // The manager is seeded with a playlist that carries only the settings: cache key,
        // automatic expand mode, current order, repeat OFF and this class name. The intent carries
        // the resource ids for it to expand from.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.cacheKey = "Radio6252/radio_playlist_158040_130378_6252";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.order = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = getClass().getName();

        Radio6252_PlaylistManager.setCurrentPlaylist(expander.build());

        expandPlaylist.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio6252_track_files);
        expandPlaylist.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio6252_track_titles);
        expandPlaylist.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio6252_track_descriptions);
        expandPlaylist.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio6252_track_types);
        expandPlaylist.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME",
                "Radio6252_playlist.json");
        expandPlaylist.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        // The spinner starts together with the request, and PLAYLIST_EXPANDED or ERROR_EXPANDING
        // hide it.
        startService(expandPlaylist);
        showRefreshProgress();
    }

    private void refreshPlaylistView() {
        if (recyclerView != null) {
            // The first call creates the adapter with this activity as all three listeners and
            // attaches the cache service. Later calls only swap the adapter's playlist.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this,
                        this, this, playlist, R.layout.audio_list_row_radio6252));
                ((AudioListAdapter) recyclerView.getAdapter()).setCache(audioCacheService);
            } else {
                AudioListAdapter adapter =
                        (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Scrolls back to the row savePlaybackState stored, or to the top when none was
                // stored.
                int startIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(startIndex);
                }
            }

            // A deferred start plays track 0 only when the service is stopped, or paused on a
            // different playlist. A pause on this playlist is left alone, and the flag is cleared
            // either way.
            if (startPlaybackOnConnect && playlist != null && audioService != null) {
                boolean updateService = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !updateService)) {
                    playTrackAt(0);
                }

                startPlaybackOnConnect = false;
            }
        }
    }

    /**
     * Builds the listening_to text from the title plus a bracket of the non-empty artist, album
     * and year, joined with commas. For example, title T, artist A, empty album and year Y give T
     * (A, Y). Remote items append their uri.
     */
    private String nowPlayingText(AudioItem item) {
        String trackTitle;
        if (item != null) {
            trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String beat = item.artist;
                String bpm = item.album;
                String key = item.year;
                boolean hasBeat = beat != null && beat.length() > 0;
                boolean hasBpm = bpm != null && bpm.length() > 0;
                boolean hasKey = key != null && key.length() > 0;
                if (hasBeat || hasBpm || hasKey) {
                    trackTitle += " (";
                    if (hasBeat) {
                        trackTitle += beat;
                        if (hasBpm) {
                            trackTitle += ", " + bpm;
                        }

                        if (hasKey) {
                            trackTitle += ", " + key;
                        }
                    } else if (hasBpm) {
                        trackTitle += bpm;
                        if (hasKey) {
                            trackTitle += ", " + key;
                        }
                    } else if (hasKey) {
                        trackTitle += key;
                    }
                    trackTitle += ")";
                }

                if (item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }

                    trackTitle += item.uri;
                }
            } else {
                // An item without a title falls back to its uri, or to an empty string.
                String itemUri = item.uri;
                if (itemUri != null && itemUri.length() > 0) {
                    trackTitle = item.uri;
                } else {
                    trackTitle = "";
                }
            }
        } else {
            trackTitle = "";
        }

        return getString(R.string.listening_to, trackTitle);
    }
}
