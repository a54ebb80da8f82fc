/*
 * Passes fetched track info for the item on to Radio71088.showTrackInfo, and records the failing
 * resource on the activity for some errors.
 */
package net.mivorio.dev130378.app158040;

final class TrackInfoPlayerListener implements TrackInfoFetcher.PlayerListener {

    final Radio71088 radio;
    final AudioItem item;

    TrackInfoPlayerListener(Radio71088 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        Radio71088.showTrackInfo(radio, item, trackInfo);
    }

    @Override
    public final void onError(String resource, int type) {
        // Only types -3 and -1 store the resource in lastBadHtml; every other type is ignored.
        switch (type) {
            case -3:
            case -1:
                radio.lastBadHtml = resource;
                break;
        }
    }
}
