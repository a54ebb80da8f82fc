/*
 * Shows one radio playlist in a RecyclerView and controls playback through a bound AudioService,
 * with per-track cache states from a bound AudioCacheService. The playlist is either built
 * straight from resource arrays or handed over by Radio7724_PlaylistManager, which loads, expands
 * and saves it in the background and reports by broadcast. adoptPlaylist and the service
 * connection then reconcile it with the list the service already holds. Playback commands mostly
 * travel as intents through startService. Player state returns as broadcasts, which are acted on
 * only while the service's playlist matches this one. onStart binds both services and registers
 * four receivers; onStop unbinds and unregisters them.
 */
package net.mivorio.dev130378.app158040;

import android.app.Activity;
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
import android.graphics.Color;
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

import net.mivorio.dev130378.app158040.MivorioActivity.NavigationHelper;
import net.mivorio.dev130378.app158040.AudioService.PlaybackState;
import net.mivorio.dev130378.app158040.CacheItem.CacheState;
import net.mivorio.dev130378.app158040.Playlist.AdvanceReason;
import net.mivorio.dev130378.app158040.Playlist.ExpandMode;
import net.mivorio.dev130378.app158040.Playlist.PlaylistExpander;
import net.mivorio.dev130378.app158040.Playlist.PlaylistOrder;
import net.mivorio.dev130378.app158040.Playlist.RepeatMode;

/**
 * The activity is its own click listener for the transport buttons, and AudioListAdapter receives
 * it three times in its constructor. Row taps therefore arrive in onTrackPlay and row long-presses
 * in onCreateTrackMenu. The chosen context item comes back through onContextItemSelected, with the
 * track position carried as the menu item id.
 */
