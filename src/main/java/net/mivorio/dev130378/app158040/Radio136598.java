/*
 * Drives an audio playlist screen: a list of tracks, playback controls, context menus and dialogs,
 * all working against a shared audio service, a playlist manager service and an audio cache
 * service. onCreate builds the playlist from resource arrays or asks the playlist manager to load
 * or expand it, and PlaylistManagerReceiver hands the result back to be merged into the audio
 * service and shown in the RecyclerView. Commands go to the services as started intents, and their
 * broadcasts drive the play and pause buttons, the blinking time display while paused, the title
 * text and a background CacheSyncTask that updates each track's cache state. Most UI updates run
 * only while the service's playlist matches this screen's. onStart binds the services and
 * registers the receivers, and onStop saves and undoes all of it, so service fields can be null
 * before a connection exists.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Acts as its own click listener for the control buttons and as the item-click and context-menu
 * listener that refreshList hands to AudioListAdapter, so a tapped row arrives in onTrackPlay and
 * a long press arrives in onCreateTrackMenu, each with the row's track index.
 */
public class Radio136598 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached, passing this activity and the string "material".
     */
    private static MivorioActivity.NavigationHelper parentLookup = new MivorioActivity.NavigationHelper();
    private static boolean enabledByDefault = true;

    /**
     * This screen's playlist, null until onCreate builds it from resources or a PlaylistManager
     * broadcast delivers it. Much of the UI logic asks whether it matches the audio service's
     * playlist; when it does, onServiceConnected swaps this field for the service's own instance
     * so both sides share one current index.
     */
    private Playlist playlist;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private boolean retainingInstance;
    /**
     * True when the options menu should keep its refresh item; it is set when the playlist can be
     * expanded and is carried across recreation under the key NeedRefreshAction.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a request to show the refresh spinner made before the options menu existed;
     * onCreateOptionsMenu replays it once the refresh item is found, and hideRefreshProgress drops
     * it.
     */
    private boolean startProgressPending;
    private MenuItem refreshMenuItem;

    private PlayerType streamType = PlayerType.STREAM;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheService cacheService;
    private CacheSession cacheSession;
    /**
     * At most one sync runs at a time: startCacheSync cancels the previous task before starting a
     * new one, and onStop cancels and clears it.
     */
    private Radio136598.CacheSyncTask cacheSyncTask;
    private AudioCacheServiceReceiver cacheReceiver;

    /** Starts a cache sync in place of one that still runs. */
    private void startCacheSync() {
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
        }
        this.cacheSyncTask = new CacheSyncTask();
        // doInBackground and onPostExecute reach every field through this reference, so it must be
        // set before execute; the task would fail on a null activity otherwise.
        this.cacheSyncTask.activity = this;
        this.cacheSyncTask.execute();
    }
    /**
     * The ringtone request (1 ringtone, 2 notification sound, 3 alarm sound) and the track index
     * it concerns, kept while a permission dialog, the system permission prompt or the
     * write-settings screen is open. -1 in both means nothing is pending, and each way a request
     * ends resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * audioServiceBound becomes true only in onServiceConnected; bindRequested covers the gap
     * between bindService and that callback so onStart and playTrack do not bind twice. onStop
     * clears both after unbinding.
     */
    private boolean audioServiceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;

    private boolean playlistExpandable;
    /**
     * When true, the first of onServiceConnected or refreshList that has both a playlist and a
     * service starts track 0 and clears the flag; onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * These flags decide which entries onCreateTrackMenu adds and which groups
     * onContextItemSelected acts on; with their initial values only sharing is offered from the
     * context menu, besides track info.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean contextShareEnabled = true;
    private boolean optionsShareVisible = true;

    /**
     * Inflated by onCreateDialog for dialog 2 and filled in by onPrepareDialog each time that
     * dialog is shown; onSaveInstanceState reads its scroll view's position.
     */
    private View trackInfoView;
    /**
     * Track info dialog state. showTrackInfo fills the texts, onPrepareDialog renders them, and
     * onSaveInstanceState and onCreate carry all of them, plus the item whose info is still being
     * fetched, across recreation so a rotated screen can show the same dialog again.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Read on the UI thread by isNewInvalidInfo and restored from the saved state; volatile makes
     * a write made on another thread visible to those reads.
     */
    volatile String lastInvalidInfoPage;

    /**
     * Phase of the blink timer: false means the next tick hides the elapsed time, true means it
     * shows it.
     */
    private boolean blinkOn = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so onCreate can
     * restore it under the key StatusText.
     */
    private String statusText;
    private int displayRotation = -1;
    /**
     * Created on the UI thread along with the activity, so runnables posted to it, such as those
     * in showTrackInfo, run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Starting text colors, replaced by applyToolbarColors in onCreate and again when the toolbar
     * swatch arrives.
     */
    private int primaryTextColor = -536870913;
    private int secondaryTextColor = -536870913;
    /**
     * -1 means no accent color chosen yet; onCreate then takes ThemeColors.getDefault. Its name
     * fills the share text when no track text is available.
     */
    int accentColor = -1;
    private int toolbarColor;

    /**
     * Connection to AudioService; its callbacks run on the UI thread after bindService from
     * onStart or playTrack.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; the null checks on audioService below
            // allow for get() returning null.
            Radio136598.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio136598.this.audioServiceBound = true;
            // When onStart ran before the connection existed, its updatePlaybackUi call found no
            // service and did nothing; this call fills in title, time and buttons once the service
            // is known.
            Radio136598.this.updatePlaybackUi();
            if (Radio136598.this.audioService != null && Radio136598.this.isServicePlayingPlaylist()
                    && Radio136598.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio136598.this.startBlinking();
            }
            // Three cases: the service holds a non-empty playlist that matches this one, so this
            // screen adopts the service's instance and hands it to the adapter; the service holds
            // none or an empty one, so it receives this screen's playlist; or it holds a different
            // non-empty list, which is left playing untouched.
            if (Radio136598.this.playlist != null && Radio136598.this.audioService != null) {
                Playlist servicePlaylist = Radio136598.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio136598.this.playlist.matches(servicePlaylist)) {
                        Radio136598.this.playlist = servicePlaylist;
                        // Player type 3 is written wherever this class hands the service a
                        // playlist.
                        Radio136598.this.audioService.playerType = 3;
                        Radio136598.this.audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) Radio136598.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Radio136598.this.audioService.setPlaylist(Radio136598.this.playlist);
                    Radio136598.this.audioService.playerType = 3;
                    Radio136598.this.audioService.setAutoPlay(false);
                }
                // A pending refresh plays the first track now that both playlist and service
                // exist.
                if (Radio136598.this.refreshPending) {
                    Radio136598.this.playTrack(0);
                    Radio136598.this.refreshPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; onStart binds again when it finds both this flag and
            // bindRequested false.
            Radio136598.this.audioServiceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service arrives through the binder the same way the audio service does;
            // the adapter and CacheSyncTask read this field directly, so both see the service from
            // here on.
            Radio136598.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio136598.this.cacheBound = true;
            Radio136598.this.cacheService.queueFile("Radio136598_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio136598.this.cacheBound = false;
            Radio136598.this.cacheSession = null;
        }
    };

    // Toggles the elapsed time display on and off while playback is paused.
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (Radio136598.this.currentTimeView != null) {
                if (Radio136598.this.blinkOn) {
                    Radio136598.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Radio136598.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Worked sequence: blinkOn starts false, so the first tick hides the time and sets
                // it true, the second shows it and sets it false, and so on; stopBlinking forces
                // the time visible whatever the phase.
                Radio136598.this.blinkOn = !Radio136598.this.blinkOn;
            }
        }
    });

    /**
     * Reschedules itself every 1000 ms only while the service reports playing, so it stops on its
     * own after a pause or stop; updatePlaybackUi starts it again.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio136598.this.audioService != null) {
                // The seek bar is looked up again after a restart, as the Stopped state does.
                if (Radio136598.this.seekBar == null) {
                    Radio136598.this.seekBar = (SeekBar) Radio136598.this.findViewById(R.id.seekbar);
                }
                if (Radio136598.this.seekBar != null) {
                    // The raw position goes to the seek bar and its TimeFormat text to the time
                    // view; a position of -1 also reaches the bar, while the text reads 0:00.
                    int position = Radio136598.this.audioService.getPosition();
                    if (position != -1) {
                        Radio136598.this.seekBar.setProgress(position);
                        Radio136598.this.setTimeText(TimeFormat.format(position));
                    } else {
                        Radio136598.this.seekBar.setProgress(position);
                        Radio136598.this.setTimeText("0:00");
                    }
                    if (Radio136598.this.audioService.isPlaying()) {
                        Radio136598.this.seekBar.postDelayed(Radio136598.this.positionUpdater, 1000L);
                    }
                } else {
                    // Without a seek bar only the time text is updated, and the next run is posted
                    // on the time view instead.
                    int position = Radio136598.this.audioService.getPosition();
                    if (position != -1) {
                        Radio136598.this.setTimeText(TimeFormat.format(position));
                    } else {
                        Radio136598.this.setTimeText("0:00");
                    }
                    if (Radio136598.this.audioService.isPlaying()) {
                        Radio136598.this.currentTimeView.postDelayed(Radio136598.this.positionUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return Radio136598.parentLookup.isReachable(this, "material");
    }

    /**
     * Builds the share text for one item. A non-empty title gets whichever of album, artist and
     * year are non-empty in parentheses, comma-separated in that order, and a remote item then has
     * its uri appended after a space; with no title the uri alone is used, or an empty text. The
     * result is wrapped in the listening_to string. Example: title Song, artist A, year 1999, no
     * album and a remote uri U give Song (A, 1999) U.
     */
    private String formatNowPlaying(AudioItem item) {
        String text;
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one detail exists, so a bare title
                // stays as it is.
                if (hasAlbum || hasArtist || hasYear) {
                    String details = text + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasArtist) {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }

                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }

        return this.getString(R.string.listening_to, text);
    }

    /**
     * Stores the request first so the later callbacks know what to finish. Without storage write
     * permission (a check result other than 0, PERMISSION_GRANTED) it either explains the need in
     * a dialog whose OK button asks the system, or asks directly; the answer arrives in
     * onRequestPermissionsResult under the same request code. With permission it calls
     * setRingtoneForTrack at once, mapping request codes 1, 2 and 3 to ringtone types 1, 2 and 4,
     * and clears the pending state.
     */
    private void requestAndSetRingtone(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is -2 for the negative button and -1 for the positive one, the
                        // DialogInterface button constants; anything else drops the pending
                        // request too.
                        switch (which) {
                            case -2:
                                Radio136598.this.pendingRequestCode = -1;
                                Radio136598.this.pendingTrackIndex = -1;
                                break;
                            case -1:
                                // Reads the request code from the field because this runs later,
                                // after the dialog closes; it holds the value stored at the start
                                // of the method.
                                ActivityCompat.requestPermissions(Radio136598.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio136598.this.pendingRequestCode);
                                break;
                            default:
                                Radio136598.this.pendingRequestCode = -1;
                                Radio136598.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio136598.this.pendingRequestCode = -1;
                        Radio136598.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    this.setRingtoneForTrack(trackIndex, 1);
                    break;
                case 2:
                    this.setRingtoneForTrack(trackIndex, 2);
                    break;
                case 3:
                    this.setRingtoneForTrack(trackIndex, 4);
                    break;
                default:
                    break;
            }

            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist no older than
     * maxAgeMillis; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the latter makes PlaylistManagerReceiver rebuild the list from resources.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev130378.app158040.Radio136598.PlaylistManager.action.LOAD", (Uri) null, this, Radio136598_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio136598_playlist.json");
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * The same click listener serves both buttons, so each caller tells OK from Cancel by the
     * which argument; the cancel listener covers the dialog being cancelled without a button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Called with the result of a track info lookup. It clears the task and pending item at once,
     * so a save from now on no longer records a lookup in progress, then posts the dialog work to
     * the UI thread: the wait dialog 3 is removed, the info fields are filled and dialog 2 is
     * shown.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio136598.this.removeDialog(3);
                    // TrackInfo.empty() is compared by identity as the marker for "no stream
                    // metadata". In that case only the item's own title is shown and the stream
                    // section stays empty.
                    if (info != null && info != TrackInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // Example: item title Station and song title Artist - Song give
                            // Station, a blank line, then Artist - Song; an empty song title
                            // leaves just Station.
                            Radio136598.this.trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        } else {
                            Radio136598.this.trackInfoTitle = item.title;
                        }

                        // Five lines joined by the platform line separator: online or offline
                        // status, current and unique listeners, peak listeners, maximum listeners
                        // and bitrate, each through its own string resource.
                        Radio136598.this.trackInfoShoutcast = (info.online != 0 ? Radio136598.this.getString(R.string.metadata_status_online) : Radio136598.this.getString(R.string.metadata_status_offline))
                                + separator + Radio136598.this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))
                                + separator + Radio136598.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))
                                + separator + Radio136598.this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))
                                + separator + Radio136598.this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                    } else {
                        Radio136598.this.trackInfoTitle = item.title;
                        Radio136598.this.trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked here, so the previous track's values
                    // cannot reappear; onPrepareDialog hides any section whose text is empty.
                    Radio136598.this.trackInfoArtist = "";
                    Radio136598.this.trackInfoAlbum = "";
                    Radio136598.this.trackInfoYear = "";
                    Radio136598.this.trackInfoDescription = item.description;
                    // A new info dialog starts at the top; only a restored one uses a saved scroll
                    // position.
                    Radio136598.this.trackInfoScrollY = 0;
                    Radio136598.this.showingTrackInfo = true;
                    Radio136598.this.showDialog(2);
                    // The analytics label depends on whether the uri differs from
                    // lastInvalidInfoPage, as isNewInvalidInfo reports.
                    if (Radio136598.this.isNewInvalidInfo(item.uri)) {
                        Analytics.logMessage("Radio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.logMessage("Radio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * Stores the shuffle order on this screen's playlist and on the service's, which may be the
     * same object, then persists its enum name under PLAYLIST_MODE in a shared preference file
     * distinct from the activity's own getPreferences file; commit writes synchronously. Menu
     * callers pass null, so only the shuffle indicator shows a toast.
     */
    private void setPlaylistMode(Playlist.PlaylistOrder order, String message) {
        if (this.playlist != null) {
            this.playlist.order = order;
        }

        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.order = order;
        }

        SharedPreferences preferences = this.getSharedPreferences("net.mivorio.dev130378.app158040.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Same pattern for repeat mode: the service goes through setRepeatMode rather than a field
     * write, and the value is stored under REPEAT_MODE. The repeat indicator in onClick passes a
     * message, the options menu passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = this.getSharedPreferences("net.mivorio.dev130378.app158040.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * The pause button shows only when the service plays and the playlist it plays matches this
     * screen's; a list playing from another screen leaves the play button visible here. A missing
     * button reference is looked up again on each call, and a button absent from the layout is
     * skipped.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isServicePlayingPlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the uri is non-null and differs from the last page recorded as invalid; with no
     * page recorded any non-null uri counts. onPrepareDialog uses it to decide whether a live
     * stream lookup is started at all.
     */
    private boolean isNewInvalidInfo(String uri) {
        return uri != null && !uri.equals(this.lastInvalidInfoPage);
    }

    /**
     * True only with a bound cache service, a non-empty uri and an existing file at the path the
     * service gives for that uri. CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFileAvailable(String uri) {
        return this.cacheService != null && uri != null && uri.length() > 0
                && new File(this.cacheService.getItemPath(uri)).exists();
    }

    /**
     * Used when the app may not change system settings. OK opens the platform's write-settings
     * screen for this package with request code 50; onActivityResult then retries through
     * requestAndSetRingtone, which still checks storage permission. Cancel, dismissal or any other
     * button clears the pending request.
     */
    private void requestWriteSettingsAndSet(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Radio136598.this.pendingRequestCode = -1;
                        Radio136598.this.pendingTrackIndex = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:net.mivorio.dev130378.app158040"));
                        Radio136598.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Radio136598.this.pendingRequestCode = -1;
                        Radio136598.this.pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Radio136598.this.pendingRequestCode = -1;
                Radio136598.this.pendingTrackIndex = -1;
            }
        });
    }

    private void showToast(String message) {
        // Null or empty messages are ignored.
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * With color -1 the primary text color is the contrast of the toolbar theme's primary color;
     * any other value is taken as given, and if the theme attribute does not resolve (0) the
     * previous primary color stays. The secondary color starts equal to the primary and, when the
     * theme resolves, becomes a contrast against both. Play, pause and stop icons are tinted with
     * SRC_IN, which keeps each icon's shape but paints it in the primary color, and the title and
     * time texts use that color too.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.primaryTextColor = ThemeUtils.getContrastColor(ThemeUtils.getColorPrimary(this, themeId));
            }
        } else {
            this.primaryTextColor = color;
        }

        this.secondaryTextColor = this.primaryTextColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.secondaryTextColor = ThemeUtils.getContrastColor(ThemeUtils.getColorPrimary(this, themeId), this.primaryTextColor);
        }

        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.primaryTextColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.primaryTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.primaryTextColor);
        }

        TextView timeView = (TextView) this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.primaryTextColor);
        }

        ImageView stopView = (ImageView) this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.primaryTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index with an item; then
     * rejects live streams and, for type 1, devices without telephony. Each failure shows a long
     * toast; success hands item, playlist folder and type to SetRingtoneService.
     * describeRingtoneType throws for any type other than 1, 2 or 4, so the callers pass only
     * those.
     */
    private void setRingtoneForTrack(int trackIndex, int ringtoneType) {
        // mounted is the value of Environment.MEDIA_MOUNTED: storage present with read and write
        // access.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.describeRingtoneType(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("net.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.describeRingtoneType(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing time view is looked up again on each call; if the layout has none, the text is
     * dropped.
     */
    private void setTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Marks the index as current on this screen's playlist, then proceeds only when the adapter
     * has an item at that index and a service reference exists. The play intent goes through
     * startService, so the service keeps running apart from the binding. trackTitleView is nulled
     * so the next updatePlaybackUi re-reads the now-playing text; if not yet bound, the same
     * intent binds and onServiceConnected does that refresh.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getActionPlay(), (Uri) null, this, this.audioService.getClass());
            intent.putExtra("net.mivorio.dev130378.app158040.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            this.trackTitleView = null;
            if (!this.audioServiceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updatePlaybackUi();
            }
        }
    }

    /**
     * The text is kept in statusText even when no title view exists, so it survives into the saved
     * state.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Maps the platform ringtone types 1, 2 and 4 to their display names; any other value throws
     * IllegalArgumentException.
     */
    private String describeRingtoneType(int ringtoneType) {
        String description;
        switch (ringtoneType) {
            case 1:
                description = this.getString(R.string.ringtone);
                break;
            case 2:
                description = this.getString(R.string.notification_sound);
                break;
            case 4:
                description = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return description;
    }

    /**
     * Rebuilds the playlist from the track resource arrays. The manager first gets a playlist
     * built from an expander set up with the cache key, automatic expansion, the current order,
     * repeat off and this class name; the intent then passes the resource ids for files, titles,
     * descriptions and types and asks for the result to be saved as JSON. The spinner stays until
     * a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev130378.app158040.Radio136598.PlaylistManager.action.EXPAND", (Uri) null, this.getApplicationContext(), Radio136598_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.cacheKey = "Radio136598/radio_playlist_158040_130378_136598";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.order = this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = this.getClass().getName();
        Radio136598_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID", R.array.Radio136598_track_files);
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio136598_track_titles);
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio136598_track_descriptions);
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio136598_track_types);
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio136598_playlist.json");
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshProgress();
    }

    /**
     * Creates the adapter on first use, passing this activity as context and as its item-click and
     * context-menu listener, and hands it the cache service, which may still be null before
     * binding; AudioCacheServiceReceiver sets it again later. Later calls only swap the playlist.
     * The list then scrolls to the row saveListState stored.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio136598));
                ((AudioListAdapter) this.recyclerView.getAdapter()).setCache(this.cacheService);
            } else {
                AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending refresh starts track 0 only if the service is stopped, or paused on
            // another playlist; && binds tighter than ||, so a pause on this same playlist keeps
            // the user's paused track.
            if (this.refreshPending && this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }

                this.refreshPending = false;
            }
        }
    }

    /**
     * Order comes from this screen's playlist, else from the service, else SEQUENTIAL.
     */
    private Playlist.PlaylistOrder getPlaylistMode() {
        Playlist.PlaylistOrder order = null;
        if (order == null) {
            if (this.playlist != null) {
                order = this.playlist.order;
            } else if (this.audioService != null) {
                order = this.audioService.getPlaylistOrder();
            } else {
                order = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }

        return order;
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible
     * (findFirstCompletelyVisibleItemPosition returns -1 then), plus the playlist's playback state
     * and current index when a playlist exists. refreshList reads listIndex back.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The central check of this class: true only when both service and playlist exist and the
     * service's playlist matches this one. Button states, the service receiver and the skip
     * controls all depend on it.
     */
    private boolean isServicePlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so the check passes.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Telephony is assumed present when no TelephonyManager is available; only PHONE_TYPE_NONE, as
     * on devices without a phone radio, reports false and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows the spinner as the refresh item's action view if the menu already exists, otherwise
     * records the request for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            this.startProgressPending = false;
        } else {
            this.startProgressPending = true;
        }
    }

    /**
     * Removes the spinner and also drops any request still waiting for the menu.
     */
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }

        this.startProgressPending = false;
    }

    /**
     * Makes the time visible after stopping, so a pause that ended mid-blink does not leave it
     * hidden. Nothing happens while the time view has not been found yet.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Sets seek bar and time text back to zero, looking the bar up again if onStop cleared its
     * reference.
     */
    private void resetPosition() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setTimeText("0:00");
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track selected.
    private void mergeServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service's playlist is the same object as this screen's, only the playback
                // state is copied below. Otherwise a different service list is replaced only when
                // it matches the new one, and the new list's current index is chosen to follow the
                // track the service is on.
                if (!servicePlaylist.sameAs((Object) this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        // The service plays an unrelated playlist; it is left as it is and the new
                        // list is not given to it.
                        return;
                    }

                    // The service's own index is kept when its item there is the service's current
                    // item. If not, the current item is searched in the new list, first as an item
                    // and then by uri; a current item whose uri sits at row 4 of the reloaded list
                    // makes 4 current. An index not valid in the new list leaves its current index
                    // untouched.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes over the service's playback state so it reports the state the
                // player is in.
                newPlaylist.playbackState = this.audioService.getState();
            }

            // Reached also when the service had no playlist yet, which then receives the new one.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Refreshes title, time and buttons only when the service plays this screen's playlist. The
     * title is read only while trackTitleView is null, which is why playTrack and onStop clear
     * that reference. A playing track also starts the once-a-second position updater.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && this.isServicePlayingPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int position = this.audioService.getPosition();
                if (position != -1) {
                    this.setTimeText(TimeFormat.format(position));
                } else {
                    this.setTimeText("0:00");
                }

                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.positionUpdater, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The manager saves whatever playlist is set as current, so this sets it before the SAVE
     * request; the PLAYLIST_SAVED broadcast needs no reaction here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev130378.app158040.Radio136598.PlaylistManager.action.SAVE", (Uri) null, this, Radio136598_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio136598_playlist.json");
        Radio136598_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Row taps arrive here from the adapter; negative indices are ignored.
     */
    @Override
    public final void onTrackPlay(int trackIndex) {
        if (trackIndex >= 0) {
            this.playTrack(trackIndex);
            Analytics.logEvent("Radio", "Play", "Radio136598");
        }
    }

    /**
     * Each entry uses its group id to name the action (6 info, 1 ringtone, 2 notification sound, 3
     * alarm sound, 4 share) and the track index as its item id, which onContextItemSelected reads
     * back. Nothing is added for an invalid index; track info needs a non-null item and ringtone
     * also needs telephony.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            AudioItem item = this.playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.contextShareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsAndSet. If
     * writing settings is now allowed, the stored request resumes at the storage permission step;
     * otherwise it is dropped. Every result still reaches the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestAndSetRingtone(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons; each branch needs the relevant service or playlist and
     * otherwise does nothing or shows a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands this screen's playlist to the service first, so a tap here
                    // switches the service to this list, and asks for the playlist's current
                    // index, or 0 without a playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getActionPlay(), (Uri) null, this, this.audioService.getClass());
                    intent.putExtra("net.mivorio.dev130378.app158040.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    Analytics.logEvent("Radio", "Play", "Radio136598");
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getActionPause(), (Uri) null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getActionStop(), (Uri) null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only when it plays this screen's list;
                // otherwise only the local current index moves and the rows are redrawn so the
                // highlight follows, without starting playback.
                if (this.isServicePlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getActionRewind(), (Uri) null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isServicePlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getActionSkip(), (Uri) null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the order
                // getPlaylistMode reports.
                if (this.getPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or
                // mode counts as OFF, so the first tap turns on single-track repeat.
                Playlist.RepeatMode currentMode = this.playlist != null && this.playlist.repeatMode != null
                        ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (currentMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Item id -1 means no track index, so the base class handles it. For track entries the group
     * id selects the action; handled groups return true and unknown groups return the base class's
     * answer.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                // Ringtone, notification and alarm groups share one flow: when system settings are
                // writable go straight to the storage permission and setting step, otherwise ask
                // for write-settings access first. The feature flag must be on, or nothing
                // happens.
                case 1:
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestAndSetRingtone(1, itemId);
                            break;
                        }
                        this.requestWriteSettingsAndSet(1, itemId);
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestAndSetRingtone(2, itemId);
                            break;
                        }
                        this.requestWriteSettingsAndSet(2, itemId);
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestAndSetRingtone(3, itemId);
                            break;
                        }
                        this.requestWriteSettingsAndSet(3, itemId);
                    }
                    break;
                case 4:
                    if (this.contextShareEnabled) {
                        Intent shareIntent;
                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                String text = this.formatNowPlaying(item);
                                // When the formatted text is empty, the fallback names the accent
                                // color through ThemeColors.
                                String shareText = text.length() == 0
                                        ? this.getString(R.string.listening_to, ThemeColors.getName(this, this.accentColor)) : text;
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }

                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            item.source.isLive();
                            // The item is stored before showDialog so onPrepareDialog for dialog 3
                            // can read it and start the lookup; it is also what
                            // onSaveInstanceState keeps as the lookup in progress.
                            this.pendingTrackInfoItem = item;
                            this.showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        // Download and play: only downloadable, non-live items qualify. The bound
                        // cache service gets the request directly, with a last argument of true
                        // here and false in group 12, matching the AUTOPLAY extra of the intent
                        // path; without a bound service the same request goes to AudioCacheService
                        // as a started intent, which AudioCacheServiceReceiver honours on
                        // DOWNLOADED.
                        if (item != null && item.isDownloadable() && !item.source.isLive()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(item.uri, false, true);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", item.uri);
                                intent.putExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }

                            Analytics.logEvent("Radio", "Play", "Radio136598");
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        // Download only: the same checks as group 11, with AUTOPLAY false.
                        if (item != null && item.isDownloadable() && !item.source.isLive()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(item.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("net.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", item.uri);
                            intent.putExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; there is no intent path for it.
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                case 14:
                    // Groups 14 and 15 both play the chosen track.
                    this.playTrack(itemId);
                    Analytics.logEvent("Radio", "Play", "Radio136598");
                    break;
                case 15:
                    this.playTrack(itemId);
                    Analytics.logEvent("Radio", "Play", "Radio136598");
                    break;
                case 16:
                    // Pause and stop act only when the service plays this list and the chosen row
                    // is its current track; other rows are ignored.
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getActionPause(), (Uri) null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getActionStop(), (Uri) null, this, this.audioService.getClass()));
                    }
                    break;
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed;
                        // Resetting the current track also resets the service's playback; any
                        // other track only has its cached progress set to 0. The rows are redrawn
                        // only when something was reset.
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.resetPlayback();
                            if (this.cacheService != null) {
                                this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Deleting a cached file goes to the bound cache service, or as a DELETE
                    // intent to AudioCacheService when none is bound.
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteItem(item.uri);
                                break;
                            }
                            Intent intent = new Intent("net.mivorio.dev130378.app158040.AudioCache.action.DELETE", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", item.uri);
                            this.startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }

            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }

    /**
     * Sets up views, restores dialog and menu state, then obtains the playlist: directly from
     * resources when it cannot be expanded, or through the playlist manager, whose result arrives
     * by broadcast once onStart has registered the receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Radio136598_activity_title);
        ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout; if
            // inflation yields nothing the stub is hidden.
            controlsStub.setInflatedId(-1);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }

        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Declares that item changes never alter the RecyclerView's own size, so it can skip
        // relaying itself out on adapter updates.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = ThemeColors.getDefault(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            boolean wasShowing = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastInvalidInfoPage = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup still in progress also counts as restoring track info, even if the dialog
            // was not yet showing.
            restoringTrackInfo = this.pendingTrackInfoItem != null ? true : wasShowing;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // A restored title is shown at once, before the service connects.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            // Menu flags are restored so onCreateOptionsMenu can rebuild the refresh item and its
            // spinner.
            this.startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        this.refreshPending = false;
        // Loading starts only when the manager is not already loading or expanding. An expandable
        // playlist is loaded from its saved JSON with a maximum age of 0 when a track info dialog
        // is showing or being restored, and of 86400000 ms, 24 hours, otherwise. A plain playlist
        // is built here from the resource arrays and shown at once.
        if (!Radio136598_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio136598_track_types, R.array.Radio136598_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.cacheKey = "Radio136598/radio_playlist_158040_130378_136598";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio136598_track_files,
                        R.array.Radio136598_track_titles, R.array.Radio136598_track_descriptions, R.array.Radio136598_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.order = this.getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.className = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshList();
            }
        } else {
            // The manager is busy, so its result arrives as a broadcast. On a fresh start no saved
            // state holds the expandable flag, so it and the refresh action are computed here; a
            // running expansion shows the spinner.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio136598_track_types, R.array.Radio136598_track_files);
            }

            if (Radio136598_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
        this.setVolumeControlStream(3);
        AdHelper.showContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT, false);
        // window is the WINDOW_SERVICE name; the rotation is recorded at creation.
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        this.applyToolbarColors(-1);
    }

    /**
     * Dialog 2 shows track info; its OK button and cancel clear showingTrackInfo so it is not
     * shown again after recreation. Dialog 3 is the indeterminate wait while info is fetched;
     * cancelling it cancels the running task and removes the dialog instead of keeping it for
     * reuse.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                Radio136598.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                Radio136598.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (Radio136598.this.trackInfoTask != null) {
                            Radio136598.this.trackInfoTask.cancel(true);
                            Radio136598.this.trackInfoTask = null;
                            Radio136598.this.pendingTrackInfoItem = null;
                            Radio136598.this.removeDialog(3);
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
     * Share is forced into the toolbar (2 is SHOW_AS_ACTION_ALWAYS) or removed. The refresh item
     * stays only when needRefreshAction is set; its reference is kept for the spinner, and a
     * spinner requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.optionsShareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressPending) {
                this.showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * A running lookup is cancelled so its result does not arrive after the screen is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackInfoItem = null;
        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // Share text comes from the service whenever it has a track, even one from another
            // screen's playlist: its now-playing text unless that is the no_track text, plus the
            // uri of a remote current item. Without a service track it is formatted from this
            // screen's current item, and an empty result falls back to the accent color name.
            case R.id.share: {
                String shareText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.formatNowPlaying(this.playlist.getCurrentItem());
                }

                String text = shareText.length() == 0
                        ? this.getString(R.string.listening_to, ThemeColors.getName(this, this.accentColor)) : shareText;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getActionStop(), (Uri) null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            // The scroll position is saved before expanding so refreshList can return to it when
            // the expanded list arrives.
            case R.id.refresh:
                this.saveListState();
                this.expandPlaylist();
                Analytics.logEvent("Radio", "Refresh", "Radio136598");
                Analytics.logMessage("Radio", "Refresh", (String) null);
                handled = true;
                break;
            // Shuffle items report unhandled, so the base class also sees them; repeat items do so
            // only when there is no playlist.
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, (String) null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, (String) null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, (String) null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, (String) null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, (String) null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Scroll position and playback state are stored whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.saveListState();
        this.retainingInstance = false;
    }

    /**
     * Dialog 2 is rebuilt from the stored texts each time it is shown. Dialog 3 starts the lookup
     * for pendingTrackInfoItem; each path starts a task, calls showTrackInfo directly or posts an
     * error runnable.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title text rather than a blank line.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream and description each follow one rule: heading,
                // divider and text become visible with a non-empty text and GONE otherwise, so no
                // empty section takes space.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the new description has been
                            // laid out; an immediate scrollTo would be clamped to the old content
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Radio136598.this.trackInfoScrollY);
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
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                // A live item is queried only while its uri differs from lastInvalidInfoPage; for
                // the recorded uri the dialog opens with TrackInfo.empty() and only the item's
                // title.
                if (item.source.isLive()) {
                    if (this.isNewInvalidInfo(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        Radio136598PlayerListener shoutcastListener = new Radio136598PlayerListener(this, item);
                        PlaybackListener shoutcastTask = new PlaybackListener(shoutcastListener);
                        this.trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    this.pendingTrackInfoItem = item;
                    Radio136598MetadataListener tagListener = new Radio136598MetadataListener(this, item);
                    // Asset items are read from the app's assets, under the playlist folder when
                    // one is set; other items are fetched by uri.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                        this.trackInfoTask = assetTask;

                        try {
                            String uri = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Example: folder audio and uri a.mp3 give audio/a.mp3; a null or
                            // empty folder gives a.mp3.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Radio136598TrackInfoErrorRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(tagListener);
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item to look up, a failure runnable is posted and the case is logged to
                // analytics.
                if (this.handler != null) {
                    this.handler.post(new Radio136598TrackInfoFailureRunnable(this));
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
     * Request codes 1, 2 and 3 finish the ringtone, notification and alarm requests with types 1,
     * 2 and 4 when the first result is 0, PERMISSION_GRANTED; an empty result array sets nothing.
     * Other codes go to the base class. Pending state is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtoneForTrack(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtoneForTrack(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtoneForTrack(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Back from the background, an expandable playlist is refreshed according to the manager's
     * status: after an expansion it is expanded again, after a save it is reloaded with a 24-hour
     * maximum age; other statuses leave it as is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio136598_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match the reads in onCreate. The dialog scroll offset is taken from the live view only
     * while the dialog shows; otherwise no offset is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastInvalidInfoPage);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The default play mode is re-read on each start, so a changed preference applies when the
        // screen returns.
        this.streamType = PodcastPreferences.getDefaultPlayMode(this);
        // Binds the audio service unless a bind is already done or requested, binds the cache
        // service, and registers the four receivers once each; onStop undoes all of it. The
        // closing updatePlaybackUi covers a service reference already known from before.
        if (!this.audioServiceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("net.mivorio.dev130378.app158040.audio.action.START", (Uri) null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound while the screen shows; it loads the screen's cache index.
        this.bindService(new Intent("net.mivorio.dev130378.app158040.AudioCache.action.START", (Uri) null, this,
                AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);

        if (this.cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev130378.app158040.AudioCache.broadcast.LOADED");
            filter.addAction("net.mivorio.dev130378.app158040.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("net.mivorio.dev130378.app158040.AudioCache.broadcast.DOWNLOADED");
            filter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.registerReceiver(this.cacheReceiver, filter);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev130378.app158040.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev130378.app158040.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Radio136598.AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev130378.app158040.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new Radio136598.SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev130378.app158040.Radio136598.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev130378.app158040.Radio136598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev130378.app158040.Radio136598.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev130378.app158040.Radio136598.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev130378.app158040.Radio136598.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new Radio136598.PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, filter);
            }
        }

        this.updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services and unregisters the receivers, so no broadcast reaches a
     * stopped screen. Cached title and seek bar views are dropped so they are looked up and
     * refreshed on the next start, and the spinner is removed.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio136598_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.audioServiceBound) {
            this.unbindService(this.audioConnection);
            this.audioServiceBound = false;
            this.bindRequested = false;
        }
        this.unbindService(this.cacheConnection);
        this.cacheBound = false;

        if (this.cacheReceiver != null) {
            this.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }

    /**
     * A background of -1 means no swatch color, and the controls keep theirs. textColor goes to
     * applyToolbarColors, where -1 again means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev130378.app158040.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's results. Loaded and expanded lists replace this screen's
     * playlist with repeat OFF and the current order, are merged into the service and shown; a
     * missing saved list triggers an expansion from resources; an expansion error only hides the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService = true;
            String action = intent.getAction();
            if ("net.mivorio.dev130378.app158040.Radio136598.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the playlist held before the swap: the service is updated only
                // when it exists and has no playlist or one matching the old list.
                if (Radio136598.this.audioService == null
                        || Radio136598.this.audioService.getPlaylist() != null && !Radio136598.this.audioService.getPlaylist().matches(Radio136598.this.playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder order = Radio136598.this.getPlaylistMode();
                Playlist loaded = Radio136598_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Radio136598.this.playlist = loaded;
                    Radio136598.this.playlist.repeatMode = repeatMode;
                    Radio136598.this.playlist.order = order;
                    Radio136598.this.mergeServicePlaylist(Radio136598.this.playlist);
                    Radio136598.this.refreshList();
                    // A freshly loaded list is saved again through the manager, and a paused
                    // service on this list restarts the blink.
                    Radio136598.this.savePlaylist();
                    if (updateService) {
                        Radio136598.this.audioService.setPlaylist(Radio136598.this.playlist);
                        Radio136598.this.audioService.playerType = 3;
                    }

                    Radio136598.this.updatePlaybackUi();
                    if (Radio136598.this.audioService != null && Radio136598.this.isServicePlayingPlaylist()
                            && Radio136598.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio136598.this.startBlinking();
                    }
                }
            } else if ("net.mivorio.dev130378.app158040.Radio136598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio136598.this.expandPlaylist();
            } else if ("net.mivorio.dev130378.app158040.Radio136598.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio136598.this.audioService == null
                        || Radio136598.this.audioService.getPlaylist() != null && !Radio136598.this.audioService.getPlaylist().matches(Radio136598.this.playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder order = Radio136598.this.getPlaylistMode();
                Playlist expanded = Radio136598_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Radio136598.this.playlist = expanded;
                    Radio136598.this.playlist.repeatMode = repeatMode;
                    Radio136598.this.playlist.order = order;
                    Radio136598.this.mergeServicePlaylist(Radio136598.this.playlist);
                    Radio136598.this.refreshList();
                    if (updateService) {
                        Radio136598.this.audioService.setPlaylist(Radio136598.this.playlist);
                        Radio136598.this.audioService.playerType = 3;
                    }
                }

                Radio136598.this.hideRefreshProgress();
            } else if (!"net.mivorio.dev130378.app158040.Radio136598.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev130378.app158040.Radio136598.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is not a
                // constant; only ERROR_EXPANDING has an effect.
                String status = intent.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Radio136598.this.hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The rows show the cache state of their items, so each change of the cache redraws them.
            AudioListAdapter adapter = (Radio136598.this.recyclerView != null) ? (AudioListAdapter) Radio136598.this.recyclerView.getAdapter() : null;
            if (adapter != null) {
                adapter.setCache(Radio136598.this.cacheService);
            }
            String action = intent.getAction();
            // LOADED means the cache index is available, so the saved and playing flags of the
            // list's items are checked again.
            if ("net.mivorio.dev130378.app158040.AudioCache.broadcast.LOADED".equals(action)) {
                Radio136598.this.startCacheSync();
            } else if ("net.mivorio.dev130378.app158040.AudioCache.broadcast.DOWNLOADED".equals(action)
                    && intent.getBooleanExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", false) && Radio136598.this.playlist != null) {
                // Download and play: the track plays once its download is done.
                int position = Radio136598.this.playlist.indexOfUri(intent.getStringExtra("net.mivorio.dev130378.app158040.extra.FROM_URI"));
                // indexOfUri gives -1 for a uri not in this list, and such a download is not
                // played.
                if (position >= 0) {
                    Radio136598.this.playTrack(position);
                }
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service plays this screen's playlist, so another
     * screen's player cannot change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Radio136598.this.isServicePlayingPlaylist()) {
                if ("net.mivorio.dev130378.app158040.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.STATE");
                    intent.getIntExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 0);
                    // Preparing shows the new title with the pause button and zero time; Stopped
                    // resets position and buttons; Playing refreshes everything; Paused shows play
                    // and starts the blink.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:
                            if (Radio136598.this.audioService != null) {
                                Radio136598.this.setTrackTitle(Radio136598.this.audioService.getNowPlayingText());
                            }
                            Radio136598.this.updatePlayPauseButtons(true);
                            Radio136598.this.stopBlinking();
                            if (Radio136598.this.seekBar != null) {
                                Radio136598.this.seekBar.setProgress(0);
                            }
                            Radio136598.this.setTimeText("0:00");
                            break;
                        case Stopped:
                            Radio136598.this.resetPosition();
                            Radio136598.this.updatePlayPauseButtons(false);
                            Radio136598.this.stopBlinking();
                            // A stopped player clears the title unless it already reads no_track.
                            if (Radio136598.this.statusText != null
                                    && !Radio136598.this.statusText.equals(Radio136598.this.getString(R.string.no_track))) {
                                Radio136598.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            Radio136598.this.updatePlaybackUi();
                            Radio136598.this.updatePlayPauseButtons(true);
                            Radio136598.this.stopBlinking();
                            break;
                        case Paused:
                            Radio136598.this.updatePlayPauseButtons(false);
                            Radio136598.this.startBlinking();
                            break;
                        default:
                            break;
                    }
                    // The current track's cache state follows the player.
                    Radio136598.this.startCacheSync();

                    // Rows show play state, so they are redrawn after every state change.
                    RecyclerView.Adapter adapter = Radio136598.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("net.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates move the bar when there is one, and the time text.
                    if (Radio136598.this.seekBar != null) {
                        int position = intent.getIntExtra("net.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
                        Radio136598.this.seekBar.setProgress(position);
                        Radio136598.this.setTimeText(TimeFormat.format(position));
                    } else {
                        int position = intent.getIntExtra("net.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
                        Radio136598.this.setTimeText(TimeFormat.format(position));
                    }
                } else if ("net.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track. A non-empty one is blanked while the service
                    // is stopped and the title is not no_track, so a title arriving after Stop
                    // does not bring back the stopped track's name.
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        if (Radio136598.this.audioService != null
                                && Radio136598.this.audioService.getState() == AudioService.PlaybackState.Stopped
                                && Radio136598.this.statusText != null
                                && !Radio136598.this.statusText.equals(Radio136598.this.getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = Radio136598.this.getString(R.string.no_track);
                    }

                    Radio136598.this.setTrackTitle(nowPlaying);
                } else if (!"net.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED".equals(action)
                        && "net.mivorio.dev130378.app158040.broadcast.ERROR".equals(action)) {
                    // Errors replace the title with their message; TRACK_CHANGED passes the filter
                    // but needs no work here.
                    String errorMessage = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Radio136598.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Brings the cache records of the list's items in line with the player and settings, on a
     * background thread reading the activity's fields. Saved flags are cleared when caching is off
     * or the file is gone; queued items are downloaded when auto-download is on; items marked
     * playing or streaming that are not the service's current track become STOPPED; the current
     * track gets STREAMING, PLAYING or PAUSED from the service. The loop stops early on cancel,
     * and a change redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio136598 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                boolean keepSavedFiles = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean samePlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    // With another list in the service, AudioItem.empty() is compared instead; the
                    // samePlaylist checks below keep status writes for the current item off in
                    // that case.
                    AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (this.activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                // Example: a record marked saved stays so only with caching on and
                                // its file present; with caching off, or the file gone, the flag
                                // is cleared.
                                if (cacheItem.saved && !(keepSavedFiles && this.activity.isCachedFileAvailable(uri))) {
                                    this.activity.cacheService.setItemSaved(uri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // A queued item is downloaded only with auto-download on and only
                                // if downloadable and not live; the else-if means a queued item
                                // never gets the STOPPED reset.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        this.activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track takes its state from the player:
                            // STREAMING or PLAYING while playing, PAUSED while paused, nothing
                            // while stopped.
                            if (samePlaylist && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the saved flags are checked.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.cacheService.hasItem(uri) && this.activity.cacheService.getItem(uri).saved
                                    && !(keepSavedFiles && this.activity.isCachedFileAvailable(uri))) {
                                this.activity.cacheService.setItemSaved(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task or an unchanged cache leaves the list as it is.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
