/*
 * Shows a radio track list, plays it through a bound AudioService and keeps each row's cache state
 * in step through a bound AudioCacheService. The playlist is either built at once from resource
 * arrays or loaded and expanded by Radio74161_PlaylistManager, whose results arrive as broadcasts
 * in PlaylistManagerReceiver; each new list goes to the service through syncServicePlaylist and to
 * the screen through refreshList. Playback changes come back as AudioService broadcasts that
 * update the title, time and buttons and start a CacheSyncTask. Both services are bound and the
 * four receivers registered in onStart and released in onStop, so the service fields may be null
 * outside that span.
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
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import net.mivorio.dev130378.app158040.CacheItem.CacheState;
import net.mivorio.dev130378.app158040.Playlist.AdvanceReason;
import net.mivorio.dev130378.app158040.Playlist.PlaylistOrder;
import net.mivorio.dev130378.app158040.Playlist.RepeatMode;

public class Radio74161 extends MivorioActivity
	implements View.OnClickListener,
	AudioListAdapter.ItemClickListener,
	AudioListAdapter.ContextMenuListener
{
	
	/** Name of the saved shared preferences file. */
	private static final String PREFERENCES = "net.mivorio.dev130378.app158040.AudioActivity";
	
	/**
	 * Key in the PREFERENCES file under which setPlaylistMode stores the name of the chosen
	 * PlaylistOrder constant.
	 */
	private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
	
	/**
	 * Key in the PREFERENCES file under which setRepeatMode stores the name of the chosen
	 * RepeatMode constant.
	 */
	private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
	
	/** Filename for the playlist cache. */
	private static final String CACHE_FILENAME = "Radio74161_playlist.json";
	
	/** Filename for the audio cache. */
	private static final String AUDIOCACHE_FILENAME = "Radio74161_cache.dat";
	
	/** Asset folder of the playlist. */
	private static final String ASSETS_ROOT = "Radio74161";
	private static final String ASSETS_PLAYLIST_NAME = "radio_playlist_158040_130378_74161";
	/**
	 * Asset path used as the expander cache key, both when onCreate builds the playlist directly
	 * and when refreshPlaylist asks the manager to expand it.
	 */
	private static final String ASSETS_FOLDER = ASSETS_ROOT + "/" + ASSETS_PLAYLIST_NAME;
	
	/**
	 * Request code for the system write-settings screen. onActivityResult checks the setting again
	 * under this code and resumes the pending sound request. It stays apart from the storage
	 * permission request codes 1 to 3 that onRequestPermissionsResult handles.
	 */
	private static final int REQUEST_CONFIG_CHANGES = 50;
	
	private static boolean initialized = true;
	
	/** Checks whether the parent activity is reachable. */
	private static MivorioActivity.NavigationHelper parentChecker = new MivorioActivity.NavigationHelper();
	
	/**
	 * Panel color received in onToolbarSwatchReady and used as the background of the music
	 * controls layout.
	 */
	private int toolbarColor;
	/**
	 * Text last passed to setTrackTitle; saved across recreation and compared with the no_track
	 * string when the service stops or sends new now-playing text.
	 */
	private String statusText;
	/** Handles playing music tracks in a background service. */
	private AudioService audioService;
	/** Receives state and position broadcasts from the audio service. */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Registered in onStart only while null and set back to null in onStop, which keeps
	 * registration and unregistration paired.
	 */
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Set when the cache connection completes; cleared in onStop and when the system drops the
	 * connection unexpectedly.
	 */
	private boolean cacheServiceBound;
	
	/** Handles caching audio tracks in a background service. */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	
	/** Receives broadcasts from the playlist manager. */
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * The sync task currently running, if any; startCacheSync cancels it before starting a new one
	 * and onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;
	
	/** The view to display the full track info dialog. */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info dialog; read from the live dialog when saving state and
	 * applied again by onPrepareDialog once the description text is set.
	 */
	int trackInfoScrollY;
	
	/** Saved strings for setting the full track info dialog. */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/** The track whose info is currently being retrieved. */
	AudioItem pendingTrackItem;
	/**
	 * The track info lookup in progress; cancelled when the progress dialog is cancelled or the
	 * activity is destroyed, and cleared by showTrackInfo.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * A uri that isNewTrackHtml treats as not worth looking up again; saved and restored with the
	 * instance state. Volatile, so a value written on another thread is seen by the UI thread.
	 */
	volatile String lastBadTrackHtml;
	
	/**
	 * True when the track type and file arrays make the playlist expandable; then the list comes
	 * from the playlist manager, the refresh action is kept and the list is saved in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or refreshList with a stopped service starts the
	 * first track; both places clear it afterwards.
	 */
	private boolean resumePending;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action of the options menu, or null while the menu is not built or the action is
	 * removed; the refresh progress view is attached to it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when refresh progress is requested before the menu item exists; onCreateOptionsMenu
	 * shows the progress then. Saved with the instance state.
	 */
	private boolean progressStartPending;
	/**
	 * Whether the options menu keeps its refresh action; set from the expandable flag and saved
	 * across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog 2 shows; its OK button and its cancel clear it, and
	 * showTrackInfo sets it.
	 */
	boolean showingTrackInfo;
	
	/** The current track list. */
	private Playlist playlist;
	private CacheSession playlistLoader;
	
	/** User interface elements. */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	
	/**
	 * Theme color, -1 until onCreate takes the default; its name fills the fallback share text.
	 */
	int themeColor = -1;
	/**
	 * Sound request (1 ringtone, 2 notification, 3 alarm) and track position waiting for a
	 * permission; -1 in both means nothing is pending. Each path that finishes, declines or
	 * cancels the request resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Reassigned in onStart from the stored default play mode.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a new message replaces the one on screen instead of
	 * queueing another.
	 */
	private Toast toast = null;
	
	/**
	 * Color for the control icons and the title and time texts; recomputed by applyToolbarColors.
	 */
	private int iconColor = 0xDFFFFFFF;
	private int toolbarTextColor = 0xDFFFFFFF;
	private boolean serviceBound = false;
	/**
	 * True from the bind call until onStop, so onStart does not bind a second time while a
	 * connection is still pending.
	 */
	private boolean bindRequested = false;
	/**
	 * Switches for context menu entries; onCreateTrackMenu adds the ringtone, notification, alarm
	 * and share entries and onContextItemSelected acts on them only when their switch is true.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Visibility phase of the blinking time view; the blink runnable flips it on each tick.
	 */
	private boolean blinkOn = false;
	
	/**
	 * Created with the activity on the UI thread, so runnables posted to it run on the UI thread.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int rotation = -1;
	
	// Connection to the audio playback service.
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		/** Called to establish a connection to the music service. */
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder gives the service through a reference whose get() may return null, which
			// is why later code checks audioService before use.
			ServiceBinder binderBridge = (ServiceBinder) service;
			audioService = (AudioService) binderBridge.serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			
			// A paused track of this playlist makes the time blink again after the connection is
			// made.
			if (audioService != null && isPlayingThisPlaylist())
				if (audioService.getState() == AudioService.PlaybackState.Paused)
					startBlinking();
			
			if (playlist != null && audioService != null)
			{
				// Three cases: a service without tracks takes this screen's playlist without
				// autoplay; a service holding a matching list is adopted, so screen, adapter and
				// service share one instance and its current index; a service holding another list
				// is left alone.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.matches(servicePlaylist))
				{
					// Update the playlist in the adapter.
					playlist = servicePlaylist;
					// The service gets the same player type 3 this screen sends in its PLAYER_TYPE
					// extras.
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					
					// The adapter switches to the adopted instance so the rows show the service's
					// current track.
					AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}
				// A resume requested before the service was ready starts the first track now.
				if (resumePending)
				{
					playTrack(0);
					resumePending = false;
				}
			}
		}
		
		/**
		 * Called when a connection to the Service has been lost. This is only called when the system has
		 * unexpectedly disconnected from the service; it is not called when the client unbinds.
		 */
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag is cleared; audioService keeps its last reference until
			// onDestroy.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		/** Called to establish a connection to the cache service. */
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binderBridge = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binderBridge.serviceRef.get();
			cacheServiceBound = true;
			// Queues this screen's cache index file on the service; the cache receiver starts a
			// sync when the LOADED broadcast arrives.
			audioCacheService.queueFile(AUDIOCACHE_FILENAME);
		}
		
		/**
		 * Called when a connection to the Service has been lost. This is only called when the system has
		 * unexpectedly disconnected from the service; it is not called when the client unbinds.
		 */
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			// The loader session is dropped together with the lost connection.
			playlistLoader = null;
		}
	};
	
	// Blinks the current time while playback is paused.
	private Blinker blinkTimer = new Blinker(new Runnable()
	{
		@Override
		public final void run()
		{
			// Each tick shows or hides the time view and flips the phase, so two ticks make one
			// full blink; nothing happens before the time view is looked up.
			if (currentTimeView != null)
			{
				if (blinkOn)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				
				blinkOn = !blinkOn;
			}
		}
	});
	
	// Updates the playback progress indicator once a second while playing.
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				// The seek bar is looked up again after a restart, as the Stopped state does.
				if (seekBar == null)
					seekBar = (SeekBar) findViewById(R.id.seekbar);
				if (seekBar != null)
				{
					// The position is -1 when the service has none; the seek bar then gets -1 and
					// the time shows 0:00.
					int songPosn = audioService.getPosition();
					if (songPosn != -1)
					{
						seekBar.setProgress(songPosn);
						String displayTime = TimeFormat.format(songPosn);
						setTimeText(displayTime);
					}
					else
					{
						seekBar.setProgress(songPosn);
						setTimeText("0:00");
					}
					// Reposts itself one second later only while the service plays, so the updates
					// end by themselves on pause or stop.
					if (audioService.isPlaying())
						seekBar.postDelayed(this, 1000L);
				}
				else
				{
					// Without a seek bar only the time text is updated, and the next update is
					// posted on the time view instead.
					int songPosn = audioService.getPosition();
					if (songPosn != -1)
					{
						String displayTime = TimeFormat.format(songPosn);
						setTimeText(displayTime);
					}
					else
						setTimeText("0:00");
					if (audioService.isPlaying())
						currentTimeView.postDelayed(this, 1000L);
				}
			}
		}
	};
	
	@Override protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}
	
	@Override protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	/** Returns a list of parent Activity names. */
	@Override public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/** Returns false for top level activities. */
	@Override protected boolean isDetailActivity()
	{
		return false;
	}
	
	/** Returns true if the parent activity is reachable. */
	@Override protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}
	
	/** Enables the toolbar. */
	@Override protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	/** Handles the result of the write settings request. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case REQUEST_CONFIG_CHANGES:
			// The result code is not used; the setting is checked again. If writing is allowed
			// now, the pending sound request moves on to the storage permission step; otherwise
			// the pending values are cleared.
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
			}
			else
			{
				// Canceled.
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
			break;
		default:
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	/** Handles click events for this activity. */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			final int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Playing hands the current playlist to the service each time, then asks it to
					// play the playlist's current index, or 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					
					Intent requestIntent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
					
					requestIntent.putExtra("net.mivorio.dev130378.app158040.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
					requestIntent.putExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
					
					startService(requestIntent);
					Analytics.logEvent("Radio", "Play", "Radio74161");
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
					startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
					startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
			}
			else if (id == R.id.prev)
			{
				// When the service plays this playlist the request goes to the service; otherwise
				// only the local selection moves and the list is redrawn to show the new current
				// row.
				if (isPlayingThisPlaylist())
					startService(new Intent(audioService.getActionRewind(), null, this, audioService.getClass()));
				else
				{
					// Jump to the previous track in the playlist.
					if (playlist != null)
					{
						playlist.previous();
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
					startService(new Intent(audioService.getActionSkip(), null, this, audioService.getClass()));
				else
				{
					// Jump to the next track in the playlist.
					if (playlist != null)
					{
						playlist.advance(AdvanceReason.MANUAL);
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles the order; any order other than SEQUENTIAL switches to SEQUENTIAL, and
				// the toast names the new state.
				if (getPlaylistMode() == PlaylistOrder.SEQUENTIAL)
					setPlaylistMode(PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setPlaylistMode(PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or mode
				// counts as OFF, so the first tap then gives ONE_TRACK.
				RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ?
					playlist.repeatMode : RepeatMode.OFF;
				switch (repeatMode)
				{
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
	
	/** Handles selections from the context menu of a row in the list. */
	@Override public boolean onContextItemSelected(MenuItem item)
	{
		boolean result;
		
		// The adapter position is used as the item ID.
		final int position = item.getItemId();
		if (position != ListView.INVALID_POSITION)
		{
			// The group id picks the action for the row at position: 1 ringtone, 2 notification, 3
			// alarm, 4 share, 6 track info, 11 download and play, 12 download, 13 cancel download,
			// 14 and 15 play, 16 pause, 17 stop, 18 reset progress, 19 delete the cached file.
			final int menuId = item.getGroupId();
			AudioItem audioItem;
			
			switch (menuId)
			{
			case 1:
				// Each sound action first needs permission to write system settings; without it
				// the request is remembered and the user is asked to open the settings screen.
				// Example: group 3 with permission calls setSoundWithPermission(3, position),
				// which ends in setAsRingtone(position, 4).
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(1, position);
						break;
					}
					requestWriteSettingsPermission(1, position);
				}
				break;
			case 2:
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(2, position);
						break;
					}
					requestWriteSettingsPermission(2, position);
				}
				break;
			case 3:
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(3, position);
						break;
					}
					requestWriteSettingsPermission(3, position);
				}
				break;
			case 4:
				if (shareEnabled)
				{
					Intent shareIntent = null;
					
					if (playlist != null)
					{
						// The share text for a row uses buildTrackLabel, with the theme color name
						// as fallback; no playlist or no item only shows a toast.
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null)
						{
							String text = buildTrackLabel(item2);
							if (text.length() == 0)
							{
								text = getString(R.string.listening_to, ThemeColors.getName(this, themeColor));
							}
							
							// Make an intent to share the text via other apps.
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					
					if (shareIntent != null)
						startActivity(shareIntent);
				}
				break;
			case 6:
				if (playlist != null)
				{
					audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						audioItem.source.isLive();
						// The item is kept for onPrepareDialog, which starts the lookup when the
						// progress dialog 3 is shown.
						pendingTrackItem = audioItem;
						showDialog(3);
					}
				}
				break;
			case 11:
				if (playlist != null)
				{
					audioItem = playlist.getItem(position);
					// Only downloadable, non-live items are fetched: through the bound service
					// directly, or else by starting the cache service with a DOWNLOAD intent whose
					// AUTOPLAY extra is true, so the cache receiver plays the track once it is
					// downloaded.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive())
					{
						if (audioCacheService != null)
							audioCacheService.download(audioItem.uri, false, true);
						else
						{
							Intent intent = new Intent("net.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", audioItem.uri);
							intent.putExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", true);
							startService(intent);
						}
						
						Analytics.logEvent("Radio", "Play", "Radio74161");
					}
				}
				break;
			case 12:
				if (playlist != null)
				{
					audioItem = playlist.getItem(position);
					// Like the previous case but with AUTOPLAY false, so the downloaded file is
					// only stored.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive())
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(audioItem.uri, false, false);
							break;
						}
						Intent intent = new Intent("net.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
						intent.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", audioItem.uri);
						intent.putExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
				break;
			case 13:
				if (playlist != null && audioCacheService != null)
				{
					audioItem = playlist.getItem(position);
					if (audioItem != null)
						audioCacheService.cancelDownload(audioItem.uri);
				}
				break;
			case 14:
				playTrack(position);
				Analytics.logEvent("Radio", "Play", "Radio74161");
				break;
			case 15:
				playTrack(position);
				Analytics.logEvent("Radio", "Play", "Radio74161");
				break;
			case 16:
				// Pause and stop act only when the row is the current track of a playlist matching
				// the service's.
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(position))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(position))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
				}
				break;
			case 18:
				if (audioService != null && playlist != null)
				{
					// Resetting the row the service is playing resets the service's playback and
					// zeroes the row's stored progress; any other row only has its progress
					// zeroed, which needs the bound cache service.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPlayback();
						if (audioCacheService != null)
							audioCacheService.setItemProgress(playlist.getUri(position), 0);
						
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getUri(position), 0);
							
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null)
				{
					audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						// Deletes the cached file through the bound service, or by a DELETE intent
						// to the cache service when unbound.
						if (audioCacheService != null)
							audioCacheService.deleteItem(audioItem.uri);
						else
						{
							Intent intent = new Intent("net.mivorio.dev130378.app158040.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				// Unknown groups return the superclass result directly.
				return super.onContextItemSelected(item);
			}
			
			result = true;
		}
		else
			result = super.onContextItemSelected(item);
		
		return result;
	}
	
	/**
	 * Builds the controls and list, restores dialog and progress state, then obtains a playlist:
	 * while the playlist manager is busy the screen waits for its broadcast; otherwise an
	 * expandable list is requested from the cache file and a plain one is built at once.
	 */
	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		this.setToolbarTitle(R.string.Radio74161_activity_title);
		
		// Inflate the music controls layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the id declared in the inflated layout rather than replacing it.
			stub.setInflatedId(View.NO_ID);
			final View stubView = stub.inflate();
			if (stubView == null)
				stub.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);
		
		// Get handles to the user interface elements.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1)
			themeColor = ThemeColors.getDefault(this);
		
		boolean restoredTrackInfo = false;
		// The keys read here must match those written in onSaveInstanceState.
		if (savedInstanceState != null)
		{
			final Bundle state = savedInstanceState;
			showingTrackInfo = state.getBoolean("ShowingTrackInfo");
			lastBadTrackHtml = state.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) state.getParcelable("GettingTrackInfo");
			// A lookup that was in progress counts as showing track info when the playlist age is
			// chosen below.
			restoredTrackInfo = showingTrackInfo;
			if (pendingTrackItem != null)
				restoredTrackInfo = true;
			trackInfoTitle = state.getString("TrackInfoTitle");
			trackInfoAlbum = state.getString("TrackInfoAlbum");
			trackInfoArtist = state.getString("TrackInfoArtist");
			trackInfoYear = state.getString("TrackInfoYear");
			trackInfoShoutcast = state.getString("TrackInfoShoutcast");
			trackInfoDescription = state.getString("TrackInfoDescription");
			trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
			statusText = state.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			progressStartPending = state.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = state.getBoolean("NeedRefreshAction");
			playlistExpandable = state.getBoolean("PlaylistIsExpandable");
		}
		
		resumePending = false;
		
		// A load or expansion already running is not requested again; its result arrives through
		// PlaylistManagerReceiver.
		if (!Radio74161_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Radio74161_track_types, R.array.Radio74161_track_files);
			
			if (playlistExpandable)
			{
				needRefreshAction = true;
				
				// Load the previously saved playlist.
				long expiryTimeMillis = showingTrackInfo || restoredTrackInfo ?
					0L : 86400000L;
				loadPlaylist(expiryTimeMillis);
			}
			else
			{
				// A non-expandable list is built synchronously from the four resource arrays with
				// repeat off and the current order, then shown.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.cacheKey = ASSETS_FOLDER;
				expander = expander.withResources(this,
					R.array.Radio74161_track_files,
					R.array.Radio74161_track_titles,
					R.array.Radio74161_track_descriptions,
					R.array.Radio74161_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.order = getPlaylistMode();
				expander.repeatMode = RepeatMode.OFF;
				expander.className = getClass().getName();
				playlist = expander.build();
				
				refreshList();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// Without saved state the expandable flag is computed here; with saved state the
				// restored values stand.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio74161_track_types,
					R.array.Radio74161_track_files);
			}
			
			// A running expansion shows the refresh progress, deferred until the menu exists.
			if (Radio74161_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}
		
		// Volume keys control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Attach ads.
		LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.showContentAd(this, adContainer, AdConfig.Placement.CONTENT, false);
		
		// Remember the current display rotation.
		final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();
		// -1 makes applyToolbarColors take the icon color from the toolbar theme until a swatch
		// arrives.
		applyToolbarColors(-1);
	}
	
	/** Creates the track info dialog (2) and the progress dialog shown while getting track info (3). */
	@Override protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
		case 2:
			final LayoutInflater inflater = LayoutInflater.from(this);
			// The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read its
			// scroll position.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int which)
						{
							showingTrackInfo = false;
						}
					})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						showingTrackInfo = false;
					}
				})
				.create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Cancelling the progress dialog stops the lookup, forgets the item and
					// removes dialog 3 so the next request builds it again.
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
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	/** Inflates the options menu and sets up the share and refresh actions. */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		
		// The share action is either shown as an always-visible action with its icon or removed
		// from the menu.
		if (shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		// Remove the refresh action if we can't expand the playlist.
		if (needRefreshAction)
		{
			// The item is kept so progress can be shown on it; progress requested before the menu
			// existed is applied now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStartPending)
				showRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}
	
	@Override protected void onDestroy()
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
	
	/** Handles selections of items from the Options Menu. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		
		switch (item.getItemId())
		{
		case R.id.share:
			{
				String text = "";
				
				// Share text prefers the service's now-playing text, adding the uri of a remote
				// item; with no track it uses the playlist's current item, and last the theme
				// color name. Example: now playing "X" from a remote item with uri U gives
				// listening_to("X") then a space and U.
				if (audioService != null && audioService.hasTrack())
				{
					String trackName = audioService.getNowPlayingText();
					boolean hasName = trackName != null && trackName.length() > 0 &&
						!trackName.equals(getString(R.string.no_track));
					if (hasName)
						text = getString(R.string.listening_to, trackName);
					
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote())
					{
						if (text.length() > 0)
							text += " ";
						text += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// No active track, use the current track of the playlist.
					text = buildTrackLabel(playlist.getCurrentItem());
				}
				
				if (text.length() == 0)
					text = getString(R.string.listening_to, ThemeColors.getName(this, themeColor));
				
				// Make an intent to share the text via other apps.
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				handled = true;
			}
			break;
		case R.id.stop:
			if (audioService != null)
				startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
			handled = true;
			break;
		case R.id.refresh:
			// The list position is stored before expansion replaces the playlist, so refreshList
			// can scroll back to it.
			savePlaylistPosition();
			refreshPlaylist();
			Analytics.logEvent("Radio", "Refresh", "Radio74161");
			Analytics.logMessage("Radio", "Refresh", null);
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistOrder.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistOrder.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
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
		
		// Call super to pass unhandled cases and also handle the up button.
		return handled || super.onOptionsItemSelected(item);
	}
	
	@Override protected void onPause()
	{
		super.onPause();
		
		// Stores the list position and current track each time the screen leaves the foreground.
		savePlaylistPosition();
		
		retainingInstance = false;
	}
	
	@Override protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		// Dialog 2 is filled from the trackInfo strings; the title falls back to
		// track_has_no_title, and each optional field hides its heading, divider and text when
		// empty.
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView textView;
				
				View textTitle;
				View line;
				
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						textView.setText(trackInfoTitle);
					else
						textView.setText(getString(R.string.track_has_no_title));
				}
				
				textTitle = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (textTitle != null)
						textTitle.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (textTitle != null)
						textTitle.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				
				textTitle = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (textTitle != null)
						textTitle.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (textTitle != null)
						textTitle.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				
				textTitle = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (textTitle != null)
						textTitle.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (textTitle != null)
						textTitle.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				
				textTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (textTitle != null)
						textTitle.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (textTitle != null)
						textTitle.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				
				textTitle = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (textTitle != null)
						textTitle.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						
						// Scroll back to where the user left off.
						final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollview != null)
							scrollview.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollview.scrollTo(0, trackInfoScrollY);
								}
							});
					}
				}
				else
				{
					if (textTitle != null)
						textTitle.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			final AudioItem audioItem = pendingTrackItem;
			if (audioItem != null)
			{
				// Live items get a stream metadata lookup unless their uri equals
				// lastBadTrackHtml, in which case the dialog shows at once with empty info.
				if (audioItem.source.isLive())
				{
					if (isNewTrackHtml(audioItem.uri))
					{
						pendingTrackItem = audioItem;
						Radio74161PlayerListener listener = new Radio74161PlayerListener(this, audioItem);
						PlaybackListener metadataTask = new PlaybackListener(listener);
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[]{audioItem.uri});
					}
					else
					{
						showTrackInfo(audioItem, TrackInfo.empty());
					}
				}
				else
				{
					pendingTrackItem = audioItem;
					Radio74161MetadataListener listener = new Radio74161MetadataListener(this, audioItem);
					
					// Assets open relative to the playlist folder when one is set: folder "f" and
					// uri "a.mp3" open "f/a.mp3"; non-asset items are looked up by their uri.
					if (audioItem.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try
						{
							String uri = audioItem.uri;
							
							String assetRoot = playlist != null ? playlist.folder : null;
							String assetPath = assetRoot != null && !"".equals(assetRoot) ?
								assetRoot + "/" + uri : uri;
							
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						}
						catch (IOException e)
						{
							// A failing asset open clears the lookup and posts the error runnable
							// instead of showing info.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							
							if (handler != null)
								handler.post(new Radio74161TrackInfoErrorRunnable(this, audioItem));
						}
					}
					else
					{
						RemoteInfoTask localTask = new RemoteInfoTask(listener);
						trackInfoTask = localTask;
						localTask.execute(new String[]{audioItem.uri});
					}
				}
			}
			else
			{
				// With no pending item the failure runnable is posted and the case is logged.
				if (handler != null)
					handler.post(new Radio74161TrackInfoFailureRunnable(this));
				Analytics.logMessage("Radio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Handle the results of permission requests here.
	 *
	 * @param requestCode  The request code passed in requestPermissions(String[], int).
	 * @param permissions  The requested permissions.
	 * @param grantResults The grant results for the corresponding permissions.
	 */
	@Override public void onRequestPermissionsResult(int requestCode,
		String[] permissions, int[] grantResults)
	{
		// Codes 1 to 3 are the storage permission requests made by setSoundWithPermission; code 3
		// maps to sound type 4. A denied or empty result does nothing, and the pending request is
		// cleared in every case.
		switch (requestCode)
		{
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsRingtone(pendingTrackIndex, 1);
			break;
		
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsRingtone(pendingTrackIndex, 2);
			break;
		
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsRingtone(pendingTrackIndex, 4);
			break;
		
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		
		// Reset the state.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	@Override protected void onRestart()
	{
		super.onRestart();
		
		// Only an expandable playlist reacts: an EXPANDED status triggers a new expansion and a
		// SAVED one reloads the cache with a one-day max age.
		if (playlistExpandable)
		{
			AdHelper.refresh();
			
			PlaylistStatus status = Radio74161_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				refreshPlaylist();
			else if (status == PlaylistStatus.SAVED)
			{
				// Load the previously saved playlist.
				loadPlaylist(86400000L);
			}
		}
	}
	
	@Override protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override protected void onResume()
	{
		super.onResume();
	}
	
	/** Marks that the instance is being retained across a configuration change. */
	@Override public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/** Stores the track info dialog and playlist state. */
	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);
		
		// The keys written here must match those read back in onCreate.
		if (pendingTrackItem != null)
			state.putParcelable("GettingTrackInfo", pendingTrackItem);
		state.putString("LastBad7Html", lastBadTrackHtml);
		
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live dialog only while it shows; otherwise no key
		// is written and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null)
			{
				trackInfoScrollY = scrollview.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		// Save state of these text fields
		// regardless of whether track info is currently displayed.
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		
		state.putBoolean("StartProgressWhenActionReady", progressStartPending);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		// Status text.
		state.putString("StatusText", statusText);
	}
	
	@Override protected void onStart()
	{
		super.onStart();
		
		// The default play mode is read again on each start.
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		
		// Bind to the background service when the activity is started.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent bindIntent = new Intent("net.mivorio.dev130378.app158040.audio.action.START", null, this,
				AudioService.class);
			bindIntent.putExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
			bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		
		// The cache service is bound while the screen shows; it loads the screen's cache index.
		bindService(new Intent("net.mivorio.dev130378.app158040.AudioCache.action.START", null, this,
			AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		
		// Each receiver is registered only while its field is null, and onStop clears the fields,
		// so start and stop stay paired.
		if (cacheReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("net.mivorio.dev130378.app158040.AudioCache.broadcast.LOADED");
			filter.addAction("net.mivorio.dev130378.app158040.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("net.mivorio.dev130378.app158040.AudioCache.broadcast.DOWNLOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			registerReceiver(cacheReceiver, filter);
		}
		
		// Register a receiver for broadcasts from the audio service.
		if (audioServiceReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("net.mivorio.dev130378.app158040.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev130378.app158040.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}
		
		// Register a receiver for broadcasts from the background set ringtone service.
		if (ringtoneReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("net.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev130378.app158040.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}
		
		// Register a receiver for broadcasts from the background playlist manager.
		if (playlistReceiver == null)
		{
			final IntentFilter filter = new IntentFilter(
				"net.mivorio.dev130378.app158040.Radio74161.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev130378.app158040.Radio74161.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev130378.app158040.Radio74161.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev130378.app158040.Radio74161.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev130378.app158040.Radio74161.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver();
			
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, filter);
		}
		
		// Updates the controls when the service is already bound and plays this playlist;
		// otherwise it changes nothing.
		updatePlaybackUi();
	}
	
	@Override protected void onStop()
	{
		super.onStop();
		
		// Saves the playlist unless the manager is already saving or expanding it.
		if (playlistExpandable && !Radio74161_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Unbind from the service.
		if (serviceBound)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}
		// The cache service is unbound without a check because onStart binds it on every start.
		unbindService(cacheConnection);
		cacheServiceBound = false;
		
		if (cacheReceiver != null)
		{
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		// Unregister the audio service receiver.
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		// Unregister the set ringtone service receiver.
		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		// Unregister the playlist manager receiver.
		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Cached views are dropped so the next title and seek bar updates look them up again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}
	
	@Override protected void onToolbarSwatchReady(int panelColor, int contentColor)
	{
		// -1 means no panel color, and the background stays; a content color of -1 makes
		// applyToolbarColors use the theme.
		if (panelColor != -1)
		{
			toolbarColor = panelColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}
		applyToolbarColors(contentColor);
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	private String buildTrackLabel(AudioItem item2)
	{
		// Builds "title (album, artist, year)" from the parts present, adds the uri for remote
		// items, and wraps the result in the listening_to string. Example: title "Song", no album,
		// artist "A", year "1999" gives "Song (A, 1999)". Without a title the uri is used, and
		// without either an empty name.
		String songName;
		
		if (item2 != null)
		{
			songName = item2.title;
			if (songName != null && songName.length() > 0)
			{
				final String album = item2.album;
				final String artist = item2.artist;
				final String year = item2.year;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				
				if (hasAlbum || hasArtist || hasYear)
				{
					songName += " (";
					if (hasAlbum)
					{
						songName += album;
						if (hasArtist)
							songName += ", " + artist;
						if (hasYear)
							songName += ", " + year;
					}
					else if (hasArtist)
					{
						songName += artist;
						if (hasYear)
							songName += ", " + year;
					}
					else if (hasYear)
						songName += year;
					songName += ")";
				}
				
				if (item2.isRemote())
				{
					if (songName.length() > 0)
						songName += " ";
					songName += item2.uri;
				}
			}
			else if (item2.uri != null && item2.uri.length() > 0)
				songName = item2.uri;
			else
				songName = "";
		}
		else
			songName = "";
		
		return getString(R.string.listening_to, songName);
	}
	
	/**
	 * Sets the track as ringtone, notification or alarm sound, asking for the
	 * WRITE_EXTERNAL_STORAGE permission first if it is not granted.
	 *
	 * @param requestCode 1 for ringtone, 2 for notification sound, 3 for alarm sound.
	 * @param position    The position in the track list of the selected track item.
	 */
	private void setSoundWithPermission(final int requestCode, final int position)
	{
		// Stored before any dialog so the permission callbacks know which request and track to
		// finish.
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;
		
		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation? YES - explain then request permission.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message,
					new DialogInterface.OnClickListener()
					{
						@Override public final void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
							case AlertDialog.BUTTON_POSITIVE:
								// Yes button clicked, prompt for permission.
								ActivityCompat.requestPermissions(Radio74161.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
								break;
							
							case AlertDialog.BUTTON_NEGATIVE:
							default:
								// No button clicked, reset values and bail.
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							// Reset values and bail.
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			// NO - request the permission.
			else
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
		}
		else
		{
			// With storage permission held the request runs now; request code 3 becomes sound type
			// 4 to match getSoundTypeName.
			switch (requestCode)
			{
			case 1:
				setAsRingtone(position, 1);
				break;
			case 2:
				setAsRingtone(position, 2);
				break;
			case 3:
				setAsRingtone(position, 4);
				break;
			default:
				break;
			}
			
			// Reset the state.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/**
	 * Both buttons share one click listener, which tells them apart by the which value; cancelling
	 * goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
		DialogInterface.OnCancelListener onCancelListener)
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		AlertDialog dlg = builder.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create();
		dlg.show();
	}
	
	private void loadPlaylist(long expiryTimeMillis)
	{
		Intent intent = new Intent("net.mivorio.dev130378.app158040.Radio74161.PlaylistManager.action.LOAD", null,
			this, Radio74161_PlaylistManager.class);
		// The manager gets the cache file and the maximum accepted age; the results are handled as
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcasts in PlaylistManagerReceiver.
		intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", CACHE_FILENAME);
		intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryTimeMillis);
		startService(intent);
	}
	
	void showTrackInfo(final AudioItem audioItem, final TrackInfo info)
	{
		// Ends the lookup and shows dialog 2; the UI work is posted to the handler, so this may be
		// called from any thread.
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null)
			// Must show the dialog on the UI thread.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					
					// Only info other than the TrackInfo.empty() instance, compared by identity,
					// adds the song title and listener summary. Example: item title "R" and song
					// "S" give "R", two line separators, then "S".
					if (info != null && info != TrackInfo.empty())
					{
						String newline = System.getProperty("line.separator");
						
						String addTitle = info.getSongTitle();
						if (addTitle.length() > 0)
							trackInfoTitle = audioItem.title + newline + newline + addTitle;
						else
							trackInfoTitle = audioItem.title;
						trackInfoShoutcast = (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline +
							getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
							getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
							getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
							getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					
					// Artist, album and year are always cleared and the scroll reset; the
					// description comes from the item itself.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					if (isNewTrackHtml(audioItem.uri))
						Analytics.logMessage("Radio", "Show Track Info", "Valid 7.html");
					else
						Analytics.logMessage("Radio", "Show Track Info", "Invalid 7.html");
				}
			});
	}
	
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// The pause button shows only while playing and the service plays this playlist; in every
		// other case the play button shows.
		if (isPlaying && isPlayingThisPlaylist())
		{
			// Playing, show pause only.
			if (playButton == null)
				playButton = (ImageButton) findViewById(R.id.play);
			if (playButton != null)
				playButton.setVisibility(View.GONE);
			if (pauseButton == null)
				pauseButton = (ImageButton) findViewById(R.id.pause);
			if (pauseButton != null)
				pauseButton.setVisibility(View.VISIBLE);
		}
		else
		{
			// Not playing, show play only.
			if (playButton == null)
				playButton = (ImageButton) findViewById(R.id.play);
			if (playButton != null)
				playButton.setVisibility(View.VISIBLE);
			if (pauseButton == null)
				pauseButton = (ImageButton) findViewById(R.id.pause);
			if (pauseButton != null)
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	private boolean isNewTrackHtml(final String uri)
	{
		// A null uri never counts as new.
		return uri != null && !uri.equals(lastBadTrackHtml);
	}
	
	/** Shows the playlist in the list and restores the saved list position. */
	private void refreshList()
	{
		if (recyclerView != null)
		{
			// The adapter is created once with this activity as click and menu listener; later
			// calls only swap its playlist.
			if (recyclerView.getAdapter() == null)
			{
				final AudioListAdapter adapter = new AudioListAdapter(this, this, this,
					playlist, R.layout.audio_list_row_radio74161);
				adapter.setCache(audioCacheService);
				recyclerView.setAdapter(adapter);
			}
			else
			{
				final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}
			
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				// Scrolls to the position stored by savePlaylistPosition, or 0 when none was
				// stored.
				int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(index);
			}
			
			if (resumePending && playlist != null && audioService != null)
			{
				boolean sameList = playlist.matches(audioService.getPlaylist());
				// A pending resume plays the first track when the service is stopped, or paused on
				// a different playlist; the flag clears either way.
				if (audioService.isStopped() || (audioService.isPaused() && !sameList))
				{
					// No track is playing, play the first track.
					playTrack(0);
				}
				resumePending = false;
			}
		}
	}
	
	private PlaylistOrder getPlaylistMode()
	{
		// The order comes from the activity's playlist, else from the service, else SEQUENTIAL.
		PlaylistOrder result = null;
		
		if (result == null)
		{
			if (playlist != null)
				result = playlist.order;
			else if (audioService != null)
				result = audioService.getPlaylistOrder();
			else
				result = PlaylistOrder.SEQUENTIAL;
		}
		
		return result;
	}
	
	private static RepeatMode getRepeatModeOff()
	{
		return RepeatMode.OFF;
	}
	
	private void setRepeatMode(RepeatMode repeatMode, String message)
	{
		// Update the repeat mode for this playlist.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		
		// Persist the repeat mode.
		SharedPreferences settings = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(KEY_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
			showToast(message);
	}
	
	private void setPlaylistMode(PlaylistOrder playlistMode, String message)
	{
		// The order is set on both the activity's and the service's playlist, which may be one
		// instance, then its name is committed.
		if (playlist != null)
			playlist.order = playlistMode;
		
		final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			// Update the playlist used by the service as well.
			servicePlaylist.order = playlistMode;
		}
		
		// Persist the playlist mode.
		SharedPreferences settings = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(KEY_PLAYLIST_MODE, playlistMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
			showToast(message);
	}
	
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	private void savePlaylistPosition()
	{
		// Get the indexed location where the user was last in the list.
		if (layoutManager != null)
		{
			// The first fully visible row is stored; NO_POSITION, as with an empty list, stores 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			
			if (index == RecyclerView.NO_POSITION)
				index = 0;
			
			// Save state information.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (playlist != null)
					{
						// The playback state name and current index go into the activity's own
						// preferences with the list index.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	private void refreshPlaylist()
	{
		// Asks the manager to expand the list from the resource arrays and save it to the cache
		// file afterwards; the result returns as PLAYLIST_EXPANDED, and progress shows until then
		// or until an expand error.
		Intent intent = new Intent("net.mivorio.dev130378.app158040.Radio74161.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio74161_PlaylistManager.class);
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.cacheKey = ASSETS_FOLDER;
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.order = getPlaylistMode();
		expander.repeatMode = RepeatMode.OFF;
		expander.className = getClass().getName();
		
		// Hand the playlist to the manager directly instead of passing it in the intent.
		Radio74161_PlaylistManager.setPlaylist(expander.build());
		
		intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio74161_track_files);
		intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio74161_track_titles);
		intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio74161_track_descriptions);
		intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio74161_track_types);
		intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", CACHE_FILENAME);
		intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);
		startService(intent);
		
		showRefreshProgress();
	}
	
	private void savePlaylist()
	{
		// The manager writes the handed playlist to the cache file.
		Intent intent = new Intent("net.mivorio.dev130378.app158040.Radio74161.PlaylistManager.action.SAVE", null,
			this, Radio74161_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", CACHE_FILENAME);
		
		// Hand the playlist to the manager directly instead of passing it in the intent.
		Radio74161_PlaylistManager.setPlaylist(playlist);
		
		startService(intent);
	}
	
	private boolean isPlayingThisPlaylist()
	{
		final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		// False whenever the service or either playlist is missing.
		return audioService != null && playlist != null && playlist.matches(servicePlaylist);
	}
	
	/** Hands a new playlist to the audio service, keeping its current track and player state. */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// Unless the service already holds the activity's playlist, the new list is handed
				// over only when it matches the service's list, and then it inherits the service's
				// current track.
				if (!servicePlaylist.sameAs(playlist))
				{
					if (!servicePlaylist.matches(newPlaylist))
						return;
					
					// The service's index is trusted only when it points at the item the service
					// is playing; otherwise that item is looked up in the new list, first as an
					// item and then by uri. Example: index -1 while playing uri U, found at
					// position 5, gives 5.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 ||
						!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
							index = -1;
					}
					// An index not valid in the new list, such as -1, leaves its current index as
					// it was.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The service's playback state is copied so the new list reports the same state.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	
	/** Updates the track title, time and play/pause buttons from the audio service. */
	private void updatePlaybackUi()
	{
		// Acts only when the service plays this playlist; the title is fetched when no title view
		// is cached, and the progress updater starts while playing.
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				int songPosn = audioService.getPosition();
				if (songPosn != -1)
					setTimeText(TimeFormat.format(songPosn));
				else
					setTimeText("0:00");
				if (audioService.isPlaying() && currentTimeView != null)
					currentTimeView.postDelayed(progressUpdater, 1000L);
			}
			else
				setTimeText("0:00");
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	private boolean isCachedFile(String uri)
	{
		boolean result = false;
		
		// True only when the cache service is bound and the cached file exists on disk.
		if (audioCacheService != null && uri != null && uri.length() > 0)
		{
			String cachePath = audioCacheService.getItemPath(uri);
			File file = new File(cachePath);
			result = file.exists();
		}
		
		return result;
	}
	
	private void showRefreshProgress()
	{
		// Without the menu item the request is deferred through progressStartPending.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem,
				R.layout.actionbar_indeterminate_progress);
			progressStartPending = false;
		}
		else
		{
			// The refresh menu item is not created yet, show the progress later.
			progressStartPending = true;
		}
	}
	
	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		progressStartPending = false;
	}
	
	private void startBlinking()
	{
		if (blinkTimer != null)
			blinkTimer.start();
	}
	
	private void stopBlinking()
	{
		// Stopping leaves the time view visible whichever phase the blink ended in.
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	private void resetProgress()
	{
		// The seek bar is looked up again because onStop clears it.
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setTimeText("0:00");
	}
	
	/**
	 * Broadcast receiver for events sent by the AudioService to the activity.
	 * Filters and responds to certain events to update the UI.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// Ignore the event if this playlist is not playing.
			if (isPlayingThisPlaylist())
			{
				if ("net.mivorio.dev130378.app158040.broadcast.STATE_CHANGED".equals(action))
				{
					String stateName = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.STATE");
					intent.getIntExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 0);
					// The STATE extra must name a PlaybackState constant; valueOf throws for any
					// other value.
					switch (AudioService.PlaybackState.valueOf(stateName))
					{
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						break;
					
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// Stopping blanks the title unless it already shows no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					
					case Playing:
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
					
					// Rows are redrawn after every state change so the current row's marker
					// follows the player.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if ("net.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						int position = intent.getIntExtra("net.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						String seekTime = TimeFormat.format(position);
						setTimeText(seekTime);
					}
					else
					{
						int position = intent.getIntExtra("net.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
						String seekTime = TimeFormat.format(position);
						setTimeText(seekTime);
					}
				}
				else if ("net.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					// Update the status string.
					String statusText = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.NOW_PLAYING_TEXT");
					// Empty text shows no_track; text that arrives while stopped is blanked unless
					// the title already shows no_track.
					if (statusText == null || statusText.length() == 0)
						statusText = getString(R.string.no_track);
					else if (audioService != null && audioService.getState() ==
						AudioService.PlaybackState.Stopped &&
						Radio74161.this.statusText != null &&
						!Radio74161.this.statusText.equals(getString(R.string.no_track)))
					{
						statusText = "";
					}
					setTrackTitle(statusText);
				}
				else if ("net.mivorio.dev130378.app158040.broadcast.ERROR".equals(action))
				{
					String statusText = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.ERROR_MESSAGE");
					if (statusText != null)
						setTrackTitle(statusText);
				}
			}
		}
	}
	
	/** Broadcast receiver for events sent by the AudioCacheService to the activity. */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			// The rows show the cache state of their items, so each change of the cache redraws them.
			final AudioListAdapter adapter = (recyclerView != null) ? (AudioListAdapter) recyclerView.getAdapter() : null;
			// The adapter gets the current cache service on every broadcast; it may be null while
			// unbound.
			if (adapter != null)
				adapter.setCache(audioCacheService);
			final String action = intent.getAction();
			// LOADED starts a sync; DOWNLOADED with AUTOPLAY true plays the track named by
			// FROM_URI when that uri is in the playlist.
			if ("net.mivorio.dev130378.app158040.AudioCache.broadcast.LOADED".equals(action))
				startCacheSync();
			else if ("net.mivorio.dev130378.app158040.AudioCache.broadcast.DOWNLOADED".equals(action)
				&& intent.getBooleanExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", false) && playlist != null)
			{
				// Download and play: the track plays once its download is done.
				final int trackIndex = playlist.indexOfUri(intent.getStringExtra("net.mivorio.dev130378.app158040.extra.FROM_URI"));
				if (trackIndex >= 0)
					playTrack(trackIndex);
			}
		}
	}
	
	/** Broadcast receiver for events sent by the SetRingtoneService to the app. */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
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
	 * Broadcast receiver for events sent by the Radio74161_PlaylistManager service to the activity.
	 * Filters and responds to certain events to update the UI.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("net.mivorio.dev130378.app158040.Radio74161.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced, since it compares against the old
				// list; true when the service has no playlist or a matching one.
				final boolean samePlaylist =
					audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().matches(playlist));
				
				// A loaded list always starts with repeat off and keeps the current order.
				RepeatMode repeatMode = getRepeatModeOff();
				PlaylistOrder playlistMode = getPlaylistMode();
				
				Playlist newPlaylist = Radio74161_PlaylistManager.getPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = playlistMode;
					
					syncServicePlaylist(playlist);
					refreshList();
					// The loaded list is written back to the cache file.
					savePlaylist();
					
					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					
					// A paused track in the loaded list starts the time blinking again.
					if (audioService != null && isPlayingThisPlaylist() &&
						audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("net.mivorio.dev130378.app158040.Radio74161.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action))
			{
				// No saved playlist could be loaded, expand a new one.
				refreshPlaylist();
			}
			else if ("net.mivorio.dev130378.app158040.Radio74161.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action))
			{
				// Handled like a loaded list except it is not saved here, as the expand request
				// asked the manager to save after expanding; progress is hidden at the end even
				// when no list came back.
				final boolean samePlaylist =
					audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().matches(playlist));
				
				RepeatMode repeatMode = getRepeatModeOff();
				PlaylistOrder playlistMode = getPlaylistMode();
				
				Playlist newPlaylist = Radio74161_PlaylistManager.getPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = playlistMode;
					
					syncServicePlaylist(playlist);
					refreshList();
					
					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshProgress();
			}
			else if ("net.mivorio.dev130378.app158040.Radio74161.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString =
					intent.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// needs action, hiding the progress.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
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
	
	/** Starts a cache sync in place of one that still runs. */
	private void startCacheSync()
	{
		// Only the newest sync counts; the old task is cancelled and its loop stops at the next
		// track check.
		if (cacheSyncTask != null)
			cacheSyncTask.cancel(true);
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}
	
	/** Syncs the audio cache item states with the playlist and the audio service. */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set before execute; the task reads the activity's fields from its worker thread.
		 */
		Radio74161 activity;
		
		@Override protected final void onCancelled()
		{
		}
		
		/** Runs in the worker thread. */
		@Override protected final Object doInBackground(Object[] taskArguments)
		{
			boolean modified;
			
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// The cache and auto download settings are read once per run.
				final boolean keepSaved = CacheSettings.isCacheEnabled();
				boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					final boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// With another playlist playing, AudioItem.empty() is used as the current item
					// so no row counts as current.
					final AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int trackCount = activity.playlist.size();
					modified = false;
					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem item2 = activity.playlist.getItem(i);
						if (item2 != null)
						{
							final String uri = item2.uri;
							final boolean isCurrentTrack = item2.isSameAs(currentItem);
							
							if (activity.audioCacheService.hasItem(uri))
							{
								final CacheItem itemRef =
									activity.audioCacheService.getItem(uri);
								
								// A saved mark stays only when caching is enabled and the cached
								// file exists; otherwise it is cleared.
								if (itemRef.saved && !(keepSaved && activity.isCachedFile(uri)))
								{
									activity.audioCacheService.setItemSaved(uri, false);
									modified = true;
								}
								
								// Start downloading queued track items, if allowed.
								CacheState status = itemRef.state;
								// Queued items start downloading when auto download is on and the
								// item is downloadable and not live; otherwise a row still marked
								// PLAYING or STREAMING that is not the current track becomes
								// STOPPED.
								if (downloadAllowed && status == CacheState.QUEUED)
								{
									if (item2.isDownloadable() && !item2.source.isLive())
									{
										activity.audioCacheService.download(item2.uri, false, false);
									}
								}
								else if ((status == CacheState.PLAYING ||
									status == CacheState.STREAMING) && (!samePlaylist || !isCurrentTrack))
								{
									activity.audioCacheService.setItemStatus(uri, CacheState.STOPPED);
									modified = true;
								}
							}
							
							// The current track's state then follows the player: STREAMING or
							// PLAYING while playing, PAUSED when paused, unchanged when stopped.
							// These branches always count as a change, so a playing or paused
							// player always redraws the list.
							if (samePlaylist && isCurrentTrack)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setItemStatus(uri, CacheState.STREAMING);
										modified = true;
									}
									else
									{
										activity.audioCacheService.setItemStatus(uri, CacheState.PLAYING);
										modified = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemStatus(uri, CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the playback service only the saved marks are checked.
					final int trackCount = activity.playlist.size();
					modified = false;
					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem item2 = activity.playlist.getItem(i);
						if (item2 != null)
						{
							final String uri = item2.uri;
							
							if (activity.audioCacheService.hasItem(uri) &&
								activity.audioCacheService.getItem(uri).saved &&
								!(keepSaved && activity.isCachedFile(uri)))
							{
								activity.audioCacheService.setItemSaved(uri, false);
								modified = true;
							}
						}
					}
				}
			}
			else
			{
				if (activity.playlist != null)
				{
					AudioCacheService service = activity.audioCacheService;
				}
				modified = false;
			}
			
			return new Boolean(modified);
		}
		
		/** Refreshes the list if anything changed. Runs in the main thread. */
		@Override protected final void onPostExecute(Object taskResult)
		{
			final Boolean modified = (Boolean) taskResult;
			// A cancelled task, or one that changed nothing, leaves the list alone.
			if (!isCancelled() && modified && activity.recyclerView != null)
			{
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
	
	@Override
	public final void onTrackPlay(int position)
	{
		// Negative positions are ignored.
		if (position >= 0)
		{
			playTrack(position);
			Analytics.logEvent("Radio", "Play", "Radio74161");
		}
	}
	
	private void playTrack(int trackIndex)
	{
		// The playlist index is set first; the item is then read from the adapter, and without an
		// item or a service nothing more happens.
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
		
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			
			Intent requestIntent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
			
			requestIntent.putExtra("net.mivorio.dev130378.app158040.extra.TRACK_INDEX", trackIndex);
			
			startService(requestIntent);
			
			// Clearing the cached title view makes updatePlaybackUi fetch the new now-playing
			// text.
			trackTitleView = null;
			// When not yet bound, the same play intent binds the service, and onServiceConnected
			// then updates the controls.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(requestIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}
	
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position)
	{
		// The group id is the action read by onContextItemSelected and the item id is the row
		// position. Track info needs an item, and the ringtone entry also needs telephony.
		if (playlist != null && playlist.isValidIndex(position))
		{
			// Context Menu for the selected track.
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			
			if (ringtoneEnabled && hasTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}
	
	/**
	 * Issues the request to set the specified track as the target sound.
	 * Must be called after checking for WRITE_EXTERNAL_STORAGE permission.
	 *
	 * @param trackIndex The index of the track.
	 * @param soundType  The sound type (1 ringtone, 2 notification, 4 alarm).
	 */
	private void setAsRingtone(int trackIndex, int soundType)
	{
		// Checks in order: external storage mounted, a playlist, a valid index, an item that is
		// not live, and telephony for a ringtone; the first failure shows a toast. When all pass,
		// SetRingtoneService gets the item, the playlist folder and the sound type.
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null)
				{
					if (item.source.isLive())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && soundType == 1)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("net.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("net.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("net.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			// No external storage.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
	}
	
	private String getSoundTypeName(int soundType)
	{
		String soundName;
		
		// Sound types are 1, 2 and 4; any other value throws IllegalArgumentException.
		switch (soundType)
		{
		case 1:
			soundName = getString(R.string.ringtone);
			break;
		case 2:
			soundName = getString(R.string.notification_sound);
			break;
		case 4:
			soundName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return soundName;
	}
	
	private void setTrackTitle(final String text)
	{
		// Kept even when the view is missing, so the text is still saved with the instance state.
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}
	
	private void setTimeText(final String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}
	
	/** Applies the toolbar content color (or the theme's color for -1) to the playback controls. */
	private void applyToolbarColors(int toolbarTextColor)
	{
		// -1 derives the icon color as the contrast color of the toolbar theme's primary color;
		// when the theme attribute is unset, the previous icon color stays.
		if (toolbarTextColor == -1)
		{
			int toolbarTextTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTextTheme != 0)
				this.iconColor = ThemeUtils.getContrastColor(ThemeUtils
					.getColorPrimary(this, toolbarTextTheme));
		}
		else
			this.iconColor = toolbarTextColor;
		
		this.toolbarTextColor = this.iconColor;
		// The text color starts as the icon color and is replaced by a theme contrast color, given
		// the icon color as second argument, when the theme is set.
		int toolbarTextTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTextTheme != 0)
			this.toolbarTextColor = ThemeUtils.getContrastColor(ThemeUtils
				.getColorPrimary(this, toolbarTextTheme), this.iconColor);
		
		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null)
			playIcon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null)
			pauseIcon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(this.iconColor);
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null)
			timeCurrent.setTextColor(this.iconColor);
		ImageView stopIcon = (ImageView) findViewById(R.id.stop);
		if (stopIcon != null)
			stopIcon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
	}
	
	private boolean canWriteSettings()
	{
		boolean result = true;
		
		// Before Android M writing system settings needs no runtime grant, so the check passes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			result = Settings.System.canWrite(this);
		
		return result;
	}
	
	private void requestWriteSettingsPermission(final int requestCode, final int position)
	{
		// Stored first so onActivityResult can resume the request after the settings screen
		// returns.
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;
		
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message,
			new DialogInterface.OnClickListener()
			{
				@Override public final void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
					case AlertDialog.BUTTON_POSITIVE:
						// Yes button clicked, open the write settings screen.
						Intent goToSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// Opens the write-settings screen for this package; its result comes back
						// under REQUEST_CONFIG_CHANGES.
						goToSettings.setData(Uri.parse("package:" + "net.mivorio.dev130378.app158040"));
						startActivityForResult(goToSettings, REQUEST_CONFIG_CHANGES);
						break;
					
					case AlertDialog.BUTTON_NEGATIVE:
					default:
						// No button clicked, reset values and bail.
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					// Reset values and bail.
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}
	
	private boolean hasTelephony()
	{
		// Telephony is assumed when no TelephonyManager is available; only PHONE_TYPE_NONE counts
		// as none.
		boolean result = true;
		
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm != null)
		{
			if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
				result = false;
		}
		
		return result;
	}
	
}
