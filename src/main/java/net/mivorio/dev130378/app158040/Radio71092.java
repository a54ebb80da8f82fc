/*
 * Shows a radio playlist as a list with play, pause and stop controls. Playback and caching run in
 * two bound services, and a playlist manager service loads, expands and saves the playlist in the
 * background. onStart binds both services and registers four broadcast receivers, and onStop saves
 * the playlist, unbinds and unregisters them, so every listener lives only while the screen is
 * started. The playlist field, the audioService binding and the audioCacheService binding are the
 * shared state that the click handlers, menus, receivers and the background cache check all read.
 * A track-info flow runs from a context menu item through a progress dialog and a background fetch
 * to a details dialog.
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
 * The list adapter calls back through onTrackPlay for a tapped row and onCreateTrackMenu for a
 * long-pressed row. Clicks on the control buttons arrive through onClick.
 */
public class Radio71092 extends MivorioActivity
                                      implements View.OnClickListener, AudioListAdapter.ItemClickListener,
                                      AudioListAdapter.ContextMenuListener
{
//
//  Constants
//
    private static final String AUDIO_ACTIVITY_SETTINGS = "net.mivorio.dev130378.app158040.AudioActivity";
    /**
     * Preference keys in the file named by AUDIO_ACTIVITY_SETTINGS. setPlaylistMode and
     * setRepeatMode store the enum's name() under them.
     */
    private static final String PLAYLIST_MODE           = "PLAYLIST_MODE";
    private static final String REPEAT_MODE             = "REPEAT_MODE";

    /**
     * The one playlist file name sent with every save, load and expand request, so all three
     * requests work on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio71092_playlist.json";
    /**
     * Handed to the cache service through queueFile as soon as that service connects.
     */
    private static final String CACHE_FILENAME    = "Radio71092_cache.dat";
    /**
     * Replaces the track title when playback stops or when now-playing text arrives while the
     * service is stopped.
     */
    private static final String DEFAULT_STATUS_TEXT = "";
    /**
     * Used both when onCreate builds the playlist directly and when expandPlaylist builds the
     * expander template, so both paths share one expander cache entry.
     */
    private static final String EXPANDER_CACHE_KEY = "Radio71092/radio_playlist_158040_130378_71092";

    /**
     * Request code for the system write-settings screen. onActivityResult matches it to continue a
     * pending ringtone, notification or alarm request.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. The second one is the
     * progress dialog shown while track info is fetched, and the first shows the result.
     */
    private static final int AUDIO_TRACK_INFO_DIALOG         = 2;
    private static final int AUDIO_GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * A context item id of -1 carries no track index, so the item is passed to the superclass.
     */
    private static final int MENU_ERROR = -1;

    /**
     * Group ids of context menu items, while each item's id holds the track index. The first three
     * become request types 1, 2 and 3, which setTrackAsSoundWithPermission maps to sound types 1,
     * 2 and 4.
     */
    private static final int CONTEXT_MENU_RINGTONE              = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND    = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND           = 3;
    private static final int CONTEXT_MENU_SHARE                 = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO      = 6;
    private static final int CONTEXT_MENU_GROUP_PLAY_FROM_CACHE = 11;
    private static final int CONTEXT_MENU_GROUP_ENQUEUE_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY_TRACK      = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_IMMEDIATELY = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE           = 16;
    private static final int CONTEXT_MENU_GROUP_STOP            = 17;
    private static final int CONTEXT_MENU_GROUP_RESET           = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE_DOWNLOAD = 19;

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from a string array resource and are not built in code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * A single static helper is shared by all instances of this activity.
     */
    private static NavigationHelper parentChecker = new NavigationHelper();
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

//
//  Member Variables
//
    int   themeId              = -1;

    /**
     * Remember which sound type and which track a permission or settings request is for, so the
     * result callbacks can finish the work. A value of -1 means no request is pending, and each
     * path that ends a request resets both fields.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    private static boolean enabled = true;

//
//  Callback methods
//
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio71092_activity_title);

        // The controls layout is inflated into the stub only when the stub is still in the view
        // tree. NO_ID keeps the id that the inflated layout already has.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            // A null inflation result hides the stub, so the list shows without controls.
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Each button is looked up only when its field is still empty, and gets a listener only
        // when found, because the layout may lack it.
        if (playButton == null)
            playButton  = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton  = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // The list uses a vertical LinearLayoutManager. The layoutManager field is also used later
        // to save and restore the scroll position.
        recyclerView  = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the theme as unset. It is resolved once, and the share fallbacks use it for the
        // station name.
        if (themeId == -1)
            themeId = ThemeColors.getDefault(this);

        boolean expanding = false;

        // Restores what onSaveInstanceState stored under the same keys. A pending track-info fetch
        // or an open info dialog sets expanding.
        if (savedInstanceState != null) {
            showingTrackInfo   = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem      = savedInstanceState.getParcelable("GettingTrackInfo");
            // An info dialog that was open or being fetched counts as expanding, which later gives
            // loadPlaylist a zero maximum age.
            expanding          = (trackInfoItem != null) || showingTrackInfo;
            trackInfoTitle     = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum     = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist    = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear      = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved status text goes back on the title view at once. Otherwise the title would
            // stay blank until the next broadcast.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            progressStarted     = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction   = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable  = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // refreshPending is false on every creation. Only updateList and the service connection
        // read it, and each resets it after use.
        refreshPending = false;
        // When the manager is neither loading nor expanding, an expandable playlist goes to the
        // background load. Otherwise the playlist is built directly from the resource arrays and
        // shown at once.
        if (!Radio71092_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Radio71092_track_types,
                R.array.Radio71092_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // 86400000 ms is 24 × 60 × 60 × 1000, so the saved playlist may be up to one day
                // old. When dialog state is being restored, the manager is sent 0 instead.
                long maxAge = (showingTrackInfo || expanding) ? 0 : 86400000L;
                loadPlaylist(maxAge);
            }
            else {
                // The non-expandable path builds the playlist in this thread, without the manager
                // service, and fills the list right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.cacheKey = EXPANDER_CACHE_KEY;
                Playlist.PlaylistExpander tracks = expander.withResources(
                    this,
                    R.array.Radio71092_track_files,
                    R.array.Radio71092_track_titles,
                    R.array.Radio71092_track_descriptions,
                    R.array.Radio71092_track_types);
                // The order comes from getPlaylistMode, which at this point falls back to the
                // service's order or SEQUENTIAL because the playlist field is still empty. Repeat
                // starts OFF.
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.order = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.className = getClass().getName();
                playlist = tracks.build();
                updateList();
            }
        }
        else {
            // When the manager is already busy, the expandable flag is computed again only on a
            // fresh start, because a restored bundle already holds it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio71092_track_types,
                    R.array.Radio71092_track_files);
                needRefreshAction = playlistExpandable;
            }

            // A running expansion shows the spinner. If the menu does not exist yet,
            // showProgressAction only records the request.
            if (Radio71092_PlaylistManager.isExpanding(this))
                showProgressAction();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT, false);

        // The current rotation is stored. When the display is null, displayRotation keeps -1.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 tells applyToolbarTheme to take the control color from the theme's toolbar attribute.
        applyToolbarTheme(-1);
    } // end onCreate()

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is read again from preferences on each start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // The audio service is bound at most once. serviceStartRequested stops a second bind while
        // the first connection is still pending, and onStop clears both flags.
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;

            Intent intent = new Intent(
                "net.mivorio.dev130378.app158040.audio.action.START",
                    null,
                    Radio71092.this,
                    AudioService.class);
            // This is the same player type value 3 that the class writes into
            // audioService.playerType wherever it hands over the playlist.
            intent.putExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);

            bindService(
                intent,
                serviceConnection,
                BIND_AUTO_CREATE);
        }

        // The cache service is bound while the screen shows; it loads the screen's cache index.
        bindService(new Intent("net.mivorio.dev130378.app158040.AudioCache.action.START", null, this,
            AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);

        // Each receiver is registered only when its field is null. onStop unregisters it and sets
        // it back to null, so each start registers it once.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev130378.app158040.AudioCache.broadcast.LOADED");
            filter.addAction("net.mivorio.dev130378.app158040.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("net.mivorio.dev130378.app158040.AudioCache.broadcast.DOWNLOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
        }

        // Player broadcasts: state, now-playing text, position, track change and error.
        // AudioServiceReceiver drops them unless the service plays this playlist.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev130378.app158040.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev130378.app158040.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        // Results from the ringtone service are received while the screen is started.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev130378.app158040.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, filter);
        }

        // Load, save, expand and error results from the playlist manager reach
        // PlaylistManagerReceiver, which swaps in the new playlist.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev130378.app158040.Radio71092.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev130378.app158040.Radio71092.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev130378.app158040.Radio71092.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev130378.app158040.Radio71092.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev130378.app158040.Radio71092.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }

     // Check current state of things
        updatePlaybackUi();
    } // end onStart()

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding, so two writes of the same file never start at once.
        if (playlistExpandable && !Radio71092_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Stops the background cache check, because its service references become stale once the
        // services are unbound below.
        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        // Resetting both flags lets the next onStart bind again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        // The cache service is unbound without a check because onStart binds it every time.
        unbindService(cacheServiceConnection);
        audioCacheBound = false;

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

        // Clearing the cached views makes updatePlaybackUi and the position updater look them up
        // again, and lets updatePlaybackUi set the title again after a restart.
        trackTitleView = null;
        seekBar = null;

        // The spinner is removed because the manager's broadcasts can no longer reach this screen
        // once its receivers are gone.
        hideProgressAction();
    } // end onStop()

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // -1 means no swatch color. The control bar then keeps its background and the theme
        // decides the control colors.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyToolbarTheme(textColor);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    } // end onResume()

    @Override
    protected void onPause()
    {
        super.onPause();

        // The scroll position and playback state are written to the activity's preferences on
        // every pause, and updateList reads them back.
        savePlaylistState();

        // Cleared on pause. onRetainCustomNonConfigurationInstance sets it during a configuration
        // change.
        retainingInstance = false;
    } // end onPause()

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept for a configuration change, then returns whatever
        // the superclass retains.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // After returning from the write-settings screen, a pending request continues to the
        // storage permission step only if writing is now allowed. Otherwise it is dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1)
                    setTrackAsSoundWithPermission(pendingRequestType, pendingTrackIndex);
            }
            else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(
        int     requestCode,
        String  permissions[],
        int[]   grantResults)
    {
        // The request code is the pending type 1, 2 or 3 that was passed to requestPermissions.
        // For example, code 3 (alarm) becomes setTrackAsSound(index, 4). A denied or empty result
        // does nothing.
        switch (requestCode) {

            case 1:
            {
            // Ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, 1);
            }
            break;

            case 2:
            {
            // Notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, 2);
            }
            break;

            case 3:
            {
            // Alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, 4);
            }
            break;

            default:
            {
            // Let system handle this request
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }

        // The pending request is cleared after any permission result, including codes passed to
        // the superclass. pendingTrackIndex is read above before this reset.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // The item being fetched is stored only when one exists. On restore its absence reads back
        // as null, meaning no fetch is pending.
        if (trackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        savedInstanceState.putString("LastBad7Html", lastBadTrackInfoHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured only while the info dialog shows, so it can be
        // restored after the configuration change.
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

        // Spinner request, refresh-action visibility and the expandable flag survive recreation,
        // so onCreate can skip recomputing them while the manager is busy.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStarted);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // On return to an expandable playlist, the manager's last status decides the next step: an
        // EXPANDED result is expanded again, a SAVED one is reloaded with a one-day maximum age,
        // and any other status leaves the list as it is.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Radio71092_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    } // end onRestart()

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // A track-info fetch still running is cancelled, and its item dropped, so no result is
        // posted to a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    } // end onDestroy()

    @Override
    public final void onTrackPlay(int index)
    {
        // Taps with a negative index, which the adapter may report for no valid row, are ignored.
        if (index >= 0) {
            playTrack(index);
            Analytics.logEvent("Radio", "Play", "Radio71092");
        }
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int index)
    {
        // Each entry uses its action as the group id and the track index as the item id, and
        // onContextItemSelected relies on that. An invalid index produces an empty menu.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry also needs telephony, so it is left off devices with no phone
            // type.
            if (ringtoneEnabled && hasTelephony())
                menu.add(CONTEXT_MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(CONTEXT_MENU_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = true;

        // The item id is the track index set in onCreateTrackMenu.
        int index = item.getItemId();
        if (index != MENU_ERROR)
        {
            // Groups 11 to 19 are handled here as well, although onCreateTrackMenu adds only the
            // track-info and sound and share groups.
            switch (item.getGroupId())
            {
                // If WRITE_SETTINGS is already granted the request goes straight to the storage
                // permission step. Otherwise the user is asked first, with type and index kept as
                // pending.
                case CONTEXT_MENU_RINGTONE:
                {
                    if (!ringtoneEnabled)
                        ;
                    else if (canWriteSettings())
                        setTrackAsSoundWithPermission(1, index);
                    else
                        requestWriteSettings(1, index);
                }
                break;

                case CONTEXT_MENU_NOTIFICATION_SOUND:
                {
                    if (!notificationEnabled)
                        ;
                    else if (canWriteSettings())
                        setTrackAsSoundWithPermission(2, index);
                    else
                        requestWriteSettings(2, index);
                }
                break;

                case CONTEXT_MENU_ALARM_SOUND:
                {
                    if (!alarmEnabled)
                        ;
                    else if (canWriteSettings())
                        setTrackAsSoundWithPermission(3, index);
                    else
                        requestWriteSettings(3, index);
                }
                break;

                // The share text is the track's now-playing text, or a line naming the station
                // when that text is empty. Missing playlist or item shows an error toast instead.
                case CONTEXT_MENU_SHARE:
                {
                    if (!shareEnabled)
                        break;

                    Intent shareText = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String message = getNowPlayingText(audioItem);

                            if (message.length() == 0) {
                                String msgSiteOrStation = ThemeColors.getName(this, themeId);
                                message = getString(R.string.listening_to, msgSiteOrStation);
                            }

                            shareText = new Intent(android.content.Intent.ACTION_SEND);
                            shareText.setType("text/plain");
                            shareText.putExtra(android.content.Intent.EXTRA_TEXT, message);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }

                    if (shareText != null)
                        startActivity(shareText);
                }
                break;

                // Storing the item and showing the progress dialog is the whole start.
                // onPrepareDialog for that dialog reads trackInfoItem and launches the fetch.
                case CONTEXT_MENU_GROUP_TRACK_INFO:
                {
                    if (playlist == null)
                        break;

                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.source.isLive();

                        trackInfoItem = audioItem;
                        showDialog(AUDIO_GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;

                // Only downloadable, non-live items are sent. The third argument asks the cache to
                // play the file once downloaded, and the receiver's DOWNLOADED handler then plays
                // the track.
                case CONTEXT_MENU_GROUP_PLAY_FROM_CACHE:
                {
                    if (playlist == null)
                        break;

                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem == null || !audioItem.isDownloadable() || audioItem.source.isLive())
                        break;

                    // Without a bound cache service the same request goes out as a start intent,
                    // with the AUTOPLAY extra set to true.
                    if (audioCacheService != null)
                        audioCacheService.download(audioItem.uri, false, true);
                    else {
                        Intent intent = new Intent(
                            "net.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", true);
                        startService(intent);
                    }

                    Analytics.logEvent("Radio", "Play", "Radio71092");
                }
                break;

                // Same as play-from-cache except that autoplay is false, so the file is only
                // queued for download.
                case CONTEXT_MENU_GROUP_ENQUEUE_DOWNLOAD:
                {
                    if (playlist == null)
                        break;

                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem == null || !audioItem.isDownloadable() || audioItem.source.isLive())
                        break;

                    if (audioCacheService != null)
                        audioCacheService.download(audioItem.uri, false, false);
                    else {
                        Intent intent = new Intent(
                            "net.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                break;

                // Cancelling needs the bound service, because no intent fallback exists for it.
                case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                {
                    if (playlist == null || audioCacheService == null)
                        break;

                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;

                case CONTEXT_MENU_GROUP_PLAY_TRACK:
                {
                    playTrack(index);
                    Analytics.logEvent("Radio", "Play", "Radio71092");
                }
                break;

                case CONTEXT_MENU_GROUP_PLAY_IMMEDIATELY:
                {
                    playTrack(index);
                    Analytics.logEvent("Radio", "Play", "Radio71092");
                }
                break;

                // Pause is sent only when the service plays this playlist and the chosen row is
                // its current track. Autoplay is turned off first.
                case CONTEXT_MENU_GROUP_PAUSE:
                {
                    if (audioService == null || playlist == null)
                        break;

                    // The playlist field must match the service's own playlist before any command
                    // is sent to the service.
                    boolean isSame = playlist.matches(audioService.getPlaylist());
                    if (isSame  && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(
                            audioService.getActionPause(), null,
                                Radio71092.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

                case CONTEXT_MENU_GROUP_STOP:
                {
                    if (audioService == null || playlist == null)
                        break;

                    boolean isSame = playlist.matches(audioService.getPlaylist());
                    if (isSame && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(
                            audioService.getActionStop(), null,
                                Radio71092.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

                // For the playing track this resets playback and the cached progress. For any
                // other track, only the cached progress is set to 0. The list is redrawn in either
                // case.
                case CONTEXT_MENU_GROUP_RESET:
                {
                    if (audioService == null || playlist == null)
                        break;

                    boolean needUpdate = false;
                    boolean isSame = playlist.matches(audioService.getPlaylist());
                    if (isSame && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();

                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);

                        needUpdate = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        needUpdate = true;
                    }

                    // The rows show cached progress, so any change is redrawn.
                    if (needUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

                // The cached file is deleted through the bound service, or through a DELETE start
                // intent when the service is not bound.
                case CONTEXT_MENU_GROUP_DELETE_DOWNLOAD:
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent(
                                    "net.mivorio.dev130378.app158040.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

                // Unknown groups go to the superclass, whose result becomes the return value.
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }

        } // end if MENU_ERROR check
        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

//
//  Protected and Private methods
//
    private void applyToolbarTheme(int swatchColor)
    {
        // -1 takes the contrast of the toolbar theme's primary color. Any other value is used
        // directly as the control color.
        if (swatchColor == -1) {
            int attrId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (attrId != 0)
                controlColor = ThemeUtils.getContrastColor(ThemeUtils.getColorPrimary(this, attrId));
        }
        else {
            controlColor = swatchColor;
        }

        // The accent color starts as the control color, so it still has a value when the theme
        // attribute does not resolve.
        controlAccentColor = controlColor; // Set to color in case we skip next step
        int attrId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (attrId != 0)
            controlAccentColor = ThemeUtils.getContrastColor(ThemeUtils.getColorPrimary(this, attrId), controlColor);

        // Play, pause and stop icons are tinted with SRC_IN, so only their shapes take the control
        // color.
        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null)
            image.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

        image = (ImageView)findViewById(R.id.pause);
        if (image != null)
            image.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

      // Track name
        TextView label = (TextView)findViewById(R.id.track_title);
        if (label != null)
            label.setTextColor(controlColor);

      // Current time
        label = (TextView)findViewById(R.id.time_current);
        if (label != null)
            label.setTextColor(controlColor);

        image = (ImageView)findViewById(R.id.stop);
        if (image != null)
            image.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public void onClick(View v)
    {
        // A null view is ignored.
        if (v == null) {
        }
        else {
            Intent intent;

            switch (v.getId()) {

                // The service gets this screen's playlist, then a play intent starts at the
                // playlist's current index, or at 0 when no playlist is loaded.
                case R.id.play:
                {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        intent = new Intent(
                            audioService.getActionPlay(), null,
                                this, audioService.getClass());
                        intent.putExtra("net.mivorio.dev130378.app158040.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
                        startService(intent);

                        Analytics.logEvent("Radio", "Play", "Radio71092");
                    }
                }
                break;

                case R.id.pause:
                {
                    if (audioService != null) {
                        intent = new Intent(
                            audioService.getActionPause(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

                case R.id.stop:
                {
                    if (audioService != null) {
                        intent = new Intent(
                            audioService.getActionStop(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

                // When the service plays this playlist, previous and next go to it as rewind and
                // skip. Otherwise only the local playlist moves and the list is redrawn to show
                // the new current row.
                case R.id.prev:
                {
                    if (isPlayingThisPlaylist()) {
                        intent = new Intent(
                            audioService.getActionRewind(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
                break;

                case R.id.next:
                {
                    if (isPlayingThisPlaylist()) {
                        intent = new Intent(
                            audioService.getActionSkip(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
                break;

                // Shuffle toggles between SEQUENTIAL and SHUFFLE. Every order other than
                // SEQUENTIAL switches back to SEQUENTIAL.
                case R.id.indicator_shuffle:
                {
                    if (getPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL)
                        setPlaylistMode(
                            Playlist.PlaylistOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                    else
                        setPlaylistMode(
                            Playlist.PlaylistOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;

                case R.id.indicator_repeat:
                {
                    // A missing playlist or repeat mode counts as OFF, so the first tap always
                    // selects ONE_TRACK.
                    Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    // Each tap moves OFF → ONE_TRACK → ALL_TRACKS → OFF, and a toast names the new
                    // mode.
                    switch (repeatMode) {

                        case OFF:
                            setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                            break;

                        default:
                            break;
                    }
                }
                break;

            } // end switch clicked item

        } // end else if View not null
    }

//
//  Options menu methods
//
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is either forced into the action bar with its icon or removed from the
        // menu.
        if (shareMenuVisible) {
            // this item will be removed if share is not wanted
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null)
            {
              mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
              if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                mi.setIcon(R.drawable.ic_share_black_24dp);
              }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item exists only for expandable playlists. Keeping it in refreshMenuItem
        // lets showProgressAction replace it with a spinner.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed (progressStarted) is shown now.
            if (progressStarted)
                showProgressAction();
        }
        else {
            // The field is cleared with the item, so showProgressAction only records the request.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    } // end onCreateOptionsMenu()

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    } // end onPrepareOptionsMenu()

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        switch (item.getItemId())
        {
            // The text prefers the service's now-playing title, unless it is empty or the no-track
            // string, and adds the stream address for remote items. It falls back to the
            // playlist's current item, then to the station name.
            case R.id.share:
            {
                handled = true;

                String message = "";
                // The service's text is used only when it has a track. Its playlist is not checked
                // against this screen's.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (message.length() > 0)
                            message = message + " ";
                        message = message + item1.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    message = getNowPlayingText(playlist.getCurrentItem());

                // The message is never empty when shared, because the station name fills it.
                if (message.length() == 0) {
                    String msgSiteOrStation = ThemeColors.getName(this, themeId);
                    message = getString(R.string.listening_to, msgSiteOrStation);
                }

                Intent shareText = new Intent(android.content.Intent.ACTION_SEND);
                shareText.setType("text/plain");
                shareText.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(shareText);
            }
            break;

            case R.id.stop:
            {
                handled = true;

                if (audioService != null) {
                    Intent intent = new Intent(
                        audioService.getActionStop(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

            // The scroll position is saved before expanding, because updateList restores it from
            // preferences once PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
            {
                handled = true;

                savePlaylistState();
                expandPlaylist();

                Analytics.logEvent("Radio", "Refresh", "Radio71092");
                Analytics.logMessage("Radio", "Refresh", null);
            }
            break;

            // These items return false after changing the mode, so the superclass also sees the
            // selection.
            case R.id.shuffle_mode_on:
            {
                handled = false;
                setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
            }
            break;

            case R.id.shuffle_mode_off:
            {
                handled = false;
                setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
            }
            break;

            case R.id.repeat_mode_off:
            {
                // Repeat items count as handled only when a playlist exists. Without one, nothing
                // changes and the superclass gets the item.
                handled = (playlist != null);
                if (handled)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            break;

            case R.id.repeat_mode_single:
            {
                handled = (playlist != null);
                if (handled)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            break;

            case R.id.repeat_mode_all:
            {
                handled = (playlist != null);
                if (handled)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            break;

            // This action always reports that no current track is available.
            case R.id.goto_current_track:
            {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;

            default:
            {
                handled = false;
            }
            break;
        }

        // The superclass is asked only for items this switch did not handle.
        return (handled || super.onOptionsItemSelected(item));
    } // end onOptionsItemSelected()

//
//  UI interaction methods
//
    private void playTrack(int index)
    {
        // The index is set on the playlist first, because the service gets this same playlist
        // object below.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        // The item is read through the adapter. Without an adapter, item or bound service nothing
        // is sent, although the playlist index has already changed.
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(
                audioService.getActionPlay(), null,
                    Radio71092.this, audioService.getClass());
            intent.putExtra("net.mivorio.dev130378.app158040.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes updatePlaybackUi set the title from the service
            // again.
            trackTitleView = null;

            // If the service is not bound yet, the same play intent is used to bind. Otherwise the
            // controls are refreshed at once.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    } // end playTrack()

    /**
     * Runs in the background and reconciles each playlist item's cache entry with the player's
     * state. It changes entry flags through the cache service and reports whether any row needs
     * redrawing.
     */
    final class CacheCheckTask extends AsyncTask
    {
        @Override
        protected final Object doInBackground(Object[] arguments)
        {
            // Set by any change to a cache entry. onPostExecute reads it to decide on a redraw.
            boolean needRefresh = false;

            if (radio.playlist != null && radio.audioCacheService != null) {
                boolean keepSavedDownloads = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (radio.audioService != null) {
                    // When the service plays another playlist, an empty item is used as the
                    // current track, so no row here is treated as playing.
                    boolean isSamePlaylist = radio.playlist.matches(radio.audioService.getPlaylist());
                    AudioItem musicItem = isSamePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();

                    AudioItem item;
                    int n = radio.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        item = radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            // Decides below whether a PLAYING or STREAMING entry is left as it is
                            // or reset to STOPPED.
                            boolean isSameMusicItem = item.isSameAs(musicItem);

                            if (radio.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(uri);

                                // The saved flag is cleared unless keeping downloads is enabled
                                // and the file still exists on disk.
                                if (cacheItem.saved && !(keepSavedDownloads && radio.isCachedFile(uri))) {
                                    radio.audioCacheService.setItemSaved(uri, false);
                                    needRefresh = true;
                                }

                                // With auto-download on, entries still QUEUED are started for
                                // downloadable, non-live items, without autoplay.
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        radio.audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    // Only the service's current track on this playlist may stay
                                    // PLAYING or STREAMING. Any other entry in those states
                                    // becomes STOPPED.
                                    if (!isSamePlaylist || !isSameMusicItem) {
                                        radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        needRefresh = true;
                                    }
                                }
                            }

                            // The current track's entry follows the player: STREAMING or PLAYING
                            // while it plays, PAUSED while paused. A stopped player leaves the
                            // entry unchanged.
                            if (isSamePlaylist && isSameMusicItem) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        needRefresh = true;
                                    }
                                    else {
                                        radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        needRefresh = true;
                                    }
                                }
                                else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    needRefresh = true;
                                }
                            }
                        }

                    } // end for each track
                }
                else {
                     // Without the audio service only the saved flags are checked, because no
                     // current track is known.
                     AudioItem item;

                     int n = radio.playlist.size();
                     for (int i = 0; i < n && !isCancelled(); ++i) {
                         item = radio.playlist.getItem(i);
                         if (item != null) {
                             String uri = item.uri;
                             if (radio.audioCacheService.hasItem(uri)) {
                                 CacheItem cacheItem = radio.audioCacheService.getItem(uri);
                                 if (cacheItem.saved && !(keepSavedDownloads && radio.isCachedFile(uri))) {
                                     radio.audioCacheService.setItemSaved(uri, false);
                                     needRefresh = true;
                                 }
                             }
                         }
                     } // end for each track
                }
            } // end if playlist and cache service not null

            // Boxed for AsyncTask's Object result. onPostExecute unboxes it.
            return new Boolean(needRefresh);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean needRefresh = (Boolean)result;
            // A cancelled task, or one that changed nothing, leaves the list unchanged.
            if (!isCancelled() && needRefresh && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        /**
         * Set by startCacheCheck before execute. Every field read in the background goes through
         * this reference.
         */
        Radio71092 radio;

    } // end class CacheCheckTask

    /** Starts a cache check in place of one that still runs. */
    private void startCacheCheck()
    {
        // A run still in progress is cancelled, so at most one task writes cache flags at a time.
        // The loops check isCancelled each item.
        if (cacheCheckTask != null)
            cacheCheckTask.cancel(true);
        // A new instance is needed each time, because an AsyncTask can be executed only once.
        cacheCheckTask = new CacheCheckTask();
        cacheCheckTask.radio = this;
        cacheCheckTask.execute();
    }

    private void updateList()
    {
        if (recyclerView != null) {
        // Initialize adapter
            if (recyclerView.getAdapter() == null)
            {
                // The first call creates the adapter with this activity as its click and menu
                // listeners. Later calls only hand over the new playlist.
                AudioListAdapter adapter = new AudioListAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_radio71092);
                adapter.setCache(audioCacheService);
                recyclerView.setAdapter(adapter);
            }
            else {
                AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

         // Restore scroll position
            SharedPreferences settings = getPreferences(0);
            // Scrolls to the listIndex stored by savePlaylistState, or 0 when nothing was stored.
            if (settings != null) {
                int listIndex = settings.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

         // Check for pending refresh
            if (refreshPending && playlist != null && audioService != null) {
                // Checks whether the service's playlist is this one before deciding to auto-play.
                boolean isSame = playlist.matches(audioService.getPlaylist());

                // This reads as stopped, or paused on another playlist. A stopped service plays
                // track 0 whatever its playlist, while a service paused on this playlist is left
                // paused.
                if (audioService.isStopped() || audioService.isPaused() && !isSame)
                    playTrack(0);
                refreshPending = false;
            }
        }
    } // end updateList()

    private void savePlaylistState()
    {
    // Save position in list
        if (layoutManager != null) {
            // The first fully visible row is saved. NO_POSITION, when no row is fully visible, is
            // saved as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            // getPreferences(0) is the activity's private preferences file, which updateList reads
            // back.
            SharedPreferences settings = getPreferences(0);
            if (settings != null) {
                SharedPreferences.Editor   editor = settings.edit();

                if (editor != null) {
                    editor.putInt(    "listIndex", listIndex);

                    if (playlist != null) {
                        // The playback state's name and current index are saved only when a
                        // playlist exists.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt(   "currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist()
    {
        // The playlist object goes through the manager's static slot, and the intent carries only
        // the file name. The result comes back as PLAYLIST_SAVED or ERROR.
        Intent intent = new Intent(
            "net.mivorio.dev130378.app158040.Radio71092.PlaylistManager.action.SAVE", null,
                this, Radio71092_PlaylistManager.class);

        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Must be set before startService so the manager finds the playlist when it handles the
        // intent.
        Radio71092_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    private void loadPlaylist(long maxAge)
    {
        // The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver expands
        // the playlist on the second.
        Intent intent = new Intent(
            "net.mivorio.dev130378.app158040.Radio71092.PlaylistManager.action.LOAD", null,
                this, Radio71092_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The allowed age of the saved file in milliseconds: one day at most call sites, and 0
        // when restoring dialog state.
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void expandPlaylist()
    {
        // The application context ties the request to the application rather than to this
        // activity.
        Intent intent = new Intent(
            "net.mivorio.dev130378.app158040.Radio71092.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio71092_PlaylistManager.class);

        // The template carries the settings the expanded playlist should have: the current order,
        // repeat OFF and this class's name. The resource ids in the extras give the tracks.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

        expander.cacheKey = EXPANDER_CACHE_KEY;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.order = getPlaylistMode();
        expander.repeatMode = repeatMode;
        expander.className = getClass().getName();

        // The template goes through the same static slot that savePlaylist uses.
        Radio71092_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID", R.array.Radio71092_track_files);
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio71092_track_titles);
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio71092_track_descriptions);
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio71092_track_types);
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Asks the manager to save the result after expanding, so the next loadPlaylist finds it.
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showProgressAction();
    }

    private Playlist.PlaylistOrder getPlaylistMode()
    {
        // The order comes from the playlist field, then from the service, then defaults to
        // SEQUENTIAL.
        Playlist.PlaylistOrder mode = null;

        if (mode == null) {
            // The playlist field comes first so a loaded playlist keeps the order the user chose.
            if (playlist != null)
                mode = playlist.order;
            else if (audioService != null)
                mode = audioService.getPlaylistOrder();
            else
                mode = Playlist.PlaylistOrder.SEQUENTIAL;
        }

        return mode;
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Only one of play and pause is visible. Pause shows only when the service plays this
        // screen's playlist.
        boolean isPlayingThisPlaylist = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        // Buttons missing from the layout are skipped, and a later call looks them up again.
        if (playButton != null) {
            if (isPlayingThisPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlayingThisPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void setCurrentTimeText(String time)
    {
        // The time view is looked up once and kept. stopBlink and the position updater use the
        // kept reference.
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTrackTitle(String text)
    {
        // statusText is stored even when no view exists, so onSaveInstanceState and the Stopped
        // handler can read it.
        statusText = text;

        // A null view is looked up again here, which is how onStop and playTrack get the title
        // rebuilt.
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void setTrackAsSoundWithPermission(int type, int index)
    {
        // Set first because the dialog listener below uses pendingRequestType as the permission
        // request code.
        pendingRequestType = type;
        pendingTrackIndex = index;

        // Without storage permission the request goes through the system prompt, after a rationale
        // dialog when Android asks for one. With permission the sound is set at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                // OK asks for the permission with the pending type as request code. Cancel, or any
                // other button, clears the pending request.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                ActivityCompat.requestPermissions(
                                    Radio71092.this,
                                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingRequestType);
                            }
                            break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                            break;

                        }
                    }
                };

                // Dismissing the dialog clears the pending request just as Cancel does.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(message, listener, cancelListener);
            }
            else {
                // The type (1, 2 or 3) is the request code, and onRequestPermissionsResult maps it
                // back.
                ActivityCompat.requestPermissions(
                    Radio71092.this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else {
            // Request types map to sound types: 1 → 1 (ringtone), 2 → 2 (notification), 3 → 4
            // (alarm). Any other type does nothing.
            switch (type)
            {
                case 1:
                {
                // Ringtone
                    setTrackAsSound(index, 1);
                }
                break;

                case 2:
                {
                // Notification sound
                    setTrackAsSound(index, 2);
                }
                break;

                case 3:
                {
                // Alarm sound
                    setTrackAsSound(index, 4);
                }
                break;

                default:
                break;
            }

            // The work ran synchronously, so no request remains pending.
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void requestWriteSettings(int type, final int trackIndex)
    {
        // Kept so onActivityResult can continue once the user returns from the system screen.
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);

        // OK opens the system write-settings screen for this app. Its result arrives in
        // onActivityResult under WRITE_SETTINGS_REQUEST_CODE.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // ACTION_MANAGE_WRITE_SETTINGS opens the per-app toggle for the package
                        // named in the data URI.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev130378.app158040"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                    }
                    break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                    break;

                }
            }
        };

        // Dismissing the dialog drops the pending request, so a later settings result does not
        // continue it.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(message, listener, cancelListener);
    }

    private boolean canWriteSettings()
    {
        boolean canChangeSettings = true;

        // Before API 23 there is no runtime check for writing system settings, so true is
        // returned.
        if (Build.VERSION.SDK_INT >= 23)
            canChangeSettings = Settings.System.canWrite(this);

        return canChangeSettings;
    }

    private void showConfirmDialog(
        String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener serves both buttons and tells them apart by the which argument. Back
        // or an outside tap goes to the cancel listener.
        new AlertDialog.Builder(this)
        .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener).create().show();
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // The mode goes to the service, to the playlist and to preferences, so all three agree
        // even when the service holds another playlist object.
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        // Stored as the enum name under REPEAT_MODE, in the same file that holds the playlist
        // order.
        SharedPreferences preferences = getSharedPreferences(AUDIO_ACTIVITY_SETTINGS, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void setPlaylistMode(Playlist.PlaylistOrder mode, String message)
    {
     // mode == SEQUENTIAL, or SHUFFLE

        if (playlist != null)
            playlist.order = mode;

        // The service's playlist may be a different object from the playlist field, so it is
        // updated as well.
        Playlist plist = (audioService != null) ? audioService.getPlaylist() : null;
        if (plist != null)
            plist.order = mode;

        // Stored as the enum name under PLAYLIST_MODE.
        SharedPreferences preferences = getSharedPreferences(AUDIO_ACTIVITY_SETTINGS, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so quick taps replace its text instead of queueing more toasts.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Receives the cache service's loaded, status-change and downloaded broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The rows show the cache state of their items, so each change of the cache redraws them.
            AudioListAdapter adapter = (recyclerView != null) ? (AudioListAdapter)recyclerView.getAdapter() : null;
            // Handing the adapter the current service reference also covers a service that
            // connected after the adapter was built.
            if (adapter != null)
                adapter.setCache(audioCacheService);
            // LOADED starts a cache check. STATUS_CHANGE only refreshes the adapter above.
            String action = intent.getAction();
            if ("net.mivorio.dev130378.app158040.AudioCache.broadcast.LOADED".equals(action))
                startCacheCheck();
            else if ("net.mivorio.dev130378.app158040.AudioCache.broadcast.DOWNLOADED".equals(action)
                    && intent.getBooleanExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", false) && playlist != null) {
                // Download and play: the track plays once its download is done.
                int index = playlist.indexOfUri(intent.getStringExtra("net.mivorio.dev130378.app158040.extra.FROM_URI"));
                // indexOfUri gives a negative value when the downloaded address is not in this
                // playlist, so nothing plays.
                if (index >= 0)
                    playTrack(index);
            }
        }
    } // end class AudioCacheServiceReceiver

    private void resetSeekBar()
    {
        // A seek bar missing from the layout is skipped. The time label still goes back to 0:00.
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTimeText("0:00");
    }

    private boolean isCachedFile(String uri)
    {
        // False without a bound cache service or address. Otherwise it checks whether the file
        // exists at the path the service reports for the address.
        return (audioCacheService != null && uri != null && uri.length() > 0 &&
                new File(audioCacheService.getItemPath(uri)).exists());
    }

    /**
     * Receives the player's broadcasts and updates the controls, title, seek bar and time.
     */
    @SuppressWarnings("unchecked")
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service plays this screen's playlist, so
            // another screen's player cannot change these controls.
            if (isPlayingThisPlaylist()) {
                if ("net.mivorio.dev130378.app158040.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.STATE");
                    int type = intent.getIntExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 0);

                    // The STATE extra must hold a PlaybackState name. valueOf throws for a null or
                    // unknown string.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                    switch (state)
                    {
                        // Preparing shows the new title, the pause button and a zero position, and
                        // stops any blink left over from a pause.
                        case Preparing:
                        {
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());

                            updatePlayPauseButtons(true);
                            stopBlink();

                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                        break;

                        // On Stopped the title is cleared unless it already shows the no-track
                        // text.
                        case Stopped:
                        {
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlink();

                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle(DEFAULT_STATUS_TEXT);
                        }
                        break;

                        // updatePlaybackUi also schedules the position updater while the service
                        // plays.
                        case Playing:
                        {
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlink();
                        }
                        break;

                        // Paused makes the time label blink, and the next Playing or Preparing
                        // state stops it.
                        case Paused:
                        {
                            updatePlayPauseButtons(false);
                            startBlink();
                        }
                        break;

                        default:
                            break;
                    }
                    // The current track's cache state follows the player.
                    startCacheCheck();

                    // Rows also show play state, so each state change redraws the list after a new
                    // cache check starts.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("net.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED".equals(action)) {
                    int seekPos;

                    // The position is in milliseconds, as TimeFormat.format takes it. The label
                    // updates even without a seek bar.
                    if (seekBar != null) {
                        seekPos = intent.getIntExtra("net.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormat.format(seekPos));
                    }
                    else {
                        seekPos = intent.getIntExtra("net.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormat.format(seekPos));
                    }
                }
                else if ("net.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the no-track string. A stopped service replaces any title
                    // other than that string with DEFAULT_STATUS_TEXT.
                    if (stateString == null || stateString.length() == 0)
                        stateString = getString(R.string.no_track);
                    else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        stateString = DEFAULT_STATUS_TEXT;

                    setTrackTitle(stateString);
                }
                else if ("net.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("net.mivorio.dev130378.app158040.broadcast.ERROR".equals(action)) {
                    // An error broadcast with a message replaces the title with it.
                    String errorMsg = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.ERROR_MESSAGE");
                    if (errorMsg != null)
                        setTrackTitle(errorMsg);
                }
            }
        }
    } // end AudioServiceReceiver

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case AUDIO_TRACK_INFO_DIALOG:
            {
                // Each time the dialog is shown it is filled from the trackInfo fields, which is
                // how a restored dialog gets its text again. Each optional section is hidden when
                // its text is empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView labelView;

                    labelView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (labelView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            labelView.setText(trackInfoTitle);
                        else
                            labelView.setText(getString(R.string.track_has_no_title));
                    }

                    // Heading, separator line and text are shown or hidden together. A view
                    // missing from the layout is skipped.
                    View heading  = trackInfoView.findViewById(R.id.artist_heading);
                    View line     = trackInfoView.findViewById(R.id.artist_line);
                    labelView     = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (labelView != null) {
                            labelView.setText(trackInfoArtist);
                            labelView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (labelView != null)
                            labelView.setVisibility(View.GONE);
                    }

                    heading   = trackInfoView.findViewById(R.id.album_heading);
                    line      = trackInfoView.findViewById(R.id.album_line);
                    labelView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (labelView != null) {
                            labelView.setText(trackInfoAlbum);
                            labelView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (labelView != null)
                            labelView.setVisibility(View.GONE);
                    }

                    heading   = trackInfoView.findViewById(R.id.year_heading);
                    line      = trackInfoView.findViewById(R.id.year_line);
                    labelView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (labelView != null) {
                            labelView.setText(trackInfoYear);
                            labelView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (labelView != null)
                            labelView.setVisibility(View.GONE);
                    }

                    heading   = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line      = trackInfoView.findViewById(R.id.shoutcast_line);
                    labelView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (labelView != null) {
                            labelView.setText(trackInfoShoutcast);
                            labelView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (labelView != null)
                            labelView.setVisibility(View.GONE);
                    }

                    heading   = trackInfoView.findViewById(R.id.description_heading);
                    line      = trackInfoView.findViewById(R.id.description_line);
                    labelView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (labelView != null) {
                            labelView.setText(trackInfoDescription);
                            labelView.setVisibility(View.VISIBLE);

                            // The saved offset is restored through post, so the scroll runs after
                            // the new text has been laid out.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (labelView != null)
                            labelView.setVisibility(View.GONE);
                    }
                }
            }
            break;

            case AUDIO_GETTING_TRACK_INFO_DIALOG:
            {
            // Start fetching the track info shown once this dialog closes
                if (trackInfoItem != null) {
                    // Live streams are read by a playback listener. An address that matches
                    // lastBadTrackInfoHtml skips the fetch and shows the details with empty info.
                    if (trackInfoItem.source.isLive()) {
                        if (isDifferentFromLastBad(trackInfoItem.uri)) {
                            final AudioItem item = trackInfoItem;
                            Radio71092PlayerListener listener = new Radio71092PlayerListener(this, item);

                            PlaybackListener task = new PlaybackListener(listener);
                            trackInfoTask = task;
                            task.execute(trackInfoItem.uri);
                        }
                        else {
                            showTrackInfo(trackInfoItem, TrackInfo.empty());
                        }
                    }
                    else {
                        final AudioItem item = trackInfoItem;
                        Radio71092MetadataListener listener = new Radio71092MetadataListener(this, item);

                        // Other items are read by a metadata task: assets through a file
                        // descriptor, and everything else by address.
                        if (trackInfoItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String fileName = trackInfoItem.uri;

                                // A playlist folder is put in front of the asset name. For
                                // example, folder "music" and item "a.mp3" open "music/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                    fileName = folder + "/" + fileName;
                                AssetFileDescriptor descriptor = getAssets().openFd(fileName);

                                task.execute(descriptor);
                            }
                            catch (IOException e) {
                                // When the asset cannot be opened, the fetch state is cleared and
                                // an error runnable is posted for the item.
                                e.printStackTrace();

                                final AudioItem item2 = trackInfoItem;
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Radio71092TrackInfoErrorRunnable(this, item2));
                                }
                            }
                        }
                        else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(trackInfoItem.uri);
                        }
                    }
                }
                else {
                    // Showing this dialog with no item posts a failure runnable and logs the case
                    // instead of starting a fetch.
                    if (uiHandler != null) {
                        uiHandler.post(new Radio71092TrackInfoFailureRunnable(this));
                    }

                    Analytics.logMessage("Radio", "Show Track Info", "Error (AudioItem null)");
                }
            }
            break;

            default:
                break;
        }
    } // end onPrepareDialog()

    @Override
    protected Dialog onCreateDialog(final int id)
    {
        Dialog dialog;

        switch (id)
        {
            case AUDIO_TRACK_INFO_DIALOG:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The info view is inflated only here and kept, because onPrepareDialog fills it
                // and onSaveInstanceState reads its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // Both OK and cancel clear showingTrackInfo, so the dialog is not restored after
                // recreation.
                dialog = new AlertDialog.Builder(this).
                    setTitle(R.string.track_info_dialog_title).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int button) {
                            showingTrackInfo = false;
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    }).create();
            }
            break;

            case AUDIO_GETTING_TRACK_INFO_DIALOG:
            {
                // An indeterminate spinner stays up until showTrackInfo removes it or the user
                // cancels it.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the fetch and drops the item. Without a task the dialog is only
                // cancelled, not removed.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // removeDialog discards the dialog, so the next showDialog creates it
                            // again.
                            removeDialog(AUDIO_GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
            }
            break;

            default:
            {
                dialog = super.onCreateDialog(id);
            }
            break;
        } // end switch dialog being created

        return dialog;
    } // end onCreateDialog()

    void showTrackInfo(AudioItem audioItem, TrackInfo trackInfo)
    {
        // The fetch state is cleared before the UI work is posted.
        trackInfoTask = null;
        trackInfoItem = null;

        // Every dialog change is posted to uiHandler, so it runs on the main thread. With no
        // handler nothing is shown.
        if (uiHandler != null) {
            final AudioItem item = audioItem;
            final TrackInfo info = trackInfo;
            uiHandler.post(new Runnable()
            {
                public void run()
                {
                    // The progress dialog is removed before the details dialog opens.
                    removeDialog(AUDIO_GETTING_TRACK_INFO_DIALOG);

                    fillTrackInfo(item, info);

                    // New info always opens at the top. Only a restored dialog uses a saved
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(AUDIO_TRACK_INFO_DIALOG);

                    // The analytics label depends on whether the address differs from
                    // lastBadTrackInfoHtml.
                    if (isDifferentFromLastBad(item.uri))
                        Analytics.logMessage("Radio", "Show Track Info", "Valid 7.html");
                    else
                        Analytics.logMessage("Radio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    } // end showTrackInfo()

    private void fillTrackInfo(AudioItem item, TrackInfo info)
    {
        // Null or empty info keeps only the item's title, and the stream section is set empty so
        // onPrepareDialog hides it.
        if (info == null || info == TrackInfo.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        else {
            String eol = System.getProperty("line.separator");

            // A song title goes under the item title after a blank line. For example, "Station"
            // and "Song" give "Station", an empty line, then "Song".
            if (info.getSongTitle().length() > 0)
                trackInfoTitle = item.title + eol + eol + info.getSongTitle();
            else
                trackInfoTitle = item.title;

            StringBuilder builder = new StringBuilder();

            // Any nonzero online value counts as online.
            String msg = info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
            builder.append(msg).append(eol);

            // Status, listeners, peak, maximum and bitrate each take one line, with no separator
            // after the last.
            msg = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            builder.append(msg).append(eol);

            msg = getString(R.string.metadata_peak_listeners, info.peakListeners);
            builder.append(msg).append(eol);

            msg = getString(R.string.metadata_max_listeners, info.maxListeners);
            builder.append(msg).append(eol);

            msg = getString(R.string.metadata_bitrate, info.bitrate);
            builder.append(msg);

            trackInfoShoutcast = builder.toString();
        }

        // Artist, album and year are always cleared, so onPrepareDialog hides their sections. The
        // description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    } // end fillTrackInfo()

    private boolean isDifferentFromLastBad(String url)
    {
        // A null address counts as not different, so it is treated like the last bad one.
        return (url != null && !url.equals(lastBadTrackInfoHtml));
    } // end isDifferentFromLastBad()

//
//  Service-related methods
//
    private void stopBlink()
    {
        // The blink stops only when the time view has been looked up, and leaves it visible, not
        // hidden mid-blink.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink()
    {
        // Blinking starts only when the timer exists. stopBlink undoes it.
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        // Needs both the service and the playlist field, and holds only when the service's
        // playlist matches this one.
        return (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Receives the playlist manager's results, swaps a loaded or expanded playlist into the screen
     * and the service, and manages the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("net.mivorio.dev130378.app158040.Radio71092.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. It holds when the service has no
                // playlist, or its playlist matches the current one, and then the new playlist is
                // handed over.
                boolean isSamePlaylist = (audioService != null) ?
                    audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist) : false;

                // A loaded playlist starts with repeat OFF and keeps the current order.
                // getPlaylistMode runs before the field changes, so the order is the old
                // playlist's.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder playlistOrder = getPlaylistMode();

                // The loaded playlist comes from the manager's static slot. Null leaves the screen
                // unchanged.
                Playlist loadedPlaylist = Radio71092_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistOrder;

                    // Merging keeps the service's current track before the list shows the new
                    // items.
                    mergePlaylist(playlist);
                    updateList();

                    // The loaded playlist is written back right away.
                    savePlaylist();

                    // audioService is not null here, because isSamePlaylist can only be true with
                    // a bound service.
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // A paused player on this playlist makes the time label blink again after the
                    // swap.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlink();
                }
            }
            else if ("net.mivorio.dev130378.app158040.Radio71092.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // Playlist could not be loaded.   Try expanding it.
                expandPlaylist();
            }
            else if ("net.mivorio.dev130378.app158040.Radio71092.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the load path, except that nothing is saved here, because the expand
                // request already asked the manager to save.
                boolean isSamePlaylist = (audioService != null) ?
                    audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist) : false;

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder playlistOrder = getPlaylistMode();

                Playlist loadedPlaylist = Radio71092_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistOrder;

                    mergePlaylist(playlist);
                    updateList();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner is hidden even when no expanded playlist was returned.
                hideProgressAction();
            }
            else if ("net.mivorio.dev130378.app158040.Radio71092.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("net.mivorio.dev130378.app158040.Radio71092.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistStatus name. Only ERROR_EXPANDING changes the
                // screen, by hiding the spinner.
                String messageId = intent.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS");
                if (messageId != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(messageId);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideProgressAction();
                        }
                        break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    private void mergePlaylist(Playlist newPlaylist)
    {
    // Preserve playlist settings while merging in newer items
        if (audioService != null && newPlaylist != null) {
            // With no playlist in the service, the new one is handed over directly. Otherwise it
            // replaces the old one only when the two match.
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                // Called before the old and new playlists are compared.
                Playlist.prepare();

                // When the service already holds this playlist, the index is left as it is.
                if (oldPlaylist.sameAs((Object)playlist)) {
                // No need to merge in this case
                }
                else if (oldPlaylist.matches(newPlaylist)) {
                    // The old index is kept when it still points at the service's current item.
                    // Otherwise the item is searched in the new playlist, first as an object and
                    // then by address.
                    int index = oldPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
                        index = -1;
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            // Falls back to the address when the item object is not found in the
                            // new playlist.
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    }

                    // An index of -1, or one beyond the new playlist, leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                else
                    return;

                // The new playlist takes the service's playback state, so it reports the same play
                // state.
                newPlaylist.playbackState = audioService.getState();
            }

            // The playlist is handed over and the player type set again in every case that was not
            // returned above.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void updatePlaybackUi()
    {
        // Nothing updates unless the service plays this screen's playlist.
        if (audioService != null && isPlayingThisPlaylist()) {
            boolean isValidPlayState = audioService.hasTrack();

            if (isValidPlayState) {
                // The title is set only when the view has not been looked up, which happens after
                // onStop or playTrack clear it, so broadcast titles are not overwritten.
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                // -1 means no position, which shows as 0:00. Other values are milliseconds.
                int position = audioService.getPosition();
                if (position != -1)
                    setCurrentTimeText(TimeFormat.format(position));
                else
                    setCurrentTimeText("0:00");

                // The position updater is scheduled one second ahead only while playing and only
                // when the time view has been looked up. It then reschedules itself.
                if (audioService.isPlaying()) {
                    if (currentTimeView != null)
                        currentTimeView.postDelayed(positionUpdater, 1000);
                }
            }
            else
                setCurrentTimeText("0:00");

            // The play and pause buttons follow the service's play state even when it has no
            // track.
            updatePlayPauseButtons(
                audioService.isPlaying());
        }
    }

    private boolean hasTelephony()
    {
        // A null telephony manager counts as telephony. Only PHONE_TYPE_NONE means a device
        // without a phone.
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void showProgressAction()
    {
        // Without the refresh item, progressStarted remembers the request, and onCreateOptionsMenu
        // shows the spinner once the menu exists.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressStarted = false;
        }
        else
            progressStarted = true;
    }

    private void hideProgressAction()
    {
        // Removing the spinner also clears any pending request.
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, (View)null);
        progressStarted = false;
    }

    /**
     * Registered in onStart for the ringtone service's set and error broadcasts, and unregistered
     * in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"net.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev130378.app158040.SetRingtoneService.ERROR".equals(action);
            }
        } // end onReceive()
    } // end class SetRingtoneReceiver

    private void setTrackAsSound(int index, int type)
    {
        // External storage must be mounted. Otherwise a toast names the sound type and nothing is
        // sent.
        String extStorageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
        else if (playlist != null) {
            // An invalid index gives null and shows the could-not-get-item toast.
            AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (audioItem != null) {
                // Live streams cannot be set as sounds, and ringtones need telephony. Each case
                // shows its own toast.
                if (audioItem.source.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                }
                else if (!hasTelephony() && type == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else {
                    // The item, the playlist's folder and the sound type (1, 2 or 4) go to the
                    // ringtone service, which reports back by broadcast.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("net.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type)
    {
        String typeName;

        // Sound types are 1 (ringtone), 2 (notification) and 4 (alarm).
        switch (type)
        {
            case 1:
            {
                typeName = getString(R.string.ringtone);
            }
            break;

            case 2:
            {
                typeName = getString(R.string.notification_sound);
            }
            break;

            case 4:
            {
                typeName = getString(R.string.alarm_sound);
            }
            break;

            // Any other value throws, including request type 3, which callers turn into 4 before
            // calling.
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return typeName;
    }

    private String getNowPlayingText(AudioItem audioItem)
    {
        // Builds the track's text and always wraps it in the listening-to string, even when the
        // text inside is empty.
        String message = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album  = audioItem.album;
                String artist = audioItem.artist;
                String year   = audioItem.year;

                boolean showAlbum  = (album  != null && album.length()  > 0);
                boolean showArtist = (artist != null && artist.length() > 0);
                boolean showYear   = (year   != null && year.length()   > 0);
                // Present parts go in parentheses, in the order album, artist, year. For example,
                // title "Song", album "A" and year "1999" give "Song (A, 1999)".
                if (showAlbum || showArtist || showYear) {
                    message = title + " (";
                    if (showAlbum) {
                        message += album;

                        if (showArtist)
                            message += (", " + artist);
                        if (showYear)
                            message += (", " + year);
                    }
                    else if (showArtist) {
                        message += artist;
                        if (showYear)
                            message += (", " + year);
                    }
                    else if (showYear)
                        message += year;
                    message += ")";
                }
                else
                    message = title;

                // Remote items get their address after a space.
                if (audioItem.isRemote()) {
                    if (message.length() > 0)
                        message += " ";
                    message += audioItem.uri;
                }
            }
            else {
                // An item with no title shows its address, or empty text when it has none.
                String url = audioItem.uri;

                if (url != null && url.length() > 0)
                    message = audioItem.uri;
                else
                    message = "";
            }
        }

        return getString(R.string.listening_to, message);
    }

//
//  Private Member Variables
//
    private final Handler   uiHandler = new Handler();
    /**
     * True only from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean         retainingInstance;
    /**
     * serviceBound is true between connect and disconnect or unbind. serviceStartRequested covers
     * a bind that has been requested and has not connected yet.
     */
    private boolean         serviceBound          = false;
    private boolean         serviceStartRequested = false;
    private ImageButton     playButton;
    private ImageButton     pauseButton;
    private ImageButton     stopButton;

    /**
     * The seek bar and title view are cleared in onStop and looked up again as needed. The time
     * view, once found, is kept.
     */
    private SeekBar         seekBar;
    private TextView        currentTimeView;
    private TextView        trackTitleView;
    /**
     * Last text put on the title. It is saved with the instance state and shown again on restore.
     */
    private String          statusText;

    /**
     * Null until the service connects, and cleared in onDestroy. Every use checks it first.
     */
    private AudioService    audioService;
    private AudioServiceReceiver    audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * The playlist this screen shows. The service may hold the same object or a matching copy, and
     * isPlayingThisPlaylist compares them.
     */
    private Playlist        playlist;
    private CacheSession    sessionStateCache;

    /**
     * True while the info dialog is showing. onCreate restores it, and it is cleared by OK or
     * cancel.
     */
    boolean showingTrackInfo;

    /**
     * Inflated with the info dialog and reused by onPrepareDialog and onSaveInstanceState.
     */
    private View            trackInfoView;
    /**
     * Scroll offset of the info dialog's text, restored by a posted scrollTo.
     */
    int                     trackInfoScrollY;
    String                  trackInfoTitle;
    String                  trackInfoAlbum;
    String                  trackInfoArtist;
    String                  trackInfoYear;
    String                  trackInfoShoutcast;
    String                  trackInfoDescription;
    /**
     * Item whose info is being fetched. It is non-null from the context menu until the fetch ends,
     * fails or is cancelled.
     */
    AudioItem               trackInfoItem;
    /**
     * The running fetch. Cancelling the progress dialog or destroying the screen cancels it.
     */
    TrackInfoTask           trackInfoTask;
    /**
     * volatile makes a write from any thread visible to the next read in isDifferentFromLastBad.
     * It is restored from the instance state.
     */
    volatile String         lastBadTrackInfoHtml;

    /**
     * These flags control both whether context menu entries are added and whether their handlers
     * act.
     */
    private boolean         ringtoneEnabled = false;
    private boolean         notificationEnabled = false;
    private boolean         alarmEnabled = false;
    private boolean         shareEnabled = true;
    private boolean         shareMenuVisible = true;
    /**
     * The refresh item while the menu shows it. It is null before the menu exists or when refresh
     * is removed.
     */
    private MenuItem        refreshMenuItem;
    /**
     * Set on cache service connect. The adapter and the cache check read it.
     */
    private AudioCacheService        audioCacheService;
    /**
     * Holds the running check so startCacheCheck and onStop can cancel it.
     */
    private CacheCheckTask          cacheCheckTask;
    private boolean         audioCacheBound;
    private SetRingtoneReceiver     setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True when the playlist goes through the manager's load, expand and save. When false, the
     * playlist is built in onCreate.
     */
    private boolean         playlistExpandable;
    /**
     * A spinner requested before the refresh item existed.
     */
    private boolean         progressStarted;
    /**
     * Whether the menu keeps the refresh item. It is set for expandable playlists.
     */
    private boolean         needRefreshAction;

    /**
     * Last swatch color, applied to the control bar's background.
     */
    private int             toolbarColor;

    /**
     * Updates position and time, then schedules itself again one second later while the service
     * plays. The first call comes from updatePlaybackUi.
     */
    private Runnable        positionUpdater = new Runnable()
    {
        public void run()
        {
            // Without a service it stops without rescheduling.
            if (audioService != null) {
                // The seek bar is looked up again after a restart, as the Stopped state does.
                if (seekBar == null)
                    seekBar = (SeekBar)findViewById(R.id.seekbar);
                if (seekBar != null) {
                    int ms = audioService.getPosition();
                    // -1 means no position, and the label then shows 0:00.
                    if (ms != -1) {
                        seekBar.setProgress(ms);
                        setCurrentTimeText(TimeFormat.format(ms));
                    }
                    else {
                        seekBar.setProgress(ms);
                        setCurrentTimeText("0:00");
                    }

                    // Scheduled on the seek bar here and on the time view in the other branch, so
                    // rescheduling follows whichever view exists.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(positionUpdater, 1000);
                }
                else {
                    int ms = audioService.getPosition();
                    if (ms != -1)
                        setCurrentTimeText(TimeFormat.format(ms));
                    else
                        setCurrentTimeText("0:00");

                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(positionUpdater, 1000);
                }
            }
        }
    };

    /**
     * Connects the cache service through its binder's reference and queues this screen's cache
     * file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder gives the service through serviceRef.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            audioCacheBound = true;

            // Loads this screen's cache index, and the service reports the result as LOADED.
            audioCacheService.queueFile(CACHE_FILENAME);
        }

        // Only the flags and the session cache are cleared. audioCacheService keeps its last
        // reference.
        public void onServiceDisconnected(ComponentName className)
        {
            audioCacheBound = false;

            sessionStateCache = null;
        }
    };

    /**
     * Takes the audio service from the binder, syncs the controls, and shares the playlist with
     * the service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder gives the service through serviceRef, the same way as the cache
            // connection.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            // The controls reflect the service's state as soon as it connects.
            updatePlaybackUi();

            // A service paused on this playlist makes the time label blink again.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                startBlink();

            AudioService service2 = audioService;
            if (playlist != null && service2 != null) {
                Playlist playlist2 = audioService.getPlaylist();
                // An empty service gets this screen's playlist without autoplay.
                if (playlist2 == null || playlist2.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(playlist2)) {
                    // When the service already holds a matching playlist, the screen adopts the
                    // service's object, so both share one current index and state.
                    playlist = playlist2;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist2);
                    }
                }

                // A pending refresh plays the first track once the service is ready.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
        }

        // Only the flag is cleared, so onStart binds again only after onStop has reset
        // serviceStartRequested.
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    }; // end ServiceConnection()

    // Toggles the current time label on each tick
    private Blinker blinkTimer = new Blinker(new Runnable()
    {
        // Each tick switches the time label between visible and invisible. blinkVisible holds the
        // next state to apply.
        public void run()
        {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Default ARGB colors for the controls until applyToolbarTheme sets them.
     */
    private int             controlColor = 0xDFFFFFFF;
    private int             controlAccentColor = 0xDFFFFFFF;
    /**
     * -1 until onCreate reads the display's rotation.
     */
    private int             displayRotation = -1;

    /**
     * Created on first use and reused by showToast.
     */
    private Toast           toast = null;

    /**
     * When set, updateList or the service connection plays track 0 and clears it. onCreate sets it
     * false.
     */
    private boolean         refreshPending;
    /**
     * Overwritten in onStart from the default play mode preference.
     */
    private PlayerType      playerType = PlayerType.STREAM;

    /**
     * Set up in onCreate. Saving and restoring the scroll position go through layoutManager, and
     * every adapter lookup goes through recyclerView.
     */
    protected LinearLayoutManager  layoutManager;
    protected RecyclerView         recyclerView;

    /**
     * Starts false, so the first blink tick hides the label.
     */
    private boolean         blinkVisible = false;
}
