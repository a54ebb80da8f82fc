/*
 * Runs a screen that lists a set of audio tracks and controls their playback through a bound
 * AudioService, while a bound AudioCacheService tracks each row's download and cache state.
 * onCreate either builds the playlist straight from resource arrays or asks
 * Radio136600_PlaylistManager to load or expand it, and PlaylistManagerReceiver swaps in each
 * result, hands it to the service and redraws the list. onStart binds both services and registers
 * four broadcast receivers, and onStop saves, unbinds and unregisters them in turn. Button,
 * context-menu and options-menu actions become intents to the audio service or the cache service,
 * and AudioServiceReceiver mirrors playback state back into the controls. Track info is fetched by
 * a task started in onPrepareDialog and shown through showTrackInfo. Setting a ringtone passes
 * through two permission checks, with pendingType and pendingIndex carrying the request across the
 * dialogs.
 */
package net.mivorio.dev130378.app158040;

import android.Manifest;
import android.annotation.TargetApi;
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

public class Radio136600 extends MivorioActivity
		implements View.OnClickListener, AudioListAdapter.ItemClickListener,
		AudioListAdapter.ContextMenuListener {
	/**
	 * Dialog ids for showDialog, removeDialog and onCreateDialog; REQUEST_WRITE_SETTINGS is the
	 * request code for the system write-settings screen, matched again in onActivityResult.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;

	private static boolean firstStart = true;
	/**
	 * Static, so every instance of this screen shares one helper; isParentReachable asks it
	 * whether the parent screen can be reached.
	 */
	private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();
	private int controlsColor;
	private String statusText;
	/**
	 * Set when the connection arrives and cleared in onDestroy; nearly every caller checks it for
	 * null, because service actions are only possible after binding completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * At most one sync task is referenced; startCacheSync cancels the previous one before starting
	 * another, and onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;
	private AudioCacheServiceReceiver cacheReceiver;
	private View trackInfoView;
	/**
	 * The trackInfo fields hold the text shown in the track info dialog; they are written into the
	 * instance state and read back in onCreate, so an open dialog survives recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null only while track info is being fetched; it is saved as "GettingTrackInfo" so a
	 * fetch in progress is restarted after recreation.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running track info fetch, cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Address compared against an item's uri by isNewTrackHtml; a match makes the info dialog skip
	 * the server query. It is volatile because it is read from more than one thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist goes through the playlist manager rather than being built from
	 * resources; it gates saving in onStop and refreshing in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the first track is played as soon as both the service and the list are ready; it
	 * is consumed by the connection callback or by refreshList.
	 */
	private boolean autoPlayPending;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The menu's refresh item, or null when the menu is not built yet or the refresh action is
	 * removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Records that progress was requested before the menu existed, so onCreateOptionsMenu can show
	 * it later; it is saved in the instance state.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is open; both of the dialog's buttons and its cancel clear
	 * it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheSession cacheSession;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 means no color has been chosen yet; onCreate replaces it with the default theme color.
	 */
	int themeColor = -1;
	/**
	 * Pending media request kept across permission dialogs. Types 1, 2 and 3 mean ringtone,
	 * notification and alarm, and -1 in either field means nothing is pending.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Starting colors that applyThemeColor overwrites.
	 */
	private int textColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * serviceBound is true between connect and unbind; serviceBinding is true once a bind is
	 * requested, so a second bind is not made while the first is pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags decide which entries onCreateTrackMenu adds and which options
	 * onContextItemSelected acts on; showShareAction decides whether the share item stays in the
	 * options menu.
	 */
	private boolean showRingtoneOption = false;
	private boolean showNotificationOption = false;
	private boolean showAlarmOption = false;
	private boolean showShareOption = true;
	private boolean showShareAction = true;
	/**
	 * Blink phase; true means the next blinker tick makes the time visible.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the activity, so its posts run on the UI thread; showTrackInfo and
	 * onPrepareDialog use it to move work there from fetch callbacks.
	 */
	private final Handler handler = new Handler();
	/**
	 * Rotation of the default display, recorded once in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Connection to the audio service. On connect it reconciles the two playlists and runs any
	 * pending autoplay.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The cast assumes the binder is a ServiceBinder; the result is still checked for null
			// below.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// Refreshes the controls, and starts the blinking time if the service is paused on
			// this screen's playlist.
			updateControls();
			if (audioService != null && isServicePlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			// If the service already holds a non-empty list that matches this one, the activity
			// adopts the service's instance, so both share one current index and state. If the
			// service holds no list or an empty one, it receives this one. A different non-empty
			// list in the service is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.matches(servicePlaylist)) {
						// The service already plays this list, so share its instance
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// Pending autoplay waits for the service, since playTrack does nothing without
				// audioService.
				if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// Once bound, the cache service is told to queue this screen's cache data file.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.queueFile("Radio136600_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The session is dropped with the connection.
			cacheSession = null;
		}
	};
	// The blinker makes the time slowly blink on and off
	// while the player is paused.
	private Blinker blinker = new Blinker(new Runnable() {

		// Each blinker tick flips visibility. Starting from blinkOn false, the first tick hides
		// the time, the second shows it, and so on.
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				if (blinkOn) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * Polls the service position once a second. It re-posts itself only while the service reports
	 * playing, so the loop ends by itself on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			if (audioService != null) {
				// The seek bar is looked up again after a restart, as the Stopped state does.
				if (seekBar == null) {
					seekBar = (SeekBar) findViewById(R.id.seekbar);
				}
				if (seekBar != null) {
					// A position of -1 means the service has no position; the time then reads
					// "0:00".
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormat.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the text used when sharing a track
	 *
	 * @param item the AudioItem, or null
	 * @return the "Listening to" text
	 */
	private String getNowPlayingText(AudioItem item) {
		// Builds the share text. With a title, the artist, album and year that are present are
		// added in brackets, comma-separated. For example, title "Song", artist "Band" and year
		// "1999" give "Song (Band, 1999)". Without a title, the uri alone is used. A null item
		// gives an empty text inside the listening_to format.
		String result = "";
		if (item != null) {
			if (item.title == null || item.title.length() <= 0) {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					result = item.uri;
				}
			} else {
				result = item.title;
				boolean hasArtist = false;
				boolean hasAlbum = false;
				boolean hasYear = false;
				if (item.artist != null && item.artist.length() > 0) hasArtist = true;
				if (item.album != null && item.album.length() > 0) hasAlbum = true;
				if (item.year != null && item.year.length() > 0) hasYear = true;
				if (hasArtist || hasAlbum || hasYear) {
					result += " (";
					if (hasArtist) {
						result += item.artist;
						if (hasAlbum) {
							result += ", " + item.album;
						}
						if (hasYear) {
							result += ", " + item.year;
						}
					} else if (hasAlbum) {
						result += item.album;
						if (hasYear) {
							result += ", " + item.year;
						}
					} else if (hasYear) {
						result += item.year;
					}
					result += ")";
				}
				// Only remote items get their uri appended, after a space when other text comes
				// first.
				if (item.isRemote()) {
					if (result.length() > 0) {
						result += " ";
					}
					result += item.uri;
				}
			}
		}
		return getString(R.string.listening_to, result);
	}

	/**
	 * Does all of the housekeeping necessary before
	 * setting a media item to a ringtone, notification
	 * sound, or alarm sound.
	 *
	 * @param type the type of media to set to
	 * @param position the position of the media item
	 *                 to set in the playlist
	 */
	private void checkAndSetMedia(int type, final int position) {
		// Stores the request before any dialog appears, so the permission callbacks can resume it.
		// The media type 1, 2 or 3 also serves as the permission request code, and
		// onRequestPermissionsResult maps it back to a RingtoneManager type.
		pendingType = type;
		pendingIndex = position;
		int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Without storage permission, either a rationale dialog is shown first or the permission
		// is requested directly; in both cases the media is set later, in
		// onRequestPermissionsResult.
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio136600.this,
												new String[]{
														Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingType);
										break;
									// Any answer other than OK clears the pending request, so a
									// later callback cannot act on a stale position.
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingType = -1;
										pendingIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {

							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingType = -1;
								pendingIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// With permission already granted, the type is mapped to a RingtoneManager type at
			// once; an unknown type sets nothing but still clears the pending state.
			switch (type) {
				case 1:
					setMediaForItem(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setMediaForItem(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setMediaForItem(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * Loads the playlist from storage
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		// Asks the playlist manager service to load the saved JSON playlist, passing on the age
		// limit. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the
		// latter makes PlaylistManagerReceiver fall back to expandPlaylist.
		Intent intent = new Intent("net.mivorio.dev130378.app158040.Radio136600.PlaylistManager.action.LOAD",
				null, this, Radio136600_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME",
				"Radio136600_playlist.json");
		intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * Shows a dialog box to explain why the app needs
	 * a permission.
	 *
	 * @param message the message to be displayed in the dialog box
	 * @param onClickListener the button click listener
	 * @param onCancelListener the cancel listener
	 */
	private void showPermissionDialog(String message,
									   DialogInterface.OnClickListener onClickListener,
									   DialogInterface.OnCancelListener onCancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument; back or
		// an outside touch goes to the cancel listener instead.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * Show track info, with or without server status data
	 *
	 * @param item the current AudioItem
	 * @param info the TrackInfo returned from the server, or null
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo info) {
		// May be called off the UI thread, so the fields that mark a fetch in progress are cleared
		// at once and all view work is posted to the handler.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public final void run() {
					// The progress dialog is removed, not just dismissed, before the result dialog
					// is shown.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// Info that is null, or the same reference TrackInfo.empty() returns, counts
					// as no server data; the dialog then shows only the item title and
					// description.
					if (info != null && info != TrackInfo.empty()) {
						String newline = System.getProperty("line.separator");
						// When the server reports a song, the title becomes the item title, a
						// blank line, then the song. For example, "Station" plus "Tune" gives
						// "Station", an empty line, "Tune".
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newline;
							trackInfoTitle += newline + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// The server block has five lines joined by the line separator: online
						// status, current and unique listeners, peak listeners, maximum listeners,
						// and bitrate.
						trackInfoShoutcast = info.online != 0
											 ? getString(R.string.metadata_status_online)
											 : getString(R.string.metadata_status_offline);
						trackInfoShoutcast += newline +
												getString(R.string.metadata_current_listeners,
														  info.currentListeners,
														  info.uniqueListeners);
						trackInfoShoutcast += newline +
												getString(R.string.metadata_peak_listeners,
														  info.peakListeners);
						trackInfoShoutcast += newline +
												getString(R.string.metadata_max_listeners,
														  info.maxListeners);
						trackInfoShoutcast += newline +
												getString(R.string.metadata_bitrate,
														  info.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always blank here, so onPrepareDialog hides those
					// rows.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A fresh result starts the description scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog leads to onPrepareDialog, which copies these fields into the
					// dialog views.
					showDialog(DIALOG_TRACK_INFO);
					if (isNewTrackHtml(item.uri)) {
						Analytics.logMessage("Radio",
										"Show Track Info",
										"Valid 7.html");
					} else {
						Analytics.logMessage("Radio",
										"Show Track Info",
										"Invalid 7.html");
					}
				}
			});
		}
	}

	/**
	 * Sets the PlaylistOrder in all objects that have one
	 *
	 * @param order   the PlaylistOrder to set
	 * @param message a message to be displayed on screen
	 */
	private void setPlaylistOrder(Playlist.PlaylistOrder order, String message) {
		// Applies the order to the activity's list and to the service's list, which may be
		// different objects. The order is then persisted under PLAYLIST_MODE in the shared
		// preference file. Menu callers pass a null message, so they change the order without a
		// toast.
		if (playlist != null) {
			playlist.order = order;
		}
		Playlist audioPlaylist = audioService != null
			? audioService.getPlaylist()
			: null;
		if (audioPlaylist != null) {
			audioPlaylist.order = order;
		}
		SharedPreferences prefs = getSharedPreferences("net.mivorio.dev130378.app158040.AudioActivity",
				MODE_PRIVATE);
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
	 * Sets the RepeatMode in all objects that have one
	 *
	 * @param repeatMode the Playlist.RepeatMode to set
	 * @param message    a message to be displayed on-screen
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// Same pattern as setPlaylistOrder. The service receives the mode through its setter, and
		// the value is stored under REPEAT_MODE in the same shared preference file.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getSharedPreferences("net.mivorio.dev130378.app158040.AudioActivity",
				MODE_PRIVATE);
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
	 * Updates the play and pause buttons when the user
	 * starts or stops the player.
	 *
	 * @param isPlaying true if the player is playing
	 *                  at the time you call the method
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button appears only when the service is playing this screen's own list; for
		// any other list the play button shows. Exactly one of the two buttons is visible, and
		// both views are looked up lazily.
		isPlaying =
			isPlaying &&
				isServicePlaylist();
		if (playButton == null) {
			playButton = (ImageButton)
				findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(
				isPlaying
					? View.GONE
					: View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)
				findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(
				isPlaying
					? View.VISIBLE
					: View.GONE);
		}
	}

	/**
	 * Checks whether an address differs from the last one
	 * whose server status page could not be read.
	 *
	 * @param html the address to check
	 * @return true if the address is different
	 */
	private boolean isNewTrackHtml(String html) {
		// A null address returns false, so onPrepareDialog then shows empty info rather than
		// querying a server.
		return (html != null) && (!html.equals(lastBadHtml));
	}

	/**
	 * Checks whether the cache holds a file for the given address
	 *
	 * @param url the address of the item
	 * @return true if the cached file exists
	 */
	private boolean isCachedFilePresent(String url) {
		// Needs the cache service bound to resolve the item's file path. CacheSyncTask calls it
		// from its background thread.
		return cacheService != null && url != null && url.length() > 0
				&& new File(cacheService.getItemPath(url)).exists();
	}

	/**
	 * Requests permission to change system settings
	 *
	 * @param type  the type of media item being set
	 * @param position  the item's position in the playlist
	 */
	private void requestWriteSettingsPermission(int type, int position) {
		// Opens the system write-settings screen for this package. Its result arrives in
		// onActivityResult under REQUEST_WRITE_SETTINGS, which re-enters checkAndSetMedia when
		// access was granted.
		pendingType = type;
		pendingIndex = position;
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(
										Uri.parse("package:net.mivorio.dev130378.app158040"));
								startActivityForResult(
										intent, REQUEST_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				});
	}

	/**
	 * Shows a short message on the screen.
	 *
	 * @param message the message to display
	 */
	private void showToast(String message) {
		// One Toast is created lazily and reused, so a new message replaces the shown text instead
		// of queuing another toast.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Sets colors for text and graphics of the player controls.
	 *
	 * @param color the color to use, or -1 for the toolbar theme's color
	 */
	private void applyThemeColor(int color) {
		// With -1, the text color is the contrast color of the toolbar theme's primary color; if
		// the theme attribute does not resolve, the previous textColor stays. accentColor is then
		// derived from the same primary color and textColor.
		if (color == -1) {
			int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				int primaryColor = ThemeUtils.getColorPrimary(this, themeId);
				textColor = ThemeUtils.getContrastColor(primaryColor);
			}
		} else {
			textColor = color;
		}
		accentColor = textColor;
		int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			int primaryColor = ThemeUtils.getColorPrimary(this, themeId);
			accentColor = ThemeUtils.getContrastColor(primaryColor, textColor);
		}
		// Only textColor is applied: as a SRC_IN filter on the play, pause and stop icons, and as
		// the text color of the title and time.
		ImageView playButton =
			(ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(
				textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton =
			(ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(
				textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView =
			(TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(textColor);
		}
		TextView timeView =
			(TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(textColor);
		}
		ImageView stopButton =
			(ImageView) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(
				textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Actually sets media to either a ringtone, notification
	 * sound, or alarm sound. This method is called only when
	 * we know that we have sufficient permission to write to
	 * external storage and settings.
	 *
	 * @param position the item's position in the playlist
	 * @param type the type of media item being set
	 */
	private void setMediaForItem(int position, int type) {
		// Checks run in order: storage mounted, a playlist present, a valid index, an item that is
		// not a live stream, and, for ringtones only, telephony. Passing items go to
		// SetRingtoneService with the playlist folder and the RingtoneManager type; its result is
		// broadcast to SetRingtoneReceiver.
		String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position)
					? playlist.getItem(position)
					: null;
				if (item != null) {
					if (item.source.isLive()) {
						// A live stream can't be used as a sound
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getMediaTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent setRingtoneIntent =
									new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra(
								"net.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_ITEM",
								item);
						setRingtoneIntent.putExtra(
								"net.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						setRingtoneIntent.putExtra(
								"net.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_TYPE",
								type);
						startService(setRingtoneIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getMediaTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Displays the current time position for the
	 * playing track on the screen.
	 *
	 * @param timeText the time position text
	 */
	private void setTimeText(String timeText) {
		// Looks the view up lazily; onStop does not clear it, unlike the title view and seek bar.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeText);
		}
	}

	/**
	 * Makes the given track current and starts playing it
	 *
	 * @param position the position of the track to be played
	 */
	private void playTrack(int position) {
		// The local current index is set first, then the item is read through the adapter, whose
		// positions follow the playlist. Without an adapter or service, only the index changes.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioListAdapter adapter = (AudioListAdapter)
			recyclerView.getAdapter();
		AudioItem item = (adapter != null)
			? ((AudioItem) adapter.getItem(position))
			: null;
		if (item != null && audioService != null) {
			// Start playing the selected track
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			// The play intent starts the service, so it runs independently of the binding, and
			// names the track index to play.
			Intent serviceIntent =
				new Intent(audioService.getActionPlay(),
						null, this, audioService.getClass());
			serviceIntent.putExtra("net.mivorio.dev130378.app158040.extra.TRACK_INDEX",
				position);
			startService(serviceIntent);
			// Clearing the cached title view makes updateControls fetch the service's now-playing
			// text again, since it only sets the title while this view is null.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(serviceIntent, audioConnection,
					Context.BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}

	/**
	 * Displays the name of the currently playing track
	 * on the screen.
	 *
	 * @param text the name of the currently playing track
	 */
	private void setTrackTitle(String text) {
		// statusText is kept for the instance state and for comparisons against the no_track text.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Gets a human-readable name for the type of media being set
	 *
	 * @param type the type of media being set
	 * @return the human-readable name
	 */
	private String getMediaTypeName(int type) {
		// Only the three RingtoneManager types are accepted; any other value throws
		// IllegalArgumentException.
		String result = "";
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return result;
	}

	/**
	 * Asks the playlist manager to expand the playlist
	 */
	private void expandPlaylist() {
		// Builds a fresh playlist description with the current order and repeat off, and places it
		// in the manager's static slot before starting the service. The intent itself carries only
		// resource ids, the file name and the save flag. The result comes back as
		// PLAYLIST_EXPANDED, or as an ERROR broadcast that hides the progress again.
		Intent intent = new Intent(
			"net.mivorio.dev130378.app158040.Radio136600.PlaylistManager.action.EXPAND",
			null, getApplicationContext(),
			Radio136600_PlaylistManager.class);
		Playlist.PlaylistExpander expander =
			new Playlist.PlaylistExpander(this);
		expander.cacheKey =
			"Radio136600/radio_playlist_158040_130378_136600";
		expander.expandMode =
			Playlist.ExpandMode.AUTOMATIC;
		expander.order =
			getPlaylistOrder();
		expander.repeatMode =
			Playlist.RepeatMode.OFF;
		expander.className = getClass().getName();
		Radio136600_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra(
			"net.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID", R.array.Radio136600_track_files);
		intent.putExtra(
			"net.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio136600_track_titles);
		intent.putExtra(
			"net.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio136600_track_descriptions);
		intent.putExtra(
			"net.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio136600_track_types);
		intent.putExtra(
			"net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio136600_playlist.json");
		intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
						 true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Refreshes the list view.
	 */
	private void refreshList() {
		// The adapter is created once. Later calls only swap its playlist. The cache service given
		// at creation may still be null, and AudioCacheServiceReceiver hands it over later.
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				AudioListAdapter adapter = new AudioListAdapter(this, this, this,
						playlist, R.layout.audio_list_row_radio136600);
				adapter.setCache(cacheService);
				recyclerView.setAdapter(adapter);
			} else {
				AudioListAdapter adapter =
					(AudioListAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// Restores the scroll position that savePlaybackState stored under "listIndex",
			// defaulting to the first row.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int position = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(position);
				}
			}

			// Autoplay starts track 0 only when the service is stopped, or paused on a different
			// list. The pending flag is consumed even when nothing is started.
			if (autoPlayPending && playlist != null && audioService != null) {
				boolean matchingPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !matchingPlaylist)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Gets the playlist order to use
	 *
	 * @return the playlist order to use in subsequent playlist expansions
	 */
	private Playlist.PlaylistOrder getPlaylistOrder() {
		// Priority order: the activity's list, then the service's list, then SEQUENTIAL.
		Playlist.PlaylistOrder order = null;
		if (order == null) {
			// Check for an existing playlist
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
	 * Saves the current list scroll position and player state to the preferences
	 */
	private void savePlaybackState() {
		// Stores the first fully visible row, using 0 when none is fully visible (-1). The
		// activity's private preferences are used here, not the shared file that holds order and
		// repeat. Nothing is stored before the layout manager exists.
		if (layoutManager != null) {
			int position =
				layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					// Playback state and current track are stored only when a playlist exists.
					if (playlist != null) {
						editor.putString("playbackState", playlist.playbackState.name());
						editor.putInt("currentTrack",
							playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Determines whether the audio service is using this activity's playlist.
	 *
	 * @return true if the service plays this playlist
	 */
	private boolean isServicePlaylist() {
		// Central gate: the controls and broadcasts reflect the service only when it is playing a
		// list that matches this screen's list.
		return
			audioService != null &&
			playlist != null &&
				playlist.matches(
					audioService.getPlaylist());
	}

	/**
	 * Gets whether or not permission has been granted
	 * to write system settings.
	 *
	 * @return true if permission has been granted
	 */
	@TargetApi(23)
	private boolean canWriteSettings() {
		// Before Marshmallow, access is reported as granted.
		boolean result;
		// The write settings permission only exists from Marshmallow on.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * Indicates whether the device is able to receive telephone calls
	 *
	 * @return true for phones, false for devices without telephony
	 */
	private boolean hasTelephony() {
		// A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE returns false.
		TelephonyManager tm = (TelephonyManager)
			getSystemService(TELEPHONY_SERVICE);
		boolean isPhone =
			tm == null ||
			tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return isPhone;
	}

	/**
	 * Shows the progress indicator on the "refresh" item to
	 * indicate that the list is being refreshed.
	 */
	private void showRefreshProgress() {
		// Swaps the refresh item's action view for an indeterminate progress layout; without a
		// menu, the request is kept for onCreateOptionsMenu.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(
				refreshItem, R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			// Show it once the menu exists
			startProgressWhenReady = true;
		}
	}

	/**
	 * Removes the progress indicator from the "refresh" item
	 */
	private void hideRefreshProgress() {
		// The flag is cleared even without a menu, so a later menu build will not show stale
		// progress.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Stops blinking and makes the time visible
	 */
	private void stopBlinking() {
		// Forcing the time visible matters because the blinker may stop during an invisible phase.
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Starts blinking the time
	 */
	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Resets the seek bar and time to the start
	 */
	private void resetProgress() {
		// Looks up the seek bar again if onStop cleared it.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * Updates player controls to reflect the current state
	 */
	private void updateControls() {
		// Does nothing unless the service is playing this list. The title is only refreshed while
		// the cached title view is null, that is after playTrack or onStop. The progress loop is
		// started when the service is playing.
		if (audioService != null && isServicePlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormat.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Saves the current playlist to storage
	 */
	private void savePlaylistState() {
		// The intent carries only the file name; the list itself travels through the manager's
		// static slot, so it must be set before the service starts.
		Intent intent = new Intent(
			"net.mivorio.dev130378.app158040.Radio136600.PlaylistManager.action.SAVE",
			null, this, Radio136600_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME",
						"Radio136600_playlist.json");
		Radio136600_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Hands a newly loaded playlist to the audio service, carrying
	 * over the current track and state if the service plays the same list.
	 *
	 * @param newPlaylist the loaded playlist
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service has no list, the new one is handed over directly. When called from
		// PlaylistManagerReceiver, playlist already refers to the new list. If the service list is
		// the same object, no index matching is needed; a service list that does not match the new
		// one is left in place.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.sameAs((Object) playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The service's current index is kept if it still points at the item being
					// played. Otherwise the item is searched in the new list, first as an item and
					// then by uri. Only a valid result is applied.
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// Whenever the service had a list, the new list takes over the service's playback
				// state before being handed to the service.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Row callback from the adapter; negative positions are ignored.
	 */
	@Override
	public final void onTrackPlay(int position) {
		if (position >= 0) {
			playTrack(position);
			Analytics.logEvent("Radio", "Play", "Radio136600");
		}
	}

	/**
	 * Adds items to a context menu
	 *
	 * @param menu the menu to add to
	 * @param id   the position of the item the menu applies to
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int id) {
		// Group ids encode the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
		// the item id carries the row position; onContextItemSelected switches on the group. The
		// ringtone entry also requires telephony.
		if (playlist != null && playlist.isValidIndex(id)) {
			AudioItem item = playlist.getItem(id);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, id, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (showRingtoneOption && hasTelephony()) {
				menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationOption) {
				menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmOption) {
				menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareOption) {
				menu.add(4, id, 0, R.string.audio_context_menu_share);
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
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * The shared static helper decides reachability for the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Handles the response from a request to grant permission to write system settings.
	 *
	 * @param requestCode the request code
	 * @param resultCode  the result code
	 * @param data        the data
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the write-settings request is handled here. On success, checkAndSetMedia runs again
		// and goes on to the storage permission check; on refusal the pending request is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingIndex != -1) {
					checkAndSetMedia(pendingType, pendingIndex);
				}
			} else {
				pendingType = -1;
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
	 * Handles all clicks for the Play, Pause, Previous, Next and Stop buttons
	 * and the shuffle and repeat indicators.
	 *
	 * @param v the view that was clicked
	 */
	@Override
	public void onClick(View v) {
		// Play hands this list to the service and asks for the list's current index, or 0 without
		// a list. Pause and stop only send the service action.
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent serviceIntent =
						new Intent(audioService.getActionPlay(), null,
								this, audioService.getClass());
					serviceIntent.putExtra("net.mivorio.dev130378.app158040.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
					startService(serviceIntent);
					Analytics.logEvent("Radio",
						"Play", "Radio136600");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent serviceIntent =
						new Intent(audioService.getActionPause(), null,
								this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent serviceIntent =
						new Intent(audioService.getActionStop(), null,
								this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.prev) {
				// When the service plays this list, previous and next are sent to the service.
				// Otherwise only the local current index moves and the rows are redrawn, without
				// starting playback.
				if (isServicePlaylist()) {
					Intent serviceIntent =
						new Intent(audioService.getActionRewind(), null,
								this, audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isServicePlaylist()) {
					Intent serviceIntent =
						new Intent(audioService.getActionSkip(), null,
								this, audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SHUFFLE and SEQUENTIAL and shows a toast.
				if (getPlaylistOrder() == Playlist.PlaylistOrder.SEQUENTIAL) {
					setPlaylistOrder(Playlist.PlaylistOrder.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistOrder(Playlist.PlaylistOrder.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; a missing playlist
				// or mode counts as OFF.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
					? playlist.repeatMode
					: Playlist.RepeatMode.OFF;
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

	/**
	 * Handles the items of the list's context menu
	 *
	 * @param item the selected menu item
	 * @return true if the event was handled
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The group id picks the action and the item id is the row position. Every handled group
		// returns true even when its checks stopped it from doing anything.
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			// Groups 1 to 3 first need permission to write system settings; without it, the
			// request waits on the system settings screen.
			case 1:
				if (showRingtoneOption) {
					if (canWriteSettings()) {
						checkAndSetMedia(1, itemId);
					} else {
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break;
			case 2:
				if (showNotificationOption) {
					if (canWriteSettings()) {
						checkAndSetMedia(2, itemId);
					} else {
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break;
			case 3:
				if (showAlarmOption) {
					if (canWriteSettings()) {
						checkAndSetMedia(3, itemId);
					} else {
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break;
			// Share sends the item's share text as plain text through a chooser-less ACTION_SEND.
			case 4:
				if (showShareOption) {
					Intent intent;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String text = getNowPlayingText(audioItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to,
										ThemeColors.getName(this, themeColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							intent = null;
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						intent = null;
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Storing the item and showing the progress dialog starts the fetch, because
			// onPrepareDialog reads trackInfoItem.
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						trackInfoItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			// Download and play. A bound cache service is called directly; otherwise a DOWNLOAD
			// intent with AUTOPLAY true starts it, and its later DOWNLOADED broadcast makes
			// AudioCacheServiceReceiver play the track.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri, false, true);
						} else {
							Intent intent = new Intent("net.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", audioItem.uri);
							intent.putExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", true);
							startService(intent);
						}
						Analytics.logEvent("Radio", "Play", "Radio136600");
					}
				}
				break;
			// Download only, with AUTOPLAY false; live and non-downloadable items are skipped.
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri, false, false);
						} else {
							Intent intent = new Intent("net.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", audioItem.uri);
							intent.putExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
				playTrack(itemId);
				Analytics.logEvent("Radio", "Play", "Radio136600");
				break;
			case 15:
				playTrack(itemId);
				Analytics.logEvent("Radio", "Play", "Radio136600");
				break;
			// Pause and stop act only on the row that is current in the list the service plays.
			case 16:
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
				}
				break;
			// Resets the current track's playback and zeroes its cached progress, or only zeroes
			// the cached progress for other rows. The rows are redrawn only when something
			// changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPlayback();
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(itemId), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(itemId), 0);
						changed = true;
					} else {
						changed = false;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached item directly, or through a DELETE intent when the cache service
			// is not bound.
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteItem(audioItem.uri);
						} else {
							Intent intent = new Intent("net.mivorio.dev130378.app158040.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Sets up the player controls and the list, restores the
	 * saved state and loads or builds the playlist.
	 *
	 * @param state the saved instance state, or null
	 */
	@Override
	public void onCreate(Bundle state) {
		// Inflates the player controls into the stub and wires the play, pause and stop buttons,
		// then sets up the list. Saved state is restored next, and the playlist is loaded or built
		// last.
		super.onCreate(state);
		setToolbarTitle(R.string.Radio136600_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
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
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeColor == -1) {
			themeColor = ThemeColors.getDefault(this);
		}
		boolean restoringTrackInfo;
		if (state != null) {
			showingTrackInfo = state.getBoolean("ShowingTrackInfo");
			lastBadHtml = state.getString("LastBad7Html");
			trackInfoItem = (AudioItem) state.getParcelable("GettingTrackInfo");
			// A fetch in progress or an open info dialog both count as restoring track info.
			restoringTrackInfo = trackInfoItem != null ? true : showingTrackInfo;
			trackInfoTitle = state.getString("TrackInfoTitle");
			trackInfoAlbum = state.getString("TrackInfoAlbum");
			trackInfoArtist = state.getString("TrackInfoArtist");
			trackInfoYear = state.getString("TrackInfoYear");
			trackInfoShoutcast = state.getString("TrackInfoShoutcast");
			trackInfoDescription = state.getString("TrackInfoDescription");
			trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
			statusText = state.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = state.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = state.getBoolean("NeedRefreshAction");
			playlistExpandable = state.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		autoPlayPending = false;
		// While the playlist manager is idle, an expandable list is loaded through it. Any other
		// list is built from the resource arrays and shown at once.
		if (!Radio136600_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio136600_track_types,
					R.array.Radio136600_track_files);
			// The age limit passed is 86,400,000 ms, which is 24 hours, or 0 when track info is
			// open or being restored.
			if (playlistExpandable) {
				needRefreshAction = true;
				// Reload right away while track info is being shown
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.cacheKey = "Radio136600/radio_playlist_158040_130378_136600";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
						R.array.Radio136600_track_files,
						R.array.Radio136600_track_titles,
						R.array.Radio136600_track_descriptions,
						R.array.Radio136600_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.order = getPlaylistOrder();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.className = getClass().getName();
				playlist = resourceExpander.build();
				refreshList();
			}
		} else {
			// While the manager is busy, the screen waits for its broadcasts. Expandability is
			// recomputed only on a fresh start, since saved state already holds it.
			if (state == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio136600_track_types, R.array.Radio136600_track_files);
			}
			if (Radio136600_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		setVolumeControlStream(3);
		AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT, false);
		Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
		// Starts with the toolbar theme's contrast color; onToolbarSwatchReady may replace it
		// later.
		applyThemeColor(-1);
	}

	/**
	 * Creates a new dialog.
	 *
	 * @param id the id of the dialog
	 * @return the created dialog
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// The info dialog's view is kept in trackInfoView, so onPrepareDialog and
		// onSaveInstanceState can reach its children. Both of its exits clear showingTrackInfo.
		Dialog dialog = null;
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView =
					LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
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
			// Cancelling the progress dialog cancels the fetch and removes the dialog; the check
			// for a task keeps a late cancel from acting after the result has arrived.
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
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
				break;
		}
		return dialog;
	}

	/**
	 * Creates the options menu
	 *
	 * @param menu the menu to create
	 * @return true if the menu was created successfully
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Share stays as an action only when showShareAction is set. Refresh stays only when the
		// list is expandable. Deferred progress is shown once the refresh item exists.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(2);
				if (shareItem != null) {
					shareItem.setShowAsAction(2);
					shareItem.setIcon(
						R.drawable.ic_share_black_24dp);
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

	/**
	 * Cancels a running track info request and drops the
	 * reference to the audio service.
	 */
	@Override
	protected void onDestroy() {
		// Cancelling with interruption stops the fetch from delivering results to a destroyed
		// screen.
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
	}

	/**
	 * Handles menu item selections
	 *
	 * @param item the item that was selected
	 * @return true if the item handler consumed the event
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The share text prefers the service's now-playing text, skipping the no_track
		// placeholder, and adds the uri of a remote current item. Failing that it uses the list's
		// current item, and last the theme color's name.
		boolean handled = false;
		int itemId = item.getItemId();
		if (itemId == R.id.share) {
			String nowPlayingInfo = "";
			if (audioService != null && audioService.hasTrack()) {
				String s = audioService.getNowPlayingText();
				if (s != null && s.length() > 0 &&
					!s.equals(getString(R.string.no_track))) {
					nowPlayingInfo = getString(R.string.listening_to, s);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (nowPlayingInfo.length() > 0) {
						nowPlayingInfo += " ";
					}
					nowPlayingInfo += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				nowPlayingInfo = getNowPlayingText(
						playlist.getCurrentItem());
			}
			if (nowPlayingInfo.length() == 0) {
				nowPlayingInfo = getString(R.string.listening_to,
						ThemeColors.getName(this, themeColor));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, nowPlayingInfo);
			startActivity(intent);
			handled = true;
		} else if (itemId == R.id.stop) {
			if (audioService != null) {
				Intent serviceIntent =
					new Intent(audioService.getActionStop(), null,
							this, audioService.getClass());
				startService(serviceIntent);
			}
			handled = true;
		} else if (itemId == R.id.refresh) {
			// This refreshes the playlist.
			savePlaybackState();
			expandPlaylist();
			Analytics.logEvent("Radio",
				"Refresh", "Radio136600");
			Analytics.logMessage("Radio",
				"Refresh", null);
			handled = true;
		} else if (itemId == R.id.shuffle_mode_on) {
			setPlaylistOrder(Playlist.PlaylistOrder.SHUFFLE, null);
		} else if (itemId == R.id.shuffle_mode_off) {
			setPlaylistOrder(Playlist.PlaylistOrder.SEQUENTIAL, null);
		} else if (itemId == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		} else if (itemId == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if (itemId == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		} else if (itemId == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Saves the current list position and player state
	 */
	@Override
	protected void onPause() {
		// The scroll position is saved on every pause, so refreshList can restore it.
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Prepares a dialog just before showing it. Fills in the track
	 * info dialog, or starts fetching the track info while the
	 * progress dialog is shown.
	 *
	 * @param id     the dialog identifier
	 * @param dialog the dialog to prepare
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// For the info dialog, each section (artist, album, year, server status, description) is
		// shown with its heading and divider only when its text is non-empty. The title is always
		// shown, with a placeholder when empty.
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleText =
					(TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading =
					trackInfoView.findViewById(R.id.artist_heading);
				View artistLine =
					trackInfoView.findViewById(R.id.artist_line);
				TextView artistText =
					(TextView) trackInfoView.findViewById(R.id.artist_text);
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
				View albumHeading =
					trackInfoView.findViewById(R.id.album_heading);
				View albumLine =
					trackInfoView.findViewById(R.id.album_line);
				TextView albumText =
					(TextView) trackInfoView.findViewById(R.id.album_text);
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
				View yearHeading =
					trackInfoView.findViewById(R.id.year_heading);
				View yearLine =
					trackInfoView.findViewById(R.id.year_line);
				TextView yearText =
					(TextView) trackInfoView.findViewById(R.id.year_text);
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
				View shoutcastHeading =
					trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine =
					trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText =
					(TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
				View descriptionHeading =
					trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine =
					trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText =
					(TextView) trackInfoView.findViewById(R.id.description_text);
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
						// The scroll is posted so it runs after the description is laid out;
						// otherwise there would be nothing to scroll yet.
						final ScrollView scrollView =
							(ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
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
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// For the progress dialog, the fetch method depends on the item. Live items query the
			// server unless their uri equals lastBadHtml. Assets are read from a file descriptor,
			// and other items through RemoteInfoTask; each task reports to its listener.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.source.isLive()) {
					// Streaming audio: ask the server for its status
					if (isNewTrackHtml(item.uri)) {
						trackInfoItem = item;
						Radio136600PlayerListener listener = new Radio136600PlayerListener(this, item);
						PlaybackListener task = new PlaybackListener(listener);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, TrackInfo.empty());
					}
				} else {
					// Saved audio: read the file's metadata
					trackInfoItem = item;
					Radio136600MetadataListener listener = new Radio136600MetadataListener(this, item);
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try {
							String assetPath = item.uri;
							// The asset path is prefixed with the playlist folder when one is set.
							// For example, folder "audio" and uri "a.mp3" open "audio/a.mp3".
							String audioDir = playlist != null ? playlist.folder : null;
							String path = audioDir != null && !"".equals(audioDir)
									? audioDir + "/" + assetPath
									: assetPath;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException ioe) {
							ioe.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Radio136600TrackInfoErrorRunnable(this, item));
							}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else {
				// Without an item there is nothing to fetch; a failure runnable is posted and the
				// case is logged.
				if (handler != null) {
					handler.post(new Radio136600TrackInfoFailureRunnable(this));
				}
				Analytics.logMessage("Radio",
								"Show Track Info",
								"Error (AudioItem null)");
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Callback received when a permissions request has been completed.
	 *
	 * @param requestCode  the request code passed in requestPermissions(android.app.Activity, String[], int)
	 * @param permissions  the requested permissions
	 * @param grantResults the grant results for the corresponding permissions
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		// The request code is the media type that checkAndSetMedia passed. On a grant, the media
		// is set for the stored index; the pending request is cleared whatever the outcome.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setMediaForItem(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setMediaForItem(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setMediaForItem(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * Brings an expandable playlist up to date after a restart
	 */
	@Override
	protected void onRestart() {
		// Only expandable lists are refreshed. A list stored as EXPANDED is expanded again, a
		// SAVED one is reloaded with the 24-hour limit, and other statuses do nothing.
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Radio136600_PlaylistManager.getStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the activity is being recreated for a
	 * configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks the coming recreation; onPause clears the flag again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track info dialog and status state.
	 */
	@Override
	public void onSaveInstanceState(Bundle state) {
		// The dialog's scroll offset is captured only while it is open. All keys must match the
		// ones onCreate reads.
		super.onSaveInstanceState(state);
		if (trackInfoItem != null) {
			state.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView =
				trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);

		state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	/**
	 * Binds to the audio service and registers the receivers.
	 */
	@Override
	protected void onStart() {
		// The audio service is bound only when no bind is active or pending. The cache service is
		// bound on every start and unbound on every stop. Each receiver is registered only when
		// its field is null, and onStop unregisters it and clears the field.
		super.onStart();
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		if (!serviceBound && !serviceBinding) {
			// The binding flag avoids binding twice
			// while a connection is pending.
			serviceBinding = true;
			Intent serviceIntent =
				new Intent("net.mivorio.dev130378.app158040.audio.action.START",
				null, this, AudioService.class);
			serviceIntent.putExtra(
				"net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound while the screen shows; it loads the screen's cache index.
		bindService(new Intent("net.mivorio.dev130378.app158040.AudioCache.action.START", null, this,
				AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev130378.app158040.AudioCache.broadcast.LOADED");
			filter.addAction("net.mivorio.dev130378.app158040.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("net.mivorio.dev130378.app158040.AudioCache.broadcast.DOWNLOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			registerReceiver(cacheReceiver, filter);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"net.mivorio.dev130378.app158040.broadcast.STATE_CHANGED");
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
			IntentFilter filter = new IntentFilter(
				"net.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev130378.app158040.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"net.mivorio.dev130378.app158040.Radio136600.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev130378.app158040.Radio136600.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev130378.app158040.Radio136600.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev130378.app158040.Radio136600.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev130378.app158040.Radio136600.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Before the service connects, this does nothing; the connection callback repeats it.
		updateControls();
	}

	/**
	 * Saves an expandable playlist, unbinds from the audio
	 * service and unregisters the receivers.
	 */
	@Override
	protected void onStop() {
		// The list is saved only when the manager is not already saving or expanding. The cached
		// title view and seek bar are dropped so the next start looks them up again and refreshes
		// the title.
		super.onStop();
		if (playlistExpandable && !Radio136600_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistState();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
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
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	/**
	 * Called when the toolbar swatch is ready
	 *
	 * @param backgroundColor the background color, or -1
	 * @param foregroundColor the foreground color
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		// A background of -1 leaves the controls' background as it is; the foreground color is
		// always applied.
		if (backgroundColor != -1) {
			controlsColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout)
				findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(controlsColor);
			}
		}
		applyThemeColor(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Receives the results of setting a ringtone.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		/**
		 * Registered in onStart for RINGTONE_SET and ERROR from SetRingtoneService.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do once the sound is set
			} else if ("net.mivorio.dev130378.app158040.SetRingtoneService.ERROR".equals(action)) {
				// Errors are not shown here
			}
		}
	}

	/**
	 * Receives the playlist manager's broadcasts about loading,
	 * expanding and saving the playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// wasPlaying is computed before the list is replaced: it is true when the service has
			// no list or its list matches the old one.
			String action = intent.getAction();
			if ("net.mivorio.dev130378.app158040.Radio136600.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				boolean wasPlaying = audioService != null &&
						(audioService.getPlaylist() == null ||
						 audioService.getPlaylist().matches(playlist));
				// The loaded list always gets repeat OFF and keeps the order that was in effect.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaylistOrder playlistOrder = getPlaylistOrder();
				Playlist loadedPlaylist = Radio136600_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = playlistOrder;
					syncServicePlaylist(playlist);
					refreshList();
					// After a load, the list is saved back. After an expansion it is not, since
					// the expand request already asked the manager to save.
					savePlaylistState();
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateControls();
					if (audioService != null && isServicePlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("net.mivorio.dev130378.app158040.Radio136600.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
			} else if ("net.mivorio.dev130378.app158040.Radio136600.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean wasPlaying = audioService != null &&
						(audioService.getPlaylist() == null ||
						 audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaylistOrder playlistOrder = getPlaylistOrder();
				Playlist loadedPlaylist = Radio136600_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = playlistOrder;
					syncServicePlaylist(playlist);
					refreshList();
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshProgress();
			} else if ("net.mivorio.dev130378.app158040.Radio136600.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// Nothing to do after saving
			} else if ("net.mivorio.dev130378.app158040.Radio136600.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// Only ERROR_EXPANDING needs handling, because that is the case in which refresh
				// progress is showing.
				String statusString = intent.getStringExtra(
						"net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS");
				if (statusString != null) {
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

	/**
	 * Receives the audio cache service's broadcasts; the rows
	 * show the cache state of their items.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every cache broadcast hands the current cache service to the adapter, which may have
			// been created before the service was bound.
			AudioListAdapter adapter = (recyclerView != null) ? (AudioListAdapter) recyclerView.getAdapter() : null;
			if (adapter != null) {
				adapter.setCache(cacheService);
			}
			String action = intent.getAction();
			// A loaded cache index triggers a sync of all rows.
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
	private void startCacheSync() {
		// cancel only requests cancellation; the old task checks isCancelled in its loop and skips
		// its final redraw. The activity field is set before execute because doInBackground reads
		// it.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * Receives the audio service's broadcasts about playback
	 * state, position, now playing text and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every broadcast is ignored unless the service is playing this screen's list.
			String action = intent.getAction();
			if (isServicePlaylist()) {
				if ("net.mivorio.dev130378.app158040.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent.getStringExtra(
						"net.mivorio.dev130378.app158040.extra.STATE");
					// Preparing shows the pause button and zeroes progress. Stopped resets
					// progress and clears a real title. Playing restarts the progress loop through
					// updateControls. Paused starts the blinking.
					switch (AudioService.PlaybackState.valueOf(stateString)) {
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
							if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Playing:
							updateControls();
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
					// The list shows play and pause indicators
					RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("net.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The position extra defaults to 0 when missing.
						int seekPosition = intent.getIntExtra(
								"net.mivorio.dev130378.app158040.extra.SEEK_POSITION",
								0);
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormat.format(seekPosition));
					} else {
						int seekPosition = intent.getIntExtra(
								"net.mivorio.dev130378.app158040.extra.SEEK_POSITION",
								0);
						setTimeText(TimeFormat.format(seekPosition));
					}
				} else if ("net.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String s =
						intent.getStringExtra(
							"net.mivorio.dev130378.app158040.extra.NOW_PLAYING_TEXT");
					// An empty text shows the no_track string. While stopped, a real title already
					// on screen is cleared instead.
					if (s == null || s.length() == 0) {
						s = getString(R.string.no_track);
					} else if (audioService != null &&
							audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						// Keep the title cleared while stopped
						s = "";
					}
					setTrackTitle(s);
				} else if ("net.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED".equals(action)) {
					// Nothing to do on a track change
				} else if ("net.mivorio.dev130378.app158040.broadcast.ERROR".equals(action)) {
					// Service errors replace the title with the error message.
					String message = intent.getStringExtra(
						"net.mivorio.dev130378.app158040.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}

	/**
	 * An AsyncTask that brings the cache states of the playlist's
	 * items in line with the cache and the player.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by startCacheSync. doInBackground reads the activity's fields and calls the cache
		 * service off the UI thread.
		 */
		Radio136600 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean result;
			// Without a playlist or a cache service, nothing is changed and the result is false.
			if (activity.playlist != null && activity.cacheService != null) {
				boolean autoCachingEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playlistMatch =
						activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() stands in for the
					// current item.
					AudioItem currentItem =
						playlistMatch
						? activity.audioService.getCurrentItem()
						: AudioItem.empty();
					int count = activity.playlist.size();
					result = false;
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String itemPath = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							// For each cached item: a saved flag is cleared unless caching is on
							// and its file exists. A QUEUED item is downloaded when auto-download
							// is on. An item marked PLAYING or STREAMING that is not the current
							// one becomes STOPPED.
							if (activity.cacheService.hasItem(itemPath)) {
								CacheItem cacheItem = activity.cacheService.getItem(itemPath);
								// Saved items without a cached file are no longer saved
								if (cacheItem.saved
										&& !(autoCachingEnabled && activity.isCachedFilePresent(itemPath))) {
									activity.cacheService.setItemSaved(itemPath, false);
									result = true;
								}
								CacheItem.CacheState currentState = cacheItem.state;
								if (autoDownload && currentState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.source.isLive()) {
										activity.cacheService.download(item.uri, false, false);
									}
								} else if ((currentState == CacheItem.CacheState.PLAYING
										|| currentState == CacheItem.CacheState.STREAMING)
										&& (!playlistMatch || !isCurrentItem)) {
									activity.cacheService.setItemStatus(
										itemPath, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}
							// The current item is then marked STREAMING, PLAYING or PAUSED from
							// the service. For example, with item 1 streaming and item 2 cached as
							// PLAYING, item 2 becomes STOPPED, item 1 becomes STREAMING, and the
							// result is true.
							if (playlistMatch && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(itemPath, CacheItem.CacheState.STREAMING);
										result = true;
									} else {
										activity.cacheService.setItemStatus(itemPath, CacheItem.CacheState.PLAYING);
										result = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(itemPath, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {
					// Check for saved items with no file in the cache
					int count = activity.playlist.size();
					result = false;
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String itemPath = item.uri;
							if (activity.cacheService.hasItem(itemPath)
									&& activity.cacheService.getItem(itemPath).saved
									&& !(autoCachingEnabled && activity.isCachedFilePresent(itemPath))) {
								activity.cacheService.setItemSaved(itemPath, false);
								result = true;
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService cs =
						activity.cacheService;
				}
				result = false;
			}
			// The result is true when any state was written; queuing a download alone does not set
			// it.
			return new Boolean(result);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Refreshes the list if any cache state changed.
		 *
		 * @param result the result computed by doInBackground
		 */
		@Override
		protected final void onPostExecute(Object result) {
			// Runs on the UI thread and redraws only when the task was not cancelled and something
			// changed.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
