/*
 * Forwards player callbacks for one AudioItem to its Radio5360: track info is shown for that item,
 * and error messages with code -3 or -1 are kept in lastBadHtml.
 */
package net.mivorio.dev130378.app158040;

final class Radio5360PlayerListener implements PlaybackListener.PlayerListener {

    final Radio5360 radio;

    final AudioItem item;

    Radio5360PlayerListener(Radio5360 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    // PlayerListener

    @Override
    public final void onError(String message, int code) {
        switch (code) {
            case -3:
            case -1:
                radio.lastBadHtml = message;
                break;
            // Any other error code is ignored.
            default:
                break;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.showTrackInfo(item, info);
    }
}
