/*
 * Shows a list of radio tracks and drives playback of them through a bound AudioService, while a
 * bound AudioCacheService tracks download and cache state for each row. The playlist is either
 * built directly from resource arrays or loaded and expanded by the Radio7723_PlaylistManager
 * service, whose results come back as broadcasts that replace the playlist field and hand it to
 * the player service. onStart binds both services and registers four broadcast receivers, and
 * onStop saves, unbinds and unregisters them, so the service fields may be null at any point and
 * every user checks them. Track details go through two managed dialogs: id 3 shows progress and
 * starts a background fetch, whose listener calls showTrackInfo, which dismisses it and opens id
 * 2. Setting a ringtone passes through a write-settings check, then a storage permission check,
 * before SetRingtoneService is started.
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
 * List music tracks that can be played individually, or as a collection, as in a playlist.
 */
public class Radio7723 extends MivorioActivity implements
        View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener
{
    /**
     * Created in onCreate; its adapter is built only once, by the first refreshList call, and
     * later calls only swap the adapter's playlist.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private static boolean sFirstLaunch = true;
    /**
     * Static, so every instance of this screen shares one helper; isParentReachable is its only
     * user here.
     */
    private static MivorioActivity.NavigationHelper sMivorioHelper = new MivorioActivity.NavigationHelper();
    /**
     * Set only in onCreateOptionsMenu and only when the refresh action is kept; while it is null,
     * showProgressIndicator records the request in startProgressPending instead of changing the
     * menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Saved and restored with the instance state, so a progress request made before the menu
     * existed still shows after the screen is recreated.
     */
    private boolean startProgressPending;
    /**
     * Chosen in onCreate from whether the playlist is expandable; onCreateOptionsMenu removes the
     * refresh item when this is false.
     */
    private boolean needRefreshAction;
    /**
     * -1 means no accent chosen yet; onCreate replaces it with the theme default, and the share
     * actions use its name as the fallback text.
     */
    int accentColor = -1;
    /**
     * The list's playlist; it is replaced by the service's matching copy on connection and by the
     * manager's playlist on load or expansion broadcasts.
     */
    private Playlist playlist;
    /**
     * Set when the framework asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Decides in onCreate whether to load through the playlist manager or build directly, and in
     * onRestart and onStop whether to refresh or save.
     */
    private boolean playlistExpandable;
    /**
     * Request code of a ringtone request awaiting a permission answer; -1 means none. Codes 1, 2
     * and 3 stand for ringtone, notification sound and alarm.
     */
    private int pendingPermissionCode = -1;
    /**
     * Playlist position of the item waiting to become a ringtone; -1 means none. It outlives the
     * permission dialog and the settings screen.
     */
    private int pendingRingtoneType = -1;

    /**
     * Refreshed from the preferences in every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * Null until the player connection delivers the service and again after onDestroy, so every
     * use is guarded.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * True while the track info dialog is open; cleared by its OK button or cancel, and restored
     * after recreation.
     */
    boolean showingTrackInfo;

    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    /**
     * At most one sync runs at a time, because startCacheSync cancels the previous task before
     * starting another.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Created on first use and then reused, only its text being replaced for each message.
     */
    private Toast toast = null;
    /**
     * Starting value that applyToolbarTheme overwrites in onCreate once it has a color from the
     * theme or the caller.
     */
    private int toolbarTextColor = -536870913;
    private int toolbarSwatchColor = -536870913;
    private int toolbarColor;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind is requested so onStart does not bind a second time while the first is still
     * pending; onStop clears it only when the service was bound.
     */
    private boolean serviceBinding = false;
    private boolean cacheBound;
    private CacheSession loaderTask;
    /**
     * Inflated each time dialog 2 is created; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info text, saved across recreation and applied once the dialog
     * has been laid out.
     */
    int trackInfoScrollY;
    /**
     * The track info strings below are written by showTrackInfo, shown by onPrepareDialog and
     * carried through the saved instance state.
     */
    String trackTitleText;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose details are being fetched; the context menu sets it before showing dialog 3 and
     * onPrepareDialog reads it to start the fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * The running details fetch; the progress dialog's cancel and onDestroy cancel it, and
     * showTrackInfo clears it when results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile, so a read on any thread sees the latest write; isNewBadHtml compares item URIs
     * with it.
     */
    volatile String lastBadHtml;
    /**
     * The four receivers are created and registered in onStart only while null, and unregistered
     * and set back to null in onStop, so each is registered once per start.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * These flags decide both whether the context menu offers an entry and whether selecting it
     * does anything.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Toggled by every blink tick, so the elapsed time shows on one tick and hides on the next.
     */
    private boolean blinkOn = false;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Last title text set, kept even when no title view exists; it is saved with the instance
     * state and compared with the no_track string.
     */
    private String statusText;
    /**
     * When true, the first track starts once the service connects or the list refreshes; either
     * path clears it after acting.
     */
    private boolean autoPlayPending;
    /**
     * Created on the thread that builds the activity, so runnables posted from background
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Connect to Music Player service.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Runs on binding; it stores the service, updates the controls and reconciles the
        // service's playlist with this screen's one.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder hands out the service through its reference; the checks below test
            // audioService for null instead of assuming the cast yielded a service.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            // Restarts the blinking time display when the service is already paused on this
            // playlist, so a paused state is shown without waiting for a new state broadcast.
            if ((audioService != null) && isPlayingThisPlaylist()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                // If the service has no playlist, give it this one
                Playlist p = audioService.getPlaylist();
                // An empty or missing service playlist is replaced with this screen's one, without
                // starting playback.
                if ((p == null) || (p.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(p)) {
                    // Use the service's copy of the matching playlist
                    playlist = p;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(p);
                    }
                }
                // Plays from the top only after the service has a playlist; the flag is cleared so
                // a later reconnection does not restart playback.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    /**
     * Connect to Music Cache Manager service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Stores the cache service and asks it to queue this screen's cache file; the LOADED
        // broadcast that follows starts a cache sync.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.queueFile("Radio7723_cache.dat");
        }

        // Dropping the connection also drops the loader reference.
        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            loaderTask = null;
        }
    };

    /**
     * Blink the text view used to indicate live media.
     */
    private Blinker blinkTimer = new Blinker(new Runnable()
    {
        // Each tick flips the time text between visible and invisible, so two ticks make one full
        // blink; it does nothing until the time view has been looked up.
        @Override
        public void run()
        {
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
     * Update time indicator during playback.
     * Called periodically from UI thread.
     */
    private Runnable progressUpdater = new Runnable()
    {
        // Runs on the UI thread and reschedules itself one second later while the service is
        // playing; once playback stops it is not posted again.
        @Override
        public void run()
        {
            // Without a service there is nothing to read and the runnable ends without
            // rescheduling.
            if (audioService != null) {
                // The seek bar is looked up again after a restart, as the Stopped state does.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    // Use seek bar if available
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none, so the text falls back to
                    // "0:00" rather than formatting -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // The next tick is posted on the same view that ran this one.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // No seek bar, just text view
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormat.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Get human readable text describing this audio track, as a string.
     *
     * @param selectedItem The audio item.
     * @return The text description.
     */
    private String describeTrack(AudioItem selectedItem)
    {
        // Builds "title (album, artist, year)" with empty parts skipped, then adds the URI for
        // remote items, and wraps the result in the listening_to string. Example: title "Song",
        // album empty, artist "Band", year "1999" gives "Song (Band, 1999)". An item with no title
        // uses its URI alone, and a null item or one without title or URI gives an empty name.
        String name;
        if (selectedItem != null) {
            name = selectedItem.title;
            boolean hasTitle = (name != null) && (name.length() > 0);
            if (hasTitle) {
                String albumName = selectedItem.album;
                boolean hasAlbum = (albumName != null) && (albumName.length() > 0);
                String artistName = selectedItem.artist;
                boolean hasArtist = (artistName != null) && (artistName.length() > 0);
                String yearName = selectedItem.year;
                boolean hasYear = (yearName != null) && (yearName.length() > 0);
                // The parentheses are added only when at least one of album, artist or year has
                // text, so a bare title stays bare.
                if (hasAlbum || hasArtist || hasYear) {
                    // Use title, album, artist and year
                    name += " (";
                    if (hasAlbum) {
                        name += albumName;
                        if (hasArtist) {
                            name += ", " + artistName;
                        }
                        if (hasYear) {
                            name += ", " + yearName;
                        }
                    } else if (hasArtist) {
                        name += artistName;
                        if (hasYear) {
                            name += ", " + yearName;
                        }
                    } else if (hasYear) {
                        name += yearName;
                    }
                    name += ")";
                }
                // Append the Play URL if the item has one
                if (selectedItem.isRemote()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += selectedItem.uri;
                }
            } else if ((selectedItem.uri != null) && (selectedItem.uri.length() > 0)) {
                // No title, use the Play URL
                name = selectedItem.uri;
            } else {
                name = "";
            }
        } else {
            name = "";
        }

        // The name is passed as an argument to the listening_to format string.
        return getString(R.string.listening_to, name);
    }

    /**
     * Prepare to initialize ringtone after fetching file system permission if necessary.
     *
     * @param permissionCode The permission request code.
     * @param ringtoneAction The index of the item to be used as the ringtone.
     */
    private void setRingtoneOrRequest(int permissionCode, int ringtoneAction)
    {
        // The pending values are stored before anything else because the rationale dialog and
        // onRequestPermissionsResult run later and read them instead of these parameters.
        pendingPermissionCode = permissionCode;
        pendingRingtoneType = ringtoneAction;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission to write file system not available.
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show dialog with reason for needing the permission
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pending code, which names the ringtone
                                        // type when the permission answer comes back.
                                        ActivityCompat.requestPermissions(Radio7723.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Any answer other than the positive button drops the
                                        // pending request.
                                        pendingPermissionCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionCode);
            }
        } else {
            // Permissions already available, set ringtone
            switch (permissionCode) {
                // Codes 1, 2 and 3 select ringtone, notification sound and alarm; these are the
                // same codes the context menu groups pass in.
                case 1:
                    setRingtoneForItem(ringtoneAction, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneForItem(ringtoneAction, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneForItem(ringtoneAction, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // With the permission already granted the request is complete, so the pending values
            // are reset.
            pendingPermissionCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Start loading playlist from storage.
     *
     * @param maxAgeMillisecs The loaded file is only used if it is not older than the maximum age.
     */
    private void startPlaylistLoad(long maxAgeMillisecs)
    {
        // The playlist manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
        // PlaylistManagerReceiver handles; the second one starts an expansion.
        Intent loadIntent = new Intent("net.mivorio.dev130378.app158040.Radio7723.PlaylistManager.action.LOAD",
                null, Radio7723.this, Radio7723_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio7723_playlist.json");
        loadIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadIntent);
    }

    /**
     * Show a dialog explaining that a permission dialog will be displayed and why.
     *
     * @param msg              The reason this permission is being requested.
     * @param clickListener    The button click listener.
     * @param cancelListener   The cancel listener.
     */
    private void showPermissionDialog(String msg,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener, which tells them apart by the which argument;
        // dismissing by back or outside touch goes to the cancel listener.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Show metadata about the track including title, album name,
     * artist, and year.
     *
     * @param item       AudioItem being played.
     * @param metaData   Scraped metadata from the stream.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo metaData)
    {
        // Called by the track info listeners once details are known; it clears the fetch state
        // first, so a later cancel of the progress dialog finds no task to cancel.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            // The dialog work is posted to the UI thread because callers may deliver results from
            // a background thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next
                    // showDialog(3) creates it again and onPrepareDialog starts a fresh fetch.
                    removeDialog(3);
                    // With stream details the title gets the song title under it, separated by a
                    // blank line, and the status text lists online state, listeners, peak, maximum
                    // and bitrate on separate lines.
                    if((metaData != null) && (metaData != TrackInfo.empty())) {
                        String eol = System.getProperty("line.separator");
                        if (metaData.getSongTitle().length() > 0) {
                            trackTitleText = item.title + eol + eol + metaData.getSongTitle();
                        } else {
                            trackTitleText = item.title;
                        }
                        trackShoutcast = (metaData.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        trackShoutcast += eol + getString(R.string.metadata_current_listeners, metaData.currentListeners, metaData.uniqueListeners) +
                                eol + getString(R.string.metadata_peak_listeners, metaData.peakListeners) +
                                eol + getString(R.string.metadata_max_listeners, metaData.maxListeners) +
                                eol + getString(R.string.metadata_bitrate, metaData.bitrate);
                    } else {
                        trackTitleText = item.title;
                        trackShoutcast = "";
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    // A new dialog starts at the top rather than at a scroll offset left over from
                    // an earlier track.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // Logs which of the two cases applied, using the same comparison that
                    // onPrepareDialog used to decide whether to fetch.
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
     * Set playlist playback order to shuffle or sequential.
     *
     * @param order     The playlist order (shuffle, sequential).
     * @param msg       The message (if any) to show in a toast.
     */
    private void setPlaylistMode(Playlist.PlaylistOrder order, String msg)
    {
        // The order is applied to this screen's playlist and to the service's playlist, which may
        // be a different object, and then stored under PLAYLIST_MODE as the enum name.
        Playlist sp = null;
        if (playlist != null) {
            playlist.order = order;
        }
        if (audioService != null) {
            sp = audioService.getPlaylist();
        }
        if (sp != null) {
            sp.order = order;
        }
        // Store mode in preferences
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev130378.app158040.AudioActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                // commit writes the preferences synchronously on the UI thread.
                editor.commit();
            }
        }
        // A null or empty message stores the mode without a toast, which is how the options menu
        // calls it.
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * Set Repeat mode to none, repeat one track, or repeat all tracks.
     *
     * @param mode  The repeat mode.
     * @param msg   The message to show in toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg)
    {
        // The service applies the mode through its own setter, while the local playlist's field is
        // set directly.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // Store mode in preferences
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev130378.app158040.AudioActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum name is stored so the mode can be looked up again by name.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * Update the player controls.
     *
     * @param playing  true if media is playing.
     */
    private void updateControls(boolean playing)
    {
        // The pause button replaces the play button only while this playlist is the one playing;
        // if the service plays a different playlist, play stays visible.
        boolean show = (playing && isPlayingThisPlaylist());

        // Play
        if (playButton == null) {
            // Buttons are looked up lazily because the controls come from a ViewStub that may not
            // have inflated.
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Pause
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
     * Test if the given HTML differs from the last bad one.
     *
     * @param newHtml The HTML to check.
     *
     * @return true if different, false if not.
     */
    private boolean isNewBadHtml(String newHtml)
    {
        // A null argument gives false. Otherwise any value unequal to lastBadHtml gives true,
        // including the case where lastBadHtml is still null.
        boolean isNewHtml = false;
        if (newHtml != null) {
            if (!newHtml.equals(lastBadHtml)) {
                isNewHtml = true;
            }
        }
        return isNewHtml;
    }

    /**
     * Prepare to set ringtone after fetching settings write permission (if necessary).
     *
     * @param permissionCode The permission request code.
     * @param ringtoneType   The index of the item to be used as the ringtone.
     */
    private void requestWriteSettingsPermission(int permissionCode, final int ringtoneType)
    {
        // The pending values survive the trip to the system settings screen and are read again in
        // onActivityResult.
        pendingPermissionCode = permissionCode;
        pendingRingtoneType = ringtoneType;

        // Show dialog with reason for needing the permission
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent action;
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Send user to the system settings screen for modifying system settings.
                                action = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page for this package instead
                                // of the general list.
                                action.setData(Uri.parse("package:net.mivorio.dev130378.app158040"));
                                startActivityForResult(action, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Refusing ends the ringtone request.
                                pendingPermissionCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Show a toast with the given text.
     *
     * @param msg   Message to display.
     */
    private void showToast(String msg)
    {
        // Empty or null messages are ignored.
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Set the text that reports the time elapsed in the current track
     * during playback.
     *
     * @param text  The current position as a string.
     */
    private void setTimeText(String text)
    {
        // The time view is looked up once and kept; onStop does not clear this reference, unlike
        // the title view and seek bar.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Color the player controls and labels.
     *
     * @param textColor Foreground color to use, or -1 to take it from the toolbar theme.
     */
    private void applyToolbarTheme(int textColor)
    {
        // -1 asks for the contrast color of the toolbar theme's primary color; any other value is
        // used as given.
        if (textColor == -1) {
            // No color given, use the one from the toolbar theme
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                toolbarTextColor = ThemeUtils.getContrastColor(ThemeUtils.getColorPrimary(this, themeId));
            }
        } else {
            toolbarTextColor = textColor;
        }
        // The swatch color starts as the text color and is then recomputed against the toolbar's
        // primary color when a theme exists.
        toolbarSwatchColor = toolbarTextColor;
        int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            toolbarSwatchColor = ThemeUtils.getContrastColor(ThemeUtils.getColorPrimary(this, toolbarThemeId), toolbarTextColor);
        }
        ImageView splayButton = (ImageView)findViewById(R.id.play);
        if (splayButton != null) {
            // SRC_IN tints the icon in the text color while keeping its own shape and
            // transparency.
            splayButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView spauseButton = (ImageView)findViewById(R.id.pause);
        if (spauseButton != null) {
            spauseButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        // Tweak labels
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(toolbarTextColor);
        }
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(toolbarTextColor);
        }
        // Tweak images
        ImageView sstopButton = (ImageView)findViewById(R.id.stop);
        if (sstopButton != null) {
            sstopButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Request the appropriate action based on the ringtone type to be set.
     *
     * @param selectedItem The selected item to use for a ringtone.
     * @param type         The ringtone type (ringtone, notification, or alarm).
     */
    private void setRingtoneForItem(int selectedItem, int type)
    {
        // Checks in order: external storage mounted, a playlist present, a valid position, then
        // that the item is not a live stream and that ringtones go only to phones with telephony;
        // each failure shows a long toast instead.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(selectedItem)) {
                    item = playlist.getItem(selectedItem);
                }
                if (item != null) {
                    // Only local files can be used, not live streams
                    if (item.source.isLive()) {
                        String unable = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, unable, Toast.LENGTH_LONG).show();
                    } else if (!isCellularAvailable() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        // Ringtones can't be set on devices without telephony
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The item, its playlist folder and the ringtone type go to
                        // SetRingtoneService, whose result broadcasts reach SetRingtoneReceiver.
                        Intent ringtoneIntent = new Intent(Radio7723.this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("net.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("net.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("net.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String unable = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, unable, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Play the selected track.
     *
     * @param selectedItem The position of the track in the playlist.
     */
    private void playTrack(int selectedItem)
    {
        // Make sure selection is current
        if (playlist != null) {
            // The playlist's current index is set before the service receives the playlist, so the
            // service and list agree on the track.
            playlist.setCurrentIndex(selectedItem);
        }
        AudioItem playItem = null;
        // The item comes from the adapter, so a position the adapter cannot resolve plays nothing.
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            playItem = (AudioItem) adapter.getItem(selectedItem);
        }
        // Nothing starts without a bound service, since the play action and class are taken from
        // it.
        if ((playItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // Start the Intent
            Intent playIntent = new Intent(audioService.getActionPlay(),
                    null, Radio7723.this, audioService.getClass());
            playIntent.putExtra("net.mivorio.dev130378.app158040.extra.TRACK_INDEX", selectedItem);
            startService(playIntent);
            // Clearing the cached title view makes the next updatePlayerUi reload the title from
            // the service, as it only sets the title when this reference is null.
            titleView = null;
            // Connect to service if not already connected
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Set the text that describes the current track.
     *
     * @param text The text to display.
     */
    private void setTrackTitle(String text)
    {
        // The text is stored first so it can be saved and restored even when the title view is
        // missing.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Get a string describing the given ringtone type.
     *
     * @param type The type of ringtone (ringtone, notification, or alarm).
     * @return Capitalized human readable text indicating the ringtone type.
     */
    private String getRingtoneTypeName(int type)
    {
        // Callers in this class pass only the three RingtoneManager types; any other value throws
        // IllegalArgumentException.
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
     * Expand playlist by loading metadata from track files.
     */
    private void expandPlaylist()
    {
        // Expansion reads the track files named by the resource arrays and builds full items, then
        // saves them to the playlist JSON file; completion arrives as PLAYLIST_EXPANDED, failure
        // as ERROR.
        Intent expandIntent = new Intent("net.mivorio.dev130378.app158040.Radio7723.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio7723_PlaylistManager.class);

        // Temporary playlist required for the expansion
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.cacheKey = "Radio7723/radio_playlist_158040_130378_7723";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.order = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = getClass().getName();
        Playlist exp = expander.build();
        Radio7723_PlaylistManager.setCurrentPlaylist(exp);

        expandIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio7723_track_files);
        expandIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio7723_track_titles);
        expandIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio7723_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio7723_track_types);
        expandIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio7723_playlist.json");
        expandIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // The progress indicator stays until the expanded or error broadcast hides it, or until
        // onStop.
        showProgressIndicator();
    }

    /**
     * Show the current playlist in the list.
     */
    private void refreshList()
    {
        // The first call creates the adapter with this activity as click and context menu
        // listener; later calls only give the existing adapter the new playlist.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                AudioListAdapter cursorAdapter = new AudioListAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_radio7723);
                cursorAdapter.setCache(cacheService);
                recyclerView.setAdapter(cursorAdapter);
            } else {
                AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Resume where user left off
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                int listPos = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listPos);
                }
            }
            // Auto start first track if the service is stopped, or paused on another playlist.
            if (autoPlayPending && (playlist != null) && (audioService != null)) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                final boolean playingSame = playlist.matches(servicePlaylist);
                // Autoplay starts track 0 only if the service is stopped, or paused on another
                // playlist; a service playing or paused on this playlist is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !playingSame)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Get the playlist order.
     *
     * @return The playlist order.
     */
    private Playlist.PlaylistOrder getPlaylistMode()
    {
        // order starts null, so it is taken from the playlist or the service, falling back to
        // SEQUENTIAL.
        Playlist.PlaylistOrder order = null;
        // Update mode from selected playlist or from the current one in the service
        if (order == null) {
            // A playlist, if present, wins over the service's order.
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
     * Save state of playlist and display so we can show it properly
     * if the activity is restarted.
     */
    private void savePlaylistState()
    {
        // Saves the first fully visible row plus the playlist's playback state and current index;
        // nothing is saved before the layout manager exists.
        if (layoutManager != null) {
            int posn = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example in an empty list, so the top is stored
            // instead.
            if (posn == -1) {
                posn = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", posn);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Check if this playlist is being played by the service.
     *
     * @return true if this playlist is playing.
     */
    private boolean isPlayingThisPlaylist()
    {
        // Matching compares playlist content, not object identity, so a reloaded copy of the same
        // playlist still counts as this one.
        return ((audioService != null) &&
                (playlist != null) &&
                playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Check if write permission has been granted.
     * @return true if permission is available, false if not.
     */
    private boolean canWriteSettings()
    {
        // Before Android 6.0 (M) there is no runtime check for writing system settings, so true is
        // returned.
        boolean canWrite = true;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Check if the device has telephony.
     *
     * @return true if the phone type is known, false if the device has no telephony.
     */
    private boolean isCellularAvailable()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as available; only the PHONE_TYPE_NONE answer gives
        // false.
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Show a progress indicator in the ActionBar.
     * Use a flag in case the menu isn't constructed yet.
     */
    private void showProgressIndicator()
    {
        // With the menu built, the refresh item's view becomes the indeterminate progress layout;
        // otherwise the flag defers it to onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Hide the progress indicator in the ActionBar.
     */
    private void hideProgressIndicator()
    {
        // Restoring a null action view brings back the normal refresh icon; the flag is cleared
        // either way so a later menu build does not show progress.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressPending = false;
    }

    /**
     * Update player UI if the service is playing this playlist.
     */
    private void updatePlayerUi()
    {
        // Does nothing unless the service is on this playlist; otherwise the controls keep showing
        // another playlist's state.
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if(audioService.hasTrack()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // -1 means the service has no position, shown as "0:00".
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormat.format(position));
                } else {
                    setTimeText("0:00");
                }
                // If currently playing, set a timer to update progress
                if (audioService.isPlaying() && (currentTimeView != null)) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            // Update indicators and buttons
            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Give the service the new playlist, keeping the service's current track selected
     * if it is playing a matching playlist.
     *
     * @param newPlaylist The new playlist.
     */
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        // Example: the service plays the item at index 4 of an older copy, and the new playlist
        // holds the same item at index 2; indexOf finds 2, which becomes the new current index. If
        // the item is gone, its URI is tried, and if that fails too the current index stays as it
        // was.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist sp = audioService.getPlaylist();
            if (sp != null) {
                Playlist.prepare();
                // When the service already holds this screen's playlist, the index search is
                // skipped and only the state is copied.
                if (!sp.sameAs(playlist)) {
                    // A service playlist that does not match the new one is left in place and the
                    // new playlist is not given to the service.
                    if (!sp.matches(newPlaylist)) {
                        return;
                    }
                    int currentIndex = sp.getCurrentIndex();
                    // The service's own playlist index is trusted only when it points to the item
                    // the service reports as current.
                    if (currentIndex == -1 ||
                        !AudioItem.areSame(sp.getItem(currentIndex), audioService.getCurrentItem())) {
                        // Look for the service's track in the new playlist
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            currentIndex = newPlaylist.indexOf(serviceItem);
                            if (currentIndex == -1) {
                                // Try for same URI if the item doesn't match
                                currentIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist takes the service's playback state, so the list shows the right
                // play or pause state for it.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Save current playlist, including descriptions.
     */
    private void savePlaylist()
    {
        // The manager saves whatever playlist is set through its static setter, so it is set just
        // before the save starts.
        Intent saveIntent = new Intent("net.mivorio.dev130378.app158040.Radio7723.PlaylistManager.action.SAVE",
                null, Radio7723.this, Radio7723_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio7723_playlist.json");

        Radio7723_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Play the track selected in the list.
     *
     * @param selectedItem  The item number that was selected.
     */
    @Override
    public void onTrackPlay(final int selectedItem)
    {
        // Negative positions are ignored, for example -1 when no row is resolved.
        if (selectedItem >= 0) {
            playTrack(selectedItem);
            Analytics.logEvent("Radio", "Play", "Radio7723");
        }
    }

    /**
     * Populate the context menu for a particular item.
     *
     * @param menu     The context menu.
     * @param position The position of the item in the list that the context menu is being
     *                 populated for.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position)
    {
        // The group id records the action and the item id the row position; onContextItemSelected
        // reads both back.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, the same rule setRingtoneForItem applies.
            if (ringtoneAllowed && isCellularAvailable()) {    // Set ringtone
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {  // Set notification sound
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {         // Set alarm sound
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {         // Share the selected item
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * What analytics tag are we using for this activity?
     *
     * @return The tag to use.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    /**
     * Does this activity need us to take full control of setting the window color?
     *
     * @return true if we need to handle it, false if it is handled for us.
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Get the parent class names array read from a resource file.
     *
     * @return The parent class name array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Detail activities have a different parent and other attributes.
     *
     * @return true if this is a Detail Activity.
     */
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Can we reach our parent?
     * @return true if parent is reachable, false if not.
     */
    @Override
    protected boolean isParentReachable()
    {
        return sMivorioHelper.isReachable(this, "material");
    }

    /**
     * Use the Toolbar as the ActionBar if true is returned.
     *
     * @return true if the Toolbar should be used for the ActionBar.
     */
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 is the one used when opening the system write-settings screen.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Permission granted (settings write).
                if ((pendingPermissionCode != -1) &&
                        (pendingRingtoneType != -1)) {
                    // Re-entering setRingtoneOrRequest moves on to the storage permission check
                    // before the ringtone is set.
                    setRingtoneOrRequest(pendingPermissionCode, pendingRingtoneType);
                }
            } else {
                // Permission denied, clear the pending request.
                pendingPermissionCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handle the player control buttons.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null) {
            int id = v.getId();
            // Play gives the service this playlist and starts the current track, or track 0 when
            // there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getActionPlay(),
                            null, Radio7723.this, audioService.getClass());
                    playIntent.putExtra("net.mivorio.dev130378.app158040.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    Analytics.logEvent("Radio", "Play", "Radio7723");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getActionPause(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getActionStop(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only when it plays this playlist; otherwise
                // they just move the list's current track and redraw the rows.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getActionRewind(),
                            null, this, audioService.getClass());
                    startService(prevIntent);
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
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getActionSkip(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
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
                // Each press toggles between sequential and shuffle and shows a toast with the new
                // state.
                boolean isSequential = (getPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL);
                if (isSequential) {
                    setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The current mode comes from the playlist, and each press selects the next one.
                Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null))
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Each press cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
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
                }
            }
        }
    }

    /**
     * Respond to selecting items from the context menu.
     *
     * @param item The item that was clicked.
     * @return true if menu was handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled;
        // The item id holds the row position set in onCreateTrackMenu; -1 means the item did not
        // come from this menu and goes to super.
        final int itemNumber = item.getItemId();
        if (itemNumber != -1) {
            switch (item.getGroupId())
            {
                case 1:             // Set ringtone
                    // Writing system settings is checked before storage; when it is missing the
                    // settings screen is shown first and onActivityResult continues the request.
                    if (ringtoneAllowed) {
                        // Writing system settings may need permission first
                        if (canWriteSettings()) {
                            setRingtoneOrRequest(1, itemNumber);
                        } else {
                            requestWriteSettingsPermission(1, itemNumber);
                        }
                    }
                    break;
                case 2:             // Set notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneOrRequest(2, itemNumber);
                        } else {
                            requestWriteSettingsPermission(2, itemNumber);
                        }
                    }
                    break;
                case 3:             // Set alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneOrRequest(3, itemNumber);
                        } else {
                            requestWriteSettingsPermission(3, itemNumber);
                        }
                    }
                    break;
                case 4:             // Share description
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(itemNumber);
                            if (selectedItem != null) {
                                // The share text is the track's description in the listening_to
                                // format, with the accent color name used when the text is empty.
                                String text = describeTrack(selectedItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ThemeColors.getName(this, accentColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:             // Track info
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemNumber);
                        if (selectedItem != null) {
                            selectedItem.source.isLive();
                            // The dialog's prepare step reads this field to know which item to
                            // fetch.
                            pendingTrackItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:            // Download and play
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemNumber);
                        // Downloads are offered only for downloadable items that are not live
                        // streams.
                        if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.source.isLive()) {
                            // With the cache service bound, the call goes to it directly;
                            // otherwise an intent with AUTOPLAY true starts it, and its DOWNLOADED
                            // broadcast plays the track when done.
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("net.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            Analytics.logEvent("Radio", "Play", "Radio7723");
                        }
                    }
                    break;
                case 12:            // Download
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemNumber);
                        if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.source.isLive()) {
                            if (cacheService != null) {
                                // Same as the previous case, except the last argument and the
                                // AUTOPLAY extra are false.
                                cacheService.download(selectedItem.uri, false, false);
                            } else {
                                Intent loadIntent = new Intent("net.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                loadIntent.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", selectedItem.uri);
                                loadIntent.putExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", false);
                                startService(loadIntent);
                            }
                        }
                    }
                    break;
                case 13:            // Cancel download
                    if (playlist != null)
                    {
                        // Cancelling needs the bound cache service; without it the selection does
                        // nothing.
                        if (cacheService != null) {
                            AudioItem selectedItem = playlist.getItem(itemNumber);
                            if (selectedItem != null) {
                                cacheService.cancelDownload(selectedItem.uri);
                            }
                        }
                    }
                    break;
                case 14:
                    playTrack(itemNumber);
                    Analytics.logEvent("Radio", "Play", "Radio7723");
                    break;
                case 15:
                    playTrack(itemNumber);
                    Analytics.logEvent("Radio", "Play", "Radio7723");
                    break;
                case 16:            // Pause
                    // Pause, and stop below, act only when the service is on this playlist and the
                    // row is its current track.
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemNumber)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getActionPause(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:            // Stop
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemNumber)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getActionStop(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:            // Reset cached file progress
                    // For the current track on this playlist, playback is reset and its cached
                    // progress set to 0; for any other row only the progress is reset; the rows
                    // are redrawn when either happened.
                    boolean update = false;
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemNumber)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(itemNumber), 0);
                            }
                            update = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(itemNumber), 0);
                            update = true;
                        }
                    }
                    if (update) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:            // Delete cached file
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemNumber);
                        if (selectedItem != null) {
                            // Deleting goes through the bound service when possible and through a
                            // DELETE intent otherwise.
                            if (cacheService != null) {
                                cacheService.deleteItem(selectedItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("net.mivorio.dev130378.app158040.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", selectedItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups return super's answer at once instead of reporting the item
                    // as handled.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Inflate the views for this activity
     *
     * @param savedInstanceState Bundle that may contain saved app state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Records whether a track info fetch or dialog is being restored, which decides the age
        // limit on the saved playlist.
        boolean hasTrackInfo = false;

        super.onCreate(savedInstanceState);

        // Set text for ActionBar
        setToolbarTitle(R.string.Radio7723_activity_title);

        // Inflate the radio controls; hide the stub if that fails.
        ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the id given to the root of the inflated controls layout.
            vs.setInflatedId(View.NO_ID);
            // If the stub did not inflate, it is hidden so no empty area remains.
            if (vs.inflate() == null) {
                vs.setVisibility(View.GONE);
            }
        }

        // Assign button listeners
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The RecyclerView for the list.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout when adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only an unset accent (-1) is replaced by the default.
        if (accentColor == -1) {
            accentColor = ThemeColors.getDefault(this);
        }

        if (savedInstanceState != null) {
            // Each key read here is written by onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            hasTrackInfo = (pendingTrackItem != null) || showingTrackInfo;
            trackTitleText = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // If the title was saved, use it
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Autoplay is switched off here, before any playlist is built or loaded.
        autoPlayPending = false;

        // If the manager is already loading, a second load is not started; the pending result will
        // arrive as a broadcast.
        if (!Radio7723_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio7723_track_types,
                    R.array.Radio7723_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Accept a saved playlist up to one day old unless track info is being shown
                long maxAgeMillisecs = (!showingTrackInfo && !hasTrackInfo) ? 86400000L : 0L;
                startPlaylistLoad(maxAgeMillisecs);
            } else {
                // Build the playlist directly from the resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.cacheKey = "Radio7723/radio_playlist_158040_130378_7723";
                Playlist.PlaylistExpander trackBuilder = builder.withResources(this,
                        R.array.Radio7723_track_files,
                        R.array.Radio7723_track_titles,
                        R.array.Radio7723_track_descriptions,
                        R.array.Radio7723_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.order = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.className = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            // Only a fresh start recomputes these flags, since after recreation they were restored
            // from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio7723_track_types,
                        R.array.Radio7723_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion still in progress gets its progress indicator back.
            if (Radio7723_PlaylistManager.isExpanding(this)) {
                showProgressIndicator();
            }
        }

        // The hardware volume keys control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the ad banner.
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.showContentAd(this, adLayout, AdConfig.Placement.CONTENT, false);

        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes the controls take their colors from the toolbar theme until
        // onToolbarSwatchReady supplies others.
        applyToolbarTheme(-1);
    }

    /**
     * Create the track info and progress dialogs.
     *
     * @param id   The id of the dialog.
     * @return The created dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialogs: showDialog creates each id once through this method and then calls
        // onPrepareDialog on every showing.
        Dialog dialog = null;

        switch (id) {
            case 2:             // Track info
                // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
                // its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag stops onSaveInstanceState from saving the
                                // dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = dialogBuilder.create();
                break;
            case 3:             // Getting track info
                // Dialog 3 is an indeterminate progress dialog; onPrepareDialog starts the fetch
                // whose result replaces it.
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface thisDialog) {
                        // Cancelling stops the fetch and removes the dialog so the next request
                        // creates a fresh one; with no task running, cancel changes nothing here.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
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

    /**
     * Create the Options Menu from XML-Inflated menu.xml in menu package.
     *
     * @param menu  The menu.
     * @return The menu was inflated.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // The menu is inflated before items are removed or changed, so findItem finds them.
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            // Always show the share action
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

        // The refresh item is kept only for expandable playlists, and a deferred progress request
        // is applied now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showProgressIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Handle Activity clean up for any resources.
     */
    @Override
    protected void onDestroy()
    {
        // The running fetch is cancelled so its results do not try to show a dialog after the
        // activity is gone.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Process user action on the options menu.
     *
     * @param item The option menu item.
     * @return true if the action was handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        boolean handled = false;

        switch(itemId)
        {
            case R.id.share:
                // Share text comes from the service's now-playing text when it has a track, plus
                // the URI for a remote item; otherwise from the current playlist item; and lastly
                // from the accent color name.
                String playStatus = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if ((trackName != null) && (trackName.length() > 0) &&
                            !trackName.equals(getString(R.string.no_track))) {
                        playStatus = getString(R.string.listening_to, trackName);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if ((item1 != null) && item1.isRemote()) {
                        if (playStatus.length() > 0) {
                            playStatus += " ";
                        }
                        playStatus += item1.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    playStatus = describeTrack(playlist.getCurrentItem());
                }
                if (playStatus.length() == 0) {
                    playStatus = getString(R.string.listening_to, ThemeColors.getName(this, accentColor));
                }
                // Start Android Share Intent
                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, playStatus);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getActionStop(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding, so the rebuilt list can scroll back
                // to it.
                savePlaylistState();
                expandPlaylist();
                Analytics.logEvent("Radio", "Refresh", "Radio7723");
                Analytics.logMessage("Radio", "Refresh", null);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                // The shuffle items leave handled false, so the selection is also passed to super.
                setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items are handled only with a playlist; without one they go to super.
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
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        // Saving here covers a restart from any later stopped state.
        super.onPause();
        // Save list position and playlist state for when we restart.
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Fill in the track info dialog, or start fetching track info for the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Dialog 2 is filled from the track fields; dialog 3 starts the fetch for
        // pendingTrackItem.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section is shown only when its text is non-empty; its heading, divider line and
            // text are hidden together otherwise.
            if (showingTrackInfo && (trackInfoView != null)) {
                // Title
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if ((trackTitleText != null) && (trackTitleText.length() > 0)) {
                        titleText.setText(trackTitleText);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackArtist != null) && (trackArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                // Album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                // Year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackYear != null) && (trackYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                // Shoutcast Status
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                // Description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackDescription != null) && (trackDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, when the description
                            // has its full height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // For live streams, a fetch starts only when the URI differs from lastBadHtml;
                // otherwise empty details are shown at once.
                if (item.source.isLive()) {
                    // Only fetch stream info if the HTML differs from the last bad one
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackItem = item;
                        final Radio7723PlayerListener infoListener = new Radio7723PlayerListener(this, item);
                        PlaybackListener streamTask = new PlaybackListener(infoListener);
                        trackInfoTask = streamTask;
                        // The task runs in the background with the stream URI; its listener
                        // delivers the result to showTrackInfo.
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    final Radio7723MetadataListener infoListener = new Radio7723MetadataListener(this, item);
                    // Assets are opened from the APK; for example folder "music" and URI "a.mp3"
                    // give the asset path "music/a.mp3".
                    if (item.isAsset()) {
                        // Load track metadata from the assets.
                        AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                        trackInfoTask = assetTask;
                        try {
                            String newPlayUrl = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // An empty or null folder leaves the URI as the asset path.
                            if ((folder != null) && !"".equals(folder)) {
                                newPlayUrl = folder + "/" + newPlayUrl;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(newPlayUrl);
                            assetTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Radio7723TrackInfoErrorRunnable(this, item));
                            }
                        }
                    } else {
                        // Load remote track metadata
                        RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Without an item there is nothing to fetch; a failure runnable is posted and the
                // case is logged.
                if (handler != null) {
                    handler.post(new Radio7723TrackInfoFailureRunnable(this));
                }
                Analytics.logMessage("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Prepare the Screen's standard options menu to be displayed.
     *
     * @param menu  The menu.
     *
     * @return true to show the menu, false to not.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handle permission request response.
     *
     * @param requestCode  The request code passed to requestPermissions().
     * @param permissions  The requested permissions.
     * @param grantResults Permission results corresponding to the permissions array.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        // The request codes are the ones setRingtoneOrRequest passed; codes 1, 2 and 3 set
        // ringtone, notification and alarm when the first result is a grant.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission was granted. Set the ringtone.
                    setRingtoneForItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission was granted. Set the notification sound.
                    setRingtoneForItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission was granted. Set the alarm sound.
                    setRingtoneForItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                // Let super handle it
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every answer, granted or not.
        pendingPermissionCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists are refreshed on restart; the manager's stored status decides
        // whether to expand again or reload the saved file.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio7723_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Refresh the current Playlist from the track files
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Refresh the current playlist from the JSON file if less than 24 hours old
                startPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Restore instance state after a config change.
     *
     * @param inState   Bundle with state to restore.
     */
    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is keeping the instance; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Save instance state before switching to another activity or before
     * a configuration change, like rotating the screen.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);

        // Only a pending item is stored; onCreate reads a missing key as null.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the open dialog, so it is saved only while the dialog
        // shows.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitleText);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Does nothing when the user leaves the activity.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Bind to the player service and register the broadcast receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Check preferences to see if streaming or caching.
        streamMode = PodcastPreferences.getDefaultPlayMode(this);

        // The player service is bound once per start; a bind still in progress is not repeated.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Bind to Music Playback service.
            Intent playIntent = new Intent("net.mivorio.dev130378.app158040.audio.action.START",
                    null, Radio7723.this, AudioService.class);
            // Player type 3 is the same value the play intents and the playerType assignments in
            // this class use.
            playIntent.putExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound while the screen shows; it loads the screen's cache index.
        bindService(new Intent("net.mivorio.dev130378.app158040.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // The service receiver handles player state, position, title, track change and error
        // broadcasts.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev130378.app158040.broadcast.STATE_CHANGED");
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

        // The cache receiver handles LOADED, STATUS_CHANGE and DOWNLOADED.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev130378.app158040.AudioCache.broadcast.LOADED");
            filter.addAction("net.mivorio.dev130378.app158040.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("net.mivorio.dev130378.app158040.AudioCache.broadcast.DOWNLOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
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

        // The playlist receiver handles the manager's load, not-loaded, save, expand and error
        // broadcasts.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev130378.app158040.Radio7723.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev130378.app158040.Radio7723.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev130378.app158040.Radio7723.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev130378.app158040.Radio7723.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev130378.app158040.Radio7723.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Uses whatever service reference is already known; a later connection updates the UI
        // again.
        updatePlayerUi();
    }

    /**
     * Save the playlist if needed, stop background work, unbind from the service
     * and unregister the receivers.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        // The playlist is saved only if the manager is not already saving, so two saves do not
        // overlap.
        if (playlistExpandable && !Radio7723_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // Stop updating the cache status
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Always disconnect from Service
        if (serviceBound) {
            // The player connection is unbound only if bound, and both flags are cleared so the
            // next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The cache connection is always unbound, matching the unconditional bind in onStart.
        unbindService(cacheConnection);
        cacheBound = false;
        // Receivers are unregistered and set to null so onStart registers fresh ones.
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
        // Clear view references. These are looked up again when needed.
        titleView = null;
        seekBar = null;
        // Hide any ActionBar progress
        hideProgressIndicator();
    }

    /**
     * Used to respond to toolbar swatch color changes.
     *
     * @param swatchColor The background color.
     * @param textColor   The foreground color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // Nothing else to do if using a default swatch
        if(swatchColor != -1) {
            toolbarColor = swatchColor;
            // Change the color of the controls
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    /**
     * Set the layout for this activity.
     */
    @Override
    protected void setContentView()
    {
        // This is the layout that the ViewStub, recycler and ad layout lookups in onCreate rely
        // on.
        setContentView(R.layout.audio_main);
    }

    /**
     * Handle Ringtone Set Broadcast messages from the Ringtone Setter Service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Both the success and error broadcasts are received, but neither changes the screen.
            String action = intent.getAction();
            if ("net.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("net.mivorio.dev130378.app158040.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Handle Playlist Manager Broadcast messages from the Service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Each playlist broadcast updates the list, the service and the progress indicator.
            String action = intent.getAction();

            // equalPlaylists compares the service with the playlist before it is replaced; the
            // loaded copy is then adopted with repeat OFF and the previous order, given to the
            // service, shown and saved again.
            if ("net.mivorio.dev130378.app158040.Radio7723.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Playlist restored from a JSON file.
                final boolean equalPlaylists = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                         audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder order = getPlaylistMode();
                Playlist p = Radio7723_PlaylistManager.getPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = mode;
                    playlist.order = order;
                    updateServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    // When the service had no playlist or one matching the old one, it is given
                    // the loaded copy even if updateServicePlaylist returned early.
                    if (equalPlaylists) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlayerUi();
                    // Blink the time while paused
                    if ((audioService != null) && isPlayingThisPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev130378.app158040.Radio7723.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // File not found, expand playlist and create it.
                expandPlaylist();
            } else if ("net.mivorio.dev130378.app158040.Radio7723.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Update the playlist display with expanded items.
                final boolean equalPlaylists = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                         audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder order = getPlaylistMode();
                Playlist p = Radio7723_PlaylistManager.getPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = mode;
                    playlist.order = order;
                    updateServicePlaylist(playlist);
                    refreshList();
                    if (equalPlaylists) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Hide the indeterminate progress indicator in the ActionBar
                hideProgressIndicator();
            } else if ("net.mivorio.dev130378.app158040.Radio7723.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("net.mivorio.dev130378.app158040.Radio7723.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Stop the progress indicator if expanding failed
                String error = intent.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS");
                // The status extra must be a PlaylistStatus name, since valueOf throws
                // IllegalArgumentException for any other name; only ERROR_EXPANDING hides the
                // progress indicator.
                if (error != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch(status) {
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

    /**
     * Receive broadcasts from the Cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The rows show the cache state of their items, so each change of the cache redraws them.
            AudioListAdapter adapter = (recyclerView != null) ? (AudioListAdapter) recyclerView.getAdapter() : null;
            // Every cache broadcast gives the adapter the current cache service, which may have
            // changed since the adapter was built.
            if (adapter != null) {
                adapter.setCache(cacheService);
            }
            String action = intent.getAction();
            // LOADED means the cache index is read, so the rows' states can be synced.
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

    /** Starts a cache sync in place of one that still runs. */
    private void startCacheSync()
    {
        // The running sync is cancelled first, so only the newest one redraws the list.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The activity is set before execute, because the background work reads its fields.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Receive state change and playing text broadcasts from Service.
     * Update UI, including buttons and other controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Broadcasts from a service playing some other playlist are ignored.
            String action = intent.getAction();
            // Only react while the service is playing this playlist
            if (isPlayingThisPlaylist()) {
                if ("net.mivorio.dev130378.app158040.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.STATE");
                    intent.getIntExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 0);
                    // The state extra is a PlaybackState name; valueOf throws for a null or
                    // unknown name.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                    switch (playbackState)
                    {
                        // Preparing shows the new title, the pause button and a steady time reset
                        // to zero.
                        case Preparing:
                            // Make sure non-null in case onReceive received before onServiceConnected
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updateControls(true);
                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        // Stopped resets the seek bar and time, shows play and clears the title
                        // unless it already shows no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updateControls(false);
                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if ((statusText != null) &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Playing refreshes from the service, which also restarts the
                        // once-a-second updater, and stops the blink.
                        case Playing:
                            updatePlayerUi();
                            updateControls(true);
                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows play and starts blinking the time.
                        case Paused:
                            updateControls(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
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
                    if (seekBar != null) {
                        // A missing position extra reads as 0, shown as its formatted time.
                        int position = intent.getIntExtra("net.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormat.format(position));
                    } else {
                        int position = intent.getIntExtra("net.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormat.format(position));
                    }
                } else if ("net.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String playingText = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track; when the service is stopped, a text other than
                    // no_track is replaced with an empty title.
                    if ((playingText == null) || (playingText.length() == 0)) {
                        playingText = getString(R.string.no_track);
                    } else if (audioService != null) {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if ((playbackState == AudioService.PlaybackState.Stopped) &&
                                (statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            // Use a blank string
                            playingText = "";
                        }
                    }
                    setTrackTitle(playingText);
                } else if ("net.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do
                } else if ("net.mivorio.dev130378.app158040.broadcast.ERROR".equals(action)) {
                    // An error message, if present, replaces the title.
                    String playStatus = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.ERROR_MESSAGE");
                    if (playStatus != null) {
                        setTrackTitle(playStatus);
                    }
                }
            }
        }
    }

    /**
     * Update cache item status for items in the playlist.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by startCacheSync before execute; the background work reads and updates the
         * activity's playlist and services through it.
         */
        Radio7723 activity;

        /**
         * Runs off the UI thread and returns true when any cache item was changed, which
         * onPostExecute uses to decide whether to redraw.
         */
        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean updated = false;

            // Without a playlist or cache service there is nothing to sync and false is returned.
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean keepSaved = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    final boolean isPlayingThis = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another playlist plays, the checks below also test isPlayingThis, so no
                    // row here gets a playing state.
                    AudioItem current = isPlayingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // Cancellation is checked before each track, so a replaced sync stops early.
                    for (int trackNum = 0; (trackNum < trackCount) && !isCancelled(); trackNum += 1) {
                        AudioItem item = activity.playlist.getItem(trackNum);
                        if (item != null) {
                            String p = item.uri;
                            final boolean isCurrent = item.isSameAs(current);
                            if (activity.cacheService.hasItem(p)) {
                                CacheItem ci = activity.cacheService.getItem(p);
                                // A saved entry stays saved only when caching is enabled and its
                                // file still exists; otherwise it is marked unsaved.
                                if (ci.saved) {
                                    boolean saveFile = keepSaved &&
                                            (activity.cacheService != null) &&
                                            (p != null) &&
                                            (p.length() > 0) &&
                                            ((new File(activity.cacheService.getItemPath(p)).exists()));
                                    if (!saveFile) {
                                        // Mark saved items as not saved if they shouldn't be kept
                                        activity.cacheService.setItemSaved(p, false);
                                        updated = true;
                                    }
                                }
                                CacheItem.CacheState state = ci.state;
                                // With auto download on, queued downloadable non-live items start
                                // downloading in the background.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    boolean download = item.isDownloadable() && !item.source.isLive();
                                    if (download) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) {
                                    // Not playing this one now, so mark it as stopped
                                    if (!isPlayingThis || !isCurrent) {
                                        activity.cacheService.setItemStatus(p, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // Example: three rows, the second current and streaming; rows 1 and 3
                            // marked PLAYING become STOPPED, row 2 becomes STREAMING, and the list
                            // is redrawn.
                            if (isPlayingThis) {
                                if (isCurrent) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setItemStatus(p, CacheItem.CacheState.STREAMING);
                                            updated = true;
                                        } else {
                                            activity.cacheService.setItemStatus(p, CacheItem.CacheState.PLAYING);
                                            updated = true;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setItemStatus(p, CacheItem.CacheState.PAUSED);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // With no player service, only the saved-file check runs.
                    int trackCount = activity.playlist.size();
                    for (int trackNum = 0; (trackNum < trackCount) && !isCancelled(); trackNum += 1) {
                        AudioItem item = activity.playlist.getItem(trackNum);
                        if (item != null) {
                            String p = item.uri;
                            if (activity.cacheService.hasItem(p)) {
                                CacheItem ci = activity.cacheService.getItem(p);
                                if (ci.saved) {
                                    boolean saveFile = keepSaved &&
                                            (activity.cacheService != null) &&
                                            (p != null) &&
                                            (p.length() > 0) &&
                                            ((new File(activity.cacheService.getItemPath(p)).exists()));
                                    if (!saveFile) {
                                        // Mark saved items as not saved if they shouldn't be kept
                                        activity.cacheService.setItemSaved(p, false);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return updated;
        }

        /**
         * A cancelled task does nothing; onPostExecute is not called for it.
         */
        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean canUpdate = (Boolean)result;
            // The list is redrawn only when the sync changed something and was not cancelled.
            if (!isCancelled() && canUpdate) {
                // Refresh the list to show the new cache status
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
