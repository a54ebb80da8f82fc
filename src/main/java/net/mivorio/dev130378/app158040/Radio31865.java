/*
 * Shows the radio playlist as a RecyclerView with play, pause and stop controls. It binds to
 * AudioService for playback and to AudioCacheService for each row's cache state, and it gets the
 * playlist from Radio31865_PlaylistManager through broadcasts. On creation the playlist is either
 * built straight from resource arrays or requested from the manager. PlaylistManagerReceiver then
 * installs it, syncServicePlaylist hands it to the service, and refreshList binds it to the
 * adapter. The playlist, audioService and cacheService fields are shared by the list, the
 * controls, the context menu, the receivers and CacheSyncTask. onStart binds the services and
 * registers every receiver, and onStop undoes both, so service-dependent code must handle a null
 * service.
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

public class Radio31865 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    /**
     * -1 means no theme chosen yet; onCreate replaces it with ThemeColors.getDefault, and the
     * share fallback text uses the theme's name.
     */
    int themeIndex = -1;
    private static boolean sFirstRun = true;

    /**
     * Static, so every instance of this screen shares one helper; isParentReachable asks it about
     * the "material" parent.
     */
    private static MivorioActivity.NavigationHelper sNavigation = new MivorioActivity.NavigationHelper();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Holds the request code (1 ringtone, 2 notification, 3 alarm) while the user passes through
     * the write-settings screen or the storage-permission prompt; -1 means nothing is pending, and
     * every outcome resets it.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Track index that goes with pendingPermissionRequest; it is read back in onActivityResult and
     * onRequestPermissionsResult, and -1 means none.
     */
    private int pendingItemIndex = -1;

    /**
     * The list this screen shows; it is null until built or loaded, and it is replaced by the
     * service's own instance in onServiceConnected when the two match.
     */
    private Playlist playlist;
    /**
     * Reassigned in onStart from PodcastPreferences.getDefaultPlayMode.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Kept so showToast reuses one Toast; a new message replaces the visible text instead of
     * queueing another toast.
     */
    private Toast toast = null;
    /**
     * Tint for the control icons and labels; setToolbarColors overwrites it from the theme or the
     * toolbar swatch.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects; gates
     * unbindService so it is not called without a binding.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so onStart does not bind a second time before the
     * connection callback arrives; onStop clears it together with serviceBound.
     */
    private boolean serviceBindRequested = false;
    /**
     * Taken from the binder's serviceRef; null before the first connection and after onDestroy, so
     * every use checks it.
     */
    private AudioService audioService;

    /**
     * The toolbar refresh item, or null when the menu is not built yet or refresh was removed;
     * showProgress and hideProgress swap its action view.
     */
    private MenuItem refreshItem;

    private CacheSession pendingSession;
    /**
     * Set when the cache connection completes; CacheSyncTask and the context-menu download actions
     * fall back to service intents when it is null.
     */
    private AudioCacheService cacheService;

    /**
     * Looked up lazily by setTrackTitle; onStop and playTrack null it so the next updateNowPlaying
     * looks it up again and rewrites the title.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Looked up lazily and nulled in onStop; progressUpdater and the Stopped state fetch it again.
     */
    private SeekBar seekBar;

    /**
     * These flags gate both adding the context-menu entries and acting on them, so turning one off
     * also ignores a stale menu selection.
     */
    private boolean allowRingtone = false;
    private boolean allowNotification = false;
    private boolean allowAlarm = false;
    private boolean allowShare = true;

    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar.
     */
    private boolean showShareAction = true;

    /**
     * Toggled on every blinker tick; when true the next tick shows the time text, when false it
     * hides it.
     */
    private boolean blinkOn = false;

    /**
     * True while the track-info dialog (id 2) is shown; saved in instance state so the dialog
     * content can be refilled after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track-info text; read from the live view in onSaveInstanceState and
     * reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * The item whose info is being fetched; saved as a parcelable, so a fetch cut short by
     * recreation makes onCreate load the playlist with a maximum age of zero.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared by showTrackInfo.
     */
    TrackInfoTask trackInfoTask;

    /**
     * These strings fill the sections of dialog 2; an empty or null string hides that section, and
     * all of them survive recreation through instance state.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * URI compared by isNewHtml; a live item with this URI skips the stream metadata fetch. It is
     * volatile so a value written on another thread is seen here.
     */
    volatile String lastBadHtml;

    /**
     * Created with the activity on the main thread, so work posted through it, such as the
     * track-info results, runs on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * The primary swatch colour last applied to the music-controls background.
     */
    private int toolbarColor;

    /**
     * Each receiver is registered in onStart when null and unregistered and nulled in onStop; null
     * means it is not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private Radio31865.CacheSyncTask syncTask;
    private AudioCacheServiceReceiver cacheReceiver;

    /** Starts a cache sync in place of one that still runs. */
    private void startCacheSync()
    {
        // Cancelling with interruption lets the old task leave its loops at the next isCancelled
        // check, and its onPostExecute then skips the redraw.
        if (syncTask != null)
        {
            syncTask.cancel(true);
        }
        syncTask = new CacheSyncTask();
        // Must be set before execute, because doInBackground reads the playlist and both services
        // through this reference.
        syncTask.activity = this;
        syncTask.execute();
    }

    /**
     * Last title passed to setTrackTitle, kept even when the view is missing; it is saved and
     * restored, and it is compared with the no_track string when playback stops.
     */
    private String statusText;

    /**
     * Display rotation at creation time.
     */
    private int lastRotation = -1;

    /**
     * Whether the resource arrays need expansion through the playlist manager; when true, onStop
     * saves the list and onRestart resyncs it.
     */
    private boolean playlistExpandable;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Request to start track 0 once both the playlist and the service are ready; it is consumed by
     * onServiceConnected or refreshList, and onCreate resets it to false.
     */
    private boolean pendingAutoPlay;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Whether the toolbar keeps the refresh item; restored from state and set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * Records a showProgress call made before the refresh item existed, so onCreateOptionsMenu can
     * start the spinner once the menu is built.
     */
    private boolean progressPending;

    /**
     * Inflated with dialog 2 and reused by onPrepareDialog and onSaveInstanceState to reach its
     * child views.
     */
    private View trackInfoView;

    /**
     * Runs repeatedly while playback is paused, so the time text flashes; stopBlinking halts it
     * and leaves the text visible.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            // The time view may not be looked up yet; without it the tick does nothing and blinkOn
            // keeps its value.
            if (timeCurrentView != null)
            {
                if (blinkOn)
                {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                // Flipping after each tick alternates shown and hidden, for example visible,
                // invisible, visible over three ticks.
                blinkOn = !blinkOn;
            }
        }
    });

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder)
        {
            // The binder carries a reference back to the service object, so calls go straight to
            // it without IPC.
            audioService = (AudioService)((ServiceBinder)rawBinder).serviceRef.get();
            serviceBound = true;

            // Refreshes title, time and buttons as soon as the service is known, since onStart ran
            // before the connection existed.
            updateNowPlaying();

            // A service already paused on this list resumes the flashing time text that the Paused
            // broadcast would have started.
            if ((audioService != null) && isPlayingThisPlaylist())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                }
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist srvPlaylist = audioService.getPlaylist();

                // When the service already holds a non-empty list that matches this one, the
                // screen adopts the service's instance, so the current index and state it shows
                // are the service's. A different non-empty list is left alone, so the service
                // keeps playing it.
                if ((srvPlaylist != null) && (srvPlaylist.size() != 0))
                {
                    if (playlist.matches(srvPlaylist))
                    {
                        playlist = srvPlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            // The adapter must point at the adopted instance too, or its rows
                            // would show the replaced list's current track.
                            adapter.setPlaylist(srvPlaylist);
                        }
                    }
                }
                else
                {
                    // A service with no list, or an empty one, is given this screen's playlist so
                    // the controls have something to play.
                    audioService.setPlaylist(playlist);

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                if (pendingAutoPlay)
                {
                    // Auto-play waits here when it was requested before the service was bound.
                    playTrack(0);

                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag changes; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Tells whether the service's playlist matches this screen's, by Playlist.matches and not by
     * play state; it returns false when either side is null.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean isPlayingThis = false;

        if ((audioService != null) && (playlist != null))
        {
            Playlist srvPlaylist = audioService.getPlaylist();

            isPlayingThis = playlist.matches(srvPlaylist);
        }

        return isPlayingThis;
    }

    /**
     * Shows exactly one of the play and pause buttons; pause shows only when the service reports
     * playing and its playlist is this screen's, so playback of another list shows play here.
     */
    private void updatePlayPauseButtons(boolean serviceIsPlaying)
    {
        boolean playing = false;

        if (serviceIsPlaying && isPlayingThisPlaylist())
        {
            playing = true;
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Called by the adapter when a row is tapped; a negative position, such as
     * RecyclerView.NO_POSITION, is ignored.
     */
    @Override
    public void onTrackPlay(int position)
    {
        if (position >= 0)
        {
            playTrack(position);

            Analytics.logEvent("Radio", "Play", "Radio31865");
        }
    }

    /**
     * Builds the long-press menu for one row. Each entry's item id is the row position and its
     * group id names the action, which is how onContextItemSelected recovers both.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position)
    {
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            AudioItem clickedItem = playlist.getItem(position);

            if (clickedItem != null) {
                // An item with a title gets its title as the header and a track-info entry; a null
                // item gets a generic header and no info entry.
                menu.setHeaderTitle(clickedItem.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone entry is offered only on devices with a phone radio, because
            // setRingtoneForItem refuses ringtones without one.
            if (allowRingtone && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (allowNotification) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (allowAlarm) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (allowShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches context-menu choices by group id, using the item id as the track index; an item
     * id of -1 is not from a track menu and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean selected = false;
        int trackIndex = item.getItemId();

        if (trackIndex != -1)
        {
            switch (item.getGroupId())
            {
                case 1:
                    // Setting a system sound takes two grants: write-settings first, checked here,
                    // then storage, checked inside requestAndSetRingtone.
                    if (allowRingtone)
                    {
                        if (canWriteSettings())
                        {
                            requestAndSetRingtone(1, trackIndex);
                        }
                        else
                        {
                            requestWriteSettings(1, trackIndex);
                        }
                    }

                    break;

                case 2:
                    if (allowNotification)
                    {
                        if (canWriteSettings())
                        {
                            requestAndSetRingtone(2, trackIndex);
                        }
                        else
                        {
                            requestWriteSettings(2, trackIndex);
                        }
                    }

                    break;

                case 3:
                    if (allowAlarm)
                    {
                        if (canWriteSettings())
                        {
                            requestAndSetRingtone(3, trackIndex);
                        }
                        else
                        {
                            requestWriteSettings(3, trackIndex);
                        }
                    }

                    break;

                case 4:
                    if (allowShare)
                    {
                        // The share text comes from describeItem, falling back to the theme's
                        // name; a null playlist or item shows an error toast and sends nothing.
                        Intent shareIntent = null;

                        if (playlist != null)
                        {
                            AudioItem track = playlist.getItem(trackIndex);

                            if (track != null) {
                                String messageText = describeItem(track);

                                if (messageText.length() == 0)
                                {
                                    messageText = getString(R.string.listening_to, ThemeColors.getName(this, themeIndex));
                                }

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, messageText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }

                    break;

                // Remembers the item and shows progress dialog 3; onPrepareDialog for that dialog
                // starts the actual fetch.
                case 6:
                {
                    if (playlist != null)
                    {
                        AudioItem infoItem = playlist.getItem(trackIndex);

                        if (infoItem != null)
                        {
                            infoItem.source.isLive();
                            pendingTrackItem = infoItem;
                            showDialog(3);
                        }
                    }

                    break;
                }

                // Download-and-play: it calls the bound cache service directly, or starts it with
                // a DOWNLOAD intent carrying autoplay true. AudioCacheServiceReceiver plays the
                // track when the DOWNLOADED broadcast with that flag arrives.
                case 11:
                {
                    AudioItem item1 = null;

                    if (playlist != null)
                    {
                        item1 = playlist.getItem(trackIndex);
                    }

                    // Live streams and items that are not downloadable are skipped, since they
                    // have no finite file to cache.
                    if ((item1 != null) && (item1.isDownloadable()) && (!item1.source.isLive()))
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(item1.uri, false, true);
                        }
                        else
                        {
                            Intent intent = new Intent("net.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", item1.uri);
                            intent.putExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", true);
                            startService(intent);
                        }

                        Analytics.logEvent("Radio", "Play", "Radio31865");
                    }

                    break;
                }

                // Download only: it follows the same path as the previous case but with autoplay
                // false, so nothing plays when the download ends.
                case 12:
                {
                    AudioItem item1 = null;

                    if (playlist != null)
                    {
                        item1 = playlist.getItem(trackIndex);
                    }

                    if ((item1 != null) && (item1.isDownloadable()) && (!item1.source.isLive()))
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(item1.uri, false, false);
                        }
                        else
                        {
                            Intent intent = new Intent("net.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", item1.uri);
                            intent.putExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }

                    break;
                }

                case 13:
                {
                    // Cancelling needs the bound cache service; with no binding the choice does
                    // nothing.
                    if ((playlist != null) && (cacheService != null))
                    {
                        AudioItem item2 = playlist.getItem(trackIndex);

                        if (item2 != null)
                        {
                            cacheService.cancelDownload(item2.uri);
                        }
                    }

                    break;
                }

                // Both play choices start the chosen row through playTrack.
                case 14:
                    playTrack(trackIndex);

                    Analytics.logEvent("Radio", "Play", "Radio31865");

                    break;

                case 15:
                    playTrack(trackIndex);

                    Analytics.logEvent("Radio", "Play", "Radio31865");

                    break;

                // Pauses only when the service plays this list and the chosen row is its current
                // track; a pause on any other row does nothing.
                case 16:
                {
                    boolean isPlaying = false;

                    if ((audioService != null) && (playlist != null))
                    {
                        if (playlist.matches(audioService.getPlaylist()))
                        {
                            if (playlist.isCurrentIndex(trackIndex))
                            {
                                isPlaying = true;
                            }
                        }
                    }

                    if (isPlaying)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getActionPause(), null, Radio31865.this, audioService.getClass());

                        startService(intent);
                    }

                    break;
                }

                // Stop follows the same rule as pause: only the service's current track of this
                // list can be stopped from its row.
                case 17:
                {
                    boolean isPlaying = false;

                    if ((audioService != null) && (playlist != null))
                    {
                        if (playlist.matches(audioService.getPlaylist()))
                        {
                            if (playlist.isCurrentIndex(trackIndex))
                            {
                                isPlaying = true;
                            }
                        }
                    }

                    if (isPlaying)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getActionStop(), null, Radio31865.this, audioService.getClass());

                        startService(intent);
                    }

                    break;
                }

                // Resets a track's progress. For the current track of the playing list the service
                // resets playback as well, and in both branches the cached progress is set to 0
                // when the cache is bound. The rows are then redrawn.
                case 18:
                {
                    boolean currentTrack = false;
                    boolean repaint = false;

                    if ((audioService != null) && (playlist != null))
                    {
                        if (playlist.matches(audioService.getPlaylist()))
                        {
                            if (playlist.isCurrentIndex(trackIndex))
                            {
                                currentTrack = true;
                            }
                        }

                        // currentTrack stays false when the service plays another list, so only
                        // the cache progress is cleared.
                        if (currentTrack)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            audioService.resetPlayback();
                            repaint = true;

                            if (cacheService != null)
                            {
                                cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                                repaint = true;
                            }
                        }
                        else
                        {
                            if (cacheService != null)
                            {
                                cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                                repaint = true;
                            }
                        }

                        if (repaint)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }

                // Deletes the cached copy through the bound cache service, or through a DELETE
                // intent when it is not bound.
                case 19:
                {
                    AudioItem deleteItem = null;

                    if (playlist != null)
                    {
                        deleteItem = playlist.getItem(trackIndex);
                    }

                    if (deleteItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteItem(deleteItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("net.mivorio.dev130378.app158040.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", deleteItem.uri);
                            startService(intent);
                        }
                    }

                    break;
                }

                default:
                    // Returns at once, so unknown groups skip the selected = true below and report
                    // the superclass's answer.
                    return super.onContextItemSelected(item);
            }

            selected = true;
        }
        else
        {
            selected = super.onContextItemSelected(item);
        }

        return selected;
    }

    /**
     * Stores the pending request, then asks the user to open the system write-settings screen. The
     * result comes back in onActivityResult with request code 50; refusing or cancelling the
     * dialog clears the pending fields.
     */
    private void requestWriteSettings(int requestCode, int trackIndex)
    {
        pendingPermissionRequest = requestCode;
        pendingItemIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open for this app, not
                                // for the list of all apps.
                                intent.setData(Uri.parse("package:net.mivorio.dev130378.app158040"));
                                startActivityForResult(intent, 50);

                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;

                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Builds an OK/Cancel dialog with one click listener for both buttons, so each listener
     * switches on the which argument. Back or an outside tap goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Sets a system sound once storage permission is held. Without it, the method shows a
     * rationale dialog or requests the permission, and onRequestPermissionsResult finishes the job
     * using the stored request code and index.
     */
    private void requestAndSetRingtone(int requestCode, int trackIndex)
    {
        pendingPermissionRequest = requestCode;
        pendingItemIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored request code doubles as the permission
                                        // request code, so the callback knows which sound type was
                                        // wanted.
                                        ActivityCompat.requestPermissions(Radio31865.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);

                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingItemIndex = -1;

                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // Request codes are not the RingtoneManager type values: 1 maps to TYPE_RINGTONE, 2 to
            // TYPE_NOTIFICATION and 3 to TYPE_ALARM, whose value is 4.
            switch (requestCode)
            {
                case 1:
                    setRingtoneForItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneForItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneForItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Cleared only after the synchronous path; the asynchronous paths clear the fields in
            // their callbacks.
            pendingPermissionRequest = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Before API 23 this permission is granted at install, so the check returns true there; from
     * 23 on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= 23)
        {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid and
     * the item is not live. Ringtones also need a phone radio. Then it hands the item, folder and
     * type to SetRingtoneService, and each failure shows a toast instead.
     */
    private void setRingtoneForItem(int trackIndex, int soundType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(trackIndex))
                {
                    audioItem = playlist.getItem(trackIndex);
                }

                if (audioItem != null)
                {
                    if (audioItem.source.isLive())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if ((!hasPhoneService()) && (soundType == RingtoneManager.TYPE_RINGTONE))
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("net.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("net.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("net.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_TYPE", soundType);

                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns false only when the telephony manager reports PHONE_TYPE_NONE; a missing manager
     * counts as having a phone.
     */
    private boolean hasPhoneService()
    {
        boolean hasPhone = true;

        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (manager != null)
        {
            int phoneType = manager.getPhoneType();

            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
            {
                hasPhone = false;
            }
        }

        return hasPhone;
    }

    /**
     * Maps the three RingtoneManager types to display names for error toasts; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType)
    {
        String name;

        switch (soundType)
        {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return name;
    }

    /**
     * Routes clicks from the transport buttons and the shuffle and repeat indicators by view id.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();

            if (viewId == R.id.play)
            {
                // Play needs a bound service. It hands over this playlist and starts at the
                // playlist's current index, or 0 when there is no playlist.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent startAudio = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                    int trackIndex = 0;

                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }

                    startAudio.putExtra("net.mivorio.dev130378.app158040.extra.TRACK_INDEX", trackIndex);
                    startAudio.putExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);

                    startService(startAudio);

                    Analytics.logEvent("Radio", "Play", "Radio31865");
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());

                    startService(pauseIntent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());

                    startService(stopIntent);
                }
            }
            else if (viewId == R.id.prev)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent prevIntent = new Intent(audioService.getActionRewind(), null, this, audioService.getClass());

                    startService(prevIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next)
            {
                // Next mirrors previous: a skip action for the service, or a manual local advance
                // when the service plays something else.
                if (isPlayingThisPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getActionSkip(), null, this, audioService.getClass());

                    startService(nextIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // Only SEQUENTIAL switches to SHUFFLE; any other order, including SHUFFLE,
                // switches back to SEQUENTIAL.
                if (getPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
                // repeat mode counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                if ((playlist != null) && (playlist.repeatMode != null))
                {
                    repeatMode = playlist.repeatMode;
                }

                switch (repeatMode)
                {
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
     * Applies the order to the screen's playlist and to the service's playlist, which may be the
     * same object, and then stores its name under PLAYLIST_MODE. A null or empty toast text makes
     * the change silent, which the options-menu path uses.
     */
    private void setPlaylistMode(Playlist.PlaylistOrder mode, String toastText)
    {
        if (playlist != null)
        {
            playlist.order = mode;
        }

        Playlist aPlaylist = null;

        if (audioService != null)
        {
            aPlaylist = audioService.getPlaylist();
        }

        if (aPlaylist != null)
        {
            aPlaylist.order = mode;
        }

        SharedPreferences sharedPreferences = getSharedPreferences("net.mivorio.dev130378.app158040.AudioActivity",
                MODE_PRIVATE);

        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE",mode.name());
                // commit writes synchronously, so the stored mode is on disk before the method
                // returns.
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0))
        {
            showToast(toastText);
        }
    }

    /**
     * Like setPlaylistMode, but it goes through the service's setRepeatMode and stores the name
     * under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        SharedPreferences sharedPreferences = getSharedPreferences("net.mivorio.dev130378.app158040.AudioActivity",
                Context.MODE_PRIVATE);

        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE",mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0))
        {
            showToast(toastText);
        }
    }

    /**
     * On return from the write-settings screen it checks the grant again. If granted and a sound
     * is still pending, it continues to the storage-permission step; otherwise it drops the
     * pending request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((pendingPermissionRequest != -1) && (pendingItemIndex != -1))
                {
                    requestAndSetRingtone(pendingPermissionRequest, pendingItemIndex);
                }
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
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
    protected void onUserLeaveHint()
    {

    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared navigation helper with the "material" key.
        return Radio31865.sNavigation.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Sets up controls, list and playlist. The order matters: the controls stub must be inflated
     * before the buttons are looked up, and the recycler must exist before refreshList binds an
     * adapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio31865_activity_title);

        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the id given in the inflated layout instead of replacing it.
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();

            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }

        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain this recycler; the calls that follow do not check for null.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1)
        {
            themeIndex = ThemeColors.getDefault(this);
        }

        boolean wasGettingTrackInfo = false;

        // Restores dialog and progress state; the values survive only a recreation, not a fresh
        // start.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackItem != null)
            {
                wasGettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear= savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
            {
                // Puts back the last title shown, since the service broadcast that set it will not
                // be repeated.
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingAutoPlay = false;

        // When the playlist manager is idle, an expandable list is loaded from the saved file; a
        // plain list is built synchronously from the resource arrays and bound at once.
        if (!Radio31865_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio31865_track_types,
                    R.array.Radio31865_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // 86400000 ms is 24 hours, the maximum age of the saved playlist file.
                long maxAgeMillis = 86400000L;

                // A recreation during track info asks for a maximum age of 0 instead.
                if (showingTrackInfo || wasGettingTrackInfo)
                {
                    maxAgeMillis = 0L;
                }

                loadPlaylist(maxAgeMillis);
            }
            else
            {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.cacheKey = "Radio31865/radio_playlist_158040_130378_31865";
                Playlist.PlaylistExpander loadedBuilder = builder.withResources(this, R.array.Radio31865_track_files,
                        R.array.Radio31865_track_titles,
                        R.array.Radio31865_track_descriptions,
                        R.array.Radio31865_track_types);
                loadedBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loadedBuilder.order = getPlaylistMode();
                loadedBuilder.repeatMode = Playlist.RepeatMode.OFF;
                loadedBuilder.className = getClass().getName();
                playlist = loadedBuilder.build();

                refreshList();
            }
        }
        else
        {
            // The manager is still working, so the result will arrive by broadcast. The flags are
            // computed only on a fresh start, because a recreation restored them, and a spinner
            // shows while expansion runs.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio31865_track_types,
                        R.array.Radio31865_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio31865_PlaylistManager.isExpanding(this))
            {
                showProgress();
            }
        }

        // Makes the hardware volume keys adjust music volume while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adViewLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.showContentAd(this, adViewLayout, AdConfig.Placement.CONTENT, false);

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks setToolbarColors to derive the tint from the theme until a swatch arrives.
        setToolbarColors(-1);
    }

    /**
     * Binds the playlist to the list, creating the adapter once and swapping its playlist on later
     * calls. It scrolls to the row saved by saveListPosition and, if auto-play is pending and the
     * service is bound, may start track 0.
     */
    private void refreshList()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                // The adapter gets the cache service here; when the cache is not bound yet,
                // AudioCacheServiceReceiver sets it on the next cache broadcast.
                recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_radio31865));
                ((AudioListAdapter)recyclerView.getAdapter()).setCache(cacheService);
            }
            else
            {
                AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            int listIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null)
            {
                listIndex = prefs.getInt("listIndex", 0);

                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (pendingAutoPlay)
            {
                if ((playlist != null) && (audioService != null))
                {
                    Playlist srvPlaylist = audioService.getPlaylist();
                    boolean isSame = playlist.matches(srvPlaylist);

                    // Track 0 starts only when the service is stopped, or paused on a different
                    // list, so playback already running on this list is not restarted.
                    if (audioService.isStopped() || (audioService.isPaused() && (!isSame)))
                    {
                        playTrack(0);
                    }

                    // Cleared only when the service was available; otherwise onServiceConnected
                    // consumes it later.
                    pendingAutoPlay = false;
                }
            }
        }
    }

    /**
     * The intent carries only the file name, so the playlist is handed over through the manager's
     * static slot before the service starts; PLAYLIST_SAVED reports completion.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("net.mivorio.dev130378.app158040.Radio31865.PlaylistManager.action.SAVE",
                null, this, Radio31865_PlaylistManager.class);

        saveIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME",
                "Radio31865_playlist.json");
        Radio31865_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Asks the manager to read the saved file if it is younger than the given age; PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED reports the outcome.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent loadIntent = new Intent("net.mivorio.dev130378.app158040.Radio31865.PlaylistManager.action.LOAD",
                null, this, Radio31865_PlaylistManager.class);

        loadIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME",
                "Radio31865_playlist.json");
        loadIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(loadIntent);
    }

    /**
     * Seeds the manager with an empty playlist carrying the cache key, order and repeat settings,
     * then passes the resource ids to expand from and asks for a save afterwards. The spinner runs
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("net.mivorio.dev130378.app158040.Radio31865.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio31865_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.cacheKey = "Radio31865/radio_playlist_158040_130378_31865";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.order = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = getClass().getName();

        Radio31865_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio31865_track_files);
        expandIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio31865_track_titles);
        expandIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio31865_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio31865_track_types);
        expandIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME",
                "Radio31865_playlist.json");
        expandIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        showProgress();
    }

    /**
     * Takes the order from the screen's playlist, then from the service, then falls back to
     * SEQUENTIAL.
     */
    private Playlist.PlaylistOrder getPlaylistMode()
    {
        Playlist.PlaylistOrder playlistOrder = null;

        if (playlistOrder == null)
        {
            if (playlist != null)
            {
                playlistOrder = playlist.order;
            }
            else if (audioService != null)
            {
                playlistOrder = audioService.getPlaylistOrder();
            }
            else
            {
                playlistOrder = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }

        return playlistOrder;
    }

    /**
     * Stores the first fully visible row, with NO_POSITION (-1) stored as 0, plus the playlist's
     * state and current index, in this activity's private preferences; refreshList reads listIndex
     * back.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates managed dialogs: 2 is the track-info view with an OK button, and 3 is the
     * indeterminate progress shown while info is fetched. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog dialog = null;

        switch (dialogId)
        {
            case 2:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Both OK and cancel clear the flag, so a later recreation does
                                // not reshow the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();

                break;
            }

            case 3:
            {
                ProgressDialog pdialog = new ProgressDialog(this);
                dialog = pdialog;

                pdialog.setMessage(getString(R.string.getting_track_info));

                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling acts only while a fetch exists; it stops the task and
                        // discards the managed dialog so its next showing starts fresh.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                break;
            }

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    /**
     * Runs on every showDialog, including the automatic reshow after recreation, so dialog 2 is
     * refilled from the fields here and dialog 3 starts its fetch here.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == 2)
        {
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView textView;

                textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (textView != null)
                {
                    // A missing title shows a placeholder instead of an empty line.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                    {
                        textView.setText(trackInfoTitle);
                    }
                    else
                    {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);

                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                // Each optional section (artist, album, year, stream details, description) shows
                // heading, divider and text only when its string is non-empty, and hides all three
                // otherwise.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);

                textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);

                textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);

                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);

                textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // Posting waits for layout; scrolling before the text is measured
                            // would have no content height to scroll into.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (dialogId == 3)
        {
            // Picks the fetch by item kind: a live stream reads stream metadata unless its URI is
            // the last bad one, an asset reads its file, and anything else is read remotely. Each
            // listener reports back through showTrackInfo.
            if (pendingTrackItem != null)
            {
                final AudioItem item = pendingTrackItem;

                if (item.source.isLive())
                {
                    if (isNewHtml(item.uri))
                    {
                        pendingTrackItem = item;

                        Radio31865PlayerListener listener = new Radio31865PlayerListener(this, item);

                        PlaybackListener metadataTask = new PlaybackListener(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[] {item.uri});
                    }
                    else
                    {
                        // A stream known to have bad metadata skips the fetch and shows the item's
                        // own title and description.
                        showTrackInfo(item, TrackInfo.empty());
                    }
                }
                else
                {
                    pendingTrackItem = item;

                    Radio31865MetadataListener listener = new Radio31865MetadataListener(this, item);

                    if (item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;

                        try
                        {
                            String assetPath = item.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            // A playlist folder prefixes the asset path, so a folder "radio" with
                            // uri "a.mp3" opens "radio/a.mp3"; a null or empty folder leaves the
                            // uri as it is.
                            if ((folder != null) && (!"".equals(folder)))
                            {
                                assetPath = folder + "/" + assetPath;
                            }

                            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
                        }
                        catch (IOException e)
                        {
                            // A missing asset throws here; the state is cleared and the error is
                            // reported through a posted runnable instead of during dialog
                            // preparation.
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null)
                            {
                                handler.post(new Radio31865TrackInfoErrorRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] {item.uri});
                    }
                }
            }
            else
            {
                // Without an item there is nothing to fetch, so a failure runnable is posted and
                // the case is logged.
                if (handler != null)
                {
                    handler.post(new Radio31865TrackInfoFailureRunnable(this));
                }

                Analytics.logMessage("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Can be called from a fetch's background thread, so it clears the fetch state at once and
     * does the UI work through the handler. That work closes the progress dialog, builds the
     * strings and opens dialog 2.
     */
    void showTrackInfo(AudioItem track, final TrackInfo info)
    {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            final AudioItem item = track;

            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    // TrackInfo.empty() is compared by reference; any other non-null info fills
                    // the stream section.
                    if ((info != null) && (info != TrackInfo.empty()))
                    {
                        String lineSeparator = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0)
                        {
                            // With item title "Radio One" and song title "Song", the title becomes
                            // "Radio One", two line separators, then "Song".
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        StringBuilder strBuilder = new StringBuilder();

                        // An online value of 0 reads as offline; any other value reads as online.
                        if (info.online == 0)
                        {
                            strBuilder.append(getString(R.string.metadata_status_offline));
                        }
                        else
                        {
                            strBuilder.append(getString(R.string.metadata_status_online));
                        }

                        strBuilder.append(lineSeparator);
                        strBuilder.append(getString(R.string.metadata_current_listeners,
                                info.currentListeners,
                                info.uniqueListeners));

                        strBuilder.append(lineSeparator);
                        strBuilder.append(getString(R.string.metadata_peak_listeners,
                                info.peakListeners));

                        strBuilder.append(lineSeparator);
                        strBuilder.append(getString(R.string.metadata_max_listeners,
                                info.maxListeners));

                        strBuilder.append(lineSeparator);
                        strBuilder.append(getString(R.string.metadata_bitrate,
                                info.bitrate));

                        trackInfoShoutcast = strBuilder.toString();
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream metadata carries no artist, album or year here, so those sections are
                    // hidden, and the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    if (isNewHtml(item.uri))
                    {
                        Analytics.logMessage("Radio", "Show Track Info", "Valid 7.html");
                    }
                    else
                    {
                        Analytics.logMessage("Radio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * True for any non-null URI other than the last recorded bad one; a null URI gives false.
     */
    private boolean isNewHtml(String lastUri)
    {
        boolean isNew = false;

        if ((lastUri != null) && (!lastUri.equals(lastBadHtml)))
        {
            isNew = true;
        }

        return isNew;
    }

    /**
     * Inflates the toolbar menu. The share item is forced into the toolbar (2 is
     * MenuItem.SHOW_AS_ACTION_ALWAYS), and refresh stays only while needRefreshAction holds. A
     * spinner requested earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(2);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressPending)
            {
                showProgress();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar actions; the result is true when handled here, and otherwise the
     * superclass's answer.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean selected = false;

        switch (item.getItemId())
        {
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());

                    startService(stopIntent);
                }

                selected = true;
                break;

            case R.id.refresh:
                // Stores the scroll position first, so the list returns to the same row after the
                // expanded playlist replaces it.
                saveListPosition();
                expandPlaylist();

                Analytics.logEvent("Radio", "Refresh", "Radio31865");
                Analytics.logMessage("Radio", "Refresh", null);

                selected = true;
                break;

            // The shuffle choices leave selected false, so the superclass is still asked after the
            // mode is set.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    selected = true;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    selected = true;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    selected = true;
                }

                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                selected = true;
                break;

            case R.id.share:
                String messageText = "";

                // Prefers the service's now-playing text unless it is the no_track string, adding
                // the stream URI for remote items. Without a service track it describes this
                // list's current item, and an empty result falls back to the theme name.
                if ((audioService != null) && (audioService.hasTrack()))
                {
                    String trackName = audioService.getNowPlayingText();

                    if ((trackName != null) && (trackName.length() > 0) && (!trackName.equals(getString(R.string.no_track))))
                    {
                        messageText = getString(R.string.listening_to, trackName);
                    }

                    AudioItem item1 = audioService.getCurrentItem();

                    if ((item1 != null) && (item1.isRemote()))
                    {
                        if (messageText.length() > 0)
                        {
                            messageText += " ";
                        }

                        messageText += item1.uri;
                    }
                }
                else
                {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    {
                        messageText = describeItem(playlist.getCurrentItem());
                    }
                }

                if (messageText.length() == 0)
                {
                    messageText = getString(R.string.listening_to, ThemeColors.getName(this, themeIndex));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, messageText);
                startActivity(shareIntent);

                selected = true;
        }

        return selected || super.onOptionsItemSelected(item);
    }

    /**
     * Builds "title (album, artist, year)" from the non-empty parts, adds the URI for remote
     * items, and uses the URI alone when there is no title. For example, title "Song", album "A",
     * year "1999" and no artist give "Song (A, 1999)"; the result is wrapped in the listening_to
     * string.
     */
    private String describeItem(AudioItem item)
    {
        String itemName = "";

        if (item != null)
        {
            String musicName = item.title;

            if ((musicName != null) && (musicName.length() > 0))
            {
                itemName = musicName;
                String albumName = item.album;
                String artistName = item.artist;
                String yearName = item.year;

                boolean haveAlbum = false;
                boolean haveArtist = false;
                boolean haveYear = false;

                if ((albumName != null) && (albumName.length() > 0))
                {
                    haveAlbum = true;
                }

                if ((artistName != null) && (artistName.length() > 0))
                {
                    haveArtist = true;
                }

                if ((yearName != null) && (yearName.length() > 0))
                {
                    haveYear = true;
                }

                if (haveAlbum || haveArtist || haveYear)
                {
                    itemName += " (";

                    if (haveAlbum)
                    {
                        itemName += albumName;

                        if (haveArtist)
                        {
                            itemName += ", " + artistName;
                        }

                        if (haveYear)
                        {
                            itemName += ", " + yearName;
                        }
                    }
                    else if (haveArtist)
                    {
                        itemName += artistName;

                        if (haveYear)
                        {
                            itemName += ", " + yearName;
                        }
                    }
                    else if (haveYear)
                    {
                        itemName += yearName;
                    }

                    itemName += ")";
                }

                if (item.isRemote())
                {
                    if (itemName.length() > 0)
                    {
                        itemName += " ";
                    }

                    itemName += item.uri;
                }
            }
            else
            {
                String url = item.uri;

                if ((url != null) && (url.length() > 0))
                {
                    itemName = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, itemName);
    }

    /**
     * Replaces the refresh icon with a spinner layout; before the menu exists it records the
     * request in progressPending instead.
     */
    private void showProgress()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }

    /**
     * Restores the refresh icon when the item exists and always drops any deferred request.
     */
    private void hideProgress()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, (View)null);
        }

        progressPending = false;
    }

    /**
     * Stops a running fetch so it cannot report into a destroyed activity, and drops the service
     * reference.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saved here because onPause is the last callback certain to run before the process may be
        // killed.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * After coming back to the foreground, an expandable list is resynced from the manager's last
     * status: EXPANDED re-expands, SAVED reloads with the 24-hour age, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.refresh();

            PlaylistStatus status = Radio31865_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Saves dialog state, fetch state and flags read back in onCreate. The scroll offset is read
     * from the live view only while the info dialog shows; otherwise it is not stored and onCreate
     * restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        IntentFilter filter;

        // Refreshed on each start, so a preference changed elsewhere applies when the screen
        // returns.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Binds the audio service once per start; the requested flag stops a second bind while the
        // first connection is still on its way.
        if ((!serviceBound) && (!serviceBindRequested))
        {
            serviceBindRequested = true;

            Intent intent = new Intent("net.mivorio.dev130378.app158040.audio.action.START", null, this,
                    AudioService.class);

            intent.putExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound while the screen shows; it loads the screen's cache index.
        bindService(new Intent("net.mivorio.dev130378.app158040.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // The audio receiver listens for state, now-playing text, position, track and error
        // broadcasts; its handlers act only while the service plays this list.
        if (audioServiceReceiver == null)
        {
            filter = new IntentFilter("net.mivorio.dev130378.app158040.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev130378.app158040.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            filter = new IntentFilter("net.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev130378.app158040.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            filter = new IntentFilter("net.mivorio.dev130378.app158040.Radio31865.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev130378.app158040.Radio31865.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev130378.app158040.Radio31865.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev130378.app158040.Radio31865.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev130378.app158040.Radio31865.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, filter);
            }
        }

        if (cacheReceiver == null)
        {
            filter = new IntentFilter("net.mivorio.dev130378.app158040.AudioCache.broadcast.LOADED");
            filter.addAction("net.mivorio.dev130378.app158040.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("net.mivorio.dev130378.app158040.AudioCache.broadcast.DOWNLOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
        }

        // When the connection already exists this updates the display at once; on a first start
        // audioService is still null and onServiceConnected does it.
        updateNowPlaying();
    }

    /**
     * Undoes onStart: it saves an expandable playlist unless the manager is already saving or
     * expanding, stops the cache sync, unbinds both services and unregisters every receiver.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && (!Radio31865_PlaylistManager.isSavingOrExpanding(this)))
        {
            savePlaylist();
        }

        if (syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound)
        {
            unbindService(audioConnection);
            // Cleared here because unbinding does not call onServiceDisconnected; that callback
            // comes only when the service is lost unexpectedly.
            serviceBound = false;
            serviceBindRequested = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;
        if (cacheReceiver != null)
        {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulling these forces fresh lookups after the next start, and a null title view lets
        // updateNowPlaying set the title again.
        trackTitleView = null;
        seekBar = null;

        hideProgress();
    }

    /**
     * Updates the controls only while the service plays this list. The title is written only when
     * the title view has not been looked up since the last reset; the time shows the position or
     * "0:00" for -1. Playback in progress starts the one-second progress updates.
     */
    private void updateNowPlaying()
    {
        if ((audioService != null) && (isPlayingThisPlaylist()))
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();

                if (position != -1)
                {
                    setTimeText(TimeFormat.format(position));
                }
                else
                {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    if (timeCurrentView != null)
                    {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else
            {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * statusText is stored before the view lookup, so the title survives in saved state even when
     * the view is absent.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Polls the service position every 1000 ms while it is playing and stops re-posting once it is
     * not. When a seek bar exists it is updated and carries the next post; otherwise the time text
     * does.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                // The seek bar is looked up again after a restart, as the Stopped state does.
                if (seekBar == null)
                {
                    seekBar = (SeekBar)findViewById(R.id.seekbar);
                }
                if (seekBar == null)
                {
                    int position = audioService.getPosition();

                    if (position != -1)
                    {
                        setTimeText(TimeFormat.format(position));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    int position = audioService.getPosition();

                    // A position of -1 goes to the seek bar unchanged, while the text shows "0:00"
                    // for it.
                    seekBar.setProgress(position);

                    if (position != -1)
                    {
                        setTimeText(TimeFormat.format(position));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void setTimeText(String value)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentView != null)
        {
            timeCurrentView.setText(value);
        }
    }

    /**
     * A primary colour of -1 means the swatch gave none, so the controls background keeps its
     * colour; the tint is recomputed either way.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor)
    {
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        setToolbarColors(secondaryColor);
    }

    /**
     * With -1 the tint is the contrast colour of the toolbar theme's primary; otherwise the given
     * colour is used. The secondary colour is then a contrast against both, and the play, pause,
     * stop, title and time views are tinted with the primary.
     */
    private void setToolbarColors(int secondaryColor)
    {
        if (secondaryColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0)
            {
                this.primaryColor = ThemeUtils.getContrastColor(ThemeUtils.getColorPrimary(this, toolbarTheme));
            }
        }
        else
        {
            primaryColor = secondaryColor;
        }

        this.secondaryColor = this.primaryColor;

        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0)
        {
            this.secondaryColor = ThemeUtils.getContrastColor(ThemeUtils.getColorPrimary(this, toolbarTheme), primaryColor);
        }

        ImageView iconView = (ImageView)findViewById(R.id.play);

        if (iconView != null)
        {
            iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView)findViewById(R.id.pause);

        if (iconView != null)
        {
            iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView labelView = (TextView)findViewById(R.id.track_title);

        if (labelView != null)
        {
            labelView.setTextColor(primaryColor);
        }

        labelView = (TextView)findViewById(R.id.time_current);

        if (labelView != null)
        {
            labelView.setTextColor(primaryColor);
        }

        iconView = (ImageView)findViewById(R.id.stop);

        if (iconView != null)
        {
            iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Finishes the storage request started by requestAndSetRingtone; codes 1 to 3 map to ringtone,
     * notification and alarm, and the pending fields are cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        switch (requestCode) {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The literal 1 is RingtoneManager.TYPE_RINGTONE.
                    setRingtoneForItem(pendingItemIndex, 1);
                }

                break;
            }

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    /**
     * Mirrors the service's broadcasts onto this screen's controls, ignoring all of them while the
     * service plays a different list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isPlayingThisPlaylist())
            {
                if ("net.mivorio.dev130378.app158040.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateName = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.STATE");
                    intent.getIntExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be a PlaybackState constant name; valueOf throws for
                    // null or an unknown name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                    switch (state)
                    {
                        case Playing:
                            // Playing refreshes everything and starts position polling through
                            // updateNowPlaying, then stops any pause blinking.
                            updateNowPlaying();
                            updatePlayPauseButtons(true);
                            stopBlinking();

                            break;

                        case Preparing:
                            // Preparing shows the new title and pause button and resets the bar
                            // and time to zero before any position arrives.
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            stopBlinking();

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            setTimeText("0:00");
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinker != null)
                            {
                                blinker.start();
                            }

                            break;

                        case Stopped:
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();

                            // The title is blanked on stop unless it already reads no_track, so
                            // that text stays visible.
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                            {
                                setTrackTitle("");
                            }

                            break;

                        default:
                            break;
                    }
                    // The current track's cache state follows the player.
                    startCacheSync();

                    // Rows show play state, so every state change redraws them.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("net.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED".equals(action))
                {
                    int seekPosition;

                    // The time text is updated even without a seek bar; only the bar update
                    // depends on it.
                    if (seekBar != null)
                    {
                        // The seek position is in the same unit TimeFormat.format expects,
                        // and defaults to 0.
                        seekPosition = intent.getIntExtra("net.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);

                        setTimeText(TimeFormat.format(seekPosition));
                    }
                    else
                    {
                        seekPosition = intent.getIntExtra("net.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormat.format(seekPosition));
                    }
                }
                else if ("net.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String npText = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.NOW_PLAYING_TEXT");

                    // An empty text shows no_track. Otherwise, while the service is stopped and a
                    // real title is shown, the new text becomes empty, so for example a late text
                    // broadcast after a stop does not bring a title back.
                    if ((npText == null) || (npText.length() == 0))
                    {
                        npText = getString(R.string.no_track);
                    }
                    else
                    {
                        if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped))
                        {
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                            {
                                npText = "";
                            }
                        }
                    }

                    setTrackTitle(npText);
                }
                else if ("net.mivorio.dev130378.app158040.broadcast.ERROR".equals(action))
                {
                    // Errors replace the title line; a broadcast without a message is ignored.
                    String errorText = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.ERROR_MESSAGE");

                    if (errorText != null)
                    {
                        setTrackTitle(errorText);
                    }
                }
            }
        }
    }

    // Stops the paused-state blinking and leaves the time text visible.
    private void stopBlinking()
    {
        // Both are required; without the time view the blinker keeps running.
        if ((blinker != null) && (timeCurrentView != null))
        {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder)
        {
            // The cached service reference lets the adapter and CacheSyncTask query cache state
            // directly.
            cacheService = (AudioCacheService)((ServiceBinder)rawBinder).serviceRef.get();
            cacheBound = true;

            // When the cache finishes loading, its LOADED broadcast triggers startCacheSync in
            // AudioCacheServiceReceiver.
            cacheService.queueFile("Radio31865_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            // cacheService keeps its last reference; only the flag and the pending session are
            // cleared.
            pendingSession = null;
        }
    };

    /**
     * True while the cache service connection is up; cleared in onStop because unbinding does not
     * call onServiceDisconnected.
     */
    private boolean cacheBound;

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The rows show the cache state of their items, so each change of the cache redraws them.
            AudioListAdapter adapter = (recyclerView != null) ? (AudioListAdapter)recyclerView.getAdapter() : null;
            if (adapter != null)
            {
                // Setting the cache on each broadcast covers an adapter created before the cache
                // service connected.
                adapter.setCache(cacheService);
            }
            String action = intent.getAction();
            // A freshly loaded cache needs its item states checked against this playlist and the
            // player.
            if ("net.mivorio.dev130378.app158040.AudioCache.broadcast.LOADED".equals(action))
            {
                startCacheSync();
            }
            else if ("net.mivorio.dev130378.app158040.AudioCache.broadcast.DOWNLOADED".equals(action)
                    && intent.getBooleanExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", false) && (playlist != null))
            {
                // Download and play: the track plays once its download is done.
                int position = playlist.indexOfUri(intent.getStringExtra("net.mivorio.dev130378.app158040.extra.FROM_URI"));
                // indexOfUri gives a negative value for a URI not in this list, such as a download
                // started from another screen, and nothing plays then.
                if (position >= 0)
                {
                    playTrack(position);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("net.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("net.mivorio.dev130378.app158040.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Ignores null or empty messages and reuses one Toast, so rapid changes replace the visible
     * text.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets the local current index first, then starts the row through the service when both the
     * adapter item and the service exist. Without the service, only the index changes.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = null;
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

        if (adapter != null)
        {
            item = (AudioItem)adapter.getItem(trackIndex);
        }

        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev130378.app158040.extra.TRACK_INDEX", trackIndex);

                startService(intent);
                // Forces updateNowPlaying to rewrite the title for the new track.
                trackTitleView = null;

                // If the connection was lost, the play intent is reused to bind again, and
                // onServiceConnected refreshes the display.
                if (!serviceBound)
                {
                    serviceBindRequested = true;

                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateNowPlaying();
                }
            }
        }
    }

    // Hands the loaded playlist to the service, keeping the service's current track when it plays the same list.
    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        if ((audioService != null) && (loadedPlaylist != null))
        {
            Playlist srvPlaylist = audioService.getPlaylist();

            if (srvPlaylist != null)
            {
                Playlist.prepare();

                // When the service's list is not the same as the loaded one, its current track is
                // carried over. If the lists do not match at all, the method returns and the
                // service keeps its other list.
                if (!srvPlaylist.sameAs((Object)playlist))
                {
                    if (!srvPlaylist.matches(loadedPlaylist))
                    {
                        return;
                    }

                    int srvIndex = srvPlaylist.getCurrentIndex();

                    // The service's index is trusted only while it still points at the service's
                    // current item; otherwise the item is searched for in the loaded list, first
                    // as an item, then by URI. For example, a current track that moved from row 2
                    // to row 5 is found at 5.
                    if ((srvIndex == -1) ||
                            (!AudioItem.areSame(srvPlaylist.getItem(srvIndex),
                                    audioService.getCurrentItem())))
                    {
                        AudioItem srvTrack = audioService.getCurrentItem();

                        srvIndex = -1;

                        if (srvTrack != null)
                        {
                            srvIndex = loadedPlaylist.indexOf(srvTrack);

                            if (srvIndex == -1)
                            {
                                srvIndex = loadedPlaylist.indexOfUri(srvTrack.uri);
                            }
                        }
                    }

                    // An index that was not found (-1) leaves the loaded list's current index as
                    // it was.
                    if (loadedPlaylist.isValidIndex(srvIndex))
                    {
                        loadedPlaylist.setCurrentIndex(srvIndex);
                    }
                }

                // The loaded list takes the service's state, so the rows show playing or paused
                // correctly.
                loadedPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Reconciles cache entries with files and with the player on a background thread, then redraws
     * the rows if anything changed. It reads the activity's fields directly through the activity
     * reference.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio31865 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;

            if ((activity.playlist != null) && (activity.cacheService != null))
            {
                // With caching turned off, keepSaved is false, so every saved entry fails the
                // check and is marked not saved.
                boolean keepSaved = CacheSettings.isCacheEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    Playlist servicePlaylist = activity.audioService.getPlaylist();
                    boolean isPlaying = activity.playlist.matches(servicePlaylist);
                    AudioItem track;

                    // When the service plays another list, a placeholder item stands in for the
                    // current one, so no row counts as now playing.
                    if (isPlaying)
                    {
                        track = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        track = AudioItem.empty();
                    }

                    int numTracks = activity.playlist.size();

                    // The loop also ends early on cancellation, so a newer sync does not race with
                    // this one for long.
                    for (int index = 0; (index < numTracks) && (!isCancelled()); ++index)
                    {
                        AudioItem item = activity.playlist.getItem(index);

                        if (item != null)
                        {
                            String trackKey = item.uri;
                            boolean isNowPlaying = item.isSameAs(track);

                            if (activity.cacheService.hasItem(trackKey))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(trackKey);

                                // A saved entry stays saved only while caching is on and its file
                                // exists at the cache path.
                                if (cacheItem.saved)
                                {
                                    boolean integrityOk = false;

                                    if ((keepSaved) && (activity.cacheService != null) &&
                                            (trackKey != null) && (trackKey.length() > 0))
                                    {
                                        File file = new File(activity.cacheService.getItemPath(trackKey));

                                        if (file.exists())
                                        {
                                            integrityOk = true;
                                        }
                                    }

                                    if (!integrityOk)
                                    {
                                        activity.cacheService.setItemSaved(trackKey, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued entries start downloading only with auto-download on, and
                                // only for downloadable, non-live items.
                                if ((downloadQueued) && (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable() && (!item.source.isLive()))
                                    {
                                        activity.cacheService.download(item.uri,
                                                false, false);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING))
                                {
                                    // A playing or streaming mark on any row other than the
                                    // service's current track of this list is reset to STOPPED.
                                    if ((!isPlaying) || (!isNowPlaying))
                                    {
                                        activity.cacheService.setItemStatus(trackKey,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track gets STREAMING or PLAYING while audio runs and
                            // PAUSED while paused; a stopped player leaves its state unchanged.
                            if (isPlaying && isNowPlaying)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setItemStatus(trackKey,
                                                CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(trackKey,
                                                CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemStatus(trackKey,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the saved-file check runs; play states are
                    // left alone.
                    int numTracks = activity.playlist.size();

                    for (int index = 0; (index < numTracks) && (!isCancelled()); ++index)
                    {
                        AudioItem item = activity.playlist.getItem(index);

                        if (item != null)
                        {
                            String trackKey = item.uri;

                            if (activity.cacheService.hasItem(trackKey))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(trackKey);

                                if (cacheItem.saved)
                                {
                                    boolean integrityOk = false;

                                    if ((keepSaved) && (activity.cacheService != null) &&
                                            (trackKey != null) && (trackKey.length() > 0))
                                    {
                                        File file = new File(activity.cacheService.getItemPath(trackKey));

                                        if (file.exists())
                                        {
                                            integrityOk = true;
                                        }
                                    }

                                    if (!integrityOk)
                                    {
                                        activity.cacheService.setItemSaved(trackKey, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                if (activity.playlist != null)
                {
                    AudioCacheService service = activity.cacheService;
                }
            }

            // Boxed as an Object because the task is a raw AsyncTask; onPostExecute casts it back.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;

            // A cancelled task skips the redraw, since a newer sync will redraw when it finishes.
            if ((!isCancelled()) && (changed))
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Receives playlist manager results: a loaded or expanded list is installed and handed to the
     * service, a missing file triggers an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("net.mivorio.dev130378.app158040.Radio31865.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean restartSetForPlaylist = false;

                if (audioService != null)
                {
                    Playlist serverPlaylist = audioService.getPlaylist();

                    // Computed before the playlist is replaced: a service with no list, or with
                    // the list being replaced, is given the new one below.
                    if ((serverPlaylist == null) || (serverPlaylist.matches(playlist)))
                    {
                        restartSetForPlaylist = true;
                    }
                }

                // Repeat is reset to OFF on each load, while the order is read before the
                // replacement, so the previous list's shuffle setting carries over.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder playlistOrder = getPlaylistMode();

                Playlist loadedPlaylist = Radio31865_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistOrder;

                    syncServicePlaylist(playlist);

                    refreshList();
                    // Writes the loaded list back through the manager, so the file matches what
                    // the screen now shows.
                    savePlaylist();

                    if (restartSetForPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // After a load the display and the pause blinking are brought up to date,
                    // because the service may already be playing this list.
                    updateNowPlaying();

                    if (audioService != null)
                    {
                        if (isPlayingThisPlaylist())
                        {
                            if (audioService.getState() == AudioService.PlaybackState.Paused)
                            {
                                if (blinker != null)
                                {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("net.mivorio.dev130378.app158040.Radio31865.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // If there was no playlist then expand it
                expandPlaylist();
            }
            else if ("net.mivorio.dev130378.app158040.Radio31865.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean restartSetForPlaylist = false;

                if (audioService != null)
                {
                    Playlist serverPlaylist = audioService.getPlaylist();

                    if ((serverPlaylist == null) || (serverPlaylist.matches(playlist)))
                    {
                        restartSetForPlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder playlistOrder = getPlaylistMode();

                Playlist loadedPlaylist = Radio31865_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistOrder;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (restartSetForPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Stops the spinner even when the manager returned no playlist.
                hideProgress();
            }
            else if ("net.mivorio.dev130378.app158040.Radio31865.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("net.mivorio.dev130378.app158040.Radio31865.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS");

                if (statusName != null)
                {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // needs handling, since it is the only error that leaves a spinner running.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
}
