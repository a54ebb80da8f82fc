package net.mivorio.dev130378.app158040;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * The service that plays a screen's playlist through MediaPlayer.
 * API SKELETON: the members the screens, SoundboardService and InterstitialHelperBase call, under
 * their canonical names; the bodies come with the playback work.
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
    }

    /** The player's controls. */
    interface PlaybackControls {
        enum PlaybackFeature {
            SEEK_TO
        }

        boolean supportsFeature(PlaybackFeature feature);

        void seekTo(int positionMs);
    }

    /** Which kind of screen owns the service: 3 for the radio screens. */
    int playerType;
    PlaybackMode playbackMode = PlaybackMode.Inactive;
    MediaSession mediaSession;
    PlaybackControls playbackControls;
    PlaybackState playbackState = PlaybackState.Stopped;

    // Queries and settings of the screens

    Playlist getPlaylist() { throw new UnsupportedOperationException(); }
    void setPlaylist(Playlist playlist) { throw new UnsupportedOperationException(); }
    void setAutoPlay(boolean autoPlay) { throw new UnsupportedOperationException(); }
    void setRepeatMode(Playlist.RepeatMode repeatMode) { throw new UnsupportedOperationException(); }
    PlaybackState getState() { throw new UnsupportedOperationException(); }
    boolean isPlaying() { throw new UnsupportedOperationException(); }
    boolean isPaused() { throw new UnsupportedOperationException(); }
    boolean isStopped() { throw new UnsupportedOperationException(); }
    boolean hasTrack() { throw new UnsupportedOperationException(); }
    boolean isStreaming() { throw new UnsupportedOperationException(); }
    AudioItem getCurrentItem() { throw new UnsupportedOperationException(); }
    String getNowPlayingText() { throw new UnsupportedOperationException(); }
    int getPosition() { throw new UnsupportedOperationException(); }
    Playlist.PlaylistOrder getPlaylistOrder() { throw new UnsupportedOperationException(); }
    void resetPlayback() { throw new UnsupportedOperationException(); }

    // Actions (net.mivorio.dev130378.app158040.audio.action.*)

    public String getActionPlay() { throw new UnsupportedOperationException(); }
    public String getActionPause() { throw new UnsupportedOperationException(); }
    public String getActionStop() { throw new UnsupportedOperationException(); }
    public String getActionSkip() { throw new UnsupportedOperationException(); }
    public String getActionRewind() { throw new UnsupportedOperationException(); }

    // Members SoundboardService overrides or calls

    int getNotificationId() { throw new UnsupportedOperationException(); }
    int getPlayerMode() { throw new UnsupportedOperationException(); }
    void updatePlaybackState() { throw new UnsupportedOperationException(); }
    void startPlayback(Intent intent) { throw new UnsupportedOperationException(); }
    void pausePlayback(boolean userRequested) { throw new UnsupportedOperationException(); }
    void stopPlayback() { throw new UnsupportedOperationException(); }
    void skipTrack() { throw new UnsupportedOperationException(); }
    void rewindTrack() { throw new UnsupportedOperationException(); }
    void pauseIfPlaying() { throw new UnsupportedOperationException(); }
    void resumeIfPaused(Intent intent) { throw new UnsupportedOperationException(); }
    void loadUrl(Intent intent) { throw new UnsupportedOperationException(); }
    void setPlaybackState(PlaybackState state) { throw new UnsupportedOperationException(); }
    void notifyPlaybackChanged() { throw new UnsupportedOperationException(); }
    void updateNotification(String text) { throw new UnsupportedOperationException(); }
    String getCurrentTrackName() { throw new UnsupportedOperationException(); }

    protected void onPrepareMedia() { }
    protected void onMediaReady() { }
    protected void onPlaybackPaused() { }
    protected void onPlaybackStopped() { }
    protected void onMediaInfo(String title, long duration) { }
    protected void onUrlChanged(String previousUrl) { }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        throw new UnsupportedOperationException();
    }
}
