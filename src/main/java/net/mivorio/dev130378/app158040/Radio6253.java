/*
 * Shows a list of radio stations in a RecyclerView and drives playback through a bound
 * AudioService: play, pause, stop and skip go to the service as intents, and its broadcasts update
 * the buttons, the title and the elapsed time. The playlist is built straight from array
 * resources, or, when it is expandable, loaded and expanded by Radio6253_PlaylistManager. The
 * manager hands the playlist back through a static slot and announces it with a broadcast. A
 * second bound AudioCacheService keeps a cache state for each item, and CacheSyncTask brings that
 * state in line with playback on a background thread before redrawing the list. onStart binds both
 * services and registers four receivers, and onStop saves, cancels, unbinds and unregisters them,
 * so the service calls in between check for a null service.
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

/**
 * Serves as the click listener for the player buttons and as the row-click and context-menu
 * listener of its own AudioListAdapter, which is why updateList passes the activity three times
 * when it builds the adapter.
 */
public class Radio6253 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Static, so every instance shares one checker; isParentReachable asks it about the "material"
     * parent.
     */
    private static MivorioActivity.NavigationHelper parentChecker = new MivorioActivity.NavigationHelper();
    private static boolean firstLaunch = true;

	/**
	 * -1 means not chosen yet; onCreate replaces it with ThemeColors.getDefault, and the share
	 * actions use its name as fallback text when no track text can be built.
	 */
	int accentColor = -1;
	/**
	 * Together with permissionItemIndex, this records which sound type and which track a
	 * permission round trip is for; both are -1 when no request is pending and go back to -1 on
	 * every outcome.
	 */
	private int permissionRequestCode = -1;
	private int permissionItemIndex = -1;
	/**
	 * Overwritten in each onStart from PodcastPreferences.getDefaultPlayMode.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Kept so showToast can reuse one Toast, which makes a new message replace the one on screen
	 * instead of queueing behind it.
	 */
	private Toast lastToast = null;
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * True from onServiceConnected until onStop unbinds; bindRequested blocks a second bindService
	 * call while a bind is still on its way, and onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * These three flags gate both the context-menu entries and their handlers in
	 * onContextItemSelected, so while one is false its sound action is neither offered nor run.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	/**
	 * shareAllowed gates the share entry of the track context menu; shareVisible decides whether
	 * the options-menu share item stays as an always-shown action or is removed.
	 */
	private boolean shareAllowed = true;
	private boolean shareVisible = true;
	/**
	 * The visibility the blinker applies on its next tick; each tick flips it.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the thread that builds the activity, so showTrackInfo and the info error paths
	 * can post dialog work onto that thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	private int toolbarColor;
	/**
	 * The last text given to setTitleText; it is saved across recreation and compared with the
	 * no_track string when playback stops.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Adopts the service once it is bound and brings this screen and the service onto one playlist
	 * object.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder obj) {
			ServiceBinder binder = (ServiceBinder) obj;
			// The binder only carries a reference, so audioService can come back null; each use
			// below checks it.
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			updateNowPlayingUi();

			// A service already paused on this playlist makes the elapsed time blink, as the
			// Paused broadcast does.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// When the service already holds a matching playlist, the activity takes the
					// service's object, so both share one current index and one playback state,
					// and the adapter is pointed at it too.
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// If the service has no playlist or an empty one, it gets this screen's
					// playlist without autoplay.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// Auto-play waits for the service because playTrack does nothing without one; it
				// is consumed here or in updateList, whichever first runs with both a playlist and
				// a service.
				if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};

    /**
     * Runs on a background thread over the current playlist and returns a Boolean telling whether
     * it changed any cache entry. onPostExecute then redraws the list. The activity field must be
     * set before execute, as startCacheSync does, because doInBackground reads it without a null
     * check.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio6253 activity;

        @Override
        protected final Object doInBackground(Object[] anyObject) {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {

                // Both settings are read once per run, so a change while the task runs applies
                // from the next sync on.
                boolean keepSavedFiles = CacheSettings.isCacheEnabled();
                boolean prefetch = CacheSettings.isAutoDownloadEnabled();
                boolean isCurrent;
                if (activity.audioService != null) {
                    // isCurrent is true only when the service is playing a playlist that matches
                    // this screen's list.
                    isCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is on another playlist, currentTrack is AudioItem.empty(),
                    // and the isCurrent guards below ignore isTrackNow in that case anyway.
                    AudioItem currentTrack = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // The loop also ends on cancel, which happens when startCacheSync replaces the
                    // task or when onStop stops it.
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filePath = item.uri;
                            boolean isTrackNow = item.isSameAs(currentTrack);
                            if (activity.cacheService.hasItem(filePath)) {
                                CacheItem info = activity.cacheService.getItem(filePath);
                                if (info.saved) {
                                    // A saved entry is kept only while keepSavedFiles is on and its file
                                    // is still on disk; with keepSavedFiles off, every saved entry is
                                    // marked as not saved.
                                    boolean exists = keepSavedFiles && activity.cacheService != null && filePath != null && filePath.length() > 0 && new File(activity.cacheService.getItemPath(filePath)).exists();
                                    if (!exists) {
                                        activity.cacheService.setItemSaved(filePath, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state = info.state;
                                // With auto-download on, a QUEUED entry starts a plain download
                                // (no autoplay, like menu group 12), but only for downloadable
                                // items that are not live streams.
                                if (prefetch && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrent || !isTrackNow)) {
                                    activity.cacheService.setItemStatus(filePath, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Keep the cache status shown by the list in step with the selected track's playback
                            if (isCurrent && isTrackNow) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(filePath, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setItemStatus(filePath, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(filePath, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filePath = item.uri;
                            if (activity.cacheService.hasItem(filePath)) {
                                CacheItem info = activity.cacheService.getItem(filePath);
                                if (info.saved) {
                                    boolean exists = keepSavedFiles && activity.cacheService != null && filePath != null && filePath.length() > 0 && new File(activity.cacheService.getItemPath(filePath)).exists();
                                    if (!exists) {
                                        activity.cacheService.setItemSaved(filePath, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Boxed so that onPostExecute can take it back from the untyped AsyncTask result.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object anyObject) {
            Boolean changed = (Boolean) anyObject;

            // A cancelled task does not redraw, so a task that was replaced cannot overwrite the
            // redraw of the newer one.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    private CacheSyncTask cacheSyncTask;
	private AudioCacheServiceReceiver cacheReceiver;

	/** Starts a cache sync in place of one that still runs. */
	private void startCacheSync() {
		if (cacheSyncTask != null) {
			// cancel(true) interrupts the old run; its loop stops at the next isCancelled check,
			// and AsyncTask calls onCancelled instead of onPostExecute for it.
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		// Must be set before execute, since doInBackground reads activity with no null check.
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}
	private AudioCacheService cacheService;
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder obj) {
			ServiceBinder binder = (ServiceBinder) obj;
			// Set from the binder; updateList hands it to the adapter through setCache, and the
			// cache receiver hands it again on each broadcast.
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			// Passes this activity's cache file name to the service; the LOADED broadcast handled
			// by AudioCacheServiceReceiver is what starts the first cache sync.
			cacheService.queueFile("Radio6253_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// cacheService itself is not cleared, so later calls still reach the old reference.
			cacheBound = false;
			cacheHelper = null;
		}
	};
	private boolean cacheBound;
	private CacheSession cacheHelper;
	/**
	 * True when the track resources call for expansion; the playlist then comes from the manager,
	 * the refresh action is shown, onRestart reloads the list and onStop saves it.
	 */
	private boolean playlistExpandable;
	/**
	 * Set from a local false in onCreate and reset to false by whichever of onServiceConnected or
	 * updateList consumes it.
	 */
	private boolean autoPlayPending;
	private View trackInfoView;
	private boolean configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Each tick shows or hides the elapsed-time view; the Paused state starts it, and Preparing,
	 * Playing and Stopped stop it and force the view visible.
	 */
	private Blinker blinker = new Blinker(new Runnable() {

		@Override
		public final void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible ? true : false;
			}
		}
	});
	/**
	 * Held only while needRefresh keeps the refresh item in the menu; showRefreshProgress puts a
	 * spinner in it.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can show it
	 * once the item is created.
	 */
	private boolean refreshPending;
	private boolean needRefresh;
	private Playlist playlist;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar progressBar;
	private TextView timeCurrentView;

    /**
     * Builds the share text for one item: the title, then artist, album and year in parentheses,
     * then the URI for remote items, all wrapped in the listening_to string. For example, title
     * "Song", artist "Band", no album and year "1999" give "Song (Band, 1999)". An item with no
     * title uses only its URI, and a null item, or one with neither title nor URI, formats
     * listening_to with an empty string.
     */
    private String buildNowPlayingText(AudioItem currentItem) {
        String itemText = "";

        if (currentItem != null) {
            String title = currentItem.title;
            if (title != null && title.length() > 0) {
                String artist = currentItem.artist;
                String album = currentItem.album;
                String year = currentItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of artist, album or year is
                // present, and the parts are joined with ", " in that order.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                // Remote items get their URI after a space, so the shared text carries a link to
                // the stream.
                if (currentItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += currentItem.uri;
                }

                itemText = title;
            } else {
                String uri = currentItem.uri;
                if (uri != null && uri.length() > 0) {
                    itemText = currentItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, itemText);
    }

    @Override
    public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View clickedView) {
		if (clickedView != null) {
			int id = clickedView.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play first hands the playlist to the service, then starts it at the
					// playlist's current index, or at 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev130378.app158040.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    Analytics.logEvent("Radio", "Play", "Radio6253");
                }
            } else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// While the service plays this playlist, previous is a service rewind; otherwise
				// only the local current index moves and the list is redrawn, so the highlighted
				// row follows.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getActionRewind(), null, this, audioService.getClass()));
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
				// Next follows the same split as previous, with a manual advance of the local
				// playlist.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getActionSkip(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
				// Any order other than SEQUENTIAL counts as shuffle on, so one tap always leads
				// back to SEQUENTIAL or SHUFFLE.
				if (getPlaylistOrder() == Playlist.PlaylistOrder.SEQUENTIAL) {
					setPlaylistOrder(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistOrder(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or
				// a null mode counts as OFF, so the first tap gives ONE_TRACK.
				switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
					default: {
						break;
					}
				}
			}
		}
	}

	@Override
	public final void onTrackPlay(int trackIndex) {
		if (trackIndex >= 0) {
			playTrack(trackIndex);
            Analytics.logEvent("Radio", "Play", "Radio6253");
        }
	}

	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs telephony, which matches the refusal in setAsSound for
			// devices without it.
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int trackIndex = menuItem.getItemId();
		boolean handled;
		if (trackIndex != -1) {
			switch (menuItem.getGroupId()) {
				case 1:
					// Sound actions first need WRITE_SETTINGS; when it is missing, the system
					// settings screen is shown first, and onActivityResult carries the same
					// request on to the storage-permission step.
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							requestSoundPermission(RINGTONE_REQUEST, trackIndex);
							break;
						}
						requestWriteSettingsPermission(RINGTONE_REQUEST, trackIndex);
					}
					break;
				case 2:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestSoundPermission(NOTIFICATION_REQUEST, trackIndex);
							break;
						}
						requestWriteSettingsPermission(NOTIFICATION_REQUEST, trackIndex);
					}
					break;
				case 3:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestSoundPermission(ALARM_REQUEST, trackIndex);
							break;
						}
						requestWriteSettingsPermission(ALARM_REQUEST, trackIndex);
					}
					break;
				case 4:
					if (shareAllowed) {
						Intent shareIntent;
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null) {
								String text = buildNowPlayingText(item);
								// The fallback text names the accent colour when no text could be
								// built for the item.
								if (text.length() == 0) {
									text = getString(R.string.listening_to, ThemeColors.getName(this, accentColor));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								shareIntent = null;
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							shareIntent = null;
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				case 6:
					if (playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null) {
							item.source.isLive();
							// pendingTrack tells onPrepareDialog which item the progress dialog
							// has to fetch information for.
							pendingTrack = item;
							showDialog(TRACK_INFO_DIALOG_PROGRESS);
						}
					}
					break;
				// Groups 11 to 13 drive the cache: 11 downloads and then plays, through the
				// AUTOPLAY flag and the DOWNLOADED broadcast, 12 only downloads, and 13 cancels.
				// When the cache service is not bound, the same request goes to AudioCacheService
				// as an intent.
				case 11:
					if (playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null && item.isDownloadable() && !item.source.isLive()) {
							if (cacheService != null) {
								cacheService.download(item.uri, false, true);
							} else {
								Intent intent = new Intent("net.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", item.uri);
								intent.putExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", true);
								startService(intent);
							}
							Analytics.logEvent("Radio", "Play", "Radio6253");
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null && item.isDownloadable() && !item.source.isLive()) {
							if (cacheService != null) {
								cacheService.download(item.uri, false, false);
								break;
							}
							Intent intent = new Intent("net.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", item.uri);
							intent.putExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
					break;
				case 13:
					if (playlist != null && cacheService != null) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null) {
							cacheService.cancelDownload(item.uri);
						}
					}
					break;
				case 14:
					// Groups 14 and 15 both start the chosen track through playTrack.
					playTrack(trackIndex);
					Analytics.logEvent("Radio", "Play", "Radio6253");
					break;
				case 15:
					playTrack(trackIndex);
					Analytics.logEvent("Radio", "Play", "Radio6253");
					break;
				case 16:
					// Pause and stop act only when the service is on this playlist and the chosen
					// row is its current track; other rows do nothing.
					if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
					}
					break;
				case 17:
					if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
					}
					break;
				case 18:
					// Rewind resets the service's playback when the row is the current track and
					// sets the row's cached progress to 0; the list is redrawn only when one of
					// these happened.
					if (audioService != null && playlist != null) {
						boolean changed;
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.resetPlayback();
							if (cacheService != null) {
								cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
							}
							changed = true;
						} else if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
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
				case 19:
					// Deleting works on the cached copy, through the bound service or through an
					// intent to AudioCacheService when it is not bound.
					if (playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null) {
							if (cacheService != null) {
								cacheService.deleteItem(item.uri);
								break;
							}
							Intent intent = new Intent("net.mivorio.dev130378.app158040.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", item.uri);
							startService(intent);
						}
					}
					break;
				default:
					return super.onContextItemSelected(menuItem);
			}
			// Any known group counts as handled, even when its own guard stopped the action.
			handled = true;
		} else {
			handled = super.onContextItemSelected(menuItem);
		}
		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saving on pause keeps the scroll position and playback state even if the process is
		// killed while the screen is hidden.
		savePlaybackState();

		configChanging = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On return to an expandable screen, a list the manager last expanded is expanded again,
		// and a saved one is reloaded if it is no older than 86400000 ms (one day); other statuses
		// do nothing.
		if (playlistExpandable) {
			AdHelper.refresh();

            PlaylistStatus status = Radio6253_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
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
	protected void onUserLeaveHint() {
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
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Goes through the shared static checker, so all instances answer the same way.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio6253_activity_title);

        // The stub is replaced by the radio_controls layout; with setInflatedId(View.NO_ID), the
        // inflated root keeps the id from that layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Button references already set are kept; only missing ones are looked up before the click
        // listener is attached.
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
		// Fixed size lets the RecyclerView skip relayout of itself when adapter contents change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean autoplay = false;
		if (accentColor == -1) {
			accentColor = ThemeColors.getDefault(this);
		}

		boolean justPlaylist = false;
		// Restores the track-info dialog state, the title and the refresh flags from before
		// recreation.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO, false);
			lastBadTrackInfoHtml = savedInstanceState.getString(KEY_LAST_BAD_TRACK_INFO_HTML);
			pendingTrack = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			// A lookup that was still running when the state was saved forces a fresh playlist
			// load below.
			if (pendingTrack != null) {
				justPlaylist = true;
			}

			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (statusText != null) {
				setTitleText(statusText);
			}

			refreshPending = savedInstanceState.getBoolean(KEY_REFRESH_PENDING);
			needRefresh = savedInstanceState.getBoolean(KEY_NEED_REFRESH);

			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
		}

		autoPlayPending = autoplay;

		// When the manager is not already loading, an expandable playlist is requested with a
		// maximum age of 0, which forces a fresh copy, while track info is showing or pending, and
		// 86400000 ms otherwise. A non-expandable playlist is built straight from the resource
		// arrays.
		if (!Radio6253_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio6253_track_types, R.array.Radio6253_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				long maxAge;
				if (showingTrackInfo || justPlaylist) {
					maxAge = 0L;
				} else {
					maxAge = 86400000L;
				}
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.cacheKey = "Radio6253/radio_playlist_158040_130378_6253";
				expander = expander.withResources(this, R.array.Radio6253_track_files, R.array.Radio6253_track_titles, R.array.Radio6253_track_descriptions, R.array.Radio6253_track_types);
				// Automatic expansion, the stored order and no repeat; the class name ties the
				// list to this screen.
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.order = getPlaylistOrder();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.className = this.getClass().getName();
				playlist = expander.build();

				updateList();
			}
		} else {
			// While the manager is busy, a first creation still works out the flags, and a running
			// expansion brings back the spinner.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio6253_track_types, R.array.Radio6253_track_files);
				needRefresh = playlistExpandable;
			}
			if (Radio6253_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT, false);

        // The rotation at creation is recorded in displayRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take its colours from the toolbar theme.
        applyToolbarColors(-1);
    }

	@Override
	protected void onToolbarSwatchReady(int swatch, int titleColor) {
		if (swatch != -1) {
			toolbarColor = swatch;

			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(titleColor);
	}

	/**
	 * Works out a primary colour (the given one, or a contrast colour for the theme's
	 * colorPrimary) and a secondary contrast colour. It then tints the play, pause and stop icons
	 * and colours the title and time text with the primary colour; secondaryColor is only stored.
	 */
	private void applyToolbarColors(final int playerColor) {
		// -1 means the color comes from the toolbar theme
		if (playerColor == -1) {
			int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (attr != 0) {
				primaryColor = ThemeUtils.getContrastColor(ThemeUtils.getColorPrimary(this, attr));
			}
		} else {
			primaryColor = playerColor;
		}

		secondaryColor = primaryColor;
		int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (attr != 0) {
			secondaryColor = ThemeUtils.getContrastColor(ThemeUtils.getColorPrimary(this, attr), primaryColor);
		}

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(primaryColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(primaryColor);
		}

		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Share is either pinned as an always-shown action with its icon or removed entirely.
		if (shareVisible) {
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

		// The refresh item exists only while needRefresh is set, and a spinner requested before
		// the menu existed is shown now.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.share: {

                String text = "";
                // While the service holds a track, the text comes from its now-playing text,
                // leaving out the no_track placeholder, plus the URI for remote tracks; otherwise
                // the playlist's current item goes through buildNowPlayingText.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildNowPlayingText(playlist.getCurrentItem());
				}

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ThemeColors.getName(this, accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);

                handled = true;
				break;
			}
			case R.id.stop: {
				handled = true;
				if (audioService != null) {
					startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
				}
				break;
			}
			case R.id.refresh: {
				// Playback state is saved before the expansion replaces the playlist;
				// expandPlaylist shows the spinner until the manager answers.
				savePlaybackState();
				expandPlaylist();
                Analytics.logEvent("Radio", "Refresh", "Radio6253");
				Analytics.logMessage("Radio", "Refresh", null);

                handled = true;
				break;
			}
			case R.id.goto_current_track: {
		        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
				break;
			}
			case R.id.shuffle_mode_on: {
				setPlaylistOrder(Playlist.PlaylistOrder.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				setPlaylistOrder(Playlist.PlaylistOrder.SEQUENTIAL, null);
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
		}

		// Items this switch did not handle fall through to super.
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Applies the order to the local playlist and to the service's playlist, then stores its name
	 * under PLAYLIST_MODE. A null or empty message skips the toast, which is how the options-menu
	 * items use it.
	 */
	private void setPlaylistOrder(Playlist.PlaylistOrder order, String message) {
		if (playlist != null) {
			playlist.order = order;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.order = order;
		}
		SharedPreferences preferences = getSharedPreferences("net.mivorio.dev130378.app158040.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", order.name());
				// commit writes at once, so the stored mode is on disk before this method returns.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Pushes the mode to the service and the local playlist and stores it under REPEAT_MODE in the
	 * same preferences file as the order.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getSharedPreferences("net.mivorio.dev130378.app158040.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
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
	 * Maps a RingtoneManager type to its label for messages; any other value throws, and the
	 * callers here pass only the ringtone, notification and alarm types.
	 */
	private String getSoundTypeName(int whichSound) {
		final String soundName;

		switch (whichSound) {
			case RingtoneManager.TYPE_RINGTONE: {
				soundName = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				soundName = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				soundName = getString(R.string.alarm_sound);
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + whichSound);
			}
		}

		return soundName;
	}

    /**
     * Checks in order that external storage is mounted, that there is a playlist and a valid item,
     * that it is not a live stream, and that a ringtone has telephony; only then does it send
     * SetRingtoneService the item, the playlist folder and the sound type. Each failed check shows
     * its own toast.
     */
    private void setAsSound(int trackIndex, int whichSound) {
        if (("mounted".equals(Environment.getExternalStorageState()))) {
			if (playlist != null) {
				AudioItem trackToStore = null;
				if (playlist.isValidIndex(trackIndex)) {
					trackToStore = playlist.getItem(trackIndex);
				}
				if (trackToStore != null) {
					if (trackToStore.source.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(whichSound)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && (whichSound == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("net.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_ITEM", trackToStore);
						intent.putExtra("net.mivorio.dev130378.app158040.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("net.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_TYPE", whichSound);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(whichSound)), Toast.LENGTH_LONG).show();
		}
	}

    private boolean canWriteSettings() {
		// Before API 23 WRITE_SETTINGS is granted at install time, so only newer releases ask
		// Settings.System.canWrite.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

    private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports no
		// phone.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

    /**
     * One listener serves both buttons and tells them apart by the which argument; cancelling the
     * dialog goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

    /**
     * The code and index are kept in fields because the request goes through the system settings
     * screen and returns in onActivityResult, which reads them back; declining or cancelling
     * clears them.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
		permissionRequestCode = requestCode;
		permissionItemIndex = index;

		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// A package: URI opens this app's own page of the write-settings
								// screen.
								intent.setData(Uri.parse("package:net.mivorio.dev130378.app158040"));
								startActivityForResult(intent, SETTINGS_PERMISSION_REQUEST_CODE);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								permissionRequestCode = -1;
								permissionItemIndex = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionItemIndex = -1;
					}
				}
		);
	}

    /**
     * Without storage permission, it shows the rationale dialog when the platform asks for one, or
     * asks directly; the answer arrives in onRequestPermissionsResult with the same request code.
     * With the permission, it sets the sound at once and clears the pending fields.
     */
    private void requestSoundPermission(int requestCode, int index) {
		permissionRequestCode = requestCode;
		permissionItemIndex = index;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										ActivityCompat.requestPermissions(Radio6253.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE:
									default: {
										permissionRequestCode = -1;
										permissionItemIndex = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								permissionItemIndex = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			switch(requestCode) {
				case RINGTONE_REQUEST: {
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case NOTIFICATION_REQUEST: {
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case ALARM_REQUEST: {
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			permissionRequestCode = -1;
			permissionItemIndex = -1;
		}
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch(requestCode) {
			case RINGTONE_REQUEST: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case NOTIFICATION_REQUEST: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case ALARM_REQUEST: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		permissionRequestCode = -1;
		permissionItemIndex = -1;
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
		switch (requestCode) {
			case SETTINGS_PERMISSION_REQUEST_CODE: {
				if (canWriteSettings()) {
					if ((permissionRequestCode != -1) && (permissionItemIndex != -1)) {
						requestSoundPermission(permissionRequestCode, permissionItemIndex);
					}
				} else {
					permissionRequestCode = -1;
					permissionItemIndex = -1;
				}

				break;
			}
			default: {
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, result);
	}

	/**
	 * onCreate can ask for the spinner before the menu exists, so the request is kept in
	 * refreshPending until onCreateOptionsMenu creates the item.
	 */
	private void showRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		refreshPending = false;
	}

	private void updateNowPlayingUi() {
		// Does nothing unless the service is playing this playlist.
		if (audioService != null && isPlayingThisPlaylist()) {

			if (audioService.hasTrack()) {
				// The title is written only while trackTitleView is not yet looked up; playTrack
				// and onStop clear it, so the title refreshes once after each, and later changes
				// arrive through NOW_PLAYING_TEXT_CHANGED.
				if (trackTitleView == null) {
					setTitleText(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				// A position of -1 means none is known, so the clock shows 0:00.
				if (position != -1) {
					setTimeText(TimeFormat.format(position));
				} else {
					setTimeText("0:00");
				}

				if (audioService.isPlaying() && timeCurrentView != null) {
					// Starts the one-second ticker; progressUpdater keeps posting itself while the
					// service plays.
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}

			updatePlayButtons(audioService.isPlaying());
		}
	}

	private void updatePlayButtons(boolean playing) {
		// Pause is shown in place of play only when the service is playing this playlist; playing
		// some other playlist still shows play.
		final boolean playSame = playing && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playSame) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playSame) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrack != null) {
			outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrack);
		}
		outState.putString(KEY_LAST_BAD_TRACK_INFO_HTML, lastBadTrackInfoHtml);

		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
				}
			}
		}
		outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(KEY_REFRESH_PENDING, refreshPending);
		outState.putBoolean(KEY_NEED_REFRESH, needRefresh);

		outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);

		outState.putString(KEY_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

    }

	private Playlist.PlaylistOrder getPlaylistOrder() {
		// Takes the local playlist's order first, then the service's, and SEQUENTIAL when neither
		// exists.
		Playlist.PlaylistOrder order = null;

		if (order == null) {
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
	 * Creates the adapter once, with the cache service and this screen's row layout, and later
	 * only swaps its playlist. It restores the scroll row saved as listIndex and consumes
	 * autoPlayPending, starting track 0 when the service is stopped or paused on another playlist.
	 */
	private void updateList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio6253));
				((AudioListAdapter) recyclerView.getAdapter()).setCache(cacheService);
			} else {
				AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				int lastPosition = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(lastPosition);
				}
			}

			if (autoPlayPending && playlist != null && audioService != null) {
				boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// The first fully visible row is saved; NO_POSITION, as with an empty or unlaid list,
			// is stored as 0.
			int scrollPos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (scrollPos == RecyclerView.NO_POSITION) {
				scrollPos = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", scrollPos);

					if (playlist != null) {
						// Playback state and current index are saved next to the scroll row in
						// this activity's own preferences.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		// True only when both exist and the service's playlist matches this screen's list.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Hands a freshly loaded or expanded playlist to the service while keeping the service's place
	 * in it. If the service holds some other playlist that the new one does not match, nothing is
	 * handed over. Otherwise the current track is found through the service list's own index when
	 * that still points at the playing item, else by item in the new list, else by URI; an index
	 * of -1 leaves the new list's current index as it was.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.sameAs((Object) playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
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
				// The new list also takes over the service's playback state, so the UI sees the
				// same state the service reports.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Registered in onStart for the two SetRingtoneService result actions and unregistered in
	 * onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!"net.mivorio.dev130378.app158040.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"net.mivorio.dev130378.app158040.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

    /**
     * Asks the manager to load Radio6253_playlist.json if it is no older than maxAgeMillis; the
     * reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second leads to an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("net.mivorio.dev130378.app158040.Radio6253.PlaylistManager.action.LOAD", null, this, Radio6253_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio6253_playlist.json");
		intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

    /**
     * Puts a base playlist with the cache key, order and repeat mode into the manager's static
     * slot, then sends the resource ids of files, titles, descriptions and types. The manager
     * expands them, saves the result to the same file and broadcasts PLAYLIST_EXPANDED or an
     * error, either of which hides the spinner.
     */
    private void expandPlaylist() {
		Intent intent = new Intent("net.mivorio.dev130378.app158040.Radio6253.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio6253_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.cacheKey = "Radio6253/radio_playlist_158040_130378_6253";
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.order = getPlaylistOrder();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.className = getClass().getName();

        Radio6253_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID", R.array.Radio6253_track_files);
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio6253_track_titles);
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio6253_track_descriptions);
        intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio6253_track_types);

		intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio6253_playlist.json");
		intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshProgress();
	}

    private void savePlaylist() {
		Intent saveIntent = new Intent("net.mivorio.dev130378.app158040.Radio6253.PlaylistManager.action.SAVE", null, this, Radio6253_PlaylistManager.class);
		saveIntent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", "Radio6253_playlist.json");
        // The slot must hold the playlist before the service starts, because the manager saves
        // whatever the slot contains.
        Radio6253_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

    /**
     * Takes manager broadcasts in. LOADED and EXPANDED adopt the playlist from the static slot
     * with repeat set to OFF and the current order kept. LOADED also saves the list and refreshes
     * the player UI, NOT_LOADED falls back to expanding, and EXPANDED or an ERROR_EXPANDING status
     * hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("net.mivorio.dev130378.app158040.Radio6253.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before playlist is replaced: the service is reset only if it had no
				// playlist or was on the old one.
				final boolean doResetService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaylistOrder order = getPlaylistOrder();

				// The manager hands the list over through a static slot.
				Playlist servicePlaylist = Radio6253_PlaylistManager.getCurrentPlaylist();
				if (servicePlaylist != null) {
					playlist = servicePlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = order;
					syncServicePlaylist(playlist);
					updateList();

					savePlaylist();

					if (doResetService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlayingUi();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("net.mivorio.dev130378.app158040.Radio6253.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("net.mivorio.dev130378.app158040.Radio6253.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				final boolean doResetService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaylistOrder order = getPlaylistOrder();

				Playlist servicePlaylist = Radio6253_PlaylistManager.getCurrentPlaylist();
				if (servicePlaylist != null) {
					playlist = servicePlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = order;
					syncServicePlaylist(playlist);
					updateList();
					if (doResetService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshProgress();
			} else if ("net.mivorio.dev130378.app158040.Radio6253.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("net.mivorio.dev130378.app158040.Radio6253.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusValue = intent.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS");
				if (statusValue != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus.
					PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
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

    private void setTitleText(String title) {
		// statusText is updated even when the view is missing, so the text still gets saved with
		// the instance state.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Moves the current index, reads the item through the adapter, so the adapter must already be
	 * set, and, with a service present, hands over the playlist and starts it at that index.
	 * Without a bound service, it binds with the same intent, and onServiceConnected then
	 * refreshes the UI; without any service, only the local index changes.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev130378.app158040.extra.TRACK_INDEX", index);
                startService(intent);

                // Cleared so that updateNowPlayingUi writes the new track's title.
                trackTitleView = null;
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateNowPlayingUi();
				}
			}
		}
	}

	/**
	 * Ignores every broadcast while the service is not on this playlist, so another screen's
	 * playback does not change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (isPlayingThisPlaylist()) {
				if ("net.mivorio.dev130378.app158040.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.STATE");
					intent.getIntExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 0);

					switch (AudioService.PlaybackState.valueOf(state)) {
						// Preparing shows the new title and the pause button, stops the blinking
						// and resets the seek bar and clock.
						case Preparing: {
							if (audioService != null) {
								setTitleText(audioService.getNowPlayingText());
							}

							updatePlayButtons(true);

							if (blinker != null) {
								if (timeCurrentView != null) {
									blinker.stop();
									timeCurrentView.setVisibility(View.VISIBLE);
								}
							}

							if (progressBar != null) {
								progressBar.setProgress(0);
							}
							setTimeText("0:00");
							break;
						}
						case Playing: {
							updateNowPlayingUi();
							updatePlayButtons(true);

							if (blinker != null) {
								if (timeCurrentView != null) {
									blinker.stop();
									timeCurrentView.setVisibility(View.VISIBLE);
								}
							}
							break;
						}
						// Paused swaps back to play and makes the elapsed time blink.
						case Paused: {
							updatePlayButtons(false);

							if (blinker != null) {
								blinker.start();
							}
							break;
						}
						// Stopped resets progress and clock and blanks the title unless it already
						// shows no_track.
						case Stopped: {
							if (progressBar == null) {
								progressBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (progressBar != null) {
								progressBar.setProgress(0);
							}
							setTimeText("0:00");

							updatePlayButtons(false);

							if (blinker != null) {
								if (timeCurrentView != null) {
									blinker.stop();
									timeCurrentView.setVisibility(View.VISIBLE);
								}
							}
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTitleText("");
							}
							break;
						}
						default: {
							break;
						}
					}
					// The current track's cache state follows the player.
					startCacheSync();

					// The list is also redrawn at once, before the background sync returns.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("net.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED".equals(action)) {
					if (progressBar != null) {
						// The seek position goes to both the seek bar and the clock; without a
						// seek bar only the clock changes.
						int percent = intent.getIntExtra("net.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
						progressBar.setProgress(percent);

						setTimeText(TimeFormat.format(percent));
					} else {
						int percent = intent.getIntExtra("net.mivorio.dev130378.app158040.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormat.format(percent));
					}
				} else if ("net.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.NOW_PLAYING_TEXT");
					// Empty text shows no_track; while the service is stopped, any other text is
					// blanked unless the title already shows no_track.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
					setTitleText(text);
				} else if ("net.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("net.mivorio.dev130378.app158040.broadcast.ERROR".equals(action)) {
					// A service error message replaces the title.
					String message = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.ERROR_MESSAGE");
					if (message != null) {
						setTitleText(message);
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
			if (adapter != null) {
				adapter.setCache(cacheService);
			}
			String action = intent.getAction();
			if ("net.mivorio.dev130378.app158040.AudioCache.broadcast.LOADED".equals(action)) {
				startCacheSync();
			} else if ("net.mivorio.dev130378.app158040.AudioCache.broadcast.DOWNLOADED".equals(action)
					&& intent.getBooleanExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", false) && playlist != null) {
				// Download and play: the track plays once its download is done.
				int position = playlist.indexOfUri(intent.getStringExtra("net.mivorio.dev130378.app158040.extra.FROM_URI"));
				// indexOfUri gives -1 for a URI not in this playlist, and that case is ignored.
				if (position >= 0) {
					playTrack(position);
				}
			}
		}
	}

	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_LAST_BAD_TRACK_INFO_HTML = "LastBad7Html";
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	/**
	 * The track-info fields are filled by showTrackInfo, drawn by onPrepareDialog and saved and
	 * restored across recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose information is being fetched; it is set before the progress dialog opens and
	 * cleared when the fetch ends or is cancelled.
	 */
	AudioItem pendingTrack;
	/**
	 * The running info task, cancelled by cancelling the progress dialog or by onDestroy.
	 */
	TrackInfoTask infoTask;
	/**
	 * Volatile, so a value written on another thread is visible to the reads in isNewTrackInfo.
	 */
	volatile String lastBadTrackInfoHtml;
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String KEY_STATUS_TEXT = "StatusText";
	private static final String KEY_REFRESH_PENDING = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int TRACK_INFO_DIALOG_PROGRESS = 3;

    /**
     * Called with the fetched info; it posts to the handler so the dialogs change on the
     * activity's thread. Empty info leaves only the item title; otherwise the song title is
     * appended after two line separators, for example "Station", a blank line, then "Song", and
     * the online status, listener counts and bitrate become the stream section.
     */
    void showTrackInfo(AudioItem item, TrackInfo trackInfo) {
		infoTask = null;
		pendingTrack = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(TRACK_INFO_DIALOG_PROGRESS);

					if (trackInfo == null || trackInfo == TrackInfo.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String sep = System.getProperty("line.separator");
						if (trackInfo.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + sep + sep + trackInfo.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						String status;
						if (trackInfo.online != 0) {
							status = getString(R.string.metadata_status_online);
						} else {
							status = getString(R.string.metadata_status_offline);
						}

						StringBuilder info = new StringBuilder(status);
						info.append(sep)
								.append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
										trackInfo.uniqueListeners)).append(sep)
								.append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)).append(sep)
								.append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners)).append(sep)
								.append(getString(R.string.metadata_bitrate, trackInfo.bitrate));

						trackInfoShoutcast = info.toString();
					}

					// This screen shows no artist, album or year, so those sections of the dialog
					// are hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(TRACK_INFO_DIALOG);

					//Report the status
					if (isNewTrackInfo(item.uri)) {
						Analytics.logMessage("Radio", "Show Track Info", "Valid 7.html");
					} else {
						Analytics.logMessage("Radio", "Show Track Info", "Invalid 7.html");
					}
				}
			});
		}
	}

	private boolean isNewTrackInfo(String html) {
		// A null URI never counts as new, so a live item without one shows empty info.
		return html != null && !html.equals(lastBadTrackInfoHtml);
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (lastToast == null) {
				lastToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (lastToast != null) {
				lastToast.setText(message);
				lastToast.show();
			}
		}
	}

    @Override
    protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case TRACK_INFO_DIALOG: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});
				dialog = builder.create();
				break;
			}
			case TRACK_INFO_DIALOG_PROGRESS: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the fetch and forgets the pending
						// item, so no info dialog follows.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingTrack = null;
							removeDialog(TRACK_INFO_DIALOG_PROGRESS);
						}
					}
				});
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						tv.setText(trackInfoTitle);
					} else {
						tv.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTv != null) {
						artistTv.setText(trackInfoArtist);
						artistTv.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistTv != null) {
						artistTv.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumTv != null) {
						albumTv.setText(trackInfoAlbum);
						albumTv.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumTv != null) {
						albumTv.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearTv != null) {
						yearTv.setText(trackInfoYear);
						yearTv.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearTv != null) {
						yearTv.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastTv != null) {
						shoutcastTv.setText(trackInfoShoutcast);
						shoutcastTv.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastTv != null) {
						shoutcastTv.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionTv != null) {
						descriptionTv.setText(trackInfoDescription);
						descriptionTv.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted because the scroll range exists only once the new text is
							// laid out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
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
					if (descriptionTv != null) {
						descriptionTv.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == TRACK_INFO_DIALOG_PROGRESS) {
			if (pendingTrack != null) {
				AudioItem item = pendingTrack;

				// Live streams are queried through PlaybackListener unless their URI matches the
				// last bad answer, in which case empty info is shown at once.
				if (item.source.isLive()) {
					if (isNewTrackInfo(item.uri)) {
						pendingTrack = item;
						Radio6253PlayerListener getInfoCallback = new Radio6253PlayerListener(this, item);
						PlaybackListener streamInfoTask = new PlaybackListener(getInfoCallback);
						infoTask = streamInfoTask;
						streamInfoTask.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, TrackInfo.empty());
					}
				} else {
					pendingTrack = item;
					Radio6253MetadataListener getInfoListener = new Radio6253MetadataListener(this, item);
					// Assets are read through a file descriptor; for example, folder "music" and
					// URI "a.mp3" open "music/a.mp3", and an empty folder uses the URI alone.
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(getInfoListener);
						infoTask = assetTask;
						try {
							String uriPath = item.uri;
							if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
								uriPath = playlist.folder + "/" + uriPath;
							}
							AssetFileDescriptor afd = getAssets().openFd(uriPath);
							assetTask.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException ex) {
							ex.printStackTrace();
							infoTask = null;
							pendingTrack = null;
							if (handler != null) {
								handler.post(new Radio6253TrackInfoErrorRunnable(this, item));
							}
						}
					} else {
						// Other items are fetched from their URI by RemoteInfoTask.
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(getInfoListener);
						infoTask = remoteInfoTask;

						remoteInfoTask.execute(new String[] { item.uri });
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Radio6253TrackInfoFailureRunnable(this));
				}
				Analytics.logMessage("Radio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrack = null;

		audioService = null;
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;
            Intent intent = new Intent("net.mivorio.dev130378.app158040.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
		// The cache service is bound while the screen shows; it loads the screen's cache index.
		bindService(new Intent("net.mivorio.dev130378.app158040.AudioCache.action.START", null, this,
				AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// The cache receiver listens for loaded, status-change and download-finished broadcasts.
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev130378.app158040.AudioCache.broadcast.LOADED");
			filter.addAction("net.mivorio.dev130378.app158040.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("net.mivorio.dev130378.app158040.AudioCache.broadcast.DOWNLOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			registerReceiver(cacheReceiver, filter);
		}

		if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev130378.app158040.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev130378.app158040.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev130378.app158040.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev130378.app158040.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev130378.app158040.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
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
            IntentFilter filter = new IntentFilter("net.mivorio.dev130378.app158040.Radio6253.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev130378.app158040.Radio6253.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev130378.app158040.Radio6253.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev130378.app158040.Radio6253.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev130378.app158040.Radio6253.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

		// Brings the controls up to date at once when the service is already bound; otherwise
		// onServiceConnected does it.
		updateNowPlayingUi();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio6253_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

        if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		// The cache service is unbound without a check because onStart binds it on every start.
		unbindService(cacheConnection);
		cacheBound = false;

		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		progressBar = null;

		hideRefreshProgress();
	}

	/**
	 * Reposts itself every 1000 ms while the service plays, through the seek bar or the time view;
	 * a position of -1 puts the bar at that value and shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				// The seek bar is looked up again after a restart, as the Stopped state does.
				if (progressBar == null) {
					progressBar = (SeekBar) findViewById(R.id.seekbar);
				}
				if (progressBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						progressBar.setProgress(position);
						setTimeText(TimeFormat.format(position));
					} else {
						progressBar.setProgress(position);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						progressBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormat.format(position));
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Looks the time view up the first time and keeps it for the later updates.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change in progress; onPause clears the flag again.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Request codes 1 to 3 select the sound type in the permission callbacks; 50 identifies the
	 * return from the write-settings screen in onActivityResult.
	 */
	private static final int ALARM_REQUEST = 3;
	private static final int NOTIFICATION_REQUEST = 2;
	private static final int RINGTONE_REQUEST = 1;
	private static final int SETTINGS_PERMISSION_REQUEST_CODE = 50;
}
