/*
 * Callback that fills the owning Radio5360's track-info fields from the item and any metadata
 * received, then replaces dialog 3 with dialog 2 and logs an analytics event.
 */
package net.mivorio.dev130378.app158040;

final class Radio5360MetadataListener implements MetadataListener {

    final Radio5360 radio;

    final AudioItem item;

    Radio5360MetadataListener(Radio5360 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    // MetadataListener

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        radio.removeDialog(3);

        radio.trackInfoTask = null;

        radio.trackInfoTitle = item.title;

        if (metadata != null) {
            radio.trackInfoArtist = metadata.artist;
            radio.trackInfoAlbum = metadata.album;
            radio.trackInfoYear = metadata.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.trackInfoItem = null;

        radio.showDialog(2);

        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
