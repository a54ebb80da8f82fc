/*
 * An Android activity that shows one radio station's track list in a RecyclerView, with play,
 * pause and stop controls and a per-track context menu. It drives playback through a bound
 * AudioService and track caching through a bound AudioCacheService. It loads, expands and saves
 * the playlist by sending intents to Radio6254_PlaylistManager. onCreate builds the playlist or
 * asks for it, onStart binds both services and registers four broadcast receivers, and onStop
 * undoes both, so service results and broadcasts reach the screen only between onStart and onStop.
 * Replies come back through the receivers, which replace mPlaylist, hand it to the service, redraw
 * rows and update the title, elapsed time, buttons and blink state. Setting a track as a ringtone,
 * notification or alarm sound is a chain of asynchronous permission steps that carries
 * pendingRingtoneType and pendingItemIndex from one step to the next.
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
 * The adapter's row clicks and row context menus come back into this activity, because
 * refreshTrackList passes the activity as all three listener arguments when it creates the
 * AudioListAdapter.
 */
public class Radio6254 extends MivorioActivity
        implements View.OnClickListener,
                   AudioListAdapter.ItemClickListener,
                   AudioListAdapter.ContextMenuListener
{

    private static boolean sEnabled = true;
    /**
     * Ids for the managed dialogs used by showDialog, onCreateDialog and onPrepareDialog: 2 is the
     * filled-in track info dialog and 3 is the spinner shown while the info is fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * These three codes have two jobs. They are the sound-type selector passed to
     * setAudioAsSoundWithPermission, and they are the request code given to requestPermissions.
     * The switch statements turn them into RingtoneManager types: 1 to ringtone, 2 to notification
     * and 3 to alarm.
     */
    private static final int RINGTONE_EXTERNAL_STORAGE_PERMISSION_CODE         = 1;
    private static final int NOTIFICATION_EXTERNAL_STORAGE_PERMISSION_CODE     = 2;
    private static final int ALARM_EXTERNAL_STORAGE_PERMISSION_CODE            = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult looks for it to resume a
     * set-as-sound request.
     */
    private static final int REQUEST_CODE_CHANGE_WRITE_SETTINGS = 50;

    /**
     * Bundle key that keeps lastBadTrackInfoHtml across recreation of the activity.
     */
    private static final String BUNDLE_LAST_TRACK_INFO_HTML         = "LastBad7Html";

    /**
     * -1 means no station has been chosen, and onCreate replaces it with ThemeColors.getDefault.
     * The value names the station in share text when no track label is available.
     */
    int sourceId = -1;
    /**
     * Together with pendingItemIndex, this holds a set-as-sound request while dialogs and
     * permission screens are open, and -1 means nothing is pending. Each cancel, deny or finish
     * path sets both back to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;

    private boolean mIsAudioCacheServiceBound;

    /**
     * The bound player service. It is null until mPlayerConnection connects and is cleared again
     * in onDestroy, so the code checks it for null before using it.
     */
    private AudioService mService;
    /**
     * The bound cache service. When it is null, the cache and save menu actions fall back to
     * starting AudioCacheService with an intent that carries the same request.
     */
    private AudioCacheService mCacheService;
    /**
     * Each receiver field is non-null only between onStart and onStop. onStart registers a
     * receiver only when its field is null, and onStop unregisters it and sets the field back to
     * null, so a receiver is never registered twice.
     */
    private AudioServiceReceiver mAudioServiceReceiver;
    private AudioCacheServiceReceiver mAudioCacheServiceReceiver;
    private SetRingtoneReceiver mSetRingtoneReceiver;
    private PlaylistManagerReceiver mPlaylistManagerReceiver;

    private PlayerType mPlayerType = PlayerType.STREAM;
    /**
     * A single Toast is reused by showToast, so tapping shuffle or repeat quickly replaces the
     * text on screen instead of queueing one toast per tap.
     */
    private Toast mToast = null;
    /**
     * The toolbar colours below are overwritten by applyToolbarColor, which onCreate calls with -1
     * and onToolbarSwatchReady calls with the swatch's text colour.
     */
    private int mToolbarColor;
    private int mToolbarTextColor = -536870913;
    private int mThemeAccentColor = -536870913;

    /**
     * These flags stop onStart from binding the player twice. mIsServiceBinding is set just before
     * bindService, mIsServiceBound is set in onServiceConnected, and onStop clears both after it
     * unbinds.
     */
    private boolean mIsServiceBound = false;
    private boolean mIsServiceBinding = false;

    /**
     * These flags decide whether the ringtone, notification, alarm and share entries appear in
     * onCreateTrackMenu. They also decide whether the matching handlers in onContextItemSelected
     * do anything.
     */
    private boolean mCanSetRingtone = false;
    private boolean mCanSetNotification = false;
    private boolean mCanSetAlarm = false;
    private boolean mCanShare = true;
    private boolean mShowShareAction = true;
    /**
     * The blinker runnable flips this flag on each run, so the elapsed-time text alternates
     * between visible and invisible while playback is paused.
     */
    private boolean mBlinkVisible = false;

    /**
     * The Handler is created with the activity, so it posts to the activity's thread. The track
     * info results and failure runnables go through it, so dialog changes run on that thread.
     */
    private final Handler mHandler = new Handler();

    /**
     * The display rotation is read once in onCreate.
     */
    private int mRotation = -1;

    /**
     * The playlist shown in the list. Playlist manager broadcasts replace it, and
     * onServiceConnected replaces it with the service's own object when the two match, so both
     * then share one instance.
     */
    private Playlist mPlaylist;

    /**
     * The track info layout is inflated once in onCreateDialog. onPrepareDialog fills it from the
     * mTrackInfo fields each time the dialog is shown.
     */
    private View mTrackInfoView;
    /**
     * The dialog's text and scroll offset are kept in fields and in the saved bundle, so the info
     * dialog shows the same content after the activity is recreated.
     */
    int mTrackInfoScrollY;
    String mTrackInfoTitle;
    String mTrackInfoAlbum;
    String mTrackInfoArtist;
    String mTrackInfoYear;
    String mTrackInfoShoutcast;
    String mTrackInfoDescription;

    /**
     * The track whose info is being fetched. It is set just before DIALOG_GETTING_TRACK_INFO is
     * shown, read by onPrepareDialog to start the task, and cleared by showTrackInfo, by
     * cancelling the spinner or by onDestroy.
     */
    AudioItem mPendingTrackItem;
    private CacheSession statusTask;
    /**
     * At most one cache sync runs at a time. startCacheSync cancels the old task before it starts
     * a new one, and onStop cancels the running task.
     */
    private CacheSyncTask mCacheSyncTask;
    /**
     * The task that fetches track info. Cancelling the spinner, onDestroy and showTrackInfo all
     * drop this reference.
     */
    TrackInfoTask mTrackInfoTask;
    /**
     * A uri compared with each item's uri in hasNewTrackInfo. A live stream whose uri equals it
     * gets empty info at once instead of a fetch.
     */
    volatile String lastBadTrackInfoHtml;
    /**
     * True while the track info dialog is up. It is saved in the bundle, and when it is set
     * onCreate forces the saved playlist to be treated as stale (maxAge 0).
     */
    boolean showingTrackInfo;

    private boolean needRefreshAction;      // Set when playlist is expandable
    private boolean playlistExpandable;     // Some tracks may change
    private boolean retainingConfig;        // Don't save config changes
    /**
     * When true, refreshTrackList or onServiceConnected plays track 0 and then clears the flag.
     */
    private boolean autoplayPending;
    private boolean progressPending;        // Start progress indicator when expand starts

    /**
     * The refresh action, which exists only once the options menu has been built for an expandable
     * playlist. Until then showProgressIndicator defers the spinner through progressPending.
     */
    private MenuItem refreshMenuItem;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The views are looked up lazily. onStop sets titleView and seekBar to null, and playTrack
     * sets titleView to null, so the next update looks them up again. updatePlayerUi sets the
     * title only while titleView is null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;

    /**
     * The last text put in the title view, kept even when the view is missing. It is saved in the
     * bundle and shown again in onCreate.
     */
    private String mStatusText;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The permission is read directly through canWriteSettings rather than from resultCode, so
        // returning from the settings screen by any route gives the right answer.
        if (requestCode == REQUEST_CODE_CHANGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRingtoneType != -1) && (pendingItemIndex != -1)) {
                    // This goes on to the storage-permission step with the request that was
                    // recorded before the settings screen opened, in the (type, index) argument
                    // order that method expects.
                    setAudioAsSoundWithPermission(pendingRingtoneType, pendingItemIndex);
                }
            }
            else {
                // User abandoned setting audio as sound
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }
        // The base class is always called, so request codes this class does not know still reach
        // it.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {

        // A null view is ignored, so each branch below can read its id safely.
        if (view == null) {
            return;
        }
        // Handle clicks for all buttons
        int id = view.getId();
        // Play gives the service this screen's playlist and then starts the play action at the
        // current index, or at 0 without a playlist. For example, with row 4 selected the intent
        // carries TRACK_INDEX 4.
        if (id == R.id.play) {
            if (mService != null) {
                mService.setPlaylist(mPlaylist);
                // Every assignment in this class uses player type 3, both for the service field
                // and for the PLAYER_TYPE extra.
                mService.playerType = 3;
                Intent intent = new Intent(mService.getActionPlay(), null, this, mService.getClass());
                intent.putExtra("net.mivorio.dev130378.app158040.extra.TRACK_INDEX", ((mPlaylist != null) ? mPlaylist.getCurrentIndex() : 0));
                intent.putExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
                startService(intent);
                Analytics.logEvent("Radio", "Play", "Radio6254");
            }
        }
        else if (id == R.id.pause) {
            // Pause and stop do nothing until the player service is bound.
            if (mService != null) {
                Intent intent = new Intent(mService.getActionPause(), null, this, mService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (mService != null) {
                Intent intent = new Intent(mService.getActionStop(), null, this, mService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // When the service is playing this playlist, rewinding is left to the service.
            // Otherwise only the local selection moves back one track and the rows are redrawn to
            // show it.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(mService.getActionRewind(), null, this, mService.getClass());
                startService(intent);
            }
            else if (mPlaylist != null) {
                mPlaylist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            // As with prev: the service skips when it is playing this playlist, and otherwise the
            // local selection advances with reason MANUAL.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(mService.getActionSkip(), null, this, mService.getClass());
                startService(intent);
            }
            else if (mPlaylist != null) {
                mPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Only SEQUENTIAL switches to SHUFFLE, and any other order switches back to
            // SEQUENTIAL. The toast text says which state is now on.
            if (getPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF. A missing playlist or
            // missing mode counts as OFF, so the first tap then gives ONE_TRACK.
            Playlist.RepeatMode repMode = ((mPlaylist != null) && (mPlaylist.repeatMode != null)) ? mPlaylist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repMode) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean handled = false;

        // onCreateTrackMenu stores the track index as the menu item id and the action as the group
        // id, so both are read back here. An id of -1 goes straight to the base class.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            // Groups 1 to 4 and 6 match the entries onCreateTrackMenu adds. Each known group sets
            // handled even when it does nothing, so the base class never sees it.
            switch (item.getGroupId()) {
                case 1:             // Ringtone
                    // When system settings are already writable, the request goes straight to the
                    // storage-permission check. Otherwise the write-settings screen is requested
                    // first, and onActivityResult resumes the request.
                    if (mCanSetRingtone) {
                        if (canWriteSettings()) {
                            setAudioAsSoundWithPermission(RINGTONE_EXTERNAL_STORAGE_PERMISSION_CODE, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(RINGTONE_EXTERNAL_STORAGE_PERMISSION_CODE, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                case 2:             // Notification sound
                    if (mCanSetNotification) {
                        if (canWriteSettings()) {
                            setAudioAsSoundWithPermission(NOTIFICATION_EXTERNAL_STORAGE_PERMISSION_CODE, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(NOTIFICATION_EXTERNAL_STORAGE_PERMISSION_CODE, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                case 3:             // Alarm sound
                    if (mCanSetAlarm) {
                        if (canWriteSettings()) {
                            setAudioAsSoundWithPermission(ALARM_EXTERNAL_STORAGE_PERMISSION_CODE, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(ALARM_EXTERNAL_STORAGE_PERMISSION_CODE, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                case 4:             // Share
                    // Share sends plain text built by buildTrackLabel. When that label is empty it
                    // falls back to the listening_to text with the station name. A missing item or
                    // playlist shows an error toast instead.
                    if (mCanShare) {
                        String trackText = "";
                        Intent trackIntent = null;
                        if (mPlaylist != null) {
                            AudioItem item1 = mPlaylist.getItem(trackIndex);
                            if (item1 != null) {
                                trackText = buildTrackLabel(item1);
                                if (trackText.length() == 0) {
                                    String stationName = ThemeColors.getName(this, sourceId);
                                    trackText = getString(R.string.listening_to, stationName);
                                }
                                trackIntent = new Intent(Intent.ACTION_SEND);
                                trackIntent.setType("text/plain");
                                trackIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (trackIntent != null) {
                            startActivity(trackIntent);
                        }
                    }
                    handled = true;
                    break;
                case 6:             // Info
                    if (mPlaylist != null) {
                        AudioItem item1 = mPlaylist.getItem(trackIndex);
                        if (item1 != null) {
                            boolean isLiveStream = item1.source.isLive();
                            // Only the item is recorded here. onPrepareDialog for the spinner
                            // dialog reads mPendingTrackItem and starts the fetch.
                            mPendingTrackItem = item1;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;
                case 11:            // Cache & play
                    if (mPlaylist != null) {
                        AudioItem item1 = mPlaylist.getItem(trackIndex);
                        // Caching applies only to downloadable items that are not live streams, so
                        // a live station row does nothing here.
                        if ((item1 != null) && item1.isDownloadable() && !item1.source.isLive()) {
                            if (mCacheService != null) {
                                // When bound, the download is queued with delay set. When not
                                // bound, the intent sets AUTOPLAY, and AudioCacheServiceReceiver
                                // then plays the track when DOWNLOADED arrives with that extra.
                                final boolean saveCopy = false;
                                final boolean delay    = true;
                                mCacheService.download(item1.uri, saveCopy, delay);
                            }
                            else {
                                Intent intent = new Intent("net.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", item1.uri);
                                intent.putExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            Analytics.logEvent("Radio", "Play", "Radio6254");
                        }
                    }
                    handled = true;
                    break;
                case 12:            // Save
                    if (mPlaylist != null) {
                        AudioItem item1 = mPlaylist.getItem(trackIndex);
                        // Save follows the cache-and-play path but passes delay false and AUTOPLAY
                        // false, so the track is only downloaded.
                        if ((item1 != null) && item1.isDownloadable() && !item1.source.isLive()) {
                            if (mCacheService != null) {
                                final boolean saveCopy = false;
                                final boolean delay    = false;
                                mCacheService.download(item1.uri, saveCopy, delay);
                            }
                            else {
                                Intent intent = new Intent("net.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", item1.uri);
                                intent.putExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                case 13:            // Cancel
                    if (mPlaylist != null) {
                        // Cancel needs a bound cache service and has no intent fallback, so it
                        // does nothing while the service is unbound.
                        if (mCacheService != null) {
                            AudioItem item1 = mPlaylist.getItem(trackIndex);
                            if (item1 != null) {
                                String fromUri = item1.uri;
                                mCacheService.cancelDownload(fromUri);
                            }
                        }
                    }
                    handled = true;
                    break;
                case 14:            // Play
                    // Play and Stream both take the same playTrack path.
                    playTrack(trackIndex);
                    Analytics.logEvent("Radio", "Play", "Radio6254");
                    handled = true;
                    break;
                case 15:            // Stream
                    playTrack(trackIndex);
                    Analytics.logEvent("Radio", "Play", "Radio6254");
                    handled = true;
                    break;
                case 16:            // Pause
                {
                    if (mService != null) {
                        if (mPlaylist != null) {
                            Playlist playingPlaylist = mService.getPlaylist();
                            // Pause acts only when the service holds this playlist and the row is
                            // its current track. For any other row the menu entry does nothing.
                            boolean isSame = mPlaylist.matches(playingPlaylist) && mPlaylist.isCurrentIndex(trackIndex);
                            if (isSame) {
                                mService.playerType = 3;
                                // Auto-play is turned off before the action is sent.
                                mService.setAutoPlay(false);
                                Intent intent = new Intent(mService.getActionPause(), null, this, mService.getClass());
                                startService(intent);
                            }
                        }
                    }
                }
                handled = true;
                break;
                case 17:            // Stop
                {
                    if (mService != null) {
                        if (mPlaylist != null) {
                            Playlist playingPlaylist = mService.getPlaylist();
                            // Stop uses the same guard as Pause, so it stops only the row that is
                            // playing.
                            boolean isSame = mPlaylist.matches(playingPlaylist) && mPlaylist.isCurrentIndex(trackIndex);
                            if (isSame) {
                                mService.playerType = 3;
                                mService.setAutoPlay(false);
                                Intent intent = new Intent(mService.getActionStop(), null, this, mService.getClass());
                                startService(intent);
                            }
                        }
                    }
                }
                handled = true;
                break;
                case 18:            // Reset
                {
                    boolean refresh = false;
                    if (mService != null) {
                        if (mPlaylist != null) {
                            Playlist playingPlaylist = mService.getPlaylist();
                            // When the row is the playing track, playback is reset and then its
                            // cached progress is set to 0. Any other row only has its progress set
                            // to 0, which needs the cache service. In both cases the player
                            // service must be bound.
                            boolean isSame = mPlaylist.matches(playingPlaylist) && mPlaylist.isCurrentIndex(trackIndex);
                            if (isSame) {
                                mService.playerType = 3;
                                mService.setAutoPlay(false);
                                // Resetting the playing track releases it and then zeroes its cached
                                // progress. A track that is not playing only has its progress
                                // zeroed.
                                mService.resetPlayback();
                                refresh = true;
                                if (mCacheService != null) {
                                    String fromUri = mPlaylist.getUri(trackIndex);
                                    mCacheService.setItemProgress(fromUri, 0);
                                }
                            }
                            else if (mCacheService != null) {
                                String fromUri = mPlaylist.getUri(trackIndex);
                                mCacheService.setItemProgress(fromUri, 0);
                                refresh = true;
                            }
                        }
                    }
                    // The rows are redrawn only when a reset happened. For example, with the
                    // player bound, the cache bound and row 2 not playing, row 2's progress goes
                    // to 0 and the list redraws.
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                handled = true;
                break;
                case 19:            // Delete cache
                {
                    if (mPlaylist != null) {
                        AudioItem item1 = mPlaylist.getItem(trackIndex);
                        if (item1 != null) {
                            // Deleting the cached copy uses the bound service when it can, and
                            // otherwise starts the cache service with a DELETE intent for the
                            // item's uri.
                            if (mCacheService != null) {
                                mCacheService.deleteItem(item1.uri);
                            }
                            else {
                                Intent intent = new Intent("net.mivorio.dev130378.app158040.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", item1.uri);
                                startService(intent);
                            }
                        }
                    }
                }
                handled = true;
                break;
            }
        }
        if (!handled) {
            // Items that no case handled, including an item id of -1, go to the base class.
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio6254_activity_title);

        // The control bar is inflated into the ViewStub. With setInflatedId(-1) the inflated view
        // keeps the id from its own layout. If inflation yields nothing, the stub is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are in the inflated controls, so they can be found only after the stub is
        // inflated. Null checks leave a missing button unwired instead of failing.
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

        // A vertical LinearLayoutManager. savePlaybackState and refreshTrackList use it to save
        // and restore the first visible row.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean hasTrackInfo = false;

        if (sourceId == -1) {
            sourceId = ThemeColors.getDefault(this);
        }

        // hasTrackInfo records that a track info fetch was running before recreation. The
        // Parcelable item is kept in mPendingTrackItem so the spinner dialog can start the fetch
        // again.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadTrackInfoHtml = savedInstanceState.getString(BUNDLE_LAST_TRACK_INFO_HTML);
            if (null != (mPendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo"))) {
                hasTrackInfo = true;
            }

            mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
            mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            mStatusText = savedInstanceState.getString("StatusText");
            if (mStatusText != null) {
                setTrackTitle(mStatusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Create and set the list adapter
        autoplayPending = false;
        // If the playlist manager is already loading or expanding, no new request is sent and its
        // broadcast will supply the playlist. Otherwise the playlist is loaded here.
        if (!Radio6254_PlaylistManager.isLoadingOrExpanding(this)) {
            // First we want to see if there is a playlist saved on disk that we can load
            // Or is the playlist remote
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio6254_track_types, R.array.Radio6254_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load playlist from disk asynchronously (if .json file exists, and it's younger than maxAge msecs)
                long maxAge;
                // With an info dialog open or pending, maxAge 0 means no saved file is young
                // enough under the rule above, so the playlist is expanded again.
                if (showingTrackInfo || hasTrackInfo) {
                    maxAge = 0;
                }
                else {
                    // 24 * 60 * 60 * 1000 = 86,400,000 ms, so a saved playlist up to one day old
                    // is reused.
                    maxAge = 24 * 60 * 60 * 1000;
                }
                loadPlaylistWithMaxAge(maxAge);
            }
            else {
                // Load non-remote playlist synchronously
                final String playlistKey   = "Radio6254/radio_playlist_158040_130378_6254";
                // The playlist is built synchronously from the resource arrays, with the same
                // cache key that expandPlaylist uses and the order currently in effect.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.cacheKey = playlistKey;
                Playlist.PlaylistExpander playlistExpander = builder.withResources(this, R.array.Radio6254_track_files, R.array.Radio6254_track_titles, R.array.Radio6254_track_descriptions, R.array.Radio6254_track_types);
                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.order = getPlaylistMode();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.className = getClass().getName();
                mPlaylist = playlistExpander.build();

                // refreshTrackList creates the adapter now. On the asynchronous path it runs when
                // PLAYLIST_LOADED or PLAYLIST_EXPANDED arrives.
                refreshTrackList();
            }
        }
        else {
            // After a fresh start while the manager is busy, the flags are worked out again so
            // that the refresh action still appears in the menu.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio6254_track_types, R.array.Radio6254_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio6254_PlaylistManager.isExpanding(this)) {
                // If the menu does not exist yet, this only sets progressPending, and
                // onCreateOptionsMenu starts the spinner later.
                showProgressIndicator();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ad
        LinearLayout contentAdLayout  = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.showContentAd(this, contentAdLayout, AdConfig.Placement.CONTENT, false);

        // Get screen rotation
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            mRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to derive the text colour from the theme's primary colour.
        applyToolbarColor(-1);
    }

    /**
     * Builds the listening_to text for one item. A title comes first, followed by any of artist,
     * album and year in brackets joined by ", ". Remote items then get their uri after a space.
     * With no title the uri is used alone, and with neither the inner text is empty. A null item
     * also gives empty inner text. For example, title "Song", artist "A", empty album and year
     * "1999" give "Song (A, 1999)" inside the template.
     */
    private String buildTrackLabel(AudioItem item1) {
        String trackText = "";
        if (item1 != null) {
            trackText = item1.title;
            if ((trackText == null) || (trackText.length() <= 0)) {
                trackText = item1.uri;
                if ((trackText == null) || (trackText.length() <= 0)) {
                    trackText = "";
                }
                else {
                    trackText = item1.uri;
                }
            }
            else {
                String detail1 = item1.artist;
                String detail2 = item1.album;
                String detail3 = item1.year;
                boolean showDetail1 = ((detail1 != null) && (detail1.length() > 0));
                boolean showDetail2 = ((detail2 != null) && (detail2.length() > 0));
                boolean showDetail3 = ((detail3 != null) && (detail3.length() > 0));
                // The bracket is added only when at least one detail is non-empty, so an item with
                // only a title gets no empty "()".
                if (showDetail1 || showDetail2 || showDetail3) {
                    trackText = trackText + " (";
                    if (showDetail1) {
                        trackText = trackText + detail1;
                        if (showDetail2) {
                            trackText = trackText + ", " + detail2;
                        }
                        if (showDetail3) {
                            trackText = trackText + ", " + detail3;
                        }
                    }
                    else if (showDetail2) {
                        trackText = trackText + detail2;
                        if (showDetail3) {
                            trackText = trackText + ", " + detail3;
                        }
                    }
                    else if (showDetail3) {
                        trackText = trackText + detail3;
                    }
                    trackText = trackText + ")";
                }
                // The remote uri is appended only in the branch that has a title. An untitled item
                // already shows its uri alone.
                if (item1.isRemote()) {
                    if (trackText.length() > 0) {
                        trackText = trackText + " "; }
                    trackText = trackText + item1.uri;
                }
            }
        }

        String fullTrackLabel = getString(R.string.listening_to, trackText);

        return fullTrackLabel;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // The view is kept in mTrackInfoView so onPrepareDialog can fill it each time. Both OK
            // and cancel clear showingTrackInfo, so saved state and onPrepareDialog stop treating
            // the dialog as shown.
            case DIALOG_TRACK_INFO:

                LayoutInflater inflater = LayoutInflater.from(this);
                mTrackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(mTrackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // An indeterminate spinner shown while info loads. Cancelling it stops the fetch
                // and drops the pending item. removeDialog makes the next showDialog build a fresh
                // dialog.
                ProgressDialog progressDialog = new ProgressDialog(this);
                String myMessage = getString(R.string.getting_track_info);
                progressDialog.setMessage(myMessage);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The cleanup runs only when a task exists. If the spinner is cancelled
                        // before a task started, the pending item stays set.
                        if (mTrackInfoTask != null) {
                            mTrackInfoTask.cancel(true);
                            mTrackInfoTask = null;
                            mPendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;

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

        // When shown, share is placed in the toolbar with its own icon. Otherwise the menu item is
        // removed entirely.
        if (mShowShareAction) {
            // Always show the share action in the toolbar
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            // Remove share action altogether
            menu.removeItem(R.id.share);
        }

        // Only expandable playlists get a refresh action. A spinner requested before the menu
        // existed, recorded in progressPending, is started here.
        if (needRefreshAction) {
            // Prepare refresh button
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showProgressIndicator();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The fetch task is cancelled with interruption, and the service reference is dropped. The
        // connection itself was already unbound in onStop.
        if (mTrackInfoTask != null) {
            mTrackInfoTask.cancel(true);
            mTrackInfoTask = null;
        }
        mPendingTrackItem = null;
        mService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String trackText = "";
                // Share prefers the service's now-playing text, unless it is empty or the no_track
                // placeholder, and adds the uri of a remote current item. Without a service track
                // it uses the current playlist item's label, and as a last resort the station
                // name.
                if ((mService != null) && mService.hasTrack()) {
                    final String currentTrackTitle = mService.getNowPlayingText();
                    if ((currentTrackTitle != null)
                            && (currentTrackTitle.length() > 0)
                            && !currentTrackTitle.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, currentTrackTitle);
                    } else {
                        trackText = "";
                    }
                    AudioItem item1 = mService.getCurrentItem();
                    if ((item1 != null) && item1.isRemote()) {
                        if (trackText.length() > 0) {
                            trackText = trackText + " ";
                        }
                        trackText = trackText + item1.uri;
                    }
                } else if ((mPlaylist != null) && (mPlaylist.getCurrentIndex() != -1)) {
                    AudioItem item1 = mPlaylist.getCurrentItem();
                    trackText = buildTrackLabel(item1);
                }
                if (trackText.length() == 0) {
                    String stationName = ThemeColors.getName(this, sourceId);
                    trackText = getString(R.string.listening_to, stationName);
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (mService != null) {
                    Intent intent = new Intent(mService.getActionStop(), null, this, mService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.refresh: {
                // The scroll position and player state are saved before the expand request, which
                // then shows the refresh spinner.
                savePlaybackState();
                expandPlaylist();
                Analytics.logEvent("Radio", "Refresh", "Radio6254");
                Analytics.logMessage("Radio", "Refresh", null);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on:
                // Changing shuffle from the menu passes no message, so no toast appears. handled
                // stays false, and the base class also sees the item.
                setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // The repeat entries are marked handled only when a playlist exists. Otherwise the
                // base class receives them.
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track: {
                // Go to current track always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and the playlist's state are saved each time the screen leaves the
        // foreground. retainingConfig is cleared here.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each of the five sections (artist, album, year, shoutcast, description) shows
                // its heading, divider and text only when its value is non-empty. The title falls
                // back to the track_has_no_title text.
                if (showingTrackInfo) {
                    if (mTrackInfoView != null) {
                        TextView titleText = (TextView) mTrackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            if ((mTrackInfoTitle != null) && mTrackInfoTitle.length() > 0) {
                                titleText.setText(mTrackInfoTitle);
                            } else {
                                titleText.setText(getString(R.string.track_has_no_title));
                            }
                        }
                        View heading = mTrackInfoView.findViewById(R.id.artist_heading);
                        View line = mTrackInfoView.findViewById(R.id.artist_line);
                        TextView infoText = (TextView) mTrackInfoView.findViewById(R.id.artist_text);
                        if ((mTrackInfoArtist != null) && mTrackInfoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (infoText != null) {
                                infoText.setText(mTrackInfoArtist);
                                infoText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (infoText != null) {
                                infoText.setVisibility(View.GONE);
                            }
                        }
                        heading = mTrackInfoView.findViewById(R.id.album_heading);
                        line = mTrackInfoView.findViewById(R.id.album_line);
                        infoText = (TextView) mTrackInfoView.findViewById(R.id.album_text);
                        if ((mTrackInfoAlbum != null) && mTrackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (infoText != null) {
                                infoText.setText(mTrackInfoAlbum);
                                infoText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (infoText != null) {
                                infoText.setVisibility(View.GONE);
                            }
                        }
                        heading = mTrackInfoView.findViewById(R.id.year_heading);
                        line = mTrackInfoView.findViewById(R.id.year_line);
                        infoText = (TextView) mTrackInfoView.findViewById(R.id.year_text);
                        if ((mTrackInfoYear != null) && mTrackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (infoText != null) {
                                infoText.setText(mTrackInfoYear);
                                infoText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (infoText != null) {
                                infoText.setVisibility(View.GONE);
                            }
                        }
                        heading = mTrackInfoView.findViewById(R.id.shoutcast_heading);
                        line = mTrackInfoView.findViewById(R.id.shoutcast_line);
                        infoText = (TextView) mTrackInfoView.findViewById(R.id.shoutcast_text);
                        if ((mTrackInfoShoutcast != null) && mTrackInfoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (infoText != null) {
                                infoText.setText(mTrackInfoShoutcast);
                                infoText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (infoText != null) {
                                infoText.setVisibility(View.GONE);
                            }
                        }
                        heading = mTrackInfoView.findViewById(R.id.description_heading);
                        line = mTrackInfoView.findViewById(R.id.description_line);
                        infoText = (TextView) mTrackInfoView.findViewById(R.id.description_text);
                        if ((mTrackInfoDescription != null) && mTrackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (infoText != null) {
                                infoText.setText(mTrackInfoDescription);
                                infoText.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) mTrackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Scrolling is posted so it runs after the dialog's text is
                                    // laid out, letting the saved offset from mTrackInfoScrollY be
                                    // reached.
                                    scrollView.post(
                                            new Runnable() {
                                                public void run() {
                                                    scrollView.scrollTo(0, mTrackInfoScrollY);
                                                }
                                            }
                                    );
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (infoText != null) {
                                infoText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = mPendingTrackItem;
                if (item != null) {
                    // There are three fetch routes: live streams use a PlaybackListener, unless
                    // hasNewTrackInfo rejects the uri and empty info is shown at once; asset items
                    // read an asset file descriptor; other items use RemoteInfoTask.
                    boolean isLiveStream = item.source.isLive();
                    if (isLiveStream) {
                        boolean gettingNewTrackInfo = hasNewTrackInfo(item.uri);
                        if (gettingNewTrackInfo) {
                            mPendingTrackItem = item;
                            PlaybackListener.PlayerListener metadataListener = new Radio6254PlayerListener(this, item);
                            mTrackInfoTask = new PlaybackListener(metadataListener);
                            mTrackInfoTask.execute(item.uri);
                        } else {
                            TrackInfo info = TrackInfo.empty();
                            showTrackInfo(item, info);
                        }
                    } else {
                        mPendingTrackItem = item;
                        MetadataListener trackInfoListener = new Radio6254MetadataListener(this, item);
                        if (item.isAsset()) {
                            mTrackInfoTask = new AssetInfoTask(trackInfoListener);
                            try {
                                String assetPath = item.uri;
                                // Assets live under the playlist's folder when one is set. For
                                // example, folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
                                String assetSubfolder = mPlaylist != null ? mPlaylist.folder : null;
                                if ((assetSubfolder != null) && !"".equals(assetSubfolder)) {
                                    assetPath = assetSubfolder + "/" + assetPath;
                                }
                                AssetFileDescriptor assetFd = this.getAssets().openFd(assetPath);
                                mTrackInfoTask.execute(assetFd);
                            } catch (IOException e) {
                                // If the asset cannot be opened, the task and pending item are
                                // cleared and the error runnable is posted, so it runs after this
                                // prepare call returns.
                                e.printStackTrace();
                                mTrackInfoTask = null;
                                mPendingTrackItem = null;
                                if (mHandler != null) {
                                    mHandler.post(new Radio6254TrackInfoErrorRunnable(this, item));
                                }
                            }
                        } else {
                            mTrackInfoTask = new RemoteInfoTask(trackInfoListener);
                            mTrackInfoTask.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item, the progress dialog is closed on the next loop pass
                    // and a toast tells that track info is unavailable.
                    if (mHandler != null) {
                        mHandler.post(new Radio6254TrackInfoFailureRunnable(this));
                    }
                    Analytics.logMessage("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request code is the sound type that setAudioAsSoundWithPermission recorded. A grant
        // sets the track at pendingItemIndex as that sound. For example, code 2 granted gives
        // TYPE_NOTIFICATION. A denial does nothing.
        switch (requestCode) {
            case RINGTONE_EXTERNAL_STORAGE_PERMISSION_CODE: {
                // If request is granted, continue setting audio as ringtone
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_EXTERNAL_STORAGE_PERMISSION_CODE: {
                // If request is granted, continue setting audio as notification sound
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_EXTERNAL_STORAGE_PERMISSION_CODE: {
                // If request is granted, continue setting audio as alarm sound
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, including request codes handled by
        // the base class.
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists refresh on restart. Status EXPANDED triggers a new expand,
        // SAVED reloads the saved file if it is under a day old, and any other status leaves the
        // list alone.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio6254_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                final long maxAge = 24 * 60 * 60 * 1000;   // On restart if saved playlist is more than 1 day old, refresh it
                loadPlaylistWithMaxAge(maxAge);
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
        // Marks that the activity is being kept across a configuration change. onPause clears the
        // flag again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The item is saved only while an info fetch is pending, so onCreate can tell from its
        // presence that the fetch was interrupted.
        if (mPendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", mPendingTrackItem);
        }
        savedInstanceState.putString(BUNDLE_LAST_TRACK_INFO_HTML, lastBadTrackInfoHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while the dialog is shown. Otherwise no offset is
        // written, and onCreate restores 0.
        if (showingTrackInfo && (mTrackInfoView != null)) {
            View scrollView = mTrackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                mTrackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", mTrackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", mTrackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", mTrackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", mTrackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", mTrackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", mTrackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", mStatusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        mPlayerType = PodcastPreferences.getDefaultPlayMode(this);

        // The player is bound at most once per start. BIND_AUTO_CREATE creates the service if it
        // is not running, and the intent carries player type 3 like every other request from this
        // class.
        if (!mIsServiceBound && !mIsServiceBinding) {
            mIsServiceBinding = true;
            Intent intent = new Intent("net.mivorio.dev130378.app158040.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
            bindService(intent, mPlayerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound while the screen shows; it loads the screen's cache index.
        bindService(new Intent("net.mivorio.dev130378.app158040.AudioCache.action.START", null, this,
                AudioCacheService.class), mAudioCacheConnection, Context.BIND_AUTO_CREATE);

        // The receivers below are registered once per start and removed in onStop, matching the
        // lifetime of the service bindings.
        if (mAudioServiceReceiver == null) {
            // Filter for playing audio broadcast events
            IntentFilter mServiceReceiverFilter = new IntentFilter("net.mivorio.dev130378.app158040.broadcast.STATE_CHANGED");
            mServiceReceiverFilter.addAction("net.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED");
            mServiceReceiverFilter.addAction("net.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED");
            mServiceReceiverFilter.addAction("net.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED");
            mServiceReceiverFilter.addAction("net.mivorio.dev130378.app158040.broadcast.ERROR");
            mServiceReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioServiceReceiver = new AudioServiceReceiver();
            if (mAudioServiceReceiver != null) {
                registerReceiver(mAudioServiceReceiver, mServiceReceiverFilter);
            }
        }

        if (mAudioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev130378.app158040.AudioCache.broadcast.LOADED");
            filter.addAction("net.mivorio.dev130378.app158040.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("net.mivorio.dev130378.app158040.AudioCache.broadcast.DOWNLOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(mAudioCacheServiceReceiver, filter);
        }

        if (mSetRingtoneReceiver == null) {
            IntentFilter ringtoneReceiverFilter = new IntentFilter("net.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET");
            ringtoneReceiverFilter.addAction("net.mivorio.dev130378.app158040.SetRingtoneService.ERROR");
            ringtoneReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mSetRingtoneReceiver = new SetRingtoneReceiver();
            if (mSetRingtoneReceiver != null) {
                registerReceiver(mSetRingtoneReceiver, ringtoneReceiverFilter);
            }
        }

        if (mPlaylistManagerReceiver == null) {
            IntentFilter playlistManagerReceiverFilter = new IntentFilter("net.mivorio.dev130378.app158040.Radio6254.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerReceiverFilter.addAction("net.mivorio.dev130378.app158040.Radio6254.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerReceiverFilter.addAction("net.mivorio.dev130378.app158040.Radio6254.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerReceiverFilter.addAction("net.mivorio.dev130378.app158040.Radio6254.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerReceiverFilter.addAction("net.mivorio.dev130378.app158040.Radio6254.PlaylistManager.broadcast.ERROR");
            playlistManagerReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mPlaylistManagerReceiver = new PlaylistManagerReceiver();
            if (mPlaylistManagerReceiver != null) {
                registerReceiver(mPlaylistManagerReceiver, playlistManagerReceiverFilter);
            }
        }
        // This does nothing until the player service is connected. onServiceConnected calls it
        // again once mService is set.
        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding, so two writes to the same file are not started together.
        if (playlistExpandable) {
            if (!Radio6254_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (mCacheSyncTask != null) {
            mCacheSyncTask.cancel(true);
            mCacheSyncTask = null;
        }
        // The player is unbound only if it connected. The cache service is unbound every time, to
        // match the bind onStart always makes.
        if (mIsServiceBound) {
            unbindService(mPlayerConnection);
            mIsServiceBound = false;
            mIsServiceBinding = false;
        }
        unbindService(mAudioCacheConnection);
        mIsAudioCacheServiceBound = false;
        if (mAudioCacheServiceReceiver != null) {
            unregisterReceiver(mAudioCacheServiceReceiver);
            mAudioCacheServiceReceiver = null;
        }
        if (mAudioServiceReceiver != null) {
            unregisterReceiver(mAudioServiceReceiver);
            mAudioServiceReceiver = null;
        }
        if (mSetRingtoneReceiver != null) {
            unregisterReceiver(mSetRingtoneReceiver);
            mSetRingtoneReceiver = null;
        }
        if (mPlaylistManagerReceiver != null) {
            unregisterReceiver(mPlaylistManagerReceiver);
            mPlaylistManagerReceiver = null;
        }

        // These views are looked up again on the next use, and the refresh spinner is stopped so
        // it does not remain after the screen returns.
        titleView = null;
        seekBar = null;
        hideProgressIndicator();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {

        // -1 means the swatch has no background colour, and then the controls keep their current
        // background.
        if (backgroundColor != -1) {
            mToolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(mToolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
        // The track index goes in as the item id and the action as the group id, which
        // onContextItemSelected reads back. Info is offered only when the item exists, and
        // ringtone only on devices with telephony.
        if (mPlaylist != null) {
            if (mPlaylist.isValidIndex(trackIndex)) {
                AudioItem item = mPlaylist.getItem(trackIndex);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (mCanSetRingtone) {
                    // Only show ringtone option on devices with telephony
                    if (hasTelephony()) {
                        menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (mCanSetNotification) {
                    menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
                }
                if (mCanSetAlarm) {
                    menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (mCanShare) {
                    menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public final void onTrackPlay(int trackIndex) {
        // Negative indexes from the adapter are ignored.
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            Analytics.logEvent("Radio", "Play", "Radio6254");
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        boolean shouldHandle = false;
        return shouldHandle;
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    @Override
    protected boolean isDetailActivity() {
        boolean fIsDetailActivity = false;
        return fIsDetailActivity;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void showProgressIndicator() {
        // Without the refresh item the spinner cannot be shown yet, so progressPending records the
        // request for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    private void hideProgressIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        // The pending request is always cleared, even when there was no item to reset.
        progressPending = false;
    }

    private static MivorioActivity.NavigationHelper themeHelper = new MivorioActivity.NavigationHelper();

    private void applyToolbarColor(int textColor) {

        // Update toolbar text color
        if (textColor == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                mToolbarTextColor = ThemeUtils.getContrastColor(ThemeUtils.getColorPrimary(this, theme));
            }
        }
        else {
            mToolbarTextColor = textColor;
        }

        // Update theme accent color
        mThemeAccentColor = mToolbarTextColor;
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            mThemeAccentColor = ThemeUtils.getContrastColor(ThemeUtils.getColorPrimary(this, theme), mToolbarTextColor);
        }

        // Apply text color to toolbar buttons
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(mToolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(mToolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeCurrentView = (TextView)findViewById(R.id.track_title);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(mToolbarTextColor);
        }

        timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(mToolbarTextColor);
        }
        ImageView stop = (ImageView)findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(mToolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void refreshTrackList() {

        if (recyclerView != null) {
            // The first call creates the adapter with this activity as its listeners and gives it
            // the cache service, which may still be null. Later calls only swap in the new
            // playlist.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, mPlaylist, R.layout.audio_list_row_radio6254));
                ((AudioListAdapter) recyclerView.getAdapter()).setCache(mCacheService);
            }
            else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(mPlaylist);
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                // The row saved by savePlaybackState is brought back into view, with 0 when
                // nothing was saved.
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (autoplayPending && (mPlaylist != null) && (mService != null)) {
                Playlist playingPlaylist = mService.getPlaylist();
                boolean isSame = mPlaylist.matches(playingPlaylist);
                // Track 0 auto-plays only if the service is stopped, or paused on a different
                // playlist. The flag is cleared either way, so a paused service on this playlist
                // keeps its track.
                if (mService.isStopped() || (mService.isPaused() && !isSame)) {
                    final int index = 0;        // For now auto-play first track
                    playTrack(index);
                }
                autoplayPending = false;
            }
        }
    }

    private void loadPlaylistWithMaxAge(final long maxAge) {

        // Asks the manager to load the saved json file if it is younger than maxAge. The answer
        // arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("net.mivorio.dev130378.app158040.Radio6254.PlaylistManager.action.LOAD", null, this, Radio6254_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio6254_playlist.json");
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void expandPlaylist() {

        // Expand playlist from remote file or directory
        Intent intent = new Intent("net.mivorio.dev130378.app158040.Radio6254.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio6254_PlaylistManager.class);
        final String playlistKey   = "Radio6254/radio_playlist_158040_130378_6254";
        // The expander's settings are passed through the manager's static current playlist, and
        // the resource ids go in the intent. SAVE_AFTER_EXPANDING has the manager write the result
        // to the json file. The answer arrives as PLAYLIST_EXPANDED or ERROR.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.cacheKey = playlistKey;
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.order = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.className = getClass().getName();
        Radio6254_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID",        R.array.Radio6254_track_files);
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID",       R.array.Radio6254_track_titles);
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio6254_track_descriptions);
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID",  R.array.Radio6254_track_types);
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME",            "Radio6254_playlist.json");
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showProgressIndicator();
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasMobile = false;
        if (telephonyManager != null) {
            // Only PHONE_TYPE_NONE counts as no telephony. When the manager is missing, ringtones
            // are allowed.
            if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                hasMobile = true;
            }
        }
        else { // If for some reason TelephonyManager is not supplied, presume we can use ringtones
            hasMobile = true;
        }
        return hasMobile;
    }

    private void setTrackTitle(String trackTitle) {
        // The text is kept even when the view is not found, so onSaveInstanceState can save it.
        mStatusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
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

    private void updatePlayerUi() {
        // The UI is updated only while the service holds this playlist. A missing position (-1)
        // shows "0:00", and while playing the progress updater is scheduled to run one second
        // later.
        if (mService != null && isPlayingCurrentPlaylist()) {
            if (mService.hasTrack()) {
                // The title is taken from the service only when titleView has been cleared, which
                // happens in onStop and playTrack. Otherwise receivers keep it current.
                if (titleView == null) {
                    setTrackTitle(mService.getNowPlayingText());
                }

                int seekPos = mService.getPosition();
                if (seekPos != -1) {
                    setCurrentTimeText(TimeFormat.format(seekPos));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (mService.isPlaying() && (currentTimeView != null)) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setCurrentTimeText("0:00");
            }
            boolean isPlaying = mService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev130378.app158040.Radio6254.PlaylistManager.action.SAVE", null, this, Radio6254_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio6254_playlist.json");
        // The playlist to save is passed through the manager's static slot, and the intent names
        // the file.
        Radio6254_PlaylistManager.setCurrentPlaylist(mPlaylist);
        startService(intent);
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstCompletelyVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example during a scroll, and it is stored as
            // row 0.
            if (firstCompletelyVisible == -1) {
                firstCompletelyVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisible);
                    if (mPlaylist != null) {
                        editor.putString("playerState", mPlaylist.playbackState.name());
                        int currentTrackIndex = mPlaylist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrackIndex);
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    private void playTrack(int trackIndex) {
        if (mPlaylist != null) {
            // The selection moves even when the service is missing, so the row shows as current.
            mPlaylist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter, and playback starts only when both the item and the
        // service exist.
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if ((item != null) && (mService != null)) {
            mService.setPlaylist(mPlaylist);
            mService.playerType = 3;
            mService.setAutoPlay(false);
            Intent intent = new Intent(mService.getActionPlay(), null, this, mService.getClass());
            intent.putExtra("net.mivorio.dev130378.app158040.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing titleView makes updatePlayerUi take the new track's title from the service.
            titleView = null;
            // When the player is not bound, the same play intent is used to bind, and
            // onServiceConnected refreshes the UI.
            if (!mIsServiceBound) {
                mIsServiceBinding = true;
                bindService(intent, mPlayerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repMode, String msg) {

        if (mService != null) {
            // The mode goes to the service, the local playlist and the shared player preferences,
            // so the player and later screens agree. A toast appears only for a non-empty message.
            mService.setRepeatMode(repMode);
        }

        if (mPlaylist != null) {
            mPlaylist.repeatMode = repMode;
        }

        final String playerPreferencesKey = "net.mivorio.dev130378.app158040.AudioActivity";
        SharedPreferences preferences = getSharedPreferences(playerPreferencesKey, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                final String repeatMode = "REPEAT_MODE";
                editor.putString(repeatMode, repMode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    private void setPlaylistMode(Playlist.PlaylistOrder playMode, String msg) {

        if (mPlaylist != null) {
            mPlaylist.order = playMode;
        }

        Playlist playingPlaylist = null;
        if (mService != null) {
            // The service may hold a different Playlist object, so its order is set separately.
            playingPlaylist = mService.getPlaylist();
        }
        if (playingPlaylist != null) {
            playingPlaylist.order = playMode;
        }

        final String playerPreferencesKey = "net.mivorio.dev130378.app158040.AudioActivity";
        SharedPreferences preferences = getSharedPreferences(playerPreferencesKey, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                final String playlistMode = "PLAYLIST_MODE";
                editor.putString(playlistMode, playMode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    private Playlist.PlaylistOrder getPlaylistMode() {
        Playlist.PlaylistOrder playMode = null;
        // The order comes from the local playlist first, then the service, and is SEQUENTIAL when
        // neither exists.
        if (playMode == null) {
            if (mPlaylist != null) {
                playMode = mPlaylist.order;
            }
            else if (mService != null) {
                playMode = mService.getPlaylistOrder();
            }
            else {
                playMode = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return playMode;
    }

    private void setAudioAsSoundWithPermission(final int ringtoneType, final int itemIndex) {

        // The request is recorded before any dialog opens, because the rationale dialog's positive
        // button and onRequestPermissionsResult both read it.
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = itemIndex;

        // Check for WRITE_EXTERNAL_STORAGE permission
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // We do not have this permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Show a permission request dialog from the system
                                ActivityCompat.requestPermissions(Radio6254.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // User cancelled
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                }
                );
            } else {
                // No rationale needed, so request the permission directly
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // No need to request permission.
            switch (ringtoneType) {
                case RINGTONE_EXTERNAL_STORAGE_PERMISSION_CODE:
                    setAudioAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_EXTERNAL_STORAGE_PERMISSION_CODE:
                    setAudioAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_EXTERNAL_STORAGE_PERMISSION_CODE:
                    setAudioAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the button id it receives.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }


    private void setAudioAsSound(int itemIndex, final int ringtoneType) {

        // External storage must be in the "mounted" state. Otherwise a toast names the sound type
        // that could not be set.
        boolean sdCardWritable = "mounted".equals(Environment.getExternalStorageState());

        if (sdCardWritable) {

            AudioItem item = null;

            if (mPlaylist != null) {

                if (mPlaylist.isValidIndex(itemIndex)) {
                    item = mPlaylist.getItem(itemIndex);
                }

                if (item != null) {

                    // Live streams cannot be set as a sound, and ringtones need telephony.
                    // Everything else is handed to SetRingtoneService with the item, the playlist
                    // folder and the RingtoneManager type.
                    if (item.source.isLive()) {
                        String ringtoneName = getSoundTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, ringtoneName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        // Devices without telephony are not supposed to be able to set ringtone
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Delegate setting audio as sound to service
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
                        intent.putExtra("net.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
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
        else {
            String ringtoneName = getSoundTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, ringtoneName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True when the service holds a playlist that matches this one, whether or not audio is
        // playing.
        boolean isPlaying = (mService != null) && (mPlaylist != null) && mPlaylist.matches(mService.getPlaylist());
        return isPlaying;
    }

    private String getSoundTypeName(int ringtoneType) {
        String typeName = null;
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
                // Callers pass only the three RingtoneManager types handled above, and any other
                // value throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    private boolean canWriteSettings() {
        boolean allow = true;
        // Before Android M writing system settings needs no runtime grant, so the result is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allow = Settings.System.canWrite(this);
        }
        return allow;
    }

    private void requestWriteSettingsPermission(final int ringtoneType, final int itemIndex) {

        // The request is recorded first, because onActivityResult continues it after the settings
        // screen closes.
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = itemIndex;

        // Check for WRITE_SETTINGS permission. Needed for Android M+
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Show a permission request dialog from the system
                        // We pass REQUEST_CODE_CHANGE_WRITE_SETTINGS, so that we can
                        // check the result in onActivityResult()
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen opens on this package's own entry.
                        intent.setData(Uri.parse("package:net.mivorio.dev130378.app158040"));
                        startActivityForResult(intent,
                                REQUEST_CODE_CHANGE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // User cancelled
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        break;
                    default:
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }
    /**
     * Called with the result of a track info fetch. The dialog work is posted to mHandler, so it
     * runs on the activity's thread and after the current call returns.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {

        mTrackInfoTask = null;
        mPendingTrackItem = null;

        if (mHandler != null) {
            mHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            String NEW_LINE = System.getProperty("line.separator");
                            // TrackInfo.empty() is compared by reference. Only the shared
                            // empty instance counts as "no info".
                            if ((info != null) && (info != TrackInfo.empty())) {
                                if (info.getSongTitle().length() > 0) {
                                    mTrackInfoTitle = item.title + NEW_LINE + NEW_LINE + info.getSongTitle();
                                } else {
                                    mTrackInfoTitle = item.title;
                                }
                                mTrackInfoShoutcast = (info.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                                mTrackInfoShoutcast = mTrackInfoShoutcast + NEW_LINE + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                                mTrackInfoShoutcast = mTrackInfoShoutcast + NEW_LINE + getString(R.string.metadata_peak_listeners, info.peakListeners);
                                mTrackInfoShoutcast = mTrackInfoShoutcast + NEW_LINE + getString(R.string.metadata_max_listeners, info.maxListeners);
                                mTrackInfoShoutcast = mTrackInfoShoutcast + NEW_LINE + getString(R.string.metadata_bitrate, info.bitrate);
                            } else {
                                mTrackInfoTitle = item.title;
                                mTrackInfoShoutcast = "";
                            }
                            // Artist, album and year are always blanked, so onPrepareDialog hides
                            // those sections. The description comes from the item.
                            mTrackInfoArtist = "";
                            mTrackInfoAlbum = "";
                            mTrackInfoYear = "";
                            mTrackInfoDescription = item.description;
                            mTrackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                            // Analytics records whether the uri differs from lastBadTrackInfoHtml.
                            boolean isNewTrackInfo = hasNewTrackInfo(item.uri);
                            if (isNewTrackInfo) {
                                Analytics.logMessage("Radio", "Show Track Info", "Valid 7.html");
                            } else {
                                Analytics.logMessage("Radio", "Show Track Info", "Invalid 7.html");
                            }
                        }
                    }
            );
        }
    }

    private boolean hasNewTrackInfo(String fromUri) {
        boolean hasNew = false;
        // A null uri counts as nothing new, and so does a uri equal to lastBadTrackInfoHtml.
        if ((fromUri != null) && !(fromUri.equals(lastBadTrackInfoHtml))) {
            hasNew = true;
        }
        return hasNew;
    }

    // Hands the loaded playlist to the service, keeping the playing track selected
    private void syncServicePlaylist(Playlist playlist) {
        if ((mService != null) && (playlist != null)) {
            Playlist svcPlaylist = mService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.prepare();
                // Callers set mPlaylist to the new list before calling, so this asks whether the
                // service already holds it. If the service holds a different list that does not
                // match, the new one is not handed over.
                if (!svcPlaylist.sameAs(mPlaylist)) {
                    if (!svcPlaylist.matches(playlist)) {
                        return;
                    }
                    int playingIndex = svcPlaylist.getCurrentIndex();
                    // The service's index is kept when it still points at the item the service is
                    // playing. Otherwise the playing item is looked up in the new list, first as
                    // an item and then by uri.
                    if ((playingIndex == -1) || !AudioItem.areSame(svcPlaylist.getItem(playingIndex), mService.getCurrentItem())) {
                        AudioItem currentItem = mService.getCurrentItem();
                        if (currentItem != null) {
                            playingIndex = playlist.indexOf(currentItem);
                            if (playingIndex == -1) {
                                playingIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            playingIndex = -1;
                        }
                    }
                    // An index not found in the new list (-1) leaves its selection unchanged.
                    if (playlist.isValidIndex(playingIndex)) {
                        playlist.setCurrentIndex(playingIndex);
                    }
                }
                // The new list takes the service's playback state, then the service receives it
                // with player type 3.
                playlist.playbackState = mService.getState();
            }
            mService.setPlaylist(playlist);
            mService.playerType = 3;
        }
    }

    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            // The toast is created once with empty text and then reused for every message.
            if (mToast == null) {
                mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (mToast != null) {
                mToast.setText(msg);
                mToast.show();
            }
        }
    }

    private void updatePlayPauseButtons(boolean showPause) {

        boolean isPlayingCurrentList = false;
        // A pause button is shown only when asked for and the service holds this playlist.
        // Otherwise the play button is shown.
        if (showPause) {
            isPlayingCurrentList = isPlayingCurrentPlaylist();
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingCurrentList) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingCurrentList) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each run flips the elapsed-time view between visible and invisible. The receivers start it
     * on pause and stop it on play, stop and prepare, making the view visible again.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (mBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                mBlinkVisible = mBlinkVisible ? false : true;
            }
        }
    });

    private ServiceConnection mPlayerConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder boundService) {
            ServiceBinder binder = (ServiceBinder) boundService;
            // The service is taken from the binder's reference, and the UI is updated at once. A
            // paused player on this playlist starts the blink.
            mService = (AudioService) binder.serviceRef.get();
            mIsServiceBound = true;
            updatePlayerUi();
            if ((mService != null) && isPlayingCurrentPlaylist()) {
                AudioService.PlaybackState state = mService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if ((mPlaylist != null) && (mService != null))
            {
                Playlist sp = mService.getPlaylist();
                // An empty service gets this playlist. A matching one replaces mPlaylist, so the
                // list shows the service's own index and state. Auto-play is switched off in both
                // cases.
                if ((sp == null) || (sp.size() == 0)) {
                    mService.setPlaylist(mPlaylist);
                    mService.playerType = 3;
                    mService.setAutoPlay(false);
                }
                else if (mPlaylist.matches(sp)) {
                    mPlaylist = sp;
                    mService.playerType = 3;
                    mService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(sp);
                    }
                }
                // A pending auto-play starts track 0 once the service exists.
                if (autoplayPending) {
                    final int index = 0;        // For now auto-play first track
                    playTrack(index);
                    autoplayPending = false;
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared, and mService keeps its last reference.
            mIsServiceBound = false;
        }
    };

    private ServiceConnection mAudioCacheConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder boundService) {
            ServiceBinder binder = (ServiceBinder) boundService;
            mCacheService = (AudioCacheService) binder.serviceRef.get();
            mIsAudioCacheServiceBound = true;
            // The service is told to queue this screen's cache index file. Its LOADED broadcast
            // then starts a cache sync.
            mCacheService.queueFile("Radio6254_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className) {
            mIsAudioCacheServiceBound = false;
            statusTask = null;
        }
    };

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Polls the player about once a second while it plays. A position of -1 shows "0:00".
            // When the seek bar is missing, only the time text is updated, and the next run is
            // posted on the text view instead.
            if (mService != null) {
                // The seek bar is looked up again after a restart, as the Stopped state does.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int seekPos = mService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormat.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText("0:00");
                    }
                    if (mService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int seekPos = mService.getPosition();
                    if (seekPos != -1) {
                        setCurrentTimeText(TimeFormat.format(seekPos));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (mService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("net.mivorio.dev130378.app158040.Radio6254.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is worked out before mPlaylist is replaced: the service is bound and either
                // has no playlist or holds one matching the old list.
                boolean isSame = (mService != null) && ((mService.getPlaylist() == null) || mService.getPlaylist().matches(mPlaylist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // The order is read before the swap, so the new list keeps the order in effect.
                // Repeat is reset to OFF.
                Playlist.PlaylistOrder playlistMode = getPlaylistMode();
                Playlist sp = Radio6254_PlaylistManager.getCurrentPlaylist();
                if (sp != null) {
                    mPlaylist = sp;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.order = playlistMode;
                    syncServicePlaylist(mPlaylist);
                    refreshTrackList();
                    // The loaded list is saved again to the json file right after it is shown.
                    savePlaylist();
                    if (isSame) {
                        mService.setPlaylist(mPlaylist);
                        mService.playerType = 3;
                    }
                    updatePlayerUi();
                    // As in onServiceConnected, a paused player on this list starts the blink.
                    if ((mService != null) &&  isPlayingCurrentPlaylist()) {
                        AudioService.PlaybackState state = mService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("net.mivorio.dev130378.app158040.Radio6254.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is expanded from its sources instead.
                expandPlaylist();
            }
            else if ("net.mivorio.dev130378.app158040.Radio6254.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same swap as PLAYLIST_LOADED, without saving, which the expand request
                // already asked for, and without the UI refresh.
                boolean isSame = (mService != null) && ((mService.getPlaylist() == null) || mService.getPlaylist().matches(mPlaylist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder playlistMode = getPlaylistMode();
                Playlist sp = Radio6254_PlaylistManager.getCurrentPlaylist();
                if (sp != null) {
                    mPlaylist = sp;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.order = playlistMode;
                    syncServicePlaylist(mPlaylist);
                    refreshTrackList();
                    if (isSame) {
                        mService.setPlaylist(mPlaylist);
                        mService.playerType = 3;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                hideProgressIndicator();
            }
            else if ("net.mivorio.dev130378.app158040.Radio6254.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("net.mivorio.dev130378.app158040.Radio6254.PlaylistManager.broadcast.ERROR".equals(action)) {
                String value = intent.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS");
                if (null != value) {
                    // Only ERROR_EXPANDING changes the screen, by stopping the refresh spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideProgressIndicator();
                            break;
                    }
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The rows show the cache state of their items, so each change of the cache redraws them.
            AudioListAdapter adapter = (recyclerView != null) ? (AudioListAdapter) recyclerView.getAdapter() : null;
            if (adapter != null) {
                adapter.setCache(mCacheService);
            }
            String action = intent.getAction();
            if ("net.mivorio.dev130378.app158040.AudioCache.broadcast.LOADED".equals(action)) {
                startCacheSync();
            } else if ("net.mivorio.dev130378.app158040.AudioCache.broadcast.DOWNLOADED".equals(action)
                    && intent.getBooleanExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", false) && (mPlaylist != null)) {
                // Download and play: the track plays once its download is done.
                int position = mPlaylist.indexOfUri(intent.getStringExtra("net.mivorio.dev130378.app158040.extra.FROM_URI"));
                if (position >= 0) {
                    playTrack(position);
                }
            }
        }
    };

    /** Starts a cache sync in place of one that still runs. */
    private void startCacheSync() {
        // The old task is cancelled with interruption. Its loop stops at the next item, and its
        // onPostExecute does not run.
        if (mCacheSyncTask != null) {
            mCacheSyncTask.cancel(true);
        }
        mCacheSyncTask = new CacheSyncTask();
        mCacheSyncTask.activity = this;
        mCacheSyncTask.execute();
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // All player broadcasts are ignored unless the service holds this playlist, so another
            // screen's playback does not change this one.
            if (isPlayingCurrentPlaylist()) {
                if ("net.mivorio.dev130378.app158040.broadcast.STATE_CHANGED".equals(action)) {
                    String value = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.STATE");
                    int playerType = intent.getIntExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);
                    switch (state) {
                        // Playing runs updatePlayerUi, which restarts the progress updater, and
                        // stops the blink with the time left visible.
                        case Playing:
                            updatePlayerUi();
                            updatePlayPauseButtons(true);
                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Stopped:
                            // Stopped resets the seek bar and time to 0 and shows play. The title
                            // is cleared unless it is already the no_track text.
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if ((mStatusText != null) && !mStatusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Preparing:
                            // Preparing shows the service's text and the pause button, and resets
                            // the progress for the new track.
                            if (mService != null) {
                                setTrackTitle(mService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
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
                        // A missing extra reads as position 0.
                        int value = intent.getIntExtra("net.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(value);
                        setCurrentTimeText(TimeFormat.format(value));
                    } else {
                        int value = intent.getIntExtra("net.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormat.format(value));
                    }
                }
                else if ("net.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String value = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track placeholder. While stopped, non-empty text
                    // is blanked unless the title already shows the placeholder, so a stopped
                    // player does not show a stale track name.
                    if ((value != null) && (value.length() != 0)) {
                        if ((mService != null) && (mService.getState() == AudioService.PlaybackState.Stopped) && (mStatusText != null) && !mStatusText.equals(getString(R.string.no_track))) {
                            value = "";
                        }
                    }
                    else {
                        value = getString(R.string.no_track);
                    }
                    setTrackTitle(value);
                }
                else if ("net.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("net.mivorio.dev130378.app158040.broadcast.ERROR".equals(action)) {
                    // The error text replaces the title, and a missing message is ignored.
                    String value = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.ERROR_MESSAGE");
                    if (value != null) {
                        setTrackTitle(value);
                    }
                }
            }
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("net.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("net.mivorio.dev130378.app158040.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    };

    final class CacheSyncTask extends AsyncTask {

        Radio6254 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs off the main thread and reads the activity's fields through activity. It walks each
         * playlist item and returns whether any cache entry changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {

            boolean refresh = false;

            if ((activity.mPlaylist != null) && (activity.mCacheService != null)) {
                boolean keepSavedFiles = CacheSettings.isCacheEnabled();
                boolean isAutoDownload = CacheSettings.isAutoDownloadEnabled();
                boolean refreshList = false;
                if (activity.mService != null) {
                    boolean isPlayingPlaylist = activity.mPlaylist.matches(activity.mService.getPlaylist());
                    // When the service plays another list, the current item is AudioItem.empty(),
                    // so no row counts as the playing track.
                    AudioItem currentItem = isPlayingPlaylist ? activity.mService.getCurrentItem() : AudioItem.empty();
                    int n = activity.mPlaylist.size();
                    for (int i = 0; (i < n) && !isCancelled(); ++i) {
                        AudioItem item1 = activity.mPlaylist.getItem(i);
                        if (item1 != null) {
                            String fromUri = item1.uri;
                            boolean isThisTrack = item1.isSameAs(currentItem);
                            boolean hasItem = activity.mCacheService.hasItem(fromUri);
                            if (hasItem) {
                                CacheItem ci = activity.mCacheService.getItem(fromUri);
                                boolean isSavedFile = ci.saved;
                                if (isSavedFile) {
                                    final boolean fileExists;
                                    // A saved file is checked on disk only when caching is
                                    // enabled. With caching disabled every saved flag is cleared,
                                    // and otherwise only those whose file is gone.
                                    if (keepSavedFiles && (null != activity.mCacheService) && (null != fromUri) && (fromUri.length() > 0)) {
                                        String localPath = activity.mCacheService.getItemPath(fromUri);
                                        File file = new File(localPath);
                                        fileExists = file.exists();
                                    } else {
                                        fileExists = false;
                                    }
                                    if (!fileExists) {
                                        activity.mCacheService.setItemSaved(fromUri, false);
                                        refreshList = true;
                                    }
                                }
                                CacheItem.CacheState s = ci.state;
                                // With auto-download on, queued downloadable non-live items are
                                // downloaded without saving or playing. PLAYING or STREAMING marks
                                // are set to STOPPED on rows that are not the current track.
                                if (isAutoDownload && (s == CacheItem.CacheState.QUEUED)) {
                                    if (item1.isDownloadable() && !item1.source.isLive()) {
                                        final boolean doSave  = false;
                                        final boolean doPlay  = false;
                                        activity.mCacheService.download(item1.uri, doSave, doPlay);
                                    }
                                } else if ((s == CacheItem.CacheState.PLAYING) || (s == CacheItem.CacheState.STREAMING)) {
                                    if (!isPlayingPlaylist || !isThisTrack) {
                                        activity.mCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        refreshList = true;
                                    }
                                }
                            }
                            // The current track is marked STREAMING, PLAYING or PAUSED from the
                            // service. A stopped player leaves its mark unchanged.
                            if (isPlayingPlaylist && isThisTrack) {
                                if (activity.mService.isPlaying()) {
                                    if (activity.mService.isStreaming()) {
                                        activity.mCacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                        refreshList = true;
                                    } else {
                                        activity.mCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                        refreshList = true;
                                    }
                                } else if (activity.mService.isPaused()) {
                                    activity.mCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    refreshList = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the player only the saved-file check runs, so playing marks stay as
                    // they are.
                    int n = activity.mPlaylist.size();
                    for (int i = 0; (i < n) && !isCancelled(); ++i) {
                        AudioItem item1 = activity.mPlaylist.getItem(i);
                        if (item1 != null) {
                            String fromUri = item1.uri;
                            boolean hasItem = activity.mCacheService.hasItem(fromUri);
                            if (hasItem) {
                                CacheItem ci = activity.mCacheService.getItem(fromUri);
                                boolean isSavedFile   = ci.saved;
                                if (isSavedFile) {
                                    final boolean fileExists;
                                    if (keepSavedFiles && (null != activity.mCacheService) && (null != fromUri) && (fromUri.length() > 0)) {
                                        String localPath = activity.mCacheService.getItemPath(fromUri);
                                        File file = new File(localPath);
                                        fileExists = file.exists();
                                    } else {
                                        fileExists = false;
                                    }
                                    if (!fileExists) {
                                        activity.mCacheService.setItemSaved(fromUri, false);
                                        refreshList = true;
                                    }
                                }
                            }
                        }
                    }
                }
                refresh = refreshList;
            }
            else if (activity.mPlaylist != null) {
                AudioCacheService cacheService = activity.mCacheService;
            }
            return new Boolean(refresh);
        }

        @Override
        protected final void onPostExecute(Object result) {

            boolean refresh = (Boolean)result;

            // The list is redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && refresh) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    };

}
