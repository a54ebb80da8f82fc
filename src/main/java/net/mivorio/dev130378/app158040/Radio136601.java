/*
 * Shows one radio station's track list with play, pause and stop controls, and keeps that list in
 * step with a playback service and a download cache service. onStart binds AudioService and
 * AudioCacheService and registers broadcast receivers; onStop saves the playlist, unbinds both
 * services and unregisters the receivers. The playlist comes from Radio136601_PlaylistManager
 * through LOAD, EXPAND and SAVE intents, with results returned as broadcasts. The activity, the
 * list adapter, the playback service and the background CacheSyncTask all use the shared playlist
 * field. Context-menu actions for ringtone, notification and alarm sounds go through a
 * write-settings check and then a storage permission request, with the request kept in pendingType
 * and pendingIndex between the two. Track details are fetched by background tasks and shown in
 * dialogs whose contents survive recreation through the saved instance state.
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
 * Besides the control-button clicks, this class answers the list adapter's item-click and
 * context-menu callbacks; refreshList passes this activity to the adapter as both listeners.
 */
public class Radio136601 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Dialog ids for showDialog. GETTING_TRACK_INFO is a progress dialog whose onPrepareDialog
     * starts the fetch; TRACK_INFO shows the finished result from the trackInfo fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Context menu group ids. onContextItemSelected switches on the group id, and the item id
     * carries the list position. onCreateTrackMenu adds only the track info, ringtone,
     * notification, alarm and share groups; the other groups are still handled if a menu item
     * carries them.
     */
    private static final int CONTEXT_GROUP_SET_RINGTONE = 1;
    private static final int CONTEXT_GROUP_SET_NOTIFICATION = 2;
    private static final int CONTEXT_GROUP_SET_ALARM = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_GROUP_PLAY_FROM_CACHE = 11;
    private static final int CONTEXT_GROUP_ADD_TO_CACHE = 12;
    private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_GROUP_PLAY = 14;
    private static final int CONTEXT_GROUP_RESUME = 15;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_RESUME_FROM_BEGINNING = 18;
    private static final int CONTEXT_GROUP_DELETE_FILE = 19;
    /**
     * Request kinds kept in pendingType. They also serve as the runtime-permission request codes,
     * so onRequestPermissionsResult can switch on them directly. requestStoragePermissionAndSet
     * maps them to the RingtoneManager TYPE_ constants.
     */
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION_SOUND = 2;
    private static final int ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen started from
     * requestWriteSettingsPermission; onActivityResult uses it to resume a pending ringtone
     * request.
     */
    private static final int REQUEST_SYSTEM_SETTINGS_PERMISSION = 50;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private static boolean sEnabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent can be
     * reached for the "material" key.
     */
    private static MivorioActivity.NavigationHelper sThemeChecker = new MivorioActivity.NavigationHelper();
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent screens are read from a string-array resource, not listed in code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isParentReachable() {
        return sThemeChecker.isReachable(this, "material");
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
    /**
     * Background pass over the playlist that matches each item's cache entry against the files on
     * disk and against the player's current state. It returns whether any entry changed so
     * onPostExecute redraws the list only when needed. It reads the activity's fields from a
     * worker thread, and startCacheSync cancels any running pass before it starts a new one.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute. doInBackground dereferences it without a check, so
         * it must be assigned before the task runs.
         */
        Radio136601 activity;
        @Override
        protected final Object doInBackground(Object[] uris) {
            // Becomes true as soon as any cache entry's saved flag or state is changed, and is
            // returned as the task's result.
            boolean needRefresh = false;
            // Without a playlist or a bound cache service nothing is checked and the result is
            // false, so the list is not redrawn.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // When caching is disabled, checkFiles is false and the test below treats every
                // saved flag as stale. For example, saved=true with checkFiles=false gives
                // !(false) = true, so the item is marked unsaved.
                boolean checkFiles = CacheSettings.isCacheEnabled();
                boolean allowDownload = CacheSettings.isAutoDownloadEnabled();
                int count;
                // With a bound player the pass also works out which row the player is on; the else
                // branch only checks saved flags.
                if (activity.audioService != null) {
                    boolean thisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item is used so that
                    // isSameAs marks no row of this list as current.
                    AudioItem currentTrack = (thisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    count = activity.playlist.size();
                    // For each item, see if it has an entry in the AudioCacheService. Update the status if needed
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean current = item.isSameAs(currentTrack);
                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // With caching on, saved=true and the file present, the entry is
                                // kept. If the file was deleted, setItemSaved(false) runs and the
                                // list is redrawn.
                                if (cacheItem.saved && !(checkFiles && activity.cachedFileExists(uri))) {
                                    // Clear the saved flag unless the file is verified on disk.
                                    activity.audioCacheService.setItemSaved(uri, false);
                                    needRefresh = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Only QUEUED entries start a download here, and only when
                                // auto-download is on and the item is downloadable and not live.
                                // Other queued items stay queued.
                                if (allowDownload && status == CacheItem.CacheState.QUEUED) {
                                    AudioItem audioItem = item;
                                    if (audioItem.isDownloadable()) {
                                        if (!audioItem.source.isLive()) {
                                            // download it, but don't save it or play it.
                                            activity.audioCacheService.download(audioItem.uri, false, false);
                                        }
                                    }
                                }
                                else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    // Do we need to change it to some other state?
                                    if (!thisPlaylist || !current) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        needRefresh = true;
                                    }
                                }
                            }
                            // The current row then gets the state that matches the player:
                            // STREAMING or PLAYING while playing, PAUSED while paused. A stopped
                            // player leaves it as it is. This runs whether or not hasItem found an
                            // entry for the uri.
                            if (thisPlaylist && current) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        needRefresh = true;
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        needRefresh = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // No player is bound, so only the saved flags are checked against the disk,
                    // with the same rule as above.
                    count = activity.playlist.size();
                    // The files on the disk may have been deleted manually.  Update saved states if required.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.saved && !(checkFiles && activity.cachedFileExists(uri))) {
                                    // Clear the saved flag unless the file is verified on disk.
                                    activity.audioCacheService.setItemSaved(uri, false);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed because this raw AsyncTask returns Object; onPostExecute unboxes it.
            return new Boolean(needRefresh);
        }
        @Override
        final protected void onCancelled() { }
        @Override
        final protected void onPostExecute(Object result) {
            boolean needRefresh = ((Boolean)result).booleanValue();
            // Redraws only when this pass was not cancelled and something changed. Without the
            // recycler or its adapter there is nothing to redraw.
            if (!isCancelled() && needRefresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * -1 means no accent colour has been chosen yet, and onCreate then takes the theme default.
     * Its name is the fallback text when there is nothing else to share.
     */
    int accentColor = -1;
    /**
     * pendingType and pendingIndex hold a ringtone, notification or alarm request (-1 when none)
     * across the permission dialogs, the settings screen and the permission result callback.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * The list shown here. The adapter and CacheSyncTask read it, and after binding it may be
     * replaced by the service's own playlist object, so both then share one instance.
     */
    private Playlist playlist;
    private PlayerType playbackSource = PlayerType.STREAM;
    /**
     * serviceBound becomes true in onServiceConnected. serviceStarting stops onStart from binding
     * again while a bind is still pending. onStop resets both.
     */
    private boolean serviceBound;
    private boolean serviceStarting;
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private CacheSession taskHolder;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * One Toast is reused, so a quick series of mode changes replaces the text instead of queuing
     * several toasts.
     */
    private Toast toast = null;
    /**
     * Contents of the track info dialog. They are saved in onSaveInstanceState and restored in
     * onCreate so the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched; non-null while the progress dialog runs. It is
     * saved as "GettingTrackInfo" so the fetch can start again after recreation.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask infoTask;
    /**
     * A live item whose uri equals this value gets no network fetch; its dialog opens with empty
     * details. volatile makes a write from another thread visible here.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist is loaded, expanded and saved through Radio136601_PlaylistManager.
     * False when onCreate builds it directly from the resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * When true, the service connection or refreshList plays track 0 once and then clears the
     * flag.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity hands off a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    private int toolbarColor;
    /**
     * Replaced by applyToolbarColors, which onCreate calls before any of these colours are used.
     */
    private int textColor = -536870913;
    private int accentTextColor = -536870913;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was asked for before the menu item existed;
     * onCreateOptionsMenu applies it. It is also saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh action stays in the options menu; onCreateOptionsMenu removes it
     * otherwise.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; its OK button and cancel clear it. It decides
     * whether onPrepareDialog fills the dialog and whether the scroll offset is saved.
     */
    boolean showingTrackInfo;
    /**
     * These views are looked up on first use. onStop clears trackTitleView and seekBar so they are
     * looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * These flags decide both whether onCreateTrackMenu adds an entry and whether
     * onContextItemSelected acts on it.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Flipped on every blink tick, so the time text alternates between visible and invisible.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so runnables posted from the track-info callbacks run on the
     * thread that owns the activity's views.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; -1 when no display was returned.
     */
    private int rotation = -1;
    /**
     * The last text put in the track title, kept even when the view is missing so it can be saved
     * and shown again after recreation.
     */
    private String statusText;
    // Toggles the time display while playback is paused
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                // Each tick shows the time if it was hidden and hides it if it was shown. Stopping
                // the blinker does not restore visibility, so callers set VISIBLE themselves.
                blinkOn = !blinkOn;
            }
        }
    });
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls and the list, restores the dialog and refresh state, and then takes
        // one of three playlist paths depending on whether the manager is already loading.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio136601_activity_title);

        // The radio controls are inflated into the music_controls stub. setInflatedId(-1), which
        // is View.NO_ID, leaves the inflated layout's own id in place.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only if not already found and is wired to onClick, which tells
        // them apart by view id.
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

        // setHasFixedSize is used because the recycler's own size does not change when rows are
        // added or removed.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ThemeColors.getDefault(this);
        }
        boolean wasShowingTrackInfo = false;
        // Only on recreation. The keys match the ones written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a track-info fetch or dialog was active before recreation. It makes the
            // playlist load below ignore any cached copy.
            wasShowingTrackInfo = pendingTrackItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title text is shown again at once instead of waiting for the next service
            // broadcast.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        autoPlayPending = false;
        // Three cases. An expandable playlist that is not loading asks the manager to load it. A
        // plain playlist is built here and shown now. A load already running is left to finish,
        // and its broadcast delivers the playlist.
        boolean playlistLoading = Radio136601_PlaylistManager.isLoading(this);
        if (!playlistLoading) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio136601_track_types, R.array.Radio136601_track_files);
            if (playlistExpandable) {
                // Get the list of tracks on this station.
                needRefreshAction = true;
                // Sent as MAX_AGE_MILLISECS, so 86,400,000 ms gives 24 hours. It drops to 0 when
                // track info was showing, so the load does not use a cached copy.
                long useCacheSecs = 86400000L;  // 24 hrs
                if (showingTrackInfo || wasShowingTrackInfo) {
                    useCacheSecs = 0L;
                }
                loadPlaylist(useCacheSecs);
            }
            else {
                // The playlist is built synchronously from four resource arrays, with the same
                // cache key that expandPlaylist uses. For a fresh instance both playlist and
                // audioService are null, so getPlaylistMode returns SEQUENTIAL here.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.cacheKey = "Radio136601/radio_playlist_158040_130378_136601";
                expander = expander.withResources(this, R.array.Radio136601_track_files, R.array.Radio136601_track_titles,
                        R.array.Radio136601_track_descriptions, R.array.Radio136601_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.order = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.className = this.getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else {
            // Only on first creation; after recreation playlistExpandable and needRefreshAction
            // come from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio136601_track_types, R.array.Radio136601_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The menu may not exist yet, so showRefreshProgress may only record refreshSpinning
            // for onCreateOptionsMenu to apply.
            if (Radio136601_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.showContentAd(this, contentAdContainer, AdConfig.Placement.CONTENT, false);
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 means no colour has been chosen yet, so the toolbar theme's text colour is used.
        applyToolbarColors(-1);
    }
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        // The item id of each entry is the list position, which onContextItemSelected reads back
        // with getItemId. An invalid position gives a menu with no entries.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony; hasTelephony counts a device as having
            // telephony unless it reports PHONE_TYPE_NONE.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(CONTEXT_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(CONTEXT_GROUP_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(CONTEXT_GROUP_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(CONTEXT_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        // The item id is the row position set in onCreateTrackMenu; -1 is passed to the
        // superclass. Unknown groups also go to the superclass through the default case.
        int position = item.getItemId();
        if (position != -1) {
            // Process the context item
            switch (item.getGroupId()) {
                case CONTEXT_GROUP_SET_RINGTONE:
                    if (ringtoneAllowed) {
                        // On API 23 and later, write-settings access must be granted first.
                        // Without it the request is stored and resumed in onActivityResult; with
                        // it the storage permission step follows directly.
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(RINGTONE, position);
                        }
                        else {
                            requestWriteSettingsPermission(RINGTONE, position);
                        }
                    }
                    break;
                case CONTEXT_GROUP_SET_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(NOTIFICATION_SOUND, position);
                        }
                        else {
                            requestWriteSettingsPermission(NOTIFICATION_SOUND, position);
                        }
                    }
                    break;
                case CONTEXT_GROUP_SET_ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(ALARM_SOUND, position);
                        }
                        else {
                            requestWriteSettingsPermission(ALARM_SOUND, position);
                        }
                    }
                    break;
                case CONTEXT_GROUP_SHARE: {
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // The share text describes the chosen row. If it is empty, the
                                // accent colour's name goes into the listening_to text instead.
                                String info = describeTrack(audioItem);
                                if (info.length() == 0) {
                                    info = getString(R.string.listening_to, ThemeColors.getName(this, accentColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, info);
                            }
                            else {
                                // Shares nothing when the row or the playlist is missing; a toast
                                // explains why.
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                case CONTEXT_GROUP_PLAY:
                    // Play and Resume both go through playTrack, which hands the playlist to the
                    // service at this row.
                    playTrack(position);
                    Analytics.logEvent("Radio", "Play", "Radio136601");
                    break;
                case CONTEXT_GROUP_RESUME:
                    playTrack(position);
                    Analytics.logEvent("Radio", "Play", "Radio136601");
                    break;
                case CONTEXT_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            // The item is stored before showDialog because onPrepareDialog for the
                            // progress dialog reads pendingTrackItem to start the fetch.
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case CONTEXT_GROUP_PAUSE: {
                    // Pause acts only when the service plays this playlist and the row is its
                    // current track. Autoplay is turned off before the pause intent is sent.
                    boolean changePlaylist = false;
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.matches(servicePlaylist) && playlist.isCurrentIndex(position)) {
                            changePlaylist = true;
                        }
                    }
                    if (changePlaylist) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }
                case CONTEXT_GROUP_STOP: {
                    // Same checks as pause. The stop intent is sent only for the service's current
                    // row of this playlist.
                    boolean changePlaylist = false;
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.matches(servicePlaylist) && playlist.isCurrentIndex(position)) {
                            changePlaylist = true;
                        }
                    }
                    if (changePlaylist) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }
                case CONTEXT_GROUP_RESUME_FROM_BEGINNING: {
                    // For the service's current row, playback is reset and the stored progress set
                    // to 0. For any other row only the cache progress is zeroed. Both need a bound
                    // service, and the list is redrawn so the row shows 0.
                    boolean changed = false;
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean thisPlaylist = playlist.matches(servicePlaylist);
                        if (thisPlaylist && playlist.isCurrentIndex(position)) {
                            changed = true;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            changed = true;
                        }
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                case CONTEXT_GROUP_PLAY_FROM_CACHE: {
                    // Plays a downloadable, non-live row from the cache by downloading it with
                    // autoplay on. When the cache service is not bound, the same request goes as a
                    // DOWNLOAD intent with AUTOPLAY=true. AudioCacheServiceReceiver plays the row
                    // on the DOWNLOADED broadcast.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            Analytics.logEvent("Radio", "Play", "Radio136601");
                        }
                    }
                    break;
                }
                case CONTEXT_GROUP_ADD_TO_CACHE: {
                    // Same as play from cache but with autoplay off, so the file is only fetched
                    // into the cache.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_GROUP_CANCEL_DOWNLOAD: {
                    // A download can be cancelled only through a bound cache service; there is no
                    // intent fallback here.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case CONTEXT_GROUP_DELETE_FILE: {
                    // Deletes the cached file either directly or, when the cache service is not
                    // bound, with a DELETE intent carrying the row's uri.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("net.mivorio.dev130378.app158040.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default:
                    handled = super.onContextItemSelected(item);
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }
    private void setPlaylistMode(Playlist.PlaylistOrder mode, String toastText) {
        // The order is applied to both the local and the service playlist, so shuffle takes effect
        // whichever one is playing. It is then stored as PLAYLIST_MODE. commit writes
        // synchronously before the toast.
        if (playlist != null) {
            playlist.order = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.order = mode;
        }
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev130378.app158040.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }
    private void showToast(String text) {
        // Null or empty text is ignored. Otherwise the single reused Toast gets the new text.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }
    @Override
    protected void onToolbarSwatchReady(int title, int softText) {
        // title == -1 means no toolbar colour arrived, so the control bar keeps its background.
        // The text colours are reapplied either way.
        if (title != -1) {
            toolbarColor = title;
            LinearLayout bar = (LinearLayout) findViewById(R.id.music_controls);
            if (bar != null) {
                bar.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(softText);
    }
    private void applyToolbarColors(int softText) {
        // Picks the text colour: the contrast colour of the toolbar theme's primary colour when
        // softText is -1, otherwise softText. If the theme attribute is missing, textColor keeps
        // its earlier value.
        if (softText == -1) {
            // Use the default text colour of the toolbar theme
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                int themeBg = ThemeUtils.getColorPrimary(this, themeId);
                int defaultText = ThemeUtils.getContrastColor(themeBg);
                textColor = defaultText;
            }
        }
        else {
            textColor = softText;
        }
        accentTextColor = textColor;

        // accentTextColor starts equal to textColor and is then replaced by a contrast colour
        // computed against the theme background with textColor as input.
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            int themeBg = ThemeUtils.getColorPrimary(this, themeId);
            accentTextColor = ThemeUtils.getContrastColor(themeBg, textColor);
        }
        // The play, pause and stop icons are tinted with SRC_IN, so only their shapes take
        // textColor. The title and time texts use the same colour.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(textColor);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(textColor);
        }
        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Share is forced to show as an action with its icon. Refresh is kept only when
        // needRefreshAction is set, and its MenuItem is remembered so showRefreshProgress can swap
        // in the spinner. A spin requested earlier is applied now.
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
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Uses the superclass's three-argument overload with the inflater.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled stays false for the shuffle items, so after the mode change the superclass also
        // receives them. Repeat items count as handled only when a playlist exists.
        boolean handled = false;

        switch (item.getItemId()) {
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
            case R.id.refresh:
                // The scroll position is saved before the manager rebuilds the playlist. The
                // spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
                savePreferences();
                expandPlaylist();
                handled = true;
                Analytics.logEvent("Radio", "Refresh", "Radio136601");
                Analytics.logMessage("Radio", "Refresh", null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.share: {
                // Share text preference: the service's now-playing text, then a remote uri, then
                // the playlist's current row, then the accent colour's name. For example,
                // now-playing "Song A" on a remote item with uri U gives listening_to("Song A") +
                // " " + U.
                String info = "";
                boolean isPlaying = audioService != null && audioService.hasTrack();
                if (isPlaying) {
                    String title = audioService.getNowPlayingText();
                    // The no_track text counts as having no title, so it is not shared as a song
                    // name.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        info = getString(R.string.listening_to, title);
                    }
                    AudioItem serviceAudioItem = audioService.getCurrentItem();
                    if (serviceAudioItem != null && serviceAudioItem.isRemote()) {
                        if (info.length() > 0) {
                            info += " ";
                        }
                        info += serviceAudioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem serviceAudioItem = playlist.getCurrentItem();
                    info = describeTrack(serviceAudioItem);
                }
                if (info.length() == 0) {
                    info = getString(R.string.listening_to, ThemeColors.getName(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, info);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.goto_current_track:
                // This entry only shows a toast; it does not scroll the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Buttons are told apart by view id. Play, pause and stop need a bound service and do
        // nothing without one.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service and starts at the playlist's current
                    // index. Index 0 is used only when there is no playlist.
                    audioService.setPlaylist(playlist);
                    // Override the playing mode
                    audioService.playerType = 3;
                    final Intent playIntent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("net.mivorio.dev130378.app158040.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    Analytics.logEvent("Radio", "Play", "Radio136601");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, prev and next become service rewind and
                // skip. Otherwise only the local playlist's selection moves and the list is
                // redrawn.
                boolean thisPlaylist = isPlayingThisPlaylist();
                if (thisPlaylist) {
                    Intent skipIntent = new Intent(audioService.getActionRewind(), null, this, audioService.getClass());
                    startService(skipIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                boolean thisPlaylist = isPlayingThisPlaylist();
                if (thisPlaylist) {
                    Intent skipIntent = new Intent(audioService.getActionSkip(), null, this, audioService.getClass());
                    startService(skipIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The indicator flips between SEQUENTIAL and SHUFFLE based on the order
                // getPlaylistMode reports, and a toast shows the new state.
                if (getPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. A missing playlist or a null
                // mode counts as OFF, so the first tap gives ONE_TRACK.
                Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                }
            }
        }
    }
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // Applied to the service and the local playlist, then stored as REPEAT_MODE in the same
        // preferences file as PLAYLIST_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev130378.app158040.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }
    @Override
    protected void onDestroy() {
        // Cancels a running info fetch and drops the service reference; the services are unbound
        // in onStop.
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }
    @Override
    protected void onStart() {
        super.onStart();
        // The default play mode is read again on every start, so a change made on another screen
        // applies on return.
        playbackSource = PodcastPreferences.getDefaultPlayMode(this);

        // The player is bound only once; serviceStarting stops a second bind before
        // onServiceConnected sets serviceBound.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            // This intent is only used to bind. bindService does not deliver it to the service's
            // onStartCommand.
            Intent playIntent = new Intent("net.mivorio.dev130378.app158040.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
            bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound while the screen shows; it loads the screen's cache index.
        bindService(new Intent("net.mivorio.dev130378.app158040.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // Each receiver is registered only when its field is null, and onStop nulls the fields, so
        // a start without a matching stop does not register twice.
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
            IntentFilter filter = new IntentFilter("net.mivorio.dev130378.app158040.Radio136601.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev130378.app158040.Radio136601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev130378.app158040.Radio136601.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev130378.app158040.Radio136601.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev130378.app158040.Radio136601.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Does nothing until the player service is bound; onServiceConnected calls it again.
        syncPlaybackUi();
    }
    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving.
        if (playlistExpandable && !Radio136601_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // A running cache sync is cancelled because it would read the services that are unbound
        // next.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        // Matches the bind made on every onStart, so it runs without a flag check.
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
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cleared so the views are looked up again after a restart; syncPlaybackUi also uses a
        // null trackTitleView as its cue to reload the title from the service.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is written only while a fetch runs, so onCreate sees null otherwise.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read only while it is showing; otherwise the value
        // restored last is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    protected void onUserLeaveHint() {
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-built playlists are refreshed here. EXPANDED expands again; SAVED loads
        // with a 24-hour limit (86,400,000 ms). Other states change nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus state = Radio136601_PlaylistManager.getLoadState(this);
            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (state == PlaylistStatus.SAVED) {
                long maxAgeMillis = 60 * 60 * 24 * 1000L;      // 24 hours.
                loadPlaylist(maxAgeMillis);
            }
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and current track are saved whenever the screen loses focus, so
        // refreshList can scroll back to the same row.
        savePreferences();
        retainingInstance = false;
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is handing off a retained instance; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs each time the dialog is shown. It fills the title and shows each of the artist,
        // album, year, trackInfoShoutcast and description sections only when its text is
        // non-empty; empty sections are set to GONE.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    }
                    else {
                        // An empty or missing title shows track_has_no_title instead of a blank.
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // The saved scroll offset is restored only in the description branch, so a
                        // dialog without a description opens at the top.
                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            // Need to do this after dialog has been shown.
                            sv.post(new Runnable() {
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }

                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Preparing the progress dialog starts the fetch, so each
            // showDialog(DIALOG_GETTING_TRACK_INFO) starts one. Live items use a PlaybackListener
            // task, assets an AssetInfoTask and other items a RemoteInfoTask. Each task reports
            // back through a listener that holds this activity and the item.
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.source.isLive()) {
                    // A live item whose uri matches lastBadHtml skips the network and goes
                    // straight to showTrackInfo with an empty TrackInfo.
                    if (isDifferentFromLastBad(audioItem.uri)) {
                        pendingTrackItem = audioItem;
                        Radio136601PlayerListener listener = new Radio136601PlayerListener(this, audioItem);
                        TrackInfoTask t = new PlaybackListener(listener);
                        infoTask = t;
                        t.execute(new String[]{audioItem.uri});
                    }
                    else {
                        showTrackInfo(audioItem, TrackInfo.empty());
                    }
                }
                else {
                    pendingTrackItem = audioItem;
                    Radio136601MetadataListener listener = new Radio136601MetadataListener(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoTask t = new AssetInfoTask(listener);
                        infoTask = t;
                        try {
                            String filename = audioItem.uri;
                            String baseFolder = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder. For example, folder
                            // "audio" and uri "a.mp3" open "audio/a.mp3"; a null or empty folder
                            // opens the uri as given.
                            if (baseFolder != null && !"".equals(baseFolder)) {
                                filename = baseFolder + "/" + filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            t.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch state is cleared and an
                            // error runnable is posted instead of starting the task.
                            e.printStackTrace();
                            infoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Radio136601TrackInfoErrorRunnable(this, audioItem));
                            }
                        }
                    }
                    else {
                        RemoteInfoTask t = new RemoteInfoTask(listener);
                        infoTask = t;
                        t.execute(new String[]{audioItem.uri});
                    }
                }
            }
            else {
                // With no pending item there is nothing to fetch, so a failure runnable is posted
                // and the case is logged.
                if (handler != null) {
                    handler.post(new Radio136601TrackInfoFailureRunnable(this));
                }
                Analytics.logMessage("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }
    private boolean isDifferentFromLastBad(String current) {
        // False for a null uri and for a uri equal to lastBadHtml; true otherwise, including when
        // lastBadHtml is null.
        boolean differentFromLastBadHtml = current != null && !current.equals(lastBadHtml);
        return differentFromLastBadHtml;
    }
    @Override
    protected Dialog onCreateDialog(int id) {
        // TRACK_INFO inflates its content view and keeps it in trackInfoView, which
        // onPrepareDialog fills and onSaveInstanceState reads. Both OK and cancel clear
        // showingTrackInfo so the dialog is not restored later.
        Dialog result = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                result =  new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Cancelling the progress dialog stops the fetch and removes the dialog, so
                    // the next request builds a new one. This happens only while a task is
                    // running.
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                result = progressDialog;
            // The progress case falls through to here; result is already set, so the superclass is
            // asked only for unknown ids.
            default:
                if (result == null) {
                    result = super.onCreateDialog(id);
                }
                break;
        }
        return result;
    }

    private void loadPlaylist(long useCacheSecs) {
        // The limit is sent as MAX_AGE_MILLISECS. The manager answers with PLAYLIST_LOADED, or
        // PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist.
        Intent intent = new Intent("net.mivorio.dev130378.app158040.Radio136601.PlaylistManager.action.LOAD", null, this, Radio136601_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio136601_playlist.json");
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS", useCacheSecs);
        startService(intent);
    }
    private void expandPlaylist() {
        // Gives the manager, through its static setCurrentPlaylist, a playlist built with the same
        // cache key, order and repeat OFF as onCreate uses. It then sends the four resource ids
        // and asks for a save after expanding. The application context is used for the intent.
        Intent intent = new Intent("net.mivorio.dev130378.app158040.Radio136601.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio136601_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.cacheKey = "Radio136601/radio_playlist_158040_130378_136601";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.order = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = getClass().getName();
        Radio136601_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID", R.array.Radio136601_track_files);
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio136601_track_titles);
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio136601_track_descriptions);
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio136601_track_types);
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio136601_playlist.json");
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner shows until PLAYLIST_EXPANDED or an ERROR with status ERROR_EXPANDING hides
        // it.
        showRefreshProgress();
    }
    @Override
    public void onTrackPlay(int position) {
        // Negative positions from the adapter are ignored.
        if (position >= 0) {
            playTrack(position);
            Analytics.logEvent("Radio", "Play", "Radio136601");
        }
    }
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this screen's playlist, so
            // another station's playback does not change these controls.
            if (isPlayingThisPlaylist()) {
                if ("net.mivorio.dev130378.app158040.broadcast.STATE_CHANGED".equals(action)) {
                    // The service's state changed
                    String stateName = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.STATE");
                    intent.getIntExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 0);

                    // stateName must name a PlaybackState constant; valueOf throws for null or
                    // unknown names.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Stopped resets the seek bar and time, shows the play button, stops the
                        // blink with the time visible, and clears the title unless it already
                        // shows no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        break;
                        // Preparing shows the service's now-playing text and the pause button and
                        // resets progress to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            // Toggle the play / pause buttons
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        case Playing:
                            // Playing goes through syncPlaybackUi, which also starts the
                            // once-a-second progress updates.
                            syncPlaybackUi();
                            // Toggle the play / pause buttons
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            // Toggle the play / pause buttons
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // The current track's cache state follows the player.
                    startCacheSync();
                    // Every state change also starts a cache sync and redraws the rows, so their
                    // cache state follows the player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("net.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek bar may be gone after onStop, but the time text is still updated
                    // from SEEK_POSITION.
                    if (seekBar != null) {
                        int seekPos = intent.getIntExtra("net.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPos);
                        setTimeText(TimeFormat.format(seekPos));
                    }
                    else {
                        int seekPos = intent.getIntExtra("net.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormat.format(seekPos));
                    }
                } else if ("net.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. Non-empty text is blanked while the service is
                    // stopped and the title does not already show no_track, so a stopped player
                    // shows no stale song name.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    }
                    else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                } else if ("net.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("net.mivorio.dev130378.app158040.broadcast.ERROR".equals(action)) {
                    // A service error message replaces the track title; a null message leaves the
                    // title unchanged.
                    String msg = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        setTrackTitle(msg);
                    }
                }
            }
        }
    }
    private void setTrackTitle(String text) {
        // Recorded before the view check so the text is saved and shown again even when the view
        // is missing.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }
    private boolean isPlayingThisPlaylist() {
        // True only with a bound service, a playlist, and a playlist that matches the service's.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }
    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23; earlier versions need no runtime grant, so
        // true is returned.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    private void requestWriteSettingsPermission(int request, int position) {
        // The request is stored before the rationale dialog because the answer only arrives later
        // in onActivityResult. Cancel or the negative button clears it.
        pendingType = request;
        pendingIndex = position;
        // Show a dialog explaining the required permission and request it from the user, otherwise
        // don't try to set the ringtone.
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        };
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Opens the system write-settings screen for this app's own package.
                        permissionIntent.setData(Uri.parse("package:net.mivorio.dev130378.app158040"));
                        startActivityForResult(permissionIntent, REQUEST_SYSTEM_SETTINGS_PERMISSION);
                        // After returning from the settings screen we continue with requestStoragePermissionAndSet
                        // if the permission is granted.
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        };
        showPermissionRationale(message, onClick, onCancel);
    }
    private void requestStoragePermissionAndSet(int request, int position) {
        // Stores the request, then either carries it out at once when storage access is granted or
        // asks for the permission with the request kind as the request code. For example, RINGTONE
        // (1) returns in onRequestPermissionsResult as code 1, which calls
        // setRingtoneFor(pendingIndex, TYPE_RINGTONE).
        pendingType = request;
        pendingIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The user has denied storage permission before.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };
                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType equals request here, so the request code is the
                                // request kind, as in the direct request below.
                                ActivityCompat.requestPermissions(Radio136601.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                };
                showPermissionRationale(message, onClick, onCancel);
            }
            else {
                // Request the storage permission; the result arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(Radio136601.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request);
            }
        } else {
            // We already have permission.
            switch (request) {
                case RINGTONE:
                    setRingtoneFor(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND:
                    setRingtoneFor(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SOUND:
                    setRingtoneFor(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request is finished, so the pending values are cleared and a later callback
            // cannot repeat it.
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    private void showPermissionRationale(String message, DialogInterface.OnClickListener click, DialogInterface.OnCancelListener cancel) {
        // Both buttons share one click listener, which tells them apart by which; dismissing with
        // back goes to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, click)
                .setNegativeButton(android.R.string.cancel, click)
                .setOnCancelListener(cancel)
                .create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // pendingIndex still holds the row saved before the request. A denied or empty result sets
        // nothing, and the pending values are cleared in every case.
        switch (requestCode) {
            case RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // The grant is judged by canWriteSettings, not by resultCode, and the request resumes
            // only when both pending values are still set.
            case REQUEST_SYSTEM_SETTINGS_PERMISSION:
                boolean granted = canWriteSettings();
                if (granted) {
                    if (pendingType != -1 && pendingIndex != -1) {
                        requestStoragePermissionAndSet(pendingType, pendingIndex);
                    }
                }
                else {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    private void setRingtoneFor(int position, int type) {
        // Checks run in order: external storage mounted, a playlist, a valid row, not a live
        // stream, and telephony for ringtones. The first that fails shows its toast. Only then
        // does SetRingtoneService get the item, the playlist folder and the type.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("net.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_ITEM", audioItem);
                            setRingtoneIntent.putExtra("net.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("net.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_TYPE", type);
                            // Start the SetRingtoneService
                            startService(setRingtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }
    private String getTypeName(int type) {
        // Only the three RingtoneManager types used in this class are mapped; any other value
        // throws.
        String str;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                str = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                str = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                str = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return str;
    }
    private void playTrack(int index) {
        // The local playlist's current index is set before the service gets the playlist, so it
        // starts from the chosen row.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            // The item is read from the adapter, which must be an AudioListAdapter covering this
            // index. Nothing plays when the adapter has no item or no service reference exists.
            audioItem = (AudioItem) ((AudioListAdapter)adapter).getItem(index);
        }
        if (audioItem != null && audioService != null) {
            // Set the new playlist to be played by the AudioService
            audioService.setPlaylist(playlist);

            // Make sure the service is playing this type of audio.
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            final Intent playIntent = new Intent(audioService.getActionPlay(), null, Radio136601.this, audioService.getClass());
            playIntent.putExtra("net.mivorio.dev130378.app158040.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Cleared so the next syncPlaybackUi reloads the title from the service, since it sets
            // the title only when this view is null.
            trackTitleView = null;
            // After onStop the reference stays but the binding is gone, so the play intent is also
            // used to bind again; onServiceConnected then syncs the UI.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
            }
            else {
                syncPlaybackUi();
            }
        }
    }
    private Playlist.PlaylistOrder getPlaylistMode() {
        // Order comes from the local playlist first, then from the service, then SEQUENTIAL when
        // neither exists.
        Playlist.PlaylistOrder mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.order;
            }
            else if (audioService != null) {
                mode = audioService.getPlaylistOrder();
            }
            else {
                mode = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return mode;
    }
    private void savePreferences() {
        // The first fully visible row is saved (0 when there is none, for example in an empty
        // list), together with the playback state and current track. refreshList scrolls back to
        // listIndex.
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playbackState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo) {
        // Clears the fetch state right away, then posts the dialog work to the handler so the
        // dialogs change on the handler's thread.
        infoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String newline = System.getProperty("line.separator");
                    // A TrackInfo counts as empty only when it is the same object
                    // TrackInfo.empty() returns; only then is the extra text skipped.
                    if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                        if (trackInfo.getSongTitle().length() > 0) {
                            // With a song title, the dialog title is the item title, a blank line,
                            // then the song. For example "Station" and "Song" give
                            // "Station\n\nSong".
                            trackInfoTitle = audioItem.title + newline + newline + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        String online;
                        // Any non-zero online value counts as online. The block then adds the
                        // listener counts, peak, maximum and bitrate, one per line.
                        if (trackInfo.online != 0) {
                            online = getString(R.string.metadata_status_online);
                        }
                        else {
                            online = getString(R.string.metadata_status_offline);
                        }
                        online += newline;
                        online += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                        online += newline;
                        online += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        online += newline;
                        online += getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        online += newline;
                        online += getString(R.string.metadata_bitrate, trackInfo.bitrate);

                        trackInfoShoutcast = online;
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared and the scroll offset reset, so a dialog
                    // from an earlier track shows none of its fields.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The analytics message depends on whether the item's uri matches lastBadHtml.
                    if (isDifferentFromLastBad(audioItem.uri)) {
                        Analytics.logMessage("Radio", "Show Track Info", "Valid 7.html");
                    }
                    else {
                        Analytics.logMessage("Radio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // serviceRef.get() may return null, and each use below checks audioService first.
            audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            syncPlaybackUi();

            // If the service is already paused on this playlist when binding finishes, the time
            // blink starts as it would on a Paused broadcast.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service holds a non-empty playlist matching this one, its object is
                // adopted so both share the current index. If it holds none or an empty one, this
                // screen's playlist is handed over. A non-empty, different playlist is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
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
                // A pending autoplay starts track 0 once the service is connected.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the service reference stays until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AudioCacheService localService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            audioCacheService = localService;
            cacheBound = true;
            // Queues this screen's cache index file on the service. The LOADED broadcast that
            // follows starts a cache sync.
            audioCacheService.queueFile("Radio136601_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            taskHolder = null;
        }
    };
    /** Starts a cache sync in place of one that still runs. */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            // Only one sync runs at a time; the old one stops at its next isCancelled check.
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }
    private boolean cachedFileExists(String uri) {
        // False without a bound cache service or with a null or empty uri. Otherwise the file at
        // the service's path for that uri must exist. Called from CacheSyncTask's worker thread.
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getItemPath(uri)).exists();
    }
    // Hands the playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign playlist first and pass the same object. If the service's playlist is the
        // same one, only the playback state is copied. If it belongs to another station, the
        // method returns without handing anything over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.sameAs((Object) playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept when it still points at the service's
                    // current item. Otherwise that item is looked up in the new list, first as an
                    // item and then by uri. For example, a moved track at position 4 becomes index
                    // 4. -1 leaves the index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state so the rows show it
                // correctly.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of play and pause is visible. Pause shows only while playing this playlist,
        // so another station's playback still shows play here.
        boolean thisPlaylist = isPlayingThisPlaylist();

        boolean display = isPlaying && thisPlaylist;
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (display) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (display) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    private void savePlaylist() {
        // The playlist is passed to the manager through its static setCurrentPlaylist before the
        // SAVE intent starts, since the intent only carries the file name.
        final Intent intent = new Intent("net.mivorio.dev130378.app158040.Radio136601.PlaylistManager.action.SAVE", null, this, Radio136601_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio136601_playlist.json");
        Radio136601_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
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
     * Updates the seekbar and timer of the audio player once a second while the service is playing.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            // Reposts itself every 1000 ms while the service reports playing, so the updates stop
            // by themselves on pause or stop. A position of -1 shows 0:00.
            if (audioService != null) {
                // The seek bar is looked up again after a restart, as the Stopped state does.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setTimeText(TimeFormat.format(currentPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED both adopt the manager's playlist. LOADED also saves it and
            // refreshes the controls. NOT_LOADED starts an expansion. An ERROR with
            // ERROR_EXPANDING only hides the spinner.
            String action = intent.getAction();
            if ("net.mivorio.dev130378.app158040.Radio136601.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced. A service with no playlist counts as
                // playing this one, so it gets the new playlist.
                boolean isPlaying = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        isPlaying = servicePlaylist.matches(playlist);
                    }
                    else {
                        isPlaying = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the assignment below because getPlaylistMode reads playlist.order,
                // so the order in use carries over to the loaded playlist.
                Playlist.PlaylistOrder playlistMode = getPlaylistMode();
                Playlist src = Radio136601_PlaylistManager.getCurrentPlaylist();
                if (src != null) {
                    playlist = src;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlaybackUi();
                    // After a load, a service paused on this playlist starts the time blink, as on
                    // a Paused broadcast.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev130378.app158040.Radio136601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("net.mivorio.dev130378.app158040.Radio136601.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        isPlaying = servicePlaylist.matches(playlist);
                    }
                    else {
                        isPlaying = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder playlistMode = getPlaylistMode();
                Playlist src = Radio136601_PlaylistManager.getCurrentPlaylist();
                if (src != null) {
                    playlist = src;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshProgress();
            } else if ("net.mivorio.dev130378.app158040.Radio136601.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev130378.app158040.Radio136601.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // statusStr must name a PlaylistStatus constant; valueOf throws otherwise.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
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
    private void refreshList() {
        // The first call creates the adapter with this activity as both listeners and the current
        // cache service, which may still be null; AudioCacheServiceReceiver sets it again on each
        // cache broadcast. Later calls only swap the playlist.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio136601);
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
                // Scrolls back to the row saved by savePreferences, or to the top when none was
                // saved.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (autoPlayPending && playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so track 0 plays when the service is stopped, or when
                // it is paused on a different playlist. A paused service on this playlist keeps
                // its place.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The rows show the cache state of their items, so each change of the cache redraws them.
            AudioListAdapter adapter = (recyclerView != null) ? (AudioListAdapter) recyclerView.getAdapter() : null;
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }
            // LOADED starts a cache sync. DOWNLOADED with AUTOPLAY plays the row whose uri
            // matches. A uri not in this playlist gives -1 and is ignored.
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
    private void showRefreshProgress() {
        // With the menu item present the spinner replaces it at once; otherwise refreshSpinning
        // records the request for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            refreshSpinning = false;
        }
        else {
            refreshSpinning = true;
        }
    }
    private void hideRefreshProgress() {
        // Restores the normal refresh icon and drops any recorded spin request.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshSpinning = false;
    }
    private boolean hasTelephony() {
        boolean hasTelephony = false;
        // A missing TelephonyManager counts as having telephony; only a device reporting
        // PHONE_TYPE_NONE gives false.
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = true;
        }
        return hasTelephony;
    }
    private String describeTrack(AudioItem audioItem) {
        // Builds "title (album, artist, year)" using only the parts present. For example, title T,
        // album A and year Y with no artist give "T (A, Y)". A remote item adds " " and its uri,
        // an untitled item uses its uri alone, and the result is wrapped in listening_to.
        String info = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                info = title;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    info += " (";
                    if (hasAlbum) {
                        info += album;
                        if (hasArtist) {
                            info += ", " + artist;
                        }
                        if (hasYear) {
                            info += ", " + year;
                        }
                    } else if (hasArtist) {
                        info += artist;
                        if (hasYear) {
                            info += ", " + year;
                        }
                    } else if (hasYear) {
                        info += year;
                    }
                    info += ")";
                }
                if (audioItem.isRemote()) {
                    if (info.length() > 0) {
                        info += " ";
                    }
                    info += audioItem.uri;
                }
            } else {
                String cached = audioItem.uri;
                if (cached != null && cached.length() > 0) {
                    info = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, info);
    }
    private void syncPlaybackUi() {
        // Acts only when the service plays this playlist. The title is reloaded only when
        // trackTitleView is null. The time shows the current position or 0:00, progress updates
        // start one second later while playing, and the play and pause buttons are set to match.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    setTimeText(TimeFormat.format(currentPosition));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
}