public class Radio7724 extends MivorioActivity implements 
        View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {
    
    private static boolean enabled = true;

    /**
     * Static, so every instance of this activity shares one helper; isParentReachable asks it with
     * the key "material".
     */
    private static NavigationHelper navigationHelper = new NavigationHelper();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton  playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means no colour chosen yet; onCreate replaces it with ThemeColors.getDefault, and both
     * share paths use its name as the fallback text when no track text is available.
     */
    int colorIndex = -1;
    /**
     * Together with pendingPosition, this carries a set-sound request across the permission
     * dialogs and the system settings screen. -1 means nothing is pending, and every outcome of
     * those flows resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    /**
     * Overwritten in onStart from the default play mode preference each time the screen becomes
     * visible.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    /**
     * Created lazily by showToast and then reused: each new message sets this instance's text and
     * shows it again, instead of stacking a new toast.
     */
    private Toast toast = null;
    // Placeholder colour until the toolbar theme or swatch supplies one
    private int themeColor = -536870913;
    /**
     * Set by applyThemeColor as the toolbar theme's primary colour contrasted against themeColor;
     * it starts equal to themeColor when no toolbar theme attribute resolves.
     */
    private int toolbarColor = -536870913;
    /**
     * Holds the last swatch colour other than -1 from onToolbarSwatchReady, which also paints the
     * controls bar with it.
     */
    private int swatchColor;
    /**
     * serviceBound becomes true only in onServiceConnected. serviceBinding marks a bind already
     * requested, so onStart does not bind a second time while the first is pending. onStop clears
     * both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    /**
     * The three allow flags gate both the context menu entries and their handlers in
     * onContextItemSelected, so an entry cannot run unless its flag is set.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed
     * from the menu.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on each blinker tick; it says whether the next tick shows or hides the time label.
     */
    private boolean blinkVisible = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Built during construction on the main thread, so runnables posted to it run on the UI thread
     * even when the posting code runs elsewhere.
     */
    private final Handler handler = new Handler();
    private CacheSession cacheBinder;
    /**
     * At most one sync is kept here; startCacheSync cancels the previous one before replacing it,
     * and onStop cancels and drops it.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * Recorded in onCreate from the default display.
     */
    private int displayRotation = -1;
    
    /**
     * Builds "title (artist, year, album)" with only the non-empty parts, adds the uri for remote
     * items, and wraps the result in R.string.listening_to. For example, title "Song", empty
     * artist, year "1999" and album "X" give "Song (1999, X)". An item with no title falls back to
     * its uri, and a null item gives an empty name inside the sentence.
     */
    private String getNowPlayingText(AudioItem item) {
        String message;
        String albumTitle;
        String artistName;
        String year;

        if (item != null) {
            albumTitle = item.title;
            if (albumTitle != null && albumTitle.length() > 0) {
                artistName = item.artist;
                year = item.year;
                // Despite its name, writer holds item.album; it fills the third slot in the
                // parentheses.
                String writer = item.album;
                boolean hasArtist = artistName != null && artistName.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasWriter = writer != null && writer.length() > 0;
                // Parentheses are added only when at least one of the three parts is present, so a
                // title alone stays bare rather than becoming "Song ()".
                if (hasArtist || hasYear || hasWriter) {
                    StringBuilder sb = new StringBuilder(albumTitle);
                    sb.append(" (");
                    if (hasArtist) {
                        sb.append(artistName);
                        if (hasYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                        if (hasWriter) {
                            sb.append(", ");
                            sb.append(writer);
                        }
                    } else if (hasYear) {
                        sb.append(year);
                        if (hasWriter) {
                            sb.append(", ");
                            sb.append(writer);
                        }
                    } else if (hasWriter) {
                        sb.append(writer);
                    }
                    sb.append(")");
                    albumTitle = sb.toString();
                }
                // Remote items get their uri appended after a space, giving for example "Song
                // (1999) " followed by the uri.
                if (item.isRemote()) {
                    if (albumTitle.length() > 0) {
                        albumTitle += " ";
                    }
                    albumTitle += item.uri;
                }
            } else {
                // With no usable title the uri stands in for it, and a null or empty uri leaves
                // the name empty.
                albumTitle = item.uri;
                if (albumTitle != null && albumTitle.length() > 0) {
                    albumTitle = item.uri;
                } else {
                    albumTitle = "";
                }
            }
        } else {
            albumTitle = "";
        }
        // Every path ends here, so callers receive the formatted sentence even when the name
        // inside it is empty.
        message = getString(R.string.listening_to, albumTitle);
        return message;
    }

    /**
     * Receives the AudioService broadcasts registered in onStart. Broadcasts that arrive while the
     * service holds a different playlist are ignored completely, so another screen's playback
     * never changes this one's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("net.mivorio.dev130378.app158040.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.STATE");
                    intent.getIntExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 0);
                    // The state extra must be the exact name of a PlaybackState constant; valueOf
                    // throws on any other string and on null.
                    PlaybackState state = PlaybackState.valueOf(stateString);
                    switch (state) {
                        // A new track is starting: the title comes from the service, pause is
                        // shown, the blinker stops with the label visible, and both seek bar and
                        // time return to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updateControls(true);
                            refreshBlinker();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        // The time display resets and play is shown. The title is cleared, unless
                        // it already reads no_track, in which case that text stays.
                        case Stopped:
                            resetSeekBar();
                            updateControls(false);
                            refreshBlinker();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // updatePlaybackUi refreshes the time label and schedules progressUpdater,
                        // which keeps the time moving while playback lasts.
                        case Playing:
                            updatePlaybackUi();
                            updateControls(true);
                            refreshBlinker();
                            break;
                        // Only the pause case starts the blinker; each of the other three cases
                        // stops it through refreshBlinker.
                        case Paused:
                            updateControls(false);
                            startBlinker();
                            break;
                        default:
                            break;
                    }
                    // The current track's cache state follows the player.
                    startCacheSync();
                    // Rows show per-track state, so the whole list is redrawn after any state
                    // change.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("net.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("net.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormat.format(position));
                    } else {
                        int position = intent.getIntExtra("net.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormat.format(position));
                    }
                } else if ("net.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("net.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("net.mivorio.dev130378.app158040.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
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
     * Reacts to Radio7724_PlaylistManager results. LOADED and EXPANDED take the finished playlist
     * from the manager's static holder. NOT_LOADED starts an expansion from resources. An ERROR
     * whose status is ERROR_EXPANDING hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev130378.app158040.Radio7724.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so the match test still uses the
                // old list. The service receives the new list only if it had none or was holding
                // this screen's list.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // Repeat mode is reset to OFF for the new list, while the current order is carried
                // over from currentOrder.
                RepeatMode repeatMode = RepeatMode.OFF;
                PlaylistOrder order = currentOrder();
                Playlist manageredList = Radio7724_PlaylistManager.getPlaylist();
                if (manageredList != null) {
                    playlist = manageredList;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    adoptPlaylist(playlist);
                    refreshList();
                    // A loaded list is saved again here. The expanded branch below does not save,
                    // because expandPlaylist already asks the manager to save after expanding.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // Restores the paused blink when the service holds this list in the Paused
                    // state.
                    boolean startBlinking = audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == PlaybackState.Paused;
                    if (startBlinking) {
                        startBlinker();
                    }
                }
            } else if ("net.mivorio.dev130378.app158040.Radio7724.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is rebuilt from the resource arrays;
                // that request shows the spinner and ends in PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("net.mivorio.dev130378.app158040.Radio7724.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                RepeatMode repeatMode = RepeatMode.OFF;
                PlaylistOrder order = currentOrder();
                Playlist manageredList = Radio7724_PlaylistManager.getPlaylist();
                if (manageredList != null) {
                    playlist = manageredList;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    adoptPlaylist(playlist);
                    refreshList();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when the manager had no playlist to hand over.
                hideRefreshProgress();
            } else if ("net.mivorio.dev130378.app158040.Radio7724.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev130378.app158040.Radio7724.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra must name a PlaylistStatus constant, or valueOf throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            // The rows show the cache state of their items, so each change of the cache redraws them.
            AudioListAdapter adapter = (recyclerView != null) ? (AudioListAdapter) recyclerView.getAdapter() : null;
            // The adapter may have been created in refreshList before the cache service was bound,
            // so it receives the current service reference on every cache broadcast.
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }
            String action = intent.getAction();
            // LOADED starts a full cache sync. STATUS_CHANGE gets only the setCache call above,
            // and DOWNLOADED without the autoplay flag is handled the same way.
            if ("net.mivorio.dev130378.app158040.AudioCache.broadcast.LOADED".equals(action)) {
                startCacheSync();
            } else if ("net.mivorio.dev130378.app158040.AudioCache.broadcast.DOWNLOADED".equals(action)
                    && intent.getBooleanExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", false) && playlist != null) {
                // Download and play: the track plays once its download is done.
                int position = playlist.indexOfUri(intent.getStringExtra("net.mivorio.dev130378.app158040.extra.FROM_URI"));
                // A uri that is not in this playlist gives a negative index, and nothing is
                // played.
                if (position >= 0) {
                    playTrack(position);
                }
            }
        }
    }

    /** Starts a cache sync in place of one that still runs. */
    private void startCacheSync() {
        // cancel(true) may interrupt the old task; it also checks isCancelled before each track,
        // so it stops between items.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
        }
        cacheStatusTask = new CacheStatusTask();
        // The task reads every piece of state through this field, so it must be set before
        // execute.
        cacheStatusTask.radio = this;
        cacheStatusTask.execute();
    }

    /**
     * Compared by isNotLastBadUrl and carried through recreation in the saved bundle. volatile
     * makes a write from another thread visible to the UI thread.
     */
    volatile String lastBad7Html;
    /**
     * The running metadata task; it is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The item whose info is being fetched. onPrepareDialog reads it, and it is saved in the
     * bundle, so onCreate can tell that a fetch was under way.
     */
    AudioItem trackInfoItem;
    /**
     * True while the info dialog is open; its OK button and its cancel both reset it.
     */
    boolean showingTrackInfo;
    /**
     * Decided in onCreate from the track type and file arrays. It gates the save in onStop and the
     * reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * These info strings are filled by applyTrackInfo, restored from the bundle and read by
     * onPrepareDialog; an empty one hides its section in the dialog.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription; 
    /**
     * Scroll offset of the info dialog, saved from the live view and reapplied once the
     * description has been laid out.
     */
    int trackInfoScrollY;
    private View trackInfoView;

    /**
     * Last text given to setTrackTitle, including "". Receivers compare it with no_track, and it
     * survives recreation through the bundle.
     */
    private String statusText;
    /**
     * When set, track 0 starts once the service connects or refreshList runs with a connected
     * service, and the flag is then cleared.
     */
    private boolean autoPlayPending;

    private boolean retainingInstance;
    /**
     * Set when the spinner is requested before the refresh menu item exists; onCreateOptionsMenu
     * shows the spinner once the item is there.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action or removes it.
     */
    private boolean needRefreshAction;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        
        @Override
        public final void onServiceConnected(ComponentName className, IBinder s) {
            // The binder carries a reference to the service, which is read once here and kept for
            // later calls.
            audioService = (AudioService) ((ServiceBinder) s).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            boolean startBlinking = audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == PlaybackState.Paused;
            if (startBlinking) {
                startBlinker();
            }
            // Three cases follow. A service with no list or an empty list is given this one. A
            // service with a matching list keeps its own instance, which this screen adopts. A
            // service playing something else is left untouched.
            if (playlist != null && audioService != null) {
                Playlist existingList = audioService.getPlaylist();
                if (existingList == null || existingList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(existingList)) {
                    // Sharing the service's instance means index and state changes made by the
                    // service show up in this screen's rows without any copying.
                    playlist = existingList;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (audioListAdapter != null) {
                        audioListAdapter.setPlaylist(existingList);
                    }
                }
                // A pending autoplay starts at the first track once a service is available.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Moves the playlist to position, then asks the service to play that index, binding first if
     * needed. The item is read from the adapter, not the playlist. When the adapter gives no item
     * or no service is connected, nothing is sent, although the playlist's current index has
     * already moved.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = audioListAdapter != null ? (AudioItem) audioListAdapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
            serviceIntent.putExtra("net.mivorio.dev130378.app158040.extra.TRACK_INDEX", position);
            startService(serviceIntent);
            // updatePlaybackUi writes the now-playing title only when this view is null, so
            // clearing it here makes the next update show the new track's title.
            trackTitleView = null;
            // When not bound yet, the same play intent also binds, and onServiceConnected then
            // refreshes the screen.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }
    
    /**
     * The label is looked up lazily, so calls before the controls are inflated do nothing.
     */
    private void setTimeText(String timeString) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeString);
        }
    }

    private void applyThemeColor(int newThemeColor) {
        // White (-1) means: take the colour from the toolbar theme
        if (newThemeColor == Color.WHITE) {
            int themeName = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            // When the toolbar theme attribute does not resolve (0), themeColor keeps its previous
            // value, initially the placeholder.
            if (themeName != 0) {
                themeColor = ThemeUtils.getContrastColor(ThemeUtils.getColorPrimary(this, themeName));
            }
        } else {
            themeColor = newThemeColor;
        }
        toolbarColor = themeColor;
        int toolbarThemeName = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeName != 0) {
            // The toolbar colour is computed against themeColor as its second argument, so it
            // depends on the step above having run first.
            toolbarColor = ThemeUtils.getContrastColor(ThemeUtils.getColorPrimary(this, toolbarThemeName), themeColor);
        }
        // Play, pause and stop icons are tinted and both labels are recoloured; any view that is
        // not present is skipped.
        ImageView playPic = (ImageView)findViewById(R.id.play);
        if (playPic != null) {
            playPic.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pausePic = (ImageView)findViewById(R.id.pause);
        if (pausePic != null) {
            pausePic.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(themeColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(themeColor);
        }
        ImageView stopPic = (ImageView)findViewById(R.id.stop);
        if (stopPic != null) {
            stopPic.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }
    
    private void setTrackTitle(String title) {
        // The text is recorded even when no view is found, so saved state and later comparisons
        // still see it.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    
    /**
     * Maps a RingtoneManager type to its display name for toasts. Only the three types used by
     * setSound are accepted; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int which) {
        String typeName;
        switch (which) {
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
                throw new IllegalArgumentException("Invalid type: " + which);
        }
        return typeName;
    }
    
    /**
     * Builds a fresh playlist description, publishes it through the manager's static setter and
     * then starts the manager with the resource array ids. The spinner stays up until
     * PLAYLIST_EXPANDED or ERROR with ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("net.mivorio.dev130378.app158040.Radio7724.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio7724_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        // The same cache key is used in onCreate's direct-build path, so both ways of building
        // refer to the same list.
        expander.cacheKey = "Radio7724/radio_playlist_158040_130378_7724";
        expander.expandMode = ExpandMode.AUTOMATIC;
        expander.order = currentOrder();
        expander.repeatMode = RepeatMode.OFF;
        expander.className = getClass().getName();
        // Published before startService, so the manager finds the description when it handles
        // EXPAND.
        Radio7724_PlaylistManager.setCurrentPlaylist(expander.build());
        serviceIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID", R.array.Radio7724_track_files);
        serviceIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio7724_track_titles);
        serviceIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio7724_track_descriptions);
        serviceIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio7724_track_types);
        serviceIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME",  "Radio7724_playlist.json");
        // Saving is requested here, which is why the EXPANDED broadcast is not followed by
        // savePlaylist.
        serviceIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        showRefreshProgress();
    }

    /**
     * Installs the adapter the first time and afterwards just swaps its playlist. It then scrolls
     * to the row saved by saveListIndex and handles a pending autoplay. It does nothing before
     * recyclerView exists.
     */
    private void refreshList() {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio7724);
                ((AudioListAdapter) adapter).setCache(audioCacheService);
                recyclerView.setAdapter(adapter);
            } else {
                AudioListAdapter audioListAdapter = (AudioListAdapter) adapter;
                if (audioListAdapter != null) {
                    audioListAdapter.setPlaylist(playlist);
                }
            }
            // These per-activity preferences hold listIndex, playerState and currentTrack, written
            // by saveListIndex; 0 is the default when none was saved.
            SharedPreferences p = getPreferences(Activity.MODE_PRIVATE);
            if (p != null) {
                int listIndex = p.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // Autoplay starts track 0 when the service is stopped, or when it is paused on a
            // different playlist. When it is paused on this list or is playing, the flag is
            // cleared without playing.
            if (autoPlayPending && playlist != null && audioService != null) {
                boolean servicePlaylistSame = playlist.matches(audioService.getPlaylist());
                boolean playNow = audioService.isStopped() ||
                        (audioService.isPaused() && !servicePlaylistSame);
                if (playNow) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }
    
    /**
     * Order comes from this screen's playlist first, then from the service, and is SEQUENTIAL when
     * neither exists.
     */
    private PlaylistOrder currentOrder() {
        PlaylistOrder order = null;
        if (order == null) {
            if (playlist != null) {
                order = playlist.order;
            } else if (audioService != null) {
                order = audioService.getPlaylistOrder();
            } else {
                order = PlaylistOrder.SEQUENTIAL;
            }
        }
        return order;
    }
    
    /**
     * Stores the first fully visible row, with -1 (no row fully visible) stored as 0. It also
     * stores the playlist's playback state name and current index. commit writes synchronously,
     * before onPause returns.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences p = getPreferences(Activity.MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor e = p.edit();
                if (e != null) {
                    e.putInt("listIndex", index);
                    if (playlist != null) {
                        e.putString("playerState", playlist.playbackState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }
    
    /**
     * Sets the order on both this list and the service's list, which may be the same object, and
     * stores its name under PLAYLIST_MODE. That key lives in a named preferences file, not in the
     * per-activity one used for listIndex. order must not be null, since its name is read.
     */
    private void setPlaylistOrder(PlaylistOrder order, String toastMessage) {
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
        SharedPreferences p = getSharedPreferences("net.mivorio.dev130378.app158040.AudioActivity", Activity.MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", order.name());
                e.commit();
            }
        }
        // Menu callers pass null, so they change the order silently; the shuffle indicator passes
        // a message.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    
    /**
     * The service is told through its setter, while this list's field is set directly; the mode
     * name is stored under REPEAT_MODE in the same named preferences file.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences p = getSharedPreferences("net.mivorio.dev130378.app158040.AudioActivity", Activity.MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", mode.name());
                e.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    
    /**
     * Uses matches rather than identity, so a reloaded copy of the same list still counts; false
     * whenever the service or playlist is missing.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlaying = audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist());
        return isPlaying;
    }
    
    /**
     * From API 23 the system setting permission is checked at run time; below that there is no
     * such check and true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;
        if (Build.VERSION.SDK_INT >= 23) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }
    
    /**
     * Records the request, then ensures storage permission. If a rationale is due, a confirm
     * dialog comes first; otherwise the system prompt appears directly. Both routes end in
     * onRequestPermissionsResult. With permission already held, the sound is set at once and the
     * pending values are cleared.
     */
    private void setSoundWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the recorded request code, so the result arrives
                                        // under the same REQUEST_* value that started the flow.
                                        ActivityCompat.requestPermissions(Radio7724.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // The negative button and any other button abandon the
                                        // request.
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_SET_RINGTONE:
                    setSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    setSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    setSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }
    
    /**
     * Asks the user to open the system write-settings screen for this package. The answer returns
     * in onActivityResult under REQUEST_MANAGE_WRITE_SETTINGS, which resumes through
     * setSoundWithPermission with the recorded values.
     */
    private void requestWriteSettingsPermission(int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev130378.app158040"));
                                startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                }
        );
    }
    
    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasTelephony = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasTelephony;
    }

    /**
     * Checks, in order, for mounted external storage, a playlist, a valid index and a non-live
     * item; a ringtone additionally needs telephony. It then hands the item, folder and type to
     * SetRingtoneService. Each failed check shows its own long toast instead.
     */
    private void setSound(final int position, final int which) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            Playlist listContents = playlist;
            if (listContents != null) {
                AudioItem item = null;
                if (listContents.isValidIndex(position)) {
                    item = listContents.getItem(position);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(which)), Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type is refused without telephony; notification and
                        // alarm sounds still go ahead.
                        boolean isWifi = !hasTelephony();
                        if (isWifi && which == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("net.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("net.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("net.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_TYPE", which);
                            startService(serviceIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(which)), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Reconciles a newly loaded master list with the service's list before handing it over. If the
     * service holds an equivalent list, its current track is located in the master by index, then
     * by item, then by uri, and the master copies that index and the playback state. The early
     * return below leaves the service on its own list.
     */
    private void adoptPlaylist(Playlist masterPlaylist) {
        if (audioService != null && masterPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Both callers assign the field before calling, so playlist and masterPlaylist are
                // the same object here.
                boolean servicePlaylistSame = servicePlaylist.sameAs(playlist);
                if (!servicePlaylistSame) {
                    // The service is busy with a different playlist: leave it alone
                    if (!servicePlaylist.matches(masterPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when its item there equals the current item.
                    // For example, index 4 holding the playing item stays 4. If the playing item
                    // instead sits at master position 7, the search returns 7.
                    int newPlaylistIndex = servicePlaylist.getCurrentIndex();
                    if (newPlaylistIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newPlaylistIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            newPlaylistIndex = masterPlaylist.indexOf(audioItem);
                            if (newPlaylistIndex == -1) {
                                newPlaylistIndex = masterPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            newPlaylistIndex = -1;
                        }
                    }
                    // An index of -1 (not found) is not valid, so the master then keeps its own
                    // current index.
                    boolean serviceCanPlay = masterPlaylist.isValidIndex(newPlaylistIndex);
                    if (serviceCanPlay) {
                        masterPlaylist.setCurrentIndex(newPlaylistIndex);
                    }
                }
                // The master takes over the service's state, so a paused service still shows as
                // paused after a reload.
                masterPlaylist.playbackState = audioService.getState();
            }
            // Reached also when the service had no list at all; only the mismatch return above
            // skips handing the master over.
            audioService.setPlaylist(masterPlaylist);
            audioService.playerType = 3;
        }
    }
    
    /**
     * These request codes are compared in setSoundWithPermission and onRequestPermissionsResult;
     * 50 is kept apart from them for the settings screen result.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;
    
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        
        @Override
        public final void onServiceConnected(ComponentName className, IBinder s) {
            // On every connection the service is handed this screen's cache file name to queue.
            audioCacheService = (AudioCacheService) ((ServiceBinder) s).serviceRef.get();
            cacheBound = true;
            audioCacheService.queueFile("Radio7724_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheBinder = null;
        }
    };
    
    /**
     * A null uri returns false, so it is treated the same as the last bad one and no live fetch
     * starts for it.
     */
    private boolean isNotLastBadUrl(String url) {
        boolean notLastBadUrl = url != null && !url.equals(lastBad7Html);
        return notLastBadUrl;
    }

    /**
     * True only when the cache service is bound, the uri is non-empty and a file exists at the
     * path the service gives for that uri.
     */
    private boolean hasCachedFile(String uriString) {
        boolean isCached = false;
        if (audioCacheService != null) {
            if (uriString != null && uriString.length() > 0) {
                String filePath = audioCacheService.getItemPath(uriString);
                File file = new File(filePath);
                isCached = file.exists();
            }
        }
        return isCached;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Parent class names come from a string array resource rather than from code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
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
     * Managed dialog ids: onCreateDialog builds each one once, and onPrepareDialog runs before
     * every show, which is why the info contents are filled there and not at creation.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Clears the fetch state, then posts to the UI handler. There it removes the progress dialog,
     * fills the info fields, resets the scroll, shows the info dialog and logs whether the uri
     * counted as the last bad one. Because of the post, callers need not be on the UI thread.
     */
    void showTrackInfo(AudioItem item, final TrackInfo trackInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    applyTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    boolean isNotLast = isNotLastBadUrl(item.uri);
                    String action = isNotLast ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.logMessage("Radio", "Show Track Info", action);
                }
            });
        }
    }

    /**
     * Background pass that makes the cache records agree with the playlist and player. It clears
     * saved flags whose files are gone or whose caching is off, auto-downloads queued items, stops
     * stale playing marks and marks the current track. It returns whether anything changed, so the
     * UI redraws only when needed.
     */
    final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {
        Radio7724 radio;
        
        CacheStatusTask() {
        }

        @Override
        protected final Boolean doInBackground(Void[] params) {
            boolean changed = false;
            if (radio.playlist != null && radio.audioCacheService != null) {
                boolean keepSavedFiles = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (radio.audioService != null) {
                    boolean isThisPlaying = radio.playlist.matches(radio.audioService.getPlaylist());
                    // When another list is playing, rows are compared with AudioItem.empty()
                    // instead of the service's current item.
                    AudioItem nowPlayingItem = isThisPlaying ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = radio.playlist.size();
                    int i = 0;
                    while (true) {
                        if (i >= count) {
                            break;
                        } else if (isCancelled()) {
                            break;
                        } else {
                            AudioItem item = radio.playlist.getItem(i);
                            if (item != null) {
                                String uriString = item.uri;
                                boolean isNowPlaying = item.isSameAs(nowPlayingItem);
                                if (radio.audioCacheService.hasItem(uriString)) {
                                    CacheItem cacheItem = radio.audioCacheService.getItem(uriString);
                                    // The saved mark is dropped when keeping files is off or when
                                    // the file no longer exists; for example, a saved item whose
                                    // file was deleted becomes unsaved while caching stays on.
                                    if (cacheItem.saved && (!keepSavedFiles || !radio.hasCachedFile(uriString))) {
                                        radio.audioCacheService.setItemSaved(uriString, false);
                                        changed = true;
                                    }
                                    CacheState state = cacheItem.state;
                                    if (autoDownload && state == CacheState.QUEUED) {
                                        if (item.isDownloadable() && !item.source.isLive()) {
                                            // Uses the same arguments as the cache-only menu
                                            // action, so the track is fetched without being
                                            // played.
                                            radio.audioCacheService.download(item.uri, false, false);
                                        }
                                    } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                                        // A row still marked PLAYING or STREAMING that is not the
                                        // current track of this list is reset to STOPPED.
                                        if (!isThisPlaying || !isNowPlaying) {
                                            radio.audioCacheService.setItemStatus(uriString, CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                                // The current track is re-marked on every pass while playing or
                                // paused, so changed is true and the list redraws each time.
                                if (isThisPlaying && isNowPlaying) {
                                    if (radio.audioService.isPlaying()) {
                                        boolean isStreaming = radio.audioService.isStreaming();
                                        if (isStreaming) {
                                            radio.audioCacheService.setItemStatus(uriString, CacheState.STREAMING);
                                        } else {
                                            radio.audioCacheService.setItemStatus(uriString, CacheState.PLAYING);
                                        }
                                        changed = true;
                                    } else if (radio.audioService.isPaused()) {
                                        radio.audioCacheService.setItemStatus(uriString, CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                            i++;
                        }
                    }
                } else {
                    // Without a connected player only the saved-flag check runs; play states are
                    // left as they are.
                    int count2 = radio.playlist.size();
                    int j = 0;
                    while (true) {
                        if (j >= count2) {
                            break;
                        } else if (isCancelled()) {
                            break;
                        } else {
                            AudioItem item2 = radio.playlist.getItem(j);
                            if (item2 != null) {
                                String uriString2 = item2.uri;
                                if (radio.audioCacheService.hasItem(uriString2) && radio.audioCacheService.getItem(uriString2).saved && (!keepSavedFiles || !radio.hasCachedFile(uriString2))) {
                                    radio.audioCacheService.setItemSaved(uriString2, false);
                                    changed = true;
                                }
                            }
                            j++;
                        }
                    }
                }
            } else {
                if (radio.playlist != null) {
                    AudioCacheService service = radio.audioCacheService;
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Redraws only for a run that finished without cancellation and that changed a record.
            if (!isCancelled() && result.booleanValue() && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void applyTrackInfo(AudioItem item, TrackInfo result) {
        // TrackInfo.empty() is compared by identity, so it has to be a single shared instance.
        if (result == null || result == TrackInfo.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            // The platform line separator joins the lines; two of them leave a blank line between
            // the item title and the song title.
            String lineBreak = System.getProperty("line.separator");
            StringBuilder sb = new StringBuilder();
            // The song title from the result follows the item's own title; when the result has
            // none, only the item title is shown.
            if (result.getSongTitle().length() > 0) {
                sb.append(item.title).append(lineBreak).append(lineBreak).append(result.getSongTitle());
            } else {
                sb.append(item.title);
            }
            trackInfoTitle = sb.toString();
            // Any non-zero online value counts as online.
            boolean isOnline = result.online != 0;
            String stateString = isOnline ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
            sb = new StringBuilder();
            // The stats text has five lines: status, current and unique listeners, peak, maximum
            // and bitrate, each formatted from a string resource.
            sb.append(stateString).append(lineBreak);
            sb.append(getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners) })).append(lineBreak);
            sb.append(getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(result.peakListeners) })).append(lineBreak);
            sb.append(getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(result.maxListeners) })).append(lineBreak);
            sb.append(getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(result.bitrate) }));
            trackInfoShoutcast = sb.toString();
        }
        // Artist, album and year are always emptied, so those sections stay hidden in the info
        // dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }
    
    private void startBlinker() {
        if (blinker != null) {
            blinker.start();
        }
    }
    
    // Toggles the elapsed time label while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        
        @Override
        public final void run() {
            // Does nothing until the time label has been looked up. Otherwise it shows or hides
            // the label by the current flag and then flips the flag for the next tick.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    
    /**
     * Replaces the refresh action with a progress view. If the menu is not built yet, it only
     * records the wish for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }
    
    /**
     * Clears the spinner and any recorded wish, so a later menu rebuild does not bring the spinner
     * back.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }
    
    /**
     * Stops blinking and leaves the label visible, but only when the label has been looked up;
     * blinkVisible is not reset.
     */
    private void refreshBlinker() {
        if (blinker != null) {
            if (timeCurrentView != null) {
                blinker.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }
    
    /**
     * Refreshes title, time and buttons from the service, but only when the service holds this
     * screen's list. When playing, it schedules progressUpdater one second later. A position of -1
     * shows "0:00".
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            boolean isPlayingOrPaused = audioService.hasTrack();
            if (isPlayingOrPaused) {
                // The title is rewritten only when the cached view is null, which happens after
                // playTrack and onStop.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormat.format(position));
                } else {
                    setTimeText("0:00");
                }
                boolean isPlaying = audioService.isPlaying();
                if (isPlaying) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            boolean isPlaying = audioService.isPlaying();
            updateControls(isPlaying);
        }
    }

    /**
     * Used when playback stops: the seek bar is looked up if needed, then both bar and label
     * return to zero.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }
    
    /**
     * Publishes the current list through the manager's static setter before starting SAVE, because
     * the manager reads the list from there.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("net.mivorio.dev130378.app158040.Radio7724.PlaylistManager.action.SAVE", null,
                this,
                Radio7724_PlaylistManager.class);
        serviceIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio7724_playlist.json");
        Radio7724_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }
    
    private Runnable progressUpdater = new Runnable() {
        
        @Override
        public final void run() {
            if (audioService != null) {
                // The seek bar is looked up again after a restart, as resetSeekBar does.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormat.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    
    /**
     * Null or empty text is ignored, so callers may pass optional messages straight through.
     */
    private void showToast(String text) {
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

    /**
     * One listener handles both buttons and tells them apart by the which argument; back or
     * touching outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, handler)
            .setNegativeButton(android.R.string.cancel, handler)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }
    
    private void updateControls(boolean isPlaying) {
        // Playing counts only when the service holds this list, so a screen whose list is not
        // being played always shows play. The stop button is not touched.
        isPlaying = isPlaying && isPlayingThisPlaylist();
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
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    /**
     * Inflates the radio controls, wires the buttons and list, and restores saved state. It then
     * gets the playlist by one of three routes: waiting for a manager already at work, starting a
     * load for an expandable list, or building it directly from resources. The theme colours are
     * applied last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio7724_activity_title);

        ViewStub musicControlsViewStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsViewStub != null) {
            musicControlsViewStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id from its layout, which
            // onToolbarSwatchReady later finds as a LinearLayout.
            musicControlsViewStub.setInflatedId(View.NO_ID);
            View inflated = musicControlsViewStub.inflate();
            if (inflated == null) {
                musicControlsViewStub.setVisibility(View.GONE);
            }
        }
        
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the list skip relayout of the RecyclerView when only row contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (colorIndex == -1) {
            colorIndex = ThemeColors.getDefault(this);
        }
        
        boolean needsRefresh = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch or an open info dialog at the time of recreation makes the later load pass a
            // max age of 0 instead of 86400000.
            needsRefresh = trackInfoItem != null || showingTrackInfo;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        autoPlayPending = false;
        
        // While the manager is still loading or expanding, no new request is sent; its broadcast
        // will deliver the list. A restored instance keeps its bundled flags, and the spinner is
        // shown only for an expansion.
        if (Radio7724_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // The chained assignment gives both flags the same value.
                needRefreshAction = 
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio7724_track_types, R.array.Radio7724_track_files);
            }
            if (Radio7724_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio7724_track_types, R.array.Radio7724_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = !needsRefresh ? 86400000 : 0;
                loadPlaylist(maxAge);
            } else {
                // A list that is not expandable is built synchronously from the resource arrays
                // and shown at once, with no manager involved; onStop then skips saving it because
                // playlistExpandable is false.
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.cacheKey = "Radio7724/radio_playlist_158040_130378_7724";
                PlaylistExpander loaded = expander.withResources(this, R.array.Radio7724_track_files, R.array.Radio7724_track_titles, R.array.Radio7724_track_descriptions, R.array.Radio7724_track_types);
                loaded.expandMode = ExpandMode.AUTOMATIC;
                loaded.order = currentOrder();
                loaded.repeatMode = RepeatMode.OFF;
                loaded.className = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.showContentAd(this, adLayout, AdConfig.Placement.CONTENT, false);
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
                
        // Applied after the controls stub is inflated, so the views to tint exist.
        applyThemeColor(Color.WHITE);
    }
    

    /**
     * Pins or removes the share action, then keeps the refresh action only when needRefreshAction
     * is set and shows a spinner that was requested before the menu existed. With the action
     * removed, refreshItem stays null, so later spinner requests are only recorded.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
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
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the wait cancels the fetch and removes the dialog, so the
                        // next request builds a fresh progress dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this screen's list to the service, replacing whatever it held, and starts
            // the current index, or 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent serviceIntent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                    serviceIntent.putExtra("net.mivorio.dev130378.app158040.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);
                    Analytics.logEvent("Radio", "Play", "Radio7724");
                }
            } else if (id == R.id.pause) {
                // Pause and stop are sent only to a connected service; without one the tap does
                // nothing.
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                // With this list playing, prev and next go to the service; otherwise only the
                // highlighted entry moves and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getActionRewind(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getActionSkip(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                PlaylistOrder order = currentOrder();
                // Any order other than SEQUENTIAL counts as shuffled, so the toggle then returns
                // to SEQUENTIAL.
                if (order == PlaylistOrder.SEQUENTIAL) {
                    setPlaylistOrder(PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistOrder(PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves on from the playlist's current repeat mode, treating a missing
                // one as OFF.
                RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }
    
    /*
     * Context menu functionality
     */

    private static final int GROUP_SET_RINGTONE = 1;
    /**
     * Group ids name the action, while the menu item id carries the track position. The first
     * three share values with the REQUEST_* codes but are compared only against menu groups.
     */
    private static final int GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int GROUP_SET_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_CACHE_AND_PLAY = 11;
    private static final int GROUP_CACHE_ONLY = 12;
    private static final int GROUP_CANCEL_CACHE = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_RESUME = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESTART = 18;
    private static final int GROUP_REMOVE_FROM_CACHE = 19;
    
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        Playlist items = playlist;
        if (items != null && items.isValidIndex(position)) {
            AudioItem item = items.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the refusal in setSound.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(GROUP_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(GROUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    public void onTrackPlay(int position) {
        // Negative positions are ignored; others go through playTrack and are logged as a play.
        if (position >= 0) {
            playTrack(position);
            Analytics.logEvent("Radio", "Play", "Radio7724");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        boolean returnValue = false;
        // An item id of -1 carries no track, so the base class handles it.
        if (trackIndex != -1) {
            returnValue = true;
            int groupId = item.getGroupId();
            switch(groupId) {
                case GROUP_SET_RINGTONE:
                    // Each sound entry rechecks its flag, then takes the write-settings route
                    // first and the storage permission route second.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_SET_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, trackIndex);
                        }
                    }
                    break;
                case GROUP_SET_NOTIFICATION_SOUND:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                        }
                    }
                    break;
                case GROUP_SET_ALARM_SOUND:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_SET_ALARM_SOUND, trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, trackIndex);
                        }
                    }
                    break;
                case GROUP_SHARE:
                    if (shareAllowed) {
                        Intent sendIntent = null;
                        Playlist items = playlist;
                        if (items != null) {
                            AudioItem audioItem = items.getItem(trackIndex);
                            if (audioItem != null) {
                                // The share text comes from getNowPlayingText, with the theme
                                // colour's name as fallback when that text is empty.
                                String trackTitle = getNowPlayingText(audioItem);
                                String sendTitle = trackTitle;
                                if (sendTitle.length() == 0) {
                                    sendTitle = getString(R.string.listening_to, ThemeColors.getName(this, colorIndex));
                                }
                                sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, sendTitle);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem itemToQuery = playlist.getItem(trackIndex);
                        if (itemToQuery != null) {
                            itemToQuery.source.isLive();
                            // trackInfoItem must be set before showDialog, because onPrepareDialog
                            // reads it to choose and start the fetch.
                            trackInfoItem = itemToQuery;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case GROUP_CACHE_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            // With the cache service bound, the download is started directly with
                            // autoplay set. Otherwise the service is started with AUTOPLAY true,
                            // and its DOWNLOADED broadcast later lets AudioCacheServiceReceiver
                            // play the track.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent serviceIntent = new Intent("net.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", true);
                                startService(serviceIntent);
                            }
                            Analytics.logEvent("Radio", "Play", "Radio7724");
                        }
                    }
                    break;
                case GROUP_CACHE_ONLY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        // Same checks as download-and-play, but with autoplay off, so the file is
                        // only cached.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent serviceIntent = new Intent("net.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                case GROUP_CANCEL_CACHE:
                    // Cancelling needs a bound cache service; without one the entry does nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case GROUP_PLAY:
                    playTrack(trackIndex);
                    Analytics.logEvent("Radio", "Play", "Radio7724");
                    break;
                // Resume and play take the same path through playTrack.
                case GROUP_RESUME:
                    playTrack(trackIndex);
                    Analytics.logEvent("Radio", "Play", "Radio7724");
                    break;
                case GROUP_PAUSE:
                    if (audioService != null && playlist != null) {
                        boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
                        // Pause and stop act only when the row is the current track of the list
                        // the service holds.
                        boolean isSameTrack = isPlayingThisPlaylist && playlist.isCurrentIndex(trackIndex);
                        if (isPlayingThisPlaylist && isSameTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                case GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
                        boolean isSameTrack = isPlayingThisPlaylist && playlist.isCurrentIndex(trackIndex);
                        if (isPlayingThisPlaylist && isSameTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                case GROUP_RESTART:
                    if (audioService != null && playlist != null) {
                        boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
                        boolean isSameTrack = isPlayingThisPlaylist && playlist.isCurrentIndex(trackIndex);
                        boolean stopped = false;
                        // The current track is rewound in the player and its stored progress is
                        // set to 0. Any other row only has its stored progress zeroed, which needs
                        // the cache service. The rows redraw only when one of these happened.
                        if (isPlayingThisPlaylist && isSameTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            }
                            stopped = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            stopped = true;
                        }
                        if (stopped) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case GROUP_REMOVE_FROM_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Deletion goes through the bound service when there is one, otherwise
                            // through a DELETE intent that starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent serviceIntent = new Intent("net.mivorio.dev130378.app158040.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", audioItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                default:
                    returnValue = super.onContextItemSelected(item);
                    break;
            }
        } else {
            returnValue = super.onContextItemSelected(item);
        }
        return returnValue;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the system settings screen, a pending request resumes only when permission is now
        // granted and both pending values are set; otherwise the request is dropped.
        if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults array counts as denied. The sound uses the recorded
        // pendingPosition, and both pending values are cleared after every result, handled or not.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }
    
    /*
     * Menu functionality
     */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Share, stop and refresh always report handled. The shuffle items leave handled false, so
        // the base class still sees them. The repeat items report handled only when a playlist
        // exists.
        switch (item.getItemId()) {
            case R.id.share:
                // Text comes from the service when it has a track: its title unless it is
                // no_track, plus the uri of a remote current item. Otherwise it comes from this
                // list's current item. When both give nothing, the theme colour name is used.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item2.uri;
                    }
                } else {
                    if (playlist != null &&
                            playlist.getCurrentIndex() != -1) {
                        shareText = getNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ThemeColors.getName(this, colorIndex));
                }
                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so refreshList can return to the same row
                // when the expanded list arrives.
                saveListIndex();
                expandPlaylist();
                handled = true;
                Analytics.logEvent("Radio", "Refresh", "Radio7724");
                Analytics.logMessage("Radio", "Refresh", null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistOrder(PlaylistOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistOrder(PlaylistOrder.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // This item only shows a toast and never moves the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Every key written here is read back in onCreate under the same name. The scroll offset
        // is taken from the live dialog only while it is showing; otherwise no offset is written.
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBad7Html);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // Binds the audio service unless it is bound or a bind is pending, and binds the cache
        // service on every start to pair with onStop's unbind. It registers the four receivers,
        // each guarded by null so none is registered twice, then refreshes the controls.
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent carries player type 3, the same value this screen gives the service
            // elsewhere.
            Intent intent = new Intent("net.mivorio.dev130378.app158040.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound while the screen shows; it loads the screen's cache index.
        bindService(new Intent("net.mivorio.dev130378.app158040.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev130378.app158040.AudioCache.broadcast.LOADED");
            intentFilter.addAction("net.mivorio.dev130378.app158040.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("net.mivorio.dev130378.app158040.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, intentFilter);
        }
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
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev130378.app158040.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev130378.app158040.Radio7724.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev130378.app158040.Radio7724.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev130378.app158040.Radio7724.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev130378.app158040.Radio7724.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev130378.app158040.Radio7724.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        // Saves an expandable list unless the manager is already saving or expanding it. It then
        // cancels the cache sync, unbinds, unregisters the receivers and drops cached views, so
        // onStart and updatePlaybackUi look them up afresh.
        super.onStop();
        if (playlistExpandable) {
            boolean isAsync = Radio7724_PlaylistManager.isSavingOrExpanding(this);
            if (!isAsync) {
                savePlaylist();
            }
        }
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        // The audio service is unbound only when a connection was made; a bind that is still
        // pending keeps serviceBinding true until this point is reached with a connection.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheServiceConnection);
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
        // Clearing the title view makes the next updatePlaybackUi write the now-playing title
        // again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }
    
    /**
     * Asks the manager to load the saved list no older than maxAgeMillis. It answers
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent serviceIntent = new Intent("net.mivorio.dev130378.app158040.Radio7724.PlaylistManager.action.LOAD", null,
                this, Radio7724_PlaylistManager.class);
        serviceIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio7724_playlist.json");
        serviceIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed on return. A last status of EXPANDED starts a new
        // expansion, and SAVED reloads with a max age of 86400000; any other status leaves the
        // list as it is.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio7724_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000;
                loadPlaylist(maxAge);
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
        // The row position is stored on every pause, so refreshList can scroll back after
        // recreation.
        saveListIndex();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    protected void onDestroy() {
        // Cancels any running metadata fetch and drops the service reference; later callbacks then
        // find no service.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For the info dialog, each of the five sections shows its heading, line and text only
        // when its string is non-empty. The title falls back to track_has_no_title. Nothing is
        // filled unless showingTrackInfo is set and the view exists.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View textView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                titleTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (textView != null) {
                        textView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (titleTextView != null) {
                        titleTextView.setText(trackInfoArtist);
                        titleTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (titleTextView != null) {
                        titleTextView.setVisibility(View.GONE);
                    }
                }
                textView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                titleTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (textView != null) {
                        textView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (titleTextView != null) {
                        titleTextView.setText(trackInfoAlbum);
                        titleTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (titleTextView != null) {
                        titleTextView.setVisibility(View.GONE);
                    }
                }
                textView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                titleTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (textView != null) {
                        textView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (titleTextView != null) {
                        titleTextView.setText(trackInfoYear);
                        titleTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (titleTextView != null) {
                        titleTextView.setVisibility(View.GONE);
                    }
                }
                textView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                titleTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (textView != null) {
                        textView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (titleTextView != null) {
                        titleTextView.setText(trackInfoShoutcast);
                        titleTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (titleTextView != null) {
                        titleTextView.setVisibility(View.GONE);
                    }
                }
                textView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                titleTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (textView != null) {
                        textView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (titleTextView != null) {
                        titleTextView.setText(trackInfoDescription);
                        titleTextView.setVisibility(View.VISIBLE);
                        ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            final ScrollView scrollView2 = scrollView;
                            // Posted so the saved offset is applied after the new description text
                            // has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView2.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (titleTextView != null) {
                        titleTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Picks the fetch for the requested item. A missing item posts the failure runnable. A
            // live stream uses PlaybackListener unless its uri is the last bad one. A bundled
            // asset reads its own file, and any other item is fetched remotely.
            AudioItem itemToQuery = trackInfoItem;
            if (itemToQuery == null) {
                if (handler != null) {
                    handler.post(new Radio7724TrackInfoFailureRunnable(this));
                }
                Analytics.logMessage("Radio", "Show Track Info", "Error (AudioItem null)");
                return;
            } 
            if (itemToQuery.source.isLive()) {
                if (isNotLastBadUrl(itemToQuery.uri)) {
                    trackInfoItem = itemToQuery;
                    Radio7724PlayerListener onMetadataRetrieved1 = new Radio7724PlayerListener(this, itemToQuery);
                    PlaybackListener shoutcastTask = new PlaybackListener(onMetadataRetrieved1);
                    trackInfoTask = shoutcastTask;
                    shoutcastTask.execute(new String[]{itemToQuery.uri});
                } else {
                    // The last bad uri skips the network and shows the item with
                    // TrackInfo.empty(), so only its title and description appear.
                    showTrackInfo(itemToQuery, TrackInfo.empty());
                }
            } else {
                trackInfoItem = itemToQuery;
                Radio7724MetadataListener onMetadataRetrieved2 = new Radio7724MetadataListener(this, itemToQuery);
                if (itemToQuery.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(onMetadataRetrieved2);
                    trackInfoTask = assetInfoTask;
                    try {
                        String uri = itemToQuery.uri;
                        String audioFolder = playlist != null ? playlist.folder : null;
                        // With folder "audio" and uri "a.mp3" the asset path is "audio/a.mp3"; a
                        // null or empty folder leaves "a.mp3".
                        String trackPath = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackPath)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Radio7724TrackInfoErrorRunnable(this, itemToQuery));
                        }
                    }
                } else {
                    RemoteInfoTask remoteInfoTask = new RemoteInfoTask(onMetadataRetrieved2);
                    trackInfoTask = remoteInfoTask;
                    remoteInfoTask.execute(new String[]{itemToQuery.uri});
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor2, int swatchTextColor) {
        // A swatch colour of -1 leaves the controls background unchanged. The text colour is
        // always applied, and because -1 equals Color.WHITE, a text colour of -1 falls back to the
        // toolbar theme.
        if (swatchColor2 != -1) {
            swatchColor = swatchColor2;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColor(swatchTextColor);
    }

}
