/*
 * A soundboard variant of AudioService that supplies its own notification id, player mode and
 * action strings, and sends start commands to the base playback methods according to the intent
 * action. Starting while a sound is already playing first seeks back to zero where the controls
 * allow it, then always hands over to the base startPlayback. When the player is prepared, the
 * state is set to Playing before the notification is updated and listeners are told. Every
 * lifecycle hook for preparing, ready, paused, stopped, media info and URL changes is left empty.
 */
package net.mivorio.dev130378.app158040;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

@SuppressWarnings("unused,deprecation")
public class SoundboardService extends AudioService {
    @Override
    final int getNotificationId() {
        return 1;
    }


    @Override
    public final String getActionPlay() {
        return "net.mivorio.dev130378.app158040.soundboard.action.PLAY";
    }


    @Override
    public final String getActionPause() {
        return "net.mivorio.dev130378.app158040.soundboard.action.PAUSE";
    }


    @Override
    public final String getActionStop() {
        return "net.mivorio.dev130378.app158040.soundboard.action.STOP";
    }


    @Override
    public final String getActionSkip() {
        return "net.mivorio.dev130378.app158040.soundboard.action.SKIP";
    }


    @Override
    public final String getActionRewind() {
        return "net.mivorio.dev130378.app158040.soundboard.action.REWIND";
    }


    @Override
    final int getPlayerMode() {
        return 2;
    }

	// Switch to the active mode once the media session grants it.
	@Override
    final void updatePlaybackState() {
        // The null check comes before tryActivate, so it is never called without a session. If
        // activation returns false, the mode stays unchanged and the next call tries again.
        if (playbackMode != PlaybackMode.Active && mediaSession != null && mediaSession.tryActivate(3)) {
            playbackMode = PlaybackMode.Active;
        }
    }


    @Override
    final void startPlayback(Intent intent) {
        // When not already playing, no seek happens and the base method runs straight away.
        if (playbackState == PlaybackState.Playing) {
            // Already playing: restart the sound from the beginning.
            if (playbackControls != null
                    && playbackControls.supportsFeature(PlaybackControls.PlaybackFeature.SEEK_TO)) {
                playbackControls.seekTo(0);
            }
        }
		// This runs in both branches and, when playing, only after the seek to zero.
		super.startPlayback(intent);
    }


    @Override
    protected final void onPrepareMedia() {
    }


    @Override
    protected final void onMediaReady() {
    }


    @Override
    protected final void onPlaybackPaused() {
    }


    @Override
    protected final void onPlaybackStopped() {
    }


    @Override
    protected final void onMediaInfo(String title, long duration) {
    }


    @Override
    protected final void onUrlChanged(final String previousUrl) {
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this service.
        return new ServiceBinder<>(this);
    }


    @Override
    public void onPrepared(MediaPlayer mediaplayer) {
        setPlaybackState(PlaybackState.Playing);
        // The text is the now-playing text followed by the localized playing label in parentheses.
        updateNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
        notifyPlaybackChanged();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored and the service only returns its restart policy.
        if (intent != null) {
            String action = intent.getAction();
            // Putting the literal first means a null action matches nothing. URL, PAUSE_IF_PLAYING
            // and PLAY_IF_PAUSED have no matching getter and are recognised only here. Any other
            // action does nothing.
            if ("net.mivorio.dev130378.app158040.soundboard.action.PLAY".equals(action)) {
                startPlayback(intent);
            } else if ("net.mivorio.dev130378.app158040.soundboard.action.PAUSE".equals(action)) {
                pausePlayback(true);
            } else if ("net.mivorio.dev130378.app158040.soundboard.action.SKIP".equals(action)) {
                skipTrack();
            } else if ("net.mivorio.dev130378.app158040.soundboard.action.STOP".equals(action)) {
                stopPlayback();
            } else if ("net.mivorio.dev130378.app158040.soundboard.action.REWIND".equals(action)) {
                rewindTrack();
            } else if ("net.mivorio.dev130378.app158040.soundboard.action.URL".equals(action)) {
                loadUrl(intent);
            } else if ("net.mivorio.dev130378.app158040.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("net.mivorio.dev130378.app158040.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                resumeIfPaused(intent);
            }
        }

        // If the process is killed, the system does not recreate the service unless start intents
        // are still pending.
        return START_NOT_STICKY;
    }

}
