package net.mivorio.dev130378.app158040;

/**
 * Listener built for one item; on certain stream errors it records the failing URL on the
 * activity.
 */
final class Radio7724$15 implements PlaybackListener.PlayerListener {
    final net.mivorio.dev130378.app158040.Radio7724 radio;
    final AudioItem item;

    Radio7724$15(net.mivorio.dev130378.app158040.Radio7724 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String streamUrl, int errorCode) {
        switch (errorCode) {
            // Only codes -3 and -1 store the URL; every other code is ignored.
            case -3:
            case -1:
                radio.failedUrl = streamUrl;
                break;

            default:
                break;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        Radio7724.access$2800(radio, item, trackInfo);
    }
}
