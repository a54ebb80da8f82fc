/*
 * Metadata callback that fills the track-info fields from the item's title and description plus
 * the loaded artist, album and year. It then binds the fields, prepares and shows dialog 2 after
 * closing dialog 3, and logs an analytics event.
 */
package net.mivorio.dev130378.app158040;

final class TrackInfoMetadataListener implements MetadataListener {

    final Radio71088 radio;
    final AudioItem item;

    TrackInfoMetadataListener(Radio71088 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        radio.removeDialog(3);
        Radio71088.clearTrackInfo(radio);
        radio.trackInfoTitle = item.title;
        // Null metadata gives blank artist, album and year, so the dialog still opens with the
        // item's own title and description.
        if (metadata != null) {
            radio.trackInfoArtist = metadata.artist;
            radio.trackInfoAlbum = metadata.album;
            radio.trackInfoYear = metadata.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio71088.bindTrackInfo(radio);
        radio.showingTrackInfo = true;
        Radio71088.prepareTrackInfoDialog(radio);
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
