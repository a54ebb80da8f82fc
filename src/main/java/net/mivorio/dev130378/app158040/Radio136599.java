/*
 * Shows a radio playlist in a RecyclerView and drives a bound AudioService that plays its tracks,
 * while a bound AudioCacheService keeps per-track download and playback state for the list rows.
 * The playlist is either built at once from resource arrays in onCreate or requested from the
 * Radio136599_PlaylistManager service. That service answers with broadcasts that
 * PlaylistManagerReceiver turns into the shown playlist and pushes to the player. onStart binds
 * both services and registers four receivers, and onStop saves, unbinds and unregisters them, so
 * every receiver and connection lives only between those two calls. Row context menus lead to
 * ringtone setting behind two permission flows, sharing, cache downloads, playback control and a
 * track info dialog that is fetched in the background and kept across recreation through saved
 * instance state.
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
 * The list adapter calls back into this activity through onTrackPlay and onCreateTrackMenu, and
 * the play, pause and stop buttons route their taps to onClick.
 */
public class Radio136599
 extends MivorioActivity
 implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	/**
	 * Created in onCreate and never replaced, so refreshList and the receivers can read its
	 * adapter without checking it for null.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The playlist this screen shows. It can be a different object from the service's playlist, so
	 * code compares the two with matches() rather than by identity.
	 */
	private Playlist playlist;
	
	/**
	 * Set only in onServiceConnected and cleared in onDestroy, so it can still hold a reference
	 * after the service disconnects.
	 */
	private AudioService audioService;
	/**
	 * serviceBound is set by the connection callback, while bindRequested is set as soon as
	 * bindService is called. Together they keep onStart from binding a second time while the first
	 * bind is still pending.
	 */
	private boolean    serviceBound  = false;
	private boolean    bindRequested = false;	
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference to the service object, and get() can return null, so
			// every later use checks audioService again.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// Runs before the playlist is reconciled, so the controls first reflect whatever the
			// service is already doing.
			syncPlaybackUi();
			// A paused service that is playing this list resumes the blinking time display that
			// onStop or a recreation had stopped.
			if (audioService != null && 
				isServicePlayingThis() && 
				audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}
			if (playlist != null && audioService != null)
			{
				Playlist existingPlaylist = audioService.getPlaylist();
				// Does the existing playlist match the one we're going to play?
				// If so then don't set it in the service again.
				if (existingPlaylist != null && existingPlaylist.size() != 0)
				{
					if (playlist.matches(existingPlaylist))
					{
						// Adopting the service's own instance lets the list and the player share
						// one current index and playback state from here on.
						playlist = existingPlaylist;
						// playerType and the auto-play flag are set the same way everywhere this
						// activity hands a playlist to the service.
						audioService.playerType = 3;
						audioService.setAutoPlay(false);					
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null)
						 adapter.setPlaylist(existingPlaylist);
					}
				} else
				{
					// The service holds no playlist or an empty one, so it receives this screen's
					// list. A non-empty list that does not match is left in place.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// Plays the first track only after the service is known. The flag is cleared so
				// the request runs once.
				if (playFirstPending)
				{
					playTrack(0);
					playFirstPending = false;
				}
			}
		}
	
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag changes. audioService keeps its old reference until onDestroy.
			serviceBound = false;
		}
	};
	
	/**
	 * Restored from saved state and recomputed in onCreate. It decides whether the refresh menu
	 * item exists and whether onStop and onRestart talk to the playlist manager.
	 */
	private boolean playlistIsExpandable;
	private boolean refreshNeeded;
	/**
	 * Records a request to show the refresh spinner that arrived before the options menu existed.
	 * onCreateOptionsMenu replays it.
	 */
	private boolean progressPending;
	private boolean playFirstPending;
	private MenuItem refreshItem;

	/**
	 * Reloaded from PodcastPreferences on each onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;
	
	/**
	 * One Toast reused by showToast, so a new message replaces the shown one rather than queueing
	 * behind it.
	 */
	private Toast toast = null;

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The service reference comes through the same binder type as the audio service.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			// Passes the screen's cache file name to the service as soon as it binds.
			cacheService.queueFile("Radio136599_cache.dat");
		}
	
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The session object is dropped on disconnect, while cacheService keeps its last
			// reference.
			cacheNotice = null;
		}
	};

	private AudioCacheService cacheService;
	private boolean    cacheBound;
	private CacheSession cacheNotice;
	/**
	 * The running sync pass, if any. startCacheSync and onStop cancel it.
	 */
	private CacheSyncTask cacheTask;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Both buttons share one click listener, which tells OK from Cancel by the which argument,
	 * BUTTON_POSITIVE or BUTTON_NEGATIVE. Dismissing with back or a touch outside calls the cancel
	 * listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
	
	/**
	 * Asks the playlist manager to read the saved JSON playlist, telling it how old a saved file
	 * may be. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMilliSecs)
	{
		Intent i = new Intent("net.mivorio.dev130378.app158040.Radio136599.PlaylistManager.action.LOAD", null, this, Radio136599_PlaylistManager.class);
		i.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio136599_playlist.json");
		i.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(i);
	}
	
	/**
	 * Handles the manager's broadcasts. LOADED and EXPANDED take the new playlist from the
	 * manager's static holder, NOT_LOADED falls back to expanding, and ERROR can stop the refresh
	 * spinner.
	 */
	public class PlaylistManagerReceiver
	 extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("net.mivorio.dev130378.app158040.Radio136599.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced, so it compares against the old list. It is
				// true when the service has no playlist or is playing this one. With no bound
				// service it is false and the service is left alone.
				boolean hadPlaylist = 
					(audioService != null) &&
				    (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				// Repeat is reset to OFF. The order is read while playlist still holds the old
				// list, so the previous shuffle setting carries over.
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.PlaylistOrder order = currentPlaylistMode();
				// The loaded list is handed over through a static holder on the manager, not
				// through the intent.
				Playlist loadedPlaylist = Radio136599_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.order = order;
					// The playlist field already holds the loaded list here, which
					// syncServicePlaylist relies on when it compares with sameAs.
					syncServicePlaylist(playlist);
					refreshList();
					// Sends the freshly loaded list back to the manager's SAVE action.
					savePlaylist();
					if (hadPlaylist)
					{
						// Only a service that held no playlist or this one gets the new list, so
						// another screen's playback is not replaced.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					syncPlaybackUi();
				    if (audioService != null && isServicePlayingThis() && audioService.getState() == AudioService.PlaybackState.Paused)
				    {
				        startBlinking();
				    }
				}
			} else if ("net.mivorio.dev130378.app158040.Radio136599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be used, so it is rebuilt from the resource arrays, and
				// that shows the refresh spinner.
				expandPlaylist();
			} else if ("net.mivorio.dev130378.app158040.Radio136599.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handling as LOADED, except that nothing is saved here, because
				// expandPlaylist already asks the manager to save after expanding.
				boolean hadPlaylist = 
					(audioService != null) &&
				    (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.PlaylistOrder order = currentPlaylistMode();
				Playlist loadedPlaylist = Radio136599_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.order = order;
					syncServicePlaylist(playlist);
					refreshList();
					if (hadPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner is hidden whether or not a playlist came back.
				hideRefreshProgress();
			} else if (!"net.mivorio.dev130378.app158040.Radio136599.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "net.mivorio.dev130378.app158040.Radio136599.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_EXPANDING:
							// Only a failed expansion ends the spinner that expandPlaylist
							// started.
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Points the service at the freshly loaded playlist, keeping the track it is currently on.
	private void syncServicePlaylist(Playlist loadedPlaylist)
	{
		// Nothing happens without a bound service. A service with no playlist just receives the
		// loaded one.
		if (audioService != null && loadedPlaylist != null)
		{
			Playlist playlistAtService = audioService.getPlaylist();
			if (playlistAtService != null)
			{
				Playlist.prepare();
				// When the service already holds the same instance, its index is already right and
				// only the playback state is copied.
				if (!playlistAtService.sameAs(playlist))
				{
					// The service is playing some other list, so it returns early and never calls
					// setPlaylist.
					if (!playlistAtService.matches(loadedPlaylist))
					 return;
					// The service's index is trusted only if the item at that index is still the
					// service's current item. Otherwise the current item is looked up in the
					// loaded list, first by item and then by uri. Example: the service says index
					// 4, but a refresh moved its track to position 7. Item 4 no longer matches,
					// and indexOf finds 7.
					int serviceIndex = playlistAtService.getCurrentIndex();
					if (serviceIndex == -1 ||
						!AudioItem.areSame(playlistAtService.getItem(serviceIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							serviceIndex = loadedPlaylist.indexOf(currentItem);
							if (serviceIndex == -1)
							 serviceIndex = loadedPlaylist.indexOfUri(currentItem.uri);
						} else
						{
							serviceIndex = -1;
						}
					}
					// An index of -1 or one outside the loaded list leaves the loaded list's own
					// current index unchanged.
					if (loadedPlaylist.isValidIndex(serviceIndex))
					 loadedPlaylist.setCurrentIndex(serviceIndex);
				}
				// Copies the player's state into the list, so the rows can show playing or paused
				// for the right track.
				loadedPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
	 */
	public class SetRingtoneReceiver
	 extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"net.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"net.mivorio.dev130378.app158040.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Registered for the cache service's LOADED, STATUS_CHANGE and DOWNLOADED broadcasts while the
	 * screen is started.
	 */
	public class AudioCacheServiceReceiver
	 extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The rows show the cache state of their items, so each change of the cache redraws them.
			AudioListAdapter adapter = (recyclerView != null) ? (AudioListAdapter) recyclerView.getAdapter() : null;
			if (adapter != null)
			 adapter.setCache(cacheService);
			String action = intent.getAction();
			if ("net.mivorio.dev130378.app158040.AudioCache.broadcast.LOADED".equals(action))
			{
				// Once the cache index is loaded, a sync pass lines up each row's cache entry with
				// the player.
				startCacheSync();
			} else if ("net.mivorio.dev130378.app158040.AudioCache.broadcast.DOWNLOADED".equals(action)
				&& intent.getBooleanExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", false) && playlist != null)
			{
				// Download and play: the track plays once its download is done.
				int position = playlist.indexOfUri(intent.getStringExtra("net.mivorio.dev130378.app158040.extra.FROM_URI"));
				// indexOfUri gives -1 when the finished download is not in this playlist, and then
				// nothing is played.
				if (position >= 0)
				 playTrack(position);
			}
		}
	}

	/** Starts a cache sync in place of one that still runs. */
	private void startCacheSync()
	{
		// The old task's loop checks isCancelled on each item, so it stops early, and its result
		// is not used to redraw.
		if (cacheTask != null)
		 cacheTask.cancel(true);
		cacheTask = new CacheSyncTask();
		// The task reads and changes the activity's fields from its background thread through this
		// reference.
		cacheTask.activity = this;
		cacheTask.execute();
	}

	/**
	 * The last text put in the title view. It is saved in the instance state and compared with the
	 * no_track text to decide whether to blank the title.
	 */
	private String statusText;

	/**
	 * Switches that decide which context menu entries are added and acted on. Ringtone,
	 * notification and alarm start off, and sharing starts on.
	 */
	private boolean ringtoneEnabled       = false;
	private boolean notificationEnabled   = false;
	private boolean alarmEnabled          = false;
	private boolean shareEnabled          = true;
	private boolean shareMenuEnabled      = true;

	/**
	 * Type 1, 2 or 3 selects ringtone, notification or alarm, and the same number is the
	 * permission request code, so onRequestPermissionsResult can tell the types apart. The track
	 * index waits in the pending fields while the prompt is open.
	 */
	private void setAudioWithPermission(int type, int index)
	{
		pendingPermissionType = type;
		pendingTrackIndex = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED)
		{
			// The system asks for an explanation first, so a dialog comes up. OK requests the
			// permission, while Cancel or dismissal clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio136599.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
					        	pendingPermissionType = -1;
					        	pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
			        	pendingPermissionType = -1;
			        	pendingTrackIndex = -1;
					}
				});
			} else
			{
				// No explanation is needed, so the system prompt appears at once and the answer
				// comes to onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					type);
			}
		} else
		{
			// The permission is already granted, so the tone is set now and the pending request is
			// cleared.
			switch (type)
			{
        		case 1:
        			setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
        			break;
        		case 2:
        			setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
        			break;
        		case 3:
        			setAsRingtone(index, RingtoneManager.TYPE_ALARM);
        			break;
        		default:
        			break;
			}
        	pendingPermissionType = -1;
        	pendingTrackIndex = -1;
		}
	}

	/**
	 * Used when canWriteSettings is false. OK opens the system screen where the user can let this
	 * package change system settings, with request code 50. onActivityResult checks again and then
	 * continues with the pending type and index.
	 */
	private void showWriteSettingsPermission(int type, int index)
	{
		pendingPermissionType = type;
		pendingTrackIndex = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:net.mivorio.dev130378.app158040"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
			        	pendingPermissionType = -1;
			        	pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
	        	pendingPermissionType = -1;
	        	pendingTrackIndex = -1;
			}
		});
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	private int toolbarColor;

	/**
	 * Overwritten by applyThemeColors once the toolbar theme resolves or a color swatch arrives.
	 */
	private int textColor = -536870913;
	private int highlightColor = -536870913;
	/**
	 * Replaced by ThemeColors.getDefault in onCreate. Its name is used in the fallback share text.
	 */
	int themeColor = -1; // -1 = undefined
	private static boolean firstRun = true;

	/**
	 * Flipped on every tick of blinkTimer to alternate the time view between shown and hidden.
	 */
	private boolean blinkOn = false;
	
	/**
	 * Checks run in order: external storage mounted, playlist present, valid index, item not live,
	 * and a phone-capable device when the type is ringtone. Only when all pass is
	 * SetRingtoneService started with the item, the playlist folder and the type. Every failed
	 * check shows its own long toast. Example: a live stream at a valid index shows
	 * unable_to_set_live_stream with the type name.
	 */
	private void setAsRingtone(int index, int toneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;
				if (playlist.isValidIndex(index))
				 audioItem = playlist.getItem(index);
				if (audioItem != null)
				{
					if (audioItem.source.isLive())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(toneType)), Toast.LENGTH_LONG).show();
					} else
					{
						// A ringtone needs telephony, while notification and alarm sounds are
						// allowed on any device.
						if (hasTelephony() || toneType != RingtoneManager.TYPE_RINGTONE)
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("net.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("net.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("net.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_TYPE", toneType);
							startService(intent);
						} else
						 Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(toneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names and throws for anything else. Callers
	 * in this class pass only those three constants.
	 */
	private String ringtoneTypeName(int ringtoneType)
	{
		String result;
		
		switch (ringtoneType)
		{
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
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return result;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		// Asks the shared static navigation helper whether the parent screen can be reached.
		return helper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * The share item is forced into the toolbar with its icon when enabled, and removed otherwise.
	 * The refresh item exists only when the playlist can be refreshed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled)
        {
        	MenuItem applicableItem = menu.findItem(R.id.share);
            if (applicableItem != null)
            {
            	applicableItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            	if (applicableItem != null)
            	{
            		applicableItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                	applicableItem.setIcon(R.drawable.ic_share_black_24dp);
            	}
            }
        } else
        {
        	menu.removeItem(R.id.share);
        }

        if (refreshNeeded)
        {
            // Keeps the refresh item so showRefreshProgress can put a spinner into it. A spinner
            // requested before the menu existed is shown now.
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
             showRefreshProgress();
        } else
        {
        	refreshItem = null;
        	menu.removeItem(R.id.refresh);
        }

		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.share:
				// The message is the service's now-playing text plus the stream uri for remote
				// items. Without a current track in the service, it is built from the list's
				// current item. If it is still empty, a generic listening-to line with the theme
				// name is shared.
				String message = "";
				if (audioService != null && audioService.hasTrack())
				{
					String nowPlaying = audioService.getNowPlayingText();
					// The no_track placeholder is never shared as a title.
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
					 message = getString(R.string.listening_to, nowPlaying);
					AudioItem trackItem = audioService.getCurrentItem();
					if (trackItem != null && trackItem.isRemote())
					{
						if (message.length() > 0)
						 message += " ";
						message += trackItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					message = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (message.length() == 0)
				 message = getString(R.string.listening_to, ThemeColors.getName(this, themeColor));
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(sendIntent);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position and playback state are stored before the list is rebuilt, so
				// refreshList can scroll back to the same row.
				savePlaylistState();
				expandPlaylist();
				Analytics.logEvent("Radio", "Refresh", "Radio136599");
				Analytics.logMessage("Radio", "Refresh", null);
				handled = true;
				break;
			// For the shuffle entries handled stays false, so the base class also receives the
			// item.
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
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			// Only shows a toast.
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
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Play always hands this playlist to the service, replacing whatever it held,
					// and starts at this list's current index, or 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
					intent.putExtra("net.mivorio.dev130378.app158040.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
					startService(intent);
					Analytics.logEvent("Radio", "Play", "Radio136599");
				}
			} else if (id == R.id.pause)
			{
				if (audioService != null)
				 startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
			} else if (id == R.id.stop)
			{
				if (audioService != null)
				 startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
			} else if (id == R.id.prev)
			{
				// When the service is playing this list it rewinds. Otherwise only the list's own
				// cursor moves back and the rows are redrawn.
				if (isServicePlayingThis())
				{
					startService(new Intent(audioService.getActionRewind(), null, this, audioService.getClass()));
				} else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					 adapter.notifyDataSetChanged();
				} else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next)
			{
				// Works like prev: the service skips, or else the list advances by itself as a
				// manual advance.
				if (isServicePlayingThis())
				{
					startService(new Intent(audioService.getActionSkip(), null, this, audioService.getClass()));
				} else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					 adapter.notifyDataSetChanged();
				} else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE and confirms the change with a toast.
				if (currentPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL)
				 setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
				 setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			} else if (id == R.id.indicator_repeat)
			{
				// Each tap moves from the playlist's current repeat mode to the next one.
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// Example: a list in ONE_TRACK moves to ALL_TRACKS. A missing playlist counts as
				// OFF, so the first tap turns on ONE_TRACK.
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
	 * True whenever the service's playlist matches this one, whether playing, paused or stopped.
	 * Most controls and the AudioServiceReceiver are gated on it.
	 */
	private boolean isServicePlayingThis()
	{
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * The menu item id carries the track index and the group id carries the action, matching how
	 * onCreateTrackMenu adds entries.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled;

		int trackIndex = item.getItemId();
		// An id of -1 carries no track, so the base class handles it.
		if (trackIndex != -1)
		{
			handled = true;
			switch (item.getGroupId())
			{
				case 1:
		            // Setting a tone needs two grants: writing system settings is checked first,
		            // then the storage permission. Either one may open a prompt and continue later
		            // through the pending fields.
		            if (ringtoneEnabled)
		            {
		            	if (canWriteSettings())
		            	{
		            		setAudioWithPermission(1, trackIndex);
		            	} else
		            	{
		            		showWriteSettingsPermission(1, trackIndex);
		            	}
		            }
	                break;
				case 2:
		            if (notificationEnabled)
		            {
		            	if (canWriteSettings())
		            	{
		            		setAudioWithPermission(2, trackIndex);
		            	} else
		            	{
		            		showWriteSettingsPermission(2, trackIndex);
		            	}
		            }
	                break;
				case 3:
		            if (alarmEnabled)
		            {
		            	if (canWriteSettings())
		            	{
		            		setAudioWithPermission(3, trackIndex);
		            	} else
		            	{
		            		showWriteSettingsPermission(3, trackIndex);
		            	}
		            }
	                break;
				case 4:
		            if (shareEnabled)
		            {
						// Shares the chosen row, not the playing track, with the same generic
						// fallback as the toolbar share.
						Intent sendIntent = null;
						if (playlist != null)
						{
							AudioItem item2 = playlist.getItem(trackIndex);
							if (item2 != null)
							{
								String message = buildNowPlayingText(item2);
								if (message.length() == 0)
								 message = getString(R.string.listening_to, ThemeColors.getName(this, themeColor));
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, message);
							} else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (sendIntent != null)
						 startActivity(sendIntent);
		            }
	                break;
				// Remembers the item and shows the progress dialog. Its onPrepareDialog starts the
				// fetch.
				case 6:
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(trackIndex);
						if (trackItem != null)
						{
							trackItem.source.isLive();
							trackInfoItem = trackItem;
							showDialog(3);
						}
					}
	                break;
				// Download then play. With a bound cache service it asks the service directly.
				// Otherwise it starts the service with AUTOPLAY set, and the DOWNLOADED broadcast
				// later plays the track. Live or non-downloadable items are skipped.
				case 11:
					if (playlist != null)
					{
						AudioItem item2 = playlist.getItem(trackIndex);
						if (item2 != null && item2.isDownloadable() && !item2.source.isLive())
						{
							if (cacheService != null)
							{
								cacheService.download(item2.uri, false, true);
							} else
							{
								Intent intent = new Intent("net.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", item2.uri);
								intent.putExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", true);
								startService(intent);
							}
							Analytics.logEvent("Radio", "Play", "Radio136599");
						}
					}
	                break;
				// Same as download-and-play but without playing afterwards.
				case 12:
					if (playlist != null)
					{
						AudioItem item2 = playlist.getItem(trackIndex);
						if (item2 != null && item2.isDownloadable() && !item2.source.isLive())
						{
							if (cacheService != null)
							{
								cacheService.download(item2.uri, false, false);
							} else
							{
								Intent intent = new Intent("net.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", item2.uri);
								intent.putExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 13:
					// Cancelling needs a bound cache service. Without one the selection is
					// ignored.
					if (playlist != null && cacheService != null)
					{
						AudioItem item2 = playlist.getItem(trackIndex);
						if (item2 != null)
						{
							cacheService.cancelDownload(item2.uri);
						}
					}
					break;
				case 14:
					playTrack(trackIndex);
					Analytics.logEvent("Radio", "Play", "Radio136599");
	                break;
				case 15:
					playTrack(trackIndex);
					Analytics.logEvent("Radio", "Play", "Radio136599");
	                break;
				// Pause and stop act only when the service plays this list and the chosen row is
				// its current track.
				case 16:
					if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
					}
	                break;
				case 17:
					if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
					}
	                break;
				// Resets progress. For the track the service is on now, playback is reset and its
				// cached progress set to 0. For any other row only the cached progress is reset,
				// which needs a bound cache service. The rows are redrawn only when something
				// changed.
				case 18:
					if (audioService != null && playlist != null)
					{
						boolean stateChanged;
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.resetPlayback();
							if (cacheService != null) cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
							stateChanged = true;
						} else if (cacheService != null)
						{
							cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
							stateChanged = true;
						} else
						{
							stateChanged = false;
						}
						if (stateChanged)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							 adapter.notifyDataSetChanged();
						}
					}
	                break;
				// Deletes the cached copy, through the bound service if there is one and otherwise
				// by starting it with a DELETE intent.
				case 19:
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(trackIndex);
						if (trackItem != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteItem(trackItem.uri);
							} else
							{
								Intent intent = new Intent("net.mivorio.dev130378.app158040.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", trackItem.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		} else
		{
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	private Playlist.PlaylistOrder currentPlaylistMode()
	{
		// The order comes from this playlist, else from the service, else SEQUENTIAL;
		// the saved PLAYLIST_MODE preference is not read here.
		Playlist.PlaylistOrder result = null;
		
		if (result == null)
		{
			if (playlist != null)
			{
				result = playlist.order;
			} else if (audioService != null)
			{
				result = audioService.getPlaylistOrder();
			} else
			{
				result = Playlist.PlaylistOrder.SEQUENTIAL;
			}
		}
		
		return result;
	}
	
	/**
	 * Sets the order on this list and on the service's list, then stores it under PLAYLIST_MODE.
	 * commit writes synchronously before the toast.
	 */
	private void setPlaylistMode(Playlist.PlaylistOrder order, String message)
	{
		if (playlist != null)
		 playlist.order = order;
		Playlist playlistAtService = null;
		if (audioService != null)
		 playlistAtService = audioService.getPlaylist();
		if (playlistAtService != null)
		 playlistAtService.order = order;
		SharedPreferences settings = getSharedPreferences("net.mivorio.dev130378.app158040.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		 showToast(message);
	}

	/**
	 * The service's repeat mode goes through its setter, while the list's field is set directly.
	 * The value is stored under REPEAT_MODE in the same preferences file.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		 audioService.setRepeatMode(repeatMode);
		if (playlist != null)
		 playlist.repeatMode = repeatMode;
		SharedPreferences settings = getSharedPreferences("net.mivorio.dev130378.app158040.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		 showToast(message);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Radio136599_activity_title);

		ViewStub musicControlStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlStub != null)
		{
			// An inflated id of -1 is View.NO_ID, so the inflated controls keep the id given in
			// their layout.
			musicControlStub.setLayoutResource(R.layout.radio_controls);
			musicControlStub.setInflatedId(-1);
			if (musicControlStub.inflate() == null)
			 musicControlStub.setVisibility(View.GONE);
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

		// The adapter is not attached here. refreshList creates it once a playlist exists.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
        
        if (themeColor == -1)
         themeColor = ThemeColors.getDefault(this);
        
        boolean gettingTrackInfo = false;
        // Restores the track info dialog state. gettingTrackInfo is true if a fetch was running or
        // the info dialog was open.
        if (savedInstanceState != null)
        {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	lastBadUrl = savedInstanceState.getString("LastBad7Html"); 
        	trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
        	gettingTrackInfo = (trackInfoItem != null) || showingTrackInfo;
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

        	statusText = savedInstanceState.getString("StatusText");
        	if (statusText != null)
        	 setTrackTitle(statusText);

    		// The spinner and refresh flags are restored before the menu is built, so
    		// onCreateOptionsMenu can act on them.
    		progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
    		refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
    		playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        // Cleared on every create, so only a later request can start the first track.
        playFirstPending = false;
        
        // When the manager is idle, an expandable playlist is loaded from its saved file and
        // anything else is built right away from resources. When it is busy, its coming broadcast
        // supplies the list.
        if (!Radio136599_PlaylistManager.isLoadingOrExpanding(this))
        {
	    	playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio136599_track_types, R.array.Radio136599_track_files);
	    	if (playlistIsExpandable)
	    	{
		    	refreshNeeded = true;
	    		// A maximum age of 0 is passed instead of a day when track info was involved.
	    		loadPlaylist((showingTrackInfo || gettingTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS); // load but check expired
	    	} else
	    	{
	    		// Builds the playlist synchronously from the four resource arrays. refreshList
	    		// then attaches the adapter.
	    		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
	    		expander.cacheKey = "Radio136599/radio_playlist_158040_130378_136599";
	    		Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio136599_track_files, R.array.Radio136599_track_titles, R.array.Radio136599_track_descriptions, R.array.Radio136599_track_types);
	    		resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
	    		resourceExpander.order = currentPlaylistMode();
	    		resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
	    		resourceExpander.className = getClass().getName();
			    playlist = resourceExpander.build();
	
	        	refreshList();
	    	}
        } else
        {
        	// On a fresh start the flags are computed here. After recreation the restored values
        	// are kept.
        	if (savedInstanceState == null)
        	{
            	playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio136599_track_types, R.array.Radio136599_track_files);
            	refreshNeeded = playlistIsExpandable;
        	}
        	if (Radio136599_PlaylistManager.isExpanding(this))
        	 showRefreshProgress();
        }
        	
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
    	LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.showContentAd(this, contentAdLayout, AdConfig.Placement.CONTENT, false);

    	Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) rotation = display.getRotation();

        // -1 tells applyThemeColors to take the text color from the toolbar theme.
        applyThemeColors(-1);
	}

	/**
	 * Works out textColor and highlightColor, then tints the play, pause and stop icons and colors
	 * the title and time text. A later onToolbarSwatchReady call runs it again with the swatch's
	 * text color.
	 */
	private void applyThemeColors(int toolbarTextColor)
	{
		if (toolbarTextColor == -1)
		{
			// No explicit text color, use the toolbar theme's text color.
			int attribute = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (attribute != 0)
			{
				// The text color is made to contrast with the toolbar theme's primary color.
				textColor = ThemeUtils.getContrastColor(ThemeUtils.getColorPrimary(this, attribute));
			}
		} else
		{
			textColor = toolbarTextColor;
		}
		
		// The highlight color defaults to the text color.
		highlightColor = textColor;
		int attribute = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (attribute != 0)
		{
			// The highlight is a contrast color for the primary color, with textColor passed as
			// the second argument.
			highlightColor = ThemeUtils.getContrastColor(ThemeUtils.getColorPrimary(this, attribute), textColor);
		}

		ImageView buttonPlay = (ImageView)findViewById(R.id.play);
		if (buttonPlay != null)
		{
			buttonPlay.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView buttonPause = (ImageView)findViewById(R.id.pause);
		if (buttonPause != null)
		{
			buttonPause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
		 titleView.setTextColor(textColor);
		TextView timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null)
		 timeView.setTextColor(textColor);
		ImageView buttonStop = (ImageView)findViewById(R.id.stop);
		if (buttonStop != null)
		{
			buttonStop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The running fetch. It is cancelled from the progress dialog and from onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Non-null while a fetch runs, and saved in the instance state so a recreated screen can start
	 * the fetch again.
	 */
	AudioItem trackInfoItem;
	/**
	 * The fetched texts are kept in fields so they survive recreation through onSaveInstanceState.
	 * An empty value hides its section of the dialog.
	 */
	String trackInfoTitle,
	       trackInfoAlbum,
	       trackInfoArtist,
	       trackInfoYear,
	       trackInfoShoutcast,
	       trackInfoDescription;
	int trackInfoScrollY;
	boolean showingTrackInfo;

	private View trackInfoView;

	// Dialog 2 shows the track info, dialog 3 is the progress shown while it is fetched.
	@Override
	protected Dialog onCreateDialog(int id)
	{
	   Dialog dialog;
	   switch(id)
	   {
		   case 2:
			// Kept so onPrepareDialog can fill it and onSaveInstanceState can read its scroll
			// position.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
			   .setTitle(R.string.track_info_dialog_title)
			   .setView(trackInfoView)
			   .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			   {
				   @Override
				   public void onClick(DialogInterface dialog, int whichButton)
				   {
					   // Cleared on OK or cancel, so a recreated screen does not show the dialog
					   // again.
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
			   })
			   .create();
		    break;
		   case 3:
		      ProgressDialog progressDialog = new ProgressDialog(this);
		      dialog = progressDialog;
		      progressDialog.setMessage(getString(R.string.getting_track_info));
		      progressDialog.setIndeterminate(true);
			   progressDialog
		      	  .setOnCancelListener(new DialogInterface.OnCancelListener()
				   {
					   @Override
					   public void onCancel(DialogInterface dialog)
					   {
						   // Cancelling the progress aborts the fetch. removeDialog makes the next
						   // showDialog(3) build a fresh dialog and prepare it again.
						   if (trackInfoTask != null)
						   {
							   trackInfoTask.cancel(true);
							   trackInfoTask = null;
							   trackInfoItem = null;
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
	 * Runs on every showDialog, including when the system brings dialogs back after recreation, so
	 * it fills the info dialog from fields and starts the fetch for the progress dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

	    switch(id)
		{
	   		case 2:
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView textView;
					View headingView;
					View lineView;

					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							textView.setText(trackInfoTitle);
						} else
						{
							textView.setText(getString(R.string.track_has_no_title));
						}
					}

					headingView = trackInfoView.findViewById(R.id.artist_heading);
					lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Each section repeats one rule: a non-empty value shows the heading, divider
					// and text, while a null or empty one hides all three with GONE.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (headingView != null)
						 headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
						 lineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (headingView != null)
						 headingView.setVisibility(View.GONE);
						if (lineView != null)
						 lineView.setVisibility(View.GONE);
						if (textView != null)
						 textView.setVisibility(View.GONE);
					}

					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (headingView != null)
						 headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
						 lineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (headingView != null)
						 headingView.setVisibility(View.GONE);
						if (lineView != null)
						 lineView.setVisibility(View.GONE);
						if (textView != null)
						 textView.setVisibility(View.GONE);
					}

					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null && trackInfoYear.length() > 0))
					{
						if (headingView != null)
						 headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
						 lineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (headingView != null)
						 headingView.setVisibility(View.GONE);
						if (lineView != null)
						 lineView.setVisibility(View.GONE);
						if (textView != null)
						 textView.setVisibility(View.GONE);
					}
					
					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null && trackInfoShoutcast.length() > 0))
					{
						if (headingView != null)
						 headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
						 lineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (headingView != null)
						 headingView.setVisibility(View.GONE);
						if (lineView != null)
						 lineView.setVisibility(View.GONE);
						if (textView != null)
						 textView.setVisibility(View.GONE);
					}
					
					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null && trackInfoDescription.length() > 0))
					{
						if (headingView != null)
						 headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
						 lineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll is posted so it runs after layout. trackInfoScrollY
								// is 0 on a fresh show and the saved offset after recreation.
								scrollView.post(new Runnable()
								{
									@Override
								    public void run()
								    {
								    	scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else
					{
						if (headingView != null)
						 headingView.setVisibility(View.GONE);
						if (lineView != null)
						 lineView.setVisibility(View.GONE);
						if (textView != null)
						 textView.setVisibility(View.GONE);
					}
				}
				break;
	   		case 3:
	   			// The kind of item decides how the fetch runs: live streams query the station,
	   			// assets read the packaged file, and other items read the remote file.
	   			final AudioItem trackItem = trackInfoItem;
	   	   		if (trackItem != null)
				{
	   	   			if (trackItem.source.isLive())
	   	   			{
		   	   			// A live uri equal to lastBadUrl is not queried again, and the dialog
		   	   			// shows at once with empty station info.
		   	   			if (isNewBadUrl(trackItem.uri))
		   	   			{
		   	   				trackInfoItem = trackItem;

		   					Radio136599PlayerListener shoutcastCallback = new Radio136599PlayerListener(this, trackItem);
		   					PlaybackListener shoutcastTask = new PlaybackListener(shoutcastCallback);
		   					trackInfoTask = shoutcastTask;
		   					shoutcastTask.execute(new String[] { trackItem.uri });
		   	   			} else
		   	   			{
		   	   				showTrackInfo(trackItem, TrackInfo.empty());
		   	   			}
	   	   			} else
	   	   			{
	   					trackInfoItem = trackItem;
	   	   				Radio136599MetadataListener trackInfoCallback = new Radio136599MetadataListener(this, trackItem);
	   					// Asset paths are prefixed with the playlist folder when one is set.
	   					// Example: folder radio and uri a.mp3 open radio/a.mp3.
	   					if (trackItem.isAsset())
	   					{
	   						AssetInfoTask assetTask = new AssetInfoTask(trackInfoCallback);
	   						trackInfoTask = assetTask;
	   						try
	   						{
	   							String filename = trackItem.uri;
	   							String folder = playlist != null ? playlist.folder : null;
	   							if (folder != null && !"".equals(folder))
	   							 filename = folder + "/" + filename;
	   							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
	   						} catch (IOException e)
	   						{
	   							e.printStackTrace();
	   							trackInfoTask = null;
	   							trackInfoItem = null;
		   						if (handler != null)
		   						{
		   							handler.post(new Radio136599TrackInfoErrorRunnable(this, trackItem));
		   						}
	   						}
	   					} else
	   					{
	   						RemoteInfoTask remoteTask = new RemoteInfoTask(trackInfoCallback);
	   						trackInfoTask = remoteTask;
	   						remoteTask.execute(new String[] { trackItem.uri });
	   					}
	   	   			}
				} else
				{
		   			// With no item to fetch, for example after recreation without one, a failure
		   			// runnable is posted.
		   			if (handler != null)
		   			{
		   				handler.post(new Radio136599TrackInfoFailureRunnable(this));
		   			}
					Analytics.logMessage("Radio", "Show Track Info", "Error (AudioItem null)");
				}
		   		break;
		}
	}

	/**
	 * Clears the fetch fields right away, then on the handler's thread swaps the progress dialog
	 * for the info dialog with scroll reset to the top.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackInfo info)
	{
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					setTrackInfo(audioItem, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// The logged outcome depends on whether the uri differs from lastBadUrl.
					if (isNewBadUrl(audioItem.uri))
					 Analytics.logMessage("Radio", "Show Track Info", "Valid 7.html");
					else
					 Analytics.logMessage("Radio", "Show Track Info", "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * With station info, the title gets the song title after a blank line, and the status block
	 * lists online state, listeners, peaks, maximum and bitrate. Otherwise only the item title is
	 * kept. Artist, album and year are always emptied, so those sections stay hidden, and the
	 * description comes from the item.
	 */
	private void setTrackInfo(AudioItem audioItem, TrackInfo info)
	{
		// The check is by identity against the shared instance that TrackInfo.empty() returns.
		if (info != null && info != TrackInfo.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0)
			 trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + info.getSongTitle();
			else
			 trackInfoTitle = audioItem.title;
			trackInfoShoutcast = new StringBuilder()
				.append(info.online != 0
					? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline))
				.append(lineSeparator)
				.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
				.append(lineSeparator)
				.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
				.append(lineSeparator)
				.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
				.append(lineSeparator)
				.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
				.toString();
		} else
		{
			trackInfoTitle = audioItem.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * -1 means no request is pending. onActivityResult continues only when both fields are set.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;

	private int rotation = -1;

	/**
	 * The request code is the tone type given by setAudioWithPermission, and the track comes from
	 * pendingTrackIndex. The pending fields are cleared afterwards in every case, also when the
	 * grant was refused.
	 */
	@Override
	public void onRequestPermissionsResult(int permissionType, String[] permissions,
		int[] grantResults)
	{
        switch (permissionType)
        {
            case 1:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
		    		setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
		    		setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
		    		setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(permissionType, permissions, grantResults);
                break;
        }

    	pendingPermissionType = -1;
    	pendingTrackIndex = -1;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Created on the thread that builds the activity, so the runnables posted by showTrackInfo and
	 * the error paths run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Stores the first fully visible row, or 0 when none is, plus the list's playback state and
	 * current track, in the activity's private preferences. refreshList scrolls back to listIndex.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) position = 0;
	    	SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
	    	if (settings != null)
	    	{
	    		SharedPreferences.Editor editor = settings.edit();
	    		if (editor != null)
	    		{
	    			editor.putInt("listIndex", position);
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

	@Override
	protected void onPause()
	{
		super.onPause();
		// Called on every pause, so the scroll position is kept even if the process is later
		// killed.
		savePlaylistState();
        retainingConfig = false;
	}

	private boolean retainingConfig;

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Flags a configuration change in progress. onPause resets the flag.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onDestroy()
	{
		// A running fetch is cancelled, and the service reference is dropped so the destroyed
		// screen does not hold it.
		super.onDestroy();
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// After coming back, a finished expansion is applied again through expandPlaylist, and a
		// saved playlist is reloaded if it is younger than a day.
		if (playlistIsExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus status = Radio136599_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * True for a non-null uri that differs from lastBadUrl. A null uri counts as not new.
	 */
	private boolean isNewBadUrl(String uri)
	{
		boolean result;
		
		result = (uri != null && !uri.equals(lastBadUrl));
		
		return result;
	}

	private boolean cachedFileExists(String uri)
	{
		// A missing cache service or an empty uri counts as no file.
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getItemPath(uri)).exists();
	}
	
	/**
	 * Play and pause are swapped so that exactly one shows. Pause shows only when the caller
	 * passes true and the service is playing this list. Example: the Paused state passes false, so
	 * the play button returns.
	 */
	private void updatePlayButtons(boolean updatedPlaylist)
	{
		boolean playing = updatedPlaylist && isServicePlayingThis();
		
		if (playButton == null)
		 playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			} else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		 pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			} else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	private void showToast(String message)
	{
		// Null or empty messages are ignored.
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
	
	private ImageButton playButton, pauseButton, stopButton;

	private void setTimeText(String timeString)
	{
		if (timeCurrentView == null)
		 timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
		 timeCurrentView.setText(timeString);
	}

	private void resetProgress()
	{
		if (seekBar == null)
		 seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		 seekBar.setProgress(0);
		// Resets both the seek bar, once it is found, and the time text.
		setTimeText("0:00");
	}

	// Blinks the elapsed time while playback is paused.
	private void startBlinking()
	{
		if (blinkTimer != null)
		 blinkTimer.start();
	}

	private void stopBlinking()
	{
		// Forcing the time view visible keeps a stop during the hidden phase from leaving it
		// blank.
		if (blinkTimer != null && timeCurrentView != null)
		{
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Every broadcast is ignored unless the service's playlist matches this one, so another
	 * screen's playback does not move these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if (!isServicePlayingThis()) return;
			
			if ("net.mivorio.dev130378.app158040.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.STATE");
				intent.getIntExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 0);
				// valueOf throws for a null or unknown state name.
				switch (AudioService.PlaybackState.valueOf(stateName))
				{
				    // A new track is starting: the title comes from the service, pause is shown
				    // and progress is zeroed.
				    case Preparing:
				    	if (audioService != null)
				    	 setTrackTitle(audioService.getNowPlayingText());
					    updatePlayButtons(true);
					    stopBlinking();
						if (seekBar != null)
						 seekBar.setProgress(0);
						setTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayButtons(false);
						stopBlinking();
						// The title is blanked on stop, unless it already shows the no_track
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						 setTrackTitle("");
						break;
					case Playing:
						// Refreshes title and time and restarts the one-second progress updates.
						syncPlaybackUi();
					    updatePlayButtons(true);
					    stopBlinking();
						break;
					case Paused:
						updatePlayButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				// The current track's cache state follows the player.
				startCacheSync();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("net.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED".equals(action))
			{
			    // seekBar is null after onStop, and then only the time text moves.
			    if (seekBar != null)
			    {
					int seekPosition = intent.getIntExtra("net.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
			        seekBar.setProgress(seekPosition);
			        setTimeText(TimeFormat.format(seekPosition));
			    } else
			    {
					int seekPosition = intent.getIntExtra("net.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
			        setTimeText(TimeFormat.format(seekPosition));
			    }
			} else if ("net.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the placeholder. While stopped, a real title that is still
				// shown is replaced by a blank.
				if (nowPlaying == null || nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
				{
					if (!(statusText == null || statusText.equals(getString(R.string.no_track))))
					{
						nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
			} else if (!"net.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED".equals(action)
				&& "net.mivorio.dev130378.app158040.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				 setTrackTitle(errorMessage);
			}
		}
	}

	/**
	 * statusText is updated even when the title view cannot be found, so it is still saved and
	 * compared later.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
		 trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
		 trackTitleView.setText(title);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		
		streamMode = PodcastPreferences.getDefaultPlayMode(this);

		// Binds only once per start. bindRequested covers the time between bindService and the
		// connection callback.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent("net.mivorio.dev130378.app158040.audio.action.START", null, this, AudioService.class);
			intent.putExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
		// The cache service is bound while the screen shows; it loads the screen's cache index.
		bindService(new Intent("net.mivorio.dev130378.app158040.AudioCache.action.START", null, this, AudioCacheService.class),
			cacheConnection, Context.BIND_AUTO_CREATE);
		// Each receiver is registered only while its field is null. onStop unregisters it and sets
		// the field back to null, so it is never registered twice.
		if (cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.mivorio.dev130378.app158040.AudioCache.broadcast.LOADED");
			filter.addAction("net.mivorio.dev130378.app158040.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("net.mivorio.dev130378.app158040.AudioCache.broadcast.DOWNLOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			registerReceiver(cacheReceiver, filter);
		}
	    
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.mivorio.dev130378.app158040.broadcast.STATE_CHANGED");
		    filter.addAction("net.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED");
		    filter.addAction("net.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED");
		    filter.addAction("net.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED");
		    filter.addAction("net.mivorio.dev130378.app158040.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    audioReceiver = new AudioServiceReceiver();
		    if (audioReceiver != null)
		     registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET");
		    filter.addAction("net.mivorio.dev130378.app158040.SetRingtoneService.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    ringtoneReceiver = new SetRingtoneReceiver();
		    if (ringtoneReceiver != null)
		     registerReceiver(ringtoneReceiver, filter);
		}
		
		if (playlistReceiver == null)
		{
			IntentFilter filter = 
				new IntentFilter("net.mivorio.dev130378.app158040.Radio136599.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev130378.app158040.Radio136599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev130378.app158040.Radio136599.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev130378.app158040.Radio136599.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev130378.app158040.Radio136599.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
		    playlistReceiver = new PlaylistManagerReceiver();
		    if (playlistReceiver != null)
		     registerReceiver(playlistReceiver, filter);
		}
		
		// Shows the state of a service that is still bound from an earlier start.
		syncPlaybackUi();
	}

	/**
	 * Does nothing unless the service is playing this list. The title is set only when the title
	 * view has not been looked up yet, as after onStop or playTrack.
	 */
	private void syncPlaybackUi()
	{
		if (audioService != null && isServicePlayingThis())
		{
		    if (audioService.hasTrack())
		    {
		    	if (trackTitleView == null)
		    	 setTrackTitle(audioService.getNowPlayingText());
			    int pos = audioService.getPosition();
			    if (pos != -1)
			     setTimeText(TimeFormat.format(pos));
			    else
			     setTimeText("0:00");
			    // Starts the once-a-second position updates. The runnable posts itself again for
			    // as long as the service keeps playing.
			    if (audioService.isPlaying() && timeCurrentView != null)
			     timeCurrentView.postDelayed(progressRunnable, 1000);
		    } else
		    {
		    	setTimeText("0:00");
		    }
		    updatePlayButtons(audioService.isPlaying());
		}
	}

	@Override
   	protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
	    // 50 is the request code used when opening the write settings screen.
	    if (requestCode == 50)
	    {
    		if (canWriteSettings())
    		{
    			if (pendingPermissionType != -1 && pendingTrackIndex != -1)
    			 setAudioWithPermission(pendingPermissionType, pendingTrackIndex);
    		} else
    		{
	        	pendingPermissionType = -1;
	        	pendingTrackIndex = -1;
    		}
	    }
	    super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// The base call comes first so the activity's own state is saved. The keys written below
		// are the ones onCreate reads back.
		super.onSaveInstanceState(savedInstanceState);

		if (trackInfoItem != null)
		 savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		savedInstanceState.putString("LastBad7Html", lastBadUrl);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read only while the info dialog is showing. Otherwise the earlier
		// value is saved.
		if (showingTrackInfo && trackInfoView != null)
		{
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
		
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

    /**
     * Each run shows the service position and posts itself again one second later while the
     * service is playing. When playback stops, the chain ends. A position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable()
    {
    	@Override
        public void run()
        {
        	if (audioService != null)
        	{
		        // The seek bar is looked up again after a restart, as the Stopped state does.
		        if (seekBar == null)
		         seekBar = (SeekBar)findViewById(R.id.seekbar);
		        if (seekBar != null)
		        {
			        int pos = audioService.getPosition();
			        if (pos != -1)
			        {
				        seekBar.setProgress(pos);
			            setTimeText(TimeFormat.format(pos));
			        } else
			        {
				        seekBar.setProgress(pos);
			            setTimeText("0:00");
			        }
			        if (audioService.isPlaying()) seekBar.postDelayed(progressRunnable, 1000);
		        } else
		        {
			        int pos = audioService.getPosition();
			        if (pos != -1)
			            setTimeText(TimeFormat.format(pos));
			        else
			            setTimeText("0:00");
			        if (audioService.isPlaying()) timeCurrentView.postDelayed(progressRunnable, 1000);
		        }
        	}
        }
    };
    
    private static MivorioActivity.NavigationHelper helper = new MivorioActivity.NavigationHelper();

    @Override
	protected void onStop()
	{
		super.onStop();

		// An expandable list is saved on stop unless the manager is already saving or expanding.
		if (playlistIsExpandable && !Radio136599_PlaylistManager.isSavingOrExpanding(this))
		 savePlaylist();
		
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// The audio connection is released only if it was bound. The bind flags are reset so the
		// next onStart binds again.
		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		// The cache service is unbound on every stop, because onStart binds it on every start.
		unbindService(cacheConnection);
		cacheBound = false;
		if (cacheReceiver != null)
		{
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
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

		// Dropping the views makes the next lookups find them fresh. A null title view also lets
		// syncPlaybackUi set the title again.
		trackTitleView = null;
		seekBar = null;

		// Removes any spinner from the refresh item before the screen goes away.
		hideRefreshProgress();
	}
	
	/**
	 * volatile so a value written on one thread is seen on another. It is saved and restored with
	 * the instance state.
	 */
	volatile String lastBadUrl;

	private Blinker blinkTimer = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
	        // Each tick shows or hides the time view and flips blinkOn for the next tick.
	        if (timeCurrentView != null)
	        {
		        if (blinkOn)
		        {
		         timeCurrentView.setVisibility(View.VISIBLE);
		        } else
		        {
		         timeCurrentView.setVisibility(View.INVISIBLE);
		        }
		        blinkOn = !blinkOn;
	        }
		}
	});
		
	/**
	 * Builds the share line. Example: title Song, artist A and year 1999 give Song (A, 1999), plus
	 * a space and the uri for remote items. Without a title only the uri is used. The result is
	 * always passed through the listening_to format.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlaying = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				nowPlaying = item.title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					nowPlaying += " (";
					if (hasArtist)
					{
						nowPlaying += artist;
						// Artist, album and year join with commas only when present, so a missing
						// album gives no empty gap.
						if (hasAlbum)
						{
							nowPlaying += ", " + album;
						}
						if (hasYear)
						{
							nowPlaying += ", " + year;
						}
					} else if (hasAlbum)
					{
						nowPlaying += album;
						if (hasYear)
						{
							nowPlaying += ", " + year;
						}
					} else if (hasYear)
					{
						nowPlaying += year;
					}
					nowPlaying += ")";
				}
				if (item.isRemote())
				{
					if (nowPlaying.length() > 0)
					 nowPlaying += " ";
					nowPlaying = nowPlaying + item.uri;
				}
			} else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					nowPlaying = item.uri;
				}
			}
		}
		nowPlaying = getString(R.string.listening_to, nowPlaying);
		return nowPlaying;
	}

	/**
	 * Builds a template playlist, publishes it through the manager's static holder, and sends the
	 * four resource array ids so the manager can expand it and save the result. The spinner stays
	 * until EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("net.mivorio.dev130378.app158040.Radio136599.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio136599_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.cacheKey = "Radio136599/radio_playlist_158040_130378_136599";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.order = currentPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.className = getClass().getName();
		Radio136599_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID", R.array.Radio136599_track_files);
		intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio136599_track_titles);
		intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio136599_track_descriptions);
		intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio136599_track_types);
		intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio136599_playlist.json");
		intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("net.mivorio.dev130378.app158040.Radio136599.PlaylistManager.action.SAVE", null, this, Radio136599_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio136599_playlist.json");
		// The manager reads the list to save from its static holder, so it is set before the
		// service starts.
		Radio136599_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	@Override
	public final void onTrackPlay(int trackIndex)
	{
		// Negative indexes from the adapter are ignored.
		if (trackIndex >= 0)
		{
			playTrack(trackIndex);
			Analytics.logEvent("Radio", "Play", "Radio136599");
		}
	}

	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int trackIndex)
	{
		// No menu entries are added for an invalid index. Track info appears only when the row's
		// item exists, and the ringtone entry also needs telephony.
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony())
			 menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
			 menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
			 menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
			 menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
		}
	}

	private boolean hasTelephony()
	{
		boolean result;
		
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A device that returns no TelephonyManager is treated as having telephony.
		result = manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		
		return result;
	}

	/**
	 * The list's current index is moved first, so the rows and the service agree on the track.
	 * Nothing is sent unless the adapter has the item and a service is bound. The play intent also
	 * serves as the bind intent when the connection was lost, and the connection callback then
	 * refreshes the controls.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		 playlist.setCurrentIndex(trackIndex);

		AudioListAdapter audioListAdapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem audioItem = audioListAdapter != null ? (AudioItem)audioListAdapter.getItem(trackIndex) : null;
		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
			intent.putExtra("net.mivorio.dev130378.app158040.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Forces syncPlaybackUi to set the title for the new track.
			trackTitleView = null;
			
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else
			{
				syncPlaybackUi();
			}
		}
	}

	/**
	 * Creates the adapter the first time a playlist is shown and later only swaps its playlist,
	 * then scrolls to the row saved by savePlaylistState.
	 */
	private void refreshList()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio136599);
				adapter.setCache(cacheService);
				recyclerView.setAdapter(adapter);
			} else
			{
				AudioListAdapter audioListAdapter = (AudioListAdapter)recyclerView.getAdapter();
				if (audioListAdapter != null)
				{
					audioListAdapter.setPlaylist(playlist);
				}
			}

			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null)
			{
				int position = settings.getInt("listIndex", 0);
				if (layoutManager != null)
				 layoutManager.scrollToPosition(position);
			}

			if (playFirstPending && playlist != null && audioService != null)
			{
				boolean isPlaylistAlreadyBeingPlayed = playlist.matches(audioService.getPlaylist());
				// && binds tighter than ||, so the first track starts when the service is stopped,
				// or when it is paused on a different playlist.
				if (audioService.isStopped() || audioService.isPaused() && !isPlaylistAlreadyBeingPlayed)
				{
					playTrack(0);
				}
				playFirstPending = false;
			}
		}
	}

	/**
	 * Before the menu exists, the request is stored in progressPending and onCreateOptionsMenu
	 * shows the spinner later.
	 */
	private void showRefreshProgress()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else
		{
			progressPending = true;
		}
	}

	private void hideRefreshProgress()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		progressPending = false;
	}

	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;

	@Override
	protected void onToolbarSwatchReady(int toolbarBackgroundColor, int toolbarTextColor)
	{
		// A background of -1 means no swatch color, and the controls keep their background.
		if (toolbarBackgroundColor != -1)
		{
			toolbarColor = toolbarBackgroundColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		
		applyThemeColors(toolbarTextColor);
	}

	/**
	 * Runs over the playlist on a background thread and lines up each item's cache entry with the
	 * player and the cache settings. It returns whether anything changed, and onPostExecute then
	 * redraws the rows.
	 */
	final class CacheSyncTask
	 extends AsyncTask
	{
		Radio136599 activity; // reference to the outer activity
		
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed;

			if (activity.playlist != null && activity.cacheService != null)
			{
				boolean cachingAllowed = CacheSettings.isCacheEnabled();
				boolean allowDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					AudioItem currentItem;
					// The service's current item is used only when it is playing this list.
					// Otherwise an empty item is compared.
					boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					if (isCurrentPlaylist)
					 currentItem = activity.audioService.getCurrentItem();
					else
					 currentItem = AudioItem.empty();
					int size = activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
		
							boolean isCurrentItem = audioItem.isSameAs(currentItem);
		
							if (activity.cacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);

								// Unsave entries that may not be kept or whose file is gone.
								if (cacheItem.saved && !(cachingAllowed && activity.cachedFileExists(uri)))
								{
									activity.cacheService.setItemSaved(uri, false);
									changed = true;
								}
								
								CacheItem.CacheState itemState = cacheItem.state;
								// Queued items start downloading when auto download is on, but
								// never for live or non-downloadable items.
								if (allowDownload && itemState == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isDownloadable() && !audioItem.source.isLive())
									{
										activity.cacheService.download(audioItem.uri, false, false);
									}
								} else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
									&& (!isCurrentPlaylist || !isCurrentItem))
								{
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							
							// The current track takes its state from the service: STREAMING or
							// PLAYING while playing, PAUSED when paused, and unchanged otherwise.
							if (isCurrentPlaylist && isCurrentItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else
									{
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused())
								{
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else
				{
					// Without a bound audio service only the unsave rule is applied.
					int size = activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
		
							if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).saved
								&& !(cachingAllowed && activity.cachedFileExists(uri)))
							{
								activity.cacheService.setItemSaved(uri, false);
								changed = true;
							}
						}
					}
				}
			} else
			{
				changed = false;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}
		
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			// A cancelled task does not redraw. A redraw also needs a changed result and an
			// existing list view.
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				 adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Before API 23 no runtime grant for writing system settings exists, so this returns true.
	 */
	private boolean canWriteSettings()
	{
        if (Build.VERSION.SDK_INT >= 23)
        {
			return Settings.System.canWrite(this);
        } else
        {
        	return true;
        }
	}

}
