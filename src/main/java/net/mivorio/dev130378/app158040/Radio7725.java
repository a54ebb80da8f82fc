/*
 * Shows one radio playlist in a RecyclerView with play, pause and stop controls, and hands
 * playback to AudioService while AudioCacheService tracks download and cache state for each row.
 * The playlist is either built directly from resource arrays or loaded and expanded by
 * Radio7725_PlaylistManager, whose broadcasts replace the playlist and pass it to the bound
 * service. Service broadcasts then drive the title, elapsed time, buttons and blinking, and
 * CacheStatusTask brings each row's cache state in line with the player. Services are bound and
 * receivers registered in onStart and released in onStop. Context menu groups pick track actions,
 * including a track info dialog filled by asynchronous tasks.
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

public class Radio7725 extends MivorioActivity
    implements View.OnClickListener, AudioListAdapter.ItemClickListener,AudioListAdapter.ContextMenuListener
{
    private static boolean keepFirstRun = true;
    /**
     * Static, so one helper serves every instance of this screen; isParentReachable asks it about
     * the "material" parent.
     */
    private static MivorioActivity.NavigationHelper activityHelper = new MivorioActivity.NavigationHelper();
    /**
     * Dialog ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog
     * each time showDialog is called.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO_PROGRESS = 3;
    private static final String TITLE = "Radio7725";
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, saved in
     * onSaveInstanceState, and compared with the no_track string by the stop handling.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; most methods check it
     * for null because playback controls can be used before the connection arrives.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private CacheStatusTask cacheStatusTask;
    private View trackInfoView;
    // Variables to store scroll position of track info dialog
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold what the info dialog shows; showTrackInfo fills them and
     * onPrepareDialog copies them into the views, and all of them survive a restart through the
     * saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched. It is non-null only while a fetch is pending, which
     * onCreate uses to skip the playlist update check after a restart.
     */
    AudioItem trackInfoItem;
    /**
     * Running info fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * Compared with an item's uri by isNewBadHtml to decide whether a live stream's info is
     * fetched; volatile because it may be read and written on different threads. It is carried
     * through the saved instance state.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that the manager service must expand;
     * decides whether playlists are loaded, saved and refreshed through Radio7725_PlaylistManager.
     */
    private boolean playlistExpandable;
    /**
     * One-shot request to start the first track; consumed by onServiceConnected or refreshList,
     * whichever has both a playlist and a service first.
     */
    private boolean doAutoPlay;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner should be shown once the refresh menu item exists;
     * onCreateOptionsMenu replays it.
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists only.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible, so onPrepareDialog fills it and
     * onCreate skips the playlist age check.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheSession cacheObserver;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means no theme chosen yet; onCreate fills in the default. The theme's name is used as the
     * share text fallback.
     */
    int listStyleTheme = -1;
    /**
     * Pending permission chain: the request code (1 ringtone, 2 notification, 3 alarm) and the
     * list position survive the confirm dialogs, the settings screen and the permission prompt. -1
     * in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    /**
     * Filled in onStart from the default play mode preference.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so a new message replaces the text of the last one.
     */
    private Toast statusToast = null;
    /**
     * Replaced in applyToolbarTheme before any view is tinted; controlTintColor starts from the
     * same value.
     */
    private int controlColor = -536870913;
    private int controlTintColor = -536870913;
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Visibility phase of the blinking time text; flipped by each delayedHider run.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run there
     * and may touch views and dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read in onCreate.
     */
    private int displayRotation = -1;

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static helper with the "material" key.
        return activityHelper.isReachable(this, "material");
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // mark again.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Receives the AudioService instance and reconciles its playlist with this screen's playlist;
     * nothing playback related works until this connects.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The service is reached through the binder's serviceRef, and the checks below allow
            // for it being null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updateNowPlaying();
            // Starts the blinking time display when the service is paused on this playlist. Playing
            // or stopped states leave it to the broadcast receiver.
            if (audioService != null
                    && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (delayedHider != null) {
                    delayedHider.start();
                }
            }
            // An empty service gets this playlist; a service already holding a matching playlist
            // keeps its own instance, which this screen and the adapter then share so the current
            // index and state agree. A service playing some other playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Auto play fires here at most once, because the flag is cleared after the first
                // track is started.
                if (doAutoPlay) {
                    playTrack(0);
                    doAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    /**
     * Binds the cache service, whose index for this screen is loaded from its own file as soon as
     * it connects.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // AudioCacheServiceReceiver answers the LOADED broadcast by starting a cache sync, so
            // rows pick up saved and downloaded states after this load.
            audioCacheService.loadCache("Radio7725_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            // Dropping the observer together with the binding keeps it from outliving the
            // connection.
            cacheObserver = null;
        }
    };

    /**
     * Background pass that brings each row's cache state in line with reality and returns a
     * Boolean telling whether anything changed. It reads the activity's fields through radio, so
     * radio must be set before execute, as startCacheSync does.
     */
    final class CacheStatusTask extends AsyncTask
    {
        Radio7725 radio;

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean changed = false;
            // Without a playlist or a bound cache service there is nothing to compare, so the
            // result is "unchanged".
            if (radio.playlist == null) return new Boolean(changed);
            if (radio.audioCacheService == null) return new Boolean(changed);

            // Both settings are read once per pass, so a change during the pass takes effect on
            // the next sync.
            boolean persistentCache = CacheSettings.isCacheEnabled();
            boolean queueDownloads = CacheSettings.isAutoDownloadEnabled();
            if (radio.audioService != null) {
                // isPlaying means the service holds a playlist matching this one, not that audio
                // is currently audible.
                boolean isPlaying = radio.playlist.matches(radio.audioService.getPlaylist());
                // The empty item stands in when this playlist is not the service's, so isSameAs
                // finds no current item in the loop.
                AudioItem currentItem = AudioItem.empty();
                if (isPlaying) {
                    currentItem = radio.audioService.getCurrentItem();
                }
                int count = radio.playlist.size();
                for (int i = 0; i < count; i++) {
                    // Cancellation is checked per item, so a replacing sync started by
                    // startCacheSync stops this one between items.
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = radio.playlist.getItem(i);
                    if (item == null) continue;
                    String uri = item.uri;
                    boolean isCurrentItem = item.isSameAs(currentItem);
                    if (radio.audioCacheService.hasItem(uri)) {
                        CacheItem cacheItem = radio.audioCacheService.getItem(uri);
                        // A saved flag survives only while the persistent cache is on and the file
                        // at the item's cache path still exists. With the cache disabled, every
                        // saved item is unmarked and the pass reports a change.
                        if (cacheItem.saved) {
                            boolean exists = persistentCache
                                    && radio.audioCacheService != null
                                    && uri != null
                                    && uri.length() > 0
                                    && new File(radio.audioCacheService.getItemPath(uri)).exists();
                            if (!exists) {
                                radio.audioCacheService.setItemSaved(uri, false);
                                changed = true;
                            }
                        }
                        CacheItem.CacheState cacheState = cacheItem.state;
                        // Queued items start downloading only with auto download on, and live
                        // sources are skipped because they cannot be stored.
                        if (queueDownloads
                                && cacheState == CacheItem.CacheState.QUEUED)
                        {
                            if (item.isDownloadable()
                                && !item.source.isLive())
                            {
                                radio.audioCacheService.download(item.uri, false, false);
                            }
                        } else if (cacheState == CacheItem.CacheState.PLAYING
                            || cacheState == CacheItem.CacheState.STREAMING)
                        {
                            if (!isPlaying || !isCurrentItem) {
                                radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }
                    // The current item's state is written from the service on every pass, and each
                    // such write counts as a change, so the list redraws whenever the current item
                    // is playing or paused.
                    if (isPlaying && isCurrentItem) {
                        if (radio.audioService.isPlaying()) {
                            if (radio.audioService.isStreaming()) {
                                radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                changed = true;
                            } else {
                                radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                changed = true;
                            }
                        } else if (radio.audioService.isPaused()) {
                            radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {
                // With no audio service there is no current item to track, so only the saved files
                // are checked.
                int count = radio.playlist.size();
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = radio.playlist.getItem(i);
                    if (item == null) continue;
                    String uri = item.uri;
                    if (radio.audioCacheService.hasItem(uri)) {
                        CacheItem cacheItem = radio.audioCacheService.getItem(uri);
                        if (cacheItem.saved) {
                            boolean exists = persistentCache
                                    && radio.audioCacheService != null
                                    && uri != null
                                    && uri.length() > 0
                                    && new File(radio.audioCacheService.getItemPath(uri)).exists();
                            if (!exists) {
                                radio.audioCacheService.setItemSaved(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected void onCancelled()
        {
        }

        /**
         * Runs on the main thread; a cancelled pass leaves the list alone, and a changed one
         * redraws every row.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            boolean changed = false;
            Boolean changedResult = (Boolean) result;
            changed = changedResult;
            if (isCancelled()) {
                return;
            }
            if (changed && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /** Starts a cache sync in place of one that still runs. */
    private void startCacheSync()
    {
        if (cacheStatusTask != null) {
            // Cancelling with interruption lets the old pass stop early; its result is ignored in
            // onPostExecute either way.
            cacheStatusTask.cancel(true);
        }
        cacheStatusTask = new CacheStatusTask();
        // radio must be set before execute because doInBackground reads the playlist and services
        // through it.
        cacheStatusTask.radio = this;
        cacheStatusTask.execute();
    }

    /**
     * Updates the controls from AudioService broadcasts. Every broadcast is ignored unless the
     * service holds a playlist matching this screen's, so another screen's playback never changes
     * these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("net.mivorio.dev130378.app158040.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.STATE");
                intent.getIntExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 0);
                // The state extra must be the name of a PlaybackState constant; Enum.valueOf
                // throws for an unknown name and for a missing extra.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing already shows the pause button, and the time resets to 0:00
                        // until position broadcasts arrive.
                        updatePlayPauseButtons(true);
                        // While preparing or playing the time is shown steadily. Stopping
                        // delayedHider here ends its blink cycle.
                        if (delayedHider != null && timeCurrentView != null) {
                            delayedHider.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (delayedHider != null && timeCurrentView != null) {
                            delayedHider.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (delayedHider != null) {
                            delayedHider.start();
                        }
                        break;
                    case Stopped:
                        // onStop clears seekBar, so the Stopped state looks it up again before
                        // resetting it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (delayedHider != null && timeCurrentView != null) {
                            delayedHider.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // After a stop the title is blanked, except when it already shows the
                        // no_track text, which stays.
                        if (statusText != null
                                && !statusText.equals(Radio7725.this.getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // The current track's cache state follows the player.
                startCacheSync();
                // Redraws all rows so their play state icons follow the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED".equals(action)) {
                // The time text follows the position in both branches; the seek bar moves only
                // when it could be found.
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormat.format(position));
                } else {
                    int position = intent.getIntExtra("net.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormat.format(position));
                }
            } else if ("net.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. While the service is stopped, any
                // other text is blanked unless the title already shows something other than
                // no_track, in which case "" is shown.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = Radio7725.this.getString(R.string.no_track);
                }
                else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(Radio7725.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if ("net.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev130378.app158040.broadcast.ERROR".equals(action)) {
                // A missing message leaves the current title in place.
                String errorMessage = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The rows show the cache state of their items, so each change of the cache redraws them.
            AudioListAdapter adapter = (recyclerView != null) ? (AudioListAdapter) recyclerView.getAdapter() : null;
            if (adapter != null) {
                // The adapter gets the service again each time, so it reads the current cache even
                // when it was created before the cache service connected.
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
                    playTrack(position);
                }
            }
        }
    }

    /**
     * Applies the results of Radio7725_PlaylistManager's load, expand, save and error broadcasts
     * to this screen.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("net.mivorio.dev130378.app158040.Radio7725.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced: the service is updated
                // below only if it had no playlist or was holding this screen's playlist.
                boolean syncRequired = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist)));
                // A loaded playlist always starts with repeat off and keeps the current shuffle
                // order.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder order = getPlaylistOrder();
                Playlist newPlaylist = Radio7725_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    // The service's current track is carried into the new playlist first, then the
                    // list is redrawn and the loaded playlist is written back through the manager.
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (syncRequired) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // As in onServiceConnected, a service paused on this playlist restarts the
                    // blinking time.
                    if (audioService != null
                            && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (delayedHider != null) {
                            delayedHider.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev130378.app158040.Radio7725.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing stored could be loaded, so the playlist is built again from the resource
                // arrays.
                expandPlaylist();
            } else if ("net.mivorio.dev130378.app158040.Radio7725.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as for a loaded playlist, except the result is not saved here,
                // because expandPlaylist asks the manager to save after expanding; the refresh
                // spinner stops either way.
                boolean syncRequired = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder order = getPlaylistOrder();
                Playlist newPlaylist = Radio7725_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (syncRequired) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshProgress();
            } else if ("net.mivorio.dev130378.app158040.Radio7725.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev130378.app158040.Radio7725.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must name a PlaylistStatus constant, or valueOf throws.
                    // Only an expansion error stops the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives the ringtone service's result broadcasts; neither action changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("net.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev130378.app158040.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // With no service playlist the new one is handed over directly. A service playlist that
        // does not match the new one is left alone and the method returns before setPlaylist.
        if (audioService != null && newPlaylist != null) {
            Playlist pl = audioService.getPlaylist();
            if (pl != null) {
                Playlist.prepare();
                if (!pl.sameAs(playlist)) {
                    if (!pl.matches(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept when it still points at the item the
                    // service is on; otherwise the item is looked up in the new playlist, first as
                    // an item and then by uri. Example: the service plays item X at index 4 but
                    // the new list has X at 6, so index 6 becomes current.
                    int currentIndex = pl.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(pl.getItem(currentIndex), audioService.getCurrentItem())) {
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
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist takes on the service's playback state so the rows show it
                // correctly.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Scroll position, playback state and current track are stored whenever the screen pauses,
        // so refreshList can scroll back.
        savePlaylistState();
        retainedInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists are rechecked on restart: an expanded one is expanded again,
        // and a saved one is reloaded if older than 86,400,000 ms, that is 24 hours.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio7725_PlaylistManager.readStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The default play mode is read on every start, so a changed preference applies after
        // returning to the screen.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // serviceStartRequested stops a second bind while the first connection is still pending;
        // onStop resets both flags.
        if (!serviceBound) {
            if (!serviceStartRequested) {
                serviceStartRequested = true;
                Intent i = new Intent("net.mivorio.dev130378.app158040.audio.action.START", null, this, AudioService.class);
                i.putExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
                bindService(i, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
        // The cache service is bound while the screen shows; it loads the screen's cache index.
        bindService(new Intent("net.mivorio.dev130378.app158040.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        // Each receiver is registered only when not already held and is unregistered and cleared
        // in onStop, so registrations stay paired across start and stop.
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev130378.app158040.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev130378.app158040.Radio7725.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev130378.app158040.Radio7725.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev130378.app158040.Radio7725.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev130378.app158040.Radio7725.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev130378.app158040.Radio7725.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Runs before the service connection arrives on a fresh start, in which case it does
        // nothing and onServiceConnected updates the controls instead.
        updateNowPlaying();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable) {
            if (!Radio7725_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // The sync task reads the services, so it is cancelled before they are unbound.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            // Clearing the start request lets the next onStart bind again.
            serviceStartRequested = false;
        }
        // The cache service is unbound without a check because onStart binds it on every start.
        unbindService(cacheServiceConnection);
        cacheBound = false;
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // The blinking stops with the screen; it starts again when the paused service reconnects.
        delayedHider.stop();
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
        // Cleared views are looked up again by their setters, and updateNowPlaying resets the
        // title only while trackTitleView is null.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Cancels a pending info fetch so it cannot show a dialog for a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            // A pending fetch is saved as its item; onCreate reads it back to know a fetch was
            // under way.
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read only while it shows, so onPrepareDialog can scroll
        // back after a restart.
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
        // The key holds refreshInProgress, which onCreate restores so the spinner returns once the
        // menu is created.
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        // -1 means no swatch color; the controls then keep their background, but the text color is
        // still applied.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    /**
     * Picks the control color: with textColor -1 it is the contrast of the toolbar theme's primary
     * color, otherwise the given color. The tint color is then the theme's contrast against that
     * control color. Only controlColor is applied to the play, pause and stop icons and the title
     * and time text.
     */
    private void applyToolbarTheme(int textColor)
    {
        if (textColor == -1) {
            int toolbar_theme_attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbar_theme_attr != 0) {
                int theme = ThemeUtils.getColorPrimary(this, toolbar_theme_attr);
                controlColor = ThemeUtils.getContrastColor(theme);
            }
        } else {
            controlColor = textColor;
        }
        controlTintColor = controlColor;
        int toolbar_theme_attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbar_theme_attr != 0) {
            int theme = ThemeUtils.getColorPrimary(this, toolbar_theme_attr);
            int tintColor = ThemeUtils.getContrastColor(theme, controlColor);
            controlTintColor = tintColor;
        }
        /*
         * Icon and text color for styling inside the app
         */
        ImageView play_view = (ImageView) findViewById(R.id.play);
        if (play_view != null) {
            play_view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause_view = (ImageView) findViewById(R.id.pause);
        if (pause_view != null) {
            pause_view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title_view = (TextView) findViewById(R.id.track_title);
        if (title_view != null) {
            title_view.setTextColor(controlColor);
        }
        TextView time_view = (TextView) findViewById(R.id.time_current);
        if (time_view != null) {
            time_view.setTextColor(controlColor);
        }
        ImageView stop_view = (ImageView) findViewById(R.id.stop);
        if (stop_view != null) {
            stop_view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephony = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only a reported phone type of
        // PHONE_TYPE_NONE means none.
        boolean hasTelephony = telephony == null
                || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasTelephony;
    }

    /**
     * Starts SetRingtoneService for the item at position after checking, in order, that external
     * storage is mounted, that a playlist and item exist, that the item is not a live stream, and
     * that a ringtone is only set on a device with telephony. Every failure ends in a toast.
     */
    private void setRingtoneFromItem(int position, int ringtoneType)
    {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            } else {
                item = null;
            }
            if (item != null) {
                if (item.source.isLive()) {
                    Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                } else if (!hasTelephony()
                        && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    // The service gets the item, the playlist's folder and the ringtone type; its
                    // result comes back through SetRingtoneReceiver.
                    Intent i = new Intent(this, SetRingtoneService.class);
                    i.putExtra("net.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_ITEM", item);
                    i.putExtra("net.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    i.putExtra("net.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(i);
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
    }

    /**
     * Makes position current and asks the service to play it. When the adapter or the service is
     * missing, only the playlist's current index changes.
     */
    private void playTrack(int position)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            // The service receives this playlist before the play intent so the track index refers
            // to this list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getActionPlay(),
                    null,
                    this,
                    audioService.getClass());
            playIntent.putExtra("net.mivorio.dev130378.app158040.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Clearing the view reference lets updateNowPlaying set the title again.
            trackTitleView = null;
            // If the service is not bound yet, the same play intent is used to bind;
            // onServiceConnected then updates the controls.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Refreshes title, time and buttons from the service, but only when it holds this playlist.
     * The title is only set while trackTitleView is null, and a position of -1 shows 0:00.
     */
    private void updateNowPlaying()
    {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormat.format(pos));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Starts the once a second position updater when the service is playing.
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Handles the player controls; play, pause and stop go to the service as intents, and nothing
     * happens for them before the service connects.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getActionPlay(),
                        null,
                        this,
                        audioService.getClass());
                // Plays from the playlist's current index, or from 0 when there is no playlist.
                playIntent.putExtra("net.mivorio.dev130378.app158040.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                playIntent.putExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                Analytics.logEvent("Radio", "Play", TITLE);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getActionPause(),
                        null,
                        this,
                        audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getActionStop(),
                        null,
                        this,
                        audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.prev) {
            // While the service plays this playlist, prev and next go to it as rewind and skip;
            // otherwise only the playlist's current index moves and the rows redraw.
            if (isPlayingThisPlaylist()) {
                Intent i = new Intent(audioService.getActionRewind(),
                        null,
                        this,
                        audioService.getClass());
                startService(i);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent i = new Intent(audioService.getActionSkip(),
                        null,
                        this,
                        audioService.getClass());
                startService(i);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, and each change is shown as a toast.
            if (getPlaylistOrder() == Playlist.PlaylistOrder.SEQUENTIAL) {
                setPlaylistOrder(Playlist.PlaylistOrder.SHUFFLE,getString(R.string.audio_shuffle_is_on));
            } else  {
                setPlaylistOrder(Playlist.PlaylistOrder.SEQUENTIAL,getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode
            // starts from OFF.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    // Blinks the elapsed time while playback is paused
    private Blinker delayedHider = new Blinker(new Runnable() {
        // Each run flips the time text's visibility; with blinkOn false the text is hidden and the
        // next run shows it again.
        public void run()
        {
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
    /**
     * Moves the seek bar and time text to the service's position and reposts itself 1000 ms later
     * while the service is playing, so the updates stop by themselves once playback ends.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run()
        {
            if (audioService == null) {
                return;
            }
            // The seek bar is looked up again after a restart, as the Stopped state does.
            if (seekBar == null) {
                seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormat.format(pos));
                } else {
                    // A position of -1 still reaches setProgress, which clamps it to the bar's
                    // minimum of 0.
                    seekBar.setProgress(pos);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormat.format(pos));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Without a seek bar the updater is reposted on the time view.
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Applies the order to both this screen's playlist and the service's, then stores the order's
     * name under PLAYLIST_MODE. A null or empty message, as used by the options menu, shows no
     * toast.
     */
    private void setPlaylistOrder(Playlist.PlaylistOrder order, String message)
    {
        if (playlist != null) {
            playlist.order = order;
        }
        Playlist pl = audioService != null ? audioService.getPlaylist() : null;
        if (pl != null) {
            pl.order = order;
        }
        // Save in shared preferences
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev130378.app158040.AudioActivity",MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",order.name());
                // commit writes synchronously, so the order is stored before the method returns.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the service and the playlist and stores its name under REPEAT_MODE in the
     * same preferences file as the order.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev130378.app158040.AudioActivity",MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private boolean canWriteSettings()
    {
        // From API 23 writing system settings needs a separate grant from the user; on older
        // versions the check passes.
        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.System.canWrite(this)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Result of the storage permission request. Codes 1, 2 and 3 set a ringtone, notification or
     * alarm sound for the stored position when granted; every code clears the pending request
     * afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the code used when opening the write settings screen. That screen returns no
        // useful result, so the grant is checked again here and the chain continues with the
        // storage permission.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1
                        && pendingRequestArg != -1) {
                    requestStoragePermission(pendingRequestCode, pendingRequestArg);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks the user to allow writing system settings. The request is kept in the pending fields so
     * onActivityResult can continue it; declining or cancelling the dialog drops it.
     */
    private void requestWriteSettingsPermission(int requestCode, int arg)
    {
        pendingRequestCode = requestCode;
        pendingRequestArg = arg;
        showConfirmDialog(
                this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int whichButton)
                    {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The settings screen is opened for this app's own package.
                                intent.setData(Uri.parse("package:net.mivorio.dev130378.app158040"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
    }

    /**
     * Acts on the request at once when storage access is already granted. Otherwise it asks for
     * the permission, with a rationale dialog first when Android advises one, and returns; the
     * answer arrives in onRequestPermissionsResult, which uses the stored position.
     */
    private void requestStoragePermission(final int requestCode, int arg)
    {
        pendingRequestCode = requestCode;
        pendingRequestArg = arg;
        if (ContextCompat.checkSelfPermission(Radio7725.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio7725.this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int whichButton)
                            {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the pending code as it stands when the dialog
                                        // button is pressed.
                                        ActivityCompat.requestPermissions(Radio7725.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Radio7725.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            return;
        }

        switch (requestCode) {
            case 1:
                setRingtoneFromItem(arg, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromItem(arg, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromItem(arg, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // The request has been carried out, so nothing is left pending.
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Returns the label used in toasts for a ringtone type. Types other than notification, alarm
     * and ringtone throw IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType)
    {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        // The same click listener serves both buttons, so it tells them apart by the button
        // constant it receives.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The menu item id carries the list position and the group id carries the action, as added
        // in onCreateTrackMenu. An id of -1 is passed on to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        boolean handled = true;
        switch (item.getGroupId()) {
            // Groups 14 and 15 both play the track.
            case 14: {
                playTrack(position);
                Analytics.logEvent("Radio","Play", TITLE);
                break;
            }
            case 15: {
                playTrack(position);
                Analytics.logEvent("Radio","Play", TITLE);
                break;
            }
            // Pause and stop act only when the service holds this playlist and position is its
            // current track; for any other row nothing happens.
            case 16: {
                boolean isSameList = false;
                if (audioService != null && playlist != null) {
                    isSameList = playlist.matches(audioService.getPlaylist());
                    isSameList = isSameList && playlist.isCurrentIndex(position);
                }
                if (isSameList) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getActionPause(),
                            null,
                            this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }
            case 17: {
                boolean isSameList = false;
                if (audioService != null && playlist != null) {
                    isSameList = playlist.matches(audioService.getPlaylist());
                    isSameList = isSameList && playlist.isCurrentIndex(position);
                }
                if (isSameList) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getActionStop(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            // Resets a track's saved progress to 0. For the service's current track, playback is
            // reset as well; for other rows only the cache progress is cleared, which requires the
            // cache service.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean doUpdate = false;
                    boolean isSameList = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isSameList) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        doUpdate = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            doUpdate = true;
                        }
                    }
                    if (doUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Downloads without playing. With the cache service bound it is called directly;
            // otherwise a DOWNLOAD intent starts it. Live and non-downloadable items are skipped.
            case 12: {
                Intent downloadIntent;
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 == null) {
                        break;
                    }
                    if (item2.isDownloadable()
                            && !item2.source.isLive())
                    {
                        if (audioCacheService != null) {
                            audioCacheService.download(item2.uri, false, false);
                        } else {
                            downloadIntent = new Intent("net.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", item2.uri);
                            downloadIntent.putExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            // Download and play: the autoplay flag makes the cache service broadcast DOWNLOADED
            // with AUTOPLAY, which AudioCacheServiceReceiver turns into playTrack.
            case 11: {
                Intent downloadIntent;
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 == null) {
                        break;
                    }
                    if (item2.isDownloadable()
                            && !item2.source.isLive())
                    {
                        if (audioCacheService != null) {
                            audioCacheService.download(item2.uri, false, true);
                        } else {
                            downloadIntent = new Intent("net.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", item2.uri);
                            downloadIntent.putExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }
                        Analytics.logEvent("Radio","Play", TITLE);
                    }
                }
            }
            break;
            // Cancelling a download needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 == null) {
                            break;
                        }
                        audioCacheService.cancelDownload(item2.uri);
                    }
                }
                break;
            // Deletes the cached file, directly or through a DELETE intent when the service is not
            // bound.
            case 19: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 == null) {
                        break;
                    }
                    if (audioCacheService != null) {
                        audioCacheService.deleteItem(item2.uri);
                    } else {
                        Intent deleteIntent = new Intent("net.mivorio.dev130378.app158040.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        deleteIntent.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", item2.uri);
                        startService(deleteIntent);
                    }
                }
                break;
            }
            // Ringtone, notification and alarm actions go through the write settings grant first,
            // then the storage permission, before setRingtoneFromItem runs.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 4: {
                Intent intent = null;
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // describeItem wraps the text in the listening_to string; the theme
                            // name text is used if the result is empty.
                            String text = describeItem(audioItem);
                            if (text.length() == 0) {
                                text = getString(
                                        R.string.listening_to, ThemeColors.getName(this, listStyleTheme));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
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
                }
                if (intent != null) {
                    startActivity(intent);
                }
                break;
            }
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 == null) {
                        break;
                    }
                    item2.source.isLive();
                    // The item is kept for onPrepareDialog, which starts the fetch when the
                    // progress dialog is shown.
                    trackInfoItem = item2;
                    showDialog(DIALOG_GETTING_TRACK_INFO_PROGRESS);
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Builds a row's context menu: the group id is the action and the item id is the row position,
     * which onContextItemSelected reads back. Items exist only for a valid index, track info only
     * when the item exists, and a ringtone only on devices with telephony.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int index)
    {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed) {
                    if (hasTelephony()) {
                        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationAllowed) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Uses Playlist.matches rather than identity, so a loaded copy of the same playlist still
     * counts as this screen's.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean result = false;
        if (audioService != null && playlist != null) {
            Playlist imbuedPlaylist = audioService.getPlaylist();
            result = playlist.matches(imbuedPlaylist);
        }
        return result;
    }

    private void savePlaylistState()
    {
        if (layoutManager != null) {
            // -1 means no row is fully visible, which is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            // getPreferences(0) is private to this activity, and refreshList reads listIndex back
            // from it.
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Order lookup falls back from this playlist to the service's playlist order, then to
     * SEQUENTIAL.
     */
    private Playlist.PlaylistOrder getPlaylistOrder()
    {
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

    private void refreshList()
    {
        if (recyclerView != null) {
            // The first call creates the adapter with this activity as its three listeners and
            // hands it the cache service; later calls only swap the playlist so scroll state
            // stays.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_radio7725));
                ((AudioListAdapter) recyclerView.getAdapter()).setCache(audioCacheService);
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences pref = getPreferences(0);
            if (pref != null) {
                int index = pref.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            // Auto play starts track 0 when the service is stopped, or paused on another playlist.
            // The flag is cleared only once both playlist and service exist, so without a service
            // onServiceConnected handles it.
            if (doAutoPlay) {
                boolean start = false;
                if (playlist != null && audioService != null) {
                    Playlist imbuedPlaylist = audioService.getPlaylist();
                    boolean isSameList = playlist.matches(imbuedPlaylist);
                    if (audioService.isStopped()) {
                        start = true;
                    } else if (audioService.isPaused() && !isSameList)
                    {
                        start = true;
                    }
                    if (start) {
                        playTrack(0);
                    }
                    doAutoPlay = false;
                }
            }
        }
    }

    /**
     * Asks Radio7725_PlaylistManager to build the playlist from the track resource arrays and save
     * the result to the playlist file. The empty playlist from the expander is handed over through
     * setCurrentPlaylist; the result arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("net.mivorio.dev130378.app158040.Radio7725.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio7725_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.cacheKey = "Radio7725/radio_playlist_158040_130378_7725";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.order = getPlaylistOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = getClass().getName();
        // This local playlist hides the field, so this screen's playlist stays unchanged until the
        // expanded result arrives.
        Playlist playlist = builder.build();
        Radio7725_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID", R.array.Radio7725_track_files);
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio7725_track_titles);
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio7725_track_descriptions);
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio7725_track_types);
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio7725_playlist.json");
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("net.mivorio.dev130378.app158040.Radio7725.PlaylistManager.action.SAVE", null,
                this, Radio7725_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio7725_playlist.json");
        // The intent carries only the file name; the playlist itself is handed over through the
        // manager's static current playlist.
        Radio7725_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved playlist; maxAge is in milliseconds. The answer comes
     * back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to an expansion.
     */
    private void startPlaylistLoad(long maxAge)
    {
        Intent intent = new Intent("net.mivorio.dev130378.app158040.Radio7725.PlaylistManager.action.LOAD", null,
                this, Radio7725_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio7725_playlist.json");
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void startRefreshProgress()
    {
        // Before the options menu exists, the request is only remembered; onCreateOptionsMenu
        // calls back here once the item is found.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshInProgress = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio7725_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the id the inflated layout already has.
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each control button is looked up once and reports clicks to onClick.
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
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (listStyleTheme == -1) {
            listStyleTheme = ThemeColors.getDefault(this);
        }

        boolean isInfoEnroute = false;
        // Restores the info dialog and title state saved in onSaveInstanceState, so a rotation
        // keeps the dialog text and the refresh state.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            isInfoEnroute = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        doAutoPlay = false;
        // While the manager is loading or expanding, its broadcast delivers the playlist, so
        // nothing is started here.
        if (!Radio7725_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio7725_track_types, R.array.Radio7725_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long checkPeriod = 86400000L;
                // A 24 hour age limit normally applies; 0 is used while the info dialog is open or
                // a fetch is pending.
                if (showingTrackInfo) {
                    checkPeriod = 0; // Don't check for update when info dialog is open
                } else if (isInfoEnroute) {
                    checkPeriod = 0; // Don't check for update either when getting info
                }
                startPlaylistLoad(checkPeriod);
            } else {
                // A playlist that needs no expansion is built directly from the four resource
                // arrays and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.cacheKey = "Radio7725/radio_playlist_158040_130378_7725";
                Playlist.PlaylistExpander trackBuilder = builder.withResources(this,
                        R.array.Radio7725_track_files,
                        R.array.Radio7725_track_titles,
                        R.array.Radio7725_track_descriptions,
                        R.array.Radio7725_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.order = getPlaylistOrder();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.className = this.getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            // A fresh start learns from the arrays whether refreshing is possible; a restart keeps
            // the restored flags.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio7725_track_types, R.array.Radio7725_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The spinner is remembered, or shown, while the manager is still expanding.
            if (Radio7725_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Volume keys then change the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.showContentAd(this, contentAdLayout, AdConfig.Placement.CONTENT, false);
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyToolbarTheme(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is pinned to the toolbar with its icon; otherwise it is removed.
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists, and a spinner remembered before
        // the menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Builds the share text. A titled item gets its artist, album and year in brackets, then the
     * uri for remote items: title "Song", artist "A" and year "1999" give "Song (A, 1999)". An
     * untitled item falls back to its uri or "". The result is wrapped in the listening_to string.
     */
    private String describeItem(AudioItem audioItem)
    {
        String result = "";
        if (audioItem != null) {
            result = audioItem.title;
            if (result == null || result.length() <= 0) {
                result = "";
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    result = audioItem.uri;
                }
            } else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    result += " (";
                    if (hasArtist) {
                        result += artist;
                        if (hasAlbum) {
                            result += ", " + album;
                        }
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            result += album;
                            if (hasYear) {
                                result += ", " + year;
                            }
                        } else if (hasYear) {
                            result += year;
                        }
                    }
                    result += ")";
                }
                if (audioItem.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Both listeners clear the flag so the dialog is not shown again after a restart.
     */
    DialogInterface.OnCancelListener trackInfoCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialogInterface)
        {
            showingTrackInfo = false;
        }
    };
    DialogInterface.OnClickListener trackInfoClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int which)
        {
            showingTrackInfo = false;
        }
    };

    /**
     * Managed dialogs are created once per id until removed; their content is filled in
     * onPrepareDialog each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog result;
        switch (id) {
            case DIALOG_TRACK_INFO:
              trackInfoView = LayoutInflater.from(this).inflate(
                      R.layout.audio_track_info, null);
              result = new AlertDialog.Builder(this)
                  .setTitle(R.string.track_info_dialog_title)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, trackInfoClickListener)
                  .setOnCancelListener(trackInfoCancelListener)
                  .create();
                break;
            case DIALOG_GETTING_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                result = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog so it is
                // created again next time; this happens only when a fetch task exists.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO_PROGRESS);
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
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        switch (item.getItemId()) {
            // Shares what the service is playing: its now playing text unless it is the no_track
            // string, plus the uri of a remote item. Without a track the playlist's current item
            // is described, and the theme name is the last fallback.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            text = describeItem(audioItem);
                        }
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ThemeColors.getName(this, listStyleTheme));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                result = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getActionStop(),
                            null,
                            this,
                            audioService.getClass());
                    startService(i);
                }
                result = true;
                break;
            // Saves the scroll position first, then rebuilds the playlist from the resource
            // arrays.
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();
                Analytics.logEvent("Radio", "Refresh", TITLE);
                Analytics.logMessage("Radio", "Refresh", null);
                result = true;
                break;
            }
            // The shuffle items leave result false, so the item is passed on to the superclass
            // afterwards.
            case R.id.shuffle_mode_on:
                setPlaylistOrder(Playlist.PlaylistOrder.SHUFFLE,null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistOrder(Playlist.PlaylistOrder.SEQUENTIAL,null);
                break;
            // Repeat items apply only when a playlist exists; otherwise the superclass gets the
            // item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF,null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,null);
                    result = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                result = true;
                break;
            default:
                break;
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void showToast(String message)
    {
        // Empty messages show nothing.
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * The time view is looked up lazily, so calls before layout or after onStop still find it.
     */
    private void setTimeText(String s)
    {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(s);
        }
    }

    private void setTrackTitle(String title)
    {
        // statusText is updated even when the title view is missing, so saved state and the stop
        // handling see the latest text.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        TextView textView = trackTitleView;
        if (textView != null) {
            textView.setText(title);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Called by the adapter when a row is tapped; negative positions are ignored.
     */
    @Override
    public void onTrackPlay(int position) {
        if (position >= 0) {
            playTrack(position);
            Analytics.logEvent("Radio", "Play", TITLE);
        }
    }

    /**
     * Fills the info dialog's text from the item and optional stream info. The task references are
     * cleared first, and the dialog work is posted to the main thread handler, so it may be called
     * from a background task.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo streamInfo)
    {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO_PROGRESS);
                    String newLine = System.getProperty("line.separator");
                    // TrackInfo.empty() is compared by identity, as returned for skipped fetches.
                    // A non-empty stream title is placed under the item title after a blank line.
                    if (streamInfo != null && streamInfo != TrackInfo.empty()) {
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + newLine + newLine + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        trackInfoShoutcast =
                                (streamInfo.online != 0 ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) +
                                        newLine +
                                        getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)) +
                                        newLine +
                                        getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners)) +
                                        newLine +
                                        getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners)) +
                                        newLine +
                                        getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate));
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year stay empty here, so their sections are hidden, and
                    // the dialog opens at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // Analytics records whether this uri differed from lastBadHtml.
                    if (isNewBadHtml(audioItem.uri)) {
                        Analytics.logMessage("Radio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.logMessage("Radio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml; a null uri gives false.
     */
    private boolean isNewBadHtml(String uri)
    {
        boolean result = false;
        if (uri != null) {
            if (!uri.equals(lastBadHtml)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Shows the pause button only when ensureShow is true and the service holds this playlist;
     * otherwise the play button shows. For example, a Playing broadcast passes true and shows
     * pause, while Paused passes false and shows play.
     */
    void updatePlayPauseButtons(boolean ensureShow)
    {
        boolean playing = false;
        if (ensureShow && isPlayingThisPlaylist()) {
            playing = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section (artist, album, year, stream status, description) hides its
                // heading, line and text when empty and shows them otherwise.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleView != null) {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                titleView.setText(trackInfoTitle);
                            } else {
                                titleView.setText(getString(R.string.track_has_no_title));
                            }
                        }
                        View headerView = trackInfoView.findViewById(R.id.artist_heading);
                        View lineView = trackInfoView.findViewById(R.id.artist_line);
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                            if (headerView != null) {
                                headerView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        } else {
                            if (headerView != null) {
                                headerView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        headerView = trackInfoView.findViewById(R.id.album_heading);
                        lineView = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                            if (headerView != null) {
                                headerView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        } else {
                            if (headerView != null) {
                                headerView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        headerView = trackInfoView.findViewById(R.id.year_heading);
                        lineView = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                            if (headerView != null) {
                                headerView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        } else {
                            if (headerView != null) {
                                headerView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                            if (headerView != null) {
                                headerView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        } else {
                            if (headerView != null) {
                                headerView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        headerView = trackInfoView.findViewById(R.id.description_heading);
                        lineView = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                            if (headerView != null) {
                                headerView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        } else {
                            if (headerView != null) {
                                headerView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                // Only the description section restores the scroll offset, posted
                                // so it runs after the dialog's layout; without a description the
                                // dialog stays at the top.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        public void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
                break;
            // Starts the fetch each time the progress dialog is shown. Live streams use
            // PlaybackListener unless their uri equals lastBadHtml, in which case the dialog opens
            // at once with empty info. Assets use AssetInfoTask, and other items use
            // RemoteInfoTask.
            case DIALOG_GETTING_TRACK_INFO_PROGRESS:
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    boolean isStream = audioItem.source.isLive();
                    if (isStream) {
                        if (isNewBadHtml(audioItem.uri)) {
                            trackInfoItem = audioItem;
                            Radio7725PlayerListener taskListener = new Radio7725PlayerListener(this, audioItem);
                            PlaybackListener metaItemTask = new PlaybackListener(taskListener);
                            infoTask = metaItemTask;
                            metaItemTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, TrackInfo.empty());
                        }
                    } else {
                        trackInfoItem = audioItem;
                        Radio7725MetadataListener taskListener = new Radio7725MetadataListener(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(taskListener);
                            infoTask = assetTask;
                            try {
                                String uriText = audioItem.uri;
                                // A non-empty playlist folder prefixes the asset path: folder
                                // "audio" and uri "a.mp3" open "audio/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    uriText = folder + "/" + uriText;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uriText)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Radio7725TrackInfoErrorRunnable(this, audioItem));
                                }
                            }
                        } else {
                            RemoteInfoTask httpTask = new RemoteInfoTask(taskListener);
                            infoTask = httpTask;
                            httpTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Radio7725TrackInfoFailureRunnable(this));
                    }
                    Analytics.logMessage("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            default:
                break;
        }
    }
}
