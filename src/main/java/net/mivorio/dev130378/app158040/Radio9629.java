/*
 * Drives a radio station list screen: it builds or loads the station playlist, shows it in a
 * RecyclerView, and controls playback through a bound AudioService while a bound AudioCacheService
 * holds a cache state for each item. Buttons, list rows, context menus and options menus become
 * intents sent to those services or to Radio9629_PlaylistManager. Results come back as broadcasts
 * that the inner receivers turn into view updates. The playlist, audioService and cacheService
 * fields are shared by all these paths, and several of them act only while isPlayingPlaylist says
 * the service is on a playlist matching this screen's. onStart binds the services and registers
 * the receivers, onStop undoes both and saves an expandable playlist, and a CacheSyncTask
 * reconciles cache flags in the background after cache loads and playback state changes.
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
 * The activity is its own click listener for the player buttons and its own item-click and
 * context-menu listener for the AudioListAdapter rows. refreshList passes this object to the
 * adapter for those roles.
 */
public class Radio9629 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    // ************************
    // Private data

    private static boolean firstLaunch = true;
    /**
     * Static, so one helper is shared by every instance of this screen; isParentReachable asks it
     * about the "material" parent.
     */
    private static MivorioActivity.NavigationHelper parentHelper = new MivorioActivity.NavigationHelper();

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which
     * for an activity is the main thread. showTrackInfo and the track info error paths post their
     * dialog work through it, so view changes made from task callbacks run on that thread.
     */
    private final Handler handler = new Handler();

    // Accent and alternate colors.
    // These colors are also used for the play button, duration time text and track title
    private int accentColor = 0xDFFFFFFF;
    /**
     * Both colors start at the same translucent white until applyThemeColor replaces them; only
     * accentColor is applied to views in this class.
     */
    private int alternateColor = 0xDFFFFFFF;
    /**
     * Set only from onToolbarSwatchReady when a real swatch arrives, and used there as the
     * background of the music controls.
     */
    private int swatchColor;

    /**
     * True when the resource arrays describe a playlist that Radio9629_PlaylistManager must load
     * or expand; it decides whether onCreate loads through the manager, whether onRestart reloads,
     * and whether onStop saves. Kept across recreation as "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * When true, the first point that has both a playlist and a connected service
     * (onServiceConnected or refreshList) plays track 0 and clears the flag. onCreate sets it to
     * false.
     */
    private boolean pendingRefresh;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; saved as "NeedRefreshAction".
     */
    private boolean needRefreshAction;

    /**
     * Phase of the blink cycle, flipped on every tick of the blinker below.
     */
    private boolean blinkVisible = false;
    // Toggles the current time view while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {

        // Each tick applies the current phase and then flips it: starting from false, the first
        // tick hides the time, the second shows it, the third hides it again, and so on.
        @Override
        public void run() {
            // currentTimeView is filled lazily by setCurrentTime, so a tick that comes before the
            // view is known changes nothing, not even the phase.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Gate the ringtone, notification sound and alarm sound entries of the row context menu;
     * onContextItemSelected checks the same flag again before acting on a selection.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Gates the share entry of the row context menu and its handling in onContextItemSelected.
     */
    private boolean shareEnabled = true;
    /**
     * Gates the share action of the options menu; when false onCreateOptionsMenu removes it.
     */
    private boolean shareOptionEnabled = true;

    /**
     * The trackInfo fields are the contents of track info dialog 2. showTrackInfo fills them,
     * onPrepareDialog reads them, and onSaveInstanceState and onCreate carry them across
     * recreation under the keys "TrackInfoTitle", "TrackInfoScrollY" and the like.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while progress dialog 3 is up; non-null means a fetch
     * is wanted or running. It is saved as "GettingTrackInfo", and when onCreate restores it the
     * playlist load is started with a max age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * Inflated once in onCreateDialog(2) and searched by onPrepareDialog and onSaveInstanceState
     * for the section views and the scroll view.
     */
    private View trackInfoView;
    /**
     * The running fetch for dialog 3. It is cleared by showTrackInfo and cancelled by the progress
     * dialog's cancel handler and by onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewBadHtml compares a uri against this value, and it is saved and restored as
     * "LastBad7Html". volatile makes a write from one thread visible to reads on another.
     */
    volatile String lastBadHtml;

    /**
     * The cached views are looked up with findViewById on first use; onStop clears trackTitleView
     * and seekBar so they are looked up again after a restart.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Created in onCreate before anything reads it; the adapter that refreshList installs on it is
     * the one playTrack and the receivers take indices from.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist on screen. It is built from resources in onCreate, or replaced by the manager's
     * playlist when PLAYLIST_LOADED or PLAYLIST_EXPANDED arrives. onServiceConnected may swap it
     * for the service's matching instance so both sides share one object.
     */
    private Playlist playlist;
    // ********************
    private final Runnable progressUpdater = new Runnable() {

        // Polls the service once a second and mirrors its position onto the seek bar and the time
        // text; it posts itself again only while the service reports playing, so a pause or stop
        // ends the loop.
        @Override
        public void run() {
            // After the service disconnects or onDestroy clears the reference, a pending tick does
            // nothing.
            if (audioService == null) {
                return;
            }
            // The seek bar is looked up again after a restart, as the Stopped state does.
            if (seekBar == null) {
                seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            // With a seek bar the loop reposts on the seek bar; without one it reposts on
            // currentTimeView, which setCurrentTime has just looked up.
            if (seekBar != null) {
                int position = audioService.getPosition();
                // getPosition returns -1 when there is no position to show; the time then reads
                // "0:00" instead of a formatted value.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                // Reposting only while playing keeps a single tick chain running per start of
                // playback.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                isLiveRadio();
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTime(TimeFormat.format(position));
                }
                else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    // ********************
    // Service

    private AudioService audioService;
    /**
     * serviceBound is true from onServiceConnected until disconnection or the unbind in onStop.
     * bindRequested keeps onStart and playTrack from binding a second time while a bind is already
     * pending. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * The connection through which onStart and playTrack bind AudioService; once connected, the
     * activity reads state from the service object directly instead of waiting for broadcasts.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is this app's ServiceBinder, and the service object is reached through
            // its serviceRef field.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Brings the time, title and controls in line with whatever the service is doing at
            // the moment of connection.
            isLiveRadio();
            updateNowPlaying();

            // Paused on our playlist: start blinking
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Sync playlist in audio service
            if (playlist != null && audioService != null) {
                // Reconciles the two playlists: a non-empty service playlist that matches this one
                // is adopted, so the activity, the service and the adapter share one object and
                // the service's current index stays valid. Otherwise the service is given this
                // screen's playlist.
                Playlist servicePlaylist = audioService.getPlaylist();
                // If service already has a playlist with items in it
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // A non-matching service playlist is left alone, so the service can keep
                    // playing something else while this screen shows its own list.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();
                        // Replace playlist in list adapter with service's playlist
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Else service has no playlist
                else {
                    // The same player type 3 and autoplay setting are handed over on every path
                    // that gives the service a playlist in this class.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheEnabled());
                }
                isCacheEnabled();
                // This runs only on the branch where this screen's playlist exists, so a pending
                // start of track 0 waits for both the playlist and the service.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps pointing at the old object until
            // onDestroy, and the other paths still check it for null.
            serviceBound = false;
        }
    };

    // **********************
    private String statusText;

    // **********************
    // Cache service

    @SuppressWarnings("FieldCanBeLocal")
    private AudioServiceReceiver audioServiceReceiver;
    @SuppressWarnings("FieldCanBeLocal")
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The receiver fields are created and registered in onStart and unregistered and nulled in
     * onStop, so each start registers fresh instances.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    @SuppressWarnings("FieldCanBeLocal")
    private CacheSession cacheSession;
    /**
     * Reached through the bound connection below; code that needs it without a binding sends
     * intents to AudioCacheService instead.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Bound on every onStart and unbound on every onStop. On connect it asks the cache service to
     * queue "Radio9629_cache.dat", and the LOADED broadcast that AudioCacheServiceReceiver handles
     * starts a cache sync.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.queueFile("Radio9629_cache.dat");
            isCacheEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing cacheSession and cacheBound here does not clear cacheService, so the
            // reference stays until a new connection replaces it.
            cacheBound = false;
            cacheSession = null;
            isCacheEnabled();
        }
    };
    // ********************
    private PlayerType playerType = PlayerType.STREAM;
    @SuppressWarnings("FieldCanBeLocal")
    private Toast toast = null;

    /**
     * The refresh options menu item, or null when the menu has not been created yet or has no
     * refresh item; showRefreshProgress falls back to progressPending while it is null.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that the refresh spinner should show as soon as the refresh item exists; saved as
     * "StartProgressWhenActionReady" so a recreate keeps the spinner.
     */
    private boolean progressPending;
    /**
     * Set true by onRetainCustomNonConfigurationInstance and back to false by onPause.
     */
    private boolean retainingInstance;

    /**
     * The display rotation captured in onCreate; -1 until then or when no display is returned.
     */
    private int rotation = -1;

    /**
     * Index of the theme color; onCreate fills it from ThemeColors.getDefault when still -1, and
     * the share texts fall back to the name of that color.
     */
    int themeColorIndex = -1;
    /**
     * A set-as request waiting on a permission: the type (1 ringtone, 2 notification, 3 alarm) and
     * the row index. -1 in either means nothing pending; every path that ends the request resets
     * both.
     */
    private int pendingRequestCode = -1;
    private int pendingIndex = -1;
    /**
     * True while track info dialog 2 is meant to be up; the dialog's OK and cancel handlers reset
     * it, and it is saved as "ShowingTrackInfo".
     */
    boolean showingTrackInfo;
    /**
     * The running background sync, if any; startCacheSync cancels it before starting another and
     * onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    public Radio9629() {
    }

    // *************************************
    // Fixed settings of this activity
    // *************************************

    private static boolean hasSeekBar() {
        // Fixed answers that shape this screen: no seek bar, live radio, now-playing text shown,
        // cache features off, and repeat off for every playlist the manager delivers.
        return false;
    }

    private static boolean isLiveRadio() {
        return true;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    private static boolean isCacheEnabled() {
        // Since this returns false, each setAutoPlay(isCacheEnabled()) call in this class passes
        // false.
        return false;
    }

    private static Playlist.RepeatMode getRepeatMode() {
        // The PLAYLIST_LOADED and PLAYLIST_EXPANDED handlers put this mode on each delivered
        // playlist, replacing whatever mode it had.
        return Playlist.RepeatMode.OFF;
    }

    // *************************************
    // Action methods
    // *************************************

    private void applySetAs(int itemIndex, int which) {
        // Hands one item to SetRingtoneService after a chain of checks: external storage mounted,
        // a playlist, a valid index, a non-live source, and for ringtones a telephony device. Each
        // failed check shows its own toast. which must be a RingtoneManager ringtone, notification
        // or alarm type, because getTypeName throws IllegalArgumentException for any other value
        // on the error paths that name the type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    // A live stream has no fixed file, so it is refused for every type.
                    if (item.source.isLive()) {
                        // Toast: unable to set live stream as ringtone/notification/etc.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(which)), Toast.LENGTH_LONG).show();
                    }
                    else if (! isOnCellular() && which == RingtoneManager.TYPE_RINGTONE) {
                        // isOnCellular is true when there is no TelephonyManager or its phone type
                        // is not NONE; this toast is reached only for ringtones on a device whose
                        // phone type is NONE.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The service gets the item, the playlist folder and the ringtone type as
                        // extras; its outcome comes back as RINGTONE_SET or ERROR broadcasts,
                        // which SetRingtoneReceiver takes without acting on them.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_TYPE", which);
                        startService(intent);
                    }
                }
                else {
                    // Toast: No item selected
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                // Toast: No playlist
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            // Toast: unable to set ringtone/notification sound/alarm sound without external storage
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(which)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the share text for one item. Example: title "Song", no album, artist "Band", year
     * "1999", remote with uri U gives "Song (Band, 1999) U", wrapped in the listening_to string. A
     * null item yields listening_to with an empty argument.
     */
    @SuppressWarnings("ConstantConditions")
    private String describeItem(AudioItem item) {
        String what = "";
        if (item != null) {
            what = item.title;
            // Without a title the text is just the uri, or empty when there is none; the
            // parenthesised details and the remote uri suffix are added only to titled items.
            if (what == null || what.length() <= 0) {
                what = "";
                if (item.uri != null && item.uri.length() > 0) {
                    what = item.uri;
                }
            }
            else {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // The parentheses appear only when at least one of album, artist and year is
                // non-empty, with the parts present joined by ", " in that order.
                if (haveAlbum || haveArtist || haveYear) {
                    what += " (";
                    if (haveAlbum) {
                        what += album;
                        if (haveArtist) {
                            what += ", " + artist;
                        }
                        if (haveYear) {
                            what += ", " + year;
                        }
                    }
                    else if (haveArtist) {
                        what += artist;
                        if (haveYear) {
                            what += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        what += year;
                    }
                    what += ")";
                }
                // A space separates the uri from the title part; a titled item that is not remote
                // gets no uri.
                if (item.isRemote()) {
                    if (what.length() > 0) {
                        what += " ";
                    }
                    what += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, what);
    }

    private void requestSetAs(int type, int itemIndex) {
        // Entry point for set-as once system settings may be written. The pending fields hold the
        // request across the storage permission dialogs. Without WRITE_EXTERNAL_STORAGE the type
        // doubles as the permission request code, which onRequestPermissionsResult maps back to
        // the same ringtone type. With the permission the request is applied at once.
        pendingRequestCode = type;
        pendingIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, a confirm dialog comes first and
            // only its OK button requests the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why we're asking....
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode still equals the type here, so the result
                                // arrives with request code 1, 2 or 3.
                                ActivityCompat.requestPermissions(Radio9629.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // The dialog's Cancel button goes through this same listener, so
                                // any button other than OK drops the pending request.
                                pendingRequestCode = -1;
                                pendingIndex = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        // Dismissing the dialog without a button also drops the pending request.
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingIndex = -1;
                        }
                    }
                );
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // Types 1 to 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; any other type
            // does nothing but still clears the pending fields below.
            switch (type) {
            case 1:
                applySetAs(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                applySetAs(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                applySetAs(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingRequestCode = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Asks Radio9629_PlaylistManager to load the saved playlist file if it is no older than
     * maxAgeMillis. The answer comes back as PLAYLIST_LOADED, which installs it, or
     * PLAYLIST_NOT_LOADED, which starts expandPlaylist. Callers pass 0 to force a fresh expand or
     * 86400000, which is one day in milliseconds.
     */
    private void startPlaylistLoad(final long maxAgeMillis) {
        // Explicitly target the component in this app that will handle the intent
        final Intent intent = new Intent("net.mivorio.dev130378.app158040.Radio9629.PlaylistManager.action.LOAD", null, this, Radio9629_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio9629_playlist.json");
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); the cancel listener covers dismissal by back or
     * outside touch.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Fills the track info fields from a fetched TrackInfo and swaps progress dialog 3 for info
     * dialog 2. The task and item are cleared first, so the progress dialog's cancel handler,
     * which acts only on a non-null task, has nothing left to cancel. The rest runs in a Runnable
     * posted to handler, so dialogs are shown on the handler's thread.
     */
    @SuppressWarnings("StringBufferReplaceableByString")
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // Dismiss "Getting track info..." dialog
                    removeDialog(3);

                    // Lines are joined with the platform line separator, so the dialog text breaks
                    // the same way on every path.
                    String separator = System.getProperty("line.separator");
                    // Both a null info and the object TrackInfo.empty() returns give a title-only
                    // dialog; the empty trackInfoShoutcast makes onPrepareDialog hide that
                    // section.
                    if (info == null || info == TrackInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        if (info.getSongTitle().length() > 0) {
                            // The song title is placed under the item title after a blank line; an
                            // empty song title leaves the item title alone.
                            trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines: online or offline when the online field is non-zero or zero,
                        // current and unique listeners, peak, maximum, and bitrate, each formatted
                        // through a string resource.
                        trackInfoShoutcast = (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                + separator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                separator + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                separator + getString(R.string.metadata_max_listeners, info.maxListeners) +
                                separator + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Artist, album and year are blanked on every path here, so dialog 2 hides
                    // those three sections for any info shown through this method.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh dialog starts at the top; only a recreate restores a saved scroll
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // The analytics label depends on isNewBadHtml for the item's uri, which is
                    // false for a null uri or one equal to lastBadHtml.
                    if (isNewBadHtml(item.uri)) {
                        Analytics.logMessage("Radio", "Show Track Info", "Valid 7.html");
                    }
                    else {
                        Analytics.logMessage("Radio", "Show Track Info", "Invalid 7.html");
                    }

                }
            });
        }
    }

    /**
     * Applies the order to the activity's playlist and to the service's playlist, which may be the
     * same object, and stores the order's name under "PLAYLIST_MODE" in the shared preference
     * file. The toast shows only for a non-empty message; the options menu paths pass null.
     */
    private void setPlaylistOrder(Playlist.PlaylistOrder order, String msg) {
        if (playlist != null) {
            playlist.order = order;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.order = order;
        }

        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev130378.app158040.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // commit writes synchronously on the calling thread, so the value is on disk when
                // this returns.
                edit.putString("PLAYLIST_MODE", order.name());
                edit.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Same pattern as setPlaylistOrder for the repeat mode: the service, the activity playlist and
     * the "REPEAT_MODE" preference get the new mode, and a toast shows for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev130378.app158040.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * A single Toast is created on first use and reused, with only its text changed before each
     * show.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    // **********************************
    // Updaters
    // **********************************

    // If color is -1, apply color from attributes
    @SuppressWarnings("AccessStaticViaInstance")
    private void applyThemeColor(int color) {

        // -1 means no explicit color: the accent becomes the contrast color of the toolbar theme's
        // primary color. If the theme attribute does not resolve, the previous accent is kept,
        // which is the initial translucent white on the first call.
        if (color == -1) {
            int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (attr != 0) {
                accentColor = ThemeUtils.getContrastColor(ThemeUtils.getColorPrimary(this, attr));
            }
        }
        else {
            accentColor = color;
        }
        // The alternate color starts as the accent and becomes a contrast of the primary color
        // against the accent when the theme attribute resolves.
        alternateColor = accentColor;
        int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (attr != 0) {
            alternateColor = ThemeUtils.getContrastColor(ThemeUtils.getColorPrimary(this, attr), accentColor);
        }

        // The play, pause and stop icons are tinted with SRC_IN, which keeps each icon's shape and
        // replaces its color; the title and time texts take the same accent.
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(accentColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(accentColor);
        }

        button = (ImageView) findViewById(R.id.stop);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Turns a RingtoneManager type into the word used in toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Set the displayed current position time.
     */
    private void setCurrentTime(String time) {
        // The view is looked up on first use; when the layout has no such view the call changes
        // nothing.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is stored even when no title view exists, because onSaveInstanceState saves
        // it and the receivers compare it with the no_track text.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void stopBlinking() {
        // Both guards must hold; the time is forced visible so a blink that stops on its hidden
        // phase does not leave it blank.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    // **************************
    // Update methods
    // **************************

    /**
     * Start playing an item.
     *
     * @param itemIndex Index of the item in the current playlist
     */
    private void playTrack(int itemIndex) {
        // Starts one row's track. The playlist's current index is set first, then the item is read
        // from the adapter, which shares the playlist's indices. Nothing reaches the service
        // unless both the item and a service exist. The play intent goes through startService so
        // the service keeps playing after this screen unbinds, and it carries the index as
        // TRACK_INDEX.
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // An index outside the adapter's range gives a null item from getItem, and nothing further
        // happens.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(itemIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // Explicitly target the component in this app that will handle the intent
            final Intent playIntent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
            playIntent.putExtra("net.mivorio.dev130378.app158040.extra.TRACK_INDEX", itemIndex);

            startService(playIntent);
            // Clearing the cached title view lets updateNowPlaying write the new now-playing text,
            // because it sets the title only while that view is null.
            trackTitleView = null; // Force recalculation
            // When not bound yet, the same intent is used to bind; onServiceConnected then runs
            // updateNowPlaying once the service is reachable.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateNowPlaying();
            }
        }

    }

    /**
     * Update the view with the item we're listening to.
     */
    private void updateNowPlaying() {
        // Update now playing info if service is playing our playlist
        if (audioService != null && isPlayingPlaylist()) {
            // Without a track the time is reset to "0:00" and the title is left unchanged.
            if (audioService.hasTrack()) {
                // Only a null cached view lets the service's text through here; broadcasts keep
                // the title current in other cases.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int seekPos = audioService.getPosition();
                if (seekPos != -1) {
                    setCurrentTime(TimeFormat.format(seekPos));
                }
                else {
                    setCurrentTime("0:00");
                }
                // Starts the once-a-second progress loop when the service is playing;
                // progressUpdater stops it once playback ends.
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else {
                setCurrentTime("0:00");
            }

            // Update controls
            updateControls(audioService.isPlaying());
        }
    }

    private void updateControls(boolean playing) {
        // The pause button shows only when the service is playing this screen's playlist; playing
        // something else shows the play button, as stopped or paused does.
        if (playing && isPlayingPlaylist()) {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks Radio9629_PlaylistManager to rebuild the playlist from the resource arrays and to save
     * it to "Radio9629_playlist.json" afterwards. The expander's settings reach the manager
     * through the static setCurrentPlaylist hand-off, while the array ids travel as extras. The
     * result comes back as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and both hide the
     * spinner shown here.
     */
    private void expandPlaylist() {
        // Explicitly target the component in this app that will handle the intent
        Intent intent = new Intent("net.mivorio.dev130378.app158040.Radio9629.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio9629_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The cache key and the fixed OFF repeat mode match the settings onCreate uses when it
        // builds the playlist directly.
        expander.cacheKey = "Radio9629/radio_playlist_158040_130378_9629";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.order = getPlaylistOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = getClass().getName();
        Radio9629_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID", R.array.Radio9629_track_files);
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio9629_track_titles);
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio9629_track_descriptions);
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio9629_track_types);
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio9629_playlist.json");
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Refresh the displayed list.
     * If there is no adapter, construct a new one and display the list.
     * If there is an adapter, use the adapter's method to refresh the list.
     */
    private void refreshList() {
        // Before onCreate has the list there is nothing to refresh. The first call creates the
        // adapter with this activity as its three listeners and gives it the cache service, which
        // may still be null; later calls only point the adapter at the current playlist.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio9629));
            ((AudioListAdapter) recyclerView.getAdapter()).setCache(cacheService);
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore list scroll position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // Restores the first completely visible row saved by saveScrollPosition, or row 0 when
        // nothing was saved.
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // A pending refresh plays track 0 when the service is stopped, or when it is paused on a
        // playlist that does not match this one; playlist.matches being true is what the local
        // isNewPlaylist holds. A paused service on a matching playlist keeps its place. The flag
        // is cleared either way.
        if (pendingRefresh && playlist != null && audioService != null) {
            boolean isNewPlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && ! isNewPlaylist) {
                playTrack(0);
            }
            pendingRefresh = false;
        }
    }

    /**
     * Chooses the order from this screen's playlist first, then from the service, then SEQUENTIAL;
     * the local starts as null, so the first branch always runs. The playlist's own order may
     * still be null.
     */
    private Playlist.PlaylistOrder getPlaylistOrder() {
        Playlist.PlaylistOrder order = null;
        if (order == null) {
            if (playlist != null) {
                order = playlist.order;
            }
            else if (audioService != null) {
                order = audioService.getPlaylistOrder();
            }
            else {
                order = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Saves to this activity's own preferences: the first completely visible row (0 when none is,
     * as with NO_POSITION on an empty list), and with a playlist also its playback state name and
     * current index. Nothing is written before the layout manager exists.
     */
    private void saveScrollPosition() {

        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * Is the service currently playing/paused playlist? It could be playing/paused something else.
     *
     * @return true if service is already playing our list, false otherwise
     */
    private boolean isPlayingPlaylist() {
        // False whenever the service is unbound or no playlist exists, so every caller that
        // depends on it leaves the service alone in those cases.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before API level 23 (Android M) there is no runtime write-settings permission, so the answer
     * is true; from that level the system is asked with Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean retVal = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retVal = Settings.System.canWrite(this);
        }
        return retVal;
    }

    /**
     * Treats a missing TelephonyManager as cellular; only a phone type of PHONE_TYPE_NONE gives
     * false.
     */
    private boolean isOnCellular() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * When the menu item does not exist yet, progressPending makes onCreateOptionsMenu show the
     * spinner once it creates the item.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    /**
     * Clears progressPending even without a menu item, so a later menu creation does not bring
     * back a spinner for a finished refresh.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * The playlist is handed to the manager through the static setCurrentPlaylist slot before the
     * SAVE intent goes out, so it must be set first. The PLAYLIST_SAVED answer is ignored by
     * PlaylistManagerReceiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev130378.app158040.Radio9629.PlaylistManager.action.SAVE", null, this, Radio9629_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio9629_playlist.json");
        Radio9629_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hand a newly loaded playlist to the audio service, keeping the service's current track
    private void adoptPlaylist(Playlist newPlaylist) {
        // Passes a freshly loaded or expanded playlist to the service while keeping its place. A
        // service playlist that is a different object and does not match the new list is left
        // playing and the method returns early. For a matching list the current track is carried
        // over, the service's playback state is copied onto the new list, and the service then
        // takes it.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The receivers call this with the activity's own playlist, so sameAs true means
                // the service already has that object and no index needs carrying over.
                if (!servicePlaylist.sameAs((Object) playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is used directly when the item there is the one
                    // the service is playing; since the lists match, the same index points at the
                    // same track in the new list.
                    int index = servicePlaylist.getCurrentIndex();
                    // Otherwise the playing item is searched in the new list by item and then by
                    // uri. Example: the service playlist says index 4 but is playing a station
                    // that sits at index 2 of the new list, so index 2 becomes current.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or outside the new list leaves the new list's current index
                    // as it was.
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

    private boolean isNewBadHtml(String url) {
        // False for a null url; with no lastBadHtml recorded yet, any non-null url counts as new.
        return url != null && !url.equals(lastBadHtml);
    }

    // ***********************
    // List callbacks
    // ***********************

    @Override
    public final void onTrackPlay(int position) {
        // Negative positions are ignored, such as RecyclerView.NO_POSITION from a row that is no
        // longer bound.
        if (position >= 0) {
            playTrack(position);
            Analytics.logEvent("Radio", "Play", "Radio9629");
        }
    }

    /**
     * Builds a row's context menu. Each entry's group id encodes the action and its item id the
     * row position, which onContextItemSelected decodes. Rows outside the playlist get no menu
     * entries from here.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track info entry (group 6) is added only when the row has an item; a null
                // item gets a generic header and no info entry.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires isOnCellular, matching the ringtone check in
            // applySetAs.
            if (ringtoneEnabled && isOnCellular()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // ***********************
    // Activity settings
    // ***********************

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The names of the possible parent screens come from the activity_000_classes string
        // array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static helper whether the "material" parent can be reached from this
        // activity.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the system write-settings screen opened by requestWriteSettings. Its
     * result code is not examined; the permission is checked again instead. When it is now
     * granted, the pending set-as request resumes through requestSetAs, which may still ask for
     * storage permission. Otherwise the pending request is dropped. Every request code is also
     * passed to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingIndex != -1) {
                    requestSetAs(pendingRequestCode, pendingIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons: play, pause and stop become intents to the bound service, and
     * previous and next go to the service only while it plays this screen's playlist. The shuffle
     * and repeat indicators flip the mode and show a toast. Without a service, play, pause and
     * stop do nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    // Play resumes at the playlist's current index, or 0 without a playlist, after
                    // handing the service this screen's playlist.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        // Explicitly target the component in this app that will handle the intent
                        final Intent playIntent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                        playIntent.putExtra("net.mivorio.dev130378.app158040.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);

                        startService(playIntent);
                        Analytics.logEvent("Radio", "Play", "Radio9629");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                      Intent intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                      startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        // Explicitly target the component in this app that will handle the intent
                        Intent stopIntent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                // When the service is on another playlist, previous only moves this playlist's own
                // index and redraws the rows, without starting playback.
                case R.id.prev:
                    if (isPlayingPlaylist()) {
                        Intent prevIntent = new Intent(audioService.getActionRewind(), null, this, audioService.getClass());
                        startService(prevIntent);
                    }
                    else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // Next follows the same split as previous, using the service's skip action or a
                // MANUAL advance of the local playlist.
                case R.id.next:
                    if (isPlayingPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getActionSkip(), null, this, audioService.getClass());
                        startService(nextIntent);
                    }
                    else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Any order other than SEQUENTIAL, including a null order, switches to
                    // SEQUENTIAL; only SEQUENTIAL switches to SHUFFLE.
                    if (getPlaylistOrder() == Playlist.PlaylistOrder.SEQUENTIAL) {
                        setPlaylistOrder(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setPlaylistOrder(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }

                    break;

                case R.id.indicator_repeat:
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a missing playlist or a
                    // null mode counts as OFF.
                    Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                    break;

                default:
                    break;
            }
        }
    }

    // *********************
    // Options & context menus
    // *********************

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Decodes a row menu choice: the group id picks the action and the item id is the row
        // index set by onCreateTrackMenu. An item id of -1 or an unknown group goes to the base
        // class, and the method returns the base class's answer in that case.
        boolean handled = true;
        final int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            switch (item.getGroupId()) {

                // For groups 1 to 3 the write-settings permission is checked before storage;
                // without it the request waits for the system settings screen and resumes in
                // onActivityResult.
                case 1: // Ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSetAs(1, itemIndex);
                        }
                        else {
                            requestWriteSettings(1, itemIndex);
                        }
                    }
                    break;
                case 2: // Notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSetAs(2, itemIndex);
                        }
                        else {
                            requestWriteSettings(2, itemIndex);
                        }
                    }
                    break;
                case 3: // Alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSetAs(3, itemIndex);
                        }
                        else {
                            requestWriteSettings(3, itemIndex);
                        }
                    }
                    break;
                // The share text describes the row's item, falling back to the theme color name
                // when describeItem yields an empty string; a missing item or playlist shows a
                // toast and starts nothing.
                case 4: // Share
                    if (shareEnabled) {
                        Intent share = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemIndex);
                            if (audioItem != null) {
                                String what = describeItem(audioItem);
                                if (what.length() == 0) {
                                    what = getString(R.string.listening_to, ThemeColors.getName(this, themeColorIndex));
                                }
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, what);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    break;
                // Remembers the item and shows progress dialog 3; onPrepareDialog for that dialog
                // starts the fetch that ends in showTrackInfo.
                case 6: // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Uses the bound cache service when there is one; otherwise sends a DOWNLOAD
                // intent with AUTOPLAY true, and AudioCacheServiceReceiver plays the row when a
                // DOWNLOADED broadcast carrying AUTOPLAY arrives. Live items and items that are
                // not downloadable are skipped.
                case 11: // Download to cache and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            }
                            else {
                                final Intent cacheIntent = new Intent("net.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                            Analytics.logEvent("Radio", "Play", "Radio9629");
                        }
                    }
                    break;
                // Same as group 11, but the intent path sets AUTOPLAY to false, so the finished
                // download does not start playback.
                case 12: // Download to cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            }
                            else {
                                final Intent cacheIntent = new Intent("net.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; with no binding this choice does
                // nothing.
                case 13: // Cancel caching
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14: // Play
                    //fall through
                case 15: // Play
                    playTrack(itemIndex);
                    Analytics.logEvent("Radio", "Play", "Radio9629");
                    break;
                // Pause and stop act only on the current row of this screen's playlist while the
                // service has it, so choosing them on another row does nothing.
                case 16: // Pause
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17: // Stop
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // Explicitly target the component in this app that will handle the intent
                        Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // The current row of the service's playlist has its playback reset and its cache
                // progress zeroed; any other row only has its progress zeroed, which needs the
                // cache service. The rows are redrawn only when something changed.
                case 18: // Reset
                    if (audioService != null && playlist != null) {
                        boolean changesMade;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                            }
                            changesMade = true;
                        }
                        else if (cacheService != null) {
                            // Clear progress in item in current playlist
                            cacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                            changesMade = true;
                        }
                        else {
                            changesMade = false;
                        }
                        if (changesMade) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19: // Delete from cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            }
                            else {
                                final Intent cacheIntent = new Intent("net.mivorio.dev130378.app158040.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets up the screen in this order: base setup, the title, the radio controls inflated into
     * the stub, button listeners, the list, restored state, then the playlist. The playlist is
     * loaded through the manager when expandable, or built at once from resources. Volume keys,
     * the ad, the rotation and the theme colors come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio9629_activity_title);
        // Inflate radio layout
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // NO_ID as the inflated id lets the inflated root keep the id from its own layout
            // instead of taking the stub's id.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Stop button
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain the recycler view: refreshList, playTrack and the receivers use
        // it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColorIndex == -1) {
            themeColorIndex = ThemeColors.getDefault(this);
        }

        // Restore previous state if we're coming from a recreate
        boolean overrideStartFromDefaults = false;
        // Values saved by onSaveInstanceState come back under the same keys; a restored
        // trackInfoItem means a track info fetch was in progress, which forces an immediate reload
        // below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                overrideStartFromDefaults = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is pushed into the view at once, so it shows before the service
            // reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A pending start of track 0 is not carried across creation.
        pendingRefresh = false;

        // When the manager is already loading, no new load is started. A first creation still
        // works out expandability and the refresh action, and an expand in progress shows the
        // spinner.
        if (Radio9629_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio9629_track_types,
                        R.array.Radio9629_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio9629_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio9629_track_types,
                    R.array.Radio9629_track_files);
            // A max age of 0 forces a fresh expand while track info is shown or being fetched;
            // otherwise a saved playlist up to one day old (86400000 ms) is reused.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload right away when track info is being shown or fetched
                startPlaylistLoad(showingTrackInfo || overrideStartFromDefaults ? 0L : 86400000L);
            }
            else {
                // A non-expandable playlist is built right here from the four resource arrays, so
                // the list shows without waiting for a broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.cacheKey = "Radio9629/radio_playlist_158040_130378_9629";
                Playlist.PlaylistExpander resources = expander.withResources(this, R.array.Radio9629_track_files, R.array.Radio9629_track_titles, R.array.Radio9629_track_descriptions, R.array.Radio9629_track_types);
                resources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resources.order = getPlaylistOrder();
                resources.repeatMode = Playlist.RepeatMode.OFF;
                resources.className = getClass().getName();
                playlist = resources.build();
                refreshList();
            }
        }

        // Lets the hardware volume keys change the music stream while this screen is in front,
        // even when nothing plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT, false);

        // getDefaultDisplay can return null, in which case rotation stays -1.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 asks for theme-derived colors; onToolbarSwatchReady may later apply a swatch accent
        // over them.
        applyThemeColor(-1);
    }

    /**
     * Builds the managed dialogs: 2 is the track info view and 3 the indeterminate progress shown
     * while info is fetched. A managed dialog is built once and reused, so content that changes
     * per showing is filled in onPrepareDialog. Other ids go to the base class.
     */
    @Override
    @SuppressWarnings("AccessStaticViaInstance")
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder;
        ProgressDialog progressDialog;

        switch (id) {
            case 2: // Track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                // Both OK and cancel end the showing state, so a later save does not record the
                // dialog as open.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface androidDialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;

            case 3: // Getting track info
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running fetch with interruption
                        // and forgets the item; with no task running, the dialog is only
                        // dismissed.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // Must use removeDialog() method to clear automatically saved dialogs.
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
     * Inflates the radio options menu, then keeps or removes the share and refresh actions by
     * their flags. When a spinner was requested before the menu existed, it is shown now that the
     * refresh item is available.
     */
    @Override
    @SuppressWarnings({"AccessStaticViaInstance", "ConstantConditions"})
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareOptionEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class's three-argument overload receives the inflater and the menu, and its
        // result is returned.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected void onDestroy() {
        // Cancelling here keeps a late fetch from posting into a destroyed activity, and dropping
        // audioService makes pending progress ticks return at once.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
    }

    /**
     * Options menu actions. Share and stop use the service when present, refresh saves the scroll
     * position and expands again, and the shuffle and repeat entries set the mode with no toast.
     * goto_current_track only shows a toast. Anything not marked handled also goes to the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.share:
                String who = "";

                // The service's now-playing text is used unless it is empty or is the no_track
                // text, and a remote current item adds its uri. Example: text "Station A" with
                // remote uri U gives listening_to("Station A") + " " + U. This happens whenever
                // the service has a track, even from another playlist.
                if (audioService != null && audioService.hasTrack()) {
                    String status = audioService.getNowPlayingText();
                    if (status != null && status.length() > 0 && !status.equals(getString(R.string.no_track))) {
                        who = getString(R.string.listening_to, status);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (who.length() > 0) {
                            who += " ";
                        }
                        who += item1.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track, the playlist's current item is described; with
                    // neither, the text falls back to the theme color name below.
                    who = describeItem(playlist.getCurrentItem());
                }

                if (who.length() == 0) {
                    who = getString(R.string.listening_to, ThemeColors.getName(this, themeColorIndex));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, who);
                startActivity(share);

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.refresh:
                // Saving the scroll position first lets refreshList restore it when the expanded
                // playlist arrives.
                saveScrollPosition();
                expandPlaylist();

                Analytics.logEvent("Radio", "Refresh", "Radio9629");
                Analytics.logMessage("Radio", "Refresh", null);
                handled = true;
                break;

            // handled stays false for both shuffle entries, so the base class also receives them
            // after the order is set.
            case R.id.shuffle_mode_on:
                setPlaylistOrder(Playlist.PlaylistOrder.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistOrder(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;

            // The repeat entries count as handled only with a playlist; without one they are
            // passed on to the base class.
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
    protected void onPause() {
        super.onPause();

        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Fills a managed dialog each time it is shown. For dialog 2 the title and five sections are
     * set from the trackInfo fields, and each of artist, album, year, the trackInfoShoutcast text
     * and description shows heading, divider and text only when non-empty. For dialog 3 the fetch
     * fitting the item is started.
     */
    @Override
    @SuppressWarnings("AccessStaticViaInstance")
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            TextView text;
            // Nothing is filled unless the dialog is meant to be showing and its view was inflated
            // in onCreateDialog.
            if (showingTrackInfo && trackInfoView != null) {
                text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // A missing or empty title shows the track_has_no_title string instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text.setText(trackInfoTitle);
                    }
                    else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }

                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the text has been laid out;
                        // scrolling before layout would have no content height to move within.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Picks the fetch for dialog 3. A live item whose uri differs from lastBadHtml is read
            // by a PlaybackListener task. A live item whose uri equals lastBadHtml shows empty
            // info at once. Any other item is read from its asset file or from its remote uri.
            // Each started task is stored in trackInfoTask so cancel and onDestroy can stop it.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.source.isLive()) {
                    if (isNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        Radio9629PlayerListener callback = new Radio9629PlayerListener(this, item);
                        PlaybackListener metadataListener = new PlaybackListener(callback);
                        trackInfoTask = metadataListener;
                        metadataListener.execute(item.uri);
                    }
                    else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                }
                else {
                    trackInfoItem = item;
                    Radio9629MetadataListener callback = new Radio9629MetadataListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            // The asset is opened relative to the playlist folder when there is
                            // one. Example: folder "audio" and uri "a.mp3" open "audio/a.mp3",
                            // while a null or empty folder opens "a.mp3".
                            assetTask.execute(getAssets().openFd(path));
                        }
                        catch (IOException e) {
                            // A missing asset clears the fetch state and posts an error runnable
                            // instead of leaving the progress dialog up without a task.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio9629TrackInfoErrorRunnable(this, item));
                            }
                        }
                    }
                    else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }
            }
            else {
                // Without an item there is nothing to fetch, so a failure runnable is posted and
                // the case is logged.
                if (handler != null) {
                    handler.post(new Radio9629TrackInfoFailureRunnable(this));
                }
                Analytics.logMessage("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the set-as types that requestSetAs used, and pendingIndex still
     * holds the row. An empty result array, as when the request is interrupted, counts as denied.
     * The pending request is cleared afterwards on every path, including codes passed to the base
     * class.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                applySetAs(pendingIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                applySetAs(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                applySetAs(pendingIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onRestart() {
        // Only an expandable playlist is reconsidered on return: an EXPANDED status expands again,
        // a SAVED status loads the file if it is under a day old, and any other status leaves the
        // playlist alone.
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio9629_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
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

    /**
     * Marks that the instance is being retained across a configuration change; onPause sets the
     * flag back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back: track info contents and state, lastBadHtml, the
     * refresh spinner flags, expandability and the status text.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // The fetch item is saved only while a fetch is wanted; its presence on restore is what
        // forces the immediate reload in onCreate.
        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);

        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog is showing; otherwise no offset is
        // saved and the restore in onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            // Track info scroll position
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Track info strings
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        // Refresh icon
        bundle.putBoolean("StartProgressWhenActionReady", progressPending);
        // needRefreshAction and progressPending together let a recreated options menu show the
        // refresh spinner again.
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);

    }

    /**
     * Binds both services and registers the four receivers each time the screen becomes visible;
     * onStop releases all of them. The audio service is bound only when no bind is pending or
     * held. The cache service is bound on every start to match the unconditional unbind in onStop.
     */
    @Override
    protected void onStart() {

        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START intent asks for player type 3, the same value every service hand-off in
            // this class uses.
            final Intent playIntent = new Intent("net.mivorio.dev130378.app158040.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound while the screen shows; it loads the screen's cache index.
        bindService(new Intent("net.mivorio.dev130378.app158040.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // The null checks keep a receiver from being registered twice; onStop nulls each one after
        // unregistering.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev130378.app158040.AudioCache.broadcast.LOADED");
            filter.addAction("net.mivorio.dev130378.app158040.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("net.mivorio.dev130378.app158040.AudioCache.broadcast.DOWNLOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
        }

        // Create/register audio service broadcast receiver
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("net.mivorio.dev130378.app158040.broadcast.STATE_CHANGED");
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

        // Create/register set ringtone service broadcast receiver
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("net.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev130378.app158040.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Create/register load playlist broadcast receiver
        if (playlistManagerReceiver == null) {
            // These are the manager's answers to the LOAD, EXPAND and SAVE intents this activity
            // sends, plus its error report.
            final IntentFilter filter = new IntentFilter("net.mivorio.dev130378.app158040.Radio9629.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev130378.app158040.Radio9629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev130378.app158040.Radio9629.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev130378.app158040.Radio9629.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev130378.app158040.Radio9629.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Uses the service only if it is already connected; otherwise onServiceConnected does the
        // same update later.
        updateNowPlaying();

    }

    /**
     * Releases what onStart took, in this order: an expandable playlist is saved unless the
     * manager is already saving, the cache sync is cancelled, both services are unbound and the
     * receivers unregistered. Cached views are forgotten so the next start looks them up again.
     */
    @Override
    protected void onStop() {

        super.onStop();

        if (playlistExpandable && !Radio9629_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The audio service is unbound only when the connection completed, and both flags are
        // cleared so onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // The blinking stops with the screen; it starts again when the paused service reconnects.
        blinker.stop();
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
        trackTitleView = null;
        seekBar = null;
        // Also clears progressPending, so a stopped screen does not bring back a spinner for a
        // refresh whose answer it no longer receives.
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, final int accent) {

        // -1 means no swatch: the control background is left as it is, while the accent still goes
        // through applyThemeColor, where -1 again means theme-derived.
        if (swatch != -1) {
            swatchColor = swatch;
            // Set background color of the music controls
            final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColor(accent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The screen's layout is audio_main; the radio controls are inflated into its
        // music_controls stub in onCreate.
        setContentView(R.layout.audio_main);
    }

    /**
     * Used for set-as when settings may not be written. The OK button opens the system
     * write-settings screen for this app's package with request code 50, and onActivityResult
     * resumes the request from the pending fields. Any other button and dismissal drop it.
     */
    private void requestWriteSettings(final int type, final int itemIndex) {
        // The user must grant the permission in the system settings screen
        pendingRequestCode = type;
        pendingIndex = itemIndex;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings action expects a "package:" uri naming the app whose
                        // permission is changed.
                        intent.setData(Uri.parse("package:net.mivorio.dev130378.app158040"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingIndex = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingIndex = -1;
                }
            }
        );
    }

    /**
     * Registered in onStart for the service's success and error broadcasts, but neither action
     * leads to any change here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            }
            else if ("net.mivorio.dev130378.app158040.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }

        }

    }

    /**
     * Turns the playlist manager's answers into screen updates. LOADED and EXPANDED install the
     * manager's current playlist, NOT_LOADED starts an expand, SAVED is ignored, and ERROR hides
     * the spinner for an expand failure.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev130378.app158040.Radio9629.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced: true when the service has no
                // playlist or its playlist matches the one this screen showed until now.
                final boolean serviceHasLoadedThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // The order is read from the old playlist before the swap, so a screen on SHUFFLE
                // keeps SHUFFLE on the newly loaded list; the repeat mode is always set to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder playlistOrder = getPlaylistOrder();
                Playlist savedPlaylist = Radio9629_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistOrder;
                    // adoptPlaylist runs before the list is refreshed, so the carried-over current
                    // index is in place when the rows are drawn.
                    adoptPlaylist(playlist);
                    refreshList();
                    // The loaded playlist is written back through the manager right away.
                    savePlaylist();
                    // A service whose playlist was empty or matched the old list is given the new
                    // object directly, even when adoptPlaylist returned early.
                    if (serviceHasLoadedThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    hasSeekBar();
                    isLiveRadio();
                    updateNowPlaying();
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCacheEnabled();
                }
            }
            else if ("net.mivorio.dev130378.app158040.Radio9629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from resources; the answer
                // arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("net.mivorio.dev130378.app158040.Radio9629.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation as for a load, without saving, since expandPlaylist already
                // asks the manager to save after expanding.
                final boolean serviceHasLoadedThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder playlistOrder = getPlaylistOrder();
                Playlist savedPlaylist = Radio9629_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistOrder;
                    adoptPlaylist(playlist);
                    refreshList();
                    if (serviceHasLoadedThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }
                // The spinner is hidden even when the manager has no playlist to hand over.
                hideRefreshProgress();
            }
            else if ("net.mivorio.dev130378.app158040.Radio9629.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            }
            else if ("net.mivorio.dev130378.app158040.Radio9629.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusText = intent.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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

    /**
     * Each cache broadcast hands the adapter the current cache service so rows can show cache
     * state. LOADED starts a sync, and a DOWNLOADED broadcast flagged AUTOPLAY plays the
     * downloaded row.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
            // The rows show the cache state of their items, so each change of the cache redraws them.
            AudioListAdapter adapter = (recyclerView != null) ? (AudioListAdapter) recyclerView.getAdapter() : null;
            if (adapter != null) {
                adapter.setCache(cacheService);
            }
            String action = intent.getAction();
            if ("net.mivorio.dev130378.app158040.AudioCache.broadcast.LOADED".equals(action)) {
                startCacheSync();
            } else if ("net.mivorio.dev130378.app158040.AudioCache.broadcast.DOWNLOADED".equals(action)
                    && intent.getBooleanExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", false) && playlist != null) {
                // Download and play: the track plays once its download is done.
                int position = playlist.indexOfUri(intent.getStringExtra("net.mivorio.dev130378.app158040.extra.FROM_URI"));
                // A uri that is no longer in the playlist gives -1, and nothing plays.
                if (position >= 0) {
                    playTrack(position);
                }
            }
        }

    }

    /** Starts a cache sync in place of one that still runs. */
    private void startCacheSync() {
        // The old task is cancelled with interruption; a fresh task is made because an AsyncTask
        // can be executed only once.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The task reads the activity only through this field, so it must be set before execute.
        cacheSyncTask.radio = this;
        cacheSyncTask.execute();
    }

    /**
     * Follows the audio service's broadcasts while it plays this screen's playlist; broadcasts
     * about any other playlist, or received while unbound, are dropped. State changes switch the
     * controls, the time and the blinking, and every state change also starts a cache sync and
     * redraws the rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Do nothing if we're not playing our playlist
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("net.mivorio.dev130378.app158040.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.STATE");
                //noinspection UnusedDeclaration
                int playerType = intent.getIntExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 0);
                // valueOf requires the STATE extra to name a PlaybackState constant; any other
                // name throws.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                // Preparing shows the pause button early and zeroes the time before the new track
                // reports a position.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updateControls(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    updateControls(false);
                    stopBlinking();
                    // A stopped player clears the title unless it already shows the no_track text.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                // updateNowPlaying also starts the once-a-second progress loop for the new
                // playback.
                case Playing:
                    hasSeekBar();
                    isLiveRadio();
                    updateNowPlaying();
                    updateControls(true);
                    stopBlinking();
                    break;
                // Paused shows the play button and blinks the time until playback resumes or
                // stops.
                case Paused:
                    updateControls(false);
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

            }
            else if ("net.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // SEEK_POSITION defaults to 0 when the extra is missing; without a seek bar
                    // only the time text changes.
                    int seekPos = intent.getIntExtra("net.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormat.format(seekPos));
                }
                else {
                    isLiveRadio();
                    int seekPos = intent.getIntExtra("net.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormat.format(seekPos));
                }

            }
            else if ("net.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                String text = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the no_track string. Otherwise, while the player
                // is stopped and the title is not no_track, the text is blanked: a stopped player
                // with title "Song" and new text "X" ends up showing nothing.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);

            }
            else if ("net.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            }
            else if ("net.mivorio.dev130378.app158040.broadcast.ERROR".equals(action)) {
                // The error message replaces the title; a broadcast without a message leaves the
                // title alone.
                String what = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.ERROR_MESSAGE");
                if (what != null) {
                    setTrackTitle(what);
                }
            }
        }
    }

    /**
     * Brings the cache status of the playlist items in line with the cache and the audio service.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; doInBackground reads the activity's playlist and
         * both services through it on the background thread.
         */
        Radio9629 radio;

        /**
         * Walks the playlist and brings each cached item's flags in line with the disk and the
         * player. Saved items lose the saved flag when their file is gone. QUEUED items are
         * downloaded when auto-download is on. PLAYING or STREAMING marks move off items that are
         * not playing. The playing item gets STREAMING, PLAYING or PAUSED. Returns whether any
         * flag changed.
         */
        @Override
        protected Object doInBackground(Object[] nothing) {
            boolean changesMade = false;
            // Without a playlist or a bound cache service there is nothing to compare, and the
            // result is false.
            if (radio.playlist != null && radio.cacheService != null) {
                boolean keepSavedFiles = CacheSettings.isCacheEnabled();
                boolean canQueueDownloadedTracks = CacheSettings.isAutoDownloadEnabled();
                if (radio.audioService != null) {
                    final boolean isMyPlaylist = radio.playlist.matches(radio.audioService.getPlaylist());
                    // On another playlist, items are compared against AudioItem.empty(); the
                    // marking step below also requires isMyPlaylist, so it does not run in that
                    // case.
                    final AudioItem playingItem = isMyPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();

                    // isCancelled is checked before each item, so a replacement sync or onStop
                    // ends the walk early.
                    for (int it = 0, size = radio.playlist.size(); it < size && !isCancelled(); ++it) {
                        AudioItem item = radio.playlist.getItem(it);
                        if (item != null) {
                            String uri = item.uri;
                            final boolean isPlayingItem = item.isSameAs(playingItem);
                            if (radio.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = radio.cacheService.getItem(uri);
                                // Clear saved flag if the item is marked saved but the file is missing
                                if (cacheItem.saved) {
                                    // fileExists is false whenever keepSavedFiles is off, so with
                                    // that setting off every saved item has its saved flag cleared.
                                    boolean fileExists = keepSavedFiles && radio.cacheService != null && uri != null && uri.length() > 0 && new File(radio.cacheService.getItemPath(uri)).exists();
                                    if (!fileExists) {
                                        radio.cacheService.setItemSaved(uri, false);
                                        changesMade = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queuing downloads is not counted as a change; only flag writes
                                // set changesMade. A QUEUED item never reaches the reset branch,
                                // since that branch needs PLAYING or STREAMING.
                                if (canQueueDownloadedTracks && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        radio.cacheService.download(item.uri, false, false);
                                    }
                                }
                                // Reset item status unless it's the currently playing item
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                        (!isMyPlaylist || !isPlayingItem)) {
                                    // Example: item A is marked PLAYING but the service now plays
                                    // B, so A is set to STOPPED here and B is marked below.
                                    radio.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changesMade = true;
                                }

                            }
                            // Mark the current item as playing, streaming or paused
                            if (isMyPlaylist && isPlayingItem) {
                                // A streaming item is marked STREAMING, any other playing item
                                // PLAYING, and a paused one PAUSED; a stopped service leaves the
                                // mark as it is.
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        changesMade = true;
                                    }
                                    else {
                                        radio.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        changesMade = true;
                                    }
                                }
                                else if (radio.audioService.isPaused()) {
                                    radio.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changesMade = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // With no audio service only the saved-file check runs, as it does in the
                    // branch above.
                    for (int it = 0, size = radio.playlist.size(); it < size && !isCancelled(); ++it) {
                        AudioItem item = radio.playlist.getItem(it);
                        if (item != null) {
                            String uri = item.uri;
                            if (radio.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = radio.cacheService.getItem(uri);
                                if (cacheItem.saved) {
                                    boolean fileExists = keepSavedFiles && radio.cacheService != null && uri != null && uri.length() > 0 && new File(radio.cacheService.getItemPath(uri)).exists();
                                    if (!fileExists) {
                                        radio.cacheService.setItemSaved(uri, false);
                                        changesMade = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Boxed as a Boolean because the raw AsyncTask type returns Object; onPostExecute
            // unboxes it.
            return changesMade;
        }

        @Override
        protected void onPostExecute(Object pizza) {
            // Runs on the main thread after doInBackground; the rows are redrawn only when flags
            // changed and the task was not cancelled.
            boolean changesMade = ((Boolean) pizza).booleanValue();

            if (!isCancelled() && changesMade && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * After a cancel AsyncTask calls onCancelled instead of onPostExecute, so a cancelled sync
         * redraws nothing.
         */
        @Override
        protected void onCancelled() {
        }

    }

}
