/*
 * Shows a playlist of radio tracks built from resource arrays and drives playback through a bound
 * AudioService, while a bound AudioCacheService tracks each track's download and play state for
 * the list rows. When the playlist is expandable, it is loaded, expanded and saved by
 * Radio83832_PlaylistManager: this activity sends intents to that service and takes the results
 * back through broadcasts. onStart binds both services and registers four receivers, and onStop
 * saves the playlist, cancels any cache sync, unbinds and unregisters, so the service fields are
 * only usable between those two calls. Track info is fetched behind a waiting dialog whose
 * preparation starts the fetch and whose result arrives through showTrackInfo. Setting a track as
 * a ringtone, notification or alarm sound first passes through write-settings and storage
 * permission steps, with the sound type and track index held in two pending fields between them.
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
 * Serves as the click listener for the play, pause and stop buttons, and as the list adapter's
 * listener, so taps on a row arrive in onTrackPlay and long presses arrive in onCreateTrackMenu.
 */
public class Radio83832 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * The same file name goes into the load, save and expand intents, so all three work on one
     * saved copy of the playlist.
     */
    private static final String SAVED_PLAYLIST_FILENAME = "Radio83832_playlist.json";
    /**
     * Cache key given to both playlist expanders, the one in onCreate and the one in
     * expandPlaylist.
     */
    private static final String PLAYLIST_RES_NAME = "Radio83832/radio_playlist_158040_130378_83832";
    /**
     * Preference file for the repeat and shuffle modes only. savePlaybackPreferences writes to
     * getPreferences instead, which is a different file.
     */
    private static final String PREFS_FILENAME = "net.mivorio.dev130378.app158040.AudioActivity";
    /**
     * Ids for the managed dialogs. showDialog creates each one once in onCreateDialog, and
     * onPrepareDialog fills it in before it is shown.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_WAITING_FOR_TRACK_INFO = 3;
    /**
     * These codes are the pending permission types and also the request codes handed to
     * requestPermissions, which is why onRequestPermissionsResult switches on them. They are 1 to
     * 3, while the sound types passed to setAsSound are 1, 2 and 4.
     */
    private final static int PERMISSION_RINGTONE = 1;
    private final static int PERMISSION_NOTIFICATION = 2;
    private final static int PERMISSION_ALARM = 3;
    // Start of instance data.
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private MenuItem refreshMenuItem;
    private Playlist playlist;
    private PlayerType podcastPrefs = PlayerType.STREAM;
    /**
     * Set from the binder in onServiceConnected and nulled in onDestroy. Every use checks it for
     * null, because it is null before the first connection.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Stops onStart from binding a second time while the first bind is still waiting for its
     * connection. onStop clears it so that the next start binds again.
     */
    private boolean serviceStartRequested = false;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private int toolbarColor;
    private boolean playlistExpandable;
    private boolean needRefreshAction; // set when the playlist is expandable and a refresh action is offered
    private boolean progressVisible; // true if action bar progress should be displayed once the menu is ready
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is absent, saved in
     * the instance state, and compared with the no_track string by the receivers.
     */
    private String statusText;
    /**
     * The item whose info is being fetched. Context menu group 6 sets it before showing the
     * waiting dialog, and the fetch started in onPrepareDialog reads it.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch. The waiting dialog's cancel and onDestroy call cancel on it, and
     * showTrackInfo drops it once a result arrives.
     */
    TrackInfoTask pendingTrackTask;
    /**
     * True while the info dialog is up. It is cleared by the dialog's OK button or by cancelling,
     * and it is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * View inflated for the info dialog. onPrepareDialog fills its fields, and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the description in the info dialog. It is captured on save and
     * reapplied by a post in onPrepareDialog; showTrackInfo resets it to 0 for a new result.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Declared volatile, so a write from another thread is seen by the UI thread.
     * isNewBadTrackInfo compares a stream uri against it.
     */
    volatile String lastBadTrackInfoHtml;
    private CacheSession parentClassInfo;
    /**
     * When set, the first track is played as soon as the service connects or the list is refreshed
     * with a bound service; both places clear it.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    /**
     * -1 means no index has been chosen yet, and onCreate then takes the default from ThemeColors.
     * The name of that index fills the share text when no track text is available.
     */
    private int accentColorIndex = -1;
    /**
     * The next four flags decide which context menu entries onCreateTrackMenu adds and which
     * groups onContextItemSelected acts on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;   // true to support setting alarm sound
    private boolean shareEnabled = true; // true to allow sharing from the context menu
    private boolean shareMenuVisible = true;  // true for share action in toolbar
    private boolean blinkVisible = false; // toggled to cause blinking
    /**
     * The one cache sync allowed to run at a time. startCacheSync cancels the previous task before
     * starting a new one, and onStop cancels it.
     */
    private CacheSyncTask pendingCacheTask;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * A single Toast that showToast reuses, so a new message replaces the text on screen instead
     * of stacking a second toast.
     */
    private Toast toast = null;
    /**
     * The sound type and the playlist index kept across the permission dialogs and the settings
     * screen. -1 in either field means no request is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionAction = -1;
    /**
     * Starting colours; applyToolbarTheme replaces them in onCreate.
     */
    private int textColor = -536870913;
    private int themedColor = -536870913;
    private static boolean sEnabled = true;

    /**
     * Static, so every instance of this screen shares one helper; isParentReachable asks it about
     * the parent screen.
     */
    private static MivorioActivity.NavigationHelper parentResolver = new MivorioActivity.NavigationHelper();

    /**
     * Created while the activity is being constructed, so it is tied to the main looper, and
     * runnables posted to it run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Registered in onStart for the cache's LOADED, STATUS_CHANGE and DOWNLOADED broadcasts, and
     * unregistered in onStop.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The rows show the cache state of their items, so each change of the cache redraws them.
            AudioListAdapter adapter = (recyclerView != null) ? (AudioListAdapter) recyclerView.getAdapter() : null;
            if (adapter != null) {
                // audioCacheService may still be null here if the cache connection has not come in
                // yet.
                adapter.setCache(audioCacheService);
            }
            String action = intent.getAction();
            // Once the cache reports LOADED, a sync brings every row's cache state into line with
            // the player and with the files on disk.
            if ("net.mivorio.dev130378.app158040.AudioCache.broadcast.LOADED".equals(action)) {
                startCacheSync();
            } else if ("net.mivorio.dev130378.app158040.AudioCache.broadcast.DOWNLOADED".equals(action)
                    && intent.getBooleanExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", false) && playlist != null) {
                // Download and play: the track plays once its download is done.
                int position = playlist.indexOfUri(intent.getStringExtra("net.mivorio.dev130378.app158040.extra.FROM_URI"));
                // Only a uri found in this playlist starts playback; a download that belongs to
                // another screen's list is ignored.
                if (position >= 0) {
                    playTrack(position);
                }
            }
        }
    }

    /**
     * Raw AsyncTask that brings the cache entries into line with the playlist and the player.
     * startCacheSync sets radio before calling execute, because doInBackground reads the
     * activity's fields through it from a worker thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio83832 radio;

        /**
         * Returns true when any cache entry was changed, so that onPostExecute knows to redraw the
         * list. The name itemSaved means "changed" here, not "saved".
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean itemSaved;

            // Without a playlist or a bound cache service nothing can be checked, so the result is
            // false.
            if (radio.playlist != null && radio.audioCacheService != null) {
                // Both settings are read once per run, so a change made during a run is only seen
                // by the next sync.
                boolean keepSavedFiles = CacheSettings.isCacheEnabled();
                boolean autoDownloadOnPlaylist = CacheSettings.isAutoDownloadEnabled();
                if (radio.audioService != null) {
                    boolean playingThisPlaylist = radio.playlist.matches(radio.audioService.getPlaylist());
                    // When the service plays a different playlist, every item is compared with
                    // AudioItem.empty(), so no row is treated as the current track.
                    AudioItem curSong = playingThisPlaylist ?
                            radio.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int size = radio.playlist.size();
                    itemSaved = false;
                    // Loop through the playlist items, unsaving files that are no longer on disk
                    // and updating the cache state of each item.
                    for (int ix = 0; ix < size && !isCancelled(); ix++) {
                        AudioItem audioItem = radio.playlist.getItem(ix);
                        if (audioItem != null) {
                            String itemUrl = audioItem.uri;
                            boolean tryingToPlay = audioItem.isSameAs(curSong);
                            if (radio.audioCacheService.hasItem(itemUrl)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(itemUrl);
                                // The saved flag stays set only when caching is on and the file is
                                // still on disk. For example, with caching turned off, every saved
                                // entry is marked unsaved.
                                if (cacheItem.saved && !(keepSavedFiles && radio.isCachedFileOnDisk(itemUrl))) {
                                    radio.audioCacheService.setItemSaved(itemUrl, false);
                                    itemSaved = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued item starts downloading only when auto download is on,
                                // and only if it can be downloaded and is not a live stream.
                                if (autoDownloadOnPlaylist && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                        radio.audioCacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !tryingToPlay)) {
                                    radio.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                    itemSaved = true;
                                }
                            }
                            // The current track's state is copied from the service: STREAMING or
                            // PLAYING while it plays, PAUSED while it is paused. In any other
                            // service state the entry is left as it is.
                            if (playingThisPlaylist && tryingToPlay) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STREAMING);
                                        itemSaved = true;
                                    } else {
                                        radio.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.PLAYING);
                                        itemSaved = true;
                                    }
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.PAUSED);
                                    itemSaved = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service no row can be the current track, so only the
                    // saved-flag check runs.
                    int size = radio.playlist.size();
                    itemSaved = false;
                    for (int ix = 0; ix < size && !isCancelled(); ix++) {
                        AudioItem audioItem = radio.playlist.getItem(ix);
                        if (audioItem != null) {
                            String itemUrl = audioItem.uri;
                            if (radio.audioCacheService.hasItem(itemUrl) && radio.audioCacheService.getItem(itemUrl).saved
                                    && !(keepSavedFiles && radio.isCachedFileOnDisk(itemUrl))) {
                                radio.audioCacheService.setItemSaved(itemUrl, false);
                                itemSaved = true;
                            }
                        }
                    }
                }
            } else {
                if (radio.playlist != null) {
                    AudioCacheService service = radio.audioCacheService;
                }
                itemSaved = false;
            }

            // The flag is returned boxed, because this AsyncTask is declared with raw Object
            // types.
            return new Boolean(itemSaved);
        }

        /**
         * Runs on the UI thread and redraws the list only when this run changed something and was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object obj2) {
            Boolean itemSaved = (Boolean)obj2;
            if (!isCancelled() && itemSaved && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /** Starts a cache sync in place of one that still runs. */
    private void startCacheSync() {
        // cancel(true) may interrupt the old worker; the old loop also stops at its next
        // isCancelled check.
        if (pendingCacheTask != null) {
            pendingCacheTask.cancel(true);
        }
        pendingCacheTask = new CacheSyncTask();
        // radio must be set before execute, because doInBackground dereferences it at once.
        pendingCacheTask.radio = this;
        pendingCacheTask.execute();
    }

    /**
     * Connection to the playback service. Besides storing the service, it reconciles the two
     * playlists, so the list and the service end up sharing one playlist.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // Called when the connection with the service is established
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the service, cast the IBinder and get
            // the local instance
            ServiceBinder binder = (ServiceBinder) service;
            // The binder hands over the service through serviceRef; if get returns null, the
            // checks on audioService below skip the rest.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // The title, time and buttons are refreshed first, so they show the service's state as
            // soon as it is known.
            updateNowPlayingUi();

            // A paused service playing this playlist makes the time label blink, the same as a
            // Paused broadcast does.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When both playlists refer to the same files, the service's object is
                    // adopted, so the list and the service share one current index and one
                    // playback state.
                    if (playlist.matches(servicePlaylist)) {
                        // The service's playlist refers to the same files as this playlist
                        // so use the service's playlist.
                        playlist = servicePlaylist;
                        // 3 is the player type this activity passes on every play path, both
                        // through this field and as the PLAYER_TYPE extra.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // The adapter exists only once refreshList has run; before that,
                        // getAdapter returns null and the list keeps no playlist.
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service doesn't have a playlist. Update the service with
                    // this activity's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A refresh that was waiting for the service plays the first track as soon as the
                // playlists are connected.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService still refers to the old object until
            // onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            // The service object comes through the same ServiceBinder type that the playback
            // service uses.
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            // Passes this screen's own cache file name to the cache service each time it connects.
            audioCacheService.queueFile("Radio83832_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            parentClassInfo = null;
        }
    };
    /**
     * Each run toggles the time label between visible and invisible; stopBlinking leaves it
     * visible.
     */
    private Blinker progressBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                // blinkVisible is flipped after every run, so alternate runs show and hide the
                // label.
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and the time once a second. It re-posts itself only while the service
     * is playing, so pausing or stopping ends the cycle.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            int position;

            if (audioService != null) {
                // The seek bar is looked up again after a restart, as resetProgress does.
                if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                if (seekBar != null) {
                    position = audioService.getPosition();
                    // A position of -1 from the service means there is none to show, so the time
                    // reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // The re-post goes on whichever view is present; postDelayed on a view queues
                    // the runnable on the UI thread.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormat.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }

    };

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Builds the share and now-playing text for one item. For example, title "Song", artist "A"
     * and year "1999" give "Song (A, 1999)"; a remote item gets a space and its uri added. An item
     * without a title falls back to its uri, or to an empty string.
     */
    private String nowPlayingText(AudioItem item) {
        String s;

        if (item != null) {
            s = item.title;
            if (s != null && s.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details are added only when at least one of them is present; a title alone keeps
                // no brackets.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = s + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    details += ")";
                    s = details;
                }
                // Remote items carry their uri, so the shared text includes the link.
                if (item.isRemote()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += item.uri;
                }
            } else {
                s = item.uri;
                if (s != null && s.length() > 0) {
                    s = item.uri;
                } else {
                    s = "";
                }
            }
        } else {
            s = "";
        }
        return getString(R.string.listening_to, s);
    }

    /**
     * Request code 50 is the write-settings screen that requestWriteSettingsPermission opens. If
     * writing is now allowed, the saved sound request moves on to the storage step; if not, it is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // Returning from the write settings screen
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionAction != -1) {
                    requestStoragePermission(pendingPermissionType, pendingPermissionAction);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionAction = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the buttons of the now-playing bar. Play, pause and stop act through intents to the
     * bound service. Previous and next go to the service only when it plays this playlist;
     * otherwise they move this playlist's index and redraw the list.
     */
    @Override
    public void onClick(View view) {
        int id = 0;

        if (view != null) {
            id = view.getId();
            // Play first makes the service use this playlist, then asks it to play the playlist's
            // current index.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                    // Without a playlist the track index sent is 0.
                    int trackIx = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("net.mivorio.dev130378.app158040.extra.TRACK_INDEX", trackIx);
                    playIntent.putExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    Analytics.logEvent("Radio", "Play", "Radio83832");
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
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getActionRewind(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Moving the index here changes only which row is current; nothing starts
                    // playing.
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
                // The shuffle indicator switches between SEQUENTIAL and SHUFFLE and shows a toast
                // for the new state.
                if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves the playlist's repeat mode on to the next one in the cycle.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // The cycle is OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. With no
                // playlist the mode counts as OFF, so the first tap selects ONE_TRACK.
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
     * The group id picks the action, and the item id carries the playlist index, because
     * onCreateTrackMenu adds each entry as menu.add(group, itemIx, ...). Every known group reports
     * the item as handled, even when its feature flag is off.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean success = false;
        int itemIx = item.getItemId();
        // An item id of -1 carries no playlist index, so the item goes to the base class.
        if (itemIx == -1) return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
             case 1:
                // Setting a sound needs write-settings access first. When it is already allowed,
                // the flow goes straight to the storage permission step; when it is not, the user
                // is sent to the settings screen.
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        requestStoragePermission(PERMISSION_RINGTONE, itemIx);
                    else
                        requestWriteSettingsPermission(PERMISSION_RINGTONE, itemIx);
                }
                success = true;
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        requestStoragePermission(PERMISSION_NOTIFICATION, itemIx);
                    else
                        requestWriteSettingsPermission(PERMISSION_NOTIFICATION, itemIx);
                }
                success = true;
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        requestStoragePermission(PERMISSION_ALARM, itemIx);
                    else
                        requestWriteSettingsPermission(PERMISSION_ALARM, itemIx);
                }
                success = true;
                break;
            case 4:
                if (shareEnabled) {
                    String text;
                    Intent shareIntent = null;

                    // Sharing uses the same text as the now-playing line, in the text/plain format
                    // that ACTION_SEND expects.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIx);
                        if (audioItem != null) {
                            text = nowPlayingText(audioItem);
                            if (text.length() == 0) {
                                // The fallback text puts the name of the accent colour index into
                                // the listening_to string.
                                String accentColor = ThemeColors.getName(Radio83832.this, Radio83832.this.accentColorIndex);
                                text = getString(R.string.listening_to, accentColor);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // error: no playlist
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) startActivity(shareIntent);
                }
                success = true;
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIx);
                    if (audioItem != null) {
                        audioItem.source.isLive();
                        // Only the item is stored here; showing the waiting dialog runs
                        // onPrepareDialog, which starts the fetch.
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                    }
                }
                success = true;
                break;
            case 11:
                // Download the item and play it when ready.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIx);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        // Live streams are never downloaded.
                        if (!audioItem.source.isLive()) {
                            // When the cache service is bound it is called directly. Otherwise it
                            // is started with a DOWNLOAD intent; the receiver plays a track when a
                            // DOWNLOADED broadcast arrives with AUTOPLAY set to true.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                // Post a message to the cache service
                                Intent intent = new Intent("net.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            Analytics.logEvent("Radio", "Play", "Radio83832");
                        }
                    }
                }
                success = true;
                break;
            // The same as group 11, except that AUTOPLAY is false, so the finished download is not
            // played.
            case 12:
                // Download the item but don't play.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIx);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (!audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                // Post a message to the cache service
                                Intent intent = new Intent("net.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                success = true;
                break;
            // A download can be cancelled only while the cache service is bound; unlike download
            // and delete, this case sends no intent.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemIx);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                success = true;
                break;
            // Groups 14 and 15 both play the selected track.
            case 14:
                playTrack(itemIx);

                Analytics.logEvent("Radio", "Play", "Radio83832");
                success = true;
                break;
            case 15:
                playTrack(itemIx);

                Analytics.logEvent("Radio", "Play", "Radio83832");
                success = true;
                break;
            case 16:
                // Pause the selected item if it is the one being played.
                if (audioService != null) {
                    // Acts only when the service plays this playlist and the selected row is its
                    // current track.
                    boolean ok = playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIx);
                    if (ok) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent i = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                        startService(i);
                    }
                }
                success = true;
                break;
            case 17:
                // Stop the selected item if it is the one being played.
                if (audioService != null) {
                    boolean ok = playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIx);
                    if (ok) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent i = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                        startService(i);
                    }
                }
                success = true;
                break;
            // Rewinds the selected track to 0. For the current track of the playing playlist the
            // service also resets playback; for any other row only the stored progress is cleared.
            // The list is redrawn only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIx)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemIx), 0);
                        }
                        changed = true;
                    } else {
                        // Without a bound cache service nothing changes for a row that is not
                        // current, and the list is not redrawn.
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemIx), 0);
                            changed = true;
                        }
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                success = true;
                break;
            case 19:
                // Remove item from the cached storage
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIx);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                        else {
                            // Post a message to the cache service
                            Intent intent = new Intent("net.mivorio.dev130378.app158040.AudioCache.action.DELETE", null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }

                success = true;
                break;
            default:
                success = super.onContextItemSelected(item);
                break;

        }

        return success;
    }

    /**
     * Builds the controls and the list, restores the track-info and refresh state, then either
     * builds the playlist from resources or asks the playlist manager for it. The order matters:
     * the buttons must exist before applyToolbarTheme tints them at the end.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio83832_activity_title);

        // The controls layout replaces the stub when it is inflated; if the stub is not in the
        // layout, the bar has no controls.
        ViewStub radioControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (radioControlsStub != null) {
            radioControlsStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated view keeps the id from its own layout.
            radioControlsStub.setInflatedId(ViewStub.NO_ID);
            View view = radioControlsStub.inflate();
            if (view == null) {
                radioControlsStub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up once and cached; updatePlayPauseButtons uses the same
        // look-up-if-null pattern.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(Radio83832.this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(Radio83832.this);
        if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(Radio83832.this);

        // Every later path calls getAdapter on this view, so the layout must contain the recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only an unset index of -1 takes the default, so an index set earlier is kept.
        if (accentColorIndex == -1) accentColorIndex = ThemeColors.getDefault(this);

        boolean hasPendingTrack = false;

        // Restore the state from the last time this activity was destroyed.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress or an open info dialog counts as a pending track, and that
            // changes the maximum age passed to loadPlaylist below.
            hasPendingTrack = pendingTrackItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text by going through setTrackTitle, which also refills
            // statusText.
            if (statusText != null) setTrackTitle(statusText);

            progressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A refresh is never carried over from an earlier instance of the activity.
        refreshPending = false;

        // If Radio83832_PlaylistManager is loading or expanding a playlist, leave it alone.
        if (!Radio83832_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is decided by the resource arrays for track types and track files.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio83832_track_types,
                    R.array.Radio83832_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The age is in milliseconds: 86400000 is 24 × 60 × 60 × 1000, one day. An age of
                // 0 is sent instead while track info is pending.
                loadPlaylist(showingTrackInfo || hasPendingTrack ? 0L : 86400000L);
            } else {
                // Not expandable, build the playlist from the resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The playlist is built right here, so the list can be filled at once by
                // refreshList without waiting for any service.
                expander.cacheKey = PLAYLIST_RES_NAME;
                Playlist.PlaylistExpander expander1 = expander.withResources(this,
                                R.array.Radio83832_track_files,
                                R.array.Radio83832_track_titles,
                                R.array.Radio83832_track_descriptions,
                                R.array.Radio83832_track_types);
                expander1.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander1.order = getShuffleMode();
                expander1.repeatMode = Playlist.RepeatMode.OFF;
                expander1.className = this.getClass().getName();
                playlist = expander1.build();
                refreshList();
            }
        } else {
            // While the manager is busy, the flags come from the saved state if there is one;
            // otherwise they are worked out again, so that the refresh action still appears.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio83832_track_types,
                        R.array.Radio83832_track_files);
            }
            // The menu may not exist yet; in that case showProgressIndicator only records the
            // request for onCreateOptionsMenu.
            if (Radio83832_PlaylistManager.isExpanding(this)) showProgressIndicator();
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.showContentAd(Radio83832.this, linearLayout, AdConfig.Placement.CONTENT, false);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) lastRotation = display.getRotation();

        // -1 makes applyToolbarTheme take its text colour from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Creates each managed dialog once; onPrepareDialog then runs before every show. Both the OK
     * button and cancel of the info dialog clear showingTrackInfo, so a recreated activity does
     * not show it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        LayoutInflater inflater;
        switch (id) {
            case DIALOG_TRACK_INFO:
                inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            // The waiting dialog is indeterminate; its cancel listener stops the fetch.
            case DIALOG_WAITING_FOR_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(Radio83832.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // The dialog is removed rather than only dismissed, so the next request
                        // gets a fresh instance.
                        if (pendingTrackTask != null) {
                            pendingTrackTask.cancel(true);
                            pendingTrackTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Inflates the options menu and keeps the share and refresh actions only when their flags
     * allow them. The refresh item is stored so that the progress view can be set on it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean success;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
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
        // A progress request made before the menu existed is applied here, once refreshMenuItem is
        // known.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressVisible) {
                // Progress was requested before the menu existed, so show it now
                showProgressIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The three-argument variant of the base class completes the menu.
        success = super.onCreateOptionsMenu(inflater, menu, true);

        return success;
    }

    /**
     * Cancels an active info fetch so that its result does not reach an activity that is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pendingTrackTask != null) {
            pendingTrackTask.cancel(true);
            pendingTrackTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Share builds its text from the service when it holds a track, and from this playlist's
     * current item otherwise. If both give nothing, the accent colour name fills the listening_to
     * string.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean valueHandled = false;

        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    // The service's placeholder text no_track is not shared.
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackName);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    // A remote item adds its uri after a space, as nowPlayingText does.
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) text += " ";
                        text += audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = nowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (text.length() == 0) {
                    String accentColor = ThemeColors.getName(this, accentColorIndex);
                    text = getString(R.string.listening_to, accentColor);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                valueHandled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
                }
                valueHandled = true;
                break;
            case R.id.refresh:
                // Save the list position, then expand the playlist again.
                savePlaybackPreferences();
                expandPlaylist();
                Analytics.logEvent("Radio", "Refresh", "Radio83832");
                Analytics.logMessage("Radio", "Refresh", null);
                valueHandled = true;
                break;
            // The shuffle items leave valueHandled false, so they are also passed to the base
            // class.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, (String) null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, (String) null);
                break;
            // The repeat items act only when a playlist exists, and only then count as handled.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, (String) null);
                    valueHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, (String) null);
                    valueHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, (String) null);
                    valueHandled = true;
                }
                break;
            // This item always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                valueHandled = true;
                break;
        }

        return valueHandled || super.onOptionsItemSelected(item);
    }

    /**
     * The list position and the player state are saved on every pause; savePlaybackPreferences
     * writes them with commit.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPreferences();
        retainingInstance = false;
    }

    /**
     * Fills the info dialog from the trackInfo fields and starts the fetch for the waiting dialog.
     * A heading, its line and its text are shown only when the field is non-empty; otherwise all
     * three are set to GONE.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The fields are filled only while showingTrackInfo is set and the dialog view has
                // been inflated.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A missing or empty title shows track_has_no_title instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            titleText.setText(trackInfoTitle);
                        else
                            titleText.setText(getString(R.string.track_has_no_title));
                    }
                    View artistView = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView extraText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // setTrackInfo always sets artist, album and year to empty strings, so after a
                    // fetch these three rows are hidden.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistView != null) artistView.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (extraText != null) {
                            extraText.setText(trackInfoArtist);
                            extraText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistView != null) artistView.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (extraText != null) {
                            extraText.setVisibility(View.GONE);
                        }
                    }
                    View albumView = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    extraText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumView != null) albumView.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (extraText != null) {
                            extraText.setText(trackInfoAlbum);
                            extraText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumView != null) albumView.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (extraText != null) {
                            extraText.setVisibility(View.GONE);
                        }
                    }
                    View yearView = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    extraText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearView != null) yearView.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (extraText != null) {
                            extraText.setText(trackInfoYear);
                            extraText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearView != null) yearView.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (extraText != null) {
                            extraText.setVisibility(View.GONE);
                        }
                    }

                    // Populate fields derived from Shoutcast metadata.
                    View shoutcastView;
                    shoutcastView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    extraText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    // This row shows the listener statistics that setTrackInfo builds for live
                    // streams.
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastView != null) shoutcastView.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (extraText != null) {
                            extraText.setText(trackInfoShoutcast);
                            extraText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (extraText != null) {
                            extraText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionView = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    extraText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionView != null) descriptionView.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (extraText != null) {
                            extraText.setText(trackInfoDescription);
                            extraText.setVisibility(View.VISIBLE);
                            // Restore the saved scroll position of the description.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so that it runs after the pending layout
                                // pass, once the description text has been measured.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionView != null) descriptionView.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (extraText != null) {
                            extraText.setVisibility(View.GONE);
                        }
                    }

                }
                break;

            // Picks the fetch by source: live streams query the stream, assets are read from the
            // APK's assets, and anything else is fetched by uri. Each task reports to a listener
            // that holds this activity and the item.
            case DIALOG_WAITING_FOR_TRACK_INFO: {
                final AudioItem audioItem = pendingTrackItem;
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        // Only query the stream if it hasn't already returned bad results.
                        boolean newBadSearch = isNewBadTrackInfo(audioItem.uri);
                        // A stream whose uri equals lastBadTrackInfoHtml is not queried again;
                        // empty info is shown at once.
                        if (newBadSearch) {
                            pendingTrackItem = audioItem;
                            Radio83832PlayerListener cl = new Radio83832PlayerListener(this, audioItem);

                            PlaybackListener task = new PlaybackListener(cl);
                            pendingTrackTask = task;
                            task.execute(new String[]{audioItem.uri});
                        } else {
                            // TrackInfo.empty() makes setTrackInfo show only the item's title and
                            // description.
                            showTrackInfo(audioItem, TrackInfo.empty());
                        }
                    } else {
                        pendingTrackItem = audioItem;
                        Radio83832MetadataListener completionListener = new Radio83832MetadataListener(this, audioItem);

                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(completionListener);
                            pendingTrackTask = task;
                            try {
                                String url = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // The asset path is the playlist folder joined to the uri. For
                                // example, folder "radio" and uri "a.mp3" give "radio/a.mp3"; a
                                // null or empty folder leaves the uri unchanged.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;

                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                pendingTrackTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Radio83832TrackInfoErrorRunnable(this, audioItem));
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(completionListener);
                            pendingTrackTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // No audio item: dismiss the waiting dialog once it has been shown.
                    if (handler != null) {
                        handler.post(new Radio83832TrackInfoFailureRunnable(this));
                    }
                    Analytics.logMessage("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean retVal = super.onPrepareOptionsMenu(menu);
        return retVal;
    }

    /**
     * Only one permission is asked for, so only the first result is checked. Request codes 1, 2
     * and 3 map to the sound types 1, 2 and 4, applied to the stored index. The pending fields are
     * cleared after every result, including a refusal and an unknown code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only one permission is requested, so only grantResults[0] is checked.
        switch (requestCode) {
            case PERMISSION_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionAction, 1/*RingtoneManager.TYPE_RINGTONE*/);
                }
                break;
            case PERMISSION_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionAction, 2/*RingtoneManager.TYPE_NOTIFICATION*/);
                }
                break;
            case PERMISSION_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionAction, 4/*RingtoneManager.TYPE_ALARM*/);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionType = -1;
        pendingPermissionAction = -1;
    }

    /**
     * Only expandable playlists are reloaded here. An EXPANDED status expands again, and SAVED
     * loads the saved copy if it is at most one day old; any other status leaves the list as it
     * is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio83832_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle instanceState) {
        super.onRestoreInstanceState(instanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is keeping the instance; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the fields that onCreate reads back, under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        View scrollView;
        super.onSaveInstanceState(outState);

        // The pending item is stored only when a fetch is in progress, and onCreate counts it as a
        // pending track.
        if (pendingTrackItem != null) outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadTrackInfoHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog is shown; otherwise the last stored
        // value is kept.
        if (showingTrackInfo && trackInfoView != null) {
            scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", progressVisible);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service if not already bound or requested, always binds the cache
     * service, registers the four receivers that are still null, and refreshes the now-playing
     * bar. onStop undoes each of these steps.
     */
    @Override
    protected void onStart() {
        super.onStart();

        podcastPrefs = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound) {
            if (!serviceStartRequested) {
                serviceStartRequested = true;

                // The START action carries the same player type 3 as the play intents.
                Intent intent = new Intent("net.mivorio.dev130378.app158040.audio.action.START", null, this, AudioService.class);
                intent.putExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // The cache service is bound while the screen shows; it loads the screen's cache index.
        bindService(new Intent("net.mivorio.dev130378.app158040.AudioCache.action.START", null, this,
                AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created only while its field is null; onStop nulls the field after
        // unregistering, so every start registers exactly one of each.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev130378.app158040.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev130378.app158040.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev130378.app158040.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev130378.app158040.Radio83832.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev130378.app158040.Radio83832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev130378.app158040.Radio83832.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev130378.app158040.Radio83832.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev130378.app158040.Radio83832.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev130378.app158040.AudioCache.broadcast.LOADED");
            intentFilter.addAction("net.mivorio.dev130378.app158040.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("net.mivorio.dev130378.app158040.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, intentFilter);
        }

        // Before the new binding connects, audioService may still be the object from the last
        // connection, or null.
        updateNowPlayingUi();
    }

    /**
     * Undoes onStart in reverse. onStop first saves the playlist and cancels the cache sync, then
     * unbinds and unregisters, and finally drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the current playlist unless Radio83832_PlaylistManager is already
        // saving or expanding one.
        if (playlistExpandable && !Radio83832_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The sync reads the service fields, so it is cancelled before those services are unbound.
        if (pendingCacheTask != null) {
            pendingCacheTask.cancel(true);
            pendingCacheTask = null;
        }

        // Unbind from the audio service but don't stop it.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            // Cleared so that the next onStart binds again.
            serviceStartRequested = false;
        }
        // Unbound unconditionally, to match the unconditional bind in onStart.
        unbindService(audioCacheServiceConnection);
        cacheServiceBound = false;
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
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping these views makes setTrackTitle and the progress code look them up again after
        // a restart.
        trackTitleView = null;
        seekBar = null;

        // Removes any refresh progress shown in the action bar.
        hideProgressIndicator();
    }

    /**
     * A primary colour of -1 leaves the controls' background as it is. The preferred text colour
     * is passed on, and when it is -1, applyToolbarTheme works it out from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int preferredTextColor) {
        // Change the background color of the music controls to the toolbar color.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(preferredTextColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Negative positions are ignored; any other tap on a row plays that track.
     */
    @Override
    public final void onTrackPlay(final int clickedItem) {
        if (clickedItem >= 0) {
            playTrack(clickedItem);
            Analytics.logEvent("Radio", "Play", "Radio83832");
        }
    }

    /**
     * Adds entries only for a valid index. Each entry's item id is the playlist index, and its
     * group (6, 1, 2, 3 or 4) tells onContextItemSelected what to do. The track info entry needs
     * the item itself; the others only need their flags.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int itemIx) {
        final AudioItem audioItem;

        if (playlist != null && playlist.isValidIndex(itemIx)) {
            audioItem = playlist.getItem(itemIx);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, itemIx, 0, R.string.audio_context_menu_track_info);
            } else {
                // audio item wasn't found
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires phone hardware, as reported by hasCellularPhone.
            if (ringtoneEnabled && hasCellularPhone()) {
                menu.add(1, itemIx, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, itemIx, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, itemIx, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, itemIx, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] parentClasses = getResources().getStringArray(R.array.activity_000_classes);
        return parentClasses;
    }

    /**
     * The helper is asked with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // AudioService broadcast receiver. This is registered in onStart
    // and unregistered in onStop.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this playlist.
            boolean ok = isPlayingThisPlaylist();

            if (ok) {
                if ("net.mivorio.dev130378.app158040.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.STATE");
                    intent.getIntExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 0);

                    // Enum.valueOf throws for a name it does not know and for a null extra, so
                    // STATE must carry a PlaybackState name.
                    AudioService.PlaybackState state =  AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing shows the new title, shows the pause button and resets the
                        // progress to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;

                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // A stop clears the title, unless the title already reads no_track.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            updateNowPlayingUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        // While paused the play button returns and the time label blinks.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;

                        default:
                            break;
                    }
                    // The current track's cache state follows the player.
                    startCacheSync();

                    // Rows show the play state, so every state change redraws the list.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();

                } else if ("net.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Without a seek bar only the time text follows the position; a missing
                        // extra counts as position 0.
                        int position = intent.getIntExtra("net.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(position);
                        setTimeText(TimeFormat.format(position));
                    } else {
                        int position = intent.getIntExtra("net.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormat.format(position));
                    }
                } else if ("net.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. While the service is stopped, other text is
                    // blanked, unless the title already shows no_track.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            text = "";
                    }

                    setTrackTitle(text);
                } else if ("net.mivorio.dev130378.app158040.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // No feedback is shown for either result.
            if ("net.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev130378.app158040.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Radio83832_PlaylistManager broadcast receiver.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED both adopt the manager's playlist, with repeat set to OFF and the
         * current shuffle order. LOADED also saves the playlist and refreshes the now-playing bar.
         * NOT_LOADED falls back to expanding, and an ERROR_EXPANDING error hides the progress.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev130378.app158040.Radio83832.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist is replaced. It is true when a service exists and
                // its playlist is either null or matches the old one. For example, a service that
                // plays another screen's list gives false, and that service is not handed the new
                // playlist.
                boolean matchingService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // getShuffleMode still reads the old playlist here, so the order survives the
                // swap.
                Playlist.PlaylistOrder playlistOrder = getShuffleMode();
                Playlist newPlaylist = Radio83832_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistOrder;

                    // By this point the playlist field already points at the new playlist, and
                    // mergePlaylist relies on that for its sameAs test.
                    mergePlaylist(playlist);
                    refreshList();
                    // Unlike EXPANDED, which asks the manager to save after expanding, LOADED
                    // saves the playlist here.
                    savePlaylist();

                    if (matchingService) {
                        // This playlist was being played by the audio service, so make the
                        // service use the new playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("net.mivorio.dev130378.app158040.Radio83832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved copy can be loaded, the playlist is built again by expanding.
                expandPlaylist();
            } else if ("net.mivorio.dev130378.app158040.Radio83832.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean matchingService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder playlistOrder = getShuffleMode();
                Playlist newPlaylist = Radio83832_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistOrder;

                    mergePlaylist(playlist);
                    refreshList();

                    if (matchingService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The progress is hidden even when the manager returns no playlist.
                hideProgressIndicator();
            } else if ("net.mivorio.dev130378.app158040.Radio83832.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistManagerResultString = intent.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS");

                if (playlistManagerResultString != null) {
                    // valueOf throws for a status name outside PlaylistStatus.
                    PlaylistStatus playlistManagerResult = PlaylistStatus.valueOf(playlistManagerResultString);

                    switch (playlistManagerResult) {
                        case ERROR_EXPANDING:
                            hideProgressIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the audio service, carrying over the current
    // track and playback state when the service plays the same files.
    private void mergePlaylist(Playlist newPlaylist) {
        // Both the service and the new playlist must exist. When the service has no playlist, the
        // new one is set without any merging.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // If the service already holds this very playlist, only the play state is copied
                // across.
                if (!oldPlaylist.sameAs((Object) playlist)) {
                    // A service playlist over other files is left untouched, and the method
                    // returns before setPlaylist.
                    if (!oldPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The old index is kept if its item is the service's current item. Otherwise
                    // the current item is looked up in the new playlist, first as an item and then
                    // by its uri; -1 means it was not found.
                    int pos = oldPlaylist.getCurrentIndex();
                    if (pos == -1 || !AudioItem.areSame(oldPlaylist.getItem(pos), audioService.getCurrentItem())) {
                        AudioItem newItem = audioService.getCurrentItem();
                        if (newItem != null) {
                            pos = newPlaylist.indexOf(newItem);
                            if (pos == -1) pos = newPlaylist.indexOfUri(newItem.uri);
                        } else {
                            pos = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's current index
                    // as it is.
                    if (newPlaylist.isValidIndex(pos)) {
                        newPlaylist.setCurrentIndex(pos);
                    }
                }
                // Move play state to new playlist
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached both after a merge and when the service had no playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Applies the mode to the service and to this playlist, and stores its name in the shared
     * preference file. The menu paths pass null, and a null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }

        // commit writes synchronously, so the mode is stored before this method returns.
        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }

        // Only the indicator taps in onClick pass a message to show.
        if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }

    /**
     * Sets the order on this playlist and on the service's playlist, which may be the same object,
     * then stores the order's name. A null or empty message shows no toast.
     */
    private void setPlaylistMode(Playlist.PlaylistOrder newOrderMode, String toastMessage) {
        if (playlist != null) {
            playlist.order = newOrderMode;
        }
        // The service playlist is updated as well, because the service advances through its own
        // playlist.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.order = newOrderMode;
        }

        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newOrderMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }

    /**
     * Fills the dialog's fields from an item and its fetched info. Null info, or the
     * TrackInfo.empty() object (compared by reference), gives only the item's title and an empty
     * statistics row.
     */
    private void setTrackInfo(AudioItem item, TrackInfo trackInfo) {
        if (trackInfo != null && trackInfo != TrackInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            // A song title goes under the item title after two line separators, for example
            // "Station", a blank line, then "Song".
            if (trackInfo.getSongTitle().length() > 0) trackInfoTitle = item.title + newLine + newLine + trackInfo.getSongTitle();
            else trackInfoTitle = item.title;

            // Five lines: online or offline (online counts as any value other than 0), current and
            // unique listeners, peak listeners, maximum listeners and bitrate.
            trackInfoShoutcast = new StringBuilder()
                    .append(trackInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                    .append(newLine)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)))
                    .append(newLine)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)))
                    .append(newLine)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)))
                    .append(newLine)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are always empty, so onPrepareDialog hides those rows.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the service is playing this
     * playlist; for any other playlist, play shows even while the service plays.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean iShouldBePlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (iShouldBePlaying) playButton.setVisibility(View.GONE);
            else  playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (iShouldBePlaying) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True for a non-null uri that differs from the last stored value; a null uri always gives
     * false.
     */
    private boolean isNewBadTrackInfo(String lastSearchUrl) {
        return lastSearchUrl != null && !lastSearchUrl.equals(lastBadTrackInfoHtml);
    }

    /**
     * False without a bound cache service or with an empty url; otherwise it asks the cache
     * service for the path and checks that the file exists.
     */
    private boolean isCachedFileOnDisk(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getItemPath(url)).exists();
    }

    // Asks the user to allow writing system settings, which opens the system settings screen.
    // The result arrives in onActivityResult with request code 50.
    private void requestWriteSettingsPermission(final int settingsType, final int songId) {
        // The pending fields are set before the dialog is shown, so onActivityResult can resume
        // the request when the settings screen returns.
        pendingPermissionType = settingsType;
        pendingPermissionAction = songId;
        showConfirmDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int actionId) {
                        switch (actionId) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri opens the write-settings page for this app
                                // itself.
                                intent.setData(Uri.parse("package:net.mivorio.dev130378.app158040"));
                                startActivityForResult(intent, 50);
                                break;
                            // The negative button clears the pending request; a cancel clears it
                            // through the cancel listener.
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionAction = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionAction = -1;
                    }
                });
    }

    // Requests the external storage permission needed to set a sound, or sets the
    // sound directly if it is already granted.
    private void requestStoragePermission(final int settingsType, final int songId) {
        // The fields are set first, because both the rationale dialog and
        // onRequestPermissionsResult read them later.
        pendingPermissionType = settingsType;
        pendingPermissionAction = songId;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // After an earlier refusal a rationale is shown first; OK asks for the permission with
            // the pending type as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(this.getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int actionId) {
                            switch (actionId) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    String[] mPermissions = new String[1];
                                    mPermissions[0] = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                    ActivityCompat.requestPermissions(Radio83832.this, mPermissions, pendingPermissionType);
                                    break;
                                default:
                                    pendingPermissionType = -1;
                                    pendingPermissionAction = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingPermissionAction = -1;
                        }
                    });
            } else {
                // Asked directly, with the sound's permission type as the request code.
                String[] mPermissions = new String[1];
                mPermissions[0] = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
                ActivityCompat.requestPermissions(Radio83832.this, mPermissions, settingsType);
            }
        } else {
            // Permission was already granted
            switch (settingsType) {
                case PERMISSION_RINGTONE:
                    setAsSound(songId, 1/*RingtoneManager.TYPE_RINGTONE*/);
                    break;
                case PERMISSION_NOTIFICATION:
                    setAsSound(songId, 2/*RingtoneManager.TYPE_NOTIFICATION*/);
                    break;
                case PERMISSION_ALARM:
                    setAsSound(songId, 4/*RingtoneManager.TYPE_ALARM*/);
                    break;
                default:
                    break;
            }
            // When the permission is already held, the sound is set at once, so nothing remains
            // pending.
            pendingPermissionType = -1;
            pendingPermissionAction = -1;
        }
    }

    /**
     * The same listener gets both the OK and the cancel button and tells them apart by which; a
     * back press or outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(final String dialogText, final DialogInterface.OnClickListener dialogClickListener, final DialogInterface.OnCancelListener dialogCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(dialogText)
                .setPositiveButton(android.R.string.ok, dialogClickListener)
                .setNegativeButton(android.R.string.cancel, dialogClickListener)
                .setOnCancelListener(dialogCancelListener)
                .create()
                .show();
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            // Created with empty text, then reused for every later message.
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
     * The pending fetch is cleared at once, but the dialog work is posted to the handler, so it
     * runs on the UI thread whichever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        pendingTrackTask = null;
        pendingTrackItem = null;

        // The waiting dialog is removed before the info dialog is shown, and the scroll offset is
        // reset, so a new result opens at the top.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                    setTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // The event label depends on whether the uri equals the last stored bad value.
                    if (isNewBadTrackInfo(item.uri)) {
                        Analytics.logMessage("Radio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.logMessage("Radio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * Write-settings access must be granted separately from API 23 (M) onward; on older versions
     * it counts as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Reports phone hardware from the phone type. Without a TelephonyManager it assumes there is a
     * phone.
     */
    private boolean hasCellularPhone() {
        boolean hasIt;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasIt = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            hasIt = true;
        }
        return hasIt;
    }

    /**
     * Shows a spinner in place of the refresh action. If the menu is not built yet,
     * progressVisible records the request for onCreateOptionsMenu.
     */
    private void showProgressIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressVisible = false;
        } else {
            // Show the progress once the options menu is created
            progressVisible = true;
        }
    }

    /**
     * Clears both the spinner and any pending request.
     */
    private void hideProgressIndicator() {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, (View)null);

        progressVisible = false;
    }

    /**
     * The blinker toggles the time label through the runnable given when it was built.
     */
    private void startBlinking() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    /**
     * The blinker is stopped only while the time view exists, and the label is left visible.
     */
    private void stopBlinking() {
        if (progressBlinker != null && timeCurrentView != null) {
            progressBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is looked up again if onStop dropped it.
     */
    private void resetProgress() {
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    // Update the track title, time and play/pause buttons from the service's state.
    private void updateNowPlayingUi() {
        // Nothing changes unless the service is playing this playlist.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is taken from the service only while the title view is not cached,
                // which is the case after onStop or playTrack has cleared it.
                if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormat.format(position));
                } else {
                    setTimeText("0:00");
                }
                // This starts the progress updater's once-a-second cycle while playing.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * True only when a service exists and its playlist refers to the same files as this one.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    // Set a track as ringtone, notification or alarm sound (RingtoneManager.TYPE_... value).
    private void setAsSound(int ix, int audioType) {
        // The checks run in order: external storage mounted, a playlist, a valid index, not a live
        // stream, and phone hardware for a ringtone. Each failure shows its own toast and nothing
        // is set.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(ix) ? playlist.getItem(ix) : null;
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(audioType)), Toast.LENGTH_LONG).show();
                    } else if (!hasCellularPhone() && audioType == 1 /*RingtoneManager.TYPE_RINGTONE*/) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService gets the item, the playlist folder and the sound
                        // type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_TYPE", audioType);
                        startService(intent);
                    }
                } else {
                    // error: could not get selected item
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                // error: no playlist
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // error: no external storage
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(audioType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Saves the first fully visible row and the playlist's state and index into the activity's own
     * preferences, which is not the file behind PREFS_FILENAME. Nothing is saved before the layout
     * manager exists.
     */
    private void savePlaybackPreferences() {
        int index;

        // Save the first visible list item and the player state in preferences.
        if (layoutManager != null) {
            // No fully visible row gives NO_POSITION, which is stored as 0.
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    // Save the audio player state and current track
                    if (playlist != null) {
                        // The playback state is stored by enum name, so it can be read back with
                        // valueOf.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved state still holds the
     * latest title.
     */
    private void setTrackTitle(final String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) trackTitleView.setText(text);
    }

    private void setTimeText(final String text) {
        // Set the current time in the now-playing bar.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) timeCurrentView.setText(text);
    }

    /**
     * Colours the buttons, the title and the time with a text colour. For -1 the colour is the
     * contrast colour of the toolbar theme's primary colour; any other value is used as given.
     */
    private void applyToolbarTheme(int color) {
        // A theme attribute that resolves to 0 keeps the previous text colour.
        if (color == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                textColor = ThemeUtils.getContrastColor(ThemeUtils.getColorPrimary(this, themeResId));
            }
        } else {
            textColor = color;
        }
        themedColor = textColor;
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            themedColor = ThemeUtils.getContrastColor(ThemeUtils.getColorPrimary(this, themeResId), textColor);
        }
        // The views are looked up each time, so controls inflated after onCreate are tinted as
        // well.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(textColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(textColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent;

        intent = new Intent("net.mivorio.dev130378.app158040.Radio83832.PlaylistManager.action.LOAD", null,
                this, Radio83832_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
        // The age goes in as milliseconds; the receiver handles PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED, and expands the playlist on the latter.
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    // Tell the service to play the selected track.
    private void playTrack(int trackIx) {
        // The playlist's index moves even when nothing can play, so the row is selected
        // regardless.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIx); // set the playlist index to this position
        }
        // The item comes from the adapter, so without an adapter, or with an index it cannot
        // resolve, nothing plays.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        final AudioItem clickItem = adapter != null ? (AudioItem) adapter.getItem(trackIx) : null;

        // A service must also exist. It gets this playlist and a play intent for the index.
        if (clickItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev130378.app158040.extra.TRACK_INDEX", trackIx);
            startService(intent);

            // Clearing the cached view makes updateNowPlayingUi take the new title from the
            // service.
            trackTitleView = null;

            // If the service was not bound, the play intent is also used to bind, and the
            // connection refreshes the UI when it arrives.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Maps the sound types 1, 2 and 4 to their names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int audioType) {
        String name;
        switch(audioType) {
            case 1/*RingtoneManager.TYPE_RINGTONE*/:
                name = getString(R.string.ringtone);
                break;
            case 2/*RingtoneManager.TYPE_NOTIFICATION*/:
                name = getString(R.string.notification_sound);
                break;
            case 4/*RingtoneManager.TYPE_ALARM*/:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + audioType);
        }
        return name;
    }

    /**
     * Gives the manager a playlist built from the resources, then starts the EXPAND action with
     * the resource ids and the file name. The spinner stays up until an EXPANDED broadcast or an
     * ERROR_EXPANDING error hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev130378.app158040.Radio83832.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio83832_PlaylistManager.class);

        // Same settings as the build in onCreate: automatic expansion, the current shuffle order
        // and repeat OFF.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.cacheKey = PLAYLIST_RES_NAME;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.order = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = this.getClass().getName();
        // The playlist passes to the manager through a static setter rather than through the
        // intent.
        Radio83832_PlaylistManager.setPlaylist(expander.build());

        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio83832_track_files);
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio83832_track_titles);
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio83832_track_descriptions);
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio83832_track_types);
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
        // The manager is asked to save after expanding, so the next load finds a fresh copy.
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Called last, after the intent has been sent.
        showProgressIndicator();
    }

    /**
     * The first call creates the adapter with this playlist and the cache service; later calls
     * only swap its playlist. Each call then scrolls to the saved row.
     */
    private void refreshList() {
        boolean isPlayingThisPlaylist;

        if (recyclerView != null) {
            // The adapter gets this activity as the context and as both listeners.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this,
                        this,
                        Radio83832.this,
                        playlist,
                        R.layout.audio_list_row_radio83832));
                ((AudioListAdapter) recyclerView.getAdapter()).setCache(audioCacheService);
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // Restore the first visible item from preferences.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // The row saved by savePlaybackPreferences; 0 if none has been saved.
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(index);
            }

            if (refreshPending && playlist != null && audioService != null) {
                isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or paused on another playlist.
                // For example, a service paused on this playlist is left paused.
                if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * The first source that exists wins: this playlist's order, then the service's order,
     * otherwise SEQUENTIAL.
     */
    private Playlist.PlaylistOrder getShuffleMode() {
        // The mode is taken from this playlist, then from the service, and defaults to
        // SEQUENTIAL.
        Playlist.PlaylistOrder mode = null;
        if (mode == null) {
            if (playlist != null)
                mode = playlist.order;
            else if (audioService != null)
                mode = audioService.getPlaylistOrder();
            else
                mode = Playlist.PlaylistOrder.SEQUENTIAL; // default
        }
        return mode;
    }

    /**
     * Hands the current playlist to the manager through the static setter, then asks it to save
     * under the shared file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev130378.app158040.Radio83832.PlaylistManager.action.SAVE", null, this, Radio83832_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
        // Set before startService, so the playlist is in place when the manager handles the
        // intent.
        Radio83832_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }
}
