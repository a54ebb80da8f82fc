/*
 * Runs a radio station list screen: it shows a Playlist in a RecyclerView, drives a separately
 * running AudioService by starting it with action intents, and keeps its play, pause and stop
 * controls and time text in step with that service's broadcasts. The playlist is either built at
 * once from resource arrays or, when Playlist.isExpandable says so, loaded or expanded by
 * Radio25449_PlaylistManager, whose broadcasts pass the new playlist to PlaylistManagerReceiver,
 * which syncs it into the service and the adapter. onStart binds the audio and cache services and
 * registers four receivers, and onStop undoes each of these, so the two must stay paired. Track
 * info is fetched by a background task that starts when the wait dialog is prepared, and
 * showTrackInfo swaps that dialog for the info dialog. Ringtone, notification and alarm actions go
 * through the write-settings and storage permission steps before SetRingtoneService is started.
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

public class Radio25449 extends MivorioActivity implements View.OnClickListener,
    AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Theme id, with -1 meaning not chosen yet; onCreate replaces -1 with ThemeColors.getDefault,
     * and the share actions use it to name the theme when they have no track text to share.
     */
    int themeId = -1;
    
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable asks it
     * whether the parent screen can be reached under the "material" key.
     */
    private static MivorioActivity.NavigationHelper helper = new MivorioActivity.NavigationHelper();
    private static boolean firstLaunch = true;
    

    /**
     * Managed dialog ids for showDialog and removeDialog, switched on in both onCreateDialog and
     * onPrepareDialog; DIALOG_WAIT is the spinner shown while info is fetched, and
     * DIALOG_TRACK_INFO shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAIT = 3;

    /**
     * Request code for the system screen that grants permission to write settings;
     * onActivityResult matches on it to resume the ringtone flow once the user comes back.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    
    
    /**
     * The PERMISSION_REQUEST_* action the user picked while a permission prompt is still open, or
     * -1 when nothing is pending. It is reset to -1 on every grant, denial or cancel path.
     */
    private int pendingRequestType = -1;
    /**
     * These three values serve both as action kinds and as request codes passed to
     * requestPermissions, so onRequestPermissionsResult can tell from the request code which sound
     * type to set.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM = 3;
    /**
     * Playlist index of the track that a pending ringtone, notification or alarm action applies
     * to; -1 when none. It is kept together with pendingRequestType and cleared together with it.
     */
    private int pendingTrackIndex = -1;
    
    /**
     * Refreshed in onStart from PodcastPreferences.getDefaultPlayMode; it starts out as
     * PlayerType.STREAM.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    
    /**
     * The list this screen shows. It is null until onCreate builds it or a PlaylistManager
     * broadcast supplies it, and it is replaced by the service's own instance when the two match
     * on connect, so later changes reach both.
     */
    private Playlist playlist;

    /**
     * Cache key given to both playlist builders, in onCreate and in expandPlaylist, so either path
     * tags the playlist the same way.
     */
    private static final String STORAGE_KEY = "Radio25449/radio_playlist_158040_130378_25449";

    /**
     * Content view of the track info dialog, inflated once in onCreateDialog. onPrepareDialog
     * fills its fields and onSaveInstanceState reads its scroll position, so both tolerate it
     * being null before the first show.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's text. It is saved across recreation, set back to
     * 0 whenever fresh info is shown, and applied by a post once the dialog has been laid out.
     */
    int trackInfoScrollY;
    /**
     * The strings below are the info dialog's fields. A null or empty value hides that field's
     * heading, divider and text together in onPrepareDialog; setTrackInfo fills them and
     * onSaveInstanceState keeps them.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched; non-null means a fetch is under way or about to start. It
     * is saved as a Parcelable, so a recreated activity knows which item it was working on.
     */
    AudioItem pendingTrack;
    /**
     * Background task of the running info fetch, kept so that cancelling the wait dialog or
     * destroying the activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A uri equal to this value makes isNewTrackInfo false, so the info dialog opens with empty
     * info instead of a stream query being started. It is volatile so that a write on one thread
     * is seen by the others, and it is saved across recreation.
     */
    volatile String lastBadHtml;
    
    /**
     * True when the resource arrays describe a playlist that Radio25449_PlaylistManager must load
     * or expand; it decides the loading path in onCreate, the reload in onRestart and the save in
     * onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or service connection starts playing track 0 and then clears
     * the flag; onCreate sets it to false.
     */
    private boolean refreshPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause, i.e. while the
     * activity is being torn down for a configuration change.
     */
    private boolean configRetained; 

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action in the options menu; null before the menu exists or when the refresh item
     * was removed, in which case showRefreshProgress only sets startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    // Start the progress animation once the refresh menu item exists
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; it is set when the playlist is expandable
     * and saved across recreation.
     */
    private boolean needRefreshAction;
    
    /**
     * Keys under which setShuffleMode and setRepeatMode store the mode names in the shared
     * preferences file they open.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    
    /**
     * True while the track info dialog is meant to be shown. onPrepareDialog fills the dialog only
     * when it is true, OK and cancel clear it, and it is saved so a recreated activity keeps the
     * dialog.
     */
    boolean showingTrackInfo;

    /**
     * Bound player service, taken from the binder in audioConnection. It is null until the
     * connection arrives and again after onDestroy, so every control path checks it first.
     */
    private AudioService audioService;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and set to null in onStop, so it is never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Bound cache service, set in cacheConnection; download, delete and progress actions use it
     * directly when present and otherwise start the service with an intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * The one cache sync task currently allowed to run; startCacheSync cancels it before starting
     * a replacement, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;

    private CacheSession cacheBinder;

    /**
     * Views below are looked up lazily and cached; onStop sets trackTitleView and seekBar back to
     * null so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Last text written to the track title, kept even while the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide when a stopped player
     * should blank the title.
     */
    private String statusText;

    /**
     * One Toast reused by showToast, so quick repeated messages replace each other's text instead
     * of queuing up.
     */
    private Toast toast = null;
    private int controlColor = 0xdfffffff; // see applyColors
    private int swatchColor = 0xdfffffff; // see applyColors
    /**
     * Dominant toolbar color from onToolbarSwatchReady, used as the background of the music
     * controls.
     */
    private int toolbarColor;

    /**
     * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop.
     * serviceStarting is set just before bindService, so onStart and playTrack do not bind a
     * second time while the first bind is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    
    /**
     * These switches gate the entries that onCreateTrackMenu adds and that onContextItemSelected
     * acts on; ringtone, notification and alarm start off false, so those entries are not offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is forced onto the toolbar or removed
     * from the menu.
     */
    private boolean shareVisible = true;

    /**
     * Phase of the paused-time blink; blinkTimer flips it on every tick.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed, so runnables posted to it run on the main thread
     * even when posted from a background callback.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate, left at -1 when no default display is returned.
     */
    int rotation = -1;

    /**
     * Builds the screen in this order: inflate the controls and wire their clicks, set up the
     * RecyclerView, restore saved state, then obtain the playlist, either at once or through the
     * manager. Restoring state must come before the playlist step, because the restored track info
     * flags decide the maximum age of the saved playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio25449_activity_title);
        
        // The controls come from a ViewStub; with an inflated id of -1 (View.NO_ID) the inflated
        // root keeps the id from its own layout, and the stub is hidden when inflate returns
        // nothing.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(-1);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only if not cached yet, and all three send their clicks to
        // onClick.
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

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter changes do not resize the RecyclerView
        // itself, so it can skip a full relayout on each notify.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = ThemeColors.getDefault(this);
        }

        boolean startedGettingTrackInfo = false;

        // Keys read here match those written in onSaveInstanceState; a fresh start leaves the
        // fields at their defaults.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            // True when the activity was recreated in the middle of an info fetch or with the info
            // dialog open; it forces the saved playlist to be reloaded with a maximum age of 0.
            startedGettingTrackInfo = (pendingTrack != null) || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Putting the saved title back at once keeps the controls showing the last text before
            // the audio service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        refreshPending = false;
        
        // Only one load or expand may run at a time. If the manager is idle, this either asks it
        // to load or builds the playlist directly; if it is busy, the running job's broadcast will
        // deliver the playlist, so here only the flags and the spinner are restored.
        if (!Radio25449_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio25449_track_types,
                    R.array.Radio25449_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist may be up to one day old, unless track info was being shown
                long maxAge = (showingTrackInfo || startedGettingTrackInfo)? 0 : 24*60*60*1000;
                // The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the
                // latter makes the receiver expand the playlist from the resource arrays instead.
                loadPlaylist(maxAge);
            }
            else {
                // A playlist that needs no expanding is built in place from the four resource
                // arrays. playlist is still null here, so currentShuffleMode takes the service's
                // order, or SEQUENTIAL when no service is bound yet.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.cacheKey = STORAGE_KEY;
                Playlist.PlaylistExpander trackBuilder = builder.withResources(this, R.array.Radio25449_track_files,
                            R.array.Radio25449_track_titles,
                            R.array.Radio25449_track_descriptions,
                            R.array.Radio25449_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.order = currentShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.className = getClass().getName();
                playlist = trackBuilder.build();
                // Sets up or updates the adapter with the new playlist and scrolls to the row
                // saved in preferences.
                refreshList();
            }
        }
        else {
            // With saved state the restored flag is kept; only a fresh start works out
            // expandability, which also decides whether the refresh item is offered.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio25449_track_types, R.array.Radio25449_track_files);
            }
            // The spinner is shown only while the manager is expanding; a plain load shows no
            // progress.
            if (Radio25449_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Handles hardware volume control (as opposed to software control in media player)
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.showContentAd(this, adLayout, AdConfig.Placement.CONTENT, false);
        
        // The rotation is read once here and stays -1 when no default display is returned.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Passing -1 gives the controls a color contrasting with the toolbar theme until
        // onToolbarSwatchReady supplies real colors.
        applyColors(-1);
    }
    
    /**
     * statusText is updated even when the view cannot be found, so the saved state still carries
     * the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Picks controlColor and tints the play, pause and stop icons with SRC_IN, which keeps each
     * icon's shape and alpha but replaces its color, and gives both text views the same color. If
     * newControlColor is -1 and the theme attribute resolves to 0, controlColor keeps its previous
     * value, initially 0xdfffffff.
     */
    private void applyColors(int newControlColor) {
        // -1 means the color is taken from the toolbar theme
        if (newControlColor == -1) {
            int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                controlColor = ThemeUtils.getContrastColor(ThemeUtils.getColorPrimary(this, themeAttr));
            }
        }
        else {
            controlColor = newControlColor;
        }
        // swatchColor starts equal to controlColor and, when a toolbar theme exists, becomes a
        // contrast color worked out from the theme's primary color and controlColor.
        swatchColor = controlColor;
        int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            swatchColor = ThemeUtils.getContrastColor(ThemeUtils.getColorPrimary(this, themeAttr),
                    controlColor);
        }
        ImageView ic = (ImageView)findViewById(R.id.play);
        if (ic != null) {
            ic.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ic = (ImageView)findViewById(R.id.pause);
        if (ic != null) {
            ic.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(controlColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(controlColor);
        }
        ic = (ImageView)findViewById(R.id.stop);
        if (ic != null) {
            ic.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * dominantColor of -1 means no swatch color was found, so the controls keep their background;
     * textColor is passed on unchanged, so -1 there falls back to the theme-based color in
     * applyColors.
     */
    @Override
    protected void onToolbarSwatchReady(int dominantColor, int textColor) {
        if (dominantColor != -1) {
            toolbarColor = dominantColor;
            // The inflated controls are looked up under the stub's id, since the inflated root
            // keeps the id from its own layout.
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(textColor);
    }
    
    /**
     * Returning from the system write-settings screen: if writing is now allowed and an action is
     * pending, the flow moves on to the storage permission step with the saved type and index;
     * otherwise the pending action is dropped. Other request codes go straight to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                        requestStoragePermission(pendingRequestType, pendingTrackIndex);
                    }
                }
                else {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        Intent intent = null;
        
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is given this playlist before the play intent, so the intent's
                    // track index refers to this list; the same player type value is set on the
                    // field and sent as an extra.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                    // Without a playlist the play intent asks for index 0.
                    int listIndex = 0;
                    if (playlist != null) {
                        listIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("net.mivorio.dev130378.app158040.extra.TRACK_INDEX", listIndex);
                    intent.putExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    Analytics.logEvent("Radio", "Play", "Radio25449");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // isServicePlayingPlaylist is true only when the service's playlist matches this
                // one, so skipping never moves the service through some other list.
                if (isServicePlayingPlaylist()) {
                    intent = new Intent(audioService.getActionRewind(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // Only the local current index moves, playback is untouched;
                    // notifyDataSetChanged redraws the rows so the new current index shows.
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
            else if (id == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    intent = new Intent(audioService.getActionSkip(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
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
            else if (id == R.id.indicator_shuffle) {
                // Toggles between the two orders; any order other than SEQUENTIAL, including
                // SHUFFLE, switches to SEQUENTIAL.
                if (currentShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, 
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, 
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                // Each tap moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with
                // a toast naming the new mode.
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
            }
        }
    }

    @Override
    public void onTrackPlay(int listIndex) {
        if (listIndex >= 0) {
            playTrack(listIndex);
            Analytics.logEvent("Radio", "Play", "Radio25449");
        }
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int listIndex) {
        if (playlist != null && playlist.isValidIndex(listIndex)) {
            AudioItem item = playlist.getItem(listIndex);
            
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Offered as a ringtone only on a device with a phone radio; hasTelephony also returns
            // true when no TelephonyManager is available.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        int listIndex = item.getItemId();
        
        if (listIndex == -1) {
            return super.onContextItemSelected(item);
        }
        
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    // Below API 23 canWriteSettings is always true; from 23 on, writing a ringtone
                    // setting first needs the system write-settings grant, so the action waits in
                    // pendingRequestType and pendingTrackIndex until the user returns.
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_REQUEST_SET_RINGTONE, listIndex);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, listIndex);
                    }
                }
                return true;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_REQUEST_SET_NOTIFICATION, listIndex);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION, listIndex);
                    }
                }
                return true;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_REQUEST_SET_ALARM, listIndex);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM, listIndex);
                    }
                }
                return true;
            case 4:
                intent = null;
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(listIndex);
                        if (trackItem != null) { 
                            String listeningTo = trackLabel(trackItem);
                            // If the built text is empty, a line naming the theme is shared
                            // instead.
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to, 
                                        ThemeColors.getName(this, themeId));                            
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            case 6:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(listIndex);
                    if (trackItem != null) {
                        trackItem.source.isLive();
                        // pendingTrack must be set before showDialog, because preparing
                        // DIALOG_WAIT reads it to start the fetch.
                        pendingTrack = trackItem;
                        showDialog(DIALOG_WAIT);
                    }
                }
                return true;
            case 11:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(listIndex);
                    // Only downloadable, non-live items are fetched to the cache. Group 11 asks
                    // for playback once the download finishes, and AudioCacheServiceReceiver plays
                    // it on the DOWNLOADED broadcast carrying AUTOPLAY.
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(trackItem.uri, false, true);
                        }
                        else {
                            intent = new Intent("net.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        Analytics.logEvent("Radio", "Play", "Radio25449");
                    }
                }
                return true;
            case 12:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(listIndex);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(trackItem.uri, false, false);
                        }
                        else {
                            intent = new Intent("net.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(listIndex);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                return true;
            case 14:
                // Groups 14 and 15 both play the chosen row.
                playTrack(listIndex);
                Analytics.logEvent("Radio", "Play", "Radio25449");
                return true;
            case 15:
                playTrack(listIndex);
                Analytics.logEvent("Radio", "Play", "Radio25449");
                return true;
            case 16:
                boolean changed = false;
                if (audioService != null && playlist != null) {
                    // Pause applies only when the service plays this playlist and the row is its
                    // current track; auto play is turned off first, so the pause is not followed
                    // by a move to the next track.
                    if (playlist.matches(audioService.getPlaylist())) {
                        changed = playlist.isCurrentIndex(listIndex);
                        if (changed) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                return true;
            case 17:
                changed = false;
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist())) {
                        changed = playlist.isCurrentIndex(listIndex);
                        if (changed) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                return true;
            case 18:
                changed = false;
                if (audioService != null && playlist != null) {
                    // When the row is the service's current track, playback is reset and its saved
                    // progress set to 0; otherwise only the cache's progress for that uri is
                    // reset. Rows are redrawn only when something changed.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(listIndex), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(listIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(listIndex);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            // Deletes the cached copy through the bound service, or with a DELETE
                            // intent when the cache service is not bound.
                            audioCacheService.deleteItem(trackItem.uri);
                        }
                        else {
                            intent = new Intent("net.mivorio.dev130378.app158040.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        final android.support.v7.app.AlertDialog.Builder compatBuilder;
        LayoutInflater inflater;
        switch(id) {
            case DIALOG_TRACK_INFO:
                inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                
                compatBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                compatBuilder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                // Both OK and cancel clear the flag, so a later recreation does
                                // not bring the dialog back.
                                showingTrackInfo = false;
                            }})
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = compatBuilder.create();
                break;
            case DIALOG_WAIT:
                ProgressDialog progressDlg = new ProgressDialog(this);
                dialog = progressDlg;
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_WAIT);
                        }
                    }});
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView tv;
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Without the flag the dialog is left as it is, so a stale dialog is not filled.
                if (showingTrackInfo && trackInfoView != null) {
                    tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        }
                        else {
                            // A missing or empty title shows the track_has_no_title text instead
                            // of a blank.
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // Restore the saved scroll position once the layout has been done
                            final ScrollView scrollView = 
                                    (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_WAIT:
                // Starts the fetch for pendingTrack. Since pendingTrack is saved and restored, a
                // wait dialog prepared again after recreation fetches the same item again.
                final AudioItem getTrackInfoItem = pendingTrack;
                if (getTrackInfoItem != null) {
                    // A live stream is queried as a stream through PlaybackListener, unless its
                    // uri equals lastBadHtml, in which case the info dialog is shown at once with
                    // empty info.
                    if (getTrackInfoItem.source.isLive()) {
                        if (isNewTrackInfo(getTrackInfoItem.uri)) {
                            pendingTrack = getTrackInfoItem;
                            Radio25449PlayerListener getTrackInfoListener = new Radio25449PlayerListener(this, getTrackInfoItem);
                            PlaybackListener statusTask = new PlaybackListener(getTrackInfoListener);
                            trackInfoTask = statusTask;
                            statusTask.execute(new String[]{getTrackInfoItem.uri});
                        }
                        else {
                            showTrackInfo(getTrackInfoItem, TrackInfo.empty());
                        }
                    }
                    else {
                        pendingTrack = getTrackInfoItem;
                        Radio25449MetadataListener getTrackInfoListener = new Radio25449MetadataListener(this, getTrackInfoItem);
                        // A file track is read from assets when isAsset says so, otherwise from
                        // its remote uri; both tasks report to the same metadata listener.
                        if (getTrackInfoItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(getTrackInfoListener);
                            trackInfoTask = assetTask;
                            try {  
                                String uri = getTrackInfoItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // The asset path joins the playlist folder and the uri with "/":
                                // folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or
                                // empty folder uses the uri alone.
                                String assetFilePath = folder != null && !"".equals(folder)
                                        ? folder + "/" + uri : uri;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFilePath)});
                            }
                            catch (IOException e) {  
                                e.printStackTrace();              
                                trackInfoTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Radio25449TrackInfoErrorRunnable(this, getTrackInfoItem));
                                }
                            }
                        }
                        else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(getTrackInfoListener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{getTrackInfoItem.uri});
                        }
                    }
                }
                else {
                    // With no item to fetch, a failure runnable is posted instead and the case is
                    // logged.
                    if (handler != null) {
                        handler.post(new Radio25449TrackInfoFailureRunnable(this));
                    }
                    Analytics.logMessage("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    /**
     * Ends a fetch and shows its result. The fetch fields are cleared at once, while the dialog
     * swap is posted to the main thread handler, so this may be called from a background callback.
     * showingTrackInfo is set before showDialog, because onPrepareDialog fills the dialog only
     * when it is true.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo results) {
        
        pendingTrack = null;
        trackInfoTask = null;
        
        if (handler != null) {
            Runnable postRunnable = new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_WAIT);
                    setTrackInfo(item, results);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    
                    // Logs whether the item's uri differs from lastBadHtml, using the same test
                    // that decided whether a stream query ran.
                    if (isNewTrackInfo(item.uri)) {
                        Analytics.logMessage("Radio", "Show Track Info", "Valid 7.html");
                    }
                    else {
                        Analytics.logMessage("Radio", "Show Track Info", "Invalid 7.html");
                    }
                }
            };
            handler.post(postRunnable);
        }
    }

    /**
     * Fills the dialog fields from the item and the fetch results. results is compared with
     * TrackInfo.empty() by reference; null or that empty value leave only the item title and
     * description and an empty stream section, which hides it.
     */
    private void setTrackInfo(AudioItem item, TrackInfo results) {
        if (results != null && results != TrackInfo.empty()) {
            String s = System.getProperty("line.separator");
            if (results.getSongTitle().length() > 0) {
                // The song title goes under the station title after two line separators: item
                // "Station" and song "Tune" give "Station", a blank line, then "Tune".
                trackInfoTitle = item.title + s + s + results.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            // The stream section is built one line per part: online or offline, current and unique
            // listeners, peak listeners, maximum listeners, then bitrate, all joined with the line
            // separator.
            trackInfoShoutcast = 
                    ((results.online != 0)? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline))
                    + s + getString(R.string.metadata_current_listeners,
                            results.currentListeners, results.uniqueListeners) + s
                    + getString(R.string.metadata_peak_listeners,
                            results.peakListeners) + s
                    + getString(R.string.metadata_max_listeners,
                            results.maxListeners) + s
                    + getString(R.string.metadata_bitrate,
                            results.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Builds the text to share for an item. The title is followed by whichever of artist, album
     * and year are non-empty, in brackets and separated by commas; a remote item also gets its
     * uri. For example title "Morning", no artist, album "Live" and year "1999" give "Morning
     * (Live, 1999)". The result is always wrapped in the listening_to string.
     */
    private String trackLabel(AudioItem item) {
        String label;
        if (item != null) {
            label = item.title;
            if (label != null && label.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = label + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        details = details + year;
                    }
                    label = details + ")";
                }
                if (item.isRemote()) {
                    if (label.length() > 0) {
                        label = label + " ";
                    }
                    label = label + item.uri;
                }
            }
            else {
                // Without a title the uri stands in, or an empty label when there is no uri
                // either.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    label = item.uri;
                }
                else {
                    label = "";
                }
            }
        }
        else {
            label = "";
        }
        return getString(R.string.listening_to, label);
    }

    /**
     * False for a null uri or one equal to lastBadHtml; that value is never compared with null
     * here, so a null lastBadHtml lets every non-null uri through.
     */
    private boolean isNewTrackInfo(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Asks the manager to load the saved playlist file; a saved copy older than maxAgeMillis is
     * not used. The outcome comes back through PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev130378.app158040.Radio25449.PlaylistManager.action.LOAD", null,
                this, Radio25449_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio25449_playlist.json");
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or an
     * outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Second step of the ringtone flow. The action is stored first, then the storage permission is
     * checked, where 0 is PackageManager.PERMISSION_GRANTED. If already granted, the sound is set
     * at once and the pending action cleared; otherwise the request code equals the action type,
     * so onRequestPermissionsResult knows which sound to set.
     */
    private void requestStoragePermission(int requestType, int listIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = listIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the system says a rationale is due, the user confirms first; OK then requests
            // the permission, while Cancel or dismissal drops the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio25449.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            }
        }
        else {
            switch (requestType) {
                case PERMISSION_REQUEST_SET_RINGTONE:
                    setRingtone(listIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_SET_NOTIFICATION:
                    setRingtone(listIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_SET_ALARM:
                    setRingtone(listIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * First step of the ringtone flow on devices that need it: after the user confirms, the system
     * write-settings screen for this package opens, and its result comes back to onActivityResult
     * under REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int requestType, int listIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = listIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:net.mivorio.dev130378.app158040"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dlg) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime grant for writing settings, so it counts as allowed.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        }
        else {
            // Clearing the field makes showRefreshProgress fall back to setting the flag while the
            // refresh item is absent.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The three-argument call passes the inflater and menu on to MivorioActivity.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Order comes from the playlist first, then from the service's playlist order, and is
     * SEQUENTIAL when neither exists.
     */
    private Playlist.PlaylistOrder currentShuffleMode() {
        Playlist.PlaylistOrder currentOrder = null;
        if (currentOrder == null) {
            if (playlist != null) {
                currentOrder = playlist.order;
            }
            else if (audioService != null) {
                currentOrder = audioService.getPlaylistOrder();
            }
            else {
                currentOrder = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return currentOrder;
    }

    /**
     * OFF when there is no playlist or its repeat mode is null.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        if (playlist != null && playlist.repeatMode != null) {
            return playlist.repeatMode;
        }
        return Playlist.RepeatMode.OFF;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean complete = false;
        
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                complete = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    complete = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    complete = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    complete = true;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshList can scroll back to
                // it once the expanded playlist arrives.
                savePreferences();
                expandPlaylist();
                Analytics.logEvent("Radio", "Refresh", "Radio25449");
                Analytics.logMessage("Radio", "Refresh", null);
                complete = true;
                break;
            case R.id.share:
                String listeningTo = "";
                // A service with a track supplies its now playing text, unless it is empty or the
                // no_track text, plus the uri of a remote item; otherwise the playlist's current
                // item is described through trackLabel.
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 
                            && !trackName.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, trackName);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = trackLabel(playlist.getCurrentItem());
                }
                // With nothing else to share, a line naming the theme is sent.
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, 
                            ThemeColors.getName(this, themeId));                            
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);

                complete = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(intent);
                }
                complete = true;
                break;
        }
        
        if (!complete) {
            complete = super.onOptionsItemSelected(item);
        }

        return complete;
    }
    
    /**
     * The playlist is handed to the manager through its static setCurrentPlaylist before the SAVE
     * intent, since the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev130378.app158040.Radio25449.PlaylistManager.action.SAVE", null,
                this, Radio25449_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio25449_playlist.json");
        Radio25449_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it. The builder's
     * playlist, carrying the cache key, order, repeat mode and class name, is handed over first,
     * while the arrays travel as resource ids in the intent. The spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev130378.app158040.Radio25449.PlaylistManager.action.EXPAND", 
                null, getApplicationContext(), Radio25449_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.cacheKey = STORAGE_KEY;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.order = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = getClass().getName();
        Radio25449_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio25449_track_files);
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio25449_track_titles);
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio25449_track_descriptions);
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio25449_track_types);
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio25449_playlist.json");
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshProgress();
    }
    
    /**
     * Starts the spinner on the refresh item, or remembers the request in startProgressWhenReady
     * until onCreateOptionsMenu has made the item.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, 
                    R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the pending flag as well, so a menu built later does not start a spinner for a
     * finished job.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;        
    }
    
    /**
     * The first call creates the adapter with this activity as its three listeners and gives it
     * the cache service; later calls only swap the playlist. It then scrolls to the row saved by
     * savePreferences, default 0.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(
                        this, this, this, playlist, R.layout.audio_list_row_radio25449));
                ((AudioListAdapter) recyclerView.getAdapter()).setCache(audioCacheService);
            }
            else {
                AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int listIndex = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending refresh starts track 0 when the service is stopped, or paused on a
            // different playlist; a paused service on this playlist is left alone.
            if (refreshPending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Sets the current index even when the track cannot be played yet, and starts playback only
     * when the adapter has an item at that index and the service is bound. trackTitleView is
     * cleared so updatePlaybackUi reads the new title again.
     */
    private void playTrack(int listIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(listIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(listIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev130378.app158040.extra.TRACK_INDEX", listIndex);
            startService(intent);
            trackTitleView = null;
            // If not yet bound, the same play intent is used to bind, and the connection callback
            // refreshes the controls; otherwise they are refreshed now.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (-1), together with the
     * playlist's playback state name and current index; commit writes synchronously.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == -1) first = 0;
    
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor prefsEditor = settings.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", first);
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
     * Refreshes title, time and buttons only when the service plays this playlist. The title is
     * reread only when trackTitleView is null, which playTrack and onStop bring about. While
     * playing it schedules progressUpdater, which then repeats once a second.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isServicePlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                // A position of -1 shows "0:00".
                if (position != -1) {
                    setTimeText(TimeFormat.format(position));
                }
                else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing and while the service
     * plays this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isServicePlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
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
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // Stopping restores the time text's visibility, so a blink stopped mid-cycle does not
        // leave it hidden.
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private static boolean isSeekBarEnabled() {
        return false;
    }

    private static boolean isTimeDisplayEnabled() {
        return true;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    /**
     * Returns false, so the setAutoPlay(isCacheStatusShown()) calls in audioConnection turn auto
     * play off.
     */
    private static boolean isCacheStatusShown() {
        return false;
    }

    /**
     * True only with a bound cache service, a non-empty uri and a file existing at the path the
     * cache service gives for it.
     */
    private boolean cachedFileExists(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getItemPath(uri)).exists();
    }

    // Brings the service's playlist in line with a newly loaded or expanded playlist
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // If the service already has a playlist that is not the same as this one but matches the
        // loaded one, the loaded list's current index is set from the service's: its own index
        // when that slot holds the playing item, otherwise the playing item's position in the
        // loaded list found by item, then by uri. If the lists do not match, nothing is attached.
        // The loaded list then takes the service's playback state and is attached to the service.
        if (audioService != null && loadedPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.sameAs((Object) playlist)) {
                    if (!serviceList.matches(loadedPlaylist)) {
                        return;
                    }
                    int matchIndex = serviceList.getCurrentIndex();
                    // Example: the service's index 3 holds the playing item, so the loaded list's
                    // current index becomes 3; if slot 3 holds another item and the playing item
                    // sits at 5 in the loaded list, 5 is used; if it is found nowhere, -1 fails
                    // isValidIndex and the index is left unchanged.
                    if (matchIndex == -1 || !AudioItem.areSame(
                            serviceList.getItem(matchIndex), audioService.getCurrentItem())) {
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            matchIndex = loadedPlaylist.indexOf(serviceTrack);
                            if (matchIndex == -1) {
                                matchIndex = loadedPlaylist.indexOfUri(serviceTrack.uri);
                            }
                        }
                        else {
                            matchIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(matchIndex)) {
                        loadedPlaylist.setCurrentIndex(matchIndex);
                    }
                }
                loadedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        streamMode = PodcastPreferences.getDefaultPlayMode(this);
        
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("net.mivorio.dev130378.app158040.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
            this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound while the screen shows; it loads the screen's cache index.
        bindService(new Intent("net.mivorio.dev130378.app158040.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only when its field is null; onStop unregisters it and sets
        // the field back to null, so start and stop pairs stay balanced.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev130378.app158040.AudioCache.broadcast.LOADED");
            filter.addAction("net.mivorio.dev130378.app158040.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("net.mivorio.dev130378.app158040.AudioCache.broadcast.DOWNLOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
        }

        IntentFilter intentFilter;

        if (audioServiceReceiver == null) {
            intentFilter = new IntentFilter("net.mivorio.dev130378.app158040.broadcast.STATE_CHANGED");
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
            intentFilter = new IntentFilter("net.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev130378.app158040.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            intentFilter = new IntentFilter(
                    "net.mivorio.dev130378.app158040.Radio25449.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "net.mivorio.dev130378.app158040.Radio25449.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "net.mivorio.dev130378.app158040.Radio25449.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "net.mivorio.dev130378.app158040.Radio25449.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev130378.app158040.Radio25449.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Reconciles the cache service's records with the playlist and the player off the main thread,
     * and redraws the list only when something changed. It keeps a reference to the activity and
     * reads its fields directly.
     */
    final class CacheSyncTask extends AsyncTask {
        
        private Radio25449 activity;
        
        CacheSyncTask(Radio25449 activity) {
            this.activity = activity;
        }

        @Override
        protected void onCancelled() {
        }

        // Checks the cache state of every playlist item; returns true if anything changed
        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed;
            // Needs both a playlist and a bound cache service; without them it reports no change.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();
                
                if (activity.audioService != null) {
                    boolean isThisPlaylist = activity.playlist.matches(
                            activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in for the
                    // current item, so no row counts as playing.
                    AudioItem item = isThisPlaylist
                        ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop also stops early once the task is cancelled, which startCacheSync
                    // does when a newer sync replaces this one.
                    for (int listIndex = 0; listIndex < count && !isCancelled(); listIndex++) {
                        AudioItem playlistItem = activity.playlist.getItem(listIndex);
                        if (playlistItem != null) {
                            String cacheUri = playlistItem.uri;
                            boolean isThisItem = playlistItem.isSameAs(item);
                            if (activity.audioCacheService.hasItem(cacheUri)) { 
                                CacheItem cacheItem = activity.audioCacheService.getItem(cacheUri);
                                // A record marked saved is unmarked when caching is off or its
                                // file is gone.
                                if (cacheItem.saved && !(cacheEnabled && activity.cachedFileExists(cacheUri))) {
                                    activity.audioCacheService.setItemSaved(cacheUri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheProgress = cacheItem.state;
                                // Queued items are downloaded only when auto download is on and
                                // the item is downloadable and not live; a row still marked
                                // playing or streaming that is not the current track is set to
                                // STOPPED.
                                if (downloadEnabled && cacheProgress == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.source.isLive()) {
                                        activity.audioCacheService.download(playlistItem.uri, false, false);
                                    }
                                }
                                else if ((cacheProgress == CacheItem.CacheState.PLAYING
                                        || cacheProgress == CacheItem.CacheState.STREAMING)
                                        && (!isThisPlaylist || !isThisItem)) {
                                    activity.audioCacheService.setItemStatus(
                                            cacheUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record then follows the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (isThisPlaylist && isThisItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(
                                                cacheUri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(
                                                cacheUri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(cacheUri,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player only the saved flag is checked.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int listIndex = 0; listIndex < count && !isCancelled(); listIndex++) {
                        AudioItem playlistItem = activity.playlist.getItem(listIndex);
                        if (playlistItem != null) {
                            String cacheUri = playlistItem.uri;
                            if (activity.audioCacheService.hasItem(cacheUri)
                                    && activity.audioCacheService.getItem(cacheUri).saved
                                    && !(cacheEnabled && activity.cachedFileExists(cacheUri))) {
                                activity.audioCacheService.setItemSaved(cacheUri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
                changed = false;
            }
            return new Boolean(changed);
        }
        
        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // Results of a cancelled task are dropped, so only the newest sync redraws the list.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True when both sides exist and the service's playlist matches this one; most playback
     * updates depend on it.
     */
    private boolean isServicePlayingPlaylist() {
        return (audioService != null) && (playlist != null)
                && playlist.matches(audioService.getPlaylist());
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("net.mivorio.dev130378.app158040.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist loadedPlaylist = null;
            boolean attach = false;
            PlaylistStatus status;
            
            if ("net.mivorio.dev130378.app158040.Radio25449.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Worked out against the old playlist before the swap: the service gets the new
                // list if it has no playlist or its list matches the one about to be replaced.
                attach = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.PlaylistOrder shuffleMode = currentShuffleMode();
                loadedPlaylist = Radio25449_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.order = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    // The loaded playlist is saved straight back, so the manager writes out the
                    // copy now in use.
                    savePlaylist();
                    if (attach) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isSeekBarEnabled();
                    isTimeDisplayEnabled();
                    updatePlaybackUi();
                    // A paused player on this playlist starts the time text blinking at once.
                    if (audioService != null && isServicePlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCacheStatusShown();
                }
            }
            else if ("net.mivorio.dev130378.app158040.Radio25449.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // With no usable saved copy, the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("net.mivorio.dev130378.app158040.Radio25449.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                attach = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.PlaylistOrder shuffleMode = currentShuffleMode();
                loadedPlaylist = Radio25449_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.order = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    if (attach) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheStatusShown();
                }
                // The spinner stops whether or not a playlist came back.
                hideRefreshProgress();
            }
            else if ("net.mivorio.dev130378.app158040.Radio25449.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            }
            else if ("net.mivorio.dev130378.app158040.Radio25449.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra holds a PlaylistStatus name; a name outside the enum makes
                // valueOf throw. Only ERROR_EXPANDING changes anything, by stopping the spinner.
                String response = intent.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS");
                if (response != null) {
                    status = PlaylistStatus.valueOf(response);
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

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String text;

            if (isServicePlayingPlaylist()) {
    
                if ("net.mivorio.dev130378.app158040.broadcast.STATE_CHANGED".equals(action)) {
                    AudioService.PlaybackState state;
                    String stateAction = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.STATE");
                    intent.getIntExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 0);
                    state = AudioService.PlaybackState.valueOf(stateAction);
                    // Preparing shows the pause button and a zeroed time; Stopped shows play,
                    // clears progress and blanks the title unless it reads no_track; Playing
                    // refreshes everything; Paused shows play and starts the blink.
                    switch (state) {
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
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            isSeekBarEnabled();
                            isTimeDisplayEnabled();
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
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
                    // The time text always follows the broadcast position; the seek bar follows it
                    // too when present.
                    int seekPosition;
                    if (seekBar != null) {
                        seekPosition = intent.getIntExtra("net.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormat.format(seekPosition));
                    }
                    else {
                        isTimeDisplayEnabled();
                        seekPosition = intent.getIntExtra("net.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormat.format(seekPosition));
                    }
                }
                else if ("net.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    isNowPlayingTextEnabled();
                    text = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track. A stopped player whose title is not no_track
                    // gets a blank title instead, the same rule as the Stopped state.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    }
                    else {
                        if (audioService != null
                                && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null 
                                && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                }
                else if ("net.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("net.mivorio.dev130378.app158040.broadcast.ERROR".equals(action)) {
                    // Error messages take the place of the title; a null message leaves it
                    // unchanged.
                    text = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.ERROR_MESSAGE");
                    if (text != null) {
                        setTrackTitle(text);
                    }
                }
            }
        }
    }
    
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            isTimeDisplayEnabled();
            updatePlaybackUi();
            if (audioService != null && isServicePlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheStatusShown());
                }
                else if (playlist.matches(serviceList)) {
                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheStatusShown());
                    isCacheStatusShown();
                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                isCacheStatusShown();
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.loadCache("Radio25449_cache.dat");
            isCacheStatusShown();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheBinder = null;
            isCacheStatusShown();
        }
    };

    // Toggles the elapsed time text on and off while playback is paused
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each tick shows or hides the time text and flips blinkOn, so two ticks make one
            // blink.
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    // Updates the playback position once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Updates the seek bar and time text, and reposts itself one second later only while
            // playing, so the updates stop by themselves when playback ends. The repost goes
            // through the seek bar when one exists and through the time view otherwise.
            if (audioService != null) {
                // The seek bar is looked up again after a restart, as the Stopped state does.
                if (seekBar == null) {
                    seekBar = (SeekBar)findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 is still passed to the seek bar, while the text shows
                    // "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    isTimeDisplayEnabled();
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormat.format(position));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isCacheStatusShown();
            // The rows show the cache state of their items, so each change of the cache redraws them.
            AudioListAdapter adapter = (recyclerView != null) ? (AudioListAdapter) recyclerView.getAdapter() : null;
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }
            String action = intent.getAction();
            // A loaded cache is reconciled with the playlist at once.
            if ("net.mivorio.dev130378.app158040.AudioCache.broadcast.LOADED".equals(action)) {
                startCacheSync();
            }
            else if ("net.mivorio.dev130378.app158040.AudioCache.broadcast.DOWNLOADED".equals(action)
                    && intent.getBooleanExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", false) && playlist != null) {
                // Download and play: the track plays once its download is done.
                int position = playlist.indexOfUri(intent.getStringExtra("net.mivorio.dev130378.app158040.extra.FROM_URI"));
                // A uri not found in the playlist gives -1 and nothing plays.
                if (position >= 0) {
                    playTrack(position);
                }
            }
        }
    }

    /**
     * Registered in onStart and unregistered in onStop; null while the screen is stopped.
     */
    private AudioCacheServiceReceiver cacheReceiver;

    /** Starts a cache sync in place of one that still runs. */
    private void startCacheSync() {
        // cancel(true) marks the old task cancelled, which ends its loop and makes it skip its
        // redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask(this);
        cacheSyncTask.execute();
    }

    /**
     * Sets the order on the screen's playlist and on the service's, which may be the same object,
     * then stores the order's name under PLAYLIST_MODE_KEY; 0 is Context.MODE_PRIVATE. A toast
     * appears only for non-empty text, so menu items pass null to stay silent.
     */
    private void setShuffleMode(Playlist.PlaylistOrder order, String toastString) {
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
        
        SharedPreferences settings = getSharedPreferences("net.mivorio.dev130378.app158040.AudioActivity", 0);
        if (settings != null) {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PLAYLIST_MODE_KEY, order.name());
                prefsEditor.commit();
            }
        }
        
        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * The service gets the mode through setRepeatMode, while the screen's playlist takes it as a
     * field, and the name is stored under REPEAT_MODE_KEY in the same preferences file as the
     * shuffle order.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastString) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences settings = getSharedPreferences("net.mivorio.dev130378.app158040.AudioActivity", 0);
        if (settings != null) {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(REPEAT_MODE_KEY, mode.name());
                prefsEditor.commit();
            }
        }
        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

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

    /**
     * True unless a TelephonyManager exists and reports PHONE_TYPE_NONE; with no manager available
     * the device counts as able to take a ringtone.
     */
    private boolean hasTelephony() {
        boolean canSetRingtone = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE); 
        if (tm != null) {
            int phone = tm.getPhoneType();
            if (phone == TelephonyManager.PHONE_TYPE_NONE) {
                canSetRingtone = false;
            }
        }
        return canSetRingtone;
    }

    /**
     * Final step of the ringtone flow. It needs mounted external storage, a playlist and a valid
     * index; live streams are refused, and so is a ringtone on a device without a phone radio.
     * Otherwise SetRingtoneService gets the item, the playlist folder and the sound type, and its
     * outcome is broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(int listIndex, int type) {
        String state = Environment.getExternalStorageState();
        
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(listIndex)) {
                    item = playlist.getItem(listIndex);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("net.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, 
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), 
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names the sound type for messages; any type other than the three RingtoneManager types
     * throws IllegalArgumentException, and the callers here pass only those three.
     */
    private String ringtoneTypeName(int type) {
        String name = "";

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio25449_PlaylistManager.getSavedStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24*60*60*1000);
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
    protected void onPause() {
        super.onPause();
        savePreferences();
        configRetained = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio25449_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }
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
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again and updatePlaybackUi
        // rereads the title.
        trackTitleView = null;
        seekBar = null;
        
        hideRefreshProgress();        
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }
}
