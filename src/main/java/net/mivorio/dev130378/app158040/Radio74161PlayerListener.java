/*
 * Receives player callbacks for one audio item on behalf of Radio74161. Track info is passed to
 * radio.showTrackInfo together with the item, and error codes -3 and -1 store the response text in
 * radio.lastBadTrackHtml.
 */
package net.mivorio.dev130378.app158040;

final class Radio74161PlayerListener implements PlaybackListener.PlayerListener {
    final Radio74161 radio;
    final AudioItem item;

    Radio74161PlayerListener(Radio74161 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String response, int error) {
        switch (error) {
            case -3:
            case -1:
                // Keep the response for later use
                radio.lastBadTrackHtml = response;
            case 0:
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        this.radio.showTrackInfo(this.item, track);
    }
}
