/*
 * Drives a radio-style playlist screen. It builds or loads the playlist, binds to AudioService for
 * playback and to AudioCacheService for cached files, and keeps the list rows, title, time display
 * and play/pause buttons in step with both services. onStart registers four broadcast receivers
 * and onStop removes them; they carry events back from the player, the cache and
 * Radio5356_PlaylistManager, which loads, expands and saves the playlist as a JSON file. The
 * playlist field is shared with the service: on connect, load or expand, the activity either
 * adopts the service's instance or hands its own over, and most actions first call matches() so
 * they touch the service only when it holds this list. Setting a sound goes through write-settings
 * and storage permission steps, and track info is fetched by background tasks shown through
 * managed dialogs 3 (progress) and 2 (result).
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
import android.text.format.DateUtils;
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
 * The three interfaces are the entry points for user input: onClick for the player buttons,
 * onTrackPlay for a row tap and onCreateTrackMenu for a row's long-press menu. The adapter calls
 * the last two.
 */
public class Radio5356 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

  /**
   * Handles the cache broadcasts registered in onStart: LOADED, STATUS_CHANGE and DOWNLOADED.
   * Every broadcast first hands the adapter the current cache service. LOADED also reruns the
   * cache sync so the saved flags match the files on disk. DOWNLOADED carrying the autoplay extra
   * starts the downloaded track.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // The rows show the cache state of their items, so each change of the cache redraws them.
      AudioListAdapter adapter = (recyclerView != null) ? (AudioListAdapter) recyclerView.getAdapter() : null;
      if (adapter != null) {
        adapter.setCache(audioCacheService);
      }
      String action = intent.getAction();
      // LOADED means the cache index is available, so the sync can compare its entries with the
      // files on disk.
      if ("net.mivorio.dev130378.app158040.AudioCache.broadcast.LOADED".equals(action)) {
        startCacheSync();
      } else if ("net.mivorio.dev130378.app158040.AudioCache.broadcast.DOWNLOADED".equals(action)
              && intent.getBooleanExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", false) && playlist != null) {
        // Download and play: the track plays once its download is done.
        int position = playlist.indexOfUri(intent.getStringExtra("net.mivorio.dev130378.app158040.extra.FROM_URI"));
        // indexOfUri gives a negative index when the playlist no longer holds the downloaded uri,
        // and then nothing plays.
        if (position >= 0) {
          playTrack(position);
        }
      }
    }
  }

  /**
   * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts, registered in onStart and
   * unregistered in onStop.
   */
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
   * Turns player broadcasts into screen updates. The guard below drops every broadcast while the
   * service holds another playlist or is not bound yet, because a null audioService makes
   * isPlayingThisPlaylist false.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // If the broadcast is for any playlist other than this one, ignore it.
      if (!isPlayingThisPlaylist()) {
        return;
      }

      // STATE_CHANGED carries the state as a constant name. valueOf throws
      // IllegalArgumentException for a name that is no PlaybackState constant, and
      // NullPointerException when the extra is missing.
      if ("net.mivorio.dev130378.app158040.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.STATE");
                intent.getIntExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 0);
          AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
          switch (playbackState) {

            // Playing stops the blinker and forces the time view visible, because a blink tick may
            // have left it INVISIBLE while paused.
            case Playing:
              updateNowPlayingUi();
              updatePlayPauseButtons(true);
              if (progressBlinker != null && currentTimeView != null) {
                progressBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              break;

            // Preparing shows the service's now-playing text, switches the buttons to the playing
            // layout, and resets the seek bar and time to zero for the new track.
            case Preparing:
              if (audioService != null) {
                  setTrackTitle(audioService.getNowPlayingText());
              }
              updatePlayPauseButtons(true);
              if (progressBlinker != null && currentTimeView != null) {
                progressBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
              break;

            // Paused starts the blinker, which toggles the time view once per tick until another
            // state stops it.
            case Paused:
              updatePlayPauseButtons(false);
              if (progressBlinker != null) {
                progressBlinker.start();
              }
              break;

            // onStop nulls seekBar, so the Stopped branch looks it up again before resetting it to
            // zero.
            case Stopped:
              if (seekBar == null) {
                seekBar = (SeekBar) findViewById(R.id.seekbar);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
              updatePlayPauseButtons(false);
              // The time display stays at "0:00" while stopped. Only Paused blinks it.
              if (progressBlinker != null && currentTimeView != null) {
                progressBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              // Clear the title when the player is stopped, unless it already shows "no track".
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
              break;
          }
          // The current track's cache state follows the player.
          startCacheSync();
          // Notifying the whole adapter redraws every row, so the state change shows on the
          // current row.
          if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
      } else if ("net.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED".equals(action)) {
        // SEEK_POSITION defaults to 0 when it is missing. The same value drives both the seek bar
        // and the text from TimeFormat.format, so they stay in step; without a seek bar only the
        // text moves.
        if (seekBar != null) {
          int seekPosition = intent.getIntExtra("net.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTimeText(TimeFormat.format(seekPosition));
        } else {
          int seekPosition = intent.getIntExtra("net.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
          setCurrentTimeText(TimeFormat.format(seekPosition));
        }

      } else if ("net.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

        // A missing or empty text falls back to the no_track string.
        String nowPlayingText = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.NOW_PLAYING_TEXT");
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        } else {
          // While the player is stopped, no track name is shown.
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
            // The no_track placeholder stays as it is. Any other title is blanked, so a stopped
            // player shows no track name.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              nowPlayingText = "";
            }
          }
        }
        setTrackTitle(nowPlayingText);

      } else if ("net.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED".equals(action)) {

      } else if ("net.mivorio.dev130378.app158040.broadcast.ERROR".equals(action)) {
        // A broadcast without ERROR_MESSAGE leaves the current title unchanged.
        String errorMessage = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Reacts to the playlist manager. PLAYLIST_LOADED and PLAYLIST_EXPANDED both take the manager's
   * static current playlist, reapply the order and repeat mode, sync it with the service and
   * rebind the adapter. PLAYLIST_NOT_LOADED falls back to expanding the playlist. An
   * ERROR_EXPANDING status ends the refresh spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("net.mivorio.dev130378.app158040.Radio5356.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

          // playerShouldBeUpdated stays true only when the service is bound and holds no playlist
          // or one matching the current list. The check must run before playlist is replaced
          // below, because it compares against the old list.
          boolean playerShouldBeUpdated = true;
          if (audioService != null) {
            Playlist ps = audioService.getPlaylist();
            if (ps != null && !ps.matches(playlist) ) {

              playerShouldBeUpdated = false;
            }
          } else {
            playerShouldBeUpdated = false;
          }

          // Carry the current order and repeat settings over to the new playlist.
          Playlist.RepeatMode rm = getRepeatModeStatic();
          Playlist.PlaylistOrder pm = getPlaylistMode();

          // getCurrentPlaylist reads a static slot shared with the manager. A null result keeps
          // the old list, and nothing else in this branch runs.
          Playlist newPlaylist = Radio5356_PlaylistManager.getCurrentPlaylist();
          if (newPlaylist != null) {
            playlist = newPlaylist;

            playlist.repeatMode = rm;
            playlist.order = pm;

            // syncServicePlaylist runs before the adapter update, so the new list's current index
            // already points at the service's track when the rows are drawn.
            syncServicePlaylist(playlist);

            updatePlaylistAdapter();

            // Only the loaded branch writes the list back. The expanded branch below has no save
            // call, because expandPlaylist already sends SAVE_AFTER_EXPANDING true.
            savePlaylist();

            // If the service is playing this playlist, update it there, too.
            if (playerShouldBeUpdated) {
              // audioService is non-null here, because playerShouldBeUpdated is set false whenever
              // it is null.
              audioService.setPlaylist(playlist);
              audioService.playerType = 3;
            }

            updateNowPlayingUi();

            // A paused player keeps the time display blinking after the reload.
            if (audioService != null && isPlayingThisPlaylist()) {
              if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                  progressBlinker.start();
                }
              }
            }
          }


      } else if ("net.mivorio.dev130378.app158040.Radio5356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // If we get this message, go ahead and try to expand the playlist.
        expandPlaylist();

      } else if ("net.mivorio.dev130378.app158040.Radio5356.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

          // Same check as in the loaded branch, and for the same reason it runs before playlist is
          // replaced.
          boolean playerShouldBeUpdated = true;
          if (audioService != null) {
            Playlist ps = audioService.getPlaylist();
            if (ps != null && !ps.matches(playlist) ) {

              playerShouldBeUpdated = false;
            }
          } else {
            playerShouldBeUpdated = false;
          }

          // Carry the current order and repeat settings over to the new playlist.
          Playlist.RepeatMode rm = getRepeatModeStatic();
          Playlist.PlaylistOrder pm = getPlaylistMode();

          Playlist newPlaylist = Radio5356_PlaylistManager.getCurrentPlaylist();
          if (newPlaylist != null) {
            playlist = newPlaylist;

            playlist.repeatMode = rm;
            playlist.order = pm;

            syncServicePlaylist(playlist);

            updatePlaylistAdapter();

            // If the service is playing this playlist, update it there, too.
            if (playerShouldBeUpdated) {
              audioService.setPlaylist(playlist);
              audioService.playerType = 3;
            }
          }

          // This runs even when getCurrentPlaylist returned null, so every EXPANDED broadcast ends
          // the spinner.
          stopRefreshAnimation();

      } else if ("net.mivorio.dev130378.app158040.Radio5356.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

      } else if ("net.mivorio.dev130378.app158040.Radio5356.PlaylistManager.broadcast.ERROR".equals(action)) {

        // valueOf throws when STATUS names no PlaylistStatus constant. Of the statuses, only
        // ERROR_EXPANDING changes anything here.
        String status = intent.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS");
        if (status != null) {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

          switch (playlistStatus) {

            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
          }
        }
      }
    }
  }

  private static boolean sIsActive = true;

  @Override
  protected void onToolbarSwatchReady(int primaryColor, int backColor) {
    // -1 means the swatch has no primary colour, and the controls then keep their background.
    // backColor passes through unchanged, and applyThemeColor treats -1 there as "derive from the
    // toolbar theme".
    if (primaryColor != -1) {

      toolbarColor = primaryColor;

      LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
      if (ll != null) {
        ll.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColor(backColor);
  }

  /**
   * Stays -1 until onCreate fills it from ThemeColors.getDefault. The share actions use its name
   * as fallback text.
   */
  int themeColor = -1;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private TextView currentTimeView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * Copy of the title text, kept even when the view is missing. onSaveInstanceState stores it, and
   * the player receivers compare it with no_track.
   */
  private String statusText;


  /**
   * The list shown by the recycler. The service connection may replace it with the service's own
   * instance, so changing it can change what the service plays.
   */
  private Playlist playlist;
  private SeekBar seekBar;
  private View trackInfoView;
  private MenuItem refreshMenuItem;
  /**
   * True for an expandable playlist. onCreateOptionsMenu keeps the refresh item only then, and the
   * flag survives recreation through the saved state.
   */
  private boolean needRefreshAction;
  private boolean retainingInstance;
  private boolean playlistExpandable;
  private boolean needsPlaylistRefresh;
  /**
   * Set when the spinner is requested before the options menu exists. onCreateOptionsMenu starts
   * the spinner once refreshMenuItem is found. Saved across recreation.
   */
  private boolean progressPending;
  /**
   * serviceBinding blocks a second bind from onStart while one is in progress. onStop clears both
   * flags when it unbinds.
   */
  private boolean serviceBound;
  private boolean serviceBinding;
  private boolean cacheBound;
  private boolean ringtoneAllowed;
  private boolean notificationAllowed;
  private boolean alarmAllowed;
  private boolean shareAllowed = true;
  private boolean shareMenuVisible = true;
  /**
   * Flipped on each blinker tick. true means the next tick makes the time view visible.
   */
  private boolean blinkOn;
  private int currentColor = -536870913;
  private int themedColor = -536870913;

  private int lastRotation = -1;
  /**
   * showToast reuses one Toast and replaces its text for each message.
   */
  private Toast toast;
  private AudioService audioService;
  private AudioCacheService audioCacheService;

  private TextView trackTitleView;

  private SetRingtoneReceiver ringtoneReceiver;
  private AudioServiceReceiver audioServiceReceiver;
  private AudioCacheServiceReceiver cacheReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  private static NavigationHelper sParentChecker = new NavigationHelper();

  boolean showingTrackInfo;

  /**
   * Background fetch for the info dialog. The progress dialog's cancel listener and onDestroy
   * cancel it, and showTrackInfo clears it when the result arrives.
   */
  TrackInfoTask trackInfoTask;
  /**
   * isNewTrackInfo treats a uri equal to this value as not new. The value is saved and restored
   * with the instance state.
   */
  volatile String lastBadHtml;
  int trackInfoScrollY;
  String trackInfoTitle;

  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  /**
   * The item whose info is requested. onPrepareDialog for dialog 3 reads it, and
   * onSaveInstanceState parcels it so a request can resume after recreation.
   */
  AudioItem pendingTrackItem;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * These hold the sound request (1 ringtone, 2 notification, 3 alarm) and its track index across
   * the permission round trips. -1 means none is pending, and every exit path of the request chain
   * resets both.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;

  /**
   * Reconciles the cache database with the files on disk and with the player state off the main
   * thread, then redraws the list if any entry changed. It reads the activity's fields through
   * activity, which startCacheSync sets before calling execute.
   */
  final class CacheSyncTask extends AsyncTask {

    Radio5356 activity;

    @Override
    protected final Object doInBackground(Object[] params) {

      boolean changed = false;

      // Without a playlist or a bound cache service the task does no work and reports false.
      if (activity.playlist != null && activity.audioCacheService != null) {

        boolean useCache = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

        if (activity.audioService != null) {
          // When the service plays another playlist, the current item is AudioItem.empty(), so
          // isSameAs marks no row as current.
          boolean playingThisList = activity.playlist.matches(activity.audioService.getPlaylist());
          AudioItem plistItem = (playingThisList) ? activity.audioService.getCurrentItem() : AudioItem.empty();

          int count = activity.playlist.size();
          // isCancelled is checked on every step, so a sync replaced by startCacheSync stops early
          // instead of finishing its pass.
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem plItem = activity.playlist.getItem(i);
            if (plItem == null) {
              continue;
            }
            String fileName = plItem.uri;
            boolean isCurrentItem = plItem.isSameAs(plistItem);

            // See if the current playlist item is in the cache database
            if (activity.audioCacheService.hasItem(fileName)) {
              CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
              // A saved item whose file is missing is marked as not saved.
              if (cacheItem.saved && !(useCache && activity.cachedFileExists(fileName))) {
                activity.audioCacheService.setItemSaved(fileName, false);
                changed = true;
              }
              CacheItem.CacheState cacheState = cacheItem.state;
              // With auto-download on, QUEUED items start downloading unless they are not
              // downloadable or come from a live source. The third download argument is false
              // here, while the download-and-play menu action passes true.
              if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                if (plItem.isDownloadable() && !plItem.source.isLive()) {
                  activity.audioCacheService.download(plItem.uri, false, false);
                }
              } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem
                      .CacheState.STREAMING) && (!playingThisList || !isCurrentItem)) {
                // A row still marked PLAYING or STREAMING that is not the service's current item
                // of this list is reset to STOPPED, so at most one row shows as active.
                activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState
                        .STOPPED);
                changed = true;
              }
            }
            // The current row then gets STREAMING, PLAYING or PAUSED from the live player. A
            // stopped player leaves its status untouched.
            if (playingThisList && isCurrentItem) {

              if (activity.audioService.isPlaying()) {

                if (activity.audioService.isStreaming()) {
                  activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState
                          .STREAMING);
                  changed = true;
                } else {
                  activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState
                          .PLAYING);
                  changed = true;
                }
              } else if (activity.audioService.isPaused()) {
                activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState
                        .PAUSED);
                changed = true;
              }
            }
          }
        } else {
          // With the player unbound, only the saved flags are checked against the files. Play
          // statuses are left as they are.
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem plItem = activity.playlist.getItem(i);
            if (plItem != null) {
              String fileName = plItem.uri;
              if (activity.audioCacheService.hasItem(fileName)
                      && activity.audioCacheService.getItem(fileName).saved
                      && !(useCache && activity.cachedFileExists(fileName))) {
                activity.audioCacheService.setItemSaved(fileName, false);
                changed = true;
              }
            }
          }
        }
      }

      // The boxed result is unboxed in onPostExecute. true means at least one cache entry was
      // rewritten.
      return new Boolean(changed);
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean)result;
      if (!isCancelled()) {
        // The list redraws only when some entry changed, so most syncs cause no full notify.
        if (changed) {
          if (activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }
    }

    @Override
    protected final void onCancelled() {

    }
  }

  private CacheSyncTask cacheTask;

  /** Starts a cache sync in place of one that still runs. */
  private void startCacheSync() {
    // cancel(true) interrupts the previous task, and its loop stops at the next isCancelled check.
    // A fresh task is needed each time because an AsyncTask can execute only once.
    if (cacheTask != null) {
      cacheTask.cancel(true);
    }
    cacheTask = new CacheSyncTask();
    cacheTask.activity = this;
    cacheTask.execute();
  }

  /**
   * Returns true only when the cache service is bound, the name is non-empty and the path from
   * getItemPath exists on disk. An unbound service therefore counts as a missing file.
   */
  private boolean cachedFileExists(String fileName) {
    return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getItemPath(fileName)).exists();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Code 50 comes from requestWriteSettingsPermission. If the settings permission is now
    // granted, a pending sound request moves on to the storage step. Otherwise the request is
    // dropped.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          requestStoragePermission(pendingRequestCode, pendingTrackIndex);
        }
      } else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  private ServiceConnection playerConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // audioService is read from the binder's serviceRef. The null checks below still guard every
      // use.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;

      // Set current player status, if any
      updateNowPlayingUi();
      if (audioService != null && isPlayingThisPlaylist()) {
        if (audioService.getState() == AudioService.PlaybackState.Paused) {
          if (progressBlinker != null) {
            progressBlinker.start();
          }
        }
      }

      // A non-empty service playlist is adopted only when it matches ours, so playback of a
      // different list is not replaced. An empty or missing service playlist receives ours
      // instead.
      if (playlist != null && audioService != null) {

        Playlist svcPlaylist = audioService.getPlaylist();

        // Adopting the service's instance keeps one shared object, so index changes made on either
        // side show on both.
        if (svcPlaylist != null && svcPlaylist.size() != 0) {
          if (playlist.matches(svcPlaylist)) {
            // If the service already has our current playlist, set our copy to the service's.
            playlist = svcPlaylist;
            // Make sure we have the playlist type set properly.
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(svcPlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          // Make sure we have the playlist type set properly.
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }
        if (needsPlaylistRefresh) {
          playTrack(0);
          needsPlaylistRefresh = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;
      // Names this screen's cache data file to the cache service once the binding is up.
      audioCacheService.queueFile("Radio5356_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      // pendingHelper is cleared with the connection because it belongs to the bound cache
      // service.
      pendingHelper = null;
    }
  };


  /**
   * Each tick flips the time view between visible and invisible. The Playing, Preparing and
   * Stopped states stop the blinker and force the view visible, so it is not left hidden.
   */
  private Blinker progressBlinker = new Blinker(new Runnable() {
    @Override
    public void run() {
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
   * Second step of a sound request. If WRITE_EXTERNAL_STORAGE is already granted, setItemAsSound
   * runs at once and the pending values are cleared. Otherwise the system is asked, with a confirm
   * dialog first when a rationale should be shown, and onRequestPermissionsResult finishes the
   * request.
   */
  private void requestStoragePermission(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                      case DialogInterface.BUTTON_POSITIVE:
                        // pendingRequestCode equals the requestCode stored at the top of this
                        // method.
                        ActivityCompat.requestPermissions(Radio5356.this, new String[]{Manifest
                                .permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                        break;
                      // The negative button, any other button and a cancelled dialog all drop the
                      // pending request.
                      case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                      default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                  }
                }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
      } else {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission
                .WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    } else {
      // Codes 1, 2 and 3 map to ringtone, notification and alarm. Any other code sets nothing but
      // still clears the pending values.
      switch (requestCode) {
        case 2:
          setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case 3:
          setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
          break;

        case 1:
          setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Main-thread handler. showTrackInfo and the info error paths post their UI work through it.
   */
  private Handler handler = new Handler();
  /**
   * Polls the service position once a second while it plays. It reposts itself only while
   * isPlaying is true, so the loop ends on pause or stop, and a later start from
   * updateNowPlayingUi begins it again. A position of -1 shows 0:00.
   */
  private Runnable positionUpdater = new Runnable() {

    @Override
    public void run() {
      if (audioService != null) {

        // The seek bar is looked up again after a restart, as the Stopped state does.
        if (seekBar == null) {
          seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
          int pos = audioService.getPosition();
          if (pos != -1) {
            seekBar.setProgress(pos);
            setCurrentTimeText(TimeFormat.format(pos));
          } else {
            // -1 goes to setProgress unchanged, and the seek bar clamps it to its minimum; the
            // text shows 0:00.
            seekBar.setProgress(pos);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(positionUpdater, 1000);
          }
        } else {
          int pos = audioService.getPosition();
          if (pos != -1) {
            setCurrentTimeText(TimeFormat.format(pos));
          } else {
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            currentTimeView.postDelayed(positionUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * First step when the app may not write system settings. After a confirm dialog it opens the
   * system settings page for this package with request code 50, and onActivityResult continues the
   * request from there.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;

    showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // ACTION_MANAGE_WRITE_SETTINGS needs the package: uri to open this app's own
                    // permission page.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:net.mivorio.dev130378.app158040"));
                    Radio5356.this.startActivityForResult(intent, 50);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                  default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  /**
   * Before API 23 (M) there is no runtime check for writing settings, so the method returns true.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Final step of a sound request. It checks that external storage is mounted, the index is valid,
   * the item is not a live stream and, for a ringtone, that the device has telephony. It then
   * passes the item, the playlist folder and the RingtoneManager type to SetRingtoneService. Each
   * failed check shows a long toast instead.
   */
  private void setItemAsSound(int trackIndex, int ringtoneType) {

    boolean externalStorageMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    if (externalStorageMounted) {

      AudioItem item = null;
      if (playlist != null) {

        if (playlist.isValidIndex(trackIndex)) {
          item = playlist.getItem(trackIndex);
        }
        if (item != null) {

          if (item.source.isLive()) {

            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getSoundTypeName
                            (ringtoneType)), Toast.LENGTH_LONG).show();

          } else {

            // Notification and alarm sounds skip the telephony check; only ringtones need a phone.
            if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {

              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                      Toast.LENGTH_LONG).show();

            } else {

              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("net.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("net.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("net.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(intent);
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this,
              getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
              Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Any type other than alarm, notification or ringtone throws IllegalArgumentException. The
   * callers in this class pass only those three.
   */
  private String getSoundTypeName(int ringtoneType) {
    switch (ringtoneType) {
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);

      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);

      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);

      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
  }
  /**
   * Builds the value inserted into listening_to. With a title, the non-empty artist, album and
   * year follow in parentheses, separated by commas. Example: title "T", artist "A", no album,
   * year "Y" gives "T (A, Y)". Remote items then get a space and their uri. Without a title only
   * the uri is used, and a null item gives an empty value.
   */
  private String buildNowPlayingText(AudioItem item) {

    String nowPlayingText = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);
        boolean hasOneOrMore = (hasArtist || hasAlbum || hasYear);
        nowPlayingText = title;
        if (hasOneOrMore) {
          nowPlayingText += " ";
          nowPlayingText += "(";
          if (hasArtist) {
            nowPlayingText += artist;
            if (hasAlbum) {
              nowPlayingText += ", " + album;
            }
            if (hasYear) {
              nowPlayingText += ", " + year;
            }
          } else if (hasAlbum) {
            nowPlayingText += album;
            if (hasYear) {
              nowPlayingText += ", " + year;
            }
          } else if (hasYear) {
            nowPlayingText += year;
          }
          nowPlayingText += ")";
        }
        if (item.isRemote()) {
          if (nowPlayingText.length() > 0) {
            nowPlayingText += " ";
          }
          nowPlayingText += item.uri;
        }
      } else {
        if (item.uri != null && item.uri.length() > 0) {
          nowPlayingText += item.uri;
        }
      }
    }

    String mask = getString(R.string.listening_to);
    return String.format(mask, nowPlayingText);
  }

  /**
   * One listener serves both buttons and tells them apart by its which argument. The cancel
   * listener covers dismissal without a button.
   */
  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener onClickListener,
                                 DialogInterface.OnCancelListener onCancelListener) {
    AlertDialog dialog = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create();
    dialog.show();
  }

  /**
   * Called with the result of a track info fetch. It clears the task and the pending item, then on
   * the main thread removes progress dialog 3, fills the trackInfo fields and shows dialog 2,
   * whose onPrepareDialog copies them into the view. A null or empty info shows only the item
   * title and no stream block.
   */
  void showTrackInfo(final AudioItem item, final TrackInfo info) {
    trackInfoTask = null;
    pendingTrackItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          if (info == null || info == TrackInfo.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          } else {
            String lineSep = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
              trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }
            // online != 0 picks the online label. Listener counts, peak, maximum and bitrate
            // follow, each on its own line joined by the platform line separator.
            String status = (info.online != 0) ?
                    getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline);
            String listenerInfo = getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners);
            trackInfoShoutcast = status + lineSep +
                    listenerInfo + lineSep +
                    getString(R.string.metadata_peak_listeners,
                            info.peakListeners) + lineSep +
                    getString(R.string.metadata_max_listeners,
                            info.maxListeners) + lineSep +
                    getString(R.string.metadata_bitrate,
                            info.bitrate);
          }
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);

          // Log the analytics
          if (isNewTrackInfo(item.uri)) {
            Analytics.logMessage("Radio", "Show Track Info", "Valid 7.html");
          } else {
            Analytics.logMessage("Radio", "Show Track Info", "Invalid 7.html");
          }
        }
      });
    }
  }

  /**
   * Shows exactly one of the play and pause buttons. A playing state reported while the service
   * holds another playlist is treated as not playing, so this screen then shows play.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {

    // Radio mode accepts only actual playing messages
    if (isPlaying) {
      if (!isPlayingThisPlaylist()) {
        isPlaying = false;
      }
    }

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * A null uri is never new. Any other uri is new unless it equals lastBadHtml, which also covers
   * a null lastBadHtml.
   */
  private boolean isNewTrackInfo(String itemUrl) {
    if (itemUrl != null && !itemUrl.equals(lastBadHtml)) {
      return true;
    }
    return false;
  }

  /**
   * Null or empty text shows nothing.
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
   * With -1, currentColor becomes the contrast colour of the toolbar theme's primary colour, or
   * keeps its previous value when the theme attribute is missing. Otherwise backColor is used
   * directly. The play, pause and stop icons are tinted SRC_IN, and the title and time texts are
   * coloured with currentColor.
   */
  private void applyThemeColor(int backColor) {

    if (backColor == -1) {
      int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (themeAttr != 0) {
        currentColor = ThemeUtils.getContrastColor(ThemeUtils.getColorPrimary(this, themeAttr));
      }
    } else {
      currentColor = backColor;
    }

    themedColor = currentColor;
    int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (themeAttr != 0) {
      themedColor = ThemeUtils.getContrastColor(ThemeUtils.getColorPrimary(this, themeAttr), currentColor);
    }

    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(currentColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(currentColor);
    }
    ImageView stop = (ImageView) findViewById(R.id.stop);
    if (stop != null) {
      stop.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * statusText is updated even when the view is missing. The view is looked up lazily because
   * playTrack and onStop null it.
   */
  private void setTrackTitle(String title) {

    // Set the status for recreating the activity
    statusText = title;

    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * The view is looked up lazily, so this works before onCreate's lookups and after onStop.
   */
  private void setCurrentTimeText(String timeString) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeString);
    }
  }

  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();
      if (id == R.id.play) {

        if (audioService != null) {

          // Play always hands this playlist to the service first, so pressing it takes the service
          // over with this list. It starts at the playlist's current index, or at 0 without a
          // playlist.
          audioService.setPlaylist(playlist);
          // Make sure the audioService has the correct player type
          audioService.playerType = 3;

          Intent intent = new Intent(audioService.getActionPlay(), null,
                  this, audioService.getClass());
          intent.putExtra("net.mivorio.dev130378.app158040.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex
                  () : 0));
          intent.putExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
          startService(intent);
          Analytics.logEvent("Radio", "Play", "Radio5356");
        }

      } else if (id == R.id.pause) {

        if (audioService != null) {

          Intent intent = new Intent(audioService.getActionPause(), null,
                  this, audioService.getClass());
          startService(intent);
        }

      } else if (id == R.id.stop) {

        if (audioService != null) {

          Intent intent = new Intent(audioService.getActionStop(), null,
                  this, audioService.getClass());
          startService(intent);
        }

      } else if (id == R.id.prev) {

        // While the service plays this list, rewind goes to the service. Otherwise only the local
        // current index moves back and the rows redraw.
        if (isPlayingThisPlaylist()) {

          Intent intent = new Intent(audioService.getActionRewind(), null,
                  this, audioService.getClass());
          startService(intent);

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

        // Same split as previous: skip goes to the service, otherwise the local list advances with
        // reason MANUAL.
        if (isPlayingThisPlaylist()) {

          Intent intent = new Intent(audioService.getActionSkip(), null,
                  this, audioService.getClass());
          startService(intent);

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

        // Toggles between SEQUENTIAL and SHUFFLE, starting from getPlaylistMode, and shows the
        // matching toast.
        Playlist.PlaylistOrder newMode = Playlist.PlaylistOrder.SEQUENTIAL;
        String msg = getString(R.string.audio_shuffle_is_off);
        Playlist.PlaylistOrder mode = getPlaylistMode();
        switch (mode) {
          case SEQUENTIAL:
            newMode = Playlist.PlaylistOrder.SHUFFLE;
            msg = getString(R.string.audio_shuffle_is_on);
            break;
          case SHUFFLE:
            newMode = Playlist.PlaylistOrder.SEQUENTIAL;
            msg = getString(R.string.audio_shuffle_is_off);
            break;
        }
        setPlaylistMode(newMode, msg);

      } else if (id == R.id.indicator_repeat) {

        Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
        String msg = getString(R.string.repeat_is_off);
        // A missing playlist or a null repeat mode counts as OFF. Presses cycle OFF, ONE_TRACK,
        // ALL_TRACKS, then OFF, so the first press gives ONE_TRACK.
        Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (repeatMode) {
          case OFF:
            newMode = Playlist.RepeatMode.ONE_TRACK;
            msg = getString(R.string.repeating_current_song);
            break;
          case ONE_TRACK:
            newMode = Playlist.RepeatMode.ALL_TRACKS;
            msg = getString(R.string.repeating_all_songs);
            break;
          case ALL_TRACKS:
            newMode = Playlist.RepeatMode.OFF;
            msg = getString(R.string.repeat_is_off);
            break;
        }
        setRepeatMode(newMode, msg);
      }
    }
  }


  private void playTrack(int position) {

    if (playlist != null) {
      // The local index moves even when the checks below stop playback from starting.
      playlist.setCurrentIndex(position);
    }

    // The item is read from the adapter. A position the adapter cannot resolve, or an unbound
    // service, starts nothing.
    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
    AudioItem trackItem = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
    if (trackItem != null && audioService != null) {

      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getActionPlay(), null,
              this, audioService.getClass());
      intent.putExtra("net.mivorio.dev130378.app158040.extra.TRACK_INDEX", position);
      startService(intent);
      // Nulling trackTitleView makes updateNowPlayingUi set the title again for the new track.
      trackTitleView = null;
      // When the service is not bound yet, binding with the play intent leads to
      // onServiceConnected, which refreshes the screen.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateNowPlayingUi();
      }
    }
  }

  @Override
  public void onTrackPlay(int position) {
    // Negative positions are ignored.
    if (position >= 0) {
      playTrack(position);
      Analytics.logEvent("Radio", "Play", "Radio5356");
    }
  }

  @Override
  public void onCreateTrackMenu(ContextMenu menu, int position) {

    // Each item's id is the row position and its group is a GROUP_ constant; onContextItemSelected
    // reads both back. Without a valid index the menu stays empty.
    if (playlist != null && playlist.isValidIndex(position)) {

      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);

        menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
      } else {

        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry needs both the flag and a device with telephony. Notification, alarm
      // and share need only their flags.
      if (ringtoneAllowed) {
        if (hasTelephony()) {
          menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
      }
      if (notificationAllowed) {
        menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (shareAllowed) {
        menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Starts a fresh expansion. It builds a playlist from an expander with this screen's cache key
   * and current order, publishes it as the manager's current playlist, and sends the resource
   * array ids and file name so the manager fills and saves it. The spinner runs until
   * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
   */
  private void expandPlaylist() {

    Intent intent = new Intent("net.mivorio.dev130378.app158040.Radio5356.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio5356_PlaylistManager.class);

    int filesResId = R.array.Radio5356_track_files;
    int titlesResId = R.array.Radio5356_track_titles;
    int descriptionsResId = R.array.Radio5356_track_descriptions;
    int typesResId = R.array.Radio5356_track_types;
    String fileName = "Radio5356_playlist.json";

    String cacheKey = "Radio5356/radio_playlist_158040_130378_5356";
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.cacheKey = cacheKey;
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.order = getPlaylistMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.className = this.getClass().getName();
    Playlist newList = expander.build();

    // The playlist goes through the manager's static slot, because the intent carries only ids and
    // names.
    Radio5356_PlaylistManager.setCurrentPlaylist(newList);
    intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID", filesResId);
    intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID", titlesResId);
    intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId);
    intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesResId);
    intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    startRefreshAnimation();
  }

  private void startRefreshAnimation() {
    if (refreshMenuItem != null) {
      // Without a menu yet, the else branch sets progressPending, and onCreateOptionsMenu starts
      // the spinner later.
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
      progressPending = false;
    } else {
      progressPending = true;
    }
  }

  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      // Clears progressPending in both cases, so a later menu creation does not restart the
      // spinner.
      MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    }
    progressPending = false;
  }

  private void savePlaylist() {
    Intent intent = new Intent("net.mivorio.dev130378.app158040.Radio5356.PlaylistManager.action.SAVE", null,
            this, Radio5356_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio5356_playlist.json");
    // The intent carries only the file name, so the list itself is published through the static
    // slot before the service starts.
    Radio5356_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void savePlaylistState() {
    if (layoutManager != null) {
      // Stores the first fully visible row, or 0 when none is fully visible. updatePlaylistAdapter
      // scrolls back to it.
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION) {
        index = 0;
      }

      // Set the first visible index in the preferences.
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);

          // Save the player state, if any
          if (playlist != null) {
            // The playback state name and current index are stored with the scroll position.
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          // commit writes synchronously, so the values are stored before onPause returns.
          editor.commit();
        }
      }
    }
  }

  private static final int GROUP_TRACK_INFO = 6;
  private static final int GROUP_RINGTONE = 1;
  private static final int GROUP_NOTIFICATION = 2;
  private static final int GROUP_ALARM = 3;
  private static final int GROUP_SHARE = 4;

  @Override
  public boolean onContextItemSelected(MenuItem item) {

    boolean handled = false;
    // The item id is the row position set in onCreateTrackMenu, and the group picks the action.
    // Every known group returns true even when its preconditions fail. Unknown groups go to the
    // superclass.
    int position = item.getItemId();
    if (position != RecyclerView.NO_POSITION) {

      switch (item.getGroupId()) {
        case GROUP_TRACK_INFO:
          if (playlist != null) {
            AudioItem plItem = playlist.getItem(position);
            if (plItem != null) {
              plItem.source.isLive();
              pendingTrackItem = plItem;
              // Dialog 3 is the progress dialog. Its onPrepareDialog reads pendingTrackItem and
              // starts the fetch.
              showDialog(3);
            }
          }
          handled = true;
          break;

        case GROUP_SHARE:
          if (shareAllowed) {
            Intent sendIntent = null;
            if (playlist != null) {
              AudioItem plItem = playlist.getItem(position);
              if (plItem != null) {
                String message = buildNowPlayingText(plItem);
                // When the item gives no text, the message names the theme colour instead.
                if (message.length() == 0) {
                  message = getString(R.string.listening_to, ThemeColors.getName(this, themeColor));
                }
                sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (sendIntent != null) {
              startActivity(sendIntent);
            }
          }
          handled = true;
          break;

        // Each sound group goes to the write-settings step when canWriteSettings is false, and
        // straight to the storage step otherwise. Request codes 1, 2 and 3 follow the sound type.
        case GROUP_RINGTONE:
          if (ringtoneAllowed) {
            if (canWriteSettings()) {
              requestStoragePermission(1, position);
            } else {
              requestWriteSettingsPermission(1, position);
            }
          }
          handled = true;
          break;

        case GROUP_NOTIFICATION:
          if (notificationAllowed) {
            if (canWriteSettings()) {
              requestStoragePermission(2, position);
            } else {
              requestWriteSettingsPermission(2, position);
            }
          }
          handled = true;
          break;

        case GROUP_ALARM:
          if (alarmAllowed) {
            if (canWriteSettings()) {
              requestStoragePermission(3, position);
            } else {
              requestWriteSettingsPermission(3, position);
            }
          }
          handled = true;
          break;

        // Group 11 downloads and then plays. It uses the bound cache service, or starts the
        // service with the DOWNLOAD action and AUTOPLAY true, and the cache receiver plays the
        // track when a DOWNLOADED broadcast carries that flag.
        case 11:
          if (playlist != null) {
            AudioItem plItem = playlist.getItem(position);
            if (plItem != null && plItem.isDownloadable() && !plItem.source.isLive()) {
              if (audioCacheService != null) {
                audioCacheService.download(plItem.uri, false, true);
              } else {
                Intent cacheStart = new Intent("net.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD", null,
                        this.getApplicationContext(),
                        AudioCacheService.class);
                cacheStart.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", plItem.uri);
                cacheStart.putExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", true);
                this.startService(cacheStart);
              }
              Analytics.logEvent("Radio", "Play", "Radio5356");
            }
          }
          handled = true;
          break;

        // Group 12 is the same download with autoplay false.
        case 12:
          if (playlist != null) {
            AudioItem plItem = playlist.getItem(position);
            if (plItem != null && plItem.isDownloadable() && !plItem.source.isLive()) {
              if (audioCacheService != null) {
                audioCacheService.download(plItem.uri, false, false);
              } else {
                Intent cacheStart = new Intent("net.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD", null,
                        this.getApplicationContext(),
                        AudioCacheService.class);
                cacheStart.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", plItem.uri);
                cacheStart.putExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", false);
                this.startService(cacheStart);
              }
            }
          }
          handled = true;
          break;

        // Groups 14 and 15 both play the row.
        case 14:

          playTrack(position);
          Analytics.logEvent("Radio", "Play", "Radio5356");
          handled = true;
          break;

        case 15:

          playTrack(position);
          Analytics.logEvent("Radio", "Play", "Radio5356");
          handled = true;
          break;

        // Group 16 pauses only when the row is the service's current item of this playlist.
        case 16:

          if (audioService != null && playlist != null &&
                  playlist.matches(audioService.getPlaylist()) &&
                  playlist.isCurrentIndex(position)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getActionPause(), null,
                    this, audioService.getClass());
            startService(intent);
          }
          handled = true;
          break;

        case 17:

          if (audioService != null && playlist != null) {
            boolean nowPlayingThisFile = playlist.matches(audioService.getPlaylist()) && playlist
                    .isCurrentIndex(position);
            if (nowPlayingThisFile) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              Intent intent = new Intent(audioService.getActionStop(), null,
                      this, audioService.getClass());
              startService(intent);
            }
          }
          handled = true;
          break;

        // Group 18 resets the row's stored progress to 0, and for the playing row also resets
        // playback in the service. The list redraws only when something was reset.
        case 18:

          if (audioService != null && playlist != null) {
            boolean nowPlayingThisFile = playlist.matches(audioService.getPlaylist()) && playlist
                    .isCurrentIndex(position);
            boolean doUpdate = false;
            if (nowPlayingThisFile) {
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
          handled = true;
          break;

        // Group 19 deletes the cached file, through the bound service or by starting it with the
        // DELETE action.
        case 19:

          if (playlist != null) {
            AudioItem plItem = playlist.getItem(position);
            if (plItem != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteItem(plItem.uri);
              } else {
                Intent intent = new Intent("net.mivorio.dev130378.app158040.AudioCache.action.DELETE", null,
                        this.getApplicationContext(),
                        AudioCacheService.class);
                intent.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", plItem.uri);
                this.startService(intent);
              }
            }
          }
          handled = true;
          break;

        // Group 13 cancels a download. It needs the bound service and has no intent fallback.
        case 13:

          if (playlist != null && audioCacheService != null) {
            AudioItem plItem = playlist.getItem(position);
            if (plItem != null) {
              audioCacheService.cancelDownload(plItem.uri);
            }
          }
          handled = true;
          break;
      }
    }

    return handled ? true : super.onContextItemSelected(item);
  }

  private void updatePlaylistAdapter() {

    if (recyclerView != null) {
      // The adapter is created on first use with this activity as its item and context-menu
      // listener and with the current cache service. Later calls only swap the playlist in.
      if (recyclerView.getAdapter() == null) {

        AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist,
                R.layout.audio_list_row_radio5356);
        adapter.setCache(audioCacheService);
        recyclerView.setAdapter(adapter);
      } else {
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }

      // Restore the first visible index from the preferences.
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        // Restores the listIndex stored by savePlaylistState, defaulting to the top.
        int index = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(index);
        }
      }

      // Start the first track if the service is idle, or paused on another playlist.
      if (needsPlaylistRefresh && playlist != null && audioService != null) {
        boolean serviceHasPlaylist = playlist.matches(audioService.getPlaylist());
        // Example: service stopped leads to track 0; paused on this list does not; paused on
        // another list does. The flag is cleared either way.
        if (audioService.isStopped() || (audioService.isPaused() && !serviceHasPlaylist)) {
          playTrack(0);
        }
        needsPlaylistRefresh = false;
      }
    }
  }

  private boolean isPlayingThisPlaylist() {

    boolean nowPlayingThisFile = false;

    // Returns false when unbound or without a playlist; otherwise the result is whatever
    // Playlist.matches reports for the service's list.
    if (audioService != null) {
      if (playlist != null) {
        Playlist sp = audioService.getPlaylist();
        nowPlayingThisFile = playlist.matches(sp);
      }
    }

    return nowPlayingThisFile;
  }

  // Hands a freshly loaded playlist to the service, keeping the service's current item selected.
  private void syncServicePlaylist(Playlist newPlaylist) {
    // With no service playlist, the new list is handed over as it is. Otherwise the index is
    // carried over and the new list takes the service's playback state.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {

        // Called before the sameAs / matches checks below.
        Playlist.prepare();
        // When the service list is not the old list and does not match the new one, the method
        // returns before setPlaylist and leaves the service untouched.
        if (!servicePlaylist.sameAs(playlist)) {
          if (!servicePlaylist.matches(newPlaylist)) {
            return;
          }
          // The service's index is used only when it points at the item the service is on.
          // Otherwise the item is looked up in the new list with indexOf, then with indexOfUri.
          // Example: the service is on uri U, which sits at index 2 of the new list, so 2 becomes
          // current.
          int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
          if (servicePlaylistIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem
                  (servicePlaylistIndex), audioService.getCurrentItem())) {
            AudioItem svcItem = audioService.getCurrentItem();
            if (svcItem != null) {

              servicePlaylistIndex = newPlaylist.indexOf(svcItem);
              if (servicePlaylistIndex == -1) {
                servicePlaylistIndex = newPlaylist.indexOfUri(svcItem.uri);
              }
            } else {
              servicePlaylistIndex = -1;
            }
          }
          // An index that is still -1, or out of range, leaves the new list's current index as it
          // was.
          if (newPlaylist.isValidIndex(servicePlaylistIndex)) {
            newPlaylist.setCurrentIndex(servicePlaylistIndex);
          }
        }
        // Copying the service's state means savePlaylistState stores the live playback state.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  private CacheSession pendingHelper;

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    return sParentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the instance is being retained across a configuration change; onPause resets the
    // flag.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Inflates the radio controls, wires the buttons and list, restores track info and title state,
   * then gets the playlist. When the manager is idle, an expandable list is loaded from its JSON
   * file with a one-day max age, or 0 while track info is restored. A fixed list is built from
   * resource arrays at once. When the manager is busy, its broadcasts deliver the list and only
   * the spinner is restored.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Radio5356_activity_title);

    // Inflate the radio controls into the stub.
    ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
    if (controlsStub != null) {
      int controlsId = R.layout.radio_controls;
      controlsStub.setLayoutResource(controlsId);
      // NO_ID keeps the root view id defined in radio_controls instead of replacing it.
      controlsStub.setInflatedId(View.NO_ID);
      View view = controlsStub.inflate();
      if (view == null) {
        controlsStub.setVisibility(View.GONE);
      }
    }

    // Set up the button listeners.
    playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    stopButton = (ImageButton) findViewById(R.id.stop);
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // recyclerView is used without a null check here and in playTrack and onClick, so the layout
    // must contain R.id.recycler.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.addItemDecoration(new SelectiveDividerItemDecoration(this, null, LinearLayoutManager.VERTICAL));

    // themeColor is filled only if it is still -1, so a value set earlier is kept.
    if (themeColor == -1) {
      themeColor = ThemeColors.getDefault(this);
    }

    boolean restoringTrackInfo = false;

    if (savedInstanceState != null) {

      // Keys match those written in onSaveInstanceState; missing values read as false, null or 0.
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      restoringTrackInfo = pendingTrackItem != null || showingTrackInfo;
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
      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

    }

    // needsPlaylistRefresh is reset on each creation, so playTrack(0) in the connect and adapter
    // paths runs only when it is set true later.
    needsPlaylistRefresh = false;

    if (!Radio5356_PlaylistManager.isLoadingOrExpanding(this)) {

      playlistExpandable = Playlist.isExpandable(this, R.array.Radio5356_track_types, R
              .array.Radio5356_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        loadPlaylist(restoringTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.cacheKey = "Radio5356/radio_playlist_158040_130378_5356";
        Playlist.PlaylistExpander pex = expander.withResources(this, R.array.Radio5356_track_files,
                R.array.Radio5356_track_titles, R.array.Radio5356_track_descriptions,
                R.array.Radio5356_track_types);
        pex.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pex.order = getPlaylistMode();
        pex.repeatMode = Playlist.RepeatMode.OFF;
        pex.className = this.getClass().getName();
        playlist = pex.build();

        updatePlaylistAdapter();
      }
    } else {
      // After recreation the saved flags are kept; only a fresh start recomputes expandability
      // while the manager is busy.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio5356_track_types,
                R.array.Radio5356_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Radio5356_PlaylistManager.isExpanding(this)) {

        startRefreshAnimation();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT, false);

    // The display rotation at creation is stored in lastRotation.
    WindowManager windowmanager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
    Display display = (windowmanager != null) ? windowmanager.getDefaultDisplay() : null;
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // Colours are derived from the toolbar theme until onToolbarSwatchReady supplies a swatch.
    applyThemeColor(-1);
  }

  @Override
  protected void onStart() {
    super.onStart();

    // The default play mode is read on each start, so changed preferences apply after the screen
    // returns.
    playerMode = PodcastPreferences.getDefaultPlayMode(this);

    // Connect to the player service, starting it if needed.
    if (!serviceBound && !serviceBinding) {
      // The bind intent carries PLAYER_TYPE 3, the same value the class assigns to
      // audioService.playerType.
      serviceBinding = true;
      Intent serviceStart = new Intent("net.mivorio.dev130378.app158040.audio.action.START",
              null, this, AudioService.class);
      serviceStart.putExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
      bindService(serviceStart, playerConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service is bound while the screen shows; it loads the screen's cache index.
    bindService(new Intent("net.mivorio.dev130378.app158040.AudioCache.action.START", null, this,
            AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

    // A null receiver field means unregistered. onStop nulls each field after unregistering, so
    // every start registers exactly once.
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

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("net.mivorio.dev130378.app158040.Radio5356.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("net.mivorio.dev130378.app158040.Radio5356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("net.mivorio.dev130378.app158040.Radio5356.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("net.mivorio.dev130378.app158040.Radio5356.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("net.mivorio.dev130378.app158040.Radio5356.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, filter);
      }
    }

    // Fetch current player values and update the corresponding display.
    updateNowPlayingUi();
  }

  /**
   * For an expandable list, an EXPANDED manager status triggers a fresh expansion, and SAVED
   * triggers a load with a one-day max age.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdHelper.refresh();
      PlaylistStatus status = Radio5356_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  private PlayerType playerMode = PlayerType.STREAM;

  /**
   * Saves the playlist, cancels the sync task, unbinds both services, unregisters the receivers,
   * then nulls cached views so the next onStart looks them up again.
   */
  @Override
  protected void onStop() {
    super.onStop();

    // Save only while the playlist manager is not saving or expanding.
    if (playlistExpandable && !Radio5356_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    if (serviceBound) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    // The cache service is unbound without a flag check, matching the bind in onStart.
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
    // The blinking stops with the screen; it starts again when the paused service reconnects.
    progressBlinker.stop();
    // Nulling the title and seek bar makes setTrackTitle, updateNowPlayingUi and the position
    // updater look them up again.
    trackTitleView = null;
    seekBar = null;

    stopRefreshAnimation();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // The task is cancelled here rather than in onStop, so a fetch survives a stop and start.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();

    // The scroll position and player state are saved on every pause, before any stop or
    // recreation.
    savePlaylistState();
    retainingInstance = false;
  }

  /**
   * Keys here match those read in onCreate. The scroll offset is stored only while the info dialog
   * shows; otherwise onCreate reads 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // trackInfoView is set only after dialog 2 has been created.
    if (showingTrackInfo && trackInfoView != null) {
      View sview = trackInfoView.findViewById(R.id.scrollview);
      if (sview != null) {
        trackInfoScrollY = sview.getScrollY();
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
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  private int toolbarColor;

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = this.getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    // The share item is always shown as an action when visible, and removed from the menu
    // otherwise.
    if (shareMenuVisible) {
      MenuItem share = menu.findItem(R.id.share);
      if (share != null) {
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
          share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        share.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // Refresh is kept only when the playlist can be expanded. A spinner requested before the menu
    // existed starts here.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressPending) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  /**
   * A missing TelephonyManager counts as having telephony; otherwise PHONE_TYPE_NONE means the
   * device cannot make calls.
   */
  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    boolean canMakeCalls = (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    return canMakeCalls;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    boolean handled = false;

    switch (menuItem.getItemId()) {

      case R.id.share:
        String title = "";
        String message = "";
        // Share text comes from the service's now-playing text when it has a track, plus the uri
        // for remote items. Otherwise it comes from the playlist's current item. With neither, the
        // message names the theme colour.
        if (audioService != null && audioService.hasTrack()) {
          title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            message = getString(R.string.listening_to, title);
          }
          AudioItem currentTrackItem = audioService.getCurrentItem();
          if (currentTrackItem != null) {
            if (currentTrackItem.isRemote()) {
              if (message.length() > 0) {
                message += " ";
              }
              message += currentTrackItem.uri;
            }
          }
        } else if (playlist != null && playlist.getCurrentIndex() != RecyclerView.NO_POSITION) {
          // getCurrentIndex differing from NO_POSITION is the test that a current item exists.
          AudioItem currentItem = playlist.getCurrentItem();
          message = buildNowPlayingText(currentItem);
        }

        if (message.length() == 0) {
          message = getString(R.string.listening_to, ThemeColors.getName(this, themeColor));
        }
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(sendIntent);
        handled = true;
        break;

      case R.id.stop:
        if (audioService != null) {

          Intent intent = new Intent(audioService.getActionStop(), null,
                  this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;

      case R.id.refresh:
        savePlaylistState();
        expandPlaylist();
        Analytics.logEvent("Radio", "Refresh", "Radio5356");
        Analytics.logMessage("Radio", "Refresh", null);
        handled = true;
        break;

      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      // The shuffle items leave handled false, so the superclass also receives them.
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
        break;

      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
        break;

      // The repeat items count as handled only when a playlist exists.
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
    }

    return handled ? handled : super.onOptionsItemSelected(menuItem);
  }

  @Override
  protected Dialog onCreateDialog(int i) {
    Dialog dialog;
    switch (i) {
      // Dialog 3 is an indeterminate progress while info loads. Cancelling it cancels the task and
      // removes the dialog, so the next request creates it afresh.
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackItem = null;
              removeDialog(3);
            }
          }
        });
        break;

      // Dialog 2 inflates the info layout into trackInfoView. OK and cancel both clear
      // showingTrackInfo, so it is not restored after rotation.
      case 2:
        LayoutInflater li = LayoutInflater.from(this);
        trackInfoView = li.inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) {
                    showingTrackInfo = false;
                  }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                  }
                });
        dialog = builder.create();
        break;

      default:
        dialog = super.onCreateDialog(i);
        break;
    }
    return (dialog);
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // For dialog 2, each section (artist, album, year, shoutcast, description) shows its heading,
    // line and text only when its field is non-empty, and hides all three otherwise. The title
    // always shows, falling back to track_has_no_title.
    if (id == 2) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView descView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (descView != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            descView.setText(trackInfoTitle);
          } else {
            descView.setText(getString(R.string.track_has_no_title));
          }
        }

        View titleView = trackInfoView.findViewById(R.id.artist_heading);
        View descLine = trackInfoView.findViewById(R.id.artist_line);
        descView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (titleView != null) {
            titleView.setVisibility(View.VISIBLE);
          }
          if (descLine != null) {
            descLine.setVisibility(View.VISIBLE);
          }
          if (descView != null) {
            descView.setText(trackInfoArtist);
            descView.setVisibility(View.VISIBLE);
          }
        } else {
          if (titleView != null) {
            titleView.setVisibility(View.GONE);
          }
          if (descLine != null) {
            descLine.setVisibility(View.GONE);
          }
          if (descView != null) {
            descView.setVisibility(View.GONE);
          }
        }

        titleView = trackInfoView.findViewById(R.id.album_heading);
        descLine = trackInfoView.findViewById(R.id.album_line);
        descView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (titleView != null) {
            titleView.setVisibility(View.VISIBLE);
          }
          if (descLine != null) {
            descLine.setVisibility(View.VISIBLE);
          }
          if (descView != null) {
            descView.setText(trackInfoAlbum);
            descView.setVisibility(View.VISIBLE);
          }
        } else {
          if (titleView != null) {
            titleView.setVisibility(View.GONE);
          }
          if (descLine != null) {
            descLine.setVisibility(View.GONE);
          }
          if (descView != null) {
            descView.setVisibility(View.GONE);
          }
        }

        titleView = trackInfoView.findViewById(R.id.year_heading);
        descLine = trackInfoView.findViewById(R.id.year_line);
        descView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (titleView != null) {
            titleView.setVisibility(View.VISIBLE);
          }
          if (descLine != null) {
            descLine.setVisibility(View.VISIBLE);
          }
          if (descView != null) {
            descView.setText(trackInfoYear);
            descView.setVisibility(View.VISIBLE);
          }
        } else {
          if (titleView != null) {
            titleView.setVisibility(View.GONE);
          }
          if (descLine != null) {
            descLine.setVisibility(View.GONE);
          }
          if (descView != null) {
            descView.setVisibility(View.GONE);
          }
        }

        titleView = trackInfoView.findViewById(R.id.shoutcast_heading);
        descLine = trackInfoView.findViewById(R.id.shoutcast_line);
        descView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (titleView != null) {
            titleView.setVisibility(View.VISIBLE);
          }
          if (descLine != null) {
            descLine.setVisibility(View.VISIBLE);
          }
          if (descView != null) {
            descView.setText(trackInfoShoutcast);
            descView.setVisibility(View.VISIBLE);
          }
        } else {
          if (titleView != null) {
            titleView.setVisibility(View.GONE);
          }
          if (descLine != null) {
            descLine.setVisibility(View.GONE);
          }
          if (descView != null) {
            descView.setVisibility(View.GONE);
          }
        }

        View headerView = trackInfoView.findViewById(R.id.description_heading);
        descLine = trackInfoView.findViewById(R.id.description_line);
        descView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (headerView != null) {
            headerView.setVisibility(View.VISIBLE);
          }
          if (descLine != null) {
            descLine.setVisibility(View.VISIBLE);
          }
          if (descView != null) {
            descView.setText(trackInfoDescription);
            descView.setVisibility(View.VISIBLE);
            // Posting delays the scroll until after layout, so trackInfoScrollY restored from the
            // saved state applies to the filled text.
            ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
              final ScrollView scrollView = sv;
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (headerView != null) {
            headerView.setVisibility(View.GONE);
          }
          if (descLine != null) {
            descLine.setVisibility(View.GONE);
          }
          if (descView != null) {
            descView.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == 3) {

      // Dialog 3 starts the fetch. A live item uses PlaybackListener unless isNewTrackInfo says
      // its uri is not new, in which case empty info shows at once. Asset items open a file
      // descriptor, and other items use RemoteInfoTask. Each result returns through showTrackInfo.
      AudioItem info = pendingTrackItem;
      if (info != null) {
        if (info.source.isLive()) {

          if (isNewTrackInfo(info.uri)) {
            pendingTrackItem = info;
            Radio5356PlayerListener trackInfoCallback = new Radio5356PlayerListener(this, info);
            trackInfoTask = new PlaybackListener(trackInfoCallback);
            trackInfoTask.execute(info.uri);
          } else {
            showTrackInfo(info, TrackInfo.empty());
          }

        } else {
          pendingTrackItem = info;
          Radio5356MetadataListener mptCallback = new Radio5356MetadataListener(this, info);
          if (info.isAsset()) {
            trackInfoTask = new AssetInfoTask(mptCallback);
            try {
              String fileName = info.uri;
              // Assets are opened relative to the playlist folder when one is set. Example: folder
              // "F" and uri "a.mp3" open "F/a.mp3".
              if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                fileName = playlist.folder + "/" + fileName;
              }
              ((AssetInfoTask)trackInfoTask).execute(getAssets().openFd(fileName));
            } catch (IOException exc) {
              // A missing asset clears the task and pending item and posts the error runnable, so
              // the progress dialog is not left waiting.
              exc.printStackTrace();
              trackInfoTask = null;
              pendingTrackItem = null;
              if (handler != null) {
                handler.post(new Radio5356TrackInfoErrorRunnable(this, info));
              }
            }
          } else {
            trackInfoTask = new RemoteInfoTask(mptCallback);
            trackInfoTask.execute(info.uri);
          }
        }
      } else {
        // With no pending item, the failure runnable is posted and the case is logged.
        if (handler != null) {
          handler.post(new Radio5356TrackInfoFailureRunnable(this));
        }

        Analytics.logMessage("Radio", "Show Track Info", "Error (AudioItem null)");
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions, int[] grantResults) {
    // Codes 1 to 3 call setItemAsSound with the stored track index when the first result is
    // granted. A denial does nothing, other codes go to the superclass, and the pending values are
    // cleared in every case.
    switch (requestCode) {

      case 2:
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

          setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);

        }
        break;

      case 3:
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

          setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);

        }
        break;

      case 1:
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

          setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode,
                permissions, grantResults);
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  private void updateNowPlayingUi() {

    // Does nothing unless the service plays this list. The title is set only when trackTitleView
    // is null, which happens after onStop or playTrack.
    if (audioService != null && isPlayingThisPlaylist()) {

      // Show the current track and position, then sync the play / pause buttons.
      if (audioService.hasTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int pos = audioService.getPosition();
        if (pos != -1) {
          setCurrentTimeText(TimeFormat.format(pos));
        } else {
          setCurrentTimeText("0:00");
        }
        // While playing, the once-a-second position updates start from here.
        if (audioService.isPlaying()) {
          if (currentTimeView != null) {
            currentTimeView.postDelayed(positionUpdater, 1000);
          }
        }
      } else {
        setCurrentTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * Always returns OFF. The playlist-loaded and expanded handlers apply it to the new list.
   */
  private static Playlist.RepeatMode getRepeatModeStatic() {
    return Playlist.RepeatMode.OFF;
  }

  /**
   * The order comes from the playlist, then from the service, then SEQUENTIAL as the final
   * default.
   */
  private Playlist.PlaylistOrder getPlaylistMode() {
    Playlist.PlaylistOrder playlistOrder = null;
    if (playlistOrder == null) {
      if (playlist != null) {
        playlistOrder = playlist.order;
      } else if (audioService != null) {
        playlistOrder = audioService.getPlaylistOrder();
      } else {
        playlistOrder = Playlist.PlaylistOrder.SEQUENTIAL;
      }
    }
    return playlistOrder;
  }

  /**
   * Writes the order to both our list and the service's list, and stores it under PLAYLIST_MODE in
   * the AudioActivity preferences file. A toast shows only for a non-empty message, so the menu
   * choices, which pass null, show none.
   */
  private void setPlaylistMode(Playlist.PlaylistOrder order, String message) {
    if (playlist != null) {
      playlist.order = order;
    }
    Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.order = order;
    }
    SharedPreferences prefs = getSharedPreferences("net.mivorio.dev130378.app158040.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", order.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * The service gets the mode through setRepeatMode and our list through its field. The mode is
   * then stored under REPEAT_MODE, with a toast only for a non-empty message.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences prefs = getSharedPreferences("net.mivorio.dev130378.app158040.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Asks the manager to load the JSON file, accepting a saved copy up to the given age in
   * milliseconds. PlaylistManagerReceiver handles PLAYLIST_LOADED and PLAYLIST_NOT_LOADED, and the
   * latter falls back to expandPlaylist.
   */
  private void loadPlaylist(long cacheExpirationMs) {
    Intent intent = new Intent("net.mivorio.dev130378.app158040.Radio5356.PlaylistManager.action.LOAD", null,
            this, Radio5356_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio5356_playlist.json");
    intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheExpirationMs);
    startService(intent);
  }

}
