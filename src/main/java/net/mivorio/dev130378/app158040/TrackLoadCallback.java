/*
 * Player listener for one audio item: it keeps selected status messages on the radio and passes
 * loaded track info, with that item, to Radio83857.showTrackInfo.
 */
package net.mivorio.dev130378.app158040;

final class TrackLoadCallback implements PlaybackListener.PlayerListener {

    final Radio83857 radio;
    final AudioItem item;

    TrackLoadCallback(Radio83857 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStatusChange(String message, int error) {
        // only codes -3 and -1 keep their message
        switch (error) {
            case -3:
            case -1:
                radio.lastErrorMessage = message;
                break;
            // Any other code, 0 included, leaves lastErrorMessage unchanged, so an earlier message
            // stays.
            default:
                break;
        }
    }

    @Override
    public final void onLoaded(TrackInfo metadata) {
        Radio83857.showTrackInfo(radio, item, metadata);
    }
}
