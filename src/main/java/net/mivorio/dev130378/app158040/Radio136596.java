/*
 * Runs a radio playlist screen. It builds or loads the station list, shows it in a RecyclerView,
 * and sends play, pause, stop, skip and per-item actions to a bound AudioService through start
 * intents. A second bound AudioCacheService keeps a state for each item, and CacheSyncTask brings
 * that state in line with the player whenever the player state or the cache index changes. Loading
 * and expanding the playlist run in Radio136596_PlaylistManager, which answers by broadcast;
 * PlaylistManagerReceiver then swaps in the new list and hands it to the player. Both services are
 * bound and four receivers registered in onStart, then released in onStop, so every field tied to
 * them is valid only between those calls. Track info and setting a track as a sound go through
 * dialogs and permission requests, whose pending request lives in pendingRequestCode and
 * pendingRequestAction.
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

import net.mivorio.dev130378.app158040.AudioService.PlaybackState;
import net.mivorio.dev130378.app158040.CacheItem.CacheState;
import net.mivorio.dev130378.app158040.Playlist.AdvanceReason;
import net.mivorio.dev130378.app158040.Playlist.ExpandMode;
import net.mivorio.dev130378.app158040.Playlist.PlaylistExpander;
import net.mivorio.dev130378.app158040.Playlist.PlaylistOrder;
import net.mivorio.dev130378.app158040.Playlist.RepeatMode;

public class Radio136596 extends MivorioActivity implements View.OnClickListener, 
		AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	/**
	 * Index into ThemeColors; -1 until onCreate fills in the default. The share actions use it to
	 * name the theme when they have no track text.
	 */
	int themeIndex = -1;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioReceiver;
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog's ScrollView. onSaveInstanceState stores it while the
	 * dialog shows, and onPrepareDialog scrolls back to it once the description is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo* strings hold the track info dialog's contents. showTrackInfo fills them,
	 * onPrepareDialog reads them and hides any section whose value is null or empty, and the
	 * instance state bundle carries them across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True from showTrackInfo until the dialog's OK button or cancel clears it. It decides whether
	 * the scroll offset is saved, and in onCreate it forces a playlist reload with max age 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Item whose info is being fetched. It must be set before DIALOG_GETTING_TRACK_INFO is shown,
	 * because onPrepareDialog reads it to choose and start the fetch. It is saved as a Parcelable
	 * so a fetch in progress survives recreation.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info fetch. Cancelling the progress dialog or destroying the activity cancels
	 * it; showTrackInfo clears it once a result arrives.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Uri whose live metadata is not fetched again; isUnseenTrackInfo compares against it. It is
	 * volatile, so any thread reads the latest write, and it is kept in the instance state bundle.
	 */
	volatile String lastBadTrackInfo;
	/**
	 * Last text passed to setTitleText. It is saved and restored with the instance state, and on
	 * Stopped it is compared with the no_track string to decide whether to blank the title.
	 */
	private String statusText;
	private TextView titleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Asks for the first track to play once both the playlist and the player are ready.
	 * refreshList or onServiceConnected, whichever can act first, consumes it and clears it.
	 */
	private boolean pendingAutoPlay;
	private boolean retainingInstance;
	/**
	 * True when the track resources describe a list that must be expanded by the manager. In that
	 * case the playlist is loaded from and saved to Radio136596_playlist.json, saved in onStop and
	 * reloaded in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when the refresh spinner is requested before the options menu exists;
	 * onCreateOptionsMenu shows the spinner once it has the menu item.
	 */
	private boolean startProgressPending;
	/**
	 * Keeps the refresh item in the options menu. It is true only for expandable playlists and is
	 * saved with the instance state.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	private Playlist playlist;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private static boolean sEnabled = true;
	/**
	 * Static helper shared by all instances; isParentReachable asks it about the parent screen.
	 */
	private static MivorioActivity.NavigationHelper sParentChecker = new MivorioActivity.NavigationHelper();
	/**
	 * serviceBound turns true in onServiceConnected. serviceBindRequested turns true as soon as
	 * bindService is called, so onStart does not bind a second time while a connection is pending.
	 * onStop clears both.
	 */
	private boolean serviceBound;
	private boolean serviceBindRequested;
	private AudioService audioService;
	private boolean cacheBound;
	private CacheSession pendingDialog;
	private CacheSyncTask syncTask;
	private AudioCacheServiceReceiver cacheReceiver;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Read again from PodcastPreferences in each onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * Pending sound request. The code is the sound kind (1 ringtone, 2 notification, 3 alarm, as
	 * mapped in checkStoragePermissionAndSet and onRequestPermissionsResult) and the action is the
	 * list position. -1 in both means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestAction = -1;
	/**
	 * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
	 * it.
	 */
	private Toast toast = null;
	private int toolbarColor;
	/**
	 * Tint for the play, pause and stop icons and the title and time text; applyThemeColor sets
	 * it.
	 */
	private int themeColor = -0x20000001;
	private int toolbarColorAlt = -0x20000001;
	/**
	 * These flags gate both the context menu entries in onCreateTrackMenu and the matching cases
	 * in onContextItemSelected.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;
	private boolean blinkOn = false;
	/**
	 * Created with the activity on the main thread, so runnables posted to it from fetch listeners
	 * run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read in onCreate.
	 */
	private int rotation = -1;
	/**
	 * Connection to the player service. On connect it syncs the controls and restarts the paused
	 * blink. If the service has no playlist it gives it this one; if the service already plays a
	 * matching list, it takes the service's object as its own.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
	    	// The binder carries a reference to the service, which can come back null; every use
	    	// below checks for that.
	    	audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			syncPlaybackUi();
			if (audioService != null) {
				if (isPlayingThisPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null)
							blinker.start();
					}
				}
			}
			// The hand-over needs both a playlist and a service. A non-empty service list that
			// does not match is left alone, so playback of another screen's list goes on.
			if (playlist != null && audioService != null) {
				Playlist t = audioService.getPlaylist();
				if (t == null || t.size() == 0) {
					audioService.setPlaylist(playlist);
					// Player type 3 is the same value this class puts in every play intent and
					// start intent.
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.matches(t)) {
					// Taking the service's own object means the screen and the player share one
					// current index and playback state, and the adapter is switched to it too.
					playlist = t;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(t);
				}
				// Autoplay that was waiting for the binding runs here, and only once.
				if (pendingAutoPlay) {
					playTrackAt(0);
					pendingAutoPlay = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};
	/**
	 * Connection to the cache service. On connect the cache data file for this screen is queued.
	 * On disconnect the cache is marked unbound.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName arg0, IBinder service) {
	    	audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			audioCacheService.queueFile("Radio136596_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			pendingDialog = null;
		}
	};
	/**
	 * Each run flips the time view between visible and invisible. Paused starts the blinker.
	 * Preparing, Playing and Stopped stop it and force the view visible, because a stop can land
	 * on the invisible half.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkOn)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * Updates the seek bar and elapsed time from the service once a second. It reschedules itself
	 * only while the service reports playing, so the loop ends by itself on pause or stop;
	 * syncPlaybackUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				// The seek bar is looked up again after a restart, as the Stopped state does.
				if (seekBar == null)
					seekBar = (SeekBar)findViewById(R.id.seekbar);
				if (seekBar != null) {
					// The service returns -1 for no position, and that shows as 0:00. For example,
					// 65000 goes through TimeFormat.format.
					int p = audioService.getPosition();
					if (p != -1) {
			        	seekBar.setProgress(p);
						setTimeText(TimeFormat.format(p));
					}
					else {
			        	seekBar.setProgress(p);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else {
					// Without a seek bar only the time text is updated, and the next run is posted
					// through the time view.
					int p = audioService.getPosition();
					if (p != -1)
						setTimeText(TimeFormat.format(p));
					else
						setTimeText("0:00");
					if (audioService.isPlaying())
						currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	
	/** Starts a cache sync in place of one that still runs. */
	private void startCacheSync() {
		// cancel(true) may interrupt the old run. The task checks isCancelled in its loops and in
		// onPostExecute, so an old run stops early and never redraws.
		if (syncTask != null)
			syncTask.cancel(true);
		syncTask = new CacheSyncTask();
		syncTask.owner = this;
		syncTask.execute();
	}

	/**
	 * Background pass over every playlist item that brings the cache's state for it in line with
	 * the files on disk and the player. It returns whether anything changed, and the main thread
	 * then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by startCacheSync before execute; the task reads the activity's playlist and
		 * services through it.
		 */
		Radio136596 owner;

		@Override
		final protected Object doInBackground(Object[] params) {
			boolean dirty = false;
			
			if (owner.playlist != null && owner.audioCacheService != null) {
				// Both settings are read once per run.
				boolean checkFiles = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (owner.audioService != null) {
					// Player state is copied only when the service plays a list matching this one.
					// Otherwise AudioItem.empty() is used as the current item, and the isPlaying
					// guard below keeps every item's state untouched.
					boolean isPlaying = owner.playlist.matches(owner.audioService.getPlaylist());
					AudioItem current = isPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int count = owner.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(current);
							if (owner.audioCacheService.hasItem(uri)) {
								CacheItem ci = owner.audioCacheService.getItem(uri);
								// With caching disabled, checkFiles is false, so the test is true
								// for any saved item and every saved flag is cleared. With caching
								// enabled, only items whose cached file is missing lose the flag.
								if (ci.saved && !(checkFiles && owner.isCachedFileAvailable(uri))) {
									owner.audioCacheService.setItemSaved(uri, false);
									dirty = true;
								}
								CacheState state = ci.state;
								// Auto-download picks up only QUEUED items that are downloadable
								// and not live. The false, false arguments are the same ones the
								// manual download uses, so nothing autoplays.
								if (autoDownload && state == CacheState.QUEUED) {
									if (item.isDownloadable() && !item.source.isLive()) {
										owner.audioCacheService.download(item.uri, false, false);
									}
								}
								else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
									// A row still marked playing or streaming that is not the
									// player's current item goes back to STOPPED, so only the
									// current row can show as active.
									if (!isPlaying || !isCurrent) {
										owner.audioCacheService.setItemStatus(uri, CacheState.STOPPED);
										dirty = true;
									}
								}
							}
							// The current item mirrors the player: playing and streaming gives
							// STREAMING, playing otherwise gives PLAYING, paused gives PAUSED. Any
							// other player state leaves the cache state as it was.
							if (isPlaying && isCurrent) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setItemStatus(uri, CacheState.STREAMING);
										dirty = true;
									}
									else {
										owner.audioCacheService.setItemStatus(uri, CacheState.PLAYING);
										dirty = true;
									}
								}
								else if (owner.audioService.isPaused()) {
									owner.audioCacheService.setItemStatus(uri, CacheState.PAUSED);
									dirty = true;
								}
							}
						}
					}
				}
				else {
					// With no player bound, only the saved flags are checked; play states are left
					// as they are.
					int count = owner.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (owner.audioCacheService.hasItem(uri)) {
								CacheItem ci = owner.audioCacheService.getItem(uri);
								if (ci.saved && !(checkFiles && owner.isCachedFileAvailable(uri))) {
									owner.audioCacheService.setItemSaved(uri, false);
									dirty = true;
								}
							}
						}
					}
				}
			}
			else {
				if (owner.playlist != null) {
					AudioCacheService service = owner.audioCacheService;
				}
			}
			return new Boolean(dirty);
		}

		@Override
		final protected void onCancelled()  {
		}

		@Override
		final protected void onPostExecute(Object result)  {
			Boolean dirty = (Boolean)result;
			if (!isCancelled()) {
				if (dirty) {
					if (owner.recyclerView != null) {
						RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	
	@Override
	protected boolean isParentReachable() {
		return sParentChecker.isReachable(this, "material");
	}
	
	/**
	 * Builds share text from an item's tags. For example, title "Song", artist "A", year "1999"
	 * gives "Song (A, 1999)". Album and year are joined with ", " after whichever comes first.
	 * Remote items add a space and their uri, and an item without a title falls back to its uri.
	 * The result is always wrapped in the listening_to string, even when the item is null.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				text = item.title;
				if (hasArtist || hasAlbum || hasYear) {
					text += " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum)
							text += ", " + album;
						if (hasYear)
							text += ", " + year;
					}
					else if (hasAlbum) {
						text += album;
						if (hasYear)
							text += ", " + year;
					}
					else if (hasYear) {
						text += year;
					}
					text += ")";
				}
				if (item.isRemote()) {
					if (text.length() > 0)
						text += " ";
					text += item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0) {
				text = item.uri;
			}
		}
		String shareText = getString(R.string.listening_to, text);
		return shareText;
	}

	/**
	 * Sets one of the three sound kinds for the item at selectedIndex, asking for storage write
	 * permission first if needed. The request is stored before the check, so
	 * onRequestPermissionsResult, or the rationale dialog, can finish it later; every path that
	 * ends here clears it.
	 */
	private void checkStoragePermissionAndSet(int requestCode, int selectedIndex) {
		pendingRequestCode = requestCode;
		pendingRequestAction = selectedIndex;
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
	    	// The system says a rationale is due, so the user confirms first. Only OK goes on to
	    	// the system permission prompt.
	    	if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String msg = getString(R.string.file_save_permission_request);
	    		showConfirmDialog(msg, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						// BUTTON2 is the negative button and BUTTON1 the positive one.
						// showConfirmDialog gives both buttons this same listener, so "which" is
						// the only way to tell them apart.
						case DialogInterface.BUTTON2:
							pendingRequestCode = -1;
							pendingRequestAction = -1;
							break;
						case DialogInterface.BUTTON1:
							// The stored kind is used as the request code, so
							// onRequestPermissionsResult maps 1, 2 or 3 back to the sound type.
							ActivityCompat.requestPermissions(Radio136596.this,
					              new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
							break;
						default:
							pendingRequestCode = -1;
							pendingRequestAction = -1;
							break;
						}
					}
	    		}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						pendingRequestCode = -1;
						pendingRequestAction = -1;
					}
	    		});
	    	}
	    	else {
		        ActivityCompat.requestPermissions(this,
		                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
		                requestCode);
	    	}
	    }
	    else {
	    	// Permission is already held, so the action runs now. A code outside 1 to 3 does
	    	// nothing, but the pending request is still cleared.
	    	switch (requestCode) {
	    	case 1: setItemAsSound(selectedIndex, RingtoneManager.TYPE_RINGTONE); break;
	    	case 2: setItemAsSound(selectedIndex, RingtoneManager.TYPE_NOTIFICATION); break;
	    	case 3: setItemAsSound(selectedIndex, RingtoneManager.TYPE_ALARM); break;
	    	}
	    	pendingRequestCode = -1;
	    	pendingRequestAction = -1;
	    }
	}

	/**
	 * Asks the manager to load the saved playlist file, passing maxAge through.
	 * PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts, and NOT_LOADED falls
	 * back to expandPlaylist.
	 */
	private void loadPlaylistWithMaxAge(long maxAge) {
		Intent intent = new Intent("net.mivorio.dev130378.app158040.Radio136596.PlaylistManager.action.LOAD", null, this, Radio136596_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio136596_playlist.json");
		intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	/**
	 * Sets the order on both the screen's playlist and the service's, which may be different
	 * objects, and stores the enum name under PLAYLIST_MODE. A toast shows only when text is
	 * given, so the menu path stays silent.
	 */
	private void setPlaylistMode(PlaylistOrder mode, String modeText) {
		if (playlist != null)
			playlist.order = mode;
		Playlist t = null;
		if (audioService != null)
			t = audioService.getPlaylist();
		if (t != null)
			t.order = mode;
		SharedPreferences settings = getSharedPreferences("net.mivorio.dev130378.app158040.AudioActivity", 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (modeText != null && modeText.length() > 0)
			showToast(modeText);
	}
	
	/**
	 * The repeat mode goes to the service through its setter and to the screen's playlist as a
	 * field, and is stored under REPEAT_MODE in the same preferences file as the order.
	 */
	private void setRepeatMode(RepeatMode mode, String modeText) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		SharedPreferences settings = getSharedPreferences("net.mivorio.dev130378.app158040.AudioActivity", 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (modeText != null && modeText.length() > 0)
			showToast(modeText);
	}
	
	/**
	 * Play and pause replace each other in the same spot. The pause button shows only when the
	 * player is playing this screen's list; playback of any other list shows play. The buttons are
	 * looked up lazily because onStop does not keep them.
	 */
	private void updateControlButtons(boolean isPlaying) {
		isPlaying = isPlaying && isPlayingThisPlaylist();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * False for a null url; otherwise true unless the url is the one last marked in
	 * lastBadTrackInfo.
	 */
	private boolean isUnseenTrackInfo(String url) {
		return url != null && !url.equals(lastBadTrackInfo);
	}

	/**
	 * Needs the cache service bound and a non-empty uri; it then checks that the file at the
	 * cache's path exists.
	 */
	private boolean isCachedFileAvailable(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getItemPath(uri)).exists();
	}
	
	/**
	 * Asks the user to allow system settings writes before a sound can be set. Callers pass the
	 * sound kind first and the list position second, and they are stored in that order as code and
	 * action. After the settings screen returns, onActivityResult with request 50 goes on with
	 * them.
	 */
	private void requestWriteSettingsPermission(final int selectedIndex, final int action) {
		this.pendingRequestCode = selectedIndex;
		this.pendingRequestAction = action;
		String msg = getString(R.string.write_settings_permission_request);
		showConfirmDialog(msg, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON2:
					pendingRequestCode = -1;
					pendingRequestAction = -1;
					break;
				case DialogInterface.BUTTON1:
				    // Opens the system screen that allows this package to write settings. The
				    // result comes back in onActivityResult under request code 50.
				    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
			        intent.setData(Uri.parse("package:net.mivorio.dev130378.app158040"));
			        startActivityForResult(intent, 50);
					break;
				default:
					pendingRequestCode = -1;
					pendingRequestAction = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				pendingRequestCode = -1;
				pendingRequestAction = -1;
			}
		});
	}

	/**
	 * Null or empty messages are ignored; otherwise the shared Toast is retargeted and shown.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Gives a freshly loaded or expanded playlist to the player without losing its place. If the
	 * player holds a different list object that matches the new one, the player's current track is
	 * found in the new list and made its current index. A list that does not match is never
	 * pushed.
	 */
	private void updateServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.prepare();
				// When the player's list is not the screen's own object, the current track has to
				// be carried over by lookup.
				if (!current.sameAs(playlist)) {
					if (!current.matches(newPlaylist))
						return;
					// Uses the player list's index if it still points at the player's current
					// item; otherwise it searches the new list by item, then by uri. For example,
					// the item sits at 4 in the new list: index 4 is set.
					int newTrackIndex = current.getCurrentIndex();
					if (newTrackIndex == -1 || !AudioItem.areSame(current.getItem(newTrackIndex), audioService.getCurrentItem())) {
						AudioItem curItem = audioService.getCurrentItem();
						if (curItem != null) {
							newTrackIndex = newPlaylist.indexOf(curItem);
							if (newTrackIndex == -1)
								newTrackIndex = newPlaylist.indexOfUri(curItem.uri);
						}
						else
							newTrackIndex = -1;
					}
					// -1, meaning not found, leaves the new list's own current index alone.
					if (newPlaylist.isValidIndex(newTrackIndex))
						newPlaylist.setCurrentIndex(newTrackIndex);
				}
				// The new list gets the player's state, so rows and saved state show the live
				// state.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	
	/**
	 * Recolors the transport icons and the title and time text. A color of -1 means derive one
	 * that contrasts with the toolbar theme's primary color. toolbarColorAlt is worked out as a
	 * contrast against both that primary and the chosen color.
	 */
	@SuppressWarnings("deprecation")
	private void applyThemeColor(int color) {
		if (color == -1) {
			int colorResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (colorResId != 0) {
				themeColor = ThemeUtils.getContrastColor(ThemeUtils.getColorPrimary(this, colorResId));
			}
		}
		else {
			themeColor = color;
		}
		this.toolbarColorAlt = this.themeColor;
		int colorResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (colorResId != 0) {
			this.toolbarColorAlt = ThemeUtils.getContrastColor(ThemeUtils.getColorPrimary(this, colorResId), this.themeColor);
		}
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null)
			title.setTextColor(this.themeColor);
		TextView time = (TextView)findViewById(R.id.time_current);
		if (time != null)
			time.setTextColor(this.themeColor);
		ImageView stop = (ImageView)findViewById(R.id.stop);
		if (stop != null)
			stop.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Checks, in order: external storage is mounted, a playlist exists, the index is valid, the
	 * item is not live, and a ringtone needs a phone radio. Each failure shows its own long toast.
	 * When all pass, SetRingtoneService does the work and broadcasts to SetRingtoneReceiver.
	 */
	private void setItemAsSound(int index, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (this.playlist != null) {
				AudioItem i = null;
				if (playlist.isValidIndex(index))
					i = playlist.getItem(index);
				if (i != null) {
					if (i.source.isLive()) {
						String message = this.getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("net.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_ITEM", i);
						intent.putExtra("net.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("net.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						this.startService(intent);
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
			String ringtoneTypeText = ringtoneTypeName(ringtoneType);
			String message = this.getString(R.string.unable_to_set_no_external_storage, ringtoneTypeText);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The time view is looked up lazily, because onStart may run before the controls exist and it
	 * must work again after onStop.
	 */
	private void setTimeText(String time) {
		if (currentTimeView == null)
			currentTimeView = (TextView)this.findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	/**
	 * Plays the item at a list position. The playlist's index moves first. Nothing is sent when
	 * the adapter has no item there or the player is not bound. The play intent is also used to
	 * bind when no binding exists yet, and onServiceConnected then syncs the controls.
	 */
	private void playTrackAt(int position) {
		if (playlist != null)
			playlist.setCurrentIndex(position);
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem i = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (i != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);						
			Intent playIntent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
			playIntent.putExtra("net.mivorio.dev130378.app158040.extra.TRACK_INDEX", position);
			startService(playIntent);
			// Clearing titleView makes the next syncPlaybackUi read the now-playing text again,
			// because it sets the title only when that view is null.
			titleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				syncPlaybackUi();
			}
		}
	}
	
	/**
	 * The text is kept in statusText so it survives recreation and can be compared on stop.
	 */
	private void setTitleText(String title) {
		statusText = title;
		if (titleView == null)
			titleView = (TextView)this.findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(title);
	}
	
	/**
	 * Gives the display name for one of the three RingtoneManager types; any other type throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		String name = "";
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			name = this.getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = this.getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = this.getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}

	/**
	 * Asks the manager to build the playlist again from the track resource arrays and save the
	 * result to the playlist file. The seed playlist carries the cache key and the current order
	 * and is registered with the manager before the intent is sent. The refresh spinner runs until
	 * the EXPANDED or ERROR_EXPANDING broadcast hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("net.mivorio.dev130378.app158040.Radio136596.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio136596_PlaylistManager.class);
		PlaylistExpander builder = new PlaylistExpander(this);
		builder.cacheKey = "Radio136596/radio_playlist_158040_130378_136596";
		builder.expandMode = ExpandMode.AUTOMATIC;
		PlaylistOrder mode = resolvePlaylistMode();
		builder.order = mode;
		builder.repeatMode = RepeatMode.OFF;
		builder.className = this.getClass().getName();
		Playlist current = builder.build();
		Radio136596_PlaylistManager.setCurrentPlaylist(current);
		intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID", R.array.Radio136596_track_files);
		intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio136596_track_titles);
		intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio136596_track_descriptions);
		intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio136596_track_types);
		intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio136596_playlist.json");
		intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Creates the adapter on first use with the cache attached, otherwise points the adapter at
	 * the current playlist. It then scrolls back to the saved first row and handles waiting
	 * autoplay.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				AudioListAdapter adapter = new AudioListAdapter(this,
					this, this, playlist, R.layout.audio_list_row_radio136596);
				adapter.setCache(audioCacheService);
				recyclerView.setAdapter(adapter);
			}
			else {
				AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}
			SharedPreferences settings = this.getPreferences(0);
			if (settings != null) {
				int listIndex = settings.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(listIndex);
			}
			if (pendingAutoPlay && playlist != null && audioService != null) {
				boolean changePlaylist = false;
				Playlist t = audioService.getPlaylist();
				if (playlist.matches(t))
					changePlaylist = true;
				// changePlaylist is true when the player's list matches this one. Autoplay starts
				// at track 0 when the player is stopped, or when it is paused on a list that does
				// not match; a paused matching list keeps its place.
				if (audioService.isStopped() || (audioService.isPaused() && !changePlaylist)) {
					playTrackAt(0);
				}
				pendingAutoPlay = false;
			}
		}
	}
	
	/**
	 * Order comes from the screen's playlist, then the player's, and SEQUENTIAL when neither
	 * exists.
	 */
	private PlaylistOrder resolvePlaylistMode() {
		PlaylistOrder mode = null;
		if (mode == null) {
			if (playlist != null)
				mode = playlist.order;
			else if (audioService != null)
				mode = audioService.getPlaylistOrder();
			else
				mode = PlaylistOrder.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Stores the scroll position, and the playback state and current index of the playlist, in the
	 * activity's preferences. refreshList reads listIndex back.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			// -1 comes back when no row is fully visible, for example with an empty list; it is
			// stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;
			SharedPreferences settings = this.getPreferences(0);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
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
	 * True only when both exist and the player's playlist matches this screen's.
	 */
	private boolean isPlayingThisPlaylist() {
		return  audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Before API 23 the app can always write settings, so the settings request is skipped.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}
	
	/**
	 * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE means no radio.
	 */
	private boolean hasCellularRadio() {
		TelephonyManager tm = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Without the menu item yet, the request is remembered and onCreateOptionsMenu carries it out.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			startProgressPending = false;
		}
		else {
			startProgressPending = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null)
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		startProgressPending = false;
	}

	/**
	 * Brings the title, time, progress loop and buttons in line with the player, only when it
	 * plays this list. With no track the time shows 0:00 and the title is untouched.
	 */
	private void syncPlaybackUi() {
		if (audioService != null) {
			if (isPlayingThisPlaylist()) {
				if (audioService.hasTrack()) {
					if (titleView == null)
						setTitleText(audioService.getNowPlayingText());
					int p = audioService.getPosition();
					if (p != -1)
						setTimeText(TimeFormat.format(p));
					else
						setTimeText("0:00");
					// Starts the one-second progress loop only while playing; the loop stops on
					// its own otherwise.
					if (audioService.isPlaying()) {
						if (currentTimeView != null)
							currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					setTimeText("0:00");
				}
				updateControlButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * One listener serves both buttons, so the callers switch on the button id. Back or an outside
	 * touch goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Shows fetched track info. It may be called off the main thread, so the work is posted to the
	 * handler. The pending fields are cleared first, so cancelling the progress dialog no longer
	 * cancels a finished task.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo info) {
		pendingTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String shoutcast = "";
					// TrackInfo.empty() is compared by identity as the no-metadata marker; such
					// results show only the title.
					if (info != null && info != TrackInfo.empty()) {
						String eol = System.getProperty("line.separator");
						// With a song title the dialog title becomes the item title, a blank line,
						// then the song. For example: "Station", empty line, "Song".
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + eol + eol + info.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}
						// online is nonzero when the stream reports itself online. The listener
						// counts and bitrate go into their format strings, one per line.
						shoutcast = 
						(info.online != 0 ?
								Radio136596.this.getString(R.string.metadata_status_online) :
								Radio136596.this.getString(R.string.metadata_status_offline)) +
							eol + 
							Radio136596.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol + 
							Radio136596.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + eol +
							Radio136596.this.getString(R.string.metadata_max_listeners, info.maxListeners) + eol + 
							Radio136596.this.getString(R.string.metadata_bitrate, info.bitrate);
					}
					else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcast;
					// This path has no artist, album or year, so those sections are hidden by
					// onPrepareDialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new result always opens at the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					if (isUnseenTrackInfo(item.uri))
						Analytics.logMessage("Radio", "Show Track Info", "Valid 7.html");
					else
						Analytics.logMessage("Radio", "Show Track Info", "Invalid 7.html");
				}
			});
		}	
	}

	/**
	* Saves the current playlist.
	*/
	private void savePlaylist() {
		// Registers the current playlist with the manager, then asks it to write the playlist
		// file; PLAYLIST_SAVED arrives afterwards.
		Intent intent = new Intent("net.mivorio.dev130378.app158040.Radio136596.PlaylistManager.action.SAVE", null, this, Radio136596_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio136596_playlist.json");
		Radio136596_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Called when a track is clicked.
	 */
	@Override
	public final void onTrackPlay(int position) {
		// Negative positions from the adapter are ignored.
		if (position >= 0) {
			playTrackAt(position);
			Analytics.logEvent("Radio", "Play", "Radio136596");	
		}
	}
	
	/**
	 * Each entry's group id picks the action in onContextItemSelected and its item id carries the
	 * list position.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem i = playlist.getItem(position);
				if (i != null) {
					menu.setHeaderTitle(i.title);
					// Track info is offered only when the position has an item; otherwise a
					// generic header is used.
					menu.add(ITEM_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// The ringtone entry also needs a phone radio, matching the check in
				// setItemAsSound.
				if (ringtoneAllowed && hasCellularRadio())
					menu.add(ITEM_SET_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
				if (notificationAllowed)
					menu.add(ITEM_SET_AS_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
				if (alarmAllowed)
					menu.add(ITEM_SET_AS_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
				if (shareAllowed)
					menu.add(ITEM_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * Returns the class names of the parent activities of this activity.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 50 is the write settings screen. If the permission is now held, the stored sound
		// kind and position move on to the storage permission step; otherwise the request is
		// dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestAction != -1) {
					checkStoragePermissionAndSet(pendingRequestCode, pendingRequestAction);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingRequestAction = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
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
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Handles the transport buttons and the shuffle and repeat indicators. Play, pause and stop
	 * need the player bound. Previous and next act on the player when it plays this list, and
	 * otherwise only move the screen's own current index.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The playlist is handed over on each play, so the player always plays this
					// screen's list.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent playIntent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
					// Resumes at the playlist's current index, or 0 when there is no playlist.
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("net.mivorio.dev130378.app158040.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
					this.startService(playIntent);
					Analytics.logEvent("Radio", "Play", "Radio136596");	
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null)
					this.startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));				
			}
			else if (id == R.id.stop) {
				if (audioService != null)
					this.startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));				
			}
			else if (id == R.id.prev) {
				if (this.isPlayingThisPlaylist()) {
					this.startService(new Intent(audioService.getActionRewind(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					// Without playback, only the highlighted current row moves, so the list is
					// redrawn.
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.next) {
				if (this.isPlayingThisPlaylist()) {
					this.startService(new Intent(audioService.getActionSkip(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the order
				// resolvePlaylistMode reports.
				if (resolvePlaylistMode() == PlaylistOrder.SEQUENTIAL) {
					setPlaylistMode(PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or
				// mode counts as OFF.
				RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF;
				switch (repeatMode) {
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

	/**
	 * The group id picks the action and the item id is the list position given by
	 * onCreateTrackMenu. Every known group reports handled, even when its guard skips the work.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem contextItem) {
		boolean handled = false;
		int selectedIndex = contextItem.getItemId();
		// -1 is not a track entry, so it goes straight to the base class.
		if (selectedIndex == -1)
			return super.onContextItemSelected(contextItem);	
		switch (contextItem.getGroupId()) {
		case ITEM_TRACK_INFO:
			if (playlist != null) {
				AudioItem item = playlist.getItem(selectedIndex);
				if (item != null) {
					item.source.isLive();
					// pendingTrackItem must be set before showDialog, because onPrepareDialog
					// reads it to start the fetch.
					pendingTrackItem = item;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			handled = true;
			break;
		case ITEM_SET_AS_RINGTONE:
			if (ringtoneAllowed) {
				// Sound setting first needs system settings writes, then storage permission; each
				// step can stop to ask the user.
				if (canWriteSettings())
					checkStoragePermissionAndSet(1, selectedIndex);
				else
					requestWriteSettingsPermission(1, selectedIndex);
			}
			handled = true;
			break;
		case ITEM_SET_AS_NOTIFICATION_SOUND:
			if (notificationAllowed) {
				if (canWriteSettings())
					checkStoragePermissionAndSet(2, selectedIndex);
				else
					requestWriteSettingsPermission(2, selectedIndex);
			}
			handled = true;
			break;
		case ITEM_SET_AS_ALARM_SOUND:
			if (alarmAllowed) {
				if (canWriteSettings())
					checkStoragePermissionAndSet(3, selectedIndex);
				else
					requestWriteSettingsPermission(3, selectedIndex);
			}
			handled = true;
			break;
		case ITEM_SHARE:
			if (shareAllowed) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem item = playlist.getItem(selectedIndex);
					if (item != null) {
						String shareText = buildNowPlayingText(item);
						// Falls back to the theme name when the built text is empty.
						if (shareText.length() == 0)
							shareText = getString(R.string.listening_to, ThemeColors.getName(this, themeIndex));
						intent = new Intent(Intent.ACTION_SEND);
				        intent.setType("text/plain");
				        intent.putExtra(Intent.EXTRA_TEXT, shareText);
					}
					else
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				if (intent != null)
			        this.startActivity(intent);
			}
			handled = true;
			break;
		// Both play groups do the same thing.
		case ITEM_PLAY_TRACK:
			this.playTrackAt(selectedIndex);
			Analytics.logEvent("Radio", "Play", "Radio136596");	
			handled = true;
			break;
		case ITEM_PLAY:
			this.playTrackAt(selectedIndex);
			Analytics.logEvent("Radio", "Play", "Radio136596");	
			handled = true;
			break;
		// Downloads with autoplay set. When the DOWNLOADED broadcast carries autoplay,
		// AudioCacheServiceReceiver plays the track. Without a bound cache the request goes as a
		// start intent with the same uri and flag.
		case ITEM_PLAY_AFTER_DOWNLOAD:
			if (playlist != null) {
				AudioItem item = playlist.getItem(selectedIndex);
				if (item != null && item.isDownloadable() && !item.source.isLive()) {
					if (audioCacheService != null) {
						audioCacheService.download(item.uri, false, true);
					} else {
						Intent intent = new Intent("net.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", item.uri);
						intent.putExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", true);
						startService(intent);
					}
					Analytics.logEvent("Radio", "Play", "Radio136596");	
				}
			}
			handled = true;
			break;
		// Plain download with autoplay off. Live and non-downloadable items are skipped.
		case ITEM_DOWNLOAD:
			if (playlist != null) {
				AudioItem item = playlist.getItem(selectedIndex);
				if (item != null && item.isDownloadable() && !item.source.isLive()) {
					if (audioCacheService != null) {
						audioCacheService.download(item.uri, false, false);
					} else {
						Intent intent = new Intent("net.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", item.uri);
						intent.putExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			handled = true;
			break;
		// Deletes the item's cached data, directly if the cache is bound, otherwise by start
		// intent.
		case ITEM_DELETE_SINGLE:
			if (playlist != null) {
				AudioItem item = playlist.getItem(selectedIndex);
				if (item != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteItem(item.uri);
					} else {
						Intent intent = new Intent("net.mivorio.dev130378.app158040.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", item.uri);
						startService(intent);
					}
				}
			}
			handled = true;
			break;
		case ITEM_CANCEL_DOWNLOAD:
			if (playlist != null) {
				if (audioCacheService != null) {
					AudioItem item = playlist.getItem(selectedIndex);
					if (item != null)
						audioCacheService.cancelDownload(item.uri);
				}
			}
			handled = true;
			break;
		// Pause and stop act only when the row is the current track of a list the player is
		// playing; other rows are ignored.
		case ITEM_PAUSE:
			if (audioService != null) {
				if (playlist != null) {
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
						this.startService(intent);				
					}
				}
			}
			handled = true;
			break;
		case ITEM_STOP:
			if (audioService != null) {
				if (playlist != null) {
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
						this.startService(intent);
					}
				}
			}
			handled = true;
			break;
		// On the current playing row, playback is reset and the stored progress zeroed. On any
		// other row only the stored progress is zeroed, which needs the cache bound.
		case ITEM_RESET_TRACK:
			if (audioService != null && playlist != null) {
				boolean updated = false;
				if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.resetPlayback();
					if (audioCacheService != null)
						audioCacheService.setItemProgress(playlist.getUri(selectedIndex), 0);
					updated = true;
				}
				else if (audioCacheService != null) {
					audioCacheService.setItemProgress(playlist.getUri(selectedIndex), 0);
					updated = true;
				}
				if (updated) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			handled = true;
			break;
		default:
			handled = super.onContextItemSelected(contextItem);
			break;
		}
		return handled;
	}
	
	/**
	 * Creates the activity.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up the controls and list, restores dialog and status state, and then gets a
		// playlist in one of three ways. If the manager is busy, its broadcasts will deliver the
		// list. An expandable list is loaded from file. Otherwise the list is built directly from
		// the resource arrays.
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Radio136596_activity_title);

	    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
	    if (stub != null) {
		    stub.setLayoutResource(R.layout.radio_controls);
		    // With -1 the inflated view keeps the id from its own layout instead of taking a new
		    // one.
		    stub.setInflatedId(-1);
		    View inflated = stub.inflate();
		    if (inflated == null)
		    	stub.setVisibility(View.GONE);
	    }
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Fixed size lets the RecyclerView skip relayout when only the adapter contents change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (themeIndex == -1)
        	themeIndex = ThemeColors.getDefault(this);

		boolean wasShowingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_SHOWING);
			wasShowingTrackInfo = showingTrackInfo;
			lastBadTrackInfo = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch in progress counts as a showing dialog, which makes the playlist load below
			// use max age 0.
			if (pendingTrackItem != null)
				wasShowingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTitleText(statusText);
			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		pendingAutoPlay = false;
		// The manager is idle, so this activity starts the work itself. Otherwise it only rebuilds
		// its flags and the spinner, and waits for the broadcasts.
		if (!Radio136596_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio136596_track_types, R.array.Radio136596_track_files);
			if (playlistExpandable) {
	    		needRefreshAction = true;
	    		// The normal max age is 24*60*60*1000 = 86,400,000 ms, or one day; it becomes 0
	    		// while a track info dialog is being restored.
	    		long maxAge = !showingTrackInfo && !wasShowingTrackInfo ? (24 * 60 * 60 * 1000) : 0;
	    		loadPlaylistWithMaxAge(maxAge);
			}
			else {
				// A list that needs no expansion is built at once from the four resource arrays
				// and shown.
				PlaylistExpander builder = new PlaylistExpander(this);
				builder.cacheKey = "Radio136596/radio_playlist_158040_130378_136596";
				builder = builder.withResources(this, R.array.Radio136596_track_files, R.array.Radio136596_track_titles, R.array.Radio136596_track_descriptions, R.array.Radio136596_track_types);
				builder.expandMode = ExpandMode.AUTOMATIC;
				builder.order = resolvePlaylistMode();
				builder.repeatMode = RepeatMode.OFF;
				builder.className = this.getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		}
		else {
			// With saved state, the restored flags are kept; on a fresh start they are worked out
			// from the resources.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio136596_track_types, R.array.Radio136596_track_files);
				needRefreshAction = playlistExpandable;		
			}		
			if (Radio136596_PlaylistManager.isExpanding(this))
				showRefreshProgress();		
		}

        // Volume keys on this screen adjust the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT, false);
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();
		// -1 asks for a color derived from the toolbar theme.
		applyThemeColor(-1);

	}
	
	/**
	 * Two dialogs: an indeterminate progress dialog while info is fetched, and the track info
	 * view. onPrepareDialog fills both each time they show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case Radio136596.DIALOG_GETTING_TRACK_INFO:
				{
					ProgressDialog pd = new ProgressDialog(this);
					dialog = pd;
					pd.setMessage(getString(R.string.getting_track_info));
					pd.setIndeterminate(true);
					// Cancelling while a fetch is running cancels the task and discards the
					// dialog, so it is built afresh next time.
					pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							if (pendingTask != null) {
								pendingTask.cancel(true);
								pendingTask = null;
								pendingTrackItem = null;
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					});
				}
				break;
			case Radio136596.DIALOG_TRACK_INFO:
				{
					// The inflated view is kept so onPrepareDialog and onSaveInstanceState can
					// reach its fields and scroll view.
					trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
					dialog = new AlertDialog.Builder(this)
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
				}
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Creates the options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareAction) {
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
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressPending)
				showRefreshProgress();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override
	protected void onDestroy() {
		// Any running info fetch is cancelled, and the service reference is dropped with the
		// activity.
		super.onDestroy();
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int mid = item.getItemId();
		switch (mid) {
		case R.id.refresh:
			// The scroll position is saved before expanding, so refreshList can restore it when
			// the new list arrives.
			savePlaylistState();
			expandPlaylist();
			Analytics.logEvent("Radio", "Refresh", "Radio136596");	
			Analytics.logMessage("Radio", "Refresh", null);
			handled = true;
			break;
		case R.id.share:
			{
				String shareText = "";
				// Share text comes from the player's now-playing text when it has a track, plus
				// the uri of a remote item. Otherwise it is built from the playlist's current
				// item, and the theme name is the last fallback.
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					// The no_track placeholder is never shared as a title.
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
						shareText = getString(R.string.listening_to, trackTitle);
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.isRemote()) {
						if (shareText.length() > 0)
							shareText += " ";
						shareText += item2.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (shareText.length() == 0)
					shareText = getString(R.string.listening_to, ThemeColors.getName(this, themeIndex));
				Intent intent = new Intent(Intent.ACTION_SEND);
		        intent.setType("text/plain");
		        intent.putExtra(Intent.EXTRA_TEXT, shareText);
		        startActivity(intent);
		    }
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null)
				this.startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistOrder.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistOrder.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			// Repeat entries need a playlist; without one they fall through to the base class.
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
	protected void onPause() {
		// The scroll position and playback state are saved every time the screen leaves the
		// foreground.
		super.onPause();
		savePlaylistState();
		retainingInstance = false;
	}
	
	/**
	 * For the info dialog it fills each section, hiding empty ones. For the progress dialog it
	 * starts the fetch that matches the pending item: live metadata, asset tags or remote tags.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						}
						else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}
					View artistHeading = (View)trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = (View)trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) 
							artistHeading.setVisibility(View.VISIBLE);	
						if (artistLine != null) 
							artistLine.setVisibility(View.VISIBLE);	
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null) 
							artistHeading.setVisibility(View.GONE);	
						if (artistLine != null) 
							artistLine.setVisibility(View.GONE);	
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}						
					}
					View albumHeading = (View)trackInfoView.findViewById(R.id.album_heading);
					View albumLine = (View)trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) 
							albumHeading.setVisibility(View.VISIBLE);	
						if (albumLine != null) 
							albumLine.setVisibility(View.VISIBLE);	
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null) 
							albumHeading.setVisibility(View.GONE);	
						if (albumLine != null) 
							albumLine.setVisibility(View.GONE);	
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}						
					}
					View yearHeading = (View)trackInfoView.findViewById(R.id.year_heading);
					View yearLine = (View)trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) 
							yearHeading.setVisibility(View.VISIBLE);	
						if (yearLine != null) 
							yearLine.setVisibility(View.VISIBLE);	
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null) 
							yearHeading.setVisibility(View.GONE);	
						if (yearLine != null) 
							yearLine.setVisibility(View.GONE);	
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}						
					}
					View shoutcastHeading = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = (View)trackInfoView.findViewById(R.id.shoutcast_line);	
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) 
							shoutcastHeading.setVisibility(View.VISIBLE);	
						if (shoutcastLine != null) 
							shoutcastLine.setVisibility(View.VISIBLE);	
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeading != null) 
							shoutcastHeading.setVisibility(View.GONE);	
						if (shoutcastLine != null) 
							shoutcastLine.setVisibility(View.GONE);	
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}						
					}
					View descriptionHeading = (View)trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = (View)trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) 
							descriptionHeading.setVisibility(View.VISIBLE);	
						if (descriptionLine != null) 
							descriptionLine.setVisibility(View.VISIBLE);	
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the new text is laid out;
							// scrolling at once would be clamped to the old height.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (descriptionHeading != null) 
							descriptionHeading.setVisibility(View.GONE);	
						if (descriptionLine != null) 
							descriptionLine.setVisibility(View.GONE);	
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}						
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Without a pending item no fetch can start, and the failure runnable reports it.
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.source.isLive()) {
					// Live streams query the stream's metadata unless this uri was marked in
					// lastBadTrackInfo. A marked uri shows at once with empty info.
					if (isUnseenTrackInfo(item.uri)) {
						pendingTrackItem = item;
						Radio136596PlayerListener listener = new Radio136596PlayerListener(this, item);
						PlaybackListener metadataTask = new PlaybackListener(listener);
						pendingTask = metadataTask;
						metadataTask.execute(new String[] {item.uri});
					}
					else {
						showTrackInfo(item, TrackInfo.empty());
					}
				}
				else {
					pendingTrackItem = item;
					Radio136596MetadataListener listener = new Radio136596MetadataListener(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						pendingTask = assetTask;
						try {
							String path = item.uri;
							// Assets live under the playlist folder when it has one. For example,
							// folder "radio" and uri "a.mp3" open "radio/a.mp3".
							if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
								path = playlist.folder + "/" + path;
							AssetFileDescriptor afd = this.getAssets().openFd(path);
							assetTask.execute(new AssetFileDescriptor[] {afd});
						} catch (IOException e) {
							// An asset that cannot be opened clears the pending state and posts
							// the error runnable for this item.
							e.printStackTrace();
							pendingTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Radio136596TrackInfoErrorRunnable(this, item));
							}
						}
					}
					else {
						// Any other non-live item has its tags read from its uri by a remote task.
						RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
						pendingTask = remoteTask;
						remoteTask.execute(new String[] {item.uri});
					}
				}
				
			}
			else {
				if (handler != null) {
					handler.post(new Radio136596TrackInfoFailureRunnable(this));
				}
				Analytics.logMessage("Radio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    switch (requestCode) {
	        case 1: {
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	    	    	setItemAsSound(pendingRequestAction, RingtoneManager.TYPE_RINGTONE);
	            }
	            break;
	        }
	        case 2: {
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	setItemAsSound(pendingRequestAction, RingtoneManager.TYPE_NOTIFICATION);
	            }
	            break;
	        }
	        case 3: {
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	setItemAsSound(pendingRequestAction, RingtoneManager.TYPE_ALARM);
	            }
	            break;
	        }
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
	    }
    	pendingRequestCode = -1;
    	pendingRequestAction = -1;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus playlistStatus = Radio136596_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				long maxAgeMillis = 24 * 60 * 60 * 1000;
				loadPlaylistWithMaxAge(maxAgeMillis);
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
		// Marks a configuration-change restart; onPause resets the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);	
		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		outState.putString("LastBad7Html", this.lastBadTrackInfo);
		outState.putBoolean(TRACK_INFO_SHOWING, showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View v = trackInfoView.findViewById(R.id.scrollview);
				if (v != null) {
					trackInfoScrollY = v.getScrollY();
					outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
				}
			}
			
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		this.playerMode = PodcastPreferences.getDefaultPlayMode(this);
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("net.mivorio.dev130378.app158040.audio.action.START", null, this, AudioService.class);
			intent.putExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound while the screen shows; it loads the screen's cache index.
		bindService(new Intent("net.mivorio.dev130378.app158040.AudioCache.action.START", null, this,
				AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		// Each receiver is registered only when its field is null; onStop unregisters it and sets
		// the field back to null, so start and stop pairs stay balanced.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev130378.app158040.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev130378.app158040.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) 
				this.registerReceiver(audioReceiver, filter);
		}
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev130378.app158040.AudioCache.broadcast.LOADED");
			filter.addAction("net.mivorio.dev130378.app158040.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("net.mivorio.dev130378.app158040.AudioCache.broadcast.DOWNLOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			this.registerReceiver(cacheReceiver, filter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev130378.app158040.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) 
				this.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev130378.app158040.Radio136596.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev130378.app158040.Radio136596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev130378.app158040.Radio136596.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev130378.app158040.Radio136596.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev130378.app158040.Radio136596.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) 
				this.registerReceiver(playlistReceiver, filter);
		}
		syncPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Radio136596_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}
		if (serviceBound) {
			this.unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		// The cache service is unbound without a check, because onStart binds it every time.
		this.unbindService(cacheConnection);
		cacheBound = false;
		if (cacheReceiver != null) {
			this.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioReceiver != null) {
			this.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			this.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			this.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		titleView = null;
		seekBar = null;
		this.hideRefreshProgress();
	}
	
	@Override
	protected void onToolbarSwatchReady(int lightVibrant, int darkMuted) {
		if (lightVibrant != -1) {
			this.toolbarColor = lightVibrant;
			LinearLayout frame = (LinearLayout)findViewById(R.id.music_controls);
			if (frame != null) {
				frame.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(darkMuted);
	}

	@Override
	protected void onUserLeaveHint() {
	}
    
    /**
     * Updates the controls from player broadcasts. Every action is ignored unless the player's
     * list matches this screen's.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context receiverContext, Intent receiverIntent) {
        	String action = receiverIntent.getAction();
        	boolean playingThisPlaylist = isPlayingThisPlaylist();
    		if (playingThisPlaylist) {
    			if ("net.mivorio.dev130378.app158040.broadcast.STATE_CHANGED".equals(action)) {
        			String state = receiverIntent.getStringExtra("net.mivorio.dev130378.app158040.extra.STATE");
        			receiverIntent.getIntExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 0);
        			// The state extra must name a PlaybackState constant; valueOf throws for any
        			// other string.
        			switch (AudioService.PlaybackState.valueOf(state)) {
        			case Preparing:
        				if (audioService != null)
        					setTitleText(audioService.getNowPlayingText());
        				updateControlButtons(true);
        				if (blinker != null && currentTimeView != null) {
        					blinker.stop();
        					currentTimeView.setVisibility(View.VISIBLE);
        				}
        				if (seekBar != null)
        					seekBar.setProgress(0);
    					setTimeText("0:00");
        				break;
					case Paused:
						updateControlButtons(false);
						if (blinker != null)
							blinker.start();
						break;
        			case Playing:
        				syncPlaybackUi();
        				updateControlButtons(true);
        				if (blinker != null && currentTimeView != null) {
        					blinker.stop();
        					currentTimeView.setVisibility(View.VISIBLE);
        				}
        				break;
        			// Stopped resets progress and time and shows play. It blanks the title unless
        			// the title already is the no_track placeholder.
        			case Stopped:
        				if (seekBar == null)
        					seekBar = (SeekBar)findViewById(R.id.seekbar);
        				if (seekBar != null)
        					seekBar.setProgress(0);
    					setTimeText("0:00");
        				updateControlButtons(false);
        				if (blinker != null && currentTimeView != null) {
        					blinker.stop();
        					currentTimeView.setVisibility(View.VISIBLE);
        				}
        				if (statusText != null && !statusText.equals(getString(R.string.no_track)))
        					setTitleText("");
        				break;
        			default:
        				break;
        			}
        			// The current track's cache state follows the player.
        			startCacheSync();
            		RecyclerView.Adapter adapter = recyclerView.getAdapter();
            		if (adapter != null)
            			adapter.notifyDataSetChanged();
        		}
        		else if ("net.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED".equals(action)) {
        			// The position extra defaults to 0 when missing.
        			if (seekBar != null) {
        				int position = receiverIntent.getIntExtra("net.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
        				seekBar.setProgress(position);
        				setTimeText(TimeFormat.format(position));
           			}
        			else {
        				int p = receiverIntent.getIntExtra("net.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
   						setTimeText(TimeFormat.format(p));
        			}
        		}
        		else if ("net.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        			// Empty text shows the no_track placeholder. While stopped, a real title is
        			// blanked if the status already holds a title other than the placeholder.
        			String newNowPlayingText = receiverIntent.getStringExtra("net.mivorio.dev130378.app158040.extra.NOW_PLAYING_TEXT");
        			if (newNowPlayingText == null || newNowPlayingText.length() == 0)
        				newNowPlayingText = getString(R.string.no_track);
        			else if (audioService != null) {
        				PlaybackState state = audioService.getState();
        				if (state == PlaybackState.Stopped) {
        					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
        						newNowPlayingText = "";
        				}
        			}
        			setTitleText(newNowPlayingText);
        		}
        		else if ("net.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED".equals(action)) {
        		}
        		else if ("net.mivorio.dev130378.app158040.broadcast.ERROR".equals(action)) {
        			// A non-null error message replaces the title.
        			String extra = receiverIntent.getStringExtra("net.mivorio.dev130378.app158040.extra.ERROR_MESSAGE");
        			if (extra != null)
        				setTitleText(extra);
        		}
    		}
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context receiverContext, Intent receiverIntent) {
        	// The rows show the cache state of their items, so each change of the cache redraws them.
        	AudioListAdapter adapter = (recyclerView != null) ? (AudioListAdapter) recyclerView.getAdapter() : null;
        	if (adapter != null)
        		adapter.setCache(audioCacheService);
        	String action = receiverIntent.getAction();
        	// A loaded cache index starts a sync so the rows reflect it.
        	if ("net.mivorio.dev130378.app158040.AudioCache.broadcast.LOADED".equals(action))
        		startCacheSync();
        	else if ("net.mivorio.dev130378.app158040.AudioCache.broadcast.DOWNLOADED".equals(action)
        			&& receiverIntent.getBooleanExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", false) && playlist != null) {
        		// Download and play: the track plays once its download is done.
        		int position = playlist.indexOfUri(receiverIntent.getStringExtra("net.mivorio.dev130378.app158040.extra.FROM_URI"));
        		if (position >= 0)
        			playTrackAt(position);
        	}
        }
    }
    
    /**
     * Takes playlist results from the manager. LOADED and EXPANDED install the new list, hand it
     * to the player and redraw. NOT_LOADED falls back to expanding. An expanding error only hides
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
    	  @Override
    	  public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
       		if ("net.mivorio.dev130378.app158040.Radio136596.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
       			// Worked out before the screen's playlist is replaced. A player with no list
       			// counts as the same, and no bound player counts as different.
       			boolean samePlaylist = true;
       			if (audioService != null) {
       				Playlist p = audioService.getPlaylist();
       				if (p != null && !p.matches(playlist))
       					samePlaylist = false;
       			}
       			else
       				samePlaylist = false;
       			RepeatMode repeat = RepeatMode.OFF;
       			PlaylistOrder order = resolvePlaylistMode();
       			Playlist loaded = Radio136596_PlaylistManager.getCurrentPlaylist();
       			if (loaded != null) {
           			// The new list starts with repeat OFF and the order already in effect.
           			playlist = loaded;
           			playlist.repeatMode = repeat;
           			playlist.order = order;
           			updateServicePlaylist(playlist);
       				refreshList();
       				// A loaded list is written back at once through the manager; an expanded one
       				// was already saved during expansion.
       				savePlaylist();
       				if (samePlaylist) {
   						// When the player was on this list, it is switched to the new object
   						// directly, after updateServicePlaylist has placed its current track.
   						audioService.setPlaylist(playlist);
   						audioService.playerType = 3;
       				}
       				syncPlaybackUi();
       				if (audioService != null) {
       					if (isPlayingThisPlaylist()) {
       						if (audioService.getState() == AudioService.PlaybackState.Paused) {
       							// A paused player restarts the time blink for the newly shown
       							// list.
       							if (blinker != null)
       								blinker.start();
       						}
       					}
       				}
       			}
    		}
       		else if ("net.mivorio.dev130378.app158040.Radio136596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
           		expandPlaylist();
    		}
       		else if ("net.mivorio.dev130378.app158040.Radio136596.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
       			boolean samePlaylist = true;
       			if (audioService != null) {
       				Playlist p = audioService.getPlaylist();
       				if (p != null && !p.matches(playlist))
       					samePlaylist = false;
       			}
       			else
       				samePlaylist = false;
       			RepeatMode repeat = RepeatMode.OFF;
       			PlaylistOrder order = resolvePlaylistMode();
       			Playlist loaded = Radio136596_PlaylistManager.getCurrentPlaylist();
       			if (loaded != null) {
           			playlist = loaded;
           			playlist.repeatMode = repeat;
           			playlist.order = order;
           			updateServicePlaylist(playlist);
       				refreshList();
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
       			}
	  			// The spinner is hidden even when no playlist came back.
	  			hideRefreshProgress();
       		}
       		else if ("net.mivorio.dev130378.app158040.Radio136596.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
       		}
       		else if ("net.mivorio.dev130378.app158040.Radio136596.PlaylistManager.broadcast.ERROR".equals(action)) {
       			String statusString = intent.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS");
    			if (statusString != null) {
    				// The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
    				// has an effect.
    				PlaylistStatus ps = PlaylistStatus.valueOf(statusString);
    				switch (ps) {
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
     * Receives both results of SetRingtoneService and takes no action on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context appContext, Intent receiverIntent) {
    		String action = receiverIntent.getAction();
    		if ("net.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET".equals(action)) {
    		}
    		else if ("net.mivorio.dev130378.app158040.SetRingtoneService.ERROR".equals(action)) {
    		}
    	}
    }
    
    /**
     * Ids for showDialog and onCreateDialog.
     */
    final static int DIALOG_TRACK_INFO = 2;
	final static int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Keys under which the track info state is kept in the instance state bundle.
     */
    private static final String TRACK_INFO_SHOWING = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    /**
     * Context menu group ids; onContextItemSelected switches on them, and the item id holds the
     * list position.
     */
    static final int ITEM_SET_AS_RINGTONE = 1;
    private static final int ITEM_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int ITEM_SET_AS_ALARM_SOUND = 3;
    static final int ITEM_SHARE = 4;
    static final int ITEM_TRACK_INFO = 6;
    private static final int ITEM_PLAY_AFTER_DOWNLOAD = 11;
    private static final int ITEM_DOWNLOAD = 12;
    private static final int ITEM_CANCEL_DOWNLOAD = 13;
    static final int ITEM_PLAY_TRACK = 14;
    private static final int ITEM_PLAY = 15;
    private static final int ITEM_PAUSE = 16;
    private static final int ITEM_STOP = 17;
    private static final int ITEM_RESET_TRACK = 18;
    private static final int ITEM_DELETE_SINGLE = 19;

}
