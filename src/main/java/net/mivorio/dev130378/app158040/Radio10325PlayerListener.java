/*
 * Forwards player callbacks for one AudioItem to Radio10325. Error types -3 and -1 store the HTML
 * in lastBadHtml, other types are ignored, and track info goes to showTrackInfo with the item.
 */
package net.mivorio.dev130378.app158040;

final class Radio10325PlayerListener implements PlaybackListener.PlayerListener {
    final Radio10325 radio;
    final AudioItem item;

    Radio10325PlayerListener(Radio10325 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String html, int mediaPlayerErrorType) {
        switch (mediaPlayerErrorType) {
            case -3:
            case -1:
                this.radio.lastBadHtml = html;
                break;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.showTrackInfo(this.item, trackInfo);
    }
}
