package net.mivorio.dev130378.app158040;

/**
 * The service that plays a screen's playlist. So far it holds only its playback states, which a
 * playlist carries (Playlist.playbackState); the service itself comes with the radio screens.
 */
public class AudioService {

    public enum PlaybackState {
        Playing,
        Paused,
        Stopped,
        Preparing
    }
}
