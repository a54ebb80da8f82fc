/*
 * Passes player callbacks for one AudioItem to Radio7724: error codes -3 and -1 record the stream
 * URL in lastBad7Html, other codes are ignored, and track info goes to showTrackInfo.
 */
package net.mivorio.dev130378.app158040;

final class Radio7724PlayerListener implements PlaybackListener.PlayerListener {
    final net.mivorio.dev130378.app158040.Radio7724 radio;
    final AudioItem item;

    Radio7724PlayerListener(net.mivorio.dev130378.app158040.Radio7724 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String streamUrl, int errorCode) {
        // Only these two codes record the URL; any other code leaves lastBad7Html unchanged.
        switch (errorCode) {
            case -3:
            case -1:
                radio.lastBad7Html = streamUrl;
                break;

            default:
                break;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.showTrackInfo(item, trackInfo);
    }
}
