/*
 * Forwards player callbacks for one audio item to Radio6253: track info goes to showTrackInfo, and
 * the error text is kept only for codes -3 and -1.
 */
package net.mivorio.dev130378.app158040;

final class Radio6253PlayerListener implements PlaybackListener.PlayerListener {
    final Radio6253 radio;
    final AudioItem item;

    Radio6253PlayerListener(Radio6253 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String error, int code) {
        // Any other code is ignored and leaves lastBadTrackInfoHtml unchanged.
        switch (code) {
            case -3:
            case -1: {
                radio.lastBadTrackInfoHtml = error;
                break;
            }
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.showTrackInfo(item, trackInfo);
    }
}
