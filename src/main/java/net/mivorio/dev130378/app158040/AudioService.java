package net.mivorio.dev130378.app158040;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * The service that plays a screen's playlist through MediaPlayer. A screen binds to it, hands it
 * its playlist and sends it the actions below with startService, so playback goes on when the
 * screen is gone. Each change goes out as an app-wide broadcast (broadcast.STATE_CHANGED,
 * NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED, ERROR). Once stopped, the service
 * stops itself, and ends when no screen is bound.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    public enum PlaybackState {
        Playing,
        Paused,
        Stopped,
        Preparing
    }

    /** Whether the service holds the audio focus (see updatePlaybackState). */
    enum PlaybackMode {
        Inactive,
        Active
    }

    /** The audio focus of the service. */
    interface MediaSession {
        boolean tryActivate(int streamType);

        void deactivate();
    }

    /** The player's controls. */
    interface PlaybackControls {
        enum PlaybackFeature {
            SEEK_TO
        }

        boolean supportsFeature(PlaybackFeature feature);

        void seekTo(int positionMs);
    }

    /**
     * Actions, broadcasts and extras all share this prefix; a receiver must use the same full
     * names.
     */
    private static final String PKG = "net.mivorio.dev130378.app158040.";
    private static final String ACTION = PKG + "audio.action.";
    private static final String BROADCAST = PKG + "broadcast.";
    private static final String EXTRA = PKG + "extra.";
    private static final String CHANNEL_ID = "playback";

    /** Which kind of screen owns the service: 3 for the radio screens. */
    int playerType;
    PlaybackMode playbackMode = PlaybackMode.Inactive;
    MediaSession mediaSession;
    /** The controls of the prepared player, null while no item is prepared. */
    PlaybackControls playbackControls;
    PlaybackState playbackState = PlaybackState.Stopped;

    private Playlist playlist;
    private MediaPlayer player;
    /** The player has prepared its item: it can start, pause, seek and tell its position. */
    private boolean prepared;
    /** The item in the player. The screens move the shared playlist's index before PLAY. */
    private AudioItem currentItem;
    /** The current remote item plays from its saved copy in the download cache. */
    private boolean fromSavedCopy;
    /** Set by the screens, always to false. */
    private boolean autoPlay;

    @Override
    public void onCreate() {
        super.onCreate();
        // Created once. release only gives up the focus, so the same object serves every later
        // start.
        mediaSession = new AudioFocus();
    }

    @Override
    public void onDestroy() {
        // Frees the player, the focus and the foreground notification before the service goes.
        release();
        super.onDestroy();
    }

    // Queries and settings of the screens

    /** The playlist the screens share with the service; null until one is handed over. */
    Playlist getPlaylist() {
        return playlist;
    }

    /** Keeps the screen's playlist object; playback goes on with the item in the player. */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** Sets how the service's playlist goes on when a track ends (see completeTrack). */
    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist the mode is dropped, not kept for a later playlist.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    PlaybackState getState() {
        return playbackState;
    }

    boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    /** Never started, stopped, or past the end of the list. */
    boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** An item is preparing, playing or paused. */
    boolean hasTrack() {
        return currentItem != null;
    }

    /** The item plays from the network, not from the device. */
    boolean isStreaming() {
        return currentItem != null && currentItem.isRemote() && !fromSavedCopy;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The position in the current item in milliseconds, or -1 while none is prepared. */
    int getPosition() {
        // MediaPlayer's position is read only once it has prepared; before that this returns -1.
        return (player != null && prepared) ? player.getCurrentPosition() : -1;
    }

    Playlist.PlaylistOrder getPlaylistOrder() {
        return (playlist != null) ? playlist.order : Playlist.PlaylistOrder.SEQUENTIAL;
    }

    /**
     * Releases the current item from the player. The service keeps no resume position, so this
     * stops playback and leaves the playlist's index where it is.
     */
    void resetPlayback() {
        stopPlayback();
    }

    // Actions (net.mivorio.dev130378.app158040.audio.action.*)

    public String getActionPlay() {
        return ACTION + "PLAY";
    }

    public String getActionPause() {
        return ACTION + "PAUSE";
    }

    public String getActionStop() {
        return ACTION + "STOP";
    }

    public String getActionSkip() {
        return ACTION + "SKIP";
    }

    public String getActionRewind() {
        return ACTION + "REWIND";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent that is null or has no known action does nothing, except stop the service when
        // nothing plays.
        String action = (intent != null) ? intent.getAction() : null;
        if (getActionPlay().equals(action)) {
            startPlayback(intent);
        } else if (getActionPause().equals(action)) {
            pausePlayback(true);
        } else if (getActionStop().equals(action)) {
            stopPlayback();
        } else if (getActionSkip().equals(action)) {
            skipTrack();
        } else if (getActionRewind().equals(action)) {
            rewindTrack();
        } else if ((ACTION + "URL").equals(action)) {
            loadUrl(intent);
        } else if ((ACTION + "PAUSE_IF_PLAYING").equals(action)) {
            pauseIfPlaying();
        } else if ((ACTION + "PLAY_IF_PAUSED").equals(action)) {
            resumeIfPaused(intent);
        }
        // An intent that leaves nothing to play, such as PAUSE_IF_PLAYING with nothing playing,
        // does not keep the service running.
        if (playbackState == PlaybackState.Stopped) {
            stopSelf();
        }
        // Not sticky: a service killed by the system is not restarted without an intent.
        return START_NOT_STICKY;
    }

    // Members SoundboardService overrides or calls

    int getNotificationId() {
        return 2;
    }

    int getPlayerMode() {
        return playerType;
    }

    /** Asks for the audio focus each time playback starts or resumes. */
    void updatePlaybackState() {
        // A refused focus leaves playbackMode as it was, and the player still starts.
        if (mediaSession != null && mediaSession.tryActivate(AudioManager.STREAM_MUSIC)) {
            playbackMode = PlaybackMode.Active;
        }
    }

    /**
     * PLAY with extra.TRACK_INDEX: resumes when paused on that item or given no item, goes on
     * when that item is already playing or preparing, starts the list's first item when stopped
     * and given no item, and otherwise plays the item at the index.
     */
    void startPlayback(Intent intent) {
        // Example: paused on index 3, PLAY for 3 resumes and PLAY for 5 loads item 5. PLAY for 3
        // while it plays does nothing. Items are matched by URI, so another index with the same
        // URI does nothing either.
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
        if (playbackState == PlaybackState.Paused && (item == null || item.isSameAs(currentItem))) {
            resume();
        } else if (item == null) {
            if (playbackState == PlaybackState.Stopped && playlist != null && playlist.size() > 0) {
                playIndex(0);
            }
        } else if (!item.isSameAs(currentItem)) {
            playIndex(index);
        }
    }

    /** Pauses a playing item; userRequested is false when the audio focus is lost. */
    void pausePlayback(boolean userRequested) {
        // Only a playing item pauses; in any other state nothing is changed or sent.
        if (playbackState == PlaybackState.Playing) {
            setPlaybackState(PlaybackState.Paused);
            onPlaybackPaused();
            // The text is the title followed by the paused string in parentheses.
            updateNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_paused) + ")");
            // The state must be set first, because notifyPlaybackChanged pauses the player from
            // it.
            notifyPlaybackChanged();
        }
    }

    void stopPlayback() {
        // Leaves the foreground and gives up the focus before the state goes to Stopped.
        release();
        // Cleared before the broadcast, so the Stopped broadcast carries no item.
        currentItem = null;
        setPlaybackState(PlaybackState.Stopped);
        onPlaybackStopped();
        notifyPlaybackChanged();
        stopSelf();
    }

    /** Plays the playlist's next item; past the last one, when the list does not repeat, stops. */
    void skipTrack() {
        if (playlist != null) {
            // When the moved index is not valid, playCurrentIndex stops playback.
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            playCurrentIndex();
        }
    }

    /** Plays the playlist's previous item. */
    void rewindTrack() {
        if (playlist != null) {
            playlist.previous();
            playCurrentIndex();
        }
    }

    /** Pauses for someone other than the user; the Paused broadcast carries the paused item. */
    void pauseIfPlaying() {
        pausePlayback(false);
    }

    /** Resumes the item of extra.AUDIO_ITEM if it is still the one paused. */
    @SuppressWarnings("deprecation")
    void resumeIfPaused(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA + "AUDIO_ITEM");
        // Matched by URI, so a resume for an item that has since been replaced does nothing.
        if (playbackState == PlaybackState.Paused && item != null && item.isSameAs(currentItem)) {
            resume();
        }
    }

    /** Plays the address of the intent's data, outside the playlist. */
    void loadUrl(Intent intent) {
        String url = intent.getDataString();
        if (url != null) {
            // Taken before load, which replaces currentItem.
            String previousUrl = (currentItem != null) ? currentItem.uri : null;
            // The URL serves as both title and address. A saved copy of it in the cache is used
            // when one exists (see load).
            load(new AudioItem(url, "", url, AudioItem.Source.REMOTE));
            onUrlChanged(previousUrl);
        }
    }

    /** Sets the state, on the playlist too, where the screens' rows read it. */
    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            // The rows read this through the playlist object they share with the service.
            playlist.playbackState = state;
        }
    }

    /** Starts or pauses the prepared player as the state says, and broadcasts the state. */
    void notifyPlaybackChanged() {
        if (player != null && prepared) {
            // Starts only when the player is not already playing, so repeated calls do not ask for
            // the focus again.
            if (playbackState == PlaybackState.Playing && !player.isPlaying()) {
                updatePlaybackState();
                player.start();
            } else if (playbackState == PlaybackState.Paused && player.isPlaying()) {
                player.pause();
            }
        }
        // The state goes by its enum name, so receivers compare names.
        Intent intent = broadcast("STATE_CHANGED").putExtra(EXTRA + "STATE", playbackState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", getPlayerMode());
        if (currentItem != null) {
            // Once stopped there is no item, and the extra is left out.
            intent.putExtra(EXTRA + "CURRENT_ITEM", currentItem);
        }
        sendBroadcast(intent);
    }

    /**
     * Shows the text in the service's ongoing notification, which keeps the service in the
     * foreground so that playback goes on while no screen shows.
     */
    @SuppressWarnings("deprecation")
    void updateNotification(String text) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists changes nothing, so it is safe on every
            // update.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true);
        // The same id each time replaces the notification instead of adding another one.
        startForeground(getNotificationId(), builder.build());
    }

    /** The current item's title, or its address when it has none; "" when there is no item. */
    String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        return TextUtils.isEmpty(currentItem.title) ? currentItem.uri : currentItem.title;
    }

    protected void onPrepareMedia() { }
    protected void onMediaReady() { }
    protected void onPlaybackPaused() { }
    protected void onPlaybackStopped() { }
    protected void onMediaInfo(String title, long duration) { }
    protected void onUrlChanged(String previousUrl) { }

    @Override
    public IBinder onBind(Intent intent) {
        // A bind without PLAYER_TYPE keeps the type from the bind before it.
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        return new ServiceBinder<>(this);
    }

    /** The player has prepared the current item: play it. */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        resume();
    }

    // Playback

    private void resume() {
        // The state comes first, because notifyPlaybackChanged starts the player only when the
        // state is Playing.
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
        notifyPlaybackChanged();
        // Before preparation the position is -1, and it is sent as 0.
        sendBroadcast(broadcast("POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", Math.max(getPosition(), 0)));
    }

    private void playCurrentIndex() {
        // Example: with three items, an index moved to 3 is not valid, so playback stops.
        if (playlist.isValidIndex(playlist.getCurrentIndex())) {
            playIndex(playlist.getCurrentIndex());
        } else {
            stopPlayback();
        }
    }

    private void playIndex(int index) {
        playlist.setCurrentIndex(index);
        load(playlist.getItem(index));
    }

    /**
     * Loads the item into a new player and prepares it: an asset from the playlist's folder of
     * the assets, any other item from its address.
     */
    @SuppressWarnings("deprecation")
    private void load(AudioItem item) {
        // The old player is released first, so PlayerListener drops its late events.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        PlayerListener listener = new PlayerListener();
        player.setOnPreparedListener(listener);
        player.setOnCompletionListener(listener);
        player.setOnErrorListener(listener);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        // Preparing is broadcast before the data is set, so the screens show the track while it
        // loads.
        setPlaybackState(PlaybackState.Preparing);
        onPrepareMedia();
        sendBroadcast(broadcast("TRACK_CHANGED"));
        sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
        // The player is not prepared yet, so this only broadcasts Preparing.
        notifyPlaybackChanged();
        updateNotification(getNowPlayingText());
        try {
            if (item.isAsset()) {
                String folder = (playlist != null) ? playlist.folder : null;
                // Example: folder "radio" and uri "a.mp3" open "radio/a.mp3"; an empty or null
                // folder opens "a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
                try {
                    // The descriptor overload exists from API 24 (N); older devices pass the
                    // offset and length instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        player.setDataSource(fd);
                    } else {
                        player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                    }
                } finally {
                    // The player has taken the file by this point, so the descriptor can be
                    // closed.
                    fd.close();
                }
            } else {
                // A fresh map is used only for its path rule, so a saved copy is found by URI even
                // when no cache has been loaded.
                File saved = new File(new AudioCacheMap().createItemPath(item.uri));
                fromSavedCopy = saved.isFile();
                player.setDataSource(fromSavedCopy ? saved.getPath() : item.uri);
            }
            // Asynchronous: PlayerListener starts playback on prepared and reports on error.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            fail();
        }
    }

    /** How the list goes on when an item ends: the same item again, the next one, or a stop. */
    private void completeTrack() {
        if (playlist == null) {
            stopPlayback();
        } else if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            // Plays the same item again from its start by loading it anew, not by seeking.
            load(currentItem);
        } else {
            playlist.advance(Playlist.AdvanceReason.COMPLETED);
            playCurrentIndex();
        }
    }

    /** The item cannot be played: stop, then tell the screens why. */
    private void fail() {
        // The message is built before stopPlayback clears currentItem, which would otherwise leave
        // the title empty.
        String message = getString(R.string.audio_error_playing, getNowPlayingText());
        stopPlayback();
        sendBroadcast(broadcast("ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private Intent broadcast(String name) {
        // setPackage keeps every broadcast inside this app.
        return new Intent(BROADCAST + name).setPackage(getPackageName());
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even when there is no player, so the service never claims a prepared player it
        // does not have.
        prepared = false;
        playbackControls = null;
    }

    /** Lets go of the player, the audio focus and the notification. */
    private void release() {
        releasePlayer();
        if (mediaSession != null) {
            mediaSession.deactivate();
        }
        playbackMode = PlaybackMode.Inactive;
        // true also removes the notification.
        stopForeground(true);
    }

    /** Takes the current player's events; those of a released player are dropped. */
    private final class PlayerListener implements MediaPlayer.OnPreparedListener,
            MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

        @Override
        public void onPrepared(MediaPlayer mp) {
            // Events from a player that load or stop have already released are ignored.
            if (mp == player) {
                prepared = true;
                playbackControls = new PlayerControls();
                onMediaReady();
                onMediaInfo(getNowPlayingText(), mp.getDuration());
                AudioService.this.onPrepared(mp);
            }
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mp == player) {
                completeTrack();
            }
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (mp == player) {
                fail();
            }
            // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
            // as well.
            return true;
        }
    }

    /** Seeking in the prepared item; a live stream has no position to go to. */
    private final class PlayerControls implements PlaybackControls {

        @Override
        public boolean supportsFeature(PlaybackFeature feature) {
            // This object exists only while an item is prepared. Seeking is refused for live
            // streams.
            return feature == PlaybackFeature.SEEK_TO && currentItem != null && !currentItem.source.isLive();
        }

        @Override
        public void seekTo(int positionMs) {
            // Reached only while prepared, since playbackControls is null at all other times.
            player.seekTo(positionMs);
            sendBroadcast(broadcast("POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", positionMs));
        }
    }

    /** Asks for the audio focus, and pauses when another app takes it for good. */
    private final class AudioFocus implements MediaSession, AudioManager.OnAudioFocusChangeListener {

        private AudioManager audioManager() {
            return (AudioManager) getSystemService(AUDIO_SERVICE);
        }

        @Override
        @SuppressWarnings("deprecation")
        public boolean tryActivate(int streamType) {
            // True only when the focus is granted; any other answer counts as refused.
            return audioManager().requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        @SuppressWarnings("deprecation")
        public void deactivate() {
            audioManager().abandonAudioFocus(this);
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            // Only a permanent loss pauses. Transient losses and ducking are ignored.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                // The focus is gone, and the next start asks for it again.
                playbackMode = PlaybackMode.Inactive;
                pausePlayback(false);
            }
        }
    }
}
